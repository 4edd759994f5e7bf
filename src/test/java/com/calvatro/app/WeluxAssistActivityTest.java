/*
 * Drives WeluxAssistActivity, SkillsScreen and WeluxSignIn in Robolectric against a WeluxStub HTTP
 * server started on a local port. Each test launches the card with launch, which stores the server
 * base in the "lux_settings" preferences before the activity starts. The test then acts as a user
 * would: ask fills the input and taps send, and tap clicks a view found by a predicate. until
 * idles the main looper and sleeps until an expected text appears or twenty seconds pass. The stub
 * field holds the running server so the @After hook can stop it.
 */
package com.calvatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.AlarmClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSettings;

import welux.WeluxStub;

/** The assistant card, through WeluxAssistActivity, against the WELUX stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WeluxAssistActivityTest {
    /**
     * Set by served() or by a test that starts its own server, and null when a test starts none,
     * which down() allows for.
     */
    private WeluxStub stub;

    @After
    public void down() {
        if (stub != null) stub.stop();
    }

    @Test
    public void aTypedRequestRunsAsAJobAndItsAnswerIsShown() throws Exception {
        // served() starts a server and sets the welux_token cookie on its url, so the card's
        // requests go out with a session.
        View card = open(served());
        ask(card, "Rebuild the landing page");
        until(() -> shows(card, "Done: Rebuild the landing page."));
    }

    @Test
    public void wordsSpokenWhileTheMicrophoneIsHeldAreSentToBeHeard() throws Exception {
        // The test expects the words given here to come back as what was heard in the clip, and to
        // run as the job.
        stub = WeluxStub.start(0, "Tidy the stock list");
        CookieManager.getInstance().setCookie(stub.url(), "welux_token=card-test");
        // A fresh process: the ear's session is one per process.
        Views.newProcess(LuxSession.class);
        AtomicBoolean talking = new AtomicBoolean();
        AtomicInteger spoken = new AtomicInteger();
        // The microphone gives 20 ms frames in real time: a loud tone while the person talks, else silence.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
                try { Thread.sleep(20); } catch (InterruptedException e) { return 0; }
                boolean on = talking.get();
                // Alternating +16000 and -16000 samples give a loud square wave while talking is
                // set, and zeros give silence; the 20 ms sleep above paces frames at real time.
                for (int i = 0; i < size; i++) audio[offset + i] = (short) (on ? (i % 2 == 0 ? 16000 : -16000) : 0);
                // Counts only frames read while talking, so the test can wait for enough speech
                // before releasing.
                if (on) spoken.incrementAndGet();
                return size;
            }
        });
        // Granted before launch, so the card is allowed to record.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<WeluxAssistActivity> controller = launch(stub.url());
        View card = controller.get().getWindow().getDecorView();
        // The mic is found by the content description that AssistWalkie.micLabel(true, false)
        // gives.
        View mic = find(card, v -> AssistWalkie.micLabel(true, false).equals(v.getContentDescription()));
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Advances the main looper by AssistWalkie.HOLD_MIN_MS while the finger stays down, before
        // any tone starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AssistWalkie.HOLD_MIN_MS));
        talking.set(true);
        // 20 frames of 20 ms give about 400 ms of tone before the finger is lifted.
        until(() -> spoken.get() >= 20);
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        // The ear sends the clip with the session cookie; the heard words run as a job.
        until(() -> shows(card, "Done: Tidy the stock list."));
    }

    @Test
    public void typingWhileAJobRunsSteersItAndStopStopsIt() throws Exception {
        View card = open(served());
        ask(card, "Rebuild the landing page");
        // Waiting for the working line means the next text is typed while the job runs; the
        // expected answer then carries it after "Also:".
        until(() -> shows(card, "I am working on: Rebuild the landing page."));
        ask(card, "use the blue theme");
        until(() -> shows(card, "Done: Rebuild the landing page. Also: use the blue theme."));

        ask(card, "Rewrite the price list");
        until(() -> shows(card, "I am working on: Rewrite the price list."));
        // The Stop control is matched by its visible text, not by a content description.
        tap(card, v -> v instanceof TextView && "Stop".equals(((TextView) v).getText().toString()));
        // A separate client asks the server directly. The test expects the price list request to
        // be job2, since the steering text did not start a job of its own.
        AssistClient service = new AssistClient(stub.url(), "welux_token=t");
        // The card's "Stopped" text and the server's "cancelled" status must both hold.
        until(() -> shows(card, "Stopped") && stopped(service, "job2"));
    }

    @Test
    public void aPhoneRequestIsAnsweredByAssistActions() throws Exception {
        View card = open(served());
        ask(card, "set a timer for 5 minutes");
        until(() -> shows(card, "Timer started for 5 minutes."));
        // The timer is started by an intent, not by a server job; 5 minutes arrives as
        // EXTRA_LENGTH 300 seconds.
        Intent timer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AlarmClock.ACTION_SET_TIMER, timer.getAction());
        assertEquals(300, timer.getIntExtra(AlarmClock.EXTRA_LENGTH, 0));
    }

    @Test
    public void theChatsDrawerListsASavedChatAndOpensIt() throws Exception {
        View card = open(served());
        ask(card, "Count the open invoices");
        until(() -> shows(card, "Done: Count the open invoices."));
        settle();
        tap(card, v -> "New chat".equals(v.getContentDescription()));
        // New chat empties the card, so the answer seen later can only come from reopening the
        // saved chat.
        assertFalse(shows(card, "Done: Count the open invoices."));
        tap(card, v -> "Chats".equals(v.getContentDescription()));
        // The drawer fills its list after opening, so the row is polled for rather than expected
        // at once.
        until(() -> row(card, "Count the open invoices") != null);
        row(card, "Count the open invoices").performClick();
        until(() -> shows(card, "Done: Count the open invoices."));
    }

    @Test
    public void aChatSavedOnlyToTheAccountIsDeletedFromTheDrawer() throws Exception {
        View card = open(served());
        ask(card, "set a timer for 5 minutes");
        until(() -> shows(card, "Timer started for 5 minutes."));
        settle();
        tap(card, v -> "Chats".equals(v.getContentDescription()));
        until(() -> row(card, "set a timer for 5 minutes") != null);
        // Delete is searched for inside that row only, so only this chat's control is tapped.
        tap(row(card, "set a timer for 5 minutes"), v -> "Delete".equals(v.getContentDescription()));
        // The drawer must show its empty message once the row is gone, since this is the only chat
        // saved in the test.
        until(() -> row(card, "set a timer for 5 minutes") == null && shows(card, "No conversations yet"));
        // Deleting the chat also clears its conversation from the card.
        assertFalse(shows(card, "Timer started for 5 minutes."));
    }

    @Test
    public void requestsWaitInTheOutboxAndGoOneAfterTheOtherWhenTheServiceAnswers() throws Exception {
        int port;
        // Binding port 0 and closing the socket gives a free port with nothing listening, so the
        // card's first sends cannot connect.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        ActivityController<WeluxAssistActivity> controller = launch("http://127.0.0.1:" + port);
        View card = controller.get().getWindow().getDecorView();
        ask(card, "Check the backups");
        // The first request shows the WAITING text and its own words stay visible in the
        // conversation.
        until(() -> shows(card, AssistConversation.WAITING));
        assertTrue(shows(card, "Check the backups"));
        ask(card, "Rotate the logs");
        // The second request must be recorded in the "outbox_sends" entry of the "welux_watch"
        // preferences while no server answers.
        until(() -> RuntimeEnvironment.getApplication().getSharedPreferences("welux_watch", Context.MODE_PRIVATE)
                .getString("outbox_sends", "").contains("Rotate the logs"));

        // A server now starts on that same port, and the cookie is set for its url.
        stub = WeluxStub.start(port, "");
        CookieManager.getInstance().setCookie(stub.url(), "welux_token=card-test");
        // The test relies on this stop and restart cycle to send both queued requests once the
        // server answers.
        controller.pause().stop().restart().resume();
        until(() -> shows(card, "Done: Check the backups.") && shows(card, "Done: Rotate the logs."));
    }

    @Test
    public void theCardShrinksToTheBubbleAndComesBack() throws Exception {
        // Overlay drawing is allowed so that Minimise can show the bubble.
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<WeluxAssistActivity> controller = launch(served());
        View card = controller.get().getWindow().getDecorView();
        tap(card, v -> "Minimise".equals(v.getContentDescription()));
        assertTrue(AssistBubble.showing());

        // openCard is called on the activity directly. It starts an intent with EXTRA_RESTORE set,
        // and handing that intent back through newIntent must hide the bubble.
        controller.get().openCard();
        Intent back = shadowOf(controller.get()).getNextStartedActivity();
        assertTrue(back.getBooleanExtra(WeluxAssistActivity.EXTRA_RESTORE, false));
        controller.newIntent(back);
        assertFalse(AssistBubble.showing());
    }

    @Test
    public void aSkillSwitchedOffInSkillsIsRefused() throws Exception {
        ActivityController<WeluxAssistActivity> controller = launch(served());
        View card = controller.get().getWindow().getDecorView();
        tap(card, v -> "Skills".equals(v.getContentDescription()));
        Intent skills = shadowOf(controller.get()).getNextStartedActivity();
        // SkillsScreen is built from the intent the card started, so it opens as it would from the
        // card.
        Activity screen = Robolectric.buildActivity(SkillsScreen.class, skills).setup().get();
        // One tap on the switch with this content description turns the WELUX skill off.
        tap(screen.getWindow().getDecorView(),
                v -> v instanceof Switch && "Your WELUX servers".equals(v.getContentDescription()));
        assertFalse(AssistSkills.on(AssistSkills.WELUX));

        ask(card, "Rebuild the landing page");
        // The card shows AssistSkills.refused for the skill; after settle no answer may arrive.
        until(() -> shows(card, AssistSkills.refused(AssistSkills.WELUX)));
        settle();
        assertFalse(shows(card, "Done: Rebuild the landing page."));
    }

    @Test
    public void skillsAddsAndRemovesAServiceAddress() {
        // Built with no intent, as a standalone screen.
        View screen = Robolectric.buildActivity(SkillsScreen.class).setup().get().getWindow().getDecorView();
        ((EditText) find(screen, v -> v instanceof EditText && "Name, e.g. lights".equals(String.valueOf(((EditText) v).getHint()))))
                .setText("Lights");
        ((EditText) find(screen, v -> v instanceof EditText && "Address, https://…".equals(String.valueOf(((EditText) v).getHint()))))
                .setText("http://127.0.0.1:9/lights");
        // After Add, the entry must be first in PhoneHooks.list() and listed on the screen with
        // GET and its address.
        tap(screen, v -> v instanceof TextView && "Add this address".equals(((TextView) v).getText().toString()));
        assertEquals("Lights", PhoneHooks.list().get(0).name);
        assertTrue(shows(screen, "Lights \u00b7 GET http://127.0.0.1:9/lights"));
        // Remove must empty PhoneHooks.list().
        tap(screen, v -> v instanceof TextView && "Remove".equals(((TextView) v).getText().toString()));
        assertTrue(PhoneHooks.list().isEmpty());
    }

    @Test
    public void skillsForgetsThePhrasesItLearned() throws Exception {
        ActivityController<WeluxAssistActivity> controller = launch(served());
        View card = controller.get().getWindow().getDecorView();
        ask(card, "louder");
        // "louder" is expected to teach AssistSkills a phrase, so learned() is polled until it is
        // not empty.
        until(() -> !AssistSkills.learned().isEmpty());
        tap(card, v -> "Skills".equals(v.getContentDescription()));
        View screen = Robolectric.buildActivity(SkillsScreen.class,
                shadowOf(controller.get()).getNextStartedActivity()).setup().get().getWindow().getDecorView();
        // The screen lists the learned phrase with its action, volume.up.
        assertTrue(shows(screen, "louder \u2192 volume.up"));
        tap(screen, v -> v instanceof TextView && "Forget them".equals(((TextView) v).getText().toString()));
        // Forget them must clear AssistSkills and show "None yet." in place of the list.
        assertTrue(AssistSkills.learned().isEmpty());
        assertTrue(shows(screen, "None yet."));
    }

    @Test
    public void signingInOnThePageGivesTheCardASessionUntilSignOut() throws Exception {
        // No cookie is set this time, so the first ask must end with the session-ended message.
        stub = WeluxStub.start(0, "");
        View card = open(stub.url());
        ask(card, "Rebuild the landing page");
        until(() -> shows(card, "Your session has ended"));
        WeluxSignIn screen = Robolectric.buildActivity(WeluxSignIn.class).setup().get();
        WebView web = (WebView) find(screen.getWindow().getDecorView(), v -> v instanceof WebView);
        String page = shadowOf(web).getLastLoadedUrl();
        // The sign-in screen loads /signin on the server, with next set to the encoded account
        // path.
        assertEquals(stub.url() + "/signin?next=%2Faccount", page);
        // The page finishes with no cookie stored yet, so the screen must stay open.
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        assertFalse(screen.isFinishing());

        // What the WebView does with the page: keep the cookie it sets.
        HttpURLConnection load = (HttpURLConnection) new URL(page).openConnection();
        CookieManager.getInstance().setCookie(page, load.getHeaderField("Set-Cookie"));
        // With the cookie stored, the same callback must finish the screen and leave WeluxAccount
        // signed in with a non-empty since().
        shadowOf(web).getWebViewClient().onPageFinished(web, page);
        assertTrue(screen.isFinishing());
        assertTrue(WeluxAccount.signedIn());
        assertFalse(WeluxAccount.since().isEmpty());
        ask(card, "Rebuild the landing page");
        until(() -> shows(card, "Done: Rebuild the landing page."));

        // Sign out is reached through SkillsScreen and must clear the account's signed-in state.
        View skills = Robolectric.buildActivity(SkillsScreen.class).setup().get().getWindow().getDecorView();
        tap(skills, v -> v instanceof TextView && "Sign out".equals(((TextView) v).getText().toString()));
        assertFalse(WeluxAccount.signedIn());
        // Counts the session-ended lines on the card, so a new failure can be told apart from the
        // one shown earlier.
        IntSupplier failures = () -> (int) Views.all(card).stream()
                .filter(t -> t.getText().toString().startsWith("Your session has ended")).count();
        int before = failures.getAsInt();
        ask(card, "Name the biggest receipt in the Q3 folder");
        // Waits for either outcome, so a wrong answer fails by the assertion below rather than by
        // timeout.
        until(() -> shows(card, "Done: Name the biggest") || failures.getAsInt() > before);
        // After sign out the request must not be answered.
        assertFalse(shows(card, "Done: Name the biggest"));
    }

    // ── helpers ──

    private String served() throws Exception {
        // Port 0 lets the server pick a free port; the cookie is set on the url it reports.
        stub = WeluxStub.start(0, "");
        CookieManager.getInstance().setCookie(stub.url(), "welux_token=card-test");
        return stub.url();
    }

    private View open(String base) {
        return launch(base).get().getWindow().getDecorView();
    }

    /**
     * Any error while fetching counts as not yet stopped, so until keeps polling rather than
     * failing.
     */
    private static boolean stopped(AssistClient service, String job) {
        try {
            return "cancelled".equals(service.fetchJob("m1", job).status);
        } catch (Exception e) {
            return false;
        }
    }

    /** The card full screen from the launcher, with the microphone refused when it asks. */
    private ActivityController<WeluxAssistActivity> launch(String base) {
        // commit writes synchronously, so the base is stored before the activity below reads its
        // settings.
        RuntimeEnvironment.getApplication().getSharedPreferences("lux_settings", Context.MODE_PRIVATE)
                .edit().putString("base", base).commit();
        // A MAIN/LAUNCHER intent starts the card as the home screen would, full screen.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), WeluxAssistActivity.class);
        ActivityController<WeluxAssistActivity> controller =
                Robolectric.buildActivity(WeluxAssistActivity.class, launcher).setup();
        // Any permission the card asked for during setup is answered as denied. The mic then stays
        // off unless a test granted it beforehand.
        ShadowActivity.PermissionsRequest mic = shadowOf(controller.get()).getLastRequestedPermission();
        if (mic != null) controller.get().onRequestPermissionsResult(mic.requestCode, mic.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED });
        return controller;
    }

    /**
     * The input is found by the hint AssistWalkie.stripHint() and send by the content description
     * stripSendLabel(false).
     */
    private static void ask(View card, String words) {
        EditText input = (EditText) find(card, v -> v instanceof EditText
                && AssistWalkie.stripHint().equals(String.valueOf(((EditText) v).getHint())));
        input.setText(words);
        tap(card, v -> AssistWalkie.stripSendLabel(false).equals(v.getContentDescription()));
    }

    private static void tap(View root, Predicate<View> which) {
        View v = find(root, which);
        // fail throws, so performClick never runs on a null view.
        if (v == null) fail("nothing to tap");
        v.performClick();
        // Runs queued main-thread work, so the click's effects are visible to the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, Predicate<View> which) {
        // Views that are not VISIBLE are skipped together with their children, so tap and shows
        // only reach what is on screen.
        if (v.getVisibility() != View.VISIBLE) return null;
        // Depth first, parent before children; the first match wins.
        if (which.test(v)) return v;
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), which);
            if (found != null) return found;
        }
        return null;
    }

    /** The drawer's row for a chat: the clickable view around its heading. */
    private static View row(View root, String heading) {
        // Takes a clickable group holding the heading that has no clickable group inside it. This
        // keeps the whole drawer list, which also holds the heading, from matching before the row
        // does.
        return find(root, v -> v instanceof ViewGroup && v.isClickable()
                && find(v, t -> t instanceof TextView && heading.equals(((TextView) t).getText().toString())) != null
                && find(v, t -> t != v && t instanceof ViewGroup && t.isClickable()) == null);
    }

    private static boolean shows(View root, String text) {
        // Matches by contains, so a prefix such as "Done: Name the biggest" also finds a longer
        // answer.
        return find(root, t -> t instanceof TextView && ((TextView) t).getText().toString().contains(text)) != null;
    }

    /** Lets the main looper and the card's threads run until the condition holds. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Twenty-second deadline; past it the test fails with "timed out".
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            // The 40 ms sleep gives the card's background threads time to run between looper
            // idles.
            Thread.sleep(40);
        }
    }

    /** Gives the account save that follows an answer time to land. */
    private static void settle() throws InterruptedException {
        // Runs for a fixed half second, whatever happens, with no condition to stop early.
        long end = System.currentTimeMillis() + 500;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
    }
}
