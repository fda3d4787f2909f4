/*
 * Decodes credential cache records on top of KerberosDataInput's primitive reads. Principals are
 * read as a realm plus components and rebuilt as "a/b@REALM" strings for PrincipalName.
 * readCredential reads one full record and hands it to the cache, choosing config entry or
 * credential by the server realm. Reads are exact, so a short file raises EOFException instead of
 * returning partial fields.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.util.KerberosDataInput;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the principals and credentials of an MIT credential cache file (versions 0x0503, 0x0504).
 */
class CacheInputStream extends KerberosDataInput {

    CacheInputStream(InputStream in) {
        super(in);
    }

    /** Reads all len bytes: a file that ends before a field does ends in an EOFException. */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int count = 0;
        while (count < len) {
            // The underlying stream may return fewer bytes than asked for, so reading repeats
            // until len bytes have arrived.
            int n = super.read(b, off + count, len - count);
            if (n < 0) {
                throw new EOFException();
            }
            count += n;
        }
        return count;
    }

    /** Name type (dropped), count of components, realm, components: realm first in the result. */
    String[] readNames() throws IOException {
        readInt();
        // The count leaves out the realm, hence the extra slot; for example, a count of 2 reads
        // three strings: the realm, then two components.
        String[] names = new String[readInt() + 1];
        for (int i = 0; i < names.length; i++) {
            names[i] = readString();
        }
        return names;
    }

    PrincipalName readPrincipal() throws IOException, KrbException {
        return toPrincipal(readNames());
    }

    private static PrincipalName toPrincipal(String[] names) throws KrbException {
        StringBuilder sb = new StringBuilder(names[1]);
        for (int i = 2; i < names.length; i++) {
            sb.append('/').append(names[i]);
        }
        return new PrincipalName(sb.append('@').append(names[0]).toString());
    }

    private KerberosTime readTime() throws IOException {
        // Times are unsigned 32-bit seconds. Masking keeps 0xFFFFFFFF as 4294967295 seconds
        // instead of -1, and the seconds are then turned into milliseconds.
        return new KerberosTime((readInt() & 0xFFFFFFFFL) * 1000);
    }

    private CacheCredential.TypedData[] readTypedData() throws IOException {
        CacheCredential.TypedData[] list = new CacheCredential.TypedData[readInt()];
        for (int i = 0; i < list.length; i++) {
            list[i] = new CacheCredential.TypedData(readShort(), readCountedBytes());
        }
        return list;
    }

    /** Reads one credential into the cache: a config entry to its config entries, any other to its credentials. */
    void readCredential(CacheBase cache) throws IOException, KrbException {
        PrincipalName client = readPrincipal();
        String[] server = readNames();
        // The cast sign-extends the 16-bit value, so 0x0012 gives 18 and 0xFFFF gives -1.
        int eType = (short) readShort();
        // When lastShort equals 0x0503, a second copy of the enctype is consumed so the key length
        // that follows is read at the right offset.
        if (lastShort == 0x0503) {
            readShort(); // version 3 holds the enctype twice
        }
        byte[] key = readCountedBytes();
        KerberosTime authTime = readTime();
        KerberosTime startTime = readTime();
        KerberosTime endTime = readTime();
        KerberosTime renewTill = readTime();
        boolean isSKey = read() != 0;
        int flags = readInt();
        CacheCredential.TypedData[] addresses = readTypedData();
        CacheCredential.TypedData[] authData = readTypedData();
        byte[] ticket = readCountedBytes();
        byte[] secondTicket = readCountedBytes();
        // Config entries carry the special realm, with CONF_DATA as the first component. server[2]
        // is the entry name and server[3], if present, its principal; the value travels in the
        // ticket field.
        if (server[0].equals(ConfigEntry.REALM)) {
            cache.addConfigEntry(new ConfigEntry(server[2], server.length > 3 ? server[3] : null, ticket));
        } else {
            // A missing key becomes an empty array, because EncryptionKey clones what it is given;
            // the key version number is unknown and left null.
            cache.credentials.addElement(new CacheCredential(client, toPrincipal(server),
                    new EncryptionKey(key == null ? new byte[0] : key, eType, null),
                    authTime, startTime, endTime, renewTill, isSKey, flags,
                    addresses, authData, ticket, secondTicket));
        }
    }
}
