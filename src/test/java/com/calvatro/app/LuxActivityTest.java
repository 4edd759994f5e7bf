/*
 * Drives WeluxAppActivity in Robolectric against a WeluxStub, typing or speaking requests and
 * polling with Views.until for what the window shows. Each test resets the one-per-process
 * LuxSession, opens the window and then works through that session. The tests cover typed turns
 * whose replies are also saved to the account, partial and final heard words, and tools named in
 * the typed text: reminders, questions with options, server consent and permissions. They also
 * cover the assistant press that hands the screen to the prompt, and reopening a saved local chat.
 */
package com.calvatro.app;

import static com.calvatro.app.Views.all;
import static com.calvatro.app.Views.first;
import static com.calvatro.app.Views.idle;
import static com.calvatro.app.Views.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.assist.AssistStructure;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.service.voice.VoiceInteractionSession;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import welux.WeluxStub;

/** The app window through WeluxAppActivity, against the WELUX stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LuxActivityTest {
    private Context app;
    private WeluxStub stub;
    private WeluxAppActivity window;
    private LuxSession session;

    @Before
    public void open() throws Exception {
        app = RuntimeEnvironment.getApplication();
        stub = Views.served("");
        // The session is one per process; each test starts it afresh on its own application.
        Views.newProcess(LuxSession.class);
        window = Robolectric.buildActivity(WeluxAppActivity.class).setup().get();
        // The session is one per process, so fetching it after the window is set up gives the same
        // instance the window works with.
        session = LuxSession.get(app);
    }

    @After
    public void close() {
        stub.stop();
    }

    @Test
    public void aTypedRequestIsAnsweredByTheModelAndTheChatKeptOnTheAccount() {
        type("What is WELUX?");
        until(() -> shows("You said: What is WELUX?"));
        // A second client with the same cookie reads the account directly, apart from the window.
        AssistClient account = new AssistClient(stub.url(), "welux_token=t");
        // onAccount gives an empty string on any error, so until keeps polling until the saved
        // turns for the running chat contain the reply.
        until(() -> onAccount(account, session.chat.src).contains("You said: What is WELUX?"));
    }

    @Test
    public void theLogoHeldStillMovesAgainWhenSpeakingStarts() {
        LuxOrb orb = first(window.getWindow().getDecorView(), LuxOrb.class);
        orb.setStill(true);
        idle();
        // The invalidation flag is cleared once the still orb has settled, so only a redraw caused
        // by onSpeaking(true) can set it again.
        shadowOf(orb).clearWasInvalidated();
        session.onSpeaking(true);
        idle();
        assertTrue(shadowOf(orb).wasInvalidated());
    }

    @Test
    public void heardWordsAreShownWhileComingAndSentOnceFinal() {
        session.onHeard("What is the", false);
        idle();
        assertTrue(shows("What is the"));
        // A partial result (false) is shown but adds nothing to the chat; only the final one sends
        // a turn.
        assertEquals(0, session.chat.items.length());
        session.onHeard("What is the time", true);
        until(() -> shows("You said: What is the time"));
    }

    @Test
    public void aToolRunFromATurnSetsAReminderThatIsPostedAtItsTime() throws Exception {
        // The typed text names a tool and its JSON arguments, here a reminder five minutes ahead.
        type("remind {\"text\":\"Stretch\",\"in_minutes\":5}");
        until(() -> shows("Reminder set for"));
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        // The alarm's PendingIntent is sent at once instead of waiting five minutes, and the main
        // looper is idled so the notification it leads to gets posted.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Stretch", posted.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aQuestionWithOptionsIsAnsweredByATap() {
        // The options become tappable views; tapping one answers the question, and the chat
        // records the choice after an arrow.
        type("ask_user {\"question\":\"Which colour?\",\"options\":[\"Red\",\"Blue\"]}");
        until(() -> find("Blue") != null);
        find("Blue").performClick();
        until(() -> shows("They answered: Blue"));
        assertTrue(shows("→ Blue"));
    }

    @Test
    public void aServerNotYetAllowedIsAskedAboutAndAFreeRefusalRefuses() {
        type("server_ask {\"server\":\"Studio\",\"request\":\"tidy the logs\"}");
        until(() -> find("Allow once") != null);
        // A typed reply instead of a tap on the offered buttons counts as a refusal, so the
        // request is never carried out.
        type("Surely not");
        until(() -> shows("They did not allow WELUX Bot to work on Studio"));
        assertFalse(shows("Done: tidy the logs"));
    }

    @Test
    public void aPermissionAToolWaitsForIsAnsweredFromTheWindow() {
        type("contacts_find {\"name\":\"Ada\"}");
        // The tool asks the window for the contacts permission; the test answers denied with the
        // same request code, as the system would.
        until(() -> shadowOf(window).getLastRequestedPermission() != null);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(window).getLastRequestedPermission();
        assertEquals("android.permission.READ_CONTACTS", asked.requestedPermissions[0]);
        window.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        until(() -> shows("did not allow WELUX Bot to read contacts"));
    }

    @Test
    public void aPressHandsTheScreenAndItsPictureToThePrompt() throws Exception {
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        Button pay = new Button(other);
        pay.setText("Pay the bill");
        other.setContentView(pay);
        idle();
        // AssistStructure's constructor is not public, so reflection builds one from the other
        // activity, whose view tree holds the Pay the bill button.
        AssistStructure seen = AssistStructure.class
            .getDeclaredConstructor(Activity.class, boolean.class, int.class).newInstance(other, false, 0);

        VoiceInteractionSession press = Robolectric.setupService(LuxPressSessionService.class).onNewSession(null);
        shadowOf(press).create();
        // The flags ask for both the view structure and a screenshot, which the next two calls
        // hand over.
        press.onShow(null, VoiceInteractionSession.SHOW_WITH_ASSIST | VoiceInteractionSession.SHOW_WITH_SCREENSHOT);
        press.onHandleAssist(null, seen, null);
        // A blank 320 by 470 bitmap is the screenshot.
        press.onHandleScreenshot(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        idle();

        // The press opens LuxActivity as the assistant activity and makes the point layer visible.
        // The private systemPrompt, read by reflection, then carries the button's text.
        assertEquals(LuxActivity.class.getName(),
            shadowOf(press).getLastAssistantActivityIntent().getComponent().getClassName());
        assertEquals(View.VISIBLE, first(window.getWindow().getDecorView(), LuxPointLayer.class).getVisibility());
        Method prompt = LuxSession.class.getDeclaredMethod("systemPrompt");
        prompt.setAccessible(true);
        assertTrue(((String) prompt.invoke(session)).contains("Pay the bill"));
    }

    @Test
    public void aLocalChatIsReopenedFromTheList() {
        type("Plan my week");
        until(() -> shows("You said: Plan my week"));
        // Waiting for the local list as well keeps New from being tapped before the chat has been
        // kept.
        until(() -> !session.chats.list().isEmpty());
        find("New").performClick();
        idle();
        assertFalse(shows("You said: Plan my week"));
        find("Chats").performClick();
        idle();
        TextView row = null;
        // A row's text ends with the chat's title, and the test clicks the row's parent view to
        // open it.
        for (TextView t : all(window.getWindow().getDecorView())) if (t.getText().toString().endsWith("Plan my week")) row = t;
        assertNotNull(row);
        ((View) row.getParent()).performClick();
        until(() -> shows("You said: Plan my week"));
    }

    // ---------------- helpers ----------------

    private void type(String words) {
        // Only the first EditText under the decor view is filled before Send is tapped.
        first(window.getWindow().getDecorView(), EditText.class).setText(words);
        find("Send").performClick();
    }

    /**
     * Any failure reading the account, such as the chat not being saved yet, yields an empty
     * string so polling carries on.
     */
    private static String onAccount(AssistClient account, String id) {
        try { return account.accountChat(id).getJSONArray("turns").toString(); } catch (Exception e) { return ""; }
    }

    /**
     * Both shows and find search the whole decor view of the window.
     */
    private boolean shows(String words) { return Views.shows(window.getWindow().getDecorView(), words); }

    private TextView find(String label) { return Views.find(window.getWindow().getDecorView(), label); }

}
