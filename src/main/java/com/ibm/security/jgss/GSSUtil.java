/*
 * Boolean.getBoolean is true only when the property's value is "true", in any case.
 */
package com.ibm.security.jgss;

public class GSSUtil {

	/** True when the RFC 2478 behaviour is asked for with a system property. */
	public static boolean is2478Behavior() {
		return Boolean.getBoolean("com.ibm.security.jgss.rfc2478");
	}
}
