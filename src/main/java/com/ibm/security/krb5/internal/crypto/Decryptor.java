/*
 * Decrypts with Kerby's AES handler and keeps the plain text in the object, so callers run decrypt
 * first and then read decryptedData. Kerby failures are turned into GSSException.
 */
package com.ibm.security.krb5.internal.crypto;

import org.apache.kerby.kerberos.kerb.KrbErrorCode;
import org.apache.kerby.kerberos.kerb.KrbException;
import org.apache.kerby.kerberos.kerb.crypto.EncTypeHandler;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.ietf.jgss.GSSException;

/**
 * Undoes EncryptedData for AES keys (RFC 3962); the etype comes from the key length.
 */
public class Decryptor {

    /**
     * Overwritten by every successful decrypt; null before the first, and left unchanged when
     * decrypt throws.
     */
    private byte[] decrypted;

    /** A cipher text whose integrity check fails ends in BAD_MIC. */
    public void decrypt(byte[] cipher, byte[] key, byte[] ivec, int usage) throws GSSException {
        try {
            // A 32-byte key selects etype 18 (AES256); any other length selects etype 17 (AES128).
            EncTypeHandler handler = EncryptionHandler.getEncHandler(key.length == 32 ? 18 : 17);
            // A null ivec picks the overload without one.
            decrypted = ivec == null ? handler.decrypt(cipher, key, usage)
                    : handler.decrypt(cipher, key, ivec, usage);
        } catch (KrbException e) {
            // Every Kerby error other than an integrity failure becomes FAILURE, keeping Kerby's
            // message.
            throw new GSSException(e.getKrbErrorCode() == KrbErrorCode.KRB_AP_ERR_BAD_INTEGRITY
                    ? GSSException.BAD_MIC : GSSException.FAILURE, 0, e.getMessage());
        }
    }

    /** The plain text of the last decrypt. */
    public byte[] decryptedData(byte[] msg) {
        return decrypted;
    }
}
