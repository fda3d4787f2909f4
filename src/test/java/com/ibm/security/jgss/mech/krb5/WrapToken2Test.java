package com.ibm.security.jgss.mech.krb5;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.util.HexFormat;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;

class WrapToken2Test {

    private static final String TEXT = "RFC 1964 wrap, data to protect";
    private static final byte[] DATA = TEXT.getBytes(ISO_8859_1);
    private static final EncryptionKey DES3 = new EncryptionKey(key(24), 16, null);
    private static final EncryptionKey DES = new EncryptionKey(key(8), 3, null);
    private static final EncryptionKey RC4 = new EncryptionKey(key(16), 23, null);

    private static byte[] key(int size) {
        byte[] key = new byte[size];
        for (int i = 0; i < size; i++) {
            key[i] = (byte) (31 * i + 7);
        }
        return key;
    }

    private static byte[] wrap(EncryptionKey key, boolean privacy) throws GSSException {
        byte[] buffer = ("--" + TEXT).getBytes(ISO_8859_1);
        return WrapToken2.create(1, buffer, 2, DATA.length, new MessageProp(0, privacy), 5, true, key).encode();
    }

    private static int unwrapFailure(byte[] token, EncryptionKey key) {
        return assertThrows(GSSException.class, () -> WrapToken2.create(2, token, 0, token.length,
                new MessageProp(0, false), 0, true, key).decode()).getMajor();
    }

    @Test
    void wrapThenUnwrapGivesTheDataBackWithAndWithoutPrivacy() throws Exception {
        for (EncryptionKey key : new EncryptionKey[] {DES3, DES}) {
            for (boolean privacy : new boolean[] {true, false}) {
                byte[] token = wrap(key, privacy);
                assertEquals(0x60, token[0]);
                assertEquals(!privacy, new String(token, ISO_8859_1).contains(TEXT));
                MessageProp prop = new MessageProp(0, !privacy);
                WrapToken2 unwrapped = (WrapToken2) WrapToken2.create(2, token, 0, token.length, prop, 0, true, key).decode();
                assertArrayEquals(DATA, unwrapped.getPayload());
                assertEquals(privacy, prop.getPrivacy());
                assertEquals(5, unwrapped.getSequenceNumber());
                WrapToken2 streamed = (WrapToken2) WrapToken2.createFromStream(2, new ByteArrayInputStream(token),
                        new MessageProp(0, false), 0, true, key).decode();
                assertArrayEquals(DATA, streamed.getPayload());
            }
        }
    }

    // sealed tokens whose checksum, SND_SEQ and sealing were computed by the JDK's RFC 1964 code
    @Test
    void unwrapsTheTokensOfAnotherImplementation() throws Exception {
        String des3 = "020104000200ffff138a9addfd1d3d7c2e78372a014a1ecea66adb4bc0b5f53f0d1c726907503538434a452db8f8762058"
                + "dddeb37c4cea3a8df2c8c0df06833da31a725ed1fcc4fad7c7eb33";
        String des = "020100000000ffff3e194033d479c287dc4ccb4d23596ed8fa36277f7e824ad7c56885eb354244a960735214ad3ef72ba777"
                + "23c4dad95ba04b7b4c176f420287";
        for (Object[] known : new Object[][] {{DES3, des3}, {DES, des}}) {
            byte[] token = Token.encodeToken(HexFormat.of().parseHex((String) known[1]));
            MessageProp prop = new MessageProp(0, false);
            WrapToken2 unwrapped = (WrapToken2) WrapToken2.create(2, token, 0, token.length, prop, 0, true,
                    (EncryptionKey) known[0]).decode();
            assertArrayEquals(DATA, unwrapped.getPayload());
            assertTrue(prop.getPrivacy());
            assertEquals(5, unwrapped.getSequenceNumber());
        }
    }

    @Test
    void aChangedByteFails() throws Exception {
        for (EncryptionKey key : new EncryptionKey[] {DES3, DES}) {
            for (int at : new int[] {-1, -40, -41}) { // sealed padding, confounder, checksum
                byte[] token = wrap(key, true);
                token[token.length + at] ^= 1;
                assertEquals(GSSException.BAD_MIC, unwrapFailure(token, key));
            }
            byte[] token = wrap(key, false);
            token[token.length - 9] ^= 1;
            assertEquals(GSSException.BAD_MIC, unwrapFailure(token, key));
            token = wrap(key, false);
            token[13] ^= 1; // TOK_ID
            assertEquals(GSSException.DEFECTIVE_TOKEN, unwrapFailure(token, key));
        }
    }

    // the RC4-HMAC MAC looks up its digest by a hidden name
    @Test
    void rc4EndsInItsOwnFailure() throws GSSException {
        WrapToken2 token = WrapToken2.create(1, DATA, 0, DATA.length, new MessageProp(7, true), 0, true, RC4);
        assertInstanceOf(Krb5WrapToken2.class, token);
        assertEquals(GSSException.FAILURE, assertThrows(GSSException.class, token::encode).getMajor());
        byte[] inner = new byte[41];
        System.arraycopy(new byte[] {2, 1, 0x11, 0, 0x10, 0, -1, -1}, 0, inner, 0, 8);
        byte[] framed = Token.encodeToken(inner);
        assertEquals(GSSException.FAILURE, assertThrows(GSSException.class, () -> WrapToken2.createFromStream(2,
                new ByteArrayInputStream(framed), new MessageProp(7, false), 0, true, RC4).decode()).getMajor());
    }
}
