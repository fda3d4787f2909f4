/*
 * Checks the channel-binding encoding byte by byte, and how digest computation and checkBindings
 * behave before and after it.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;
import org.junit.jupiter.api.Test;

class KerberosChannelBindingTest {

    @Test
    void encodesAddressesAndDataButTheDigestNameIsHidden() throws Exception {
        byte[] v6 = new byte[16];
        v6[0] = 0x20;
        v6[15] = 1;
        KerberosChannelBinding b = new KerberosChannelBinding(new ChannelBinding(
                InetAddress.getByAddress(new byte[] {10, 0, 0, 1}), InetAddress.getByAddress(v6), new byte[] {7, 8}));
        GSSException early = assertThrows(GSSException.class, b::computeDigest);   // nothing encoded yet
        assertEquals(GSSException.UNAVAILABLE, early.getMajor());

        // 42 bytes: initiator type, length and 4-byte address, acceptor type, length and 16-byte
        // address, then data length and data; each number is 4 bytes little-endian.
        byte[] expected = new byte[4 + 4 + 4 + 4 + 4 + 16 + 4 + 2];
        expected[0] = 2;                 // IPv4
        expected[4] = 4;
        System.arraycopy(new byte[] {10, 0, 0, 1}, 0, expected, 8, 4);
        expected[12] = 24;               // IPv6
        expected[16] = 16;
        System.arraycopy(v6, 0, expected, 20, 16);
        expected[36] = 2;
        expected[40] = 7;
        expected[41] = 8;
        assertArrayEquals(expected, b.encodeChannelBindings());

        // After encoding, digest computation fails with FAILURE rather than UNAVAILABLE, and
        // checkBindings with a bindings object throws as well.
        GSSException e = assertThrows(GSSException.class, b::computeDigest);
        assertEquals(GSSException.FAILURE, e.getMajor());
        assertThrows(GSSException.class, () -> KerberosChannelBinding.checkBindings(b, new byte[16]));
        // With no bindings the check passes whatever the token holds.
        assertTrue(KerberosChannelBinding.checkBindings(null, new byte[16]));

        // With no addresses and no data, the five 4-byte numbers are all zero: 20 bytes.
        assertArrayEquals(new byte[20],
                new KerberosChannelBinding(new ChannelBinding(null)).encodeChannelBindings());
    }
}
