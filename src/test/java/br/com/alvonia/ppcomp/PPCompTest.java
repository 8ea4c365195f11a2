/*
 * Tests PPComp under Robolectric against ShadowPPCompNative, whose outputs the expected strings
 * reproduce. Each test gets a fresh PPComp wired to thirteen buttons and to display callbacks that
 * record into shown. press simulates keys by clicking those buttons, and resultOf reads the code
 * of results that come back as exceptions. Card tests share a static card slot, so they remove any
 * card they insert.
 */
package br.com.alvonia.ppcomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;

import br.com.alvonia.ppcomp.enums.LANGUAGE;
import br.com.alvonia.ppcomp.exceptions.PPCompNotifyException;
import br.com.alvonia.ppcomp.exceptions.PPCompParameterNullPointerException;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

@RunWith(RobolectricTestRunner.class)
public class PPCompTest {

    private static final String KEY = "0123456789ABCDEFFEDCBA9876543210";
    /**
     * A character's index in this string is its button index: digits 0 to 9, 'E' at 10, 'C' at 11
     * and 'X' at 12. Its length, 13, also sizes keys.
     */
    private static final String KEY_CHARS = "0123456789ECX";

    /**
     * Everything the display callbacks received, in order: "Clear", "line1|line2", menu titles and
     * "items count" entries.
     */
    private final List<String> shown = new ArrayList<>();
    /**
     * Index that MenuShow returns. It is 0 unless a test sets it before a card read to pick an
     * application.
     */
    private int menuChoice;
    private final Button[] keys = new Button[KEY_CHARS.length()];
    private PPComp ppComp;

    @Before
    public void setUp() throws PPCompException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (int i = 0; i < keys.length; i++)
            keys[i] = new Button(activity);
        ppComp = new PPComp(RuntimeEnvironment.getApplication());
        // Buttons are passed in KEY_CHARS order, so the index press looks up matches the role
        // PPComp gives that button.
        ppComp.PP_SetKbd(keys[0], keys[1], keys[2], keys[3], keys[4], keys[5], keys[6], keys[7], keys[8], keys[9],
                keys[10], keys[11], keys[12], activity);
        ppComp.PP_SetDspCallbacks(new IPPCompDSPCallbacks() {
            public void Clear() {
                shown.add("Clear");
            }

            public void Text(long style, String line1, String line2) {
                shown.add(line1 + "|" + line2);
            }

            public int MenuStart(String title, AtomicLong flags) {
                shown.add(title);
                return 0;
            }

            public int MenuShow(long style, List<String> items, int count) {
                shown.add(items + " " + count);
                return menuChoice;
            }
        });
    }

    /** Clicks the keyboard's buttons: digits, E enter, C clear, X cancel. */
    private void press(String chars) {
        // A character not in KEY_CHARS gives index -1 and an ArrayIndexOutOfBoundsException.
        for (char c : chars.toCharArray())
            keys[KEY_CHARS.indexOf(c)].performClick();
    }

    /**
     * Fails the test if the call returns normally or throws anything other than a PPCompException;
     * otherwise returns that exception's result code.
     */
    private static int resultOf(ThrowingRunnable call) {
        return assertThrows(PPCompException.class, call).getResult();
    }

    @Test
    public void startsByItselfAndRunsASession() throws Exception {
        // PP_Open is never called, so these calls pass only if PPComp opens the port by itself.
        String version = ppComp.PP_GetVersion();
        assertFalse(version.isEmpty());
        assertEquals("ABC;STAND-IN PINPAD;" + version, ppComp.PP_GetInfo("ABC"));

        // Closes the port directly through the package-private native object; PP_GetInfo still
        // succeeding afterwards shows that PPComp reopens it.
        ppComp.mPPCompNative.PP_Close("");
        assertEquals("DEF;STAND-IN PINPAD;" + version, ppComp.PP_GetInfo("DEF"));

        // After PP_Abort the started GetKey operation is gone, so polling it is an invalid call.
        ppComp.PP_StartGetKey();
        ppComp.PP_Abort();
        assertEquals(PPComp.PP_INVCALL, resultOf(ppComp::PP_GetKey));

        ppComp.PP_Close("BYE");
        ppComp.PP_Open("01");
        ppComp.PP_DisplayEx("OPEN");

        // A brand-new PPComp can abort at once without throwing.
        new PPComp(RuntimeEnvironment.getApplication()).PP_Abort();
    }

    @Test
    public void nullInputAndFailedResultsRaise() {
        // Null is rejected with this subclass, whose result is still PP_INVPARM.
        assertThrows(PPCompParameterNullPointerException.class, () -> ppComp.PP_GetInfo(null));

        // After the same native close, PP_Display is expected to fail with PP_NOTOPEN, whereas
        // PP_GetInfo in startsByItselfAndRunsASession succeeds.
        ppComp.mPPCompNative.PP_Close("");
        assertEquals(PPComp.PP_NOTOPEN, resultOf(() -> ppComp.PP_Display("X")));
    }

    @Test
    public void displayReachesTheCallbacks() throws Exception {
        // PP_Display splits after 16 characters, giving "0123456789ABCDEF" and "rest".
        // PP_DisplayEx splits at the carriage return. PP_Close shows its text as the first line
        // with an empty second line, and each call is preceded by "Clear".
        ppComp.PP_Display("0123456789ABCDEFrest");
        ppComp.PP_DisplayEx("ONE\rTWO");
        ppComp.PP_Close("IDLE");
        assertEquals(List.of("Clear", "0123456789ABCDEF|rest", "Clear", "ONE|TWO", "Clear", "IDLE|"), shown);
    }

    @Test
    public void keysAndEvents() throws Exception {
        ppComp.PP_StartGetKey();
        // Nothing has been pressed yet, so the poll reports PP_PROCESSING as an exception.
        assertEquals(PPComp.PP_PROCESSING, resultOf(ppComp::PP_GetKey));
        // The '5' is consumed and skipped; only enter, clear and cancel end a GetKey poll.
        press("5E");
        assertEquals(PPComp.PP_OK, ppComp.PP_GetKey());
        press("C");
        // Clear comes back as a thrown PP_BACKSP, while cancel comes back as a normal return of
        // PP_CANCEL, so PPComp treats the two codes differently.
        assertEquals(PPComp.PP_BACKSP, resultOf(ppComp::PP_GetKey));
        press("X");
        assertEquals(PPComp.PP_CANCEL, ppComp.PP_GetKey());

        ppComp.PP_StartCheckEvent("0");
        press("7");
        // The event output is "00" followed by the key, so 7 gives "007".
        assertEquals("007", ppComp.PP_CheckEvent());
    }

    @Test
    public void pinEntry() throws Exception {
        ppComp.PP_DefineWKPAN("01" + KEY);
        ppComp.PP_StartGetPIN("01");
        // Types 1 and 2, clears, then types 3 and 4. Each poll consumes one key and notifies the
        // masked PIN: "*", "**", then "" after the clear, then "*" and "**" again.
        press("12C34");
        assertEquals("*", assertThrows(PPCompNotifyException.class, ppComp::PP_GetPIN).getMessage());
        assertEquals("**", assertThrows(PPCompNotifyException.class, ppComp::PP_GetPIN).getMessage());
        assertEquals("", assertThrows(PPCompNotifyException.class, ppComp::PP_GetPIN).getMessage());
        assertThrows(PPCompNotifyException.class, ppComp::PP_GetPIN);
        assertThrows(PPCompNotifyException.class, ppComp::PP_GetPIN);
        press("E");
        // Enter yields the PIN block encrypted under key 01: the 2-digit length, the digits, then
        // F padding cut to 16 hex digits. For PIN 34 that is 0234FFFFFFFFFFFF.
        assertEquals(ppComp.PP_EncryptBuffer("01" + "0234FFFFFFFFFFFF"), ppComp.PP_GetPIN());

        ppComp.PP_StartGetPIN("01");
        press("X");
        // Cancel during PIN entry is thrown, unlike in PP_GetKey, where PP_CANCEL is returned.
        assertEquals(PPComp.PP_CANCEL, resultOf(ppComp::PP_GetPIN));

        // One-second timeout, polled every 50 ms for at most 100 rounds (about 5 seconds) until
        // the result leaves PP_PROCESSING. The result must then be PP_TIMEOUT.
        ppComp.PP_SetGPinTout(1);
        ppComp.PP_StartGetPIN("01");
        int res = PPComp.PP_PROCESSING;
        for (int i = 0; i < 100 && res == PPComp.PP_PROCESSING; i++) {
            Thread.sleep(50);
            res = resultOf(ppComp::PP_GetPIN);
        }
        assertEquals(PPComp.PP_TIMEOUT, res);
    }

    @Test
    public void workingKeysAndEncryption() throws Exception {
        // The check value is the first six hex digits of the key's encryption of a zero block, as
        // the next line's 08D7B4FB629D0885 shows.
        assertEquals("08D7B4", ppComp.PP_DefineWKPAN("03" + KEY));
        assertEquals("08D7B4FB629D0885", ppComp.PP_EncryptBuffer("03" + "0000000000000000"));
        // Index 04 holds no working key, so the call gives PP_INVPARM.
        assertEquals(PPComp.PP_INVPARM, resultOf(() -> ppComp.PP_EncryptBuffer("04" + "0000000000000000")));

        // The output is FFFF, the index as six digits, then a ten-digit counter that each call
        // raises by one, from 1 to 2 here.
        assertEquals("FFFF0000030000000001", ppComp.PP_GetDUKPT("03"));
        assertEquals("FFFF0000030000000002", ppComp.PP_GetDUKPT("03"));
    }

    @Test
    public void cardsInTheChosenLanguage() throws Exception {
        ppComp.PP_SelectLanguage(LANGUAGE.ENGLISH);
        String prompt = null;
        // Restarts the read and polls it once, up to 100 times, until the notified prompt is the
        // English one. The prompt arrives as the PPCompNotifyException message.
        for (int i = 0; i < 100 && !"INSERT CARD".equals(prompt); i++) {
            ppComp.PP_StartGetCard("00");
            prompt = assertThrows(PPCompNotifyException.class, ppComp::PP_GetCard).getMessage();
        }
        assertEquals("INSERT CARD", prompt);
        // The prompt is notified once per started read, so a second poll without a card gives
        // PP_PROCESSING.
        assertEquals(PPComp.PP_PROCESSING, resultOf(ppComp::PP_GetCard));

        // The card slot is static and shared with other tests, so the finally block removes the
        // card even when an assertion fails.
        ShadowPPCompNative.insertCard("4111111111111111", "CREDIT", "DEBIT");
        try {
            // Picks index 1, so the read returns DEBIT and the PAN joined by ';'.
            menuChoice = 1;
            assertEquals("DEBIT;4111111111111111", ppComp.PP_GetCard());
            assertEquals(List.of("SELECT", "[CREDIT, DEBIT] 2"), shown);

            ppComp.PP_StartRemoveCard("REMOVE CARD");
            assertEquals("REMOVE CARD", assertThrows(PPCompNotifyException.class, ppComp::PP_RemoveCard).getMessage());
            // The text is notified once; later polls give PP_PROCESSING while the card stays in.
            assertEquals(PPComp.PP_PROCESSING, resultOf(ppComp::PP_RemoveCard));
        } finally {
            ShadowPPCompNative.removeCard();
        }
        // With the card out, the poll returns normally.
        ppComp.PP_RemoveCard();
    }

    @Test
    public void chipWithAndWithoutACard() throws Exception {
        // Without a card, starting GoOnChip fails at once with PP_NOCARD.
        assertEquals(PPComp.PP_NOCARD, resultOf(() -> ppComp.PP_StartGoOnChip("0001", "9F26", "")));

        ShadowPPCompNative.insertCard("5500000000000004", "CREDIT");
        try {
            ppComp.PP_StartGoOnChip("0001", "9F26", "");
            // GoOnChip returns the PAN and the start input joined by ';'; FinishChip does the same
            // with its own input.
            assertEquals("5500000000000004;0001", ppComp.PP_GoOnChip());
            assertEquals("5500000000000004;00", ppComp.PP_FinishChip("00", "9F26"));
            ppComp.PP_StartChipDirect("00A40400");
            // ChipDirect echoes the command with 9000 appended.
            assertEquals("00A404009000", ppComp.PP_ChipDirect());
        } finally {
            ShadowPPCompNative.removeCard();
        }
        // Once the card is removed, the ChipDirect started earlier and a new FinishChip both give
        // PP_NOCARD.
        assertEquals(PPComp.PP_NOCARD, resultOf(ppComp::PP_ChipDirect));
        assertEquals(PPComp.PP_NOCARD, resultOf(() -> ppComp.PP_FinishChip("00", "9F26")));
    }

    @Test
    public void tablesKeepTheirTimeStamp() throws Exception {
        // Twelve digits: acquirer 05 followed by a 10-digit time stamp. Acquirer 06 has no tables
        // loaded here, so reading its time stamp gives PP_TABERR.
        ppComp.PP_TableLoadInit("05" + "2026121601");
        ppComp.PP_TableLoadRec("RECORD");
        ppComp.PP_TableLoadEnd();
        assertEquals("2026121601", ppComp.PP_GetTimeStamp("05"));
        assertEquals(PPComp.PP_TABERR, resultOf(() -> ppComp.PP_GetTimeStamp("06")));
    }

    @Test
    public void rawCommands() throws Exception {
        ppComp.PP_StartGenericCmd("ABC123");
        // Both raw-command calls answer with the first three characters of the command followed by
        // 000.
        assertEquals("ABC000", ppComp.PP_GenericCmd());
        assertEquals("XYZ000", ppComp.PP_SendCmd("XYZ9"));
    }
}
