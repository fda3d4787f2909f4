/*
 * Wraps the home directory lookup as a PrivilegedAction for a privileged block; null when the
 * property is unset.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Reads the user's home directory from the system property user.home.
 */
class UserHomeAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        return System.getProperty("user.home");
    }
}
