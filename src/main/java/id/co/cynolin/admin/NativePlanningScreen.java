/*
 * Renders and edits site planning records (plans, physical progress, daily assignments and
 * retase), choosing the view in render from a colon-separated route such as planning:detail:<id>.
 * One form at a time lives in body, kind, recordId and the revision fields; markClean snapshots it
 * so dirty and beforeLeave can spot unsaved edits, and saveState/restoreState carry it across
 * recreation. Plan forms open map, route, bounds and quarry dialogs that capture a PlanMapContext
 * or QuarryContext, re-check it before writing to body, and record themselves in mapDialog so
 * stale dialogs are refused. commit passes the finished body to NativePlanning and opens the saved
 * record.
 */
package id.co.cynolin.admin;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The same instance serves every planning route, so the fields below outlive a single render call.
 * They hold the open form between renders, dialogs and host callbacks such as onPhoto, onLocation
 * and onMapImported.
 */
final class NativePlanningScreen implements NativeFeatureScreen {
    /**
     * Reassigned on every render call. Event handlers read the field when they fire rather than at
     * creation, which is why the context checks compare a captured owner against the current
     * value.
     */
    private NativeFeatureHost h;
    private NativeFeatureUi ui;
    /**
     * Points at the empty text view placed under the form's save buttons. render resets it to
     * null, so on non-form screens attempt and commit report failures only through h.message.
     */
    private TextView error;
    /**
     * route is the route most recently rendered. formRoute is the route of the form now loaded and
     * is empty when no form is open, which makes dirty return false. formSite and formJobDesk
     * record the site and job desk at load time; requireFormContext compares them with the host's
     * current values.
     */
    private String route = "", formRoute = "", formSite = "", formJobDesk = "", kind = "", recordId = "";
    /**
     * baseline is the canonical JSON of body at the last markClean, and baselineReason is the
     * reason text at that moment. dirty compares both against the live values.
     */
    private String reason = "", baseline = "", baselineReason = "";
    /**
     * revision is the stored record's revision, or 0 for a new record. workingRevision is the
     * revision of a pending working copy of a saved record, or 0 when there is none. Both are
     * passed back to NativePlanning when saving.
     */
    private int revision, workingRevision;
    /**
     * True only while editing a record whose status is "saved". It switches labels, fixes the
     * date, unit and plan pickers, shows the reason field, and sends draft saves to saveWorking
     * instead of save.
     */
    private boolean saved;
    /**
     * formInstance gets a fresh UUID on each loadNew or loadEdit. A map import remembers it, so
     * that an import started from an earlier form is not applied to a later one.
     */
    private String dailyDate = NativeRules.today(), formInstance = java.util.UUID.randomUUID().toString();
    /**
     * Set by requestPlanningMapImport to the requesting form's instance and its mapId at that
     * moment. onMapImported applies the imported map only if both still match, then clears
     * importingFormInstance so one import is applied at most once.
     */
    private String importingFormInstance = "", importingMapBefore = "";
    /**
     * The JSON body under edit. Several checks compare it by identity (PlanMapContext.data,
     * chooseUnits' form, pendingRoute and pendingQuarry objects), so reassigning body, as
     * assignmentSource and restoreState do, invalidates any dialog opened earlier.
     */
    private JSONObject body = new JSONObject();
    /**
     * Shared schedule-table view state (mode, page and the cell being edited). It is final so
     * views built by NativePlanScheduleView keep the same object across renders; resetScheduleView
     * and restoreState mutate it in place.
     */
    private final NativePlanScheduleView.State scheduleState = new NativePlanScheduleView.State();
    /**
     * The map, route or quarry dialog opened most recently. Handlers refuse to act when their own
     * dialog is no longer this one, and each dismiss listener clears the field only if it still
     * points at that dialog, so a newer dialog's reference survives.
     */
    private android.app.AlertDialog mapDialog;
    /**
     * Tracked so close can dismiss an open plan-deletion confirmation. It follows the same
     * clear-only-if-still-current rule as mapDialog.
     */
    private android.app.AlertDialog deleteDialog;

    /**
     * Returns an empty string when no form is loaded. Otherwise it gives the recorder line, with a
     * placeholder when body has no person.
     */
    @Override public String assistantReviewText() {
        return formRoute.isBlank() ? "" : "Pencatat: " + body.optString("person", "Belum tercatat");
    }

    /**
     * Refuses suggestions that do not match the open form's route, and checks the suggestion's
     * scope before touching anything. For an existing record, a positive expectedRevision must
     * equal the loaded revision: with revision 3 and expectedRevision 2 it throws, while
     * expectedRevision 0 skips the check.
     */
    @Override public boolean adoptAssistant(JSONObject suggestion) throws Exception {
        if (h == null || !NativeAssistantFormBridge.matches(suggestion, formRoute)) return false;
        NativeAssistantAgentTools.requireScope(h, suggestion.optJSONObject("scope"));
        JSONObject prepared = suggestion.optJSONObject("prepared");
        int expected = prepared == null ? 0 : prepared.optInt("expectedRevision");
        if (!recordId.isBlank() && expected > 0 && revision != expected)
            throw new IllegalStateException("Catatan sumber berubah. Periksa versi terbaru sebelum menerapkan bantuan.");
        // Only keys already present in body or in the prepared body may be merged. For example, a
        // suggestion carrying an extra key that neither contains is outside the allowed set passed
        // to merge.
        java.util.Set<String> allowed = new java.util.HashSet<>();
        java.util.Iterator<String> existing = body.keys(); while (existing.hasNext()) allowed.add(existing.next());
        JSONObject plannedBody = prepared == null ? null : prepared.optJSONObject("body");
        if (plannedBody != null) { java.util.Iterator<String> keys = plannedBody.keys(); while (keys.hasNext()) allowed.add(keys.next()); }
        // body may be replaced by the merged result here. markClean is not called, so the merged
        // fields count as unsaved edits for dirty and beforeLeave.
        body = NativeAssistantFormBridge.merge(body, suggestion, allowed);
        String note = NativeAssistantFormBridge.reason(suggestion);
        // A blank suggestion reason keeps whatever reason the user already typed.
        if (!note.isBlank()) reason = note;
        return true;
    }

    /**
     * Lets lambdas that throw checked exceptions run inside attempt.
     */
    private interface Work { void run() throws Exception; }
    /**
     * Runs work and turns any exception into user feedback. When a form has placed its error text
     * view, the message is shown there and announced for accessibility; it is always passed to
     * h.message. A null exception message is replaced with a generic prompt to check the record.
     */
    private void attempt(Work work) { try { work.run(); } catch (Exception error) { String msg = error.getMessage() == null ? "Periksa kembali catatan." : error.getMessage(); if (this.error != null) { this.error.setText(msg); this.error.announceForAccessibility(msg); } h.message(msg); } }

    /**
     * Kinds outside the four known values, including the default "plan" fallback of listing, get
     * the general planning heading.
     */
    static String title(String kind) { return switch (kind) { case "plan" -> "Rencana pekerjaan"; case "physical" -> "Progres fisik jalan"; case "assignment" -> "Tugas harian"; case "retase" -> "Retase"; default -> "Rencana & pekerjaan"; }; }
    /**
     * Formats with Indonesian grouping and two decimals, so 1234.5 becomes "1.234,50".
     */
    private static String number(double value) { return String.format(Locale.forLanguageTag("id-ID"), "%,.2f", value); }
    /**
     * Any status other than draft or void, including a missing one, is shown as stored on the
     * device.
     */
    private static String status(JSONObject r) { return switch (r.optString("status")) { case "draft" -> "Draf"; case "void" -> "Dibatalkan"; default -> "Tersimpan di perangkat"; }; }
    /**
     * Builds a label from the route name, work type and version. The route name comes from
     * routeGeometry.label, then routeLabel, then a placeholder. For example, with no geometry,
     * routeLabel "Jalur A", blank workType and version 2, the result is "Jalur A · Pekerjaan belum
     * ditentukan · v2".
     */
    static String planLabel(JSONObject plan) {
        JSONObject geometry = plan.optJSONObject("routeGeometry");
        String route = geometry == null ? "" : geometry.optString("label").trim();
        if (route.isEmpty()) route = plan.optString("routeLabel").trim();
        if (route.isEmpty()) route = "Jalur belum bernama";
        String work = plan.optString("workType").trim();
        if (work.isEmpty()) work = "Pekerjaan belum ditentukan";
        return route + " · " + work + " · v" + plan.optInt("version");
    }
    /**
     * Picks the summary shown on cards by record kind. "assignment" and any unknown kind fall to
     * the default branch, which shows date, work type and plan version. Physical records show
     * length with a default of 0, and retase shows "?" when rit is absent.
     */
    private static String label(JSONObject r) {
        JSONObject b = r.optJSONObject("body");
        return switch (r.optString("kind")) {
            case "plan" -> planLabel(b);
            case "physical" -> b.optString("date") + " · " + b.optString("workType", "Progres") + " · " + number(b.optDouble("lengthM", 0)) + " m";
            case "retase" -> b.optString("date") + " · " + b.optString("unitCode", "Unit belum dipilih") + " · " + b.optString("rit", "?") + " rit";
            default -> b.optString("date") + " · " + b.optString("workType", "Tugas harian") + " · v" + b.optInt("planVersion");
        };
    }

    /**
     * Each call rebinds h and ui to the new content and clears error, so views from earlier
     * renders are no longer written to.
     */
    @Override public void render(NativeFeatureHost host, LinearLayout content, String requestedRoute) throws Exception {
        h = host; ui = new NativeFeatureUi(host, content); route = requestedRoute; error = null;
        // The second segment selects the screen and later segments are its arguments.
        // "planning:edit:abc" gives screen "edit" with id "abc"; a route with no second segment
        // falls back to the menu.
        String[] parts = requestedRoute.split(":"); String screen = parts.length > 1 ? parts[1] : "menu";
        // Leaving the form screens drops formRoute, so dirty becomes false and the next new/edit
        // route reloads from storage. The quarry refresh callbacks are dropped too, because they
        // drive views from the previous render.
        if (!screen.equals("new") && !screen.equals("edit")) { formRoute = ""; quarryDistanceRefresh = null; quarryPreviewRefresh = null; }
        switch (screen) {
            case "list" -> listing(parts.length > 2 ? parts[2] : "plan");
            case "new" -> { loadNew(requestedRoute, parts); form(); }
            case "edit" -> { loadEdit(requestedRoute, parts[2]); form(); }
            case "detail" -> detail(parts[2]);
            // version and progress expect a numeric fourth segment, as in
            // "planning:version:<id>:3"; Integer.parseInt throws otherwise and the exception
            // leaves render.
            case "version" -> version(parts[2], Integer.parseInt(parts[3]));
            case "progress" -> progress(parts[2], Integer.parseInt(parts[3]));
            case "history" -> history(parts[2]);
            case "daily" -> daily();
            default -> menu();
        }
    }

    /**
     * Every navigation and create/edit button is gated by this route-level check on the current
     * job desk, authorization job desk, manager flag, store and site.
     */
    private boolean can(String actionRoute) {
        return NativeJobAccess.workRoute(h.jobDesk(), h.authorizationJobDesk(), h.manager(), actionRoute, h.store(), h.site());
    }

    /**
     * Returns null when the target is not permitted, so cards built with it render without a tap
     * action.
     */
    private Runnable link(String target) { return can(target) ? () -> h.open(target) : null; }
    private boolean offersNewRecord(String recordKind) {
        return can("planning:new:" + recordKind);
    }

    /**
     * Shows the site overview with today's summary, plus entry cards for each record kind and the
     * daily view.
     */
    private void menu() {
        ui.title("Rencana & pekerjaan", NativeSites.label(h.store(), h.site()) + " · tersimpan di perangkat");
        // actualPercent is null when no progress evidence exists for the active plan version. In
        // that case the card shows an explanatory sentence instead of metres and percent.
        JSONObject summary = NativePlanning.summary(h.store(), h.site(), NativeRules.today());
        ui.card("Rencana dan progres", summary.optInt("planCount") + " rencana · " + number(summary.optDouble("lengthM")) + " m\n" + (summary.isNull("actualPercent") ? "Belum ada bukti progres tersimpan untuk versi rencana aktif." : number(summary.optDouble("actualM")) + " m tercatat · " + number(summary.optDouble("actualPercent")) + "%"), () -> h.open("planning:list:plan"));
        // The retase card changes wording when the user cannot create retase records: the title
        // becomes the site retase view and the subtitle says old records stay correctable. The
        // other two kinds always use their normal title and text.
        for (String item : List.of("physical", "assignment", "retase")) ui.card(item.equals("retase") && !offersNewRecord(item) ? "Retase site" : title(item), item.equals("physical") ? "Catat rentang jalan yang benar-benar dikerjakan; bagian tumpang tindih dihitung sekali." : item.equals("assignment") ? "Pilih pekerjaan, tanggal dan unit yang ditugaskan." : !offersNewRecord(item) ? "Lihat retase angkutan Driver pada site ini. Catatan lama tetap bisa diperbaiki." : "Pilih kendaraan, rencana dan jumlah perjalanan. Jumlah material dicatat terpisah bila diukur.", () -> h.open("planning:list:" + item));
        ui.button("Pekerjaan hari ini", false, () -> h.open("planning:daily"));
        ui.note("Tersimpan di perangkat belum berarti diterima server. Ritase dan pemeriksaan tidak otomatis menambah progres jalan.");
    }

    /**
     * Lists the records of one kind for the site. The add button appears only when creation of
     * that kind is permitted; otherwise a hint about opening cards is shown.
     */
    private void listing(String item) {
        ui.title(title(item), NativeSites.label(h.store(), h.site()));
        if (offersNewRecord(item)) ui.button("Tambah " + title(item).toLowerCase(Locale.ROOT), true, () -> h.open("planning:new:" + item));
        else ui.text("Buka kartu untuk melihat rincian dan riwayat catatan.");
        JSONArray records = NativePlanning.list(h.store(), h.site(), item);
        // The empty-state text also depends on the create permission, so read-only users are not
        // told to add records.
        if (records.length() == 0) ui.text(offersNewRecord(item) ? "Belum ada catatan. Tambahkan dari pekerjaan dan sumber peta yang sebenarnya." : "Belum ada " + title(item).toLowerCase(Locale.ROOT) + " pada lokasi ini.");
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            ui.card(label(record), status(record) + " · revisi " + record.optInt("revision"), () -> h.open("planning:detail:" + record.optString("id")));
        }
        if (can("planning:menu")) ui.button("Semua fungsi rencana", false, () -> h.open("planning:menu"));
    }

    /**
     * Handles "planning:new:<kind>[:<planId>:<version>]". When the route carries a plan, the plan
     * must still be visible on this site; this runs before the early return, so even an already
     * open form is blocked once the plan is deleted.
     */
    private void loadNew(String requestedRoute, String[] parts) {
        if (parts.length > 4) NativePlanDeletion.requireVisible(h.store(), h.site(), parts[3]);
        // Re-rendering the same route in the same site and job desk keeps the in-progress form
        // unchanged, for example after a refresh or a configuration change.
        if (formRoute.equals(requestedRoute) && formContextMatches()) return;
        // Same route but a changed site or job desk with unsaved edits is refused rather than
        // silently discarded. Without edits the form falls through and is rebuilt for the new
        // context.
        if (formRoute.equals(requestedRoute) && dirty()) throw new IllegalStateException("Lokasi atau tugas berubah. Kembali ke pilihan asal sebelum melanjutkan isian.");
        quarryDistanceRefresh = null;
        quarryPreviewRefresh = null;
        resetScheduleView();
        formInstance = java.util.UUID.randomUUID().toString(); importingFormInstance = "";
        formSite = h.site(); formJobDesk = h.jobDesk();
        // The kind defaults to "plan" and must be one of NativePlanning.KINDS.
        kind = parts.length > 2 ? parts[2] : "plan"; if (!NativePlanning.KINDS.contains(kind)) throw new IllegalArgumentException("Jenis catatan belum tersedia.");
        formRoute = requestedRoute; recordId = ""; saved = false; workingRevision = revision = 0; reason = "";
        // Every new record starts with today's date, the recorder, job desk, department and an
        // empty photo array.
        body = NativePlanning.obj("date", NativeRules.today(), "person", h.person(), "jobDesk", h.jobDesk(), "department", h.department(), "photos", new JSONArray());
        // A new plan spans seven days inclusive, from today to today plus six days, starting at 0
        // m on the route with an empty weekly schedule.
        if (kind.equals("plan")) { set("startDate", NativeRules.today()); set("endDate", LocalDate.parse(NativeRules.today()).plusDays(6).toString()); set("startM", "0"); set("weekly", new JSONArray()); }
        // A plan id and version in the route pre-link the new record to that plan version.
        if (parts.length > 4) { set("planId", parts[3]); set("planVersion", Integer.parseInt(parts[4])); }
        // Retase records get an empty "unit" so the quantity-unit choice has a value. markClean
        // runs last, so none of these defaults count as user edits.
        if (kind.equals("retase") && !body.has("unit")) set("unit", ""); markClean();
    }

    /**
     * Loads "planning:edit:<id>". The plan-deletion visibility check runs first, as in loadNew.
     */
    private void loadEdit(String requestedRoute, String storeId) {
        NativePlanDeletion.requireVisible(h.store(), h.site(), storeId);
        if (formRoute.equals(requestedRoute) && formContextMatches()) return;
        if (formRoute.equals(requestedRoute) && dirty()) throw new IllegalStateException("Lokasi atau tugas berubah. Kembali ke pilihan asal sebelum melanjutkan isian.");
        quarryDistanceRefresh = null;
        quarryPreviewRefresh = null;
        formInstance = java.util.UUID.randomUUID().toString(); importingFormInstance = "";
        formSite = h.site(); formJobDesk = h.jobDesk();
        JSONObject record = NativePlanning.get(h.store(), h.site(), storeId);
        // Missing and voided records cannot be edited.
        if (record == null || record.optString("status").equals("void")) throw new IllegalArgumentException("Catatan tidak tersedia untuk diubah.");
        resetScheduleView();
        formRoute = requestedRoute; kind = record.optString("kind"); recordId = storeId; revision = record.optInt("revision"); saved = record.optString("status").equals("saved");
        // If a pending working copy exists, its body and reason are loaded in place of the stored
        // body, and its revision is kept for the next save.
        JSONObject pending = NativePlanning.working(h.store(), h.site(), recordId); workingRevision = pending == null ? 0 : pending.optInt("revision");
        // Copied so edits to the form do not change the JSON object read from storage.
        body = NativeJson.copy(pending == null ? record.optJSONObject("body") : pending.optJSONObject("body")); reason = pending == null ? "" : pending.optString("reason");
        if (kind.equals("retase") && !body.has("unit")) set("unit", ""); markClean();
    }

    /**
     * True only when the form's recorded site and job desk equal the host's current ones. It is
     * false while h is null.
     */
    private boolean formContextMatches() { return h != null && formSite.equals(h.site()) && formJobDesk.equals(h.jobDesk()); }
    private void requireFormContext() { if (!formContextMatches()) throw new IllegalStateException("Lokasi atau tugas isian berubah. Kembali ke pilihan asal atau buka ulang catatan."); }
    /**
     * Applies only to new records; edited records keep their original recorder. When the host
     * reports an account, it must equal the active account in storage. The cleaned person name
     * must be non-blank and is written into body. This runs on each form render and again at
     * commit.
     */
    private void registeredRecorder() {
        if (!recordId.isEmpty()) return;
        String account = h.accountId();
        // A blank host account skips the active-account comparison; only the non-blank person name
        // is required.
        if (!account.isBlank() && !account.equals(NativeAccountStorage.activeAccountId(h.store().context()))) throw new IllegalStateException("Akun berubah. Buka ulang catatan pada akun yang benar.");
        String person = NativeRules.clean(h.person());
        if (person.isBlank()) throw new IllegalStateException("Nama akun belum tersedia. Periksa profil sebelum mencatat.");
        set("person", person);
    }
    /**
     * Closes any schedule editor and returns the table to page 0 of the month view, so a new or
     * reloaded form does not show another form's schedule position.
     */
    private void resetScheduleView() {
        NativePlanScheduleView.close(scheduleState);
        scheduleState.mode = "month"; scheduleState.page = 0;
        scheduleState.editKey = ""; scheduleState.editMode = ""; scheduleState.editValue = "";
    }
    /**
     * Records the current body and reason as unchanged. It is called after loading and after each
     * successful save.
     */
    private void markClean() { baseline = NativeJson.canonical(body); baselineReason = reason; }
    /**
     * Set by quarrySection to refresh both the inline quarry map and the distance view; set calls
     * it for the keys listed in its body. quarryPreviewRefresh is set by showQuarryMap for the
     * inline preview only.
     */
    private Runnable quarryDistanceRefresh;
    private Runnable quarryPreviewRefresh;
    /**
     * Form fields write through here so the quarry refresh can run. Direct body.remove calls
     * elsewhere bypass it and trigger no refresh.
     */
    private void set(String key, Object value) {
        NativeJson.put(body, key, value);
        // Keys that affect the quarry preview and distance refresh them right away.
        if (quarryDistanceRefresh != null && Set.of("startM", "endM", "mapId", "routeId", "quarryMapId", "quarryPdfPoint", "quarryName", "quarryMarkedAt", "pendingQuarry", "pendingRoute").contains(key)) quarryDistanceRefresh.run();
    }
    /**
     * Any difference in the canonical body text or in the reason counts as dirty, but only while a
     * form is open.
     */
    private boolean dirty() { return !formRoute.isEmpty() && (!baseline.equals(NativeJson.canonical(body)) || !baselineReason.equals(reason)); }

    /**
     * Rebuilds the form view. The refresh callbacks are cleared first because quarrySection
     * recreates them for the new views, and a changed site or job desk aborts the render. Plans
     * use planForm. Other kinds show the PIC-assignment source (retase only) and the plan picker,
     * then the date: it is fixed for saved assignment and retase records but stays editable for
     * physical ones.
     */
    private void form() { quarryDistanceRefresh = null; quarryPreviewRefresh = null; requireFormContext(); ui.title((saved ? "Edit " : "Isi ") + title(kind).toLowerCase(Locale.ROOT), saved ? "Revisi " + revision : ""); ui.workContext(formSite, body.optString("jobDesk"), !recordId.isEmpty()); if (saved) ui.text("Isi alasan perubahan. Versi sebelumnya tetap tersimpan.").setTextSize(14); if (kind.equals("plan")) planForm(); else { if (kind.equals("retase")) assignmentSource(); planPicker(); if (saved && !kind.equals("physical")) ui.attachment("Tanggal sumber", "Tanggal sumber: " + body.optString("date") + " · dipertahankan pada koreksi", NativeFieldHelp.Need.FIXED); else ui.date("Tanggal", body.optString("date"), kind.equals("assignment"), value -> set("date", value)); if (kind.equals("physical")) physicalForm(); else if (kind.equals("assignment")) assignmentForm(); else retaseForm(); }
        // For new records the recorder is refreshed from the account on every render, so a missing
        // name or a changed account fails the render before the save buttons appear.
        if (recordId.isEmpty()) { registeredRecorder(); ui.attachment("Pencatat", body.optString("person"), NativeFieldHelp.Need.FIXED); }
        else ui.attachment("Pencatat sumber", body.optString("person", "Belum tercatat"), NativeFieldHelp.Need.FIXED);
        // The reason field is shown only for saved records. The main save action goes to the
        // host's primary-action slot when the host accepts it, and otherwise becomes an inline
        // button. The secondary button saves with draft=true, which for saved records keeps a
        // working copy instead of changing the stored record.
        ui.section("Catatan & foto", ""); ui.input("Catatan (opsional)", body.optString("note"), true, value -> set("note", value)); photos("photos", "Foto dokumentasi (opsional)"); if (saved) ui.input("Alasan perubahan", reason, true, value -> reason = value); error = ui.text(""); error.setTextColor(0xffffa6af); String label = saved ? "Simpan perubahan" : "Simpan catatan"; Runnable saveRecord = () -> attempt(() -> commit(false, null)); if (!h.primaryAction(label, saveRecord)) ui.button(label, true, saveRecord); ui.button(saved ? "Simpan perubahan sementara" : "Simpan draf", false, () -> attempt(() -> commit(true, null))); }

    /**
     * Builds the plan form in three numbered sections: map and route, work and schedule, then
     * quarry. The bounds button appears only once a route is chosen.
     */
    private void planForm() {
        ui.note("Atur target harian, mingguan atau bulanan pada tabel. Hasil pekerjaan tetap bisa dicatat setiap hari.");
        ui.section("1. Peta & jalur pekerjaan", "");
        planMapSection();
        if (!body.optString("routeId").isBlank()) ui.helpButton(body.has("pendingBounds") ? "Lanjutkan batas area di peta" : "Tandai batas area di peta", false, this::boundsOnMap, "Batas area pada peta", NativeFieldHelp.Need.CONDITIONAL);
        ui.section("2. Pekerjaan & jadwal", "");
        // Changing either plan date resets the schedule table to its first page, since the old
        // page may fall outside the new period.
        ui.input("Jenis pekerjaan", body.optString("workType"), false, value -> set("workType", value)); ui.number("Batas awal pada jalur (m)", body.optString("startM"), value -> set("startM", value)); ui.number("Batas akhir pada jalur (m)", body.optString("endM"), value -> set("endM", value)); ui.date("Mulai rencana", body.optString("startDate"), true, value -> { set("startDate", value); scheduleState.page = 0; }); ui.date("Selesai rencana", body.optString("endDate"), true, value -> { set("endDate", value); scheduleState.page = 0; });
        NativePlanScheduleView.render(ui, body, scheduleState, true);
        quarrySection();
    }

    /**
     * Snapshot taken when a map interaction starts: host, store, account, service origin, form
     * site and job desk, form route, and the body object itself. samePlanMapContext re-checks
     * every part of it before any change is written.
     */
    private record PlanMapContext(NativeFeatureHost owner, NativeStore store, String account, String origin, String site, String job, String form, JSONObject data) {}
    /**
     * Adds the road map id and the quarry map id current when a quarry interaction began.
     * quarryMap falls back to mapId when quarryMapId is absent.
     */
    private record QuarryContext(PlanMapContext plan, String roadMap, String quarryMap) {}

    /**
     * Valid only while a plan form is loaded and is the route being shown. Otherwise it throws, so
     * map actions cannot start from other screens.
     */
    private PlanMapContext planMapContext() {
        requireFormContext();
        if (!kind.equals("plan") || formRoute.isBlank() || !formRoute.equals(route)) throw new IllegalStateException("Buka formulir rencana terlebih dahulu.");
        return new PlanMapContext(h, h.store(), h.accountId(), NativeAccountStorage.serviceOrigin(h.store().context()), formSite, formJobDesk, formRoute, body);
    }

    /**
     * Compares host, store and body by identity and the other fields by value. It also requires
     * the stored active account and service origin to be unchanged, the activity to be alive, and
     * the form content to be attached to a window. Any mismatch makes the snapshot stale.
     */
    private boolean samePlanMapContext(PlanMapContext context) {
        return h == context.owner() && h.store() == context.store() && body == context.data()
                && kind.equals("plan") && formRoute.equals(context.form()) && route.equals(context.form())
                && formSite.equals(context.site()) && formJobDesk.equals(context.job())
                && h.site().equals(context.site()) && h.jobDesk().equals(context.job())
                && h.accountId().equals(context.account())
                && NativeAccountStorage.activeAccountId(context.store().context()).equals(context.account())
                && NativeAccountStorage.serviceOrigin(context.store().context()).equals(context.origin())
                && !h.activity().isFinishing() && !h.activity().isDestroyed()
                && ui.body.isAttachedToWindow();
    }

    /**
     * A running map import blocks map and route actions before the context itself is compared.
     */
    private void requirePlanMapContext(PlanMapContext context) {
        if (h.mapImporting()) throw new IllegalStateException("Tunggu impor peta selesai sebelum memilih peta atau jalur.");
        if (!samePlanMapContext(context)) throw new IllegalStateException("Halaman, lokasi atau akun berubah. Buka kembali rencana sebelum memilih peta.");
    }

    /**
     * Besides checking the context, the map file is hashed again on every call and must equal the
     * source id "sha256:<hash>". An edited or replaced PDF therefore fails before it is used.
     */
    private JSONObject checkedPlanMap(PlanMapContext context, String mapId) throws Exception {
        requirePlanMapContext(context);
        JSONObject map = NativeMaps.get(context.store(), context.site(), mapId);
        if (map == null) throw new IllegalArgumentException("Peta tidak tersedia pada lokasi rencana ini.");
        // The hash is recomputed from the file on each call, so this check reads the whole PDF
        // each time.
        if (!map.optJSONObject("source").optString("id").equals("sha256:" + NativeGeoPdf.sha(NativeMaps.file(context.store().context(), map)))) throw new IllegalArgumentException("Berkas peta berubah. Impor kembali PDF asli sebelum menggambar jalur.");
        return map;
    }

    /**
     * Searches NativeMaps.routes rather than the visible subset, so a plan still resolves a route
     * that was hidden from new choices. Returns null when no id matches.
     */
    private JSONObject planRoute(NativeStore store, String mapId, String routeId) {
        JSONArray routes = NativeMaps.routes(store, mapId);
        for (int i = 0; i < routes.length(); i++) if (routes.optJSONObject(i).optString("id").equals(routeId)) return routes.optJSONObject(i);
        return null;
    }

    /**
     * Selecting the same map only rewrites mapId. A different map invalidates everything tied to
     * the old map: route, end bound, pending drawings and bounds, and all quarry fields. startM
     * returns to "0" and the quarry map defaults to the new map.
     */
    private void selectPlanningMap(PlanMapContext context, String mapId) throws Exception {
        JSONObject selected = checkedPlanMap(context, mapId);
        boolean sameMap = body.optString("mapId").equals(mapId);
        set("mapId", mapId);
        if (!sameMap) {
            for (String field : List.of("routeId", "routeLabel", "endM", "pendingRoute", "pendingBounds", "pendingQuarry", "quarryId", "quarryPdfPoint", "quarryName", "quarryMarkedAt", "quarry")) body.remove(field);
            set("startM", "0");
            set("quarryMapId", selected.optString("id"));
        }
    }

    /**
     * routeGeometry runs before any field changes, so if it throws, body is left as it was. The
     * route's whole length becomes the area: startM "0" and endM floored to centimetres, so length
     * 123.4567 gives "123.45" and length 100 gives "100.0". Any pending drawing or bounds are
     * discarded.
     */
    private void bindPlanningRoute(PlanMapContext context, JSONObject selected, JSONObject route) throws Exception {
        requirePlanMapContext(context);
        NativePlanning.routeGeometry(selected.optJSONObject("source"), route);
        selectPlanningMap(context, selected.optString("id"));
        set("routeId", route.optString("id")); set("routeLabel", route.optString("label"));
        set("startM", "0"); set("endM", String.valueOf(Math.floor(route.optDouble("length") * 100) / 100));
        // Removed after the route is set, so a rebound route never keeps bounds drawn for the
        // previous geometry.
        body.remove("pendingBounds"); body.remove("pendingRoute");
    }

    /**
     * Remembers which form and which mapId asked for the import, so onMapImported can tell whether
     * the form is still the same one and the map has not been changed since.
     */
    private void requestPlanningMapImport(PlanMapContext context) { requirePlanMapContext(context); importingFormInstance = formInstance; importingMapBefore = body.optString("mapId"); h.requestMapImport(); }

    /**
     * Without a chosen map it lists the site's maps as cards, or asks for an import when there are
     * none. With a map it shows a preview, the bound route, route and drawing actions, a map
     * switch and the source details. The import button is offered in both cases.
     */
    private void planMapSection() {
        PlanMapContext context = planMapContext();
        JSONObject map = NativeMaps.get(h.store(), h.site(), body.optString("mapId"));
        if (map == null) {
            JSONArray maps = NativeMaps.list(h.store(), h.site());
            if (maps.length() == 0) ui.note("Belum ada peta pada lokasi ini. Impor GeoPDF, lalu gambar jalur di sini.");
            else { ui.note("Peta yang sudah diimpor tersedia di bawah. Pilih peta untuk rencana ini."); for (int i = 0; i < maps.length(); i++) planningMapCard(ui, context, maps.optJSONObject(i), null); }
        } else {
            ui.attachment("Peta pekerjaan", map.optJSONObject("source").optString("fileName"), NativeFieldHelp.Need.FIXED);
            // Passes no markers and no tap handler; showMap overlays only the bound route, or
            // every visible route when none is bound.
            showMap(map, null, false, null, 220);
            JSONObject route = planRoute(h.store(), map.optString("id"), body.optString("routeId"));
            if (route == null) ui.note("Peta sudah dipilih. Pilih jalur tersimpan atau gambar jalur baru pada peta ini.");
            else ui.attachment("Jalur pekerjaan", route.optString("label") + " · " + number(route.optDouble("length")) + " m", NativeFieldHelp.Need.FIXED);
            if (route != null && NativeRouteEdits.hidden(h.store(), map.optString("id"), route)) ui.note("Jalur ini sudah dihapus dari pilihan baru. Rencana ini tetap memakai jalur asal.");
            if (NativeRouteEdits.visibleRoutes(h.store(), map.optString("id")).length() > 0) ui.helpButton("Pilih jalur tersimpan", false, this::chooseRoute, "Peta dan jalur pekerjaan", NativeFieldHelp.Need.REQUIRED);
            ui.helpButton(body.has("pendingRoute") ? "Lanjutkan gambar jalur" : "Gambar jalur baru di peta ini", route == null, () -> attempt(this::drawPlanningRoute), "Gambar jalur pekerjaan", NativeFieldHelp.Need.REQUIRED);
            // Discards the unfinished drawing only if the form context still matches.
            if (body.has("pendingRoute")) ui.button("Batalkan gambar sementara", false, () -> attempt(() -> { requirePlanMapContext(context); body.remove("pendingRoute"); context.owner().refresh(); }));
            ui.button("Ganti peta", false, this::choosePlanningMap);
            ui.button("Rincian sumber peta", false, () -> sourceDetails(map.optJSONObject("source"), null));
        }
        // Uses ui.error instead of attempt, so a stale context is reported through the form UI
        // rather than the shared error text.
        ui.helpButton("Impor peta PDF", false, () -> { try { requirePlanMapContext(context); requestPlanningMapImport(context); } catch (Exception error) { ui.error(error); } }, "Impor peta pekerjaan", NativeFieldHelp.Need.OPTIONAL);
    }

    /**
     * Builds one selectable map card with a sampled thumbnail. The thumbnail bitmap is recycled
     * when its view detaches, so cards rebuilt on each render do not keep old bitmaps.
     */
    private void planningMapCard(NativeFeatureUi target, PlanMapContext context, JSONObject map, android.app.AlertDialog dialog) {
        LinearLayout card = new LinearLayout(h.activity()); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(target.dp(12), target.dp(12), target.dp(12), target.dp(12)); NativeUiTheme.styleCard(card); NativeFeatureUi cardUi = new NativeFeatureUi(h, card);
        Bitmap thumbnail = planningMapThumbnail(context.store(), map, target.dp(320));
        if (thumbnail != null) {
            ImageView preview = new ImageView(h.activity());
            preview.setImageBitmap(thumbnail);
            preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
            preview.setContentDescription("Peta " + map.optJSONObject("source").optString("fileName"));
            card.addView(preview, new LinearLayout.LayoutParams(-1, target.dp(150)));
            // Clears the drawable before recycling, so the image view never draws a recycled
            // bitmap.
            preview.addOnAttachStateChangeListener(new android.view.View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(android.view.View view) {}
                @Override public void onViewDetachedFromWindow(android.view.View view) { preview.setImageDrawable(null); if (!thumbnail.isRecycled()) thumbnail.recycle(); }
            });
        }
        cardUi.note(map.optJSONObject("source").optString("fileName"));
        int routeCount = NativeRouteEdits.visibleRoutes(context.store(), map.optString("id")).length();
        cardUi.note(routeCount == 0 ? "Belum ada jalur · dapat digambar langsung di sini" : routeCount + " jalur tersimpan");
        // Inside the picker dialog, the choice is accepted only while that dialog is still
        // mapDialog and still showing. A card tapped after a newer dialog replaced it throws
        // instead of changing the map.
        cardUi.helpButton("Gunakan peta ini", true, () -> attempt(() -> { requirePlanMapContext(context); if (dialog != null && (mapDialog != dialog || !dialog.isShowing())) throw new IllegalStateException("Pilihan peta sudah ditutup. Buka kembali pilihan peta."); selectPlanningMap(context, map.optString("id")); if (dialog != null) dialog.dismiss(); context.owner().refresh(); }), "Peta dan jalur pekerjaan", NativeFieldHelp.Need.REQUIRED);
        target.add(card, 12);
    }

    /**
     * Decodes only the image bounds first, then decodes with a power-of-two sample size that keeps
     * the longest side at least maxSide pixels. With a 2000 px side and maxSide 320: 1000 and 500
     * are still ≥ 320, so scale reaches 4, and 250 < 320 stops the loop, giving about 500 px.
     */
    private Bitmap planningMapThumbnail(NativeStore store, JSONObject map, int maxSide) {
        String path = NativeMaps.thumbnail(store.context(), map).getAbsolutePath();
        android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // allocated. An unreadable file reports -1, the loop is skipped, and the second decode
        // returns null.
        android.graphics.BitmapFactory.decodeFile(path, bounds);
        android.graphics.BitmapFactory.Options reduced = new android.graphics.BitmapFactory.Options();
        int scale = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (scale * 2) >= maxSide) scale *= 2;
        reduced.inSampleSize = scale;
        return android.graphics.BitmapFactory.decodeFile(path, reduced);
    }

    /**
     * Opens a dialog listing the site's maps as planningMapCards tied to this dialog. When the
     * site has no maps, it goes straight to the import flow instead.
     */
    private void choosePlanningMap() {
        attempt(() -> {
            PlanMapContext context = planMapContext();
            JSONArray maps = NativeMaps.list(context.store(), context.site());
            // With no maps there is nothing to choose, so the import request is made directly
            // under the same context rules.
            if (maps.length() == 0) { requestPlanningMapImport(context); return; }
            LinearLayout content = new LinearLayout(h.activity()); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(ui.dp(12), ui.dp(4), ui.dp(12), ui.dp(12)); ScrollView scroll = new ScrollView(h.activity()); scroll.addView(content);
            // Becomes the current mapDialog before the cards are built, because each card's button
            // compares against it.
            android.app.AlertDialog d = new android.app.AlertDialog.Builder(h.activity()).setTitle("Pilih peta pekerjaan").setView(scroll).setNegativeButton("Batal", null).create(); mapDialog = d;
            NativeFeatureUi choices = new NativeFeatureUi(h, content);
            for (int i = 0; i < maps.length(); i++) planningMapCard(choices, context, maps.optJSONObject(i), d);
            d.setOnDismissListener(ignored -> { if (mapDialog == d) mapDialog = null; }); d.show();
        });
    }

    /**
     * Offers the stored, still-visible routes of the chosen map. With no map it opens the map
     * picker instead, and with no visible routes it starts drawing directly. A tap binds the
     * route; a long press opens the route manager for editing or deleting.
     */
    private void chooseRoute() {
        attempt(() -> {
            PlanMapContext context = planMapContext();
            String mapId = body.optString("mapId");
            // A route cannot be chosen before a map, so the map picker is shown instead.
            if (mapId.isBlank()) { choosePlanningMap(); return; }
            JSONObject map = checkedPlanMap(context, mapId);
            JSONArray routes = NativeRouteEdits.visibleRoutes(context.store(), mapId);
            if (routes.length() == 0) { drawPlanningRoute(); return; }
            ArrayList<String> labels = new ArrayList<>();
            for (int i = 0; i < routes.length(); i++) {
                JSONObject route = routes.optJSONObject(i);
                labels.add(route.optString("label") + " · " + number(route.optDouble("length")) + " m");
            }
            // Re-checked on every dialog action: the context must be the same, the map unchanged,
            // and no unfinished route drawing or bounds may be open.
            Runnable stillCurrent = () -> { requirePlanMapContext(context); if (!body.optString("mapId").equals(mapId)) throw new IllegalStateException("Peta pilihan berubah. Buka pilihan jalur kembali."); if (body.has("pendingRoute") || body.has("pendingBounds")) throw new IllegalStateException("Selesaikan atau batalkan gambar jalur dan batas sementara sebelum mengganti jalur."); };
            // The tapped route is looked up again by id from storage and refused if it has since
            // been hidden, so a stale list entry cannot bind a removed route. The dialog must
            // still be the current mapDialog.
            android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(h.activity()).setTitle("Pilih jalur · tekan lama untuk Edit / Hapus").setItems(labels.toArray(new String[0]), (ignored, which) -> attempt(() -> { stillCurrent.run(); if (mapDialog != ignored) throw new IllegalStateException("Pilihan jalur sudah ditutup."); JSONObject selectedMap = checkedPlanMap(context, mapId); JSONObject route = planRoute(context.store(), mapId, routes.optJSONObject(which).optString("id")); if (route == null || NativeRouteEdits.hidden(context.store(), mapId, route)) throw new IllegalArgumentException("Jalur tidak tersedia. Buka pilihan kembali."); bindPlanningRoute(context, selectedMap, route); context.owner().refresh(); })).setNegativeButton("Batal", null).create(); mapDialog = dialog; dialog.setOnDismissListener(ignored -> { if (mapDialog == dialog) mapDialog = null; }); dialog.show();
            // The long-press listener returns true so the tap action does not also fire. After an
            // edit, if the bound route's PDF points are unchanged, only id and label are refreshed
            // and the bounds are kept. If the shape changed, the route is rebound, which resets
            // startM and endM, and the user is warned to recheck bounds and targets.
            dialog.getListView().setOnItemLongClickListener((parent, view, which, id) -> { attempt(() -> { stillCurrent.run(); if (mapDialog != dialog) throw new IllegalStateException("Pilihan jalur sudah ditutup."); JSONObject selectedRoute = routes.getJSONObject(which); dialog.dismiss(); NativeRouteManager.show(context.owner(), map, selectedRoute, true, stillCurrent, edited -> attempt(() -> { stillCurrent.run(); JSONObject currentMap = checkedPlanMap(context, mapId); if (body.optString("routeId").equals(selectedRoute.optString("id"))) { if (NativeJson.canonical(selectedRoute.optJSONObject("source").optJSONArray("pdfPoints")).equals(NativeJson.canonical(edited.optJSONObject("source").optJSONArray("pdfPoints")))) { NativePlanning.routeGeometry(currentMap.optJSONObject("source"), edited); set("routeId", edited.optString("id")); set("routeLabel", edited.optString("label")); } else { bindPlanningRoute(context, currentMap, edited); context.owner().message("Bentuk jalur berubah. Periksa batas area dan target jadwal sebelum menyimpan rencana."); } } context.owner().refresh(); }), () -> { stillCurrent.run(); context.owner().refresh(); }); }); return true; });
        });
    }

    /**
     * Lets the user tap a new route onto the chosen map, then saves it to the map and binds it to
     * the plan. The unfinished polyline is kept in body as pendingRoute, so it survives closing
     * the dialog and saving as a draft.
     */
    private void drawPlanningRoute() throws Exception {
        PlanMapContext context = planMapContext();
        String mapId = body.optString("mapId");
        JSONObject selected = checkedPlanMap(context, mapId);
        JSONObject source = selected.optJSONObject("source");
        // An existing pendingRoute is resumed; otherwise a new one is created tied to this map id
        // and source id.
        JSONObject started = body.optJSONObject("pendingRoute");
        if (started == null) {
            started = NativePlanning.obj("mapId", mapId, "sourceId", source.optString("id"), "name", "", "points", new JSONArray());
            set("pendingRoute", started);
        }
        JSONObject pending = started;
        // A pending drawing started on another map or source cannot be continued here.
        if (!pending.optString("mapId").equals(mapId) || !pending.optString("sourceId").equals(source.optString("id"))) throw new IllegalArgumentException("Gambar jalur sementara memakai peta berbeda. Pilih kembali peta asal.");
        JSONArray points = pending.optJSONArray("points");
        // A missing points array, or more than the 500-point cap, is treated as unreadable.
        if (points == null || points.length() > 500) throw new IllegalArgumentException("Titik jalur sementara belum dapat dibaca. Pilih kembali peta pekerjaan.");
        Bitmap map = BitmapFactory.decodeFile(NativeMaps.thumbnail(context.store().context(), selected).getAbsolutePath());
        if (map == null) throw new IllegalArgumentException("Gambar peta belum tersedia. Impor kembali PDF asli.");
        LinearLayout draw = new LinearLayout(h.activity()); draw.setOrientation(LinearLayout.VERTICAL); draw.setPadding(ui.dp(12), ui.dp(4), ui.dp(12), ui.dp(12));
        NativeFeatureUi drawUi = new NativeFeatureUi(h, draw);
        drawUi.note("Ketuk mengikuti jalur pekerjaan. Cubit untuk memperbesar dan geser peta untuk berpindah.");
        // Name edits go into the pending object only while the context is unchanged and this
        // pending object is still the one in body.
        drawUi.input("Nama jalur", pending.optString("name"), false, value -> { if (samePlanMapContext(context) && body.optJSONObject("pendingRoute") == pending) NativeJson.put(pending, "name", value); }, NativeFieldHelp.Need.REQUIRED);
        TextView hint = drawUi.note(points.length() + " titik · minimal 2 titik");
        // Taps append to the same JSONArray held in pendingRoute, so each point goes straight into
        // body. A tap is refused when the context changed, when it falls outside the map frame, at
        // 500 points, or when it repeats the last point exactly.
        NativeMapView mapView = new NativeMapView(h.activity(), map, source, NativeRouteEdits.visibleRoutes(context.store(), mapId), points, true, click -> {
            String message;
            if (!samePlanMapContext(context) || body.optJSONObject("pendingRoute") != pending) message = "Halaman berubah. Tutup gambar jalur ini.";
            else if (!NativeGeoPdf.inside(source, click)) message = "Ketuk di dalam peta utama, di luar legenda.";
            else if (points.length() >= 500) message = "Maksimal 500 titik untuk satu jalur rencana.";
            else {
                // The candidate is compared by canonical text with the last point, so only an
                // exact repeat is refused; a nearby point is accepted.
                JSONArray candidate = NativeGeoPdf.numbers(click);
                if (points.length() > 0 && NativeJson.canonical(points.optJSONArray(points.length() - 1)).equals(NativeJson.canonical(candidate))) message = "Pilih titik yang berbeda dari titik terakhir.";
                else {
                    // Appends to the pending route's own points array, so there is no separate
                    // copy to sync back.
                    points.put(candidate);
                    hint.setText(points.length() + " titik · periksa jalur sebelum menyimpan");
                    draw.invalidate();
                    for (int i = 0; i < draw.getChildCount(); i++) draw.getChildAt(i).invalidate();
                    return;
                }
            }
            hint.setText(message);
        });
        mapView.usePdf(NativeMaps.file(context.store().context(), selected));
        mapView.setContentDescription("Gambar jalur pekerjaan pada GeoPDF. Ketuk untuk menambah titik, cubit dan geser untuk memperbesar peta.");
        draw.addView(mapView, new LinearLayout.LayoutParams(-1, ui.dp(340)));
        LinearLayout zoom = new LinearLayout(h.activity());
        // The zoom steps are exact inverses: 1.5 in, then 1/1.5 out.
        zoom.addView(NativeArt.button(h.activity(), "Perbesar", false, 0, () -> mapView.zoomBy(1.5f)), new LinearLayout.LayoutParams(0, -2, 1));
        zoom.addView(NativeArt.button(h.activity(), "Perkecil", false, 0, () -> mapView.zoomBy(1f / 1.5f)), new LinearLayout.LayoutParams(0, -2, 1));
        drawUi.add(zoom, 8);
        // Undo works only on the pending drawing this dialog owns. On an empty list it just
        // updates the hint.
        drawUi.button("Hapus titik terakhir", false, () -> { if (samePlanMapContext(context) && body.optJSONObject("pendingRoute") == pending) { if (points.length() > 0) points.remove(points.length() - 1); hint.setText(points.length() + " titik · minimal 2 titik"); mapView.invalidate(); } });
        ScrollView scroll = new ScrollView(h.activity()); scroll.addView(draw);
        android.app.AlertDialog[] dialogRef = new android.app.AlertDialog[1];
        // The positive button is given a null listener here and wired in onShowListener, so a
        // failed save leaves the dialog open instead of the default close-on-click. The negative
        // button discards the pending drawing.
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(h.activity()).setTitle("Gambar jalur pekerjaan").setView(scroll).setPositiveButton("Gunakan jalur", null).setNegativeButton("Batal gambar", (ignored, button) -> { if (samePlanMapContext(context)) { body.remove("pendingRoute"); context.owner().refresh(); } }).create();
        dialogRef[0] = dialog; mapDialog = dialog;
        // Back or an outside tap only refreshes, so the pending drawing stays in body to continue
        // later.
        dialog.setOnCancelListener(ignored -> { if (samePlanMapContext(context)) context.owner().refresh(); });
        // The full-size bitmap is recycled whenever the dialog goes away, whichever button or
        // gesture closed it.
        dialog.setOnDismissListener(ignored -> { if (!map.isRecycled()) map.recycle(); if (mapDialog == dialog) mapDialog = null; });
        // Becomes true once saveRoute has succeeded. Any later error then tells the user the route
        // is already saved and keeps the button disabled, so a retry cannot create a duplicate
        // route.
        final boolean[] saving = {false};
        // Before saving, it checks in order that the context is the same, this dialog and its
        // pending drawing are still current, the map id is unchanged, and the map file and source
        // still match.
        dialog.setOnShowListener(ignored -> dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            try {
                requirePlanMapContext(context);
                if (mapDialog != dialogRef[0] || body.optJSONObject("pendingRoute") != pending || !body.optString("mapId").equals(mapId)) throw new IllegalStateException("Gambar jalur sudah berubah. Buka kembali gambar terakhir.");
                JSONObject currentMap = checkedPlanMap(context, mapId);
                if (!NativeJson.canonical(source).equals(NativeJson.canonical(currentMap.optJSONObject("source")))) throw new IllegalStateException("Sumber peta berubah. Buka kembali peta asli.");
                // The route name is required before anything is written.
                String name = pending.optString("name").trim(); NativeRules.require(name, "Nama jalur");
                // Builds the route geometry from the points first, so invalid geometry fails
                // before the route is stored. The button is then disabled to block a second tap
                // during the save.
                NativePlanning.routeGeometry(source, NativeGeoPdf.path(source, points, name));
                ((android.app.AlertDialog) ignored).getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                // Stores the route on the map and returns its new id.
                String routeId = NativeMaps.saveRoute(context.store(), context.site(), mapId, points, name);
                saving[0] = true;
                // Reads the saved route back from storage and binds that copy, so the plan uses
                // exactly what was persisted.
                JSONObject saved = planRoute(context.store(), mapId, routeId);
                if (saved == null) throw new IllegalStateException("Jalur telah disimpan. Buka Pilih jalur tersimpan untuk menggunakannya.");
                bindPlanningRoute(context, currentMap, saved);
                dialog.dismiss(); context.owner().refresh();
            } catch (Exception error) {
                // Error text depends on progress: after the route is stored it points to the
                // saved-route list; otherwise it shows the exception message or a generic prompt.
                String message = saving[0] ? "Jalur sudah disimpan. Tutup gambar ini lalu pilih jalur tersimpan." : error.getMessage() == null ? "Jalur belum dapat disimpan. Periksa titik dan nama jalur." : error.getMessage();
                hint.setText(message); hint.announceForAccessibility(message);
                if (!saving[0]) dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }
        }));
        dialog.show();
    }

    /**
     * Called by the host when an import finishes. The imported map is applied only if a plan form
     * is still open and shown in the same context, it is the same form instance that asked, and
     * its map was not changed meanwhile. Otherwise the import is ignored.
     */
    @Override public void onMapImported(String mapId) {
        if (h == null || formRoute.isBlank() || !kind.equals("plan") || !formContextMatches() || !formRoute.equals(route) || !formInstance.equals(importingFormInstance) || !body.optString("mapId").equals(importingMapBefore)) return;
        // Cleared before selecting, so even a failed selection does not apply the same import
        // again later.
        importingFormInstance = "";
        try { selectPlanningMap(planMapContext(), mapId); } catch (Exception error) { h.message(error.getMessage() == null ? "Peta diimpor. Pilih peta tersebut dari formulir rencana." : error.getMessage()); }
    }

    /**
     * Captures the current road map and quarry map ids along with the plan context.
     */
    private QuarryContext quarryContext() { return new QuarryContext(planMapContext(), body.optString("mapId"), body.optString("quarryMapId", body.optString("mapId"))); }
    /**
     * Refuses to continue if either the road map or the quarry map changed since the context was
     * captured.
     */
    private void requireQuarryContext(QuarryContext context) {
        requirePlanMapContext(context.plan());
        if (!body.optString("mapId").equals(context.roadMap()) || !body.optString("quarryMapId", body.optString("mapId")).equals(context.quarryMap()))
            throw new IllegalStateException("Pilihan peta berubah. Buka kembali sumber material yang sedang dipakai.");
    }

    /**
     * Returns the site maps whose CRS string equals the road map's CRS, including the road map
     * itself. The result is empty when no road map is chosen.
     */
    private JSONArray compatibleQuarryMaps(PlanMapContext context) {
        JSONObject roadMap = NativeMaps.get(context.store(), context.site(), body.optString("mapId"));
        JSONArray result = new JSONArray();
        if (roadMap != null) {
            String crs = roadMap.optJSONObject("source").optString("crs");
            JSONArray maps = NativeMaps.list(context.store(), context.site());
            for (int i = 0; i < maps.length(); i++) {
                JSONObject candidate = maps.optJSONObject(i);
                if (crs.equals(candidate.optJSONObject("source").optString("crs"))) result.put(candidate);
            }
        }
        return result;
    }

    /**
     * Builds the quarry section. It shows either a prompt to choose a road map, a list of
     * compatible quarry maps, or the chosen quarry map with its point. It then adds the quarry
     * actions, the distance view and the quarry photos, and wires the combined refresh used by
     * set.
     */
    private void quarrySection() {
        ui.section("3. Sumber material", "Pilih peta dan titik quarry, lalu periksa jaraknya ke area timbunan.");
        PlanMapContext context = planMapContext();
        JSONObject roadMap = NativeMaps.get(context.store(), context.site(), body.optString("mapId"));
        JSONObject quarryMap = NativeMaps.get(context.store(), context.site(), body.optString("quarryMapId", body.optString("mapId")));
        if (roadMap == null) ui.note("Pilih peta pekerjaan pada bagian 1 terlebih dahulu.");
        else if (quarryMap == null || !roadMap.optJSONObject("source").optString("crs").equals(quarryMap.optJSONObject("source").optString("crs"))) {
            ui.note("Pilih peta sumber material dengan koordinat yang sesuai peta pekerjaan.");
            JSONArray compatible = compatibleQuarryMaps(context);
            if (compatible.length() == 0) ui.note("Belum ada peta quarry yang sesuai. Impor GeoPDF dengan sistem koordinat yang sama pada lokasi ini.");
            for (int i = 0; i < compatible.length(); i++) quarryMapCard(ui, quarryContext(), compatible.optJSONObject(i), null);
        } else {
            LinearLayout map = new LinearLayout(h.activity()); map.setOrientation(LinearLayout.VERTICAL); map.setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12)); NativeUiTheme.styleCard(map); NativeFeatureUi mapUi = new NativeFeatureUi(h, map);
            mapUi.attachment("Peta sumber material", quarryMap.optJSONObject("source").optString("fileName"), NativeFieldHelp.Need.FIXED);
            showQuarryMap(mapUi, context, quarryMap, false, 220);
            String name = body.optString("quarryName").trim();
            JSONArray pdfPoint = quarryPreviewPoint(quarryMap);
            if (pdfPoint != null) {
                // Converts the stored PDF point to projected coordinates with the map's
                // pdfToProjected registration, so the X and Y shown are in the map's CRS metres.
                double[] output = NativeGeoPdf.transform(NativeGeoPdf.values(quarryMap.optJSONObject("source").optJSONObject("registration").optJSONArray("pdfToProjected")), NativeGeoPdf.values(pdfPoint));
                mapUi.text(name.isEmpty() ? "Nama quarry belum diisi" : "Quarry: " + name);
                mapUi.note("Koordinat X " + number(output[0]) + " · Y " + number(output[1]) + " m\n" + quarryMap.optJSONObject("source").optString("crs"));
            } else mapUi.note("Titik quarry belum ditandai pada peta ini.");
            mapUi.note(body.optString("mapId").equals(quarryMap.optString("id")) ? "Merah: titik quarry. Biru: bagian rencana yang batasnya sudah diisi." : "Peta quarry berbeda dari peta pekerjaan. Titik quarry ditampilkan pada sumber petanya sendiri.");
            mapUi.helpButton("Buka / perbesar peta quarry", false, () -> attempt(() -> openQuarryPreview(quarryContext())), "Peta sumber material", NativeFieldHelp.Need.OPTIONAL);
            ui.add(map, 12);
            ui.helpButton("Ganti peta quarry", false, this::chooseQuarryMap, "Peta dan titik quarry", NativeFieldHelp.Need.REQUIRED);
        }
        if (roadMap != null) {
            ui.helpButton("Pakai quarry yang sudah ditandai", false, this::chooseQuarry, "Peta dan titik quarry", NativeFieldHelp.Need.REQUIRED);
            ui.helpButton(body.has("pendingQuarry") ? "Lanjutkan penandaan quarry" : body.has("quarryPdfPoint") ? "Ubah titik / nama quarry" : "Tandai quarry pada peta", false, () -> attempt(this::quarry), "Peta dan titik quarry", NativeFieldHelp.Need.REQUIRED);
        }
        // The distance view returns its own refresh, or null.
        Runnable visualRefresh = NativeQuarryDistanceView.render(ui, body, false);
        // Captures the preview refresh that showQuarryMap set during this same call. If the quarry
        // map branch was not taken, it is still null from form, so only the distance view
        // refreshes.
        Runnable previewRefresh = quarryPreviewRefresh;
        // Combined callback that set runs when a quarry- or bounds-related key changes.
        quarryDistanceRefresh = () -> { if (previewRefresh != null) previewRefresh.run(); if (visualRefresh != null) visualRefresh.run(); };
        photos("quarryPhotos", "Foto quarry (opsional)");
    }

    /**
     * Returns the plan's selected stretch as a PDF-space overlay, but only when this map is also
     * the road map. Errors, such as unparseable bounds, yield an empty list instead of failing the
     * preview.
     */
    private JSONArray quarryPreviewRoutes(PlanMapContext context, JSONObject map) {
        JSONArray routes = new JSONArray();
        if (body.optString("mapId").equals(map.optString("id"))) try {
            JSONObject route = planRoute(context.store(), map.optString("id"), body.optString("routeId"));
            if (route != null) {
                JSONObject geometry = NativePlanning.routeGeometry(map.optJSONObject("source"), route);
                // Bounds are read in either order: startM 50 with endM 20 gives the stretch from
                // 20 to 50.
                double start = NativePlanning.number(body, "startM", false), end = NativePlanning.number(body, "endM", false);
                double from = Math.min(start, end), to = Math.max(start, end), length = NativePlanning.length(geometry.optJSONArray("points"));
                // The stretch is drawn only when from ≥ 0, to > from, and to ≤ length + 0.03 m; to
                // is then capped at the length. With length 49.99 and to 50 it draws to 49.99, but
                // with length 40 it draws nothing. Projected points are mapped back to PDF space
                // through projectedToPdf.
                if (!(from < 0) && !(to <= from) && !(to > length + .03)) { JSONArray selected = NativePlanning.sliceRoute(geometry.optJSONArray("points"), from, Math.min(to, length)), pdf = new JSONArray(); double[] inverse = NativeGeoPdf.values(map.optJSONObject("source").optJSONObject("registration").optJSONArray("projectedToPdf")); for (int i = 0; i < selected.length(); i++) pdf.put(NativeGeoPdf.numbers(NativeGeoPdf.transform(inverse, NativeGeoPdf.values(selected.optJSONArray(i))))); routes.put(NativePlanning.obj("source", NativePlanning.obj("pdfPoints", pdf))); }
            }
        } catch (Exception ignored) {}
        return routes;
    }

    /**
     * Adds a quarry map view showing the quarry marker and, on the road map, the plan's stretch.
     * When the thumbnail cannot be decoded it shows a note and returns null, so callers must
     * handle null.
     */
    private NativeMapView showQuarryMap(NativeFeatureUi target, PlanMapContext context, JSONObject map, boolean zoomable, int heightDp) {
        // Uses a larger 600 dp sampling target than the 320 dp cards, since this view may be
        // zoomed.
        Bitmap bitmap = planningMapThumbnail(context.store(), map, target.dp(600));
        if (bitmap == null) { target.note("Pratinjau peta belum tersedia. Buka kembali PDF asli pada menu Peta."); return null; }
        JSONArray routes = quarryPreviewRoutes(context, map); JSONArray markers = new JSONArray(); JSONArray quarry = quarryPreviewPoint(map); if (quarry != null) markers.put(quarry);
        NativeMapView mapView = new NativeMapView(h.activity(), bitmap, map.optJSONObject("source"), routes, markers, zoomable, null);
        mapView.usePdf(NativeMaps.file(context.store().context(), map));
        mapView.setContentDescription("Peta sumber material. Merah menunjukkan quarry; biru menunjukkan bagian rencana pada sumber peta yang sama.");
        target.body.addView(mapView, new LinearLayout.LayoutParams(-1, target.dp(heightDp)));
        mapView.addOnAttachStateChangeListener(new android.view.View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(android.view.View view) {}
            @Override public void onViewDetachedFromWindow(android.view.View view) { if (!bitmap.isRecycled()) bitmap.recycle(); }
        });
        // Only the inline, non-zoomable preview registers a refresh. It empties and refills the
        // routes and markers arrays the view already holds, so the same view redraws new data
        // without being rebuilt, and it does nothing once the context or the quarry map has
        // changed.
        if (!zoomable) quarryPreviewRefresh = () -> { if (!samePlanMapContext(context) || !body.optString("quarryMapId", body.optString("mapId")).equals(map.optString("id"))) return; while (routes.length() > 0) routes.remove(routes.length() - 1); JSONArray fresh = quarryPreviewRoutes(context, map); for (int i = 0; i < fresh.length(); i++) routes.put(fresh.optJSONObject(i)); while (markers.length() > 0) markers.remove(markers.length() - 1); JSONArray freshMarker = quarryPreviewPoint(map); if (freshMarker != null) markers.put(freshMarker); mapView.invalidate(); };
        return mapView;
    }

    /**
     * Returns the quarry point only for the map set as quarry map and only if it lies inside that
     * map's frame. The point is copied through a wrapper object so the caller cannot change body's
     * array.
     */
    private JSONArray quarryPreviewPoint(JSONObject map) {
        try {
            JSONArray pdf = body.optJSONArray("quarryPdfPoint");
            // Any parse error in the stored point is swallowed and treated as no point.
            if (map.optString("id").equals(body.optString("quarryMapId", body.optString("mapId"))) && pdf != null && NativeGeoPdf.inside(map.optJSONObject("source"), NativeGeoPdf.values(pdf))) return NativeJson.copy(NativePlanning.obj("point", pdf)).optJSONArray("point");
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Opens a zoomable, read-only view of the current quarry map after checking that the context
     * and the map file are unchanged.
     */
    private void openQuarryPreview(QuarryContext context) throws Exception {
        requireQuarryContext(context);
        JSONObject map = checkedPlanMap(context.plan(), context.quarryMap());
        LinearLayout content = new LinearLayout(h.activity()); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(ui.dp(12), ui.dp(4), ui.dp(12), ui.dp(12));
        NativeFeatureUi content_ui = new NativeFeatureUi(h, content);
        content_ui.note(map.optJSONObject("source").optString("fileName"));
        content_ui.note("Cubit dan geser untuk mengatur tampilan peta. Gunakan Ubah titik / nama quarry untuk mengganti titik sumber material.");
        NativeMapView view = showQuarryMap(content_ui, context.plan(), map, true, 360);
        if (view == null) throw new IllegalStateException("Gambar peta belum tersedia.");
        // Two buttons zoom in and out by the same 1.5 factor; the full-map button resets the view.
        LinearLayout zoom = new LinearLayout(h.activity()); zoom.addView(NativeArt.button(h.activity(), "Perbesar", false, 0, () -> view.zoomBy(1.5f)), new LinearLayout.LayoutParams(0, -2, 1)); zoom.addView(NativeArt.button(h.activity(), "Perkecil", false, 0, () -> view.zoomBy(1 / 1.5f)), new LinearLayout.LayoutParams(0, -2, 1)); content_ui.add(zoom, 8);
        content_ui.button("Tampilkan seluruh peta", false, view::reset);
        ScrollView scroll = new ScrollView(h.activity()); scroll.addView(content);
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(h.activity()).setTitle("Peta sumber material").setView(scroll).setPositiveButton("Tutup", null).create(); mapDialog = dialog; dialog.setOnDismissListener(ignored -> { if (mapDialog == dialog) mapDialog = null; }); dialog.show();
    }

    /**
     * The quarry map may differ from the road map but must share its CRS string. Choosing a
     * different map clears the pending and saved quarry point, since those are PDF coordinates on
     * the old map; re-choosing the current map changes nothing.
     */
    private void selectQuarryMap(QuarryContext context, String mapId) throws Exception {
        requireQuarryContext(context);
        JSONObject roadMap = checkedPlanMap(context.plan(), context.roadMap()); JSONObject selected = checkedPlanMap(context.plan(), mapId);
        if (!roadMap.optJSONObject("source").optString("crs").equals(selected.optJSONObject("source").optString("crs"))) throw new IllegalArgumentException("Peta quarry dan pekerjaan harus memakai sistem koordinat yang sama.");
        // Compared with the quarry map in the captured context, not the live body.
        if (!mapId.equals(context.quarryMap())) { set("quarryMapId", mapId); for (String field : List.of("pendingQuarry", "quarryPdfPoint", "quarryMarkedAt", "quarryId", "quarry")) body.remove(field); }
    }

    /**
     * Builds a quarry-map choice card with a thumbnail recycled on detach. Its button selects this
     * map, closes the picker dialog when one is given, and refreshes.
     */
    private void quarryMapCard(NativeFeatureUi target, QuarryContext context, JSONObject map, android.app.AlertDialog dialog) {
        LinearLayout card = new LinearLayout(h.activity()); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(target.dp(12), target.dp(12), target.dp(12), target.dp(12)); NativeUiTheme.styleCard(card); NativeFeatureUi cardUi = new NativeFeatureUi(h, card);
        Bitmap thumbnail = planningMapThumbnail(context.plan().store(), map, target.dp(320));
        if (thumbnail != null) {
            ImageView preview = new ImageView(h.activity());
            preview.setImageBitmap(thumbnail);
            preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
            preview.setContentDescription("Peta quarry " + map.optJSONObject("source").optString("fileName"));
            card.addView(preview, new LinearLayout.LayoutParams(-1, target.dp(140)));
            preview.addOnAttachStateChangeListener(new android.view.View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(android.view.View view) {}
                @Override public void onViewDetachedFromWindow(android.view.View view) { preview.setImageDrawable(null); if (!thumbnail.isRecycled()) thumbnail.recycle(); }
            });
        }
        cardUi.text(map.optJSONObject("source").optString("fileName")); cardUi.note(map.optJSONObject("source").optString("crs"));
        // selectQuarryMap re-checks the context, so a card from an outdated picker fails rather
        // than changing the form.
        cardUi.helpButton("Gunakan sebagai peta quarry", true, () -> attempt(() -> { selectQuarryMap(context, map.optString("id")); if (dialog != null) dialog.dismiss(); context.plan().owner().refresh(); }), "Peta dan titik quarry", NativeFieldHelp.Need.REQUIRED);
        target.add(card, 12);
    }

    /**
     * Lets the user tap one quarry point on the quarry map and name it, then saves it as a quarry
     * record and copies its fields into body. The unfinished selection is kept in body as
     * pendingQuarry, so it can be continued later.
     */
    private void quarry() throws Exception {
        QuarryContext context = quarryContext(); requireQuarryContext(context);
        // A resumed pendingQuarry names its own map, which must still be the quarry map in the
        // context.
        JSONObject started = body.optJSONObject("pendingQuarry"); String mapId = started == null ? context.quarryMap() : started.optString("mapId");
        if (!mapId.equals(context.quarryMap())) throw new IllegalStateException("Gambar quarry sementara memakai peta berbeda. Pilih kembali peta asalnya.");
        JSONObject selected = checkedPlanMap(context.plan(), mapId); JSONObject roadMap = checkedPlanMap(context.plan(), context.roadMap()); JSONObject source = selected.optJSONObject("source");
        if (!source.optString("crs").equals(roadMap.optJSONObject("source").optString("crs"))) throw new IllegalArgumentException("Peta quarry dan pekerjaan harus memakai sistem koordinat yang sama.");
        // A new pending quarry starts from the current name and point, so "change point / name"
        // begins from the stored values.
        if (started == null) { started = NativePlanning.obj("mapId", mapId, "sourceId", source.optString("id"), "name", body.optString("quarryName")); if (body.optJSONArray("quarryPdfPoint") != null) NativeJson.put(started, "pdfPoint", body.optJSONArray("quarryPdfPoint")); set("pendingQuarry", started); }
        JSONObject pending = started;
        if (pending.has("sourceId") && !pending.optString("sourceId").equals(source.optString("id"))) throw new IllegalStateException("Sumber quarry sementara berbeda dari PDF asli.");
        // The name is held in a one-element array so the input lambda can update it.
        LinearLayout content = new LinearLayout(h.activity()); content.setOrientation(LinearLayout.VERTICAL); int p = ui.dp(12); content.setPadding(p, p, p, p); NativeFeatureUi content_ui = new NativeFeatureUi(h, content); String[] name = {pending.optString("name")};
        content_ui.input("Nama quarry", name[0], false, value -> { if (samePlanMapContext(context.plan()) && body.optJSONObject("pendingQuarry") == pending) { name[0] = value; NativeJson.put(pending, "name", value); } }, NativeFieldHelp.Need.REQUIRED);
        // Holds at most one point, seeded from the pending quarry, and is shared with the map view
        // as its marker list.
        JSONArray selectedPoint = new JSONArray(); if (pending.optJSONArray("pdfPoint") != null) selectedPoint.put(pending.optJSONArray("pdfPoint")); TextView hint = content_ui.note("Ketuk lokasi quarry di dalam peta utama. Cubit atau gunakan tombol Perbesar untuk melihat detail.");
        Bitmap map = planningMapThumbnail(context.plan().store(), selected, ui.dp(600)); if (map == null) throw new IllegalArgumentException("Gambar peta belum tersedia.");
        // Each valid tap replaces the single marker and the pending pdfPoint, then shows the
        // point's projected X and Y. Taps outside the frame, or after the context or pending
        // object changed, only update the hint.
        NativeMapView mapView = new NativeMapView(h.activity(), map, source, quarryPreviewRoutes(context.plan(), selected), selectedPoint, true, click -> { try { requireQuarryContext(context); if (body.optJSONObject("pendingQuarry") != pending) throw new IllegalStateException("Penandaan quarry sudah berubah. Buka kembali penandaan terakhir."); if (!NativeGeoPdf.inside(source, click)) { hint.setText("Pilih titik di dalam peta utama, di luar legenda."); return; } while (selectedPoint.length() > 0) selectedPoint.remove(0); JSONArray point = NativeGeoPdf.numbers(click); selectedPoint.put(point); NativeJson.put(pending, "pdfPoint", point); double[] projected = NativeGeoPdf.transform(NativeGeoPdf.values(source.optJSONObject("registration").optJSONArray("pdfToProjected")), click); hint.setText("Titik dipilih: X " + number(projected[0]) + " · Y " + number(projected[1]) + " m\n" + source.optString("crs")); viewInvalidate(content); } catch (Exception error) { hint.setText(error.getMessage() == null ? "Titik belum dapat digunakan." : error.getMessage()); } });
        mapView.usePdf(NativeMaps.file(context.plan().store().context(), selected));
        mapView.setContentDescription("Peta untuk menandai quarry. Ketuk titik sumber material; cubit dan geser untuk memperbesar peta.");
        content.addView(mapView, new LinearLayout.LayoutParams(-1, ui.dp(340)));
        LinearLayout zoom = new LinearLayout(h.activity()); zoom.addView(NativeArt.button(h.activity(), "Perbesar", false, 0, () -> mapView.zoomBy(1.5f)), new LinearLayout.LayoutParams(0, -2, 1)); zoom.addView(NativeArt.button(h.activity(), "Perkecil", false, 0, () -> mapView.zoomBy(1 / 1.5f)), new LinearLayout.LayoutParams(0, -2, 1)); content_ui.add(zoom, 8);
        ScrollView scroll = new ScrollView(h.activity()); scroll.addView(content);
        android.app.AlertDialog[] dialogRef = new android.app.AlertDialog[1]; android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(h.activity()).setTitle("Tandai sumber material").setView(scroll).setPositiveButton("Gunakan titik ini", null).setNegativeButton("Batal", (ignored, button) -> { if (samePlanMapContext(context.plan()) && body.optJSONObject("pendingQuarry") == pending) { body.remove("pendingQuarry"); context.plan().owner().refresh(); } }).create(); dialogRef[0] = dialog; mapDialog = dialog; dialog.setOnCancelListener(ignored -> { if (samePlanMapContext(context.plan())) context.plan().owner().refresh(); }); dialog.setOnDismissListener(ignored -> { if (!map.isRecycled()) map.recycle(); if (mapDialog == dialog) mapDialog = null; });
        final boolean[] saving = {false};
        // Before saving, it checks the context, this dialog and its pending object, the map file
        // and source, exactly one point, and a name. The button is disabled during the save. After
        // saveQuarry succeeds, saving blocks re-enabling and the quarry fields are copied into
        // body through set, so the preview and distance refresh.
        dialog.setOnShowListener(ignored -> dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> { try { requireQuarryContext(context); if (mapDialog != dialogRef[0] || body.optJSONObject("pendingQuarry") != pending) throw new IllegalStateException("Penandaan quarry berubah. Buka kembali titik terakhir."); JSONObject currentMap = checkedPlanMap(context.plan(), mapId); if (!NativeJson.canonical(source).equals(NativeJson.canonical(currentMap.optJSONObject("source")))) throw new IllegalStateException("Sumber peta quarry berubah. Buka kembali PDF asli."); if (selectedPoint.length() != 1) throw new IllegalArgumentException("Ketuk titik quarry terlebih dahulu."); NativeRules.require(name[0].trim(), "Nama quarry"); ((android.app.AlertDialog) ignored).getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(false); String markedAt = Instant.now().toString(); String savedQuarry = NativePlanning.saveQuarry(context.plan().store(), context.plan().site(), selected.optString("id"), selectedPoint.optJSONArray(0), name[0].trim(), markedAt); saving[0] = true; set("quarryId", savedQuarry); set("quarryMapId", selected.optString("id")); set("quarryName", name[0].trim()); set("quarryPdfPoint", selectedPoint.optJSONArray(0)); set("quarryMarkedAt", markedAt); body.remove("quarry"); body.remove("pendingQuarry"); dialog.dismiss(); context.plan().owner().refresh(); } catch (Exception error) { String message = saving[0] ? "Titik quarry sudah disimpan. Pilih dari quarry yang sudah ditandai." : error.getMessage() == null ? "Titik belum dapat disimpan. Periksa nama dan posisi quarry." : error.getMessage(); hint.setText(message); hint.announceForAccessibility(message); if (!saving[0]) ((android.app.AlertDialog) ignored).getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(true); } }));
        dialog.show();
    }

    /**
     * Invalidates only the direct children of root, which is enough for the map views added to
     * these dialog layouts.
     */
    private void viewInvalidate(LinearLayout root) { for (int i = 0; i < root.getChildCount(); i++) root.getChildAt(i).invalidate(); }

    /**
     * Lets the user mark two bounds by tapping on the route. For physical records the route and
     * limits come from the linked plan version, using fromM and toM and clamped to the plan's
     * startM–endM. For plans it uses the current route's whole length with startM and endM. The
     * choice is kept in body as pendingBounds until it is applied.
     */
    private void boundsOnMap() {
        attempt(() -> {
        // Physical records must already reference a plan version.
        boolean physical = kind.equals("physical"); JSONObject plan = physical ? NativePlanning.planVersion(h.store(), h.site(), body.optString("planId"), body.optInt("planVersion")) : null;
        if (physical && plan == null) throw new IllegalArgumentException("Pilih versi rencana terlebih dahulu.");
        String mapId = physical ? plan.optString("mapId") : body.optString("mapId"); JSONObject selected = NativeMaps.get(h.store(), h.site(), mapId); if (selected == null) throw new IllegalArgumentException("Pilih jalur dari GeoPDF tersimpan terlebih dahulu.");
        JSONObject source = selected.optJSONObject("source"); JSONObject reference = physical ? plan.optJSONObject("routeGeometry") : null;
        if (!physical) { JSONArray routes = NativeMaps.routes(h.store(), mapId); for (int i = 0; i < routes.length(); i++) if (routes.optJSONObject(i).optString("id").equals(body.optString("routeId"))) reference = NativePlanning.routeGeometry(source, routes.optJSONObject(i)); }
        if (reference == null) throw new IllegalArgumentException("Jalur sumber belum tersedia.");
        if (!NativeJson.canonical(reference.optJSONObject("source")).equals(NativeJson.canonical(NativePlanning.sourceEvidence(source)))) throw new IllegalArgumentException("Peta berbeda dari acuan versi rencana.");
        // Existing bounds are clamped into [min, max]; if either cannot be parsed, both defaults
        // are kept. For example, with limits 100–300 and a stored fromM of 50, bound A starts at
        // 100.
        JSONArray polyline = reference.optJSONArray("points"); double min = physical ? plan.optDouble("startM") : 0, max = physical ? plan.optDouble("endM") : NativePlanning.length(polyline); String keyA = physical ? "fromM" : "startM", keyB = physical ? "toM" : "endM"; double[] bounds = {min, max}; try { bounds[0] = Math.max(min, Math.min(max, NativePlanning.number(body, keyA, false))); bounds[1] = Math.max(min, Math.min(max, NativePlanning.number(body, keyB, false))); } catch (Exception ignored) {}
        // A pendingBounds on the same map restores both bounds and the active pin. One saved for
        // another map is ignored.
        int[] pin = {0}; JSONObject pending = body.optJSONObject("pendingBounds"); if (pending != null && mapId.equals(pending.optString("mapId"))) { bounds[0] = pending.optDouble("from", bounds[0]); bounds[1] = pending.optDouble("to", bounds[1]); pin[0] = pending.optInt("pin", 0); }
        // pin 0 edits bound A and pin 1 edits bound B. The two buttons switch the pin and record
        // it in pendingBounds.
        JSONObject saved = NativePlanning.obj("mapId", mapId, "from", bounds[0], "to", bounds[1], "pin", pin[0]); set("pendingBounds", saved); JSONArray markers = new JSONArray(); LinearLayout content = new LinearLayout(h.activity()); content.setOrientation(LinearLayout.VERTICAL); NativeFeatureUi content_ui = new NativeFeatureUi(h, content); TextView hint = content_ui.text("Pilih batas A, lalu B pada jalur sumber. Titik diproyeksikan ke satu jalur yang dipilih; tidak berpindah ke jalur lain."); content_ui.button("Tandai batas A", false, () -> { pin[0] = 0; NativeJson.put(saved, "pin", 0); hint.setText("Ketuk batas A pada jalur sumber."); }); content_ui.button("Tandai batas B", false, () -> { pin[0] = 1; NativeJson.put(saved, "pin", 1); hint.setText("Ketuk batas B pada jalur sumber."); }); Bitmap map = BitmapFactory.decodeFile(NativeMaps.thumbnail(h.store().context(), selected).getAbsolutePath()); if (map == null) throw new IllegalArgumentException("Gambar peta belum tersedia.");
        // Writes the current bounds into pendingBounds and replaces the markers with the sliced
        // stretch converted back to PDF space, so the map shows the selected part.
        Runnable refresh = () -> { NativeJson.put(saved, "from", bounds[0]); NativeJson.put(saved, "to", bounds[1]); NativeJson.put(saved, "pin", pin[0]); while (markers.length() > 0) markers.remove(0); JSONArray selectedLine = NativePlanning.sliceRoute(polyline, bounds[0], bounds[1]); double[] inverse = NativeGeoPdf.values(source.optJSONObject("registration").optJSONArray("projectedToPdf")); for (int i = 0; i < selectedLine.length(); i++) markers.put(NativeGeoPdf.numbers(NativeGeoPdf.transform(inverse, NativeGeoPdf.values(selectedLine.optJSONArray(i))))); viewInvalidate(content); };
        refresh.run();
        // A tap is projected onto the chosen polyline, rounded to centimetres and clamped. For
        // example, 350.456 becomes 350.46 and, with a 300 m limit, 300. The pin then moves to B,
        // so two taps set A then B.
        NativeMapView mapView = new NativeMapView(h.activity(), map, source, NativeRouteEdits.visibleRoutes(h.store(), mapId), markers, true, click -> { if (!NativeGeoPdf.inside(source, click)) { hint.setText("Ketuk jalur dalam bingkai peta utama."); return; } JSONObject nearest = NativePlanning.projectOnRoute(polyline, NativeGeoPdf.transform(NativeGeoPdf.values(source.optJSONObject("registration").optJSONArray("pdfToProjected")), click)); double measured = Math.round(nearest.optDouble("measureM") * 100) / 100.0; bounds[pin[0]] = Math.max(min, Math.min(max, measured)); hint.setText("Batas A " + number(bounds[0]) + " m · B " + number(bounds[1]) + " m\nJarak ketukan ke jalur " + number(nearest.optDouble("distanceM")) + " m"); pin[0] = 1; refresh.run(); });
        // Negative discards pendingBounds; back or an outside tap only refreshes and keeps it. The
        // decoded bitmap is recycled when the dialog goes away.
        mapView.usePdf(NativeMaps.file(h.store().context(), selected)); mapView.setContentDescription("Peta GeoPDF untuk menandai batas pekerjaan pada jalur tersimpan"); content.addView(mapView, new LinearLayout.LayoutParams(-1, ui.dp(340))); ScrollView scroll = new ScrollView(h.activity()); scroll.addView(content); android.app.AlertDialog[] dialogRef = new android.app.AlertDialog[1]; android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(h.activity()).setTitle(physical ? "Batas hasil pekerjaan" : "Batas area rencana").setView(scroll).setPositiveButton("Gunakan batas ini", null).setNegativeButton("Batal", (ignored, button) -> { body.remove("pendingBounds"); h.refresh(); }).create(); dialogRef[0] = dialog; mapDialog = dialog; dialog.setOnCancelListener(ignored -> h.refresh()); dialog.setOnDismissListener(ignored -> { if (!map.isRecycled()) map.recycle(); if (mapDialog == dialog) mapDialog = null; });
        // The bounds must differ by at least 0.01 m and are stored in ascending order, so A = 250
        // and B = 120 save as 120 and 250.
        dialog.setOnShowListener(ignored -> dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> attempt(() -> { if (Math.abs(bounds[1] - bounds[0]) < .01) throw new IllegalArgumentException("Pilih dua batas yang berbeda."); set(keyA, Math.min(bounds[0], bounds[1])); set(keyB, Math.max(bounds[0], bounds[1])); body.remove("pendingBounds"); dialog.dismiss(); h.refresh(); }))); dialog.show();
        });
    }

    /**
     * Lists the quarry maps whose CRS matches the road map. When there are none, it shows a
     * message instead of an empty dialog.
     */
    private void chooseQuarryMap() {
        attempt(() -> {
            // The context is checked before the list is built.
            QuarryContext context = quarryContext(); requireQuarryContext(context); JSONArray maps = compatibleQuarryMaps(context.plan());
            if (maps.length() == 0) { h.message("Belum ada peta quarry dengan sistem koordinat yang sesuai. Impor GeoPDF pada lokasi kerja ini terlebih dahulu."); return; }
            LinearLayout content = new LinearLayout(h.activity()); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(ui.dp(12), ui.dp(4), ui.dp(12), ui.dp(12)); ScrollView scroll = new ScrollView(h.activity()); scroll.addView(content); android.app.AlertDialog[] dialogRef = new android.app.AlertDialog[1]; android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(h.activity()).setTitle("Pilih peta sumber material").setView(scroll).setNegativeButton("Batal", null).create(); dialogRef[0] = dialog; mapDialog = dialog; NativeFeatureUi choices = new NativeFeatureUi(h, content); choices.note("Peta quarry boleh berbeda dari peta pekerjaan, dengan sistem koordinat yang sama."); for (int i = 0; i < maps.length(); i++) quarryMapCard(choices, context, maps.optJSONObject(i), dialog); dialog.setOnDismissListener(ignored -> { if (mapDialog == dialog) mapDialog = null; }); dialog.show();
        });
    }

    /**
     * Offers saved quarries whose own CRS and whose map's CRS both equal the road map's CRS.
     * Choosing one copies its id, name, map, point and mark time into body and drops any pending
     * quarry.
     */
    private void chooseQuarry() {
        attempt(() -> {
            QuarryContext context = quarryContext(); requireQuarryContext(context); String crs = checkedPlanMap(context.plan(), context.roadMap()).optJSONObject("source").optString("crs"); JSONArray quarries = NativePlanning.quarries(context.plan().store(), context.plan().site());
            ArrayList<JSONObject> usable = new ArrayList<>(); ArrayList<String> labels = new ArrayList<>();
            // Entries without quarry data or whose map is missing are skipped, so the labels match
            // the usable list by index.
            for (int i = 0; i < quarries.length(); i++) { JSONObject item = quarries.optJSONObject(i), quarry = item.optJSONObject("quarry"), map = NativeMaps.get(context.plan().store(), context.plan().site(), item.optString("mapId")); if (quarry == null || map == null || !crs.equals(quarry.optString("crs")) || !crs.equals(map.optJSONObject("source").optString("crs"))) continue; usable.add(item); labels.add(quarry.optString("name") + " · " + quarry.optJSONObject("source").optString("fileName")); }
            if (usable.isEmpty()) { h.message("Belum ada quarry tersimpan dengan koordinat yang sesuai. Tandai titik quarry pada peta sumber material."); return; }
            // The chosen quarry's recorded source must equal the current evidence of its map's
            // PDF. A quarry marked on an earlier version of the file is refused.
            android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(h.activity()).setTitle("Pilih quarry sumber material").setItems(labels.toArray(new String[0]), (parent, which) -> attempt(() -> { requireQuarryContext(context); JSONObject selected = usable.get(which), quarry = selected.optJSONObject("quarry"), map = checkedPlanMap(context.plan(), selected.optString("mapId")); if (!NativeJson.canonical(quarry.optJSONObject("source")).equals(NativeJson.canonical(NativePlanning.sourceEvidence(map.optJSONObject("source"))))) throw new IllegalStateException("Quarry tersimpan berbeda dari sumber PDF. Tandai kembali pada peta asli."); body.remove("pendingQuarry"); body.remove("quarry"); set("quarryId", selected.optString("id")); set("quarryName", quarry.optString("name")); set("quarryMapId", selected.optString("mapId")); set("quarryPdfPoint", selected.optJSONArray("pdfPoint")); set("quarryMarkedAt", quarry.optString("markedAt")); context.plan().owner().refresh(); })).setNegativeButton("Kembali", null).create(); mapDialog = dialog; dialog.setOnDismissListener(ignored -> { if (mapDialog == dialog) mapDialog = null; }); dialog.show();
        });
    }

    /**
     * The plan can be picked only for an unsaved record without a PIC assignment source. Otherwise
     * the plan follows the source record and the button just explains that.
     */
    private void planPicker() {
        ui.fieldHelp("Rencana & versi", !saved && body.optString("sourceAssignmentId").isBlank() ? NativeFieldHelp.Need.REQUIRED : NativeFieldHelp.Need.FIXED);
        JSONObject plan = NativePlanning.referencePlan(h.store(), h.site(), body, saved ? body : null);
        ui.helpButton(plan == null ? "Pilih rencana & versi" : (!saved && body.optString("sourceAssignmentId").isBlank() ? "Ganti rencana · " : "Rencana · ") + planLabel(plan), false, () -> {
            // choosePlan is reachable only under the same condition that marks the field required.
            if (!saved && body.optString("sourceAssignmentId").isBlank()) { choosePlan(); return; }
            h.message("Versi rencana mengikuti catatan atau penugasan sumber yang dipilih.");
        }, "Rencana & versi", !saved && body.optString("sourceAssignmentId").isBlank() ? NativeFieldHelp.Need.REQUIRED : NativeFieldHelp.Need.FIXED);
        if (plan != null) {
            ui.text("Area jalur " + number(plan.optDouble("startM")) + "–" + number(plan.optDouble("endM")) + " m · panjang " + number(plan.optDouble("lengthM")) + " m");
            // For retase, the haul zone of the plan is shown. attempt keeps a failure here from
            // aborting the whole form render.
            if (kind.equals("retase")) attempt(() -> { JSONObject zone = NativePlanning.haulZone(plan); ui.text("Quarry: " + zone.optJSONObject("quarry").optString("name") + "\nZona " + zone.optInt("zoneIndex") + " · jarak lurus " + number(zone.optDouble("distanceM")) + " m ke titik tengah area. Jarak ini bukan jarak jalan angkut."); });
        }
    }

    /**
     * Lists the plan versions available on the device, marking those with a server-accepted
     * reference.
     */
    private void choosePlan() {
        attempt(() -> {
            JSONArray choices = NativePlanning.planChoices(h.store(), h.site());
            ArrayList<JSONObject> plans = new ArrayList<>(); ArrayList<String> labels = new ArrayList<>();
            for (int i = 0; i < choices.length(); i++) { JSONObject choice = choices.optJSONObject(i); JSONObject plan = choice.optJSONObject("plan"); plans.add(choice); labels.add(planLabel(plan) + (choice.optJSONObject("sharedReference") == null ? "" : " · acuan diterima server")); }
            if (plans.isEmpty()) { h.message("Belum ada rencana di perangkat ini. Ambil acuan site dari server atau minta PIC menyiapkan rencana."); return; }
            // After selecting, a physical record's start bound moves to the plan's startM and toM
            // is cleared, since bounds from another plan would not apply.
            AlertDialog dialog = new AlertDialog.Builder(h.activity()).setTitle("Pilih versi rencana yang sebenarnya").setItems(labels.toArray(new String[0]), (parent, which) -> attempt(() -> { JSONObject choice = plans.get(which); JSONObject plan = choice.optJSONObject("plan"); NativePlanning.selectPlan(h.store(), h.site(), body, choice); if (kind.equals("physical")) { set("fromM", String.valueOf(plan.optDouble("startM"))); set("toM", ""); } h.refresh(); })).setNegativeButton("Kembali", null).show();
            h.assistantSourceDialog(dialog, "Rencana", false);
        });
    }

    /**
     * Physical records mark their completed stretch on the plan route or type both bounds, and may
     * attach a device location.
     */
    private void physicalForm() {
        ui.helpButton(body.has("pendingBounds") ? "Lanjutkan batas hasil di peta" : "Tandai batas hasil di peta", false, this::boundsOnMap, "Batas hasil pada peta", NativeFieldHelp.Need.CONDITIONAL);
        ui.section("Hasil pekerjaan", "Isi bagian jalur yang selesai dikerjakan. Bagian yang bertumpuk dihitung sekali.");
        ui.number("Batas awal hasil pekerjaan pada jalur (m)", body.optString("fromM"), value -> set("fromM", value));
        ui.number("Batas akhir hasil pekerjaan pada jalur (m)", body.optString("toM"), value -> set("toM", value));
        // The returned location arrives in onLocation under the key "planning:geoFix".
        ui.helpButton("Ambil lokasi perangkat (opsional)", false, () -> h.requestLocation("planning:geoFix"), "Lokasi perangkat (opsional)", NativeFieldHelp.Need.OPTIONAL);
        JSONObject fix = body.optJSONObject("geoFix");
        if (fix != null) {
            ui.text("Lokasi pencatatan: " + fix.optString("latitude") + ", " + fix.optString("longitude") + " · akurasi " + fix.optString("accuracyM") + " m\n" + fix.optString("capturedAt") + "\nLokasi ini tidak mengganti titik quarry atau batas jalur rencana.");
            ui.button("Hapus lokasi dari isian", false, () -> { body.remove("geoFix"); h.refresh(); });
        }
    }

    /**
     * Shows the unit picker button with the assigned units' codes.
     */
    private void assignmentForm() {
        ui.fieldHelp("Unit yang ditugaskan", NativeFieldHelp.Need.CONDITIONAL);
        JSONArray ids = body.optJSONArray("unitIds");
        int count = ids == null ? 0 : ids.length();
        // The button label lists at most three unit codes.
        ArrayList<String> codes = new ArrayList<>();
        for (int i = 0; ids != null && i < ids.length() && codes.size() < 3; i++) {
            JSONObject unit = NativeWork.resolveUnit(h.store(), h.site(), ids.optString(i), body, saved ? body : null);
            codes.add(unit == null ? "Acuan unit belum tersedia" : unit.optJSONObject("body").optString("code"));
        }
        // With five units A, B, C, D, E, the label reads "Ganti unit tugas · A, B, C, … (5)".
        String label = count == 0 ? "Pilih unit tugas" : "Ganti unit tugas · " + String.join(", ", codes) + (count > 3 ? ", …" : "") + " (" + count + ")";
        ui.helpButton(label, false, this::chooseUnits, "Unit yang ditugaskan", NativeFieldHelp.Need.CONDITIONAL);
        ui.note("Pilih unit yang benar-benar ditugaskan. Jadwal rencana tidak otomatis menjadi laporan kerja.");
    }

    /**
     * Multi-select picker for assigned units, working on a snapshot of host, store, body, account,
     * site, job desk and form route that every action re-checks.
     */
    private void chooseUnits() {
        // Captured so later checks can tell whether the screen or form changed while the dialog
        // was open.
        NativeFeatureHost owner = h; NativeStore store = owner.store(); JSONObject form = body;
        String account = h.accountId(), site = h.site(), jobDesk = h.jobDesk(), openedRoute = formRoute;
        // Throws when anything captured differs from the current state or the activity is ending,
        // so a dialog left open across a form reload cannot write into the new form.
        Runnable stillCurrent = () -> {
            requireFormContext();
            if (h != owner || h.store() != store || body != form || !formRoute.equals(openedRoute) || !h.accountId().equals(account) || !NativeAccountStorage.activeAccountId(store.context()).equals(account) || !h.site().equals(site) || !h.jobDesk().equals(jobDesk) || h.activity().isFinishing() || h.activity().isDestroyed())
                throw new IllegalStateException("Isian, akun atau lokasi berubah. Buka pilihan unit kembali.");
        };
        // Checked once before building the list.
        stillCurrent.run();
        JSONArray choices = NativeWork.unitChoices(store, site, form);
        // Insertion order is kept, so the saved unitIds follow the order units were picked.
        Set<String> selected = new LinkedHashSet<>(); Set<String> listed = new HashSet<>();
        JSONArray current = form.optJSONArray("unitIds");
        for (int i = 0; current != null && i < current.length(); i++) selected.add(current.optString(i));
        for (int i = 0; i < choices.length(); i++) listed.add(choices.optJSONObject(i).optString("id"));
        // Units already assigned stay in the list even after they were hidden from the unit list.
        for (String unitId : selected) {
            if (!listed.contains(unitId) && NativeUnitDeletion.hidden(store, site, unitId)) {
                JSONObject unit = store.get(unitId);
                if (unit != null && site.equals(unit.optString("site")) && unit.optString("kind").equals("unit") && unit.optString("status").equals("saved")) { choices.put(unit); listed.add(unitId); }
            }
        }
        ArrayList<JSONObject> units = new ArrayList<>(); ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < choices.length(); i++) {
            JSONObject unit = choices.optJSONObject(i);
            if (unit.optString("status").equals("saved")) { units.add(unit); labels.add(unit.optJSONObject("body").optString("code") + " · " + unit.optJSONObject("body").optString("type") + (NativeUnitDeletion.hidden(store, site, unit.optString("id")) ? " · dihapus dari daftar" : "")); }
        }
        boolean[] checked = new boolean[units.size()];
        for (int i = 0; i < units.size(); i++) checked[i] = selected.contains(units.get(i).optString("id"));
        AlertDialog dialog = new AlertDialog.Builder(h.activity()).setTitle("Unit yang ditugaskan").setMultiChoiceItems(labels.toArray(new String[0]), checked, (d, which, isChecked) -> attempt(() -> {
            stillCurrent.run();
            String unitId = units.get(which).optString("id");
            // Checking a hidden unit is undone on screen and then reported through attempt, so it
            // never enters the selection.
            if (isChecked && NativeUnitDeletion.hidden(store, site, unitId)) { ((AlertDialog) d).getListView().setItemChecked(which, false); throw new IllegalArgumentException("Unit sudah dihapus. Tampilkan kembali dari Data unit sebelum menambahkannya ke tugas."); }
            if (isChecked) selected.add(unitId); else selected.remove(unitId);
        })).setPositiveButton("Gunakan", (d, which) -> attempt(() -> {
            stillCurrent.run();
            // New records may not keep hidden units; saved records may keep units that were hidden
            // later.
            if (!saved) for (String unitId : selected) if (NativeUnitDeletion.hidden(store, site, unitId)) throw new IllegalArgumentException("Lepas centang unit yang dihapus, atau tampilkan kembali unit asal dari Data unit.");
            // selectUnit runs on the copy, so a failure partway through leaves body unchanged.
            JSONObject copy = NativeJson.copy(form);
            NativeJson.put(copy, "unitIds", new JSONArray(selected));
            for (JSONObject unit : units) if (selected.contains(unit.optString("id"))) NativeWork.selectUnit(store, site, copy, unit);
            set("unitIds", copy.optJSONArray("unitIds"));
            if (copy.has("sharedReferenceProofs")) set("sharedReferenceProofs", copy.optJSONArray("sharedReferenceProofs"));
            h.refresh();
        })).setNegativeButton("Batal", null).show();
        h.assistantSourceDialog(dialog, "unit", true);
    }

    /**
     * Retase fields: one hauling unit, trip count, material, and an optional measured quantity
     * with its unit and basis.
     */
    private void retaseForm() {
        ui.fieldHelp("Unit pengangkut", saved ? NativeFieldHelp.Need.FIXED : NativeFieldHelp.Need.REQUIRED);
        // No unit is resolved while unitId is blank.
        JSONObject unit = body.optString("unitId").isBlank() ? null : NativeWork.resolveUnit(h.store(), h.site(), body.optString("unitId"), body, saved ? body : null);
        ui.helpButton(unit == null ? "Pilih unit pengangkut" : (saved ? "Unit · " : "Ganti unit · ") + unit.optJSONObject("body").optString("code"), false, () -> {
            if (saved) { h.message("Unit catatan tersimpan tetap dipertahankan."); return; }
            chooseUnit();
        }, "Unit pengangkut", saved ? NativeFieldHelp.Need.FIXED : NativeFieldHelp.Need.REQUIRED);
        ui.number("Jumlah rit (perjalanan utuh)", body.optString("rit"), value -> set("rit", value));
        ui.input("Material", body.optString("material"), false, value -> set("material", value));
        ui.section("Jumlah material (bila diukur)", "Isi hanya bila ada hasil ukur atau tiket. Rit tidak otomatis diubah menjadi ton atau m³.");
        ui.number("Kuantitas terukur (opsional)", body.optString("quantity"), value -> set("quantity", value));
        // The empty first option lets the quantity unit stay unset.
        ui.choice("Satuan kuantitas", List.of("", "m³", "ton", "kg"), body.optString("unit"), value -> set("unit", value));
        ui.input("Dasar ukur / referensi tiket (opsional)", body.optString("measurement"), false, value -> set("measurement", value));
    }

    /**
     * For new retase records, lets the user base the record on a PIC assignment accepted by the
     * server. Saved records only show the source id.
     */
    private void assignmentSource() {
        String sourceId = body.optString("sourceAssignmentId");
        // Saved records keep their source, date and plan version, so no picker is offered.
        if (saved) { if (!sourceId.isBlank()) ui.text("Penugasan sumber: " + sourceId + " · versi dan tanggal dipertahankan."); return; }
        ui.fieldHelp("Penugasan PIC", NativeFieldHelp.Need.OPTIONAL);
        ui.helpButton(sourceId.isBlank() ? "Gunakan penugasan PIC (bila tersedia)" : "Penugasan PIC terpilih · " + body.optString("date"), false, () -> attempt(() -> {
            JSONArray assigned = NativeOperationalSources.listAssigned(h.store(), h.site(), "assignment");
            if (assigned.length() == 0) { h.message("Unduh penugasan dari Acuan pekerjaan terlebih dahulu."); return; }
            ArrayList<String> labels = new ArrayList<>();
            for (int i = 0; i < assigned.length(); i++) { JSONObject task = assigned.optJSONObject(i).optJSONObject("record").optJSONObject("body"); labels.add(task.optString("date") + " · " + task.optString("workType") + " · " + task.optJSONArray("unitIds").length() + " unit"); }
            new AlertDialog.Builder(h.activity()).setTitle("Penugasan yang diterima server").setItems(labels.toArray(new String[0]), (d, which) -> attempt(() -> {
                JSONObject source = assigned.optJSONObject(which);
                JSONObject task = source.optJSONObject("record").optJSONObject("body");
                // Built on a copy, so a failure in the selection leaves body unchanged.
                JSONObject copy = NativeJson.copy(body);
                NativeOperationalSources.select(h.store(), h.site(), copy, source);
                NativeJson.put(copy, "sourceAssignmentId", source.optString("id"));
                for (String key : List.of("date", "planId", "planVersion")) NativeJson.put(copy, key, task.opt(key));
                NativeJson.put(copy, "planSnapshot", NativeJson.copy(task.optJSONObject("planSnapshot")));
                JSONArray unitIds = task.optJSONArray("unitIds");
                boolean listed = false;
                for (int i = 0; i < unitIds.length(); i++) listed |= copy.optString("unitId").equals(unitIds.optString(i));
                // Keep the chosen unit only if the assignment includes it; a single assigned unit is taken over.
                if (!listed) { if (unitIds.length() == 1) NativeJson.put(copy, "unitId", unitIds.optString(0)); else copy.remove("unitId"); }
                // Reference preservation and plan resolution run on the copy before it replaces
                // body.
                NativeWork.preserveReferences(h.store(), h.site(), copy, null);
                NativePlanning.referencePlan(h.store(), h.site(), copy, null);
                // body is reassigned rather than edited, so dialogs opened on the old object, such
                // as chooseUnits, fail their identity check.
                body = copy;
                h.refresh();
            })).setNegativeButton("Kembali", null).show();
        }), "Penugasan PIC", NativeFieldHelp.Need.OPTIONAL);
    }

    /**
     * Single-choice unit picker for retase. Only units with status "saved" are offered, and a
     * linked assignment limits the choices to its own units.
     */
    private void chooseUnit() {
        JSONArray choices = NativeWork.unitChoices(h.store(), h.site(), body);
        JSONObject proof = NativeOperationalSources.proof(body, "assignment", body.optString("sourceAssignmentId"));
        // A selected PIC assignment limits the choices to its own units.
        if (proof != null) {
            try {
                JSONArray assignedIds = NativeOperationalSources.verifyStoredProof(h.store(), h.site(), proof).optJSONObject("record").optJSONObject("body").optJSONArray("unitIds");
                choices = new JSONArray();
                for (int i = 0; assignedIds != null && i < assignedIds.length(); i++) { JSONObject unit = NativeOperationalSources.unit(h.store(), h.site(), body, assignedIds.optString(i)); if (unit != null) choices.put(unit); }
            } catch (Exception e) { h.message(e.getMessage()); return; }
        }
        // Drafts and other non-saved unit records are filtered out here.
        ArrayList<JSONObject> units = new ArrayList<>(); ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < choices.length(); i++) {
            JSONObject unit = choices.optJSONObject(i);
            if (unit.optString("status").equals("saved")) { units.add(unit); labels.add(unit.optJSONObject("body").optString("code") + " · " + unit.optJSONObject("body").optString("type")); }
        }
        if (units.isEmpty()) { h.message("Belum ada unit di perangkat ini. Ambil acuan site dari server terlebih dahulu."); return; }
        // selectUnit writes its references into body directly, and unitId is then set through set.
        AlertDialog dialog = new AlertDialog.Builder(h.activity()).setTitle("Pilih unit pengangkut").setItems(labels.toArray(new String[0]), (d, which) -> attempt(() -> { JSONObject unit = units.get(which); NativeWork.selectUnit(h.store(), h.site(), body, unit); set("unitId", unit.optString("id")); h.refresh(); })).setNegativeButton("Kembali", null).show();
        h.assistantSourceDialog(dialog, "unit", false);
    }

    /**
     * Shows the photo count, an add button while fewer than two are attached, and each photo with
     * a remove button. Photos arrive through onPhoto with the "planning:<field>" key.
     */
    private void photos(String field, String label) {
        JSONArray photos = body.optJSONArray(field); ui.attachment(label, (photos == null ? 0 : photos.length()) + " dari maksimal 2 foto", NativeFieldHelp.Need.OPTIONAL); if (photos == null || photos.length() < 2) ui.button("Tambah " + (field.equals("quarryPhotos") ? "foto quarry" : "foto dokumentasi"), false, () -> h.requestPhoto("planning:" + field));
        // Each remove button captures its index at render time. refresh then rebuilds the list, so
        // indices stay correct after a removal.
        if (photos != null) for (int i = 0; i < photos.length(); i++) { JSONObject photo = photos.optJSONObject(i); photo(photo); int index = i; ui.button("Hapus dari isian: " + photo.optString("name", "Foto " + (i + 1)), false, () -> { photos.remove(index); h.refresh(); }); }
    }

    /**
     * Shows one evidence photo, or a notice when it is invalid or fails to decode.
     */
    private void photo(JSONObject photo) {
        try {
            if (!NativeEvidence.valid(photo)) { ui.text("Foto asli tidak tersedia atau berubah. Periksa bukti sebelum menyimpan."); return; }
            // Decoded at full size without sampling; the bitmap is recycled when the image
            // detaches.
            Bitmap bitmap = BitmapFactory.decodeFile(NativeEvidence.file(h.activity(), photo).getAbsolutePath());
            if (bitmap != null) { ImageView image = new ImageView(h.activity()); image.setImageBitmap(bitmap); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setBackground(NativeUiTheme.glass(h.activity(), 18, true)); image.setClipToOutline(true); image.setContentDescription("Foto dokumentasi tersimpan " + photo.optString("name")); ui.body.addView(image, new LinearLayout.LayoutParams(-1, ui.dp(240))); image.addOnAttachStateChangeListener(new android.view.View.OnAttachStateChangeListener() { @Override public void onViewAttachedToWindow(android.view.View view) {} @Override public void onViewDetachedFromWindow(android.view.View view) { image.setImageDrawable(null); if (!bitmap.isRecycled()) bitmap.recycle(); } }); }
        } catch (Exception ignored) { ui.text("Foto asli belum dapat ditampilkan."); }
    }

    /**
     * Saves the form as a draft or final record. It returns false without any message when the
     * assistant may not write, and false with a message on any failure.
     */
    private boolean commit(boolean draft, Runnable done) {
        // This gate comes before every other check.
        if (!h.assistantMayWrite()) return false;
        try {
            requireFormContext(); registeredRecorder();
            if (h.mapImporting()) throw new IllegalStateException("Tunggu impor peta selesai sebelum menyimpan rencana.");
            // Only the first final save of a new record requires its units to still be visible.
            // Drafts and edits of saved records may keep hidden units.
            if (!draft && !saved) {
                String unitId = body.optString("unitId"); if (!unitId.isBlank()) NativeUnitDeletion.requireVisible(h.store(), h.site(), unitId);
                JSONArray units = body.optJSONArray("unitIds"); for (int i = 0; units != null && i < units.length(); i++) NativeUnitDeletion.requireVisible(h.store(), h.site(), units.optString(i));
            }
            // A final save with an unfinished route drawing is refused; a draft may keep it.
            if (!draft && body.has("pendingRoute")) throw new IllegalStateException("Selesaikan atau batalkan gambar jalur sebelum menyimpan rencana. Simpan draf untuk melanjutkan nanti.");
            // A draft of a saved record becomes a working copy. The stored record stays active,
            // the form stays open, and the new working revision is kept for later saves.
            if (draft && saved) { workingRevision = NativePlanning.saveWorking(h.store(), h.site(), recordId, revision, workingRevision, body, reason); markClean(); h.message("Perubahan sementara tersimpan; catatan asli tetap aktif."); if (done != null) done.run(); return true; }
            // Other saves go through NativePlanning.save with the loaded revision and working
            // revision.
            String savedId = NativePlanning.save(h.store(), h.site(), kind, recordId, revision, body, draft, reason, workingRevision);
            // Clearing formRoute closes the form, so dirty is false and the next new or edit route
            // reloads from storage.
            markClean(); formRoute = ""; h.message(draft ? "Draf tersimpan." : kind.equals("plan") ? "Rencana tersimpan sebagai versi acuan. Catatan versi sebelumnya tetap utuh." : "Catatan tersimpan lokal.");
            if (done != null) done.run(); else h.complete("planning:detail:" + savedId); return true;
        } catch (Exception e) { if (error != null) error.setText(e.getMessage()); h.message(e.getMessage() == null ? "Catatan belum tersimpan." : e.getMessage()); return false; }
    }

    /**
     * Shows one record with its actions. Plans get edit and delete, per-kind add buttons and their
     * version list; other kinds get edit and cancel. History and list links are shown for every
     * record.
     */
    private void detail(String id) {
        JSONObject record = NativePlanning.get(h.store(), h.site(), id); if (record == null) throw new IllegalArgumentException("Catatan tidak tersedia pada site ini.");
        // A plan hidden from the device list is shown as removed and gets no edit, delete or add
        // actions, but its data and history stay visible.
        JSONObject b = record.optJSONObject("body"); boolean plan = record.optString("kind").equals("plan"), removedPlan = plan && NativePlanDeletion.hidden(h.store(), h.site(), id); ui.title(label(record), (removedPlan ? "Dihapus dari daftar perangkat" : status(record)) + " · revisi " + record.optInt("revision")); if (plan && record.optString("status").equals("saved")) NativePlanSummaryView.render(ui, b); if (removedPlan) ui.text("Rencana sudah dihapus dari daftar perangkat. Riwayat, foto, dan laporan lama tetap tersimpan. Data server belum berubah.");
        if (plan && !removedPlan && !record.optString("status").equals("void") && can("planning:edit:" + id)) {
            editActions(record);
            ui.helpButton("Hapus rencana", false, () -> deletePlan(record), "Hapus rencana", NativeFieldHelp.Need.CONDITIONAL);
        }
        details(record.optString("kind"), b); if (!plan && !record.optString("status").equals("void")) editActions(record);
        // For saved plans, the add buttons use the plan's current version, and each stored version
        // is listed as a link.
        if (plan && record.optString("status").equals("saved")) { int version = b.optInt("version"); ui.button("Lihat progres versi " + version, true, () -> h.open("planning:progress:" + id + ":" + version)); if (!removedPlan) for (String item : List.of("physical", "assignment", "retase")) if (can("planning:new:" + item + ":" + id + ":" + version)) ui.button("Tambah " + title(item).toLowerCase(Locale.ROOT), false, () -> h.open("planning:new:" + item + ":" + id + ":" + version)); JSONArray versions = NativePlanning.versions(h.store(), h.site(), id); for (int i = 0; i < versions.length(); i++) { JSONObject version_record = versions.optJSONObject(i); int item_version = version_record.optInt("version"); ui.card("Rencana versi " + item_version, number(version_record.optDouble("lengthM")) + " m · " + version_record.optString("startDate") + "–" + version_record.optString("endDate"), () -> h.open("planning:version:" + id + ":" + item_version)); } }
        // Only saved non-plan records can be voided, and only with edit permission.
        if (!plan && record.optString("status").equals("saved") && can("planning:edit:" + id)) ui.button("Batalkan catatan", false, () -> cancel(record)); ui.button("Riwayat perubahan", false, () -> h.open("planning:history:" + id)); ui.button("Daftar " + title(record.optString("kind")).toLowerCase(Locale.ROOT), false, () -> h.open("planning:list:" + record.optString("kind")));
    }

    /**
     * The main edit button continues a draft, continues a working copy, or starts an edit,
     * depending on what exists.
     */
    private void editActions(JSONObject record) {
        String id = record.optString("id");
        if (can("planning:edit:" + id)) {
            ui.button(record.optString("status").equals("draft") ? "Lanjutkan draf" : NativePlanning.working(h.store(), h.site(), id) != null ? "Lanjutkan perubahan" : "Edit catatan", true, () -> h.open("planning:edit:" + id));
            // The discard action reads the working copy again when confirmed and passes both the
            // record revision and the working revision to discardWorking.
            if (NativePlanning.working(h.store(), h.site(), id) != null) ui.button("Buang perubahan sementara", false, () -> new android.app.AlertDialog.Builder(h.activity()).setTitle("Buang perubahan sementara?").setMessage("Catatan tersimpan tetap dipertahankan.").setPositiveButton("Buang perubahan", (ignored, button) -> attempt(() -> { JSONObject pending = NativePlanning.working(h.store(), h.site(), id); NativePlanning.discardWorking(h.store(), h.site(), id, record.optInt("revision"), pending.optInt("revision")); h.refresh(); })).setNegativeButton("Kembali", null).show());
        }
    }

    /**
     * Confirms, then hides the plan from the device list. The revision read now is passed as the
     * expected revision.
     */
    private void deletePlan(JSONObject plan) {
        NativeFeatureHost owner = h; NativeStore store = owner.store(); String site = owner.site(); String id = plan.optString("id"); int expected = plan.optInt("revision");
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(owner.activity())
                .setTitle("Hapus rencana?")
                .setMessage("Rencana dihapus dari daftar pada perangkat ini. Riwayat, foto, dan laporan lama tetap tersimpan.\n\nBelum mengubah data di server.")
                .setPositiveButton("Hapus rencana", (ignored, button) -> attempt(() -> {
                    // Rechecks at confirm time that the host, store and site are unchanged, edit
                    // permission still holds and the activity is alive.
                    if (h != owner || h.store() != store || !site.equals(h.site()) || !can("planning:edit:" + id) || owner.activity().isFinishing() || owner.activity().isDestroyed()) throw new IllegalArgumentException("Akun atau lokasi berubah. Buka rencana kembali.");
                    // Clearing formRoute afterwards prevents a form for the deleted plan from
                    // being resumed.
                    NativePlanDeletion.removeFromList(store, site, id, expected);
                    formRoute = "";
                    owner.message("Rencana dihapus dari daftar perangkat.");
                    owner.complete("planning:list:plan");
                }))
                .setNegativeButton("Batal", null).create(); deleteDialog = dialog; dialog.setOnDismissListener(ignored -> { if (deleteDialog == dialog) deleteDialog = null; }); dialog.show();
    }

    /**
     * The page index is stored 0-based and shown 1-based, so pageIndex 0 shows as page 1.
     */
    private void sourceDetails(JSONObject source, JSONObject quarry) {
        String message = source.optString("fileName") + "\nHalaman " + (source.optInt("pageIndex") + 1) + " · " + source.optString("crs") + "\nSHA-256: " + source.optString("sha256");
        if (quarry != null) message += "\n\nQuarry: " + quarry.optString("name") + "\nDitandai: " + quarry.optString("markedAt") + "\nKoordinat: " + quarry.optJSONArray("point");
        new android.app.AlertDialog.Builder(h.activity()).setTitle("Rincian sumber peta").setMessage(message).setPositiveButton("Tutup", null).show();
    }

    /**
     * Read-only rendering of a record body, used by detail, version and history.
     */
    private void details(String item, JSONObject b) {
        if (item.equals("plan")) {
            JSONObject geometry = b.optJSONObject("routeGeometry"), quarry = b.optJSONObject("quarry"); ui.text("Area pada jalur: " + b.optString("startM") + "–" + b.optString("endM") + " m\nPanjang: " + number(b.optDouble("lengthM", 0)) + " m\nPeriode: " + b.optString("startDate") + " sampai " + b.optString("endDate")); if (geometry != null) { JSONObject evidence = geometry.optJSONObject("source"); ui.text(geometry.optString("label")); ui.button("Rincian sumber peta", false, () -> sourceDetails(evidence, quarry)); } if (quarry != null) ui.text("Quarry: " + quarry.optString("name")); NativeQuarryDistanceView.render(ui, b, geometry != null && quarry != null); NativePlanScheduleView.render(ui, b, scheduleState, false);
        } else {
            // A linked plan snapshot appears as a card that opens that version only when the user
            // may open it.
            ui.text("Tanggal: " + b.optString("date") + "\nVersi rencana: " + b.optInt("planVersion") + " · " + b.optString("workType")); JSONObject snapshot = b.optJSONObject("planSnapshot"); if (snapshot != null) ui.card(planLabel(snapshot), "Acuan rencana tersimpan tidak berubah ketika rencana direvisi.", link("planning:version:" + b.optString("planId") + ":" + b.optInt("planVersion")));
            if (item.equals("physical")) ui.text("Rentang pada jalur: " + b.optString("fromM") + "–" + b.optString("toM") + " m\nPanjang catatan: " + number(b.optDouble("lengthM", 0)) + " m");
            else if (item.equals("retase")) {
                ui.text("Unit: " + b.optString("unitCode") + "\nMaterial: " + b.optString("material") + "\nJumlah: " + b.optString("rit") + " rit" + (b.optString("quantity").isEmpty() ? "\nKuantitas terukur belum dicatat." : "\nKuantitas terukur: " + b.optString("quantity") + " " + b.optString("unit") + "\nDasar ukur: " + b.optString("measurement")));
                JSONObject zone = b.optJSONObject("haulZoneSnapshot");
                // Shows the haul zone saved with the record, not a value recomputed from the
                // current plan.
                if (zone != null) ui.text("Zona " + zone.optInt("zoneIndex") + " · jarak lurus " + number(zone.optDouble("distanceM")) + " m\nQuarry: " + zone.optJSONObject("quarry").optString("name") + "\nTujuan: titik tengah area " + number(zone.optDouble("chainageM")) + " m\nPembagian zona 100 m; batas atas termasuk zona sebelumnya.");
            }
            else { JSONArray ids = b.optJSONArray("unitIds"); ui.text("Unit ditugaskan: " + (ids == null ? 0 : ids.length())); if (ids != null) for (int i = 0; i < ids.length(); i++) { JSONObject unit = NativeWork.resolveUnit(h.store(), h.site(), ids.optString(i), NativeJson.copy(b), b); ui.text(unit == null ? "Acuan unit tidak tersedia" : unit.optJSONObject("body").optString("code")); } }
        }
        if (!b.optString("person").isEmpty()) ui.text("Pencatat: " + b.optString("person")); if (!b.optString("note").isEmpty()) ui.text("Catatan: " + b.optString("note")); for (String field : List.of("photos", "quarryPhotos")) { JSONArray photos = b.optJSONArray(field); if (photos != null && photos.length() > 0) { ui.text((field.equals("photos") ? "Foto dokumentasi" : "Foto quarry") + ": " + photos.length() + " berkas tersimpan"); for (int i = 0; i < photos.length(); i++) photo(photos.optJSONObject(i)); } }
    }

    /**
     * Shows a stored plan version and its progress link. Add buttons are offered only while the
     * plan is still listed and the user may create that kind.
     */
    private void version(String id, int version) { JSONObject plan = NativePlanning.planVersion(h.store(), h.site(), id, version); if (plan == null) throw new IllegalArgumentException("Versi rencana tidak tersedia."); ui.title("Acuan rencana versi " + version, "Salinan asli rencana yang disimpan"); NativePlanSummaryView.render(ui, plan); details("plan", plan); if (NativePlanDeletion.hidden(h.store(), h.site(), id)) ui.text("Rencana sudah dihapus dari daftar perangkat. Versi ini tetap tersedia sebagai riwayat."); ui.button("Progres pada versi ini", true, () -> h.open("planning:progress:" + id + ":" + version)); if (!NativePlanDeletion.hidden(h.store(), h.site(), id)) for (String item : List.of("physical", "assignment", "retase")) if (can("planning:new:" + item + ":" + id + ":" + version)) ui.button("Tambah " + title(item).toLowerCase(Locale.ROOT) + " pada versi ini", false, () -> h.open("planning:new:" + item + ":" + id + ":" + version)); }

    /**
     * Shows cumulative target and recorded progress up to today, a card per scheduled week, and
     * the physical records of this plan version.
     */
    private void progress(String id, int version) {
        JSONObject plan = NativePlanning.planVersion(h.store(), h.site(), id, version); if (plan == null) throw new IllegalArgumentException("Versi rencana tidak tersedia.");
        String today = NativeRules.today(); JSONObject total = NativePlanning.progress(h.store(), h.site(), plan, today); ui.title("Progres pekerjaan", planLabel(plan) + " · per " + today); NativePlanSummaryView.render(ui, plan); ui.text("Target area: " + number(plan.optDouble("lengthM")) + " m\nTarget sampai hari ini: " + number(total.optDouble("plannedM")) + " m\n" + (total.isNull("actualPercent") ? "Belum ada bukti progres tersimpan untuk versi ini." : "Rentang fisik tercatat: " + number(total.optDouble("actualM")) + " m · " + number(total.optDouble("actualPercent")) + "%")); ui.text("Tumpang tindih dihitung sekali. Laporan versi lain, draf dan catatan dibatalkan tidak dihitung. Angka ini berdasarkan catatan lokal; bukan persetujuan hasil lapangan."); if (total.has("completionDate")) ui.text("Cakupan tercatat lengkap pada " + total.optString("completionDate") + " · selisih selesai " + total.optInt("completedLateDays") + " hari sesudah akhir rencana."); else if (!total.isNull("overdueDays")) ui.text("Lewat akhir jadwal " + total.optInt("overdueDays") + " hari berdasarkan bukti yang tersedia.");
        LocalDate start = LocalDate.parse(plan.optString("startDate")), finish = LocalDate.parse(plan.optString("endDate"));
        // Week i ends at start + 7i + 6 days, capped at the plan's end. With a 16-day plan and
        // three weekly entries, the ends are days 7, 14 and 16. Dates after today are marked
        // upcoming; ISO date strings compare correctly as text.
        for (int i = 0; i < plan.optJSONArray("weekly").length(); i++) { LocalDate weekFinish = start.plusDays(i * 7L + 6); if (weekFinish.isAfter(finish)) weekFinish = finish; String date = weekFinish.toString(); JSONObject weekly = NativePlanning.progress(h.store(), h.site(), plan, date); ui.card("Minggu " + (i + 1) + " · sampai " + date, "Target kumulatif " + number(weekly.optDouble("plannedM")) + " m" + (date.compareTo(today) > 0 ? "\nJadwal mendatang" : weekly.isNull("actualPercent") ? "\nBelum ada bukti tercatat" : "\nProgres kumulatif tercatat " + number(weekly.optDouble("actualM")) + " m"), null); }
        // Only physical records with this plan id and exact version are listed.
        JSONArray records = NativePlanning.list(h.store(), h.site(), "physical"); for (int i = 0; i < records.length(); i++) { JSONObject record = records.optJSONObject(i), b = record.optJSONObject("body"); if (b.optString("planId").equals(id) && b.optInt("planVersion") == version) ui.card(label(record), status(record), () -> h.open("planning:detail:" + record.optString("id"))); }
        if (!NativePlanDeletion.hidden(h.store(), h.site(), id) && can("planning:new:physical:" + id + ":" + version)) ui.button("Tambah progres pada versi " + version, true, () -> h.open("planning:new:physical:" + id + ":" + version));
    }

    /**
     * Each event shows the snapshot from before the change: a snapshot at revision 2 is titled
     * "before revision 3". A missing reason is shown as a draft change.
     */
    private void history(String id) { ui.title("Riwayat perubahan", "Versi sebelumnya beserta alasan disimpan utuh."); JSONArray history = NativePlanning.history(h.store(), h.site(), id); if (history.length() == 0) ui.text("Belum ada perubahan tersimpan."); for (int i = 0; i < history.length(); i++) { JSONObject event = history.optJSONObject(i), snapshot = event.optJSONObject("snapshot"); ui.card("Sebelum revisi " + (snapshot.optInt("revision") + 1), event.optString("changedAt") + "\nAlasan: " + event.optString("reason", "Perubahan draf"), null); details(snapshot.optString("kind"), snapshot.optJSONObject("body")); } }

    /**
     * Requests a reason and voids the record against the revision shown, so a record changed
     * meanwhile can be refused by voidRecord.
     */
    private void cancel(JSONObject record) {
        EditText reasonInput = new EditText(h.activity()); NativeUiTheme.styleInput(reasonInput); reasonInput.setHint("Alasan pembatalan"); new android.app.AlertDialog.Builder(h.activity()).setTitle("Batalkan catatan ini?").setMessage("Catatan dan riwayat tetap disimpan. Catatan dibatalkan tidak dihitung sebagai progres, tugas, atau rit.").setView(NativeFieldHelp.wrap(h.activity(), "Alasan pembatalan", NativeFieldHelp.Need.REQUIRED, reasonInput)).setPositiveButton("Batalkan catatan", (dialog, which) -> attempt(() -> { NativePlanning.voidRecord(h.store(), h.site(), record.optString("id"), record.optInt("revision"), reasonInput.getText().toString()); h.refresh(); })).setNegativeButton("Kembali", null).show();
    }

    /**
     * Lists the tasks for dailyDate and plans scheduled but not yet assigned. A plan card opens a
     * new assignment when allowed, otherwise its version when allowed, and otherwise nothing.
     */
    private void daily() { ui.title("Pekerjaan harian", NativeSites.label(h.store(), h.site())); ui.date("Tanggal pekerjaan", dailyDate, true, value -> dailyDate = value); JSONObject agenda = NativePlanning.daily(h.store(), h.site(), dailyDate); JSONArray tasks = agenda.optJSONArray("tasks"); if (tasks.length() == 0) ui.text("Belum ada tugas yang ditetapkan untuk tanggal ini."); for (int i = 0; i < tasks.length(); i++) { JSONObject view = tasks.optJSONObject(i), task = view.optJSONObject("task"); ui.card(label(task), "Unit terhubung: " + task.optJSONObject("body").optJSONArray("unitIds").length() + " · sumber aktivitas unit: " + view.optJSONArray("activityIds").length() + "\nSatu aktivitas unit tetap satu catatan walaupun unit masuk beberapa tugas.", () -> h.open("planning:detail:" + task.optString("id"))); } JSONArray suggestions = agenda.optJSONArray("suggestions"); if (suggestions.length() > 0) ui.text("Rencana dalam jadwal berikut belum menjadi penugasan:"); for (int i = 0; i < suggestions.length(); i++) { JSONObject suggestion = suggestions.optJSONObject(i), b = suggestion.optJSONObject("body"); ui.card(planLabel(b), "Jadwal rencana " + b.optString("startDate") + " sampai " + b.optString("endDate"), can("planning:new:assignment:" + b.optString("id") + ":" + b.optInt("version")) ? () -> h.open("planning:new:assignment:" + b.optString("id") + ":" + b.optInt("version")) : link("planning:version:" + b.optString("id") + ":" + b.optInt("version"))); } if (can("planning:new:assignment")) ui.button("Tambah tugas", true, () -> h.open("planning:new:assignment")); }

    /**
     * Overlays only the bound route when one resolves, otherwise every visible route of the map.
     */
    private JSONArray planningRouteOverlay(String mapId) {
        JSONObject route = planRoute(h.store(), mapId, body.optString("routeId"));
        return route == null ? NativeRouteEdits.visibleRoutes(h.store(), mapId) : new JSONArray().put(route);
    }

    /**
     * Adds a non-sampled map preview with the plan's route overlay. It does nothing when the
     * thumbnail cannot be decoded, and recycles the bitmap when the view detaches.
     */
    private void showMap(JSONObject map, JSONArray markers, boolean zoomable, NativeMapView.Tap click, int heightDp) {
        Bitmap bitmap = BitmapFactory.decodeFile(NativeMaps.thumbnail(h.store().context(), map).getAbsolutePath());
        if (bitmap == null) return;
        NativeMapView mapView = new NativeMapView(h.activity(), bitmap, map.optJSONObject("source"), planningRouteOverlay(map.optString("id")), markers == null ? new JSONArray() : markers, zoomable, click); mapView.usePdf(NativeMaps.file(h.store().context(), map)); ui.body.addView(mapView, new LinearLayout.LayoutParams(-1, ui.dp(heightDp))); mapView.addOnAttachStateChangeListener(new android.view.View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(android.view.View view) {}
            @Override public void onViewDetachedFromWindow(android.view.View view) { if (!bitmap.isRecycled()) bitmap.recycle(); }
        });
    }

    /**
     * Returns false to let navigation continue when nothing is unsaved. Otherwise it asks the user
     * and returns true; continueNavigation runs only after a successful draft save or an explicit
     * discard.
     */
    @Override public boolean beforeLeave(Runnable continueNavigation) {
        if (!dirty()) return false; new android.app.AlertDialog.Builder(h.activity()).setTitle("Isian belum disimpan").setMessage("Simpan agar isian dapat dilanjutkan nanti.").setPositiveButton(saved ? "Simpan sementara" : "Simpan draf", (dialog, which) -> commit(true, () -> { formRoute = ""; continueNavigation.run(); })).setNeutralButton("Buang isian ini", (dialog, which) -> { formRoute = ""; continueNavigation.run(); }).setNegativeButton("Lanjut mengisi", null).show(); return true;
    }

    /**
     * Writes the whole form, including baseline and baselineReason, so dirty gives the same answer
     * after the activity is recreated.
     */
    @Override public void saveState(Bundle out) {
        out.putString("planning_form_instance", formInstance);
        out.putString("planning_import_instance", importingFormInstance); out.putString("planning_import_map_before", importingMapBefore);
        out.putString("planning_schedule_edit_key", scheduleState.editKey);
        out.putString("planning_schedule_edit_mode", scheduleState.editMode);
        out.putString("planning_schedule_edit_value", scheduleState.editValue);
        out.putString("planning_schedule_mode", scheduleState.mode);
        out.putInt("planning_schedule_page", scheduleState.page);
        out.putString("planning_form_route", formRoute); out.putString("planning_form_site", formSite); out.putString("planning_form_job", formJobDesk); out.putString("planning_kind", kind); out.putString("planning_id", recordId); out.putString("planning_body", body.toString()); out.putString("planning_reason", reason); out.putString("planning_baseline", baseline); out.putString("planning_baseline_reason", baselineReason); out.putInt("planning_revision", revision); out.putInt("planning_working_revision", workingRevision); out.putBoolean("planning_saved", saved); out.putString("planning_daily_date", dailyDate);
    }

    /**
     * Restores the form saved by saveState; a null bundle leaves the current state.
     */
    @Override public void restoreState(Bundle in) {
        if (in == null) return;
        formInstance = in.getString("planning_form_instance", java.util.UUID.randomUUID().toString());
        importingFormInstance = in.getString("planning_import_instance", ""); importingMapBefore = in.getString("planning_import_map_before", "");
        scheduleState.editKey = in.getString("planning_schedule_edit_key", "");
        scheduleState.editMode = in.getString("planning_schedule_edit_mode", "");
        scheduleState.editValue = in.getString("planning_schedule_edit_value", "");
        scheduleState.mode = in.getString("planning_schedule_mode", "month");
        // Unknown schedule modes fall back to the month view.
        if (!List.of("month", "week", "day").contains(scheduleState.mode)) scheduleState.mode = "month";
        scheduleState.page = in.getInt("planning_schedule_page", 0);
        // An edit mode outside the three known modes clears the whole pending schedule edit.
        if (!List.of("month", "week", "day").contains(scheduleState.editMode)) { scheduleState.editKey = ""; scheduleState.editMode = ""; scheduleState.editValue = ""; }
        // Site and job desk fall back to the bundle's general "site" and "jobDesk" keys when the
        // form-specific keys are missing.
        formRoute = in.getString("planning_form_route", ""); formSite = in.getString("planning_form_site", in.getString("site", "")); formJobDesk = in.getString("planning_form_job", in.getString("jobDesk", ""));
        kind = in.getString("planning_kind", ""); recordId = in.getString("planning_id", ""); reason = in.getString("planning_reason", ""); baseline = in.getString("planning_baseline", ""); baselineReason = in.getString("planning_baseline_reason", ""); revision = in.getInt("planning_revision"); workingRevision = in.getInt("planning_working_revision"); saved = in.getBoolean("planning_saved"); dailyDate = in.getString("planning_daily_date", NativeRules.today());
        // An unparseable body resets to empty and closes the form, so dirty stays false instead of
        // comparing against a lost body.
        try { body = new JSONObject(in.getString("planning_body", "{}")); } catch (Exception ignored) { body = new JSONObject(); formRoute = ""; }
    }

    /**
     * Accepts a photo only while a form is open in its original context, the evidence is valid,
     * the photo belongs to the form's site, and the key is "planning:photos" or
     * "planning:quarryPhotos".
     */
    @Override public void onPhoto(String field, JSONObject photo) {
        if (!formRoute.isEmpty() && formContextMatches() && NativeEvidence.valid(photo) && photo.optString("site").equals(formSite) && field.startsWith("planning:")) {
            String key = field.substring("planning:".length());
            if (List.of("photos", "quarryPhotos").contains(key)) {
                JSONArray photos = body.optJSONArray(key);
                // A missing array is created and attached through set before the photo is
                // appended.
                if (photos == null) { photos = new JSONArray(); set(key, photos); }
                photos.put(photo);
                if (h != null) h.refresh();
            }
        }
    }

    /**
     * Only physical forms in their original context accept a valid location, and only under the
     * "planning:geoFix" key.
     */
    @Override public void onLocation(String field, JSONObject location) {
        if (!formRoute.isEmpty() && formContextMatches() && NativeLocationCapture.valid(location) && field.equals("planning:geoFix") && kind.equals("physical")) { set("geoFix", location); if (h != null) h.refresh(); }
    }

    /**
     * Drops refresh callbacks and dismisses any open delete, schedule and map dialogs.
     */
    @Override public void close() {
        quarryDistanceRefresh = null;
        quarryPreviewRefresh = null;
        // The field is cleared before dismiss, so the dismiss listener's still-current check finds
        // nothing to clear.
        if (deleteDialog != null) { android.app.AlertDialog open = deleteDialog; deleteDialog = null; open.dismiss(); }
        NativePlanScheduleView.close(scheduleState);
        // Same ordering as for deleteDialog.
        if (mapDialog != null) { android.app.AlertDialog open = mapDialog; mapDialog = null; open.dismiss(); }
    }
}
