/*
 * Stand-in for the terminal's GEDI SDK: the terminal's key store and keyboard, with only the
 * members that the library calls, plus the hooks through which the pinpad stand-in
 * (ShadowPPCompNative) loads keys and reads pressed keys.
 */
package br.com.alvonia.gedi;

import android.content.Context;

import br.com.alvonia.gedi.enums.GEDI_KMS_e_KEYPURPOSE;
import br.com.alvonia.gedi.enums.GEDI_KMS_e_KEYTYPE;
import br.com.alvonia.gedi.exceptions.GediException;
import br.com.alvonia.gedi.structs.GEDI_KBD_st_Info;

import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class GEDI {

    private static final GEDI INSTANCE = new GEDI();

    private final KMS kms = new KMS();
    private final KBD kbd = new KBD();

    /** The terminal's one GEDI. */
    public static GEDI getInstance(Context context) {
        return INSTANCE;
    }

    public KMS getKMS() {
        return kms;
    }

    public KBD getKBD() {
        return kbd;
    }

    /** The key store. */
    public static class KMS {

        private final Set<String> loaded = ConcurrentHashMap.newKeySet();

        public boolean KeyPresenceTest(GEDI_KMS_e_KEYTYPE type, GEDI_KMS_e_KEYPURPOSE purpose, int index) throws GediException {
            if (index < 0 || index > 99)
                throw new GediException("Invalid key index " + index);
            return loaded.contains(type + "/" + purpose + "/" + index);
        }

        /** Stand-in hook: the pinpad has loaded this key. */
        public void loadKey(GEDI_KMS_e_KEYTYPE type, GEDI_KMS_e_KEYPURPOSE purpose, int index) {
            loaded.add(type + "/" + purpose + "/" + index);
        }
    }

    /** The on-screen keyboard: a click on one of its buttons queues that key. */
    public static class KBD {

        /** The keys of GEDI_KBD_st_Info's buttons, in their order: digits, enter, clear, cancel. */
        private static final String KEYS = "0123456789ECX";

        private final Queue<Character> pressed = new ConcurrentLinkedQueue<>();

        public void Set(GEDI_KBD_st_Info info) {
            pressed.clear();
            for (int i = 0; i < KEYS.length(); i++) {
                char key = KEYS.charAt(i);
                info.buttons[i].setOnClickListener(v -> pressed.add(key));
            }
        }

        /** Stand-in hook: the next pressed key ('0'-'9', 'E' enter, 'C' clear, 'X' cancel), or null. */
        public Character nextKey() {
            return pressed.poll();
        }
    }
}
