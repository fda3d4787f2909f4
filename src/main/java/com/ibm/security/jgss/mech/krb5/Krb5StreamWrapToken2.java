/*
 * Reads a wrap token from an input stream rather than a byte array, then hands it to the parsing
 * inherited from Krb5WrapToken2. The constructor stores the stream. In mode 2, decode reads one
 * whole token from it with readToken and passes the bytes to parseWrapped, which checks and
 * unseals them.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5StreamWrapToken2 extends Krb5WrapToken2
{

    /**
     * Fails with a GSSException when the stream is null, so decode can count on input being set.
     */
    protected Krb5StreamWrapToken2(int tokenMode, InputStream inputstream, MessageProp prop, int seqNum, boolean conf, EncryptionKey sessionKey, Krb5Context2 context)
        throws GSSException
    {
        super(tokenMode, prop, seqNum, conf, sessionKey, context);
        if(inputstream != null)
        {
            input = inputstream;
        } else
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0]);
        }
    }

    @Override
    Token decode()
        throws GSSException
    {
        // Only mode 2 decodes; any other mode raises FAILURE with the mode as the message
        // argument.
        if(tokenMode != 2)
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1], new Integer[] {
                tokenMode
            });
        return parseWrapped(readToken(input));
    }

    // Strings are stored XOR-masked with a repeating five-value key
    private static String decode(String s)
    {
        char chars[] = s.toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            int mask;
            switch(i % 5)
            {
            case 0:
                mask = 43;
                break;
            case 1:
                mask = 84;
                break;
            case 2:
                mask = 65;
                break;
            case 3:
                mask = 97;
                break;
            default:
                mask = 64;
                break;
            }
            chars[i] = (char)(chars[i] ^ mask);
        }
        return new String(chars).intern();
    }


    private InputStream input;
    private static final String messages[];

    /**
     * Filled once at class load; entry 0 serves the constructor's error and entry 1 the decode
     * mode error.
     */
    static
    {
        String decoded[] = new String[2];
        decoded[0] = decode("");
        decoded[1] = decode("");
        messages = decoded;
    }
}
