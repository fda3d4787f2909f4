package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class MessageTokenTest {

    private static final byte[] MESSAGE = "a message to sign".getBytes();

    private static EncryptionKey key(int eType, int size) {
        byte[] bytes = new byte[size];
        Arrays.fill(bytes, (byte) 0x5A);
        return new EncryptionKey(bytes, eType, null);
    }

    private static int major(org.junit.jupiter.api.function.Executable job) {
        return assertThrows(GSSException.class, job).getMajor();
    }

    // the peer's token: the receiver passes its own role (false), the sender's was true
    private static MessageToken received(byte[] token, EncryptionKey key, boolean role) throws GSSException {
        return (MessageToken) MessageToken.createToken(2, token, 0, token.length,
                new MessageProp(true), 0, role, key, null).decode();
    }

    @ParameterizedTest
    @ValueSource(ints = {17, 18})
    void micRoundTrip(int eType) throws Exception {
        EncryptionKey key = key(eType, eType == 17 ? 16 : 32);
        byte[] token = MessageToken.createToken(1, MESSAGE, 0, MESSAGE.length,
                new MessageProp(true), 7, true, key, null).encode();
        assertEquals(28, token.length);
        assertArrayEquals(new byte[] {4, 4, 0, -1, -1, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 7},
                Arrays.copyOf(token, 16));

        MessageToken mic = received(token, key, false);
        mic.parseBody(MESSAGE, 0, MESSAGE.length);
        assertEquals(7, mic.getSequenceNumber());

        MessageToken streamed = (MessageToken) MessageToken.createToken(2, new ByteArrayInputStream(token),
                new MessageProp(true), 0, false, key, null).decode();
        streamed.parseBody(MESSAGE, 0, MESSAGE.length);
        assertEquals(7, streamed.getSequenceNumber());

        byte[] other = MESSAGE.clone();
        other[3] ^= 1;
        assertEquals(GSSException.BAD_MIC, major(() -> mic.parseBody(other, 0, other.length)));
        // checked with the sender's own role: the other key usage
        assertEquals(GSSException.BAD_MIC,
                major(() -> received(token, key, true).parseBody(MESSAGE, 0, MESSAGE.length)));
        for (int at : new int[] {15, 27}) {
            byte[] changed = token.clone();
            changed[at] ^= 1;
            assertEquals(GSSException.BAD_MIC,
                    major(() -> received(changed, key, false).parseBody(MESSAGE, 0, MESSAGE.length)));
        }
    }

    @Test
    void otherETypeIsBadQop() {
        EncryptionKey des3 = key(16, 24);
        assertEquals(GSSException.BAD_QOP, major(() -> MessageToken.createToken(1, MESSAGE, 0, MESSAGE.length,
                new MessageProp(true), 0, true, des3, null)));
        assertEquals(GSSException.BAD_QOP, major(() -> MessageToken.createToken(2,
                new ByteArrayInputStream(new byte[28]), new MessageProp(true), 0, false, des3, null)));
    }
}
