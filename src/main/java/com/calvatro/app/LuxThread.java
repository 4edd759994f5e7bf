/*
 * Small thread helpers for the session. toast() shows a short message from any thread by posting
 * it to the main looper; null or blank text shows nothing.
 */
package com.calvatro.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

final class LuxThread {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private LuxThread() { }

    /** A short toast, safe from any thread. */
    static void toast(Context c, final String text) {
        if (c == null || text == null || text.trim().isEmpty()) return;
        final Context app = c.getApplicationContext() != null ? c.getApplicationContext() : c;
        MAIN.post(() -> {
            try { Toast.makeText(app, text, Toast.LENGTH_SHORT).show(); } catch (Exception ignored) { }
        });
    }
}
