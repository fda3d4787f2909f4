/*
 * At class load, XORs each character with a repeating five-value key and stores the interned
 * string.
 */
package com.ibm.security;

public class DecodedConstants {
	static final transient String value;
	static {
		char[] chars = "".toCharArray();
		for (int i = 0, j = 0, len = chars.length; i < len; j++) {
			chars[j] ^= ((int[]) new int[] {16, 56, 65, 111, 25})[i++ % 5];
		}
		value = new String(chars).intern();
	}
}
