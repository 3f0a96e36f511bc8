package id.co.cynolin.admin;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.LinkedHashMap;
import java.util.Set;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  private NativeStore store;
  private LinearLayout body;
  private final NativeRules.Navigation nav = new NativeRules.Navigation("work:fields");
  private String department = "infrastructure";
  private String jobDesk = "";
  private NativeAccountScreen accountScreen;
  private NativeLocationCapture locationCapture;
  private String site = "SAA";
  private NativeModules.Module editingModule;
  private String editingId = "";
  private boolean editingSaved;
  private String editingKind = "";
  private String initialForm = "";
  private boolean optionalExpanded;
  private final LinkedHashMap<String, View> fields = new LinkedHashMap<>();
  private TextView formError;
  private EditText correctionReason;
  private int editingRevision;
  private int editingWorkingRevision;
  private int restoredEditingRevision = -1;
  private int restoredWorkingRevision = -1;
  private JSONObject parkedForm;
  private String parkedInitial;
  private String parkedInitialReason;
  private String parkedReason;
  private JSONObject pendingFuelChoice;
  private JSONObject pendingUnitChoice;
  private JSONObject pendingStockChoice;
  private String initialReason = "";
  private String editingDepartment = "";
  private String editingSite = "";
  private String editingWorkJob = "";
  private String editingAccount = "";
  private JSONObject hiddenValues = new JSONObject();

  private void editor(String key) {
    String[] parts = key.split(":", 2);
    editingKind = parts[0];
    // A second part starting with "@" seeds a new record from another item. For example,
    // "unit:@U7" gives kind "unit", pendingNewUnit "U7" and an empty editingId, so saving creates
    // a new record.
    String pendingNewUnit = parts.length > 1 && parts[1].startsWith("@") ? parts[1].substring(1) : "";
    editingId = (parts.length > 1 && pendingNewUnit.isEmpty()) ? parts[1] : "";
    JSONObject seed = new JSONObject();
    editingSite = site;
    editingWorkJob = jobDesk;
    editingAccount = accountScreen.accountId();
    if (editingKind.equals("unit")
        && !editingId.isBlank()) {
      // Edit/read tidak boleh membuka data tersembunyi.
      NativeUnitDeletion.requireVisible(store, site, editingId);
    }
    if (editingKind.equals("stock") && !editingId.isBlank()) {
      NativeSparepartDeletion.requireVisible(store, site, editingId);
    }
    if (editingKind.equals("fuel") && !editingId.isBlank()) {
      NativeFuelDeletion.requireVisible(store, site, editingId);
    }
    if (!pendingNewUnit.isBlank() && NativeModules.unitWork(editingKind)) {
      NativeUnitDeletion.requireVisible(store, site, pendingNewUnit);
    }
    if (!pendingNewUnit.isEmpty()) {
      if (editingKind.equals("movement")) {
        // A movement key carries stockId~movementKind with an optional third part, split at most
        // into three. "S1~issue~F9" binds fuel source F9.
        String[] part = pendingNewUnit.split("~", 3);
        NativeSparepartDeletion.requireVisible(store, site, part[0]);
        NativeJson.put(seed, "stockId", part[0]);
        NativeJson.put(seed, "movementKind", part[1]);
        // A pending choice is applied only when it names the same item. It is cleared after use so
        // it applies to a single render.
        if (pendingStockChoice != null
            && pendingStockChoice.optString("id").equals(part[0])) {
          NativeWork.selectStock(store, site, seed, pendingStockChoice);
          pendingStockChoice = null;
        }
        if (part.length == 3) {
          NativeStock.bindFuel(seed, scoped(part[2]));
        }
        // The fuel choice is cleared before the eligibility check, so a rejected source is not
        // offered again on the next render.
        if (part.length == 2 && part[1].equals("issue") && pendingFuelChoice != null) {
          JSONObject source = pendingFuelChoice;
          pendingFuelChoice = null;
          JSONObject stock = NativeWork.resolveStock(store, site, part[0], seed, null);
          if (!NativeStock.eligibleFuel(source, stock)) {
            throw new IllegalArgumentException("Sumber pengisian tidak sesuai persediaan ini.");
          }
          NativeStock.bindFuel(store, site, seed, source);
        }
      } else {
        NativeJson.put(seed, "unitId", pendingNewUnit);
        if (pendingUnitChoice != null
            && pendingUnitChoice.optString("id").equals(pendingNewUnit)) {
          NativeWork.selectUnit(store, site, seed, pendingUnitChoice);
          pendingUnitChoice = null;
        }
      }
    }
    editingDepartment = department;
    String reason = "";
    if (!editingId.isEmpty()) {
      JSONObject saved = scoped(editingId);
      // A stored record must match the kind in the key before its body is used as the seed.
      if (!saved.optString("kind").equals(editingKind)) {
        throw new IllegalStateException("Jenis catatan tidak sesuai.");
      }
      editingDepartment = saved.optString("department");
      editingSaved = saved.optString("status").equals("saved");
      editingRevision = saved.optInt("revision");
      seed = saved.optJSONObject("body");
      JSONObject working = store.workingCopy(editingId);
      if (editingSaved && working != null) {
        // A working copy must be built on the saved revision it was started from. If the saved
        // record has moved on, opening the editor fails rather than letting older edits overwrite
        // newer data.
        if (working.optInt("baseRevision") != editingRevision) {
          throw new IllegalStateException(
              "Perubahan sementara memakai versi lama. Buka rincian catatan untuk memeriksanya.");
        }
        seed = working.optJSONObject("body");
        reason = working.optString("reason");
        editingWorkingRevision = working.optInt("revision");
      }
    }
    // Revisions captured before a re-render win over the ones just read from the store. This lets
    // a parked form keep the revision it was opened with; -1 means nothing is waiting.
    if (restoredEditingRevision >= 0) {
      editingRevision = restoredEditingRevision;
      editingWorkingRevision = restoredWorkingRevision;
      restoredEditingRevision = -1;
      restoredWorkingRevision = -1;
    }
    // A parked form replaces the seed taken from the saved record or working copy. It is used once
    // and then cleared.
    if (parkedForm != null) {
      seed = parkedForm;
      parkedForm = null;
    }
    if (parkedReason != null) {
      reason = parkedReason;
      parkedReason = null;
    }
    // For an existing record, jobDesk always comes from the saved body, not from a working copy or
    // parked form. If the saved body has no jobDesk, it is dropped from the seed.
    if (editingId.isEmpty()) {
      NativeJson.put(seed, "jobDesk", editingWorkJob);
    } else {
      JSONObject body = scoped(editingId).optJSONObject("body");
      if (body.has("jobDesk")) {
        NativeJson.put(seed, "jobDesk", body.optString("jobDesk"));
      } else {
        seed.remove("jobDesk");
      }
    }
    JSONObject formUnit = NativeModules.unitWork(editingKind)
        ? NativeWork.resolveUnit(
        store, site, seed.optString("unitId"), seed,
        editingSaved ? scoped(editingId).optJSONObject("body") : null)
        : null;
    String preferredMeter = formUnit == null ? "" : formUnit.optJSONObject("body").optString(
        "meter");
    // Saved unit work keeps its own meterType. The unit's current meter only applies when nothing
    // was stored.
    if (editingSaved && formUnit != null) {
      preferredMeter = seed.optString("meterType", preferredMeter);
    }
    // _ticketBase passes the saved ticket status into the form builder. It is stripped from
    // hiddenValues below, so it is never carried back out with the form.
    if (editingKind.equals("maintenance") && editingSaved) {
      try {
        seed.put("_ticketBase", scoped(editingId).optJSONObject("body").optString("ticketStatus"));
      } catch (Exception error) {
        throw new IllegalStateException(error);
      }
    }
    JSONObject formStock = editingKind.equals("movement")
        ? NativeWork.resolveStock(
        store, site, seed.optString("stockId"), seed,
        editingSaved ? scoped(editingId).optJSONObject("body") : null)
        : null;
    NativeModules.Module module = formStock == null
        ? NativeModules.form(editingKind, seed, preferredMeter, editingSaved)
        : NativeModules.movementForm(seed, NativeStock.fuel(formStock));
    // Opening quantity and date are inserted at positions 1 and 2 only for new stock whose seed
    // already has the opening quantity. The module's field list needs at least one entry for these
    // inserts.
    if (!editingSaved
        && editingKind.equals("stock")
        && seed.has("assistantOpeningQuantity91")) {
      java.util.ArrayList<NativeModules.Field> fields = new java.util.ArrayList<>(module.fields());
      fields.add(1, new NativeModules.Field(
          "assistantOpeningQuantity91",
          "Jumlah awal (" + seed.optString("unit", "pcs") + ")",
          "number",
          true));
      fields.add(
          2,
          new NativeModules.Field(
              "assistantOpeningDate91",
              "Tanggal hitung stok awal",
              "date",
              true));
      // The module is rebuilt around an unmodifiable copy of the extended field list.
      module = new NativeModules.Module(
          module.id(),
          module.title(),
          module.description(),
          java.util.List.copyOf(fields));
    }
    editingModule = module;
    // hiddenValues keeps every seed value, including ones with no visible field.
    hiddenValues = NativeJson.copy(seed);
    hiddenValues.remove("_ticketBase");
    boolean primaryRecord = editingKind.equals("note");
    new NativeFeatureUi(featureHost, body).workContext(
        editingSite,
        seed.optString("jobDesk"),
        !editingId.isEmpty());
    if (Set.of("note", "constraint").contains(editingKind)) {
      add(text(
          "Catatan format lama ini hanya di perangkat dan dapat menahan pengiriman laporan harian. Untuk pekerjaan baru, gunakan Pekerjaan lapangan.",
          16,
          false), 8);
    }
    if (editingKind.equals("stock")) {
      add(text(
          editingSaved
              ? "Buka Tambahan untuk mengubah catatan, model / seri atau nama lain barang. Foto juga bisa ditambah atau diganti. Nama, kategori, satuan dan lokasi tetap agar riwayat stok terjaga. Kode barang, merek dan part number hanya dapat dilengkapi jika masih kosong."
              : "Daftar barang untuk laporan server: Sparepart, Barang umum atau BBM. Gunakan satuan yang sesuai; BBM memakai liter. Material timbunan dicatat lewat Material lapangan.",
          16,
          false), 8);
    }
    if (primaryRecord) {
      corePhotos();
    }
    if (editingSaved) {
      add(text("Catatan asli tetap tersimpan sampai perubahan ini disimpan.", 16, false), 10);
    }
    if (!primaryRecord) {
      add(text(
          editingSaved && editingKind.equals("stock")
              ? "Bagian bertanda tetap tidak perlu diisi ulang. Setelah mengubah rincian atau foto, isi alasan perubahan lalu simpan."
              : "Isi bagian wajib. Tambahan dan foto dapat dibuka di bawah.",
          14,
          false), 8);
    }
    formError = text("", 18, true);
    formError.setTextColor(0xffffa6af);
    formError.setVisibility(View.GONE);
    formError.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    add(formError, 10);
    if (editingKind.equals("movement") && !seed.optString("sourceActivityId").isEmpty()) {
      JSONObject source = NativeStock.resolveFuel(store, site, seed);
      if (source == null) {
        throw new IllegalArgumentException("Sumber pengisian belum tersedia.");
      }
      card("Pengisian BBM sumber", source.optJSONObject("body").optString("unitCode")
          + " · " + source.optJSONObject("body").optString("liter")
          + " liter · " + dateLabel(source.optJSONObject("body").optString("date")), null);
      // A fingerprint that no longer matches means the source refuelling changed after it was
      // bound. The button rebinds it while keeping the user's other input.
      if (!NativeJson.fingerprint(source).equals(seed.optString("sourceFingerprint"))) {
        add(button("Gunakan pengisian terbaru", false, () -> {
          parkedForm = collect();
          NativeStock.bindFuel(parkedForm, source);
          parkedInitial = initialForm;
          parkedReason = reasonValue();
          parkedInitialReason = initialReason;
          restoredEditingRevision = editingRevision;
          restoredWorkingRevision = editingWorkingRevision;
          render();
        }), 14);
      }
    }
    LinearLayout optional = column();
    java.util.Map<String, View> fieldRows = new java.util.LinkedHashMap<>();
    JSONObject savedStock = editingSaved && editingKind.equals("stock")
        ? scoped(editingId).optJSONObject("body")
        : null;
    boolean hasOptional = false;
    for (NativeModules.Field field : module.fields()) {
      // Required dates default to today, person to the last remembered name, and ticketStatus to
      // "Dilaporkan". A value present in the seed always wins over the default.
      String defaultValue = field.type().equals("date") && field.required()
          ? NativeRules.today()
          : field.key().equals("person")
          ? getPreferences(0).getString("last_person", "")
          : field.key().equals("ticketStatus") ? "Dilaporkan" : "";
      // && binds tighter than ||. For saved stock, name, category, unit and location are always
      // locked, while code, brand and partNumber lock only once they hold a value.
      boolean lockedStockField = savedStock != null
          && (Set.of("name", "category", "unit", "location").contains(field.key())
          || Set.of("code", "brand", "partNumber").contains(field.key())
          && !savedStock.optString(field.key()).isBlank());
      String current = seed.optString(field.key(), defaultValue);
      LinearLayout row = column();
      TextView label = text(
          field.label()
              + (lockedStockField ? " (tetap)" : field.required() ? " (wajib)" : ""),
          14,
          true);
      row.addView(NativeFieldHelp.header(
          this,
          label,
          field.label(),
          lockedStockField
                  || Set.of("person", "completedBy").contains(field.key())
                  ? NativeFieldHelp.Need.FIXED
                  : field.required()
                  ? NativeFieldHelp.Need.REQUIRED
                  : NativeFieldHelp.Need.OPTIONAL));
      View view = createField(field, current);
      if (primaryRecord) {
        label.setText(field.key().equals("title")
            ? "Pekerjaan *"
            : field.key().equals("person")
            ? "Pencatat *"
            : field.key().equals("date")
            ? "Tanggal *"
            : field.key().equals("notes")
            ? "Uraian *"
            : field.label());
        label.setTextSize(14);
        label.setTextColor(0xffd0deeb);
        row.setPadding(dp(12), dp(4), dp(12), dp(4));
        row.setBackground(surface(0xffffffff));
        view.setBackgroundColor(Color.TRANSPARENT);
        if (view instanceof EditText edit) {
          edit.setPadding(0, dp(6), 0, dp(6));
          edit.setMinimumHeight(dp(48));
          if (field.type().equals("multiline")) {
            edit.setMinLines(2);
          }
        }
        if (field.type().equals("date")) {
          Button date = (Button) view;
          date.setText(shortDate(current));
          date.setTextSize(14);
        }
      }
      // A generated id lets the label be announced for its input by accessibility services.
      view.setId(View.generateViewId());
      label.setLabelFor(view.getId());
      fields.put(field.key(), view);
      NativeFieldHelp.Need need = lockedStockField || Set.of("person", "completedBy").contains(
          field.key()) ? NativeFieldHelp.Need.FIXED
          : field.required() ? NativeFieldHelp.Need.REQUIRED : NativeFieldHelp.Need.OPTIONAL;
      android.view.ViewGroup inputField = view instanceof CheckBox check
          ? NativeFieldHelp.check(this, check, field.label(), need)
          : NativeFieldHelp.inside(this, view, field.label(), need);
      row.addView(inputField, space(primaryRecord ? 0 : 8));
      if (lockedStockField) {
        view.setEnabled(false);
      }
      if (savedStock != null) {
        stockEditHelp(inputField, field.label(), field.key(), lockedStockField);
      }
      // Dates on saved unit work and movements stay fixed, so existing records keep the day they
      // belong to.
      if (editingSaved
          && NativeModules.unitWork(editingKind)
          && field.key().equals("date")) {
        view.setEnabled(false);
      }
      if (editingSaved
          && editingKind.equals("movement")
          && field.key().equals("date")) {
        view.setEnabled(false);
      }
      // Once a unit has work recorded against it, its code, type and meter no longer change.
      if (editingSaved
          && editingKind.equals("unit")
          && store.hasUnitWork(editingId)
          && Set.of("code", "type", "meter").contains(field.key())) {
        view.setEnabled(false);
      }
      if (field.key().equals("meter")) {
        TextView note = text(
            "HM: jam alat. KM: jarak tempuh. Jam kerja dan waktu menunggu dicatat terpisah.",
            14,
            false);
        note.setTextColor(0xffd0deeb);
        row.addView(note, space(8));
      }
      // Required rows of a note are held back and placed in a fixed order below. That layout reads
      // the title, person, date and notes rows.
      if (field.required()) {
        if (primaryRecord) {
          fieldRows.put(field.key(), row);
        } else {
          add(row, 18);
        }
      } else {
        optional.addView(row, space(18));
        hasOptional = true;
      }
    }
    NativeModules.Module focusedModule = module;
    if (primaryRecord) {
      add(fieldRows.get("title"), 12);
      // Person and date sit side by side unless the font is scaled above 1.15 or the screen is
      // narrower than 360dp.
      if (getResources().getConfiguration().fontScale > 1.15f
          || getResources().getConfiguration().screenWidthDp < 360) {
        add(fieldRows.get("person"), 8);
        add(fieldRows.get("date"), 8);
      } else {
        LinearLayout pair = new LinearLayout(this);
        pair.setBaselineAligned(false);
        LinearLayout.LayoutParams left = new LinearLayout.LayoutParams(
            0,
            ViewGroup.LayoutParams.MATCH_PARENT,
            1);
        LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(
            0,
            ViewGroup.LayoutParams.MATCH_PARENT,
            1);
        right.leftMargin = dp(8);
        pair.addView(fieldRows.get("person"), left);
        pair.addView(fieldRows.get("date"), right);
        add(pair, 8);
      }
      add(fieldRows.get("notes"), 8);
    }
    if (hasOptional) {
      Button toggle = button("", false, () -> {});
      final LinearLayout optionalRows = optional;
      Runnable update = () -> {
        // The filled count is read from the current input each time, so it follows edits made
        // while the section was closed.
        long filled = focusedModule.fields().stream().filter(option -> !option.required()
            && !NativeRules.clean(collect().optString(option.key())).isEmpty()).count();
        toggle.setText(optionalExpanded ? "Tutup tambahan"
            : "Tambahan (opsional)" + (filled > 0 ? " · " + filled + " terisi" : ""));
        optionalRows.setVisibility(optionalExpanded ? View.VISIBLE : View.GONE);
      };
      toggle.setOnClickListener(unused -> {
        hideKeyboard();
        optionalExpanded = !optionalExpanded;
        update.run();
      });
      add(toggle, 24);
      add(optional, 0);
      update.run();
    }
    if (editingSaved) {
      TextView label = text("Alasan perubahan (wajib)", 14, true);
      add(NativeFieldHelp.header(
          this,
          label,
          "Alasan perubahan",
          NativeFieldHelp.Need.REQUIRED), 22);
      correctionReason = (EditText) createField(
          new NativeModules.Field("reason", "Alasan perubahan", "multiline", true),
          reason);
      correctionReason.setId(View.generateViewId());
      label.setLabelFor(correctionReason.getId());
      add(NativeFieldHelp.inside(
          this,
          correctionReason,
          "Alasan perubahan",
          NativeFieldHelp.Need.REQUIRED), 8);
    }
    if (!primaryRecord) {
      corePhotos();
    } else {
      JSONObject geo = hiddenValues.optJSONObject("geoFix");
      if (geo != null) {
        add(text(
            "Lokasi perangkat: " + geo.optString("latitude")
                + ", " + geo.optString("longitude")
                + " · akurasi " + geo.optString("accuracyM") + " m",
            14,
            false), 12);
      }
      add(button("Ambil lokasi perangkat (opsional)", false,
          () -> locationCapture.request(nav.current(), "core", site)), 12);
    }
    coreOperationalChoices();
    // The baseline for detecting unsaved changes is taken after every field exists. After a parked
    // re-render the earlier baseline is reused, so parking by itself never counts as an edit.
    initialForm = parkedInitial == null ? collect().toString() : parkedInitial;
    parkedInitial = null;
    initialReason = parkedInitialReason == null ? reasonValue() : parkedInitialReason;
    parkedInitialReason = null;
    if (editingKind.equals("maintenance")) {
      Spinner ticket = (Spinner) fields.get("ticketStatus");
      int selected = ticket.getSelectedItemPosition();
      ticket.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        // prior starts at the current position. The spinner reports its initial selection once
        // laid out, and that callback returns early instead of re-rendering in a loop.
        int prior = selected;

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          if (prior == position) {
            return;
          }
          String oldStatus = prior >= 0 && prior < parent.getCount()
              ? String.valueOf(parent.getItemAtPosition(prior))
              : "";
          prior = position;
          // The fields shown depend on the ticket status, so the whole form, its baselines and the
          // revisions are parked and the screen is rebuilt around them.
          parkedForm = collect();
          // The completion date is filled with today only on a move into "Selesai" while it is
          // still empty. A date already entered is kept, and re-selecting "Selesai" changes
          // nothing.
          if (!oldStatus.equals("Selesai")
              && String.valueOf(parent.getItemAtPosition(position)).equals("Selesai")
              && parkedForm.optString("completedDate").isBlank()) {
            NativeJson.put(parkedForm, "completedDate", NativeRules.today());
          }
          parkedInitial = initialForm;
          parkedReason = reasonValue();
          parkedInitialReason = initialReason;
          restoredEditingRevision = editingRevision;
          restoredWorkingRevision = editingWorkingRevision;
          hideKeyboard();
          render();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
      });
    }
    LinearLayout actions = column();
    NativeUiTheme.styleChrome(actions, 24);
    actions.setPadding(dp(16), dp(primaryRecord ? 8 : 10), dp(16), dp(primaryRecord ? 8 : 10));
    actions.addView(NativeArt.button(
        this,
        editingSaved ? "Simpan perubahan" : primaryRecord ? "Simpan catatan" : "Simpan",
        true,
        primaryRecord ? android.R.drawable.ic_menu_save : 0,
        () -> reviewAssistantForm84(
            editingSaved ? "Simpan perubahan" : "Simpan catatan",
            this::saveCoreRecord90)));
    Button draft = button(primaryRecord ? "Simpan sementara" : "Lanjutkan nanti", false,
        () -> reviewAssistantForm84("Simpan draf", () -> save(true, () -> {
      nav.back();
      render();
    })));
    if (primaryRecord) {
      draft.setBackgroundColor(Color.TRANSPARENT);
      draft.setMinHeight(dp(56));
      draft.setMinimumHeight(dp(56));
      draft.setPadding(dp(8), dp(8), dp(8), dp(8));
    }
    actions.addView(draft, space(4));
    addChrome(actions, 4, 6);
  }
}
