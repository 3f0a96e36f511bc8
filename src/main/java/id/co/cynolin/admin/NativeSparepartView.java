/*
 * Renders the spare-part inventory for the current site in four forms: a summary card with up to
 * four items, a catalogue paged eight items at a time, a read-only detail dialog, and a dialog of
 * items removed from the device list with restore buttons. Records come from NativeSparepartData,
 * balances from NativeStock ledgers, and every edit, delete, open or create action passes through
 * allowed(). Each click handler first calls a Guard captured when the view was built, so a view
 * left over from another account, site, job, store or service origin refuses to act. The catalogue
 * page is remembered per store and per site-and-job key.
 */
package id.co.cynolin.admin;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Sparepart summary, catalogue, detail and deleted-list views. */
final class NativeSparepartView {
    /**
     * Last catalogue page per store, keyed by "site|job". Weak keys let an entry go once its
     * NativeStore is no longer referenced elsewhere. Stored indexes may exceed the current item
     * count, so renderCatalogue clamps them when read.
     */
    private static final WeakHashMap<NativeStore, Map<String, Integer>> PAGES = new WeakHashMap<>();
    private NativeSparepartView() {}

    /**
     * Draws nothing unless the screen's site, which defaults to the host's site, equals the host's
     * current site. Any failure while reading stocks becomes a note inside the card rather than
     * propagating to the caller.
     */
    static void renderSummary(NativeFeatureUi ui, JSONObject screen) {
        NativeFeatureHost host = ui.host;
        String siteId = screen.optString("site", host.site());
        if (!siteId.equals(host.site())) return;
        // The anchor key includes the site id, so scroll restoration targets this site's card and
        // not another site's.
        NativeFeatureUi catalogue = card(ui, "summary:spareparts:" + siteId);
        heading(catalogue, "Suku cadang",
                "Persediaan suku cadang pada lokasi ini. Saldo mengikuti stok awal, penerimaan, pengeluaran dan sumber buku stok yang tersedia.\n\nSatuan setiap barang ditampilkan sendiri; pcs, set dan satuan lain tidak dijumlahkan. Saldo yang belum diketahui tidak dianggap nol. Tidak ada status aman atau menipis tanpa batas persediaan yang ditetapkan.\n\nMenghapus kartu dari daftar perangkat tidak membatalkan transaksi stok atau laporan lama.");
        try {
            JSONArray stocks = NativeSparepartData.stocks(host.store(), siteId);
            catalogue.note(NativeSites.label(host.store(), siteId) + " · " + stocks.length()
                    + " barang terdaftar");
            if (stocks.length() == 0) {
                catalogue.note("Belum ada data suku cadang tersimpan untuk lokasi ini.");
            }
            // Caps the summary at four tiles. For example, 10 stocks show 4 tiles followed by the
            // note "Menampilkan 4 dari 10 barang".
            int shown = Math.min(4, stocks.length());
            for (int index = 0; index < shown; index++) {
                tile(catalogue, stocks.optJSONObject(index), false, false);
            }
            if (stocks.length() > shown) {
                catalogue.note("Menampilkan " + shown + " dari " + stocks.length()
                        + " barang. Buka Kelola suku cadang untuk melihat lainnya.");
            }
            // The empty flag lets summaryActions offer an add button only when the site has no
            // items at all.
            summaryActions(catalogue, stocks.length() == 0);
        } catch (Exception problem) {
            catalogue.note("Data suku cadang belum dapat dibuka. " + message(problem));
        }
    }

    /**
     * Unlike the click handlers, this first guard.require() is not caught here, so a context that
     * is already stale throws to the caller before anything is drawn.
     */
    static void renderCatalogue(NativeFeatureUi ui) {
        NativeFeatureHost host = ui.host;
        String siteId = host.site();
        Guard guard = new Guard(host, siteId);
        guard.require();
        ui.title("Data suku cadang", NativeSites.label(host.store(), siteId));
        if (allowed(host, "edit:stock")) {
            ui.helpButton("Tambah suku cadang", true,
                    () -> create(guard), "Tambah suku cadang",
                    NativeFieldHelp.Need.OPTIONAL);
        }
        ui.note("Ketuk kartu untuk rincian stok. Edit dan Hapus tersedia pada barang yang Anda catat. Data bersama tetap dapat dibaca.");
        JSONArray localStocks = NativeSparepartData.catalogue(host.store(), siteId, false);
        List<JSONObject> visibleItems = list(localStocks);
        // A one-element array lets the page lambdas and changePage change the current page in
        // place.
        int[] page = new int[1];
        LinearLayout pageContent = new LinearLayout(host.activity());
        pageContent.setOrientation(LinearLayout.VERTICAL);
        ui.add(pageContent, 8);
        NativeFeatureUi pageUi = new NativeFeatureUi(host, pageContent);
        Map<String, Integer> rememberedPages = PAGES.computeIfAbsent(
                host.store(), ignored -> new LinkedHashMap<>());
        String pageKey = siteId + "|" + host.jobDesk();
        // Clamps the remembered page to the last page that exists. With 20 items the last index is
        // (20 − 1) / 8 = 2, so a remembered 5 becomes 2. An empty list gives (0 − 1) / 8 = 0 under
        // Java's integer division toward zero.
        page[0] = Math.min(rememberedPages.getOrDefault(pageKey, 0),
                Math.max(0, (visibleItems.size() - 1) / 8));
        // The array holds the lambda so it can pass itself to pagination, which re-runs it when
        // Previous or Next is pressed.
        Runnable[] renderPage = new Runnable[1];
        renderPage[0] = () -> {
            guard.require();
            // The page is saved before drawing, so a later refresh or re-entry reopens the same
            // page.
            rememberedPages.put(pageKey, page[0]);
            pageContent.removeAllViews();
            if (visibleItems.isEmpty()) {
                pageUi.card("Belum ada suku cadang",
                        "Pilih Tambah suku cadang untuk mencatat nama barang, kode, tempat penyimpanan dan foto.", null);
                return;
            }
            // On page 2 with 20 items, start is 16 and visibleCount is 20, so the note reads
            // "17–20 dari 20".
            int start = page[0] * 8;
            int visibleCount = Math.min(start + 8, visibleItems.size());
            pageUi.note((start + 1) + "–" + visibleCount + " dari " + visibleItems.size()
                    + " barang · termasuk draf");
            for (int index = start; index < visibleCount; index++) {
                tile(pageUi, visibleItems.get(index), true, false);
            }
            pagination(pageUi, guard, page, visibleItems.size(), renderPage[0], pageContent);
        };
        renderPage[0].run();
        // The deleted count is taken once at render time. The button label keeps this number until
        // the catalogue is drawn again, while showDeleted reads the list again when opened.
        int removedItems = deleted(host, siteId).size();
        if (removedItems > 0) {
            ui.button("Suku cadang yang dihapus · " + removedItems, false,
                    () -> {
                        try {
                            guard.require();
                            showDeleted(host, siteId);
                        } catch (Exception problem) {
                            host.message(message(problem));
                        }
                    });
        }
    }

    /**
     * Skips entries that are not JSON objects, so positions in the result can differ from
     * positions in the source array.
     */
    private static List<JSONObject> list(JSONArray source) {
        List<JSONObject> items = new ArrayList<>();
        for (int index = 0; index < source.length(); index++) {
            if (source.optJSONObject(index) != null) {
                items.add(source.optJSONObject(index));
            }
        }
        return items;
    }

    /**
     * Collects only local records (no _sharedReference) that NativeSparepartDeletion reports as
     * hidden for this site and id.
     */
    private static List<JSONObject> deleted(NativeFeatureHost host, String siteId) {
        List<JSONObject> hidden = new ArrayList<>();
        JSONArray records = NativeSparepartData.catalogue(
                host.store(), siteId, true);
        for (int index = 0; index < records.length(); index++) {
            JSONObject stock = records.optJSONObject(index);
            if (stock != null && !stock.has("_sharedReference")
                    && NativeSparepartDeletion.hidden(
                    host.store(), siteId, stock.optString("id"))) {
                hidden.add(stock);
            }
        }
        return hidden;
    }

    /**
     * Wraps a padded, themed surface in a scroll anchor and returns a NativeFeatureUi that writes
     * into that surface. Calls on the returned object therefore add content inside the card, not
     * after it.
     */
    private static NativeFeatureUi card(NativeFeatureUi parent,
                                                String scrollAnchorKey) {
        LinearLayout surface = new LinearLayout(parent.host.activity());
        surface.setOrientation(LinearLayout.VERTICAL);
        surface.setPadding(parent.dp(14), parent.dp(14), parent.dp(14),
                parent.dp(14));
        NativeUiTheme.styleCard(surface);
        parent.add(NativeScrollPosition.anchor(surface, scrollAnchorKey), 14);
        return new NativeFeatureUi(parent.host, surface);
    }

    /**
     * The text colour is fixed light and the size uses TextView's default scaled-pixel unit. Line
     * spacing adds 2dp between lines.
     */
    private static TextView text(NativeFeatureUi ui, String content, int size,
                                 boolean bold) {
        TextView view = new TextView(ui.host.activity());
        view.setText(content);
        view.setTextSize(size);
        view.setTextColor(0xFFF7FBFF);
        view.setLineSpacing(ui.dp(2), 1f);
        NativeUiTheme.textFace(view, bold);
        return view;
    }

    /**
     * The icon is hidden from accessibility because the title text carries the meaning. The help
     * button is a 44dp square touch target.
     */
    private static void heading(NativeFeatureUi parent, String title,
                                String description) {
        LinearLayout row = new LinearLayout(parent.host.activity());
        row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(parent.host.activity());
        icon.setImageResource(R.drawable.dash_package);
        icon.setColorFilter(0xFFB8DDFF);
        icon.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(icon, new LinearLayout.LayoutParams(
                parent.dp(24), parent.dp(24)));
        TextView label = text(parent, title, 18, true);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        labelParams.setMarginStart(parent.dp(9));
        row.addView(label, labelParams);
        // The button is created with an empty action and its listener is replaced next, because
        // the listener passes the button itself to NativeHelp as an anchor, and it cannot be
        // referenced until the call returns.
        Button helpButton = NativeArt.button(parent.host.activity(),
                "?", false, 0, () -> {});
        helpButton.setOnClickListener(view -> NativeHelp.showText(parent.host.activity(),
                        title, description, helpButton));
        helpButton.setContentDescription("Bantuan " + title);
        helpButton.setPadding(0, 0, 0, 0);
        helpButton.setMinHeight(parent.dp(44));
        helpButton.setMinimumHeight(parent.dp(44));
        row.addView(helpButton, new LinearLayout.LayoutParams(parent.dp(44),
                parent.dp(44)));
        parent.add(row, 0);
    }

    /**
     * A missing key yields an empty string from optString, so missing, empty and whitespace-only
     * values all return the fallback. Present values are returned trimmed.
     */
    private static String value(JSONObject body, String key, String fallback) {
        String value = body.optString(key).trim();
        return value.isBlank() ? fallback : value;
    }

    /**
     * Formats with Indonesian grouping, and shows only as many fraction digits as are significant.
     * For example, 1500.50 has scale 1 after stripping and prints "1.500,5". 12.000 strips to
     * scale 0 and prints "12". 1200 strips to a negative scale, which Math.max lifts to 0.
     */
    private static String number(BigDecimal value) {
        NumberFormat format = NumberFormat.getNumberInstance(
                Locale.forLanguageTag("id-ID"));
        format.setGroupingUsed(true);
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(Math.max(
                0, value.stripTrailingZeros().scale()));
        return format.format(value);
    }

    /**
     * A shared reference takes precedence over status. Any status other than "draft", including a
     * missing one, reads as a device record.
     */
    private static String source(JSONObject stock) {
        if (stock.has("_sharedReference")) {
            return "Data bersama tersimpan · baca saja";
        }
        return stock.optString("status").equals("draft")
                ? "Draf di perangkat" : "Catatan di perangkat";
    }

    /**
     * allowDeletion adds Edit and Hapus buttons. hiddenCard forces the read-only dialog on tap.
     * The Guard uses the stock's own site, so tapping a stock whose site differs from the host's
     * current site fails require.
     */
    private static void tile(NativeFeatureUi parent, JSONObject stock,
                             boolean allowDeletion, boolean hiddenCard) {
        JSONObject body = stock.optJSONObject("body");
        NativeFeatureUi item = card(parent, "sparepart:" + stock.optString("id"));
        Guard guard = new Guard(item.host, stock.optString("site"));
        boolean sharedReference = stock.has("_sharedReference");
        boolean localRecord = !sharedReference;
        LinearLayout row = new LinearLayout(item.host.activity());
        row.setGravity(Gravity.TOP);
        ImageView thumbnail = new ImageView(item.host.activity());
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thumbnail.setBackground(NativeUiTheme.surface(item.host.activity(),
                0xA83D5C7C, 12, true));
        thumbnail.setClipToOutline(true);
        // The thumbnail is decoded on every render. It is released when the view detaches, so each
        // tile owns its own bitmap.
        Bitmap photo = thumbnail(item, stock);
        if (photo != null) {
            thumbnail.setImageBitmap(photo);
            thumbnail.setContentDescription("Foto " + body.optString("name"));
            thumbnail.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View view) {}
                // The drawable is cleared before recycling so the view never draws a recycled
                // bitmap. The isRecycled check keeps a second detach from recycling twice.
                @Override public void onViewDetachedFromWindow(View view) {
                    thumbnail.setImageDrawable(null);
                    if (!photo.isRecycled()) photo.recycle();
                }
            });
        } else {
            thumbnail.setImageResource(R.drawable.dash_package);
            thumbnail.setColorFilter(0xFFB8DDFF);
            thumbnail.setPadding(item.dp(14), item.dp(14), item.dp(14), item.dp(14));
            thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
            thumbnail.setContentDescription("Foto suku cadang belum tersedia");
        }
        row.addView(thumbnail, new LinearLayout.LayoutParams(
                item.dp(72), item.dp(72)));
        LinearLayout summary = new LinearLayout(item.host.activity());
        summary.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        summaryParams.setMarginStart(item.dp(12));
        row.addView(summary, summaryParams);
        NativeFeatureUi text = new NativeFeatureUi(item.host, summary);
        summary.addView(text(item, value(body, "name", "Nama belum diisi"),
                16, true));
        // Code and model appear only when non-blank, whereas location always appears and falls
        // back to "Belum diisi".
        if (!body.optString("code").isBlank()) {
            text.note("Kode: " + body.optString("code"));
        }
        if (!body.optString("model").isBlank()) {
            text.note(body.optString("model"));
        }
        text.note("Tempat: " + value(
                body, "location", "Belum diisi"));
        text.note(source(stock));
        String detailFeature = "detail:" + stock.optString("id");
        String editFeature = "edit:stock:" + stock.optString("id");
        // The row is made focusable and given one combined description, so a screen reader
        // announces the item as a single unit.
        row.setFocusable(true);
        row.setContentDescription(value(body, "name", "Suku cadang") + ". "
                + value(body, "code", "") + ". Tempat "
                + value(body, "location", "belum diisi") + ". Ketuk untuk rincian.");
        row.setOnClickListener(selected -> {
            try {
                guard.require();
                // Hidden cards, shared references and users without the detail permission get the
                // in-place dialog. Otherwise open() is called, and it checks the permission again
                // at click time.
                if (hiddenCard || !localRecord || !allowed(item.host, detailFeature)) {
                    details(item.host, stock);
                    return;
                }
                open(guard, detailFeature);
            } catch (Exception problem) {
                item.host.message(message(problem));
            }
        });
        // Reporting the Button class makes accessibility services announce the row as something
        // that can be activated.
        row.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override public void onInitializeAccessibilityNodeInfo(
                    View view, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(view, info);
                info.setClassName(Button.class.getName());
            }
        });
        item.add(row, 0);
        // Only status "saved" computes a balance. Drafts, and records with any other or missing
        // status, show the draft note instead.
        if (!stock.optString("status").equals("saved")) {
            item.note("Draf belum menjadi stok tersimpan.");
        } else {
            balance(item, stock);
        }
        if (photo == null) {
            item.note("Foto belum tersedia.");
        }
        // Edit and delete require deletion to be allowed for this list, a local record, and edit
        // permission for this specific id. A successful delete calls host.refresh to redraw.
        if (allowDeletion && !sharedReference && allowed(item.host, editFeature)) {
            LinearLayout actions = new LinearLayout(item.host.activity());
            actions.addView(NativeArt.button(item.host.activity(),
                            "Edit suku cadang", false, 0,
                            () -> open(guard, editFeature)),
                    new LinearLayout.LayoutParams(
                            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            actions.addView(NativeArt.button(item.host.activity(),
                            "Hapus", false, 0,
                            () -> confirmDelete(item.host, stock, item.host::refresh)),
                    new LinearLayout.LayoutParams(
                            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            item.add(actions, 10);
        }
    }

    /**
     * Builds the ledger as of today. A null balance is shown as unknown rather than zero. A ledger
     * issue note takes precedence over the missing-opening-stock note, and the draft-count note is
     * added independently of both. Any exception becomes a single note.
     */
    private static void balance(NativeFeatureUi item, JSONObject stock) {
        try {
            NativeStock.Ledger ledger = NativeStock.ledger(
                    item.host.store(), stock, NativeRules.today());
            BigDecimal total = ledger.balance();
            JSONObject body = stock.optJSONObject("body");
            String unit = value(body, "unit", "satuan belum diisi");
            TextView label = item.text(total == null
                    ? "Saldo belum diketahui"
                    : "Stok: " + number(total) + " " + unit);
            label.setTextColor(0xFFB8DDFF);
            NativeUiTheme.textFace(label, true);
            if (!ledger.issue.isBlank()) {
                item.note(ledger.issue);
            } else if (ledger.opening == null) {
                item.note("Stok awal belum dicatat.");
            }
            if (ledger.draftCount > 0) {
                item.note(ledger.draftCount + " catatan stok masih berupa draf.");
            }
        } catch (Exception problem) {
            item.note("Saldo belum dapat diperiksa. " + message(problem));
        }
    }

    /**
     * Always false while the host is in summary read-only mode. Otherwise the decision is
     * delegated to NativeJobAccess.workRoute with the host's job, authorization job, manager flag,
     * store and site.
     */
    private static boolean allowed(NativeFeatureHost host, String feature) {
        return !host.summaryReadOnly()
                && NativeJobAccess.workRoute(host.jobDesk(),
                host.authorizationJobDesk(), host.manager(), feature,
                host.store(), host.site());
    }

    /**
     * Checks the guard and permission again at click time, because either may have changed since
     * render. Failures are shown as messages and are never thrown to the click handler.
     */
    private static void open(Guard guard, String feature) {
        try {
            guard.require();
            if (!allowed(guard.host(), feature)) {
                throw new IllegalStateException(
                        "Menu ini tidak tersedia untuk tugas yang dipilih.");
            }
            guard.host().open(feature);
        } catch (Exception problem) {
            guard.host().message(message(problem));
        }
    }

    /**
     * Follows the same pattern as open(), but requires "edit:stock" and starts creation through
     * the host.
     */
    private static void create(Guard guard) {
        try {
            guard.require();
            if (!allowed(guard.host(), "edit:stock")) {
                throw new IllegalStateException(
                        "Tugas yang dipilih tidak dapat menambah barang.");
            }
            guard.host().createSparepart();
        } catch (Exception problem) {
            guard.host().message(message(problem));
        }
    }

    /**
     * The guard captures the host's site when the buttons are built, so pressing them after a site
     * change shows the guard's message.
     */
    private static void summaryActions(NativeFeatureUi item, boolean empty) {
        Guard guard = new Guard(item.host, item.host.site());
        if (empty && allowed(item.host, "edit:stock")) {
            item.button("Tambah suku cadang", true, () -> create(guard));
        }
        if (allowed(item.host, "list:stock")) {
            item.button("Kelola suku cadang", false,
                    () -> open(guard, "spareparts:home"));
        }
    }

    /**
     * Refuses shared references, records whose body category is not "Sparepart", and users without
     * edit permission for this id, all with the same message.
     */
    static void confirmDelete(NativeFeatureHost host, JSONObject stock,
                                      Runnable afterDelete) {
        Guard guard = new Guard(host, stock.optString("site"));
        try {
            guard.require();
            String feature = "edit:stock:" + stock.optString("id");
            if (stock.has("_sharedReference")
                    || !stock.optJSONObject("body").optString("category")
                    .equals("Sparepart") || !allowed(host, feature)) {
                throw new IllegalStateException(
                        "Suku cadang bersama hanya dapat dibaca pada halaman ini.");
            }
            AlertDialog confirm = new AlertDialog.Builder(host.activity())
                    .setTitle("Hapus suku cadang?")
                    .setMessage("Kartu “" + value(
                            stock.optJSONObject("body"),
                            "name", "Belum bernama") + "” akan dihapus dari daftar "
                            + "pilihan pada perangkat ini.\n\n"
                            + "Stok awal, penerimaan, pengeluaran, foto dan "
                            + "laporan lama tetap tersimpan. Transaksi stok tidak "
                            + "dibatalkan. Data server belum berubah.")
                    .setPositiveButton("Hapus dari daftar", null)
                    .setNegativeButton("Batal", null)
                    .create();
            // getButton returns null until the dialog is shown, so the listener is attached in
            // OnShowListener. Replacing the default listener keeps the dialog open when removal
            // fails.
            confirm.setOnShowListener(ignored ->
                    confirm.getButton(AlertDialog.BUTTON_POSITIVE)
                            .setOnClickListener(confirmed -> {
                                try {
                                    guard.require();
                                    if (!allowed(host, feature)) {
                                        throw new IllegalStateException(
                                                "Tugas berubah. Buka Data suku cadang kembali.");
                                    }
                                    // The button is disabled before removal to block repeated
                                    // taps, and it is re-enabled only by the failure path below.
                                    confirmed.setEnabled(false);
                                    NativeSparepartDeletion.removeFromList(
                                            guard.store(), guard.site(),
                                            stock.optString("id"),
                                            stock.optInt("revision"));
                                    confirm.dismiss();
                                    host.message("Suku cadang dihapus dari daftar. "
                                            + "Transaksi dan laporan lama tetap tersimpan.");
                                    // A refresh failure is caught on its own, so a completed
                                    // deletion is not reported as failed and the button is not
                                    // re-enabled. When afterDelete is null, host.refresh is used
                                    // instead.
                                    try {
                                        if (afterDelete != null) afterDelete.run();
                                        else host.refresh();
                                    } catch (Exception refreshProblem) {
                                        host.message("Kartu sudah dihapus. Buka "
                                                + "Data suku cadang kembali untuk melihat hasilnya.");
                                    }
                                } catch (Exception problem) {
                                    confirmed.setEnabled(true);
                                    host.message(message(problem));
                                }
                            }));
            show(host, confirm);
        } catch (Exception problem) {
            host.message(message(problem));
        }
    }

    /**
     * Takes a snapshot of the deleted list when opened. Restoring refreshes the host, but this
     * dialog's list is not rebuilt. If nothing is hidden, only a message is shown.
     */
    private static void showDeleted(NativeFeatureHost host, String siteId) {
        Guard guard = new Guard(host, siteId);
        guard.require();
        List<JSONObject> removed = deleted(host, siteId);
        if (removed.isEmpty()) {
            host.message("Tidak ada suku cadang yang dihapus dari daftar perangkat.");
            return;
        }
        LinearLayout content = new LinearLayout(host.activity());
        content.setOrientation(LinearLayout.VERTICAL);
        NativeFeatureUi ui = new NativeFeatureUi(host, content);
        content.setPadding(ui.dp(12), ui.dp(4), ui.dp(12), ui.dp(12));
        int[] page = new int[]{0};
        Runnable[] renderPage = new Runnable[1];
        renderPage[0] = () -> {
            guard.require();
            content.removeAllViews();
            int start = page[0] * 8;
            int visibleCount = Math.min(start + 8, removed.size());
            ui.note("Tampilkan kembali untuk memakai identitas dan saldo asal tanpa membuat barang ganda.");
            ui.note((start + 1) + "–" + visibleCount + " dari "
                    + removed.size() + " suku cadang yang dihapus");
            for (int index = start; index < visibleCount; index++) {
                JSONObject stock = removed.get(index);
                tile(ui, stock, false, true);
                if (allowed(host, "edit:stock")) {
                    // The restore button starts with an empty action and then gets a listener that
                    // can disable the button itself, which it cannot reference until the call
                    // returns.
                    Button restore = ui.button(
                            "Tampilkan kembali · " + value(stock.optJSONObject("body"),
                                    "name", "suku cadang"), false, () -> {});
                    restore.setOnClickListener(selected -> {
                        try {
                            guard.require();
                            if (!allowed(host, "edit:stock")) {
                                throw new IllegalStateException(
                                        "Tugas berubah. Buka Data suku cadang kembali.");
                            }
                            // The button is disabled before restoreToList and re-enabled only if
                            // the restore fails. As in deletion, a refresh failure is reported
                            // separately from the restore.
                            restore.setEnabled(false);
                            NativeSparepartDeletion.restoreToList(
                                    guard.store(), siteId,
                                    stock.optString("id"),
                                    stock.optInt("revision"));
                            host.message("Suku cadang ditampilkan kembali dengan "
                                    + "identitas dan saldo asal.");
                            try {
                                host.refresh();
                            } catch (Exception refreshProblem) {
                                host.message("Kartu sudah ditampilkan kembali. Buka Data suku cadang untuk melihat hasilnya.");
                            }
                        } catch (Exception problem) {
                            restore.setEnabled(true);
                            host.message(message(problem));
                        }
                    });
                }
            }
            // The content view is passed as the scroll anchor, so changePage scrolls the dialog's
            // ScrollView back to the top.
            pagination(ui, guard, page, removed.size(), renderPage[0], content);
        };
        renderPage[0].run();
        ScrollView scroller = new ScrollView(host.activity());
        scroller.addView(content);
        show(host, new AlertDialog.Builder(host.activity())
                .setTitle("Suku cadang yang dihapus")
                .setView(scroller)
                .setPositiveButton("Tutup", null)
                .create());
    }

    /**
     * Adds nothing for 8 or fewer items. Next stays enabled while (page + 1) × 8 < total. With 20
     * items, page 1 gives 16 < 20 (enabled) and page 2 gives 24 (disabled).
     */
    private static void pagination(NativeFeatureUi parent, Guard guard, int[] page,
                                   int total, Runnable renderPage,
                                   View scrollAnchor) {
        if (total <= 8) return;
        LinearLayout controls = new LinearLayout(parent.host.activity());
        Button previous = NativeArt.button(parent.host.activity(),
                "Sebelumnya", false, 0,
                () -> changePage(guard, page, total, -1, renderPage,
                        scrollAnchor));
        Button next = NativeArt.button(parent.host.activity(),
                "Berikutnya", false, 0,
                () -> changePage(guard, page, total, 1, renderPage,
                        scrollAnchor));
        previous.setEnabled(page[0] > 0);
        next.setEnabled((page[0] + 1) * 8 < total);
        controls.addView(previous, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        controls.addView(next, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        parent.add(controls, 12);
    }

    /**
     * Clamps the new page to the range from 0 to (total − 1) / 8, redraws it, then scrolls the
     * nearest ScrollView ancestor of the anchor to the top. When the guard fails, the page stays
     * unchanged and a message is shown.
     */
    private static void changePage(Guard guard, int[] page, int total,
                                   int direction, Runnable renderPage,
                                   View scrollAnchor) {
        try {
            guard.require();
            page[0] = Math.max(0, Math.min(Math.max(0, (total - 1) / 8),
                    page[0] + direction));
            renderPage.run();
            // Walking stops at the first parent that is not a View, so an anchor with no
            // ScrollView ancestor is redrawn without scrolling.
            ViewParent parent = scrollAnchor.getParent();
            while (parent instanceof View) {
                if (parent instanceof ScrollView) {
                    ((ScrollView) parent).smoothScrollTo(0, 0);
                    return;
                }
                parent = ((View) parent).getParent();
            }
        } catch (Exception problem) {
            guard.host().message(message(problem));
        }
    }

    /**
     * Uses only the first photo that belongs to the stock's site and passes NativeEvidence.valid.
     * If that decode returns null, later photos are not tried.
     */
    private static Bitmap thumbnail(NativeFeatureUi ui, JSONObject stock) {
        JSONArray photos = stock.optJSONObject("body").optJSONArray("photos");
        for (int index = 0; photos != null && index < photos.length(); index++) {
            JSONObject photo = photos.optJSONObject(index);
            if (photo == null || !stock.optString("site")
                    .equals(photo.optString("site"))
                    || !NativeEvidence.valid(ui.host.store().context(), photo)) {
                continue;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            int target = ui.dp(144);
            int width = photo.optInt("width");
            int height = photo.optInt("height");
            int largest = Math.max(width, height);
            // Doubles the sample size while the decoded image would still be at least the target.
            // With a 288px target and a largest side of 4000, the loop gives 2, 4 and 8, then
            // stops because 4000 / 16 = 250 < 288. Missing dimensions read as 0 and leave the size
            // at 1.
            while (largest / (options.inSampleSize * 2) >= target) {
                options.inSampleSize *= 2;
            }
            return BitmapFactory.decodeFile(NativeEvidence.file(
                    ui.host.store().context(), photo).getAbsolutePath(), options);
        }
        return null;
    }

    /**
     * Lists the non-blank fields in a fixed order, adds the balance only for saved records, and
     * offers no actions.
     */
    private static void details(NativeFeatureHost host, JSONObject stock) {
        JSONObject body = stock.optJSONObject("body");
        LinearLayout content = new LinearLayout(host.activity());
        content.setOrientation(LinearLayout.VERTICAL);
        NativeFeatureUi item = new NativeFeatureUi(host, content);
        content.setPadding(item.dp(16), item.dp(8), item.dp(16), item.dp(16));
        String[][] labels = {
                {"code", "Kode"}, {"model", "Model / seri"},
                {"location", "Tempat penyimpanan"}, {"unit", "Satuan"},
                {"notes", "Catatan"}
        };
        for (String[] label : labels) {
            if (!body.optString(label[0]).isBlank()) {
                item.text(label[1] + ": " + body.optString(label[0]));
            }
        }
        if (stock.optString("status").equals("saved")) {
            balance(item, stock);
        }
        item.note(source(stock));
        ScrollView scroller = new ScrollView(host.activity());
        scroller.addView(content);
        show(host, new AlertDialog.Builder(host.activity())
                .setTitle(value(body, "name", "Rincian suku cadang"))
                .setView(scroller)
                .setPositiveButton("Tutup", null).create());
    }

    /**
     * Ties the dialog to the activity's first content child: when that view detaches, the dialog
     * is dismissed. The listener is removed on dismiss so listeners do not pile up across dialogs.
     * With no content child, the dialog is shown without this binding.
     */
    private static void show(NativeFeatureHost host, AlertDialog dialog) {
        ViewGroup root = host.activity()
                .findViewById(android.R.id.content);
        View owner = root == null || root.getChildCount() == 0
                ? null : root.getChildAt(0);
        View.OnAttachStateChangeListener ownerLifetime =
                new View.OnAttachStateChangeListener() {
                    @Override public void onViewAttachedToWindow(View view) {}
                    @Override public void onViewDetachedFromWindow(View view) {
                        dialog.dismiss();
                    }
                };
        if (owner != null) owner.addOnAttachStateChangeListener(ownerLifetime);
        View attachedOwner = owner;
        dialog.setOnDismissListener(ignored -> {
            if (attachedOwner != null) {
                attachedOwner.removeOnAttachStateChangeListener(ownerLifetime);
            }
        });
        dialog.show();
    }

    /**
     * Gives a generic prompt when the exception carries no message.
     */
    private static String message(Exception problem) {
        return problem.getMessage() == null
                ? "Coba buka Data suku cadang kembali."
                : problem.getMessage();
    }

    /**
     * A snapshot of the host context, taken when a view or action is built.
     */
    private record Guard(NativeFeatureHost host, NativeStore store, String account,
                         String site, String origin, String job) {
        Guard(NativeFeatureHost host, String site) {
            this(host, host.store(), host.accountId(), site,
                    NativeAccountStorage.serviceOrigin(host.store().context()),
                    host.jobDesk());
        }

        /**
         * The store is compared by identity. The account must match both the host and the account
         * stored as active. The service origin is read from storage again on each call. Callers
         * catch the IllegalStateException and show its message.
         */
        void require() {
            if (host.activity().isFinishing() || host.activity().isDestroyed()
                    || host.store() != store
                    || !account.equals(host.accountId())
                    || !account.equals(NativeAccountStorage.activeAccountId(store.context()))
                    || !site.equals(host.site())
                    || !job.equals(host.jobDesk())
                    || !origin.equals(NativeAccountStorage.serviceOrigin(store.context()))) {
                throw new IllegalStateException(
                        "Akun, lokasi atau tugas berubah. Buka Data suku cadang kembali.");
            }
        }
    }

}
