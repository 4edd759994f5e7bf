/*
 * Holds the assistant's chat tabs in memory, tracks which one is active, and turns them to and
 * from a JSON string. A tab may point at a chat id, carries its turns as JSON text, and names a
 * job while it runs. add, close and forChat always leave active pointing at an existing tab. add
 * also trims the list to MAX by dropping the oldest idle tab. parse skips tabs without an id or
 * with a repeated id, and falls back to the first tab when the saved active id is gone.
 */
package com.calvatro.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

final class AssistTabs {

    static final class Tab {

        String id = "";

        String chatId = "";

        String title = "";

        /**
         * Turns are serialized JSON text. Null, empty or "[]" all count as empty.
         */
        String turns = "[]";

        String job = "";

        String server = "";

        long at;


        /**
         * Set by markFresh and cleared by select or ensure. settledOther leaves fresh tabs out.
         */
        boolean fresh;

        boolean running() {
            return job != null && !job.isEmpty();
        }

        boolean empty() {
            return turns == null || turns.isEmpty() || "[]".equals(turns);
        }
    }


    /**
     * The cap is enforced only when add() runs. parse can load more than MAX tabs.
     */
    static final int MAX = 8;

    /**
     * Maximum title length in characters, including the ellipsis.
     */
    static final int TITLE = 28;

    static final String NEW = "New chat";

    final List<Tab> tabs = new ArrayList<>();

    String active = "";

    Tab byId(String id) {
        if (id == null || id.isEmpty()) return null;
        for (Tab tab : tabs) {
            if (id.equals(tab.id)) return tab;
        }
        return null;
    }

    Tab byChatId(String chatId) {
        if (chatId == null || chatId.isEmpty()) return null;
        for (Tab tab : tabs) {
            if (chatId.equals(tab.chatId)) return tab;
        }
        return null;
    }

    /**
     * Never returns null. If active names no tab, the last tab in the list becomes active and is
     * marked not fresh. With no tabs at all, a new one is created.
     */
    Tab ensure() {
        Tab current = byId(active);
        if (current != null) return current;
        if (!tabs.isEmpty()) {
            active = tabs.get(tabs.size() - 1).id;
            tabs.get(tabs.size() - 1).fresh = false;
            return tabs.get(tabs.size() - 1);
        }
        return add();
    }

    /**
     * The new tab becomes active before trim(), so trim can never drop it.
     */
    Tab add() {
        Tab tab = new Tab();
        tab.id = newId();
        tab.title = NEW;
        tab.turns = "[]";
        tab.at = System.currentTimeMillis();
        tabs.add(tab);
        active = tab.id;
        trim();
        return tab;
    }

    void select(String id) {
        Tab tab = byId(id);
        if (tab == null) return;
        active = id;

        tab.fresh = false;
    }

    /**
     * Scans from the end, so the most recently added running tab wins. Returns an empty string
     * when no tab is running.
     */
    String runningTabId() {
        for (int index = tabs.size() - 1; index >= 0; index--) {
            Tab tab = tabs.get(index);
            if (tab != null && tab.running()) {
                return tab.id;
            }
        }
        return "";
    }

    void markFresh(String id) {
        Tab tab = byId(id);
        if (tab == null) return;
        tab.fresh = true;
    }

    /**
     * With a null exceptId no tab is skipped by id, because equals(null) is false.
     */
    List<Tab> settledOther(String exceptId) {
        List<Tab> dots = new ArrayList<>();
        for (Tab tab : tabs) {
            if (tab.id.equals(exceptId)) continue;
            if (tab.running()) continue;
            if (tab.fresh) continue;
            dots.add(tab);
        }
        return dots;
    }

    /**
     * Keeps the last index that matches. If the closed tab was active, the tab that moved into its
     * index becomes active, or the new last tab if the closed one was last. For example, closing
     * index 2 of 3 makes index 1 active. Closing the only tab adds a fresh "New chat".
     */
    boolean close(String id) {
        int index = -1;
        for (int i = 0; i < tabs.size(); i++) {
            if (id != null && id.equals(tabs.get(i).id)) {
                index = i;
            }
        }
        if (index < 0) return false;
        tabs.remove(index);
        if (id.equals(active)) {
            if (tabs.isEmpty()) {
                add();
            } else {
                int next = Math.min(index, tabs.size() - 1);
                active = tabs.get(next).id;
            }
        }
        return true;
    }

    /**
     * A null or empty chat id never matches in byChatId, so it always makes a new tab with an
     * empty chatId.
     */
    Tab forChat(String chatId) {
        Tab held = byChatId(chatId);
        if (held != null) {
            select(held.id);
            return held;
        }
        Tab fresh = add();
        fresh.chatId = chatId == null ? "" : chatId;
        return fresh;
    }

    /**
     * Removes from the front of the list, which holds the earliest added tabs. If every tab is
     * running or active, the loop returns and the list stays over MAX.
     */
    private void trim() {
        while (tabs.size() > MAX) {
            // Drop the oldest tab that is neither running nor the active one.
            int shed = -1;
            for (int i = 0; i < tabs.size(); i++) {
                Tab tab = tabs.get(i);
                if (tab.running() || tab.id.equals(active)) continue;
                shed = i;
                break;
            }
            if (shed < 0) return;
            tabs.remove(shed);
        }
    }

    /**
     * Uses the first user turn that still has text after withoutFiles and whitespace collapsing.
     * Text over 28 characters becomes its first 27, trimmed, plus "…". Any failure, or no such
     * turn, gives an empty string.
     */
    static String titleOf(String turns) {
        try {
            JSONArray log = ChatHistory.read(turns);
            for (int i = 0; i < log.length(); i++) {
                JSONObject turn = log.optJSONObject(i);
                if (turn == null || !"user".equals(turn.optString("role", ""))) {
                    continue;
                }
                String text = ChatHistory.withoutFiles(turn.optString("content", ""));
                text = text.replaceAll("\\s+", " ").trim();
                if (text.isEmpty()) continue;
                return text.length() <= TITLE
                        ? text : text.substring(0, TITLE - 1).trim() + "\u2026";
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * The current milliseconds in base 36, then a random number from 46656 to 93311. In base 36
     * that number is "1000" to "1zzz", so the suffix is always four digits starting with 1.
     */
    static String newId() {
        return "c" + Long.toString(System.currentTimeMillis(), 36)
                + Integer.toString(46656 + new Random().nextInt(46656), 36);
    }

    /**
     * Returns an empty string if any put fails, not a partial JSON.
     */
    String toJson() {
        JSONObject root = new JSONObject();
        JSONArray list = new JSONArray();
        try {
            for (Tab tab : tabs) {
                JSONObject item = new JSONObject();
                item.put("id", tab.id);
                item.put("cid", tab.chatId);
                item.put("title", tab.title);
                item.put("turns", tab.turns);
                item.put("job", tab.job);
                item.put("server", tab.server);
                item.put("at", tab.at);
                item.put("fresh", tab.fresh);
                list.put(item);
            }
            root.put("active", active);
            root.put("tabs", list);
            return root.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Malformed input gives an empty AssistTabs, never null. When an id repeats, the first tab
     * with it is kept.
     */
    static AssistTabs parse(String json) {
        AssistTabs result = new AssistTabs();
        if (json == null || json.isEmpty()) return result;
        try {
            JSONObject root = new JSONObject(json);
            JSONArray list = root.optJSONArray("tabs");
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.optJSONObject(i);
                    if (item == null) continue;
                    Tab tab = new Tab();
                    tab.id = item.optString("id", "");
                    if (tab.id.isEmpty()) continue;
                    tab.chatId = item.optString("cid", "");
                    tab.title = item.optString("title", "");
                    tab.turns = item.optString("turns", "[]");
                    tab.job = item.optString("job", "");
                    tab.server = item.optString("server", "");
                    tab.at = item.optLong("at", 0);
                    tab.fresh = item.optBoolean("fresh", false);
                    if (result.byId(tab.id) != null) continue;
                    result.tabs.add(tab);
                }
            }
            // A saved active id that matches no loaded tab falls back to the first tab. With no
            // tabs, active stays empty until ensure() runs.
            String want = root.optString("active", "");
            if (result.byId(want) != null) {
                result.active = want;
            } else if (!result.tabs.isEmpty()) {
                result.active = result.tabs.get(0).id;
            }
        } catch (Exception ignored) {
            return new AssistTabs();
        }
        return result;
    }
}
