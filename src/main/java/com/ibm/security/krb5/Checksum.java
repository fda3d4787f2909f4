/*
 * Carries a checksum type and value, either taken as given or computed with a key by Kerby's
 * handler for that type. Values are copied on the way in and on the way out, so callers cannot
 * change the stored bytes.
 */
package com.ibm.security.krb5;

import org.apache.kerby.kerberos.kerb.crypto.CheckSumHandler;

/**
 * A Kerberos checksum: its type and value; the keyed form is computed by Kerby (RFC 3961).
 */
public class Checksum {

    private final int type;
    private final byte[] value;

    public Checksum(byte[] value, int type) {
        this.value = value.clone();
        this.type = type;
    }

    public Checksum(int type, byte[] data, EncryptionKey key, int usage) throws KrbException {
        this.type = type;
        try {
            // Kerby picks the handler by the numeric type and keys it with the key bytes and key
            // usage; Kerby's own KrbException is rewrapped as this package's.
            value = CheckSumHandler.getCheckSumHandler(type).checksumWithKey(data, key.getBytes(), usage);
        } catch (org.apache.kerby.kerberos.kerb.KrbException e) {
            throw new KrbException(e);
        }
    }

    public int getType() {
        return type;
    }

    public byte[] getBytes() {
        return value.clone();
    }
}
