/*
 * The turns that could not leave the phone, kept in welux_watch/outbox_sends as the JSON text of
 * an array of sends: {chatId, message, server, at, names:[], kinds:[], paths:[]}. A send is known
 * by its moment "at". "" is the empty outbox; malformed text reads as empty.
 */
package com.calvatro.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Keeps sends waiting for a connection. */
final class AssistOutbox {
    private AssistOutbox() {}

    /** One kept turn and the files written for it to app storage. */
    static final class Send {
        final String chatId;
        final String message;
        final String server;
        final long at;
        final List<String> names;
        final List<String> kinds;
        final List<String> paths;

        Send(String chatId, String message, String server, long at,
             List<String> names, List<String> kinds, List<String> paths) {
            this.chatId = chatId == null ? "" : chatId;
            this.message = message == null ? "" : message;
            this.server = server == null ? "" : server;
            this.at = at;
            this.names = names == null ? Collections.<String>emptyList() : names;
            this.kinds = kinds == null ? Collections.<String>emptyList() : kinds;
            this.paths = paths == null ? Collections.<String>emptyList() : paths;
        }

        /** How many files were kept with it. */
        int files() {
            return names.size();
        }

        JSONObject json() throws Exception {
            return new JSONObject().put("chatId", chatId).put("message", message)
                .put("server", server).put("at", at).put("names", new JSONArray(names))
                .put("kinds", new JSONArray(kinds)).put("paths", new JSONArray(paths));
        }

        static Send of(JSONObject o) {
            return new Send(o.optString("chatId", ""), o.optString("message", ""),
                o.optString("server", ""), o.optLong("at", 0), list(o.optJSONArray("names")),
                list(o.optJSONArray("kinds")), list(o.optJSONArray("paths")));
        }

        private static List<String> list(JSONArray a) {
            List<String> out = new ArrayList<>();
            for (int i = 0; a != null && i < a.length(); i++) out.add(a.optString(i, ""));
            return out;
        }
    }

    private static JSONArray read(String store) {
        if (store == null || store.trim().isEmpty()) return new JSONArray();
        try {
            return new JSONArray(store);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /** The oldest send, the first listed on a tie; null when there is none. */
    static Send first(String store) {
        JSONArray all = read(store);
        Send oldest = null;
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.optJSONObject(i);
            if (o == null) continue;
            Send send = Send.of(o);
            if (oldest == null || send.at < oldest.at) oldest = send;
        }
        return oldest;
    }

    /** The outbox with this send last, in place of one kept at the same moment. */
    static String add(String store, Send send) {
        JSONArray all = without(read(store), send.at);
        try {
            all.put(send.json());
        } catch (Exception ignored) {
        }
        return all.length() == 0 ? "" : all.toString();
    }

    /** The outbox without the send kept at {@code at}; "" when nothing is left. */
    static String drop(String store, long at) {
        JSONArray left = without(read(store), at);
        return left.length() == 0 ? "" : left.toString();
    }

    private static JSONArray without(JSONArray all, long at) {
        JSONArray left = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.optJSONObject(i);
            if (o != null && o.optLong("at", 0) != at) left.put(o);
        }
        return left;
    }

    /** Whether a send for this chat is still waiting. */
    static boolean waits(String store, String chatId) {
        String chat = chatId == null ? "" : chatId;
        JSONArray all = read(store);
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.optJSONObject(i);
            if (o != null && chat.equals(o.optString("chatId", ""))) return true;
        }
        return false;
    }
}
