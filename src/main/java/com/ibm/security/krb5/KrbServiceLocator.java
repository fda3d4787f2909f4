/*
 * Resolves the host list for a Kerberos realm, or for a service within a realm, through a JNDI
 * directory context. Both public lookups build a name from a table prefix and the caller's
 * arguments, then get a URL context from NamingManager. They fetch one attribute inside a
 * privileged block and return null whenever the context is unusable or a NamingException occurs.
 * The service lookup parses each value into an SrvRecord, sorts the records and passes them to
 * orderHosts. orderHosts walks each run of equal priority and calls pickHost once per member, so
 * hosts come out grouped by priority with a weighted random order inside each group. Every string
 * the lookups use, the attribute ID arrays, the Random and the debug sink are set up once by the
 * static initializer.
 */
package com.ibm.security.krb5;

import java.net.SocketPermission;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Random;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.spi.NamingManager;

/**
 * This KrbServiceLocator class retrieves information about a Kerberos service
 * using JNDI.
 */
public class KrbServiceLocator {

    private static String srvTag;

    private static String[] srvAttributes;

    /**
     * Assigned during static initialization, right after srvTag, in the second pass of the table
     * loop.
     */
    private static String krbTag;

    /**
     * One-element attribute ID array passed to getAttributes by fetchHostAttributes; it is final,
     * so the static initializer must assign it on every path.
     */
    private static final String[] hostAttributes;
    /**
     * Shared by all calls to pickHost, so concurrent lookups draw from one generator.
     */
    private static final Random random;

    /**
     * Created once at class initialization. The thread name built into its label is that of the
     * thread that first loaded the class, not of later callers.
     */
    private  static Krb5Debug debug;

    /**
     * Indexed table of prefixes, context URLs, permission actions, attribute names and debug text;
     * entries 0 to 18 are filled in order by the static initializer below.
     */
    private static String[] decodedStrings;

    // Decodes the string table.
    static {

        String[] strings = new String[19];
        String[] target = strings;
        int idx = 0;
        String str = "";
        // The run starts at key 18, not at 0. Passes go 18 to srvTag, 19 to krbTag, -1 (default)
        // to table slot 0, keys 0 to 17 to slots 1 to 18, then 20 and 21 to the two attribute
        // arrays.
        int key = 18;
        l1: while (true) {

            int k = key;
            char[] data = str.toCharArray();
            int length = data.length;
            int pos = 0;
            int limit = length;
            char[] buffer = data;
            int state;
            // A single-character source starts in the transform state; any other length starts in
            // the check state, which ends the pass once pos has reached limit.
            if (length == 1)
                state = 0;
            else
                state = 1;
            while (true) {
                if (state == 0) {
                    char[] chars = buffer;
                    int index = pos;
                    while (true) {
                        char c = chars[index];
                        int temp;

                        // Each character is XORed with one of five values chosen by its position
                        // modulo 5, so positions 0 and 5 use the same value.
                        switch (pos % 5) {
                        case 0:
                            temp = 8;
                            break;

                        case 1:
                            temp = 87;
                            break;

                        case 2:
                            temp = 44;
                            break;

                        case 3:
                            temp = 36;
                            break;

                        default:
                            temp = 90;
                            break;
                        }

                        chars[index] = (char) (c ^ temp);
                        pos++;
                        // limit is the source length, so for any non-empty source the inner loop
                        // transforms one character and returns to the outer state loop.
                        if (limit != 0)
                            break;
                        chars = buffer;
                        index = limit;
                    }
                    state = 1;
                    continue;
                }
                // Once every character has been processed, the buffer becomes an interned String,
                // and k, the key of the current pass, decides where it is stored.
                if (limit <= pos) {
                    String decoded = new String(buffer).intern();
                    switch (k) {

                    case 0:
                        target[idx] = decoded;
                        target = strings;
                        idx = 2;
                        str = "";
                        key = 1;
                        continue l1;

                    case 1:
                        target[idx] = decoded;
                        target = strings;
                        idx = 3;
                        str = "";
                        key = 2;
                        continue l1;

                    case 2:
                        target[idx] = decoded;
                        target = strings;
                        idx = 4;
                        str = "";
                        key = 3;
                        continue l1;

                    case 3:
                        target[idx] = decoded;
                        target = strings;
                        idx = 5;
                        str = "";
                        key = 4;
                        continue l1;

                    case 4:
                        target[idx] = decoded;
                        target = strings;
                        idx = 6;
                        str = "";
                        key = 5;
                        continue l1;

                    case 5:
                        target[idx] = decoded;
                        target = strings;
                        idx = 7;
                        str = "";
                        key = 6;
                        continue l1;

                    case 6:
                        target[idx] = decoded;
                        target = strings;
                        idx = 8;
                        str = "";
                        key = 7;
                        continue l1;

                    case 7:
                        target[idx] = decoded;
                        target = strings;
                        idx = 9;
                        str = "";
                        key = 8;
                        continue l1;

                    case 8:
                        target[idx] = decoded;
                        target = strings;
                        idx = 10;
                        str = "";
                        key = 9;
                        continue l1;

                    case 9:
                        target[idx] = decoded;
                        target = strings;
                        idx = 11;
                        str = "";
                        key = 10;
                        continue l1;

                    case 10:
                        target[idx] = decoded;
                        target = strings;
                        idx = 12;
                        str = "";
                        key = 11;
                        continue l1;

                    case 11:
                        target[idx] = decoded;
                        target = strings;
                        idx = 13;
                        str = "";
                        key = 12;
                        continue l1;

                    case 12:
                        target[idx] = decoded;
                        target = strings;
                        idx = 14;
                        str = "";
                        key = 13;
                        continue l1;

                    case 13:
                        target[idx] = decoded;
                        target = strings;
                        idx = 15;
                        str = "";
                        key = 14;
                        continue l1;

                    case 14:
                        target[idx] = decoded;
                        target = strings;
                        idx = 16;
                        str = "";
                        key = 15;
                        continue l1;

                    case 15:
                        target[idx] = decoded;
                        target = strings;
                        idx = 17;
                        str = "";
                        key = 16;
                        continue l1;

                    case 16:
                        target[idx] = decoded;
                        target = strings;
                        idx = 18;
                        str = "";
                        key = 17;
                        continue l1;

                    // Slot 18 completes the table, so decodedStrings is published here and a fresh
                    // one-element array is started for srvAttributes.
                    case 17:
                        target[idx] = decoded;
                        decodedStrings = strings;
                        strings = new String[1];
                        target = strings;
                        idx = 0;
                        str = "";
                        key = 20;
                        continue l1;

                    // Stores straight into srvTag without touching the table array, then moves to
                    // key 19.
                    case 18:
                        srvTag = decoded;
                        str = "";
                        key = 19;
                        continue l1;

                    case 19:
                        krbTag = decoded;
                        str = "";
                        key = -1;
                        // Key -1 sends the next pass to the default branch, which fills slot 0 and
                        // starts the 0 to 17 sequence.
                        continue l1;

                    case 20:
                        target[idx] = decoded;
                        srvAttributes = strings;
                        strings = new String[1];
                        target = strings;
                        idx = 0;
                        str = "";
                        key = 21;
                        continue l1;

                    case 21:
                        target[idx] = decoded;
                        hostAttributes = strings;
                        // random and debug are created only after the table is complete, since the
                        // debug label reads decodedStrings[17] and decodedStrings[18].
                        random = new Random();
                        debug = new Krb5Debug(decodedStrings[17]
                                                            + Thread.currentThread().getName()
                                + decodedStrings[18]);
                        break l1;

                    // Handles key -1: stores slot 0, then sets idx 1 and key 0 so the following
                    // passes fill the table in order.
                    default:
                        target[idx] = decoded;
                        target = strings;
                        idx = 1;
                        str = "";
                        key = 0;
                        continue l1;
                    }
                }
                state = 0;
            }
        }
    }

    private KrbServiceLocator() {
    }

    /**
     * Looks up the host entries for the given realm through a JNDI
     * directory context.
     * 
     * @param realm
     *            KDC name
     * @return array of host entries, or null if none could be retrieved
     */
    public static String[] getKerberosService(final String realm) {
        // Logging is guarded so the message string is only concatenated when UTIL debugging is
        // enabled.
        if (Krb5Debug.on(Krb5Debug.UTIL))
            debug.out(Krb5Debug.UTIL, decodedStrings[3] + realm + "");

        final String host = decodedStrings[2] + realm;
        String[] hostAddresses = null;
        try {
            // NamingManager.getURLContext returns null when no factory handles the URL scheme; the
            // instanceof test below also rejects null, so that case returns null.
            Context ictx = NamingManager.getURLContext(decodedStrings[5],
                    new Hashtable<String, Object>(0));
            if (!(ictx instanceof DirContext))
                return hostAddresses;

            Attributes results = null;

            try {
                // Runs with a null AccessControlContext and only the listed SocketPermission, so
                // the directory query needs that permission and no more of the caller's rights.
                results = AccessController.doPrivileged(new PrivilegedExceptionAction<Attributes>() {
                    @Override
                    public Attributes run() throws Exception {

                        return fetchHostAttributes(ictx, host);
                    }
                }, null, new Permission[] {
                        new SocketPermission(
                                "",
                                decodedStrings[4])
                });
            } catch (PrivilegedActionException pae) {
                // Only NamingException causes are rethrown here, and the outer catch turns them
                // into a null result.
                throw (NamingException) pae.getCause();
            }
            if (results != null) {
                Attribute hostRecords = results.get(decodedStrings[6]);
                if (hostRecords != null) {
                    // The array is sized for every value, and any value that cannot be cast to
                    // String is skipped without advancing valid.
                    int numRecords = hostRecords.size();
                    hostAddresses = new String[numRecords];
                    int valid = 0;
                    for (int i = 0; i < numRecords; i++) {
                        try {
                            hostAddresses[valid] = (String) hostRecords.get(i);
                            valid++;
                        } catch (Exception x) {
                        }
                    }
                    // Shrinks the array when values were skipped. For example, 3 values with one
                    // non-String give valid 2 and a 2-element result with no null gaps.
                    if (valid < numRecords) {
                        String[] temp = new String[valid];
                        System.arraycopy(hostAddresses, 0, temp, 0, valid);
                        hostAddresses = temp;
                    }
                }
            }
        } catch (NamingException nse) {
        }
        // Returns early when nothing was found or debugging is off; the loop below only logs each
        // host with its index.
        if (hostAddresses == null || !Krb5Debug.on(Krb5Debug.UTIL)) {
            return hostAddresses;
        }

        for (int i = 0; i < hostAddresses.length; i++) {
            debug.out(Krb5Debug.UTIL, decodedStrings[0]
                                          + i + decodedStrings[1] + hostAddresses[i]);
        }
        return hostAddresses;

    }

    /**
     * Looks up the service records for the given service and realm through a
     * JNDI directory context. The records are sorted and then ordered by
     * priority groups, with hosts inside a group picked at random according
     * to their weights.
     * 
     * @param service
     *            service name
     * @param realm
     *            KDC name
     * @return ordered array of host names, or null if none could be retrieved
     */
    public static String[] getKerberosService(final String service,
            final String realm) {

        if (Krb5Debug.on(Krb5Debug.UTIL))
            debug.out(Krb5Debug.UTIL, decodedStrings[16]
                    + service + decodedStrings[15] + realm + "");

        // The lookup name joins a table prefix, the realm, a table separator and the service, in
        // that order.
        final String host = decodedStrings[13] + realm + "" + service;
        String[] orderedHosts = null;
        try {
            Context ictx = NamingManager.getURLContext(decodedStrings[11],
                    new Hashtable<String, Object>(0));

            if (!(ictx instanceof DirContext))
                return orderedHosts;
            Attributes results = null;

            try {
                results = AccessController.doPrivileged(new PrivilegedExceptionAction<Attributes>() {
                    public Attributes run() throws Exception {
                        return fetchSrvAttributes(ictx, host);
                    }
                }, null, new Permission[] {
                        new SocketPermission("", decodedStrings[12])
                });

            } catch (PrivilegedActionException pae) {
                throw (NamingException) pae.getCause();
            }

            if (results != null) {
                Attribute hostRecords = results.get(decodedStrings[14]);
                if (hostRecords != null) {
                    int numRecords = hostRecords.size();
                    // Records whose text does not parse into an SrvRecord are dropped; numValid
                    // counts the ones kept, packed at the front of temp.
                    SrvRecord[] temp = new SrvRecord[numRecords];
                    int numValid = 0;
                    for (int i = 0; i < numRecords; i++) {
                        try {
                            // test for a srv record in question
                            SrvRecord srv = new SrvRecord((String) hostRecords
                                    .get(i));
                            temp[numValid] = srv;
                            numValid++;
                        } catch (Exception x) {
                            // do nothing; no parse of srv record
                        }
                    }
                    SrvRecord[] hostAddresses = temp;
                    if (numValid < numRecords) {
                        hostAddresses = new SrvRecord[numValid];
                        System.arraycopy(temp, 0, hostAddresses, 0, numValid);
                    }

                    // Sorting must bring records with equal priority next to each other, because
                    // orderHosts only groups adjacent equal priorities.
                    if (numValid > 1)
                        Arrays.sort(hostAddresses);
                    // If no record parsed, hostAddresses is empty and orderHosts returns null, so
                    // callers see null rather than an empty array.
                    orderedHosts = orderHosts(hostAddresses);
                }
            }
        } catch (NamingException nse) {
        }
        // Null on any NamingException, a context that is not a DirContext, a missing attribute or
        // no parsable record.
        return orderedHosts;

    }

    /**
     * Take a full list of sorted service records and create a list of
     * host names. Priority ordering is maintained with weights grouped and
     * ordered accordingly.
     * 
     * 
     * @param hosts
     *            of sorted service records
     * @return ordered list of host names
     */
    private static String[] orderHosts(SrvRecord[] hosts) {
        // previous is never read; only the range bounds and orderedHostNum carry state between
        // groups.
        int previous = 0;
        int startRange = 0;
        int endRange = 0;
        int orderedHostNum = 0;
        String[] orderedHosts = null;

        for (int i = 0; i < hosts.length; i++) {
            // Allocated lazily on the first record, so an empty input leaves the result null.
            if (orderedHosts == null) {
                orderedHosts = new String[hosts.length];
            }

            // collect group of priorities
            startRange = i;
            // Extends the group while the next record has the same priority. With priorities 0,0,1
            // the first group spans indexes 0 to 1, and the outer loop resumes at index 2.
            while (i < hosts.length - 1
                    && hosts[i].priority == hosts[i + 1].priority)
                i++;
            endRange = i;
            int numInGroup = endRange - startRange + 1;

            // create a list of hosts that with the same priority but
            // differ weights
            for (int num = 0; num < numInGroup; num++) {
                orderedHosts[orderedHostNum] = pickHost(hosts, startRange,
                        endRange);
                if (Krb5Debug.on(Krb5Debug.UTIL)) {
                    debug.out(Krb5Debug.UTIL, decodedStrings[7]
                            + num + decodedStrings[9]
                            + startRange + decodedStrings[10] + endRange
                            + decodedStrings[8]
                            + orderedHosts[orderedHostNum]);
                }
                orderedHostNum++;
            }
        }
        return orderedHosts;
    }

    /**
     * Select a host from the group of hosts. If weights vary, even within
     * a priority group, then a selection pool is created. Higher weighted hosts
     * are more likely to be selected. The selected entry is cleared.
     * 
     * 
     * @param hosts
     *            list of sorted service records
     * @param start
     *            first index of the group
     * @param end
     *            last index of the group
     * @return selected host name
     */
    private static String pickHost(SrvRecord[] hosts, int start, int end) {
        int pool = 0;
        String pick = null;

        // A single-member group is returned without nulling; that is enough because orderHosts
        // calls it only once for such a group.
        if (start == end)
            return hosts[start].target;

        // determine the selection range
        for (int i = start; i <= end; i++) {
            if (hosts[i] != null) {
                pool += hosts[i].weight;
                hosts[i].runningWeight = pool;
            }
        }

        // randomly generate a value between 0 and the total weight
        int value = (pool == 0) ? 0 : random.nextInt(pool + 1);

        // randomly select a host that has a running weight value
        // that is greater than the randomly selected number
        for (int i = start; i <= end; i++) {
            // Picks the first entry whose running weight reaches value. Weights 10,20,0 give
            // running weights 10,30,30: values 0 to 10 pick the first (11 of 31), and 11 to 30
            // pick the second. A later call with only the third left has pool 0 and picks it.
            if (hosts[i] != null && hosts[i].runningWeight >= value) {
                pick = hosts[i].target;
                // Nulls the chosen slot, which changes the caller's sorted array; later calls skip
                // it, and the array cannot be reused afterwards.
                hosts[i] = null;
                break;
            }
        }
        return pick;
    }

    private static Attributes fetchSrvAttributes(Context ictx, String host)
            throws Exception {
        // Asks only for the attribute IDs in srvAttributes, so the returned Attributes holds at
        // most that one attribute.
        return ((DirContext) ictx).getAttributes(host, srvAttributes);
    }

    private static Attributes fetchHostAttributes(Context ictx, String host)
            throws Exception {
        // Same as fetchSrvAttributes but requests the IDs in hostAttributes; both assume the
        // context has already been checked to be a DirContext.
        return ((DirContext) ictx).getAttributes(host, hostAttributes);
    }
}
