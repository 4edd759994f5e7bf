/*
 * Does one poll of the assistant job queue. It checks that a server and a session cookie are
 * present, fetches that server's jobs as JSON with the cookie, turns them into JobWatch.Job
 * records and asks JobWatch.decide which ones deserve a notification. It posts those unless the
 * assistant is on screen, then moves the watermark forward. State lives in the same welux_watch
 * preferences that JobWatchService writes, and note stores a one-line summary of every outcome in
 * last_read. Nothing here throws to the caller: failures come back as -1 or false.
 */
package com.calvatro.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The whole watch loop without the service, so both JobWatchService and
 * JobWatchJob can run it.
 */
final class JobWatchWorker {

    static final String BASE = "https://app.example";
    private static final String PREFS = "welux_watch";
    static final String KEY_ENABLED = "enabled";
    /**
     * Taken from the service's constant so both classes read the same key.
     */
    static final String KEY_VISIBLE = JobWatchService.KEY_VISIBLE;
    static final String KEY_SERVER = "server_id";
    static final String KEY_BASELINE = "baseline_done";
    /** Newest job time this watch has read. */
    static final String KEY_LAST_SEEN = "last_seen_ms";
    /** The outcome of the last read, timestamped. */
    static final String KEY_LAST_READ = "last_read";

    private JobWatchWorker() {}

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * One read of the queue and the notifications for what it found. Returns
     * how many notifications it posted, or -1 when it could not read at all.
     */
    static int tick(Context context, String cookie) {
        SharedPreferences p = prefs(context);
        String server = p.getString(KEY_SERVER, "");
        // Both early exits return before any network use and leave the watermark and baseline
        // untouched, so the next tick starts again from the same point.
        if (server == null || server.isEmpty()) { note(context, "no machine to watch"); return -1; }
        // This only checks that the token name appears somewhere in the cookie string; it does not
        // check the token's value.
        if (cookie == null || !cookie.contains("welux_token")) {
            note(context, "no session"); return -1;
        }

        HttpURLConnection connection = null;
        try {
            URL url = new URL(AssistClient.base(context, BASE) + "/api/hosting/servers/" + server
                + "/assistant/jobs");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("Accept", "application/json");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            // getResponseCode sends the request; any status other than 200 returns -1 before the
            // body is read, and the stored state is left alone.
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                note(context, "read answered " + status);
                return -1;
            }
            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(connection.getInputStream(), "UTF-8"));
            // readLine drops line breaks, which the JSON parse does not need.
            for (String line; (line = reader.readLine()) != null; ) body.append(line);
            reader.close();

            List<JobWatch.Job> jobs = parse(body.toString());
            // firstRun stays true until a read completes, including right after watchServer
            // switches to a new server.
            boolean firstRun = !p.getBoolean(KEY_BASELINE, false);
            // decide gets the stored watermark (0 if none was ever written) and a copy of the ids
            // created on this phone.
            List<JobWatch.Note> notes = JobWatch.decide(jobs,
                p.getLong(KEY_LAST_SEEN, 0), firstRun, JobWatchService.phoneJobs(context));
            // While the app is in front it shows the replies itself.
            boolean visible = p.getBoolean(KEY_VISIBLE, false);
            int posted = 0;
            // Notes found while the app is visible are skipped, but the watermark below still
            // moves past their jobs.
            if (!visible) {
                for (JobWatch.Note note : notes) {
                    if (post(context, note, server)) posted++;
                }
            }
            // The watermark and baseline are written only here, after a 200; since parse never
            // throws, a malformed body gives an empty list and still reaches this point.
            long newestSeen = JobWatch.newest(jobs, System.currentTimeMillis());
            p.edit().putLong(KEY_LAST_SEEN, newestSeen)
                    .putBoolean(KEY_BASELINE, true).apply();
            note(context, "read ok: " + jobs.size() + " job(s), " + notes.size()
                    + " worth saying, " + posted + " posted"
                    + (visible ? " (the app is in front)" : ""));
            return posted;
        } catch (Exception failed) {
            note(context, "read failed: " + failed.getClass().getSimpleName());
            return -1;
        } finally {
            // disconnect runs on every path after openConnection, including the -1 return for a
            // bad status.
            if (connection != null) connection.disconnect();
        }
    }

    /** The WebView session for the site, or null when it cannot be read. */
    static String cookie() {
        try {
            // getInstance throws when WebView cannot be loaded; that and a null manager both give
            // null, which tick reports as no session.
            CookieManager manager = CookieManager.getInstance();
            if (manager == null) return null;
            return manager.getCookie(AssistClient.base(WeluxApp.context(), BASE));
        } catch (Throwable winding_down) {
            return null;
        }
    }

    /** Read one /assistant/jobs body into Job records. */
    static List<JobWatch.Job> parse(String body) {
        List<JobWatch.Job> jobs = new ArrayList<>();
        try {
            // A body that is not an object, or has no jobs array, yields an empty list rather than
            // an error.
            JSONArray rows = new JSONObject(body).optJSONArray("jobs");
            if (rows == null) return jobs;
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                // Entries that are not objects are skipped; missing fields default to empty
                // strings, and a missing or unparseable updatedAt becomes 0.
                if (row == null) continue;
                JSONArray files = row.optJSONArray("files");
                jobs.add(new JobWatch.Job(
                    row.optString("id", ""),
                    row.optString("status", ""),
                    row.optString("reply", ""),
                    isoToMillis(row.optString("updatedAt", "")),
                    // A missing `files` reads as nothing attached.
                    files == null ? 0 : files.length(),
                    row.optString("chatId", "")));
            }
        } catch (Exception unreadable) {
            // An unreadable body reads as no jobs.
        }
        return jobs;
    }

    /** ISO-8601 (.toISOString) -> epoch ms; 0 when it will not parse. */
    static long isoToMillis(String iso) {
        if (iso == null || iso.isEmpty()) return 0;
        // Patterns go from most to least specific: a value with milliseconds and a literal Z
        // matches the first, while one with a +02:00 offset and no fraction falls through to the
        // last, where XXX reads the offset.
        for (String pattern : new String[]{
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ssXXX"}) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                // The UTC zone matters only for the two literal-Z patterns; the XXX patterns take
                // the zone from the text.
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                // parse(String) may stop before the end of the text, so trailing characters after
                // a full match are ignored.
                Date parsed = format.parse(iso);
                if (parsed != null) return parsed.getTime();
            } catch (Exception wrong_shape) {
                // Try the next pattern.
            }
        }
        return 0;
    }

    /** Show one notification; tapping it opens the chat it belongs to. */
    static boolean post(Context context, JobWatch.Note note, String server) {
        try {
            NotificationManager service = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
            if (service == null) return false;
            WeluxNative.channel(context, "welux-results", "WELUX Bot replies",
                NotificationManager.IMPORTANCE_HIGH, "A message or a finished job");

            Intent intent = new Intent(context, WeluxAssistActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("welux.notification.chat", note.chat);
            intent.putExtra("welux.notification.job", note.job);
            intent.putExtra("welux.notification.server", server);
            // The request code is the job id's hash, or 2 when there is no job, so taps for
            // different jobs keep their own extras; FLAG_UPDATE_CURRENT refreshes the extras when
            // a code is reused.
            PendingIntent tap = PendingIntent.getActivity(context,
                note.job.isEmpty() ? 2 : note.job.hashCode(), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, "welux-results") : new Notification.Builder(context);
            builder.setSmallIcon(R.drawable.ic_stat_welux)
                .setContentTitle(note.title)
                .setContentText(note.body)
                .setStyle(new Notification.BigTextStyle().bigText(note.body))
                .setAutoCancel(true)
                .setContentIntent(tap)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true);

            // Same tag and id every time: a new reply replaces the previous one.
            final String tag = "welux-assistant";
            final int replyId = 0;
            service.notify(tag, replyId, builder.build());
            return true;
        } catch (Throwable ignored) {
            // Any failure while building or posting returns false, so tick does not count it as
            // posted.
            return false;
        }
    }

    /** Remember the outcome of the last read, timestamped. */
    static void note(Context context, String line) {
        try {
            // Only the time of day is stored, with no date.
            String stamp = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date());
            // commit writes synchronously; JobWatchService and JobWatchJob both call tick on
            // background threads, so this write does not block the main thread.
            prefs(context).edit().putString(KEY_LAST_READ, stamp + " " + line).commit();
        } catch (Throwable unavailable) {}
    }
}
