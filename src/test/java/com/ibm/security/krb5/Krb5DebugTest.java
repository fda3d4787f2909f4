package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class Krb5DebugTest {

	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private final PrintStream out = System.out;
	private final PrintStream err = System.err;

	@AfterEach
	void restore() {
		System.setOut(out);
		System.setErr(err);
		new Krb5Debug().set(Krb5Debug.OFF);
	}

	private void capture() {
		System.setOut(new PrintStream(printed, true));
		System.setErr(new PrintStream(printed, true));
	}

	@Test
	void printsPrefixedTextAndBytesOfTheCategoriesSwitchedOn() {
		Krb5Debug debug = new Krb5Debug("[ccache]");
		debug.set(Krb5Debug.OFF);
		debug.set(Krb5Debug.CCACHE);
		capture();
		debug.out(Krb5Debug.CCACHE, "cache text");
		debug.out(Krb5Debug.CCACHE, new byte[] { 0x4B, 0x52 });
		debug.out(Krb5Debug.CRYPTO, "crypto text");
		String shown = printed.toString();
		assertTrue(shown.contains("[ccache]") && shown.contains("cache text"));
		assertTrue(shown.contains("0000: 4B 52") && shown.contains("KR"));
		assertFalse(shown.contains("crypto text"));
	}

	@Test
	void exceptionsPrintForTheirCategoryOrAlways() {
		Krb5Debug debug = new Krb5Debug();
		debug.set(Krb5Debug.OFF);
		capture();
		debug.out(Krb5Debug.KDC, new IllegalStateException("quiet"));
		debug.out(Krb5Debug.EXCEPTION, new IllegalStateException("loud"));
		debug.exception(Krb5Debug.EXCEPTION, new IllegalStateException("traced"));
		String shown = printed.toString();
		assertFalse(shown.contains("quiet"));
		assertTrue(shown.contains("loud"));
		assertTrue(shown.contains("traced") && shown.contains("at com.ibm.security.krb5"));
	}

	@Test
	void allAndOffAndInvalidFlags() {
		Krb5Debug debug = new Krb5Debug();
		debug.set(Krb5Debug.ALL);
		assertTrue(Krb5Debug.on(Krb5Debug.UTIL) && Krb5Debug.on());
		debug.unset(Krb5Debug.ALL);
		assertFalse(Krb5Debug.on());
		debug.set(99);
		assertFalse(Krb5Debug.on());
	}
}
