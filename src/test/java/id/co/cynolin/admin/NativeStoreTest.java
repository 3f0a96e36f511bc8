/*
 * Checks that NativeStore saves a record whose body is larger than one 1 MiB slice of multi-byte
 * text and reads it back whole. It also checks that NativeLargeText.readUtf8Cell refuses a read
 * when the expected byte length differs from the cell's. Each test opens its own store on
 * store-test.db and closes it at the end.
 */
package id.co.cynolin.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Records are stored as one TEXT cell and read back through NativeLargeText in byte slices. */
@RunWith(RobolectricTestRunner.class)
public class NativeStoreTest {
    /** More than one 1 MiB slice of multi-byte text, so slice edges fall inside characters. */
    private static final String LARGE = "\u20ac".repeat(400_000) + "\u00e9";

    /**
     * The store uses a named database file of its own.
     */
    private static NativeStore store() {
        return new NativeStore(RuntimeEnvironment.getApplication(), "store-test.db");
    }

    private static JSONObject note() throws Exception {
        return new JSONObject().put("title", "Galian saluran").put("date", NativeRules.today())
                .put("person", "Ani").put("notes", "Galian 40 m").put("detail", LARGE);
    }

    @Test
    public void savedRecordReadsBackWhole() throws Exception {
        NativeStore store = store();
        // Saving with an empty id and 0 creates a record, which the next lines expect to have
        // status saved and revision 1.
        String id = store.save("", 0, "note", "SAA", "field", "Galian saluran", note(), false);
        JSONObject row = store.get(id);
        assertEquals("saved", row.getString("status"));
        assertEquals(1, row.getInt("revision"));
        // LARGE is 400,000 three-byte euro signs plus a two-byte é, so 1,200,002 UTF-8 bytes;
        // slices joined wrongly or a character cut at a slice edge would not match.
        assertEquals(LARGE, row.getJSONObject("body").getString("detail"));
        store.close();
    }

    /** A caller measures the byte length first; a cell of another length is never returned cut. */
    @Test
    public void cellOfAnotherLengthIsRefused() throws Exception {
        NativeStore store = store();
        String id = store.save("", 0, "note", "SAA", "field", "Galian saluran", note(), false);
        SQLiteDatabase db = store.getReadableDatabase();
        long rowid, length;
        // CAST(body AS BLOB) makes length() count bytes instead of characters; for this body the
        // two differ.
        try (Cursor cursor = db.rawQuery("SELECT rowid,length(CAST(body AS BLOB)) FROM records WHERE id=?",
                new String[]{id})) {
            cursor.moveToFirst();
            rowid = cursor.getLong(0);
            length = cursor.getLong(1);
        }
        assertThrows(IOException.class,
                () -> NativeLargeText.readUtf8Cell(db, "records", "body", rowid, length - 1, 64 << 20));
        store.close();
    }
}
