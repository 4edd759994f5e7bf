/*
 * Tests ChatHistory's list of chat turns, kept as a JSON array string, and ChatSwitch's rule for
 * keeping a chat. add returns null when it refuses a turn. turns yields arrays whose first three
 * slots are role, content and the file list. wire gives the outgoing form of the turns without
 * files.
 */
package com.calvatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatHistoryTest {
    @Test
    public void onlyRealTurnsAreAddedAndTheKeptTurnIsDroppedLastFirst() throws Exception {
        // A system role and a blank text are both refused with null.
        assertNull(ChatHistory.add("[]", "system", "hi", null));
        assertNull(ChatHistory.add("[]", "user", "  ", null));
        // An unreadable store restarts as an empty list, so the added turn is the only one.
        assertEquals(1, ChatHistory.read(ChatHistory.add("{broken", "user", "hi", null)).length());
        JSONArray files = new JSONArray().put(new JSONObject().put("name", "a.png").put("thumb", "data:x"));
        String turns = ChatHistory.add("[]", "user", "again", files);
        turns = ChatHistory.add(turns, "assistant", "ok", null);
        turns = ChatHistory.add(turns, "user", "again", null);
        // Only the final turn is removed, and only because its role and text both match; the
        // earlier "again" turn keeps its place.
        String dropped = ChatHistory.dropLast(turns, "user", "again");
        assertEquals(Arrays.asList("user", "assistant"),
                Arrays.asList(ChatHistory.turns(dropped).get(0)[0], ChatHistory.turns(dropped).get(1)[0]));
        // A text that does not match leaves the store string unchanged.
        assertEquals(turns, ChatHistory.dropLast(turns, "user", "other"));
        assertEquals("a.png", new JSONArray(ChatHistory.turns(turns).get(0)[2]).getJSONObject(0).getString("name"));
        // The wire form keeps only role and content, leaving the attached file list out.
        assertEquals("{\"role\":\"user\",\"content\":\"again\"}", ChatHistory.wire(turns).getJSONObject(0).toString());
        // Each "[attached ...]" marker is cut out, including one at the end with no closing
        // bracket, while the spaces around it stay.
        assertEquals("a  b", ChatHistory.withoutFiles("a [attached x.png] b [attached y"));
    }

    @Test
    public void aWatchedJobKeepsItsChatOnlyWhenItIsTheSameJob() {
        assertTrue(ChatSwitch.keepsHistory("j1", "j1"));
        assertFalse(ChatSwitch.keepsHistory("j1", "j2"));
        // Two empty job ids do not count as the same job.
        assertFalse(ChatSwitch.keepsHistory("", ""));
    }
}
