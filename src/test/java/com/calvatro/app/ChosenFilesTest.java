/*
 * Drives the attachment flow of WeluxAssistActivity under Robolectric, and ChosenFiles' helpers
 * that turn a picker or camera result into URIs. The end-to-end test starts a stub backend through
 * Views.served, denies the permission the card asks for on launch and calls pickAttachments. It
 * then answers the captured picker intent with two cache files and polls the view tree until one
 * remove control per file appears. The other tests check that cancelled or empty results give no
 * URIs, and that a camera result gives either the preset target or a thumbnail saved through
 * LuxCameraProvider.
 */
package com.calvatro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import welux.WeluxStub;

@RunWith(RobolectricTestRunner.class)
public class ChosenFilesTest {
    @Test
    public void filesChosenInThePickerBecomeTheCardsAttachments() throws Exception {
        // The stub serves the card's backend during this test and is stopped in the finally block
        // even when the test fails.
        WeluxStub stub = Views.served("");
        try {
            Context c = RuntimeEnvironment.getApplication();
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(c, WeluxAssistActivity.class);
            WeluxAssistActivity card = Robolectric.buildActivity(WeluxAssistActivity.class, launcher).setup().get();
            // Launching the card requests a permission first; answering it with a denial lets the
            // test go on without recording.
            ShadowActivity.PermissionsRequest mic = shadowOf(card).getLastRequestedPermission();
            card.onRequestPermissionsResult(mic.requestCode, mic.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
            card.pickAttachments(3);
            // The picker intent is captured rather than run, so the test can answer it with its
            // own result.
            Intent picker = shadowOf(card).getNextStartedActivityForResult().intent;
            File notes = new File(c.getCacheDir(), "notes.txt"), plan = new File(c.getCacheDir(), "plan.pdf");
            Files.write(notes.toPath(), "milk".getBytes());
            Files.write(plan.toPath(), "%PDF".getBytes());
            // Both files travel in the ClipData, and notes.txt also as the data URI; the loop
            // below expects exactly one remove control per file, so the duplicate must not be
            // attached twice.
            ClipData clip = ClipData.newRawUri("", Uri.fromFile(notes));
            clip.addItem(new ClipData.Item(Uri.fromFile(plan)));
            Intent chosen = new Intent().setData(Uri.fromFile(notes));
            chosen.setClipData(clip);
            shadowOf(card).receiveResult(picker, Activity.RESULT_OK, chosen);
            View root = card.getWindow().getDecorView();
            // Attachments appear asynchronously, so the loop idles the main looper and sleeps 40
            // ms between checks until each file has exactly one remove control, or fails after ten
            // seconds.
            for (long end = System.currentTimeMillis() + 10_000; !(count(root, "Remove notes.txt") == 1 && count(root, "Remove plan.pdf") == 1); ) {
                if (System.currentTimeMillis() > end) fail("the picked files never showed");
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(40);
            }
        } finally {
            stub.stop();
        }
    }

    @Test
    public void aPickerOrCameraThatWasCancelledYieldsNothing() {
        Context c = RuntimeEnvironment.getApplication();
        Uri target = Uri.parse("content://media/external/images/media/7");
        Intent data = new Intent().setData(target);
        // A cancelled result gives nothing even when the data carries a URI, and RESULT_OK with
        // null data gives nothing too.
        assertEquals(0, ChosenFiles.from(Activity.RESULT_CANCELED, data).length);
        assertEquals(0, ChosenFiles.from(Activity.RESULT_OK, null).length);
        assertEquals(0, ChosenFiles.camera(Activity.RESULT_CANCELED, null, target, c).length);
    }

    @Test
    public void theCameraYieldsItsTargetOrTheThumbnailSavedAsAPhoto() {
        Context c = RuntimeEnvironment.getApplication();
        Uri target = Uri.parse("content://media/external/images/media/7");
        // With a preset output target and no data, an OK camera result returns that target alone.
        assertArrayEquals(new Uri[] { target }, ChosenFiles.camera(Activity.RESULT_OK, null, target, c));
        Intent thumb = new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        // Without a target, the bitmap in the "data" extra is written into LuxCameraProvider.dir
        // and returned as a content URI under that provider's authority; a non-empty file proves
        // it was saved.
        Uri[] saved = ChosenFiles.camera(Activity.RESULT_OK, thumb, null, c);
        assertEquals(1, saved.length);
        assertTrue(saved[0].toString().startsWith("content://" + LuxCameraProvider.AUTHORITY + "/"));
        assertTrue(new File(LuxCameraProvider.dir(c), saved[0].getLastPathSegment()).length() > 0);
    }

    /**
     * Counts views whose content description equals the text, starting at v and recursing through
     * each ViewGroup's children; String.valueOf turns a missing description into "null" instead of
     * failing.
     */
    private static int count(View v, String description) {
        int n = description.equals(String.valueOf(v.getContentDescription())) ? 1 : 0;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            n += count(((ViewGroup) v).getChildAt(i), description);
        return n;
    }
}
