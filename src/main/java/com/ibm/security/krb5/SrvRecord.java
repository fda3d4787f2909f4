/*
 * Parses a DNS SRV record line into priority, weight and target so that records can be sorted by
 * priority; records with the same priority compare equal.
 */
package com.ibm.security.krb5;

import java.util.StringTokenizer;

/**
 * One DNS SRV record, "priority weight port target", ordered by priority.
 */
class SrvRecord implements Comparable<SrvRecord> {

    int priority;
    int weight;
    int runningWeight;
    String target;

    SrvRecord(String record) {
        StringTokenizer tokens = new StringTokenizer(record, " ");
        // Exactly four space-separated tokens are required; anything else throws
        // IllegalArgumentException with the record as the message.
        if (tokens.countTokens() != 4)
            throw new IllegalArgumentException(record);
        priority = Integer.parseInt(tokens.nextToken());
        weight = Integer.parseInt(tokens.nextToken());
        // The port must parse as an int, else NumberFormatException is thrown, but its value is
        // not stored.
        Integer.parseInt(tokens.nextToken());
        target = tokens.nextToken();
    }

    @Override
    public int compareTo(SrvRecord other) {
        return Integer.compare(priority, other.priority);
    }
}
