/*
 * AssistOutbox holds requests kept to send later as a single string store, and add, first, waits
 * and drop each take a store and return a value or a new store. send() builds a request with one
 * image whose saved path carries the request's time. The tests cover oldest-first order, removal
 * by time, replacement at the same time, and stores that cannot be read.
 */
package com.calvatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssistOutboxTest {
    /**
     * Each send is on server "srv" with one image, "a.png", saved under a path that includes its
     * time, such as /files/outbox/1000-0-a.png.
     */
    private static AssistOutbox.Send send(String chat, String words, long at) {
        return new AssistOutbox.Send(chat, words, "srv", at, Arrays.asList("a.png"),
                Arrays.asList("image"), Arrays.asList("/files/outbox/" + at + "-0-a.png"));
    }

    /** keep() adds, flushOutbox() takes the oldest, askFor() drops it once its job started. */
    @Test
    public void keptSendsWaitOldestFirstAndLeaveWhenSent() {
        // The newer send is added first, yet first() returns the one at 1000, so order is by time,
        // not by insertion.
        String store = AssistOutbox.add("", send("c2", "later", 2000));
        store = AssistOutbox.add(store, send("c1", "first", 1000));
        AssistOutbox.Send first = AssistOutbox.first(store);
        assertEquals("first", first.message);
        assertEquals(1, first.files());
        assertEquals("/files/outbox/1000-0-a.png", first.paths.get(0));
        assertTrue(AssistOutbox.waits(store, "c2"));
        // When every send has a chat id, waits(null) is false.
        assertFalse(AssistOutbox.waits(store, null));

        // Sends are dropped by their time; dropping the last one leaves "".
        store = AssistOutbox.drop(store, 1000);
        assertEquals("later", AssistOutbox.first(store).message);
        assertFalse(AssistOutbox.waits(store, "c1"));
        assertEquals("", AssistOutbox.drop(store, 2000));
    }

    @Test
    public void aSendKeptAgainAtTheSameMomentReplacesItAndBadStoresReadEmpty() {
        String store = AssistOutbox.add("", send("c1", "one", 1000));
        // A second add at time 1000 replaces the first send instead of adding one, and its chat id
        // is empty.
        store = AssistOutbox.add(store, new AssistOutbox.Send("", "two", "srv", 1000,
                Collections.<String>emptyList(), Collections.<String>emptyList(), Collections.<String>emptyList()));
        // Dropping a time that matches nothing leaves the store unchanged.
        store = AssistOutbox.drop(store, 5);
        assertEquals("two", AssistOutbox.first(store).message);
        assertEquals(0, AssistOutbox.first(store).files());
        // A send with an empty chat id counts as waiting for a null chat.
        assertTrue(AssistOutbox.waits(store, null));
        assertEquals("", AssistOutbox.drop(store, 1000));
        // A store that cannot be parsed reads as no first send, and dropping from it gives "".
        assertNull(AssistOutbox.first("{not json"));
        assertEquals("", AssistOutbox.drop("{not json", 1));
    }
}
