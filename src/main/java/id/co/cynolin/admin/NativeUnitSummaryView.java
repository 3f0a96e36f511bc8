/*
 * Builds the unit screens for one site: a summary card with up to four unit tiles, a paged
 * catalogue, and dialogs for all units, deleted units and single-unit details, plus a delete
 * confirmation. Units come from two sources. Local records come from the store's "unit" list.
 * Saved choices come from NativeWork.unitChoices and are treated as shared. The catalogue merges
 * the two by id. Every deferred action captures a Guard when it is rendered and calls require()
 * before acting, so a click after the account, site, job desk or service origin changed is refused
 * with a message. The catalogue's page index is remembered per store in a weakly keyed map.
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

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeUnitSummaryView {
    /**
     * Catalogue page memory. The outer key is held weakly, so an entry lapses once that store
     * instance is otherwise unreachable. The inner key is "site|jobDesk" and the value is a
     * zero-based page index, e.g. "A|ops" → 2.
     */
    private static final WeakHashMap<NativeStore, Map<String, Integer>> PAGES = new WeakHashMap<>();
    private NativeUnitSummaryView() {
    }

    /**
     * Snapshot of the context a view was rendered for. It is taken when a card or dialog is built
     * and is compared against the live host later, when a deferred click runs.
     */
    private record Guard(NativeFeatureHost host, NativeStore store, String account,
                         String site, String origin, String job) {
        /**
         * Reads account, store, origin and job desk from the host now. The site is passed in, so a
         * tile can guard the unit's own site rather than the host's.
         */
        Guard(NativeFeatureHost host, String site) {
            this(host, host.store(), host.accountId(), site,
                    NativeAccountStorage.serviceOrigin(host.store().context()), host.jobDesk());
        }

        /**
         * Throws if the activity is going away or any captured value no longer matches. The store
         * is compared by identity and the rest with equals. The account must match both the host
         * and the active account in storage. The exception text is what message() later shows the
         * user.
         */
        void require() {
            if (host.activity().isFinishing() || host.activity().isDestroyed()
                    || host.store() != store
                    || !account.equals(host.accountId())
                    || !account.equals(NativeAccountStorage.activeAccountId(store.context()))
                    || !site.equals(host.site()) || !job.equals(host.jobDesk())
                    || !origin.equals(NativeAccountStorage.serviceOrigin(store.context()))) {
                throw new IllegalStateException("Akun, lokasi atau tugas berubah. Buka kembali daftar unit.");
            }
        }
    }

    /**
     * Draws the summary card into ui. It shows up to four saved units, an "all units" button when
     * there are more, and the add or manage buttons the current job allows. Loading errors become
     * a note inside the card instead of propagating.
     */
    static void render(NativeFeatureUi ui, JSONObject meta) {
        NativeFeatureHost host = ui.host;
        // Render only when the requested site is the host's current site.
        String site = meta.optString("site", host.site());
        if (!site.equals(host.site())) return;
        LinearLayout card = new LinearLayout(host.activity());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(ui.dp(14), ui.dp(14), ui.dp(14), ui.dp(14));
        NativeUiTheme.styleCard(card);
        // The card is wrapped with a scroll anchor whose key includes the site, so each site's
        // summary gets its own anchor.
        ui.add(NativeScrollPosition.anchor(card, "summary:units:" + site), 14);
        NativeFeatureUi content = new NativeFeatureUi(host, card);
        LinearLayout header = new LinearLayout(host.activity());
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon = new ImageView(host.activity());
        icon.setImageResource(R.drawable.dept_logistics);
        icon.setColorFilter(0xFFB8DDFF);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        header.addView(icon, new LinearLayout.LayoutParams(content.dp(24), content.dp(24)));
        TextView title = label(content, "Daftar unit", 18, true);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        titleParams.setMarginStart(content.dp(9));
        header.addView(title, titleParams);
        // The button starts with a no-op action and its listener is set afterwards, because the
        // listener passes info itself to showText and a lambda cannot use a variable inside that
        // variable's own initializer.
        Button info = NativeArt.button(host.activity(), "?", false, 0, () -> {});
        info.setOnClickListener(view -> NativeHelp.showText(host.activity(), "Daftar unit", "Unit yang sudah tercatat pada lokasi ini. Nomor lambung, jenis, penanggung jawab dan penempatan mengikuti data unit.\n\nDaftar ini tidak berarti semua unit ditugaskan pada rencana ini. Status bekerja, kerusakan dan bacaan HM/KM memerlukan laporan masing-masing.\n\nFoto ditampilkan jika berkas aslinya tersedia di perangkat. Tidak ada foto atau status contoh.", info));
        info.setContentDescription("Bantuan Daftar unit");
        info.setPadding(0, 0, 0, 0);
        // The TextView minimum and the View minimum height are separate properties, so both are
        // set to keep a 44dp touch target.
        info.setMinHeight(content.dp(44));
        info.setMinimumHeight(content.dp(44));
        header.addView(info, new LinearLayout.LayoutParams(content.dp(44), content.dp(44)));
        content.add(header, 0);
        try {
            // Only the shared saved choices are counted here; local drafts appear only in the
            // catalogue.
            List<JSONObject> units = units(host, site);
            content.note(NativeSites.label(host.store(), site)
                    + " · " + units.size() + " unit tercatat");
            content.note("Data unit lokasi ini, termasuk unit di luar rencana yang sedang dilihat.");
            if (units.isEmpty()) {
                content.note("Belum ada data unit tersimpan untuk lokasi ini.");
                summaryActions(content, true);
                return;
            }
            // For example, with 6 units, tiles 0 to 3 are drawn and the button below reads "Lihat
            // semua unit · 6".
            for (int index = 0; index < Math.min(4, units.size()); index++) {
                tile(content, units.get(index));
            }
            if (units.size() > 4) {
                // The guard is captured now, so a later tap after a context change shows the
                // guard's message instead of opening a stale list.
                Guard guard = new Guard(host, site);
                content.button("Lihat semua unit · " + units.size(), false, () -> {
                    try {
                        guard.require();
                        showAll(host, site);
                    } catch (Exception error) {
                        host.message(message(error));
                    }
                });
            }
            summaryActions(content, false);
        } catch (Exception error) {
            content.note("Daftar unit belum dapat dibuka. " + message(error));
        }
    }

    /**
     * Returns false outright in read-only summary mode. Otherwise the decision for route job is
     * delegated to NativeJobAccess with the host's current job desks, manager flag, store and
     * site.
     */
    private static boolean allowed(NativeFeatureHost host, String job) {
        return !host.summaryReadOnly()
                && NativeJobAccess.workRoute(host.jobDesk(),
                host.authorizationJobDesk(), host.manager(), job, host.store(), host.site());
    }

    /**
     * Permission is checked again at tap time, after the guard, because the job desk may have
     * changed since the button was drawn. Any failure, including from host.open, is reported as a
     * message.
     */
    private static void open(Guard guard, String job) {
        try {
            guard.require();
            if (!allowed(guard.host(), job)) {
                throw new IllegalStateException("Menu unit tidak tersedia untuk tugas yang dipilih.");
            }
            guard.host().open(job);
        } catch (Exception error) {
            guard.host().message(message(error));
        }
    }

    /**
     * firstUse is true only for an empty summary, and adds a primary "Tambah unit" button. "Kelola
     * unit" appears whenever the list route is allowed.
     */
    private static void summaryActions(NativeFeatureUi ui, boolean firstUse) {
        NativeFeatureHost host = ui.host;
        // render only reaches this point when its site equals host.site(), so this guard covers
        // the same site.
        Guard guard = new Guard(host, host.site());
        if (firstUse && allowed(host, "edit:unit")) {
            ui.button("Tambah unit", true, () -> open(guard, "edit:unit"));
        }
        if (allowed(host, "list:unit")) {
            ui.button("Kelola unit", false, () -> open(guard, "list:unit"));
        }
    }

    /**
     * Builds the full catalogue page for the host's current site, with local drafts and saved
     * records merged with shared units, eight per page. Unlike the other entry points, a failing
     * guard here throws to the caller.
     */
    static void renderCatalogue(NativeFeatureUi ui) {
        NativeFeatureHost host = ui.host;
        String site = host.site();
        Guard guard = new Guard(host, site);
        guard.require();
        ui.title("Data unit", NativeSites.label(host.store(), site));
        if (allowed(host, "edit:unit")) {
            ui.helpButton("Tambah unit", true, () -> open(guard, "edit:unit"),
                    "Tambah unit", NativeFieldHelp.Need.OPTIONAL);
        }
        ui.note("Ketuk kartu untuk rincian. Edit dan Hapus tersedia pada unit yang Anda catat di perangkat ini. Data bersama tetap dapat dibaca.");
        // One-element arrays let the page lambdas read and change the page index and reference the
        // render runnable.
        int page[] = {0};
        List<JSONObject> units = catalogue(host, site);
        LinearLayout listView = new LinearLayout(host.activity());
        listView.setOrientation(LinearLayout.VERTICAL);
        ui.add(listView, 8);
        NativeFeatureUi list = new NativeFeatureUi(host, listView);
        var state = PAGES.computeIfAbsent(host.store(), ignored -> new LinkedHashMap<>());
        String pageKey = site + "|" + host.jobDesk();
        // Restores the remembered page, clamped to the last page (size - 1) / 8. For example, 17
        // units give a last page of 2, so a remembered 5 becomes 2. With 0 units, -1 / 8 is 0 in
        // Java, so the page is 0.
        page[0] = Math.min(state.getOrDefault(pageKey, 0), Math.max(0, (units.size() - 1) / 8));
        Runnable renderPage[] = new Runnable[1];
        renderPage[0] = () -> {
            guard.require();
            // Every render stores the current page, so returning to this site and job desk reopens
            // the same page.
            state.put(pageKey, page[0]);
            listView.removeAllViews();
            if (units.isEmpty()) {
                list.card("Belum ada unit",
                        "Pilih Tambah unit untuk mencatat nomor lambung, jenis alat dan foto pada lokasi ini.",
                        null);
                return;
            }
            // For example, page 2 of 17 units gives start 16 and end 17, and the note reads "17–17
            // dari 17".
            int start = page[0] * 8;
            int end = Math.min(start + 8, units.size());
            list.note((start + 1) + "–" + end + " dari " + units.size() + " unit · termasuk draf");
            for (int index = start; index < end; index++) {
                tile(list, units.get(index), true);
            }
            // With eight or fewer units no pager is drawn, because everything fits on page 0.
            if (units.size() > 8) {
                LinearLayout pager = new LinearLayout(host.activity());
                Button first = NativeArt.button(host.activity(), "Sebelumnya", false, 0, () -> changePage(guard, page, units.size(), -1, renderPage[0], listView));
                Button last = NativeArt.button(host.activity(), "Berikutnya", false, 0, () -> changePage(guard, page, units.size(), 1, renderPage[0], listView));
                first.setEnabled(page[0] > 0);
                last.setEnabled(end < units.size());
                pager.addView(first, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                pager.addView(last, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                list.add(pager, 12);
            }
        };
        renderPage[0].run();
        // The deleted count is read once per catalogue render, so it updates only when the host
        // re-renders.
        int hidden = deletedUnits(host, site).size();
        if (hidden > 0) {
            ui.button("Unit yang dihapus · " + hidden, false, () -> {
                try {
                    guard.require();
                    showDeleted(host, site);
                } catch (Exception error) {
                    host.message(message(error));
                }
            });
        }
    }

    /**
     * Moves page by direction, clamped to 0 and the last page. For example, size 17 on page 2 with
     * +1 stays at 2. It then re-renders and smooth-scrolls the nearest enclosing ScrollView to the
     * top. Guard failures are shown as messages.
     */
    private static void changePage(Guard guard, int[] page, int size,
                                   int direction, Runnable render, View view) {
        try {
            guard.require();
            page[0] = Math.max(0, Math.min(Math.max(0, (size - 1) / 8),
                    page[0] + direction));
            render.run();
            View parent = view;
            // Walks up the parents and stops at the first ScrollView. The loop also ends when a
            // parent is not a View, in which case nothing scrolls.
            while (parent.getParent() instanceof View node) {
                parent = node;
                if (parent instanceof ScrollView scroll) {
                    scroll.smoothScrollTo(0, 0);
                    break;
                }
            }
        } catch (Exception error) {
            guard.host().message(message(error));
        }
    }

    /**
     * Local records are collected first, keyed by id in insertion order. Shared units are added
     * only for ids not yet present, so a local record replaces a shared one with the same id. The
     * combined list is then sorted by code.
     */
    private static List<JSONObject> catalogue(NativeFeatureHost host, String site) {
        Map<String, JSONObject> manual = new LinkedHashMap<>();
        // Records are filtered again below, so any that the store returns with another kind or
        // site are still skipped.
        JSONArray records = host.store().list("unit", site, "infrastructure");
        for (int index = 0; index < records.length(); index++) {
            JSONObject item = records.optJSONObject(index);
            // Only visible local draft or saved unit records of this site are listed.
            if (item == null || !item.optString("kind").equals("unit")
                    || !site.equals(item.optString("site"))
                    || !java.util.Set.of("draft", "saved").contains(
                    item.optString("status"))
                    || item.optJSONObject("body") == null
                    || NativeUnitDeletion.hidden(host.store(), site,
                    item.optString("id"))) {
                continue;
            }
            manual.put(item.optString("id"), NativeJson.copy(item));
        }
        // Shared units carry the _sharedReference marker that source() and tile use to make them
        // read-only.
        for (JSONObject shared : units(host, site)) {
            manual.putIfAbsent(shared.optString("id"), shared);
        }
        ArrayList<JSONObject> result = new ArrayList<>(manual.values());
        sort(result);
        return result;
    }

    /**
     * Uses the same filter as catalogue with the hidden test reversed, so each local record lands
     * in exactly one of the two lists. Shared units never appear here.
     */
    private static List<JSONObject> deletedUnits(NativeFeatureHost host, String site) {
        List<JSONObject> deleted = new ArrayList<>();
        JSONArray records = host.store().list("unit", site, "infrastructure");
        for (int index = 0; index < records.length(); index++) {
            JSONObject item = records.optJSONObject(index);
            if (item != null && item.optString("kind").equals("unit")
                    && site.equals(item.optString("site"))
                    && java.util.Set.of("draft", "saved").contains(item.optString("status"))
                    && item.optJSONObject("body") != null
                    && NativeUnitDeletion.hidden(host.store(), site, item.optString("id"))) {
                deleted.add(NativeJson.copy(item));
            }
        }
        sort(deleted);
        return deleted;
    }

    /**
     * Dialog listing hidden local units, eight per page, each with a restore button when editing
     * is allowed. The list is taken once when the dialog opens, so a restored unit stays listed
     * until it is reopened.
     */
    private static void showDeleted(NativeFeatureHost host, String site) {
        Guard guard = new Guard(host, site);
        guard.require();
        List<JSONObject> units = deletedUnits(host, site);
        if (units.isEmpty()) {
            host.message("Tidak ada unit yang dihapus dari daftar perangkat.");
            return;
        }
        LinearLayout content = new LinearLayout(host.activity());
        content.setOrientation(LinearLayout.VERTICAL);
        NativeFeatureUi card = new NativeFeatureUi(host, content);
        content.setPadding(card.dp(12), card.dp(4), card.dp(12), card.dp(12));
        int[] page = {0};
        Runnable[] render = new Runnable[1];
        render[0] = () -> {
            guard.require();
            content.removeAllViews();
            int start = page[0] * 8;
            int end = Math.min(start + 8, units.size());
            card.note("Unit berikut disembunyikan dari pilihan baru. Tampilkan kembali untuk memakai identitas yang sama tanpa membuat unit ganda.");
            card.note((start + 1) + "–" + end + " dari " + units.size()
                    + " unit yang dihapus");
            for (int index = start; index < end; index++) {
                JSONObject unit = units.get(index);
                tile(card, unit, false);
                // The button is drawn only if editing is allowed now, and the check is repeated on
                // click.
                if (allowed(host, "edit:unit")) {
                    // The listener is attached after creation so it can disable and re-enable its
                    // own button.
                    Button restore = card.button("Tampilkan kembali · "
                            + value(unit.optJSONObject("body"), "code", "unit"), false, () -> {});
                    restore.setOnClickListener(view -> {
                        try {
                            guard.require();
                            if (!allowed(host, "edit:unit")) {
                                throw new IllegalStateException("Tugas berubah. Buka kembali Data unit.");
                            }
                            // Disabling before the store call blocks a second tap; the outer catch
                            // re-enables the button if the restore fails.
                            restore.setEnabled(false);
                            NativeUnitDeletion.restoreToList(guard.store(), site,
                                    unit.optString("id"), unit.optInt("revision"));
                            host.message("Unit ditampilkan kembali dengan identitas yang sama.");
                            // The refresh has its own catch, so a refresh failure after a
                            // successful restore gives a distinct message and does not re-enable
                            // the button.
                            try {
                                host.refresh();
                            } catch (Exception error) {
                                host.message("Unit sudah ditampilkan kembali. Buka Data unit untuk melihat hasilnya.");
                            }
                        } catch (Exception error) {
                            restore.setEnabled(true);
                            host.message(message(error));
                        }
                    });
                }
            }
            if (units.size() > 8) {
                LinearLayout pager = new LinearLayout(host.activity());
                Button previous = NativeArt.button(host.activity(), "Sebelumnya", false, 0,
                        () -> changePage(guard, page, units.size(), -1, render[0], content));
                Button next = NativeArt.button(host.activity(), "Berikutnya", false, 0,
                        () -> changePage(guard, page, units.size(), 1, render[0], content));
                previous.setEnabled(page[0] > 0);
                next.setEnabled(end < units.size());
                pager.addView(previous, new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                pager.addView(next, new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                card.add(pager, 12);
            }
        };
        render[0].run();
        ScrollView scroll = new ScrollView(host.activity());
        scroll.addView(content);
        AlertDialog dialog = new AlertDialog.Builder(host.activity())
                .setTitle("Unit yang dihapus")
                .setView(scroll)
                .setPositiveButton("Tutup", null)
                .create();
        show(host, dialog);
    }

    /**
     * Orders by body.code, ignoring case. List.sort is stable, so equal codes keep their prior
     * order, and blank codes sort first. Every caller has already dropped records without a body.
     */
    private static void sort(List<JSONObject> units) {
        units.sort(Comparator.comparing(unit -> unit.optJSONObject("body")
                .optString("code"), String.CASE_INSENSITIVE_ORDER));
    }

    /**
     * Shared saved units of a site with a non-blank id and a body that are not hidden on this
     * device. seen.add is the last test, so an id is only marked seen once a record passes the
     * other checks, and later duplicates are dropped.
     */
    private static List<JSONObject> units(NativeFeatureHost host, String site) {
        JSONArray available = NativeWork.unitChoices(host.store(), site);
        List<JSONObject> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (int index = 0; index < available.length(); index++) {
            JSONObject item = available.optJSONObject(index);
            if (item != null && !item.optString("id").isBlank()
                    && item.optString("site").equals(site)
                    && item.optString("status").equals("saved")
                    && item.optJSONObject("body") != null
                    && !NativeUnitDeletion.hidden(host.store(), site, item.optString("id"))
                    && seen.add(item.optString("id"))) {
                result.add(NativeJson.copy(item));
            }
        }
        sort(result);
        return result;
    }

    /**
     * Builds a light-coloured text view at the given sp size. The line spacing adds 2dp between
     * lines.
     */
    private static TextView label(NativeFeatureUi ui, String text, int sp, boolean bold) {
        TextView view = new TextView(ui.host.activity());
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(0xFFF7FBFF);
        NativeUiTheme.textFace(view, bold);
        view.setLineSpacing(ui.dp(2), 1f);
        return view;
    }

    /**
     * Returns the trimmed value, or fallback when it is blank or missing. source must not be null.
     */
    private static String value(JSONObject source, String key, String fallback) {
        String value = source.optString(key).trim();
        return value.isBlank() ? fallback : value;
    }
    /**
     * The presence of the _sharedReference key alone marks a unit as shared, whatever its status.
     */
    private static String source(JSONObject unit) {
        if (unit.has("_sharedReference")) return "Data bersama · baca saja";
        return unit.optString("status").equals("draft")
                ? "Draf di perangkat" : "Catatan perangkat";
    }

    /**
     * Summary and dialog tiles: a tap always opens the details dialog, and there are no edit
     * actions.
     */
    private static void tile(NativeFeatureUi ui, JSONObject unit) {
        tile(ui, unit, false);
    }

    /**
     * One unit row with a thumbnail, code, type, optional operator and location, and a source
     * line. In a manageable list, local units also get Edit and Hapus buttons that require the
     * edit route for that id.
     */
    private static void tile(NativeFeatureUi ui, JSONObject unit, boolean manageableList) {
        JSONObject body = unit.optJSONObject("body");
        // The guard follows the unit's own site, so a tap fails once the host has moved to another
        // site.
        Guard stableGuard = new Guard(ui.host, unit.optString("site"));
        LinearLayout row = new LinearLayout(ui.host.activity());
        row.setGravity(Gravity.TOP);
        row.setPadding(ui.dp(10), ui.dp(10), ui.dp(10), ui.dp(10));
        NativeUiTheme.styleCard(row);
        row.setMinimumHeight(ui.dp(92));
        ImageView photo = new ImageView(ui.host.activity());
        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photo.setBackground(NativeUiTheme.surface(ui.host.activity(),
                0xa83d5c7c, 12, true));
        photo.setClipToOutline(true);
        Bitmap bitmap = thumbnail(ui, unit);
        if (bitmap != null) {
            photo.setImageBitmap(bitmap);
            photo.setContentDescription("Foto unit " + body.optString("code"));
            // The decoded bitmap belongs to this row and is recycled when the image view detaches.
            // The drawable is cleared first so the recycled bitmap is not drawn.
            photo.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View view) { }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    photo.setImageDrawable(null);
                    if (!bitmap.isRecycled()) bitmap.recycle();
                }
            });
        } else {
            photo.setImageResource(R.drawable.dept_logistics);
            photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            photo.setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12));
            photo.setColorFilter(0xFFB8DDFF);
            photo.setContentDescription("Foto unit belum tersedia");
        }
        row.addView(photo, new LinearLayout.LayoutParams(ui.dp(72), ui.dp(72)));
        LinearLayout textStack = new LinearLayout(ui.host.activity());
        textStack.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        textParams.setMarginStart(ui.dp(12));
        row.addView(textStack, textParams);
        NativeFeatureUi text = new NativeFeatureUi(ui.host, textStack);
        textStack.addView(label(ui, value(body, "code", "Nomor lambung belum diisi"), 16, true));
        text.note(value(body, "type", "Jenis belum diisi"));
        if (!body.optString("operator").isBlank()) {
            text.note("Penanggung jawab: " + body.optString("operator"));
        }
        if (!body.optString("location").isBlank()) {
            text.note("Penempatan: " + body.optString("location"));
        }
        // For example, a saved local unit without a photo reads "Catatan perangkat · foto belum
        // tersedia".
        text.note(source(unit) + (bitmap == null ? " · foto belum tersedia" : ""));
        String detailJob = "detail:" + unit.optString("id");
        String editJob = "edit:unit:" + unit.optString("id");
        // Shared units are read-only reference data.
        boolean editableLocal = !unit.has("_sharedReference");
        row.setFocusable(true);
        row.setContentDescription("Unit " + body.optString("code") + ". "
                + body.optString("type") + ". " + source(unit) + ". Ketuk untuk rincian.");
        row.setOnClickListener(view -> {
            try {
                stableGuard.require();
                // In the manageable list, local records open their detail route directly.
                if (manageableList && editableLocal && allowed(ui.host, detailJob)) {
                    open(stableGuard, detailJob);
                } else {
                    details(ui.host, unit);
                }
            } catch (Exception error) {
                ui.host.message(message(error));
            }
        });
        // Reports the row to accessibility services as a Button so the tap action is announced.
        row.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host,
                                                          AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                info.setClassName(Button.class.getName());
            }
        });
        ui.add(NativeScrollPosition.anchor(row, "unit:" + unit.optString("id")), 10);
        // Edit and delete buttons appear only for local units in the catalogue whose id-specific
        // edit route is allowed.
        if (manageableList && !unit.has("_sharedReference") && allowed(ui.host, editJob)) {
            LinearLayout actions = new LinearLayout(ui.host.activity());
            Button edit = NativeArt.button(ui.host.activity(), "Edit unit",
                    false, 0, () -> open(stableGuard, editJob));
            Button remove = NativeArt.button(ui.host.activity(), "Hapus unit",
                    false, 0, () -> confirmDelete(ui.host, unit, ui.host::refresh));
            actions.addView(edit, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            actions.addView(remove, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            ui.add(NativeScrollPosition.anchor(actions, "unit-actions:" + unit.optString("id")), 4);
        }
    }

    /**
     * Asks before hiding a local unit from this device's list. Shared units and units the current
     * job cannot edit are refused with a message.
     */
    static void confirmDelete(NativeFeatureHost host, JSONObject unit, Runnable refresh) {
        Guard guard = new Guard(host, unit.optString("site"));
        try {
            guard.require();
            String job = "edit:unit:" + unit.optString("id");
            if (unit.has("_sharedReference") || !allowed(guard.host(), job)) {
                throw new IllegalStateException(
                        "Unit bersama hanya dapat dibaca pada halaman ini.");
            }
            JSONObject body = unit.optJSONObject("body");
            AlertDialog confirmation = new AlertDialog.Builder(guard.host().activity())
                    .setTitle("Hapus unit?")
                    .setMessage("Unit “" + value(body, "code", "Belum bernama")
                            + "” akan dihapus dari daftar pilihan pada perangkat ini.\n\n"
                            + "Laporan, foto dan riwayat lama tetap tersimpan. Data server belum berubah.")
                    .setPositiveButton("Hapus unit", null)
                    .setNegativeButton("Batal", null)
                    .create();
            confirmation.setOnShowListener(ignored -> confirmation.getButton(
                    AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
                try {
                    guard.require();
                    if (!allowed(guard.host(), job)) {
                        throw new IllegalStateException("Tugas berubah. Buka kembali daftar unit.");
                    }
                    // Disabled before the store call so a double tap cannot remove twice;
                    // re-enabled in the catch on failure.
                    confirmation.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    NativeUnitDeletion.removeFromList(guard.store(), guard.site(),
                            unit.optString("id"), unit.optInt("revision"));
                    confirmation.dismiss();
                    guard.host().message("Unit dihapus dari daftar perangkat. Laporan lama tetap tersimpan.");
                    // A null refresh falls back to the host refresh. A refresh failure after
                    // removal only changes the message.
                    try {
                        if (refresh != null) refresh.run();
                        else guard.host().refresh();
                    } catch (Exception afterSave) {
                        guard.host().message(
                                "Unit sudah dihapus dari daftar. Buka kembali Data unit untuk melihat hasilnya.");
                    }
                } catch (Exception error) {
                    confirmation.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    guard.host().message(message(error));
                }
            }));
            show(guard.host(), confirmation);
        } catch (Exception error) {
            guard.host().message(message(error));
        }
    }

    /**
     * Decodes the first photo whose site matches the unit and which NativeEvidence accepts; only
     * that one is tried. Missing photos return null.
     */
    private static Bitmap thumbnail(NativeFeatureUi ui, JSONObject unit) {
        JSONArray photos = unit.optJSONObject("body").optJSONArray("photos");
        for (int index = 0; photos != null && index < photos.length(); index++) {
            JSONObject photo = photos.optJSONObject(index);
            if (photo == null || !unit.optString("site").equals(photo.optString("site"))) {
                continue;
            }
            if (!NativeEvidence.valid(ui.host.store().context(), photo)) continue;
            // Row thumbnails only need a small bitmap, so decode with a
            // power-of-two sample size.
            BitmapFactory.Options options = new BitmapFactory.Options();
            int longestSide = Math.max(photo.optInt("width"), photo.optInt("height"));
            int targetSide = ui.dp(144);
            options.inSampleSize = 1;
            // The sample size doubles while half the side still reaches the target. For example, a
            // 4000px side with a 432px target gives 2, 4, then 8, and stops because 250 is below
            // 432. Without width and height the size stays 1.
            while (longestSide / (options.inSampleSize * 2) >= targetSide) {
                options.inSampleSize *= 2;
            }
            return BitmapFactory.decodeFile(NativeEvidence.file(ui.host
                    .store().context(), photo).getAbsolutePath(), options);
        }
        return null;
    }

    /**
     * Read-only details dialog. Missing fields show "Belum diisi", and notes appear only when
     * non-blank. The dialog takes no guard because it performs no action.
     */
    private static void details(NativeFeatureHost host, JSONObject unit) {
        JSONObject body = unit.optJSONObject("body");
        LinearLayout content = new LinearLayout(host.activity());
        content.setOrientation(LinearLayout.VERTICAL);
        NativeFeatureUi card = new NativeFeatureUi(host, content);
        content.setPadding(card.dp(16), card.dp(8), card.dp(16), card.dp(16));
        card.text(value(body, "type", "Jenis belum diisi"));
        card.note("Lokasi: " + NativeSites.label(host.store(), unit.optString("site")));
        card.note("Penanggung jawab: " + value(body, "operator", "Belum diisi"));
        card.note("Penempatan: " + value(body, "location", "Belum diisi"));
        card.note("Jenis meter: " + value(body, "meter", "Belum diisi"));
        if (!body.optString("notes").isBlank()) card.text(body.optString("notes"));
        card.note(source(unit) + " · data unit, bukan status kerja saat ini.");
        ScrollView scroll = new ScrollView(host.activity());
        scroll.addView(content);
        AlertDialog dialog = new AlertDialog.Builder(host.activity())
                .setTitle(value(body, "code", "Rincian unit")).setView(scroll)
                .setPositiveButton("Tutup", null).create();
        show(host, dialog);
    }

    /**
     * Dialog of all shared saved units, eight per page. Unlike the catalogue, the pager is always
     * drawn, with both buttons disabled when everything fits.
     */
    private static void showAll(NativeFeatureHost host, String site) {
        List<JSONObject> units = units(host, site);
        if (units.isEmpty()) {
            host.message("Belum ada data unit tersimpan untuk lokasi ini.");
            return;
        }
        Guard guard = new Guard(host, site);
        LinearLayout content = new LinearLayout(host.activity());
        content.setOrientation(LinearLayout.VERTICAL);
        NativeFeatureUi card = new NativeFeatureUi(host, content);
        content.setPadding(card.dp(12), card.dp(4), card.dp(12), card.dp(12));
        int page[] = {0};
        Runnable render[] = new Runnable[1];
        render[0] = () -> {
            // The first render runs before the guard is otherwise checked, so a stale guard makes
            // this call throw to the caller.
            guard.require();
            content.removeAllViews();
            int pageSize = 8;
            int start = page[0] * pageSize;
            int end = Math.min(start + pageSize, units.size());
            card.note(NativeSites.label(host.store(), site) + " · " + (start + 1)
                    + "–" + end + " dari " + units.size() + " unit");
            for (int index = start; index < end; index++) {
                tile(card, units.get(index));
            }
            LinearLayout pager = new LinearLayout(host.activity());
            Button previous = NativeArt.button(host.activity(), "Sebelumnya", false, 0, () -> {
                try {
                    guard.require();
                    if (page[0] > 0) {
                        page[0]--;
                        render[0].run();
                    }
                } catch (Exception error) { host.message(message(error)); }
            });
            Button next = NativeArt.button(host.activity(), "Berikutnya", false, 0, () -> {
                try {
                    guard.require();
                    // Advances only if the next page starts inside the list. For example, 17 units
                    // on page 1 check 16 < 17 and move to page 2.
                    if ((page[0] + 1) * pageSize < units.size()) {
                        page[0]++;
                        render[0].run();
                    }
                } catch (Exception error) { host.message(message(error)); }
            });
            previous.setEnabled(page[0] > 0);
            next.setEnabled(end < units.size());
            pager.addView(previous, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            pager.addView(next, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            card.add(pager, 12);
            // On the first render content has no parent yet; later renders reset the dialog scroll
            // to the top.
            if (content.getParent() instanceof ScrollView dialogScroll) {
                dialogScroll.scrollTo(0, 0);
            }
        };
        render[0].run();
        ScrollView scroll = new ScrollView(host.activity());
        scroll.addView(content);
        AlertDialog dialog = new AlertDialog.Builder(host.activity())
                .setTitle("Daftar unit").setView(scroll).setPositiveButton("Tutup", null).create();
        show(host, dialog);
    }

    /**
     * Shows the dialog and dismisses it when the first child of the activity's content view
     * detaches, so it does not outlive that view. The listener is removed on dismiss. If there is
     * no child, nothing is observed.
     */
    private static void show(NativeFeatureHost host, AlertDialog dialog) {
        ViewGroup content = host.activity().findViewById(android.R.id.content);
        View observed = content == null || content.getChildCount() == 0
                ? null : content.getChildAt(0);
        View.OnAttachStateChangeListener close =
                new View.OnAttachStateChangeListener() {
                    public void onViewAttachedToWindow(View view) { }
                    public void onViewDetachedFromWindow(View view) { dialog.dismiss(); }
                };
        if (observed != null) observed.addOnAttachStateChangeListener(close);
        dialog.setOnDismissListener(finished -> {
            if (observed != null) observed.removeOnAttachStateChangeListener(close);
        });
        dialog.show();
    }

    /**
     * Exceptions without a message get a generic hint to reopen the unit list.
     */
    private static String message(Exception error) {
        return error.getMessage() == null
                ? "Coba buka kembali daftar unit." : error.getMessage();
    }
}
