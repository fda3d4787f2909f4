/*
 * Checks Debug's category switches: output appears only for categories switched on. Byte arrays
 * print as offset, hex and character columns. OPTS_ALL and OPTS_OFF set or clear everything.
 */
package com.ibm.security.jgss;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class DebugTest {

	/**
	 * Swaps System.out for a buffer while action runs and returns what was printed; the original
	 * is restored even if action throws.
	 */
	private static String printed(Runnable action) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			action.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}

	@Test
	void printsOnlyTheCategoriesSwitchedOn() {
		Debug debug = new Debug();
		// Clears everything first, so only MIC is on.
		debug.set(Debug.OPTS_OFF);
		debug.set(Debug.OPTS_CAT_MIC);
		String shown = printed(() -> {
			debug.out(Debug.OPTS_CAT_MIC, "mic text");
			debug.out(Debug.OPTS_CAT_MIC, new byte[] { 0x41, 0x00, (byte) 0xFF });
			debug.out(Debug.OPTS_CAT_WRAP, "wrap text");
		});
		assertTrue(shown.contains("mic text"));
		assertTrue(shown.contains("0000: 41 00 FF"));
		// 0x41 prints as A, and the zero and 0xFF bytes print as dots.
		assertTrue(shown.contains("A.."));
		assertFalse(shown.contains("wrap text"));
	}

	@Test
	void allSwitchesEveryCategoryOnAndOffSwitchesThemOff() {
		Debug debug = new Debug();
		debug.set(Debug.OPTS_ALL);
		assertTrue(debug.on(Debug.OPTS_CAT_QOP) && debug.on());
		// ALL switches categories on but is not itself a category that output is printed under.
		assertEquals("", printed(() -> debug.out(Debug.OPTS_ALL, "never for ALL itself")));
		debug.set(Debug.OPTS_OFF);
		assertFalse(debug.on());
		assertEquals("", printed(() -> debug.out(Debug.OPTS_CAT_QOP, "off")));
		debug.set(Debug.OPTS_CAT_QOP);
		// Unsetting ALL also clears a category that was set on its own.
		debug.unset(Debug.OPTS_ALL);
		assertFalse(debug.on(Debug.OPTS_CAT_QOP));
	}
}
