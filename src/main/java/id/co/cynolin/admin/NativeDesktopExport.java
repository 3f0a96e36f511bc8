/*
 * Builds a zipped desktop transfer package for one day. The package holds JSON copies of selected
 * SQLite tables, per-site summaries, copies of the files in the evidence, maps and documents
 * folders, and a manifest with each file's size and hash. `prepare` records a persistent source id
 * and a rising sequence number. It then reads the database and writes JSON and file copies into a
 * fresh cache directory, all inside one transaction. After checking evidence and GeoPDF hashes, it
 * lists the staged files with `collect`, writes the manifest and zips everything into a cache
 * file. On any failure the staging directory and partial output are deleted.
 */
package id.co.cynolin.admin;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeDesktopExport {
    /**
     * Per-file cap of 64 MiB (67,108,864 bytes), applied to text cells, source files and every
     * staged package file.
     */
    private static final int MAX_FILE_BYTES = 64 * 1024 * 1024;
    /**
     * 2 GiB (2,147,483,648 bytes) exceeds the int range, hence the long arithmetic.
     */
    private static final long MAX_TOTAL_BYTES = 2L * 1024L * 1024L * 1024L;
    /**
     * Checked before the manifest is appended, so the zip can hold up to 5,000 entries including
     * the manifest.
     */
    private static final int MAX_PACKAGE_FILES = 4999;

    /**
     * Writes `value.toString()` as UTF-8, so a JSONObject or JSONArray lands as compact JSON,
     * replacing any file of that name.
     */
    private static void write(File directory, String name, Object value) throws Exception {
        Files.write(new File(directory, name).toPath(), value.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns one JSON object per row, in rowid order, keyed by column name; cell values come from
     * `scalar`.
     */
    private static JSONArray tableRows(SQLiteDatabase database, String table) throws Exception {
        // The table name is concatenated into SQL, so only lowercase letters and underscores are
        // accepted.
        if (!table.matches("[a-z_]+")) throw new IOException("Nama tabel tidak sah.");
        String[] columns;
        // A LIMIT 0 query returns no rows but still exposes the column names.
        try (Cursor structure = database.rawQuery("SELECT * FROM " + table + " LIMIT 0", null)) {
            columns = structure.getColumnNames();
        }
        if (columns.length == 0) throw new IOException("Struktur tabel ekspor belum lengkap.");
        for (String column : columns) {
            // Column names are later wrapped in double quotes inside SQL, so the pattern keeps
            // quotes and other symbols out. Names matching a rowid alias are refused because every
            // query addresses rows by rowid, and such a column would change what rowid means in
            // SQLite.
            if (!column.matches("[A-Za-z_][A-Za-z0-9_]*")
                || List.of("rowid", "_rowid_", "oid").contains(column.toLowerCase(Locale.ROOT))) {
                throw new IOException("Struktur kolom ekspor belum didukung.");
            }
        }
        JSONArray result = new JSONArray();
        // Each row costs one extra query per column, so a 100-row, 8-column table issues 800 cell
        // queries.
        try (Cursor ids = database.rawQuery("SELECT rowid FROM " + table + " ORDER BY rowid", null)) {
            while (ids.moveToNext()) {
                long id = ids.getLong(0);
                JSONObject row = new JSONObject();
                for (String column : columns) row.put(column, scalar(database, table, column, id));
                result.put(row);
            }
        }
        return result;
    }

    /**
     * A single query returns the cell's SQLite type, its value only when numeric, and its byte
     * length when cast to BLOB. Text is then read separately with that length and the 64 MiB cap.
     * For a text cell 'abc', the query returns ('text', NULL, 3).
     */
    private static Object scalar(SQLiteDatabase database, String table, String column, long id) throws Exception {
        String quoted = "\"" + column + "\"";
        String sql = "SELECT typeof(" + quoted + "),CASE WHEN typeof(" + quoted + ") IN ('integer','real') THEN "
            + quoted + " ELSE NULL END,length(CAST(" + quoted + " AS BLOB)) FROM " + table + " WHERE rowid=?";
        String type;
        long byteLength;
        Object value;
        try (Cursor cell = database.rawQuery(sql, new String[]{Long.toString(id)})) {
            if (!cell.moveToFirst()) throw new IOException("Baris ekspor hilang; sumber tetap disimpan.");
            type = cell.getString(0);
            // length() of a NULL cell is NULL, which becomes a byte length of 0.
            byteLength = cell.isNull(2) ? 0 : cell.getLong(2);
            value = switch (type) {
                case "null" -> JSONObject.NULL;
                case "integer" -> cell.getLong(1);
                case "real" -> cell.getDouble(1);
                case "text" -> null;
                // Any type other than null, integer, real or text (such as blob) aborts the whole
                // export.
                default -> throw new IOException("Berkas biner tabel belum didukung.");
            };
            // A second row for the same rowid means the id does not identify one row, so the
            // export stops rather than guess.
            if (cell.moveToNext()) throw new IOException("Identitas baris ekspor tidak tunggal.");
        }
        // The text read happens after the cursor is closed, so the two reads never overlap.
        if (type.equals("text")) return NativeLargeText.readUtf8Cell(
            database, table, column, id, byteLength, MAX_FILE_BYTES
        );
        return value;
    }

    /**
     * Synchronized on the class so concurrent exports cannot read and bump the same sequence
     * number at once. `day` is compared to today as a string, so the date format must sort in
     * calendar order.
     */
    static synchronized File prepare(Context context, NativeStore store, String day) throws Exception {
        if (!NativeRules.validDate(day) || day.compareTo(NativeRules.today()) > 0) {
            throw new IllegalArgumentException("Periksa tanggal ringkasan ekspor.");
        }
        SharedPreferences preferences = context.getSharedPreferences("desktop-transfer", Context.MODE_PRIVATE);
        // The source id is generated once and then reused for every later package from this
        // install.
        String sourceId = preferences.getString("sourceId", "");
        if (sourceId.isBlank()) sourceId = UUID.randomUUID().toString();
        long sequence = preferences.getLong("sequence", 0) + 1;
        // The incremented sequence is committed before any packaging work, so an export that fails
        // later still uses up its number.
        if (!preferences.edit().putString("sourceId", sourceId).putLong("sequence", sequence).commit()) {
            throw new IOException("Identitas ekspor belum dapat disimpan.");
        }
        // A random directory name keeps concurrent or leftover staging folders from colliding.
        File temporary = new File(context.getCacheDir(), "desktop-" + UUID.randomUUID());
        if (!temporary.mkdir()) throw new IOException("Folder ekspor belum tersedia.");
        File output = new File(context.getCacheDir(), "Delta-" + day + "-" + UUID.randomUUID() + ".deltapaket");
        try {
            JSONObject tables = new JSONObject();
            JSONArray summaries = new JSONArray();
            SQLiteDatabase database = store.getReadableDatabase();
            // The transaction gives all table reads and summaries one consistent view. It is ended
            // without being marked successful, which only rolls back reads.
            database.beginTransaction();
            try {
                ArrayList<String> allTables = new ArrayList<>();
                try (Cursor names = database.rawQuery(
                    "SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' ORDER BY name", null
                )) {
                    while (names.moveToNext()) allTables.add(names.getString(0));
                }
                // `NativeDataExportPolicy` decides which of the listed non-internal tables are
                // exported.
                for (String table : NativeDataExportPolicy.desktopTables(allTables)) {
                    tables.put(table, tableRows(database, table));
                }
                // Sites are the registered keys plus any site named in the exported record tables.
                // The TreeSet removes duplicates and sorts them, and a row without a site
                // contributes an empty string that is skipped below.
                Set<String> sites = new TreeSet<>(NativeSites.keys(store, true));
                for (String table : List.of("records", "planning_records", "field_records", "supply_records", "geo_maps")) {
                    JSONArray records = tables.optJSONArray(table);
                    if (records == null) continue;
                    for (int i = 0; i < records.length(); i++) {
                        sites.add(records.optJSONObject(i).optString("site"));
                    }
                }
                for (String site : sites) {
                    if (site.isBlank()) continue;
                    NativeOverview overview = NativeOverview.read(store, site, day);
                    JSONObject overviewJson = NativeSupply.obj(
                        "notes", overview.notes,
                        "constraints", overview.constraints,
                        "units", overview.units,
                        "operations", overview.operations,
                        "maintenance", overview.maintenance,
                        "openMaintenance", overview.openMaintenance,
                        "stocks", overview.stocks,
                        "unknownStocks", overview.unknownStocks,
                        "negativeStocks", overview.negativeStocks,
                        "drafts", overview.drafts,
                        "pending", overview.pending,
                        "invalidFuel", overview.invalidFuel,
                        "filling", overview.filling.toPlainString(),
                        "measured", overview.measured.toPlainString()
                    );
                    JSONArray siteStocks = new JSONArray();
                    JSONArray stocks = store.allAtSite(site);
                    for (int i = 0; i < stocks.length(); i++) {
                        JSONObject stock = stocks.optJSONObject(i);
                        // Only entries of kind "stock" with status "saved" get a ledger line.
                        // Drafts and other kinds at the site are ignored here.
                        if (!stock.optString("kind").equals("stock") || !stock.optString("status").equals("saved")) continue;
                        NativeStock.Ledger ledger = NativeStock.ledger(store, stock, day);
                        siteStocks.put(NativeSupply.obj(
                            "id", stock.optString("id"),
                            "name", stock.optJSONObject("body").optString("name"),
                            "unit", stock.optJSONObject("body").optString("unit"),
                            "category", stock.optJSONObject("body").optString("category"),
                            "balance", ledger.balance() == null ? JSONObject.NULL : ledger.balance().toPlainString(),
                            "issue", ledger.issue,
                            "opening", ledger.opening == null ? JSONObject.NULL
                                : ledger.opening.toPlainString(),
                            "incoming", ledger.incoming.toPlainString(),
                            "issued", ledger.issued.toPlainString(),
                            "adjustment", ledger.adjustment.toPlainString(),
                            "drafts", ledger.draftCount,
                            "entries", ledger.entries
                        ));
                    }
                    summaries.put(NativeSupply.obj(
                        "site", site, "date", day,
                        "overview", overviewJson,
                        "planning", NativePlanning.summary(store, site, day),
                        "field", NativeField.summary(store, site, day),
                        "supply", NativeSupply.summary(store, site, day),
                        "stocks", siteStocks
                    ));
                }
                // Runs over the whole table snapshot before anything is written, so bad evidence
                // aborts early.
                verifyEvidence(tables);
                JSONArray geoMaps = tables.optJSONArray("geo_maps");
                if (geoMaps != null) {
                    for (int i = 0; i < geoMaps.length(); i++) {
                        JSONObject map = geoMaps.getJSONObject(i);
                        JSONObject source = new JSONObject(map.getString("source"));
                        String fileName = map.getString("file");
                        // The map file name must be 36 hex or hyphen characters plus ".pdf". The
                        // map row's stored source id must equal "sha256:" plus the hash of that
                        // file in the maps folder.
                        if (!fileName.matches("[a-f0-9-]{36}\\.pdf")
                            || !source.getString("id").equals("sha256:"
                                + NativeGeoPdf.sha(new File(new File(context.getFilesDir(), "maps"), fileName)))) {
                            throw new IOException("Sumber GeoPDF hilang atau berubah.");
                        }
                    }
                }
                write(temporary, "tables.json", tables);
                write(temporary, "summaries.json", summaries);
                // Each folder is copied under files/<folder>. A missing folder (listFiles returns
                // null) is skipped.
                for (String directory : List.of("evidence", "maps", "documents")) {
                    File source = new File(context.getFilesDir(), directory);
                    File[] children = source.listFiles();
                    if (children == null) continue;
                    Arrays.sort(children, Comparator.comparing(File::getName));
                    File destination = new File(temporary, "files/" + directory);
                    for (File child : children) {
                        // Subdirectories, odd names and files whose canonical parent is not the
                        // source folder (for example, links pointing elsewhere) abort the export.
                        if (!child.isFile()
                            || !child.getName().matches("[A-Za-z0-9._-]{1,160}")
                            || !child.getCanonicalFile().getParentFile().equals(source.getCanonicalFile())) {
                            throw new IOException("Berkas sumber tidak sah.");
                        }
                        if (child.length() > MAX_FILE_BYTES)
                            throw new IOException("Batas berkas ekspor 64 MiB.");
                        // The destination folder is created lazily, so an empty source folder
                        // leaves no directory in the package.
                        if (!destination.isDirectory() && !destination.mkdirs())
                            throw new IOException("Folder berkas ekspor belum tersedia.");
                        String hash = NativeGeoPdf.sha(child);
                        File copy = new File(destination, child.getName());
                        // Files.copy without options fails if the target already exists.
                        Files.copy(child.toPath(), copy.toPath());
                        // The source is hashed before and after the copy, and the copy is hashed
                        // too. Any mismatch means the file changed mid-copy.
                        if (!hash.equals(NativeGeoPdf.sha(copy)) || !hash.equals(NativeGeoPdf.sha(child))) {
                            throw new IOException("Sumber berubah selama ekspor. Ulangi setelah pekerjaan selesai.");
                        }
                    }
                }
            } finally {
                // In finally so the transaction is released even when a read or copy throws.
                database.endTransaction();
            }
            JSONArray files = new JSONArray();
            ArrayList<File> packageFiles = new ArrayList<>();
            // `collect` yields a sorted, depth-first list, so manifest and zip order are
            // repeatable.
            collect(temporary, packageFiles);
            if (packageFiles.size() > MAX_PACKAGE_FILES) {
                throw new IOException("Batas paket 4.999 berkas.");
            }
            long totalBytes = 0;
            for (File file : packageFiles) {
                totalBytes += file.length();
                // The limit applies to the running total. With 64 MiB files, 32 reach exactly 2
                // GiB and pass, and the 33rd throws.
                if (file.length() > MAX_FILE_BYTES || totalBytes > MAX_TOTAL_BYTES) {
                    throw new IOException("Paket melampaui batas 64 MiB per berkas / 2 GiB total.");
                }
                files.put(NativeSupply.obj(
                    "path", temporary.toPath().relativize(file.toPath())
                        .toString().replace(File.separatorChar, '/'),
                    "bytes", file.length(), "sha256", NativeGeoPdf.sha(file)
                ));
            }
            // The manifest is written after the listing, so it describes every other file but not
            // itself.
            write(temporary, "manifest.json", NativeSupply.obj(
                "schema", 1, "kind", "delta-desktop-transfer",
                "sourceId", sourceId, "sequence", sequence,
                "createdAt", Instant.now().toString(), "day", day,
                "appVersion", "0.16.2",
                "databaseVersion", database.getVersion(), "files", files
            ));
            File manifestFile = new File(temporary, "manifest.json");
            // Appended last so the manifest is the final zip entry.
            packageFiles.add(manifestFile);
            try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(output)))) {
                for (File source : packageFiles) {
                    // Entry names are relative with forward slashes, for example
                    // "files/maps/<name>.pdf" or "tables.json".
                    zip.putNextEntry(new ZipEntry(temporary.toPath().relativize(source.toPath())
                        .toString().replace(File.separatorChar, '/')));
                    Files.copy(source.toPath(), zip);
                    zip.closeEntry();
                }
            }
            // On success only the staging folder is removed. The returned zip in the cache
            // directory belongs to the caller.
            remove(temporary);
            return output;
        } catch (Throwable error) {
            remove(temporary);
            output.delete();
            throw error;
        }
    }

    /**
     * Recurses into subdirectories and sorts names at each level. An unreadable directory throws
     * instead of silently shrinking the package.
     */
    private static void collect(File directory, List<File> files) throws IOException {
        File[] children = directory.listFiles();
        if (children == null) throw new IOException("Folder ekspor belum dapat dibaca.");
        Arrays.sort(children, Comparator.comparing(File::getName));
        for (File child : children) {
            if (child.isDirectory()) collect(child, files);
            else files.add(child);
        }
    }

    /**
     * Walks the JSON tree recursively. Any object with schemaVersion 1, a ".jpg" file and a
     * 64-character sha256 must pass `NativeEvidence.valid`.
     */
    private static void verifyEvidence(Object value) throws Exception {
        if (value instanceof JSONObject item) {
            if (item.optInt("schemaVersion") == 1 && item.optString("file").endsWith(".jpg")
                    && item.optString("sha256").length() == 64 && !NativeEvidence.valid(item)) {
                throw new IOException("Foto bukti hilang atau berubah. Periksa sumber sebelum ekspor.");
            }
            Iterator<String> keys = item.keys();
            while (keys.hasNext()) verifyEvidence(item.opt(keys.next()));
        } else if (value instanceof JSONArray array) {
            for (int i = 0; i < array.length(); i++) verifyEvidence(array.opt(i));
        } else if (value instanceof String text && text.startsWith("{")) {
            JSONObject parsed;
            try {
                parsed = new JSONObject(text);
            } catch (JSONException ignored) {
                return;
            }
            verifyEvidence(parsed);
        }
    }

    /**
     * Deletes depth-first so directories are empty before their own delete. Failures are ignored.
     */
    private static void remove(File value) {
        File[] children = value.listFiles();
        if (children != null) for (File child : children) remove(child);
        value.delete();
    }
}
