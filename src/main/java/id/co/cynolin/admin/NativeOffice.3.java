package id.co.cynolin.admin;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeOffice {
    private static final String SESSION_REJECTED =
            "Sesi laporan telah berakhir. Masuk kembali; catatan perangkat tetap tersimpan.";
    private final NativeStore store;
    private final Transport transport;
    private volatile JSONObject actor;
    private volatile String base = "", actorAuthorization = "";
    private volatile boolean accountAuthorityDenied;

    static final class AccountDenied extends IllegalStateException {
        AccountDenied(String message) {
            super(message);
        }
    }

    /**
     * Reads one of four fixed admin paths, given as a relative target with no authority, fragment,
     * backslash or control character. The limit must be 1 to 20 MiB (20 * 1024 * 1024 = 20971520
     * bytes).
     */
    synchronized JSONObject dailyReportRead(
            String site,
            String projectId,
            String target,
            int limit
    ) throws Exception {
        URI uri = URI.create(target);
        String path = uri.getRawPath();
        boolean index = "/api/work/infrastructure-daily-reports/admin/index".equals(path);
        boolean item = path != null && path.matches(
                Pattern.quote("/api/work/infrastructure-daily-reports/admin")
                        + "/[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}");
        boolean roster = path != null && java.util.Set.of(
                "/api/work/attendance/shifts", "/api/work/attendance/entries").contains(path);
        boolean logistics = "/api/office/logistics-requests".equals(path);
        require(!uri.isAbsolute() && uri.getRawAuthority() == null
                        && uri.getRawFragment() == null && (index || item || roster || logistics)
                        && !target.contains("\\") && !target.matches("(?s).*[\\p{Cntrl}].*")
                        && limit > 0 && limit <= 20 * 1024 * 1024,
                "Alamat pembacaan laporan harian belum sah.");
        Map<String, String> filters = new HashMap<>();
        String query = uri.getRawQuery();
        require(query != null && !query.isBlank(), "Lokasi laporan harian diperlukan.");
        // Each endpoint has its own filter keys. A single report item accepts only "site", and
        // only the index accepts "date" and "cursor".
        java.util.Set<String> allowed = logistics ? java.util.Set.of("projectId", "isQA")
                : roster ? java.util.Set.of("projectId", "isQA", "dateFrom", "dateTo")
                : !index ? java.util.Set.of("site")
                : java.util.Set.of("site", "date", "isQA", "cursor");
        // The limit of -1 keeps trailing empty pairs, so "site=a&" fails on the empty pair instead
        // of passing. Pairs are split before decoding, so an encoded "&" or "=" stays inside its
        // value.
        for (String pair : query.split("&", -1)) {
            String[] parts = pair.split("=", 2);
            require(parts.length == 2, "Filter laporan harian belum lengkap.");
            String key = java.net.URLDecoder.decode(parts[0], StandardCharsets.UTF_8);
            String value = java.net.URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
            // Keys are compared after decoding, so "%73ite" counts as "site". A second copy of any
            // key is rejected, even with the same value.
            require(allowed.contains(key) && filters.putIfAbsent(key, value) == null,
                    "Filter laporan harian ganda atau tidak didukung.");
        }
        // Logistics and roster reads are bound to the project id and site reads to the site. A
        // roster read must cover exactly one day, with dateTo equal to dateFrom.
        boolean scope = logistics
                ? projectId.equals(filters.get("projectId"))
                : roster
                ? projectId.equals(filters.get("projectId"))
                && NativeRules.validDate(filters.getOrDefault("dateFrom", ""))
                && filters.get("dateFrom").equals(filters.get("dateTo"))
                : site.equals(filters.get("site"));
        // "isQA" may appear only in a QA build and only as "1". Leaving it out is always accepted.
        require(scope
                        && (!index || NativeRules.validDate(filters.getOrDefault("date", "")))
                        && (!filters.containsKey("isQA") || (NativeQaBuild.current()
                        && filters.get("isQA").equals("1"))),
                "Laporan harus mengikuti lokasi, tanggal dan mode yang dipilih.");
        checkSession();
        ensureProject(site, projectId);
        selected(projectId, site);
        // Base, authorization and epoch are captured before the request and checked afterwards.
        // The selection is checked again too, so a switch of account, service or project during
        // the request discards the reply.
        String currentBase = base;
        String currentAuthorization = actorAuthorization;
        long accessEpoch = accessEpoch();
        Reply reply = transport.request(
                currentBase, "GET", target, null, Map.of(), limit);
        active();
        requireCurrentAccess(currentBase, currentAuthorization, accessEpoch);
        selected(projectId, site);
        JSONObject response = reply.body;
        // This check comes after the access check, so a reply that arrives after an account switch
        // is never allowed to lock the account that is now active.
        if (reply.status == 401) {
            accountAuthorityDenied = true;
            NativeSharedReferences.lockAccount(store);
            invalidatePermissions();
            throw new AccountDenied(SESSION_REJECTED);
        }
        require(reply.status != 403, message(response,
                "Izin membaca laporan seluruh petugas belum tersedia untuk akun ini."));
        require(reply.status >= 200 && reply.status < 300,
                message(response, "Laporan server belum dapat dibaca."));
        // Only logistics replies are validated here. The other reads are returned as received once
        // the status is 2xx.
        if (logistics) {
            validateExchangeResponse(response, site, projectId,
                    "requests", filters.containsKey("isQA"));
        }
        return response;
    }

    /**
     * The manifest must be schema 1 and match the site. It needs a valid date, a lowercase UUID
     * operation id and a 64-hex sha256. The limit is at most 16 MiB.
     */
    synchronized JSONObject dailyPdfUpload(String site, JSONObject manifest, int limit)
            throws Exception {
        require(manifest != null && manifest.optInt("schema") == 1
                        && manifest.optString("site").equals(site)
                        && NativeRules.validDate(manifest.optString("date"))
                        && manifest.optString("operationId").matches(
                        "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")
                        && manifest.optString("sha256").matches("[a-f0-9]{64}")
                        && limit > 0 && limit <= 16 * 1024 * 1024,
                "Identitas kiriman PDF belum sah.");
        checkSession();
        JSONObject currentActor = actor();
        require(currentActor != null && currentActor.optBoolean("companyVerified")
                        && !currentActor.optBoolean("shared")
                        && currentActor.optJSONObject("portals") != null
                        && currentActor.optJSONObject("portals").optBoolean("workspace"),
                "Masuk dengan akun perusahaan untuk mengirim PDF.");
        String currentBase = base;
        String currentAuthorization = actorAuthorization;
        long accessEpoch = accessEpoch();
        // Using operationId as the Idempotency-Key means that resending the same manifest after a
        // lost reply is matched to the first upload.
        Reply reply = transport.request(currentBase, "POST",
                "/api/work/daily-pdf-reports", manifest,
                Map.of("Idempotency-Key", manifest.optString("operationId")), limit);
        active();
        // This runs before the 401 check, so a reply from an earlier account or base reports the
        // change and leaves the current account unlocked.
        require(accessEpoch == accessEpoch()
                        && currentBase.equals(base)
                        && currentAuthorization.equals(actorAuthorization),
                "Akun atau layanan berubah selama pengiriman PDF. "
                        + "Periksa kiriman asal pada akun yang sama.");
        if (reply.status == 401) {
            accountAuthorityDenied = true;
            NativeSharedReferences.lockAccount(store);
            invalidatePermissions();
            throw new AccountDenied("Sesi pengiriman PDF telah berakhir. "
                    + "Masuk kembali; PDF tetap tersimpan.");
        }
        require(reply.status >= 200 && reply.status < 300,
                message(reply.body,
                        "PDF belum diterima Admin. Berkas dan identitas pengiriman tetap tersimpan."));
        return reply.body;
    }

    synchronized JSONObject workforceDirectory(String site, String projectId, boolean isQA)
            throws Exception {
        checkSession();
        selected(projectId, site);
        JSONObject currentActor = actor();
        require(currentActor.optBoolean("companyVerified") && !currentActor.optBoolean("shared")
                        && currentActor.optJSONObject("portals") != null
                        && currentActor.optJSONObject("portals").optBoolean("workspace"),
                "Daftar pekerja memerlukan akun perusahaan dengan akses proyek ini.");
        String currentBase = base, currentAuthorization = actorAuthorization;
        long accessEpoch = accessEpoch();
        // The directory reply may be up to 8 MiB (8388608 bytes).
        JSONObject raw = call("GET", "/api/work/workforce/directory?projectId="
                + enc(projectId) + (isQA ? "&isQA=1" : ""), null, 8 * 1024 * 1024);
        requireCurrentAccess(currentBase, currentAuthorization, accessEpoch);
        selected(projectId, site);
        JSONObject response = NativeAttendanceRoster.checkedDirectory(
                raw, currentBase, projectId, site, isQA, currentActor);
        // Access and selection are checked again after validation, so a change made while the
        // reply was being checked also discards it.
        requireCurrentAccess(currentBase, currentAuthorization, accessEpoch);
        selected(projectId, site);
        return response;
    }


    /**
     * The account passed in must be the active stored account both before and after the call.
     * Otherwise the summary is rejected.
     */
    synchronized JSONObject companySiteTour(String accountId, String date) throws Exception {
        require(NativeAccountStorage.accountId(accountId) && NativeRules.validDate(date),
                "Akun atau tanggal ringkasan belum sah.");
        String currentBase = base;
        String currentActor = NativeAccountStorage.activeAccountId(store.context());
        require(accountId.equals(currentActor), "Akun ringkasan berubah. Buka akun yang sekarang.");
        try {
            JSONObject response = accountCall("GET",
                    "/api/company/site-tour?date=" + enc(date), null);
            require(base.equals(currentBase) && NativeAccountStorage.activeAccountId(store.context())
                    .equals(currentActor), "Sambungan atau akun ringkasan berubah.");
            return NativeCompanySiteTour.checked(response, accountId, date);
        } catch (AccountDenied denied) {
            accountAuthorityDenied = true;
            invalidatePermissions();
            throw denied;
        }
    }

    synchronized JSONObject companySiteMap(String accountId, String site) throws Exception {
        // The site must be non-blank, at most 160 chars and free of ISO control code points,
        // because it is sent in the query.
        require(NativeAccountStorage.accountId(accountId) && site != null && !site.isBlank()
                        && site.length() <= 160
                        && !site.codePoints().anyMatch(Character::isISOControl),
                "Akun atau site peta acuan belum sah.");
        String currentBase = base;
        String currentActor = NativeAccountStorage.activeAccountId(store.context());
        require(accountId.equals(currentActor), "Akun peta acuan berubah. Buka akun yang sekarang.");
        try {
            JSONObject response = accountCall("GET", "/api/company/site-tour-map?site="
                    + enc(site), null);
            require(base.equals(currentBase)
                            && NativeAccountStorage.activeAccountId(store.context()).equals(currentActor),
                    "Sambungan atau akun peta acuan berubah.");
            return NativeCompanySiteMap.checked(response, accountId, site);
        } catch (AccountDenied denied) {
            accountAuthorityDenied = true;
            invalidatePermissions();
            throw denied;
        }
    }
    synchronized JSONObject siteSummary(String site, String projectId, String date, boolean isQA)
            throws Exception {
        require(NativeRules.validDate(date), "Tanggal ringkasan belum sah.");
        checkSession();
        selected(projectId, site);
        JSONObject currentActor = actor();
        require(currentActor.optBoolean("companyVerified") && !currentActor.optBoolean("shared")
                        && currentActor.optJSONObject("portals") != null
                        && currentActor.optJSONObject("portals").optBoolean("workspace"),
                "Ringkasan memerlukan akun perusahaan dengan akses proyek ini.");
        String currentBase = base, authorization = actorAuthorization;
        long epoch = accessEpoch();
        // sourceMode is always "indexed". The reply may be up to 2 MiB (2097152 bytes).
        JSONObject raw = call("GET", "/api/work/site-summary?projectId=" + enc(projectId)
                + "&sourceMode=indexed&date=" + enc(date) + (isQA ? "&isQA=1" : ""), null,
                2 * 1024 * 1024);
        requireCurrentAccess(currentBase, authorization, epoch);
        selected(projectId, site);
        JSONObject response = NativeSiteSummary.checked(raw, projectId, site, date, isQA, currentActor);
        requireCurrentAccess(currentBase, authorization, epoch);
        selected(projectId, site);
        return response;
    }

    // JSON string literal; control characters and unpaired surrogates become \\uXXXX escapes.
    private static String quote(String text) {
        StringBuilder result = new StringBuilder("\"");
        for (int index = 0; index < text.length(); index++) {
            char c = text.charAt(index);
            switch (c) {
                case '"' -> result.append("\\\"");
                case '\\' -> result.append("\\\\");
                case '\b' -> result.append("\\b");
                case '\f' -> result.append("\\f");
                case '\n' -> result.append("\\n");
                case '\r' -> result.append("\\r");
                case '\t' -> result.append("\\t");
                default -> {
                    boolean pairedHigh = Character.isHighSurrogate(c) && index + 1 < text.length()
                            && Character.isLowSurrogate(text.charAt(index + 1));
                    boolean pairedLow = Character.isLowSurrogate(c) && index > 0
                            && Character.isHighSurrogate(text.charAt(index - 1));
                    if (c >= ' ' && (!Character.isSurrogate(c) || pairedHigh || pairedLow)) {
                        result.append(c);
                    } else {
                        result.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    }
                }
            }
        }
        return result.append('"').toString();
    }

    /**
     * Stable text for hashing. Object keys are sorted by String order, so two objects with the
     * same content but different insertion order give the same output.
     */
    static String canonical(Object value) {
        if (value instanceof JSONObject object) {
            TreeSet<String> keys = new TreeSet<>();
            object.keys().forEachRemaining(keys::add);
            java.util.List<String> items = new java.util.ArrayList<>();
            for (String key : keys) {
                items.add(quote(key) + ":" + canonical(object.opt(key)));
            }
            return "{" + String.join(",", items) + "}";
        }
        if (value instanceof JSONArray array) {
            java.util.List<String> items = new java.util.ArrayList<>();
            for (int index = 0; index < array.length(); index++) {
                items.add(canonical(array.opt(index)));
            }
            return "[" + String.join(",", items) + "]";
        }
        if (value == null || value == JSONObject.NULL) {
            return "null";
        }
        if (value instanceof Number number) {
            double decimal = number.doubleValue();
            // NaN and infinities are rejected instead of being written as text that is not valid
            // JSON.
            require(Double.isFinite(decimal), "Angka paket tidak valid.");
            // Both 0 and -0.0 become "0".
            if (decimal == 0d) {
                return "0";
            }
            // Trailing zeros are dropped: 1.50 gives "1.5" and 100 gives "100". Values from 1e-6
            // up to below 1e21 are written plainly, for example 0.000001. Values outside that
            // range use a lowercase exponent, so 1e21 gives "1e+21" and 1e-7 gives "1e-7".
            java.math.BigDecimal normalized = new java.math.BigDecimal(number.toString())
                    .stripTrailingZeros();
            return Math.abs(decimal) >= 1e-6 && Math.abs(decimal) < 1e21
                    ? normalized.toPlainString()
                    : normalized.toString().replace("E", "e");
        }
        if (value instanceof String text) {
            return quote(text);
        }
        // Booleans and any other values fall back to their string form, for example "true".
        return String.valueOf(value);
    }

    /**
     * Same as canonical except that object keys keep the order the object yields instead of being
     * sorted. Its output can therefore differ from the input that hash sees.
     */
    static String ordered(Object value) {
        if (value instanceof JSONObject object) {
            java.util.List<String> items = new java.util.ArrayList<>();
            for (java.util.Iterator<String> iterator = object.keys(); iterator.hasNext();) {
                String key = iterator.next();
                items.add(quote(key) + ":" + ordered(object.opt(key)));
            }
            return "{" + String.join(",", items) + "}";
        }
        if (value instanceof JSONArray array) {
            java.util.List<String> items = new java.util.ArrayList<>();
            for (int index = 0; index < array.length(); index++) {
                items.add(ordered(array.opt(index)));
            }
            return "[" + String.join(",", items) + "]";
        }
        return canonical(value);
    }

    /**
     * The result is "sha256:" plus 64 lowercase hex chars, computed over the UTF-8 bytes of the
     * canonical form. Any failure, including a rejected number, is rethrown as
     * IllegalStateException.
     */
    static String hash(Object value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(canonical(value).getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder("sha256:");
            for (byte item : digest) {
                result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            }
            return result.toString();
        } catch (Exception error) {
            throw new IllegalStateException("Hash paket belum dapat diperiksa.", error);
        }
    }

    /**
     * Missing names and JSON null values are both left out, so the result never holds a null.
     */
    private static JSONObject pick(JSONObject source, String... names) {
        JSONObject result = new JSONObject();
        for (String name : names) {
            if (source.has(name) && source.opt(name) != JSONObject.NULL) {
                NativeJson.put(result, name, source.opt(name));
            }
        }
        return result;
    }

    static JSONObject photo(JSONObject source) throws Exception {
        JSONObject exported = NativeEvidence.export(source);
        JSONObject result = pick(exported, "id", "name", "dataUrl", "addedAt", "acquisition",
                "originalBytes", "storedBytes", "timemark");
        // The selfie fields are copied only as a pair, and only when the role is selfie and the
        // camera is front. Otherwise neither is copied.
        if (exported.optString("captureRole").equals("selfie")
                && exported.optString("cameraFacing").equals("front")) {
            NativeJson.put(result, "captureRole", "selfie");
            NativeJson.put(result, "cameraFacing", "front");
        }
        return result;
    }

    static JSONArray photos(JSONArray source) throws Exception {
        JSONArray result = new JSONArray();
        // A null array gives an empty array.
        if (source != null) {
            for (int index = 0; index < source.length(); index++) {
                result.put(photo(source.optJSONObject(index)));
            }
        }
        return result;
    }

    private static JSONObject hist(JSONObject source) {
        return pick(source, "at", "action");
    }

    static JSONArray history(JSONArray source) {
        JSONArray result = new JSONArray();
        if (source != null) {
            // Entries are written in reverse of their source order.
            for (int index = source.length() - 1; index >= 0; index--) {
                JSONObject item = source.optJSONObject(index);
                // The time is taken from changedAt, then changed_at, then at.
                String at = item.optString("changedAt", item.optString("changed_at",
                        item.optString("at")));
                String action = item.optString("reason", "Perubahan catatan");
                // Entries with a blank time or a blank reason are dropped. A missing reason counts
                // as "Perubahan catatan".
                if (!at.isBlank() && !action.isBlank()) {
                    result.put(o("at", at, "action", action));
                }
            }
        }
        return result;
    }

    private static JSONObject plan(JSONObject source) throws Exception {
        JSONObject result = pick(source, "id", "site", "roadId", "workType", "startM", "endM",
                "lengthM", "startDate", "endDate", "weekly", "dailyTargets", "version",
                "createdAt", "routeGeometry", "quarry");
        // History is always sent empty, while photos are re-exported through photo.
        NativeJson.put(result, "history", new JSONArray());
        NativeJson.put(result, "photos", photos(source.optJSONArray("photos")));
        NativeJson.put(result, "quarryPhotos", photos(source.optJSONArray("quarryPhotos")));
        return result;
    }

    private static JSONObject unit(JSONObject row) throws Exception {
        JSONObject body = row.optJSONObject("body");
        JSONObject result = o("id", row.optString("id"),
                "site", row.optString("site"), "code", body.optString("code"),
                "type", body.optString("type"), "meter",
                body.optString("meter").equals("Tanpa meter") ? "none" : body.optString("meter"));
        if (body.has("photos")) {
            NativeJson.put(result, "photos", photos(body.optJSONArray("photos")));
        }
        return result;
    }

    private static JSONObject activity(JSONObject row) throws Exception {
        JSONObject body = row.optJSONObject("body");
        String kind = switch (row.optString("kind")) {
            case "fuel" -> "BBM";
            case "retase" -> "Retase";
            case "maintenance" -> "Perawatan";
            case "operation" -> "Operasional";
            // An unknown kind fails the whole export instead of being sent under a guessed label.
            default -> throw new IllegalArgumentException("Jenis kegiatan belum mempunyai pemetaan layanan.");
        };
        JSONObject data = pick(body, "kegiatan", "awal", "akhir", "hmAwal", "hmAkhir",
                "kmAwal", "kmAkhir", "jamKerja", "jamStandby", "jenisBbm", "aksi", "liter",
                "keluhan", "mechanic", "targetDate", "action", "result",
                "completedBy", "completedDate", "completionRef", "reopenReason", "person",
                "jobDesk", "notes", "rit", "material", "quantity", "unit", "measurement");
        if (body.has("meterType")) {
            NativeJson.put(data, "meterType", body.optString("meterType").equals("Tanpa meter") ? "none"
                    : body.optString("meterType"));
        }
        if (kind.equals("Perawatan")) {
            // A maintenance entry with no parentSourceId is ticket "1". Any other entry is "2" and
            // carries its parent and root ids.
            boolean first = body.optString("parentSourceId").isBlank();
            NativeJson.put(data, "logisticsTicket", first ? "1" : "2");
            if (!first) {
                for (String name : java.util.List.of("parentSourceId", "parentSourceHash", "rootTicketId")) {
                    NativeJson.put(data, name, body.optString(name));
                }
            }
            NativeJson.put(data, "ticketStatus", ticket(body.optString("ticketStatus")));
        }
        if (kind.equals("Retase")) {
            NativeJson.put(data, "asal", body.optString("origin"));
            NativeJson.put(data, "tujuan", body.optString("destination"));
            // The haul zone is sent as a canonical string, not an object. This keeps its text
            // stable for hashing.
            NativeJson.put(data, "haulZoneSnapshot",
                    canonical(body.optJSONObject("haulZoneSnapshot")));
        }
        return o("id", row.optString("id"), "site", row.optString("site"), "unitId", body.optString("unitId"),
                "kind", kind, "date", body.optString("date"), "data", data,
                "status", "sent", "at", row.optString("updatedAt"), "photos", photos(body.optJSONArray("photos")),
                "history", history(row.optJSONArray("history")));
    }

    private static String ticket(String value) {
        return switch (value) {
            case "Dilaporkan" -> "reported";
            case "Ditugaskan" -> "assigned";
            case "Dikerjakan" -> "repairing";
            case "Selesai" -> "completed";
            case "Dibuka kembali" -> "reopened";
            // Status text that is not listed passes through unchanged.
            default -> value;
        };
    }

    /**
     * The HTTP status and parsed body of one request. The body is used as is by the callers above.
     */
    static final class Reply {
        final int status;
        final JSONObject body;

        Reply(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }
}
