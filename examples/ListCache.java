/*
 * Prints the contents of one credential cache, taken from the file named by the first argument or
 * else from the default cache: first its principal, then each credential's server and end time.
 */
import com.ibm.security.krb5.internal.ccache.CacheCredential;
import com.ibm.security.krb5.internal.ccache.FileCredentialsCache;

import java.util.Date;

/**
 * Example: lists a credential cache file named on the command line (or the
 * default cache): its principal, and each credential's server and end time.
 */
public class ListCache {

    public static void main(String[] args) {
        FileCredentialsCache cache = args.length > 0
                ? FileCredentialsCache.load(null, args[0])
                : FileCredentialsCache.getDefault();
        // A cache that cannot be found or loaded ends the run with status 1 before any of its
        // fields is read.
        if (cache == null) {
            System.err.println("No credential cache found");
            System.exit(1);
        }
        System.out.println("Principal: " + cache.getPrincipal());
        CacheCredential[] credentials = cache.getCredentials();
        if (credentials != null) {
            for (CacheCredential credential : credentials) {
                System.out.println(credential.getServer() + "  ends " + new Date(credential.endTime.getTime()));
            }
        }
    }
}
