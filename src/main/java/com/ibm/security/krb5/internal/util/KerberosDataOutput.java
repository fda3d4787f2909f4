/*
 * Writes the binary fields that KerberosDataInput reads: big-endian ints and shorts, single bytes,
 * and length-prefixed strings. All output goes through the buffer of BufferedOutputStream, so
 * nothing reaches the underlying stream until the buffer fills or is flushed. The charset for
 * strings is chosen once per class load by system-property checks in the static initializer.
 */
package com.ibm.security.krb5.internal.util;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class KerberosDataOutput extends BufferedOutputStream {

	private static Charset charset;

	static {
		// select the charset used for strings from the system properties;
		// the default charset when that selection fails
		try {
			String v = decodeString(toXorChars(""));
			if (System.getProperty(v).equals(decodeString(toXorChars("")))) {
				String property = System.getProperty(decodeString(toXorChars("")));
				if (property != null && property.equalsIgnoreCase("")) {
					charset = Charset.forName(decodeString(toXorChars("")));
				} else if (CharsetSupport.useAlternate()) {
					charset = Charset.forName(decodeString(toXorChars("")));
				} else {
					charset = Charset.forName(decodeString(toXorChars("")));
				}
			} else if (CharsetSupport.useAlternate()) {
				charset = Charset.forName(decodeString(toXorChars("")));
			} else {
				charset = Charset.forName(decodeString(toXorChars("")));
			}
		} catch (IllegalArgumentException e) {
			charset = Charset.defaultCharset();
		}
	}

	protected int magic = 1283;

	public KerberosDataOutput(OutputStream out) {
		super(out);
	}

	/**
	 * Uses the caller's value in place of the default magic.
	 */
	public KerberosDataOutput(OutputStream out, int magic) {
		super(out);
		this.magic = magic;
	}

	public void writeInt(int value) throws IOException {
		writeBigEndianInt(value);
	}

	public void writeShort(int value) throws IOException {
		writeBigEndianShort(value);
	}

	public void writeByte(int value) throws IOException {
		write(value & 0xFF);
	}
	

	/**
	 * Writes the most significant byte first, so 258 becomes 00 00 01 02 and -1 becomes FF FF FF
	 * FF.
	 */
	protected void writeBigEndianInt(int value) throws IOException {
		int byte3 = (value >>> 24) & 0xFF;
		int byte2 = (value >>> 16) & 0xFF;
		int byte1 = (value >>> 8) & 0xFF;
		int byte0 = value & 0xFF;
		byte[] bytes = new byte[4];
		bytes[0] = (byte) byte3;
		bytes[1] = (byte) byte2;
		bytes[2] = (byte) byte1;
		bytes[3] = (byte) byte0;
		write(bytes, 0, 4);
	}

	/**
	 * Only the low 16 bits are written, so 0x12345 becomes 23 45, which readBigEndianShort reads
	 * back as 0x2345.
	 */
	protected void writeBigEndianShort(int value) throws IOException {
		int byte1 = (value & 0xFF00) >>> 8;
		int byte0 = value & 0xFF;
		byte[] bytes = new byte[2];
		bytes[0] = (byte) byte1;
		bytes[1] = (byte) byte0;
		write(bytes, 0, 2);
	}

	/**
	 * A null value writes nothing, not even a length. An empty string writes a zero length, which
	 * KerberosDataInput.readCountedBytes reads back as null.
	 */
	protected void writeString(String value) throws IOException {
		if (value == null) return;
		byte[] bytes = value.getBytes(charset);

		writeInt(bytes.length);
		if (bytes.length > 0)
			write(bytes);
	}

	/**
	 * Flips the only character of a one-character string with a fixed key and returns other
	 * strings unchanged.
	 */
	private static char[] toXorChars(String s) {
		char[] chars = s.toCharArray();
		for (char c : chars) {
			if (chars.length < 2) { // a single-character string gets its first char flipped
				chars[0] ^= 37; 
				break; 
			}
		}
		return chars;
	}
	/**
	 * XORs each character in place with one of five keys chosen by its index modulo 5, then
	 * interns the result.
	 */
	private static String decodeString(char[] chars) {
		char[] result = chars;
		for (int i = 0, j = result.length; i < j; i++) {
			result[i] = (char) ( result[i] ^ (i % 5 == 0 ? 17 : (i % 5) == 1 ? 58 : (i % 5) == 2 ? 90 : (i % 5) == 3 ? 72 : 37) );
		}
		return new String(result).intern();
	}
}
