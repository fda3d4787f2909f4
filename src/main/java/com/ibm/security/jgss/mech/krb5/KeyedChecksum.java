package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.CryptoUtil;
import com.ibm.security.krb5.internal.crypto.EncryptionCipher;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.apache.kerby.kerberos.kerb.KrbException;
import org.apache.kerby.kerberos.kerb.crypto.enc.provider.AbstractEncryptProvider;
import org.apache.kerby.kerberos.kerb.crypto.enc.provider.Des3Provider;
import org.apache.kerby.kerberos.kerb.crypto.enc.provider.DesProvider;

/**
 * The SND_SEQ field of RFC 1964 and RFC 4757 tokens: the sequence number and the sender's direction,
 * encrypted under the context key and the token's checksum (SGN_CKSUM).
 */
class KeyedChecksum
{
  private final boolean initiator;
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

  byte[] encryptSequenceNumber(int seqNumber) throws Exception
  {
    byte[] seq = new byte[8];
    ByteBuffer.wrap(seq).order(order()).putInt(seqNumber);
    if (!initiator) {
      Arrays.fill(seq, 4, 8, (byte) 0xFF);
    }
    return crypt(seq, true);
  }

  int decryptSequenceNumber(byte[] seq) throws Exception
  {
    return ByteBuffer.wrap(crypt(seq.clone(), false)).order(order()).getInt();
  }

  // RFC 4757 sends the number big-endian, RFC 1964 little-endian
  private ByteOrder order()
  {
    return EncryptedData.isRc4HMacEncType(key.getEType()) ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
  }

  private byte[] crypt(byte[] seq, boolean encrypt) throws Exception
  {
    if (EncryptedData.isRc4HMacEncType(key.getEType())) {
      byte[] seqKey = new EncryptionCipher(key, checksum, 0).deriveKey();
      return CryptoUtil.crypt(seqKey, seq, 0, seq.length, encrypt);
    }
    return cbc(key, key.getBytes(), Arrays.copyOf(checksum, 8), seq, encrypt);
  }

  /** DES CBC, or DES3 CBC for a DES3 key (etype 16; raw, no derived key), of whole blocks of data, in place. */
  static byte[] cbc(EncryptionKey key, byte[] keyBytes, byte[] iv, byte[] data, boolean encrypt) throws KrbException
  {
    AbstractEncryptProvider provider = key.getEType() == 16 ? new Des3Provider() : new DesProvider();
    if (encrypt) {
      provider.encrypt(keyBytes, iv, data);
    }
    else {
      provider.decrypt(keyBytes, iv, data);
    }
    return data;
  }
}
