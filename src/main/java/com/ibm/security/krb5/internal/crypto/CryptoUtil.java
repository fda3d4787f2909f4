package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * RC4-HMAC helpers of RFC 4757: RC4, HMAC and the constants its GSS-API tokens hash.
 */
public class CryptoUtil {

	/** "signaturekey" with its terminating zero: what the signing key is the HMAC of (RFC 4757 7.3). */
	public static final byte[] signatureLabel = "signaturekey\0".getBytes(StandardCharsets.US_ASCII);

	/** RC4 of len bytes of data from off under key. */
	public static byte[] crypt(byte[] key, byte[] data, int off, int len, boolean encrypt)
			throws GeneralSecurityException {
		// A new Cipher per call, so each call starts the RC4 key stream afresh; since RC4 XORs
		// with that stream, the encrypt flag gives the same bytes either way.
		Cipher cipher = Cipher.getInstance("ARCFOUR");
		cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
		return cipher.doFinal(data, off, len);
	}

	/** The HMAC of data under key, with the given Mac. */
	public static byte[] hmac(Mac mac, byte[] key, byte[] data) throws GeneralSecurityException {
		// Initialising with the new key resets the Mac, which lets one Mac instance be reused for
		// successive calls under different keys, as EncryptionCipher does.
		mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
		return mac.doFinal(data);
	}

	/** A message type (13 for wrap tokens) as the 4 little-endian bytes RFC 4757 hashes. */
	public static byte[] getTokenIdBytes(int type) {
		// Lowest byte first: 0x0102 becomes {0x02, 0x01, 0x00, 0x00}, and 13 becomes {13, 0, 0,
		// 0}.
		return new byte[] {(byte) type, (byte) (type >>> 8), (byte) (type >>> 16), (byte) (type >>> 24)};
	}
}
