package id.co.cynolin.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

/**
 * Stand-in for the phone's document picker and file saver (another app): it answers the app's
 * ACTION_OPEN_DOCUMENT or ACTION_CREATE_DOCUMENT with a content:// Uri for a file of this machine,
 * and as a document provider serves that file (name, size, type, reading) or receives it
 * (writing). Register it under {@link #AUTHORITY}; {@link #answer} gives the picker's result.
 */
public final class PickerProvider extends ContentProvider {
    public static final String AUTHORITY = "id.co.cynolin.stubs.documents";

    /**
     * The picker's result for the request: the chosen file (a folder takes the suggested name for
     * a new document), created empty when the app asked to create a document.
     */
    public static Intent answer(Intent request, File chosen) throws IOException {
        // The request's MIME types are not checked against the chosen file, whereas the phone's
        // picker offers only matching documents.
        boolean create = Intent.ACTION_CREATE_DOCUMENT.equals(request.getAction());
        // A file already at the suggested name is reused as it is, where Android's file-system
        // provider makes a new, unique name.
        File file = create && chosen.isDirectory()
                ? new File(chosen, request.getStringExtra(Intent.EXTRA_TITLE)) : chosen;
        if (create && !file.isFile() && !file.createNewFile()) throw new IOException("Berkas tidak dapat dibuat: " + file);
        if (!file.isFile()) throw new IOException("Berkas tidak ada: " + file);
        Uri uri = new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath("document").appendPath(file.getAbsolutePath()).build();
        return new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | (create ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : 0));
    }

    private static File file(Uri uri) throws FileNotFoundException {
        if (!AUTHORITY.equals(uri.getAuthority()) || uri.getPathSegments().size() != 2
                || !"document".equals(uri.getPathSegments().get(0))) throw new FileNotFoundException(uri.toString());
        return new File(uri.getPathSegments().get(1));
    }

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        File file;
        try { file = file(uri); } catch (FileNotFoundException e) { return null; }
        String[] columns = projection != null ? projection
                : new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = file.getName();
            else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file.length();
        }
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        cursor.addRow(row);
        return cursor;
    }

    @Override public String getType(Uri uri) {
        try {
            String type = URLConnection.guessContentTypeFromName(file(uri).getName());
            return type != null ? type : "application/octet-stream";
        } catch (FileNotFoundException e) { return null; }
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }
}
