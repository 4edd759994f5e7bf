/*
 * Pure boolean rules: a turn is watched only while one is active and the app is hidden, and pickUp
 * is always the negation of that.
 */
package com.calvatro.app;

/**
 * Decides whether an agent turn needs watching while the app is out of sight,
 * and when to stand down. Pure logic, no Android types.
 */
final class TurnWatch {
    private TurnWatch() {}

    /** Whether a turn should be under watch right now: one is in flight and the app is not visible. */
    static boolean watching(boolean appVisible, boolean agentActive) {
        return !appVisible && agentActive;
    }

    /** Whether the app carries the turn itself, that is, it is not under watch. */
    static boolean pickUp(boolean appVisible, boolean agentActive) {
        // True whenever the app is visible or no turn is active.
        return !watching(appVisible, agentActive);
    }

    /** True once there is no turn left to carry. */
    static boolean watchEnded(boolean nowActive) {
        return !nowActive;
    }
}
