/*
 * An immutable set of three requested ticket options. TicketFlags.match compares them with a
 * cached ticket's flag bits, where a false option means that flag is not required.
 */
package com.ibm.security.krb5.internal;

/**
 * The ticket options a login asks for: forwardable, proxiable, renewable.
 */
public class LoginOptions {

    private final boolean forwardable;
    private final boolean proxiable;
    private final boolean renewable;

    public LoginOptions(boolean forwardable, boolean proxiable, boolean renewable) {
        this.forwardable = forwardable;
        this.proxiable = proxiable;
        this.renewable = renewable;
    }

    public boolean isForwardable() {
        return forwardable;
    }

    public boolean isProxiable() {
        return proxiable;
    }

    public boolean isRenewable() {
        return renewable;
    }
}
