/*
 * Reads a wrap token from an input stream instead of from a byte array. The constructor hands the
 * token settings to the superclass and keeps the stream. Calling decode then reads the token bytes
 * from that stream and passes them to parseToken, but only in token mode 2.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class InputStreamWrapToken2 extends ByteArrayWrapToken2
{
  private InputStream stream;
  private static final String[] messages = new String[] {
    decode(""), 
    decode("")
  };

  // reverses the XOR encoding of the message strings
  private static String decode(String s)
  {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
        int mask;
        // The mask repeats every five characters, so characters 0 and 5 are both XORed with 51.
        switch (i % 5) {
            case 0 :
                mask = 51;
                break;
            case 1 :
                mask = 18;
                break;
            case 2 :
                mask = 123;
                break;
            case 3 :
                mask = 8;
                break;
            default :
                mask = 7;
                break;
        }
        chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

  protected InputStreamWrapToken2(int tokenMode, InputStream in, MessageProp msgProp, int seqNumber, boolean priv, EncryptionKey key, Krb5Context2 algo) throws GSSException
  {
    super(tokenMode, msgProp, seqNumber, priv, key, algo);
    if(in != null) {
        this.stream = in;
    }
    else {
        // A null stream fails construction with FAILURE, so decode never sees an unset stream.
        I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1]);
    }
  }

  @Override
  Token decode() throws GSSException
  {
    // Any other mode fails with FAILURE before anything is read from the stream.
    if(this.tokenMode != 2)
        I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0], new Integer[] { this.tokenMode});
    return this.parseToken(readToken(this.stream));
  }
}
