/*
 * The app's own event log: what the ear heard, how each turn went, how the assistant was reached.
 * Each event goes to Log and, on one background writer thread, to a bounded file in the files
 * directory whose newest 16 KiB are kept. remember() also keeps the latest way the assistant was
 * reached in preferences. reportStoredCrash() copies a crash stored by an earlier run into the log
 * once; the crash file itself stays for the error screen. Nothing here throws.
 */
package com.calvatro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class DeviceReport {
    private static final String TAG = "WELUXReport";
    static final String FILE = "device-report.log";
    private static final String PREFS = "welux_report";
    private static final int MOST_BYTES = 16384;

    /** One daemon thread writes, so callers on the ear's threads never wait on the disk. */
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "welux-report");
        t.setDaemon(true);
        return t;
    });

    private DeviceReport() { }

    static void ear(Context c, String topic, String detail) {
        note(c, "ear " + topic + ": " + detail);
    }

    static void turn(Context c, String what, String jobId, int polls, long elapsedMs, int replyChars, String detail) {
        note(c, "turn " + what + " job=" + jobId + " polls=" + polls + " ms=" + elapsedMs
                + " chars=" + replyChars + (detail == null || detail.isEmpty() ? "" : " " + detail));
    }

    static void assist(Context c, String surface, String event) {
        note(c, "assist " + surface + ": " + event);
    }

    /** The latest way the assistant was reached, with its flags. */
    static void remember(Context c, String how, boolean shown, boolean other, String detail) {
        String line = how + " shown=" + shown + " other=" + other + (detail == null || detail.isEmpty() ? "" : " " + detail);
        try {
            if (c != null) prefs(c).edit().putString("last_assist", line)
                    .putLong("last_assist_at", System.currentTimeMillis()).apply();
        } catch (Throwable ignored) { }
        note(c, "remember " + line);
    }

    /** Copies a crash stored by an earlier run into the log, once per crash. */
    static void reportStoredCrash(final Context c) {
        if (c == null) return;
        try {
            WRITER.execute(() -> {
                try {
                    String crash = WeluxApp.lastFailure(c);
                    if (crash.isEmpty()) return;
                    SharedPreferences p = prefs(c);
                    if (p.getInt("reported_crash", 0) == crash.hashCode()) return;
                    append(c, "crash stored by an earlier run:\n" + crash.trim()
                            + "\nfailures:\n" + WeluxApp.failureSummary(c).trim());
                    p.edit().putInt("reported_crash", crash.hashCode()).apply();
                } catch (Throwable ignored) { }
            });
        } catch (Throwable ignored) { }
    }

    private static void note(final Context c, String line) {
        try {
            final String text = String.valueOf(line).replace('\r', ' ').replace('\n', ' ');
            Log.i(TAG, text);
            if (c == null) return;
            final Context app = c.getApplicationContext() != null ? c.getApplicationContext() : c;
            WRITER.execute(() -> append(app, text));
        } catch (Throwable ignored) { }
    }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Adds one stamped entry and keeps the newest MOST_BYTES, cut at a line start. */
    private static void append(Context c, String text) {
        try {
            File file = new File(c.getFilesDir(), FILE);
            StringBuilder all = new StringBuilder();
            if (file.exists()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                try (FileInputStream in = new FileInputStream(file)) {
                    byte[] chunk = new byte[4096];
                    int n;
                    while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
                }
                all.append(buf.toString("UTF-8"));
            }
            all.append(new Date()).append("  ").append(text).append('\n');
            if (all.length() > MOST_BYTES) {
                String tail = all.substring(all.length() - MOST_BYTES);
                int nl = tail.indexOf('\n');
                all = new StringBuilder(nl >= 0 ? tail.substring(nl + 1) : tail);
            }
            try (FileOutputStream out = new FileOutputStream(file, false)) {
                out.write(all.toString().getBytes("UTF-8"));
            }
        } catch (Throwable ignored) { }
    }
}
