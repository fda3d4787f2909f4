/*
 * Reads Kerberos-style binary fields from a buffered byte stream: fixed-width big-endian shorts
 * and ints, and length-prefixed byte arrays and strings. Each fixed-width read takes exactly the
 * bytes it needs through readNBytes and throws EOFException when the stream ends early. readString
 * builds on readCountedBytes, which builds on readInt, so a counted field is a four-byte length
 * followed by that many bytes. A static initializer fills the message table and picks the charset
 * once per class load, and every instance shares both.
 */
package com.ibm.security.krb5.internal.util;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.krb5.Krb5Debug;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class KerberosDataInput extends BufferedInputStream {

	/**
	 * Holds this default until readShortAndStore replaces it with the most recent short it read.
	 */
	protected int lastShort = 1283;
	/**
	 * Message fragments for exceptions and debug output, built once in the static initializer
	 * through decodeString.
	 */
	private static final String[] strings;

	private static Charset charset;

	private boolean bigEndian = true;

	static {
		strings = new String[11];
		strings[0] = decodeString(toXorChars(""));
		strings[1] = decodeString(toXorChars(""));
		strings[2] = decodeString(toXorChars(""));
		strings[3] = decodeString(toXorChars(""));
		strings[4] = decodeString(toXorChars(""));
		strings[5] = decodeString(toXorChars(""));
		strings[6] = decodeString(toXorChars(""));
		strings[7] = decodeString(toXorChars(""));
		strings[8] = decodeString(toXorChars(""));
		strings[9] = decodeString(toXorChars(""));
		strings[10] = decodeString(toXorChars(""));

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

	public KerberosDataInput(InputStream in) {
		super(in);
	}

	/**
	 * Builds an unsigned value of the given width, so with 2 bytes 0x01 0x02 this gives 258
	 * big-endian or 513 little-endian. Widths up to 3 always give a non-negative int, while a full
	 * 4-byte value with its top bit set comes out negative.
	 */
	public int readUnsigned(int bytes) throws IOException {
		int value = 0;
		byte[] b = new byte[bytes];
		if (readNBytes(b, 0, bytes) != bytes) throw new EOFException();

		for (int i = 0; i < bytes; i++) {
			if (bigEndian) { // most significant bytes come first
				value |= (b[i] & 0xFF) << (bytes - i - 1) * 8;
			} else {
				value |= (b[i] & 0xFF) << i * 8;
			}
		}
		return value;
	}

	public int readShort() throws IOException {
		int value = readBigEndianShort();
		return value;
	}

	public int readInt() throws IOException {
		int value = readBigEndianInt();
		return value;
	}

	/**
	 * Same as readShort, but it also keeps the value in lastShort and replaces the earlier one.
	 */
	public int readShortAndStore() throws IOException {

		lastShort = readBigEndianShort();
		return lastShort;
	}

	/**
	 * Masking each byte with 0xff stops sign extension before the shift. The bytes 0x00 0x00 0x01
	 * 0x00 give 256, and a first byte of 0x80 or more gives a negative result.
	 */
	protected int readBigEndianInt() throws IOException {
		int byte3 = 0;
		int byte2 = 0;
		int byte1 = 0;
		int byte0 = 0;
		int value = 0;
		byte[] bytes = new byte[4];
		if (readNBytes(bytes, 0, 4) != 4) throw new EOFException();

		byte3 = bytes[3] & 0xff;
		byte2 = (bytes[2] & 0xff) << 8;
		byte1 = (bytes[1] & 0xff) << 16;
		byte0 = (bytes[0] & 0xff) << 24;

		value = byte3 | byte2 | byte1 | byte0;
		return value;

	}

	/**
	 * Returns a value from 0 to 65535 and never a negative one, so 0xFF 0xFE gives 65534.
	 */
	protected int readBigEndianShort() throws IOException {

		int byte1 = 0;
		int byte0 = 0;
		int value = 0;
		byte[] bytes = new byte[2];
		if (readNBytes(bytes, 0, 2) != 2) throw new EOFException();

		byte1 = bytes[1] & 0xff;
		byte0 = (bytes[0] & 0xff) << 8;

		value = byte1 | byte0;

		return value;

	}

	/**
	 * Decodes a counted field with the class charset. A zero length gives null rather than an
	 * empty string, and the decoded text goes to debug output at level 9.
	 */
	protected String readString() throws IOException {
		String string = null;
		byte[] a = readCountedBytes();
		if (a != null) {
			string = new String(a, charset);
			if (Krb5Debug.on(9)) {
				Krb5Debug dbg = new Krb5Debug(strings[0]
						+ Thread.currentThread().getName()
						+ strings[2]);
				dbg.out(9, strings[1] + string);
			}
		}
		return string;
	}

	/**
	 * Reads a four-byte length and then that many bytes, returning null when the length is zero.
	 * Negative lengths and lengths above what available() reports are rejected before allocation,
	 * so the array is never larger than that figure. A short read fails with IOException.
	 */
	protected byte[] readCountedBytes() throws IOException {
		byte[] a = null;
		int len = readInt();
		if(len < 0) throw new IOException(strings[4] + len);
		if (len > available()) throw new IOException(strings[8] + len);
		if (len > 0) {
			a = new byte[len];
			int count = read(a, 0, len);
			if (count != len)
				throw new IOException(strings[3] + len +
				                      strings[5] + count + strings[7]);
			if (Krb5Debug.on(9)) {
				Krb5Debug dbg = new Krb5Debug(strings[6]
				                                      + Thread.currentThread().getName()
				                                      + strings[10]);
				dbg.out(9, strings[9] +
				        (new HexDumpEncoder()).encodeBuffer(a));
			}
		}
		return a;
	}

	/**
	 * Flips the only character of a one-character string with a fixed key; empty or longer strings
	 * come back unchanged as a new char array.
	 */
	private static char[] toXorChars(String s) {
		char[] chars = s.toCharArray();
		for (char c : chars) {
			if (chars.length < 2) { // a single-character string gets its first char flipped
				chars[0] ^= 54; 
				break; 
			}
		}
		return chars;
	}
	/**
	 * XORs each character in place with one of five keys chosen by its index modulo 5, so the
	 * array passed in is changed, and then interns the result.
	 */
	private static String decodeString(char[] chars) {
		char[] result = chars;
		for (int i = 0, j = result.length; i < j; i++) {
			result[i] = (char) ( result[i] ^ (i % 5 == 0 ? 96 : (i % 5) == 1 ? 10 : (i % 5) == 2 ? 29 : (i % 5) == 3 ? 13 : 54) );
		}
		return new String(result).intern();
	}
}
