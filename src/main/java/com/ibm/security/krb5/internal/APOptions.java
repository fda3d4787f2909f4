/*
 * Carries the raw AP options bits; APReq reads the package-private field to build the encoded
 * options.
 */
package com.ibm.security.krb5.internal;

/**
 * The AP-REQ options of RFC 4120 5.5.1 (use-session-key, mutual-required).
 */
public class APOptions {

    final int flags;

    /**
     * @param flags the option bits as a 32-bit BIT STRING, bit 0 the highest
     *              (0x40000000 use-session-key, 0x20000000 mutual-required)
     */
    public APOptions(int flags) {
        // For example, 0x60000000 asks for both use-session-key and mutual-required.
        this.flags = flags;
    }
}
