/*
 * Shares, under one lock, whether the activity is visible and a single task that the next
 * cardClosed() call runs once.
 */
package com.calvatro.app;

/** Whether the activity is visible, and a one-shot task to run when the card closes. */
final class AssistDiag {

    private AssistDiag() {}

    private static final Object LOCK = new Object();
    private static Runnable onCardClosed;
    private static boolean visible;

    static void activityVisible(boolean value) {
        synchronized (LOCK) { visible = value; }
    }

    static void onCardClosed(Runnable task) {
        synchronized (LOCK) { onCardClosed = task; }
    }

    /**
     * The task is taken and cleared under the lock but run outside it, so it runs at most once.
     */
    static void cardClosed() {
        Runnable task;
        synchronized (LOCK) {
            task = onCardClosed;
            onCardClosed = null;
        }
        if (task != null) task.run();
    }

    static boolean activityVisible() {
        synchronized (LOCK) { return visible; }
    }
}
