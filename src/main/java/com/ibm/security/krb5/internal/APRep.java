/*
 * Wraps Kerby's ApRep: the constructor decodes received DER and asn1Encode encodes it again.
 * Decoder failures, checked or unchecked, are turned into Asn1Exception.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.KrbException;

import java.io.IOException;

import org.apache.kerby.kerberos.kerb.type.ap.ApRep;

/**
 * A KRB_AP_REP message (RFC 4120 5.5.2); its encoding is Kerby's.
 */
public class APRep {

    private final ApRep rep = new ApRep();

    /** Decodes a DER encoded KRB_AP_REP; a bad encoding throws. */
    public APRep(byte[] encoding) throws KrbException {
        try {
            rep.decode(encoding);
        } catch (IOException | RuntimeException e) { // Kerby signals some malformed input unchecked
            throw new Asn1Exception(e);
        }
    }

    /**
     * Encoding failures surface as Asn1Exception, the same type callers already handle for
     * decoding.
     */
    public byte[] asn1Encode() throws KrbException {
        try {
            return rep.encode();
        } catch (IOException e) {
            throw new Asn1Exception(e);
        }
    }
}
