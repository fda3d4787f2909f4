/*
 * Base of the mechanism tokens: subclasses implement encode and decode, and share little-endian
 * and big-endian integer helpers and the RFC 2743 framing. encodeToken prefixes 0x60, a DER length
 * and the Kerberos OID. decodeToken and readToken check that frame and return the inner token, and
 * readToken also passes unframed RFC 4121 tokens through.
 */
package com.ibm.security.jgss.mech.krb5;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;

/**
 * The base of the Kerberos V5 mechanism tokens: the encode/decode pair, the
 * byte helpers and the generic token framing of RFC 2743 3.1.
 */
abstract class Token {

    /** DER encoding of the Kerberos V5 mechanism OID 1.2.840.113554.1.2.2. */
    static final byte[] KRB5_OID = {0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86,
        (byte) 0xF7, 0x12, 0x01, 0x02, 0x02};

    /**
     * 0x60 is the DER tag of an application 0 constructed value, which opens every framed token.
     */
    private static final int FRAME_TAG = 0x60;

    abstract byte[] encode() throws GSSException;

    abstract Token decode() throws GSSException;

    /** An int as 4 bytes, little-endian. */
    static byte[] toBytes(int value) {
        // For example, 0x01020304 becomes 04 03 02 01.
        return intToSizedBytes(value, 4);
    }

    /** The first 4 bytes, little-endian, as an int. */
    static int bytesToInt(byte[] data) {
        return sizedBytesToInt(data, 4);
    }

    /** The low {@code size} bytes of an int, little-endian. */
    static byte[] intToSizedBytes(int value, int size) {
        byte[] out = new byte[size];
        for (int i = 0; i < size; i++) {
            out[i] = (byte) (value >>> (8 * i));
        }
        return out;
    }

    /** The first {@code size} bytes, little-endian, as an int. */
    static int sizedBytesToInt(byte[] data, int size) {
        int value = 0;
        for (int i = 0; i < size; i++) {
            // data must hold at least size bytes.
            value |= (data[i] & 0xFF) << (8 * i);
        }
        return value;
    }

    /** An int into the first 4 bytes of an array, big-endian (network order). */
    static void writeInt(int value, byte[] out) {
        for (int i = 0; i < 4; i++) {
            // For example, 0x01020304 becomes 01 02 03 04; out must hold at least 4 bytes.
            out[i] = (byte) (value >>> (24 - 8 * i));
        }
    }

    /** Frames an inner token: 0x60, its DER length, the mechanism OID, the inner token. */
    static byte[] encodeToken(byte[] inner) {
        // The DER length counts the OID and the inner token, but not the tag or the length bytes
        // themselves.
        int length = KRB5_OID.length + inner.length;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(FRAME_TAG);
        if (length < 0x80) {
            out.write(length);
        } else {
            // A length of 128 or more uses the long form: 0x80 plus the number of length bytes,
            // then the length big-endian. For example, a 300-byte inner token gives length 311,
            // written 82 01 37.
            int count = length > 0xFFFFFF ? 4 : length > 0xFFFF ? 3 : length > 0xFF ? 2 : 1;
            out.write(0x80 | count);
            for (int i = count - 1; i >= 0; i--) {
                out.write(length >>> (8 * i));
            }
        }
        out.write(KRB5_OID, 0, KRB5_OID.length);
        out.write(inner, 0, inner.length);
        return out.toByteArray();
    }

    /** Checks the framing of a token and gives back its inner token. */
    static byte[] decodeToken(byte[] data, int offset, int length) throws GSSException {
        int end = offset + length;
        // At least two bytes are needed for the tag and the first length byte, and a slice ending
        // past the array is refused.
        if (length < 2 || end > data.length || (data[offset] & 0xFF) != FRAME_TAG) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        }
        int pos = offset + 1;
        int bodyLength = data[pos++] & 0xFF;
        if (bodyLength >= 0x80) {
            int count = bodyLength & 0x7F;
            // The long-form count must be 1 to 4 and fit before the end; 0x80, an indefinite
            // length, is refused.
            if (count == 0 || count > 4 || pos + count > end) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            }
            bodyLength = 0;
            for (int i = 0; i < count; i++) {
                bodyLength = (bodyLength << 8) | (data[pos++] & 0xFF);
            }
        }
        // The declared length must exactly equal the bytes left, so trailing or missing bytes
        // fail. A 4-byte length with its top bit set turns negative and fails the same test. The
        // length must also cover the OID, which has to match.
        if (bodyLength < KRB5_OID.length || bodyLength != end - pos
                || !Arrays.equals(KRB5_OID, Arrays.copyOfRange(data, pos, pos + KRB5_OID.length))) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        }
        return Arrays.copyOfRange(data, pos + KRB5_OID.length, end);
    }

    /**
     * Reads one token from a stream: a framed token gives back its inner token,
     * an unframed one (RFC 4121) is the rest of the stream.
     */
    static byte[] readToken(InputStream in) throws GSSException {
        try {
            int first = in.read();
            if (first == -1) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            }
            // The byte already read is put back in front of the rest of the stream.
            if (first != FRAME_TAG) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(first);
                out.write(in.readAllBytes());
                return out.toByteArray();
            }
            // The frame bytes are gathered again so decodeToken can recheck all of them.
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            header.write(first);
            int lengthByte = in.read();
            header.write(lengthByte);
            int bodyLength = lengthByte;
            if (lengthByte >= 0x80) {
                byte[] count = in.readNBytes(lengthByte & 0x7F);
                header.write(count);
                bodyLength = 0;
                for (byte b : count) {
                    bodyLength = (bodyLength << 8) | (b & 0xFF);
                }
            }
            // End of stream at the length byte, or a long-form length that overflows to a negative
            // value, is rejected. More than 4 length bytes are left for decodeToken to refuse.
            if (lengthByte == -1 || bodyLength < 0) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN);
            }
            // readNBytes stops early at end of stream, and the exact-length check in decodeToken
            // then fails with DEFECTIVE_TOKEN.
            header.write(in.readNBytes(bodyLength));
            byte[] token = header.toByteArray();
            return decodeToken(token, 0, token.length);
        } catch (IOException e) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, e.toString());
        }
    }
}
