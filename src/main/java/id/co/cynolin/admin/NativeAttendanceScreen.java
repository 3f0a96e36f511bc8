/*
 * Runs the whole attendance feature: render() splits the route "attendance:<target>:<id>" and
 * draws the home, clock-in/out, correction, shift, roster, sync, review and recap screens through
 * NativeFeatureUi. Form input collects in the values JSON and commit() stores it through
 * NativeAttendance, which keeps records and a send queue on the device. Server reads and roster
 * downloads run one at a time on a single background thread through async(), which first calls
 * bootstrap() for project access when needed and drops any result whose generation, route, site or
 * context changed meanwhile. Fields keep state across render passes and are saved to and restored
 * from a Bundle.
 */
package id.co.cynolin.admin;

import static id.co.cynolin.admin.NativeAttendance.need;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Seluruh alur absensi native dan antrean lokalnya. */
final class NativeAttendanceScreen implements NativeFeatureScreen {
    /**
     * A unit of background work run against the store; its returned JSON goes to the success
     * callback, while a thrown exception's message is shown to the user instead.
     */
    private interface Operation { JSONObject run(NativeStore store) throws Exception; }
    /**
     * One worker thread serializes all background jobs; together with the busy flag this means at
     * most one job is in flight, and close() stops it.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    /**
     * Bitmaps decoded for the screen now shown; they are recycled at the start of the next render
     * and on close so earlier screens' images release memory.
     */
    private final ArrayList<Bitmap> images = new ArrayList<>();
    private NativeFeatureHost host;
    private NativeFeatureUi ui;
    private NativeAttendance local;
    /**
     * route is the full current route; formRoute is the route values was loaded for, so redrawing
     * the same form keeps typed input and a different route triggers a fresh loadForm; site is the
     * site all other state belongs to.
     */
    private String route = "", site = "", formRoute = "";
    /**
     * values is the form under edit. remoteList, remoteHead and remoteCapabilities are server
     * reads that are only shown while readContext still equals context().
     */
    private JSONObject values = new JSONObject(), remoteList, remoteHead, remoteCapabilities;
    /**
     * rosterPreview is a fetched worker directory not yet stored; rosterLocal is a stored roster
     * reference being chosen from. Both count only while rosterContext equals context().
     */
    private JSONObject rosterPreview, rosterLocal;
    /**
     * baseline is the canonical form plus "|" plus reason taken when the form loaded; beforeLeave
     * compares against it to spot unsaved edits. sourceId is the record the form edits, blank for
     * a new one.
     */
    private String baseline = "", sourceId = "", project = "", readContext = "";
    /**
     * workerCode, workerName and workerJobDesk carry the worker last picked from the roster or
     * last clocked in into the next form that is not a clock-in; day and toDay bound the server
     * read range.
     */
    private String workerCode = "", workerName = "", day = NativeRules.today(), toDay = NativeRules.today();
    private String reason = "";
    private String rosterContext = "", rosterReturnRoute = "";
    private String rosterDay = NativeRules.today(), rosterChoice = "";
    private String workerJobDesk = "";
    /**
     * Revision of the source record being edited, sent with the save as the expected version; 0
     * marks a new record, which form() uses to make the shift date and worker editable and to skip
     * asking for a change reason.
     */
    private int expected;
    /**
     * selfieOpenedAt is when the form loaded, passed to the freshness check so a selfie taken for
     * another form can be refused. generation rises whenever project, site, route, mode or session
     * changes, letting late background results see they are stale.
     */
    private long selfieOpenedAt, generation;
    /**
     * busy is true while a background job runs and blocks both new jobs and leaving the screen;
     * closed is set by close() and makes every later async call and callback do nothing.
     */
    private boolean busy, closed, formDetailsExpanded, timeExpanded, attendanceMoreExpanded;
    /**
     * openingRoster is true only while transferForm navigates, so beforeLeave lets that move
     * between the form and the roster through without the unsaved-input dialog.
     */
    private boolean rosterServerExpanded, rosterHistoryExpanded, openingRoster;
    /**
     * Starts from a pattern test on a fixed string, so the starting value is the same on every
     * run; connection() shows the toggle only when the same test passes.
     */
    private boolean qaMode = "id.co.example.admin.nativeapp".matches(".*\\.qa[a-z]");

    /**
     * Routes any exception from a button action, including the IllegalArgumentException thrown by
     * failed need() checks, to ui.error so the message is shown instead of the click handler
     * failing.
     */
    private void attempt(Runnable action) {
        try { action.run(); } catch (Exception error) { ui.error(error); }
    }

    /**
     * Missing keys read as "", so unset form fields compare and display as empty text.
     */
    private String field(String key) { return values.optString(key, ""); }
    private void set(String key, Object value) { NativeJson.put(values, key, value); }
    /**
     * Binds a text input to one key of values; every change is written straight into the form
     * JSON, which is what later renders and the unsaved check read.
     */
    private void input(String key, String label, boolean multiline) {
        ui.input(label, field(key), multiline, value -> set(key, value));
    }

    /**
     * openingRoster must be reset in finally: if host.open throws, a flag left true would let the
     * next real leave skip the unsaved-input dialog.
     */
    private void transferForm(String returnRoute) {
        openingRoster = true;
        try { host.open(returnRoute); }
        finally { openingRoster = false; }
    }

    /** Tanpa shift sumber memakai tanggal yang diberikan; dengan shift sumber memakai tanggal kerjanya. */
    static String rosterEntryDate(JSONObject source, String today) {
        // The given date is checked first even when a source is passed. With a source, it must be
        // a shift whose body holds a valid workDate, else need() throws; so a clock-in linked to a
        // shift on another day is dated by that shift rather than by today.
        need(NativeRules.validDate(today), "Tanggal kerja belum sah.");
        if (source == null) return today;
        JSONObject body = source.optJSONObject("body");
        need(source.optString("kind").equals("shift")
                        && body != null && NativeRules.validDate(body.optString("workDate", "")),
                "Tanggal shift sumber belum sah.");
        return body.optString("workDate", "");
    }

    /**
     * A shift form uses its own workDate; a clock-in form uses the linked local shift's date or
     * today. If a shift id is stored but the record is gone, this throws rather than quietly
     * falling back to today.
     */
    private String rosterFormDate() {
        if (formRoute.equals("attendance:shift-edit")) return field("workDate");
        String localShiftId = field("localShiftId");
        JSONObject source = localShiftId.isBlank() ? null : local.get(site, localShiftId);
        need(localShiftId.isBlank() || source != null,
                "Shift sumber tidak tersedia. Pilih ulang shift atau lanjut tanpa shift.");
        return rosterEntryDate(source, NativeRules.today());
    }

    /**
     * Drops every server read and roster choice; called whenever any part of the context changes
     * so data read under another account, project, mode or date range is never shown.
     */
    private void clearRemote() {
        remoteList = null; remoteHead = null; remoteCapabilities = null; readContext = "";
        rosterPreview = null; rosterLocal = null; rosterContext = ""; rosterChoice = "";
    }
    /**
     * Joins site, project, account, both job desks, worker, assignment, manager flag, QA mode and
     * the three dates with "|"; a change in any of them gives a different key. bootstrap compares
     * this key because the office permission key itself changes once project access is checked.
     */
    private String selectionContext() {
        return site + "|" + project + "|" + host.accountId() + "|" + host.jobDesk()
                + "|" + host.authorizationJobDesk()
                + "|" + host.workerId() + "|" + host.assignmentId()
                + "|" + host.manager() + "|" + qaMode + "|" + day + "|" + toDay + "|" + rosterDay;
    }
    /**
     * Full key for checking stored reads: the office permission context followed by the selection
     * context.
     */
    private String context() { return host.office().permissionContextKey() + "|" + selectionContext(); }
    /**
     * Managers always pass; otherwise the job desk must be pic, admin or leadership, and a null
     * job desk fails. Because && binds tighter than ||, the null check only matters when manager
     * is false.
     */
    static boolean teamAttendance(String jobDesk, boolean manager) {
        return manager || jobDesk != null && Set.of("pic", "admin", "leadership").contains(jobDesk);
    }
    /**
     * Same as teamAttendance without leadership, so leadership can read team recaps but cannot
     * approve entries, edit shifts or pick roster workers.
     */
    static boolean manageAttendance(String jobDesk, boolean manager) {
        return manager || jobDesk != null && Set.of("pic", "admin").contains(jobDesk);
    }
    /**
     * Needs a signed-in account and checks the authorization job desk from the host, not the job
     * desk written in the form.
     */
    private boolean canReadTeam() {
        return !host.accountId().isBlank() && teamAttendance(
                host.authorizationJobDesk(), host.manager());
    }
    private boolean canManageAttendance() {
        return !host.accountId().isBlank() && manageAttendance(
                host.authorizationJobDesk(), host.manager());
    }

    /**
     * Frees every bitmap shown on the previous screen and empties the list; skipping recycled ones
     * keeps a second call harmless.
     */
    private void recycle() {
        for (Bitmap bitmap : images) if (!bitmap.isRecycled()) bitmap.recycle();
        images.clear();
    }

    /**
     * Recycles images and rebuilds host, ui and local on every call, then compares project, site
     * and route with the stored ones; each change bumps generation and clears server data, and a
     * site change also forgets the picked worker and the loaded form.
     */
    @Override public void render(NativeFeatureHost nextHost, LinearLayout root, String nextRoute) {
        recycle();
        host = nextHost;
        ui = new NativeFeatureUi(nextHost, root);
        local = new NativeAttendance(nextHost.store());
        // Only a non-blank host project replaces the selection, so a project chosen by hand in
        // connection() survives while the host has none.
        if (!nextHost.projectId().isBlank() && !nextHost.projectId().equals(project)) {
            project = nextHost.projectId(); clearRemote(); generation++;
        }
        if (!site.equals(nextHost.site())) {
            site = nextHost.site(); workerCode = ""; workerName = nextHost.person();
            workerJobDesk = "";
            formRoute = ""; rosterReturnRoute = "";
            clearRemote(); generation++;
        }
        if (!route.equals(nextRoute)) { route = nextRoute; generation++; }
        // Server data read under another account, project or date range is dropped before anything
        // is drawn.
        if (!readContext.isEmpty() && !readContext.equals(context())) clearRemote();
        if (!rosterContext.isEmpty() && !rosterContext.equals(context())) clearRemote();
        if (busy) ui.text("Sedang memeriksa layanan. Data lokal tetap tersimpan…");
        // The -1 limit keeps trailing empty parts: "attendance:out:" gives ["attendance", "out",
        // ""], so the source id is "". A route with no colon has one part and falls to home.
        String[] parts = route.split(":", -1);
        String target = parts.length > 1 ? parts[1] : "home";
        switch (target) {
            case "in": case "out": case "correct": case "shift-edit":
                // loadForm runs only when the form for this route is not already loaded, so the
                // redraw after each input keeps what was typed.
                if (!formRoute.equals(route)) loadForm(target, parts.length > 2 ? parts[2] : "");
                form(target); break;
            case "history": history(parts.length > 2 ? parts[2] : ""); break;
            case "detail": detail(parts.length > 2 ? parts[2] : ""); break;
            case "shifts": shifts(); break;
            case "sync": sync(); break;
            case "review": server(false); break;
            case "recap": server(true); break;
            case "workers": roster(); break;
            default: home(); break;
        }
    }

    /**
     * Matches the record's workerCode against the account's trimmed code ignoring case; a blank
     * account code or a null body never counts as own.
     */
    private boolean own(JSONObject body) {
        return body != null && !host.workerCode().isBlank() && body.optString("workerCode")
                .equalsIgnoreCase(host.workerCode().trim());
    }

    /**
     * Keeps every record for team readers and only the caller's own records for others; null
     * entries are skipped.
     */
    private JSONArray visible(JSONArray records) {
        JSONArray result = new JSONArray();
        for (int index = 0; index < records.length(); index++) {
            JSONObject record = records.optJSONObject(index);
            if (record != null && (canReadTeam()
                    || own(record.optJSONObject("body")))) result.put(record);
        }
        return result;
    }

    /**
     * Clock-in and clock-out need a full, approved profile: account, worker, assignment, project,
     * worker code, name and authorization job desk must all be non-blank.
     */
    private void requireAccount() {
        need(!host.accountId().isBlank() && !host.workerId().isBlank()
                && !host.assignmentId().isBlank() && !host.projectId().isBlank()
                && !host.workerCode().isBlank() && !host.person().isBlank()
                && !host.authorizationJobDesk().isBlank(),
                "Lengkapi profil dan tunggu penempatan disahkan pengelola sebelum absen.");
    }

    /**
     * A null record fails too, so a missing or foreign source gives the same ownership message.
     */
    private void requireVisible(JSONObject record) {
        need(record != null && (canReadTeam() || own(record.optJSONObject("body"))),
                "Catatan absensi ini bukan milik akun Anda.");
    }

    /**
     * Draws today's counts, clock-out shortcuts for the caller's open entries, sync and extra menu
     * buttons, then one card per visible stored entry.
     */
    private void home() {
        ui.title("Absensi", NativeSites.label(host.store(), site) + " · WITA");
        ui.note("Gunakan selfie baru saat masuk dan pulang. Saat tanpa internet, catatan tetap disimpan di perangkat.");
        JSONArray entries = visible(local.list(site, "entry"));
        // Counts only visible entries dated today; an entry with a null clockOutAt is open, any
        // other is closed. This local closed hides the field of the same name.
        int today = 0, open = 0, closed = 0;
        for (int index = 0; index < entries.length(); index++) {
            JSONObject body = entries.optJSONObject(index).optJSONObject("body");
            if (body.optString("workDate").equals(NativeRules.today())) {
                today++; if (body.isNull("clockOutAt")) open++; else closed++;
            }
        }
        ui.card("Hari ini", today + " catatan - " + open + " belum pulang - "
                + closed + " sudah pulang", null);
        // Checking the profile before opening shows the reason right away instead of failing
        // inside loadForm on the next render.
        ui.button("Absen masuk", true, () -> attempt(() -> {
            requireAccount(); host.open("attendance:in");
        }));
        // Unlike the counts above, this lists every open entry owned by the caller whatever its
        // work date, each linking to its own clock-out route.
        int please = 0;
        for (int index = 0; index < entries.length(); index++) {
            JSONObject record = entries.optJSONObject(index);
            JSONObject body = record.optJSONObject("body");
            if (body.isNull("clockOutAt") && own(body)) {
                please++;
                ui.card("Absen pulang - " + body.optString("workerName"),
                        body.optString("workerCode") + " - masuk " + time(
                                body.optString("clockInAt", "")),
                        () -> host.open("attendance:out:" + record.optString("id")));
            }
        }
        if (please == 0) ui.text("Belum ada absen masuk Anda yang perlu dicatat pulang.");
        ui.button("Kirim / periksa pengiriman", false,
                () -> host.open("attendance:sync"));
        // Toggles the extra menu and redraws; the flag is saved in saveState so the menu stays
        // open after recreation.
        ui.button(attendanceMoreExpanded ? "Tutup pilihan lainnya" : "Lainnya", false, () -> {
            attendanceMoreExpanded = !attendanceMoreExpanded;
            host.refresh();
        });
        if (attendanceMoreExpanded) {
            ui.button("Jadwal shift", false,
                    () -> host.open("attendance:shifts"));
            if (canManageAttendance()) {
                ui.button("Persetujuan PIC", false,
                        () -> host.open("attendance:review"));
                // Clearing the return route makes the roster choice start a fresh shift form
                // instead of returning into an open form.
                ui.button("Daftar pekerja untuk jadwal", false, () -> {
                    rosterReturnRoute = "";
                    host.open("attendance:workers");
                });
            }
            if (canReadTeam()) ui.button("Rekap absensi", false,
                    () -> host.open("attendance:recap"));
        }
        ui.section("Catatan absensi", "Tersimpan di perangkat ini.");
        if (entries.length() == 0) ui.note("Belum ada catatan absensi.");
        for (int index = 0; index < entries.length(); index++) {
            JSONObject record = entries.optJSONObject(index);
            JSONObject body = record.optJSONObject("body");
            ui.card(body.optString("workerName") + " · " + body.optString("workDate"),
                    body.optString("workerCode") + " · "
                            + (body.isNull("clockOutAt") ? "Belum pulang" : "Sudah pulang"),
                    () -> host.open("attendance:detail:" + record.optString("id")));
        }
    }

    /**
     * Resets per-form state, then loads and checks the source before building values. Clock-in
     * takes identity from the account profile; other kinds start from the last picked worker and
     * are then overwritten by the source body. baseline is taken last, so an untouched form counts
     * as unchanged.
     */
    private void loadForm(String kind, String sourceId) {
        formRoute = route; this.sourceId = sourceId; expected = 0; reason = "";
        selfieOpenedAt = System.currentTimeMillis();
        formDetailsExpanded = false; timeExpanded = false;
        JSONObject source = sourceId.isBlank() ? null : local.get(site, sourceId);
        if (!sourceId.isBlank() && source == null)
            throw new IllegalArgumentException("Sumber absensi tidak ada pada site ini.");
        if (source != null) requireVisible(source);
        // For a correction without a source, own(null) is false, so only a manager passes here and
        // is then stopped by the entry check further down.
        if (kind.equals("correct")) need(host.manager() || own(source.optJSONObject("body")),
                "Koreksi hanya untuk absensi akun sendiri atau pengelola perusahaan.");
        if (kind.equals("in") || kind.equals("out")) requireAccount();
        if (kind.equals("shift-edit"))
            need(canManageAttendance(), "Jadwal shift memerlukan PIC atau Admin yang disahkan.");
        values = NativeAttendance.obj("workerCode", kind.equals("in") ? host.workerCode() : workerCode,
                "workerName", kind.equals("in") ? host.person() : workerName,
                "jobDesk", kind.equals("in") ? host.authorizationJobDesk() : workerJobDesk,
                "workDate", NativeRules.today(), "notes", "",
                "photos", new JSONArray(), "localShiftId", "");
        // Editing a shift copies its body and revision. A new shift gets blank fields, overnight
        // false, breakMinutes "0" as text for the number input (commit turns it into an int) and
        // the Asia/Makassar zone.
        if (kind.equals("shift-edit")) {
            if (source != null) { values = NativeJson.copy(source.optJSONObject("body"));
                expected = source.optInt("revision"); }
            else {
                set("site", site); set("name", ""); set("startTime", ""); set("endTime", "");
                set("overnight", false); set("breakMinutes", "0");
                set("timeZone", "Asia/Makassar");
            }
        }
        // Clock-out and correction need an entry source. The form starts with an empty formPhotos
        // array and no formLocation, so a clock-out never reuses the earlier location or photo.
        if (kind.equals("out") || kind.equals("correct")) {
            need(source != null && source.optString("kind").equals("entry"), "Pilih sumber absensi yang sama.");
            expected = source.optInt("revision"); values = NativeJson.copy(source.optJSONObject("body"));
            set("formPhotos", new JSONArray()); values.remove("formLocation");
            // Splits stored instants into local date and HH:mm for editing; an open entry gets
            // today as its out date and a blank out time. timeFieldsChanged and utcOrOriginal
            // compare against these same splits.
            if (kind.equals("correct")) {
                set("inDate", datePart(field("clockInAt")));
                set("inTime", hourPart(field("clockInAt")));
                set("outDate", values.isNull("clockOutAt") ? NativeRules.today() : datePart(field("clockOutAt")));
                set("outTime", values.isNull("clockOutAt") ? "" : hourPart(field("clockOutAt")));
            }
        }
        baseline = NativeJson.canonical(values) + "|" + reason;
    }

    /**
     * Draws the form for one of four kinds from values; each control writes back into values and
     * the save button calls commit through attempt.
     */
    private void form(String kind) {
        ui.title(kind.equals("in") ? "Absen masuk" : kind.equals("out") ? "Absen pulang"
                : kind.equals("correct") ? "Ubah catatan absensi" : "Jadwal shift",
                NativeSites.label(host.store(), site) + " · WITA");
        if (kind.equals("in")) {
            ui.card("Karyawan", field("workerName") + " · " + field("workerCode") + "\n"
                    + NativeJobDesk.displayLabel(field("jobDesk")), null);
            ui.note("Identitas absensi mengikuti profil akun Anda.");
        } else if (kind.equals("shift-edit") && expected == 0) {
            ui.button("Pilih karyawan", false, () -> attempt(() -> {
                rosterReturnRoute = route; rosterDay = rosterFormDate();
                transferForm("attendance:workers");
            }));
            ui.card("Karyawan terpilih", field("workerName") + " · " + field("workerCode") + "\n"
                    + NativeJobDesk.displayLabel(field("jobDesk")), null);
        } else ui.card("Karyawan", field("workerName") + " · " + field("workerCode") + "\n"
                + field("workDate"), null);
        if (kind.equals("shift-edit")) {
            input("name", "Nama shift", false);
            // The start date can be set only on a new shift; an existing shift shows its date as
            // fixed text.
            if (expected == 0) ui.date("Tanggal mulai", field("workDate"), true,
                    value -> set("workDate", value));
            else ui.text("Tanggal shift: " + field("workDate"));
            input("startTime", "Jam mulai (HH:mm)", false);
            input("endTime", "Jam selesai (HH:mm)", false);
            ui.check("Selesai besok", values.optBoolean("overnight"),
                    checked -> set("overnight", checked));
            ui.number("Istirahat (menit)", field("breakMinutes"),
                    value -> set("breakMinutes", value));
        }
        if (kind.equals("out"))
            ui.note("Masuk: " + time(field("clockInAt")) + ". Jam pulang dicatat saat Anda menyimpan.");
        if (kind.equals("correct")) {
            ui.text("Masuk: " + time(field("clockInAt")) + "\nPulang: "
                    + (values.isNull("clockOutAt") ? "Belum tercatat"
                    : time(field("clockOutAt"))));
            input("notes", "Keterangan", true);
            ui.button(timeExpanded ? "Tutup perubahan jam" : "Ubah jam", false, () -> {
                timeExpanded = !timeExpanded; host.refresh();
            });
            if (timeExpanded) {
                ui.text("Jam asli tetap ada di riwayat.");
                ui.date("Tanggal masuk", field("inDate"), false,
                        value -> set("inDate", value));
                input("inTime", "Jam masuk (HH:mm)", false);
                ui.date("Tanggal pulang", field("outDate"), false,
                        value -> set("outDate", value));
                input("outTime", "Jam pulang (kosong bila belum pulang)", false);
            } else if (timeFieldsChanged()) ui.text("Jam baru belum disimpan: "
                    + field("inDate") + " " + field("inTime") + " → "
                    + (field("outTime").isBlank() ? "belum pulang"
                    : field("outDate") + " " + field("outTime")));
        }
        if (kind.equals("in") || kind.equals("out")) {
            // Clock-in allows 1 photo. Clock-out allows min(1, max(0, 2 − stored photos)): an
            // entry with 1 clock-in photo allows 1, an entry already holding 2 allows 0, and
            // photoControls then shows only the stored count.
            photoControls(kind.equals("in") ? "photos" : "formPhotos",
                    kind.equals("in") ? 1 : Math.min(1, Math.max(0,
                    2 - values.optJSONArray("photos").length())));
            ui.note("Selfie kamera depan wajib. Foto dikecilkan hingga 100 KB. Jam mengikuti perangkat.");
        }
        if (!kind.equals("correct")) {
            ui.button(formDetailsExpanded ? "Tutup pilihan tambahan"
                            : "Tambah keterangan / pilihan lain", false, () -> {
                        formDetailsExpanded = !formDetailsExpanded;
                        host.refresh();
                    });
            if (formDetailsExpanded) {
                input("notes", "Keterangan (opsional)", true);
                if (kind.equals("in")) shiftChoice();
                if (kind.equals("in") || kind.equals("out")) {
                    ui.button("Tambahkan lokasi perangkat", false,
                            () -> host.requestLocation("attendance:location"));
                    JSONObject location = values.optJSONObject("formLocation");
                    if (location != null) ui.text("Lokasi ditambahkan · akurasi "
                            + location.optString("accuracyM") + " m.");
                }
            } else {
                // With the extra options folded away, short lines still show that notes, a
                // location or a shift choice are set, so hidden input is not forgotten.
                if (!field("notes").isBlank()) ui.text("Keterangan sudah diisi.");
                if (values.optJSONObject("formLocation") != null) ui.text("Lokasi sudah ditambahkan.");
                if (kind.equals("in") && !field("localShiftId").isBlank()) {
                    JSONObject shift = local.get(site, field("localShiftId"));
                    ui.text(shift == null ? "Shift pilihan perlu diperiksa."
                            : "Shift: " + shift.optJSONObject("body").optString("name")
                            + " · " + shift.optJSONObject("body").optString("workDate"));
                }
            }
        }
        // A change reason is asked only when editing an existing record and never for clock-out;
        // it is part of the unsaved check together with values.
        if (expected > 0 && !kind.equals("out")) ui.input("Alasan perubahan", reason, true,
                value -> reason = value);
        String label = kind.equals("in") ? "Simpan absen masuk"
                : kind.equals("out") ? "Simpan absen pulang" : "Simpan";
        Runnable action = () -> attempt(() -> commit(kind));
        // The host may show the save button in its own action slot; if it does not, the button is
        // drawn inline.
        if (!host.primaryAction(label, action)) ui.button(label, true, action);
    }

    /**
     * Lists only shifts owned by the caller. Index 0, "no shift", maps to id "". A stored id that
     * is no longer listed is added with a warning label, so the choice is not silently replaced;
     * indexOf gives −1 for nothing found and Math.max turns that into 0.
     */
    private void shiftChoice() {
        JSONArray shifts = local.list(site, "shift");
        ArrayList<String> labels = new ArrayList<>(List.of("Tanpa shift terdaftar"));
        ArrayList<String> ids = new ArrayList<>(List.of(""));
        for (int index = 0; index < shifts.length(); index++) {
            JSONObject record = shifts.optJSONObject(index);
            JSONObject body = record.optJSONObject("body");
            if (!own(body)) continue;
            labels.add(body.optString("workerCode") + " · " + body.optString("name")
                    + " · " + body.optString("workDate") + " "
                    + body.optString("startTime") + "–" + body.optString("endTime"));
            ids.add(record.optString("id"));
        }
        String current = field("localShiftId");
        if (!current.isBlank() && !ids.contains(current)) {
            ids.add(current); labels.add("Shift sebelumnya · perlu diperiksa");
        }
        ui.choiceIndex("Pilih shift (opsional)", labels,
                Math.max(0, ids.indexOf(current)), index -> set("localShiftId", ids.get(index)));
    }

    /**
     * True when the in date or time differs from the stored clock-in. A blank out time counts as a
     * change only if a clock-out existed; otherwise it is a change if there was no clock-out yet
     * or its date or time differ.
     */
    private boolean timeFieldsChanged() {
        if (!field("inDate").equals(datePart(field("clockInAt")))
                || !field("inTime").equals(hourPart(field("clockInAt")))) return true;
        if (field("outTime").isBlank()) return !values.isNull("clockOutAt");
        return values.isNull("clockOutAt") || !field("outDate").equals(datePart(field("clockOutAt")))
                || !field("outTime").equals(hourPart(field("clockOutAt")));
    }

    /**
     * Checks are repeated at save time because the site, profile or rights may have changed after
     * the form loaded; then the record is written through NativeAttendance according to its kind.
     */
    private void commit(String kind) {
        need(site.equals(host.site()), "Lokasi berubah. Buka ulang sumber yang benar.");
        if (kind.equals("in") || kind.equals("out")) {
            requireAccount();
            need(field("workerCode").equalsIgnoreCase(host.workerCode())
                            && (!kind.equals("in") || field("workerName").equals(host.person())
                            && field("jobDesk").equals(host.authorizationJobDesk())),
                    "Identitas akun berubah. Buka ulang absensi.");
            requireSelfie(kind.equals("in") ? "photos" : "formPhotos");
        }
        if (kind.equals("shift-edit"))
            need(canManageAttendance(), "Jadwal shift memerlukan PIC atau Admin yang disahkan.");
        if (kind.equals("correct")) need(host.manager()
                || field("workerCode").equalsIgnoreCase(host.workerCode()),
                "Koreksi hanya untuk absensi akun sendiri atau pengelola perusahaan.");
        JSONObject saved;
        // breakMinutes must be 1 to 4 digits: "30" becomes 30, while "", "1.5" or "12345" are
        // refused. The clock-in defaults photos and localShiftId are removed so they are not saved
        // on the shift.
        if (kind.equals("shift-edit")) {
            JSONObject body = NativeJson.copy(values);
            NativeJson.put(body, "site", site);
            NativeJson.put(body, "timeZone", "Asia/Makassar");
            String breaks = body.optString("breakMinutes", "");
            need(breaks.matches("\\d{1,4}"), "Isi istirahat dalam menit bulat.");
            NativeJson.put(body, "breakMinutes", Integer.parseInt(breaks));
            body.remove("photos"); body.remove("localShiftId");
            saved = local.saveShift(body, sourceId, expected, reason);
        }
        else if (kind.equals("in")) { saved = local.clockIn(site, field("workerCode"), field("workerName"),
                field("jobDesk"), field("localShiftId"), values.optJSONArray("photos"),
                values.optJSONObject("formLocation"), field("notes"));
            // The saved worker is remembered so later forms that are not a clock-in start with the
            // same identity.
            workerCode = saved.optJSONObject("body").optString("workerCode");
            workerName = saved.optJSONObject("body").optString("workerName"); }
        else if (kind.equals("out")) saved = local.clockOut(site, sourceId, expected,
                values.optJSONArray("formPhotos"), values.optJSONObject("formLocation"), field("notes"));
        else saved = local.correctTime(site, sourceId, expected,
                utcOrOriginal(field("inDate"), field("inTime"), field("clockInAt")),
                utcOrOriginal(field("outDate"), field("outTime"),
                        values.isNull("clockOutAt") ? "" : field("clockOutAt")),
                field("notes"), reason);
        // Clearing formRoute and baseline means leaving after a save asks nothing and reopening
        // the route loads a fresh form.
        formRoute = ""; baseline = "";
        host.message("Tersimpan di perangkat. Antrean tetap tersedia sampai server mengonfirmasi.");
        // Saved shifts return to the shift list; entries open the detail page of the saved record.
        host.complete(saved.optString("kind").equals("shift") ? "attendance:shifts"
                : "attendance:detail:" + saved.optString("id"));
    }

    /**
     * Users without manage rights see only their own profile. For managers the screen shows the
     * roster stored on the device, the saved rosters to pick from, and a server refresh.
     */
    private void roster() {
        if (!canManageAttendance()) {
            ui.title("Profil pekerja", site);
            ui.text(host.person() + " - " + host.workerCode());
            ui.text("Nama dan jabatan mengikuti profil yang disahkan pengelola.");
            return;
        }
        ui.title("Pilih pekerja terdaftar", site);
        ui.text("Gunakan penempatan yang sudah disahkan pengelola.");
        // rosterDay is part of context(), so after a date change the loaded roster's context is
        // stamped again; without that, the roster just loaded would count as stale and be hidden.
        ui.date("Tanggal kerja", rosterDay, true, value -> {
            rosterDay = value;
            rosterChoice = "";
            if (rosterLocal != null || rosterPreview != null) rosterContext = context();
        }).setEnabled(!busy);
        NativeOffice office = host.office();
        // Stored rosters that match the saved origin, site, project, QA mode and actor.
        JSONArray downloaded = new NativeAttendanceRoster(host.store())
                .heads(office.savedOrigin(), site, project, qaMode, office.actor());
        if (rosterLocal != null && rosterContext.equals(context())) rosterChoices();
        if (rosterLocal == null || rosterHistoryExpanded) {
            ui.title("Daftar tersimpan", "");
            if (downloaded.length() == 0) ui.text("Belum ada daftar yang sesuai. Isi manual atau perbarui daftar.");
            // At most 3 saved rosters are listed unless the history is expanded; the toggle below
            // appears only when a roster is loaded or more than 3 exist.
            int showLimit = rosterHistoryExpanded ? downloaded.length() : Math.min(3, downloaded.length());
            for (int index = 0; index < showLimit; index++) {
                JSONObject head = downloaded.optJSONObject(index);
                ui.card(projectLabel(head.optString("projectId")) + " · " + site,
                        (qaMode ? "SIMULASI · " : "") + "Diperiksa: "
                                + time(head.optString("downloadedAt")) + "\nKetuk untuk memilih nama.",
                        () -> loadRoster(head));
            }
        }
        if (rosterLocal != null || downloaded.length() > 3)
            ui.button(rosterHistoryExpanded ? "Tutup daftar lainnya"
                    : rosterLocal != null ? "Ganti daftar" : "Lihat daftar lainnya",
                    false, () -> { rosterHistoryExpanded = !rosterHistoryExpanded; host.refresh(); });
        ui.text("Nama baru atau perubahan penempatan disahkan melalui pengelola.");
        ui.button(rosterServerExpanded ? "Tutup pembaruan daftar" : "Perbarui daftar (internet)",
                false, () -> { rosterServerExpanded = !rosterServerExpanded; host.refresh(); });
        if (rosterServerExpanded) {
            connection();
            ui.button("Periksa daftar pekerja", true, this::fetchRoster).setEnabled(!busy);
            if (rosterPreview != null && rosterContext.equals(context())) {
                JSONObject preview = rosterPreview;
                ui.card("Daftar sudah diperiksa", preview.optJSONArray("workers").length()
                                + " pekerja · " + preview.optJSONArray("assignments").length()
                                + " penempatan\n" + projectLabel(preview.optString("projectId"))
                                + "\nDiperiksa: " + time(preview.optString("downloadedAt")), null);
                ui.button("Simpan daftar untuk offline", true, this::adoptRoster).setEnabled(!busy);
            }
        }
    }

    /**
     * Uses title, then name, then the id itself; an id not among the office projects is returned
     * unchanged.
     */
    private String projectLabel(String id) {
        JSONArray projects = host.office().projects();
        for (int index = 0; index < projects.length(); index++) {
            JSONObject project = projects.optJSONObject(index);
            if (project.optString("id").equals(id))
                return project.optString("title", project.optString("name", id));
        }
        return id;
    }

    /**
     * Site, project and mode are captured before the background call so it uses the values from
     * the moment of the tap; the preview is stamped with context() when it arrives.
     */
    private void fetchRoster() {
        String capturedSite = site, capturedProject = project; boolean capturedQaMode = qaMode;
        NativeOffice office = host.office();
        rosterPreview = null;
        async(store -> office.workforceDirectory(capturedSite, capturedProject, capturedQaMode),
                preview -> { rosterPreview = preview; rosterContext = context(); rosterChoice = ""; });
    }

    /**
     * Stores the checked preview for offline use. On the background thread the permission key and
     * actor must be unchanged and the copy must still fit origin, project, site and mode before
     * adopt runs; on success the returned head's reference becomes the loaded roster and the
     * panels fold.
     */
    private void adoptRoster() {
        attempt(() -> {
            need(rosterPreview != null && rosterContext.equals(context()),
                    "Akun/proyek berubah. Periksa daftar lengkap kembali.");
            JSONObject captured = NativeJson.copy(rosterPreview);
            String capturedOrigin = host.office().savedOrigin(),
                    targetSite = site, targetProject = project;
            String capturedContext = host.office().permissionContextKey();
            boolean capturedQa = qaMode;
            NativeOffice office = host.office();
            async(store -> {
                need(capturedContext.equals(office.permissionContextKey())
                        && office.actor() != null, "Sesi berubah. Periksa daftar kembali.");
                NativeAttendanceRoster.requireContext(captured, capturedOrigin, targetProject,
                        targetSite, capturedQa, office.actor());
                return new NativeAttendanceRoster(store).adopt(captured);
            }, head -> {
                rosterLocal = head.optJSONObject("reference"); rosterPreview = null;
                rosterContext = context(); rosterChoice = ""; rosterServerExpanded = false;
                rosterHistoryExpanded = false;
                host.message("Daftar tersimpan di perangkat.");
            });
        });
    }

    /**
     * Uses asyncLocal, so reading a stored roster needs no project check or bootstrap; the
     * reference is still tied to origin, project, site, mode and actor.
     */
    private void loadRoster(JSONObject head) {
        String id = head.optString("id"), origin = host.office().savedOrigin(),
                projectId = head.optString("projectId"), targetSite = site;
        boolean captured = qaMode; NativeOffice office = host.office();
        asyncLocal(store -> new NativeAttendanceRoster(store).get(
                id, origin, projectId, targetSite, captured, office.actor()), full -> {
                    rosterLocal = full;
                    rosterContext = context(); rosterChoice = ""; rosterHistoryExpanded = false;
                });
    }

    /**
     * Checks the roster still fits the current origin, site, mode and actor, lists assignments
     * eligible on rosterDay, and applies the pick either back into the open form or to a new shift
     * form.
     */
    private void rosterChoices() {
        JSONObject reference = rosterLocal;
        NativeAttendanceRoster.requireContext(reference, host.office().savedOrigin(),
                reference.optString("projectId"), site, qaMode, host.office().actor());
        ui.card("Daftar di perangkat", projectLabel(reference.optString("projectId")) + " · "
                + reference.optString("site") + (reference.optBoolean("isQA") ? " · SIMULASI" : "")
                + "\nDiperiksa: " + time(reference.optString("downloadedAt"))
                + "\nBelum diperiksa ulang. Pilihan nama tidak membuktikan identitas.", null);
        // Index 0 of the lists below is a placeholder with id "", so nothing counts as selected
        // until a real row is picked.
        JSONArray choices = NativeAttendanceRoster.eligible(reference, rosterDay);
        if (choices.length() == 0) { ui.text("Tidak ada penempatan aktif untuk tanggal ini. Hubungi pengelola untuk memeriksa penempatan."); return; }
        ArrayList<String> labels = new ArrayList<>(List.of("Pilih nama dan tugas"));
        ArrayList<String> ids = new ArrayList<>(List.of(""));
        for (int index = 0; index < choices.length(); index++) {
            JSONObject choice = choices.optJSONObject(index);
            labels.add(choice.optString("workerCode") + " · " + choice.optString("workerName")
                    + " · " + NativeJobDesk.displayLabel(choice.optString("jobDesk")));
            ids.add(choice.optString("assignmentId"));
        }
        ui.choiceIndex("Nama dan tugas", labels, Math.max(0, ids.indexOf(rosterChoice)),
                index -> rosterChoice = ids.get(index));
        ui.button(rosterReturnRoute.equals(formRoute) && !formRoute.isBlank()
                        ? "Gunakan untuk isian ini" : "Gunakan untuk jadwal shift", true, () -> attempt(() -> {
                            NativeAttendanceRoster.requireContext(reference, host.office().savedOrigin(),
                                    reference.optString("projectId"), site, qaMode, host.office().actor());
                            // The pick goes back into the open form only when the roster was
                            // opened from that same new clock-in or shift form; then the roster
                            // date must equal the form date, otherwise it must equal today.
                            boolean scopedEntry = rosterReturnRoute.equals(formRoute) && expected == 0
                                    && (formRoute.equals("attendance:in")
                                    || formRoute.equals("attendance:shift-edit"));
                            String scopedDay = scopedEntry ? rosterFormDate() : NativeRules.today();
                            need(rosterDay.equals(scopedDay), "Pilih tanggal acuan yang sama dengan tanggal isian: "
                                    + scopedDay + ".");
                            JSONObject selected = null;
                            for (int index = 0; index < choices.length(); index++)
                                if (choices.optJSONObject(index).optString("assignmentId").equals(rosterChoice))
                                    selected = choices.optJSONObject(index);
                            need(selected != null, "Pilih pekerja dan tugas terlebih dahulu.");
                            workerCode = selected.optString("workerCode");
                            workerName = selected.optString("workerName");
                            workerJobDesk = selected.optString("jobDesk");
                            // Going back into the form writes the worker into values and reopens
                            // it through transferForm. Otherwise form state is cleared and a fresh
                            // shift form opens, which loadForm fills from the worker fields
                            // because its kind is not a clock-in.
                            if (scopedEntry) {
                                set("workerCode", workerCode); set("workerName", workerName);
                                set("jobDesk", workerJobDesk); transferForm(rosterReturnRoute);
                            } else {
                                formRoute = ""; rosterReturnRoute = "";
                                host.open("attendance:shift-edit");
                            }
                        })).setEnabled(!busy);
    }
    /**
     * Lists visible local shifts, editable by tap only for managers, then the server query with
     * its date range; server rows are drawn only for a stored read of kind shift.
     */
    private void shifts() {
        ui.title("Jadwal shift", site);
        if (canManageAttendance())
            ui.button("Tambah jadwal shift", true, () -> host.open("attendance:shift-edit"));
        JSONArray shifts = visible(local.list(site, "shift"));
        if (shifts.length() == 0) ui.text("Belum ada jadwal shift lokal.");
        for (int index = 0; index < shifts.length(); index++) {
            JSONObject record = shifts.optJSONObject(index);
            JSONObject body = record.optJSONObject("body");
            ui.card(body.optString("workerName") + " · " + body.optString("name"),
                    body.optString("workDate") + " · " + body.optString("startTime")
                    + "–" + body.optString("endTime")
                    + (body.optBoolean("overnight") ? " besok" : "")
                            + " · istirahat " + body.optInt("breakMinutes") + " menit"
                            + (record.optJSONObject("serverRef") == null ? ""
                            : " · jadwal server tersimpan"),
                    canManageAttendance()
                            ? () -> host.open("attendance:shift-edit:" + record.optString("id")) : null);
        }
        connection();
        ui.date("Tanggal shift dari", day, true, value -> { day = value; clearRemote(); });
        ui.date("Tanggal shift sampai", toDay, true, value -> { toDay = value; clearRemote(); });
        ui.button("Lihat shift dari server", false, () -> readList("shift", result -> {
            remoteList = result; readContext = context();
        }));
        if (remoteList != null && readContext.equals(context())
                && remoteList.optString("kind").equals("shift")) renderServerRows(false);
    }

    /**
     * Throws if the entry is missing or not visible. Clock-out is offered only to the owner of an
     * open entry; correction to the owner or a manager; the decision plan only to managers and
     * only after clock-out.
     */
    private void detail(String sourceId) {
        JSONObject source = local.get(site, sourceId);
        need(source != null, "Catatan absensi tidak tersedia pada site ini.");
        requireVisible(source);
        JSONObject body = source.optJSONObject("body");
        ui.title("Absensi tersimpan", body.optString("workerName") + " · " + body.optString("workerCode"));
        ui.text("Tanggal kerja: " + body.optString("workDate") + " · versi lokal " + source.optInt("revision"));
        ui.text("Masuk: " + time(body.optString("clockInAt")) + "\nPulang: "
                + (body.isNull("clockOutAt") ? "Belum tercatat" : time(body.optString("clockOutAt"))));
        ui.text(body.optString("notes"));
        if (body.optJSONObject("correction") != null)
            ui.text("Waktu pernah dikoreksi manual: " + body.optJSONObject("correction").optString("reason"));
        showLocal(body.optJSONArray("photos")); showLocal(body.optJSONArray("outPhotos"));
        if (body.isNull("clockOutAt") && own(body))
            ui.button("Absen pulang", true, () -> host.open("attendance:out:" + sourceId));
        if (own(body) || host.manager())
            ui.button("Koreksi waktu / catatan", false, () -> host.open("attendance:correct:" + sourceId));
        ui.button("Riwayat perubahan", false, () -> host.open("attendance:history:" + sourceId));
        if (!body.isNull("clockOutAt") && canManageAttendance())
            ui.button("Catat rencana keputusan PIC", false,
                    () -> decisionDialog(source, false));
        // Queue heads are filtered again by sourceId, so only sends and decisions for this entry
        // are listed.
        JSONArray related = local.queueHeads(site, sourceId);
        for (int index = 0; index < related.length(); index++) {
            JSONObject operation = related.optJSONObject(index);
            if (operation.optString("sourceId").equals(sourceId))
                ui.card((operation.optString("kind").equals("decision") ? "Rencana keputusan"
                                : "Pengiriman") + " · versi lokal "
                                + operation.optInt("sourceVersion"), state(operation) + "\n"
                        + operation.optString("message", "Belum dikirim; data tetap di perangkat."), null);
        }
        ui.button("Sinkronkan absensi ke web", false, () -> host.open("attendance:sync"));
    }

    /**
     * Turns a queue state into a status line; a missing or unknown state reads as saved locally
     * and waiting.
     */
    private static String state(JSONObject operation) {
        switch (operation.optString("state")) {
            case "received": return operation.optString("kind").equals("decision")
                    ? "Keputusan telah dikonfirmasi server" : "Diterima server sesuai versi";
            case "sending": return "Jawaban belum pasti; ulangi operasi yang sama";
            case "auth_required": return "Perlu sesi/izin server";
            case "failed": return "Menunggu pemeriksaan / jaringan";
            case "conflict": return "Konflik versi; sumber tidak ditimpa";
            case "invalid": return "Ditolak isian; buat koreksi pada sumber yang sama";
            default: return "Tersimpan lokal; menunggu sinkron";
        }
    }

    /**
     * local.get returning null fails the visibility check. A snapshot at revision r is the state
     * that revision r + 1 replaced, hence the "before version" label.
     */
    private void history(String sourceId) {
        requireVisible(local.get(site, sourceId));
        ui.title("Riwayat absensi", site);
        JSONArray records = local.history(site, sourceId);
        if (records.length() == 0) ui.text("Belum ada koreksi atau perubahan.");
        for (int index = 0; index < records.length(); index++) {
            JSONObject record = records.optJSONObject(index);
            JSONObject body = record.optJSONObject("snapshot").optJSONObject("body");
            ui.card("Sebelum versi " + (record.optInt("revision") + 1),
                    record.optString("reason") + "\nMasuk: " + time(body.optString("clockInAt"))
                            + "\nPulang: " + (body.isNull("clockOutAt") ? "Belum tercatat"
                            : time(body.optString("clockOutAt"))), null);
        }
    }

    /**
     * Shows the signed-in actor and the project choice. A non-manager with an assigned project is
     * pinned to it, and this assignment happens during drawing. Others choose among projects the
     * actor may use on this site; a current project not in the list is added so it stays selected.
     */
    private void connection() {
        ui.section("Sambungan kantor", "");
        JSONObject actor = host.office().actor();
        ui.note(actor == null ? "Akun dan proyek diperiksa saat Anda mengirim atau membuka data kantor."
                : "Akun tersambung: " + actor.optString("displayName",
                actor.optString("name", actor.optString("email"))));
        if (!host.manager() && !host.projectId().isBlank()) {
            project = host.projectId();
            ui.text("Proyek penempatan: " + projectLabel(project));
        } else {
            JSONArray knownProjects = host.office().projects();
            ArrayList<String> labels = new ArrayList<>(List.of("Pilih proyek dari akses kantor"));
            ArrayList<String> ids = new ArrayList<>(List.of(""));
            for (int index = 0; index < knownProjects.length(); index++) {
                JSONObject value = knownProjects.optJSONObject(index);
                if (!NativeOfficeAccess.projectAllowed(actor, value, site)) continue;
                labels.add(value.optString("title", value.optString("name", value.optString("id"))));
                ids.add(value.optString("id"));
            }
            if (!project.isBlank() && !ids.contains(project)) {
                ids.add(project); labels.add("Penempatan akun: " + projectLabel(project));
            }
            ui.choiceIndex("Proyek absensi", labels, Math.max(0, ids.indexOf(project)), index -> {
                String next = ids.get(index);
                // Changing project raises generation and clears server data, so reads already
                // running for the old project are thrown away.
                if (!next.equals(project)) { project = next; generation++; clearRemote(); }
            });
        }
        if ("id.co.example.admin.nativeapp".matches(".*\\.qa[a-z]"))
            ui.check("Data simulasi / uji terpisah", qaMode, checked -> {
                if (qaMode != checked) { qaMode = checked; generation++; clearRemote(); }
            });
        ui.button("Akses kantor / periksa proyek", false,
                () -> host.open("office:home"));
    }

    /**
     * Shows the pending count and every queue head for the site; the button sends the queue in the
     * background and shows the returned message.
     */
    private void sync() {
        ui.title("Pengiriman absensi", NativeSites.label(host.store(), site));
        connection();
        JSONObject summary = NativeAttendance.summary(host.store(), site, NativeRules.today());
        ui.note(summary.optInt("pendingOperations")
                + " perubahan belum dikonfirmasi server. Absen masuk dan pulang tetap dikirim berurutan.");
        ui.button("Kirim dan periksa absensi", true, this::syncNow);
        JSONArray operations = local.queueHeads(site, "");
        for (int index = 0; index < operations.length(); index++) {
            JSONObject operation = operations.optJSONObject(index);
            ui.card(operation.optString("workerName") + " · "
                            + (operation.optString("kind").equals("shift") ? "Jadwal" : "Absensi")
                            + " · versi " + operation.optInt("sourceVersion"),
                    state(operation) + (NativeBackup.requiresServerCheck(host.store(),
                            "attendance:" + operation.optString("id")) ? " · bukti cadangan perlu diperiksa kembali" : "")
                    + "\n" + operation.optString("message", "Belum dikirim"), null);
        }
    }

    /**
     * Users without team read rights see only a notice. The title depends on whether this is the
     * recap or the review screen and on the manage right.
     */
    private void server(boolean summaryOnly) {
        if (!canReadTeam()) {
            ui.title("Absensi Anda", site);
            ui.text("Persetujuan dan rekap tim mengikuti penempatan yang disahkan.");
            return;
        }
        ui.title(summaryOnly || !canManageAttendance() ? "Rekap absensi tim" : "Persetujuan PIC", site);
        ui.text("Yang dihitung di bawah adalah data server yang diperiksa pada sesi ini. Keputusan lokal belum menjadi persetujuan sampai server mengonfirmasi.");
        connection();
        ui.date("Dari tanggal", day, false, value -> { day = value; clearRemote(); });
        ui.date("Sampai tanggal", toDay, false, value -> { toDay = value; clearRemote(); });
        // A new list read clears any opened entry, so a detail from the old list is not shown with
        // the new one.
        ui.button("Periksa absensi dari server", true, () -> readList("entry", result -> {
            remoteList = result; remoteHead = null; readContext = context();
        }));
        if (remoteList != null && readContext.equals(context())) renderServerRows(summaryOnly);
        if (remoteHead != null && readContext.equals(context())) remoteDetail();
    }

    /**
     * The list is marked incomplete when hasMore is set, and the summary card appears only on the
     * recap. Shift rows can be adopted; entry rows open their server detail.
     */
    private void renderServerRows(boolean summaryOnly) {
        JSONArray items = remoteList.optJSONArray("items");
        JSONObject summary = remoteList.optJSONObject("summary");
        if (remoteList.optBoolean("hasMore")) ui.text("Daftar belum lengkap (lebih dari 200). Persempit tanggal; jumlah ini hanya untuk baris yang terlihat.");
        if (summaryOnly && summary != null)
            ui.card("Rekap hasil pemeriksaan", summary.optInt("total") + " catatan · "
                            + summary.optInt("open") + " belum pulang · "
                            + summary.optInt("pending") + " menunggu PIC\n"
                            + summary.optInt("approved") + " disetujui · "
                            + summary.optInt("rejected") + " ditolak\nDurasi tercatat: "
                            + summary.optInt("recordedMinutes") + " menit · disetujui: "
                            + summary.optInt("approvedMinutes") + " menit\nDurasi bukan perhitungan gaji.", null);
        if (items == null || items.length() == 0) { ui.text("Belum ada catatan pada rentang ini. Itu tidak otomatis berarti pekerja mangkir."); return; }
        for (int index = 0; index < items.length(); index++) {
            JSONObject envelope = items.optJSONObject(index);
            JSONObject record = envelope.optJSONObject("record");
            if (canReadTeam() || own(record)) {
                if (envelope.optString("kind").equals("shift"))
                    ui.card(record.optString("workerName") + " · " + record.optString("workDate"),
                            record.optString("name") + " · " + record.optString("startTime")
                                    + "–" + record.optString("endTime") + " · ketuk untuk gunakan di perangkat",
                            () -> adoptRemoteShift(envelope.optString("id")));
                else {
                    JSONObject decision = envelope.optJSONObject("decision");
                    // An open entry reads as not clocked out; a closed one without decision waits
                    // for PIC; state approved shows approved, and any other state shows rejected.
                    ui.card(record.optString("workerName") + " · " + record.optString("workDate"),
                        record.optString("workerCode") + " · " + (record.isNull("clockOutAt")
                            ? "Belum pulang" : decision == null ? "Menunggu PIC"
                            : decision.optString("state").equals("approved") ? "Disetujui PIC"
                            : "Ditolak PIC"), () -> readEntry(envelope.optString("id")));
                }
            }
        }
    }

    /**
     * Shows the server copy with its photos. The decision button needs both the local manage right
     * and the server's canReview capability from the same detail read.
     */
    private void remoteDetail() {
        JSONObject record = remoteHead.optJSONObject("record");
        ui.title("Bukti absensi server", record.optString("workerName") + " · " + record.optString("workerCode"));
        ui.text("Masuk: " + time(record.optString("clockInAt")) + "\nPulang: "
                + (record.isNull("clockOutAt") ? "Belum tercatat" : time(record.optString("clockOutAt")))
                + "\nWaktu berasal dari perangkat pencatat.");
        ui.text(record.optString("notes"));
        if (record.optJSONObject("correction") != null) ui.text("Koreksi manual: " + record.optJSONObject("correction").optString("reason"));
        showRemote(record.optJSONArray("photos")); showRemote(record.optJSONArray("outPhotos"));
        if (!record.isNull("clockOutAt") && canManageAttendance() && remoteCapabilities != null
                && remoteCapabilities.optBoolean("canReview"))
            ui.button("Catat keputusan PIC untuk versi ini", true,
                    () -> decisionDialog(remoteHead, true));
        else if (record.isNull("clockOutAt"))
            ui.text("PIC hanya dapat memutuskan absensi yang sudah pulang.");
    }

    /**
     * Both decision buttons go through attempt, so a short reason or changed rights show an error
     * message while the dialog still closes.
     */
    private void decisionDialog(JSONObject envelope, boolean remote) {
        if (!canManageAttendance()) {
            host.message("Persetujuan memerlukan PIC atau Admin yang disahkan.");
            return;
        }
        EditText note = new EditText(host.activity());
        NativeUiTheme.styleInput(note);
        note.setHint("Alasan keputusan (minimal 5 karakter)");
        new AlertDialog.Builder(host.activity())
                .setTitle("Keputusan PIC")
                .setMessage("Keputusan disimpan untuk dikirim. Persetujuan berlaku setelah server memeriksa akun dan versi absensi ini.")
                .setView(NativeFieldHelp.wrap(host.activity(), "Alasan keputusan", NativeFieldHelp.Need.REQUIRED, note))
                .setPositiveButton("Setujui", (dialog, which) -> attempt(() ->
                        queueDecision(envelope, remote, "approved", note.getText().toString())))
                .setNeutralButton("Tolak", (dialog, which) -> attempt(() ->
                        queueDecision(envelope, remote, "rejected", note.getText().toString())))
                .setNegativeButton("Batal", null).show();
    }

    /**
     * Repeats the rights check at click time. A remote decision also needs the server capability
     * and an unchanged read context; a local one is tied to the entry's current revision. Either
     * way it is only queued, not approved.
     */
    private void queueDecision(JSONObject envelope, boolean remote, String status, String reason) {
        need(canManageAttendance(), "Persetujuan memerlukan PIC atau Admin yang disahkan.");
        if (remote) {
            need(remoteCapabilities != null && remoteCapabilities.optBoolean("canReview"),
                    "Server belum memberi izin persetujuan untuk proyek ini.");
            need(readContext.equals(context()),
                    "Sesi/proyek berubah. Periksa bukti lengkap kembali.");
            local.remoteDecision(site, project, qaMode, host.office().savedOrigin(),
                    envelope, status, reason);
        } else local.decision(site, envelope.optString("id"),
                envelope.optInt("revision"), status, reason);
        host.message("Rencana keputusan tersimpan di perangkat. Belum menjadi persetujuan server.");
        host.refresh();
    }

    /**
     * Project, range and mode are captured at the tap so the background read uses them even if the
     * user changes the fields meanwhile.
     */
    private void readList(String kind, Consumer<JSONObject> done) {
        String capturedSite = site, capturedProject = project, capturedFrom = day,
                capturedTo = toDay; boolean captured = qaMode; NativeOffice office = host.office();
        async(store -> new NativeAttendanceSync(store, office).read(
                capturedSite, capturedProject, kind, capturedFrom, capturedTo, captured), done);
    }
    /**
     * Stores the record and the server's capabilities from the same read, stamped with the current
     * context.
     */
    private void readEntry(String id) {
        String capturedSite = site, capturedProject = project;
        boolean captured = qaMode; NativeOffice office = host.office();
        async(store -> new NativeAttendanceSync(store, office).detail(
                capturedSite, capturedProject, "entry", id, captured), result -> {
            remoteHead = result.optJSONObject("record");
            remoteCapabilities = result.optJSONObject("capabilities");
            readContext = context();
        });
    }
    private void syncNow() {
        String capturedSite = site, capturedProject = project; boolean captured = qaMode;
        NativeOffice office = host.office();
        async(store -> new NativeAttendanceSync(store, office).sync(
                capturedSite, capturedProject, captured),
                result -> host.message(result.optString("message")));
    }
    /**
     * Fetches the shift proof in the background, then asks for confirmation. Site and context are
     * checked again on the confirm tap because they may change while the dialog is open.
     */
    private void adoptRemoteShift(String id) {
        String capturedSite = site, capturedProject = project;
        String capturedContext = context(); boolean captured = qaMode;
        NativeOffice office = host.office();
        async(store -> new NativeAttendanceSync(store, office).shiftProof(
                capturedSite, capturedProject, id, captured), result -> {
            JSONObject record = result.optJSONObject("envelope").optJSONObject("record");
            new AlertDialog.Builder(host.activity())
                    .setTitle("Gunakan jadwal di perangkat?")
                    .setMessage(record.optString("workerName") + " · "
                            + record.optString("workDate") + "\n" + record.optString("name")
                            + " " + record.optString("startTime") + "–" + record.optString("endTime")
                            + "\nSalinan jadwal ini dapat dipilih saat absen offline. Tidak membuat pengiriman jadwal baru.")
                    .setPositiveButton("Gunakan jadwal", (dialog, which) -> attempt(() -> {
                        need(site.equals(capturedSite) && context().equals(capturedContext),
                                "Konteks layanan berubah; periksa jadwal kembali.");
                        local.adoptShift(site, result);
                        host.message("Jadwal server tersimpan untuk dipakai offline. Sumber lokal yang berbeda tidak ditimpa.");
                        host.refresh();
                    }))
                    .setNegativeButton("Kembali", null).show();
        });
    }

    /**
     * Server work: needs a chosen project and checked project access.
     */
    private void async(Operation operation, Consumer<JSONObject> success) {
        async(operation, success, true);
    }

    /**
     * Local work: skips the project checks but shares the busy guard and the staleness checks.
     */
    private void asyncLocal(Operation operation, Consumer<JSONObject> success) {
        async(operation, success, false);
    }

    /**
     * Guards run in order: closed, busy, no project for server work, unchecked project access
     * (which goes to bootstrap instead). Route, site, context and generation are captured before
     * starting so the UI thread can drop a result read for another screen.
     */
    private void async(Operation operation, Consumer<JSONObject> success, boolean remote) {
        if (closed) return;
        if (busy) { host.message("Tunggu pemeriksaan yang sedang berjalan."); return; }
        if (remote && project.isBlank()) {
            host.message("Pilih proyek setelah masuk dan memeriksa Akses kantor.");
            return;
        }
        if (remote && !host.office().projectChecked(site, project)) {
            bootstrap(operation, success); return;
        }
        busy = true;
        String capturedRoute = route, capturedSite = site, capturedContext = context();
        long capturedGeneration = generation;
        NativeFeatureHost capturedHost = host;
        NativeReadLease lease = new NativeReadLease(host.store());
        host.refresh();
        work.execute(() -> {
            JSONObject value = null; String error = "";
            // A null exception message is replaced by a general notice so the user always sees
            // text.
            try { value = lease.read(operation::run); }
            catch (Exception exception) { error = exception.getMessage() == null
                    ? "Layanan belum dapat diperiksa. Catatan tetap disimpan."
                    : exception.getMessage(); }
            JSONObject finished = value; String message = error;
            capturedHost.activity().runOnUiThread(() -> {
                // busy is cleared before the other checks so a dropped or late result still lets
                // new jobs start.
                busy = false;
                if (closed || capturedHost.activity().isFinishing()
                        || capturedHost.activity().isDestroyed()) return;
                // Any change of generation, route, site or context since the start drops the
                // result and shows a notice instead.
                if (capturedGeneration != generation || !route.equals(capturedRoute)
                        || !site.equals(capturedSite) || !context().equals(capturedContext)) {
                    capturedHost.message("Konteks layar/sesi berubah. Hasil lama tidak ditampilkan; antrean tetap tersimpan.");
                    capturedHost.refresh();
                    return;
                }
                if (finished != null) success.accept(finished);
                else capturedHost.message(message);
                capturedHost.refresh();
            });
        });
    }

    /**
     * Checks project access on the background thread, then calls async again, which repeats every
     * guard. It captures selectionContext rather than context because ensureProject can change the
     * permission key; the new key is compared afterwards.
     */
    private void bootstrap(Operation operation, Consumer<JSONObject> success) {
        busy = true;
        NativeFeatureHost capturedHost = host; NativeOffice office = host.office();
        String capturedSite = site, capturedProject = project, capturedContext = selectionContext();
        long capturedGeneration = generation; capturedHost.refresh();
        work.execute(() -> {
            // This local expected hides the field of the same name and holds the permission key
            // read after ensureProject.
            String error = "", expected = "";
            try {
                office.ensureProject(capturedSite, capturedProject);
                expected = office.permissionContextKey();
            }
            catch (Exception exception) { error = exception.getMessage() == null
                    ? "Sambungan belum tersedia. Catatan dan foto tetap tersimpan di perangkat."
                    : exception.getMessage(); }
            String failure = error, accessContext = expected;
            capturedHost.activity().runOnUiThread(() -> {
                busy = false;
                if (closed || this.host != capturedHost || capturedHost.activity().isFinishing()
                        || capturedHost.activity().isDestroyed()) return;
                // The result is dropped if generation, the office object, the selection or the
                // newly read permission key changed while the check ran.
                if (capturedGeneration != generation || office != host.office()
                        || !capturedContext.equals(selectionContext())
                        || (!accessContext.isEmpty() && !accessContext.equals(
                        office.permissionContextKey()))) {
                    capturedHost.message("Akun, penempatan atau pilihan berubah. Periksa kembali; antrean tetap tersimpan.");
                    capturedHost.refresh();
                    return;
                }
                if (!failure.isEmpty()) { capturedHost.message(failure); capturedHost.refresh(); }
                else async(operation, success);
            });
        });
    }

    /**
     * Returns null unless the current route is the loaded clock-in or clock-out form, and
     * otherwise throws when account, site, source revision or profile no longer match. A missing
     * selfie is reported as selfieReady false rather than thrown.
     */
    private JSONObject attendanceReview() {
        if (host == null || !route.equals(formRoute)) return null;
        if (!route.equals("attendance:in") && !route.startsWith("attendance:out:")) return null;
        requireAccount();
        need(site.equals(host.site()) && field("workerCode").equalsIgnoreCase(host.workerCode()),
                "Akun atau lokasi absensi berubah. Buka kembali formulir.");
        boolean clockOut = route.startsWith("attendance:out:");
        if (clockOut) {
            JSONObject source = local.get(site, sourceId);
            need(source != null && source.optString("kind").equals("entry")
                            && source.optInt("revision") == expected
                            && own(source.optJSONObject("body")),
                    "Sumber absen berubah. Periksa catatan asal sebelum menyimpan pulang.");
        } else need(field("workerName").equals(host.person())
                        && field("jobDesk").equals(host.authorizationJobDesk()),
                "Nama atau jabatan berbeda dari profil terdaftar. Buka kembali absensi.");
        // Clock-in uses the linked shift's date or today, the same rule as the roster date.
        String reviewDate = clockOut ? field("workDate") : rosterFormDate();
        need(NativeRules.validDate(reviewDate), "Tanggal kerja absensi belum sah.");
        String photoKey = clockOut ? "formPhotos" : "photos";
        JSONArray photos = values.optJSONArray(photoKey);
        boolean selfieReady = true;
        try { requireSelfie(photoKey); } catch (IllegalArgumentException ignored) { selfieReady = false; }
        return NativeAttendance.obj(
                "mode", clockOut ? "out" : "in", "site", site,
                "siteLabel", NativeSites.label(host.store(), site),
                "accountId", host.accountId(), "workerId", host.workerId(),
                "assignmentId", host.assignmentId(), "projectId", host.projectId(),
                "registeredName", host.person(), "registeredJob", host.authorizationJobDesk(),
                "workerCode", field("workerCode"), "workerName", field("workerName"),
                "jobDesk", field("jobDesk"), "workDate", reviewDate,
                "sourceId", sourceId, "sourceRevision", expected,
                "clockInAt", clockOut ? field("clockInAt") : "",
                "localShiftId", field("localShiftId"),
                "selfieOpenedAt", selfieOpenedAt,
                "photos", photos == null ? new JSONArray() : NativeSupply.array(photos),
                "selfieReady", selfieReady);
    }

    /**
     * Builds the readable summary of the pending clock-in or clock-out; "" when there is none. The
     * work date was checked before parsing and is printed with the full month name in Indonesian.
     */
    @Override public String assistantReviewText() {
        JSONObject review = attendanceReview();
        if (review == null) return "";
        boolean out = review.optString("mode").equals("out");
        LocalDate date = LocalDate.parse(review.optString("workDate"));
        int photos = review.optJSONArray("photos").length();
        StringBuilder text = new StringBuilder(out ? "Absen pulang" : "Absen masuk")
                .append("\nNama karyawan: ").append(review.optString("workerName"))
                .append("\nJabatan: ").append(NativeJobDesk.displayLabel(review.optString("jobDesk")))
                .append("\nLokasi: ").append(review.optString("siteLabel"))
                .append("\nTanggal kerja: ").append(date.format(DateTimeFormatter.ofPattern(
                        "d MMMM yyyy", Locale.forLanguageTag("id-ID"))));
        // The account name is shown when the form's name differs from the registered one.
        if (!review.optString("workerName").equals(review.optString("registeredName")))
            text.append("\nAkun pencatat: ").append(review.optString("registeredName"));
        if (out) text.append("\nMasuk tercatat: ").append(time(review.optString("clockInAt")))
                .append("\nWaktu pulang: dicatat saat menyimpan (WITA)");
        else text.append("\nWaktu masuk: dicatat saat menyimpan (WITA)");
        text.append("\nSelfie baru: ").append(photos == 0 ? "belum ada" : photos + " foto")
                .append(review.optBoolean("selfieReady") ? " · siap digunakan"
                        : " · ambil selfie baru sebelum menyimpan");
        return text.toString();
    }

    /**
     * Fingerprint of the same review data; any change to it, such as a new selfie, changes the
     * result.
     */
    @Override public String assistantReviewFingerprint() {
        JSONObject review = attendanceReview();
        if (review == null) return "";
        return NativeJson.fingerprint(review);
    }

    /**
     * Needs exactly one photo marked as a selfie, whose capturedAt time must pass the freshness
     * check against when the form opened and now; a capturedAt that cannot be parsed is turned
     * into the same kind of IllegalArgumentException.
     */
    private void requireSelfie(String key) {
        JSONArray photos = values.optJSONArray(key);
        need(photos != null && photos.length() == 1
                        && NativeEvidence.selfie(photos.optJSONObject(0)),
                "Ambil satu selfie dengan kamera depan sebelum menyimpan absensi.");
        try {
            need(NativePhotoPolicy.freshSelfie(Instant.parse(photos.optJSONObject(0)
                            .optJSONObject("timemark").optString("capturedAt")).toEpochMilli(),
                            selfieOpenedAt, System.currentTimeMillis()),
                    "Selfie sudah terlalu lama atau bukan pengambilan untuk isian ini. Ambil ulang selfie.");
        } catch (DateTimeParseException error) {
            throw new IllegalArgumentException("Waktu selfie belum sah. Ambil ulang selfie.");
        }
    }
    /**
     * Makes sure the key holds an array so later length reads work. With a maximum below 1 only
     * the stored count is shown and no capture button appears.
     */
    private void photoControls(String key, int maximum) {
        JSONArray photos = values.optJSONArray(key);
        if (photos == null) { photos = new JSONArray(); set(key, photos); }
        ui.fieldHelp("Selfie kamera depan", NativeFieldHelp.Need.REQUIRED);
        showLocal(photos);
        if (maximum < 1) {
            ui.attachment("Selfie kamera depan", photos.length() + " foto tersimpan",
                    NativeFieldHelp.Need.REQUIRED);
            ui.text("Catatan lama sudah memakai batas dua foto. Bukti lama tetap disimpan; hubungi pengelola untuk pemeriksaan absen pulang.");
            return;
        }
        ui.helpButton(photos.length() == 0 ? "Ambil selfie" : "Ambil ulang selfie", false,
                () -> host.requestPhoto("attendance:selfie:" + key),
                "Selfie kamera depan", NativeFieldHelp.Need.REQUIRED);
    }

    /**
     * Unreadable evidence is reported and skipped; the source is not removed. inSampleSize 2
     * halves width and height, so a 1200×1600 photo decodes as 600×800.
     */
    private void showLocal(JSONArray photos) {
        if (photos == null) return;
        for (int index = 0; index < photos.length(); index++) {
            JSONObject evidence = photos.optJSONObject(index);
            if (!NativeEvidence.valid(evidence)) {
                ui.text("Foto lokal belum dapat dibaca; sumber tidak dihapus."); continue;
            }
            BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 2;
            showBitmap(BitmapFactory.decodeFile(NativeEvidence.file(host.activity(), evidence)
                            .getAbsolutePath(), options),
                    "Foto absensi tersimpan");
        }
    }

    /**
     * Each photo must be a JPEG data URL shorter than 700000 characters and decode to at most 500
     * × 1024 = 512000 bytes. Any failure shows a notice for that photo and moves to the next.
     */
    private void showRemote(JSONArray photos) {
        if (photos == null) return;
        for (int index = 0; index < photos.length(); index++) {
            try {
                String dataUrl = photos.optJSONObject(index).optString("dataUrl", "");
                need(dataUrl.startsWith("data:image/jpeg;base64,") && dataUrl.length() < 700000,
                        "Bukti foto belum lengkap.");
                byte[] bytes = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT);
                need(bytes.length <= 500 * 1024, "Bukti foto terlalu besar.");
                BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 2;
                showBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options),
                        "Foto absensi dari server");
            } catch (Exception error) { ui.text("Foto server belum dapat ditampilkan."); }
        }
    }

    /**
     * A null bitmap means decoding failed. Shown bitmaps are kept in images so the next render
     * recycles them.
     */
    private void showBitmap(Bitmap bitmap, String description) {
        if (bitmap == null) { ui.text("Foto belum dapat dibaca."); return; }
        images.add(bitmap);
        ImageView view = new ImageView(host.activity()); view.setAdjustViewBounds(true);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER); view.setMaxHeight(ui.dp(240));
        view.setImageBitmap(bitmap); NativeUiTheme.styleCard(view);
        view.setContentDescription(description); ui.add(view, 8);
    }

    /**
     * Ignored unless a form is loaded, the site still matches, the photo was taken for this site
     * and it is a selfie. The route picks the field; a new photo replaces the array, so a retake
     * keeps one photo.
     */
    @Override public void onPhoto(String nextRoute, JSONObject metadata) {
        if (formRoute.isBlank() || !site.equals(host.site())
                || !metadata.optString("site").equals(site)
                || !NativeEvidence.selfie(metadata)) return;
        String key = nextRoute.equals("attendance:selfie:photos") ? "photos"
                : nextRoute.equals("attendance:selfie:formPhotos") ? "formPhotos" : "";
        if (key.isBlank()) return;
        // Clock-in photos always pass; a clock-out photo is refused once the entry already holds 2
        // photos.
        int count = key.equals("photos") ? 0 : values.optJSONArray("photos").length();
        if (count >= 2) {
            host.message("Batas bukti catatan lama sudah terpakai; foto lama tetap disimpan.");
            return;
        }
        set(key, new JSONArray().put(metadata)); host.refresh();
    }

    /**
     * Used only while a form is open on the same site and the capture is valid; the location is
     * stored in the form and the form redrawn.
     */
    @Override public void onLocation(String nextRoute, JSONObject location) {
        if (nextRoute.equals("attendance:location") && !formRoute.isBlank()
                && site.equals(host.site()) && NativeLocationCapture.valid(location)) {
            set("formLocation", location); host.refresh();
        }
    }

    /**
     * Returning true keeps the user here. A running job blocks leaving. The dialog appears only on
     * the loaded form, or on the roster opened from it, and only when values or reason differ from
     * the baseline.
     */
    @Override public boolean beforeLeave(Runnable leave) {
        if (busy) { openingRoster = false; host.message("Tunggu pemeriksaan selesai. Antrean tetap tersimpan."); return true; }
        if (openingRoster) { openingRoster = false; return false; }
        if ((!formRoute.equals(route)
                && (!route.equals("attendance:workers")
                || formRoute.isBlank() || !rosterReturnRoute.equals(formRoute)))
                || baseline.equals(NativeJson.canonical(values) + "|" + reason)) return false;
        new AlertDialog.Builder(host.activity()).setTitle("Isian belum disimpan")
                .setMessage("Lanjut mengisi atau tinggalkan isian ini? Catatan yang sudah tersimpan tetap utuh.")
                .setPositiveButton("Lanjut mengisi", null)
                .setNegativeButton("Tinggalkan isian", (dialog, which) -> {
                    // Leaving drops the loaded form so coming back starts fresh instead of showing
                    // the abandoned input.
                    formRoute = ""; rosterReturnRoute = ""; baseline = ""; leave.run();
                }).show();
        return true;
    }

    /**
     * Raising generation makes any read still running discard its result.
     */
    void pauseReads() { generation++; clearRemote(); }
    /**
     * Only the screens showing server reads are redrawn, and only when no job is running.
     */
    void resumeReads() {
        if (host != null && !closed && !busy && Set.of("attendance:review",
                "attendance:recap", "attendance:shifts").contains(route)) host.refresh();
    }

    /**
     * Marks the screen closed, invalidates pending results, stops the worker and frees the
     * bitmaps.
     */
    @Override public void close() { closed = true; generation++; clearRemote(); work.shutdownNow(); recycle(); }
    /**
     * Saves form, route, selection and layout state; server reads and roster data are not saved
     * and are read again after restore.
     */
    @Override public void saveState(Bundle state) {
        state.putString("attendance_site", site);
        state.putString("attendance_route", route);
        state.putString("attendance_form", formRoute);
        state.putString("attendance_values", values.toString());
        state.putString("attendance_baseline", baseline);
        state.putString("attendance_source", sourceId);
        state.putInt("attendance_expected", expected);
        state.putString("attendance_reason", reason);
        state.putString("attendance_worker_code", workerCode);
        state.putString("attendance_worker_name", workerName);
        state.putString("attendance_worker_job", workerJobDesk);
        state.putString("attendance_roster_return", rosterReturnRoute);
        state.putString("attendance_roster_day", rosterDay);
        state.putString("attendance_day", day);
        state.putString("attendance_to_day", toDay);
        state.putBoolean("attendance_qa", qaMode);
        state.putBoolean("attendance_form_details", formDetailsExpanded);
        state.putBoolean("attendance_time_details", timeExpanded);
        state.putBoolean("attendance_roster_server", rosterServerExpanded);
        state.putBoolean("attendance_roster_history", rosterHistoryExpanded);
        state.putBoolean("attendance_more", attendanceMoreExpanded);
        state.putLong("attendance_selfie_opened", selfieOpenedAt);
    }

    /**
     * Missing date keys fall back to today; server and roster state is cleared so nothing
     * unchecked is shown after recreation.
     */
    @Override public void restoreState(Bundle state) {
        if (state == null) return;
        site = state.getString("attendance_site", "");
        route = state.getString("attendance_route", "");
        formRoute = state.getString("attendance_form", "");
        values = NativeAttendance.parse(state.getString("attendance_values", "{}"));
        baseline = state.getString("attendance_baseline", "");
        sourceId = state.getString("attendance_source", "");
        expected = state.getInt("attendance_expected", 0);
        reason = state.getString("attendance_reason", "");
        workerCode = state.getString("attendance_worker_code", "");
        workerName = state.getString("attendance_worker_name", "");
        workerJobDesk = state.getString("attendance_worker_job", "");
        rosterReturnRoute = state.getString("attendance_roster_return", "");
        rosterDay = state.getString("attendance_roster_day", NativeRules.today());
        day = state.getString("attendance_day", NativeRules.today());
        toDay = state.getString("attendance_to_day", NativeRules.today());
        qaMode = state.getBoolean("attendance_qa", false);
        formDetailsExpanded = state.getBoolean("attendance_form_details", false);
        timeExpanded = state.getBoolean("attendance_time_details", false);
        rosterServerExpanded = state.getBoolean("attendance_roster_server", false);
        rosterHistoryExpanded = state.getBoolean("attendance_roster_history", false);
        attendanceMoreExpanded = state.getBoolean("attendance_more", false);
        selfieOpenedAt = state.getLong("attendance_selfie_opened", 0);
        clearRemote();
    }

    /**
     * Formats an ISO instant in Asia/Makassar with seconds and " WITA"; a value that does not
     * parse, such as "", is returned unchanged.
     */
    private static String time(String value) {
        try { value = Instant.parse(value).atZone(ZoneId.of("Asia/Makassar"))
                .format(DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm:ss",
                        Locale.forLanguageTag("id"))) + " WITA"; } catch (Exception ignored) { }
        return value;
    }

    /**
     * Local date of an instant in Asia/Makassar; text that is not an instant throws
     * DateTimeParseException.
     */
    private static String datePart(String instant) {
        return Instant.parse(instant).atZone(ZoneId.of("Asia/Makassar")).toLocalDate().toString();
    }

    /**
     * Local hour and minute of an instant in Asia/Makassar, without seconds.
     */
    private static String hourPart(String instant) {
        return Instant.parse(instant).atZone(ZoneId.of("Asia/Makassar"))
                .format(DateTimeFormatter.ofPattern("HH:mm"));
    }

    /**
     * A blank time gives "", meaning no time. If date and HH:mm equal the source's local split,
     * the source string is returned, keeping its seconds: a clock-in at 08:15:42 left as "08:15"
     * stays 08:15:42 instead of becoming 08:15:00.
     */
    static String utcOrOriginal(String date, String time, String sourceInstant) {
        if (time.isBlank()) return "";
        if (sourceInstant != null && !sourceInstant.isBlank()
                && date.equals(datePart(sourceInstant)) && time.equals(hourPart(sourceInstant)))
            return sourceInstant;
        return utc(date, time);
    }

    /**
     * Needs two digits, a colon and two digits; LocalTime.parse still refuses values such as
     * 25:00. Asia/Makassar is UTC+8, so local 08:00 gives 00:00Z the same day and 07:00 gives
     * 23:00Z the day before.
     */
    private static String utc(String date, String time) {
        need(time.matches("\\d{2}:\\d{2}"), "Isi jam HH:mm yang benar.");
        return LocalDate.parse(date).atTime(LocalTime.parse(time))
                .atZone(ZoneId.of("Asia/Makassar")).toInstant().toString();
    }

}
