package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class WrapToken extends KrbMessageToken {
    private byte[] data2;
    private int offset;
    private int length;
    private byte[] payload;
    private Debug debug = new Debug();
    private static final String[] strings2;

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
        strings2 = strings;
    }

    protected WrapToken(int tokenMode, byte[] data, int offset, int length, MessageProp prop, int checksumValue, boolean confidential, EncryptionKey key, Krb5Context2 context) throws GSSException {
        super(tokenMode, prop, checksumValue, confidential, key, context);
        this.setData(data, offset, length);
    }

    protected WrapToken(int tokenMode, MessageProp prop, int checksumValue, boolean confidential, EncryptionKey key, Krb5Context2 context) throws GSSException {
        super(tokenMode, prop, checksumValue, confidential, key, context);
    }

    private WrapToken(int tokenMode, byte[] data, int offset, int length, MessageProp prop, int checksumValue, boolean confidential, EncryptionKey key, byte[] tokenPayload, byte[] extra, Krb5Context2 context) throws GSSException {
        super(tokenMode, prop, checksumValue, confidential, key, tokenPayload, extra, context);
        this.setData(data, offset, length);
    }

    private void setData(byte[] data, int offset, int length) throws GSSException {
        if (null == data) {
            I18NException.throwGSSException(11, 0, strings2[7]);
        }

        this.data2 = data;
        this.offset = offset;
        this.length = length;
        // the caller's array is kept only when it is used whole; otherwise the slice is copied
        if (0 != offset || data.length - offset != length) {
            if (data.length - offset < length) {
                I18NException.throwGSSException(11, 0, strings2[8], new Integer[]{new Integer(data.length), new Integer(offset), new Integer(length)});
            }

            byte[] copy = new byte[length];
            System.arraycopy(data, offset, copy, 0, length);
            this.data2 = copy;
            this.offset = 0;
        }

        if (this.tokenMode == 3) {
            this.payload = new byte[this.length];
            System.arraycopy(this.data2, this.offset, this.payload, 0, this.length);
        }

    }

    @Override
    byte[] encode() throws GSSException {
        if (this.tokenMode != 1) {
            I18NException.throwGSSException(16, 0, strings2[5], new Integer[]{new Integer(this.tokenMode)});
        }

        try {
            if (this.debug.on(6)) {
                this.debug.out(6, strings2[4] + this.length + strings2[2] + this.offset + strings2[6]);
                this.debug.out(6, this.data2);
            }

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            byte[] header = this.getHeader();
            stream.write(header);
            byte[] body = (new TokenBuilder(header, this.data2, this.key, this.tokenParams, true)).build();
            stream.write((new ChecksumCalculator()).compute(this.seqNumber, this.confidential, body, this.key));
            stream.write(body);
            return this.encodeToken(stream.toByteArray());
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(11, 0, strings2[3], new String[]{e.toString()});
            return null;
        }
    }

    @Override
    Token decode() throws GSSException {
        if (this.tokenMode != 2) {
            I18NException.throwGSSException(11, 0, strings2[14], new Integer[]{new Integer(this.tokenMode)});
        }

        if (this.debug.on(10)) {
            this.debug.out(10, strings2[12] + this.length + strings2[13] + this.offset + strings2[15]);
            this.debug.out(10, this.data2);
        }

        return this.parseToken(decodeToken(this.data2, this.offset, this.length));
    }

    protected Token parseToken(byte[] tokenBytes) throws GSSException {
        try {
            ParsedToken parsed = this.parseHeader(tokenBytes);
            int type = parsed.getType();
            if (type != 2 && type != 5) {
                I18NException.throwGSSException(14, 0, strings2[11], new Integer[]{new Integer(type)});
            }

            int checksumValue = (new ChecksumCalculator()).compute(parsed.getFlags(), this.confidential, parsed.getPayload(), this.key);
            MessageProp prop = new MessageProp(false);
            return new WrapToken(3, tokenBytes, 0, tokenBytes.length, prop, checksumValue, this.confidential, this.key, parsed.getPayload(), parsed.getExtra(), selectParams(type, this.key));
        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            I18NException.throwGSSException(11, 0, strings2[10], new String[]{e.toString()});
            return null;
        }
    }

    @Override
    void update(byte[] data, int offset, int length) throws GSSException {
        if (this.tokenMode != 3) {
            I18NException.throwGSSException(16, 0, strings2[0], new Integer[]{new Integer(this.tokenMode)});
        }

        byte[] copy = new byte[length];
        System.arraycopy(data, offset, copy, 0, length);
        TokenBuilder processed = new TokenBuilder(this.checksum, copy, this.key, this.tokenParams, true).process();
        if (!processed.matches(this.data)) {
            I18NException.throwGSSException(6, 0, strings2[1]);
        }

    }

    @Override
    byte[] finish() throws GSSException {
        if (this.tokenMode == 3) {
            return this.payload;
        }

        I18NException.throwGSSException(16, 0, strings2[9], new Integer[]{new Integer(this.tokenMode)});
        return null;
    }
}
