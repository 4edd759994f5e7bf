/*
 * The foreground service that keeps the microphone while Live mode is on. start and stop are
 * called by LuxSession's startLive and endLive. The service posts an ongoing notification on the
 * "welux_live" channel whose tap opens the chat and whose End action ends Live through
 * LuxSession.endLive(true).
 */
package com.calvatro.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/** Keeps Live mode's microphone in the foreground. */
public class LiveMicService extends Service {

    static final String CHANNEL = "welux_live";
    static final String ACTION_END = "com.calvatro.app.LIVE_END";
    private static final int NOTE_ID = 5719301;

    static void start(Context c) {
        try {
            Intent i = new Intent(c, LiveMicService.class);
            // From API 26 a background start must be a foreground start, and onStartCommand then
            // calls startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i);
            else c.startService(i);
        } catch (Exception ignored) {
            // Live goes on without the service; only the ongoing notification is lost.
        }
    }

    static void stop(Context c) {
        try { c.stopService(new Intent(c, LiveMicService.class)); } catch (Exception ignored) { }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_END.equals(intent.getAction())) {
            // endLive stops this service in turn.
            LuxSession s = LuxSession.instance();
            if (s != null) s.endLive(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        WeluxNative.channel(this, CHANNEL, "Live conversation", NotificationManager.IMPORTANCE_LOW,
            "Shown while Live is listening");
        Intent open = new Intent(this, LuxActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).putExtra("lux_back", true);
        PendingIntent tap = PendingIntent.getActivity(this, NOTE_ID, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent end = PendingIntent.getService(this, NOTE_ID + 1,
            new Intent(this, LiveMicService.class).setAction(ACTION_END),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        b.setSmallIcon(R.drawable.ic_stat_welux)
            .setContentTitle("Live conversation")
            .setContentText("WELUX Bot is listening")
            .setOngoing(true)
            .setContentIntent(tap)
            .addAction(new Notification.Action.Builder(null, "End", end).build());
        try {
            // Without a type argument Android takes the types the manifest declares.
            startForeground(NOTE_ID, b.build());
        } catch (Exception e) {
            // Android may refuse a microphone service started from the background.
            WeluxApp.record(this, e);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
