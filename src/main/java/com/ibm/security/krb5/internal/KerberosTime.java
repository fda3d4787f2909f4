/*
 * Wraps a millisecond timestamp and derives the microsecond field from it; nothing is rounded to
 * seconds here.
 */
package com.ibm.security.krb5.internal;

/**
 * A Kerberos time, kept in milliseconds since the epoch.
 */
public class KerberosTime {

    private final long millis;

    public KerberosTime(long millis) {
        this.millis = millis;
    }

    public static KerberosTime now() {
        return new KerberosTime(System.currentTimeMillis());
    }

    public long getTime() {
        return millis;
    }

    /** The microseconds within the second (an authenticator's cusec). */
    public int getMicroSeconds() {
        // For example, 12345 ms gives 345 * 1000 = 345000. The cast comes before the multiply, and
        // the largest result, 999000, fits in an int.
        return (int) (millis % 1000) * 1000;
    }
}
