package id.co.cynolin.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private NativeAccountScreen accountScreen;
    private JSONObject assistantFormRequest84;
    private boolean assistantSourceRegistration84;
    private LinearLayout body;
    /**
     * Checked from UI callbacks to block conflicting actions. Volatile makes writes from other
     * threads visible here.
     */
    private volatile boolean openingPdf;
    private boolean optionalExpanded;
    private JSONObject parkedForm;
    private JSONObject pendingStockChoice;
    private JSONObject pendingUnitChoice;
    /**
     * Also checked before a new work context is applied, so the context cannot change during a
     * save.
     */
    private volatile boolean saving;
    private NativeStore store;
    private AlertDialog workContextDialog;
    private boolean workContextReady;
    private final NativeRules.Navigation nav = new NativeRules.Navigation("work:fields");
    private final NativeFieldTasks fieldTasks = new NativeFieldTasks(files);
    /**
     * Compared when the work-context choice is applied, so a change of account meanwhile rejects
     * the choice.
     */
    private String scopedAccountId = "";
    private final NativeBackupScreen backupScreen = new NativeBackupScreen();
    private String department = "infrastructure";
    private String jobDesk = "";
    private String site = "SAA";

    private void showWorkContext() {
        if (!alive()) {
            return;
        }
        // The account screen, store, account id, site and job desk are captured here so the click
        // handler can tell whether any of them changed while the dialog was open.
        NativeAccountScreen accountScreen = this.accountScreen;
        if (accountScreen == null || !accountScreen.permitsWork()) {
            return;
        }
        NativeStore store = this.store;
        String scopedAccountId = this.scopedAccountId;
        String site = this.site;
        String jobDesk = this.jobDesk;
        List<String> siteKeys = NativeSites.keys(store, false);
        List<NativeJobDesk> jobs = NativeWorkContext.jobs(this.accountScreen.jobDesk(), this.accountScreen.isManager());
        // With no active site there is nothing to choose, so no dialog is built.
        if (siteKeys.isEmpty()) {
            message("Belum ada lokasi kerja aktif.");
            return;
        }
        // [0] = chosen site key, [1] = chosen job desk id
        String[] choice = {siteKeys.contains(this.site) ? this.site : siteKeys.get(0),
                jobs.stream().anyMatch(desk -> desk.id().equals(this.jobDesk)) ? this.jobDesk
                : jobs.get(0).id()};
        LinearLayout content = column();
        content.setPadding(dp(16.0F), dp(8.0F), dp(16.0F), dp(8.0F));
        NativeFeatureUi ui = new NativeFeatureUi(featureHost, content);
        ui.text("Pilih lokasi dan tugas untuk pencatatan hari ini. Nama tetap mengikuti akun Anda.");
        // The pickers write into the choice array because lambdas can only capture effectively
        // final locals. Nothing is applied until the positive button passes its checks.
        ui.choiceIndex("Lokasi kerja",
                siteKeys.stream().map(key -> NativeSites.label(store, key)).collect(Collectors.toList()),
                siteKeys.indexOf(choice[0]), index -> choice[0] = siteKeys.get(index), NativeFieldHelp.Need.REQUIRED);
        // Falls back to the first job desk when none matches the current choice.
        ui.choiceIndex("Jobdesk hari ini",
                jobs.stream().map(desk -> desk.title()).collect(Collectors.toList()),
                IntStream.range(0, jobs.size()).filter(index -> jobs.get(index).id().equals(choice[1]))
                .findFirst().orElse(0), index -> choice[1] = jobs.get(index).id(),
                NativeFieldHelp.Need.REQUIRED);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Ganti lokasi & tugas").setView(scroll)
                .setPositiveButton("Gunakan", null).setNegativeButton("Batal", null).create();
        workContextDialog = dialog;
        dialog.setOnDismissListener(dismissed -> {
            // The reference is cleared only if this dialog is still the tracked one, so dismissing
            // an older dialog cannot drop a newer one.
            if (workContextDialog == dialog) {
                workContextDialog = null;
            }
        });
        // The positive button's handler is replaced after the dialog is shown, so a tap no longer
        // closes it on its own. On any failure the dialog stays open with the message, and it
        // closes only through dismiss() on success.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(clicked -> {
            try {
                // Reject the choice if the page changed while the dialog was open or work is still running.
                if (!alive() || this.store != store || !this.scopedAccountId.equals(scopedAccountId)
                        || !this.site.equals(site) || !this.jobDesk.equals(jobDesk)
                        || !this.accountScreen.permitsWork() || saving || openingPdf || fieldTasks.busy()
                        || backupScreen.busy()) {
                    throw new IllegalStateException("Halaman kerja berubah. Buka pilihan kembali.");
                }
                // The selection is applied to the store first. If select throws, site, jobDesk and
                // workContextReady keep their old values and the catch shows the error.
                NativeWorkContext.select(store, choice[0], choice[1], this.accountScreen.jobDesk(),
                        this.accountScreen.isManager());
                this.site = choice[0];
                this.jobDesk = choice[1];
                workContextReady = true;
                // The department follows the chosen job desk: "warehouse" or "delivery" give
                // "logistics", and every other desk, for example "qc", gives "infrastructure".
                department = Set.of("warehouse", "delivery").contains(this.jobDesk) ? "logistics"
                        : "infrastructure";
                dialog.dismiss();
                hideKeyboard();
                // A parked form and expanded optional fields belong to the previous context, so
                // both are reset before returning to the home section.
                parkedForm = null;
                optionalExpanded = false;
                nav.section("home");
                render();
            } catch (Exception e) {
                message(safe(e));
            }
        }));
        dialog.show();
    }

    private void historicalSites() {
        List<String> inactiveSites = new ArrayList<>();
        for (String key : NativeSites.keys(store, true)) {
            // Only inactive sites that still hold some data are listed.
            if (!NativeSites.active(store, key) && (NativeSites.row(store, key).optLong("revision") > 0L
                    || store.allAtSite(key).length() > 0 || NativeMaps.list(store, key).length() > 0
                    || NativePlanning.list(store, key, "").length() > 0 || NativeField.list(store, key, "").length() > 0)) {
                inactiveSites.add(key);
            }
        }
        if (inactiveSites.isEmpty()) {
            message("Tidak ada lokasi yang dihapus dari daftar.");
            return;
        }
        // Labels keep the order of inactiveSites, so the tapped index maps straight back to its
        // key.
        String[] labels = inactiveSites.stream().map(key -> NativeSites.label(store, key)).toArray(String[]::new);
        new AlertDialog.Builder(this).setTitle("Riwayat lokasi tidak aktif").setItems(labels, (dialog, which) -> guard(() -> {
            site = inactiveSites.get(which);
            // The chosen site is stored in the activity's preferences under "site". Unlike the
            // work-context dialog, this does not go through NativeWorkContext.select or change the
            // job desk.
            getPreferences(0).edit().putString("site", site).apply();
            nav.section("records");
            render();
            // Titles and routes are parallel arrays: the tapped index picks the route, so both
            // must keep the same order and length.
            String[] titles = {"Catatan", "Rencana dan progres", "Permintaan dan DO", "Laporan lapangan", "Peta pekerjaan"};
            String[] routes = {"records", "planning:home", "supply:home", "field:home", "maps"};
            new AlertDialog.Builder(this).setTitle("Riwayat " + siteLabel()).setItems(titles, (history, index) -> go(routes[index]))
                    .setNegativeButton("Kembali", null).show();
        })).setNegativeButton("Kembali", null).show();
    }

    private void featureMenus() {
        card("Rencana dan progres", "Rencana versi tersimpan, realisasi, quarry dan retase.", () -> go("planning:menu"));
        card("Pengiriman dan gudang", "Permintaan, DO, pemeriksaan penerimaan, opname dan keputusan selisih.",
                () -> go("supply:home"));
        card("Pekerjaan lapangan", "Mutu, opname pekerjaan, kendala, material, pekerjaan pendukung dan kondisi unit.",
                () -> go("field:home"));
        card("Pemeriksaan harian", "Periksa seluruh sumber, lanjutkan draf dan siapkan paket lokal.",
                () -> go("field:daily"));
        card("Pengiriman & pemeriksaan", "Kirim laporan, lihat tanda terima dan hasil pemeriksaan pengelola.",
                () -> go("office:home"));
        card("Cadangan & pemulihan", "Simpan semua pekerjaan atau pulihkan dari berkas cadangan.", () -> {
            // Backup cannot be opened while a file is still being processed.
            if (openingPdf) {
                message("Tunggu proses berkas selesai.");
                return;
            }
            go("backup:home");
        });
        card("Cari barang", "Nama, kode, padanan istilah dan AI offline yang diaktifkan sendiri.",
                () -> go("search:stock"));
    }

    private void profileName() {
        identityRow(accountScreen.person(), () -> go("account:profile"));
    }

    private void identityRow(String name, Runnable onClick) {
        LinearLayout row = new LinearLayout(this);
        // 16 is Gravity.CENTER_VERTICAL.
        row.setGravity(16);
        row.setPadding(dp(14.0F), dp(10.0F), dp(14.0F), dp(10.0F));
        row.setBackground(surface(-1));
        row.setMinimumHeight(dp(56.0F));
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.dash_user_round);
        icon.setColorFilter(-3088661);
        row.addView(icon, new LinearLayout.LayoutParams(dp(28.0F), dp(28.0F)));
        LinearLayout labels = column();
        TextView caption = text("Nama pencatat", 14, false);
        caption.setTextColor(-3088661);
        labels.addView(caption);
        // An empty name shows the prompt to fill it in, both here and in the accessibility label.
        labels.addView(text(name.isEmpty() ? "Isi nama Anda" : name, 16, true));
        // Width 0 with weight 1 lets the labels take all the space left between the two icons; -2
        // is WRAP_CONTENT.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1.0F);
        params.leftMargin = dp(12.0F);
        row.addView(labels, params);
        ImageView edit = new ImageView(this);
        edit.setImageResource(android.R.drawable.ic_menu_edit);
        edit.setColorFilter(-4661761);
        row.addView(edit, new LinearLayout.LayoutParams(dp(22.0F), dp(22.0F)));
        row.setOnClickListener(view -> onClick.run());
        accessibleButton(row, "Nama pencatat. " + (name.isEmpty() ? "Isi nama Anda" : name));
        add(row, 8);
    }

    private void taskAction(NativeJobDesk.Action action, boolean primary) {
        add(button(action.title(), primary, () -> {
            // "records" and "home" are sections switched in place; every other route is navigated
            // to.
            boolean topLevel = Set.of("records", "home").contains(action.route());
            String route = action.route();
            if (topLevel) {
                section(route);
                return;
            }
            go(route);
        }), 12);
    }

    private void modules() {
        profileHeading();
        heading(accountScreen.person(), NativeJobDesk.displayLabel(jobDesk));
        card("Lokasi & jobdesk", siteLabel() + " \u00b7 " + NativeJobDesk.displayLabel(jobDesk),
                this::chooseWorkContext);
        card("Peta lokasi tugas", "GeoPDF asli untuk " + siteLabel() + ".", () -> go("maps"));
        profileName();
        card("Profil terdaftar", "Nama, NIK dan penempatan mengikuti akun perusahaan.", () -> go("account:profile"));
        if (canManageProject()) {
            card("Kelola proyek", "Bersihkan semua data lokasi aktif di perangkat ini.", () -> go("project:home"));
        }
        if (accountScreen.isManager()) {
            card("Kelola lokasi kerja", "Lokasi perusahaan dan izin pengelola.", () -> go("sites:home"));
        }
        card("Cadangan & pemulihan", "Cadangan pekerjaan akun ini.", () -> go("backup:home"));
        card("Info aplikasi", "Versi dan pembaruan aplikasi.", () -> go("status"));
    }

    private void allRecords() {
        add(button("Laporan harian PDF", true, () -> go("reports:home")), 12);
        add(button("Cadangan & pemulihan", false, () -> go("backup:home")), 12);
        heading("Catatan lokasi kerja", "Catatan akun " + accountScreen.person() + " di " + siteLabel() + ".");
        int planningCount = NativePlanning.list(store, site, "").length();
        int fieldCount = NativeField.list(store, site, "").length();
        NativeSupply supply = new NativeSupply(store);
        int supplyCount = 0;
        for (String kind : List.of("request", "transfer", "stocktake", "reconciliation")) {
            supplyCount += supply.list(kind, site).length();
        }
        final String planningRoute;
        // Falls back to narrower planning routes for driver and fleet desks, and an empty route
        // means no planning card. The chosen route is checked again below before the card is
        // shown.
        if (NativeJobAccess.workRoute(jobDesk, accountScreen.jobDesk(), accountScreen.isManager(), "planning:menu",
                store, site)) {
            planningRoute = "planning:menu";
        } else if (jobDesk.equals("driver")) {
            planningRoute = "planning:list:retase";
        } else if (jobDesk.equals("fleet")) {
            planningRoute = "planning:list:assignment";
        } else {
            planningRoute = "";
        }
        if (planningCount > 0 && !planningRoute.isEmpty() && NativeJobAccess.workRoute(jobDesk, accountScreen.jobDesk(),
                accountScreen.isManager(), planningRoute, store, site)) {
            card("Rencana dan progres", planningCount + " catatan \u00b7 rencana, tugas, progres fisik dan retase",
                    () -> go(planningRoute));
        }
        if (fieldCount > 0) {
            final String fieldRoute;
            // Same fallback for field reports: desks without a specific route get the constraint
            // view, which must still pass the access check below.
            if (NativeJobAccess.workRoute(jobDesk, accountScreen.jobDesk(), accountScreen.isManager(), "field:home",
                    store, site)) {
                fieldRoute = "field:home";
            } else if (jobDesk.equals("qc")) {
                fieldRoute = "field:qc";
            } else if (jobDesk.equals("warehouse")) {
                fieldRoute = "field:material";
            } else if (jobDesk.equals("fleet")) {
                fieldRoute = "field:profile";
            } else {
                fieldRoute = "field:constraint";
            }
            if (NativeJobAccess.workRoute(jobDesk, accountScreen.jobDesk(), accountScreen.isManager(), fieldRoute, store,
                    site)) {
                card("Laporan lapangan", "Lihat catatan di " + siteLabel() + " sesuai tugas Anda.", () -> go(fieldRoute));
            }
        }
        if (supplyCount > 0 && NativeJobAccess.workRoute(jobDesk, accountScreen.jobDesk(), accountScreen.isManager(),
                "supply:home", store, site)) {
            card("Permintaan dan DO", supplyCount + " catatan \u00b7 permintaan, pengiriman dan pemeriksaan gudang",
                    () -> go("supply:home"));
        }
        // The heading appears only when at least one planning, field or supply record exists.
        if (planningCount + fieldCount + supplyCount > 0) {
            add(text("Catatan operasional", 18, true), 16);
        }
        JSONArray visible = new JSONArray();
        JSONArray records = store.allAtSite(site);
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            // Records are filtered by kind through the job desk's module access. The list is shown
            // even when all three counts above are zero.
            if (NativeJobAccess.module(jobDesk, record.optString("kind"))) {
                visible.put(record);
            }
        }
        searchableRows(visible);
    }

    private void listing(String kind) {
        // Fuel and unit render their own catalogues and skip the module lookup and the add button
        // below.
        if (kind.equals("fuel")) {
            NativeFuelView.renderCatalogue(new NativeFeatureUi(featureHost, body));
            return;
        }
        if (kind.equals("unit")) {
            NativeUnitSummaryView.renderCatalogue(new NativeFeatureUi(featureHost, body));
            return;
        }
        NativeModules.Module module = NativeModules.get(kind);
        if (!kind.equals("stock")) {
            heading(module.title(), module.description());
        }
        if (Set.of("note", "constraint").contains(kind)) {
            // Legacy kinds: readable and editable, new work goes to field reports.
            add(text("Sumber format lama tetap dapat dibaca dan diperbaiki. Gunakan laporan lapangan untuk pekerjaan baru.",
                    16, false), 8);
            add(button("Buka pekerjaan lapangan", true,
                    () -> go(kind.equals("constraint") ? "field:constraint" : "field:home")), 12);
        } else {
            String route;
            // Unit-based kinds pick a unit first, movements pick a stock first, and other kinds
            // open the editor directly. The add button appears only if that route is allowed.
            if (NativeModules.unitWork(kind)) {
                route = "pick-unit:" + kind;
            } else if (kind.equals("movement")) {
                route = "pick-stock";
            } else {
                route = "edit:" + kind;
            }
            if (NativeJobAccess.workRoute(jobDesk, accountScreen.jobDesk(), accountScreen.isManager(), route, store, site)) {
                add(button("Tambah " + (kind.equals("unit") ? "unit" : kind.equals("stock") ? "barang" : "catatan"),
                        true, () -> go(route)), 18);
            }
        }
        JSONArray matching = new JSONArray();
        JSONArray records = store.allAtSite(site);
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            if (record.optString("kind").equals(kind)) {
                matching.put(record);
            }
        }
        searchableRows(matching);
    }

    private String planningHeading(String route) {
        // The route splits into at most four parts. For example, "planning:list:retase" gives
        // action "list" and kind "retase", titled "Retase material". Anything after a third colon
        // stays in the fourth part and is ignored.
        String[] parts = route.split(":", 4);
        String action = parts.length > 1 ? parts[1] : "";
        String kind = parts.length > 2 ? parts[2] : "";
        // For item routes the third part is an id; resolve it to the item's kind.
        if (Set.of("detail", "edit", "history").contains(action)) {
            JSONObject item = NativePlanning.get(store, site, kind);
            if (item != null) {
                kind = item.optString("kind");
            }
        }
        String title;
        switch (kind) {
            case "physical":
                title = "Progres pekerjaan";
                break;
            case "retase":
                title = "Retase material";
                break;
            case "plan":
                title = "Rencana pekerjaan";
                break;
            case "assignment":
                title = "Tugas harian";
                break;
            default:
                title = "Rencana & progres";
                break;
        }
        // Locale.ROOT keeps lower-casing independent of the device language, giving for example
        // "Edit rencana pekerjaan".
        return action.equals("edit") ? "Edit " + title.toLowerCase(Locale.ROOT) : title;
    }

    private void pickUnit(String kind) {
        heading(NativeModules.get(kind).title(), "Pilih unit pada lokasi tugas yang benar sebelum mencatat.");
        JSONArray choices = NativeWork.unitChoices(store, site);
        int savedCount = 0;
        for (int i = 0; i < choices.length(); i++) {
            JSONObject unit = choices.optJSONObject(i);
            // Only saved units are listed and counted. With none, a hint card is shown and the
            // refresh button becomes primary.
            if (unit.optString("status").equals("saved")) {
                savedCount++;
                JSONObject unitBody = unit.optJSONObject("body");
                boolean shared = unit.optJSONObject("_sharedReference") != null;
                // The card title falls back to the unit's code when it has no title.
                card(unit.optString("title", unitBody.optString("code")),
                        unitBody.optString("type") + " \u00b7 " + unitBody.optString("meter")
                        + (shared ? " \u00b7 Acuan server" : ""), () -> {
                    // A copy of the unit is held in pendingUnitChoice, and the route carries its
                    // id after "@".
                    pendingUnitChoice = NativeJson.copy(unit);
                    go("edit:" + kind + ":@" + unit.optString("id"));
                });
            }
        }
        if (savedCount == 0) {
            card("Belum ada acuan unit",
                    "Perbarui acuan setelah koordinator/PIC mengirim identitas unit. Data petugas lain tetap menjadi acuan baca.",
                    null);
        }
        add(button("Perbarui acuan pekerjaan", savedCount == 0, () -> go("references:home")), 14);
        // Adding a unit is offered only when no saved unit exists and the route is allowed.
        if (savedCount == 0 && NativeJobAccess.workRoute(jobDesk, accountScreen.jobDesk(), accountScreen.isManager(),
                "edit:unit", store, site)) {
            add(button("Tambah unit", false, () -> go("edit:unit")), 10);
        }
    }

    private String movementRoute(String stockId, String movementKind, String sourceId) {
        // Builds "edit:movement:@S1~issue" for stock "S1", or "edit:movement:@S1~issue~A7" when
        // source "A7" is given. An empty source leaves off the last part.
        return "edit:movement:@" + stockId + "~" + movementKind + (sourceId.isEmpty() ? "" : "~" + sourceId);
    }

    private void pickStock(String targetId) {
        // Reset on every visit. It is set again only when the user leaves to register or fetch a
        // stock while an assistant request is pending.
        assistantSourceRegistration84 = false;
        // With a target, only fuel stocks that can supply it are offered.
        JSONObject target;
        if (targetId.isEmpty()) {
            target = null;
        } else {
            target = scoped(targetId);
        }
        heading("Pilih persediaan",
                target == null ? "Ketuk kartu barang yang akan dicatat."
                : "Pilih persediaan BBM asal untuk pengisian ini.");
        JSONArray choices = NativeWork.stockChoices(store, site);
        JSONArray eligible = new JSONArray();
        for (int i = 0; i < choices.length(); i++) {
            JSONObject stock = choices.optJSONObject(i);
            // Only saved stocks are offered, and with a target only those NativeStock.eligibleFuel
            // accepts for it.
            if (stock.optString("status").equals("saved")
                    && (target == null || NativeStock.eligibleFuel(target, stock))) {
                eligible.put(stock);
            }
        }
        if (eligible.length() == 0) {
            card("Belum ada persediaan yang sesuai",
                    target == null
                    ? "Belum ada barang tersimpan untuk " + siteLabel()
                    + ". Tambahkan barang di lokasi ini atau ambil acuan barang dari kantor."
                    : "Daftarkan BBM dengan nama jenis yang sama: Solar / diesel, Bensin atau Lainnya.", null);
            if (NativeJobAccess.workRoute(jobDesk, accountScreen.jobDesk(), accountScreen.isManager(), "edit:stock",
                    store, site)) {
                add(button("Tambah barang di " + siteLabel(), true, () -> {
                    assistantSourceRegistration84 = assistantFormRequest84 != null;
                    go("edit:stock");
                }), 12);
            }
            if (NativeJobAccess.workRoute(jobDesk, accountScreen.jobDesk(), accountScreen.isManager(),
                    "references:home", store, site)) {
                add(button("Ambil acuan barang kantor", false, () -> {
                    assistantSourceRegistration84 = assistantFormRequest84 != null;
                    go("references:home");
                }), 12);
            }
            return;
        }
        NativeStockCards.renderPicker(this, store, eligible, body, chosen -> {
            JSONObject request = this.assistantFormRequest84;
            if (request != null) {
                // An assistant request may carry its fields directly in args or nested under args.body.
                JSONObject args = request.optJSONObject("args");
                JSONObject nested = args == null ? null : args.optJSONObject("body");
                if (nested != null) {
                    args = nested;
                }
                String tool = request.optString("tool");
                String movementKind;
                // A fuel-issue tool always means an issue; for other tools the kind comes from the
                // arguments. Only receipt, opening and issue are handled here, and anything else
                // falls through to the normal choice handling below.
                if (tool.equals("inventory.fuel_issue")) {
                    movementKind = "issue";
                } else if (args == null) {
                    movementKind = "";
                } else {
                    movementKind = args.optString("movementKind");
                }
                if (Set.of("record.create", "inventory.fuel_issue").contains(tool) && !movementKind.isBlank()
                        && Set.of("receipt", "opening", "issue").contains(movementKind)) {
                    pendingStockChoice = NativeJson.copy(chosen);
                    String sourceActivityId = args == null ? "" : args.optString("sourceActivityId");
                    // An issue from a fuel stock with no source activity goes to the fuel picker
                    // first; otherwise the movement editor opens directly.
                    go(movementKind.equals("issue") && NativeStock.fuel(chosen) && sourceActivityId.isBlank()
                            ? "pick-fuel:" + chosen.optString("id")
                            : movementRoute(chosen.optString("id"), movementKind, sourceActivityId));
                    return;
                }
            }
            // Shared reference stocks are copied into pendingStockChoice before leaving. Without a
            // target the user picks what to do with them; with a target they become an issue to
            // it.
            if (chosen.optJSONObject("_sharedReference") != null) {
                pendingStockChoice = NativeJson.copy(chosen);
                if (target == null) {
                    chooseSharedStockAction(chosen);
                    return;
                }
                go(movementRoute(chosen.optString("id"), "issue", targetId));
                return;
            }
            go(target == null ? "detail:" + chosen.optString("id")
                    : movementRoute(chosen.optString("id"), "issue", targetId));
        });
    }
}
