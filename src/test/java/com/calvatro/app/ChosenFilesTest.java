package com.calvatro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChosenFilesTest {
    @Test
    public void aPickerYieldsEveryChosenFileOnceAndNothingWhenCancelled() {
        Uri a = Uri.parse("content://docs/a.pdf"), b = Uri.parse("content://docs/b.png");
        Intent data = new Intent().setData(a);
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        data.setClipData(clip);
        assertArrayEquals(new Uri[] { a, b }, ChosenFiles.from(Activity.RESULT_OK, data));
        assertEquals(0, ChosenFiles.from(Activity.RESULT_CANCELED, data).length);
        assertEquals(0, ChosenFiles.from(Activity.RESULT_OK, null).length);
    }

    @Test
    public void theCameraYieldsItsTargetOrTheThumbnailSavedAsAPhoto() {
        Context c = RuntimeEnvironment.getApplication();
        Uri target = Uri.parse("content://media/external/images/media/7");
        assertArrayEquals(new Uri[] { target }, ChosenFiles.camera(Activity.RESULT_OK, null, target, c));
        assertEquals(0, ChosenFiles.camera(Activity.RESULT_CANCELED, null, target, c).length);
        Intent thumb = new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        Uri[] saved = ChosenFiles.camera(Activity.RESULT_OK, thumb, null, c);
        assertEquals(1, saved.length);
        assertTrue(saved[0].toString().startsWith("content://" + LuxCameraProvider.AUTHORITY + "/"));
        assertTrue(new File(LuxCameraProvider.dir(c), saved[0].getLastPathSegment()).length() > 0);
    }
}
