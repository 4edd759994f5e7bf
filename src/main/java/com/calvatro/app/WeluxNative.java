/*
 * Notification channels for the app's posting code. channel creates a channel or refreshes the
 * name and description of one that exists; reword only renames a channel that already exists,
 * so a feature that was never used gets no channel. Both do nothing below Android O and never
 * throw, so one failed channel never costs a post.
 */
package com.calvatro.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/** The app's notification channels. */
final class WeluxNative {

    private WeluxNative() { }

    /** Creates the channel, or refreshes its wording when it exists. */
    static void channel(Context c, String id, String name, int importance, String description) {
        try {
            NotificationManager nm = manager(c, id);
            if (nm == null) return;
            NotificationChannel ch = new NotificationChannel(id, name, importance);
            ch.setDescription(description);
            nm.createNotificationChannel(ch);
        } catch (Throwable ignored) {
        }
    }

    /** Renames a channel that already exists, keeping its importance and the user's settings. */
    static void reword(Context c, String id, String name, String description) {
        try {
            NotificationManager nm = manager(c, id);
            NotificationChannel ch = nm == null ? null : nm.getNotificationChannel(id);
            if (ch == null) return;
            ch.setName(name);
            ch.setDescription(description);
            nm.createNotificationChannel(ch);
        } catch (Throwable ignored) {
        }
    }

    private static NotificationManager manager(Context c, String id) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || c == null || id == null) return null;
        return (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
