/*
 * Wraps the user name lookup as a PrivilegedAction for a privileged block; null when unset.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Reads the user's name from the system property user.name.
 */
class UserNameAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        return System.getProperty("user.name");
    }
}
