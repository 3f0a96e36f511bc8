package id.co.cynolin.admin;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeOffice {
    private final NativeStore store;
    private volatile String base = "", actorAuthorization = "", projectsAuthorization = "";
    private volatile JSONObject actor;
    private volatile Set<String> cacheEligibility = Set.of();

    static final class Reply {
        final int status;
        final JSONObject body;
        Reply(int status, JSONObject body) {this.status = status; this.body = body;}
    }

    private static String enc(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception ignored) {
            throw new IllegalArgumentException("Identitas alamat tidak valid.");
        }
    }

    synchronized JSONObject checkExchange(String site, String projectId, String kind)
        throws Exception {
        return checkExchange(site, projectId, kind, false);
    }

    synchronized JSONObject checkExchange(String site, String projectId, String kind, boolean qa)
            throws Exception {
        selected(projectId, site);
        require(List.of("requests", "transfers").contains(kind), "Pilih daftar permintaan atau DO.");
        checkSession();
        selected(projectId, site);
        JSONObject account = actor();
        // Captured before the call so that a change of account, server or permissions during the
        // request is detected afterwards rather than written under the new identity.
        String checkedOrigin = base, fingerprint = actorAuthorization;
        long checkedEvidenceEpoch = accessEpoch();
        // Response bodies are capped at 16 MiB (16,777,216 bytes).
        JSONObject response = call("GET", "/api/office/logistics-" + kind + "?projectId=" + enc(projectId) +
            "&isQA=" + (qa ? "1" : "0"), null, 16_777_216);
        validateExchangeResponse(response, site, projectId, kind, qa);
        active();
        // The network call can take long; the origin, authorization fingerprint and access epoch
        // captured before it must all still hold, or the response is dropped before anything is
        // written.
        requireCurrentAccess(checkedOrigin, fingerprint, checkedEvidenceEpoch);
        selected(projectId, site);
        String id = NativeOfficeAccess.cacheId(checkedOrigin, projectId, site, kind, fingerprint, qa);
        SQLiteDatabase db = store.getWritableDatabase();
        db.beginTransaction();
        JSONObject cached;
        try {
            JSONObject previous = cache(id);
            // An existing cache entry that no longer validates for this exact account blocks the
            // refresh, so the old data is kept rather than silently overwritten.
            require(previous == null || validOwnedCache(previous, account, checkedOrigin, projectId, site, kind, qa),
                "Cache bukti layanan akun ini belum dapat diperiksa. Data lama dipertahankan.");
            validateExchangeEvidence(response, previous, site, kind);
            cached = o("id", id, "origin", checkedOrigin, "projectId", projectId,
                "site", site, "kind", kind, "revision", previous == null ? 1 :
                previous.optInt("revision") + 1, "checkedAt", Instant.now().toString(),
                "accountBinding", NativeOfficeAccess.binding(checkedOrigin, projectId, site, kind,
                account, qa), "response", response, "sha256", hash(response),
                "history", cacheHistory(previous));
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("origin", checkedOrigin);
            values.put("project", projectId);
            values.put("site", site);
            values.put("kind", kind);
            values.put("revision", cached.optInt("revision"));
            values.put("data", cached.toString());
            if (previous == null) db.insertOrThrow("office_exchange", null, values);
            else require(db.update("office_exchange", values, "id=? AND revision=?", new String[] {id,
                String.valueOf(previous.optInt("revision"))}) == 1, "Cache bukti layanan berubah selama pemeriksaan.");
            // Restored request confirmations happen inside the same transaction, so they are only
            // committed together with the new cache row.
            if (kind.equals("requests")) confirmRestoredRequests(checkedOrigin, site, projectId,
                response.optJSONArray("requests"), qa);
            requireCurrentAccess(checkedOrigin, fingerprint, checkedEvidenceEpoch);
            selected(projectId, site);
            db.setTransactionSuccessful();
        } finally {db.endTransaction();}
        requireCurrentAccess(checkedOrigin, fingerprint, checkedEvidenceEpoch);
        selected(projectId, site);
        Set<String> ids = new HashSet<>(cacheEligibility);
        ids.add(id);
        // Copy-on-write: readers of the volatile field always see a complete immutable set, never
        // one being modified.
        cacheEligibility = Set.copyOf(ids);
        return cached;
    }

    private void requireCurrentAccess(String checkedBase, String fingerprint, long evidenceEpoch) {
        active();
        // A blank fingerprint is refused even when it matches, and the actor and project
        // authorizations must be the same value.
        require(evidenceEpoch == accessEpoch() && checkedBase.equals(base) && !fingerprint.isBlank() &&
                fingerprint.equals(actorAuthorization) && fingerprint.equals(projectsAuthorization),
            "Akun, izin atau proyek berubah selama pemeriksaan. Jawaban lama tidak diterapkan.");
    }

    private static boolean exchangeEnvelope(JSONObject item, String exchangeSite,
            String exchangeProject, String exchangeKind, boolean exchangeQA) {
        JSONArray rows = item == null ? null : item.optJSONArray(exchangeKind.equals("requests")
            ? "requests" : "dispatches");
        JSONArray receipts = item == null ? null : exchangeKind.equals("transfers") ? item.optJSONArray("receipts") : new JSONArray();
        // Schema must be numerically 1 and both hasMore and isQA real booleans; at most 200 rows
        // and 200 receipts are accepted. Receipts are read only for transfers; requests get an
        // empty array so the receipt check always passes.
        return item != null && item.opt("schema") instanceof Number schema &&
            schema.doubleValue() == 1 && item.optString("projectId").equals(exchangeProject)
            && item.optString("site").equals(exchangeSite)
            && item.opt("hasMore") instanceof Boolean && item.opt("isQA") instanceof Boolean
            && item.optBoolean("isQA") == exchangeQA && rows != null && rows.length() <= 200
            && receipts != null && receipts.length() <= 200;
    }

    private static void validateExchangeResponse(JSONObject response, String exchangeSite,
            String exchangeProject, String exchangeKind, boolean exchangeQA) {
        require(exchangeEnvelope(response, exchangeSite, exchangeProject, exchangeKind, exchangeQA),
            "Mode atau cakupan jawaban layanan berbeda. Cache lama dipertahankan.");
        JSONArray rows = response.optJSONArray(exchangeKind.equals("requests") ? "requests" : "dispatches");
        if (exchangeKind.equals("requests")) for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i), request = row == null ? null : row.optJSONObject("request"),
                receipt = row == null ? null : row.optJSONObject("receipt");
            require(request != null && receipt != null && receipt.optString("requestId").equals(request.optString("id"))
                && receipt.optString("contentHash").equals(hash(requestContent(request)))
                && receipt.optString("site").equals(request.optString("site"))
                && request.optString("targetSite").equals("GUDANG KANTOR (KARANGAN)")
                && (exchangeSite.equals("GUDANG KANTOR (KARANGAN)") ||
                    request.optString("site").equals(exchangeSite) &&
                    receipt.optString("projectId").equals(exchangeProject)),
                "Hash atau cakupan permintaan layanan belum sesuai.");
        } else {
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i), proof = row == null ? null : row.optJSONObject("provenance"),
                    dispatch = row == null ? null : row.optJSONObject("transfer");
                // A transfer row must name the checked site as both site and target, with the
                // warehouse as source.
                require(proof != null && dispatch != null && dispatch.optString("targetSite") .equals(exchangeSite)
                    && dispatch.optString("site").equals(exchangeSite)
                    && dispatch.optString("sourceSite").equals("GUDANG KANTOR (KARANGAN)")
                    && provenance(proof), "Acuan DO layanan belum dapat dikonfirmasi.");
            }
            JSONArray receipts = response.optJSONArray("receipts");
            for (int i = 0; i < receipts.length(); i++) {
                JSONObject receipt = receipts.optJSONObject(i);
                // Receipts are only accepted when checking from the warehouse site; a non-empty
                // receipt list for any other site fails.
                require(receipt != null && exchangeSite.equals("GUDANG KANTOR (KARANGAN)")
                    && receipt.optString("sourceSite").equals(exchangeSite)
                    && provenance(receipt.optJSONObject("provenance")), "Bukti penerimaan layanan berbeda dari site gudang.");
            }
        }
    }

    private static boolean validOwnedCache(JSONObject cached, JSONObject exactAccount, String cacheOrigin,
            String cacheProject, String cacheSite, String cacheKind, boolean qa) {
        try {
            String fingerprint = NativeOfficeAccess.authorizationFingerprint(exactAccount);
            JSONObject response = cached.optJSONObject("response");
            // Every mismatch or exception yields false, which the caller turns into a refusal to
            // replace the cache.
            if (cached.optString("id").equals(NativeOfficeAccess.cacheId(cacheOrigin,
                cacheProject, cacheSite, cacheKind, fingerprint, qa)) &&
                cached.optString("origin").equals(cacheOrigin) &&
                cached.optString("projectId").equals(cacheProject) &&
                cached.optString("site").equals(cacheSite) &&
                cached.optString("kind").equals(cacheKind) && cached.optInt("revision") >= 1 &&
                NativeOfficeAccess.matchesBinding(cached.optJSONObject("accountBinding"), cacheOrigin,
                    cacheProject, cacheSite, cacheKind, exactAccount, qa) &&
                exchangeEnvelope(response, cacheSite, cacheProject, cacheKind, qa) &&
                cached.optString("sha256").equals(hash(response))) {
                Instant.parse(cached.getString("checkedAt"));
                validateExchangeResponse(response, cacheSite, cacheProject, cacheKind, qa);
                validateExchangeEvidence(response, null, cacheSite, cacheKind);
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    static String requestQueueId(String origin, String requestId, boolean qa) {
        // QA and live requests use different id shapes, so the same request id never maps to one
        // queue entry in both modes.
        return qa ? canonical(new JSONArray().put("request-qa").put(origin).put(requestId)) :
            origin + "|" + requestId;
    }
    static String requestIdempotencyKey(String requestId, boolean qa) {
        // Distinct prefixes keep the service from treating a QA send and a live send of the same
        // request as duplicates of each other.
        return (qa ? "logistics-request-qa:" : "logistics-request:") + requestId;
    }
    static boolean requestIsQA(JSONObject entry) {
        JSONObject envelope = entry == null ? null : entry.optJSONObject("envelope");
        require(envelope != null && (!envelope.has("isQA") || envelope.opt("isQA") instanceof Boolean),
            "Penanda mode permintaan belum sah.");
        // An envelope without isQA counts as live; QA entries must also carry isQA true and an
        // envelopeHash at the entry level.
        boolean qa = Boolean.TRUE.equals(envelope.opt("isQA"));
        require(!entry.has("isQA") || entry.opt("isQA") instanceof Boolean &&
            entry.optBoolean("isQA") == qa, "Mode permintaan berbeda dari envelope tersimpan.");
        require(!qa || Boolean.TRUE.equals(entry.opt("isQA")) &&
            entry.opt("envelopeHash") instanceof String,
            "Mode SIMULASI belum terikat pada antrean asal.");
        return qa;
    }
    static boolean requestReceiptMatches(JSONObject entry, JSONObject receipt) {
        try {
            // Any exception, including a missing or unparsable acceptedAt, counts as no match. The
            // receipt id must be a lowercase hyphenated UUID.
            return receipt != null && receipt.opt("isQA") instanceof Boolean &&
                receipt.optBoolean("isQA") == requestIsQA(entry) &&
                receipt.optString("id").matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}") &&
                receipt.optString("requestId").equals(entry.optString("sourceId")) &&
                receipt.optString("projectId").equals(entry.optString("projectId")) &&
                receipt.optString("site").equals(entry.optString("site")) &&
                receipt.optString("contentHash").equals(entry.optString("contentHash")) &&
                Instant.parse(receipt.getString("acceptedAt")) != null;
        } catch (Exception ignored) {return false;}
    }
    static boolean requestQueueMatches(JSONObject entry) {
        try {
            boolean qa = requestIsQA(entry);
            JSONObject envelope = entry.optJSONObject("envelope"), request = envelope.optJSONObject("request");
            return request != null && envelope.opt("schema") instanceof Number schema && schema.doubleValue() == 1 &&
                !entry.optString("sourceId").isBlank() &&
                entry.optString("origin").equals(origin(entry.optString("origin"))) &&
                entry.optString("id").equals(requestQueueId(entry.optString("origin"), entry.optString("sourceId"), qa)) &&
                envelope.optString("projectId").equals(entry.optString("projectId")) &&
                request.optString("id").equals(entry.optString("sourceId")) &&
                request.optString("site").equals(entry.optString("site")) &&
                hash(request).equals(entry.optString("contentHash")) &&
                (!entry.has("envelopeHash") || hash(envelope).equals(entry.optString("envelopeHash"))) &&
                (!entry.has("receipt") || requestReceiptMatches(entry, entry.optJSONObject("receipt")));
        } catch (Exception ignored) {return false;}
    }
    static boolean requestMatchesCheckedMode(JSONObject entry, String checkedOrigin,
            String checkedSite, String checkedProject, boolean checkedQA) {
        try {
            return requestQueueMatches(entry) && entry.optString("origin").equals(checkedOrigin) &&
                entry.optString("site").equals(checkedSite) && entry.optString("projectId").equals(checkedProject) &&
                requestIsQA(entry) == checkedQA;
        } catch (Exception ignored) {return false;}
    }

    JSONObject sendRequest(String site, String id, int revision, String projectId) throws Exception {
        synchronized (this) {return sendRequest(site, id, revision, projectId, false);}
    }

    synchronized JSONObject sendRequest(String site, String id, int revision, String projectId,
            boolean qa) throws Exception {
        require(!qa || NativeQaBuild.current(), "Permintaan SIMULASI hanya tersedia pada APK uji.");
        selected(projectId, site);
        // Requests are sent from the requesting site; the warehouse is only the target.
        require(!site.equals("GUDANG KANTOR (KARANGAN)"), "Permintaan dikirim dari site pemohon.");
        JSONObject request = new NativeSupply(store).get(id);
        // Only the exact revision the caller saw, still in "requested" status, is sent; anything
        // else forces a reload.
        require(request != null && request.optString("site").equals(site) &&
            request.optInt("revision") == revision && request.optString("status").equals("requested"),
            "Permintaan siap berubah. Buka versi terbaru.");
        JSONObject content = pick(request, "id", "site", "targetSite", "date", "reference", "person", "purpose", "at", "status");
        JSONArray items = request.optJSONArray("items"), out = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            require(NativeInventory.CATEGORIES.contains(item.optString("category")) &&
                List.of("liter", "pcs", "set", "kg").contains(item.optString("unit")),
                "Kategori atau satuan permintaan belum sesuai kontrak layanan.");
            JSONObject line = pick(item, "id", "name", "unit", "quantity", "code", "partNumber", "brand", "note", "stockId");
            // Blank optional fields are dropped rather than sent as empty strings.
            for (String key : List.of("code", "partNumber", "brand", "note", "stockId"))
                if (line.optString(key).isBlank()) line.remove(key);
            NativeJson.put(line, "category", NativeInventory.wireCategory(item.optString("category")));
            out.put(line);
        }
        NativeJson.put(content, "items", out);
        if (request.has("photos")) NativeJson.put(content, "photos", photos(request.optJSONArray("photos")));
        JSONObject envelope = o("schema", 1, "projectId", projectId, "request", content);
        if (qa) NativeJson.put(envelope, "isQA", true);
        // The serialized envelope is capped at 6 MiB (6,291,456 bytes) as UTF-8, before anything
        // is queued.
        require(envelope.toString().getBytes(StandardCharsets.UTF_8).length <= 6_291_456,
            "Permintaan melebihi batas layanan 6 MiB.");
        String queueId = requestQueueId(base, id, qa);
        String hash = hash(content);
        JSONObject previous = requestDelivery(queueId);
        if (previous != null) {
            require(requestQueueMatches(previous) && requestIsQA(previous) == qa &&
                previous.optString("contentHash").equals(hash) &&
                previous.optString("projectId").equals(projectId) && canonical(previous.optJSONObject("envelope"))
                .equals(canonical(envelope)),
                "Asal, mode atau isi antrean permintaan berbeda. Antrean lama tetap disimpan.");
            // A stored receipt means the service already accepted this content, so it is returned
            // without resending, unless the entry came from a backup and still needs a server
            // check in the same mode.
            if (previous.has("receipt")) {
                require(!requestRequiresServerCheck(queueId),
                    "Tanda terima permintaan berasal dari cadangan. Periksa permintaan layanan dalam mode yang sama dahulu.");
                return previous;
            }
            // Retries resend the stored envelope, so the payload under one idempotency key never
            // changes.
            envelope = NativeJson.copy(previous.optJSONObject("envelope"));
        }
        JSONObject snapshot = o("id", queueId, "sourceId", id, "origin", base, "site", site, "projectId", projectId,
            "sourceRevision", revision, "contentHash", hash, "state", "sending",
            "revision", previous == null ? 1 : previous.optInt("revision") + 1,
            "attempts", previous == null ? 1 : previous.optInt("attempts") + 1, "envelope", envelope,
            "at", Instant.now().toString());
        if (qa) {
            NativeJson.put(snapshot, "isQA", true);
            NativeJson.put(snapshot, "envelopeHash", hash(envelope));
        } else if (previous != null) for (String key : List.of("isQA", "envelopeHash"))
            if (previous.has(key)) NativeJson.put(snapshot, key, previous.opt(key));
        require(requestQueueMatches(snapshot), "Antrean permintaan belum sesuai sumber dan mode tersimpan.");
        // The "sending" snapshot is stored before the network call, so an interrupted send leaves
        // a queued record with the same id and attempt count to retry.
        saveRequestDelivery(previous, snapshot);
        try {
            Reply reply = raw("POST", "/api/office/logistics-requests", envelope,
                Map.of("Idempotency-Key", requestIdempotencyKey(id, qa)), 8_388_608);
            JSONObject response = reply.body, cloudRequest = response.optJSONObject("request"),
                receipt = response.optJSONObject("receipt");
            // Auth and conflict replies get their own states; any other reply, including a 2xx
            // whose echoed content or receipt differs, is marked failed.
            if (reply.status == 401 || reply.status == 403) NativeJson.put(snapshot, "state", "auth_required");
            else if (reply.status == 409) NativeJson.put(snapshot, "state", "conflict");
            else if (reply.status >= 200 && reply.status < 300 && response.optInt("schema") == 1 &&
                response.opt("isQA") instanceof Boolean responseQA &&
                responseQA == qa &&
                response.optString("site").equals(site) &&
                response.optString("projectId").equals(projectId) && cloudRequest != null &&
                canonical(requestContent(cloudRequest)).equals(canonical(content)) &&
                requestReceiptMatches(snapshot, receipt)) {
                NativeJson.put(snapshot, "state", "received");
                NativeJson.put(snapshot, "receipt", receipt);
            } else NativeJson.put(snapshot, "state", "failed");
            NativeJson.put(snapshot, "message", message(response,
                "Bukti penerimaan permintaan belum dapat dikonfirmasi; ulangi dengan identitas dan mode yang sama."));
        } catch (Exception error) {
            // Network and parsing errors keep the queued entry and record the error text, or a
            // default message when it has none.
            NativeJson.put(snapshot, "state", "failed");
            NativeJson.put(snapshot, "message", error.getMessage() == null ?
                "Layanan belum merespons; permintaan tetap tersimpan." : error.getMessage());
        }
        active();
        JSONObject latest = requestDelivery(queueId);
        // The delivery record may have been rewritten while the request was in flight; a revision
        // or envelope mismatch aborts instead of overwriting it. A new delivery is saved as
        // revision 1 while sending and revision 2 with the result.
        require(latest.optInt("revision") == snapshot.optInt("revision") && canonical(latest.optJSONObject("envelope"))
            .equals(canonical(envelope)), "Status atau mode permintaan berubah selama pengiriman.");
        NativeJson.put(snapshot, "revision", snapshot.optInt("revision") + 1);
        saveRequestDelivery(latest, snapshot);
        return snapshot;
    }
    private JSONObject requestDelivery(String id) {return stored(NativeLargeText.Document.OFFICE_REQUEST, id);}

    boolean requestRequiresServerCheck(String id) {return requestRequiresServerCheck(store, id);}

    boolean requestRequiresServerCheck(NativeStore source, String id) {
        sameReadStore(source);
        return NativeBackup.requiresServerCheck(source, "request:" + id);
    }

    private void confirmRestoredRequests(String checkedOrigin, String checkedSite, String checkedProject,
            JSONArray cloudRequests, boolean qa) throws Exception {
        JSONArray currentRequests = requestDeliveries(checkedSite);
        for (int i = 0; i < currentRequests.length(); i++) {
            JSONObject current = currentRequests.optJSONObject(i);
            String id = current.optString("id");
            // Only entries flagged as restored from backup and matching this origin, site, project
            // and mode are considered.
            if (!requestRequiresServerCheck(id) || !requestMatchesCheckedMode(current, checkedOrigin,
                checkedSite, checkedProject, qa)) continue;
            JSONObject envelope = current.optJSONObject("envelope");
            JSONObject local = envelope == null ? null : envelope.optJSONObject("request");
            JSONObject remote = findRemote(cloudRequests, "request", current.optString("sourceId"));
            JSONObject remoteRequest = remote == null ? null : remote.optJSONObject("request");
            JSONObject remoteReceipt = remote == null ? null : remote.optJSONObject("receipt");
            JSONObject restoredReceipt = current.optJSONObject("receipt");
            // Confirmation needs the remote request, receipt and content hash to agree with the
            // local entry; a restored receipt, if present, must also match the remote one in id,
            // acceptedAt, hash and mode.
            if (local != null && remoteRequest != null && remoteReceipt != null &&
                requestReceiptMatches(current, remoteReceipt) &&
                (id.equals(requestQueueId(checkedOrigin, current.optString("sourceId"), qa)) &&
                    envelope.optString("projectId").equals(checkedProject) &&
                    local.optString("id").equals(current.optString("sourceId")) &&
                    local.optString("site").equals(checkedSite) &&
                    remoteReceipt.optString("projectId").equals(checkedProject) &&
                    remoteReceipt.optString("site").equals(checkedSite) &&
                    remoteReceipt.optString("contentHash")
            .equals(current.optString("contentHash")) && hash(local).equals(current.optString("contentHash")) &&
                canonical(requestContent(remoteRequest)).equals(canonical(local)) &&
                    !remoteReceipt.optString("id").isBlank() &&
                    (restoredReceipt == null || restoredReceipt.optString("id")
            .equals(remoteReceipt.optString("id")) && restoredReceipt.optString("acceptedAt")
            .equals(remoteReceipt.optString("acceptedAt")) && restoredReceipt.optString("contentHash")
                .equals(remoteReceipt.optString("contentHash")) && restoredReceipt.opt("isQA") instanceof Boolean &&
                restoredReceipt.optBoolean("isQA") == remoteReceipt.optBoolean("isQA"))))
                NativeBackup.confirmServerCheck(store, "request:" + id);
        }
    }

}
