/*
 * Builds and parses a Kerberos wrap token whose body is either encrypted or followed by a keyed
 * checksum, depending on a privacy flag. An instance is created in one of three modes: mode 1
 * holds caller data to encode, mode 2 holds received bytes to decode, and mode 3 holds a recovered
 * payload. encode builds a 16-byte header from buildHeader and the encoded sequence number. It
 * then either encrypts the data together with the header or appends a checksum. decode parses the
 * token with parseToken, reverses whichever step applies, and returns a new mode-3 instance
 * carrying the payload, sequence number and flags.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.crypto.Decryptor;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5WrapToken3
    extends Krb5Token2
{

    /**
     * Used for modes that carry message bytes; token, offset and length name the slice to process,
     * and extraData, if given, overrides the privacy setting in msgProp.
     */
    Krb5WrapToken3(int mode, byte token[], int offset, int length, 
            MessageProp msgProp, int seqNum, boolean initiator, EncryptionKey key, 
            byte extraData[])
        throws GSSException
    {
        super(mode, extraData, msgProp, seqNum, initiator, key);
        this.debug = new Debug();
        this.privacy = false;
        if(token == null)
            com.ibm.security.jgss.i18n.I18NException.throwGSSException(GSSException.FAILURE, 0, strings[33]);
        // Normalizes the slice so that token afterwards holds exactly length bytes starting at 0,
        // which encode relies on when it writes the whole array. For example, token.length 20,
        // offset 4 and length 10 copies bytes 4 to 13 into a new 10-byte array.
        if(offset != 0 || token.length - offset != length)
        {
            // Rejects a slice that runs past the end of the array before anything is copied.
            if(token.length - offset < length)
                com.ibm.security.jgss.i18n.I18NException.throwGSSException(GSSException.FAILURE, 0, strings[34], new Integer[] {
                    token.length, offset, length
                });
            byte newToken[] = new byte[length];
            System.arraycopy(token, offset, newToken, 0, length);
            token = newToken;
            offset = 0;
        }
        this.token = token;
        this.offset = offset;
        this.length = length;
        // Mode 3 keeps its own copy of the bytes as the payload that getPayload returns.
        if(mode == 3)
        {
            payload = new byte[length];
            System.arraycopy(this.token, this.offset, payload, 0, length);
        }
        if(extraData != null)
        {
            this.extraData = extraData;
            // The first flag byte decides privacy and writes it back into the caller's msgProp, so
            // a flagged token wins over whatever privacy the caller asked for.
            if((this.extraData[0] & flagMasks[0]) == flagMasks[0])
                msgProp.setPrivacy(true);
            else
                msgProp.setPrivacy(false);
        }
        // privacy mirrors msgProp after any override and chooses between encryption and checksum
        // in encode.
        privacy = msgProp.getPrivacy();
    }

    /**
     * Sets up the shared state without message bytes; token, offset, length and payload stay
     * unset.
     */
    protected Krb5WrapToken3(int mode, byte extraData[], MessageProp msgProp, int seqNum, boolean initiator, EncryptionKey key)
        throws GSSException
    {
        super(mode, extraData, msgProp, seqNum, initiator, key);
        debug = new Debug();
        privacy = false;
        if(extraData != null)
        {
            this.extraData = extraData;
            if((this.extraData[0] & flagMasks[0]) == flagMasks[0])
                msgProp.setPrivacy(true);
            else
                msgProp.setPrivacy(false);
        }
        privacy = msgProp.getPrivacy();
    }

    @Override
    byte[] getPayload()
        throws GSSException
    {
        // Only a mode-3 instance, such as the one unwrapToken returns, has a payload; other modes
        // fail.
        if(mode == 3)
            return payload;
        else
            com.ibm.security.jgss.i18n.I18NException.throwGSSException(GSSException.FAILURE, 0, strings[35], new Integer[] {
                mode
            });
        // Reached only if the throwing helper returns.
        return null;
    }

    @Override
    byte[] encode()
        throws GSSException
    {
        // Encoding is allowed only on a mode-1 instance.
        if(mode != 1)
            com.ibm.security.jgss.i18n.I18NException.throwGSSException(GSSException.FAILURE, 0, strings[12], new Integer[] {
                mode
            });
        try
        {
            if(debug.on(6))
            {
                debug.out(6, strings[9] + length + strings[4] + offset + strings[8]);
                debug.out(6, token);
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte head[] = buildHeader();
            byte encodedSeqNo[] = (new Krb5Codec()).encode(sequenceNumber);
            debug.out(10, strings[6]);
            debug.out(10, encodedSeqNo);
            // The header is a fixed 16 bytes: buildHeader's bytes first, then the encoded sequence
            // number right after them; any bytes left over stay zero.
            byte tokenHeader[] = new byte[16];
            System.arraycopy(head, 0, tokenHeader, 0, head.length);
            int hlen = head.length;
            System.arraycopy(encodedSeqNo, 0, tokenHeader, hlen, encodedSeqNo.length);
            byte checksum[] = null;
            byte encData[] = null;
            // Key usage depends on role: an initiator seals with 24 and an acceptor with 22.
            // unwrapToken picks the opposite value, so each side checks with the value its peer
            // used.
            int usage = 22;
            if(initiator)
                usage = 24;
            if(privacy)
            {
                if(debug.on(6))
                    debug.out(6, strings[2]);
                // The plaintext is the data followed by a copy of the header, so the receiver
                // drops the last 16 bytes after decryption to recover the data.
                byte toEncrypt[] = new byte[length + tokenHeader.length];
                System.arraycopy(token, offset, toEncrypt, 0, length);
                System.arraycopy(tokenHeader, 0, toEncrypt, length, tokenHeader.length);
                EncryptedData ed = new EncryptedData(key, toEncrypt, null, usage);
                encData = ed.getBytes();
            } else
            {
                if(debug.on(6))
                    debug.out(6, strings[7]);
                checksum = computeChecksum(tokenHeader, token, offset, length, usage, key);
                // Stores the checksum length big-endian in header bytes 4 and 5 after the checksum
                // is computed; a 12-byte checksum writes 0x00 and 0x0C.
                tokenHeader[4] = (byte)(checksum.length >>> 8);
                tokenHeader[5] = (byte)checksum.length;
            }
            bos.write(tokenHeader);
            // The checksum path writes header, data, then checksum; the privacy path writes the
            // header followed by the ciphertext.
            if(encData == null)
            {
                bos.write(token);
                bos.write(checksum);
            } else
            {
                bos.write(encData);
            }
            if(debug.on(6))
            {
                debug.out(6, strings[11]);
                debug.out(6, tokenHeader);
                debug.out(6, strings[10]);
                debug.out(6, checksum);
                debug.out(6, strings[3]);
                debug.out(6, encData == null ? token : encData);
                debug.out(6, strings[5]);
                debug.out(6, String.valueOf(key.getEType()));
                debug.out(6, strings[13] + usage);
            }
            return bos.toByteArray();
        }
        catch(GSSException gsse)
        {
            // Passes a GSSException through unchanged so the general catch below does not wrap it
            // again.
            throw gsse;
        }
        catch(KrbException krbe)
        {
            // Maps a Kerberos failure to a GSSException that keeps the Kerberos return code.
            com.ibm.security.jgss.i18n.I18NException.throwGSSException(GSSException.FAILURE, krbe.returnCode(), strings[1], new String[] {
                krbe.toString()
            });
        }
        catch(Exception e)
        {
            com.ibm.security.jgss.i18n.I18NException.throwGSSException(GSSException.FAILURE, 0, strings[0], new String[] {
                e.toString()
            });
        }
        return null;
    }

    @Override
    Token decode()
        throws GSSException
    {
        // Decoding is allowed only on a mode-2 instance; the result is a new mode-3 token, and
        // this instance is not turned into one.
        if(mode != 2)
            com.ibm.security.jgss.i18n.I18NException.throwGSSException(GSSException.FAILURE, 0, strings[31], new Integer[] {
                mode
            });
        if(debug.on(10))
        {
            debug.out(10, strings[32]);
            debug.out(10, token);
        }
        return unwrapToken(token);
    }

    protected Token unwrapToken(byte token[])
        throws GSSException
    {
        try
        {
            Krb5TokenReader tr = parseToken(token);
            if(debug.on(10))
                debug.out(10, strings[25]);
            Krb5WrapToken3 toRet = null;
            byte flags[] = tr.getExtraData();
            byte payLoadAndHeader[] = tr.getData();
            byte payload[] = null;
            // Checks with the peer's usage value: a local initiator expects 22, the acceptor's
            // sealing value, and an acceptor expects 24.
            int usage = initiator ? 22 : 24;
            // Privacy comes from the parsed token, not from the value set at construction, and
            // overwrites this instance's field.
            privacy = tr.isConfidential();
            if(privacy)
            {
                if(debug.on(10))
                    debug.out(10, strings[19]);
                Decryptor c = new Decryptor();
                c.decrypt(payLoadAndHeader, key.getBytes(), null, usage);
                byte decrypted[] = c.decryptedData(null);
                // Drops the 16-byte header copy that encode appended after the data; a 36-byte
                // decryption result yields a 20-byte payload.
                payload = new byte[decrypted.length - 16];
                System.arraycopy(decrypted, 0, payload, 0, payload.length);
            } else
            {
                if(debug.on(10))
                    debug.out(10, strings[14]);
                // The checksum is taken as the last 12 bytes; with 40 bytes of data the payload is
                // bytes 0 to 27 and the checksum is bytes 28 to 39.
                int payLoadSize = payLoadAndHeader.length - 12;
                payload = new byte[payLoadSize];
                System.arraycopy(payLoadAndHeader, 0, payload, 0, payLoadSize);
                byte chksum[] = new byte[12];
                System.arraycopy(payLoadAndHeader, payLoadSize, chksum, 0, 12);
                // Recomputes the checksum over the received header and payload with the same key
                // and usage, so it can be compared with the received one.
                byte newChecksum[] = computeChecksum(tr.getHeader(), payload, 0, payload.length, usage, key);
                if(debug.on(10))
                {
                    debug.out(10, strings[27] + Thread.currentThread().getName() + strings[18]);
                    debug.out(10, strings[17]);
                    debug.out(10, tr.getHeader());
                    debug.out(10, strings[29]);
                    debug.out(10, payload);
                    debug.out(10, strings[20]);
                    debug.out(10, newChecksum);
                    debug.out(10, strings[24] + offset + strings[15] + length);
                    debug.out(10, strings[22]);
                    debug.out(10, String.valueOf(key.getEType()));
                    debug.out(10, strings[26] + usage);
                }
                // A header checksum length that differs from the recomputed length fails as
                // BAD_MIC before any byte comparison.
                if(tr.getChecksumLength() != newChecksum.length)
                    com.ibm.security.jgss.i18n.I18NException.throwGSSException(GSSException.BAD_MIC, 0, strings[21]);
                // MessageDigest.isEqual compares the whole arrays and returns false if their
                // lengths differ.
                if(!MessageDigest.isEqual(newChecksum, chksum))
                {
                    if(debug.on(10))
                    {
                        debug.out(10, strings[30]);
                        debug.out(10, chksum);
                        debug.out(10, newChecksum);
                    }
                    com.ibm.security.jgss.i18n.I18NException.throwGSSException(GSSException.BAD_MIC, 0, strings[28]);
                }
            }
            if(debug.on())
                debug.out(10, strings[23]);
            Krb5Codec kc = new Krb5Codec();
            int seqNum = kc.decode(tr.getSequenceNumber());
            MessageProp msgProp = new MessageProp(privacy);
            // Returns a mode-3 instance over the recovered payload; passing the flags lets its
            // constructor set privacy again from the first flag byte.
            toRet = new Krb5WrapToken3(3, payload, 0, payload.length, msgProp, seqNum, initiator, key, flags);
            return toRet;
        }
        catch(GSSException gsse)
        {
            throw gsse;
        }
        catch(Exception e)
        {
            // Any other failure becomes a general FAILURE carrying the original exception text,
            // for example an array error from a token shorter than 12 data bytes.
            com.ibm.security.jgss.i18n.I18NException.throwGSSException(GSSException.FAILURE, 0, strings[16], new String[] {
                e.toString()
            });
        }
        return null;
    }

    private Debug debug;
    /**
     * After the public constructor, this holds the message bytes to encode or decode, with offset
     * 0 and an array length equal to length.
     */
    private byte token[];
    private int offset;
    private int length;
    /**
     * Set only in mode 3.
     */
    private byte payload[];
    private boolean privacy;
    private static final String strings[];

    static
    {
        // Message texts are stored XOR-masked and unmasked once when the class loads.
        String masked[] = {
            "", "", "", "", "", "", "", "", "", "", 
            "", "", "", "", "", "", "", "", "", "", 
            "", "", "", "", "", "", "", "", "", "", 
            "", "", "", "", "", ""
        };
        strings = new String[masked.length];
        for(int n = 0; n < masked.length; n++)
        {
            // Each character is XORed with a mask that cycles every five positions through 101,
            // 31, 63, 127 and 17; a character at position 7 uses 63, since 7 % 5 is 2.
            char chars[] = masked[n].toCharArray();
            for(int pos = 0; pos < chars.length; pos++)
            {
                int mask;
                switch(pos % 5)
                {
                case 0:
                    mask = 101;
                    break;
                case 1:
                    mask = 31;
                    break;
                case 2:
                    mask = 63;
                    break;
                case 3:
                    mask = 127;
                    break;
                default:
                    mask = 17;
                    break;
                }
                chars[pos] = (char)(chars[pos] ^ mask);
            }
            // Interned, so equal texts share one String instance.
            strings[n] = new String(chars).intern();
        }
    }

}
