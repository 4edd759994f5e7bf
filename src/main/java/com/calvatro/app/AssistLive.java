/*
 * Merges successive speech-recogniser results into one immutable caption value, so a view can
 * simply redraw from whatever `heard` returns.
 */
package com.calvatro.app;

/**
 * What the caption shows while speech is being heard.
 *
 * <p>The recogniser reports fragments before it knows them. A final always
 * wins, and a partial never replaces a final already shown.</p>
 *
 * Plain Java, with no Android classes.
 */
public final class AssistLive {

    private AssistLive() {}

    /** The caption to draw, and whether it is still being decided. */
    public static final class Words {
        public final String text;
        /** True once the recogniser has committed to this text. */
        public final boolean settled;
        Words(String text, boolean settled) {
            this.text = text;
            this.settled = settled;
        }
    }

    /**
     * A shared empty, unsettled caption, returned in place of null so callers can read `text`
     * without a check.
     */
    public static final Words NONE = new Words("", false);

    /**
     * Fold the words just heard into what is on screen.
     *
     * <p>Empty input keeps the current caption; a partial is dropped once a
     * final is shown.</p>
     */
    public static Words heard(Words current, String spoken, boolean settled) {
        // Null and whitespace-only input are treated alike, so a blank fragment never clears or
        // downgrades a caption.
        String heard = spoken == null ? "" : spoken.trim();
        if (heard.isEmpty()) {
            return current == null ? NONE : current;
        }
        if (settled) return new Words(heard, true);
        // A settled caption stays until another settled text arrives. A final "hello there"
        // followed by the partial "hello th" returns the final unchanged.
        if (current != null && current.settled) return current;
        return new Words(heard, false);
    }

    /** The text to put on the caption, whatever its state. */
    public static String words(Words w) { return w == null ? "" : w.text; }
}
