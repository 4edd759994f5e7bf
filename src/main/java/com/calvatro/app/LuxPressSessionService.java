/*
 * Opens one session per assistant press. The session hands what the press saw to LuxSession: it
 * begins the press, passes on the screen's structure and its picture (or says none came), and
 * brings up the chat window as the assistant's activity. Keys pressed while the session is up are
 * the session's button; the press is over when the session goes.
 */
package com.calvatro.app;

import android.app.assist.AssistContent;
import android.app.assist.AssistStructure;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.service.voice.VoiceInteractionSession;
import android.service.voice.VoiceInteractionSessionService;
import android.view.KeyEvent;

/** Named by xml/voice_interaction_service as the session service. */
public class LuxPressSessionService extends VoiceInteractionSessionService {
    @Override
    public VoiceInteractionSession onNewSession(Bundle args) {
        return new Press(this);
    }

    /** One assistant press. */
    static final class Press extends VoiceInteractionSession {
        private final LuxSession lux;

        Press(Context context) {
            super(context);
            lux = LuxSession.get(context);
        }

        @Override
        public void onShow(Bundle args, int flags) {
            super.onShow(args, flags);
            lux.beginPress();
            // Without the assist flag no structure will come for this press.
            if ((flags & SHOW_WITH_ASSIST) == 0) lux.noPress();
            startAssistantActivity(new Intent(getContext(), LuxActivity.class));
            // The chat window is the face of the press; the session keeps no window of its own
            // once nothing more is coming.
            if ((flags & SHOW_WITH_SCREENSHOT) == 0) hide();
        }

        @Override
        public void onHandleAssist(Bundle data, AssistStructure structure, AssistContent content) {
            if (structure == null) lux.noPress(); else lux.pressed(structure);
        }

        @Override
        public void onHandleScreenshot(Bitmap shot) {
            lux.pressedShot(shot);
            hide();
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            lux.button(true);
            return super.onKeyDown(keyCode, event);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            lux.button(false);
            return super.onKeyUp(keyCode, event);
        }

        @Override
        public void onHide() {
            lux.button(false);
            super.onHide();
        }

        @Override
        public void onDestroy() {
            lux.pressOver();
            super.onDestroy();
        }
    }
}
