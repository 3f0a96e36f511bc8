/*
 * Builds the native home screen for the signed-in worker's job desk. It shows a title, a date
 * note, a focus card, a location button, an attendance button, task cards and shared record,
 * report and summary cards. render drives the whole sequence. workActions supplies the task routes
 * for the desk at the current site. Every route, including attendance and shared cards, is shown
 * only if allowed passes it through NativeJobAccess.workRoute with the host's job desk,
 * authorization desk, manager flag, store and site. Cards are wrapped by
 * NativeScrollPosition.anchor under keys such as "role-home:task:" plus the route.
 */
package id.co.cynolin.admin;

import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeRoleHome {
    /**
     * Routes in this set never become task cards. Of these, records, reports:home and site-summary
     * get their own cards later in render, and attendance is handled by its own button with
     * different routes.
     */
    private static final Set<String> SHARED = Set.of(
            "attendance:home",
            "site-summary",
            "site-overview",
            "reports:home",
            "records"
    );

    private NativeRoleHome() {
    }

    /**
     * Adds views to root in a fixed order, so the screen order follows the call order below. If
     * the host's job desk id is unknown, only a prompt title is shown and nothing else is
     * rendered.
     */
    static void render(NativeFeatureHost host, LinearLayout root) {
        NativeFeatureUi ui = new NativeFeatureUi(host, root);
        NativeJobDesk desk = NativeJobDesk.find(host.jobDesk());
        if (desk == null) {
            ui.title("Pilih jobdesk", "Pilih pekerjaan Anda untuk membuka menu yang sesuai.");
            return;
        }
        // The site-specific variant of the desk supplies the title, the description and the id
        // used by every later step, so role checks see the same desk the title shows.
        NativeJobDesk current = desk.atSite(host.site());
        String location = NativeSites.label(host.store(), host.site());

        ui.title(current.title(), "Halo, " + host.person());
        // today() is parsed as an ISO local date and formatted with Indonesian full weekday and
        // month names.
        ui.note(location + " · " + LocalDate.parse(NativeRules.today())
                .format(DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", Locale.forLanguageTag("id-ID"))));
        focusCard(host, ui, current);
        // The " · Ganti" suffix appears only when switching is possible. The click handler checks
        // again when tapped, because the host's answer may change after the button is built.
        Button changePlace = ui.button(
                "Lokasi: " + location + (host.canChooseWorkContext() ? " · Ganti" : ""),
                false,
                () -> {
                    if (host.canChooseWorkContext()) {
                        host.chooseWorkContext();
                    }
                }
        );
        // When switching is not possible, the button stays visible but disabled, so it acts as a
        // read-only location label.
        changePlace.setEnabled(host.canChooseWorkContext());
        changePlace.setContentDescription("Lokasi dan jobdesk. " + location
                + ". " + current.title() + ". Ketuk untuk mengganti lokasi atau jobdesk.");
        attendance(host, ui);
        // Leadership sees the site summary right after attendance. Every other desk gets the same
        // card at the bottom of the screen, so it is never shown twice.
        if (current.id().equals("leadership")) {
            summary(host, ui);
        }

        // Filtering keeps the order from workActions, so the first permitted action becomes the
        // first card.
        List<NativeJobDesk.Action> core = workActions(current.id(), host.site());
        List<NativeJobDesk.Action> actions = new ArrayList<>();
        for (NativeJobDesk.Action action : core) {
            if (allowed(host, action.route())) {
                actions.add(action);
            }
        }

        if (!actions.isEmpty()) {
            ui.section(sectionTitle(current.id()), "");
            // The first four permitted actions go under the desk's section title, and anything
            // after that goes under "Pekerjaan lainnya". For example, six actions give cards 0 to
            // 3 in the first section and cards 4 and 5 in the second.
            for (int index = 0; index < Math.min(4, actions.size()); index++) {
                taskCard(host, ui, actions.get(index), index == 0);
            }
            if (actions.size() > 4) {
                ui.section("Pekerjaan lainnya", "");
                for (int index = 4; index < actions.size(); index++) {
                    taskCard(host, ui, actions.get(index), false);
                }
            }
        } else {
            // Shown when the desk has no actions or none of them pass the access check. The
            // records and report cards below may still appear.
            ui.note("Belum ada tugas yang dapat dibuka pada lokasi dan akun ini.");
        }

        ui.section("Catatan & laporan", "");
        shared(host, ui, "Catatan pekerjaan saya",
                "Buka catatan tersimpan dan lanjutkan pekerjaan sesuai jobdesk ini.", "records");
        shared(host, ui, "Laporan harian PDF",
                "Pilih lokasi dan tanggal, periksa hasilnya, lalu simpan PDF.", "reports:home");
        if (!current.id().equals("leadership")) {
            summary(host, ui);
        }
    }

    /**
     * Returns an immutable list of the desk's actions at the site, without SHARED routes.
     * Duplicate routes keep only their first action, in the original order. For example, routes
     * [list:fuel, records, list:fuel] give one list:fuel action. An unknown desk id gives an empty
     * list.
     */
    static List<NativeJobDesk.Action> workActions(String jobDeskId, String site) {
        NativeJobDesk desk = NativeJobDesk.find(jobDeskId);
        if (desk == null) {
            return List.of();
        }
        LinkedHashMap<String, NativeJobDesk.Action> unique = new LinkedHashMap<>();
        for (NativeJobDesk.Action action : desk.atSite(site).actions()) {
            if (!SHARED.contains(action.route())) {
                unique.putIfAbsent(action.route(), action);
            }
        }
        return List.copyOf(unique.values());
    }

    /**
     * Draws a card with the desk's role image at 64dp and a column holding a heading and the desk
     * description. The column has weight 1, so it takes the width left over after the icon.
     */
    private static void focusCard(NativeFeatureHost host, NativeFeatureUi ui, NativeJobDesk desk) {
        LinearLayout card = new LinearLayout(host.activity());
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(ui.dp(10), ui.dp(10), ui.dp(10), ui.dp(10));
        NativeUiTheme.styleCard(card);

        ImageView icon = NativeArt.image(host.activity(), NativeArt.role(desk.id()), 64, 64);
        card.addView(icon, new LinearLayout.LayoutParams(ui.dp(64), ui.dp(64)));

        LinearLayout text = new LinearLayout(host.activity());
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(ui.dp(10), 0, 0, 0);
        text.addView(text(host, "Fokus pekerjaan", 16, true));
        TextView detail = text(host, desk.description(), 14, false);
        detail.setTextColor(0xffd0deeb);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the description spans the column and
        // grows with its text.
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(-1, -2);
        detailParams.topMargin = ui.dp(5);
        text.addView(detail, detailParams);
        card.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        ui.add(NativeScrollPosition.anchor(card, "role-home:focus:" + desk.id()), 12);
    }

    private static void taskCard(
            NativeFeatureHost host,
            NativeFeatureUi ui,
            NativeJobDesk.Action action,
            boolean strong
    ) {
        LinearLayout row = new LinearLayout(host.activity());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(ui.dp(14), ui.dp(14), ui.dp(14), ui.dp(14));
        // A minimum height of 72dp keeps one-line cards tappable at a steady size.
        row.setMinimumHeight(ui.dp(72));
        NativeUiTheme.styleCard(row);

        ImageView icon = new ImageView(host.activity());
        icon.setImageResource(icon(action.route()));
        icon.setColorFilter(0xffb8ddff);
        // The icon and arrow are hidden from accessibility because the row carries one combined
        // description.
        icon.setImportantForAccessibility(ImageView.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(icon, new LinearLayout.LayoutParams(ui.dp(27), ui.dp(27)));

        LinearLayout text = new LinearLayout(host.activity());
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(ui.dp(12), 0, ui.dp(8), 0);
        text.addView(text(host, action.title(), 16, true));
        String hint = taskHint(action.route());
        if (!hint.isBlank()) {
            TextView detail = text(host, hint, 14, false);
            detail.setTextColor(0xffd0deeb);
            LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(-1, -2);
            detailParams.topMargin = ui.dp(4);
            text.addView(detail, detailParams);
        }
        row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));

        // The arrow is a plain text glyph. It sizes itself with wrap-content, so the text column
        // with weight 1 absorbs any width change.
        TextView arrow = text(host, "›", 24, true);
        arrow.setTextColor(0xffb8ddff);
        arrow.setImportantForAccessibility(TextView.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(arrow, new LinearLayout.LayoutParams(-2, -2));

        row.setFocusable(true);
        row.setClickable(true);
        // Screen readers read the title followed by the same hint text shown on screen.
        row.setContentDescription(action.title() + ". " + hint);
        row.setOnClickListener(source -> host.open(action.route()));
        // Reporting the row as a Button makes assistive services announce it as an actionable
        // control rather than a layout.
        row.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(view, info);
                info.setClassName(Button.class.getName());
            }
        });
        // The combined card owns focus, so child labels must never be exposed twice.
        for (int index = 0; index < row.getChildCount(); index++) {
            row.getChildAt(index).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        }
        // Because workActions removes duplicate routes, each anchor key is unique within one
        // render.
        ui.add(NativeScrollPosition.anchor(row, "role-home:task:" + action.route()), 10);
    }

    /**
     * Shared text factory: near-white colour, size in sp, 2dp of extra line spacing at multiplier
     * 1, and a strong or regular face from NativeUiTheme.
     */
    private static TextView text(NativeFeatureHost host, String value, int sp, boolean strong) {
        TextView text = new TextView(host.activity());
        text.setText(value);
        text.setTextSize(sp);
        text.setTextColor(0xfff7fbff);
        text.setLineSpacing(NativeArt.dp(host.activity(), 2.0F), 1);
        NativeUiTheme.textFace(text, strong);
        return text;
    }

    /**
     * Adds a plain card only when the route is permitted, so the records, report or summary cards
     * can be missing for some accounts.
     */
    private static void shared(
            NativeFeatureHost host,
            NativeFeatureUi ui,
            String title,
            String detail,
            String route
    ) {
        if (allowed(host, route)) {
            ui.card(title, detail, () -> host.open(route));
        }
    }

    private static void summary(NativeFeatureHost host, NativeFeatureUi ui) {
        shared(host, ui, "Lihat ringkasan lokasi",
                "Lihat progres, alat, BBM, barang dan pekerjaan yang sudah tercatat.",
                "site-summary");
    }

    private static boolean allowed(NativeFeatureHost host, String route) {
        return NativeJobAccess.workRoute(host.jobDesk(), host.authorizationJobDesk(),
                host.manager(), route, host.store(), host.site());
    }

    /**
     * Picks one attendance action for the current worker at this site. Only "entry" rows whose
     * body workerCode matches the worker are considered. The first row with no clockOutAt wins and
     * stops the scan, whatever its workDate. Otherwise the first closed row dated today is kept.
     * Priority is: blank worker code goes to the profile, then an open shift to clock-out, then a
     * finished day to its detail, else clock-in.
     */
    private static void attendance(NativeFeatureHost host, NativeFeatureUi ui) {
        String today = NativeRules.today();
        JSONObject open = null;
        JSONObject closed = null;
        try {
            JSONArray entries = new NativeAttendance(host.store()).list(host.site(), "entry");
            for (int index = 0; index < entries.length(); index++) {
                JSONObject entry = entries.getJSONObject(index);
                JSONObject row = entry.getJSONObject("body");
                if (!row.optString("workerCode").equals(host.workerCode())) {
                    continue;
                }
                // isNull is true both for a missing key and for a JSON null, so a row without
                // clockOutAt counts as still open.
                if (row.isNull("clockOutAt")) {
                    open = entry;
                    break;
                }
                if (closed == null && row.optString("workDate").equals(today)) {
                    closed = entry;
                }
            }
        } catch (Exception error) {
            // Read errors keep whatever entries were found so far.
        }

        // Checked after the scan, so even if rows with an empty workerCode matched, a blank
        // profile always leads to the profile route first.
        if (host.workerCode().isBlank()) {
            attendanceAction(host, ui, "Lengkapi profil untuk absen", "account:profile");
        } else if (open != null) {
            attendanceAction(host, ui, "Absen pulang · Ambil selfie",
                    "attendance:out:" + open.optString("id"));
        } else if (closed != null) {
            attendanceAction(host, ui, "Absensi hari ini selesai · Lihat",
                    "attendance:detail:" + closed.optString("id"));
        } else {
            attendanceAction(host, ui, "Absen masuk · Ambil selfie", "attendance:in");
        }
    }

    /**
     * The button is skipped when the route is not permitted, so a worker may see no attendance
     * control at all.
     */
    private static void attendanceAction(
            NativeFeatureHost host,
            NativeFeatureUi ui,
            String title,
            String route
    ) {
        if (allowed(host, route)) {
            ui.button(title, false, () -> host.open(route));
        }
    }

    /**
     * Unknown or unlisted desk ids fall back to the generic "Pekerjaan saya" heading.
     */
    private static String sectionTitle(String jobDeskId) {
        return switch (jobDeskId) {
            case "driver" -> "Perjalanan & angkutan";
            case "operator" -> "Pekerjaan alat saya";
            case "mechanic" -> "Perawatan & perbaikan";
            case "warehouse" -> "Pekerjaan gudang";
            case "qc" -> "Pemeriksaan mutu";
            case "pic" -> "Rencana & pengawasan";
            case "leadership" -> "Pantau pekerjaan lokasi";
            case "procurement" -> "Permintaan & penyediaan barang";
            case "delivery" -> "Pengiriman & serah terima";
            case "fleet" -> "Pengaturan alat";
            case "admin" -> "Pemeriksaan & administrasi";
            default -> "Pekerjaan saya";
        };
    }

    /**
     * Routes without a specific hint get a generic sentence, so every task card shows a second
     * line.
     */
    private static String taskHint(String route) {
        return switch (route) {
            case "attendance:review" -> "Periksa pengajuan kehadiran sesuai hak akun Anda.";
            case "field:daily" -> "Periksa catatan dan kelengkapan laporan hari ini.";
            case "planning:menu" -> "Rencana bulanan, mingguan, harian dan hasil pekerjaan.";
            case "planning:daily" -> "Penugasan unit untuk tanggal pekerjaan yang dipilih.";
            case "planning:new:retase" -> "Muatan, asal, tujuan dan jumlah rit angkutan.";
            case "pick-unit:operation" -> "Kegiatan, meter awal-akhir dan waktu kerja unit.";
            case "list:operation" -> "Catatan kerja dan bacaan meter unit yang tersimpan.";
            case "pick-unit:maintenance" -> "Pilih unit, jelaskan masalah dan tambahkan foto.";
            case "list:maintenance" -> "Keluhan, tindakan dan hasil perawatan unit.";
            case "field:service" -> "Bacaan meter terakhir dan batas servis yang ditetapkan.";
            case "attendance:recap" -> "Lihat rekap masuk dan pulang pekerja.";
            case "field:material" -> "Stok awal, material masuk dan material yang dipakai.";
            case "field:materialStock" -> "Persediaan material yang berada di lokasi pekerjaan.";
            case "field:job" -> "Daftar kegiatan pendukung pekerjaan utama.";
            case "field:qc" -> "Pengukuran, hasil uji dan temuan mutu pekerjaan.";
            case "field:support" -> "Catat hasil pekerjaan pendukung yang sudah dilakukan.";
            case "field:opname" -> "Hasil pengukuran dan pemeriksaan penerimaan pekerjaan.";
            case "field:constraint" -> "Kejadian, dampak dan perkembangan penyelesaiannya.";
            case "field:profile" -> "Lokasi unit, penanggung jawab dan kondisi terakhir.";
            case "search:stock" -> "Cari nama atau kode barang yang dibutuhkan.";
            case "list:stock" -> "Foto, jumlah, satuan dan tempat penyimpanan.";
            case "list:movement" -> "Riwayat penerimaan dan pengeluaran barang.";
            case "list:fuel" -> "Catatan pengisian dan pemakaian BBM unit.";
            case "pick-unit:fuel" -> "Pilih unit dan catat pengisian atau pemakaian BBM.";
            case "supply:requests" -> "Daftar kebutuhan dan perkembangan permintaan barang.";
            case "supply:transfers" -> "Jumlah dikirim, diterima, sisa dan kondisi barang.";
            case "supply:counts" -> "Cocokkan jumlah fisik dengan catatan persediaan.";
            case "list:unit" -> "Identitas dan catatan unit pada lokasi ini.";
            case "supply:home" -> "Permintaan, pengiriman dan penerimaan barang.";
            case "office:home" -> "Lihat sambungan kantor dan status catatan yang tersedia.";
            default -> "Buka catatan sesuai tugas ini.";
        };
    }

    /**
     * The checks run in order, and the first matching substring or prefix decides the icon. For
     * example, "pick-unit:fuel" contains both "fuel" and "unit" and gets the fuel icon because
     * fuel is tested first. "field:service" gets the wrench, "field:materialStock" the package,
     * "field:profile" the hard hat, and "planning:new:retase" the map.
     */
    private static int icon(String route) {
        if (route.contains("fuel")) {
            return R.drawable.dash_fuel;
        }
        if (route.contains("maintenance") || route.contains("service")) {
            return R.drawable.dash_wrench;
        }
        if (route.startsWith("supply:") || route.contains("stock")
                || route.contains("movement") || route.contains("material")) {
            return R.drawable.dash_package;
        }
        if (route.startsWith("attendance:")) {
            return R.drawable.dash_clipboard_check;
        }
        if (route.contains("unit") || route.contains("profile")) {
            return R.drawable.dash_hard_hat;
        }
        if (route.startsWith("planning:")) {
            return R.drawable.dash_map;
        }
        return R.drawable.dash_clipboard_list;
    }
}
