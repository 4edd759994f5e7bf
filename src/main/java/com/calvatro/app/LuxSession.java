/*
 * Keeps one process-wide session that ties together the chat on screen, the Brain, the voice and
 * the screen read at an assistant press. Presses arrive through beginPress, pressed and
 * pressedShot, which fill volatile press fields that systemPrompt hands to the model until
 * something is acted on. send turns typed or heard words into chat items and a brain.say call.
 * Brain.Listener callbacks post back onto the main handler, where they append items, stream speech
 * and notify Observers. Live mode adds a continuous LuxEar loop, a call audio route and an
 * optional LiveGpu voice that a background thread polls for. Chats are saved through a
 * single-thread disk executor, and catchUp reconciles them with the account copy.
 */
package com.calvatro.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.assist.AssistStructure;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** One live WELUX brain per process. Exclusive: two chats never run at once. */
final class LuxSession implements PhoneTools.Host, Brain.Listener, AssistVoice.Listener {
    /**
     * The single instance. It is volatile so the double-checked creation in get publishes a fully
     * built session to other threads.
     */
    private static volatile LuxSession shared;
    /** Setting key for the edge button. */
    static final String KEY_EDGE = "edge_button";
    /**
     * On: opening the assistant starts listening on its own.
     *
     * Off by default.
     */
    static final String KEY_LISTEN = "listen_on_open";
    /**
     * On: the assistant listens in quietly while a chat is open.
     *
     * On by default.
     */
    static final String KEY_OVERHEAR = "overhear_on_open";
    /** On: the brain's base effort is high instead of low. */
    static final String KEY_EFFORT = "think_harder";
    /** On: turns begun by voice get spoken answers. */
    static final String KEY_SPEAK = "speak_answers";
    /** The server address; empty means the default one. */
    static final String KEY_BASE = "base";
    /** The settings file. */
    static final String PREFS = "lux_settings";


    /**
     * Whether opening the assistant starts listening by itself.
     *
     * Off by default.
     */
    static boolean listenOnOpen(Context c) {
        // An absent key reads as off.
        return settings(c).getBoolean(KEY_LISTEN, false);
    }

    /**
     * Whether to listen in while a chat is open. Kept separate from
     * {@link #KEY_LISTEN}. On by default.
     */
    static boolean overhearOnOpen(Context c) {
        // An absent key reads as on, so a fresh install listens in whenever a chat is open.
        return settings(c).getBoolean(KEY_OVERHEAR, true);
    }

    /** The one instance, created on first use. */
    static LuxSession get(Context context) {
        // Double-checked locking: the first unsynchronised read skips the lock once the session
        // exists, and the second check inside the lock keeps two threads that both saw null from
        // building two sessions.
        if (shared == null) synchronized (LuxSession.class) {
            // Built from the application context, so the singleton never holds an Activity alive.
            if (shared == null) shared = new LuxSession(context.getApplicationContext());
        }
        return shared;
    }

    /** The instance if one is running, without creating it. */
    static LuxSession instance() { return shared; }

    /** The brain, only while it is running. */
    static Brain brainIfRunning() {
        LuxSession s = shared;
        // The volatile field is read once into s, so the null check and the brain read cannot see
        // two different sessions.
        return s != null && s.brain.running() ? s.brain : null;
    }

    /** The server used when none is set. */
    static final String DEFAULT_BASE = "https://host.assistant.example";

    /**
     * Returns the stored server address, falling back to DEFAULT_BASE when the value is null or
     * empty. For example, a stored "" gives DEFAULT_BASE.
     */
    static String base(Context c) {
        String b = c.getApplicationContext().getSharedPreferences("lux_settings", Context.MODE_PRIVATE)
            .getString(KEY_BASE, "");
        return b == null || b.isEmpty() ? DEFAULT_BASE : b;
    }

    /**
     * Any Context leads to the same private settings file, because the application context is
     * used.
     */
    static SharedPreferences settings(Context c) {
        return c.getApplicationContext().getSharedPreferences("lux_settings", Context.MODE_PRIVATE);
    }

    final Context app;
    /**
     * Handler on the main looper. Worker threads and Brain callbacks post through it, so observers
     * and chat items are updated from the main thread.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so chat saves and account calls run one at a time in the order they
     * were submitted.
     */
    private final ExecutorService disk = Executors.newSingleThreadExecutor();
    final PhoneTools tools;
    final Brain brain;
    final LuxChats chats;

    /** The conversation on screen. */
    LuxChats.Chat chat;

    /**
     * Copy-on-write lets observers be added or removed while another thread is iterating to notify
     * them, with no ConcurrentModificationException.
     */
    private final List<Observer> observers = new CopyOnWriteArrayList<>();
    /**
     * Weak, so an activity that was destroyed without calling detach can still be collected;
     * front() then returns null.
     */
    private WeakReference<LuxActivity> front = new WeakReference<>(null);
    /**
     * Created lazily by voice(). Several methods read this field directly and skip their work
     * while it is still null.
     */
    private AssistVoice voice;

    /** The screen as read at the last press, or null. */
    volatile ScreenMap pressMap;
    /** True when the last press landed on an app BankGuard covers. */
    volatile boolean pressProtected;
    /** The screenshot of the last press, or null. */
    volatile Bitmap pressShot;
    /** When the current press began. */
    volatile long pressAt;
    /**
     * Whether something has been done since the press. The press map is then
     * no longer handed to the model.
     */
    private volatile boolean acted;

    /**
     * True while speech output plays, as set by onSpeaking. overhear and the live idle check
     * refuse to act while it is set.
     */
    volatile boolean speaking;
    /**
     * Set when a listen starts; cleared by silence, nothing said, a failure, a final heard piece
     * or cancelListening.
     */
    volatile boolean listening;
    /** Whether this turn was begun by voice, and so earns spoken answers. */
    volatile boolean voiceTurn;

    /** The label of the app behind the press. */
    volatile String pressApp = "";
    /**
     * windowInFront is true when either this flag or windowStarted is set.
     */
    volatile boolean windowResumed;
    volatile boolean windowStarted;
    /**
     * The cookie header sent with server calls. It starts empty, and refreshCookie only ever
     * replaces it with a non-empty value.
     */
    volatile String cookie = "";
    /** The open chat's account id and title. */
    volatile String chatAccountId = "";
    /**
     * Copied from the chat in send, openChat and newChat, so each brain round can read it without
     * touching chat itself.
     */
    volatile String chatAccountTitle = "";
    /** Who is asking. Read from the signed-in account. */
    volatile String owner = "";
    /** Credit left, in cents, or -1 when not known. */
    volatile double balanceCents = -1;
    /** Why the account could not be read, or empty. "signin" means signed out. */
    volatile String accountProblem = "";

    // What the brain is doing and what it is saying right now.
    volatile String state = "idle";
    /**
     * The partial reply streamed so far. It is cleared when a narration, an answer or a failure
     * lands, and it is passed as the conversation to a live status question.
     */
    volatile String live = "";
    // How much of `live` has already been read aloud this turn, so speaking it
    // as it streams cannot repeat itself.
    private String spokenLive = "";

    /**
     * Set by stepAside and cleared by attach. While it is set, question cards and app cards bring
     * the window back.
     */
    volatile boolean aside;
    /**
     * Start of the current 30-second overhear window, against which non-deliberate overhear calls
     * are measured.
     */
    volatile long overheardSince;
    /**
     * Guards every live callback. endLive clears it first, so callbacks that land late return at
     * once.
     */
    volatile boolean liveOn;
    private volatile LiveGpu gpu;
    /**
     * True from gpuBegin until the server reports ready or failed. The idle check will not end
     * live mode while it is set.
     */
    private volatile boolean gpuStarting;
    volatile boolean gpuOn;       // the GPU voice is connected
    private volatile boolean gpuWanted;   // keeps the GPU request loop going
    /**
     * GPU drops in this live session. Once it reaches 3, the polling loop stops switching back to
     * the GPU voice.
     */
    private int gpuReconnects;
    /**
     * Last moment of live activity; liveIdle measures idleness from it.
     */
    private long liveActiveAt;
    /**
     * Consecutive ear failures. Each heard phrase resets it, and the third failure ends live mode.
     */
    private int liveFailures;
    private LuxEar liveEar;
    /**
     * When GPU instructions were last pushed, for the 1500 ms throttle in pushGpuPrompt.
     */
    private long gpuPromptAt;
    /**
     * Audio mode saved by callAudio(true), or -1 when none is saved, so callAudio(false) can
     * restore it or fall back to MODE_NORMAL.
     */
    private int liveModeBefore=-1;
    /**
     * Checks every 10 seconds while live. It ends live mode only when no turn runs, nothing is
     * spoken or starting, and LiveTalk.IDLE_END_MS has passed since liveActiveAt; otherwise it
     * reschedules itself.
     */
    private final Runnable liveIdle=new Runnable(){public void run(){
        // Returning here without reposting is what stops this loop after endLive.
        if(!liveOn)return;
        if(!brain.running()&&!speaking&&!voice().talking()&&!gpuStarting
            &&System.currentTimeMillis()-liveActiveAt>=LiveTalk.IDLE_END_MS){
            DeviceReport.ear(app,"live","ended: idle");
            endLive(false);
            voice().say(LiveTalk.goodbye(false));
            return;
        }
        // Schedules the next check in 10 seconds.
        main.postDelayed(this,10000);
    }};
    /**
     * Callbacks from the standard live ear, used while the GPU voice is not connected.
     */
    private final LuxEar.Back liveBack=new LuxEar.Back(){
        public void onListening(){listening=true;for(Observer o:observers)o.onListening(true);}
        public void onLevel(float level){for(Observer o:observers)o.onLevel(level);}
        public void onHeard(String words,boolean crowded){
            // A heard phrase resets the failure count, so only three failures in a row end live
            // mode.
            if(!liveOn)return;liveFailures=0;liveHeard(words);
        }
        // Reopens after 150 ms, but only when the ear is not already listening, so two listens
        // never overlap.
        public void onNothingSaid(){if(liveOn&&(liveEar==null||!liveEar.listening()))main.postDelayed(()->openLiveEar(),150);}
        public void onEnded(){openLiveEar();}
        public void onUnavailable(String reason){
            if(!liveOn)return;
            DeviceReport.ear(app,"live","ear unavailable: "+reason);
            // A missing microphone and a signed-out account end live mode at once. Other reasons
            // retry after 1.5 s: the first failure makes the count 1 and the second makes it 2,
            // both below 3, so both retry; the third reaches 3 and falls through.
            if(!"audio-capture".equals(reason)&&!"signed-out".equals(reason)&&++liveFailures<3){
                main.postDelayed(()->openLiveEar(),1500);return;
            }
            endLive(false);LuxActivity p=front();
            // The note always goes into the chat. It is spoken only when no window is in front to
            // show it.
            String note="signed-out".equals(reason)?"Live needs you signed in to WELUX.":"audio-capture".equals(reason)?"Live stopped: another app has the microphone.":"Live stopped: I can't reach WELUX to hear you.";
            addItem(item("error",note));if(p==null)voice().say(note);
        }
        // You spoke over the voice, so it is silenced.
        public void onBargeIn(){if(liveOn)shutUp();}
    };
    /**
     * Kept as one Runnable instance so that removeCallbacks can cancel a pending delayed push.
     */
    private final Runnable gpuPromptLater=this::pushGpuPrompt;
    /**
     * Callbacks from the GPU voice. Each one hops onto the main thread before touching session
     * state.
     */
    private final LiveGpu.Back gpuBack=new LiveGpu.Back(){
        public void onReady(){
            main.post(()->{
                if(!liveOn)return;
                // Connection counts as activity, so the idle timer starts from here and not from
                // when live mode began.
                gpuOn=true;liveActiveAt=System.currentTimeMillis();
                DeviceReport.ear(app,"gpu","instant voice on");
                for(Observer o:observers)o.onLiveMode(true);
            });
        }
        public void onUserWords(String words){
            main.post(()->{liveActiveAt=System.currentTimeMillis();for(Observer o:observers)o.onHeard(words,false);});
        }
        public void onReply(String text){
            main.post(()->{
                if(!liveOn)return;liveActiveAt=System.currentTimeMillis();
                // LiveTalk.handoff splits the GPU reply into the words it spoke, tasks for the
                // brain and a stop flag.
                LiveTalk.Handoff h=LiveTalk.handoff(text);
                if(!h.spoken.isEmpty())addItem(item("say",h.spoken));
                if(h.stop&&brain.running())brain.stop();
                for(String task:h.tasks){
                    DeviceReport.ear(app,"gpu","task handed over chars="+task.length()+" running="+brain.running());
                    // Each task goes in as a voice turn through the same path as typed words,
                    // including send's six-second duplicate filter.
                    send(task,task,null,null,true);
                }
                // After a handoff or a stop, the GPU instructions are refreshed so they reflect
                // the brain's new state.
                if(!h.tasks.isEmpty()||h.stop)pushGpuPrompt();
            });
        }
        public void onSpeaking(boolean on){LuxSession.this.onSpeaking(on);}
        public void onEnded(String reason){
            main.post(()->{
                // Records whether the GPU voice had been connected before clearing it; this
                // decides whether the fallback is announced.
                boolean wasOn=gpuOn;gpu=null;gpuOn=false;
                DeviceReport.ear(app,"gpu","ended: "+reason);
                // Once live mode is over, endLive has already cleaned up and nothing is rebuilt.
                if(!liveOn)return;
                gpuReconnects++;
                // A new LuxEar is needed because switchToGpu closed the old one.
                liveEar=new LuxEar(app,liveBack);liveEar.live(true);openLiveEar();
                for(Observer o:observers)o.onLiveMode(true);
                // Announced only if the GPU voice had really been on. A connection that dropped
                // before onReady falls back silently.
                if(wasOn)voice().say("I lost the instant voice for a moment, so I'm using the standard one.");
            });
        }
    };
    /**
     * True once the button has stayed down for 600 ms.
     */
    private volatile boolean holding;
    private volatile boolean buttonDown;
    /** The pending 600 ms check of the current press; a release removes it. */
    private Runnable holdCheck;
    /**
     * Latch of the request waiting in permission(); permissionAnswered counts it down.
     */
    private volatile CountDownLatch permissionWait;
    /**
     * The offer from the last completed check, or null.
     */
    volatile AppUpdate.Offer update;
    /**
     * Time of the last completed check. It is 0 at start, so the first automatic check always
     * runs.
     */
    private volatile long updateCheckedAt;
    /**
     * Keeps two update checks from running at once.
     */
    volatile boolean updateChecking;

    /** Whether the voice is listening in quietly. */
    volatile boolean overhearing;
    /** The last answer or error of the turn, for the notification. */
    private String lastSaid = "";
    /**
     * Set by onFailed, used to pick the notification title, and reset when the turn ends.
     */
    private boolean lastFailed = false;
    /** Whether an answer is being read aloud. */
    private volatile boolean reading;

    /**
     * Private: the only instance comes from get.
     */
    private LuxSession(Context c) {
        app = c;
        tools = new PhoneTools(this);
        // The round function builds a new BrainLink for every round, so it reads the cookie,
        // language and chat account at call time. While the brain is holding a round, the account
        // id is sent empty.
        brain = new Brain(
            (msgs, specs, effort, deltas, cancel) -> new BrainLink(
                base(c), cookie, language(), holdingNow() ? "" : chatAccountId, chatAccountTitle).round(msgs, specs, effort, deltas, cancel),
            tools, this, this::systemPrompt);
        // The phone answers what it can before the model is asked. See WeluxHome.
        brain.setReflex(text -> WeluxHome.reflex(c, text, owner));
        // Chats are stored as files under the app's private "lux-chats" directory.
        chats = new LuxChats(new File(c.getFilesDir(), "lux-chats"));
        // The session starts with a fresh chat that is not saved until it has content.
        chat = LuxChats.fresh(System.currentTimeMillis());
        // The effort setting is read only here, when the session is built.
        brain.setBaseEffort(settings(c).getBoolean(KEY_EFFORT, false) ? "high" : "low");
    }


    /** Look for a newer app, at most every half hour unless asked. */
    void checkUpdate(boolean userAsked, Runnable done) {
        // Timestamp compared with updateCheckedAt for the automatic half-hour wait.
        long now=System.currentTimeMillis();
        // Skips while a check is running. An automatic check also waits 30 minutes (1,800,000 ms)
        // after the last one; userAsked bypasses only that wait. For example, 20 minutes after a
        // check an automatic call returns and a user-asked call runs. When skipped, done is not
        // called.
        if(updateChecking||!userAsked&&now-updateCheckedAt<30*60*1000L)return;
        updateChecking=true;
        // The network check runs on its own thread, and its result is posted back so the update
        // fields and done change on the main thread.
        new Thread(()->{
            AppUpdate.Offer found=AppUpdate.check();
            main.post(()->{
                updateChecking=false;updateCheckedAt=System.currentTimeMillis();update=found;
                if(done!=null)done.run();
            });
        },"lux-update-check").start();
    }
    /**
     * Needs an offer with a positive code that also reports itself newer.
     */
    boolean updateReady(){return update!=null&&update.code>0&&update.newer();}

    // ---------------- attaching ----------------

    void watch(Observer o) { if (!observers.contains(o)) observers.add(o); }
    void unwatch(Observer o) { observers.remove(o); }

    /**
     * Becomes the front window. aside is cleared and the pill covered because the full window is
     * showing again; the cookie is refreshed in case sign-in changed meanwhile.
     */
    void attach(LuxActivity a) {
        front = new WeakReference<>(a);
        aside = false;
        LuxPill.cover();
        refreshCookie();
    }

    /** Nothing has been said yet. */
    boolean chatEmpty() { return chat.empty(); }

    /** Whether the brain is holding the current round. */
    private boolean holdingNow() { return brain != null && brain.holdingRound(); }

    /** Whether the window is started or resumed. */
    boolean windowInFront() { return windowResumed || windowStarted; }


    /**
     * Clears only when the leaving activity is the current one, so an old activity finishing after
     * a new one attached does not erase it.
     */
    void detach(LuxActivity a) { if (front.get() == a) front = new WeakReference<>(null); }
    LuxActivity front() { return front.get(); }

    /**
     * A null or empty header, or any throw, keeps the previous cookie.
     */
    void refreshCookie() {
        try {
            String fresh = WeluxCookies.header(app);
            if (fresh != null && !fresh.isEmpty()) cookie = fresh;
        } catch (Throwable ignored) {}
    }

    /** A press has landed: forget what the last one left. */
    void beginPress() {
        // Every press field is reset before the new press fills it, so nothing from the last press
        // reaches the prompt.
        pressMap = null;
        pressShot = null;
        pressApp = "";
        pressProtected = false;
        // Start time of this press.
        pressAt=System.currentTimeMillis();
        // Cleared so that the new press map can reach the model.
        acted = false;
        // A press while idle, with something said, starts a new chat and saves the old one; during
        // a running turn the chat is kept.
        if (!brain.running() && !chat.empty()) newChat();
        // Observers are notified on the main thread.
        main.post(() -> { for (Observer o : observers) o.onPress(); });
    }

    /** What the press looked at. */
    void pressed(AssistStructure structure) {
        // Full panel size, used as the ScreenMap's coordinate space.
        int[] size = screenSize();
        String pkg = "";
        // Any failure here leaves pkg empty.
        try {
            if (structure != null && structure.getActivityComponent() != null)
                pkg = structure.getActivityComponent().getPackageName();
        } catch (Throwable ignored) {}

        // BankGuard decides from the package name alone.
        if (BankGuard.covers(pkg)) {
            // A bank or a wallet holds the screen: nothing is read, captured,
            // or kept.
            pressProtected = true;
            pressMap = null;
            pressShot = null;
            // Only the app's label is kept, so the prompt can still say which app it was.
            pressApp = appLabel(pkg);
            // Tell the switch we are looking away from this app.
            try { WeluxServiceSwitch.leaveFor(app, pkg); } catch (Throwable ignored) {}
        } else {
            // Not covered: the screen structure is mapped, and its label comes from the map's own
            // app rather than from pkg.
            ScreenMap map = ScreenMap.snapshot(structure, size[0], size[1]);
            pressApp = appLabel(map.app);
            pressMap = map.named(pressApp);
            // An empty pkg means no activity component could be read.
            if (!pkg.isEmpty()) {
                // A real app was behind the press; the switch says so.
                try {
                    WeluxServiceSwitch.seenElsewhere();
                    WeluxServiceSwitch.cardUp(app, false);
                } catch (Throwable ignored) {}
            }
        }
        // Observers redraw with the new press.
        main.post(() -> { for (Observer o : observers) o.onPress(); });
    }

    /** The screenshot of the press. Dropped when the press is protected. */
    void pressedShot(Bitmap shot) {
        // Depends on pressed having already set pressProtected; a null shot is dropped as well.
        if (shot == null || pressProtected) return;
        pressShot = shot;
        // Observers are told the press now has a screenshot.
        main.post(() -> { for (Observer o : observers) o.onPress(); });
    }

    // ---------------- button-hold (secondary action) ----------------
    // A hold is the button kept down for 600 ms.

    void button(boolean down) {
        // Pressed: start the hold timer.
        if (down) {
            // Repeated down events while held are ignored, so only one hold timer runs.
            if (buttonDown) return;
            buttonDown = true;
            // After 600 ms, a hold begins only if the button is still down. A release within 600
            // ms removes the timer, so a later press cannot be taken for this one's hold.
            main.postDelayed(holdCheck = () -> {
                // Only a genuine hold, never a tap that turned into one.
                if (buttonDown && !holding) { holding = true;
                    // Already on the main thread here, so observers are called directly.
                    for (Observer o : observers) o.onButtonHold(true); }
            }, 600);
        } else {
            // Release: observers hear of it only if a hold had begun.
            buttonDown = false;
            if (holdCheck != null) main.removeCallbacks(holdCheck);
            if (holding) { holding = false;
                main.post(() -> { for (Observer o : observers) o.onButtonHold(false); }); }
        }
    }

    /** A protected press is over: forget it. */
    void pressOver() {
        // Only a protected press is cleared; an ordinary press is left as it is.
        if (!pressProtected) return;
        pressProtected = false;
        pressApp = "";
    }

    /** Nothing was given for this press. */
    void noPress() {
        // Clears the press the same way beginPress does.
        pressMap = null;
        pressShot = null;
        pressApp = "";
        pressProtected = false;
        // acted is set true, so a map that arrives later still stays out of the prompt until the
        // next beginPress.
        acted = true;
    }


    // ---------------- talking ----------------

    /**
     * @param shown the bubble; the words are shown when it is empty.
     * @param typed the words sent to the brain. */
    void send(String shown, String typed, List<String> shots, JSONArray pictures, boolean byVoice) {
        // Null typed text becomes empty, and the text is trimmed before any check.
        String words = typed == null ? "" : typed.trim();
        // The bubble falls back to the words when shown is null or blank.
        String bubble = shown == null || shown.trim().isEmpty() ? words : shown.trim();
        // Words or at least one screenshot are needed.
        if (words.isEmpty() && (shots == null || shots.isEmpty())) return;
        // The same words again within six seconds are dropped.
        long now = System.currentTimeMillis();
        if (shots == null || shots.isEmpty()) {
            // Example: "hi" at t=0 and again at t=5000 is dropped, while the same words at t=6000
            // go through. Sends with screenshots skip this check.
            if (words.equals(lastSentWords) && now - lastSentAt < 6000) return;
        }
        // Recorded on every send that gets this far, screenshots included.
        lastSentWords = words;
        lastSentAt = now;
        // Spoken answers need both a voice start and the speak setting, which is on by default.
        voiceTurn = byVoice && settings(app).getBoolean(KEY_SPEAK, true);
        // Typed input silences current speech; voice input leaves it alone.
        if (!byVoice) shutUp();
        // The cookie is fetched only when none is held yet.
        if (cookie.isEmpty()) refreshCookie();
        // Sending while a question waits answers it.
        int openAsk = openQuestion();
        // A tap question is answered by tapping, not by sending.
        if (openAsk >= 0 && chat.items.optJSONObject(openAsk) != null
            && chat.items.optJSONObject(openAsk).optBoolean("tap"))
            openAsk = -1;
        // With a question open and no screenshots, the words close the question card instead of
        // making a new bubble; they still go to the brain below.
        if (openAsk >= 0 && (shots == null || shots.isEmpty())) {
            try { chat.items.getJSONObject(openAsk).put("done", words); } catch (Exception ignored) {}
            notifyItem(openAsk);
        } else {
            JSONObject turn = item("you", bubble);
            try {
                if (pictures != null && pictures.length() > 0) turn.put("img", pictures);
                // Sent while a turn is running.
                if (brain.running()) turn.put("mid", true);
            } catch (Exception ignored) {}
            // Observers learn the new bubble's index.
            addItem(turn);
        }
        // Marks the chat as changed now.
        chat.updated = System.currentTimeMillis();
        // The account chat this one belongs to, given the first time it speaks.
        if (chat.src == null || chat.src.isEmpty())
            chat.src = LuxAccount.idFor(chat.id);
        if (chat.title == null || chat.title.isEmpty())
            chat.title = LuxChats.titleOf(chat.items);
        // Copied to the volatile fields that the brain's round function reads.
        chatAccountId = chat.src;
        chatAccountTitle = chat.title;
        // The brain gets the trimmed words, never the bubble text.
        brain.say(words, shots);
    }

    /** Run the last turn again, in this chat. */
    void retryLast() {
        // Does nothing while a turn runs. The cookie is refreshed first so the retried round sends
        // the newest header.
        if (brain.running()) return;
        refreshCookie();
        brain.again();
    }

    /** A question waiting for you, unanswered by anything sent since. */
    private int openQuestion() {
        // Walks from the newest item back; the first "ask" or "you" item decides. Example: [ask,
        // you] finds the "you" first and gives -1, while [you, ask] with the brain still waiting
        // on its qid gives 1.
        for (int i = chat.items.length() - 1; i >= 0; i--) {
            JSONObject it = chat.items.optJSONObject(i);
            if (it == null) continue;
            if ("ask".equals(it.optString("k"))) {
                // A question the brain no longer waits for is closed.
                long qid = it.optLong("qid", -1);
                // Questions with qid 0 or less carry no id and are judged only by their "done"
                // field.
                if (qid > 0 && !brain.waitingFor(qid)) return -1;
                // Already answered.
                if (it.has("done")) return -1;
                return i;
            }
            if ("you".equals(it.optString("k"))) return -1; // answered by later talking
        }
        return -1;
    }

    /**
     * Stops the brain's turn and silences any speech in the same call.
     */
    void stopTurn() { brain.stop(); shutUp(); }

    /** Open an empty chat. The conversation above is saved. */
    void newChat() {
        // The brain is stopped before saving, so the history written is final.
        if (brain.running()) brain.stop();
        // Must run before chat is replaced and the brain history emptied below; in the other order
        // the old chat would lose its history.
        saveChat();
        chat = LuxChats.fresh(System.currentTimeMillis());
        // Cleared so that the next send gives the new chat its own account id.
        chatAccountId = "";
        chatAccountTitle = "";
        brain.restore(new JSONArray());
        live = "";
        // Observers redraw the whole list.
        main.post(() -> { for (Observer o : observers) o.onItems(); });
    }

    /**
     * Duplicate filter state for send.
     */
    private String lastSentWords = "";
    private long lastSentAt;


    /**
     * When a chat was last seen. On first sight the chat's own last update is
     * recorded as that time.
     */
    long seenAt(String src, long chatUpdated) {
        // Seen times live in a separate "welux_seen" file, one key per chat source such as "p:"
        // plus a local id or "a:" plus an account id.
        SharedPreferences p = app.getSharedPreferences("welux_seen", Context.MODE_PRIVATE);
        long at = p.getLong(src, 0);
        // 0 means nothing has been recorded yet.
        if (at > 0) return at;
        // Kept at least 1 so the stored value reads as recorded next time; for example, a
        // chatUpdated of 0 stores 1.
        long first = Math.max(chatUpdated, 1);
        p.edit().putLong(src, first).apply();
        return first;
    }

    /**
     * Records a chat as read.
     */
    void markSeen(String src, long updated) {
        // A key ending in ":" has no id after its prefix, as with "p:" plus an empty id.
        if (src == null || src.endsWith(":")) return; // no id yet
        // Never earlier than the chat's own update.
        long floor = System.currentTimeMillis();
        app.getSharedPreferences("welux_seen", Context.MODE_PRIVATE)
            .edit().putLong(src, Math.max(floor, updated)).apply();
    }

    /** Whether a chat has changed since it was seen. */
    boolean unseen(String src, long updated) {
        // The first sight records the chat's own update time, which ChatSeen then compares
        // against.
        return ChatSeen.unseen(seenAt(src, updated), updated);
    }


    /** Whether this chat is the one the brain is working on. */
    boolean workingOn(String src) {
        // False whenever no turn is running, whatever the ids.
        return brain.running() && chat != null && chat.id.equals(src);
    }

    /**
     * Switches the screen to a stored chat.
     */
    void openChat(String id) {
        if (brain.running()) return; // not while a turn runs
        LuxChats.Chat c = chats.load(id);
        if (c == null) return;
        markSeen("p:" + c.id, c.updated); // opening it counts as reading it
        // Must run before chat is reassigned, because saveChat reads the current chat.
        saveChat();
        chat = c;
        chatAccountId = c.src == null ? "" : c.src;
        chatAccountTitle = c.title != null ? c.title : "";
        // The brain continues from the loaded chat's history.
        brain.restore(c.history);
        main.post(() -> { for (Observer o : observers) o.onItems(); });
        // Pulls any newer turns from the account in the background.
        catchUp();
    }

    /**
     * Your chats on the account, with the running ones marked. The caller gets
     * the rows (or the reason there are none) on the main thread.
     */
    void otherChats(OtherChats then) {
        // The cookie is captured on the main thread, because the worker must not rely on a field
        // that may change meanwhile.
        if (cookie.isEmpty()) refreshCookie();
        final String ck = cookie;
        disk.submit(() -> {
            List<LuxAccount.Row> rows = null;
            String reason = "";
            try {
                // An exception's message becomes the reason; a null message is replaced by a
                // generic line.
                rows = LuxAccount.list(base(app), ck);
            } catch (Exception e) {
                reason = e.getMessage() == null ? "WELUX could not be reached." : e.getMessage();
            }
            // Running jobs are checked only when the list itself came back.
            if (rows != null) {
                // Running jobs, asked once per server, for at most four servers.
                Set<String> serverIds = new LinkedHashSet<>();
                for (LuxAccount.Row r : rows) if (!r.serverId.isEmpty()) serverIds.add(r.serverId);
                // Job status is asked of the same server as the list.
                AssistClient jobsLink = new AssistClient(base(app), ck);
                int asked = 0;
                for (String sid : serverIds) {
                    // The counter passes 0 to 3 and breaks on the fifth server.
                    if (asked++ >= 4) break;
                    try {
                        for (AssistClient.Job j : jobsLink.jobs(sid))
                            if (j.running() && !j.chatId.isEmpty())
                                for (LuxAccount.Row r : rows)
                                    if (r.id.equals(j.chatId)) r.running = true;
                    } catch (Exception ignored) {}
                }
            }
            // Rows are null on failure, with a reason; otherwise the reason is empty.
            final List<LuxAccount.Row> out = rows;
            final String why = reason;
            // The caller always runs on the main thread.
            main.post(() -> then.on(out, why));
        });
    }

    /** What {@link #otherChats} hands back. */
    interface OtherChats {
        /**
         * Rows, or null with the reason they could not be read.
         */
        void on(List<LuxAccount.Row> rows, String reason);
    }

    /** Open a chat of your account, from this phone's copy when there is one. */
    void openAccountChat(LuxAccount.Row row) {
        // Opening a chat counts as reading it, so its seen time is recorded first.
        if (row == null) return;
        markSeen("a:" + row.id, row.updated);
        // A chat this phone already has opens from disk.
        LuxChats.Chat known = chats.localFor(row.id);
        // A local copy opens through openChat, which itself refuses while a turn runs.
        if (known != null) { openChat(known.id); return; }
        // Fetching a new chat is refused while a turn runs, and you are told why.
        if (brain.running()) {
            LuxThread.toast(app, "One moment - WELUX Bot is still working on this chat.");
            return;
        }
        if (cookie.isEmpty()) refreshCookie();
        final String ck = cookie;
        // The fetch runs on the disk thread; its result comes back to the main thread.
        disk.submit(() -> {
            JSONObject full = null;
            String why = "";
            try {
                full = LuxAccount.open(base(app), ck, row.id);
            } catch (Exception e) {
                why = e.getMessage() == null ? "WELUX could not be reached." : e.getMessage();
            }
            final JSONObject doc = full;
            final String problem = why;
            main.post(() -> {
                // A null document with no exception means the account no longer has the chat.
                if (doc == null) {
                    LuxThread.toast(app, problem.isEmpty()
                        ? "That chat is not on your account any more." : problem);
                    return;
                }
                JSONArray turns = doc.optJSONArray("turns");
                String title = doc.optString("title");
                // The server's title is used unless it is empty, then the row's; updatedAt is
                // parsed to milliseconds.
                LuxChats.Chat adopted = chats.adopted(row.id,
                    title == null || title.isEmpty() ? row.title : title, turns,
                    AssistClient.isoMillis(doc.optString("updatedAt")));
                // An empty chat is neither saved nor opened.
                if (adopted.items.length() == 0) { LuxThread.toast(app, "That chat is empty."); return; }
                // Saved before openChat, so that openChat's load can find it.
                chats.save(adopted);
                openChat(adopted.id);
            });
        });
    }

    /** Bring the open chat up to date with the account. */
    private void catchUp() {
        // The chat is captured so the later check can tell whether it was replaced meanwhile.
        LuxChats.Chat c = chat;
        // Only chats linked to an account can catch up.
        if (c == null || c.src == null || c.src.isEmpty()) return;
        if (cookie.isEmpty()) refreshCookie();
        final String ck = cookie;
        // Without a cookie there is no fetch.
        if (ck.isEmpty()) return;
        // Count and signature are taken on the main thread, before the worker starts.
        final int have = LuxAccount.turnsOf(c.history).length();
        final String mine = signature(LuxAccount.turnsOf(c.history));

        disk.submit(() -> {
            JSONObject full = null;
            // Any failure leaves the chat as it is, silently.
            try { full = LuxAccount.open(base(app), ck, c.src); } catch (Exception ignored) {}
            if (full == null) return;
            JSONArray turns = full.optJSONArray("turns");
            // Only ever take more turns, never fewer.
            if (turns == null || turns.length() < have) return;
            // The same number of turns counts only if their words changed.
            if (turns.length() == have && signature(turns).equals(mine)) return;
            final String title = full.optString("title");
            main.post(() -> {
                // Not if it was closed or replaced meanwhile.
                if (chat != c || brain.running()) return;
                // The server's turns replace both the local history and the items.
                c.history = LuxAccount.historyFrom(turns);
                c.items = LuxAccount.itemsFrom(turns);
                if (title != null && !title.trim().isEmpty()) c.title = title.trim();
                c.updated = System.currentTimeMillis();
                // The brain continues from the server's history, and the result is saved and
                // redrawn.
                brain.restore(c.history);
                saveChat();
                for (Observer o : observers) o.onItems();
            });
        });
    }

    /** What the catch-up compares: content, not just length, so an in-place rewrite shows. */
    static String signature(JSONArray turns) {
        // Each turn adds role, content length and the first 24 characters, with newlines as
        // spaces. Example: role "user" with content "Hello\nthere" gives "user:11:Hello there|".
        // Entries that are not objects are skipped.
        if (turns == null) return "";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < turns.length(); i++) {
            JSONObject t = turns.optJSONObject(i);
            if (t == null) continue;
            String content = t.optString("content");
            s.append(t.optString("role")).append(':').append(content.length()).append(':')
             .append(content.substring(0, Math.min(24, content.length())).replace('\n', ' ')).append('|');
        }
        return s.toString();
    }

    /** Write the running chat down, and to the account when signed in, off the main thread. */
    void saveChat() {
        // Read once, because chat can be swapped on the main thread. Empty chats are never
        // written.
        LuxChats.Chat c = chat;
        if (c == null || c.empty()) return;
        // Brings the brain's current history into the chat before it is frozen.
        c.history = brain.history();
        // Serialised here, so the worker never reads items that are still changing.
        final String frozen = c.toJson().toString();
        // Signed in, the chat is also saved to the account it belongs to (its src).
        if (cookie.isEmpty()) refreshCookie();
        final String ck = WeluxAccount.signedIn() ? cookie : "";
        final String base = base(app), src = c.src, title = c.title, when = AssistClient.iso(c.updated);
        final JSONArray turns = LuxAccount.turnsOf(c.history);
        disk.submit(() -> {
            // The worker rebuilds a separate Chat from the frozen text; a failed write is dropped,
            // and so is a failed account save.
            try { chats.save(LuxChats.Chat.of(new JSONObject(frozen))); }
            catch (Exception ignored) {}
            if (!ck.isEmpty()) {
                try { LuxAccount.save(base, ck, src, "", title, when, turns); }
                catch (Exception ignored) {}
            }
        });
    }

    // ---------------- the voice ----------------

    private AssistVoice voice() {
        // Built on first use.
        if (voice == null) voice = new AssistVoice(app, this);
        return voice;
    }

    /** Not signed in. */
    boolean signedOut() { return "signin".equals(accountProblem); }

    /**
     * Starts an ordinary listen.
     */
    void listen() {
        // Signed out: nothing happens.
        if (signedOut()) return;
        // Without the microphone, the front window asks for it; with no window in front, nothing
        // happens.
        if (app.checkSelfPermission("android.permission.RECORD_AUDIO")
            != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            LuxActivity p = front();
            if (p != null) p.askMicrophone();
            return;
        }
        // In live mode the ear is already open, so this only silences speech.
        if (liveOn) { shutUp(); return; }
        // Any quiet listening ends, and speech is silenced before the fresh listen.
        overhearing = false;
        shutUp();
        voice().listen(false);
    }

    /**
     * Listen in quietly. A deliberate start opens a new 30-second window;
     * otherwise it only reopens inside the current one.
     */
    void overhear(boolean deliberate)
        {
        // Refused without microphone permission, which is logged, and refused silently in live
        // mode.
        if(app.checkSelfPermission("android.permission.RECORD_AUDIO")!=android.content.pm.PackageManager.PERMISSION_GRANTED){DeviceReport.ear(app,"overhear","not opened: no microphone permission");return;}if(liveOn)return;
        // Not opened while a turn runs or speech plays.
        if (brain.running() || speaking) { DeviceReport.ear(app,"overhear","not opened: running="+brain.running()+" speaking="+speaking); return; }
        // Example: a deliberate start at t=0; a non-deliberate call at 25 s opens, one at 31 s
        // returns.
        if (deliberate) overheardSince = System.currentTimeMillis();
        else if (System.currentTimeMillis() - overheardSince > LuxOverhear.WINDOW_MS) return;
        DeviceReport.ear(app,"overhear","opening fresh="+deliberate);overhearing=true;voice().listen(false,true);
    }

    /**
     * Whether what was heard was asked of WELUX. The model gets four seconds;
     * after that, or on failure, the local guess decides.
     */
    boolean askedToMe(String words, boolean fresh) {
        // Blocks the calling thread for up to four seconds while the model is asked on its own
        // thread.
        FutureTask<Boolean> check = new FutureTask<>(() -> askAi(words, fresh));
        new Thread(check, "lux-overhear-ask").start();
        // A timeout, interruption or failure cancels the task and uses the local guess.
        try { return check.get(LuxOverhear.ASK_MS, TimeUnit.MILLISECONDS); }
        catch (Exception e) { check.cancel(true); return LuxOverhear.fallback(words); }
    }

    /**
     * A single two-message request at low effort with no tools; the app behind the press is
     * included in the question.
     */
    private boolean askAi(String words, boolean fresh) {
        try {
            JSONArray msgs = new JSONArray()
                .put(new JSONObject().put("role", "system").put("content", LuxOverhear.system()))
                .put(new JSONObject().put("role", "user")
                    .put("content", LuxOverhear.question(words, pressApp, fresh)));
            Brain.Round r = new BrainLink(base(app), cookie, language()).round(msgs, null, "low", null, null);
            // A failed round also falls back to the local guess.
            if (r.failed()) return LuxOverhear.fallback(words);
            return LuxOverhear.saysYes(r.content);
        } catch (Exception e) { return LuxOverhear.fallback(words); }
    }

    /** Listen after a press of the button. */
    void listenFromButton()
        {
        // Same sign-in and microphone checks as listen, but there is no live-mode check.
        if(signedOut())return;
        if(app.checkSelfPermission("android.permission.RECORD_AUDIO")!=android.content.pm.PackageManager.PERMISSION_GRANTED){LuxActivity p=front();if(p!=null)p.askMicrophone();return;}
        // Quiet listening ends and speech is silenced first.
        overhearing=false;shutUp();voice().listen(true,true);
    }

    /**
     * Asks the voice to finish the listen, unlike cancelListening. Does nothing if no voice exists
     * yet.
     */
    void stopListening() { AssistVoice v = voice; if (v != null) v.finish(); }

    /** Stop listening without sending what was heard. */
    void cancelListening() {
        // Flags are cleared here rather than waiting for a voice callback.
        overhearing = false;
        AssistVoice v = voice; if (v != null) v.stopListening();
        listening = false;
        main.post(() -> { for (Observer o : observers) o.onListening(false); });
    }

    /**
     * Clears the reading flag and silences both the GPU voice and the standard voice, each only if
     * it exists.
     */
    void shutUp() {
        reading = false;
        LiveGpu g=gpu;if(g!=null)g.hush();
        AssistVoice v = voice; if (v != null) v.shutUp();
    }

    /**
     * The flag is set on the calling thread; observers hear of it on the main thread.
     */
    @Override public void onListening() { listening = true;
        main.post(() -> { for (Observer o : observers) o.onListening(true); }); }

    /**
     * Microphone level, passed on to observers.
     */
    @Override public void onLevel(float level) {
        main.post(() -> { for (Observer o : observers) o.onLevel(level); }); }

    // ---- Voice ----

    @Override public void onHeard(String words, boolean finalPiece) {
        // A final piece ends listening before observers see the words.
        main.post(() -> {
            if (finalPiece) { listening = false;
                for (Observer o : observers) o.onListening(false); }
            for (Observer o : observers) o.onHeard(words, finalPiece);
        });
    }

    /**
     * Silence ends both the listen and any quiet listening.
     */
    @Override public void onSilence() {
        listening = false;
        overhearing = false;
        main.post(() -> { for (Observer o : observers) o.onListening(false); });
    }

    /**
     * Nothing said ends the listen the same way silence does.
     */
    @Override public void onNothingSaid() {
        listening = false;
        overhearing = false;
        main.post(() -> { for (Observer o : observers) o.onListening(false); });
    }

    /** The hearing failed. */
    @Override public void onHearFailed(String reason) {
        // Only listening is cleared; the overhearing flag is left as it is.
        listening = false;
        main.post(() -> {
            for (Observer o : observers) {
                o.onListening(false);
                o.onHeard("", true);   // clear any half-written words off the screen
            }
        });
    }

    /**
     * The live ear is told when the voice is playing, and the reading flag ends with the speech.
     */
    @Override public void onSpeaking(boolean talking) {
        speaking = talking;
        LuxEar ear=liveEar;if(ear!=null)ear.talkingOver(talking);
        if (!talking) reading = false;
        main.post(() -> { for (Observer o : observers) o.onSpeaking(talking); });
    }

    // ---- Reasoning ----

    /** Say a line aloud, unless the GPU voice is on. */
    @Override public void speak(String line) {
        // The GPU voice speaks for itself. AssistTalk.spoken prepares the line, and an empty
        // result says nothing.
        if (gpuOn) return;
        String spoken=com.calvatro.app.AssistTalk.spoken(line);
        if(!spoken.isEmpty())voice().say(spoken);
    }

    /** Read an answer aloud, because you asked the screen to. */
    void readAloud(String line) {
        // Unlike speak, this runs even while the GPU voice is on, and it sets reading until speech
        // stops.
        String spoken=com.calvatro.app.AssistTalk.spoken(line);
        if(spoken.isEmpty())return;
        reading = true;
        voice().read(spoken);
    }

    /** True while an answer is being read aloud. */
    boolean readingAloud() { return reading; }

    /** Stop reading. */
    void stopReading() { shutUp(); }

    /** Whether the window has stepped aside. */
    boolean steppedAside() { return aside; }

    // ---------------- Live: talking for as long as you keep talking ----------------

    void startLive() {
        // Starts live mode: ignored when it is already on or when signed out.
        if(liveOn||signedOut())return;
        // Without the microphone, the front window asks for it and live mode does not start.
        if(app.checkSelfPermission("android.permission.RECORD_AUDIO")!=android.content.pm.PackageManager.PERMISSION_GRANTED){
            LuxActivity p=front();if(p!=null)p.askMicrophone();return;
        }
        if(cookie.isEmpty())refreshCookie();
        // liveOn is set before cancelListening, and any ordinary listen is stopped so that only
        // the live ear uses the microphone.
        liveOn=true;liveFailures=0;liveActiveAt=System.currentTimeMillis();overhearing=false;cancelListening();
        // Routes audio as a call for as long as live mode lasts.
        callAudio(true);
        // The voice is switched to call and live output, and the microphone service starts.
        voice().forCall(true);voice().liveVoice(true);LiveMicService.start(app);
        (liveEar=new LuxEar(app,liveBack)).live(true);
        DeviceReport.ear(app,"live","on running="+brain.running());
        for(Observer o:observers)o.onLiveMode(true);
        // The greeting starts before the ear opens; openLiveEar tells the ear the voice is
        // talking.
        voice().say(LiveTalk.hello(brain.running()));
        openLiveEar();
        // Removing first keeps a second idle loop from stacking on the first.
        main.removeCallbacks(liveIdle);main.postDelayed(liveIdle,10000);
        // The GPU voice is tried in the background; the standard ear serves until it connects.
        gpuBegin();
    }

    /**
     * Ends live mode; it is ignored when live mode is already off.
     */
    void endLive(boolean byNotification) {
        // liveOn is cleared first so queued callbacks return early, then the idle loop and the GPU
        // loop stop.
        if(!liveOn)return;liveOn=false;main.removeCallbacks(liveIdle);gpuEnd();
        // The ear closes, the microphone service stops and the audio route is restored.
        LuxEar ear=liveEar;liveEar=null;if(ear!=null)ear.close();LiveMicService.stop(app);voice().forCall(false);voice().liveVoice(false);callAudio(false);listening=false;
        DeviceReport.ear(app,"live","off"+(byNotification?" (notification)":""));
        // Observers learn on the main thread that listening and live mode have ended.
        main.post(()->{for(Observer o:observers){o.onListening(false);o.onLiveMode(false);}});
    }

    /**
     * Opens only while live mode is on and an ear exists.
     */
    private void openLiveEar() {
        LuxEar ear=liveEar;if(!liveOn||ear==null)return;
        // Tells the ear whether speech is playing before it opens.
        ear.talkingOver(speaking||voice().talking());
        ear.open(false,LiveTalk.END_SILENCE_MS,0,LuxEar.MAX_UTTERANCE_MS);
    }

    /**
     * Handles a phrase heard in live mode.
     */
    private void liveHeard(String s) {
        String words=s==null?"":s.trim();
        // An empty phrase just reopens the ear.
        if(words.isEmpty()){openLiveEarIfIdle();return;}
        liveActiveAt=System.currentTimeMillis();
        // LiveTalk.route picks what the words mean from the words and whether a turn runs.
        boolean busy=brain.running();LiveTalk.Route route=LiveTalk.route(words,busy);
        DeviceReport.ear(app,"live-heard",route+" running="+busy+" chars="+words.length());
        for(Observer o:observers)o.onHeard(words,false);
        switch(route){
            // After endLive the voice can still say goodbye, because only its call and live modes
            // were switched off.
            case END:endLive(false);voice().say(LiveTalk.goodbye(busy));break;
            case QUIET:shutUp();break;
            // The words show as a bubble inside the turn, the turn stops and the stop is confirmed
            // aloud.
            case STOP:addMid(words);stopTurn();voice().say("Okay, I've stopped.");break;
            // Answered by a separate quick request, leaving the running turn undisturbed.
            case STATUS:addMid(words);answerStatus(words);break;
            default:
                // A new turn. voiceTurn is forced true after send, so live answers are spoken
                // whatever the speak setting says.
                send(words,words,null,null,true);voiceTurn=true;break;
        }
        // Reopens the ear unless it is already listening.
        openLiveEarIfIdle();
    }

    private void openLiveEarIfIdle() {
        if(liveOn&&liveEar!=null&&!liveEar.listening())openLiveEar();
    }

    /**
     * The bubble is marked mid, so requestStartedAt skips it.
     */
    private void addMid(String words) {
        JSONObject m=item("you",words);try{m.put("mid",true);}catch(Exception ignored){}addItem(m);
    }

    /**
     * Answers a live "how is it going" question.
     */
    private void answerStatus(String words) {
        JSONArray snapshot;
        // Items are copied through their JSON text, so the worker never reads a list that is still
        // changing.
        try{snapshot=new JSONArray(chat.items.toString());}catch(Exception ignored){return;}
        // started comes from the newest "you" item that is not mid-turn.
        long asked=System.currentTimeMillis(),started=requestStartedAt(snapshot);
        // The live text and the cookie are captured on the main thread for the worker.
        String summary=LiveTalk.progress(snapshot,started,asked),conversation=live,token=cookie;
        new Thread(()->{
            FutureTask<String> task=new FutureTask<>(()->{
                JSONArray m=new JSONArray()
                    .put(new JSONObject().put("role","system").put("content",LiveTalk.statusSystem()))
                    .put(new JSONObject().put("role","user").put("content",LiveTalk.statusUser(words,summary,conversation)));
                // A low-effort request with no tools; a failed round gives null.
                Brain.Round r=new BrainLink(base(app),token,language()).round(m,null,"low",null,null);
                return r.failed()?null:r.content;
            });
            new Thread(task,"lux-live-status-ask").start();
            // Waits LiveTalk.STATUS_MS; a late or failed answer cancels the task.
            String model=null;try{model=task.get(LiveTalk.STATUS_MS,TimeUnit.MILLISECONDS);}
            catch(Exception late){task.cancel(true);}
            // A null or blank model reply falls back to the local progress summary, which is then
            // prepared for speech.
            String answer=com.calvatro.app.AssistTalk.spoken((model==null||model.trim().isEmpty()?LiveTalk.fallbackStatus(snapshot,started,System.currentTimeMillis()):model).trim());
            main.post(()->{
                // On the main thread the answer is added, current speech is silenced and the
                // answer is spoken.
                addItem(item("say",answer));shutUp();voice().say(answer);
            });
        },"lux-live-status").start();
    }

    /**
     * Returns the "at" of the newest "you" item that is not mid-turn, or 0 when there is none.
     * Example: [you at 100, mid you at 200] gives 100.
     */
    private static long requestStartedAt(JSONArray items){
        for(int i=items.length()-1;i>=0;i--){JSONObject it=items.optJSONObject(i);if(it!=null&&"you".equals(it.optString("k"))&&!it.optBoolean("mid"))return it.optLong("at",0);}
        return 0;
    }

    /**
     * Switches audio into or out of a call-style route.
     */
    private void callAudio(boolean starting) {
        try{
            AudioManager am=(AudioManager)app.getSystemService(Context.AUDIO_SERVICE);if(am==null)return;
            if(starting){
                // The previous mode is saved for the restore.
                liveModeBefore=am.getMode();am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                // On API 31 and up, the first headset-type device found is preferred, with the
                // built-in speaker as the fallback.
                if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.S){
                    AudioDeviceInfo spoken=null,fallback=null;for(AudioDeviceInfo d:am.getAvailableCommunicationDevices()){
                        int t=d.getType();if(t==AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)fallback=d;else if(spoken==null&&(t==AudioDeviceInfo.TYPE_BLUETOOTH_SCO||t==AudioDeviceInfo.TYPE_BLE_HEADSET||t==AudioDeviceInfo.TYPE_WIRED_HEADSET||t==AudioDeviceInfo.TYPE_USB_HEADSET))spoken=d;
                    }if(spoken==null)spoken=fallback;if(spoken!=null)am.setCommunicationDevice(spoken);
                    DeviceReport.ear(app,"live","audio route "+(spoken==null?"default":String.valueOf(spoken.getType())));
                }else am.setSpeakerphoneOn(!am.isWiredHeadsetOn()&&!am.isBluetoothScoOn());
            }else{
                // Undo: the device choice or speakerphone is cleared, then the saved mode is
                // restored.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S)am.clearCommunicationDevice();else am.setSpeakerphoneOn(false);
                // With no saved mode, MODE_NORMAL is used. Any exception above is only logged.
                am.setMode(liveModeBefore>=0?liveModeBefore:AudioManager.MODE_NORMAL);liveModeBefore=-1;
            }
        }catch(Exception e){DeviceReport.ear(app,"live","audio mode failed: "+e.getClass().getSimpleName());}
    }

    /**
     * Polls the server for the GPU voice.
     */
    private void gpuBegin(){
        gpuWanted=true;gpuStarting=true;gpuReconnects=0;
        // Captured at start; if it is empty, each call reads the current cookie instead.
        final String token=cookie;
        new Thread(()->{
            String failure="";boolean announced=false;String op="start";
            // Runs while live mode is on and the GPU is wanted; gpuEnd clears gpuWanted so the
            // loop ends at its next check.
            while(liveOn&&gpuWanted){
                LiveTalk.GpuState state=gpuCall(op,token.isEmpty()?cookie:token);
                // Ready or failed ends the starting phase; liveActiveAt is reset so the wait does
                // not count toward idling.
                if(state.ready()||"failed".equals(state.state)){if(gpuStarting)liveActiveAt=System.currentTimeMillis();gpuStarting=false;}
                // Switches only when ready, nothing is connected or connecting, and fewer than 3
                // drops have happened; polling then turns into heartbeats.
                if(state.ready()&&!gpuOn&&gpu==null&&gpuReconnects<3){final String ws=state.ws;main.post(()->switchToGpu(ws));op="heartbeat";}
                else if(state.starting()&&!announced){announced=true;DeviceReport.ear(app,"gpu","starting eta="+state.etaS);op="heartbeat";}
                else if("failed".equals(state.state)&&!state.message.equals(failure)){failure=state.message;DeviceReport.ear(app,"gpu","unavailable: "+state.message);op="off".equals(state.state)||state.message.isEmpty()?"start":"heartbeat";}
                else op="off".equals(state.state)?"start":"heartbeat";
                // Sleeps the heartbeat interval while connected and the poll interval otherwise;
                // an interrupt ends the thread.
                try{Thread.sleep(gpuOn?com.calvatro.app.LiveTalk.GPU_HEARTBEAT_MS:com.calvatro.app.LiveTalk.GPU_POLL_MS);}catch(InterruptedException ignored){return;}
            }
        },"lux-live-gpu").start();
    }

    /**
     * POSTs "{}" to base(app) at live-gpu/op, with an 8 s connect and 60 s read timeout.
     */
    private LiveTalk.GpuState gpuCall(String op,String token){
        try{
            HttpURLConnection c=(HttpURLConnection)new URL(base(app)+"/live-gpu/"+op).openConnection();try{
                c.setRequestMethod("POST");c.setConnectTimeout(8000);c.setReadTimeout(60000);c.setDoOutput(true);
                c.setRequestProperty("User-Agent","WELUX-Android-Assistant");c.setRequestProperty("Content-Type","application/json");
                if(token!=null&&!token.isEmpty())c.setRequestProperty("Cookie",token);
                // The fixed length 2 matches the two bytes of "{}".
                c.setFixedLengthStreamingMode(2);c.getOutputStream().write("{}".getBytes());
                // Status 400 and above is read from the error stream; a null stream becomes an
                // empty body.
                int code=c.getResponseCode();InputStream s=code>=400?c.getErrorStream():c.getInputStream();
                return LiveTalk.gpuState(code,s==null?"":new String(readAll(s),"UTF-8"));
            }finally{c.disconnect();}
        }catch(Exception e){return LiveTalk.gpuState(0,null);}
    }

    /**
     * Reads until read returns 0 or less.
     */
    private static byte[] readAll(InputStream s)throws IOException{ByteArrayOutputStream o=new ByteArrayOutputStream();byte[] b=new byte[8192];int n;while((n=s.read(b))>0)o.write(b,0,n);return o.toByteArray();}

    /**
     * Ignored once live mode has ended or a GPU voice exists; the standard ear closes and speech
     * stops before the GPU voice starts with the current prompt.
     */
    private void switchToGpu(String ws){
        if(!liveOn||gpu!=null)return;DeviceReport.ear(app,"gpu","switching to the instant voice");
        LuxEar ear=liveEar;liveEar=null;if(ear!=null)ear.close();shutUp();gpu=new LiveGpu(app,gpuBack);gpu.start(ws,gpuPrompt());
    }

    /**
     * gpu is read into active before it is cleared, so the right connection is the one closed.
     */
    private void gpuEnd(){gpuWanted=false;gpuStarting=false;LiveGpu active=gpu;gpu=null;gpuOn=false;if(active!=null)active.close();}

    /**
     * The status is included only when a request start time exists.
     */
    private String gpuPrompt(){
        JSONArray snapshot;try{snapshot=new JSONArray(chat.items.toString());}catch(Exception ignored){snapshot=new JSONArray();}
        long started=requestStartedAt(snapshot);String status=started>0?LiveTalk.voiceProgress(snapshot,started,System.currentTimeMillis()):"";
        return LiveTalk.gpuPrompt(status,brain.running());
    }

    /**
     * Only while connected.
     */
    private void pushGpuPrompt(){
        final LiveGpu active=gpu;if(!gpuOn||active==null)return;long now=System.currentTimeMillis();
        // Example: last push at 10,000 and a call at 10,600 schedule a push in 900 ms, replacing
        // any push already waiting.
        if(now-gpuPromptAt<1500){main.removeCallbacks(gpuPromptLater);main.postDelayed(gpuPromptLater,1500-(now-gpuPromptAt));return;}
        gpuPromptAt=now;active.instructions(gpuPrompt());
    }

    /**
     * Sent only while connected and only for non-blank text.
     */
    private void gpuSay(String text){final LiveGpu active=gpu;if(gpuOn&&active!=null&&text!=null&&!text.trim().isEmpty())active.say(text);}

    // ---------------- the brain speaks ----------------

    @Override public void onState(String s) {
        // Runs on the main thread.
        main.post(() -> {
            // Entering thinking from another state starts a new turn, so the streamed speech
            // restarts from zero.
            if ("thinking".equals(s) && !"thinking".equals(state)) spokenLive = "";
            state = s;
            for (Observer o : observers) o.onState(s);
            LuxPill.state(s);
        });
    }

    @Override public void onSaying(String partial) {
        // Runs on the main thread.
        main.post(() -> {
            live = partial;
            for (Observer o : observers) o.onLive(partial);
            LuxPill.say(partial);
            // Streamed sentences are spoken only in voice turns without the GPU voice.
            if (voiceTurn && !gpuOn) {
                com.calvatro.app.AssistTalk.Draft draft=
                    com.calvatro.app.AssistTalk.newSentences(spokenLive, partial);
                // draft.through is the offset through which the new sentences run.
                if(draft.through>0&&!draft.sentences.isEmpty()){
                    // The spoken prefix advances so those sentences are never spoken twice.
                    spokenLive=partial.substring(0,draft.through);
                    for(String sentence:draft.sentences)voice().say(sentence);
                }
            }
        });
    }

    @Override public void onNarrated(String words) {
        // Runs on the main thread.
        main.post(() -> {
            // The GPU voice gets the first two sentences and fresh instructions.
            if(gpuOn){gpuSay(LiveTalk.firstSentences(words,2,false));pushGpuPrompt();}
            // Speaks only what streaming did not cover, and resets spokenLive.
            sayRest(words);
            live = "";
            addItem(item("say", words));
            for (Observer o : observers) o.onLive("");
            LuxPill.say(words);
        });
    }

    @Override public void onStep(Brain.Step step) {
        final String status = step.status, result = step.result;
        // Runs on the main thread.
        main.post(() -> {
            // Finds the step's card by id, newest first.
            int at = -1;
            for (int i = chat.items.length() - 1; i >= 0; i--) {
                JSONObject it = chat.items.optJSONObject(i);
                if (it != null && "step".equals(it.optString("k")) && step.id.equals(it.optString("id"))) { at = i; break; }
            }
            try {
                // An unknown id adds a card; a known one updates its status and result in place.
                if (at < 0) addItem(item("step", step.label).put("id", step.id).put("n", step.name).put("s", status));
                else { chat.items.getJSONObject(at).put("s", status).put("r", result); notifyItem(at); }
            } catch (Exception ignored) {}
            LuxPill.step(step.label, status);
            // Keeps the GPU instructions in step with progress.
            pushGpuPrompt();
        });
    }
    /**
     * No id: -1 stores no qid, so openQuestion judges the card only by "done".
     */
    @Override public void onQuestion(String question, List<String> options) { onQuestionAsked(-1, question, options); }

    @Override public void onQuestionAsked(long id, String question, List<String> options) {
        // Runs on the main thread.
        main.post(() -> {
            JSONObject q = item("ask", question);
            // qid is stored only for positive ids.
            try { q.put("o", new JSONArray(options)); if (id > 0) q.put("qid", id); } catch (Exception ignored) {}
            addItem(q);
            // The GPU voice asks it when connected; otherwise it is spoken in voice turns.
            if (gpuOn) gpuSay(question);
            else if (voiceTurn) speak(question);
            // Bring the window back so the question can be answered.
            if (front() == null || aside) bringBack();
        });
    }

    @Override public void onQuestionTapped(long id, String question, List<String> options) {
        // Runs on the main thread.
        main.post(() -> {
            JSONObject q = item("ask", question);
            try {
                // The tap flag makes send skip this card; it is answered through answerTapped.
                q.put("o", new JSONArray(options)).put("tap", true).put("qid", id);
            } catch (Exception ignored) {}
            addItem(q);
            if (gpuOn) gpuSay(question); else if (voiceTurn) speak(question);
            if (front() == null || aside) bringBack();
        });
    }

    /** Asked and unanswered. */
    boolean waitingFor(long id) { return brain.waitingFor(id); }

    /**
     * Newest "ask" card with this qid, or -1.
     */
    private int questionCard(long id) {
        for (int i = chat.items.length() - 1; i >= 0; i--) {
            JSONObject it = chat.items.optJSONObject(i);
            if (it != null && "ask".equals(it.optString("k")) && it.optLong("qid", -1) == id) return i;
        }
        return -1;
    }

    /** Answer a tap question. The card shows the answer once the brain takes it. */
    void answerTapped(long id, String text) {
        // Only tap cards can be answered this way.
        int at = questionCard(id);
        if (at < 0 || !chat.items.optJSONObject(at).optBoolean("tap")) return;
        // The card is marked only when the brain accepts the answer.
        if (brain.answerTapped(id, text)) {
            try { chat.items.getJSONObject(at).put("done", text); } catch (Exception ignored) {}
            notifyItem(at);
        }
    }

    @Override public void onQuestionClosed(long id, String answer) {
        // Runs on the main thread.
        main.post(() -> {
            int card = questionCard(id);
            if (card < 0) return;
            JSONObject it = chat.items.optJSONObject(card);
            // A question you already answered keeps your reply; only an
            // unanswered one learns that it ended without a word.
            if (it == null || !it.optString("done").isEmpty()) return;
            // A null answer is shown as "No answer".
            try { it.put("done", answer == null ? "No answer" : answer); } catch (Exception ignored) {}
            notifyItem(card);
        });
    }

    @Override public void onAnswer(String words) {
        // Runs on the main thread.
        main.post(() -> {
            // The GPU voice gets the first three sentences and fresh instructions.
            if(gpuOn){gpuSay(LiveTalk.firstSentences(words,3,true));pushGpuPrompt();}
            sayRest(words);
            live = "";
            // Kept for the end-of-turn notification.
            lastSaid = words;
            addItem(item("answer", words));
            for (Observer o : observers) o.onLive("");
            LuxPill.answer(words);
        });
    }

    @Override public void onFailed(String kind, String message) {
        // Runs on the main thread.
        main.post(() -> {
            JSONObject turn = item("error", message);
            // The failure kind is stored as the card's code.
            try { turn.put("code", kind); } catch (Exception ignored) {}
            addItem(turn);
            live = "";
            lastSaid = message;
            lastFailed = true;
            for (Observer o : observers) o.onLive(""); 
            // speak does nothing while the GPU voice is on.
            if (voiceTurn) speak(message);
            LuxPill.answer(message);
        });
    }

    /**
     * Stored on the calling thread; observers run on the main thread.
     */
    @Override public void onBalance(double cents) {
        balanceCents = cents;
        main.post(() -> { for (Observer o : observers) o.onAccount(); });
    }

    @Override public void onTurnEnd() {
        // Runs on the main thread.
        main.post(() -> {
            pushGpuPrompt();
            chat.updated = System.currentTimeMillis();
            saveChat();
            // Visibility comes from the "app_visible" flag in JobWatchWorker's prefs, which is off
            // when absent.
            boolean watching = JobWatchWorker.prefs(app).getBoolean("app_visible", false);
            // A notification only when the app is not visible.
            if (!watching) tellFinished(lastSaid, lastFailed);
            // Visible: the reply is seen now. Otherwise the chat stays unread.
            if (watching) markSeen("p:" + chat.id, chat.updated);
            else seenAt("p:" + chat.id, 1);
            // Reset for the next turn.
            lastSaid = "";
            lastFailed = false;
            // Nothing in front and no pill showing: take the switch down.
            if (front() == null && !LuxPill.showing())
                try { WeluxServiceSwitch.down(app); } catch (Exception ignored) {}
        });
    }

    /** Speak whatever part of a line the streamed sentences did not already cover. */
    private void sayRest(String finalLine) {
        // Only voice turns, and only for a non-null line.
        if (!voiceTurn || finalLine == null) return;
        String rest=com.calvatro.app.AssistTalk.remaining(spokenLive,finalLine);
        spokenLive = "";
        if(!rest.trim().isEmpty())speak(rest);
    }

    // ---------------- the record ----------------

    static JSONObject item(String kind, String text) {
        // Fields: kind k, text t (a null text becomes empty) and time at; a failure gives an empty
        // object.
        try {
            return new JSONObject().put("k", kind).put("t", text == null ? "" : text)
                .put("at", System.currentTimeMillis());
        } catch (Exception e) { return new JSONObject(); }
    }

    /**
     * Observers are called on the calling thread with the new last index.
     */
    void addItem(JSONObject it) {
        chat.items.put(it);
        int at = chat.items.length() - 1;
        for (Observer o : observers) o.onItem(at);
    }

    /**
     * Tells observers that the item at this index changed in place.
     */
    void notifyItem(int at) { for (Observer o : observers) o.onItem(at); }


    // ---------------- host ----------------

    private String systemPrompt() {
        // Built fresh for every brain round, because it is passed as a method reference.
        com.calvatro.app.LuxPrompt.Facts f = new com.calvatro.app.LuxPrompt.Facts();
        f.owner = owner;
        f.phone = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
        f.android = android.os.Build.VERSION.RELEASE;
        f.language = language();
        f.voice = voiceTurn;
        // promptFact gives a code; 1 to 4 set one flag each, and any other value leaves all four
        // false.
        int view = WeluxServiceSwitch.promptFact(
            WeluxServiceSwitch.shown(app), !WeluxServiceSwitch.skillOff(),
            WeluxServiceSwitch.comesByItself(app), WeluxServiceSwitch.heldOff(app));
        f.screenAccess    = (view == 1);
        f.screenStopped   = (view == 2);
        f.screenSkillOff  = (view == 3);
        f.screenHeld      = (view == 4);
        // A protected press is reported only until something has been done.
        f.screenProtected = pressProtected && !acted;
        f.notificationAccess = WeluxNotifications.allowed(app);
        // The press screen, only while nothing has been done since the press.
        ScreenMap pm = pressMap; // one read
        if (pm != null && !acted) {
            f.screen = pm.describe(90);
            f.screenApp = pressApp;
        }
        // Adds the Studio catalog, the allowed servers and the home-skill state.
        f.catalog = Studio.get(app).catalog();
        f.allowedServers = ServerGate.allowedNames(app);
        f.home = WeluxHome.installed(app);
        // homeMissing is filled only when home is not installed.
        if (!f.home) f.homeMissing = WeluxHome.missing(app);
        f.homeOff = !AssistSkills.on("welux_home");
        return com.calvatro.app.LuxPrompt.build(f);
    }

    @Override public Context context() { return app; }
    @Override public String owner() { return owner; }

    /**
     * Blocks the caller until the main thread has moved the window aside, up to 3 s, then waits
     * 350 ms more. Called on the main thread, the posted work cannot run before the wait times
     * out.
     */
    @Override public void stepAside() {
        // Already aside: returns at once.
        if (aside) return;
        CountDownLatch laid = new CountDownLatch(1);
        main.post(() -> {
            try {
                LuxActivity a = front();
                aside = true;
                if (a != null) a.stepAside();
                // The pill shows the assistant is still working.
                LuxPill.show(app, this);
                try { WeluxServiceSwitch.pillUp(app); } catch (Exception ignored) {}
            } finally { laid.countDown(); }
        });
        try {
            laid.await(3, TimeUnit.SECONDS);
            Thread.sleep(350); // let it actually leave the screen
        } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    /**
     * Posts the end-of-turn result as a notification.
     */
    private void tellFinished(String words, boolean failed) {
        try {
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // The channel is ensured on every call.
            WeluxNative.channel(app, "welux-results", "WELUX Bot replies", NotificationManager.IMPORTANCE_HIGH, "A message or a finished job");
            String body = JobWatch.oneLine(words);
            // An empty one-line body is replaced with a prompt to open the app.
            if (body.isEmpty()) body = "Open WELUX Bot to read the answer.";
            Intent open = new Intent(app, LuxActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtra("lux_back", true);
            // Request code 3, updated in place and immutable.
            PendingIntent pi = PendingIntent.getActivity(app, 3, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The channel id applies only from API 26.
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(app, "welux-results") : new Notification.Builder(app);
            b.setSmallIcon(R.drawable.ic_stat_welux)
             .setContentTitle(failed ? "WELUX Bot hit a problem" : "WELUX Bot has finished")
             .setContentText(body)
             .setStyle(new Notification.BigTextStyle().bigText(body))
             .setAutoCancel(true).setContentIntent(pi)
             // Stamped with the time it arrived.
             .setWhen(System.currentTimeMillis()).setShowWhen(true);
            // A fixed tag and id 0, so a newer result replaces the previous notification. Any
            // failure is swallowed.
            nm.notify("welux-assistant", 0, b.build());
        } catch (Throwable ignored) {}
    }

    /**
     * Starts the activity from the application context, reusing and reordering an existing window.
     */
    void bringBack() {
        main.post(() -> {
            try {
                Intent i = new Intent(app, LuxActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    .putExtra("lux_back", true);
                app.startActivity(i);
            } catch (Exception ignored) {}
        });
    }

    // ---------------- Skill Studio ----------------

    @Override public ScreenMap pressMap() { return pressMap; }
    @Override public boolean pressProtected() { return pressProtected; }
    @Override public Bitmap pressShot() { return pressShot; }

    /**
     * Whether something was done since the press; systemPrompt checks it before sending the press
     * map.
     */
    @Override public boolean actedSincePress() { return acted; }
    /**
     * Marks the press as used, so it leaves the prompt.
     */
    @Override public void noteActed() { acted = true; }

    /** Add an app card to the chat. */
    @Override public void showApp(com.calvatro.app.Studio.App app) {
        // Runs on the main thread.
        main.post(() -> {
            JSONObject it = item("app", app.name);
            try {
                it.put("id", app.id).put("e", app.emoji).put("d", app.description);
            } catch (Exception ignored) {}
            // The app card is added, and the window is brought back when it is not showing.
            addItem(it);
            if (front() == null || aside) bringBack();
        });
    }

    /**
     * The current cookie header.
     */
    @Override public String cookie() { return cookie; }

    /**
     * Ask for a permission and wait up to 90 seconds for the answer. Blocks the
     * caller. Returns false if it was not granted.
     */
    @Override public boolean permission(String perm) {
        // Already granted: true at once, with no waiting.
        if (app.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED) return true;
        // Stored so that permissionAnswered can release this wait.
        CountDownLatch wait = permissionWait = new CountDownLatch(1);
        main.post(() -> {
            LuxActivity p = front();
            // A front window that is not aside asks directly; otherwise the activity is launched
            // with the permission to ask for.
            if (p != null && !aside) { p.askPermission(perm); return; }
            // No window in front: bring the app up to ask.
            Intent up = new Intent(app, LuxActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .putExtra("lux_back", true).putExtra("lux_permission", perm);
            app.startActivity(up);
        });
        // The result is read from the system afterwards, so a grant made after a timeout still
        // counts.
        try { wait.await(90, TimeUnit.SECONDS); }
        catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        permissionWait = null;
        return app.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    /** You answered. Wake whoever is waiting in {@link #permission}. */
    void permissionAnswered() {
        // Does nothing when no request is waiting.
        CountDownLatch w = permissionWait;
        if (w != null) w.countDown();
    }

    /**
     * Example: "en-US", or just "en" when the locale has no country.
     */
    @Override public String language() {
        Locale l = Locale.getDefault();
        String c = l.getCountry();
        return l.getLanguage() + (c.isEmpty() ? "" : "-" + c);
    }

    /**
     * Every method defaults to a no-op, so observers override only what they need.
     */
    static interface Observer {
        default void onState(String state) {}
        default void onLive(String words) {}
        default void onItem(int at) {}
        default void onItems() {}
        default void onPress() {}
        default void onListening(boolean listening) {}
        default void onLevel(float level) {}
        default void onSpeaking(boolean speaking) {}
        default void onButtonHold(boolean down) {}
        default void onHeard(String words, boolean finalPiece) {}
        default void onLiveMode(boolean active) {}
        default void onAccount() {}
    }

    // ---------------- account ----------------

    /** Who is signed in, and whether there is credit left. */
    void refreshAccount() {
        // On failure, owner and balance keep their old values and only accountProblem changes;
        // "signin" makes signedOut true.
        refreshCookie();
        final String ck = cookie;
        disk.submit(() -> {
            // Runs on the disk thread, so it is queued behind any pending save.
            BrainLink.Account acct = new BrainLink(base(app), ck, language()).account();
            if (acct.ok) { owner = acct.name; balanceCents = acct.balanceCents; accountProblem = ""; }
            else accountProblem = acct.error;
            // Observers learn of the new account state on the main thread.
            main.post(() -> { for (Observer o : observers) o.onAccount(); });
        });
    }

    /**
     * Real panel metrics; on failure, the resource display metrics are used instead.
     */
    int[] screenSize() {
        DisplayMetrics m = new DisplayMetrics();
        // The whole panel, navigation bar included.
        try {
            ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getRealMetrics(m);
        } catch (Exception e) { m = app.getResources().getDisplayMetrics(); }
        // Width and height in pixels.
        return new int[] { m.widthPixels, m.heightPixels };
    }

    /** The app's name, or nothing worth showing. */
    String appLabel(String pkg) {
        // Empty for an empty package or a failed lookup, such as an app that is not installed.
        if (pkg == null || pkg.isEmpty()) return "";
        try {
            PackageManager pm = app.getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
        } catch (Exception e) { return ""; }
    }

}
