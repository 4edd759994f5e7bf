/*
 * Serves JPEG photos kept in a "camera" folder under the app's cache directory through content
 * URIs under this authority. uriFor builds the URI for a file name, and openFile resolves the
 * URI's last path segment inside dir and opens it read-only, or read-write with create and
 * truncate when the mode contains "w". The query, insert, delete and update operations return null
 * or 0.
 */
package com.calvatro.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * LuxCameraProvider -- the content URI photos are loaded from.
 *
 * A photo is JPEG bytes in the app's own cache directory, opened through this
 * provider by file name.
 */
public class LuxCameraProvider extends ContentProvider {

    /**
     * uriFor builds URIs under this authority, and openFile reads only the last path segment of
     * such a URI.
     */
    static final String AUTHORITY = "com.calvatro.app.camera";

    static File dir(Context c) {
        // The folder is created on demand each time it is needed, so callers need not create it.
        File d = new File(c.getCacheDir(), "camera");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** The uri for a photo id. */
    static Uri uriFor(String id) {
        // The id must carry the .jpg suffix and match openFile's name pattern, or opening the URI
        // fails.
        return Uri.parse("content://" + AUTHORITY + "/" + id);
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (getContext() == null) throw new FileNotFoundException();
        String name = uri.getLastPathSegment();
        // Only plain .jpg names are served, so no path can walk out of the directory.
        if (name == null || !name.matches("[A-Za-z0-9_-]{1,40}\\.jpg"))
            throw new FileNotFoundException("no such photo");
        File f = new File(dir(getContext()), name);
        // Any mode containing "w", such as "w", "rw" or "wa", opens with truncation, so existing
        // bytes are always cleared.
        boolean write = mode != null && mode.contains("w");
        return ParcelFileDescriptor.open(f, write
                ? (ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE)
                : ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return "image/jpeg"; }
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
