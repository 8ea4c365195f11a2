/*
 * Declares the pinpad library's native entry points, bound to libppcomp when the class is first
 * initialized. Most operations are split in two: a PP_Start call hands over the input string, then
 * the matching call without Start is polled with output buffers. That call returns PP_PROCESSING
 * while the operation is not done, and PP_NOTIFY when notificationMsg holds text for the user.
 * PP_DspCallbacks hands over the object through which the library draws.
 */
package br.com.alvonia.ppcomp;

/**
 * JNI face of the terminal's native pinpad library. Outputs are written into the given buffers as
 * NUL-terminated bytes; each int is a result code of IPPCompConstants.
 */
public class PPCompNative {

    static {
        // System.loadLibrary throws UnsatisfiedLinkError when libppcomp cannot be found, so the
        // class then fails to initialize. Robolectric tests replace this block through the
        // shadow's __staticInitializer__.
        System.loadLibrary("ppcomp");
    }

    /**
     * Package-private, so only code in br.com.alvonia.ppcomp calls these directly, such as
     * PPCompTest through mPPCompNative.
     */
    native int PP_InitLib();

    native int PP_SetDirectory(String dir);

    native int PP_Open(String com);

    native int PP_Close(String idleMsg);

    native int PP_Abort();

    native int PP_GetInfo(String input, byte[] output);

    native int PP_DefineWKPAN(String input, byte[] output);

    native int PP_Display(String msg);

    native int PP_DisplayEx(String msg);

    native int PP_StartGetKey();

    native int PP_GetKey();

    native int PP_StartGetPIN(String input);

    native int PP_GetPIN(byte[] output, byte[] notificationMsg);

    native int PP_StartCheckEvent(String input);

    native int PP_CheckEvent(byte[] output);

    native int PP_EncryptBuffer(String input, byte[] output);

    native int PP_GetDUKPT(String input, byte[] output);

    native int PP_StartChipDirect(String input);

    native int PP_ChipDirect(byte[] output);

    native int PP_StartRemoveCard(String msg);

    native int PP_RemoveCard(byte[] notificationMsg);

    native int PP_StartGenericCmd(String input);

    native int PP_GenericCmd(byte[] output, byte[] notificationMsg);

    native int PP_StartGetCard(String input);

    native int PP_GetCard(byte[] output, byte[] notificationMsg);

    native int PP_ResumeGetCard();

    native int PP_ChangeParameter(String input);

    native int PP_StartGoOnChip(String input, String tags, String tagsOpt);

    native int PP_GoOnChip(byte[] output, byte[] notificationMsg);

    native int PP_FinishChip(String input, String tags, byte[] output);

    native int PP_TableLoadInit(String input);

    native int PP_TableLoadRec(String input);

    native int PP_TableLoadEnd();

    native int PP_GetTimeStamp(String input, byte[] output);

    native int PP_SendCmd(String input, byte[] output);

    native int PP_SelectLanguage(int language);

    native int PP_SetGPinTout(int timeout);

    /**
     * Returns a String rather than a result code, so it cannot report a failure through
     * IPPCompConstants.
     */
    native String GetVersion();

    /**
     * Hands over the object whose Clear, Text, MenuStart and MenuShow the library calls back.
     */
    native int PP_DspCallbacks(PPCompBase callbacks);
}
