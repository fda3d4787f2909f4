/*
 * Builds and checks a message token over a byte body held in one array. A type 1 token is turned
 * by encode into a 16-byte header, made of the built header followed by the encoded sequence
 * number, plus a keyed checksum over that header and the body. A type 2 token's decode splits its
 * bytes with parseToken and returns a new type 3 token carrying the decoded sequence number, MIC
 * bytes, wrap bytes and flags. That type 3 token then verifies a message in parseBody and returns
 * its stored body from encodeBody. Each of these methods throws GSSException for any token type
 * other than the one it serves, and message texts come from a table filled once at class load.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class KrbWrapToken extends MessageToken {
   private byte[] data;   // the packed body of the wrap token
   /**
    * Always 0 after setData, since a slice that is not the whole array is copied into a fresh
    * array starting at index 0.
    */
   private int offset;    // offset into array
   /**
    * Number of body bytes; after setData it equals data.length.
    */
   private int length;    // length of data.

   // copy of the received token body, returned by encodeBody
   private byte[] payload;

   /**
    * Builds a token around an existing body slice; setData checks the slice and stores it.
    */
   protected KrbWrapToken(int tokenType, byte[] data, int offset, int length, MessageProp msgProp, int seqNum, boolean privacy, EncryptionKey key, byte[] flags) throws GSSException {
      super(tokenType, msgProp, seqNum, privacy, key, flags);
      this.setData(data, offset, length, flags);
   }

   /**
    * Sets no body: data stays null and offset and length stay 0 here.
    */
   protected KrbWrapToken(int tokenType, MessageProp msgProp, int seqNum, boolean privacy, EncryptionKey key, byte[] flags) throws GSSException {
      super(tokenType, msgProp, seqNum, privacy, key, flags);
   }

   /**
    * Called only from parseMicToken to build the received type 3 token, passing the MIC and wrap
    * bytes split from the incoming token on to the superclass.
    */
   private KrbWrapToken(int tokenType, byte[] data, int offset, int length, MessageProp msgProp, int seqNum, boolean privacy, EncryptionKey key, byte[] micBytes, byte[] wrapBytes, byte[] flags) throws GSSException {
      super(tokenType, msgProp, seqNum, privacy, key, micBytes, wrapBytes, flags);
      this.setData(data, offset, length, flags);
   }

   /**
    * Stores the body so that offset is 0 and length equals the array length, copying when the
    * slice is not the whole array; for a type 3 token it also keeps a separate copy in payload.
    */
   private void setData(byte[] data, int offset, int length, byte[] flags) throws GSSException {
      // A null array is rejected with FAILURE before any length arithmetic.
      if(data == null) {
         I18NException.throwGSSException(GSSException.FAILURE, 0, KrbWrapToken.messages[7]);
      }

      // Example: a 20-byte array with offset 0 and length 20 is kept as is; offset 4 with length
      // 10 takes the copy branch.
      if(offset == 0 && data.length - offset == length) {
         // the array already holds exactly the token body
      } else {
         // Rejects a slice that runs past the array end; for example 20 bytes with offset 15 and
         // length 10 leaves only 5 bytes. The array length, offset and length go into the message.
         if(data.length - offset < length) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, KrbWrapToken.messages[6], new Integer[]{data.length, offset, length});
         }

         byte[] copy = new byte[length];
         System.arraycopy(data, offset, copy, 0, length);
         // Reset so that the stored offset matches the fresh copy, which starts at index 0.
         offset = 0;
         data = copy;
      }

      this.data = data;
      this.offset = offset;
      this.length = length;
      // A null flags argument keeps whatever flags the superclass constructor stored.
      if(flags != null) {
         this.flags = flags;
      }

      // payload is its own array, separate from data, filled only for type 3 tokens.
      if(this.tokenType == 3) {
         // keep a copy of the received body
         this.payload = new byte[this.length];
         System.arraycopy(this.data, this.offset, this.payload, 0, this.length);
      }

   }

   @Override
   byte[] encode() throws GSSException {
      // Only type 1 tokens can be encoded; any other type fails with UNAVAILABLE naming the type.
      if(this.tokenType != 1) {
         I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, KrbWrapToken.messages[5], new Integer[]{this.tokenType});
      }

      try {
         if(debug.on(6)) {
            debug.out(6, KrbWrapToken.messages[3] + this.length + KrbWrapToken.messages[1] + this.offset + KrbWrapToken.messages[2]);
            debug.out(6, this.data);
         }

         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] header = this.buildHeader();
         // The sequence number is encoded by Krb5Codec and placed right after the header inside
         // the 16-byte token header.
         byte[] seqBytes = (new Krb5Codec()).encode(this.sequenceNumber);
         debug.out(10, KrbWrapToken.messages[4]);
         debug.out(10, seqBytes);
         // Fixed at 16 bytes: the header goes first, then the sequence bytes at offset
         // header.length, and any unfilled tail stays zero.
         byte[] tokenHeader = new byte[16];
         System.arraycopy(header, 0, tokenHeader, 0, header.length);
         System.arraycopy(seqBytes, 0, tokenHeader, header.length, seqBytes.length);
         out.write(tokenHeader);
         // Key usage 25 is passed when privacy is set, 23 otherwise.
         int keyUsage = this.privacy?25:23;
         // The checksum covers the 16-byte header and the whole body and is written after the
         // header, so the output is 16 bytes plus the checksum length.
         out.write(computeChecksum(tokenHeader, this.data, this.key, keyUsage, true));
         return out.toByteArray();
      } catch(GSSException e) {
         throw e;
      } catch(Exception e) {
         I18NException.throwGSSException(GSSException.FAILURE, 0, KrbWrapToken.messages[0], new String[]{e.toString()});
         return null;
      }
   }

   @Override
   Token decode() throws GSSException {
      // Only type 2 tokens can be decoded.
      if(this.tokenType != 2) {
         I18NException.throwGSSException(GSSException.FAILURE, 0, KrbWrapToken.messages[19], new Integer[]{this.tokenType});
      }

      if(debug.on(10)) {
         debug.out(10, KrbWrapToken.messages[20]);
         debug.out(10, this.data);
      }

      // Parses the whole stored body, which setData has left starting at offset 0.
      return this.parseMicToken(this.data);
   }

   /**
    * Splits raw token bytes with parseToken and decodes the sequence number with Krb5Codec. It
    * returns a type 3 token holding the full token bytes, MIC bytes, wrap bytes and parsed flags,
    * and keeps this token's privacy setting and key. The new MessageProp starts with privacy
    * false.
    */
   protected Token parseMicToken(byte[] token) throws GSSException {
      try {
         TokenParts parts = parseToken(token);
         int sequenceNum = (new Krb5Codec()).decode(parts.getSequenceBytes());
         MessageProp prop = new MessageProp(false);
         // Type 3 makes setData keep a payload copy of these token bytes for encodeBody.
         return new KrbWrapToken(3, token, 0, token.length, prop, sequenceNum, this.privacy, this.key, parts.getMicBytes(), parts.getWrapBytes(), parts.getFlags());
      } catch(GSSException e) {
         throw e;
      } catch(Exception e) {
         I18NException.throwGSSException(GSSException.FAILURE, 0, KrbWrapToken.messages[8], new String[]{e.toString()});
         return null;
      }
   }

   @Override
   void parseBody(byte[] buf, int off, int len) throws GSSException {
      if(this.tokenType != 3) {
         I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, KrbWrapToken.messages[16], new Integer[]{this.tokenType});
      }

      byte[] token = new byte[len];
      System.arraycopy(buf, off, token, 0, len);
      // Key usage 23 is passed when privacy is set, 25 otherwise.
      int keyUsage = this.privacy?23:25;
      byte[] computedMic = computeChecksum(this.wrapBytes, token, this.key, keyUsage, true);

      if (debug.on(10)) {
         debug.out(10, KrbWrapToken.messages[10] + Thread.currentThread().getName() + KrbWrapToken.messages[9]);
         debug.out(10, KrbWrapToken.messages[13]);
         debug.out(10, computedMic);
         debug.out(10, KrbWrapToken.messages[12]);
         debug.out(10, token);
         debug.out(10, KrbWrapToken.messages[14] + keyUsage);
      }

      // MessageDigest.isEqual compares the whole arrays, so a length difference also counts as a
      // mismatch.
      if (!MessageDigest.isEqual(computedMic, this.micBytes)) {
         if (debug.on(10)) {
            debug.out(10, KrbWrapToken.messages[15]);
            debug.out(10, this.micBytes);
            debug.out(10, computedMic);
         }

         I18NException.throwGSSException(GSSException.BAD_MIC, 0, KrbWrapToken.messages[11]);
      }

   }

   @Override
   byte[] encodeBody() throws GSSException {
      // Returns the payload array itself, so a caller that changes it changes what later calls
      // see.
      if(this.tokenType == 3) {
         return this.payload;
      } else {
         I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, KrbWrapToken.messages[18], new Integer[]{this.tokenType});
         return null;
      }
   }

   /**
    * Message texts looked up by index in the methods above; 21 entries.
    */
   private static final String[] messages;
   static {
      // Fills the table one slot per pass. Each pass XORs every character of the current encoded
      // string with a key character chosen by position, interns the result and stores it at index
      // i, then moves i and nextCase on by one.
      String[] result = new String[21];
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
              // The key repeats every five characters, so positions 0 and 5 are XORed with the
              // same key character.
              switch(pos % 5) {
              case 0:
                  keyChar = '6';
                  break;
              case 1:
                  keyChar = 'z';
                  break;
              case 2:
                  keyChar = 'L';
                  break;
              case 3:
                  keyChar = ';';
                  break;
              default:
                  keyChar = 'k';
                  break;
              }
              work[pos] = (char) (c ^ keyChar);
              pos++;
          }
          String decoded = new String(work).intern();
          // currentCase picks the slot for the decoded string; the default branch serves the first
          // pass, which starts with nextCase -1 and fills index 0.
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
              target = result;
              i = 2;
              encoded = "";
              nextCase = 1;
              break;
          case 1:
              target[i] = decoded;
              target = result;
              i = 3;
              encoded = "";
              nextCase = 2;
              break;
          case 2:
              target[i] = decoded;
              target = result;
              i = 4;
              encoded = "";
              nextCase = 3;
              break;
          case 3:
              target[i] = decoded;
              target = result;
              i = 5;
              encoded = "";
              nextCase = 4;
              break;
          case 4:
              target[i] = decoded;
              target = result;
              i = 6;
              encoded = "";
              nextCase = 5;
              break;
          case 5:
              target[i] = decoded;
              target = result;
              i = 7;
              encoded = "";
              nextCase = 6;
              break;
          case 6:
              target[i] = decoded;
              target = result;
              i = 8;
              encoded = "";
              nextCase = 7;
              break;
          case 7:
              target[i] = decoded;
              target = result;
              i = 9;
              encoded = "";
              nextCase = 8;
              break;
          case 8:
              target[i] = decoded;
              target = result;
              i = 10;
              encoded = "";
              nextCase = 9;
              break;
          case 9:
              target[i] = decoded;
              target = result;
              i = 11;
              encoded = "";
              nextCase = 10;
              break;
          case 10:
              target[i] = decoded;
              target = result;
              i = 12;
              encoded = "";
              nextCase = 11;
              break;
          case 11:
              target[i] = decoded;
              target = result;
              i = 13;
              encoded = "";
              nextCase = 12;
              break;
          case 12:
              target[i] = decoded;
              target = result;
              i = 14;
              encoded = "";
              nextCase = 13;
              break;
          case 13:
              target[i] = decoded;
              target = result;
              i = 15;
              encoded = "";
              nextCase = 14;
              break;
          case 14:
              target[i] = decoded;
              target = result;
              i = 16;
              encoded = "";
              nextCase = 15;
              break;
          case 15:
              target[i] = decoded;
              target = result;
              i = 17;
              encoded = "";
              nextCase = 16;
              break;
          case 16:
              target[i] = decoded;
              target = result;
              i = 18;
              encoded = "";
              nextCase = 17;
              break;
          case 17:
              target[i] = decoded;
              target = result;
              i = 19;
              encoded = "";
              nextCase = 18;
              break;
          case 18:
              target[i] = decoded;
              target = result;
              i = 20;
              encoded = "";
              nextCase = 19;
              break;
          case 19:
              target[i] = decoded;
              // Index 20 is the last of the 21 slots, so the labelled loop ends here.
              break decode;
          }
      }
      messages = result;
  }
}
