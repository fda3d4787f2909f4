/*
 * Describes a credential cache that keeps one principal's credentials and configuration entries in
 * memory and writes them out on save. Both static create methods hand off to FileCredentialsCache,
 * so every cache obtained through them is file-backed. Changes made with addCredential and
 * addConfigEntry reach the file only when save is called. reset discards both the in-memory
 * content and the file. Lookups such as getCredential and getInitialTicket read what was added or
 * loaded.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.IOException;
import java.util.List;

/**
 * A Kerberos credential cache: a principal, its credentials and configuration entries.
 */
public interface CredentialCache {

    /** Starts a new cache for the principal in the given file; null when that fails. */
    static CredentialCache create(PrincipalName principal, String filename) {
        return FileCredentialsCache.create(principal, filename);
    }

    /** Starts a new cache for the principal at the default cache path; null when that fails. */
    static CredentialCache create(PrincipalName principal) {
        // Callers that need a specific location use the two-argument form; this one leaves the
        // path to FileCredentialsCache.
        return FileCredentialsCache.create(principal);
    }

    PrincipalName getPrincipal();

    /** Adds a credential; it replaces one of the same server only when it lasts as long or longer. */
    void addCredential(CacheCredential cred);

    /** The credentials, or null when there are none. */
    CacheCredential[] getCredentials();

    /** The first credential for the server whose flags have the options; any for the server when options is null. */
    CacheCredential getCredential(LoginOptions options, PrincipalName server);

    CacheCredential findCredential(PrincipalName server);

    /** The ticket-granting credential krbtgt/REALM@REALM, or null. */
    CacheCredential getInitialTicket();

    Credentials getInitialCredentials();

    void addConfigEntry(ConfigEntry entry);

    List<ConfigEntry> getConfigEntries();

    /** Writes the cache to its file. */
    void save() throws IOException, Asn1Exception;

    /** Forgets the cache's content and removes its file. */
    void reset();
}
