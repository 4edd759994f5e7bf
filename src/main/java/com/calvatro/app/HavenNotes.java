/*
 * Reads the parts of a WELUX Plan notice that HavenWatch needs. A notice key has the form
 * "<kind>:<target>[:...]": kind picks the notification's buttons ("checkin" or "block") and target
 * is the job the answer is about. notificationId and slot give the notification id and the
 * request-code offsets of its actions.
 */
package com.calvatro.app;

import java.util.Locale;

/** Keys, times and ids of WELUX Plan notices. */
final class HavenNotes {
    private HavenNotes() {}

    /** A notice's ISO-8601 time in epoch ms; 0 when empty or unreadable. */
    static long millis(String isoAt) {
        return JobWatchWorker.isoToMillis(isoAt);
    }

    /** The lower-cased text before the key's first ':', or "" when there is none. */
    static String kind(String key) {
        String[] parts = fields(key);
        return parts.length < 2 ? "" : parts[0].trim().toLowerCase(Locale.ROOT);
    }

    /** The key's second field: the job the notice is about, or "" when there is none. */
    static String target(String key) {
        String[] parts = fields(key);
        return parts.length < 2 ? "" : parts[1].trim();
    }

    /**
     * The same id for the same key, so a repeat replaces the earlier notification. It stays in
     * 1..0x0FFFFFFF, so code * 8 + 7 cannot overflow.
     */
    static int notificationId(String key) {
        return ((key == null ? "" : key).hashCode() & 0x0FFFFFFF) | 1;
    }

    /** The request-code offset of an answer: 0 is the open tap and 7 the typed reply. */
    static int slot(String kind) {
        switch (kind == null ? "" : kind) {
            case "busy": return 1;
            case "unwell": return 2;
            case "done": return 3;
            case "later": return 4;
            case "words": return 7;
            default: return 5;
        }
    }

    private static String[] fields(String key) {
        return (key == null ? "" : key).split(":", -1);
    }
}
