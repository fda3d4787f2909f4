/*
 * Encrypts and decrypts the 8-byte sequence number field of RFC 1964 and RFC 4757 tokens. Both
 * directions go through crypt, which builds a fresh cipher chosen by the key's encryption type, so
 * both sides must use the same checksum and key.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.ietf.jgss.GSSException;

/**
 * The encrypted sequence number field (SND_SEQ) of RFC 1964 and RFC 4757 tokens, keyed by
 * their checksum: DES or DES3 CBC with the checksum as IV, or RC4 with a key from it.
 */
class ChecksumCalculator {

    /**
     * The field of a sequence number: the number (little-endian, big-endian for RC4) and
     * four direction bytes (00 from the initiator, FF from the acceptor), encrypted.
     */
    byte[] encryptSequenceNumber(int seqNumber, boolean initiator, byte[] checksum, EncryptionKey key) throws GSSException {
        boolean rc4 = EncryptedData.isRc4HMacEncType(key.getEType());
        byte[] plain = new byte[8];
        // For example, sequence number 1 from the initiator is 01 00 00 00 00 00 00 00 under DES,
        // and 00 00 00 01 00 00 00 00 under RC4.
        System.arraycopy(rc4 ? ByteBuffer.allocate(4).putInt(seqNumber).array() : Token.toBytes(seqNumber), 0, plain, 0, 4);
        Arrays.fill(plain, 4, 8, initiator ? 0 : (byte) 0xFF);
        // The 8-byte plaintext is exactly one cipher block, so CBC without padding accepts it.
        return crypt(Cipher.ENCRYPT_MODE, plain, checksum, key);
    }

    /** The sequence number of an encrypted field; the direction bytes are not checked. */
    int decryptSequenceNumber(byte[] seqField, boolean initiator, byte[] checksum, EncryptionKey key) throws GSSException {
        byte[] plain = crypt(Cipher.DECRYPT_MODE, seqField, checksum, key);
        // The byte order read back matches encryptSequenceNumber: big-endian for RC4,
        // little-endian otherwise.
        return EncryptedData.isRc4HMacEncType(key.getEType()) ? ByteBuffer.wrap(plain).getInt() : Token.bytesToInt(plain);
    }

    private static byte[] crypt(int mode, byte[] input, byte[] checksum, EncryptionKey key) throws GSSException {
        try {
            Cipher cipher;
            if (EncryptedData.isRc4HMacEncType(key.getEType())) {
                // RFC 4757: Kseq = HMAC(HMAC(Kss, (int32) 0), SGN_CKSUM)
                Mac mac = Mac.getInstance("HmacMD5");
                mac.init(new SecretKeySpec(key.getBytes(), "HmacMD5"));
                // The four zero bytes are the int32 0 of the formula.
                byte[] seqKey = mac.doFinal(new byte[4]);
                mac.init(new SecretKeySpec(seqKey, "HmacMD5"));
                seqKey = mac.doFinal(checksum);
                // RC4 is a stream cipher started fresh on each call, so encrypting and decrypting
                // apply the same keystream.
                cipher = Cipher.getInstance("ARCFOUR");
                cipher.init(mode, new SecretKeySpec(seqKey, "ARCFOUR"));
            } else {
                String algorithm = key.getEType() == 16 ? "DESede" : "DES";
                cipher = Cipher.getInstance(algorithm + "/CBC/NoPadding");
                // Only the first 8 checksum bytes serve as the IV; encryption type 16 selects
                // triple DES.
                cipher.init(mode, new SecretKeySpec(key.getBytes(), algorithm), new IvParameterSpec(checksum, 0, 8));
            }
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
    }
}
