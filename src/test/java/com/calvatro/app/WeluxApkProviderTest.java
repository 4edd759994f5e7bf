/*
 * Checks that WeluxApkProvider, set up through Robolectric under its AUTHORITY, serves a file from
 * the app's external "updates" folder and refuses the rest. The test writes a three-byte APK there
 * and an empty file beside the folder. It reads the APK back through uriFor. It then expects
 * FileNotFoundException for an encoded parent-folder path, for a name that does not exist, and for
 * the real APK opened in "w" mode.
 */
package com.calvatro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import android.content.Context;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WeluxApkProviderTest {
    @Test
    public void servesOnlyFilesInsideTheUpdatesFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WeluxApkProvider provider = Robolectric.setupContentProvider(WeluxApkProvider.class, WeluxApkProvider.AUTHORITY);
        File dir = new File(context.getExternalFilesDir(null), "updates");
        dir.mkdirs();
        File apk = new File(dir, "welux-2.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) { out.write(new byte[] {1, 2, 3}); }
        File outside = new File(context.getExternalFilesDir(null), "secret.apk");
        // The file sits one level above "updates", so the ".." URI below points at a file that
        // exists, and a refusal cannot come from it being missing.
        outside.createNewFile();

        try (ParcelFileDescriptor fd = provider.openFile(WeluxApkProvider.uriFor(apk), "r")) {
            // A stat size of 3 matches the three bytes written, so the descriptor is open on that
            // very file.
            assertEquals(3, fd.getStatSize());
        }
        for (String bad : new String[] {"content://com.calvatro.app.files/updates/..%2Fsecret.apk",
                "content://com.calvatro.app.files/updates/missing.apk"}) {
            try {
                provider.openFile(Uri.parse(bad), "r");
                fail("served " + bad);
            } catch (FileNotFoundException expected) {
            }
        }
        try {
            provider.openFile(WeluxApkProvider.uriFor(apk), "w");
            fail("opened for writing");
        } catch (FileNotFoundException expected) {
        }
    }
}
