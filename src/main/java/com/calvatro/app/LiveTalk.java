/*
 * Supplies the live-talk code with its constants, wording, routing and GPU-path messages by
 * handing each call to a WeluxCore op keyed "live.*", with null strings turned into empty ones
 * before they are sent. The constants are read once, when the class loads, from the object
 * WeluxCore returns for "live.constants". Only handoff, gpuState and firstSentences do work here:
 * the first two unpack a returned JSON object into a small holder with fixed defaults, and
 * firstSentences joins sentences that AssistTalk has already split.
 */
package com.calvatro.app;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * LiveTalk - the live-talk wording and settings of the assistant.
 *
 * The constants, routing of what was heard, spoken progress cues and the GPU
 * path's messages are all produced by WeluxCore; this class only names them.
 */
final class LiveTalk {

    /**
     * K is fetched once during class initialisation, and every constant below is read from it, so
     * the values stay fixed for as long as the class is loaded.
     */
    private static final JSONObject K = WeluxCore.object("live.constants", null);

    /**
     * Silence before a live talk ends.
     */
    static final long IDLE_END_MS = K.optLong("idleEndMs");
    /**
     * The minimum gap between spoken status lines.
     */
    static final long STATUS_MS = K.optLong("statusMs");
    /**
     * A missing key gives 0 for the int and long constants and an empty string for the string
     * ones.
     */
    static final int STATUS_MAX_WORDS = K.optInt("statusMaxWords");
    /**
     * Barge-in threshold and the consecutive frames that count.
     */
    static final double BARGE_MIN = K.optDouble("bargeMin");
    /**
     * BARGE_MIN is read with optDouble, so a missing key gives NaN rather than 0, unlike the
     * integer constants around it.
     */
    static final int BARGE_FRAMES = K.optInt("bargeFrames");
    /**
     * Trailing end-of-speech silence.
     */
    static final int END_SILENCE_MS = K.optInt("endSilenceMs");
    static final String VOICE = K.optString("voice");
    /**
     * The voice used on the GPU path.
     */
    static final String GPU_VOICE = K.optString("gpuVoice");
    static final long GPU_HEARTBEAT_MS = K.optLong("gpuHeartbeatMs");
    static final long GPU_POLL_MS = K.optLong("gpuPollMs");

    /**
     * The private constructor keeps the class static-only.
     */
    private LiveTalk() {
    }

    // ---- router ---------------------------------------------------------

    static String plain(String heard) {
        // A null heard is sent as an empty string, so the op always receives a string.
        return WeluxCore.op("live.plain", WeluxCore.args("heard", heard == null ? "" : heard));
    }

    /**
     * These names must match exactly the strings that "live.route" returns, because route converts
     * them with valueOf, which throws IllegalArgumentException on any other string.
     */
    enum Route { STATUS, STOP, QUIET, END, STEER, NEW }

    static Route route(String heard, boolean running) {
        // The running flag travels with the text, so the same words can route differently
        // depending on whether a task is in progress.
        return Route.valueOf(WeluxCore.op("live.route",
                WeluxCore.args("heard", heard == null ? "" : heard, "running", running)));
    }

    // ---- the spoken progress cue ----------------------------------------

    static String progress(JSONArray items, long startedAt, long now) {
        // Items and both timestamps are passed unchanged, with no null check on items.
        return WeluxCore.op("live.progress",
                WeluxCore.args("items", items, "startedAt", startedAt, "now", now));
    }

    // ---- status prompts -------------------------------------------------

    static String statusSystem() {
        return WeluxCore.op("live.statusSystem");
    }

    /**
     * Each of the three texts is null-guarded on its own, so any of them may be absent.
     */
    static String statusUser(String question, String progress, String liveLine) {
        return WeluxCore.op("live.statusUser",
                WeluxCore.args("question", question == null ? "" : question,
                        "progress", progress == null ? "" : progress,
                        "liveLine", liveLine == null ? "" : liveLine));
    }

    // ---- fallback status lines ------------------------------------------

    static String fallbackStatus(JSONArray items, long startedAt, long now) {
        // Takes the same arguments as progress, but asks for the fallback status wording instead.
        return WeluxCore.op("live.fallbackStatus",
                WeluxCore.args("items", items, "startedAt", startedAt, "now", now));
    }

    /**
     * The seconds value is passed unchanged; any rounding or wording happens in the op.
     */
    static String duration(long seconds) {
        return WeluxCore.op("live.duration", WeluxCore.args("seconds", seconds));
    }

    static String clip(String text, int max) {
        return WeluxCore.op("live.clip",
                WeluxCore.args("text", text == null ? "" : text, "max", max));
    }

    // ---- greetings ------------------------------------------------------

    static String hello(boolean running) {
        return WeluxCore.op("live.hello", WeluxCore.args("running", running));
    }

    static String goodbye(boolean running) {
        return WeluxCore.op("live.goodbye", WeluxCore.args("running", running));
    }

    // ---- the GPU path ---------------------------------------------------

    /**
     * The live system prompt sent to the GPU model.
     */
    static String gpuPrompt(String progress, boolean running) {
        return WeluxCore.op("live.gpuPrompt",
                WeluxCore.args("progress", progress == null ? "" : progress,
                        "running", running));
    }

    static String voiceProgress(JSONArray items, long startedAt, long now) {
        return WeluxCore.op("live.voiceProgress",
                WeluxCore.args("items", items, "startedAt", startedAt, "now", now));
    }

    // ---- handoff --------------------------------------------------------

    static Handoff handoff(String reply) {
        // A null reply gets an empty Handoff (no tasks, stop false, spoken "") without calling
        // WeluxCore.
        Handoff out = new Handoff();
        if (reply == null) return out;
        JSONObject o = WeluxCore.object("live.handoff",
                WeluxCore.args("reply", reply));
        JSONArray t = o.optJSONArray("tasks");
        // A missing tasks array leaves the list empty, and optString turns non-string entries into
        // their text form.
        for (int i = 0; t != null && i < t.length(); i++) out.tasks.add(t.optString(i));
        // A missing stop key reads as false, and a missing spoken key reads as "".
        out.stop = o.optBoolean("stop");
        out.spoken = o.optString("spoken");
        return out;
    }

    // ---- the spoken reply -----------------------------------------------

    static String firstSentences(String text, int count, boolean showRest) {
        // A null text is treated as empty, which returns "" at the next check.
        List<String> s = AssistTalk.sentences(text == null ? "" : text);
        if (s.isEmpty()) return "";
        StringBuilder b = new StringBuilder();
        // Math.min bounds the loop; for example, five sentences with count 2 give the first two
        // joined by one space, plus the screen note when showRest is true.
        for (int i = 0; i < Math.min(count, s.size()); i++) {
            if (b.length() > 0) b.append(' ');
            b.append(s.get(i));
        }
        if (showRest && s.size() > count) b.append(" The rest is on your screen.");
        return b.toString();
    }

    // ---- the GPU server's answer ----------------------------------------

    /**
     * The GPU path's start answer, decoded once; it is ready only with a wss url.
     */
    static final class GpuState {
        /**
         * The "failed" default means a GpuState that was never filled in is neither ready nor
         * starting.
         */
        String state = "failed";
        String ws = "";
        String message = "";
        int etaS;

        boolean ready() {
            return "ready".equals(state) && ws.startsWith("wss://");
        }

        boolean starting() {
            return "starting".equals(state);
        }
    }

    static GpuState gpuState(int status, String body) {
        JSONObject o = WeluxCore.object("live.gpuState",
                WeluxCore.args("status", status, "body", body));
        GpuState s = new GpuState();
        // These fallbacks repeat the field defaults, so keys missing from the decoded object leave
        // the state not ready.
        s.state = o.optString("state", "failed");
        s.ws = o.optString("ws", "");
        s.message = o.optString("message", "");
        s.etaS = o.optInt("etaS", 0);
        return s;
    }

    /**
     * The session update message carrying the prompt.
     */
    static String gpuSessionUpdate(String prompt) {
        return WeluxCore.op("live.gpuSessionUpdate",
                WeluxCore.args("prompt", prompt == null ? "" : prompt));
    }

    /**
     * The message that makes the model speak a line the app chose.
     */
    static String gpuSay(String text) {
        return WeluxCore.op("live.gpuSay", WeluxCore.args("text", text == null ? "" : text));
    }

    /**
     * Handoff holds what handoff decodes from a reply: the task strings to run, whether to stop,
     * and the line to speak.
     */
    static final class Handoff {
        final List<String> tasks = new ArrayList<>();
        boolean stop;
        String spoken = "";
    }
}
