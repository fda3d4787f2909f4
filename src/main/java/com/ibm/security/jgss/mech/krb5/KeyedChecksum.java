/*
 * Binds a direction flag, a token checksum and a key, so token classes can encrypt or decrypt a
 * sequence number with one argument. Each call hands the work to a new ChecksumCalculator.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import org.ietf.jgss.GSSException;

/**
 * The SND_SEQ field of an RFC 1964 or RFC 4757 wrap token, encrypted under the context key and
 * the token's checksum (SGN_CKSUM); ChecksumCalculator does the work.
 */
class KeyedChecksum
{
  private final boolean initiator;
  /**
   * The checksum array is kept as given, not copied, and supplies the IV or key material for the
   * field.
   */
  private final byte[] checksum;
  private final EncryptionKey key;

  /**
   * @param initiator the flag the token classes keep as {@code confidential}: true when the sender
   *            initiated the context (direction bytes 00), false for the acceptor (FF)
   */
  KeyedChecksum(boolean initiator, byte[] checksum, EncryptionKey key)
  {
    this.initiator = initiator;
    this.checksum = checksum;
    this.key = key;
  }

  byte[] encryptSequenceNumber(int seqNumber) throws GSSException
  {
    return new ChecksumCalculator().encryptSequenceNumber(seqNumber, initiator, checksum, key);
  }

  int decryptSequenceNumber(byte[] seq) throws GSSException
  {
    return new ChecksumCalculator().decryptSequenceNumber(seq, initiator, checksum, key);
  }
}
