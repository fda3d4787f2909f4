/*
 * Checks a received RFC 4121 token's length and TOK_ID on construction, then splits it into a copy
 * of its 16-byte header and the bytes after it. All getters read from those copies.
 */
package com.ibm.security.jgss.mech.krb5;

import java.util.Arrays;

import org.ietf.jgss.GSSException;

/**
 * Reads a received RFC 4121 wrap token: the fields of its 16-byte header and
 * what follows the header.
 */
class Krb5TokenReader {

    private final byte[] header;

    private final byte[] data;

    Krb5TokenReader(byte[] token) throws GSSException {
        if (token.length < 16 || token[0] != 0x05 || token[1] != 0x04) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        }
        header = Arrays.copyOf(token, 16);
        data = Arrays.copyOfRange(token, 16, token.length);
    }

    /** The flags byte. */
    byte[] getExtraData() {
        // Returned as a one-byte array so it can serve as a Krb5Token2 extraData, whose
        // buildHeader reads element 0.
        return new byte[] {header[2]};
    }

    boolean isConfidential() {
        return (header[2] & Krb5Token2.flagMasks[0]) != 0;
    }

    /** EC: the length of the checksum after the data of a token without privacy. */
    int getChecksumLength() {
        // EC is read big-endian from bytes 4 and 5, so 00 0C gives 12.
        return (header[4] & 0xFF) << 8 | (header[5] & 0xFF);
    }

    byte[] getSequenceNumber() {
        return Arrays.copyOfRange(header, 8, 16);
    }

    /** The header as it was checksummed: EC and RRC at zero. */
    byte[] getHeader() {
        // Zeroing a clone leaves the stored header, and so the other getters, unchanged.
        byte[] checksummed = header.clone();
        Arrays.fill(checksummed, 4, 8, (byte) 0);
        return checksummed;
    }

    /** The sealed data, or the data and its checksum. */
    byte[] getData() {
        return data;
    }
}
