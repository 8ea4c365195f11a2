/*
 * Drives the PP library through the native wrapper after setup on a background thread: it gets the
 * GEDI instance, initializes the native library, sets the directory and opens "01". Every public
 * method waits for that setup by joining initThread. The keyboard setter waits on the caller's
 * thread and reports failure as PPCompException. The language and PIN-timeout setters hand the
 * work to a new thread and return at once.
 */
package br.com.alvonia.ppcomp;

import android.app.Activity;
import android.content.Context;
import android.widget.Button;

import br.com.alvonia.gedi.GEDI;
import br.com.alvonia.gedi.structs.GEDI_KBD_st_Info;
import br.com.alvonia.ppcomp.enums.LANGUAGE;

public class PPComp extends PPCompBase {

    /**
     * Written only inside initThread and read only after joining it, which makes the write
     * visible.
     */
    private GEDI gedi;

    public PPComp(Context context) {
        super();

        this.mContext = context;

        this.mPPCompNative = new PPCompNative();

        initThread = new Thread() {
            public void run() {
                gedi = GEDI.getInstance(mContext);

                mPPCompNative.PP_InitLib();

                SetDirectory();

                mPPCompNative.PP_Open("01");
            }
        };

        initThread.start();
    }

    @Override
    public void PP_SetKbd(Button number0_Button, Button number1_Button,
            Button number2_Button, Button number3_Button,
            Button number4_Button, Button number5_Button,
            Button number6_Button, Button number7_Button,
            Button number8_Button, Button number9_Button, Button enter_Button,
            Button clear_Button, Button cancel_Button, Activity actContext) throws PPCompException {
        try {
            // Blocks the calling thread until setup ends; an interrupt goes to the catch below.
            initThread.join();

            GEDI_KBD_st_Info kbdInfo = new GEDI_KBD_st_Info(number9_Button, number0_Button, number1_Button, number2_Button, number3_Button, number4_Button, number5_Button, number6_Button, number7_Button, number8_Button, enter_Button, cancel_Button, clear_Button, actContext);
            gedi.getKBD().Set(kbdInfo);
        } catch (Exception e) {
            // Failures are logged and raised to the caller.
            e.printStackTrace();
            // Any failure, including an interrupt, is reported with the PP_INVPARM code and the
            // exception text.
            throw new PPCompException(PP_INVPARM, "PP_SetKbd failed: " + e);
        }
    }

    @Override
    public void PP_SelectLanguage(final LANGUAGE language) {
        Thread t = new Thread() {
            public void run() {
                try {
                    // Each call orders its work after setup but not after other calls, so two
                    // settings started close together may reach the native side in either order.
                    initThread.join();
                    
                    mPPCompNative.PP_SelectLanguage(language.getValue());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };

        t.start();
    }

    @Override
    public void PP_SetGPinTout(final int timeout) throws PPCompException {
        Thread t = new Thread() {
            public void run() {
                try {
                    initThread.join();

                    mPPCompNative.PP_SetGPinTout(timeout);
                } catch (InterruptedException e) {
                    // An interrupt only prints the trace, so the timeout is not applied and the
                    // caller gets no signal.
                    e.printStackTrace();
                }
            }
        };

        t.start();        
    }

}
