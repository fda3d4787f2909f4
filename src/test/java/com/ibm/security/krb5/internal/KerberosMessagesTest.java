package com.ibm.security.krb5.internal;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Checksum;
import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.kerby.kerberos.kerb.type.base.EncryptionType;
import org.apache.kerby.kerberos.kerb.type.ticket.Ticket;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KerberosMessagesTest {

    private static byte[] ticket() throws Exception {
        Ticket t = new Ticket();
        t.setTktKvno(5);
        t.setRealm("R");
        t.setSname(new org.apache.kerby.kerberos.kerb.type.base.PrincipalName("host/h@R"));
        org.apache.kerby.kerberos.kerb.type.base.EncryptedData part =
                new org.apache.kerby.kerberos.kerb.type.base.EncryptedData();
        part.setEType(EncryptionType.AES128_CTS_HMAC_SHA1_96);
        part.setCipher(new byte[40]);
        t.setEncryptedEncPart(part);
        return t.encode();
    }

    @Test
    void apReqEncodesAndDecodesToTheSameBytes() throws Exception {
        EncryptionKey key = new EncryptionKey(new byte[16], 17, 3);
        byte[] encoded = new APReq(new APOptions(0x20000000), ticket(),
                new EncryptedData(key, "authenticator".getBytes(), 11)).asn1Encode();
        assertEquals(0x6e, encoded[0] & 0xff);
        assertArrayEquals(encoded, new APReq(encoded).asn1Encode());
    }

    @Test
    void badEncodingsAreRefused() throws Exception {
        byte[] notCred = ticket(); // APPLICATION 1, not 22
        assertThrows(Asn1Exception.class, () -> new KRBCred(notCred));
        byte[] cred = {0x76, 0x00};
        assertArrayEquals(cred, new KRBCred(cred).asn1Encode());
        assertThrows(KrbException.class, () -> new APReq(notCred));
        assertThrows(KrbException.class, () -> new APRep(new byte[] {0x6f, 0x01}));
        assertThrows(KrbException.class, () -> new APReq(new APOptions(0), new byte[] {0x30, 0x00},
                new EncryptedData(new EncryptionKey(new byte[16], 17, null), new byte[1], 11)));
    }

    @Test
    void authenticatorKeepsTheGssChecksumType() throws Exception {
        byte[] enc = new Authenticator(new PrincipalName("a@R"), new Checksum(new byte[24], 0x8003), 0,
                new KerberosTime(0), null, 1, null).asn1Encode();
        org.apache.kerby.kerberos.kerb.type.ap.Authenticator a = new org.apache.kerby.kerberos.kerb.type.ap.Authenticator();
        a.decode(enc);
        assertEquals("R", a.getCrealm());
        // cksumtype [0] INTEGER 0x8003
        assertTrue(new String(enc, "ISO-8859-1").contains("\u0002\u0003\u0000\u0080\u0003"));
    }

    @Test
    void configReadsTheDefaultRealmOfLibdefaults(@TempDir Path dir) throws Exception {
        String old = System.getProperty("java.security.krb5.conf");
        try {
            Path conf = dir.resolve("krb5.conf");
            Files.writeString(conf, "[realms]\n default_realm = NOT\n[libdefaults]\n  default_realm = EXAMPLE.COM\n");
            System.setProperty("java.security.krb5.conf", conf.toString());
            assertEquals("EXAMPLE.COM", Config.getInstance().getDefaultRealm());

            Files.writeString(conf, "[libdefaults]\n dns_lookup_kdc = false\n");
            assertThrows(KrbException.class, () -> Config.getInstance().getDefaultRealm());

            System.setProperty("java.security.krb5.conf", dir.resolve("none").toString());
            assertThrows(KrbException.class, Config::getInstance);
        } finally {
            if (old == null) {
                System.clearProperty("java.security.krb5.conf");
            } else {
                System.setProperty("java.security.krb5.conf", old);
            }
        }
    }
}
