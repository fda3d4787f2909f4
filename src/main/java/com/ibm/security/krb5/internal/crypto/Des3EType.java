/*
 * Provides triple-DES Kerberos encryption with an HMAC-SHA1 integrity check, plus key derivation
 * and password-to-key conversion. encrypt derives an encryption key and an integrity key from the
 * base key and the usage number. It prefixes a random confounder, zero-pads to whole 8-byte
 * blocks, encrypts with des3encrypt, and appends an HMAC of the unencrypted buffer. decrypt
 * reverses these steps, checks the HMAC and stores the plaintext in an instance field that
 * decryptedData returns afterwards. deriveKey encrypts a folded constant repeatedly to collect 21
 * bytes, and makeKey expands them to a 24-byte key; stringToKey feeds a password through the same
 * two steps.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.util.PlatformCheck;

import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class Des3EType extends EncryptionType {

    @Override
    public final byte[] decryptedData(byte[] msg) { return decrypted; }

    @Override
    public final void decrypt(byte[] cipher, byte[] key)
        throws KrbApErrException, KrbCryptoException {

        // Decryption here always needs a usage number, so overloads without one only throw.
        I18NException.throwUnsupportedOperationException(en_US[1]);
    }

    @Override
    public final void decrypt(byte[] cipher, byte[] key, byte[] ivec)
        throws KrbApErrException, KrbCryptoException {

        I18NException.throwUnsupportedOperationException(en_US[25]);
    }

    @Override
    public final void decrypt(byte[] cipher, byte[] key, int usage)
        throws KrbApErrException, KrbCryptoException {

        // A null ivec is replaced by the all-zero IV inside the four-argument overload.
        decrypt(cipher, key, null, usage);
    }

    @Override
    public final void decrypt(byte[] cipher, byte[] key, byte[] ivec, int usage)
        throws KrbApErrException, KrbCryptoException {
        if (Krb5Debug.on(debug)) {
            Krb5Debug krb5dbg =
                new Krb5Debug(en_US[9] + Thread.currentThread().getName() +
                              en_US[2]);
            krb5dbg.out(debug, DES3 + en_US[3] + usage);
        }
        // Checks run in order: data and key not null, key exactly 24 bytes, then ivec (if given)
        // exactly 8 bytes.
        checkInputs(cipher, key, ivec, usage);
        // The trailing 20 bytes are the HMAC, so anything shorter cannot hold one.
        if (cipher.length < SHA1_DIGEST_SIZE) {
            I18NException.throwIllegalArgumentException(en_US[4]);
        }

        // Input is E(confounder | msg | pad) followed by HMAC-SHA1(confounder | msg | pad)

        byte[] checksum =  null;
        byte[] encrypted = null;
        byte[] confounded = null;
        byte[] k =         null;
        byte[] Ke =        null;
        byte[] Ki =        null;

        if (ivec == null) {
            ivec = ZERO_IV;
        }
        try {
            // Builds the 5-byte derivation constant: the usage number big-endian in bytes 0 to 3,
            // then a purpose byte in byte 4. For usage 3 this is 00 00 00 03 followed by
            // KD_ENCRYPTION.
            k = new byte[5];
            intToBytesMSBF(usage, k);

            // For a 44-byte input, the first 24 bytes are ciphertext and the last 20 are the
            // checksum.
            encrypted = new byte[cipher.length - SHA1_DIGEST_SIZE];
            System.arraycopy(
                             cipher, 0, encrypted, 0, encrypted.length);

            k[4] = KD_ENCRYPTION;
            Ke = deriveKey(key, k);

            confounded = des3encrypt(encrypted, ivec, Ke, Cipher.DECRYPT_MODE);

            checksum = new byte[20];
            System.arraycopy(
                             cipher, encrypted.length, checksum, 0, checksum.length);

            // The same buffer k is reused; overwriting only byte 4 turns the encryption constant
            // into the integrity constant, so Ke and Ki differ only in that byte.
            k[4] = KD_INTEGRITY;
            Ki = deriveKey(key, k);

            // The HMAC covers the decrypted confounder, message and padding, not the ciphertext,
            // matching what encrypt computes.
            byte[] computed = hmacSha1(confounded, Ki);

            if (! Arrays.equals(computed, checksum)) {
                if (Krb5Debug.on(debug)) {
                    Krb5Debug krb5dbg =
                        new Krb5Debug(en_US[13] + Thread.currentThread().getName() +
                                      en_US[10]);
                    krb5dbg.out(debug, DES3 + en_US[7]);
                    krb5dbg.out(debug,
                                DES3 + en_US[5] + 
                                new HexDumpEncoder().
                                encodeBuffer(checksum));
                }
                // A checksum mismatch is reported as a Kerberos error code, and no plaintext is
                // stored.
                throw new KrbApErrException(31);
            }
            if (confounded.length < confounderSize()) {
                throw new KrbApErrException(31,
                                            en_US[12], null);
            }
                        
            // Only the confounder is dropped; any zero padding that encrypt added stays. For
            // example, 24 decrypted bytes give 16 bytes here: a 13-byte message followed by 3 zero
            // bytes.
            decrypted = new byte[confounded.length - confounderSize()];
            System.arraycopy(confounded, confounderSize(), decrypted, 0, decrypted.length);
            if (Krb5Debug.on(debug)) {
                Krb5Debug krb5dbg =
                    new Krb5Debug(en_US[6] + Thread.currentThread().getName() + 
                                  en_US[8]);
                krb5dbg.out(debug, DES3 + en_US[11]);
                krb5dbg.out(debug, decrypted);
            }
        } catch (KrbCryptoException e) {
            throw e;
        } catch (Exception e) {
            // Any other failure, including errors from the JCE, is wrapped as a KrbCryptoException
            // carrying the original message.
            throw new KrbCryptoException(e.toString(), true);
        } finally {
            // Derived keys are zeroed on every exit path, whether the call succeeds or throws.
            if (Ke != null) {
                Arrays.fill(Ke, (byte)0);
            }
            if (Ki != null) {
                Arrays.fill(Ki, (byte)0);
            }
        }
    }

    @Override
    public final byte[] encrypt(byte[] plain, byte[] key)
        throws KrbCryptoException {

        // As with decrypt, encryption without a usage number is not offered; the return only
        // satisfies the compiler.
        I18NException.throwUnsupportedOperationException(en_US[0]);
        return null;
    }

    @Override
    public final byte[] encrypt(byte[] plain, byte[] key, byte[] ivec)
        throws KrbCryptoException {

        I18NException.throwUnsupportedOperationException(en_US[26]);
        return null;
    }

    @Override
    public final byte[] encrypt(byte[] plain, byte[] key, int usage)
        throws KrbCryptoException {
        return encrypt(plain, key, null, usage);
    }

    @Override
    public final byte[] encrypt(byte[] plain, byte[] key, byte[] ivec, int usage)
        throws KrbCryptoException {
        if (Krb5Debug.on(debug)) {
            Krb5Debug krb5dbg =
                new Krb5Debug(en_US[37] + Thread.currentThread().getName() +
                              en_US[38]);
            krb5dbg.out(debug, DES3 + en_US[34] + usage);
        }
        checkInputs(plain, key, ivec, usage);

        // Output is E(confounder | msg | pad) followed by HMAC-SHA1(confounder | msg | pad)

        byte[] checksum =  null;
        byte[] encrypted = null;
        byte[] k =         null;
        byte[] Ke =        null;
        byte[] Ki =        null;

        if (ivec == null) {
            ivec = ZERO_IV;
        }
        try {
            k = new byte[5];
            intToBytesMSBF(usage, k);

            // Both derived keys are built before any data is touched, using the same 5-byte layout
            // as decrypt.
            k[4] = KD_ENCRYPTION;
            Ke = deriveKey(key, k);
            k[4] = KD_INTEGRITY;
            Ki = deriveKey(key, k);

            // The pad length brings the message up to a multiple of 8. Example: a 13-byte message
            // gives 13 % 8 = 5 and pad = 3, so the buffer is 8 + 13 + 3 = 24 bytes. An empty or
            // block-aligned message gets no pad.
            int pad = 0;
            int tmpLength = plain.length % blockSize();
            if (tmpLength != 0) {
                pad = blockSize() - tmpLength;
            }
            // A fresh random confounder of one block makes identical messages encrypt to different
            // ciphertexts.
            byte[] confounder = ConfounderGenerator.generate(confounderSize());

            byte[] confounded = new byte[confounder.length + plain.length + pad];
            System.arraycopy(confounder, 0, confounded, 0, confounder.length);
            System.arraycopy(plain, 0, confounded, confounder.length, plain.length);
            if (pad != 0) {
                // The pad bytes are already zero from array creation; this fill sets them
                // explicitly.
                Arrays.fill(confounded, confounder.length + plain.length, confounded.length, (byte)0x0);
            }

            encrypted = des3encrypt(confounded, ivec, Ke, Cipher.ENCRYPT_MODE);

            // The HMAC is taken over the unencrypted buffer, so decrypt must decrypt before it can
            // verify.
            checksum = hmacSha1(confounded, Ki);

            // The result is ciphertext followed by 20 HMAC bytes; the 24-byte example gives 44
            // bytes.
            byte[] output = new byte[encrypted.length + checksum.length];
            System.arraycopy(encrypted, 0, output, 0, encrypted.length);
            System.arraycopy(checksum, 0, output, encrypted.length, checksum.length);
            if (Krb5Debug.on(debug)) {
                Krb5Debug krb5dbg =
                    new Krb5Debug(en_US[36] + Thread.currentThread().getName() + 
                                  en_US[33]);
                krb5dbg.out(debug, DES3 + en_US[35]);
                krb5dbg.out(debug, output);
            }
            
            return output;

        } catch (KrbCryptoException e) {
            throw e;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        } finally {
            if (Ke != null) {
                Arrays.fill(Ke, (byte)0);
            }
            if (Ki != null) {
                Arrays.fill(Ki, (byte)0);
            }
        }
    }//end encrypt

    /**
     * Shared by encrypt and decrypt. A null ivec passes here because the callers substitute the
     * zero IV.
     */
    private void checkInputs(byte[] data, byte[] key, byte[] ivec, int usage) {
        if (data == null) {
            I18NException.throwIllegalArgumentException(en_US[45]);
        }

        if (key == null) {
            I18NException.throwIllegalArgumentException(en_US[43]);
        }

        if (key.length != keySize()) {
            I18NException.throwIllegalArgumentException(en_US[44],
                                  new Integer[] {keySize(), key.length});
        }

        if ((ivec != null) && (ivec.length != BLOCK_SIZE)) {
            I18NException.throwIllegalArgumentException(en_US[42],
                                  new Integer[] {BLOCK_SIZE, ivec.length});
        }
    }

    /**
     * Runs one complete cipher operation in the given mode with a single doFinal. deriveKey and
     * both directions of the data path use it. A null ivec means the all-zero IV, and every
     * exception comes out as a KrbCryptoException.
     */
    public static final byte[] des3encrypt(byte[] inBytes, byte[] ivec, byte[] key, int encryptMode)
        throws KrbCryptoException {
        try {
            Cipher mycipher = Cipher.getInstance(en_US[22]);
            SecretKeySpec myKey = new SecretKeySpec(key, en_US[20]);

            if (null == ivec) {
                ivec = ZERO_IV;
            }
            // A fixed IV is supplied, so the SecureRandom argument does not choose the IV here.
            mycipher.init(encryptMode, myKey, new IvParameterSpec(ivec), new SecureRandom());

            byte[] myMsg = mycipher.doFinal(inBytes);
            if (Krb5Debug.on(debug)) {
                Krb5Debug krb5dbg =
                    new Krb5Debug(en_US[24] + Thread.currentThread().getName() + 
                                  en_US[23]);
                krb5dbg.out(debug, DES3 + en_US[21]);
                krb5dbg.out(debug, myMsg);
            }

            return myMsg;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
    }

    /**
     * Returns the 20-byte HMAC of msg under key Ki. Any other length from the provider is rejected
     * rather than passed on.
     */
    static final byte[] hmacSha1(byte[] msg, byte[] Ki)
        throws KrbCryptoException {
        byte[] hmac = null;
        try {
            Mac mac = Mac.getInstance(en_US[18]);
            mac.init(new SecretKeySpec(Ki, en_US[19]));
            mac.update(msg);
            hmac = mac.doFinal();

        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }
        if (hmac.length != SHA1_DIGEST_SIZE) {
                throw new KrbCryptoException(en_US[15],
                                             new Integer[] {hmac.length,
                                             SHA1_DIGEST_SIZE});
            }
        if (Krb5Debug.on(debug)) {
            Krb5Debug krb5dbg =
                new Krb5Debug(en_US[14] + Thread.currentThread().getName() + 
                              en_US[16]);
            krb5dbg.out(debug, DES3 + en_US[17]);
            krb5dbg.out(debug, hmac);
        }

        return hmac;
    }

    /* convert int into byte array in MSBF (Most Significant Byte First)
     * order
     */
    static final void intToBytesMSBF(int value, byte[] buffer) {
        // Unsigned shifts take each byte from most to least significant; 0x01020304 gives 01 02 03
        // 04. Only the first four slots of buffer are written, so a 5-byte buffer keeps its last
        // byte.
        buffer[0] = (byte)(value >>> 24);
        buffer[1] = (byte)(value >>> 16);
        buffer[2] = (byte)(value >>> 8);
        buffer[3] = (byte)value;
    }

    /* convert int into byte array in MSBF (Most Significant Byte First)
     * order
     */
    private static final byte[] intToBytesMSBF(int value) {

        // Same encoding as the two-argument form, but into a new 4-byte array used by
        // deriveKey(byte[], int).
        byte[] tmp = new byte[4];
        tmp[0] = (byte)(value >>> 24);
        tmp[1] = (byte)(value >>> 16);
        tmp[2] = (byte)(value >>> 8);
        tmp[3] = (byte)value;
        return tmp;
    }

    public static final byte[] stringToKey(String pass)
        throws KrbCryptoException {

        if (pass == null) {
            I18NException.throwIllegalArgumentException(en_US[48]);
        }

        // The password characters are n-folded to 21 bytes, expanded to a 24-byte key, then passed
        // through deriveKey with the KERBEROS constant.
        return deriveKey(makeKey(new NFold(pass).fold(NFOLD_SIZE)), KERBEROS);
    }

    public static final byte[] stringToKey(String pass, String salt)
        throws KrbCryptoException {
        try {
            // The salt is simply appended to the password; a null salt means the password alone is
            // used.
            if (salt != null) {
                return stringToKey(pass + salt);
            }
        } catch (KrbCryptoException e) {
            throw e;
        }
        return stringToKey(pass);
    }

    public static final byte[] deriveKey(byte[] key, String constant)
        throws KrbCryptoException {

        try {
            if (constant == null) {
                I18NException.throwIllegalArgumentException(en_US[41]);
            }
        } catch (Exception e) {
            throw e;
        }
        byte[] constantBytes = null;
        try {
            // The character encoding used for the constant depends on the platform check. If that
            // encoding fails, the JVM default charset is used instead.
            if (PlatformCheck.isWindowsPlatform()) {
                constantBytes = constant.getBytes(en_US[40]);
            } else {
                constantBytes = constant.getBytes(en_US[39]);
            }
        } catch (Exception e) {
            constantBytes = constant.getBytes();
        }
        return deriveKey(key, constantBytes);
    }

    public static final byte[] deriveKey(byte[] key, int usage)
        throws KrbCryptoException {

        // The 4-byte constant is not 8 bytes long, so deriveKey n-folds it to one block first.
        return deriveKey(key, intToBytesMSBF(usage));
    }

    public static final byte[] deriveKey(byte[] baseKey, byte[] derivationConstant)
        throws KrbCryptoException {

        if (baseKey == null) {
            I18NException.throwIllegalArgumentException(en_US[31]);
        }

        if (derivationConstant == null) {
            I18NException.throwIllegalArgumentException(en_US[32]);
        }

        // Only 24-byte base keys are accepted, because des3encrypt uses the key directly as the
        // cipher key.
        if (baseKey.length != KEY_SIZE) {
            I18NException.throwIllegalArgumentException(en_US[30],
                                  new Integer[] {KEY_SIZE,
                                                 baseKey.length});
        }

        byte[] derivedRandomBits = null;
        byte[] randomBits = new byte[NFOLD_SIZE];
        byte[] derivedKey = null;
        byte[] ivec = null;
        byte[] pString = null;

        // A constant of exactly 8 bytes is used as is; any other length, such as the 5-byte usage
        // constants, is n-folded to 8 bytes.
        if (derivationConstant.length == BLOCK_SIZE) {
            pString = new byte[BLOCK_SIZE];
            System.arraycopy(derivationConstant, 0, pString, 0, BLOCK_SIZE);
        } else {
            pString =
                new NFold(derivationConstant).fold(BLOCK_SIZE);
        }
        int blockSize = BLOCK_SIZE;
        int produced = 0;

        // Each pass encrypts the current block and keeps its output. With 21 bytes needed and 8
        // per pass: pass one fills bytes 0-7, pass two fills 8-15, and pass three sees 21 - 16 = 5
        // <= 8, copies 5 bytes to 16-20 and stops.
        while (produced < NFOLD_SIZE) {
            produced += blockSize;
            ivec = null;

            derivedRandomBits = des3encrypt(pString, ivec, baseKey, Cipher.ENCRYPT_MODE);
            if (NFOLD_SIZE - (produced - blockSize) <= blockSize) {
                System.arraycopy(derivedRandomBits, 0, 
                                 randomBits, 
                                 produced - blockSize,  
                                 NFOLD_SIZE - (produced - blockSize));
                break;
            } else {
                System.arraycopy(derivedRandomBits, 0,
                                 randomBits, 
                                 produced - blockSize,
                                 blockSize);
            
                // The output just produced becomes the input for the next pass, chaining the
                // blocks.
                System.arraycopy(derivedRandomBits, 0, pString, 0, blockSize);
            }

        }
        // The working buffers are cleared before the key is built; randomBits is passed on to
        // makeKey.
        Arrays.fill(pString, (byte)0);
        Arrays.fill(derivedRandomBits, (byte)0);
        derivedKey = makeKey(randomBits);
        if (Krb5Debug.on(debug)) {
            Krb5Debug krb5dbg =
                new Krb5Debug(en_US[27] + Thread.currentThread().getName() + 
                              en_US[28]);
            krb5dbg.out(debug, DES3 + en_US[29]);
        }

        return derivedKey;
    }

    /**
     * Expands 21 bytes to a 24-byte key in three groups of seven: each group fills bytes i*8 to
     * i*8+6, and byte i*8+7 is built from the lowest bit of each of those seven.
     */
    private static final byte[] makeKey(byte[] randomBits) {

        if (randomBits == null) {
            I18NException.throwIllegalArgumentException(en_US[46]);
        }
        if (randomBits.length != NFOLD_SIZE) {
            I18NException.throwIllegalArgumentException(en_US[47],
                                  new Integer[] {randomBits.length,
                                                 NFOLD_SIZE});
        }

        byte[] key = new byte[KEY_SIZE];

        for (int i = 0; i < 3; i++) {
            System.arraycopy(randomBits, i*7, key, i*8, 7);

            // Fill the eighth byte from the low bits of the other seven,
            // then adjust the parity of the block
            key[i*8+7] = (byte)(
                    ((key[i*8]&0xff&1) << 1|
                     (key[i*8+1]&0xff&1) << 2|
                     (key[i*8+2]&0xff&1) << 3|
                     (key[i*8+3]&0xff&1) << 4|
                     (key[i*8+4]&0xff&1) << 5|
                     (key[i*8+5]&0xff&1) << 6|
                     (key[i*8+6]&0xff&1) << 7));
            DesKeyParity.setParity(key, i*8);
        }

        return key;
    }

    @Override
    public int eType() { return 16; }

    @Override
    public int keyType() { return 16; }

    @Override
    public int keySize() { return KEY_SIZE; }

    @Override
    public int blockSize() { return BLOCK_SIZE; }

    @Override
    public int confounderSize() { return BLOCK_SIZE; }

    /**
     * This type supplies no standalone checksum through these overrides: the type and size are -1
     * and calculateChecksum returns null; integrity comes only from the HMAC in encrypt.
     */
    @Override
    public int checksumType() { return -1; }

    @Override
    public int checksumSize() { return -1; }

    @Override
    public byte[] calculateChecksum(byte[] base, int usage)
        throws KrbCryptoException {

        return null;
    }

    @Override
    public int minimumPadSize() { return 0; }

    /**
     * Written only by a successful decrypt. One instance therefore holds one result at a time, and
     * a later decrypt on the same instance replaces it.
     */
    private byte[] decrypted = null;

    /**
     * Usage numbers for callers to pass as usage. The methods here accept any int and do not check
     * it against this list.
     */
    public static final int KD_AS_REQ_PA_ENC_TS    =  1;
    public static final int KD_KDC_REP_TICKET      =  2;
    public static final int KD_AS_REP_ENCPART      =  3;
    public static final int KD_TGS_REQ_AD_SESSKEY =   4;
    public static final int KD_TGS_REQ_AD_SUBKEY   =  5;
    public static final int KD_TGS_REQ_AUTH_CKSUM =   6;
    public static final int KD_TGS_REQ_AUTH        =  7;
    public static final int KD_TGS_REP_ENCPART_SESSKEY=8;
    public static final int KD_TGS_REP_ENCPART_SUBKEY =9;
    public static final int KD_AP_REQ_AUTH_CKSUM   = 10;
    public static final int KD_AP_REQ_AUTH         = 11;
    public static final int KD_AP_REP_ENCPART      = 12;
    public static final int KD_KRB_PRIV_ENCPART    = 13;
    public static final int KD_KRB_CRED_ENCPART    = 14;
    public static final int KD_KRB_SAFE_CKSUM     =  15;
    public static final int KD_APP_DATA_ENCRYPT    = 16;
    public static final int KD_APP_DATA_CKSUM     =  17;
    public static final int KD_KRB_ERROR_CKSUM    =  18;
    public static final int KD_AD_KDCISSUED_CKSUM  = 19;
    public static final int KD_AD_MTE =              20;
    public static final int KD_AD_ITE =              21;
    public static final int KD_GSS_DES_WRAP =        22;
    public static final int KD_GSS_DES_MIC =         23;
    public static final int KD_GSS_DES_SEQ =         24;

    private static final byte[] KERBEROS  = new byte[] {};
    /**
     * Byte 4 of the 5-byte derivation constant; decrypt and encrypt use the encryption and
     * integrity values to split one base key into two keys.
     */
    public static final byte KD_CHECKSUM     =  -103; //0x99;
    public static final byte KD_ENCRYPTION   =  -86; //0xaa;
    public static final byte KD_INTEGRITY    =   85; //0x55;

    public static final int KEY_SIZE = 24;
    /**
     * Number of random bytes gathered by deriveKey; three groups of seven give the 24-byte key in
     * makeKey.
     */
    public static final int NFOLD_SIZE = 21;
    public static final int BLOCK_SIZE = 8;
    /**
     * Used whenever a caller passes a null IV, so encrypt and decrypt line up as long as both
     * leave it null.
     */
    private static final byte[] ZERO_IV = new byte[] {0, 0, 0, 0, 0, 0, 0, 0};
    public static final int SHA1_DIGEST_SIZE = 20;
    /**
     * Prefix for the debug output lines written by the methods above.
     */
    private static String DES3;

    private static final int debug = Krb5Debug.CRYPTO;
    private static final String en_US[]; 
    static {
        en_US = new String[] {
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        };
        DES3 = decode("");
    }

    // Strings are stored masked by XOR with a repeating five-value key
    private static String decode(String s) {
        char[] cs = s.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            int mask;
            // The mask repeats every five characters, so indexes 0, 5 and 10 use the same value.
            // XOR undoes itself, so applying the routine twice returns the input.
            switch (i % 5) {
                case 0:
                    mask = 92;
                    break;
                case 1:
                    mask = 113;
                    break;
                case 2:
                    mask = 110;
                    break;
                case 3:
                    mask = 79;
                    break;
                default:
                    mask = 58;
                    break;
            }
            cs[i] = (char) (cs[i] ^ mask);
        }
        // Interning returns the canonical pooled copy, so equal decoded strings share one
        // instance.
        return new String(cs).intern();
    }
}
