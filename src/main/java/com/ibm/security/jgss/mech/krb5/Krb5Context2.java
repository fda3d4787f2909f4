/*
 * Maps an algorithm pair to and from its two-byte wire values through parallel tables, where entry
 * i of a types array goes with entry i of its bytes array. Instances carry the pair for building
 * tokens, and the static parse methods read received bytes.
 */
package com.ibm.security.jgss.mech.krb5;

/**
 * The algorithm pair of an RFC 1964 token: the sign algorithm (2 DES MAC MD5, 4 HMAC MD5,
 * 5 HMAC SHA1 DES3 KD) and the seal algorithm (6 DES, 7 RC4, 8 DES3, 9 none), with their
 * SGN_ALG and SEAL_ALG bytes of RFC 1964 and RFC 4757.
 */
class Krb5Context2 {
    private static final int[] SIGN_TYPES = {2, 4, 5};
    private static final byte[][] SIGN_BYTES = {{0x00, 0x00}, {0x11, 0x00}, {0x04, 0x00}};
    private static final int[] SEAL_TYPES = {6, 7, 8, 9};
    /**
     * The byte value -1 is FF, so seal algorithm 9 is written as FF FF.
     */
    private static final byte[][] SEAL_BYTES = {{0x00, 0x00}, {0x10, 0x00}, {0x02, 0x00}, {-1, -1}};

    private final int cryptoType;
    private final int qop;

    Krb5Context2(int cryptoType, int qop) {
        this.cryptoType = cryptoType;
        this.qop = qop;
    }

    int getCryptoType() {
        return cryptoType;
    }

    int getQop() {
        return qop;
    }

    byte[] getSignAlgorithmBytes() {
        return toBytes(cryptoType, SIGN_TYPES, SIGN_BYTES);
    }

    byte[] getSealAlgorithmBytes() {
        return toBytes(qop, SEAL_TYPES, SEAL_BYTES);
    }

    /** The sign algorithm of SGN_ALG bytes, -1 when unknown. */
    static int parseSignAlgorithm(byte[] bytes) {
        return fromBytes(bytes, SIGN_TYPES, SIGN_BYTES);
    }

    /** The seal algorithm of SEAL_ALG bytes (FF FF: 9, none), -1 when unknown. */
    static int parseSealAlgorithm(byte[] bytes) {
        return fromBytes(bytes, SEAL_TYPES, SEAL_BYTES);
    }

    private static byte[] toBytes(int type, int[] types, byte[][] bytes) {
        for (int i = 0; i < types.length; i++) {
            if (types[i] == type) {
                // A clone is returned so callers cannot alter the shared table; an unknown type
                // gives null.
                return bytes[i].clone();
            }
        }
        return null;
    }

    private static int fromBytes(byte[] value, int[] types, byte[][] bytes) {
        for (int i = 0; i < types.length; i++) {
            // Only the first two bytes are compared, so the array must have at least two. For
            // example, 11 00 maps to sign algorithm 4.
            if (bytes[i][0] == value[0] && bytes[i][1] == value[1]) {
                return types[i];
            }
        }
        return -1;
    }
}
