/*
 * Writes a sequence number into the low four bytes of an 8-byte big-endian field and leaves the
 * high four bytes zero. For example, 0x01020304 becomes 00 00 00 00 01 02 03 04.
 */
package com.ibm.security.jgss.mech.krb5;

/**
 * The sequence number field of RFC 4121 tokens: 8 bytes, big-endian.
 */
class Krb5Codec {

    byte[] encode(int sequenceNumber) {
        byte[] out = new byte[8];
        for (int i = 0; i < 4; i++) {
            out[7 - i] = (byte) (sequenceNumber >>> (8 * i));
        }
        return out;
    }

    /** The low 32 bits of the 8-byte field. */
    int decode(byte[] in) {
        int value = 0;
        // An array shorter than 8 bytes throws ArrayIndexOutOfBoundsException.
        for (int i = 4; i < 8; i++) {
            value = (value << 8) | (in[i] & 0xFF);
        }
        return value;
    }
}
