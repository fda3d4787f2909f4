/*
 * Reads one line of secret or plain input from a stream, handing off to the console only for the
 * real standard input.
 */
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a password, or any one line, from an input stream.
 */
public class Password {

	/**
	 * Reads one line as a password. From the console's standard input the
	 * line is not echoed.
	 *
	 * @return the line without its line end, or null at the end of input
	 */
	public static char[] readPassword(InputStream in) throws IOException {
		Console console = System.console();
		// Only when the given stream is System.in and a console exists; then the console reads and
		// the stream itself is not touched.
		if (in == System.in && console != null) {
			return console.readPassword();
		}
		String line = readLine(in);
		return line == null ? null : line.toCharArray();
	}

	/**
	 * Reads one line byte by byte, so that later readers of the stream still
	 * get the lines that follow.
	 *
	 * @return the line without its line end, or null at the end of input
	 */
	public static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c = in.read();
		// End of input before any byte gives null, while an empty line gives "", so callers can
		// tell them apart.
		if (c == -1) {
			return null;
		}
		while (c != -1 && c != '\n') {
			line.write(c);
			c = in.read();
		}
		String text = line.toString();
		// One trailing CR is dropped, so "secret\r\n" and "secret\n" both give "secret"; the bytes
		// are decoded with the default charset.
		return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
	}
}
