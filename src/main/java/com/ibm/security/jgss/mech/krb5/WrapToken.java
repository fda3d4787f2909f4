/*
 * Builds and reads Kerberos wrap tokens for the GSS-API mechanism, and tokenMode selects each
 * object's role. A mode-1 token holds outgoing data, and encode emits the header, the encrypted
 * sequence number and the protected body. A mode-2 token holds received bytes, and decode unwraps
 * them and hands them to parseToken. parseToken checks the token type, recovers the sequence
 * number and returns a new mode-3 token. On that token, update checks processed data against the
 * inherited data field and finish returns the payload.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class WrapToken extends KrbMessageToken {
    /**
     * After setData, buffer holds exactly length bytes and offset is 0, so encode can pass the
     * whole array to TokenBuilder. It stays unset when the constructor without data is used.
     */
    private byte[] buffer;
    private int offset;
    private int length;
    /**
     * Holds a separate copy of the data, set only for mode-3 tokens, and returned by finish.
     */
    private byte[] payload;
    private Debug debug = new Debug();
    private static final String[] messages;

    // string table, each entry XOR-decoded with a five-value key
    static {
        String[] encoded = new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        String[] strings = new String[16];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int position = 0;
            while (position < chars.length) {
                int mask;
                switch (position % 5) {
                    case 0:
                        mask = 3;
                        break;
                    case 1:
                        mask = 119;
                        break;
                    case 2:
                        mask = 7;
                        break;
                    case 3:
                        mask = 24;
                        break;
                    default:
                        mask = 19;
                        break;
                }

                chars[position] = (char) (chars[position] ^ mask);
                position++;
            }
            strings[index] = (new String(chars)).intern();
        }
        messages = strings;
    }

    protected WrapToken(int tokenMode, byte[] data, int offset, int length, MessageProp prop, int seqNumber, boolean confidential, EncryptionKey key, Krb5Context2 context) throws GSSException {
        super(tokenMode, prop, seqNumber, confidential, key, context);
        this.setData(data, offset, length);
    }

    /**
     * Leaves buffer, offset, length and payload unset. Subclasses such as the stream-based token
     * use it and supply the token bytes another way.
     */
    protected WrapToken(int tokenMode, MessageProp prop, int seqNumber, boolean confidential, EncryptionKey key, Krb5Context2 context) throws GSSException {
        super(tokenMode, prop, seqNumber, confidential, key, context);
    }

    /**
     * Used by parseToken to create the mode-3 token, passing the checksum and header recovered
     * from the parsed token.
     */
    private WrapToken(int tokenMode, byte[] data, int offset, int length, MessageProp prop, int seqNumber, boolean confidential, EncryptionKey key, byte[] checksum, byte[] header, Krb5Context2 context) throws GSSException {
        super(tokenMode, prop, seqNumber, confidential, key, checksum, header, context);
        this.setData(data, offset, length);
    }

    private void setData(byte[] data, int offset, int length) throws GSSException {
        if (null == data) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[7]);
        }

        this.buffer = data;
        this.offset = offset;
        this.length = length;
        // the caller's array is kept only when it is used whole; otherwise the slice is copied
        if (0 != offset || data.length - offset != length) {
            // For example, a 10-byte array with offset 2 and length 5 has 8 bytes available, so
            // those 5 bytes are copied and offset becomes 0. A length of 9 would exceed the 8 and
            // fail.
            if (data.length - offset < length) {
                I18NException.throwGSSException(GSSException.FAILURE, 0, messages[8], new Integer[]{data.length, offset, length});
            }

            byte[] copy = new byte[length];
            System.arraycopy(data, offset, copy, 0, length);
            this.buffer = copy;
            this.offset = 0;
        }

        // Mode 3 keeps its own copy, so finish never hands out the buffer array, which may be the
        // caller's.
        if (this.tokenMode == 3) {
            this.payload = new byte[this.length];
            System.arraycopy(this.buffer, this.offset, this.payload, 0, this.length);
        }

    }

    @Override
    byte[] encode() throws GSSException {
        if (this.tokenMode != 1) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[5], new Integer[]{this.tokenMode});
        }

        try {
            if (this.debug.on(6)) {
                this.debug.out(6, messages[4] + this.length + messages[2] + this.offset + messages[6]);
                this.debug.out(6, this.buffer);
            }

            // The output order is header, encrypted sequence number, body. The body is built first
            // because encrypting the sequence number takes it as input.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            byte[] header = this.getHeader();
            stream.write(header);
            byte[] body = (new TokenBuilder(header, this.buffer, this.key, this.tokenParams, true)).build();
            stream.write((new ChecksumCalculator()).encryptSequenceNumber(this.seqNumber, this.confidential, body, this.key));
            stream.write(body);
            // The assembled bytes go through the inherited encodeToken before they are returned.
            return this.encodeToken(stream.toByteArray());
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[3], new String[]{e.toString()});
            return null;
        }
    }

    @Override
    Token decode() throws GSSException {
        if (this.tokenMode != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[14], new Integer[]{this.tokenMode});
        }

        if (this.debug.on(10)) {
            this.debug.out(10, messages[12] + this.length + messages[13] + this.offset + messages[15]);
            this.debug.out(10, this.buffer);
        }

        // decodeToken receives only the length bytes starting at offset.
        return this.parseToken(decodeToken(this.buffer, this.offset, this.length));
    }

    protected Token parseToken(byte[] tokenBytes) throws GSSException {
        try {
            ParsedToken parsed = this.parseHeader(tokenBytes);
            int type = parsed.getType();
            // Only token types 2 and 5 are accepted, and any other type fails with BAD_QOP. The
            // type also chooses the parameters through selectParams.
            if (type != 2 && type != 5) {
                I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[11], new Integer[]{type});
            }

            // The parsed checksum and the confidentiality flag are both inputs to decrypting the
            // sequence number.
            int seqNumber = (new ChecksumCalculator()).decryptSequenceNumber(parsed.getEncryptedSeqNumber(), this.confidential, parsed.getChecksum(), this.key);
            MessageProp prop = new MessageProp(false);
            // The new token covers the whole unwrapped byte array and starts with a fresh
            // MessageProp(false).
            return new WrapToken(3, tokenBytes, 0, tokenBytes.length, prop, seqNumber, this.confidential, this.key, parsed.getChecksum(), parsed.getHeader(), selectParams(type, this.key));
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[10], new String[]{e.toString()});
            return null;
        }
    }

    @Override
    void update(byte[] data, int offset, int length) throws GSSException {
        if (this.tokenMode != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[0], new Integer[]{this.tokenMode});
        }

        // The slice is copied so TokenBuilder sees exactly length bytes. Processing it with the
        // stored checksum must match the inherited data field, or BAD_MIC is raised.
        byte[] copy = new byte[length];
        System.arraycopy(data, offset, copy, 0, length);
        TokenBuilder processed = new TokenBuilder(this.checksum, copy, this.key, this.tokenParams, true).process();
        if (!processed.matches(this.data)) {
            I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[1]);
        }

    }

    @Override
    byte[] finish() throws GSSException {
        // Only mode-3 tokens have a payload, and any other mode raises UNAVAILABLE.
        if (this.tokenMode == 3) {
            return this.payload;
        }

        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, messages[9], new Integer[]{this.tokenMode});
        return null;
    }
}
