/*
 * Looks up messages in the exception PropertyResource and throws them as GSSException,
 * IllegalArgumentException or UnsupportedOperationException. Every public method ends by throwing.
 */
package com.ibm.security.jgss.i18n;

import org.ietf.jgss.GSSException;

/**
 * Throws exceptions whose messages come from the exception dictionary.
 */
public class I18NException {

	/**
	 * A key the dictionary lacks becomes the message itself, and null values leave the pattern
	 * unformatted.
	 */
	private static String message(String key, Object[] values) {
		return PropertyResource.getExceptionInstance().getFormattedString(key, values);
	}

	/**
	 * The overloads without values pass null, so their message is the raw pattern.
	 */
	public static void throwGSSException(int major, int minor, String key) throws GSSException {
		throwGSSException(major, minor, key, null);
	}

	public static void throwGSSException(int major, int minor, String key, Object[] values)
			throws GSSException {
		throw new GSSException(major, minor, message(key, values));
	}

	public static void throwIllegalArgumentException(String key) {
		throwIllegalArgumentException(key, null);
	}

	public static void throwIllegalArgumentException(String key, Object[] values) {
		throw new IllegalArgumentException(message(key, values));
	}

	public static void throwUnsupportedOperationException(String key) {
		throw new UnsupportedOperationException(message(key, null));
	}
}
