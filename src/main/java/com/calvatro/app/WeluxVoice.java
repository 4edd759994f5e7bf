/*
 * The WELUX service's voice. say queues a line and replace speaks one at once; a worker thread
 * sends each line with the chosen voice to the service, which answers with WAV sound that an
 * AudioTrack plays on the assistant or the call stream. A line the service cannot speak (no
 * connection, signed out, no sound) goes back through Back.unspoken for the phone's own
 * TextToSpeech. onSpeaking is reported on the main thread; stop drops everything and leaves
 * that report to the caller.
 */
package com.calvatro.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

/** Speaks replies through the WELUX service's voice. */
final class WeluxVoice {

    interface Back {
        void onSpeaking(boolean on);
        void unspoken(String text);
    }

    private final Back back;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private volatile String voice = "";
    private volatile boolean call;
    /** Bumped by stop, so a line fetched or playing from before the stop is dropped. */
    private volatile int generation;
    private volatile boolean busy;
    private volatile AudioTrack track;
    private Thread worker;

    WeluxVoice(Back back) { this.back = back; }

    void voice(String name) { voice = name == null ? "" : name; }

    void forCall(boolean on) { call = on; }

    boolean speaking() { return busy || !lines.isEmpty(); }

    synchronized void say(String text) {
        if (text == null || text.trim().isEmpty()) return;
        lines.add(text);
        if (worker == null) {
            worker = new Thread(this::speakLines, "welux-voice");
            worker.setDaemon(true);
            worker.start();
        }
    }

    synchronized void replace(String text) {
        stop();
        say(text);
    }

    void stop() {
        generation++;
        lines.clear();
        AudioTrack t = track;
        if (t != null) try { t.pause(); t.flush(); } catch (Exception ignored) { }
    }

    private void speakLines() {
        while (true) {
            String text;
            try { text = lines.take(); } catch (InterruptedException e) { return; }
            int gen = generation;
            busy = true;
            byte[] wav = fetch(text);
            if (gen != generation) { busy = false; continue; }
            if (wav == null || !play(wav, gen)) {
                busy = false;
                if (gen == generation) back.unspoken(text);
                continue;
            }
            busy = false;
            // The end is reported once the queue has run dry, unless a stop already said so.
            if (gen == generation && lines.isEmpty()) main.post(() -> back.onSpeaking(false));
        }
    }

    /** The service's WAV for one line, or null. */
    private byte[] fetch(String text) {
        try {
            Context c = WeluxApp.context();
            String base = c == null ? LuxSession.DEFAULT_BASE : LuxSession.base(c);
            HttpURLConnection h = (HttpURLConnection) new URL(base.replaceAll("/+$", "") + "/api/phone/voice").openConnection();
            try {
                h.setRequestMethod("POST");
                h.setConnectTimeout(8_000);
                h.setReadTimeout(30_000);
                h.setDoOutput(true);
                h.setRequestProperty("User-Agent", "WELUX-Android-Assistant");
                h.setRequestProperty("Content-Type", "application/json");
                h.setRequestProperty("Accept", "audio/wav");
                String cookie = c == null ? "" : WeluxCookies.header(c);
                if (!cookie.isEmpty()) h.setRequestProperty("Cookie", cookie);
                try (OutputStream o = h.getOutputStream()) {
                    o.write(new JSONObject().put("text", text).put("voice", voice).toString().getBytes("UTF-8"));
                }
                if (h.getResponseCode() != 200) return null;
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                try (InputStream in = h.getInputStream()) {
                    byte[] b = new byte[16 * 1024];
                    int n;
                    while ((n = in.read(b)) > 0) buf.write(b, 0, n);
                }
                return buf.toByteArray();
            } finally {
                h.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Plays 16-bit PCM WAV to its end or until a stop; false when it is not such a WAV. */
    private boolean play(byte[] wav, int gen) {
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        if (wav.length < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) return false; // "RIFF", "WAVE"
        int rate = 0, channels = 0, bits = 0, at = 12;
        while (at + 8 <= wav.length) {
            int id = b.getInt(at), size = b.getInt(at + 4), from = at + 8;
            if (id == 0x20746d66 && size >= 16) { // "fmt "
                channels = b.getShort(from + 2);
                rate = b.getInt(from + 4);
                bits = b.getShort(from + 14);
            } else if (id == 0x61746164 && rate > 0 && bits == 16 && channels > 0) { // "data"
                return pcm(wav, from, Math.min(size, wav.length - from), rate, channels, gen);
            }
            at = from + size + (size & 1);
        }
        return false;
    }

    private boolean pcm(byte[] wav, int from, int length, int rate, int channels, int gen) {
        AudioTrack t = null;
        try {
            int mask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            t = new AudioTrack.Builder()
                .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(call ? AudioAttributes.USAGE_VOICE_COMMUNICATION : AudioAttributes.USAGE_ASSISTANT)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(new AudioFormat.Builder().setSampleRate(rate)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(mask).build())
                .setBufferSizeInBytes(Math.max(AudioTrack.getMinBufferSize(rate, mask, AudioFormat.ENCODING_PCM_16BIT), 4096))
                .setTransferMode(AudioTrack.MODE_STREAM).build();
            track = t;
            t.play();
            main.post(() -> { if (gen == generation) back.onSpeaking(true); });
            for (int at = from; at < from + length && gen == generation; at += 8192)
                t.write(wav, at, Math.min(8192, from + length - at));
            // Writing returns once the sound is buffered: wait out what is still to be heard.
            long end = System.currentTimeMillis() + 1000L * length / (2L * channels * rate) + 500;
            int frames = length / (2 * channels);
            while (gen == generation && t.getPlaybackHeadPosition() < frames && System.currentTimeMillis() < end)
                Thread.sleep(20);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            track = null;
            if (t != null) try { t.stop(); t.release(); } catch (Exception ignored) { }
        }
    }
}
