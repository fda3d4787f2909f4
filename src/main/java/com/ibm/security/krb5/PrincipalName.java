/*
 * Parses and compares Kerberos principal names. The constructor splits the text into components
 * and an optional realm. match treats a missing realm as matching any realm, while equals and
 * hashCode require equal realms, with two absent realms counting as equal.
 */
package com.ibm.security.krb5;

import java.util.Arrays;
import java.util.Objects;

/**
 * A Kerberos principal name: its components and realm, written "name/instance@REALM".
 */
public class PrincipalName {

    // KRB_ERR_GENERIC (RFC 4120 7.5.9)
    private static final int KRB_ERR_GENERIC = 60;

    private final String[] nameStrings;
    private final Realm realm;

    /** Parses "a/b@R"; without "@" the name has no realm. */
    public PrincipalName(String name) throws KrbException {
        if (name == null) {
            throw new KrbException(KRB_ERR_GENERIC);
        }
        int at = name.indexOf('@');
        // "a@" gives an empty realm, which Realm rejects with RealmException.
        realm = at < 0 ? null : new Realm(name.substring(at + 1));
        // The limit -1 keeps trailing empty strings, so "a/" yields ["a", ""] and "" yields [""];
        // the check below rejects both.
        nameStrings = (at < 0 ? name : name.substring(0, at)).split("/", -1);
        for (String s : nameStrings) {
            if (s.isEmpty()) {
                throw new KrbException(KRB_ERR_GENERIC);
            }
        }
    }

    public Realm getRealm() {
        return realm;
    }

    public String getRealmString() {
        return realm == null ? null : realm.toString();
    }

    public String[] getNameStrings() {
        return nameStrings.clone();
    }

    /** Same components, and the same realm when both names have one. */
    public boolean match(PrincipalName other) {
        return Arrays.equals(nameStrings, other.nameStrings)
                && (realm == null || other.realm == null || getRealmString().equals(other.getRealmString()));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PrincipalName && Arrays.equals(nameStrings, ((PrincipalName) o).nameStrings)
                && Objects.equals(getRealmString(), ((PrincipalName) o).getRealmString());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(nameStrings) * 31 + Objects.hashCode(getRealmString());
    }

    @Override
    public String toString() {
        String name = String.join("/", nameStrings);
        return realm == null ? name : name + "@" + realm;
    }
}
