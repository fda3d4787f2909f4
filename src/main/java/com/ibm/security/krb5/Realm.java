/*
 * Wraps a realm name and refuses null or empty names with a RealmException carrying code 60;
 * toString gives the name back unchanged.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.RealmException;

/**
 * A Kerberos realm name.
 */
public class Realm {

    // KRB_ERR_GENERIC (RFC 4120 7.5.9)
    private static final int KRB_ERR_GENERIC = 60;

    private final String name;

    public Realm(String name) throws RealmException {
        if (name == null || name.isEmpty()) {
            throw new RealmException(KRB_ERR_GENERIC);
        }
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
