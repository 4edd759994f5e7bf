/*
 * Runs a periodic JobScheduler job that polls the Plan server for waiting notices and turns
 * check-in and task notices into Android notifications. schedule registers the job once. On each
 * run, onStartJob hands a session cookie to a worker thread that calls tick. tick uses call for
 * the GET and the read acknowledgement, post to build each notification, and note to record a
 * one-line outcome. One SharedPreferences file holds both the set of notice ids already handled
 * and that outcome line. Each notification's id and its PendingIntent request codes all come from
 * the notice's key via HavenNotes.
 */
package com.calvatro.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Raises WELUX Plan's notices as Android notifications.
 *
 * Every 15 minutes, asks Plan what is waiting, raises each one as a real
 * Android notification, and marks it read.
 */
public class HavenWatch extends JobService {

    /**
     * Serves as the JobScheduler job id, and schedule also uses it to recognise a job that is
     * already pending.
     */
    static final int ID = 5719298;
    static final String NAME = "WELUX Plan";
    static final String CHANNEL = "welux-haven";
    static final String CHANNEL_WORDS = "Reminders for your jobs, from WELUX Plan";
    static final String TAG_NOTE = "welux-haven";
    /**
     * Used both as the prefix of every request URL and as the Origin header value.
     */
    static final String BASE = "https://app.example";
    /**
     * 15 × 60 × 1000 = 900000 ms, which is JobScheduler's minimum periodic interval.
     */
    static final long PERIOD_MS = 15L * 60L * 1000L;
    /**
     * Key under which note stores the timestamped outcome of the latest pass in the PREFS file.
     */
    static final String KEY_LAST = "last_read";
    private static final String PREFS = "welux_haven";
    /**
     * String set of notice ids this phone has already handled, either posted or deliberately
     * skipped.
     */
    private static final String KEY_SEEN = "seen";
    private static final String LOG = "WELUXHaven";


    /** The companion app's package names, tried in order. */
    private static final String[] ITS_APP = {
        "com.calvatro.apps.haven",
        "com.calvatro.apps.lux_plan"
    };

    /** Register the watch. Idempotent, and safe to call on every launch. */
    static void schedule(Context c) {
        // Any failure, Errors included, goes to WeluxApp.record; a non-Exception throwable is
        // wrapped so record always receives an Exception.
        try {
            JobScheduler js = (JobScheduler) c.getSystemService(
                Context.JOB_SCHEDULER_SERVICE);
            if (js == null) return;
            // Returning early keeps the pending job as it is, because scheduling the same id again
            // would replace it and restart its period.
            for (JobInfo j : js.getAllPendingJobs())
                if (j.getId() == ID) return; // already scheduled

            JobInfo job = new JobInfo.Builder(ID,
                new ComponentName(c, HavenWatch.class))
                .setPersisted(true)                       // survives reboot
                .setPeriodic(PERIOD_MS)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
            // The scheduler's result code is only logged, never acted on.
            int r = js.schedule(job);
            Log.i(LOG, "scheduled: " + r);
        } catch (Throwable t) {
            WeluxApp.record(c, t instanceof Exception ? (Exception) t
                : new IllegalStateException(String.valueOf(t)));
        }
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // The network pass runs on its own thread, off the main thread, and
        // reports back to the scheduler when it is done.
        final String cookie = JobWatchWorker.cookie();
        new Thread(new Runnable() { public void run() {
            // Stays -1 when tick throws, which matches tick's own "could not run" result.
            int posted = -1;
            try { posted = tick(HavenWatch.this, cookie); }
            catch (Throwable t) {
                WeluxApp.record(HavenWatch.this, t instanceof Exception
                    ? (Exception) t : new IllegalStateException(String.valueOf(t)));
            }
            Log.i(LOG, "ran: posted=" + posted);
            // Passing false asks for no retry of this run; the periodic schedule itself carries
            // on.
            try { jobFinished(params, false); } catch (Throwable ignore) {}
        }}, "welux-haven").start();
        return true; // still working -- tell the scheduler not to assume we are done
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Tell JobScheduler we want the job rescheduled rather than dropped.
        return true;
    }

    // -- one pass ------------------------------------------------------------

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Fetch, post, ack. Returns how many were posted, or -1 if it could not run. */
    static int tick(Context c, String cookie) {
        // No network call is made unless the cookie contains the welux_token substring.
        if (cookie == null || !cookie.contains("welux_token")) {
            note(c, "no session");
            return -1;
        }
        JSONObject r = call("GET", "/api/haven/notices", cookie, null);
        // null means a transport or parsing failure inside call. An error key means the server
        // refused, including errors call synthesises from an HTTP status of 400 or above.
        if (r == null || r.has("error")) {
            note(c, "read failed" + (r == null ? "" : ": " + r.optString("error")));
            return -1;
        }
        JSONArray notices = r.optJSONArray("notices");
        // The phone keeps its own list of notices it has already handled, so
        // they are not posted again on a later pass. This pass's ids go in after the stored
        // ones, which come back in no order, so the trim below drops stored ones first.
        java.util.Set<String> seen = new java.util.LinkedHashSet<String>(
            prefs(c).getStringSet(KEY_SEEN, new java.util.HashSet<String>()));
        java.util.List<String> readOnPhone = new java.util.ArrayList<String>();
        int posted = 0;
        long now = System.currentTimeMillis();
        for (int i = 0; notices != null && i < notices.length(); i++) {
            JSONObject n = notices.optJSONObject(i);
            if (n == null) continue;
            String id = n.optString("id");
            String category = n.optString("category");
            // Skips notices with no id, ones already in seen, and ones the server already marks
            // read.
            if (id.isEmpty() || seen.contains(id) || n.optBoolean("read")) continue;
            if (!(category.equals("checkin") || category.equals("tasks"))) continue;
            // A task notice older than 45 minutes is marked seen without being posted.
            long at = HavenNotes.millis(n.optString("at"));
            // The age test only applies when at is positive. Example: at 10:00 and now 10:50 gives
            // 3000000 ms, which exceeds 2700000, so the notice is marked seen and not posted.
            if (category.equals("tasks") && at > 0 && now - at > 2700000L) {
                seen.add(id);
                continue;
            }
            // Only successfully posted ids are acknowledged to the server.
            if (post(c, n)) { posted++; readOnPhone.add(id); }
            // Remembered even when the post fails, so it is not raised again.
            seen.add(id);
        }
        if (!readOnPhone.isEmpty()) {
            // An acknowledgement failure is ignored. Those ids stay in seen, so this phone never
            // reposts them even though the server may still list them unread.
            try {
                call("POST", "/api/haven/notices/read", cookie,
                    new JSONObject().put("ids", new JSONArray(readOnPhone)));
            } catch (Exception ignore) {}
        }
        // Keep the memory bounded.
        if (seen.size() > 300) {
            java.util.List<String> keep = new java.util.ArrayList<String>(seen);
            seen = new java.util.HashSet<String>(
                keep.subList(keep.size() - 300, keep.size()));
        }
        // apply writes asynchronously, and every id added in this pass, posted or skipped, is
        // stored.
        prefs(c).edit().putStringSet(KEY_SEEN, seen).apply();
        note(c, "read: " + posted + " posted");
        return posted;
    }

    /** Tiny HTTP call that never throws -- returns null on any failure. */
    static JSONObject call(String method, String path, String cookie, JSONObject body) {
        HttpURLConnection conn = null;
        try {
            // path must start with a slash, since it is appended directly to BASE.
            conn = (HttpURLConnection) new URL(AssistClient.base(WeluxApp.context(), BASE) + path).openConnection();
            conn.setRequestMethod(method);
            conn.setRequestProperty("Cookie", cookie);
            conn.setRequestProperty("Origin", AssistClient.base(WeluxApp.context(), BASE));
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "WELUXApp/4 (haven)");
            conn.setConnectTimeout(15000);
            // Reads are bounded, shorter for a GET than for a write.
            conn.setReadTimeout(method.equals("GET") ? 20000 : 120000);
            // Only requests with a body send JSON; in this class that is the POST acknowledgement.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes("UTF-8"));
                os.close();
            }
            int code = conn.getResponseCode();
            // getErrorStream can be null on an error status, in which case the body stays empty.
            java.io.InputStream is = code >= 400 ? conn.getErrorStream()
                                                 : conn.getInputStream();
            StringBuilder sb = new StringBuilder();
            if (is != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line;
                while ((line = br.readLine()) != null) sb.append(line);
                br.close();
            }
            // An empty body yields an empty object; a non-JSON body throws and makes call return
            // null.
            JSONObject out = sb.length() > 0 ? new JSONObject(sb.toString()) : new JSONObject();
            // A failed status without an error message gets one naming the code.
            if (code >= 400 && !out.has("error"))
                out.put("error", NAME + " answered " + code);
            return out;
        } catch (Exception e) {
            return null;
        } finally {
            // The connection is released on every path, including the early return inside the
            // catch.
            if (conn != null) conn.disconnect();
        }
    }

    /** Raise one notification. Returns true if it could be posted. */
    static boolean post(Context c, JSONObject n) {
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(
                Context.NOTIFICATION_SERVICE);
            if (nm == null) return false;
            // The channel is set up before every post, so posting works even if no earlier code
            // created it.
            WeluxNative.channel(c, CHANNEL, NAME,
                NotificationManager.IMPORTANCE_HIGH, CHANNEL_WORDS);

            String key = n.optString("key");
            String kind = HavenNotes.kind(key);
            String jobId = HavenNotes.target(key);
            // This number is both the notification id and the base of all request codes, so a
            // later notice with the same key replaces the earlier notification.
            int code = HavenNotes.notificationId(key);

            // The channel-taking constructor exists only on API 26 and later; older versions use
            // the plain builder.
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(c, CHANNEL)
                : new Notification.Builder(c);

            String body = n.optString("body");
            b.setSmallIcon(R.drawable.ic_stat_welux)
                .setContentTitle(n.optString("title"))
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(open(c, code))
                .setShowWhen(true);

            // Answer the notice without opening anything: check-ins get quick
            // answers and a free-text reply, blocks get done / not today.
            if (kind.equals("checkin")) {
                b.addAction(action(c, code, "busy", jobId, "Busy"));
                b.addAction(action(c, code, "unwell", jobId, "Not well"));
                // Or say what is going on, in their own words.
                android.app.RemoteInput ri = new android.app.RemoteInput.Builder("haven.words")
                    .setLabel("Tell " + NAME + " what's going on").build();
                // FLAG_UPDATE_CURRENT, and mutable on Android 12+ so the reply text can be filled in.
                PendingIntent wi = PendingIntent.getBroadcast(c, code * 8 + 7,
                    HavenReply.intent(c, code, "words", jobId),
                    PendingIntent.FLAG_UPDATE_CURRENT
                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
                b.addAction(new Notification.Action.Builder(null, "Reply", wi)
                    .addRemoteInput(ri).build());
            } else if (kind.equals("block")) {
                b.addAction(action(c, code, "done", jobId, "Done"));
                b.addAction(action(c, code, "later", jobId, "Not today"));
            }

            // Posted under the CHANNEL tag, so the tag and code pair identifies this notification.
            nm.notify(CHANNEL, code, b.build());
            return true;
        } catch (Throwable t) {
            WeluxApp.record(c, t instanceof Exception ? (Exception) t
                : new IllegalStateException(String.valueOf(t)));
            // Returning false still lets tick add the id to seen, so a failing notice is not
            // retried.
            return false;
        }
    }

    private static Notification.Action action(Context c, int code, String kind,
                                              String jobId, String label) {
        Intent i = HavenReply.intent(c, code, kind, jobId);
        // PendingIntent matching ignores extras, so each action gets its own request code, code ×
        // 8 plus the kind's slot. Otherwise one action's intent would overwrite another's.
        PendingIntent pi = PendingIntent.getBroadcast(
            c, code * 8 + HavenNotes.slot(kind), i,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE); // one intent per action
        return new Notification.Action.Builder(null, label, pi).build();
    }

    /** Open the companion app when it is installed, the assist screen otherwise. */
    static PendingIntent open(Context c, int code) {
        Intent launch = null;
        // The first package in ITS_APP that has a launch intent wins; later ones are not queried
        // once launch is set.
        for (String pkg : ITS_APP)
            if (launch == null) launch = c.getPackageManager()
                                          .getLaunchIntentForPackage(pkg);
        if (launch == null) launch = new Intent(c, WeluxAssistActivity.class);
        // NEW_TASK is needed to start an activity from a non-activity context such as this
        // notification.
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(c, code * 8, launch,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Keep the most recent outcome somewhere the user can read it. */
    static void note(Context c, String what) {
        try {
            String stamp = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
            // commit writes synchronously, and any failure in formatting or storing is silently
            // dropped.
            prefs(c).edit().putString(KEY_LAST, stamp + " " + what).commit();
        } catch (Throwable ignore) {}
    }
}
