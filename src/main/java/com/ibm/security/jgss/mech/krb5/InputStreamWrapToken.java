/*
 * Reads a wrap token from an InputStream instead of an array and reuses WrapToken's parsing. The
 * constructor keeps the stream. decode reads the whole token with readToken and passes the bytes
 * to the inherited parseToken, which returns a mode-3 WrapToken for update and finish.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class InputStreamWrapToken extends WrapToken {
	private InputStream stream;
	private static final String[] messages;

	// string table, each entry XOR-decoded with a five-value key
	static {
		String[] encoded = new String[]{"", ""};
		String[] strings = new String[2];
		for (int index = 0; index < encoded.length; index++) {
			char[] chars = encoded[index].toCharArray();
			int position = 0;
			while (position < chars.length) {
				int mask;
				switch (position % 5) {
					case 0:
						mask = 53;
						break;
					case 1:
						mask = 115;
						break;
					case 2:
						mask = 59;
						break;
					case 3:
						mask = 124;
						break;
					default:
						mask = 99;
						break;
				}

				chars[position] = (char) (chars[position] ^ mask);
				position++;
			}
			strings[index] = (new String(chars)).intern();
		}
		messages = strings;
	}

	/**
	 * Uses the superclass constructor that never calls setData, so the array fields stay unset and
	 * only the stream supplies token bytes. A null stream is rejected with a FAILURE exception.
	 */
	protected InputStreamWrapToken(int tokenMode, InputStream stream, MessageProp prop, int seqNumber, boolean confidential, EncryptionKey key, Krb5Context2 context) throws GSSException {
		super(tokenMode, prop, seqNumber, confidential, key, context);
		if (stream != null) {
			this.stream = stream;
		} else {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[1]);
		}

	}

	@Override
	Token decode() throws GSSException {
		// Only a mode-2 token may be decoded, and the failure reports the actual mode.
		if (this.tokenMode != 2) {
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0],
					new Integer[] { this.tokenMode });
		}

		return this.parseToken(readToken(this.stream));
	}
}
