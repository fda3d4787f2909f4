/*
 * Renders a byte array as text, one line per 16 bytes: an offset of at least four hex digits, the
 * bytes as hex pairs, then a column of their characters. An empty array gives an empty string.
 */
package com.ibm.misc;

/**
 * Formats bytes as a hex dump: per 16 bytes an offset, the bytes in hex and
 * their printable characters.
 */
public class HexDumpEncoder {

	public String encodeBuffer(byte[] data) {
		StringBuilder out = new StringBuilder();
		for (int line = 0; line < data.length; line += 16) {
			out.append(String.format("%04X: ", line));
			StringBuilder text = new StringBuilder();
			for (int i = line; i < line + 16; i++) {
				if (i < data.length) {
					out.append(String.format("%02X ", data[i] & 0xFF));
					char c = (char) (data[i] & 0xFF);
					// Only bytes 0x20 to 0x7E print as themselves; every other byte shows as a
					// dot.
					text.append(c >= 0x20 && c < 0x7F ? c : '.');
				} else {
					// A short last line gets three blanks per missing byte so its text column
					// lines up. For example, 20 bytes give a full line at 0000, then four bytes
					// and 36 blanks at 0010.
					out.append("   ");
				}
			}
			out.append(' ').append(text).append(System.lineSeparator());
		}
		return out.toString();
	}
}
