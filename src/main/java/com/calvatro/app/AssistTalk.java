/*
 * Turns the assistant's text into what is said and what is shown. A sentence ends at . ! ? or …
 * (with any closing quotes or brackets) followed by white space, or at a line break; a terminator
 * at the very end of a growing draft does not count yet, and nothing inside a ``` block ends one.
 * spoken() strips markdown for the voice, display() only tidies the text for the screen.
 */
package com.calvatro.app;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Speech-ready and screen-ready text from replies, drafts and job steps. */
final class AssistTalk {
    private AssistTalk() {}

    /** The whole sentences of a draft not yet said, and where they end. */
    static final class Draft {
        /** The draft's length through the last whole sentence; 0 when there is none new. */
        final int through;
        /** The new sentences, ready to say. */
        final List<String> sentences;

        Draft(int through, List<String> sentences) {
            this.through = through;
            this.sentences = sentences;
        }
    }

    /** A step longer than this is cut at a word. */
    private static final int STEP_MAX = 60;

    private static final Pattern FENCE = Pattern.compile("(?s)```.*?(```|$)");
    private static final Pattern LINK = Pattern.compile("!?\\[([^\\]]*)\\]\\(([^)\\s]*)[^)]*\\)");
    private static final Pattern URL = Pattern.compile("https?://(?:www\\.)?([^/\\s)\\]>\"']+)[^\\s)\\]>\"']*");
    private static final Pattern HEAD = Pattern.compile("^\\s{0,3}#{1,6}\\s+");
    private static final Pattern BULLET = Pattern.compile("^\\s*(?:[-*+\u2022]|\\d+[.)])\\s+");

    /** Where each sentence of {@code text} ends: the index just after it. */
    private static List<Integer> ends(String text) {
        List<Integer> ends = new ArrayList<>();
        boolean code = false;
        int n = text.length();
        for (int i = 0; i < n; i++) {
            if (text.startsWith("```", i)) {
                code = !code;
                i += 2;
                continue;
            }
            if (code) continue;
            char c = text.charAt(i);
            if (c == '\n') {
                ends.add(i + 1);
            } else if (".!?\u2026".indexOf(c) >= 0) {
                int j = i + 1;
                while (j < n && ".!?\u2026\"')]\u201d\u2019".indexOf(text.charAt(j)) >= 0) j++;
                if (j < n && Character.isWhitespace(text.charAt(j))) ends.add(j);
                i = j - 1;
            }
        }
        return ends;
    }

    /** The whole sentences of {@code draft} past the part already said, {@code spoken}. */
    static Draft newSentences(String spoken, String draft) {
        List<String> said = new ArrayList<>();
        String before = spoken == null ? "" : spoken;
        if (draft == null || !draft.startsWith(before)) return new Draft(0, said);
        int from = before.length();
        int through = 0;
        for (int end : ends(draft)) {
            if (end <= from) continue;
            String sentence = spoken(draft.substring(from, end));
            if (!sentence.isEmpty()) said.add(sentence);
            from = end;
            through = end;
        }
        return new Draft(through, said);
    }

    /** All of {@code text} in sentences, the unfinished tail included, each trimmed. */
    static List<String> sentences(String text) {
        List<String> out = new ArrayList<>();
        if (text == null) return out;
        int from = 0;
        List<Integer> ends = ends(text);
        ends.add(text.length());
        for (int end : ends) {
            String piece = text.substring(from, end).trim();
            if (!piece.isEmpty()) out.add(piece);
            from = end;
        }
        return out;
    }

    /** Text to say: markdown, code blocks and link addresses left out, on one line. */
    static String spoken(String text) {
        if (text == null || text.trim().isEmpty()) return "";
        String t = FENCE.matcher(text.replace("\r", "")).replaceAll("\n");
        t = LINK.matcher(t).replaceAll("$1");
        Matcher url = URL.matcher(t);
        StringBuffer hosts = new StringBuffer();
        while (url.find()) url.appendReplacement(hosts, Matcher.quoteReplacement(url.group(1)));
        url.appendTail(hosts);
        StringBuilder b = new StringBuilder();
        for (String line : hosts.toString().split("\n")) {
            String bare = HEAD.matcher(line).replaceFirst("");
            boolean item = bare.length() != line.length();
            String plain = BULLET.matcher(bare).replaceFirst("");
            item |= plain.length() != bare.length();
            plain = plain.replace("`", "").replace("**", "").replace("__", "").replace("~~", "")
                .replace("*", "").replaceAll("(?<![\\w])_+|_+(?![\\w])", "").trim();
            if (plain.isEmpty()) continue;
            // A heading or list item becomes a sentence of its own.
            if (item && ".!?\u2026:;,".indexOf(plain.charAt(plain.length() - 1)) < 0) plain += ".";
            if (b.length() > 0) b.append(' ');
            b.append(plain);
        }
        return b.toString().replaceAll("\\s+", " ").trim();
    }

    /** Text to show: line breaks made plain, no more than one blank line in a row, trimmed. */
    static String display(String text) {
        if (text == null) return "";
        return text.replace("\r\n", "\n").replace('\r', '\n')
            .replaceAll("\n[ \t]*\n(?:[ \t]*\n)+", "\n\n").trim();
    }

    /** A job's step as one short status line; a bare tool name reads as what it does. */
    static String progress(String step) {
        if (step == null || step.trim().isEmpty()) return "";
        String line = step.replaceAll("\\s+", " ").trim();
        if (line.matches("[a-z_]+") && line.contains("_")) line = AssistTrail.label(line);
        if (line.length() <= STEP_MAX) return line;
        int cut = line.lastIndexOf(' ', STEP_MAX - 1);
        return (cut > 0 ? line.substring(0, cut) : line.substring(0, STEP_MAX - 1)).trim() + "\u2026";
    }

    /** The sentence said and kept for a finished job. Never empty. */
    static String result(String status, String reply, String error, int files) {
        String said;
        String why = spoken(error);
        String answer = spoken(reply);
        if ("error".equals(status) || "failed".equals(status)) {
            said = why.isEmpty() ? "That did not work." : "That did not work: " + why;
        } else if ("interrupted".equals(status)) {
            said = answer.isEmpty() ? "That was interrupted." : "That was interrupted. " + answer;
        } else if ("cancelled".equals(status)) {
            said = "Stopped.";
        } else {
            said = answer.isEmpty() ? "Done." : answer;
        }
        if (files == 1) said += " One file changed.";
        else if (files > 1) said += " " + files + " files changed.";
        return said;
    }

    /** The part of {@code full} not said yet, given what was said, {@code spoken}. */
    static String remaining(String spoken, String full) {
        if (full == null) return "";
        if (spoken == null || spoken.isEmpty()) return full;
        if (full.startsWith(spoken)) return full.substring(spoken.length());
        String said = spoken.replaceAll("\\s+", " ").trim();
        String all = full.replaceAll("\\s+", " ").trim();
        return all.startsWith(said) ? all.substring(said.length()) : full;
    }
}
