/*
 * Walks one whole pinpad session under Robolectric, printing what each step returns or throws
 * instead of asserting. It builds thirteen buttons as the on-screen keyboard and registers display
 * callbacks that print. It then goes through a key-store check, loading a working key, PIN entry
 * by clicks, encryption, DUKPT, a card read with an application menu, chip calls, card removal,
 * table loading and close. All steps share one PPComp and one GPOS, and their order matters: the
 * card is inserted before the read, and the key-store check is repeated after PP_DefineWKPAN.
 */
package br.com.alvonia.example;

import android.app.Activity;
import android.content.Context;
import android.widget.Button;

import br.com.alvonia.gpos.GPOS;
import br.com.alvonia.gpos.constants.KeyPurpose;
import br.com.alvonia.gpos.constants.KeyType;
import br.com.alvonia.ppcomp.IPPCompDSPCallbacks;
import br.com.alvonia.ppcomp.PPComp;
import br.com.alvonia.ppcomp.ShadowPPCompNative;
import br.com.alvonia.ppcomp.enums.LANGUAGE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Uses the library as an app does, on the terminal's stand-ins, and prints each result:
 * mvn -q test -Dtest=PPCompExample
 */
@RunWith(RobolectricTestRunner.class)
public class PPCompExample {

    /**
     * Prints either the step's return value or the Exception it threw, so a failing step is
     * reported and the following steps still run. Steps whose call returns nothing return "OK" to
     * have something to print.
     */
    private static void show(String step, Callable<Object> call) {
        Object result;
        try {
            result = call.call();
        } catch (Exception e) {
            result = e;
        }
        System.out.println(step + ": " + result);
    }

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Button[] keys = new Button[13]; // 0 to 9, enter, clear, cancel
        for (int i = 0; i < keys.length; i++)
            keys[i] = new Button(activity);
        // Prints what the pinpad draws. MenuShow returns 1, so when the card with CREDIT and DEBIT
        // is read, the second application, DEBIT, is chosen.
        IPPCompDSPCallbacks display = new IPPCompDSPCallbacks() {
            public void Clear() {
                System.out.println("  [display cleared]");
            }

            public void Text(long style, String line1, String line2) {
                System.out.println("  [display] " + line1 + " / " + line2);
            }

            public int MenuStart(String title, AtomicLong flags) {
                System.out.println("  [menu] " + title);
                return 0;
            }

            public int MenuShow(long style, List<String> items, int count) {
                System.out.println("  [menu] " + items + ": the second is chosen");
                return 1;
            }
        };
        Context app = RuntimeEnvironment.getApplication();
        GPOS gpos = new GPOS(app);
        PPComp ppComp = new PPComp(app);
        // Two 16-hex-digit halves, 32 hex digits in all, the length that follows the 2-digit index
        // in PP_DefineWKPAN's input.
        String key = "0123456789ABCDEFFEDCBA9876543210";

        // The same check is repeated after PP_DefineWKPAN loads index 01, so the two printed
        // results show whether defining the working key made it present in the key store.
        show("KeyPresenceTest(TDES, DATA, 1)", () -> gpos.KeyPresenceTest(KeyType.TDES, KeyPurpose.DATA, 1));
        show("PP_SetKbd", () -> {
            ppComp.PP_SetKbd(keys[0], keys[1], keys[2], keys[3], keys[4], keys[5], keys[6], keys[7], keys[8], keys[9],
                    keys[10], keys[11], keys[12], activity);
            return "OK";
        });
        show("PP_SetDspCallbacks", () -> {
            ppComp.PP_SetDspCallbacks(display);
            return "OK";
        });
        show("PP_GetVersion", ppComp::PP_GetVersion);
        show("PP_GetInfo(00)", () -> ppComp.PP_GetInfo("00"));
        show("PP_Display", () -> {
            ppComp.PP_Display("WELCOME");
            return "OK";
        });
        show("PP_SelectLanguage", () -> {
            ppComp.PP_SelectLanguage(LANGUAGE.ENGLISH);
            return "OK";
        });
        // "01" is the key index, followed by the key. The call returns a short check value, which
        // is six hex digits in PPCompTest.
        show("PP_DefineWKPAN(01)", () -> ppComp.PP_DefineWKPAN("01" + key));
        show("KeyPresenceTest(TDES, DATA, 1)", () -> gpos.KeyPresenceTest(KeyType.TDES, KeyPurpose.DATA, 1));

        show("PP_StartGetPIN(01)", () -> {
            ppComp.PP_StartGetPIN("01");
            return "OK";
        });
        // Clicks 1, 2, 3 and 4, then enter (keys[10]), polling once after each click. Each digit
        // comes back as a PPCompNotifyException holding one more asterisk, "*" up to "****". The
        // poll after enter returns the encrypted PIN block, which in PPCompTest's format is
        // 041234FFFFFFFFFF under key 01.
        for (int k : new int[] {1, 2, 3, 4, 10}) {
            keys[k].performClick();
            show("PP_GetPIN", ppComp::PP_GetPIN);
        }
        // After the 2-digit index the hex data must come in whole 16-digit blocks; here there is
        // one block under key 01.
        show("PP_EncryptBuffer", () -> ppComp.PP_EncryptBuffer("01" + "0123456789ABCDEF"));
        // The output is FFFF, the index as six digits, then a counter that PPCompTest expects to
        // grow by one on each call.
        show("PP_GetDUKPT(01)", () -> ppComp.PP_GetDUKPT("01"));

        // The card is in the slot before PP_StartGetCard, so the first PP_GetCard poll finds it
        // and opens the menu through MenuStart and MenuShow. It stays in until removeCard below.
        ShadowPPCompNative.insertCard("4111111111111111", "CREDIT", "DEBIT");
        show("PP_StartGetCard", () -> {
            ppComp.PP_StartGetCard("00");
            return "OK";
        });
        // Prints the chosen application and the PAN joined by ';', which is DEBIT;4111111111111111
        // with MenuShow returning 1.
        show("PP_GetCard", ppComp::PP_GetCard);
        show("PP_StartGoOnChip", () -> {
            ppComp.PP_StartGoOnChip("000000001000", "9F26", "");
            return "OK";
        });
        show("PP_GoOnChip", ppComp::PP_GoOnChip);
        show("PP_FinishChip", () -> ppComp.PP_FinishChip("00", "9F26"));
        show("PP_StartChipDirect", () -> {
            ppComp.PP_StartChipDirect("00A4040007A0000000031010");
            return "OK";
        });
        // PPCompTest expects the answer to be the command followed by 9000.
        show("PP_ChipDirect", ppComp::PP_ChipDirect);
        show("PP_StartRemoveCard", () -> {
            ppComp.PP_StartRemoveCard("REMOVE CARD");
            return "OK";
        });
        // With the card still in, this poll raises PPCompNotifyException carrying the REMOVE CARD
        // text. Only after removeCard does the next poll return normally.
        show("PP_RemoveCard", () -> {
            ppComp.PP_RemoveCard();
            return "OK";
        });
        ShadowPPCompNative.removeCard();
        show("PP_RemoveCard, card removed", () -> {
            ppComp.PP_RemoveCard();
            return "OK";
        });

        // The init input is a 2-digit acquirer followed by a 10-digit time stamp, and
        // PP_GetTimeStamp("01") below reads that time stamp back.
        show("PP_TableLoadInit/Rec/End", () -> {
            ppComp.PP_TableLoadInit("01" + "2026121601");
            ppComp.PP_TableLoadRec("AID A0000000031010");
            ppComp.PP_TableLoadEnd();
            return "OK";
        });
        show("PP_GetTimeStamp(01)", () -> ppComp.PP_GetTimeStamp("01"));
        // PPCompTest expects the answer to be the first three characters of the command followed
        // by 000.
        show("PP_SendCmd", () -> ppComp.PP_SendCmd("GIN00"));
        // PPCompTest shows that the idle text appears on the display callbacks as the first line,
        // with an empty second line.
        show("PP_Close", () -> {
            ppComp.PP_Close("GOODBYE");
            return "OK";
        });
    }
}
