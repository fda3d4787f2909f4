/*
 * Carries an RFC 4120 error code, optionally with a message key and values that are passed
 * unchanged to KrbException.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * A Kerberos application error (an RFC 4120 error code, such as 31, integrity check failed).
 */
public class KrbApErrException extends KrbException {

	public KrbApErrException(int returnCode) {
		super(returnCode);
	}

	public KrbApErrException(int returnCode, String key, Object[] values) {
		super(returnCode, key, values);
	}
}
