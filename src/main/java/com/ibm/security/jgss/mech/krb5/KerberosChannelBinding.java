/*
 * Wraps a GSS-API channel binding for Kerberos: the constructor converts the initiator and
 * acceptor InetAddresses to HostAddress values and copies the application data.
 * encodeChannelBindings serializes those three fields into one byte array and caches it in
 * channelData. computeDigest hashes that cached encoding and caches the result in digest, so
 * encoding must come first. checkBindings compares an acceptor digest through matches, which
 * encodes and digests lazily, and treats absent initiator bindings as a match.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.HostAddress;

import java.security.MessageDigest;
import java.util.Arrays;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;

/**
 * Kerberos Implementation for ChannelBinding
 * 
 * This class provides support for checking channel bindings for Kerberos 
 * tokens.
 * 
 */

class KerberosChannelBinding extends org.ietf.jgss.ChannelBinding {

    /**
     * Cached output of encodeChannelBindings; computeDigest throws UNAVAILABLE while this is still
     * null.
     */
    private byte[] channelData = null;
    /**
     * Cached digest of channelData; matches computes it only when null, so later changes to the
     * address fields are not reflected once it is set.
     */
    private byte[] digest = null;

    /**
     * Kerberos forms of the superclass addresses, null when the source binding had none; encoding
     * and equals read these fields rather than the inherited values.
     */
    HostAddress    initiatorAddress = null;
    HostAddress    acceptorAddress  = null;
    byte[]         applicationData  = null;

	/**
	 * Four zero bytes written for any absent type or length field.
	 */
	static final byte[] zeroBytes;

    private static Debug debug;
    private static final String[] messages;

    // Constructor
    KerberosChannelBinding(org.ietf.jgss.ChannelBinding b) {
    	
    	// The superclass gets the same values so the inherited getters still answer for this
    	// object.
    	super(b.getInitiatorAddress(),
    			b.getAcceptorAddress(),
    			b.getApplicationData());

        // Copying the members of the superclass
        java.net.InetAddress initiatorHostAddress = b.getInitiatorAddress();
        java.net.InetAddress acceptorHostAddress = b.getAcceptorAddress();
        byte[] applicationData = b.getApplicationData();
        
        // Converting the addresses to Kerberos host addresses
        if(initiatorHostAddress != null) {
			this.initiatorAddress = new HostAddress(initiatorHostAddress);
        }

        if(acceptorHostAddress != null) {
			this.acceptorAddress = new HostAddress(acceptorHostAddress);
        }

        if(applicationData != null) {
			// A private copy, so later changes to the caller's array do not alter the encoding.
			this.applicationData = new byte[applicationData.length];
			System.arraycopy(applicationData, 0,
					this.applicationData, 0, applicationData.length);
        }
    }

    /*
     * Creates a byte array suitable for sending
     */
    byte[] encodeChannelBindings() {
        
    	java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
        
        // Writing the initiatorAddress information
        if(initiatorAddress != null) {
        	// Each address is written as its type, then its length, then its bytes, each number
        	// through Token.toBytes.
        	byte[] temp = Token.toBytes(initiatorAddress.addrType);
        	baos.write(temp, 0, temp.length);
        	
        	// Writing the address
        	if(initiatorAddress.address != null) {
            	temp = Token.toBytes(initiatorAddress.address.length);
            	baos.write(temp, 0, temp.length);
        		baos.write(initiatorAddress.address, 0, initiatorAddress.address.length);
        	} else {
        		// A null address writes only a zero length after the type, with no address bytes.
        		baos.write(zeroBytes, 0, zeroBytes.length);
        	}
        } else {
    		// An absent address writes zero for both type and length, eight zero bytes in all.
    		baos.write(zeroBytes, 0, zeroBytes.length);
    		baos.write(zeroBytes, 0, zeroBytes.length);
        }

        // Writing the acceptorAddress information
        if(acceptorAddress != null) {
        	byte[] temp = Token.toBytes(acceptorAddress.addrType);
        	baos.write(temp, 0, temp.length);
        	
        	// Writing the address
        	if(acceptorAddress.address != null) {
            	temp = Token.toBytes(acceptorAddress.address.length);
            	baos.write(temp, 0, temp.length);
        		baos.write(acceptorAddress.address, 0, acceptorAddress.address.length);
        	} else {
        		baos.write(zeroBytes, 0, zeroBytes.length);
        	}
        } else {
    		baos.write(zeroBytes, 0, zeroBytes.length);
    		baos.write(zeroBytes, 0, zeroBytes.length);
        }
        
        // Writing the application data information
        if(applicationData != null) {
        	// Application data is written as its length, then its bytes; null data writes a single
        	// zero length.
        	byte[] temp = Token.toBytes(applicationData.length);
        	baos.write(temp, 0, temp.length);
        	baos.write(applicationData, 0, applicationData.length);
        } else {
    		baos.write(zeroBytes, 0, zeroBytes.length);
        }
        
        // Set channelData
        channelData = baos.toByteArray();
        
        debug.out(6, messages[7]);
        debug.out(6, channelData);
        
        return channelData;
    }

    /*
     * Computes the digest of the encoded channel bindings
     */
    byte[] computeDigest() throws GSSException {
        
        // Precondition: encodeChannelBindings must have run on this object first.
        if(channelData == null) {
    		String errMsg = messages[1];
    		I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, errMsg);
        }
             
        try {
            // The algorithm name comes from the message table; any non-GSS exception here, such as
            // an unknown algorithm, is rethrown as FAILURE carrying the exception text.
            MessageDigest md = MessageDigest.getInstance(messages[4]);
            md.update(channelData);
			digest = md.digest();

			if (digest.length != 16) {
                digest = null;
				String errMsg = messages[3];
				I18NException.throwGSSException(GSSException.FAILURE, 0, errMsg,
						new Integer[] {digest.length, 16});
			}
			debug.out(6, messages[0]);
			debug.out(6, digest);
			return digest;
		}
		catch (GSSException e) {
			// Rethrown as is so the length failure is not rewrapped by the generic handler below.
			throw e;
		}
		catch (Exception e) {
        	String errMsg = messages[2];
        	String[] errArgs = { e.toString() };
        	I18NException.throwGSSException(GSSException.FAILURE, 0, errMsg, errArgs);
		}
        return null;
    }


	/*
	 * Returns a byte array containing zeros.
	 */
    static byte[] zeroDigest() {
        // Sixteen zero bytes, the same length a computed digest must have.
        byte[] zero = new byte[16];
        for (int i = 0; i < zero.length; i++) {
            zero[i] = 0;
        }
        debug.out(6, messages[6]);
        return zero;
    }
    
    /*
     * Compares the digest of this object with the given contentToMatch.
     * A null contentToMatch is an error.
     */
    private boolean matches(byte[] contentToMatch) throws GSSException {

		// A null digest to compare is rejected with FAILURE rather than treated as a mismatch.
		if(contentToMatch == null) {
        	String errMsg = messages[5];
        	I18NException.throwGSSException(GSSException.FAILURE, 0, errMsg);
		}
		
		// Lazy setup: encode, then digest, so callers need not call either method first.
		if(channelData == null) {
			encodeChannelBindings();
		}
		
		if(digest == null) {
			computeDigest();
		}
		
		// Arrays.equals needs equal length and equal bytes, so a digest of any other length never
		// matches.
		return Arrays.equals(digest, contentToMatch);
    }
    
    
    /*
     * Checks the acceptor digest against the initiator channel bindings.
     * If there are no initiator channel bindings, it always returns true.
     */
	protected static boolean checkBindings(KerberosChannelBinding initChannelBindings, byte[] acceptorDigest)
			throws GSSException {

		boolean result = true; // default value

		// With no initiator bindings the acceptor digest is never examined and the result stays
		// true, even for null.
		if (initChannelBindings != null) {
			result = initChannelBindings.matches(acceptorDigest);
		}

		return result;
	}
    
    // Overriding equals
    @Override
    public boolean equals(Object obj) {
    	
    	try {
	    	// Two instances are equal when their application data bytes and both addresses are
	    	// equal, with both-null counting as equal.
	    	if(obj != null && (obj instanceof KerberosChannelBinding)) {
	    		KerberosChannelBinding other = (KerberosChannelBinding)obj;
	    		
	    		// Comparing applicationData
	    		if(!Arrays.equals(this.applicationData, other.applicationData)) {
	    			return false;
	    		}
	    		
	    		// Comparing initiatorAddress
	    		boolean initiatorsMatch =
	    			((this.initiatorAddress == null && other.initiatorAddress == null)
	    					|| (this.initiatorAddress != null
	    							&& this.initiatorAddress.equals(other.initiatorAddress)));
	    		
	    		if(!initiatorsMatch) {
	    			return false;
	    		}
	    		
	    		// Comparing acceptorAddress
	    		boolean acceptorsMatch =
	    			((this.acceptorAddress == null && other.acceptorAddress == null)
	    					|| (this.acceptorAddress != null
	    							&& this.acceptorAddress.equals(other.acceptorAddress)));
	    		
	    		if(!acceptorsMatch) {
	    			return false;
	    		}
	    		
	    		// Returning true since all fields matched
	    		return true;
	    	}
	    	
	    	// Objects of other types are compared by the superclass equals.
	    	return super.equals(obj);
	    } catch (Exception e) {
	    	// Returning false
	    	return false;
	    }
    }
    
    // Getters
    HostAddress getInitiatorHostAddress() {
    	// Returns the field itself, not a copy.
    	return this.initiatorAddress;
    }
    

    static {
		// The message texts are stored XOR-masked and unmasked here
		String[] masked = { "", "", "", "", "", "", "", "" };
		// Each character is XORed with the mask entry at its position modulo five.
		int[] mask = { 81, 108, 100, 127, 25 };
		String[] m = new String[masked.length];
		for (int n = 0; n < masked.length; n++) {
			char[] chars = masked[n].toCharArray();
			int pos = 0;
			while (pos < chars.length) {
				chars[pos] = (char) (chars[pos] ^ mask[pos % 5]);
				pos++;
			}
			// Unmasked texts are interned; the messages index order is what the methods above rely
			// on.
			m[n] = new String(chars).intern();
		}
		
		messages = m;

		zeroBytes = new byte[] { 0, 0, 0, 0 };

		// Debug is created last in the static block; debug.out is called in encodeChannelBindings,
		// computeDigest and zeroDigest.
		debug = new Debug();
	}
    
 
}
