/*
 * Bundles what a caller needs to use a ticket: the two principals, the session key and the
 * ticket's DER bytes. The ticket bytes are copied both when stored and when returned, and the
 * proxy link is the only mutable state.
 */
package com.ibm.security.krb5;

/**
 * Kerberos credentials: client, server, session key and the DER encoded ticket (RFC 4120 5.3).
 */
public class Credentials {

    private final PrincipalName client;
    private final PrincipalName server;
    private final EncryptionKey sessionKey;
    private final byte[] ticket;
    private Credentials proxy;

    public Credentials(PrincipalName client, PrincipalName server, EncryptionKey sessionKey, byte[] ticket) {
        this.client = client;
        this.server = server;
        this.sessionKey = sessionKey;
        // Cloned so that later changes to the caller's array do not alter the ticket; a null
        // ticket throws NullPointerException here.
        this.ticket = ticket.clone();
    }

    public PrincipalName getClient() {
        return client;
    }

    public PrincipalName getServer() {
        return server;
    }

    public EncryptionKey getSessionKey() {
        return sessionKey;
    }

    /** The DER encoding of the ticket (APPLICATION 1). */
    public byte[] getTicket() {
        return ticket.clone();
    }

    /** Keeps the credentials of the proxy (the impersonating service) and returns these. */
    public Credentials setProxy(Credentials proxy) {
        // Returns this, so the call can be chained right after construction.
        this.proxy = proxy;
        return this;
    }
}
