/*
 * Runs AssistConversation against a WeluxStub server. Before each test the stub's URL is written
 * as the "base" setting, its cookie is set in CookieManager and the WELUX voice setting is turned
 * off. The quiet listener ignores every callback; telling records sign-in, missing-microphone and
 * failure reasons, in order, in told. Conversation work finishes on other threads and posts to the
 * main looper, so until() alternates idling that looper with short sleeps until a condition holds.
 * The tests cover spoken progress, opening account chats against held turns, how listening
 * failures are reported, picking up a watched job, screenshots attached once, and requests kept
 * while offline.
 */
package com.calvatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.webkit.CookieManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import welux.WeluxStub;

/** The chat jobs of AssistConversation, against the WELUX stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AssistConversationTest {
    private static final String COOKIE = "welux_token=chat-test";
    private final Context app = RuntimeEnvironment.getApplication();
    private WeluxStub stub;
    private final AssistConversation.Listener quiet = new AssistConversation.Listener() {
        public void onStatus(String text) { }
        public void onHeard(String text) { }
        public void onAnswer(String text, boolean done) { }
        public void onTrail(List<AssistTrail.Line> lines) { }
        public void onSignInNeeded(String reason) { }
        public void onNoMicrophone() { }
        public void onFailed(String reason) { }
    };

    private final List<String> told = new ArrayList<>();
    private final AssistConversation.Listener telling = new AssistConversation.Listener() {
        public void onStatus(String text) { }
        public void onHeard(String text) { }
        public void onAnswer(String text, boolean done) { }
        public void onTrail(List<AssistTrail.Line> lines) { }
        public void onSignInNeeded(String reason) { told.add("sign in"); }
        public void onNoMicrophone() { told.add("no microphone"); }
        public void onFailed(String reason) { told.add(reason); }
    };

    @Before
    public void served() throws Exception {
        stub = WeluxStub.start(0, "");
        // commit() writes synchronously, so the settings are in place before the conversation is
        // constructed and reads them.
        app.getSharedPreferences("lux_settings", Context.MODE_PRIVATE).edit().putString("base", stub.url())
            .putBoolean(AssistVoice.KEY_WELUX_VOICE, false).commit();
        CookieManager.getInstance().setCookie(stub.url(), COOKIE);
    }

    @After
    public void down() {
        stub.stop();
    }

    /** follow(): the draft's sentences are said once each as they end, then what the reply adds. */
    @Test
    public void aWatchedJobSaysEachWholeSentenceOnceThenItsResult() throws Exception {
        // The job is started straight through a client, so the conversation only watches a job
        // that already exists.
        String job = new AssistClient(stub.url(), COOKIE).startJob("m1", "Tidy the logs", null, "build",
                new JSONArray(), new JSONArray(), new JSONArray(), "");
        AssistConversation conv = new AssistConversation(app, quiet);
        // Takes the TextToSpeech the conversation created and fires onInit with SUCCESS itself, so
        // that speech is ready before watch() begins.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        conv.watch("m1", job);
        // Exactly two utterances must be spoken: the start line and the result line, with nothing
        // repeated in between.
        until(() -> shadowOf(tts).getSpokenTextList().size() >= 2);
        assertEquals(Arrays.asList("I am working on: Tidy the logs.", "Done: Tidy the logs."),
                shadowOf(tts).getSpokenTextList());
    }

    /**
     * openAccountChat(): held turns stay when the account has fewer, and go back to it; more
     * fetched turns replace the held ones, and a new conversation's tabs bring them back.
     */
    @Test
    public void heldTurnsStayWhenTheFetchWouldShortenTheChatAndTheTabsKeepThem() throws Exception {
        AssistClient account = new AssistClient(stub.url(), COOKIE);
        // A local history of three turns: a user turn with an attachment marker, an assistant
        // answer, and a second user turn.
        String held = ChatHistory.add(ChatHistory.add(ChatHistory.add("[]", "user",
                "Plan the move\n[attached /w/list.txt]", null), "assistant", "Here is a plan.", null),
                "user", "Add the boxes", null);
        // The account's c1 holds one turn, fewer than the three held locally; c2 holds the full
        // three.
        account.saveAccountChat("c1", "m1", "Plan the move", ChatHistory.read(ChatHistory.add("[]", "user", "Plan the move", null)));
        account.saveAccountChat("c2", "m1", "Two", ChatHistory.wire(held));
        AssistConversation conv = new AssistConversation(app, quiet);
        // Locally, c1 is remembered with three turns and c2 with one, the opposite of what the
        // account has.
        conv.rememberOpenedChat("c1", held);
        conv.rememberOpenedChat("c2", ChatHistory.add("[]", "user", "Two", null));

        conv.openAccountChat("c1");
        // Opening c1 must not shorten it: the account's copy grows to three, which shows the held
        // turns were sent back.
        until(() -> account.accountChat("c1").getJSONArray("turns").length() == 3);
        assertEquals(3, conv.turns().size());
        // For c2 the account has more turns than are held (three against one), so the fetched
        // turns replace the local ones.
        conv.openAccountChat("c2");
        until(() -> conv.turns().size() == 3);

        // The settled chat c1 was swept; c2 comes back from what the tabs stored.
        AssistTabs again = new AssistConversation(app, quiet).openChats();
        assertEquals(1, again.tabs.size());
        AssistTabs.Tab tab = again.byChatId("c2");
        assertEquals(again.active, tab.id);
        // The tab title comes from the first line of the first user turn, not from the account
        // title "Two", and the attachment line is dropped.
        assertEquals("Plan the move", tab.title);
        // Index 2 is the third turn, and element 1 of each turn pair is its text.
        assertEquals("Add the boxes", ChatHistory.turns(tab.turns).get(2)[1]);
    }

    /** onHearFailed(): the ear's own failure names; signed-out asks for sign-in, offline is the network. */
    @Test
    public void theEarsFailuresReadUnderTheirOwnNames() {
        // The order of told shows the mapping: "signed-out" goes to onSignInNeeded, "offline" and
        // "unavailable" share the connection message, and "audio-capture" arrives through
        // onFailed, not onNoMicrophone.
        AssistConversation talk = new AssistConversation(app, telling);
        talk.onHearFailed("signed-out");
        talk.onHearFailed("offline");
        talk.onHearFailed("unavailable");
        talk.onHearFailed("audio-capture");
        assertEquals("[sign in, The recogniser needs a connection, The recogniser needs a connection, "
                + "The microphone is not working]", told.toString());
    }

    /** resume(): a pick-up that fails signed out is shown and asks for sign-in; one stopped meanwhile shows nothing. */
    @Test
    public void aFailedPickUpIsShownUnlessTheTurnWasStopped() throws Exception {
        // With the cookies cleared, every request the stub sees is signed out.
        CookieManager.getInstance().removeAllCookies(null);
        // Stores "job1" on "m1" as the watched chat job, which is what resume() picks up.
        app.getSharedPreferences("welux_watch", Context.MODE_PRIVATE).edit().putString("chat_job", "job1").putString("server_id", "m1").commit();
        AssistConversation conv = new AssistConversation(app, telling);
        conv.resume();
        // stop() right after resume(); the half-second sleep and looper idle give any worker time
        // to report, and told must stay empty.
        conv.stop();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[]", told.toString());
        // A second resume() that is not stopped must end in exactly one sign-in request.
        conv.resume();
        until(() -> told.equals(Arrays.asList("sign in")));
    }

    /** resume(): a worker still reading when a running tab is picked up neither ends that turn nor goes on. */
    @Test
    public void aReplacedWorkerLeavesThePickedUpTurnToFinish() throws Exception {
        String job = new AssistClient(stub.url(), COOKIE).startJob("m1", "Tidy the logs", null, "build",
                new JSONArray(), new JSONArray(), new JSONArray(), "");
        // The real running job is stored as the watched chat job, so opening the chats yields a
        // tab that is running it.
        app.getSharedPreferences("welux_watch", Context.MODE_PRIVATE).edit().putString("chat_job", job).putString("server_id", "m1").commit();
        AtomicInteger reads = new AtomicInteger();
        // Adds a server id "slow" whose reads take a second and always report "running", and
        // counts the reads.
        stub.server().createContext("/api/hosting/servers/slow", x -> {
            reads.incrementAndGet();
            try { Thread.sleep(1000); } catch (InterruptedException e) { }
            WeluxStub.send(x, 200, "{\"job\":{\"id\":\"x\",\"status\":\"running\"}}");
            x.close();
        });
        AssistConversation conv = new AssistConversation(app, quiet);
        // The active tab is read before newChat(), so running holds the tab with the picked-up
        // job.
        String running = conv.openChats().active;
        conv.newChat();
        conv.watch("slow", "x");
        // Waiting for a second read means the worker is blocked in a slow read when the tab is
        // switched.
        until(() -> reads.get() == 2);
        conv.selectTab(running);
        // The picked-up tab ends with its one turn as the result line; the replaced worker neither
        // ends it early nor adds to it.
        until(() -> conv.turns().size() == 1);
        assertEquals("Done: Tidy the logs.", conv.turns().get(0)[1]);
    }

    /** askFor(): a screenshot saved and marked as AssistActions does goes up with the next request only. */
    @Test
    public void theNextRequestCarriesThePendingScreenshot() throws Exception {
        // An 8x8 bitmap is saved and marked pending, in the same way AssistActions marks one.
        String path = AssistShots.save(android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888));
        AssistShots.pending(path);
        String name = new java.io.File(path).getName();
        AssistConversation conv = new AssistConversation(app, quiet);
        conv.ask("What is on it", new java.util.ArrayList<AssistClient.Picked>());
        until(() -> conv.turns().size() == 2);
        // The first user turn gains an attachment line with the uploaded path; the second turn has
        // none, so the pending mark is used only once.
        assertEquals("What is on it\n[attached /home/welux/uploads/" + name + "]", conv.turns().get(0)[1]);
        conv.ask("And now", new java.util.ArrayList<AssistClient.Picked>());
        until(() -> conv.turns().size() == 4);
        assertEquals("And now", conv.turns().get(2)[1]);
    }

    /** keep(): a new chat's first request made offline waits under the chat id its tab is given. */
    @Test
    public void aFirstRequestKeptOfflineWaitsForItsOwnChat() throws Exception {
        // The stub is stopped first, so ask() cannot reach the server and the request is kept in
        // the outbox.
        stub.stop();
        AssistConversation conv = new AssistConversation(app, quiet);
        conv.ask("Plan the week");
        // Waits until the outbox holds a send and the tab has a chat id, because either may come
        // first; the kept send must carry that id.
        until(() -> !conv.outbox().isEmpty() && !conv.openChats().ensure().chatId.isEmpty());
        assertEquals(conv.openChats().ensure().chatId, AssistOutbox.first(conv.outbox()).chatId);
    }

    /**
     * Fails with "timed out" after 20 seconds; each pass runs pending main-looper tasks and then
     * sleeps 40 ms so worker threads can move on.
     */
    private static void until(Check done) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.holds()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(40);
        }
    }

    /**
     * Unlike BooleanSupplier, this lets a condition throw checked exceptions, such as the network
     * calls in accountChat().
     */
    private interface Check { boolean holds() throws Exception; }
}
