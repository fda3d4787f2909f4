package com.ibm.security.jgss.mech.krb5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;

import org.junit.jupiter.api.Test;

class TicketReplacerTest {

    private static final KerberosPrincipal CLIENT = new KerberosPrincipal("alice@EXAMPLE.COM");
    private static final KerberosPrincipal SERVER = new KerberosPrincipal("host/a@EXAMPLE.COM");

    private static KerberosTicket ticket(KerberosPrincipal server, long end) {
        return new KerberosTicket(new byte[] {1}, CLIENT, server, new byte[16], 17,
                new boolean[32], new Date(0), new Date(0), new Date(end), null, null);
    }

    @Test
    void replacesOlderTicketsOfSameClientAndServerOnly() {
        KerberosTicket older = ticket(SERVER, 1000);
        KerberosTicket sameEnd = ticket(SERVER, 2000);
        KerberosTicket later = ticket(SERVER, 3000);
        KerberosTicket other = ticket(new KerberosPrincipal("host/b@EXAMPLE.COM"), 1000);
        KerberosTicket fresh = ticket(SERVER, 2000);
        Subject subject = new Subject();
        Set<Object> creds = subject.getPrivateCredentials();
        creds.add("not a ticket");
        creds.add(older);
        creds.add(sameEnd);
        creds.add(later);
        creds.add(other);

        new TicketReplacer(null, subject, fresh).run();

        assertFalse(creds.contains(older));
        assertFalse(creds.contains(sameEnd));
        assertTrue(older.isDestroyed() && sameEnd.isDestroyed());
        assertTrue(creds.contains(later) && creds.contains(other) && creds.contains(fresh));
        assertFalse(later.isDestroyed() || other.isDestroyed() || fresh.isDestroyed());
        assertEquals(4, creds.size());
    }

    @Test
    void readOnlySubjectIsLeftUntouched() {
        KerberosTicket older = ticket(SERVER, 1000);
        Subject subject = new Subject();
        subject.getPrivateCredentials().add(older);
        subject.setReadOnly();

        new TicketReplacer(null, subject, ticket(SERVER, 2000)).run();

        assertEquals(Set.of(older), subject.getPrivateCredentials());
        assertFalse(older.isDestroyed());
    }
}
