package com.calvatro.app;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns trail events into the lines shown while the assistant works.
 *
 * Nothing in here touches a view, a thread or a screen.
 */
public final class AssistTrail {

    private AssistTrail() { }

    /** What a line is, so the screen knows how to print it. */
    static final int SAY = 0;

    static final int STEP = 1;

    static final int FIRST_READ = 2;

    static final int CORRECTION = 3;

    static final int SAID_READ = 4;

    static final int SAID_ANSWER = 5;

    static final int KEEP = 8;

    public static final class Line {
        public final int kind;
        public final String text;

        Line(int kind, String text) {
            this.kind = kind;
            this.text = text;
        }
    }

    public static final class Batch {
        public final List<Line> lines;

        /** The key of the last event in the trail; empty when the trail was empty. */
        public final String after;

        Batch(List<Line> lines, String after) {
            this.lines = lines;
            this.after = after;
        }
    }

    /** The row's text when it is rolled up: "How it worked that out — 3 lines". */
    public static String rowLabel(int lines) {
        if (lines <= 0) return "";
        return "How it worked that out \u2014 " + lines + (lines == 1 ? " line" : " lines");
    }

    /** The row once it has stopped: the row label, or just "Stopped" with no lines. */
    public static String stoppedLabel(int lines) {
        if (lines <= 0) return "Stopped";
        return rowLabel(lines);
    }

    /** The word beside the counter: "hide" while the trail is shown, "thinking" otherwise. */
    public static String hint(boolean show) {
        return show ? "hide" : "thinking";
    }

    /** Whether a line is one of the opening, correction or said messages rather than a thought or step. */
    public static boolean isMessage(int kind) {
        return kind == FIRST_READ || kind == CORRECTION || kind == SAID_READ || kind == SAID_ANSWER;
    }

    /**
     * Whether a thought is a single short word with no closing punctuation, so likely part of a
     * thought cut across lines.
     */
    public static boolean fragment(String text) {
        String t = flat(text);
        if (t.isEmpty()) {
            return false;
        }
        // Two words or more is a sentence. The length cap only stops one long token passing as one.
        if (t.indexOf(' ') >= 0) {
            return false;
        }
        if (t.length() > 16) {
            return false;
        }
        // A word followed by a full stop or other closing mark is a finished word.
        return t.indexOf('.') < 0
                && t.indexOf('!') < 0
                && t.indexOf('?') < 0
                && t.indexOf('\u2026') < 0
                && t.indexOf(':') < 0;
    }

    /**
     * Append one thought to the one before it: straight on when the next starts with punctuation
     * or an apostrophe, with a space otherwise.
     */
    static String join(String running, String next) {
        String a = flat(running);
        String b = flat(next);
        if (a.isEmpty()) {
            return b;
        }
        if (b.isEmpty()) {
            return a;
        }
        char first = b.charAt(0);
        boolean continues = first == ','
                || first == '.'
                || first == '!'
                || first == '?'
                || first == ';'
                || first == ':'
                || first == '\u2019'
                || first == '\'';
        return continues ? (a + b) : (a + " " + b);
    }

    /**
     * A copy of the lines with a fragment thought joined onto the thought that follows it.
     *
     * Only thoughts join; any other line sends a held fragment out on its own first.
     */
    public static List<Line> joined(List<Line> lines) {
        List<Line> out = new ArrayList<>();
        if (lines == null) {
            return out;
        }
        Line held = null;
        for (Line line : lines) {
            if (line == null) {
                continue;
            }
            if (held != null) {
                if (line.kind == SAY) {
                    out.add(new Line(SAY, join(held.text, line.text)));
                    held = null;
                    continue;
                }
                out.add(held);
                held = null;
            }
            if (line.kind == SAY && fragment(line.text)) {
                held = line;
                continue;
            }
            out.add(line);
        }
        if (held != null) {
            out.add(held);
        }
        return out;
    }

    /**
     * What the header says beside the counter: the newest line that is neither a message nor a
     * fragment thought, otherwise the newest line with any text.
     */
    public static String status(List<Line> lines) {
        if (lines == null || lines.isEmpty()) {
            return "";
        }
        for (int i = lines.size() - 1; i >= 0; i--) {
            Line line = lines.get(i);
            if (line == null || line.text == null || line.text.isEmpty() || isMessage(line.kind)) {
                continue;
            }
            if (line.kind == SAY && fragment(line.text)) {
                continue;
            }
            return line.text;
        }
        for (int i = lines.size() - 1; i >= 0; i--) {
            Line line = lines.get(i);
            if (line != null && line.text != null && !line.text.isEmpty()) {
                return line.text;
            }
        }
        return "";
    }

    public static Batch since(JSONArray trail, String after) {
        List<Line> out = new ArrayList<>();
        int total = trail == null ? 0 : trail.length();
        if (total == 0) {
            return new Batch(out, "");
        }

        // Resume after the last event already seen, found by its key rather than by a count.
        // When it is no longer there, nothing is taken.
        int start = 0;
        if (after != null && !after.isEmpty()) {
            int found = -1;
            for (int i = total - 1; i >= 0; i--) {
                if (after.equals(key(trail.optJSONObject(i)))) {
                    found = i;
                    break;
                }
            }
            start = found < 0 ? total : found + 1;
        }
        for (int i = start; i < total; i++) {
            Line line = line(trail.optJSONObject(i));
            if (line != null) {
                out.add(line);
            }
        }

        return new Batch(out, key(trail.optJSONObject(total - 1)));
    }

    /** One event boiled down to a key built from its type, time and text. */
    static String key(JSONObject entry) {
        if (entry == null) {
            return "";
        }
        return entry.optString("type", "") + "\u0000"
                + entry.optString("at", "") + "\u0000"
                + entry.optString("text", "");
    }

    static Line line(JSONObject entry) {
        if (entry == null) {
            return null;
        }
        String type = entry.optString("type", "");
        String text = flat(entry.optString("text", ""));

        // Check the message flags before the type, because a message has its own kind
        // whatever type it arrived as.
        if (!text.isEmpty()) {
            if (entry.optBoolean("opening", false)) {
                return new Line(FIRST_READ, text);
            }
            if (entry.optBoolean("correction", false)) {
                return new Line(CORRECTION, text);
            }
            if (entry.optBoolean("said", false)) {
                return new Line("narration".equals(type) ? SAID_ANSWER : SAID_READ, text);
            }
        }

        if ("narration".equals(type) && !text.isEmpty()) {
            return new Line(SAY, text);
        }
        if ("status".equals(type) && entry.optBoolean("narrate", false) && !text.isEmpty()) {
            return new Line(SAY, text);
        }
        if ("tool_start".equals(type)) {
            String label = text.isEmpty() ? label(entry.optString("tool", "")) : text;
            if (!label.isEmpty()) {
                return new Line(STEP, label);
            }
        }

        // Any other event adds no line.
        return null;
    }

    static String flat(String text) {
        return text == null ? "" : text.replaceAll("\\s+", " ").trim();
    }

    /**
     * A tool's name spoken rather than spelled out, so the line reads "Running a command".
     * Unknown names read as themselves.
     */
    static String label(String tool) {
        if (tool == null) {
            return "";
        }
        switch (tool) {
            case "read_file":           return "Reading a file";
            case "read_picture":        return "Reading the words in a picture";
            case "write_file":          return "Writing a file";
            case "list_files":          return "Listing files";
            case "delete_path":         return "Deleting a path";
            case "create_directory":    return "Creating a directory";
            case "run_shell_command":   return "Running a command";
            case "run_background_command": return "Starting it in the background";
            case "read_background_log": return "Reading its log";
            default:                    return tool;
        }
    }

    /** Whether the foot shows: it exists and is listening, and is not just beginning. */
    public static boolean footShown(boolean exists, boolean listening, boolean beginning) {
        return exists && listening && !beginning;
    }

}
