package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class KrbServiceLocatorTest {

    @Test
    void hiddenJndiNamesGiveNoHosts() {
        assertNull(KrbServiceLocator.getKerberosService("EXAMPLE.COM"));
        assertNull(KrbServiceLocator.getKerberosService("_kerberos", "EXAMPLE.COM"));
    }

    @Test
    void srvRecordsParseAndSortByPriority() {
        SrvRecord[] records = {
            new SrvRecord("20 5 88 kdc3.example.com."),
            new SrvRecord("0 100 88 kdc1.example.com."),
            new SrvRecord("10 0 750 kdc2.example.com."),
        };
        Arrays.sort(records);
        assertArrayEquals(new String[] {"kdc1.example.com.", "kdc2.example.com.", "kdc3.example.com."},
                Arrays.stream(records).map(r -> r.target).toArray());
        assertEquals(0, records[0].priority);
        assertEquals(100, records[0].weight);
    }

    @Test
    void malformedRecordIsRejected() {
        assertThrows(RuntimeException.class, () -> new SrvRecord("0 100 kdc.example.com."));
        assertThrows(RuntimeException.class, () -> new SrvRecord("x 100 88 kdc.example.com."));
    }
}
