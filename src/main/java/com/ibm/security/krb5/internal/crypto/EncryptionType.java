/*
 * Abstract contract for one encryption type. Encrypt and decrypt come in overloads with and
 * without an initial vector and a key usage. Further methods report the numbers and sizes that
 * callers need to build and check messages. Subclasses supply every method.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.internal.KrbApErrException;

/**
 * The operations and sizes of a Kerberos encryption type (RFC 3961).
 */
public abstract class EncryptionType {

	public abstract byte[] decryptedData(byte[] msg);

	/**
	 * Decrypt returns nothing, so the plain text is read afterwards through decryptedData; the
	 * overloads differ only in whether an ivec and a key usage are given.
	 */
	public abstract void decrypt(byte[] cipher, byte[] key)
			throws KrbApErrException, KrbCryptoException;

	public abstract void decrypt(byte[] cipher, byte[] key, byte[] ivec)
			throws KrbApErrException, KrbCryptoException;

	public abstract void decrypt(byte[] cipher, byte[] key, int usage)
			throws KrbApErrException, KrbCryptoException;

	public abstract void decrypt(byte[] cipher, byte[] key, byte[] ivec, int usage)
			throws KrbApErrException, KrbCryptoException;

	/**
	 * Encrypt returns the cipher text directly, in the same four overloads as decrypt.
	 */
	public abstract byte[] encrypt(byte[] plain, byte[] key) throws KrbCryptoException;

	public abstract byte[] encrypt(byte[] plain, byte[] key, byte[] ivec) throws KrbCryptoException;

	public abstract byte[] encrypt(byte[] plain, byte[] key, int usage) throws KrbCryptoException;

	public abstract byte[] encrypt(byte[] plain, byte[] key, byte[] ivec, int usage)
			throws KrbCryptoException;

	/**
	 * These getters give the etype and key type numbers and the byte sizes that callers use to lay
	 * out and check messages.
	 */
	public abstract int eType();

	public abstract int keyType();

	public abstract int keySize();

	public abstract int blockSize();

	public abstract int confounderSize();

	public abstract int checksumType();

	public abstract int checksumSize();

	public abstract byte[] calculateChecksum(byte[] base, int usage) throws KrbCryptoException;

	public abstract int minimumPadSize();
}
