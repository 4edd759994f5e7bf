/*
 * Serves files from the updates directory of the app's external files dir as read-only content
 * Uris, so the system installer can open a package through this provider. uriFor builds the Uri
 * from the file name alone. openFile maps it back through resolve, which rejects any name that
 * could leave the directory, then opens the file read-only. Every other provider operation is a
 * no-op.
 */
package com.calvatro.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Shares a downloaded update package with the system installer.
 *
 * The package lives in the "updates" directory under the app's
 * getExternalFilesDir(null) and is served as a read-only stream under
 * content://com.calvatro.app.files/updates/<name>. Every name is checked
 * against the updates directory so a crafted Uri cannot step outside it.
 */
public class WeluxApkProvider extends ContentProvider {

    /** The provider's authority. */
    public static final String AUTHORITY = "com.calvatro.app.files";

    /** The Uri that shares one file out of the updates directory. */
    static Uri uriFor(File apk) {
        // Only the name is used, so openFile finds the file only if it sits directly in the
        // updates directory.
        return Uri.parse("content://" + AUTHORITY + "/updates/" + apk.getName());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // The same package type is reported for every Uri, whether or not the file exists.
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode starting with "r" passes, and the descriptor is always opened read-only.
        if (mode == null || !mode.startsWith("r")) {
            throw new FileNotFoundException("this is read-only");
        }
        File apk = resolve(uri);
        if (apk == null || !apk.isFile()) {
            throw new FileNotFoundException("no update file at " + uri);
        }
        return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Map a content Uri to a file strictly inside the updates directory, or null.
     * The last path segment is the file name, and the resolved file is checked
     * against the canonical updates path.
     */
    private File resolve(Uri uri) {
        if (getContext() == null) return null;
        String name = uri.getLastPathSegment();
        // Names holding a separator or ".." are refused before the filesystem is touched.
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\") || name.contains("..")) {
            return null;
        }
        File dir = new File(getContext().getExternalFilesDir(null), "updates");
        File file = new File(dir, name);
        // Canonical paths resolve links and dot segments. Appending the separator keeps a sibling
        // such as updates2 from passing the prefix test.
        try {
            // The resolved file must sit inside the updates directory.
            if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) return null;
        } catch (Exception e) {
            return null;
        }
        return file;
    }

    // No metadata queries or mutation: only the single read lookup is supported.
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
