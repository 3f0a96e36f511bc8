/*
 * Builds an inventory search screen over the site's saved stock items, leaving out items that
 * NativeSparepartDeletion marks hidden, and ranks them by the typed query through
 * NativeSearch.rank. An optional on-device model runs on one background thread. It embeds the
 * query and each eligible item, then hands cosine scores back to the ranking, but only while the
 * query and catalog scope still match. A generation counter acts as a ticket: a new query, a
 * catalog change, cancel() or close() bumps it, so stale background updates are dropped when
 * posted to the UI thread. Once close() has run, render and neural return early.
 */
package id.co.cynolin.admin;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Inventory search; optional semantic ranking runs on-device. */
final class NativeSearchScreen implements NativeFeatureScreen {
  private NativeMiniLm model;
  private NativeFeatureHost host;
  private TextView status;
  private LinearLayout results;
  private Button aiButton;
  /**
   * catalogScope fingerprints the current catalog; semanticQuery and semanticScope record which
   * normalized query and catalog the semantic scores were computed for.
   */
  private String query = "", catalogScope = "", semanticQuery = "", semanticScope = "";
  private JSONArray catalog = new JSONArray();
  private volatile boolean closed;
  private volatile boolean loading;
  private volatile boolean modelReady;
  /**
   * These flags and the generation counter are read by the worker thread; any bump of generation
   * invalidates every ticket already handed out.
   */
  private volatile long generation;
  /**
   * Names the run that owns the loading flag, so a stale run finishing late does not clear loading
   * for a newer run.
   */
  private long loadingTicket;
  /**
   * A single thread serializes model loading, inference and model closing.
   */
  private final java.util.concurrent.ExecutorService work =
      java.util.concurrent.Executors.newSingleThreadExecutor();
  /**
   * Maps item id to cosine score; it stays empty until a run completes on the UI thread.
   */
  private Map<String, Double> semantic = Map.of();

  /**
   * Sorts by id before fingerprinting, so items with ids b,a and a,b give the same scope; the site
   * is included so identical catalogs on two sites differ.
   */
  static String scope(String site, JSONArray catalog) {
    ArrayList<JSONObject> values = new ArrayList<>();
    for (int i = 0; i < catalog.length(); i++) values.add(catalog.optJSONObject(i));
    values.sort(java.util.Comparator.comparing(value -> value.optString("id")));
    JSONArray stable = new JSONArray();
    for (JSONObject value : values) stable.put(value);
    return NativeJson.fingerprint(NativeField.j("site", site, "catalog", stable));
  }

  @Override public void render(NativeFeatureHost host, LinearLayout container, String context) {
    this.host = host;
    if (closed) return;
    // The model is created once per screen and reused across renders.
    if (model == null) model = new NativeMiniLm(host.activity());
    JSONArray active = new JSONArray();
    JSONArray all = host.store().list("stock", host.site(), "logistics");
    for (int i = 0; i < all.length(); i++) {
      JSONObject item = all.optJSONObject(i);
      if (item.optString("status").equals("saved")
          && !NativeSparepartDeletion.hidden(host.store(), host.site(), item.optString("id")))
        active.put(item);
    }
    String nextScope = scope(host.site(), active);
    // A changed catalog cancels any run and drops old scores, since those ids and scores belong to
    // a different item set.
    if (!nextScope.equals(catalogScope)) {
      cancel();
      semantic = Map.of();
      semanticQuery = "";
      semanticScope = "";
      catalogScope = nextScope;
    }
    catalog = active;
    NativeFeatureUi ui = new NativeFeatureUi(host, container);
    ui.title("Cari barang", NativeSites.label(host.store(), host.site()) + " · " + catalog.length() + " barang terdaftar");
    // Every edit cancels any running comparison, because its scores belong to the previous text.
    ui.input("Cari nama atau kode barang", query, false, value -> {
      query = value;
      cancel();
      show();
      idleStatus();
    }, NativeFieldHelp.Need.OPTIONAL);
    // A render during a run keeps showing the in-progress text.
    status = ui.text(loading
        ? "Memeriksa barang serupa…"
        : idleText());
    status.setTextSize(14);
    status.setTextColor(0xffd0deeb);
    aiButton = ui.button(modelReady
            ? "Cari barang serupa (offline)"
            : "Aktifkan pencarian tambahan", false,
        this::neural);
    results = new LinearLayout(host.activity());
    results.setOrientation(LinearLayout.VERTICAL);
    ui.add(results, 12);
    show();
  }

  private String idleText() {
    return modelReady
        ? "Pencarian tambahan AI siap di perangkat. Periksa kecocokan barang sebelum memilih."
        : "Ketik nama atau kode. Pencarian tambahan AI dapat diaktifkan bila perlu.";
  }

  private void idleStatus() {
    if (status != null && status.isAttachedToWindow()) status.setText(idleText());
    if (aiButton != null) aiButton.setText(modelReady
        ? "Cari barang serupa (offline)"
        : "Aktifkan pencarian tambahan");
  }

  private void cancel() {
    generation++;
    loadingTicket = 0;
    loading = false;
  }

  private boolean current(long ticket, String scope) {
    return !closed && ticket == generation && scope.equals(catalogScope);
  }

  private void show() {
    if (results == null || closed) return;
    results.removeAllViews();
    NativeFeatureUi ui = new NativeFeatureUi(host, results);
    // Queries with fewer than two non-space characters show only a hint.
    if (query.trim().length() < 2) {
      ui.note("Ketik sedikitnya dua huruf, lalu cocokkan nama, kode dan foto barang.");
      return;
    }
    // Semantic scores are passed only if they were computed for this normalized query and this
    // catalog; otherwise ranking gets an empty map.
    List<NativeSearch.Result> found = NativeSearch.rank(catalog, query,
        NativeSearch.normalize(query).equals(semanticQuery) && catalogScope.equals(semanticScope)
            ? semantic : Map.of());
    if (found.isEmpty()) ui.text("Belum ada barang yang sesuai. Periksa nama atau kode.");
    JSONArray versions = new JSONArray();
    Map<String, String> reasons = new HashMap<>();
    for (NativeSearch.Result result : found) {
      JSONObject item = result.stock();
      versions.put(item);
      reasons.put(item.optString("id"), String.join(" · ", result.reasons()));
    }
    if (versions.length() > 0)
      NativeStockCards.render(host.activity(), host.store(), versions, results,
          item -> host.open("detail:" + item.optString("id")),
          item -> reasons.getOrDefault(item.optString("id"), ""));
  }

  /**
   * Only one run at a time is allowed; the query, scope, catalog, model and host are captured
   * first, so later UI edits do not change what the worker sees.
   */
  private void neural() {
    if (loading || closed) return;
    loading = true;
    long ticket = ++generation;
    loadingTicket = ticket;
    String typed = query, scope = catalogScope;
    JSONArray candidates = catalog;
    NativeMiniLm inference = model;
    NativeFeatureHost activeHost = host;
    status.setText(modelReady
        ? "Membandingkan seluruh kandidat yang sesuai kode…"
        : "Memuat model AI dari APK. Tidak mengirim nama barang ke luar perangkat…");
    work.execute(() -> {
      try {
        // load() is called on every run, and modelReady is set even when the ticket has gone
        // stale, so later renders label the button as ready.
        inference.load();
        modelReady = true;
        if (!current(ticket, scope)) return;
        // A blank query only loads the model and reports that it is ready.
        if (typed.isBlank()) {
          post(activeHost, ticket, scope, () -> status.setText(
              "AI offline siap. Ketik nama barang lalu pilih Cari dengan AI."));
          return;
        }
        float[] phrase = inference.embed(typed);
        Map<String, Double> scores = new HashMap<>();
        int checked = 0;
        for (int i = 0; i < candidates.length(); i++) {
          // The ticket is checked before each item, so a cancel stops the loop between embeddings;
          // a thread interrupt also ends it.
          if (!current(ticket, scope) || Thread.currentThread().isInterrupted()) return;
          JSONObject item = candidates.optJSONObject(i);
          // Only items that NativeSearch.eligible accepts for the typed text are embedded, and
          // only they are counted in the progress text.
          if (!NativeSearch.eligible(typed, item)) continue;
          float[] value = inference.embed(NativeSearch.semanticText(item));
          if (!current(ticket, scope)) return;
          scores.put(item.optString("id"), NativeMiniLm.cosine(phrase, value));
          checked++;
          int count = checked;
          post(activeHost, ticket, scope, () -> status.setText(
              "Memeriksa " + count + " kandidat di perangkat…"));
        }
        // Scores are committed on the UI thread, where show() reads them, together with the query
        // and scope they belong to.
        post(activeHost, ticket, scope, () -> {
          semantic = Map.copyOf(scores);
          semanticQuery = NativeSearch.normalize(typed);
          semanticScope = scope;
          status.setText("AI offline selesai. Periksa kode, ukuran dan kecocokan barang sebelum memilih.");
          show();
        });
      } catch (Throwable failure) {
        post(activeHost, ticket, scope, () ->
            status.setText("AI lokal belum tersedia. Pencarian nama dan kode tetap bisa dipakai."));
      } finally {
        // Runs for every outcome but clears loading only if this run still owns loadingTicket;
        // cancel() already reset it for stale runs.
        activeHost.activity().runOnUiThread(() -> {
          if (loadingTicket == ticket) { loading = false; loadingTicket = 0; if (aiButton != null) aiButton.setText(modelReady ? "Cari dengan AI offline" : "Aktifkan AI offline"); }
        });
      }
    });
  }

  /**
   * Drops the update when the run is stale, the screen is closed, or the status view is no longer
   * attached.
   */
  private void post(NativeFeatureHost activeHost, long ticket, String scope, Runnable work) {
    activeHost.activity().runOnUiThread(() -> {
      if (current(ticket, scope) && status != null && status.isAttachedToWindow()) work.run();
    });
  }

  /**
   * Cancels any running comparison and returns false without calling proceed.
   */
  @Override public boolean beforeLeave(Runnable proceed) { cancel(); return false; }
  /**
   * Only the query is saved; the catalog and scores are rebuilt on the next render.
   */
  @Override public void saveState(Bundle out) { out.putString("nativeSearchQuery", query); }
  @Override public void restoreState(Bundle in) { if (in != null) query = in.getString("nativeSearchQuery", ""); }

  /**
   * A second call does nothing. Model close is queued behind any task already on the worker
   * thread, and shutdown lets queued tasks finish while refusing new ones.
   */
  @Override public void close() {
    if (closed) return;
    closed = true;
    cancel();
    modelReady = false;
    NativeMiniLm inference = model;
    work.execute(() -> { if (inference != null) inference.close(); });
    work.shutdown();
  }
}
