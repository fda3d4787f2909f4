/*
 * Fills a Kerby authenticator from this package's types and encodes it. The required fields are
 * always set. The checksum, subkey, sequence number and authorization data are set only when
 * non-null, so a null leaves that optional field out of the encoding.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;

import java.io.IOException;
import java.util.Arrays;

import org.apache.kerby.kerberos.kerb.type.ad.AuthorizationData;
import org.apache.kerby.kerberos.kerb.type.base.CheckSum;
import org.apache.kerby.kerberos.kerb.type.base.NameType;

/**
 * An Authenticator (RFC 4120 5.5.1); the client realm is the realm of the client name.
 * Its encoding is Kerby's.
 */
public class Authenticator {

    private final org.apache.kerby.kerberos.kerb.type.ap.Authenticator auth =
            new org.apache.kerby.kerberos.kerb.type.ap.Authenticator();

    public Authenticator(PrincipalName cname, Checksum cksum, int cusec, KerberosTime ctime,
                         EncryptionKey subkey, Integer seqNumber, AuthorizationData authData) {
        // Version 5 is the only authenticator version RFC 4120 defines.
        auth.setAuthenticatorVno(5);
        // When cname has no realm, getRealmString gives null, which is passed on as the crealm.
        auth.setCrealm(cname.getRealmString());
        auth.setCname(new org.apache.kerby.kerberos.kerb.type.base.PrincipalName(
                Arrays.asList(cname.getNameStrings()), NameType.NT_PRINCIPAL));
        if (cksum != null) {
            // set as an integer: Kerby's CheckSumType has no GSS type 0x8003 (RFC 4121 4.1.1)
            auth.setCksum(new CheckSum() {
                {
                    setFieldAsInt(CheckSumField.CKSUM_TYPE, cksum.getType());
                    // getBytes copies, so the encoded checksum does not depend on later changes to
                    // cksum.
                    setChecksum(cksum.getBytes());
                }
            });
        }
        auth.setCusec(cusec);
        // Converted from the millisecond value; cusec comes separately from the caller.
        auth.setCtime(new org.apache.kerby.kerberos.kerb.type.KerberosTime(ctime.getTime()));
        if (subkey != null) {
            auth.setSubKey(new org.apache.kerby.kerberos.kerb.type.base.EncryptionKey(
                    subkey.getEType(), subkey.getBytes()));
        }
        if (seqNumber != null) {
            auth.setSeqNumber(seqNumber);
        }
        if (authData != null) {
            auth.setAuthorizationData(authData);
        }
    }

    public byte[] asn1Encode() throws KrbException {
        try {
            return auth.encode();
        } catch (IOException e) {
            throw new Asn1Exception(e);
        }
    }
}
