/*
 * Runs a user's request as a series of model rounds on a background thread. Each round sends a
 * trimmed copy of the JSON chat history through the Link, runs any tool calls through the Hands,
 * and appends their results. After a tool that changes the phone, the loop runs the screen-check
 * tool itself before an answer goes out, then reads DONE, WAITING or NOT DONE from the next reply
 * to answer, ask for a verdict or push the model back to work. Words said mid-turn wait in an
 * inbox that is folded in each round, or that starts a new loop when the turn ends. A tool may
 * park in ask until say, answerTapped or stop releases it, and lock guards the history, the inbox
 * and the start of each turn.
 */
package com.calvatro.app;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The phone's own loop: think, act, look, decide. It talks to the model through the Link, to the phone through the Hands,
 * and reports what it is doing to the Listener.
 *
 * Once a turn has changed anything the phone looks at the screen itself and has the model judge the work by what it sees.
 */
final class Brain {

    /** Pictures kept in what the model is sent; older ones are replaced by a note. */
    static final int KEEP_IMAGES = 2;
    /** Characters of conversation sent to the model before older turns are dropped. */
    static final int MAX_CHARS = 140000;
    /** How many times a "not done" after a look is pushed back to work. */
    static final int MAX_PUSHES = 2;
    /** A tool result longer than this is cut. */
    static final int MAX_RESULT_CHARS = 12000;
    /** A backstop against running away, not a quota. */
    static final int MAX_ROUNDS = 60;
    /** Identical toolcalls in a row mean the phone is going round in circles. */
    static final int STALL_ROUNDS = 3;

    /**
     * Closes every message built by checkWords. The three words here are the ones MARK and MID
     * look for, so the spelling "NOT DONE:" has to stay in step with those patterns, or replies
     * come back as NONE.
     */
    private static final String THE_WORDS =
            "Then start your reply with one of these words:" +
            "\n- DONE: the screen shows the job done. Say what you see that shows it." +
            "\n- WAITING: it cannot go further without them - their OK before you press Send, pay, buy or delete; a choice only they can make; something only they can do (switching on screen access, say); or a rule you were given says stop. Say what you need from them." +
            "\n- NOT DONE: it is not done and you have tried every sensible way. Say plainly what you tried and what is in the way." +
            "\nIf it is not done and there is still a way to try, write none of these: carry on now with the next tool call, trying a different way from the ones that did not work." +
            "\n(The phone reads DONE:, WAITING: and NOT DONE: and takes them off: they never see them.)";

    /**
     * Feeds the question ids in ask, which clears the sign bit and sets the lowest bit, so every
     * id is positive and odd and never zero.
     */
    private static final SecureRandom QUESTION_IDS = new SecureRandom();

    // A verdict word at the very start of the reply.
    private static final Pattern MARK = Pattern.compile(
            "^[\\s*_#>`]*(?:(not[\\s*_`]+done|done)[*_`]*(?::|\\.|\\s+[-\u2013\u2014])|(waiting)[*_`]*:)[\\s*_`]*",
            Pattern.CASE_INSENSITIVE);
    /**
     * Stricter than MARK: upper case only and a colon is required, so "Done." stays in the text.
     * Example: "**DONE:** the light is on" is matched up to "the", and withoutLeadingMark then
     * returns "The light is on".
     */
    private static final Pattern LEADING = Pattern.compile("^[\\s*_#>`]*(NOT\\s+DONE|DONE|WAITING)[*_`]*:[\\s*_`]*");
    // A verdict word further in; it only counts at the start of a sentence.
    private static final Pattern MID = Pattern.compile("[*_`]*\\b(NOT\\s+DONE|DONE|WAITING)[*_`]*:[*_`]*[ \\t]*");
    // Phrases that say something was done or changed.
    private static final Pattern CLAIM = Pattern.compile("\\bi(?:'ve| have)\\s+(?:now\\s+|just\\s+|already\\s+)?(?:turned|switched|closed|removed|disabled|enabled|deleted|cleared|fixed|done|got rid|hidden|hid|dismissed|stopped|changed|made|set|sent|moved|put)\\b|\\bi\\s+(?:just\\s+|already\\s+)?(?:turned|switched)\\s+(?:it\\s+|that\\s+|them\\s+|this\\s+)?(?:off|on)\\b|\\bi\\s+(?:just\\s+|already\\s+)?(?:closed|removed|disabled|enabled|deleted|cleared|fixed|got rid|hid|dismissed|stopped)\\b|(?:'s|\\s+is|\\s+are|'re|\\s+should\\s+be|\\s+will\\s+be|\\s+must\\s+be)\\s+(?:now\\s+)?(?:gone|fixed|sorted)\\b|(?:'s|\\s+is|\\s+are|'re|\\s+should\\s+be|\\s+will\\s+be|\\s+must\\s+be)\\s+now\\s+(?:(?:turned|switched)\\s+)?(?:off|closed|removed|hidden|disabled|enabled|cleared)\\b|(?:'s|\\s+is|\\s+are|'re|\\s+should\\s+be|\\s+will\\s+be|\\s+must\\s+be)\\s+(?:(?:turned|switched)\\s+)?(?:off|closed|removed|hidden|disabled|enabled|cleared)(?:\\s+now\\b|\\s+for\\s+you\\b|(?=,?\\s+and\\b)|\\s*[.!]*\\s*$)|\\b(?:has|have)\\s+(?:now\\s+)?(?:been\\s+(?:turned|switched|closed|removed|disabled|enabled|deleted|cleared|fixed|hidden|dismissed|stopped|changed|sent)|gone|disappeared|vanished|closed|cleared)\\b|\\b(?:disappeared|vanished|went away)\\b|\\bclosed\\s*[.!]*\\s*$|^\\s*(?:turned|switched|closed|removed|disabled|enabled|deleted|cleared|fixed|dismissed|hid|got rid)\\b|\\bno longer\\b|\\bnot there any\\s*more\\b|\\ball (?:set|done)\\b|\\bjob done\\b|^\\s*done\\s*[.!]*\\s*$|^\\s*done\\s*[-\u2013\u2014:]|\\b(?:it|that|this)\\s+(?:worked|did the trick)\\b|\\blooks like it(?:'s|\\s+is|\\s+has)?\\s+(?:worked|gone|off|fixed)\\b");
    /**
     * Tested only against the clause around a CLAIM match, not the whole sentence. Example: "The
     * app has not disappeared" matches CLAIM on "disappeared", but its clause contains "not", so
     * it is not a claim.
     */
    private static final Pattern NEGATED = Pattern.compile("n't\\b|\\b(?:not|never|nothing|cannot)\\b");
    /**
     * These phrases contain "not" or "n't" yet still say something changed, so soundsClaimed
     * accepts them before NEGATED can reject them, as in "the banner isn't there anymore".
     */
    private static final Pattern NEGATED_CLAIM = Pattern.compile("\\bno longer\\b|\\bnot there any\\s*more\\b|\\bisn't there any\\s*more\\b");
    /**
     * A sentence that opens with a condition, such as "once it closes, tap OK", describes a later
     * step, so soundsClaimed ignores the whole sentence.
     */
    private static final Pattern NOT_YET = Pattern.compile("^\\s*(?:once|when|after|until|if|before|as soon as)\\b");
    /**
     * Clause boundaries for the negation test: punctuation, long dashes, a spaced hyphen, and the
     * joining words and, so, but and because. Example: in "i closed it but it's not gone" the
     * claim "i closed" sits in the clause "i closed it", which has no negation.
     */
    private static final Pattern CLAUSE = Pattern.compile("[,;:\u2013\u2014]|\\s-\\s|\\s(?:and|so|but|because)\\s");

    /** What the phone decided to do, in a form the sheet can draw. */
    static final class Step {
        /**
         * id is the tool call id that the matching tool message answers, and label is the describe
         * line from safeDescribe.
         */
        final String id, name;
        final JSONObject args;
        final String label;

        /**
         * Volatile because the loop rewrites these after it has already handed the step to the
         * listener. The status goes from "running" to "done" or "failed", and progress overwrites
         * the result while the tool runs.
         */
        volatile String status = "running";
        volatile String result = "";

        Step(String id, String name, JSONObject args, String label) {
            this.id = id;
            this.name = name;
            this.args = args;
            this.label = label;
        }
    }

    /** The result of one tool call, ready to go back to the model. */
    static final class Result {
        /**
         * ok decides whether the step line ends as "done" or "failed". It does not stop the loop,
         * because the text is sent back to the model either way.
         */
        final boolean ok;
        final String text;
        /**
         * Data URLs gathered from every call in a batch and sent after the tool messages as one
         * user message.
         */
        final List<String> images = new ArrayList<>();

        /** What this step did, in a few words; left empty, the sheet shows the first line of the result. */
        String summary = "";

        Result(String text, boolean ok) {
            // A null text becomes empty, and toolMessage later turns empty into "(no output)".
            this.text = text == null ? "" : text;
            this.ok = ok;
        }

        static Result ok(String s) {
            return new Result(s, true);
        }

        static Result fail(String s) {
            return new Result(s, false);
        }

        Result image(String dataUrl) {
            // Null and empty URLs are dropped, so a tool can pass a failed capture straight
            // through.
            if (dataUrl != null && !dataUrl.isEmpty()) images.add(dataUrl);
            return this;
        }

        Result summary(String s) {
            // An empty summary makes the step line fall back to the first line of the text,
            // clipped to 140.
            if (s == null) s = "";
            summary = s;
            return this;
        }
    }

    /** One model round: its words, its tool calls, or why it failed. */
    static final class Round {
        double spentCents;
        String content = "";
        JSONArray toolCalls = new JSONArray();
        /**
         * Negative means the round carried no balance. The loop calls onBalance only for zero or
         * more.
         */
        double balanceCents = -1.0;
        /**
         * An empty code is success, and failed() tests only this field. The loop treats "offline",
         * "stopped" and every other code differently.
         */
        String code = "";
        String error = "";

        boolean failed() {
            return !code.isEmpty();
        }

        static Round failed(String code, String error) {
            Round round = new Round();
            // A null or empty code becomes "model", so a Round made here always reports failed().
            round.code = code == null || code.isEmpty() ? "model" : code;
            round.error = error == null ? "" : error;
            return round;
        }
    }

    /** What a reflex answered, and the tool it used, if any. */
    static final class Reflexed {
        final String said;
        final String tool;
        final JSONObject args;

        Reflexed(String said, String tool, JSONObject args) {
            // A null tool means the reflex only answered. A named tool makes the loop write a
            // made-up call and result into the history before the answer.
            this.said = said == null ? "" : said;
            this.tool = tool;
            this.args = args;
        }
    }

    /**
     * NONE also covers every reply before the first screen check, because the loop reads a verdict
     * only once checks is above zero.
     */
    enum Verdict {
        NONE,
        DONE,
        WAITING,
        NOT_DONE
    }

    interface Stream {
        /**
         * Chunks are added to the reply so far. While the round is held, nothing is shown until
         * the loop has judged the whole reply.
         */
        void onText(String chunk);

        /**
         * The loop uses this only to show "thinking" while no text has arrived yet.
         */
        void onThinking(int chars);
    }

    interface Reflex {
        Reflexed handle(String words);
    }

    interface Prompt {
        String system();
    }

    interface Listener {
        /**
         * The id-carrying variants fall back to the plain onQuestion, so a listener that ignores
         * ids still sees every question.
         */
        default void onQuestionTapped(long id, String question, List<String> options) {
            onQuestion(question, options);
        }

        default void onQuestionAsked(long id, String question, List<String> options) {
            onQuestion(question, options);
        }

        void onAnswer(String text);

        void onBalance(double cents);

        void onFailed(String code, String error);

        void onNarrated(String text);

        void onQuestion(String question, List<String> options);

        default void onQuestionClosed(long id, String answer) {
        }

        void onSaying(String text);

        void onState(String state);

        void onStep(Step step);

        void onTurnEnd();
    }

    interface Link {
        /**
         * Called once per round with the trimmed request. The loop treats a set cut flag or the
         * code "stopped" as an interrupted round that does not count.
         */
        Round round(JSONArray messages, JSONArray tools, String effort, Stream stream, AtomicBoolean cut);
    }

    interface Hands {
        /** True for the tools that CHANGE something on the phone; only those can leave the screen needing a look. */
        default boolean acts(String name) {
            return false;
        }

        /** A count of the actions taken so far. */
        default long actsSoFar() {
            return 0;
        }

        /** The tool that lets the phone see the screen, or null if it cannot see anything. */
        default String checker() {
            return null;
        }

        /** Whether the hands can currently see the screen at all. */
        default boolean canLook() {
            return true;
        }

        /**
         * Fetched again every round and sent with each request.
         */
        JSONArray schemas();

        /** One line for the sheet, in plain words. */
        String describe(String name, JSONObject args);

        /**
         * Receives this Brain so a running tool can call ask, askTapped or progress.
         */
        Result run(String name, JSONObject args, Brain brain);
    }

    private final Link link;
    private final Hands hands;
    private final Listener listener;
    private final Prompt prompt;

    /**
     * Read once at the start of each loop, so a reflex set mid-turn applies from the next turn.
     */
    private volatile Reflex reflex;

    void setReflex(Reflex r) { reflex = r; }

    /**
     * Guards history, inbox, the creation of awaiting and the moves of running between turns.
     */
    private final Object lock = new Object();
    /**
     * Replaced wholesale by restore. request() takes the reference under the lock, then trims
     * outside it.
     */
    private JSONArray history = new JSONArray();
    /**
     * User messages that arrive while a loop runs. They are folded into history at the top of each
     * round and again when the loop ends.
     */
    private final List<JSONObject> inbox = new ArrayList<>();
    private final AtomicBoolean stop = new AtomicBoolean(false);
    /**
     * A new flag for each round. say sets the current one only while a model call is in flight.
     */
    private volatile AtomicBoolean roundCut = new AtomicBoolean(false);

    private volatile boolean running;
    private volatile boolean holdingRound;  // the reply is not shown while it streams, because a screen check may follow
    private volatile boolean inModelCall;   // a round is in flight
    private volatile boolean actedSinceCheck;  // acted, and no check since
    private volatile boolean unlookable;    // it acted and could not look at the screen
    /**
     * When the last turn ended on a model failure, the next say keeps actedSinceCheck and
     * unlookable, so the retry still checks the screen.
     */
    private volatile boolean lastEndedFailed;

    private volatile boolean afterCheck;        // a screen check happened since the last reply
    private volatile Step current;         // the step in flight, so a tool can report how far it has got
    private volatile String reflexWords;    // words a reflex may answer without the model

    /**
     * Screen looks this turn, counting both the model's own calls of the check tool and look().
     * Verdict words are parsed only once this is above zero.
     */
    private volatile int checks;
    /**
     * Whether the last look succeeded. A DONE after a failed look gets a caveat, and a NOT DONE is
     * pushed back only when the look succeeded.
     */
    private volatile boolean lastLookSaw;
    /**
     * Counts folds of the inbox, not messages. heardAtCheck snapshots it at each look, so a
     * difference means the user spoke after that look, and then no push follows.
     */
    private volatile int heard;
    private volatile int heardAtCheck;

    /**
     * Counts push-backs this turn, capped by MAX_PUSHES.
     */
    private volatile int pushes;
    /**
     * True when the latest look was a "mark" look that already asked for a verdict, so a second
     * reply without one is answered instead of asked again.
     */
    private volatile boolean markedThisLook;
    /**
     * Counts verdict requests; say and restore reset it to zero.
     */
    private volatile int marks;

    /**
     * The newest loop thread, interrupted by stop to wake a pause or a blocking wait.
     */
    private volatile Thread thread;

    Brain(Link link, Hands hands, Listener listener, Prompt prompt) {
        this.link = link;
        this.hands = hands;
        this.listener = listener;
        this.prompt = prompt;
    }

    void setBaseEffort(String baseEffort) {
        // Null or empty falls back to "low". Both fields are set, so the next round uses the new
        // value, and effortForNext returns to it after a plain batch.
        if (baseEffort == null || baseEffort.isEmpty()) baseEffort = "low";
        this.baseEffort = baseEffort;
        this.effort = baseEffort;
    }

    private String safeDescribe(String name, JSONObject args) {
        // Any throw from describe, or an empty line, falls back to the tool name, so a faulty
        // describe cannot stop the loop.
        try {
            String d = hands.describe(name, args == null ? new JSONObject() : args);
            if (d != null && !d.isEmpty()) return d;
        } catch (Throwable ignored) {
        }
        return name;
    }

    boolean holdingRound() {
        // True while the current round's text is not streamed to onSaying.
        return holdingRound;
    }

    boolean running() {
        return running;
    }

    /**
     * Give the brain something to do, or hand it another piece of the thing it is already doing.
     * [images] are data URLs.
     */
    void say(String words, List<String> images) {
        String text = words == null ? "" : words.trim();
        // Trimmed words with no images are ignored, so a blank send neither starts a turn nor
        // answers a question.
        if (text.isEmpty() && (images == null || images.isEmpty())) return;
        synchronized (lock) {
            Waiting w = awaiting;
            // A pending question that is not tap-only takes words-only input as its answer. A
            // message with images goes on to the turn path instead.
            if (w != null && !w.tapOnly && (images == null || images.isEmpty())) {
                w.box.offer(text);            // the reply to the pending question, words only.
                return;
            }
            if (running) {
                // Mid-turn words are marked as interjected and also added to the request text that
                // later looks pass as "asked".
                inbox.add(userMessage(text, images, true));
                if (!text.isEmpty()) {
                    String next = requestLater.isEmpty() ? text : requestLater + " / then: " + text;
                    // Only the last 400 characters of later words are kept, after an ellipsis.
                    // Example: 380 kept characters plus " / then: " and a 50-character message
                    // make 439, so the first 39 are cut.
                    requestLater = next.length() > 400 ? "…" + next.substring(next.length() - 400) : next;
                    request = requestFirst.isEmpty() ? requestLater : requestFirst + " / then: " + requestLater;
                }
                // During a tool run no cut is needed, because takeInbox folds the words in at the
                // top of the next round.
                if (inModelCall) roundCut.set(true);   // cut the round so the model hears the new words
                return;
            }
            // A new turn: the message goes straight into history, and the turn's counters and
            // flags start again.
            history.put(userMessage(text, images, false));
            running = true;
            stop.set(false);
            requestFirst = BrainLink.clip(text, 300);
            requestLater = "";
            request = requestFirst;
            // After a failed turn, the flags about acting and looking carry over (see
            // lastEndedFailed).
            if (!lastEndedFailed) { actedSinceCheck = false; unlookable = false; }
            lastEndedFailed = false;
            markedThisLook = false;
            checks = 0;
            pushes = 0;
            marks = 0;
            afterCheck = false;
            // Only a turn of words alone can be answered by the reflex.
            reflexWords = (images != null && !images.isEmpty()) ? null : text;
        }
        (thread = new Thread(this::loop, "welux-brain")).start();
    }

    /** Starts another round without new words: the history is already there. */
    boolean again() {
        synchronized (lock) {
            // Refuses while running or when there is nothing to resume. The per-turn counters are
            // not reset, so checks and pushes carry on from the last turn.
            if (running || history.length() == 0) return false;
            running = true;
            stop.set(false);
        }
        (thread = new Thread(this::loop, "welux-brain")).start();
        return true;
    }

    /** Abort whatever is in flight. */
    void stop() {
        // The stop flag is set before the wakeups, so the woken code sees it. Cutting the round
        // lets the Link end an in-flight model call.
        stop.set(true);
        roundCut.set(true);
        Waiting w = awaiting;
        // The sentinel starts with NUL, which ask treats as "no answer", so the parked tool
        // returns null.
        if (w != null) w.box.offer("\0stop"); // free the tool thread if it is parked
        Thread t = thread;
        if (t != null) t.interrupt();
    }

    JSONArray history() {
        synchronized (lock) {
            try {
                // Copied through its JSON text, so the caller cannot change the live history. A
                // failure gives an empty array.
                return new JSONArray(history.toString());
            } catch (Exception e) {
                return new JSONArray();
            }
        }
    }

    void restore(JSONArray h) {
        synchronized (lock) {
            // Ignored while a loop runs. The given array becomes the live history itself, and null
            // starts an empty one.
            if (running) return;
            history = h == null ? new JSONArray() : h;
            actedSinceCheck = false;
            checks = 0;
            pushes = 0;
            marks = 0;
            afterCheck = false;
        }
    }

    // ---- hands reaching up: questions to the user ----

    /** The one question waiting for an answer; its id lets [answerTapped] refuse an answer meant for an earlier one. */
    private static final class Waiting {
        /**
         * The box holds one entry, and the id lets answerTapped refuse a tap meant for an earlier
         * question.
         */
        final long id;
        final BlockingQueue<String> box = new ArrayBlockingQueue<>(1);
        final boolean tapOnly;

        Waiting(long id, boolean tapOnly) {
            this.id = id;
            this.tapOnly = tapOnly;
        }
    }
    private volatile Waiting awaiting;

    String ask(String question, List<String> options, long timeoutMs) {
        return ask(question, options, timeoutMs, false);
    }

    String askTapped(String question, List<String> options, long timeoutMs) {
        return ask(question, options, timeoutMs, true);
    }

    private String ask(String question, List<String> options, long timeoutMs, boolean tapOnly) {
        Waiting w;
        synchronized (lock) {
            // Only one question at a time; a second concurrent ask returns null at once without
            // telling the listener.
            if (awaiting != null) return null;
            w = new Waiting((QUESTION_IDS.nextLong() & Long.MAX_VALUE) | 1L, tapOnly);
            awaiting = w;
        }
        String answer = null;
        if (options == null) options = new ArrayList<String>();
        listener.onState("waiting");
        if (tapOnly) listener.onQuestionTapped(w.id, question, options);
        else listener.onQuestionAsked(w.id, question, options);
        String got = null;
        try {
            // Returns null on timeout. An interrupt, as from stop, keeps the flag set and also
            // ends with null.
            got = w.box.poll(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (lock) {
                // The last poll and the clearing of awaiting happen under the lock, so an answer
                // offered just as the timeout fired is still taken, and nothing can reach this
                // question after it is cleared.
                if (got == null) got = w.box.poll();   // an answer that arrived as the timeout fired still lands
                if (awaiting == w) awaiting = null;
            }
            // A stop arrives as a sentinel and is not an answer.
            answer = (got == null || !got.startsWith("\0")) ? got : null;
            listener.onQuestionClosed(w.id, answer);
            // Back to "working" for the rest of the tool run, unless a stop is under way.
            if (!stop.get()) listener.onState("working");
        }
        return answer;
    }

    /** Hands a tapped answer to the question with this id; false when that question is no longer waiting. */
    boolean answerTapped(long id, String value) {
        // Succeeds only for the waiting tap-only question with this id, and only while its box is
        // empty.
        if (value == null) return false;
        synchronized (lock) {
            Waiting w = awaiting;
            return w != null && w.id == id && w.tapOnly && w.box.offer(value);
        }
    }

    // ---- hands reporting what they are doing, mid-flight ----

    /** Progress on the step that is running, shown on its line in the sheet. */
    void progress(String what) {
        // No-op between steps, when current is null. Example: a tool reporting a 500-character log
        // shows it clipped to 160.
        Step now = current;
        if (now != null && what != null) {
            now.result = BrainLink.clip(what, 160);
            listener.onStep(now);
        }
    }

    boolean asking() {
        return awaiting != null;
    }

    /** Whether the question with this id is still waiting. */
    boolean waitingFor(long id) {
        Waiting w = awaiting;
        return w != null && w.id == id;
    }

    boolean stopping() {
        return stop.get();
    }

    // ---- the loop ----

    private void loop() {
        lastEndedFailed = false;
        // The signature of the previous tool batch, for spotting a batch repeated unchanged.
        String lastBatch = "";
        // Which tool takes a screen check, fetched once per turn rather than once per step.
        String checker = hands.checker();
        try {
            // The words are taken once, so a loop restarted for inbox messages or by again never
            // sends the same words to the reflex.
            String one = reflexWords;
            reflexWords = null;
            Reflex rex = reflex;
            if (one != null && rex != null) {
                listener.onState("working");
                Reflexed answered = null;
                try {
                    // A reflex that throws, or that answers with blank words, hands the turn to
                    // the model as if there were no reflex.
                    answered = rex.handle(one);
                } catch (Throwable ignored) {
                }
                if (answered != null && !answered.said.trim().isEmpty()) {
                    if (answered.tool != null) {
                        // The reflex did something, so the history has to show it.
                        try {
                            // A made-up call id followed by its tool message keeps the history in
                            // the call-then-result shape the model is sent.
                            String id = "phone_" + Long.toString(System.nanoTime(), 36);
                            append(assistantCalls("", new JSONArray().put(new JSONObject()
                                    .put("id", id).put("type", "function")
                                    .put("function", new JSONObject().put("name", answered.tool)
                                            .put("arguments", answered.args == null ? "{}" : answered.args.toString())))));
                            append(toolMessage(id, answered.said));
                        } catch (Exception ignored) {
                        }
                    }
                    append(assistantText(answered.said));
                    listener.onAnswer(answered.said);
                    // If words arrived while the reflex ran, the loop goes on to the model so they
                    // are handled in this turn.
                    if (stop.get() || !hasInbox()) return;
                }
                if (stop.get()) return;
            }

            // rounds counts completed model rounds, including those that ended in a look or a
            // nudge. unfinished caps nudges at two, and went_in_circles records that the stall
            // note was already sent.
            int rounds = 0;
            int offline_tries = 0;
            int unfinished = 0;
            int stalls = 0;
            int went_in_circles = 0;

            while (true) {
                if (stop.get()) return;
                takeInbox();                                         // mid-task "say" folded into the conversation
                // At 60 completed rounds the turn ends with a plain message, and the user can
                // resume it with again or by speaking.
                if (rounds >= MAX_ROUNDS) {
                    String giveUp = "I've stopped after " + MAX_ROUNDS + " steps so this doesn't run away. Tell me to carry on if you want me to keep going.";
                    append(assistantText(giveUp));
                    listener.onAnswer(giveUp);
                    return;
                }
                int next = rounds + 1;
                listener.onState("thinking");
                final StringBuilder said = new StringBuilder();
                Round r;
                // While a screen check may still follow, the reply is not shown as it streams.
                boolean deferShow = checker != null && (actedSinceCheck || checks > 0 || unlookable);
                // Held once a check tool exists and the phone has acted, looked or failed to look.
                // The reply may then be judged, stripped of claims or given a caveat before the
                // user sees it.
                holdingRound = deferShow;
                // Published before the call, so a say during this call cuts exactly this round.
                AtomicBoolean cut = roundCut = new AtomicBoolean(false);
                inModelCall = true;
                try {
                    r = link.round(request(), hands.schemas(), effort, new Stream() {
                        @Override
                        public void onText(String chunk) {
                            said.append(chunk);
                            // Only a leading verdict word is stripped while streaming;
                            // withoutVerdict runs on the finished reply.
                            if (!deferShow) listener.onSaying(withoutLeadingMark(said.toString()));
                        }

                        @Override
                        public void onThinking(int chars) {
                            if (said.length() == 0) listener.onState("thinking");
                        }
                    }, cut);
                } finally {
                    inModelCall = false;
                }

                // Reported even for failed or cut rounds, when the round carries a balance.
                if (r.balanceCents >= 0) listener.onBalance(r.balanceCents);

                if (stop.get()) return;
                // stop has already returned above, so a cut here means new words arrived. rounds
                // and offline_tries stay as they are, and the top of the loop folds the words in.
                if (cut.get() || "stopped".equals(r.code)) {
                    // Cut short by new words: ask again with them, without counting the round.
                    continue;
                }
                if (r.failed()) {
                    // Two retries, waiting 1.5 s and then 3 s; a third offline round is reported
                    // as a failure.
                    if ("offline".equals(r.code) && offline_tries < 2) {
                        offline_tries++;
                        pause(offline_tries * 1500L);
                        continue;
                    }
                    // Marks the turn as failed, so the next say keeps the acting flags (see
                    // lastEndedFailed).
                    lastEndedFailed = true;
                    listener.onFailed(r.code, r.error);
                    return;
                }
                String words = r.content == null ? "" : r.content.trim();
                JSONArray calls = clean(r.toolCalls);
                // Before any look, a verdict word is not read. A leading "DONE:" is only stripped.
                Verdict verdict = checks > 0 ? verdict(words) : Verdict.NONE;
                String shown = checks > 0 ? withoutVerdict(words) : withoutLeadingMark(words);
                // No tool calls: the model is ending its turn. The labelled block lets each look
                // branch skip the answer logic below it.
                if (calls.length() == 0) {
                    checked:
                    {
                        // It acted and has not looked since: look before the answer goes out.
                        if (checker != null && actedSinceCheck && !stop.get()) {
                            // On the sixtieth round there is neither a look nor an answer: leaving
                            // the block sets rounds to 60, and the next pass ends with the give-up
                            // message.
                            if (next >= MAX_ROUNDS) break checked;
                            if (hands.canLook()) {
                                // The unshown reply is not put in the history; it reaches the
                                // model only as the claim argument of the check call, and the next
                                // round answers the look.
                                look(checker, shown, "check");
                                if (stop.get()) return;
                                break checked;
                            }
                            // The phone cannot see: it stops trying to look this turn and falls
                            // through to answering, with claims flagged.
                            actedSinceCheck = false;
                            unlookable = true;
                        }
                        // afterCheck is read and cleared here, so a look colours only the first
                        // reply after it.
                        boolean afterLook = afterCheck && checker != null && next < MAX_ROUNDS && !stop.get();
                        afterCheck = false;
                        // A look happened but the reply carried no verdict: one "mark" look asks
                        // again. markedThisLook then stops a second request for the same look.
                        if (afterLook && verdict == Verdict.NONE && !markedThisLook) {
                            // The reply to a look gave no verdict: ask for one.
                            marks++;
                            look(checker, shown, "mark");
                            if (stop.get()) return;
                        } else {
                            // The caveats are checked in order, so only the first that applies is
                            // added. Claims are found with containsClaim, sentence by sentence.
                            if (afterLook && verdict == Verdict.DONE && !lastLookSaw && !shown.isEmpty()) {
                                shown = "I couldn't see the screen to check, so I can't be sure: " + shown;
                            } else if (unlookable && verdict == Verdict.NONE && containsClaim(shown)) {
                                shown = "I couldn't see the screen to check, so I can't be sure: " + shown;
                            } else if (afterLook && verdict == Verdict.NONE && markedThisLook && containsClaim(shown)) {
                                shown = "I haven't been able to confirm this on the screen: " + shown;
                            }
                            // A NOT DONE over a screen the phone really saw is pushed back up to
                            // twice, and only if the user has said nothing since that look.
                            if (afterLook && verdict == Verdict.NOT_DONE && pushes < MAX_PUSHES && lastLookSaw
                                    && heard == heardAtCheck) {
                                // About to give up over a screen it could see: push it back to work.
                                pushes++;
                                look(checker, shown, "again");
                                if (stop.get()) return;
                            } else {
                                if (shown.isEmpty()) {
                                    if (verdict == Verdict.NOT_DONE) shown = "I couldn't get that done.";
                                    else if (verdict == Verdict.WAITING) shown = "I need you for the next step.";
                                    else if (verdict == Verdict.NONE && checks > 0) shown = "I couldn't confirm that it worked.";
                                    else shown = "Done.";
                                }
                                // A reply that says it will carry on but made no call gets a note,
                                // up to twice a turn. After a look its claims are removed first,
                                // and afterCheck is restored so the next reply is still read for a
                                // verdict.
                                if (unfinished < 2 && verdict == Verdict.NONE && soundsUnfinished(shown)) {
                                    // It ended its turn while saying it would carry on: nudge it.
                                    unfinished++;
                                    if (checks > 0) {
                                        shown = withoutClaims(shown);
                                        if (afterLook) afterCheck = true;
                                    }
                                    append(assistantText(shown));
                                    if (!shown.isEmpty()) listener.onNarrated(shown);
                                    append(userMessage("[Note from the phone: you replied without a tool call, which ends your turn, but the job does not sound finished. If it is not finished, carry on now with the next tool call. If it is finished, give the final answer.]", null, false));
                                } else {
                                    append(assistantText(shown));
                                    listener.onAnswer(shown);
                                    // Pending inbox words keep the turn going. The top of the loop
                                    // folds them in before the next round.
                                    if (!hasInbox()) return;
                                }
                            }
                        }
                    }
                    // Every branch of the no-call path counts as a round and clears the offline
                    // retries.
                    rounds = next;
                    offline_tries = 0;
                    continue;
                }
                // A reply with tool calls clears afterCheck, so a verdict is read only when the
                // model calls the check tool again or the phone looks.
                afterCheck = false;
                // While held, narration that claims success is dropped, because no look has backed
                // it yet.
                if (deferShow) shown = withoutClaims(shown);
                append(assistantCalls(shown, calls));
                if (!shown.isEmpty()) listener.onNarrated(shown);

                listener.onState("working");
                StringBuilder sig = new StringBuilder();
                List<String> pictures = new ArrayList<>();
                for (int i = 0; i < calls.length(); ++i) {
                    JSONObject call = calls.optJSONObject(i);
                    JSONObject fn = call.optJSONObject("function");
                    String name = fn.optString("name");
                    // Invalid JSON gives null here and becomes a failure result asking for the
                    // arguments again, so the model can resend them.
                    JSONObject args = parseArgs(fn.optString("arguments", "{}"));
                    String id = call.optString("id");

                    Step step = new Step(id, name, args, safeDescribe(name, args));
                    // Set before the run, so progress from the tool updates this step's line.
                    current = step;
                    listener.onStep(step);
                    long actsBefore = hands.actsSoFar();
                    Result res;
                    // Even a skipped call gets a tool message, so every call in the assistant
                    // message is answered.
                    if (stop.get()) res = Result.fail("Stopped by the user before this ran.");
                    else if (args == null) res = Result.fail("The arguments were not valid JSON. Send them again as a JSON object.");
                    else {
                        try {
                            res = hands.run(name, args, this);
                        } catch (Throwable e) {
                            res = Result.fail("The phone could not do that: " + e);
                        }
                        if (res == null) res = Result.fail("The phone did not report anything.");
                    }
                    current = null;
                    step.status = res.ok ? "done" : "failed";
                    step.result = res.summary.isEmpty() ? BrainLink.clip(firstLine(res.text), 140) : res.summary;
                    listener.onStep(step);
                    // Either signal counts: the tool is declared as acting, or the action counter
                    // moved while it ran.
                    if (hands.acts(name) || hands.actsSoFar() != actsBefore) {
                        actedSinceCheck = true;
                    }
                    // The model looked at the screen itself, and nothing changed while it did.
                    if (name.equals(checker) && res.ok && !hands.acts(name) && hands.actsSoFar() == actsBefore) {
                        // The model's own call of the check tool counts as a look, just as look()
                        // does, but only if it succeeded and nothing acted during it.
                        actedSinceCheck = false;
                        checks++;
                        afterCheck = true;
                        lastLookSaw = true;
                        markedThisLook = false;
                        heardAtCheck = heard;
                    }
                    String out = res.text;
                    // Example: a 15000-character result keeps 12000 characters, then "[cut: 3000
                    // more characters]".
                    if (out.length() > MAX_RESULT_CHARS) {
                        out = out.substring(0, MAX_RESULT_CHARS) + "\n[cut: " + (res.text.length() - MAX_RESULT_CHARS) + " more characters]";
                    }
                    append(toolMessage(id, out));
                    // Pictures from the whole batch are gathered, so the tool messages stay
                    // together and one user message carries the pictures after them.
                    pictures.addAll(res.images);
                    // Name, raw arguments and the hash of the output. Two batches match only when
                    // the same calls gave the same output.
                    sig.append(name).append(fn.optString("arguments")).append('=').append(out.hashCode()).append(';');
                }
                if (!pictures.isEmpty()) {
                    append(userMessage("[The phone attached what the screen shows now.]", pictures, false));
                }
                if (stop.get()) return;

                // Three identical steps in a row spend money without gaining anything: say so, then give up.
                String key = sig.toString();
                // Example: the same batch three times in a row makes stalls 0, 1 and then 2, which
                // reaches STALL_ROUNDS - 1. The first time the model gets a note. A repeat after
                // that, or any later stall, ends the turn.
                stalls = key.equals(lastBatch) ? stalls + 1 : 0;
                if (stalls >= STALL_ROUNDS - 1) {
                    if (went_in_circles != 0) {
                        String stuck = "I'm going round in circles here, so I've stopped. Tell me a bit more and I'll try another way.";
                        append(assistantText(stuck));
                        listener.onAnswer(stuck);
                        return;
                    }
                    append(userMessage("[Note from the phone: your last " + STALL_ROUNDS + " steps were identical and changed nothing. Try a different approach, or tell the user plainly what is in the way.]", null, false));
                    went_in_circles = 1;
                }
                // The effort for the next round depends on the tools in this batch.
                effortForNext(calls, key);
                lastBatch = key;
                rounds = next;
                offline_tries = 0;
            }
        } finally {
            // Words that arrived too late for the last round go into history. If any did and no
            // stop is pending, a new loop starts at once.
            synchronized (lock) {
                running = false;
                for (JSONObject m : inbox) history.put(m);
                if (!inbox.isEmpty()) heard++;
                boolean more = !inbox.isEmpty() && !stop.get();
                inbox.clear();
                if (more) {
                    running = true;              // claim before unlocking so nobody else starts a loop
                    thread = new Thread(this::loop, "welux-brain");
                    thread.start();
                }
                // Idle and turn-end are reported only when no follow-up loop was started, still
                // under the lock, so a say() that starts the next turn comes after them.
                if (!more) { listener.onState("idle"); listener.onTurnEnd(); }
            }
        }
    }

    /** Whether a reply says it will carry on, rather than asking, finishing or giving up. */
    static boolean soundsUnfinished(String text) {
        // Only the last 300 characters are checked for a question, an offer or a word of
        // completion; the pending phrases are searched across the whole text.
        if (text == null) return false;
        String t = text.trim().toLowerCase(Locale.ROOT).replace('\u2019', '\'');
        if (t.isEmpty()) return false;
        String tail = t.length() > 300 ? t.substring(t.length() - 300) : t;
        if (tail.contains("?")) return false;
        String[] asking = { "want me to", "should i ", "let me know", "would you like", "tell me ", "your call", "up to you", "if you want" };
        for (String a : asking) if (tail.contains(a)) return false;
        String[] done = { "done", "finished", "complete", "all set", "is live", "now live", "are live", "shipped", "deployed", "published",
            "fixed", "here's", "here is", "summary", "couldn't", "could not", "can't", "cannot", "failed", "blocked", "nothing was changed", "no changes" };
        // Whole-word matches only. Example: "abandoned" contains "done", but the next letter "d"
        // fails the lookahead, so it does not count as finished.
        for (String d : done)
            if (Pattern.compile("(?<![a-z])" + Pattern.quote(d) + "(?![a-z])").matcher(tail).find()) return false;
        String[] pending = { "let me ", "i'll ", "i will ", "i'm going to ", "i am going to ", "next i ", "next, i", "now i'", "now i ",
            "now checking", "now looking", "picking it back up", "starting with", "before i change", "before i touch", "first i'", "first, i" };
        // Example: "Let me open Settings and turn it off." has no question, no offer and no finish
        // word, and contains "let me ", so it sounds unfinished.
        for (String p : pending) if (t.contains(p)) return true;
        return false;
    }

    private static Verdict of(String word) {
        String w = word.toLowerCase(Locale.ROOT);
        // Anything starting with "not" is NOT_DONE, "wait" is WAITING, and everything else is
        // DONE, so "Not   done" maps to NOT_DONE.
        return w.startsWith("not") ? Verdict.NOT_DONE : w.startsWith("wait") ? Verdict.WAITING : Verdict.DONE;
    }

    /** Whether [pos] starts a sentence or a line, ignoring spaces and tabs before it. */
    private static boolean sentenceStart(String text, int pos) {
        // Example: in "Opened it. DONE: grey", the character before "D" after the skipped space is
        // ".", so it is a sentence start; in "It is DONE: now" the character is "s", so it is not.
        int s = pos - 1;
        while (s >= 0 && (text.charAt(s) == ' ' || text.charAt(s) == '\t')) s--;
        return s < 0 || ".!?\n".indexOf(text.charAt(s)) >= 0;
    }

    /** The verdict the reply leads with, or one that starts a later sentence, or NONE. */
    static Verdict verdict(String said) {
        if (said == null) return Verdict.NONE;
        Matcher m = MARK.matcher(said);
        if (m.find()) return of(m.group(1) != null ? m.group(1) : m.group(2));
        Matcher mid = MID.matcher(said);
        while (mid.find()) if (sentenceStart(said, mid.start())) return of(mid.group(1));
        return Verdict.NONE;
    }

    /** The reply without its verdict words, which the user never sees. */
    static String withoutVerdict(String said) {
        if (said == null) return "";
        // A reply with no verdict comes back trimmed and otherwise untouched.
        if (verdict(said) == Verdict.NONE) return said.trim();
        Matcher lead = MARK.matcher(said);
        if (lead.find()) said = said.substring(lead.end());
        Matcher mid = MID.matcher(said);
        StringBuilder out = new StringBuilder();
        int at = 0;
        // Each verdict at a sentence start is cut out, with the spaces before it trimmed and one
        // space put back unless a new line precedes it. Example: "It is off. DONE: the toggle is
        // grey." becomes "It is off. The toggle is grey."
        while (mid.find()) {
            if (!sentenceStart(said, mid.start())) continue;
            out.append(said, at, mid.start());
            at = mid.end();
            int end = out.length();
            while (end > 0 && (out.charAt(end - 1) == ' ' || out.charAt(end - 1) == '\t')) end--;
            out.setLength(end);
            if (end > 0 && out.charAt(end - 1) != '\n') out.append(' ');
            if (at < said.length()) {
                out.append(Character.toUpperCase(said.charAt(at)));
                at++;
            }
        }
        String t = out.append(said.substring(at)).toString().trim();
        if (t.isEmpty()) return "";
        // The first letter is raised, because the stripped text may start where a verdict word
        // was.
        return Character.toUpperCase(t.charAt(0)) + t.substring(1);
    }

    /** The reply without a verdict word at its very start. */
    static String withoutLeadingMark(String said) {
        if (said == null) return "";
        Matcher m = LEADING.matcher(said);
        // Without a leading mark the text comes back exactly as given, untrimmed.
        if (!m.find()) return said;
        String t = said.substring(m.end());
        if (t.isEmpty()) return t;
        return Character.toUpperCase(t.charAt(0)) + t.substring(1);
    }

    /** Whether a sentence says something was done, outside a negated clause. */
    static boolean soundsClaimed(String sentence) {
        if (sentence == null) return false;
        String t = sentence.toLowerCase(Locale.ROOT).replace('\u2019', '\'').trim();
        if (!t.isEmpty() && !NOT_YET.matcher(t).find()) {
            if (NEGATED_CLAIM.matcher(t).find()) return true;
            Matcher m = CLAIM.matcher(t);
            while (m.find()) {
                int from = clauseStart(t, m.start());
                int to = clauseEnd(t, m.end());
                if (!NEGATED.matcher(t.substring(from, to)).find()) return true;
            }
        }
        return false;
    }

    /**
     * The end of the last boundary that ends at or before pos, or 0 when there is none.
     */
    private static int clauseStart(String text, int pos) {
        Matcher m = CLAUSE.matcher(text);
        int start = 0;
        while (m.find() && m.end() <= pos) start = m.end();
        return start;
    }

    /**
     * The start of the first boundary at or after pos, or the end of the text.
     */
    private static int clauseEnd(String text, int pos) {
        Matcher m = CLAUSE.matcher(text);
        while (m.find()) {
            if (m.start() >= pos) return m.start();
        }
        return text.length();
    }

    static boolean containsClaim(String text) {
        // True exactly when withoutClaims dropped a sentence, since anything dropped changes the
        // text.
        return text != null && !withoutClaims(text).equals(text);
    }

    /** The text without the sentences that claim something was done. */
    static String withoutClaims(String text) {
        if (text != null && !text.trim().isEmpty()) {
            // Pieces are sentences with their closing punctuation and spaces, or runs of new
            // lines. Example: "Closed the popup. The page is open." drops "Closed the popup. " and
            // keeps "The page is open."
            Matcher m = Pattern.compile("[^.!?\\n]+[.!?]*\\s*|\\n+").matcher(text);
            StringBuilder kept = new StringBuilder();
            boolean dropped = false;
            while (m.find()) {
                String piece = m.group();
                if (soundsClaimed(piece)) {
                    dropped = true;
                    continue;
                }
                kept.append(piece);
            }
            // Only a text that lost a sentence is trimmed; otherwise the original comes back
            // exactly as it was.
            if (dropped) return kept.toString().trim();
        } else if (text == null) {
            text = "";
        }
        return text;
    }

    /** The phone runs the screen check itself, as if the model had called [tool]. */
    private void look(String tool, String said, String kind) {
        // The made-up call carries the reply as its claim, clipped to 600, the turn's request as
        // what was asked, and the kind of look. If the JSON cannot be built, nothing is run or
        // counted.
        final String id = "phone_check_" + Long.toString(System.nanoTime(), 36);
        JSONObject args = new JSONObject();
        try {
            String claim = BrainLink.clip(said, 600);
            args.put("claim", claim).put("asked", request).put("by_phone", kind);
            append(assistantCalls("", new JSONArray().put(new JSONObject().put("id", id).put("type", "function")
                    .put("function", new JSONObject().put("name", tool).put("arguments", args.toString())))));
        } catch (Exception ignored) {
            return;
        }
        // A look clears the acting flag and counts as a check even if it fails; lastLookSaw below
        // records whether it succeeded.
        actedSinceCheck = false;
        checks++;
        markedThisLook = "mark".equals(kind);
        listener.onState("working");
        Step step = new Step(id, tool, args, safeDescribe(tool, args));
        current = step;
        listener.onStep(step);
        Result res;
        try {
            res = hands.run(tool, args, this);
        } catch (Throwable e) {
            res = Result.fail("The phone could not look at the screen: " + e);
        }
        if (res == null) res = Result.fail("The phone did not report anything.");
        current = null;
        step.status = res.ok ? "done" : "failed";
        step.result = res.summary.isEmpty() ? BrainLink.clip(firstLine(res.text), 140) : res.summary;
        listener.onStep(step);
        String out = res.text;
        // Cut at the same size as model-called tools, but with a plain "[cut]" marker.
        append(toolMessage(id, out.length() > MAX_RESULT_CHARS ? out.substring(0, MAX_RESULT_CHARS) + "\n[cut]" : out));
        if (!res.images.isEmpty()) append(userMessage("[The phone attached what the screen shows now.]", res.images, false));
        // The next reply without tool calls is read for a verdict.
        afterCheck = true;
        lastLookSaw = res.ok;
        heardAtCheck = heard;
    }

    /**
     * The words a screen check comes with: what they asked, what the model was about to say, and how to answer.
     * [kind] is "again", "check", "mark" or anything else for a plain check.
     */
    static String checkWords(String asked, String about, String kind) {
        // Example: ("Turn off Wi-Fi", "It is off", "check") gives the checked-your-work heading,
        // the request, "You were about to say" with the draft, then the judging line and
        // THE_WORDS.
        asked = asked == null ? "" : asked.trim();
        about = about == null ? "" : about.trim();
        StringBuilder body = new StringBuilder();
        // "again" leaves out the judging line and the draft-as-belief wording, and lists other
        // ways to try before the three words.
        if ("again".equals(kind)) {
            body.append("NOT FINISHED YET. You were about to tell them it cannot be done");
            if (!about.isEmpty()) body.append(" (\"").append(about).append("\")");
            body.append(".").append(" Before you give up, try a way you have not tried yet in this conversation: what is on the screen below, the app's own buttons and menus, a long press, opening the app full screen, its settings, going back and trying again, or waiting a few seconds for it to finish. Then check again.\n");
            if (!asked.isEmpty()) body.append("They asked: \"").append(asked).append("\"\n");
            body.append(THE_WORDS);
            return body.toString();
        }
        if ("check".equals(kind)) {
            body.append("THE PHONE CHECKED YOUR WORK BEFORE YOUR ANSWER WENT OUT.\n");
        } else if ("mark".equals(kind)) {
            body.append("THE PHONE NEEDS YOUR VERDICT: your reply to the last look started with none of the words below. Look at the screen once more and answer again.\n");
        } else {
            body.append("THE SCREEN, FOR YOUR CHECK.\n");
        }
        if (!asked.isEmpty()) body.append("They asked: \"").append(asked).append("\"\n");
        // For "check" and "mark" the draft is one the user has not seen; for a plain check it is
        // given as what the model believes.
        if (!about.isEmpty()) body.append("check".equals(kind) || "mark".equals(kind)
                ? "You were about to say (they have NOT seen it): \"" + about + "\"\n"
                : "You believe: \"" + about + "\"\n");
        body.append("Judge it ONLY by the screen as it is now, below - not by what you meant to do, and not by what a tool said it did. ").append(THE_WORDS);
        return body.toString();
    }

    /** Think harder after scripts, skills and apps; otherwise go back to the base effort. */
    private void effortForNext(JSONArray calls, String key) {
        // Only "low" and "high" are switched. Example: with a base of "medium" the effort stays
        // "medium" whatever runs.
        if (!"low".equals(effort) && !"high".equals(effort)) return;
        boolean tricky = false;
        for (int i = 0; i < calls.length(); ++i) {
            String name = calls.optJSONObject(i).optJSONObject("function").optString("name");
            if (name.startsWith("run_code") || name.startsWith("skill_") || name.startsWith("app_")) tricky = true;
        }
        // Example: a batch with a call named "skill_x" makes the next round "high", and the next
        // batch with no such call goes back to the base effort.
        effort = tricky ? "high" : baseEffort;
    }

    /**
     * Read by the loop on each call to the Link.
     */
    private volatile String effort = "low";

    private String baseEffort = "low";

    // What this turn is about: its first message, and what was said after it.
    private volatile String request = "";
    /**
     * requestFirst is the turn's first message, limited to 300 through BrainLink.clip.
     * requestLater holds the last 400 characters of later words, and request joins the two for
     * looks.
     */
    private volatile String requestFirst = "";
    private volatile String requestLater = "";

    private void takeInbox() {
        synchronized (lock) {
            for (JSONObject m : inbox) history.put(m);
            // heard rises once per fold, however many messages arrived, and that is what a look
            // snapshots.
            if (!inbox.isEmpty()) heard++;
            inbox.clear();
        }
    }

    private boolean hasInbox() {
        synchronized (lock) {
            return !inbox.isEmpty();
        }
    }

    private void append(JSONObject msg) {
        synchronized (lock) {
            history.put(msg);
        }
    }

    private void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set, so the loop and later blocking calls still see the
            // stop.
            Thread.currentThread().interrupt();
        }
    }

    // ---- request assembly ----

    /** What the model is actually sent: the system words, then the conversation. */
    JSONArray request() {
        JSONArray h;
        synchronized (lock) {
            h = history;
        }
        // The system words come from the prompt each time, so they can change between rounds.
        return trimmed(prompt == null ? "" : prompt.system(), h, KEEP_IMAGES, MAX_CHARS);
    }

    /**
     * The words, then as much of [history] as fits in [maxChars] with at most [keepImages] pictures left; older
     * messages are dropped only up to the start of a user turn.
     */
    static JSONArray trimmed(String words, JSONArray history, int keepImages, int maxChars) {
        List<JSONObject> msgs = new ArrayList<>();
        for (int i = 0; i < history.length(); ++i) {
            JSONObject m = history.optJSONObject(i);
            if (m != null) msgs.add(m);
        }
        // Only the newest pictures stay; older ones become a note.
        List<JSONObject> pruned = new ArrayList<>();
        int pictured = 0;
        // Scanned from the newest message. Example: with keepImages 2, the third-newest message
        // that has a picture becomes text. The history itself keeps every picture, because
        // withoutPictures builds new objects.
        for (int i = msgs.size() - 1; i >= 0; --i) {
            JSONObject m = msgs.get(i);
            JSONArray a = m.optJSONArray("content");
            if (a != null && hasPicture(a) && ++pictured > keepImages) m = withoutPictures(m);
            pruned.add(0, m);
        }
        // While over the limit, messages are dropped from the front up to the next user message.
        // Example: [user A, assistant, tool, user B, assistant] loses its first three. At least
        // two messages are always left.
        while (chars(pruned) > maxChars && pruned.size() > 2) {
            int second = 1;
            while (second < pruned.size() && !isTurnStart(pruned.get(second))) ++second;
            if (second >= pruned.size()) break;   // one enormous turn would leave you an empty conversation
            pruned.subList(0, second).clear();
        }
        JSONArray out = new JSONArray();
        // A system message goes first only when there are words for it.
        if (words != null && !words.isEmpty()) {
            try {
                out.put(new JSONObject().put("role", "system").put("content", words));
            } catch (Exception ignored) {
            }
        }
        for (JSONObject m : pruned) out.put(m);
        return out;
    }

    private static boolean isTurnStart(JSONObject msg) {
        // Any user-role message counts, including the phone's own notes and picture messages, so
        // trimming can stop at one of those.
        return "user".equals(msg.optString("role"));
    }

    private static boolean hasPicture(JSONArray a) {
        for (int i = 0; i < a.length(); ++i) {
            JSONObject part = a.optJSONObject(i);
            if (part != null && "image_url".equals(part.optString("type"))) return true;
        }
        return false;
    }

    private static JSONObject withoutPictures(JSONObject msg) {
        try {
            // Text parts are joined by new lines and followed by a note. Only role and content
            // survive in the new message.
            JSONArray a = msg.optJSONArray("content");
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < a.length(); ++i) {
                JSONObject part = a.optJSONObject(i);
                if (part != null && "text".equals(part.optString("type"))) {
                    if (text.length() > 0) text.append('\n');
                    text.append(part.optString("text"));
                }
            }
            text.append(text.length() > 0 ? "\n" : "").append("[an earlier picture, no longer attached]");
            return new JSONObject().put("role", msg.optString("role")).put("content", text.toString());
        } catch (Exception ignored) {
            return msg;
        }
    }

    /**
     * Counts text content and serialized tool calls. Picture data and tool_call_id are not
     * counted, so pictures never push older turns out.
     */
    private static int chars(List<JSONObject> msgs) {
        int n = 0;
        for (JSONObject m : msgs) {
            Object c = m.opt("content");
            if (c instanceof String) n += ((String) c).length();
            else if (c instanceof JSONArray) {
                JSONArray a = (JSONArray) c;
                for (int i = 0; i < a.length(); ++i) {
                    JSONObject part = a.optJSONObject(i);
                    if (part != null && "text".equals(part.optString("type"))) n += part.optString("text").length();
                }
            }
            JSONArray tc = m.optJSONArray("tool_calls");
            if (tc != null) n += tc.toString().length();
        }
        return n;
    }

    // ---- message shapes ----

    static JSONObject userMessage(String text, List<String> images, boolean interjected) {
        try {
            String words = text == null ? "" : text;
            // The prefix is added only to words that have text, so the model treats them as said
            // during the work.
            if (interjected && !words.isEmpty()) words = "[Said while you were working - take it into account now] " + words;
            if (images == null || images.isEmpty()) {
                // A message with no words and no images still gets "(no words)" as its content.
                // With images, the text part comes before the pictures.
                return new JSONObject().put("role", "user").put("content", words.isEmpty() ? "(no words)" : words);
            }
            JSONArray parts = new JSONArray();
            if (!words.isEmpty()) parts.put(new JSONObject().put("type", "text").put("text", words));
            for (String url : images) {
                parts.put(new JSONObject().put("type", "image_url").put("image_url", new JSONObject().put("url", url)));
            }
            return new JSONObject().put("role", "user").put("content", parts);
        } catch (Exception e) {
            // A JSON failure yields an empty object, which the history still receives.
            return new JSONObject();
        }
    }

    private static JSONObject assistantText(String text) {
        try {
            return new JSONObject().put("role", "assistant").put("content", text);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static JSONObject assistantCalls(String talk, JSONArray calls) {
        try {
            return new JSONObject().put("role", "assistant").put("content", talk == null ? "" : talk).put("tool_calls", calls);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static JSONObject toolMessage(String id, String text) {
        try {
            // An empty or null result becomes "(no output)", so a tool message never has empty
            // content.
            return new JSONObject().put("role", "tool").put("tool_call_id", id).put("content", text == null || text.isEmpty() ? "(no output)" : text);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /** Only the tool calls that name a function, each with an id. */
    static JSONArray clean(JSONArray calls) {
        // Non-objects and calls without a function name are dropped, and the rest are rebuilt with
        // only the id, the type and the function's name and arguments.
        JSONArray out = new JSONArray();
        if (calls == null) return out;
        for (int i = 0; i < calls.length(); ++i) {
            JSONObject c = calls.optJSONObject(i);
            if (c == null) continue;
            JSONObject fn = c.optJSONObject("function");
            if (fn == null || fn.optString("name").isEmpty()) continue;
            try {
                String id = c.optString("id");
                // A missing id becomes "call_", the index and a nanosecond time, so the tool
                // message still has an id to answer.
                if (id.isEmpty()) id = "call_" + i + "_" + System.nanoTime();
                out.put(new JSONObject().put("id", id).put("type", "function")
                        .put("function", new JSONObject().put("name", fn.optString("name")).put("arguments", fn.optString("arguments", "{}"))));
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    /** null when the model sent arguments that are not JSON. */
    static JSONObject parseArgs(String raw) {
        String s = raw == null ? "" : raw.trim();
        // Blank arguments are taken as an empty object. Text that does not parse as a JSON object,
        // such as "[1,2]", gives null.
        if (s.isEmpty()) return new JSONObject();
        try {
            return new JSONObject(s);
        } catch (Exception e) {
            return null;
        }
    }

    static String firstLine(String s) {
        if (s == null) return "";
        int i = s.indexOf('\n');
        // Text with no new line is returned whole, and null gives an empty string.
        return i < 0 ? s : s.substring(0, i);
    }
}
