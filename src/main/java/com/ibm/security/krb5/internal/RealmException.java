/*
 * Reports an invalid realm name by error code; Realm's constructor throws it for null or empty
 * names.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

/**
 * Thrown for a realm name that is not valid.
 */
public class RealmException extends KrbException {

    private static final long serialVersionUID = 1L;

    public RealmException(int returnCode) {
        super(returnCode);
    }
}
