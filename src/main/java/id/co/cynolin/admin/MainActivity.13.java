package id.co.cynolin.admin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

// This file shows one part of the MainActivity class: the screens for saving records,
// the migration and update pages, and the map and route editing flow. Members used here
// but declared elsewhere in the class:
//   private final ExecutorService files
//   private final NativeFeatureHost featureHost
//   private int dp(float f)
//   private String siteLabel()
//   private TextView text(String s, int i, boolean z)
//   private void add(View view, int i)
//   private void heading(String s, String s1)
//   private Button button(String s, boolean z, Runnable runnable)
//   private void card(String s, String s1, Runnable runnable)
//   private void message(String s)
//   private void hideKeyboard()
//   private void notifyAssistantNative84(String s, String s1)
//   private boolean mayWriteAssistantForm84()
//   private void go(String s)
//   private void section(String s)
//   private void guard(Runnable runnable)
//   private void render()
//   private JSONObject scoped(String s)
//   private String reasonValue()
//   private View createField(NativeModules.Field field, String s)
//   private JSONObject collect()
//   private void chooseDesktopExport()
//   private String safe(Exception e)
public final class MainActivity extends Activity {

  private NativeAccountScreen accountScreen;
  private LinearLayout body;
  private NativeStore store;
  private NativeUpdates updates;
  private String draftMapId = "";
  private String draftMapName = "";
  private JSONArray draftMapPoints = new JSONArray();
  private boolean drawingRoute;
  private TextView routeStatus;
  private volatile boolean openingPdf;
  private boolean editingSaved;
  private int editingRevision;
  private int editingWorkingRevision;
  private NativeModules.Module editingModule;
  private TextView formError;
  private EditText correctionReason;
  private final NativeRules.Navigation nav = new NativeRules.Navigation("work:fields");
  private final NativeFieldTasks fieldTasks = new NativeFieldTasks(files);
  private String scopedAccountId = "";
  private String assistantFormAppliedRoute84 = "";
  private final NativeBackupScreen backupScreen = new NativeBackupScreen();
  private String jobDesk = "";
  private String site = "SAA";
  private String editingId = "";
  private String editingKind = "";
  private NativeMapView mapView;
  private Bitmap pdfBitmap;
  private String initialForm = "";
  private String lastSavedId = "";
  private volatile boolean saving;
  private final LinkedHashMap<String, View> fields = new LinkedHashMap<>();
  private String initialReason = "";
  private String mapPickerRoute = "";
  private String mapPickerSite = "";
  private String mapPickerAccount = "";
  private String mapPickerJob = "";
  private String editingDepartment = "";
  private String editingSite = "";
  private String editingWorkJob = "";
  private String editingAccount = "";
  private boolean assistantNativeSaveInFlight84;

  private void save(boolean draft, Runnable done) {
    if (!mayWriteAssistantForm84()) {
      return;
    }
    // The route and the assistant flag are read before validation. A save only counts as an
    // assistant save when the current route is the one the assistant form was applied to, and
    // never for a draft of an already saved record.
    String assistantRoute = nav.current();
    boolean assistantNative = !(editingSaved && draft)
      && assistantRoute.equals(assistantFormAppliedRoute84);
    if (saving) return;
    JSONObject form = collect();
    NativeModules.Module source = editingModule;
    if (formError != null) formError.setVisibility(android.view.View.GONE);
    for (View field : fields.values()) if (field instanceof EditText) ((EditText) field).setError(null);
    // Kolom yang diberi tanda bila pemeriksaan isian gagal.
    View anchor = null;
    try {
      // Site, job and account must still match those captured when the record was opened.
      // Otherwise nothing is written.
      if (!editingSite.equals(site) || !editingWorkJob.equals(jobDesk)
          || !editingAccount.equals(accountScreen.accountId())) {
        throw new IllegalStateException("Lokasi, tugas atau akun sudah berubah. Buka kembali catatan sebelum menyimpan.");
      }
      // Catatan yang sedang diubah harus masih terlihat di lokasi ini.
      if (editingKind.equals("unit") && !editingId.isBlank()) {
        NativeUnitDeletion.requireVisible(store, site, editingId);
      }
      if (editingKind.equals("stock") && !editingId.isBlank()) {
        NativeSparepartDeletion.requireVisible(store, site, editingId);
      }
      if (editingKind.equals("fuel") && !editingId.isBlank()) {
        NativeFuelDeletion.requireVisible(store, site, editingId);
      }
      // Catatan baru hanya boleh merujuk data yang masih terlihat di lokasi ini.
      if (!draft && !editingSaved && editingKind.equals("movement")
          && !form.optString("sourceActivityId").isBlank()) {
        NativeFuelDeletion.requireVisible(
          store,
          site,
          form.optString("sourceActivityId")
        );
      }
      if (!draft && !editingSaved && editingKind.equals("movement")
          && !form.optString("stockId").isBlank()) {
        NativeSparepartDeletion.requireVisible(
          store,
          site,
          form.optString("stockId")
        );
      }
      if (!draft && !editingSaved && NativeModules.unitWork(editingKind)
          && !form.optString("unitId").isBlank()) {
        NativeUnitDeletion.requireVisible(
          store,
          site,
          form.optString("unitId")
        );
      }
      // Penanggung jawab selalu diambil dari akun terdaftar.
      if (form.has("person")) NativeJson.put(form, "person", accountScreen.person());
      if (form.has("completedBy") && !form.optString("completedBy").isBlank()) {
        NativeJson.put(form, "completedBy", accountScreen.person());
      }
      // Catatan baru memakai tugas yang dibuka; catatan lama mempertahankan jobdesk aslinya.
      if (editingId.isEmpty()) NativeJson.put(form, "jobDesk", editingWorkJob);
      else {
        JSONObject original = scoped(editingId).optJSONObject("body");
        if (original.has("jobDesk")) {
          NativeJson.put(form, "jobDesk", original.optString("jobDesk"));
        } else {
          form.remove("jobDesk");
        }
      }
      // The anchor follows each field before it is checked, so an exception thrown here puts the
      // error and focus on that field. Values are cleaned and written back even for drafts. Only
      // required-field checks are skipped for drafts.
      for (NativeModules.Field field : source.fields()) {
        anchor = fields.get(field.key());
        String value = NativeRules.clean(form.optString(field.key()));
        form.put(field.key(), value);
        if (!draft && field.required()) NativeRules.require(value, field.label());
        // Blank values skip date checks. A "future-date" only has to be a valid date, while a
        // "date" also must not be later than today.
        if (!value.isEmpty() && Set.of("date", "future-date").contains(field.type())
            && (!NativeRules.validDate(value)
                || (field.type().equals("date")
                    && LocalDate.parse(value).isAfter(LocalDate.parse(NativeRules.today()))))) {
          throw new IllegalArgumentException("Periksa tanggal yang diisi.");
        }
        if (!value.isEmpty() && field.type().equals("choice")
            && !field.choices().contains(value)) {
          throw new IllegalArgumentException("Periksa " + field.label() + ".");
        }
        if (!value.isEmpty() && field.type().equals("number")) NativeRules.quantity(value);
      }
      if (editingSaved && !draft) {
        anchor = correctionReason;
        NativeRules.require(reasonValue(), "Alasan perubahan");
      }
      // From here on, errors are not tied to one field and go to the general message.
      anchor = null;
      // Stok baru harus memakai kategori dan satuan yang dikenal.
      if (!draft && !editingSaved && editingKind.equals("stock")
          && (!NativeInventory.CATEGORIES.contains(form.optString("category"))
              || !Set.of("liter", "pcs", "set", "kg").contains(form.optString("unit")))) {
        throw new IllegalArgumentException("Barang ini memakai format lama yang belum bisa dikirim. Untuk material timbunan, gunakan Material lapangan; isian lama tetap ada.");
      }
      if (!draft && editingKind.equals("stock")
          && form.optString("category").equals("BBM")
          && !form.optString("unit").equals("liter")) {
        throw new IllegalArgumentException("BBM memakai satuan liter.");
      }
      if (NativeModules.unitWork(editingKind)) {
        form = NativeWork.prepare(
          store,
          editingKind,
          site,
          form,
          editingId.isEmpty() ? null : store.get(editingId),
          draft
        );
      }
      if (editingKind.equals("movement")) {
        form = NativeStock.prepare(
          store,
          site,
          editingId,
          form,
          editingId.isEmpty() ? null : store.get(editingId),
          draft
        );
      }
      // Example labels: unit work gives "unitCode · module title", a movement gives "action ·
      // stockName", a unit uses code, stock uses name, and anything else uses title. The label is
      // built after prepare because prepare can replace the form.
      String label = NativeModules.unitWork(editingKind)
        ? form.optString("unitCode") + " · " + source.title()
        : editingKind.equals("movement")
            ? NativeStock.actionLabel(form.optString("movementKind"))
              + " · " + form.optString("stockName")
            : form.optString(editingKind.equals("unit") ? "code"
        : editingKind.equals("stock") ? "name" : "title");
      // The saving flag is set only after every check has passed. It is cleared before done runs
      // and in the catch block, so a failed check never leaves saving stuck.
      saving = true;
      // A saved record plus a final save makes a correction that needs a reason. A saved record
      // plus a draft updates its working copy. Anything else is a new save or a draft.
      if (editingSaved && !draft) {
        lastSavedId = store.correct(
          editingId,
          editingRevision,
          editingKind,
          site,
          editingDepartment,
          label,
          form,
          reasonValue(),
          editingWorkingRevision
        );
      } else if (editingSaved) {
        store.saveWorkingCopy(
          editingId,
          editingRevision,
          editingWorkingRevision,
          form,
          reasonValue()
        );
        lastSavedId = editingId;
      } else {
        if (editingKind.equals("stock") && form.has("assistantOpeningQuantity91")) {
          lastSavedId = NativeAssistantOpeningStock91.save(
            store,
            editingId,
            editingRevision,
            site,
            editingDepartment,
            label,
            form,
            draft,
            featureHost.person()
          );
        } else {
          lastSavedId = store.save(
            editingId,
            editingRevision,
            editingKind,
            site,
            editingDepartment,
            label,
            form,
            draft
          );
        }
      }
      // Simpan hanya nama penanggung jawab, bukan keluhan atau catatan operasional.
      if (!draft && !form.optString("person").isEmpty()) {
        getPreferences(MODE_PRIVATE).edit()
          .putString("last_person", form.optString("person")).apply();
      }
      // Resets the baseline to exactly what was just stored.
      initialForm = form.toString();
      initialReason = reasonValue();
      hideKeyboard();
      message(draft ? "Disimpan sementara. Bisa dilanjutkan nanti."
        : "Catatan berhasil disimpan.");
      saving = false;
      // The in-flight flag is true only while done and the assistant notification run. The finally
      // block clears it even if either throws.
      assistantNativeSaveInFlight84 = assistantNative;
      try {
        done.run();
        if (assistantNative) notifyAssistantNative84(
          assistantRoute,
          "detail:" + lastSavedId
        );
      } finally {
        assistantNativeSaveInFlight84 = false;
      }
      return;
    } catch (Exception e) {
      saving = false;
      if (formError != null) {
        formError.setText("Belum disimpan. " + safe(e));
        formError.setVisibility(android.view.View.VISIBLE);
      }
      // Focus goes to the failing field when there is one. Otherwise the error becomes a general
      // message.
      if (anchor instanceof EditText) {
        EditText error = (EditText) anchor;
        error.setError(safe(e));
        error.requestFocus();
      } else if (anchor != null) {
        anchor.requestFocus();
      } else {
        message(safe(e));
      }
      return;
    }
  }

  private void migration() {
    add(
      button("Cadangan & pemulihan", true, () -> go("backup:home")),
      12
    );
    add(button("Ekspor data pemeriksaan", false, this::chooseDesktopExport), 12);
    heading("Info aplikasi", "Versi 0.16.2. Beberapa fitur masih dikembangkan.");
    add(button("Periksa pembaruan", true, this::checkUpdates), 12);
    card("Yang sudah bisa dipakai", "Ringkasan seluruh jobdesk, ruang kerja PIC/Admin/Driver/Operator dan lainnya, edit catatan dengan riwayat, operasional HM/KM, BBM, alur perawatan, stok awal/penerimaan/pengeluaran, dokumen PDF, impor GeoPDF, digitasi jalur dan widget peta Beranda. Data disimpan di perangkat.", null);
    for (Map.Entry<String, String> item : new TreeMap<>(NativeModules.PENDING).entrySet()) {
      card(item.getKey() + " · belum diuji", item.getValue(), null);
    }
    add(text("Satu aplikasi Android native. Nama mengikuti akun terdaftar. "
      + "Lokasi dan tugas lapangan dapat dipilih pada Beranda. Kewenangan "
      + "pengelola tetap mengikuti akun yang disahkan. Catatan dapat "
      + "dilanjutkan offline.", 18, false), 18);
  }

  private void checkUpdates() {
    // On account pages, a true result from beforeLeave also blocks the check.
    if (saving || openingPdf || fieldTasks.busy()
        || backupScreen.busy() || backupScreen.ownsWork()
        || (nav.current().startsWith("account:")
          && accountScreen.beforeLeave(() -> { }))) {
      message("Tunggu proses pekerjaan selesai sebelum memeriksa pembaruan.");
      return;
    }
    if (updates == null) {
      // The updater is created once. Its condition reads live fields on every call, so it reflects
      // the state at that moment, not at creation. Updates are allowed only on the status page, or
      // on an account page whose beforeLeave returns false, and only while no work is running.
      updates = new NativeUpdates(this, () -> (nav.current().equals("status")
          || (nav.current().startsWith("account:")
            && !accountScreen.beforeLeave(() -> { })))
          && !saving
          && !openingPdf && !fieldTasks.busy()
          && !backupScreen.busy() && !backupScreen.ownsWork());
    }
    updates.check();
  }

  private void maps() {
    heading("Peta site " + siteLabel(), "GeoPDF dan jalur dipakai bersama oleh semua jobdesk pada site ini.");
    Button importMap = button(openingPdf ? "Membaca peta…" : "Impor GeoPDF", true, this::chooseMapImport);
    importMap.setEnabled(!openingPdf);
    add(importMap, 16);
    JSONArray maps = NativeMaps.list(store, site);
    // With no maps, only the hint card is shown.
    if (maps.length() == 0) {
      card("Belum ada peta", "Pilih GeoPDF asli dengan koordinat WGS84 / UTM. PDF biasa tetap bisa dibaca lewat Dokumen.", null);
    }
    for (int i = 0; i < maps.length(); i++) {
      JSONObject map = maps.optJSONObject(i);
      JSONObject source = map.optJSONObject("source");
      card(source.optString("fileName"),
        source.optString("crs") + " · "
          + NativeRouteEdits.visibleRoutes(store, map.optString("id")).length()
          + " jalur",
        () -> go("map:" + map.optString("id")));
    }
  }

  private void map(String id) throws Exception {
    JSONObject map = NativeMaps.get(store, site, id);
    if (map == null) {
      throw new IllegalArgumentException("Peta tidak ditemukan pada site ini.");
    }
    JSONObject source = map.getJSONObject("source");
    File pdf = NativeMaps.file(this, map);
    // The stored source id must equal "sha256:" plus the file's current hash. Nothing is rendered
    // from a file that does not match.
    if (!source.getString("id").equals("sha256:" + NativeGeoPdf.sha(pdf))) {
      throw new IOException("Berkas peta berubah atau rusak. "
        + "Impor kembali berkas asli.");
    }
    // Reopening the same map keeps the unsaved points and name. Opening another map discards them
    // and turns off drawing.
    if (!draftMapId.equals(id)) {
      clearMapDraft();
      draftMapId = id;
    }
    // pageIndex is zero-based: 0 is shown as "halaman 1".
    heading(source.optString("fileName"), source.optString("crs") + " · halaman " + (source.optInt("pageIndex") + 1));
    pdfBitmap = NativeMaps.render(pdf, source, 1800);
    JSONArray saved = NativeRouteEdits.visibleRoutes(store, id);
    // Taps add a point only while drawing, only inside the main map frame, and only up to 2,000
    // points.
    mapView = new NativeMapView(this, pdfBitmap, source, saved, draftMapPoints, true, ds -> {
      if (!drawingRoute) { message("Pilih Gambar jalur untuk mulai menandai titik."); return; }
      if (!NativeGeoPdf.inside(source, ds)) { message("Ketuk di dalam bingkai peta utama. Legenda dan inset tidak menjadi jalur."); return; }
      // The cap counts existing points, so the 2,000th point is still accepted.
      if (draftMapPoints.length() >= 2000) { message("Batas jalur 2.000 titik."); return; }
      draftMapPoints.put(NativeGeoPdf.numbers(ds)); updateRouteStatus(); mapView.invalidate();
    });
    mapView.usePdf(NativeMaps.file(store.context(), map));
    // -1 is MATCH_PARENT, and the map view is a fixed 400 dp tall.
    LinearLayout.LayoutParams pdfParams = new LinearLayout.LayoutParams(-1, dp(400));
    pdfParams.topMargin = dp(14);
    body.addView(mapView, pdfParams);
    LinearLayout zoom = new LinearLayout(this);
    // A width of 0 with weight 1 gives each zoom button half the row. Zooming by 1.5 and then by
    // 1/1.5 returns to the same scale.
    zoom.addView(button("Perbesar", false, () -> mapView.zoomBy(1.5f)), new LinearLayout.LayoutParams(0, -2, 1));
    zoom.addView(button("Perkecil", false, () -> mapView.zoomBy(1f / 1.5f)), new LinearLayout.LayoutParams(0, -2, 1));
    add(zoom, 10);
    add(button("Tampilkan seluruh peta", false, () -> mapView.reset()), 8);
    // The tag lookup is needed because a lambda cannot refer to the local variable it is being
    // assigned to. The label must stay in step with drawingRoute and with the label chosen when
    // the page is built.
    Button draw = button(drawingRoute ? "Selesai menandai titik" : "Gambar jalur", true, () -> {
      drawingRoute = !drawingRoute;
      ((Button) body.findViewWithTag("map-draw-mode")).setText(drawingRoute ? "Selesai menandai titik" : "Gambar jalur");
      updateRouteStatus();
    });
    draw.setTag("map-draw-mode");
    add(draw, 16);
    routeStatus = text("", 18, false);
    add(routeStatus, 8);
    updateRouteStatus();
    EditText routeName = (EditText) createField(
      new NativeModules.Field("routeName", "Nama jalur", "text", false),
      draftMapName
    );
    routeName.setContentDescription("Nama jalur");
    routeName.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
      // Keeps the typed name in the draft so it survives a re-render.
      public void onTextChanged(CharSequence value, int start, int before, int count) { draftMapName = value.toString(); }
      public void afterTextChanged(Editable value) {}
    });
    add(NativeFieldHelp.wrap(
      this,
      "Nama jalur",
      NativeFieldHelp.Need.OPTIONAL,
      routeName
    ), 10);
    add(button("Hapus titik terakhir", false, () -> {
      if (draftMapPoints.length() > 0) {
        draftMapPoints.remove(draftMapPoints.length() - 1);
        updateRouteStatus();
        mapView.invalidate();
      }
    }), 8);
    add(button("Simpan jalur", true, () -> saveMapRoute(this::render)), 10);
    add(button("Lihat ringkasan lokasi", false, () -> section("site-summary")), 16);
    heading("Jalur tersimpan", saved.length()
      + " jalur. Tekan lama kartu jalur untuk Edit atau Hapus.");
    for (int i = 0; i < saved.length(); i++) {
      JSONObject loadedRoute = saved.optJSONObject(i);
      card(
        loadedRoute.optString("label"),
        String.format(Locale.forLanguageTag("id-ID"), "%,.2f m · %d titik",
          loadedRoute.optDouble("length"),
          loadedRoute.optJSONObject("source").optJSONArray("pdfPoints").length()), null);
      // card() adds its view last, so the last child is the card just made.
      View card = body.getChildAt(body.getChildCount() - 1);
      card.setFocusable(true);
      card.setContentDescription(loadedRoute.optString("label")
        + ". Tekan lama untuk Edit atau Hapus jalur.");
      // The context is captured when the card is built. The refresh check throws if the store,
      // account, site, job or route has changed. It runs before the manager opens and is also
      // handed to it.
      final NativeStore scannedStore = store;
      final String scannedAccount = scopedAccountId;
      final String scannedSite = site;
      final String scannedJob = jobDesk;
      Runnable refresh = () -> {
        // Pastikan halaman dan konteks kerja belum berubah sejak kartu dibuat.
        if (store != scannedStore || !scopedAccountId.equals(scannedAccount)
            || !site.equals(scannedSite) || !jobDesk.equals(scannedJob)
            || !nav.current().equals("map:" + id)) {
          throw new IllegalStateException(
            "Halaman berubah. Buka kembali jalur tersimpan."
          );
        }
      };
      card.setOnLongClickListener(ignored -> {
        guard(() -> {
          try {
            refresh.run();
            NativeRouteManager.show(
              featureHost,
              map,
              loadedRoute,
              false,
              refresh,
              deletedId -> render(),
              this::render
            );
          } catch (Exception e) {
            message(safe(e));
          }
        });
        // Returning true consumes the long press.
        return true;
      });
    }
    add(text("Sumber peta dan koordinat jalur disimpan di perangkat. "
      + "Gunakan rencana dan laporan untuk mencatat pekerjaan.", 18, false), 14);
  }

  private void updateRouteStatus() {
    if (routeStatus == null) return;
    String length = "";
    // Length needs at least two points. Any failure leaves it empty, and the status then shows
    // only the point count.
    if (draftMapPoints.length() >= 2) {
      try {
        JSONObject map = NativeMaps.get(store, site, draftMapId);
        length = String.format(
          Locale.forLanguageTag("id-ID"),
          " · %,.2f m",
          NativeGeoPdf.path(map.optJSONObject("source"), draftMapPoints, "Pratinjau")
            .optDouble("length")
        );
      } catch (Exception ignored) { }
    }
    routeStatus.setText((drawingRoute ? "Ketuk peta untuk menambah titik. "
      : "Geser atau perbesar peta. ") + draftMapPoints.length() + " titik" + length);
  }

  private void clearMapDraft() {
    draftMapId = ""; draftMapName = ""; draftMapPoints = new JSONArray(); drawingRoute = false;
  }

  private void saveMapRoute(Runnable done) {
    try {
      NativeMaps.saveRoute(
        store,
        site,
        draftMapId,
        draftMapPoints,
        draftMapName
      );
      // clearMapDraft also empties the map id. It is restored so the page and the next draft stay
      // on this map. Points and name are cleared only after saveRoute succeeds, so a failure keeps
      // the draft.
      String savedId = draftMapId;
      clearMapDraft(); draftMapId = savedId;
      message("Jalur tersimpan.");
      done.run();
    } catch (Exception e) {
      message(safe(e));
    }
  }

  private void clearMapPicker() {
    mapPickerRoute = "";
    mapPickerSite = "";
    mapPickerAccount = "";
    mapPickerJob = "";
  }

  private void chooseMapImport() {
    // No import starts while a save, PDF read, field task or backup is running.
    if (openingPdf || saving || fieldTasks.busy() || backupScreen.busy()) {
      message("Tunggu proses yang sedang berjalan selesai.");
      return;
    }
    if (accountScreen == null
      || !accountScreen.permitsWork() || !NativeSites.active(store, site)) {
      message("Pilih lokasi kerja aktif sebelum mengimpor peta.");
      return;
    }
    // The route, site, account and job are captured when the picker is launched. They are cleared
    // again if no picker can be started.
    mapPickerRoute = nav.current();
    mapPickerSite = site;
    mapPickerAccount = scopedAccountId;
    mapPickerJob = jobDesk;
    hideKeyboard();
    try {
      startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE).setType("application/pdf")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), 4102);
    } catch (Exception e) {
      clearMapPicker();
      message("Pemilih berkas belum tersedia.");
    }
  }
}
