package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * Base class for wrap tokens.
 */
abstract class WrapToken2 extends Token
{
  // must be an array of two bytes: 0x2, 0x1
  protected static final byte tokenId[] = new byte[] {
    (byte) 0x02,
    (byte) 0x01 };
  // must be an array of two bytes: 0xFF, 0xFF
  protected static final byte filler[] = new byte[] {
    (byte) 0xFF,
    (byte) 0xFF };
  // must be an array of two bytes: 0xFF, 0xFF
  protected static final byte noPrivacyBytes[] = new byte[] {
    (byte) 0xFF,
    (byte) 0xFF };
  protected int sequenceNumber = 0;
  protected Krb5Context2 algorithms = null;
  protected MessageProp msgProp = null;
  protected boolean confidential = true;
  protected EncryptionKey key = null;
  protected byte extraData[] = null;
  protected int tokenMode;
  private static Debug debug = new Debug();
  private static final String[] messages = new String[] {
    decode(""), 
    decode(""), 
    decode(""), 
    decode(""), 
    decode(""), 
    decode(""), 
    decode(""), 
    decode(""), 
    decode(""), 
    decode(""), 
    decode(""), 
    decode(""), 
    decode(""), 
    decode(""), 
    decode(""), 
    decode(""), 
    decode(""), 
    decode(""), 
    decode(""), 
    decode(""), 
    decode(""), 
    decode("")
  };

  // reverses the XOR encoding of the message strings
  private static String decode(String s)
  {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
        int mask;
        switch (i % 5) {
            case 0 :
                mask = 107;
                break;
            case 1 :
                mask = 21;
                break;
            case 2 :
                mask = 116;
                break;
            case 3 :
                mask = 20;
                break;
            default :
                mask = 56;
                break;
        }
        chars[i] = (char) (chars[i] ^ mask);
    }
    return new String(chars).intern();
  }

  /**
   * Constructs the WrapToken.
   * 
   * @param key
   * @throws GSSException
   */
  protected WrapToken2(int tokenMode, MessageProp msgProp, int seqNumber, boolean priv, EncryptionKey key, Krb5Context2 algo) throws GSSException
  {
    switch (tokenMode) {
        case 1 :
        case 2 :
        case 3 :
            this.tokenMode = tokenMode;
            break;
        default :
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[16], new Integer[] { tokenMode});
    }
    if (msgProp == null) {
        I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[14]);
    }
    if (algo == null) {
        I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[17]);
    }
    if (key == null) {
        I18NException.throwGSSException(GSSException.FAILURE, 0, messages[15]);
    }
    this.msgProp = msgProp;
    this.algorithms = algo;
    this.sequenceNumber = seqNumber;
    this.confidential = priv;
    this.key = key;
  }

  /**
   * Constructs an empty token.
   */
  protected WrapToken2()
  {
  }

  /**
   * Create a WrapToken from its component members.
   * 
   * @param bytes
   *            the plain payload
   * @param msgProp
   *            the QOP and privacy state
   * @param key
   *            the key used to encrypt the token
   * @return a WrapToken2 object
   */
  static WrapToken2 create(int tokenMode, byte[] bytes, int offset, int len, MessageProp msgProp, int seqNumber, boolean priv, EncryptionKey key) throws GSSException
  {
    WrapToken2 token = null;
    Krb5Context2 algorithms = getAlgorithmsFor(msgProp, key);
    switch(algorithms.getQop()) {
        case 6 :
        case 8 :
        case 9 :
            token = new ByteArrayWrapToken2(tokenMode, bytes, offset, len, msgProp, seqNumber, priv, key, algorithms);
            break;
        case 7 :
            token = new Krb5WrapToken2(tokenMode, bytes, offset, len, msgProp, seqNumber, priv, key, algorithms);
            break;
        default :
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[21], new Integer[] { algorithms.getQop()});
    }
    return token;
  }

  static WrapToken2 createFromStream(int tokenMode, InputStream in, MessageProp msgProp, int seqNumber, boolean priv, EncryptionKey key) throws GSSException
  {
    WrapToken2 token = null;
    Krb5Context2 algorithms = getAlgorithmsFor(msgProp, key);
    switch(algorithms.getQop()) {
        case 6 :
        case 8 :
        case 9 :
            token = new InputStreamWrapToken2(tokenMode, in, msgProp, seqNumber, priv, key, algorithms);
            break;
        case 7 :
            token = new Krb5StreamWrapToken2(tokenMode, in, msgProp, seqNumber, priv, key, algorithms);
            break;
        default :
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[18], new Integer[] { algorithms.getQop()});
    }
    return token;
  }

  /**
   * Initializes the algorithms
   * 
   * @param qop
   * @param key
   * @return the algorithms for the qop, or for the key type if qop is 0
   * @throws GSSException
   */
  static Krb5Context2 getAlgorithms(int qop, EncryptionKey key) throws GSSException
  {
    int algorithmId = 0;
    Krb5Context2 algorithms = null;
    if (qop == 0) {
        if (key == null) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, messages[9]);
        }
        int etype = key.getEType();
        if (etype == 16) {
            algorithms = new Krb5Context2(5, 8);
        }
        else if (EncryptedData.isRc4HMacEncType(etype)) {
            algorithms = new Krb5Context2(4, 7);
        }
        else {
            algorithms = new Krb5Context2(2, 6);
        }
        debug.out(6, messages[12] + algorithms + messages[11] + etype);
    }
    else {
        if (qop == 8) {
            algorithmId = 5;
        }
        else if (qop == 6) {
            algorithmId = 2;
        }
        else if (qop == 7) {
            algorithmId = 4;
        }
        else if (qop == 9) {
            int etype = key.getEType();
            if (etype == 16) {
                algorithmId = 5;
            }
            else if (EncryptedData.isRc4HMacEncType(etype)) {
                algorithmId = 4;
            }
            else {
                algorithmId = 2;
            }
        }
        else {
            I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[10], new Integer[] { qop});
        }
        algorithms = new Krb5Context2(algorithmId,qop);
        debug.out(6, messages[13] + algorithms);
    }
    return algorithms;
  }

  /**
   * Validates and returns the algorithms.
   * 
   * @param msgProp
   *            to get qop
   * @param key
   *            the encryption key
   * @return the algorithms
   * @pre msgProp != null
   * @pre key != null (if qop =0)
   */
  private static Krb5Context2 getAlgorithmsFor(MessageProp msgProp, EncryptionKey key) throws GSSException
  {
    if (msgProp == null) {
        I18NException.throwGSSException(GSSException.BAD_QOP, 0, messages[19]);
    }
    return WrapToken2.getAlgorithms(msgProp.getQOP(), key);
  }

  /**
   * Encode the header and return the header as a byte array.
   * @return the header as a byte array.
   */
  protected byte[] encodeHeader() throws GSSException
  {
    final byte[] header_bytes = new byte[(tokenId.length + 2 + 2 + filler.length)];
    int header_bytes_length = header_bytes.length;
    if (header_bytes_length != 8) {
        I18NException.throwGSSException(GSSException.FAILURE, 0, messages[0], new Integer[] { header_bytes_length, 8});
    }
    // 0 - 1: token id
    System.arraycopy(tokenId, 0, header_bytes, 0, tokenId.length);
    int next = 0 + tokenId.length;
    // 2-3: sign alg
    byte[] algorithm_Id = this.algorithms.getSignAlgorithmBytes();
    System.arraycopy(algorithm_Id, 0, header_bytes, next, algorithm_Id.length);
    next += algorithm_Id.length;
    // 4-5: seal alg if private, else 0xffff
    byte[] sealAlgId;
    if (msgProp.getPrivacy()) {
        sealAlgId = this.algorithms.getSealAlgorithmBytes();
    }
    else {
        sealAlgId = noPrivacyBytes;
    }
    System.arraycopy(sealAlgId, 0, header_bytes, next, sealAlgId.length);
    next += sealAlgId.length;
    // 6-7 filler
    System.arraycopy(filler, 0, header_bytes, next, filler.length);
    // return the header
    return header_bytes;
  }

  /**
   * Write the Token header to the output stream.
   * 
   * @param os
   * @throws GSSException
   */
  protected void write(ByteArrayOutputStream os) throws GSSException
  {
    if (os == null) I18NException.throwIllegalArgumentException(messages[20]);
    final byte[] header = this.encodeHeader();
    os.write(header, 0, header.length);
  }

  /**
   * Parses the Token to after the header
   * @return parsed data
   */
  protected ParsedToken2 parse(byte[] token) throws Exception {
    if (token == null) {
        I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[5]);
    }
    // header (8 bytes) and sequence number (8 bytes) must be present
    if (token.length < 16) {
        throw new GSSException(GSSException.DEFECTIVE_TOKEN);
    }
    final byte[] headerBytes = new byte[8];
    System.arraycopy(token, 0, headerBytes, 0, 8);
    int next = 0;
    byte[] tTokenId = new byte[tokenId.length];
    System.arraycopy(token, next, tTokenId, 0, tokenId.length);
    debug.out(10, messages[2]);
    debug.out(10, tTokenId);
    // Check TOK_ID
    if (!Arrays.equals(tTokenId, tokenId)) {
        I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, messages[4], new String[] { Byte.toString(tTokenId[0]) + Byte.toString(tTokenId[1])});
    }
    next += tokenId.length;
    // get sign alg
    final byte[] signAlgId = new byte[2];
    System.arraycopy(token, next, signAlgId, 0, 2);
    int algorithmId = Krb5Context2.parseSignAlgorithm(signAlgId);
    debug.out(10, messages[8] + algorithmId);
    next += 2;
    // get seal alg
    final byte[] sealAlgId = new byte[2];
    System.arraycopy(token, next, sealAlgId, 0, 2);
    int  type = Krb5Context2.parseSealAlgorithm(sealAlgId);
    debug.out(10, messages[3] + type);
    next += 2;
    // skip filler
    next += WrapToken2.filler.length;
    /* try retrieving sequence number. */
    byte[] seqNumData = new byte[8];
    System.arraycopy(token, next, seqNumData, 0, 8);
    debug.out(10, messages[6]);
    debug.out(10, seqNumData);
    next += 8;
    // the size of the checksum depends on which checksum algorithm is used
    int checksumSize = 8;
    if (type == 8) {
        checksumSize = 20;
    }
    else if (type == 9) {
        if (algorithms.getQop() != 8) {
            checksumSize = 8;
        }
        else {
            checksumSize = 20;
        }
    }
    if (token.length - next < checksumSize) {
        throw new GSSException(GSSException.DEFECTIVE_TOKEN);
    }
    byte[] checksumValue = new byte[checksumSize];
    System.arraycopy(token, next, checksumValue, 0, checksumSize);
    debug.out(10, messages[1]);
    debug.out(10, checksumValue);
    next += checksumSize;
    // remaining bytes after the checksum
    byte[] extraData = new byte[token.length - next];
    System.arraycopy(token, next, extraData, 0, extraData.length);
    debug.out(10, messages[7]);
    debug.out(10, extraData);
    return new ParsedToken2(algorithmId, type, headerBytes, seqNumData, checksumValue, extraData);
  }

  int getSequenceNumber()
  {
    return sequenceNumber;
  }

  abstract byte[] getPayload() throws GSSException;

}
