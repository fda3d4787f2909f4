/*
 * As a privileged action, returns the value of the jgss debug system property, or null when it is
 * unset.
 */
package com.ibm.security.jgss;

import java.security.PrivilegedAction;

/**
 * Reads the jgss debug options from the system property named after the package.
 */
public class DebugOptionsAction implements PrivilegedAction<String> {

	@Override
	public String run() {
		return System.getProperty("com.ibm.security.jgss.debug");
	}
}
