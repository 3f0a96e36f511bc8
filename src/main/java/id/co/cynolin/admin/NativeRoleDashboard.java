/*
 * Builds the home screen inside a given layout: a greeting with today's date, a work-context card,
 * an optional offline notice, one attendance card, then the job's actions. Nearly every visible
 * control first passes allowed, which asks NativeJobAccess about the route for the host's job
 * desk, authorization desk, manager flag, store and site. Actions are gathered in route-keyed
 * LinkedHashMaps: insertion order gives button order, and putIfAbsent in add lets the first entry
 * for a route win. Routes later shown by a more specific section are removed from earlier
 * collections, so each route appears in one place.
 */
package id.co.cynolin.admin;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeRoleDashboard {
    /**
     * Sections are added to root in a fixed order: header, attendance, primary actions, unit
     * shortcuts, data cards, then a collapsible panel of remaining menus. The de-duplication steps
     * below depend on this order.
     */
    static void render(NativeFeatureHost host, LinearLayout root, String site, boolean offline) {
        NativeFeatureUi ui = new NativeFeatureUi(host, root);
        String roleLabel = NativeJobDesk.displayLabel(host.jobDesk());
        ui.title("Beranda", "Halo, " + host.person());
        // NativeRules.today() must be an ISO date string, because LocalDate.parse uses the ISO
        // format. It is printed with the full weekday and month names in Indonesian.
        ui.text(LocalDate.parse(NativeRules.today())
                .format(DateTimeFormatter
                .ofPattern("EEEE, d MMMM yyyy", Locale.forLanguageTag("id-ID"))))
                .setTextSize(14);
        // The card is tappable only when the host allows choosing the work context. Otherwise a
        // null handler is passed and the tap hint is left out of the text.
        ui.card("Lokasi & tugas", site + "\n" + roleLabel + (host.canChooseWorkContext()
                ? "\nKetuk untuk mengganti lokasi atau tugas." : ""),
                host.canChooseWorkContext() ? host::chooseWorkContext : null);
        if (offline) {
            TextView banner = ui.text("Offline · Catatan tetap disimpan di perangkat.");
            banner.setTextSize(14);
            banner.setTextColor(0xffd0deeb);
        }
        attendance(host, ui);
        // The edit:stock permission counts for both fuel and spare parts, so one grant can show
        // both data cards.
        boolean hasUnitData = allowed(host, "edit:unit") || allowed(host, "list:unit");
        boolean hasFuelData = allowed(host, "pick-unit:fuel") || allowed(host, "list:fuel")
                || allowed(host, "edit:stock");
        boolean hasSparepartData = allowed(host, "edit:stock") || allowed(host, "spareparts:home");
        // The desk can be null for an unknown job desk key. Every later use falls back to empty
        // values in that case.
        NativeJobDesk desk = NativeJobDesk.find(host.jobDesk());
        if (desk != null) {
            desk = desk.atSite(host.site());
        }
        Map<String, NativeJobDesk.Action> actions = new LinkedHashMap<>();
        // && binds tighter than ||, so this is true for the warehouse desk at any site, or for
        // admin only at that exact site name. The stock list is inserted first, so it becomes the
        // first action.
        if (host.jobDesk().equals("warehouse") || host.jobDesk().equals("admin") && "GUDANG KANTOR (KARANGAN)".equals(host.site())) {
            add(host, actions, new NativeJobDesk.Action("Daftar barang & suku cadang", "list:stock"));
        }
        if (desk != null) {
            for (NativeJobDesk.Action action : desk.actions()) {
                add(host, actions, action);
            }
        }
        // The data cards below provide these routes with their own labels, so they are removed
        // here to keep them from showing twice as plain buttons.
        if (hasUnitData) {
            actions.remove("edit:unit");
            actions.remove("list:unit");
        }
        if (hasFuelData) {
            actions.remove("pick-unit:fuel");
            actions.remove("list:fuel");
        }
        // Rebuilds the desk around the filtered action map so that primaryActions and
        // secondaryActions see only allowed, non-duplicated routes. With no desk found, the
        // description, modules and icon are empty.
        NativeJobDesk current = new NativeJobDesk(host.jobDesk(), roleLabel,
                desk == null ? "" : desk.description(), desk == null ? List.of() : desk.modules(),
                List.copyOf(actions.values()),
                desk == null ? "" : desk.icon());
        ui.section("Pekerjaan utama", current.description());
        boolean renderedPrimary = false;
        // Only the first primary action gets primary styling, because the flag is cleared after
        // the first pass. The flag also records whether any button was drawn.
        for (NativeJobDesk.Action action : current.primaryActions()) {
            actionButton(ui, action, !renderedPrimary);
            renderedPrimary = true;
        }
        if (!renderedPrimary) {
            ui.text("Pilih lokasi dan tugas untuk melihat pekerjaan Anda.");
        }
        // The filtered map is passed in, so a shortcut is offered only when the role's own actions
        // lack a route for that module.
        Map<String, NativeJobDesk.Action> operations = operationalShortcuts(host, actions);
        if (!operations.isEmpty()) {
            ui.section("Laporan unit", "");
            Activity activity = host.activity();
            LinearLayout row = new LinearLayout(activity);
            row.setBaselineAligned(false);
            // Large fonts or narrow screens stack the buttons vertically instead of sharing one
            // row.
            boolean large = largeControls(host);
            row.setOrientation(large ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            for (NativeJobDesk.Action action : operations.values()) {
                Button button = NativeArt.button(host.activity(), action.title(), false, 0,
                        () -> host.open(action.route()));
                // The site name is added to the spoken description so screen readers announce
                // where the report applies.
                button.setContentDescription(action.title() + " pada lokasi " + site);
                appendAction(ui, row, button, large);
            }
            ui.add(NativeScrollPosition.anchor(row, "home:operational-shortcuts"), 8);
        }
        if (hasUnitData || hasFuelData || hasSparepartData) {
            ui.section("Data lokasi", site + " · tambah, lihat, edit dan hapus data");
            if (hasUnitData) {
                unitActions(host, ui);
            }
            if (hasFuelData) {
                fuelActions(host, ui);
            }
            if (hasSparepartData) {
                sparepartActions(host, ui);
            }
        }
        // Secondary actions come first, then four fixed extras. putIfAbsent keeps the desk's own
        // title if a route repeats.
        Map<String, NativeJobDesk.Action> more = new LinkedHashMap<>();
        for (NativeJobDesk.Action action : current.secondaryActions()) {
            add(host, more, action);
        }
        add(host, more, new NativeJobDesk.Action("Ringkasan lokasi", "site-overview"));
        add(host, more, new NativeJobDesk.Action("Periksa laporan hari ini", "field:daily"));
        add(host, more, new NativeJobDesk.Action("Catatan di lokasi ini", "records"));
        add(host, more, new NativeJobDesk.Action("Acuan pekerjaan", "references:home"));
        // Routes already drawn as primary buttons or unit shortcuts are dropped, so the count in
        // the toggle label matches what the panel shows.
        for (NativeJobDesk.Action action : current.primaryActions()) {
            more.remove(action.route());
        }
        for (NativeJobDesk.Action action : operations.values()) {
            more.remove(action.route());
        }
        if (!more.isEmpty()) {
            Activity activity = host.activity();
            LinearLayout panel = new LinearLayout(activity);
            panel.setOrientation(LinearLayout.VERTICAL);
            NativeFeatureUi panelUi = new NativeFeatureUi(host, panel);
            for (NativeJobDesk.Action action : more.values()) {
                actionButton(panelUi, action, false);
            }
            // The panel starts hidden. Its visibility alone decides what the next tap does.
            panel.setVisibility(View.GONE);
            String label = "Lainnya · " + more.size() + " menu";
            // The listener is attached after creation because the lambda changes the toggle
            // itself, and a local variable cannot be used inside its own initializer.
            Button toggle = ui.button(label, false, () -> {});
            toggle.setOnClickListener(view -> {
                // Any state other than VISIBLE counts as closed, so the first tap opens the panel.
                boolean open = panel.getVisibility() != View.VISIBLE;
                panel.setVisibility(open ? View.VISIBLE : View.GONE);
                toggle.setText(open ? "Tutup menu lainnya" : label);
                toggle.setContentDescription(open
                        ? "Menu lainnya terbuka. Ketuk untuk menutup."
                        : "Menu lainnya tertutup. Ketuk untuk membuka.");
            });
            // This sets the initial spoken state to match the hidden panel, before any tap.
            toggle.setContentDescription("Menu lainnya tertutup. Ketuk untuk membuka.");
            ui.add(panel, 0);
        }
    }

    /**
     * Adds shortcuts for operation hours, maintenance and retase only where the role's list lacks
     * a matching route. Operation and maintenance also require the desk to have that module.
     * Retase is offered only to the five listed desks. Each shortcut must still pass allowed.
     */
    private static Map<String, NativeJobDesk.Action> operationalShortcuts(
            NativeFeatureHost host, Map<String, NativeJobDesk.Action> current) {
        LinkedHashMap<String, NativeJobDesk.Action> actions = new LinkedHashMap<>();
        if (NativeJobAccess.module(host.jobDesk(), "operation") && !hasRoleAction(current, "operation")) {
            add(host, actions, new NativeJobDesk.Action("Jam kerja", "list:operation"));
        }
        if (NativeJobAccess.module(host.jobDesk(), "maintenance") && !hasRoleAction(current, "maintenance")) {
            add(host, actions, new NativeJobDesk.Action("Perawatan", "list:maintenance"));
        }
        if (Set.of("pic", "admin", "driver", "fleet", "leadership").contains(host.jobDesk())
                && !hasRoleAction(current, "retase")) {
            add(host, actions, new NativeJobDesk.Action("Ritase", "planning:list:retase"));
        }
        return actions;
    }

    /**
     * Matches list:, pick-unit: or edit: plus the module exactly, or any planning: route ending in
     * ":" plus the module. The planning test is grouped by && precedence. For example,
     * planning:list:retase matches retase, so no Ritase shortcut is added.
     */
    private static boolean hasRoleAction(Map<String, NativeJobDesk.Action> current, String module) {
        for (String route : current.keySet()) {
            if (route.equals("list:" + module) || route.equals("pick-unit:" + module)
                    || route.equals("edit:" + module)
                    || route.startsWith("planning:") && route.endsWith(":" + module)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Either condition is enough. A font scale of 1.3 on a 411dp-wide screen still counts as
     * large.
     */
    private static boolean largeControls(NativeFeatureHost host) {
        return host.activity().getResources().getConfiguration().fontScale > 1.2f
                || host.activity().getResources().getConfiguration().screenWidthDp < 380;
    }

    /**
     * Creates a styled card with an icon and a bold title, adds it to the parent UI under a scroll
     * anchor key, and returns it. Callers wrap the card in a new NativeFeatureUi so their buttons
     * go inside it.
     */
    private static LinearLayout dataCard(NativeFeatureHost host, NativeFeatureUi ui, String title,
                                         int iconRes, String positionKey) {
        LinearLayout card = new LinearLayout(host.activity());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(12));
        NativeUiTheme.styleCard(card);
        LinearLayout header = new LinearLayout(host.activity());
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(host.activity());
        icon.setImageResource(iconRes);
        icon.setColorFilter(0xffb8ddff);
        // The icon is hidden from accessibility because the title next to it already names the
        // card.
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        header.addView(icon, new LinearLayout.LayoutParams(ui.dp(22), ui.dp(22)));
        TextView label = new TextView(host.activity());
        label.setText(title);
        label.setTextSize(16);
        label.setTextColor(0xfff7fbff);
        NativeUiTheme.textFace(label, true);
        // With zero width and weight 1, the label takes all space left after the icon.
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        labelParams.setMarginStart(ui.dp(9));
        header.addView(label, labelParams);
        card.addView(header);
        ui.add(NativeScrollPosition.anchor(card, positionKey), 10);
        return card;
    }

    /**
     * The row is added to the card immediately. Buttons are appended to it afterward.
     */
    private static LinearLayout actionRow(NativeFeatureHost host, NativeFeatureUi ui) {
        LinearLayout row = new LinearLayout(host.activity());
        row.setOrientation(largeControls(host) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        row.setBaselineAligned(false);
        row.setGravity(Gravity.CENTER_VERTICAL);
        ui.add(row, 8);
        return row;
    }

    /**
     * In vertical rows, -1/-2 mean MATCH_PARENT width and WRAP_CONTENT height. In horizontal rows,
     * each button gets zero width and weight 1, so two buttons split the row equally.
     */
    private static void appendAction(NativeFeatureUi ui, LinearLayout row, Button button, boolean vertical) {
        LinearLayout.LayoutParams params = vertical
                ? new LinearLayout.LayoutParams(-1, -2)
                : new LinearLayout.LayoutParams(0, -1, 1);
        // The gap goes only before the second and later buttons, so the first one lines up with
        // the row's edge.
        if (row.getChildCount() > 0) {
            if (vertical) {
                params.topMargin = ui.dp(6);
            } else {
                params.setMarginStart(ui.dp(8));
            }
        }
        row.addView(button, params);
    }

    private static void catalogueAction(NativeFeatureUi ui, LinearLayout row, String label,
                                        String description, boolean primary, Runnable action) {
        Button button = NativeArt.button(ui.host.activity(), label, primary, 0, action);
        button.setContentDescription(description);
        // Orientation is read from the row, which actionRow set from largeControls, so all buttons
        // in a card stack the same way.
        appendAction(ui, row, button, row.getOrientation() == LinearLayout.VERTICAL);
    }

    /**
     * Returns false and adds no card when neither route is allowed. Otherwise the card holds only
     * the buttons whose routes pass.
     */
    private static boolean unitActions(NativeFeatureHost host, NativeFeatureUi root) {
        boolean add = allowed(host, "edit:unit");
        boolean list = allowed(host, "list:unit");
        if (!add && !list) {
            return false;
        }
        NativeFeatureUi ui = new NativeFeatureUi(host,
                dataCard(host, root, "Data unit", R.drawable.dept_logistics, "home:unit-actions"));
        LinearLayout row = actionRow(host, ui);
        if (add) {
            catalogueAction(ui, row, "Tambah unit", "Tambah unit pada lokasi kerja ini", true,
                    () -> host.open("edit:unit"));
        }
        if (list) {
            catalogueAction(ui, row, "Lihat, edit & hapus",
                    "Lihat, edit dan hapus data unit", false, () -> host.open("list:unit"));
        }
        return true;
    }

    private static boolean fuelActions(NativeFeatureHost host, NativeFeatureUi root) {
        boolean fuel = allowed(host, "pick-unit:fuel");
        boolean fuelData = allowed(host, "list:fuel");
        boolean fuelStock = allowed(host, "edit:stock");
        // All three checks must fail before the card is skipped. A user with only edit:stock still
        // gets a fuel card with just the stock button.
        if (!fuel && !fuelData && !fuelStock) {
            return false;
        }
        NativeFeatureUi ui = new NativeFeatureUi(host,
                dataCard(host, root, "Data BBM", R.drawable.dash_fuel, "home:fuel-actions"));
        LinearLayout row = actionRow(host, ui);
        if (fuel) {
            catalogueAction(ui, row, "Catat BBM", "Catat pengisian atau pemakaian BBM unit", true,
                    () -> host.open("pick-unit:fuel"));
        }
        if (fuelData) {
            catalogueAction(ui, row, "Lihat, edit & hapus",
                    "Lihat, edit dan hapus catatan BBM", false, () -> host.open("list:fuel"));
        }
        if (fuelStock) {
            // Adding stock calls a host method instead of opening a route.
            catalogueAction(ui, row, "Tambah stok", "Tambah stok BBM", false, host::createFuelStock);
        }
        return true;
    }

    private static void sparepartActions(NativeFeatureHost host, NativeFeatureUi root) {
        boolean add = allowed(host, "edit:stock");
        boolean list = allowed(host, "spareparts:home");
        if (!add && !list) {
            return;
        }
        NativeFeatureUi ui = new NativeFeatureUi(host,
                dataCard(host, root, "Data suku cadang", R.drawable.dash_package, "home:sparepart-actions"));
        LinearLayout row = actionRow(host, ui);
        if (add) {
            catalogueAction(ui, row, "Tambah", "Tambah suku cadang", true, host::createSparepart);
        }
        if (list) {
            catalogueAction(ui, row, "Lihat, edit & hapus",
                    "Lihat, edit dan hapus suku cadang", false, () -> host.open("spareparts:home"));
        }
    }

    /**
     * Finds this worker's attendance entries at the site. An entry with no clock-out (missing or
     * JSON null) wins and ends the scan at once. Otherwise the first finished entry dated today is
     * kept. Any read or parse error leaves both empty, so the check-in card is shown.
     */
    private static void attendance(NativeFeatureHost host, NativeFeatureUi ui) {
        String today = NativeRules.today();
        JSONObject open = null;
        JSONObject done = null;
        try {
            JSONArray rows = new NativeAttendance(host.store()).list(host.site(), "entry");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject record = rows.getJSONObject(i);
                JSONObject body = record.getJSONObject("body");
                if (body.optString("workerCode").equals(host.workerCode())) {
                    if (body.isNull("clockOutAt")) {
                        open = record;
                        break;
                    }
                    if (done == null && body.optString("workDate").equals(today)) {
                        done = record;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // The profile prompt is checked first: with a blank worker code, no record match affects
        // the card. After that, an open entry beats a finished one.
        if (host.workerCode().isBlank()) {
            attendanceCard(host, ui, "Lengkapi profil untuk absen",
                    "NIK dan selfie memakai profil akun Anda.", "account:profile");
        } else if (open != null) {
            attendanceCard(host, ui, "Absen pulang · ambil selfie",
                    "Anda sudah absen masuk. Ketuk saat selesai bekerja.",
                    "attendance:out:" + open.optString("id"));
        } else if (done != null) {
            attendanceCard(host, ui, "Absensi hari ini selesai",
                    "Ketuk untuk melihat catatan masuk dan pulang Anda.",
                    "attendance:detail:" + done.optString("id"));
        } else {
            attendanceCard(host, ui, "Absen masuk · ambil selfie",
                    "Ketuk sebelum mulai bekerja.", "attendance:in");
        }
    }

    /**
     * The card is left out entirely when its target route is not allowed, so the screen may show
     * no attendance card at all.
     */
    private static void attendanceCard(NativeFeatureHost host, NativeFeatureUi ui, String title, String detail, String action) {
        if (!allowed(host, action)) {
            return;
        }
        ui.card(title, detail, () -> host.open(action));
    }

    private static boolean allowed(NativeFeatureHost host, String route) {
        return NativeJobAccess.workRoute(host.jobDesk(), host.authorizationJobDesk(),
                host.manager(), route, host.store(), host.site());
    }

    /**
     * Disallowed actions are dropped here, so every map built with add holds only permitted
     * routes.
     */
    private static void add(NativeFeatureHost host, Map<String, NativeJobDesk.Action> actions, NativeJobDesk.Action action) {
        if (allowed(host, action.route())) {
            actions.putIfAbsent(action.route(), action);
        }
    }

    private static void actionButton(NativeFeatureUi ui, NativeJobDesk.Action action, boolean primary) {
        String route = action.route();
        // Patterns are tested top to bottom, and the first match picks the icon. pick-unit:fuel
        // gets the fuel icon even though it contains "unit", list:stock gets the package icon, and
        // planning:list:retase falls through to the default list icon.
        int icon = route.contains("fuel") ? R.drawable.dash_fuel
                : route.contains("maintenance") || route.contains("service") ? R.drawable.dash_wrench
                : route.startsWith("supply:") || route.contains("stock")
                || route.contains("movement") || route.contains("material") ? R.drawable.dash_package
                : route.startsWith("attendance:") ? R.drawable.dash_clipboard_check
                : route.equals("site-overview") ? R.drawable.dash_chart_no_axes_combined
                : route.contains("unit") || route.contains("profile") ? R.drawable.dash_hard_hat
                : route.startsWith("references:") ? R.drawable.dash_map
                : R.drawable.dash_clipboard_list;
        ui.add(NativeArt.button(ui.host.activity(), action.title(), primary, icon, () -> ui.host.open(route)), 10);
    }
}
