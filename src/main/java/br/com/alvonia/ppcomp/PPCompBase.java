/*
 * Wraps a native pinpad library in Java methods. Each method waits for background initialization,
 * calls the matching native function, decodes any NUL-terminated output buffer into a String and
 * passes the status code to PPCompException.check. The public constructor starts one thread that
 * gets the GEDI instance, initializes the native library, points it at the app files directory and
 * opens port "01"; the public methods wait for that thread before reaching native code. Most
 * operations pair a PP_StartX call that sends input with a PP_X call that reads 1024-byte output
 * and notification buffers. Clear, Text, MenuStart and MenuShow convert raw byte arrays and
 * forward them to the callback object registered by PP_SetDspCallbacks.
 */
package br.com.alvonia.ppcomp;

import android.app.Activity;
import android.content.Context;
import android.widget.Button;

import br.com.alvonia.gedi.GEDI;
import br.com.alvonia.gedi.structs.GEDI_KBD_st_Info;
import br.com.alvonia.ppcomp.enums.LANGUAGE;
import br.com.alvonia.ppcomp.exceptions.PPCompNotifyException;
import br.com.alvonia.ppcomp.exceptions.PPCompParameterNullPointerException;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

abstract class PPCompBase implements IPPCompConstants
{
	/**
	 * One static logger shared by every instance; messages use {} placeholders filled from the
	 * trailing arguments.
	 */
	protected static final Logger logger = Logger.getLogger("PPComp");
	
	/**
	 * Read only by the init thread and SetDirectory, for GEDI.getInstance and the files directory
	 * path.
	 */
	protected Context mContext;
	protected PPCompNative mPPCompNative;
	/**
	 * Stays null until PP_SetDspCallbacks runs; the display forwarders below then do nothing or
	 * return 0.
	 */
	protected IPPCompDSPCallbacks mDspCallbackObject;
	
	// Initializes GEDI and the native library in the background; later calls wait on it
	protected Thread initThread;
	/**
	 * Assigned on the init thread and read in PP_SetKbd only after initThread.join(), which makes
	 * the assignment visible.
	 */
	private GEDI gedi;
	
	/**
	 * Builds the same initialization thread but neither starts it nor sets mContext or
	 * mPPCompNative. The init steps run only if initThread.start() is called later. Until then,
	 * join returns at once because the thread is not alive.
	 */
	protected PPCompBase()
	{
		initThread = new Thread()
		{
		    public void run()
		    {
		    	gedi = GEDI.getInstance(mContext);
		    	mPPCompNative.PP_InitLib();
		    	SetDirectory();
		    	mPPCompNative.PP_Open("01");
		    }
		};
	}
	
	/**
	 * The thread object is created before mContext and mPPCompNative are assigned, which is
	 * harmless because run() reads them only after start(). Start-happens-before guarantees the
	 * thread sees both fields.
	 */
	public PPCompBase( Context context )
	{
		initThread = new Thread()
		{
		    public void run()
		    {
		    	gedi = GEDI.getInstance(mContext);
		    	mPPCompNative.PP_InitLib();
		    	SetDirectory();
		    	mPPCompNative.PP_Open("01");
		    }
		};
		
		this.mContext = context;
		mPPCompNative = new PPCompNative();
		
		// Must stay after both assignments; starting earlier would let run() read null fields.
		initThread.start();
	}

	public void PP_Open() throws PPCompException
	{
		logger.debug("PP_Open()");
		waitInit();
		// The port is always "01"; init already opened it, so this is a repeat open.
		int res = mPPCompNative.PP_Open("01");

		logger.info("PP_Open. res={}", res);

		PPCompException.check(res);
	}

	/**
	 * sCom is only logged; the call opens port "01" like the no-argument overload.
	 */
	public void PP_Open(String sCom) throws PPCompException
	{
		logger.info("PP_Open(sCom={})", sCom);
		PP_Open();
	}

	public void PP_Close( String sIdleMsg ) throws PPCompException
	{
		logger.info("PP_Close(sIdleMsg={})", sIdleMsg);
		waitInit();
		int res = mPPCompNative.PP_Close(sIdleMsg);

		logger.debug("PP_Close. res=" + res);

		// Reopens port "01" before the close result is checked, so the port is open again even
		// when the close failed. Its own return code is ignored and any exception reflects
		// PP_Close.
		mPPCompNative.PP_Open("01");

		PPCompException.check(res);
	}

	public void PP_Abort() throws PPCompException
	{
		logger.debug("PP_Abort()");
		waitInit();
		int res = mPPCompNative.PP_Abort();

		logger.debug("PP_Abort. res=" + res);

		PPCompException.check(res);
	}

	/**
	 * Throws PPCompParameterNullPointerException for null input before waiting on init. It returns
	 * "" when the status is not PP_OK and PPCompException.check does not throw.
	 */
	public String PP_GetInfo( String sInput ) throws PPCompException
	{
		byte[] output = new byte[1024];

		logger.info("PP_GetInfo(sInput={})", sInput);
		if (sInput == null)
			throw new PPCompParameterNullPointerException();

		String decodedOutput = "";
		waitInit();
		int res = mPPCompNative.PP_GetInfo(sInput, output);
		// On PP_NOTOPEN the port is reopened and the request repeated once
		if (res == PP_NOTOPEN) {
			mPPCompNative.PP_Open("01");
			res = mPPCompNative.PP_GetInfo(sInput, output);
		}
		// The buffer is decoded only on success, so decodeNative never runs on a buffer the native
		// call may have left without a NUL.
		if (res == PP_OK)
			decodedOutput = decodeNative(output);

		logger.info("PP_GetInfo. res={}; sbOutput={}", res, decodedOutput);
		PPCompException.check(res);

		return decodedOutput;
	}

	public String PP_DefineWKPAN( String sInput ) throws PPCompException
	{
		byte[] output = new byte[1024];

		// Logs only the length of the input and of the result, never their content; lengthOf
		// reports 0 here if sInput is null.
		logger.info("PP_DefineWKPAN(sInputLen={})", lengthOf(sInput));
		if (sInput == null)
			throw new PPCompParameterNullPointerException();

		waitInit();
		int res = mPPCompNative.PP_DefineWKPAN(sInput, output);

		String decodedOutput = "";
		if (res == PP_OK)
			decodedOutput = decodeNative( output );

		logger.info("PP_DefneWKPAN. res={}; sbOutputLen={}", res, lengthOf(decodedOutput));
		PPCompException.check(res);

		return decodedOutput;
	}

	public void PP_Display( String msg ) throws PPCompException
	{
		logger.info("PP_Display(sMsg={})", msg);
		if (msg == null)
			throw new PPCompParameterNullPointerException();

		waitInit();
		int res = mPPCompNative.PP_Display( msg );

		logger.debug("PP_Display. res=" + res);

		PPCompException.check(res);
	}

	public void PP_DisplayEx( String sMsg ) throws PPCompException
	{
		logger.info("PP_DisplayEx(sMsg={})", sMsg);
		if (sMsg == null)
			throw new PPCompParameterNullPointerException();

		waitInit();
		int res = mPPCompNative.PP_DisplayEx(sMsg);
		logger.debug("PP_DisplayEx. res=" + res);

		PPCompException.check(res);
	}

	public void PP_StartGetKey() throws PPCompException
	{
		logger.debug("PP_StartGetKey()");

		waitInit();
		int res = mPPCompNative.PP_StartGetKey();

		logger.debug("PP_StartGetKey. res=" + res);

		PPCompException.check(res);
	}

	/**
	 * Returns the key code from native code; on success, that code is also the return value.
	 */
	public int PP_GetKey() throws PPCompException
	{
		logger.debug("PP_GetKey()");

		waitInit();
		// Blocks in native code as long as it runs, because nothing here polls or times out.
		int res = mPPCompNative.PP_GetKey();

		logger.debug("PP_GetKey. res=" + res);

		// PP_CANCEL is handed back to the caller without raising
		if (res == PP_CANCEL)
			return res;

		// Every code other than PP_CANCEL goes through the check, so PP_CANCEL is the only non-OK
		// value the caller can receive as a plain return.
		PPCompException.check(res);

		return res;
	}

	public void PP_StartGetPIN( String sInput ) throws PPCompException
	{
		logger.info("PP_StartGetPIN(sInput={})", sInput);
		if (sInput == null)
			throw new PPCompParameterNullPointerException();

		waitInit();
		int res = mPPCompNative.PP_StartGetPIN(sInput);

		logger.debug("PP_StartGetPIN. res=" + res);

		PPCompException.check(res);
	}

	/**
	 * Three outcomes: PP_OK decodes the output buffer; PP_NOTIFY throws PPCompNotifyException
	 * carrying the decoded notification text; any other code reaches PPCompException.check with an
	 * empty result.
	 */
	public String PP_GetPIN() throws PPCompException
	{
		byte[] sOutput = new byte[1024];
		byte[] sNotificationMsg = new byte[1024];

		logger.debug("PP_GetPIN()");
		waitInit();
		int res = mPPCompNative.PP_GetPIN(sOutput, sNotificationMsg);


		String szOutput = "";
		// PP_NOTIFY throws before the log line and the check below, so those only ever see PP_OK
		// or error codes.
		if (res == PP_OK)
			szOutput = decodeNative(sOutput);
		else if (res == PP_NOTIFY)
			throw new PPCompNotifyException(decodeNative(sNotificationMsg));

		logger.info("PP_GetPIN. res={}; sbOutputLen={}", res, lengthOf(szOutput));

		PPCompException.check(res);

		return szOutput;
	}

	public void PP_StartCheckEvent( String sInput ) throws PPCompException
	{
		logger.info("PP_StartCheckEvent(sInput={})", sInput);
		if (sInput == null)
			throw new PPCompParameterNullPointerException();

		waitInit();
		int res = mPPCompNative.PP_StartCheckEvent(sInput);

		logger.debug("PP_StartCheckEvent. res=" + res);

		PPCompException.check(res);
	}

	public String PP_CheckEvent() throws PPCompException
	{
		byte[] sbOutput = new byte[1024];

		logger.debug("PP_CheckEvent()");

		waitInit();
		int res = mPPCompNative.PP_CheckEvent(sbOutput);

		String output = "";
		if (res == PP_OK)
			output = decodeNative( sbOutput );

		logger.info("PP_CheckEvent. res={}; sbOutputLen={}", res, lengthOf(output));

		PPCompException.check(res);

		return output;
	}

	public String PP_EncryptBuffer( String sInput ) throws PPCompException
	{
		byte[] sbOutput = new byte[1024];

		// Only the input and output lengths are logged here, unlike PP_GetDUKPT, which logs both
		// values in full.
		logger.info("PP_EncryptBuffer(sInputLen={})", lengthOf(sInput));
		if (sInput == null)
			throw new PPCompParameterNullPointerException();

		waitInit();
		int res = mPPCompNative.PP_EncryptBuffer(sInput, sbOutput);

		String output = "";
		if (res == PP_OK)
			output = decodeNative( sbOutput );

		logger.info("PP_EncryptBuffer. res={}; sbOutputLen={}", res, lengthOf(output));

		PPCompException.check(res);

		return output;
	}

	/**
	 * Unlike most input methods there is no null check, so null is passed straight to the native
	 * call.
	 */
	public String PP_GetDUKPT( String sInput ) throws PPCompException
	{
		byte[] sbOutput = new byte[1024];

		logger.info("PP_GetDUKPT(sInput={})", sInput);

		waitInit();
		int res = mPPCompNative.PP_GetDUKPT(sInput, sbOutput);

		String output = "";
		if (res == PP_OK)
			output = decodeNative( sbOutput );

		logger.info("PP_GetDUKPT. res={}; sbOutput={}", res, output);

		PPCompException.check(res);

		return output;
	}

	/**
	 * Input is not null-checked; only its length is logged.
	 */
	public void PP_StartChipDirect( String sInput ) throws PPCompException
	{
		logger.info("PP_StartChipDirect(sInputLen={})", lengthOf(sInput));

		waitInit();
		int res = mPPCompNative.PP_StartChipDirect(sInput);

		logger.debug("PP_StartChipDirect. res=" + res);

		PPCompException.check(res);
	}

	public String PP_ChipDirect() throws PPCompException
	{
		byte[] sbOutput = new byte[1024];

		logger.debug("PP_ChipDirect()");

		waitInit();
		int res = mPPCompNative.PP_ChipDirect(sbOutput);

		String output = "";
		if (res == PP_OK)
			output = decodeNative( sbOutput );

		logger.info("PP_ChipDirect. res={}; sbOutputLen={}", res, lengthOf(output));

		PPCompException.check(res);

		return output;
	}

	/**
	 * The log text reads PP_StartChipDirect although PP_StartRemoveCard is called; searching logs
	 * for this call needs that string.
	 */
	public void PP_StartRemoveCard( String sMsg ) throws PPCompException
	{
		logger.info("PP_StartChipDirect(sMsg={})", sMsg);

		waitInit();
		int res = mPPCompNative.PP_StartRemoveCard(sMsg);

		logger.debug("PP_StartRemoveCard. res=" + res);

		PPCompException.check(res);
	}

	public void PP_RemoveCard() throws PPCompException
	{
		byte[] sNotificationMsg = new byte[1024];

		logger.debug("PP_RemoveCard()");
		waitInit();
		int res = mPPCompNative.PP_RemoveCard(sNotificationMsg);

		logger.debug("PP_RemoveCard. res=" + res);

		// The notification text becomes the exception message; any other non-OK code goes to
		// PPCompException.check.
		if (res == PP_NOTIFY)
			throw new PPCompNotifyException(decodeNative(sNotificationMsg));

		PPCompException.check(res);
	}

	public void PP_StartGenericCmd( String sInput ) throws PPCompException
	{
		logger.info("PP_StartGenericCmd(sInput={})", sInput);

		waitInit();
		int res = mPPCompNative.PP_StartGenericCmd(sInput);

		logger.debug("PP_StartGenericCmd. res=" + res);

		PPCompException.check(res);
	}

	public String PP_GenericCmd() throws PPCompException
	{
		byte[] sbOutput = new byte[1024];
		byte[] sbNotificationMsg = new byte[1024];

		logger.debug("PP_GenericCmd()");

		waitInit();
		int res = mPPCompNative.PP_GenericCmd(sbOutput, sbNotificationMsg);

		logger.debug("PP_GenericCmd. res=" + res);

		String output = "";
		if (res == PP_OK)
			output = decodeNative( sbOutput );
		else if (res == PP_NOTIFY)
			throw new PPCompNotifyException(decodeNative(sbNotificationMsg));

		logger.info("PP_GenericCmd. res={}; sbOutputLen={}", res, lengthOf(output));

		PPCompException.check(res);

		return output;
	}

	public void PP_StartGetCard(String sInput) throws PPCompException
	{
		logger.info("PP_StartGetCard(sInput={})", sInput);
		if (sInput == null)
			throw new PPCompParameterNullPointerException();

		waitInit();
		int res = mPPCompNative.PP_StartGetCard(sInput);
		logger.debug("PP_StartGetCard. res=" + res);

		PPCompException.check(res);
	}

	/**
	 * PPCompException.check runs only in the else branch, so it is never reached with PP_OK or
	 * PP_NOTIFY. If check returns for an unexpected code, the result is "".
	 */
	public String PP_GetCard() throws PPCompException
	{
		byte[] sbOutput = new byte[1024];
		byte[] sbNotificationMsg = new byte[1024];

		logger.debug("PP_GetCard()");
		waitInit();
		int res = mPPCompNative.PP_GetCard(sbOutput, sbNotificationMsg);

		logger.debug("PP_GetCard. res=" + res);

		String szOutput = "";
		if (res == PP_OK)
			szOutput = decodeNative(sbOutput);
		else if (res == PP_NOTIFY)
			throw new PPCompNotifyException(decodeNative(sbNotificationMsg));
		else
			PPCompException.check(res);

		logger.info("PP_GetCard. outputLen={}", lengthOf(szOutput));

		return szOutput;
	}

	public void PP_ResumeGetCard() throws PPCompException
	{
		logger.debug("PP_ResumeGetCard()");

		waitInit();
		int res = mPPCompNative.PP_ResumeGetCard();

		logger.debug("PP_ResumeGetCard. res=" + res);

		PPCompException.check(res);
	}

	public void PP_ChangeParameter( String sInput ) throws PPCompException
	{
		logger.info("PP_ChangeParameter(sInput={})", sInput);

		waitInit();
		int res = mPPCompNative.PP_ChangeParameter(sInput);

		logger.debug("PP_ChangeParameter. res=" + res);

		PPCompException.check(res);
	}

	public void PP_StartGoOnChip( String sInput, String sTags, String sTagsOpt ) throws PPCompException
	{
		logger.info("PP_StartGoOnChip(sInput={}; sTags={}; sTagsOpt={})", sInput, sTags, sTagsOpt);

		waitInit();
		int res = mPPCompNative.PP_StartGoOnChip( sInput, sTags, sTagsOpt );

		logger.debug("PP_StartGoOnChip. res=" + res);

		PPCompException.check(res);
	}

	public String PP_GoOnChip() throws PPCompException
	{
		byte[] sbOutput = new byte[1024];
		byte[] sbNotificationMsg = new byte[1024];

		logger.debug("PP_GoOnChip()");

		waitInit();
		int res = mPPCompNative.PP_GoOnChip(sbOutput, sbNotificationMsg);

		String output = "";
		if (res == PP_OK)
			output = decodeNative( sbOutput );
		else if (res == PP_NOTIFY) {
			// Logs the status here because the throw below skips the shared log line.
			logger.info("PP_GoOnChip. res={}", res);
			throw new PPCompNotifyException(decodeNative(sbNotificationMsg));
		}

		logger.info("PP_GoOnChip. res={}; sbOutputLen={}.", res, lengthOf(output));

		PPCompException.check(res);

		return output;
	}

	public String PP_FinishChip( String sInput, String sTags ) throws PPCompException
	{
		byte[] sbOutput = new byte[1024];

		logger.info("PP_FinishChip(sInput={}; psTags={})", sInput, sTags);

		waitInit();
		int res = mPPCompNative.PP_FinishChip(sInput, sTags, sbOutput);

		String output = "";
		if (res == PP_OK)
			output = decodeNative( sbOutput );

		logger.info("PP_FinishChip. res={}; sbOutputLen={}.", res, lengthOf(output));

		PPCompException.check(res);

		return output;
	}

	public void PP_TableLoadInit( String sInput ) throws PPCompException
	{
		logger.info("PP_TableLoadInit(sInput={})", sInput);
		if (sInput == null)
			throw new PPCompParameterNullPointerException();

		waitInit();
		int res = mPPCompNative.PP_TableLoadInit(sInput);

		logger.debug("PP_TableLoadInit. res=" + res);

		PPCompException.check(res);
	}

	public void PP_TableLoadRec( String sInput ) throws PPCompException
	{
		logger.info("PP_TableLoadRec(sInput={})", sInput);
		if (sInput == null)
			throw new PPCompParameterNullPointerException();

		waitInit();
		int res = mPPCompNative.PP_TableLoadRec(sInput);

		logger.debug("PP_TableLoadRec. res=" + res);

		PPCompException.check(res);
	}

	public void PP_TableLoadEnd() throws PPCompException
	{
		logger.debug("PP_TableLoadEnd()");

		waitInit();
		int res = mPPCompNative.PP_TableLoadEnd();

		logger.debug("PP_TableLoadEnd. res=" + res);

		PPCompException.check(res);
	}

	/**
	 * The timestamp buffer holds 10 bytes, not 1024, and is read only after the check.
	 */
	public String PP_GetTimeStamp( String sInput ) throws PPCompException
	{
		byte[] sbOutput = new byte[10];

		logger.info("PP_GetTimeStamp(sInput={})", sInput);
		if (sInput == null)
			throw new PPCompParameterNullPointerException();

		waitInit();
		int res = mPPCompNative.PP_GetTimeStamp(sInput, sbOutput);

		logger.debug("PP_GetTimeStamp. res=" + res);

		PPCompException.check(res);

		// Converts all 10 bytes with the platform charset and no NUL trimming. If native code
		// fills only 8 bytes, the result is still 10 characters, with two trailing '\0'
		// characters.
		return new String(sbOutput);
	}

	/**
	 * Declares no checked exception and ignores the native status.
	 */
	public String PP_SendCmd(String sInput)
	{
		byte[] sbOutput = new byte[1024];

		logger.info("PP_SendCommand(sInput={})", sInput);

		waitInit();
		mPPCompNative.PP_SendCmd(sInput, sbOutput);

		// Decodes whatever is in the buffer regardless of outcome. This relies on native code
		// leaving a NUL somewhere in it; a buffer still all zeros yields "".
		String output = decodeNative(sbOutput);

		logger.info("PP_SendCommand. OutputLen={}.", lengthOf(output));

		return output;
	}

	/**
	 * Returns immediately while a separate thread waits for init and then applies the language. A
	 * PP_ call made right after this may run before the language is set, and the native result is
	 * discarded.
	 */
	public void PP_SelectLanguage(final LANGUAGE l)
	{
		Thread selectLangThread = new Thread()
		{
		    public void run()
		    {
		    	try
				{
					initThread.join();
			    	mPPCompNative.PP_SelectLanguage(l.getValue());
				}
				catch (InterruptedException e)
				{
					// On interrupt the stack trace is printed and the language is never applied.
					e.printStackTrace();
				}
		    }
		};
		
		selectLangThread.start();
	}

	/**
	 * Works like PP_SelectLanguage: the timeout is applied asynchronously after init, and the
	 * native status is ignored despite the throws clause.
	 */
	public void PP_SetGPinTout(final int timeout) throws PPCompException
	{
		Thread setTimeoutThread = new Thread()
		{
		    public void run()
		    {
		    	try
				{
					initThread.join();
			    	mPPCompNative.PP_SetGPinTout(timeout);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
		    }
		};
		
		setTimeoutThread.start();
	}

	public String PP_GetVersion()
	{
		waitInit();
		return mPPCompNative.GetVersion();
	}

	public void PP_SetDspCallbacks( IPPCompDSPCallbacks DspCallbackObject ) throws PPCompException
	{		
		logger.info("PP_SetDspCallbacks(DspCallback={})", DspCallbackObject);
		
		// Stored before waiting on init, so the forwarders below use the new object as soon as it
		// is assigned.
		mDspCallbackObject = DspCallbackObject;
		
		waitInit();
		// Passes this instance, not the callback object, to native code; the forwarding methods of
		// this class then relay to mDspCallbackObject.
		int res = mPPCompNative.PP_DspCallbacks(this);
		
		logger.debug("PP_SetDspCallbacks. res=" + res);
		
		PPCompException.check(res);
	}

	
	/**
	 * Waits on initThread directly rather than through waitInit, so an interrupt lands in the
	 * catch below and becomes a PPCompException with PP_INVPARM.
	 */
	public void PP_SetKbd( Button button0,
							Button button1,
							Button button2,
							Button button3,
							Button button4,
							Button button5,
							Button button6,
							Button button7,
							Button button8,
							Button button9,
							Button buttonEnter,
							Button buttonClear,
							Button buttonCancel,
							Activity activity) throws PPCompException
	{
		try
		{
			initThread.join();
			// Passes button9 before button0 through button8 and buttonCancel before buttonClear;
			// the positions here are exactly what GEDI_KBD_st_Info receives, so reordering them
			// changes which button maps to which key.
			GEDI_KBD_st_Info kbdInfo = new GEDI_KBD_st_Info(button9,
					  										button0,
					  										button1,
															button2,
															button3,
															button4,
															button5,
															button6,
															button7,
															button8,
															buttonEnter,
															buttonCancel,
															buttonClear,
															activity);
			
			gedi.getKBD().Set(kbdInfo);
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
			// Any failure, including a null gedi or an interrupt, is reported as PP_INVPARM with
			// the original exception text appended.
			throw new PPCompException(PP_INVPARM, "PP_SetKbd failed: " + e);
		}
	}
	
	void Clear()
	{
		logger.debug("[Clear]");
	
		if (mDspCallbackObject != null)
			mDspCallbackObject.Clear();
	}

	/**
	 * Each byte array is decoded as ISO-8859-1 and cut at its first NUL; a null array becomes "".
	 */
	void Text( long lStyle, byte[] Text1, byte[] Text2 )
	{
		if (mDspCallbackObject == null)
			return;

		String msg1 = decodeLatin1(Text1);
		String msg2 = decodeLatin1(Text2);
		
		logger.info("[Text] flags={}; txt1={}; txt2={}", lStyle, msg1, msg2);
		
		mDspCallbackObject.Text( lStyle, msg1, msg2 );
	}

	/**
	 * Returns 0 without calling anything when no callback is registered or Flags is null or empty.
	 */
	int MenuStart(byte[] Title, long[] Flags)
	{
		if (mDspCallbackObject == null)
			return 0;
		
		// The title is decoded with the platform charset and cut at its first NUL; without a NUL,
		// indexOf gives -1 and substring throws StringIndexOutOfBoundsException. This runs before
		// the Flags check.
		String szTitle = new String(Title).substring(0, new String(Title).indexOf(0));
		
		if (Flags==null || Flags.length==0)
			return 0;
		
		// Flags[0] is an in-out value: it is wrapped so the callback can change it, then copied
		// back. For example, Flags = {4} and a callback that sets 6 leaves Flags[0] == 6 in the
		// caller's array.
		AtomicLong callFlags = new AtomicLong(Flags[0]);
		
		int res = mDspCallbackObject.MenuStart(szTitle, callFlags);

		Flags[0] = callFlags.get();
		
		return res;
	}
	
	int MenuShow(long lStyle, byte[] sItems, int nrOpt)
	{
		if (mDspCallbackObject == null)
			return 0;

		// Items are separated by carriage returns, so "Credit\rDebit" followed by NUL gives
		// ["Credit", "Debit"]. String.split drops trailing empty items, so a final "\r" adds none.
		List<String> items = Arrays.asList(decodeLatin1(sItems).split("\r"));

		return mDspCallbackObject.MenuShow( lStyle, items, nrOpt );
	}
	
	/**
	 * Waits until the init thread has finished its steps. If interrupted, it prints the trace and
	 * returns without waiting, and the caller then goes on to native code that may not be
	 * initialized yet.
	 */
	private void waitInit()
	{
		try
		{
			initThread.join();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}
	
	protected void SetDirectory()
	{
		// Uses the app's internal files directory as the native library's working directory; the
		// native result is only logged.
		String filesDir = mContext.getFilesDir().getAbsolutePath(); 
		
		logger.debug("PP_SetDirectory:");
		logger.debug("\tInput=" + filesDir);
		logger.debug("PP_SetDirectory. Result: " + mPPCompNative.PP_SetDirectory(filesDir));
	}
	
	private static String decodeLatin1(byte[] data) {
		if (data == null)
			return "";

		String result;
		try {
			// ISO-8859-1 maps each byte to the character with the same value, so the result has
			// exactly as many characters as the array has bytes.
			result = new String(data, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			// Fallback for a runtime that rejects the charset name; it decodes with the platform
			// default instead.
			result = new String(data);
		}

		// Text after the first NUL is dropped; without a NUL the whole array is kept, unlike
		// decodeNative.
		if (result.indexOf(0) >= 0) {
			int end = result.indexOf(0);
			result = result.substring(0, end);
		}

		return result;
	}

	/**
	 * Decodes with the platform charset and keeps text up to the first NUL. The buffer must
	 * contain a NUL, otherwise indexOf returns -1 and substring throws
	 * StringIndexOutOfBoundsException.
	 */
	private static String decodeNative(byte[] data) {
		return new String(data).substring(0, new String(data).indexOf(0));
	}

	/**
	 * Null-safe length used by the log lines that record sizes instead of content; null counts as
	 * 0.
	 */
	private static int lengthOf(String s) {
		return s == null ? 0 : s.length();
	}
}
