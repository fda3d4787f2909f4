/*
 * Returns the given cache's cacheFileName when run; the cache is fixed at construction.
 */
package com.ibm.security.krb5.internal.ccache;

import java.security.PrivilegedAction;

/**
 * Gives the file name of a cache.
 */
class CacheFileAction implements PrivilegedAction<String> {

    private final FileCredentialsCache cache;

    CacheFileAction(FileCredentialsCache cache) {
        this.cache = cache;
    }

    @Override
    public String run() {
        return cache.cacheFileName;
    }
}
