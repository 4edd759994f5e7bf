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
    /** What AssistConversation.turn() stores, saved by saveTabs() and read back by tabs(). */
    @Test
    public void tabsComeBackWithTheTurnsChatHistoryStored() throws Exception {
        JSONArray files = new JSONArray().put(new JSONObject().put("name", "notes.txt").put("path", "/w/notes.txt"));
        AssistTabs set = new AssistTabs();
        AssistTabs.Tab tab = set.add();
        tab.chatId = "m1";
        tab.turns = ChatHistory.add(tab.turns, "user",
                "Please deploy the staging build tonight\n[attached /w/notes.txt]", files);
        tab.turns = ChatHistory.add(tab.turns, "assistant", "Deployed.", null);
        tab.title = AssistTabs.titleOf(tab.turns);
        AssistTabs.Tab other = set.add();

        AssistTabs back = AssistTabs.parse(set.toJson());
        assertEquals(2, back.tabs.size());
        assertEquals(other.id, back.active);
        AssistTabs.Tab again = back.byChatId("m1");
        assertEquals("Please deploy the staging b\u2026", again.title);
        assertEquals(again.title, AssistTabs.titleOf(again.turns));
        assertFalse(again.empty());
        assertEquals("notes.txt", new JSONArray(ChatHistory.turns(again.turns).get(0)[2])
                .getJSONObject(0).getString("name"));
        JSONArray wire = ChatHistory.wire(again.turns);
        assertEquals("{\"role\":\"assistant\",\"content\":\"Deployed.\"}", wire.getJSONObject(1).toString());
        assertTrue(back.byId(other.id).empty());
    }

    @Test
    public void onlyRealTurnsAreAddedAndTheKeptTurnIsDroppedLastFirst() {
        assertNull(ChatHistory.add("[]", "system", "hi", null));
        assertNull(ChatHistory.add("[]", "user", "  ", null));
        assertEquals(1, ChatHistory.read(ChatHistory.add("{broken", "user", "hi", null)).length());
        String turns = ChatHistory.add("[]", "user", "again", null);
        turns = ChatHistory.add(turns, "assistant", "ok", null);
        turns = ChatHistory.add(turns, "user", "again", null);
        String dropped = ChatHistory.dropLast(turns, "user", "again");
        assertEquals(Arrays.asList("user", "assistant"),
                Arrays.asList(ChatHistory.turns(dropped).get(0)[0], ChatHistory.turns(dropped).get(1)[0]));
        assertEquals(turns, ChatHistory.dropLast(turns, "user", "other"));
        assertEquals("a  b", ChatHistory.withoutFiles("a [attached x.png] b [attached y"));
    }

    /** openAccountChat(): the fetched turns replace the held ones unless they are fewer. */
    @Test
    public void heldTurnsStayWhenTheFetchWouldShortenTheChat() {
        String held = ChatHistory.add(ChatHistory.add("[]", "user", "hi", null), "assistant", "hello", null);
        String fetched = ChatHistory.add("[]", "user", "hi", null);
        assertTrue(ChatSwitch.shortens(ChatHistory.read(fetched).length(), ChatHistory.read(held).length()));
        assertFalse(ChatSwitch.shortens(ChatHistory.read(held).length(), ChatHistory.read(fetched).length()));
        assertFalse(ChatSwitch.shortens(ChatHistory.read(held).length(), ChatHistory.read("").length()));
        assertTrue(ChatSwitch.keepsHistory("j1", "j1"));
        assertFalse(ChatSwitch.keepsHistory("", ""));
    }
}
