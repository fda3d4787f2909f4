package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptionKey;

import java.util.Arrays;

import org.ietf.jgss.GSSException;

/**
 * This class computes and verifies the checksum over the leading and
 * trailing bytes of a token.
 */

class KerberosChecksumToken {

    private byte[] leading = null;

    private byte[] trailing = null;

    private int etype = 0;

    private EncryptionKey key;

    private boolean sequenced = false;

    private byte[] checksum = null;
    private int usage;

    private Debug debug = new Debug();

    private static final String[] messages;

    static {
        // The message texts are stored XOR-masked and unmasked here
        String[] masked = { "", "", "", "", "", "", "", "", "", "", "", "" };
        int[] mask = { 44, 85, 33, 47, 53 };
        String[] m = new String[masked.length];
        for (int n = 0; n < masked.length; n++) {
            char[] chars = masked[n].toCharArray();
            int pos = 0;
            while (pos < chars.length) {
                chars[pos] = (char) (chars[pos] ^ mask[pos % 5]);
                pos++;
            }
            m[n] = new String(chars).intern();
        }

        messages = m;
    }

    /**
     * Constructor. 
     * 
     * @param trailingBytes the bytes to checksum, 8 or 16 bytes long
     * @param leadingBytes the bytes put before the trailing bytes
     * @param key the EncryptionKey to be used
     */
    KerberosChecksumToken(byte[] trailingBytes, byte[] leadingBytes, EncryptionKey key) throws GSSException {

        if (trailingBytes.length != 8 && trailingBytes.length != 16) {
            Integer[] args = { 8,
                    trailingBytes.length };
            I18NException.throwGSSException(GSSException.BAD_STATUS, 0, messages[4],
                    args);
        }

        this.leading = leadingBytes;
        this.trailing = trailingBytes;
        this.key = key;

    }
    
    KerberosChecksumToken(byte[] trailingBytes, byte[] leadingBytes, EncryptionKey key, int keyusage) throws GSSException {

        if (trailingBytes.length != 8 && trailingBytes.length != 16) {
            Integer[] args = { 8,
                    trailingBytes.length };
            I18NException.throwGSSException(GSSException.BAD_STATUS, 0, messages[0],
                    args);
        }

        this.leading = leadingBytes;
        this.trailing = trailingBytes;
        this.key = key;
        this.usage = keyusage;

    }

    KerberosChecksumToken(byte[] trailingBytes, byte[] leadingBytes,
            EncryptionKey key, boolean sequenced, int keyusage) throws GSSException {

        this(trailingBytes, leadingBytes, key);
        this.sequenced = sequenced;
        this.usage = keyusage;

    }

    private KerberosChecksumToken(byte[] trailingBytes, byte[] leadingBytes,
            EncryptionKey key, byte[] checksum, boolean sequenced, int keyusage)
            throws GSSException {

        this(trailingBytes, leadingBytes, key);
        this.checksum = checksum;
        this.sequenced = sequenced;
        this.usage = keyusage;

    }

    /**
     * Compute checksum depending on the encryption key type.
     * 
     * @return the new Kerberos checksum token
     */
    KerberosChecksumToken withChecksum() throws GSSException {

        byte[] newChecksum = null;

        try {

            switch (key.getEType()) {

            case 17:
                newChecksum = computeChecksumWith15();
                break;

            case 18:
                newChecksum = computeChecksumWith16();
                break;

            default:
                I18NException.throwGSSException(GSSException.BAD_QOP, 0,
                        messages[1], new Integer[] { key.getEType() });

            }

            debug.out(6, messages[3]);
            debug.out(6, newChecksum);

            return new KerberosChecksumToken(trailing, leading, key, newChecksum,
                    sequenced, usage);

        } catch (GSSException e) {
            throw e;
        } catch (Exception e) {
            String errMsg = messages[2];
            String[] errArgs = { e.toString() };
            I18NException.throwGSSException(GSSException.FAILURE, 0, errMsg,
                    errArgs);
        }

        return null;
    }

    /**
     * Compute checksum and return it.
     * 
     * @return byte array containing the computed checksum
     * @exception GSSException
     *                is thrown if the checksum cannot be computed.
     */
    byte[] buildChecksum() throws GSSException {
        return withChecksum().getChecksum();
    }

    /**
     * Verifies the checksum in this object with received checksum.
     * 
     * @param received
     *            received checksum
     * @return <b>true</b> representing a match and <b>false</b> otherwise
     * @exception GSSException
     *                is thrown if the checksum cannot be verified
     */
    boolean verifyChecksum(byte[] received) throws GSSException {

        if (this.checksum == null) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                    messages[11]);
        }

        return Arrays.equals(received, this.checksum);
    }

    /**
     * Returns the checksum in this object.
     * 
     * @return byte array containing the checksum
     * @exception GSSException
     *                is thrown if the checksum is not present
     */
    byte[] getChecksum() throws GSSException {

        if (this.checksum == null) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                    messages[8]);
        }

        return this.checksum;
    }

    /**
     * Returns the first eight bytes.
     * 
     * @param b input byte array
     * @return first eight bytes
     */
    byte[] firstEightBytes(byte[] b) throws GSSException {

        if (b.length == 8) {
            return b;
        } else if (b.length > 8) {
            byte[] bytes = new byte[8];
            System.arraycopy(b, 0, bytes, 0, 8);
            return bytes;
        } else {
            Integer[] args = { b.length,
                    8 };
            I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[10],
                    args);
            return null;
        }

    }

    /**
     * Returns the last eight bytes.
     * 
     * @param b input byte array is assumed to be of length 16 bytes
     * @return last eight bytes
     */
    byte[] lastEightBytes(byte[] b) throws GSSException {

        if (b.length >= 16) {
	    	byte[] bytes = new byte[8];
        	System.arraycopy(b, 8, bytes, 0, 8);
        	return bytes;
        } else {
	        Integer[] args = { b.length,
			    8 };
    	    I18NException.throwGSSException(GSSException.BAD_MIC, 0, messages[9], args);
    	    return null;
	    }
    }

    /**
     * Computes the checksum over the leading and trailing bytes and checks
     * its length.
     * 
     * @param expectedChecksumLength the expected checksum size
     * @param checksumType the checksum type
     */
    private byte[] computeChecksum(int expectedChecksumLength, int checksumType) 
    		throws GSSException {
    	
    	byte[] temp = null;
    	
    	try {
    		
    		// Allocating the message array
			byte[] msg = new byte[trailing.length + leading.length];
			
			// Copying the leading bytes
			System.arraycopy(leading, 0, msg, 0, leading.length);
			
			// Copying the trailing bytes
			System.arraycopy(trailing, 0, msg, leading.length, trailing.length);
	    	
	    	Checksum checksum = new Checksum(checksumType, msg, key, usage);
	    	
	    	temp = checksum.getBytes();
	    	
	    	if (temp.length != expectedChecksumLength) {
                 Integer[] args = { temp.length,
                         12 };
                 I18NException.throwGSSException(GSSException.FAILURE, 0,
                         messages[5], args);
	    	}
    	} catch (GSSException g) {
    		throw g;
    	} catch (Exception e) {
            String errMsg = messages[7];
            String[] errArgs = { messages[6], e.toString() };
            I18NException.throwGSSException(GSSException.FAILURE, 0, errMsg, errArgs);
    	}
    	
    	return temp;
    }

    /**
     * Computes a 12-byte checksum of type 15; used for encryption type 17.
     */
    private byte[] computeChecksumWith15() throws GSSException {
    	return computeChecksum(12, 15);
    }

    /**
     * Computes a 12-byte checksum of type 16; used for encryption type 18.
     */
    private byte[] computeChecksumWith16() throws GSSException {
    	return computeChecksum(12, 16);
    }

}
