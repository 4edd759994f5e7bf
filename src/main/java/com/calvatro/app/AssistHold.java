/*
 * Judges presses of a hardware button for push-to-talk. One shared instance records when a press
 * starts, whether speech was heard and whether the press was spent, and up() turns that into SEND
 * or QUIET. press() and release() drive that instance with the current time and pass new presses
 * and judged releases to the one registered listener. spoke() and faded() mark the press in
 * between, and forget() drops it without telling anyone.
 */
package com.calvatro.app;

import android.view.KeyEvent;

/** Tracks a press of the hardware button and judges what it means when let go. */
final class AssistHold {

    /** Nothing happened. */
    static final int NOTHING = 0;

    /** A new press has started. */
    static final int OPEN = 1;

    /** The press should be sent. */
    static final int SEND = 2;

    /** The press sends nothing. */
    static final int QUIET = 3;

    /**
     * Both calls run on whatever thread called press() or release(); any exception they throw is
     * swallowed.
     */
    interface Listener {
        void onButtonDown();
        void onButtonUp(int result);
    }

    /**
     * The one press tracker that every static method shares.
     */
    private static final AssistHold BUTTON = new AssistHold();
    private static Listener listener;

    private boolean down;
    private long downAt;
    private boolean heard;
    private boolean spent;

    /**
     * Note that the button has been pressed, and remember when. A press that is already
     * down is not pressed again.
     *
     * @param now the time the button went down, in milliseconds
     * @return OPEN when a new press started, otherwise NOTHING
     */
    int down(long now) {
        // Repeated downs, such as key auto-repeat while held, are ignored until up() ends the
        // press.
        if (down) return NOTHING;
        down = true;
        downAt = now;
        heard = false;
        spent = false;
        return OPEN;
    }

    /**
     * Mark the current press as spent, so that it sends nothing when let go.
     *
     * @return NOTHING
     */
    int fade() {
        // Also clears heard, so speech earlier in a spent press cannot turn it into a SEND.
        if (!down) return NOTHING;

        heard = false;
        spent = true;

        return NOTHING;
    }

    /**
     * Note that speech was heard during the current press, so that it is sent however short.
     *
     * @return NOTHING
     */
    int heard() {
        if (!down) return NOTHING;

        heard = true;

        return NOTHING;
    }

    /**
     * Note that the button has been let go, and judge the press as a whole.
     *
     * @param now the time the button came up, in milliseconds
     * @return SEND when the press is worth sending, NOTHING when no button was down at all,
     *     and QUIET otherwise
     */
    int up(long now) {
        // With no press in progress, for example after forget(), a release reports NOTHING and the
        // listener is never called.
        if (!down) return NOTHING;
        down = false;

        long heldMs = now - downAt;
        downAt = 0L;

        boolean spoke = heard;
        boolean wasSpent = spent;

        heard = false;
        spent = false;

        // Spent wins over everything: a spent press that heard speech and lasted a second is still
        // QUIET.
        if (wasSpent) return QUIET;
        if (sends(heldMs, spoke)) return SEND;

        return QUIET;
    }

    /**
     * Say whether the button is being held down.
     *
     * @return true while a press is in progress
     */
    boolean isDown() {
        return down;
    }

    /**
     * Say what to show for the current listening state.
     *
     * @param listening true while listening
     * @return the phrase to put on screen
     */
    static String hint(boolean listening) {
        if (listening) return "Listening… release to send";

        return "Hold the microphone to talk";
    }

    /**
     * Set the listener that is told about presses and releases.
     *
     * @param watcher the listener
     */
    static void watch(Listener watcher) {
        listener = watcher;
    }

    /**
     * Stop telling this listener anything, if it is the current one.
     *
     * @param watcher the listener that is going away
     */
    static void unwatch(Listener watcher) {
        // Only clears when this listener is still the one set, so a newer listener registered in
        // between is kept.
        if (listener == watcher) listener = null;
    }

    /**
     * Pass a new press of the button on to the listener, if there is one.
     *
     * @see #down
     */
    static void press() {
        // Only a fresh press reaches the listener, so a held key that repeats gives one
        // onButtonDown.
        if (BUTTON.down(System.currentTimeMillis()) != OPEN) return;

        // Read once into a local, so the null check and the call use the same listener even if
        // watch() or unwatch() changes the field meanwhile.
        Listener watcher = listener;
        if (watcher == null) return;

        try { watcher.onButtonDown(); } catch (Throwable ignored) {}
    }

    /**
     * Pass the judged release on to the listener, if there is one.
     *
     * @see #up
     */
    static void release() {
        int action = BUTTON.up(System.currentTimeMillis());
        if (action == NOTHING) return;

        Listener watcher = listener;
        if (watcher == null) return;

        try { watcher.onButtonUp(action); } catch (Throwable ignored) {}
    }

    /** Note that speech was heard while the button is held. */
    static void spoke() {
        BUTTON.heard();
    }

    /** Mark the press in progress as spent. */
    static void faded() {
        BUTTON.fade();
    }

    /**
     * Say whether the button is being held down right now.
     *
     * @return true while a press is in progress
     */
    static boolean held() {
        return BUTTON.isDown();
    }

    /**
     * Forget a press in progress.
     */
    static void forget() {
        // Resets the fields directly, so the next release() sees no press and reports nothing.
        BUTTON.down = false;
        BUTTON.downAt = 0L;
        BUTTON.heard = false;
        BUTTON.spent = false;
    }

    /**
     * Say whether the chat interface may be shown.
     *
     * @param hidden true when it is hidden
     * @return true when the card may be put up
     */
    static boolean chatInterface(boolean hidden) {
        return !hidden;
    }

    /**
     * Say whether a key code is one of the buttons that drive the assistant.
     *
     * @param keyCode the key event's key code, from KeyEvent
     * @return true for those buttons
     */
    static boolean isButton(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_POWER
                || keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                || keyCode == KeyEvent.KEYCODE_ASSIST
                || keyCode == KeyEvent.KEYCODE_VOICE_ASSIST;
    }

    /**
     * Say whether a press should be sent.
     *
     * @param millis how long the button was held, in milliseconds
     * @param heard whether speech was heard while it was held
     * @return true when the press should be sent
     */
    static boolean sends(long millis, boolean heard) {
        // Speech makes any press worth sending; otherwise the threshold is 350 ms. So 200 ms
        // without speech is QUIET, while 200 ms with speech, or 400 ms without, is SEND.
        if (heard) return true;

        return millis >= 350;
    }
}
