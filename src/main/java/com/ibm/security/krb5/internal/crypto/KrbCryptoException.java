/*
 * Marks cryptographic failures as a KrbException subtype, passing both constructor forms straight
 * to the parent.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

/**
 * A failure of a cryptographic operation.
 */
public class KrbCryptoException extends KrbException {

	public KrbCryptoException(String message, boolean isMessage) {
		super(message, isMessage);
	}

	public KrbCryptoException(String key, Object[] values) {
		super(key, values);
	}
}
