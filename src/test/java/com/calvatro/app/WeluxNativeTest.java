/*
 * Checks WeluxNative.reword on a notification channel. Before the channel exists the call must
 * leave nothing behind. After WeluxNative.channel creates it with IMPORTANCE_HIGH, the call must
 * change its name and description while the importance stays as set.
 */
package com.calvatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.NotificationManager;
import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeluxNativeTest {
    @Test
    public void rewordRenamesOnlyAChannelThatExists() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        WeluxNative.reword(app, "welux-haven", "WELUX Plan", "Reminders");
        // reword on a missing id must not create the channel, so the lookup still returns null.
        assertNull(nm.getNotificationChannel("welux-haven"));
        WeluxNative.channel(app, "welux-haven", "Old name", NotificationManager.IMPORTANCE_HIGH, "Old words");
        WeluxNative.reword(app, "welux-haven", "WELUX Plan", "Reminders");
        assertEquals("WELUX Plan", nm.getNotificationChannel("welux-haven").getName().toString());
        assertEquals("Reminders", nm.getNotificationChannel("welux-haven").getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("welux-haven").getImportance());
    }
}
