/*
 * Live mode's instant voice: a realtime speech model that the WELUX service runs on a GPU and
 * serves over a WebSocket. start connects and sends LiveTalk's session update with the prompt;
 * the microphone then streams 24 kHz 16-bit PCM up as input_audio_buffer.append events and the
 * model's audio deltas play on the call stream. instructions and say send LiveTalk's messages as
 * they are; hush cancels the current answer; close releases microphone, speaker and socket, and
 * no callback follows it.
 */
package com.calvatro.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Base64;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

/** The GPU voice of Live mode, over a WebSocket. */
final class LiveGpu {

    interface Back {
        void onReady();
        void onUserWords(String words);
        void onReply(String text);
        void onSpeaking(boolean on);
        void onEnded(String reason);
    }

    private static final int RATE = 24000;
    private final Context app;
    private final Back back;
    private volatile boolean closed;
    private volatile boolean ready;
    private volatile boolean speaking;
    private WebSocketClient socket;
    private AudioTrack speaker;
    private Thread mic;

    LiveGpu(Context app, Back back) {
        this.app = app;
        this.back = back;
    }

    /** Connects in the background; the main thread never waits. */
    void start(String wsUrl, final String prompt) {
        try {
            socket = new WebSocketClient(new URI(wsUrl)) {
                @Override public void onOpen(ServerHandshake handshake) {
                    send(LiveTalk.gpuSessionUpdate(prompt));
                    openAudio();
                }
                @Override public void onMessage(String message) { event(message); }
                @Override public void onClose(int code, String reason, boolean remote) {
                    end("closed " + code + (reason == null || reason.isEmpty() ? "" : ": " + reason));
                }
                @Override public void onError(Exception e) { end("failed: " + e.getMessage()); }
            };
            socket.setConnectionLostTimeout(20);
            socket.connect();
        } catch (Exception e) {
            end("failed: " + e.getMessage());
        }
    }

    void instructions(String prompt) { send(LiveTalk.gpuSessionUpdate(prompt)); }

    void say(String text) { send(LiveTalk.gpuSay(text)); }

    /** Stops the current answer now, on the phone and on the server. */
    void hush() {
        send("{\"type\":\"response.cancel\"}");
        AudioTrack s = speaker;
        if (s != null) try { s.pause(); s.flush(); s.play(); } catch (Exception ignored) { }
        speaking(false);
    }

    void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
        }
        Thread m = mic;
        if (m != null) m.interrupt();
        AudioTrack s = speaker;
        speaker = null;
        if (s != null) try { s.release(); } catch (Exception ignored) { }
        WebSocketClient w = socket;
        if (w != null) try { w.close(); } catch (Exception ignored) { }
    }

    private void end(String reason) {
        if (closed) return;
        close();
        back.onEnded(reason);
    }

    private void send(String message) {
        WebSocketClient w = socket;
        if (closed || w == null || !w.isOpen() || message == null) return;
        try { w.send(message); } catch (Exception ignored) { }
    }

    /** One server event, in the realtime API's shape. */
    private void event(String message) {
        if (closed) return;
        try {
            JSONObject e = new JSONObject(message);
            switch (e.optString("type")) {
                case "session.updated":
                    if (!ready) { ready = true; back.onReady(); }
                    break;
                case "response.audio.delta": {
                    byte[] pcm = Base64.decode(e.optString("delta"), Base64.DEFAULT);
                    AudioTrack s = speaker;
                    if (s != null) { speaking(true); s.write(pcm, 0, pcm.length); }
                    break;
                }
                case "response.audio.done":
                case "response.done":
                    speaking(false);
                    break;
                case "input_audio_buffer.speech_started":
                    // The user talks over the model: the rest of its answer is dropped.
                    if (speaking) hush();
                    break;
                case "conversation.item.input_audio_transcription.completed":
                    if (!e.optString("transcript").trim().isEmpty()) back.onUserWords(e.optString("transcript").trim());
                    break;
                case "response.audio_transcript.done":
                    back.onReply(e.optString("transcript"));
                    break;
                case "error":
                    android.util.Log.w("WELUXLive", "gpu error: " + e.optJSONObject("error"));
                    break;
                default:
                    break;
            }
        } catch (Exception ignored) {
            // An unreadable event is skipped.
        }
    }

    private void speaking(boolean on) {
        if (speaking == on || closed) return;
        speaking = on;
        back.onSpeaking(on);
    }

    /** The speaker on the call stream, and a microphone thread streaming up. */
    private void openAudio() {
        try {
            int out = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            AudioTrack s = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
                .setBufferSizeInBytes(Math.max(out, RATE)).setTransferMode(AudioTrack.MODE_STREAM).build();
            s.play();
            speaker = s;
        } catch (Exception e) {
            end("no speaker: " + e.getMessage());
            return;
        }
        mic = new Thread(() -> {
            AudioRecord r = null;
            try {
                int in = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                r = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(in, RATE));
                r.startRecording();
                byte[] frame = new byte[RATE / 50 * 2]; // 20 ms
                while (!closed && !Thread.currentThread().isInterrupted()) {
                    int n = r.read(frame, 0, frame.length);
                    if (n < 0) { end("microphone failed: " + n); break; }
                    if (n > 0) send(new JSONObject().put("type", "input_audio_buffer.append")
                        .put("audio", Base64.encodeToString(frame, 0, n, Base64.NO_WRAP)).toString());
                }
            } catch (Exception e) {
                end("microphone failed: " + e.getMessage());
            } finally {
                if (r != null) try { r.stop(); r.release(); } catch (Exception ignored) { }
            }
        }, "lux-live-gpu-mic");
        mic.start();
    }
}
