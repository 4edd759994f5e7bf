/*
 * The two choices made when the open chat changes: whether a watched job is the one the chat
 * already holds, and whether turns fetched from the account would leave the chat shorter.
 */
package com.calvatro.app;

/** Rules for switching what the open chat shows. Pure logic. */
final class ChatSwitch {
    private ChatSwitch() {}

    /** Whether the chat already follows this job, so its turns are kept. */
    static boolean keepsHistory(String tabJob, String job) {
        return tabJob != null && !tabJob.isEmpty() && tabJob.equals(job);
    }

    /** Whether the fetched turns are fewer than those held on the phone. */
    static boolean shortens(int fetched, int held) {
        return fetched < held;
    }
}
