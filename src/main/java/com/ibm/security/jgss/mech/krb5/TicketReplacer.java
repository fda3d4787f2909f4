package com.ibm.security.jgss.mech.krb5;

import java.security.PrivilegedAction;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosTicket;

/**
 * Implements PrivilegedAction to add a ticket to the private credentials of a
 * Subject, first removing and destroying the tickets with the same client and
 * server whose end time is not later than the new one's, if the Subject is
 * not read-only.
*/

class TicketReplacer implements PrivilegedAction<Subject> {

    final Subject subject;
    final KerberosTicket ticket;
    final Krb5Context context;

    private static final String[] messages;
            
    TicketReplacer(Krb5Context context, Subject subject, KerberosTicket ticket) {
        this.context = context;
        this.subject = subject;
        this.ticket = ticket;
    }

    @Override
    public Subject run() {
        Set<Object> privateCredentials =
            subject.getPrivateCredentials();

        // concurrent inserts need to be synchronized.
        synchronized (privateCredentials) {
            Iterator<Object> it = privateCredentials.iterator();

            while (it.hasNext()) {
                Object cred = it.next();
                if (!(cred instanceof KerberosTicket)) continue;
                KerberosTicket t = (KerberosTicket)cred;
                if (t.getClient().equals(ticket.getClient()) &&
                    t.getServer().equals(ticket.getServer()) &&
                    t.getEndTime().getTime() <= ticket.getEndTime().getTime() &&
                    !subject.isReadOnly()) {
                    it.remove();
                    try {
                        t.destroy();
                    } catch (DestroyFailedException e) {
                        Krb5Context.getDebug().out(5, messages[0] + e);
                    }
                    Krb5Context.getDebug().out(5, messages[1]);
                }
            }
            if (!subject.isReadOnly())
                subject.getPrivateCredentials().add(ticket);
        }
        return null;
    }

    static {
        // The message texts are stored XOR-masked and unmasked here
        String[] masked = { "", "" };
        int[] mask = { 94, 54, 10, 57, 56 };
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
}
