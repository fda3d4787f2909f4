/*
 * Wraps the tmpdir lookup as a PrivilegedAction so it can run in a privileged block; null when
 * unset.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Reads the directory for temporary files from the system property java.io.tmpdir.
 */
class TempDirAction implements PrivilegedAction<String> {

    @Override
    public String run() {
        return System.getProperty("java.io.tmpdir");
    }
}
