/*
 * Returns a new array of the requested length filled from one shared SecureRandom; size zero gives
 * an empty array.
 */
package com.ibm.security.krb5.internal.crypto;

import java.security.SecureRandom;

/**
 * Makes random confounders.
 */
public class ConfounderGenerator {

	private static final SecureRandom random = new SecureRandom();

	public static byte[] generate(int size) {
		byte[] confounder = new byte[size];
		random.nextBytes(confounder);
		return confounder;
	}
}
