/*
 * Holds a key, data and an integer salt; each deriveKey call computes a fresh HMAC-MD5 key from
 * them without changing them.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.EncryptionKey;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;

/**
 * The key derivation of RFC 4757 tokens: HMAC-MD5(HMAC-MD5(key, salt as 4 little-endian bytes), data).
 */
public class EncryptionCipher {

	private final EncryptionKey key;
	private final byte[] data;
	private final int salt;

	public EncryptionCipher(EncryptionKey key, byte[] data, int salt) {
		this.key = key;
		this.data = data;
		this.salt = salt;
	}

	public byte[] deriveKey() throws GeneralSecurityException {
		Mac mac = Mac.getInstance("HmacMD5");
		// The same Mac serves both rounds because CryptoUtil.hmac re-initialises it with each key;
		// this round keys on the long-term key and hashes the salt bytes.
		byte[] saltKey = CryptoUtil.hmac(mac, key.getBytes(), CryptoUtil.getTokenIdBytes(salt));
		// The second round keys on that intermediate result and yields the 16-byte HMAC-MD5 of
		// data.
		return CryptoUtil.hmac(mac, saltKey, data);
	}
}
