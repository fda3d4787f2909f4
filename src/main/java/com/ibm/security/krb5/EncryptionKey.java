/*
 * Holds key bytes with their encryption type and optional version number. The bytes are copied in
 * and out, so a returned array cannot change the key.
 */
package com.ibm.security.krb5;

/**
 * A Kerberos encryption key: the key bytes, its type (the encryption type) and key version number.
 */
public class EncryptionKey {

    private final byte[] keyValue;
    private final int keyType;
    private final Integer kvno;

    public EncryptionKey(byte[] key, int keyType, Integer kvno) {
        this.keyValue = key.clone();
        this.keyType = keyType;
        this.kvno = kvno;
    }

    /**
     * Returns the same value as getKeyType, because the key type and the encryption type are one
     * number here.
     */
    public int getEType() {
        return keyType;
    }

    public int getKeyType() {
        return keyType;
    }

    public byte[] getBytes() {
        return keyValue.clone();
    }

    public Integer getKeyVersionNumber() {
        return kvno;
    }
}
