/*
 * Wraps Kerby's KrbError for decoding and encoding. Unlike the other message classes here,
 * failures reach the caller as a plain IOException without wrapping.
 */
package com.ibm.security.krb5.internal;

import java.io.IOException;

import org.apache.kerby.kerberos.kerb.type.base.KrbError;

/**
 * A KRB-ERROR message (RFC 4120 5.9.1); its encoding is Kerby's.
 */
public class KRBError {

	private final KrbError error = new KrbError();

	/** Decodes a DER encoded KRB-ERROR; a bad encoding throws. */
	public KRBError(byte[] encoding) throws IOException {
		error.decode(encoding);
	}

	public byte[] asn1Encode() throws IOException {
		return error.encode();
	}
}
