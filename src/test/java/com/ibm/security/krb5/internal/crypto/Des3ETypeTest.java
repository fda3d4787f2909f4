/*
 * Checks Des3EType in two ways. Encrypt, decrypt, string-to-key and key derivation must each fail
 * with a KrbCryptoException whose message names NoSuchAlgorithmException. Bad sizes must instead
 * raise IllegalArgumentException. Every case shares one all-zero 24-byte key.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class Des3ETypeTest {

	private final Des3EType des3 = new Des3EType();
	private final byte[] key = new byte[24];

	private static void endsInCipherLookUp(Executable job) {
		// The message is also passed as the failure text, so an unexpected message shows up in the
		// report.
		KrbCryptoException e = assertThrows(KrbCryptoException.class, job);
		assertTrue(e.getMessage().contains("NoSuchAlgorithmException"), e.getMessage());
	}

	@Test
	void cipherWorkEndsInKrbCryptoExceptionAtTheHiddenCipherName() {
		endsInCipherLookUp(() -> des3.encrypt(new byte[5], key, 22));
		endsInCipherLookUp(() -> des3.decrypt(new byte[28], key, new byte[8], 22));
		endsInCipherLookUp(() -> Des3EType.stringToKey("password", "ATHENA.MIT.EDUraeburn"));
		endsInCipherLookUp(() -> Des3EType.deriveKey(key, 22));
	}

	@Test
	void inputChecksFollowDes3Sizes() {
		assertEquals(16, des3.eType());
		assertEquals(24, des3.keySize());
		assertEquals(8, des3.blockSize());
		assertThrows(IllegalArgumentException.class, () -> des3.encrypt(null, key, 22));
		// A 16-byte key is shorter than keySize, so the call is rejected before any cipher work.
		assertThrows(IllegalArgumentException.class, () -> des3.decrypt(new byte[28], new byte[16], 22));
		// The IV must match blockSize; 16 bytes fails where 8 would pass.
		assertThrows(IllegalArgumentException.class, () -> des3.encrypt(new byte[5], key, new byte[16], 22));
	}
}
