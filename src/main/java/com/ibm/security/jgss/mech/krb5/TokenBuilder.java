/*
 * Computes an RFC 1964 or RFC 4757 token checksum over the 8 header bytes followed by the data.
 * process fills the checksum field and returns this, so build can return the checksum and matches
 * can compare against it. The algorithm comes from the crypto type in params; its qop is not read.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.krb5.EncryptionKey;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.kerby.kerberos.kerb.crypto.CheckSumHandler;
import org.apache.kerby.kerberos.kerb.type.base.CheckSumType;
import org.apache.kerby.kerberos.kerb.type.base.KeyUsage;
import org.ietf.jgss.GSSException;

/**
 * The checksum (SGN_CKSUM) of an RFC 1964 or RFC 4757 token over its 8 header bytes and
 * its data, by the sign algorithm: DES MAC MD5, HMAC MD5 (8 bytes) or HMAC SHA1 DES3 KD.
 */
class TokenBuilder {
    private final byte[] header;
    private final byte[] data;
    private final EncryptionKey key;
    private final Krb5Context2 params;
    private final boolean mic;
    /**
     * Null until process runs, so matches must follow process or build.
     */
    private byte[] checksum;

    /** {@code mic}: a MIC token (RC4 key usage 15), else a Wrap token (13). */
    TokenBuilder(byte[] header, byte[] data, EncryptionKey key, Krb5Context2 params, boolean mic) {
        this.header = header;
        this.data = data;
        this.key = key;
        this.params = params;
        this.mic = mic;
    }

    byte[] build() throws GSSException {
        return process().checksum;
    }

    TokenBuilder process() throws GSSException {
        byte[] input = new byte[header.length + data.length];
        System.arraycopy(header, 0, input, 0, header.length);
        System.arraycopy(data, 0, input, header.length, data.length);
        try {
            if (params.getCryptoType() == 2) {
                // RFC 1964 1.2.1.1: MD5, DES-CBC encrypted with a zero IV, the last 8 bytes
                Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
                des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "DES"), new IvParameterSpec(new byte[8]));
                checksum = Arrays.copyOfRange(des.doFinal(MessageDigest.getInstance("MD5").digest(input)), 8, 16);
            } else {
                // Every crypto type other than 2 and 5 takes the HMAC MD5 branch.
                boolean des3 = params.getCryptoType() == 5;
                byte[] sum = CheckSumHandler.checksumWithKey(des3 ? CheckSumType.HMAC_SHA1_DES3_KD : CheckSumType.HMAC_MD5_ARCFOUR,
                        input, key.getBytes(), KeyUsage.fromValue(des3 ? 23 : mic ? 15 : 13)).getChecksum();
                // The DES3 checksum keeps 20 bytes, while HMAC MD5 is cut to its first 8.
                checksum = Arrays.copyOf(sum, des3 ? 20 : 8);
            }
        } catch (GeneralSecurityException | org.apache.kerby.kerberos.kerb.KrbException e) {
            throw new GSSException(GSSException.FAILURE, 0, e.toString());
        }
        return this;
    }

    boolean matches(byte[] expected) {
        // MessageDigest.isEqual compares in a time that does not depend on where the bytes differ.
        return MessageDigest.isEqual(checksum, expected);
    }
}
