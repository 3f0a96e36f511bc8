/*
 * Prepares, reviews and commits eight assistant-driven management actions: hiding plans, saved
 * routes, units, stock and fuel records from device lists, clearing a site's device data, and
 * adding or deactivating company sites. prepare sanitizes the arguments, checks permission, builds
 * a projection (form fields, missing and blocking items, a fingerprint of the source data) and
 * stores it in a secure journal entry in state "prepared", keyed by scope and operation id. review
 * re-verifies that entry and the caller's authority. commit needs the confirmed review hash,
 * re-checks the source fingerprint, marks the entry "committing", runs the mutation and stores the
 * result as "committed". A committed entry is replayed instead of re-run, and a "committing" entry
 * is treated as recovery by looking for proof that the mutation already happened.
 */
package id.co.cynolin.admin;

import android.database.Cursor;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only helper; the private constructor below prevents instances.
 */
final class NativeAssistantAgentManagementTools83 {
    /**
     * The eight tool names accepted by supported, prepare and receipt; every switch below maps
     * these names, with its default branch covering whichever tools remain for that helper.
     */
    private static final Set<String> TOOLS = Set.of(
            "planning.delete", "map.route.delete", "inventory.unit_delete", "inventory.stock_delete",
            "inventory.fuel_delete", "project.clear", "sites.add", "sites.delete");

    private NativeAssistantAgentManagementTools83() {
    }

    private static JSONObject obj(Object... values) {
        return NativePlanning.obj(values);
    }

    private static void put(JSONObject object, String key, Object value) {
        NativeJson.put(object, key, value);
    }

    /**
     * Aborts the whole call with the given user-facing message; unlike the blocking list in
     * projection, a failed check here produces no preview at all.
     */
    private static void need(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    static boolean supported(String tool) { return TOOLS.contains(tool); }
    private static boolean siteTool(String tool) { return tool.startsWith("sites."); }

    /**
     * Page route the caller must be allowed to open for the tool; also returned to the UI in the
     * commit result. Both site tools fall to "sites:home".
     */
    private static String route(String tool) {
        return switch (tool) {
            case "planning.delete" -> "planning:list:plan";
            case "map.route.delete" -> "maps";
            case "inventory.unit_delete" -> "list:unit";
            case "inventory.stock_delete" -> "list:stock";
            case "inventory.fuel_delete" -> "list:fuel";
            case "project.clear" -> "project:home";
            default -> "sites:home";
        };
    }

    /**
     * Heading shown at the top of the summary and stored in the prepared object; the default
     * covers only sites.delete.
     */
    private static String title(String tool) {
        return switch (tool) {
            case "planning.delete" -> "Hapus rencana dari daftar";
            case "map.route.delete" -> "Hapus jalur tersimpan dari daftar";
            case "inventory.unit_delete" -> "Hapus unit dari daftar";
            case "inventory.stock_delete" -> "Hapus barang dari daftar";
            case "inventory.fuel_delete" -> "Hapus catatan BBM dari daftar";
            case "project.clear" -> "Kosongkan data lokasi pada perangkat";
            case "sites.add" -> "Tambah lokasi perusahaan";
            default -> "Nonaktifkan lokasi perusahaan";
        };
    }

    /**
     * Record kind passed to the store's list call; only the three inventory delete tools reach it,
     * so the default means fuel.
     */
    private static String kind(String tool) {
        return tool.equals("inventory.unit_delete") ? "unit"
                : tool.equals("inventory.stock_delete") ? "stock" : "fuel";
    }

    /**
     * Preference namespace where the reviewed-mutation proof for a list or route deletion is
     * looked up; it is not called for site tools or project.clear.
     */
    private static String prefs(String tool) {
        return switch (tool) {
            case "planning.delete" -> "planning-delete-v1";
            case "map.route.delete" -> "route-edits-v1";
            case "inventory.unit_delete" -> "unit-delete-v1";
            case "inventory.stock_delete" -> "sparepart-delete-v1";
            default -> "fuel-delete-v1";
        };
    }

    /**
     * Validates raw assistant input against a per-tool whitelist and returns a normalized copy;
     * any unknown key, wrong type or oversized value throws instead of being dropped.
     */
    private static org.json.JSONObject args(String tool, JSONObject input) {
        // The limit applies to the serialized JSON text, so a single 12,000-character string value
        // fails here before the per-field 1000 limit is checked.
        need(input != null && input.toString().length() < 10_000, "Rincian langkah terlalu besar.");
        Set<String> fields;
        // Only these keys may appear; keys that are absent are allowed and later show up as
        // missing fields in the projection.
        if (siteTool(tool)) fields = Set.of("siteKey", "siteName", "reason", "confirmed");
        else if (tool.equals("project.clear")) fields = Set.of("confirmationText", "reason", "confirmed");
        else if (tool.equals("map.route.delete")) fields = Set.of("mapId", "routeId", "reason", "confirmed");
        else fields = Set.of("recordId", "reason", "confirmed");
        JSONObject output = new JSONObject();
        Iterator<String> keys = input.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Rejects the whole input on the first unexpected key, such as coordinates, since
            // route geometry is not accepted from the assistant.
            need(fields.contains(key), "Kolom ini tidak tersedia: " + key + ". Jalur, titik, dan koordinat harus diisi manual.");
            Object value = input.opt(key);
            if (key.equals("confirmed")) {
                // Accepts a JSON boolean or the exact strings "true" and "false"; "TRUE" or "yes"
                // fail.
                need(value instanceof Boolean || value instanceof String
                        && Set.of("true", "false").contains(value), "Konfirmasi harus ya atau tidak.");
                // Normalizes the string form to a Boolean so later optBoolean and Boolean.TRUE
                // comparisons work.
                value = value instanceof Boolean ? value : Boolean.parseBoolean(String.valueOf(value));
            } else {
                // Every other field must be a string of at most 1000 characters after trimming and
                // may contain no control characters except newline and tab; "(?s)" lets the
                // pattern span lines, so "a\nb" passes but a carriage return anywhere fails.
                need(value instanceof String && String.valueOf(value).trim().length() <= 1000
                        && !String.valueOf(value).matches("(?s).*[\\p{Cntrl}&&[^\\n\\t]].*"),
                        "Isian belum sah.");
                // Stores the trimmed text, so "  Rusak  " is kept as "Rusak".
                value = String.valueOf(value).trim();
            }
            put(output, key, value);
        }
        return output;
    }

    /**
     * Appends one required form field and records its key in missing when the value is null,
     * blank, or, for "confirmed", anything other than Boolean TRUE.
     */
    private static void field(JSONArray fields, JSONArray missing, String key, String label,
            String type, Object value, JSONArray choiceItems) {
        JSONObject item = obj("key", key, "label", label, "type", type, "required", true, "value", value);
        if (choiceItems != null) put(item, "choices", choiceItems);
        fields.put(item);
        // A confirmed value of false is not blank as text, so the key-specific test is what marks
        // an unticked box as missing.
        if (value == null || String.valueOf(value).isBlank()
                || key.equals("confirmed") && !Boolean.TRUE.equals(value)) {
            missing.put(key);
        }
    }

    /**
     * Picks a display label from the row's body, or the row itself when there is no body, using
     * the first non-blank field in this priority order, cut to 160 characters.
     */
    private static String label(JSONObject row) {
        JSONObject body = row.optJSONObject("body");
        if (body == null) body = row;
        for (String field : List.of("name", "unitCode", "title", "reference", "code", "label")) {
            String value = body.optString(field);
            if (!value.isBlank()) return value.length() > 160 ? value.substring(0, 160) : value;
        }
        // Fallback when no label field is filled: the row kind plus the first eight characters of
        // its id.
        return row.optString("kind") + " · " + row.optString("id").substring(0, 8);
    }

    /**
     * Asks the matching deletion helper whether a record is already hidden for this site; only
     * called from the list branch of projection, so the default means a fuel record.
     */
    private static boolean hidden(NativeFeatureHost host, String tool, String id) {
        return switch (tool) {
            case "planning.delete" -> NativePlanDeletion.hidden(host.store(), host.site(), id);
            case "inventory.unit_delete" -> NativeUnitDeletion.hidden(host.store(), host.site(), id);
            case "inventory.stock_delete" -> NativeSparepartDeletion.hidden(host.store(), host.site(), id);
            default -> NativeFuelDeletion.hidden(host.store(), host.site(), id);
        };
    }

    /**
     * Turns preview.countLabels into lines of the form "label: count"; returns an empty string
     * when the array is absent.
     */
    private static String countDetails(JSONObject preview) {
        StringBuilder detail = new StringBuilder();
        JSONArray labels = preview.optJSONArray("countLabels");
        for (int index = 0; labels != null && index < labels.length(); index++) {
            JSONObject row = labels.optJSONObject(index);
            if (index > 0) detail.append("\n");
            detail.append(row.optString("label")).append(": ").append(row.optLong("count"));
        }
        return detail.toString();
    }

    /**
     * Builds the form and impact preview for one tool from current data. The source object
     * collects every value the mutation will rely on; its fingerprint becomes sourceHash, which
     * commit recomputes and compares to detect changes since review.
     */
    private static JSONObject projection(NativeFeatureHost host, String tool, JSONObject args) throws Exception {
        JSONArray fields = new JSONArray();
        JSONArray missing = new JSONArray();
        JSONArray blocking = new JSONArray();
        JSONArray choices = new JSONArray();
        JSONObject source = new JSONObject();
        String summary;
        if (siteTool(tool)) {
            // Site tools pin the catalog revision, fingerprint and origin so a catalog change
            // alters the source hash.
            JSONObject state = NativeSites.state(host.store());
            put(source, "catalog", obj("revision", state.optLong("revision"),
                    "fingerprint", state.optString("fingerprint"), "origin", state.optString("origin")));
            // sites.add is driven by a free-text new name, sites.delete by the key of an existing
            // site chosen from a list.
            String field = tool.equals("sites.add") ? "siteName" : "siteKey";
            String site = args.optString(field);
            if (tool.equals("sites.delete")) {
                // The key list may hold full row objects or bare keys; bare keys are resolved to
                // rows, and only active rows become choices.
                JSONArray keys = new JSONArray(NativeSites.keys(host.store(), false));
                for (int index = 0; index < keys.length(); index++) {
                    Object value = keys.opt(index);
                    JSONObject row = value instanceof JSONObject ? (JSONObject) value
                            : NativeSites.row(host.store(), String.valueOf(value));
                    if (row != null && row.optBoolean("active")) choices.put(obj("id", row.optString("key"), "label", row.optString("label")));
                }
            }
            field(fields, missing, field, tool.equals("sites.add") ? "Nama lokasi baru" : "Lokasi yang dinonaktifkan",
                    tool.equals("sites.add") ? "text" : "choice", site, tool.equals("sites.add") ? null : choices);
            String location = "";
            if (!site.isBlank()) {
                // The typed name or key is normalized with NativeSites.key before lookup, so the
                // target found here is the row that would collide or be removed.
                String id = NativeSites.key(site);
                JSONObject target = NativeSites.row(host.store(), id);
                put(source, "target", target == null ? JSONObject.NULL : target);
                // A matching row blocks adding only when its revision is above zero; a row at
                // revision 0 does not block.
                if (tool.equals("sites.add") && target != null && target.optInt("revision") > 0) blocking.put("Nama lokasi sudah terdaftar. Gunakan lokasi yang ada.");
                // Deleting needs an existing, still active site; a missing or inactive one is
                // listed as blocking rather than thrown.
                if (tool.equals("sites.delete") && (target == null || !target.optBoolean("active"))) blocking.put("Pilih lokasi perusahaan yang masih aktif.");
                location = "Lokasi: " + (target == null ? site : target.optString("label"));
            }
            summary = location
                    + "\nPerubahan berlaku pada daftar server perusahaan. Laporan lama tidak dihapus.";
        } else if (tool.equals("project.clear")) {
            // The preview of what clearing would remove goes into source, so any change in the
            // counted data changes the source hash.
            JSONObject preview = NativeSiteDataLifecycle.inspect(host.store(), host.site());
            put(source, "preview", preview);
            // Blockers reported by the lifecycle inspection are appended as the JSON array's text.
            if (!preview.optBoolean("canClear")) blocking.put("Data lokasi belum boleh dikosongkan. " + preview.optJSONArray("blockers"));
            // The confirmation must be exactly "KOSONGKAN " followed by the current site label; an
            // empty entry only counts as missing, a wrong one also blocks.
            field(fields, missing, "confirmationText", "Ketik KOSONGKAN " + NativeSites.label(host.store(), host.site()),
                    "text", args.optString("confirmationText"), null);
            if (!args.optString("confirmationText").isBlank() &&
                    !args.optString("confirmationText").equals("KOSONGKAN " + NativeSites.label(host.store(), host.site()))) {
                blocking.put("Tulisan konfirmasi belum sama dengan nama lokasi.");
            }
            summary = "Lokasi: " + NativeSites.label(host.store(), host.site())
                    + "\nJumlah data: " + preview.optInt("totalRows")
                    + "\nDraf: " + preview.optInt("draftCount") + " · Antrean: " + preview.optInt("queueCount")
                    + "\n" + countDetails(preview) + "\nData perangkat lokasi ini akan dikosongkan; server dan lokasi lain tidak diubah.";
        } else if (tool.equals("map.route.delete")) {
            // Each map becomes a choice labelled by its source file name, or "Peta" when the name
            // is absent.
            JSONArray maps = NativeMaps.list(host.store(), host.site());
            for (int index = 0; index < maps.length(); index++) {
                JSONObject row = maps.optJSONObject(index);
                choices.put(obj("id", row.optString("id"), "label", row.optJSONObject("source").optString("fileName", "Peta")));
            }
            field(fields, missing, "mapId", "Peta sumber", "choice", args.optString("mapId"), choices);
            JSONObject map = null;
            JSONObject route = null;
            JSONArray routeChoices = new JSONArray();
            if (!args.optString("mapId").isBlank()) {
                map = NativeMaps.get(host.store(), host.site(), args.optString("mapId"));
                // A chosen map id that does not exist on this site aborts instead of being
                // reported as blocking.
                need(map != null, "Peta tidak tersedia pada lokasi ini.");
                // Route choices exist only after a map is picked; the chosen route must be one of
                // that map's visible routes.
                JSONArray visible = NativeRouteEdits.visibleRoutes(host.store(), args.optString("mapId"));
                for (int index = 0; index < visible.length(); index++) {
                    JSONObject row = visible.optJSONObject(index);
                    routeChoices.put(obj("id", row.optString("id"), "label", row.optString("label")));
                    if (row.optString("id").equals(args.optString("routeId"))) route = row;
                }
                put(source, "map", map);
            }
            field(fields, missing, "routeId", "Jalur tersimpan", "choice", args.optString("routeId"), routeChoices);
            if (!args.optString("routeId").isBlank()) {
                // A route id that is not visible on the chosen map, for example after it was
                // hidden or belongs to another map, aborts the preparation.
                need(route != null, "Jalur sudah dihapus, diganti atau berbeda peta.");
            }
            put(source, "route", route == null ? JSONObject.NULL : route);
            summary = "Jalur: " + (route == null ? "Belum dipilih" : route.optString("label"))
                    + "\nJalur dihapus dari pilihan pekerjaan baru. Bentuk asli dan acuan laporan lama dipertahankan. Titik dan koordinat tidak diubah.";
        } else {
            // Plans come from the planning list; the inventory tools use the store list filtered
            // by kind, site and department.
            JSONArray rows = tool.equals("planning.delete")
                    ? NativePlanning.list(host.store(), host.site(), "plan")
                    : host.store().list(kind(tool), host.site(), host.department());
            JSONObject selected = null;
            for (int index = 0; index < rows.length(); index++) {
                JSONObject row = rows.optJSONObject(index);
                if (!hidden(host, tool, row.optString("id"))) {
                    // At most 200 visible rows can be offered; the check runs before each append,
                    // so the 201st visible row aborts.
                    need(choices.length() < 200, "Daftar terlalu besar; persempit lewat halaman pekerjaan.");
                    // Each choice label adds the row revision, e.g. "Genset A · versi 3", so the
                    // user sees which version is being removed.
                    choices.put(obj("id", row.optString("id"), "label", label(row) + " · versi " + row.optInt("revision")));
                    if (row.optString("id").equals(args.optString("recordId"))) selected = row;
                }
            }
            field(fields, missing, "recordId", "Data yang dihapus dari daftar", "choice", args.optString("recordId"), choices);
            if (!args.optString("recordId").isBlank()) {
                need(selected != null, "Pilih data asli yang masih tampil pada lokasi dan bidang ini.");
            }
            put(source, "row", selected == null ? JSONObject.NULL : selected);
            // A selected row that has an open working copy is blocked until that draft is saved or
            // discarded.
            if (selected != null) {
                JSONObject working = tool.equals("planning.delete")
                        ? NativePlanning.working(host.store(), host.site(), selected.optString("id"))
                        : host.store().workingCopy(selected.optString("id"));
                put(source, "working", working == null ? JSONObject.NULL : working);
                if (working != null) blocking.put("Masih ada perubahan sementara. Simpan atau buang perubahan tersebut sebelum menghapus data dari daftar.");
            }
            summary = "Data: " + (selected == null ? "Belum dipilih" : label(selected))
                    + "\nVersi: " + (selected == null ? "—" : selected.optInt("revision"))
                    + "\nHapus dari daftar perangkat; riwayat, foto, saldo dan acuan laporan lama tetap disimpan.";
        }
        // Reason and confirmation are required for every tool and are appended after the
        // tool-specific fields.
        field(fields, missing, "reason", "Alasan perubahan", "multiline", args.optString("reason"), null);
        // A reason shorter than five characters, such as "ok", blocks; an empty reason is only
        // reported as missing.
        if (!args.optString("reason").isBlank() && args.optString("reason").length() < 5) blocking.put("Alasan minimal 5 karakter.");
        // optBoolean yields false when the key is absent, so the box is always present and stays
        // missing until ticked.
        field(fields, missing, "confirmed", "Saya memahami dampak perubahan", "check", args.optBoolean("confirmed"), null);
        String source256 = NativeJson.fingerprint(source);
        // The action can run only when nothing is missing and nothing blocks; for example, a blank
        // reason alone leaves canCommit false.
        boolean commit = missing.length() == 0 && blocking.length() == 0;
        return obj("sourceHash", source256, "source", source, "fields", fields, "missing", missing,
                "blocking", blocking, "canCommit", commit,
                "summary", title(tool) + "\n" + summary
                        + "\nAlasan: " + args.optString("reason") + "\nPeriksa lalu pilih Simpan untuk menjalankan perubahan.");
    }

    /**
     * Journal entry name derived from the scope and operation id, so the same id in another scope
     * gets its own entry.
     */
    private static String journal(JSONObject preparedOrReview) {
        return NativeAssistantAgentTools.namespace("manage", preparedOrReview.optJSONObject("scope"),
                preparedOrReview.optString("operationId"));
    }

    /**
     * First step of the flow: validates input, checks permission and stores a reviewable snapshot;
     * calling it again with the same operation id overwrites a prepared entry.
     */
    static JSONObject prepare(NativeFeatureHost host, String tool, JSONObject rawArgs, String operationId) throws Exception {
        // The operation id must pass NativeAccountStorage.accountId as well as naming a supported
        // tool.
        need(supported(tool) && NativeAccountStorage.accountId(operationId), "Identitas langkah tidak sah.");
        JSONObject args = args(tool, rawArgs);
        JSONObject scope = NativeAssistantAgentTools.captureScope(host);
        if (siteTool(tool)) {
            need(host.office() != null, "Masuk server perusahaan terlebih dahulu.");
            // Site tools need the company server session and refresh its site list before
            // permission and projection use it.
            host.office().refreshSites();
        }
        authority(host, tool);
        // The projection and the journal write run under the site's lifecycle lease, the same lock
        // commit takes, so they cannot interleave with a commit on this site.
        synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) {
            JSONObject projection = projection(host, tool, args);
            JSONObject prepared = obj("schema", 1, "tool", tool, "operationId", operationId, "scope", scope,
                    "args", args, "sourceHash", projection.optString("sourceHash"),
                    "fields", projection.optJSONArray("fields"), "missing", projection.optJSONArray("missing"),
                    "blocking", projection.optJSONArray("blocking"), "canCommit", projection.optBoolean("canCommit"),
                    "title", title(tool), "summary", projection.optString("summary"), "warnings", new JSONArray());
            // The review hash covers everything in prepared; review and commit recompute it to
            // detect any edit to the object the caller hands back.
            put(prepared, "reviewHash", NativeAssistantAgentTools.reviewHash(prepared));
            JSONObject old = NativeAccountSecure.read(host.store().context(), journal(prepared));
            // Refuses to overwrite an entry that is already committed or mid-commit, so a finished
            // or interrupted action cannot be re-prepared under the same id.
            need(old == null || !Set.of("committed", "committing").contains(old.optString("state")),
                    "Langkah sudah dijalankan atau menunggu bukti. Lanjutkan identitas tinjauan yang sama.");
            // Stores the source snapshot beside the prepared object; commit uses that snapshot for
            // the revision, route, preview fingerprint and catalog revision it passes on.
            NativeAccountSecure.write(host.store().context(), journal(prepared),
                    obj("state", "prepared", "prepared", prepared, "source", projection.optJSONObject("source")));
            return prepared;
        }
    }

    /**
     * Permission check shared by prepare, review and commit: summary views are read-only, site
     * tools need a site owner allowed to manage sites, other tools need write access to their
     * route.
     */
    private static void authority(NativeFeatureHost host, String tool) throws Exception {
        need(!host.summaryReadOnly(), "Ringkasan hanya untuk dilihat. Buka halaman pekerjaan untuk mengubah data.");
        if (siteTool(tool)) {
            need(host.office() != null && NativeOffice.siteOwner(host.office().actor()) && host.office().mayManageSites(),
                    NativeAssistantAuthorization.explain(host, "sites:home"));
        } else {
            NativeAssistantAgentTools.requireRoute(host, route(tool), true);
        }
    }

    /**
     * Confirms the account, site, task and rights captured at prepare time still match the current
     * workspace.
     */
    private static void scope(NativeFeatureHost host, JSONObject review) throws Exception {
        JSONObject saved = review.optJSONObject("scope");
        JSONObject current = NativeAssistantAgentTools.captureScope(host);
        // For project.clear the saved generation is copied into the current scope, so a change in
        // generation alone does not fail this comparison.
        if (review.optString("tool").equals("project.clear"))
            put(current, "generation", saved.optLong("generation"));
        need(NativeJson.canonical(saved).equals(NativeJson.canonical(current)),
                "Akun, lokasi, tugas atau hak akun berubah. Tinjau ulang pada ruang kerja aktif.");
    }

    /**
     * Verifies a caller-supplied review and returns its journal entry; the hash, scope and journal
     * comparisons must all pass.
     */
    private static JSONObject receipt(NativeFeatureHost host, JSONObject review) throws Exception {
        need(review != null && supported(review.optString("tool")) &&
                review.optString("reviewHash").equals(NativeAssistantAgentTools.reviewHash(review)),
                "Rincian tinjauan berubah.");
        scope(host, review);
        JSONObject saved = NativeAccountSecure.read(host.store().context(), journal(review));
        // The review must equal, in canonical form, the prepared object stored in the journal,
        // which rules out a review built outside prepare.
        need(saved != null && NativeJson.canonical(review).equals(NativeJson.canonical(saved.optJSONObject("prepared"))),
                "Bukti tinjauan tidak ditemukan atau berbeda.");
        return saved;
    }

    /**
     * Re-checks the stored review and current permission before the review is shown; the returned
     * object is what commit later expects back.
     */
    static JSONObject review(NativeFeatureHost host, JSONObject prepared) throws Exception {
        receipt(host, prepared);
        authority(host, prepared.optString("tool"));
        return NativeJson.copy(prepared);
    }

    /**
     * Looks for a reset record showing this exact clear already ran; returns null when the table
     * or a matching row is absent.
     */
    private static JSONObject clearProof(NativeFeatureHost host, JSONObject review, JSONObject saved) {
        // The reset table may not exist yet; only query it when it does.
        try (Cursor table = host.store().getReadableDatabase().rawQuery(
                "SELECT name FROM sqlite_master WHERE type='table' AND name='native_site_data_resets'",
                null)) {
            if (!table.moveToFirst()) return null;
        }
        // Only the row for the current site is read, and it must match the current account and the
        // preview fingerprint captured at prepare time.
        try (Cursor cursor = host.store().getReadableDatabase().rawQuery(
                "SELECT account_id,journal_id,fingerprint,generation FROM native_site_data_resets WHERE site=?",
                new String[]{host.site()})) {
            if (!cursor.moveToFirst()) return null;
            JSONObject preview = saved.optJSONObject("source").optJSONObject("preview");
            // A completed clear raises the generation by one, so with a reviewed generation of 4
            // only a reset row at generation 5 counts as proof.
            if (!cursor.getString(0).equals(host.accountId())
                    || !cursor.getString(2).equals(preview.optString("fingerprint"))
                    || cursor.getLong(3) != review.optJSONObject("scope").optLong("generation") + 1)
                return null;
            return obj("journalId", cursor.getString(1), "generation", cursor.getLong(3));
        }
    }

    /**
     * Final step of the flow; takes the same site lease as prepare so the mutation does not
     * overlap another prepare or commit on this site.
     */
    static JSONObject commit(NativeFeatureHost host, JSONObject review, String confirmedHash) throws Exception {
        need(host != null && review != null, "Tinjauan tindakan belum tersedia.");
        synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) {
            return commitLocked(host, review, confirmedHash);
        }
    }

    private static JSONObject commitLocked(NativeFeatureHost host, JSONObject review, String confirmedHash) throws Exception {
        // The caller must echo the review hash it confirmed, which ties the commit to one specific
        // reviewed preview.
        need(confirmedHash != null && confirmedHash.equals(review.optString("reviewHash")),
                "Tinjauan belum dikonfirmasi.");
        JSONObject saved = receipt(host, review);
        String tool = review.optString("tool");
        String operationId = review.optString("operationId");
        // An already committed operation returns its stored result marked idempotent without
        // touching data again.
        if (saved.optString("state").equals("committed")) {
            JSONObject replay = NativeJson.copy(saved.optJSONObject("result"));
            put(replay, "idempotent", true);
            return replay;
        }
        // canCommit comes from the reviewed projection, so a review with missing or blocking items
        // can never be committed.
        need(review.optBoolean("canCommit"), "Lengkapi isian dan baca dampak perubahan terlebih dahulu.");
        JSONObject args = review.optJSONObject("args");
        JSONObject source = saved.optJSONObject("source");
        // A "committing" state means an earlier commit reached the mutation step without recording
        // a result.
        boolean recovery = saved.optString("state").equals("committing");
        // List and route deletions look up a proof recorded by the reviewed-mutation helper under
        // the tool's namespace; a proof means the change was already applied.
        JSONObject proof = siteTool(tool) || tool.equals("project.clear") ? null
                : NativeReviewedMutation.proof(host.store(), prefs(tool), operationId);
        // An existing proof must carry the same review hash and come from the same database file,
        // otherwise the commit aborts.
        if (proof != null) need(proof.optString("reviewHash").equals(confirmedHash)
                && proof.optString("database").equals(host.store().getDatabaseName()), "Bukti perubahan berbeda. Jangan jalankan ulang.");
        // For an interrupted clear, a matching reset record counts as proof; otherwise the
        // generation must still equal the reviewed one, meaning the clear never took effect, and
        // it is run again.
        if (tool.equals("project.clear") && recovery) {
            proof = clearProof(host, review, saved);
            need(proof != null || NativeSiteDataLifecycle.generation(host.store(), host.site())
                    == review.optJSONObject("scope").optLong("generation"),
                    "Data lokasi sudah dikosongkan sesudah tindakan dimulai, tetapi bukti tindakan ini belum cocok. Pengosongan tidak diulang; periksa arsip otomatis.");
        }
        // No proof means the mutation has not happened, so permission and source freshness are
        // checked again before running it.
        if (proof == null) {
            authority(host, tool);
            // The source check is skipped only for site tools in recovery; the recovery flag is
            // instead passed to changeSiteReviewed.
            if (!siteTool(tool) || !recovery) {
                JSONObject fresh = projection(host, tool, args);
                // Any difference between the fresh source hash and the reviewed one raises Changed
                // with the operation id, so the user must review again.
                if (!fresh.optString("sourceHash").equals(review.optString("sourceHash"))) {
                    throw new NativeAssistantAgentTools.Changed(operationId,
                            "Sumber berubah sejak tinjauan. Periksa data terbaru sebelum menyimpan.");
                }
            }
            // The committing state is persisted before the mutation, so a retry after an
            // interruption takes the recovery path instead of starting fresh.
            put(saved, "state", "committing");
            NativeAccountSecure.write(host.store().context(), journal(review), saved);
            String id = args.optString("recordId");
            // The revision comes from the row snapshot taken at prepare time, or 0 when the tool
            // has no row, such as route deletion.
            int revision = source.optJSONObject("row") == null ? 0 : source.optJSONObject("row").optInt("revision");
            switch (tool) {
                case "planning.delete" -> NativePlanDeletion.removeFromList(host.store(), host.site(), id, revision, operationId, confirmedHash);
                case "map.route.delete" -> NativeRouteEdits.hide(host.store(), host.site(), args.optString("mapId"),
                        source.optJSONObject("route"), NativeRouteEdits.fingerprint(source.optJSONObject("route")),
                        operationId, confirmedHash);
                case "inventory.unit_delete" -> NativeUnitDeletion.removeFromList(host.store(), host.site(), id, revision, operationId, confirmedHash);
                case "inventory.stock_delete" -> NativeSparepartDeletion.removeStockFromList(host.store(), host.site(), id, revision, operationId, confirmedHash);
                case "inventory.fuel_delete" -> NativeFuelDeletion.removeFromList(host.store(), host.site(), id, revision, operationId, confirmedHash);
                // Site changes are sent to the company server with the catalog revision captured
                // at prepare time; the returned value becomes the proof.
                case "sites.add" -> proof = host.office().changeSiteReviewed("create", args.optString("siteName"),
                        operationId, source.optJSONObject("catalog").optLong("revision"), recovery);
                case "sites.delete" -> proof = host.office().changeSiteReviewed("remove", args.optString("siteKey"),
                        operationId, source.optJSONObject("catalog").optLong("revision"), recovery);
                case "project.clear" -> {
                    // Re-checks the generation just before clearing so a review from before an
                    // earlier clear cannot clear the site again.
                    need(NativeSiteDataLifecycle.generation(host.store(), host.site())
                            == review.optJSONObject("scope").optLong("generation"),
                            "Data lokasi sudah pernah dikosongkan. Jangan mengulangi tinjauan lama.");
                    // The clear receives the previewed fingerprint together with the caller's job
                    // desk and manager values.
                    proof = NativeSiteDataLifecycle.clear(host.store(), host.site(),
                            source.optJSONObject("preview").optString("fingerprint"), host.authorizationJobDesk(), host.manager());
                }
                default -> throw new IllegalStateException("Tindakan belum tersedia.");
            }
        }
        // The scope is verified again after the mutation and before the result is recorded.
        scope(host, review);
        // Status values: "site_cleared" for clearing, "received" for server-side site changes,
        // "archived" for list deletions.
        String status = tool.equals("project.clear") ? "site_cleared" : siteTool(tool) ? "received" : "archived";
        String message = tool.equals("project.clear")
                ? "Data lokasi pada perangkat sudah dikosongkan. Server dan lokasi lain tidak diubah."
                : siteTool(tool) ? "Perubahan daftar lokasi sudah dikonfirmasi server perusahaan."
                : "Data sudah dihapus dari daftar perangkat. Riwayat dan acuan laporan lama tetap disimpan.";
        JSONObject result = obj("status", status, "tool", tool, "operationId", operationId,
                "site", host.site(), "message", message, "summary", review.optString("summary"),
                "route", tool.equals("project.clear") ? "site-overview" : route(tool),
                "idempotent", recovery, "localOnly", !siteTool(tool));
        // Only the clear result carries the reset journal id and new generation from its proof.
        if (proof != null && tool.equals("project.clear")) {
            put(result, "journalId", proof.optString("journalId"));
            put(result, "generation", proof.optLong("generation"));
        }
        // Storing the result with state "committed" makes later calls with the same review replay
        // it instead of running again.
        put(saved, "state", "committed");
        put(saved, "result", result);
        NativeAccountSecure.write(host.store().context(), journal(review), saved);
        return result;
    }
}
