/*
 * Tests HavenWatch's notifications and the answers their actions send back to the stub backend.
 * Each test starts its own stub through Views.served. tick or post shows a notice with three
 * actions, and firing an action's PendingIntent should make the app record an answer in
 * ExtrasStub.answers and cancel the notice. answered waits for both to happen before taking the
 * first answer.
 */
package com.calvatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import welux.ExtrasStub;
import welux.WeluxStub;

@RunWith(RobolectricTestRunner.class)
public class HavenReplyTest {
    private WeluxStub stub;
    private final Context c = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void up() throws Exception {
        // Starts the stub that the watch and the reply handling talk to; down stops it after each
        // test.
        stub = Views.served("");
    }

    @After
    public void down() { stub.stop(); }

    private JSONObject answered() throws Exception {
        // Loops up to 250 times at 20 ms each, about five seconds, until an answer has arrived and
        // no notification is left, idling the main looper so posted work runs.
        for (int i = 0; i < 250 && (ExtrasStub.answers.isEmpty() || shadowOf(nm).size() > 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return ExtrasStub.answers.remove(0);
    }

    @Test
    public void aPlanCheckInIsPostedWithItsButtonsAndItsReplyReachesPlan() throws Exception {
        // A single tick with the worker's cookie reports 1 and posts one check-in.
        assertEquals(1, HavenWatch.tick(c, JobWatchWorker.cookie()));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(3, n.actions.length);
        assertEquals("Busy", n.actions[0].title.toString());
        assertEquals("Not well", n.actions[1].title.toString());
        assertEquals("Reply", n.actions[2].title.toString());
        Intent typed = new Intent();
        Bundle words = new Bundle();
        // The key "haven.words" matches the Reply action's remote input here; with any other key
        // the typed text is not found.
        words.putCharSequence("haven.words", "Stuck in traffic");
        RemoteInput.addResultsToIntent(n.actions[2].getRemoteInputs(), typed, words);
        // Sending with the filled intent merges the remote-input results into the action's intent,
        // as a typed reply from the shade would.
        n.actions[2].actionIntent.send(c, 0, typed);
        JSONObject a = answered();
        assertEquals("words", a.getString("kind"));
        assertEquals("Stuck in traffic", a.getString("words"));
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void aButtonSendsItsAnswerAndAnEmptyReplyOnlyClearsTheNotice() throws Exception {
        // The "block:" key gives the second action the label "Not today", and the part after the
        // colon comes back as the job.
        HavenWatch.post(c, new JSONObject().put("key", "block:job-7").put("title", "Write the report"));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Not today", n.actions[1].title.toString());
        n.actions[1].actionIntent.send();
        JSONObject a = answered();
        assertEquals("later", a.getString("kind"));
        assertEquals("job-7", a.getString("job"));
        HavenWatch.post(c, new JSONObject().put("key", "checkin:job-8").put("title", "How is it going?"));
        // Sending the Reply action with an empty intent carries no typed words.
        shadowOf(nm).getAllNotifications().get(0).actions[2].actionIntent.send(c, 0, new Intent());
        // Waits only for the notice to go, since no answer should arrive.
        for (int i = 0; i < 250 && shadowOf(nm).size() > 0; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
        assertEquals(0, shadowOf(nm).size());
        // An empty reply clears the notice without sending anything to the backend.
        assertTrue(ExtrasStub.answers.isEmpty());
    }
}
