/*
 * The speech recogniser the assistant service names (xml/recognition_service). It hears through
 * LuxEar, the app's own ear, and hands back what WELUX transcribed.
 */
package com.calvatro.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.Collections;

/** Named by xml/voice_interaction_service as the recognition service. */
public class LuxPressRecognizer extends RecognitionService {
    /**
     * The listener for the current request; a new start replaces it, and a cancel closes it and
     * sets the field to null.
     */
    private LuxEar ear;

    @Override
    protected void onStartListening(Intent intent, Callback callback) {
        // Any listener left from an earlier start is closed before the new one is made, so only
        // the newest one is held.
        if (ear != null) ear.close();
        // Each LuxEar callback becomes the matching RecognitionService.Callback call, and every
        // call goes through tell.
        ear = new LuxEar(this, new LuxEar.Back() {
            public void onListening() { tell(() -> callback.readyForSpeech(new Bundle())); }
            public void onEnded() { tell(callback::endOfSpeech); }
            public void onNothingSaid() { tell(() -> callback.error(SpeechRecognizer.ERROR_SPEECH_TIMEOUT)); }
            // The level is multiplied by ten before it is reported, so 0.5 is passed on as 5.
            public void onLevel(float level) { tell(() -> callback.rmsChanged(level * 10f)); }
            public void onUnavailable(String reason) {
                // "audio-capture" maps to ERROR_AUDIO and "signed-out" maps to
                // ERROR_INSUFFICIENT_PERMISSIONS. Any other reason, null included, maps to
                // ERROR_NETWORK, because equals is called on the literal.
                int code = "audio-capture".equals(reason) ? SpeechRecognizer.ERROR_AUDIO
                    : "signed-out".equals(reason) ? SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS
                    : SpeechRecognizer.ERROR_NETWORK;
                tell(() -> callback.error(code));
            }
            public void onHeard(String text, boolean native_) {
                Bundle b = new Bundle();
                // The result list holds one candidate, the heard text, copied into an ArrayList
                // because putStringArrayList takes that type.
                b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList(text)));
                tell(() -> callback.results(b));
            }
        });
        ear.open(false);
    }

    @Override
    protected void onStopListening(Callback callback) { if (ear != null) ear.finish(); }

    @Override
    protected void onCancel(Callback callback) { if (ear != null) ear.close(); ear = null; }

    private interface Call { void run() throws RemoteException; }

    /** The caller may have gone; then there is no one to tell. */
    private static void tell(Call c) {
        // A RemoteException here is dropped, so the recogniser goes on.
        try { c.run(); } catch (RemoteException ignored) {}
    }
}
