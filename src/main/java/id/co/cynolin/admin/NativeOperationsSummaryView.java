/*
 * Builds three summary cards for the host's current site and today's work date: attendance, unit
 * maintenance tickets, and timesheet plus haul trips. render passes one work date to the three
 * card builders in a fixed order. Each builder creates its card with card(), adds metric rows and
 * notes from device records, and ends with navigation buttons from action(). Counting errors
 * inside a card's try block become a note on that card, and the buttons are still added
 * afterwards. Each button holds a Guard made at render time and re-checks it on tap, so a stale
 * card cannot open a route for a different account, site, job or server.
 */
package id.co.cynolin.admin;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Site summary cards for the Beranda: attendance, unit maintenance and timesheet/ritase,
 * built only from the records available on the device.
 */
final class NativeOperationsSummaryView {
    /**
     * Indonesian locale shared by the date pattern and both number formats, so separators and
     * month names follow id-ID conventions.
     */
    private static final Locale ID = Locale.forLanguageTag("id-ID");
    /**
     * Day without a leading zero, then the short month name in the Indonesian locale, then the
     * four-digit year.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("d MMM yyyy", ID);

    /**
     * Only static members, so the class is never instantiated.
     */
    private NativeOperationsSummaryView() {
    }

    /**
     * Nothing is drawn when old is null, the host has no site, or old names a different site.
     * optString falls back to the current site, so an old object without a "site" key is accepted.
     * One workDate is used for all three cards so they describe the same day.
     */
    static void render(NativeFeatureUi ui, JSONObject old) {
        if (old == null || ui.host.site().isBlank() || !old.optString("site", ui.host.site()).equals(ui.host.site())) return;
        String workDate = NativeRules.today();
        attendance(ui, workDate);
        maintenance(ui, workDate);
        work(ui, workDate);
    }

    /**
     * Returns a NativeFeatureUi that wraps the new card layout, so later metric, note and action
     * calls on it land inside this card and not in the outer list. The anchor key combines the
     * card id and site, so a scroll position is kept per card and per site.
     */
    private static NativeFeatureUi card(NativeFeatureUi ui, String id, String title, int drawable, String help) {
        LinearLayout old = new LinearLayout(ui.host.activity());
        old.setOrientation(LinearLayout.VERTICAL);
        old.setPadding(ui.dp(14), ui.dp(14), ui.dp(14), ui.dp(14));
        NativeUiTheme.styleCard(old);
        ui.add(NativeScrollPosition.anchor(old, "operations-summary:" + id + ":" + ui.host.site()), 14);
        NativeFeatureUi child = new NativeFeatureUi(ui.host, old);
        LinearLayout header = new LinearLayout(ui.host.activity());
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(ui.host.activity());
        icon.setImageResource(drawable);
        icon.setColorFilter(0xFFB8DDFF);
        // The title beside the icon already names the card, so the icon is hidden from
        // accessibility services.
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        header.addView(icon, new LinearLayout.LayoutParams(child.dp(24), child.dp(24)));
        TextView head = text(child, title, 18, true);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        labelParams.setMarginStart(child.dp(9));
        header.addView(head, labelParams);
        // The button is created with an empty action and the real listener is set afterwards. The
        // listener refers to helpButton as the anchor for the help view, and a lambda cannot use
        // the variable inside its own initializer.
        Button helpButton = NativeArt.button(ui.host.activity(), "?", false, 0, () -> {
        });
        helpButton.setOnClickListener(view -> NativeHelp.showText(ui.host.activity(), title, help, helpButton));
        helpButton.setContentDescription("Bantuan " + title);
        helpButton.setPadding(0, 0, 0, 0);
        // Both minimum-height setters are called and the layout is fixed at 44dp square, so the
        // small "?" still gets a full-size touch target.
        helpButton.setMinHeight(child.dp(44));
        helpButton.setMinimumHeight(child.dp(44));
        header.addView(helpButton, new LinearLayout.LayoutParams(child.dp(44), child.dp(44)));
        child.add(header, 0);
        return child;
    }

    /**
     * Shared text factory: light text colour, 2dp extra line spacing and the themed typeface.
     * Callers override the colour or gravity when needed.
     */
    private static TextView text(NativeFeatureUi ui, String body, int size, boolean bold) {
        TextView old = new TextView(ui.host.activity());
        old.setText(body);
        old.setTextSize(size);
        old.setTextColor(0xFFF7FBFF);
        old.setLineSpacing(ui.dp(2), 1f);
        NativeUiTheme.textFace(old, bold);
        return old;
    }

    /**
     * Label and value each get weight 1, so each takes half the row, with the value right-aligned
     * after a 12dp gap.
     */
    private static void metric(NativeFeatureUi ui, String label, String value) {
        LinearLayout row = new LinearLayout(ui.host.activity());
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView left = text(ui, label, 14, false);
        TextView right = text(ui, value, 16, true);
        left.setTextColor(0xFFD0DEEB);
        right.setTextColor(0xFFB8DDFF);
        right.setGravity(Gravity.END);
        row.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams value2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        value2.setMarginStart(ui.dp(12));
        row.addView(right, value2);
        ui.add(row, 10);
    }

    /**
     * workDate must be an ISO yyyy-MM-dd string, because LocalDate.parse throws on any other form.
     */
    private static String date(String workDate) { return DATE.format(LocalDate.parse(workDate)); }

    /**
     * Shows up to as many decimals as the value really has, never limited below two and capped at
     * thirty, and drops trailing zeros. Examples: 7.50 strips to 7.5 (scale 1) and prints "7,5".
     * 12.000 strips to 12 (scale 0) and prints "12". 0.125 has scale 3 and prints "0,125". A
     * negative scale such as 1E+2 is clamped to 0.
     */
    private static String quantity(BigDecimal value) {
        NumberFormat format = NumberFormat.getNumberInstance(ID);
        int scale = Math.max(0, value.stripTrailingZeros().scale());
        format.setMaximumFractionDigits(Math.min(30, Math.max(2, scale)));
        format.setMinimumFractionDigits(0);
        return format.format(value);
    }

    /**
     * Exceptions without a message fall back to a generic hint to open the records, so a note
     * never ends in "null".
     */
    private static String message(Exception error) {
        return error.getMessage() == null ? "Buka catatan untuk memeriksa datanya." : error.getMessage();
    }

    /**
     * A read-only summary hides every action. Otherwise NativeJobAccess.workRoute decides per
     * route from the job desk, authorization job desk, manager flag, store and site.
     */
    private static boolean allowed(NativeFeatureHost host, String route) {
        return !host.summaryReadOnly() && NativeJobAccess.workRoute(
                host.jobDesk(), host.authorizationJobDesk(), host.manager(), route, host.store(), host.site());
    }

    /**
     * A button is left out entirely when the route is not allowed at render time. The Guard
     * snapshot is taken now, not at click time, so the click can detect any change of account,
     * site, job or origin since render.
     */
    private static void action(NativeFeatureUi ui, String label, String route, boolean prepare) {
        if (!allowed(ui.host, route)) return;
        Guard guard = new Guard(ui.host);
        ui.button(label, prepare, () -> {
            try {
                guard.require();
                // The permission is checked again on tap, because the job choice may have changed
                // after the card was drawn. Any failure is shown as a host message and never
                // thrown out of the click handler.
                if (!allowed(ui.host, route)) throw new IllegalStateException("Pilihan pekerjaan berubah. Buka kembali Beranda.");
                ui.host.open(route);
            } catch (Exception error) {
                ui.host.message(message(error));
            }
        });
    }

    /**
     * Attendance rows count only when they have a body, belong to this work date and site, and
     * carry an id not seen before: locals.add returns false on a repeated id, which skips
     * duplicates. Rows that fail validation are counted in skipped and left out of every total.
     * Workers are keyed by workerCode, so two shifts of one worker count once.
     */
    private static void attendance(NativeFeatureUi ui, String workDate) {
        NativeFeatureUi child = card(ui, "attendance", "Absensi karyawan", R.drawable.dash_clipboard_check,
                "Ringkasan memakai absensi yang tersedia di perangkat untuk tanggal kerja yang ditampilkan. Pekerja yang absen pada beberapa shift dihitung sekali pada jumlah pekerja.\n\nTidak adanya catatan tidak dianggap mangkir. Perangkat ini belum tentu menyimpan seluruh absensi site.\n\nPersetujuan hanya dihitung dari jawaban server untuk versi absensi yang sama. Keputusan yang baru disiapkan atau belum dikonfirmasi tetap ditandai belum terkonfirmasi. Nama, NIK dan selfie tidak ditampilkan pada kartu ini.");
        child.note(NativeSites.label(ui.host.store(), ui.host.site()) + " · " + date(workDate));
        try {
            NativeFeatureHost host = child.host;
            NativeAttendance state = new NativeAttendance(host.store());
            JSONArray rows = state.list(host.site(), "entry");
            Set<String> locals = new HashSet<>(), employees = new HashSet<>();
            Set<String> openEmployees = new HashSet<>(), completeEmployees = new HashSet<>();
            Map<String, JSONObject> entries = new LinkedHashMap<>();
            int skipped = 0;
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i), body = row == null ? null : row.optJSONObject("body");
                if (body == null || !workDate.equals(body.optString("workDate"))
                        || !host.site().equals(row.optString("site")) || !locals.add(row.optString("id")))
                    continue;
                try {
                    NativeAttendance.validate("entry", body, false);
                    entries.put(row.optString("id"), row);
                    String key = body.optString("workerCode");
                    employees.add(key);
                    // JSONObject.isNull is true both for an explicit null and for a missing key,
                    // so a row with no clockOutAt counts as still open.
                    if (body.isNull("clockOutAt")) openEmployees.add(key);
                    else completeEmployees.add(key);
                } catch (Exception ignored) {
                    skipped++;
                }
            }
            // A worker with any open shift is not counted as complete.
            completeEmployees.removeAll(openEmployees);
            // With no valid entries, the note tells apart "no records at all" (skipped is zero)
            // from "records exist but none passed validation".
            if (entries.isEmpty()) {
                child.note(skipped == 0
                        ? "Belum ada catatan absensi untuk tanggal ini di perangkat."
                        : "Catatan absensi perlu diperiksa sebelum jumlahnya dapat ditampilkan.");
            } else {
                metric(child, "Pekerja tercatat masuk", employees.size() + " pekerja");
                metric(child, "Belum pulang", openEmployees.size() + " pekerja");
                metric(child, "Selesai masuk & pulang", completeEmployees.size() + " pekerja");
                // Keeps a queue head only when it points at a counted entry, targets the entry's
                // current revision, and is of kind entry or decision. If several heads match one
                // entry, the last one in the list wins.
                Map<String, JSONObject> confirmedHeads = new HashMap<>();
                JSONArray heads = state.queueHeads(host.site(), "");
                for (int i = 0; i < heads.length(); i++) {
                    JSONObject head = heads.optJSONObject(i), source = head == null ? null : entries.get(head.optString("sourceId"));
                    if (source != null && head.optInt("sourceVersion") == source.optInt("revision")
                            && Set.of("entry", "decision").contains(head.optString("kind")))
                        confirmedHeads.put(source.optString("id"), head);
                }
                int confirmedApproved = 0, confirmedRejected = 0, submittedConfirmation = 0;
                // Only closed entries are put into approval buckets. Each closed entry lands in
                // exactly one bucket, and anything without a verified approve or reject, including
                // no head at all, counts as unconfirmed. So reviewed equals the number of closed
                // entries.
                for (JSONObject row : entries.values()) {
                    if (row.optJSONObject("body").isNull("clockOutAt")) continue;
                    String decision = confirmedDecision(host, state, row, confirmedHeads.get(row.optString("id")));
                    if ("approved".equals(decision)) confirmedApproved++;
                    else if ("rejected".equals(decision)) confirmedRejected++;
                    else submittedConfirmation++;
                }
                int reviewed = confirmedApproved + confirmedRejected + submittedConfirmation;
                if (reviewed > 0) {
                    child.note("Konfirmasi persetujuan yang tersimpan untuk " + reviewed + " catatan selesai:");
                    metric(child, "Disetujui PIC", confirmedApproved + " catatan");
                    metric(child, "Ditolak PIC", confirmedRejected + " catatan");
                    metric(child, "Belum terkonfirmasi", submittedConfirmation + " catatan");
                }
                // entries.size() counts records, which can be higher than the worker count above
                // when a worker has several shifts.
                child.note(entries.size() + " catatan absensi · jumlah pekerja tidak menggandakan shift.");
            }
            if (skipped > 0) child.note(skipped + " catatan belum dapat dihitung. Periksa sumber absensinya.");
            // A separate store summary supplies shift schedules and pending operations. Each note
            // appears only when its count is positive.
            JSONObject count = NativeAttendance.summary(host.store(), host.site(), workDate);
            if (count.optInt("shifts") > 0)
                child.note(count.optInt("shifts") + " jadwal shift tersimpan untuk tanggal ini.");
            if (count.optInt("pendingOperations") > 0)
                child.note(count.optInt("pendingOperations") + " perubahan absensi lokasi ini belum dikonfirmasi server, termasuk tanggal lain.");
            child.note("Ringkasan dari data yang tersedia di perangkat; bukan daftar seluruh karyawan yang seharusnya hadir.");
        } catch (Exception error) {
            child.note("Absensi belum dapat diringkas. " + message(error));
        }
        // The buttons are added after the try block, so they appear even when the summary failed.
        // Team recap and PIC review also need a role check on the authorization job desk and
        // manager flag.
        action(child, "Absen masuk / pulang", "attendance:home", false);
        if (NativeAttendanceScreen.teamAttendance(child.host.authorizationJobDesk(), child.host.manager())) {
            action(child, "Rekap absensi tim", "attendance:recap", false);
        }
        if (NativeAttendanceScreen.manageAttendance(child.host.authorizationJobDesk(), child.host.manager())) {
            action(child, "Persetujuan PIC", "attendance:review", false);
        }
    }

    /** Returns "approved" or "rejected" only when a verified server receipt matches the current entry, else "". */
    private static String confirmedDecision(
            NativeFeatureHost host, NativeAttendance state, JSONObject source, JSONObject head) {
        // Without a head, or with a head not yet in the received state, the entry stays
        // unconfirmed.
        if (head == null || !"received".equals(head.optString("state"))) return "";
        try {
            JSONObject outbox = state.outbox(head.optString("id"));
            // The outbox record must be local (not remote) and received, must target the same
            // revision, and its frozen sourceBody must equal the current body in canonical JSON
            // form. It must also come from the same service origin and project, and must not be
            // flagged for a server check after a backup. Any edit to the entry after submission
            // therefore drops it back to unconfirmed.
            if (outbox == null || outbox.optBoolean("remote") || !"received".equals(outbox.optString("state"))
                    || outbox.optInt("sourceVersion") != source.optInt("revision")
                    || !NativeJson.canonical(outbox.optJSONObject("sourceBody"))
                    .equals(NativeJson.canonical(source.optJSONObject("body")))
                    || !outbox.optString("origin").equals(NativeAccountStorage.serviceOrigin(host.store().context()))
                    || !outbox.optString("projectId").equals(host.projectId())
                    || NativeBackup.requiresServerCheck(host.store(), "attendance:" + outbox.optString("id")))
                return "";
            JSONObject envelope = outbox.optJSONObject("envelope"), receipt = outbox.optJSONObject("receipt");
            if (envelope == null || receipt == null) return "";
            // These two calls are used only for their exceptions: a frozen source or receipt that
            // does not validate lands in the catch and yields "".
            NativeAttendanceSync.validateFrozenSource(outbox);
            NativeAttendanceSync.receipt(outbox, receipt, envelope);
            // A decision must rest on the exact version the server had acknowledged before. The
            // previous receipt must exist, have the same source version, and match the envelope's
            // expected revision and content hash.
            if (outbox.optString("kind").equals("decision")) {
                JSONObject previous = NativeAttendance.previousReceipt(
                        host.store().getReadableDatabase(), outbox, true);
                if (previous == null
                        || previous.optInt("sourceVersion") != source.optInt("revision")
                        || previous.optInt("revision") != envelope.optInt("expectedRevision")
                        || !previous.optString("contentHash")
                                .equals(envelope.optString("expectedContentHash"))) return "";
            }
            // A decision record carries its verdict in the envelope. An entry record takes it from
            // the state of serverDecision, and yields "" when that object is missing.
            String decision = outbox.optString("kind").equals("decision")
                    ? envelope.optString("decision")
                    : outbox.optJSONObject("serverDecision") == null ? ""
                    : outbox.optJSONObject("serverDecision").optString("state");
            // Only the two final verdicts are passed on. Any other state, such as pending, counts
            // as unconfirmed.
            return Set.of("approved", "rejected").contains(decision) ? decision : "";
        } catch (Exception error) {
            // Every failure, including a validation exception, leaves the entry unconfirmed
            // instead of breaking the card.
            return "";
        }
    }

    /**
     * Merges saved local records of one kind with remote choices, keyed by id in insertion order.
     * Any local row with an id, even one not in the saved status, hides a remote row with that id,
     * so a local edit or draft always takes precedence. If the remote lookup throws, only the
     * local rows are returned.
     */
    private static Map<String, JSONObject> records(NativeFeatureHost host, String kind) {
        Map<String, JSONObject> result = new LinkedHashMap<>();
        JSONArray rows = host.store().list(kind, host.site(), "infrastructure");
        Set<String> localIds = new HashSet<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null || !host.site().equals(row.optString("site")) || !kind.equals(row.optString("kind"))) continue;
            localIds.add(row.optString("id"));
            if (row.optString("status").equals("saved")) result.put(row.optString("id"), row);
        }
        try {
            JSONArray remote = NativeOperationalSources.choices(host.store(), host.site(), kind);
            for (int i = 0; i < remote.length(); i++) {
                JSONObject row = remote.optJSONObject(i);
                if (row == null || localIds.contains(row.optString("id"))
                        || !row.optString("status").equals("saved") || !host.site().equals(row.optString("site"))
                        || !kind.equals(row.optString("kind"))) continue;
                result.put(row.optString("id"), row);
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    private static void maintenance(NativeFeatureUi ui, String workDate) {
        NativeFeatureUi child = card(ui, "maintenance", "Perawatan unit", R.drawable.dash_wrench,
                "Satu rangkaian tiket perawatan dihitung sekali. Keluhan, penugasan, pengerjaan dan penyelesaian mengikuti catatan tersimpan yang tersedia sampai tanggal ini.\n\nJika satu rangkaian memiliki beberapa catatan akhir yang belum dapat dipastikan, statusnya ditandai perlu diperiksa. Jumlah tiket bukan jumlah alat rusak. Kondisi alat memerlukan catatan kondisi unit tersendiri.");
        child.note(NativeSites.label(child.host.store(), child.host.site()) + " · sampai " + date(workDate));
        try {
            Map<String, JSONObject> records = records(child.host, "maintenance");
            Map<String, List<JSONObject>> chains = new LinkedHashMap<>();
            int skipped = 0;
            for (JSONObject row : records.values()) {
                JSONObject body = row.optJSONObject("body");
                // Records without a valid date are counted as skipped. Records dated after
                // workDate are ignored silently, because the card covers everything up to that
                // date.
                if (body == null || !NativeRules.validDate(body.optString("date"))) {
                    skipped++;
                    continue;
                }
                // This is a plain string comparison, so it orders correctly only when both dates
                // share the same zero-padded year-month-day form.
                if (body.optString("date").compareTo(workDate) > 0) continue;
                // The chain key is rootTicketId, then parentSourceId, then the record's own id.
                // optString with a default returns the record id only when parentSourceId is
                // absent, so a present but blank parent is caught by the next check. A record
                // without rootTicketId is grouped under its direct parent.
                String root = body.optString("rootTicketId");
                if (root.isBlank()) root = body.optString("parentSourceId", row.optString("id"));
                if (root.isBlank()) root = row.optString("id");
                chains.computeIfAbsent(root, key -> new ArrayList<>()).add(row);
            }
            int needsAction = 0, moving = 0, closed = 0, unclear = 0;
            for (List<JSONObject> chain : chains.values()) {
                Set<String> parentIds = new HashSet<>();
                for (JSONObject row : chain) {
                    String parent = row.optJSONObject("body").optString("parentSourceId");
                    if (!parent.isBlank()) parentIds.add(parent);
                }
                // The latest record of a chain is the one no other record points to as parent.
                List<JSONObject> tips = new ArrayList<>();
                for (JSONObject row : chain) if (!parentIds.contains(row.optString("id"))) tips.add(row);
                if (tips.size() != 1) {
                    unclear++;
                    continue;
                }
                String status = tips.get(0).optJSONObject("body").optString("ticketStatus");
                // The tip's ticketStatus decides the bucket, and any status text not listed here
                // is unclear. The four buckets together therefore always add up to the number of
                // chains.
                switch (status) {
                    case "Dilaporkan", "Dibuka kembali" -> needsAction++;
                    case "Ditugaskan", "Dikerjakan" -> moving++;
                    case "Selesai" -> closed++;
                    default -> unclear++;
                }
            }
            // The closing note depends only on whether any chain exists. The metric rows are drawn
            // only when one does.
            String empty = chains.isEmpty()
                    ? "Belum ada catatan perawatan yang dapat diringkas pada lokasi ini."
                    : "Tindak lanjut dalam rangkaian yang sama tidak dihitung sebagai keluhan baru.";
            if (!chains.isEmpty()) {
                metric(child, "Rangkaian perawatan", chains.size() + " tiket");
                metric(child, "Perlu ditangani", needsAction + " tiket");
                metric(child, "Ditugaskan / dikerjakan", moving + " tiket");
                metric(child, "Selesai tercatat", closed + " tiket");
                if (unclear > 0) metric(child, "Rangkaian perlu diperiksa", unclear + " tiket");
            }
            child.note(empty);
            if (skipped > 0) {
                child.note(skipped + " catatan belum dapat dihitung. Periksa tanggal dan sumber perawatan.");
            }
            child.note("Status berdasarkan catatan yang tersedia di perangkat, bukan pemeriksaan kondisi alat secara langsung.");
        } catch (Exception error) {
            child.note("Perawatan belum dapat diringkas. " + message(error));
        }
        action(child, "Catat keluhan unit", "pick-unit:maintenance", false);
        action(child, "Lihat perawatan unit", "list:maintenance", false);
    }

    /**
     * Only operation records dated exactly workDate feed the timesheet totals. The haul trips sit
     * in a second try block, so a failure in one half still lets the other half and the buttons
     * render.
     */
    private static void work(NativeFeatureUi ui, String workDate) {
        NativeFeatureUi child = card(ui, "timesheet", "Timesheet & ritase", R.drawable.dash_chart_no_axes_combined,
                "Timesheet berasal dari laporan operasional unit. Jam kerja dan waktu menunggu memakai isian masing-masing, tanpa dihitung dari jumlah rit. Angka yang belum diisi tidak dianggap nol.\n\nHM dan KM tetap terpisah. Rentang meter yang bertumpang tindih pada unit yang sama dihitung sekali. Selisih HM bukan pengganti isian jam kerja.\n\nRitase memakai jumlah perjalanan pada laporan angkutan tersimpan tanggal ini. Draf, catatan dibatalkan dan tanggal lain tidak dihitung. Kartu merangkum lokasi ini, termasuk pekerjaan di luar rencana yang sedang dilihat.");
        child.note(NativeSites.label(child.host.store(), child.host.site()) + " · " + date(workDate));
        try {
            OperationTotals totals = new OperationTotals();
            for (JSONObject row : records(child.host, "operation").values()) {
                JSONObject body = row.optJSONObject("body");
                if (body != null && workDate.equals(body.optString("date"))) totals.add(row);
            }
            if (totals.reports == 0) child.note("Belum ada laporan operasional untuk tanggal ini di perangkat.");
            else {
                metric(child, "Laporan operasional", totals.reports + " catatan · " + totals.units.size() + " unit");
                // One unparseable hour value in any report marks both the work-hour and waiting
                // metrics for checking. A count of zero shows "not filled", never a total of 0.
                metric(child, "Jam kerja tercatat", totals.invalid > 0 ? "Perlu diperiksa"
                        : totals.workCount == 0 ? "Belum diisi" : quantity(totals.hours) + " jam");
                metric(child, "Waktu menunggu", totals.invalid > 0 ? "Perlu diperiksa"
                        : totals.waitCount == 0 ? "Belum diisi" : quantity(totals.waiting) + " jam");
                // The note appears when at least one report left work hours or waiting time blank.
                if (totals.workCount < totals.reports || totals.waitCount < totals.reports) {
                    child.note("Jam kerja terisi pada " + totals.workCount + " dari " + totals.reports
                            + " laporan; waktu menunggu pada " + totals.waitCount + " laporan.");
                }
                // If any report has a bad or incomplete meter reading, both HM and KM totals are
                // hidden, so a partial sum is never shown.
                if (totals.meterInvalid > 0) child.note(totals.meterInvalid
                        + " laporan memiliki bacaan meter yang perlu diperiksa; total HM/KM belum ditampilkan.");
                else {
                    if (!totals.hm.isEmpty()) metric(child, "HM tercatat", quantity(OperationTotals.union(totals.hm)) + " HM");
                    if (!totals.km.isEmpty()) metric(child, "Jarak tercatat", quantity(OperationTotals.union(totals.km)) + " km");
                }
            }
        } catch (Exception error) {
            child.note("Timesheet belum dapat diringkas. " + message(error));
        }
        try {
            // Trips count only for rows with a body, the saved status, this work date, and an id
            // not seen before.
            JSONArray rows = NativePlanning.list(child.host.store(), child.host.site(), "retase");
            Set<String> locals = new HashSet<>();
            BigInteger total = BigInteger.ZERO;
            int saved = 0, invalid = 0;
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i), body = row == null ? null : row.optJSONObject("body");
                if (body == null || !row.optString("status").equals("saved")
                        || !workDate.equals(body.optString("date")) || !locals.add(row.optString("id"))) continue;
                saved++;
                try {
                    String count = body.optString("rit");
                    // Only positive integers without a leading zero are accepted: "0", "-1", "2.5"
                    // and "" all count as invalid. BigInteger keeps large totals from overflowing.
                    if (!count.matches("[1-9][0-9]*")) throw new IllegalArgumentException("Jumlah rit belum sah.");
                    total = total.add(new BigInteger(count));
                } catch (Exception error) {
                    invalid++;
                }
            }
            if (saved == 0) child.note("Belum ada catatan ritase angkutan untuk tanggal ini.");
            else {
                // An invalid trip count still counts toward saved but hides the total, so the
                // metric asks for a check instead of showing a partial sum.
                metric(child, "Ritase angkutan", invalid > 0 ? "Perlu diperiksa"
                        : NumberFormat.getIntegerInstance(ID).format(total) + " rit");
                child.note(saved + " laporan angkutan tersimpan. Rit tidak dikonversi menjadi jam kerja, ton atau volume.");
            }
        } catch (Exception error) {
            child.note("Ritase belum dapat diringkas. " + message(error));
        }
        action(child, "Catat timesheet unit", "pick-unit:operation", false);
        action(child, "Lihat timesheet unit", "list:operation", false);
        action(child, "Catat ritase angkutan", "planning:new:retase", false);
        action(child, "Lihat ritase angkutan", "planning:list:retase", false);
    }

    /**
     * Accumulator for one timesheet card, filled row by row by add and read directly by work().
     */
    private static final class OperationTotals {
        /**
         * reports counts every row added. workCount and waitCount count rows whose field was
         * filled. invalid counts rows whose hours failed to parse, and meterInvalid counts rows
         * with a bad meter type or reading.
         */
        int reports, workCount, waitCount, invalid, meterInvalid;
        BigDecimal hours = BigDecimal.ZERO, waiting = BigDecimal.ZERO;
        final Set<String> units = new HashSet<>();
        /**
         * Meter ranges per unit id, each stored as a {start, end} pair, kept apart for HM and KM.
         */
        final Map<String, List<BigDecimal[]>> hm = new LinkedHashMap<>(), km = new LinkedHashMap<>();

        /**
         * The caller guarantees a non-null body. Both hour fields share one try block. If jamKerja
         * fails, jamStandby is not read for that row. If only jamStandby fails, the hours and
         * workCount already added stay.
         */
        void add(JSONObject row) {
            JSONObject body = row.optJSONObject("body");
            reports++;
            String unit = body.optString("unitId");
            if (!unit.isBlank()) units.add(unit);
            try {
                if (!body.optString("jamKerja").isBlank()) {
                    hours = hours.add(NativeRules.quantity(body.optString("jamKerja")));
                    workCount++;
                }
                if (!body.optString("jamStandby").isBlank()) {
                    waiting = waiting.add(NativeRules.quantity(body.optString("jamStandby")));
                    waitCount++;
                }
            } catch (Exception error) {
                invalid++;
            }
            try {
                // HM and KM use the generic awal/akhir fields, while HM+KM uses prefixed fields
                // for each meter. "Tanpa meter" adds nothing, and any other type counts as a meter
                // error.
                switch (body.optString("meterType")) {
                    case "HM" -> span(hm, unit, body, "awal", "akhir");
                    case "KM" -> span(km, unit, body, "awal", "akhir");
                    case "HM+KM" -> {
                        span(hm, unit, body, "hmAwal", "hmAkhir");
                        span(km, unit, body, "kmAwal", "kmAkhir");
                    }
                    case "Tanpa meter" -> {
                    }
                    default -> meterInvalid++;
                }
            } catch (Exception error) {
                meterInvalid++;
            }
        }

        /**
         * Throws when the unit or either reading is blank, or when the end reading is below the
         * start. A zero-length range is allowed and adds 0.
         */
        private static void span(Map<String, List<BigDecimal[]>> target, String unit,
                                 JSONObject body, String start, String finish) {
            if (unit.isBlank() || body.optString(start).isBlank() || body.optString(finish).isBlank()) {
                throw new IllegalArgumentException("Bacaan meter belum lengkap.");
            }
            BigDecimal first = NativeRules.quantity(body.optString(start));
            BigDecimal last = NativeRules.quantity(body.optString(finish));
            if (last.compareTo(first) < 0) throw new IllegalArgumentException("Bacaan akhir mendahului awal.");
            target.computeIfAbsent(unit, key -> new ArrayList<>()).add(new BigDecimal[]{first, last});
        }

        /** Sums the meter ranges per unit, counting overlapping ranges only once. */
        static BigDecimal union(Map<String, List<BigDecimal[]>> all) {
            BigDecimal total = BigDecimal.ZERO;
            for (List<BigDecimal[]> spans : all.values()) {
                // Sorts each unit's list in place by start, so overlapping ranges sit next to each
                // other for one merge pass.
                spans.sort(Comparator.comparing(span -> span[0]));
                BigDecimal start = null, finish = null;
                for (BigDecimal[] span : spans) {
                    if (start == null) {
                        start = span[0];
                        finish = span[1];
                    } else if (span[0].compareTo(finish) <= 0) {
                        finish = finish.max(span[1]);
                    } else {
                        total = total.add(finish.subtract(start));
                        start = span[0];
                        finish = span[1];
                    }
                }
                // The last open interval has to be added after the loop, or each unit would lose
                // its final range.
                if (start != null) total = total.add(finish.subtract(start));
            }
            return total;
        }
    }

    /**
     * Snapshot taken when a button is built: the host, the exact store instance, the account, site
     * and job desk, and the service origin at that moment.
     */
    private record Guard(NativeFeatureHost host, NativeStore store, String account,
                         String site, String job, String origin) {
        Guard(NativeFeatureHost host) {
            this(host, host.store(), host.accountId(), host.site(), host.jobDesk(),
                    NativeAccountStorage.serviceOrigin(host.store().context()));
        }

        /**
         * Fails if the activity is closing, the store object was replaced, the host account
         * changed or is no longer the active stored account, the site or job desk changed, or the
         * service origin changed. The exception message is then shown by action().
         */
        void require() {
            if (host.activity().isFinishing() || host.activity().isDestroyed() || host.store() != store
                    || !account.equals(host.accountId()) || !account.equals(NativeAccountStorage.activeAccountId(store.context()))
                    || !site.equals(host.site()) || !job.equals(host.jobDesk())
                    || !origin.equals(NativeAccountStorage.serviceOrigin(store.context()))) {
                throw new IllegalStateException("Akun, lokasi atau tugas berubah. Buka kembali ringkasan.");
            }
        }
    }
}
