/*
 * Decodes RC4-HMAC MIC tokens on top of WrapToken. parseToken reads the header and requires sign
 * algorithm 4, then decrypts the sequence number with ChecksumCalculator keyed by the token's
 * checksum. It returns a new mode-3 token over the whole token array.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * An RFC 4757 (RC4-HMAC) MIC token: the RFC 1964 layout with SGN_ALG 11 00, built and
 * checked as its twin WrapToken is.
 */
class RC4MessageToken extends WrapToken {

    RC4MessageToken(int tokenMode, byte[] data, int offset, int length, MessageProp prop, int seqNumber, boolean confidential, EncryptionKey key, Krb5Context2 context) throws GSSException {
        super(tokenMode, data, offset, length, prop, seqNumber, confidential, key, context);
    }

    RC4MessageToken(int tokenMode, MessageProp prop, int seqNumber, boolean confidential, EncryptionKey key, Krb5Context2 context) throws GSSException {
        super(tokenMode, prop, seqNumber, confidential, key, context);
    }

    @Override
    protected Token parseToken(byte[] tokenBytes) throws GSSException {
        ParsedToken parsed;
        try {
            parsed = parseHeader(tokenBytes);
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, e.toString());
        }
        // Any sign algorithm other than HMAC MD5 (4) is rejected with BAD_QOP.
        if (parsed.getType() != 4) {
            throw new GSSException(GSSException.BAD_QOP);
        }
        // confidential is passed as the direction flag, which KeyedChecksum calls the initiator
        // flag.
        int seq = new ChecksumCalculator().decryptSequenceNumber(parsed.getEncryptedSeqNumber(), confidential, parsed.getChecksum(), key);
        RC4MessageToken token = new RC4MessageToken(3, tokenBytes, 0, tokenBytes.length, new MessageProp(false), seq, confidential, key, selectParams(4, key));
        token.data = parsed.getChecksum();
        token.checksum = parsed.getHeader();
        return token;
    }
}
