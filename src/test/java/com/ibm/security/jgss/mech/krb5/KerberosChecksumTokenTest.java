/*
 * Checks KerberosChecksumToken against Kerby. For AES128 and AES256 the checksum must equal
 * Kerby's keyed checksum over the leading bytes, then the trailing bytes. Verification must accept
 * it and reject a changed byte. Other etypes and trailing lengths are refused.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.EncryptionKey;

import org.apache.kerby.kerberos.kerb.crypto.CheckSumHandler;
import org.apache.kerby.kerberos.kerb.type.base.CheckSumType;
import org.apache.kerby.kerberos.kerb.type.base.KeyUsage;
import org.ietf.jgss.GSSException;
import org.junit.jupiter.api.Test;

class KerberosChecksumTokenTest {

    private static final byte[] LEADING = "leading".getBytes();
    private static final byte[] TRAILING = "trailing".getBytes();

    @Test
    void aesChecksumOverLeadingThenTrailingBytesVerifies() throws Exception {
        CheckSumType[] types = {CheckSumType.HMAC_SHA1_96_AES128, CheckSumType.HMAC_SHA1_96_AES256};
        for (int etype = 17; etype <= 18; etype++) {
            // Key length follows the etype, and the first byte is set to the etype so the two keys
            // differ.
            byte[] k = new byte[etype == 17 ? 16 : 32];
            k[0] = (byte) etype;
            // Trailing bytes come first in the constructor but are hashed after the leading ones.
            KerberosChecksumToken token = new KerberosChecksumToken(TRAILING, LEADING, new EncryptionKey(k, etype, null), 23);
            byte[] checksum = token.buildChecksum();
            // Key usage 23 goes to both the token and Kerby, so only input order and key could
            // make them differ.
            assertArrayEquals(CheckSumHandler.checksumWithKey(types[etype - 17], "leadingtrailing".getBytes(), k,
                    KeyUsage.fromValue(23)).getChecksum(), checksum);
            assertTrue(token.withChecksum().verifyChecksum(checksum));
            // A single changed byte must fail verification.
            checksum[0]++;
            assertFalse(token.withChecksum().verifyChecksum(checksum));
        }
    }

    @Test
    void otherEtypesAndTrailingLengthsAreRefused() {
        // A 24-byte key of etype 16 passes the constructor but is refused with BAD_QOP once the
        // checksum is built.
        EncryptionKey des3 = new EncryptionKey(new byte[24], 16, null);
        GSSException e = assertThrows(GSSException.class,
                () -> new KerberosChecksumToken(TRAILING, LEADING, des3, 23).buildChecksum());
        assertEquals(GSSException.BAD_QOP, e.getMajor());
        EncryptionKey aes = new EncryptionKey(new byte[16], 17, null);
        // The 8-byte TRAILING is accepted above; 7 and 12 bytes are refused already in the
        // constructor.
        for (int length : new int[] {7, 12}) {
            e = assertThrows(GSSException.class, () -> new KerberosChecksumToken(new byte[length], LEADING, aes, 23));
            assertEquals(GSSException.BAD_STATUS, e.getMajor());
        }
    }
}
