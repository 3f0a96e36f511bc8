/*
 * Builds the fuel screens: a compact summary card, a full catalogue with stock tiles and daily
 * totals, a paged list of fuel records, and dialogs for all stocks, deleted records and record or
 * stock details. Data comes from NativeFuelData, NativeStock and NativeFuelDeletion, and it is
 * drawn through NativeFeatureUi into cards made by card. Most tap handlers hold a Guard built when
 * the view was drawn and call require() before acting, so a tap after the account, store, site,
 * service origin or job desk has changed only shows a message. Permission is checked through
 * allowed both when a button is drawn and again when it is tapped. Lists show eight items per
 * page, and the catalogue page is remembered per store in PAGES.
 */
package id.co.cynolin.admin;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Renders fuel stock, cumulative usage and refill summaries. */
final class NativeFuelView {
    /**
     * Indonesian locale used by litres and date, so numbers use a decimal comma and dot grouping,
     * and month names are Indonesian.
     */
    private static final Locale ID = Locale.forLanguageTag("id-ID");
    /**
     * Remembered catalogue page per store, keyed by "site|jobDesk" inside each inner map. Because
     * the outer map is weak-keyed, an entry goes away once its NativeStore is no longer strongly
     * referenced elsewhere.
     */
    private static final WeakHashMap<NativeStore, Map<String, Integer>> PAGES = new WeakHashMap<>();

    private NativeFuelView() {
    }

    /**
     * Draws the summary card for the host's current site, with at most three stock tiles, the
     * daily totals, and a single button into the full list when it is allowed. Any exception
     * thrown while drawing is shown as a note inside the card rather than passed to the caller.
     */
    static void renderSummary(NativeFeatureUi ui, JSONObject summary) {
        // A summary without a "site" key counts as belonging to the current site. A summary for
        // any other site is ignored, so stale data for another site is never drawn.
        String site = summary.optString("site", ui.host.site());
        if (!site.equals(ui.host.site())) return;
        NativeFeatureUi panel = card(ui, "summary:fuel:" + site);
        heading(panel, "BBM",
                "Stok saat ini memakai catatan stok awal, penerimaan dan pengeluaran BBM yang tersimpan. Saldo belum diketahui bila stok awal atau sumbernya belum lengkap.\n\nPemakaian kumulatif menjumlahkan seluruh laporan pemakaian terukur yang tersimpan pada lokasi ini sampai hari ini. Ini bukan perkiraan dari pengisian atau selisih tangki.\n\nPengisian ke unit hari ini hanya memakai laporan pengisian bertanggal hari ini. Pengisian tidak dijumlahkan lagi sebagai pemakaian dan tidak otomatis dikurangkan lagi dari stok.\n\nData ini berasal dari catatan perangkat dan acuan stok bersama yang tersedia; bukan pembacaan tangki langsung.");
        panel.note(NativeSites.label(panel.host.store(), site) + " · data BBM lokasi ini");
        try {
            panel.section("Stok saat ini", "Saldo sampai " + date(NativeRules.today()) + ".");
            stockSection(panel, 3);
            dailyTotals(panel);
            actions(panel, false);
        } catch (Exception failure) {
            panel.note(message(failure));
        }
    }

    /**
     * Builds the full catalogue: action buttons, up to four stock tiles, daily totals, the paged
     * record list, and a button for deleted records. The guard is checked before anything is
     * drawn, so a stale host throws instead of rendering.
     */
    static void renderCatalogue(NativeFeatureUi ui) {
        // Held in a one-element array so the render lambda and changePage can both read and change
        // the same page index.
        int[] page = new int[1];
        Guard guard = new Guard(ui.host, ui.host.site());
        guard.require();
        ui.title("Data BBM", NativeSites.label(ui.host.store(), ui.host.site()));
        actions(ui, true);
        ui.section("Stok saat ini",
                "Saldo mengikuti catatan stok sampai " + date(NativeRules.today()) + ".");
        stockSection(ui, 4);
        dailyTotals(ui);
        ui.section("Catatan BBM unit",
                "Pengisian dan pemakaian terukur dicatat terpisah. Ketuk kartu untuk rincian.");
        // A copied snapshot of the records is taken once. Page changes redraw from this same list
        // and do not reload it.
        List<JSONObject> records =
                list(NativeFuelData.records(ui.host.store(), ui.host.site(), false));
        // A separate container holds only the list. This lets each page redraw clear and refill it
        // without touching the sections above or the deleted-records button below.
        LinearLayout absoluteList = new LinearLayout(ui.host.activity());
        absoluteList.setOrientation(LinearLayout.VERTICAL);
        ui.add(absoluteList, 8);
        NativeFeatureUi list = new NativeFeatureUi(ui.host, absoluteList);
        Map<String, Integer> pageState = PAGES.computeIfAbsent(ui.host.store(),
                key -> new LinkedHashMap<>());
        String pageKey = ui.host.site() + "|" + ui.host.jobDesk();
        // Index of the last page with eight records per page. For 17 records it is 16 / 8 = 2. For
        // 0 records, Java's integer division gives (-1) / 8 = 0, so the result stays 0.
        int lastPage = Math.max(0, (records.size() - 1) / 8);
        // The saved page is clamped to the current last page. With a saved page of 5 and 17
        // records, the list opens on page 2.
        page[0] = Math.min(pageState.getOrDefault(pageKey, 0), lastPage);
        Runnable[] render = new Runnable[1];
        // Redraws the current page. It stores the page index first, so leaving and reopening the
        // catalogue returns to the same page. Because it is called again by changePage, it
        // re-checks the guard each time.
        render[0] = () -> {
            guard.require();
            pageState.put(pageKey, page[0]);
            absoluteList.removeAllViews();
            if (records.isEmpty()) {
                list.card("Belum ada catatan BBM",
                        "Pilih Tambah catatan BBM untuk mencatat pengisian atau pemakaian terukur pada unit.",
                        null);
                return;
            }
            int begin = page[0] * 8;
            int finish = Math.min(begin + 8, records.size());
            // Range label. On page 1 with 17 records it shows "9–16 dari 17".
            list.note((begin + 1) + "–" + finish + " dari " + records.size()
                    + " catatan · termasuk draf");
            for (int index = begin; index < finish; index++) {
                fuelTile(list, records.get(index), true);
            }
            navigation(list, guard, page, records.size(), render[0], absoluteList);
        };
        render[0].run();
        // The deleted-records count is taken once at build time. It only changes when the screen
        // is built again, for example after restoring or deleting triggers host.refresh().
        List<JSONObject> hidden = deleted(ui.host);
        if (!hidden.isEmpty()) {
            ui.button("Catatan BBM yang dihapus · " + hidden.size(), false,
                    () -> {
                        try {
                            guard.require();
                            showDeleted(ui.host);
                        } catch (Exception failure) {
                            ui.host.message(message(failure));
                        }
                    });
        }
    }

    /**
     * In the catalogue it adds "add record" and "add stock" buttons. On the summary card it adds
     * only the button that opens the full list. Each button appears only if allowed grants its
     * route when the view is drawn.
     */
    private static void actions(NativeFeatureUi ui, boolean catalogue) {
        Guard guard = new Guard(ui.host, ui.host.site());
        if (catalogue) {
            if (allowed(ui.host, "pick-unit:fuel")) ui.helpButton("Tambah catatan BBM", true,
                    () -> open(guard, "pick-unit:fuel"), "Catatan BBM unit",
                    NativeFieldHelp.Need.OPTIONAL);
            if (allowed(ui.host, "edit:stock")) ui.helpButton("Tambah stok BBM", false,
                    () -> {
                        try {
                            guard.require();
                            // Permission is checked again at tap time, because the job desk's
                            // routes may have changed since the button was drawn.
                            if (!allowed(ui.host, "edit:stock")) {
                                throw new IllegalStateException(
                                        "Menu stok tidak tersedia untuk tugas ini.");
                            }
                            ui.host.createFuelStock();
                        } catch (Exception failure) {
                            ui.host.message(message(failure));
                        }
                    }, "Stok BBM", NativeFieldHelp.Need.OPTIONAL);
        } else if (allowed(ui.host, "list:fuel")) {
            ui.button("Kelola BBM", false, () -> open(guard, "list:fuel"));
        }
    }

    /**
     * Shows the first `limit` stocks as tiles. When there are more, it adds a button that opens
     * the paged dialog of all stocks. The button label uses the full stock count.
     */
    private static void stockSection(NativeFeatureUi ui, int limit) {
        JSONArray stocks = NativeFuelData.stocks(ui.host.store(), ui.host.site());
        if (stocks.length() == 0) {
            ui.note("Belum ada data stok BBM tersimpan untuk lokasi ini.");
            return;
        }
        for (int index = 0; index < Math.min(limit, stocks.length()); index++) {
            stockTile(ui, stocks.optJSONObject(index));
        }
        if (stocks.length() > limit) {
            Guard guard = new Guard(ui.host, ui.host.site());
            ui.button("Lihat semua stok BBM · " + stocks.length(), false,
                    () -> {
                        try {
                            guard.require();
                            showStocks(ui.host);
                        } catch (Exception failure) {
                            ui.host.message(message(failure));
                        }
                    });
        }
    }

    /**
     * Draws one stock card: name, location, the ledger balance for today with incoming and issued
     * litres, a draft count, and a button into either the editable route or a read-only details
     * dialog. A null entry from the array is skipped.
     */
    private static void stockTile(NativeFeatureUi ui, JSONObject stock) {
        if (stock == null) return;
        JSONObject body = stock.optJSONObject("body");
        NativeFeatureUi panel = card(ui, "fuel-stock:" + stock.optString("id"));
        panel.text(value(body, "name", "Nama BBM belum diisi")).setTextSize(16);
        panel.note("Tempat: " + value(body, "location", "Belum diisi"));
        try {
            NativeStock.Ledger ledger =
                    NativeStock.ledger(panel.host.store(), stock, NativeRules.today());
            // A null balance means unknown, not zero. The note then shows the ledger's issue text,
            // or a default saying the opening stock is not recorded yet.
            BigDecimal balance = ledger.balance();
            TextView balanceText = panel.text(balance == null
                    ? "Saldo belum diketahui" : litres(balance) + " liter tersisa");
            balanceText.setTextColor(-4661761);
            NativeUiTheme.textFace(balanceText, true);
            if (balance != null) {
                panel.note("Masuk " + litres(ledger.incoming) + " L · keluar "
                        + litres(ledger.issued) + " L");
            } else {
                panel.note(ledger.issue.isBlank()
                        ? "Stok awal belum dicatat. Saldo tidak dianggap nol."
                        : ledger.issue);
            }
            if (ledger.draftCount > 0) panel.note(ledger.draftCount
                    + " catatan stok masih berupa draf.");
        } catch (Exception failure) {
            panel.note("Saldo belum dapat diperiksa. " + message(failure));
        }
        panel.note(stock.has("_sharedReference") ? "Data bersama tersimpan · baca saja"
                : "Catatan stok di perangkat");
        Guard guard = new Guard(panel.host, stock.optString("site"));
        String access = "detail:" + stock.optString("id");
        // Stocks that carry "_sharedReference" always get the read-only details dialog. Only
        // stocks kept on the device, whose detail route is allowed, open the editable ledger
        // route.
        if (!stock.has("_sharedReference") && allowed(panel.host, access)) {
            panel.button("Stok awal, masuk & keluar", false, () -> open(guard, access));
        } else {
            panel.button("Rincian stok", false, () -> {
                try {
                    guard.require();
                    stockDetails(panel.host, stock);
                } catch (Exception failure) {
                    panel.host.message(message(failure));
                }
            });
        }
    }

    /**
     * Shows two figures for today: cumulative measured usage for the site and litres filled into
     * units today. Each comes from its own NativeFuelData call.
     */
    private static void dailyTotals(NativeFeatureUi ui) {
        String today = NativeRules.today();
        NativeFeatureUi panel = card(ui, "fuel-today");
        panel.text("Pemakaian & pengisian").setTextSize(16);
        panel.note("Sampai " + date(today));
        JSONObject usage = NativeFuelData.cumulativeUsage(
                ui.host.store(), ui.host.site(), today);
        JSONObject totals = NativeFuelData.totals(ui.host.store(), ui.host.site(), today);
        metric(panel, "Pemakaian kumulatif", usage, "usedLiter", "usedCount");
        metric(panel, "Pengisian ke unit hari ini", totals, "filledLiter", "filledCount");
        String usageIssue = usage.optString("issue");
        String totalsIssue = totals.optString("issue");
        if (!usageIssue.isBlank()) panel.note(usageIssue);
        // When both sources report the same issue text it is shown only once.
        if (!totalsIssue.isBlank() && !totalsIssue.equals(usageIssue)) {
            panel.note(totalsIssue);
        }
        panel.note("Kumulatif memakai seluruh laporan pemakaian terukur sampai hari ini. Pengisian ke unit dihitung khusus hari ini. Stok mengikuti catatan stok tersendiri.");
    }

    /**
     * Adds one row with the label on the left and the amount on the right, each taking half the
     * width. org.json's isNull is true for both a missing key and an explicit null.
     */
    private static void metric(NativeFeatureUi ui, String label, JSONObject data,
            String amountKey, String countKey) {
        LinearLayout row = new LinearLayout(ui.host.activity());
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView caption = text(ui, label, 14, false);
        // When the amount is missing, the text depends on the data: "needs checking" when an issue
        // is set, "no records" when the count is 0, and "unknown" otherwise. A present amount is
        // read as a decimal string and formatted by litres.
        TextView amount = text(ui, data.isNull(amountKey)
                ? (!data.optString("issue").isBlank() ? "Perlu diperiksa"
                : (data.optInt(countKey) == 0 ? "Belum ada catatan" : "Belum diketahui"))
                : litres(new BigDecimal(data.optString(amountKey))) + " L", 16, true);
        amount.setTextColor(-4661761);
        caption.setTextColor(-3088661);
        row.addView(caption, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams amountParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        amountParams.setMarginStart(ui.dp(10));
        amount.setGravity(Gravity.END);
        row.addView(amount, amountParams);
        ui.add(row, 10);
    }

    /**
     * Draws one fuel record card with a 72dp photo or icon, the unit code, the type of entry, fuel
     * type, litres, date and draft state. When editable is true and the edit route is allowed, it
     * also adds edit and delete buttons.
     */
    private static void fuelTile(NativeFeatureUi ui, JSONObject record, boolean editable) {
        JSONObject body = record.optJSONObject("body");
        NativeFeatureUi panel = card(ui, "fuel-log:" + record.optString("id"));
        Guard guard = new Guard(panel.host, record.optString("site"));
        LinearLayout row = new LinearLayout(panel.host.activity());
        row.setGravity(Gravity.TOP);
        ImageView image = new ImageView(panel.host.activity());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackground(NativeUiTheme.surface(panel.host.activity(), 0xA83D5C7C, 12, true));
        image.setClipToOutline(true);
        // The decoded bitmap belongs to this ImageView alone. It is recycled when the view leaves
        // the window, which happens when a page redraw calls removeAllViews, so page changes
        // release the memory.
        Bitmap preview = thumbnail(panel, record);
        if (preview != null) {
            image.setImageBitmap(preview);
            image.setContentDescription("Foto catatan BBM");
            image.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View view) {
                }

                @Override public void onViewDetachedFromWindow(View view) {
                    // The drawable is cleared before recycling so the view no longer draws a
                    // recycled bitmap.
                    image.setImageDrawable(null);
                    if (!preview.isRecycled()) preview.recycle();
                }
            });
        } else {
            image.setImageResource(R.drawable.dash_fuel);
            image.setColorFilter(-4661761);
            image.setPadding(panel.dp(14), panel.dp(14), panel.dp(14), panel.dp(14));
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setContentDescription("Foto catatan BBM belum tersedia");
        }
        row.addView(image, new LinearLayout.LayoutParams(panel.dp(72), panel.dp(72)));
        LinearLayout textColumn = new LinearLayout(panel.host.activity());
        textColumn.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        textParams.setMarginStart(panel.dp(12));
        row.addView(textColumn, textParams);
        NativeFeatureUi text = new NativeFeatureUi(panel.host, textColumn);
        textColumn.addView(text(panel, value(body, "unitCode", "Unit belum dipilih"),
                16, true));
        text.note(value(body, "aksi", "Jenis catatan belum diisi") + " · "
                + value(body, "jenisBbm", "Jenis BBM belum diisi"));
        text.note((body.optString("liter").isBlank() ? "Jumlah belum diisi"
                : body.optString("liter") + " liter")
                + " · " + date(body.optString("date")));
        text.note(record.optString("status").equals("draft")
                ? "Draf di perangkat" : "Catatan tersimpan di perangkat");
        String access = "detail:" + record.optString("id");
        String editAccess = "edit:fuel:" + record.optString("id");
        row.setFocusable(true);
        row.setContentDescription("Catatan BBM " + body.optString("unitCode") + ". "
                + body.optString("aksi") + ". " + body.optString("liter")
                + " liter. Ketuk untuk rincian.");
        // A tap opens the record's detail route when it is editable and allowed. Otherwise it
        // shows the local read-only details dialog. The guard is checked first in both cases.
        row.setOnClickListener(view -> {
            try {
                guard.require();
                if (editable && allowed(panel.host, access)) open(guard, access);
                else fuelDetails(panel.host, record);
            } catch (Exception failure) {
                panel.host.message(message(failure));
            }
        });
        // The row is announced as a button so screen readers report it as something that can be
        // tapped.
        row.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(
                    View host, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
            }
        });
        panel.add(row, 0);
        if (editable && allowed(panel.host, editAccess)) {
            LinearLayout actions = new LinearLayout(panel.host.activity());
            actions.addView(NativeArt.button(panel.host.activity(), "Edit catatan", false, 0,
                    () -> open(guard, editAccess)), new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            // After a successful delete, the host refresh rebuilds the screen, because this tile's
            // snapshot list would otherwise still show the record.
            actions.addView(NativeArt.button(panel.host.activity(), "Hapus catatan", false, 0,
                    () -> confirmDelete(panel.host, record, panel.host::refresh)),
                    new LinearLayout.LayoutParams(
                            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            panel.add(actions, 10);
        }
    }

    /**
     * Asks before removing a record from the device list. It first refuses if the guard fails, if
     * the record's kind is not "fuel", or if the record's edit route is not allowed. Removal goes
     * through NativeFuelDeletion with the record's id and revision.
     */
    static void confirmDelete(NativeFeatureHost host, JSONObject record, Runnable refresh) {
        Guard guard = new Guard(host, record.optString("site"));
        String access = "edit:fuel:" + record.optString("id");
        try {
            guard.require();
            if (!record.optString("kind").equals("fuel") || !allowed(host, access)) {
                throw new IllegalStateException("Catatan BBM tidak tersedia untuk dihapus.");
            }
            AlertDialog dialog = new AlertDialog.Builder(host.activity())
                    .setTitle("Hapus catatan BBM?")
                    .setMessage("Catatan akan dihapus dari daftar pada perangkat ini. Foto dan riwayat aslinya tetap tersimpan.\n\nCatatan yang sudah dipakai untuk transaksi stok harus diperbaiki melalui sumbernya; penghapusan ini tidak membatalkan transaksi stok atau data server.")
                    .setPositiveButton("Hapus catatan", null)
                    .setNegativeButton("Batal", null)
                    .create();
            // The positive button is given a null listener and then rewired once the dialog is
            // shown. This keeps the dialog open when removal fails, so the error can be shown and
            // the button enabled again.
            dialog.setOnShowListener(ready -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(view -> {
                        try {
                            guard.require();
                            if (!allowed(host, access)) {
                                throw new IllegalStateException("Tugas berubah. Buka kembali Data BBM.");
                            }
                            // The button is disabled before removal to block a second tap while
                            // the first one is running. It is enabled again only on failure.
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            NativeFuelDeletion.removeFromList(guard.store(), guard.site(),
                                    record.optString("id"), record.optInt("revision"));
                            dialog.dismiss();
                            host.message("Catatan BBM dihapus dari daftar perangkat. Sumber asli tetap tersimpan.");
                            // Refresh errors are caught on their own, because removal has already
                            // succeeded at this point. The message then asks the user to reopen
                            // instead of reporting a failed delete.
                            try {
                                if (refresh != null) refresh.run();
                                else host.refresh();
                            } catch (Exception refreshFailure) {
                                host.message("Catatan sudah dihapus dari daftar. Buka kembali Data BBM.");
                            }
                        } catch (Exception failure) {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                            host.message(message(failure));
                        }
                    }));
            show(host, dialog);
        } catch (Exception failure) {
            host.message(message(failure));
        }
    }

    /**
     * Collects the records for which NativeFuelDeletion.hidden reports true. It reads records with
     * the flag set to true, whereas the catalogue reads them with false.
     */
    private static List<JSONObject> deleted(NativeFeatureHost host) {
        List<JSONObject> result = new ArrayList<>();
        JSONArray records = NativeFuelData.records(host.store(), host.site(), true);
        for (int index = 0; index < records.length(); index++) {
            JSONObject record = records.optJSONObject(index);
            if (record != null && NativeFuelDeletion.hidden(
                    host.store(), host.site(), record.optString("id"))) result.add(record);
        }
        return result;
    }

    /**
     * Opens a dialog that lists hidden records eight per page, as read-only tiles, each with a
     * restore button when allowed. The list is loaded once, and an empty list gives a message
     * instead of a dialog.
     */
    private static void showDeleted(NativeFeatureHost host) {
        Guard guard = new Guard(host, host.site());
        guard.require();
        List<JSONObject> records = deleted(host);
        if (records.isEmpty()) {
            host.message("Tidak ada catatan BBM yang dihapus dari daftar.");
            return;
        }
        LinearLayout content = new LinearLayout(host.activity());
        content.setOrientation(LinearLayout.VERTICAL);
        NativeFeatureUi ui = new NativeFeatureUi(host, content);
        content.setPadding(ui.dp(12), ui.dp(4), ui.dp(12), ui.dp(12));
        int page[] = {0};
        Runnable[] render = new Runnable[1];
        render[0] = () -> {
            guard.require();
            content.removeAllViews();
            int begin = page[0] * 8;
            int finish = Math.min(begin + 8, records.size());
            ui.note((begin + 1) + "–" + finish + " dari " + records.size()
                    + " catatan yang dihapus");
            for (int index = begin; index < finish; index++) {
                JSONObject record = records.get(index);
                fuelTile(ui, record, false);
                if (allowed(host, "edit:fuel")) {
                    // The button is created with an empty action and its listener is replaced
                    // next. This lets the handler refer to the button itself, so it can disable
                    // and re-enable it.
                    Button restore = ui.button("Tampilkan kembali", false, () -> {});
                    restore.setOnClickListener(view -> {
                        try {
                            guard.require();
                            if (!allowed(host, "edit:fuel")) {
                                throw new IllegalStateException(
                                        "Menu BBM tidak tersedia pada tugas ini.");
                            }
                            restore.setEnabled(false);
                            // Restoring uses the record's id and revision, the same pair removal
                            // uses. A host refresh then redraws the catalogue so the record
                            // appears in the list again.
                            NativeFuelDeletion.restoreToList(guard.store(), guard.site(),
                                    record.optString("id"), record.optInt("revision"));
                            host.message("Catatan BBM ditampilkan kembali.");
                            try {
                                host.refresh();
                            } catch (Exception refreshFailure) {
                                host.message("Catatan sudah ditampilkan kembali. Buka Data BBM.");
                            }
                        } catch (Exception failure) {
                            restore.setEnabled(true);
                            host.message(message(failure));
                        }
                    });
                }
            }
            navigation(ui, guard, page, records.size(), render[0], content);
        };
        render[0].run();
        ScrollView scroll = new ScrollView(host.activity());
        scroll.addView(content);
        AlertDialog dialog = new AlertDialog.Builder(host.activity())
                .setTitle("Catatan BBM yang dihapus")
                .setView(scroll)
                .setPositiveButton("Tutup", null)
                .create();
        show(host, dialog);
    }

    /**
     * Shows every stock for the site in a dialog, eight per page, using the same stock tiles as
     * the inline section. The stock list is copied once when the dialog opens.
     */
    private static void showStocks(NativeFeatureHost host) {
        Guard guard = new Guard(host, host.site());
        guard.require();
        List<JSONObject> stocks =
                list(NativeFuelData.stocks(host.store(), host.site()));
        LinearLayout content = new LinearLayout(host.activity());
        content.setOrientation(LinearLayout.VERTICAL);
        NativeFeatureUi ui = new NativeFeatureUi(host, content);
        content.setPadding(ui.dp(12), ui.dp(4), ui.dp(12), ui.dp(12));
        int page[] = {0};
        Runnable[] render = new Runnable[1];
        render[0] = () -> {
            guard.require();
            content.removeAllViews();
            if (stocks.isEmpty()) {
                ui.note("Belum ada data stok BBM tersimpan.");
                return;
            }
            int begin = page[0] * 8;
            int finish = Math.min(begin + 8, stocks.size());
            ui.note((begin + 1) + "–" + finish + " dari " + stocks.size() + " stok BBM");
            for (int index = begin; index < finish; index++) {
                stockTile(ui, stocks.get(index));
            }
            navigation(ui, guard, page, stocks.size(), render[0], content);
        };
        render[0].run();
        ScrollView scroll = new ScrollView(host.activity());
        scroll.addView(content);
        AlertDialog dialog = new AlertDialog.Builder(host.activity())
                .setTitle("Stok BBM")
                .setView(scroll)
                .setPositiveButton("Tutup", null)
                .create();
        show(host, dialog);
    }

    /**
     * Read-only stock details: name, location, unit, whether it is shared or kept on the device,
     * and notes only when they are not blank.
     */
    private static void stockDetails(NativeFeatureHost host, JSONObject stock) {
        JSONObject body = stock.optJSONObject("body");
        LinearLayout content = new LinearLayout(host.activity());
        content.setOrientation(LinearLayout.VERTICAL);
        NativeFeatureUi panel = new NativeFeatureUi(host, content);
        content.setPadding(panel.dp(16), panel.dp(6), panel.dp(16), panel.dp(16));
        panel.text(value(body, "name", "BBM"));
        panel.note("Tempat: " + value(body, "location", "Belum diisi"));
        panel.note("Satuan: " + value(body, "unit", "Belum diisi"));
        panel.note(stock.has("_sharedReference")
                ? "Data bersama tersimpan. Perubahan dilakukan pada sumber aslinya."
                : "Catatan stok di perangkat.");
        if (!body.optString("notes").isBlank()) {
            panel.text(body.optString("notes"));
        }
        ScrollView scroll = new ScrollView(host.activity());
        scroll.addView(content);
        AlertDialog dialog = new AlertDialog.Builder(host.activity())
                .setTitle("Rincian stok BBM")
                .setView(scroll)
                .setPositiveButton("Tutup", null)
                .create();
        show(host, dialog);
    }

    /**
     * Read-only record details. Each field in the table is shown only when it is not blank, and
     * only the date field is formatted through date.
     */
    private static void fuelDetails(NativeFeatureHost host, JSONObject record) {
        JSONObject body = record.optJSONObject("body");
        LinearLayout content = new LinearLayout(host.activity());
        content.setOrientation(LinearLayout.VERTICAL);
        NativeFeatureUi panel = new NativeFeatureUi(host, content);
        content.setPadding(panel.dp(16), panel.dp(6), panel.dp(16), panel.dp(16));
        panel.text(value(body, "unitCode", "Unit belum dipilih"));
        String[][] fields = {
                {"date", "Tanggal"}, {"aksi", "Pencatatan"}, {"jenisBbm", "Jenis BBM"},
                {"liter", "Jumlah (liter)"}, {"person", "Pencatat"},
                {"notes", "Catatan"}
        };
        for (String[] field : fields) {
            if (!body.optString(field[0]).isBlank()) {
                panel.note(field[1] + ": " + (field[0].equals("date")
                        ? date(body.optString(field[0])) : body.optString(field[0])));
            }
        }
        panel.note("Salinan catatan perangkat. Foto dan riwayat sumber tetap tersimpan.");
        ScrollView scroll = new ScrollView(host.activity());
        scroll.addView(content);
        AlertDialog dialog = new AlertDialog.Builder(host.activity())
                .setTitle("Rincian catatan BBM")
                .setView(scroll)
                .setPositiveButton("Tutup", null)
                .create();
        show(host, dialog);
    }

    /**
     * Adds previous and next buttons only when there are more than eight items. Previous is
     * enabled after the first page. Next is enabled while (page + 1) * 8 < total, so with 17 items
     * it is enabled on pages 0 and 1 and disabled on page 2.
     */
    private static void navigation(NativeFeatureUi ui, Guard guard, int[] page,
            int total, Runnable render, View scrollAnchor) {
        if (total <= 8) return;
        LinearLayout row = new LinearLayout(ui.host.activity());
        Button previous = NativeArt.button(ui.host.activity(), "Sebelumnya", false, 0,
                () -> changePage(guard, page, total, -1, render, scrollAnchor));
        Button next = NativeArt.button(ui.host.activity(), "Berikutnya", false, 0,
                () -> changePage(guard, page, total, 1, render, scrollAnchor));
        previous.setEnabled(page[0] > 0);
        next.setEnabled((page[0] + 1) * 8 < total);
        row.addView(previous, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(next, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        ui.add(row, 12);
    }

    /**
     * Moves the page by delta, clamped to the range 0 to the last page, then redraws through the
     * shared render lambda. If anything fails, the guard's host shows the message.
     */
    private static void changePage(Guard guard, int[] page, int total, int delta,
            Runnable render, View scrollAnchor) {
        try {
            guard.require();
            int lastPage = Math.max(0, (total - 1) / 8);
            page[0] = Math.max(0, Math.min(lastPage, page[0] + delta));
            render.run();
            // Walks up the parent views to the first ScrollView and scrolls it to the top, so the
            // new page starts from its first item. If there is no ScrollView above, the position
            // is left unchanged.
            View candidate = scrollAnchor;
            while (candidate.getParent() instanceof View) {
                candidate = (View) candidate.getParent();
                if (candidate instanceof ScrollView) {
                    ((ScrollView) candidate).smoothScrollTo(0, 0);
                    break;
                }
            }
        } catch (Exception failure) {
            guard.host().message(message(failure));
        }
    }

    /**
     * Creates a padded, styled vertical card. Before adding it to ui, it wraps the card with
     * NativeScrollPosition.anchor under the given key, then returns a NativeFeatureUi that writes
     * into the card.
     */
    private static NativeFeatureUi card(NativeFeatureUi ui, String key) {
        LinearLayout card = new LinearLayout(ui.host.activity());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(ui.dp(14), ui.dp(14), ui.dp(14), ui.dp(14));
        NativeUiTheme.styleCard(card);
        ui.add(NativeScrollPosition.anchor(card, key), 14);
        return new NativeFeatureUi(ui.host, card);
    }

    /**
     * Creates a themed TextView without attaching it to any layout. The caller is responsible for
     * adding it.
     */
    private static TextView text(NativeFeatureUi ui, String value, int size, boolean bold) {
        TextView view = new TextView(ui.host.activity());
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(-525313);
        view.setLineSpacing(ui.dp(2), 1f);
        NativeUiTheme.textFace(view, bold);
        return view;
    }

    /**
     * Draws the title row with the fuel icon, the title and a 44dp "?" button that opens helpText.
     * The icon is hidden from accessibility because the title already names the section.
     */
    private static void heading(NativeFeatureUi ui, String title, String helpText) {
        LinearLayout row = new LinearLayout(ui.host.activity());
        row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(ui.host.activity());
        icon.setImageResource(R.drawable.dash_fuel);
        icon.setColorFilter(-4661761);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(icon, new LinearLayout.LayoutParams(ui.dp(24), ui.dp(24)));
        TextView heading = text(ui, title, 18, true);
        LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        headingParams.setMarginStart(ui.dp(9));
        row.addView(heading, headingParams);
        Button help = NativeArt.button(
                ui.host.activity(), "?", false, 0, () -> {});
        help.setContentDescription("Bantuan " + title);
        help.setPadding(0, 0, 0, 0);
        help.setMinHeight(ui.dp(44));
        help.setMinimumHeight(ui.dp(44));
        // The listener is set after creation so the help popup can use the button itself as its
        // anchor.
        help.setOnClickListener(view ->
                NativeHelp.showText(ui.host.activity(), title, helpText, help));
        row.addView(help, new LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)));
        ui.add(row, 0);
    }

    /**
     * Decodes a preview from the record's first photo reference that has the same site as the
     * record and passes NativeEvidence.valid. It returns null when no reference qualifies.
     */
    private static Bitmap thumbnail(NativeFeatureUi ui, JSONObject record) {
        JSONArray images = record.optJSONObject("body").optJSONArray("photos");
        for (int index = 0; images != null && index < images.length(); index++) {
            JSONObject reference = images.optJSONObject(index);
            if (reference != null && record.optString("site").equals(reference.optString("site"))
                    && NativeEvidence.valid(ui.host.store().context(), reference)) {
                BitmapFactory.Options sizing = new BitmapFactory.Options();
                // The sample size is worked out from the stored width and height, not from the
                // file. When both are missing, largestSide is 0 and the image is decoded at full
                // size.
                int largestSide =
                        Math.max(reference.optInt("width"), reference.optInt("height"));
                int target = ui.dp(144);
                int sample = 1;
                sizing.inSampleSize = sample;
                // Double the sample size while the decoded image would still reach the target size.
                while (largestSide / (sizing.inSampleSize * 2) >= target) {
                    sample *= 2;
                    sizing.inSampleSize = sample;
                }
                return BitmapFactory.decodeFile(NativeEvidence
                        .file(ui.host.store().context(), reference).getAbsolutePath(), sizing);
            }
        }
        return null;
    }

    /**
     * A read-only summary host never grants any route. Otherwise the answer comes from
     * NativeJobAccess.workRoute, using the host's job desks, manager flag, store and site.
     */
    private static boolean allowed(NativeFeatureHost host, String access) {
        return !host.summaryReadOnly()
                && NativeJobAccess.workRoute(host.jobDesk(), host.authorizationJobDesk(),
                        host.manager(), access, host.store(), host.site());
    }

    /**
     * Checks the guard and permission again at tap time before asking the host to open the route.
     * Any failure is shown as a message and not thrown.
     */
    private static void open(Guard guard, String access) {
        try {
            guard.require();
            if (!allowed(guard.host(), access)) {
                throw new IllegalStateException("Menu BBM tidak tersedia untuk tugas yang dipilih.");
            }
            guard.host().open(access);
        } catch (Exception failure) {
            guard.host().message(message(failure));
        }
    }

    /**
     * Keeps only the entries that are JSON objects and stores the result of NativeJson.copy for
     * each, not the array's own object.
     */
    private static List<JSONObject> list(JSONArray array) {
        List<JSONObject> result = new ArrayList<>();
        for (int index = 0; index < array.length(); index++) {
            if (array.optJSONObject(index) != null) {
                result.add(NativeJson.copy(array.optJSONObject(index)));
            }
        }
        return result;
    }

    /**
     * Trims the value. A missing or blank value gives the fallback.
     */
    private static String value(JSONObject body, String key, String fallback) {
        String result = body.optString(key).trim();
        return result.isBlank() ? fallback : result;
    }

    /**
     * Shows only the decimals the value really has. 12.500 strips to scale 1 and prints "12,5".
     * 1200 strips to a scale of -2, which is raised to 0, and prints "1.200".
     */
    private static String litres(BigDecimal liters) {
        NumberFormat format = NumberFormat.getNumberInstance(ID);
        format.setMaximumFractionDigits(Math.max(0, liters.stripTrailingZeros().scale()));
        format.setMinimumFractionDigits(0);
        return format.format(liters);
    }

    /**
     * Formats an ISO local date as day, short Indonesian month name and year. Text that cannot be
     * parsed is shown as it is, and blank text becomes a placeholder.
     */
    private static String date(String value) {
        try {
            return LocalDate.parse(value).format(DateTimeFormatter.ofPattern("d MMM yyyy", ID));
        } catch (Exception ignored) {
            return value.isBlank() ? "Tanggal belum diisi" : value;
        }
    }

    /**
     * Ties the dialog to the first child of the activity's content view. When that view detaches,
     * the dialog is dismissed, and on dismiss the listener is removed so it does not outlive the
     * dialog.
     */
    private static void show(NativeFeatureHost host, AlertDialog dialog) {
        ViewGroup root = host.activity().findViewById(android.R.id.content);
        View anchor = root != null && root.getChildCount() > 0 ? root.getChildAt(0) : null;
        View.OnAttachStateChangeListener close =
                new View.OnAttachStateChangeListener() {
                    @Override public void onViewAttachedToWindow(View view) {
                    }

                    @Override public void onViewDetachedFromWindow(View view) {
                        dialog.dismiss();
                    }
                };
        if (anchor != null) anchor.addOnAttachStateChangeListener(close);
        dialog.setOnDismissListener(ignored -> {
            if (anchor != null) anchor.removeOnAttachStateChangeListener(close);
        });
        dialog.show();
    }

    /**
     * Uses the exception's message, or a generic retry message when it is null.
     */
    private static String message(Exception failure) {
        return failure.getMessage() == null
                ? "Data BBM belum dapat dibuka. Coba kembali." : failure.getMessage();
    }

    /**
     * A snapshot of the host's store, account, site, service origin and job desk taken when the
     * guard is built.
     */
    private record Guard(NativeFeatureHost host, NativeStore store, String account,
            String site, String origin, String job) {
        Guard(NativeFeatureHost host, String site) {
            this(host, host.store(), host.accountId(), site, NativeAccountStorage.serviceOrigin(host.store().context()), host.jobDesk());
        }

        /**
         * Throws when the activity is finishing or destroyed, or when any value captured at build
         * time no longer matches the host or the stored active account and service origin. Callers
         * use it right before acting on a tap.
         */
        void require() {
            if (host.activity().isFinishing() || host.activity().isDestroyed()
                    || host.store() != store
                    || !account.equals(host.accountId())
                    || !account.equals(NativeAccountStorage.activeAccountId(store.context()))
                    || !site.equals(host.site())
                    || !job.equals(host.jobDesk())
                    || !origin.equals(NativeAccountStorage.serviceOrigin(store.context()))) {
                throw new IllegalStateException("Akun, lokasi atau tugas berubah. Buka kembali Data BBM.");
            }
        }
    }
}
