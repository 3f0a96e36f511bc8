/*
 * Saves an item's stock registration together with its opening stock movement in one SQLite
 * transaction, so that repeating a save does no harm. save derives the stock id and movement id
 * from the staged operation UUID through identity. It checks that the operation is not tied to
 * another stock row, cleans and validates the body with normalize, and stamps a fingerprint on it.
 * An item that is already saved is only verified against its stored row and movement, with nothing
 * written. Otherwise the stock row is written and, for non-drafts, the opening movement built by
 * opening. The two save overloads differ only in where the recorder name comes from.
 */
package id.co.cynolin.admin;

import android.database.sqlite.SQLiteDatabase;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeAssistantOpeningStock {
    /**
     * Keys inside the stock body JSON. PAYLOAD and COMMITTED are always set here and never
     * accepted from callers. OPERATION carries the UUID that links the stock row to its opening
     * movement.
     */
    private static final String DATE = "assistantOpeningDate91", QUANTITY = "assistantOpeningQuantity91", PERSON = "assistantOpeningPerson91",
            PAYLOAD = "assistantOpeningPayload91", COMMITTED = "assistantOpeningCommittedRevision91", OPERATION = "assistantOpeningOperation91";

    private NativeAssistantOpeningStock() {}

    /**
     * Every validation failure in this class surfaces as an IllegalArgumentException carrying the
     * given user-facing message.
     */
    private static void require(boolean valid, String message) { if (!valid) throw new IllegalArgumentException(message); }

    /**
     * The scope keeps the two ids apart: "master" for the stock row and "opening/<stockId>" for
     * its movement, so the movement id changes when an explicit requestedId is used.
     */
    private static String identity(String operation, String scope) {
        // The UUID is name-based, so retrying the same operation always yields the same stock id
        // and opening-movement id.
        return java.util.UUID.nameUUIDFromBytes(("assistant-opening-stock91/" + scope + "/" + operation)
                .getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static String operation(JSONObject body) {
        String value = body.optString(OPERATION);
        // The round trip rejects strings that UUID.fromString accepts but would print differently,
        // such as uppercase forms. A blank value throws and is rewrapped with the same message.
        try { require(UUID.fromString(value).toString().equals(value), "Buka kembali pendaftaran barang sebelum menyimpan."); return value; }
        catch (RuntimeException error) { throw new IllegalArgumentException("Buka kembali pendaftaran barang sebelum menyimpan.", error); }
    }

    /**
     * Works on a NativeJson.copy of source. draft turns off validation, and exactRetry turns off
     * only the quantity format rules.
     */
    private static JSONObject normalize(JSONObject source, String person, boolean draft, boolean exactRetry) {
        JSONObject body = NativeJson.copy(source);
        // The fingerprint and commit marker are recomputed below and never taken from the incoming
        // body.
        body.remove(PAYLOAD); body.remove(COMMITTED);
        // Every STOCK module field is rewritten with its cleaned value, and absent fields go in as
        // the empty string that optString returns.
        for (NativeModules.Field field : NativeModules.STOCK.fields()) NativeJson.put(body, field.key(), NativeRules.clean(body.optString(field.key())));
        // catalogSchema is set to 1 only for non-draft saves whose category is one of
        // NativeInventory.CATEGORIES.
        if (!draft && NativeInventory.CATEGORIES.contains(body.optString("category"))) NativeJson.put(body, "catalogSchema", 1);
        String existing = body.optString(PERSON);
        // Once a recorder is stored in the body, a save under a different name fails.
        require(existing.isBlank() || existing.equals(person), "Nama pencatat berubah. Periksa kembali pendaftaran barang.");
        NativeJson.put(body, PERSON, person);
        // Drafts keep the cleaned fields but skip all required-value and format checks.
        if (draft) return body;
        NativeRules.require(person, "Nama pencatat");
        NativeRules.require(body.optString(DATE), "Tanggal stok awal");
        // The date must be valid and is compared as a string with today, so a date after today
        // fails and today itself passes.
        require(NativeRules.validDate(body.optString(DATE)) && body.optString(DATE).compareTo(NativeRules.today()) <= 0, "Periksa tanggal stok awal.");
        String text = body.optString(QUANTITY).trim(), unit = body.optString("unit");
        NativeRules.require(text, "Jumlah stok awal");
        // Pcs must be a whole number of at most 12 digits: "7000" passes, while "7.000" and "7,5"
        // fail. An exact retry skips these checks because the stored quantity is already
        // normalized.
        require(exactRetry || !unit.equals("pcs") || text.matches("(?:0|[1-9]\\d{0,11})"), "Isi jumlah pcs tanpa titik atau koma, misalnya 7000.");
        // A liter value like "7.000" is refused because it could mean seven thousand or seven.
        // "7,5" and "7000" pass.
        require(exactRetry || !(unit.equals("liter") && text.matches("[1-9]\\d{0,2}(?:\\.\\d{3})+")), "Jumlah liter bertitik belum jelas. Tulis 7000 untuk tujuh ribu, atau 7,5 untuk tujuh setengah liter.");
        // The stored quantity becomes the plain string from NativeRules.quantity, and later exact
        // retries are compared against this normalized form.
        NativeJson.put(body, QUANTITY, NativeRules.quantity(text).toPlainString());
        return body;
    }

    /**
     * Builds the body of the opening movement from the already normalized stock body, including
     * OPERATION so the movement carries the same operation id.
     */
    private static JSONObject opening(String stockId, JSONObject body) {
        return NativeSupply.obj("stockId", stockId, "movementKind", "opening", "date", body.optString(DATE), "quantity", body.optString(QUANTITY),
                "reference", "Stok awal saat pendaftaran barang", "person", body.optString(PERSON), OPERATION, body.optString(OPERATION));
    }

    /**
     * Takes the recorder name from the staged body's PERSON field, which optString turns into the
     * empty string when absent.
     */
    static String save(NativeStore store, String requestedId, int revision, String site, String siteName, String name, JSONObject staged, boolean draft) {
        require(staged != null, "Isian pendaftaran barang belum tersedia."); return save(store, requestedId, revision, site, siteName, name, staged, draft, staged.optString(PERSON));
    }

    static String save(NativeStore store, String requestedId, int revision, String site, String siteName, String name, JSONObject staged, boolean draft, String person) {
        require(store != null && staged != null, "Isian pendaftaran barang belum tersedia."); require(requestedId != null && revision >= 0, "Identitas pendaftaran barang belum sesuai.");
        NativeRules.require(site, "Lokasi kerja"); NativeRules.require(siteName, "Bidang pekerjaan"); require(name != null && person != null, "Nama barang dan pencatat belum tersedia.");
        // With a blank requestedId the stock id is derived from the operation, so two saves of the
        // same operation reach the same row instead of creating two.
        String operation = operation(staged), stockId = requestedId.isBlank() ? identity(operation, "master") : requestedId,
                movementId = identity(operation, "opening/" + stockId);
        // All reads and writes below share one transaction. Any require failure skips
        // setTransactionSuccessful, and endTransaction in finally then rolls everything back.
        SQLiteDatabase database = store.getWritableDatabase(); database.beginTransaction();
        try { JSONArray existingRows = store.list("stock", site, siteName);
            // An operation id may belong to only one stock row at this site.
            for (int i = 0; i < existingRows.length(); i++) { JSONObject row = existingRows.optJSONObject(i); require(!row.optJSONObject("body").optString(OPERATION).equals(operation) || row.optString("id").equals(stockId), "Pendaftaran ini sudah terhubung ke barang lain. Buka kembali barang yang sama."); }
            // An existing row under this id must be a stock row at the same site created by the
            // same operation.
            JSONObject existing = store.get(stockId); if (existing != null) require(existing.optString("kind").equals("stock") && existing.optString("site").equals(site)
                    && existing.optJSONObject("body").optString(OPERATION).equals(operation), "Pendaftaran barang ini tidak sesuai dengan isian awal.");
            // An exact retry means the staged body equals the committed stored body, and the
            // caller's revision is either the committed one or the one just before it.
            boolean exactRetry = existing != null && !draft && existing.optString("status").equals("saved") && existing.optJSONObject("body").optInt(COMMITTED, -1) == existing.optInt("revision")
                    && (revision == existing.optInt("revision") - 1 || revision == existing.optInt("revision")) && !existing.optJSONObject("body").optString(PAYLOAD).isBlank() && NativeJson.canonical(existing.optJSONObject("body")).equals(NativeJson.canonical(staged));
            // Validation runs only after the exact-retry decision, because that decision relaxes
            // the quantity checks.
            JSONObject clean = normalize(staged, person, draft, exactRetry);
            // The fingerprint covers site, department, trimmed title and cleaned body, so an
            // already-saved item accepts only a replay that is identical in all of them.
            String payload = NativeJson.fingerprint(NativeSupply.obj("site", site, "department", siteName, "title", name.trim(), "body", clean)); NativeJson.put(clean, PAYLOAD, payload);
            // For an item already saved, nothing is written. The call succeeds only if the opening
            // movement still matches what this body would produce.
            if (existing != null) { if (existing.optString("status").equals("saved")) { int committed = existing.optJSONObject("body").optInt(COMMITTED, -1);
                // Worked example: a first save at revision 0 stores COMMITTED 1. While the stored
                // row is at revision 1, identical replays are accepted with revision 0 or 1, and
                // any other revision or a changed payload fails.
                require(!draft && committed == existing.optInt("revision") && (revision == committed - 1 || revision == committed)
                        && existing.optJSONObject("body").optString(PAYLOAD).equals(payload), "Barang sudah tersimpan. Buka catatan yang sama untuk perubahan; jangan daftar ulang.");
                // The movement must still be a saved movement at this site at revision 1, so one
                // edited after its first save fails here.
                JSONObject movement = store.get(movementId);
                require(movement != null && movement.optString("kind").equals("movement") && movement.optString("status").equals("saved") && movement.optInt("revision") == 1
                        && movement.optString("site").equals(site), "Stok awal sudah berubah. Periksa pergerakan barang yang sama.");
                // NativeStock.prepare rebuilds the body this registration would produce, and it
                // must equal the stored movement body under canonical comparison.
                JSONObject prepared = NativeStock.prepare(store, site, movementId, opening(stockId, clean), movement, false);
                require(NativeJson.canonical(prepared).equals(NativeJson.canonical(movement.optJSONObject("body"))), "Stok awal sudah berubah. Periksa pergerakan barang yang sama.");
                database.setTransactionSuccessful(); return stockId; }
                // A stored draft may be overwritten only from the same revision the caller loaded.
                require(existing.optInt("revision") == revision, "Draf barang berubah. Buka kembali versi terbaru."); }
            else require(revision == 0, "Draf barang belum ditemukan. Buka kembali pendaftaran barang.");
            // The commit marker is revision + 1, which the saved branch above compares with the
            // stored row's revision on a later replay.
            if (!draft) NativeJson.put(clean, COMMITTED, revision + 1); store.save(stockId, revision, "stock", site, siteName, name, clean, draft);
            // The opening movement is written once, with revision 0, in the same transaction as
            // the stock row, so either both exist or neither does.
            if (!draft) store.save(movementId, 0, "movement", site, siteName, "", opening(stockId, clean), false); database.setTransactionSuccessful(); return stockId; }
        finally { database.endTransaction(); }
    }
}
