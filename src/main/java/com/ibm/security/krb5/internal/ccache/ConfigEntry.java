/*
 * Holds one named configuration value of a credential cache, optionally tied to a principal. The
 * value array is kept and returned as given, not copied, so later changes by either side show
 * through.
 */
package com.ibm.security.krb5.internal.ccache;

/**
 * A configuration entry of an MIT cache: stored as a credential whose server is
 * krb5_ccache_conf_data/name[/principal]@X-CACHECONF: and whose ticket is the value.
 */
public class ConfigEntry {

    static final String REALM = "X-CACHECONF:";
    static final String CONF_DATA = "krb5_ccache_conf_data";

    private final String name;
    /**
     * Package-visible so cache code can read it without a getter; null means the entry belongs to
     * no principal.
     */
    final String principal;
    private final byte[] value;

    /** @param principal the principal the entry is about, or null */
    public ConfigEntry(String name, String principal, byte[] value) {
        this.name = name;
        this.principal = principal;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public byte[] getValue() {
        return value;
    }
}
