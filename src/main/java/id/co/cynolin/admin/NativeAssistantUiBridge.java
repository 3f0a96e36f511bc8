package id.co.cynolin.admin;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeAssistantUiBridge {
  /**
   * Nodes visited per walk; past this the walk stops and the capture is marked truncated.
   */
  private static final int MAX_NODES = 2_000;
  private static final int MAX_TARGETS = 128;
  /**
   * Bounds both the value shown in state and the value a fill may carry.
   */
  private static final int MAX_TEXT = 4_096;
  private static final int MAX_OPTIONS = 1_000;

  private NativeAssistantUiBridge() {}

  private static JSONObject o(Object... values) {
    return NativeSupply.obj(values);
  }

  private static void need(boolean ok, String message) {
    if (!ok) throw new IllegalStateException(message);
  }

  /**
   * null gives "". "  Kata\n  Sandi " gives "kata sandi".
   */
  private static String normalized(String value) {
    return value == null
        ? ""
        : value.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
  }

  /**
   * Drops control characters except newline and tab. The result can be one character over the
   * limit: 200 characters at limit 180 gives 180 plus "…".
   */
  private static String shortText(CharSequence raw, int limit) {
    if (raw == null) return "";
    String value = raw.toString().replaceAll("[\\p{Cntrl}&&[^\\n\\t]]", "").trim();
    return value.length() > limit ? value.substring(0, limit) + "…" : value;
  }

  private static void uiThread() {
    need(
        Looper.myLooper() == Looper.getMainLooper(),
        "Bantuan formulir harus dijalankan pada layar aplikasi.");
  }

  @FunctionalInterface
  interface Guard85 {
    boolean current();
  }

  interface Motion {
    boolean active();

    void cancel();
  }

  interface Listener85 {
    void target(View view, String label, boolean skip);

    void done(int changed);

    void stopped(String message);
  }

  /**
   * The first four are prefixes; the rest match anywhere in the route.
   */
  private static boolean manualRoute(String route) {
    String value = normalized(route);
    return value.startsWith("account:")
        || value.startsWith("backup:")
        || value.startsWith("project:")
        || value.startsWith("sites:")
        || value.contains("server-config")
        || value.contains("settings")
        || value.contains("login")
        || value.contains("signin")
        || value.contains("signup");
  }

  private static boolean sensitiveLabel(String label) {
    String value = normalized(label);
    // Short tokens must stand as whole words. The phrases match anywhere as substrings.
    return value.matches("(?s).*\\b(nik|otp|password|token|secret)\\b.*")
        || List.of(
                "kata sandi",
                "kode verifikasi",
                "nomor induk",
                "api key",
                "kunci pemulihan",
                "selfie profil",
                "koordinat",
                "latitude",
                "longitude",
                "easting",
                "northing",
                "titik jalur",
                "titik quarry",
                "geometri")
            .stream()
            .anyMatch(value::contains);
  }

  /**
   * Substring match, so a label holding any of these phrases anywhere stays manual.
   */
  private static boolean manualTap(String label) {
    String value = normalized(label);
    return List.of(
            "simpan",
            "kirim",
            "hapus",
            "kosongkan",
            "reset",
            "pulihkan",
            "setujui",
            "tolak",
            "nonaktifkan",
            "batalkan do",
            "catat penyerahan",
            "catat barang disiapkan",
            "periksa penerimaan",
            "siapkan pengiriman",
            "daftar akun",
            "masuk server",
            "keluar akun",
            "logout",
            "unggah",
            "upload",
            "unduh pembaruan",
            "pasang pembaruan",
            "ganti sandi",
            "server")
        .stream()
        .anyMatch(value::contains);
  }

  private static boolean attestation(String label) {
    String value = normalized(label);
    return List.of(
            "saya sudah",
            "saya memahami",
            "saya telah",
            "setuju",
            "konfirmasi",
            "telah diperiksa",
            "sudah memeriksa",
            "sudah membaca")
        .stream()
        .anyMatch(value::contains);
  }

  /**
   * Variation values only have meaning within their input class, so the class is checked with
   * them. A PasswordTransformationMethod counts whatever the input type is.
   */
  private static boolean password(EditText field) {
    int type = field.getInputType();
    int klass = type & InputType.TYPE_MASK_CLASS;
    int variant = type & InputType.TYPE_MASK_VARIATION;
    return field.getTransformationMethod() instanceof PasswordTransformationMethod
        || klass == InputType.TYPE_CLASS_TEXT
            && Set.of(
                    InputType.TYPE_TEXT_VARIATION_PASSWORD,
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                    InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                .contains(variant)
        || klass == InputType.TYPE_CLASS_NUMBER && variant == InputType.TYPE_NUMBER_VARIATION_PASSWORD;
  }

  /**
   * The surface label comes first. The stock card text is used only for ViewGroups on stock picker
   * routes.
   */
  private static String sourcePickerLabel(View view, String route) {
    String identity = NativeAssistantSourceSurface.label(view, route);
    if (!identity.isBlank()) return identity;
    return view instanceof ViewGroup
            && (route.equals("pick-stock")
                || route.equals("list:stock")
                || route.startsWith("pick-fuel-stock:"))
        ? shortText(NativeStockCards.pickerLabel(view), 180)
        : "";
  }

  /**
   * Search order is content description first, then the view's own text. Own text is skipped for
   * EditText, whose text is the input itself. Next come non-clickable sibling texts up to three
   * ancestor levels up, where a labelFor match wins at once. An EditText hint comes last.
   */
  private static String label(View view) {
    String explicit = shortText(view.getContentDescription(), 180);
    if (!explicit.isBlank()) return explicit;
    if (view instanceof TextView text && !(view instanceof EditText)) {
      String own = shortText(text.getText(), 180);
      if (!own.isBlank()) return own;
    }
    View current = view;
    for (int depth = 0; depth < 3; depth++) {
      ViewParent parent = current.getParent();
      if (!(parent instanceof ViewGroup group)) break;
      current = group;
      String nearest = "";
      // Prefer non-clickable text labels; a clickable sibling is another control.
      for (int i = 0; i < group.getChildCount(); i++) {
        View child = group.getChildAt(i);
        if (!(child instanceof TextView textView)
            || child == view
            || child instanceof EditText
            || child.isClickable()) continue;
        String candidate = shortText(textView.getText(), 180);
        // Requiring a real id stops two views that both have NO_ID from matching each other.
        if (textView.getLabelFor() == view.getId() && view.getId() != View.NO_ID && !candidate.isBlank()) {
          return candidate;
        }
        if (nearest.isBlank()) nearest = candidate;
      }
      if (!nearest.isBlank()) return nearest;
    }
    if (view instanceof EditText field) return shortText(field.getHint(), 180);
    return "";
  }

  static Capture snapshot(View root, String route) {
    uiThread();
    need(root != null, "Halaman aplikasi belum tersedia.");
    return new Capture(root, route == null ? "" : route);
  }

  /**
   * Holds one read of a page: its targets, manual notes and a fingerprint of their values. Views
   * are held weakly, so a collected view makes state and current throw.
   */
  static final class Capture {
    private final String captureId = UUID.randomUUID().toString();
    private final String prefix = UUID.randomUUID().toString().substring(0, 8);
    private final Map<String, Target> targets = new LinkedHashMap<>();
    private final WeakReference<View> root;
    private final String route;
    private final JSONObject initial;
    private final String fingerprint;
    private final JSONArray manual = new JSONArray();
    private int visited;
    private boolean truncated;

    /**
     * On a manual route nothing is walked and targets stay empty; validate refuses every action
     * there anyway.
     */
    private Capture(View root, String route) {
      this.root = new WeakReference<>(root);
      this.route = route;
      if (manualRoute(route)) {
        manual.put(o("label", "Halaman ini", "reason", "Buka dan periksa sendiri melalui menu aplikasi."));
      } else {
        walk(root);
      }
      initial = state();
      fingerprint = NativeOffice.hash(initial);
    }

    JSONObject publicState() {
      uiThread();
      JSONObject copy = NativeJson.copy(initial);
      NativeJson.put(copy, "fingerprint", fingerprint);
      return copy;
    }

    /**
     * Ids run from ui-<prefix>-1 up to ui-<prefix>-128 in walk order. The random prefix makes ids
     * from another capture miss this map.
     */
    private void add(View view, String kind, String label) {
      if (targets.size() >= MAX_TARGETS) {
        truncated = true;
        return;
      }
      String id = "ui-" + prefix + "-" + (targets.size() + 1);
      targets.put(id, new Target(id, kind, label, view));
    }

    private void manual(String label, String reason) {
      // Manual notes stop at 64 without setting truncated.
      if (manual.length() < 64) {
        manual.put(o("label", label, "reason", reason));
      }
    }

    /**
     * visited counts every node reached, hidden ones too. A hidden view's whole subtree is
     * skipped.
     */
    private void walk(View view) {
      if (++visited > MAX_NODES) {
        truncated = true;
        return;
      }
      if (view.getVisibility() != View.VISIBLE) return;
      String label = label(view);
      // This button is never offered as a target.
      if (view instanceof Button && normalized(label).equals("hentikan ai")) return;
      String action = NativeAssistantSourceSurface.label(view, route);
      // A surface label wins over the view's own kind. Only the last branch recurses, so children
      // of such views and of EditText, Spinner or CheckBox are never walked.
      if (!action.isBlank()) {
        if (view.isEnabled()) add(view, "tap", action);
      } else if (view instanceof EditText field) {
        if (password(field) || sensitiveLabel(label)) {
          manual("Kolom pribadi", "Isi sendiri pada formulir; nilainya tidak dibaca asisten.");
        } else if (label.isBlank()) {
          manual("Kolom tanpa nama", "Pilih dan isi sendiri agar tidak salah kolom.");
        } else if (field.isEnabled() && field.getKeyListener() != null) {
          add(view, "fill_text", label);
        }
      } else if (view instanceof Spinner spinner) {
        if (sensitiveLabel(label) || label.isBlank()) {
          manual("Pilihan pribadi atau tanpa nama", "Pilih sendiri pada formulir.");
        } else if (spinner.getAdapter() != null && spinner.getAdapter().getCount() > MAX_OPTIONS) {
          manual(label, "Gunakan daftar pilihan aplikasi.");
        } else if (spinner.isEnabled()) {
          add(view, "choose_option", label);
        }
      } else if (view instanceof CheckBox checkbox) {
        if (attestation(label) || sensitiveLabel(label)) {
          manual(label, "Pemeriksaan dan persetujuan harus dilakukan sendiri.");
        } else if (!label.isBlank() && checkbox.isEnabled()) {
          add(view, "set_checked", label);
        }
      } else {
        if (view.isClickable() && view.hasOnClickListeners() && !label.isBlank()) {
          String sourceLabel = sourcePickerLabel(view, route);
          if (!sourceLabel.isBlank() && !sensitiveLabel(sourceLabel)) {
            if (view.isEnabled()) add(view, "tap", sourceLabel);
          } else if (manualTap(label) || sensitiveLabel(label)) {
            manual(label, "Periksa formulir lalu tekan tombol aplikasi sendiri.");
          } else if (view.isEnabled()) add(view, "tap", label);
        }
        if (view instanceof ViewGroup group) {
          for (int i = 0; i < group.getChildCount() && visited <= MAX_NODES; i++) walk(group.getChildAt(i));
        }
      }
    }

    /**
     * walk sends larger spinners to manual, so this check fires when a list grows after capture.
     */
    private static List<String> options(Spinner spinner) {
      Adapter adapter = spinner.getAdapter();
      List<String> values = new ArrayList<>();
      if (adapter == null) return values;
      need(
          adapter.getCount() <= MAX_OPTIONS,
          "Daftar pilihan berubah; baca kembali formulir.");
      for (int i = 0; i < adapter.getCount(); i++) {
        // Items become text through String.valueOf, so a null item reads "null". Each item is cut
        // at 256 characters.
        values.add(shortText(String.valueOf(adapter.getItem(i)), 256));
      }
      return values;
    }

    /**
     * This throws if a target view was collected or an input became sensitive. In either case
     * validate and verify fail instead of reading its value.
     */
    private JSONObject state() {
      JSONArray entries = new JSONArray();
      for (Target target : targets.values()) {
        View view = target.view.get();
        need(view != null, "Halaman sudah berubah. Baca kembali formulir.");
        JSONObject entry =
            o(
                "id",
                target.id,
                "type",
                target.type,
                "label",
                target.label,
                "enabled",
                view.isEnabled());
        if (view instanceof EditText field) {
          boolean secret = password(field) || sensitiveLabel(label(view));
          need(!secret, "Kolom berubah menjadi data pribadi; isi sendiri pada aplikasi.");
          String value = field.getText() == null ? "" : field.getText().toString();
          NativeJson.put(entry, "value", shortText(value, MAX_TEXT));
          // The full value is hashed, so an edit past MAX_TEXT still changes the fingerprint even
          // though the shown value is cut.
          NativeJson.put(entry, "valueFingerprint", NativeOffice.hash(o("value", value)));
          NativeJson.put(entry, "inputType", field.getInputType());
        } else if (view instanceof Spinner spinner) {
          List<String> values = options(spinner);
          JSONArray preview = new JSONArray();
          for (int i = 0; i < Math.min(30, values.size()); i++) preview.put(values.get(i));
          // A position outside the list, including -1 for no selection, reads as "".
          String current =
              spinner.getSelectedItemPosition() >= 0
                      && spinner.getSelectedItemPosition() < values.size()
                  ? values.get(spinner.getSelectedItemPosition())
                  : "";
          NativeJson.put(entry, "value", current);
          NativeJson.put(entry, "options", preview);
          NativeJson.put(entry, "optionCount", values.size());
          // The fingerprint covers every option, while the entry shows only the first 30.
          NativeJson.put(entry, "optionsFingerprint", NativeOffice.hash(o("options", new JSONArray(values))));
        } else if (view instanceof CheckBox checkbox) {
          NativeJson.put(entry, "value", checkbox.isChecked());
        } else
          NativeJson.put(
              entry,
              "value",
              sourcePickerLabel(view, route).isBlank()
                  ? label(view)
                  : sourcePickerLabel(view, route));
        entries.put(entry);
      }
      return o(
          "schema",
          1,
          "captureId",
          captureId,
          "route",
          route,
          "entries",
          entries,
          "manual",
          manual,
          "truncated",
          truncated);
    }

    private View current(Target target) {
      View ownerRoot = root.get();
      View view = target.view.get();
      // Reject detached, hidden or disabled views and views no longer under the captured root.
      need(
          ownerRoot != null
              && view != null
              && ownerRoot.getVisibility() == View.VISIBLE
              && view.getVisibility() == View.VISIBLE
              && ownerRoot.isAttachedToWindow()
              && ownerRoot.isShown()
              && view.isAttachedToWindow()
              && view.isShown()
              && view.isEnabled(),
          "Kolom atau halaman sudah tidak aktif. Baca kembali formulir.");
      // A view can stay attached and shown after moving under another parent. Walking parents up
      // to the captured root catches that.
      View walk = view;
      boolean connected = false;
      while (walk != null) {
        if (walk == ownerRoot) {
          connected = true;
          break;
        }
        ViewParent parent = walk.getParent();
        walk = parent instanceof View next ? next : null;
      }
      need(connected, "Kolom sudah berpindah halaman. Baca kembali formulir.");
      return view;
    }

    void validate(JSONObject action) {
      uiThread();
      need(action != null && !manualRoute(route), "Langkah ini harus dilakukan sendiri pada menu aplikasi.");
      // Keys outside these four are refused. captureId is optional but must match when given.
      Set<String> fields = Set.of("type", "id", "value", "captureId");
      Iterator<String> actionFields = action.keys();
      while (actionFields.hasNext()) {
        need(fields.contains(actionFields.next()), "Perintah bantuan tidak dikenal.");
      }
      need(
          !action.has("captureId") || captureId.equals(action.optString("captureId")),
          "Pratinjau bantuan berasal dari halaman lama.");
      Target target = targets.get(action.optString("id"));
      // The type must equal the captured kind, so a fill cannot be aimed at a tap target.
      need(target != null && target.type.equals(action.optString("type")), "Kolom bantuan tidak ditemukan pada halaman ini.");
      View view = current(target);
      // The hash of a fresh state must equal the one taken at capture. Once any captured value,
      // option list or enabled flag changes, every later validate on this capture fails and a new
      // snapshot is needed. That includes a change made by execute on this same capture.
      need(fingerprint.equals(NativeOffice.hash(state())), "Isian berubah sejak pratinjau dibuat. Baca kembali sebelum menerapkan bantuan.");
      switch (target.type) {
        case "fill_text" -> {
          need(
              view instanceof EditText field
                  && !password(field)
                  && !sensitiveLabel(label(view))
                  && action.opt("value") instanceof String,
              "Kolom ini harus diisi sendiri.");
          // Control characters other than newline and tab are refused, not stripped.
          String value = action.optString("value");
          need(
              value.length() <= MAX_TEXT && !value.matches("(?s).*[\\p{Cntrl}&&[^\\n\\t]].*"),
              "Teks terlalu panjang atau belum dapat dipakai.");
        }
        case "choose_option" -> {
          need(
              view instanceof Spinner && action.opt("value") instanceof String,
              "Pilihan bantuan belum sesuai.");
          String value = action.optString("value");
          // Exactly one match is required. Duplicate option texts are refused because selection
          // goes by the first index.
          need(
              options((Spinner) view).stream().filter(value::equals).count() == 1,
              "Pilih satu pilihan yang jelas dari daftar aplikasi.");
        }
        // set_checked passes here, but only execute applies it; both batch paths refuse it.
        case "set_checked" ->
            need(
                view instanceof CheckBox
                    && action.opt("value") instanceof Boolean
                    && !attestation(label(view)),
                "Persetujuan ini harus diperiksa sendiri.");
        case "tap" -> {
          // A tap carries no value; only a matching source pick or a plain, non-mutating button passes.
          String sourceLabel = sourcePickerLabel(view, route);
          // The picker label read now must equal the one captured.
          boolean sourceSpecific =
              !sourceLabel.isBlank()
                  && sourceLabel.equals(target.label)
                  && !sensitiveLabel(sourceLabel);
          // A plain tap needs no picker label and a label outside the manual and sensitive lists.
          boolean safePlainAction =
              sourceLabel.isBlank()
                  && !manualTap(label(view))
                  && !sensitiveLabel(label(view));
          boolean clickable =
              view.hasOnClickListeners()
                  || !NativeAssistantSourceSurface.label(view, route).isBlank();
          need(
              !action.has("value") && (sourceSpecific || safePlainAction) && clickable,
              "Periksa dan tekan tombol aplikasi sendiri.");
        }
        default -> throw new IllegalStateException("Jenis bantuan belum tersedia.");
      }
    }

    /**
     * Runs validate first, so an invalid action throws instead of returning false. A picker label
     * allows the tap outright. Otherwise the word list and whole-word ya or tidak refuse it before
     * any route or label pattern is tried.
     */
    boolean sourceNavigation(JSONObject action) {
      validate(action);
      Target target = targets.get(action.optString("id"));
      View view = current(target);
      if (!target.type.equals("tap")) return false;
      if (!sourcePickerLabel(view, route).isBlank()) return true;
      String label = normalized(target.label);
      if (label.matches("(?s).*\\b(?:ya|tidak)\\b.*")
          || List.of(
                  "simpan",
                  "kirim",
                  "hapus",
                  "setuju",
                  "siap",
                  "selesai",
                  "batal",
                  "konfirmasi",
                  "koordinat",
                  "jalur",
                  "quarry",
                  "digitasi",
                  "kamera",
                  "foto",
                  "selfie",
                  "terima",
                  "serahkan")
              .stream()
              .anyMatch(label::contains)) return false;
      boolean pickerSurface =
          route.startsWith("pick-unit:")
              || route.equals("pick-stock")
              || route.startsWith("pick-fuel:")
              || route.startsWith("list:")
              || route.startsWith("planning:list:");
      // Example: route "detail:unit:7" with label "ubah unit dt-12" passes. A "pilih barang" label
      // passes on any route.
      boolean editableSource =
          (route.startsWith("detail:") || route.contains(":detail:") || route.startsWith("supply:"))
              && label.matches("^(edit|ubah) (unit|alat|barang|catatan|rencana|permintaan|do)(\\s.*)?$");
      return (pickerSurface && view instanceof ViewGroup)
          || editableSource
          || label.matches("^(pilih|ganti) (unit|alat|barang|persediaan|rencana|sumber)(\\s.*)?$");
    }

    /**
     * Every action is validated before any is applied, so one rejected action leaves the form
     * untouched. The returned count leaves out text fields that already held the requested value.
     */
    int executeVisibleBatch(JSONArray actions) {
      uiThread();
      // A non-object element reads as null and fails in validate.
      need(actions != null && actions.length() <= 20, "Terlalu banyak langkah pada satu halaman.");
      Set<String> seen = new HashSet<>();
      int picks = 0;
      for (int i = 0; i < actions.length(); i++) {
        JSONObject action = actions.optJSONObject(i);
        validate(action);
        need(seen.add(action.optString("id")), "Kolom yang sama tidak boleh diubah dua kali dalam satu langkah.");
        String type = action.optString("type");
        need(
            Set.of("fill_text", "choose_option", "tap").contains(type),
            "Persetujuan dan posisi harus diisi sendiri.");
        if (type.equals("tap")) {
          // A tap must be the only step and must be a recognized source pick.
          need(
              actions.length() == 1 && sourceNavigation(action),
              "Asisten hanya boleh memilih sumber atau membuka kolom; tombol penyimpanan tetap diperiksa pengguna.");
        }
        // Choices and taps share one budget of a single pick per batch.
        if (type.equals("choose_option") || type.equals("tap")) picks += 1;
      }
      need(picks <= 1, "Pilihan sumber harus diperiksa satu per satu pada halaman terbaru.");
      int applied = 0;
      // Two phases: text fields first, then choices and taps.
      for (int phase = 0; phase < 2; phase++) for (int i = 0; i < actions.length(); i++) {
        JSONObject action = actions.optJSONObject(i);
        boolean text = action.optString("type").equals("fill_text");
        if (text != (phase == 0)) continue;
        Target target = targets.get(action.optString("id"));
        // Each target is resolved again because an earlier setText can run text listeners that
        // hide, disable or detach a later target.
        View view = current(target);
        if (text) {
          EditText field = (EditText) view;
          String requested = action.optString("value");
          if (field.getText() != null && field.getText().toString().equals(requested)) continue;
          need(!password(field) && !sensitiveLabel(label(view)), "Kolom pribadi harus diisi sendiri.");
          field.setText(requested);
          // An input filter or text watcher may rewrite the text. A mismatch stops the batch with
          // earlier fields already changed.
          need(
              field.getText().toString().equals(requested),
              "Aplikasi menyesuaikan nilai. Periksa kembali isian.");
        } else if (action.optString("type").equals("choose_option")) {
          Spinner spinner = (Spinner) view;
          List<String> values = options(spinner);
          need(values.contains(action.optString("value")), "Pilihan sumber berubah.");
          spinner.setSelection(values.indexOf(action.optString("value")));
        } else {
          need(performSource(view), "Pilihan belum terbuka. Pilih sumber pada halaman ini.");
        }
        applied += 1;
      }
      return applied;
    }

    /**
     * Runs the same checks as executeVisibleBatch, and nothing changes before the first posted
     * frame. The returned Motion can stop the run.
     */
    Motion animateVisibleBatch(JSONArray actions, Guard85 guard, Listener85 listener) {
      uiThread();
      need(guard != null && listener != null && guard.current(), "Halaman atau akun sudah berubah. Baca kembali sebelum menjalankan asisten.");
      need(actions != null && actions.length() <= 20, "Terlalu banyak langkah pada satu halaman.");
      Set<String> seen = new HashSet<>();
      List<JSONObject> fields = new ArrayList<>();
      int picks = 0;
      for (int i = 0; i < actions.length(); i++) {
        JSONObject action = actions.optJSONObject(i);
        validate(action);
        need(seen.add(action.optString("id")), "Kolom yang sama tidak boleh diubah dua kali dalam satu langkah.");
        String type = action.optString("type");
        need(
            Set.of("fill_text", "choose_option", "tap").contains(type),
            "Persetujuan dan posisi harus diisi sendiri.");
        if (type.equals("tap")) {
          need(
              actions.length() == 1 && sourceNavigation(action),
              "Asisten hanya boleh memilih sumber; tombol penyimpanan tetap diperiksa pengguna.");
        }
        if (type.equals("choose_option") || type.equals("tap")) {
          picks += 1;
        }
      }
      need(picks <= 1, "Pilihan sumber harus diperiksa satu per satu pada halaman terbaru.");
      for (int phase = 0; phase < 2; phase++) {
        for (int i = 0; i < actions.length(); i++) {
          JSONObject action = actions.optJSONObject(i);
          if (action.optString("type").equals("fill_text") != (phase == 0)) continue;
          fields.add(NativeJson.copy(action));
        }
      }
      Animated run = new Animated(fields, guard, listener);
      run.start();
      return run;
    }

    /**
     * performClick returns false when no click listener ran.
     */
    private boolean performSource(View view) {
      return NativeAssistantSourceSurface.label(view, route).isBlank()
          ? view.performClick()
          : NativeAssistantSourceSurface.perform(view, route);
    }

    /**
     * Applies one validated action at once. The kind and count limits of the batch paths do not
     * apply here.
     */
    void execute(JSONObject action) {
      validate(action);
      Target target = targets.get(action.optString("id"));
      View view = current(target);
      switch (target.type) {
        case "fill_text" -> {
          EditText field = (EditText) view;
          field.setText(action.optString("value"));
          need(
              field.getText() != null
                  && field.getText().toString().equals(action.optString("value")),
              "Kolom menyesuaikan isian. Periksa nilai yang tampil sebelum melanjutkan.");
        }
        case "choose_option" -> {
          Spinner spinner = (Spinner) view;
          // validate has just found exactly one match, so indexOf gives that option.
          spinner.setSelection(options(spinner).indexOf(action.optString("value")));
        }
        case "tap" ->
            need(
                performSource(view),
                "Tombol belum dapat dibuka. Gunakan tombol aplikasi sendiri.");
        case "set_checked" -> ((CheckBox) view).setChecked(action.optBoolean("value"));
        default -> throw new IllegalStateException("Jenis bantuan belum tersedia.");
      }
    }

    private static final class Target {
      final String id;
      final String type;
      final String label;
      final WeakReference<View> view;

      Target(String id, String type, String label, View view) {
        this.id = id;
        this.type = type;
        this.label = label;
        this.view = new WeakReference<>(view);
      }
    }

    private final class Animated implements Motion {
      private final List<JSONObject> actions;
      private final Guard85 guard;
      private final Listener85 listener;
      private final Handler handler = new Handler(Looper.getMainLooper());
      /**
       * When the animator scale is zero, no delays are used and each text value is written in one
       * step.
       */
      private final boolean reduced = !ValueAnimator.areAnimatorsEnabled();
      private final Runnable frame = this::frame;
      private int index;
      private int changed;
      private int offset;
      private int chunk;
      private Target target;
      private String value = "";
      private EditText focused;
      /**
       * advance and restoreFocusPolicy do not clear focusAnchor. After a field is filled, focus
       * must stay on it until the next text field takes it; moving focus away stops the run.
       */
      private EditText focusAnchor;
      private boolean priorSoftInput;
      private boolean running = true;
      /**
       * Starts at the capture fingerprint; verify compares every frame against it.
       */
      private String expected = fingerprint;
      private boolean cue;

      Animated(List<JSONObject> actions, Guard85 guard, Listener85 listener) {
        this.actions = actions;
        this.guard = guard;
        this.listener = listener;
      }

      void start() {
        handler.post(frame);
      }

      @Override
      public boolean active() {
        uiThread();
        return running;
      }

      @Override
      public void cancel() {
        uiThread();
        if (!running) return;
        running = false;
        handler.removeCallbacks(frame);
        restoreFocusPolicy();
      }

      private void restoreFocusPolicy() {
        if (focused != null) {
          focused.setShowSoftInputOnFocus(priorSoftInput);
          focused = null;
        }
      }

      private void verify() {
        need(
            running && guard.current(),
            "Halaman, akun atau tugas berubah. Isian yang terlihat tetap dipertahankan.");
        need(
            expected.equals(NativeOffice.hash(NativeAssistantUiBridge.Capture.this.state())),
            "Isian berubah saat asisten bekerja. Perubahan pengguna dipertahankan.");
        if (target == null) return;
        View view = NativeAssistantUiBridge.Capture.this.current(target);
        need(
            !sensitiveLabel(label(view)),
            "Kolom pribadi harus diisi sendiri.");
        if (view instanceof EditText field) {
          need(
              !password(field) && field.getKeyListener() != null,
              "Kolom ini harus diisi sendiri.");
        }
        if (focusAnchor != null) {
          need(
              focusAnchor.hasFocus(),
              "Fokus berpindah. Asisten berhenti agar tidak mengganggu isian pengguna.");
        }
      }

      private void fail(Exception error) {
        if (!running) return;
        running = false;
        handler.removeCallbacks(frame);
        restoreFocusPolicy();
        listener.stopped(
            error.getMessage() == null
                ? "Asisten berhenti. Periksa isian yang terlihat."
                : error.getMessage());
      }

      private void finish() {
        if (!running) return;
        running = false;
        handler.removeCallbacks(frame);
        restoreFocusPolicy();
        listener.done(changed);
      }

      private void advance() {
        restoreFocusPolicy();
        index += 1;
        target = null;
        offset = 0;
        cue = false;
        handler.post(frame);
      }

      /** Verifies the target, lets the listener highlight it, then schedules the next frame. */
      private void presentCue(View view, String kind) {
        verify();
        listener.target(view, target.label, !kind.equals("fill_text"));
        // The listener may cancel inside target(), so running is rechecked before scheduling the
        // next frame.
        if (!running) return;
        cue = true;
        handler.postDelayed(frame, reduced ? 0 : 220);
      }

      private void frame() {
        if (!running) return;
        try {
          verify();
          if (index >= actions.size()) {
            finish();
            return;
          }
          JSONObject action = actions.get(index);
          String kind = action.optString("type");
          // The first frame of an action resolves the target, skips it if already done, takes
          // focus and scrolls. Later frames show the cue, then type or pick.
          if (target == null) {
            target = targets.get(action.optString("id"));
            need(target != null, "Kolom bantuan tidak ditemukan.");
            View view = NativeAssistantUiBridge.Capture.this.current(target);
            verify();
            // An already matching field or selection is skipped and not counted in changed. A null
            // selected item compares as the text "null".
            if ((kind.equals("fill_text") && ((EditText) view).getText().toString().equals(action.optString("value")))
                || kind.equals("choose_option") && String.valueOf(((Spinner) view).getSelectedItem()).equals(action.optString("value"))) {
              advance();
              return;
            }
            if (view instanceof EditText field) {
              // The soft-input flag is saved and turned off so focusing does not raise the
              // keyboard. restoreFocusPolicy puts it back on every advance, stop, finish or
              // cancel.
              priorSoftInput = field.getShowSoftInputOnFocus();
              focused = field;
              focusAnchor = field;
              field.setShowSoftInputOnFocus(false);
              need(field.requestFocus() && field.hasFocus(), "Kolom belum dapat difokuskan. Isi sendiri pada halaman ini.");
              InputMethodManager manager =
                  (InputMethodManager) field.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
              if (manager != null) manager.hideSoftInputFromWindow(field.getWindowToken(), 0);
              value = action.optString("value");
              // The chunk is the code point count divided by 28, rounded up, so text appears in
              // about 28 steps 44 ms apart. Example: 100 code points gives 4 per step, 25 steps,
              // about 1.1 s. An empty value still gets a chunk of 1 and clears the field in one
              // step.
              chunk = Math.max(
                  1,
                  (value.codePointCount(0, value.length()) + 27) / 28);
            }
            boolean scrolled =
                view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), reduced);
            verify();
            // With reduced motion the scroll is immediate, so the cue is shown in this same frame.
            if (scrolled && !reduced) {
              // Give the scroll a frame to settle before showing the cue.
              handler.postDelayed(frame, 220);
              return;
            }
            presentCue(view, kind);
            return;
          }
          // Recheck the page after the scroll frame.
          verify();
          View view = NativeAssistantUiBridge.Capture.this.current(target);
          if (!cue) {
            presentCue(view, kind);
            return;
          }
          if (kind.equals("fill_text")) {
            EditText field = (EditText) view;
            // Offsets move by code points, so a surrogate pair is never split across two setText
            // calls.
            int remaining = value.codePointCount(offset, value.length());
            offset =
                reduced
                    ? value.length()
                    : value.offsetByCodePoints(
                        offset, Math.min(chunk, remaining));
            String next = value.substring(0, offset);
            field.setText(next);
            need(field.getText() != null && field.getText().toString().equals(next), "Aplikasi menyesuaikan nilai. Periksa kembali isian.");
            field.setSelection(field.getText().length());
            // expected is refreshed after each of the run's own writes, so verify only trips on
            // changes made elsewhere.
            expected = NativeOffice.hash(NativeAssistantUiBridge.Capture.this.state());
            verify();
            if (offset == value.length()) {
              changed += 1;
              advance();
            } else handler.postDelayed(frame, 44);
            return;
          }
          restoreFocusPolicy();
          if (kind.equals("choose_option")) {
            Spinner spinner = (Spinner) view;
            List<String> values = options(spinner);
            String requested = action.optString("value");
            need(values.stream().filter(requested::equals).count() == 1, "Pilihan sumber berubah. Pilih sumber pada halaman terbaru.");
            spinner.setSelection(values.indexOf(requested));
            need(String.valueOf(spinner.getSelectedItem()).equals(requested), "Aplikasi menyesuaikan pilihan. Periksa sumber yang terlihat.");
            changed += 1;
            // A choice ends the run at once. This holds because both batch paths allow at most one
            // choice or tap and order it after all text fields.
            finish();
            return;
          }
          need(
              kind.equals("tap") && sourceNavigation(action),
              "Pilihan ini perlu dilakukan sendiri.");
          need(performSource(view), "Pilihan belum terbuka. Gunakan sumber pada halaman ini.");
          changed += 1;
          finish();
        } catch (Exception error) {
          fail(error);
        }
      }
    }
  }
}
