/*
 * Tests the WeluxNotifications listener through Robolectric's service controller and shadow. post
 * adds notifications to the shadow's active list. The test then reads them, matches them by title,
 * replies to them and clears them through the service's static methods and AssistActions.run
 * phrases. A second test covers a service that is created but never told it is connected, and
 * listener access granted in settings. The @After hook tells any built service that the listener
 * disconnected.
 */
package com.calvatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class WeluxNotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<WeluxNotifications> bound;

    @After
    public void unbind() {
        // Runs only when a test built the service; the second test never connects it but still
        // gets this call.
        if (bound != null) bound.get().onListenerDisconnected();
    }

    /** Connected as Android would: created, then told the listener is connected. */
    private WeluxNotifications connect() {
        // Only create() is run, then onListenerConnected, in the order Android uses; ready() is
        // asserted true only after both.
        bound = Robolectric.buildService(WeluxNotifications.class).create();
        bound.get().onListenerConnected();
        return bound.get();
    }

    /**
     * Builds a notification in group "g" on channel "c" and adds it to the active list with when
     * as its posting time. With replyBox it gets a Reply action whose RemoteInput key is "answer"
     * and which broadcasts "reply.<id>", so a sent reply can be traced to its notification.
     */
    private StatusBarNotification post(WeluxNotifications s, String pkg, int id, long when, String title,
                                       String text, boolean replyBox, boolean summary) {
        Notification.Builder b = new Notification.Builder(app, "c").setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(title).setContentText(text).setGroup("g").setGroupSummary(summary);
        if (replyBox) {
            // The reply text is filled into the intent when it is sent, which needs a mutable
            // PendingIntent.
            PendingIntent pi = PendingIntent.getBroadcast(app, id, new Intent("reply." + id), PendingIntent.FLAG_MUTABLE);
            b.addAction(new Notification.Action.Builder(null, "Reply", pi)
                    .addRemoteInput(new RemoteInput.Builder("answer").build()).build());
        }
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, id, null, 1, 1, b.build(),
                Process.myUserHandle(), null, when);
        shadowOf(s).addActiveNotification(sbn);
        return sbn;
    }

    @Test
    public void readsMatchesRepliesToAndClearsNotifications() {
        WeluxNotifications s = connect();
        // The text has a double space, but the expected read-out has "see you at 8", so spacing is
        // expected to collapse to one.
        StatusBarNotification chat = post(s, "com.chat", 1, 2000, "Bob", "see you  at 8", true, false);
        StatusBarNotification mail = post(s, "com.mail", 2, 3000, "Bob Smith", "Invoice", false, false);
        post(s, "com.chat", 3, 4000, "2 messages", "", false, true);          // group summary
        post(s, app.getPackageName(), 4, 5000, "WELUX Bot", "our own", false, false);
        assertTrue(WeluxNotifications.ready());

        // Read out newest first, without our own notifications or group summaries.
        assertEquals("\u2022 com.mail: Bob Smith \u2014 Invoice\n\u2022 com.chat: Bob \u2014 see you at 8",
                AssistActions.run("read my notifications").say);
        // Newest first puts mail (3000) at index 0 and chat (2000) at 1; the summary and the app's
        // own notification are not in the list.
        assertEquals(2000, WeluxNotifications.notes().get(1).when);

        // Both come from Bob; the one with a reply box is answered.
        assertEquals(Arrays.asList(chat.getKey(), mail.getKey()), WeluxNotifications.matching(" BOB "));
        assertTrue(WeluxNotifications.matching("alice").isEmpty());
        // Only chat has a reply box, so the last broadcast carries "reply.1" and the words after
        // "saying" under the key "answer".
        assertEquals("Replied to bob.", AssistActions.run("Reply to bob saying On my way").say);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent answer = sent.get(sent.size() - 1);
        assertEquals("reply.1", answer.getAction());
        assertEquals("On my way", RemoteInput.getResultsFromIntent(answer).getCharSequence("answer").toString());
        // mail has no RemoteInput action and "gone" is no key, so both replies return false.
        assertFalse(WeluxNotifications.reply(mail.getKey(), "no box"));
        assertFalse(WeluxNotifications.reply("gone", "nobody"));

        // Four were posted; the 3 are chat, mail and the group summary.
        assertEquals("Cleared 3 notifications.", AssistActions.run("clear my notifications").say);  // ours stays uncounted
        assertEquals("Nothing is waiting in your notifications.", AssistActions.run("read my notifications").say);
    }

    @Test
    public void withoutTheListenerNothingIsReadAndAccessFollowsSettings() {
        // Created but never connected, so every query below returns false, empty or 0.
        bound = Robolectric.buildService(WeluxNotifications.class).create();
        assertFalse(WeluxNotifications.ready());
        assertTrue(WeluxNotifications.notes().isEmpty());
        assertFalse(WeluxNotifications.reply("any", "text"));
        assertEquals(0, WeluxNotifications.dismissAll());
        assertFalse(WeluxNotifications.allowed(app));
        assertFalse(WeluxNotifications.readyOrWake(app));     // access off: no rebind, no wait

        android.app.NotificationManager nm = app.getSystemService(android.app.NotificationManager.class);
        // Granting listener access for this component through the NotificationManager shadow turns
        // allowed(app) true, though the listener is still not connected.
        shadowOf(nm).setNotificationListenerAccessGranted(
                new android.content.ComponentName(app, WeluxNotifications.class), true);
        assertTrue(WeluxNotifications.allowed(app));
    }
}
