/*
 * Reconciles a conflicting office-queue entry with the packet version named by the manager's
 * resolution receipt, by storing a preview plan and then applying it. prepare checks that the
 * receipt binds the queue to the selected wire packet and freezes the originally queued packet. It
 * then requires the site to have no pending local work, and either hands off to NativeRecovery or
 * merges units and activities itself. The plan row is saved together with a hashed JSON payload
 * that is split into chunks. apply reloads that payload, repeats the binding, freeze and readiness
 * checks, writes record revisions or recovery results and a hashed proof in one transaction, and
 * marks later batch siblings superseded. The remaining static entry points read applied proofs to
 * answer version floors, baselines and delivery history, using thread-local slots for
 * per-transaction caching and for exposing the wire being previewed.
 */
package id.co.cynolin.admin;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reconciles local native sources with the packet version a manager selected for a
 * conflicting queue entry. A preview and its archived data are stored first; applying
 * the preview reuses that archive only while the current local sources still match.
 */
final class NativeReconciliation {
    /**
     * MAX_ARCHIVE caps the payload JSON length in characters (24 × 1024 × 1024 = 25,165,824), both
     * when it is written and when it is reassembled. CHUNK is the number of characters stored per
     * data row. For example, a 70,000-character payload is stored as parts 0, 1 and 2, holding
     * 32,000, 32,000 and 6,000 characters.
     */
    private static final int MAX_ARCHIVE = 24 * 1024 * 1024, CHUNK = 32_000;
    /**
     * Accepts only lowercase hexadecimal in the 8-4-4-4-12 layout, so an id written with uppercase
     * letters fails every check that uses this pattern.
     */
    private static final String UUID_PATTERN =
            "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}";
    /**
     * Activity fields that come from the selected server row. activityBody removes all of them
     * from the local body before copying server data back in, so a field missing on the server
     * ends up missing locally. The preview also shows one diff line for each of these keys that
     * differs.
     */
    private static final List<String> ACTIVITY_KEYS = List.of("kegiatan", "awal", "akhir",
            "hmAwal", "hmAkhir", "kmAwal", "kmAkhir", "jamKerja", "jamStandby", "jenisBbm",
            "aksi", "liter", "keluhan", "mechanic", "targetDate", "action", "result",
            "completedBy", "completedDate", "completionRef", "reopenReason", "person",
            "jobDesk", "notes", "rit", "material", "quantity", "unit", "measurement",
            "meterType", "ticketStatus");
    /**
     * Holds the wire being previewed only while recoveryPreview runs, so resourceBaseline on the
     * same store can resolve baselines from that wire before any plan has been applied.
     */
    private static final ThreadLocal<SelectedBasis> SELECTED_BASIS = new ThreadLocal<>();
    /**
     * Holds the cache for the current withDeliveryRead call on this thread. data, validProof and
     * appliedPlans consult it only when it belongs to the same store.
     */
    private static final ThreadLocal<DeliveryRead> DELIVERY_READ = new ThreadLocal<>();

    /**
     * Per-transaction read cache. It records SQLite's change counter at creation, and every cached
     * read first calls unchanged, so a cached archive, proof verdict or plan list is never served
     * after a write on the same connection.
     */
    private static final class DeliveryRead {
        final NativeStore store;
        final SQLiteDatabase db;
        final long changes;
        final Map<String, JSONObject> archives = new HashMap<>();
        final Map<String, Boolean> proofs = new HashMap<>();
        /**
         * Filled lazily by appliedPlans; null until the first call inside the read.
         */
        List<JSONObject> plans;
        DeliveryRead(NativeStore store, SQLiteDatabase db) {
            this.store = store;
            this.db = db;
            changes = changes(db);
        }
        /**
         * Fails when the transaction has already ended or when any row was written since
         * construction. A stale cache therefore raises an error instead of returning old data.
         */
        void unchanged() {
            check(db.inTransaction() && changes == changes(db),
                    "Sumber berubah selama pemeriksaan. Buka ringkasan kembali; arsip lama tetap tersimpan.");
        }
    }

    /**
     * Runs work inside a non-exclusive transaction with a fresh DeliveryRead installed. The
     * transaction is committed only if nothing was written during work. Any exception, including
     * the final unchanged check, skips setTransactionSuccessful, so the transaction rolls back.
     * Any outer DeliveryRead is put back afterwards, which lets calls nest.
     */
    static JSONObject withDeliveryRead(NativeStore store, Supplier<JSONObject> work) {
        DeliveryRead previous = DELIVERY_READ.get();
        SQLiteDatabase db = store.getWritableDatabase();
        db.beginTransactionNonExclusive();
        try {
            DeliveryRead current = new DeliveryRead(store, db);
            DELIVERY_READ.set(current);
            JSONObject result = work.get();
            // This check must come before setTransactionSuccessful. A write made by work is
            // detected here and rolls the whole read back.
            current.unchanged();
            db.setTransactionSuccessful();
            return result;
        } finally {
            // Restores the enclosing read instead of simply clearing the slot, so an outer
            // withDeliveryRead keeps its caches after a nested call returns.
            if (previous == null) DELIVERY_READ.remove();
            else DELIVERY_READ.set(previous);
            db.endTransaction();
        }
    }

    /**
     * SQLite's total_changes() counts rows that this connection has inserted, updated or deleted
     * since it opened. Two equal readings mean no write happened in between.
     */
    private static long changes(SQLiteDatabase db) {
        try (Cursor cursor = db.rawQuery("SELECT total_changes()", null)) {
            check(cursor.moveToFirst(), "Snapshot pemeriksaan belum dapat dibaca.");
            return cursor.getLong(0);
        }
    }

    /**
     * Returns null when no read is active on this thread or when the active read is for a
     * different store. Callers then fall back to uncached database reads.
     */
    private static DeliveryRead deliveryRead(NativeStore store) {
        DeliveryRead current = DELIVERY_READ.get();
        if (current == null || current.store != store) return null;
        current.unchanged();
        return current;
    }

    private NativeReconciliation() {}

    /**
     * native_reconciliation stores one row per plan: scope columns for lookups and the whole plan
     * JSON in body. The payload lives in native_reconciliation_data, keyed by (id, part) so that
     * data can read it back in order. The index column order matches the filters used by basis.
     */
    static void create(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE native_reconciliation("
                + "id TEXT PRIMARY KEY,queue_id TEXT NOT NULL,site TEXT NOT NULL,"
                + "day TEXT NOT NULL,origin TEXT NOT NULL,project_id TEXT NOT NULL,"
                + "packet_id TEXT NOT NULL,state TEXT NOT NULL,body TEXT NOT NULL)");
        db.execSQL("CREATE INDEX native_reconciliation_scope ON native_reconciliation("
                + "origin,project_id,packet_id,site,day,state)");
        db.execSQL("CREATE TABLE native_reconciliation_data(id TEXT NOT NULL,"
                + "part INTEGER NOT NULL,data TEXT NOT NULL,PRIMARY KEY(id,part))");
    }

    /**
     * Builds an object from alternating key/value arguments, for example obj("a", 1, "b", 2). An
     * odd number of arguments throws at items[index + 1].
     */
    private static JSONObject obj(Object... items) {
        JSONObject result = new JSONObject();
        for (int index = 0; index < items.length; index += 2)
            NativeJson.put(result, String.valueOf(items[index]), items[index + 1]);
        return result;
    }

    private static void check(boolean value, String message) {
        if (!value) throw new IllegalArgumentException(message);
    }

    private static String canonical(Object value) {
        return NativeJson.canonical(value);
    }

    /**
     * Compares the canonical text from NativeJson rather than the objects themselves, so two
     * separately built objects with the same content are equal.
     */
    private static boolean same(Object left, Object right) {
        return canonical(left).equals(canonical(right));
    }

    /**
     * Wraps parse failures in IllegalStateException, not IllegalArgumentException. prepare's catch
     * block therefore does not turn a bad archive into a blocked plan; the error reaches the
     * caller.
     */
    private static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception error) {
            throw new IllegalStateException("Arsip penyamaan belum dapat dibaca.", error);
        }
    }

    /**
     * Only id, version and contentHash take part in comparing the receipt with the decision's
     * resultReceipt. binding checks the remaining receipt fields separately.
     */
    private static JSONObject receiptToken(JSONObject receipt) {
        return obj("id", receipt.optString("id"),
                "version", receipt.optInt("version"),
                "contentHash", receipt.optString("contentHash"));
    }

    /**
     * Follows queue.conflictReview.conflict.resolution and requires the conflict status to be
     * "resolved". Any missing level gives the same blocking message rather than a
     * NullPointerException.
     */
    private static JSONObject decision(JSONObject queue) {
        JSONObject review = queue.optJSONObject("conflictReview");
        JSONObject conflict = review == null ? null : review.optJSONObject("conflict");
        JSONObject value = conflict == null ? null : conflict.optJSONObject("resolution");
        check(conflict != null && conflict.optString("status").equals("resolved") && value != null,
                "Pengelola belum memilih hasil pemeriksaan untuk antrean ini.");
        return value;
    }

    /**
     * Proves three links: the queue is an intact conflict entry; the supplied receipt is the one
     * the manager's resolution names; and the wire packet hashes to that receipt's contentHash.
     * Every failed check throws IllegalArgumentException. prepare calls this outside its try
     * block, so a failed binding stores no plan.
     */
    private static void binding(JSONObject queue, JSONObject receipt, JSONObject wire) {
        check(queue != null && NativeOffice.queueMatches(queue)
                        && queue.optString("state").equals("conflict"),
                "Pilih antrean konflik asli yang masih lengkap.");
        JSONObject decision = decision(queue);
        JSONObject bound = decision.optJSONObject("resultReceipt");
        check(receipt != null && bound != null
                        && same(receiptToken(receipt), receiptToken(bound)),
                "Bukti hasil pengelola berbeda. Periksa hasil pemeriksaan kembali.");
        // Besides matching formats, this requires version to be a positive JSON number whose
        // canonical text equals its integer text. A value whose canonical form is not a plain
        // integer, such as a fraction truncated by optInt, is rejected.
        check(receipt.optString("id").matches(UUID_PATTERN)
                        && receipt.optString("contentHash").matches("sha256:[a-f0-9]{64}")
                        && receipt.opt("version") instanceof Number
                        && receipt.optInt("version") > 0
                        && canonical(receipt.opt("version")).equals(String.valueOf(receipt.optInt("version"))),
                "Bukti hasil pengelola belum lengkap.");
        // isQA must be a real boolean on the receipt, not only truthy via optBoolean, and must
        // equal the flag in the bound resolution receipt.
        check(receipt.optString("projectId").equals(queue.optString("projectId"))
                        && receipt.optString("packetId").equals(queue.optString("packetId"))
                        && receipt.optString("site").equals(queue.optString("site"))
                        && receipt.optString("date").equals(queue.optString("date"))
                        && receipt.opt("isQA") instanceof Boolean
                        && receipt.optBoolean("isQA") == bound.optBoolean("isQA"),
                "Bukti hasil pemeriksaan bukan untuk proyek, lokasi, atau tanggal ini.");
        check(wire != null && wire.optString("id").equals(queue.optString("packetId"))
                        && wire.optString("site").equals(queue.optString("site"))
                        && wire.optString("date").equals(queue.optString("date"))
                        && wire.optInt("version") == receipt.optInt("version")
                        && NativeOffice.hash(wire).equals(receipt.optString("contentHash")),
                "Paket pilihan pengelola berubah atau tidak cocok dengan bukti penerimaannya.");
        // getString throws when acceptedAt is missing, and Instant.parse throws when it is not an
        // ISO instant. Both become the same IllegalArgumentException.
        try {
            Instant.parse(receipt.getString("acceptedAt"));
        } catch (Exception error) {
            throw new IllegalArgumentException("Waktu penerimaan hasil pengelola belum sah.");
        }
    }

    /**
     * Re-exports the local packet at the queued version. Its adapted hash must equal the queue's
     * contentHash, which proves the device still holds exactly what was queued before anything is
     * compared with it.
     */
    private static JSONObject frozen(NativeStore store, JSONObject queue) throws Exception {
        JSONObject template = NativeField.exportPacket(store, queue.optString("site"),
                queue.optString("date"), queue.optInt("version"));
        check(NativeOffice.hash(NativeOffice.adapt(template)).equals(queue.optString("contentHash")),
                "Arsip paket asli berbeda dari antrean. Sumber dan foto dipertahankan.");
        return template;
    }

    /**
     * Two queue entries belong to one batch when both pass queueMatches, share origin, project,
     * packet, site and date, and carry the same batchId and batchCount and the same first version.
     * For example, version 12 at batchIndex 3 and version 14 at batchIndex 5 both give 9. Any
     * exception, such as a missing envelope, returns false.
     */
    static boolean sameBatch(JSONObject left, JSONObject right) {
        try {
            if (!NativeOffice.queueMatches(left) || !NativeOffice.queueMatches(right))
                return false;
            for (String key : List.of("origin", "projectId", "packetId", "site", "date"))
                if (!left.optString(key).equals(right.optString(key))) return false;
            JSONObject leftBatch = left.optJSONObject("envelope").optJSONObject("packet")
                    .optJSONObject("deltaMode");
            JSONObject rightBatch = right.optJSONObject("envelope").optJSONObject("packet")
                    .optJSONObject("deltaMode");
            return leftBatch != null && rightBatch != null
                    && leftBatch.optString("batchId").equals(rightBatch.optString("batchId"))
                    && leftBatch.optInt("batchCount") == rightBatch.optInt("batchCount")
                    && left.optInt("version") - leftBatch.optInt("batchIndex")
                    == right.optInt("version") - rightBatch.optInt("batchIndex");
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * For a batch packet, narrows the local review to the sources carried by that packet, matched
     * by NativePacketBatch.key. Published entries are kept only when their id belongs to one of
     * those sources or to a receipt of a transfer source, and the summary is replaced. A non-batch
     * packet returns the same review object without copying.
     */
    static JSONObject scopedReview(JSONObject packet, JSONObject localReview) {
        if (!packet.has("nativeBatch")) return localReview;
        JSONObject review = NativeJson.copy(localReview);
        JSONObject snapshot = NativeJson.copy(localReview.optJSONObject("snapshot"));
        Set<String> sourceKeys = new HashSet<>();
        Set<String> keys = new HashSet<>();
        Set<String> ids = new HashSet<>();
        JSONArray source = packet.optJSONObject("snapshot").optJSONArray("evidence");
        JSONArray all = snapshot.optJSONArray("evidence");
        JSONArray evidence = new JSONArray();
        // Duplicate keys in the packet's own evidence are rejected first, so the set comparison
        // below can require exactly one local match per source.
        for (int index = 0; index < source.length(); index++)
            check(sourceKeys.add(NativePacketBatch.key(source.optJSONObject(index))),
                    "Sumber bagian asal ganda.");
        for (int index = 0; index < all.length(); index++) {
            JSONObject item = all.optJSONObject(index);
            if (!sourceKeys.contains(NativePacketBatch.key(item))) continue;
            check(keys.add(NativePacketBatch.key(item)), "Sumber pemeriksaan ganda.");
            evidence.put(item);
            ids.add(item.optString("id"));
            if (item.optString("kind").equals("transfer")) {
                JSONArray receipts = item.optJSONObject("body").optJSONArray("receipts");
                for (int receiptIndex = 0; receipts != null
                        && receiptIndex < receipts.length(); receiptIndex++)
                    ids.add(receipts.optJSONObject(receiptIndex).optString("id"));
            }
        }
        // Every source key in the packet must have been found locally. A missing local source
        // blocks the scope instead of silently shrinking it.
        check(keys.equals(sourceKeys),
                "Sumber bagian konflik tidak lengkap; catatan lain tetap dipertahankan.");
        JSONArray published = new JSONArray();
        JSONArray allPublished = snapshot.optJSONArray("published");
        for (int index = 0; allPublished != null && index < allPublished.length(); index++)
            if (ids.contains(allPublished.optJSONObject(index).optString("id")))
                published.put(allPublished.optJSONObject(index));
        NativeJson.put(snapshot, "evidence", evidence);
        NativeJson.put(snapshot, "published", published);
        NativeJson.put(snapshot, "summary", obj("scope", "selected_sources",
                "sourceCount", evidence.length(), "recordedCount", published.length()));
        NativeJson.put(review, "snapshot", snapshot);
        return review;
    }

    /**
     * Verifies the whole batch group that the template belongs to and returns its queue rows
     * ordered by batchIndex. For example, with firstVersion 20, batchCount 3 and batchIndex 2:
     * versions 20 to 22 are exported, the template must equal version 21, and the current packet
     * must equal version 22. Queue part 1 must be received with a matching receipt, and part 3
     * must be pending or waiting_base with zero attempts.
     */
    private static JSONArray checkedBatch(NativeStore store, JSONObject queue, JSONObject template)
            throws Exception {
        JSONObject delivery = template.optJSONObject("nativeBatch");
        check(delivery != null, "Bagian asal belum lengkap.");
        int count = delivery.optInt("batchCount");
        int index = delivery.optInt("batchIndex");
        int first = delivery.optInt("firstVersion");
        // Bounds the group to 1 to 1000 parts before exporting, and requires the template's
        // 1-based index to lie inside it.
        check(count > 0 && count <= 1000 && index > 0 && index <= count,
                "Jumlah bagian asal belum sah.");
        JSONArray frozen = new JSONArray();
        String site = queue.optString("site");
        String day = queue.optString("date");
        for (int offset = 0; offset < count; offset++)
            frozen.put(NativeField.exportPacket(store, site, day, first + offset));
        NativePacketBatch.verifyGroup(frozen, NativeOffice::adapt);
        check(same(frozen.optJSONObject(index - 1), template),
                "Arsip bagian asal berbeda dari kelompok lengkap.");
        JSONObject current = NativeField.packet(store, site, day);
        // The current local packet must be the last member of the group. Any report prepared after
        // the group blocks reconciliation of an earlier part.
        check(current != null && same(current, frozen.optJSONObject(count - 1)),
                "Ada laporan baru di luar kelompok konflik. Selesaikan laporan terbaru sebelum menyelaraskan.");
        SQLiteDatabase db = store.getReadableDatabase();
        Map<Integer, JSONObject> rows = new TreeMap<>();
        NativeLargeText.snapshot(db, () -> {
            try (Cursor cursor = db.rawQuery("SELECT id FROM office_queue WHERE site=? AND date=?",
                    new String[]{site, day})) {
                while (cursor.moveToNext()) {
                    JSONObject sibling = queueRecord(db, cursor.getString(0));
                    // Queue rows from another origin or project, or older than the group's first
                    // version, are ignored. Every remaining row must be in this batch, so a newer
                    // group for the same day blocks.
                    if (!sibling.optString("origin").equals(queue.optString("origin"))
                            || !sibling.optString("projectId").equals(queue.optString("projectId"))
                            || sibling.optInt("version") < first) continue;
                    check(sameBatch(queue, sibling),
                            "Ada antrean lain atau kelompok baru. Penyamaan bagian lama diblokir.");
                    int siblingIndex = sibling.optJSONObject("envelope").optJSONObject("packet")
                            .optJSONObject("deltaMode").optInt("batchIndex");
                    // putIfAbsent rejects two rows claiming the same batchIndex. The TreeMap keeps
                    // positions sorted for the loop below.
                    check(siblingIndex > 0 && siblingIndex <= count
                            && rows.putIfAbsent(siblingIndex, sibling) == null,
                            "Bagian antrean ganda atau berbeda.");
                }
            }
            return null;
        });
        check(rows.size() == count,
                "Belum semua antrean kelompok tersedia; pulihkan kelompok lengkap dahulu.");
        JSONArray result = new JSONArray();
        for (int position = 1; position <= count; position++) {
            JSONObject row = rows.get(position);
            // Each queue part must carry the expected version, the nativeSha256 of the matching
            // frozen export, and the hash of that export's adapted form.
            check(row != null && row.optInt("version") == first + position - 1
                            && row.optString("nativeSha256").equals(frozen.optJSONObject(position - 1).optString("sha256"))
                            && row.optString("contentHash").equals(NativeOffice.hash(
                                    NativeOffice.adapt(frozen.optJSONObject(position - 1)))),
                    "Isi antrean bagian berbeda dari arsip beku.");
            // Parts before the conflicting one must already be confirmed by the server, because
            // reconciling this part builds on them.
            if (position < index) check(row.optString("state").equals("received")
                    && NativeOffice.receiptMatches(row, row.optJSONObject("receipt")),
                    "Bagian sebelumnya belum dikonfirmasi server.");
            // Parts after the conflicting one must never have been attempted, because
            // retireLaterSiblings marks them superseded once the reconciliation is applied.
            if (position > index) check(row.optInt("attempts") == 0 && !row.has("receipt")
                            && List.of("pending", "waiting_base").contains(row.optString("state")),
                    "Bagian berikutnya sudah dicoba atau diterima. Periksa statusnya sebelum menyelaraskan.");
            result.put(row);
        }
        return result;
    }

    /**
     * Checks that the site's local state may be reconciled and returns the local review for the
     * queue's date. It requires no working copies or unsubmitted records, the batch checks or a
     * newest-version check, and then either an empty, preparable draft list or, for preserved
     * previews, the draft-exclusion proof from preservedDrafts.
     */
    private static JSONObject readyReview(NativeStore store, JSONObject queue, JSONObject template,
                                          boolean preservedPreview) {
        String site = queue.optString("site");
        String day = queue.optString("date");
        noWorking(store, site, preservedPreview);
        if (template.has("nativeBatch")) {
            // RuntimeExceptions, including the IllegalArgumentExceptions from check, pass through
            // unchanged. Only checked exceptions from exporting are wrapped, so they too become
            // blockers in prepare.
            try { checkedBatch(store, queue, template); }
            catch (RuntimeException error) { throw error; }
            catch (Exception error) {
                throw new IllegalArgumentException(
                        "Kelompok beku belum dapat diverifikasi; sumber dan antrean tetap disimpan.",
                        error);
            }
        } else {
            JSONObject current = NativeField.packet(store, site, day);
            // Without a batch, the current packet must be exactly the queued version and content;
            // a later prepared packet blocks.
            check(current != null && current.optInt("version") == queue.optInt("version")
                            && same(current, template),
                    "Ada paket lokal yang disiapkan sesudah antrean konflik ini. Paket dan sumber terbaru dipertahankan; selesaikan antrean tersebut sebelum menyamakan.");
            SQLiteDatabase db = store.getReadableDatabase();
            NativeLargeText.snapshot(db, () -> {
                try (Cursor cursor = db.rawQuery("SELECT id FROM office_queue WHERE site=? AND date=?",
                        new String[]{site, day})) {
                    while (cursor.moveToNext()) {
                        JSONObject sibling = queueRecord(db, cursor.getString(0));
                        if (!sibling.optString("origin").equals(queue.optString("origin"))
                                || !sibling.optString("projectId").equals(queue.optString("projectId")))
                            continue;
                        // No queue entry for the same origin and project may carry a higher
                        // version than this conflict.
                        check(sibling.optInt("version") <= queue.optInt("version"),
                                "Ada antrean versi lebih baru untuk pekerjaan ini. Antrean dan sumbernya dipertahankan; penyamaan versi lama diblokir.");
                    }
                }
                return null;
            });
        }
        JSONObject localReview = NativeField.review(store, site, day);
        if (preservedPreview) preservedDrafts(store, template, localReview);
        else check(localReview.optJSONArray("drafts").length() == 0,
                "Masih ada draf atau perubahan sementara. Selesaikan terlebih dahulu; isian tidak ditimpa.");
        if (!preservedPreview) check(localReview.optBoolean("canPrepare"),
                "Sumber lokal perlu diperiksa sebelum disamakan.");
        return localReview;
    }

    /**
     * Blocks when the site has working copies or draft or prepared records in any module, on any
     * date. The field-record status query is skipped for preserved previews because
     * preservedDrafts then proves which field drafts may remain. Supply drafts are checked
     * separately with their own message.
     */
    private static void noWorking(NativeStore store, String site, boolean preservedPreview) {
        ArrayList<String> sql = new ArrayList<>(List.of(
                "SELECT 1 FROM working_copies w JOIN records r ON r.id=w.record_id WHERE r.site=? LIMIT 1",
                "SELECT 1 FROM field_work w JOIN field_records r ON r.id=w.id WHERE r.site=? LIMIT 1",
                "SELECT 1 FROM planning_working w JOIN planning_records r ON r.id=w.record_id WHERE r.site=? LIMIT 1",
                "SELECT 1 FROM supply_working WHERE site=? LIMIT 1",
                "SELECT 1 FROM records WHERE site=? AND status IN ('draft','prepared') LIMIT 1",
                "SELECT 1 FROM planning_records WHERE site=? AND status IN ('draft','prepared') LIMIT 1"));
        if (!preservedPreview)
            sql.add("SELECT 1 FROM field_records WHERE site=? AND status IN ('draft','prepared') LIMIT 1");
        for (String query : sql)
            try (Cursor cursor = store.getReadableDatabase().rawQuery(query, new String[]{site})) {
                check(!cursor.moveToFirst(),
                        "Masih ada draf atau perubahan sementara pada lokasi ini, termasuk tanggal lain. Selesaikan terlebih dahulu; isian tidak ditimpa.");
            }
        try (Cursor cursor = store.getReadableDatabase().rawQuery(
                "SELECT 1 FROM supply_records WHERE site=? AND status IN ('draft','prepared') LIMIT 1",
                new String[]{site})) {
            check(!cursor.moveToFirst(),
                    "Masih ada draf atau DO yang belum diserahkan milik lokasi ini, termasuk tanggal lain. Isian tidak ditimpa.");
        }
    }

    /**
     * Proves that the only unfinished work at the site is a known set of field constraint drafts
     * that the template recorded as excluded, and captures them for later comparison. The ids in
     * the template's excludedDrafts and in the review's drafts must be the same set. Neither
     * packet's evidence may contain those ids. Each draft must still validate to its own body. The
     * result lists the captured rows sorted by id, so repeated calls produce comparable output.
     */
    static JSONObject preservedDrafts(NativeStore store, JSONObject template, JSONObject review) {
        String site = template.optString("site");
        String day = template.optString("date");
        check(site.equals(review.optString("site"))
                        && day.equals(review.optString("date")),
                "Pemeriksaan draf bukan untuk lokasi dan tanggal paket ini.");
        noWorking(store, site, true);
        JSONArray excluded = template.optJSONArray("excludedDrafts");
        JSONArray current = review.optJSONArray("drafts");
        check(excluded != null && current != null, "Bukti pengecualian draf belum lengkap.");
        Set<String> expectedIds = new HashSet<>();
        Set<String> currentIds = new HashSet<>();
        Set<String> evidenceIds = new HashSet<>();
        // Evidence ids are collected from both the template and the current review. An excluded
        // draft that appears in either one is not treated as excluded.
        for (JSONObject packet : List.of(template, review)) {
            JSONArray evidence = packet.optJSONObject("snapshot").optJSONArray("evidence");
            for (int index = 0; index < evidence.length(); index++)
                evidenceIds.add(evidence.optJSONObject(index).optString("id"));
        }
        for (int index = 0; index < excluded.length(); index++) {
            JSONObject draft = excluded.optJSONObject(index);
            check(draft != null && draft.optString("sourceType").equals("field")
                            && draft.optString("kind").equals("constraint")
                            && !draft.optBoolean("working")
                            && !draft.optString("id").isBlank()
                            && !evidenceIds.contains(draft.optString("id"))
                            && expectedIds.add(draft.optString("id")),
                    "Draf ini belum terbukti dikecualikan dari sumber pilihan. Seluruh isian tetap disimpan.");
        }
        for (int index = 0; index < current.length(); index++) {
            JSONObject draft = current.optJSONObject(index);
            check(draft != null && draft.optString("sourceType").equals("field")
                            && draft.optString("kind").equals("constraint")
                            && !draft.optBoolean("working")
                            && expectedIds.contains(draft.optString("id"))
                            && currentIds.add(draft.optString("id")),
                    "Ada draf baru atau perubahan sementara yang belum dikecualikan pada paket asal.");
        }
        check(currentIds.equals(expectedIds),
                "Draf paket asal berubah lokasi, tanggal atau status; periksa kembali sebelum menyamakan.");
        Map<String, JSONObject> captured = new TreeMap<>();
        JSONArray rows = NativeField.list(store, site, "");
        // Each draft or prepared field row of the site must be a draft constraint that is both
        // expected and current and is dated to this packet's day. A prepared row, or a draft for
        // another day, blocks.
        for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            if (!List.of("draft", "prepared").contains(row.optString("status"))) continue;
            String id = row.optString("id");
            JSONObject body = row.optJSONObject("body");
            check(row.optString("status").equals("draft")
                            && row.optString("kind").equals("constraint")
                            && expectedIds.contains(id) && currentIds.contains(id)
                            && day.equals(body.optString("reportDate")),
                    "Ada draf lokasi ini di luar pengecualian dan tanggal paket asal. Isian tidak diubah.");
            // The capture holds the row and its history, so unchangedDrafts detects edits to
            // either.
            JSONObject saved = obj("row", row,
                    "history", NativeField.history(store, site, id));
            String planId = body.optString("planId");
            if (!planId.isBlank()) {
                // A draft tied to a plan must still match the plan version snapshot it was made
                // from. The plan's fingerprint is then saved so that later plan changes also show
                // up in the comparison.
                JSONObject plan = NativePlanning.planVersion(store, site, planId,
                        body.optInt("planVersion"));
                check(plan != null && same(plan, body.optJSONObject("planSnapshot")),
                        "Acuan rencana draf berubah. Draf dan baseline asli dipertahankan.");
                NativeJson.put(saved, "planFingerprint", NativeJson.fingerprint(plan));
            }
            // NativeField.validate must return the body unchanged. Content or photos that would
            // need normalising block the reconciliation instead of being rewritten.
            JSONObject validated = NativeField.validate(store, site, "constraint",
                    id, body, row, true);
            check(same(body, validated),
                    "Isi atau foto draf perlu diperiksa; draf tidak diubah oleh penyelarasan.");
            captured.put(id, saved);
        }
        check(captured.keySet().equals(expectedIds),
                "Draf yang dikecualikan tidak lagi cocok dengan sumber lokasi ini.");
        // The selected evidence must not mention any excluded draft id, even inside embedded JSON
        // text (see references).
        check(!references(review.optJSONObject("snapshot").optJSONArray("evidence"), expectedIds),
                "Sumber pilihan mengacu pada draf yang belum selesai. Selesaikan acuan bersama terlebih dahulu.");
        JSONArray result = new JSONArray();
        for (JSONObject entry : captured.values()) result.put(entry);
        return obj("schema", 1, "site", site, "date", day, "rows", result);
    }

    /**
     * Recomputes the draft capture and requires it to match the one stored at preview, so any
     * change to a preserved draft or its history aborts the whole apply.
     */
    private static void unchangedDrafts(NativeStore store, JSONObject template,
                                        JSONObject review, JSONObject preservedDrafts) {
        check(preservedDrafts != null
                        && same(preservedDrafts,
                        preservedDrafts(store, template, review)),
                "Draf yang dipertahankan berubah setelah pratinjau. Seluruh penyelarasan dibatalkan; buka pemeriksaan terbaru.");
    }

    /**
     * Limits a non-recovery wire to what this merge can restore. Evidence may contain only the
     * listed sections. Every section other than units, activities and logistics must be absent or
     * an empty array. Logistics may hold only schema 1 and empty arrays. For example, a non-empty
     * "tasks" array blocks with the progress-plan label from moduleLabel.
     */
    private static void supported(JSONObject wire) {
        JSONObject evidence = wire.optJSONObject("snapshot") == null
                ? null : wire.optJSONObject("snapshot").optJSONObject("evidence");
        check(evidence != null, "Bukti paket pilihan pengelola belum lengkap.");
        Set<String> sections = Set.of("plans", "reports", "units", "activities", "support",
                "tasks", "opnames", "materialStocks", "supportingJobs", "revisions",
                "materialRevisions", "supportingRevisions", "constraintRevisions", "logistics");
        Iterator<String> keys = evidence.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            check(sections.contains(key), "Bagian paket '" + key
                    + "' belum memiliki pemulihan sumber native yang lengkap.");
        }
        for (String section : sections)
            if (!section.equals("units") && !section.equals("activities") && !section.equals("logistics")) {
                Object value = evidence.opt(section);
                check(value == null || (value instanceof JSONArray
                                && ((JSONArray) value).length() == 0),
                        "Penyamaan " + moduleLabel(section)
                                + " belum aman: paket server tidak menyimpan seluruh acuan asli native. Seluruh paket tetap utuh; tidak ada bagian yang diimpor sebagian.");
            }
        JSONObject logistics = evidence.optJSONObject("logistics");
        if (logistics != null) {
            Iterator<String> logisticsKeys = logistics.keys();
            while (logisticsKeys.hasNext()) {
                String key = logisticsKeys.next();
                boolean allowed = key.equals("schema")
                        ? logistics.optInt(key) == 1
                        : logistics.opt(key) instanceof JSONArray
                        && logistics.optJSONArray(key).length() == 0;
                check(allowed, key.equals("schema")
                        ? "Struktur logistik belum didukung."
                        : "Penyamaan logistik/DO belum aman karena buku persediaan dan acuan transaksi asli tidak lengkap di paket server.");
            }
        }
        check(evidence.optJSONArray("units") != null && evidence.optJSONArray("activities") != null,
                "Daftar unit dan kegiatan pilihan belum lengkap.");
        // Only the three activity labels that kind can translate are accepted. Any other kind, or
        // a non-object entry, blocks the whole packet.
        for (int index = 0; index < evidence.optJSONArray("activities").length(); index++) {
            JSONObject value = evidence.optJSONArray("activities").optJSONObject(index);
            check(value != null && List.of("BBM", "Operasional", "Perawatan").contains(value.optString("kind")),
                    "Penyamaan retase/jenis kegiatan ini membutuhkan acuan rencana, zona dan quarry asli; seluruh paket tetap dipertahankan.");
        }
    }

    /**
     * Groups evidence sections under the user-facing module labels used in blocking messages; an
     * unknown section falls back to its own key.
     */
    private static String moduleLabel(String key) {
        return switch (key) {
            case "plans", "reports", "tasks", "revisions" -> "rencana/progres";
            case "support", "constraintRevisions" -> "lapangan/kendala";
            case "opnames" -> "opname";
            case "materialStocks", "materialRevisions" -> "material";
            case "supportingJobs", "supportingRevisions" -> "pekerjaan pendukung";
            default -> key;
        };
    }

    /**
     * Translates the server activity label to the native kind; activityBody compares the result
     * with the local record's kind.
     */
    private static String kind(String label) {
        return switch (label) {
            case "BBM" -> "fuel";
            case "Operasional" -> "operation";
            case "Perawatan" -> "maintenance";
            default -> throw new IllegalArgumentException("Jenis kegiatan tidak didukung.");
        };
    }

    /**
     * Translates a server maintenance ticket status code to the native label stored in the body.
     * An unknown status throws, which blocks the preview.
     */
    private static String ticket(String status) {
        return switch (status) {
            case "reported" -> "Dilaporkan";
            case "assigned" -> "Ditugaskan";
            case "repairing" -> "Dikerjakan";
            case "completed" -> "Selesai";
            case "reopened" -> "Dibuka kembali";
            default -> throw new IllegalArgumentException("Status perawatan pilihan belum dikenal.");
        };
    }

    /**
     * Returns the SHA-256 digest as 64 lowercase hex characters, the form compared with a
     * sidecar's sha256 field.
     */
    private static String sha(byte[] source) throws Exception {
        StringBuilder result = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(source))
            result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return result.toString();
    }

    /**
     * Walks any JSON value and gathers every object that has a dataUrl, keyed by its id, without
     * descending into the photo itself. The id must be a UUID. The same id may occur more than
     * once only with identical content, so two different photos can never share a file.
     */
    private static void collectPhotos(Object value, Map<String, JSONObject> photos) {
        if (value instanceof JSONObject object) {
            if (object.has("dataUrl")) {
                String id = object.optString("id");
                check(id.matches(UUID_PATTERN), "Identitas foto pilihan belum sah.");
                check(photos.putIfAbsent(id, object) == null || same(photos.get(id), object),
                        "Satu identitas foto pilihan mempunyai isi berbeda. Foto lokal tidak ditimpa.");
                return;
            }
            for (Iterator<String> keys = object.keys(); keys.hasNext(); )
                collectPhotos(object.opt(keys.next()), photos);
        } else if (value instanceof JSONArray array)
            for (int index = 0; index < array.length(); index++)
                collectPhotos(array.opt(index), photos);
    }

    /**
     * Validates one embedded JPEG and stores it as a native photo, returning its descriptor. When
     * a file or sidecar already exists for the id, nothing is written: the existing sidecar is
     * returned only if it has the same site and hash and maps back to the payload. Otherwise the
     * payload must be fully reproducible from the descriptor before NativeEvidence.publish writes
     * the file. Files are written during preview, before any record changes.
     */
    private static JSONObject importPhoto(NativeStore store, String site, JSONObject payload)
            throws Exception {
        String dataUrl = payload.optString("dataUrl");
        check(NativePhotoContract.boundedJpeg(dataUrl),
                "Berkas foto pilihan tidak lengkap atau terlalu besar.");
        byte[] bytes = Base64.decode(dataUrl.substring("data:image/jpeg;base64,".length()),
                Base64.NO_WRAP);
        // Re-encoding the decoded bytes and comparing them with the original text rejects any data
        // URL that does not round-trip exactly, and limits the image to 512,000 bytes.
        check(bytes.length > 0 && bytes.length <= 512_000
                        && dataUrl.equals("data:image/jpeg;base64,"
                        + Base64.encodeToString(bytes, Base64.NO_WRAP)),
                "Isi foto pilihan belum sah.");
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds makes BitmapFactory read only the header dimensions without
        // allocating pixels. Zero or negative dimensions mean the bytes are not a readable image.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        check(options.outWidth > 0 && options.outHeight > 0,
                "Foto pilihan bukan gambar yang dapat dibaca.");
        JSONObject descriptor = obj("schemaVersion", 1, "id", payload.optString("id"),
                "file", payload.optString("id") + ".jpg", "name", payload.optString("name"),
                "site", site, "acquisition", payload.optString("acquisition"),
                "addedAt", payload.optString("addedAt"),
                "originalBytes", payload.optLong("originalBytes"), "bytes", bytes.length,
                "storedBytes", bytes.length, "width", options.outWidth,
                "height", options.outHeight, "sha256", sha(bytes));
        check(List.of("camera", "library").contains(descriptor.optString("acquisition"))
                        && payload.optLong("storedBytes") == bytes.length
                        && payload.optLong("originalBytes") > 0
                        && !payload.optString("name").isBlank(),
                "Keterangan foto pilihan belum lengkap.");
        // A bad addedAt throws a DateTimeParseException. That is not an IllegalArgumentException,
        // so it is not turned into a blocker in prepare.
        Instant.parse(descriptor.optString("addedAt"));
        if (payload.has("timemark")) {
            NativeJson.put(descriptor, "timemark", payload.optJSONObject("timemark"));
            NativeJson.put(descriptor, "takenAt", payload.optJSONObject("timemark")
                    .optString("capturedAt"));
        }
        File file = NativeEvidence.file(store.context(), descriptor);
        File sidecar = new File(file.getAbsolutePath() + ".json");
        if (file.exists() || sidecar.exists()) {
            check(sidecar.isFile() && sidecar.length() <= 16_000,
                    "Identitas foto sudah dipakai oleh berkas yang belum dapat diverifikasi. Foto asli dipertahankan.");
            JSONObject stored = parse(new String(Files.readAllBytes(sidecar.toPath()), StandardCharsets.UTF_8));
            check(NativeEvidence.valid(stored) && stored.optString("site").equals(site)
                            && stored.optString("sha256").equals(sha(bytes))
                            && same(NativeOffice.photo(stored), payload),
                    "Identitas foto pilihan berbeda dengan foto lokal. Tidak ada foto lama yang ditimpa.");
            return stored;
        }
        // Rebuilds the payload from the descriptor alone. Any extra or differing field in the
        // payload fails the comparison, because it would be lost once only the descriptor is
        // stored.
        JSONObject legacy = obj("id", descriptor.optString("id"), "name", descriptor.optString("name"),
                "dataUrl", dataUrl, "addedAt", descriptor.optString("addedAt"),
                "acquisition", descriptor.optString("acquisition"),
                "originalBytes", descriptor.optLong("originalBytes"),
                "storedBytes", Integer.valueOf(bytes.length));
        if (descriptor.has("timemark")) NativeJson.put(legacy, "timemark", descriptor.opt("timemark"));
        check(same(legacy, payload), "Paket foto memuat keterangan yang belum dapat dipulihkan lengkap.");
        NativeEvidence.publish(store.context(), bytes, descriptor, new NativeEvidence.PhotoIo());
        check(NativeEvidence.valid(descriptor), "Foto pilihan belum tersimpan lengkap.");
        return descriptor;
    }

    /**
     * Maps a server photo list of at most two entries onto the descriptors imported for the same
     * ids, keeping packet order. Each entry must have been imported.
     */
    private static JSONArray nativePhotos(JSONArray packetPhotos, Map<String, JSONObject> imported) {
        JSONArray result = new JSONArray();
        check(packetPhotos != null, "Daftar foto kegiatan belum lengkap.");
        check(packetPhotos.length() <= 2, "Jumlah foto kegiatan belum didukung.");
        for (int index = 0; index < packetPhotos.length(); index++) {
            JSONObject item = packetPhotos.optJSONObject(index);
            JSONObject photo = item == null ? null : imported.get(item.optString("id"));
            check(photo != null, "Foto kegiatan pilihan belum lengkap.");
            result.put(NativeJson.copy(photo));
        }
        return result;
    }

    /**
     * Builds the native body for one activity from the selected server row, starting from the
     * local body. The server row must be sent and must match the local kind, id, site, unit and
     * date. Local fields outside ACTIVITY_KEYS survive, while every activity field is replaced by
     * the server value or dropped. NativeWork.prepare then normalises the body, and the unit code
     * and type it derives must equal the local ones.
     */
    private static JSONObject activityBody(NativeStore store, JSONObject current,
                                           JSONObject selected, Map<String, JSONObject> photos)
            throws Exception {
        JSONObject deltaBody = current.optJSONObject("body");
        JSONObject data = selected.optJSONObject("data");
        check(data != null && selected.optString("status").equals("sent"),
                "Isi kegiatan pilihan belum lengkap.");
        check(kind(selected.optString("kind")).equals(current.optString("kind"))
                        && selected.optString("id").equals(current.optString("id"))
                        && selected.optString("site").equals(current.optString("site"))
                        && selected.optString("unitId").equals(deltaBody.optString("unitId"))
                        && selected.optString("date").equals(deltaBody.optString("date")),
                "Identitas unit, jenis atau tanggal sumber pilihan berbeda. Sumber lokal tetap dipertahankan.");
        JSONObject next = NativeJson.copy(deltaBody);
        // Removing every activity key first means a field the server omitted does not keep its old
        // local value.
        for (String key : ACTIVITY_KEYS) next.remove(key);
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // logisticsTicket is accepted only as "1" on maintenance rows and is never copied into
            // the native body.
            if (key.equals("logisticsTicket")) {
                check(selected.optString("kind").equals("Perawatan")
                        && data.optString(key).equals("1"),
                        "Acuan perawatan pilihan belum sah.");
                continue;
            }
            check(ACTIVITY_KEYS.contains(key) && data.opt(key) instanceof String,
                    "Isian kegiatan '" + key + "' belum dapat dipulihkan tanpa kehilangan data.");
            // Values are copied as strings except two translations: ticketStatus goes through
            // ticket, and meterType "none" becomes the native "Tanpa meter" label.
            NativeJson.put(next, key, key.equals("ticketStatus")
                    ? ticket(data.optString(key))
                    : key.equals("meterType") && data.optString(key).equals("none")
                    ? "Tanpa meter" : data.opt(key));
        }
        NativeJson.put(next, "photos", nativePhotos(selected.optJSONArray("photos"), photos));
        // NativeWork.prepare receives a copy of the local record whose body is already the
        // candidate, so it sees the record as it will look after the update.
        JSONObject queueForModule = NativeJson.copy(current);
        NativeJson.put(queueForModule, "body", NativeJson.copy(next));
        JSONObject prepared = NativeWork.prepare(store, current.optString("kind"),
                current.optString("site"), next, queueForModule, false);
        check(prepared.optString("unitCode").equals(deltaBody.optString("unitCode"))
                        && prepared.optString("unitType").equals(deltaBody.optString("unitType")),
                "Acuan identitas unit sumber berubah.");
        return prepared;
    }

    /**
     * Returns a copy with every "history", "revisions" and "at" key removed at any depth, so
     * projections compare business content and not audit trails or timestamps.
     */
    private static Object business(Object value) {
        if (value instanceof JSONObject object) {
            JSONObject result = new JSONObject();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (List.of("history", "revisions", "at").contains(key)) continue;
                NativeJson.put(result, key, business(object.opt(key)));
            }
            return result;
        }
        if (value instanceof JSONArray array) {
            JSONArray result = new JSONArray();
            for (int index = 0; index < array.length(); index++)
                result.put(business(array.opt(index)));
            return result;
        }
        return value;
    }

    /**
     * Reduces a packet to its units and activities, each sorted by id through a TreeMap and
     * stripped by business. Two packets with the same rows in a different order therefore project
     * equally. A repeated id throws.
     */
    private static JSONObject projection(JSONObject packet) {
        JSONObject evidence = packet.optJSONObject("snapshot").optJSONObject("evidence");
        JSONObject result = new JSONObject();
        for (String section : List.of("units", "activities")) {
            TreeMap<String, JSONObject> rows = new TreeMap<>();
            JSONArray source = evidence.optJSONArray(section);
            for (int index = 0; index < source.length(); index++) {
                JSONObject item = source.optJSONObject(index);
                check(item != null && !rows.containsKey(item.optString("id")),
                        "Identitas sumber pilihan ganda.");
                rows.put(item.optString("id"), (JSONObject) business(item));
            }
            JSONArray array = new JSONArray();
            for (JSONObject item : rows.values()) array.put(item);
            NativeJson.put(result, section, array);
        }
        return result;
    }

    /**
     * Rebuilds a packet from the template using the scoped review snapshot and fingerprint. sha256
     * is removed before the new fingerprint is computed, so the old value does not feed into its
     * own replacement.
     */
    private static JSONObject packetFromReview(JSONObject template, JSONObject review) {
        JSONObject effective = scopedReview(template, review);
        JSONObject result = NativeJson.copy(template);
        NativeJson.put(result, "snapshot", effective.optJSONObject("snapshot"));
        NativeJson.put(result, "fingerprint", effective.optString("fingerprint"));
        NativeJson.put(result, "snapshotHash", NativeJson.fingerprint(result.optJSONObject("snapshot")));
        result.remove("sha256");
        NativeJson.put(result, "sha256", NativeJson.fingerprint(result));
        return result;
    }

    /**
     * Like packetFromReview but replaces only the evidence array, keeping the template's other
     * snapshot fields, and recomputes both hashes in the same order.
     */
    private static JSONObject packetWithRows(JSONObject template, JSONArray rows) {
        JSONObject result = NativeJson.copy(template);
        JSONObject snapshot = NativeJson.copy(result.optJSONObject("snapshot"));
        NativeJson.put(snapshot, "evidence", rows);
        NativeJson.put(result, "snapshot", snapshot);
        NativeJson.put(result, "snapshotHash", NativeJson.fingerprint(snapshot));
        result.remove("sha256");
        NativeJson.put(result, "sha256", NativeJson.fingerprint(result));
        return result;
    }

    /**
     * Reports whether any string value equals an id or, for text starting with { or [, contains
     * the id as a quoted JSON string. With ids {u1}, the text ["u1","u2"] matches but "xu1" does
     * not. Object keys are not searched.
     */
    private static boolean references(Object value, Set<String> ids) {
        if (value instanceof String text) {
            if (ids.contains(text)) return true;
            if (text.startsWith("{") || text.startsWith("[")) {
                for (String id : ids) if (text.contains(JSONObject.quote(id))) return true;
            }
            return false;
        }
        if (value instanceof JSONObject object)
            for (Iterator<String> keys = object.keys(); keys.hasNext(); )
                if (references(object.opt(keys.next()), ids)) return true;
        if (value instanceof JSONArray array)
            for (int index = 0; index < array.length(); index++)
                if (references(array.opt(index), ids)) return true;
        return false;
    }

    /**
     * Blocks when any changed activity id is referenced by another stored document at the site on
     * any date. It scans movement records, field and planning records, and supply records whose
     * site or target_site is this site. Nothing is scanned when no activity changed.
     */
    private static void crossDay(NativeStore store, String site, String selectedDay,
                                 Set<String> movementIds) {
        if (movementIds.isEmpty()) return;
        SQLiteDatabase db = store.getReadableDatabase();
        NativeLargeText.snapshot(db, () -> {
            for (String table : List.of("record", "field", "planning")) {
                String name = table.equals("record") ? "records"
                        : table.equals("field") ? "field_records" : "planning_records";
                NativeLargeText.Document document = table.equals("record")
                        ? NativeLargeText.Document.RECORD_BODY
                        : table.equals("field") ? NativeLargeText.Document.FIELD_RECORD
                        : NativeLargeText.Document.PLANNING_RECORD;
                try (Cursor cursor = db.rawQuery("SELECT id FROM " + name
                                + " WHERE site=?" + (table.equals("record") ? " AND kind='movement'" : ""),
                        new String[]{site})) {
                    while (cursor.moveToNext()) {
                        // A record listed by id whose document text cannot be read counts as a
                        // failure, not as "no reference".
                        String saved = NativeLargeText.read(db, document,
                                "site=? AND id=?", new String[]{site, cursor.getString(0)});
                        check(saved != null && !references(parse(saved), movementIds),
                                "Kegiatan pilihan sudah menjadi acuan laporan lain, termasuk tanggal lain. Bukti berantai harus diperiksa bersama; penyamaan sebagian diblokir.");
                    }
                }
            }
            try (Cursor cursor = db.rawQuery(
                    "SELECT id FROM supply_records WHERE site=? OR target_site=?",
                    new String[]{site, site})) {
                while (cursor.moveToNext()) {
                    String supply = NativeLargeText.read(db, NativeLargeText.Document.SUPPLY_RECORD,
                            "id=?", new String[]{cursor.getString(0)});
                    check(supply != null,
                            "Bukti logistik lokal tidak lengkap; sumber tetap disimpan.");
                    check(!references(parse(supply), movementIds),
                            "Kegiatan pilihan sudah menjadi acuan laporan lain, termasuk tanggal lain. Bukti berantai harus diperiksa bersama; penyamaan sebagian diblokir.");
                }
            }
            return null;
        });
    }

    /**
     * Converts the server row's revision list into native history entries, walking from the last
     * element to the first. Each snapshot goes through activityBody, so history must pass the same
     * checks as the current value. Entries get revision 0 and the selectedServerHistory flag,
     * which ancestry skips when proving lineage.
     */
    private static JSONArray selectedHistory(NativeStore store, JSONObject current,
                                             JSONObject selected,
                                             Map<String, JSONObject> imported) throws Exception {
        JSONArray result = new JSONArray();
        JSONArray historyRows = selected.optJSONArray("revisions");
        if (historyRows != null)
            for (int index = historyRows.length() - 1; index >= 0; index--) {
                JSONObject entry = historyRows.optJSONObject(index);
                JSONObject snapshot = entry == null ? null : entry.optJSONObject("record");
                check(snapshot != null, "Riwayat pilihan pengelola belum lengkap.");
                JSONObject revision = NativeJson.copy(current);
                NativeJson.put(revision, "body", activityBody(store, current, snapshot, imported));
                NativeJson.put(revision, "updatedAt", snapshot.optString("at"));
                NativeJson.put(revision, "revision", 0);
                revision.remove("history");
                result.put(obj("revision", 0, "selectedServerHistory", true,
                        "snapshot", revision, "reason", entry.optString("reason"),
                        "changedAt", entry.optString("at")));
            }
        return result;
    }

    /**
     * Runs NativeRecovery.prepare on the scoped review while SELECTED_BASIS names the selected
     * wire, so a resourceBaseline call on this store during that time can consult the wire first.
     * The previous slot value is restored even when preparing throws.
     */
    private static JSONObject recoveryPreview(NativeStore store, JSONObject current,
                                              JSONObject selected, JSONObject template,
                                              JSONObject review) throws Exception {
        SelectedBasis previous = SELECTED_BASIS.get();
        SELECTED_BASIS.set(new SelectedBasis(store, current.optString("site"), selected));
        try {
            return NativeRecovery.prepare(store, current, selected, template,
                    scopedReview(template, review));
        } finally {
            if (previous == null) SELECTED_BASIS.remove();
            else SELECTED_BASIS.set(previous);
        }
    }

    private record SelectedBasis(NativeStore store, String site, JSONObject wire) {
    }

    /**
     * Looks up a baseline row in the wire's nativeRecovery snapshot. It is used only when the wire
     * and recovery sites match and both the recovery snapshot hash and the wire snapshot hash
     * agree with the recorded values. A row is returned only when its scoped core hashes to
     * sourceHash; otherwise the result is null.
     */
    private static JSONObject selectedBaseline(JSONObject wire, String site, String sourceType,
                                               String id, String sourceHash) {
        JSONObject recovery = wire == null ? null : wire.optJSONObject("nativeRecovery");
        JSONObject snapshot = recovery == null ? null : recovery.optJSONObject("snapshot");
        if (snapshot == null || !site.equals(wire.optString("site"))
                || !site.equals(recovery.optString("site"))
                || !NativeOffice.hash(snapshot).equals(recovery.optString("snapshotHash"))
                || !NativeOffice.hash(wire.optJSONObject("snapshot"))
                .equals(recovery.optString("wireSnapshotHash"))) return null;
        JSONArray rows = snapshot.optJSONArray("evidence");
        for (int index = 0; rows != null && index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            if (!id.equals(row.optString("id")) || !sourceType.equals(row.optString("sourceType"))
                    || !site.equals(row.optString("site"))) continue;
            JSONObject scoped = NativeRecovery.scopedEvidence(new JSONArray().put(row), site)
                    .optJSONObject(0);
            if (NativeOffice.hash(sourceCore(scoped)).equals(sourceHash))
                return NativeJson.copy(row);
        }
        return null;
    }

    /**
     * Creates and stores a preview plan for a conflict, returning a copy. A binding failure throws
     * before anything is stored. Any IllegalArgumentException during the checks stores the plan in
     * the blocked state, with its message as a blocker and an empty update list. Other exceptions
     * propagate and store nothing.
     */
    static JSONObject prepare(NativeStore store, JSONObject queue, JSONObject receipt,
                              JSONObject wire) throws Exception {
        binding(queue, receipt, wire);
        // The same random UUID serves as plan id and previewId and keys the data chunks.
        String planId = UUID.randomUUID().toString();
        JSONObject preview = obj("rows", new JSONArray(), "photos", new JSONArray(),
                "sourceCount", Integer.valueOf(0), "photoCount", Integer.valueOf(0));
        JSONObject plan = obj("schema", 1, "id", planId, "previewId", planId,
                "queueId", queue.optString("id"), "origin", queue.optString("origin"),
                "projectId", queue.optString("projectId"), "packetId", queue.optString("packetId"),
                "site", queue.optString("site"), "date", queue.optString("date"),
                "state", "preview", "selectedReceipt", NativeJson.copy(receipt),
                "preview", preview,
                "blockers", new JSONArray(), "createdAt", Instant.now().toString());
        // The envelope and decision hashes let apply detect whether the queue entry or the
        // manager's decision changed after this preview.
        JSONObject payload = obj("schema", 1,
                "envelopeHash", NativeOffice.hash(queue.optJSONObject("envelope")),
                "decisionHash", NativeOffice.hash(decision(queue)),
                "receipt", NativeJson.copy(receipt), "wire", NativeJson.copy(wire),
                "updates", new JSONArray(), "selectedHistory", new JSONObject());
        try {
            JSONObject template = frozen(store, queue);
            // A wire with nativeRecovery takes the recovery path, which keeps excluded field
            // drafts. Otherwise the site must have no drafts at all.
            JSONObject localReview = readyReview(store, queue, template,
                    wire.has("nativeRecovery"));
            NativeJson.put(plan, "localFingerprint", localReview.optString("fingerprint"));
            NativeJson.put(payload, "localFingerprint", localReview.optString("fingerprint"));
            NativeJson.put(payload, "template", template);
            NativeJson.put(payload, "currentSnapshot", localReview.optJSONObject("snapshot"));
            // True when local sources were edited after the queued packet was frozen, so the
            // preview can warn that newer local values will be replaced.
            NativeJson.put(preview, "newerLocalChanges", !localReview.optString("fingerprint")
                    .equals(template.optString("fingerprint")));
            if (wire.has("nativeRecovery")) {
                NativeJson.put(payload, "preservedDrafts", preservedDrafts(store, template, localReview));
                JSONObject recovery = recoveryPreview(store, queue, wire, template, localReview);
                // The recovery result becomes part of the payload except its preview, which
                // becomes the plan's preview. apply later branches on the recoverySchema value
                // read from this payload.
                for (Iterator<String> keys = recovery.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    if (!key.equals("preview")) NativeJson.put(payload, key, recovery.opt(key));
                }
                JSONObject recoveryPreview = recovery.optJSONObject("preview");
                NativeJson.put(recoveryPreview, "preservedDraftCount", payload.optJSONObject("preservedDrafts")
                        .optJSONArray("rows").length());
                NativeJson.put(plan, "preview", recoveryPreview);
            } else {
                supported(wire);
                JSONObject selected = wire.optJSONObject("snapshot").optJSONObject("evidence");
                Map<String, JSONObject> selectedRows = new HashMap<>();
                Map<String, JSONObject> currentRows = new HashMap<>();
                Set<String> changedMovements = new HashSet<>();
                Set<String> unitIds = new HashSet<>();
                JSONArray currentEvidence = localReview.optJSONObject("snapshot").optJSONArray("evidence");
                // Every non-document local source must be a saved record of kind unit, fuel,
                // operation or maintenance. Documents are carried through unchanged.
                for (int index = 0; index < currentEvidence.length(); index++) {
                    JSONObject source = currentEvidence.optJSONObject(index);
                    if (source.optString("kind").equals("document")) continue;
                    check(source.optString("sourceType").equals("record") && List.of("unit", "fuel",
                                    "operation", "maintenance").contains(source.optString("kind")),
                            "Sumber native " + source.optString("kind")
                                    + " belum memiliki pemulihan setara dari paket server; seluruh sumber dipertahankan.");
                    check(source.optString("status").equals("saved"),
                            "Status sumber native belum dapat disamakan.");
                    currentRows.put(source.optString("id"), source);
                }
                for (String section : List.of("units", "activities")) {
                    JSONArray rows = selected.optJSONArray(section);
                    for (int index = 0; index < rows.length(); index++) {
                        JSONObject row = rows.optJSONObject(index);
                        String id = row.optString("id");
                        // Selected ids must be UUIDs at this site, unique across units and
                        // activities, and already present locally. Together with the set equality
                        // below, local and selected sources must correspond one to one.
                        check(id.matches(UUID_PATTERN)
                                        && row.optString("site").equals(queue.optString("site"))
                                        && selectedRows.putIfAbsent(id, row) == null,
                                "Identitas atau lokasi sumber pilihan tidak sah / ganda.");
                        check(currentRows.containsKey(id),
                                "Sumber pilihan pengelola belum memiliki acuan asli native di perangkat ini. Paket tidak diimpor sebagian.");
                        if (section.equals("units")) unitIds.add(id);
                    }
                }
                check(selectedRows.keySet().equals(currentRows.keySet()),
                        "Daftar sumber lokal dan pilihan pengelola berbeda. Pekerjaan tambahan tidak dibuang; penyamaan seluruh paket diblokir.");
                Map<String, JSONObject> actualPhotos = new TreeMap<>();
                Map<String, JSONObject> importedPhotos = new HashMap<>();
                collectPhotos(selected, actualPhotos);
                // Photos are imported in id order, because actualPhotos is a TreeMap, before any
                // record comparison, so every reference below can be resolved.
                for (JSONObject payloadPhoto : actualPhotos.values())
                    importedPhotos.put(payloadPhoto.optString("id"),
                            importPhoto(store, queue.optString("site"), payloadPhoto));
                // Only photos referenced from a row's photos array are listed in the preview, even
                // though collectPhotos above imported every embedded photo.
                Map<String, JSONObject> packetPhotoRefs = new TreeMap<>();
                for (String section : List.of("units", "activities")) {
                    JSONArray rows = selected.optJSONArray(section);
                    for (int index = 0; index < rows.length(); index++)
                        collectPhotos(rows.optJSONObject(index).optJSONArray("photos"), packetPhotoRefs);
                }
                JSONArray previewPhotos = new JSONArray();
                for (String id : packetPhotoRefs.keySet()) previewPhotos.put(importedPhotos.get(id));
                NativeJson.put(preview, "photos", previewPhotos);
                NativeJson.put(preview, "photoCount", previewPhotos.length());
                JSONArray updates = payload.optJSONArray("updates");
                JSONArray mergedRows = new JSONArray();
                for (int index = 0; index < currentEvidence.length(); index++) {
                    JSONObject current = NativeJson.copy(currentEvidence.optJSONObject(index));
                    String id = current.optString("id");
                    if (current.optString("kind").equals("document")) {
                        mergedRows.put(current);
                        continue;
                    }
                    JSONObject chosen = selectedRows.get(id);
                    JSONObject actual = store.get(id);
                    // The stored record must still have the revision and body the review reported,
                    // so the update's before value is the true current state.
                    check(actual != null && actual.optInt("revision") == current.optInt("revision")
                                    && same(actual.optJSONObject("body"), current.optJSONObject("body")),
                            "Sumber lokal berubah selama membuat pratinjau.");
                    JSONObject body;
                    if (unitIds.contains(id)) {
                        check(current.optString("kind").equals("unit"), "Identitas unit pilihan berbeda.");
                        body = NativeJson.copy(current.optJSONObject("body"));
                        // A unit keeps its local body. Code, type and meter must match the
                        // selection, with the local "Tanpa meter" compared as "none". Only photos
                        // may be replaced.
                        check(chosen.optString("code").equals(body.optString("code"))
                                        && chosen.optString("type").equals(body.optString("type"))
                                        && chosen.optString("meter").equals(body.optString("meter").equals("Tanpa meter")
                                        ? "none" : body.optString("meter")),
                                "Identitas/meter unit pilihan berubah; laporan terkait harus diperiksa bersama.");
                        if (chosen.has("photos"))
                            NativeJson.put(body, "photos", nativePhotos(chosen.optJSONArray("photos"), importedPhotos));
                    } else {
                        // An activity must not be a unit locally and must point at one of the
                        // selected units.
                        check(!current.optString("kind").equals("unit")
                                        && unitIds.contains(chosen.optString("unitId")),
                                "Kegiatan pilihan tidak menunjuk unit yang lengkap.");
                        body = activityBody(store, actual, chosen, importedPhotos);
                        NativeJson.put(payload.optJSONObject("selectedHistory"), id,
                                selectedHistory(store, actual, chosen, importedPhotos));
                    }
                    // Changed activities feed the cross-day reference check; unit changes do not.
                    boolean changed = !same(body, actual.optJSONObject("body"));
                    if (changed && !current.optString("kind").equals("unit")) changedMovements.add(id);
                    NativeJson.put(current, "body", body);
                    mergedRows.put(current);
                    // The full before record is stored so apply can require the record to be
                    // byte-for-byte the same at apply time.
                    updates.put(obj("id", id, "before", actual, "body", body, "changed", changed,
                            "selected", chosen));
                    String label = (current.optString("kind").equals("unit") ? "Unit " + body.optString("code")
                            : NativeModules.get(current.optString("kind")).title() + " · " + body.optString("unitCode"));
                    preview.optJSONArray("rows").put(obj("label", label, "before",
                            description(actual.optString("kind"), actual.optJSONObject("body")),
                            "after", description(current.optString("kind"), body),
                            "changed", Boolean.valueOf(changed), "route", "detail:" + id));
                    if (current.optString("kind").equals("unit")) continue;
                    Map<String, String> fieldLabels = new HashMap<>();
                    for (NativeModules.Field field : NativeModules.form(current.optString("kind"),
                            body, body.optString("meterType"), true).fields())
                        fieldLabels.put(field.key(), field.label());
                    // Adds one preview line for each activity field whose text differs, labelled
                    // from the module form when it defines that key.
                    for (String key : ACTIVITY_KEYS)
                        if (!actual.optJSONObject("body").optString(key).equals(body.optString(key)))
                            preview.optJSONArray("rows").put(obj("label", fieldLabels.getOrDefault(key, key),
                                    "before", actual.optJSONObject("body").optString(key),
                                    "after", body.optString(key), "changed", Boolean.valueOf(true),
                                    "route", "detail:" + id));
                }
                crossDay(store, queue.optString("site"), queue.optString("date"), changedMovements);
                // The merged rows, adapted like an outgoing packet, must project exactly like the
                // wire. This proves the merge reproduces the manager's choice and drops nothing.
                JSONObject proposed = projection(NativeOffice.adapt(packetWithRows(template, mergedRows)));
                check(same(proposed, projection(wire)),
                        "Pilihan pengelola memuat isian/identitas yang belum dapat dipulihkan persis. Seluruh paket dipertahankan; tidak ada sumber yang diubah sebagian.");
                int changedCount = 0;
                for (int index = 0; index < updates.length(); index++)
                    if (updates.optJSONObject(index).optBoolean("changed")) changedCount++;
                NativeJson.put(preview, "sourceCount", updates.length());
                NativeJson.put(preview, "changeCount", changedCount);
                NativeJson.put(preview, "preserveNote",
                        "Versi lokal lama, seluruh foto dan arsip paket tetap disimpan. Isian pribadi native yang tidak dikirim ke server dipertahankan dari sumber asli perangkat ini.");
            }
        } catch (IllegalArgumentException error) {
            NativeJson.put(plan, "state", "blocked");
            plan.optJSONArray("blockers").put(error.getMessage());
            NativeJson.put(payload, "updates", new JSONArray());
        }
        // The size limit is checked after the catch. An oversized payload therefore throws and
        // stores nothing, even for a blocked plan.
        String json = payload.toString();
        check(json.length() <= MAX_ARCHIVE, "Arsip penyamaan terlalu besar; sumber tidak diubah.");
        // dataHash covers the payload; data recomputes it on every read and refuses a mismatching
        // archive.
        NativeJson.put(plan, "dataHash", NativeOffice.hash(payload));
        SQLiteDatabase db = store.getWritableDatabase();
        db.beginTransaction();
        try {
            savePlan(db, plan, true);
            // Writes the plan row and all chunks in one transaction, so a partial archive is never
            // committed.
            for (int index = 0, part = 0; index < json.length(); index += CHUNK, part++) {
                ContentValues item = new ContentValues();
                item.put("id", plan.optString("id"));
                item.put("part", part);
                item.put("data", json.substring(index, Math.min(json.length(), index + CHUNK)));
                db.insertOrThrow("native_reconciliation_data", null, item);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return NativeJson.copy(plan);
    }

    /**
     * Builds the one-line preview summary for a source. Any kind other than unit, fuel or
     * maintenance uses the activity, date and person fields.
     */
    private static String description(String kind, JSONObject body) {
        return kind.equals("unit") ? body.optString("code") + " · " + body.optString("type")
                + " · " + body.optString("meter")
                : kind.equals("fuel") ? body.optString("liter") + " liter · "
                + body.optString("jenisBbm") + " · " + body.optString("aksi") + " · " + body.optString("person")
                : kind.equals("maintenance") ? body.optString("ticketStatus") + " · "
                + body.optString("keluhan") + " · " + body.optString("person")
                : body.optString("kegiatan") + " · " + body.optString("date") + " · " + body.optString("person");
    }

    /**
     * Inserts a new plan row or updates an existing one. An update must touch exactly one row,
     * otherwise it throws inside the caller's transaction.
     */
    private static void savePlan(SQLiteDatabase db, JSONObject plan, boolean create) {
        ContentValues values = new ContentValues();
        values.put("id", plan.optString("id"));
        values.put("queue_id", plan.optString("queueId"));
        values.put("site", plan.optString("site"));
        values.put("day", plan.optString("date"));
        values.put("origin", plan.optString("origin"));
        values.put("project_id", plan.optString("projectId"));
        values.put("packet_id", plan.optString("packetId"));
        values.put("state", plan.optString("state"));
        values.put("body", plan.toString());
        if (create) db.insertOrThrow("native_reconciliation", null, values);
        else check(db.update("native_reconciliation", values, "id=?",
                new String[]{plan.optString("id")}) == 1, "Pratinjau penyamaan sudah berubah.");
    }

    /**
     * Returns the stored plan JSON, or null when no plan has this id.
     */
    static JSONObject get(NativeStore store, String id) {
        try (Cursor cursor = store.getReadableDatabase().rawQuery(
                "SELECT body FROM native_reconciliation WHERE id=?", new String[]{id})) {
            return cursor.moveToFirst() ? parse(cursor.getString(0)) : null;
        }
    }

    /**
     * Reassembles and verifies a plan's payload. Parts must arrive numbered 0, 1, 2, … without
     * gaps, the text may not grow past MAX_ARCHIVE, and the parsed payload must hash to the plan's
     * dataHash. Inside a delivery read, the result is cached under id plus dataHash.
     */
    private static JSONObject data(NativeStore store, JSONObject plan) {
        DeliveryRead read = deliveryRead(store);
        String cacheKey = plan.optString("id") + ":" + plan.optString("dataHash");
        if (read != null && read.archives.containsKey(cacheKey)) return read.archives.get(cacheKey);
        StringBuilder json = new StringBuilder();
        try (Cursor cursor = store.getReadableDatabase().rawQuery(
                "SELECT part,data FROM native_reconciliation_data WHERE id=? ORDER BY part",
                new String[]{plan.optString("id")})) {
            for (int expectedPart = 0; cursor.moveToNext(); expectedPart++) {
                check(cursor.getInt(0) == expectedPart,
                        "Urutan arsip penyamaan tidak lengkap.");
                json.append(cursor.getString(1));
                check(json.length() <= MAX_ARCHIVE, "Arsip penyamaan melewati batas.");
            }
        }
        JSONObject payload = parse(json.toString());
        check(NativeOffice.hash(payload).equals(plan.optString("dataHash")),
                "Arsip pilihan pengelola berubah. Sumber lokal tidak ditimpa.");
        if (read != null) {
            read.unchanged();
            read.archives.put(cacheKey, payload);
        }
        return payload;
    }

    /**
     * Reads one office_queue document by id through NativeLargeText; a missing entry throws
     * instead of returning null.
     */
    private static JSONObject queueRecord(SQLiteDatabase database, String id) {
        String value = NativeLargeText.read(database, NativeLargeText.Document.OFFICE_QUEUE,
                "id=?", new String[]{id});
        check(value != null, "Antrean asli tidak tersedia.");
        return parse(value);
    }

    /**
     * Re-reads the queue entry and requires the same revision the caller holds, so apply works on
     * the entry the user saw.
     */
    private static JSONObject currentQueue(NativeStore store, JSONObject queue) {
        SQLiteDatabase database = store.getReadableDatabase();
        return NativeLargeText.snapshot(database, () -> {
            JSONObject current = queueRecord(database, queue.optString("id"));
            check(current.optInt("revision") == queue.optInt("revision")
                            && NativeOffice.queueMatches(current),
                    "Antrean berubah. Buka status terbaru sebelum menyamakan.");
            return current;
        });
    }

    /**
     * Applies a stored preview in one transaction, so every write (history rows, record updates,
     * the plan and sibling retirements) commits together or not at all. An already applied plan
     * returns its existing proof after revalidation. Otherwise the binding, freeze, readiness,
     * draft and fingerprint checks run again before anything is written.
     */
    static JSONObject apply(NativeStore store, JSONObject queue, String planId) throws Exception {
        SQLiteDatabase db = store.getWritableDatabase();
        db.beginTransaction();
        try {
            JSONObject plan = get(store, planId);
            check(plan != null && plan.optString("queueId").equals(queue.optString("id")),
                    "Pratinjau bukan milik antrean ini.");
            JSONObject payload = data(store, plan);
            JSONObject currentQueue = currentQueue(store, queue);
            // Binding is rechecked against the freshly read queue, using the receipt and wire
            // stored at preview, not those passed to prepare.
            binding(currentQueue, payload.optJSONObject("receipt"), payload.optJSONObject("wire"));
            check(NativeOffice.hash(currentQueue.optJSONObject("envelope"))
                            .equals(payload.optString("envelopeHash"))
                            && NativeOffice.hash(decision(currentQueue))
                            .equals(payload.optString("decisionHash")),
                    "Antrean atau keputusan pengelola berubah. Periksa kembali sebelum menyamakan.");
            if (plan.optString("state").equals("applied")) {
                JSONObject existing = plan.optJSONObject("proof");
                check(validProof(store, plan, existing, null), "Bukti penyamaan tidak lengkap.");
                db.setTransactionSuccessful();
                return NativeJson.copy(existing);
            }
            check(plan.optString("state").equals("preview"),
                    "Paket ini belum dapat disamakan. Baca hal yang perlu diperiksa pada pratinjau.");
            JSONObject template = frozen(store, currentQueue);
            JSONObject localReview = readyReview(store, currentQueue, template,
                    payload.optInt("recoverySchema") == 1);
            // The batch group is verified before any write; retireLaterSiblings needs these rows
            // to compare each sibling with its checked state.
            JSONArray batch = template.has("nativeBatch")
                    ? checkedBatch(store, currentQueue, template) : null;
            if (payload.optInt("recoverySchema") == 1)
                unchangedDrafts(store, template, localReview, payload.optJSONObject("preservedDrafts"));
            // The local fingerprint must equal the one captured at preview, so local edits made
            // after the preview was opened block the apply.
            check(localReview.optString("fingerprint").equals(plan.optString("localFingerprint")),
                    "Pekerjaan lokal berubah setelah pratinjau dibuka. Isian terbaru dipertahankan.");
            JSONArray updates = payload.optJSONArray("updates");
            JSONArray recovered = new JSONArray();
            String now = Instant.now().toString();
            if (payload.optInt("recoverySchema") != 1) {
                // Changed activities are recomputed from the stored updates, and the cross-day
                // check runs again because other documents may have started referencing them since
                // the preview.
                Set<String> changedMovements = new HashSet<>();
                for (int index = 0; index < updates.length(); index++) {
                    JSONObject update = updates.optJSONObject(index);
                    if (update.optBoolean("changed") && !update.optJSONObject("before")
                            .optString("kind").equals("unit"))
                        changedMovements.add(update.optString("id"));
                }
                crossDay(store, plan.optString("site"), plan.optString("date"), changedMovements);
                for (int index = 0; index < updates.length(); index++) {
                    JSONObject update = updates.optJSONObject(index);
                    JSONObject current = store.get(update.optString("id"));
                    JSONObject expected = update.optJSONObject("before");
                    JSONObject body = update.optJSONObject("body");
                    // Each record must still equal its stored before value and have no working
                    // copy.
                    check(current != null && same(current, expected)
                                    && store.workingCopy(current.optString("id")) == null,
                            "Sumber berubah atau masih memiliki perubahan sementara.");
                    check(!body.has("photos") || body.optJSONArray("photos").length() == 0
                            || NativeEvidence.validPhotos(
                            body.optJSONArray("photos"), plan.optString("site")),
                            "Foto pilihan belum tersedia lengkap; sumber tidak ditimpa.");
                    // For a changed record, the old snapshot is archived in history under its
                    // current revision, and the record is updated only if it still has that
                    // revision. For example, revision 4 gives a history row at 4 and a record at
                    // 5. Unchanged records keep their revision.
                    int nextRevision = current.optInt("revision");
                    if (update.optBoolean("changed")) {
                        ContentValues history = new ContentValues();
                        history.put("record_id", current.optString("id"));
                        history.put("revision", nextRevision);
                        history.put("snapshot", current.toString());
                        history.put("reason",
                                "Disamakan secara eksplisit dengan pilihan pengelola; catatan lokal lama tetap diarsipkan.");
                        history.put("changed_at", now);
                        db.insertOrThrow("history", null, history);
                        ContentValues value = new ContentValues();
                        value.put("body", body.toString());
                        value.put("revision", ++nextRevision);
                        value.put("updated_at", now);
                        check(db.update("records", value, "id=? AND revision=?",
                                new String[]{current.optString("id"), String.valueOf(nextRevision - 1)}) == 1,
                                "Sumber telah berubah.");
                    }
                    // Every source, changed or not, is listed in the proof with its resulting
                    // revision and body fingerprint; ancestry uses these later.
                    recovered.put(obj("id", current.optString("id"), "revision", nextRevision,
                            "bodyHash", NativeJson.fingerprint(body)));
                }
            } else recovered = NativeRecovery.apply(store, plan, payload, now);
            // The proof is hashed once now, with an empty nativeFingerprint, and again after the
            // final review fills that field.
            JSONObject proof = obj("schema", 1, "id", plan.optString("id"),
                    "queueId", plan.optString("queueId"), "origin", plan.optString("origin"),
                    "projectId", plan.optString("projectId"), "packetId", plan.optString("packetId"),
                    "site", plan.optString("site"), "date", plan.optString("date"),
                    "receipt", NativeJson.copy(payload.optJSONObject("receipt")),
                    "selectedReceipt", NativeJson.copy(payload.optJSONObject("receipt")),
                    "wireHash", NativeOffice.hash(payload.optJSONObject("wire")),
                    "nativeFingerprint", "", "versionFloor", payload.optJSONObject("receipt")
                            .optInt("version"), "appliedAt", now, "sources", recovered);
            NativeJson.put(proof, "proofHash", NativeOffice.hash(proof));
            NativeJson.put(plan, "state", "applied");
            NativeJson.put(plan, "proof", proof);
            NativeJson.put(plan, "appliedAt", now);
            savePlan(db, plan, false);
            // After writing, the site's review must still be preparable and the rebuilt packet
            // must project like the wire (or pass NativeRecovery.verifyApplied). Failure throws
            // inside the transaction and undoes every write.
            JSONObject finalReview = NativeField.review(store, plan.optString("site"), plan.optString("date"));
            check(finalReview.optBoolean("canPrepare"),
                    "Hasil penyamaan belum memenuhi aturan sumber; seluruh perubahan dibatalkan.");
            if (payload.optInt("recoverySchema") == 1) {
                unchangedDrafts(store, template, finalReview, payload.optJSONObject("preservedDrafts"));
                NativeRecovery.verifyApplied(payload, NativeOffice.adaptBusiness(packetFromReview(template, finalReview)));
            } else {
                check(finalReview.optJSONArray("drafts").length() == 0,
                        "Masih ada draf; seluruh perubahan dibatalkan.");
                check(same(projection(NativeOffice.adapt(packetFromReview(template, finalReview))),
                                projection(payload.optJSONObject("wire"))),
                        "Hasil sumber tidak sama dengan pilihan pengelola; seluruh perubahan dibatalkan.");
            }
            // The final local fingerprint goes into the proof, and proofHash is recomputed without
            // the old hash, matching how validProofUncached verifies it.
            NativeJson.put(proof, "nativeFingerprint", finalReview.optString("fingerprint"));
            proof.remove("proofHash");
            NativeJson.put(proof, "proofHash", NativeOffice.hash(proof));
            NativeJson.put(plan, "proof", proof);
            savePlan(db, plan, false);
            retireLaterSiblings(store, plan, template, batch, proof, now);
            db.setTransactionSuccessful();
            return proof;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Reports whether some applied plan with a valid proof reconciled the batch this packet
     * belongs to: same batchId, groupHash, site and date, with the plan's packetId equal to the
     * packet's id. Applied plans are checked newest first.
     */
    static boolean retiredBatch(NativeStore store, JSONObject queue) {
        JSONObject delivery = queue == null ? null : queue.optJSONObject("nativeBatch");
        if (delivery == null) return false;
        for (JSONObject plan : appliedPlans(store)) {
            JSONObject proof = plan.optJSONObject("proof");
            if (proof == null || !validProof(store, plan, proof, null)) continue;
            JSONObject template = data(store, plan).optJSONObject("template");
            JSONObject appliedBatch = template == null ? null : template.optJSONObject("nativeBatch");
            if (appliedBatch != null && appliedBatch.optString("batchId").equals(delivery.optString("batchId"))
                    && appliedBatch.optString("groupHash").equals(delivery.optString("groupHash"))
                    && plan.optString("site").equals(queue.optString("site"))
                    && plan.optString("date").equals(queue.optString("date"))
                    && plan.optString("packetId").equals(queue.optString("id")))
                return true;
        }
        return false;
    }

    /**
     * Exports the packet's version and requires its sha256 to equal the given nativeSha256 before
     * asking retiredBatch. Any exception returns false.
     */
    static boolean retiredGroup(NativeStore store, JSONObject packet) {
        try {
            JSONObject current = NativeField.exportPacket(store, packet.optString("site"),
                    packet.optString("date"), packet.optInt("version"));
            return packet.optString("nativeSha256").equals(current.optString("sha256"))
                    && retiredBatch(store, current);
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Confirms that a superseded queue entry was retired by a valid reconciliation. The entry must
     * be untouched and carry a schema-1 pointer whose proof hash, envelope hash and source queue
     * id match an applied plan. The source queue must be in the same batch with a lower version,
     * and the packet's group must be retired. Any exception returns false.
     */
    static boolean supersededQueue(NativeStore store, JSONObject queue) {
        try {
            if (!queue.optString("state").equals("superseded") || queue.optInt("attempts") != 0
                    || queue.has("receipt") || !NativeOffice.queueMatches(queue)) return false;
            JSONObject pointer = queue.optJSONObject("supersededBy");
            JSONObject plan = pointer == null ? null
                    : get(store, pointer.optString("reconciliationId"));
            JSONObject proof = plan == null ? null : plan.optJSONObject("proof");
            if (pointer == null || pointer.optInt("schema") != 1 || proof == null
                    || !validProof(store, plan, proof, null)
                    || !pointer.optString("proofHash").equals(proof.optString("proofHash"))
                    || !pointer.optString("envelopeHash").equals(NativeOffice.hash(queue.optJSONObject("envelope")))
                    || !pointer.optString("sourceQueueId").equals(plan.optString("queueId"))) return false;
            SQLiteDatabase db = store.getReadableDatabase();
            JSONObject source = NativeLargeText.snapshot(db, () -> queueRecord(db, plan.optString("queueId")));
            return sameBatch(source, queue) && queue.optInt("version") > source.optInt("version")
                    && retiredGroup(store, queue);
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Marks each batch part after the applied one as superseded with a pointer to this plan's
     * proof. checkedGroup is 0-based while batchIndex is 1-based, so starting at batchIndex skips
     * the applied part. For example, batchIndex 2 of 4 retires array positions 2 and 3, which are
     * parts 3 and 4. Each part must still match its checked state, and its update is guarded by
     * revision.
     */
    private static void retireLaterSiblings(NativeStore store, JSONObject sourcePlan,
                                            JSONObject template, JSONArray checkedGroup,
                                            JSONObject proof, String now) {
        if (!template.has("nativeBatch")) return;
        check(checkedGroup != null, "Kelompok asal belum diperiksa utuh.");
        int applied = template.optJSONObject("nativeBatch").optInt("batchIndex");
        SQLiteDatabase db = store.getWritableDatabase();
        for (int index = applied; index < checkedGroup.length(); index++) {
            JSONObject expected = checkedGroup.optJSONObject(index);
            JSONObject current = queueRecord(db, expected.optString("id"));
            check(current.optInt("revision") == expected.optInt("revision")
                            && same(current.optJSONObject("envelope"),
                            expected.optJSONObject("envelope"))
                            && current.optInt("attempts") == 0 && !current.has("receipt")
                            && List.of("pending", "waiting_base").contains(current.optString("state")),
                    "Bagian lain berubah selama penyamaan. Seluruh perubahan dibatalkan.");
            JSONObject updated = NativeJson.copy(current);
            NativeJson.put(updated, "state", "superseded");
            NativeJson.put(updated, "revision", current.optInt("revision") + 1);
            NativeJson.put(updated, "message",
                    "Kelompok ini diganti setelah keputusan pengelola. Siapkan pengiriman baru dari catatan yang sudah diselaraskan.");
            NativeJson.put(updated, "supersededBy", obj("schema", 1,
                    "reconciliationId", sourcePlan.optString("id"),
                    "sourceQueueId", sourcePlan.optString("queueId"),
                    "proofHash", proof.optString("proofHash"),
                    "envelopeHash", NativeOffice.hash(current.optJSONObject("envelope")), "at", now));
            ContentValues values = new ContentValues();
            values.put("revision", updated.optInt("revision"));
            values.put("data", updated.toString());
            check(db.update("office_queue", values, "id=? AND revision=?",
                    new String[]{current.optString("id"), String.valueOf(current.optInt("revision"))}) == 1,
                    "Bagian antrean berubah; penyamaan dibatalkan.");
        }
    }

    /**
     * Returns a copy of the source's body, or of the whole source when it has none. Supply sources
     * lose their history, so the fingerprint covers content only.
     */
    private static JSONObject sourceBody(JSONObject source, String sourceType) {
        JSONObject body = source.optJSONObject("body");
        JSONObject result = NativeJson.copy(body == null ? source : body);
        if (sourceType.equals("supply")) result.remove("history");
        return result;
    }

    /**
     * Takes a history row's own revision, else its snapshot or record revision, else 0;
     * deliveryHistory filters on this value.
     */
    private static int historyRevision(JSONObject row) {
        JSONObject snapshot = row.optJSONObject("snapshot");
        if (snapshot == null) snapshot = row.optJSONObject("record");
        return row.has("revision") ? row.optInt("revision")
                : snapshot == null ? 0 : snapshot.optInt("revision");
    }

    /**
     * Proves that the current record descends from the proof's source state. At the same revision,
     * the body fingerprint must match. At a higher revision, a local history snapshot with the
     * source's revision and body fingerprint must exist, and entries flagged selectedServerHistory
     * are ignored. For example, proof revision 5 with current 7 searches history for revision 5,
     * while current revision 3 fails.
     */
    private static boolean ancestry(JSONObject current, JSONArray history, JSONObject source) {
        String sourceType = source.optString("sourceType", "record");
        if (current == null || current.optInt("revision") < source.optInt("revision")) return false;
        if (current.optInt("revision") == source.optInt("revision"))
            return NativeJson.fingerprint(sourceBody(current, sourceType))
                    .equals(source.optString("bodyHash"));
        for (int index = 0; index < history.length(); index++) {
            JSONObject row = history.optJSONObject(index);
            JSONObject snapshot = row.optJSONObject("snapshot");
            if (snapshot == null) snapshot = row.optJSONObject("record");
            if (!row.optBoolean("selectedServerHistory") && snapshot != null
                    && snapshot.optInt("revision") == source.optInt("revision")
                    && NativeJson.fingerprint(sourceBody(snapshot, sourceType))
                    .equals(source.optString("bodyHash")))
                return true;
        }
        return false;
    }

    /**
     * Caches the verdict per plan hash inside a delivery read, but only when no current packet is
     * given, because the verdict then depends on stored records alone.
     */
    private static boolean validProof(NativeStore store, JSONObject plan, JSONObject proof,
                                      JSONObject currentPacket) {
        DeliveryRead read = deliveryRead(store);
        if (read != null && currentPacket == null) {
            String cacheKey = NativeOffice.hash(plan);
            Boolean cached = read.proofs.get(cacheKey);
            if (cached != null) return cached;
            boolean result = validProofUncached(store, plan, proof, null);
            read.unchanged();
            read.proofs.put(cacheKey, result);
            return result;
        }
        return validProofUncached(store, plan, proof, currentPacket);
    }

    /**
     * Checks a proof against its plan and archive. The hash must be self-consistent, the receipt
     * must appear unchanged in both receipt fields, the wire hash must equal both the receipt's
     * contentHash and the archived wire, and scope fields must match. Every listed source must
     * still descend from its proved state. With currentPacket, rows come from that packet and the
     * packet must be no older than appliedAt; otherwise they come from NativeRecovery. Any
     * exception yields false.
     */
    private static boolean validProofUncached(NativeStore store, JSONObject plan, JSONObject proof,
                                      JSONObject currentPacket) {
        try {
            if (proof == null || !plan.optString("state").equals("applied")) return false;
            JSONObject unsigned = NativeJson.copy(proof);
            unsigned.remove("proofHash");
            if (!NativeOffice.hash(unsigned).equals(proof.optString("proofHash"))) return false;
            JSONObject payload = data(store, plan);
            JSONObject receipt = payload.optJSONObject("receipt");
            if (!same(receipt, proof.optJSONObject("receipt"))
                    || !same(receipt, proof.optJSONObject("selectedReceipt"))
                    || !receipt.optString("contentHash").equals(proof.optString("wireHash"))
                    || !NativeOffice.hash(payload.optJSONObject("wire")).equals(proof.optString("wireHash"))
                    || receipt.optInt("version") != proof.optInt("versionFloor")) return false;
            for (String key : List.of("id", "queueId", "origin", "projectId", "packetId", "site", "date"))
                if (!plan.optString(key).equals(proof.optString(key))) return false;
            Map<String, JSONObject> currentRows = new HashMap<>();
            if (currentPacket != null) {
                if (Instant.parse(currentPacket.optString("at"))
                        .isBefore(Instant.parse(proof.optString("appliedAt")))) return false;
                JSONArray evidence = currentPacket.optJSONObject("snapshot")
                        .optJSONArray("evidence");
                for (int index = 0; index < evidence.length(); index++) {
                    JSONObject row = evidence.optJSONObject(index);
                    currentRows.put(row.optString("sourceType") + ":" + row.optString("id"), row);
                }
            }
            JSONArray sources = proof.optJSONArray("sources");
            // A proof that lists no sources is never valid.
            if (sources == null || sources.length() == 0) return false;
            for (int index = 0; index < sources.length(); index++) {
                JSONObject source = sources.optJSONObject(index);
                String sourceType = source.optString("sourceType", "record");
                if (currentPacket != null) {
                    JSONObject current = currentRows.get(sourceType + ":" + source.optString("id"));
                    JSONArray history = current == null ? null
                            : sourceType.equals("supply")
                            ? current.optJSONObject("body").optJSONArray("history")
                            : current.optJSONArray("history");
                    if (current == null || !current.optString("site").equals(plan.optString("site"))
                            || !ancestry(current, history == null ? new JSONArray() : history, source)) return false;
                } else {
                    JSONObject current = NativeRecovery.get(store, sourceType, plan.optString("site"), source.optString("id"));
                    if (current == null || !current.optString("site").equals(plan.optString("site"))
                            || !ancestry(current, NativeRecovery.history(store, sourceType, plan.optString("site"), source.optString("id")), source))
                        return false;
                }
            }
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Finds the strongest applied proof for a packet at version floor. The export at that version
     * must carry queueId. Among valid proofs for the same scope whose versionFloor is below floor,
     * the highest wins; for example, with floor 8 and proofs at 3, 5 and 9, the result is the
     * proof at 5. Returns a copy, or null when none qualify.
     */
    static JSONObject basis(NativeStore store, String origin, String projectId, String queueId,
                            String site, String day, int floor) {
        JSONObject current;
        try {
            current = NativeField.exportPacket(store, site, day, floor);
            if (!current.optString("id").equals(queueId)) return null;
        } catch (Exception error) {
            return null;
        }
        JSONObject best = null;
        try (Cursor cursor = store.getReadableDatabase().rawQuery(
                "SELECT body FROM native_reconciliation WHERE origin=? AND project_id=? AND packet_id=? AND site=? AND day=? AND state='applied'",
                new String[]{origin, projectId, queueId, site, day})) {
            while (cursor.moveToNext()) {
                JSONObject plan = parse(cursor.getString(0));
                JSONObject proof = plan.optJSONObject("proof");
                if (proof != null && proof.optInt("versionFloor") < floor
                        && validProof(store, plan, proof, current)
                        && (best == null || proof.optInt("versionFloor") > best.optInt("versionFloor")))
                    best = proof;
            }
        }
        return best == null ? null : NativeJson.copy(best);
    }

    /**
     * Keeps only the identifying and content keys of a source, so baseline hashes ignore any other
     * fields.
     */
    private static JSONObject sourceCore(JSONObject source) {
        JSONObject result = new JSONObject();
        for (String key : List.of("id", "kind", "site", "status", "revision", "body", "updatedAt",
                "department", "title"))
            if (source.has(key)) NativeJson.put(result, key, source.opt(key));
        return result;
    }

    /**
     * Looks up the evidence row whose scoped core hashes to sourceHash. The wire being previewed
     * on this thread is consulted first, then archived wires of valid applied plans, newest first.
     * A hash not in sha256:hex form returns null at once.
     */
    static JSONObject resourceBaseline(NativeStore store, String sourceType, String id,
                                       String sourceHash) {
        if (!sourceHash.matches("sha256:[a-f0-9]{64}")) return null;
        SelectedBasis previous = SELECTED_BASIS.get();
        if (previous != null && previous.store() == store) {
            JSONObject selected = selectedBaseline(previous.wire(), previous.site(), sourceType, id, sourceHash);
            if (selected != null) return selected;
        }
        for (JSONObject plan : appliedPlans(store)) {
            JSONObject proof = plan.optJSONObject("proof");
            if (proof == null || !validProof(store, plan, proof, null)) continue;
            JSONObject wire = data(store, plan).optJSONObject("wire");
            JSONObject recovery = wire == null ? null : wire.optJSONObject("nativeRecovery");
            JSONObject snapshot = recovery == null ? null : recovery.optJSONObject("snapshot");
            JSONArray evidence = snapshot == null ? null : snapshot.optJSONArray("evidence");
            for (int index = 0; evidence != null && index < evidence.length(); index++) {
                JSONObject row = evidence.optJSONObject(index);
                if (!id.equals(row.optString("id")) || !sourceType.equals(row.optString("sourceType"))
                        || !plan.optString("site").equals(row.optString("site"))) continue;
                JSONObject scoped = NativeRecovery.scopedEvidence(
                        new JSONArray().put(row), plan.optString("site")).optJSONObject(0);
                if (NativeOffice.hash(sourceCore(scoped)).equals(sourceHash)) return NativeJson.copy(row);
            }
        }
        return null;
    }

    /**
     * Returns the highest versionFloor among valid applied proofs for the current packet at this
     * site and day, or 0 when there is no packet or no such proof.
     */
    static int versionFloor(NativeStore store, String site, String day) {
        JSONObject current = NativeField.packet(store, site, day);
        if (current == null) return 0;
        int result = 0;
        try (Cursor cursor = store.getReadableDatabase().rawQuery(
                "SELECT body FROM native_reconciliation WHERE site=? AND day=? AND packet_id=? AND state='applied'",
                new String[]{site, day, current.optString("id")})) {
            while (cursor.moveToNext()) {
                JSONObject plan = parse(cursor.getString(0));
                JSONObject proof = plan.optJSONObject("proof");
                if (proof != null && validProof(store, plan, proof, null))
                    result = Math.max(result, proof.optInt("versionFloor"));
            }
        }
        return result;
    }

    static JSONArray deliveryHistory(NativeStore store, String id, JSONArray local) {
        return deliveryHistory(store, "record", id, local);
    }

    /**
     * Applied plans are read newest first (rowid DESC); deliveryHistory and resourceBaseline
     * therefore use the most recent match. Inside a delivery read, the list is cached for later
     * calls.
     */
    private static List<JSONObject> appliedPlans(NativeStore store) {
        DeliveryRead read = deliveryRead(store);
        if (read != null && read.plans != null) return read.plans;
        ArrayList<JSONObject> result = new ArrayList<>();
        try (Cursor cursor = store.getReadableDatabase().rawQuery(
                "SELECT body FROM native_reconciliation WHERE state='applied' ORDER BY rowid DESC",
                null)) {
            while (cursor.moveToNext()) result.add(parse(cursor.getString(0)));
        }
        if (read != null) {
            read.unchanged();
            read.plans = result;
        }
        return result;
    }

    /**
     * Merges archived server history into a source's local history. The newest applied plan whose
     * proof lists this source is used, and its proof must still validate, otherwise this throws.
     * Local entries older than the proved revision are dropped and the archived selected entries
     * are appended. For example, with a proved revision of 5 and local entries at 3, 5 and 6, the
     * result holds 5 and 6 followed by the server entries. Without a listing plan or archived
     * entries, local is returned unchanged.
     */
    static JSONArray deliveryHistory(NativeStore store, String sourceType, String id, JSONArray local) {
        JSONObject plan = null;
        JSONObject sourceBasis = null;
        for (JSONObject candidate : appliedPlans(store)) {
            JSONObject proof = candidate.optJSONObject("proof");
            if (proof == null) continue;
            JSONArray sources = proof.optJSONArray("sources");
            for (int index = 0; index < sources.length(); index++)
                if (sources.optJSONObject(index).optString("id").equals(id)
                        && sources.optJSONObject(index).optString("sourceType", "record").equals(sourceType)) {
                    sourceBasis = sources.optJSONObject(index);
                    plan = candidate;
                    // This break leaves only the inner loop; the check below stops the outer loop
                    // at the first plan that lists the source.
                    break;
                }
            if (plan != null) break;
        }
        if (plan == null) return local;
        check(validProof(store, plan, plan.optJSONObject("proof"), null),
                "Bukti penyamaan sumber berubah. Riwayat asli tetap tersimpan; siapkan paket setelah bukti diperiksa.");
        JSONObject payload = data(store, plan);
        JSONObject rowsBySource = payload.optJSONObject("selectedHistory");
        // Recovery payloads key selected history as sourceType:id, while merge payloads use the
        // bare id, matching how prepare and NativeRecovery store them.
        JSONArray selected = rowsBySource == null ? null : rowsBySource
                .optJSONArray(payload.optInt("recoverySchema") == 1 ? sourceType + ":" + id : id);
        if (selected == null) return local;
        JSONArray result = new JSONArray();
        for (int index = 0; index < local.length(); index++)
            if (historyRevision(local.optJSONObject(index)) >= sourceBasis.optInt("revision"))
                result.put(local.optJSONObject(index));
        for (int index = 0; index < selected.length(); index++) result.put(selected.optJSONObject(index));
        return result;
    }

    static JSONObject deliverySource(NativeStore store, String sourceType, JSONObject current) {
        return current;
    }
}
