/*
 * Encrypts plain text with a key at construction and keeps only the result: the cipher text, the
 * key's encryption type and its version number. The static tests sort encryption type numbers into
 * families for callers.
 */
package com.ibm.security.krb5;

import org.apache.kerby.kerberos.kerb.crypto.EncTypeHandler;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;

/**
 * Data encrypted with a Kerberos key for a key usage (RFC 3961); the cipher work is Kerby's.
 */
public class EncryptedData {

    private final int eType;
    private final Integer kvno;
    private final byte[] cipher;

    public EncryptedData(EncryptionKey key, byte[] plain, int usage) throws KrbException {
        this(key, plain, null, usage);
    }

    public EncryptedData(EncryptionKey key, byte[] plain, byte[] ivec, int usage) throws KrbException {
        // The type and kvno come from the key, so the result always records the key it was made
        // with; kvno may be null.
        eType = key.getEType();
        kvno = key.getKeyVersionNumber();
        try {
            EncTypeHandler handler = EncryptionHandler.getEncHandler(eType);
            // A null ivec selects the handler's encrypt without an IV, and a non-null one selects
            // the variant that takes it. An encryption type Kerby does not know fails in
            // getEncHandler and surfaces as KrbException.
            cipher = ivec == null ? handler.encrypt(plain, key.getBytes(), usage)
                    : handler.encrypt(plain, key.getBytes(), ivec, usage);
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            throw new KrbException(e);
        }
    }

    /** The cipher text. */
    public byte[] getBytes() {
        return cipher.clone();
    }

    public int getEType() {
        return eType;
    }

    public Integer getKeyVersionNumber() {
        return kvno;
    }

    /** des-cbc-crc, des-cbc-md4, des-cbc-md5 (RFC 3961). */
    public static boolean isDesEncType(int eType) {
        return eType == 1 || eType == 2 || eType == 3;
    }

    /** rc4-hmac, rc4-hmac-exp (RFC 4757). */
    public static boolean isRc4HMacEncType(int eType) {
        return eType == 23 || eType == 24;
    }
}
