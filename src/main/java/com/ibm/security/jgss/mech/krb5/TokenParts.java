/*
 * Holds the already split parts of a received MIC token so that later checks can read each one.
 * The constructor stores the given arrays, and every getter returns that same array rather than a
 * copy, so callers share the arrays and can change them.
 */
package com.ibm.security.jgss.mech.krb5;

/**
 * The parts of a received RFC 4121 MIC token: its 16-byte header, sequence
 * number, checksum and flags.
 */
class TokenParts {

    private final byte[] header;

    private final byte[] sequenceBytes;

    private final byte[] checksum;

    private final byte[] flags;

    // eType is not kept: the checksum length was chosen by it already
    TokenParts(int eType, byte[] header, byte[] sequenceBytes, byte[] checksum, byte[] flags) {
        this.header = header;
        this.sequenceBytes = sequenceBytes;
        this.checksum = checksum;
        this.flags = flags;
    }

    /** The 16 bytes the checksum covers after the message. */
    byte[] getWrapBytes() {
        return header;
    }

    byte[] getSequenceBytes() {
        return sequenceBytes;
    }

    /** The checksum of the token. */
    byte[] getMicBytes() {
        return checksum;
    }

    byte[] getFlags() {
        return flags;
    }
}
