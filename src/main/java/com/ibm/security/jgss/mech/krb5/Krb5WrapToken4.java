/*
 * Builds and reads Kerberos GSS wrap tokens in three modes: mode 1 turns the held message into a
 * token through encode, mode 2 parses a received token through decode, and mode 3 only carries a
 * recovered payload. Encoding writes a 16-byte header-plus-sequence-number block, then either the
 * message followed by a keyed checksum, or the encryption of the message with that block appended.
 * Decoding reverses this, verifies or decrypts, and returns a new mode-3 instance holding the
 * payload, the sequence number and the flag bytes. Privacy comes from the caller's MessageProp
 * unless flag bytes are supplied; then their first byte decides it and is written back into that
 * MessageProp.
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

class Krb5WrapToken4 extends Krb5Token2
{
	private  Debug debug;
	/**
	 * Message bytes in mode 1 and 3, token bytes in mode 2; the constructor leaves offset at 0
	 * whenever it had to copy a slice.
	 */
	private  byte[] data;
	private  int offset;
	private  int dataLength;
	/**
	 * Set only in mode 3, as a copy of the data slice.
	 */
	private  byte[] payload;
	private  boolean privacy;
	
	// Message texts are stored XOR-obfuscated and decoded once when the class is loaded.
	static
	{
		// Each entry becomes the messages string at the same index; the highest index read below
		// is 35, so this table must keep all 36 entries in this order.
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", ""
		};
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++)
			{
				int mask;
				switch (j % 5)
				{
					case 0:
						mask = 59;
						break;
					case 1:
						mask = 44;
						break;
					case 2:
						mask = 63;
						break;
					case 3:
						mask = 42;
						break;
					default:
						mask = 1;
						break;
				}
				chars[j] = (char)(chars[j] ^ mask);
			}
			decoded[i] = new String(chars).intern();
		}
		messages = decoded;
	}
	private static final String[] messages;

	Krb5WrapToken4(int mode, byte[] base, int off, int len, MessageProp msgProp, int seqNo, boolean initiator, EncryptionKey key, byte[] extraData) throws GSSException
	{
		super(mode, extraData, msgProp, seqNo, initiator, key);
		this.debug = new Debug();
		this.privacy = false;
		if (base == null) I18NException.throwGSSException(GSSException.FAILURE, 0, messages[17]);
		data = base;
		offset = off;
		dataLength = len;
		// A slice that is not the whole array is copied out, so encode can later write data in
		// full; for example base of 20 bytes, off 4, len 10 gives a 10-byte data with offset 0. A
		// len that overruns base is rejected before copying.
		if (!(off == 0 && base.length - off == len))
		{
			if (base.length - off < len) I18NException.throwGSSException(GSSException.FAILURE, 0, messages[16], new Integer[]
			{ base.length,
			  off,
			  len });
			data = new byte[len];
			System.arraycopy(base, off, data, 0, len);
			offset = 0;
		}
		if (mode == 3)
		{
			payload = new byte[dataLength];
			System.arraycopy(data, offset, payload, 0, dataLength);
		}
		if (extraData != null)
		{
			this.extraData = extraData;
			// The first flag byte overrides whatever privacy the caller set, and the change is
			// visible to the caller through the shared MessageProp.
			if ((extraData[0] & flagMasks[0]) == flagMasks[0]) msgProp.setPrivacy(true);
			else msgProp.setPrivacy(false);
		}
		privacy = msgProp.getPrivacy();
	}

	protected Krb5WrapToken4(int mode, byte[] extraData, MessageProp msgProp, int seqNo, boolean initiator, EncryptionKey key) throws GSSException
	{
		super(mode, extraData, msgProp, seqNo, initiator, key);
		this.debug = new Debug();
		this.privacy = false;
		if (extraData != null)
		{
			this.extraData = extraData;
			if ((extraData[0] & flagMasks[0]) == flagMasks[0]) msgProp.setPrivacy(true);
			else msgProp.setPrivacy(false);
		}
		privacy = msgProp.getPrivacy();
	}

	@Override
	byte[] getPayload() throws GSSException
	{
		// Only a mode-3 token, as built by decodeToken, holds a payload.
		if (mode == 3) return payload;
		I18NException.throwGSSException(GSSException.FAILURE, 0, messages[35], new Integer[]
		{ mode });
		return null;
	}

	@Override
	byte[] encode() throws GSSException
	{
		if (mode != 1) I18NException.throwGSSException(GSSException.FAILURE, 0, messages[13], new Integer[]
		{ mode });
		try
		{
			if (debug.on(6))
			{
				debug.out(6, messages[8] + dataLength + messages[10] + offset + messages[11]);
				debug.out(6, data);
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] hdr = buildHeader();
			byte[] encodedSeqNo = new Krb5Codec().encode(sequenceNumber);
			debug.out(10, messages[4]);
			debug.out(10, encodedSeqNo);
			// Header and encoded sequence number are packed into one fixed 16-byte block; if
			// together they exceed 16 bytes, arraycopy throws and the generic handler below
			// reports a failure.
			byte[] toChecksum = new byte[16];
			System.arraycopy(hdr, 0, toChecksum, 0, hdr.length);
			System.arraycopy(encodedSeqNo, 0, toChecksum, hdr.length, encodedSeqNo.length);
			// Decoding picks the opposite value, so a token sealed by the initiator is checked by
			// the acceptor with the same key usage.
			int keyUsageType = initiator ? 24 : 22;
			byte[] checksum = null;
			byte[] encData = null;
			if (privacy)
			{
				if (debug.on(6)) debug.out(6, messages[12]);
				// Plaintext comes first and the 16-byte block last, which is why decodeToken drops
				// the final 16 decrypted bytes.
				byte[] toEncrypt = new byte[dataLength + toChecksum.length];
				System.arraycopy(data, offset, toEncrypt, 0, dataLength);
				System.arraycopy(toChecksum, 0, toEncrypt, dataLength, toChecksum.length);
				EncryptedData encryptedData = new EncryptedData(key, toEncrypt, null, keyUsageType);
				encData = encryptedData.getBytes();
			}
			else
			{
				if (debug.on(6)) debug.out(6, messages[9]);
				checksum = computeChecksum(toChecksum, data, offset, dataLength, keyUsageType, key);
				// The checksum length is stored big-endian in bytes 4 and 5 only after the
				// checksum is computed, so the checksum covers the block as it was before this
				// write.
				toChecksum[4] = (byte)(checksum.length >>> 8);
				toChecksum[5] = (byte)checksum.length;
			}
			baos.write(toChecksum);
			if (encData == null)
			{
				// Writing the whole array is correct because the constructor ensured data holds
				// exactly the message.
				baos.write(data);
				baos.write(checksum);
			}
			else baos.write(encData);
			if (debug.on(6))
			{
				debug.out(6, messages[6]);
				debug.out(6, toChecksum);
				debug.out(6, messages[3]);
				debug.out(6, checksum);
				debug.out(6, messages[14]);
				debug.out(6, (encData == null ? data : encData));
				debug.out(6, messages[15] + keyUsageType);
			}
			return baos.toByteArray();
		}
		catch (GSSException e)
		{
			throw e;
		}
		catch (KrbException ke)
		{
			I18NException.throwGSSException(GSSException.FAILURE, ke.returnCode(), messages[2], new String[]
			{ ke.toString() });
		}
		catch (Exception e)
		{
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[5], new String[]
			{ e.toString() });
		}
		return null;
	}

	@Override
	Token decode() throws GSSException
	{
		if (mode != 2) I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0], new Integer[]
		{ mode });
		if (debug.on(10))
		{
			debug.out(10, messages[1]);
			debug.out(10, data);
		}
		return decodeToken(data);
	}

	protected Token decodeToken(byte[] inToken) throws GSSException
	{
		Token token = null;
		try
		{
			Krb5TokenReader tokenReader = parseToken(inToken);
			if (debug.on(10)) debug.out(10, messages[19]);
			byte[] flags = tokenReader.getExtraData();
			byte[] cipherText = tokenReader.getData();
			// Mirrors the usage chosen in encode for the opposite side.
			int keyUsageType = initiator ? 22 : 24;
			privacy = tokenReader.isConfidential();
			byte[] payload;
			if (privacy)
			{
				if (debug.on(10)) debug.out(10, messages[23]);
				Decryptor krbEncData = new Decryptor();
				krbEncData.decrypt(cipherText, key.getBytes(), null, keyUsageType);
				byte[] decrypted = krbEncData.decryptedData(null);
				// The trailing 16 bytes are the appended header block; decrypted output shorter
				// than 16 bytes gives a negative array size, which is reported as a general
				// failure below.
				payload = new byte[decrypted.length - 16];
				System.arraycopy(decrypted, 0, payload, 0, payload.length);
			}
			else
			{
				if (debug.on(10)) debug.out(10, messages[26]);
				// The last 12 bytes are the sender's checksum; input shorter than 12 bytes fails
				// in the same way as a short decryption.
				payload = new byte[cipherText.length - 12];
				System.arraycopy(cipherText, 0, payload, 0, payload.length);
				byte[] oldChecksum = new byte[12];
				System.arraycopy(cipherText, payload.length, oldChecksum, 0, oldChecksum.length);
				byte[] hdr = tokenReader.getHeader();
				byte[] newChecksum = computeChecksum(hdr, payload, 0, payload.length, keyUsageType, key);
				if (debug.on(10))
				{
					debug.out(10, messages[31] + Thread.currentThread().getName() + messages[24]);
					debug.out(10, messages[25]);
					debug.out(10, hdr);
					debug.out(10, messages[20]);
					debug.out(10, payload);
					debug.out(10, messages[34]);
					debug.out(10, newChecksum);
					debug.out(10, messages[27] + offset + messages[32] + dataLength);
					debug.out(10, messages[33] + keyUsageType);
				}
				// The lengths are compared first, so a reader-reported checksum length other than
				// the recomputed one is rejected as BAD_MIC before the fixed 12-byte copy is
				// compared.
				if (tokenReader.getChecksumLength() != newChecksum.length) I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[30]);
				if (!MessageDigest.isEqual(newChecksum, oldChecksum))
				{
					if (debug.on(10))
					{
						debug.out(10, messages[29]);
						debug.out(10, oldChecksum);
						debug.out(10, newChecksum);
					}
					I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[21]);
				}
			}
			if (debug.on()) debug.out(10, messages[28]);
			int seqNo = new Krb5Codec().decode(tokenReader.getSequenceNumber());
			MessageProp msgProp = new MessageProp(privacy);
			// The new token's constructor re-reads privacy from the flag bytes and copies the
			// payload into its own array.
			token = new Krb5WrapToken4(3, payload, 0, payload.length, msgProp, seqNo, initiator, key, flags);
		}
		catch (GSSException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			I18NException.throwGSSException(GSSException.FAILURE, 0, messages[18], new String[]
			{ e.toString() });
		}
		return token;
	}
}
