/*
 * Converts an InetAddress into a Kerberos host address and compares addresses by type and bytes,
 * so equal addresses work as map and set keys.
 */
package com.ibm.security.krb5.internal;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * A host address of RFC 4120 5.2.5: its type (2 IPv4, 24 IPv6) and bytes.
 */
public class HostAddress {

    public int addrType;
    public byte[] address;

    public HostAddress(InetAddress inetAddress) {
        addrType = inetAddress instanceof Inet6Address ? 24 : 2;
        address = inetAddress.getAddress();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HostAddress && addrType == ((HostAddress) o).addrType
                && Arrays.equals(address, ((HostAddress) o).address);
    }

    @Override
    public int hashCode() {
        return addrType * 31 + Arrays.hashCode(address);
    }
}
