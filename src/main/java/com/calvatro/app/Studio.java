/*
 * Stores memories, skills and browser apps on disk, each collection as one JSON array file under a
 * root directory, with each app's HTML kept apart as apps/<id>.html. Every public operation is
 * synchronized on the instance and follows the same cycle: readArray loads the whole file, the
 * method builds a new JSONArray, and writeArray replaces the file through writeText's
 * temp-file-then-rename. Nothing is cached in memory, so each list reflects the last completed
 * write. catalog reads all three collections and renders them as one plain-text summary.
 */
package com.calvatro.app;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Welux's on-device Studio: keeps skills, browser apps and memories,
 * persisted on the phone.
 *
 * <ul>
 *   <li>Everything persists to files under {@code filesDir}. Every read goes
 *       to disk and every write replaces the file whole.</li>
 *   <li>Browser apps are each a single HTML document.</li>
 * </ul>
 */
final class Studio {

    /** A memory the studio holds on to. */
    static final class Memory {
        final String id;
        final String text;
        final long at;
        Memory(String id, String text, long at) {
            this.id = id; this.text = text; this.at = at;
        }
    }

    /** A reusable JavaScript skill. */
    static final class Skill {
        final String name;
        final String description;
        final String code;
        final long updated;
        /**
         * How many times countRun has matched this skill's name; saveSkill carries it over when a
         * skill is edited.
         */
        final int runs;
        Skill(String name, String description, String code, long updated, int runs) {
            this.name = name;
            this.description = description;
            this.code = code;
            this.updated = updated;
            this.runs = runs;
        }
    }

    /** A saved single-file browser app. */
    static final class App {
        final String id;
        final String name;
        final String emoji;
        final String description;
        /**
         * Empty when the App comes from apps(); only app() and saveApp fill it.
         */
        final String html;
        final long updated;
        App(String id, String name, String emoji, String description, String html, long updated) {
            this.id = id;
            this.name = name;
            this.emoji = emoji;
            this.description = description;
            this.html = html;
            this.updated = updated;
        }
    }

    /** The most memories kept. */
    static final int MAX_MEMORIES = 200;
    /**
     * For an existing skill, the cap is checked after the old copy is dropped. Replacing an
     * existing app skips the check entirely. So edits still succeed at the cap.
     */
    static final int MAX_SKILLS = 100;
    static final int MAX_APPS = 60;
    /** Largest saved app. */
    static final int MAX_HTML = 300_000;
    static final int MAX_CODE = 60_000;

    /**
     * Holds memories.json, skills.json, apps.json and the apps subdirectory.
     */
    private final File root;

    Studio(File root) {
        this.root = root;
        // Created up front so the staged .tmp files always have a parent; the apps subdirectory is
        // created on the first saveApp.
        if (!root.exists()) root.mkdirs();
    }

    // ---- wiring ----

    private static Studio shared;

    static synchronized Studio get(Context ctx) {
        // The static synchronized method means concurrent first calls create only one shared
        // instance over filesDir/studio.
        if (shared == null) shared = new Studio(new File(ctx.getFilesDir(), "studio"));
        return shared;
    }

    // ---- memories ----

    /** Every memory, oldest first. */
    synchronized List<Memory> memories() {
        // File order; remember appends and evicts from the front, so index 0 is the oldest.
        // Non-object entries are skipped.
        List<Memory> out = new ArrayList<>();
        JSONArray all = readArray("memories.json");
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.optJSONObject(i);
            if (o != null) out.add(new Memory(o.optString("id"), o.optString("text"), o.optLong("at")));
        }
        return out;
    }

    /**
     * Store a memory. Cheaply de-duplicated (same wording, ignoring case,
     * spaces and punctuation) so a fact remembered twice is remembered once.
     *
     * @return the memory that now exists, or null if it was blank.
     */
    synchronized Memory remember(String text, long at) {
        // Runs of whitespace collapse to one space, so "  likes   tea " is stored as "likes tea".
        // Null or all-blank text stores nothing.
        String clean = text == null ? "" : text.trim().replaceAll("\\s+", " ");
        if (clean.isEmpty()) return null;
        if (clean.length() > 600) clean = clean.substring(0, 600);
        JSONArray all = readArray("memories.json");
        JSONArray kept = new JSONArray();
        // squash keeps only lowercase letters and digits, so "Likes tea!" and "likes TEA"
        // both give "likestea". An earlier memory with that key is dropped, and the new one takes
        // its place at the end with the new time. A text with no letters or digits has an empty
        // key and replaces nothing.
        String key = squash(clean);
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.optJSONObject(i);
            if (o == null) continue;
            if (!key.isEmpty() && squash(o.optString("text")).equals(key)) continue;
            kept.put(o);
        }
        // Make room, dropping the oldest first.
        while (kept.length() >= MAX_MEMORIES) kept.remove(0);
        // The timestamp in base 36 with an m prefix; at = 36 gives "m10".
        String id = "m" + Long.toString(at, 36);
        try {
            kept.put(new JSONObject().put("id", id).put("text", clean).put("at", at));
        } catch (Exception ignored) {}
        writeArray("memories.json", kept);
        // Built from the same values that were stored, not read back from disk.
        return new Memory(id, clean, at);
    }

    /** Forget memories whose id is the term or whose text contains it. Returns how many went. */
    synchronized int forget(String term) {
        // The term is lowercased, then matched against ids by case-insensitive equality and
        // against texts by substring. So "tea" also removes a memory reading "instead".
        String t = term == null ? "" : term.trim().toLowerCase(Locale.ROOT);
        if (t.isEmpty()) return 0;
        JSONArray all = readArray("memories.json");
        JSONArray kept = new JSONArray();
        int removed = 0;
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.optJSONObject(i);
            if (o == null) continue;
            boolean match = o.optString("id").equalsIgnoreCase(t)
                    || o.optString("text").toLowerCase(Locale.ROOT).contains(t);
            if (match) removed++; else kept.put(o);
        }
        // The file is rewritten only when something matched.
        if (removed > 0) writeArray("memories.json", kept);
        return removed;
    }

    // ---- skills ----

    /** Every saved skill. */
    synchronized List<Skill> skills() {
        List<Skill> out = new ArrayList<>();
        JSONArray all = readArray("skills.json");
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.optJSONObject(i);
            if (o != null) out.add(skillOf(o));
        }
        return out;
    }

    synchronized Skill skill(String name) {
        String key = skillKey(name);
        // Both sides go through skillKey, so "My Skill", "my_skill" and "MY-SKILL" find the same
        // entry. The whole file is read on each call.
        for (Skill s : skills()) if (skillKey(s.name).equals(key)) return s;
        return null;
    }

    /**
     * Save (or replace) a skill. @return the reason it was refused, or "" on
     * success.
     */
    synchronized String saveSkill(String name, String description, String code, long now) {
        String clean = name == null ? "" : name.trim();
        // Validation runs before any disk read. Letters and digits here are ASCII only.
        if (!clean.matches("[A-Za-z0-9 _-]{2,48}")) {
            return "A skill name is 2-48 letters, digits, spaces, _ or -.";
        }
        if (code == null || code.trim().isEmpty()) return "A skill needs its code.";
        if (code.length() > MAX_CODE) return "That code is too long for one skill ("
                + MAX_CODE + " characters at most).";
        JSONArray all = readArray("skills.json");
        JSONArray out = new JSONArray();
        int runs = 0;
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.optJSONObject(i);
            if (o == null) continue;
            // A same-key entry is left out of the output and its run count kept, so saving acts as
            // a replace.
            if (skillKey(o.optString("name")).equals(skillKey(clean))) {
                runs = o.optInt("runs");   // keep the tally when editing
            } else {
                out.put(o);
            }
        }
        // Checked after the old copy is dropped: editing one of 100 skills leaves 99 and passes,
        // while a new 101st is refused.
        if (out.length() >= MAX_SKILLS) return "There are already " + MAX_SKILLS
                + " skills; delete one first.";
        try {
            // The code is stored untrimmed; only the name and description are trimmed.
            out.put(new JSONObject()
                    .put("name", clean)
                    .put("description", description == null ? "" : description.trim())
                    .put("code", code)
                    .put("updated", now)
                    .put("runs", runs));
        } catch (Exception ignored) {}
        writeArray("skills.json", out);
        // An empty string means success; any refusal is a non-empty message.
        return "";
    }

    /** Count one run against a skill. */
    synchronized void countRun(String name) {
        // Increments runs on every entry whose skillKey matches. The array is written back whether
        // or not anything matched.
        JSONArray all = readArray("skills.json");
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.optJSONObject(i);
            if (o == null) continue;
            if (skillKey(o.optString("name")).equals(skillKey(name))) {
                try { o.put("runs", o.optInt("runs") + 1); } catch (Exception ignored) {}
            }
        }
        writeArray("skills.json", all);
    }

    /**
     * Removes every entry with a matching skillKey and reports whether any went; the file is
     * rewritten only then.
     */
    synchronized boolean deleteSkill(String name) {
        JSONArray all = readArray("skills.json");
        JSONArray out = new JSONArray();
        boolean removed = false;
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.optJSONObject(i);
            if (o == null) continue;
            if (skillKey(o.optString("name")).equals(skillKey(name))) removed = true;
            else out.put(o);
        }
        if (removed) writeArray("skills.json", out);
        return removed;
    }

    private static Skill skillOf(JSONObject o) {
        // Missing fields come back as empty strings or zero through the opt getters.
        return new Skill(o.optString("name"), o.optString("description"),
                o.optString("code"), o.optLong("updated"), o.optInt("runs"));
    }

    /** Case- and spacing-insensitive key for skill names. */
    static String skillKey(String name) {
        if (name == null) return "";
        // Each run of whitespace, underscores or hyphens becomes one underscore: " Daily  Sum-up "
        // gives "daily_sum_up".
        return name.trim().toLowerCase(Locale.ROOT).replaceAll("[\\s_-]+", "_");
    }

    // ---- apps ----

    /** Every saved app, newest first, without the html. */
    synchronized List<App> apps() {
        List<App> out = new ArrayList<>();
        JSONArray all = readArray("apps.json");
        // Walks backwards because saves append, which yields newest first. A replaced app is
        // re-appended and so moves to the front. The html is left empty so listing never opens the
        // app files.
        for (int i = all.length() - 1; i >= 0; i--) {
            JSONObject o = all.optJSONObject(i);
            if (o != null) out.add(new App(o.optString("id"), o.optString("name"),
                    o.optString("emoji"), o.optString("description"), "", o.optLong("updated")));
        }
        return out;
    }

    /** An app by name or id, with its html, or null. */
    synchronized App app(String nameOrId) {
        String want = nameOrId == null ? "" : nameOrId.trim();
        for (App a : apps()) {
            // Ids match exactly and names ignoring case. The first hit in newest-first order wins.
            if (a.id.equals(want) || a.name.equalsIgnoreCase(want)) {
                // A missing html file reads as an empty string, not null.
                String html = readText(new File(new File(root, "apps"), a.id + ".html"));
                return new App(a.id, a.name, a.emoji, a.description, html, a.updated);
            }
        }
        return null;
    }

    /**
     * Save (or replace) an app. Returns the saved app, or null if it was
     * refused or could not be written.
     */
    synchronized App saveApp(String name, String emoji, String description,
                             String html, long now) {
        String clean = name == null ? "" : name.trim();
        // The trimmed name must be 1 to 40 chars. The html must be non-blank and at most MAX_HTML
        // chars.
        if (clean.isEmpty() || clean.length() > 40) return null;
        if (html == null || html.trim().isEmpty() || html.length() > MAX_HTML) return null;
        JSONArray all = readArray("apps.json");
        JSONArray out = new JSONArray();
        String id = null;
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.optJSONObject(i);
            if (o == null) continue;
            // A same-named entry, ignoring case, is dropped and its id reused. That way
            // apps/<id>.html is overwritten in place.
            if (o.optString("name").equalsIgnoreCase(clean)) {
                id = o.optString("id");     // keeps its id when replaced
            } else {
                out.put(o);
            }
        }
        if (id == null) {
            // Only brand-new apps count against MAX_APPS. Their id is the save time in base 36
            // with an "app" prefix.
            if (out.length() >= MAX_APPS) return null;
            id = "app" + Long.toString(now, 36);
        }
        // A blank emoji falls back to a default, and the icon is capped at 8 chars.
        String ico = emoji == null || emoji.trim().isEmpty() ? "\u2728" : emoji.trim();
        if (ico.length() > 8) ico = ico.substring(0, 8);
        try {
            out.put(new JSONObject()
                    .put("id", id)
                    .put("name", clean)
                    .put("emoji", ico)
                    .put("description", description == null ? "" : description.trim())
                    .put("updated", now));
        } catch (Exception ignored) {}
        File appsDir = new File(root, "apps");
        if (!appsDir.exists()) appsDir.mkdirs();
        // The html is written before apps.json. If the html write fails, null is returned and the
        // index is left as it was.
        if (!writeText(new File(appsDir, id + ".html"), html)) return null;
        writeArray("apps.json", out);
        return new App(id, clean, ico, description == null ? "" : description.trim(), html, now);
    }

    synchronized boolean deleteApp(String nameOrId) {
        // Resolves through app() so the same name-or-id rules apply. It then filters the index by
        // the resolved id and deletes that id's html file.
        App a = app(nameOrId);
        if (a == null) return false;
        JSONArray all = readArray("apps.json");
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.optJSONObject(i);
            if (o != null && !o.optString("id").equals(a.id)) out.put(o);
        }
        writeArray("apps.json", out);
        new File(new File(root, "apps"), a.id + ".html").delete();
        return true;
    }

    // ---- the catalogue ----

    /** A compact catalogue of everything the studio holds. */
    synchronized String catalog() {
        StringBuilder sb = new StringBuilder();
        List<Memory> ms = memories();
        sb.append("WHAT YOU KNOW ABOUT THEM (memories, newest last):\n");
        if (ms.isEmpty()) sb.append("- nothing yet\n");
        // Only the newest 80 memories are listed.
        for (int i = Math.max(0, ms.size() - 80); i < ms.size(); i++) {
            sb.append("- ").append(ms.get(i).text).append('\n');
        }
        List<Skill> ss = skills();
        sb.append("\nSKILLS YOU HAVE WRITTEN (run with skill_run):\n");
        if (ss.isEmpty()) sb.append("- none yet\n");
        for (Skill s : ss) {
            sb.append("- ").append(s.name).append(": ")
                    .append(BrainLink.clip(s.description, 200)).append('\n');
        }
        List<App> as = apps();
        sb.append("\nAPPS YOU HAVE BUILT (open with app_open):\n");
        if (as.isEmpty()) sb.append("- none yet\n");
        for (App a : as) {
            sb.append("- ").append(a.emoji).append(' ').append(a.name).append(": ")
                    .append(BrainLink.clip(a.description, 160)).append('\n');
        }
        return sb.toString();
    }

    // ---- persistence ----

    private JSONArray readArray(String file) {
        // A missing, unreadable or unparseable file all come back as an empty array, so the next
        // write replaces its contents.
        String text = readText(new File(root, file));
        if (text.isEmpty()) return new JSONArray();
        try { return new JSONArray(text); } catch (Exception e) { return new JSONArray(); }
    }

    private void writeArray(String file, JSONArray arr) {
        writeText(new File(root, file), arr.toString());
    }

    static String readText(File f) {
        if (!f.exists()) return "";
        try (FileInputStream in = new FileInputStream(f)) {
            // Reads at most 8L << 20 = 8,388,608 bytes. The loop stops early at end of stream, and
            // only the bytes read are decoded as UTF-8.
            int len = (int) Math.min(f.length(), 8L << 20);
            byte[] buf = new byte[len];
            int got = 0;
            while (got < len) {
                int n = in.read(buf, got, len - got);
                if (n <= 0) break;
                got += n;
            }
            return new String(buf, 0, got, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any I/O error gives an empty string, the same as a missing file.
            return "";
        }
    }

    /** Atomic-ish write: stage to a sibling then rename, so a crash can't leave half a file. */
    static boolean writeText(File f, String text) {
        // The staged file is <name>.tmp beside the target. Its fixed name means the next write
        // replaces any leftover.
        File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            // sync pushes the bytes to storage before the rename, so the renamed file is complete.
            out.getFD().sync();
        } catch (Exception e) {
            return false;
        }
        // False if either the staged write or the rename fails; a failed staged write leaves the
        // target untouched.
        return tmp.renameTo(f);
    }

    private static String squash(String s) {
        if (s == null) return "";
        // Everything but letters and digits, of any script, is removed after lowercasing.
        return s.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", "");
    }
}
