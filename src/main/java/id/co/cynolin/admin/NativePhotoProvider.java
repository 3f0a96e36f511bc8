/*
 * Serves app files through content URIs of the form /<group>/<name>. The name must be 36
 * characters of [a-f0-9-] plus .jpg, .zip or .json. The capture group maps to the active account's
 * cache "captures" folder, and share maps to its files "exports" folder. Share files open only in
 * "r" mode. query reports the name and size, and insert, update and delete throw.
 */
package id.co.cynolin.admin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/** Exposes only files owned by this app; shared exports are read-only. */
public final class NativePhotoProvider extends ContentProvider {
    /**
     * Resolves against the account that is active at call time, not the one that began a capture,
     * so the two can differ after an account switch. Wrong segment counts, names outside the
     * pattern and unknown groups throw FileNotFoundException.
     */
    private File resolve(Uri uri)throws FileNotFoundException{List<String>segments=uri.getPathSegments();if(segments.size()!=2||!segments.get(1).matches("[a-f0-9-]{36}\\.(jpg|zip|json)"))throw new FileNotFoundException("Acuan berkas tidak sah.");String group=segments.get(0);Context accountContext=NativeAccountStorage.contextFor(getContext(),NativeAccountStorage.activeAccountId(getContext()));File root;if(group.equals("capture"))root=new File(accountContext.getCacheDir(),"captures");else if(group.equals("share"))root=new File(accountContext.getFilesDir(),"exports");else throw new FileNotFoundException("Berkas tidak tersedia.");return new File(root,segments.get(1));}
    @Override public boolean onCreate(){return true;}
    /**
     * The type is chosen by suffix: .zip and .json map to their own types, and everything else,
     * including a null last segment, maps to image/jpeg.
     */
    @Override public String getType(Uri uri){return uri.getLastPathSegment()!=null&&uri.getLastPathSegment().endsWith(".zip")?"application/zip":uri.getLastPathSegment()!=null&&uri.getLastPathSegment().endsWith(".json")?"application/json":"image/jpeg";}
    /**
     * The check on share runs before the mode switch, so any mode other than "r" fails there. "w"
     * creates and truncates the file, "rw" creates it without truncating, and any other mode
     * string is rejected.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri,String mode)throws FileNotFoundException{File file=resolve(uri);if(uri.getPathSegments().get(0).equals("share")&&!mode.equals("r"))throw new FileNotFoundException("Berkas hanya dapat dibaca.");int flags;switch(mode){case"r":flags=ParcelFileDescriptor.MODE_READ_ONLY;break;case"w":flags=ParcelFileDescriptor.MODE_CREATE|ParcelFileDescriptor.MODE_TRUNCATE|ParcelFileDescriptor.MODE_WRITE_ONLY;break;case"rw":flags=ParcelFileDescriptor.MODE_CREATE|ParcelFileDescriptor.MODE_READ_WRITE;break;default:throw new FileNotFoundException("Mode tidak didukung.");}return ParcelFileDescriptor.open(file,flags);}
    /**
     * A null projection defaults to display name and size, and unknown columns get null. A URI
     * that resolve() rejects returns a null cursor instead of throwing.
     */
    @Override public Cursor query(Uri uri,String[] projection,String selection,String[] arguments,String order){try{File file=resolve(uri);if(projection==null)projection=new String[]{OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE};MatrixCursor cursor=new MatrixCursor(projection);Object[] values=new Object[projection.length];for(int index=0;index<projection.length;index++)values[index]=projection[index].equals(OpenableColumns.DISPLAY_NAME)?file.getName():projection[index].equals(OpenableColumns.SIZE)?file.length():null;cursor.addRow(values);return cursor;}catch(FileNotFoundException failure){return null;}}
    @Override public Uri insert(Uri uri,ContentValues values){throw new UnsupportedOperationException();}@Override public int update(Uri uri,ContentValues values,String selection,String[] arguments){throw new UnsupportedOperationException();}@Override public int delete(Uri uri,String selection,String[] arguments){throw new UnsupportedOperationException();}
}
