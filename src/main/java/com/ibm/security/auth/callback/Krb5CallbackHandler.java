/*
 * Lets a console user answer authentication callbacks. A static block builds four message-key
 * strings. handle walks the callback array once, printing each text-output message right away,
 * remembering the name, password and text-input callbacks, and rejecting any other type. Only
 * after the scan does it prompt on standard error and read answers from standard input, in the
 * fixed order name, password, text input.
 */
package com.ibm.security.auth.callback;

import com.ibm.security.jgss.i18n.PropertyResource;
import com.ibm.security.util.Password;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class Krb5CallbackHandler implements CallbackHandler {
	/**
	 * Indexed by message type in handle: 3 for information, 0 for warning, 2 for error, 1 for any
	 * other type.
	 */
	private static final String[] messageKeys;
	static {
		String[] values = new String[4]; 
		int j = 0;
		String encoded = "";
		// j starts at 0 and each case increments it, so the cases run as 0, 1, 2, 3 whatever their
		// textual order; case 3 clears pending to end the loop.
		for (boolean pending = true; pending;) 
			switch (j) {
				case 1: 
					char[] key_chars = encoded.toCharArray();
					for (int i = 0; i < key_chars.length; i++) {
						// Each character is XOR-ed with the key entry at its index modulo 5; for
						// example, index 7 uses entry 2, which is 3.
						key_chars[i] ^= ((int[]) new int[] {3, 120, 3, 87, 116})[i % 5];
					}
					values[1] = new String(key_chars).intern();
					j++;
					encoded = "";
					break;
				case 0: 
					char[] key_chars0 = encoded.toCharArray();
					for (int i = 0; i < key_chars0.length; i++) {
						key_chars0[i] ^= ((int[]) new int[] {3, 120, 3, 87, 116})[i % 5];
					}
					values[0] = new String(key_chars0).intern();
					j++;
					encoded = "";
					break;
				case 2: 
					char[] key_chars1 = encoded.toCharArray();
					for (int i = 0; i < key_chars1.length; i++) {
						key_chars1[i] ^= ((int[]) new int[] {3, 120, 3, 87, 116})[i % 5];
					}
					values[2] = new String(key_chars1).intern();
					j++;
					encoded = "";
					break;
				case 3: 
					char[] key_chars2 = encoded.toCharArray();
					for (int i = 0; i < key_chars2.length; i++) {
						key_chars2[i] ^= ((int[]) new int[] {3, 120, 3, 87, 116})[i % 5];
					}
					values[3] = new String(key_chars2).intern();
					j++;
					encoded = "";
					pending = false;
					break;
			}
		messageKeys = values; 
	}

	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		if (callbacks == null) {
			return;
		}
		NameCallback nc = null;
		PasswordCallback pc = null;
		TextInputCallback tic = null;
		PropertyResource pr = PropertyResource.getGeneralInstance();

		// A later callback of the same type replaces the earlier one, so only the last of each
		// type is answered. An unsupported type throws mid-scan, so outputs before it are already
		// printed and no prompts run.
		for (int i = 0; i < callbacks.length; i++) {
			if (callbacks[i] instanceof NameCallback) {
				nc = (NameCallback) callbacks[i];
			} else if (callbacks[i] instanceof PasswordCallback) {
				pc = (PasswordCallback) callbacks[i];
			} else if (callbacks[i] instanceof TextInputCallback) {
				tic = (TextInputCallback) callbacks[i];
			} else if (callbacks[i] instanceof TextOutputCallback) {
				TextOutputCallback toc = (TextOutputCallback) callbacks[i];
				String output;
				switch (toc.getMessageType()) {
					case TextOutputCallback.INFORMATION:
						output = pr.getString(messageKeys[3]);
						break;

					case TextOutputCallback.WARNING:
						output = pr.getString(messageKeys[0]);
						break;

					case TextOutputCallback.ERROR:
						output = pr.getString(messageKeys[2]);
						break;

					default:
						output = pr.getString(messageKeys[1]);
				}
				// The string found by the first lookup is itself used as the key of a second
				// lookup.
				output = pr.getString(output); 

				System.out.println(output + " " + toc.getMessage() + "\n");
				System.out.flush();
			} else {
				throw new UnsupportedCallbackException(callbacks[i]);
			}
		}
		// Prompts are written to standard error, while the messages above go to standard output.
		if (nc != null) {
			System.err.print(nc.getPrompt());
			System.err.flush();
			nc.setName(Password.readLine(System.in));
		}
		if (pc != null) {
			System.err.print(pc.getPrompt());
			System.err.flush();
			// A null result leaves the callback's password unset.
			char[] pass = Password.readPassword(System.in);
			if (pass != null) {
				pc.setPassword(pass);
			}
		}
		if (tic != null) {
			System.err.print(tic.getPrompt());
			System.err.flush();
			tic.setText(Password.readLine(System.in));
		}
	}
}
