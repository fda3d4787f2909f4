/*
 * Checks that Krb5CallbackHandler fills name, password and text callbacks from standard input and
 * prints text output. It also checks that the handler rejects other callback types but accepts a
 * null array.
 */
package com.ibm.security.auth.callback;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.ChoiceCallback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.junit.jupiter.api.Test;

class Krb5CallbackHandlerTest {

	@Test
	void answersNamePasswordAndTextFromStandardInputInThatOrder() throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		NameCallback name = new NameCallback("name: ");
		PasswordCallback password = new PasswordCallback("password: ", false);
		TextInputCallback text = new TextInputCallback("text: ");
		try {
			// The callbacks are passed as text, password, name, yet the lines land as name,
			// password, text, so answers follow a fixed order rather than the array's; the CRLF of
			// the first line is stripped.
			System.setIn(new ByteArrayInputStream("alice\r\nsecret\nhello\n".getBytes()));
			// Output is captured, and the original streams are restored in finally so a failure
			// cannot leave later tests reading these.
			System.setOut(new PrintStream(printed, true));
			new Krb5CallbackHandler().handle(new Callback[] { text, password, name,
					new TextOutputCallback(TextOutputCallback.WARNING, "disk full") });
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		assertEquals("alice", name.getName());
		assertArrayEquals("secret".toCharArray(), password.getPassword());
		assertEquals("hello", text.getText());
		// The message is matched after a space, so it must follow other text on its line.
		assertTrue(printed.toString().contains(" disk full"));
	}

	@Test
	void refusesOtherCallbacksAndIgnoresNull() throws Exception {
		Krb5CallbackHandler handler = new Krb5CallbackHandler();
		// A null array must return without error.
		handler.handle(null);
		assertThrows(UnsupportedCallbackException.class, () -> handler.handle(
				new Callback[] { new ChoiceCallback("pick", new String[] { "a" }, 0, false) }));
	}
}
