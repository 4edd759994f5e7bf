/*
 * Covers work the app does on its own. Robolectric creates the application before each test, so
 * what start-up sets up (notification channels, scheduled watcher jobs, a crash recorder) is
 * checked directly. The job watcher is run twice around a job that ends while the app is hidden,
 * and its notification's tap must open the chat showing the result. Reminders are checked through
 * AlarmManager, re-arming after boot and ringing; the quick settings tile and the card's fault
 * screen are checked too. A stub server is only started where it is needed and is stopped if it
 * was set.
 */
package com.calvatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import java.time.Duration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import welux.WeluxStub;

/** The jobs the app runs on its own: start-up, the job watcher, reminders, the tile and the crash screen. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notes = app.getSystemService(NotificationManager.class);
    private WeluxStub stub;

    @After
    public void stopStub() { if (stub != null) stub.stop(); }

    @Test
    public void startUpMakesTheChannelsSchedulesTheWatchersAndRecordsACrash() throws Exception {
        // Both notification channels must exist straight after start-up.
        assertNotNull(notes.getNotificationChannel("welux-results"));
        assertNotNull(notes.getNotificationChannel("welux-watch"));
        boolean jobs = false, haven = false;
        // Scans the pending jobs by service class name; both watchers must be scheduled.
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            jobs |= job.getService().getClassName().equals(JobWatchJob.class.getName());
            haven |= job.getService().getClassName().equals(HavenWatch.class.getName());
        }
        assertTrue("the job watcher and the Plan watcher are on the clock", jobs && haven);

        // An exception nobody catches on a new thread must be recorded by the time join() returns,
        // and both the full failure and its summary include the message.
        Thread failing = new Thread(() -> { throw new IllegalStateException("a fault nobody caught"); });
        failing.start();
        failing.join();
        assertTrue(WeluxApp.lastFailure(app).contains("a fault nobody caught"));
        assertTrue(WeluxApp.failureSummary(app).contains("a fault nobody caught"));
    }

    @Test
    public void aJobThatEndedOutOfSightIsToldAndItsTapOpensTheChat() throws Exception {
        stub = Views.served("");
        app.getSharedPreferences("welux_watch", Context.MODE_PRIVATE).edit().putString("server_id", "m1").commit();
        // Marks the app as not visible, so a job that ends is told by notification.
        JobWatchService.setVisible(app, false);

        runWatchJob();   // the first read only takes the baseline
        AssistClient client = new AssistClient(stub.url(), "welux_token=t");
        String id = client.startJob("m1", "tidy the shop's front page", new JSONObject(), "build",
            new JSONArray(), new JSONArray(), new JSONArray(), "");
        // Each fetch moves the job on in the stub, so it has ended before the second watch run.
        for (int i = 0; i < 5; i++) client.fetchJob("m1", id);
        Thread.sleep(5);
        runWatchJob();

        // The notification is posted with tag "welux-assistant" and id 0 on the results channel,
        // and its text quotes the job's prompt.
        Notification told = shadowOf(notes).getNotification("welux-assistant", 0);
        assertNotNull("a finished job is told", told);
        assertEquals("welux-results", told.getChannelId());
        assertTrue(told.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("tidy the shop's front page"));

        // The tap intent carries the job id; launching the card with it must show the job's result
        // line.
        Intent tap = shadowOf(told.contentIntent).getSavedIntent();
        assertEquals(id, tap.getStringExtra(WeluxAssistActivity.EXTRA_NOTIFICATION_JOB));
        Activity card = Robolectric.buildActivity(WeluxAssistActivity.class, tap).setup().get();
        assertTrue(waitFor(card, "Done: tidy the shop's front page."));
    }

    @Test
    public void aReminderRingsAtItsTimeAndIsArmedAgainAfterARestart() {
        // An hour ahead, so the alarm is pending rather than due.
        long when = System.currentTimeMillis() + 3_600_000L;
        LuxReminders.schedule(app, "Call the plumber", when);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm armed = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(when, armed.getTriggerAtMs());

        // Cancelling the alarm acts as its loss on restart; BOOT_COMPLETED must arm it again for
        // the same time.
        alarms.cancel(armed.operation);
        new LuxReminders().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm again = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(when, again.getTriggerAtMs());
        Intent fired = shadowOf(again.operation).getSavedIntent();

        // Delivering the alarm's saved intent rings the reminder: a notification with the reminder
        // text whose tap opens LuxActivity.
        new LuxReminders().onReceive(app, fired);
        Notification rang = shadowOf(notes).getAllNotifications().get(0);
        assertEquals("Call the plumber", rang.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(LuxActivity.class.getName(),
            shadowOf(rang.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theQuickSettingsTileOpensTheAppWindow() {
        // A click on the tile must start LuxActivity.
        AssistTile tile = Robolectric.setupService(AssistTile.class);
        tile.onClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(LuxActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void aCardThatCannotBeDrawnShowsTheFaultAndOffersTheApp() {
        // Tabs stored in a form the card cannot read make building it fail.
        app.getSharedPreferences("welux_watch", Context.MODE_PRIVATE).edit().putInt("chat_tabs", 7).commit();
        // An int stored where the tabs are read makes building the card throw ClassCastException;
        // the card shows the fault and a button that starts MainActivity.
        Activity card = Robolectric.buildActivity(WeluxAssistActivity.class).setup().get();
        View shown = card.getWindow().getDecorView();
        assertTrue(Views.shows(shown, "WELUX Bot could not draw the chat"));
        assertTrue(Views.shows(shown, "ClassCastException"));
        Views.find(shown, "Open WELUX Bot (the same chat is there)").performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Starts the watch job, then waits up to 200 × 25 ms = 5 s for KEY_LAST_READ to change, which
     * marks one finished read; idling the main looper then runs whatever the worker posted.
     */
    private void runWatchJob() throws Exception {
        JobWatchJob job = Robolectric.setupService(JobWatchJob.class);
        String before = JobWatchWorker.prefs(app).getString(JobWatchWorker.KEY_LAST_READ, "");
        job.onStartJob(null);
        for (int i = 0; i < 200 && JobWatchWorker.prefs(app).getString(JobWatchWorker.KEY_LAST_READ, "").equals(before); i++) {
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, its clock a tenth of a second a step, until the window shows the words. */
    private static boolean waitFor(Activity activity, String words) throws InterruptedException {
        // At most 400 steps, which is 40 s of looper time; the 10 ms real sleep lets worker
        // threads progress, and the method returns false if the words never appear.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (Views.shows(activity.getWindow().getDecorView(), words)) return true;
            Thread.sleep(10);
        }
        return false;
    }
}
