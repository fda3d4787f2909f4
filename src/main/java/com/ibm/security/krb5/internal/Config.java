/*
 * Reads krb5.conf line by line at construction to find default_realm, and getDefaultRealm returns
 * it or fails. Each getInstance call reads the file again, so changes to the file are seen on the
 * next call.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The Kerberos configuration: default_realm of [libdefaults] in the krb5.conf named by the
 * system property java.security.krb5.conf, else /etc/krb5.conf.
 */
public class Config {

    // KRB_ERR_GENERIC (RFC 4120 7.5.9)
    private static final int KRB_ERR_GENERIC = 60;

    private String defaultRealm;

    private Config() throws KrbException {
        String file = System.getProperty("java.security.krb5.conf", "/etc/krb5.conf");
        String section = "";
        try {
            for (String line : Files.readAllLines(Paths.get(file))) {
                line = line.trim();
                // Any line starting with "[" sets the section; only a header that is exactly
                // "[libdefaults]" after trimming selects the realm section.
                if (line.startsWith("[")) {
                    section = line;
                } else if (section.equals("[libdefaults]") && line.indexOf('=') > 0
                        && line.substring(0, line.indexOf('=')).trim().equals("default_realm")) {
                    // For example, "  default_realm = EX.COM " gives "EX.COM". When the key
                    // appears more than once, the last one wins, and a line whose '=' is at
                    // position 0 is skipped.
                    defaultRealm = line.substring(line.indexOf('=') + 1).trim();
                }
            }
        } catch (IOException e) {
            // A missing or unreadable file makes getInstance fail with KrbException.
            throw new KrbException(e);
        }
    }

    public static Config getInstance() throws KrbException {
        return new Config();
    }

    public String getDefaultRealm() throws KrbException {
        // An absent or empty value throws code 60, so callers never receive null.
        if (defaultRealm == null || defaultRealm.isEmpty()) {
            throw new KrbException(KRB_ERR_GENERIC);
        }
        return defaultRealm;
    }
}
