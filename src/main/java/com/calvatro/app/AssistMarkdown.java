/*
 * Converts chat markdown into drawable text plus styled ranges by sending it to WeluxCore
 * operations and unpacking the JSON replies into small immutable holders. `draw` asks the core to
 * resolve the text, while `drawn` parses a reply of the same shape that the caller already holds.
 * `blocks`, `copy` and `bareHost` forward other markdown operations unchanged. Null input
 * short-circuits every call without reaching the core, and empty input does too except in
 * `bareHost`.
 */
package com.calvatro.app;

/**
 * Decide how a piece of chat text is drawn.
 *
 * <p>The work is done by {@link WeluxCore}; this class only passes the text on
 * and reads the results back.</p>
 */
public final class AssistMarkdown {

    private AssistMarkdown() {}

    /** Span kinds. */
    public static final int BOLD = 1;
    public static final int ITALIC = 2;
    public static final int CODE = 3;
    public static final int HEAD = 4;
    public static final int LINK = 5;
    public static final int STRIKE = 6;

    /** One run to paint. {@code url} is null when the core gives none. */
    public static final class Span {
        /**
         * Offsets are whatever the core reports and are read with optInt, so a missing field reads
         * as 0. `kind` is not checked against the constants above.
         */
        public final int start, end, kind;
        public final String url;
        Span(int start, int end, int kind, String url) {
            this.start = start; this.end = end; this.kind = kind; this.url = url;
        }
    }

    /** What to show and where to paint it. */
    public static final class Drawn {
        public final String text;
        public final java.util.List<Span> spans;
        Drawn(String text, java.util.List<Span> spans) { this.text = text; this.spans = spans; }
    }

    /** Resolve markdown into the text that is drawn and where each run belongs. Never null. */
    public static Drawn draw(String md) {
        java.util.List<Span> spans = new java.util.ArrayList<>();
        if (md == null || md.isEmpty()) return new Drawn("", spans);
        org.json.JSONObject o = WeluxCore.object("markdown.draw", WeluxCore.args("text", md));
        org.json.JSONArray arr = o.optJSONArray("spans");
        // Putting the null check in the loop condition makes a missing or non-array "spans" yield
        // an empty list. Entries that are not objects are skipped rather than failing the whole
        // parse.
        for (int i = 0; arr != null && i < arr.length(); i++) {
            org.json.JSONObject s = arr.optJSONObject(i);
            if (s == null) continue;
            // isNull is tested first, so both an absent key and a JSON null give a null url.
            spans.add(new Span(s.optInt("start"), s.optInt("end"), s.optInt("kind"),
                    s.isNull("url") ? null : s.optString("url")));
        }
        // A missing "text" reads as an empty string, so the drawn text is never null.
        return new Drawn(o.optString("text"), spans);
    }

    /**
     * Read already resolved spans back into {@link Drawn}, without resolving
     * the text again. Never null.
     */
    public static Drawn drawn(org.json.JSONObject o) {
        java.util.List<Span> spans = new java.util.ArrayList<>();
        if (o == null) return new Drawn("", spans);
        // This parsing matches `draw`, so a stored reply and a freshly resolved one give the same
        // spans.
        org.json.JSONArray arr = o.optJSONArray("spans");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            org.json.JSONObject s = arr.optJSONObject(i);
            if (s == null) continue;
            spans.add(new Span(s.optInt("start"), s.optInt("end"), s.optInt("kind"),
                    s.isNull("url") ? null : s.optString("url")));
        }
        return new Drawn(o.optString("text"), spans);
    }

    /**
     * Group a turn's lines into the blocks a page lays out, as the core decides.
     *
     * @param fit passed to the core as the line fit
     */
    public static org.json.JSONArray blocks(String md, int fit) {
        // Empty or null text returns an empty array without calling the core.
        if (md == null || md.isEmpty()) return new org.json.JSONArray();
        return WeluxCore.array("markdown.blocks", WeluxCore.args("text", md, "fit", fit));
    }

    /** The text to copy for a piece of markdown, as the core resolves it. */
    public static String copy(String md) {
        if (md == null || md.isEmpty()) return "";
        return WeluxCore.op("markdown.copy", WeluxCore.args("text", md));
    }

    /** The drawn text only. Never null. */
    public static String plain(String md) {
        // Goes through a full `draw` round trip to the core and discards the spans.
        return draw(md).text;
    }

    /** Whether the core treats a token as a bare host worth underlining. */
    static boolean bareHost(String token) {
        // Null returns false without a core call; an empty string is still passed through.
        return token != null && WeluxCore.yes("markdown.bareHost", WeluxCore.args("host", token));
    }

}
