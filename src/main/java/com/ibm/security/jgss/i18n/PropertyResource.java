/*
 * Serves messages from two shared instances: one has no bundle, so every lookup gives back the
 * key, and the other is backed by the exception bundle. getFormattedString fills the looked-up
 * pattern through MessageFormat.
 */
package com.ibm.security.jgss.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A message dictionary backed by a resource bundle. A key the bundle lacks
 * comes back as the key itself.
 */
public class PropertyResource implements I18NResource {

	private static final PropertyResource general = new PropertyResource(null);

	private static final PropertyResource exceptions = new PropertyResource(
			"com.ibm.security.jgss.i18n.Exceptions");

	private final ResourceBundle bundle;

	/**
	 * A missing bundle leaves bundle null instead of failing, and every lookup then returns its
	 * key.
	 */
	private PropertyResource(String bundleName) {
		ResourceBundle found = null;
		if (bundleName != null) {
			try {
				found = ResourceBundle.getBundle(bundleName);
			} catch (MissingResourceException e) {
				found = null;
			}
		}
		this.bundle = found;
	}

	/** The general messages: their keys are hidden strings, so it holds none. */
	public static PropertyResource getGeneralInstance() {
		return general;
	}

	public static PropertyResource getExceptionInstance() {
		return exceptions;
	}

	@Override
	public String getString(String key) {
		// A null key comes back as null.
		if (bundle != null && key != null && bundle.containsKey(key)) {
			return bundle.getString(key);
		}
		return key;
	}

	@Override
	public String getFormattedString(String key, Object[] values) {
		String pattern = getString(key);
		// Without values the pattern is returned untouched, quotes and braces included. With
		// values, the pattern "Bad {0}" and {"x"} give "Bad x", and a pattern MessageFormat
		// rejects comes back as it is.
		if (pattern == null || values == null) {
			return pattern;
		}
		try {
			return MessageFormat.format(pattern, values);
		} catch (IllegalArgumentException e) {
			return pattern;
		}
	}
}
