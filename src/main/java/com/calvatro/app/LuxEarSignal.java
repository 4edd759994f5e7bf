/*
 * Turns a stream of per-frame RMS values into turn decisions. It learns a noise floor from the
 * quietest frame of its first 260 ms, reports STARTED when a frame beats 2.5× the floor, ENDED
 * after endSilenceMs below that bar, and NOTHING when no start comes within nothingAfterMs. feed()
 * expects frames in time order: the first call fixes openedAt, and a fresh instance starts both
 * the clock and the floor over.
 */
package com.calvatro.app;

final class LuxEarSignal {
    enum Step { KEEP, STARTED, ENDED, NOTHING }

    /**
     * Example: at floor 0.006, something means above 0.0096 and speech means above 0.015.
     */
    static final double FLOOR = 0.006, SPEECH_ABOVE = 2.5, SOMETHING_ABOVE = 1.6;
    static final long END_SILENCE_MS = LuxEar.END_SILENCE_MS;
    static final long NOTHING_MS = LuxEar.NOTHING_SAID_MS;
    static final long PRE_ROLL_MS = LuxEar.PRE_ROLL_MS;
    // How much of the first moments is allowed to decide what "quiet" means.
    static final long FLOOR_WINDOW_MS = 260;
    static final double FLOOR_CEILING = 0.1;

    private final long nothingAfterMs, endSilenceMs;
    private long openedAt = -1, quietSince, speechFrom;
    private boolean speech, something;
    private double floor = FLOOR, quietest = -1;

    LuxEarSignal(boolean nothingSaid, long endSilenceMs) { this(nothingSaid ? NOTHING_MS : 0, endSilenceMs); }
    LuxEarSignal(long nothingSaidMs, long endSilenceMs) {
        this.nothingAfterMs = nothingSaidMs;
        this.endSilenceMs = Math.max(300, endSilenceMs);
    }

    boolean speech() { return speech; }
    boolean heardSomething() { return something; }
    double floor() { return floor; }

    Step feed(double amplitude, long nowMs) {
        if (openedAt < 0) openedAt = nowMs;
        if (!speech) {
            if (nowMs - openedAt < FLOOR_WINDOW_MS) {
                // Learn the room from the quietest frame of the opening window.
                quietest = quietest < 0 ? amplitude : Math.min(quietest, amplitude);
                // Example: quietest 0.004 gives 0.0048, raised to 0.006; quietest 0.1 gives 0.12,
                // capped at 0.1, so speech then needs more than 0.25.
                floor = Math.max(FLOOR, Math.min(FLOOR_CEILING, quietest * 1.2));
            } else if (amplitude * 1.2 < floor) {
                // A quieter frame lowers the floor at once.
                floor = Math.max(FLOOR, amplitude * 1.2);
            }
            if (amplitude > floor * SOMETHING_ABOVE) something = true;
            if (amplitude > floor * SPEECH_ABOVE) { speech = true; speechFrom = nowMs; quietSince = 0; return Step.STARTED; }
            // Repeats on every later frame until speech; 0 disables it.
            if (nothingAfterMs > 0 && nowMs - openedAt >= nothingAfterMs) return Step.NOTHING;
            return Step.KEEP;
        }
        if (amplitude < Math.max(FLOOR, floor) * SPEECH_ABOVE) {
            if (quietSince == 0) quietSince = nowMs;
            // quietSince of 0 marks the last frame as loud; any loud frame resets the silence
            // count.
            if (nowMs - quietSince >= endSilenceMs) return Step.ENDED;
        } else quietSince = 0;
        return Step.KEEP;
    }

    long spokenFor(long nowMs) { return speech ? nowMs - speechFrom : 0; }
    static int preRollBytes() { return (int) (RATE * PRE_ROLL_MS / 1000 * 2); }
    private static final int RATE = LuxEar.RATE;
}
