/*
 * Turns free-text status messages into the label and line the bubble shows while the panel is
 * folded away. `word` maps a status to one canonical word by case-insensitive prefix, falling back
 * to a "Working" guess for short unknown text or to its first three words. `line` builds the
 * bubble text from that word, using `cut` to trim the status or detail to a word and character
 * budget. `moving` and `worthKeeping` reuse the same word to decide whether a status is still in
 * progress.
 */
package com.calvatro.app;

/**
 * The short line the bubble shows while the panel is folded away.
 */
final class AssistMinimise {
    private AssistMinimise() {}

    /** Name shown on the bubble. */
    static final String NAME = "WELUX Bot";

    /** Most words a cut line keeps. */
    static final int LINE_WORDS = 9;

    /** Most characters a cut line keeps. */
    static final int LINE_CHARS = 96;

    /**
     * Shorten a status to a few words and at most {@value #LINE_CHARS} characters,
     * marking a cut with an ellipsis.
     *
     * @param maxWords word ceiling, clamped to 1..{@value #LINE_WORDS}
     */
    static String cut(String status, int maxWords) {
        if (status == null) return "";
        // Collapsing all whitespace to single spaces first means each space marks exactly one word
        // boundary for the counter below.
        String s = status.replaceAll("\\s+", " ").trim();
        if (s.isEmpty()) return "";
        // A requested 0 becomes 1, and 20 becomes 9.
        int cap = Math.max(1, Math.min(maxWords, LINE_WORDS));
        int cut = 0, words = 0;
        // Stops at the cap-th space. With cap 3 and "a b c d", the third space is at index 5, so
        // cut is 5 and "a b c" is kept.
        while (cut < s.length()) {
            if (s.charAt(cut) == ' ' && ++words >= cap) break;
            cut++;
        }
        if (cut >= s.length()) {
            // Every word fit: only an overlong line is cut, at a space where one is near.
            if (s.length() > LINE_CHARS) {
                // Finds the last space at or before index 96. If that space is before index 48, or
                // there is none (-1), the line is cut hard at 96 so a long unbroken word is not
                // cut down to a stub.
                int x = s.lastIndexOf(' ', LINE_CHARS);
                if (x < LINE_CHARS / 2) x = LINE_CHARS;
                s = s.substring(0, x).trim() + "\u2026";
            }
            return s;
        }
        // Words were withheld, so the line end says so.
        s = s.substring(0, cut).trim();
        // Here the character cap is a hard cut, with no search for a space.
        if (s.length() > LINE_CHARS) s = s.substring(0, LINE_CHARS).trim();
        return s + "\u2026";
    }

    static String cut(String status) {
        return cut(status, LINE_WORDS);
    }

    /**
     * Null or blank input gives the idle name. Prefixes are tried from top to bottom, and
     * `minimal` runs before the end-state prefixes. So "No network" (two unlisted words) maps to
     * "Working", while "No network found" reaches the "No " check and maps to "Problem".
     */
    static String word(String raw) {
        if (raw == null) return NAME;
        String s = raw.trim();
        if (s.isEmpty()) return NAME;
        if (starts(s, "Listening")) return "Listening";
        if (starts(s, "Thinking")) return "Thinking";
        if (starts(s, "Sending")) return "Sending";
        if (starts(s, "Reading")) return "Reading";
        if (starts(s, "Still working")) return "Working";
        if (starts(s, "Working")) return "Working";
        if (starts(s, "Handed over")) return "Handed over";
        if (starts(s, "Looking at that chat")) return "Thinking";
        if (minimal(s)) return "Working";
        if (starts(s, "Stopped")) return "Stopped";
        if (starts(s, "Done")) return "Done";
        if (starts(s, "That did not get through")) return "Problem";
        if (starts(s, "The microphone")) return "Problem";
        if (starts(s, "Allow the microphone")) return "Problem";
        if (starts(s, "Not sent")) return "Problem";
        if (starts(s, "Could not")) return "Problem";
        if (starts(s, "No ")) return "Problem";
        // Nothing mapped: use the opening words of the line.
        return AssistMinimise.lead(s);
    }

    /**
     * The first few words of a line, capped at {@value #LINE_CHARS} characters.
     */
    static String lead(String raw) {
        String s = raw == null ? "" : raw.replaceAll("\\s+", " ").trim();
        if (s.isEmpty()) return NAME;
        // Splitting on a single space is enough because whitespace was already collapsed; at most
        // three words are kept.
        String[] words = s.split(" ");
        StringBuilder out = new StringBuilder(words[0]);
        for (int i = 1; i < words.length && i < 3; i++) out.append(' ').append(words[i]);
        String lead = out.toString();
        // The character cap only matters when the three words themselves are very long.
        return lead.length() > LINE_CHARS ? lead.substring(0, LINE_CHARS).trim() : lead;
    }

    /**
     * Whether leaving the panel folds it away: only when the card is busy,
     * none of the three blocking conditions holds and the bubble is allowed.
     */
    static boolean leaveMeansMinimise(boolean busy, boolean closing,
            boolean asking, boolean wentToSkills, boolean allowed) {
        // Any one blocking flag vetoes minimising, whatever the other arguments are.
        if (closing || asking || wentToSkills) return false;
        return allowed && busy;
    }

    static boolean minimal(String raw) {
        // One or two words, none of them a known status word.
        String s = raw == null ? "" : raw.replaceAll("\\s+", " ").trim();
        if (s.isEmpty()) return false;
        String[] parts = s.split(" ");
        if (parts.length > 2) return false;
        // The list is padded with spaces on both ends so that indexOf(" word ") matches whole
        // words only: "done" matches but "don" does not.
        String statusWords = " thinking working sending listening reading speaking "
                + "looking starting loading saving checking building installing "
                + "copying writing searching waiting queued retrying connecting "
                + "signing stopping stopped done finished failed error problem "
                + "updating running testing restarting publishing downloading "
                + "uploading scanning starting asking answering chatting opening "
                + "closing minimised hold tap allow microphone session signed "
                + "connected ";
        for (String p : parts) {
            // Strips non-letters and lowercases, so "Saving..." becomes "saving", which is listed,
            // and the result is false. A part made only of digits or punctuation strips to empty
            // and is ignored.
            String bare = p.replaceAll("[^A-Za-z]", "").toLowerCase();
            if (!bare.isEmpty() && statusWords.indexOf(" " + bare + " ") >= 0) return false;
        }
        return true;
    }

    /**
     * Whether a word names work still in progress rather than an end state
     * or the idle name.
     */
    static boolean moving(String word) {
        if (word == null) return false;
        // Every word other than these four end-state or idle words counts as moving, including a
        // three-word lead phrase from the fallback.
        return !"Done".equals(word) && !"Problem".equals(word)
                && !"Stopped".equals(word) && !NAME.equals(word)
                && !"Handed over".equals(word);
    }

    /**
     * Whether a status stays on the bubble: once decided, or while it names
     * work in progress.
     */
    static boolean worthKeeping(String status, boolean decided) {
        // "Done" with decided false maps to "Done", which is not moving, so it is dropped.
        // "Thinking about it" maps to "Thinking" and is kept.
        return decided || moving(word(status));
    }

    /** The line the bubble shows for a status and its detail. */
    static String line(String status, String detail) {
        // "Done" shows the cut detail rather than the status, "Problem" shows the cut status
        // itself, and the idle name means the status was blank.
        String word = word(status);
        if ("Done".equals(word)) {
            String d = cut(detail);
            return d.isEmpty() ? NAME + " \u00b7 Done"
                    : NAME + " \u00b7 Done \u2014 " + d;
        }
        if ("Problem".equals(word)) return NAME + " \u00b7 " + cut(status);
        if ("Handed over".equals(word)) {
            return NAME + " \u00b7 Handed over \u2014 the watcher will tell you";
        }
        if (NAME.equals(word)) return NAME + " \u00b7 Tap to talk";
        return NAME + " \u00b7 " + cut(status);
    }

    /**
     * Case-insensitive prefix test; a prefix longer than the value makes regionMatches return
     * false rather than throw.
     */
    private static boolean starts(String value, String prefix) {
        return value.regionMatches(true, 0, prefix, 0, prefix.length());
    }

}
