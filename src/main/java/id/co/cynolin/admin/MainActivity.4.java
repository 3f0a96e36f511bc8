package id.co.cynolin.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  private NativeAccountScreen accountScreen;
  private NativeFeatureScreen activeFeature;
  private NativeAssistantController assistant;
  private JSONObject assistantDocumentScope110;
  private JSONObject assistantFormProof84;
  private JSONObject assistantFormRequest84;
  private boolean assistantFormRestored84;
  private JSONObject assistantFormScope84;
  private NativeAssistantQuickItem90 assistantQuick90;
  private AlertDialog assistantReviewDialog84;
  private boolean assistantSourceRegistration84;
  private LinearLayout body;
  private long fieldRenderSerial;
  private volatile boolean openingPdf;
  private NativePhotoCapture photoCapture;
  private volatile boolean saving;
  private NativeStore store;
  private NativeVideoBackdrop88 videoBackdrop88;
  private boolean workContextReady;
  private final NativeRules.Navigation nav = new NativeRules.Navigation("work:fields");
  private final NativeFieldTasks fieldTasks = new NativeFieldTasks(files);
  private String scopedAccountId = "";
  private final NativeAssistantSourceSurface87 assistantSources87 = new NativeAssistantSourceSurface87();
  private String assistantFormOperation84 = "";
  private String assistantFormAppliedRoute84 = "";
  private String assistantQuickSlot90 = "";
  private String assistantQuickSavedOperation94 = "";
  private final NativeDailyReportScreen dailyReportScreen = new NativeDailyReportScreen();
  /**
   * A non-blank value marks a pending restart, and the assistant stays unavailable until it is
   * blank again.
   */
  private String clearedSiteForRestart = "";
  private final NativeBackupScreen backupScreen = new NativeBackupScreen();
  private String department = "infrastructure";
  private String jobDesk = "";
  private String site = "SAA";
  private String editingId = "";
  private String editingKind = "";
  private final LinkedHashMap<String, View> fields = new LinkedHashMap<>();

  private boolean bindAccount() {
    // When the active account is no longer the scoped one, this returns false and the caller must
    // stop rendering. If saves, PDF opening, field tasks or backups are still running, a holding
    // screen is shown and the render is retried every 350 ms until they finish. Only then is the
    // activity recreated.
    if (!NativeAccountStorage.activeAccountId(getApplicationContext()).equals(scopedAccountId)) {
      if (saving || openingPdf || fieldTasks.busy() || backupScreen.busy()) {
        hideKeyboard();
        LinearLayout transition = column();
        transition.setPadding(dp(24), dp(40), dp(24), dp(24));
        transition.setBackground(NativeUiTheme.backdrop(this));
        transition.addView(text("Menyelesaikan pekerjaan akun sebelumnya", 20, true));
        transition.addView(text("Tunggu sebentar. Data tetap disimpan pada akun asal.", 16, false));
        setContentView(transition);
        transition.postDelayed(() -> {
          if (alive()) render();
        }, 350L);
        return false;
      }
      recreate();
      return false;
    }
    if (accountScreen.permitsWork()) {
      NativeWorkContext.Selection selection = NativeWorkContext.load(
          store, accountScreen.jobDesk(), accountScreen.isManager(), accountScreen.sites());
      // The first bind adopts the stored job desk and site. Later binds keep the user's choice and
      // reset only the job desk, and only when the account's role no longer allows it. The site is
      // never reset here.
      if (!workContextReady) {
        jobDesk = selection.jobDesk();
        site = selection.site();
        workContextReady = true;
      } else if (!NativeWorkContext.roleAllowed(
          jobDesk, accountScreen.jobDesk(), accountScreen.isManager())) {
        jobDesk = selection.jobDesk();
      }
      // Only the warehouse and delivery job desks map to logistics. Every other value, including
      // an unknown one, maps to infrastructure.
      department = Set.of("warehouse", "delivery").contains(jobDesk)
          ? "logistics" : "infrastructure";
      if (assistantFormScope84 != null) {
        // An assistant form belongs to one site, job desk, account and service origin. If any of
        // these changes, the form state is discarded.
        if (!site.equals(assistantFormScope84.optString("site"))
            || !jobDesk.equals(assistantFormScope84.optString("jobDesk"))
            || !scopedAccountId.equals(assistantFormScope84.optString("accountId"))
            || !NativeAccountStorage.serviceOrigin(store.context())
                .equals(assistantFormScope84.optString("origin"))) {
          clearAssistantForm84();
        }
      }
    }
    return true;
  }

  private boolean assignedWorkSite() {
    return accountScreen != null && accountScreen.sites().contains(site);
  }

  private Department chosen() {
    return Department.find(department);
  }

  private NativeJobDesk workspace() {
    NativeJobDesk found = NativeJobDesk.find(jobDesk);
    // An unknown job desk falls back to the first one listed, which assumes the list is never
    // empty.
    if (found == null) found = NativeJobDesk.all().get(0);
    return found.atSite(site);
  }

  private String departmentName(Department department) {
    switch (department.id()) {
      case "hr":
        return "Kepegawaian";
      case "finance":
        return "Keuangan";
      case "procurement":
        return "Pengadaan";
      default:
        return department.title();
    }
  }

  private String departmentTitle() {
    return chosen() == null ? "Delta Mahakam" : departmentName(chosen());
  }

  private String siteLabel() {
    return NativeSites.label(store, site);
  }

  private LinearLayout column() {
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    return layout;
  }

  private GradientDrawable surface(int color) {
    return NativeUiTheme.surface(this, color, 18, true);
  }

  private TextView text(String value, int sp, boolean bold) {
    TextView view = new TextView(this);
    view.setText(value);
    // Snap to the three text sizes used across the screens.
    view.setTextSize(sp >= 20 ? 20f : sp >= 16 ? 16f : 14f);
    view.setTextColor(0xFFF7FBFF);
    view.setLineSpacing(dp(2), 1f);
    NativeUiTheme.textFace(view, bold);
    return view;
  }

  private LinearLayout.LayoutParams space(int top) {
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.topMargin = dp(top);
    return params;
  }

  private void add(View view, int top) {
    body.addView(view, space(top));
  }

  private void heading(String title, String detail) {
    add(text(title, 20, true), 6);
    if (!detail.isEmpty()) {
      TextView view = text(detail, 14, false);
      view.setTextColor(0xFFD0DEEB);
      add(view, 8);
    }
  }

  private Button button(String label, boolean primary, Runnable action) {
    Button button =
        NativeArt.button(this, label, primary, 0, action);
    button.setMaxLines(4);
    button.setEllipsize(null);
    return button;
  }

  private void accessibleButton(View view, String label) {
    view.setFocusable(true);
    view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    view.setContentDescription(label);
    view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
      @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(host, info);
        info.setClassName(Button.class.getName());
      }
    });
    // Children are hidden from accessibility so the card is announced once, as a single button
    // with its combined label.
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int index = 0; index < group.getChildCount(); index++) {
        group.getChildAt(index).setImportantForAccessibility(
            View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      }
    }
  }

  private void card(String title, String detail, Runnable action) {
    card(body, title, detail, action);
  }

  private LinearLayout card(LinearLayout parent, String title, String detail, Runnable action) {
    LinearLayout box = column();
    box.setPadding(dp(16), dp(16), dp(16), dp(16));
    NativeUiTheme.styleCard(box);
    box.addView(text(title, 16, true));
    if (!detail.isEmpty()) {
      TextView view = text(detail, 14, false);
      view.setTextColor(0xFFD0DEEB);
      box.addView(view, space(6));
    }
    // Only clickable cards get the button role and the 72 dp minimum touch height.
    if (action != null) {
      box.setOnClickListener(ignored -> action.run());
      accessibleButton(
          box, title + (detail.isEmpty() ? "" : ". " + detail));
      box.setMinimumHeight(dp(72));
    }
    parent.addView(box, space(12));
    return box;
  }

  private void message(String text) {
    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
  }

  private void hideKeyboard() {
    View focus = getCurrentFocus();
    // With nothing focused, the keyboard is left as it is.
    if (focus != null) {
      InputMethodManager manager =
          getSystemService(InputMethodManager.class);
      manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
      focus.clearFocus();
    }
  }

  private NativeAssistantController.Host assistantHost84() {
    return new NativeAssistantController.Host() {
      @Override public Activity activity() { return MainActivity.this; }
      @Override public View content() {
        // The assistant reads the operation's own view when the source surface provides one, and
        // otherwise the whole body.
        View operation = assistantSources87.content(
            featureHost, assistantFormOperation84, nav.current());
        return operation == null ? body : operation;
      }
      @Override public NativeFeatureHost feature() { return featureHost; }
      @Override public String route() { return nav.current(); }
      @Override public long screenRevision() { return fieldRenderSerial; }
      @Override public boolean ready() {
        // The assistant may act only when no save, PDF, field task or backup work is in progress
        // and no review dialog is open. The account must still be the scoped one, and no site may
        // be cleared and waiting for restart.
        return alive() && store != null && accountScreen != null && body != null
            && scopedAccountId.equals(NativeAccountStorage.activeAccountId(store.context()))
            && !saving && !openingPdf && !fieldTasks.busy() && !backupScreen.busy()
            && !backupScreen.ownsWork() && assistantReviewDialog84 == null
            && clearedSiteForRestart.isBlank();
      }
      @Override public void previewPdf(File pdf, String token) throws Exception {
        dailyReportScreen.adoptAssistantPdf(featureHost, pdf, token);
        featureHost.assistantOpenRoute96("reports:preview");
      }
      @Override public void requestDocument110() {
        chooseAssistantDocument110();
      }
      @Override public boolean documentsAvailable110() {
        return true;
      }
    };
  }

  private void chooseAssistantDocument110() {
    try {
      if (assistant == null || !assistant.available()) {
        throw new IllegalStateException("Buka asisten pada akun dan lokasi yang aktif.");
      }
      // The scope is recorded before the picker opens. It is cleared again if launching fails, so
      // no stale scope is left behind.
      assistantDocumentScope110 = NativeAssistantAgentTools.captureScope(featureHost);
      startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
          .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
          .putExtra(Intent.EXTRA_MIME_TYPES, NativeAssistantDocuments110.MIME_TYPES)
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), 4717);
    } catch (Exception failure) {
      assistantDocumentScope110 = null;
      message("Pemilih berkas belum dapat dibuka. Coba kembali dari asisten.");
    }
  }

  /** QA-only: replaces the assistant with one driven by the given planner. */
  NativeAssistantController useAssistantPlannerForQa84(NativeAssistantController.Planner84 planner) {
    requireAssistantQa84();
    if (planner == null) throw new IllegalArgumentException("Planner uji diperlukan.");
    // The previous controller is closed first, so only one assistant stays attached.
    if (assistant != null) assistant.close();
    assistant = new NativeAssistantController(assistantHost84(), planner);
    assistant.attach();
    return assistant;
  }

  /** QA-only: replaces the assistant and installs the given planner on it. */
  NativeAssistantController useAssistantPlannerForQa115(NativeAssistantController.Planner115 planner) {
    requireAssistantQa84();
    if (planner == null) throw new IllegalArgumentException("Planner uji diperlukan.");
    if (assistant != null) assistant.close();
    assistant = new NativeAssistantController(assistantHost84());
    assistant.planner115ForQa(planner);
    assistant.attach();
    return assistant;
  }

  /** QA-only: choose the work context through the production context rules. */
  void selectAssistantWorkForQa84(String selectedJobDesk, String selectedSite) {
    requireAssistantQa84();
    NativeWorkContext.select(
        store, selectedJobDesk, selectedSite, featureHost.authorizationJobDesk(),
        featureHost.manager());
    featureHost.applySelectedWorkContext(selectedJobDesk, selectedSite);
  }

  /** QA-only: the feature host used by assistant tools. */
  NativeFeatureHost assistantFeatureForQa84() {
    requireAssistantQa84();
    return featureHost;
  }

  /** QA-only: the current route shared with the assistant. */
  String assistantRouteForQa84() {
    requireAssistantQa84();
    return nav.current();
  }

  /** QA-only: the open review dialog, if any. */
  AlertDialog assistantReviewForQa84() {
    requireAssistantQa84();
    return assistantReviewDialog84;
  }

  /** QA-only: the dialog of the quick item popup, if shown. */
  Dialog assistantQuickForQa90() {
    requireAssistantQa84();
    return assistantQuick90 == null ? null : assistantQuick90.dialog();
  }

  /** QA-only: deliver a camera result directly to the quick item popup. */
  void assistantQuickPhotoForQa90(JSONObject photo) {
    requireAssistantQa84();
    if (assistantQuick90 == null || !assistantQuick90.onPhoto(photo)) {
      throw new IllegalStateException("Foto belum diterima popup barang.");
    }
  }

  /** QA-only: the mounted video backdrop. */
  NativeVideoBackdrop88 debugBackdropForQa88() {
    requireAssistantQa84();
    return videoBackdrop88;
  }

  /** QA-only: runs the normal renderer. */
  void rerenderBackdropForQa88() {
    requireAssistantQa84();
    render();
  }

  /** QA-only: diagnostic of the assistant source surface. */
  JSONObject assistantSourceDiagnosticForQa87() {
    requireAssistantQa84();
    return assistantSources87.diagnostic87(featureHost, assistantFormOperation84, nav.current());
  }

  /** QA-only: attaches a photo through the active feature's photo entrypoint. */
  void assistantPhotoForQa87(JSONObject photo) {
    requireAssistantQa84();
    // A test photo must match the active site and pass evidence validation. A copy is handed on.
    if (activeFeature == null || photo == null
        || !site.equals(photo.optString("site")) || !NativeEvidence.valid(this, photo)) {
      throw new IllegalStateException("Foto uji harus sah dan sesuai halaman serta lokasi aktif.");
    }
    activeFeature.onPhoto("supply:" + nav.current(), NativeJson.copy(photo));
  }

  /**
   * QA hooks work only in a QA build and only on the main thread. Any other caller gets an
   * exception.
   */
  private static void requireAssistantQa84() {
    if (!NativeQaBuild.current() || Looper.myLooper() != Looper.getMainLooper()) {
      throw new IllegalStateException("Kendali uji hanya tersedia pada APK QA di utas tampilan.");
    }
  }

  private void clearAssistantForm84() {
    assistantQuickSavedOperation94 = "";
    if (assistantQuick90 != null) {
      // The field is cleared before close() runs. The popup's own current() check, and the
      // cancelled() identity check, then already treat it as replaced while it closes.
      NativeAssistantQuickItem90 stale = assistantQuick90;
      assistantQuick90 = null;
      assistantQuickSlot90 = "";
      stale.close();
    }
    assistantSources87.clear();
    assistantFormRequest84 = null;
    assistantFormScope84 = null;
    assistantFormOperation84 = "";
    assistantFormAppliedRoute84 = "";
    assistantFormProof84 = null;
    assistantFormRestored84 = false;
    assistantSourceRegistration84 = false;
  }

  private void restoreAssistantQuick94(String saved) {
    // Null, blank and oversized input (over 32768 characters) is dropped silently, without a
    // message.
    if (saved == null || saved.isBlank() || saved.length() > 32768) return;
    try {
      JSONObject resumed = new JSONObject(saved);
      // The saved state is accepted only with exactly five top-level keys and schema 1, and only
      // for the same operation, route and canonical scope as the live form. Key order in the scope
      // does not matter, because both sides are canonicalised.
      if (resumed.length() != 5 || resumed.optInt("schema") != 1
          || !resumed.optString("operationId").equals(assistantFormOperation84)
          || !resumed.optString("route").equals(nav.current())
          || assistantFormScope84 == null
          || !NativeJson.canonical(resumed.optJSONObject("scope"))
              .equals(NativeJson.canonical(assistantFormScope84))) {
        throw new IllegalStateException("Isian barang perlu diperiksa kembali pada pekerjaan yang sama.");
      }
      // The scope is checked twice: once against the stored scope, and once against the live
      // feature host. Both the saved state and the current account or site must still agree.
      NativeAssistantAgentTools.requireScope(featureHost, resumed.optJSONObject("scope"));
      if (!showAssistantQuick90("") || assistantQuick90 == null
          || !assistantQuick90.restore94(resumed.optJSONObject("ui"))) {
        throw new IllegalStateException("Popup barang belum bisa dipulihkan. Periksa formulir pada pekerjaan yang sama.");
      }
    } catch (Exception failure) {
      // On any failure, a partly restored popup is closed and unlinked so no half-built state
      // remains.
      if (assistantQuick90 != null) {
        assistantQuick90.close();
        assistantQuick90 = null;
        assistantQuickSlot90 = "";
      }
      message(safe(failure));
    }
  }

  private boolean showAssistantQuick90(String latestSlot) {
    // The quick item popup is offered only on a new stock record, on the route where the assistant
    // form was applied, with no review dialog open.
    if (!alive() || !nav.current().equals("edit:stock") || !editingKind.equals("stock")
        || !editingId.isBlank() || assistantFormScope84 == null
        || !nav.current().equals(assistantFormAppliedRoute84) || assistantReviewDialog84 != null) {
      return false;
    }
    JSONObject current = collect();
    JSONArray photos = current.optJSONArray("photos");
    // It is also offered only when the name field is editable and the form has no photos yet.
    if (!(fields.get("name") instanceof EditText)
        || (photos != null && photos.length() > 0)) {
      return false;
    }
    // An existing popup is never duplicated; this just reports whether it is visible.
    if (assistantQuick90 != null) return assistantQuick90.showing();
    try {
      JSONObject reviewedScope = NativeJson.copy(assistantFormScope84);
      NativeAssistantAgentTools.requireScope(featureHost, reviewedScope);
      String operation = assistantFormOperation84;
      // This fingerprint is taken before the popup opens. Any later edit to the form makes
      // current() fail, so the popup cannot write into a form the user has changed.
      String snapshot = NativeJson.fingerprint(collect());
      NativeStore notifySource = store;
      // This one-element holder lets the host callbacks compare against the popup before the
      // constructor has returned. It is filled right after construction.
      NativeAssistantQuickItem90[] created = new NativeAssistantQuickItem90[1];
      NativeAssistantQuickItem90 quick = new NativeAssistantQuickItem90(
          new NativeAssistantQuickItem90.Host() {
            @Override public Activity activity() { return MainActivity.this; }
            @Override public Context evidenceContext() { return notifySource.context(); }
            @Override public String site() { return reviewedScope.optString("site"); }
            @Override public String siteLabel() {
              return NativeSites.label(notifySource, site());
            }
            @Override public boolean current() {
              try {
                // The popup is valid only while it is still the current one, the store is
                // unchanged, the operation and route match, the record is still new, the form
                // fingerprint equals the one taken when it opened, and the reviewed scope still
                // passes the live check. Any exception counts as stale.
                return alive() && assistantQuick90 == created[0] && store == notifySource
                    && operation.equals(assistantFormOperation84)
                    && nav.current().equals("edit:stock") && editingId.isBlank()
                    && snapshot.equals(NativeJson.fingerprint(collect()))
                    && quickScope90(reviewedScope);
              } catch (Exception ignored) {
                return false;
              }
            }
            @Override public void requestCamera() {
              if (!current()) return;
              hideKeyboard();
              photoCapture.camera(nav.current(), assistantQuickSlot90, site());
            }

            @Override
            public void ready(
                String reviewedName, String reviewedQuantity, JSONObject photo) {
              if (!current()) {
                throw new IllegalStateException("Halaman barang berubah. Buka kembali pencatatan barang.");
              }
              JSONArray currentPhotos = collect().optJSONArray("photos");
              // This re-checks under the live form: at most one existing photo, and a valid
              // evidence photo taken at the reviewed site.
              if (!(fields.get("name") instanceof EditText)
                  || (currentPhotos != null && currentPhotos.length() >= 2)
                  || !NativeEvidence.valid(notifySource.context(), photo)
                  || !site().equals(photo.optString("site"))) {
                throw new IllegalStateException("Foto atau formulir barang berubah. Periksa pencatatan yang aktif.");
              }
              // The quantity is validated before it is trimmed and stored as the opening quantity.
              NativeRules.quantity(reviewedQuantity);
              reviewedQuantity = reviewedQuantity.trim();
              JSONObject draft = collect();
              NativeJson.put(draft, "name", reviewedName);
              quickDefault91(draft, "category",
                  NativeAssistantQuickItem90.proposedCategory(reviewedName));
              quickDefault91(draft, "unit",
                  NativeAssistantQuickItem90.proposedUnit(reviewedName));
              quickDefault91(draft, "location", siteLabel());
              NativeJson.put(draft, "assistantOpeningQuantity91", reviewedQuantity);
              NativeJson.put(draft, "assistantOpeningOperation91", operation);
              NativeJson.put(draft, "assistantOpeningDate91", NativeRules.today());
              JSONArray reviewedPhotos = draft.optJSONArray("photos");
              if (reviewedPhotos == null) reviewedPhotos = new JSONArray();
              reviewedPhotos.put(NativeJson.copy(photo));
              NativeJson.put(draft, "photos", reviewedPhotos);
              adoptQuickItem91(draft);
              // The popup state is cleared before the review opens, so a failure in the review
              // does not leave a dangling popup.
              assistantQuick90 = null;
              assistantQuickSlot90 = "";
              assistantQuickSavedOperation94 = "";
              try {
                if (assistant != null) assistant.reviewingNative84();
                reviewAssistantForm84("Simpan", () -> saveCoreRecord90());
              } catch (RuntimeException failure) {
                // The review could not be opened; the user saves the filled form manually.
                message("Rincian dan foto sudah ada di formulir. Periksa lalu tekan Simpan untuk membuka tinjauan.");
              }
            }
            @Override public void cancelled() {
              // State is reset only if this popup is still current, so a newer popup started
              // meanwhile is left alone.
              if (assistantQuick90 == created[0]) {
                assistantQuick90 = null;
                assistantQuickSlot90 = "";
                assistantQuickSavedOperation94 = "";
              }
              message("Pencatatan belum disimpan. Formulir bisa dilanjutkan.");
            }
          });
      created[0] = quick;
      assistantQuick90 = quick;
      assistantQuickSlot90 = "assistant:quick-item90:" + operation;
      // If the popup cannot be shown, its slot is released and it is closed, so no camera result
      // is routed to it.
      if (!quick.show()) {
        assistantQuick90 = null;
        assistantQuickSlot90 = "";
        quick.close();
        return false;
      }
      return true;
    } catch (Exception failure) {
      message(safe(failure));
      return false;
    }
  }

  /**
   * This turns a scope rejection into false for callers that only need a yes or no.
   */
  private boolean quickScope90(JSONObject reviewedScope) {
    try {
      NativeAssistantAgentTools.requireScope(featureHost, reviewedScope);
      return true;
    } catch (Exception failure) {
      return false;
    }
  }

  /**
   * Only blank values are filled, so entries the user already typed are kept.
   */
  private static void quickDefault91(JSONObject draft, String name, String value) {
    if (draft.optString(name).isBlank()) NativeJson.put(draft, name, value);
  }

}
