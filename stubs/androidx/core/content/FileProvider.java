/*
 * Shares only the cache dir, as cache/PATH, while androidx's FileProvider maps the roots named in
 * its XML paths meta-data.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for androidx.core's FileProvider, which no registry here serves: shares files under
 * the cache dir as content://AUTHORITY/cache/PATH and opens such a Uri back read-only.
 */
public class FileProvider extends ContentProvider {
    public static Uri getUriForFile(Context ctx, String authority, File file) {
        final String path = relativePath(ctx, file);
        if (path == null) throw new IllegalArgumentException("Not under the cache dir: " + file);
        return new Uri.Builder().scheme("content").authority(authority).path("cache/" + path).build();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        final File file = new File(getContext().getCacheDir(), uri.getPath().substring("/cache/".length()));
        if (relativePath(getContext(), file) == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private static String relativePath(Context ctx, File file) {
        try {
            final String root = ctx.getCacheDir().getCanonicalPath() + File.separator;
            final String path = file.getCanonicalPath();
            return path.startsWith(root) ? path.substring(root.length()) : null;
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Null here; androidx's FileProvider gives a cursor of display name and size.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    /**
     * androidx's deletes the file; this throws.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
