/*
 * Shows how many plan, unit, stock and material references a downloaded snapshot holds for the
 * host's site and chosen project, reading that snapshot on one background thread. render rebuilds
 * the view on each host refresh: it settles the project, checks that the held snapshot still
 * matches the account binding and the reference scope, and starts a cached read when nothing is
 * loaded. read and loadProjects return their results on the UI thread and then call host.refresh,
 * so render draws the outcome. The generation counter and binding string let results from an older
 * site, project or mode be dropped.
 */
package id.co.cynolin.admin;

import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

// Work references screen: counts of plan, unit and stock references for the selected site and project.
final class NativeReferenceScreen implements NativeFeatureScreen {
    private String site = "";
    private String project = "";
    /**
     * Account id, saved origin, site and project joined with "|" under which the snapshot was
     * read; it is set only when a read result is accepted.
     */
    private String binding = "";
    private JSONObject snapshot;
    private String error = "";
    /**
     * True once a read has finished or a check has failed, even without a snapshot, so render does
     * not start another automatic read.
     */
    private boolean loaded;
    private boolean busy;
    private boolean closed;
    /**
     * Bumped whenever the site, project, mode or screen lifetime changes; a background result is
     * kept only if this still equals the value captured when its read started.
     */
    private long generation;
    /**
     * A single thread runs reads and project refreshes one at a time, in submission order.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();

    @Override public void render(NativeFeatureHost host, LinearLayout root, String area) {
        // A new host site discards the snapshot and error, and invalidates any read in flight.
        if (!site.equals(host.site())) { site = host.site(); project = host.projectId(); snapshot = null; error = ""; loaded = false; generation++; }
        NativeFeatureUi ui = new NativeFeatureUi(host, root);
        ui.title("Acuan pekerjaan", "Rencana, unit dan barang dari laporan yang diterima server.");
        ui.note("Pilih acuan untuk membuat laporan. Catatan petugas asal tetap dipertahankan.");
        if (project.isBlank()) project = host.projectId();
        JSONArray projects = host.office().projects();
        // Index 0 is a placeholder with an empty id, so names and ids stay aligned index for
        // index.
        ArrayList<String> names = new ArrayList<>(java.util.List.of("Pilih proyek penempatan"));
        ArrayList<String> ids = new ArrayList<>(java.util.List.of(""));
        for (int i = 0; i < projects.length(); i++) {
            JSONObject project = projects.optJSONObject(i);
            if (project != null && project.optString("site").equals(site)) {
                names.add(project.optString("title", project.optString("name", project.optString("id"))));
                ids.add(project.optString("id"));
            }
        }
        // A project tied to the account overrides any choice and is added to the list if the
        // site's projects do not include it.
        if (!host.projectId().isBlank()) {
            if (!ids.contains(host.projectId())) { ids.add(host.projectId()); names.add("Proyek penempatan akun"); }
            project = host.projectId();
        } else if (ids.size() > 1) {
            // The chooser appears only without an account project and with at least one project
            // for the site; picking a different one drops the snapshot so the next render reads
            // again.
            ui.choiceIndex("Proyek acuan", names, Math.max(0, ids.indexOf(project)), index -> { String selected = ids.get(index); if (!project.equals(selected)) { project = selected; snapshot = null; loaded = false; generation++; host.refresh(); } }).setEnabled(!busy);
        }
        if (snapshot != null) {
            try {
                // Throws when retained authority for this scope no longer holds, which is handled
                // by the catch below.
                NativeSharedReferences.requireRetainedAuthority(host.store(), NativeSharedReferences.scope(host.store(), host.office(), site, project));
                // The snapshot is dropped if the binding changed or its stored scope no longer
                // matches the current scope, compared in canonical form.
                if (!binding.equals(binding(host)) || !NativeOffice.canonical(snapshot.optJSONObject("scope")).equals(NativeOffice.canonical(NativeSharedReferences.scope(host.store(), host.office(), site, project).json()))) {
                    snapshot = null; loaded = false; generation++;
                }
            } catch (Exception clearError) {
                // Marking it loaded keeps render from re-reading automatically, so the error stays
                // visible until the user refreshes.
                snapshot = null; loaded = true;
                error = clearError.getMessage() == null ? "Acuan perlu diperiksa kembali." : clearError.getMessage();
            }
        }
        if (!project.isBlank()) {
            try {
                // The simulated-data switch appears only for scopes in local preview; toggling it
                // changes the stored mode and invalidates reads in flight.
                if (NativeSharedReferences.scope(host.store(), host.office(), site, project).localPreview()) {
                    boolean simulated = NativeSharedReferences.selectedMode(host.store(), site, project);
                    ui.check("Data simulasi (server uji)", simulated, selected -> {
                        try { NativeSharedReferences.selectMode(host.store(), host.office(), site, project, selected); generation++; host.refresh(); }
                        catch (Exception refreshError) { ui.error(refreshError); }
                    }).setEnabled(!busy);
                }
            } catch (Exception scopeError) { error = scopeError.getMessage() == null ? "Periksa penempatan akun." : scopeError.getMessage(); }
        }
        // Automatic reads use the cache; only the refresh button fetches from the server.
        if (!project.isBlank() && !loaded && !busy) read(host, false);
        JSONObject current = snapshot;
        if (current != null) {
            JSONArray reviews = current.optJSONArray("references");
            java.util.Map<String, Integer> counts = new java.util.LinkedHashMap<>();
            for (String kind : java.util.List.of("plan", "unit", "stock", "materialStock", "job")) counts.put(kind, 0);
            boolean activeMode = false;
            // If the mode cannot be read, counting falls back to non-simulated references.
            try { activeMode = NativeSharedReferences.selectedMode(host.store(), site, project); } catch (Exception ignored) {}
            for (int i = 0; reviews != null && i < reviews.length(); i++) {
                String kind = reviews.optJSONObject(i).optString("kind");
                boolean reviewMode = reviews.optJSONObject(i).optJSONObject("source").optBoolean("isQA");
                // Only references whose source isQA flag equals the active mode are counted; with
                // the mode off, two plan entries with isQA false and one with isQA true give a
                // plan count of 2.
                if (reviewMode == activeMode) counts.put(kind, counts.getOrDefault(kind, 0) + 1);
            }
            ui.card("Salinan acuan tersedia", "Diperiksa: " + snapshot.optString("downloadedAt") + "\nLokasi: " + site, null);
            ui.card("Rencana dan jalur", counts.get("plan") + " versi rencana · jalur dan sumber material mengikuti laporan asal.", null);
            ui.card("Unit kerja", counts.get("unit") + " versi identitas unit di lokasi ini.", null);
            ui.card("Katalog persediaan", counts.get("stock") + " versi barang / suku cadang · " + counts.get("materialStock") + " kartu material. Jumlah stok mengikuti buku stok yang lengkap.", null);
            if (snapshot.optJSONArray("unavailable") != null && snapshot.optJSONArray("unavailable").length() > 0) ui.text("Sebagian laporan lama belum menyediakan acuan yang bisa dipilih.");
            ui.note("Acuan mengikuti akses akun. Laporan, foto dan draf petugas lain tetap milik pencatat asal.");
        } else if (loaded && !busy && error.isBlank()) ui.card("Belum ada acuan di perangkat ini", "Minta PIC mengirim rencana dan unit ke server, lalu perbarui acuan sebelum membuat laporan yang memerlukannya.", null);
        ui.button("Pekerjaan dari petugas lain", false, () -> host.open("operational:home"));
        ui.button("Buku persediaan seluruh tim", false, () -> host.open("resources:home"));
        if (!error.isBlank()) ui.error(new IllegalStateException(error));
        if (project.isBlank()) ui.button(busy ? "Memeriksa proyek…" : "Periksa proyek penempatan", true, () -> loadProjects(host)).setEnabled(!busy);
        else ui.button(busy ? "Memeriksa acuan…" : "Perbarui acuan dari server", true, () -> read(host, true)).setEnabled(!busy);
    }

    private String binding(NativeFeatureHost host) { return host.accountId() + "|" + host.office().savedOrigin() + "|" + host.site() + "|" + project; }

    private void read(NativeFeatureHost host, boolean refresh) {
        if (busy || closed || project.isBlank()) return;
        // Project, site, binding and generation are captured now so the result can later be
        // checked against the state at that time.
        busy = true; error = ""; String target = project; String siteKey = host.site(); String key = binding(host); long token = generation;
        NativeStore store = host.store(); NativeOffice office = host.office();
        work.execute(() -> {
            JSONObject read = null; String failure = "";
            // A refresh fetches from the server using today's date, while a non-refresh returns
            // the stored copy.
            try { read = refresh ? NativeSharedReferences.refresh(store, office, siteKey, target, NativeRules.today()) : NativeSharedReferences.cached(store, office, siteKey, target); }
            catch (Exception readError) { failure = readError.getMessage() == null ? "Acuan belum dapat diperiksa. Catatan perangkat tetap ada." : readError.getMessage(); }
            JSONObject delivered = read; String message = failure;
            // The callback does nothing once the screen is closed or the activity is ending; a
            // stale generation or binding only clears busy and redraws, leaving the snapshot
            // untouched.
            host.activity().runOnUiThread(() -> { if (closed || host.activity().isFinishing() || host.activity().isDestroyed()) return; busy = false; if (token != generation || !key.equals(binding(host))) { host.refresh(); return; } loaded = true; snapshot = delivered; binding = key; error = message; host.refresh(); });
        });
    }

    private void loadProjects(NativeFeatureHost host) {
        // The project list is refreshed for the current site; on success render rebuilds the
        // chooser from the office's updated projects.
        if (busy || closed) return; busy = true; String target = host.site(); long token = generation;
        NativeOffice office = host.office(); work.execute(() -> {
            String failure = "";
            try { office.refreshProjects(target); }
            catch (Exception e) { failure = e.getMessage() == null ? "Proyek belum dapat diperiksa." : e.getMessage(); }
            String message = failure;
            // A result is discarded if the generation moved on or the host site changed meanwhile.
            host.activity().runOnUiThread(() -> { if (closed || host.activity().isFinishing() || host.activity().isDestroyed()) return; busy = false; if (token != generation || !target.equals(host.site())) { host.refresh(); return; } error = message; host.refresh(); });
        });
    }

    /**
     * Setting closed and bumping the generation makes any pending UI callback return early, and
     * shutdownNow interrupts the running task.
     */
    @Override public void close() { closed = true; generation++; snapshot = null; work.shutdownNow(); }
}
