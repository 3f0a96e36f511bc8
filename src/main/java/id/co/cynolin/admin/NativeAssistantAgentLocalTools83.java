/*
 * Runs five local assistant tools in two phases: prepare validates the arguments and builds a
 * review projection, and commit later carries out exactly that review. The projection holds form
 * fields, missing and blocking items, expected values, a fingerprint of the source data, a summary
 * and a canCommit flag. The prepared review is journaled in secure account storage under a key
 * namespaced by family, scope and operation id, and its state moves from prepared to committing to
 * committed. The two writing tools also insert an SQLite receipt in the same transaction as their
 * change, so a later call can prove the result instead of repeating it. Prepare, review and commit
 * each synchronize on the site's data lease, and commit must receive the reviewHash that prepare
 * produced.
 */
package id.co.cynolin.admin;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only holder; every entry point takes the host explicitly, and no state is kept in fields
 * besides constants.
 */
final class NativeAssistantAgentLocalTools83 {
    /**
     * FAMILY goes into NativeAssistantAgentTools.namespace to build journal keys. TABLE is the
     * receipt table, which sqlSeal creates on first use and sqlReceipt probes before querying.
     */
    private static final String FAMILY = "localact"; private static final String TABLE = "assistant_local_receipts";
    /**
     * Names accepted by supported and checked. Several switches below rely on this set and route
     * any leftover name through their default branch, for example to app.update.check or to the
     * "record" route.
     */
    private static final Set<String> TOOLS = Set.of("report.brief", "context.choose", "record.history", "record.working.discard", "app.update.check");
    /**
     * MAX_ROWS caps full lists and histories before any filtering. PAGE_SIZE is the number of
     * history entries per page. MAX_CHOICES caps the record options offered; when more match, a
     * search query becomes required and the projection blocks.
     */
    private static final int MAX_ROWS = 2000, PAGE_SIZE = 5, MAX_CHOICES = 200;
    private NativeAssistantAgentLocalTools83() {}

    /**
     * Membership test only; the tool-specific argument rules live in checked.
     */
    static boolean supported(String tool) { return TOOLS.contains(tool); }
    private static JSONObject jsonOf(Object... pairs) { return NativeSupply.obj(pairs); }
    private static void put(JSONObject target, String key, Object value) { NativeJson.put(target, key, value); }
    /**
     * Every validation failure goes through here as an IllegalStateException carrying a
     * user-facing message, which aborts the whole prepare, review or commit call.
     */
    private static void need(boolean condition, String message) { if (!condition) throw new IllegalStateException(message); }
    /**
     * A value counts as empty when it is absent, JSON null or a blank string. Non-string values
     * such as false are not empty, which is why missing treats required check fields separately.
     */
    private static boolean empty(JSONObject args, String key) { Object value = args.opt(key); return value == null || value == JSONObject.NULL || value instanceof String text && text.isBlank(); }
    /**
     * Non-string values are rejected before optString can stringify them. The length limit applies
     * after trimming, and the pattern rejects any control character except newline and tab, so
     * "a\rb" fails while "a\nb" passes.
     */
    private static String text(JSONObject source, String key, int max) { Object value = source.opt(key); need(value == null || value == JSONObject.NULL || value instanceof String, "Isi " + key + " dengan teks."); String value2 = source.optString(key).trim(); need(value2.length() <= max && !value2.matches("(?s).*[\\p{Cntrl}&&[^\\n\\t]].*"), "Isian " + key + " terlalu panjang atau tidak sah."); return value2; }
    /**
     * The default branch stands for app.update.check, because only supported tool names reach this
     * method.
     */
    private static String title(String tool) { return switch (tool) { case "context.choose" -> "Ganti lokasi dan tugas"; case "record.history" -> "Periksa riwayat catatan"; case "report.brief" -> "Lengkapi ringkasan harian"; case "record.working.discard" -> "Buang perubahan sementara"; default -> "Periksa pembaruan aplikasi"; }; }
    /**
     * record.history and record.working.discard both fall through to the "records" route.
     */
    private static String route(String tool) { return switch (tool) { case "context.choose" -> "work:roles"; case "report.brief" -> "reports:brief"; case "app.update.check" -> "status"; default -> "records"; }; }
    /**
     * Only these two tools change stored records, and they are the only ones that commit through
     * the SQLite receipt path. The other tools are sealed in the journal alone.
     */
    private static boolean writing(String tool) { return Set.of("report.brief", "record.working.discard").contains(tool); }
    /**
     * Access to the route is checked in write mode for writing tools. context.choose also needs
     * host.canChooseWorkContext. Prepare, projection and journal all call this, so access revoked
     * between phases stops the action.
     */
    private static void permission(NativeFeatureHost host, String tool) { NativeAssistantAgentTools.requireRoute(host, route(tool), writing(tool)); if (tool.equals("context.choose")) need(host.canChooseWorkContext(), "Akun ini belum memiliki akses pekerjaan. Lengkapi profil dan tunggu persetujuan pengelola sebelum memilih lokasi atau tugas."); }

    /**
     * Whitelists and normalizes raw tool arguments and returns a new object; the caller's object
     * is left unchanged.
     */
    private static JSONObject checked(String tool, JSONObject source) {
        // Rejects unknown tools and a null argument object in one check.
        need(supported(tool) && source != null, "Pekerjaan ini belum dikenal.");
        Set<String> fields = new HashSet<>();
        // Allowed keys per tool. app.update.check keeps an empty set, so it accepts no arguments
        // at all.
        switch (tool) {
            case "report.brief" -> { fields.addAll(NativeDailyBrief.FIELDS); fields.addAll(Set.of("date", "section", "reason")); }
            case "context.choose" -> fields.addAll(Set.of("site", "jobDesk", "confirmed"));
            case "record.history" -> fields.addAll(Set.of("family", "recordId", "query", "page"));
            case "record.working.discard" -> fields.addAll(Set.of("family", "recordId", "query", "reason", "confirmed"));
            default -> { }
        }
        // Works on a copy so that the trimming and page conversion below never alter the caller's
        // object.
        JSONObject result = NativeJson.copy(source);
        // Any key outside the tool's set fails, so fields such as scope or account data cannot be
        // smuggled in through the arguments.
        Iterator<String> keys = result.keys();
        while (keys.hasNext()) need(fields.contains(keys.next()), "Ada isian yang tidak dikenali. Koordinat, izin akun dan identitas sumber tidak dapat diubah melalui perintah ini.");
        // The 16 KiB limit is measured in UTF-8 bytes of the whole object, before the per-field
        // limits are applied.
        need(result.toString().getBytes(StandardCharsets.UTF_8).length <= 16384, "Pesan terlalu panjang. Bagi menjadi beberapa bagian.");
        // Text limits are 1000 characters for reason, 4000 for daily brief sections and 160 for
        // every other key; confirmed and page are typed separately. Each value is replaced by its
        // trimmed form, so a 200-character site value fails here.
        for (String key : fields) if (!Set.of("confirmed", "page").contains(key) && result.has(key)) put(result, key, text(result, key, key.equals("reason") ? 1000 : NativeDailyBrief.FIELDS.contains(key) ? 4000 : 160));
        // Only a real JSON Boolean is accepted, so the string "true" is rejected.
        if (result.has("confirmed")) need(result.opt("confirmed") instanceof Boolean, "Jawab ya atau tidak untuk konfirmasi.");
        // page may arrive as a number or a string. The pattern allows 1 to 9999 with no leading
        // zero, so 3.0 becomes "3.0" and fails, while "12" is stored back as the Integer 12.
        if (result.has("page")) { String raw = String.valueOf(result.opt("page")); need(raw.matches("[1-9][0-9]{0,3}"), "Nomor halaman harus bilangan bulat lebih dari nol."); put(result, "page", Integer.parseInt(raw)); }
        return result;
    }

    /**
     * The value is copied only when the key is present in source, so an absent key leaves the
     * field without a value, and missing treats that as empty.
     */
    private static JSONObject field(String key, String label, String type, boolean required, JSONObject source) { JSONObject row = jsonOf("key", key, "label", label, "type", type, "required", required); if (source.has(key)) put(row, "value", source.opt(key)); return row; }
    private static void choice(JSONArray fields, String key, String label, boolean required, JSONObject source, JSONArray options) { JSONObject field = field(key, label, "choice", required, source); put(field, "choices", options); fields.put(field); }
    /**
     * A required field is missing when its value is empty. A required "check" field is also
     * missing unless its value is exactly Boolean.TRUE, so confirmed=false on a required check is
     * listed.
     */
    private static JSONArray missing(JSONArray fields) { JSONArray result = new JSONArray(); for (int i = 0; i < fields.length(); i++) { JSONObject field = fields.optJSONObject(i); if (field.optBoolean("required") && (empty(field, "value") || field.optString("type").equals("check") && !Boolean.TRUE.equals(field.opt("value")))) result.put(field.optString("key")); } return result; }
    /**
     * Control characters become spaces and runs of 12 to 20 digits are masked before truncation.
     * The result is cut to 160 characters plus an ellipsis, so a 200-character note shows its
     * first 160 characters followed by "…".
     */
    private static String readable(String value) { String result = value == null ? "" : value.replaceAll("[\\p{Cntrl}]", " ").replaceAll("[0-9]{12,20}", "[nomor tersimpan]").trim(); return result.length() > 160 ? result.substring(0, 160) + "…" : result; }
    /**
     * The default label covers the "field" family.
     */
    private static String familyName(String family) { return switch (family) { case "record" -> "Barang, unit dan catatan umum"; case "planning" -> "Rencana, progres dan ritase"; default -> "Laporan pekerjaan lapangan"; }; }
    /**
     * Returns null for an unknown family and for any row whose site differs from the host's
     * current site, so records from other sites look absent everywhere in this class.
     */
    private static JSONObject row(NativeFeatureHost host, String family, String recordId) { JSONObject row = switch (family) { case "record" -> host.store().get(recordId); case "field" -> NativeField.get(host.store(), host.site(), recordId); case "planning" -> NativePlanning.get(host.store(), host.site(), recordId); default -> null; }; return row != null && host.site().equals(row.optString("site")) ? row : null; }
    /**
     * Builds the route used both for access checks and for the route in results. For a record of
     * kind "unit" with id "R1", editing gives "edit:unit:R1" and viewing gives "history:R1".
     * Planning edit routes carry no kind.
     */
    private static String sourceRoute(String family, JSONObject row, boolean editing) { return switch (family) { case "record" -> (editing ? "edit:" + row.optString("kind") + ":" : "history:") + row.optString("id"); case "planning" -> "planning:" + (editing ? "edit:" : "history:" ) + row.optString("id"); default -> "field:" + (editing ? "edit:" + row.optString("kind") + ":" : "history:") + row.optString("id"); }; }
    /**
     * A null row is never allowed. For discard, the editing route is checked, so read access alone
     * is not enough.
     */
    private static boolean allowed(NativeFeatureHost host, String family, JSONObject row, boolean editing) { return row != null && NativeJobAccess.workRoute(host.jobDesk(), host.authorizationJobDesk(), host.manager(), sourceRoute(family, row, editing), host.store(), host.site()); }
    /**
     * Returns null when there is no working copy or when the family is unknown.
     */
    private static JSONObject working(NativeFeatureHost host, String family, String recordId) { return switch (family) { case "record" -> host.store().workingCopy(recordId); case "field" -> NativeField.working(host.store(), host.site(), recordId); case "planning" -> NativePlanning.working(host.store(), host.site(), recordId); default -> null; }; }
    /**
     * The default branch reads field history. When the history is longer than MAX_ROWS, this
     * throws instead of truncating.
     */
    private static JSONArray history(NativeFeatureHost host, String family, String recordId) { JSONArray rows = switch (family) { case "record" -> host.store().history(recordId); case "planning" -> NativePlanning.history(host.store(), host.site(), recordId); default -> NativeField.history(host.store(), host.site(), recordId); }; need(rows.length() <= MAX_ROWS, "Riwayat sangat panjang. Persempit pemeriksaan melalui catatan sumber."); return rows; }
    /**
     * Uses the title, else the first non-blank body key in the listed order, else the kind, then
     * appends the revision. For example, a blank title and name with code "K-7" at revision 3
     * gives "K-7 · versi 3".
     */
    private static String label(JSONObject candidate) { JSONObject body = candidate.optJSONObject("body"); String value = candidate.optString("title"); if (value.isBlank() && body != null) for (String key : List.of("name", "title", "code", "routeLabel", "description", "reportDate", "date")) if (!body.optString(key).isBlank()) { value = body.optString(key); break; } return readable(value.isBlank() ? candidate.optString("kind") : value) + " · versi " + candidate.optInt("revision"); }

    /**
     * Lists every row of the family at the current site and throws when there are more than
     * MAX_ROWS; access and search filtering happen later in projection.
     */
    private static JSONArray all(NativeFeatureHost host, String family) { JSONArray rows = switch (family) { case "record" -> host.store().allAtSite(host.site()); case "planning" -> NativePlanning.list(host.store(), host.site(), ""); default -> NativeField.list(host.store(), host.site(), ""); }; need(rows.length() <= MAX_ROWS, "Daftar sangat banyak. Persempit pemeriksaan melalui catatan sumber."); return rows; }
    /**
     * Builds the review for one tool, with one branch per tool. The history and discard branch
     * lists only rows the account may view or edit, and for discard only rows that have a working
     * copy. It then filters by case-insensitive label search and counts the total while keeping at
     * most MAX_CHOICES options. Commit reruns this method with the stored arguments and compares
     * sourceHash, so everything put into sources must stay identical while the data is unchanged.
     */
    private static JSONObject projection(NativeFeatureHost host, String tool, JSONObject rawArguments) throws Exception { permission(host, tool); JSONArray fields = new JSONArray(), blocking = new JSONArray(), warnings = new JSONArray(); JSONObject expected = new JSONObject(), sources = new JSONObject(); String summary;
        // The date defaults to today, and a date is valid only when it is well formed, not in year
        // 0000 and not later than today by string comparison. The saved brief is looked up only
        // for a valid, given date. Given sections overlay a copy of the saved brief, or an empty
        // brief. Only the chosen section is required, and reason is required once the source
        // status is "saved". Full validation runs only when nothing is missing, and an unchanged
        // brief is blocked. expected stores the identity and revision 0 for a new brief.
        if (tool.equals("report.brief")) { JSONObject args = rawArguments; fields.put(field("date", "Tanggal ringkasan", "date", true, args)); String day = args.optString("date", NativeRules.today()); boolean validDay = NativeRules.validDate(day) && !day.startsWith("0000-") && day.compareTo(NativeRules.today()) <= 0; if (!empty(args, "date") && !validDay) blocking.put("Tanggal ringkasan harus sah dan tidak mendatang."); JSONObject source = empty(args, "date") || !validDay ? null : NativeDailyBrief.find(host.store(), host.site(), day); JSONObject security = source == null ? null : host.store().workingCopy(source.optString("id")); JSONObject brief = source == null ? NativeDailyBrief.empty() : NativeJson.copy(source.optJSONObject("body").optJSONObject("dailyBrief")); JSONArray choices = new JSONArray(); for (String key : NativeDailyBrief.FIELDS) choices.put(jsonOf("id", key, "label", NativeDailyBrief.label(key))); choice(fields, "section", "Bagian yang ingin diisi", true, args, choices); String section = args.optString("section"); if (!section.isBlank()) need(NativeDailyBrief.FIELDS.contains(section), "Pilih bagian ringkasan dari daftar."); for (String name : NativeDailyBrief.FIELDS) { if (args.has(name)) { NativeAssistantAgentPlan.safeText(args.optString(name), 4000); put(brief, name, args.optString(name)); } JSONObject edit = NativeJson.copy(args); if (!edit.has(name)) put(edit, name, brief.optString(name)); fields.put(field(name, NativeDailyBrief.label(name), "multiline", name.equals(section), edit)); } fields.put(field("reason", "Alasan perubahan", "multiline", source != null && source.optString("status").equals("saved"), args)); if (security != null) blocking.put("Ada perubahan sementara pada ringkasan ini. Periksa atau buang perubahan tersebut terlebih dahulu."); if (missing(fields).length() == 0) try { NativeDailyBrief.validate(brief); if (source != null && NativeJson.canonical(brief).equals(NativeJson.canonical(source.optJSONObject("body").optJSONObject("dailyBrief")))) blocking.put("Belum ada isi ringkasan yang berubah."); } catch (Exception error) { blocking.put(error.getMessage()); } put(sources, "row", source == null ? JSONObject.NULL : source); put(sources, "working", security == null ? JSONObject.NULL : security); put(expected, "recordId", source == null ? NativeDailyBrief.identity(host.site(), day) : source.optString("id")); put(expected, "revision", source == null ? 0 : source.optInt("revision")); put(expected, "brief", brief); summary = "Ringkasan harian · " + NativeSites.label(host.store(), host.site()) + " · " + rawArguments.optString("date", "belum dipilih") + "\nPencatat: " + host.person(); for (String key : NativeDailyBrief.FIELDS) if (rawArguments.has(key)) summary += "\n\n" + NativeDailyBrief.label(key) + ":\n" + rawArguments.optString(key); if (source != null) summary += "\n\nVersi sumber: " + source.optInt("revision") + ". Bagian lain mengikuti ringkasan tersimpan."; if (!rawArguments.optString("reason").isBlank()) summary += "\nAlasan: " + rawArguments.optString("reason"); }
        else if (tool.equals("context.choose")) { JSONObject args = rawArguments; JSONArray siteChoices = new JSONArray(), jobChoices = new JSONArray(), catalog = new JSONArray(); for (String key : NativeSites.keys(host.store(), false)) { JSONObject site = NativeSites.row(host.store(), key); siteChoices.put(jsonOf("id", key, "label", site.optString("label"))); catalog.put(site);} for (NativeJobDesk desk : NativeWorkContext.jobs(host.authorizationJobDesk(), host.manager())) jobChoices.put(jsonOf("id", desk.id(), "label", desk.title())); choice(fields, "site", "Lokasi kerja tujuan", true, args, siteChoices); choice(fields, "jobDesk", "Tugas yang akan dilakukan", true, args, jobChoices); fields.put(field("confirmed", "Saya sudah memeriksa pilihan lokasi dan tugas", "check", true, args)); if (!empty(args, "site")) need(NativeSites.active(host.store(), args.optString("site")), "Lokasi tidak aktif atau belum terdaftar. Pengelola perlu menyiapkan lokasi terlebih dahulu."); if (!empty(args, "jobDesk")) need(NativeWorkContext.roleAllowed(args.optString("jobDesk"), host.authorizationJobDesk(), host.manager()), "Akun Anda belum boleh memilih tugas ini. Pilihan lapangan tidak memberikan kewenangan Admin atau Pengelola."); put(sources, "selection", NativeWorkContext.snapshot(host.store())); put(sources, "catalog", catalog); put(expected, "selectionHash", NativeWorkContext.selectionHash(host.store())); summary = "Ganti pekerjaan hari ini\nDari: " + NativeSites.label(host.store(), host.site()) + " · " + NativeJobDesk.displayLabel(host.jobDesk()) + "\nKe: " + (empty(args, "site") ? "belum dipilih" : NativeSites.label(host.store(), args.optString("site"))) + " · " + (empty(args, "jobDesk") ? "belum dipilih" : NativeJobDesk.displayLabel(args.optString("jobDesk"))) + "\nHak akun tetap mengikuti jabatan yang terdaftar. Catatan tiap lokasi tetap berada pada lokasi asalnya."; }
        else if (tool.equals("record.history") || tool.equals("record.working.discard")) { boolean discard = tool.equals("record.working.discard"); JSONObject args = rawArguments; JSONArray families = new JSONArray(); for (String key : List.of("record", "planning", "field")) families.put(jsonOf("id", key, "label", familyName(key))); choice(fields, "family", "Kelompok catatan", true, args, families); String family = args.optString("family"), selected = args.optString("recordId"); need(family.isBlank() || Set.of("record", "planning", "field").contains(family), "Pilih kelompok catatan yang tersedia."); JSONArray rows = family.isBlank() ? new JSONArray() : all(host, family); JSONArray matches = new JSONArray(); String search = args.optString("query").toLowerCase(Locale.ROOT); int total = 0; JSONObject current = null; for (int i = 0; i < rows.length(); i++) { JSONObject row = rows.optJSONObject(i); if (!allowed(host, family, row, discard) || discard && working(host, family, row.optString("id")) == null) continue; String value = label(row); if (!search.isBlank() && !value.toLowerCase(Locale.ROOT).contains(search)) continue; total++; if (matches.length() < MAX_CHOICES) matches.put(jsonOf("id", row.optString("id"), "label", value)); if (selected.equals(row.optString("id"))) current = row;} fields.put(field("query", "Cari nama atau kode catatan", "text", total > MAX_CHOICES && search.isBlank(), args)); choice(fields, "recordId", discard ? "Perubahan sementara yang dibuang" : "Catatan yang diperiksa", true, args, matches); if (total > MAX_CHOICES) blocking.put("Ada " + total + " pilihan. Perjelas nama atau kode agar semua pilihan dapat ditinjau."); if (!family.isBlank() && total == 0) blocking.put(discard ? "Belum ada perubahan sementara yang boleh dibuang untuk tugas dan lokasi ini." : "Belum ada catatan yang sesuai untuk tugas dan lokasi ini."); if (!selected.isBlank() && current == null) blocking.put("Catatan tidak tersedia pada pilihan, lokasi atau hak akun ini."); if (discard) { fields.put(field("reason", "Alasan membuang perubahan sementara", "multiline", true, args)); fields.put(field("confirmed", "Buang hanya perubahan sementara; catatan sumber tetap tersimpan", "check", true, args)); }
            // Once a permitted record is chosen, sources capture the row, its working copy and its
            // history, so a change to any of them alters sourceHash. expected records fingerprints
            // and revisions that commit later checks. Discard needs a working copy to still exist.
            // History splits entries into pages of five: with 12 entries there are 3 pages, and
            // page 3 shows entries 10 to 12, while a page above the count is blocked.
            if (current != null) { JSONObject security = working(host, family, selected); JSONArray changes = history(host, family, selected); put(sources, "row", current); put(sources, "working", security == null ? JSONObject.NULL : security); put(sources, "history", changes); put(expected, "recordId", selected); put(expected, "revision", current.optInt("revision")); put(expected, "rowHash", NativeJson.fingerprint(current)); put(expected, "workingRevision", security == null ? 0 : security.optInt("revision")); put(expected, "workingHash", security == null ? "" : NativeJson.fingerprint(security)); String base = (discard ? "Buang perubahan sementara" : "Periksa riwayat") + " · " + label(current) + "\nLokasi: " + NativeSites.label(host.store(), host.site()) + "\nCatatan sumber versi " + current.optInt("revision"); if (discard) { if (security == null) blocking.put("Perubahan sementara sudah tidak tersedia."); summary = base + "\nPerubahan sementara versi " + (security == null ? 0 : security.optInt("revision")) + " akan dibuang. Isi sumber tersimpan dipertahankan.\nAlasan: " + args.optString("reason"); }
                else { JSONObject pageArgs = NativeJson.copy(args); if (!pageArgs.has("page")) put(pageArgs, "page", 1); fields.put(field("page", "Halaman riwayat", "integer", false, pageArgs)); int page = pageArgs.optInt("page"), pages = Math.max(1, (changes.length() + PAGE_SIZE - 1) / PAGE_SIZE); if (page > pages) blocking.put("Pilih halaman 1 sampai " + pages + "."); JSONArray visible = new JSONArray(); summary = base + "\nAda " + changes.length() + " versi sebelumnya. Halaman " + page + " dari " + pages + "."; for (int i = (page - 1) * PAGE_SIZE; i < Math.min(page * PAGE_SIZE, changes.length()); i++) { JSONObject historyRow = changes.optJSONObject(i), snapshot = historyRow.optJSONObject("snapshot"); JSONObject view = jsonOf("revision", snapshot == null ? historyRow.optInt("revision") : snapshot.optInt("revision"), "status", snapshot == null ? "" : snapshot.optString("status"), "changedAt", readable(historyRow.optString("changedAt")), "reason", readable(historyRow.optString("reason"))); visible.put(view); summary += "\n• Versi " + view.optInt("revision") + " · " + view.optString("changedAt") + "\n  " + view.optString("reason"); } put(expected, "history", visible); put(expected, "historyCount", changes.length()); put(expected, "page", page); put(expected, "pages", pages); } } else summary = "Lengkapi pilihan yang diperlukan.";
        } else { JSONObject info = installed(host.store().context()); put(sources, "installed", info); put(expected, "installed", info); summary = "Periksa versi aplikasi dari layanan resmi perusahaan.\nVersi terpasang: " + info.optString("versionName") + " (" + info.optLong("versionCode") + ").\nLangkah ini hanya memeriksa versi; pemasangan memakai konfirmasi perangkat."; }
        // missing is computed after all fields have been added. sourceHash covers only sources,
        // not fields or summary.
        JSONArray missingFields = missing(fields); String sourceHash = NativeJson.fingerprint(sources);
        // canCommit requires both no missing and no blocking items; warnings are never filled in
        // this class.
        return jsonOf("fields", fields, "missing", missingFields, "blocking", blocking, "warnings", warnings, "expected", expected, "sourceHash", sourceHash, "summary", summary, "canCommit", missingFields.length() == 0 && blocking.length() == 0);
    }

    /**
     * Under the site lease, an existing journal entry past the prepared state, or any receipt,
     * freezes the operation: only the same tool with canonically equal arguments is accepted, and
     * the stored review is returned. A receipt without such an entry fails. An entry still
     * prepared and without a receipt is recomputed and overwritten, so repeating prepare refreshes
     * the review. reviewHash is computed over the prepared object itself, and the size is capped
     * at 256 KiB.
     */
    static JSONObject prepare(NativeFeatureHost host, String tool, JSONObject rawArguments, String operationId) throws Exception { need(NativeAccountStorage.accountId(operationId), "Identitas langkah belum sah."); JSONObject args = checked(tool, rawArguments), scope = NativeAssistantAgentTools.captureScope(host); permission(host, tool); String key = NativeAssistantAgentTools.namespace(FAMILY, scope, operationId); synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) { NativeAssistantAgentTools.requireScope(host, scope); JSONObject stored = NativeAccountSecure.read(host.store().context(), key), receipt = sqlReceipt(host.store(), operationId); if (stored != null && (!stored.optString("state").equals("prepared") || receipt != null)) { JSONObject prepared = stored.optJSONObject("prepared"); need(prepared != null && tool.equals(prepared.optString("tool")) && NativeJson.canonical(args).equals(NativeJson.canonical(prepared.optJSONObject("args"))), "Tindakan yang sudah dimulai tidak dapat diganti. Periksa hasil langkah yang sama."); return NativeJson.copy(prepared); } need(receipt == null, "Hasil tindakan ini sudah tercatat. Periksa catatan sumber; jangan membuat tindakan pengganti."); JSONObject projected = projection(host, tool, args), prepared = jsonOf("schema", 1, "tool", tool, "operationId", operationId, "scope", scope, "args", args, "title", title(tool), "route", route(tool), "date", args.optString("date", NativeRules.today())); for (String field : List.of("fields", "missing", "blocking", "warnings", "expected", "sourceHash", "summary", "canCommit")) put(prepared, field, projected.opt(field)); put(prepared, "reviewHash", NativeAssistantAgentTools.reviewHash(prepared)); need(prepared.toString().getBytes(StandardCharsets.UTF_8).length <= 262144, "Tinjauan terlalu besar. Persempit pilihan catatan."); NativeAccountSecure.write(host.store().context(), key, jsonOf("schema", 1, "state", "prepared", "prepared", prepared)); return NativeJson.copy(prepared); } }
    /**
     * Recomputing reviewHash detects any edit the caller made to prepared. The stored copy must
     * also match canonically, and the scope and permission checks are repeated. The full stored
     * envelope, including its state, is returned.
     */
    private static JSONObject journal(NativeFeatureHost host, JSONObject prepared) throws Exception { need(prepared != null && supported(prepared.optString("tool")) && prepared.optString("reviewHash").equals(NativeAssistantAgentTools.reviewHash(prepared)), "Tinjauan berubah. Periksa rincian terbaru."); NativeAssistantAgentTools.requireScope(host, prepared.optJSONObject("scope")); permission(host, prepared.optString("tool")); JSONObject stored = NativeAccountSecure.read(host.store().context(), NativeAssistantAgentTools.namespace(FAMILY, prepared.optJSONObject("scope"), prepared.optString("operationId"))); need(stored != null && NativeJson.canonical(prepared).equals(NativeJson.canonical(stored.optJSONObject("prepared"))), "Salinan tinjauan tidak ditemukan atau berbeda."); return stored; }
    /**
     * Returns only the reviewable subset; args, scope, expected and sourceHash stay in the
     * journal.
     */
    static JSONObject review(NativeFeatureHost host, JSONObject prepared) throws Exception { synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) { journal(host, prepared); JSONObject result = jsonOf(); for (String key : List.of("schema", "tool", "operationId", "title", "route", "date", "summary", "fields", "missing", "blocking", "warnings", "canCommit", "reviewHash")) put(result, key, prepared.opt(key)); return result; }}

    // Reads the stored receipt of an already committed write, or null when there is none.
    private static JSONObject sqlReceipt(NativeStore store, String operationId) { SQLiteDatabase db = store.getReadableDatabase(); try (Cursor exists = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{TABLE})) { if (!exists.moveToFirst()) return null; } try (Cursor cursor = db.rawQuery("SELECT tool,scope_hash,review_hash,result,proof FROM " + TABLE + " WHERE operation_id=?", new String[]{operationId})) { if (!cursor.moveToFirst()) return null; try { return jsonOf("tool", cursor.getString(0), "scopeHash", cursor.getString(1), "reviewHash", cursor.getString(2), "result", new JSONObject(cursor.getString(3)), "proof", new JSONObject(cursor.getString(4))); } catch (Exception error) { throw new IllegalStateException("Bukti tindakan belum dapat dibaca. Catatan sumber tetap dipertahankan.", error); } } }
    /**
     * The table is created on first use. operation_id is the primary key and insertOrThrow is
     * used, so a second receipt for the same operation fails. The insert runs inside commit's
     * transaction, so the receipt and the record change persist or roll back together.
     */
    private static void sqlSeal(SQLiteDatabase db, JSONObject prepared, JSONObject result, JSONObject proof) { db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + "(operation_id TEXT PRIMARY KEY,tool TEXT NOT NULL,scope_hash TEXT NOT NULL,review_hash TEXT NOT NULL,result TEXT NOT NULL,proof TEXT NOT NULL,created_at TEXT NOT NULL)"); ContentValues values = new ContentValues(); values.put("operation_id", prepared.optString("operationId")); values.put("tool", prepared.optString("tool")); values.put("scope_hash", NativeJson.fingerprint(prepared.optJSONObject("scope"))); values.put("review_hash", prepared.optString("reviewHash")); values.put("result", result.toString()); values.put("proof", proof.toString()); values.put("created_at", Instant.now().toString()); db.insertOrThrow(TABLE, null, values); }
    /**
     * Base result for every tool. idempotent starts false and callers override it, and the site
     * comes from the captured scope, not the current host.
     */
    private static JSONObject result(JSONObject prepared, String status, String summary) { return jsonOf("status", status, "tool", prepared.optString("tool"), "operationId", prepared.optString("operationId"), "site", prepared.optJSONObject("scope").optString("site"), "summary", summary, "idempotent", false, "localOnly", true, "noUpload", true); }
    /**
     * Marks the journal committed and stores the result there, which lets later commits replay it.
     */
    private static JSONObject seal(NativeFeatureHost host, JSONObject prepared, JSONObject stored, JSONObject result) throws Exception { put(stored, "state", "committed"); put(stored, "result", result); NativeAccountSecure.write(host.store().context(), NativeAssistantAgentTools.namespace(FAMILY, prepared.optJSONObject("scope"), prepared.optString("operationId")), stored); return NativeJson.copy(result); }
    /**
     * activeChoiceMatches is true only when the current snapshot still holds both the chosen site
     * and the chosen job desk; otherwise historical is true.
     */
    private static JSONObject contextResult(NativeFeatureHost host, JSONObject prepared, boolean idempotent) { JSONObject input = prepared.optJSONObject("args"), current = NativeWorkContext.snapshot(host.store()), result = result(prepared, "context_changed", "Pilihan kerja tersimpan: " + NativeSites.label(host.store(), input.optString("site")) + " · " + NativeJobDesk.displayLabel(input.optString("jobDesk")) + ". Hak akun tetap mengikuti jabatan terdaftar."); boolean same = input.optString("site").equals(current.optString("site")) && input.optString("jobDesk").equals(current.optString("jobDesk")); put(result, "nextSite", input.optString("site")); put(result, "nextJobDesk", input.optString("jobDesk")); put(result, "route", "home"); put(result, "activeChoiceMatches", same); put(result, "historical", !same); put(result, "idempotent", idempotent); return result; }
    // Confirms that a stored receipt matches the reviewed action and is still found in the record or its history.
    private static JSONObject proveSql(NativeFeatureHost host, JSONObject prepared, JSONObject receipt) { need(receipt.optString("tool").equals(prepared.optString("tool")) && receipt.optString("scopeHash").equals(NativeJson.fingerprint(prepared.optJSONObject("scope"))) && receipt.optString("reviewHash").equals(prepared.optString("reviewHash")), "Bukti tindakan berbeda dari tinjauan semula."); JSONObject result = NativeJson.copy(receipt.optJSONObject("result")), proof = receipt.optJSONObject("proof"); String family = proof.optString("family"), id = proof.optString("recordId"); JSONObject row = row(host, family, id); need(row != null, "Catatan sumber tidak ditemukan. Hasil lama tidak dibuat ulang."); boolean current = proof.optString("rowHash").equals(NativeJson.fingerprint(row)); if (!current) { JSONArray rows = history(host, family, id); for (int i = 0; i < rows.length(); i++) { JSONObject snapshot = rows.optJSONObject(i).optJSONObject("snapshot"); if (snapshot != null && proof.optString("rowHash").equals(NativeJson.fingerprint(snapshot))) current = true; } } need(current, "Hasil tindakan belum dapat dibuktikan pada catatan atau riwayat. Jangan simpan ulang."); put(result, "idempotent", true); put(result, "historical", row.optInt("revision") != proof.optInt("revision")); put(result, "currentRevision", row.optInt("revision")); return result; }

    /**
     * The caller's hash and canCommit are checked before locking. A receipt means the writing step
     * already committed, for example after an interruption before the journal was updated, so it
     * is proven rather than repeated. For context.choose, a committed journal, or a snapshot
     * already carrying this operation and review hash, replays as idempotent. Other committed
     * tools replay their stored result, except writing tools, which need a receipt. Writing tools
     * and context.choose must still be prepared, and a fresh projection must still allow commit
     * with the same sourceHash.
     */
    static JSONObject commit(NativeFeatureHost host, JSONObject prepared, String reviewHash) throws Exception { need(prepared != null && prepared.optString("reviewHash").equals(reviewHash) && prepared.optBoolean("canCommit"), "Lengkapi dan periksa tinjauan sebelum menjalankan tindakan."); synchronized (NativeSiteDataLifecycle.lease(host.store(), host.site())) { JSONObject stored = journal(host, prepared); String tool = prepared.optString("tool"), key = NativeAssistantAgentTools.namespace(FAMILY, prepared.optJSONObject("scope"), prepared.optString("operationId")); JSONObject receipt = sqlReceipt(host.store(), prepared.optString("operationId")); if (receipt != null) return seal(host, prepared, stored, proveSql(host, prepared, receipt)); if (tool.equals("context.choose")) { JSONObject current = NativeWorkContext.snapshot(host.store()); if (stored.optString("state").equals("committed")) return contextResult(host, prepared, true); if (prepared.optString("operationId").equals(current.optString("assistantOperation")) && prepared.optString("reviewHash").equals(current.optString("assistantReviewHash"))) return seal(host, prepared, stored, contextResult(host, prepared, true)); } else if (stored.optString("state").equals("committed")) { need(!writing(tool), "Bukti penyimpanan tidak ditemukan. Jangan membuat catatan pengganti."); JSONObject old = NativeJson.copy(stored.optJSONObject("result")); put(old, "idempotent", true); put(old, "fromEarlierInspection", true); return old; } if (writing(tool) || tool.equals("context.choose")) need(stored.optString("state").equals("prepared"), "Tindakan semula sudah dimulai dan belum dapat dibuktikan. Periksa hasil yang sama; tindakan tidak diulang otomatis."); JSONObject currentProjection = projection(host, tool, prepared.optJSONObject("args")); if (!currentProjection.optBoolean("canCommit") || !currentProjection.optString("sourceHash").equals(prepared.optString("sourceHash"))) { if (writing(tool) && !stored.optString("state").equals("prepared")) throw new IllegalStateException("Periksa hasil tindakan semula sebelum melanjutkan."); throw new NativeAssistantAgentTools.Changed(prepared.optString("operationId"), "Catatan, pilihan kerja atau versi sumber berubah. Periksa tinjauan terbaru."); }
        // The committing state is written before any side effect, so an interrupted attempt blocks
        // automatic repetition. A changed selection resets the state to prepared and raises
        // Changed. record.history reuses the reviewed summary and page. app.update.check either
        // marks a different package as a test build or fetches and checks the release. Scope is
        // checked again before every seal.
        put(stored, "state", "committing"); NativeAccountSecure.write(host.store().context(), key, stored); JSONObject args = prepared.optJSONObject("args"), expected = prepared.optJSONObject("expected"); if (tool.equals("context.choose")) { try { NativeWorkContext.selectReviewed(host.store(), args.optString("site"), args.optString("jobDesk"), host.authorizationJobDesk(), host.manager(), expected.optString("selectionHash"), prepared.optString("operationId"), prepared.optString("reviewHash")); } catch (NativeWorkContext.SelectionChanged changed) { put(stored, "state", "prepared"); NativeAccountSecure.write(host.store().context(), key, stored); throw new NativeAssistantAgentTools.Changed(prepared.optString("operationId"), changed.getMessage()); } NativeAssistantAgentTools.requireScope(host, prepared.optJSONObject("scope")); return seal(host, prepared, stored, contextResult(host, prepared, false)); } if (tool.equals("record.history")) { JSONObject inspected = result(prepared, "inspected", prepared.optString("summary")); put(inspected, "recordId", args.optString("recordId")); put(inspected, "route", sourceRoute(args.optString("family"), row(host, args.optString("family"), args.optString("recordId")), false)); for (String field : List.of("history", "historyCount", "page", "pages")) put(inspected, field, expected.opt(field)); NativeAssistantAgentTools.requireScope(host, prepared.optJSONObject("scope")); return seal(host, prepared, stored, inspected); } if (tool.equals("app.update.check")) { JSONObject update = result(prepared, "inspected", ""), installed = expected.optJSONObject("installed"); if (!installed.optString("packageName").equals("id.co.cynolin.admin.nativeapp")) { put(update, "summary", "Ini aplikasi uji. Pembaruan otomatis tersedia pada aplikasi utama Karya Contoh."); put(update, "testPackage", true); } else { JSONObject release = inspectRelease(fetchManifest(), installed.optString("packageName"), (int) installed.optLong("versionCode"), installed.optString("versionName"), installed.optString("signerSha256"), Build.VERSION.SDK_INT); Iterator<String> names = release.keys(); while (names.hasNext()) { String name = names.next(); put(update, name, release.opt(name)); } } put(update, "route", "status"); NativeAssistantAgentTools.requireScope(host, prepared.optJSONObject("scope")); return seal(host, prepared, stored, update); }
        // Inside one transaction the projection is recomputed, then the brief is saved or the
        // working copy is discarded. A saved brief must come back at expected revision plus one,
        // so expected 4 must yield 5, and with the reviewed content. A discard must leave no
        // working copy and an unchanged row fingerprint. The receipt is inserted, and a final
        // scope check comes before setTransactionSuccessful, so any failure rolls everything back.
        // The receipt is then reread and proven.
        SQLiteDatabase db = host.store().getWritableDatabase(); db.beginTransaction(); try { NativeAssistantAgentTools.requireScope(host, prepared.optJSONObject("scope")); JSONObject refreshed = projection(host, tool, args); need(refreshed.optBoolean("canCommit") && refreshed.optString("sourceHash").equals(prepared.optString("sourceHash")), "Sumber berubah saat penyimpanan. Periksa tindakan yang sama."); JSONObject result, row; String family = "record"; if (tool.equals("report.brief")) { row = NativeDailyBrief.save(host.store(), host.site(), args.optString("date"), host.department(), host.person(), host.jobDesk(), expected.optInt("revision"), expected.optJSONObject("brief"), args.optString("reason")); need(row != null && row.optInt("revision") == expected.optInt("revision") + 1 && NativeJson.canonical(row.optJSONObject("body").optJSONObject("dailyBrief")).equals(NativeJson.canonical(expected.optJSONObject("brief"))), "Ringkasan belum sesuai tinjauan."); result = result(prepared, "saved", "Ringkasan harian sudah tersimpan."); put(result, "recordId", row.optString("id")); put(result, "revision", row.optInt("revision")); put(result, "route", "detail:" + row.optString("id")); } else { family = args.optString("family"); String id = args.optString("recordId"); switch (family) { case "field" -> NativeField.discardWorking(host.store(), host.site(), id, expected.optInt("revision"), expected.optInt("workingRevision")); case "planning" -> NativePlanning.discardWorking(host.store(), host.site(), id, expected.optInt("revision"), expected.optInt("workingRevision")); case "record" -> host.store().discardWorkingCopy(id, expected.optInt("revision"), expected.optInt("workingRevision")); default -> throw new IllegalArgumentException("Kelompok catatan belum dikenali."); } row = row(host, family, id); need(working(host, family, id) == null && row != null && NativeJson.fingerprint(row).equals(expected.optString("rowHash")), "Perubahan sementara belum dapat dibuktikan terbuang; catatan sumber diperiksa kembali."); result = result(prepared, "working_discarded", "Perubahan sementara sudah dibuang. Catatan sumber tetap tersimpan."); put(result, "recordId", id); put(result, "revision", row.optInt("revision")); put(result, "discardedWorkingRevision", expected.optInt("workingRevision")); put(result, "route", (family.equals("record") ? "detail:" : family + ":detail:") + id); } sqlSeal(db, prepared, result, jsonOf("family", family, "recordId", row.optString("id"), "revision", row.optInt("revision"), "rowHash", NativeJson.fingerprint(row))); NativeAssistantAgentTools.requireScope(host, prepared.optJSONObject("scope")); db.setTransactionSuccessful(); } finally { db.endTransaction(); } receipt = sqlReceipt(host.store(), prepared.optString("operationId")); need(receipt != null, "Bukti penyimpanan belum terbaca. Periksa tindakan yang sama."); JSONObject proof = proveSql(host, prepared, receipt); put(proof, "idempotent", false); return seal(host, prepared, stored, proof); } }

    /**
     * Exactly one signer is required. Its certificate bytes are hashed with SHA-256 and written as
     * lowercase hex, two digits per byte, so byte 0x0a becomes "0a".
     */
    private static JSONObject installed(Context context) throws Exception { PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES); need(info.signingInfo != null, "Penanda aplikasi belum tersedia."); Signature[] signatures = info.signingInfo.getApkContentsSigners(); need(signatures != null && signatures.length == 1, "Penanda aplikasi belum sesuai."); StringBuilder hash = new StringBuilder(); for (byte value : MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray())) hash.append(String.format(Locale.ROOT, "%02x", value & 0xff)); return jsonOf("packageName", info.packageName, "versionCode", info.getLongVersionCode(), "versionName", info.versionName, "signerSha256", hash.toString()); }
    /**
     * Uses timeouts of 15 seconds, no cache and no redirects, and accepts only status 200 with no
     * content encoding or identity encoding. The body is read in 8 KiB chunks, stopping on thread
     * interrupt, and the 64 KiB cap is checked before each chunk is written.
     */
    private static byte[] fetchManifest() throws Exception { HttpsURLConnection connection = (HttpsURLConnection) new URL("https://updates.example/apk/latest.json").openConnection(); try { connection.setConnectTimeout(15000); connection.setReadTimeout(15000); connection.setUseCaches(false); connection.setInstanceFollowRedirects(false); connection.setRequestMethod("GET"); connection.setRequestProperty("Accept", "application/json"); connection.setRequestProperty("Accept-Encoding", "identity"); connection.setRequestProperty("Cookie", ""); need(connection.getResponseCode() == 200, "Daftar pembaruan belum dapat dibaca. Periksa internet lalu coba lagi."); String encoding = connection.getHeaderField("Content-Encoding"); need(encoding == null || encoding.equalsIgnoreCase("identity"), "Format daftar pembaruan belum sesuai."); try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) { byte[] buffer = new byte[8192]; int count; while ((count = input.read(buffer)) != -1) { need(!Thread.currentThread().isInterrupted(), "Pemeriksaan pembaruan dibatalkan."); need(output.size() + count <= 65536, "Daftar pembaruan terlalu besar."); output.write(buffer, 0, count); } return output.toByteArray(); } } finally { connection.disconnect(); } }
    /**
     * The release must be parsed for this package and its signer must match the installed one. For
     * installed code 41 with release 42 and minSdk 30 on API 29, available is true, compatible is
     * false and the summary asks for a newer Android. Nothing is downloaded or installed here.
     */
    static JSONObject inspectRelease(byte[] maximal, String packageName, int versionCode, String versionName, String signerSha, int androidApi) throws Exception { NativeUpdatePolicy.Release release = NativeUpdatePolicy.parse(maximal, packageName); need(release.signerSha256().equals(signerSha), "Penanda pembaruan tidak cocok dengan aplikasi terpasang."); boolean newer = release.versionCode() > versionCode, compatible = release.minSdk() <= androidApi; return jsonOf("summary", !newer ? "Aplikasi sudah terbaru. Versi terpasang: " + versionName + "." : compatible ? "Versi " + release.versionName() + " tersedia. Pemasangan memerlukan konfirmasi perangkat." : "Versi " + release.versionName() + " tersedia, tetapi memerlukan Android yang lebih baru.", "available", newer, "compatible", compatible, "installedVersionCode", versionCode, "installedVersionName", versionName, "availableVersionCode", release.versionCode(), "availableVersionName", release.versionName(), "minSdk", release.minSdk(), "apkUrl", release.apkUrl(), "downloadOrInstallStarted", false, "checkedAt", Instant.now().toString()); }
}
