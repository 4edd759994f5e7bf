/*
 * The app's own core operations, called by name: markdown.* draws chat markdown into text and
 * spans, bank.* decides the bank wall, and live.* gives Live mode its constants, routing, wording
 * and GPU-path messages. Every operation is pure, stateless code over fixed tables, so it is safe
 * from any thread. No call throws or returns null: an unknown name or bad argument gives "", {},
 * [] or false, because BankGuard and LiveTalk read results in their static initialisers.
 */
package com.calvatro.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Named core operations with JSON arguments and results. */
final class WeluxCore {

    /**
     * Only static members are used; no instance is ever made.
     */
    private WeluxCore() { }

    /**
     * The null arguments become an empty object inside call, so every optional read sees its
     * default ("", 0, false).
     */
    static String op(String name) { return op(name, null); }

    static String op(String name, JSONObject args) {
        Object r = call(name, args);
        // The result is turned into text with String.valueOf, so a JSONObject comes back as its
        // JSON text and a Boolean as "true" or "false". An unknown name, or an operation that
        // threw, comes back as "".
        return r == null ? "" : String.valueOf(r);
    }

    static JSONObject object(String name, JSONObject args) {
        Object r = call(name, args);
        // Any result that is not a JSONObject becomes a fresh empty object, never null. This
        // includes a string, null from an unknown name, or null from a caught throw.
        return r instanceof JSONObject ? (JSONObject) r : new JSONObject();
    }

    static JSONArray array(String name, JSONObject args) {
        Object r = call(name, args);
        // Same as object: a non-array result, null included, gives a new empty array.
        return r instanceof JSONArray ? (JSONArray) r : new JSONArray();
    }

    static boolean yes(String name, JSONObject args) {
        // Only a real Boolean TRUE counts, so a string such as "true", or null from a failure,
        // reads as false.
        return Boolean.TRUE.equals(call(name, args));
    }

    /** Arguments from key, value pairs; a null value is left out. */
    static JSONObject args(Object... kv) {
        JSONObject o = new JSONObject();
        // The loop needs both members of a pair, so a trailing key with no value is dropped:
        // args("text", "a", "fit") gives {"text":"a"}.
        for (int i = 0; kv != null && i + 1 < kv.length; i += 2) {
            try {
                // A pair whose put throws JSONException (for example a non-finite double) is
                // skipped, and the rest are still added.
                if (kv[i + 1] != null) o.put(String.valueOf(kv[i]), kv[i + 1]);
            } catch (JSONException ignored) {
            }
        }
        return o;
    }

    /**
     * Each operation reads its arguments with the opt* getters, so a missing key becomes "", 0,
     * false, or null for optJSONArray, instead of throwing.
     */
    private static Object call(String name, JSONObject a) {
        if (name == null) return null;
        if (a == null) a = new JSONObject();
        try {
            switch (name) {
                case "markdown.draw": return draw(a.optString("text"));
                // A missing "fit" reads as 0, which block treats as no limit, so no block is
                // marked wide.
                case "markdown.blocks": return blocks(a.optString("text"), a.optInt("fit"));
                case "markdown.copy": return copy(a.optString("text"));
                case "markdown.bareHost": return bareHost(a.optString("host"));
                case "bank.sentence": return BANK_SENTENCE;
                case "bank.parseExtra": return parseExtra(a.optString("list"));
                // "extra" is null when absent or not an array; covers then checks only the
                // built-in tokens.
                case "bank.covers": return covers(a.optString("package"), a.optJSONArray("extra"));
                // A new array is built from the fixed table on each call, so a caller changing it
                // does not touch BANK_TOKENS.
                case "bank.tokens": return new JSONArray(Arrays.asList(BANK_TOKENS));
                case "live.constants": return constants();
                case "live.plain": return LuxOverhear.clean(a.optString("heard"));
                case "live.route": return route(a.optString("heard"), a.optBoolean("running"));
                // The three progress operations share one Job built from the same arguments and
                // differ only in the mode number passed to progress.
                case "live.progress": return progress(Job.of(a), 0);
                case "live.fallbackStatus": return progress(Job.of(a), 1);
                case "live.voiceProgress": return progress(Job.of(a), 2);
                case "live.statusSystem": return STATUS_SYSTEM;
                case "live.statusUser": return statusUser(a);
                // A missing "seconds" reads as 0 and gives "0 seconds".
                case "live.duration": return duration(a.optLong("seconds"));
                // Negative or missing limits reach BrainLink.clip as 0.
                case "live.clip": return BrainLink.clip(a.optString("text"), Math.max(0, a.optInt("max")));
                case "live.hello": return a.optBoolean("running")
                        ? "I'm here. I'm still working on it; ask how it's going, or say stop."
                        : "I'm listening.";
                case "live.goodbye": return a.optBoolean("running")
                        ? "Okay. I'll keep working and tell you when it's done." : "Bye for now.";
                case "live.gpuPrompt": return gpuPrompt(a.optString("progress"), a.optBoolean("running"));
                case "live.handoff": return handoff(a.optString("reply"));
                // An absent "body" is passed as null, so gpuState treats it, like text that is not
                // JSON, as an unreadable answer.
                case "live.gpuState": return gpuState(a.optInt("status"), a.has("body") ? a.optString("body") : null);
                // Builds a "session.update" message carrying the prompt as instructions and the
                // fixed GPU_VOICE.
                case "live.gpuSessionUpdate": return new JSONObject().put("type", "session.update")
                        .put("session", new JSONObject().put("instructions", a.optString("prompt")).put("voice", GPU_VOICE));
                // Builds a "response.create" message that asks the voice model to speak the given
                // text word for word.
                case "live.gpuSay": return new JSONObject().put("type", "response.create")
                        .put("response", new JSONObject().put("instructions",
                                "Say exactly this to the user, and nothing else: " + a.optString("text")));
                // An unknown name gives null, which each public wrapper turns into its own empty
                // value.
                default: return null;
            }
        } catch (Throwable t) {
            // A throw here would break a static initialiser; live.route still owes a Route name.
            return "live.route".equals(name) ? (a.optBoolean("running") ? "STEER" : "NEW") : null;
        }
    }

    // ---- markdown -------------------------------------------------------

    /** The caller's span kinds (AssistMarkdown). */
    private static final int BOLD = 1, ITALIC = 2, CODE = 3, HEAD = 4, LINK = 5, STRIKE = 6;
    /**
     * Group 1 is the first word after the backticks, used as the code language by blocks: "```java
     * x" gives "java", and a bare "```" gives "".
     */
    private static final Pattern FENCE = Pattern.compile("^\\s*```\\s*(\\S*).*$");
    /**
     * Up to three leading spaces, one to six '#', then at least one space, so "#tag" stays plain
     * text.
     */
    private static final Pattern HEADING = Pattern.compile("^\\s{0,3}#{1,6}\\s+(.*)$");
    /**
     * Group 1 keeps the item's indentation and group 2 is the item text after the -, * or + marker
     * and its spaces.
     */
    private static final Pattern BULLET = Pattern.compile("^(\\s*)[-*+]\\s+(.*)$");
    /**
     * Only one optional space after '>' is dropped; further indentation stays in the quoted text.
     */
    private static final Pattern QUOTE = Pattern.compile("^\\s*>\\s?(.*)$");
    /**
     * A table row is any line that starts and ends with '|', ignoring surrounding spaces.
     */
    private static final Pattern TABLE = Pattern.compile("^\\s*\\|.*\\|\\s*$");
    /**
     * Three or more of one character, all the same, with nothing else on the line; "- - -" is not
     * a rule.
     */
    private static final Pattern RULE = Pattern.compile("^\\s*(?:-{3,}|\\*{3,}|_{3,})\\s*$");
    /**
     * Group 4 is the last dot-separated part, two to 24 letters, and an optional path may follow:
     * "example.com/a" matches with group 4 "com".
     */
    private static final Pattern HOST = Pattern.compile(
            "(?i)^(www\\.)?([a-z0-9]([a-z0-9-]*[a-z0-9])?\\.)+([a-z]{2,24})(/\\S*)?$");
    /**
     * Endings that make a dotted token a file name rather than a host, so "notes.txt" is never
     * auto-linked.
     */
    private static final Set<String> FILE_ENDINGS = new HashSet<>(Arrays.asList("txt", "md", "pdf",
            "png", "jpg", "jpeg", "gif", "webp", "json", "csv", "xml", "zip", "apk", "js", "java", "py",
            "kt", "doc", "docx", "xls", "xlsx", "mp3", "mp4", "wav", "log"));
    /**
     * A backslash before one of these characters draws the character itself and stops it acting as
     * a marker.
     */
    private static final String ESCAPABLE = "\\`*_{}[]()#+-.!~|<>";
    /**
     * Characters that end a bare-link token, besides whitespace.
     */
    private static final String TOKEN_END = "*`<>[]\"";

    /**
     * Span start and end are offsets into the drawn text, not into the markdown, so each branch
     * notes out.length() before appending.
     */
    private static JSONObject draw(String md) throws JSONException {
        StringBuilder out = new StringBuilder();
        JSONArray spans = new JSONArray();
        // CRLF is normalised first, and the -1 limit keeps trailing empty lines, so trailing
        // newlines survive in the drawn text.
        String[] lines = md.replace("\r\n", "\n").split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            // A newline before every line but the first means a fence's opening line holds the
            // code, and the closing fence adds nothing: "a\n```\nx\n```\nb" draws as "a\nx\nb",
            // with CODE over "x".
            if (i > 0) out.append('\n');
            String line = lines[i];
            Matcher m;
            if (FENCE.matcher(line).matches()) {
                // Code is kept verbatim up to the closing fence (or the end of a reply still coming in).
                int j = i + 1, start = out.length();
                // With no closing fence, j runs to the end and every remaining line becomes code.
                for (; j < lines.length && !FENCE.matcher(lines[j]).matches(); j++) {
                    if (j > i + 1) out.append('\n');
                    out.append(lines[j]);
                }
                // An empty code block adds no span, because span drops empty ranges.
                span(spans, start, out.length(), CODE, null);
                // Setting i to the closing fence lets the loop's i++ step past it.
                i = j;
            } else if ((m = HEADING.matcher(line)).matches()) {
                int start = out.length();
                // The heading's inline markers still get their own spans, and the HEAD span covers
                // them all.
                inline(m.group(1), out, spans, true);
                span(spans, start, out.length(), HEAD, null);
            } else if ((m = BULLET.matcher(line)).matches() && !RULE.matcher(line).matches()) {
                // The marker becomes a bullet sign after the kept indentation: "  - milk" draws as
                // "  • milk".
                out.append(m.group(1)).append("\u2022 ");
                inline(m.group(2), out, spans, true);
            } else if ((m = QUOTE.matcher(line)).matches()) {
                // The '>' is dropped and no span marks the line as a quote.
                inline(m.group(1), out, spans, true);
            } else {
                inline(line, out, spans, true);
            }
        }
        return new JSONObject().put("text", out.toString()).put("spans", spans);
    }

    /** Inline markers of one line; {@code auto} finds bare links, except inside a link's label. */
    private static void inline(String s, StringBuilder out, JSONArray spans, boolean auto) throws JSONException {
        // Each branch appends its drawn text and continues; nested calls append to the same
        // builder, so inner span offsets stay in terms of the whole drawn text. A character that
        // matches no branch is copied as is.
        int n = s.length();
        for (int i = 0; i < n; ) {
            char c = s.charAt(i);
            int start = out.length();
            // "\*" draws as "*". A backslash before any other character falls through and is kept.
            if (c == '\\' && i + 1 < n && ESCAPABLE.indexOf(s.charAt(i + 1)) >= 0) {
                out.append(s.charAt(i + 1));
                i += 2;
                continue;
            }
            if (c == '`') {
                int e = s.indexOf('`', i + 1);
                // Empty code ("``") fails this test, so the backticks are drawn literally; code
                // text is never parsed for further markers.
                if (e > i + 1) {
                    out.append(s, i + 1, e);
                    span(spans, start, out.length(), CODE, null);
                    i = e + 1;
                    continue;
                }
            }
            // The pair is read only when at least one character follows it, so the charAt(i + 2)
            // below stays in range.
            String two = i + 2 < n ? s.substring(i, i + 2) : "";
            // "__" opens only when no letter or digit comes before it, so snake__case stays plain.
            // Every opening pair must be followed by a non-space.
            if ((two.equals("**") || two.equals("~~") || (two.equals("__") && apart(s, i - 1)))
                    && !Character.isWhitespace(s.charAt(i + 2))) {
                // The closing marker is the next identical pair, which must leave at least one
                // character between: "**a**b" draws "ab", with BOLD over "a".
                int e = s.indexOf(two, i + 2);
                if (e > i + 2 && (!two.equals("__") || apart(s, e + 2))) {
                    inline(s.substring(i + 2, e), out, spans, auto);
                    span(spans, start, out.length(), two.equals("~~") ? STRIKE : BOLD, null);
                    i = e + 2;
                    continue;
                }
            }
            // A single * or _ opens italics only when the next character is neither the same
            // marker nor a space.
            if ((c == '*' || (c == '_' && apart(s, i - 1))) && i + 1 < n
                    && s.charAt(i + 1) != c && !Character.isWhitespace(s.charAt(i + 1))) {
                int e = closing(s, c, i + 1);
                // For '_', the closing marker must also not run into a letter or digit, mirroring
                // the opening rule.
                if (e > 0 && (c == '*' || apart(s, e + 1))) {
                    inline(s.substring(i + 1, e), out, spans, auto);
                    span(spans, start, out.length(), ITALIC, null);
                    i = e + 1;
                    continue;
                }
            }
            if (c == '[') {
                int m = s.indexOf("](", i + 1), e = m < 0 ? -1 : s.indexOf(')', m + 2);
                if (m > i + 1 && e > m + 2) {
                    // The label is parsed with auto off, so a host written in the label is not
                    // made into a second link.
                    inline(s.substring(i + 1, m), out, spans, false);
                    span(spans, start, out.length(), LINK, s.substring(m + 2, e).trim());
                    i = e + 1;
                    continue;
                }
            }
            if (c == '<' && s.startsWith("http", i + 1)) {
                int e = s.indexOf('>', i);
                String url = e < 0 ? "" : s.substring(i + 1, e);
                if (url.matches("(?i)https?://\\S+")) {
                    out.append(url);
                    span(spans, start, out.length(), LINK, url);
                    i = e + 1;
                    continue;
                }
            }
            // A bare link may start only at a letter or digit at the start of the line, or after
            // whitespace or one of ( [ " '.
            if (auto && Character.isLetterOrDigit(c) && (i == 0 || Character.isWhitespace(s.charAt(i - 1))
                    || "([\"'".indexOf(s.charAt(i - 1)) >= 0)) {
                int e = i;
                while (e < n && !Character.isWhitespace(s.charAt(e)) && TOKEN_END.indexOf(s.charAt(e)) < 0) e++;
                while (e > i && ".,;:!?)'".indexOf(s.charAt(e - 1)) >= 0) e--;
                String token = s.substring(i, e);
                String url = token.matches("(?i)https?://\\S+") ? token : bareHost(token) ? "https://" + token : null;
                if (url != null) {
                    out.append(token);
                    span(spans, start, out.length(), LINK, url);
                    i = e;
                    continue;
                }
            }
            out.append(c);
            i++;
        }
    }

    /** A single closing marker, not doubled and not after a space. */
    private static int closing(String s, char c, int from) {
        // The search starts one past from, so the marked text has at least one character: in "*a*"
        // it finds the closing marker at index 2.
        for (int j = from + 1; j < s.length(); j++) {
            if (s.charAt(j) != c || Character.isWhitespace(s.charAt(j - 1))) continue;
            // A marker next to the same marker is part of a double and is skipped: "*a**" finds no
            // close and gives -1.
            if (s.charAt(j - 1) == c || (j + 1 < s.length() && s.charAt(j + 1) == c)) continue;
            return j;
        }
        return -1;
    }

    /** No letter or digit at k, so an underscore there is not inside a word like snake_case. */
    private static boolean apart(String s, int k) {
        // Positions off either end of the string count as apart, so markers at the start or end of
        // a line qualify.
        return k < 0 || k >= s.length() || !Character.isLetterOrDigit(s.charAt(k));
    }

    private static void span(JSONArray spans, int start, int end, int kind, String url) throws JSONException {
        // Empty or reversed ranges are dropped, so callers may call this without checking what
        // they appended.
        if (end <= start) return;
        JSONObject o = new JSONObject().put("start", start).put("end", end).put("kind", kind);
        if (url != null) o.put("url", url);
        spans.put(o);
    }

    private static boolean bareHost(String token) {
        Matcher m = HOST.matcher(token);
        // The ending is lowercased with ROOT before the lookup, so "report.PDF" is still a file
        // name and not a host.
        return m.matches() && !FILE_ENDINGS.contains(m.group(4).toLowerCase(Locale.ROOT));
    }

    /** Lines grouped into text, code, table and rule blocks; wide when a line passes the fit. */
    private static JSONArray blocks(String md, int fit) throws JSONException {
        JSONArray out = new JSONArray();
        String[] lines = md.replace("\r\n", "\n").split("\n", -1);
        List<String> run = new ArrayList<>();
        String kind = null;
        for (int i = 0; i < lines.length; i++) {
            Matcher f = FENCE.matcher(lines[i]);
            String k = f.matches() ? "code" : TABLE.matcher(lines[i]).matches() ? "table"
                    : RULE.matcher(lines[i]).matches() ? "rule" : "text";
            // The pending run is flushed when the kind changes or when the new line is a fence or
            // a rule.
            if (kind != null && (!k.equals(kind) || k.equals("code") || k.equals("rule"))) {
                out.put(block(kind, run, "", fit));
                run.clear();
            }
            kind = k;
            if (k.equals("code")) {
                int j = i + 1;
                // The run gathers the lines between the fences and leaves both fence lines out; an
                // unclosed fence takes every remaining line.
                for (; j < lines.length && !FENCE.matcher(lines[j]).matches(); j++) run.add(lines[j]);
                out.put(block(k, run, f.group(1), fit));
                run.clear();
                // The code block was already emitted, so kind is cleared to stop it being flushed
                // again by the next line or at the end.
                kind = null;
                i = j;
            } else {
                run.add(lines[i]);
            }
        }
        // Flushes the last run. An empty input still yields one text block holding "".
        if (kind != null) out.put(block(kind, run, "", fit));
        return out;
    }

    private static JSONObject block(String kind, List<String> lines, String lang, int fit) throws JSONException {
        int longest = 0;
        for (String l : lines) longest = Math.max(longest, l.length());
        JSONObject o = new JSONObject().put("kind", kind).put("md", String.join("\n", lines))
                .put("wide", fit > 0 && longest > fit);
        if (kind.equals("code")) o.put("lang", lang);
        return o;
    }

    /** The drawn text, with the address after each link whose words don't show it. */
    private static String copy(String md) throws JSONException {
        // copy reuses draw, so its text is the same drawn text a screen shows, plus addresses.
        JSONObject d = draw(md);
        String text = d.getString("text");
        JSONArray spans = d.getJSONArray("spans");
        TreeMap<Integer, String> after = new TreeMap<>();
        for (int i = 0; i < spans.length(); i++) {
            JSONObject s = spans.getJSONObject(i);
            String url = s.optString("url");
            if (s.optInt("kind") == LINK && !url.endsWith(text.substring(s.optInt("start"), s.optInt("end"))))
                after.put(s.optInt("end"), " (" + url + ")");
        }
        StringBuilder b = new StringBuilder(text);
        // Insertions run from the highest offset down, so each insert leaves the earlier offsets
        // valid. Spans ending at the same place keep only the last address put.
        for (Map.Entry<Integer, String> e : after.descendingMap().entrySet()) b.insert(e.getKey(), e.getValue());
        return b.toString();
    }

    // ---- bank wall ------------------------------------------------------

    private static final String BANK_SENTENCE = "That's a banking or payment app, so I keep out of it: "
            + "I never read, photograph or press anything in those apps. That part is yours to do.";
    private static final String[] BANK_TOKENS = {"bank", "banking", "wallet", "pay", "paypal", "venmo",
            "cashapp", "zelle", "revolut", "monzo", "starling", "klarna", "transferwise", "coinbase", "binance",
            "kraken", "crypto", "bitcoin", "metamask", "invest", "trading", "broker", "robinhood", "etoro",
            "vanguard", "fidelity", "schwab", "creditcard", "amex", "mastercard", "barclays", "hsbc", "lloyds",
            "natwest", "santander", "halifax", "nationwide", "chase", "wellsfargo", "citibank"};

    /**
     * Input is JSON array text. Each string entry is trimmed and lowercased, blanks and
     * non-strings are dropped, and duplicates keep their first position: [" Foo","foo",3] gives
     * ["foo"]. Text that is not an array gives [].
     */
    private static JSONArray parseExtra(String list) {
        Set<String> seen = new java.util.LinkedHashSet<>();
        try {
            JSONArray a = new JSONArray(list);
            for (int i = 0; i < a.length(); i++) {
                Object v = a.opt(i);
                if (v instanceof String && !((String) v).trim().isEmpty())
                    seen.add(((String) v).trim().toLowerCase(Locale.ROOT));
            }
        } catch (JSONException notAList) {
            return new JSONArray();
        }
        return new JSONArray(seen);
    }

    private static boolean covers(String pkg, JSONArray extra) {
        // Matching is by substring on the lowercased name, so a token like "pay" covers any
        // package containing it. A blank package is never covered.
        String p = pkg.trim().toLowerCase(Locale.ROOT);
        if (p.isEmpty()) return false;
        for (int i = 0; extra != null && i < extra.length(); i++) {
            String t = extra.optString(i).trim().toLowerCase(Locale.ROOT);
            if (!t.isEmpty() && p.contains(t)) return true;
        }
        for (String t : BANK_TOKENS) if (p.contains(t)) return true;
        return false;
    }

    // ---- live -----------------------------------------------------------

    private static final int STATUS_MAX_WORDS = 30;
    private static final String GPU_VOICE = "live";

    /**
     * Values ending in Ms are milliseconds: a two-minute idle end, six-second status, 30-second
     * heartbeat and three-second poll.
     */
    private static JSONObject constants() throws JSONException {
        return new JSONObject().put("idleEndMs", 120_000L).put("statusMs", 6_000L)
                .put("statusMaxWords", STATUS_MAX_WORDS).put("bargeMin", 0.05).put("bargeFrames", 8)
                .put("endSilenceMs", 700).put("voice", "live").put("gpuVoice", GPU_VOICE)
                .put("gpuHeartbeatMs", 30_000L).put("gpuPollMs", 3_000L);
    }

    private static Set<String> words(String... s) { return new HashSet<>(Arrays.asList(s)); }

    /**
     * These sets match the whole cleaned utterance, not parts of it, so "bye" inside a longer
     * sentence does not end the session.
     */
    private static final Set<String> END = words("bye", "goodbye", "bye bye", "that's all", "that's it",
            "end live", "stop live", "hang up", "stop listening", "we're done", "i'm done", "talk later");
    private static final Set<String> QUIET = words("quiet", "be quiet", "shush", "shh", "hush", "shut up",
            "stop talking", "silence", "enough");
    private static final Set<String> STOP = words("stop", "stop it", "stop that", "cancel", "cancel that",
            "abort", "never mind", "forget it");
    private static final Set<String> STATUS = words("how's it going", "how is it going", "are you done",
            "are you finished", "is it done", "what are you doing", "what's happening", "status", "progress",
            "any progress", "how long", "how much longer", "still working", "update");
    /**
     * Catches longer status questions by their start, such as "how long will it take".
     */
    private static final Pattern STATUS_START = Pattern.compile("^(how's it going|are you done|how long)\\b.*");
    /**
     * Strips a leading run of ok/okay/hey/lux/welux words and trailing please/thanks: "ok hey stop
     * please" leaves "stop".
     */
    private static final Pattern FILLERS = Pattern.compile("^((ok|okay|hey|lux|welux) )+|( (please|thanks|thank you))+$");

    /** Short control phrases alone are routed; anything longer is a request. */
    private static String route(String heard, boolean running) {
        // The checks run in order: ending wins over quiet, then stop, then status. "stop" with
        // nothing running routes to QUIET, and status questions are recognised only while running.
        String w = FILLERS.matcher(LuxOverhear.clean(heard)).replaceAll("").trim();
        if (END.contains(w)) return "END";
        if (QUIET.contains(w)) return "QUIET";
        if (STOP.contains(w)) return running ? "STOP" : "QUIET";
        if (running && (STATUS.contains(w) || STATUS_START.matcher(w).matches())) return "STATUS";
        // Anything unmatched is a request: it steers the running job, or starts a new one when
        // idle, so "ok how long will it take" gives STATUS while running and NEW when idle.
        return running ? "STEER" : "NEW";
    }

    /** What the items since the request show of the job. */
    private static final class Job {
        long started, now;
        final List<String> done = new ArrayList<>();
        int failed;
        String running = "", said = "";

        static Job of(JSONObject a) {
            Job j = new Job();
            j.started = a.optLong("startedAt");
            j.now = a.optLong("now");
            JSONArray items = a.optJSONArray("items");
            // Items are read only when startedAt is positive, and only those stamped at or after
            // it, so earlier jobs' items are ignored.
            for (int i = 0; j.started > 0 && items != null && i < items.length(); i++) {
                JSONObject it = items.optJSONObject(i);
                if (it == null || it.optLong("at") < j.started) continue;
                // Straight and curly double quotes are removed from the item text.
                String t = it.optString("t").replaceAll("[\"\u201c\u201d]", "").trim();
                // The last "say" item wins.
                if ("say".equals(it.optString("k"))) j.said = t;
                if (!"step".equals(it.optString("k"))) continue;
                String s = it.optString("s");
                // A "done" step is listed, a "failed" one is only counted, and any other state
                // makes that step's text the running one.
                if ("done".equals(s)) j.done.add(t);
                else if ("failed".equals(s)) j.failed++;
                else j.running = t;
            }
            return j;
        }

        boolean empty() { return done.isEmpty() && failed == 0 && running.isEmpty(); }

        /**
         * now and started are milliseconds; a negative gap is clamped to 0 before conversion to
         * seconds.
         */
        String took() { return duration(Math.max(0, now - started) / 1000); }
    }

    /** Mode 0 is the written summary, 1 the spoken fallback answer, 2 the summary for the voice model. */
    private static String progress(Job j, int mode) {
        // A missing start time means no job at all, which each mode words differently.
        if (j.started <= 0) return mode == 1 ? "I'm not working on anything right now." : "Nothing has been done yet.";
        if (mode == 1) {
            // With 95 seconds elapsed, two steps done and "Opening mail" running, mode 1 gives
            // "Still on it, 1 minute in, 2 steps done. Right now: Opening mail."
            String b = "Still on it, " + j.took() + " in";
            if (!j.done.isEmpty()) b += ", " + j.done.size() + (j.done.size() == 1 ? " step" : " steps") + " done";
            String now = !j.running.isEmpty() ? " Right now: " : j.done.isEmpty() ? "" : " Last: ";
            String what = !j.running.isEmpty() ? j.running : j.done.isEmpty() ? "" : j.done.get(j.done.size() - 1);
            // The step is cut to 18 words (the limit less 12), leaving room for the lead sentence
            // within the spoken limit.
            return b + "." + (now.isEmpty() ? "" : now + firstWords(what, STATUS_MAX_WORDS - 12) + ".");
        }
        if (j.empty() && j.said.isEmpty()) return mode == 0 ? "Nothing has been done yet."
                : "I've been working for " + j.took() + " and nothing is done yet.";
        StringBuilder b = new StringBuilder(mode == 0 ? "Working for " : "I've been working for ").append(j.took()).append('.');
        // Only the last three done steps are named, joined by "; ", while the count covers all:
        // five done gives " Done (5): c; d; e." in mode 0.
        List<String> last = j.done.subList(Math.max(0, j.done.size() - 3), j.done.size());
        if (!last.isEmpty()) b.append(mode == 0 ? " Done (" + j.done.size() + "): " : " I've done "
                + j.done.size() + (j.done.size() == 1 ? " step" : " steps") + ", most recently: ")
                .append(String.join("; ", last)).append('.');
        if (j.failed > 0) b.append(mode == 0 ? " Failed steps: " : " Steps that failed: ").append(j.failed).append('.');
        if (!j.running.isEmpty()) b.append(mode == 0 ? " Now: " : " Right now: ").append(j.running).append('.');
        // The last spoken line is passed through BrainLink.clip with a limit of 160.
        if (!j.said.isEmpty()) b.append(mode == 0 ? " Last said: " : " I last said: ").append(BrainLink.clip(j.said, 160));
        return b.toString();
    }

    private static String firstWords(String s, int max) {
        // Trailing sentence punctuation goes first. A text with more than max words keeps max
        // words plus an ellipsis: max 2 on "a b c." gives "a b…".
        String[] w = s.replaceAll("[.!?]+$", "").trim().split("\\s+");
        return w.length <= max ? String.join(" ", w) : String.join(" ", Arrays.copyOf(w, max)) + "\u2026";
    }

    private static String duration(long seconds) {
        // Negative seconds are clamped to 0 here; 3725 seconds gives "1 hour 2 minutes", and 7200
        // gives "2 hours".
        if (seconds < 60) return count(Math.max(0, seconds), "second");
        if (seconds < 3600) return count(seconds / 60, "minute");
        long m = seconds % 3600 / 60;
        return count(seconds / 3600, "hour") + (m > 0 ? " " + count(m, "minute") : "");
    }

    /**
     * Only exactly 1 is singular, so 0 reads "0 seconds".
     */
    private static String count(long n, String unit) { return n + " " + unit + (n == 1 ? "" : "s"); }

    private static final String STATUS_SYSTEM = "You are WELUX Bot. The user asked, out loud, how the job you "
            + "are doing is going. Answer in one or two short spoken sentences, at most " + STATUS_MAX_WORDS
            + " words, using only the progress notes. No markdown, lists, links or emoji. Don't invent progress.";

    private static String statusUser(JSONObject a) {
        // Blank entries are skipped and the rest are trimmed and put one per line; with all three
        // blank the result is "".
        String[][] lines = {{"They asked: ", a.optString("question")}, {"Progress: ", a.optString("progress")},
                {"What you are saying right now: ", a.optString("liveLine")}};
        StringBuilder b = new StringBuilder();
        for (String[] l : lines) {
            if (l[1].trim().isEmpty()) continue;
            if (b.length() > 0) b.append('\n');
            b.append(l[0]).append(l[1].trim());
        }
        return b.toString();
    }

    /**
     * "[[task: x]]" gives " x" in group 2, and "[[stop]]" leaves group 2 null. Any letter case and
     * spaces inside the brackets are accepted.
     */
    private static final Pattern MARK = Pattern.compile("\\[\\[\\s*(task\\s*:([^\\]]*)|stop)\\s*\\]\\]", Pattern.CASE_INSENSITIVE);

    private static String gpuPrompt(String progress, boolean running) {
        return "You are WELUX Bot, talking with the user out loud. Keep every answer short and spoken: "
                + "no markdown, lists, links or emoji. You cannot act on the phone yourself. For anything that "
                + "needs the phone, its apps, the web or real work, say one short line that you are on it and "
                + "add [[task: the whole request in the user's words]]. To cancel the running job, add [[stop]]. "
                + "The user never hears what is inside [[ ]].\n"
                + (running ? "A job is running." : "Nothing is running.")
                + (progress.trim().isEmpty() ? "" : "\nProgress: " + progress.trim());
    }

    /** The tasks and stop marks in a voice-model reply, and the words left to speak. */
    private static JSONObject handoff(String reply) throws JSONException {
        JSONArray tasks = new JSONArray();
        boolean stop = false;
        Matcher m = MARK.matcher(reply);
        // Blank tasks are dropped but their marks are still removed from the spoken words.
        while (m.find()) {
            if (m.group(2) == null) stop = true;
            else if (!m.group(2).trim().isEmpty()) tasks.put(m.group(2).trim());
        }
        // replaceAll resets the matcher before replacing, so every mark is removed after the find
        // loop. "On it. [[task: book a table]] [[STOP]]" gives tasks ["book a table"], stop true
        // and spoken "On it.".
        String spoken = m.replaceAll(" ").replaceAll("\\s+", " ").trim();
        return new JSONObject().put("tasks", tasks).put("stop", stop).put("spoken", spoken);
    }

    /** The live-gpu server's answer; a failed state always carries a message. */
    private static JSONObject gpuState(int status, String body) throws JSONException {
        JSONObject o = null;
        try {
            // A null or empty body, or one that is not a JSON object, leaves o null.
            o = new JSONObject(body == null ? "" : body);
        } catch (JSONException unreadable) {
        }
        String state = o == null ? "failed" : o.optString("state").trim().toLowerCase(Locale.ROOT);
        String ws = o == null ? "" : o.optString("ws");
        // The message comes from "message", then from "error", and is "" when neither is present.
        String message = o == null ? "" : o.optString("message", o.optString("error"));
        // Status 0 means no reply was received and overrides anything in the body. An HTTP error
        // keeps the server's own message when it sent one.
        if (status == 0) {
            state = "failed";
            message = "I can't reach WELUX.";
        } else if (status >= 400) {
            state = "failed";
            if (message.isEmpty()) message = "WELUX answered " + status;
        } else if (o == null) {
            message = "Unreadable answer";
        } else if (!Arrays.asList("ready", "starting", "failed", "off").contains(state)) {
            state = "failed";
        } else if (state.equals("ready") && !ws.startsWith("wss://")) {
            state = "failed";
            message = "No secure voice address";
        }
        if (state.equals("failed") && message.isEmpty()) message = "The voice could not start";
        return new JSONObject().put("state", state).put("ws", ws).put("message", message)
                .put("etaS", o == null ? 0 : o.optInt("etaS"));
    }
}
