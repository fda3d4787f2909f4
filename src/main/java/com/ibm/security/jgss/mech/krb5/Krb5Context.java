/*
 * Keeps one Debug instance, shared by every caller of getDebug.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;

/**
 * The Kerberos V5 context: holds the mechanism's debug channel.
 */
class Krb5Context {

    private static final Debug debug = new Debug();

    static Debug getDebug() {
        return debug;
    }
}
