/*
 * Records a fuel receipt that a worker states through the assistant, saving it as a local stock
 * movement in steps that each re-check who is acting and where. inspect lists the site's fuel
 * stocks with their balances. prepare turns a chosen stock, an amount in liters and an operation
 * id into a hashed package holding the scope, the stock and ledger fingerprints and the movement
 * body. commit checks that package, confirms nothing it fingerprinted has changed, and saves the
 * movement once inside a database transaction. The record id is derived from the account and
 * operation id, so a repeated commit finds the earlier record, and completedResult rebuilds the
 * outcome from that record.
 */
package id.co.cynolin.admin;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeAssistantFuelTask {
    /**
     * Fixed reference text written into each movement; checkedPrepared and completedResult both
     * require this exact string, so changing it makes receipts saved with the old text fail those
     * checks.
     */
    static final String REFERENCE = "Penerimaan berdasarkan laporan petugas melalui asisten; tanpa nomor bukti";

    private static final String TYPE = "fuel-receipt-v1";
    private static final String META = "assistantReceipt";
    /**
     * Caps the choices inspect lists; stocks past the cap are still counted so the payload can
     * report truncation.
     */
    private static final int MAX_CHOICES = 200;

    private NativeAssistantFuelTask() {
    }

    private static JSONObject obj(Object... values) {
        return NativeSupply.obj(values);
    }

    private static void put(JSONObject object, String key, Object value) {
        NativeJson.put(object, key, value);
    }

    /**
     * Every failed check becomes an IllegalStateException with a user-facing message; commit
     * relies on that type when it turns a failed stock choice into Changed.
     */
    private static void need(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }

    /**
     * Null stays JSON null; otherwise trailing zeros are dropped and the plain form avoids
     * exponent notation, so 250.500 becomes "250.5" and 1E+3 becomes "1000".
     */
    private static Object number(BigDecimal value) {
        return value == null ? JSONObject.NULL : value.stripTrailingZeros().toPlainString();
    }

    /**
     * Accepts one positive amount with at most 12 integer digits and 6 decimals, comma or dot as
     * separator, and an optional liter suffix; input over 100 characters is rejected before any
     * regex runs.
     */
    static BigDecimal parseLiters(String value) {
        if (value == null || value.length() > 100) {
            throw new IllegalArgumentException("Tulis satu jumlah liter, misalnya 250 atau 250,5.");
        }
        // The suffix is cut only at the end after lowercasing, so "250 Liter" and "250l" both
        // become "250"; the second trim removes the space left before the suffix.
        String text = value.trim().toLowerCase(Locale.ROOT)
                .replaceAll("\\s*(?:liter|litre|liters|litres|ltr|lt|l)$", "")
                .trim();
        // One separator followed by exactly three digits, with a non-zero leading part, could be a
        // decimal or thousands, so "1.250" and "1,250" are refused while "0,125" and "1,25" go on.
        if (text.matches("[1-9][0-9]*[.,][0-9]{3}")) {
            throw new IllegalArgumentException("Angka itu bisa berarti desimal atau ribuan. Tulis tanpa pemisah ribuan, misalnya 1250; untuk desimal tulis 1,25.");
        }
        // Leading zeros are refused ("012" fails) except a lone 0 or 0 with decimals, so "0,5"
        // passes; grouped thousands such as "1.250.000" also fail here.
        if (!text.matches("(?:0|[1-9][0-9]{0,11})(?:[.,][0-9]{1,6})?")) {
            throw new IllegalArgumentException("Tulis satu jumlah liter tanpa pemisah ribuan, misalnya 250 atau 250,5.");
        }
        // Zero passes the pattern ("0" or "0,000"), so this sign check is what rejects it.
        BigDecimal quantity = NativeRules.quantity(text);
        if (quantity.signum() <= 0) {
            throw new IllegalArgumentException("Jumlah penerimaan harus lebih dari nol liter.");
        }
        // Scale is normalised so an amount typed as 250,50 or 250,5 gives the same plain text in
        // later fingerprints and summaries.
        return quantity.stripTrailingZeros();
    }

    /**
     * Builds the snapshot of who is recording where, used as the gate for every step and as the
     * value later compared and hashed. Checks run in order: open store, active scoped account,
     * site and department shape, write mode, storage compartment, a fresh verified profile, the
     * profile's authority against the host, recorder name, work route and site status. Each
     * failure throws its own message. The result holds today's date, an authority fingerprint, the
     * authority revision and the site data generation, so a later change to any of these shows up
     * as a different scope.
     */
    private static JSONObject scope(NativeFeatureHost host) {
        need(host != null && host.store() != null, "Buka lokasi kerja dan masuk akun terlebih dahulu.");
        NativeStore store = host.store();
        Context context = store.context();
        String accountId = host.accountId();
        String site = host.site();
        String work = host.jobDesk();
        String department = host.department();
        String person = host.person();
        // The host's account id must be well formed, equal the active account, and scoped storage
        // must be on, so a host left over from another account is refused.
        need(NativeAccountStorage.accountId(accountId)
                        && accountId.equals(NativeAccountStorage.activeAccountId(context))
                        && NativeAccountStorage.scoped(context),
                "Akun berubah. Buka kembali bantuan pada akun yang aktif.");
        need(site != null && !site.isBlank() && site.length() <= 80
                        && department != null && !department.isBlank() && department.length() <= 80,
                "Pilih lokasi dan bidang pekerjaan dahulu.");
        // The (?s) flag lets .* cross line breaks, so a control character anywhere in the text,
        // after a newline included, is found and refused.
        need(!site.matches("(?s).*[\\p{Cntrl}].*") && !department.matches("(?s).*[\\p{Cntrl}].*"),
                "Pilihan lokasi atau bidang belum sah.");
        // Read-only summary views stop here even when the account could otherwise write.
        need(!host.summaryReadOnly(), "Ringkasan ini hanya untuk dilihat. Buka pekerjaan Gudang atau Admin untuk mencatat penerimaan.");
        try {
            // getCanonicalPath resolves links and relative parts, so the real path is compared
            // with the one the account's own context gives; its IOException is wrapped by the
            // catch below.
            String compartment = context.getFilesDir().getCanonicalPath();
            need(compartment.equals(NativeAccountStorage.contextFor(context, accountId)
                            .getFilesDir().getCanonicalPath()),
                    "Ruang penyimpanan akun berubah. Masuk kembali pada akun yang benar.");
            String origin = NativeAccountStorage.serviceOrigin(context);
            JSONObject profile = NativeAccountSecure.read(
                    NativeAccountStorage.base(context), "verified-profile");
            // The profile must be schema 1, come from the same service origin, and still be usable
            // as judged by NativeAccountPolicy against the current clock.
            need(profile != null && profile.optInt("schema") == 1
                            && origin.equals(profile.optString("origin"))
                            && NativeAccountPolicy.cacheUsable(
                            profile.optLong("checkedAt"), System.currentTimeMillis()),
                    "Profil akun perlu diperiksa kembali sebelum mencatat penerimaan.");
            NativeAccountPolicy.Identity actor = NativeAccountPolicy.inspect(
                    profile.optJSONObject("account"), profile.optJSONObject("actor"),
                    profile.optJSONObject("envelope"));
            // Authority comes from the stored profile, not the task the user picked: account id,
            // job desk and manager flag must all match what the host claims.
            need(actor.authorized()
                            && accountId.equals(actor.accountId())
                            && actor.jobDesk().equals(host.authorizationJobDesk())
                            && actor.manager() == host.manager(),
                    "Izin terdaftar akun berubah. Pilihan tugas tidak menggantikan persetujuan akun.");
            need(person != null && !person.isBlank() && person.equals(actor.name()),
                    "Nama pencatat harus mengikuti profil akun yang aktif.");
            // Both the role rule and the work route for "edit:movement" at this site must allow
            // the selected work.
            need(NativeWorkContext.roleAllowed(work, actor.jobDesk(), actor.manager())
                            && NativeJobAccess.workRoute(
                            work, actor.jobDesk(), actor.manager(), "edit:movement", store, site),
                    "Pencatatan barang masuk tidak tersedia untuk tugas yang dipilih. Buka tugas Gudang, Penerimaan, atau Admin yang diizinkan.");
            need(NativeSites.newWorkAllowed(store, site),
                    "Lokasi ini sudah tidak aktif. Pilih lokasi aktif sebelum mencatat.");
            // A missing profile section yields revision 0 in the fingerprint instead of failing.
            JSONObject workerScope = profile.optJSONObject("envelope")
                    .optJSONObject("profile");
            // Folds every authority field into one fingerprint, so a change to name, job, sites,
            // worker, assignment, project, profile revision or actor authorization changes the
            // scope even when the visible fields stay the same.
            String authority = NativeJson.fingerprint(obj(
                    "account", accountId,
                    "name", actor.name(),
                    "job", actor.jobDesk(),
                    "manager", actor.manager(),
                    "sites", new JSONArray(actor.sites()),
                    "worker", actor.workerId(),
                    "assignment", actor.assignmentId(),
                    "project", actor.projectId(),
                    "profileRevision", workerScope == null
                            ? 0 : workerScope.optInt("revision"),
                    "actor", NativeOfficeAccess.authorizationFingerprint(
                            profile.optJSONObject("actor"))));
            // generation is later passed to requireGeneration in commit; date is stripped by
            // sameScope and checked on its own by sameDay and commit.
            return obj("accountId", accountId,
                    "origin", origin,
                    "compartment", compartment,
                    "database", store.getDatabaseName(),
                    "site", site,
                    "department", department,
                    "jobDesk", work,
                    "authorizationJobDesk", actor.jobDesk(),
                    "manager", actor.manager(),
                    "person", person,
                    "date", NativeRules.today(),
                    "authority", authority,
                    "authorityRevision", NativeSharedReferences.authorityRevision(store),
                    "generation", NativeSiteDataLifecycle.generation(store, site)
            );
        } catch (RuntimeException error) {
            // Rethrowing runtime exceptions keeps the need messages above intact; only checked
            // exceptions get the generic wrapper below.
            throw error;
        } catch (Exception error) {
            throw new IllegalStateException(
                    "Profil dan ruang penyimpanan belum dapat diperiksa. Isian tetap dipertahankan.", error);
        }
    }

    /**
     * Rebuilds the scope from the host now and requires the canonical text of both, date removed,
     * to be equal, so every other value, generation and authority revision included, must be
     * identical.
     */
    private static void sameScope(NativeFeatureHost host, JSONObject scope) {
        need(scope != null, "Ruang kerja penerimaan belum lengkap.");
        // The given scope is copied before its date is removed, so the caller's object keeps the
        // date for sameDay and later hashing.
        JSONObject expected = NativeJson.copy(scope);
        JSONObject actual = scope(host);
        // Dropping the date on both sides lets a step that crosses midnight pass here; sameDay
        // decides the date on its own.
        expected.remove("date");
        actual.remove("date");
        need(NativeJson.canonical(expected).equals(NativeJson.canonical(actual)),
                "Akun, lokasi, tugas, atau izin berubah. Penerimaan lama tetap disimpan untuk diperiksa pada ruang kerja semula.");
    }

    /**
     * Compares the scope's build date with today; run after reads so a balance computed for
     * yesterday is not returned as today's.
     */
    private static void sameDay(JSONObject scope) {
        need(scope.optString("date").equals(NativeRules.today()),
                "Tanggal telah berganti. Periksa kembali saldo dan tanggal penerimaan.");
    }

    /**
     * Finds the one stock with this id in the site catalog and requires a saved stock record of
     * this site, in category BBM, measured in liters and free of conflict flags on record and
     * body. The loop scans the whole catalog instead of stopping at the first match, so two
     * entries with the same id are caught, even identical ones. Every failure comes from need and
     * so is an IllegalStateException.
     */
    private static JSONObject choice(NativeStore store, String site, String stockId) {
        JSONArray catalog = NativeWork.stockChoices(store, site);
        JSONObject selected = null;
        boolean conflict = false;
        for (int index = 0; index < catalog.length(); index++) {
            JSONObject candidate = catalog.optJSONObject(index);
            if (candidate == null || !stockId.equals(candidate.optString("id"))) continue;
            if (selected != null) conflict = true;
            selected = candidate;
        }
        need(!conflict, "Acuan persediaan ganda. Periksa daftar barang dahulu.");
        need(selected != null && site.equals(selected.optString("site"))
                        && selected.optString("kind").equals("stock")
                        && selected.optString("status").equals("saved"),
                "Persediaan tidak tersedia pada lokasi ini.");
        JSONObject body = selected.optJSONObject("body");
        // The unit is compared after NativeStock.norm, so any spelling that normalises to "liter"
        // is accepted.
        need(body != null && body.optString("category").equals("BBM")
                        && NativeStock.norm(body.optString("unit")).equals("liter"),
                "Pilih persediaan BBM bersatuan liter yang sudah terdaftar.");
        need(!selected.optBoolean("_conflict") && !body.optBoolean("_conflict"),
                "Data BBM masih memiliki perbedaan yang perlu diperiksa.");
        return selected;
    }

    /**
     * Empty text means the ledger has a balance and the stock can receive. Without a balance the
     * ledger's own issue is shown, or a fixed message when it gave none, so a missing opening
     * stock is never read as zero.
     */
    private static String reason(NativeStock.Ledger ledger) {
        if (ledger.balance() != null) return "";
        return ledger.issue.isBlank()
                ? "Stok awal belum tercatat. Catat stok awal yang benar melalui halaman persediaan dahulu; asisten tidak menganggapnya nol."
                : ledger.issue;
    }

    /**
     * Covers every part of the ledger, counts, entries and books included, so a movement, draft or
     * book change between prepare and commit changes this value and commit refuses to save.
     */
    private static String ledgerFingerprint(NativeStock.Ledger ledger) {
        return NativeJson.fingerprint(obj(
                "opening", number(ledger.opening),
                "incoming", number(ledger.incoming),
                "issued", number(ledger.issued),
                "adjustment", number(ledger.adjustment),
                "balance", number(ledger.balance()),
                "issue", ledger.issue,
                "draftCount", ledger.draftCount,
                "pendingCount", ledger.pendingCount,
                "entries", ledger.entries,
                "acceptedBook", ledger.acceptedBook == null
                        ? JSONObject.NULL : ledger.acceptedBook,
                "stockBook", ledger.stockBook == null
                        ? JSONObject.NULL : ledger.stockBook));
    }

    // Deterministic per account and operation, so a repeated commit finds the same record.
    private static String recordId(String accountId, String operationId) {
        // nameUUIDFromBytes gives a name-based version 3 UUID, so one account and operation id
        // always map to one record id, while another account with the same operation id gets a
        // different one.
        return UUID.nameUUIDFromBytes((
                "delta-assistant-fuel-receipt-v1:" + accountId + ":" + operationId)
                .getBytes(StandardCharsets.UTF_8)).toString();
    }

    /**
     * Hashes the package without its own preparedHash field, so the same function both writes the
     * hash in prepare and checks it in checkedPrepared.
     */
    private static String hashPrepared(JSONObject prepared) {
        JSONObject copy = NativeJson.copy(prepared);
        copy.remove("preparedHash");
        return NativeJson.fingerprint(copy);
    }

    /**
     * Lists this site's fuel stocks with today's balance and whether each can receive. The scope
     * is built before the lock and checked again inside it before and after the read snapshot; the
     * date check runs last, so a listing that straddles midnight throws instead of returning
     * balances for the wrong day.
     */
    static JSONObject inspect(NativeFeatureHost host) {
        JSONObject scope = scope(host);
        NativeStore store = host.store();
        String site = scope.optString("site");
        String date = scope.optString("date");
        // All four entry points synchronize on the lease returned for this store and site before
        // reading or writing.
        synchronized (NativeSiteDataLifecycle.lease(store, site)) {
            sameScope(host, scope);
            JSONObject payload = NativeLargeText.snapshot(
                    store.getReadableDatabase(), () -> {
                        JSONArray catalog = NativeWork.stockChoices(store, site);
                        JSONArray choices = new JSONArray();
                        boolean truncated = false;
                        int eligible = 0;
                        for (int index = 0; index < catalog.length(); index++) {
                            JSONObject stock = catalog.optJSONObject(index);
                            JSONObject body = stock == null ? null : stock.optJSONObject("body");
                            // Records without a body, or whose body is not BBM in liters, are
                            // skipped and not counted.
                            if (body == null || !body.optString("category").equals("BBM")
                                    || !NativeStock.norm(body.optString("unit")).equals("liter")) {
                                continue;
                            }
                            eligible++;
                            // Past the cap a stock is still counted but its ledger is not
                            // computed; with 205 eligible stocks, 200 are listed and truncated
                            // becomes true.
                            if (choices.length() >= MAX_CHOICES) continue;
                            NativeStock.Ledger ledger = NativeStock.ledger(store, stock, date);
                            String problem = reason(ledger);
                            // A conflict flag overrides any ledger reason, so such a stock is
                            // listed with canReceive false.
                            if (stock.optBoolean("_conflict") || body.optBoolean("_conflict")) {
                                problem = "Data BBM masih memiliki perbedaan yang perlu diperiksa.";
                            }
                            choices.put(obj("id", stock.optString("id"),
                                    "name", body.optString("name"),
                                    "location", body.optString("location"),
                                    "unit", "liter",
                                    "balanceL", number(ledger.balance()),
                                    "canReceive", problem.isBlank(),
                                    "reason", problem,
                                    "revision", stock.optInt("revision"),
                                    "source", stock.optJSONObject("_sharedReference") == null
                                            ? "Catatan perangkat" : "Acuan tim tersimpan"));
                        }
                        // Set from the count rather than inside the loop, so exactly 200 eligible
                        // stocks gives false.
                        truncated = eligible > MAX_CHOICES;
                        return obj("schema", 1,
                                "type", TYPE,
                                "choices", choices,
                                "truncated", truncated,
                                "date", date,
                                "person", scope.optString("person"),
                                "site", site,
                                "siteLabel", NativeSites.label(store, site),
                                "source", "Buku persediaan pada perangkat",
                                "note", "Jumlah masuk dicatat dari keterangan petugas. Nomor bukti dan pemasok tidak dibuat oleh asisten.");
                    });
            // Checking again after the snapshot catches an account or permission change that
            // happened while the catalog was read.
            sameScope(host, scope);
            sameDay(scope);
            return payload;
        }
    }

    /**
     * Builds the package commit will save. Cheap input checks run first, so bad input fails before
     * any profile or database read. Under the site lock and inside one read snapshot it picks the
     * stock, reads its ledger, computes the new balance and prepares the movement body. The
     * package carries the full scope, both fingerprints, the arithmetic and a preparedHash over
     * all of it.
     */
    static JSONObject prepare(NativeFeatureHost host, String stockId, String amount, String operationId) {
        if (!NativeAccountStorage.accountId(operationId)) {
            throw new IllegalArgumentException("Identitas langkah penerimaan belum sah. Mulai langkah baru.");
        }
        // Stock ids are 1 to 160 characters, starting with a letter or digit, then letters,
        // digits, dots, underscores or hyphens.
        if (stockId == null || !stockId.matches("[A-Za-z0-9][A-Za-z0-9._-]{0,159}")) {
            throw new IllegalArgumentException("Pilih persediaan BBM yang benar.");
        }
        BigDecimal quantity = parseLiters(amount);
        JSONObject scope = scope(host);
        NativeStore store = host.store();
        String site = scope.optString("site");
        String date = scope.optString("date");
        JSONObject prepared;
        synchronized (NativeSiteDataLifecycle.lease(store, site)) {
            sameScope(host, scope);
            prepared = NativeLargeText.snapshot(
                    store.getReadableDatabase(), () -> {
                        JSONObject stock = choice(store, site, stockId);
                        NativeStock.Ledger ledger = NativeStock.ledger(store, stock, date);
                        // A null balance stops preparation with the same reason inspect shows for
                        // this stock.
                        need(ledger.balance() != null, reason(ledger));
                        BigDecimal before = ledger.balance();
                        // Example: a balance of 1200.5 and an amount of 250 give 1450.5, the value
                        // commit later expects the ledger to show after saving.
                        BigDecimal after = before.add(quantity);
                        // Preparing again with the same operation id targets the same record,
                        // which is what lets commit detect a replay.
                        String recordId = recordId(scope.optString("accountId"), operationId);
                        JSONObject movement = obj(
                                "stockId", stockId,
                                "movementKind", "receipt",
                                "date", date,
                                "reportDate", date,
                                "quantity", quantity.toPlainString(),
                                "reference", REFERENCE,
                                "person", scope.optString("person"),
                                "jobDesk", scope.optString("jobDesk"),
                                "notes", "Jumlah penerimaan dinyatakan petugas melalui asisten. Tanpa nomor bukti; bukan dokumen pemasok atau DO.",
                                "photos", new JSONArray());
                        // NativeStock.prepare builds the stored body from the movement; commit
                        // runs it again on that body and requires the same result.
                        NativeWork.selectStock(store, site, movement, stock);
                        JSONObject body = NativeStock.prepare(store, site, recordId, movement, null, false);
                        JSONObject receipt = obj("schema", 1,
                                "type", TYPE,
                                "operationId", operationId,
                                "scopeHash", NativeJson.fingerprint(scope),
                                "stockFingerprint", NativeJson.fingerprint(stock),
                                "ledgerFingerprint", ledgerFingerprint(ledger),
                                "beforeL", number(before),
                                "quantityL", number(quantity),
                                "afterL", number(after),
                                "provenance", "Pernyataan petugas; bukan nomor bukti pemasok");
                        // The receipt metadata ties the body to this operation, scope hash and
                        // fingerprints; completedResult reads it back from revision 1 of the
                        // record.
                        put(body, META, receipt);
                        // Amounts and fingerprints are repeated outside the body so
                        // checkedPrepared can compare both copies; the summary shows site label,
                        // date, recorder and the before + amount = after line.
                        JSONObject checked = obj("schema", 1,
                                "type", TYPE,
                                "operationId", operationId,
                                "recordId", recordId,
                                "scope", scope,
                                "stockId", stockId,
                                "stockName", stock.optJSONObject("body").optString("name"),
                                "stockLocation", stock.optJSONObject("body").optString("location"),
                                "stockFingerprint", receipt.optString("stockFingerprint"),
                                "ledgerFingerprint", receipt.optString("ledgerFingerprint"),
                                "beforeL", number(before),
                                "quantityL", number(quantity),
                                "afterL", number(after),
                                "body", body,
                                "summary", NativeSites.label(store, site)
                                        + " · " + date + " · " + scope.optString("person")
                                        + "\n" + stock.optJSONObject("body").optString("name")
                                        + ": " + before.stripTrailingZeros().toPlainString() + " + "
                                        + quantity.toPlainString() + " = " + after.stripTrailingZeros().toPlainString()
                                        + " liter.\n" + REFERENCE + ".");
                        return checked;
                    });
            // The date check runs after the snapshot, so a package is never hashed with a date
            // that is no longer today.
            sameScope(host, scope);
            sameDay(scope);
            // Added last, the hash covers everything else in the package, scope and body included.
            put(prepared, "preparedHash", hashPrepared(prepared));
            return prepared;
        }
    }

    /**
     * Checks a package handed back from outside before commit uses any of it. It works on a copy,
     * verifies the hash, recomputes the record id, redoes the arithmetic, compares amounts and
     * fingerprints with the receipt metadata in the body, and checks the body's movement fields
     * against the scope.
     */
    private static JSONObject checkedPrepared(JSONObject raw) {
        // The size limit is measured on the JSON text, 524288 characters, before any copy is made.
        need(raw != null && raw.toString().length() <= 512 * 1024,
                "Rincian penerimaan belum lengkap.");
        JSONObject prepared = NativeJson.copy(raw);
        JSONObject scope = prepared.optJSONObject("scope");
        JSONObject body = prepared.optJSONObject("body");
        // A preparedHash mismatch means some field, scope or body included, changed after prepare.
        need(prepared.optInt("schema") == 1 && TYPE.equals(prepared.optString("type"))
                        && scope != null && body != null
                        && NativeRules.validDate(scope.optString("date"))
                        && hashPrepared(prepared).equals(prepared.optString("preparedHash")),
                "Rincian penerimaan berubah. Periksa isian semula sebelum melanjutkan.");
        String operationId = prepared.optString("operationId");
        // A record id that does not follow from account and operation id is refused, so a package
        // cannot be pointed at another record.
        need(NativeAccountStorage.accountId(operationId)
                        && recordId(scope.optString("accountId"), operationId)
                        .equals(prepared.optString("recordId")),
                "Identitas langkah penerimaan berubah.");
        // new BigDecimal throws NumberFormatException on non-numeric text, so a malformed amount
        // fails here with that exception rather than a need message.
        BigDecimal before = new BigDecimal(prepared.optString("beforeL"));
        BigDecimal quantity = NativeRules.quantity(prepared.optString("quantityL"));
        BigDecimal after = new BigDecimal(prepared.optString("afterL"));
        JSONObject receipt = body.optJSONObject(META);
        // compareTo ignores scale, so 1200.5 plus 250 matches an after of 1450.50; the receipt's
        // scopeHash must match the scope in this package.
        need(quantity.signum() > 0 && before.add(quantity).compareTo(after) == 0
                        && receipt != null && receipt.optInt("schema") == 1
                        && TYPE.equals(receipt.optString("type"))
                        && operationId.equals(receipt.optString("operationId"))
                        && NativeJson.fingerprint(scope).equals(receipt.optString("scopeHash")),
                "Rincian jumlah penerimaan tidak sesuai.");
        // Amounts and both fingerprints must be identical as text in the package and in the
        // receipt metadata.
        for (String key : new String[]{"beforeL", "quantityL", "afterL", "stockFingerprint", "ledgerFingerprint"}) {
            need(prepared.optString(key).equals(receipt.optString(key)),
                    "Rincian buku penerimaan berubah.");
        }
        // The body's quantity is compared by value, its other fields as exact text.
        need(body.optString("stockId").equals(prepared.optString("stockId"))
                        && body.optString("movementKind").equals("receipt")
                        && body.optString("date").equals(scope.optString("date"))
                        && body.optString("reportDate").equals(scope.optString("date"))
                        && body.optString("person").equals(scope.optString("person"))
                        && body.optString("jobDesk").equals(scope.optString("jobDesk"))
                        && body.optString("reference").equals(REFERENCE)
                        && NativeRules.quantity(body.optString("quantity")).compareTo(quantity) == 0,
                "Isi penerimaan berbeda dari rincian yang disetujui.");
        return prepared;
    }

    /**
     * Accepts an existing record only when it is this receipt exactly as prepared: a saved
     * movement at revision 1 in department shared-stock-work, at the scope's site, with the
     * prepared id and a body whose canonical text equals the prepared one. A record edited to a
     * later revision fails.
     */
    private static void sameReceipt(JSONObject saved, JSONObject prepared) {
        JSONObject scope = prepared.optJSONObject("scope");
        boolean matches = saved.optString("kind").equals("movement")
                && saved.optString("status").equals("saved")
                && saved.optInt("revision") == 1
                && saved.optString("department").equals("shared-stock-work")
                && saved.optString("site").equals(scope.optString("site"))
                && saved.optString("id").equals(prepared.optString("recordId"))
                && NativeJson.canonical(saved.optJSONObject("body"))
                .equals(NativeJson.canonical(prepared.optJSONObject("body")));
        need(matches, "Identitas penerimaan ini sudah dipakai dengan isi atau versi berbeda. Buka catatan yang ada; jangan buat penerimaan ulang.");
    }

    /**
     * Builds the commit response from the package; the balance for today is extra, so any failure
     * reading it leaves it null with a fixed message while the saved amounts are still returned.
     */
    private static JSONObject result(NativeStore store, JSONObject prepared, boolean idempotent) {
        JSONObject scope = prepared.optJSONObject("scope");
        BigDecimal currentBalance = null;
        String currentProblem = "Saldo saat ini belum dapat dibaca. Penerimaan tersimpan tetap dapat dibuka.";
        try {
            // The stock choice and ledger are read for today's date here, not the receipt date.
            NativeStock.Ledger current = NativeStock.ledger(store,
                    choice(store, scope.optString("site"), prepared.optString("stockId")),
                    NativeRules.today());
            currentBalance = current.balance();
            currentProblem = reason(current);
        } catch (Exception ignored) {
            // The current balance is optional; the saved receipt is still reported.
        }
        return obj("recordId", prepared.optString("recordId"),
                "operationId", prepared.optString("operationId"),
                "stockId", prepared.optString("stockId"),
                "stockName", prepared.optString("stockName"),
                "site", scope.optString("site"),
                "date", scope.optString("date"),
                "person", scope.optString("person"),
                "beforeL", prepared.optString("beforeL"),
                "quantityL", prepared.optString("quantityL"),
                "afterL", prepared.optString("afterL"),
                "currentBalanceL", number(currentBalance),
                "currentBalanceReason", currentProblem,
                "idempotent", idempotent,
                "source", "Catatan penerimaan tersimpan pada perangkat",
                "note", "beforeL dan afterL adalah saldo pada langkah penerimaan ini; saldo saat ini ditampilkan terpisah. Belum merupakan bukti penerimaan server.");
    }

    /**
     * Rebuilds the response for a receipt saved by an earlier commit, from the operation and
     * record ids alone. It returns null when no record with that id exists. Otherwise it takes
     * revision 1, from the record itself or from its history, and requires it to carry this
     * operation's receipt metadata, recorder, job, dates and scope hash. A later edit does not
     * block recovery; currentRevision reports the record's present revision.
     */
    static JSONObject completedResult(NativeFeatureHost host, String operationId, String recordId) {
        need(NativeAccountStorage.accountId(operationId)
                        && NativeAccountStorage.accountId(recordId),
                "Identitas hasil penerimaan belum sah.");
        JSONObject scope = scope(host);
        NativeStore store = host.store();
        String site = scope.optString("site");
        // The record id must follow from the active account and the operation id, so one account
        // cannot recover another account's receipt.
        need(recordId(scope.optString("accountId"), operationId).equals(recordId),
                "Nomor hasil penerimaan berbeda dari operasi semula.");
        synchronized (NativeSiteDataLifecycle.lease(store, site)) {
            sameScope(host, scope);
            JSONObject result = NativeLargeText.snapshot(
                    store.getReadableDatabase(), () -> {
                        JSONObject current = store.get(recordId);
                        // An absent record makes the snapshot return null, which is passed on
                        // after the scope check instead of throwing.
                        if (current == null) return null;
                        need(current.optString("id").equals(recordId)
                                        && current.optString("site").equals(site)
                                        && current.optString("kind").equals("movement")
                                        && current.optString("status").equals("saved")
                                        && !current.optBoolean("_conflict"),
                                "Sumber penerimaan berubah atau belum dapat dipastikan.");
                        JSONObject first = null;
                        // A record at revision 1 is itself the first version; otherwise the
                        // history is searched for the single entry at revision 1, and two such
                        // entries are refused.
                        if (current.optInt("revision") == 1) {
                            first = current;
                        } else {
                            JSONArray history = store.history(recordId);
                            for (int index = 0; index < history.length(); index++) {
                                JSONObject entry = history.optJSONObject(index);
                                if (entry != null && entry.optInt("revision") == 1) {
                                    need(first == null, "Riwayat penerimaan awal ganda.");
                                    first = entry.optJSONObject("snapshot");
                                }
                            }
                        }
                        need(first != null && first.optInt("revision") == 1
                                        && first.optString("id").equals(recordId)
                                        && first.optString("site").equals(site)
                                        && first.optString("kind").equals("movement")
                                        && first.optString("status").equals("saved")
                                        && first.optString("department").equals("shared-stock-work"),
                                "Versi penerimaan awal belum dapat dibaca.");
                        JSONObject body = first.optJSONObject("body");
                        JSONObject receipt = body == null ? null : body.optJSONObject(META);
                        need(body != null && receipt != null && receipt.optInt("schema") == 1
                                        && TYPE.equals(receipt.optString("type"))
                                        && operationId.equals(receipt.optString("operationId"))
                                        && body.optString("movementKind").equals("receipt")
                                        && REFERENCE.equals(body.optString("reference"))
                                        && !body.optBoolean("_conflict"),
                                "Sumber bukan penerimaan dari operasi asisten yang sama.");
                        String date = body.optString("date");
                        need(NativeRules.validDate(date)
                                        && date.equals(body.optString("reportDate"))
                                        && body.optString("person").equals(scope.optString("person"))
                                        && body.optString("jobDesk").equals(scope.optString("jobDesk")),
                                "Nama, tugas atau tanggal sumber penerimaan berbeda.");
                        // The scope hash was taken when the receipt was prepared, so the current
                        // scope gets the receipt's date before hashing; every other value,
                        // generation and authority revision included, must still match.
                        JSONObject originalScope = NativeJson.copy(scope);
                        put(originalScope, "date", date);
                        need(NativeJson.fingerprint(originalScope)
                                        .equals(receipt.optString("scopeHash")),
                                "Ruang atau izin penerimaan berbeda dari sumber semula.");
                        BigDecimal before = new BigDecimal(receipt.optString("beforeL"));
                        BigDecimal quantity = NativeRules.quantity(receipt.optString("quantityL"));
                        BigDecimal after = new BigDecimal(receipt.optString("afterL"));
                        // The amounts are read from the receipt metadata and must add up and agree
                        // with the body's quantity.
                        need(quantity.signum() > 0 && before.add(quantity).compareTo(after) == 0
                                        && NativeRules.quantity(body.optString("quantity")).compareTo(quantity) == 0,
                                "Jumlah penerimaan tersimpan belum sesuai sumber.");
                        return obj("schema", 1,
                                "kind", "fuel",
                                "operationId", operationId,
                                "recordId", recordId,
                                "site", site,
                                "date", date,
                                "revision", 1,
                                "currentRevision", current.optInt("revision"),
                                "status", "saved",
                                "localSaved", true,
                                "localOnly", true,
                                "noUpload", true,
                                "idempotent", true,
                                "recovered", true,
                                "beforeL", number(before),
                                "quantityL", number(quantity),
                                "afterL", number(after),
                                "serverConfirmed", JSONObject.NULL,
                                "picApproved", JSONObject.NULL,
                                "route", "detail:" + recordId);
                    });
            sameScope(host, scope);
            return result;
        }
    }

    /**
     * Saves the prepared receipt, or accepts an earlier save of it, inside one write transaction
     * under the site lock. A new record needs today's date, an unchanged stock and ledger, and a
     * body that NativeStock.prepare rebuilds identically; after saving it is read back and the new
     * balance must equal afterL. Changed data throws Changed, and any exception before
     * setTransactionSuccessful leaves the transaction rolled back.
     */
    static JSONObject commit(NativeFeatureHost host, JSONObject raw) {
        JSONObject prepared = checkedPrepared(raw);
        JSONObject scope = prepared.optJSONObject("scope");
        // This check before the lock refuses a package from another scope early; it is repeated
        // inside the lock and inside the transaction.
        sameScope(host, scope);
        NativeStore store = host.store();
        String site = scope.optString("site");
        synchronized (NativeSiteDataLifecycle.lease(store, site)) {
            sameScope(host, scope);
            // The existence check and the save run in the same transaction, so both see the same
            // state of the store.
            SQLiteDatabase database = store.getWritableDatabase();
            database.beginTransaction();
            boolean existing;
            try {
                // The site generation captured in the scope must still hold; it is checked again
                // before committing.
                NativeSiteDataLifecycle.requireGeneration(
                        store, site, scope.optLong("generation"));
                sameScope(host, scope);
                JSONObject saved = store.get(prepared.optString("recordId"));
                existing = saved != null;
                // An existing record is a replay and is accepted only if identical; date, stock
                // and ledger checks are skipped because the receipt is already saved.
                if (existing) {
                    sameReceipt(saved, prepared);
                } else {
                    // Only new records need today's date, so a replay after midnight still
                    // succeeds.
                    if (!scope.optString("date").equals(NativeRules.today())) {
                        throw new Changed("Tanggal telah berganti dan langkah ini belum dicatat. "
                                + "Periksa kembali saldo serta jumlah penerimaan hari ini.");
                    }
                    JSONObject stock;
                    // choice reports every failure as IllegalStateException; here it becomes
                    // Changed so the caller can ask for the amount again.
                    try {
                        stock = choice(store, site, prepared.optString("stockId"));
                    } catch (IllegalStateException changedChoice) {
                        throw new Changed("Persediaan berubah. Periksa daftar BBM dan nyatakan "
                                + "kembali jumlah penerimaan.");
                    }
                    // The stock record must be identical to the one seen in prepare, not merely
                    // still eligible.
                    if (!NativeJson.fingerprint(stock)
                            .equals(prepared.optString("stockFingerprint"))) {
                        throw new Changed("Data BBM berubah. Periksa saldo terbaru sebelum menyatakan kembali jumlah penerimaan.");
                    }
                    // A ledger that changed since prepare, or lost its balance, means the stored
                    // before value no longer holds.
                    NativeStock.Ledger current = NativeStock.ledger(store, stock, scope.optString("date"));
                    if (current.balance() == null
                            || !ledgerFingerprint(current).equals(prepared.optString("ledgerFingerprint"))) {
                        throw new Changed("Buku BBM berubah. Periksa saldo terbaru dan "
                                + "nyatakan kembali jumlah penerimaan; langkah ini belum dicatat.");
                    }
                    // The body is prepared again against current data and must match the stored
                    // one exactly, so whatever prepare resolved must resolve the same way now.
                    JSONObject body = NativeStock.prepare(store, site,
                            prepared.optString("recordId"), prepared.optJSONObject("body"), null, false);
                    need(NativeJson.canonical(body).equals(NativeJson.canonical(prepared.optJSONObject("body"))),
                            "Acuan penerimaan berubah. Periksa kembali sebelum menyimpan.");
                    // Saved with revision argument 0 under the scope's department; sameReceipt
                    // below then expects the stored record at revision 1 in shared-stock-work.
                    store.save(prepared.optString("recordId"), 0, "movement", site,
                            scope.optString("department"), "Penerimaan BBM", NativeJson.copy(body), false);
                    // Reading back inside the transaction confirms the save produced exactly the
                    // prepared receipt before anything is committed.
                    JSONObject readBack = store.get(prepared.optString("recordId"));
                    need(readBack != null,
                            "Penerimaan belum dapat dibaca kembali. Pertahankan langkah ini dan coba identitas yang sama.");
                    sameReceipt(readBack, prepared);
                    // Example: with a before of 1200.5 and 250 received, the ledger must now show
                    // 1450.5 for the receipt date, or the transaction rolls back.
                    NativeStock.Ledger afterSave = NativeStock.ledger(store, stock, scope.optString("date"));
                    need(afterSave.balance() != null
                                    && afterSave.balance().compareTo(new BigDecimal(
                                    prepared.optString("afterL"))) == 0,
                            "Saldo penerimaan belum sesuai dengan sumber buku. Periksa kembali langkah ini.");
                }
                // Scope, generation and date are checked once more at the end, after all the reads
                // above.
                sameScope(host, scope);
                NativeSiteDataLifecycle.requireGeneration(
                        store, site, scope.optLong("generation"));
                // A new record whose date passed midnight during the checks is rolled back;
                // replays are not affected.
                if (!existing && !scope.optString("date").equals(NativeRules.today())) {
                    throw new Changed("Tanggal telah berganti selama pemeriksaan. Langkah "
                            + "ini dibatalkan; periksa saldo dan jumlah untuk tanggal hari ini.");
                }
                // Reached only when every check passed; endTransaction then commits, and without
                // this call it rolls back.
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
            // The response is read after the transaction ends, in a read snapshot; existing
            // becomes the idempotent flag.
            JSONObject result = NativeLargeText.snapshot(
                    store.getReadableDatabase(), () -> result(store, prepared, existing));
            sameScope(host, scope);
            return result;
        }
    }

    /**
     * Thrown when stored data or the date moved since prepare, so the user must check again and
     * restate the amount; as an IllegalStateException it is also handled by callers that catch
     * only that type.
     */
    static final class Changed extends IllegalStateException {
        Changed(String message) {
            super(message);
        }
    }
}
