/*
 * The screenshot waiting to go with the next request. save writes a taken picture to app storage,
 * pending marks it, and addPending hands it once to the next request's files. Nothing here throws.
 */
package com.calvatro.app;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/** Keeps the screenshot the next request carries. */
final class AssistShots {
    private AssistShots() {}

    /** The largest picture or kept file that goes with a request: 32 MiB. */
    private static final long MAX_BYTES = 32L * 1024 * 1024;

    /** The picture marked to go with the next request, or null. */
    private static volatile String pending;

    /** Write the picture as a PNG in the app's files; its path, or "" when it could not be kept. */
    static String save(Bitmap shot) {
        Context ctx = WeluxApp.context();
        if (shot == null || ctx == null) return "";
        try {
            File dir = new File(ctx.getFilesDir(), "shots");
            if (!dir.exists() && !dir.mkdirs()) return "";
            File file = new File(dir, "shot-" + System.currentTimeMillis() + ".png");
            FileOutputStream out = new FileOutputStream(file);
            boolean written;
            try { written = shot.compress(Bitmap.CompressFormat.PNG, 100, out); } finally { out.close(); }
            return written ? file.getAbsolutePath() : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** Mark a saved picture to go with the next request, in place of any earlier one. */
    static void pending(String path) {
        pending = path;
    }

    /** Add the pending picture to the request's files, once, unless a file of its name is there. */
    static void addPending(List<AssistClient.Picked> picks) {
        String path = pending;
        pending = null;
        if (path == null || path.isEmpty() || picks == null) return;
        try {
            File file = new File(path);
            byte[] bytes = readWhole(file);
            if (bytes == null) return;
            for (AssistClient.Picked pick : picks) if (file.getName().equals(pick.name)) return;
            picks.add(new AssistClient.Picked(file.getName(), bytes, true));
        } catch (Exception ignored) {
            // A picture that will not read does not go.
        }
    }

    /**
     * The whole file, or null when it is empty, over 32 MiB (which also keeps the int cast in
     * range) or not read in full: a file that is not whole is skipped rather than sent in part.
     */
    static byte[] readWhole(File file) throws IOException {
        long size = file.length();
        if (size <= 0 || size > MAX_BYTES) return null;
        byte[] bytes = new byte[(int) size];
        FileInputStream in = new FileInputStream(file);
        int read = 0;
        try {
            // read() may return fewer bytes than asked for, so the loop runs until the buffer is
            // full or the stream ends.
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n <= 0) break;
                read += n;
            }
        } finally { in.close(); }
        return read == bytes.length ? bytes : null;
    }
}
