/*
 * Keeps a KRB-CRED message's bytes after checking only its outer tag. The content is not decoded,
 * and the bytes are copied both in and out.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.KrbException;

/**
 * A KRB-CRED message (RFC 4120 5.8.1), kept as its DER encoding.
 */
public class KRBCred {

    // KRB_AP_ERR_MSG_TYPE (RFC 4120 7.5.9)
    private static final int KRB_AP_ERR_MSG_TYPE = 40;

    private final byte[] encoding;

    /** Takes the DER of a KRB-CRED; anything not tagged APPLICATION 22 throws. */
    public KRBCred(byte[] encoding) throws KrbException {
        // 0x76 is the constructed application class bits 0x60 plus tag number 22; an empty array
        // also fails, with code 40.
        if (encoding.length == 0 || encoding[0] != 0x76) {
            throw new Asn1Exception(KRB_AP_ERR_MSG_TYPE);
        }
        this.encoding = encoding.clone();
    }

    public byte[] asn1Encode() throws KrbException {
        return encoding.clone();
    }
}
