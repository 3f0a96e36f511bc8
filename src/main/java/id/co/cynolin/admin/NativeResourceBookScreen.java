/*
 * Android screen that shows the team's inventory balances from the saved server book for the
 * host's site and chosen project, with a button to refresh the book from the server. render runs
 * on the UI thread and resets its state when the site, account, origin, project, QA mode or scope
 * authority changes. A reset starts an automatic cached read. read does the file or network work
 * on one background thread and posts the result back. A generation counter and a binding string
 * let a late result be dropped when anything changed in between, and close stops any further
 * updates.
 */
package id.co.cynolin.admin;

import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeResourceBookScreen implements NativeFeatureScreen {
    private JSONObject book;
    private boolean busy;
    private boolean closed;
    /**
     * Raised on every state reset and on close; read compares it to discard results that were
     * started before the reset.
     */
    private long generation;
    private boolean loaded;
    private boolean qa;
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private String site = "";
    private String project = "";
    private String identity = "";
    private String error = "";
    /**
     * The canonical scope JSON seen on the last render; empty means none has been recorded yet.
     */
    private String authority = "";

    /**
     * Captures everything a loaded book depends on, so a result is applied only if this string is
     * unchanged when it arrives.
     */
    private String binding(NativeFeatureHost host) {
        return host.accountId() + "|" + host.office().savedOrigin() + "|" + host.site()
                + "|" + project + "|" + qa;
    }

    @Override
    public void render(NativeFeatureHost host, LinearLayout column, String projectId) {
        // A new site or a new account and origin pair clears everything, including the QA choice.
        String nextIdentity = host.accountId() + "|" + host.office().savedOrigin();
        if (!site.equals(host.site()) || !identity.equals(nextIdentity)) {
            site = host.site();
            identity = nextIdentity;
            project = host.projectId();
            book = null;
            error = "";
            loaded = false;
            qa = false;
            generation++;
        }
        NativeFeatureUi ui = new NativeFeatureUi(host, column);
        ui.title("Persediaan tim", NativeSites.label(host.store(), site));
        ui.note("Saldo ini berasal dari catatan yang sudah diterima server.");
        // A project from the host takes priority; otherwise a picker lists only this site's
        // projects, with an empty first entry and index 0 used when the current project is not
        // listed.
        if (!host.projectId().isBlank()) {
            project = host.projectId();
        } else {
            JSONArray projects = host.office().projects();
            ArrayList<String> ids = new ArrayList<>(List.of(""));
            ArrayList<String> labels = new ArrayList<>(List.of("Pilih proyek"));
            for (int i = 0; i < projects.length(); i++) {
                JSONObject item = projects.optJSONObject(i);
                if (item != null && item.optString("site").equals(site)) {
                    ids.add(item.optString("id"));
                    labels.add(item.optString("title", item.optString("name", item.optString("id"))));
                }
            }
            ui.choiceIndex("Proyek persediaan", labels, Math.max(0, ids.indexOf(project)), index -> {
                String selectedProject = ids.get(index);
                if (!selectedProject.equals(project)) {
                    project = selectedProject;
                    book = null;
                    loaded = false;
                    error = "";
                    generation++;
                    host.refresh();
                }
            }).setEnabled(!busy);
        }
        try {
            if (!project.isBlank()) {
                NativeSharedReferences.Scope scope = NativeSharedReferences.scope(
                        host.store(), host.office(), site, project);
                NativeSharedReferences.requireRetainedAuthority(host.store(), scope);
                boolean selectedMode = NativeSharedReferences.selectedMode(host.store(), site, project);
                // QA mode follows the mode stored for this site and project, and a difference
                // drops the shown book.
                if (qa != selectedMode) {
                    qa = selectedMode;
                    book = null;
                    loaded = false;
                    generation++;
                }
                String nextAuthority = NativeOffice.canonical(scope.json());
                // On the first render the authority is only recorded; a later change drops the
                // book so a book from the old scope is not shown.
                if (!authority.isEmpty() && !authority.equals(nextAuthority)) {
                    book = null;
                    loaded = false;
                    generation++;
                }
                authority = nextAuthority;
            }
            if (!project.isBlank() && NativeSharedReferences.scope(host.store(), host.office(), site, project).localPreview()) {
                // The mode is saved first, and local state changes only if saving succeeds; a
                // failure is shown as an error.
                ui.check("Tampilkan buku data simulasi", qa, value -> {
                    if (value != qa) {
                        try {
                            NativeSharedReferences.selectMode(host.store(), host.office(), site, project, value);
                            qa = value;
                            book = null;
                            loaded = false;
                            error = "";
                            generation++;
                            host.refresh();
                        } catch (Exception caught) { ui.error(caught); }
                    }
                }).setEnabled(!busy);
            }
        } catch (Exception caught) {
            // Marking the screen loaded stops the automatic read below from retrying until
            // something resets the state.
            book = null;
            loaded = true;
            authority = "";
            generation++;
            error = caught.getMessage() == null ? "Periksa penempatan akun." : caught.getMessage();
        }
        // Each reset triggers one cached read from disk; the button below runs a network refresh.
        if (!loaded && !busy && !project.isBlank()) read(host, false);
        ui.button(busy ? "Memeriksa buku…" : "Perbarui buku persediaan", true, () -> read(host, true))
                .setEnabled(!busy && !project.isBlank());
        if (book != null) {
            ui.card(qa ? "Buku simulasi" : "Saldo di server", "Diperbarui " + book.optString("generatedAt")
                    + "\nTanggal buku " + book.optString("asOf") + " · " + book.optInt("sourceCount")
                    + " sumber diterima.", null);
            for (String key : List.of("stocks", "materialStocks")) {
                JSONArray rows = book.optJSONArray(key);
                ui.section(key.equals("stocks") ? "Barang, suku cadang & BBM" : "Material lapangan", "");
                if (rows.length() == 0) ui.text("Belum ada persediaan diterima pada buku ini.");
                // Display names come from local shared references, and any failure there only
                // leaves the cards with the stock id.
                Map<String, String> names = new HashMap<>();
                try {
                    JSONArray local = NativeSharedReferences.list(host.store(), host.office(), site, project,
                            key.equals("stocks") ? "stock" : "materialStock");
                    for (int i = 0; i < local.length(); i++) {
                        JSONObject item = local.optJSONObject(i);
                        names.put(item.optString("id"), item.optJSONObject("row").optJSONObject("body").optString("name"));
                    }
                } catch (Exception ignored) { /* buku tetap tampil tanpa nama tambahan */ }
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.optJSONObject(i);
                    // Unknown or incomplete balances are shown as unknown rather than zero.
                    boolean known = row.optBoolean("complete") && !row.isNull("balance");
                    String saldo = known ? row.opt("balance") + " " + row.optString("unit") : "Saldo belum diketahui";
                    ui.card(names.getOrDefault(row.optString("stockId"), "Persediaan " + row.optString("stockId")),
                            saldo + "\n" + (known ? "Buku sumber lengkap" : "Periksa stok awal dan sumber yang ditandai"), null);
                }
            }
        } else if (loaded && !busy && error.isBlank()) {
            ui.text("Belum ada buku server di perangkat. Perbarui saat jaringan tersedia.");
        }
        if (!error.isBlank()) ui.error(new IllegalStateException(error));
        ui.note("Catatan yang belum dikirim belum masuk saldo ini. Penerimaan dan pengeluaran diperiksa saat sinkron agar tidak dihitung dua kali.");
    }

    /**
     * Copies site, project, QA mode, binding and generation on the UI thread, so the worker and
     * the later comparison use the values from the moment of the request.
     */
    private void read(NativeFeatureHost host, boolean reload) {
        if (busy || closed || project.isBlank()) return;
        busy = true;
        error = "";
        String selectedSite = site;
        String selectedProject = project;
        String generationBinding = binding(host);
        boolean selectedQa = qa;
        long expectedGeneration = generation;
        NativeStore store = host.store();
        NativeOffice office = host.office();
        work.execute(() -> {
            JSONObject next = null;
            String message = "";
            try {
                // The button passes reload true, which fetches from the server; the automatic read
                // uses the saved copy.
                next = reload ? NativeResourceBook.refresh(store, office, selectedSite, selectedProject, selectedQa)
                        : NativeResourceBook.cached(store, office, selectedSite, selectedProject, selectedQa);
            } catch (Exception caught) {
                message = caught.getMessage() == null ? "Buku belum dapat diperbarui. Catatan dan antrean tetap ada." : caught.getMessage();
            }
            JSONObject loadedBook = next;
            String loadError = message;
            // The result is applied on the UI thread, and nothing happens once the screen is
            // closed or the activity is finishing or destroyed.
            host.activity().runOnUiThread(() -> {
                if (closed || host.activity().isFinishing() || host.activity().isDestroyed()) return;
                busy = false;
                // A stale result is dropped but busy is still cleared, and the re-render may start
                // a fresh read.
                if (expectedGeneration != generation || !generationBinding.equals(binding(host))) {
                    host.refresh();
                    return;
                }
                loaded = true;
                book = loadedBook;
                error = loadError;
                host.refresh();
            });
        });
    }

    @Override
    public void close() {
        // Setting closed makes read return early and makes any result that is still posted be
        // ignored; shutdownNow interrupts a running read.
        closed = true;
        generation++;
        book = null;
        work.shutdownNow();
    }
}
