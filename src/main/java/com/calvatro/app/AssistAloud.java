/*
 * Whether an answer is read aloud: the medium being read is the medium that sent, so a spoken
 * request is answered aloud when the speak-answers setting allows it, and a typed one is not.
 */
package com.calvatro.app;

import android.content.Context;

/** Decides whether the assistant speaks its answer. */
final class AssistAloud {
    private AssistAloud() {}

    /** The request came by the microphone. */
    static boolean afterMicrophoneTap() {
        return speaks(true);
    }

    /** The request was typed. */
    static boolean afterTyping() {
        return speaks(false);
    }

    /** Spoken requests are answered aloud unless the speak-answers setting is off. */
    static boolean speaks(boolean byVoice) {
        Context ctx = WeluxApp.context();
        if (ctx == null) return byVoice;
        return byVoice && LuxSession.settings(ctx).getBoolean(LuxSession.KEY_SPEAK, true);
    }
}
