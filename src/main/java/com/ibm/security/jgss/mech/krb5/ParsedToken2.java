/*
 * Holds the fields of a received RFC 1964 wrap token as arrays stored without copies.
 * ByteArrayWrapToken2.parseToken uses the seal algorithm to choose the unsealing, and the sign
 * algorithm and header to recompute the checksum. It uses the checksum to decrypt the sequence
 * number.
 */
package com.ibm.security.jgss.mech.krb5;

/**
 * The fields of a parsed RFC 1964 wrap token.
 */
class ParsedToken2
{
  private final int signAlgorithm;
  private final int sealAlgorithm;
  private final byte[] header;
  private final byte[] sequenceNumber;
  private final byte[] checksum;
  /**
   * These bytes may still be sealed; they are unsealed before the checksum is recomputed.
   */
  private final byte[] data;

  ParsedToken2(int signAlgorithm, int sealAlgorithm, byte[] header, byte[] sequenceNumber, byte[] checksum, byte[] data)
  {
    this.signAlgorithm = signAlgorithm;
    this.sealAlgorithm = sealAlgorithm;
    this.header = header;
    this.sequenceNumber = sequenceNumber;
    this.checksum = checksum;
    this.data = data;
  }

  /** The SGN_ALG as a Krb5Context2 crypto type. */
  int getSignAlgorithm()
  {
    return signAlgorithm;
  }

  /** The SEAL_ALG as a Krb5Context2 qop (9: not sealed). */
  int getSealAlgorithm()
  {
    return sealAlgorithm;
  }

  /** The first 8 bytes of the token. */
  byte[] getHeader()
  {
    return header;
  }

  /** The encrypted SND_SEQ. */
  byte[] getSequenceNumber()
  {
    return sequenceNumber;
  }

  /** The SGN_CKSUM. */
  byte[] getChecksum()
  {
    return checksum;
  }

  /** The bytes after the checksum: confounder, data and padding, sealed or not. */
  byte[] getData()
  {
    return data;
  }
}
