/*
 * Keeps a list of named HTTP hooks as a JSON array in private preferences and sends a request to
 * one on demand. Every change reads the whole list through list(), edits it in memory and writes
 * it all back with save(), so names stay unique ignoring case. match() picks a hook whose name
 * overlaps the user's words, and fire() makes the request and turns the status and reply body into
 * one short sentence.
 */
package com.calvatro.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's named webhooks, stored in preferences and fired by name.
 */
final class PhoneHooks {
    /**
     * Same preferences file as PhoneMedia; the keys differ so the two do not clash.
     */
    private static final String PREFS = "welux_phone";
    private static final String KEY = "hooks";
    /** Longest reply text kept from a hook. */
    private static final int MAX_ANSWER = 4000;

    private PhoneHooks() {}

    /**
     * Returns null while the app has no context, and every caller then behaves as if nothing were
     * stored.
     */
    private static SharedPreferences prefs() {
        Context c = WeluxApp.context();
        return c == null ? null : c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** A stored hook. */
    static final class Hook {
        final String name;
        final String url;
        /** HTTP method in upper case; GET when none was given. */
        final String method;
        /** Optional bearer token. Empty when unused. */
        final String token;

        /**
         * Trims every field and turns null into empty, so "Lights" and " lights " collide in
         * add(), and a blank method becomes GET.
         */
        Hook(String name, String url, String method, String token) {
            this.name = name == null ? "" : name.trim();
            this.url = url == null ? "" : url.trim();
            this.method = method == null || method.trim().isEmpty()
                    ? "GET" : method.trim().toUpperCase(Locale.ROOT);
            this.token = token == null ? "" : token.trim();
        }

        boolean usable() {
            return !name.isEmpty() && !url.isEmpty();
        }

        JSONObject json() throws Exception {
            JSONObject o = new JSONObject();
            o.put("name", name);
            o.put("url", url);
            o.put("method", method);
            o.put("token", token);
            return o;
        }

        /**
         * Missing keys fall back to empty strings and GET, so an entry saved without a method
         * still loads.
         */
        static Hook from(JSONObject o) {
            return new Hook(o.optString("name", ""), o.optString("url", ""),
                    o.optString("method", "GET"), o.optString("token", ""));
        }
    }

    /** Every stored hook. */
    static List<Hook> list() {
        List<Hook> out = new ArrayList<>();
        SharedPreferences sp = prefs();
        if (sp == null) return out;
        try {
            // A stored value that is not a JSON array lands in the catch and yields an empty list;
            // a non-object element is skipped by optJSONObject.
            JSONArray arr = new JSONArray(sp.getString(KEY, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                Hook h = Hook.from(o);
                // Entries missing a name or URL are dropped here, so they vanish on the next
                // save().
                if (h.usable()) out.add(h);
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    private static void save(List<Hook> hooks) {
        SharedPreferences sp = prefs();
        if (sp == null) return;
        JSONArray arr = new JSONArray();
        for (Hook h : hooks) {
            try {
                arr.put(h.json());
            } catch (Exception ignored) {
            }
        }
        // Replaces the whole stored array; a hook whose json() throws is left out.
        sp.edit().putString(KEY, arr.toString()).apply();
    }

    /** Add a hook, or edit the one with the same name. */
    static void add(Hook h) {
        // Unnamed or URL-less hooks are refused silently, so every stored entry stays usable.
        if (h == null || !h.usable()) return;
        List<Hook> all = list();
        for (int i = 0; i < all.size(); i++) {
            // Replacing in place keeps the hook's position, which decides which hook match() tries
            // first.
            if (all.get(i).name.equalsIgnoreCase(h.name)) {
                all.set(i, h);
                save(all);
                return;
            }
        }
        all.add(h);
        save(all);
    }

    /** Remove the hook with this name. Missing names are ignored. */
    static void remove(String name) {
        List<Hook> all = list();
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).name.equalsIgnoreCase(name == null ? "" : name.trim())) {
                all.remove(i);
                save(all);
                return;
            }
        }
    }

    /**
     * The hook a user's request is about, matched on the hook's name
     * against their own words.
     */
    static Hook match(String userText) {
        String text = userText == null ? "" : userText.trim().toLowerCase();
        if (text.isEmpty()) return null;
        for (Hook h : list()) {
            String n = h.name.toLowerCase();
            // Matches in either direction: "turn on porch lights" contains "porch lights", and
            // "porch" is inside "porch lights". The first hook in stored order that overlaps wins.
            if (text.equals(n) || text.contains(n) || n.contains(text)) return h;
        }
        return null;
    }

    /**
     * Fire a hook and describe how it went. Does network I/O, so callers
     * run it off the main thread.
     */
    static String fire(Hook h) {
        if (h == null || !h.usable()) return "That one is not set up.";
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(h.url).openConnection();
            c.setRequestMethod(h.method);
            c.setConnectTimeout(8000);
            c.setReadTimeout(15000);
            c.setRequestProperty("Accept", "application/json, text/plain, */*");
            c.setRequestProperty("User-Agent", "WELUX-Android");
            if (!h.token.isEmpty()) {
                c.setRequestProperty("Authorization", "Bearer " + h.token);
            }
            // Methods other than GET and HEAD send an empty JSON object, two bytes long, through a
            // fixed-length stream so the size is declared up front.
            if (!"GET".equals(h.method) && !"HEAD".equals(h.method)) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
                c.setFixedLengthStreamingMode(body.length);
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body);
                }
            }
            // Headers must already be set by this point; once the body is written or the status
            // read, HttpURLConnection refuses further request properties.
            int code = c.getResponseCode();
            // Statuses of 400 and above carry their body on the error stream, which can be null;
            // read() turns that into an empty string.
            String answer = read(code >= 400 ? c.getErrorStream() : c.getInputStream());
            String said;
            if (answer.isEmpty()) {
                said = h.name + ": " + code + ", nothing came back.";
            } else {
                said = h.name + ": " + code + " — " + answer;
            }
            // Caps the spoken line at 4000 characters plus an ellipsis, so a 4200-character line
            // becomes 4001.
            return said.length() > MAX_ANSWER ? said.substring(0, MAX_ANSWER) + "…" : said;
        } catch (Exception e) {
            String why = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            return "I could not reach " + h.name + " (" + why + ").";
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /**
     * Reads the body as UTF-8 lines rejoined with newlines and trims the result; a read error
     * keeps whatever was gathered so far.
     */
    private static String read(InputStream in) {
        if (in == null) return "";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(line);
                // The check comes after appending, so the text can run past 4000 by one line;
                // fire() cuts it afterwards.
                if (sb.length() > MAX_ANSWER) break;
            }
        } catch (Exception ignored) {
        }
        return sb.toString().trim();
    }
}
