/*
 * Delivers reminders as notifications, including when the app is not running. schedule first
 * records each reminder as a JSON entry in a private SharedPreferences list, then either posts it
 * at once or arms an AlarmManager broadcast aimed back at this receiver. onReceive posts and
 * removes the entry when that alarm fires, and re-arms every stored entry after a boot or a
 * package replacement. One int id links the stored entry, the alarm's PendingIntent request code
 * and the notification id, which lets drop and re-arming find the same reminder.
 */
package com.calvatro.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

/** A reminder that has to survive the app closing. The AlarmManager broadcast wakes WELUX Bot when it is not running,
 * just long enough to post the notification. The reminder is remembered on the device first, so it can be armed again
 * after a reboot or an update.
 *
 * Scheduled exactly when the app may; when exact alarms are not allowed the alarm is still set, inexactly, rather
 * than dropped. */
public final class LuxReminders extends BroadcastReceiver {
    /**
     * Set on each alarm Intent and checked first in onReceive, which tells a fired reminder apart
     * from boot and update broadcasts.
     */
    static final String ACTION = "com.calvatro.app.REMINDER";

    // The notification channel reminders are posted on.
    static final String CHANNEL = "lux_reminders";
    static final String CHANNEL_NAME = "WELUX Bot reminders";
    static final String CHANNEL_WORDS = "Reminders you asked WELUX Bot for";

    private static final String PREFS = "lux_reminders";
    private static final String KEY = "pending";
    /** The id given last in this process. */
    private static int lastId;

    /** Remember the reminder, then either ring now (it is already due, or almost) or arm the alarm for it. */
    static void schedule(Context c, String text, long when) {
        Context app = c.getApplicationContext();
        // Taking the low 31 bits of the current millis keeps the id non-negative. A call in the
        // same millisecond as the last one takes the next id, so each keeps its own request code.
        int id;
        synchronized (LuxReminders.class) {
            id = lastId = Math.max((int) (System.currentTimeMillis() & 0x7fffffff), (lastId + 1) & 0x7fffffff);
        }
        try {
            SharedPreferences p = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // The whole pending list is stored as one JSON array string, with "[]" when nothing is
            // stored yet.
            JSONArray a = new JSONArray(p.getString(KEY, "[]"));
            a.put(new JSONObject().put("id", id).put("text", text).put("when", when));
            p.edit().putString(KEY, a.toString()).apply();
        } catch (Exception ignored) {
            // Losing the record is not worth not ringing: the alarm below is the reminder itself.
        }
        // Anything due in under 30 seconds, past times included, is posted now. For example, when
        // is 20 s ahead, delay is 20000, below 30000, so it posts at once and its entry is dropped
        // straight away.
        long delay = when - System.currentTimeMillis();
        if (delay < 30_000) {
            post(app, id, text);
            drop(app, id);
        } else {
            arm(app, id, text, when);
        }
    }

    private static void arm(Context app, int id, String text, long when) {
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(app, LuxReminders.class).setAction(ACTION).putExtra("id", id).putExtra("text", text);
        // The id as request code keeps each reminder's PendingIntent separate; FLAG_IMMUTABLE
        // meets the mutability flag newer Android versions require.
        PendingIntent pi = PendingIntent.getBroadcast(app, id, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        try {
            // canScheduleExactAlarms exists only from API 31, so the version check has to come
            // first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                // Exact alarms not allowed: an inexact alarm that still arrives beats an exact one that was never set.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
            }
        } catch (SecurityException e) {
            // If the exact call is refused anyway, the same alarm is set inexactly.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, pi);
        }
    }

    @Override public void onReceive(Context c, Intent intent) {
        Context app = c.getApplicationContext();
        // A null intent gives ""; a null action gives "null" through String.valueOf. Neither
        // matches any branch, so the broadcast is ignored.
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        if (ACTION.equals(action)) {
            // A missing id reads as 0, which is then what drop removes.
            int id = intent.getIntExtra("id", 0);
            post(app, id, intent.getStringExtra("text"));
            drop(app, id);
            return;
        }
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            // Put every pending alarm back; ones already past are set a few seconds from now.
            try {
                JSONArray a = new JSONArray(app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .getString(KEY, "[]"));
                for (int i = 0; i < a.length(); i++) {
                    JSONObject o = a.getJSONObject(i);
                    // Past-due entries are pushed to five seconds from now. For example, an entry
                    // due ten minutes ago fires in 5 s. Entries stay in the list until their alarm
                    // fires and drop runs.
                    arm(app, o.optInt("id"), o.optString("text"),
                            Math.max(System.currentTimeMillis() + 5000, o.optLong("when")));
                }
            } catch (Exception ignored) {
            }
        }
    }

    /** Take a reminder off the pending list. */
    private static void drop(Context c, int id) {
        try {
            SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONArray a = new JSONArray(p.getString(KEY, "[]"));
            JSONArray rest = new JSONArray();
            // Rebuilds the list without every entry whose id matches, then writes it back whole.
            for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).optInt("id") != id) rest.put(a.get(i));
            p.edit().putString(KEY, rest.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    static void post(Context app, int id, String text) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is passed to WeluxNative.channel before each post on API 26+, because from
        // that level a notification needs a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            WeluxNative.channel(app, CHANNEL, CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH, CHANNEL_WORDS);
        // Tapping opens LuxActivity; NEW_TASK is set because this may run from a receiver with no
        // activity.
        PendingIntent tap = PendingIntent.getActivity(app, id,
                new Intent(app, LuxActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(app, CHANNEL) : new Notification.Builder(app);
        // A null text shows as an empty body; BigTextStyle lets long text expand past one line.
        b.setSmallIcon(R.drawable.ic_stat_welux).setContentTitle("Reminder").setContentText(text == null ? "" : text)
                .setStyle(new Notification.BigTextStyle().bigText(text == null ? "" : text))
                .setAutoCancel(true).setContentIntent(tap).setCategory(Notification.CATEGORY_REMINDER);
        try {
            // Posting with the reminder's id means a later post with the same id replaces this
            // notification.
            nm.notify(id, b.build());
        } catch (SecurityException e) {
            // Notifications not permitted: the reminder is missed, and that is all that is lost.
        }
    }
}
