/*
 * Shared state and parsing for credential caches. read fills the version, default principal and
 * credential list from a CacheInputStream, whose readCredential either appends to credentials or
 * adds config entries. cacheFileName is static, so one value serves every instance.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;

import java.io.IOException;
import java.util.Vector;

/**
 * The content of a credential cache file and its reading.
 */
abstract class CacheBase implements CredentialCache {

    static final int VERSION_4 = 0x0504;

    static String cacheFileName;

    PrincipalName principal;
    int version;
    Vector<CacheCredential> credentials = new Vector<CacheCredential>();

    /**
     * Reads version (0x0503 or 0x0504, else an IOException), header, principal, then credentials and
     * config entries to the end.
     */
    void read(CacheInputStream cis) throws IOException, KrbException {
        version = cis.readShortAndStore();
        // Only versions 0x0503 and 0x0504 are accepted.
        if (version != 0x0503 && version != VERSION_4) {
            throw new IOException("cache version " + Integer.toHexString(version));
        }
        if (version == VERSION_4) {
            // The header length is read first, then that many bytes are skipped.
            cis.readNBytes(cis.readShort()); // header tags: not used
        }
        principal = cis.readPrincipal();
        // Records are read until available() reports no more bytes.
        while (cis.available() > 0) {
            cis.readCredential(this);
        }
    }

    /** The config entry of that name, or null. */
    ConfigEntry getConfigEntry(String name) {
        // A linear scan; when names repeat, the first entry with that name wins.
        for (ConfigEntry ce : getConfigEntries()) {
            if (ce.getName().equals(name)) {
                return ce;
            }
        }
        return null;
    }
}
