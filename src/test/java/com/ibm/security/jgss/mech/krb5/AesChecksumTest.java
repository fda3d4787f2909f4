package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.EncryptionKey;

import org.junit.jupiter.api.Test;

class AesChecksumTest {

    @Test
    void aesKeysGiveTwelveByteChecksumsThatFollowTheData() throws Exception {
        for (int etype : new int[] {17, 18}) {
            EncryptionKey key = new EncryptionKey(new byte[etype == 17 ? 16 : 32], etype, null);
            byte[] header = new byte[16];
            byte[] one = new KerberosChecksumToken(header, "data".getBytes(), key, 23).buildChecksum();
            byte[] other = new KerberosChecksumToken(header, "date".getBytes(), key, 23).buildChecksum();
            assertEquals(12, one.length);
            assertEquals(12, other.length);
            assertFalse(java.util.Arrays.equals(one, other));
        }
    }
}
