/*
 * Reads JSON documents stored as SQLite TEXT without hitting the CursorWindow limit. read first
 * finds the single matching row and measures its cell in bytes. readUtf8Cell then fetches that
 * cell by rowid in slices of at most SLICE bytes, checks on every slice that the row, its type and
 * its length are unchanged, and decodes the joined bytes as strict UTF-8. Both steps run inside
 * one snapshot, so the measured length still holds while the slices are read. Document lists the
 * only table and column pairs read uses.
 */
package id.co.cynolin.admin;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

/**
 * Stored bodies can be larger than one CursorWindow (about 2 MiB), so TEXT cells are read in byte
 * slices and put back together here. snapshot keeps several reads on one state of the database.
 */
final class NativeLargeText {
    private NativeLargeText() {
    }

    /** The largest document read passes through. */
    private static final int MAX_DOCUMENT = 64 * 1024 * 1024;
    /** Bytes per query, well below one CursorWindow. */
    private static final int SLICE = 1024 * 1024;

    /** Every JSON document the app stores, by table and column. */
    enum Document {
        RECORD_BODY("records", "body"),
        RECORD_HISTORY("history", "snapshot"),
        RECORD_WORKING("working_copies", "body"),
        FIELD_RECORD("field_records", "body"),
        FIELD_HISTORY("field_history", "snapshot"),
        FIELD_WORKING("field_work", "body"),
        FIELD_PACKET("field_packets", "body"),
        PLANNING_RECORD("planning_records", "body"),
        PLANNING_HISTORY("planning_history", "snapshot"),
        PLANNING_WORKING("planning_working", "body"),
        SUPPLY_RECORD("supply_records", "data"),
        SUPPLY_HISTORY("supply_history", "data"),
        SUPPLY_HISTORY_REASON("supply_history", "reason"),
        SUPPLY_WORKING("supply_working", "data"),
        OFFICE_QUEUE("office_queue", "data"),
        OFFICE_REQUEST("office_request_outbox", "data"),
        OFFICE_EXCHANGE("office_exchange", "data");

        /**
         * read concatenates these names straight into SQL, so they come only from the constants
         * above; readUtf8Cell also checks them against an identifier pattern.
         */
        final String table, column;

        Document(String table, String column) {
            this.table = table;
            this.column = column;
        }
    }

    /**
     * Runs body inside the caller's transaction, or inside a non-exclusive one begun and ended
     * here, so all its reads see one state. Exceptions pass through unchanged.
     */
    static <T> T snapshot(SQLiteDatabase db, Supplier<T> body) {
        // A nested call joins the outer transaction, so committing or rolling back is left to that
        // caller.
        if (db.inTransaction()) return body.get();
        db.beginTransactionNonExclusive();
        try {
            T value = body.get();
            // Reached only when body returns normally; if body throws, endTransaction runs without
            // this mark and the transaction rolls back.
            db.setTransactionSuccessful();
            return value;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The document of the one row matching where, or null when no row matches. More than one row,
     * or a cell that cannot be read as UTF-8 text, throws.
     */
    static String read(SQLiteDatabase db, Document document, String where, String[] args) {
        return snapshot(db, () -> {
            long rowid, length;
            // Casting to BLOB makes length count bytes rather than characters: "é" is one
            // character but two UTF-8 bytes. where is inserted as written, and its ? placeholders
            // take args in order.
            try (Cursor cursor = db.rawQuery("SELECT rowid,length(CAST(" + document.column + " AS BLOB)) FROM "
                    + document.table + " WHERE " + where, args)) {
                if (!cursor.moveToFirst()) return null;
                rowid = cursor.getLong(0);
                // A NULL cell is measured as 0. readUtf8Cell then still runs one query, sees
                // typeof "null" and throws, so a NULL document fails instead of reading as empty.
                length = cursor.isNull(1) ? 0 : cursor.getLong(1);
                // A second matching row throws rather than picking one, so duplicate rows are
                // never read silently.
                if (cursor.moveToNext())
                    throw new IllegalStateException("Dokumen lokal tidak tunggal; sumber tetap disimpan.");
            }
            try {
                // The cursor is closed by now, but this read is still in the same snapshot, so
                // rowid and length still describe the same cell.
                return readUtf8Cell(db, document.table, document.column, rowid, length, MAX_DOCUMENT);
            } catch (IOException error) {
                throw new IllegalStateException("Dokumen lokal tidak dapat dibaca; sumber tetap disimpan.", error);
            }
        });
    }

    /**
     * Reads one TEXT cell whose UTF-8 size the caller measured as byteLength. A cell that is gone,
     * no longer text, of another size, larger than limit or not valid UTF-8 throws IOException.
     */
    static String readUtf8Cell(SQLiteDatabase db, String table, String column, long rowid, long byteLength, int limit)
            throws IOException {
        // Table and column names cannot be bound as parameters, so they are checked here and
        // double-quoted in the SQL.
        if (!table.matches("[A-Za-z_][A-Za-z0-9_]*") || !column.matches("[A-Za-z_][A-Za-z0-9_]*"))
            throw new IOException("Nama tabel atau kolom tidak sah.");
        // Because limit is an int, passing this check means the int cast below cannot overflow.
        if (byteLength < 0 || byteLength > limit) throw new IOException("Isian lokal terlalu besar untuk dibaca.");
        String cell = "CAST(\"" + column + "\" AS BLOB)";
        // substr on a BLOB counts bytes from 1. length and typeof come back with every slice, so a
        // change between queries is noticed.
        String sql = "SELECT substr(" + cell + ",?,?),length(" + cell + "),typeof(\"" + column + "\") FROM \""
                + table + "\" WHERE rowid=?";
        byte[] bytes = new byte[(int) byteLength];
        int offset = 0;
        // A do-while runs at least one query, so a zero-length cell is still checked for existence
        // and TEXT type.
        do {
            // For 2500000 bytes the loop asks for 1048576 bytes at position 1, 1048576 at 1048577,
            // then 402848 at 2097153.
            int want = Math.min(SLICE, bytes.length - offset);
            try (Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(offset + 1L),
                    String.valueOf(want), String.valueOf(rowid)})) {
                if (!cursor.moveToFirst()) throw new IOException("Baris lokal hilang saat dibaca.");
                if (!"text".equals(cursor.getString(2))) throw new IOException("Isian lokal bukan teks.");
                if (cursor.getLong(1) != byteLength) throw new IOException("Isian lokal berubah saat dibaca.");
                byte[] slice = cursor.isNull(0) ? new byte[0] : cursor.getBlob(0);
                // A short slice means the cell no longer matches what was measured, and no partly
                // filled array is ever decoded.
                if (slice.length != want) throw new IOException("Potongan isian lokal tidak lengkap.");
                System.arraycopy(slice, 0, bytes, offset, want);
                offset += want;
            }
        } while (offset < bytes.length);
        // Decoding waits until all slices are joined, because a slice boundary can split a
        // multi-byte character. Invalid bytes raise CharacterCodingException, which is an
        // IOException.
        return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
    }
}
