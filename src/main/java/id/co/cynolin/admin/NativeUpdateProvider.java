/*
 * Serves downloaded update APKs read-only through content URIs. `resolve` checks the URI shape and
 * then confirms the named file sits in the active account's update cache folder, and both
 * `openFile` and `query` go through it. Insert, update and delete always throw.
 */
package id.co.cynolin.admin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.LinkOption;

/** Read-only provider for downloaded update APKs in the active account's cache. */
public final class NativeUpdateProvider extends ContentProvider {
    /**
     * `getType` returns this for any URI, even one that `resolve` would reject.
     */
    private static final String TYPE = "application/vnd.android.package-archive";

    private File resolve(Uri uri) throws FileNotFoundException {
        try {
            if (!uri.getAuthority().equals(getContext().getPackageName() + ".updates")
                    || uri.getQuery() != null || uri.getFragment() != null
                    || uri.getPathSegments().size() != 2
                    || !uri.getPathSegments().get(0).equals("apk")
                    || !uri.getLastPathSegment().matches("[a-f0-9]{64}\\.apk")) throw new FileNotFoundException();
            String account = NativeAccountStorage.activeAccountId(this.getContext());
            var storage = NativeAccountStorage.contextFor(this.getContext(), account);
            File directory = new File(storage.getCacheDir(), "app-updates-v1");
            File file = new File(directory, uri.getLastPathSegment());
            // Links are not followed, and canonical parents must match. The folder must sit
            // directly in the cache dir and the file directly in that folder, with a size from 1
            // byte up to MAX_APK_BYTES.
            if (!Files.isDirectory(directory.toPath(), LinkOption.NOFOLLOW_LINKS)
                    || !directory.getCanonicalFile().getParentFile()
                            .equals(storage.getCacheDir().getCanonicalFile())
                    || !Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)
                    || !file.getCanonicalFile().getParentFile().equals(directory.getCanonicalFile())
                    || file.length() <= 0 || file.length() > NativeUpdatePolicy.MAX_APK_BYTES) {
                throw new FileNotFoundException();
            }
            return file;
        } catch (Exception error) {
            throw new FileNotFoundException("Berkas pembaruan tidak tersedia.");
        }
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return TYPE; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than "r" is refused before the URI is even resolved.
        if (!"r".equals(mode)) throw new FileNotFoundException("Berkas hanya dapat dibaca.");
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Returns one row in which the display name is always "Admin-App.apk" rather than the hash
     * file name, and unknown columns are null. An unresolvable URI yields null.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        try {
            File file = resolve(uri);
            String[] columns = projection == null ? new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}
                    : projection;
            var cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = columns[i].equals(OpenableColumns.DISPLAY_NAME) ? "Admin-App.apk"
                        : columns[i].equals(OpenableColumns.SIZE) ? file.length() : null;
            }
            cursor.addRow(row);
            return cursor;
        } catch (FileNotFoundException error) { return null; }
    }
}
