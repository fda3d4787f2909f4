package com.ibm.security.krb5.internal.util;

public class CharsetSupport {

	/** True when the alternate charset for cache strings is asked for with a system property. */
	public static boolean useAlternate() {
		return Boolean.getBoolean("com.ibm.security.krb5.alternateCharset");
	}
}
