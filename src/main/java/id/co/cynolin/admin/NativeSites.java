/*
 * Keeps the site catalog in SQLite: site rows, a single state row with the origin, revision and
 * fingerprint of the last accepted catalog, and pending change bodies grouped by origin. create
 * seeds the rows from NativeModules.SITES as active at revision 0, and the read helpers look up
 * keys, labels, active flags and pending bodies. accept validates a service response, sorts and
 * fingerprints it, then rewrites the catalog in one transaction, refusing a different origin or an
 * older or conflicting revision.
 */
package id.co.cynolin.admin;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeSites {
    /**
     * The tables have no IF NOT EXISTS, so this runs only against a schema that lacks them;
     * CHECK(id=1) limits the state table to one row.
     */
    static void create(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE site_catalog(site_key TEXT PRIMARY KEY,label TEXT NOT NULL,"
                + "active INTEGER NOT NULL CHECK(active IN(0,1)),revision INTEGER NOT NULL)");
        database.execSQL("CREATE TABLE site_catalog_state(id INTEGER PRIMARY KEY CHECK(id=1),"
                + "origin TEXT NOT NULL,revision INTEGER NOT NULL,fingerprint TEXT NOT NULL,"
                + "checked_at TEXT NOT NULL)");
        database.execSQL("CREATE TABLE site_catalog_pending(id TEXT PRIMARY KEY,"
                + "origin TEXT NOT NULL,body TEXT NOT NULL)");
        // The seeded state has an empty origin and revision 0, so the first accept from any origin
        // passes the origin check.
        database.execSQL("INSERT INTO site_catalog_state VALUES(1,'',0,'','')");
        for (String site : NativeModules.SITES) {
            ContentValues values = new ContentValues();
            values.put("site_key", site);
            // One seed key gets a mixed-case label; every other seed key uses itself as the label.
            values.put("label", site.equals("GUDANG KANTOR (KARANGAN)")
                    ? "Gudang Kantor (Karangan)" : site);
            values.put("active", 1);
            values.put("revision", 0);
            database.insertOrThrow("site_catalog", null, values);
        }
    }

    /**
     * Sorted by label ignoring case, with the key breaking ties; when includeInactive is false,
     * only rows with active=1 are returned.
     */
    static List<String> keys(NativeStore database, boolean includeInactive) {
        ArrayList<String> result = new ArrayList<>();
        try (Cursor row = database.getReadableDatabase().rawQuery("SELECT site_key FROM site_catalog "
                + (includeInactive ? "" : "WHERE active=1 ") + "ORDER BY label COLLATE NOCASE,site_key",
                null)) {
            while (row.moveToNext()) result.add(row.getString(0));
        }
        return result;
    }

    /**
     * Returns null when the key is absent from the catalog.
     */
    static JSONObject row(NativeStore database, String key) {
        try (Cursor row = database.getReadableDatabase().rawQuery(
                "SELECT label,active,revision FROM site_catalog WHERE site_key=?", new String[]{key})) {
            return row.moveToFirst()
                    ? NativeOffice.o("key", key, "label", row.getString(0),
                    "active", row.getInt(1) == 1, "revision", row.getInt(2)) : null;
        }
    }

    static boolean active(NativeStore database, String key) {
        JSONObject value = row(database, key);
        return value != null && value.optBoolean("active");
    }

    static String label(NativeStore database, String key) {
        JSONObject value = row(database, key);
        // The row is queried before the blank check, so key must be non-null; an unknown key is
        // returned as its own label.
        return key.isBlank() ? "Belum dipilih" : value == null ? key : value.optString("label");
    }

    /**
     * Keys absent from the catalog are allowed; only a blank key or a known inactive site is
     * refused.
     */
    static boolean newWorkAllowed(NativeStore database, String key) {
        JSONObject value = row(database, key);
        return !key.isBlank() && (value == null || value.optBoolean("active"));
    }

    static JSONObject state(NativeStore database) {
        try (Cursor row = database.getReadableDatabase().rawQuery(
                "SELECT origin,revision,fingerprint,checked_at FROM site_catalog_state WHERE id=1",
                null)) {
            // The state row is seeded by create, so its absence means the catalog was never set
            // up.
            if (!row.moveToFirst()) throw new IllegalStateException("Daftar lokasi belum tersedia.");
            return NativeOffice.o("origin", row.getString(0), "revision", row.getLong(1),
                    "fingerprint", row.getString(2), "checkedAt", row.getString(3));
        }
    }

    /**
     * Bodies come back in id order, and one unreadable body fails the whole call rather than being
     * skipped.
     */
    static JSONArray pending(NativeStore database, String origin) {
        JSONArray result = new JSONArray();
        try (Cursor row = database.getReadableDatabase().rawQuery(
                "SELECT body FROM site_catalog_pending WHERE origin=? ORDER BY id",
                new String[]{origin})) {
            while (row.moveToNext()) {
                try {
                    result.put(new JSONObject(row.getString(0)));
                } catch (org.json.JSONException error) {
                    throw new IllegalStateException("Perubahan lokasi tertunda belum dapat dibaca.");
                }
            }
        }
        return result;
    }

    /**
     * Normalizes to NFKC, trims, collapses whitespace runs to one space, rejects control and
     * format characters and uppercases in the root locale; "  gudang   kantor (karangan) " becomes
     * "GUDANG KANTOR (KARANGAN)".
     */
    static String key(String label) {
        String cleaned = java.text.Normalizer
                .normalize(label, java.text.Normalizer.Form.NFKC).trim().replaceAll("\\s+", " ");
        if (cleaned.codePoints().anyMatch(value -> Character.getType(value)
                == Character.CONTROL || Character.getType(value) == Character.FORMAT)) {
            throw new IllegalArgumentException("Periksa nama lokasi.");
        }
        String key = cleaned.toUpperCase(java.util.Locale.ROOT);
        // The key must start with a letter or digit and have at most 80 characters drawn from
        // letters, digits, space, dot, brackets, hyphen and underscore.
        if (!key.matches("[\\p{L}\\p{N}][\\p{L}\\p{N} .()_-]{0,79}")) throw new IllegalArgumentException(
                "Nama lokasi memakai maksimal 80 huruf, angka, spasi, titik, kurung, - atau _.");
        return key;
    }

    static void accept(NativeStore database, String origin, JSONObject body) {
        origin = NativeOffice.origin(origin);
        JSONArray items = body.optJSONArray("sites");
        long revision = body.optLong("revision", -1);
        // The revision must be an integral JSON number: 3.5 reads as 3 through optLong, and 3.0
        // differs from 3.5, so it is rejected; it must also lie between 1 and Integer.MAX_VALUE
        // with at most 500 sites.
        if (!(body.opt("revision") instanceof Number)
                || ((Number) body.opt("revision")).doubleValue() != revision || body.optInt("schema") != 1
                || revision < 1 || revision > Integer.MAX_VALUE || items == null || items.length() > 500)
            throw new IllegalArgumentException("Jawaban daftar lokasi belum sah.");
        JSONArray sites = new JSONArray();
        java.util.Set<String> keys = new java.util.HashSet<>();
        for (int index = 0; index < items.length(); index++) {
            JSONObject site = items.optJSONObject(index);
            // Each key must equal key() applied to its label (which may itself throw), appear
            // once, and carry an integral revision between 1 and the catalog revision.
            if (site == null || !(site.opt("active") instanceof Boolean)
                    || site.optString("label").isBlank() || !key(site.optString("label"))
                    .equals(site.optString("key")) || !keys.add(site.optString("key"))
                    || !(site.opt("revision") instanceof Number)
                    || ((Number) site.opt("revision")).doubleValue() != site.optLong("revision")
                    || site.optLong("revision") < 1 || site.optLong("revision") > revision)
                throw new IllegalArgumentException("Identitas atau versi lokasi layanan tidak sah.");
            sites.put(NativeOffice.o("key", site.optString("key"), "label",
                    site.optString("label"), "active", site.optBoolean("active"), "revision",
                    site.optLong("revision")));
        }
        ArrayList<JSONObject> sorted = new ArrayList<>();
        for (int index = 0; index < sites.length(); index++) sorted.add(sites.optJSONObject(index));
        // Sorting by key makes the fingerprint independent of the order the service listed the
        // sites in.
        sorted.sort(java.util.Comparator.comparing(value -> value.optString("key")));
        sites = new JSONArray(sorted);
        String fingerprint = NativeJson.fingerprint(NativeOffice.o(
                "revision", revision, "sites", sites));
        SQLiteDatabase connection = database.getWritableDatabase();
        connection.beginTransaction();
        try {
            // State is read inside the transaction, so the checks and the rewrite see the same
            // stored values.
            JSONObject current = state(database);
            if (!current.optString("origin").isEmpty() && !current.optString("origin").equals(origin))
                throw new IllegalStateException(
                        "Daftar lokasi berasal dari layanan berbeda. Periksa alamat layanan pengelola.");
            // With a stored revision of 5 and fingerprint F, an incoming 5 with F is rewritten, 5
            // with any other fingerprint or anything below 5 is refused, and 6 is accepted.
            if (revision < current.optLong("revision") || revision == current.optLong("revision")
                    && !fingerprint.equals(current.optString("fingerprint")))
                throw new IllegalStateException(
                        "Versi daftar lokasi berubah atau lebih lama. Daftar yang tersimpan dipertahankan.");
            // Everything is deactivated first, so sites missing from the response remain as
            // inactive rows instead of being deleted.
            connection.execSQL("UPDATE site_catalog SET active=0");
            for (int index = 0; index < sites.length(); index++) {
                JSONObject site = sites.optJSONObject(index);
                ContentValues values = new ContentValues();
                values.put("site_key", site.optString("key"));
                values.put("label", site.optString("label"));
                values.put("active", site.optBoolean("active") ? 1 : 0);
                values.put("revision", site.optLong("revision"));
                // CONFLICT_REPLACE turns each insert into an upsert on site_key.
                connection.insertWithOnConflict("site_catalog", null, values,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
            ContentValues state = new ContentValues();
            state.put("origin", origin);
            state.put("revision", revision);
            state.put("fingerprint", fingerprint);
            state.put("checked_at", java.time.Instant.now().toString());
            connection.update("site_catalog_state", state, "id=1", null);
            // Without this call endTransaction rolls back, so any exception above leaves the
            // stored catalog and state unchanged.
            connection.setTransactionSuccessful();
        } finally {
            connection.endTransaction();
        }
    }
}
