/*
 * Builds or parses a KRB_AP_REQ through Kerby's ApReq. The building constructor converts this
 * package's options, ticket bytes and encrypted authenticator into Kerby types. The other
 * constructor decodes a received message, and asn1Encode gives the DER for either.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.KrbException;

import java.io.IOException;

import org.apache.kerby.kerberos.kerb.type.ap.ApOptions;
import org.apache.kerby.kerberos.kerb.type.ap.ApReq;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;
import org.apache.kerby.kerberos.kerb.type.ticket.Ticket;

/**
 * A KRB_AP_REQ message (RFC 4120 5.5.1); its encoding is Kerby's.
 */
public class APReq {

    private final ApReq req = new ApReq();

    /**
     * @param ticket the DER encoding of the ticket (APPLICATION 1)
     * @param authenticator the encrypted authenticator
     */
    public APReq(APOptions options, byte[] ticket, EncryptedData authenticator) throws KrbException {
        // The raw bit string is passed unchanged to Kerby's ApOptions.
        req.setApOptions(new ApOptions(options.flags));
        Ticket tkt = new Ticket();
        try {
            // The ticket is decoded rather than embedded as bytes, so a ticket that is not valid
            // DER fails here with Asn1Exception before any encoding happens.
            tkt.decode(ticket);
        } catch (IOException | RuntimeException e) { // Kerby signals some malformed input unchecked
            throw new Asn1Exception(e);
        }
        req.setTicket(tkt);
        org.apache.kerby.kerberos.kerb.type.base.EncryptedData encAuth =
                new org.apache.kerby.kerberos.kerb.type.base.EncryptedData();
        // fromValue maps the numeric encryption type onto Kerby's enum.
        encAuth.setEType(EncryptionType.fromValue(authenticator.getEType()));
        // kvno is optional in EncryptedData, so it is set only when the key had one; otherwise the
        // field is left out of the encoding.
        if (authenticator.getKeyVersionNumber() != null) {
            encAuth.setKvno(authenticator.getKeyVersionNumber());
        }
        // getBytes returns a copy, so later use of the authenticator object does not affect the
        // request.
        encAuth.setCipher(authenticator.getBytes());
        req.setEncryptedAuthenticator(encAuth);
    }

    /** Decodes a DER encoded KRB_AP_REQ; a bad encoding throws. */
    public APReq(byte[] encoding) throws KrbException {
        try {
            req.decode(encoding);
        } catch (IOException | RuntimeException e) { // Kerby signals some malformed input unchecked
            throw new Asn1Exception(e);
        }
    }

    public byte[] asn1Encode() throws KrbException {
        try {
            return req.encode();
        } catch (IOException e) {
            throw new Asn1Exception(e);
        }
    }
}
