/*
 * Checks that an update is offered only when the stub service reports a version code above the
 * installed one, and that installing it saves the APK under the app's external files and starts an
 * installer on a content URI for that file. A stub WELUX service is started before the test and
 * stopped after it.
 */
package com.calvatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import welux.ExtrasStub;
import welux.WeluxStub;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    private WeluxStub stub;
    private final Context c = RuntimeEnvironment.getApplication();

    @Before
    public void up() throws Exception {
        stub = Views.served("");
    }

    @After
    public void down() { stub.stop(); }

    private void check(LuxSession s) throws Exception {
        s.checkUpdate(true, null);
        // Polls up to 250 times at 20 ms, about 5 s, while updateChecking is set, idling the main
        // looper each time so results posted there are delivered.
        for (int i = 0; i < 250 && s.updateChecking; i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
    }

    @Test
    public void anUpdateIsOfferedOnlyWhenNewerThanTheInstalledVersion() throws Exception {
        LuxSession s = LuxSession.get(c);
        ExtrasStub.newestVersion = 1; // the manifest's versionCode
        check(s);
        assertEquals(1, s.update.code);
        // Equal codes: the newest version is recorded as 1, yet nothing counts as ready.
        assertFalse(s.updateReady());
        ExtrasStub.newestVersion = 2;
        check(s);
        assertTrue(s.updateReady());
        assertTrue(AppUpdate.install(c, s.update));
        Intent installer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("content://com.calvatro.app.files/updates/welux-bot-2.apk", String.valueOf(installer.getData()));
        assertTrue(new File(c.getExternalFilesDir(null), "updates/welux-bot-2.apk").length() > 0);
    }
}
