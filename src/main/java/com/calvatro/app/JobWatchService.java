/*
 * Runs a foreground service that, every POLL_MS (45 s), hands the WebView cookie to
 * JobWatchWorker.tick on a fresh thread and then re-posts itself to a main-thread handler. The
 * polling flag gates that loop: onStartCommand sets it once, and onDestroy or a foreground timeout
 * clears it and drops the queued callback. Static helpers keep the watch settings in the
 * welux_watch preferences that the worker also reads: the on/off switch, whether the assistant is
 * on screen, the ids of jobs made on this phone, and the watched server with its baseline and
 * watermark. Switching watching on or off always starts or stops both this service and the
 * periodic JobWatchJob.
 */
package com.calvatro.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.CookieManager;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Foreground service that polls the assistant job queue while the app is in
 * the background, and posts a notification when a job worth telling about
 * finishes. The periodic JobWatchJob runs the same loop alongside it.
 */
public class JobWatchService extends Service {

    private static final String PREFS = "welux_watch";
    private static final String KEY_ENABLED = "enabled";
    /** Jobs this phone created (a set of the ids it was given). */
    static final String KEY_PHONE_JOBS = "phone_jobs";
    /** Whether the assistant is on screen right now. */
    static final String KEY_VISIBLE = "app_visible";
    private static final String KEY_SERVER = "server_id";
    /** Whether the first read for the watched server has been done. */
    private static final String KEY_BASELINE = "baseline_done";
    /** Newest job time this watch has read. */
    private static final String KEY_LAST_SEEN = "last_seen_ms";

    static final String BASE = "https://app.example";
    private static final int NOTE_ID = 22341;
    /** Time between two polls. */
    static final long POLL_MS = 45000;

    /**
     * The poll Runnable and the lifecycle callbacks all run on this main-looper handler, so
     * polling is read and written only on the main thread; worker threads only post to it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set once a startForeground call has succeeded, so later start commands don't build the
     * notification again.
     */
    private boolean foreground;
    private boolean polling;
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            // A run that a worker thread queued before onDestroy or a timeout ends here instead of
            // starting another read.
            if (!polling) return;
            final CookieManager jar;
            try {
                jar = CookieManager.getInstance();
            } catch (Exception e) {
                // WebView not available: a later poll will try again.
                handler.postDelayed(this, POLL_MS);
                return;
            }
            // A network poll does not belong on the main thread.
            new Thread(new Runnable() {
                @Override public void run() {
                    try { tick(jar); } catch (Exception ignored) {}
                    // The next poll is queued only after the read returns, so reads never overlap;
                    // a slow read (up to 15 s to connect plus 20 s to read) stretches the gap
                    // between polls.
                    handler.postDelayed(poll, POLL_MS);
                }
            }, "welux-jobwatch").start();
        }
    };

    // ========================= state =====================================

    /** Start the service and put the periodic job on the schedule. */
    static void start(Context context) {
        try {
            Intent intent = new Intent(context, JobWatchService.class);
            // From API 26 a background start must use startForegroundService, and the service then
            // has to call startForeground soon after, which onStartCommand does through
            // goForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent);
            else context.startService(intent);
        } catch (Exception ignored) {
            // Losing one start cannot corrupt anything.
        }
        // The job keeps its own clock as well (scheduling is idempotent).
        JobWatchJob.schedule(context);
    }

    static void stop(Context context) {
        try { context.stopService(new Intent(context, JobWatchService.class)); }
        catch (Exception ignored) {}
        JobWatchJob.cancel(context);
    }

    /** Is the person's arrangement to be watching? On by default. */
    static boolean watching(Context context) {
        // A missing key counts as on, so watching is active until setWatching(false) is called.
        return prefs(context).getBoolean(KEY_ENABLED, true);
    }

    static void setWatching(Context context, boolean on) {
        prefs(context).edit().putBoolean(KEY_ENABLED, on).apply();
        // The preference is applied before the start, so onStartCommand's watchingSafely check
        // already sees the new value.
        if (on) start(context);
        else stop(context);
    }

    /**
     * The worker reads this flag and posts nothing while it is true.
     */
    static void setVisible(Context context, boolean visible) {
        prefs(context).edit().putBoolean(KEY_VISIBLE, visible).apply();
    }

    /** A job created here. Capped at 100, oldest-out. */
    static void phoneOwned(Context context, String id) {
        if (id == null || id.isEmpty()) return;
        // Adding an id that is already present leaves the set unchanged, so a duplicate neither
        // grows it nor trims it; with 100 stored ids a new one makes 101 and the loop removes the
        // first in iteration order, leaving 100.
        Set<String> jobs = new LinkedHashSet<>(phoneJobs(context));
        jobs.add(id);
        while (jobs.size() > 100) {
            // Trim from the front (oldest).
            jobs.remove(jobs.iterator().next());
        }
        // The stored set is always a fresh copy, never the instance the preferences returned.
        prefs(context).edit().putStringSet(KEY_PHONE_JOBS, jobs).apply();
    }

    static Set<String> phoneJobs(Context context) {
        Set<String> stored = prefs(context).getStringSet(KEY_PHONE_JOBS, null);
        return stored == null
            ? new HashSet<String>()
            // Copy out: prefs hands back its own set, which must not be mutated.
            : new HashSet<>(stored);
    }

    /** Remember which machine this phone watches. */
    static void watchServer(Context context, String serverId) {
        if (serverId == null || serverId.isEmpty()) return;
        SharedPreferences p = prefs(context);
        // The empty default means the first call with any non-empty server id always records it.
        String known = p.getString(KEY_SERVER, "");
        // A different server is a new baseline: its old jobs are not reported.
        // The same server keeps its watermark.
        if (!serverId.equals(known)) {
            // Resetting the baseline and setting the watermark to now makes the worker's next read
            // a first run, with last_seen_ms at the current time.
            p.edit().putString(KEY_SERVER, serverId)
                    .putBoolean(KEY_BASELINE, false)
                    .putLong(KEY_LAST_SEEN, System.currentTimeMillis()).apply();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    // ========================= lifecycle =================================

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: if the OS kills the service, it is not recreated.
        if (!watchingSafely()) { stopSelf(); return START_NOT_STICKY; }
        // goForeground comes first because a service started with startForegroundService must call
        // startForeground; it returns at once if the service is already foreground.
        goForeground();
        try {
            // Only the first start command posts poll, so repeated starts keep a single loop.
            if (!polling) { polling = true; handler.post(poll); }
        } catch (Throwable fatal) {
            WeluxApp.record(this, fatal);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    // Android may stop a foreground service that has run out of its time
    // limit; stop cleanly and leave the watching to the periodic job.
    @Override public void onTimeout(int startId, int fgsType) { stopForTimeout(fgsType); }
    /**
     * This form carries no service type, so the log message shows type 0.
     */
    @Override public void onTimeout(int startId) { stopForTimeout(0); }
    /**
     * Clears polling and removes the queued run before stopSelf so no further read starts, then
     * schedules JobWatchJob so the periodic job keeps watching.
     */
    private void stopForTimeout(int fgsType) {
        try {
            WeluxApp.record(this, new IllegalStateException("the watcher hit Android's "
                + "foreground-service time limit (type " + fgsType + "); stopping it "
                + "so the app is not killed"));
        } catch (Throwable ignored) {}
        polling = false;
        handler.removeCallbacks(poll);
        stopSelf();
        JobWatchJob.schedule(this);
    }

    @Override public void onDestroy() {
        // Both steps are needed: removeCallbacks drops the pending run, and clearing polling stops
        // a run that a worker thread still mid-read posts afterwards.
        polling = false;
        handler.removeCallbacks(poll);
        super.onDestroy();
    }

    /**
     * The service is only started, never bound.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    /** Fallback notification needing nothing beyond the channel and the icon. */
    private Notification minimalNotification() {
        Notification.Builder bare = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, "welux-watch")
            : new Notification.Builder(this);
        return bare.setSmallIcon(R.drawable.ic_stat_welux)
            .setContentTitle("WELUX Bot")
            .setOngoing(true)
            .build();
    }

    /** Reading the watch state must never take the service with it. If this
     *  cannot answer, answer no. */
    private boolean watchingSafely() {
        try { return watching(this); }
        catch (Throwable problem) { WeluxApp.record(this, problem); return false; }
    }

    private void goForeground() {
        if (foreground) return;
        try {
            WeluxNative.channel(this, "welux-watch", "WELUX Bot is watching", NotificationManager.IMPORTANCE_MIN,
                "Shown while the app is waiting to tell you a job finished");
            Intent open = new Intent(this, WeluxAssistActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 1 keeps this tap intent separate from the reply notifications, which
            // use 2 or a job id's hash.
            PendingIntent tap = PendingIntent.getActivity(this, 1, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder watch = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, "welux-watch") : new Notification.Builder(this);
            watch.setSmallIcon(R.drawable.ic_stat_welux)
                .setContentTitle("WELUX Bot")
                .setContentText("Waiting to tell you when a job finishes")
                .setContentIntent(tap).setOngoing(true).setShowWhen(false);
            try {
                // From API 34 the service type is passed explicitly, here dataSync, and a
                // timed-out dataSync service is handled by onTimeout.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(NOTE_ID, watch.build(),
                        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                } else {
                    startForeground(NOTE_ID, watch.build());
                }
            } catch (Throwable problem) {
                WeluxApp.record(this, problem);
                // Fall back to the bare notification.
                startForeground(NOTE_ID, minimalNotification());
            }
            // Reached only after one of the startForeground calls returned normally.
            foreground = true;
        } catch (Throwable fatal) {
            WeluxApp.record(this, fatal);
            // Stopping avoids leaving a service started with startForegroundService that never
            // became foreground.
            stopSelf();
        }
    }

    // ========================= the check =================================

    private void tick(CookieManager jar) {
        // The worker carries the whole watch loop, shared with JobWatchJob.
        JobWatchWorker.tick(this, jar == null ? null : jar.getCookie(AssistClient.base(this, BASE)));
    }

}
