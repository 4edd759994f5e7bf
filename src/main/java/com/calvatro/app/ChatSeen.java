/*
 * Whether a chat has news for the reader: it has changed after the moment it was last seen.
 */
package com.calvatro.app;

/** When a chat counts as unseen. Pure logic. */
final class ChatSeen {
    private ChatSeen() {}

    /** True when the chat was updated after it was seen; a chat seen at its own update is seen. */
    static boolean unseen(long seenAt, long updated) {
        return updated > seenAt;
    }
}
