/*
 * Receiver-side wrap token whose bytes come from an InputStream rather than a byte array. The
 * constructor requires a non-null stream and otherwise raises FAILURE. decode accepts only token
 * type 2, reads the token from the stored stream with readToken, and passes those bytes to the
 * inherited parseMicToken, which returns a type-3 token for checksum verification.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5StreamWrapToken extends Krb5WrapToken
{
    private InputStream stream;
    
    /**
     * Filled once by the static block below; slot 0 is the null-stream message and slot 1 the
     * wrong-token-type message.
     */
    private static final String[] strings;
    
    static {
        final String[] strArray = new String[2];
        String x = "";
        // lastIndex drives the fill: -1 falls into the default branch, which stores slot 0; 0 then
        // stores slot 1 and publishes the array, so the loop ends after exactly two passes.
        int lastIndex = -1;
        String[] array = strArray;
        decoding:
        while (true) {
            final String s = x;
            final char[] charArray = s.toCharArray();
            // each character is XORed with a five-value rolling key
            for (int i = 0; i < charArray.length; ++i) {
                charArray[i] ^= switch (i % 5) {
                    case 0: {
                        yield 127;
                    }
                    case 1: {
                        yield 85;
                    }
                    case 2: {
                        yield 4;
                    }
                    case 3: {
                        yield 60;
                    }
                    default: {
                        yield 9;
                    }
                };
            }
            final String decoded = new String(charArray).intern();
            switch (lastIndex) {
                case 0: {
                    array[1] = decoded;
                    strings = strArray;
                    break decoding;
                }
                default: {
                    array[0] = decoded;
                    array = strArray;
                    x = "";
                    lastIndex = 0;
                    continue;
                }
            }
        }
    }
    
    protected Krb5StreamWrapToken(final int tokenType, final InputStream stream, final MessageProp prop, final int seqNum, final boolean confState, final EncryptionKey key, final byte[] flags) throws GSSException {
        super(tokenType, prop, seqNum, confState, key, flags);
        if (stream != null) {
            this.stream = stream;
        }
        else {
            I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5StreamWrapToken.strings[0]);
        }
    }
    
    @Override
    Token decode() throws GSSException {
        // The type is checked before readToken runs, so a token of any other type fails before any
        // byte is taken from the stream.
        if (this.tokenType != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5StreamWrapToken.strings[1], new Integer[] { this.tokenType });
        }
        return this.parseMicToken(this.readToken(this.stream));
    }
}
