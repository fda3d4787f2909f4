/*
 * Builds and parses the fixed front of a per-message Kerberos token and holds the state its
 * subclasses share. The static factories pick a concrete subclass from the key's encryption type
 * (17 or 18) and reject any other type with BAD_QOP. The constructors check the token type, key
 * and message properties before storing them. On output, buildHeader lays out the token id, flags
 * and filler, and writeHeader appends them to a stream; on input, parseToken walks the same
 * layout, then the sequence number and checksum, into a TokenParts. Subclasses supply parseBody
 * and encodeBody and get their integrity data through computeChecksum.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/*
 * This class contains the sender-common fields from the Kerberos V token
 * for per-message GSS-API routines. 
 *
 */
abstract class MessageToken extends Token {
    /**
     * Two-byte token identifier that buildHeader writes first and parseToken compares byte for
     * byte; a mismatch raises DEFECTIVE_TOKEN.
     */
    protected static final byte[] tokenId = {(byte) 0x04, (byte) 0x04};

    /**
     * Holds one zero byte by default. A non-null flags argument to the constructor replaces it,
     * and parseToken overwrites it with the byte it reads, so its length sets the header size.
     */
    protected byte[] flags = { 0x00 };
    
    /**
     * Five padding bytes placed after the flags; buildHeader writes them, but parseToken skips
     * over them without checking their values.
     */
    protected static final byte[] filler = {(byte) 0xFF, (byte) 0xFF,
    	(byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
    
    protected int sequenceNumber = 0;
    
    protected MessageProp messageProp; 

    protected EncryptionKey key; 

    protected boolean privacy = true;

    protected byte[] micBytes = null;

    protected byte[] wrapBytes = null;

    // token type: 1, 2 or 3
    protected int tokenType;

    protected Debug debug = new Debug();
    
    /**
     * Decoded message texts, picked by index in the error and debug calls below.
     */
    private static final String[] messages;

    // message texts are stored XOR-encoded with a five-value key
    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", ""};
        messages = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int mask;
                // The mask cycles with the character position, so index 7 gives 7 % 5 = 2 and is
                // XORed with 61; because XOR undoes itself, this single pass restores the text.
                switch (j % 5) {
                    case 0:
                        mask = 87;
                        break;
                    case 1:
                        mask = 49;
                        break;
                    case 2:
                        mask = 61;
                        break;
                    case 3:
                        mask = 16;
                        break;
                    default:
                        mask = 23;
                        break;
                }
                chars[j] = (char) (chars[j] ^ mask);
            }
            // Interning lets equal texts share one String instance.
            messages[i] = new String(chars).intern();
        }
    }
 
    // create the appropriate class based on the encryption type
    static MessageToken createToken(
    		int tokenType,
                byte[] data, int offset, int len,
                MessageProp msgProp, int seqno, boolean privacy,
    			EncryptionKey key, byte[] flags)
    			throws GSSException {
    			
        // Only the key's encryption type picks the subclass; tokenType, flags and the other
        // arguments pass through unchanged.
        int eType = key.getEType();
        try {
        	switch (eType) {
	        case 17: // aes128-cts-hmac-sha1-96
	        	return new KrbWrapToken(tokenType, data, offset, len,
				msgProp, seqno, privacy, key, flags);
	        case 18: // aes256-cts-hmac-sha1-96
	        	return new Krb5WrapToken(tokenType, data, offset, len,
				msgProp, seqno, privacy, key, flags);

	        default:
		    I18NException.throwGSSException(
			GSSException.BAD_QOP, 0, messages[15],
			new Integer[] {
		            eType});
                }
	} catch (GSSException e) {
	    throw e;
	}
	// Java needs a return here because the helper call is not a throw statement; the error path
	// above is expected to throw.
	return null;
    }

    /**
     * Stream form of the factory above: it uses the same type dispatch, but the chosen subclasses
     * read the token from the InputStream.
     */
    static MessageToken createToken(
    		int tokenType,
    		InputStream in, MessageProp msgProp, int seqno, boolean privacy,
                EncryptionKey key, byte[] flags)
    		throws GSSException {

        int eType = key.getEType();
    	try {
	        switch (eType) {
	        case 17: // aes128-cts-hmac-sha1-96
	        	return new KrbWrapTokenStream(tokenType, in,
				msgProp, seqno, privacy, key, flags);
	        case 18: // aes256-cts-hmac-sha1-96
	        	return new Krb5StreamWrapToken(tokenType, in,
				msgProp, seqno, privacy, key, flags);
	
	        default:
		    I18NException.throwGSSException(
			GSSException.BAD_QOP, 0, messages[14],
			new Integer[] {
			    eType});
                }
	} catch (GSSException e) {
	    throw e;
        }
	return null;
    }

    protected MessageToken(int tokenType, MessageProp msgProp,
    		int seqno, boolean privacy,
        EncryptionKey key, byte[] flags) 
        throws GSSException {
			
	// The checks run in the order tokenType, key, msgProp, so a call with several bad arguments
	// reports the token type first.
	if (tokenType == 1 
	    || tokenType == 2
	    || tokenType == 3) 
	    this.tokenType = tokenType;
	else 
	    I18NException.throwGSSException(GSSException.FAILURE,
		0, messages[11],
		new Integer[] {
		    tokenType});
	
	if (key == null)
	    I18NException.throwGSSException(GSSException.FAILURE, 0,
	    	messages[13]);

	if (msgProp == null) 
	    I18NException.throwGSSException(GSSException.BAD_QOP, 0,
	    	messages[12]);
	
	this.messageProp = msgProp;
	this.sequenceNumber = seqno;
	this.privacy = privacy;
	this.key = key;
	// A null flags argument keeps the default one-byte zero flag.
	if (flags != null)
	    this.flags = flags;
    }
		
    protected MessageToken(int tokenType, MessageProp msgProp,
    		int seqno, boolean privacy,
        EncryptionKey key, byte[] micBytes, byte[] wrapBytes, byte[] flags) 
        throws GSSException {
			
	this(tokenType, msgProp, seqno, privacy, key, flags);
	this.micBytes = micBytes;
	this.wrapBytes = wrapBytes;
    }

    protected byte[] buildHeader() throws GSSException {
        
	// With the default one-byte flags this is 2 + 1 + 5 = 8 bytes: the id at offsets 0–1, the
	// flags at 2 and the filler at 3–7.
	byte[] temp = new byte[tokenId.length +
			       flags.length +
			       filler.length];
	int pos = 0;
	System.arraycopy(tokenId, 0, temp, 0, tokenId.length);
	pos += tokenId.length;

	System.arraycopy(flags, 0, temp, pos, flags.length);
	pos += flags.length;

	System.arraycopy(filler, 0, temp, pos, filler.length);

	return temp;
    }
    
    protected void writeHeader(ByteArrayOutputStream bOut) 
   	throws GSSException {

        // A null stream is rejected with IllegalArgumentException rather than a GSSException.
        if (bOut == null)
            I18NException.throwIllegalArgumentException(messages[0]);
            
	byte[] temp = buildHeader();
	bOut.write(temp, 0, temp.length);
	    
    }

    protected TokenParts parseToken(
        byte[] in)
        throws Exception {
	
	// The header copy spans 16 bytes: the 8 fixed bytes plus the 8-byte sequence number read
	// below. An input shorter than 16 bytes makes this copy throw IndexOutOfBoundsException before
	// any length check runs.
	byte[] headerBytes = new byte[16];
	System.arraycopy(in, 0, headerBytes, 0, 16);
	
	int pos = 0;
	byte[] tokenIdBytes = new byte[tokenId.length];
	try {
	    System.arraycopy(in, pos, 
		 tokenIdBytes, 0, tokenId.length);
	    if (!Arrays.equals(tokenIdBytes, tokenId))
		I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN,
		    0, messages[9]);
	} catch(Exception e) {
	    throw e;
	}

	pos += tokenId.length;
	byte[] flagsBytes = new byte[1];		
	System.arraycopy(in, pos, 
		 flagsBytes, 0, 1);
	// Replaces this token's flags with the received byte, so a later buildHeader on the same
	// object writes it.
	flags = flagsBytes;

	pos += flags.length;

	pos += filler.length;
	
	byte[] sequenceBytes = new byte[8];
	System.arraycopy(in, pos, sequenceBytes, 0, 8);
	pos += 8;
	
	int realLength = 0;	
	// The checksum length follows the key type: 12 bytes for types 17 and 18 and 8 for any other.
	// With pos at 16 and type 17, a 27-byte input fails the check because 16 + 12 = 28 exceeds 27,
	// while a 28-byte input passes.
	int eType = key.getEType();
	switch (eType) {
	    case 17: // aes128-cts-hmac-sha1-96
				realLength = 12;
		break;
	    case 18: // aes256-cts-hmac-sha1-96
				realLength = 12;
		break;
	    default:
				realLength = 8;
	}
	
	try {
	    if ((pos + realLength) > in.length)
	        I18NException.throwGSSException(GSSException.FAILURE,
		    0, messages[10]);
	} catch(Exception e) {
	    throw e;
	}
	byte[] checksumBytes = new byte[realLength];
	System.arraycopy(in, pos,
	    	     checksumBytes, 0, realLength);
	pos += realLength;

	// Bytes after the checksum are not read here.
	return(new TokenParts(eType, headerBytes, sequenceBytes, 
		checksumBytes, flags));
		
    } // parse token

    /**
     * MIC bytes are returned only for type 3 tokens; any other type raises UNAVAILABLE with the
     * type as a parameter.
     */
    byte[] getMicBytes() throws GSSException {
        if (tokenType == 3)	
            return micBytes;
	    I18NException.throwGSSException(GSSException.UNAVAILABLE,
		0, messages[1],
		new Integer[] {
		    tokenType});
	return null;
    }
    
   abstract void parseBody(byte[] in, int mic_in_offset, int len) 
   		throws GSSException;

    abstract byte[] encodeBody() throws GSSException;
    
    int getSequenceNumber() {
		return sequenceNumber;
	}

	MessageProp getMessageProp() {
		return messageProp;
	}

    /**
     * Uses the same guard as getMicBytes: only type 3 tokens return wrap bytes, which stay null
     * when the shorter constructor built the token.
     */
    byte[] getWrapBytes() throws GSSException {
        if (tokenType == 3) {
            return wrapBytes;
        }
        I18NException.throwGSSException(GSSException.UNAVAILABLE,
            0, messages[16],
            new Integer[] {
                tokenType});
        return null;
    }

    /**
     * Computes the checksum over the given buffer
     */
    protected byte[] checksum(
        byte[] buffer,
        byte[] data,
	EncryptionKey key,
	int usage,
	boolean mic)
    throws GSSException {

        // Thin wrapper over computeChecksum; both methods are protected, so a subclass may
        // override either one.
        return computeChecksum(buffer, data, key, usage, mic);
    }

    protected byte[] computeChecksum(
        byte[] buffer,
        byte[] data,
        EncryptionKey key,
        int usage,
	boolean mic)
    	throws GSSException {

        // The mic flag and usage number go to KerberosChecksumToken, whose buildChecksum produces
        // the checksum bytes.
        KerberosChecksumToken checksum = 
        	new KerberosChecksumToken(
        	buffer, 
        	data, 
        	key, 
        	mic, 
        	usage);            

        byte[] result =  checksum.buildChecksum();
	
	// At debug level 10 this logs the thread name, both input buffers, the resulting checksum and
	// the usage number.
	if (debug.on(10)) {
	    debug.out(10, messages[6] +
		Thread.currentThread().getName() + 
                messages[2]);
	    debug.out(10, messages[8]);
	    debug.out(10, buffer);
	    debug.out(10, messages[3]);
	    debug.out(10, data);
	    debug.out(10, messages[4]);
	    debug.out(10, result);
	    debug.out(10, messages[7]+
		    usage);
	}
        return result;
    }
 } // class MessageToken
