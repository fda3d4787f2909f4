/*
 * Holds one cached ticket with every field of its cache record, as CacheInputStream reads them and
 * CacheOutputStream writes them back. Arrays are kept as given, not copied. toCredentials turns it
 * into the smaller Credentials used elsewhere, and TicketFlags decides whether a cached ticket has
 * the options a login asked for.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.EncryptionKey;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.LoginOptions;

/**
 * One credential of a cache file: client, server, session key, times, flags,
 * addresses, authorization data and the DER encoded tickets.
 */
public class CacheCredential {

    final PrincipalName client;
    public final PrincipalName server;
    final EncryptionKey key;
    final KerberosTime authTime;
    final KerberosTime startTime;
    public final KerberosTime endTime;
    final KerberosTime renewTill;
    final boolean isSKey;
    final TicketFlags flags;
    final TypedData[] addresses;
    final TypedData[] authData;
    final byte[] ticket;
    final byte[] secondTicket;

    /** @param flags the ticket flags, RFC 4120 bit 0 the highest bit */
    public CacheCredential(PrincipalName client, PrincipalName server, EncryptionKey key,
            KerberosTime authTime, KerberosTime startTime, KerberosTime endTime,
            KerberosTime renewTill, boolean isSKey, int flags, TypedData[] addresses,
            TypedData[] authData, byte[] ticket, byte[] secondTicket) {
        this.client = client;
        this.server = server;
        this.key = key;
        this.authTime = authTime;
        this.startTime = startTime;
        this.endTime = endTime;
        this.renewTill = renewTill;
        this.isSKey = isSKey;
        // The raw int is wrapped so that match can test single bits; writing the cache uses the
        // same bits back.
        this.flags = new TicketFlags(flags);
        this.addresses = addresses;
        this.authData = authData;
        this.ticket = ticket;
        this.secondTicket = secondTicket;
    }

    public PrincipalName getClient() {
        return client;
    }

    public PrincipalName getServer() {
        return server;
    }

    public Credentials toCredentials() {
        // Credentials clones the ticket, so a credential without ticket bytes (null) throws
        // NullPointerException here.
        return new Credentials(client, server, key, ticket);
    }

    /** A type and its bytes: a host address (RFC 4120 5.2.5) or an authorization data element. */
    public static class TypedData {
        final int type;
        final byte[] data;

        public TypedData(int type, byte[] data) {
            this.type = type;
            // data is not copied; null is allowed and is written back as a zero count.
            this.data = data;
        }
    }

    /** The ticket flags of a credential. */
    static class TicketFlags {
        /**
         * Each constant is 1 shifted left by 31 minus the RFC bit number: forwardable is bit 1,
         * proxiable bit 3, renewable bit 8.
         */
        static final int FORWARDABLE = 0x40000000;
        static final int PROXIABLE = 0x10000000;
        static final int RENEWABLE = 0x00800000;

        final int bits;

        TicketFlags(int bits) {
            this.bits = bits;
        }

        /** True when every option asked for is set. */
        boolean match(LoginOptions options) {
            // For example, asking only for forwardable with bits 0x40800000 gives true, and asking
            // for renewable with bits 0x40000000 gives false; asking for nothing always gives
            // true.
            return (!options.isForwardable() || (bits & FORWARDABLE) != 0)
                    && (!options.isProxiable() || (bits & PROXIABLE) != 0)
                    && (!options.isRenewable() || (bits & RENEWABLE) != 0);
        }
    }
}
