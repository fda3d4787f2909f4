package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.Realm;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.APRep;
import com.ibm.security.krb5.internal.APReq;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KRBCred;
import com.ibm.security.krb5.internal.KRBError;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.RealmException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;

/**
 * A Kerberos V5 mechanism token carrying a KRB_AP_REQ, KRB_AP_REP or KRB_ERROR.
 */

class Krb5Token extends Token {
    public static final int GSS_CHECKSUM_TYPE = 0x8003;
    public static final int TOKEN_HEADER_LENGTH = 24;    // length field 4 + CONFOUNDER 16 + flags 4
    public static final int CONFOUNDER_LENGTH = 16;
    static final byte NULL_BYTE = 0;
    public static final byte[] AP_REQ_ID = {(byte) 0x01, NULL_BYTE};
    public static final byte[] AP_REP_ID = {(byte) 0x02, NULL_BYTE};
    public static final byte[] KRB_ERROR_ID = {(byte) 0x03, NULL_BYTE};
    public static final int TOKEN_ID_LENGTH = 2;
    static final int STATE_NONE = 0;
    static final int STATE_REQ = 1;
    static final int STATE_REP = 2;
    static final int STATE_ERR = 3;
    private APRep rep = null;
    private APReq req = null;
    private KRBError error = null;
    private int version;
    private byte[] rawToken = null;
    private int state = STATE_NONE;
    private APOptions apOptions = null;
    private int sequenceNumber = 0;
    private KerberosChannelBinding channelBindings = null;
    private byte confounder[] = null;
    private int flags = 0;
    private KRBCred krbCred = null;
    private Authenticator authenticator = null;
    private Credentials credentials = null;
    private byte[] tokenBody = null;
    private EncryptionKey subkey = null;

    // Error messages, stored encoded and decoded when the class is loaded
    private static final String errorMessages[];

    static {
        String[] encoded = new String[]{
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                ""
        };
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decodeMessage(encoded[i]);
        }
        errorMessages = decoded;
    }

    private static String decodeMessage(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 18;
                    break;
                case 1:
                    mask = 99;
                    break;
                case 2:
                    mask = 121;
                    break;
                case 3:
                    mask = 62;
                    break;
                default:
                    mask = 126;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Create an instance of a Krb5Token object, using the data from an application request.
     * Krb5Tokens have states, and can be one of STATE_REQ, STATE_REP, STATE_ERR
     *
     * @param ver              must be one of the supported versions (1, 2 or 3)
     * @param apOptions        the ApOptions for the request
     * @param credentials      the credentials being used for the request
     * @param sequenceNumber   the sequence number placed in the authenticator
     * @param channelBindings  channelBindings for the GSS data exchange
     * @param flags            flags supplied for the export
     * @param krbCred          the KRBCred specifying delegation
     * @param subkey           the subkey placed in the authenticator
     */
    Krb5Token(int ver,
              APOptions apOptions,
              Credentials credentials,
              int sequenceNumber,
              KerberosChannelBinding channelBindings,
              int flags,
              KRBCred krbCred,
              EncryptionKey subkey)
            throws GSSException {

        if (ver != 1 && ver != 2 && ver != 3) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, errorMessages[27], new Integer[]{ver});
        } else {
            this.version = ver;
        }

        this.state = STATE_REQ;
        this.apOptions = apOptions;
        this.credentials = credentials;
        this.sequenceNumber = sequenceNumber;
        this.channelBindings = channelBindings;
        this.flags = flags;
        this.krbCred = krbCred;
        this.subkey = subkey;
    }

    /**
     * Create a Krb5Token object representing a KRB_AP_REQ
     *
     * @param ver one of the support versions
     * @param req the ApReq from the incoming GSS context
     */
    Krb5Token(int ver, APReq req) throws GSSException {
        if (ver != 1 && ver != 2 && ver != 3) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, errorMessages[4], new Integer[]{ver});
        } else {
            this.version = ver;
        }
        this.req = req;
        this.state = STATE_REQ;
    }

    /**
     * Create a Krb5Token object representing a KRB_AP_REP
     *
     * @param ver one of the support versions
     * @param rep the ApRep from the outgoing GSS context
     */
    Krb5Token(int ver, APRep rep) throws GSSException {
        if (ver != 1 && ver != 2 && ver != 3) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, errorMessages[28], new Integer[]{ver});
        } else {
            this.version = ver;
        }
        this.rep = rep;
        this.state = STATE_REP;
    }

    /**
     * Create an instance of a Krb5Token, using the error received.
     *
     * @param ver   one of the support versions
     * @param error the KRBError received from the incoming GSS context
     */
    Krb5Token(int ver, KRBError error) throws GSSException {
        if (ver != 1 && ver != 2 && ver != 3) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, errorMessages[29], new Integer[]{ver});
        } else {
            this.version = ver;
        }
        this.error = error;
        this.state = STATE_ERR;
    }

    /**
     * Create a Krb5Token from the raw data supplied to an importContext().
     *
     * @param ver      one of the supported versions
     * @param message  the mech token received from the GSS client.
     * @param moffset  offset in message where mech token starts
     * @param mechSize the length of the supplied mech token.
     */
    Krb5Token(int ver, byte[] message, int moffset, int mechSize) throws GSSException {
        if (ver != 1 && ver != 2 && ver != 3) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, errorMessages[19], new Integer[]{ver});
        } else {
            this.version = ver;
        }
        rawToken = message;
        tokenBody = new byte[mechSize];
        System.arraycopy(rawToken, moffset, tokenBody, 0, mechSize);

    }

    /**
     * Encodes this token as its two-byte token id followed by the ASN.1 encoding of its message.
     *
     * @return the encoded token
     */
    @Override
    byte[] encode() throws GSSException {
        byte tokenID[] = null;
        byte data[] = null;
        if (this.version != 1) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, errorMessages[16], new Integer[]{this.version});
        }
        try {
            // Determine which sort of token we're encoding

            if (this.state == STATE_REQ) {
                tokenID = AP_REQ_ID;
                if (req != null) {
                    data = req.asn1Encode();
                } else {
                    byte[] checkSum;
                    checkSum = buildChecksumInput();
                    KerberosTime kerbNow = KerberosTime.now(); // Get the time NOW
                    Realm ourRealm = credentials.getClient().getRealm();
                    if (ourRealm == null) {
                        String realmString;
                        try {
                            Config config = Config.getInstance();
                            realmString = config.getDefaultRealm();
                            ourRealm = new Realm(realmString);
                        } catch (RealmException re) {
                            // do nothing... just fallback.
                        } catch (KrbException ke) {
                            // do nothing... just fallback.
                        }
                        if (ourRealm == null)  // no default realm, fall back to the server's realm.
                            ourRealm = credentials.getServer().getRealm();
                    }
                    authenticator =
                            new Authenticator(credentials.getClient(),
                                    new Checksum(checkSum, GSS_CHECKSUM_TYPE),
                                    kerbNow.getMicroSeconds(),
                                    kerbNow,
                                    subkey,
                                    sequenceNumber,
                                    null);

                    EncryptionKey sessionKey = credentials.getSessionKey();
                    EncryptedData encAuth;

                    // 11 is the key usage of the AP-REQ authenticator
                    if (EncryptedData.isDesEncType(sessionKey.getEType())) {
                        encAuth = new EncryptedData(sessionKey,
                                authenticator.asn1Encode(),
                                11);
                    } else {
                        encAuth = new EncryptedData(sessionKey,
                                authenticator.asn1Encode(),
                                11);
                    }

                    req = new APReq(this.apOptions,
                            credentials.getTicket(),
                            encAuth);
                    data = req.asn1Encode();
                }
            } else if (this.state == STATE_REP && this.rep != null) {
                tokenID = AP_REP_ID;
                data = rep.asn1Encode();

            } else if (this.state == STATE_ERR && this.error != null) {
                tokenID = KRB_ERROR_ID;
                data = error.asn1Encode();
            } else {
                I18NException.throwGSSException(GSSException.FAILURE, 0, errorMessages[17], new Integer[]{state});
            }

            // Build our raw token by splicing the appropriate data.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bos.write(tokenID, 0, TOKEN_ID_LENGTH);
            bos.write(data, 0, data.length);

            return bos.toByteArray();            // create raw token

        } catch (GSSException gsse) {
            throw gsse;
        } catch (KrbException e) {
            I18NException.throwGSSException(GSSException.FAILURE, e.returnCode(), errorMessages[15], new String[]{e.toString()});
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, errorMessages[14], new String[]{e.toString()});
        }
        return null;
    }

    /**
     * Decode this token from a raw mechanism data token.
     */
    @Override
    Token decode() throws GSSException {
        if (this.version != 2) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, errorMessages[7], new Integer[]{this.version});
        }
        try {
            byte tokenID[] = new byte[2];
            System.arraycopy(this.tokenBody, 0, tokenID, 0, 2);

            int rlength = tokenBody.length - tokenID.length;
            byte raw[] = new byte[rlength];
            System.arraycopy(tokenBody, tokenID.length, raw, 0, rlength);
            if (Arrays.equals(tokenID, AP_REQ_ID)) {
                return new Krb5Token(3, new APReq(raw));
            } else if (Arrays.equals(tokenID, AP_REP_ID)) {
                return new Krb5Token(3, new APRep(raw));
            } else if (Arrays.equals(tokenID, KRB_ERROR_ID)) {
                return new Krb5Token(3, new KRBError(raw));
            } else {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, errorMessages[5], new String[]{Byte.toString(tokenID[0]) + Byte.toString(tokenID[1])});
            }
        } catch (GSSException gsse) {
            throw gsse;
        } catch (KrbException ke) {
            I18NException.throwGSSException(GSSException.FAILURE, ke.returnCode(), errorMessages[8], new String[]{ke.toString()});
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, errorMessages[6], new String[]{e.toString()});
        }
        return null;
    }

    int getState() {
        return state;
    }

    APRep getApRep() throws GSSException {
        if (this.state != STATE_REP) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, errorMessages[30], new Integer[]{state});
        }
        return rep;
    }

    APReq getApReq() throws GSSException {
        if (this.state != STATE_REQ) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, errorMessages[2], new Integer[]{state});
        }
        return req;
    }

    KRBError getKrbError() throws GSSException {
        if (this.state != STATE_ERR) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, errorMessages[13], new Integer[]{state});
        }
        return error;
    }

    byte[] unsupported() throws GSSException {
        I18NException.throwGSSException(GSSException.UNAVAILABLE, 0,
                errorMessages[0], new String[]{errorMessages[1]});
        return null;
    }

    /**
     * Builds the data carried in the authenticator checksum: a length field, the channel
     * binding digest, the flags and, when delegating, the encoded KRBCred.
     *
     * @return the checksum data
     */
    private byte[] buildChecksumInput()
            throws GSSException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            byte[] confounder = toBytes(CONFOUNDER_LENGTH);
            bos.write(confounder, 0, confounder.length);

            byte[] cBindings;

            if (channelBindings == null) {
                cBindings = KerberosChannelBinding.zeroDigest();
            } else {
                channelBindings.encodeChannelBindings();
                cBindings = channelBindings.computeDigest();
            }
            bos.write(cBindings, 0, cBindings.length);

            byte new_flags[] = toBytes(flags);
            bos.write(new_flags, 0, new_flags.length);

            // if delegated: also add the krbCred ASN1 encoding.
            if (krbCred != null) {
                byte[] delegationWrapper = intToSizedBytes(1, 2); // delegation option
                bos.write(delegationWrapper, 0, delegationWrapper.length);
                byte[] asn1Delegation = krbCred.asn1Encode();
                byte[] delegationLength = intToSizedBytes(asn1Delegation.length, 2);
                bos.write(delegationLength, 0, 2);
                bos.write(asn1Delegation, 0, asn1Delegation.length);
            }
            return bos.toByteArray();
        } catch (GSSException gsse) {
            // pass through.
            throw gsse;
        } catch (KrbException ke) {
            I18NException.throwGSSException(GSSException.FAILURE, ke.returnCode(), errorMessages[10], new String[]{ke.toString()});
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, errorMessages[11], new String[]{e.toString()});
        }
        return null;
    }

    /**
     * Parse a Krb5Token from a byte array.
     *
     * @param raw a byte array containing the data to build a Krb5Token from.
     */
    void parseToken(byte[] raw)
            throws GSSException {

        if (raw.length < TOKEN_HEADER_LENGTH) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, errorMessages[24], new Integer[]{raw.length, TOKEN_HEADER_LENGTH});

        }
        try {
            int lseek = 0;
            // extract confounder length
            int confLength = bytesToInt(raw);
            if (confLength != CONFOUNDER_LENGTH) {
                throw new GSSException(GSSException.DEFECTIVE_TOKEN, 0, errorMessages[22] + confLength + errorMessages[26] + CONFOUNDER_LENGTH);
            }

            lseek += 4; // move past confounder length
            // strip out confounder.
            confounder = new byte[confLength];
            System.arraycopy(raw, lseek, confounder, 0, confLength);
            lseek += confLength;  // move seek past Confounder.

            byte[] lumpFlags = new byte[4];
            System.arraycopy(raw, lseek, lumpFlags, 0, lumpFlags.length);
            this.flags = bytesToInt(lumpFlags);
            lseek += 4;   // move seek past flag len

            if (raw.length == TOKEN_HEADER_LENGTH) {
                return; // token with flags, but no delegated credentials.
            }
            if (raw.length < TOKEN_HEADER_LENGTH + 4) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, errorMessages[25], new Integer[]{raw.length, TOKEN_HEADER_LENGTH + 4});
            }

            lseek += 2;

            // found 2 bytes of credential length.
            byte[] crf = new byte[2];
            System.arraycopy(raw, lseek, crf, 0, crf.length);
            int credLength = sizedBytesToInt(crf, 2);

            lseek += 2;
            if (credLength != (raw.length - TOKEN_HEADER_LENGTH - 4)) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, errorMessages[20], new Integer[]{credLength, raw.length - TOKEN_HEADER_LENGTH - 4});
            }

            // raw KRBCred follows the flags and its length:
            byte[] myCred = new byte[credLength];
            System.arraycopy(raw, lseek, myCred, 0, myCred.length);
            krbCred = new KRBCred(myCred);
        } catch (GSSException gsse) {
            // pass along the gss exceptions unmolested
            throw gsse;
        } catch (KrbException ke) {
            I18NException.throwGSSException(GSSException.FAILURE, ke.returnCode(), errorMessages[21], new String[]{ke.toString()});
        } catch (Exception e) {
            I18NException.throwGSSException(GSSException.FAILURE, 0, errorMessages[23], new String[]{e.toString()});
        }
    }

    Authenticator getAuthenticator() throws GSSException {
        if (state != STATE_REQ) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, errorMessages[12], new Integer[]{state});
        }
        return authenticator;
    }

    int getFlags() throws GSSException {
        if (state != STATE_REQ || version != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, errorMessages[18], new Integer[]{state, version});
        }

        return flags;
    }

    KRBCred getKrbCred() throws GSSException {
        if (state != STATE_REQ || version != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, errorMessages[9], new Integer[]{state, version});
        }
        return krbCred;
    }

    byte[] getConfounder() throws GSSException {
        if (state != STATE_REQ || version != 3) {
            I18NException.throwGSSException(GSSException.UNAVAILABLE, 0, errorMessages[3], new Integer[]{state, version});
        }
        return confounder;
    }
}
