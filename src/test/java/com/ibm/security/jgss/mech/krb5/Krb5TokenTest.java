/*
 * Builds an initial-context request with Krb5Token and opens its authenticator with Kerby to check
 * the checksum field byte by byte. Request, reply and error tokens are then fed back through
 * decode to show that the two-byte token id chooses the state. Further tests check that supplying
 * channel bindings makes encoding fail, and how parseToken reads and rejects checksum fields.
 * Tokens use fixed keys and unread cipher text, so nothing needs a KDC.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.APOptions;
import com.ibm.security.krb5.internal.KRBCred;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.util.Arrays;

import org.apache.kerby.kerberos.kerb.KrbErrorCode;
import org.apache.kerby.kerberos.kerb.crypto.EncryptionHandler;
import org.apache.kerby.kerberos.kerb.type.KerberosTime;
import org.apache.kerby.kerberos.kerb.type.ap.ApRep;
import org.apache.kerby.kerberos.kerb.type.ap.Authenticator;
import org.apache.kerby.kerberos.kerb.type.base.CheckSum;
import org.apache.kerby.kerberos.kerb.type.base.EncryptedData;
import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;
import org.apache.kerby.kerberos.kerb.type.base.KeyUsage;
import org.apache.kerby.kerberos.kerb.type.base.KrbError;
import org.apache.kerby.kerberos.kerb.type.ticket.Ticket;
import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSException;
import org.junit.jupiter.api.Test;

class Krb5TokenTest {

    // KRB-CRED (APPLICATION 22) holding pvno 5 and msg-type 22
    private static final byte[] CRED = {0x76, 0x0C, 0x30, 0x0A, (byte) 0xA0, 3, 2, 1, 5, (byte) 0xA1, 3, 2, 1, 22};
    /**
     * Fits in one byte, so it appears as the first of four little-endian flag bytes in the
     * checksum and comes back unchanged from parseToken.
     */
    private static final int FLAGS = 0x3E;
    /**
     * Sixteen bytes, an AES128 key: the session key inside the credentials and the key that
     * decrypts the authenticator.
     */
    private static final byte[] SESSION = "0123456789abcdef".getBytes();

    /** Kerby has no CheckSumType for 0x8003: read the type as an integer. */
    static class RawCheckSum extends CheckSum {
        /**
         * Reads the raw integer field so the test can compare the type number directly.
         */
        int type() {
            return getFieldAsInteger(CheckSumField.CKSUM_TYPE);
        }
    }

    /**
     * Cipher text that is never decrypted; it only has to encode, for the ticket and the AP-REP.
     */
    private static EncryptedData kerbyEncrypted() {
        EncryptedData part = new EncryptedData();
        part.setEType(EncryptionType.AES128_CTS_HMAC_SHA1_96);
        part.setCipher(new byte[40]);
        return part;
    }

    /**
     * Credentials for alice to host/server whose ticket is Kerby-encoded; the session key is
     * SESSION as etype 17.
     */
    private static Credentials credentials() throws Exception {
        Ticket t = new Ticket();
        t.setTktKvno(5);
        t.setRealm("EXAMPLE.COM");
        t.setSname(new org.apache.kerby.kerberos.kerb.type.base.PrincipalName("host/server@EXAMPLE.COM"));
        t.setEncryptedEncPart(kerbyEncrypted());
        return new Credentials(new PrincipalName("alice@EXAMPLE.COM"), new PrincipalName("host/server@EXAMPLE.COM"),
                new EncryptionKey(SESSION, 17, 1), t.encode());
    }

    /**
     * Sequence number 7 and FLAGS end up in the authenticator, and the KRB-CRED travels in the
     * checksum with delegation option 1.
     */
    private static byte[] requestToken(KerberosChannelBinding bindings) throws Exception {
        EncryptionKey subkey = new EncryptionKey(new byte[16], 17, null);
        return new Krb5Token(1, new APOptions(0x20000000), credentials(), 7, bindings, FLAGS, new KRBCred(CRED), subkey)
                .encode();
    }

    /** The authenticator of an encoded request token, decrypted with the session key for usage 11. */
    private static Authenticator authenticator(byte[] token) throws Exception {
        // The first two bytes are the token id, so the AP-REQ starts at index 2.
        org.apache.kerby.kerberos.kerb.type.ap.ApReq req = new org.apache.kerby.kerberos.kerb.type.ap.ApReq();
        req.decode(Arrays.copyOfRange(token, 2, token.length));
        Authenticator auth = new Authenticator();
        // Decrypting with the session key and usage AP_REQ_AUTH succeeds only if the token sealed
        // the authenticator the same way.
        auth.decode(EncryptionHandler.decrypt(req.getEncryptedAuthenticator(),
                new org.apache.kerby.kerberos.kerb.type.base.EncryptionKey(17, SESSION), KeyUsage.AP_REQ_AUTH));
        return auth;
    }

    private static Krb5Token decode(byte[] token) throws GSSException {
        // Placing the token at offset 3 of a larger array shows that decode honours offset and
        // length instead of reading from 0.
        byte[] message = new byte[token.length + 3];   // the token starts at offset 3
        System.arraycopy(token, 0, message, 3, token.length);
        return (Krb5Token) new Krb5Token(2, message, 3, token.length).decode();
    }

    /**
     * Concatenates the arrays in order.
     */
    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.writeBytes(p);
        }
        return out.toByteArray();
    }

    @Test
    void requestCarriesTheGssChecksumAndDecodesByTokenId() throws Exception {
        byte[] token = requestToken(null);
        // Token id {1, 0} marks a request.
        assertArrayEquals(new byte[] {1, 0}, Arrays.copyOf(token, 2));

        Authenticator auth = authenticator(token);
        RawCheckSum cksum = new RawCheckSum();
        // Re-decoded as RawCheckSum because Kerby's own type cannot hold this number.
        cksum.decode(auth.getCksum().encode());
        assertEquals(0x8003, cksum.type());
        // length 16, zero bindings digest, flags, delegation option 1, KRB-CRED length, KRB-CRED
        assertArrayEquals(join(new byte[] {16, 0, 0, 0}, new byte[16], new byte[] {FLAGS, 0, 0, 0, 1, 0, 14, 0}, CRED),
                cksum.getChecksum());
        // 7 is the sequence number given to the constructor; the client name is alice without
        // realm.
        assertEquals(7, auth.getSeqNumber());
        assertEquals("alice", auth.getCname().getName());

        // Decoding a request gives STATE_REQ and an AP-REQ that re-encodes to the same bytes.
        Krb5Token req = decode(token);
        assertEquals(Krb5Token.STATE_REQ, req.getState());
        assertArrayEquals(Arrays.copyOfRange(token, 2, token.length), req.getApReq().asn1Encode());

        ApRep rep = new ApRep();
        rep.setEncryptedEncPart(kerbyEncrypted());
        byte[] repBytes = rep.encode();
        // An AP-REP behind id {2, 0} decodes to STATE_REP.
        Krb5Token repToken = decode(join(new byte[] {2, 0}, repBytes));
        assertEquals(Krb5Token.STATE_REP, repToken.getState());
        assertArrayEquals(repBytes, repToken.getApRep().asn1Encode());

        KrbError error = new KrbError();
        error.setErrorCode(KrbErrorCode.KRB_AP_ERR_SKEW);
        error.setStime(new KerberosTime(0));
        error.setSusec(0);
        error.setRealm("EXAMPLE.COM");
        error.setSname(new org.apache.kerby.kerberos.kerb.type.base.PrincipalName("host/server@EXAMPLE.COM"));
        byte[] errBytes = error.encode();
        // Id {3, 0} gives STATE_ERR and the same error bytes.
        Krb5Token errToken = decode(join(new byte[] {3, 0}, errBytes));
        assertEquals(Krb5Token.STATE_ERR, errToken.getState());
        assertArrayEquals(errBytes, errToken.getKrbError().asn1Encode());

        // Id 4 matches no token type, so decoding fails with DEFECTIVE_TOKEN although the body is
        // a valid AP-REP.
        GSSException e = assertThrows(GSSException.class, () -> decode(join(new byte[] {4, 0}, repBytes)));
        assertEquals(GSSException.DEFECTIVE_TOKEN, e.getMajor());
    }

    @Test
    void channelBindingsNeedTheHiddenDigest() {
        // Loopback initiator, no acceptor, one byte of data.
        KerberosChannelBinding bindings = new KerberosChannelBinding(
                new ChannelBinding(InetAddress.getLoopbackAddress(), null, new byte[] {1}));
        // Encoding has to compute the bindings digest, which fails, so the request cannot be built
        // and the error surfaces as FAILURE.
        GSSException e = assertThrows(GSSException.class, () -> requestToken(bindings));
        assertEquals(GSSException.FAILURE, e.getMajor());
    }

    @Test
    void parseTokenReadsTheChecksumField() throws Exception {
        byte[] token = requestToken(null);
        // Field layout: length 16 at 0, the 16 bytes getConfounder returns (here the zero digest)
        // at 4–19, flags 20–23, delegation option 24–25, KRB-CRED length 26–27, KRB-CRED from 28;
        // 42 bytes.
        byte[] field = authenticator(token).getCksum().getChecksum();
        Krb5Token req = decode(token);
        req.parseToken(field);
        assertEquals(FLAGS, req.getFlags());
        assertArrayEquals(CRED, req.getKrbCred().asn1Encode());
        assertArrayEquals(new byte[16], req.getConfounder());

        // Cut right after the flags, the field is valid and means nothing is delegated.
        req.parseToken(Arrays.copyOf(field, 24));   // flags, nothing delegated
        assertEquals(FLAGS, req.getFlags());

        byte[] badConfounderLength = field.clone();
        // The first number must be 16.
        badConfounderLength[0] = 15;
        byte[] badCredLength = field.clone();
        // A KRB-CRED length of 15 claims one byte more than follows.
        badCredLength[26]++;
        // 23 bytes cut into the flags; 27 bytes hold the delegation option but only half the
        // KRB-CRED length.
        for (byte[] bad : new byte[][] {Arrays.copyOf(field, 23), Arrays.copyOf(field, 27), badConfounderLength,
                badCredLength}) {
            GSSException e = assertThrows(GSSException.class, () -> req.parseToken(bad));
            assertEquals(GSSException.DEFECTIVE_TOKEN, e.getMajor());
        }
    }
}
