/*
 * One chat's turns, kept as the JSON text of an array of {role, content, attachments?}. Reading
 * never throws and bad text reads as no turns; adding returns null when nothing may be added.
 */
package com.calvatro.app;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads and writes the stored turns of a chat. */
final class ChatHistory {
    private ChatHistory() {}

    /** The turns; null, blank or malformed text gives an empty array. */
    static JSONArray read(String turns) {
        if (turns == null || turns.trim().isEmpty()) return new JSONArray();
        try {
            return new JSONArray(turns);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * The turns with one more, carrying the attachments when there are any. Null when the text is
     * blank, the role is neither user nor assistant, or the JSON fails.
     */
    static String add(String turns, String role, String text, JSONArray attachments) {
        if (text == null || text.trim().isEmpty()) return null;
        if (!"user".equals(role) && !"assistant".equals(role)) return null;
        try {
            JSONArray list = read(turns);
            JSONObject turn = new JSONObject();
            turn.put("role", role);
            turn.put("content", text);
            if (attachments != null && attachments.length() > 0) turn.put("attachments", attachments);
            list.put(turn);
            return list.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** The turns without the last one of this role and text; unchanged when none matches. */
    static String dropLast(String turns, String role, String text) {
        if (turns == null) return "[]";
        JSONArray list = read(turns);
        for (int i = list.length() - 1; i >= 0; i--) {
            JSONObject turn = list.optJSONObject(i);
            if (turn == null) continue;
            if (turn.optString("role", "").equals(role) && turn.optString("content", "").equals(text)) {
                list.remove(i);
                return list.toString();
            }
        }
        return turns;
    }

    /** The history sent with a job: role and content only, turns without words left out. */
    static JSONArray wire(String turns) {
        JSONArray list = read(turns);
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject turn = list.optJSONObject(i);
            if (turn == null) continue;
            String content = turn.optString("content", "");
            if (content.isEmpty()) continue;
            try {
                out.put(new JSONObject().put("role", turn.optString("role", "")).put("content", content));
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    /** The turns to show: role, content, and the attachments' JSON text or "". */
    static List<String[]> turns(String turns) {
        JSONArray list = read(turns);
        List<String[]> out = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject turn = list.optJSONObject(i);
            if (turn == null) continue;
            JSONArray files = turn.optJSONArray("attachments");
            out.add(new String[] {turn.optString("role", ""), turn.optString("content", ""),
                    files == null || files.length() == 0 ? "" : files.toString()});
        }
        return out;
    }

    /** The words of a turn without the "[attached …]" notes that name its files. */
    static String withoutFiles(String content) {
        if (content == null) return "";
        StringBuilder b = new StringBuilder(content);
        int at;
        while ((at = b.indexOf("[attached")) >= 0) {
            int close = b.indexOf("]", at);
            b.delete(at, close < 0 ? b.length() : close + 1);
        }
        return b.toString().trim();
    }
}
