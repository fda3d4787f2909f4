/*
 * Computes RFC 3961 n-fold from a private copy of the input, so the caller may reuse its array,
 * and fold may be called many times.
 */
package com.ibm.security.krb5.internal.crypto;

import java.nio.charset.StandardCharsets;

/**
 * The n-fold operation of RFC 3961 (section 5.1).
 */
public class NFold {

	private final byte[] in;

	public NFold(byte[] in) {
		this.in = in.clone();
	}

	public NFold(String in) {
		this(in.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Folds the input to the given number of bytes: copies of the input, each rotated
	 * 13 bits right of the one before, fill the least common multiple of the two lengths,
	 * which is cut in blocks of the output length that are added in ones' complement.
	 * An empty input folds to zeros.
	 */
	public byte[] fold(int bytes) {
		byte[] out = new byte[bytes];
		int k = in.length;
		if (k == 0 || bytes == 0) {
			return out;
		}
		// Euclid's algorithm leaves the gcd in a; for example, 8 output and 3 input bytes give gcd
		// 1 and lcm 24, which is eight copies.
		int a = bytes, b = k;
		while (b != 0) {
			int t = a % b;
			a = b;
			b = t;
		}
		int lcm = bytes / a * k;
		int bits = 8 * k;
		int[] sums = new int[bytes];
		for (int m = 0; m < lcm; m++) {
			int rotation = 13 * (m / k);
			int v = 0;
			for (int t = 0; t < 8; t++) {
				// Bit t of byte m in the joined copies comes from input bit (position minus
				// rotation) mod the input's bit length, read most significant bit first.
				int src = Math.floorMod(8 * (m % k) + t - rotation, bits);
				v = (v << 1) | ((in[src >> 3] >> (7 - (src & 7))) & 1);
			}
			sums[m % bytes] += v;
		}
		// carries run to the first byte; a carry out of it comes back in at the last
		int carry = 0;
		// Repeats until no carry is left; for example, sums {0x1FF, 0x1FE} give {0x00, 0xFE} with
		// carry 2, then {0x01, 0x00}.
		do {
			for (int i = bytes - 1; i >= 0; i--) {
				carry += sums[i];
				sums[i] = carry & 0xff;
				carry >>>= 8;
			}
		} while (carry != 0);
		for (int i = 0; i < bytes; i++) {
			out[i] = (byte) sums[i];
		}
		return out;
	}
}
