/*
 * Captures 16 kHz mono PCM from the microphone on a background thread, hands each 20 ms frame's
 * loudness to a LuxEarSignal that decides when speech starts and ends, and posts the resulting
 * clip, wrapped as a WAV, over HTTP for transcription. open() builds the AudioRecord and starts
 * capture(), which owns the read loop, the pre-roll and head buffers, and three main-thread
 * timers. close(), finishNothing() and the loop's own exit all go through release() and
 * clearTimers(). Every outcome reaches the Back callbacks through the main-thread Handler, while
 * the network round trip runs on its own thread. A capture ended by close() reports nothing,
 * because closing is checked before any result is posted.
 */
package com.calvatro.app;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/**
 * LuxEar — the native microphone body.
 *
 * Opens the microphone, decides locally (through {@link LuxEarSignal}) when a turn starts
 * and ends, and sends the captured clip as a WAV to {@code /api/phone/hear} for
 * transcription. Nothing here writes the audio to disk.
 *
 * When a reply is playing ({@link #talkingOver}), loud consecutive frames are treated as
 * somebody talking over it (barge-in); quieter onsets are taken as echo of the reply.
 */
final class LuxEar {

    /** The only callbacks that matter. All of them land on the main thread. */
    interface Back {
        /** The microphone is ours and running. */
        void onListening();
        /** Speech has ended; the clip is being transcribed. */
        void onEnded();
        /** There was nothing to listen to. The mic is closed. */
        void onNothingSaid();
        /** LUX transcribed something intelligible. Hand it to the agent or the page. */
        void onHeard(String text, boolean native_);
        /** The microphone is not ours to have, or the transcription road collapsed.
         *  {@code reason} is one word. */
        void onUnavailable(String reason);
        /** Somebody is talking over the reply. */
        default void onBargeIn() { }
        /** A loudness for the bubble's meter, 0..1. */
        void onLevel(float level);
    }

    // ------------------------------------------------------------------ protocol

    static final int RATE = 16000;
    /**
     * Each frame is 640 bytes, so there are 50 frames a second.
     */
    static final int FRAME = 320;                      // 20 ms at 16 kHz (int16 samples)
    /**
     * Sizes the pre ring in capture(): 400 / 20 = 20 frames, which is 12800 bytes.
     */
    static final int PRE_ROLL_MS = 400;                // the softness before you notice you are talking
    static final int END_SILENCE_MS = 900;
    /**
     * Default for both the idle timer and the signal's NOTHING step; a value of 0 given to open()
     * turns both off.
     */
    static final int NOTHING_SAID_MS = 6000;           // give up when nobody has spoken for 6 s
    /**
     * open() raises it to at least 2000; the loop breaks once spokenFor reaches it, and longCap
     * acts 500 ms later as a backstop.
     */
    static final int MAX_UTTERANCE_MS = 30000;         // an utterance is an utterance

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Back back;

    /**
     * Cleared by close(), finishNothing() and the loop's exit; the main-thread timers and the
     * capture thread both read it.
     */
    private volatile boolean running;
    private volatile boolean live;            // attach OS echo cancel (conversation)
    /**
     * Set from outside and read by the capture thread on every frame.
     */
    private volatile boolean talkingOver;     // a reply is playing — allow barge-in, demand energy

    // Per utterance — reset when the mic closes.
    private AudioRecord record;
    /**
     * Created only for live captures, and released and nulled in release().
     */
    private AcousticEchoCanceler echo;
    private NoiseSuppressor noise;
    private Thread thread;
    /**
     * Main-thread runnables posted by capture(); clearTimers() removes and nulls them.
     */
    private Runnable idleFade, longCap, deadMic;

    /**
     * speechSeen stops the idle timer and lets longCap act; finishing, set by finish() or longCap,
     * makes the loop break after the current frame.
     */
    private volatile boolean speechSeen, finishing;
    // Peak RMS of this capture, for the logs: a dead buffer and a deaf gate look alike otherwise.
    private volatile double loudest;
    /**
     * Reset to 0 in capture() before deadMic is posted; deadMic and idleFade read it on the main
     * thread.
     */
    private volatile int framesSeen;
    // The turn's start/end decisions live in LuxEarSignal.
    private volatile LuxEarSignal signal;

    LuxEar(Context context, Back back) {
        // Only the application context is kept; it is passed to DeviceReport and LuxSession.
        this.context = context.getApplicationContext();
        this.back = back;
    }

    /** Set before each open. Tells us whether to ask the device for the conversation
     *  arrangement (echo cancellation + the voice-communication source) or the plain
     *  voice-recognition source. */
    void live(boolean live) {
        // Read only in open(), so a change takes effect at the next open and leaves a running
        // recorder as it is.
        this.live = live;
    }

    /** Our reply is playing from the speaker right now; lets a voice barge in over it. */
    void talkingOver(boolean flag) { talkingOver = flag; }

    /**
     * Already false while a clip is being transcribed, because running drops before transcribe()
     * is called.
     */
    boolean listening() { return running; }

    /** Open the microphone with the default patience. An open microphone is closed first. */
    void open(boolean fromButton) { open(fromButton, END_SILENCE_MS, NOTHING_SAID_MS, MAX_UTTERANCE_MS); }

    /** Open with THIS turn's patience. An open microphone is closed first. */
    void open(boolean fromButton, int endSilenceMs, long nothingSaidMs, int maxUtteranceMs) {
        // Closing first stops the old loop and releases its recorder before a new one is made.
        if (running) close();
        this.fromButton = fromButton;
        // Clamps: an end silence of 100 becomes 300 ms and a cap of 1000 becomes 2000 ms;
        // nothingSaidMs is taken as given, so 0 disables the give-up.
        this.endSilenceMs = Math.max(300, endSilenceMs);
        this.nothingAfterMs = nothingSaidMs;
        this.maxMs = Math.max(2000, maxUtteranceMs);
        speechSeen = finishing = false;
        // The loop compares against this to choose, at the 2500 ms mark, between the head and the
        // pre-roll.
        openedAt = System.currentTimeMillis();

        int min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // Example: a device minimum of 1280 bytes gives max(1280, 2560) = 2560; a minimum of 3584
        // wins; a negative (failed) query falls back to 1280, and then to 2560.
        int size = Math.max(min > 0 ? min : FRAME * 4, FRAME * 4 * 2);

        // The conversation mic uses VOICE_COMMUNICATION so the device can cancel its own
        // speaker output; otherwise the plain VOICE_RECOGNITION source is used.
        try {
            // Construction can throw; the catch turns that into a null record, which the check
            // below handles.
            record = new AudioRecord(
                    live ? MediaRecorder.AudioSource.VOICE_COMMUNICATION
                         : MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        } catch (Exception e) {
            record = null;
        }
        // A recorder that was built but did not initialise is released here, and the failure is
        // posted as "audio-capture"; running stays false, so no thread starts.
        if (record == null || record.getState() != AudioRecord.STATE_INITIALIZED) {
            if (record != null) try { record.release(); } catch (Exception ignored) {}
            record = null;
            DeviceReport.ear(context, "mic", "AudioRecord would not initialise");
            main.post(() -> back.onUnavailable("audio-capture"));
            return;
        }
        // Effects attach to the recorder's audio session; failures are swallowed so capture still
        // works without them, and the report shows which ones attached.
        if (live) {
            try {
                if (AcousticEchoCanceler.isAvailable()) {
                    echo = AcousticEchoCanceler.create(record.getAudioSessionId());
                    if (echo != null) echo.setEnabled(true);
                }
                if (NoiseSuppressor.isAvailable()) {
                    noise = NoiseSuppressor.create(record.getAudioSessionId());
                    if (noise != null) noise.setEnabled(true);
                }
            } catch (Exception ignored) { }
            DeviceReport.ear(context, "mic", "live source=voice_communication echo="
                    + (echo != null) + " noise=" + (noise != null));
        }

        running = true;
        // Must be reset here, or a flag left by an earlier close() would make the new loop exit at
        // once.
        closing = false;
        thread = new Thread(this::capture, "acme-ear");
        // A daemon thread does not keep the process alive if a read blocks.
        thread.setDaemon(true);
        thread.start();
    }

    /** Ask the capture loop to end the turn with what it has. */
    void finish() { finishing = true; }

    void close() {
        // closing is set before running so that the loop exits and also takes the "closed" path,
        // which posts nothing.
        closing = true;
        running = false;
        // Timers are removed first so none of them fires into a closed ear.
        clearTimers();
        Thread t = thread;
        thread = null;
        // The read loop notices running=false within a frame, so the shutdown can wait for
        // it: the thread is the last thing that could be touching the AudioRecord.
        if (t != null && t != Thread.currentThread()) {
            // Waits at most 600 ms and is skipped when close() runs on the capture thread itself;
            // an interrupt is re-asserted rather than lost.
            try { t.join(600); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        }
        // Runs even if the join timed out.
        release();
    }

    /**
     * Releases the effects, then stops the recorder only if it is recording, then releases it;
     * each step swallows its own exception so a later step still runs. record is nulled before it
     * is used, so a second call finds nothing to do.
     */
    private void release() {
        try { if (echo != null) echo.release(); if (noise != null) noise.release(); } catch (Exception ignored) { }
        echo = null; noise = null;
        AudioRecord r = record;
        record = null;
        if (r == null) return;
        try { if (r.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) r.stop(); } catch (Exception ignored) {}
        try { r.release(); } catch (Exception ignored) {}
    }

    // ------------------------------------------------------------------ the capture

    private boolean fromButton;
    /**
     * Defaults that hold until the first open() overwrites them.
     */
    private long openedAt, nothingAfterMs = NOTHING_SAID_MS;
    private int endSilenceMs = END_SILENCE_MS, maxMs = MAX_UTTERANCE_MS;
    // Set by close(): the app ended this capture, so nothing is reported from it.
    private volatile boolean closing;

    /**
     * Body of the capture thread. It starts recording, arms the timers, then reads frames until
     * the signal ends the turn, a cap or finish() stops it, the mic fails, or close() is called.
     * The outcome becomes onEnded plus transcribe(), onNothingSaid, or silence when closed.
     */
    private void capture() {
        AudioRecord r = record;
        // If a close() already released the recorder, there is nothing to capture.
        if (r == null) return;
        try { r.startRecording(); }
        catch (Exception e) {
            release();
            // running is cleared after release() so that listening() reports false; the failure
            // goes to the main thread.
            running = false;
            DeviceReport.ear(context, "mic", "startRecording failed: " + e.getClass().getSimpleName());
            main.post(() -> back.onUnavailable("audio-capture"));
            return;
        }
        DeviceReport.ear(context, "mic", "recording fromButton=" + fromButton + " state=" + r.getRecordingState());
        // onListening is posted only once startRecording has succeeded.
        main.post(back::onListening);

        // Nobody spoke: stop. If frames are arriving, grant one 2 s extension first.
        if (nothingAfterMs > 0) {
            // Example with nothingAfterMs 6000: if frames arrived but no speech, the runnable
            // re-posts itself once for 2000 ms and gives up near 8000 ms; with no frames it gives
            // up at 6000 ms, though deadMic normally acts first at 3 s.
            idleFade = new Runnable() {
                private boolean waited;
                public void run() {
                    // speechSeen is set when speech opens or when the NOTHING path sends the head,
                    // and either one disarms this.
                    if (!running || speechSeen) return;
                    if (framesSeen > 0 && !waited) {
                        waited = true;
                        main.postDelayed(this, 2000);
                        return;
                    }
                    // As deadMic does: close() stops the loop before the recorder is released,
                    // and the loop then reports nothing.
                    close();
                    main.post(back::onNothingSaid);
                }
            };
            // Armed only when nothingAfterMs is positive.
            main.postDelayed(idleFade, nothingAfterMs);
        }
        // A turn that runs past the utterance cap is finished with what it has.
        longCap = () -> { if (running && speechSeen) finishing = true; };
        // The loop's own spokenFor check usually ends the turn first; this sets finishing, which
        // is acted on at the next frame, and only once speech has started.
        main.postDelayed(longCap, maxMs + 500);

        // No frames at all after 3 s: the microphone is busy or was taken back.
        framesSeen = 0;
        // Runs on the main thread: close() there joins this capture thread, which sees closing and
        // exits without reporting, so the onUnavailable posted here is the only report.
        deadMic = () -> {
            if (!running || framesSeen > 0) return;
            DeviceReport.ear(context, "mic", "no frames in 3 s (microphone busy or taken back)");
            close();
            main.post(() -> back.onUnavailable("audio-capture"));
        };
        main.postDelayed(deadMic, 3000);

        loudest = 0;
        // A fresh signal for each capture; the field copy lets levels() read its floor.
        LuxEarSignal sig = signal = new LuxEarSignal(nothingAfterMs, endSilenceMs);

        // Initial capacity is 400 frames, 256000 bytes or 8 s; it grows if needed.
        ByteArrayOutputStream clip = new ByteArrayOutputStream(FRAME * 2 * 400);
        // 640 bytes × 20 frames = 12800 bytes.
        byte[] pre = new byte[FRAME * 2 * (PRE_ROLL_MS / 20)];
        int preLen = 0;
        // Everything from the opening until speech starts, capped a little past the silence wall
        // (32000 bytes per second of 16 kHz mono int16).
        int headCap = (int) ((Math.max(nothingAfterMs, NOTHING_SAID_MS) + 2000L) / 1000L * 32000L);
        // Initial capacity of 128000 bytes, about 4 s.
        ByteArrayOutputStream head = new ByteArrayOutputStream(128000);
        short[] f = new short[FRAME];
        boolean speech = false;
        // Consecutive loud frames while the reply plays, and the loudest echo seen below the bar.
        int blurt = 0;
        // Only used in the barge-in log line.
        double blurtPeak = 0;
        // Both flags are checked every frame, so close() stops the loop within about one read.
        while (running && !closing) {
            int n = -1;
            try { n = r.read(f, 0, FRAME); } catch (Exception e) { } // mic taken back behind our back
            // A negative read falls to the post-loop code, which reports what was gathered unless
            // closing is set.
            if (n < 0) break; // the microphone was taken from us (a call, another app)
            if (n == 0) {
                // A 10 ms pause keeps empty reads from spinning the thread.
                sleepBriefly();
                continue; // no audio ready yet — keep draining
            }
            framesSeen++;
            double sum = 0;
            for (int i = 0; i < n; i++) sum += (double) f[i] * f[i];
            // Example: a steady sample of 3277 gives rms 3277 / 32768 ≈ 0.1; silence gives 0.
            double rms = Math.sqrt(sum / Math.max(1, n)) / 32768.0; // linear 0..1
            if (rms > loudest) loudest = rms;
            float meterLevel = meter(rms);
            // One post per frame, which is 50 level updates a second.
            main.post(() -> back.onLevel(meterLevel));
            byte[] bytes = new byte[n * 2];
            // Little-endian int16: the sample 0x1234 becomes the bytes 0x34 then 0x12, which is
            // the layout the WAV data expects.
            for (int i = 0; i < n; i++) { bytes[i * 2] = (byte) (f[i] & 0xff); bytes[i * 2 + 1] = (byte) ((f[i] >> 8) & 0xff); }
            long now = System.currentTimeMillis();

            // The head only grows before speech, and it stops growing at headCap; frames past the
            // cap are not kept in it.
            if (!speech && head.size() + n * 2 <= headCap) head.write(bytes, 0, n * 2);

            // Until the utterance opens, keep only the trailing pre-roll.
            if (!speech) {
                // A frame at least as long as the ring replaces it with the frame's tail.
                if (n * 2 >= pre.length) { System.arraycopy(bytes, bytes.length - pre.length, pre, 0, pre.length); preLen = pre.length; }
                else {
                    // Example: with the ring full at 12800 bytes and a 640-byte frame, keep =
                    // min(13440, 12800) − 640 = 12160, so the oldest 640 bytes drop and the new
                    // frame goes last; with an empty ring, keep is 0.
                    int keep = Math.min(preLen + n * 2, pre.length) - n * 2;
                    System.arraycopy(pre, preLen - keep, pre, 0, keep);
                    System.arraycopy(bytes, 0, pre, keep, n * 2);
                    preLen = keep + n * 2;
                }
            }

            // The signal sees every frame, including frames later thrown away as echo.
            LuxEarSignal.Step step = sig.feed(rms, now);
            if (step == LuxEarSignal.Step.NOTHING) {
                // 5333 bytes ≈ a sixth of a second: the least worth sending.
                DeviceReport.ear(context, "nothing", levels(sig) + " something=" + sig.heardSomething()
                        + " sending=" + (sig.heardSomething() && head.size() >= 5333));
                // Speech never crossed the start bar but rose above the something bar: the head,
                // meaning everything since open up to its cap, is sent instead of dropped, as long
                // as it holds at least 5333 bytes (about 166 ms).
                if (sig.heardSomething() && head.size() >= 5333) {
                    speechSeen = true;
                    // The mic and timers are freed before posting; transcribe() runs on its own
                    // thread and this thread returns.
                    release();
                    running = false;
                    clearTimers();
                    byte[] pcm = head.toByteArray();
                    main.post(back::onEnded);
                    transcribe(pcm);
                    return;
                }
                // With nothing heard, or too little head, the turn ends as nothing said.
                finishNothing();
                return;
            }

            // The reply stopped while a barge-in was building: that voice is the start of speech.
            if (!talkingOver && blurt > 0 && !speech) {
                // Example: two loud frames arrive while the reply plays, then talkingOver is
                // cleared; the next frame opens speech without waiting for the full barge-in
                // count.
                step = LuxEarSignal.Step.STARTED;
                blurt = 0;
            }

            // While the reply plays, an onset only counts if it stays above the barge-in bar
            // for enough frames; anything quieter is echo and the signal starts over.
            if (talkingOver && !speech && (step == LuxEarSignal.Step.STARTED || blurt > 0)) {
                // A frame below the bar counts as echo: its level goes into blurtPeak, and a fresh
                // signal clears the speech state, re-learns the floor and restarts its NOTHING
                // clock. continue skips the clip write and the end checks.
                if (rms < LiveTalk.BARGE_MIN) {
                    if (blurt > 0 || step == LuxEarSignal.Step.STARTED) {
                        blurtPeak = Math.max(blurtPeak, rms);
                        sig = signal = new LuxEarSignal(nothingAfterMs, endSilenceMs);
                    }
                    blurt = 0;
                    continue;
                }
                blurt++;
                // Build-up frames are not written to the clip here, but they are in the head and
                // pre-roll, which lead the clip once speech opens.
                if (blurt < LiveTalk.BARGE_FRAMES) continue;
                DeviceReport.ear(context, "barge-in", String.format(Locale.UK,
                        "rms=%.4f after %d loud frames (echo seen up to %.4f)", rms, blurt, blurtPeak));
                // onBargeIn is posted before the clip opens.
                main.post(back::onBargeIn);
                step = LuxEarSignal.Step.STARTED;
                blurt = 0;
            }

            if (step == LuxEarSignal.Step.STARTED && !speech) {
                speechSeen = true;
                clip.reset();
                // Early in the turn, everything heard so far leads the clip; later, the pre-roll.
                // Both hold the current frame already, which is written just below.
                if (now - openedAt <= 2500) {
                    byte[] early = head.toByteArray();
                    // Math.max keeps the length from going negative when the buffer is shorter
                    // than one frame.
                    clip.write(early, 0, Math.max(0, early.length - n * 2));
                } else {
                    clip.write(pre, 0, Math.max(0, preLen - n * 2));
                }
                speech = true;
            }
            if (speech) clip.write(bytes, 0, n * 2);
            // Three ways out: the signal's ENDED after endSilenceMs of quiet, finish(), or
            // spokenFor reaching maxMs.
            if (step == LuxEarSignal.Step.ENDED || finishing || sig.spokenFor(now) >= maxMs) break;
        }
        // `closing` must win over every other reading of the loop: a closed turn has no
        // utterance to report, and nobody is waiting for one.
        release();
        // Cleared before any report so that listening() is false when callbacks arrive.
        running = false;
        clearTimers();
        if (closing) {
            DeviceReport.ear(context, "closed", levels(sig) + " speech=" + speech + " (closed by the app, not the ear)");
            return;
        }
        // Clips under 5333 bytes are not sent; 5333 × 1000 / 32000 = 166 ms.
        if (speech && clip.size() >= 5333) {
            // Duration in ms is bytes × 1000 / 32000.
            DeviceReport.ear(context, "speech", levels(sig) + " clip_ms=" + (clip.size() * 1000L / (RATE * 2)));
            byte[] pcm = clip.toByteArray();
            main.post(back::onEnded);
            transcribe(pcm);
        } else {
            DeviceReport.ear(context, "ended-short", levels(sig) + " speech=" + speech + " bytes=" + clip.size() + " closing=" + closing);
            finishNothing();
        }
    }

    /** What the microphone heard, for the logs. */
    private String levels(LuxEarSignal sig) {
        // Locale.ROOT keeps the decimal separator a dot.
        return String.format(Locale.ROOT, "frames=%d loudest=%.5f floor=%.5f",
                framesSeen, loudest, sig.floor());
    }

    /** Human loudness for the ring: 20·log10 of the RMS, mapped from -60 dB (0) to
     *  -15 dB (1) and clamped. */
    static float meter(double rms) {
        // Returning early avoids log10(0), which is negative infinity.
        if (rms <= 0) return 0f;
        double db = 20.0 * Math.log10(rms);
        // Example: rms 0.01 is −40 dB, giving 20 / 45 ≈ 0.44; rms 0.001 is −60 dB, giving 0; rms
        // 0.2 is about −14 dB, clamped to 1.
        double n = (db + 60.0) / 45.0;      // floor ≈ -60 dB, full by ≈ -15 dB
        n = Math.max(0.0, Math.min(1.0, n));
        return (float) n;
    }

    /**
     * Shared by the capture thread's quiet endings (NOTHING step, short or failed loop); the idle
     * timer closes the ear instead.
     */
    private void finishNothing() {
        release();
        running = false;
        clearTimers();
        main.post(back::onNothingSaid);
    }

    private void clearTimers() {
        // removeCallbacks is skipped for timers that were never armed.
        if (idleFade != null) main.removeCallbacks(idleFade);
        if (longCap != null) main.removeCallbacks(longCap);
        if (deadMic != null) main.removeCallbacks(deadMic);
        idleFade = longCap = deadMic = null;
    }

    /**
     * The interrupt flag is restored so the loop's caller can still see it.
     */
    private static void sleepBriefly() { try { Thread.sleep(10); } catch (InterruptedException ig) { Thread.currentThread().interrupt(); } }

    /** Build a canonical 16 kHz / 16 bit / mono RIFF/PCM WAV from the raw clip. The header
     *  is little-endian by definition — sizes are written byte-by-byte so no
     *  ByteBuffer is involved. */
    static byte[] wav(byte[] pcm) {
        // Example: 32000 bytes of PCM (1 s) gives a 32044-byte file whose RIFF size field is
        // 32036.
        int data = pcm.length;
        ByteArrayOutputStream wav = new ByteArrayOutputStream(44 + data);
        wav.write('R'); wav.write('I'); wav.write('F'); wav.write('F');
        le(wav, 36 + data, 4);
        wav.write('W'); wav.write('A'); wav.write('V'); wav.write('E');
        wav.write('f'); wav.write('m'); wav.write('t'); wav.write(' ');
        // fmt chunk length 16, format 1 (PCM), 1 channel.
        le(wav, 16, 4); le(wav, 1, 2); le(wav, 1, 2);               // PCM, mono
        // Byte rate 32000, block align 2 bytes, 16 bits per sample.
        le(wav, RATE, 4); le(wav, RATE * 2, 4); le(wav, 2, 2); le(wav, 16, 2);
        wav.write('d'); wav.write('a'); wav.write('t'); wav.write('a');
        le(wav, data, 4);
        wav.write(pcm, 0, data);
        return wav.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        // Example: 16000 = 0x3E80 written as 4 bytes gives 0x80, 0x3E, 0x00, 0x00.
        for (int i = 0; i < bytes; i++) out.write((value >> (8 * i)) & 0xff);
    }

    // ------------------------------------------------------------------ transcription
    /** Send one utterance to LUX's ear and say what came back. */
    private void transcribe(byte[] pcm) {
        // The session is read on the capture thread; a missing cookie becomes empty, and send()
        // then leaves the header out.
        LuxSession session = LuxSession.get(context);
        // The card's path never attaches the session, so the cookie is taken from the store here.
        if (session.cookie == null || session.cookie.isEmpty()) session.refreshCookie();
        String origin = AssistClient.base(context, "https://host.acme.example");
        String cookie = session.cookie == null ? "" : session.cookie;
        // The request gets its own thread, so the capture thread ends as soon as transcribe()
        // returns.
        new Thread(() -> {
            String reason = null, heard = null;
            try {
                String[] reached = send(origin, cookie, pcm);
                // send() returns the status as text, so it is parsed back to an int here.
                int status = Integer.parseInt(reached[0]);
                String body = reached[1];
                int chars = -1;
                try {
                    // The character count is only for the log; a body that is not JSON leaves it
                    // at −1.
                    chars = new JSONObject(body).optString("text", "").trim().length();
                } catch (Exception ignored) { }
                DeviceReport.ear(context, "hear", "status=" + status + " chars="
                        + chars + " clip_ms=" + (pcm.length * 1000L / (RATE * 2))
                        + " signed_in=" + (!cookie.isEmpty()));
                // 401 maps to "signed-out" and any other status besides 200 maps to "unavailable".
                if (status != 200) reason = status == 401 ? "signed-out" : "unavailable";
                else {
                    JSONObject json = new JSONObject(body);
                    String text = json.optString("text", "");
                    // silence:true turns any text into empty, which is then reported as nothing
                    // said.
                    heard = json.optBoolean("silence", false) ? "" : text;
                }
            } catch (Exception e) {
                // Offline, a stalled server, a bad certificate… all of them mean the same
                // thing to someone holding a phone: LUX cannot hear you right now.
                DeviceReport.ear(context, "hear", "failed: " + e.getClass().getSimpleName());
                // Any exception, including a 200 whose body is not JSON, is reported as "offline".
                reason = "offline";
            }
            final String fReason = reason, fHeard = heard;
            main.post(() -> {
                // Exactly one callback is posted per transcription.
                if (fReason != null) back.onUnavailable(fReason);
                else if (fHeard == null || fHeard.trim().isEmpty()) back.onNothingSaid();
                else back.onHeard(fHeard.trim(), true);
            });
        }, "acme-ear-send").start();
    }

    /** POST the clip as a raw {@code audio/wav} body to {@code origin}'s {@code /api/phone/hear},
     *  with the signed-in cookie when there is one.
     *  @return {@code {status, responseBody}} for the caller to interpret. */
    static String[] send(String origin, String cookie, byte[] pcm) throws Exception {
        // The path is appended to origin as is.
        HttpURLConnection c = (HttpURLConnection) new URL(origin + "/api/phone/hear").openConnection();
        try {
            c.setRequestMethod("POST");
            // 8 s to connect and 30 s to read.
            c.setConnectTimeout(8000);
            c.setReadTimeout(30000);
            c.setDoOutput(true);
            // The WAV is built here, so transcribe() only passes raw PCM.
            byte[] file = wav(pcm);
            // Streaming mode — a clip is small and the length is known up front.
            c.setFixedLengthStreamingMode(file.length);
            c.setRequestProperty("Content-Type", "audio/wav");
            c.setRequestProperty("User-Agent", "Acme-Android-Assistant");
            // The Cookie header is sent only when non-empty.
            if (cookie != null && !cookie.isEmpty()) c.setRequestProperty("Cookie", cookie);
            try (OutputStream body = c.getOutputStream()) {
                body.write(file);
            }
            int status = c.getResponseCode();
            // Statuses of 400 and up read the error stream, because HttpURLConnection's
            // getInputStream throws for them.
            return new String[] { String.valueOf(status), read(status >= 400 ? c.getErrorStream() : c.getInputStream()) };
        } finally {
            // disconnect runs in finally, even when writing or reading throws.
            c.disconnect();
        }
    }

    private static String read(InputStream stream) {
        // A null stream gives an empty body, which JSON parsing then rejects.
        if (stream == null) return "";
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = stream.read(chunk)) > 0) out.write(chunk, 0, n);
            stream.close();
            // Decoded as UTF-8; any read failure yields an empty string.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) { return ""; }
    }
}
