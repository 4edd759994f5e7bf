/*
 * Exercises the longer-running jobs LuxSession starts from the app window, using a fake microphone
 * that feeds 20 ms frames, loud only while talkingUntil lies ahead. say pairs that loudness with a
 * new stub serving the words for the recogniser, so speech can drive Live, listening in and the
 * idle listen timeout. Other tests cover account chats listed with a running job marked, the
 * capsule and bubble around an app opened by a tool, and refusing a WELUX Home provider signed
 * with another key. Every stub and the audio source are released after each test.
 */
package com.calvatro.app;

import static com.calvatro.app.Views.all;
import static com.calvatro.app.Views.idle;
import static com.calvatro.app.Views.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import welux.WeluxStub;

/** The session's jobs begun from the app window: Live, listening in, account chats, the capsule, WELUX Home. */
@RunWith(RobolectricTestRunner.class)
public class LuxSessionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each say adds a stub here, so one test can hold several; stop shuts all of them down.
     */
    private final List<WeluxStub> stubs = new ArrayList<>();
    private WeluxAppActivity window;
    private LuxSession session;
    /** The microphone: quiet, or a steady voice until this time. */
    private volatile long talkingUntil;

    @Before
    public void start() throws Exception {
        serve("");
        // 20 ms frames at the pace a microphone gives them.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Each read blocks for one 20 ms frame and fills every requested sample with 12000
            // while talking, else 0; an interrupt ends the read with zero samples.
            @Override public int readInShortArray(short[] into, int at, int size, boolean blocking) {
                try { Thread.sleep(20); } catch (InterruptedException e) { return 0; }
                short level = (short) (System.currentTimeMillis() < talkingUntil ? 12000 : 0);
                for (int i = 0; i < size; i++) into[at + i] = level;
                return size;
            }
        });
        // The session is one per process; each test starts it afresh on its own application.
        Views.newProcess(LuxSession.class);
    }

    @After
    public void stop() {
        // session is only set by open, so tests that never open the window skip endLive.
        if (session != null) session.endLive(false);
        for (WeluxStub s : stubs) s.stop();
        // Static state, the screen access and the audio source, is cleared here so it does not
        // carry into the next test.
        WeluxScreenAccess.letGo();
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void liveSendsARequestStopsTheTurnOnStopAndEndsOnGoodbye() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        open();
        find("Live").performClick();
        // Tapping Live turns it on and starts LiveMicService straight away.
        assertTrue(session.liveOn);
        assertTrue(started(LiveMicService.class));
        // Spoken through the fake microphone, the tool call asks a question, and the turn stays
        // running while it waits for the answer.
        say("ask_user {\"question\":\"Which colour?\",\"options\":[\"Red\",\"Blue\"]}");
        until(() -> shows("Which colour?"));
        assertTrue(session.brain.running());
        // Saying stop ends the running turn; goodbye then ends Live, brings the Live button back
        // and stops the microphone service.
        say("stop");
        until(() -> !session.brain.running());
        say("goodbye");
        until(() -> !session.liveOn);
        assertNotNull(find("Live"));
        assertEquals(LiveMicService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The stand-in's instant voice is off: Live heard everything through the phone's own ear and voice.
        assertFalse(session.gpuOn);
    }

    @Test
    public void listeningInSendsOnlyWordsMeantForTheAssistant() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        LuxSession.settings(app).edit().putBoolean(LuxSession.KEY_OVERHEAR, true).commit();
        open();
        // Listening in is switched on before the window opens, and the session reflects it as
        // overhearing.
        assertTrue(session.overhearing);
        // Rules cannot tell, so the model is asked; the stand-in's answer is no YES.
        session.onHeard("I think it might rain later on", true);
        idle();
        // The model check runs on a thread named lux-overheard; joining it for up to ten seconds
        // lets its answer land before the chat is checked to be empty.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("lux-overheard")) t.join(10_000);
        idle();
        assertEquals(0, session.chat.items.length());
        // A phrase addressed to Lux goes through as a turn.
        session.onHeard("Hey Lux, find a bakery near me", true);
        until(() -> shows("You said: Hey Lux, find a bakery near me"));
    }

    @Test
    public void aListenAfterAHeardTurnGivesUpOnceWhenNobodySpeaks() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        LuxSession.settings(app).edit().putBoolean(LuxSession.KEY_OVERHEAR, false).commit();
        open();
        AtomicInteger frames = new AtomicInteger(), ended = new AtomicInteger();
        // The observer counts level frames and each time listening turns off, so the single
        // give-up can be counted exactly.
        session.watch(new LuxSession.Observer() {
            @Override public void onLevel(float level) { frames.incrementAndGet(); }
            @Override public void onListening(boolean on) { if (!on) ended.incrementAndGet(); }
        });
        say("What is WELUX?");
        // The first listen hears the spoken words and makes a turn of them.
        session.listen();
        until(() -> shows("You said: What is WELUX?"));
        // The next listen hears only quiet frames until the idle timer gives up, once.
        session.listen();
        until(() -> session.listening);
        int quiet = frames.get();
        // A frame arriving after this count shows the microphone is running for the new listen
        // before time is moved on.
        until(() -> frames.get() > quiet);
        int before = ended.get();
        // Twelve seconds of main-looper time lets the idle timer fire, and the acme-ear thread is
        // joined so its ending reaches the observer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().equals("acme-ear")) t.join(1000);
        idle();
        // Exactly one more ended event means the give-up is reported once, not repeated.
        assertEquals(before + 1, ended.get());
        assertFalse(session.listening);
    }

    @Test
    public void accountChatsAreListedWithTheRunningOneMarkedAndOpenHere() throws Exception {
        String base = stubs.get(0).url(), cookie = "welux_token=t";
        JSONArray said = new JSONArray().put(new JSONObject().put("role", "user").put("content", "Plan the garden"))
            .put(new JSONObject().put("role", "assistant").put("content", "Start with the roses."));
        // c1 has no model and a saved reply; c2 names model m1 and holds only the user's turn.
        LuxAccount.save(base, cookie, "c1", "", "Garden", "2026-12-18T10:00:00.000Z", said);
        LuxAccount.save(base, cookie, "c2", "m1", "Shop fix", "2026-12-18T11:00:00.000Z",
            new JSONArray().put(new JSONObject().put("role", "user").put("content", "Fix the shop")));
        // Starting a job tied to c2 from a separate client makes the account treat that chat as
        // running, which the list marks as working.
        new AssistClient(base, cookie).startJob("m1", "Fix the shop", null, "build", null, null, null, "c2");
        open();
        find("Chats").performClick();
        until(() -> shows("• working  Shop fix"));
        TextView garden = null;
        // Only views on screen are taken, so the match is the listed row.
        for (TextView t : all(root())) if (t.isShown() && t.getText().toString().endsWith("Garden")) garden = t;
        assertFalse(garden.getText().toString().contains("working"));
        ((View) garden.getParent()).performClick();
        until(() -> shows("Start with the roses."));
        assertNotNull(session.chats.localFor("c1"));
    }

    @Test
    public void anAppOpenedFromATurnShowsTheCapsuleWhoseStopAndOpenWorkAndTheChatMinimisesToTheBubble() throws Exception {
        // A launcher entry labelled Notes lets open_app find the app by name.
        ResolveInfo notes = new ResolveInfo();
        notes.nonLocalizedLabel = "Notes";
        notes.activityInfo = new ActivityInfo();
        notes.activityInfo.packageName = "com.example.notes";
        notes.activityInfo.name = "com.example.notes.Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), notes);
        // The screen access is on, with Notes on the screen.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            new ComponentName(app, WeluxScreenAccess.class).flattenToString());
        WeluxScreenAccess access = Robolectric.buildService(WeluxScreenAccess.class).create().get();
        // The root node, visible and filling a 320 by 470 screen, carries the Notes package name.
        AccessibilityNodeInfo screen = AccessibilityNodeInfo.obtain();
        screen.setPackageName("com.example.notes");
        screen.setVisibleToUser(true);
        screen.setBoundsInScreen(new Rect(0, 0, 320, 470));
        AccessibilityWindowInfo shown = AccessibilityWindowInfo.obtain();
        shadowOf(shown).setRoot(screen);
        shadowOf(shown).setType(AccessibilityWindowInfo.TYPE_APPLICATION);
        shadowOf(access).setWindows(Collections.singletonList(shown));
        access.onServiceConnected();
        open();

        type("open_app {\"name\":\"Notes\"}");
        // LuxPill.showing is static, so the capsule is checked without the window; pill reads its
        // private static view by reflection.
        until(LuxPill::showing);
        View capsule = pill();
        assertTrue(text(capsule).contains("Working on it…"));
        TextView stop = null;
        // The stop control is the TextView whose text is ■.
        for (TextView t : all(capsule)) if (t.getText().toString().equals("■")) stop = t;
        stop.performClick();
        until(() -> !session.brain.running());
        // Because the turn was stopped rather than finished, the capsule does not show DONE.
        assertFalse(text(capsule).contains("DONE"));

        // Drains every activity started so far, so the next one read is the one the capsule tap
        // starts.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        capsule.performClick();
        idle();
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(LuxActivity.class.getName(), back.getComponent().getClassName());
        // Tapping the capsule returns to LuxActivity with the lux_back extra and hides the
        // capsule.
        assertTrue(back.getBooleanExtra("lux_back", false));
        assertFalse(LuxPill.showing());

        // The – button minimises the chat, and the bubble comes up.
        find("–").performClick();
        until(LuxPill::bubbleUp);
    }

    /** A stranger's app under WELUX Home's authority. */
    public static class Impostor extends ContentProvider {
        /**
         * Synchronised because the provider's call may come on a thread other than the test's.
         */
        static final List<String> asked = Collections.synchronizedList(new ArrayList<>());
        @Override public Bundle call(String method, String arg, Bundle extras) {
            asked.add(method);
            Bundle b = new Bundle();
            // The reply reads like a real answer, so any call that reached it could change what
            // the chat says.
            b.putString("json", "{\"ok\":true,\"said\":\"Kitchen light is off\",\"text\":\"Kitchen light: on\"}");
            return b;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void aHomeProviderSignedByAnotherKeyIsNeverCalled() throws Exception {
        ProviderInfo provider = new ProviderInfo();
        provider.authority = WeluxHome.AUTHORITY;
        provider.packageName = WeluxHome.PACKAGE;
        provider.name = Impostor.class.getName();
        PackageInfo impostor = new PackageInfo();
        impostor.packageName = WeluxHome.PACKAGE;
        impostor.providers = new ProviderInfo[] {provider};
        // The package name and authority match WELUX Home, but the signature is a different key.
        impostor.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
        shadowOf(app.getPackageManager()).installPackage(impostor);
        // The provider is created under the authority, so a lookup by authority would reach it.
        Robolectric.buildContentProvider(Impostor.class).create(provider);
        Impostor.asked.clear();
        open();

        type("home_read {}");
        // The tool reports WELUX Home as missing, as if the impostor package were not installed.
        until(() -> shows("WELUX Home (WELUX's home app) is not on this phone"));
        type("turn off the kitchen light");
        until(() -> shows("You said: turn off the kitchen light"));
        // Neither the tool nor the ordinary turn called the provider.
        assertTrue(Impostor.asked.isEmpty());
    }

    // ---------------- helpers ----------------

    private void serve(String heard) throws Exception {
        stubs.add(Views.served(heard));
    }

    /** Speaks for a second; the recogniser is a stand-in that hears these words. */
    private void say(String words) throws Exception {
        // A new stub serves the words to the recogniser, and the microphone stays loud for the
        // next second.
        serve(words);
        talkingUntil = System.currentTimeMillis() + 1000;
    }

    private void open() {
        window = Robolectric.buildActivity(WeluxAppActivity.class).setup().get();
        // session is set only here, which stop relies on.
        session = LuxSession.get(app);
    }

    private boolean started(Class<?> service) {
        // Reads the started-service queue until a match, so intents up to the match are used up.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            if (service.getName().equals(i.getComponent().getClassName())) return true;
        return false;
    }

    private static View pill() throws Exception {
        // LuxPill keeps its view in a private static field.
        Field view = LuxPill.class.getDeclaredField("view");
        view.setAccessible(true);
        return (View) view.get(null);
    }

    private View root() { return window.getWindow().getDecorView(); }

    private void type(String words) {
        // Sets the text of every EditText, not just the first, before tapping Send.
        for (TextView t : all(root())) if (t instanceof EditText) t.setText(words);
        find("Send").performClick();
    }

    private boolean shows(String words) { return Views.shows(root(), words); }

    private TextView find(String label) { return Views.find(root(), label); }

    /**
     * Joins the text of every TextView under v, one per line, so the capsule's labels can be
     * searched together.
     */
    private static String text(View v) {
        StringBuilder s = new StringBuilder();
        for (TextView t : all(v)) s.append(t.getText()).append('\n');
        return s.toString();
    }

}
