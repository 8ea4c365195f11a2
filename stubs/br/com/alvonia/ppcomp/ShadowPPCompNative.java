/*
 * Stand-in for the terminal's native pinpad library: a Robolectric shadow of PPCompNative.
 * No protocol is emulated: each answer is computed from the call's input and this stand-in's
 * state. Keys come from the GEDI keyboard stand-in; a card is put in the slot with insertCard.
 */
package br.com.alvonia.ppcomp;

import br.com.alvonia.gedi.GEDI;
import br.com.alvonia.gedi.enums.GEDI_KMS_e_KEYPURPOSE;
import br.com.alvonia.gedi.enums.GEDI_KMS_e_KEYTYPE;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Not instrumented itself, though its package is: it keeps its own static initializer and real time. */
@DoNotInstrument
@Implements(PPCompNative.class)
public class ShadowPPCompNative implements IPPCompConstants {

    private static final String VERSION = "STAND-IN PINPAD 1.0";
    private static final String[] CARD_PROMPTS = {"INSIRA O CARTAO", "INSERT CARD", "INSERTE LA TARJETA"};
    /** Any input but null. */
    private static final String ANY = "(?s).*";
    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    /** The card slot, filled by the device-side hooks. */
    private static volatile String cardPan;
    private static volatile String[] cardApplications;

    private volatile boolean open;
    private volatile int language;
    private volatile int pinTimeoutSeconds = 60;
    private String directory;
    private PPCompBase callbacks;
    /** The started operation, the input it was started with, and whether it has notified. */
    private String started;
    private String startedInput;
    private boolean notified;
    private final Map<String, String> workingKeys = new HashMap<>();
    private long dukptCounter;
    private final StringBuilder pin = new StringBuilder();
    private long lastPinKeyMillis;
    private String tableAcquirer;
    private final List<String> tableRecords = new ArrayList<>();

    /**
     * Robolectric runs this empty body in place of PPCompNative's own static initializer, so none
     * of that initializer's work happens while this shadow is active.
     */
    @Implementation
    protected static void __staticInitializer__() {
        // The native library is not loaded.
    }

    /** Device-side hook: a card with these applications is inserted. */
    public static void insertCard(String pan, String... applications) {
        cardApplications = applications;
        cardPan = pan;
    }

    /** Device-side hook: the card is taken out of the slot. */
    public static void removeCard() {
        cardPan = null;
    }

    @Implementation
    protected int PP_InitLib() {
        return PP_OK;
    }

    @Implementation
    protected int PP_SetDirectory(String dir) {
        directory = dir;
        return PP_OK;
    }

    @Implementation
    protected int PP_Open(String com) {
        // The port name in com is ignored here. Only the open flag is set, and every later call
        // checks that flag; a real pinpad library would open the named port at this point.
        open = true;
        return PP_OK;
    }

    @Implementation
    protected int PP_Close(String idleMsg) {
        int res = check(idleMsg, ANY);
        if (res != PP_OK)
            return res;
        display(idleMsg, "");
        open = false;
        return PP_OK;
    }

    @Implementation
    protected int PP_Abort() {
        if (!open)
            return PP_NOTOPEN;
        started = null;
        return PP_OK;
    }

    @Implementation
    protected int PP_GetInfo(String input, byte[] output) {
        int res = check(input, ANY);
        return res != PP_OK ? res : put(output, input + ";STAND-IN PINPAD;" + GetVersion());
    }

    @Implementation
    protected int PP_DspCallbacks(PPCompBase base) {
        callbacks = base;
        return PP_OK;
    }

    @Implementation
    protected int PP_SelectLanguage(int lang) {
        if (lang < 0 || lang >= CARD_PROMPTS.length)
            return PP_INVPARM;
        language = lang;
        return PP_OK;
    }

    @Implementation
    protected int PP_SetGPinTout(int timeout) {
        pinTimeoutSeconds = timeout;
        return PP_OK;
    }

    @Implementation
    protected String GetVersion() {
        return VERSION;
    }

    @Implementation
    protected int PP_Display(String msg) {
        int res = check(msg, ANY);
        if (res == PP_OK) {
            int split = Math.min(16, msg.length());
            display(msg.substring(0, split), msg.substring(split));
        }
        return res;
    }

    @Implementation
    protected int PP_DisplayEx(String msg) {
        int res = check(msg, ANY);
        if (res == PP_OK) {
            String[] lines = msg.split("\r", 2);
            display(lines[0], lines.length > 1 ? lines[1] : "");
        }
        return res;
    }

    @Implementation
    protected int PP_StartGetKey() {
        return start("GetKey", "", ANY);
    }

    @Implementation
    protected int PP_GetKey() {
        int res = running("GetKey");
        if (res != PP_OK)
            return res;
        for (Character key; (key = nextKey()) != null; ) {
            if (key == 'E')
                return PP_OK;
            if (key == 'C')
                return PP_BACKSP;
            if (key == 'X')
                return PP_CANCEL;
        }
        return PP_PROCESSING;
    }

    @Implementation
    protected int PP_StartCheckEvent(String input) {
        return start("CheckEvent", input, ANY);
    }

    @Implementation
    protected int PP_CheckEvent(byte[] output) {
        int res = running("CheckEvent");
        if (res != PP_OK)
            return res;
        Character key = nextKey();
        if (key != null)
            return put(output, "00" + key);
        return cardPan != null ? put(output, "03") : PP_PROCESSING;
    }

    /** input: key index (2 digits) and the key (32 hex digits); output: its check value. */
    @Implementation
    protected int PP_DefineWKPAN(String input, byte[] output) {
        int res = check(input, "\\d{2}\\p{XDigit}{32}");
        if (res != PP_OK)
            return res;
        String index = input.substring(0, 2);
        workingKeys.put(index, input.substring(2));
        GEDI.getInstance(null).getKMS().loadKey(GEDI_KMS_e_KEYTYPE.TDES, GEDI_KMS_e_KEYPURPOSE.DATA, Integer.parseInt(index));
        return put(output, tdes(input.substring(2), "0000000000000000").substring(0, 6));
    }

    /** input: key index (2 digits) and hex data in blocks of 16 digits. */
    @Implementation
    protected int PP_EncryptBuffer(String input, byte[] output) {
        int res = check(input, "\\d{2}(\\p{XDigit}{16})+");
        if (res != PP_OK)
            return res;
        String key = workingKeys.get(input.substring(0, 2));
        return key == null ? PP_INVPARM : put(output, tdes(key, input.substring(2)));
    }

    /** input: key index; output: "FFFF", the index as 6 digits and the transaction counter as 10. */
    @Implementation
    protected int PP_GetDUKPT(String input, byte[] output) {
        int res = check(input, "\\d{2}");
        return res != PP_OK ? res : put(output, String.format("FFFF%06d%010d", Integer.parseInt(input), ++dukptCounter));
    }

    /** input: the index of a defined working key. */
    @Implementation
    protected int PP_StartGetPIN(String input) {
        if (open && !workingKeys.containsKey(input))
            return PP_INVPARM;
        int res = start("GetPIN", input, "\\d{2}");
        if (res == PP_OK) {
            pin.setLength(0);
            lastPinKeyMillis = System.currentTimeMillis();
        }
        return res;
    }

    @Implementation
    protected int PP_GetPIN(byte[] output, byte[] notificationMsg) {
        int res = running("GetPIN");
        if (res != PP_OK)
            return res;
        Character key = nextKey();
        if (key == null)
            return System.currentTimeMillis() - lastPinKeyMillis >= pinTimeoutSeconds * 1000L ? PP_TIMEOUT : PP_PROCESSING;
        lastPinKeyMillis = System.currentTimeMillis();
        switch (key) {
            case 'E':
                String block = String.format("%02d", pin.length()) + pin + "FFFFFFFFFFFFFFFF";
                return put(output, tdes(workingKeys.get(startedInput), block.substring(0, 16)));
            case 'X':
                return PP_CANCEL;
            case 'C':
                pin.setLength(0);
                break;
            default:
                pin.append(key);
        }
        put(notificationMsg, "*".repeat(pin.length()));
        return PP_NOTIFY;
    }

    @Implementation
    protected int PP_StartGetCard(String input) {
        return start("GetCard", input, ANY);
    }

    @Implementation
    protected int PP_GetCard(byte[] output, byte[] notificationMsg) {
        int res = running("GetCard");
        if (res != PP_OK)
            return res;
        String pan = cardPan;
        String[] applications = cardApplications;
        if (pan == null)
            return notifyOnce(notificationMsg, CARD_PROMPTS[language]);
        int chosen = 0;
        if (applications.length > 1 && callbacks != null) {
            callbacks.MenuStart(cstr("SELECT"), new long[] {0});
            chosen = callbacks.MenuShow(0, cstr(String.join("\r", applications)), applications.length);
            if (chosen < 0 || chosen >= applications.length)
                return PP_CANCEL;
        }
        return put(output, (applications.length > 0 ? applications[chosen] : "") + ";" + pan);
    }

    @Implementation
    protected int PP_ResumeGetCard() {
        return open ? PP_OK : PP_NOTOPEN;
    }

    @Implementation
    protected int PP_ChangeParameter(String input) {
        // Only checks that the port is open and that input is not null. No parameter is changed
        // and no card state is touched.
        return check(input, ANY);
    }

    @Implementation
    protected int PP_StartRemoveCard(String msg) {
        return start("RemoveCard", msg, ANY);
    }

    @Implementation
    protected int PP_RemoveCard(byte[] notificationMsg) {
        int res = running("RemoveCard");
        if (res != PP_OK)
            return res;
        return cardPan == null ? PP_OK : notifyOnce(notificationMsg, startedInput);
    }

    @Implementation
    protected int PP_StartGoOnChip(String input, String tags, String tagsOpt) {
        int res = check(input, ANY);
        return res != PP_OK ? res : cardPan == null ? PP_NOCARD : start("GoOnChip", input, ANY);
    }

    @Implementation
    protected int PP_GoOnChip(byte[] output, byte[] notificationMsg) {
        int res = running("GoOnChip");
        return res != PP_OK ? res : chip(output, startedInput);
    }

    @Implementation
    protected int PP_FinishChip(String input, String tags, byte[] output) {
        int res = check(input, ANY);
        return res != PP_OK ? res : chip(output, input);
    }

    /** input: a command APDU in hex. */
    @Implementation
    protected int PP_StartChipDirect(String input) {
        int res = check(input, "\\p{XDigit}+");
        return res != PP_OK ? res : cardPan == null ? PP_NOCARD : start("ChipDirect", input, ANY);
    }

    @Implementation
    protected int PP_ChipDirect(byte[] output) {
        int res = running("ChipDirect");
        return res != PP_OK ? res : cardPan == null ? PP_NOCARD : put(output, startedInput + "9000");
    }

    @Implementation
    protected int PP_StartGenericCmd(String input) {
        return start("GenericCmd", input, "(?s).{3,}");
    }

    @Implementation
    protected int PP_GenericCmd(byte[] output, byte[] notificationMsg) {
        int res = running("GenericCmd");
        return res != PP_OK ? res : put(output, startedInput.substring(0, 3) + "000");
    }

    @Implementation
    protected int PP_SendCmd(String input, byte[] output) {
        int res = check(input, "(?s).{3,}");
        return res != PP_OK ? res : put(output, input.substring(0, 3) + "000");
    }

    /** input: acquirer (2 digits) and the tables' time stamp (10 digits). */
    @Implementation
    protected int PP_TableLoadInit(String input) {
        int res = check(input, "\\d{12}");
        if (res == PP_OK) {
            tableAcquirer = input.substring(0, 2);
            tableRecords.clear();
            tableRecords.add(input.substring(2));
        }
        return res;
    }

    @Implementation
    protected int PP_TableLoadRec(String input) {
        int res = check(input, ANY);
        if (res == PP_OK)
            tableRecords.add(input);
        return res;
    }

    /** Writes the loaded records, time stamp first, to the acquirer's file. */
    @Implementation
    protected int PP_TableLoadEnd() {
        if (!open)
            return PP_NOTOPEN;
        if (tableAcquirer == null)
            return PP_INVCALL;
        try {
            Files.write(tableFile(tableAcquirer).toPath(), tableRecords, StandardCharsets.US_ASCII);
        } catch (IOException e) {
            return PP_TABERR;
        }
        tableAcquirer = null;
        return PP_OK;
    }

    /** input: acquirer; output: the 10 characters of its tables' time stamp. */
    @Implementation
    protected int PP_GetTimeStamp(String input, byte[] output) {
        int res = check(input, "\\d{2}");
        if (res != PP_OK)
            return res;
        try {
            return put(output, Files.readAllLines(tableFile(input).toPath(), StandardCharsets.US_ASCII).get(0));
        } catch (IOException e) {
            return PP_TABERR;
        }
    }

    private File tableFile(String acquirer) {
        return new File(directory, "tables" + acquirer + ".txt");
    }

    /** PP_NOTOPEN while the port is closed, PP_INVPARM for a null or malformed input. */
    private int check(String input, String format) {
        if (!open)
            return PP_NOTOPEN;
        return input == null || !input.matches(format) ? PP_INVPARM : PP_OK;
    }

    /** Starts an operation, replacing the one before. */
    private int start(String operation, String input, String format) {
        int res = check(input, format);
        if (res == PP_OK) {
            started = operation;
            startedInput = input;
            notified = false;
        }
        return res;
    }

    /** PP_INVCALL unless the operation is the started one. */
    private int running(String operation) {
        if (!open)
            return PP_NOTOPEN;
        return operation.equals(started) ? PP_OK : PP_INVCALL;
    }

    private int notifyOnce(byte[] notificationMsg, String msg) {
        if (notified)
            return PP_PROCESSING;
        notified = true;
        put(notificationMsg, msg);
        return PP_NOTIFY;
    }

    private int chip(byte[] output, String input) {
        String pan = cardPan;
        return pan == null ? PP_NOCARD : put(output, pan + ";" + input);
    }

    private Character nextKey() {
        return GEDI.getInstance(null).getKBD().nextKey();
    }

    private void display(String line1, String line2) {
        if (callbacks == null)
            return;
        callbacks.Clear();
        callbacks.Text(0, cstr(line1), cstr(line2));
    }

    /** ASCII closed by a NUL byte, as far as the buffer holds. */
    private static int put(byte[] buffer, String s) {
        byte[] data = cstr(s);
        System.arraycopy(data, 0, buffer, 0, Math.min(data.length, buffer.length));
        return PP_OK;
    }

    private static byte[] cstr(String s) {
        return (s + "\0").getBytes(StandardCharsets.US_ASCII);
    }

    /** 3DES (K1K2K1, ECB) of hex data under a 32-hex-digit key, in upper-case hex. */
    private static String tdes(String key, String data) {
        try {
            byte[] k = HEX.parseHex(key);
            byte[] k1k2k1 = new byte[24];
            System.arraycopy(k, 0, k1k2k1, 0, 16);
            System.arraycopy(k, 0, k1k2k1, 16, 8);
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k1k2k1, "DESede"));
            return HEX.formatHex(cipher.doFinal(HEX.parseHex(data)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
