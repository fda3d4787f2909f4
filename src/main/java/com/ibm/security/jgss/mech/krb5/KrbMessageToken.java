/*
 * Chooses cryptographic parameters for Kerberos GSS per-message tokens, builds the matching
 * concrete token, and supplies the shared header format and fields that subclasses use. The
 * factories create and createStream pass the MessageProp QOP through selectParams to get a
 * Krb5Context2, then dispatch on its crypto type: types 2 and 5 get wrap tokens, type 4 gets RC4
 * tokens, and anything else raises BAD_QOP. Subclasses take input through update and produce
 * output through finish, and have writeHeader and parseHeader for the fixed prefix,
 * signing-algorithm and suffix layout. Token data and checksum can be read back only in token mode
 * 3.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

abstract class KrbMessageToken extends Token
{

    /**
     * Two bytes written first in every header and compared first by parseHeader.
     */
    protected static final byte HEADER_PREFIX[];
    /**
     * Four bytes written after the signing-algorithm bytes; parseHeader skips over them by length
     * only.
     */
    protected static final byte HEADER_SUFFIX[];
    protected int seqNumber;
    protected Krb5Context2 tokenParams;
    protected MessageProp msgProp;
    protected EncryptionKey key;
    protected boolean confidential;
    /**
     * Stays null unless the eight-argument constructor supplies it.
     */
    protected byte data[];
    protected byte checksum[];
    /**
     * The constructor accepts only 1, 2 or 3; the data and checksum accessors work only for 3.
     */
    protected int tokenMode;

    /**
     * Parameters are resolved before any token exists, so a null MessageProp or unknown QOP fails
     * here; for example, QOP 0 with an RC4-HMAC key yields crypto type 4 and an RC4MessageToken.
     */
    static KrbMessageToken create(int tokenMode, byte data[], int offset, int len, MessageProp msgProp, int seqNumber, boolean confidential, EncryptionKey key)
        throws GSSException
    {
        Krb5Context2 cryptoFlags = selectParamsForProp(msgProp, key);
        try
        {
            switch(cryptoFlags.getCryptoType())
            {
            default:
                break;

            case 2:
            case 5:
                return new WrapToken(tokenMode, data, offset, len, msgProp, seqNumber, confidential, key, cryptoFlags);

            case 4:
                return new RC4MessageToken(tokenMode, data, offset, len, msgProp, seqNumber, confidential, key, cryptoFlags);
            }
        }
        catch(GSSException ge)
        {
            throw ge;
        }
        // Reached only for crypto types other than 2, 4 and 5; the null return is reached only if
        // throwGSSException returns.
        I18NException.throwGSSException(GSSException.BAD_QOP, 0, strings[3], new Integer[] { cryptoFlags.getCryptoType() });
        return null;
    }

    /**
     * Same dispatch as create, but the chosen token reads its input from the stream, and the
     * failure uses a different message entry.
     */
    static KrbMessageToken createStream(int tokenMode, InputStream inputStream, MessageProp msgProp, int seqNumber, boolean confidential, EncryptionKey key)
        throws GSSException
    {
        Krb5Context2 cryptoFlags = selectParamsForProp(msgProp, key);
        try
        {
            switch(cryptoFlags.getCryptoType())
            {
            default:
                break;

            case 2:
            case 5:
                return new InputStreamWrapToken(tokenMode, inputStream, msgProp, seqNumber, confidential, key, cryptoFlags);

            case 4:
                return new RC4StreamMessageToken(tokenMode, inputStream, msgProp, seqNumber, confidential, key, cryptoFlags);
            }
        }
        catch(GSSException ge)
        {
            throw ge;
        }
        I18NException.throwGSSException(GSSException.BAD_QOP, 0, strings[4], new Integer[] { cryptoFlags.getCryptoType() });
        return null;
    }

    /**
     * Maps a QOP to a Krb5Context2 of QOP and seal algorithm: 2 gives 6, 4 gives 7, 5 gives 8. QOP
     * 0 is resolved from the key instead, and any other QOP raises BAD_QOP.
     */
    static Krb5Context2 selectParams(int qop, EncryptionKey key)
        throws GSSException
    {
        Krb5Context2 cryptoFlags = null;
        int sealAlgorithm = 0;
        if(qop == 0)
        {
            // QOP 0: derive the parameters from the key's encryption type
            if(key == null)
                I18NException.throwGSSException(GSSException.FAILURE, 0, strings[7]);
            int etype = key.getEType();
            // For example, etype 16 gives QOP 5 with seal algorithm 8, an RC4-HMAC etype gives 4
            // and 7, and every other etype falls back to 2 and 6.
            if(etype == 16)
            {
                sealAlgorithm = 8;
                qop = 5;
            } else
            if(EncryptedData.isRc4HMacEncType(etype))
            {
                sealAlgorithm = 7;
                qop = 4;
            } else
            {
                sealAlgorithm = 6;
                qop = 2;
            }
            cryptoFlags = new Krb5Context2(qop, sealAlgorithm);
            debug.out(6, strings[8] + cryptoFlags + strings[9] + etype);
            return cryptoFlags;
        }
        // An explicit QOP does not read the key, so key may be null on this path.
        if(qop == 5)
            sealAlgorithm = 8;
        else
        if(qop == 2)
            sealAlgorithm = 6;
        else
        if(qop == 4)
            sealAlgorithm = 7;
        else
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, strings[6], new Integer[] { qop });
        cryptoFlags = new Krb5Context2(qop, sealAlgorithm);
        debug.out(6, strings[5] + cryptoFlags);
        return cryptoFlags;
    }

    /**
     * Rejects a null msgProp before getQOP would be called on it.
     */
    private static Krb5Context2 selectParamsForProp(MessageProp msgProp, EncryptionKey key)
        throws GSSException
    {
        try
        {
            if(msgProp == null)
                I18NException.throwGSSException(GSSException.BAD_QOP, 0, strings[10]);
        }
        catch(GSSException ge)
        {
            throw ge;
        }
        return selectParams(msgProp.getQOP(), key);
    }

    /**
     * Checks run in a fixed order: mode, then key, then msgProp, then tokenParams, so the first
     * failing check decides the reported error. Fields are assigned only after every check passes.
     */
    protected KrbMessageToken(int tokenMode, MessageProp msgProp, int seqNumber, boolean confidential, EncryptionKey key, Krb5Context2 tokenParams)
        throws GSSException
    {
        this.confidential = true;
        data = null;
        checksum = null;
        if(tokenMode != 1 && tokenMode != 2 && tokenMode != 3)
            I18NException.throwGSSException(GSSException.FAILURE, 0, strings[11], new Integer[] { tokenMode });
        else
            this.tokenMode = tokenMode;
        try
        {
            if(key == null)
                I18NException.throwGSSException(GSSException.FAILURE, 0, strings[14]);
            if(msgProp == null)
                I18NException.throwGSSException(GSSException.BAD_QOP, 0, strings[12]);
            if(tokenParams == null)
                I18NException.throwGSSException(GSSException.BAD_QOP, 0, strings[13]);
        }
        catch(GSSException ge)
        {
            throw ge;
        }
        this.msgProp = msgProp;
        this.tokenParams = tokenParams;
        this.seqNumber = seqNumber;
        this.confidential = confidential;
        this.key = key;
        return;
    }

    protected KrbMessageToken(int tokenMode, MessageProp msgProp, int seqNumber, boolean confidential, EncryptionKey key, byte data[], byte checksum[], Krb5Context2 tokenParams)
        throws GSSException
    {
        // Delegating first keeps all validation ahead of storing data and checksum; the arrays are
        // kept as given.
        this(tokenMode, msgProp, seqNumber, confidential, key, tokenParams);
        this.data = data;
        this.checksum = checksum;
    }

    /**
     * Header length is the prefix plus the signing-algorithm bytes plus the suffix. With the two
     * signing bytes that parseHeader reads, that is 2 + 2 + 4 = 8 bytes.
     */
    protected byte[] getHeader()
        throws GSSException
    {
        byte serializedParams[] = tokenParams.getSignAlgorithmBytes();
        byte header[] = new byte[serializedParams.length + HEADER_PREFIX.length + HEADER_SUFFIX.length];
        System.arraycopy(HEADER_PREFIX, 0, header, 0, HEADER_PREFIX.length);
        System.arraycopy(serializedParams, 0, header, HEADER_PREFIX.length, serializedParams.length);
        System.arraycopy(HEADER_SUFFIX, 0, header, serializedParams.length + HEADER_PREFIX.length, HEADER_SUFFIX.length);
        return header;
    }

    protected void writeHeader(ByteArrayOutputStream out)
        throws GSSException
    {
        // A null stream raises IllegalArgumentException rather than a GSSException.
        if(out == null)
            I18NException.throwIllegalArgumentException(strings[17]);
        byte header[] = getHeader();
        out.write(header, 0, header.length);
    }

    /**
     * Reads a fixed layout: prefix at 0, signing algorithm at 2, suffix at 4, sequence number at 8
     * through 15, and the checksum from 16. Crypto type 5 takes a 20-byte checksum and other types
     * take 8, so the token must be at least 36 or 24 bytes long.
     */
    protected ParsedToken parseHeader(byte token[])
        throws Exception
    {
        // The first eight bytes are kept whole as the header in the result.
        byte header[] = new byte[8];
        System.arraycopy(token, 0, header, 0, 8);
        int offset = 0;
        byte hdr_pfx[] = new byte[HEADER_PREFIX.length];
        try
        {
            System.arraycopy(token, offset, hdr_pfx, 0, HEADER_PREFIX.length);
            if(!Arrays.equals(hdr_pfx, HEADER_PREFIX))
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, strings[1]);
        }
        catch(Exception ioe)
        {
            throw ioe;
        }
        offset += HEADER_PREFIX.length;
        byte signAlgBytes[] = new byte[2];
        System.arraycopy(token, offset, signAlgBytes, 0, 2);
        // The crypto type comes from the token bytes, not from this token's tokenParams.
        int cryptoType = Krb5Context2.parseSignAlgorithm(signAlgBytes);
        offset += 2;
        offset += HEADER_SUFFIX.length;
        byte seqNumber[] = new byte[8];
        System.arraycopy(token, offset, seqNumber, 0, 8);
        offset += 8;
        int checkSumLen = 0;
        // For example, a 30-byte token with crypto type 5 needs 16 + 20 = 36 bytes and fails the
        // check below.
        if(cryptoType == 5)
            checkSumLen = 20;
        else
            checkSumLen = 8;
        try
        {
            if(offset + checkSumLen > token.length)
                I18NException.throwGSSException(GSSException.FAILURE, 0, strings[2]);
        }
        catch(Exception ioe)
        {
            throw ioe;
        }
        byte checkSum[] = new byte[checkSumLen];
        System.arraycopy(token, offset, checkSum, 0, checkSumLen);
        return new ParsedToken(cryptoType, header, seqNumber, checkSum);
    }

    byte[] getTokenData()
        throws GSSException
    {
        // Only mode 3 exposes the data; other modes raise UNAVAILABLE with the mode in the
        // message.
        if(tokenMode == 3)
            return data;
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[15], new Integer[] { tokenMode });
        return null;
    }

    int getSeqNumber()
    {
        return seqNumber;
    }

    MessageProp getMessageProp()
    {
        return msgProp;
    }

    byte[] getChecksum()
        throws GSSException
    {
        // Same mode-3 gate as getTokenData, with its own message entry.
        if(tokenMode == 3)
            return checksum;
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[16], new Integer[] { tokenMode });
        return null;
    }

    int getChecksumLength()
        throws GSSException
    {
        // Gated on mode 3 like the other accessors; other modes raise UNAVAILABLE.
        if(tokenMode == 3)
            return data.length;
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, strings[0], new Integer[] { tokenMode });
        return -1;
    }

    /**
     * Each concrete token implements this to take input in pieces.
     */
    abstract void update(byte buffer[], int offset, int length)
        throws GSSException;

    /**
     * Each concrete token implements this to produce its result once input has been given.
     */
    abstract byte[] finish()
        throws GSSException;

    /**
     * Shared logger; selectParams writes the chosen parameters to it at level 6.
     */
    private static Debug debug = new Debug();
    /**
     * Message table indexed by the throw sites and debug calls above, filled by the static block.
     */
    private static final String strings[];

    static 
    {
        // the message strings are stored XOR-masked and unmasked on class load
        String as[] = {
            "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
        };
        // Each character is XORed with a mask chosen by its position modulo 5, and the result is
        // interned.
        for(int i = 0; i < as.length; i++)
        {
            char chars[] = as[i].toCharArray();
            for(int j = 0; j < chars.length; j++)
            {
                int mask;
                switch(j % 5)
                {
                case 0:
                    mask = 10;
                    break;

                case 1:
                    mask = 38;
                    break;

                case 2:
                    mask = 47;
                    break;

                case 3:
                    mask = 37;
                    break;

                default:
                    mask = 100;
                    break;
                }
                chars[j] = (char)(chars[j] ^ mask);
            }
            as[i] = new String(chars).intern();
        }
        strings = as;
        // Header constants are set after the message table, in the same static initializer.
        HEADER_PREFIX = (new byte[] {
            1, 1
        });
        HEADER_SUFFIX = (new byte[] {
            -1, -1, -1, -1
        });
    }
}
