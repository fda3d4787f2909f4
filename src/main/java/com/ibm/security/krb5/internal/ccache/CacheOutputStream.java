/*
 * Writes records in the exact layout CacheInputStream reads, so the field order in writeCredential
 * and writeConfigEntry must match readCredential. The constructor writes the version first, and
 * the version given to the superclass decides whether enctypes are written twice.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.util.KerberosDataOutput;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an MIT credential cache file: the version (with an empty header in 0x0504),
 * then principals, credentials and config entries.
 */
class CacheOutputStream extends KerberosDataOutput {

    // name type KRB_NT_PRINCIPAL (RFC 4120 6.2)
    private static final int NT_PRINCIPAL = 1;

    CacheOutputStream(OutputStream out, int version) throws IOException {
        super(out, version);
        writeShort(version);
        if (version == CacheBase.VERSION_4) {
            // A zero header length, so readers skip zero bytes of header tags.
            writeShort(0);
        }
    }

    private void writeNames(String realm, String[] names) throws IOException {
        writeInt(NT_PRINCIPAL);
        // The count leaves out the realm, which readNames makes up for by reading one more string.
        writeInt(names.length);
        writeString(realm);
        for (String name : names) {
            writeString(name);
        }
    }

    void writePrincipal(PrincipalName principal) throws IOException {
        writeNames(principal.getRealmString(), principal.getNameStrings());
    }

    private void writeCountedBytes(byte[] bytes) throws IOException {
        // null and an empty array both write a count of 0, so they read back alike.
        writeInt(bytes == null ? 0 : bytes.length);
        if (bytes != null) {
            write(bytes);
        }
    }

    private void writeKey(int eType, byte[] key) throws IOException {
        writeShort(eType);
        // magic is compared with the version-3 value, and only then is the enctype doubled,
        // matching the reader.
        if (magic == 0x0503) {
            writeShort(eType); // version 3 holds the enctype twice
        }
        writeCountedBytes(key);
    }

    private void writeTime(KerberosTime time) throws IOException {
        // Milliseconds become seconds with truncation; for example, 1500 ms is written as 1. The
        // reader treats the int as unsigned.
        writeInt((int) (time.getTime() / 1000));
    }

    private void writeTypedData(CacheCredential.TypedData[] list) throws IOException {
        writeInt(list == null ? 0 : list.length);
        for (int i = 0; list != null && i < list.length; i++) {
            writeShort(list[i].type);
            writeCountedBytes(list[i].data);
        }
    }

    void writeCredential(CacheCredential c) throws IOException {
        writePrincipal(c.client);
        writePrincipal(c.server);
        writeKey(c.key.getEType(), c.key.getBytes());
        writeTime(c.authTime);
        writeTime(c.startTime);
        writeTime(c.endTime);
        writeTime(c.renewTill);
        writeByte(c.isSKey ? 1 : 0);
        writeInt(c.flags.bits);
        writeTypedData(c.addresses);
        writeTypedData(c.authData);
        writeCountedBytes(c.ticket);
        writeCountedBytes(c.secondTicket);
    }

    /** Writes the entry as a credential of the client: no key, times, flags, addresses; the value as ticket. */
    void writeConfigEntry(PrincipalName client, ConfigEntry ce) throws IOException {
        writePrincipal(client);
        // The special realm and the CONF_DATA first component are how readCredential recognizes
        // the record; after the realm, the name sits at index 2 and the optional principal at 3.
        writeNames(ConfigEntry.REALM, ce.principal == null
                ? new String[] {ConfigEntry.CONF_DATA, ce.getName()}
                : new String[] {ConfigEntry.CONF_DATA, ce.getName(), ce.principal});
        // Enctype 0 and a zero-length key.
        writeKey(0, null);
        for (int i = 0; i < 4; i++) {
            writeInt(0); // times
        }
        writeByte(0); // is_skey
        for (int i = 0; i < 3; i++) {
            // Each 0 also serves as an empty count for the two lists, so no list entries follow.
            writeInt(0); // flags, addresses, authorization data
        }
        writeCountedBytes(ce.getValue());
        writeCountedBytes(null); // second ticket
    }
}
