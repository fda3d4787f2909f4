/*
 * Reports a Kerberos message that fails to decode, either with an error code or by wrapping the
 * decoder's exception as its cause.
 */
package com.ibm.security.krb5;

/**
 * Thrown when a Kerberos message is not the ASN.1 encoding it should be.
 */
public class Asn1Exception extends KrbException {

    private static final long serialVersionUID = 1L;

    public Asn1Exception(int returnCode) {
        super(returnCode);
    }

    public Asn1Exception(Throwable cause) {
        super(cause);
    }
}
