/*
 * Checks that GPOS.KeyPresenceTest follows the keys PPComp defines. The TDES data key at index 42
 * is absent at first and present after PP_DefineWKPAN, while the PIN-purpose key at the same index
 * stays absent. An index of 100 is expected to raise a RuntimeException.
 */
package br.com.alvonia.gpos;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import br.com.alvonia.gpos.constants.KeyPurpose;
import br.com.alvonia.gpos.constants.KeyType;
import br.com.alvonia.ppcomp.PPComp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GPOSTest {

    @Test
    public void keyPresenceFollowsTheKeysThePinpadLoads() throws Exception {
        GPOS gpos = new GPOS(RuntimeEnvironment.getApplication());
        assertFalse(gpos.KeyPresenceTest(KeyType.TDES, KeyPurpose.DATA, 42));

        PPComp ppComp = new PPComp(RuntimeEnvironment.getApplication());
        ppComp.PP_Open();
        ppComp.PP_DefineWKPAN("42" + "0123456789ABCDEFFEDCBA9876543210");
        assertTrue(gpos.KeyPresenceTest(KeyType.TDES, KeyPurpose.DATA, 42));
        assertFalse(gpos.KeyPresenceTest(KeyType.TDES, KeyPurpose.PIN, 42));

        assertThrows(RuntimeException.class, () -> gpos.KeyPresenceTest(KeyType.TDES, KeyPurpose.DATA, 100));
    }
}
