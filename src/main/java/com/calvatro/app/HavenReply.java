/*
 * Sends the answer a WELUX Plan notice's button or reply box gave (busy, unwell, words, done,
 * later) to the Plan server, then clears that notice. intent builds the explicit broadcast each
 * action carries; onReceive keeps the broadcast alive with goAsync while a worker thread posts the
 * answer through HavenWatch.call and records the outcome with HavenWatch.note.
 */
package com.calvatro.app;

import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

/** Answers a WELUX Plan notice from its notification. */
public class HavenReply extends BroadcastReceiver {

    static final String PATH = "/api/haven/answer";

    /** The explicit broadcast of one answer; explicit, because the reply box's intent is mutable. */
    static Intent intent(Context c, int code, String kind, String jobId) {
        return new Intent(c, HavenReply.class)
            .putExtra("code", code).putExtra("kind", kind).putExtra("job", jobId);
    }

    @Override
    public void onReceive(Context c, Intent i) {
        final PendingResult pending = goAsync();
        final Context app = c.getApplicationContext();
        final int code = i.getIntExtra("code", 0);
        final String kind = String.valueOf(i.getStringExtra("kind"));
        final String job = String.valueOf(i.getStringExtra("job"));
        // The reply box's text arrives as a RemoteInput result; the buttons carry none.
        Bundle typed = RemoteInput.getResultsFromIntent(i);
        CharSequence w = typed == null ? null : typed.getCharSequence("haven.words");
        final String words = w == null ? "" : w.toString().trim();
        new Thread(new Runnable() { public void run() {
            try {
                // An empty reply says nothing, so only the notice is cleared.
                if (!(kind.equals("words") && words.isEmpty())) {
                    JSONObject r = HavenWatch.call("POST", PATH, JobWatchWorker.cookie(),
                        new JSONObject().put("job", job).put("kind", kind).put("words", words));
                    HavenWatch.note(app, r == null || r.has("error")
                        ? "answer failed: " + kind + (r == null ? "" : " " + r.optString("error"))
                        : "answered: " + kind);
                }
                // Clearing the notice also ends the spinner Android shows after a typed reply.
                NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) nm.cancel(HavenWatch.CHANNEL, code);
            } catch (Throwable t) {
                WeluxApp.record(app, t);
            } finally {
                pending.finish();
            }
        }}, "welux-haven-reply").start();
    }
}
