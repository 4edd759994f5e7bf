/*
 * The notification listener. Android binds it once the user grants notification access; while it
 * is connected the static readers see the phone's active notifications (our own and group summaries
 * left out, newest first), match them by app or sender, answer one through its reply box and clear
 * them all. The same component is what PhoneMedia names to the media-session manager.
 */
package com.calvatro.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class WeluxNotifications extends NotificationListenerService {

    /** One notification as the assistant reads it out. */
    static final class Note {
        final String key;
        /** Posted at, in ms. */
        final long when;
        final String app;
        final String title;
        final String text;
        final boolean canReply;

        Note(String key, long when, String app, String title, String text, boolean canReply) {
            this.key = key;
            this.when = when;
            this.app = app;
            this.title = title;
            this.text = text;
            this.canReply = canReply;
        }

        /** "App: Title — text", with no time and no key. */
        String line() {
            String words = title.isEmpty() ? text : text.isEmpty() ? title : title + " \u2014 " + text;
            return words.isEmpty() ? app : app + ": " + words;
        }
    }

    /** The connected listener, or null. */
    private static volatile WeluxNotifications current;

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        current = this;
    }

    @Override
    public void onListenerDisconnected() {
        if (current == this) current = null;
        super.onListenerDisconnected();
    }

    @Override
    public void onDestroy() {
        if (current == this) current = null;
        super.onDestroy();
    }

    /** Notification access is granted in Settings. */
    static boolean allowed(Context c) {
        if (c == null) return false;
        ComponentName cn = new ComponentName(c, WeluxNotifications.class);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
                return nm != null && nm.isNotificationListenerAccessGranted(cn);
            }
            String on = Settings.Secure.getString(c.getContentResolver(), "enabled_notification_listeners");
            return on != null && on.contains(cn.flattenToString());
        } catch (Exception e) {
            return false;
        }
    }

    /** The listener is connected now. */
    static boolean ready() { return current != null; }

    /** Asks Android to bind the listener again when access stands, and waits up to 2 s for it. */
    static boolean readyOrWake(Context c) {
        if (ready()) return true;
        if (!allowed(c)) return false;
        try {
            requestRebind(new ComponentName(c, WeluxNotifications.class));
            for (int i = 0; i < 20 && !ready(); i++) Thread.sleep(100);
        } catch (Exception ignored) { }
        return ready();
    }

    /** The active notifications, newest first; empty when not connected. */
    static List<Note> notes() {
        List<Note> out = new ArrayList<>();
        WeluxNotifications s = current;
        if (s == null) return out;
        for (StatusBarNotification sbn : active(s)) {
            Notification n = sbn.getNotification();
            if ((n.flags & Notification.FLAG_GROUP_SUMMARY) != 0) continue;
            Bundle x = n.extras == null ? new Bundle() : n.extras;
            CharSequence text = x.getCharSequence(Notification.EXTRA_TEXT);
            if (text == null) text = n.tickerText;
            out.add(new Note(sbn.getKey(), sbn.getPostTime(), label(s, sbn.getPackageName()),
                    flat(x.getCharSequence(Notification.EXTRA_TITLE)), flat(text), replyAction(n) != null));
        }
        Collections.sort(out, (a, b) -> Long.compare(b.when, a.when));
        return out;
    }

    /** Keys of the notes whose app or sender contains who, those with a reply box first. */
    static List<String> matching(String who) {
        List<String> replyable = new ArrayList<>();
        List<String> rest = new ArrayList<>();
        String q = who == null ? "" : who.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) return replyable;
        for (Note n : notes()) {
            if (!n.app.toLowerCase(Locale.ROOT).contains(q) && !n.title.toLowerCase(Locale.ROOT).contains(q)) continue;
            (n.canReply ? replyable : rest).add(n.key);
        }
        replyable.addAll(rest);
        return replyable;
    }

    /** Types text into the notification's reply box and sends it. False when gone or boxless. */
    static boolean reply(String key, String text) {
        WeluxNotifications s = current;
        if (s == null || key == null) return false;
        for (StatusBarNotification sbn : active(s)) {
            if (!key.equals(sbn.getKey())) continue;
            Notification.Action a = replyAction(sbn.getNotification());
            if (a == null) return false;
            Bundle answers = new Bundle();
            for (RemoteInput ri : a.getRemoteInputs()) {
                if (ri.getAllowFreeFormInput()) answers.putCharSequence(ri.getResultKey(), text == null ? "" : text);
            }
            Intent fill = new Intent();
            RemoteInput.addResultsToIntent(a.getRemoteInputs(), fill, answers);
            try {
                a.actionIntent.send(s, 0, fill);
                return true;
            } catch (PendingIntent.CanceledException e) {
                return false;
            }
        }
        return false;
    }

    /** Clears every notification that can be cleared; returns how many there were. */
    static int dismissAll() {
        WeluxNotifications s = current;
        if (s == null) return 0;
        int n = 0;
        for (StatusBarNotification sbn : active(s)) if (sbn.isClearable()) n++;
        try { s.cancelAllNotifications(); } catch (Exception e) { return 0; }
        return n;
    }

    /** Active notifications from other apps. */
    private static List<StatusBarNotification> active(WeluxNotifications s) {
        List<StatusBarNotification> out = new ArrayList<>();
        try {
            StatusBarNotification[] all = s.getActiveNotifications();
            if (all == null) return out;
            for (StatusBarNotification sbn : all) {
                if (sbn != null && !s.getPackageName().equals(sbn.getPackageName())) out.add(sbn);
            }
        } catch (Exception ignored) { }
        return out;
    }

    /** The first action that takes free-form words, or null. */
    private static Notification.Action replyAction(Notification n) {
        if (n.actions == null) return null;
        for (Notification.Action a : n.actions) {
            if (a == null || a.actionIntent == null || a.getRemoteInputs() == null) continue;
            for (RemoteInput ri : a.getRemoteInputs()) if (ri.getAllowFreeFormInput()) return a;
        }
        return null;
    }

    private static String label(Context c, String pkg) {
        try {
            PackageManager pm = c.getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString();
        } catch (Exception e) {
            return pkg;
        }
    }

    private static String flat(CharSequence s) {
        return s == null ? "" : s.toString().trim().replaceAll("\\s+", " ");
    }
}
