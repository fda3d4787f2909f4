/*
 * Returns the value of com.ibm.security.krb5.debug when run, or null when that property is unset.
 */
package com.ibm.security.krb5;

import java.security.PrivilegedAction;

/**
 * Reads the krb5 debug options from the system property named after the package.
 */
public class DebugConfigAction implements PrivilegedAction<String> {

	@Override
	public String run() {
		return System.getProperty("com.ibm.security.krb5.debug");
	}
}
