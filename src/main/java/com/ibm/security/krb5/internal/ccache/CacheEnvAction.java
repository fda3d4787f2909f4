/*
 * Returns KRB5CCNAME with a leading "FILE:" removed, so "FILE:/tmp/cc" becomes "/tmp/cc". Other
 * prefixes stay as they are, and an unset variable gives null.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Reads the cache name from the environment variable KRB5CCNAME, without a "FILE:" prefix.
 */
class CacheEnvAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        String name = System.getenv("KRB5CCNAME");
        if (name != null && name.startsWith("FILE:")) {
            name = name.substring("FILE:".length());
        }
        return name;
    }
}
