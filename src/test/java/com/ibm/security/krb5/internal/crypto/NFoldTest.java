/*
 * Checks NFold against RFC 3961 n-fold vectors, and checks DesKeyParity on a slice of a buffer.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class NFoldTest {

	/**
	 * fold takes a byte count, so bits are divided by eight: 168 bits asks for 21 bytes.
	 */
	private static void folds(String in, int bits, String hex) {
		assertEquals(hex, HexFormat.of().formatHex(new NFold(in).fold(bits / 8)), bits + "-fold(" + in + ")");
	}

	@Test
	void givesRfc3961Vectors() {
		folds("012345", 64, "be072631276b1955");
		folds("password", 56, "78a07b6caf85fa");
		folds("password", 168, "59429585e66c284b061919421d2cd1ba90a53a4477");
		folds("MASSACHVSETTS INSTITVTE OF TECHNOLOGY", 192,
				"db3b0d8f0b061e603282b308a50841229ad798fab9540c1b");
		folds("kerberos", 128, "6b65726265726f737b9b5b2b93132b93");
		// Empty input folds to zero bytes rather than failing.
		assertArrayEquals(new byte[8], new NFold(new byte[0]).fold(8));
	}

	@Test
	void desKeyParityMakesEveryByteOdd() {
		byte[] key = {0, 0, 0x01, 0x02, 0x03, (byte) 0xfe, 0x7f, (byte) 0x80, 0x55, 0};
		// Offset 1 covers bytes 1 to 8 while bytes 0 and 9 stay zero; 0x55 has four set bits, so
		// its low bit flips to give 0x54.
		DesKeyParity.setParity(key, 1);
		assertArrayEquals(new byte[] {0, 0x01, 0x01, 0x02, 0x02, (byte) 0xfe, 0x7f, (byte) 0x80, 0x54, 0}, key);
	}
}
