package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.*;

import org.apache.kerby.kerberos.kerb.crypto.EncTypeHandler;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.junit.jupiter.api.Test;

class KerberosTypesTest {

    @Test
    void aesEncryptedDataDecryptsForItsUsageOnly() throws Exception {
        byte[] plain = "to be sealed".getBytes();
        for (int etype : new int[] {17, 18}) {
            byte[] key = new byte[etype == 17 ? 16 : 32];
            key[3] = 7;
            EncTypeHandler kerby = EncryptionHandler.getEncHandler(etype);
            byte[] cipher = new EncryptedData(new EncryptionKey(key, etype, 1), plain, 24).getBytes();
            assertArrayEquals(plain, kerby.decrypt(cipher, key, 24));
            assertThrows(org.apache.kerby.kerberos.kerb.KrbException.class, () -> kerby.decrypt(cipher, key, 22));
            byte[] ivec = new byte[16];
            ivec[0] = 1;
            byte[] withIvec = new EncryptedData(new EncryptionKey(key, etype, 1), plain, ivec, 24).getBytes();
            assertArrayEquals(plain, kerby.decrypt(withIvec, key, ivec.clone(), 24));
        }
    }

    @Test
    void principalNameParsesComponentsAndRealm() throws Exception {
        PrincipalName p = new PrincipalName("a/b@R");
        assertArrayEquals(new String[] {"a", "b"}, p.getNameStrings());
        assertEquals("R", p.getRealmString());
        assertEquals("a/b@R", p.toString());

        PrincipalName noRealm = new PrincipalName("a/b");
        assertNull(noRealm.getRealm());
        assertTrue(noRealm.match(p));
        assertNotEquals(noRealm, p);
        assertFalse(new PrincipalName("a/b@S").match(p));
        assertEquals(p, new PrincipalName("a/b@R"));
        assertEquals(p.hashCode(), new PrincipalName("a/b@R").hashCode());

        assertThrows(KrbException.class, () -> new PrincipalName("a//b@R"));
        assertThrows(KrbException.class, () -> new PrincipalName("a@"));
    }
}
