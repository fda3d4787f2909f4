/*
 * Keeps Kerberos credentials in a file on disk. The static load and create methods resolve a file
 * path, store it in the shared cacheFileName, and fill a new cache by reading the file back
 * through read. Instance methods change the in-memory credential list and config entries. save
 * then rewrites the whole file from that state. getInitialCredentials combines the initial ticket
 * with a config entry and a security property, and can attach a second cached credential as a
 * proxy.
 */
package com.ibm.security.krb5.internal.ccache;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.Credentials;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.LoginOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sun.security.util.SecurityProperties;

public class FileCredentialsCache extends CacheBase implements CredentialCache {

    /**
     * Filled once by the static initializer, which runs decode over each entry; the entries are
     * looked up by index as debug text, property names and a name prefix.
     */
    private static final String[] strings;

    static {
        String[] encoded = {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", ""
        };
        strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            strings[n] = decode(encoded[n]);
        }
    }

    /* undo the XOR masking of the string table */
    private static String decode(String encoded) {
        // Each character is XORed with one of five masks picked by its index modulo 5. The result
        // is interned, so equal entries share one String instance.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 106;
                    break;
                case 1:
                    mask = 124;
                    break;
                case 2:
                    mask = 42;
                    break;
                case 3:
                    mask = 87;
                    break;
                default:
                    mask = 126;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
  
    /**
     * Entries added through addConfigEntry and written by save after the credentials;
     * getConfigEntries exposes this list only as a read-only view.
     */
    private List<ConfigEntry> configEntries = new ArrayList<ConfigEntry>();
    
    /**
     * Loads a credential cache from the given file, or from the default
     * cache path when no file name is given.
     * 
     * @param principal if not null, set as the cache's principal before
     *  the cache is read.
     * @param filename a cache name. If no cache name is provided, the one
     *  returned by {@link #getDefaultCachePath()} is used.
     * @return a FileCredentialsCache if successful, otherwise null.
     * @see PrincipalName
     * @see #canonicalizePath(String)
     */
    public static FileCredentialsCache load(PrincipalName principal,
                                            String filename) {
        // The path goes into the shared cacheFileName rather than into the new instance, so the
        // most recent load or create decides which file save and reset later use.
        FileCredentialsCache cache = new FileCredentialsCache();
        if (filename == null) {
            cacheFileName = getDefaultCachePath();
            if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                new Krb5Debug(strings[5 ]+ Thread.currentThread().getName()+strings[6 ]).out(Krb5Debug.CCACHE, strings[4 ]
                                              + cacheFileName);
            }
        } else 
            cacheFileName = canonicalizePath(filename);
        try {
            if (cacheFileName == null) 
                return null;
            // A missing file yields null rather than an empty cache; create is the path that makes
            // new files.
            if (!new File(cacheFileName).exists()) {
                return null;
            }
            // Set before read runs, so the stream contents can still replace it.
            if (principal != null) 
                cache.principal = principal;
            // Try-with-resources closes the file stream even when read throws; the exception then
            // reaches the catch blocks below.
            try (CacheInputStream cis =
                    new CacheInputStream(new FileInputStream(cacheFileName))) {
                cache.read(cis);
            }
            return cache;
        } catch (IOException e) {
            if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                System.out.println(e); }
            return null;
        } catch (KrbException e) {
            if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                System.out.println(e); }
            return null;
        }
    }

    public static FileCredentialsCache getDefault() {
        return load(null, null);
    }

    /**
     * Writes a fresh cache file for the principal at the canonical form of filename. It returns
     * null when the path cannot be resolved or writing fails.
     */
    static FileCredentialsCache create(PrincipalName principal,
            String filename) {
        try {
            FileCredentialsCache cache = new FileCredentialsCache();
            cacheFileName = canonicalizePath(filename);
            if (cacheFileName == null) {
                return null;
            } else {
                cache.writeTo(principal, cacheFileName);
                return cache;
            }
        } catch (IOException | KrbException e) {
            return null;
        }
    }

    /**
     * Same as the two-argument create but uses the default cache path; that path is not
     * null-checked here, unlike the canonicalized one.
     */
    static FileCredentialsCache create(PrincipalName principal) {
        try {
            FileCredentialsCache cache = new FileCredentialsCache();
            cacheFileName = getDefaultCachePath();
            cache.writeTo(principal, cacheFileName);
            return cache;
        } catch (IOException | KrbException e) {
            return null;
        }
    }

    boolean fileExists(String name) {
        File file = new File(name);

        return file.exists();
    }

    /**
     * Overwrites the file with a header holding only the principal, then reads it straight back.
     * This keeps the in-memory state equal to what is on disk. The version value chosen here is
     * also used later by save.
     */
    synchronized void writeTo(PrincipalName principal, String cFileName)
            throws IOException, KrbException {
        this.principal = principal;
        this.version = 1283;
        try (CacheOutputStream cos =
                new CacheOutputStream(new FileOutputStream(cFileName),
                        this.version)) {
            cos.writePrincipal(this.principal);
        }

        try (CacheInputStream cis
                = new CacheInputStream(new FileInputStream(cFileName))) {
            read(cis);
        }
    }

    @Override
    public void addCredential(CacheCredential cred) {
        // With no stored credentials there is nothing to compare against, so the credential is
        // appended at once.
        if (credentials.isEmpty()) {
            credentials.addElement(cred);
            return;
        }
        boolean found = false;
        for (int i = 0; i < credentials.size(); i++) {

            CacheCredential c = credentials.elementAt(i);
            // Servers match when they have the same number of name components, each equal ignoring
            // case, and the same realm ignoring case.
            if (namesEqual(cred.server.getNameStrings(), c.server.getNameStrings())
                    && cred.server.getRealmString().equalsIgnoreCase(
                    c.server.getRealmString())) {
                found = true;
                /* replace the stored credential only if the new one
                 * stays valid at least as long.
                 */
                if (cred.endTime.getTime() >= c.endTime.getTime()) {
                    if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                        new Krb5Debug(strings[15 ]+ Thread.currentThread().getName()+strings[13 ]).out(Krb5Debug.CCACHE, strings[16 ]);
                    }
                    // The replaced entry moves to the end of the list, which getInitialTicket
                    // relies on since it scans from the end. Example: stored endTime 1000 and new
                    // 1200 gives a replacement; new 900 keeps the stored one and drops the new
                    // one, because found is already true.
                    credentials.removeElementAt(i);
                    credentials.addElement(cred);
                }
            }
        }
        if (!found) {
            if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                new Krb5Debug(strings[12 ]+ Thread.currentThread().getName()+strings[11 ]).out(Krb5Debug.CCACHE, strings[14 ]);
            }
            credentials.addElement(cred);
        }
    }

    @Override
    public PrincipalName getPrincipal() {
        return principal;
    }

    @Override
    public synchronized void save() throws IOException, Asn1Exception {
        // Truncates and rewrites the whole file in a fixed order: principal, then every
        // credential, then every config entry. The stream is closed even if a write throws.
        try (CacheOutputStream cos =
                new CacheOutputStream(new FileOutputStream(this.cacheFileName),
                        this.version)) {
            cos.writePrincipal(principal);
            CacheCredential[] creds = getCredentials();
            // getCredentials returns null rather than an empty array when the list is empty, hence
            // the check.
            if (creds != null) {
                for (int i = 0; i < creds.length; i++) {
                    cos.writeCredential(creds[i]);
                }
            }
            for(ConfigEntry ce : getConfigEntries()) {
                cos.writeConfigEntry(principal, ce);
            }
        }
    }

    /**
     * Compares component by component, ignoring case; arrays of different length never match.
     */
    boolean namesEqual(String[] first, String[] second) {
        if (first.length != second.length) {
            return false;
        }
        for (int i = 0; i < first.length; i++) {
            if (!first[i].equalsIgnoreCase(second[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public CacheCredential[] getCredentials() {
        // Returns null, not a zero-length array, when empty; every caller in this class checks for
        // that.
        if (credentials.isEmpty()) {
            return null;
        }
        CacheCredential[] creds =
                new CacheCredential[credentials.size()];
        for (int i = 0; i < credentials.size(); i++) {
            creds[i] = credentials.elementAt(i);
        }
        return creds;
    }

    @Override
    public CacheCredential getCredential(LoginOptions options,
                                         PrincipalName principalName) {
        // A null options value falls back to the first server match, with no check on ticket
        // flags.
        if (options == null) 
            return findCredential(principalName);
        CacheCredential[] creds = getCredentials();
        if (creds == null) {
            return null;
        }
        // Returns the first credential in list order whose server matches and whose flags match
        // the options.
        for (int i = 0; i < creds.length; i++) {
            if (principalName.match(creds[i].server)) {
                if (creds[i].flags.match(options)) {
                    return creds[i];
                }
            }
        }
        return null;
    }

    @Override
    public void addConfigEntry(ConfigEntry ce) {
        configEntries.add(ce);
    }

    @Override
    public List<ConfigEntry> getConfigEntries() {
        // The view reflects later addConfigEntry calls but rejects changes made through it.
        return Collections.unmodifiableList(configEntries);
    }

    @Override
    public CacheCredential findCredential(PrincipalName principalName) {
        CacheCredential[] creds = getCredentials();
        if (creds == null) {
            return null;
        }
        // The first match in list order wins, so older entries come before newer ones.
        for (int i = 0; i < creds.length; i++) {
            if (principalName.match(creds[i].server)) {
                return creds[i];
            }
        }
        return null;
    }

    @Override
    public Credentials getInitialCredentials() {
        // Without an initial ticket nothing is returned. When one exists, getCredentials is known
        // to be non-null for the proxy loop further down.
        CacheCredential ic = getInitialTicket();
        if (ic == null) {
            return null;
        }

        Credentials c = ic.toCredentials();

        ConfigEntry config = getConfigEntry(strings[41 ]);
        if (config == null) {
            // No config entry: return the credentials as they are.
            if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                new Krb5Debug(strings[40 ]
                        + Thread.currentThread().getName() + strings[23 ]).out(
                        Krb5Debug.CCACHE, strings[31 ]);
            }
            return c;
        }

        // The mode comes from an overridable security property, with a default when it is unset.
        // One value makes later failures fall back to the plain credentials, one makes them return
        // null, and a third returns the plain credentials at once.
        String mode = SecurityProperties.privilegedGetOverridable(
                strings [38]);
        if (mode == null) {
            mode = strings [26];
        }

        boolean force;
        if (mode.equals(strings [22])) {
            force = false;
        } else if (mode.equals(strings [37])) {
            force = true;
        } else if (mode.equals(strings [33])) {
            // Return the credentials unchanged
            if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                new Krb5Debug(strings[35 ]
                        + Thread.currentThread().getName() + strings[25 ]).out(
                        Krb5Debug.CCACHE, strings[28 ]);
            }
            return c;
        } else {
            // Any other mode is rejected with an unchecked exception instead of being treated as a
            // default.
            throw new RuntimeException(strings[29 ]);
        }

        final PrincipalName client;
        try {
            // The config value is read as UTF-8 text and parsed into a principal name; a parse
            // failure follows the same force rule as the checks below.
            client = new PrincipalName(new String(config.getValue(), StandardCharsets.UTF_8));
        } catch (KrbException ke) {
            if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                new Krb5Debug(strings[36 ]
                        + Thread.currentThread().getName() + strings[39 ]).out(
                        Krb5Debug.CCACHE, strings[34 ]);
            }
            return force ? null : c;
        }

        // The configured name must equal the initial ticket's client; otherwise no proxy is
        // attached.
        if (!c.getClient().equals(client)) {
            if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                new Krb5Debug(strings[19 ]
                        + Thread.currentThread().getName() + strings[30 ]).out(
                        Krb5Debug.CCACHE, strings[18 ]);
            }
            return force ? null : c;
        }

        // Look for a credential of the cache principal whose server is the
        // configured client and attach it as the proxy.
        PrincipalName cachePrincipal = getPrincipal();

        CacheCredential[] ccs = this.getCredentials();
        CacheCredential proxyCc = null;
        // Picks the first credential issued to the cache principal for a server equal to the
        // configured client.
        for (CacheCredential cc: ccs) {
            if (cc.getClient().equals(cachePrincipal)
                    && cc.getServer().equals(client)) {
                proxyCc = cc;
                break;
            }
        }
        if (proxyCc == null) {
            if (Krb5Debug.on(Krb5Debug.CCACHE)) {
                new Krb5Debug(strings[42 ]
                        + Thread.currentThread().getName() + strings[27 ]).out(
                        Krb5Debug.CCACHE, strings[21 ]);
            }
            return force ? null : c;
        }

        if (Krb5Debug.on(Krb5Debug.CCACHE)) {
            new Krb5Debug(strings[32 ]
                    + Thread.currentThread().getName() + strings[24 ]).out(
                    Krb5Debug.CCACHE, strings[20 ]);
        }
        // Every check passed, so the proxy credential is attached to the initial credentials and
        // the result is returned.
        return c.setProxy(proxyCc.toCredentials());

    }

    @Override
    public CacheCredential getInitialTicket() {
        CacheCredential[] creds = getCredentials();
        if (creds == null) {
            return null;
        }
        // Scans from the end so the most recently added matching ticket is returned. A match needs
        // the name prefix and a second name component equal to the server's realm.
        for (int i = creds.length - 1; i >= 0; i--) {
            if (creds[i].server.toString().startsWith(strings[17 ])) {
                // the second name component must equal the server's realm
                String[] nameStrings = creds[i].server.getNameStrings();
                String realmString = creds[i].server.getRealm().toString();
                if (nameStrings[1 ].equals(realmString)) {
                    return creds[i];
                }
            }
        }
        return null;
    }

    @Override
    public void reset() {
        // In-memory state is dropped before any check, so it is cleared even when the file is
        // kept.
        credentials = null;
        principal = null;
        String fileName = (String)AccessController.doPrivileged
                (new CacheFileAction(this));
        // The file is deleted only when the name from the privileged action starts with the
        // expected prefix; otherwise reset only clears memory.
        if (fileName == null || !(fileName.startsWith(strings[8 ]))) {
            return;
        }
        File file = new File(cacheFileName);
        if (!file.exists())
            return;
        // The result of delete is not checked, so a failed deletion passes silently apart from the
        // debug line.
        file.delete();
        if (Krb5Debug.on(Krb5Debug.CCACHE)) {
            new Krb5Debug(strings[9 ] + Thread.currentThread().getName()+strings[10 ]).out(Krb5Debug.CCACHE, strings[7 ]
                                             + cacheFileName);
        }
    }

    public static String getDefaultCachePath() {
        String cacheName = strings[0 ];

        /* get the configured path/filename, if any */
        String cachePath=(String)AccessController.doPrivileged(new CacheEnvAction());
        if (cachePath != null) 
            cachePath = canonicalizePath(cachePath);

        if (cachePath == null) {
             String username  = (String)AccessController.doPrivileged
                                           (new UserNameAction());
                String userHome = (String)AccessController.doPrivileged
                                        (new UserHomeAction());
                // With no home directory, the temporary directory is used as the base instead.
                if (userHome == null) {
                    userHome = (String)AccessController.doPrivileged(
                            new TempDirAction());
                }
                // The file name is the base name with the user name appended when one is known,
                // placed under the chosen directory.
                if (username != null)
                    cachePath = userHome + File.separator + cacheName + "" +
                                 username;
                else
                    cachePath = userHome + File.separator + cacheName;
        }
        if (Krb5Debug.on(Krb5Debug.CCACHE)) {
            new Krb5Debug(strings[1 ]
                              + Thread.currentThread().getName()+strings[2 ]).out(
                                  Krb5Debug.CCACHE, strings[3 ]
                                   + cachePath);

        }
        return cachePath;
    }
    
    /* canonicalize the path/filename */
    static String canonicalizePath(String name) {
       if (name == null) {
           return null;
       }
       String canonical = null;
         try {
            canonical = new File(name).getCanonicalPath();

            File file = new File(canonical);
            if (!file.exists() && !new File(
                    new File(canonical).getParent()).isDirectory()) {
                canonical = null;
            }
         } catch (IOException ioe) {
             canonical = null;
         }

        return canonical;
    }

}
