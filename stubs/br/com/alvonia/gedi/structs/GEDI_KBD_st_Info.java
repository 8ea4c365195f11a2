/*
 * Stand-in for the GEDI SDK's keyboard description: the on-screen buttons of the keyboard.
 */
package br.com.alvonia.gedi.structs;

import android.app.Activity;
import android.widget.Button;

public class GEDI_KBD_st_Info {

    /** Digits 0 to 9, then enter, clear and cancel. */
    public final Button[] buttons;

    public GEDI_KBD_st_Info(Button b9, Button b0, Button b1, Button b2, Button b3, Button b4, Button b5,
            Button b6, Button b7, Button b8, Button enter, Button cancel, Button clear, Activity activity) {
        this.buttons = new Button[] {b0, b1, b2, b3, b4, b5, b6, b7, b8, b9, enter, clear, cancel};
    }
}
