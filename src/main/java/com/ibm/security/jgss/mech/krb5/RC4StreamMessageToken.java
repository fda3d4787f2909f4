/*
 * Reads an RC4 MIC token from an InputStream. decode takes one token with Token.readToken,
 * removing the frame if there is one, and passes it to RC4MessageToken.parseToken.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/** The stream twin of RC4MessageToken: decodes a token read from a stream. */
class RC4StreamMessageToken extends RC4MessageToken {
    private final InputStream stream;

    /**
     * Built without a byte array; only the stream is kept, for decode to read.
     */
    RC4StreamMessageToken(int tokenMode, InputStream stream, MessageProp prop, int seqNumber, boolean confidential, EncryptionKey key, Krb5Context2 context) throws GSSException {
        super(tokenMode, prop, seqNumber, confidential, key, context);
        this.stream = stream;
    }

    @Override
    Token decode() throws GSSException {
        if (tokenMode != 2) {
            throw new GSSException(GSSException.FAILURE);
        }
        return parseToken(readToken(stream));
    }
}
