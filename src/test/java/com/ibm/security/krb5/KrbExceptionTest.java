package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.security.krb5.internal.KRBError;

import org.apache.kerby.kerberos.kerb.KrbErrorCode;
import org.apache.kerby.kerberos.kerb.type.KerberosTime;
import org.apache.kerby.kerberos.kerb.type.base.KrbError;
import org.apache.kerby.kerberos.kerb.type.base.PrincipalName;
import org.junit.jupiter.api.Test;

class KrbExceptionTest {

	@Test
	void returnCodeCarriesItsMessageFromTheBundle() {
		KrbException e = new KrbException(6);
		assertEquals(6, e.returnCode());
		assertEquals("Client not found in Kerberos database", e.getMessage());
		assertEquals(e.getMessage(), e.returnCodeMessage());
		assertNull(new KrbException(30).getMessage());
		assertEquals("plain words", new KrbException("plain words", true).getMessage());
		assertEquals("Clock skew too great", new KrbException(0, "KRB_AP_ERR_SKEW", false).getMessage());
	}

	@Test
	void carriesAKrbErrorThatEncodesBackToItsBytes() throws Exception {
		KrbError error = new KrbError();
		error.setStime(new KerberosTime(1_700_000_000_000L));
		error.setSusec(5);
		error.setErrorCode(KrbErrorCode.KRB_AP_ERR_SKEW);
		error.setRealm("EXAMPLE.COM");
		error.setSname(new PrincipalName("host/server.example.com"));
		byte[] der = error.encode();

		KRBError decoded = new KRBError(der);
		KrbException e = new KrbException(37, decoded);
		assertArrayEquals(der, e.getError().asn1Encode());
		assertThrows(Exception.class, () -> new KRBError(new byte[] { 0x30, 0x03, 0x02 }));

		assertEquals(e, new KrbException(37, decoded));
		assertEquals(e.hashCode(), new KrbException(37, decoded).hashCode());
		assertNotEquals(e, new KrbException(37));
		assertEquals(new KrbException(37), new KrbException(37));
		assertNotEquals(new KrbException(37), new KrbException(36));
	}
}
