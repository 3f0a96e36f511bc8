/*
 * Lets the user pick a project and a source job kind, fetch server-accepted metadata for them on a
 * background thread, and download one chosen entry so it is listed locally. render rebuilds the
 * whole screen from the instance fields on every host.refresh(), and it resets those fields when
 * the site, account or saved origin changes. read and download capture a generation number and a
 * binding string before queuing work. When the result comes back on the UI thread, it is dropped
 * if either value has moved on. Changes of project, kind, authority or mode bump the generation,
 * and close stops the executor and marks the screen closed.
 */
package id.co.cynolin.admin;

import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads Operational-accepted metadata and downloads only the selected source copy. */
final class NativeOperationalScreen implements NativeFeatureScreen {
  /**
   * A single worker runs fetch and download jobs one after another, and the busy flag keeps the UI
   * from starting a second one while one is in flight.
   */
  private final ExecutorService work = Executors.newSingleThreadExecutor();
  private String site = "";
  private String project = "";
  private String account = "";
  private String origin = "";
  private String kind = "";
  private String authority = "";
  private JSONArray metadata = new JSONArray();
  private String error = "";
  private boolean busy;
  /**
   * close() sets this flag; it is checked before work starts and again when a result returns, so
   * callbacks that arrive after shutdown do nothing.
   */
  private boolean closed;
  /**
   * Bumped whenever state that a pending request depends on is reset; a result is applied only if
   * the value captured at request time still matches.
   */
  private long generation;

  /**
   * Built from account, saved origin, site, project and kind. A request captured as "a|o|s|p1|k"
   * is discarded if the user has since switched to project p2.
   */
  private String binding(NativeFeatureHost host) {
    return host.accountId() + '|' + host.office().savedOrigin() + '|' + host.site() + '|' + project
        + '|' + kind;
  }

  @Override public void render(NativeFeatureHost host, LinearLayout body, String today) {
    // A different site, account or origin invalidates everything, and the project is taken afresh
    // from the host instead of being kept.
    if (!site.equals(host.site())
        || !account.equals(host.accountId())
        || !origin.equals(host.office().savedOrigin())) {
      site = host.site();
      account = host.accountId();
      origin = host.office().savedOrigin();
      project = host.projectId();
      kind = "";
      metadata = new JSONArray();
      error = "";
      generation++;
    }
    NativeFeatureUi ui = new NativeFeatureUi(host, body);
    ui.title("Pekerjaan dari tim", NativeSites.label(host.store(), site));
    ui.note("Pilih pekerjaan yang diterima server untuk melanjutkan tugas dari petugas lain.");
    if (!project.isBlank()) {
      try {
        NativeSharedReferences.Scope scope = NativeSharedReferences.scope(
            host.store(), host.office(), site, project);
        // Any exception from resolving the scope or checking authority lands in the catch below,
        // which clears metadata and authority and keeps the message for display.
        NativeSharedReferences.requireRetainedAuthority(host.store(), scope);
        String nextAuthority = NativeOffice.canonical(scope.json()) + '|'
            + NativeSharedReferences.selectedMode(host.store(), site, project);
        // Authority is the canonical scope JSON joined with the selected mode. When it differs
        // from the previous render's value, fetched metadata is dropped. An empty authority, as on
        // first render or after an error, causes no reset.
        if (!authority.isEmpty() && !authority.equals(nextAuthority)) {
          metadata = new JSONArray();
          generation++;
        }
        authority = nextAuthority;
        // The mode toggle is offered only for local-preview scopes; changing it clears metadata
        // and re-renders.
        if (scope.localPreview()) {
          ui.check("Data simulasi (server uji)",
              NativeSharedReferences.selectedMode(host.store(), site, project), value -> {
            try {
              NativeSharedReferences.selectMode(host.store(), host.office(), site, project, value);
              metadata = new JSONArray();
              generation++;
              host.refresh();
            } catch (Exception exception) {
              ui.error(exception);
            }
          }).setEnabled(!busy);
        }
      } catch (Exception exception) {
        metadata = new JSONArray();
        authority = "";
        generation++;
        error = exception.getMessage() == null
            ? "Akses sumber perlu diperiksa kembali." : exception.getMessage();
      }
    }
    List<String> kinds = NativeOperationalSources.kindsFor(host.jobDesk(), host.manager());
    if (kinds.isEmpty()) {
      ui.text("Jabatan ini tidak memerlukan sumber pekerjaan dari petugas lain.");
      return;
    }
    // A kind not allowed for this job desk falls back to the first allowed kind. This includes the
    // empty kind left by a context reset.
    if (!kinds.contains(kind)) {
      kind = kinds.get(0);
      metadata = new JSONArray();
      generation++;
    }
    // A project supplied by the host wins. Otherwise a picker lists projects whose "site" matches,
    // led by an empty id so that no project is a selectable state.
    if (!host.projectId().isBlank()) {
      project = host.projectId();
    } else {
      JSONArray projects = host.office().projects();
      ArrayList<String> ids = new ArrayList<>(java.util.List.of(""));
      ArrayList<String> labels = new ArrayList<>(java.util.List.of("Pilih proyek"));
      for (int index = 0; index < projects.length(); index++) {
        JSONObject item = projects.optJSONObject(index);
        if (item != null && item.optString("site").equals(site)) {
          ids.add(item.optString("id"));
          labels.add(item.optString("title", item.optString("name", item.optString("id"))));
        }
      }
      // indexOf returns -1 for a project no longer listed, and Math.max maps that to 0, the "Pilih
      // proyek" placeholder.
      ui.choiceIndex("Proyek pekerjaan", labels, Math.max(0, ids.indexOf(project)), index -> {
        String nextProject = ids.get(index);
        if (!nextProject.equals(project)) {
          project = nextProject;
          metadata = new JSONArray();
          error = "";
          generation++;
          host.refresh();
        }
      }).setEnabled(!busy);
    }
    ArrayList<String> labels = new ArrayList<>();
    for (String item : kinds) labels.add(NativeOperationalSources.label(item));
    ui.choiceIndex("Jenis pekerjaan sumber", labels, kinds.indexOf(kind), index -> {
      String nextKind = kinds.get(index);
      if (!nextKind.equals(kind)) {
        kind = nextKind;
        metadata = new JSONArray();
        error = "";
        generation++;
        host.refresh();
      }
    }).setEnabled(!busy);
    // Searching needs a chosen project and no request in flight.
    ui.button(busy ? "Memeriksa pekerjaan…" : "Cari pekerjaan di server",
        true, () -> read(host)).setEnabled(!busy && !project.isBlank());
    // Lists entries already stored by download; a failure here is shown only when a project is
    // selected.
    try {
      JSONArray cached = NativeOperationalSources.list(host.store(), host.office(), site, project, kind);
      if (cached.length() > 0) {
        ui.section("Siap dipakai", "Tersedia juga saat offline");
        for (int index = 0; index < cached.length(); index++) {
          JSONObject entry = cached.optJSONObject(index);
          JSONObject item = entry.optJSONObject("record").optJSONObject("body");
          ui.card(item.optString("reference", item.optString("description",
              item.optString("unitCode", NativeOperationalSources.label(kind)))),
              item.optString("person", "Petugas sumber") + " · "
                  + entry.optJSONObject("provenance").optString("date") + "\nVersi "
                  + entry.optInt("revision") + " · foto asli sumber tersimpan sebagai acuan.",
              null);
        }
      }
    } catch (Exception exception) {
      if (!project.isBlank()) {
        ui.text(exception.getMessage() == null ? "Salinan sumber belum dapat dibuka."
            : exception.getMessage());
      }
    }
    // Label falls back from the summary's reference to unitCode, then description, then the kind
    // label. Tapping is disabled while a request runs.
    if (metadata.length() > 0) {
      ui.section("Pilih pekerjaan", "Ketuk untuk menyimpan acuannya di perangkat.");
      for (int index = 0; index < metadata.length(); index++) {
        JSONObject item = metadata.optJSONObject(index);
        JSONObject provenance = item.optJSONObject("provenance");
        JSONObject record = item.optJSONObject("summary");
        String label = NativeOperationalSources.label(kind);
        if (record != null) {
          label = record.optString("reference",
              record.optString("unitCode", record.optString("description", label)));
        }
        // The accepting user's displayName is the default, and a summary "person" overrides it.
        String person = provenance.optJSONObject("acceptedBy").optString("displayName");
        if (record != null) {
          person = record.optString("person", person);
        }
        ui.card(label + " · " + provenance.optString("date"),
            person + " · versi " + item.optInt("revision")
                + (record == null ? "" : "\n" + record.optString("description")),
            busy ? null : () -> download(host, item));
      }
    } else if (!busy) {
      ui.text("Cari dan pilih pekerjaan yang diperlukan. Acuannya tersedia pada formulir yang sesuai.");
    }
    if (!error.isBlank()) {
      ui.error(new IllegalStateException(error));
    }
    ui.note("Catatan dan foto asal tetap tersimpan. Tindak lanjut memakai nama akun Anda.");
    ui.button("Perbarui rencana & identitas unit", false, () -> host.open("references:home"))
        .setEnabled(!busy);
  }

  /**
   * Snapshots site, project, kind, binding and generation on the UI thread so the worker never
   * reads fields that later renders may change. The trailing host.refresh() shows the busy state
   * at once.
   */
  private void read(NativeFeatureHost host) {
    if (busy || closed || project.isBlank()) return;
    busy = true;
    error = "";
    String readSite = site;
    String readProject = project;
    String readKind = kind;
    String readBinding = binding(host);
    long readGeneration = generation;
    NativeStore store = host.store();
    NativeOffice office = host.office();
    work.execute(() -> {
      JSONArray value = null;
      String problem = "";
      try {
        value = NativeOperationalSources.fetchMetadata(store, office, readSite, readProject,
            readKind, NativeRules.today());
      } catch (Exception exception) {
        problem = exception.getMessage() == null
            ? "Pekerjaan belum dapat dibaca. Catatan perangkat tetap ada." : exception.getMessage();
      }
      JSONArray result = value;
      String message = problem;
      // On the UI thread, stale results only clear busy and re-render.
      host.activity().runOnUiThread(() -> {
        if (closed || host.activity().isFinishing() || host.activity().isDestroyed()) return;
        busy = false;
        if (readGeneration != generation || !readBinding.equals(binding(host))) {
          host.refresh();
          return;
        }
        // A null result means the fetch failed and its message becomes the error. An empty array
        // instead sets the "none accepted yet" message, so the user always sees why no cards
        // appear.
        metadata = result == null ? new JSONArray() : result;
        error = message;
        if (result != null && result.length() == 0) {
          error = "Belum ada pekerjaan diterima untuk jenis dan proyek ini.";
        }
        host.refresh();
      });
    });
    host.refresh();
  }

  /**
   * Same capture-and-check pattern as read, but the reference is copied first so the worker uses a
   * snapshot of the tapped item.
   */
  private void download(NativeFeatureHost host, JSONObject reference) {
    if (busy || closed) return;
    busy = true;
    error = "";
    String downloadSite = site;
    String downloadProject = project;
    String downloadBinding = binding(host);
    long downloadGeneration = generation;
    NativeStore store = host.store();
    NativeOffice office = host.office();
    JSONObject source = NativeJson.copy(reference);
    work.execute(() -> {
      String message = "";
      try {
        NativeOperationalSources.download(store, office, downloadSite,
            downloadProject, source);
      } catch (Exception exception) {
        message = exception.getMessage() == null
            ? "Sumber belum dapat disimpan. Salinan lama tetap ada." : exception.getMessage();
      }
      String result = message;
      host.activity().runOnUiThread(() -> {
        if (closed || host.activity().isFinishing() || host.activity().isDestroyed()) return;
        busy = false;
        if (downloadGeneration != generation || !downloadBinding.equals(binding(host))) {
          host.refresh();
          return;
        }
        // An empty message means success: a confirmation is shown and the error line is cleared.
        error = result;
        if (result.isBlank()) {
          host.message("Sumber dan foto siap dipakai pada laporan tindak lanjut.");
        }
        host.refresh();
      });
    });
    host.refresh();
  }

  /**
   * closed is set first so any callback already queued returns early; shutdownNow then stops
   * queued and running work.
   */
  @Override public void close() {
    closed = true;
    generation++;
    metadata = new JSONArray();
    work.shutdownNow();
  }
}
