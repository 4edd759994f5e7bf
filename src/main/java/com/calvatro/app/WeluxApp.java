/*
 * Starts the process and makes sure failures are written down. onCreate registers notification
 * channels, arms a default crash handler, repairs service state, schedules background watch jobs,
 * then reports any crash stored by an earlier run. Failures go to two files in the files
 * directory: a full trace that each new failure overwrites, and a summary log with one line per
 * failure, trimmed to keep its newest lines. The static readers and the deleter fall back to the
 * context captured in onCreate when handed null, and return empty or do nothing when neither is
 * available.
 */
package com.calvatro.app;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;

/**
 * The WELUX process. Its one job here is so that nothing fails in darkness.
 *
 * Two records are kept in the app's files directory.
 *
 *   * Failures   - one line per recorded failure. It is bounded, and the tail is kept
 *                  rather than the head.
 *
 *   * Last crash - the full stack trace of the most recent recorded failure.
 *                  Empty means nothing has been recorded.
 */
public class WeluxApp extends Application {

    static final String TAG = "calvatro";

    /** The last crash, in full. */
    static final String CRASH_FILE = "last-crash.txt";

    /** Every recorded failure, one line each. */
    static final String FAILURES_FILE = "failures.log";

    /** Bounded. The tail is kept. */
    private static final int FAILURES_MOST_BYTES = 8192;

    /**
     * Set once in onCreate. It is static so the crash handler and the static helpers can reach a
     * context when their caller passes null.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();

        // Notification channels first - the components below post on them.
        try {
            // These calls run before the crash handler is armed, so a throw here is only recorded
            // through record and startup carries on.
            WeluxNative.channel(this, "welux-results", "WELUX Bot replies", NotificationManager.IMPORTANCE_HIGH,
                "A message or a finished job");
            WeluxNative.channel(this, "welux-watch", "WELUX Bot is watching", NotificationManager.IMPORTANCE_MIN,
                "Shown while the app is waiting to tell you a job finished");
            WeluxNative.reword(this, "welux-haven", "WELUX Plan",
                "Reminders for your jobs, from WELUX Plan");
            WeluxNative.reword(this, "lux_reminders", "WELUX Bot reminders",
                "Reminders you asked WELUX Bot for");
            WeluxNative.reword(this, "welux_live", "Live conversation",
                "Shown while Live is listening");
        } catch (Throwable t) {
            record(this, t);
        }

        // Arm the crash handler before the rest of startup.
        watchForFailures();

        try {
            // Both calls share one guard, so if repair throws, state is skipped for this start.
            WeluxServiceSwitch.repair(this);
            WeluxServiceSwitch.state(this);
        } catch (Throwable t) {
            record(this, t);
        }

        // Each step is guarded on its own so one failure does not stop the others.
        try {
            // The job is scheduled only while watching reports true; otherwise nothing is
            // scheduled here.
            if (JobWatchService.watching(this)) {
                JobWatchJob.schedule(this);
            }
        } catch (Throwable t) {
            record(this, t);
        }
        try {
            HavenWatch.schedule(this);
        } catch (Throwable t) {
            record(this, t);
        }

        // Send a crash stored by an earlier run, if there is one.
        DeviceReport.reportStoredCrash(this);
    }

    /** The application context, or null before the process has started one. */
    static Context context() { return context; }

    /** Never null: throws if the process has no context yet. */
    static Context require() {
        // Only null before onCreate has run, because onCreate assigns the field and nothing clears
        // it.
        if (context == null) throw new IllegalStateException("WELUX is not running yet");
        return context;
    }

    private void watchForFailures() {
        // The previous handler is captured so it still runs after recording, keeping whatever the
        // system would have done with the failure.
        final Thread.UncaughtExceptionHandler before =
            Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable problem) {
                // Uses the static context, which onCreate assigns before arming this handler.
                record(context, problem);
                // Then let the system do what it would have done regardless.
                if (before != null) before.uncaughtException(thread, problem);
            }
        });
    }

    /**
     * Write the last failure where it can be read, in the words it came in.
     * Never throws.
     */
    static void record(Context anyContext, Throwable problem) {
        // A null problem leaves both files untouched.
        if (problem == null) return;
        try { Log.e(TAG, "WELUX failed: " + problem, problem); } catch (Throwable ignored) { }

        try {
            // Prefers the caller's context, so recording still works when the caller has one but
            // the static field is not yet set.
            Context ctx = anyContext != null ? anyContext : context;
            if (ctx == null) return;

            StringBuilder sb = new StringBuilder();
            sb.append("at ").append(new Date().toString()).append('\n');
            sb.append("version ").append(versionName(ctx)).append('\n');
            sb.append("android ").append(Build.VERSION.RELEASE)
              .append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
            sb.append("device ").append(Build.MANUFACTURER).append(' ')
              .append(Build.MODEL).append("\n\n");

            // The failure itself, then at most five causes.
            Throwable current = problem;
            int depth = 0;
            // Depth 0 is the failure itself and depths 1 to 5 are its causes, so at most six
            // throwables are written. The cap also ends the loop if a cause chain loops back on
            // itself.
            while (current != null && depth <= 5) {
                sb.append(depth == 0 ? "" : "caused by: ").append(current).append('\n');
                for (StackTraceElement frame : current.getStackTrace()) {
                    sb.append("    at ").append(frame).append('\n');
                }
                current = current.getCause();
                depth++;
            }

            // The summary line is written before the crash file. appendSummary swallows its own
            // errors, so a failed summary never stops the trace from being written.
            appendSummary(ctx, problem);

            File file = new File(ctx.getFilesDir(), CRASH_FILE);
            // Opened with append false, so the file holds only the most recent failure.
            FileOutputStream out = new FileOutputStream(file, false);
            try { out.write(sb.toString().getBytes("UTF-8")); }
            finally { out.close(); }
        } catch (Throwable ignored) {
            // Recording the failure must never become a second failure.
        }
    }

    /** Appends one bounded line per failure. */
    private static void appendSummary(Context ctx, Throwable problem) {
        try {
            String line = new Date().toString() + "  " + problem;
            // Line breaks inside the message are flattened so each failure is exactly one line.
            // The 300-character cap keeps one entry from filling the log.
            line = line.replace('\r', ' ').replace('\n', ' ');
            if (line.length() > 300) line = line.substring(0, 300);

            File dir = ctx.getFilesDir();
            File file = new File(dir, FAILURES_FILE);

            StringBuilder existing = new StringBuilder();
            // A file already at or over the limit is not read, so its old lines are dropped and
            // the file starts again with only the new line.
            if (file.exists() && file.length() < FAILURES_MOST_BYTES) {
                FileInputStream in = new FileInputStream(file);
                try {
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    byte[] chunk = new byte[4096];
                    int n;
                    while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
                    existing.append(buf.toString("UTF-8"));
                } finally { in.close(); }
            }
            existing.append(line).append('\n');
            // Example: 8000 characters already in the log plus a 250-character line gives 8250,
            // which is over 8192. The last 8192 characters begin partway through a line, so
            // everything up to the first newline is cut. One entry is at most 301 characters with
            // its newline, so the tail always contains a newline to cut at.
            if (existing.length() > FAILURES_MOST_BYTES) {
                // Keep the tail, and cut at a line boundary so the first line we keep is whole.
                String tail = existing.substring(existing.length() - FAILURES_MOST_BYTES);
                int nl = tail.indexOf('\n');
                if (nl >= 0) tail = tail.substring(nl + 1);
                existing = new StringBuilder(tail);
            }

            // The whole file is rewritten with the merged and trimmed text instead of appended to.
            FileOutputStream out = new FileOutputStream(file, false);
            try { out.write(existing.toString().getBytes("UTF-8")); }
            finally { out.close(); }
        } catch (Throwable ignored) { }
    }

    /** Recorded failures, one per line, oldest first. Empty if none can be read. */
    static String failureSummary(Context anyContext) {
        Context ctx = anyContext != null ? anyContext : context;
        if (ctx == null) return "";
        try {
            // A missing log throws here and is caught below, so an app with no recorded failures
            // gets an empty string.
            FileInputStream in = new FileInputStream(new File(ctx.getFilesDir(), FAILURES_FILE));
            try {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
                return buf.toString("UTF-8");
            } finally { in.close(); }
        } catch (Throwable ignored) { return ""; }
    }

    /** The trace text to show, or empty if nothing has been recorded. Never throws. */
    static String lastFailure(Context anyContext) {
        Context ctx = anyContext != null ? anyContext : context;
        if (ctx == null) return "";
        File file = new File(ctx.getFilesDir(), CRASH_FILE);
        // The existence check returns empty without opening the file. Read errors after this point
        // also return empty.
        if (!file.exists()) return "";
        try {
            FileInputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
                return buf.toString("UTF-8");
            } finally { in.close(); }
        } catch (Throwable ignored) {
            return "";
        }
    }

    /** Delete the stored crash. Never throws. */
    static void forgetFailure(Context anyContext) {
        Context ctx = anyContext != null ? anyContext : context;
        if (ctx == null) return;
        // Only the full trace is removed. The summary log keeps its lines.
        try { new File(ctx.getFilesDir(), CRASH_FILE).delete(); } catch (Throwable ignored) { }
    }

    private static String versionName(Context ctx) {
        try {
            // Any failure to look up the package gives "unknown", so the crash header always has a
            // version line.
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Throwable t) {
            return "unknown";
        }
    }
}
