package com.ibm.security.krb5.internal.util;

public class PlatformCheck {

	public static boolean isWindowsPlatform() {
		return System.getProperty("os.name", "").startsWith("Windows");
	}
}
