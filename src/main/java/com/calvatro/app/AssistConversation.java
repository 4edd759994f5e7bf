/*
 * Runs one assistant conversation. A request comes from the voice recogniser or from typing and
 * may be answered by an action on the phone; otherwise it is sent as a remote job, which a
 * background worker thread polls until the job ends. Results reach the UI through Listener
 * callbacks posted to the main looper, and new draft sentences are spoken as they appear. Chats
 * are kept as tabs in SharedPreferences and saved to the account on a separate thread after each
 * recorded turn. A turn that cannot leave the phone waits in an outbox, with its files copied to
 * app storage. The main thread and the worker share the volatile flags stopped, quiet and aloud,
 * along with jobId, serverId and the worker thread; stop() sets stopped and interrupts the worker,
 * and every posted callback checks stopped before touching the UI.
 */
package com.calvatro.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One chat with WELUX: hears or takes a typed request, starts a remote job,
 * follows it and speaks the answer.
 */
final class AssistConversation implements AssistVoice.Listener {

    /** What each part of the conversation says back. */
    interface Listener {
        void onStatus(String text);
        void onHeard(String text);
        /**
         * Receives partial transcripts while the person is still talking; only final ones go to
         * onHeard and are sent.
         */
        default void onHeardLive(String text) { }
        /**
         * Called only after the server accepts a steer, with the words that were sent to the
         * running job.
         */
        default void onSteer(String said) { }
        /** The answer; false while it is still being built. */
        void onAnswer(String text, boolean done);
        /** What WELUX is busy with, as short plain lines. */
        void onTrail(List<AssistTrail.Line> lines);
        /** A chat was opened with the request that started its job. */
        default void onChatOpened(String request, JSONArray attachments) { }
        /** The turns of the open chat changed. */
        default void onTranscript() { }
        /** A hold ended without anything said. */
        default void onHoldFaded() { }
        /**
         * Receives the failure message when a job read says the session has ended, or a fixed
         * sentence when no session cookie is held at all.
         */
        void onSignInNeeded(String reason);
        void onNoMicrophone();
        void onFailed(String reason);
        /** A chat changed - refresh the drawer without touching the words. */
        default void onTabs() { }
        /** The voice's volume. */
        default void onLevel(float level) { }
    }

    /** Where this keeps what the turn lives on. */
    static final String PREFS = "welux_watch";

    /** The job of the single chat kept before there were tabs. */
    private static final String KEY_JOB = "chat_job";

    /** The machine that picked the turn up. */
    static final String KEY_SERVER = "server_id";

    /** The turns of the single chat kept before there were tabs. */
    private static final String KEY_HISTORY = "chat_history";

    /** The account chat id of the single chat kept before there were tabs. */
    private static final String KEY_CHAT_ID = "chat_id";

    /** The turns still waiting for a connection, kept across a closed activity. */
    private static final String OUTBOX = "outbox_sends";

    /** The open chats. */
    private static final String KEY_TABS = "chat_tabs";

    /** When every chat up to this moment had been read. */
    private static final String KEY_READ_ALL = "read_all_chats";

    /** How long a machine list is reused before it is asked for again. */
    private static final long MACHINES_FRESH_MS = 60_000;

    /**
     * At most this many missing chats are fetched in one prewarm pass, and passes that fetch
     * anything are at least PREWARM_EVERY_MS apart.
     */
    private static final int PREWARM_MAX = 3;
    private static final long PREWARM_EVERY_MS = 5 * 60_000;

    /** How often the job's progress is read. */
    private static final long POLL_MS = 1500;

    /** Following a turn stops here whatever the remote job does. */
    private static final long TURN_LIMIT_MS = 20 * 60_000;

    /** Reads that fail before the problem is said. */
    private static final int MISSES_BEFORE_SAYING = 5;

    /** Reads that fail before the problem is reported again. */
    private static final int MISSES_BEFORE_GIVING_UP = 20;

    /**
     * Shown when a turn has just been put in the outbox, and again when flushOutbox cannot reread
     * a kept turn's files.
     */
    static final String WAITING = "No connection \u2014 kept in the chat, and it will go the moment you are back";

    /**
     * Always the application context, so this object can outlive the activity that created it.
     */
    private final Context context;
    /**
     * Every listener call from a worker thread is posted here, so the UI only ever hears from the
     * main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AssistVoice voice;
    private final Listener listener;
    /**
     * Counts every poll, successful or failed, and is never reset in this class, so DeviceReport
     * receives a running total across turns.
     */
    private int turnPolls;

    /** The open chats; null until something needs them. */
    private AssistTabs tabs;

    /** The chat in front of the person. */
    private AssistTabs.Tab tab() {
        // The tab set is loaded lazily through tabs(), and ensure() is asked for the tab in front
        // on every call.
        return tabs().ensure();
    }

    /** The trail position already shown. */
    private volatile String trailAfter = "";

    /**
     * The prefix of the current draft that has already been spoken; follow() extends it, and
     * finish() speaks only what lies past it.
     */
    private String spoken = "";

    /**
     * The thread running the current turn; each new turn replaces it, and stop() clears it and
     * interrupts the old one.
     */
    private volatile Thread worker;
    /**
     * Starts true, so busy() is false before any turn; every callback posted from a worker returns
     * early while it is set.
     */
    private volatile boolean stopped = true;

    /** Whether the worker thread is still alive. */
    private boolean isWatching() {
        // Copied into a local because another thread may replace worker between the null check and
        // isAlive().
        final Thread t = worker;
        return t != null && t.isAlive();
    }
    /**
     * Set by hush() and when a running chat is picked up again, so the job keeps being followed
     * while follow() and finish() say nothing.
     */
    private volatile boolean quiet;
    /**
     * Mirrors onSpeaking from the voice, so speaking() stays true while the synthesiser talks.
     */
    private volatile boolean speakingFlag;
    /**
     * Whether this turn's answers are spoken at all. AssistAloud sets it according to how the
     * request was made, and it is forced off when resuming or when showing a job that has already
     * finished.
     */
    private volatile boolean aloud = true;

    /** The turn being followed. */
    private volatile String jobId = "";
    /**
     * The machine the current job runs on; commit() reads it with jobId to decide between steering
     * a job and sending a new request.
     */
    private volatile String serverId = "";

    /**
     * The cached machine list and when it was filled. A list filled at 0 ms is reused up to 60000
     * ms and fetched again after that.
     */
    private List<AssistClient.Server> machinesSeen = new ArrayList<>();
    private long machinesSeenAt;

    /**
     * The voice gets the application context and this object as its listener, so recognition
     * results come back through the AssistVoice.Listener methods below.
     */
    AssistConversation(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
        this.voice = new AssistVoice(this.context, this);
    }

    /** Start listening. */
    void start() {
        // Clears the previous turn's spoken prefix and job, so the next final transcript is
        // committed as a new request rather than a steer.
        stopped = false;
        spoken = "";
        jobId = "";
        // The medium being read is the medium that sent.
        aloud = AssistAloud.afterMicrophoneTap();
        listener.onStatus("Listening…");

        // Permission is checked before listening; without it the listener is told and the
        // recogniser is never started.
        if (!hasMicrophone()) {
            listener.onStatus("The microphone is not allowed");
            listener.onNoMicrophone();
            return;
        }
        // start() listens without the hold arguments; holdStart() uses the two-argument form.
        voice.listen();
    }

    /** Start a different chat: stop the work in front of the person, open a clean one. */
    void newChat() {
        stop();
        // Re-open after stop() so a follow-up gesture can listen again.
        stopped = false;
        // All per-turn state is cleared, so the new tab starts with no job to steer and an empty
        // trail cursor.
        spoken = "";
        trailAfter = "";
        jobId = "";
        serverId = "";
        // The new tab is added and saved before the listeners hear of it, so onTranscript reads
        // the empty tab.
        tabs().add();
        saveTabs();
        tabsChanged();
        listener.onTranscript();
        listener.onStatus("New chat");
        // Other finished chats are closed now that the person has moved on; chats with an outbox
        // entry stay open.
        sweepSettled();
    }

    /** The press has started: quiet the voice and open the microphone. */
    void holdStart() {
        holdStart(false);
    }

    /**
     * forThisBox is passed to the voice unchanged.
     */
    void holdStart(boolean forThisBox) {
        stopped = false;
        aloud = AssistAloud.afterMicrophoneTap();
        // The voice is silenced first so the synthesiser does not talk over the recording.
        voice.shutUp();

        // Re-listening replaces the utterance, so drop any in-flight result.
        voice.stopListening();
        // While a job is being followed, the spoken prefix and trail cursor are kept, because what
        // is heard next steers that job and its draft continues.
        if (!busy()) {
            spoken = "";
            trailAfter = "";
        }
        listener.onStatus("Listening…");

        if (!hasMicrophone()) {
            listener.onStatus("The microphone is not allowed");
            listener.onNoMicrophone();
            return;
        }
        // Unlike start(), this listens with the hold flag set; the session is ended by holdEnd()
        // or dropped by holdCancel(), and the result arrives later in onHeard.
        voice.listen(true, forThisBox);
    }

    /** The press has ended: take what is being held and send it. */
    void holdEnd() {
        // A final transcript from this session comes back through onHeard with isFinal set, and
        // that is where it is committed.
        voice.finish();
    }

    /** The press was abandoned: cancel the session, send nothing. */
    void holdCancel() {
        // Unlike stop(), this leaves the followed job and the stopped flag untouched.
        voice.stopListening();
        listener.onStatus("Hold the microphone to talk");
    }

    /** Quiet the voice that is speaking. */
    void hushVoice() {
        voice.shutUp();
    }

    /**
     * Ask by typing. While a job of the open chat is being followed the typed
     * words steer it; otherwise they start a new turn.
     */
    void ask(String words) {
        ask(words, null);
    }

    void ask(String words, List<AssistClient.Picked> carried) {
        // Null or blank input is dropped before the voice or any state is touched.
        if (words == null || words.trim().isEmpty()) return;
        // A typed request takes its speak-aloud choice from AssistAloud.afterTyping, so the
        // answer's medium follows the input's.
        aloud = AssistAloud.afterTyping();

        voice.shutUp();

        stopListening();
        if (carried == null) carried = new ArrayList<>();
        // Typed words steer only when a job id is set and the worker is still following it. After
        // stop(), busy() is false, so typing starts a new request through askFor even if jobId
        // still holds the old job.
        if (!jobId.isEmpty() && busy()) commit(words.trim(), carried);
        else askFor(words.trim(), carried);
    }

    /** Listen for another turn in the open chat. */
    void again() {
        start();
    }

    /** Stop the turn in front of the person, and tell the server to stop its job. */
    void stopTurn() {
        // Server and job are captured first because the stop request runs later on its own thread,
        // after stop() and forgetJob() have run.
        final String server = serverId;
        final String job = jobId;
        // Nothing is done when there is neither a live worker nor a job id.
        if (!busy() && (job == null || job.isEmpty())) return;
        voice.shutUp();
        voice.stopListening();
        if (job != null && !job.isEmpty()) {
            // The stop request goes out on its own thread and its failures are ignored; the local
            // turn ends either way.
            new Thread(new Runnable() {
                public void run() {
                    try { new AssistClient("https://assist.example", cookie()).stopJob(server, job); }
                    catch (Exception ignored) { }
                }
            }, "welux-assist-stop").start();
        }
        stop();
        // forgetJob() clears the open tab's job so the chat no longer shows as running; the jobId
        // field itself is left as it is.
        forgetJob();
        listener.onStatus("Stopped");
    }

    /** Stop both the turn being followed and the voice. */
    void stop() {
        // Only sets flags and interrupts. The worker notices through stopped in its loop or
        // through an interrupted sleep(), and every callback it already posted then returns early.
        stopped = true;
        quiet = false;
        voice.shutUp();
        voice.stopListening();
        final Thread t = worker;
        // Cleared before the interrupt so isWatching() turns false at once, even while the old
        // thread is still finishing.
        worker = null;
        if (t != null) t.interrupt();
    }

    /** The activity is going away for good - release the synthesiser. */
    void shutdown() {
        stop();
        voice.shutdown();
    }

    boolean speaking() {
        return voice.listening() || speakingFlag;
    }

    /** A turn is being followed - its thread alive, and not cancelled. */
    boolean busy() {
        // TurnWatch.watching combines the stopped flag with whether the worker thread is alive.
        return TurnWatch.watching(stopped, isWatching());
    }

    /** Whether a turn is being followed here or the open chat's record says it is running. */
    boolean turnGoing() {
        // tab().running() also covers a job that is recorded in the tab but not being polled here.
        return busy() || tab().running();
    }

    /** Stop speaking and listening for now, without giving the turn up. */
    void hush() {
        // Unlike stop(), the worker keeps polling; follow() and finish() check quiet before
        // speaking.
        quiet = true;
        voice.shutUp();
        voice.stopListening();
    }

    /** Let what this turn finds be spoken again. */
    void unHush() {
        quiet = false;
    }

    /** Close whatever is listening, sending nothing. */
    private void stopListening() {
        voice.stopListening();
    }

    /** Send a request to the agentic loop and follow the job it starts. */
    private void askFor(String words) {
        askFor(words, new ArrayList<AssistClient.Picked>());
    }

    private void askFor(final String words, final List<AssistClient.Picked> carried) {
        askFor(words, carried, tab(), 0);
    }

    /** @param outboxAt the moment of the kept send this retries, or 0 for a new one */
    private void askFor(final String words, final List<AssistClient.Picked> carried,
                        final AssistTabs.Tab tab, final long outboxAt) {
        // A retry from the outbox must clear stopped itself, since flushOutbox runs only while
        // stopped is set.
        stopped = false;
        // The session cookie is how everything here is authorised.
        WeluxCookies.warm(context);
        // A copy, so the pending shots that AssistShots.addPending appends do not change the
        // caller's list.
        final List<AssistClient.Picked> picks = new ArrayList<>(carried);
        AssistShots.addPending(picks);
        // A null tab means the chat open at the moment of asking; the turn stays with that tab
        // even if another tab is brought forward while it runs.
        final AssistTabs.Tab into = tab == null ? tab() : tab;
        listener.onStatus("Thinking…");
        listener.onHeard(words);
        // The start time feeds every DeviceReport entry and also bounds follow() by TURN_LIMIT_MS.
        final long started = System.currentTimeMillis();
        worker = new Thread(new Runnable() {
            public void run() {
                // What the phone did by itself for this request, told to the model.
                String done = "";
                try {
                    // Phone actions are tried only for a fresh request without files; outbox
                    // retries and requests carrying files go straight to the server.
                    AssistActions.Result result = AssistActions.run(words, outboxAt == 0 && picks.isEmpty());
                    if (result.handled) {
                        // An action that was handled but not complete travels to the server as a
                        // note appended to the request.
                        done = result.action + " → " + result.say;
                        if (result.complete) {
                            // Answered on the phone: no job is needed.
                            final String said = result.say;
                            main.post(new Runnable() {
                                public void run() {
                                    if (stopped) return;
                                    listener.onAnswer(said, true);
                                    listener.onStatus("Done");
                                }
                            });
                            // Spoken only when not hushed and in a speaking medium; both turns are
                            // then written to the tab that was in front when the request was made.
                            if (!quiet && aloud) voice.say(said);
                            turn(into, "user", words);
                            turn(into, "assistant", said);
                            return;
                        }
                    }
                } catch (Exception ignored) {
                    // A phone action that failed still leaves the request to send.
                }
                // With this skill switched off, the refusal is answered and recorded like a phone
                // answer, and nothing goes to the network.
                if (!AssistSkills.on("welux")) {
                    final String said = AssistSkills.refused("welux");
                    main.post(new Runnable() {
                        public void run() {
                            if (stopped) return;
                            listener.onAnswer(said, true);
                            listener.onStatus("Done");
                        }
                    });
                    if (!quiet && aloud) voice.say(said);
                    turn(into, "user", words);
                    turn(into, "assistant", said);
                    return;
                }
                AssistClient client;
                String server = "";
                String message = words;
                try {
                    client = new AssistClient("https://assist.example", cookie());
                    // The chosen machine is stored before the job starts, so the next request and
                    // saveToAccount prefer it.
                    server = client.serverId(preferredServer());
                    serverId = server;
                    remember(server);
                    // Machines are listed with the chosen one first; a failed listing gives an
                    // empty array and the request still goes.
                    JSONArray machines = accountMachines(client, server);

                    String fixes = alreadyDone(done);
                    // message, not words, is what the chat records and the outbox keeps, so the
                    // phone-action note goes along with the request.
                    message = words + fixes;

                    JSONArray attached = new JSONArray();
                    if (!picks.isEmpty()) {
                        List<String> sent = new ArrayList<>();
                        List<String> failed = new ArrayList<>();
                        // Each file is uploaded on its own. A failure is collected and the loop
                        // goes on, so a request with three files and one failed upload goes out
                        // with two.
                        for (AssistClient.Picked pick : picks) {
                            try {
                                final String name = pick.name;
                                main.post(new Runnable() {
                                    public void run() {
                                        if (!stopped) listener.onStatus("Sending " + name + "…");
                                    }
                                });
                                String path = client.uploadAttachment(server, pick);
                                sent.add(path);
                                attached.put(attachment(pick, path));
                            } catch (Exception failure) {
                                failed.add(pick.name + " ("
                                    + (failure.getMessage() == null ? "it did not go up" : failure.getMessage())
                                    + ")");
                            }
                        }
                        // A file that did not go up is said, and the rest of the request stands.
                        if (!failed.isEmpty()) {
                            // Two failures read, for example, "Not sent: a.png (reason); b.pdf (it
                            // did not go up)", the second wording used when the exception has no
                            // message.
                            StringBuilder sorry = new StringBuilder("Not sent: ");
                            for (int i = 0; i < failed.size(); i++) {
                                if (i > 0) sorry.append("; ");
                                sorry.append(failed.get(i));
                            }
                            final String said = sorry.toString();
                            main.post(new Runnable() {
                                public void run() {
                                    if (!stopped) listener.onFailed(said);
                                }
                            });
                        }
                    }
                    // An outbox retry leaves out the user turn keep() recorded for it.
                    JSONArray history = outboxAt > 0
                        ? ChatHistory.wire(ChatHistory.dropLast(into.turns, "user", words)) : history(into);
                    // The job is started with the tab's history from before this turn, so the
                    // request does not also appear inside its own history.
                    String job = client.startJob(server, message, device(),
                                                 "build", attached, history, machines,
                                                 chatId(into));
                    if (outboxAt > 0) {
                        // The kept turn is replaced by the one that was sent.
                        into.turns = ChatHistory.dropLast(into.turns, "user", words);
                    }
                    // The recorded user turn carries the attachments' description line and their
                    // JSON descriptions, not the file contents.
                    turn(into, "user", message + AssistClient.attachedLine(attached), attached);
                    // A turn taken over meanwhile keeps the job it steers.
                    if (worker == Thread.currentThread()) jobId = job;
                    // Saved into the tab so a reopened chat can join the job again through
                    // resume().
                    rememberJob(into, server, job);
                    // An outbox retry is removed only after its job has started; a retry that
                    // fails stays queued.
                    if (outboxAt > 0) setOutbox(AssistOutbox.drop(outbox(), outboxAt));
                    DeviceReport.turn(context, "sent", job, 0,
                                      System.currentTimeMillis() - started, 0, "");
                    // The trail cursor is reset because the new job's events start from the
                    // beginning.
                    trailAfter = "";
                    // Polling continues on this same worker thread until the job ends, the turn is
                    // stopped, or the time limit passes.
                    follow(into, client, server, job, started);
                } catch (Exception failure) {
                    String why = failure.getMessage() == null ? "Could not reach WELUX." : failure.getMessage();
                    DeviceReport.turn(context, "failed", "", 0,
                                      System.currentTimeMillis() - started, 0, why);
                    AssistOutbox.Send kept = null;
                    // Out of reach: the message waits on this phone and goes when it is back.
                    if ((failure instanceof AssistClient.Unreachable || AssistClient.unreachable(why))
                        && outboxAt <= 0) kept = keep(message, into, server, started, picks);
                    // keep() returns null when a file could not be written; the failure is then
                    // shown instead of the waiting message.
                    final boolean waiting = kept != null;
                    main.post(new Runnable() {
                        public void run() {
                            if (stopped) return;
                            if (waiting) {
                                listener.onTranscript();
                                listener.onStatus(WAITING);
                            } else {
                                listener.onStatus("That did not get through");
                                listener.onFailed(why);
                            }
                        }
                    });
                }
            }
        }, "welux-assist");
        worker.start();
    }

    /**
     * Keep a turn that could not leave this phone until it can: its files are
     * written to app storage and the turn is shown in the chat.
     */
    private AssistOutbox.Send keep(String message, AssistTabs.Tab into, String server,
                                   long at, List<AssistClient.Picked> picks) {
        // Every file must be written before the send is stored; if any path comes back empty,
        // nothing is added to the outbox and no turn is recorded.
        try {
            List<String> names = new ArrayList<>();
            List<String> kinds = new ArrayList<>();
            List<String> paths = new ArrayList<>();
            for (int i = 0; i < picks.size(); i++) {
                String path = keepFile(picks.get(i), at, i);
                if (path.isEmpty()) return null;
                names.add(picks.get(i).name);
                kinds.add(picks.get(i).kind);
                paths.add(path);
            }
            // A tab that never got a chat id is given one here, so flushOutbox sends the turn to
            // that chat and sweepSettled keeps its tab open.
            AssistOutbox.Send send = new AssistOutbox.Send(chatId(into),
                                                           message, server, at, names, kinds, paths);
            setOutbox(AssistOutbox.add(outbox(), send));
            JSONArray attached = new JSONArray();
            // Attachment descriptions are stored with an empty path, since the files have not
            // reached the server.
            for (AssistClient.Picked pick : picks) attached.put(attachment(pick, ""));
            turn(into, "user", message, attached.length() > 0 ? attached : null);
            return send;
        } catch (Exception failure) {
            return null;
        }
    }

    private String keepFile(AssistClient.Picked pick, long at, int index) {
        try {
            java.io.File dir = new java.io.File(context.getFilesDir(), "outbox");
            if (!dir.exists() && !dir.mkdirs()) return "";
            // Names are kept apart by the send's time and the file's index: the second file
            // "a.png" of a send at 1700 becomes "1700-1-a.png".
            java.io.File file = new java.io.File(dir, at + "-" + index + "-" + pick.name);
            java.io.FileOutputStream out = new java.io.FileOutputStream(file);
            // The stream is closed even when writing fails, and any failure yields an empty path.
            try { out.write(pick.bytes); } finally { out.close(); }
            return file.getAbsolutePath();
        } catch (Exception failure) {
            return "";
        }
    }

    /**
     * Rebuilds the kept files from app storage; missing, empty, unreadable or oversized entries
     * are skipped rather than failing the whole send.
     */
    private List<AssistClient.Picked> outboxFiles(AssistOutbox.Send send) {
        List<AssistClient.Picked> files = new ArrayList<>();
        if (send == null) return files;
        for (int i = 0; i < send.names.size(); i++) {
            try {
                String path = i < send.paths.size() ? send.paths.get(i) : "";
                if (path.isEmpty()) continue;
                byte[] bytes = AssistShots.readWhole(new java.io.File(path));
                if (bytes == null) continue;
                // Only the kind "image" survives the round trip; every other kind is rebuilt as a
                // non-image.
                boolean isImage = i < send.kinds.size() && "image".equals(send.kinds.get(i));
                files.add(new AssistClient.Picked(send.names.get(i), bytes, isImage));
            } catch (Exception ignored) {
                // A file that will not read is a file not sent.
            }
        }
        return files;
    }

    /** Send the first kept turn again, if it belongs to the open chat and nothing is running. */
    void flushOutbox() {
        try {
            // Runs only while no turn is live, so a retry never replaces a job being followed.
            if (outbox().isEmpty() || !stopped) return;
            AssistOutbox.Send send = AssistOutbox.first(outbox());
            if (send == null) return;
            AssistTabs.Tab open = tab();
            String openChat = open == null || open.chatId == null ? "" : open.chatId;
            // A send tied to another chat waits until that chat is open; a send with no chat id
            // goes to whichever chat is in front.
            if (!send.chatId.isEmpty() && !send.chatId.equals(openChat)) return;
            List<AssistClient.Picked> again = outboxFiles(send);
            // For example, a kept turn with two files whose stored copies are both gone gets an
            // empty list and is held back; if one copy still reads, the turn goes with that one.
            if (send.files() > 0 && again.isEmpty()) {
                // Sending the words without their files would not be the kept request.
                listener.onStatus(WAITING);
                return;
            }
            // Passing send.at marks this as a retry, so askFor skips phone actions, does not keep
            // it again, and removes it from the outbox once the job starts.
            askFor(send.message, again, open, send.at);
        } catch (Exception ignored) {
        }
    }

    /** What this phone already did for the request, told to the model so it is not repeated. */
    private static String alreadyDone(String done) {
        // With no phone action nothing is appended, and the request goes exactly as given.
        if (done == null || done.isEmpty()) return "";
        return "\n\n[On this phone, already done before this message was sent] "
             + done + "\n"
             + "It is finished - do not do it again, and do not ask whether to. "
             + "Continue from there: add anything useful, or say what else is needed.";
    }

    /** The attachment as the chat keeps it - its description, not its contents. */
    private static JSONObject attachment(AssistClient.Picked pick, String path) {
        JSONObject entry = new JSONObject();
        try {
            entry.put("name", pick.name);
            // The chat record holds only the size and description; the bytes themselves are not
            // stored.
            entry.put("size", pick.bytes.length);
            entry.put("kind", pick.kind);
            entry.put("path", path);
            if ("image".equals(pick.kind)) {
                // A thumbnail is added only for images, and only when Carried.thumbOf returns one.
                String thumb = Carried.thumbOf(pick.bytes);
                if (thumb != null) entry.put("thumb", thumb);
            }
        } catch (Exception ignored) { }
        return entry;
    }

    /**
     * Poll the job until it finishes, speaking new sentences of the draft as
     * it grows.
     */
    private void follow(final AssistTabs.Tab into, AssistClient client, final String server,
                        final String id, final long started) {
        // Counts consecutive failed reads and resets on every good read, so five failures spread
        // between good reads never trigger the message.
        int misses = 0;
        // A worker that a later turn has replaced leaves stopped and the UI to that turn.
        final Thread self = Thread.currentThread();
        // The loop ends when the turn is stopped, this worker is replaced, or TURN_LIMIT_MS from
        // started has passed; the body returns early once the job stops running or the session
        // has ended.
        while (!stopped && worker == self && System.currentTimeMillis() - started < TURN_LIMIT_MS) {
            AssistClient.Job state;
            try {
                state = client.fetchJob(server, id);
                misses = 0;
            } catch (Exception failure) {
                String why = failure.getMessage() == null ? "Could not read the job" : failure.getMessage();
                misses++;
                // Failed reads also count toward turnPolls.
                turnPolls++;

                // The session has ended: trying again reports the same.
                if (AssistClient.signInNeeded(why)) {
                    DeviceReport.turn(context, "signed-out", id, turnPolls,
                                      System.currentTimeMillis() - started, 0, why);
                    main.post(new Runnable() {
                        public void run() {
                            if (stopped) return;
                            listener.onStatus("Signed out");
                            listener.onSignInNeeded(why);
                        }
                    });
                    return;
                }

                // Refresh the cookies after the first failed read.
                if (misses == 1) main.post(new Runnable() {
                    public void run() { try { WeluxCookies.warm(context); } catch (Throwable ignored) { } }
                });

                // Testing equality rather than at-least means each threshold is reported once per
                // run of misses. With POLL_MS of 1500, the fifth miss comes after four sleeps,
                // about 6 seconds plus read time.
                if (misses == MISSES_BEFORE_SAYING) {
                    DeviceReport.turn(context, "unreadable", id, turnPolls,
                                      System.currentTimeMillis() - started, 0, why);
                    main.post(new Runnable() {
                        public void run() {
                            if (!stopped) listener.onStatus("WELUX is not answering yet \u2014 still trying");
                        }
                    });
                }
                // The twentieth consecutive miss is only reported; polling goes on until the time
                // limit.
                if (misses == MISSES_BEFORE_GIVING_UP) DeviceReport.turn(
                    context, "unreadable-still", id, turnPolls,
                    System.currentTimeMillis() - started, 0, why);
                sleep(POLL_MS);
                continue;
            }

            turnPolls++;
            // A read still out when another turn took over is not shown.
            if (worker != self) return;

            // trailAfter advances only inside the posted runnable, so events count as shown only
            // once they have been handed to the listener.
            final AssistTrail.Batch trail = AssistTrail.since(state.events, trailAfter);

            // Speak only the sentences of the draft not said yet.
            if (!state.draft.isEmpty()) {
                // Every poll returns the whole draft, so spoken is advanced to the first
                // speakable.through characters and each sentence is said only once.
                AssistTalk.Draft speakable = AssistTalk.newSentences(spoken, state.draft);
                if (speakable.through > 0 && speakable.sentences.size() > 0) {
                    spoken = state.draft.substring(0, speakable.through);
                    if (!quiet && aloud) {
                        for (String sentence : speakable.sentences) voice.say(sentence);
                    }
                }
            }

            main.post(new Runnable() {
                public void run() {
                    if (stopped) return;
                    if (!trail.lines.isEmpty()) {
                        listener.onTrail(trail.lines);
                        trailAfter = trail.after;
                    }
                    String progress = AssistTalk.progress(state.step);
                    // While running, the status shows the step's progress text, or "Working…" when
                    // that is empty; once the job has ended it shows "Done".
                    listener.onStatus(state.running()
                        ? (progress.isEmpty() ? "Working…" : progress) : "Done");
                    // The reply replaces the draft as soon as the server has one.
                    String shownDraft = state.reply.isEmpty() ? state.draft : state.reply;
                    if (state.running()) listener.onAnswer(AssistTalk.display(shownDraft), false);
                }
            });

            // finish() runs on the worker after the last progress update has been queued, so its
            // "Done" and answer arrive after that update.
            if (!state.running()) {
                finish(into, state);
                return;
            }
            sleep(POLL_MS);
        }
        // The time limit ran out: the job goes on on the server.
        if (worker == self && TurnWatch.watchEnded(stopped)) {
            main.post(new Runnable() {
                public void run() { listener.onStatus("Handed over - WELUX Bot will tell you when it is done"); }
            });
            // Ends the local turn so busy() turns false and typed words start a new request
            // instead of steering.
            stopped = true;
        }
    }

    /** Say what the job reported and put it in the chat. */
    private void finish(final AssistTabs.Tab into, final AssistClient.Job state) {
        // A chat finishing behind another tab is marked fresh so the drawer can show it has an
        // unread answer.
        AssistTabs.Tab done = into != null ? into : tab();
        if (!done.id.equals(tabs().active)) tabs().markFresh(done.id);
        // The tab's job is cleared before anything is spoken, so the chat stops counting as
        // running.
        forgetJob(done);
        DeviceReport.turn(context, "answered", state.id, turnPolls,
                          state.elapsedMs > 0 ? state.elapsedMs : 0,
                          state.reply.length(), state.status);
        String spokenBy;
        // Errored, failed and interrupted jobs are described by AssistTalk.result, whatever the
        // reply holds.
        if ("error".equals(state.status) || "failed".equals(state.status) || "interrupted".equals(state.status)) {
            spokenBy = AssistTalk.result(state.status, state.reply, state.error, state.files);
        } else {
            // What of the reply has not been spoken yet; the status stands in when nothing is left.
            spokenBy = AssistTalk.spoken(AssistTalk.remaining(spoken, state.reply));
            if (!spokenBy.isEmpty()) {
                // With remaining text "All set." and files 3 this becomes "All set. 3 files
                // changed."; with files 1 it becomes "All set. One file changed."
                if (state.files > 0) {
                    spokenBy = spokenBy
                        + (state.files == 1 ? " One file changed." : " " + state.files + " files changed.");
                }
            } else {
                spokenBy = AssistTalk.result(state.status, "", state.error, state.files);
            }
        }
        // Spoken only while the turn is still followed, not hushed, and in a speaking medium.
        if (!stopped && !quiet && aloud) voice.say(spokenBy);

        // The chat keeps the full reply; the spoken summary is recorded only when the reply is
        // empty.
        turn(done, "assistant", state.reply.isEmpty() ? spokenBy : state.reply);
        final String shown = AssistTalk.display(state.reply.isEmpty() ? spokenBy : state.reply);
        final String said = spokenBy;
        main.post(new Runnable() {
            public void run() {
                if (stopped) return;
                listener.onStatus("Done");
                // When display() of the text comes back empty, the spoken words are shown instead.
                listener.onAnswer(shown.isEmpty() ? said : shown, true);
            }
        });
    }

    /** A client with the browser's session cookie. */
    AssistClient client() {
        return new AssistClient("https://assist.example", cookie());
    }

    /** The machine following this chat's job. */
    String serverIdNow() {
        return serverId;
    }

    /** Move the open chat to another machine, and keep that in the account. */
    void adoptServer(String machine) {
        // Empty ids and the machine already in use are ignored, so no needless account save is
        // made.
        if (machine == null || machine.isEmpty() || machine.equals(serverId)) return;
        serverId = machine;
        AssistTabs.Tab tab = tab();
        tab.server = machine;
        saveTabs();
        remember(machine);
        // The whole chat is saved again so the account records the new machine.
        saveToAccount(tab);
    }

    /** Show a job in the open chat and follow it while it runs. */
    void watch(final String server, final String job) {
        if (server == null || server.isEmpty() || job == null || job.isEmpty()) return;
        final AssistTabs.Tab into = tab();
        // Decided before stop() and before the tab's job is overwritten, by comparing the tab's
        // current job with the one to watch.
        final boolean refresh = ChatSwitch.keepsHistory(into.job, job);
        aloud = AssistAloud.speaks(true);
        // stop() interrupts any previous worker, and stopped is then cleared for this watch.
        stop();
        stopped = false;
        spoken = "";
        serverId = server;
        jobId = job;
        trailAfter = "";
        remember(server);
        listener.onStatus("Looking at that chat…");
        if (refresh) {
            // The chat already holds this job: keep its turns and pick it up.
            rememberJob(into, server, job);
            listener.onTranscript();
            resume();
            return;
        }
        // Otherwise the tab's turns and chat id are cleared and rebuilt from the job, whose
        // request becomes the first user turn.
        forgetHistory(into);
        rememberJob(into, server, job);
        worker = new Thread(new Runnable() {
            public void run() {
                try {
                    AssistClient client = new AssistClient("https://assist.example", cookie());
                    AssistClient.Job now = client.fetchJob(server, job);
                    String asked = now.request + AssistClient.attachedLine(now.attachments);
                    turn(into, "user", asked, now.attachments);
                    main.post(new Runnable() {
                        public void run() {
                            if (stopped) return;
                            listener.onChatOpened(now.request, now.attachments);
                            AssistTrail.Batch story = AssistTrail.since(now.events, trailAfter);
                            if (!story.lines.isEmpty()) {
                                listener.onTrail(story.lines);
                                trailAfter = story.after;
                            }
                            if (now.running()) {
                                String shownDraft = now.reply.isEmpty() ? now.draft : now.reply;
                                listener.onAnswer(AssistTalk.display(shownDraft), false);
                                listener.onStatus("Still working…");
                            }
                        }
                    });
                    // A running job is polled with the clock starting now, so the full
                    // TURN_LIMIT_MS applies from the moment of watching.
                    if (now.running()) follow(into, client, server, job, System.currentTimeMillis());
                    else {
                        // Already finished: the answer is shown, not spoken.
                        aloud = false;
                        finish(into, now);
                    }
                } catch (Exception failure) {
                    final String why = failure.getMessage() == null ? "Could not read that chat" : failure.getMessage();
                    main.post(new Runnable() { public void run() {
                        if (stopped) return;
                        listener.onStatus("That did not get through");
                        listener.onFailed(why);
                    } });
                }
            }
        }, "welux-assist-watch");
        worker.start();
    }

    private void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException interrupted) {
            // The interrupt status is restored and the turn ends, so the follow loop exits on its
            // next check; a worker already replaced leaves stopped to the turn that replaced it.
            Thread.currentThread().interrupt();
            if (worker == Thread.currentThread()) stopped = true;
        }
    }

    /**
     * Null when the cookie manager throws; several callers treat null and empty alike as having no
     * session.
     */
    private String cookie() {
        try {
            return CookieManager.getInstance().getCookie(AssistClient.base(context, "https://assist.example"));
        } catch (Exception e) {
            return null;
        }
    }

    // --- the machine WELUX is working with ----------------------------------

    private String preferredServer() {
        // Empty when no machine has been stored; client.serverId then has no preference to start
        // from.
        return prefs().getString(KEY_SERVER, "");
    }

    /** The account's machines to send with a request, the chosen one first. */
    private JSONArray accountMachines(AssistClient client, String preferred) {
        JSONArray ids = new JSONArray();
        try {
            // The preferred id goes first and is not repeated: preferred "b" with machines a, b, c
            // gives [b, a, c].
            if (preferred != null && !preferred.isEmpty()) ids.put(preferred);
            for (AssistClient.Server machine : machinesFor(client)) {
                if (machine != null && machine.id != null && !machine.id.isEmpty()
                    && !machine.id.equals(preferred)) ids.put(machine.id);
            }
        } catch (Exception ignored) {
        }
        return ids;
    }

    /** Keep a machine list read elsewhere for a while. */
    void machinesSeen(List<AssistClient.Server> found) {
        // Null or empty lists are ignored so that a failed read elsewhere does not wipe a good
        // cache.
        if (found == null || found.isEmpty()) return;
        machinesSeen = new ArrayList<>(found);
        machinesSeenAt = System.currentTimeMillis();
    }

    private List<AssistClient.Server> machinesFor(AssistClient client) throws java.io.IOException {
        if (!machinesSeen.isEmpty()
            && System.currentTimeMillis() - machinesSeenAt <= MACHINES_FRESH_MS) {
            return machinesSeen;
        }
        // The fetched list replaces the cache even when empty, but an empty list is fetched again
        // on the next call.
        List<AssistClient.Server> found = client.machines().all();
        machinesSeen = found;
        machinesSeenAt = System.currentTimeMillis();
        return found;
    }

    // --- stored state --------------------------------------------------------

    /** The machine this conversation is being had on. */
    private void remember(String id) {
        // Empty ids are ignored, so a failed server choice never clears the stored machine.
        if (id != null && !id.isEmpty()) prefs().edit().putString(KEY_SERVER, id).apply();
    }

    private android.content.SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** When the phone first held a chat here. */
    private static final String KEY_CHATS_SINCE = "chats_since";

    long chatsSince() {
        // The first call stores the current time; every later call returns that same value.
        long had = prefs().getLong(KEY_CHATS_SINCE, 0);
        if (had > 0) return had;
        long now = System.currentTimeMillis();
        prefs().edit().putLong(KEY_CHATS_SINCE, now).apply();
        return now;
    }

    /** The last chat list shown here. */
    String cachedChats() {
        return prefs().getString("chats_cache", "");
    }

    void rememberChats(String json) {
        // Empty input is not stored, so the last good chat list survives an empty read.
        if (json == null || json.isEmpty()) return;
        prefs().edit().putString("chats_cache", json).apply();
    }

    /** The turns kept, waiting for the connection to come back. */
    String outbox() {
        return prefs().getString(OUTBOX, "");
    }

    private void setOutbox(String store) {
        // A null store is ignored, and the previous outbox stays as it was.
        if (store == null) return;
        prefs().edit().putString(OUTBOX, store).apply();
    }

    /** The chats this phone has already fetched. */
    String openedChats() {
        return prefs().getString("opened_chats", "");
    }

    /** The turns held for one chat, or empty. */
    String openedChat(String id) {
        if (id == null || id.isEmpty()) return "";
        return ChatCache.of(prefs().getString("opened_chats", ""), id);
    }

    void rememberOpenedChat(String id, String turns) {
        if (id == null || id.isEmpty()) return;
        long now = System.currentTimeMillis();
        // A chat opened here has been read.
        markChatRead(id, 0);
        String merged = ChatCache.remember(
            prefs().getString("opened_chats", ""), id, turns, now);
        if (!merged.isEmpty()) prefs().edit().putString("opened_chats", merged).apply();
    }

    /** Mark one chat read, at this moment or later. */
    void markChatRead(String id, long opened) {
        if (id == null || id.isEmpty()) return;
        String merged = ChatCache.rememberRead(prefs().getString("read_chats", ""), id,
            Math.max(System.currentTimeMillis(), opened));
        if (!merged.isEmpty()) prefs().edit().putString("read_chats", merged).apply();
    }

    String readChats() {
        return prefs().getString("read_chats", "");
    }

    /** The moment up to which every chat has been read. */
    long readAllChats() {
        return prefs().getLong(KEY_READ_ALL, 0);
    }

    long markAllChatsRead() {
        long at = System.currentTimeMillis();
        // Never moves the mark backward, and writes only when the value changed.
        long marked = Math.max(readAllChats(), at);
        if (marked != readAllChats()) prefs().edit().putLong(KEY_READ_ALL, marked).apply();
        return marked;
    }

    private long prewarmedAt;

    /**
     * Fetch the listed chats not held yet, a few at a time and at most once
     * every few minutes, so opening them does not wait for the server.
     */
    void prewarmChats(List<AssistChats.Chat> chats) {
        if (chats == null || chats.isEmpty()) return;
        long now = System.currentTimeMillis();
        // The first pass always runs; after a pass that found chats to fetch, calls are skipped
        // for five minutes.
        if (prewarmedAt != 0 && now - prewarmedAt < PREWARM_EVERY_MS) return;
        final String cookie = cookie();
        // Without a session cookie nothing is fetched and the throttle is not started.
        if (cookie == null || cookie.isEmpty()) return;
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < chats.size(); i++) {
            AssistChats.Chat shown = chats.get(i);
            // Null entries are skipped, so their ids never reach ChatCache.
            if (shown != null) ids.add(shown.chatId);
        }
        final List<String> missing = ChatCache.needPrewarming(
            prefs().getString("opened_chats", ""), ids, PREWARM_MAX);
        if (missing.isEmpty()) return;
        // Stamped only when there is something to fetch, so a pass that found nothing does not
        // hold off the next one.
        prewarmedAt = now;

        new Thread(new Runnable() {
            public void run() {
                for (int i = 0; i < missing.size(); i++) {
                    String id = missing.get(i);
                    try {
                        // Chats are fetched one after another on this single thread, using the
                        // cookie read before the thread started.
                        JSONObject chat = new AssistClient("https://assist.example", cookie).accountChat(id);
                        if (chat == null) continue;
                        String turns = historyFrom(chat.optJSONArray("turns"));
                        // A chat without usable turns is not cached, so it is asked for again on a
                        // later pass.
                        if (turns == null || turns.isEmpty() || "[]".equals(turns)) continue;
                        String merged = ChatCache.rememberCached(
                            prefs().getString("opened_chats", ""), id, turns);
                        if (!merged.isEmpty()) prefs().edit().putString("opened_chats", merged).apply();
                    } catch (Throwable ignored) {
                        // One chat that did not load is not the rest of them.
                    }
                }
            }
        }, "welux-assist-prewarm").start();
    }

    /** The chats that are open, or one migrated from before they existed. */
    AssistTabs tabs() {
        // Loaded once from preferences and then held; all later changes go through this instance
        // and saveTabs().
        if (tabs != null) return tabs;
        AssistTabs stored = AssistTabs.parse(prefs().getString(KEY_TABS, ""));
        // When no tab set is stored, the older single-chat keys become one tab, which is saved at
        // once; this conversion therefore runs only once.
        if (stored.tabs.isEmpty()) {
            // The single chat this conversation kept before there were chats.
            String turns = prefs().getString(KEY_HISTORY, "[]");
            AssistTabs.Tab old = stored.add();
            old.turns = (turns == null || turns.isEmpty()) ? "[]" : turns;
            old.chatId = prefs().getString(KEY_CHAT_ID, "");
            old.job = prefs().getString(KEY_JOB, "");
            old.server = prefs().getString(KEY_SERVER, "");
            old.title = AssistTabs.titleOf(old.turns);
            // A converted chat with no user turn gets the "New chat" placeholder, which turn()
            // later replaces.
            if (old.title.isEmpty()) old.title = "New chat";
            tabs = stored;
            saveTabs();
            return tabs;
        }
        tabs = stored;
        return tabs;
    }

    /** Whether the open chat has any turns. */
    boolean chatInFrontHasTurns() {
        return !tabs().ensure().empty();
    }

    /** Whether the open chat is running. */
    boolean chatInFrontRunning() {
        return tabs().ensure().running();
    }

    /** The open chats. */
    AssistTabs openChats() {
        return tabs();
    }

    /**
     * Close the settled chats other than the open one, except those with a
     * kept turn still waiting to be sent.
     */
    void sweepSettled() {
        AssistTabs set = tabs();
        // With only one tab there is nothing to sweep; the tab in front is never closed here.
        if (set.tabs.size() <= 1) return;
        List<AssistTabs.Tab> others = set.settledOther(set.active);
        if (others.isEmpty()) return;
        boolean shut = false;
        for (AssistTabs.Tab tab : others) {
            // Chats with an outbox entry stay open so their kept turn can still be sent.
            if (waitingSend(tab)) continue;
            if (set.close(tab.id)) shut = true;
        }
        // Saved and announced only when at least one tab was actually closed.
        if (shut) {
            saveTabs();
            tabsChanged();
        }
    }

    /** Whether a kept turn is still waiting to be sent for this chat. */
    private boolean waitingSend(AssistTabs.Tab tab) {
        return tab != null && AssistOutbox.waits(outbox(), tab.chatId);
    }

    /** Clear the jobs that have ended and are not running. */
    void jobsSettled(java.util.Set<String> ended, java.util.Set<String> running) {
        AssistTabs set = tabs();
        boolean changed = false;
        for (AssistTabs.Tab tab : set.tabs) {
            if (tab.job == null || tab.job.isEmpty()) continue;
            // A job listed as running is kept even if it is also listed as ended.
            if (running != null && running.contains(tab.job)) continue;
            // Only a job said to have ended is cleared, not one merely missing.
            if (ended == null || !ended.contains(tab.job)) continue;
            // Background tabs whose job ended are marked fresh before the job is cleared.
            if (!tab.id.equals(set.active)) set.markFresh(tab.id);
            tab.job = "";
            changed = true;
        }
        if (!changed) return;
        saveTabs();
        tabsChanged();
        // Clearing jobs can leave more tabs settled, so the sweep follows.
        sweepSettled();
    }

    private void saveTabs() {
        // Nothing is saved until tabs() has loaded the set.
        if (tabs == null) return;
        try {
            prefs().edit().putString(KEY_TABS, tabs.toJson()).apply();
        } catch (Exception ignored) {
        }
    }

    /** The drawer changed - say so to whoever is listening. */
    private void tabsChanged() {
        // Posted rather than called directly because worker threads call this too; errors thrown
        // by the listener are swallowed.
        main.post(new Runnable() {
            public void run() {
                try { listener.onTabs(); } catch (Throwable ignored) { }
            }
        });
    }

    // --- from the notification that a turn has finished --------------------------

    /**
     * Make the open chat the one a notification named.
     *
     * @return whether a chat or job could be opened
     */
    boolean openNotification(String id, String jobId, String server) {
        // Nulls become empty strings, so the checks below only test for emptiness.
        id = id == null ? "" : id;
        jobId = jobId == null ? "" : jobId;
        server = server == null ? "" : server;
        if (id.isEmpty() && jobId.isEmpty()) return false;

        // A chat that is open already.
        for (AssistTabs.Tab tab : openChats().tabs) {
            if (tab == null) continue;
            if ((!id.isEmpty() && id.equals(tab.chatId))
                || (!jobId.isEmpty() && jobId.equals(tab.job))) {
                selectTab(tab.id);
                return true;
            }
        }

        // A chat held before, or one the machine can be asked for.
        if (!id.isEmpty() && (!openedChat(id).isEmpty() || !server.isEmpty())) {
            openAccountChat(id, server);
            return true;
        }

        // No chat id: the job, and the machine that holds it.
        if (!jobId.isEmpty() && !server.isEmpty()) {
            openJob(server, jobId);
            return true;
        }

        return false;
    }

    /** Bring the running chat to the front, if there is one. */
    boolean frontTheRunningChat() {
        AssistTabs set = tabs();
        // An empty id means no tab is running.
        String open = set.runningTabId();
        if (open.isEmpty()) return false;
        if (!open.equals(set.active)) selectTab(open);
        return true;
    }

    /** Open the tab that was tapped. */
    void selectTab(String id) {
        AssistTabs set = tabs();
        AssistTabs.Tab tab = set.byId(id);
        // Tapping the tab already in front does nothing, so its followed job is not interrupted.
        if (tab == null || id.equals(set.active)) return;
        stop();
        stopped = true;
        spoken = "";
        trailAfter = "";
        set.select(id);
        saveTabs();
        // jobId and serverId are taken from the chosen tab so that commit() steers that chat's
        // job, not the previous one's.
        jobId = tab.job == null ? "" : tab.job;
        serverId = tab.server == null ? "" : tab.server;
        if (!serverId.isEmpty()) remember(serverId);
        listener.onTabs();
        listener.onTranscript();
        listener.onStatus("");
        // A running chat is followed again, quietly.
        if (tab.running()) {
            quiet = true;
            aloud = false;
            resume();
        }
        sweepSettled();
    }

    /** Close a tab; closing the last one opens a new chat instead. */
    void closeTab(String id) {
        AssistTabs set = tabs();
        if (set.byId(id) == null) return;
        // The last tab is never closed; closing it starts a fresh chat through newChat() instead.
        if (set.tabs.size() <= 1) {
            newChat();
            return;
        }

        // Read before close(), since closing the active tab changes which tab is active.
        boolean wasActive = id.equals(set.active);
        set.close(id);
        saveTabs();
        // Closing a background tab leaves the followed job alone.
        if (!wasActive) {
            tabsChanged();
            return;
        }

        // The chat on screen was the one closed: follow where the drawer moved.
        stop();
        stopped = true;
        spoken = "";
        trailAfter = "";
        // After the close, tab() returns whichever tab the set made active.
        AssistTabs.Tab now = tab();
        jobId = now.job == null ? "" : now.job;
        serverId = now.server == null ? "" : now.server;
        listener.onTabs();
        listener.onTranscript();
        listener.onStatus("");
        if (now.running()) {
            quiet = true;
            aloud = false;
            resume();
        }
    }

    /** Open a job by its id, in its own tab. */
    void openJob(String server, String id) {

        if (id == null || id.isEmpty()) return;
        AssistTabs set = tabs();
        AssistTabs.Tab found = null;
        // The first tab already holding this job is reused, so this never opens a job in a second
        // tab.
        for (int i = 0; i < set.tabs.size(); i++) {
            if (id.equals(set.tabs.get(i).job)) { found = set.tabs.get(i); break; }
        }
        if (found == null) {
            found = set.add();
            found.job = id;
            found.server = server == null ? "" : server;
        } else if (!found.id.equals(set.active)) {
            stop();
            stopped = true;
            spoken = "";
            trailAfter = "";
            set.select(found.id);
        }
        saveTabs();
        listener.onTabs();
        watch(server, id);

    }

    /** Put a chat's turns into a tab and name it for its first question. */
    private void putTurns(AssistTabs.Tab into, String chatId, String turns) {
        AssistTabs.Tab to = into != null ? into : tab();
        // Null or empty turns are stored as "[]", an empty JSON array, so readers never see an
        // empty string.
        to.turns = (turns == null || turns.isEmpty()) ? "[]" : turns;
        to.chatId = chatId;
        String title = AssistTabs.titleOf(to.turns);
        to.title = title.isEmpty() ? "New chat" : title;
        // The tab's time moves to now whether or not the turns changed.
        to.at = System.currentTimeMillis();
        saveTabs();
        tabsChanged();
    }

    /** The chat's history in the shape the job is sent. */
    private JSONArray history() {
        return history(tab());
    }

    private JSONArray history(AssistTabs.Tab into) {
        // ChatHistory.wire converts the stored JSON text into the array sent with a job.
        return ChatHistory.wire((into != null ? into : tab()).turns);
    }


    /** Record one turn of this chat. */
    private void turn(String role, String text) {
        turn(tab(), role, text, null);
    }

    private void turn(AssistTabs.Tab into, String role, String text) {
        turn(into, role, text, null);
    }

    /** Record one turn in the chat it was had in, and keep that chat in the account. */
    private void turn(AssistTabs.Tab into, String role, String text, JSONArray attachments) {
        AssistTabs.Tab to = into != null ? into : tab();
        try {
            // A null result leaves the tab unchanged and unsaved, but the account save below still
            // runs.
            String updated = ChatHistory.add(to.turns, role, text, attachments);
            if (updated != null) {
                to.turns = updated;
                to.at = System.currentTimeMillis();
                // An unnamed chat is named for its first question.
                if ("user".equals(role)
                    && (to.title == null || to.title.isEmpty() || "New chat".equals(to.title))) {
                    String named = AssistTabs.titleOf(updated);
                    if (!named.isEmpty()) to.title = named;
                }
                saveTabs();
                tabsChanged();
            }
        } catch (Exception ignored) {
        }
        // Runs even when recording failed, and sends whatever turns the tab holds.
        saveToAccount(to);
    }

    /** The id this chat keeps itself under, made once and kept. */
    private String chatId(AssistTabs.Tab into) {
        AssistTabs.Tab to = into != null ? into : tab();
        if (to.chatId != null && !to.chatId.isEmpty()) return to.chatId;
        // For example, at 1000000 ms the time part is "lfls" in base 36. The random part is 46656
        // plus 0 to 46655, which in base 36 is always four digits from "1000" to "1zzz", giving an
        // id such as "mlfls1a2b".
        to.chatId = "m" + Long.toString(System.currentTimeMillis(), 36)
            + Integer.toString(new Random().nextInt(36 * 36 * 36) + 36 * 36 * 36, 36);
        // Saved at once so later saves and the outbox use the same id.
        saveTabs();
        return to.chatId;
    }

    /** The chat's name - its first question, at most 80 characters. */
    private static String titleOf(JSONArray turns) {
        // Uses the first user turn with non-blank content, after collapsing runs of whitespace to
        // single spaces.
        if (turns == null) return "";
        for (int i = 0; i < turns.length(); i++) {
            JSONObject turn = turns.optJSONObject(i);
            if (turn == null || !"user".equals(turn.optString("role", ""))) continue;
            String words = turn.optString("content", "").replaceAll("\\s+", " ").trim();
            if (!words.isEmpty())
                return words.length() <= 80 ? words : words.substring(0, 79).trim() + "…";
        }
        return "";
    }

    /** Save the whole chat to the account, off the thread that asked. */
    private void saveToAccount(final AssistTabs.Tab into) {
        if (into == null) return;
        // No cookie means no account save; the chat still lives in the tabs.
        final String cookie = cookie();
        if (cookie == null || cookie.isEmpty()) return;
        // chatId() may create and save the tab's id here, on the calling thread, before the turns
        // are copied.
        final String chatId = chatId(into);
        final String server = serverId != null && !serverId.isEmpty() ? serverId : preferredServer();
        // The turns are captured now, so the background save sends the chat as it is at this
        // moment even if the tab changes meanwhile.
        final String stored = into.turns;
        new Thread(new Runnable() {
            public void run() {
                try {
                    JSONArray list = ChatHistory.read(stored);
                    new AssistClient("https://assist.example", cookie)
                        .saveAccountChat(chatId, server, titleOf(list), list);
                } catch (Exception ignored) {
                }
            }
        }, "welux-account-chat").start();
    }

    /** Open a chat the account holds. */
    void openAccountChat(String chatId) {
        openAccountChat(chatId, "");
    }

    void openAccountChat(String chatId, String serverId) {
        openAccountChat(chatId, serverId, "");
    }

    /**
     * Open a chat the account holds: the turns held on the phone are shown at
     * once, then replaced by the fetched ones unless those are shorter.
     *
     * @param job a job still running under the chat, followed once it is open
     */
    void openAccountChat(String chatId, String serverId, final String job) {
        if (chatId == null || chatId.isEmpty()) return;
        // The tab for this chat id is found or made, and shown, before any network work starts.
        final AssistTabs.Tab into = tabs().forChat(chatId);
        saveTabs();
        tabsChanged();
        sweepSettled();

        final String cookie = cookie();
        if (cookie == null || cookie.isEmpty()) {
            // Without a cookie no fetch is tried, though the tab has already been opened.
            listener.onSignInNeeded("Your session has ended. Sign in on WELUX and try again.");
            return;
        }
        stop();
        stopped = false;
        // A given machine wins; otherwise the current one is kept, or the stored preference is
        // used when none is set.
        if (serverId != null && !serverId.isEmpty()) {
            this.serverId = serverId;
            remember(serverId);
        } else if (this.serverId.isEmpty()) this.serverId = preferredServer();

        final String heldTurns = openedChat(chatId);
        // Turns held on the phone are shown before the fetch, so reopening a cached chat does not
        // wait for the server.
        if (!heldTurns.isEmpty()) {
            putTurns(into, chatId, heldTurns);
            if (job != null && !job.isEmpty()) rememberJob(into, this.serverId, job);
            else forgetJob(into);
            listener.onTranscript();
            listener.onStatus("Done");
        }
        if (heldTurns.isEmpty()) listener.onStatus("Opening that chat…");
        // worker is set so that a later stop(), such as from a tab switch, interrupts this fetch,
        // and its posted result then returns early.
        worker = new Thread(new Runnable() { public void run() {
            try {
                AssistClient client = new AssistClient("https://assist.example", cookie);
                JSONObject chat = client.accountChat(chatId);
                if (chat == null) {
                    throw new java.io.IOException("That chat is not on this account");
                }
                final String turns = historyFrom(chat.optJSONArray("turns"));
                main.post(new Runnable() { public void run() {
                    if (stopped) return;
                    // Keep the held turns when the fetched ones would shorten the chat.
                    boolean keep = ChatSwitch.shortens(
                        ChatHistory.read(turns).length(),
                        ChatHistory.read(heldTurns).length());
                    // When ChatSwitch.shortens reports that the fetched turns would shorten the
                    // chat, the held turns stay and are saved back to the account below.
                    String open = keep ? heldTurns : turns;
                    putTurns(into, chatId, open);
                    rememberOpenedChat(chatId, open);
                    // A machine stored with the chat overrides the one chosen before the fetch.
                    String onFile = chat.optString("serverId", "");
                    if (!onFile.isEmpty()) {
                        AssistConversation.this.serverId = onFile;
                        remember(onFile);
                    }
                    if (job != null && !job.isEmpty())
                        rememberJob(into, AssistConversation.this.serverId, job);
                    else forgetJob(into);
                    listener.onTranscript();
                    listener.onStatus("Done");
                    if (keep) saveToAccount(into);
                    if (job != null && !job.isEmpty()) {
                        // Cleared so that resume() does not mistake this finishing fetch thread
                        // for a live watcher.
                        worker = null;
                        resume();
                    }
                } });
            } catch (Exception failure) {
                final String why = failure.getMessage() == null ? "Could not open that chat" : failure.getMessage();
                main.post(new Runnable() { public void run() {
                    if (stopped) return;
                    if (job != null && !job.isEmpty()) {
                        // The chat did not load, but its job can still be followed.
                        if (into.id.equals(tab().id)) watch(AssistConversation.this.serverId, job);
                        return;
                    }
                    listener.onStatus("That did not open");
                    listener.onFailed(why);
                } });
            }
        } }, "welux-assist-open-chat");
        worker.start();
    }

    /** The account's turns in the shape this phone stores them. */
    private static String historyFrom(JSONArray turns) {
        String stored = "[]";
        // Starts from an empty JSON array, so null input gives "[]".
        if (turns == null) return stored;
        for (int i = 0; i < turns.length(); i++) {
            JSONObject turn = turns.optJSONObject(i);
            if (turn == null) continue;
            String speaker = turn.optString("role", "");
            String content = turn.optString("content", "");
            // Only user and assistant turns with content are kept; their attachments come from
            // "attachments" or, failing that, from "files".
            if (content.isEmpty()) continue;
            if (!"user".equals(speaker) && !"assistant".equals(speaker)) continue;
            JSONArray files = turn.optJSONArray("attachments");
            if (files == null) files = turn.optJSONArray("files");
            String updated = ChatHistory.add(stored, speaker, content, files);
            if (updated != null) stored = updated;
        }
        return stored;
    }

    /** The turns of the open chat. */
    List<String[]> turns() {
        try {
            // Any parse failure gives an empty list rather than an exception.
            return ChatHistory.turns(tab().turns);
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /** Clear a chat from every tab and from the held chats. */
    void forgetChatEverywhere(String chatId) {
        if (chatId == null || chatId.isEmpty()) return;
        try {
            AssistTabs set = tabs();
            for (int i = 0; i < set.tabs.size(); i++) {
                AssistTabs.Tab tab = set.tabs.get(i);
                // Matching tabs stay open but are emptied and lose their chat id, so the next save
                // makes a new id.
                if (tab == null || !chatId.equals(tab.chatId)) continue;
                tab.turns = "[]";
                tab.chatId = "";
            }
            saveTabs();
            // The cached turns are removed too, so reopening the chat cannot show them again.
            prefs().edit()
                .putString("opened_chats", ChatCache.forget(prefs().getString("opened_chats", ""),
                                                            chatId))
                .apply();
        } catch (Throwable ignored) {
        }
    }

    private void forgetHistory() {
        forgetHistory(tab());
    }

    private void forgetHistory(AssistTabs.Tab into) {
        AssistTabs.Tab to = into != null ? into : tab();
        to.turns = "[]";
        to.chatId = "";
        saveTabs();
    }

    /** The job a chat is following, so a reopened chat can join it. */
    private void rememberJob(String server, String id) {
        rememberJob(tab(), server, id);
    }

    private void rememberJob(AssistTabs.Tab into, String server, String id) {
        // An empty job id is ignored, so this method never clears a tab's job.
        if (id == null || id.isEmpty()) return;
        AssistTabs.Tab to = into != null ? into : tab();
        to.job = id;
        to.server = server == null ? "" : server;
        // Recording a job also moves the tab's time to now.
        to.at = System.currentTimeMillis();
        saveTabs();
        tabsChanged();
    }

    private void forgetJob() {
        forgetJob(tab());
    }

    private void forgetJob(AssistTabs.Tab into) {
        (into != null ? into : tab()).job = "";
        saveTabs();
        tabsChanged();
    }

    /** Pick the open chat's running job back up, quietly, from the trail already shown. */
    void resume() {
        // TurnWatch.pickUp decides from stopped and the worker's state whether to start, so a live
        // watcher is never duplicated.
        if (!TurnWatch.pickUp(stopped, isWatching())) return;
        final AssistTabs.Tab into = tab();
        // Falls back to the stored machine when the tab has none; a tab without a job returns with
        // nothing changed.
        final String server = into.server != null && !into.server.isEmpty() ? into.server : preferredServer();
        final String id = into.job != null ? into.job : "";
        if (server.isEmpty() || id.isEmpty()) return;
        stopped = false;
        // A resumed turn is silent: quiet and aloud are both cleared, so neither new draft
        // sentences nor the final answer are spoken.
        quiet = true;
        aloud = false;
        worker = new Thread(new Runnable() {
            public void run() {
                try {
                    AssistClient client = new AssistClient("https://assist.example", cookie());
                    AssistClient.Job state = client.fetchJob(server, id);
                    // Picked up meanwhile by another turn: its job stays the one steered.
                    if (worker != Thread.currentThread()) return;
                    serverId = server;
                    jobId = id;
                    main.post(new Runnable() {
                        public void run() {
                            if (stopped) return;
                            AssistTrail.Batch story = AssistTrail.since(state.events, trailAfter);
                            if (!story.lines.isEmpty()) {
                                listener.onTrail(story.lines);
                                trailAfter = story.after;
                            }
                            if (state.running()) {
                                String shownDraft = state.reply.isEmpty() ? state.draft : state.reply;
                                listener.onAnswer(AssistTalk.display(shownDraft), false);
                            }
                            listener.onStatus(state.running()
                                ? "Picking that turn back up…" : "Done");
                        }
                    });
                    // The start is backdated by the job's elapsed time, so the twenty-minute limit
                    // counts from when the job began: a job 5 minutes in is followed for at most
                    // 15 more.
                    if (state.running()) follow(into, client, server, id, System.currentTimeMillis() - state.elapsedMs);
                    else {
                        // A job that ended while nothing was following it is cleared and its
                        // answer recorded; aloud is already false, so the answer is not spoken.
                        forgetJob(into);
                        finish(into, state);
                    }
                } catch (Exception failure) {
                    final String why = failure.getMessage() == null ? "Could not reach WELUX." : failure.getMessage();
                    DeviceReport.turn(context, "resume-failed", id, 0, 0, 0, why);
                    final boolean signedOut = AssistClient.signInNeeded(why);
                    final Thread self = Thread.currentThread();
                    main.post(new Runnable() {
                        public void run() {
                            // stop() or a new turn replaces worker, and only then is nothing
                            // shown and stopped left alone below.
                            if (worker != self) return;
                            listener.onStatus(signedOut ? "Signed out" : "Could not pick that turn up");
                            if (signedOut) listener.onSignInNeeded(why);
                            else listener.onFailed(why);
                        }
                    });
                    // A failed pickup ends the turn so that a later resume() can try again; one
                    // already replaced leaves the turn that replaced it running.
                    if (worker == self) stopped = true;
                }
            }
        }, "welux-assist-resume");
        worker.start();
    }

    /** This phone's screen, time zone and hour format, sent with each job. */
    private JSONObject device() {
        JSONObject out = new JSONObject();
        try {
            android.util.DisplayMetrics m = context.getResources().getDisplayMetrics();
            // dp, not pixels.
            float density = m.density <= 0 ? 1 : m.density;
            // For example, 1080 by 2400 pixels at density 2.75 gives 393 by 873 dp, portrait.
            int width = Math.round(m.widthPixels / density);
            int height = Math.round(m.heightPixels / density);
            out.put("viewportW", width);
            out.put("viewportH", height);
            out.put("screenW", width);
            out.put("screenH", height);
            // Rounded to two decimals: a density of 2.625 is sent as 2.63.
            out.put("dpr", Math.round(density * 100) / 100.0);
            out.put("orientation", width > height ? "landscape" : "portrait");
            out.put("touchPoints", 5);
            out.put("hover", false);
            out.put("platform", "Android");
            out.put("browser", "WELUX Bot");
            out.put("installed", true);
            String tz = java.util.TimeZone.getDefault() == null ? ""
                : java.util.TimeZone.getDefault().getID();
            if (tz != null && !tz.isEmpty()) out.put("timeZone", tz);
            out.put("hourFormat", android.text.format.DateFormat.is24HourFormat(context) ? "24h" : "12h");
        } catch (Exception ignored) {
        }
        return out;
    }

    /** Whether the microphone permission is granted. */
    boolean microphoneAllowed() {
        return hasMicrophone();
    }

    private boolean hasMicrophone() {
        try {
            // Checked for this process's pid and uid, so the answer is this app's own permission.
            return context.checkPermission(android.Manifest.permission.RECORD_AUDIO,
                                           android.os.Process.myPid(), android.os.Process.myUid())
                == android.content.pm.PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) {
            return false;
        }
    }

    // --- AssistVoice.Listener ----------------------------------------------------

    @Override public void onListening() {
        listener.onStatus("Listening…");
    }

    @Override public void onHeard(String transcript, boolean isFinal) {
        // Partial transcripts only update the display; a final one is shown and then committed.
        if (isFinal) {
            listener.onHeard(transcript);
            commit(transcript);
        } else {
            listener.onHeardLive(transcript);
        }
    }

    @Override public void onLevel(float level) {
        listener.onLevel(level);
    }

    /** Send what was heard - a new request when there is no job, a steer when there is. */
    private void commit(String words) {
        commit(words, new ArrayList<AssistClient.Picked>());
    }

    private void commit(String words, List<AssistClient.Picked> carried) {
        String said = words == null ? "" : words.trim();
        final List<AssistClient.Picked> files = carried == null
            ? new ArrayList<AssistClient.Picked>() : carried;
        // Files with nothing said are sent with a request to look at them.
        if (said.isEmpty() && files.isEmpty()) return;
        // With no job id this is a new request, and files sent without words go with a fixed
        // request to look at them.
        if (jobId.isEmpty()) {
            askFor(said.isEmpty() ? "Have a look at what I am sending." : said, files);
            return;
        }
        // A job is in flight: the phrase steers it.
        final String job = jobId;
        final String server = serverId;
        final AssistTabs.Tab into = tab();
        listener.onStatus("Thinking…");
        new Thread(new Runnable() {
            public void run() {
                try {
                    AssistClient client = new AssistClient("https://assist.example", cookie());
                    // With no machine known, one is chosen starting from the stored preference.
                    String sendTo = server.isEmpty() ? client.serverId(preferredServer()) : server;
                    // Upload the files first, so the steering note names where they are.
                    JSONArray attached = new JSONArray();
                    for (AssistClient.Picked pick : files) {
                        // A file that fails to upload is left out of the steer without a word.
                        try { attached.put(attachment(pick, client.uploadAttachment(sendTo, pick))); }
                        catch (Exception ignored) { }
                    }
                    String steeredWith = said + AssistClient.attachedLine(attached);
                    // Only a steer the server accepted is recorded as a user turn, and that turn
                    // holds just the words, not the attachment line.
                    if (client.steerJob(sendTo, job, steeredWith)) {
                        try {
                            turn(into, "user", said);
                            main.post(new Runnable() { public void run() {
                                listener.onSteer(said);
                                listener.onStatus("Heard you \u2014 changing course…");
                            } });
                            // Nothing is following the job here: follow it on this thread.
                            if (!busy()) {
                                stopped = false;
                                // This steer thread becomes the worker, so stop() can interrupt it
                                // and busy() reports it as live.
                                worker = Thread.currentThread();
                                follow(into, client, sendTo, job, System.currentTimeMillis());
                            }
                        } catch (Exception ignored) {
                        }
                        return;
                    }
                } catch (Exception ignored) {
                    // Fall through: a steer that did not land becomes a new request.
                }
                // A steer that threw or was refused becomes a new request, posted to the main
                // thread; askFor uploads the files again for it.
                main.post(new Runnable() { public void run() {
                    askFor(said.isEmpty() ? "Have a look at what I am sending." : said, files);
                } });
            }
        }, "welux-assist-steer").start();
    }

    @Override public void onSilence() {
        listener.onStatus("I heard nothing - hold the microphone and talk again");
    }

    @Override public void onNothingSaid() {
        listener.onHoldFaded();
    }

    /**
     * Permission and no-speech errors get their own messages and a signed-out ear asks for sign-in;
     * any other kind is reported as a failure, worded for the network when the ear was offline or
     * the hearing service unavailable.
     */
    @Override public void onHearFailed(String kind) {
        if ("signed-out".equals(kind)) {
            listener.onStatus("Signed out");
            listener.onSignInNeeded("Your session has ended. Sign in on WELUX and try again.");
            return;
        }
        if ("not-allowed".equals(kind)) {
            listener.onStatus("The microphone is not allowed");
            listener.onNoMicrophone();
            return;
        }
        if ("no-speech".equals(kind)) {
            listener.onStatus("I heard nothing - hold the microphone and talk again");
            return;
        }
        String why = "offline".equals(kind) || "unavailable".equals(kind)
                ? "The recogniser needs a connection" : "The microphone is not working";
        listener.onStatus(why);
        listener.onFailed(why);
    }

    @Override public void onSpeaking(boolean speakingNow) {
        // Stored for speaking(). The status goes back to "Done" only when speech stops while a
        // turn is live and nothing is listening.
        speakingFlag = speakingNow;
        if (speakingNow) {
            listener.onStatus("Reading the answer…");
        } else if (!stopped && !voice.listening()) {
            listener.onStatus("Done");
        }
    }
}
