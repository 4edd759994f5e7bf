/*
 * Checks DeviceReport's text log in the app's files directory. The lines are written by a
 * background writer, so logUpTo records a marker event last and polls the file until that marker
 * appears. A crash stored under WeluxApp.CRASH_FILE must be copied into the log exactly once and
 * must still be returned by WeluxApp.lastFailure afterwards.
 */
package com.calvatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceReportTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The log once the writer has reached the line with this mark. */
    private String logUpTo(String mark) throws Exception {
        // The marker is logged after the other events; the test relies on the writer keeping that
        // order, so finding the marker means the earlier lines are written too.
        DeviceReport.assist(app, "test", mark);
        File log = new File(app.getFilesDir(), DeviceReport.FILE);
        // Polls up to 300 times with 10 ms sleeps, about three seconds, before giving up.
        for (int i = 0; i < 300; i++) {
            if (log.exists()) {
                String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
                if (text.contains(mark)) return text;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the log never reached " + mark);
    }

    @Test
    public void logsEventsAndEachStoredCrashOnceWithoutEverThrowing() throws Exception {
        // A null context must not throw; no line is expected for it.
        DeviceReport.ear(null, "mic", "no context at all");
        DeviceReport.turn(app, "answered", "job-7", 3, 1200L, 42, "");
        DeviceReport.ear(app, "hear", "status=200\nchars=12");
        try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), WeluxApp.CRASH_FILE))) {
            out.write("java.lang.IllegalStateException: boom".getBytes(StandardCharsets.UTF_8));
        }
        // The second call must not log the same crash again.
        DeviceReport.reportStoredCrash(app);
        DeviceReport.reportStoredCrash(app);

        String log = logUpTo("first");
        // The turn line carries job, polls, ms and chars fields, and the empty last argument adds
        // nothing after chars=42.
        assertTrue(log, log.contains("turn answered job=job-7 polls=3 ms=1200 chars=42\n"));
        // The newline in the detail becomes a space, so each event stays on one line.
        assertTrue(log, log.contains("ear hear: status=200 chars=12\n"));
        // Splitting with limit -1 keeps empty trailing pieces, so one occurrence yields exactly
        // two pieces.
        assertEquals(1, log.split("IllegalStateException: boom", -1).length - 1);
        // The crash stays for the error screen.
        assertEquals("java.lang.IllegalStateException: boom", WeluxApp.lastFailure(app));
    }
}
