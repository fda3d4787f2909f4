/*
 * Runs Krb5WrapToken3 and Krb5WrapToken4 through the same checks for AES128 and AES256, sealed and
 * integrity-only. The checks cover header bytes, token length, where the clear data sits and a
 * round trip as acceptor. Tokens must also be rejected under the sender's own role and after
 * single-bit changes. A separate test turns full tracing on through reflection and checks that the
 * payload is dumped but the key is not.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.Debug;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.BitSet;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** RFC 4121 wrap tokens through Krb5WrapToken3 and its twin Krb5WrapToken4. */
class Krb5WrapTokenTest {

    /**
     * Matches both classes' constructors, so one loop can build either.
     */
    interface Maker {
        Krb5Token2 make(int mode, byte[] token, int offset, int length, MessageProp prop, int seq,
                boolean initiator, EncryptionKey key, byte[] flags) throws GSSException;
    }

    private static final byte[] DATA = "the data to wrap".getBytes();

    private static Krb5Token2 received(Maker maker, byte[] token, boolean initiator, EncryptionKey key)
            throws GSSException {
        // Mode 2 over the whole array with flags null and sequence 0, as the receiving side is
        // built here; decode takes the real values from the token.
        return (Krb5Token2) maker.make(2, token, 0, token.length, new MessageProp(false), 0, initiator, key, null)
                .decode();
    }

    @ParameterizedTest
    @CsvSource({"17, true", "17, false", "18, true", "18, false"})
    void wrapRoundTrip(int eType, boolean privacy) throws Exception {
        byte[] bytes = new byte[eType == 17 ? 16 : 32];
        // A repeated non-zero byte pattern, so the key's hex dump can be searched for in the
        // trace.
        Arrays.fill(bytes, (byte) 0x3C);
        EncryptionKey key = new EncryptionKey(bytes, eType, null);
        for (Maker maker : new Maker[] {Krb5WrapToken3::new, Krb5WrapToken4::new}) {
            byte[] token = maker.make(1, DATA, 0, DATA.length, new MessageProp(privacy), 9, true, key,
                    new byte[] {(byte) (privacy ? 2 : 0)}).encode();
            // Integrity-only tokens carry 12 in the EC field, the length of the 96-bit checksum;
            // sealed tokens carry 0 here.
            int ec = privacy ? 0 : 12;
            // Id 05 04, flags, filler 0xFF, EC, RRC 0, then sequence number 9 in eight big-endian
            // bytes.
            assertArrayEquals(new byte[] {5, 4, (byte) (privacy ? 2 : 0), -1, 0, (byte) ec, 0, 0, 0, 0, 0, 0, 0, 0, 0, 9},
                    Arrays.copyOf(token, 16));
            // sealed: confounder, data, header, HMAC; else the data in the clear and the checksum
            assertEquals(privacy ? 16 + 16 + DATA.length + 16 + 12 : 16 + DATA.length + 12, token.length);
            // The data must sit right after the header only when the token is not sealed.
            assertEquals(!privacy, Arrays.equals(DATA, Arrays.copyOfRange(token, 16, 16 + DATA.length)));

            // Received as acceptor, matching a token sent by the initiator.
            Krb5Token2 got = received(maker, token, false, key);
            assertArrayEquals(DATA, got.getPayload());
            assertEquals(9, got.sequenceNumber);
            assertEquals(privacy, got.messageProp.getPrivacy());

            // the sender's own role takes the other key usage
            assertEquals(GSSException.BAD_MIC,
                    assertThrows(GSSException.class, () -> received(maker, token, true, key)).getMajor());
            // a sealed token's outer header is not compared with its sealed copy: no change of byte 15 there
            for (int at : privacy ? new int[] {20, token.length - 1} : new int[] {15, 20, token.length - 1}) {
                // One bit flipped at a time.
                byte[] changed = token.clone();
                changed[at] ^= 1;
                assertEquals(GSSException.BAD_MIC, assertThrows(GSSException.class,
                        () -> received(maker, changed, false, key)).getMajor(), "byte " + at);
            }
        }
    }

    @Test
    void tracingShowsNoKeyBytes() throws Exception {
        byte[] bytes = new byte[16];
        Arrays.fill(bytes, (byte) 0x3C);
        EncryptionKey key = new EncryptionKey(bytes, 17, null);
        BitSet all = new BitSet();
        all.set(Debug.OPTS_ALL);
        // The debug field is private, so reflection swaps in a Debug with every category on, for
        // both sides.
        Field debug = Krb5WrapToken3.class.getDeclaredField("debug");
        debug.setAccessible(true);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Krb5WrapToken3 sender = new Krb5WrapToken3(1, DATA, 0, DATA.length, new MessageProp(false), 9, true, key,
                    new byte[] {0});
            debug.set(sender, new Debug(all));
            byte[] token = sender.encode();
            Krb5WrapToken3 receiver = new Krb5WrapToken3(2, token, 0, token.length, new MessageProp(false), 0, false,
                    key, null);
            debug.set(receiver, new Debug(all));
            assertArrayEquals(DATA, ((Krb5Token2) receiver.decode()).getPayload());
        } finally {
            System.setOut(out);
        }
        // Both dumps use HexDumpEncoder's own format, so the payload must appear in the trace and
        // the key bytes must not.
        assertTrue(printed.toString().contains(new HexDumpEncoder().encodeBuffer(DATA)));
        assertFalse(printed.toString().contains(new HexDumpEncoder().encodeBuffer(bytes)));
    }
}
