/*
 * The chats this phone already fetched and when each was last read, kept as JSON text in
 * welux_watch: opened_chats = {"<chatId>": {"turns": "<ChatHistory text>", "at": ms}} and
 * read_chats = {"<chatId>": ms}. Every call reads malformed text as empty, returns the new text
 * and never throws. The held chats are bounded; the entry with the oldest "at" goes first.
 */
package com.calvatro.app;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/** Holds fetched chats and read marks. */
final class ChatCache {
    private ChatCache() {}

    /** At most this many chats are held. */
    static final int MAX = 30;

    private static JSONObject parse(String store) {
        if (store == null || store.trim().isEmpty()) return new JSONObject();
        try {
            return new JSONObject(store);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** The turns held for a chat, or "". */
    static String of(String store, String id) {
        if (id == null) return "";
        JSONObject held = parse(store).optJSONObject(id);
        return held == null ? "" : held.optString("turns", "");
    }

    /** Hold a chat's turns, opened at {@code now}. "" on failure. */
    static String remember(String store, String id, String turns, long now) {
        return put(parse(store), id, turns, now);
    }

    /** Hold a prewarmed chat's turns, keeping when it was opened (0 if never). "" on failure. */
    static String rememberCached(String store, String id, String turns) {
        JSONObject all = parse(store);
        JSONObject held = id == null ? null : all.optJSONObject(id);
        return put(all, id, turns, held == null ? 0 : held.optLong("at", 0));
    }

    private static String put(JSONObject all, String id, String turns, long at) {
        if (id == null || id.isEmpty()) return "";
        try {
            all.put(id, new JSONObject().put("turns", turns == null ? "[]" : turns).put("at", at));
            while (all.length() > MAX) {
                String oldest = null;
                long first = Long.MAX_VALUE;
                for (Iterator<String> keys = all.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (key.equals(id)) continue;
                    JSONObject held = all.optJSONObject(key);
                    long when = held == null ? 0 : held.optLong("at", 0);
                    if (oldest == null || when < first) {
                        oldest = key;
                        first = when;
                    }
                }
                all.remove(oldest);
            }
            return all.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** The listed ids not held yet, in order, without repeats, at most {@code max}. */
    static List<String> needPrewarming(String store, List<String> ids, int max) {
        List<String> missing = new ArrayList<>();
        if (ids == null) return missing;
        JSONObject all = parse(store);
        for (String id : ids) {
            if (missing.size() >= max) break;
            if (id == null || id.isEmpty() || all.has(id) || missing.contains(id)) continue;
            missing.add(id);
        }
        return missing;
    }

    /** The held chats without this one. */
    static String forget(String store, String id) {
        JSONObject all = parse(store);
        if (id != null) all.remove(id);
        return all.toString();
    }

    /** Mark a chat read at {@code at}, never moving its mark back. "" on failure. */
    static String rememberRead(String store, String id, long at) {
        if (id == null || id.isEmpty()) return "";
        try {
            JSONObject all = parse(store);
            all.put(id, Math.max(all.optLong(id, 0), at));
            return all.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
