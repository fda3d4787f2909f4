/*
 * Builds and checks wrap tokens that carry a message together with a keyed checksum, an encrypted
 * sequence number and a body that may be encrypted. The token mode set at construction decides
 * which calls work: encode outputs mode 1 tokens, decode unpacks mode 2 tokens into a new mode 3
 * token, and getPayload returns the data of a mode 3 token. Both directions work on the same block
 * of token id, header, eight-byte confounder, payload and one pad byte. Encode takes a MAC over
 * that block and then seals it; parseWrapped unseals it and recomputes the MAC to compare.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.GSSUtil;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.internal.crypto.ConfounderGenerator;
import com.ibm.security.krb5.internal.crypto.CryptoUtil;
import com.ibm.security.krb5.internal.crypto.EncryptionCipher;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import javax.crypto.Mac;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5WrapToken2 extends WrapToken2
{

    /**
     * Takes a slice of data; if the slice is not the whole array it is copied, so payloadOffset
     * becomes 0 and payload.length equals payloadLength. For example, length 10, offset 2 and
     * length 5 give a five-byte copy, while offset 2 and length 9 fail because only 8 bytes
     * remain.
     */
    protected Krb5WrapToken2(int tokenMode, byte data[], int offset, int length, MessageProp prop, int seqNum,
            boolean conf, EncryptionKey sessionKey, Krb5Context2 context)
        throws GSSException
    {
        super(tokenMode, prop, seqNum, conf, sessionKey, context);
        if(data == null)
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0]);
        payload = data;
        payloadOffset = offset;
        payloadLength = length;
        if(offset != 0 || data.length - offset != length)
        {
            if(data.length - offset < length)
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1], new Integer[] {
                    data.length, offset, length
                });
            byte copy[] = new byte[length];
            System.arraycopy(data, offset, copy, 0, length);
            payload = copy;
            payloadOffset = 0;
        }
        // A mode 3 token keeps its own copy of the slice, and getPayload returns that copy.
        if(tokenMode == 3)
        {
            wrappedData = new byte[payloadLength];
            System.arraycopy(payload, payloadOffset, wrappedData, 0, payloadLength);
        }
    }

    /**
     * Used by subclasses that obtain the token bytes another way, such as from a stream; payload
     * stays null here.
     */
    protected Krb5WrapToken2(int tokenMode, MessageProp prop, int seqNum, boolean conf, EncryptionKey sessionKey,
            Krb5Context2 context)
        throws GSSException
    {
        super(tokenMode, prop, seqNum, conf, sessionKey, context);
    }

    @Override
    byte[] getPayload()
        throws GSSException
    {
        // Only a mode 3 token, such as one built by parseWrapped, holds unwrapped data; other
        // modes raise FAILURE through throwGSSException.
        if(tokenMode == 3)
            return wrappedData;
        else
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[16], new Integer[] {
                tokenMode
            });
        return null;
    }

    @Override
    byte[] encode()
        throws GSSException
    {
        if(tokenMode != 1)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[14], new Integer[] {
                tokenMode
            });
            return null;
        }
        try
        {
            if(debug.on(6))
            {
                debug.out(6, messages[9] + payloadLength + messages[10] + payloadOffset + messages[12]);
                debug.out(6, payload);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte header[] = encodeHeader();
            // Sized with payload.length, which matches payloadLength because the constructor
            // copies any partial slice; the last byte is the pad set to 1.
            byte plain[] = new byte[tokenId.length + header.length + 8 + payload.length + 1];
            int i = 0;
            System.arraycopy(tokenId, 0, plain, i, tokenId.length);
            i += tokenId.length;
            System.arraycopy(header, 0, plain, i, header.length);
            i += header.length;
            System.arraycopy(ConfounderGenerator.generate(8), 0, plain, i, 8);
            i += 8;
            System.arraycopy(payload, payloadOffset, plain, i, payloadLength);
            i += payloadLength;
            plain[i] = 1;

            // The checksum covers the whole block, including token id and header, so a changed
            // header also fails the comparison in parseWrapped.
            byte[] checksum = computeMac(key, plain);

            KeyedChecksum keyedChecksum = new KeyedChecksum(confidential, checksum, key);
            // The KeyedChecksum is built from the checksum, so the sequence number can only be
            // encrypted after computeMac has run.
            byte[] encryptedSeq = keyedChecksum.encryptSequenceNumber(sequenceNumber);
            byte[] sealed = null;

            // Without RFC 2478 behaviour the plain sequence number seeds the sealing key
            if(!GSSUtil.is2478Behavior())
            {
                byte[] seq = new byte[4];
                Token.writeInt(sequenceNumber, seq);
                sealed = sealPayload(key, seq, plain, msgProp.getPrivacy());
            } else {
                // parseWrapped makes the same choice on is2478Behavior; if the two sides differ,
                // the derived sealing keys differ and unsealing fails.
                sealed = sealPayload(key, encryptedSeq, plain, msgProp.getPrivacy());
            }

            // sealPayload drops the first 12 bytes of the block, and the result must be exactly
            // confounder, payload and pad, for example 29 bytes for a 20-byte payload; any other
            // length raises FAILURE.
            int j = 8 + payload.length + 1;
            if(sealed.length != j)
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages[11], new Integer[] {
                    sealed.length, j
                });
            // Body order is header, encrypted sequence number, checksum, sealed data; encodeToken
            // then wraps the whole body.
            out.write(header);
            out.write(encryptedSeq);
            out.write(checksum);
            out.write(sealed);
            return encodeToken(out.toByteArray());
        }
        catch(GSSException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[13], new String[] {
                e.toString()
            });
        }
        return null;
    }

    @Override
    Token decode()
        throws GSSException
    {
        if(tokenMode != 2)
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[5], new Integer[] {
                tokenMode
            });
        if(debug.on(10))
        {
            debug.out(10, messages[8] + payloadLength + messages[6] + payloadOffset + messages[7]);
            debug.out(10, payload);
        }
        // decodeToken extracts the inner token from the stored slice, and parseWrapped does all
        // the checks.
        return parseWrapped(decodeToken(payload, payloadOffset, payloadLength));
    }

    /**
     * Reverses encode. It decrypts the sequence number, unseals the body or takes it unchanged
     * according to the seal algorithm, strips the confounder and pad, and recomputes the MAC over
     * token id, header and block. It returns a mode 3 token that holds only the payload. The
     * privacy it finds is set both on the new token's MessageProp and on this token's msgProp.
     */
    protected Token parseWrapped(byte token[])
        throws GSSException
    {
        try
        {
            ParsedToken2 parsed = parse(token);
            KeyedChecksum keyedChecksum = new KeyedChecksum(confidential, parsed.getChecksum(), key);
            int seqNumber = keyedChecksum.decryptSequenceNumber(parsed.getSequenceNumber());
            boolean privacy = true;
            byte plain[] = null;
            int sealAlgorithm = parsed.getSealAlgorithm();
            // Seal algorithm 7 goes through unsealPayload; algorithm 9 uses the data unchanged
            // with privacy false; any other value raises BAD_QOP.
            if(sealAlgorithm == 7)
            {
                privacy = true;
                if(!GSSUtil.is2478Behavior())
                {
                    byte[] seq = new byte[4];
                    Token.writeInt(seqNumber, seq);
                    plain = unsealPayload(key, seq, parsed.getData());
                } else {
                    plain = unsealPayload(key, parsed.getSequenceNumber(), parsed.getData());
                }
            } else
            if(sealAlgorithm == 9)
            {
                plain = parsed.getData();
                privacy = false;
            } else
            {
                I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[19], new Integer[] {
                    sealAlgorithm
                });
            }
            // Skip the 8-byte confounder and the trailing pad byte
            byte data[] = new byte[plain.length - 8 - 1];
            // A 29-byte block gives 20 payload bytes taken from index 8; for algorithm 7,
            // unsealPayload rejects blocks under 9 bytes, so this size is not negative.
            System.arraycopy(plain, 8, data, 0, data.length);
            byte header[] = parsed.getHeader();
            // Rebuilds the block that encode hashed, so the recomputed checksum matches only if
            // header, confounder, payload and pad are all unchanged.
            byte macInput[] = new byte[tokenId.length + header.length + plain.length];
            int k = 0;
            System.arraycopy(tokenId, 0, macInput, k, tokenId.length);
            k += tokenId.length;
            System.arraycopy(header, 0, macInput, k, header.length);
            k += header.length;
            System.arraycopy(plain, 0, macInput, k, plain.length);
            byte checksum[] = computeMac(key, macInput);
            // MessageDigest.isEqual compares the full arrays; a mismatch raises BAD_MIC before any
            // data is returned.
            if(!MessageDigest.isEqual(checksum, parsed.getChecksum()))
                I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[18]);
            MessageProp prop = new MessageProp(false);
            prop.setPrivacy(privacy);
            msgProp.setPrivacy(privacy);
            return new Krb5WrapToken2(3, data, 0, data.length, prop, seqNumber, confidential, key, getAlgorithms(sealAlgorithm, key));
        }
        catch(GSSException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[17], new String[] {
                e.toString()
            });
        }
        return null;
    }

    /**
     * Drops the first 12 bytes of the block. With privacy off the rest is returned unchanged;
     * otherwise it is encrypted with a key derived from the session key and seq.
     */
    private byte[] sealPayload(EncryptionKey key, byte[] seq, byte[] plain, boolean privacy) throws Exception
    {
        byte[] newtext = new byte[plain.length - 12];
        System.arraycopy(plain, 12, newtext, 0, newtext.length);
        if(!privacy)
        {
            return newtext;
        } else
        {
            byte[] serverKey = deriveSealingKey(key, seq);
            return CryptoUtil.crypt(serverKey, newtext, 0, newtext.length, true);
        }
    }

    /**
     * Decrypts with the same derived key that sealPayload uses, and rejects results shorter than 9
     * bytes, the size of confounder plus pad byte.
     */
    private byte[] unsealPayload(EncryptionKey key, byte seq[], byte sealed[])
        throws Exception
    {
        byte[] serverKey = deriveSealingKey(key, seq);
        byte plain[] = CryptoUtil.crypt(serverKey, sealed, 0, sealed.length, false);
        if(plain.length < 9)
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[15], new Integer[] {
                plain.length, 9
            });
        return plain;
    }

    /**
     * Each session key byte is XORed with XOR_MASK_BYTE (0xF0), and the masked key is passed with
     * seq to EncryptionCipher.deriveKey. Because seq feeds the derivation, sender and receiver
     * must use the same seq bytes to reach the same key.
     */
    private byte[] deriveSealingKey(EncryptionKey key, byte seq[])
        throws Exception
    {
        byte keyBytes[] = key.getBytes();
        byte masked[] = new byte[keyBytes.length];
        try
        {
            for(int i = 0; i < keyBytes.length; i++)
                masked[i] = (byte)(keyBytes[i] ^ XOR_MASK_BYTE);

        }
        catch(Exception e)
        {
            throw e;
        }
        EncryptionKey encryptionkey = new EncryptionKey(masked, key.getKeyType(), key.getKeyVersionNumber());
        EncryptionCipher encryptioncipher = new EncryptionCipher(encryptionkey, seq, 0);
        return encryptioncipher.deriveKey();

    }

    /**
     * Hashes the data, then applies HMAC twice: first over the session key with
     * CryptoUtil.signatureLabel to get a signing key, then with that key over the digest. The
     * result is cut to CHECKSUM_LENGTH, so a 20-byte MAC keeps its first 8 bytes; a MAC shorter
     * than 8 bytes raises FAILURE.
     */
    private byte[] computeMac(EncryptionKey key, byte data[])
        throws Exception
    {
        MessageDigest messagedigest = MessageDigest.getInstance(messages[4]);
        byte digest[] = messagedigest.digest(data);
        Mac mac = Mac.getInstance(messages[2]);
        byte preparedKeyBytes[] = CryptoUtil.hmac(mac, key.getBytes(), CryptoUtil.signatureLabel);
        byte macBytes[] = CryptoUtil.hmac(mac, preparedKeyBytes, digest);
        byte checksum[] = macBytes;
        if(macBytes.length > CHECKSUM_LENGTH)
        {
            checksum = new byte[CHECKSUM_LENGTH];
            System.arraycopy(macBytes, 0, checksum, 0, CHECKSUM_LENGTH);
        } else
        if(macBytes.length != CHECKSUM_LENGTH)
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[3], new Integer[] {
                macBytes.length, CHECKSUM_LENGTH
            });

        return checksum;
    }

    // Strings are stored XOR-masked with a repeating five-value key
    private static String decode(String s)
    {
        char chars[] = s.toCharArray();
        for(int i = 0; i < chars.length; i++)
        {
            int mask;
            switch(i % 5)
            {
            case 0:
                mask = 63;
                break;
            case 1:
                mask = 78;
                break;
            case 2:
                mask = 41;
                break;
            case 3:
                mask = 114;
                break;
            default:
                mask = 53;
                break;
            }
            chars[i] = (char)(chars[i] ^ mask);
        }
        return new String(chars).intern();
    }


    private static final byte FLAG_BYTE = 1;
    private static final int SEQ_FLAG = 1;
    /**
     * Size of the checksum in the token body, and the length computeMac cuts its output to.
     */
    private static final int CHECKSUM_LENGTH = 8;
    private static final byte XOR_MASK_BYTE = -16;
    private static final byte tokenId[];
    /**
     * Holds the message slice; after the data constructor runs, payloadOffset is 0.
     */
    private byte payload[];
    private int payloadOffset;
    private int payloadLength;
    /**
     * Set only for mode 3 tokens; getPayload returns it.
     */
    private byte wrappedData[];
    private Debug debug = new Debug();
    private static final String messages[];

    static
    {
        String encoded[] = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""
        };
        String decoded[] = new String[20];
        for(int i = 0; i < encoded.length; i++)
            decoded[i] = decode(encoded[i]);
        messages = decoded;
        // Token id bytes that begin the MAC input both in encode and in parseWrapped.
        tokenId = CryptoUtil.getTokenIdBytes(13);
    }
}
