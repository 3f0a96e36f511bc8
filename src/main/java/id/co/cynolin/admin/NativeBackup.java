/*
 * Produces and restores backups of the app's SQLite data and its file folders. prepare copies
 * every business table and file into a staging folder within one live transaction, hashes them
 * into a manifest and zips the result. inspect unpacks a received archive under size limits,
 * validates it and test-merges it into a copy of the live data, returning a Plan that owns the
 * workspace. apply re-checks that nothing changed since inspect, then publishes new files and
 * inserts rows with absent keys in one live transaction. The prepare, inspect, apply and discard
 * methods are synchronized on the class, and an unused Plan must be discarded or closed.
 */
package id.co.cynolin.admin;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

// Arsip cadangan portabel berisi snapshot SQLite konsisten, semua acuan berkas,
// dan manifest berversi. Pemulihan disusun sepenuhnya lebih dulu, lalu data
// perangkat berubah dalam satu transaksi SQLite.
final class NativeBackup {
  /**
   * Holds the workspace that inspect filled: the received archive bytes, the unpacked files and
   * database, and the template and local copies. It also keeps the manifest, archive hash and
   * live-data fingerprint recorded then. canApply is true only when the trial merge found no
   * conflicts, and bootstrapCatalog says whether apply must first clear the default catalog rows.
   * closed is set by discard, after which apply refuses the plan and later discards do nothing.
   */
  static final class Plan implements AutoCloseable {
    final JSONObject summary;
    final boolean canApply;
    final String reason;
    private final java.io.File dir;
    private final java.io.File archive;
    private final java.io.File database;
    private final org.json.JSONObject manifest;
    private final String archiveHash;
    private final String liveFingerprint;
    private final boolean bootstrapCatalog;
    private volatile boolean closed;

    /**
     * The archive and database paths are fixed names under dir that inspect writes before building
     * the plan, so apply can re-read and re-hash them from disk.
     */
    private Plan(java.io.File dir, org.json.JSONObject manifest, String archiveHash, String liveFingerprint, org.json.JSONObject summary, boolean canApply, boolean bootstrapCatalog, String reason) {
      this.dir = dir;
      archive = new java.io.File(dir, "input.deltacadangan");
      database = new java.io.File(dir, "unpacked/database.sqlite");
      this.manifest = manifest;
      this.archiveHash = archiveHash;
      this.liveFingerprint = liveFingerprint;
      this.summary = summary;
      this.canApply = canApply;
      this.bootstrapCatalog = bootstrapCatalog;
      this.reason = reason;
    }
    /**
     * Lets a caller use the plan in try-with-resources; after a successful apply the plan is
     * already discarded, so this call does nothing.
     */
    @Override public void close() { discard(this); }
  }
  /**
   * Carries what apply returns: a copy of the plan's summary with the archive hash and a restored
   * state added.
   */
  static final class Result {
    final JSONObject summary;

    private Result(JSONObject summary) {
      this.summary = summary;
    }
  }

  /**
   * VERSION is the schema version written to new databases and manifests; archives are accepted
   * from databaseVersion 8 up to it. MAX_ENTRIES bounds zip entries including manifest.json. The
   * byte limits apply to each asset (128 MiB), the database (256 MiB), the whole archive (2 GiB)
   * and a single text value (32 MiB), while MAX_ROWS caps rows across all business tables
   * together.
   */
  private static final int VERSION = 11, MAX_ENTRIES = 5000, MAX_MANIFEST = 1024 * 1024;
  private static final long MAX_ASSET = 128L * 1024 * 1024;
  private static final long MAX_DATABASE = 256L * 1024 * 1024;
  private static final long MAX_TOTAL = 2048L * 1024 * 1024;
  private static final long MAX_TEXT = 32L * 1024 * 1024, MAX_ROWS = 500_000;
  /**
   * Sentinel returned by walk for a JSON value too large to keep; any container holding it also
   * becomes OMITTED, while its contents are still checked.
   */
  private static final Object OMITTED = new Object();
  /**
   * Matches only lowercase hex UUIDs, so file names in uppercase are rejected wherever this
   * pattern is used.
   */
  private static final String UUID_RX = "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}";
  private static final Set<String> ATTENDANCE_TABLES = Set.of("attendance_records", "attendance_history", "attendance_outbox");
  private static final Set<String> OWN_CLOUD_TABLES = Set.of("own_cloud_scopes", "own_cloud_receipts", "own_cloud_sources");
  /**
   * Tables in this set are left out by business, so they are not snapshotted, fingerprinted,
   * listed in the manifest or restored, though verifySchema still compares their structure.
   */
  private static final Set<String> EXCLUDED = NativeDataExportPolicy.EXCLUDED_TABLES;
  /**
   * The folders under getFilesDir that are backed up; each maps to a files/<root>/ prefix whose
   * allowed file names allowedPath lists.
   */
  private static final List<String> ROOTS = List.of(
    "evidence",
    "maps",
    "documents",
    "daily-report-outbox-v1"
  );

  /**
   * Describes one table by its canonical signature, its columns in declaration order and its
   * primary-key columns in key order. The helpers build SQL fragments where d is the device (main)
   * table and s is the archive or staging source; name() has already vetted every identifier
   * concatenated here.
   */
  private static final class Table {
    final String name, signature;
    final List<String> columns, keys;
    Table(String n, String s, List<String> c, List<String> k) {
      name = n;
      signature = s;
      columns = c;
      keys = k;
    }
    String columns() { return String.join(",", columns); }
    String selectedColumns() {
      ArrayList<String> out = new ArrayList<>();
      for (String c : columns) out.add("s." + c);
      return String.join(",", out);
    }
    /**
     * IS rather than = lets NULL keys match each other, though validateDatabase rejects NULL keys
     * in archives. For a key (id, part) this yields d.id IS s.id AND d.part IS s.part.
     */
    String join() {
      ArrayList<String> out = new ArrayList<>();
      for (String k : keys) out.add("d." + k + " IS s." + k);
      return String.join(" AND ", out);
    }
    /**
     * Rows count as identical only if every column has the same storage class and the same value,
     * so an integer 1 and a text '1' in one column count as different.
     */
    String same() {
      ArrayList<String> out = new ArrayList<>();
      for (String c : columns)
        out.add("(typeof(d." + c + ")=typeof(s." + c + ") AND d." + c + " IS s." + c + ")");
      return String.join(" AND ", out);
    }
  }
  /**
   * Tallies the trial merge for the summary. conflict counts every conflict but keeps only the
   * first 30 messages, so 45 conflicts give conflictCount 45 and a 30-item list.
   */
  private static final class Stats {
    long addedRows, identicalRows, addedFiles, identicalFiles, conflictCount;
    boolean bootstrap;
    final JSONArray conflicts = new JSONArray();
    void conflict(String value) {
      conflictCount++;
      if (conflicts.length() < 30) conflicts.put(value);
    }
  }

  private NativeBackup() {}

  // Penanda antrean hasil pemulihan yang masih perlu diperiksa ke server.
  static void create(SQLiteDatabase db) {
    // queue_id is the primary key, so the INSERT OR IGNORE statements in insertRows keep an
    // existing mark and its archive hash instead of adding a second one. Ids from different queues
    // carry prefixes such as request: or attendance: so they cannot collide.
    db.execSQL("CREATE TABLE backup_restore_marks("
        + "queue_id TEXT PRIMARY KEY,archive_hash TEXT NOT NULL)");
  }

  /**
   * A mark exists from the apply that brought the queue item in until confirmServerCheck deletes
   * it; the id must carry the same prefix that insertRows used.
   */
  static boolean requiresServerCheck(NativeStore store, String queueId) {
    try (Cursor cursor = store.getReadableDatabase().rawQuery(
        "SELECT 1 FROM backup_restore_marks WHERE queue_id=?", new String[] { queueId })) {
      return cursor.moveToFirst();
    }
  }

  static void confirmServerCheck(NativeStore store, String queueId) {
    store.getWritableDatabase().delete(
        "backup_restore_marks", "queue_id=?", new String[] { queueId });
  }

  /**
   * Every validation failure becomes an IllegalArgumentException with a user-facing message;
   * callers rely on finally blocks to delete their workspaces when it propagates.
   */
  private static void need(boolean ok, String message) {
    if (!ok) throw new IllegalArgumentException(message);
  }
  private static JSONObject obj(Object... values) { return NativeSupply.obj(values); }
  /**
   * Guards every identifier that is concatenated into SQL: only lowercase letters, digits and
   * underscores, not starting with a digit, pass, so a name such as Records or a-b throws.
   */
  private static String name(String value) {
    need(value.matches("[a-z_][a-z0-9_]*"), "Nama penyimpanan tidak dikenal.");
    return value;
  }
  private static String sha(java.io.File file) throws Exception {
    return NativeGeoPdf.sha(file);
  }
  /**
   * Emits two lowercase hex digits per byte, so a 32-byte SHA-256 digest becomes the 64 characters
   * that the [a-f0-9]{64} checks expect.
   */
  private static String hex(byte[] data) {
    StringBuilder out = new StringBuilder();
    for (byte value : data) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    return out.toString();
  }
  /**
   * Prefixes each value with its UTF-8 byte length as an 8-byte big-endian number, so adjacent
   * values cannot run together: ab then c hashes differently from a then bc.
   */
  private static void frame(MessageDigest digest, String value) {
    byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
    digest.update(ByteBuffer.allocate(8).putLong(bytes.length).array());
    digest.update(bytes);
  }
  /**
   * Runs a single-value query such as SELECT COUNT(*) and throws if it yields no row.
   */
  @SuppressWarnings("PMD.CloseResource")
  private static long count(SQLiteDatabase db, String sql) {
    try (Cursor cursor = db.rawQuery(sql, null)) {
      need(cursor.moveToFirst(), "Jumlah data belum dapat dibaca.");
      return cursor.getLong(0);
    }
  }
  /**
   * Accepts only JSON numbers that are whole and within [min, max]: a string "5" fails the
   * instanceof check, and 2.5 fails because its double value differs from its long value 2.
   */
  private static long integer(JSONObject item, String key, long min, long max) {
    Object raw = item.opt(key);
    need(raw instanceof Number, "Angka manifest tidak sah.");
    Number number = (Number) raw;
    long value = number.longValue();
    need(number.doubleValue() == value && value >= min && value <= max, "Angka manifest di luar batas.");
    return value;
  }

  /**
   * mkdir rather than mkdirs fails if the random folder already exists, so each caller gets its
   * own new folder under the cache directory.
   */
  private static java.io.File workspace(Context context) throws IOException {
    java.io.File dir = new java.io.File(context.getCacheDir(), "native-backup-" + UUID.randomUUID());
    if (!dir.mkdir()) throw new IOException("Ruang persiapan cadangan belum tersedia.");
    return dir;
  }
  /**
   * Creates the app schema in a new file at version VERSION. DELETE journal mode keeps committed
   * content in the single database file with no WAL side file, which matters because the file is
   * later attached, hashed and zipped on its own. On failure the handle is closed before
   * rethrowing; on success the caller must close it.
   */
  private static SQLiteDatabase fresh(java.io.File file) {
    SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
        SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    try {
      try (Cursor cursor = db.rawQuery("PRAGMA journal_mode=DELETE", null)) {
        need(cursor.moveToFirst() && cursor.getString(0).equalsIgnoreCase("delete"),
            "Mode penyimpanan cadangan belum dapat dikonfirmasi.");
      }
      NativeStore.createSchema(db);
      db.setVersion(VERSION);
      return db;
    } catch (RuntimeException failure) {
      db.close();
      throw failure;
    }
  }
  /**
   * Opens read-only, so validating staged or template files cannot modify them.
   */
  private static SQLiteDatabase read(java.io.File file) {
    return SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
        SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
  }
  /**
   * Returns every table except the sqlite_ and three local ones, keyed by name, with a signature
   * built from table_info and index_list. Only tables and indexes are allowed, virtual tables and
   * expression indexes are rejected, and each table needs a declared primary key. Equal signatures
   * therefore mean the same columns, types, nullability, defaults, key order and named indexes.
   */
  @SuppressWarnings("PMD.CloseResource")
  private static Map<String, Table> schema(SQLiteDatabase db) {
    TreeMap<String, Table> raw = new TreeMap<>();
      try (Cursor c = db.rawQuery("SELECT type,name,sql FROM sqlite_master WHERE name NOT LIKE 'sqlite_%' ORDER BY name", null)) {
        while (c.moveToNext()) {
          String type = c.getString(0), table = c.getString(1);
          // Tabel sistem dan tabel lokal ini tidak termasuk susunan cadangan.
          if (Set.of(
            "android_metadata",
            "assistant_local_receipts",
            "native_site_data_resets"
          ).contains(table)) continue;
          need(type.equals("table") || type.equals("index"),
              "Cadangan mempunyai objek penyimpanan yang tidak didukung.");
          if (!type.equals("table")) continue;
          name(table);
          need(c.getString(2) != null && !c.getString(2).toUpperCase(Locale.ROOT).contains("VIRTUAL TABLE"),
              "Tabel cadangan tidak didukung.");
          JSONArray cols = new JSONArray(), indexes = new JSONArray();
          ArrayList<String> columns = new ArrayList<>();
          TreeMap<Integer, String> primary = new TreeMap<>();
          // table_info column 5 is the position of a column within the primary key, or 0; the
          // TreeMap orders keys by that position, so PRIMARY KEY(b, a) gives keys [b, a] even when
          // a is declared first.
          try (Cursor pragma = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (pragma.moveToNext()) {
              String column = name(pragma.getString(1));
              columns.add(column);
              int key = pragma.getInt(5);
              if (key > 0) primary.put(key, column);
              cols.put(obj("name", column, "type", pragma.getString(2).toUpperCase(Locale.ROOT),
                  "notNull", pragma.getInt(3), "default", pragma.isNull(4) ? JSONObject.NULL : pragma.getString(4),
                  "pk", key));
            }
          }
          TreeMap<String, String> indexSignatures = new TreeMap<>();
          try (Cursor indexList = db.rawQuery("PRAGMA index_list(" + table + ")", null)) {
            while (indexList.moveToNext()) {
              String indexName = name(indexList.getString(1));
              JSONArray indexColumns = new JSONArray();
              try (Cursor item = db.rawQuery("PRAGMA index_info(" + indexName + ")", null)) {
                while (item.moveToNext()) {
                  need(!item.isNull(2), "Index ekspresi tidak didukung.");
                  indexColumns.put(item.getString(2));
                }
              }
              // Canonical JSON makes each index signature independent of key order, and the
              // TreeMap sorts indexes by name regardless of index_list order.
              indexSignatures.put(indexName, NativeJson.canonical(obj(
                  "name", indexName, "unique", indexList.getInt(2),
                  "columns", indexColumns)));
            }
          }
          for (String sig : indexSignatures.values()) indexes.put(sig);
          need(!columns.isEmpty() && !primary.isEmpty(), "Tabel cadangan tidak mempunyai identitas yang didukung.");
          raw.put(table, new Table(table, NativeJson.canonical(obj("columns", cols, "indexes", indexes)),
              List.copyOf(columns), List.copyOf(primary.values())));
        }
      }
    return raw;
  }
  /**
   * Filters out EXCLUDED tables while keeping name order, so snapshots, fingerprints and inserts
   * visit tables in the same sequence.
   */
  private static List<Table> business(Map<String, Table> all) {
    ArrayList<Table> out = new ArrayList<>();
    for (Table table : all.values()) if (!EXCLUDED.contains(table.name)) out.add(table);
    return out;
  }
  /**
   * Derives the table set an older archive was written with by removing tables added after its
   * databaseVersion. For version 9, attendance_roster_refs and the three own_cloud tables are
   * dropped; for version 8 the attendance tables go too. A template missing any table to remove
   * fails, and the remaining signatures must match exactly.
   */
  private static Map<String, Table> archiveSchema(Map<String, Table> live, JSONObject manifest) {
    long version = integer(manifest, "databaseVersion", 8, VERSION);
    TreeMap<String, Table> out = new TreeMap<>(live);
    if (version == 8) for (String table : ATTENDANCE_TABLES) {
      need(out.remove(table) != null, "Struktur absensi aplikasi belum lengkap.");
    }
    if (version < 10) need(out.remove("attendance_roster_refs") != null,
        "Struktur daftar pekerja aplikasi belum lengkap.");
    if (version < 11) for (String table : OWN_CLOUD_TABLES) {
      need(out.remove(table) != null, "Struktur catatan dari server belum lengkap.");
    }
    return out;
  }
  /**
   * Infers the expected user_version from which marker tables the given map holds, so an archive
   * map reduced to version 10 expects 10 while the full template expects 11. The database must
   * then have exactly the same tables and signatures and pass integrity_check with a single ok
   * row.
   */
  private static void verifySchema(SQLiteDatabase db, Map<String, Table> live) {
    int version = db.getVersion();
    int expected = live.containsKey("own_cloud_scopes") ? 11
        : live.containsKey("attendance_roster_refs") ? 10
            : live.containsKey("attendance_records") ? 9 : 8;
    need(version == expected, "Versi penyimpanan cadangan belum didukung.");
    Map<String, Table> local = schema(db);
    need(local.keySet().equals(live.keySet()), "Susunan tabel cadangan berbeda dari aplikasi.");
    for (String table : live.keySet()) {
      need(live.get(table).signature.equals(local.get(table).signature),
          "Kolom atau identitas tabel cadangan berbeda: " + table);
    }
    try (Cursor c = db.rawQuery("PRAGMA integrity_check(1)", null)) {
      need(c.moveToFirst() && c.getString(0).equals("ok") && !c.moveToNext(),
          "Penyimpanan cadangan rusak.");
    }
  }
  /**
   * SQLite refuses ATTACH inside an open transaction, so this fails early with a clear message;
   * the path is bound as a parameter and the alias passes name().
   */
  private static void attach(SQLiteDatabase db, java.io.File file, String alias) {
    need(!db.inTransaction(), "Tunggu pekerjaan penyimpanan selesai.");
    db.execSQL("ATTACH DATABASE ? AS " + name(alias), new Object[] { file.getAbsolutePath() });
  }
  private static void detach(SQLiteDatabase db, String alias) {
    db.execSQL("DETACH DATABASE " + name(alias));
  }

  /**
   * Lists the only relative paths an archive may hold besides manifest.json: the database and
   * UUID-named files with fixed extensions per folder. The patterns leave no room for extra
   * slashes or dot segments.
   */
  private static boolean allowedPath(String path) {
    if (path.equals("database.sqlite")) return true;
    return path.matches("files/evidence/" + UUID_RX + "\\.jpg(?:\\.json)?")
        || path.matches("files/maps/" + UUID_RX + "\\.pdf(?:\\.png)?")
        || path.matches("files/documents/" + UUID_RX + "\\.pdf")
        || path.matches("files/daily-report-outbox-v1/" + UUID_RX
            + "\\.(?:pdf|json)");
  }
  /**
   * Collects the live files to back up, skipping roots that do not exist. Temporary .pending
   * evidence files stop the backup outright, and anything not matching allowedPath, a symlink or a
   * non-file also fails rather than being skipped. The cap allows at most 4998 files, so with
   * database.sqlite and manifest.json the zip holds at most 5000 entries.
   */
  private static SortedMap<String, java.io.File> assets(Context context) {
    TreeMap<String, java.io.File> out = new TreeMap<>();
    for (String root : ROOTS) {
      java.io.File rootDir = new java.io.File(context.getFilesDir(), root);
      if (!rootDir.exists()) continue;
      need(rootDir.isDirectory() && !Files.isSymbolicLink(rootDir.toPath()), "Folder sumber tidak sah.");
      java.io.File[] children = rootDir.listFiles();
      need(children != null, "Folder sumber belum dapat dibaca.");
      for (java.io.File child : children) {
        String logical = "files/" + root + "/" + child.getName();
        need(!root.equals("evidence") || !child.getName().matches(
            UUID_RX + "\\.jpg\\.pending(?:-image|-metadata)?"),
            "Cadangan belum bisa dibuat karena ada foto sementara. Selesaikan pengambilan catatan atau pemulihan foto terlebih dahulu; berkas asli tetap disimpan.");
        need(allowedPath(logical) && child.isFile() && !Files.isSymbolicLink(child.toPath()),
            "Ada berkas belum lengkap atau tidak dikenal. Selesaikan pekerjaan berkas dahulu.");
        need(out.put(logical, child) == null, "Identitas berkas ganda.");
      }
    }
    // Satu entri arsip disisakan untuk database.sqlite.
    need(out.size() < MAX_ENTRIES - 1, "Jumlah berkas melebihi batas cadangan.");
    return out;
  }
  /**
   * Resolves a relative archive path under root after the allowedPath check. The canonical prefix
   * test includes the separator, so a sibling such as unpacked2 does not pass as lying inside
   * unpacked.
   */
  private static java.io.File at(java.io.File root, String path) throws IOException {
    need(allowedPath(path), "Acuan berkas cadangan tidak sah.");
    java.io.File file = new java.io.File(root, path);
    need(file.getCanonicalPath().startsWith(root.getCanonicalPath() + java.io.File.separator),
        "Acuan berkas keluar dari cadangan.");
    return file;
  }
  /**
   * Copies one file with its size limit chosen by name, syncing the target to disk. The source is
   * hashed before and after and the target once, so a source rewritten mid-copy fails even if its
   * size is unchanged.
   */
  private static void copy(java.io.File source, java.io.File target) throws Exception {
    java.io.File parent = target.getParentFile();
    need(parent.isDirectory() || parent.mkdirs(), "Folder cadangan belum dapat dibuat.");
    long size = source.length();
    need(size > 0 && size <= (source.getName().equals("database.sqlite") ? MAX_DATABASE : MAX_ASSET),
        "Ukuran berkas cadangan tidak didukung.");
    String expected = sha(source);
    try (InputStream input = new FileInputStream(source); FileOutputStream output = new FileOutputStream(target)) {
      byte[] buffer = new byte[32 * 1024]; int read;
      while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
      output.getFD().sync();
    }
    need(target.length() == size && expected.equals(sha(target)) && expected.equals(sha(source)),
        "Sumber berubah selama penyalinan. Cadangan belum diterapkan.");
  }

  /**
   * Fills databaseFile with a copy of every business table and returns the live fingerprint. The
   * staged file is attached to the live connection, and the copy, the optional file copies and the
   * fingerprint all run in one transaction, so they describe one state of the data. With parentDir
   * null, as in inspect, no files are copied but the fingerprint still covers them.
   */
  private static String snapshot(Context context, NativeStore store, java.io.File databaseFile,
      Map<String, Table> live, java.io.File parentDir) throws Exception {
    // The empty staged database must match the template before any data is copied into it.
    try (SQLiteDatabase empty = fresh(databaseFile)) { verifySchema(empty, live); }
    SQLiteDatabase source = store.getWritableDatabase();
    attach(source, databaseFile, "native_backup_stage");
    try {
      source.beginTransaction();
      try {
        verifySchema(source, live);
        for (Table table : business(live)) {
          // Clearing first removes any rows the fresh schema put into the staged table, so
          // afterwards it holds exactly the rows of main.
          source.execSQL("DELETE FROM native_backup_stage." + table.name);
          source.execSQL("INSERT INTO native_backup_stage." + table.name + "("
              + table.columns() + ") SELECT " + table.columns() + " FROM main." + table.name);
        }
        if (parentDir != null) for (Map.Entry<String, java.io.File> item : assets(context).entrySet()) {
          copy(item.getValue(), at(parentDir, item.getKey()));
        }
        String fingerprint = fingerprint(context, source, live);
        source.setTransactionSuccessful();
        return fingerprint;
      } finally { source.endTransaction(); }
    } finally { detach(source, "native_backup_stage"); }
  }
  /**
   * Hashes the live business data and files into one SHA-256 hex string. Per table it frames the
   * name and signature, then each rowid in order and, per column, the name, storage class and
   * value: numbers as their SQL text, text as byte length plus 32 Ki-character chunks. Blobs are
   * rejected and text over 32 MiB fails, so a changed row, rowid, type or file yields a different
   * fingerprint.
   */
  @SuppressWarnings("PMD.CloseResource")
  private static String fingerprint(Context context, SQLiteDatabase db, Map<String, Table> live) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    for (Table table : business(live)) {
      frame(digest, table.name); frame(digest, table.signature);
      try (Cursor rows = db.rawQuery("SELECT rowid FROM main." + table.name + " ORDER BY rowid", null)) {
        while (rows.moveToNext()) {
          long rowid = rows.getLong(0); frame(digest, Long.toString(rowid));
          for (String column : table.columns) {
            frame(digest, column);
            // Each column is read by its own query per row, so the cost grows with rows times
            // columns; the row must still exist or the data changed during the scan.
            try (Cursor item = db.rawQuery("SELECT typeof(" + column + "),length(" + column
                + "),length(CAST(" + column + " AS BLOB)),CASE WHEN typeof(" + column
                + ") IN ('integer','real') THEN CAST(" + column + " AS TEXT) ELSE NULL END"
                + " FROM main." + table.name + " WHERE rowid=?", new String[] { Long.toString(rowid) })) {
              need(item.moveToFirst(), "Sumber berubah selama pemeriksaan.");
              String type = item.getString(0); frame(digest, type);
              if (type.equals("null")) continue;
              if (type.equals("integer") || type.equals("real")) { frame(digest, item.getString(3)); continue; }
              need(type.equals("text"), "Jenis data biner belum didukung.");
              long chars = item.getLong(1), bytes = item.getLong(2);
              need(bytes <= MAX_TEXT, "Isian lokal melebihi batas cadangan 32 MiB.");
              digest.update(ByteBuffer.allocate(8).putLong(bytes).array());
              // substr counts characters from 1, so a 70,000-character value is read in three
              // chunks starting at 1, 32769 and 65537.
              for (long start = 1; start <= chars; start += 32 * 1024) {
                try (Cursor part = db.rawQuery("SELECT substr(" + column + ",?,?) FROM main." + table.name
                    + " WHERE rowid=?", new String[] { Long.toString(start), Integer.toString(32 * 1024),
                        Long.toString(rowid) })) {
                  need(part.moveToFirst(), "Potongan sumber hilang.");
                  digest.update(part.getString(0).getBytes(StandardCharsets.UTF_8));
                }
              }
            }
          }
        }
      }
    }
    // Files are framed in sorted path order with size and content hash, so a file added, removed
    // or rewritten changes the fingerprint.
    for (Map.Entry<String, java.io.File> item : assets(context).entrySet()) {
      frame(digest, item.getKey()); frame(digest, Long.toString(item.getValue().length()));
      frame(digest, sha(item.getValue()));
    }
    return hex(digest.digest());
  }

  /**
   * Builds an unencrypted archive in the cache directory and returns it; the caller owns it. The
   * workspace is removed in every case, and the archive too when any step throws.
   */
  static synchronized java.io.File prepare(Context context, NativeStore store) throws Exception {
    java.io.File work = workspace(context);
    java.io.File archive = new java.io.File(context.getCacheDir(), "Delta-" + UUID.randomUUID() + ".deltacadangan");
    try {
      Map<String, Table> live;
      // The schema this code creates in an empty database serves as the expected structure, so the
      // live store must match it before a backup is made.
      try (SQLiteDatabase empty = fresh(new java.io.File(work, "template.sqlite"))) { live = schema(empty); }
      java.io.File parent = new java.io.File(work, "unpacked");
      need(parent.mkdir(), "Ruang cadangan belum tersedia.");
      java.io.File databaseFile = new java.io.File(parent, "database.sqlite");
      snapshot(context, store, databaseFile, live, parent);
      JSONObject manifest;
      try (SQLiteDatabase db = read(databaseFile)) {
        // The staged copy passes the same checks inspect applies, so content that inspect would
        // reject is caught before the archive is written.
        validateDatabase(db, live, parent);
        JSONArray tables = new JSONArray();
        for (Table table : business(live)) tables.put(obj("name", table.name, "rows", count(db, "SELECT COUNT(*) FROM " + table.name )));
        manifest = obj("schema", 1, "kind", "delta-native-backup", "databaseVersion", VERSION,
            "backupId", UUID.randomUUID().toString(), "createdAt", java.time.Instant.now().toString(),
            "appVersion", "0.16.2", "tables", tables, "files", entries(parent));
      }
      java.io.File manifestFile = new java.io.File(parent, "manifest.json");
      try (FileOutputStream output = new FileOutputStream(manifestFile)) {
        output.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
        output.getFD().sync();
      }
      // The manifest is written first, then the files in manifest order, which puts
      // database.sqlite before the files/ paths. The size limit is checked after the zip is
      // closed, and failing it deletes the archive in the catch block.
      try (FileOutputStream output = new FileOutputStream(archive)) {
        ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(output));
        try {
          zipFile(zip, manifestFile, "manifest.json");
          JSONArray entries = manifest.getJSONArray("files");
          for (int i = 0; i < entries.length(); i++) {
            String path = entries.getJSONObject(i).getString("path");
            zipFile(zip, at(parent, path), path);
          }
          zip.finish();
          zip.flush();
          output.getFD().sync();
        } finally { zip.close(); }
        need(archive.length() <= MAX_TOTAL, "Berkas cadangan melebihi 2 GiB.");
      }
      return archive;
    } catch (Throwable failure) {
      remove(work); archive.delete(); throw failure;
    } finally { remove(work); }
  }

  /**
   * The passphrase is validated before any work, the intermediate plain zip is deleted whether or
   * not encryption succeeds, and the encrypted file is deleted only on failure.
   */
  static synchronized java.io.File prepareEncrypted(
      Context context, NativeStore store, char[] passphrase) throws Exception {
    NativeBackupCrypto.validateNewPassword(passphrase);
    java.io.File encrypted = new java.io.File(
        context.getCacheDir(), "Delta-" + UUID.randomUUID()
        + ".deltacadangan");
    java.io.File temporaryZip = null;
    try {
      temporaryZip = prepare(context, store);
      NativeBackupCrypto.encrypt(temporaryZip, encrypted, passphrase);
      return encrypted;
    } catch (Throwable failure) {
      if (temporaryZip != null) Files.deleteIfExists(temporaryZip.toPath());
      Files.deleteIfExists(encrypted.toPath());
      throw failure;
    } finally {
      if (temporaryZip != null) Files.deleteIfExists(temporaryZip.toPath());
    }
  }

  /**
   * Writes one entry with ZipOutputStream's default compression; the caller closes the zip stream.
   */
  @SuppressWarnings("PMD.CloseResource")
  private static void zipFile(ZipOutputStream zip, java.io.File file, String name) throws IOException {
    zip.putNextEntry(new ZipEntry(name));
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[32 * 1024]; int read;
      while ((read = input.read(buffer)) != -1) zip.write(buffer, 0, read);
    }
    zip.closeEntry();
  }
  /**
   * Lists the staged files sorted by path, starting with database.sqlite, each with size and
   * SHA-256; the per-file and total limits are checked here so the manifest only describes files
   * within them.
   */
  private static JSONArray entries(java.io.File root) throws Exception {
    TreeMap<String, java.io.File> input = new TreeMap<>();
    input.put("database.sqlite", new java.io.File(root, "database.sqlite"));
    for (String directory : ROOTS) {
      java.io.File[] children = new java.io.File(root, "files/" + directory).listFiles();
      if (children != null) for (java.io.File child : children) {
        input.put("files/" + directory + "/" + child.getName(), child);
      }
    }
    JSONArray entries = new JSONArray();
    long total = 0;
    for (Map.Entry<String, java.io.File> item : input.entrySet()) {
      need(allowedPath(item.getKey()) && item.getValue().isFile(), "Berkas cadangan tidak dikenal.");
      long size = item.getValue().length();
      need(size > 0 && size <= (item.getKey().equals("database.sqlite") ? MAX_DATABASE : MAX_ASSET), "Berkas cadangan terlalu besar.");
      total += size; need(total <= MAX_TOTAL, "Cadangan melebihi 2 GiB.");
      entries.put(obj("path", item.getKey(), "bytes", size, "sha256", sha(item.getValue())));
    }
    need(entries.length() < MAX_ENTRIES, "Jumlah berkas cadangan terlalu banyak.");
    return entries;
  }
  /**
   * Extracts the zip into parent while counting decompressed bytes, so an entry fails as soon as
   * it passes its own limit or the running 2 GiB total, before that chunk is written. Directories,
   * unknown or repeated names and empty entries are rejected, and manifest.json and
   * database.sqlite must both be present. The manifest is then checked against exactly the set of
   * extracted names.
   */
  @SuppressWarnings("PMD.CloseResource")
  private static JSONObject unpack(java.io.File archive, java.io.File parent) throws Exception {
    need(parent.mkdir(), "Ruang pemeriksaan belum tersedia.");
    HashSet<String> seen = new HashSet<>(); long total = 0; byte[] buffer = new byte[32 * 1024];
    try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(archive)))) {
      ZipEntry entry;
      while ((entry = zip.getNextEntry()) != null) {
        String path = entry.getName();
        need(!entry.isDirectory() && (path.equals("manifest.json") || allowedPath(path)) && seen.add(path)
            && seen.size() <= MAX_ENTRIES, "Acuan atau identitas berkas cadangan tidak sah.");
        long limit = path.equals("manifest.json") ? MAX_MANIFEST
            : path.equals("database.sqlite") ? MAX_DATABASE : MAX_ASSET, written = 0;
        // manifest.json is not an allowedPath name, so it is placed directly in parent instead of
        // through at().
        java.io.File target = path.equals("manifest.json") ? new java.io.File(parent, path) : at(parent, path);
        java.io.File directory = target.getParentFile();
        need(directory.isDirectory() || directory.mkdirs(), "Folder pemeriksaan belum tersedia.");
        try (FileOutputStream output = new FileOutputStream(target)) {
          int read;
          while ((read = zip.read(buffer)) != -1) {
            written += read; total += read;
            need(written <= limit && total <= MAX_TOTAL, "Isi cadangan melebihi batas aman.");
            output.write(buffer, 0, read);
          }
          output.getFD().sync();
        }
        need(written > 0, "Cadangan memuat berkas kosong.");
        zip.closeEntry();
      }
    }
    need(seen.contains("manifest.json") && seen.contains("database.sqlite"), "Manifest atau penyimpanan cadangan hilang.");
    JSONObject manifest = new JSONObject(new String(Files.readAllBytes(new java.io.File(parent, "manifest.json").toPath()), StandardCharsets.UTF_8));
    verifyManifest(manifest, parent, seen);
    return manifest;
  }
  /**
   * Checks the manifest header, then each listed file: allowed path, listed once, 64-hex hash,
   * size within its limit and equal on disk, matching hash, and a running total. The listed set
   * plus manifest.json must equal expectedPaths or, when that is null, the files actually found
   * under root, which lets apply detect files added to the workspace after inspect.
   */
  private static void verifyManifest(JSONObject manifest, java.io.File root, Set<String> expectedPaths) throws Exception {
    need(integer(manifest, "schema", 1, 1) == 1 && manifest.optString("kind").equals("delta-native-backup")
        && integer(manifest, "databaseVersion", 8, VERSION) >= 8
        && manifest.optString("backupId").matches(UUID_RX) && !manifest.optString("appVersion").isBlank(),
        "Format atau versi cadangan belum didukung.");
    // Instant.parse throws for a createdAt that is not an ISO-8601 instant, rejecting the
    // manifest.
    java.time.Instant.parse(manifest.getString("createdAt"));
    JSONArray files = manifest.optJSONArray("files");
    need(files != null && files.length() > 0 && files.length() < MAX_ENTRIES, "Daftar berkas cadangan tidak lengkap.");
    HashSet<String> listed = new HashSet<>(); listed.add("manifest.json"); long total = 0;
    for (int i = 0; i < files.length(); i++) {
      JSONObject entry = files.optJSONObject(i); need(entry != null, "Rincian berkas cadangan tidak sah.");
      String path = entry.optString("path"); need(allowedPath(path) && listed.add(path) && entry.optString("sha256").matches("[a-f0-9]{64}"), "Identitas berkas cadangan tidak sah.");
      java.io.File file = at(root, path); long bytes = integer(entry, "bytes", 1, path.equals("database.sqlite") ? MAX_DATABASE : MAX_ASSET);
      need(file.isFile() && !Files.isSymbolicLink(file.toPath()) && file.length() == bytes && sha(file).equals(entry.optString("sha256")), "Berkas cadangan hilang atau sidik tidak cocok: " + path);
      total += bytes; need(total <= MAX_TOTAL, "Cadangan melebihi batas aman.");
    }
    need(listed.contains("database.sqlite") && listed.equals(expectedPaths == null ? stagedPaths(root) : expectedPaths),
        "Isi cadangan berbeda dari manifest.");
  }

  private static Set<String> stagedPaths(java.io.File root) throws IOException {
    HashSet<String> out = new HashSet<>(); collectPaths(root, root, out); return out;
  }
  /**
   * Walks the staging tree, allowing only the files folder and its four root folders as
   * directories and failing on any symlink or unexpected file. Paths use / separators so they
   * compare with manifest paths.
   */
  private static void collectPaths(java.io.File root, java.io.File current, Set<String> out) throws IOException {
    java.io.File[] children = current.listFiles(); need(children != null, "Folder pemeriksaan tidak dapat dibaca.");
    for (java.io.File child : children) {
      need(!Files.isSymbolicLink(child.toPath()), "Tautan berkas tidak didukung.");
      String path = root.toPath().relativize(child.toPath()).toString().replace(java.io.File.separatorChar, '/');
      if (child.isDirectory()) {
        need(path.equals("files") || ROOTS.stream().anyMatch(value -> path.equals("files/" + value)), "Folder cadangan tidak dikenal.");
        collectPaths(root, child, out);
      } else {
        need(child.isFile() && (path.equals("manifest.json") || allowedPath(path)) && out.add(path) && out.size() <= MAX_ENTRIES,
            "Berkas tambahan tidak dikenal.");
      }
    }
  }
  /**
   * Delegates with a null passphrase, for archives received without one.
   */
  static synchronized Plan inspect(Context context, NativeStore store,
      InputStream source) throws Exception {
    return inspect(context, store, source, null);
  }

  /**
   * Copies the stream into a new workspace, hashes it, decrypts it if encrypted, unpacks and
   * validates it, then snapshots the live database into local.sqlite and test-merges the archive
   * into that copy rather than the live store. The workspace survives only inside the returned
   * Plan; every failure after it is created deletes it, and the source stream is closed once
   * copying ends.
   */
  static synchronized Plan inspect(Context context, NativeStore store,
      InputStream source, char[] passphrase) throws Exception {
    need(source != null, "Berkas cadangan belum dipilih.");
    java.io.File dir = workspace(context); boolean retained = false;
    try {
      java.io.File input = new java.io.File(dir, "input.deltacadangan");
      try (FileOutputStream output = new FileOutputStream(input)) {
        byte[] buffer = new byte[32 * 1024]; long total = 0; int read;
        while ((read = source.read(buffer)) != -1) {
          // Batas ini sedikit di atas 2 GiB; arsip tanpa enkripsi diperiksa lagi di bawah.
          total += read; need(total <= 2_148_007_985L,
              "Berkas cadangan melebihi batas aman.");
          output.write(buffer, 0, read);
        }
        output.getFD().sync();
      } finally { source.close(); }
      // archiveHash covers the bytes as received, encrypted or not; apply re-hashes the same file
      // to detect changes.
      String archiveHash = sha(input);
      boolean encryptedArchive = NativeBackupCrypto.encrypted(input);
      java.io.File plainInput = input;
      if (encryptedArchive) {
        plainInput = new java.io.File(dir, "authenticated.zip");
        NativeBackupCrypto.decrypt(input, plainInput, passphrase);
      } else {
        // Only unencrypted input gets the 2 GiB file check here; for encrypted input the extracted
        // content is bounded while unpacking.
        need(plainInput.length() <= MAX_TOTAL,
            "Berkas cadangan lama melebihi 2 GiB.");
      }
      java.io.File parent = new java.io.File(dir, "unpacked");
      JSONObject manifest = unpack(plainInput, parent);
      Map<String, Table> live; try (SQLiteDatabase empty = fresh(new java.io.File(dir, "template.sqlite"))) { live = schema(empty); }
      // Drops tables the archive's databaseVersion predates, so validation and merge only touch
      // tables the archive can contain.
      Map<String, Table> archiveTables = archiveSchema(live, manifest);
      JSONObject summary; try (SQLiteDatabase db = read(new java.io.File(parent, "database.sqlite"))) {
        validateDatabase(db, archiveTables, parent); verifyTableManifest(db, archiveTables, manifest);
        summary = summary(db, manifest);
        NativeJson.put(summary, "encrypted", encryptedArchive);
        NativeJson.put(summary, "archiveProtection", encryptedArchive
            ? "aes256-gcm-chunks-v1" : "legacy-unprotected-zip");
      }
      // The trial merge runs against a fresh copy of the live tables, so bootstrap deletes and
      // inserts there leave device data untouched; the fingerprint taken in the same transaction
      // lets apply detect later changes.
      java.io.File live0 = new java.io.File(dir, "local.sqlite");
      String fingerprint = snapshot(context, store, live0, live, null);
      Stats stats = preflight(context, live0, new java.io.File(parent, "database.sqlite"), parent, archiveTables, live);
      fill(summary, stats);
      retained = true;
      // A plan is applicable only with zero conflicts; otherwise reason tells the user that device
      // data is kept.
      return new Plan(dir, manifest, archiveHash, fingerprint, summary,
          stats.conflictCount == 0, stats.bootstrap,
          stats.conflictCount == 0 ? "" : "Cadangan mempunyai data berbeda atau identitas yang berbenturan. Data di perangkat tetap dipertahankan.");
    } finally { if (!retained) remove(dir); }
  }
  /**
   * Requires the manifest's tables list to name each business table of this archive exactly once,
   * with a row count from 0 to MAX_ROWS equal to the actual count.
   */
  private static void verifyTableManifest(SQLiteDatabase db, Map<String, Table> live, JSONObject manifest) throws Exception {
    JSONArray tables = manifest.optJSONArray("tables"); List<Table> business = business(live);
    need(tables != null && tables.length() == business.size(), "Daftar tabel cadangan tidak lengkap.");
    HashSet<String> seen = new HashSet<>();
    for (int i = 0; i < tables.length(); i++) {
      JSONObject item = tables.optJSONObject(i); need(item != null && seen.add(item.optString("name")) && live.containsKey(item.optString("name")) && !EXCLUDED.contains(item.optString("name")) && integer(item, "rows", 0, MAX_ROWS) == count(db, "SELECT COUNT(*) FROM " + name(item.optString("name"))), "Jumlah atau identitas tabel cadangan berbeda.");
    }
  }
  /**
   * Builds the user-facing summary: records and drafts from fixed module tables, photos as
   * evidence .jpg paths whose .json descriptor is also listed, queue and pending counts, and file
   * and table counts. files subtracts one because verifyManifest requires database.sqlite among
   * the manifest entries.
   */
  private static JSONObject summary(SQLiteDatabase db, JSONObject manifest) throws Exception {
    long records = 0, drafts = 0;
    for (String table : List.of("records", "planning_records", "field_records", "supply_records")) {
      records += count(db, "SELECT COUNT(*) FROM " + table);
      drafts += count(db, "SELECT COUNT(*) FROM " + table + " WHERE status='draft'");
    }
    for (String table : List.of("working_copies", "planning_working", "field_work", "supply_working")) drafts += count(db, "SELECT COUNT(*) FROM " + table);
    JSONArray files = manifest.getJSONArray("files"); HashSet<String> paths = new HashSet<>();
    for (int i = 0; i < files.length(); i++) paths.add(files.getJSONObject(i).getString("path"));
    long photos = 0; for (String path : paths) if (path.matches("files/evidence/" + UUID_RX + "\\.jpg") && paths.contains(path + ".json")) photos++;
    long queue = 0, pending = 0;
    // A queue row counts as pending unless the top-level state in its data JSON is the string
    // received.
    for (String table : List.of("office_queue", "office_request_outbox")) { queue += count(db, "SELECT COUNT(*) FROM " + table); try (Cursor c = db.rawQuery("SELECT rowid FROM " + table, null)) { while (c.moveToNext()) if (!topState(db, table, c.getLong(0)).equals("received")) pending++; } }
    // Attendance tables exist only from databaseVersion 9, matching what archiveSchema removed for
    // older archives.
    if (manifest.optInt("databaseVersion") >= 9) {
      records += count(db, "SELECT COUNT(*) FROM attendance_records");
      queue += count(db, "SELECT COUNT(*) FROM attendance_outbox");
      try (Cursor c = db.rawQuery("SELECT rowid FROM attendance_outbox", null)) {
        while (c.moveToNext()) if (!topState(db, "attendance_outbox", c.getLong(0)).equals("received")) pending++;
      }
    }
    return obj("createdAt", manifest.getString("createdAt"), "appVersion", manifest.getString("appVersion"),
        "records", records, "drafts", drafts, "photos", photos, "queue", queue, "pending", pending,
        "files", files.length() - 1, "tables", manifest.getJSONArray("tables").length());
  }
  private static void fill(JSONObject summary, Stats stats) {
    NativeJson.put(summary, "addedRows", stats.addedRows); NativeJson.put(summary, "identicalRows", stats.identicalRows);
    NativeJson.put(summary, "addedFiles", stats.addedFiles); NativeJson.put(summary, "identicalFiles", stats.identicalFiles);
    NativeJson.put(summary, "conflicts", stats.conflicts); NativeJson.put(summary, "conflictCount", stats.conflictCount);
    NativeJson.put(summary, "bootstrapCatalog", stats.bootstrap);
  }
  /**
   * True when the database holds only fresh-install defaults: every business table other than the
   * catalog and settings tables is empty, office_settings has at most one row with id 1 and empty
   * origin, and site_catalog_state has one default row. site_catalog must have as many rows as
   * NativeModules.SITES, each key present, active at revision 0; one key is expected with its
   * label in a different letter case.
   */
  private static boolean pristine(SQLiteDatabase db, Map<String, Table> live) {
    for (Table table : business(live)) if (!Set.of("site_catalog", "site_catalog_state", "office_settings").contains(table.name) && count(db, "SELECT COUNT(*) FROM main." + table.name) != 0) return false;
    if (count(db, "SELECT COUNT(*) FROM office_settings WHERE id<>1 OR origin<>''") != 0 || count(db, "SELECT COUNT(*) FROM office_settings") > 1 || count(db, "SELECT COUNT(*) FROM site_catalog_state WHERE id=1 AND origin='' AND revision=0 AND fingerprint='' AND checked_at=''") != 1 || count(db, "SELECT COUNT(*) FROM site_catalog_state") != 1 || count(db, "SELECT COUNT(*) FROM site_catalog") != NativeModules.SITES.size()) return false;
    for (String expected : NativeModules.SITES)
      try (Cursor c = db.rawQuery(
          "SELECT label,active,revision FROM site_catalog WHERE site_key=?",
          new String[] { expected })) {
        if (!c.moveToFirst()) return false;
        String actual = c.getString(0), compact = "GUDANG KANTOR (KARANGAN)";
        if (!actual.equals(expected.equals(compact) ? "Gudang Kantor (Karangan)" : expected)
            || c.getInt(1) != 1 || c.getLong(2) != 0) return false;
      }
    return true;
  }
  /**
   * Removes the default catalog and settings rows so the archive's rows for these tables are
   * inserted instead of conflicting with them.
   */
  private static void bootstrap(SQLiteDatabase db) {
    db.execSQL("DELETE FROM main.site_catalog");
    db.execSQL("DELETE FROM main.site_catalog_state");
    db.execSQL("DELETE FROM main.office_settings");
  }
  /**
   * Clears defaults only on a pristine device and only if the archive differs from it in at least
   * one of the three tables, by row count or by a key-matched row with different content. If all
   * three are identical nothing needs clearing.
   */
  private static boolean needsBootstrap(SQLiteDatabase db,
      Map<String, Table> live) {
    if (!pristine(db, live)) return false;
    for (String table : List.of("site_catalog", "site_catalog_state", "office_settings")) {
      Table definition = live.get(table);
      if (count(db, "SELECT COUNT(*) FROM native_restore." + table)
              == count(db, "SELECT COUNT(*) FROM main." + table)
          && count(db, "SELECT COUNT(*) FROM native_restore." + table + " s JOIN main."
              + table + " d ON " + definition.join() + " WHERE NOT("
              + definition.same() + ")") <= 0) continue;
      return true;
    }
    return false;
  }

  /**
   * Measures how the archive would merge into the local copy. The transaction is never marked
   * successful, so bootstrap deletes and trial inserts roll back, and the file is closed
   * afterwards. Keyed rows are split into identical and different with the rest counted as added,
   * and files are added, identical or conflicting. Only when no conflicts were found is insertRows
   * tried, and a constraint failure there becomes one more conflict.
   */
  @SuppressWarnings({ "PMD.CloseResource", "PMD.AvoidCatchingGenericException" })
  private static Stats preflight(Context context, java.io.File liveDatabase, java.io.File archiveDatabase, java.io.File parent, Map<String, Table> archive, Map<String, Table> live) throws Exception {
    Stats stats = new Stats(); SQLiteDatabase db = SQLiteDatabase.openDatabase(liveDatabase.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    try {
      attach(db, archiveDatabase, "native_restore");
      try {
        db.beginTransaction();
        try {
          stats.bootstrap = needsBootstrap(db, live);
          if (stats.bootstrap) bootstrap(db);
          for (Table table : business(archive)) {
            String join = " FROM native_restore." + table.name + " s JOIN main." + table.name + " d ON " + table.join();
            // With 10 archive rows, of which 6 match a device row identically and 1 matches with
            // different content, identicalRows gains 6, addedRows gains 3 and one conflict is
            // recorded.
            long identical = count(db, "SELECT COUNT(*)" + join + " WHERE " + table.same()); long different = count(db, "SELECT COUNT(*)" + join + " WHERE NOT(" + table.same() + ")"); stats.identicalRows += identical; stats.addedRows += count(db, "SELECT COUNT(*) FROM native_restore." + table.name) - identical - different;
            if (different > 0) stats.conflict(table.name + ": " + different + " identitas mempunyai isi berbeda");
          }
          for (Map.Entry<String, java.io.File> item : assetEntries(parent).entrySet()) {
            java.io.File target = liveAsset(context, item.getKey());
            if (!target.exists()) { stats.addedFiles++; continue; }
            if (target.isFile() && !Files.isSymbolicLink(target.toPath()) && target.length() == item.getValue().length() && sha(target).equals(sha(item.getValue()))) stats.identicalFiles++;
            else stats.conflict(item.getKey() + ": isi berkas berbeda");
          }
          if (stats.conflictCount == 0)
            try { insertRows(db, archive, false, ""); } catch (RuntimeException failure) { stats.conflict("Identitas unik atau aturan penyimpanan berbenturan; tidak ada data diterapkan."); }
        } finally { db.endTransaction(); }
      } finally { detach(db, "native_restore"); }
      return stats;
    } finally { if (db != null) db.close(); }
  }
  /**
   * Lists staged files per root without filtering, relying on unpack and verifyManifest to have
   * limited what exists there.
   */
  private static SortedMap<String, java.io.File> assetEntries(java.io.File parent) {
    TreeMap<String, java.io.File> out = new TreeMap<>();
    for (String directory : ROOTS) {
      java.io.File[] children = new java.io.File(parent, "files/" + directory).listFiles();
      if (children != null) for (java.io.File child : children) out.put("files/" + directory + "/" + child.getName(), child);
    }
    return out;
  }
  /**
   * Strips the six characters of files/ so files/maps/<uuid>.pdf maps to maps/<uuid>.pdf under
   * getFilesDir, then checks that the result stays inside it and that its folder is not a symlink.
   */
  private static java.io.File liveAsset(Context context, String logical) throws IOException {
    need(allowedPath(logical) && logical.startsWith("files/"), "Acuan berkas pemulihan tidak sah.");
    java.io.File root = context.getFilesDir(), target = new java.io.File(root, logical.substring(6));
    need(target.getCanonicalPath().startsWith(root.getCanonicalPath() + java.io.File.separator)
            && !Files.isSymbolicLink(target.getParentFile().toPath()),
        "Folder tujuan pemulihan tidak sah.");
    return target;
  }
  /**
   * Claims a live path before a file is published there, using an empty marker file named by the
   * path's hash, archive hash, source hash and size. An existing claim for the path must name the
   * same source hash and size, so two restores with different content for one path cannot both
   * proceed, while the same content from another archive reuses the claim. createNewFile fails if
   * another caller created the name first.
   */
  private static java.io.File reserve(Context context, String logical,
      String archiveHash, String sourceHash, long sourceSize,
      NativeEvidence.PhotoIo io) throws Exception {
    java.io.File directory = new java.io.File(context.getFilesDir(),
        "backup-restore-claims");
    need(!Files.isSymbolicLink(directory.toPath()) && (directory.isDirectory() || directory.mkdir()),
        "Folder reservasi pemulihan belum tersedia.");
    need(directory.getCanonicalFile().getParentFile().equals(
        context.getFilesDir().getCanonicalFile()),
        "Folder reservasi pemulihan tidak sah.");
    // Pastikan entri folder reservasi tersimpan di folder induknya.
    io.syncDirectory(directory.getParentFile());
    // Hashing the logical path gives a fixed-width hex prefix with no slashes or dots, so the five
    // dot-separated fields split back as expected.
    String prefix = hex(MessageDigest.getInstance("SHA-256")
        .digest(logical.getBytes(StandardCharsets.UTF_8)));
    String reserved = prefix + "." + archiveHash + "."
        + sourceHash + "." + sourceSize + ".claim";
    java.io.File[] children = directory.listFiles();
    need(children != null && children.length <= MAX_ENTRIES,
        "Reservasi pemulihan belum dapat diperiksa.");
    java.io.File match = null;
    for (java.io.File child : children) {
      // Reservasi yang sudah ada untuk berkas ini harus berasal dari sumber yang sama.
      if (!child.getName().startsWith(prefix + ".")) continue;
      String[] fields = child.getName().split("\\.", -1);
      need(fields.length == 5 && fields[0].equals(prefix)
              && fields[1].matches("[a-f0-9]{64}")
              && fields[2].equals(sourceHash)
              && fields[3].equals(Long.toString(sourceSize))
              && fields[4].equals("claim") && child.isFile()
              && !Files.isSymbolicLink(child.toPath()) && child.length() == 0
              && match == null,
          "Reservasi sumber berbeda. Data di perangkat tidak ditimpa.");
      match = child;
    }
    if (match == null) {
      match = new java.io.File(directory, reserved);
      need(match.createNewFile(), "Berkas sedang dipakai oleh pemulihan lain.");
    }
    // Sinkronkan berkas reservasi ke penyimpanan.
    try (FileOutputStream ignored = new FileOutputStream(match, true)) {
      ignored.getFD().sync();
    }
    io.syncDirectory(directory);
    return match;
  }
  /**
   * Copies one archive file into its live location. A target already holding the same bytes is
   * left as is and not recorded; one with other bytes aborts. Otherwise the file is copied to a
   * staging file in the workspace, verified, checked against a target that may have appeared
   * meanwhile, moved into place and only then recorded in published for rollback. The staging file
   * is deleted and the claim released if still empty.
   */
  private static void publishAsset(Context context, Plan plan, String logical,
      java.io.File source, java.io.File target, NativeEvidence.PhotoIo io,
      Map<java.io.File, String> published) throws Exception {
    String sourceHash = sha(source);
    java.io.File claim = reserve(
        context, logical, plan.archiveHash, sourceHash, source.length(), io
    );
    java.io.File staging = new java.io.File(plan.dir,
        "publish-" + UUID.randomUUID() + ".part");
    try {
      if (target.exists()) {
        need(target.isFile() && !Files.isSymbolicLink(target.toPath())
                && target.length() == source.length()
                && sha(target).equals(sourceHash),
            "Berkas tujuan berubah; pemulihan dibatalkan.");
        return;
      }
      java.io.File parent = target.getParentFile();
      boolean createdParent = !parent.isDirectory();
      need(parent.isDirectory() || parent.mkdirs(),
          "Folder tujuan belum tersedia.");
      // Folder induk yang baru dibuat disinkronkan ke induknya.
      if (createdParent) io.syncDirectory(parent.getParentFile());
      copy(source, staging);
      need(staging.length() == source.length() && sha(staging).equals(sourceHash),
          "Berkas persiapan pemulihan berubah.");
      // Tujuan bisa muncul selama penyalinan; periksa lagi sebelum memindahkan.
      if (target.exists()) {
        need(target.isFile() && !Files.isSymbolicLink(target.toPath())
                && target.length() == source.length()
                && sha(target).equals(sourceHash),
            "Berkas tujuan berubah; pemulihan dibatalkan.");
        return;
      }
      io.move(staging, target);
      published.put(target, sourceHash);
      // Sinkronkan folder tujuan agar pemindahan tersimpan.
      io.syncDirectory(parent);
    } finally {
      staging.delete();
      // Reservasi kosong dilepas setelah publikasi selesai atau gagal.
      if (claim.isFile() && !Files.isSymbolicLink(claim.toPath())
          && claim.length() == 0 && claim.delete()) {
        io.syncDirectory(claim.getParentFile());
      }
    }
  }

  /**
   * Inserts every archive row whose key is absent from main and leaves existing rows untouched;
   * callers run it only after finding no differing rows. With deferReconciliationEvents, which
   * only apply sets, it first marks queue items, attendance records, own-cloud scopes and
   * reconciliation entries the archive newly brings. Marks must come before the row inserts,
   * because afterwards the NOT EXISTS checks against main would find the new rows and mark
   * nothing.
   */
  private static void insertRows(SQLiteDatabase db, Map<String, Table> live, boolean deferReconciliationEvents, String archiveHash) {
    // Antrean yang baru datang dari cadangan ditandai agar diperiksa ulang ke server.
    if (deferReconciliationEvents) db.execSQL("INSERT OR IGNORE INTO main.backup_restore_marks(queue_id,archive_hash) "
        + "SELECT s.id,? FROM native_restore.office_queue s "
        + "WHERE NOT EXISTS(SELECT 1 FROM main.office_queue d WHERE d.id IS s.id)", new Object[] { archiveHash });
    if (deferReconciliationEvents) db.execSQL("INSERT OR IGNORE INTO main.backup_restore_marks(queue_id,archive_hash) "
        + "SELECT 'request:'||s.id,? FROM native_restore.office_request_outbox s "
        + "WHERE NOT EXISTS(SELECT 1 FROM main.office_request_outbox d WHERE d.id IS s.id)", new Object[] { archiveHash });
    if (deferReconciliationEvents && live.containsKey("attendance_outbox")) {
      db.execSQL("INSERT OR IGNORE INTO main.backup_restore_marks(queue_id,archive_hash) "
          + "SELECT 'attendance:'||s.id,? FROM native_restore.attendance_outbox s "
          + "WHERE NOT EXISTS(SELECT 1 FROM main.attendance_outbox d WHERE d.id IS s.id)",
          new Object[] { archiveHash });
      db.execSQL("INSERT OR IGNORE INTO main.backup_restore_marks(queue_id,archive_hash) "
          + "SELECT 'attendance-record:'||s.id,? FROM native_restore.attendance_records s "
          + "WHERE NOT EXISTS(SELECT 1 FROM main.attendance_records d WHERE d.id IS s.id)",
          new Object[] { archiveHash });
    }
    if (deferReconciliationEvents && live.containsKey("own_cloud_scopes")) {
      // A scope is marked when it is new, or when it brings receipts or sources that the device
      // lacks even though the scope itself exists.
      db.execSQL("INSERT OR IGNORE INTO main.backup_restore_marks(queue_id,archive_hash) "
          + "SELECT 'own-cloud:'||s.id,? FROM native_restore.own_cloud_scopes s "
          + "WHERE NOT EXISTS(SELECT 1 FROM main.own_cloud_scopes d WHERE d.id IS s.id) "
          + "OR EXISTS(SELECT 1 FROM native_restore.own_cloud_receipts r "
          + "WHERE r.scope_id IS s.id AND NOT EXISTS("
          + "SELECT 1 FROM main.own_cloud_receipts d WHERE d.id IS r.id)) "
          + "OR EXISTS(SELECT 1 FROM native_restore.own_cloud_sources r "
          + "WHERE r.scope_id IS s.id AND NOT EXISTS("
          + "SELECT 1 FROM main.own_cloud_sources d WHERE d.id IS r.id))",
          new Object[] { archiveHash });
    }
    // A reconciliation entry is marked by its queue id when it or any of its data parts is new,
    // provided that queue item exists in either database.
    if (deferReconciliationEvents) db.execSQL("INSERT OR IGNORE INTO main.backup_restore_marks(queue_id,archive_hash) "
        + "SELECT p.queue_id,? FROM native_restore.native_reconciliation p "
        + "WHERE (NOT EXISTS(SELECT 1 FROM main.native_reconciliation d WHERE d.id IS p.id) "
        + "OR EXISTS(SELECT 1 FROM native_restore.native_reconciliation_data s WHERE s.id IS p.id "
        + "AND NOT EXISTS(SELECT 1 FROM main.native_reconciliation_data d WHERE d.id IS s.id "
        + "AND d.part IS s.part))) "
        + "AND (EXISTS(SELECT 1 FROM main.office_queue q WHERE q.id IS p.queue_id) "
        + "OR EXISTS(SELECT 1 FROM native_restore.office_queue q WHERE q.id IS p.queue_id))",
        new Object[] { archiveHash });
    for (Table table : business(live)) {
      db.execSQL("INSERT INTO main." + table.name + "(" + table.columns() + ") SELECT " + table.selectedColumns() + " FROM native_restore." + table.name + " s WHERE NOT EXISTS(SELECT 1 FROM main." + table.name + " d WHERE " + table.join() + ")");
    }
  }

  /**
   * Applies an inspected plan to the live store. It re-verifies the archive hash, every staged
   * file and the staged database, then within one transaction requires the live fingerprint to
   * equal the one from inspect, publishes files, clears defaults if planned and inserts rows with
   * marks. Files are outside the transaction, so on failure the files this call published are
   * deleted if unchanged. The plan is discarded only after success.
   */
  @SuppressWarnings("PMD.CloseResource")
  static synchronized Result apply(Context context, NativeStore store, Plan plan) throws Exception {
    need(plan != null && !plan.closed && plan.canApply, "Pemeriksaan cadangan belum dapat diterapkan.");
    need(sha(plan.archive).equals(plan.archiveHash), "Berkas cadangan berubah. Pilih dan periksa ulang.");
    java.io.File parent = new java.io.File(plan.dir, "unpacked");
    verifyManifest(plan.manifest, parent, null);
    // The template saved by inspect is reused, so the plan is checked against the schema it was
    // inspected with.
    Map<String, Table> live; try (SQLiteDatabase empty = read(new java.io.File(plan.dir, "template.sqlite"))) { live = schema(empty); }
    Map<String, Table> archive = archiveSchema(live, plan.manifest);
    try (SQLiteDatabase db = read(plan.database)) { validateDatabase(db, archive, parent); verifyTableManifest(db, archive, plan.manifest); }
    SQLiteDatabase writable = store.getWritableDatabase();
    LinkedHashMap<java.io.File, String> published = new LinkedHashMap<>();
    boolean applied = false;
    attach(writable, plan.database, "native_restore");
    try {
      writable.beginTransaction();
      try {
        // A change to rows, rowids or files since inspect gives a different fingerprint and stops
        // the apply before anything is published, so the conflict-free trial result still
        // describes the data being merged into.
        need(fingerprint(context, writable, live).equals(plan.liveFingerprint), "Data perangkat berubah sesudah pemeriksaan. Periksa cadangan kembali; data baru tetap dipertahankan.");
        NativeEvidence.PhotoIo publisher = new NativeEvidence.PhotoIo();
        for (Map.Entry<String, java.io.File> item : assetEntries(parent).entrySet()) {
          java.io.File target = liveAsset(context, item.getKey());
          publishAsset(
              context, plan, item.getKey(), item.getValue(), target, publisher, published
          );
        }
        // The defaults are deleted only if the device still holds nothing but them.
        if (plan.bootstrapCatalog) {
          need(pristine(writable, live), "Daftar lokasi perangkat berubah. Periksa cadangan kembali.");
          bootstrap(writable);
        }
        insertRows(writable, archive, true, plan.archiveHash);
        writable.setTransactionSuccessful();
        applied = true;
      } finally { writable.endTransaction(); }
    } catch (Exception failure) {
      // Berkas yang sudah dipublikasikan ditarik kembali bila transaksi belum diterapkan.
      if (!applied) for (Map.Entry<java.io.File, String> item : published.entrySet()) {
        try {
          // Only files whose content still has the published hash are removed, and failures while
          // cleaning are attached to the original exception.
          if (item.getKey().isFile()
              && !Files.isSymbolicLink(item.getKey().toPath())
              && sha(item.getKey()).equals(item.getValue())) {
            Files.delete(item.getKey().toPath());
            new NativeEvidence.PhotoIo()
                .syncDirectory(item.getKey().getParentFile());
          }
        } catch (Exception cleanup) { failure.addSuppressed(cleanup); }
      }
      throw failure;
    } finally { detach(writable, "native_restore"); }
    // Only after a committed apply are documents announced as changed and the workspace deleted; a
    // failed apply leaves the plan open for the caller to close.
    JSONObject appliedSummary = NativeJson.copy(plan.summary);
    NativeJson.put(appliedSummary, "archiveHash", plan.archiveHash);
    NativeJson.put(appliedSummary, "state", "restored");
    NativeDocumentEvents.changed();
    discard(plan);
    return new Result(appliedSummary);
  }

  /**
   * Calling it twice does nothing more; holding the class lock means it cannot delete a workspace
   * while another synchronized method such as apply is using it.
   */
  static synchronized void discard(Plan plan) {
    if (plan == null || plan.closed) return;
    plan.closed = true; remove(plan.dir);
  }
  /**
   * Deletes a tree depth-first without descending into symlinked folders, which are removed as
   * links; delete failures are ignored.
   */
  private static void remove(java.io.File file) {
    if (file == null) return;
    if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
      java.io.File[] children = file.listFiles();
      if (children != null) for (java.io.File child : children) remove(child);
    }
    file.delete();
  }

  /**
   * Streams a data column as JSON and returns its top-level state string, or empty when it is
   * absent or not a string; a top-level array makes beginObject throw.
   */
  @SuppressWarnings("PMD.CloseResource")
  private static String topState(SQLiteDatabase db, String table, long rowid) throws Exception { try (JsonReader reader = new JsonReader(new TextReader(db, table, "data", rowid))) { reader.beginObject(); String state = ""; while (reader.hasNext()) { if (reader.nextName().equals("state") && reader.peek() == JsonToken.STRING) state = reader.nextString(); else reader.skipValue(); } reader.endObject(); return state; } }
  /**
   * Reads a whole text column through TextReader, failing once more than MAX_TEXT characters have
   * accumulated.
   */
  @SuppressWarnings("PMD.CloseResource")
  private static String text(SQLiteDatabase db, String table, String column, long rowid) throws IOException {
    StringBuilder out = new StringBuilder();
    try (Reader reader = new TextReader(db, table, column, rowid)) { char[] buffer = new char[32 * 1024]; int read; while ((read = reader.read(buffer)) != -1) { need(out.length() + read <= MAX_TEXT, "Arsip cadangan terlalu besar."); out.append(buffer, 0, read); } }
    return out.toString();
  }
  /**
   * Checks an archive or staged database beyond its schema: module validators, empty exchange and
   * mark tables, row and key limits, every JSON-bearing column, photo descriptors, the report
   * outbox, GeoPDF files, and the reconciliation and planning hashes. parent is the folder holding
   * the staged files these values refer to.
   */
  @SuppressWarnings("PMD.CloseResource")
  private static void validateDatabase(SQLiteDatabase db, Map<String, Table> live, java.io.File parent) throws Exception {
    verifySchema(db, live);
    if (live.containsKey("attendance_records")) NativeAttendance.validateBackup(db);
    if (live.containsKey("attendance_roster_refs")) {
      NativeAttendanceRoster.validateBackup(db);
    }
    if (live.containsKey("own_cloud_scopes")) NativeOwnCloudResume.validateBackup(db);
    // Archives must carry no office_exchange rows and no restore marks; in this code, marks are
    // created only by apply on the device.
    need(count(db, "SELECT COUNT(*) FROM office_exchange") == 0 && count(db, "SELECT COUNT(*) FROM backup_restore_marks") == 0, "Cadangan membawa kewenangan/cache yang tidak dipulihkan.");
    // The row limit is checked cumulatively after each table. Key columns must be non-null and, as
    // text, 1 to 4096 characters. Each row of the listed JSON columns must hold one complete
    // object or array, checked by walk with a fresh node counter per value;
    // native_reconciliation_data.data is skipped because its pieces are joined and parsed below.
    long rows = 0; for (Table table : business(live)) { rows += count(db, "SELECT COUNT(*) FROM " + table.name); need(rows <= MAX_ROWS, "Jumlah catatan cadangan melebihi batas aman."); for (String key : table.keys) need(count(db, "SELECT COUNT(*) FROM " + table.name + " WHERE " + key + " IS NULL OR (typeof(" + key + ")='text' AND (length(" + key + ")=0 OR length(" + key + ")>4096))") == 0, "Identitas catatan cadangan tidak lengkap."); for (String column : table.columns) if (Set.of("body", "data", "snapshot", "source", "geometry", "pdf_point").contains(column) && !(table.name.equals("native_reconciliation_data") && column.equals("data"))) try (Cursor c = db.rawQuery("SELECT rowid FROM " + table.name, null)) { while (c.moveToNext()) try (JsonReader r = new JsonReader(new TextReader(db, table.name, column, c.getLong(0)))) { need(r.peek() == JsonToken.BEGIN_OBJECT || r.peek() == JsonToken.BEGIN_ARRAY, "Isian cadangan bukan data yang lengkap."); walk(r, parent, 0, new long[] { 0 }); need(r.peek() == JsonToken.END_DOCUMENT, "Isian cadangan terpotong atau berlebih."); } } }
    // Only evidence images with a descriptor file beside them are checked here; descriptors
    // referenced from JSON are checked again in walk.
    for (Map.Entry<String, java.io.File> item : assetEntries(parent).entrySet()) if (item.getKey().matches("files/evidence/" + UUID_RX + "\\.jpg") && new java.io.File(item.getValue().getAbsolutePath() + ".json").isFile()) validatePhoto(parent, item.getKey());
    NativeDailyReportDelivery.validateBackupDirectory(
        new java.io.File(parent, "files/daily-report-outbox-v1")
    );
    // Every geo_maps row needs its PDF and PNG preview staged, and its source id must be sha256:
    // followed by the PDF's hash.
    try (Cursor c = db.rawQuery("SELECT file,source FROM geo_maps", null)) { while (c.moveToNext()) { String file = c.getString(0); need(file.matches(UUID_RX + "\\.pdf"), "Nama sumber GeoPDF tidak sah."); JSONObject source = new JSONObject(c.getString(1)); java.io.File pdf = at(parent, "files/maps/" + file), png = at(parent, "files/maps/" + file + ".png"); need(pdf.isFile() && png.isFile() && source.optString("id").equals("sha256:" + sha(pdf)), "Sumber atau pratinjau GeoPDF hilang/berubah."); } }
    need(count(db, "SELECT COUNT(*) FROM native_reconciliation_data d WHERE NOT EXISTS(SELECT 1 FROM native_reconciliation p WHERE p.id=d.id)") == 0, "Arsip penyelarasan tidak mempunyai induk.");
    need(count(db, "SELECT COUNT(*) FROM native_reconciliation p WHERE NOT EXISTS(SELECT 1 FROM office_queue q WHERE q.id=p.queue_id)") == 0, "Arsip penyelarasan tidak mempunyai antrean sumber.");
    // Parts per id must start at 0 with the maximum equal to count minus 1; for distinct part
    // numbers 0,1,2 pass while 0,2 fails because the maximum 2 is not 1.
    try (Cursor c = db.rawQuery("SELECT id,COUNT(*),MIN(part),MAX(part) FROM native_reconciliation_data GROUP BY id", null)) { while (c.moveToNext()) need(c.getLong(2) == 0 && c.getLong(3) == c.getLong(1) - 1, "Potongan arsip penyelarasan tidak lengkap."); }
    // Each reconciliation body's dataHash must equal the hash of its parts joined in part order
    // and parsed, capped at 24 MiB of characters.
    try (Cursor c = db.rawQuery("SELECT rowid,id FROM native_reconciliation", null)) { while (c.moveToNext()) { JSONObject header = new JSONObject(text(db, "native_reconciliation", "body", c.getLong(0))); StringBuilder data = new StringBuilder(); try (Cursor parts = db.rawQuery("SELECT rowid FROM native_reconciliation_data WHERE id=? ORDER BY part", new String[] { c.getString(1) })) { while (parts.moveToNext()) { String part = text(db, "native_reconciliation_data", "data", parts.getLong(0)); need(data.length() + part.length() <= 24 * 1024 * 1024, "Arsip penyelarasan terlalu besar."); data.append(part); } } JSONObject object = new JSONObject(data.toString()); need(header.optString("dataHash").equals(NativeOffice.hash(object)), "Sidik arsip penyelarasan tidak cocok."); } }
    // Each planning baseline's stored sha256 must equal the fingerprint of its parsed body.
    try (Cursor c = db.rawQuery("SELECT rowid,sha256 FROM planning_baselines", null)) { while (c.moveToNext()) { String hash = c.getString(1); JSONObject baseline = new JSONObject(text(db, "planning_baselines", "body", c.getLong(0))); need(hash.equals(NativeJson.fingerprint(baseline)), "Sidik acuan rencana tidak cocok."); } }
  }
  /**
   * Streams one JSON value, limiting depth to 40 and nodes to one million across the whole value
   * through the shared counter. Strings over 16,000 characters and containers whose retained text
   * passes 16,000 become OMITTED, but their children are still walked so nested references are
   * checked. Object keys must be unique, and numbers keep their literal text as BigDecimal, up to
   * 99 characters.
   */
  private static Object walk(JsonReader reader, java.io.File parent, int depth, long[] nodes) throws Exception {
    need(depth <= 40 && ++nodes[0] <= 1_000_000, "Susunan isian cadangan terlalu besar.");
    JsonToken token = reader.peek();
    if (token == JsonToken.BEGIN_OBJECT) {
      reader.beginObject(); JSONObject out = new JSONObject(); HashSet<String> names = new HashSet<>(); int size = 0; boolean complete = true; String file = ""; String sha = ""; boolean schemaOne = false;
      // size adds each key length and the text of its value: a key note with a 15,990-character
      // string reaches 15,994, and adding x with a 7-character value brings it to 16,002, so the
      // object is marked incomplete.
      while (reader.hasNext()) { String key = reader.nextName(); need(names.add(key), "Isian cadangan mempunyai nama ganda."); Object value = walk(reader, parent, depth + 1, nodes); if (key.equals("file") && value instanceof String) file = (String) value; if (key.equals("sha256") && value instanceof String) sha = (String) value; if (key.equals("schemaVersion") && value instanceof Number) schemaOne = ((Number) value).doubleValue() == 1; if (value == OMITTED) complete = false; else if (complete) { out.put(key, value); size += key.length() + String.valueOf(value).length(); if (size > 16_000) complete = false; } }
      // An object with schemaVersion 1 and a UUID .jpg file is a photo descriptor and must equal
      // the staged .json in canonical form; one with a UUID .pdf file and a hex sha256 must point
      // to a staged document with that hash and, when given, that byte count. Both kinds must be
      // complete to pass.
      reader.endObject(); if (schemaOne && file.matches(UUID_RX + "\\.jpg")) { need(complete, "Descriptor foto cadangan terlalu besar."); JSONObject actual = validatePhoto(parent, "files/evidence/" + file); need(NativeJson.canonical(out).equals(NativeJson.canonical(actual)), "Acuan foto berbeda dari descriptor aslinya."); } if (file.matches(UUID_RX + "\\.pdf") && sha.matches("[a-f0-9]{64}")) { need(complete, "Acuan dokumen cadangan terlalu besar."); java.io.File document = at(parent, "files/documents/" + file); need(document.isFile() && sha(document).equals(sha) && (!out.has("bytes") || document.length() == out.getLong("bytes")), "Dokumen laporan hilang atau berubah."); }
      return complete ? out : OMITTED;
    }
    if (token == JsonToken.BEGIN_ARRAY) {
      reader.beginArray(); JSONArray out = new JSONArray(); boolean complete = true; int size = 0;
      while (reader.hasNext()) { Object value = walk(reader, parent, depth + 1, nodes); if (value == OMITTED) complete = false; else if (complete) { out.put(value); size += String.valueOf(value).length(); if (size > 16_000) complete = false; } }
      reader.endArray(); return complete ? out : OMITTED;
    }
    if (token == JsonToken.STRING) { String value = reader.nextString(); return value.length() <= 16_000 ? value : OMITTED; }
    if (token == JsonToken.NUMBER) {
      String raw = reader.nextString();
      need(raw.length() < 100, "Angka cadangan terlalu panjang.");
      return new BigDecimal(raw);
    }
    if (token == JsonToken.BOOLEAN) return reader.nextBoolean();
    if (token == JsonToken.NULL) { reader.nextNull(); return JSONObject.NULL; }
    throw new IllegalArgumentException("Isian cadangan belum dapat dibaca.");
  }
  /**
   * Reads a TEXT column in 32 Ki-character substr chunks so a large value is not fetched in one
   * query. length is SQLite's character count, and next advances by code points because substr
   * counts characters while a Java String counts UTF-16 units: a chunk holding one emoji has
   * length 2 but moves next by 1.
   */
  private static final class TextReader extends Reader {
    final SQLiteDatabase db; final String table, column; final long rowid, length; long next = 1; int offset; String current = "";
    /**
     * The constructor vets both names and rejects a NULL value or one over MAX_TEXT bytes.
     */
    TextReader(SQLiteDatabase db, String table, String column, long rowid) { this.db = db; this.table = name(table); this.column = name(column); this.rowid = rowid; String sql = "SELECT length(" + column + "),length(CAST(" + column + " AS BLOB)) FROM " + table + " WHERE rowid=?";
      try (Cursor c = db.rawQuery(sql, new String[] { Long.toString(rowid) })) { need(c.moveToFirst() && !c.isNull(0) && c.getLong(1) <= MAX_TEXT, "Isian cadangan kosong atau terlalu besar."); length = c.getLong(0); } }
    @Override @SuppressWarnings("PMD.CloseResource") public int read(char[] target, int from, int count) {
      // An empty chunk before the end fails the read, so a value that shrinks mid-read stops with
      // an error rather than looping.
      if (count == 0) return 0; if (offset >= current.length()) { if (next > length) return -1; try (Cursor c = db.rawQuery("SELECT substr(" + column + ",?,?) FROM " + table + " WHERE rowid=?", new String[] { Long.toString(next), Integer.toString(32 * 1024), Long.toString(rowid) })) { need(c.moveToFirst(), "Potongan cadangan hilang."); current = c.getString(0); need(!current.isEmpty(), "Potongan cadangan kosong."); next += current.codePointCount(0, current.length()); offset = 0; } }
      int copy = Math.min(count, current.length() - offset); current.getChars(offset, offset + copy, target, from); offset += copy; return copy;
    }
    @Override public void close() {}
  }
  /**
   * Checks one staged photo against its descriptor and returns the parsed descriptor for walk to
   * compare. The image must be 1 to 512,000 bytes, match the recorded size and hash, and decode to
   * the recorded width and height; camera photos also need a consistent timemark and a square
   * image, while library photos must have none.
   */
  private static JSONObject validatePhoto(java.io.File parent, String logical) throws Exception {
    java.io.File image = at(parent, logical), descriptor = at(parent, logical + ".json"); need(image.isFile() && descriptor.isFile() && descriptor.length() <= 16_000, "Foto atau descriptor cadangan hilang.");
    JSONObject item = new JSONObject(new String(Files.readAllBytes(descriptor.toPath()), StandardCharsets.UTF_8));
    need(item.optInt("schemaVersion") == 1 && item.optString("id").matches(UUID_RX) && item.optString("file").equals(item.optString("id") + ".jpg") && logical.equals("files/evidence/" + item.optString("file")) && !item.optString("site").isBlank() && List.of("camera", "library").contains(item.optString("acquisition")) && image.length() > 0 && image.length() <= 500 * 1024 && image.length() == item.optLong("bytes") && sha(image).equals(item.optString("sha256")), "Identitas atau isi foto cadangan tidak sah.");
    java.time.Instant.parse(item.getString("addedAt"));
    // inJustDecodeBounds reads only the dimensions without building a bitmap; an unreadable image
    // leaves them non-positive and fails the check.
    BitmapFactory.Options options = new BitmapFactory.Options(); options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(image.getAbsolutePath(), options);
    need(options.outWidth > 0 && options.outHeight > 0 && options.outWidth == item.optInt("width") && options.outHeight == item.optInt("height"), "Gambar cadangan tidak cocok dengan descriptor.");
    if (item.optString("acquisition").equals("camera")) { JSONObject timemark = item.getJSONObject("timemark"); java.time.Instant.parse(timemark.getString("capturedAt")); need(timemark.optString("site").equals(item.optString("site")) && timemark.optString("timeZone").equals("Asia/Makassar") && List.of("file-last-modified", "camera-trigger").contains(timemark.optString("timeBasis")) && options.outWidth == options.outHeight, "Timemark foto cadangan tidak sah."); }
    else need(!item.has("timemark"), "Foto galeri mempunyai timemark yang tidak sah.");
    return item;
  }
}
