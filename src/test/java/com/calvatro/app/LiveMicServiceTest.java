/*
 * Checks that starting live mode in LuxSession launches LiveMicService as a foreground service.
 * The End action on that service's notification turns live off and stops the service. Robolectric
 * records started and stopped services instead of running them, so the test builds each one itself
 * from the recorded intent.
 */
package com.calvatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import welux.WeluxStub;

@RunWith(RobolectricTestRunner.class)
public class LiveMicServiceTest {
    @Test
    public void liveKeepsTheMicrophoneInTheForegroundAndItsNotificationEndsLive() throws Exception {
        WeluxStub stub = Views.served("");
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Recording permission is granted before startLive, which then starts the service.
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
            LuxSession session = LuxSession.get(app);
            session.startLive();
            assertTrue(session.liveOn);
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(LiveMicService.class.getName(), started.getComponent().getClassName());
            // Running the start command with start id 1 moves the service to the foreground, so
            // its notification can be read.
            LiveMicService service = Robolectric.buildService(LiveMicService.class, started).create().startCommand(0, 1).get();
            Notification note = shadowOf(service).getLastForegroundNotification();
            assertEquals("welux_live", note.getChannelId());
            assertEquals("End", note.actions[0].title.toString());
            // The End action yields another start intent for the same service, which is run with
            // start id 2 to handle it.
            note.actions[0].actionIntent.send();
            Robolectric.buildService(LiveMicService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 2);
            // Idling the main looper lets posted work turn live off before the checks.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(session.liveOn);
            assertEquals(LiveMicService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        } finally {
            stub.stop();
        }
    }
}
