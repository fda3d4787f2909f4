/*
 * Rewrites eight key bytes in place so each has odd parity through its low bit, leaving the upper
 * seven bits unchanged; the array needs eight bytes from offset.
 */
package com.ibm.security.krb5.internal.crypto;

/**
 * Sets the parity bits of a DES key.
 */
public class DesKeyParity {

	/** Gives each of the 8 bytes from offset odd parity, through its lowest bit. */
	public static void setParity(byte[] key, int offset) {
		for (int i = offset; i < offset + 8; i++) {
			// For example, 0x00 has no upper bits set, so its low bit becomes 1 (0x01); 0x03 keeps
			// one upper bit, already odd, so it becomes 0x02.
			int high = key[i] & 0xfe;
			key[i] = (byte) (high | (Integer.bitCount(high) % 2 == 0 ? 1 : 0));
		}
	}
}
