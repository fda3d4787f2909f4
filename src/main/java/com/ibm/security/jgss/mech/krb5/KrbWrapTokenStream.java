/*
 * Lets a type 2 token read its bytes from an InputStream when decode runs, instead of taking an
 * array when it is built. The constructor stores the stream and rejects null. decode checks the
 * type, reads one token with readToken and hands the bytes to the inherited parseMicToken, which
 * returns a type 3 token for verifying the message. A two-entry message table is filled at class
 * load with the same per-character XOR loop as the parent's.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class KrbWrapTokenStream extends KrbWrapToken {
   private InputStream stream;
   private static final String[] strings;
   static {
      String[] result = new String[2];
      String target[] = result;
      int i = 0;
      String encoded = "";
      int nextCase = -1;
      decode: for (;;) {
          int currentCase = nextCase;
          char[] cs = encoded.toCharArray();
          int charCount = cs.length;
          int pos = 0;
          int limit = charCount;
          char[] work = cs;
          while (limit > pos) {
              char c = work[pos];
              char keyChar;
              switch(pos % 5) {
              case 0:
                  keyChar = 'D';
                  break;
              case 1:
                  keyChar = 'f';
                  break;
              case 2:
                  keyChar = 't';
                  break;
              case 3:
                  keyChar = 'j';
                  break;
              default:
                  keyChar = 'Z';
                  break;
              }
              work[pos] = (char) (c ^ keyChar);
              pos++;
          }
          String decoded = new String(work).intern();
          switch(currentCase) {
          default:
              target[i] = decoded;
              target = result;
              i = 1;
              encoded = "";
              nextCase = 0;
              break;
          case 0:
              target[i] = decoded;
              break decode;
          }
      }
      strings = result;
  }

   /**
    * Uses the parent constructor that sets no body, since the bytes come later from the stream; a
    * null stream fails with FAILURE.
    */
   protected KrbWrapTokenStream(int tokenType, InputStream stream, MessageProp msgProp, int seqNum, boolean privacy, EncryptionKey key, byte[] flags) throws GSSException {
      super(tokenType, msgProp, seqNum, privacy, key, flags);
      if(stream != null) {
         this.stream = stream;
      } else {
         I18NException.throwGSSException(GSSException.FAILURE, 0, strings[1]);
      }
   }

   @Override
   Token decode() throws GSSException {
      if(this.tokenType != 2) {
         I18NException.throwGSSException(GSSException.FAILURE, 0, strings[0], new Integer[]{this.tokenType});
      }

      // The stream is read only here, when decode runs, not in the constructor.
      byte[] data = readToken(this.stream);
      // The parent's data field is not used; the bytes just read are parsed directly.
      return this.parseMicToken(data);
   }

}
