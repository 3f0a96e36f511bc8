/*
 * Stores local supply logistics in SQLite as versioned JSON documents: item requests to the office
 * warehouse, delivery orders (DO) sent from that warehouse, the receipts recorded at each
 * destination, physical stock counts and reconciliation decisions about count differences. Each
 * save method wraps the same sequence in one transaction: prior checks the expected revision, a
 * preview method validates and builds the row, and commit stamps it, files the replaced version in
 * history and guards the update by revision. Static helpers turn dispatched DOs, receipts and
 * adjustment decisions into stock-ledger effects. Further helpers build dashboard counters,
 * blocking issues and source rows for a site.
 */
package id.co.cynolin.admin;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Logistik lokal: permintaan, DO, penerimaan, hitung fisik dan pemeriksaan selisih. */
final class NativeSupply {
    /**
     * Fixed name of the office warehouse. Requests must target it, DOs must start from it, and
     * stock counts and their reconciliations are only accepted when the caller's site equals it.
     */
    static final String WAREHOUSE = "GUDANG KANTOR (KARANGAN)";
    private final NativeStore store;

    NativeSupply(NativeStore store) { this.store = store; }

    /**
     * Creates three tables. supply_records holds the current JSON of each record, with kind,
     * sites, date, status and revision copied into columns for querying. supply_history keeps each
     * superseded version keyed by record id and revision. supply_working holds one draft copy per
     * site and route key. IF NOT EXISTS lets this run on every database open without error.
     */
    static void create(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS supply_records("
                + "id TEXT PRIMARY KEY,kind TEXT NOT NULL,site TEXT NOT NULL,target_site TEXT NOT NULL,"
                + "date TEXT NOT NULL,status TEXT NOT NULL,revision INTEGER NOT NULL,data TEXT NOT NULL)");
        // Index over the columns that the list and all queries filter on and sort by: kind, then
        // origin or destination site, then date.
        db.execSQL("CREATE INDEX IF NOT EXISTS supply_scope ON supply_records(kind,site,target_site,date)");
        db.execSQL("CREATE TABLE IF NOT EXISTS supply_history("
                + "record_id TEXT NOT NULL,revision INTEGER NOT NULL,data TEXT NOT NULL,reason TEXT NOT NULL,"
                + "changed_at TEXT NOT NULL,PRIMARY KEY(record_id,revision))");
        db.execSQL("CREATE TABLE IF NOT EXISTS supply_working("
                + "id TEXT PRIMARY KEY,site TEXT NOT NULL,revision INTEGER NOT NULL,data TEXT NOT NULL)");
    }

    /**
     * Builds a JSON object from alternating key and value arguments, for example obj("id", "x",
     * "revision", 2) gives {"id":"x","revision":2}. Keys go through String.valueOf. An odd number
     * of arguments makes values[i + 1] run past the end of the array and throw.
     */
    static JSONObject obj(Object... values) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < values.length; i += 2) {
            NativeJson.put(object, String.valueOf(values[i]), values[i + 1]);
        }
        return object;
    }

    /**
     * Deep-copies an array by serialising it and parsing the text again, so later edits to the
     * copy never reach the source array. A null source gives an empty array, and a parse failure
     * becomes an IllegalArgumentException with a user-facing message.
     */
    static JSONArray array(JSONArray source) {
        try { return source == null ? new JSONArray() : new JSONArray(source.toString()); }
        catch (Exception ignored) { throw bad("Daftar isian tidak dapat dibaca."); }
    }

    /**
     * All validation failures are IllegalArgumentException. Several catch blocks below let this
     * type pass through unchanged and turn any other exception into a generic message, so
     * user-facing rules should throw through bad or require.
     */
    static IllegalArgumentException bad(String message) {
        return new IllegalArgumentException(message);
    }

    private static void require(boolean ok, String message) { if (!ok) throw bad(message); }

    /**
     * A date must be valid by NativeRules, must not use year 0000 and must not be later than
     * today. The limit is a plain string comparison with NativeRules.today(), so it only orders
     * dates correctly when both strings share the same fixed-width layout.
     */
    private static void date(String value) {
        require(NativeRules.validDate(value) && !value.startsWith("0000-")
                        && value.compareTo(NativeRules.today()) <= 0,
                "Tanggal harus valid dan tidak mendatang.");
    }

    private static String id() { return UUID.randomUUID().toString(); }

    private static String text(JSONObject row, String key) {
        return NativeRules.clean(row.optString(key));
    }

    /**
     * Normalises a decimal for storage and comparison: 2.500 becomes "2.5", and 100 stays "100"
     * because toPlainString avoids the 1E+2 form that stripTrailingZeros alone would produce.
     */
    private static String decimal(BigDecimal value) { return value.stripTrailingZeros().toPlainString(); }

    /**
     * Parses a quantity through NativeRules.quantity. With zeroAllowed false, any value whose sign
     * is not positive is rejected, so 0 and -1 both fail. With zeroAllowed true this method adds
     * no sign check of its own.
     */
    private static BigDecimal qty(JSONObject row, String key, boolean zeroAllowed) {
        BigDecimal value = NativeRules.quantity(row.optString(key));
        require(zeroAllowed || value.signum() > 0, "Jumlah harus lebih dari nol.");
        return value;
    }

    /**
     * Produces the save time stored in "at". When the clock reads no later than the previous
     * version's time, it uses that time plus one nanosecond. This keeps "at" strictly increasing
     * across revisions, which atDate relies on to pick the newest version. For example, a previous
     * time of 10:00:00.000000005Z and a clock at 10:00:00Z give 10:00:00.000000006Z. An old
     * version without a parseable "at" makes Instant.parse throw.
     */
    private static String stamp(JSONObject old) {
        Instant now = Instant.now();
        if (old != null) {
            Instant previous = Instant.parse(old.optString("at"));
            if (!now.isAfter(previous)) now = previous.plusNanos(1);
        }
        return now.toString();
    }

    /**
     * Returns a required child array. A missing key, or a value that is not an array, fails with a
     * message that includes the key name.
     */
    private static JSONArray rows(JSONObject parent, String key) {
        JSONArray value = parent.optJSONArray(key);
        require(value != null, "Daftar " + key + " belum lengkap.");
        return value;
    }

    private static void photos(JSONObject row, boolean required) {
        photos(row, required, row.optString("site"));
    }

    /**
     * Because && binds tighter than ||, the check is: (not required and no photos) or (at least
     * one photo and NativeEvidence accepts them for originSite). So an optional photo list may be
     * absent or empty, but once photos are present they must still validate. A required list must
     * be non-empty. The message that is shown depends only on the required flag.
     */
    private static void photos(JSONObject row, boolean required, String originSite) {
        JSONArray value = row.optJSONArray("photos");
        require(
                !required && (value == null || value.length() == 0) || value != null && value.length() > 0
                        && NativeEvidence.validPhotos(value, originSite),
                required
                        ? "Tambahkan foto dokumentasi yang benar-benar diperiksa (maksimal dua)."
                        : "Foto dokumentasi tidak dapat digunakan."
        );
    }

    /**
     * Unit of work for atomic. It returns a String so that save methods can hand back a record id.
     * saveWorking passes its integer result through as text and parses it again.
     */
    private interface Tx { String run(); }

    /**
     * Runs work in one writable-database transaction. The transaction is marked successful only if
     * run returns normally. If anything throws, endTransaction in the finally block rolls back
     * every insert and update that the work made, including history rows written by commit.
     */
    private String atomic(Tx work) {
        SQLiteDatabase db = store.getWritableDatabase();
        db.beginTransaction();
        try {
            String value = work.run();
            db.setTransactionSuccessful();
            return value;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Reads one record inside a NativeLargeText snapshot. It returns null when no row has the id
     * and throws IllegalStateException when the stored text is not valid JSON. Save methods also
     * call it inside their transaction to read the current version.
     */
    JSONObject get(String id) {
        SQLiteDatabase db = store.getReadableDatabase();
        return NativeLargeText.snapshot(db, () -> {
            String raw = NativeLargeText.read(
                    db,
                    NativeLargeText.Document.SUPPLY_RECORD,
                    "id=?",
                    new String[]{id}
            );
            if (raw == null) return null;
            return parse(raw);
        });
    }

    private static JSONObject parse(String raw) {
        try { return new JSONObject(raw); }
        catch (Exception error) { throw new IllegalStateException("Bukti logistik lokal tidak dapat dibaca.", error); }
    }

    /**
     * Like get, but a missing row is an error. Callers reach this with ids they have just read
     * from supply_records in the same snapshot, so a missing document means stored data is
     * incomplete.
     */
    private static JSONObject record(SQLiteDatabase db, String id) {
        String raw = NativeLargeText.read(
                db,
                NativeLargeText.Document.SUPPLY_RECORD,
                "id=?",
                new String[]{id}
        );
        if (raw == null) throw new IllegalStateException("Bukti logistik lokal tidak lengkap; sumber tetap disimpan.");
        return parse(raw);
    }

    /**
     * Lists records of one kind where the site is either the origin or the destination, so a
     * destination site also sees DOs addressed to it. Results are ordered newest date first, with
     * id breaking ties. Each id is then read as a full document within the same snapshot.
     */
    JSONArray list(String kind, String site) {
        SQLiteDatabase db = store.getReadableDatabase();
        return NativeLargeText.snapshot(db, () -> {
            JSONArray out = new JSONArray();
            try (Cursor cursor = db.rawQuery("SELECT id FROM supply_records WHERE kind=? AND (site=? OR target_site=?) "
                            + "ORDER BY date DESC,id", new String[]{kind, site, site})) {
                while (cursor.moveToNext()) out.put(record(db, cursor.getString(0)));
            }
            return out;
        });
    }

    /**
     * Returns every record of a kind across all sites, oldest date first. It is used for
     * cross-site checks such as reference uniqueness, receipt-id uniqueness and effect derivation.
     */
    private JSONArray all(String kind) {
        SQLiteDatabase db = store.getReadableDatabase();
        return NativeLargeText.snapshot(db, () -> {
            JSONArray out = new JSONArray();
            try (Cursor cursor = db.rawQuery(
                    "SELECT id FROM supply_records WHERE kind=? ORDER BY date,id",
                    new String[]{kind}
            )) {
                while (cursor.moveToNext()) out.put(record(db, cursor.getString(0)));
            }
            return out;
        });
    }

    /**
     * Returns prior versions, highest revision first. Each entry holds the superseded record, the
     * reason given and changedAt. Because commit writes changed_at as the save time of the
     * replacing revision, changedAt marks when that version stopped being current. Missing version
     * or reason text is treated as stored data that cannot be used.
     */
    JSONArray history(String id) {
        SQLiteDatabase db = store.getReadableDatabase();
        return NativeLargeText.snapshot(db, () -> {
            JSONArray out = new JSONArray();
            try (Cursor cursor = db.rawQuery("SELECT revision,changed_at FROM supply_history WHERE record_id=? "
                    + "ORDER BY revision DESC", new String[]{id})) {
                while (cursor.moveToNext()) {
                    String[] key = {id, Integer.toString(cursor.getInt(0))};
                    String rawVersion = NativeLargeText.read(
                            db,
                            NativeLargeText.Document.SUPPLY_HISTORY,
                            "record_id=? AND revision=?",
                            key
                    );
                    String rawReason = NativeLargeText.read(
                            db,
                            NativeLargeText.Document.SUPPLY_HISTORY_REASON,
                            "record_id=? AND revision=?",
                            key
                    );
                    if (rawVersion == null || rawReason == null)
                        throw new IllegalStateException("Riwayat logistik lokal tidak lengkap; sumber tetap disimpan.");
                    out.put(obj("record", parse(rawVersion), "reason", rawReason,
                            "changedAt", cursor.getString(1)));
                }
            }
            return out;
        });
    }

    /**
     * A working copy is keyed by site and route key joined with U+001F, so there is one working
     * copy per site and route key pair.
     */
    private static String workingKey(String site, String routeKey) { return site + "\u001f" + routeKey; }

    /**
     * Returns {revision, data} for the working copy of one site and route key, or null when none
     * exists.
     */
    JSONObject working(String site, String routeKey) {
        SQLiteDatabase db = store.getReadableDatabase();
        return NativeLargeText.snapshot(db, () -> {
            // The lookup matches the composite key in "id" and the bare site in "site", the same
            // values saveWorking writes.
            String[] key = {workingKey(site, routeKey), site};
            try (Cursor cursor = db.rawQuery(
                    "SELECT revision FROM supply_working WHERE id=? AND site=?",
                    key
            )) {
                if (!cursor.moveToFirst()) return null;
                int revision = cursor.getInt(0);
                String rawVersion = NativeLargeText.read(
                        db,
                        NativeLargeText.Document.SUPPLY_WORKING,
                        "id=? AND site=?",
                        key
                );
                if (rawVersion == null)
                    throw new IllegalStateException("Perubahan sementara logistik tidak lengkap; sumber tetap disimpan.");
                return obj("revision", revision, "data", parse(rawVersion));
            }
        });
    }

    /**
     * Saves a working copy with optimistic locking. An expected revision of 0 means no copy may
     * exist yet, and any other value must equal the stored revision. For example, expected 3
     * stores revision 4 and returns 4. The update also filters on the old revision and must change
     * exactly one row, so a concurrent writer makes it fail. A concurrent first insert fails in
     * insertOrThrow.
     */
    int saveWorking(String site, String routeKey, int expectedRevision, JSONObject data) {
        return Integer.parseInt(atomic(() -> {
            JSONObject old = working(site, routeKey);
            require(old == null ? expectedRevision == 0 : old.optInt("revision") == expectedRevision,
                    "Perubahan sementara diperbarui di tempat lain. Buka ulang sebelum menimpa.");
            ContentValues values = new ContentValues();
            values.put("id", workingKey(site, routeKey));
            values.put("site", site);
            values.put("revision", expectedRevision + 1);
            values.put("data", data.toString());
            SQLiteDatabase db = store.getWritableDatabase();
            if (old == null) db.insertOrThrow("supply_working", null, values);
            else require(db.update("supply_working", values, "id=? AND site=? AND revision=?",
                            new String[]{workingKey(site, routeKey), site, String.valueOf(expectedRevision)}) == 1,
                    "Perubahan sementara berubah.");
            return String.valueOf(expectedRevision + 1);
        }));
    }

    /**
     * Deletes a working copy after the same revision check as saveWorking. When no copy exists and
     * the expected revision is 0, the delete matches nothing and the call succeeds.
     */
    void discardWorking(String site, String routeKey, int expectedRevision) {
        atomic(() -> {
            JSONObject old = working(site, routeKey);
            require(old == null ? expectedRevision == 0 : old.optInt("revision") == expectedRevision,
                    "Perubahan sementara sudah berubah.");
            store.getWritableDatabase().delete("supply_working", "id=? AND site=?",
                    new String[]{workingKey(site, routeKey), site});
            return "";
        });
    }

    /**
     * Loads the record being replaced and checks concurrency. A blank id means a new record. A
     * non-blank id that is not found is also treated as new, so the expected revision must be 0.
     * An existing record must have exactly the expected revision and the same kind, which stops an
     * id of one kind from being overwritten by another.
     */
    private JSONObject prior(String id, int expectedRevision, String kind) {
        JSONObject old = id.isBlank() ? null : get(id);
        require(old == null ? expectedRevision == 0 : old.optInt("revision") == expectedRevision,
                "Catatan sudah berubah. Buka versi terbaru; isian Anda tetap tersedia.");
        require(old == null || old.optString("kind").equals(kind), "Jenis catatan berbeda dari sumber.");
        return old;
    }

    /**
     * Confirms who is writing. It returns null when account storage is not scoped, and callers
     * then skip attribution. Otherwise all of these must hold: the active account id is well
     * formed and the app's files directory is that account's directory; the stored verified
     * profile has schema 1, the current service origin and a usable cache age; the inspected
     * identity is authorized for that same account; and the action site is one of the identity's
     * sites, or is the selected work site and is active.
     */
    private NativeAccountPolicy.Identity currentWriter(String actionSite) {
        if (!NativeAccountStorage.scoped(store.context())) return null;
        try {
            String accountId = NativeAccountStorage.activeAccountId(store.context());
            require(NativeAccountStorage.accountId(accountId) && store.context().getFilesDir()
                            .getCanonicalFile().equals(NativeAccountStorage.contextFor(store.context(), accountId)
                                    .getFilesDir().getCanonicalFile()),
                    "Ruang kerja akun telah berubah. Buka ulang halaman pekerjaan.");
            JSONObject verified = NativeAccountSecure.read(
                    NativeAccountStorage.base(store.context()), "verified-profile");
            require(verified != null && verified.optInt("schema") == 1 && verified.optString("origin").equals(
                            NativeAccountStorage.serviceOrigin(store.context()))
                            && NativeAccountPolicy.cacheUsable(verified.optLong("checkedAt"), System.currentTimeMillis()),
                    "Perbarui profil akun sebelum menyimpan catatan gudang.");
            NativeAccountPolicy.Identity identity = NativeAccountPolicy.inspect(
                    verified.optJSONObject("account"), verified.optJSONObject("actor"),
                    verified.optJSONObject("envelope"));
            require(identity.authorized() && identity.accountId().equals(accountId),
                    "Akun pencatat belum dapat dikonfirmasi.");
            NativeWorkContext.Selection work = NativeWorkContext.load(store, identity.jobDesk(), identity.manager(),
                    identity.sites());
            require(identity.sites().contains(actionSite) || work.site().equals(actionSite)
                            && NativeSites.active(store, actionSite), "Lokasi catatan berbeda dari lokasi kerja yang dipilih.");
            if (identity.sites().contains(actionSite))
                NativeSharedReferences.scope(store, null, actionSite, identity.projectId());
            return identity;
        } catch (IllegalArgumentException error) { throw error; }
        catch (Exception ignored) { throw bad("Identitas akun belum dapat diperiksa. Perbarui profil lalu coba kembali."); }
    }

    /**
     * Writes the writer's name under "reviewer" for reconciliations and under "person" for every
     * other kind, replacing any value in the input, and records the writer's job desk. A null
     * identity leaves the row untouched.
     */
    static void attribute(JSONObject row, String kind, NativeAccountPolicy.Identity identity) {
        if (identity == null) return;
        NativeJson.put(row, kind.equals("reconciliation") ? "reviewer" : "person", identity.name());
        NativeJson.put(row, "jobDesk", identity.jobDesk());
    }

    /**
     * Managers may always reconcile. Otherwise the job desk must be one of the six listed values,
     * and a null job desk is refused.
     */
    static boolean canReconcile(String jobDesk, boolean manager) {
        return manager || jobDesk != null && Set.of("warehouse", "procurement", "delivery", "pic",
                "admin", "leadership").contains(jobDesk);
    }

    /**
     * Attribution used by commit and the preview methods. Reconciliations additionally require
     * canReconcile. The input's jobDesk is saved before the identity overwrites it. For an
     * existing record the stored jobDesk is restored, or removed if the old version had none, so
     * the job desk stays as first recorded while the name is updated to the current writer. For a
     * new record the selected work site must still be the action site, and the job desk comes from
     * the input, or from the work selection when blank, and must be in NativeAccountPolicy.JOBS.
     */
    private void attribute(JSONObject row, String kind, String actionSite, JSONObject old) {
        NativeAccountPolicy.Identity identity = currentWriter(actionSite);
        if (identity == null) return;
        if (kind.equals("reconciliation"))
            require(canReconcile(identity.jobDesk(), identity.manager()),
                    "Pemeriksaan selisih mengikuti hak akun yang disahkan pengelola.");
        String originalJob = row.optString("jobDesk");
        attribute(row, kind, identity);
        if (old != null) {
            if (old.has("jobDesk")) NativeJson.put(row, "jobDesk", old.opt("jobDesk"));
            else row.remove("jobDesk");
            return;
        }
        NativeWorkContext.Selection work = NativeWorkContext.load(store, identity.jobDesk(), identity.manager(),
                identity.sites());
        require(work.site().equals(actionSite), "Lokasi kerja berubah. Buka ulang formulir sebelum menyimpan.");
        String jobDesk = originalJob.isBlank() ? work.jobDesk() : originalJob;
        require(NativeAccountPolicy.JOBS.contains(jobDesk),
                "Tugas catatan belum sesuai. Buka ulang formulir pekerjaan.");
        NativeJson.put(row, "jobDesk", jobDesk);
    }

    /**
     * Default commit, in which the acting site is the record's own origin site.
     */
    private String commit(String kind, String id, JSONObject old, JSONObject row, String reason) {
        return commit(kind, id, old, row, reason, row.optString("site"));
    }

    /**
     * Persists one record. A record's site can never change. New records need a site open to new
     * work, and new DOs also need an active destination. The row is copied first so the caller's
     * object is not modified.
     */
    private String commit(String kind, String id, JSONObject old, JSONObject row, String reason,
                          String actionSite) {
        require(old == null || old.optString("site").equals(row.optString("site")),
                "Lokasi catatan lama tetap mengikuti sumber aslinya.");
        require(old != null || NativeSites.newWorkAllowed(store, row.optString("site")),
                "Lokasi tidak aktif. Buka catatan lama atau pilih lokasi aktif.");
        if (old == null && kind.equals("transfer"))
            require(NativeSites.active(store, row.optString("targetSite")),
                    "Pilih tujuan DO yang masih aktif.");
        row = NativeJson.copy(row);
        // Receiver path: receive commits a DO with the destination as actionSite. The DO must
        // already exist and its sharedReferenceProofs must be unchanged, so a receiver cannot swap
        // the sender's references. currentWriter is called only to enforce account and site rules;
        // the DO's own person and job desk fields are left as they are.
        if (kind.equals("transfer") && !actionSite.equals(row.optString("site"))) {
            require(old != null && NativeJson.canonical(row.opt("sharedReferenceProofs"))
                            .equals(NativeJson.canonical(old.opt("sharedReferenceProofs"))),
                    "Penerima tidak mengganti acuan persediaan milik pengirim.");
            currentWriter(actionSite);
        } else {
            // Origin path: attribution, then NativeWork and NativeOperationalSources preserve
            // references against the old version. A failure in the latter is rethrown as a user
            // message, with a generic text when it carries none.
            attribute(row, kind, actionSite, old);
            NativeWork.preserveReferences(store, row.optString("site"), row, old);
            try { NativeOperationalSources.preserve(store, actionSite, row, old); }
            catch (Exception error) { throw bad(error.getMessage() == null ? "Acuan pekerjaan belum dapat diperiksa." : error.getMessage()); }
        }
        // Ids supplied by callers, such as "request-do:" or "reconcile:" ids, are kept. A blank id
        // gets a random UUID.
        String recordId = id.isBlank() ? id() : id;
        String savedAt = stamp(old);
        NativeJson.put(row, "id", recordId);
        NativeJson.put(row, "kind", kind);
        NativeJson.put(row, "revision", old == null ? 1 : old.optInt("revision") + 1);
        NativeJson.put(row, "at", savedAt);
        // These input-only keys are always stripped, so they never reach the stored record.
        row.remove("serverReceipt");
        row.remove("origin");
        row.remove("_expected");
        row.remove("_countExpected");
        SQLiteDatabase db = store.getWritableDatabase();
        // The replaced version is filed under its own revision number. The history primary key
        // (record_id, revision) makes a second filing of the same revision fail in insertOrThrow,
        // which rolls back the whole transaction.
        if (old != null) {
            ContentValues history = new ContentValues();
            history.put("record_id", recordId);
            history.put("revision", old.optInt("revision"));
            history.put("data", old.toString());
            history.put("reason", reason);
            history.put("changed_at", savedAt);
            db.insertOrThrow("supply_history", null, history);
        }
        ContentValues values = new ContentValues();
        values.put("id", recordId);
        values.put("kind", kind);
        values.put("site", row.optString("site"));
        values.put("target_site", row.optString("targetSite"));
        values.put("date", row.optString("date"));
        values.put("status", row.optString("status"));
        values.put("revision", row.optInt("revision"));
        values.put("data", row.toString());
        // The update matches on the revision read earlier and must touch exactly one row. If
        // another transaction bumped the revision in between, this fails and everything rolls
        // back.
        if (old == null) db.insertOrThrow("supply_records", null, values);
        else require(db.update("supply_records", values, "id=? AND revision=?",
                        new String[]{recordId, String.valueOf(old.optInt("revision"))}) == 1,
                "Catatan sudah diperbarui.");
        return recordId;
    }

    /**
     * Reduces a saved stock record to a compact identity: id, site and seven body fields. These
     * identities are stored as snapshots and compared canonically, so any later change to, for
     * example, the unit or brand of a stock makes those comparisons fail. Only records of kind
     * stock with status saved are accepted.
     */
    static JSONObject identity(JSONObject stock) {
        require(stock != null && stock.optString("kind").equals("stock")
                && stock.optString("status").equals("saved"), "Pilih barang tersimpan yang benar.");
        JSONObject body = stock.optJSONObject("body");
        JSONObject out = obj("id", stock.optString("id"), "site", stock.optString("site"));
        for (String key : List.of("name", "category", "unit", "location", "code", "partNumber", "brand"))
            NativeJson.put(out, key, body.optString(key));
        return out;
    }

    private JSONObject stock(String stockId, String origin) {
        JSONObject stock = store.get(stockId);
        require(stock != null && stock.optString("site").equals(origin), "Pilih barang terdaftar pada site yang benar.");
        identity(stock);
        return stock;
    }

    /**
     * Package-level entry to the context-aware stock resolver.
     */
    JSONObject stockFor(String sourceStockId, String origin, JSONObject context) {
        return stock(sourceStockId, origin, context);
    }

    /**
     * Resolves a stock at the given origin through NativeWork.resolveStock. The context is passed
     * a second time only when it already carries a revision, that is, when it is a stored record
     * rather than fresh input. The result is then checked to be a saved stock.
     */
    private JSONObject stock(String originalId, String origin, JSONObject context) {
        JSONObject stock = NativeWork.resolveStock(
                store, origin, originalId, context, context.has("revision") ? context : null);
        identity(stock);
        return stock;
    }

    /**
     * Decides whether a candidate stock fits an expected item. Category and unit must be equal
     * exactly. Each non-blank expected code, part number or brand must equal the candidate's after
     * NativeStock.norm. Names must match after normalising unless the expected item has a
     * non-blank code or part number; once the first loop passes, such a code has already matched,
     * so it stands in for the name. With code and part number blank, only the name decides.
     */
    static boolean matches(JSONObject expected, JSONObject actual) {
        if (!expected.optString("category").equals(actual.optString("category")) || !expected.optString("unit").equals(actual.optString("unit")))
            return false;
        for (String key : List.of("code", "partNumber", "brand"))
            if (!expected.optString(key).isBlank() && !NativeStock.norm(expected.optString(key))
                    .equals(NativeStock.norm(actual.optString(key)))) return false;
        boolean sameName = NativeStock.norm(expected.optString("name")).equals(NativeStock.norm(actual.optString("name")));
        for (String key : List.of("code", "partNumber"))
            if (!expected.optString(key).isBlank() && NativeStock.norm(expected.optString(key))
                    .equals(NativeStock.norm(actual.optString(key)))) sameName = true;
        return sameName;
    }

    /**
     * Rejects a reference number already used by another record of the same kind at the same site,
     * unless that record is cancelled. References are compared after NativeStock.norm. A blank
     * reference skips the check. When currentId is "", every record with the same reference counts
     * as a conflict.
     */
    private void referenceUnique(String kind, String site, String reference, String currentId) {
        if (reference.isBlank()) return;
        JSONArray existing = all(kind);
        for (int i = 0; i < existing.length(); i++) {
            JSONObject record = existing.optJSONObject(i);
            require(record.optString("id").equals(currentId)
                            || !record.optString("site").equals(site)
                            || record.optString("status").equals("cancelled")
                            || !NativeStock.norm(record.optString("reference"))
                            .equals(NativeStock.norm(reference)),
                    "Nomor bukti sudah dipakai. Buka catatan yang sama.");
        }
    }

    /**
     * Validates the identity fields of one requested item. Category and unit are mandatory, and
     * the name too when includeName is set. Category and unit must be among the choices of the
     * STOCK module's fields at positions 2 and 3. Items in category BBM must use the unit liter
     * and one of the three listed fuel names.
     */
    private static void lineIdentity(JSONObject item, boolean includeName) {
        for (String key : List.of("category", "unit")) NativeRules.require(item.optString(key), key);
        if (includeName) NativeRules.require(item.optString("name"), "nama barang");
        require(NativeModules.STOCK.fields().get(2).choices().contains(item.optString("category"))
                        && NativeModules.STOCK.fields().get(3).choices().contains(item.optString("unit")),
                "Kategori atau satuan barang belum dikenal.");
        if (item.optString("category").equals("BBM"))
            require(item.optString("unit").equals("liter")
                            && List.of("Solar / diesel", "Bensin", "Lainnya").contains(item.optString("name")),
                    "BBM memakai nama jenis yang sesuai laporan unit dan satuan liter.");
    }

    /**
     * Validates a request and returns the row that would be stored, without writing it. A new
     * request needs an active site other than the warehouse. An existing one must belong to the
     * same site and still be a draft, so a ready request is never edited. The destination is
     * forced to the warehouse, and the status follows the ready flag.
     */
    JSONObject previewRequest(String site, String id, int expectedRevision, JSONObject input, boolean ready) {
        JSONObject old = prior(id, expectedRevision, "request");
        require((old != null || NativeSites.active(store, site)) && !site.equals(WAREHOUSE),
                "Permintaan dibuat pada site pemohon aktif, kepada Gudang Kantor (Karangan).");
        require(old == null || old.optString("site").equals(site)
                && old.optString("status").equals("draft"),
                "Permintaan yang sudah siap dipertahankan. Buat permintaan baru bila kebutuhan berbeda.");
        JSONObject row = NativeJson.copy(input);
        NativeJson.put(row, "site", site);
        attribute(row, "request", site, old);
        NativeJson.put(row, "targetSite", WAREHOUSE);
        NativeJson.put(row, "status", ready ? "requested" : "draft");
        date(row.optString("date"));
        // A ready request additionally needs reference, person and purpose, at least one item,
        // names on every item and a positive quantity on every line. Drafts may leave quantities
        // blank, but a filled-in quantity is still validated.
        if (ready) for (String key : List.of("reference", "person", "purpose")) NativeRules.require(row.optString(key), key);
        JSONArray items = rows(row, "items");
        require(items.length() <= 30 && (!ready || items.length() > 0), "Tambahkan 1 sampai 30 barang permintaan.");
        Set<String> lines = new HashSet<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Line ids must be unique and non-blank. A blank id is added to the set before the
            // blank check fails, but both cases stop with the same message.
            require(item != null && lines.add(text(item, "id")) && !text(item, "id").isBlank(),
                    "Identitas baris permintaan harus tunggal.");
            lineIdentity(item, ready);
            if (ready || !item.optString("quantity").isBlank()) qty(item, "quantity", false);
        }
        photos(row, false);
        // Reference uniqueness is checked only once the request is ready, so drafts may share or
        // omit references.
        if (ready) referenceUnique("request", site, row.optString("reference"), id);
        return row;
    }

    /**
     * prior runs here and again inside previewRequest. Both run in the same transaction and see
     * the same version, and this call's result becomes the old version that commit files in
     * history.
     */
    String saveRequest(String site, String id, int expectedRevision, JSONObject input, boolean ready) {
        return atomic(() -> commit("request", id, prior(id, expectedRevision, "request"),
                previewRequest(site, id, expectedRevision, input, ready),
                ready ? "Permintaan siap lokal; belum dikirim ke server" : "Draf permintaan disimpan"));
    }

    /**
     * Builds a new manual DO at the warehouse. Events and receipts start empty, and requestSource
     * is dropped so a manual DO cannot claim a link to a request. The destination must be active
     * and must differ from the warehouse.
     */
    JSONObject prepareTransfer(String site, JSONObject selectedRequest) {
        require(site.equals(WAREHOUSE), "Buka Gudang Kantor (Karangan) untuk menyiapkan DO.");
        JSONObject row = NativeJson.copy(selectedRequest);
        NativeJson.put(row, "site", WAREHOUSE);
        attribute(row, "transfer", site, null);
        NativeJson.put(row, "status", "draft");
        NativeJson.put(row, "events", new JSONArray());
        NativeJson.put(row, "receipts", new JSONArray());
        row.remove("requestSource");
        require(NativeSites.active(store, row.optString("targetSite")) && !row.optString("targetSite").equals(WAREHOUSE),
                "Pilih site tujuan berbeda dari Gudang Kantor.");
        date(row.optString("date"));
        // With no old version, each line takes the first photo of its warehouse stock, if that
        // stock has any.
        freezeLinePhotos(row, null);
        validateTransferItems(row, false);
        validateRequestLink(row);
        referenceUnique("transfer", site, row.optString("reference"), "");
        photos(row, false);
        NativeWork.preserveReferences(store, site, row, null);
        try { NativeOperationalSources.preserve(store, site, row, null); }
        catch (Exception error) { throw bad(error.getMessage() == null ? "Acuan pekerjaan belum dapat diperiksa." : error.getMessage()); }
        return row;
    }

    /**
     * Validates a DO edit. Only draft or prepared DOs can change, and a new DO is delegated to
     * prepareTransfer. For an existing DO the stored status, events and requestSource are carried
     * over from the old version rather than from the input, receipts stay empty because none exist
     * before handover, and the destination and date must stay as first saved.
     */
    JSONObject previewTransfer(String site, String id, int expectedRevision, JSONObject input) {
        require(site.equals(WAREHOUSE), "Buka Gudang Kantor (Karangan) untuk menyiapkan DO.");
        JSONObject old = prior(id, expectedRevision, "transfer");
        require(old == null || List.of("draft", "prepared").contains(old.optString("status")),
                "DO yang sudah diserahkan tidak diubah menjadi draf. Retur belum tersedia.");
        if (old == null) return prepareTransfer(site, input);
        JSONObject row = NativeJson.copy(input);
        NativeJson.put(row, "site", WAREHOUSE);
        attribute(row, "transfer", site, old);
        NativeJson.put(row, "status", old != null ? old.optString("status") : "draft");
        NativeJson.put(row, "events", old == null ? new JSONArray() : array(old.optJSONArray("events")));
        NativeJson.put(row, "receipts", new JSONArray());
        if (old == null) row.remove("requestSource");
        else NativeJson.put(row, "requestSource", old.opt("requestSource"));
        require((old != null || NativeSites.active(store, row.optString("targetSite")))
                        && !row.optString("targetSite").equals(WAREHOUSE),
                "Pilih site tujuan berbeda dari Gudang Kantor.");
        require(old == null || old.optString("targetSite").equals(row.optString("targetSite"))
                        && old.optString("date").equals(row.optString("date")),
                "Perubahan DO mempertahankan site tujuan dan tanggal semula.");
        date(row.optString("date"));
        // A prepared DO must keep its reference and responsible person, since the prepared step
        // already required them.
        if (row.optString("status").equals("prepared")) {
            NativeRules.require(row.optString("reference"), "nomor / dasar DO");
            NativeRules.require(row.optString("person"), "penanggung jawab DO");
        }
        freezeLinePhotos(row, old);
        validateTransferItems(row, false);
        validateRequestLink(row);
        referenceUnique("transfer", site, row.optString("reference"), id);
        photos(row, false);
        return row;
    }

    /**
     * Edits to an existing DO need a reason, which becomes the history reason. A new DO is filed
     * with a fixed text.
     */
    String saveTransfer(String site, String id, int expectedRevision, JSONObject input, String reason) {
        return atomic(() -> {
            JSONObject old = prior(id, expectedRevision, "transfer");
            if (old != null) NativeRules.require(reason, "alasan perubahan DO");
            return commit("transfer", id, old,
                    previewTransfer(site, id, expectedRevision, input),
                    old == null ? "Draf DO dicatat" : reason);
        });
    }

    /**
     * Builds a DO from a ready request without writing it. The DO id is derived from the request
     * id, so each request can have at most one DO. Between 1 and 30 request lines can be selected.
     * Each request line and each warehouse stock may appear once, the stock must match the
     * requested item, and the quantity may not exceed the request. For example, 12 shipped against
     * 10 requested is rejected.
     */
    JSONObject previewTransferFromRequest(String site, String requestId, int expectedRevision,
                                          JSONObject input, JSONArray selectedLines) {
        require(site.equals(WAREHOUSE), "Buka Gudang Kantor untuk membuat DO permintaan.");
        JSONObject req = prior(requestId, expectedRevision, "request");
        require(req != null && req.optString("status").equals("requested"),
                "Pilih permintaan lokal terbaru yang sudah siap.");
        String transferId = "request-do:" + requestId;
        require(get(transferId) == null, "Permintaan sudah memiliki DO. Buka DO yang tersedia agar tidak membuat ulang.");
        require(selectedLines != null && selectedLines.length() > 0 && selectedLines.length() <= 30,
                "Pilih barang permintaan untuk DO.");
        JSONObject row = NativeJson.copy(input);
        NativeJson.put(row, "site", WAREHOUSE);
        attribute(row, "transfer", site, null);
        NativeJson.put(row, "targetSite", req.optString("site"));
        NativeJson.put(row, "status", "draft");
        NativeJson.put(row, "events", new JSONArray());
        NativeJson.put(row, "receipts", new JSONArray());
        JSONArray items = new JSONArray();
        JSONArray traceItems = new JSONArray();
        Set<String> requestLines = new HashSet<>();
        Set<String> warehouse = new HashSet<>();
        for (int i = 0; i < selectedLines.length(); i++) {
            JSONObject selected = selectedLines.optJSONObject(i);
            JSONObject requestItem = find(rows(req, "items"), "id", selected.optString("requestItemId"));
            require(requestItem != null && requestLines.add(requestItem.optString("id"))
                            && warehouse.add(selected.optString("sourceStockId")),
                    "Pilih masing-masing baris permintaan dan persediaan satu kali.");
            // At this point the row has no revision yet, so the resolver receives it only as
            // context and not as a stored version.
            JSONObject source = identity(stock(selected.optString("sourceStockId"), WAREHOUSE, row));
            require(matches(requestItem, source), "Persediaan gudang harus tepat sesuai identitas barang permintaan.");
            require(qty(selected, "quantity", false).compareTo(qty(requestItem, "quantity", false)) <= 0,
                    "Jumlah DO melebihi permintaan.");
            items.put(obj("id", requestItem.optString("id"), "sourceStockId", source.optString("id"),
                    "quantity", selected.optString("quantity")));
            traceItems.put(obj("itemId", requestItem.optString("id"),
                    "requested", NativeJson.copy(requestItem)));
        }
        NativeJson.put(row, "items", items);
        // The link stores the request revision, its fingerprint, a full snapshot and a copy of
        // each selected request line. validateRequestLink later re-checks every DO edit against
        // this frozen copy, not against the live request.
        NativeJson.put(row, "requestSource", obj("id", requestId, "revision", expectedRevision,
                "fingerprint", NativeJson.fingerprint(req), "snapshot", req, "items", traceItems));
        date(row.optString("date"));
        // A DO date may not be earlier than the request date. As with date(), this is a string
        // comparison.
        require(row.optString("date").compareTo(req.optString("date")) >= 0,
                "DO tidak boleh mendahului permintaan.");
        validateTransferItems(row, false);
        photos(row, false, WAREHOUSE);
        referenceUnique("transfer", WAREHOUSE, row.optString("reference"), transferId);
        return row;
    }

    /**
     * Idempotent creation. If the request already has its DO and that DO was made from the same
     * request revision, the existing id is returned, so a repeated submission does not fail. A DO
     * made from a different request revision is refused. This check must run before the preview,
     * because the preview itself rejects an existing DO.
     */
    String createTransferFromRequest(String site, String requestId, int expectedRevision,
                                      JSONObject input, JSONArray selectedLines) {
        return atomic(() -> {
            require(site.equals(WAREHOUSE), "Buka Gudang Kantor untuk membuat DO permintaan.");
            JSONObject req = prior(requestId, expectedRevision, "request");
            require(req != null && req.optString("status").equals("requested"),
                    "Pilih permintaan lokal terbaru yang sudah siap.");
            String transferId = "request-do:" + requestId;
            JSONObject existing = get(transferId);
            if (existing != null) {
                require(existing.optJSONObject("requestSource").optInt("revision") == expectedRevision,
                        "Permintaan sudah memiliki DO berbeda. Buka pengiriman tersimpan.");
                return transferId;
            }
            return commit("transfer", transferId, null,
                    previewTransferFromRequest(site, requestId, expectedRevision, input, selectedLines),
                    "DO dari permintaan lokal pada perangkat ini; belum ada penerimaan server");
        });
    }

    /**
     * Compares two actions canonically, ignoring "at". Stored events and receipts carry an "at"
     * added at save time, so a resent copy without it still counts as the same action.
     */
    private static boolean sameAction(JSONObject left, JSONObject right) {
        JSONObject first = NativeJson.copy(left);
        JSONObject second = NativeJson.copy(right);
        first.remove("at");
        second.remove("at");
        return NativeJson.canonical(first).equals(NativeJson.canonical(second));
    }

    /**
     * Returns the first object in the array whose key equals expected. Entries that are not
     * objects are skipped, and null means there is no match.
     */
    private static JSONObject find(JSONArray values, String key, String expected) {
        for (int i = 0; i < values.length(); i++) {
            JSONObject value = values.optJSONObject(i);
            if (value != null && value.optString(key).equals(expected)) return value;
        }
        return null;
    }

    /**
     * Freezes one reference photo per DO line so that later photo edits on the stock do not change
     * the DO. Any photo sent by the client is discarded first. A line that existed before keeps
     * its old photo only if its stock is unchanged. A brand-new line takes the first photo of its
     * warehouse stock, or none if that stock has no photos.
     */
    private void freezeLinePhotos(JSONObject row, JSONObject old) {
        JSONArray items = rows(row, "items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            JSONObject previous = old == null ? null :
                    find(rows(old, "items"), "id", item.optString("id"));
            item.remove("productPhoto");
            Object proof;
            if (previous != null && previous.optString("sourceStockId")
                    .equals(item.optString("sourceStockId")) && previous.has("productPhoto"))
                proof = previous.opt("productPhoto");
            else if (previous != null) continue;
            else {
                JSONObject source = stock(item.optString("sourceStockId"), WAREHOUSE, row);
                JSONArray sourcePhotos = source.optJSONObject("body").optJSONArray("photos");
                if (sourcePhotos == null || sourcePhotos.length() <= 0) continue;
                proof = sourcePhotos.optJSONObject(0);
            }
            NativeJson.put(item, "productPhoto", proof);
        }
    }

    /**
     * Re-checks a DO that came from a request. The snapshot must still match its stored
     * fingerprint and belong to the destination site. The DO must keep exactly as many lines as
     * were traced, and each line must trace to a request line, match that item's identity and not
     * exceed the requested quantity. A DO without requestSource passes unchecked.
     */
    private void validateRequestLink(JSONObject transfer) {
        JSONObject source = transfer.optJSONObject("requestSource");
        if (source == null) return;
        JSONObject snapshot = source.optJSONObject("snapshot");
        require(snapshot != null && NativeJson.fingerprint(snapshot)
                        .equals(source.optString("fingerprint"))
                        && snapshot.optString("site").equals(transfer.optString("targetSite")),
                "Acuan permintaan DO berubah.");
        JSONArray requested = rows(source, "items");
        JSONArray shipped = rows(transfer, "items");
        require(requested.length() == shipped.length(), "DO mempertahankan barang dari permintaan.");
        for (int i = 0; i < shipped.length(); i++) {
            JSONObject item = shipped.optJSONObject(i);
            JSONObject trace = find(requested, "itemId", item.optString("id"));
            require(trace != null, "Baris DO tidak sesuai acuan permintaan.");
            JSONObject original = trace.optJSONObject("requested");
            require(matches(original,
                            identity(stock(item.optString("sourceStockId"), WAREHOUSE, transfer)))
                            && qty(item, "quantity", false).compareTo(qty(original, "quantity", false)) <= 0,
                    "Identitas atau jumlah DO tidak sesuai batas permintaan.");
        }
    }

    /**
     * Checks DO lines: between 1 and 30 lines, unique non-blank ids, each warehouse stock used
     * once, a resolvable stock and a positive quantity for each line, and a valid warehouse-origin
     * reference photo when one is present. In dispatched mode, each stock's current identity must
     * equal the snapshot taken at handover. Otherwise any dispatchSnapshot is removed, so only the
     * handover step in event can set it.
     */
    private void validateTransferItems(JSONObject transfer, boolean dispatched) {
        JSONArray items = rows(transfer, "items");
        require(items.length() > 0 && items.length() <= 30, "Tambahkan 1 sampai 30 barang dalam DO.");
        Set<String> lines = new HashSet<>();
        Set<String> warehouse = new HashSet<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            require(item != null && lines.add(text(item, "id")) && !text(item, "id").isBlank()
                            && warehouse.add(item.optString("sourceStockId")),
                    "Setiap barang gudang dipilih satu kali dalam DO.");
            JSONObject source = stock(item.optString("sourceStockId"), WAREHOUSE, transfer);
            qty(item, "quantity", false);
            JSONObject productPhoto = item.optJSONObject("productPhoto");
            if (productPhoto != null)
                require(NativeEvidence.valid(productPhoto)
                                && productPhoto.optString("site").equals(WAREHOUSE),
                        "Foto acuan barang gudang berubah atau belum sah.");
            if (dispatched) require(NativeJson.canonical(identity(source))
                            .equals(NativeJson.canonical(item.optJSONObject("dispatchSnapshot"))),
                    "Identitas persediaan saat diserahkan berubah. Periksa DO sumber.");
            else item.remove("dispatchSnapshot");
        }
    }

    /**
     * Records a manual step on a DO at the warehouse. An event whose id is already stored is
     * accepted only if it is identical, in which case nothing is written, so retries are harmless
     * but history cannot be rewritten. The input is copied before the transaction so that
     * attribution does not alter the caller's object.
     */
    String event(String site, String transferId, int expectedRevision, JSONObject input) {
        JSONObject event = NativeJson.copy(input);
        return atomic(() -> {
            JSONObject persisted = get(transferId);
            require(persisted != null && site.equals(WAREHOUSE),
                    "Perjalanan dicatat pada Gudang Kantor sumber DO.");
            String eventId = text(event, "id");
            NativeRules.require(eventId, "identitas tindakan");
            JSONObject previous = find(rows(persisted, "events"), "id", eventId);
            if (previous == null) attribute(event, "event", site, null);
            if (previous != null) {
                require(sameAction(previous, event), "Riwayat perjalanan tidak ditimpa. Tambahkan pembaruan baru.");
                return transferId;
            }
            JSONObject old = prior(transferId, expectedRevision, "transfer");
            JSONObject updated = NativeJson.copy(old);
            String action = event.optString("status");
            List<String> order = List.of("prepared", "handed_over", "in_transit", "arrived");
            require(order.contains(action), "Pilih tindakan perjalanan yang benar.");
            boolean allowed;
            String message;
            // Allowed transitions: prepared only from draft, handed_over only from prepared, and
            // in_transit or arrived only while the DO is dispatched and not yet fully received.
            if (action.equals("prepared")) {
                allowed = old.optString("status").equals("draft");
                message = "Persiapan dicatat sekali dari draf DO.";
            } else if (action.equals("handed_over")) {
                allowed = old.optString("status").equals("prepared");
                message = "Siapkan DO sebelum menyerahkan barang.";
            } else {
                allowed = old.optString("status").equals("dispatched")
                        && !progress(old).equals("received");
                message = "Perjalanan tersedia setelah barang diserahkan dan sebelum seluruh barang diterima.";
            }
            require(allowed, message);
            JSONArray events = rows(old, "events");
            // Steps follow prepared(0), handed_over(1), in_transit(2), arrived(3). A step may not
            // go back, and only in_transit may repeat. For example, in_transit after in_transit is
            // allowed, while in_transit after arrived or arrived after arrived is rejected. Event
            // dates may not go back either.
            if (events.length() > 0) {
                JSONObject last = events.optJSONObject(events.length() - 1);
                int previousStep = order.indexOf(last.optString("status"));
                int nextStep = order.indexOf(action);
                require(nextStep >= previousStep && (nextStep != previousStep || nextStep == 2),
                        "Urutan perjalanan tidak dapat mundur atau mengulang tiba.");
                require(event.optString("date").compareTo(last.optString("date")) >= 0,
                        "Tanggal perjalanan harus berurutan.");
            }
            date(event.optString("date"));
            require(event.optString("date").compareTo(old.optString("date")) >= 0,
                    "Perjalanan tidak boleh mendahului tanggal DO.");
            NativeRules.require(event.optString("person"), "nama pencatat perjalanan");
            NativeRules.require(event.optString("location"), "lokasi pembaruan manual");
            photos(event, false, WAREHOUSE);
            NativeRules.require(event.optString("note"), "keterangan perjalanan");
            NativeRules.require(updated.optString("reference"), "nomor / dasar DO");
            NativeRules.require(updated.optString("person"), "penanggung jawab DO");
            // At handover the driver is required and the lines are revalidated. For each line, the
            // warehouse ledger balance on the event date must cover the quantity: a balance of 8
            // against 10 shipped fails, and an unknown balance fails too. The stock identity is
            // then frozen as dispatchSnapshot and the DO becomes dispatched. Later steps leave the
            // status dispatched, and progress reads them from the events.
            if (action.equals("handed_over")) {
                NativeRules.require(updated.optString("driver"), "nama pembawa barang");
                validateTransferItems(updated, false);
                JSONArray shipped = rows(updated, "items");
                for (int i = 0; i < shipped.length(); i++) {
                    JSONObject shippedItem = shipped.optJSONObject(i);
                    JSONObject warehouseStock = stock(shippedItem.optString("sourceStockId"),
                            WAREHOUSE, updated);
                    BigDecimal available = NativeStock.ledger(store, warehouseStock, event.optString("date"))
                            .balance();
                    require(available != null, "Saldo gudang belum diketahui. Perbaiki sumber dan stok awal dahulu.");
                    require(available.compareTo(qty(shippedItem, "quantity", false)) >= 0,
                            "Jumlah diserahkan melebihi saldo gudang yang diketahui.");
                    NativeJson.put(shippedItem, "dispatchSnapshot", identity(warehouseStock));
                }
                NativeJson.put(updated, "status", "dispatched");
            } else if (action.equals("prepared")) NativeJson.put(updated, "status", "prepared");
            // The event is stored with a monotonic "at" taken from the DO's last save time and
            // appended to the DO's events.
            JSONObject stored = NativeJson.copy(event);
            NativeJson.put(stored, "at", stamp(old));
            rows(updated, "events").put(stored);
            return commit("transfer", transferId, old, updated, "Tindakan manual: " + action);
        });
    }

    /**
     * Optionally attaches a reviewed cancellation intent. When given, it must have exactly the
     * keys tool, operationId and scopeHash; tool must equal the expected kind, operationId must
     * pass NativeAccountStorage.accountId, and scopeHash must be 64 lowercase hex characters. A
     * copy is stored under assistantSupplyOperation83. A null intent adds nothing.
     */
    private static void reviewedCancellation(JSONObject row, String trustedKind, JSONObject reviewedIntent) {
        if (reviewedIntent == null) return;
        require(reviewedIntent.length() == 3 && reviewedIntent.has("tool")
                        && reviewedIntent.has("operationId") && reviewedIntent.has("scopeHash")
                        && reviewedIntent.optString("tool").equals(trustedKind)
                        && NativeAccountStorage.accountId(reviewedIntent.optString("operationId"))
                        && reviewedIntent.optString("scopeHash").matches("[a-f0-9]{64}"),
                "Identitas pembatalan yang ditinjau belum sah.");
        NativeJson.put(row, "assistantSupplyOperation83", NativeJson.copy(reviewedIntent));
    }

    String cancelTransfer(String site, String id, int expectedRevision, String reason) {
        return cancelTransfer(site, id, expectedRevision, reason, null);
    }

    /**
     * A DO can only be cancelled at the warehouse and before handover, while it is draft or
     * prepared. A reason is required and is used as the history reason.
     */
    String cancelTransfer(String site, String id, int expectedRevision, String reason,
                          JSONObject reviewedIntent) {
        return atomic(() -> {
            JSONObject old = prior(id, expectedRevision, "transfer");
            require(old != null && site.equals(WAREHOUSE)
                            && List.of("draft", "prepared").contains(old.optString("status")),
                    "Pembatalan tersedia sebelum barang diserahkan. Retur barang terkirim belum tersedia.");
            NativeRules.require(reason, "alasan pembatalan DO");
            JSONObject updated = NativeJson.copy(old);
            NativeJson.put(updated, "status", "cancelled");
            reviewedCancellation(updated, "supply.do_cancel", reviewedIntent);
            return commit("transfer", id, old, updated, reason);
        });
    }

    /**
     * Records or corrects a receipt at the destination of a dispatched DO. An exact resend of a
     * stored receipt returns without writing. Attribution is skipped for such a resend so that it
     * still compares equal to the stored receipt.
     */
    String receive(String site, String transferId, int expectedRevision, JSONObject input, String reason) {
        JSONObject submitted = NativeJson.copy(input);
        return atomic(() -> {
            JSONObject persisted = get(transferId);
            require(persisted != null && persisted.optString("targetSite").equals(site)
                            && persisted.optString("status").equals("dispatched"),
                    "Pemeriksaan penerimaan dilakukan di site tujuan setelah penyerahan gudang.");
            JSONObject previous = find(rows(persisted, "receipts"), "id", submitted.optString("id"));
            if (previous == null || !sameAction(previous, submitted))
                attribute(submitted, "receipt", site, previous);
            NativeWork.preserveReferences(store, site, submitted, previous);
            if (previous != null && sameAction(previous, submitted)) return transferId;
            JSONObject old = prior(transferId, expectedRevision, "transfer");
            JSONObject updated = NativeJson.copy(old);
            validateTransferItems(updated, true);
            JSONObject replaced = find(rows(old, "receipts"), "id", submitted.optString("id"));
            NativeRules.require(submitted.optString("id"), "identitas penerimaan");
            // Receipt ids must be unique across all DOs, not just within this one.
            JSONArray everyDo = all("transfer");
            for (int i = 0; i < everyDo.length(); i++) {
                JSONObject sibling = everyDo.optJSONObject(i);
                require(sibling.optString("id").equals(transferId)
                                || find(rows(sibling, "receipts"), "id", submitted.optString("id")) == null,
                        "Identitas penerimaan sudah dipakai DO lain; gunakan catatan yang benar.");
            }
            // A correction keeps the receipt date and the number of lines, and each line keeps its
            // destination stock. The one exception is an old line that had no stock and a quantity
            // of zero, which may now name a stock.
            if (replaced != null) {
                NativeRules.require(reason, "alasan koreksi penerimaan");
                require(submitted.optString("date").equals(replaced.optString("date")),
                        "Koreksi penerimaan mempertahankan tanggal semula.");
                JSONArray oldItems = rows(replaced, "items");
                JSONArray newItems = rows(submitted, "items");
                require(oldItems.length() == newItems.length(),
                        "Koreksi mempertahankan barang penerimaan semula.");
                for (int i = 0; i < newItems.length(); i++) {
                    JSONObject newLine = newItems.optJSONObject(i);
                    JSONObject oldLine = find(oldItems, "itemId", newLine.optString("itemId"));
                    require(oldLine != null && (oldLine.optString("stockId")
                                    .equals(newLine.optString("stockId")) || oldLine.optString("stockId").isBlank()
                                    && qty(oldLine, "quantity", true).signum() == 0),
                            "Koreksi mempertahankan persediaan dan barang semula.");
                }
            }
            // A corrected receipt is excluded from the earlier totals, so its new quantities are
            // checked against what the other receipts leave open.
            validateReceipt(updated, submitted, replaced == null ? "" : replaced.optString("id"), true);
            // The receipt list is rebuilt without the submitted id and the new version is
            // appended, so a correction replaces its predecessor instead of adding to it.
            JSONArray receipts = new JSONArray();
            for (int i = 0; i < rows(updated, "receipts").length(); i++) {
                JSONObject value = rows(updated, "receipts").optJSONObject(i);
                if (!value.optString("id").equals(submitted.optString("id"))) receipts.put(value);
            }
            JSONObject stored = NativeJson.copy(submitted);
            NativeJson.put(stored, "at", stamp(old));
            receipts.put(stored);
            NativeJson.put(updated, "receipts", receipts);
            // The destination site is passed as the acting site, which routes commit to the
            // receiver path.
            return commit("transfer", transferId, old, updated,
                    replaced == null ? "Pemeriksaan penerima dicatat lokal" : reason, site);
        });
    }

    /**
     * Validates one receipt. Its date may not be in the future or before the handover date.
     * Person, reference, confirmation and photos valid for the destination are required. Each line
     * must refer to a distinct DO line and be checked, with one of four conditions. The good
     * quantity may not exceed what remains open. For example, with 10 ordered and 6 already
     * received, 4 remain: matched must be 4, short must be 0 to 3, and different must be 0.
     */
    private void validateReceipt(JSONObject transfer, JSONObject receipt,
                                 String excludedReceiptId, boolean cumulativeLimit) {
        date(receipt.optString("date"));
        JSONObject dispatch = find(rows(transfer, "events"), "status", "handed_over");
        require(dispatch != null && receipt.optString("date").compareTo(dispatch.optString("date")) >= 0,
                "Penerimaan tidak boleh mendahului penyerahan.");
        for (String key : List.of("person", "reference"))
            NativeRules.require(receipt.optString(key), key);
        require(receipt.optBoolean("confirmed"), "Konfirmasikan hasil pemeriksaan penerima.");
        photos(receipt, true, transfer.optString("targetSite"));
        JSONArray receiptItems = rows(receipt, "items");
        require(receiptItems.length() > 0, "Pilih barang yang diperiksa penerima.");
        Set<String> lines = new HashSet<>();
        for (int i = 0; i < receiptItems.length(); i++) {
            JSONObject line = receiptItems.optJSONObject(i);
            JSONObject ordered = find(rows(transfer, "items"), "id", line.optString("itemId"));
            require(ordered != null && lines.add(line.optString("itemId")),
                    "Penerimaan harus mengacu tepat satu baris DO.");
            require(line.optBoolean("checked"), "Centang setiap barang setelah diperiksa langsung.");
            String condition = line.optString("condition");
            require(List.of("matched", "short", "damaged", "different").contains(condition),
                    "Pilih kondisi hasil pemeriksaan.");
            BigDecimal good = qty(line, "quantity", true);
            BigDecimal remaining = qty(ordered, "quantity", false)
                    .subtract(received(transfer, ordered.optString("id"), excludedReceiptId));
            require(good.compareTo(remaining) <= 0, "Jumlah diterima melebihi sisa DO.");
            if (condition.equals("matched")) {
                // Matched always needs a positive quantity. The rules that matched equals the
                // remainder and short stays below it apply only with cumulativeLimit, which
                // receive sets. The ledger projection in transfers clears it.
                require(good.signum() > 0 && (!cumulativeLimit || good.compareTo(remaining) == 0),
                        "Hasil sesuai harus sama dengan sisa DO. Pilih kurang untuk penerimaan sebagian.");
            } else {
                NativeRules.require(line.optString("note"), "keterangan ketidaksesuaian");
                if (condition.equals("short") && cumulativeLimit)
                    require(good.compareTo(remaining) < 0, "Hasil kurang harus lebih kecil dari sisa DO.");
                if (condition.equals("different"))
                    require(good.signum() == 0, "Barang berbeda tidak menambah stok pesanan; isi nol.");
            }
            // A non-matched line with zero quantity may leave the destination stock blank. Every
            // other line must name a stock at the destination whose identity matches the handover
            // snapshot.
            if (good.signum() <= 0 && !condition.equals("matched"))
                require(line.optString("stockId").isBlank() || matches(
                                ordered.optJSONObject("dispatchSnapshot"),
                                identity(stock(line.optString("stockId"), transfer.optString("targetSite"), receipt))),
                        "Persediaan tujuan tidak cocok.");
            else
                require(matches(ordered.optJSONObject("dispatchSnapshot"),
                                identity(stock(line.optString("stockId"), transfer.optString("targetSite"), receipt))),
                        "Pilih persediaan tujuan dengan identitas, kategori dan satuan yang tepat.");
        }
    }

    /**
     * Sums the quantities of every receipt line for one DO line, skipping the receipt with
     * excludedReceiptId. Passing "" skips only receipts whose id is blank.
     */
    static BigDecimal received(JSONObject transfer, String itemId, String excludedReceiptId) {
        BigDecimal total = BigDecimal.ZERO;
        JSONArray receipts = rows(transfer, "receipts");
        for (int i = 0; i < receipts.length(); i++) {
            JSONObject receipt = receipts.optJSONObject(i);
            if (receipt.optString("id").equals(excludedReceiptId)) continue;
            JSONArray lines = rows(receipt, "items");
            for (int j = 0; j < lines.length(); j++) {
                JSONObject line = lines.optJSONObject(j);
                if (line.optString("itemId").equals(itemId)) total = total.add(qty(line, "quantity", true));
            }
        }
        return total;
    }

    /**
     * Derives the delivery state. Statuses other than dispatched are returned as is. For a
     * dispatched DO: received when every line is fully received and no receipt line has a
     * condition other than matched; partial when anything was received or any line has another
     * condition; otherwise arrived if an arrived event exists, else in_transit. For example, lines
     * of 10 and 5 with receipts 10 matched and 2 short give partial.
     */
    static String progress(JSONObject transfer) {
        String status = transfer.optString("status");
        if (!status.equals("dispatched")) return status;
        JSONArray items = rows(transfer, "items");
        boolean complete = true;
        boolean any = false;
        for (int i = 0; i < items.length(); i++) {
            JSONObject line = items.optJSONObject(i);
            BigDecimal good = received(transfer, line.optString("id"), "");
            complete &= good.compareTo(qty(line, "quantity", false)) == 0;
            any |= good.signum() > 0;
        }
        boolean issue = false;
        JSONArray receipts = rows(transfer, "receipts");
        for (int i = 0; i < receipts.length(); i++) {
            JSONArray lines = rows(receipts.optJSONObject(i), "items");
            for (int j = 0; j < lines.length(); j++)
                issue |= !lines.optJSONObject(j).optString("condition").equals("matched");
        }
        if (complete && !issue) return "received";
        if (any || issue) return "partial";
        return find(rows(transfer, "events"), "status", "arrived") != null ? "arrived" : "in_transit";
    }

    /**
     * Display text for a status or a progress value. dispatched and in_transit share one text, and
     * an unknown status is shown as it is.
     */
    static String label(String status) {
        switch (status) {
            case "draft": return "Draf lokal";
            case "recorded": return "Tersimpan lokal";
            case "requested": return "Permintaan siap di perangkat";
            case "prepared": return "Disiapkan";
            case "handed_over": return "Diserahkan kepada pembawa";
            case "dispatched":
            case "in_transit": return "Diserahkan / perjalanan manual";
            case "arrived": return "Dilaporkan tiba — menunggu pemeriksaan";
            case "partial": return "Diterima sebagian / perlu diperiksa";
            case "received": return "Seluruh barang sesuai pemeriksaan";
            case "cancelled": return "Dibatalkan";
            default: return status;
        }
    }

    /**
     * Saves a warehouse stock count. A correction keeps the site and date. Once recorded, a count
     * cannot return to draft, needs a reason, must keep the same lines and stocks, and is refused
     * while a recorded reconciliation still holds an adjust decision for it.
     */
    String saveCount(String site, String id, int expectedRevision, JSONObject input,
                     boolean record, String reason) {
        return atomic(() -> {
            require(site.equals(WAREHOUSE), "Opname gudang dilakukan di Gudang Kantor (Karangan).");
            JSONObject old = prior(id, expectedRevision, "stocktake");
            if (old != null) {
                require(old.optString("site").equals(site)
                                && old.optString("date").equals(input.optString("date")),
                        "Koreksi mempertahankan site dan tanggal opname.");
                if (old.optString("status").equals("recorded")) {
                    NativeRules.require(reason, "alasan koreksi opname");
                    require(record, "Opname tersimpan tidak kembali menjadi draf.");
                    require(!hasActiveAdjustment(id),
                            "Batalkan penyesuaian aktif dengan alasan sebelum mengoreksi hasil hitung.");
                    JSONArray oldItems = rows(old, "items");
                    JSONArray newItems = rows(input, "items");
                    require(oldItems.length() == newItems.length(),
                            "Koreksi mempertahankan baris opname.");
                    for (int i = 0; i < newItems.length(); i++) {
                        JSONObject newItem = newItems.optJSONObject(i);
                        JSONObject oldItem = find(oldItems, "id", newItem.optString("id"));
                        require(oldItem != null && oldItem.optString("stockId")
                                        .equals(newItem.optString("stockId")),
                                "Koreksi mempertahankan barang opname semula.");
                    }
                }
            }
            JSONObject row = NativeJson.copy(input);
            NativeJson.put(row, "site", site);
            NativeJson.put(row, "status", record ? "recorded" : "draft");
            attribute(row, "stocktake", site, old);
            date(row.optString("date"));
            JSONArray items = rows(row, "items");
            // Between 1 and 100 lines are allowed. Recording additionally requires reference,
            // person and at least one valid photo.
            require(items.length() > 0 && items.length() <= 100, "Pilih 1 sampai 100 barang opname.");
            if (record) {
                NativeRules.require(row.optString("reference"), "dasar berita acara opname");
                NativeRules.require(row.optString("person"), "nama petugas hitung");
            }
            photos(row, record);
            Set<String> lines = new HashSet<>();
            Set<String> stocks = new HashSet<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                require(lines.add(text(item, "id")) && !text(item, "id").isBlank()
                                && stocks.add(item.optString("stockId")),
                        "Barang opname hanya dicatat sekali per sesi.");
                JSONObject source = stock(item.optString("stockId"), site, row);
                // Recording freezes, per line, a book proof for the count date, its fingerprint,
                // the stock identity and the book quantity, which is JSON null when unknown. A
                // note is required whenever the physical count differs from the book or the book
                // is unknown. For example, book 12 and physical 10 need a note.
                if (record) {
                    BigDecimal physical = qty(item, "physicalQuantity", true);
                    JSONObject proof = bookProof(source, row.optString("date"));
                    NativeJson.put(item, "bookProof", proof);
                    NativeJson.put(item, "bookFingerprint", NativeJson.fingerprint(proof));
                    NativeJson.put(item, "stockSnapshot", identity(source));
                    Object book = proof.opt("balance");
                    NativeJson.put(item, "bookQuantity", book == null ? JSONObject.NULL : book);
                    // The balance may arrive as a JSON number or string. Going through
                    // String.valueOf lets BigDecimal parse either.
                    if (book == JSONObject.NULL || book == null
                            || physical.compareTo(new BigDecimal(String.valueOf(book))) != 0)
                        NativeRules.require(item.optString("note"), "penjelasan selisih atau buku belum diketahui");
                } else {
                    // Drafts may leave the physical quantity blank. All frozen book fields are
                    // dropped, so a draft never carries a proof that could be out of date.
                    if (!item.optString("physicalQuantity").isBlank()) qty(item, "physicalQuantity", true);
                    for (String key : List.of("bookProof", "bookFingerprint",
                            "bookQuantity", "stockSnapshot")) item.remove(key);
                }
            }
            return commit("stocktake", id, old, row,
                    record ? (old != null && old.optString("status").equals("recorded") ? reason
                            : "Hasil hitung disimpan; saldo tidak berubah otomatis")
                            : "Draf hitung fisik disimpan");
        });
    }

    /**
     * True when some recorded reconciliation for this count contains an adjust decision. Cancelled
     * reconciliations and recount or explained decisions do not count.
     */
    private boolean hasActiveAdjustment(String stocktakeId) {
        JSONArray reviews = all("reconciliation");
        for (int i = 0; i < reviews.length(); i++) {
            JSONObject review = reviews.optJSONObject(i);
            if (!review.optString("stocktakeId").equals(stocktakeId)
                    || !review.optString("status").equals("recorded")) continue;
            JSONArray items = rows(review, "items");
            for (int j = 0; j < items.length(); j++)
                if (items.optJSONObject(j).optString("decision").equals("adjust")) return true;
        }
        return false;
    }

    /**
     * Confirms that the book a count was made against is still the book now. The count-time proof
     * must match the fingerprint stored with the count, and the fresh read must have a known
     * balance.
     */
    static JSONObject reviewBookProof(JSONObject capturedAtCount,
                                      JSONObject freshlyReadBook,
                                      String countedFingerprint) {
        require(capturedAtCount != null
                        && NativeJson.fingerprint(capturedAtCount).equals(countedFingerprint)
                        && freshlyReadBook != null && !freshlyReadBook.isNull("balance") && freshlyReadBook.has("balance"),
                "Acuan buku hasil hitung belum lengkap. Periksa kembali hasil hitung.");
        if (capturedAtCount.optInt("schema") == 2) {
            // Bukti buku terindeks tetap berlaku selama barang dan buku stoknya sama.
            require(NativeSupply.validIndexedProof(capturedAtCount)
                            && NativeSupply.validIndexedProof(freshlyReadBook)
                            && NativeJson.canonical(capturedAtCount.optJSONObject("stock"))
                            .equals(NativeJson.canonical(freshlyReadBook.optJSONObject("stock")))
                            && NativeJson.canonical(capturedAtCount.optJSONObject("stockBook"))
                            .equals(NativeJson.canonical(freshlyReadBook.optJSONObject("stockBook"))),
                    "Sumber buku barang pada tanggal opname berubah. Perbarui dan simpan ulang hasil hitung sebelum penyesuaian.");
            return NativeJson.copy(capturedAtCount);
        }
        // For a ledger-based proof, the fresh book must fingerprint exactly like the counted one,
        // so any movement entered for that date after the count blocks adjustment until the count
        // is saved again. The fresh proof is returned.
        require(NativeJson.fingerprint(freshlyReadBook).equals(countedFingerprint),
                "Sumber buku tanggal opname berubah. Periksa dan simpan ulang hasil hitung sebelum penyesuaian.");
        return freshlyReadBook;
    }

    /**
     * Physical minus book quantity, for example 10 - 12 = -2. It returns null when the book was
     * unknown, which callers treat as needing a decision.
     */
    static BigDecimal difference(JSONObject item) {
        Object book = item.opt("bookQuantity");
        if (book == null || book == JSONObject.NULL) return null;
        return qty(item, "physicalQuantity", true).subtract(new BigDecimal(String.valueOf(book)));
    }

    /**
     * Finds the stock count behind a reconciliation. When the review carries a linked proof for
     * this count, the proof is verified and must describe a recorded stocktake with this id and
     * site. Otherwise the local record is used if its kind and site fit, without checking its
     * status, and null is returned when no usable record exists.
     */
    JSONObject countSource(String site, String stocktakeId, JSONObject linkedProof) {
        JSONObject proof = NativeOperationalSources.proof(linkedProof, "stocktake", stocktakeId);
        if (proof != null) {
            JSONObject verified;
            try { verified = NativeOperationalSources.verifyStoredProof(store, site, proof); }
            catch (Exception error) { throw bad(error.getMessage() == null ? "Acuan hasil hitung belum dapat diperiksa." : error.getMessage()); }
            JSONObject count = verified.optJSONObject("record").optJSONObject("body");
            require(count != null && count.optString("id").equals(stocktakeId)
                            && count.optString("site").equals(site)
                            && count.optString("kind").equals("stocktake")
                            && count.optString("status").equals("recorded"),
                    "Acuan hasil hitung berbeda dari sumber asli.");
            return NativeJson.copy(count);
        }
        JSONObject compatibility = get(stocktakeId);
        return compatibility != null && compatibility.optString("kind").equals("stocktake")
                && compatibility.optString("site").equals(site) ? compatibility : null;
    }

    /**
     * Lists stock counts assigned to the site as accepted sources. Any failure yields an empty
     * list.
     */
    JSONArray acceptedCounts(String site) {
        try { return NativeOperationalSources.listAssigned(store, site, "stocktake"); }
        catch (Exception error) { return new JSONArray(); }
    }

    /**
     * Returns a copy of one accepted count, or fails with guidance to pick it from the team's work
     * first.
     */
    JSONObject acceptedCount(String site, String stocktakeId) {
        JSONArray counts = acceptedCounts(site);
        for (int i = 0; i < counts.length(); i++) {
            JSONObject count = counts.optJSONObject(i);
            if (count.optString("id").equals(stocktakeId)) return NativeJson.copy(count);
        }
        throw bad("Hasil hitung tim belum tersimpan sebagai acuan. Buka Pekerjaan dari tim lalu pilih hasil hitung yang diperlukan.");
    }

    /**
     * Every count line's current stock identity must still equal the snapshot frozen at count
     * time. A line whose stock the resolver did not return fails inside identity.
     */
    private void bindCountStocks(String site, JSONObject review,
                                  JSONObject count, JSONObject old) {
        Map<String, JSONObject> stocks =
                NativeWork.resolveCountStocks(store, site, review, old);
        JSONArray lines = rows(count, "items");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            require(NativeJson.canonical(identity(stocks.get(line.optString("stockId"))))
                            .equals(NativeJson.canonical(line.optJSONObject("stockSnapshot"))),
                    "Identitas barang hasil hitung berbeda dari acuan persediaan. Periksa atau perbarui hasil hitung terlebih dahulu.");
        }
    }

    /**
     * Attaches a verified count source to a review: the count id, a snapshot and its fingerprint.
     * It also copies the count's sharedReferenceProofs when the review has none, then binds
     * stocks. Rule failures keep their message, and any other failure becomes a generic one.
     */
    void selectCount(String site, JSONObject review, JSONObject proof) {
        try {
            JSONObject verified = NativeOperationalSources.verifyStoredProof(store, site, proof);
            require(verified.optString("kind").equals("stocktake"), "Pilih sumber hasil hitung gudang.");
            NativeOperationalSources.select(store, site, review, verified);
            JSONObject count =
                    verified.optJSONObject("record").optJSONObject("body");
            NativeJson.put(review, "stocktakeId", verified.optString("id"));
            NativeJson.put(review, "sourceSnapshot", NativeJson.copy(count));
            NativeJson.put(review, "sourceFingerprint", NativeJson.fingerprint(count));
            if (!review.has("sharedReferenceProofs")
                    && count.has("sharedReferenceProofs"))
                NativeJson.put(review, "sharedReferenceProofs",
                        NativeJson.copy(count).optJSONArray("sharedReferenceProofs"));
            bindCountStocks(site, review, count, null);
        } catch (IllegalArgumentException error) { throw error; }
        catch (Exception ignored) {
            throw bad("Acuan hasil hitung belum dapat dipilih.");
        }
    }

    /**
     * Records the reconciliation of one count. Its id is derived from the count id, so each count
     * has one reconciliation, which later saves revise. The count must be recorded and at the
     * expected revision, and a previous recorded version may not still hold an adjust decision.
     */
    String reconcile(String site, String stocktakeId, int countRevision,
                     int expectedReviewRevision, JSONObject input) {
        return atomic(() -> {
            require(site.equals(WAREHOUSE), "Pemeriksaan opname dilakukan di Gudang Kantor (Karangan).");
            String reviewId = "reconcile:" + stocktakeId;
            JSONObject old = prior(reviewId, expectedReviewRevision, "reconciliation");
            JSONObject submitted = NativeJson.copy(input);
            NativeJson.put(submitted, "stocktakeId", stocktakeId);
            NativeJson.put(submitted, "kind", "reconciliation");
            NativeJson.put(submitted, "status", "recorded");
            try { NativeOperationalSources.preserve(store, site, submitted, old); }
            catch (Exception error) { throw bad(error.getMessage()); }
            JSONObject count = countSource(site, stocktakeId, submitted);
            require(count != null && count.optString("status").equals("recorded")
                            && count.optInt("revision") == countRevision,
                    "Pilih hasil hitung tersimpan terbaru.");
            if (old != null && old.optString("status").equals("recorded")) {
                JSONArray oldItems = rows(old, "items");
                for (int i = 0; i < oldItems.length(); i++)
                    require(!oldItems.optJSONObject(i).optString("decision").equals("adjust"),
                            "Batalkan keputusan penyesuaian aktif sebelum membuat pemeriksaan pengganti.");
            }
            JSONObject review = NativeJson.copy(submitted);
            NativeJson.put(review, "site", site);
            attribute(review, "reconciliation", site, old);
            NativeJson.put(review, "status", "recorded");
            NativeJson.put(review, "stocktakeId", stocktakeId);
            // The count snapshot and its fingerprint are stored so that evaluate and summary can
            // later detect that the count changed after the decision.
            NativeJson.put(review, "sourceSnapshot", count);
            if (!review.has("sharedReferenceProofs")
                    && count.has("sharedReferenceProofs"))
                NativeJson.put(review, "sharedReferenceProofs",
                        NativeJson.copy(count).optJSONArray("sharedReferenceProofs"));
            NativeJson.put(review, "sourceFingerprint", NativeJson.fingerprint(count));
            bindCountStocks(site, review, count, old);
            date(review.optString("date"));
            // The review date may not be earlier than the count date or the previous decision's
            // date.
            require(review.optString("date").compareTo(count.optString("date")) >= 0
                            && (old == null || review.optString("date").compareTo(old.optString("date")) >= 0),
                    "Tanggal pemeriksaan tidak boleh mendahului opname atau keputusan sebelumnya.");
            for (String key : List.of("reviewer", "reference", "reason")) NativeRules.require(review.optString(key), key);
            require(review.optBoolean("confirmed"), "Ceklis konfirmasi keputusan setelah memeriksa bukti.");
            photos(review, false);
            JSONArray decisions = rows(review, "items");
            JSONArray countItems = rows(count, "items");
            Set<String> seen = new HashSet<>();
            int mismatches = 0;
            // Lines needing a decision are those with an unknown book or a non-zero difference,
            // and decisions must cover exactly these. For example, A (book 5, physical 5), B (book
            // 3, physical 1) and C (book unknown) need decisions for B and C only, and C cannot be
            // adjusted.
            for (int i = 0; i < countItems.length(); i++) {
                BigDecimal diff = difference(countItems.optJSONObject(i));
                if (diff == null || diff.signum() != 0) mismatches++;
            }
            require(decisions.length() == mismatches,
                    "Keputusan wajib mencakup setiap selisih atau buku tidak diketahui, tanpa baris cocok tambahan.");
            for (int i = 0; i < decisions.length(); i++) {
                JSONObject decision = decisions.optJSONObject(i);
                JSONObject line = find(countItems, "id", decision.optString("itemId"));
                require(line != null && seen.add(decision.optString("itemId"))
                                && line.optString("stockId").equals(decision.optString("stockId")),
                        "Keputusan harus terikat pada satu baris opname.");
                BigDecimal diff = difference(line);
                require(diff == null || diff.signum() != 0,
                        "Baris cocok cukup diverifikasi tanpa penyesuaian.");
                String choice = decision.optString("decision");
                require(List.of("adjust", "recount", "explained").contains(choice),
                        "Pilih penyesuaian, hitung ulang atau penjelasan.");
                NativeRules.require(decision.optString("reason"), "alasan keputusan barang");
                NativeJson.put(decision, "difference", diff == null ? JSONObject.NULL
                        : decimal(diff));
                // A client-supplied proof is discarded. Only adjust decisions get one, read again
                // now for the count date and checked by reviewBookProof.
                decision.remove("bookProof");
                if (choice.equals("adjust")) {
                    require(diff != null, "Buku tidak diketahui tidak dapat menjadi nol atau stok awal.");
                    JSONObject capturedAtReview = bookProof(
                            stock(decision.optString("stockId"), site, review),
                            count.optString("date"));
                    NativeJson.put(decision, "bookProof",
                            reviewBookProof(line.optJSONObject("bookProof"),
                                    capturedAtReview, line.optString("bookFingerprint")));
                }
            }
            return commit("reconciliation", reviewId, old, review,
                    old == null ? "Keputusan pemeriksaan dicatat" : review.optString("reason"));
        });
    }

    /**
     * Cancellation without a reviewed intent.
     */
    String cancelReconciliation(String site, String id, int expectedRevision,
                                String effectiveDate, String reason) {
        return cancelReconciliation(site, id, expectedRevision, effectiveDate, reason, null);
    }

    /**
     * Cancels a recorded reconciliation from an effective date, which may not be in the future or
     * before the decision date. atDate selects versions by effectiveDate, so adjustments keep
     * applying to ledger dates before the cancellation takes effect.
     */
    String cancelReconciliation(String site, String id, int expectedRevision,
                                String effectiveDate, String reason, JSONObject reviewedIntent) {
        return atomic(() -> {
            require(site.equals(WAREHOUSE), "Buka Gudang Kantor untuk membatalkan keputusan.");
            JSONObject old = prior(id, expectedRevision, "reconciliation");
            require(old != null && old.optString("status").equals("recorded"),
                    "Hanya keputusan aktif yang dapat dibatalkan.");
            NativeRules.require(reason, "alasan pembatalan keputusan");
            date(effectiveDate);
            require(effectiveDate.compareTo(old.optString("date")) >= 0,
                    "Pembatalan tidak boleh mendahului keputusan.");
            JSONObject updated = NativeJson.copy(old);
            NativeJson.put(updated, "status", "cancelled");
            NativeJson.put(updated, "effectiveDate", effectiveDate);
            NativeJson.put(updated, "cancellationReason", reason);
            reviewedCancellation(updated, "supply.reconcile_cancel", reviewedIntent);
            return commit("reconciliation", id, old, updated, reason);
        });
    }

    /**
     * Reduces a movement record to the fields that affect the book, with the quantity normalised,
     * so that proof entries compare equal regardless of unrelated edits to the movement.
     */
    private static JSONObject movementMeaning(JSONObject movement) {
        JSONObject body = movement.optJSONObject("body");
        return obj("id", movement.optString("id"), "kind", "movement",
                "status", movement.optString("status"), "site", movement.optString("site"),
                "stockId", body.optString("stockId"), "movementKind",
                body.optString("movementKind"), "date", body.optString("date"),
                "quantity", decimal(qty(body, "quantity", true)), "unitId", body.optString("unitId"),
                "sourceActivityId", body.optString("sourceActivityId"), "sourceFingerprint",
                body.optString("sourceFingerprint"));
    }

    /**
     * Captures the book for a stock on a date. When a server-accepted book exists, no local
     * changes may be pending. Its authority proof is moved out of the stock book into the proof,
     * the five totals are copied to the top level, and the result must pass validIndexedProof with
     * no ledger issue.
     */
    JSONObject bookProof(JSONObject stock, String date) {
        NativeStock.Ledger ledger = NativeStock.ledger(store, stock, date);
        if (ledger.acceptedBook != null) {
            require(ledger.pendingCount == 0,
                    "Kirim perubahan & perbarui buku sebelum menyimpan hasil hitung. Isian dan foto tetap dapat disimpan sebagai draf.");
            JSONObject stockBook = NativeJson.copy(ledger.stockBook);
            JSONObject authority = stockBook.optJSONObject("authorityProof");
            require(authority != null, "Perbarui buku stok dari server sebelum menyimpan hasil hitung. Draf tetap tersedia.");
            stockBook.remove("authorityProof");
            JSONObject proof = obj(
                    "schema", 2,
                    "source", "accepted-resource-index",
                    "date", date,
                    "stock", identity(stock),
                    "stockBook", stockBook,
                    "authorityProof", NativeJson.copy(authority)
            );
            for (String field : List.of("opening", "incoming", "issued",
                    "adjustment", "balance")) NativeJson.put(proof, field, stockBook.opt(field));
            require(validIndexedProof(proof),
                    "Dasar buku stok belum sah. Perbarui buku sebelum menyimpan hasil hitung.");
            require(ledger.issue.isBlank(), ledger.issue);
            return proof;
        }
        // Without an accepted book, the proof lists every ledger entry in canonical form, with
        // movements reduced by movementMeaning. Sorting the canonical strings makes the
        // fingerprint independent of entry order. Opening and balance are JSON null when unknown.
        ArrayList<String> parts = new ArrayList<>();
        for (int i = 0; i < ledger.entries.length(); i++) {
            JSONObject entry = ledger.entries.optJSONObject(i);
            parts.add(NativeJson.canonical(entry.optString("kind").equals("movement")
                    ? movementMeaning(entry) : NativeJson.copy(entry)));
        }
        Collections.sort(parts);
        JSONArray fixedEntries = new JSONArray();
        for (String part : parts) fixedEntries.put(parse(part));
        return obj("date", date, "stock", identity(stock),
                "opening", ledger.opening == null ? JSONObject.NULL : decimal(ledger.opening),
                "incoming", decimal(ledger.incoming), "issued", decimal(ledger.issued),
                "adjustment", decimal(ledger.adjustment),
                "balance", ledger.balance() == null ? JSONObject.NULL : decimal(ledger.balance()),
                "issue", ledger.issue, "entries", fixedEntries);
    }

    /**
     * Returns the version of a record that applies on a date: among the current version and every
     * history version whose effectiveDate, or date if it has none, is not after the date, the one
     * with the latest "at". For example, a decision dated the 5th and cancelled effective the 10th
     * resolves to the decision on the 7th and to the cancellation on the 12th. It returns null
     * when no version applies yet.
     */
    private JSONObject atDate(JSONObject persisted, String date) {
        ArrayList<JSONObject> versions = new ArrayList<>();
        versions.add(persisted);
        JSONArray old = history(persisted.optString("id"));
        for (int i = 0; i < old.length(); i++) versions.add(old.optJSONObject(i).optJSONObject("record"));
        JSONObject best = null;
        for (JSONObject version : versions) {
            if (version.optString("effectiveDate", version.optString("date")).compareTo(date) > 0)
                continue;
            if (best == null || Instant.parse(version.optString("at"))
                    .isAfter(Instant.parse(best.optString("at")))) best = version;
        }
        return best;
    }

    /**
     * Result of deriving stock effects. rows holds effect entries. invalid maps a stock id to the
     * message explaining why its effects could not be derived; a later failure for the same stock
     * replaces the earlier message.
     */
    private static final class Effects {
        final JSONArray rows = new JSONArray();
        final Map<String, String> invalid = new HashMap<>();
    }

    private Effects transfers(String date) {
        return transfers(date, all("transfer"));
    }

    /**
     * Derives effects from DOs with status dispatched that were handed over on or before the date.
     * Each line gives an issue at the warehouse on the handover date, and each positive receipt
     * line dated on or before the date gives a receipt at the destination. Ids are built from the
     * DO, receipt and line ids, so proofs can find the same entry again.
     */
    private Effects transfers(String date, JSONArray records) {
        Effects result = new Effects();
        for (int t = 0; t < records.length(); t++) {
            JSONObject transfer = records.optJSONObject(t);
            if (!transfer.optString("status").equals("dispatched")) continue;
            JSONObject dispatched = find(rows(transfer, "events"), "status", "handed_over");
            if (dispatched == null || dispatched.optString("date").compareTo(date) > 0) continue;
            // Effects are gathered in a temporary array and published only if the whole DO
            // validates. Any failure drops all of that DO's effects and marks its warehouse
            // stocks, and the destination stocks of its dated receipts, as invalid.
            JSONArray temporary = new JSONArray();
            try {
                validateTransferItems(transfer, true);
                JSONArray lines = rows(transfer, "items");
                for (int i = 0; i < lines.length(); i++) {
                    JSONObject line = lines.optJSONObject(i);
                    temporary.put(obj("id", "transfer:" + transfer.optString("id")
                                    + ":" + line.optString("id"),
                            "kind", "supply-issue", "transferId", transfer.optString("id"),
                            "itemId", line.optString("id"), "site", WAREHOUSE,
                            "stockId", line.optString("sourceStockId"),
                            "date", dispatched.optString("date"),
                            "quantity", decimal(qty(line, "quantity", false)),
                            "identity", line.optJSONObject("dispatchSnapshot")));
                }
                JSONArray receipts = rows(transfer, "receipts");
                JSONArray datedReceipts = new JSONArray();
                for (int i = 0; i < receipts.length(); i++)
                    if (receipts.optJSONObject(i).optString("date").compareTo(date) <= 0)
                        datedReceipts.put(receipts.optJSONObject(i));
                // Receipts are checked against a copy holding only receipts dated on or before the
                // date, without the cumulative limits, and each receipt is excluded from its own
                // remainder.
                JSONObject projected = NativeJson.copy(transfer);
                NativeJson.put(projected, "receipts", datedReceipts);
                for (int i = 0; i < datedReceipts.length(); i++) {
                    JSONObject receipt = datedReceipts.optJSONObject(i);
                    validateReceipt(projected, receipt, receipt.optString("id"), false);
                    JSONArray formLines = rows(receipt, "items");
                    for (int j = 0; j < formLines.length(); j++) {
                        JSONObject line = formLines.optJSONObject(j);
                        if (qty(line, "quantity", true).signum() > 0)
                            temporary.put(obj("id",
                                    "receipt:" + transfer.optString("id") + ":"
                                            + receipt.optString("id") + ":" + line.optString("itemId"),
                                    "kind", "supply-receipt", "transferId", transfer.optString("id"),
                                    "receiptId", receipt.optString("id"), "itemId", line.optString("itemId"),
                                    "site", transfer.optString("targetSite"),
                                    "stockId", line.optString("stockId"), "date", receipt.optString("date"),
                                    "quantity", decimal(qty(line, "quantity", false)),
                                    "identity", identity(stock(line.optString("stockId"),
                                            transfer.optString("targetSite"), receipt))));
                    }
                }
                for (int i = 0; i < temporary.length(); i++) result.rows.put(temporary.optJSONObject(i));
            } catch (RuntimeException error) {
                JSONArray issueLines = transfer.optJSONArray("items");
                if (issueLines != null) for (int i = 0; i < issueLines.length(); i++)
                    result.invalid.put(issueLines.optJSONObject(i).optString("sourceStockId"),
                            error.getMessage());
                JSONArray formReceipts = transfer.optJSONArray("receipts");
                if (formReceipts != null) for (int i = 0; i < formReceipts.length(); i++) {
                    JSONObject receipt = formReceipts.optJSONObject(i);
                    if (receipt.optString("date").compareTo(date) > 0) continue;
                    JSONArray formLines = receipt.optJSONArray("items");
                    if (formLines != null) for (int j = 0; j < formLines.length(); j++)
                        result.invalid.put(formLines.optJSONObject(j).optString("stockId"),
                                error.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Checks that a stored book proof still matches current data. Indexed proofs use
     * validIndexedProof. Otherwise the stock identity must be unchanged, and every listed movement
     * must still exist with the same meaning and pass NativeStock.prepare. Every adjustment entry
     * must equal what re-evaluating its review yields now, and every other entry must equal the
     * freshly derived DO effect with the same id.
     */
    private boolean validProof(JSONObject proof, Effects transferEffects,
                               Map<String, JSONObject> reconciliations,
                               Map<String, Effects> memo, Set<String> active) {
        if (proof == null) return false;
        if (proof.optInt("schema") == 2) return validIndexedProof(proof);
        JSONObject stock = store.get(proof.optJSONObject("stock").optString("id"));
        if (stock == null || !NativeJson.canonical(identity(stock))
                .equals(NativeJson.canonical(proof.optJSONObject("stock")))) return false;
        JSONArray entries = proof.optJSONArray("entries");
        if (entries == null) return false;
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            String kind = entry.optString("kind");
            if (kind.equals("movement")) {
                JSONObject movement = store.get(entry.optString("id"));
                if (movement == null || !NativeJson.canonical(movementMeaning(movement))
                        .equals(NativeJson.canonical(entry))) return false;
                try { NativeStock.prepare(store, movement.optString("site"), movement.optString("id"),
                        movement.optJSONObject("body"), movement, false); }
                catch (Exception error) { return false; }
                continue;
            }
            if (kind.equals("supply-adjustment")) {
                JSONObject review = reconciliations.get(entry.optString("reconciliationId"));
                if (review == null) return false;
                JSONObject fresh = find(evaluate(review, transferEffects,
                        reconciliations, memo, active).rows, "id", entry.optString("id"));
                if (fresh == null || !NativeJson.canonical(fresh)
                        .equals(NativeJson.canonical(entry))) return false;
                continue;
            }
            JSONObject fresh = find(transferEffects.rows, "id", entry.optString("id"));
            if (fresh == null || !NativeJson.canonical(fresh)
                    .equals(NativeJson.canonical(entry))) return false;
        }
        return true;
    }

    /**
     * Derives adjustment effects for one reconciliation version, reusing results from memo. A
     * version that is not recorded yields nothing. The active set detects reviews whose proofs
     * lead back to themselves. The count behind the review must still match its fingerprint, and
     * each adjust decision's proof must still be valid. Each adjust decision becomes one row whose
     * quantity is the stored difference, dated on the review date.
     */
    private Effects evaluate(JSONObject review, Effects transferEffects,
                             Map<String, JSONObject> reconciliations,
                             Map<String, Effects> memo, Set<String> active) {
        String reviewId = review.optString("id");
        if (memo.containsKey(reviewId)) return memo.get(reviewId);
        Effects result = new Effects();
        if (!review.optString("status").equals("recorded")) return result;
        JSONArray decisions = rows(review, "items");
        try {
            require(active.add(reviewId), "Acuan penyesuaian berputar.");
            JSONObject source = countSource(review.optString("site"),
                    review.optString("stocktakeId"), review);
            require(source != null && NativeJson.fingerprint(source)
                            .equals(review.optString("sourceFingerprint")),
                    "Hasil hitung sumber berubah. Batalkan dan periksa penyesuaian.");
            for (int i = 0; i < decisions.length(); i++) {
                JSONObject decision = decisions.optJSONObject(i);
                if (!decision.optString("decision").equals("adjust")) continue;
                JSONObject basis = decision.optJSONObject("bookProof");
                require(validProof(basis, transferEffects, reconciliations, memo, active),
                        "Sumber stok dasar penyesuaian berubah atau dibatalkan. Periksa keputusan kembali.");
                BigDecimal quantity = new BigDecimal(decision.optString("difference"));
                // The fingerprint includes the review's save time and the full decision line, so
                // any re-save gives the row a new fingerprint even when its quantity stays the
                // same.
                result.rows.put(obj("id", "adjustment:" + reviewId + ":" + decision.optString("itemId"),
                        "kind", "supply-adjustment", "reconciliationId", reviewId,
                        "stocktakeId", review.optString("stocktakeId"), "itemId", decision.optString("itemId"),
                        "site", review.optString("site"), "stockId", decision.optString("stockId"),
                        "date", review.optString("date"), "quantity", decimal(quantity),
                        "fingerprint", NativeJson.fingerprint(obj(
                                "source", review.optString("sourceFingerprint"),
                                "review", review.optString("at"), "line", decision))));
            }
        } catch (RuntimeException error) {
            // On any failure the review contributes no rows at all, and every stock it would
            // adjust is marked invalid with the message.
            for (int i = 0; i < decisions.length(); i++) {
                JSONObject decision = decisions.optJSONObject(i);
                if (decision.optString("decision").equals("adjust"))
                    result.invalid.put(decision.optString("stockId"), error.getMessage());
            }
            while (result.rows.length() > 0) result.rows.remove(result.rows.length() - 1);
        } finally {
            active.remove(reviewId);
        }
        memo.put(reviewId, result);
        return result;
    }

    /**
     * Wraps a supply record in the row shape passed to NativeResourceBook.accepted and
     * NativeReconciliation, tagged with source type supply.
     */
    private static JSONObject sourceRow(JSONObject body) {
        return obj("id", body.optString("id"), "kind", body.optString("kind"),
                "site", body.optString("site"), "status", body.optString("status"),
                "revision", body.optInt("revision"), "updatedAt", body.optString("at"),
                "body", body, "sourceType", "supply");
    }

    /**
     * True when a record concerns the stock: one of its item lines names the stock, as
     * sourceStockId or stockId, at the record's origin site, or one of its receipt lines names it
     * at the record's destination site.
     */
    private static boolean touches(JSONObject body, JSONObject stock) {
        String id = stock.optString("id");
        String site = stock.optString("site");
        JSONArray requestItems = body.optJSONArray("items");
        for (int i = 0; requestItems != null && i < requestItems.length(); i++) {
            JSONObject item = requestItems.optJSONObject(i);
            if (item != null && site.equals(body.optString("site")) && (id.equals(item.optString("sourceStockId"))
                    || id.equals(item.optString("stockId")))) return true;
        }
        JSONArray receipts = body.optJSONArray("receipts");
        for (int i = 0; receipts != null && i < receipts.length(); i++) {
            JSONArray lines = receipts.optJSONObject(i).optJSONArray("items");
            for (int j = 0; lines != null && j < lines.length(); j++)
                if (site.equals(body.optString("targetSite"))
                        && id.equals(lines.optJSONObject(j).optString("stockId"))) return true;
        }
        return false;
    }

    /**
     * Adds an effect's quantity, times multiplier, to the matching ledger total. An unknown kind
     * fails.
     */
    private static void applyEffect(NativeStock.Ledger ledger, JSONObject effect, int multiplier) {
        BigDecimal quantity = new BigDecimal(effect.optString("quantity"))
                .multiply(BigDecimal.valueOf(multiplier));
        switch (effect.optString("kind")) {
            case "supply-issue": ledger.issued = ledger.issued.add(quantity); break;
            case "supply-receipt": ledger.incoming = ledger.incoming.add(quantity); break;
            case "supply-adjustment": ledger.adjustment = ledger.adjustment.add(quantity); break;
            default: throw bad("Efek stok belum dikenal.");
        }
    }

    /**
     * Extends a server-accepted ledger with local DOs and reconciliations that touch the stock but
     * are not yet accepted, using the records visible on the date. Each one counts as pending. A
     * record for which the server already holds an accepted head only sets an issue, because its
     * local version differs from that head. Other records have their effects derived and applied,
     * with the all-DO effects computed only once and only when a reconciliation needs them.
     */
    static void extendAcceptedLedger(NativeStore store, JSONObject stock, String date,
                                     NativeStock.Ledger ledger, JSONObject accepted) {
        NativeSupply supply = new NativeSupply(store);
        JSONArray records = sourceRows(store, stock.optString("site"), date);
        Map<String, JSONObject> reviews = new LinkedHashMap<>();
        for (int i = 0; i < records.length(); i++) {
            JSONObject source = records.optJSONObject(i);
            if (source.optString("kind").equals("reconciliation"))
                reviews.put(source.optString("id"), source);
        }
        Map<String, Effects> memo = new HashMap<>();
        Effects transferEffects = null;
        for (int i = 0; i < records.length(); i++) {
            JSONObject source = records.optJSONObject(i);
            String kind = source.optString("kind");
            if (!List.of("transfer", "reconciliation").contains(kind) || !touches(source, stock)
                    || NativeResourceBook.accepted(accepted, "supply", sourceRow(source))) continue;
            ledger.pendingCount++;
            if (NativeStock.hasAcceptedHead(accepted, "supply", kind, source.optString("id"))) {
                ledger.issue = "Perubahan DO atau penyesuaian belum terselaraskan. Kirim perubahan & perbarui buku.";
                continue;
            }
            Effects effects;
            if (kind.equals("transfer")) effects = supply.transfers(date, new JSONArray().put(source));
            else {
                if (transferEffects == null) transferEffects = supply.transfers(date);
                effects = supply.evaluate(source, transferEffects, reviews, memo, new HashSet<>());
            }
            // If the stock is marked invalid in these effects, only the issue is set and none of
            // the rows are applied.
            if (effects.invalid.containsKey(stock.optString("id")))
                ledger.issue = effects.invalid.get(stock.optString("id"));
            else for (int row = 0; row < effects.rows.length(); row++) {
                JSONObject effect = effects.rows.optJSONObject(row);
                if (effect.optString("stockId").equals(stock.optString("id"))
                        && effect.optString("site").equals(stock.optString("site"))) {
                    applyEffect(ledger, effect, 1);
                    ledger.entries.put(effect);
                }
            }
        }
    }

    /**
     * Structural check of an indexed book proof. Schema and source must match. The stock, stock
     * book and authority must be present and agree on stock id, site and date, and the stock book
     * must not contain its own authority. The authority's stockRowHash must equal
     * NativeOffice.hash of the stock book, and the signature must have the form hmac-sha256:
     * followed by 64 hex digits. Actor and project must be set and the QA flags must agree. Any
     * exception counts as invalid.
     */
    static boolean validIndexedProof(JSONObject proof) {
        try {
            if (proof == null || proof.optInt("schema") != 2
                    || !proof.optString("source").equals("accepted-resource-index")) return false;
            JSONObject stock = proof.optJSONObject("stock");
            JSONObject stockBook = proof.optJSONObject("stockBook");
            JSONObject authority = proof.optJSONObject("authorityProof");
            if (stock == null || stockBook == null || authority == null || stockBook.has("authorityProof")
                    || !NativeRules.validDate(proof.optString("date"))
                    || !authority.optString("asOf").equals(proof.optString("date"))
                    || !stock.optString("id").equals(stockBook.optString("stockId"))
                    || !stock.optString("id").equals(authority.optString("stockId"))
                    || !stock.optString("site").equals(stockBook.optString("site"))
                    || !stock.optString("site").equals(authority.optString("site"))
                    || authority.optInt("schema") != 1 || !authority.optString("source").equals("accepted-resource-index")
                    || !authority.optString("stockRowHash").equals(NativeOffice.hash(stockBook))
                    || !authority.optString("signature").matches("hmac-sha256:[a-f0-9]{64}")
                    || authority.optString("actorId").isBlank() || authority.optString("projectId").isBlank()
                    || stockBook.optBoolean("isQA") != authority.optBoolean("isQA")) return false;
            Instant.parse(authority.optString("generatedAt"));
            // Each of the five totals must be present in both the proof and the stock book, and
            // either be JSON null in both or be numerically equal, so 5 and "5.00" match.
            for (String field : List.of("balance", "opening", "incoming", "issued", "adjustment")) {
                Object indexed = proof.opt(field);
                Object authoritative = stockBook.opt(field);
                if (indexed == null || authoritative == null) return false;
                if (indexed == JSONObject.NULL || authoritative == JSONObject.NULL) {
                    if (indexed != authoritative) return false;
                    continue;
                }
                if (new BigDecimal(String.valueOf(indexed))
                        .compareTo(new BigDecimal(String.valueOf(authoritative))) != 0) return false;
            }
            return true;
        } catch (Exception ignored) { return false; }
    }

    /**
     * Extends a purely local ledger with every supply effect up to the date: all DO effects, plus
     * the adjustments of every reconciliation version in force on that date, evaluated with a
     * shared memo. Effects for the stock at its site are added. An invalid mark sets the ledger
     * issue, and the last one found wins.
     */
    static void extendLedger(NativeStore store, JSONObject stock, String date,
                             NativeStock.Ledger ledger) {
        NativeSupply supply = new NativeSupply(store);
        Effects transferEffects = supply.transfers(date);
        Map<String, JSONObject> reviews = new LinkedHashMap<>();
        JSONArray persisted = supply.all("reconciliation");
        for (int i = 0; i < persisted.length(); i++) {
            JSONObject review = supply.atDate(persisted.optJSONObject(i), date);
            if (review != null) reviews.put(review.optString("id"), review);
        }
        Map<String, Effects> memo = new HashMap<>();
        ArrayList<Effects> allEffects = new ArrayList<>();
        allEffects.add(transferEffects);
        for (JSONObject review : reviews.values())
            allEffects.add(supply.evaluate(review, transferEffects, reviews, memo, new HashSet<>()));
        for (Effects effects : allEffects) {
            if (effects.invalid.containsKey(stock.optString("id")))
                ledger.issue = effects.invalid.get(stock.optString("id"));
            for (int i = 0; i < effects.rows.length(); i++) {
                JSONObject effect = effects.rows.optJSONObject(i);
                if (!effect.optString("stockId").equals(stock.optString("id"))
                        || !effect.optString("site").equals(stock.optString("site"))) continue;
                BigDecimal quantity = new BigDecimal(effect.optString("quantity"));
                switch (effect.optString("kind")) {
                    case "supply-issue": ledger.issued = ledger.issued.add(quantity); break;
                    case "supply-receipt": ledger.incoming = ledger.incoming.add(quantity); break;
                    case "supply-adjustment": ledger.adjustment = ledger.adjustment.add(quantity); break;
                    default: throw bad("Efek stok belum dikenal.");
                }
                ledger.entries.put(effect);
            }
        }
    }

    /**
     * Builds dashboard counters for a site, counting only records dated on or before today. A
     * non-draft request without its derived DO counts as pending. DOs are counted in total and by
     * progress, with cancelled ones counted in the total only. Drafts count only when the site is
     * the origin, because list also returns DOs addressed to the site.
     */
    static JSONObject summary(NativeStore store, String site, String today) {
        NativeSupply supply = new NativeSupply(store);
        JSONObject out = obj("requestsPending", 0, "transfersTotal", 0, "prepared", 0,
                "inTransit", 0, "arrived", 0, "partial", 0, "received", 0,
                "receiptIssues", 0, "countsPending", 0, "reconciliationsActive", 0,
                "drafts", 0, "workingCopies", 0);
        JSONArray requests = supply.list("request", site);
        for (int i = 0; i < requests.length(); i++) {
            JSONObject request = requests.optJSONObject(i);
            if (request.optString("date").compareTo(today) > 0) continue;
            if (request.optString("status").equals("draft")) {
                if (request.optString("site").equals(site)) bump(out, "drafts");
            } else if (supply.get("request-do:" + request.optString("id")) == null)
                bump(out, "requestsPending");
        }
        JSONArray transfers = supply.list("transfer", site);
        for (int transferIndex = 0; transferIndex < transfers.length(); transferIndex++) {
            JSONObject transfer = transfers.optJSONObject(transferIndex);
            if (transfer.optString("date").compareTo(today) > 0) continue;
            bump(out, "transfersTotal");
            switch (progress(transfer)) {
                case "draft":
                    if (transfer.optString("site").equals(site)) bump(out, "drafts");
                    break;
                case "prepared":
                    bump(out, "prepared");
                    break;
                case "in_transit":
                case "arrived":
                    bump(out, progress(transfer).equals("arrived") ? "arrived" : "inTransit");
                    break;
                case "partial":
                    bump(out, "partial");
                    break;
                case "received":
                    bump(out, "received");
                    break;
            }
            boolean receiptIssue = false;
            JSONArray receipts = rows(transfer, "receipts");
            for (int receiptIndex = 0; receiptIndex < receipts.length(); receiptIndex++) {
                JSONArray lines = rows(receipts.optJSONObject(receiptIndex), "items");
                for (int line = 0; line < lines.length(); line++)
                    receiptIssue |= !lines.optJSONObject(line).optString("condition").equals("matched");
            }
            // A DO counts once toward receipt issues when any receipt line has a condition other
            // than matched.
            if (receiptIssue) bump(out, "receiptIssues");
        }
        JSONArray counts = supply.list("stocktake", site);
        for (int countIndex = 0; countIndex < counts.length(); countIndex++) {
            JSONObject count = counts.optJSONObject(countIndex);
            if (count.optString("date").compareTo(today) > 0) continue;
            if (count.optString("status").equals("draft")) { bump(out, "drafts"); continue; }
            JSONObject review = supply.get("reconcile:" + count.optString("id"));
            // A recorded count stays pending until a recorded reconciliation exists whose
            // fingerprint still matches the count and which has no recount decisions.
            boolean countPending = review == null || !review.optString("status").equals("recorded")
                    || !review.optString("sourceFingerprint").equals(NativeJson.fingerprint(count));
            if (review != null && review.optString("status").equals("recorded")) {
                JSONArray decisions = rows(review, "items");
                for (int i = 0; i < decisions.length(); i++)
                    countPending |= decisions.optJSONObject(i).optString("decision").equals("recount");
            }
            if (countPending) bump(out, "countsPending");
        }
        JSONArray reviews = supply.list("reconciliation", site);
        for (int i = 0; i < reviews.length(); i++) {
            if (reviews.optJSONObject(i).optString("status").equals("recorded")
                    && reviews.optJSONObject(i).optString("date").compareTo(today) <= 0)
                bump(out, "reconciliationsActive");
        }
        // COUNT(*) always returns exactly one row, so reading it without checking moveToFirst is
        // sound.
        try (Cursor cursor = store.getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM supply_working WHERE site=?",
                new String[]{site})) {
            cursor.moveToFirst();
            NativeJson.put(out, "workingCopies", cursor.getInt(0));
        }
        return out;
    }

    private static void bump(JSONObject target, String field) {
        NativeJson.put(target, field, target.optInt(field) + 1);
    }

    /**
     * Collects blocking issues for a site as of today. These are invalid DO effects on the site's
     * stocks, problems with the reconciliations in force for the site, and recorded counts whose
     * photos no longer validate or whose stock identities changed since counting.
     */
    static JSONArray dailyIssues(NativeStore store, String site, String today) {
        NativeSupply supply = new NativeSupply(store);
        JSONArray out = new JSONArray();
        Effects transferEffects = supply.transfers(today);
        for (Map.Entry<String, String> invalid : transferEffects.invalid.entrySet()) {
            JSONObject stock = store.get(invalid.getKey());
            if (stock != null && stock.optString("site").equals(site))
                out.put(obj("severity", "blocked", "id", invalid.getKey(),
                        "message", invalid.getValue()));
        }
        Map<String, JSONObject> reviews = new LinkedHashMap<>();
        JSONArray persisted = supply.all("reconciliation");
        for (int i = 0; i < persisted.length(); i++) {
            JSONObject review = supply.atDate(persisted.optJSONObject(i), today);
            if (review != null) reviews.put(review.optString("id"), review);
        }
        Map<String, Effects> memo = new HashMap<>();
        for (JSONObject review : reviews.values()) {
            if (!review.optString("site").equals(site)) continue;
            JSONObject source = null;
            try {
                source = supply.countSource(site, review.optString("stocktakeId"), review);
            } catch (Exception error) {
                out.put(obj("severity", "blocked", "id", review.optString("id"),
                        "message", error.getMessage()));
            }
            // When the count lookup threw, source stays null, so a recorded review gets this
            // changed-count entry in addition to the lookup error.
            if (review.optString("status").equals("recorded") && (source == null
                    || !NativeJson.fingerprint(source).equals(
                    review.optString("sourceFingerprint"))))
                out.put(obj("severity", "blocked", "id", review.optString("id"),
                        "message", "Hasil hitung dasar keputusan berubah; periksa keputusan kembali."));
            Effects effects = supply.evaluate(review, transferEffects, reviews, memo, new HashSet<>());
            // The same message can apply to several stocks; collecting them in a set reports each
            // distinct message once per review.
            for (String message : new HashSet<>(effects.invalid.values()))
                out.put(obj("severity", "blocked", "id", review.optString("id"), "message", message));
        }
        JSONArray counts = supply.list("stocktake", site);
        for (int i = 0; i < counts.length(); i++) {
            JSONObject count = counts.optJSONObject(i);
            if (!count.optString("status").equals("recorded")
                    || count.optString("date").compareTo(today) > 0) continue;
            try {
                photos(count, true, site);
                JSONArray lines = rows(count, "items");
                for (int j = 0; j < lines.length(); j++) {
                    JSONObject line = lines.optJSONObject(j);
                    JSONObject stock = supply.stock(line.optString("stockId"), site, count);
                    require(NativeJson.canonical(identity(stock)).equals(
                            NativeJson.canonical(line.optJSONObject("stockSnapshot"))),
                            "Identitas persediaan hasil hitung berubah; periksa opname.");
                }
            } catch (Exception error) {
                out.put(obj("severity", "blocked", "id", count.optString("id"),
                        "message", error.getMessage()));
            }
        }
        return out;
    }

    /**
     * Exports all four record kinds for the site, whether it is the origin or the destination, as
     * seen on the given date. Reconciliations use the version in force on that date, records dated
     * later are skipped, and DOs show only events and receipts dated on or before it. Each row
     * passes through NativeReconciliation.deliverySource and carries its delivery history.
     */
    static JSONArray sourceRows(NativeStore store, String site, String today) {
        NativeSupply supply = new NativeSupply(store);
        JSONArray out = new JSONArray();
        for (String kind : List.of("request", "transfer", "stocktake", "reconciliation")) {
            JSONArray records = supply.list(kind, site);
            for (int i = 0; i < records.length(); i++) {
                JSONObject base = records.optJSONObject(i);
                JSONObject body = kind.equals("reconciliation") ? supply.atDate(base, today) : base;
                if (body == null || body.optString("date").compareTo(today) > 0) continue;
                JSONObject row = NativeJson.copy(body);
                if (kind.equals("transfer")) {
                    for (String key : List.of("events", "receipts")) {
                        JSONArray visible = new JSONArray();
                        JSONArray lines = rows(body, key);
                        for (int j = 0; j < lines.length(); j++)
                            if (lines.optJSONObject(j).optString("date").compareTo(today) <= 0)
                                visible.put(lines.optJSONObject(j));
                        NativeJson.put(row, key, visible);
                    }
                }
                row = NativeReconciliation.deliverySource(store, "supply", row);
                NativeJson.put(row, "history",
                        NativeReconciliation.deliveryHistory(store, "supply",
                                body.optString("id"), supply.history(body.optString("id"))));
                out.put(row);
            }
        }
        return out;
    }
}
