/*
 * Turns what a document picker or the camera hands back into the Uris of the files the user
 * chose. from reads every item of a multi-select reply; camera prefers the MediaStore entry made
 * before launch, and keeps a bare thumbnail as a JPEG in LuxCameraProvider's folder. Both give an
 * empty array, never null, when nothing was chosen.
 */
package com.calvatro.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashSet;

/** The files a picker or the camera chose, as content Uris. */
final class ChosenFiles {
    private ChosenFiles() {}

    /** Every Uri a picker returned, in order and without repeats. */
    static Uri[] from(int resultCode, Intent data) {
        LinkedHashSet<Uri> chosen = new LinkedHashSet<>();
        if (resultCode != Activity.RESULT_OK || data == null) return new Uri[0];
        // A multi-select reply lists its files as clip items; a single pick may only set the data.
        ClipData clip = data.getClipData();
        for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
            Uri u = clip.getItemAt(i).getUri();
            if (u != null) chosen.add(u);
        }
        if (data.getData() != null) chosen.add(data.getData());
        return chosen.toArray(new Uri[0]);
    }

    /** The photo the camera took: the prepared target, the returned Uri, or the saved thumbnail. */
    static Uri[] camera(int resultCode, Intent data, Uri target, Context c) {
        if (resultCode != Activity.RESULT_OK) {
            // The empty MediaStore row made before launch would otherwise stay in the gallery.
            if (target != null) try { c.getContentResolver().delete(target, null, null); } catch (Exception ignored) { }
            return new Uri[0];
        }
        if (target != null) return new Uri[] { target };
        if (data == null) return new Uri[0];
        if (data.getData() != null) return new Uri[] { data.getData() };
        // Without EXTRA_OUTPUT the camera only returns a small Bitmap under "data".
        Object thumb = data.getExtras() == null ? null : data.getExtras().get("data");
        if (!(thumb instanceof Bitmap)) return new Uri[0];
        String name = "camera-" + System.currentTimeMillis() + ".jpg";
        try (FileOutputStream out = new FileOutputStream(new File(LuxCameraProvider.dir(c), name))) {
            ((Bitmap) thumb).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            return new Uri[0];
        }
        return new Uri[] { LuxCameraProvider.uriFor(name) };
    }
}
