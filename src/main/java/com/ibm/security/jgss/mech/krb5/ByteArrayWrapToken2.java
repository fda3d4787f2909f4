/*
 * Builds and reads RFC 1964 wrap tokens whose body is an 8-byte confounder, the data and 1 to 8
 * padding bytes. encode takes the header the superclass writes and checksums it with the unsealed
 * body through TokenBuilder. It then encrypts the sequence number keyed by that checksum via
 * KeyedChecksum, seals the body when privacy is asked for, and frames everything with encodeToken.
 * decode unframes the token, and parseToken undoes the same steps, returning a new mode-3 token
 * whose payload is the data alone. The token mode decides which of encode, decode and getPayload
 * may run; the others throw FAILURE.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.ConfounderGenerator;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * An RFC 1964 wrap token (section 1.2.2) under a DES or DES3 key, with or without privacy.
 */
class ByteArrayWrapToken2 extends WrapToken2
{
  /**
   * The slice this token works on: the data to wrap in mode 1, the framed token in mode 2 and the
   * recovered data in mode 3.
   */
  private byte[] payload;
  private int payloadOffset;
  private int payloadLength;

  /**
   * A token to encode (token mode 1), to decode (2: bytes hold the token) or decoded (3: bytes are the data).
   */
  protected ByteArrayWrapToken2(int tokenMode, byte[] bytes, int offset, int len, MessageProp msgProp, int seqNumber, boolean priv, EncryptionKey key, Krb5Context2 algo) throws GSSException
  {
    super(tokenMode, msgProp, seqNumber, priv, key, algo);
    // A slice that would end past the array is rejected before it is stored.
    if (bytes == null || bytes.length - offset < len) {
      throw new GSSException(GSSException.FAILURE);
    }
    this.payload = bytes;
    this.payloadOffset = offset;
    this.payloadLength = len;
  }

  protected ByteArrayWrapToken2(int tokenMode, MessageProp msgProp, int seqNumber, boolean priv, EncryptionKey key, Krb5Context2 algo) throws GSSException
  {
    super(tokenMode, msgProp, seqNumber, priv, key, algo);
  }

  @Override
  byte[] getPayload() throws GSSException
  {
    if (tokenMode != 3) {
      throw new GSSException(GSSException.FAILURE);
    }
    return Arrays.copyOfRange(payload, payloadOffset, payloadOffset + payloadLength);
  }

  /** Header, SND_SEQ, SGN_CKSUM, then confounder, data and padding (sealed when privacy is asked for), framed. */
  @Override
  byte[] encode() throws GSSException
  {
    if (tokenMode != 1) {
      throw new GSSException(GSSException.FAILURE);
    }
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      write(out);
      byte[] header = out.toByteArray();
      // pad is 8 minus the length mod 8, so it lies between 1 and 8 and the body is always a
      // multiple of 8, as CBC without padding needs. For example, 13 bytes of data give pad 3 and
      // a 24-byte body.
      int pad = 8 - payloadLength % 8;
      byte[] body = new byte[8 + payloadLength + pad];
      System.arraycopy(ConfounderGenerator.generate(8), 0, body, 0, 8);
      System.arraycopy(payload, payloadOffset, body, 8, payloadLength);
      // Every padding byte holds the pad count, which parseToken reads back from the last byte.
      Arrays.fill(body, 8 + payloadLength, body.length, (byte) pad);
      // The checksum covers the body before sealing, and the receiver checks it after unsealing.
      byte[] checksum = checksum(algorithms.getCryptoType(), header, body);
      // The sequence number field is keyed by the checksum, so the checksum must be computed
      // first.
      out.write(new KeyedChecksum(confidential, checksum, key).encryptSequenceNumber(sequenceNumber));
      out.write(checksum);
      // the header names no seal algorithm for qop 9
      if (msgProp.getPrivacy() && algorithms.getQop() != 9) {
        body = seal(body, true);
      }
      out.write(body);
      return encodeToken(out.toByteArray());
    }
    catch (GSSException e) {
      throw e;
    }
    catch (Exception e) {
      throw new GSSException(GSSException.FAILURE, 0, e.toString());
    }
  }

  @Override
  Token decode() throws GSSException
  {
    if (tokenMode != 2) {
      throw new GSSException(GSSException.FAILURE);
    }
    return parseToken(decodeToken(payload, payloadOffset, payloadLength));
  }

  /** Unseals and checks an unframed token; msgProp then tells whether it was sealed. */
  protected Token parseToken(byte[] token) throws GSSException
  {
    try {
      ParsedToken2 parsed = parse(token);
      byte[] body = parsed.getData();
      int seal = parsed.getSealAlgorithm();
      // Seal algorithms 6 (DES) and 8 (DES3) are unsealed and 9 means the body was not sealed. RC4
      // (7) and any unknown value fail with BAD_QOP.
      if (seal == 6 || seal == 8) {
        body = seal(body, false);
      }
      else if (seal != 9) {
        throw new GSSException(GSSException.BAD_QOP);
      }
      // MessageDigest.isEqual compares the checksums in a time that does not depend on where they
      // differ.
      if (!MessageDigest.isEqual(checksum(parsed.getSignAlgorithm(), parsed.getHeader(), body), parsed.getChecksum())) {
        throw new GSSException(GSSException.BAD_MIC);
      }
      // The last byte gives the padding length, which must be 1 to 8 and leave room for the 8-byte
      // confounder. An empty body fails on the index and comes back as FAILURE.
      int pad = body[body.length - 1];
      if (pad < 1 || pad > 8 || body.length < 8 + pad) {
        throw new GSSException(GSSException.DEFECTIVE_TOKEN);
      }
      int seq = new KeyedChecksum(confidential, parsed.getChecksum(), key).decryptSequenceNumber(parsed.getSequenceNumber());
      // Both the new token's MessageProp and the caller's get the privacy flag: true for seal 6 or
      // 8, false for 9.
      MessageProp prop = new MessageProp(false);
      prop.setPrivacy(seal != 9);
      msgProp.setPrivacy(seal != 9);
      // The data starts after the confounder and stops before the padding. For example, a 24-byte
      // body ending in 03 yields 13 bytes at offset 8.
      return new ByteArrayWrapToken2(3, body, 8, body.length - 8 - pad, prop, seq, confidential, key, getAlgorithms(seal, key));
    }
    catch (GSSException e) {
      throw e;
    }
    catch (Exception e) {
      throw new GSSException(GSSException.FAILURE, 0, e.toString());
    }
  }

  /** SGN_CKSUM over the header and the unsealed body, by the token's sign algorithm. */
  private byte[] checksum(int cryptoType, byte[] header, byte[] body) throws GSSException
  {
    // qop 9 is passed because only the sign algorithm matters for the checksum, and mic false
    // picks the Wrap key usage.
    return new TokenBuilder(header, body, key, new Krb5Context2(cryptoType, 9), false).build();
  }

  /** DES CBC under the key XOR F0 (RFC 1964 1.2.2.3), or DES3 CBC under the key itself, zero IV. */
  private byte[] seal(byte[] body, boolean encrypt) throws Exception
  {
    byte[] keyBytes = key.getBytes();
    // Encryption type 16 selects triple DES; any other type is taken as single DES.
    String algorithm = key.getEType() == 16 ? "DESede" : "DES";
    if (key.getEType() != 16) {
      for (int i = 0; i < keyBytes.length; i++) {
        keyBytes[i] ^= (byte) 0xF0;
      }
    }
    Cipher cipher = Cipher.getInstance(algorithm + "/CBC/NoPadding");
    // The IV is zero and nothing is padded, so the body must already be a multiple of 8 bytes, as
    // encode ensures.
    cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(keyBytes, algorithm), new IvParameterSpec(new byte[8]));
    return cipher.doFinal(body);
  }
}
