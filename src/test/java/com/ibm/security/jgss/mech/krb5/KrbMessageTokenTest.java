package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class KrbMessageTokenTest {
    private static final byte[] MESSAGE = "the message".getBytes();

    private static EncryptionKey key(int etype, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (i * 37 + 5);
        }
        return new EncryptionKey(bytes, etype, null);
    }

    @ParameterizedTest
    @CsvSource({"16, 24, 4, 36", "23, 16, 17, 24", "3, 8, 0, 24"})
    void micRoundTripsThroughArrayAndStream(int etype, int keyLength, int sgnAlg, int innerLength) throws Exception {
        EncryptionKey key = key(etype, keyLength);
        byte[] token = KrbMessageToken.create(1, MESSAGE, 0, MESSAGE.length, new MessageProp(0, false), 42, true, key).encode();
        byte[] inner = Token.decodeToken(token, 0, token.length);
        assertArrayEquals(new byte[] {1, 1, (byte) sgnAlg, 0, -1, -1, -1, -1}, Arrays.copyOf(inner, 8));
        assertEquals(innerLength, inner.length);

        KrbMessageToken decoded = (KrbMessageToken) KrbMessageToken.create(2, token, 0, token.length, new MessageProp(0, false), 0, true, key).decode();
        decoded.update(MESSAGE, 0, MESSAGE.length);
        assertEquals(42, decoded.getSeqNumber());
        assertEquals(innerLength - 16, decoded.getChecksumLength());
        GSSException bad = assertThrows(GSSException.class, () -> decoded.update("the massage".getBytes(), 0, 11));
        assertEquals(GSSException.BAD_MIC, bad.getMajor());

        KrbMessageToken streamed = (KrbMessageToken) KrbMessageToken.createStream(2, new ByteArrayInputStream(token), new MessageProp(0, false), 0, true, key).decode();
        streamed.update(MESSAGE, 0, MESSAGE.length);
        assertEquals(42, streamed.getSeqNumber());
    }

    @Test
    void unknownQopOrSignAlgorithmIsRefused() throws Exception {
        EncryptionKey key = key(16, 24);
        GSSException e = assertThrows(GSSException.class, () -> KrbMessageToken.create(1, MESSAGE, 0, MESSAGE.length, new MessageProp(3, false), 0, true, key));
        assertEquals(GSSException.BAD_QOP, e.getMajor());

        byte[] token = KrbMessageToken.create(1, MESSAGE, 0, MESSAGE.length, new MessageProp(0, false), 1, true, key).encode();
        token[15] = 2; // SGN_ALG 02 00, DES MAC: not offered
        e = assertThrows(GSSException.class, () -> KrbMessageToken.create(2, token, 0, token.length, new MessageProp(0, false), 0, true, key).decode());
        assertEquals(GSSException.BAD_QOP, e.getMajor());
    }
}
