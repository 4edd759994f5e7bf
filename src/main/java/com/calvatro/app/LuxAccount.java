/*
 * Stores the signed-in account's saved conversations on the account server and converts between
 * the app's chat messages and the server's turn format. list, open, save and forget each build a
 * path under /api/account/chats and go through send, which attaches the session cookie and turns
 * error statuses and network failures into IOExceptions with user-facing text; json then parses
 * the response body. turnsOf prepares what save uploads, while historyFrom, itemsFrom and
 * titleFrom work on stored plain-string turns. Row is one listed conversation and formats its body
 * line with ago.
 */
package com.calvatro.app;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * LuxAccount — the signed-in WELUX account's saved conversations on the account
 * server (/api/account/chats).
 *
 * Every call rides the caller's session cookie, so whichever account that cookie
 * belongs to is the one these calls act on. Requests are synchronous
 * HttpURLConnection calls.
 */
final class LuxAccount {

    /** Most conversations we'll stash. */
    static final int MAX_ROWS = 60;

    /** Stands in for a picture in a message's text. */
    static final String PICTURE = "[a picture]";

    /** Prefix on user turns that were said while a task was running. */
    private static final String WHILE_WORKING = "[Said while you were working - take it into account now] ";

    /** A conversation id made safe: "p" plus the allowed characters of the given id
     *  (or the current time in base 36 when none remain), at most 64 characters. */
    static String idFor(String raw) {
        // Every character outside letters, digits and _ . : - is dropped; for example "ab/c d!"
        // becomes "abcd", so the id is "pabcd".
        String clean = "";
        if (raw != null) {
            clean = raw.replaceAll("[^A-Za-z0-9_.:-]", "");
        }
        // A null id, or one with no allowed characters, falls back to the current time in base 36,
        // so the id is never just "p".
        String id = "p" + (clean.isEmpty() ? Long.toString(System.currentTimeMillis(), 36) : clean);
        // The 64-character cap includes the leading "p".
        return id.length() > 64 ? id.substring(0, 64) : id;
    }

    /** Spoken ago, the way a person would say it.
     *  @param now epoch millis "now" */
    static String ago(long when, long now) {
        // A zero or negative time reads as unknown and gives an empty string.
        if (when <= 0) return "";
        // A time later than now is clamped to a difference of 0 and reads as "just now".
        long d = Math.max(0, now - when);
        if (d < 60_000L) return "just now";
        // For example, 330,000 ms gives 330000 / 60000 = 5, so "5 min ago".
        if (d < 3_600_000L) return (d / 60_000L) + " min ago";
        // Under a day shows the 24-hour clock time, under a week the short weekday name, and
        // anything older the day and month. Locale.UK fixes the English names, and the default
        // time zone applies.
        if (d < 86_400_000L) return new SimpleDateFormat("HH:mm", Locale.UK).format(new Date(when));
        if (d < 7L * 86_400_000L) return new SimpleDateFormat("EEE", Locale.UK).format(new Date(when));
        return new SimpleDateFormat("d MMM", Locale.UK).format(new Date(when));
    }

    /** A message's content as plain text, with any images collapsed into one
     *  picture marker at the end. */
    static String textOf(JSONObject msg) {
        if (msg == null) return "";
        // Content may be a string, an array of parts, or some other value.
        Object c = msg.opt("content");
        if (c == null || c == JSONObject.NULL) return "";
        if (c instanceof String) return (String) c;
        // Values that are neither strings nor arrays become their String.valueOf form.
        if (!(c instanceof JSONArray)) return String.valueOf(c);
        JSONArray a = (JSONArray) c;
        StringBuilder b = new StringBuilder();
        boolean image = false;
        for (int i = 0; i < a.length(); i++) {
            JSONObject p = a.optJSONObject(i);
            if (p == null) continue;
            String t = p.optString("type");
            // Image parts only set a flag, so any number of images yields a single marker.
            if ("image_url".equals(t) || "input_image".equals(t)) {
                image = true;
            } else if ("text".equals(t) || t.isEmpty()) {
                String chunk = p.optString("text");
                if (!chunk.isEmpty()) { if (b.length() > 0) b.append(' '); b.append(chunk); }
            }
        }
        // For example, the parts [text "look", image, text "here"] give "look here [a picture]".
        if (image) { if (b.length() > 0) b.append(' '); b.append(PICTURE); }
        return b.toString();
    }

    /** A transcript as the server stores a conversation's turns. A user turn's
     *  "said while you were working" prefix is stripped. */
    static JSONArray turnsOf(JSONArray messages) {
        JSONArray out = new JSONArray();
        if (messages == null) return out;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.optJSONObject(i);
            if (m == null) continue;
            String role = m.optString("role");
            // System, tool and any other roles are dropped.
            if (!"user".equals(role) && !"assistant".equals(role)) continue;
            // textOf flattens array content first, so pictures survive only as the marker.
            String text = textOf(m).trim();
            // The prefix is removed only from user turns and only at the start; a turn that was
            // nothing but the prefix becomes empty and is dropped next.
            if ("user".equals(role) && text.startsWith(WHILE_WORKING)) text = text.substring(WHILE_WORKING.length()).trim();
            if (text.isEmpty()) continue;
            // If building the entry throws, only that turn is lost.
            try { out.put(new JSONObject().put("role", role).put("content", text)); } catch (Exception ignored) { }
        }
        return out;
    }

    /** A transcript as a chat request's messages[] wants it: user and assistant
     *  turns with plain-string content only. */
    static JSONArray historyFrom(JSONArray messages) {
        JSONArray out = new JSONArray();
        if (messages == null) return out;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.optJSONObject(i);
            if (m == null) continue;
            String role = m.optString("role");
            if (!"user".equals(role) && !"assistant".equals(role)) continue;
            // Unlike turnsOf, content is read with optString, so an array content arrives as its
            // JSON text instead of being flattened; the input is expected to hold plain-string
            // turns, as turnsOf produces.
            String text = m.optString("content").trim();
            if (text.isEmpty()) continue;
            try { out.put(new JSONObject().put("role", role).put("content", text)); } catch (Exception ignored) { }
        }
        return out;
    }

    /** The saved messages rebuilt as display items: a user turn is k=you, an
     *  assistant turn is k=answer. */
    static JSONArray itemsFrom(JSONArray messages) {
        JSONArray out = new JSONArray();
        if (messages == null) return out;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.optJSONObject(i);
            if (m == null) continue;
            String role = m.optString("role");
            // Empty content is skipped before the role is checked, and roles other than user and
            // assistant fall through both branches.
            String text = m.optString("content").trim();
            if (text.isEmpty()) continue;
            try {
                if ("user".equals(role)) {
                    out.put(new JSONObject().put("k", "you").put("t", text));
                } else if ("assistant".equals(role)) {
                    // For example, assistant "A" followed by assistant "B" gives one answer
                    // "A\n\nB"; a user turn in between keeps them as separate answers.
                    JSONObject last = out.length() == 0 ? null : out.optJSONObject(out.length() - 1);
                    if (last != null && "answer".equals(last.optString("k"))) {
                        last.put("t", last.optString("t") + "\n\n" + text);   // consecutive assistant turns become one answer
                    } else {
                        out.put(new JSONObject().put("k", "answer").put("t", text));
                    }
                }
            } catch (Exception ignored) { }
        }
        return out;
    }

    /** The title a new conversation gets: the first question the user asked. */
    static String titleFrom(JSONArray messages) {
        if (messages == null) return "";
        for (int i = 0; i < messages.length(); i++) {
            JSONObject m = messages.optJSONObject(i);
            if (m == null || !"user".equals(m.optString("role"))) continue;
            // Runs of whitespace, including newlines, collapse to single spaces before the length
            // is checked.
            String q = m.optString("content").replaceAll("\\s+", " ").trim();
            if (q.isEmpty()) continue;
            // Over 48 characters, the first 47 are kept (trimmed) and an ellipsis is added, so a
            // title never exceeds 48 characters.
            return q.length() > 48 ? q.substring(0, 47).trim() + "\u2026" : q;
        }
        return "";
    }

    /**
     * One saved conversation as listed. All text fields are null-safe, and running is the only
     * mutable field; list leaves it false.
     */
    static final class Row {
        final String id, title, serverId, excerpt, lastWords;
        final long updated;
        final int turns;
        boolean running;

        Row(String id, String title, String serverId, String excerpt, String lastWords,
            long updated, int turns) {
            this.id = id == null ? "" : id;
            this.title = title == null ? "" : title;
            this.serverId = serverId == null ? "" : serverId;
            this.excerpt = excerpt == null ? "" : excerpt;
            this.lastWords = lastWords == null ? "" : lastWords;
            this.updated = updated;
            this.turns = turns;
        }

        /**
         * Returns the server id, which is empty when none was stored.
         */
        String where() {
            return serverId;
        }

        /** Its last words and the ago, the body line drawn under the title. */
        String line(long now) {
            // lastWords is preferred and excerpt is the fallback when lastWords is blank.
            String w = (lastWords.trim().isEmpty() ? excerpt : lastWords)
                    .trim().replaceAll("\\s+", " ").trim();
            // The same truncation as titleFrom, capped at 120 characters.
            if (w.length() > 120) w = w.substring(0, 119).trim() + "\u2026";
            String when = ago(updated, now);
            // With no text and no usable time (updated 0), the line is an empty string.
            return w.isEmpty() ? when : (w + "  \u00b7  " + when);
        }

    }

    /** The saved conversations, newest first.
     *  @param base the account server's url, or empty for the default
     *  @param session the account server's session cookie
     *  @throws IOException "Sign in to WELUX to see your chats." when the server
     *         answers 401, or when the account server is unreachable or errs. */
    static List<Row> list(String base, String session) throws IOException {
        List<Row> out = new ArrayList<>();
        // Failures from send or json propagate, including the sign-in message on a 401.
        JSONObject d = json(send(base, session, "GET", "/api/account/chats", null));
        JSONArray chats = d.optJSONArray("chats");
        // A reply without a chats array gives an empty list rather than an error.
        if (chats == null) return out;
        for (int i = 0; i < chats.length(); i++) {
            JSONObject c = chats.optJSONObject(i);
            if (c == null) continue;
            String id = c.optString("id");
            // Entries without an id are skipped, because open and forget cannot address them.
            if (id.isEmpty()) continue;
            out.add(new Row(id, c.optString("title"),
                    c.optString("serverId"), c.optString("excerpt"),
                    c.optString("lastWords"),
                    AssistClient.isoMillis(c.optString("updatedAt").isEmpty()
                            ? c.optString("lastAt") : c.optString("updatedAt")),
                    c.optInt("turns", 0)));
        }
        // List.sort is stable, so chats with equal times keep the server's order.
        out.sort((a, b) -> Long.compare(b.updated, a.updated));
        return out;
    }

    /** One conversation's full saved transcript. Returns the chat object, or null
     *  when the id is empty or the server no longer holds it for this account. */
    static JSONObject open(String base, String session, String id) throws IOException {
        if (id == null || id.isEmpty()) return null;
        try {
            JSONObject d = json(send(base, session, "GET", "/api/account/chats?id=" + id, null));
            return d.optJSONObject("chat");
        } catch (IOException e) {
            // The server's error text reaches here through send, which makes the JSON "error"
            // field the exception message; it is lowercased before matching.
            String m = e.getMessage() == null ? "" : e.getMessage().toLowerCase();
            if (m.contains("not on this account") || m.contains("unknown chat")) return null;
            throw e;
        }
    }

    /** Write one conversation to the account server.
     *  Returns the saved chat object, or throws IOException. */
    static JSONObject save(String base, String session, String id, String serverId,
                           String title, String updatedAt, JSONArray turns) throws IOException {
        // An empty id is refused before any request is made.
        if (id == null || id.isEmpty()) throw new IOException("That chat has no id.");
        JSONObject chat = new JSONObject();
        try {
            chat.put("id", id);
            chat.put("serverId", serverId == null ? "" : serverId);
            chat.put("title", title == null ? "" : title);
            // A missing updatedAt is stamped with the current time, so the server always receives
            // one.
            chat.put("updatedAt", (updatedAt == null || updatedAt.isEmpty())
                    ? AssistClient.nowIso() : updatedAt);
            chat.put("turns", turns == null ? new JSONArray() : turns);
            String body = new JSONObject().put("chat", chat).toString();
            JSONObject d = json(send(base, session, "POST", "/api/account/chats", body));
            return d.optJSONObject("chat");
        } catch (JSONException e) {
            // Only JSONException from building the body is rewrapped; IOExceptions from send pass
            // through with their own messages.
            throw new IOException("That conversation could not be written down.");
        }
    }

    /** Forget one conversation, by id. */
    static boolean forget(String base, String session, String id) throws IOException {
        // true only means the request finished without an error status; an empty id returns false
        // and sends nothing.
        if (id == null || id.isEmpty()) return false;
        send(base, session, "DELETE", "/api/account/chats?id=" + id, null);
        return true;
    }

    // ── the wire ────────────────────────────────────────────────────────────

    private static JSONObject json(String body) throws IOException {
        // Any parse failure, including the empty string read returns when reading fails, becomes
        // one IOException.
        try { return new JSONObject(body); }
        catch (Exception e) { throw new IOException("WELUX sent something that could not be read."); }
    }

    private static String send(String base, String session, String method, String path,
                               String body) throws IOException {
        // Trailing slashes are stripped so the path's leading slash is not doubled.
        String b = base == null || base.isEmpty() ? "https://account.example"
                : base.replaceAll("/+$", "");
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(b + path).openConnection();
            c.setRequestMethod(method);
            // The connect timeout is 15 s and the read timeout 30 s; either one surfaces as the
            // "took too long" message.
            c.setConnectTimeout(15_000);
            c.setReadTimeout(30_000);
            c.setRequestProperty("User-Agent", "WELUX-Android-Assistant");
            // The cookie header is sent only when a session is given, so an empty session makes
            // the request without a cookie.
            if (session != null && !session.isEmpty()) c.setRequestProperty("Cookie", session);
            if (body != null) {
                byte[] out = body.getBytes(StandardCharsets.UTF_8);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                // The body must be written before getResponseCode, which sends the request.
                OutputStream os = c.getOutputStream();
                os.write(out);
                os.close();
            }
            int status = c.getResponseCode();
            // Error statuses are read from the error stream; when that stream is null, read
            // returns "".
            String resp = read(status >= 400 ? c.getErrorStream() : c.getInputStream());
            // A 401 is checked first, so the server's own error text is never shown for it.
            if (status == 401) throw new IOException("Sign in to WELUX to see your chats.");
            if (status >= 400) {
                String err = resp;
                // The JSON "error" field is preferred; a body that is not JSON is used as it
                // stands.
                try { err = new JSONObject(resp).optString("error", resp); } catch (Exception ignored) { }
                throw new IOException(err == null || err.isEmpty()
                        ? "WELUX answered HTTP " + status : err);
            }
            return resp;
        } catch (UnknownHostException | ConnectException e) {
            throw new IOException("No connection to WELUX.");
        } catch (SocketTimeoutException e) {
            throw new IOException("WELUX took too long to answer.");
        } finally {
            // disconnect runs on every path, including each of the thrown errors above.
            if (c != null) c.disconnect();
        }
    }

    private static String read(InputStream in) {
        if (in == null) return "";
        try {
            BufferedReader r = new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            char[] buf = new char[4096];
            int n;
            // stop at end of stream or once about 4M characters have been read
            while ((n = r.read(buf)) > 0 && b.length() < 4_000_000) b.append(buf, 0, n);
            // The reader is closed only on the success path.
            r.close();
            return b.toString();
        } catch (IOException e) {
            // A read failure yields "", which json reports as unreadable.
            return "";
        }
    }
}
