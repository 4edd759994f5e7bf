/*
 * Exercises ChatCache's JSON stores, which are passed in and returned as strings: a cache of chat
 * contents keyed by chat id and limited to MAX entries, and a store of read marks. Each call
 * returns the new store string, which the next call takes.
 */
package com.calvatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatCacheTest {
    @Test
    public void heldChatsAreBoundedPrewarmedOnesGoFirst() throws Exception {
        // The entry stored through rememberCached counts as prewarmed, and the MAX - 1 timed
        // entries after it (times 100 up to 100 + MAX - 2) fill the store exactly.
        String store = ChatCache.rememberCached("", "warm", "[1]");
        for (int i = 0; i < ChatCache.MAX - 1; i++) store = ChatCache.remember(store, "c" + i, "[]", 100 + i);
        assertEquals("[1]", ChatCache.of(store, "warm"));
        // One entry past MAX evicts the prewarmed entry first, even though the new entry's time of
        // 50 is older than all the others.
        store = ChatCache.remember(store, "new", "[2]", 50);
        assertEquals("", ChatCache.of(store, "warm"));
        assertEquals("[2]", ChatCache.of(store, "new"));
        // With no prewarmed entry left, the oldest time goes: "new" at 50 is dropped while c0 at
        // 100 stays.
        store = ChatCache.remember(store, "newer", "[3]", 1);
        assertEquals("[3]", ChatCache.of(store, "newer"));
        assertEquals("", ChatCache.of(store, "new"));
        assertEquals("[]", ChatCache.of(store, "c0"));
        assertEquals(ChatCache.MAX, new JSONObject(store).length());

        // Already held ids, blanks, nulls and repeats are skipped, and the limit of 2 stops the
        // list before "c".
        assertEquals(Arrays.asList("a", "b"),
                ChatCache.needPrewarming(store, Arrays.asList("newer", "", null, "a", "a", "b", "c"), 2));
        assertEquals("", ChatCache.of(ChatCache.forget(store, "newer"), "newer"));
        // A store that does not parse is treated as empty.
        assertEquals("{}", ChatCache.forget("{bad", "x"));
    }

    @Test
    public void readMarksNeverMoveBackAndSeenFollowsThem() throws Exception {
        // A later mark with a smaller time (300) does not lower the stored 500.
        String read = ChatCache.rememberRead("", "c", 500);
        read = ChatCache.rememberRead(read, "c", 300);
        assertEquals(500, new JSONObject(read).getLong("c"));
        // A time equal to the mark counts as seen; one past it is unseen.
        assertFalse(ChatSeen.unseen(500, 500));
        assertTrue(ChatSeen.unseen(500, 501));
    }
}
