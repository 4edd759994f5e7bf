/*
 * Pure static decisions for the walkie-talkie surface: the caller passes the current listening and
 * talking flags and gets back labels, hints, bar heights and tap or hold outcomes. Nothing is
 * stored, so the same inputs always give the same answer.
 */
package com.calvatro.app;

/**
 * The model of the Assist walkie-talkie: the labels, hints and bar heights
 * the surface shows, and the tap and hold decisions, as pure functions of
 * the mic state.
 */
final class AssistWalkie {

    private AssistWalkie() {
    }

    /** A tap on the microphone sends while the mic is listening. */
    static boolean tapSends(boolean listening) {
        // Returns the listening flag unchanged.
        return listening;
    }

    /** What a tap on the microphone reads as. */
    static String tapLabel(boolean listening) {
        return micLabel(listening, false);
    }

    /** The accessible label of the microphone in each state. */
    static String micLabel(boolean listening, boolean talking) {
        // Listening is checked before talking, so a mic that listens during speech reads as
        // listening.
        return listening ? "Listening. Tap to send."
                : talking ? "Talking. Tap the microphone to interrupt."
                : "Talk to WELUX Bot";
    }

    /* ----- The Assist UI decisions, as pure functions ----- */

    /** bars in the listening indicator */
    static final int BARS = 5;
    /** the tallest bar, in dp */
    static final int BAR_MAX_DP = 22;
    /** the square box of the wave, in dp */
    static final int BOX_WAVE_DP = 26;

    /**
     * How tall each listening bar is for the current level. Symmetric about
     * the centre; a floor keeps the bars visible in silence.
     */
    static float[] bars(float latest) {
        return bars(latest, BARS);
    }

    static float[] bars(float latest, int count) {
        // A count of zero or less yields an empty array.
        if (count < 1) return new float[0];
        latest = Math.max(0f, Math.min(1f, latest));
        float[] heights = new float[count];
        if (count == 1) {
            // A single bar runs from the 0.12 floor in silence to 1.0 at full level.
            heights[0] = 0.12f + 0.88f * latest;
            return heights;
        }
        float center = (count - 1) / 2f;
        for (int i = 0; i < count; i++) {
            // Shape is 1 at the centre and 0 at the ends. Example with count 5 and latest 1:
            // heights 0.34, 0.67, 1.0, 0.67, 0.34. With latest 0, every bar sits at 0.12.
            float shape = 1f - Math.abs(i - center) / center;
            heights[i] = 0.12f + 0.88f * (latest * (0.25f + 0.75f * shape));
        }
        return heights;
    }

    /** The hint that tells you what a tap on the mic does now. */
    static String hint(boolean listening, boolean talking) {
        // Here talking outranks listening, the reverse of micLabel.
        return talking ? "Talking — tap the microphone to interrupt"
                : listening ? "Listening… tap to send" : "";
    }

    /* ----- the strip ----- */

    /** What the strip shows beside the microphone: the live words while
     *  listening, the hint while listening or talking, otherwise the given
     *  strip text. */
    static String stripWords(String words, String stripHint,
            boolean listening, boolean talking) {
        // Live words replace the hint only when there are some; an empty transcript falls back to
        // the hint.
        if (listening && words != null && !words.isEmpty()) return words;
        if (listening || talking) return hint(listening, talking);
        return stripHint == null ? "" : stripHint;
    }

    /** The strip's placeholder. */
    static String stripHint() {
        return "Ask WELUX Bot…";
    }

    /** Whether the plain strip shows: only while the mic neither listens nor talks. */
    static boolean strip(boolean listening, boolean talking) {
        // The exact opposite of the listening-or-talking case in stripWords.
        return !listening && !talking;
    }

    /** The accessible name of the send button. */
    static String stripSendLabel(boolean listening) {
        return listening ? "Send these words into a new chat"
                : "Type something to send";
    }

    /** A press at least this long counts as a hold rather than a tap. */
    static final long HOLD_MIN_MS = 350;

    /** Grace after the finger lifts before the turn is closed. */
    static final long RELEASE_GRACE_MS = 1500;

    /** A listening mic with this much silence fades. */
    static final long IDLE_SILENCE_MS = 6_000;

    /** Idle patience of a tapped mic. */
    static final long TAPPED_IDLE_MS = 10_000;

    /** Silence after the last words that ends the turn. */
    static final long END_SILENCE_MS = 900;

    /**
     * Decides whether an open listening mic may fade now: only while
     * listening, not while talking, and after IDLE_SILENCE_MS of silence.
     */
    static boolean fadesOnSilence(boolean listening, boolean talking,
            long sincePcmMs) {
        if (!listening) return false;                       // nothing is open
        if (talking) return false;                          // the voice is the signal
        return sincePcmMs >= IDLE_SILENCE_MS;
    }

    /** Whether a press lasted long enough to be a hold. */
    static boolean isHold(long heldMs) { return heldMs >= HOLD_MIN_MS; }

    /**
     * Whether raising the mic begins a new chat: only while listening, not
     * talking, not ended, and with the last flag unset.
     */
    static boolean raiseBeginsNewChat(boolean listening, boolean talking,
            boolean ended, boolean held) {
        // Example: listening true, talking false, ended false and held false is the only
        // combination that returns true.
        if (!listening) return false;
        if (talking) return false;
        if (ended || held) return false;
        return true;
    }
}
