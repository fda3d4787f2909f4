/*
 * Looks up messages by key, either plain or with values filled in.
 */
package com.ibm.security.jgss.i18n;

/**
 * A dictionary of messages looked up by key.
 */
public interface I18NResource {

	String getString(String key);

	String getFormattedString(String key, Object[] values);
}
