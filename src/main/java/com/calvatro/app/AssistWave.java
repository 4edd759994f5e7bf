/*
 * A fixed ring buffer of clamped voice levels that push fills and clear empties. shape reads the
 * newest entries back, oldest first, as bar heights. Once the ring is full, new entries overwrite
 * the oldest slot.
 */
package com.calvatro.app;

/**
 * The listening wave as a model: a bounded ring of recent voice levels,
 * read out as bar heights.
 */
final class AssistWave {

    /** The default bar count of shape(). */
    static final int BARS = 34;

    /** The default ring capacity, in measurements. */
    static final int HISTORY = 96;

    /** the height of a silent bar */
    static final float FLOOR = 0.08f;

    private final float[] levels;    // ring of levels: 0.00 quiet -> 1.00 full
    private int next;           // the slot the newest measurement lands in
    private int filled;         // measurements written, capped at the capacity

    AssistWave() {
        this(HISTORY);
    }

    AssistWave(int capacity) {
        // A capacity below 1 is raised to 1, so the modulo in push never divides by zero.
        this.levels = new float[Math.max(1, capacity)];
    }

    /**
     * One measurement in.
     *
     * @param level one measurement, clamped to 0..1
     */
    void push(float level) {
        levels[next] = clamp(level);
        // Wraps to slot 0 after the last slot; filled stops growing at the capacity.
        next = (next + 1) % levels.length;
        if (filled < levels.length) filled++;
    }

    /** Empties the ring. */
    void clear() {
        for (int i = 0; i < levels.length; i++) levels[i] = 0f;
        next = 0;
        filled = 0;
    }

    /** @return how many measurements the ring holds, from 0 to its capacity */
    int measurements() {
        return filled;
    }

    /** @return the loudest level currently in the ring */
    float loudest() {
        float loudest = 0f;
        // Before the ring wraps, slots 0 to filled-1 are exactly the written ones; after it wraps,
        // every slot is scanned.
        for (int i = 0; i < filled; i++) {
            float level = clamp(levels[i]);
            if (level > loudest) loudest = level;
        }
        return loudest;
    }

    /** The shape with BARS bars. */
    float[] shape() {
        return shape(BARS);
    }

    /**
     * The most recent measurements as bar heights, the newest last. Bars
     * with no measurement sit at the floor.
     *
     * @param bars how many bars to draw
     * @return heights, each from FLOOR to 1.0
     */
    float[] shape(int bars) {
        if (bars < 1) return new float[0];
        float[] out = new float[bars];
        // Example: 34 bars with 10 measurements puts data in bars 24 to 33, and bars 0 to 23 stay
        // at FLOOR.
        int samples = Math.min(filled, bars); // shown bars never imply more
        for (int i = 0; i < bars; i++) {
            int age = bars - i;                 // bar 0 is the oldest shown, bar bars-1 the newest
            float level = 0f;
            if (age <= samples) { // only measurements the recorder actually holds
                // Example with capacity 96: next 3 and age 5 gives slot -2, wrapped to 94, the
                // fifth-newest entry.
                int slot = next - age;
                while (slot < 0) slot += levels.length;
                level = clamp(levels[slot % levels.length]);
            }
            // silence lands at FLOOR, the loudest bar at 1.0
            out[i] = FLOOR + (1f - FLOOR) * level;
        }
        return out;
    }

    private static float clamp(float level) {
        if (Float.isNaN(level)) return 0f;
        if (level < 0f) return 0f;
        if (level > 1f) return 1f;
        return level;
    }
}
