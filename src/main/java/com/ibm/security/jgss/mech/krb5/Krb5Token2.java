/*
 * Holds what the RFC 4121 wrap token subclasses share: the mode, flags byte, MessageProp, sequence
 * number, direction and key. buildHeader writes the first eight header bytes from these fields,
 * and parseToken hands a received token to Krb5TokenReader. computeChecksum runs the keyed
 * checksum over the data followed by the header.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * The base of the RFC 4121 wrap tokens: the header, the flags, the sequence
 * number and the checksum over the data and the header.
 */
abstract class Krb5Token2 extends Token {

    // RFC 4121 4.2.2 flags: Sealed, SentByAcceptor, AcceptorSubkey
    static final byte[] flagMasks = {0x02, 0x01, 0x04};

    // 1: to encode, 2: to decode, 3: decoded
    protected int mode;

    // the flags byte
    protected byte[] extraData;

    protected MessageProp messageProp;

    protected int sequenceNumber;

    protected boolean initiator;

    protected EncryptionKey key;

    protected Krb5Token2(int mode, byte[] extraData, MessageProp msgProp, int seqNum,
            boolean initiator, EncryptionKey key) {
        this.mode = mode;
        this.extraData = extraData;
        this.messageProp = msgProp;
        this.sequenceNumber = seqNum;
        this.initiator = initiator;
        this.key = key;
    }

    abstract byte[] getPayload() throws GSSException;

    /** TOK_ID 05 04, the flags, the filler, EC and RRC at zero. */
    protected byte[] buildHeader() throws GSSException {
        // Of the given flags only AcceptorSubkey is kept; Sealed and SentByAcceptor are set again
        // from this side. For example, an acceptor sending sealed data with flags 04 writes 07,
        // and an initiator without privacy or flags writes 00.
        int flags = extraData == null ? 0 : extraData[0] & flagMasks[2];
        if (!initiator) {
            flags |= flagMasks[1];
        }
        if (messageProp.getPrivacy()) {
            flags |= flagMasks[0];
        }
        // The 8-byte sequence number field of the 16-byte header is not part of this array.
        return new byte[] {0x05, 0x04, (byte) flags, (byte) 0xFF, 0, 0, 0, 0};
    }

    protected Krb5TokenReader parseToken(byte[] token) throws GSSException {
        return new Krb5TokenReader(token);
    }

    /** The keyed checksum over the data, then the header (RFC 3962: type 15 for etype 17, 16 for 18). */
    protected byte[] computeChecksum(byte[] header, byte[] data, int off, int len, int usage,
            EncryptionKey key) throws KrbException {
        // input holds len bytes of data starting at off, so data must hold at least off + len
        // bytes.
        byte[] input = new byte[len + header.length];
        System.arraycopy(data, off, input, 0, len);
        System.arraycopy(header, 0, input, len, header.length);
        return new Checksum(key.getEType() == 18 ? 16 : 15, input, key, usage).getBytes();
    }
}
