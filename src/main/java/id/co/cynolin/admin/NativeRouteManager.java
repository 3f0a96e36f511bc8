/*
 * Shows a menu for one saved route over a map, where the user can remove it from the choice list
 * or edit its name and points on a map view with undo. Both branches end in a NativeRouteEdits
 * call. Context captures the account, origin, site, job desk, map and route fingerprint when show
 * runs. The menu choice, the delete button, the point actions and the save button each re-check
 * that capture first, so any change stops the action with a message. Scope tracks the dialogs it
 * shows and closes them, running their cleanup, when the activity is destroyed or its content view
 * detaches. Errors from user actions become host messages instead of propagating.
 */
package id.co.cynolin.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeRouteManager {
    private NativeRouteManager() { }

    static void show(
            NativeFeatureHost host, JSONObject mapRef, JSONObject original, boolean planning, Runnable guard,
            Consumer<JSONObject> onSaved, Runnable onDeleted) {
        try {
            // The map and route are checked once before any dialog is built, so a stale route
            // fails at once and the catch below reports it.
            Context context = new Context(host, mapRef, original, guard); context.checkedMap();
            Scope scope = new Scope(host.activity());
            AlertDialog dialog = new AlertDialog.Builder(host.activity())
                    .setTitle(original.optString("label", "Jalur tersimpan"))
                    .setItems(new String[]{"Edit jalur", "Hapus jalur"}, (ignored, choice) -> attempt(host, () -> {
                        // The check runs again on selection because the map, route or account may
                        // have changed while the menu was open.
                        context.checkedMap();
                        if (choice == 0) edit(context, scope, planning, onSaved);
                        else confirmDelete(context, scope, onDeleted);
                    }))
                    .setNegativeButton("Batal", null).create();
            scope.show(dialog);
        } catch (Exception exception) { host.message(message(exception)); }
    }

    /**
     * Runs the action and turns any exception into a host message, so listener lambdas never throw
     * into the UI toolkit.
     */
    private static void attempt(NativeFeatureHost host, Action action) {
        try { action.run(); } catch (Exception exception) { host.message(message(exception)); }
    }

    /**
     * Falls back to a fixed text when the exception has no message, for example a bare
     * NullPointerException.
     */
    private static String message(Exception exception) {
        return exception.getMessage() == null ? "Jalur belum dapat diubah. Coba buka kembali." : exception.getMessage();
    }

    private static void confirmDelete(Context context, Scope scope, Runnable onDeleted) {
        AlertDialog dialog = new AlertDialog.Builder(context.host.activity()).setTitle("Hapus jalur?")
                .setMessage("Jalur “" + context.original.optString("label") + "” akan dihapus dari daftar pilihan pada perangkat ini.\n\nRencana dan laporan lama tetap memakai jalur asalnya.")
                .setPositiveButton("Hapus jalur", null).setNegativeButton("Batal", null).create();
        // The click listener is replaced after the dialog shows so that a failed hide leaves the
        // dialog open; a listener passed to setPositiveButton would dismiss it on every click.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view ->
                attempt(context.host, () -> {
                    // The button is disabled before hide to block a second tap; it is re-enabled
                    // only if hide throws, and the exception is rethrown so attempt reports it.
                    context.checkedMap(); dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    try { NativeRouteEdits.hide(context.store, context.site, context.mapId, context.original, context.routeFingerprint); }
                    catch (Exception exception) { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); throw exception; }
                    dialog.dismiss(); context.host.message("Jalur dihapus dari daftar pilihan. Rencana lama tetap tersimpan.");
                    // A failing onDeleted does not undo the removal; the user only gets a hint to
                    // reopen the page.
                    if (onDeleted != null) try { onDeleted.run(); } catch (Exception ignoredError) {
                        context.host.message("Jalur sudah dihapus dari daftar. Buka kembali halaman untuk melihat hasilnya.");
                    }
                })));
        scope.show(dialog);
    }

    /**
     * Edits a copy of the original pdfPoints in place; the same JSONArray is handed to the map
     * view, so it draws every change. One-element arrays let the lambdas change the label, mode,
     * selection and saved flag. Mode 0 pans, mode 1 appends a point at the end, and mode 2 takes
     * one tap to select a point and a second tap to move it.
     */
    private static void edit(Context context, Scope scope, boolean planning, Consumer<JSONObject> onSaved) throws Exception {
        JSONObject mapRef = context.checkedMap(); JSONObject source = mapRef.optJSONObject("source");
        JSONArray previous = context.original.optJSONObject("source").optJSONArray("pdfPoints");
        // A route needs at least two points; a stored route with fewer is refused before any view
        // is built.
        if (previous == null || previous.length() < 2) throw new IllegalArgumentException("Titik jalur asal belum lengkap.");
        // Round-tripping through toString gives an independent array, so point edits never reach
        // context.original.
        JSONArray points = new JSONArray(previous.toString());
        // initial keeps the canonical form of the starting points; closing and saving compare
        // against it to detect changes.
        String[] label = {context.original.optString("label")}; String[] initial = {NativeJson.canonical(points)};
        ArrayDeque<String> undo = new ArrayDeque<>(); int[] mode = {0}; int[] selected = {-1}; boolean[] saved = {false};
        // The decoded thumbnail bitmap is recycled when the edit dialog is dismissed or the scope
        // closes.
        Bitmap bitmap = BitmapFactory.decodeFile(NativeMaps.thumbnail(context.store.context(), mapRef).getAbsolutePath());
        if (bitmap == null) throw new IllegalArgumentException("Gambar peta belum tersedia. Buka kembali peta asal.");
        LinearLayout content = new LinearLayout(context.host.activity()); content.setOrientation(LinearLayout.VERTICAL);
        NativeFeatureUi ui = new NativeFeatureUi(context.host, content);
        int padding = ui.dp(14); content.setPadding(padding, ui.dp(4), padding, padding);
        ui.note("Ubah nama atau titik jalur, lalu simpan. Rencana dan laporan lama tetap memakai bentuk jalur asal. Pilih kembali batas area jika jalur ini dipakai pada isian rencana yang sedang dibuka.");
        ui.input("Nama jalur", label[0], false, value -> label[0] = value, NativeFieldHelp.Need.REQUIRED);
        TextView guidance = ui.note(""); NativeMapView[] holder = {null};
        // Rebuilds the guidance text. If NativeGeoPdf.path throws for the current points, the
        // fallback text asking to check the shape stays. With the id-ID locale a length of 1234.5
        // prints as "1.234,50 m".
        Runnable refresh = () -> {
            String length = " · periksa bentuk jalur sebelum menyimpan"; try {
                length = " · " + String.format(Locale.forLanguageTag("id-ID"), "%,.2f m",
                        NativeGeoPdf.path(source, points, "Pratinjau").optDouble("length"));
            } catch (Exception ignored) { }
            String outcome = mode[0] == 0 ? "Geser atau cubit peta. Titik jalur tetap." : mode[0] == 1
                    ? "Ketuk peta untuk menambah titik di ujung jalur." : selected[0] < 0
                    ? "Ketuk titik jalur yang ingin dipindahkan atau dihapus." : "Titik " + (selected[0] + 1)
                    + " dipilih. Ketuk posisi barunya, atau Hapus titik terpilih.";
            guidance.setText(points.length() + " titik" + length + "\n" + outcome);
            // holder is checked because refresh can run before the map view is stored in it.
            if (holder[0] != null) holder[0].setSelectedWorkingPoint(selected[0]); };
        // Keeps at most 20 earlier point lists for undo.
        Runnable remember = () -> { if (undo.size() >= 20) undo.removeFirst(); undo.addLast(points.toString()); };
        // Changing mode clears the selection, so a point picked in move mode is not moved after
        // leaving that mode.
        ui.choice("Cara mengedit jalur", List.of("Geser peta", "Tambah titik", "Pindah / hapus titik"), "Geser peta", value -> {
            mode[0] = value.equals("Tambah titik") ? 1 : value.equals("Pindah / hapus titik") ? 2 : 0; selected[0] = -1; refresh.run();
        }, NativeFieldHelp.Need.REQUIRED);
        NativeMapView mapView = new NativeMapView(context.host.activity(), bitmap, source, new JSONArray(), points, true, point ->
                attempt(context.host, () -> {
                    // Taps are ignored in pan mode, so panning never edits points.
                    if (mode[0] == 0) return; context.requireCurrentContext();
                    if (!NativeGeoPdf.inside(source, point)) throw new IllegalArgumentException("Ketuk di dalam bingkai peta utama, di luar legenda dan inset.");
                    if (mode[0] == 1) {
                        // The limit is 500 points when planning and 2000 otherwise; with planning
                        // and 500 points, the next tap is rejected.
                        int limit = planning ? 500 : 2000; if (points.length() >= limit)
                            throw new IllegalArgumentException("Batas jalur " + limit + " titik. Hapus titik yang tidak diperlukan.");
                        remember.run(); points.put(NativeGeoPdf.numbers(point));
                    } else if (selected[0] < 0) { selected[0] = holder[0].nearestWorkingPoint(point, 24);
                        if (selected[0] < 0) throw new IllegalArgumentException("Titik belum terpilih. Perbesar peta lalu ketuk lingkaran titik jalur."); }
                    else { remember.run(); points.put(selected[0], NativeGeoPdf.numbers(point)); selected[0] = -1; } refresh.run(); }));
        // holder is filled after construction because the tap lambda is created before mapView
        // exists.
        holder[0] = mapView; mapView.usePdf(NativeMaps.file(context.store.context(), mapRef));
        mapView.setContentDescription("Peta edit jalur. Pilih cara mengedit sebelum mengetuk titik. Cubit untuk memperbesar.");
        ui.add(mapView, 8).setLayoutParams(new LinearLayout.LayoutParams(-1, ui.dp(340)));
        LinearLayout zoom = new LinearLayout(context.host.activity());
        // The zoom factors 1.5 and 1/1.5 are inverses, so one zoom in followed by one zoom out
        // gives the same scale again.
        zoom.addView(NativeArt.button(context.host.activity(), "Perbesar", false, 0, () -> mapView.zoomBy(1.5f)), new LinearLayout.LayoutParams(0, -2, 1));
        zoom.addView(NativeArt.button(context.host.activity(), "Perkecil", false, 0, () -> mapView.zoomBy(1f / 1.5f)), new LinearLayout.LayoutParams(0, -2, 1)); ui.add(zoom, 8);
        ui.button("Tampilkan seluruh peta", false, mapView::reset);
        ui.button("Hapus titik terpilih", false, () -> attempt(context.host, () -> {
            context.requireCurrentContext(); if (selected[0] < 0) throw new IllegalArgumentException("Pilih Pindah / hapus titik, lalu ketuk titik pada peta.");
            // Removal keeps at least two points: a three-point route can drop to two, but not to
            // one.
            if (points.length() <= 2) throw new IllegalArgumentException("Jalur memerlukan minimal dua titik.");
            remember.run(); points.remove(selected[0]); selected[0] = -1; refresh.run(); }));
        ui.button("Batal pilih titik", false, () -> { selected[0] = -1; refresh.run(); });
        // Undo empties and refills the same points array instead of creating a new one, because
        // the map view and every lambda hold this instance.
        Runnable undoRunnable = () -> attempt(context.host, () -> {
            context.requireCurrentContext();
            if (undo.isEmpty()) throw new IllegalArgumentException("Belum ada perubahan titik yang bisa diurungkan.");
            JSONArray previousPoints = new JSONArray(undo.removeLast());
            while (points.length() > 0) points.remove(points.length() - 1);
            for (int index = 0; index < previousPoints.length(); index++) points.put(previousPoints.optJSONArray(index));
            selected[0] = -1; refresh.run(); }); ui.button("Urungkan perubahan titik", false, undoRunnable);
        ui.note("Urungkan menyimpan hingga 20 perubahan titik selama halaman edit ini terbuka.");
        ScrollView scroll = new ScrollView(context.host.activity()); scroll.addView(content);
        AlertDialog dialog = new AlertDialog.Builder(context.host.activity()).setTitle("Edit jalur")
                .setView(scroll).setPositiveButton("Simpan perubahan", null).setNegativeButton("Batal", null).create();
        // Touches outside the dialog do not close it, so unsaved edits can only be dropped through
        // confirmClose.
        dialog.setCanceledOnTouchOutside(false);
        // Closes at once when already saved, or when the trimmed name and the canonical points
        // match the start; undoing back to the start counts as unchanged. Otherwise a discard
        // confirmation opens in the same scope.
        Runnable confirmClose = () -> {
            if (saved[0] || (label[0].trim().equals(context.original.optString("label").trim())
                    && NativeJson.canonical(points).equals(initial[0]))) { dialog.dismiss(); return; }
            AlertDialog discard = new AlertDialog.Builder(context.host.activity()).setTitle("Batalkan perubahan?")
                    .setMessage("Perubahan nama dan titik yang belum disimpan akan dibuang. Jalur asal tetap tersimpan.")
                    .setPositiveButton("Buang perubahan", (ignored, choice) -> dialog.dismiss()).setNegativeButton("Lanjut edit", null).create();
            scope.show(discard); };
        // The back key is consumed on both down and up, but acts only on up, so one press opens
        // one confirmation.
        dialog.setOnKeyListener((ignored, keyCode, event) -> { if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) confirmClose.run(); return true; } return false; });
        dialog.setOnShowListener(ignored -> {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> confirmClose.run());
            // Checks run in order: context and map, a non-empty name, path geometry, then planning
            // geometry when planning. The unchanged check comes only after these, so invalid input
            // is still reported. Errors appear in the form through ui.error.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
                try {
                    JSONObject current = context.checkedMap(); String name = label[0].trim(); NativeRules.require(name, "Nama jalur");
                    JSONObject changed = NativeGeoPdf.path(current.optJSONObject("source"), points, name);
                    if (planning) NativePlanning.routeGeometry(current.optJSONObject("source"), changed);
                    // When nothing changed, the dialog closes without writing to the store.
                    if (name.equals(context.original.optString("label").trim()) && NativeJson.canonical(points).equals(initial[0])) { dialog.dismiss(); return; }
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false); JSONObject stored;
                    try { stored = NativeRouteEdits.replace(context.store, context.site, context.mapId, context.original, context.routeFingerprint, points, name); }
                    catch (Exception exception) { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); throw exception; }
                    // saved is set so that any later confirmClose closes without asking.
                    saved[0] = true; dialog.dismiss(); context.host.message("Perubahan jalur tersimpan. Rencana lama tetap memakai jalur asal.");
                    if (onSaved != null) try { onSaved.accept(stored); } catch (Exception ignoredError) {
                        context.host.message("Jalur sudah tersimpan. Buka kembali pilihan jalur untuk melihat hasilnya.");
                    }
                } catch (Exception exception) { ui.error(exception); } }); });
        // The first refresh fills the guidance text, which starts empty.
        scope.show(dialog); scope.onDismiss(dialog, () -> { if (!bitmap.isRecycled()) bitmap.recycle(); }); refresh.run();
    }

    /**
     * Lets lambdas throw checked exceptions, which attempt then catches.
     */
    private interface Action { void run() throws Exception; }

    /**
     * Values captured once when the route is opened, which every later action compares against the
     * current state.
     */
    private static final class Context {
        final NativeFeatureHost host; final NativeStore store; final String account; final String origin;
        final String site; final String job; final String mapId; final String sourceFingerprint;
        final JSONObject original; final String routeFingerprint; final Runnable guard;

        Context(NativeFeatureHost host, JSONObject mapRef, JSONObject original, Runnable guard) {
            this.host = host; store = host.store(); account = host.accountId();
            origin = NativeAccountStorage.serviceOrigin(store.context()); site = host.site(); job = host.jobDesk();
            mapId = mapRef.optString("id"); sourceFingerprint = NativeJson.fingerprint(mapRef.optJSONObject("source"));
            // original is copied so later changes by the caller cannot affect id lookups or the
            // fingerprint taken from the copy.
            this.original = NativeJson.copy(original); routeFingerprint = NativeRouteEdits.fingerprint(this.original); this.guard = guard;
        }

        /**
         * Throws if the activity is finishing or destroyed, the store instance was replaced, or
         * the account, active account, origin, site or job desk changed. The caller's guard then
         * runs and may throw. Finally, actions are refused while a map import is running.
         */
        void requireCurrentContext() {
            Activity activity = host.activity();
            if (activity.isFinishing() || activity.isDestroyed() || host.store() != store || !account.equals(host.accountId())
                    || !account.equals(NativeAccountStorage.activeAccountId(store.context()))
                    || !origin.equals(NativeAccountStorage.serviceOrigin(store.context()))
                    || !site.equals(host.site()) || !job.equals(host.jobDesk()))
                throw new IllegalStateException("Lokasi atau akun berubah. Buka kembali jalur yang akan diubah.");
            if (guard != null) guard.run();
            if (host.mapImporting()) throw new IllegalStateException("Tunggu sampai pembacaan peta selesai.");
        }

        /**
         * After the context checks, the map must still exist with the same source fingerprint. The
         * map file's hash must equal the source id after the "sha256:" prefix. The route with the
         * original id must still exist with an unchanged fingerprint and must not be hidden.
         * Returns the current map.
         */
        JSONObject checkedMap() throws Exception {
            requireCurrentContext(); JSONObject mapRef = NativeMaps.get(store, site, mapId);
            if (mapRef == null || !sourceFingerprint.equals(NativeJson.fingerprint(mapRef.optJSONObject("source"))))
                throw new IllegalStateException("Peta sumber berubah. Buka kembali jalur pada peta asalnya.");
            File mapFile = NativeMaps.file(store.context(), mapRef);
            if (!mapRef.optJSONObject("source").optString("id").equals("sha256:" + NativeGeoPdf.sha(mapFile)))
                throw new IllegalStateException("Berkas peta berubah. Impor kembali PDF asli.");
            JSONArray routes = NativeMaps.routes(store, mapId); JSONObject current = null;
            for (int index = 0; index < routes.length(); index++) {
                JSONObject route = routes.optJSONObject(index);
                // The first route with a matching id is the one that is checked.
                if (original.optString("id").equals(route.optString("id"))) { current = route; break; }
            }
            if (current == null || !routeFingerprint.equals(NativeRouteEdits.fingerprint(current)) || NativeRouteEdits.hidden(store, mapId, current))
                throw new IllegalStateException("Jalur sudah berubah atau dihapus dari pilihan. Buka kembali daftar jalur.");
            return mapRef;
        }
    }

    /**
     * Owns the dialogs opened for one route and closes all of them when the activity or its
     * content view goes away.
     */
    private static final class Scope implements Application.ActivityLifecycleCallbacks, View.OnAttachStateChangeListener {
        final Activity activity; final View anchor; final Set<Dialog> dialogs = new LinkedHashSet<>();
        final Map<Dialog, Runnable> cleanup = new HashMap<>(); boolean closed;

        Scope(Activity activity) {
            this.activity = activity; ViewGroup content = activity.findViewById(android.R.id.content);
            // The anchor is the first child of the content view; when there is none, only the
            // activity destroyed callback can close the scope.
            anchor = content == null || content.getChildCount() <= 0 ? null : content.getChildAt(0);
            if (anchor != null) anchor.addOnAttachStateChangeListener(this);
            activity.getApplication().registerActivityLifecycleCallbacks(this);
        }
        void show(Dialog dialog) {
            // After close, show does nothing, so no dialog opens for a finished scope.
            if (closed) return; dialogs.add(dialog);
            dialog.setOnDismissListener(ignored -> {
                dialogs.remove(dialog); Runnable done = cleanup.remove(dialog); if (done != null) done.run();
                // The close is posted and emptiness is checked again, so a dialog shown in the
                // same turn keeps the scope open.
                if (dialogs.isEmpty() && anchor != null) anchor.post(() -> { if (dialogs.isEmpty()) close(); });
            }); dialog.show();
        }
        void onDismiss(Dialog dialog, Runnable done) { cleanup.put(dialog, done); }
        /**
         * Runs at most once. It iterates over copies because dismiss listeners remove entries from
         * dialogs and cleanup.
         */
        void close() {
            if (closed) return; closed = true;
            for (Dialog dialog : new ArrayList<>(dialogs)) dialog.dismiss(); dialogs.clear();
            // Remaining cleanups run here directly instead of waiting on dismiss listeners.
            for (Runnable done : new ArrayList<>(cleanup.values())) done.run(); cleanup.clear();
            if (anchor != null) anchor.removeOnAttachStateChangeListener(this);
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
        @Override public void onViewAttachedToWindow(View view) { }
        @Override public void onViewDetachedFromWindow(View view) { close(); }
        /**
         * The callbacks arrive for every activity of the application, so only this scope's
         * activity triggers close.
         */
        @Override public void onActivityDestroyed(Activity value) { if (value == activity) close(); }
        @Override public void onActivityCreated(Activity value, Bundle state) { }
        @Override public void onActivityStarted(Activity value) { }
        @Override public void onActivityResumed(Activity value) { }
        @Override public void onActivityPaused(Activity value) { }
        @Override public void onActivityStopped(Activity value) { }
        @Override public void onActivitySaveInstanceState(Activity value, Bundle state) { }
    }
}
