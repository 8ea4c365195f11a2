/*
 * Wraps a key-presence query over a GEDI instance that a background thread, started by the
 * constructor, obtains so construction returns at once. Each query first waits for that thread,
 * then maps the key type and purpose values onto GEDI enums and asks the KMS.
 */
package br.com.alvonia.gpos;

import android.content.Context;

import br.com.alvonia.gedi.GEDI;
import br.com.alvonia.gedi.enums.GEDI_KMS_e_KEYPURPOSE;
import br.com.alvonia.gedi.enums.GEDI_KMS_e_KEYTYPE;
import br.com.alvonia.gedi.exceptions.GediException;
import br.com.alvonia.gpos.constants.KeyPurpose;
import br.com.alvonia.gpos.constants.KeyType;

public class GPOS {

    private volatile GEDI gedi;

    private final Thread initThread;

    public GPOS(final Context context) {
        initThread = new Thread() {
            public void run() {
                gedi = GEDI.getInstance(context);
            }
        };

        initThread.start();
    }

    public boolean KeyPresenceTest(KeyType keyType, KeyPurpose keyPurpose, int index) {
        try {
            // Blocks until the init thread has assigned gedi; once that thread has ended, later
            // joins return at once.
            initThread.join();

            return gedi.getKMS().KeyPresenceTest(GEDI_KMS_e_KEYTYPE.valueOf(keyType.getValue()), GEDI_KMS_e_KEYPURPOSE.valueOf(keyPurpose.getValue()), index);
        } catch (GediException | InterruptedException e) {
            e.printStackTrace();

            // Checked failures leave as an unchecked exception that keeps the cause.
            throw new RuntimeException("KeyPresenceTest error.", e);
        }
    }

}
