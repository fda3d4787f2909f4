/*
 * Builds and checks Kerberos wrap-style tokens made of a 16-byte signed header followed by a
 * checksum. A sender token (type 1) holds the message bytes set by setTokenData, and encode emits
 * the header, the sequence number and a checksum over both plus the message. A received token
 * (type 2) is split by parseMicToken into header, sequence, MIC and flags, and becomes a new
 * type-3 token. That type-3 token keeps the message as payload, which encodeBody returns and
 * parseBody checks by recomputing the checksum and comparing it with the received MIC. The privacy
 * flag picks one of two key usages, swapped between signing and verifying.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5WrapToken extends MessageToken
{
    /**
     * Message bytes. After setTokenData, offset is always 0: the range is copied out of the
     * caller's array unless it already covers the whole array, in which case the array itself is
     * kept.
     */
    private byte[] tokenBytes;
    private int offset;
    private int length;
    /**
     * Separate copy of the message, filled only for type-3 tokens and returned by encodeBody.
     */
    private byte[] payload;
    
    /**
     * Twenty-one message slots filled once by the static block; each use in this class reads a
     * fixed index.
     */
    private static final String[] messages;
    
    static {
        final String[] strArray = new String[21];
        String x = "";
        // Starting at -1 sends the first pass to the default branch, which stores slot 0. Each
        // case k then stores slot k+1 and advances lastIndex, so case 19 stores slot 20 and
        // publishes the array after 21 passes.
        int lastIndex = -1;
        String[] array = strArray;
        decoding:
        while (true) {
            final String s = x;
            final char[] charArray = s.toCharArray();
            // each character is XORed with a five-value rolling key
            for (int i = 0; i < charArray.length; ++i) {
                charArray[i] ^= switch (i % 5) {
                    case 0: {
                        yield 76;
                    }
                    case 1: {
                        yield 12;
                    }
                    case 2: {
                        yield 112;
                    }
                    case 3: {
                        yield 77;
                    }
                    default: {
                        yield 84;
                    }
                };
            }
            final String decoded = new String(charArray).intern();
            switch (lastIndex) {
                case 0: {
                    array[1] = decoded;
                    array = strArray;
                    x = "";
                    lastIndex = 1;
                    continue;
                }
                case 1: {
                    array[2] = decoded;
                    array = strArray;
                    x = "";
                    lastIndex = 2;
                    continue;
                }
                case 2: {
                    array[3] = decoded;
                    array = strArray;
                    x = "";
                    lastIndex = 3;
                    continue;
                }
                case 3: {
                    array[4] = decoded;
                    array = strArray;
                    x = "";
                    lastIndex = 4;
                    continue;
                }
                case 4: {
                    array[5] = decoded;
                    array = strArray;
                    x = "";
                    lastIndex = 5;
                    continue;
                }
                case 5: {
                    array[6] = decoded;
                    array = strArray;
                    x = "";
                    lastIndex = 6;
                    continue;
                }
                case 6: {
                    array[7] = decoded;
                    array = strArray;
                    x = "";
                    lastIndex = 7;
                    continue;
                }
                case 7: {
                    array[8] = decoded;
                    array = strArray;
                    x = "";
                    lastIndex = 8;
                    continue;
                }
                case 8: {
                    array[9] = decoded;
                    array = strArray;
                    x = "";
                    lastIndex = 9;
                    continue;
                }
                case 9: {
                    array[10] = decoded;
                    array = strArray;
                    x = "";
                    lastIndex = 10;
                    continue;
                }
                case 10: {
                    array[11] = decoded;
                    array = strArray;
                    x = "";
                    lastIndex = 11;
                    continue;
                }
                case 11: {
                    array[12] = decoded;
                    array = strArray;
                    x = "";
                    lastIndex = 12;
                    continue;
                }
                case 12: {
                    array[13] = decoded;
                    array = strArray;
                    x = "";
                    lastIndex = 13;
                    continue;
                }
                case 13: {
                    array[14] = decoded;
                    array = strArray;
                    x = "";
                    lastIndex = 14;
                    continue;
                }
                case 14: {
                    array[15] = decoded;
                    array = strArray;
                    x = "";
                    lastIndex = 15;
                    continue;
                }
                case 15: {
                    array[16] = decoded;
                    array = strArray;
                    x = "";
                    lastIndex = 16;
                    continue;
                }
                case 16: {
                    array[17] = decoded;
                    array = strArray;
                    x = "";
                    lastIndex = 17;
                    continue;
                }
                case 17: {
                    array[18] = decoded;
                    array = strArray;
                    x = "";
                    lastIndex = 18;
                    continue;
                }
                case 18: {
                    array[19] = decoded;
                    array = strArray;
                    x = "";
                    lastIndex = 19;
                    continue;
                }
                case 19: {
                    array[20] = decoded;
                    messages = strArray;
                    break decoding;
                }
                default: {
                    array[0] = decoded;
                    array = strArray;
                    x = "";
                    lastIndex = 0;
                    continue;
                }
            }
        }
    }
    
    /**
     * Builds a token from a byte range; setTokenData checks the range and may copy it.
     */
    protected Krb5WrapToken(int tokenType, final byte[] token, final int offset, final int len, final MessageProp msgProp, final int sequenceNumber, final boolean privacy, final EncryptionKey key, final byte[] flags) throws GSSException {
        super(tokenType, msgProp, sequenceNumber, privacy, key, flags);
        this.setTokenData(token, offset, len, flags);
    }
    
    /**
     * Leaves the token data unset; the stream-based subclass uses this form and supplies its bytes
     * in decode instead.
     */
    protected Krb5WrapToken(final int tokenType, final MessageProp msgProp, final int sequenceNumber, final boolean privacy, final EncryptionKey key, final byte[] flags) throws GSSException {
        super(tokenType, msgProp, sequenceNumber, privacy, key, flags);
    }
    
    /**
     * Used only by parseMicToken to build the type-3 token, passing the parsed header and MIC
     * bytes up to MessageToken.
     */
    private Krb5WrapToken(final int tokenType, final byte[] token, final int offset, final int len, final MessageProp msgProp, final int sequenceNumber, final boolean privacy, final EncryptionKey key, final byte[] headerBytes, final byte[] checksumBytes, final byte[] flags) throws GSSException {
        super(tokenType, msgProp, sequenceNumber, privacy, key, checksumBytes, headerBytes, flags);
        this.setTokenData(token, offset, len, flags);
    }
    
    @Override
    byte[] encode() throws GSSException {
        // Only sender tokens (type 1) can be encoded; any other type raises UNAVAILABLE with the
        // type as the message argument.
        if (this.tokenType != 1) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, Krb5WrapToken.messages[0], new Integer[] { this.tokenType });
        }
        try {
            if (debug.on(6)) {
                debug.out(6, Krb5WrapToken.messages[3] + this.length + Krb5WrapToken.messages[5] + this.offset + Krb5WrapToken.messages[4]);
                debug.out(6, this.tokenBytes);
            }
            final ByteArrayOutputStream tokenOutputStream = new ByteArrayOutputStream();
            final byte[] header = this.buildHeader();
            final byte[] sequenceBytes = new Krb5Codec().encode(this.sequenceNumber);
            debug.out(10, Krb5WrapToken.messages[2]);
            debug.out(10, sequenceBytes);
            // Fixed 16-byte buffer holding the header and then the sequence bytes. If the two are
            // shorter together, the remaining bytes stay zero; if they are longer, arraycopy
            // throws and the catch below reports FAILURE.
            final byte[] signedHeader = new byte[16];
            System.arraycopy(header, 0, signedHeader, 0, header.length);
            System.arraycopy(sequenceBytes, 0, signedHeader, header.length, sequenceBytes.length);
            tokenOutputStream.write(signedHeader);
            // sender and receiver use opposite key usages
            final int keyUsage = this.privacy ? 25 : 23;
            // The checksum covers the whole 16-byte signed header and the message, and it is
            // written after that header as the token's last part.
            final byte[] checksum = this.checksum(signedHeader, this.tokenBytes, this.key, keyUsage, true);
            tokenOutputStream.write(checksum);
            return tokenOutputStream.toByteArray();
        }
        catch (GSSException ge) {
            throw ge;
        }
        catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5WrapToken.messages[1], new String[] { e.toString() });
            return null;
        }
    }
    
    @Override
    Token decode() throws GSSException {
        // Only received tokens (type 2) are decoded; the stream subclass makes the same check
        // before reading.
        if (this.tokenType != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5WrapToken.messages[7], new Integer[] { this.tokenType });
        }
        if (debug.on(10)) {
            debug.out(10, Krb5WrapToken.messages[6]);
            debug.out(10, this.tokenBytes);
        }
        // Parses this token's own bytes, where the stream subclass instead passes bytes read from
        // its stream.
        return this.parseMicToken(this.tokenBytes);
    }
    
    /**
     * parseToken splits the token into parts, and Krb5Codec turns the sequence bytes into an int.
     * The new token gets type 3 and the whole array as its data, so its payload is a copy of the
     * full token.
     */
    protected Token parseMicToken(final byte[] token) throws GSSException {
        try {
            final TokenParts tokenParts = this.parseToken(token);
            final Krb5Codec krb5Codec = new Krb5Codec();
            final int sequenceNumber = krb5Codec.decode(tokenParts.getSequenceBytes());
            // MessageProp(false) starts the new token with privacy not requested in its
            // properties, while the privacy field itself is carried over from this token.
            final MessageProp msgProp = new MessageProp(false);
            return new Krb5WrapToken(3, token, 0, token.length, msgProp, sequenceNumber, this.privacy, this.key, tokenParts.getWrapBytes(), tokenParts.getMicBytes(), tokenParts.getFlags());
        }
        catch (GSSException ge) {
            throw ge;
        }
        catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5WrapToken.messages[8], new String[] { e.toString() });
            return null;
        }
    }
    
    @Override
    void parseBody(final byte[] buf, final int start, final int len) throws GSSException {
        // Verification is defined only for the type-3 tokens that parseMicToken produces.
        if (this.tokenType != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, Krb5WrapToken.messages[17], new Integer[] { this.tokenType });
        }
        // Copies the range out so the checksum covers exactly len bytes starting at start.
        final byte[] body = new byte[len];
        System.arraycopy(buf, start, body, 0, len);
        // Example: with privacy set, this check uses usage 23, while encode with privacy set signs
        // with 25. The usage here must match the one the peer signed with, or every MIC will
        // differ.
        final int keyUsage = this.privacy ? 23 : 25;
        final byte[] checksum = this.checksum(this.wrapBytes, body, this.key, keyUsage, true);
        if (debug.on(10)) {
            debug.out(10, Krb5WrapToken.messages[9] + Thread.currentThread().getName() + Krb5WrapToken.messages[11]);
            debug.out(10, Krb5WrapToken.messages[12]);
            debug.out(10, checksum);
            debug.out(10, Krb5WrapToken.messages[14]);
            debug.out(10, body);
            debug.out(10, Krb5WrapToken.messages[15] + keyUsage);
        }
        // MessageDigest.isEqual also returns false when the lengths differ, so a MIC of the wrong
        // length is reported as BAD_MIC rather than causing an index error.
        if (!MessageDigest.isEqual(checksum, this.micBytes)) {
            if (debug.on(10)) {
                debug.out(10, Krb5WrapToken.messages[16]);
                debug.out(10, this.micBytes);
                debug.out(10, checksum);
            }
            I18NException.throwGSSException(GSSException.BAD_MIC, 0, Krb5WrapToken.messages[10]);
        }
    }
    
    @Override
    byte[] encodeBody() throws GSSException {
        // Only type-3 tokens have a payload; for any other type the call is refused with
        // UNAVAILABLE.
        if (this.tokenType == 3) {
            return this.payload;
        }
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, Krb5WrapToken.messages[18], new Integer[] { this.tokenType });
        return null;
    }
    
    private void setTokenData(final byte[] tokenBytes, final int offset, final int length, final byte[] flags) throws GSSException {
        // A null array raises FAILURE before any field is assigned.
        if (tokenBytes == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5WrapToken.messages[19]);
        }
        this.tokenBytes = tokenBytes;
        this.offset = offset;
        this.length = length;
        // Example: a 10-byte array with offset 2 and length 5 has 8 bytes available, so bytes 2 to
        // 6 are copied and offset becomes 0. Offset 3 with length 9 leaves only 7 bytes and raises
        // FAILURE with all three numbers. Offset 0 with length 10 keeps the array as it is.
        if (offset != 0 || tokenBytes.length - offset != length) {
            if (tokenBytes.length - offset < length) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, Krb5WrapToken.messages[20], new Integer[] { tokenBytes.length, offset, length });
            }
            final byte[] copy = new byte[length];
            System.arraycopy(tokenBytes, offset, copy, 0, length);
            this.tokenBytes = copy;
            this.offset = 0;
        }
        // Null flags leave the flags field unchanged.
        if (flags != null) {
            this.flags = flags;
        }
        // The payload is a second copy, so the array that encodeBody returns does not share
        // storage with tokenBytes.
        if (this.tokenType == 3) {
            System.arraycopy(this.tokenBytes, this.offset, this.payload = new byte[this.length], 0, this.length);
        }
    }
}
