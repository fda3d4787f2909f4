/*
 * Carries the pieces of a received MIC token from the parser to the checks, storing the arrays as
 * given without copies. RC4MessageToken accepts only type 4 and decrypts the sequence field keyed
 * by the checksum.
 */
package com.ibm.security.jgss.mech.krb5;

/**
 * The fields of a received RFC 1964 MIC token: its sign algorithm, its 8 header bytes,
 * its encrypted sequence number (SND_SEQ) and its checksum (SGN_CKSUM).
 */
class ParsedToken {
    /**
     * The sign algorithm, as a Krb5Context2 crypto type.
     */
    private final int type;
    private final byte[] header;
    private final byte[] seq;
    private final byte[] cksum;

    ParsedToken(int type, byte[] header, byte[] seq, byte[] cksum) {
        this.type = type;
        this.header = header;
        this.seq = seq;
        this.cksum = cksum;
    }

    int getType() {
        return type;
    }

    /** The encrypted sequence number field. */
    byte[] getEncryptedSeqNumber() {
        return seq;
    }

    /** The checksum. */
    byte[] getChecksum() {
        return cksum;
    }

    /** The header bytes the checksum covers. */
    byte[] getHeader() {
        return header;
    }
}
