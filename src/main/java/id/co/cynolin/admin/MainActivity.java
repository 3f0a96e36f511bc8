/*
 * Runs the field app in one Activity that rebuilds its screens in code through render(), from the
 * route on top of nav. render() clears per-screen state and checks the account binding and job
 * access. It then lets the feature screen chosen by feature(route) fill the body, or draws a core
 * screen here: the record editor and its save path, listings, details, history, maps and PDF
 * pages. Feature screens and the assistant reach activity state through featureHost and
 * assistantHost, and the assistantForm* fields track one assistant-filled form at a time. Storage
 * is bound to the account active at onCreate, and an account switch forces recreate().
 */
package id.co.cynolin.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds all screen state in fields. The editing* values describe the core record open in the
 * editor and are reset at the start of each render(). The parked* values carry a collected form,
 * its baseline and its reason across one re-render, and editor() consumes them. fieldRenderSerial
 * is bumped on each render and whenever a review dialog opens, so a deferred callback can compare
 * the serial it captured and tell that the screen changed under it.
 */
public final class MainActivity extends Activity {
  // Theme colours as ARGB ints
  static final int BG = -15918038;
  static final int NAVY = -15455422;
  static final int TEAL = -4661761;
  static final int INK = -525313;
  static final int MUTED = -3088661;
  private static final int IMPORT_PDF = 4101;
  private static final int IMPORT_MAP = 4102;
  private static final int EXPORT_DESKTOP = 4103;
  /**
   * Route stack that drives render(). A fresh activity starts at the work-field picker. onCreate
   * may replace that starting section from the saved bundle, from an intent extra or from a
   * cleared-site restart.
   */
  private final NativeRules.Navigation nav = new NativeRules.Navigation("work:fields");
  private final NativeWorkPicker workPicker = new NativeWorkPicker();
  private final NativeSiteTourScreen siteTour = new NativeSiteTourScreen();
  /**
   * Single worker thread shared by map import, PDF copy, desktop export and the field task runner,
   * so these background jobs run one after another rather than in parallel. onDestroy shuts it
   * down after closing fieldTasks.
   */
  private final ExecutorService files = Executors.newSingleThreadExecutor();
  private final NativeFieldTasks fieldTasks = new NativeFieldTasks(files);
  private final NativeScrollPosition scrollPosition = new NativeScrollPosition();
  /**
   * Account-scoped record store, created once in onCreate from accountScope. connection() compares
   * officeStore against it to decide whether the cached office connection still belongs to this
   * store.
   */
  private NativeStore store;
  private NativeOffice officeConnection;
  private NativeStore officeStore;
  /**
   * Set true in onResume and false in onPause. Receipt recovery, the site tour and the backdrop
   * video depend on it. It is volatile, so reads from other threads see the latest value.
   */
  private volatile boolean activityResumed;
  private NativeLocationCapture locationCapture;
  /**
   * Account id, storage directory key and scoped context are fixed in onCreate. bindAccount()
   * compares scopedAccountId with the currently active account and recreates the activity when
   * they differ, so one instance keeps writing into a single account's storage. scopedStorageKey
   * is also saved with the instance state and checked on restore.
   */
  private String scopedAccountId = "";
  private String scopedStorageKey = "";
  private Context accountScope;
  private final NativeAssistantSourceSurface assistantSources = new NativeAssistantSourceSurface();
  private NativeAssistantQuickItem assistantQuick;
  private String assistantQuickSavedOperation = "";
  private boolean assistantSourceRegistration;
  private JSONObject assistantDocumentScope;
  private JSONObject assistantFormScope;
  private NativeAssistantTaskScreen assistantTaskScreen;
  private NativeAssistantController assistant;
  private final NativeAttendanceScreen attendanceScreen = new NativeAttendanceScreen();
  private final NativePlanningScreen planningScreen = new NativePlanningScreen();
  private final NativeReferenceScreen referenceScreen = new NativeReferenceScreen();
  private final NativeOperationalScreen operationalScreen = new NativeOperationalScreen();
  private final NativeResourceBookScreen resourceBookScreen = new NativeResourceBookScreen();
  private final NativeDailyReportScreen dailyReportScreen = new NativeDailyReportScreen();
  private final NativeDailyBriefScreen dailyBriefScreen = new NativeDailyBriefScreen();
  private final NativeProjectScreen projectScreen = new NativeProjectScreen();
  /**
   * Non-blank only between siteDataCleared() and the recreate() it triggers. onSaveInstanceState
   * then writes only this site, and the next onCreate discards all other saved state and opens the
   * site overview or project page for it. While it is set, the runFieldWork UI step skips its
   * re-render and the assistant host reports not ready.
   */
  private String clearedSiteForRestart = "";
  private final NativeSupplyScreen supplyScreen = new NativeSupplyScreen();
  private final NativeFieldScreen fieldScreen = new NativeFieldScreen();
  private final NativeSearchScreen searchScreen = new NativeSearchScreen();
  private final NativeBackupScreen backupScreen = new NativeBackupScreen();
  private final NativeOfficeScreen officeScreen = new NativeOfficeScreen();
  private final NativeSitesScreen sitesScreen = new NativeSitesScreen();
  private final NativeSiteSummaryPanel siteSummaryPanel = new NativeSiteSummaryPanel();
  private NativeAccountScreen accountScreen;
  private NativeUpdates updates;
  private NativePhotoCapture photoCapture;
  private LinearLayout root;
  private LinearLayout page;
  private FrameLayout backdropStage;
  private NativeVideoBackdrop videoBackdrop;
  private View backdropPage;
  private LinearLayout body;
  private boolean assistantFormRestored;
  private String assistantQuickSlot = "";
  private boolean workContextReady;
  private AlertDialog workContextDialog;
  private String assistantFormOperation = "";
  private String assistantFormAppliedRoute = "";
  private JSONObject assistantFormRequest;
  private JSONObject assistantFormProof;
  private AlertDialog assistantReviewDialog;
  /**
   * True only while save() runs its done callback for an assistant-applied form. A back()
   * triggered from that callback therefore does not clear the assistant form before
   * notifyAssistantNative84 reports the result.
   */
  private boolean assistantNativeSaveInFlight;
  private boolean editingSaved;
  private JSONObject parkedForm;
  /**
   * Snapshot handed from one render to the next editor() call. parkedForm replaces the seed,
   * parkedInitial and parkedInitialReason replace the unsaved-change baselines, and parkedReason
   * refills the correction reason. Each is nulled once consumed. A null baseline makes editor()
   * take a fresh baseline from the rebuilt fields.
   */
  private String parkedReason, parkedInitial, parkedInitialReason;
  private NativeModules.Module editingModule;
  /**
   * Selections made on picker screens and consumed by editor() when it opens the matching edit
   * route. A copied stock row, team fuel event or unit row is bound into the new form's seed and
   * then cleared, so each is applied once.
   */
  private JSONObject pendingStockChoice, pendingFuelChoice, pendingUnitChoice;
  /**
   * Store revision of the record being edited and of its working copy. render() zeroes both and
   * editor() reloads them. When a parked form is shown again, restoredEditingRevision and
   * restoredWorkingRevision override them.
   */
  private int editingRevision, editingWorkingRevision;
  private EditText correctionReason;
  private TextView formError;
  private NativeFeatureScreen activeFeature;
  private Runnable featureAction;
  private boolean optionalExpanded, drawingRoute, profileMoreExpanded;
  private Bitmap pdfBitmap;
  private int pdfPageIndex;
  /**
   * Counter of screen builds. render(), the assistant review dialog and the restored-proof warning
   * increment it. Callbacks capture it and later refuse to act, or skip a re-render, when it has
   * moved. Example: runFieldWork's UI step re-renders only if no other render happened while the
   * worker ran.
   */
  private long fieldRenderSerial;
  /**
   * Busy flags. openingPdf covers map import, PDF copy and export on the files thread, and saving
   * covers save(). receiptRecoveryAllowed holds the result of the last receipt recovery admission
   * check. guard() and many entry points refuse to act while openingPdf or saving is set.
   */
  private volatile boolean openingPdf, saving, receiptRecoveryAllowed;
  /**
   * Index into the status filter built by searchableRows: 0 shows all rows, 1 only rows not yet
   * saved, 2 only saved rows, 3 only rows that have a working copy.
   */
  private int recordFilter;
  /**
   * Whether the user has passed the field picker and the role picker. NativeWorkEntry.route uses
   * both to decide which entry screen render() actually shows.
   */
  private boolean entryRoleSelected, entryFieldSelected;
  private NativeMapView mapView;
  private TextView routeStatus;
  private String draftMapId = "";
  private String draftMapName = "";
  /**
   * Unsaved route being drawn on the map screen: the id of its map, its name and its points as a
   * JSON array. guard() asks before leaving a map route while points or a name are present, and
   * map() clears the draft when a different map is opened.
   */
  private JSONArray draftMapPoints = new JSONArray();
  /**
   * Recovery host callbacks. scope() and current() defer to receiptRecoveryScope and
   * receiptRecoveryCurrent. changed() either revokes store writes, reports a denied account
   * authority and turns further recovery off, or tells the office screen that recovery finished
   * for that store, connection and site.
   */
  private final NativeReceiptRecovery receiptRecovery = new NativeReceiptRecovery(new NativeReceiptRecovery.Host() {
    @Override public NativeReceiptRecovery.Scope scope() { return receiptRecoveryScope(); }
    @Override public boolean current(NativeReceiptRecovery.Scope scope) { return receiptRecoveryCurrent(scope); }
    @Override public void changed(NativeReceiptRecovery.Scope scope) {
      if (scope.office().accountAuthorityDenied()) {
        scope.store().revokeWrites();
        accountScreen.receiptAuthorityDenied(scope.office(), scope.accountId());
        receiptRecoveryAllowed = false;
        return;
      }
      officeScreen.receiptRecoveryCompleted(scope.store(), scope.office(), scope.site());
    }
  });
  /**
   * Starting values before onCreate restores state: department defaults to infrastructure and site
   * to a fixed default code. The editing* strings are reset by render() and set by editor().
   * lastSavedId holds the id returned by the most recent store write in save().
   */
  private String featureActionLabel = "", department = "infrastructure", jobDesk = "", site = "SAA", editingId = "", editingKind = "", initialForm = "", lastSavedId = "";
  private final LinkedHashMap<String, View> fields = new LinkedHashMap<>();
  /**
   * -1 means there is no revision to restore. Any value of 0 or more makes the next editor() call
   * use these instead of the revisions read from the store, and editor() then sets them back to
   * -1.
   */
  private int restoredEditingRevision = -1, restoredWorkingRevision = -1;
  /**
   * The mapPicker* values record the route, site, account and job desk at the moment the map file
   * picker opened, and importMap() proceeds only when all four still match. The editing* values
   * capture the site, job desk, account and department the editor opened under, and save() rejects
   * the write if site, job desk or account changed since.
   */
  private String initialReason = "", mapPickerRoute = "", mapPickerSite = "", mapPickerAccount = "", mapPickerJob = "", editingDepartment = "", editingSite = "", editingWorkJob = "", editingAccount = "";
  /**
   * Copy of the editor seed, including keys that have no visible field. collect() starts from it,
   * so hidden values such as unit or stock snapshots, links and photos carry into the saved body.
   */
  private JSONObject hiddenValues = new JSONObject();
  /**
   * Search text and the route it belongs to. searchableRows() clears the query and the filter when
   * the current route differs from searchRoute, so a query typed on one list does not carry over
   * to another.
   */
  private String searchRoute = "", searchQuery = "";
  private String pdfRecordId = "";
  // Redraws the screens that list documents or maps when the stored documents change.
  private final Runnable documentsChanged = () -> { if (alive() && (Set.of("documents", "maps", "home", "site-summary").contains(nav.current()) || nav.current().startsWith("planning:new:") || nav.current().startsWith("planning:edit:") || nav.current().startsWith("backup:"))) render(); };
  /**
   * Bridge through which every feature screen reads activity state and asks for navigation,
   * photos, location and assistant services. Account values fall back to empty strings or false
   * while accountScreen is null. requestLocation tags each request with the current route and
   * site, so the location receiver can reject results that arrive after the page changed.
   */
  private final NativeFeatureHost featureHost = new NativeFeatureHost() { @Override public Activity activity() { return MainActivity.this; } @Override public NativeStore store() { return store; } @Override public NativeOffice office() { return connection(); } @Override public String site() { return site; } @Override public boolean assignedWorkSite() { return MainActivity.this.assignedWorkSite(); } @Override public String department() { return department; } @Override public String jobDesk() { return MainActivity.this.jobDesk; } @Override public String authorizationJobDesk() { return accountScreen == null ? "" : accountScreen.jobDesk(); } @Override public boolean manager() { return accountScreen != null && accountScreen.isManager(); } @Override public boolean canChooseWorkContext() { return accountScreen != null && accountScreen.permitsWork(); } @Override public void chooseWorkContext() { MainActivity.this.chooseWorkContext(); } @Override public String accountId() { return accountScreen == null ? "" : accountScreen.accountId(); } @Override public String workerId() { return accountScreen == null ? "" : accountScreen.workerId(); } @Override public String assignmentId() { return accountScreen == null ? "" : accountScreen.assignmentId(); } @Override public String projectId() { return accountScreen == null ? "" : accountScreen.projectId(); } @Override public String workerCode() { return accountScreen == null ? "" : accountScreen.workerCode(); } @Override public String person() { return accountScreen == null ? "" : accountScreen.person(); } @Override public void requestLocation(String action) { locationCapture.request(nav.current(), action, site); }
 // Routes photo requests by action prefix. Assistant agent photos go through request() and
 // assistant attendance selfies through camera(), both bound to the assistant task route. The
 // account profile photo uses camera() with a fixed label in place of a site. Every other action
 // goes through request() with the current route and site.
 @Override public void requestPhoto(String action) { if (action.startsWith("agent:photo:")) photoCapture.request("assistant:task", action, site); else if (action.startsWith("attendance:selfie:assistant:")) photoCapture.camera("assistant:task", action, site); else if (action.equals("account:profile")) photoCapture.camera(nav.current(), action, "PROFIL AKUN"); else photoCapture.request(nav.current(), action, site); } @Override public void open(String route) { MainActivity.this.go(route); }
 @Override public void assistantOpenRoute(String route) { openAssistantRoute(route); }
 @Override public boolean assistantForm(JSONObject request) { return openAssistantForm(request); }
 @Override public boolean assistantAttendance(boolean exit) { return openAssistantAttendance(exit); }
 // Reports the assistant form as applied only for the same operation id on the same route, with a
 // captured scope still present.
 @Override public boolean assistantFormReady(String operation, String route) { return operation.equals(assistantFormOperation) && route.equals(assistantFormAppliedRoute) && assistantFormScope != null; }
 // Admits a fuel-stock page as an assistant source only when every check holds. The request and
 // route must belong to the current operation, and the route must be pick-fuel:<stockId> matching
 // the pending stock choice. The scope must still validate. The tool must be inventory.fuel_issue,
 // or record.create of a movement record, with movement kind issue. The resolved stock must be a
 // saved fuel stock at the current site. Arguments may sit directly in args or under args.body,
 // and any exception counts as not a source.
 @Override public boolean assistantSourcePage(String operation, String route) { try { if (assistantFormRequest == null || !operation.equals(assistantFormOperation) || !operation.equals(assistantFormRequest.optString("operationId")) || !nav.current().equals(route) || !route.startsWith("pick-fuel:") || pendingStockChoice == null) return false; NativeAssistantAgentTools.requireScope(featureHost, assistantFormScope); JSONObject args = assistantFormRequest.optJSONObject("args"); JSONObject body = args == null ? null : args.optJSONObject("body"); if (body == null) body = args; String tool = assistantFormRequest.optString("tool"), movement = tool.equals("inventory.fuel_issue") ? "issue" : body == null ? "" : body.optString("movementKind"); if (!Set.of("record.create", "inventory.fuel_issue").contains(tool) || !movement.equals("issue") || tool.equals("record.create") && !args.optString("kind").equals("movement")) return false; String stockId = route.substring("pick-fuel:".length()); if (!stockId.equals(pendingStockChoice.optString("id"))) return false; JSONObject stock = chosenStock(stockId); return stock != null && stock.optString("site").equals(site) && stock.optString("status").equals("saved") && NativeStock.fuel(stock); } catch (Exception e) { return false; } }
 // Switches to the assistant task screen. The scope is captured before guard(), and the driver is
 // checked again inside it. Any existing assistant form is cleared before the new task screen is
 // pushed. Returns true once guard() was called, even when guard defers the action behind a dialog
 // or refuses it.
 @Override public boolean assistantTask(NativeAssistantTaskScreen.Driver driver) { if (driver == null || !driver.active()) return false; try { final JSONObject scope = NativeAssistantAgentTools.captureScope(featureHost); guard(() -> { try { if (!driver.active()) return; enterAssistantWork(scope); clearAssistantForm(); assistantTaskScreen = new NativeAssistantTaskScreen(driver); hideKeyboard(); parkedForm = null; nav.push("assistant:task"); render(); } catch (Exception e) { message(safe(e)); } }); return true; } catch (Exception e) { message(safe(e)); return false; } }
 @Override public void stopAssistant() { if (assistant != null) assistant.stopSource(); }
 // True when the current route is the operation's applied route or, before any route is applied,
 // the request's entry route. In both cases the captured scope must still validate.
 @Override public boolean assistantSourceActive(String operation, String route) { try { if (assistantFormScope == null || !operation.equals(assistantFormOperation) || !nav.current().equals(route)) return false; NativeAssistantAgentTools.requireScope(featureHost, assistantFormScope); if (!route.equals(assistantFormAppliedRoute)) return assistantFormRequest != null && route.equals(assistantFormRequest.optString("entryRoute")); return true; } catch (Exception e) { return false; } }
 @Override public boolean assistantSourceDialog(AlertDialog dialog, String context, boolean checksum) { return assistantSources.register(featureHost, assistantFormOperation, assistantFormScope, nav.current(), dialog, context, checksum); }
 @Override public boolean assistantSourcePending() { return assistantSources.pending87(featureHost, assistantFormOperation, nav.current()); }
 // Lets a feature screen mark a list row as the record an assistant request points at. This
 // happens only before any route is applied, and only on the entry route that fits the tool:
 // supply lists for supply tools, field:<kind> for field.edit, planning lists for planning edits
 // and list:<kind> for record.edit. Exceptions are ignored and the row stays unmarked.
 @Override public void assistantSourceRecord(View row, String key) { try { JSONObject request = assistantFormRequest; if (request == null || !assistantFormAppliedRoute.isBlank() || !nav.current().equals(request.optString("entryRoute"))) return; String route = nav.current(), tool = request.optString("tool"); JSONObject args = request.optJSONObject("args"); if ((Set.of("supply:requests", "supply:transfers", "supply:counts").contains(route) && tool.startsWith("supply.")) || tool.equals("field.edit") && args != null && route.equals("field:" + args.optString("kind")) || Set.of("planning.edit", "planning.finalize").contains(tool) && route.startsWith("planning:list:") || tool.equals("record.edit") && args != null && route.equals("list:" + args.optString("kind"))) NativeAssistantSourceSurface.markRecord(row, featureHost, assistantFormOperation, route, assistantFormScope, key); } catch (Exception ignored) {}
 }
 // The assistant may drive the UI only while no review dialog and no visible work-context dialog
 // is open. In addition, either the source surface must report focus for this operation and route,
 // or the window itself must have focus.
 @Override public boolean assistantCanControl() { return alive() && assistantReviewDialog == null && (workContextDialog == null || !workContextDialog.isShowing()) && (assistantSources.focused(featureHost, assistantFormOperation, nav.current()) || getWindow().getDecorView().hasWindowFocus()); }
 @Override public boolean assistantQuickItem(String label) { return showAssistantQuick(label); }
 @Override public boolean assistantCanReplaceSavedValue(String operation, String route, String key) { return mayReplaceAssistantSavedValue(operation, route, key); }
 // Returns an empty string for routes other than supply:transfer-edit: and supply:request-do:,
 // meaning no extra readiness rule applies. For those two routes it returns a fixed message when
 // the active feature, operation, route or account binding no longer match, or when the scope or
 // route check throws. Otherwise it returns the supply screen's own readiness text.
 @Override public String assistantFormReadiness(String operation, String route) { try { if (route == null || !(route.startsWith("supply:transfer-edit:") || route.startsWith("supply:request-do:"))) return ""; if (!alive() || store == null || accountScreen == null || activeFeature != supplyScreen || assistantFormScope == null || operation == null || operation.isBlank() || !operation.equals(assistantFormOperation) || !route.equals(nav.current()) || !route.equals(assistantFormAppliedRoute) || !scopedAccountId.equals(accountScreen.accountId()) || !scopedAccountId.equals(NativeAccountStorage.activeAccountId(store.context()))) return "Halaman tugas berubah. Buka kembali DO yang sedang dikerjakan."; NativeAssistantAgentTools.requireScope(featureHost, assistantFormScope); NativeAssistantAgentTools.requireRoute(featureHost, route, false); return supplyScreen.assistantFormReadiness(operation, route); } catch (Exception e) { return "Halaman tugas berubah. Buka kembali DO yang sedang dikerjakan."; } }
 @Override public void assistantReview(String actionLabel, Runnable review) { reviewAssistantForm(actionLabel, review); }
 @Override public boolean assistantMayWrite() { return mayWriteAssistantForm(); }
 // Applies a selection already stored by NativeWorkContext. The stored snapshot must name the same
 // site and job, otherwise the guarded action throws instead of showing a different context.
 @Override public void applySelectedWorkContext(String site, String job) { MainActivity.this.guard(() -> { JSONObject scope = NativeWorkContext.snapshot(store); if (!scope.optString("site").equals(site) || !scope.optString("jobDesk").equals(job)) throw new IllegalStateException("Pilihan lokasi dan tugas berubah. Buka pilihan yang aktif."); showSelectedWork(site, job); }); }
 @Override public boolean assistantWorkContext(String site, String job, Runnable continuation) { return assistantWorkContext(site, job, () -> true, continuation); }
 // Lets the assistant pick a site and job desk, then run a continuation. The store, assistant
 // scope, stored selection hash and render serial are captured up front. Inside guard() the work
 // runs only if all are unchanged and scopeStillValid still holds, so any selection or render in
 // between aborts with a message. Returns false at once for inactive sites or jobs the account may
 // not take, and true once the guarded step has been handed to guard().
 @Override public boolean assistantWorkContext(String site, String job, BooleanSupplier scopeStillValid, Runnable continuation) { if (!alive() || accountScreen == null || !accountScreen.permitsWork() || continuation == null) return false; try { NativeStore owner = store; final JSONObject assistantScope = NativeAssistantAgentTools.captureScope(featureHost); final String admittedSelection = NativeWorkContext.selectionHash(store); final long serial = fieldRenderSerial; if (!NativeSites.active(owner, site) || !NativeWorkContext.roleAllowed(job, authorizationJobDesk(), manager())) return false; guard(() -> { try { if (!scopeStillValid.getAsBoolean() || !alive() || store != owner || accountScreen == null || !accountScreen.permitsWork() || fieldRenderSerial != serial || !admittedSelection.equals(NativeWorkContext.selectionHash(store))) throw new IllegalStateException("Pilihan pekerjaan berubah. Sebutkan kembali pekerjaanmu."); NativeAssistantAgentTools.requireScope(featureHost, assistantScope); NativeWorkContext.select(store, site, job, authorizationJobDesk(), manager()); clearAssistantForm(); showSelectedWork(site, job); continuation.run(); } catch (Exception e) { message(safe(e)); } }); return true; } catch (Exception e) { message(safe(e)); return false; } }
 // Called after a site's data was wiped. It pauses receipt recovery, re-selects the account's own
 // job desk when that desk may edit roles, and drops every pending choice and the map draft. It
 // then remembers the site in clearedSiteForRestart and recreates, so onCreate starts clean on
 // that site.
 @Override public void siteDataCleared(String clearedSite) { if (!site.equals(clearedSite)) throw new IllegalStateException("Lokasi berubah. Buka kembali ringkasan lokasi yang dibersihkan."); receiptRecoveryAllowed = false; receiptRecovery.pause(); String deskChoice = accountScreen.jobDesk(); if (NativeSummaryAccess.canEditAccountRole(deskChoice)) { NativeWorkContext.select(store, clearedSite, deskChoice, deskChoice, accountScreen.isManager()); jobDesk = deskChoice; } clearedSiteForRestart = clearedSite; parkedForm = null; pendingUnitChoice = pendingFuelChoice = pendingStockChoice = null; clearMapDraft(); recreate(); } @Override public void requestMapImport() { chooseMapImport(); } @Override public boolean mapImporting() { return openingPdf; }
 // runFieldWork posts a latch release to the main looper, and the worker waits up to 5 seconds for
 // it, so the worker starts only after the main thread has worked through what was queued before
 // the post; on timeout the worker is skipped. The UI step re-renders only if the activity is
 // alive, no site-clear restart is pending and nothing rendered meanwhile. complete() replaces the
 // current route with the action route and reports the previous route and save proof to the
 // assistant. primaryAction wraps its action in reviewAssistantForm for the bottom bar button.
 @Override public boolean runFieldWork(Runnable worker, Runnable ui) { receiptRecoveryAllowed = false; receiptRecovery.pause(); CountDownLatch attached = new CountDownLatch(1); new Handler(Looper.getMainLooper()).post(() -> attached.countDown()); return fieldTasks.submit(() -> { try { if (!attached.await(5, TimeUnit.SECONDS)) return; worker.run(); } catch (InterruptedException problem) { Thread.currentThread().interrupt(); } }, () -> runOnUiThread(() -> { long screen = fieldRenderSerial; ui.run(); if (alive() && clearedSiteForRestart.isBlank() && screen == fieldRenderSerial) render(); })); } @Override public void message(String text) { MainActivity.this.message(text); } @Override public void refresh() { render(); } @Override public void complete(String action) { MainActivity.this.guard(() -> { String previousRoute = nav.current(); JSONObject proof84 = activeFeature == null ? null : activeFeature.assistantSaveProof(); hideKeyboard(); parkedForm = null; optionalExpanded = false; nav.back(); nav.push(action); render(); notifyAssistantNative87(previousRoute, action, proof84); }); } @Override public void createFuelStock() { MainActivity.this.createFuelStock(); } @Override public boolean primaryAction(String label, Runnable action) { featureActionLabel = label; featureAction = () -> reviewAssistantForm(label, action); return true; } @Override public void createSparepart() { MainActivity.this.createSparepart(); } };
  /**
   * Bundle keys. KEY_STORAGE_SCOPE holds the storage key checked on restore, and KEY_CLEARED_SITE
   * holds the site carried through a site-clear restart; onSaveInstanceState writes the same
   * literal strings.
   */
  private static final String KEY_STORAGE_SCOPE = "delta.accountStorageScope";
  private static final String KEY_CLEARED_SITE = "delta.clearedSite";
  /**
   * Route names reused by header(), tabs(), the summary buttons and editTitle().
   */
  private static final String TAB_SUMMARY = "site-summary";
  private static final String JOB_DRIVER = "driver";
  private static final String SITE_OVERVIEW = "site-overview";
  private static final String JOB_MECHANIC = "mechanic";
  private static final String PROJECT_HOME = "project:home";

  /**
   * Returns the office connection for the current store. A new connection is built, and the old
   * one closed, whenever the store object differs from the one the connection was made for, so a
   * connection built for one store is not reused with another.
   */
  private NativeOffice connection() {
    if (officeConnection == null || officeStore != store) {
      if (officeConnection != null) officeConnection.close();
      officeStore = store;
      officeConnection = new NativeOffice(store, new NativeOffice.Https(getApplicationContext()));
      officeConnection.ensureCompanyOrigin();
    }
    return officeConnection;
  }

    // Builds a recovery scope only while the activity is idle, signed in and bound to the active account.
    private NativeReceiptRecovery.Scope receiptRecoveryScope() {
        // Every condition must hold: resumed, alive, signed in with work permission on an assigned
        // site, bound to the active account, and no save, PDF read, field task or backup in
        // progress. The current route must also lie outside the backup, account and project pages.
        // The result is kept in receiptRecoveryAllowed so receiptRecoveryCurrent can fail fast
        // later.
        receiptRecoveryAllowed = activityResumed && alive() && store != null && accountScreen != null
                && accountScreen.signedIn() && accountScreen.permitsWork() && assignedWorkSite()
                && !scopedAccountId.isBlank() && !site.isBlank() && !saving && !openingPdf
                && !fieldTasks.busy() && !backupScreen.busy() && !backupScreen.ownsWork()
                && !nav.current().startsWith("backup:") && !nav.current().startsWith("account:")
                && !nav.current().startsWith("project:")
                && scopedAccountId.equals(NativeAccountStorage.activeAccountId(super.getApplicationContext()));
        if (!receiptRecoveryAllowed) {
            return null;
        }
        try {
            NativeOffice office = connection();
            String origin = office.referenceOrigin();
            // The connection's reference origin must equal the service origin stored for the
            // account. A mismatch, or a connection failure caught below, disables recovery and
            // yields no scope.
            if (!origin.equals(NativeAccountStorage.serviceOrigin(super.getApplicationContext()))) {
                receiptRecoveryAllowed = false;
                return null;
            }
            // The scope pins the exact store and office instances; receiptRecoveryCurrent later
            // compares them by identity.
            return new NativeReceiptRecovery.Scope(store, office, scopedAccountId, origin, site,
                    accountScreen.projectId());
        } catch (RuntimeException connectionFailure) {
            receiptRecoveryAllowed = false;
            return null;
        }
    }

    /**
     * Rechecks a scope handed out earlier. It needs the same store and office objects, the same
     * account and site, still no busy work, and the scope's account and origin must still be the
     * active ones in account storage. Any change after the scope was built makes this false.
     */
    private boolean receiptRecoveryCurrent(NativeReceiptRecovery.Scope scope) {
        return receiptRecoveryAllowed && activityResumed && alive() && store == scope.store()
                && officeStore == scope.store() && officeConnection == scope.office()
                && scopedAccountId.equals(scope.accountId()) && site.equals(scope.site())
                && !saving && !openingPdf && !fieldTasks.busy()
                && !backupScreen.busy() && !backupScreen.ownsWork()
                && scope.accountId().equals(NativeAccountStorage.activeAccountId(super.getApplicationContext()))
                && scope.origin().equals(NativeAccountStorage.serviceOrigin(super.getApplicationContext()));
    }

    /**
     * Maps a route to the feature screen that renders it, testing exact routes before prefixes.
     * null means render() draws the screen itself. Example: reports:brief:x goes to the daily
     * brief screen, reports:home to the daily report screen, and list:stock to no feature at all.
     */
    private NativeFeatureScreen feature(String route) {
        if (route.equals("assistant:task")) return assistantTaskScreen;
        if (route.equals("project:home")) return projectScreen;
        if (route.equals("reports:brief") || route.startsWith("reports:brief:")) return dailyBriefScreen;
        if (route.equals("reports:home") || route.equals("reports:preview")) return dailyReportScreen;
        if (route.equals("references:home")) return referenceScreen;
        if (route.equals("operational:home")) return operationalScreen;
        if (route.equals("resources:home")) return resourceBookScreen;
        if (route.startsWith("account:")) return accountScreen;
        if (route.startsWith("attendance:")) return attendanceScreen;
        if (route.startsWith("backup:")) return backupScreen;
        if (route.startsWith("planning:")) return planningScreen;
        if (route.startsWith("supply:")) return supplyScreen;
        if (route.startsWith("field:")) return fieldScreen;
        if (route.startsWith("search:")) return searchScreen;
        if (route.startsWith("office:")) return officeScreen;
        if (route.startsWith("sites:")) return sitesScreen;
        return null;
    }

    /**
     * The first call builds a frame with a video backdrop and installs it as the real content
     * view. Every later call only swaps the page view inside that frame, so the video keeps
     * running across renders.
     */
    @Override
    public void setContentView(View page) {
        if (backdropStage == null) {
            backdropStage = new FrameLayout(this);
            backdropStage.setBackgroundColor(0xff0d1c2a);
            videoBackdrop = new NativeVideoBackdrop(this, R.raw.dm_app_background88,
                    NativeUiTheme.backdrop(this));
            videoBackdrop.setScrimColor(0x16071425);
            backdropStage.addView(videoBackdrop, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            super.setContentView(backdropStage);
        }
        // Acts only when a different page arrives. The previous page is removed from the frame,
        // and the new one is detached from any other parent, because Android refuses to add a view
        // that already has a parent.
        if (backdropPage != page) {
            if (backdropPage != null) {
                backdropStage.removeView(backdropPage);
            }
            ViewParent currentParent = page.getParent();
            if (currentParent instanceof ViewGroup group) {
                group.removeView(page);
            }
            // A page that brought its own glass backdrop is made transparent so the video behind
            // it stays visible.
            if (page.getBackground() instanceof NativeGlassBackdrop) {
                page.setBackgroundColor(Color.TRANSPARENT);
            }
            backdropPage = page;
            backdropStage.addView(page, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            // While the activity is paused the video is left stopped; onResume restarts it.
            if (activityResumed) {
                videoBackdrop.resume();
            }
        }
    }

    /**
     * Document change events are received only between onStart and onStop, so documentsChanged
     * re-renders only while the activity is started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        NativeDocumentEvents.add(documentsChanged);
    }

    @Override
    protected void onStop() {
        NativeDocumentEvents.remove(documentsChanged);
        super.onStop();
    }

    /**
     * Restores or initialises state in a fixed order: clear-site handling, account scoping,
     * saved-screen recovery, assistant markers, the store, feature screens, the photo and location
     * receivers, then routes and work context, ending with one render(). The account context must
     * exist before the store is created, and before any getApplicationContext() call relies on the
     * override.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A site-clear restart carries only the cleared site. Dropping the bundle makes the rest
        // of onCreate behave as a fresh start.
        String clearedSite = bundle == null ? "" : bundle.getString(KEY_CLEARED_SITE, "");
        if (!clearedSite.isBlank()) {
            bundle = null;
        }
        // Only a QA build accepts a service origin passed in the launching intent.
        if (NativeQaBuild.current() && getIntent().hasExtra("qaOrigin")) {
            NativeAccountStorage.selectQaOrigin(super.getApplicationContext(),
                    getIntent().getStringExtra("qaOrigin"));
        }
        // These calls use super.getApplicationContext() because the overridden
        // getApplicationContext() returns accountScope once it is set.
        scopedAccountId = NativeAccountStorage.activeAccountId(super.getApplicationContext());
        scopedStorageKey = NativeAccountStorage.directoryKey(super.getApplicationContext(), scopedAccountId);
        accountScope = NativeAccountStorage.contextFor(super.getApplicationContext(), scopedAccountId);
        accountScreen = new NativeAccountScreen(super.getApplicationContext());
        if (bundle != null && bundle.containsKey(KEY_STORAGE_SCOPE)
                && !scopedStorageKey.equals(bundle.getString(KEY_STORAGE_SCOPE))) {
            // Recreation cannot be allowed to bridge two storage scopes.
            bundle = null;
        }
        // The warning stays set unless restoration finishes without throwing. A state saved for a
        // different account also ends with a null bundle, but without a warning.
        String restoreWarning = "Isian layar sebelumnya belum dapat dipulihkan. Catatan dan draf yang sudah disimpan tetap dapat dibuka. Jangan menganggap isian tadi sudah menjadi catatan tersimpan.";
        try {
            // NativeScreenState.restore may replace the bundle with its stored copy. It is skipped
            // after a site clear so nothing from before the clear comes back.
            if (clearedSite.isBlank()) {
                bundle = NativeScreenState.restore(this, bundle);
            }
            if (bundle != null && !bundle.getString("account_scope", "")
                    .equals(scopedAccountId)) {
                bundle = null;
            }
            restoreWarning = "";
        } catch (Exception recoveryFailure) {
            bundle = null;
        }
        if (bundle != null) {
            try {
                // An applied assistant form survives recreation through this marker. An unreadable
                // marker clears all assistant form state.
                String marker = bundle.getString("assistant.form84.marker", "");
                if (!marker.isBlank()) {
                    JSONObject encoded = new JSONObject(marker);
                    assistantFormScope = encoded.optJSONObject("scope");
                    assistantFormOperation = encoded.optString("operationId");
                    assistantFormAppliedRoute = encoded.optString("route");
                    assistantFormProof = encoded.optJSONObject("proof");
                    assistantFormRestored = true;
                }
            } catch (Exception invalidMarker) { clearAssistantForm(); }
        }
        // Receives a possibly null bundle; the feature screens and the photo and location helpers
        // below receive the same value.
        scrollPosition.restore(bundle);
        store = new NativeStore(accountScope);
        // A finished restore from backup resets to the home section and recreates, so every screen
        // reloads from the restored store.
        backupScreen.onRestored(() -> {
            nav.section("home");
            recreate();
        });
        try {
            // Finishes any committed site-data cleanup left from an earlier run. If that fails,
            // the user is sent to project management with a warning instead of to normal
            // recording.
            NativeSiteDataLifecycle.recoverCommitted(store);
        } catch (Exception cleanupFailure) {
            nav.section("project:home");
            restoreWarning = "Pembersihan data lokasi belum selesai. Buka Kelola proyek dan periksa kembali sebelum melanjutkan pencatatan.";
        }
        assistant = new NativeAssistantController(assistantHost());
        // Each listed screen restores its own state from the same bundle; screens not in this list
        // keep no restored state here.
        for (NativeFeatureScreen featureScreen : List.of(planningScreen, supplyScreen,
                fieldScreen, attendanceScreen, searchScreen, officeScreen, sitesScreen,
                dailyReportScreen, dailyBriefScreen)) {
            featureScreen.restoreState(bundle);
        }
        // Photo results are dispatched in order: the assistant quick item and the assistant first,
        // then the account screen, the core editor and the owning feature screen. Each later
        // target takes the photo only while the user is still on the route that asked for it and,
        // for records, at the same site. Otherwise the stored evidence is deleted and the user is
        // told to add the photo on the right record.
        photoCapture = new NativePhotoCapture(this, new NativePhotoCapture.Receiver() {
            @Override public void receive(String route, String slot, JSONObject evidence) {
                if (receiveAssistantQuickPhoto(route, slot, evidence)
                        || assistant != null && assistant.onPhoto(slot, evidence)) return;
                NativeFeatureScreen featureScreen = feature(route);
                if (route.startsWith("account:") && nav.current().startsWith("account:")) {
                    accountScreen.onPhoto(slot, evidence);
                } else if (route.startsWith("edit:")
                        && nav.current().equals(route)
                        && evidence.optString("site").equals(site)) {
                    corePhoto(evidence);
                } else if (featureScreen != null && nav.current().equals(route)
                        && evidence.optString("site").equals(site)) {
                    featureScreen.onPhoto(slot, evidence);
                } else {
                    NativeEvidence.delete(MainActivity.this, evidence);
                    message("Halaman tujuan foto berubah. Tambahkan foto pada catatan yang benar.");
                }
            }
            // A cancelled camera goes to the quick-item popup when its slot matches, otherwise to
            // the assistant.
            @Override public void cancelled(String route, String slot) {
                if (assistantQuick != null && slot.equals(assistantQuickSlot)) {
                    assistantQuick.cameraCancelled();
                } else if (assistant != null) assistant.cameraCancelled(slot);
            }
            @Override public void message(String value) {
                NativeAssistantDiagnostics.record(featureHost, "NativePhotoCapture", "result", "camera");
                MainActivity.this.message(value);
            }
        });
        photoCapture.restore(bundle);
        assistantDocumentScope = null;
        if (bundle != null && !bundle.getString("assistant.documentPicker110", "").isBlank()) {
            try { assistantDocumentScope = new JSONObject(bundle.getString("assistant.documentPicker110")); }
            catch (Exception invalidScope) { assistantDocumentScope = null; }
        }
        // Location results are dropped with a message when site or route changed. For the core
        // editor, the current form is parked with the new geoFix together with its baselines,
        // reason and revisions, then re-rendered so typed values stay.
        locationCapture = new NativeLocationCapture(this, new NativeLocationCapture.Receiver() {
            @Override public void receive(String route, String slot, String capturedSite,
                    JSONObject point) {
                NativeFeatureScreen featureScreen = feature(route);
                if (!site.equals(capturedSite) || !nav.current().equals(route)) {
                    message("Halaman tujuan lokasi berubah. Ambil lokasi pada catatan yang benar.");
                } else if (featureScreen != null) {
                    featureScreen.onLocation(slot, point);
                } else if (route.startsWith("edit:")) {
                    parkedForm = collect();
                    NativeJson.put(parkedForm, "geoFix", point);
                    parkedInitial = initialForm;
                    parkedReason = reasonValue();
                    parkedInitialReason = initialReason;
                    restoredEditingRevision = editingRevision;
                    restoredWorkingRevision = editingWorkingRevision;
                    render();
                }
            }
            @Override public void message(String value) { MainActivity.this.message(value); }
        });
        locationCapture.restore(bundle);
        // Restored values take precedence. Without a bundle, the last site, a recognised
        // department and the job desk come from activity preferences, and site falls back to the
        // default code.
        if (bundle != null) {
            workContextReady = bundle.getBoolean("workContextReady", false);
            department = bundle.getString("department", "");
            site = bundle.getString("site", "SAA");
            optionalExpanded = bundle.getBoolean("optionalExpanded", false);
            nav.restore(bundle.getStringArrayList("routes"));
            try {
                String json = bundle.getString("form");
                if (json != null) {
                    parkedForm = new JSONObject(json);
                    parkedInitial = bundle.getString("initialForm");
                    parkedReason = bundle.getString("reason", "");
                    parkedInitialReason = bundle.getString("initialReason", "");
                    restoredEditingRevision = bundle.getInt("editingRevision", 0);
                    restoredWorkingRevision = bundle.getInt("editingWorkingRevision", 0);
                }
            } catch (Exception ignored) {
            }
        } else {
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            site = preferences.getString("site", "SAA");
            String storedDepartment = preferences.getString("department", "infrastructure");
            if (Department.find(storedDepartment) != null) department = storedDepartment;
            jobDesk = preferences.getString("jobDesk", "");
        }
        // Content is drawn behind the system bars; render() pads the root with the bar, cutout and
        // keyboard insets.
        getWindow().setDecorFitsSystemWindows(false);
        // On API 33 and later back gestures go straight to back(); earlier versions reach it
        // through onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
        }
        if (bundle != null) {
            jobDesk = bundle.getString("jobDesk", "");
            searchRoute = bundle.getString("searchRoute", "");
            searchQuery = bundle.getString("searchQuery", "");
            recordFilter = bundle.getInt("recordFilter", 0);
            pdfRecordId = bundle.getString("pdfRecordId", "");
            pdfPageIndex = bundle.getInt("pdfPageIndex", 0);
        }
        if (bundle != null) {
            draftMapId = bundle.getString("draftMapId", "");
            draftMapName = bundle.getString("draftMapName", "");
            drawingRoute = bundle.getBoolean("drawingRoute");
            try {
                draftMapPoints = new JSONArray(bundle.getString("draftMapPoints", "[]"));
            } catch (Exception ignored) {
            }
        }
        if (bundle != null) {
            mapPickerRoute = bundle.getString("mapPickerRoute", "");
            mapPickerSite = bundle.getString("mapPickerSite", "");
            mapPickerAccount = bundle.getString("mapPickerAccount", "");
            mapPickerJob = bundle.getString("mapPickerJob", "");
        }
        // On a fresh start, the intent extra set by selectInfrastructure decides whether the field
        // picker was already passed. On restore the saved flags are used, and they default to
        // workContextReady.
        entryFieldSelected = bundle == null
                ? getIntent().getBooleanExtra("dm69.infrastructure", false)
                : bundle.getBoolean("entryFieldSelected",
                workContextReady);
        entryRoleSelected = bundle != null && bundle.getBoolean("entryRoleSelected",
                workContextReady);
        // A fresh start that already passed the field picker opens the role picker, or the profile
        // when the account may not work yet.
        if (bundle == null && entryFieldSelected) {
            nav.section(accountScreen.permitsWork() ? "work:roles" : "account:profile");
        }
        // After a site clear the user returns to that site: role editors land on the site
        // overview, everyone else on project management.
        if (!clearedSite.isBlank() && accountScreen.permitsWork()) {
            site = clearedSite;
            entryFieldSelected = true;
            entryRoleSelected = true;
            nav.section(NativeSummaryAccess.canEditAccountRole(accountScreen.jobDesk())
                    ? "site-overview" : "project:home");
        }
        render();
        // The quick-item popup is restored only after render(), because its checks need the
        // current route and the rebuilt editor fields.
        if (bundle != null && bundle.containsKey("assistant.quick94")) {
            restoreAssistantQuick(bundle.getString("assistant.quick94", ""));
        }
        if (!restoreWarning.isEmpty()) {
            new AlertDialog.Builder(this).setTitle("Periksa isian sebelumnya")
                    .setMessage(restoreWarning).setPositiveButton("Mengerti", null).show();
        }
    }

    /**
     * Converts dp to pixels with rounding. Example: 16 dp at density 2.75 gives 44 px.
     */
    private int dp(float v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    /**
     * Checked before deferred UI work, since callbacks can arrive after finish() or destruction.
     */
    private boolean alive() {
        return !isFinishing() && !isDestroyed();
    }

    /**
     * These overrides send framework storage lookups (files, cache, no-backup files, databases,
     * preferences) to the account-scoped context once onCreate has set it, so activity code reads
     * and writes the active account's directories.
     */
    @Override
    public Context getApplicationContext() {
        return accountScope == null ? super.getApplicationContext() : accountScope;
    }

    @Override
    public File getFilesDir() {
        return accountScope == null ? super.getFilesDir() : accountScope.getFilesDir();
    }

    @Override
    public File getCacheDir() {
        return accountScope == null ? super.getCacheDir() : accountScope.getCacheDir();
    }

    @Override
    public File getNoBackupFilesDir() {
        return accountScope == null
                ? super.getNoBackupFilesDir() : accountScope.getNoBackupFilesDir();
    }

    @Override
    public File getDatabasePath(String name) {
        return accountScope == null
                ? super.getDatabasePath(name) : accountScope.getDatabasePath(name);
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return accountScope == null
                ? super.getSharedPreferences(name, mode)
                : accountScope.getSharedPreferences(name, mode);
    }

    private String accountValue(String key) {
        JSONObject profile = accountScreen == null ? null : accountScreen.profile();
        return profile == null ? "" : profile.optString(key);
    }

    private boolean canManageProject() {
        return accountScreen != null && accountScreen.permitsWork()
                && (accountScreen.isManager()
                || NativeSummaryAccess.canEditAccountRole(accountScreen.jobDesk()));
    }

    /**
     * Decides whether navigation may proceed. The field picker and account pages are always
     * allowed, the shared summary needs only a sign-in, and the assistant task needs a task screen
     * and work permission. Every other route needs work permission plus NativeJobAccess approval
     * for the current job desk, site and store. Only that last refusal shows a message.
     */
    private boolean allowedRoute(String route) {
        if (!alive() || route == null || route.isBlank()) return false;
        if (route.equals("work:fields")) return true;
        if (route.startsWith("account:")) return true;
        if (route.equals("site-summary")) {
            return accountScreen != null && accountScreen.signedIn();
        }
        if (route.equals("assistant:task")) {
            return assistantTaskScreen != null && accountScreen != null
                    && accountScreen.permitsWork();
        }
        if (accountScreen == null || !accountScreen.permitsWork()) return false;
        if (!NativeJobAccess.workRoute(jobDesk, accountScreen.jobDesk(),
                accountScreen.isManager(), route, store, site)) {
            message("Menu ini belum tersedia untuk tugas atau hak akun Anda.");
            return false;
        }
        return true;
    }

  /**
   * Returns false when this instance no longer matches the active account. With a save, PDF read,
   * field task or backup still running, it shows a waiting page and retries render() after 350 ms;
   * once idle, it recreates so the new account's storage is opened. When bound, it loads or
   * corrects the work context and drops an assistant form whose scope no longer matches the site,
   * job desk, account or service origin.
   */
  private boolean bindAccount() {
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
      // The first bind adopts the stored selection. Later binds keep the user's job desk unless
      // the account is no longer allowed that role.
      NativeWorkContext.Selection selection = NativeWorkContext.load(
          store, accountScreen.jobDesk(), accountScreen.isManager(), accountScreen.sites());
      if (!workContextReady) {
        jobDesk = selection.jobDesk();
        site = selection.site();
        workContextReady = true;
      } else if (!NativeWorkContext.roleAllowed(
          jobDesk, accountScreen.jobDesk(), accountScreen.isManager())) {
        jobDesk = selection.jobDesk();
      }
      // warehouse and delivery job desks belong to logistics, and every other job desk to
      // infrastructure; the same rule is repeated wherever the job desk changes.
      department = Set.of("warehouse", "delivery").contains(jobDesk)
          ? "logistics" : "infrastructure";
      if (assistantFormScope != null) {
        if (!site.equals(assistantFormScope.optString("site"))
            || !jobDesk.equals(assistantFormScope.optString("jobDesk"))
            || !scopedAccountId.equals(assistantFormScope.optString("accountId"))
            || !NativeAccountStorage.serviceOrigin(store.context())
                .equals(assistantFormScope.optString("origin"))) {
          clearAssistantForm();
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

  /**
   * An unknown job desk falls back to the first entry of NativeJobDesk.all().
   */
  private NativeJobDesk workspace() {
    NativeJobDesk found = NativeJobDesk.find(jobDesk);
    if (found == null) found = NativeJobDesk.all().get(0);
    return found.atSite(site);
  }

  /**
   * Only hr, finance and procurement get local names here; other departments use their own title.
   */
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

  /**
   * Without a recognised department a fixed app title is shown.
   */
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

  /**
   * Example of the size snapping below: 18 becomes 16, 22 becomes 20, and anything under 16
   * becomes 14. Text is always drawn light for the dark theme.
   */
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

  /**
   * Layout parameters for a full-width row with the given top margin in dp.
   */
  private LinearLayout.LayoutParams space(int top) {
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    params.topMargin = dp(top);
    return params;
  }

  /**
   * Appends to the current body, so it is only valid after render() has built body.
   */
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

  /**
   * Lets labels wrap up to four lines and turns ellipsis off, so long labels are shown in full.
   */
  private Button button(String label, boolean primary, Runnable action) {
    Button button =
        NativeArt.button(this, label, primary, 0, action);
    button.setMaxLines(4);
    button.setEllipsize(null);
    return button;
  }

  /**
   * Makes a composite view announce itself as one button. The container takes focus and the label,
   * and its children are hidden from accessibility so they are not read separately.
   */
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

  /**
   * Cards without an action are plain boxes. With an action they become a clickable, accessible
   * button at least 72 dp tall, described by title and detail together. The box is returned so
   * callers can mark it or find it again.
   */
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

  /**
   * Acts only when a view has focus, and clears that focus as well as hiding the keyboard.
   */
  private void hideKeyboard() {
    View focus = getCurrentFocus();
    if (focus != null) {
      InputMethodManager manager =
          getSystemService(InputMethodManager.class);
      manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
      focus.clearFocus();
    }
  }

  /**
   * Host for the assistant controller. content() points it at the assistant source view when one
   * is registered for this operation and route, otherwise at the current body. ready() is true
   * only while this instance owns the active account and no save, file, field, backup, review or
   * site-clear work is pending.
   */
  private NativeAssistantController.Host assistantHost() {
    return new NativeAssistantController.Host() {
      @Override public Activity activity() { return MainActivity.this; }
      @Override public View content() {
        View operation = assistantSources.content(
            featureHost, assistantFormOperation, nav.current());
        return operation == null ? body : operation;
      }
      @Override public NativeFeatureHost feature() { return featureHost; }
      @Override public String route() { return nav.current(); }
      @Override public long screenRevision() { return fieldRenderSerial; }
      @Override public boolean ready() {
        return alive() && store != null && accountScreen != null && body != null
            && scopedAccountId.equals(NativeAccountStorage.activeAccountId(store.context()))
            && !saving && !openingPdf && !fieldTasks.busy() && !backupScreen.busy()
            && !backupScreen.ownsWork() && assistantReviewDialog == null
            && clearedSiteForRestart.isBlank();
      }
      // A PDF produced by the assistant is adopted by the daily report screen and then shown
      // through the preview route.
      @Override public void previewPdf(File pdf, String token) throws Exception {
        dailyReportScreen.adoptAssistantPdf(featureHost, pdf, token);
        featureHost.assistantOpenRoute("reports:preview");
      }
      @Override public void requestDocument() {
        chooseAssistantDocument();
      }
      @Override public boolean documentsAvailable() {
        return true;
      }
    };
  }

  /**
   * The assistant scope is captured before the picker opens and kept for exactly one result under
   * request code 4717. If the picker cannot start, the scope is dropped.
   */
  private void chooseAssistantDocument() {
    try {
      if (assistant == null || !assistant.available()) {
        throw new IllegalStateException("Buka asisten pada akun dan lokasi yang aktif.");
      }
      assistantDocumentScope = NativeAssistantAgentTools.captureScope(featureHost);
      startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
          .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
          .putExtra(Intent.EXTRA_MIME_TYPES, NativeAssistantDocuments.MIME_TYPES)
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), 4717);
    } catch (Exception failure) {
      assistantDocumentScope = null;
      message("Pemilih berkas belum dapat dibuka. Coba kembali dari asisten.");
    }
  }

  /** QA-only: replaces the assistant with one driven by the given planner. */
  NativeAssistantController useAssistantPlannerForQa84(NativeAssistantController.Planner84 planner) {
    requireAssistantQa();
    if (planner == null) throw new IllegalArgumentException("Planner uji diperlukan.");
    if (assistant != null) assistant.close();
    assistant = new NativeAssistantController(assistantHost(), planner);
    assistant.attach();
    return assistant;
  }

  /** QA-only: replaces the assistant and installs the given planner on it. */
  NativeAssistantController useAssistantPlannerForQa115(NativeAssistantController.Planner115 planner) {
    requireAssistantQa();
    if (planner == null) throw new IllegalArgumentException("Planner uji diperlukan.");
    if (assistant != null) assistant.close();
    assistant = new NativeAssistantController(assistantHost());
    assistant.plannerForQa(planner);
    assistant.attach();
    return assistant;
  }

  /** QA-only: choose the work context through the production context rules. */
  void selectAssistantWorkForQa(String selectedJobDesk, String selectedSite) {
    requireAssistantQa();
    NativeWorkContext.select(
        store, selectedJobDesk, selectedSite, featureHost.authorizationJobDesk(),
        featureHost.manager());
    featureHost.applySelectedWorkContext(selectedJobDesk, selectedSite);
  }

  /** QA-only: the feature host used by assistant tools. */
  NativeFeatureHost assistantFeatureForQa() {
    requireAssistantQa();
    return featureHost;
  }

  /** QA-only: the current route shared with the assistant. */
  String assistantRouteForQa() {
    requireAssistantQa();
    return nav.current();
  }

  /** QA-only: the open review dialog, if any. */
  AlertDialog assistantReviewForQa() {
    requireAssistantQa();
    return assistantReviewDialog;
  }

  /** QA-only: the dialog of the quick item popup, if shown. */
  Dialog assistantQuickForQa() {
    requireAssistantQa();
    return assistantQuick == null ? null : assistantQuick.dialog();
  }

  /** QA-only: deliver a camera result directly to the quick item popup. */
  void assistantQuickPhotoForQa(JSONObject photo) {
    requireAssistantQa();
    if (assistantQuick == null || !assistantQuick.onPhoto(photo)) {
      throw new IllegalStateException("Foto belum diterima popup barang.");
    }
  }

  /** QA-only: the mounted video backdrop. */
  NativeVideoBackdrop debugBackdropForQa() {
    requireAssistantQa();
    return videoBackdrop;
  }

  /** QA-only: runs the normal renderer. */
  void rerenderBackdropForQa() {
    requireAssistantQa();
    render();
  }

  /** QA-only: diagnostic of the assistant source surface. */
  JSONObject assistantSourceDiagnosticForQa() {
    requireAssistantQa();
    return assistantSources.diagnostic87(featureHost, assistantFormOperation, nav.current());
  }

  /** QA-only: attaches a photo through the active feature's photo entrypoint. */
  void assistantPhotoForQa(JSONObject photo) {
    requireAssistantQa();
    if (activeFeature == null || photo == null
        || !site.equals(photo.optString("site")) || !NativeEvidence.valid(this, photo)) {
      throw new IllegalStateException("Foto uji harus sah dan sesuai halaman serta lokasi aktif.");
    }
    activeFeature.onPhoto("supply:" + nav.current(), NativeJson.copy(photo));
  }

  /**
   * QA hooks work only in a QA build and on the main thread; anywhere else they throw.
   */
  private static void requireAssistantQa() {
    if (!NativeQaBuild.current() || Looper.myLooper() != Looper.getMainLooper()) {
      throw new IllegalStateException("Kendali uji hanya tersedia pada APK QA di utas tampilan.");
    }
  }

  /**
   * Resets all assistant form state. The quick popup reference is cleared before close(), so
   * callbacks fired while closing no longer see it as current.
   */
  private void clearAssistantForm() {
    assistantQuickSavedOperation = "";
    if (assistantQuick != null) {
      NativeAssistantQuickItem stale = assistantQuick;
      assistantQuick = null;
      assistantQuickSlot = "";
      stale.close();
    }
    assistantSources.clear();
    assistantFormRequest = null;
    assistantFormScope = null;
    assistantFormOperation = "";
    assistantFormAppliedRoute = "";
    assistantFormProof = null;
    assistantFormRestored = false;
    assistantSourceRegistration = false;
  }

  /**
   * Rebuilds the quick-item popup from the string onSaveInstanceState wrote. The payload must be
   * at most 32768 characters, have exactly the five keys written there with schema 1, and match
   * the current operation, route and scope. If it does not, or the popup cannot restore its UI,
   * any half-built popup is closed and a message is shown.
   */
  private void restoreAssistantQuick(String saved) {
    if (saved == null || saved.isBlank() || saved.length() > 32768) return;
    try {
      JSONObject resumed = new JSONObject(saved);
      if (resumed.length() != 5 || resumed.optInt("schema") != 1
          || !resumed.optString("operationId").equals(assistantFormOperation)
          || !resumed.optString("route").equals(nav.current())
          || assistantFormScope == null
          || !NativeJson.canonical(resumed.optJSONObject("scope"))
              .equals(NativeJson.canonical(assistantFormScope))) {
        throw new IllegalStateException("Isian barang perlu diperiksa kembali pada pekerjaan yang sama.");
      }
      NativeAssistantAgentTools.requireScope(featureHost, resumed.optJSONObject("scope"));
      if (!showAssistantQuick("") || assistantQuick == null
          || !assistantQuick.restore94(resumed.optJSONObject("ui"))) {
        throw new IllegalStateException("Popup barang belum bisa dipulihkan. Periksa formulir pada pekerjaan yang sama.");
      }
    } catch (Exception failure) {
      if (assistantQuick != null) {
        assistantQuick.close();
        assistantQuick = null;
        assistantQuickSlot = "";
      }
      message(safe(failure));
    }
  }

  /**
   * Opens the assistant quick-item popup only for a new stock record on the applied assistant
   * route, with no review open, a text name field and no photos yet. If a popup already exists it
   * only reports whether that popup is showing. The scope, operation, store and a fingerprint of
   * the current form are captured, so the popup's current() turns false as soon as any of them
   * changes.
   */
  private boolean showAssistantQuick(String latestSlot) {
    if (!alive() || !nav.current().equals("edit:stock") || !editingKind.equals("stock")
        || !editingId.isBlank() || assistantFormScope == null
        || !nav.current().equals(assistantFormAppliedRoute) || assistantReviewDialog != null) {
      return false;
    }
    JSONObject current = collect();
    JSONArray photos = current.optJSONArray("photos");
    if (!(fields.get("name") instanceof EditText)
        || (photos != null && photos.length() > 0)) {
      return false;
    }
    if (assistantQuick != null) return assistantQuick.showing();
    try {
      JSONObject reviewedScope = NativeJson.copy(assistantFormScope);
      NativeAssistantAgentTools.requireScope(featureHost, reviewedScope);
      String operation = assistantFormOperation;
      String snapshot = NativeJson.fingerprint(collect());
      NativeStore notifySource = store;
      // One-slot array that lets the anonymous host compare assistantQuick with the popup it
      // belongs to, since that popup does not exist yet while the host is being built.
      NativeAssistantQuickItem[] created = new NativeAssistantQuickItem[1];
      NativeAssistantQuickItem quick = new NativeAssistantQuickItem(
          new NativeAssistantQuickItem.Host() {
            @Override public Activity activity() { return MainActivity.this; }
            @Override public Context evidenceContext() { return notifySource.context(); }
            @Override public String site() { return reviewedScope.optString("site"); }
            @Override public String siteLabel() {
              return NativeSites.label(notifySource, site());
            }
            // Stays true only while this popup is still registered, on the same store, operation
            // and new-stock route, the form fingerprint equals the one taken when the popup
            // opened, and the reviewed scope still validates; any exception means false.
            @Override public boolean current() {
              try {
                return alive() && assistantQuick == created[0] && store == notifySource
                    && operation.equals(assistantFormOperation)
                    && nav.current().equals("edit:stock") && editingId.isBlank()
                    && snapshot.equals(NativeJson.fingerprint(collect()))
                    && quickScope(reviewedScope);
              } catch (Exception ignored) {
                return false;
              }
            }
            @Override public void requestCamera() {
              if (!current()) return;
              hideKeyboard();
              photoCapture.camera(nav.current(), assistantQuickSlot, site());
            }

            // Called when the user confirms name, quantity and photo in the popup. The form must
            // still accept a photo: with two already attached, this one would exceed the two-photo
            // limit. The photo must be valid evidence for this site. The name is always
            // overwritten, while category, unit and location receive proposals only when blank.
            @Override
            public void ready(
                String reviewedName, String reviewedQuantity, JSONObject photo) {
              if (!current()) {
                throw new IllegalStateException("Halaman barang berubah. Buka kembali pencatatan barang.");
              }
              JSONArray currentPhotos = collect().optJSONArray("photos");
              if (!(fields.get("name") instanceof EditText)
                  || (currentPhotos != null && currentPhotos.length() >= 2)
                  || !NativeEvidence.valid(notifySource.context(), photo)
                  || !site().equals(photo.optString("site"))) {
                throw new IllegalStateException("Foto atau formulir barang berubah. Periksa pencatatan yang aktif.");
              }
              // The quantity is checked before the form is touched, so an invalid quantity leaves
              // the form as it was.
              NativeRules.quantity(reviewedQuantity);
              reviewedQuantity = reviewedQuantity.trim();
              JSONObject draft = collect();
              NativeJson.put(draft, "name", reviewedName);
              quickDefault(draft, "category",
                  NativeAssistantQuickItem.proposedCategory(reviewedName));
              quickDefault(draft, "unit",
                  NativeAssistantQuickItem.proposedUnit(reviewedName));
              quickDefault(draft, "location", siteLabel());
              // These assistant keys make editor() add opening quantity and date fields, and make
              // save() write through NativeAssistantOpeningStock.
              NativeJson.put(draft, "assistantOpeningQuantity91", reviewedQuantity);
              NativeJson.put(draft, "assistantOpeningOperation91", operation);
              NativeJson.put(draft, "assistantOpeningDate91", NativeRules.today());
              JSONArray reviewedPhotos = draft.optJSONArray("photos");
              if (reviewedPhotos == null) reviewedPhotos = new JSONArray();
              reviewedPhotos.put(NativeJson.copy(photo));
              NativeJson.put(draft, "photos", reviewedPhotos);
              // After the editor is re-rendered with the draft, the popup registration is cleared
              // and a save review opens. If the review cannot open, the filled form stays for a
              // manual save.
              adoptQuickItem(draft);
              assistantQuick = null;
              assistantQuickSlot = "";
              assistantQuickSavedOperation = "";
              try {
                if (assistant != null) assistant.reviewingNative();
                reviewAssistantForm("Simpan", () -> saveCoreRecord());
              } catch (RuntimeException failure) {
                // The review could not be opened; the user saves the filled form manually.
                message("Rincian dan foto sudah ada di formulir. Periksa lalu tekan Simpan untuk membuka tinjauan.");
              }
            }
            // Clears the registration only if this popup is still the current one.
            @Override public void cancelled() {
              if (assistantQuick == created[0]) {
                assistantQuick = null;
                assistantQuickSlot = "";
                assistantQuickSavedOperation = "";
              }
              message("Pencatatan belum disimpan. Formulir bisa dilanjutkan.");
            }
          });
      created[0] = quick;
      assistantQuick = quick;
      // The slot embeds the operation id, and receiveAssistantQuickPhoto uses its prefix to claim
      // camera results for this popup.
      assistantQuickSlot = "assistant:quick-item90:" + operation;
      // A popup that fails to show is unregistered and closed so that no stale popup stays
      // current.
      if (!quick.show()) {
        assistantQuick = null;
        assistantQuickSlot = "";
        quick.close();
        return false;
      }
      return true;
    } catch (Exception failure) {
      message(safe(failure));
      return false;
    }
  }

  private boolean quickScope(JSONObject reviewedScope) {
    try {
      NativeAssistantAgentTools.requireScope(featureHost, reviewedScope);
      return true;
    } catch (Exception failure) {
      return false;
    }
  }

  /**
   * Fills a key only when it is blank, so values already typed in the form win over proposals.
   */
  private static void quickDefault(JSONObject draft, String name, String value) {
    if (draft.optString(name).isBlank()) NativeJson.put(draft, name, value);
  }

    /**
     * Re-renders the editor with the given form while keeping the baseline, reason and revisions
     * of the current edit. If that render throws, the previous form is parked and rendered again,
     * and the first failure is rethrown with any second failure attached as suppressed.
     */
    private void adoptQuickItem(JSONObject detail){
        JSONObject current=collect();String savedInitial=initialForm,reason=reasonValue(),origin=initialReason;
        int revision=editingRevision,workingRevision=editingWorkingRevision;hideKeyboard();
        parkedForm=detail;parkedInitial=savedInitial;parkedReason=reason;parkedInitialReason=origin;
        restoredEditingRevision=revision;restoredWorkingRevision=workingRevision;
        try{render();}
        catch(RuntimeException receiveFailure){
            parkedForm=current;parkedInitial=savedInitial;parkedReason=reason;parkedInitialReason=origin;
            restoredEditingRevision=revision;restoredWorkingRevision=workingRevision;
            try{render();}
            catch(RuntimeException restoreFailure){receiveFailure.addSuppressed(restoreFailure);}
            throw receiveFailure;
        }
    }

    /**
     * Claims every camera result whose slot starts with the quick-item prefix. The photo is passed
     * to the popup only when slot and route still match; otherwise its evidence is deleted. True
     * is returned in both cases, so no other receiver handles it.
     */
    private boolean receiveAssistantQuickPhoto(String route,String tag,JSONObject saved){
        if(tag==null||!tag.startsWith("assistant:quick-item90:"))return false;
        if(assistantQuick!=null&&tag.equals(assistantQuickSlot)&&nav.current().equals(route)&&assistantQuick.onPhoto(saved))return true;
        NativeEvidence.delete(this,saved);message("Halaman barang berubah. Ambil foto dari pencatatan yang aktif.");
        return true;
    }

    /**
     * Final save of the core form. On success the editor route is replaced by the detail page of
     * the record just written.
     */
    private void saveCoreRecord(){
        save(false,()->{ nav.back(); nav.push("detail:" + lastSavedId); render(); });
    }

    /**
     * Validates the assistant request through NativeAssistantFormBridge, refuses entry routes the
     * user could not open, and opens the entry route with fresh assistant state. The applied route
     * stays blank here; render() then calls applyAssistantForm to fill the form once the entry
     * page is built.
     */
    private boolean openAssistantForm(JSONObject request){
        try{
            JSONObject checked=NativeAssistantFormBridge.checked(featureHost,request);
            String route=checked.optString("entryRoute");
            if(route.isBlank()||!allowedRoute(route))return false;
            guard(()->{
                try{
                    enterAssistantWork(checked.optJSONObject("scope"));
                    clearAssistantForm();
                    assistantFormRequest=checked;assistantFormScope=checked.optJSONObject("scope");assistantFormOperation=checked.optString("operationId");assistantFormProof=checked.optJSONObject("proof");hideKeyboard();parkedForm=null;optionalExpanded=false;
                    nav.push(route);render();
                }catch(Exception exception){message(safe(exception));}
            });
            return true;
        }catch(Exception exception){message(safe(exception));return false;}
    }

    /**
     * Chooses where an assistant attendance request lands. A worker with a code at an assigned
     * site goes to clock-in, or, for clock-out, to the only open entry when there is exactly one.
     * With no open entry or several, or without a worker code or assigned site, the attendance
     * home is used. The assistant state gets a random operation id, and the route is marked
     * applied immediately.
     */
    private boolean openAssistantAttendance(boolean exit){
        try{
            JSONObject scope=NativeAssistantAgentTools.captureScope(featureHost);
            String route="attendance:home";
            if(!featureHost.workerCode().isBlank()&&featureHost.assignedWorkSite()){
                // For clock-out, counts this worker's entries at the site that have no clockOutAt
                // yet; only a count of exactly one gets a route to that entry.
                if(!exit)route="attendance:in";
                else{JSONArray rows=new NativeAttendance(store).list(site,"entry");int count=0;String id="";for(int i=0;i<rows.length();i++){JSONObject row=rows.optJSONObject(i),body=row.optJSONObject("body");if(body!=null&&body.optString("workerCode").equals(featureHost.workerCode())&&body.isNull("clockOutAt")){count++;id=row.optString("id");}}if(count==1)route="attendance:out:"+id;}
            }
            if(!allowedRoute(route))return false;
            String finalRoute=route;
            guard(()->{try{enterAssistantWork(scope);clearAssistantForm();assistantFormScope=scope;assistantFormOperation=UUID.randomUUID().toString();assistantFormAppliedRoute=finalRoute;hideKeyboard();parkedForm=null;nav.push(finalRoute);render();}catch(Exception exception){message(safe(exception));}});
            return true;
        }catch(Exception exception){message(safe(exception));return false;}
    }

    private void notifyAssistantNative84(String route,String status){notifyAssistantNative87(route,status,null);}

    /**
     * Reports a native result to the assistant, then clears the form state only if the finished
     * route was the applied one and the operation did not change during the callback.
     */
    private void notifyAssistantNative87(String route,String status,JSONObject result){
        String operation=assistantFormOperation;boolean target=route.equals(assistantFormAppliedRoute);
        if(assistant!=null)assistant.nativeCompleted87(route,status,result);
        if(target&&operation.equals(assistantFormOperation))clearAssistantForm();
    }

    /**
     * Gate for writes from a form the assistant filled; forms not applied by the assistant on this
     * route pass. After a recreation with a stored proof, records changed or missing since the
     * proof block the save with a dialog that can open the changed record. Once no change is
     * found, the restored flag is cleared so the check runs only once.
     */
    private boolean mayWriteAssistantForm(){
        if(assistantFormScope==null||!nav.current().equals(assistantFormAppliedRoute))return true;
        if(assistantReviewDialog!=null)return false;
        try{
            NativeAssistantAgentTools.requireScope(featureHost,assistantFormScope);
            if(assistantFormRestored&&assistantFormProof!=null){
                JSONObject proof=NativeAssistantAgentFormProof.changedSince84(featureHost,assistantFormProof);
                int changed=proof.optInt("changedCount");
                if(changed>0||proof.optInt("missingCount")>0){
                    String route=proof.optString("uniqueRoute",proof.optString("route"));
                    AlertDialog.Builder build=new AlertDialog.Builder(this)
                            .setTitle("Periksa hasil sebelumnya")
                            .setMessage("Ada catatan yang berubah setelah tugas ini dibuka. Periksa hasil yang sudah ada sebelum menyimpan ulang agar tidak membuat catatan ganda.")
                            .setNegativeButton("Tetap di formulir",null);
                    if(!route.isBlank())build.setPositiveButton("Periksa catatan",(dialog,which)->go(route));
                    // Bumping the serial makes a review dialog built earlier refuse to save.
                    fieldRenderSerial++;AlertDialog dialog=build.create();assistantReviewDialog=dialog;
                    dialog.setOnDismissListener(done->{if(assistantReviewDialog==dialog)assistantReviewDialog=null;});
                    dialog.show();
                    return false;
                }
                assistantFormRestored=false;
            }
            return true;
        }catch(Exception exception){message(safe(exception));return false;}
    }

    private boolean assistantCoreEditor(){
        return editingModule!=null&&nav.current().startsWith("edit:");
    }

    /**
     * Decides whether the assistant may overwrite a saved field value. It requires the main
     * thread, the saved record open at edit:<kind>:<id> as the applied route, unchanged site, job
     * desk and account, a live record.edit step for this operation with the same proof, no records
     * changed since the proof, and a stored row at the expected revision without conflicts.
     * Returns true only when both the displayed and the saved value equal the given value.
     */
    private boolean mayReplaceAssistantSavedValue(String operationId,String label,String value){
        try{
            if(Looper.myLooper()!=Looper.getMainLooper()||!alive()||store==null||accountScreen==null||!editingSaved||editingModule==null||editingId.isBlank()||editingRevision<1||operationId==null||operationId.isBlank()||!operationId.equals(assistantFormOperation)||assistantFormScope==null||assistantFormProof==null||!nav.current().equals(assistantFormAppliedRoute)||!nav.current().equals("edit:"+editingKind+":"+editingId)||!site.equals(editingSite)||!jobDesk.equals(editingWorkJob)||!accountScreen.accountId().equals(editingAccount)||!featureHost.assistantCanControl()||saving||!clearedSiteForRestart.isBlank())return false;
            NativeAssistantAgentTools.requireScope(featureHost,assistantFormScope);
            NativeAssistantAgentTools.requireRoute(featureHost,nav.current(),true);
            JSONObject job=new NativeAssistantAgentSession(featureHost).latest();
            if(job==null||Set.of("completed","cancelled").contains(job.optString("state")))return false;
            JSONArray steps=job.optJSONArray("steps");JSONObject step=steps==null?null:steps.optJSONObject(job.optInt("current",-1));JSONObject form=step==null?null:step.optJSONObject("visibleForm84");JSONObject args=step==null?null:step.optJSONObject("args");
            if(step==null||!operationId.equals(step.optString("operationId"))||!step.optString("tool").equals("record.edit")||args==null||!editingKind.equals(args.optString("kind"))||(!args.optString("recordId").isBlank()&&!editingId.equals(args.optString("recordId")))||form==null||!NativeJson.fingerprint(assistantFormProof).equals(NativeJson.fingerprint(form.optJSONObject("proof"))))return false;
            NativeAssistantAgentFormProof.validateBinding84(featureHost,assistantFormProof,editingKind,form.optString("entryRoute"));
            JSONObject proof=NativeAssistantAgentFormProof.changedSince84(featureHost,assistantFormProof);
            if(proof.optInt("changedCount")!=0||proof.optInt("missingCount")!=0)return false;
            JSONObject row=store.get(editingId),data=row==null?null:row.optJSONObject("body");
            if(row==null||!row.optString("status").equals("saved")||row.optInt("revision")!=editingRevision||!row.optString("site").equals(site)||!row.optString("kind").equals(editingKind)||!row.optString("department").equals(editingDepartment)||row.optBoolean("_conflict")||data==null||data.optBoolean("_conflict")||label==null||value==null)return false;
            // The label must name exactly one field; a repeated label returns false instead of
            // choosing one.
            NativeModules.Field target=null;for(NativeModules.Field field:editingModule.fields())if(field.label().equals(label)){if(target!=null)return false;target=field;}
            // Identity, assignment, link and meta keys and geometry fields are refused; only text,
            // number, multiline and choice fields qualify.
            if(target==null||!Set.of("text","number","multiline","choice").contains(target.type())||NativeAssistantFormBridge.geometry(target.key())||Set.of("person","completedBy","jobDesk","accountId","workerId","workerCode","assignmentId","projectId","confirmed","manualRouteReviewed","stockId","unitId","sourceActivityId","id","revision","status").contains(target.key()))return false;
            View view=fields.get(target.key());if(view==null||!view.isEnabled()||!view.isShown()||!view.isAttachedToWindow())return false;
            // The field must still sit inside the current form body.
            View parent=view;while(parent!=null&&parent!=body)parent=parent.getParent() instanceof View parentView?parentView:null;
            // A field no longer attached under body means the screen was rebuilt since the step
            // started.
            if(parent==null)return false;
            String selected=null;
            // Only editable text fields and spinners count, and a spinner's selected item is
            // compared as text.
            if(view instanceof EditText editor&&editor.getKeyListener()!=null)selected=editor.getText().toString();
            else if(view instanceof Spinner spinner)selected=String.valueOf(spinner.getSelectedItem());
            else return false;
            Object saved=data.opt(target.key());
            return(saved instanceof String||saved instanceof Number||saved instanceof Boolean)&&selected.equals(value)&&String.valueOf(saved).equals(value);
        }catch(Exception exception){return false;}
    }

    /**
     * Summarises date buttons and read-only person fields for the review dialog. Example: an empty
     * date field is listed as 'Belum diisi', and a button whose tag is neither blank nor a valid
     * date is left out.
     */
    private String assistantCoreReviewDates(){
        if(!assistantCoreEditor())return "";
        StringBuilder text=new StringBuilder();
        for(Map.Entry<String,View>entry:fields.entrySet()){
            if(entry.getValue() instanceof Button){
                Button button=(Button)entry.getValue();String value=String.valueOf(button.getTag());
                if(!value.isBlank()&&!NativeRules.validDate(value))continue;
                if(text.length()>0)text.append('\n');
                text.append(button.getContentDescription()).append(": ").append(value.isBlank()?"Belum diisi":shortDate(value));
            }else if(Set.of("person","completedBy").contains(entry.getKey())&&entry.getValue() instanceof TextView&&!(entry.getValue() instanceof EditText)){
                if(text.length()>0)text.append('\n');text.append(entry.getValue().getContentDescription());
            }
        }
        return text.toString();
    }

    /**
     * Review text is the site and job desk, then the feature's own review text or the core date
     * summary, then NativeAssistantFormBridge's text of the body.
     */
    private String assistantReviewDetail(String route){
        String feature=activeFeature==null?assistantCoreReviewDates():activeFeature.assistantReviewText();
        return NativeSites.label(store,site)+" · "+NativeJobDesk.displayLabel(jobDesk)+"\n\n"+(feature.isBlank()?"":feature+"\n\n")+NativeAssistantFormBridge.reviewText(body,route);
    }

    private String assistantReviewFingerprint(){
        if(activeFeature!=null)return activeFeature.assistantReviewFingerprint();
        if(!assistantCoreEditor())return "";
        return NativeJson.fingerprint(collect());
    }

    /**
     * Shows a review dialog before an assistant-filled form is saved. Forms not applied by the
     * assistant, other routes and labels that are not save labels run save at once. On a confirm,
     * the body view, route, operation and render serial must be unchanged, and the review text and
     * data fingerprint must equal what was shown. Otherwise the dialog closes with a message and
     * nothing is saved.
     */
    private void reviewAssistantForm(String label,Runnable save){
        if(assistantFormScope==null||!nav.current().equals(assistantFormAppliedRoute)||!NativeAssistantFormBridge.saveLabel(label)){save.run();return;}
        // Only one review at a time, and a restored proof with changes blocks it through
        // mayWriteAssistantForm.
        if(assistantReviewDialog!=null||!mayWriteAssistantForm())return;
        NativeAssistantController owner=assistant;
        if(owner!=null)owner.reviewingNative();
        try{
            NativeAssistantAgentTools.requireScope(featureHost,assistantFormScope);
            String route=nav.current(),operation=assistantFormOperation;
            View captured=body;String reviewedText=assistantReviewDetail(route),reviewedData=assistantReviewFingerprint();
            JSONObject value=NativeJson.copy(assistantFormScope);
            // Incrementing here means any render or new review after this dialog opens makes it
            // refuse to save.
            long serial=++fieldRenderSerial;
            AlertDialog dialog=new AlertDialog.Builder(this)
                    .setTitle("Tinjau sebelum disimpan")
                    .setMessage(reviewedText)
                    .setNegativeButton("Kembali mengisi",null)
                    .setPositiveButton(label,null).create();
            assistantReviewDialog=dialog;
            dialog.setOnDismissListener(done->{if(assistantReviewDialog==dialog)assistantReviewDialog=null;});
            // The click handler is bound after show, replacing the button's automatic dismiss, so
            // the checks run before anything is saved.
            dialog.setOnShowListener(shown->dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(click->{
                try{
                    NativeAssistantAgentTools.requireScope(featureHost,value);
                    if(body!=captured
                            ||!nav.current().equals(route)||!operation.equals(assistantFormOperation)||fieldRenderSerial!=serial)
                        throw new IllegalStateException("Isian atau halaman berubah. Periksa tinjauan terbaru sebelum menyimpan.");
                    // Comparing the rebuilt review text and fingerprint with the reviewed ones
                    // catches edits made while the dialog was open.
                    if(!reviewedText.equals(assistantReviewDetail(route))||!reviewedData.equals(assistantReviewFingerprint()))
                        throw new IllegalStateException("Isian berubah setelah tinjauan. Periksa nilai terbaru sebelum menyimpan.");
                    dialog.dismiss();
                    if(assistantReviewDialog==dialog)assistantReviewDialog=null;
                    hideKeyboard();save.run();
                }catch(Exception exception){dialog.dismiss();message(safe(exception));}}));
            dialog.show();
        }catch(Exception exception){message(safe(exception));}
    }

    /**
     * Fills the page an assistant request targets, once per request. Native attendance requests
     * are checked and marked applied directly. Edit routes merge the request into the collected
     * form, limited to existing keys, module fields and a fixed set of link and proof keys, then
     * park the result with the current baselines for the next render. Other routes hand the
     * request to the active feature. Returns true when render() must run again.
     */
    private boolean applyAssistantForm(String route) throws Exception {
        if(assistantFormRequest!=null&&assistantFormRequest.optString("tool").equals("native.attendance")&&assistantFormAppliedRoute.isBlank()){
            JSONObject checked=NativeAssistantAttendanceProof.checkedRequest(featureHost,assistantFormRequest);
            if(!route.equals(checked.optString("entryRoute")))return false;
            assistantFormScope=checked.optJSONObject("scope");assistantFormOperation=checked.optString("operationId");assistantFormProof=checked.optJSONObject("proof");assistantFormAppliedRoute=route;assistantFormRequest=null;return true;
        }
        if(assistantFormRequest==null||!assistantFormAppliedRoute.isBlank()||!NativeAssistantFormBridge.matches(assistantFormRequest,route))return false;
        JSONObject request=assistantFormRequest;NativeAssistantAgentTools.requireScope(featureHost,request.optJSONObject("scope"));
        if(route.startsWith("edit:")){
            JSONObject current=collect();JSONObject prepared=request.optJSONObject("prepared");
            // When the request expects a specific stored revision and the editor loaded a
            // different one, the request is refused.
            if(!editingId.isBlank()&&prepared.optInt("expectedRevision")>0&&editingRevision!=prepared.optInt("expectedRevision"))throw new IllegalStateException("Catatan sumber berubah. Periksa versi terbaru sebelum menerapkan bantuan.");
            Set<String>allowed=new HashSet<>();Iterator<String>names=current.keys();while(names.hasNext())allowed.add(names.next());
            for(NativeModules.Field field:editingModule.fields())allowed.add(field.key());
            allowed.addAll(Set.of("unitId","stockId","movementKind","sourceActivityId","photos","sourceSnapshot","sourceFingerprint","unitSnapshot","stockSnapshot","sharedReferenceProofs","operationalSourceProofs"));
            JSONObject merged=NativeAssistantFormBridge.merge(current,request,allowed);
            // The unit or stock named by the merged form must resolve at this site; otherwise the
            // request is refused before anything is parked.
            if(NativeModules.unitWork(editingKind)&&!merged.optString("unitId").isBlank()){JSONObject unit=NativeWork.resolveUnit(store,site,merged.optString("unitId"),merged,editingSaved?scoped(editingId).optJSONObject("body"):null);if(unit==null)throw new IllegalStateException("Pilih unit asli pada lokasi ini terlebih dahulu.");NativeWork.selectUnit(store,site,merged,unit);}
            if(editingKind.equals("movement")&&!merged.optString("stockId").isBlank()){JSONObject stock=NativeWork.resolveStock(store,site,merged.optString("stockId"),merged,editingSaved?scoped(editingId).optJSONObject("body"):null);if(stock==null)throw new IllegalStateException("Pilih persediaan asli pada lokasi ini terlebih dahulu.");NativeWork.selectStock(store,site,merged,stock);}
            parkedForm=merged;parkedInitial=initialForm;parkedReason=NativeAssistantFormBridge.reason(request).isBlank()?reasonValue():NativeAssistantFormBridge.reason(request);parkedInitialReason=initialReason;restoredEditingRevision=editingRevision;restoredWorkingRevision=editingWorkingRevision;
        }else if(activeFeature==null||!activeFeature.adoptAssistant(request))return false;
        assistantFormAppliedRoute=route;assistantFormScope=request.optJSONObject("scope");assistantFormOperation=request.optString("operationId");assistantFormRequest=null;return true;
    }

    /**
     * Standard navigation: the assistant bridge may swap the target for a selection route, then
     * guard() protects unsaved work before the route is pushed.
     */
    private void go(String route) {
        String actual = NativeAssistantFormBridge.selectionRoute(
                featureHost, assistantFormRequest, route);
        if (!allowedRoute(actual)) return;
        guard(() -> {
            hideKeyboard();
            parkedForm = null;
            optionalExpanded = false;
            nav.push(actual);
            render();
        });
    }

    /**
     * Validates the captured assistant scope and marks the work context as chosen, so render()
     * skips the field and role pickers.
     */
    private void enterAssistantWork(JSONObject source) throws Exception {
        NativeAssistantAgentTools.requireScope(featureHost, source);
        if (accountScreen == null || !accountScreen.permitsWork()) {
            throw new IllegalStateException("Masuk dengan akun yang sudah disetujui untuk "
                    + "membuka pekerjaan.");
        }
        workContextReady = true;
        entryFieldSelected = true;
        entryRoleSelected = true;
    }

    private void openAssistantRoute(String destination) {
        // Account pages, the field picker and the shared summary open through plain go() without
        // assistant scope checks.
        if (destination != null && (destination.startsWith("account:")
                || java.util.Set.of("work:fields", "site-summary").contains(destination))) {
            go(destination);
            return;
        }
        try {
            // The scope is captured before guard, which can delay the action behind a dialog.
            // enterAssistantWork then checks against the state from when the request was made.
            JSONObject scope = NativeAssistantAgentTools.captureScope(featureHost);
            String actual = NativeAssistantFormBridge.selectionRoute(
                    featureHost, assistantFormRequest, destination);
            if (!allowedRoute(actual)) return;
            guard(() -> {
                try {
                    enterAssistantWork(scope);
                    hideKeyboard();
                    parkedForm = null;
                    optionalExpanded = false;
                    nav.push(actual);
                    render();
                } catch (Exception error) { message(safe(error)); }
            });
        } catch (Exception error) { message(safe(error)); }
    }

    /**
     * Captures the store, account, site, job desk, origin and route. The dialog choice proceeds
     * only if all still match and the job desk may still open a stock editor. The chosen index
     * picks the name from the same three labels, with category BBM and unit liter.
     */
    private void createFuelStock() {
        if (!allowedRoute("edit:stock")) return;
        NativeStore chooserStore = store;
        String ownerId = scopedAccountId;
        String chooserSite = site;
        String chooserJobDesk = jobDesk;
        String serviceOrigin = NativeAccountStorage.serviceOrigin(store.context());
        String sourceRoute = nav.current();
        guard(() -> {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this)
                    .setTitle("Pilih jenis BBM")
                    .setItems(new String[]{"Solar / diesel", "Bensin", "Lainnya"}, (choice, position) -> {
                        try {
                            if (!alive() || store != chooserStore
                                    || !scopedAccountId.equals(ownerId)
                                    || !NativeAccountStorage.activeAccountId(store.context())
                                    .equals(ownerId)
                                    || !site.equals(chooserSite)
                                    || !jobDesk.equals(chooserJobDesk)
                                    || !nav.current().equals(sourceRoute)
                                    || !NativeAccountStorage.serviceOrigin(store.context())
                                    .equals(serviceOrigin)
                                    || !NativeJobAccess.workRoute(jobDesk, accountScreen.jobDesk(),
                                    accountScreen.isManager(), "edit:stock", store, site)) {
                                throw new IllegalStateException(
                                        "Akun, lokasi atau halaman berubah. Buka Data BBM kembali.");
                            }
                            beginStockPreset(new String[]{"Solar / diesel", "Bensin", "Lainnya"}[position],
                                    "BBM", "liter");
                        } catch (Exception error) { message(safe(error)); }
                    })
                    .setNegativeButton("Batal", null);
            dialog.show();
        });
    }

    /**
     * Like go(), but calls nav.section instead of push; used for tabs and top-level entries.
     */
    private void section(String destination) {
        if (!allowedRoute(destination)) return;
        guard(() -> {
            hideKeyboard();
            parkedForm = null;
            optionalExpanded = false;
            nav.section(destination);
            render();
        });
    }

    private void createSparepart() {
        if (!allowedRoute("edit:stock")) return;
        guard(() -> {
            try { beginStockPreset("", "Sparepart", "pcs"); } catch (Exception error) {
                message(safe(error));
            }
        });
    }

    /**
     * Opens a new stock form preset with category, unit and an optional name. Clearing the parked
     * baselines and revisions makes editor() treat it as a fresh form.
     */
    private void beginStockPreset(String name, String category, String unit) {
        if (!alive() || !scopedAccountId.equals(NativeAccountStorage.activeAccountId(store.context()))
                || !NativeJobAccess.workRoute(jobDesk, accountScreen.jobDesk(),
                accountScreen.isManager(), "edit:stock", store, site)) {
            throw new IllegalStateException("Akun atau lokasi berubah. Buka kembali data persediaan.");
        }
        hideKeyboard();
        parkedForm = NativePlanning.obj("category", category, "unit", unit);
        if (!name.isBlank()) NativeJson.put(parkedForm, "name", name);
        parkedInitial = null;
        parkedReason = null;
        parkedInitialReason = null;
        restoredWorkingRevision = -1;
        restoredEditingRevision = -1;
        optionalExpanded = false;
        nav.push("edit:stock");
        render();
    }

    /**
     * home steps back to the role picker, and the role picker to the field picker. Other routes
     * pop the stack, and the activity finishes when nav.back() reports nothing earlier. An
     * assistant form is cleared when leaving its entry or applied route, except during an
     * assistant save callback or while assistantSourceRegistration is set.
     */
    private void back() {
        guard(() -> {
            hideKeyboard();
            parkedForm = null;
            String current = nav.current();
            if (!assistantNativeSaveInFlight && !assistantSourceRegistration
                    && (assistantFormRequest != null
                    || current.equals(assistantFormAppliedRoute))) clearAssistantForm();
            if (current.equals("home")) nav.section("work:roles");
            else if (current.equals("work:roles")) nav.section("work:fields");
            else {
                if (nav.back()) render();
                else finish();
                return;
            }
            render();
        });
    }

    @Override public void onBackPressed() {
        // The assistant gets the first chance to consume the back press.
        if (assistant != null && assistant.onBack()) return;
        back();
    }

    /**
     * After each content change the assistant re-attaches on the next posted step, if the activity
     * is still alive.
     */
    @Override public void onContentChanged() {
        super.onContentChanged();
        if (assistant != null) getWindow().getDecorView().post(() -> {
            if (alive() && assistant != null) assistant.attach();
        });
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // Permission results are passed to the location helper with their request code.
        locationCapture.permissions(code);
    }

    /**
     * Applies a site and job desk chosen elsewhere. It marks both pickers as passed, recomputes
     * the department, drops pending picks and the map draft, and opens home.
     */
    private void showSelectedWork(String selectedSite, String selectedJob) {
        site = selectedSite;
        jobDesk = selectedJob;
        workContextReady = true;
        entryFieldSelected = true;
        entryRoleSelected = true;
        department = Set.of("warehouse", "delivery").contains(jobDesk)
                ? "logistics" : "infrastructure";
        hideKeyboard();
        parkedForm = null;
        pendingUnitChoice = null;
        pendingFuelChoice = null;
        pendingStockChoice = null;
        optionalExpanded = false;
        clearMapDraft();
        nav.section("home");
        render();
    }

    /**
     * Runs an action that leaves the current screen, only when nothing blocks it. Busy states
     * refuse with a message, and the active feature may take over through beforeLeave. An unsaved
     * map route or a modified core form asks first, offering to save, discard or stay. The action
     * may therefore run later from a dialog button, or not at all.
     */
    private void guard(Runnable action) {
        if (openingPdf) {
            message("Tunggu peta atau dokumen selesai dibaca sebelum berpindah halaman.");
            return;
        }
        if (backupScreen.busy()) { message("Tunggu proses cadangan selesai."); return; }
        if (saving) { message("Tunggu penyimpanan selesai."); return; }
        NativeFeatureScreen currentFeature = activeFeature;
        if (currentFeature != null && currentFeature.beforeLeave(action)) return;
        if (nav.current().startsWith("map:")
                && (draftMapPoints.length() > 0 || !draftMapName.isBlank())) {
            new AlertDialog.Builder(this).setTitle("Jalur belum disimpan")
                    .setMessage("Simpan jalur sebelum meninggalkan peta?")
                    .setPositiveButton("Simpan jalur", (dialog, which) -> saveMapRoute(action))
                    .setNegativeButton("Buang isian jalur", (dialog, which) -> {
                        clearMapDraft();
                        action.run();
                    }).setNeutralButton("Lanjut gambar", null).show();
            return;
        }
        // The form counts as changed when the JSON text of collect() or the reason differs from
        // the baseline captured when the editor was built.
        if (nav.current().startsWith("edit:") && !fields.isEmpty()
                && (!collect().toString().equals(initialForm)
                || !reasonValue().equals(initialReason))) {
            hideKeyboard();
            new AlertDialog.Builder(this).setTitle("Simpan isian dulu?")
                    .setMessage("Isian belum disimpan. Anda bisa menyimpannya sementara "
                            + "untuk dilanjutkan nanti.")
                    .setPositiveButton("Simpan sementara", (dialog, which) -> save(true, action))
                    .setNegativeButton(editingSaved ? "Batalkan perubahan" : "Hapus isian",
                            (dialog, which) -> {
                        try {
                            // Discarding a saved record's edits also drops its stored working
                            // copy; a new record's unsaved fields are simply abandoned.
                            if (editingSaved && editingWorkingRevision > 0)
                                store.discardWorkingCopy(editingId, editingRevision, editingWorkingRevision);
                            action.run();
                        } catch (Exception error) { message(safe(error)); }
                    }).setNeutralButton("Lanjut isi", null).show();
        } else action.run();
    }

    /**
     * Rebuilds the whole screen for nav.current(). While field tasks run, only a waiting page is
     * shown. Otherwise it checks the account binding, clears per-screen state, and normalises the
     * route through the entry flow and job access. It then draws the header, body, optional action
     * bar and tabs, applies any pending assistant form, and restores scroll and re-attaches the
     * assistant only if no later render happened.
     */
    private void render() {
        scrollPosition.beforeRender();
        fieldRenderSerial++;
        if (fieldTasks.busy()) {
            LinearLayout waiting = column();
            waiting.setPadding(dp(24), dp(40), dp(24), dp(24));
            waiting.setBackground(NativeUiTheme.backdrop(this));
            boolean starting = fieldScreen.preparingWork();
            waiting.addView(text(starting ? "Menyiapkan laporan…"
                    : "Menyelesaikan pemeriksaan…", 20, true));
            waiting.addView(text("Catatan dan foto tetap disimpan. Tunggu sebentar.",
                    16, false));
            // While field work is still being prepared, no back button is shown.
            if (!starting) waiting.addView(button("Kembali", false, this::back));
            setContentView(waiting);
            return;
        }
        siteTour.pause();
        if (accountScreen != null) accountScreen.observeDenied(officeConnection);
        if (accountScreen != null && !bindAccount()) {
            receiptRecoveryAllowed = false;
            receiptRecovery.pause();
            return;
        }
        // Everything below belongs to one rendering of the editor or map. Clearing it keeps values
        // from the previous screen out of collect() and save().
        featureActionLabel = "";
        featureAction = null;
        // The previous page's bitmap is recycled before the new screen may create another.
        if (pdfBitmap != null) { pdfBitmap.recycle(); pdfBitmap = null; }
        mapView = null;
        routeStatus = null;
        fields.clear();
        hiddenValues = new JSONObject();
        formError = null;
        editingModule = null;
        editingKind = "";
        editingId = "";
        editingRevision = 0;
        editingWorkingRevision = 0;
        editingSaved = false;
        correctionReason = null;
        initialForm = "";
        initialReason = "";
        root = column();
        root.setBackground(NativeUiTheme.backdrop(this));
        setContentView(root);
        // Pads the bottom by the larger of the bar and keyboard insets, so bottom action bars stay
        // above the keyboard.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets safe = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
            Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
            root.setPadding(safe.left, safe.top, safe.right, Math.max(safe.bottom,
                    keyboard.bottom));
            return insets;
        });
        // The entry flow may redirect to a picker or to the account page, and the stack is reset
        // to that route.
        String current = NativeWorkEntry.route(nav.current(), accountScreen.signedIn(),
                accountScreen.permitsWork(), entryFieldSelected, entryRoleSelected);
        if (!current.equals(nav.current())) nav.section(current);
        // A route the job desk may not open falls back to home, or to the role picker when no role
        // was chosen.
        if (!current.equals("site-summary") && !current.equals("work:fields")
                && !current.startsWith("account:")
                && !NativeJobAccess.workRoute(jobDesk, accountScreen.jobDesk(),
                accountScreen.isManager(), current, store, site)) {
            nav.section(entryRoleSelected ? "home" : "work:roles");
            current = nav.current();
        }
        if (current.equals("assistant:task") && assistantTaskScreen == null) {
            nav.section("home");
            current = "home";
        }
        // Home needs an active site. A blank or deactivated site is replaced by the first active
        // one, or by blank if there is none, and saved as the preferred site.
        if (current.equals("home") && (site.isBlank()
                || NativeSites.row(store, site) != null && !NativeSites.active(store, site))) {
            java.util.List<String> sites = NativeSites.keys(store, false);
            site = sites.isEmpty() ? "" : sites.get(0);
            getPreferences(MODE_PRIVATE).edit().putString("site", site).apply();
        }
        NativeFeatureScreen nextFeature = feature(current);
        // Leaving the field screen hides its running work view.
        if (activeFeature == fieldScreen && nextFeature != fieldScreen) fieldScreen.hideWork();
        activeFeature = nextFeature;
        receiptRecovery.update();
        getWindow().setStatusBarColor(-15918038);
        getWindow().setNavigationBarColor(-15918038);
        android.view.WindowInsetsController controller =
                getWindow().getInsetsController();
        if (controller != null) controller.setSystemBarsAppearance(0,
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        header(current);
        // Scroll positions are keyed by storage key, service origin, site, department, job desk
        // and route, so the same route under another context does not share a scroll position.
        String scrollKeyValue = String.join("\n", scopedStorageKey,
                NativeAccountStorage.serviceOrigin(store.context()), site, department, jobDesk, current);
        NativeScrollPosition.Page page = scrollPosition.open(this, scrollKeyValue);
        root.addView(page, new LinearLayout.LayoutParams(-1, 0, 1));
        body = column();
        body.setSaveFromParentEnabled(false);
        // Home, workspace and note editors use 16 dp side padding instead of 20; home and
        // workspace also use 12 dp top padding instead of 16.
        body.setPadding(dp(current.equals("home") || current.equals("workspace")
                        || current.startsWith("edit:note") ? 16 : 20),
                dp(current.equals("home") || current.equals("workspace") ? 12 : 16),
                dp(current.equals("home") || current.equals("workspace")
                        || current.startsWith("edit:note") ? 16 : 20), dp(28));
        page.addView(body);
        try {
            if (current.equals(assistantFormAppliedRoute) && assistantFormScope != null) {
                new NativeFeatureUi(featureHost, body).note("Dibantu Delta AI · Lengkapi bagian "
                        + "yang masih kosong, lalu periksa isian sebelum menyimpan.");
            }
            // Pickers and the shared summary are checked before feature screens, and core routes
            // follow, matched by exact name or by prefix.
            if (current.equals("work:fields")) workPicker.fields(featureHost, body,
                    accountScreen.signedIn(), this::selectInfrastructure);
            else if (current.equals("work:roles")) workPicker.roles(featureHost, body,
                    NativeWorkContext.jobs(accountScreen.jobDesk(), accountScreen.isManager()),
                    this::selectWorkRole);
            else if (current.equals("site-summary")) renderSharedSummary();
            else if (activeFeature != null) activeFeature.render(featureHost, body, current);
            else if (current.equals("home")) home();
            else if (current.equals("site-overview")) siteOverview();
            else if (current.equals("workspace") || current.equals("menu")) modules();
            else if (current.equals("records")) allRecords();
        else if (current.equals("spareparts:home")) NativeSparepartView.renderCatalogue(
                new NativeFeatureUi(featureHost, body));
        else if (current.equals("status")) migration();
            else if (current.startsWith("list:")) listing(current.substring(5));
            else if (current.startsWith("edit:")) editor(current.substring(5));
            else if (current.startsWith("detail:")) detail(current.substring(7));
            else if (current.startsWith("history:")) history(current.substring(8));
            else if (current.startsWith("snapshot:")) snapshot(current.substring(9));
            else if (current.startsWith("pick-unit:")) pickUnit(current.substring(10));
        else if (current.equals("maps")) maps();
        else if (current.startsWith("map:")) map(current.substring(4));
        else if (current.equals("pick-stock")) pickStock("");
            else if (current.startsWith("pick-fuel-stock:")) pickStock(current.substring(16));
            else if (current.startsWith("pick-fuel:")) pickFuel(current.substring(10));
            else if (current.equals("documents")) documents();
            else if (current.startsWith("pdf:")) {
                // Opening a different PDF record starts at its first page, while the same record
                // keeps its last page index.
                String nextPdfRecord = current.substring(4);
                if (!nextPdfRecord.equals(pdfRecordId)) {
                    pdfRecordId = nextPdfRecord;
                    pdfPageIndex = 0;
                }
                pdf(pdfRecordId, pdfPageIndex);
            }
        } catch (Exception error) {
            // A screen that throws while building shows the error under a heading instead of
            // crashing the activity.
            heading("Halaman belum dapat dibuka", safe(error));
        }
        try {
            // When an assistant request was applied to this page, render again so the form is
            // rebuilt from the parked values. The applied route is then set, so the second pass
            // returns false.
            if (applyAssistantForm(current)) {
                render();
                return;
            }
        } catch (Exception error) {
            // A failed apply drops the request and keeps the scope, so the user can continue by
            // hand.
            assistantFormRequest = null;
            message(safe(error));
        }
        if (featureAction != null) {
            LinearLayout action = column();
            action.setPadding(dp(16), dp(10), dp(16), dp(8));
            NativeUiTheme.styleChrome(action, 24);
            // The action is captured now, so a later render replacing featureAction does not
            // change what this button runs.
            Runnable pendingAction = featureAction;
            action.addView(NativeArt.button(this, featureActionLabel, true,
                    0, () -> {
                hideKeyboard();
                pendingAction.run();
            }));
            addChrome(action, 4, 6);
        }
        if (current.startsWith("account:")) add(button("Periksa pembaruan", false,
                this::checkUpdates), 16);
        if (current.startsWith("account:") && accountScreen.signedIn() && !accountScreen.permitsWork()) {
            add(button("Lihat ringkasan seluruh site", false,
                    () -> section("site-summary")), 12);
        }
        // Bottom tabs appear on home, records and workspace, and on the summary only for accounts
        // allowed to work.
        if (java.util.Set.of("home", "records", "workspace").contains(current)
                || current.equals("site-summary") && accountScreen.permitsWork()) tabs(current);
        long renderRevision = fieldRenderSerial;
        // Scroll is restored only while this render is still the latest.
        scrollPosition.ready(page, body, () -> alive() && renderRevision == fieldRenderSerial);
        if (assistant != null) getWindow().getDecorView().post(() -> {
            if (alive() && renderRevision == fieldRenderSerial && assistant != null) assistant.attach();
        });
    }

    /*
     * Main screen of the app. These members build the top header and bottom tab bars, the profile
     * and location rows, the site overview and the work-context selection flows.
     */
    private void header(String route) {
        // Top-level routes get a logo header with a help button. Note editors use their own
        // header. All other routes show a back button, a title chosen from the route and a site
        // subtitle.
        if (route.equals(TAB_SUMMARY) || route.equals("work:fields")
                || route.equals("home") || route.equals("workspace") || route.equals("jobdesks") || route.startsWith("account:")) {
            LinearLayout bar=new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(dp(16),dp(6),dp(12),dp(6)); NativeUiTheme.styleChrome(bar,24);
            ImageView logo=new ImageView(this); logo.setImageResource(R.drawable.delta_logo); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); logo.setContentDescription("Logo Delta Mahakam");
            bar.addView(logo,new LinearLayout.LayoutParams(dp(56),dp(38)));
            LinearLayout names=column(); names.setPadding(dp(12),0,dp(4),0); names.addView(text("Delta Mahakam",18,true));
            // The subtitle is dropped above font scale 1.30 to leave room for the title.
            TextView subtitle=text("Sistem lapangan",14,false); subtitle.setTextColor(-3088661); if(getResources().getConfiguration().fontScale<=1.30f) names.addView(subtitle);
            bar.addView(names,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
            Button help=NativeHelp.button(this,route); NativeUiTheme.styleButton(help,false); help.setText("?"); help.setTextSize(18); help.setPadding(0,0,0,0); help.setBackground(NativeUiTheme.ripple(this,Color.WHITE,16,true));
            bar.addView(help,new LinearLayout.LayoutParams(dp(56),ViewGroup.LayoutParams.WRAP_CONTENT));
            addChrome(bar,8,4);
            return;
        }
        if (route.startsWith("edit:note")) {
            noteHeader();
            return;
        }
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(dp(8), dp(8), dp(12), dp(8)); NativeUiTheme.styleChrome(bar, 24);
        if (!route.equals("home")) {
            Button back = button("Kembali", false, this::back); back.setTextSize(14); back.setPadding(dp(10), dp(10), dp(10), dp(10)); back.setBackground(NativeUiTheme.ripple(this, 0xA83D5C7C, 14, false));
            bar.addView(back, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (route.equals("home")) {
            ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.delta_logo); logo.setContentDescription("Logo Delta Mahakam"); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            bar.addView(logo, new LinearLayout.LayoutParams(dp(64), dp(48)));
        }
        // Title per route; the first match wins. For edit routes, edit:fuel:abc has a colon after
        // the kind and no :@, so it reads as editing a saved record, while edit:fuel and
        // edit:fuel:@unit use the create title from editTitle().
        LinearLayout titles = column(); String title = route.equals("assistant:task") ? "Tugas asisten" : route.equals(SITE_OVERVIEW) ? "Ringkasan lokasi" : route.equals(PROJECT_HOME) ? "Kelola proyek" : route.equals("work:roles") ? "Pilih jobdesk" : route.equals("spareparts:home") ? "Data suku cadang" : route.equals("list:fuel") ? "Data BBM"
                : route.startsWith("attendance:") ? "Absensi & shift" : route.startsWith("backup:") ? "Cadangan & pemulihan" : route.startsWith("sites:") ? "Lokasi kerja" : route.startsWith("office:") ? "Pengiriman laporan" : route.startsWith("planning:") ? planningHeading(route) : route.startsWith("field:") ? "Pekerjaan lapangan" : route.equals("references:home") ? "Acuan pekerjaan" : route.equals("operational:home") ? "Pekerjaan tim" : route.equals("reports:preview") ? "Pratinjau laporan" : route.startsWith("reports:") ? "Laporan harian PDF" : route.equals("resources:home") ? "Persediaan tim" : route.equals("home") ? "Beranda" : (route.equals("maps") || route.startsWith("map:")) ? "Peta pekerjaan" : route.equals("records") ? "Catatan lokasi" : route.equals("menu") ? "Menu" : route.startsWith("edit:")
                ? (route.substring(5).contains(":") && !route.contains(":@") ? "Edit catatan" : editTitle(route.substring(5).split(":", 2)[0])) : route.startsWith("pick-unit:") ? "Pilih unit" : route.startsWith("history:") ? "Riwayat perubahan" : route.startsWith("snapshot:") ? "Versi sebelumnya" : route.equals("status") ? "Info aplikasi" : (route.equals("documents") || route.startsWith("pdf:")) ? "Dokumen" : route.startsWith("list:") ? NativeModules.get(route.substring(5)).title() : "Rincian catatan";
        if (route.equals("workspace")) title = "Profil kerja";
        titles.setPadding(dp(12), 0, dp(4), 0); titles.addView(text(title, 20, true));
        TextView subtitle = text(route.equals("work:roles") ? "Infrastruktur" : (route.equals("home") ? "Delta Mahakam" : (route.equals("workspace") ? "Lokasi: " + siteLabel() : siteLabel())), 14, false); subtitle.setTextColor(-3088661); titles.addView(subtitle);
        bar.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button help = NativeHelp.button(this, route); NativeUiTheme.styleButton(help, false); help.setText("?"); help.setTextSize(18); help.setPadding(0,0,0,0); help.setBackground(NativeUiTheme.ripple(this,Color.WHITE,16,true));
        bar.addView(help, new LinearLayout.LayoutParams(dp(56),ViewGroup.LayoutParams.WRAP_CONTENT)); addChrome(bar, 8, 4);
    }

    private String editTitle(String module) {
        return switch(module){
            case "fuel" -> "Catat BBM";
            // Operation and maintenance titles depend on the job desk, so drivers and mechanics
            // get wording for their own work.
            case "operation" -> jobDesk.equals(JOB_DRIVER) ? "Catat perjalanan & jam kerja" : "Catat kerja & jam alat";
            case "maintenance" -> jobDesk.equals(JOB_MECHANIC) ? "Catat perawatan" : "Lapor masalah unit";
            case "constraint" -> "Catat kendala"; case "stock" -> "Tambah barang"; case "unit" -> "Tambah unit"; case "note" -> "Catatan tambahan di perangkat"; default -> "Catat pekerjaan"; };
    }

    /**
     * Chrome goes onto root, outside the scroll page, so it stays in place while body scrolls.
     */
    private void addChrome(View view, int before, int after) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); p.setMargins(dp(12), dp(before), dp(12), dp(after)); root.addView(view, p);
    }

    /**
     * Four fixed tabs. The one matching the route is tinted and marked selected, and each one
     * switches section instead of pushing a route.
     */
    private void tabs(String route) {
        LinearLayout bar = new LinearLayout(this); NativeUiTheme.styleChrome(bar, 28); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(dp(8), dp(6), dp(8), dp(6));
        String[][] items = {{TAB_SUMMARY,"Ringkasan"},{"home","Beranda"},{"workspace","Profil"},{"records","Catatan"}};
        int[] icons = {R.drawable.dash_map, R.drawable.dash_house, R.drawable.dash_user_round, R.drawable.dash_clipboard_list};
        for (int i = 0; i < items.length; i++) {
            String[] entry = items[i];
            boolean selected = entry[0].equals(route);
            LinearLayout cell = column(); cell.setGravity(Gravity.CENTER); cell.setMinimumHeight(dp(64)); cell.setPadding(dp(4), dp(2), dp(4), dp(2));
            NativeUiTheme.styleNavigationItem(cell,selected);
            FrameLayout iconHost=new FrameLayout(this); ImageView icon=new ImageView(this); icon.setImageResource(icons[i]); icon.setColorFilter(selected ? -4661761 : -3088661);
            iconHost.addView(icon,new FrameLayout.LayoutParams(dp(22),dp(22),Gravity.CENTER)); cell.addView(iconHost,new LinearLayout.LayoutParams(dp(52),dp(30)));
            TextView label = text(entry[1], 14, selected);
            label.setTextColor(selected ? -4661761 : -3088661);
            label.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); labelParams.topMargin=dp(3); cell.addView(label, labelParams);
            cell.setSelected(selected); cell.setOnClickListener(v -> section(entry[0])); accessibleButton(cell, entry[1]);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); bar.addView(cell, p);
        }
        addChrome(bar, 6, 8);
    }

    private void departments() { modules(); }

    private void selectJobDesk(NativeJobDesk jobDesk) { chooseWorkContext(); }

    private void profileHeading() {
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL);
        ImageButton back = new ImageButton(this); back.setImageResource(R.drawable.dash_arrow_right); back.setRotation(180); back.setColorFilter(-4661761); back.setBackgroundColor(Color.TRANSPARENT); back.setContentDescription("Kembali"); back.setOnClickListener(v -> back());
        bar.addView(back, new LinearLayout.LayoutParams(dp(56),dp(56)));
        bar.addView(text("Profil kerja", 22, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        add(bar, 0);
    }

    /**
     * Row showing the current site; tapping it opens the role picker through chooseSite().
     */
    private void profileLocation() {
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(dp(14),dp(10),dp(14),dp(10)); bar.setMinimumHeight(dp(56)); bar.setBackground(surface(Color.WHITE));
        ImageView pin = new ImageView(this); pin.setImageResource(R.drawable.dash_map_pin); pin.setColorFilter(-4661761); bar.addView(pin,new LinearLayout.LayoutParams(dp(26),dp(26)));
        TextView value=text("Lokasi: "+siteLabel(),16,true); value.setPadding(dp(12),0,dp(8),0); bar.addView(value,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        ImageView chevron = new ImageView(this); chevron.setImageResource(R.drawable.dash_chevron_down); chevron.setColorFilter(-4661761); bar.addView(chevron,new LinearLayout.LayoutParams(dp(20),dp(20))); bar.setOnClickListener(v->chooseSite()); accessibleButton(bar,"Lokasi kerja: "+siteLabel()); add(bar,8);
    }

    private void noteHeader() {
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); NativeUiTheme.styleChrome(bar,24); bar.setPadding(dp(8),dp(8),dp(12),dp(8));
        ImageButton back = new ImageButton(this); back.setImageResource(R.drawable.dash_arrow_right); back.setRotation(180); back.setColorFilter(-4661761); back.setBackgroundColor(Color.TRANSPARENT); back.setContentDescription("Kembali"); back.setOnClickListener(v->back());
        bar.addView(back,new LinearLayout.LayoutParams(dp(56),dp(56)));
        ImageView logo=new ImageView(this); logo.setImageResource(R.drawable.delta_logo); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); logo.setContentDescription("Logo Delta Mahakam"); bar.addView(logo,new LinearLayout.LayoutParams(dp(58),dp(42)));
        TextView title=text("Catat pekerjaan",20,true); title.setPadding(dp(10),0,dp(4),0); bar.addView(title,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        Button help=NativeHelp.button(this,"edit:note"); NativeUiTheme.styleButton(help,false); help.setText("?"); help.setTextSize(18); help.setPadding(0,0,0,0); help.setBackground(NativeUiTheme.ripple(this,Color.WHITE,16,true));
        bar.addView(help,new LinearLayout.LayoutParams(dp(56),dp(56)));
        addChrome(bar,8,4);
    }

    private int icon(String department) {
        return switch(department){ case "infrastructure" -> R.drawable.dept_infrastructure; case "civil" -> R.drawable.dept_civil; case "plantation" -> R.drawable.dept_plantation; case "geology" -> R.drawable.dept_geology; case "hr" -> R.drawable.dept_hr; case "finance" -> R.drawable.dept_finance; case "procurement" -> R.drawable.dept_procurement; default -> R.drawable.dept_logistics; };
    }

    private void home() {
        NativeRoleHome.render(featureHost, body);
    }

    /**
     * Records the field choice in the intent extra as well, so a fresh onCreate of this activity
     * still knows the picker was passed.
     */
    private void selectInfrastructure() {
        guard(() -> {
            hideKeyboard();
            entryFieldSelected = true;
            entryRoleSelected = false;
            getIntent().putExtra("dm69.infrastructure", true);
            nav.section(accountScreen.permitsWork() ? "work:roles" : "account:profile");
            render();
        });
    }

    /**
     * Stores the selection, then stacks the role picker under home so back from home returns to
     * the picker.
     */
    private void selectWorkRole(String site, String jobDesk) {
        guard(() -> {
            try {
                if (accountScreen == null || !accountScreen.permitsWork()) throw new IllegalStateException("Masuk dan lengkapi profil sebelum memilih pekerjaan.");
                NativeWorkContext.select(store, site, jobDesk, accountScreen.jobDesk(), accountScreen.isManager());
                this.site = site;
                this.jobDesk = jobDesk;
                workContextReady = true;
                entryFieldSelected = true; entryRoleSelected = true; department = Set.of("warehouse", "delivery").contains(this.jobDesk) ? "logistics" : "infrastructure"; hideKeyboard(); parkedForm = null; optionalExpanded = false;
                nav.section("work:roles"); nav.push("home"); render();
            } catch (Exception exception) { message(safe(exception)); }
        });
    }

    /**
     * Shared summary: management buttons appear only for accounts allowed to use them, then the
     * site tour. The tour resumes only while the activity is resumed.
     */
    private void renderSharedSummary() {
        if (canManageProject()) add(button("Kelola proyek \u00b7 "+siteLabel(), false, ()->go(PROJECT_HOME)),8);
        if (accountScreen.permitsWork() && NativeSummaryAccess.canEdit(featureHost)) {
            add(button("Kelola ringkasan \u00b7 "+NativeJobDesk.displayLabel(accountScreen.jobDesk()), false, this::manageSummary),8);
        }
        siteTour.render(NativeSummaryHost.wrap(featureHost), body, accountScreen.signedIn(),
                accountScreen.permitsWork(), () -> section(accountScreen.permitsWork() ? "home" : "account:profile"));
        if (activityResumed) siteTour.resume();
    }

    /**
     * Switches to the account's own job desk at the current site and opens the site overview on
     * top of home and the role picker.
     */
    private void manageSummary() {
        if (!NativeSummaryAccess.canEdit(featureHost)) {
            message("Perubahan ringkasan hanya untuk Admin atau PIC.");
            return;
        }
        guard(() -> {
            try {
                String manageJobDesk=accountScreen.jobDesk();
                NativeWorkContext.select(store,site,manageJobDesk,manageJobDesk,accountScreen.isManager());
                jobDesk=manageJobDesk;
                workContextReady=true;
                entryFieldSelected=true; entryRoleSelected=true; department="infrastructure"; parkedForm=null; optionalExpanded=false;
                nav.section("work:roles"); nav.push("home"); nav.push(SITE_OVERVIEW); render();
            } catch (Exception exception) { message(safe(exception)); }
        });
    }
    /**
     * Read-only accounts see the shared summary instead. Without a site, only site management is
     * offered. The dashboard host limits open() to summary editors and sends bitmaps to pdfBitmap,
     * so render() recycles them.
     */
    private void siteOverview() {
        if (NativeSummaryHost.wrap(featureHost).summaryReadOnly()) { renderSharedSummary(); return; }
        if (canManageProject()) add(button("Kelola proyek", false, ()->go(PROJECT_HOME)),8);
        if (site.isBlank()) { heading("Beranda", "Belum ada lokasi aktif. Pengelola dapat menambah atau memperbarui daftar lokasi dari server."); add(button("Kelola lokasi kerja", true, () -> go("sites:home")), 16); return; }
        new NativeDashboard(this, store, site, siteLabel(), new NativeDashboard.Host() {
            @Override public void open(String route) { if(NativeSummaryAccess.canEdit(featureHost))go(route); else message("Perubahan ringkasan hanya untuk Admin atau PIC."); }
            @Override public void chooseSite() { MainActivity.this.chooseSite(); }
            @Override public void profile() { MainActivity.this.section("workspace"); }
            @Override public void records() { MainActivity.this.section("records"); }
            @Override public boolean serverSummaryVisible() { return assignedWorkSite() && siteSummaryPanel.showingServer(featureHost); }
            @Override public String summaryDate() { return siteSummaryPanel.selectedDay(); }
            @Override public void sourcePanel(LinearLayout body) { if (assignedWorkSite()) siteSummaryPanel.render(featureHost,body,()->nav.current().equals("site-overview")); else new NativeFeatureUi(featureHost,body).text("Ringkasan dari catatan perangkat. Sinkronisasi lokasi ini akan diatur kemudian."); }
            @Override public void bitmap(Bitmap bitmap) { pdfBitmap = bitmap; }
        }).render(body);
    }

    private void chooseSite() { chooseWorkContext(); }

    private void chooseWorkContext() {
        if (accountScreen != null && accountScreen.permitsWork())
            guard(() -> { hideKeyboard(); parkedForm = null; optionalExpanded = false; entryFieldSelected = true; nav.section("work:roles"); render(); });
    }

    /**
     * Dialog for changing site and job desk. The current values are copied into locals before it
     * opens. The positive button is re-bound so it can refuse, keeping the dialog open, when the
     * store, account, site, job desk or permission changed, or when any save, file, field or
     * backup work is running.
     */
    private void showWorkContext() {
        if (!alive()) {
            return;
        }
        NativeAccountScreen accountScreen = this.accountScreen;
        if (accountScreen == null || !accountScreen.permitsWork()) {
            return;
        }
        NativeStore store = this.store;
        String scopedAccountId = this.scopedAccountId;
        String site = this.site;
        String jobDesk = this.jobDesk;
        List<String> siteKeys = NativeSites.keys(store, false);
        List<NativeJobDesk> jobs = NativeWorkContext.jobs(this.accountScreen.jobDesk(), this.accountScreen.isManager());
        if (siteKeys.isEmpty()) {
            message("Belum ada lokasi kerja aktif.");
            return;
        }
        // [0] = chosen site key, [1] = chosen job desk id
        String[] choice = {siteKeys.contains(this.site) ? this.site : siteKeys.get(0),
                jobs.stream().anyMatch(desk -> desk.id().equals(this.jobDesk)) ? this.jobDesk
                : jobs.get(0).id()};
        LinearLayout content = column();
        content.setPadding(dp(16.0F), dp(8.0F), dp(16.0F), dp(8.0F));
        NativeFeatureUi ui = new NativeFeatureUi(featureHost, content);
        ui.text("Pilih lokasi dan tugas untuk pencatatan hari ini. Nama tetap mengikuti akun Anda.");
        ui.choiceIndex("Lokasi kerja",
                siteKeys.stream().map(key -> NativeSites.label(store, key)).collect(Collectors.toList()),
                siteKeys.indexOf(choice[0]), index -> choice[0] = siteKeys.get(index), NativeFieldHelp.Need.REQUIRED);
        ui.choiceIndex("Jobdesk hari ini",
                jobs.stream().map(desk -> desk.title()).collect(Collectors.toList()),
                IntStream.range(0, jobs.size()).filter(index -> jobs.get(index).id().equals(choice[1]))
                .findFirst().orElse(0), index -> choice[1] = jobs.get(index).id(),
                NativeFieldHelp.Need.REQUIRED);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Ganti lokasi & tugas").setView(scroll)
                .setPositiveButton("Gunakan", null).setNegativeButton("Batal", null).create();
        workContextDialog = dialog;
        dialog.setOnDismissListener(dismissed -> {
            if (workContextDialog == dialog) {
                workContextDialog = null;
            }
        });
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(clicked -> {
            try {
                // Reject the choice if the page changed while the dialog was open or work is still running.
                if (!alive() || this.store != store || !this.scopedAccountId.equals(scopedAccountId)
                        || !this.site.equals(site) || !this.jobDesk.equals(jobDesk)
                        || !this.accountScreen.permitsWork() || saving || openingPdf || fieldTasks.busy()
                        || backupScreen.busy()) {
                    throw new IllegalStateException("Halaman kerja berubah. Buka pilihan kembali.");
                }
                NativeWorkContext.select(store, choice[0], choice[1], this.accountScreen.jobDesk(),
                        this.accountScreen.isManager());
                this.site = choice[0];
                this.jobDesk = choice[1];
                workContextReady = true;
                department = Set.of("warehouse", "delivery").contains(this.jobDesk) ? "logistics"
                        : "infrastructure";
                dialog.dismiss();
                hideKeyboard();
                parkedForm = null;
                optionalExpanded = false;
                nav.section("home");
                render();
            } catch (Exception e) {
                message(safe(e));
            }
        }));
        dialog.show();
    }

    /**
     * Lists deactivated sites that still hold records, maps, plans or field reports, so their
     * history can still be browsed.
     */
    private void historicalSites() {
        List<String> inactiveSites = new ArrayList<>();
        for (String key : NativeSites.keys(store, true)) {
            // Only inactive sites that still hold some data are listed.
            if (!NativeSites.active(store, key) && (NativeSites.row(store, key).optLong("revision") > 0L
                    || store.allAtSite(key).length() > 0 || NativeMaps.list(store, key).length() > 0
                    || NativePlanning.list(store, key, "").length() > 0 || NativeField.list(store, key, "").length() > 0)) {
                inactiveSites.add(key);
            }
        }
        if (inactiveSites.isEmpty()) {
            message("Tidak ada lokasi yang dihapus dari daftar.");
            return;
        }
        String[] labels = inactiveSites.stream().map(key -> NativeSites.label(store, key)).toArray(String[]::new);
        // Choosing a site switches to it and opens its records; a second dialog then offers the
        // other history pages for that site.
        new AlertDialog.Builder(this).setTitle("Riwayat lokasi tidak aktif").setItems(labels, (dialog, which) -> guard(() -> {
            site = inactiveSites.get(which);
            getPreferences(0).edit().putString("site", site).apply();
            nav.section("records");
            render();
            String[] titles = {"Catatan", "Rencana dan progres", "Permintaan dan DO", "Laporan lapangan", "Peta pekerjaan"};
            String[] routes = {"records", "planning:home", "supply:home", "field:home", "maps"};
            new AlertDialog.Builder(this).setTitle("Riwayat " + siteLabel()).setItems(titles, (history, index) -> go(routes[index]))
                    .setNegativeButton("Kembali", null).show();
        })).setNegativeButton("Kembali", null).show();
    }

    /**
     * Entry cards for the feature areas; the backup card refuses while a file is being read.
     */
    private void featureMenus() {
        card("Rencana dan progres", "Rencana versi tersimpan, realisasi, quarry dan retase.", () -> go("planning:menu"));
        card("Pengiriman dan gudang", "Permintaan, DO, pemeriksaan penerimaan, opname dan keputusan selisih.",
                () -> go("supply:home"));
        card("Pekerjaan lapangan", "Mutu, opname pekerjaan, kendala, material, pekerjaan pendukung dan kondisi unit.",
                () -> go("field:home"));
        card("Pemeriksaan harian", "Periksa seluruh sumber, lanjutkan draf dan siapkan paket lokal.",
                () -> go("field:daily"));
        card("Pengiriman & pemeriksaan", "Kirim laporan, lihat tanda terima dan hasil pemeriksaan pengelola.",
                () -> go("office:home"));
        card("Cadangan & pemulihan", "Simpan semua pekerjaan atau pulihkan dari berkas cadangan.", () -> {
            if (openingPdf) {
                message("Tunggu proses berkas selesai.");
                return;
            }
            go("backup:home");
        });
        card("Cari barang", "Nama, kode, padanan istilah dan AI offline yang diaktifkan sendiri.",
                () -> go("search:stock"));
    }

    private void profileName() {
        identityRow(accountScreen.person(), () -> go("account:profile"));
    }

    private void identityRow(String name, Runnable onClick) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(16);
        row.setPadding(dp(14.0F), dp(10.0F), dp(14.0F), dp(10.0F));
        row.setBackground(surface(-1));
        row.setMinimumHeight(dp(56.0F));
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.dash_user_round);
        icon.setColorFilter(-3088661);
        row.addView(icon, new LinearLayout.LayoutParams(dp(28.0F), dp(28.0F)));
        LinearLayout labels = column();
        TextView caption = text("Nama pencatat", 14, false);
        caption.setTextColor(-3088661);
        labels.addView(caption);
        labels.addView(text(name.isEmpty() ? "Isi nama Anda" : name, 16, true));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1.0F);
        params.leftMargin = dp(12.0F);
        row.addView(labels, params);
        ImageView edit = new ImageView(this);
        edit.setImageResource(android.R.drawable.ic_menu_edit);
        edit.setColorFilter(-4661761);
        row.addView(edit, new LinearLayout.LayoutParams(dp(22.0F), dp(22.0F)));
        row.setOnClickListener(view -> onClick.run());
        accessibleButton(row, "Nama pencatat. " + (name.isEmpty() ? "Isi nama Anda" : name));
        add(row, 8);
    }

    /**
     * records and home are top-level routes, so they switch section; other action routes are
     * pushed.
     */
    private void taskAction(NativeJobDesk.Action action, boolean primary) {
        add(button(action.title(), primary, () -> {
            boolean topLevel = Set.of("records", "home").contains(action.route());
            String route = action.route();
            if (topLevel) {
                section(route);
                return;
            }
            go(route);
        }), 12);
    }

    /**
     * Profile page. Project and site management cards appear only for accounts allowed to use
     * them.
     */
    private void modules() {
        profileHeading();
        heading(accountScreen.person(), NativeJobDesk.displayLabel(jobDesk));
        card("Lokasi & jobdesk", siteLabel() + " \u00b7 " + NativeJobDesk.displayLabel(jobDesk),
                this::chooseWorkContext);
        card("Peta lokasi tugas", "GeoPDF asli untuk " + siteLabel() + ".", () -> go("maps"));
        profileName();
        card("Profil terdaftar", "Nama, NIK dan penempatan mengikuti akun perusahaan.", () -> go("account:profile"));
        if (canManageProject()) {
            card("Kelola proyek", "Bersihkan semua data lokasi aktif di perangkat ini.", () -> go("project:home"));
        }
        if (accountScreen.isManager()) {
            card("Kelola lokasi kerja", "Lokasi perusahaan dan izin pengelola.", () -> go("sites:home"));
        }
        card("Cadangan & pemulihan", "Cadangan pekerjaan akun ini.", () -> go("backup:home"));
        card("Info aplikasi", "Versi dan pembaruan aplikasi.", () -> go("status"));
    }

    /**
     * Records tab. It counts planning, field and supply records at the site, links each group only
     * when the job desk may open a matching route, then lists the core records whose kind the job
     * desk may see.
     */
    private void allRecords() {
        add(button("Laporan harian PDF", true, () -> go("reports:home")), 12);
        add(button("Cadangan & pemulihan", false, () -> go("backup:home")), 12);
        heading("Catatan lokasi kerja", "Catatan akun " + accountScreen.person() + " di " + siteLabel() + ".");
        int planningCount = NativePlanning.list(store, site, "").length();
        int fieldCount = NativeField.list(store, site, "").length();
        NativeSupply supply = new NativeSupply(store);
        int supplyCount = 0;
        for (String kind : List.of("request", "transfer", "stocktake", "reconciliation")) {
            supplyCount += supply.list(kind, site).length();
        }
        // Falls back from the planning menu to the planning list a driver or fleet job desk uses;
        // other job desks get no link.
        final String planningRoute;
        if (NativeJobAccess.workRoute(jobDesk, accountScreen.jobDesk(), accountScreen.isManager(), "planning:menu",
                store, site)) {
            planningRoute = "planning:menu";
        } else if (jobDesk.equals("driver")) {
            planningRoute = "planning:list:retase";
        } else if (jobDesk.equals("fleet")) {
            planningRoute = "planning:list:assignment";
        } else {
            planningRoute = "";
        }
        if (planningCount > 0 && !planningRoute.isEmpty() && NativeJobAccess.workRoute(jobDesk, accountScreen.jobDesk(),
                accountScreen.isManager(), planningRoute, store, site)) {
            card("Rencana dan progres", planningCount + " catatan \u00b7 rencana, tugas, progres fisik dan retase",
                    () -> go(planningRoute));
        }
        if (fieldCount > 0) {
            // Field link: the full field home when allowed, otherwise a page that depends on the
            // job desk. The card still appears only if that page is allowed.
            final String fieldRoute;
            if (NativeJobAccess.workRoute(jobDesk, accountScreen.jobDesk(), accountScreen.isManager(), "field:home",
                    store, site)) {
                fieldRoute = "field:home";
            } else if (jobDesk.equals("qc")) {
                fieldRoute = "field:qc";
            } else if (jobDesk.equals("warehouse")) {
                fieldRoute = "field:material";
            } else if (jobDesk.equals("fleet")) {
                fieldRoute = "field:profile";
            } else {
                fieldRoute = "field:constraint";
            }
            if (NativeJobAccess.workRoute(jobDesk, accountScreen.jobDesk(), accountScreen.isManager(), fieldRoute, store,
                    site)) {
                card("Laporan lapangan", "Lihat catatan di " + siteLabel() + " sesuai tugas Anda.", () -> go(fieldRoute));
            }
        }
        if (supplyCount > 0 && NativeJobAccess.workRoute(jobDesk, accountScreen.jobDesk(), accountScreen.isManager(),
                "supply:home", store, site)) {
            card("Permintaan dan DO", supplyCount + " catatan \u00b7 permintaan, pengiriman dan pemeriksaan gudang",
                    () -> go("supply:home"));
        }
        if (planningCount + fieldCount + supplyCount > 0) {
            add(text("Catatan operasional", 18, true), 16);
        }
        JSONArray visible = new JSONArray();
        JSONArray records = store.allAtSite(site);
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            if (NativeJobAccess.module(jobDesk, record.optString("kind"))) {
                visible.put(record);
            }
        }
        searchableRows(visible);
    }

    /**
     * Fuel and unit lists have their own catalogue views. Other kinds show a heading (except
     * stock), an add button for the right entry route, and searchable rows of that kind at the
     * site.
     */
    private void listing(String kind) {
        if (kind.equals("fuel")) {
            NativeFuelView.renderCatalogue(new NativeFeatureUi(featureHost, body));
            return;
        }
        if (kind.equals("unit")) {
            NativeUnitSummaryView.renderCatalogue(new NativeFeatureUi(featureHost, body));
            return;
        }
        NativeModules.Module module = NativeModules.get(kind);
        if (!kind.equals("stock")) {
            heading(module.title(), module.description());
        }
        if (Set.of("note", "constraint").contains(kind)) {
            // Legacy kinds: readable and editable, new work goes to field reports.
            add(text("Sumber format lama tetap dapat dibaca dan diperbaiki. Gunakan laporan lapangan untuk pekerjaan baru.",
                    16, false), 8);
            add(button("Buka pekerjaan lapangan", true,
                    () -> go(kind.equals("constraint") ? "field:constraint" : "field:home")), 12);
        } else {
            // Unit work starts by picking a unit, movements by picking a stock, and every other
            // kind opens an empty editor.
            String route;
            if (NativeModules.unitWork(kind)) {
                route = "pick-unit:" + kind;
            } else if (kind.equals("movement")) {
                route = "pick-stock";
            } else {
                route = "edit:" + kind;
            }
            if (NativeJobAccess.workRoute(jobDesk, accountScreen.jobDesk(), accountScreen.isManager(), route, store, site)) {
                add(button("Tambah " + (kind.equals("unit") ? "unit" : kind.equals("stock") ? "barang" : "catatan"),
                        true, () -> go(route)), 18);
            }
        }
        JSONArray matching = new JSONArray();
        JSONArray records = store.allAtSite(site);
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            if (record.optString("kind").equals(kind)) {
                matching.put(record);
            }
        }
        searchableRows(matching);
    }

    /**
     * Titles planning routes. Example: planning:list:retase gives the retase title, while
     * planning:edit:<id> looks the item up by id and gives Edit plus its lower-cased title.
     * Unknown kinds use the generic title.
     */
    private String planningHeading(String route) {
        String[] parts = route.split(":", 4);
        String action = parts.length > 1 ? parts[1] : "";
        String kind = parts.length > 2 ? parts[2] : "";
        // For item routes the third part is an id; resolve it to the item's kind.
        if (Set.of("detail", "edit", "history").contains(action)) {
            JSONObject item = NativePlanning.get(store, site, kind);
            if (item != null) {
                kind = item.optString("kind");
            }
        }
        String title;
        switch (kind) {
            case "physical":
                title = "Progres pekerjaan";
                break;
            case "retase":
                title = "Retase material";
                break;
            case "plan":
                title = "Rencana pekerjaan";
                break;
            case "assignment":
                title = "Tugas harian";
                break;
            default:
                title = "Rencana & progres";
                break;
        }
        return action.equals("edit") ? "Edit " + title.toLowerCase(Locale.ROOT) : title;
    }

    /**
     * Lists saved units at the site. Picking one copies it to pendingUnitChoice and opens the
     * editor with :@<unitId>, which editor() binds into the seed.
     */
    private void pickUnit(String kind) {
        heading(NativeModules.get(kind).title(), "Pilih unit pada lokasi tugas yang benar sebelum mencatat.");
        JSONArray choices = NativeWork.unitChoices(store, site);
        int savedCount = 0;
        for (int i = 0; i < choices.length(); i++) {
            JSONObject unit = choices.optJSONObject(i);
            if (unit.optString("status").equals("saved")) {
                savedCount++;
                JSONObject unitBody = unit.optJSONObject("body");
                boolean shared = unit.optJSONObject("_sharedReference") != null;
                card(unit.optString("title", unitBody.optString("code")),
                        unitBody.optString("type") + " \u00b7 " + unitBody.optString("meter")
                        + (shared ? " \u00b7 Acuan server" : ""), () -> {
                    pendingUnitChoice = NativeJson.copy(unit);
                    go("edit:" + kind + ":@" + unit.optString("id"));
                });
            }
        }
        if (savedCount == 0) {
            card("Belum ada acuan unit",
                    "Perbarui acuan setelah koordinator/PIC mengirim identitas unit. Data petugas lain tetap menjadi acuan baca.",
                    null);
        }
        add(button("Perbarui acuan pekerjaan", savedCount == 0, () -> go("references:home")), 14);
        if (savedCount == 0 && NativeJobAccess.workRoute(jobDesk, accountScreen.jobDesk(), accountScreen.isManager(),
                "edit:unit", store, site)) {
            add(button("Tambah unit", false, () -> go("edit:unit")), 10);
        }
    }

    private String movementRoute(String stockId, String movementKind, String sourceId) {
        return "edit:movement:@" + stockId + "~" + movementKind + (sourceId.isEmpty() ? "" : "~" + sourceId);
    }

    /**
     * Stock picker. With a target fuel record, only eligible fuel stocks are listed; without one,
     * all saved stocks are. When nothing qualifies, the add and reference buttons record whether
     * an assistant request was pending, and back() then keeps the assistant form.
     */
    private void pickStock(String targetId) {
        assistantSourceRegistration = false;
        // With a target, only fuel stocks that can supply it are offered.
        JSONObject target;
        if (targetId.isEmpty()) {
            target = null;
        } else {
            target = scoped(targetId);
        }
        heading("Pilih persediaan",
                target == null ? "Ketuk kartu barang yang akan dicatat."
                : "Pilih persediaan BBM asal untuk pengisian ini.");
        JSONArray choices = NativeWork.stockChoices(store, site);
        JSONArray eligible = new JSONArray();
        for (int i = 0; i < choices.length(); i++) {
            JSONObject stock = choices.optJSONObject(i);
            if (stock.optString("status").equals("saved")
                    && (target == null || NativeStock.eligibleFuel(target, stock))) {
                eligible.put(stock);
            }
        }
        if (eligible.length() == 0) {
            card("Belum ada persediaan yang sesuai",
                    target == null
                    ? "Belum ada barang tersimpan untuk " + siteLabel()
                    + ". Tambahkan barang di lokasi ini atau ambil acuan barang dari kantor."
                    : "Daftarkan BBM dengan nama jenis yang sama: Solar / diesel, Bensin atau Lainnya.", null);
            if (NativeJobAccess.workRoute(jobDesk, accountScreen.jobDesk(), accountScreen.isManager(), "edit:stock",
                    store, site)) {
                add(button("Tambah barang di " + siteLabel(), true, () -> {
                    assistantSourceRegistration = assistantFormRequest != null;
                    go("edit:stock");
                }), 12);
            }
            if (NativeJobAccess.workRoute(jobDesk, accountScreen.jobDesk(), accountScreen.isManager(),
                    "references:home", store, site)) {
                add(button("Ambil acuan barang kantor", false, () -> {
                    assistantSourceRegistration = assistantFormRequest != null;
                    go("references:home");
                }), 12);
            }
            return;
        }
        // Assistant requests for receipt, opening or issue movements go straight to the movement
        // editor, or, for a fuel issue without a source, to the fuel picker. Otherwise a shared
        // reference stock opens an action menu, or an issue when there is a target. A local stock
        // opens its detail page, or an issue against the target.
        NativeStockCards.renderPicker(this, store, eligible, body, chosen -> {
            JSONObject request = this.assistantFormRequest;
            if (request != null) {
                // An assistant request may carry its fields directly in args or nested under args.body.
                JSONObject args = request.optJSONObject("args");
                JSONObject nested = args == null ? null : args.optJSONObject("body");
                if (nested != null) {
                    args = nested;
                }
                String tool = request.optString("tool");
                String movementKind;
                if (tool.equals("inventory.fuel_issue")) {
                    movementKind = "issue";
                } else if (args == null) {
                    movementKind = "";
                } else {
                    movementKind = args.optString("movementKind");
                }
                if (Set.of("record.create", "inventory.fuel_issue").contains(tool) && !movementKind.isBlank()
                        && Set.of("receipt", "opening", "issue").contains(movementKind)) {
                    pendingStockChoice = NativeJson.copy(chosen);
                    String sourceActivityId = args == null ? "" : args.optString("sourceActivityId");
                    go(movementKind.equals("issue") && NativeStock.fuel(chosen) && sourceActivityId.isBlank()
                            ? "pick-fuel:" + chosen.optString("id")
                            : movementRoute(chosen.optString("id"), movementKind, sourceActivityId));
                    return;
                }
            }
            if (chosen.optJSONObject("_sharedReference") != null) {
                pendingStockChoice = NativeJson.copy(chosen);
                if (target == null) {
                    chooseSharedStockAction(chosen);
                    return;
                }
                go(movementRoute(chosen.optString("id"), "issue", targetId));
                return;
            }
            go(target == null ? "detail:" + chosen.optString("id")
                    : movementRoute(chosen.optString("id"), "issue", targetId));
        });
    }

    /**
     * Resolves a stock id through NativeWork, binding the pending stock choice's data first when
     * its id matches.
     */
    private JSONObject chosenStock(String id) {
        JSONObject stock = new JSONObject(); NativeJson.put(stock, "stockId", id);
        if (pendingStockChoice != null && pendingStockChoice.optString("id").equals(id)) NativeWork.selectStock(store, site, stock, pendingStockChoice);
        return NativeWork.resolveStock(store, site, id, stock, null);
    }
    /**
     * Menu indexes: 0 receipt, 1 issue, 2 opening, and 3 opens the team resource book. A fuel
     * issue goes through the fuel picker instead.
     */
    private void chooseSharedStockAction(JSONObject source) {
        String id = source.optString("id");
        new AlertDialog.Builder(this).setTitle(source.optJSONObject("body").optString("name", source.optString("title")))
            .setItems(new String[]{"Catat penerimaan", "Catat pengeluaran", "Catat stok awal", "Lihat buku seluruh tim"}, (di, option) -> {
                if (option == 3) { go("resources:home"); return; }
                String operation = option == 0 ? "receipt" : option == 1 ? "issue" : "opening";
                if (operation.equals("issue") && NativeStock.fuel(source)) { go("pick-fuel:" + id); return; }
                go(movementRoute(id, operation, "")); })
            .setNegativeButton("Kembali", null).show();
    }
    /**
     * Lists fuel fills this stock may cover: local fuel records plus shared team fills not already
     * present locally by id. Hidden or ineligible fills are skipped. For each fill, the movement
     * that already used it is found, preferring a saved one, so the card opens that record instead
     * of creating another.
     */
    private void pickFuel(String stockId) {
        JSONObject stock = chosenStock(stockId);
        heading("Pilih pengisian BBM", "Pengeluaran mengikuti jumlah pengisian yang benar-benar dipilih.");
        JSONArray fuelEvents = store.list("fuel", site, department);
        try {
            JSONArray shared = NativeOperationalSources.choices(store, site, "fuel");
            Set<String> localIds = new HashSet<>();
            for (int index = 0; index < fuelEvents.length(); index++) localIds.add(fuelEvents.optJSONObject(index).optString("id"));
            for (int index = 0; index < shared.length(); index++)
                if (!localIds.contains(shared.optJSONObject(index).optString("id"))) fuelEvents.put(shared.optJSONObject(index));
        } catch (Exception ignore) { }
        int visible = 0;
        for (int index = 0; index < fuelEvents.length(); index++) {
            JSONObject event = fuelEvents.optJSONObject(index);
            if (NativeFuelDeletion.hidden(store, site, event.optString("id")) || !NativeStock.eligibleFuel(event, stock)) continue; visible++;
            JSONObject data = event.optJSONObject("body"); JSONArray records = store.list("movement", site, department);
            String recordId = "", recordStatus = ""; for (int record = 0; record < records.length(); record++) {
                JSONObject existing = records.optJSONObject(record);
                if (existing.optJSONObject("body").optString("sourceActivityId").equals(event.optString("id"))) {
                    recordId = existing.optString("id"); recordStatus = existing.optString("status"); if (recordStatus.equals("saved")) break;
                }
            }
            String routeId = recordId, status = recordStatus;
            // A fill without a movement opens a new issue form, a draft movement reopens its
            // editor, and a saved one opens its detail.
            String target = routeId.isEmpty() ? movementRoute(stockId, "issue", event.optString("id")) : (status.equals("draft") ? "edit:movement:" : "detail:") + routeId;
            String title = data.optString("unitCode") + " · " + data.optString("liter") + " liter";
            String subtitle = dateLabel(data.optString("date")) + (event.optJSONObject("_operationalProof") != null ? " · Sumber tim" : "") + (recordId.isEmpty() ? "" : " · sudah dicatat");
            // A team fill not yet used is not put into the route. It is parked in
            // pendingFuelChoice and the editor binds it from there.
            card(title, subtitle, () -> { if (event.optJSONObject("_operationalProof") != null && target.equals(movementRoute(stockId, "issue", event.optString("id")))) { pendingFuelChoice = NativeJson.copy(event); go(movementRoute(stockId, "issue", "")); } else go(target); });
        }
        if (visible == 0) card("Belum ada pengisian yang sesuai", "Pilih sumber BBM yang sudah dikirim petugas dan simpan acuannya dari Pekerjaan tim. Jenis BBM harus sama dengan nama persediaan.", null);
        add(button("Cari pengisian BBM dari tim", false, () -> go("operational:home")), 12);
    }
    /**
     * Adds a search box and a status filter above the rows and filters again on every keystroke or
     * filter change. Rows hidden by unit, fuel or spare-part deletion are skipped. The query
     * matches case-insensitively against the title and every plain string, number or boolean body
     * value except snapshot, fingerprint and proof fields.
     */
    private void searchableRows(JSONArray source) {
        if (!searchRoute.equals(nav.current())) { searchRoute = nav.current(); searchQuery = ""; recordFilter = 0; }
        boolean stockRegister = nav.current().equals("list:stock");
        String prompt = stockRegister ? "Cari nama barang, kode atau rak" : "Cari catatan";
        TextView searchLabel = NativeFieldHelp.label(this, body, prompt, NativeFieldHelp.Need.OPTIONAL);
        EditText search = (EditText) createField(new NativeModules.Field("search", prompt, "text", false, new String[0]), searchQuery);
        search.setId(View.generateViewId()); searchLabel.setLabelFor(search.getId());
        add(NativeFieldHelp.inside(this, search, prompt, NativeFieldHelp.Need.OPTIONAL), 4);
        Spinner filter = new Spinner(this); NativeUiTheme.styleSpinner(filter);
        ArrayAdapter<String> filterAdapter = new ArrayAdapter<>(this, R.layout.native_spinner_item, List.of(stockRegister ? "Semua barang" : "Semua catatan", stockRegister ? "Draf barang" : "Belum selesai", stockRegister ? "Tersimpan di perangkat" : "Sudah disimpan", "Perubahan belum selesai"));
        filterAdapter.setDropDownViewResource(R.layout.native_spinner_item); filter.setAdapter(filterAdapter);
        filter.setContentDescription(stockRegister ? "Saring status barang" : "Saring status catatan");
        filter.setSelection(recordFilter); filter.setId(View.generateViewId());
        NativeFieldHelp.label(this, body, stockRegister ? "Saring status barang" : "Saring status catatan", NativeFieldHelp.Need.OPTIONAL).setLabelFor(filter.getId());
        add(NativeFieldHelp.inside(this, filter, stockRegister ? "Saring status barang" : "Saring status catatan", NativeFieldHelp.Need.OPTIONAL), 4);
        LinearLayout resultRows = column(); add(resultRows, 4);
        Runnable update = () -> { resultRows.removeAllViews(); JSONArray visibleRows = new JSONArray(); String query = searchQuery.trim().toLowerCase(new Locale("id", "ID"));
            for (int index = 0; index < source.length(); index++) { JSONObject item = source.optJSONObject(index);
                if ((item.optString("kind").equals("unit") && NativeUnitDeletion.hidden(store, site, item.optString("id"))) || (item.optString("kind").equals("fuel") && NativeFuelDeletion.hidden(store, site, item.optString("id"))) || (item.optString("kind").equals("stock") && NativeSparepartDeletion.hidden(store, site, item.optString("id")))) continue;
                boolean done = item.optString("status").equals("saved"); boolean draft = store.workingCopy(item.optString("id")) != null;
                if ((recordFilter == 1 && done) || (recordFilter == 2 && !done) || (recordFilter == 3 && !draft)) continue;
                StringBuilder haystack = new StringBuilder(item.optString("title")); JSONObject data = item.optJSONObject("body");
                if (data != null) for (Iterator<String> names = data.keys(); names.hasNext();) {
                    String name = names.next(); Object value = data.opt(name);
                    if (!Set.of("sourceSnapshot", "nativeSourceSnapshot", "sourceRevision", "sourceFingerprint", "sharedReferenceProofs", "sharedOperationalProofs", "bookProof", "bookFingerprint").contains(name) && (value instanceof String || value instanceof Number || value instanceof Boolean)) haystack.append(' ').append(value);
                }
                if (haystack.toString().toLowerCase(new Locale("id", "ID")).contains(query)) visibleRows.put(item); }
            // The no-results card appears only when the source had rows; an empty source falls
            // through to renderRows' empty-state card.
            if (visibleRows.length() == 0 && source.length() > 0) card(resultRows, "Tidak ada hasil", "Ubah kata pencarian atau pilihan status.", null); else renderRows(visibleRows, resultRows); };
        search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence value, int start, int count, int after) {} public void onTextChanged(CharSequence value, int start, int before, int count) { searchQuery = value.toString(); update.run(); } public void afterTextChanged(Editable value) {} });
        filter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { recordFilter = position; update.run(); } public void onNothingSelected(AdapterView<?> parent) {} });
        update.run();
    }
    private void renderRows(JSONArray source) { renderRows(source, body); }
    /** Summarises a movement record's reference, quantity and date for its list row. */
    static String movementListEvidence(JSONObject item) {
        JSONObject data = item == null ? null : item.optJSONObject("body");
        if (data == null || !item.optString("kind").equals("movement")) return "";
        List<String> parts = new ArrayList<>();
        // Example: reference '  BK  7 ' with quantity 5 and stockUnit liter gives 'Bukti: BK 7 ·
        // Jumlah: 5 liter', plus the date when it is valid.
        String reference = data.optString("reference").replaceAll("\\s+", " ").trim();
        String quantity = data.optString("quantity").trim();
        String unit = data.optString("stockUnit").trim();
        String date = data.optString("date");
        if (!reference.isBlank()) parts.add("Bukti: " + reference);
        if (!quantity.isBlank()) parts.add("Jumlah: " + quantity + (unit.isBlank() ? "" : " " + unit));
        if (NativeRules.validDate(date)) parts.add("Tanggal: " + date);
        return String.join(" · ", parts);
    }
    /**
     * Consecutive stock rows are gathered into one card group, and index-- steps back one because
     * the for loop increments again. Assistant record.edit requests on list:stock get the picker
     * form of the stock cards. Other rows show status and kind, and may be marked as the
     * assistant's source row.
     */
    private void renderRows(JSONArray source, LinearLayout target) {
        if (source.length() == 0) { boolean stockRegister = nav.current().equals("list:stock"); card(target, stockRegister ? "Belum ada barang" : "Belum ada catatan", stockRegister ? "Tambahkan barang dan foto aslinya. Kartu barang akan tampil di sini." : "Catatan yang disimpan akan tampil di sini.", null); return; }
        for (int index = 0; index < source.length(); index++) { JSONObject item = source.optJSONObject(index); if (item == null) continue; String kind = item.optString("kind");
            if (kind.equals("stock") && NativeSparepartDeletion.hidden(store, site, item.optString("id"))) continue;
            if (kind.equals("fuel") && NativeFuelDeletion.hidden(store, site, item.optString("id"))) continue;
            if (kind.equals("stock")) {
            JSONArray stockItems = new JSONArray();
            while (index < source.length() && source.optJSONObject(index) != null
                && source.optJSONObject(index).optString("kind").equals("stock")) {
                    JSONObject visibleStock = source.optJSONObject(index);
                    if (!NativeSparepartDeletion.hidden(store, site, visibleStock.optString("id"))) stockItems.put(visibleStock);
                    index++;
                }
                index--;
                Consumer<JSONObject> stockOpener = stock -> go((stock.optString("status").equals("draft") ? "edit:stock:" : "detail:") + stock.optString("id"));
                if (assistantFormRequest != null && assistantFormAppliedRoute.isBlank() && nav.current().equals("list:stock")
                    && assistantFormRequest.optString("tool").equals("record.edit")
                    && assistantFormRequest.optJSONObject("args").optString("kind").equals("stock")) {
                    NativeStockCards.renderPicker(this, store, stockItems, target, stockOpener);
                } else NativeStockCards.render(this, store, stockItems, target, stockOpener);
                continue;
            }
            String evidence = movementListEvidence(item);
            String status = item.optString("status").equals("draft") ? "Belum selesai" : store.workingCopy(item.optString("id")) != null ? "Perubahan belum selesai" : "Sudah disimpan";
            String detail = status + " · " + (kind.equals("document") ? "Dokumen" : NativeModules.get(kind).title()) + (evidence.isBlank() ? "" : "\n" + evidence);
            LinearLayout row = card(target, item.optString("title"), detail, () -> go((item.optString("status").equals("draft") ? "edit:" + kind + ":" : "detail:") + item.optString("id")));
            // Marks the row that an assistant-opened edit form was started from.
            if (assistantFormRequest != null && assistantFormAppliedRoute.isBlank()
                && assistantFormRequest.optString("tool").equals("record.edit")
                && assistantFormRequest.optJSONObject("args").optString("kind").equals(kind)
                && nav.current().equals("list:" + kind)) {
                NativeAssistantSourceSurface.markRecord(row, featureHost, assistantFormOperation, nav.current(),
                    assistantFormScope, evidence.isBlank() ? item.optString("title") : evidence + " · " + item.optString("title"));
            }
        }}
    /**
     * Loads a record for this screen and throws unless it belongs to the current site and the job
     * desk may see its kind. Detail, history, snapshot, editor and save all go through it.
     */
    private JSONObject scoped(String id) { JSONObject item = store.get(id); if (item == null || !item.optString("site").equals(site) || !NativeJobAccess.module(jobDesk, item.optString("kind"))) throw new IllegalStateException("Catatan tidak termasuk lokasi dan tugas akun ini."); return item; }

    /*
     * Builds the detail, value listing, change history and snapshot screens for saved records.
     */
    private void detail(String key) {

        // Documents only offer opening the PDF. Other records show navigation, edit and delete
        // actions, their values, and sections that depend on the record kind.
        JSONObject item = scoped(key);
        JSONObject body = item.optJSONObject("body");
        heading(item.optString("title"), "Sudah disimpan di perangkat. Lihat bukti dan status server pada Pengiriman & pemeriksaan.");
        if (item.optString("kind").equals("document")) {
            card("Buka dokumen", body.optString("fileName"), () -> go("pdf:" + key));
            return;
        }
        // Records with a valid date link to that day's office page; the date falls back to
        // reportDate.
        String date = body.optString("date", body.optString("reportDate"));
        if (NativeRules.validDate(date)) add(button("Pengiriman & pemeriksaan", false, () -> go("office:day:" + date)), 12);
        JSONObject working = store.workingCopy(key); String editRoute = "edit:" + item.optString("kind") + ":" + key;
        if (working != null) card("Ada perubahan belum selesai", "Isi di bawah masih versi tersimpan. Lanjutkan perubahan untuk menerapkannya.", null);
        boolean unitHidden = item.optString("kind").equals("unit") && NativeUnitDeletion.hidden(store, site, key);
        boolean fuelHidden = item.optString("kind").equals("fuel") && NativeFuelDeletion.hidden(store, site, key);
        boolean stockHidden = item.optString("kind").equals("stock") && NativeSparepartDeletion.hidden(store, site, key);
        // Records hidden by deletion show only a notice, with no edit or delete buttons.
        if (unitHidden || fuelHidden || stockHidden) add(text(unitHidden ? "Unit sudah dihapus dari daftar perangkat. Identitas dan laporan lama tetap tersimpan." : fuelHidden ? "Catatan BBM sudah dihapus dari daftar perangkat. Foto dan riwayat tetap tersimpan." : "Suku cadang sudah dihapus dari daftar perangkat. Identitas, saldo dan riwayat tetap tersimpan.", 16, false), 14);
        else { add(button(working == null ? item.optString("kind").equals("unit") ? "Edit unit" : "Edit catatan" : "Lanjutkan perubahan", true, () -> go(editRoute)), 14); if (item.optString("kind").equals("unit")) add(button("Hapus unit", false, () -> NativeUnitSummaryView.confirmDelete(featureHost, item, () -> { nav.section("list:unit"); render(); })), 10); if (item.optString("kind").equals("fuel")) add(button("Hapus catatan BBM", false, () -> NativeFuelView.confirmDelete(featureHost, item, () -> { nav.section("list:fuel"); render(); })), 10); if (item.optString("kind").equals("stock") && body.optString("category").equals("Sparepart")) add(button("Hapus suku cadang", false, () -> NativeSparepartView.confirmDelete(featureHost, item, () -> { nav.section("spareparts:home"); render(); })), 10); }
        add(button("Riwayat perubahan", false, () -> go("history:" + key)), 10);
        // Discarding passes the saved revision and the working copy's revision as read when the
        // page was built.
        if (working != null) add(button("Buang perubahan sementara", false, () -> new AlertDialog.Builder(this).setTitle("Buang perubahan sementara?").setMessage("Catatan tersimpan tetap dipertahankan.").setPositiveButton("Buang perubahan", (dialog, which) -> { try {store.discardWorkingCopy(key, item.optInt("revision"), working.optInt("revision")); render();} catch (Exception error) {message(safe(error));}}).setNegativeButton("Kembali", null).show()), 10);
        recordValues(item);
        if (item.optString("kind").equals("unit")) {
            // Unit details offer operation, fuel and maintenance entries already bound to the unit
            // when the job desk allows them, then list the unit's work records.
            for (String type : List.of("operation", "fuel", "maintenance")) {
                String route = "edit:" + type + ":@" + key;
                if (!unitHidden && NativeJobAccess.workRoute(jobDesk, accountScreen.jobDesk(), accountScreen.isManager(), route, store, site)) add(button(editTitle(type), false, () -> go(route)), 12);
            }
            JSONArray notes = new JSONArray(); JSONArray rows = store.list("", site, department);
            for (int r = 0; r < rows.length(); r++) {
                JSONObject row = rows.optJSONObject(r); String kind = row.optString("kind");
                if (NativeModules.unitWork(kind) && NativeJobAccess.module(jobDesk, kind) && row.optJSONObject("body").optString("unitId").equals(key)) notes.put(row);
            }
            heading("Catatan unit ini", ""); renderRows(notes);
        }
        if (item.optString("kind").equals("stock")) {
            // Stock details compute a ledger up to today. A missing opening balance is shown as
            // unknown rather than zero, and draft movements are counted but left out of the
            // balance.
            NativeStock.Ledger ledger = NativeStock.ledger(store, item, NativeRules.today());
            String unit = body.optString("unit");
            heading("Persediaan sampai " + dateLabel(NativeRules.today()), ledger.balance() == null ? "Saldo belum diketahui" : ledger.balance().stripTrailingZeros().toPlainString() + " " + unit);
            if (!ledger.issue.isEmpty()) card("Perlu diperiksa", ledger.issue, null);
            else if (ledger.opening == null) card("Stok awal belum dicatat", "Saldo tidak dianggap nol. Catat stok awal berdasarkan jumlah yang diketahui.", null);
            card("Penerimaan / pengeluaran", ledger.incoming.toPlainString() + " / " + ledger.issued.toPlainString() + " " + unit, null);
            JSONArray movements = new JSONArray(); JSONObject opening = null; JSONArray rows = store.list("movement", site, department);
            for (int r = 0; r < rows.length(); r++) { JSONObject row = rows.optJSONObject(r); JSONObject values = row.optJSONObject("body");
                if (values.optString("stockId").equals(key)) { movements.put(row); if (row.optString("status").equals("saved") && values.optString("movementKind").equals("opening")) opening = row; } }
            String openingId = opening == null ? "" : opening.optString("id");
            // Opening links to the existing saved opening record when there is one. Fuel issues go
            // through the fuel picker, and other actions open a new movement.
            if (!stockHidden) for (String action : List.of("opening", "receipt", "issue")) {boolean editOpening = action.equals("opening") && !openingId.isEmpty(); String route = editOpening ? "detail:" + openingId : action.equals("issue") && NativeStock.fuel(item) ? "pick-fuel:" + key : movementRoute(key, action, ""); if (NativeJobAccess.workRoute(jobDesk, accountScreen.jobDesk(), accountScreen.isManager(), route, store, site)) add(button(editOpening ? "Lihat stok awal" : "Catat " + NativeStock.actionLabel(action).toLowerCase(new Locale("id", "ID")), false, () -> go(route)), 12);}
            heading("Pergerakan barang ini", ""); renderRows(movements); if (ledger.draftCount > 0) add(text(ledger.draftCount + " catatan belum selesai; belum dihitung dalam saldo.", 18, false), 12);
        }
        if (item.optString("kind").equals("fuel") && body.optString("aksi").equals("Pengisian") && NativeJobAccess.workRoute(jobDesk, accountScreen.jobDesk(), accountScreen.isManager(), "pick-fuel-stock:" + key, store, site))
            add(button("Catat pengeluaran persediaan BBM", false, () -> go("pick-fuel-stock:" + key)), 14);
    }

    /**
     * Shows each non-empty body value as a card, using the record's form definition. Movements use
     * the movement form, with fuel fields when the stock is fuel. Dates, units, stocks, movement
     * kinds and checks are shown as readable labels.
     */
    private void recordValues(JSONObject item) {
        JSONObject body = item.optJSONObject("body"); JSONObject stock = item.optString("kind").equals("movement") ? NativeWork.resolveStock(store, site, body.optString("stockId"), NativeJson.copy(body), null) : null;
        for (NativeModules.Field field : (stock == null ? NativeModules.form(item.optString("kind"), body, body.optString("meterType"), true) : NativeModules.movementForm(body, NativeStock.fuel(stock))).fields()) {
            String value = body.optString(field.key());
            if (!value.isEmpty()) card(field.label(), Set.of("date", "future-date").contains(field.type()) ? dateLabel(value) : field.type().equals("unit") ? body.optString("unitCode", value) : field.type().equals("stock") ? body.optString("stockName", value) : field.type().equals("movement-kind") ? NativeStock.actionLabel(value) : field.type().equals("check") ? value.equals("true") ? "Sudah diperiksa" : "Belum diperiksa" : value, null);
        }
        JSONArray photos = body.optJSONArray("photos");
        if (photos != null && photos.length() > 0) {
            heading("Foto bukti", photos.length() + " foto tersimpan bersama versi catatan ini.");
            for (int p = 0; p < photos.length(); p++) showPhoto(photos.optJSONObject(p));
        }
    }

    /**
     * Lists stored versions. A version chosen from server history is addressed as cloud- plus the
     * record hash without its first seven characters, and every other version by its revision
     * number.
     */
    private void history(String key) {
        JSONObject item = scoped(key);
        heading(item.optString("title"), "Versi tersimpan sekarang: " + item.optInt("revision"));
        JSONArray versions = store.history(key);
        if (versions.length() == 0) { card("Belum ada perubahan", "Versi pertama catatan ini masih dipakai.", null); return; }
        for (int v = 0; v < versions.length(); v++) {
            JSONObject version = versions.optJSONObject(v); boolean selected = version.optBoolean("selectedServerHistory");
            String versionId = selected ? "cloud-" + NativeOffice.hash(version).substring(7) : String.valueOf(version.optInt("revision"));
            card(selected ? "Pilihan pengelola sebelumnya" : "Versi " + version.optInt("revision") + " ke " + (version.optInt("revision") + 1), version.optString("reason").isEmpty() ? "Catatan dilanjutkan dan disimpan." : version.optString("reason"), () -> go("snapshot:" + key + ":" + versionId));
        }
    }

    /**
     * Finds one version for a read-only view. A cloud- id must be 64 lowercase hex characters and
     * matches only server-chosen entries, and a numeric id matches only local revisions. No match
     * throws.
     */
    private void snapshot(String key) {
        String[] parts = key.split(":", 2);
        scoped(parts[0]);
        boolean cloud = parts[1].matches("cloud-[a-f0-9]{64}");
        int version = cloud ? -1 : Integer.parseInt(parts[1]);
        JSONArray versions = store.history(parts[0]);
        for (int v = 0; v < versions.length(); v++) {
            JSONObject entry = versions.optJSONObject(v); boolean selected = entry.optBoolean("selectedServerHistory");
            if (cloud ? selected && parts[1].equals("cloud-" + NativeOffice.hash(entry).substring(7)) : !selected && entry.optInt("revision") == version) {
                JSONObject snapshot = entry.optJSONObject("snapshot");
                heading(snapshot.optString("title"), cloud ? "Riwayat pilihan pengelola. Hanya untuk dibaca." : "Salinan versi " + version + " sebelum perubahan. Hanya untuk dibaca.");
                recordValues(snapshot); return;
            }
        }
        throw new IllegalStateException("Versi sebelumnya tidak ditemukan.");
    }

    private String reasonValue() {
        return correctionReason == null ? "" : correctionReason.getText().toString();
    }

  private void editor(String key) {
    String[] parts = key.split(":", 2);
    editingKind = parts[0];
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
    // A movement:@ key supplies stock and movement kind. A third part binds that fuel record, and
    // a pending team fill is bound only for a two-part issue key after checking that it fits the
    // stock.
    if (!pendingNewUnit.isEmpty()) {
      if (editingKind.equals("movement")) {
        String[] part = pendingNewUnit.split("~", 3);
        NativeSparepartDeletion.requireVisible(store, site, part[0]);
        NativeJson.put(seed, "stockId", part[0]);
        NativeJson.put(seed, "movementKind", part[1]);
        if (pendingStockChoice != null
            && pendingStockChoice.optString("id").equals(part[0])) {
          NativeWork.selectStock(store, site, seed, pendingStockChoice);
          pendingStockChoice = null;
        }
        if (part.length == 3) {
          NativeStock.bindFuel(seed, scoped(part[2]));
        }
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
    // A saved record must match the route's kind. An existing working copy replaces the saved
    // body, but only when it was based on the current revision.
    if (!editingId.isEmpty()) {
      JSONObject saved = scoped(editingId);
      if (!saved.optString("kind").equals(editingKind)) {
        throw new IllegalStateException("Jenis catatan tidak sesuai.");
      }
      editingDepartment = saved.optString("department");
      editingSaved = saved.optString("status").equals("saved");
      editingRevision = saved.optInt("revision");
      seed = saved.optJSONObject("body");
      JSONObject working = store.workingCopy(editingId);
      if (editingSaved && working != null) {
        if (working.optInt("baseRevision") != editingRevision) {
          throw new IllegalStateException(
              "Perubahan sementara memakai versi lama. Buka rincian catatan untuk memeriksanya.");
        }
        seed = working.optJSONObject("body");
        reason = working.optString("reason");
        editingWorkingRevision = working.optInt("revision");
      }
    }
    // Restored revisions from a parked render win over those just read, so a re-render keeps
    // editing the revision the user started from.
    if (restoredEditingRevision >= 0) {
      editingRevision = restoredEditingRevision;
      editingWorkingRevision = restoredWorkingRevision;
      restoredEditingRevision = -1;
      restoredWorkingRevision = -1;
    }
    // A parked form replaces the seed entirely; this is how photo, location and selection changes
    // survive the re-render.
    if (parkedForm != null) {
      seed = parkedForm;
      parkedForm = null;
    }
    if (parkedReason != null) {
      reason = parkedReason;
      parkedReason = null;
    }
    // New records take the job desk the editor opened under; existing ones keep their stored job
    // desk, or none if they had none.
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
    // Unit work resolves the unit to choose its meter type; saved records keep their stored
    // meterType.
    JSONObject formUnit = NativeModules.unitWork(editingKind)
        ? NativeWork.resolveUnit(
        store, site, seed.optString("unitId"), seed,
        editingSaved ? scoped(editingId).optJSONObject("body") : null)
        : null;
    String preferredMeter = formUnit == null ? "" : formUnit.optJSONObject("body").optString(
        "meter");
    if (editingSaved && formUnit != null) {
      preferredMeter = seed.optString("meterType", preferredMeter);
    }
    if (editingKind.equals("maintenance") && editingSaved) {
      try {
        // _ticketBase passes the stored ticket status to the form builder. It is removed from
        // hiddenValues below, so collect() does not carry it into the saved body.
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
    // A new stock record filled by the assistant quick item gets two extra required fields after
    // the first one: opening quantity in the stock's unit (pcs when none is set) and the count
    // date.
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
      module = new NativeModules.Module(
          module.id(),
          module.title(),
          module.description(),
          java.util.List.copyOf(fields));
    }
    editingModule = module;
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
    // Form-level error line, hidden until save() fails; a polite live region announces it when it
    // changes.
    formError = text("", 18, true);
    formError.setTextColor(0xffffa6af);
    formError.setVisibility(View.GONE);
    formError.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    add(formError, 10);
    // A movement tied to a fuel fill shows that fill. When the fill changed since it was bound
    // (the fingerprints differ), a button binds the newest version into a parked copy of the form.
    if (editingKind.equals("movement") && !seed.optString("sourceActivityId").isEmpty()) {
      JSONObject source = NativeStock.resolveFuel(store, site, seed);
      if (source == null) {
        throw new IllegalArgumentException("Sumber pengisian belum tersedia.");
      }
      card("Pengisian BBM sumber", source.optJSONObject("body").optString("unitCode")
          + " · " + source.optJSONObject("body").optString("liter")
          + " liter · " + dateLabel(source.optJSONObject("body").optString("date")), null);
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
    // Builds each field. Defaults are today for required dates, the last saved person for person
    // and Dilaporkan for ticketStatus. On a saved stock, name, category, unit and location are
    // locked, and code, brand and partNumber are locked once filled. Required fields go into the
    // main area and optional ones into the collapsible section.
    for (NativeModules.Field field : module.fields()) {
      String defaultValue = field.type().equals("date") && field.required()
          ? NativeRules.today()
          : field.key().equals("person")
          ? getPreferences(0).getString("last_person", "")
          : field.key().equals("ticketStatus") ? "Dilaporkan" : "";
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
      // Saved unit work and movements keep their date, and units already used in work keep their
      // code, type and meter.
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
    // Note editors place title, person, date and notes in a fixed order. Person and date sit side
    // by side unless the font scale exceeds 1.15 or the screen is narrower than 360 dp.
    if (primaryRecord) {
      add(fieldRows.get("title"), 12);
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
    // The toggle counts filled optional fields from collect() on each update, for example
    // 'Tambahan (opsional) · 2 terisi'.
    if (hasOptional) {
      Button toggle = button("", false, () -> {});
      final LinearLayout optionalRows = optional;
      Runnable update = () -> {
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
    // Saved records need a correction reason, prefilled from the working copy or the parked
    // reason.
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
    // Baselines are taken after all fields exist, so an untouched form compares equal. A parked
    // baseline is reused, so changes made before a re-render still count as unsaved.
    initialForm = parkedInitial == null ? collect().toString() : parkedInitial;
    parkedInitial = null;
    initialReason = parkedInitialReason == null ? reasonValue() : parkedInitialReason;
    parkedInitialReason = null;
    // Changing the ticket status parks the form and re-renders, so the form is rebuilt from the
    // new status. Switching to Selesai also fills a blank completedDate with today. The prior
    // position check ignores the callback for the already-selected position.
    if (editingKind.equals("maintenance")) {
      Spinner ticket = (Spinner) fields.get("ticketStatus");
      int selected = ticket.getSelectedItemPosition();
      ticket.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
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
          parkedForm = collect();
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
    // Bottom bar. Both buttons go through reviewAssistantForm, which runs the save at once for
    // forms the assistant did not fill. The draft button saves a draft and returns to the previous
    // route.
    LinearLayout actions = column();
    NativeUiTheme.styleChrome(actions, 24);
    actions.setPadding(dp(16), dp(primaryRecord ? 8 : 10), dp(16), dp(primaryRecord ? 8 : 10));
    actions.addView(NativeArt.button(
        this,
        editingSaved ? "Simpan perubahan" : primaryRecord ? "Simpan catatan" : "Simpan",
        true,
        primaryRecord ? android.R.drawable.ic_menu_save : 0,
        () -> reviewAssistantForm(
            editingSaved ? "Simpan perubahan" : "Simpan catatan",
            this::saveCoreRecord)));
    Button draft = button(primaryRecord ? "Simpan sementara" : "Lanjutkan nanti", false,
        () -> reviewAssistantForm("Simpan draf", () -> save(true, () -> {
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

    /**
     * Offers assigned team records of one kind that pass the filter. Choosing one applies it, and
     * failures show a message instead of crashing.
     */
    private void chooseOperational(
            String kind,
            Predicate<JSONObject> allowed,
            Consumer<JSONObject> apply) {
        try {
            JSONArray records = NativeOperationalSources.listAssigned(store, site, kind);
            ArrayList<JSONObject> choices = new ArrayList<>();
            ArrayList<String> labels = new ArrayList<>();
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.optJSONObject(i);
                if (!allowed.test(record)) continue;
                JSONObject body = record.optJSONObject("record").optJSONObject("body");
                choices.add(record);
                labels.add(body.optString("unitCode", NativeOperationalSources.label(kind)) + " · "
                        + body.optString("date", record.optJSONObject("provenance").optString("date"))
                        + " · " + body.optString("person", "Petugas sumber")
                        + (body.optString("ticketStatus").isBlank() ? ""
                        : " · " + body.optString("ticketStatus")));
            }
            if (choices.isEmpty()) {
                message("Belum ada sumber yang sesuai di perangkat. Simpan draf, lalu buka Acuan pekerjaan → Pekerjaan dari petugas lain.");
                return;
            }
            new AlertDialog.Builder(this)
                    .setTitle("Pilih " + NativeOperationalSources.label(kind).toLowerCase(Locale.ROOT))
                    .setItems(labels.toArray(new String[0]), (dialog, index) -> {
                        try {
                            apply.accept(choices.get(index));
                        } catch (Exception exception) {
                            message(safe(exception));
                        }
                    })
                    .setNegativeButton("Kembali", null)
                    .show();
        } catch (Exception exception) {
            message(safe(exception));
        }
    }

    /**
     * Parks the new form with the current baselines and revisions, then re-renders.
     */
    private void parkOperational(JSONObject next) {
        parkedForm = next;
        parkedInitial = initialForm;
        parkedReason = reasonValue();
        parkedInitialReason = initialReason;
        restoredEditingRevision = editingRevision;
        restoredWorkingRevision = editingWorkingRevision;
        hideKeyboard();
        render();
    }

    /**
     * New operation records can adopt a team unit assignment that includes the selected unit. New
     * maintenance records can follow up a team complaint on the same unit when the job desk has a
     * later ticket status available. The follow-up copies the links, the complaint and the last
     * allowed status, and mechanics are filled in as mechanic.
     */
    private void coreOperationalChoices() {
        if (!editingSaved && editingKind.equals("operation")) {
            add(button("Pilih penugasan unit dari tim (opsional)", false, () -> chooseOperational(
                    "assignment",
                    item -> {
                        JSONArray unitIds = item.optJSONObject("record").optJSONObject("body")
                                .optJSONArray("unitIds");
                        String unitId = collect().optString("unitId");
                        for (int index = 0; unitIds != null && index < unitIds.length(); index++) {
                            if (unitIds.optString(index).equals(unitId)) return true;
                        }
                        return false;
                    },
                    source -> {
                        JSONObject next = collect();
                        JSONObject body = source.optJSONObject("record").optJSONObject("body");
                        try {
                            NativeOperationalSources.select(store, site, next, source);
                        } catch (Exception error) {
                            throw new IllegalArgumentException(error.getMessage(), error);
                        }
                        NativeJson.put(next, "sourceAssignmentId", source.optString("id"));
                        NativeJson.put(next, "date", body.optString("date"));
                        parkOperational(next);
                    })), 12);
        }
        if (!editingSaved && editingKind.equals("maintenance")) {
            add(button("Tindak lanjuti keluhan dari tim", false, () -> chooseOperational(
                    "maintenance",
                    item -> item.optJSONObject("record").optJSONObject("body")
                            .optString("unitId").equals(collect().optString("unitId"))
                            && NativeWork.ticketChoicesFor(
                            jobDesk, accountScreen.isManager(),
                            item.optJSONObject("record").optJSONObject("body").optString("ticketStatus")
                    ).size() > 1,
                    source -> {
                        JSONObject next = collect();
                        JSONObject body = source.optJSONObject("record").optJSONObject("body");
                        try {
                            NativeOperationalSources.select(store, site, next, source);
                        } catch (Exception error) {
                            throw new IllegalArgumentException(error.getMessage(), error);
                        }
                        NativeJson.put(next, "parentSourceId", source.optString("id"));
                        NativeJson.put(next, "parentSourceHash", source.optString("recordHash"));
                        NativeJson.put(next, "rootTicketId", body.optString("rootTicketId", source.optString("id")));
                        NativeJson.put(next, "keluhan", body.optString("keluhan"));
                        List<String> choices = NativeWork.ticketChoicesFor(
                                jobDesk, accountScreen.isManager(), body.optString("ticketStatus"));
                        // The last entry of the allowed ticket choices becomes the new status.
                        NativeJson.put(next, "ticketStatus", choices.get(choices.size() - 1));
                        if (jobDesk.equals("mechanic")) {
                            NativeJson.put(next, "mechanic", accountScreen.person());
                        }
                        parkOperational(next);
                    })), 12);
        }
    }

    /**
     * Replaces the help action of a saved stock field with text that explains why the field is
     * locked, or what may still change.
     */
    private void stockEditHelp(View row, String label, String key, boolean frozen) {
        String help;
        if (frozen) {
            help = label
                    + " sudah tersimpan dan dipertahankan agar barang tetap terhubung dengan riwayat stok yang sama. Kolom ini tidak dapat diubah di sini. Untuk memperbarui rincian, buka Tambahan; foto dapat diubah di bagian Foto dokumentasi.";
        } else {
            help = switch (key) {
                case "code", "brand", "partNumber" -> label
                        + " masih kosong dan dapat dilengkapi. Setelah disimpan, isian ini menjadi identitas barang dan dipertahankan pada perubahan berikutnya.";
                case "aliases" -> "Tambahkan atau perbaiki nama lain agar barang mudah dicari. Pisahkan beberapa nama dengan koma. Nama utama dan riwayat stok tetap sama.";
                case "model" -> "Model / seri boleh diperbaiki atau dilengkapi. Nama, satuan, lokasi dan riwayat stok tetap sama.";
                case "notes" -> "Catatan barang boleh diperbaiki atau dilengkapi tanpa mengubah identitas dan saldo stok. Isi alasan perubahan sebelum menyimpan.";
                default -> "";
            };
        }
        if (help.isEmpty() || !(row instanceof ViewGroup group)) return;
        for (int index = 0; index < group.getChildCount(); index++) {
            View child = group.getChildAt(index);
            if (child instanceof Button && ("Bantuan kolom " + label).contentEquals(child.getContentDescription())) {
                child.setOnClickListener(view -> NativeHelp.showText(
                        this,
                        "Bantuan isian",
                        label + "\n\n" + help,
                        child
                ));
            }
        }
    }

    /**
     * Creates the input view for one field type. Person fields are read-only and show the account
     * name for new records or when blank. Stock, movement kind, fuel source, frozen number and
     * unit fields are read-only labels whose real value sits in the tag. Checks, choice spinners,
     * date buttons and text inputs follow.
     */
    private View createField(NativeModules.Field field, String value) {
        if (Set.of("person", "completedBy").contains(field.key())) {
            if (editingId.isEmpty() || value.isBlank()) value = accountScreen.person();
            final String chosen = value;
            TextView readOnly = text(chosen, 16, false);
            NativeUiTheme.styleReadOnly(readOnly);
            readOnly.setTag(chosen);
            readOnly.setContentDescription(field.label() + ": " + chosen);
            return readOnly;
        }
        if (Set.of("stock", "movement-kind", "fuel-source", "frozen-number").contains(field.type())) {
            JSONObject selected = field.type().equals("stock")
                    ? NativeWork.resolveStock(store, site, value, hiddenValues, null) : null;
            String label = selected != null ? selected.optString("title")
                    : field.type().equals("movement-kind") ? NativeStock.actionLabel(value)
                    : field.type().equals("fuel-source") ? "Pengisian yang dipilih di atas"
                    : value;
            TextView readOnly = text(label, 16, false);
            NativeUiTheme.styleReadOnly(readOnly);
            readOnly.setTag(value);
            return readOnly;
        }
        if (field.type().equals("check")) {
            CheckBox box = new CheckBox(this); box.setText(field.label());
            NativeUiTheme.styleCheck(box); box.setChecked(value.equals("true")); return box;
        }
        if (field.type().equals("unit")) {
            JSONObject selected = NativeWork.resolveUnit(store, site, value, hiddenValues, null);
            TextView readOnly = text(selected == null ? "Unit belum ditemukan" : selected.optString("title"), 16, false);
            NativeUiTheme.styleReadOnly(readOnly);
            readOnly.setTag(value); return readOnly;
        }
        if (field.type().equals("choice")) {
            Spinner spinner = new Spinner(this);
            // Position 0 is a placeholder entry, and collect() reads it as empty.
            ArrayList<String> choices = new ArrayList<>(); choices.add("Pilih " + field.label().toLowerCase(Locale.ROOT));
            List<String> source = field.choices();
            if (editingKind.equals("maintenance") && field.key().equals("ticketStatus")) {
                JSONObject source0 = NativeOperationalSources.proof(
                        hiddenValues, "maintenance", hiddenValues.optString("parentSourceId"));
                String currentStatus = editingSaved
                        ? scoped(editingId).optJSONObject("body").optString("ticketStatus")
                        : source0 == null ? "Dilaporkan"
                        : source0.optJSONObject("record").optJSONObject("body").optString("ticketStatus");
                source = NativeWork.ticketChoicesFor(jobDesk, accountScreen.isManager(), currentStatus);
            }
            if (editingKind.equals("stock") && !editingSaved) {
                if (field.key().equals("category")) source = NativeInventory.CATEGORIES;
                if (field.key().equals("unit")) source = List.of("pcs", "set", "liter", "kg");
            }
            choices.addAll(source);
            // A stored value missing from the narrowed list but known to the field is appended, so
            // it can still be shown selected.
            if (!value.isBlank() && !choices.contains(value) && field.choices().contains(value)) choices.add(value);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.native_spinner_item, choices);
            adapter.setDropDownViewResource(R.layout.native_spinner_item); spinner.setAdapter(adapter);
            spinner.setContentDescription(field.label());
            NativeUiTheme.styleSpinner(spinner);
            spinner.setSelection(Math.max(0, choices.indexOf(value))); return spinner;
        }
        if (Set.of("date", "future-date").contains(field.type())) {
            Button button = button(dateLabel(value), false, () -> {});
            button.setTag(value);
            button.setContentDescription(field.label());
            button.setOnClickListener(click -> {
                hideKeyboard();
                String current = String.valueOf(button.getTag());
                // An invalid or empty tag opens the picker on today; months are converted between
                // the picker's 0-based and LocalDate's 1-based values.
                LocalDate selected = LocalDate.parse(!NativeRules.validDate(current) ? NativeRules.today() : current);
                DatePickerDialog dialog = new DatePickerDialog(this, (picker, year, month, day) -> {
                    String next = LocalDate.of(year, month + 1, day).toString();
                    button.setTag(next);
                    button.setText(editingKind.equals("note") ? shortDate(next) : dateLabel(next));
                }, selected.getYear(), selected.getMonthValue() - 1, selected.getDayOfMonth());
                // Plain date fields cannot be set later than today; future-date fields have no
                // upper limit.
                if (field.type().equals("date")) {
                    dialog.getDatePicker().setMaxDate(LocalDate.parse(NativeRules.today())
                            .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
                }
                dialog.show();
            }); return button;
        }
        EditText input = new EditText(this); NativeUiTheme.styleInput(input); input.setText(value); input.setHint(field.label()); input.setContentDescription(field.label());
        input.setInputType((field.type().equals("multiline")
                ? InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                : InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) | InputType.TYPE_CLASS_TEXT);
        // Number fields accept only digits, dot and comma; the value itself is validated at save.
        if (field.type().equals("number")) {
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            input.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
        }
        // Text inputs are limited to 4000 characters.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4000)});
        if (field.type().equals("multiline")) {
            input.setMinLines(3); input.setGravity(Gravity.TOP);
        } else input.setSingleLine(true);
        return input;
    }

    /**
     * Long date with the full Indonesian month name; invalid or empty input shows 'Pilih tanggal'.
     */
    private String dateLabel(String value) {
        return NativeRules.validDate(value)
                ? LocalDate.parse(value).format(DateTimeFormatter.ofPattern(
                "d MMMM yyyy", new Locale("id", "ID")))
                : "Pilih tanggal";
    }

    private String shortDate(String value) {
        return NativeRules.validDate(value)
                ? LocalDate.parse(value).format(DateTimeFormatter.ofPattern(
                "d MMM yyyy", Locale.forLanguageTag("id-ID")))
                : "Pilih tanggal";
    }

    /**
     * Starts from hiddenValues and overlays every visible field: spinner text (empty at the
     * placeholder), edit text, the check state as true or false, and the tag for date buttons and
     * read-only labels.
     */
    private JSONObject collect() {
        JSONObject values = NativeJson.copy(hiddenValues);
        for (Map.Entry<String, View> entry : fields.entrySet()) {
            View view = entry.getValue();
            String value = view instanceof Spinner
                    ? (((Spinner) view).getSelectedItemPosition() == 0
                    ? "" : String.valueOf(((Spinner) view).getSelectedItem()))
                    : view instanceof EditText ? ((EditText) view).getText().toString()
                    : view instanceof CheckBox ? String.valueOf(((CheckBox) view).isChecked()) : String.valueOf(view.getTag());
            try { values.put(entry.getKey(), value); } catch (Exception error) { throw new IllegalStateException(error); }
        }
        return values;
    }

    /**
     * Adds a photo to the core form, allowing at most two; a photo beyond that is deleted. The
     * form is parked with its baselines, so the re-render keeps the other values.
     */
    private void corePhoto(JSONObject evidence) {
        JSONObject form = collect();
        JSONArray photos = form.optJSONArray("photos");
        if (photos != null && photos.length() >= 2) {
            message("Maksimal dua foto per catatan.");
            NativeEvidence.delete(this, evidence);
            return;
        }
        parkedForm = collect();
        if (photos == null) photos = new JSONArray();
        photos.put(evidence);
        NativeJson.put(parkedForm, "photos", photos);
        parkedInitial = initialForm;
        parkedReason = reasonValue();
        parkedInitialReason = initialReason;
        restoredEditingRevision = editingRevision;
        restoredWorkingRevision = editingWorkingRevision;
        render();
    }

    /**
     * Photo section: a counter, an empty state, each photo with a remove button, and camera and
     * gallery buttons while fewer than two photos are attached. Non-note editors also show the
     * device location here.
     */
    private void corePhotos() {
        NativeFieldHelp.label(
                this, body, "Foto dokumentasi (opsional)", NativeFieldHelp.Need.OPTIONAL);
        JSONArray photos = hiddenValues.optJSONArray("photos");
        if (photos == null) photos = new JSONArray();
        TextView counter = text(photos.length() + " dari maksimal 2 foto", 16, false);
        counter.setMinimumHeight(dp(56)); counter.setPadding(dp(14), dp(14), dp(14), dp(14));
        counter.setBackground(surface(-1));
        add(NativeFieldHelp.inside(
                this,
                counter,
                "Foto dokumentasi (opsional)",
                NativeFieldHelp.Need.OPTIONAL
        ), 4);
        if (photos.length() == 0) {
            LinearLayout empty = column();
            empty.setGravity(Gravity.CENTER);
            empty.setMinimumHeight(dp(editingKind.equals("note") ? 150 : 110));
            empty.setPadding(dp(12), dp(14), dp(12), dp(14));
            empty.setBackground(surface(-1));
            ImageView camera = new ImageView(this);
            camera.setImageResource(android.R.drawable.ic_menu_camera);
            camera.setColorFilter(-4661761);
            camera.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            empty.addView(camera, new LinearLayout.LayoutParams(dp(42), dp(42)));
            TextView emptyTitle = text("Belum ada foto", 16, true);
            emptyTitle.setGravity(Gravity.CENTER);
            empty.addView(emptyTitle, space(8));
            TextView emptyHint = text(
                    "Ambil foto pekerjaan atau pilih dari galeri.", 14, false);
            emptyHint.setTextColor(-3088661);
            emptyHint.setGravity(Gravity.CENTER);
            empty.addView(emptyHint, space(4));
            add(empty, 12);
        }
        for (int index = 0; index < photos.length(); index++) {
            JSONObject evidence = photos.optJSONObject(index);
            showPhoto(evidence);
            LinearLayout badge = new LinearLayout(this); badge.setGravity(Gravity.CENTER_VERTICAL);
            String source = evidence.optString("acquisition").equals("camera")
                    ? "Foto kamera · timemark WITA" : "Foto dari galeri";
            TextView sourceLabel = text(source + " · " + (index + 1) + " dari 2 foto", 14, false);
            sourceLabel.setTextColor(-3088661);
            badge.addView(sourceLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            ImageButton remove = new ImageButton(this);
            remove.setImageResource(android.R.drawable.ic_menu_delete);
            remove.setColorFilter(-4661761);
            remove.setBackgroundColor(Color.TRANSPARENT);
            remove.setContentDescription("Lepas foto " + (index + 1));
            int selected = index;
            // Removing re-renders from a parked copy of the form with that photo dropped.
            remove.setOnClickListener(view -> {
                parkedForm = collect();
                parkedForm.optJSONArray("photos").remove(selected);
                parkedInitial = initialForm; parkedReason = reasonValue(); parkedInitialReason = initialReason;
                restoredEditingRevision = editingRevision; restoredWorkingRevision = editingWorkingRevision; render();
            });
            badge.addView(remove, new LinearLayout.LayoutParams(dp(48), dp(48))); add(badge, 0);
        }
        if (photos.length() == 0) {
            TextView zero = text("0 dari 2 foto", 14, false);
            zero.setTextColor(-3088661); zero.setGravity(Gravity.END);
            add(zero, 6);
        }
        if (photos.length() < 2) {
            Button camera = NativeArt.button(
                    this, "Ambil foto", false, android.R.drawable.ic_menu_camera, () -> {
                hideKeyboard();
                photoCapture.camera(nav.current(), "core", site);
            });
            Button library = NativeArt.button(
                    this, "Dari galeri", false, android.R.drawable.ic_menu_gallery, () -> {
                hideKeyboard();
                photoCapture.library(nav.current(), "core", site);
            });
            if (getResources().getConfiguration().fontScale > 1.30f) {
                add(camera, 8);
                add(library, 8);
            } else {
                LinearLayout actions = new LinearLayout(this);
                LinearLayout.LayoutParams equal = new LinearLayout.LayoutParams(0, -2, 1f);
                LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(0, -2, 1f);
                gap.leftMargin = dp(8);
                actions.addView(camera, equal); actions.addView(library, gap);
                add(actions, 8);
            }
        }
        if (!editingKind.equals("note")) {
            JSONObject location = hiddenValues.optJSONObject("geoFix");
            if (location != null) add(text("Lokasi perangkat: " + location.optString("latitude") + ", "
                    + location.optString("longitude") + " · akurasi " + location.optString("accuracyM") + " m", 14, false), 10);
            add(button("Ambil lokasi perangkat (opsional)", false, () -> locationCapture.request(nav.current(), "core", site)), 10);
        }
    }

    /**
     * Invalid evidence shows a notice instead of an image; the image height is capped at 360 dp.
     */
    private void showPhoto(JSONObject evidence) {
        if (!NativeEvidence.valid(evidence)) {
            add(text("Bukti foto tidak tersedia atau berubah. Periksa sumbernya.", 18, false), 10);
            return;
        }
        ImageView image = new ImageView(this);
        image.setAdjustViewBounds(true); image.setMaxHeight(dp(360));
        image.setBackground(surface(-1));
        image.setClipToOutline(true);
        image.setImageBitmap(BitmapFactory.decodeFile(
                NativeEvidence.file(this, evidence).getAbsolutePath()));
        image.setContentDescription("Foto bukti " + evidence.optString("name"));
        add(image, 12);
    }

  // The screens for saving records, the migration and update pages, and the map and route
  // editing flow.
  private void save(boolean draft, Runnable done) {
    // Writes the core form. Checks that the edit context is unchanged and referenced records are
    // visible, sets person fields to the account name, validates each field, prepares unit or
    // stock data, and writes. A saved record gets a correction, a draft of a saved record a
    // working copy, and anything else a save. On failure the error is shown on the form and the
    // field being checked gets focus.
    if (!mayWriteAssistantForm()) {
      return;
    }
    String assistantRoute = nav.current();
    // A draft of a saved record is only a working copy, so it is not reported to the assistant as
    // a native completion.
    boolean assistantNative = !(editingSaved && draft)
      && assistantRoute.equals(assistantFormAppliedRoute);
    // A second save while a write is running is ignored.
    if (saving) return;
    JSONObject form = collect();
    NativeModules.Module source = editingModule;
    if (formError != null) formError.setVisibility(android.view.View.GONE);
    for (View field : fields.values()) if (field instanceof EditText) ((EditText) field).setError(null);
    // Kolom yang diberi tanda bila pemeriksaan isian gagal.
    View anchor = null;
    try {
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
      // anchor follows the field being validated, so a failure focuses it. Example: a date field
      // later than today throws, and that date button gets focus.
      for (NativeModules.Field field : source.fields()) {
        anchor = fields.get(field.key());
        String value = NativeRules.clean(form.optString(field.key()));
        form.put(field.key(), value);
        if (!draft && field.required()) NativeRules.require(value, field.label());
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
        // Number values are parsed only to check them; the stored value stays the cleaned text.
        if (!value.isEmpty() && field.type().equals("number")) NativeRules.quantity(value);
      }
      if (editingSaved && !draft) {
        anchor = correctionReason;
        NativeRules.require(reasonValue(), "Alasan perubahan");
      }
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
      // List title: unit code and module title for unit work, action and stock name for movements,
      // otherwise code, name or title.
      String label = NativeModules.unitWork(editingKind)
        ? form.optString("unitCode") + " · " + source.title()
        : editingKind.equals("movement")
            ? NativeStock.actionLabel(form.optString("movementKind"))
              + " · " + form.optString("stockName")
            : form.optString(editingKind.equals("unit") ? "code"
        : editingKind.equals("stock") ? "name" : "title");
      // saving is reset on both success and failure; while it is set, guard() refuses to leave the
      // screen.
      saving = true;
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
          lastSavedId = NativeAssistantOpeningStock.save(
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
      // The saved form becomes the new baseline, so guard() does not report unsaved changes when
      // done navigates away.
      initialForm = form.toString();
      initialReason = reasonValue();
      hideKeyboard();
      message(draft ? "Disimpan sementara. Bisa dilanjutkan nanti."
        : "Catatan berhasil disimpan.");
      saving = false;
      // Set around done, so a back() inside it keeps the assistant form until the notification has
      // run.
      assistantNativeSaveInFlight = assistantNative;
      try {
        done.run();
        if (assistantNative) notifyAssistantNative84(
          assistantRoute,
          "detail:" + lastSavedId
        );
      } finally {
        assistantNativeSaveInFlight = false;
      }
      return;
    } catch (Exception e) {
      saving = false;
      if (formError != null) {
        formError.setText("Belum disimpan. " + safe(e));
        formError.setVisibility(android.view.View.VISIBLE);
      }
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

  /**
   * App info page with backup, inspection export and update links, plus cards for modules still
   * listed as pending, sorted by name.
   */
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

  /**
   * Update checks are refused while any work runs or while an account page refuses to be left.
   * NativeUpdates gets a supplier reporting whether it may proceed: only on the status page or a
   * leavable account page, with nothing busy.
   */
  private void checkUpdates() {
    if (saving || openingPdf || fieldTasks.busy()
        || backupScreen.busy() || backupScreen.ownsWork()
        || (nav.current().startsWith("account:")
          && accountScreen.beforeLeave(() -> { }))) {
      message("Tunggu proses pekerjaan selesai sebelum memeriksa pembaruan.");
      return;
    }
    if (updates == null) {
      updates = new NativeUpdates(this, () -> (nav.current().equals("status")
          || (nav.current().startsWith("account:")
            && !accountScreen.beforeLeave(() -> { })))
          && !saving
          && !openingPdf && !fieldTasks.busy()
          && !backupScreen.busy() && !backupScreen.ownsWork());
    }
    updates.check();
  }

  /**
   * Lists the site's imported maps with their count of visible routes; import is disabled while a
   * file is being read.
   */
  private void maps() {
    heading("Peta site " + siteLabel(), "GeoPDF dan jalur dipakai bersama oleh semua jobdesk pada site ini.");
    add(button("Dokumen", false, () -> go("documents")), 10);
    Button importMap = button(openingPdf ? "Membaca peta…" : "Impor GeoPDF", true, this::chooseMapImport);
    importMap.setEnabled(!openingPdf);
    add(importMap, 16);
    JSONArray maps = NativeMaps.list(store, site);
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

  /**
   * Opens one map. The file's hash must equal the id stored at import, otherwise it is treated as
   * changed and must be imported again. Opening a different map discards the previous route draft.
   * Taps add points only in drawing mode, inside the main map frame, up to 2000 points.
   */
  private void map(String id) throws Exception {
    JSONObject map = NativeMaps.get(store, site, id);
    if (map == null) {
      throw new IllegalArgumentException("Peta tidak ditemukan pada site ini.");
    }
    JSONObject source = map.getJSONObject("source");
    File pdf = NativeMaps.file(this, map);
    if (!source.getString("id").equals("sha256:" + NativeGeoPdf.sha(pdf))) {
      throw new IOException("Berkas peta berubah atau rusak. "
        + "Impor kembali berkas asli.");
    }
    if (!draftMapId.equals(id)) {
      clearMapDraft();
      draftMapId = id;
    }
    heading(source.optString("fileName"), source.optString("crs") + " · halaman " + (source.optInt("pageIndex") + 1));
    pdfBitmap = NativeMaps.render(pdf, source, 1800);
    JSONArray saved = NativeRouteEdits.visibleRoutes(store, id);
    mapView = new NativeMapView(this, pdfBitmap, source, saved, draftMapPoints, true, ds -> {
      if (!drawingRoute) { message("Pilih Gambar jalur untuk mulai menandai titik."); return; }
      if (!NativeGeoPdf.inside(source, ds)) { message("Ketuk di dalam bingkai peta utama. Legenda dan inset tidak menjadi jalur."); return; }
      if (draftMapPoints.length() >= 2000) { message("Batas jalur 2.000 titik."); return; }
      draftMapPoints.put(NativeGeoPdf.numbers(ds)); updateRouteStatus(); mapView.invalidate();
    });
    mapView.usePdf(NativeMaps.file(store.context(), map));
    LinearLayout.LayoutParams pdfParams = new LinearLayout.LayoutParams(-1, dp(400));
    pdfParams.topMargin = dp(14);
    body.addView(mapView, pdfParams);
    LinearLayout zoom = new LinearLayout(this);
    zoom.addView(button("Perbesar", false, () -> mapView.zoomBy(1.5f)), new LinearLayout.LayoutParams(0, -2, 1));
    zoom.addView(button("Perkecil", false, () -> mapView.zoomBy(1f / 1.5f)), new LinearLayout.LayoutParams(0, -2, 1));
    add(zoom, 10);
    add(button("Tampilkan seluruh peta", false, () -> mapView.reset()), 8);
    // The draw button is looked up again by its tag, so its text changes without a re-render.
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
    // Each saved route card is picked up as the last child of body after card() adds it. A long
    // press opens route management after checking that the store, account, site, job desk and
    // route are unchanged.
    for (int i = 0; i < saved.length(); i++) {
      JSONObject loadedRoute = saved.optJSONObject(i);
      card(
        loadedRoute.optString("label"),
        String.format(Locale.forLanguageTag("id-ID"), "%,.2f m · %d titik",
          loadedRoute.optDouble("length"),
          loadedRoute.optJSONObject("source").optJSONArray("pdfPoints").length()), null);
      View card = body.getChildAt(body.getChildCount() - 1);
      card.setFocusable(true);
      card.setContentDescription(loadedRoute.optString("label")
        + ". Tekan lama untuk Edit atau Hapus jalur.");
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
        return true;
      });
    }
    add(text("Sumber peta dan koordinat jalur disimpan di perangkat. "
      + "Gunakan rencana dan laporan untuk mencatat pekerjaan.", 18, false), 14);
  }

  /**
   * The length preview needs at least two points; if it cannot be computed, the length is just
   * left out.
   */
  private void updateRouteStatus() {
    if (routeStatus == null) return;
    String length = "";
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

  /**
   * After saving, the draft is cleared but stays bound to the same map, so more routes can be
   * drawn on it.
   */
  private void saveMapRoute(Runnable done) {
    try {
      NativeMaps.saveRoute(
        store,
        site,
        draftMapId,
        draftMapPoints,
        draftMapName
      );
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

  /**
   * Refuses while any work runs or without an active site. Otherwise it records the current route,
   * site, account and job desk for importMap to compare.
   */
  private void chooseMapImport() {
    if (openingPdf || saving || fieldTasks.busy() || backupScreen.busy()) {
      message("Tunggu proses yang sedang berjalan selesai.");
      return;
    }
    if (accountScreen == null
      || !accountScreen.permitsWork() || !NativeSites.active(store, site)) {
      message("Pilih lokasi kerja aktif sebelum mengimpor peta.");
      return;
    }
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

    /**
     * Imports on the files thread. The picker context is used once, and nothing is imported if the
     * route, site, account, job desk or active account changed. The map hash is remembered per
     * site in preferences and document listeners are notified. The feature screen that started the
     * import may adopt the map only while that page is still shown. If the activity is gone, the
     * store is closed after receipt recovery and stock-card reads drain.
     */
    private void importMap(Uri uri) {
        String route = mapPickerRoute, pickerSite = mapPickerSite;
        String pickerAccount = mapPickerAccount, pickerJob = mapPickerJob;
        clearMapPicker();
        if (route.isBlank() || !nav.current().equals(route) || !site.equals(pickerSite)
                || !scopedAccountId.equals(pickerAccount) || !jobDesk.equals(pickerJob)
                || !pickerAccount.equals(NativeAccountStorage.activeAccountId(getApplicationContext()))) {
            message("Halaman atau akun berubah. Pilih kembali peta dari lokasi kerja yang benar.");
            return;
        }
        final NativeStore scopedStore = store; var context = scopedStore.context();
        openingPdf = true; message("Membaca peta…");
        if (route.equals("maps")) render();
        files.execute(() -> {
            try { var name = "Peta GeoPDF";
                // The display name falls back to a fixed label when the provider gives none.
                try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                    if (c != null && c.moveToFirst()) name = c.getString(0);
                }
                var hash = NativeMaps.importStream(context, scopedStore, pickerSite, getContentResolver().openInputStream(uri), name);
                getPreferences(MODE_PRIVATE).edit().putString("map:" + pickerSite, hash).apply();
                NativeDocumentEvents.changed();
                runOnUiThread(() -> {
                    openingPdf = false; if (!alive()) return;
                    var stillActivePage = store == scopedStore && scopedAccountId.equals(pickerAccount)
                            && site.equals(pickerSite) && jobDesk.equals(pickerJob)
                            && nav.current().equals(route);
                    if (stillActivePage) {
                        var screen = feature(route);
                        if (screen != null) {
                            try { screen.onMapImported(hash); }
                            catch (Exception selectionAdoptionFailure) {
                                message("Peta tersimpan. Pilih kembali kartunya pada formulir rencana.");
                            }
                        }
                        render();
                    }
                    message("Peta tersimpan di " + NativeSites.label(scopedStore, pickerSite)
                            + ". Pilih atau gambar jalur untuk rencana pekerjaan."); });
            } catch (Exception failure) {
                runOnUiThread(() -> { openingPdf = false; if (alive()) { message(safe(failure));
                    if (store == scopedStore && nav.current().equals(route)) render(); } });
            } finally { runOnUiThread(() -> { if (!alive()) receiptRecovery.afterDrain(
                    () -> NativeStockCards.afterReads(scopedStore::close)); }); }
        });
    }

    /**
     * Document list with a PDF picker; picked files come back under request code 4101.
     */
    private void documents() {
        heading("Dokumen", "Pilih berkas PDF untuk dibaca. Untuk peta berkoordinat, gunakan Peta pekerjaan.");
        add(button("Peta pekerjaan", false, () -> go("maps")), 10);
        var load = button(openingPdf ? "Menyalin dokumen…" : "Pilih dokumen", true, () -> {
            if (openingPdf) return;
            try { startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(
                    Intent.CATEGORY_OPENABLE).setType("application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    4101);
            } catch (Exception failure) { message("Pemilih dokumen belum tersedia."); } });
        load.setEnabled(!openingPdf); add(load, 18);
        renderRows(store.list("document", site, department));
    }

    /**
     * Picks a summary day not after today and asks for confirmation. It then stores the day in
     * preferences and opens a create-document picker under request 4103.
     */
    private void chooseDesktopExport() {
        if (openingPdf) { message("Tunggu proses berkas selesai."); return; }
        var today = LocalDate.now();
        new DatePickerDialog(this, (ignored, year, monthIndex, day) -> { var exportDay = LocalDate.of(year, monthIndex + 1, day).toString();
            if (exportDay.compareTo(NativeRules.today()) > 0) { message("Pilih tanggal hari ini atau sebelumnya."); return; }
            new AlertDialog.Builder(this).setTitle("Ekspor data pemeriksaan")
                    .setMessage("Salinan catatan, foto, dokumen, GeoPDF dan riwayat pekerjaan tanpa enkripsi. Tanggal ringkasan: "
                            + exportDay + ". Berikan hanya kepada pemeriksa berwenang. Untuk pemulihan perangkat gunakan Cadangan & pemulihan; laporan ke web dikirim lewat Akses kantor. Data asli tetap tersimpan.")
                    .setPositiveButton("Pilih tempat simpan", (dialog, choice) -> { try {
                        getPreferences(MODE_PRIVATE).edit().putString("desktop_export_day", exportDay).apply();
                        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/octet-stream")
                                .putExtra(Intent.EXTRA_TITLE, "Delta-" + exportDay + ".deltapaket"),
                                4103);
                    } catch (Exception failure) { message(safe(failure)); } })
                    .setNegativeButton("Batal", null).show();
        }, today.getYear(), today.getMonthValue() - 1, today.getDayOfMonth()).show();
    }

    /**
     * Copies a prepared export to the chosen content URI on the files thread, in 32 KB chunks, and
     * always deletes the temporary file. The day comes from preferences and falls back to today.
     */
    private void writeDesktopExport(Intent data) {
        if (data == null || data.getData() == null) return;
        var uri = data.getData();
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) { message("Pilih tujuan melalui pemilih berkas Android."); return; }
        if (openingPdf) { message("Tunggu proses berkas selesai lalu ulangi ekspor."); return; }
        var exportDay = getPreferences(MODE_PRIVATE).getString(
                "desktop_export_day", NativeRules.today());
        openingPdf = true; message("Menyiapkan salinan data pemeriksaan…");
        files.execute(() -> {
            File temporary = null;
            try {
                temporary = NativeDesktopExport.prepare(this, store, exportDay);
                try (OutputStream output = getContentResolver().openOutputStream(uri, "wt");
                     InputStream input = new FileInputStream(temporary)) {
                    if (output == null) throw new IOException("Tujuan ekspor belum dapat ditulis.");
                    var buffer = new byte[32 * 1024]; int read;
                    while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                    output.flush();
                }
                runOnUiThread(() -> { if (alive()) message("Berkas .deltapaket untuk pemeriksaan data berhasil disimpan. Pengiriman laporan ke web melalui Akses kantor."); });
            } catch (Exception failure) {
                runOnUiThread(() -> { if (alive()) message("Ekspor belum selesai: " + safe(failure) + ". Ulangi penyimpanan berkas."); });
            } finally {
                if (temporary != null) temporary.delete();
                openingPdf = false; runOnUiThread(() -> { if (!alive()) receiptRecovery.afterDrain(
                        () -> NativeStockCards.afterReads(store::close)); });
            }
        });
    }

    /**
     * Dispatches picker results: assistant documents first, then the daily report and backup
     * screens, then export, photos, and map and PDF imports. A running backup blocks every kind
     * handled after the backup screen.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // 4717: document chosen for the assistant
        if (request == 4717) {
            // The scope saved when the picker opened is used only once.
            var capturedScope = assistantDocumentScope; assistantDocumentScope = null;
            if (result != RESULT_OK || data == null || data.getData() == null) return;
            if (assistant == null || capturedScope == null || !assistant.available()) {
                message("Pilih berkas kembali pada akun dan halaman yang aktif."); return;
            }
            assistant.documentSelected(data.getData(), capturedScope);
            return;
        }
        if (dailyReportScreen.result(featureHost, request, result, data)) return;
        if (backupScreen.result(request, result, data)) return;
        if (backupScreen.busy()) {
            // Picker results arriving while a backup runs are refused.
            message("Cadangan sedang diproses. Pilih kembali foto atau dokumen setelah selesai.");
            return;
        }
        // 4103: destination of the desktop export
        if (request == 4103) {
            if (result == RESULT_OK) writeDesktopExport(data);
            return;
        }
        if (photoCapture.result(request, result, data)) return;
        // 4102: map picker; 4101: PDF document picker
        if (request == 4102 && (result != RESULT_OK || data == null
                || data.getData() == null)) {
            // A cancelled map pick drops the pending picker scope.
            clearMapPicker();
            return;
        }
        if (!(request == 4101 || request == 4102)
                || result != RESULT_OK || data == null || data.getData() == null) return;
        var uri = data.getData();
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            message("Pilih dokumen dari pemilih berkas Android."); return;
        }
        if (request == 4102) {
            importMap(uri);
            return;
        }
        // Copies the PDF into the scoped documents folder under a random name while hashing it,
        // aborting beyond 100 MB (104857600 bytes). The copy must open as a PDF with at least one
        // page. A document record with name, file, SHA-256, size and page count is then saved for
        // the site and department captured when the result arrived. Failed copies are deleted.
        var scopedSite = site;
        var scopedDepartment = department;
        openingPdf = true; if (nav.current().equals("documents")) render();
        files.execute(() -> { File target = null; try { var name = "Dokumen PDF";
            try (Cursor cursor = getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
            }
            var file = UUID.randomUUID().toString();
            var folder = new File(getFilesDir(), "documents");
            if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Folder dokumen belum tersedia.");
            target = new File(folder, file + ".pdf");
            var digest = MessageDigest.getInstance("SHA-256");
            long total = 0; var buffer = new byte[32 * 1024]; int read;
            try (InputStream input = getContentResolver().openInputStream(uri);
                 OutputStream output = new FileOutputStream(target)) {
                if (input == null) throw new IOException("Dokumen tidak dapat dibaca.");
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    if (total > 104857600L) throw new IOException("Batas dokumen 100 MB.");
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                }
            }
            int count;
            try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(target,
                    ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(descriptor)) {
                count = renderer.getPageCount();
                if (count < 1) throw new IOException("PDF tidak mempunyai halaman.");
            }
            // Two lowercase hex digits per byte, giving 64 characters for SHA-256.
            var hex = new StringBuilder(); for (var by : digest.digest()) hex.append(
                    String.format(Locale.ROOT, "%02x", by & 255));
            var payload = new JSONObject().put("fileName", name).put("file", file + ".pdf")
                    .put("sha256", hex.toString()).put("bytes", total).put("pages", count);
            // openingPdf is cleared on the files thread right after the record is saved.
            store.save("", 0, "document", scopedSite, scopedDepartment, name, payload, false); openingPdf = false;
            NativeDocumentEvents.changed();
            runOnUiThread(() -> { if (alive()) message("PDF tersimpan di perangkat."); });
        } catch (Exception failure) {
            if (target != null) target.delete(); openingPdf = false;
            runOnUiThread(() -> { if (alive()) { message(safe(failure)); if (nav.current().equals("documents")) render(); } }); }
            finally { runOnUiThread(() -> { if (!alive()) receiptRecovery.afterDrain(
                    () -> NativeStockCards.afterReads(store::close)); }); } });
    }

  /**
   * Shows one PDF page. The stored file name must be 36 hex or dash characters followed by .pdf.
   * Width is the smaller of 1500 and twice the screen width, and height follows the page ratio.
   * Example: a 1080 px wide screen and a page 612 wide by 792 high give 1500 by 1941. Bitmaps
   * above 8,000,000 pixels are scaled down by the square root of the ratio.
   */
  private void pdf(String document,int index){
      org.json.JSONObject data=scoped(document).optJSONObject("body");
      String file=data.optString("file");
      if(!file.matches("[a-f0-9-]{36}\\.pdf"))throw new IllegalArgumentException("Berkas PDF tidak valid.");
      String name=data.optString("fileName");
      heading(name,"Halaman "+(index+1)+" / "+data.optInt("pages")+" · dokumen asli, tanpa digitasi");
      try(ParcelFileDescriptor descriptor=ParcelFileDescriptor.open(new File(new File(getFilesDir(),"documents"),file),ParcelFileDescriptor.MODE_READ_ONLY);PdfRenderer renderer=new PdfRenderer(descriptor);PdfRenderer.Page value=renderer.openPage(index)){
        int bounded=Math.min(1500,getResources().getDisplayMetrics().widthPixels*2),height=Math.max(1,(int)((double)value.getHeight()/value.getWidth()*bounded)),width=bounded;
        // Cap the page bitmap at about 8 megapixels, keeping the aspect ratio.
        long pixels=(long)width*height,maximum=4000L*2000L;
        if(pixels>maximum){double scale=Math.sqrt(maximum/(double)pixels);width=(int)(width*scale);height=(int)(height*scale);}
        pdfBitmap=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);pdfBitmap.eraseColor(Color.WHITE);value.render(pdfBitmap,null,null,PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        ImageView view=new ImageView(this);view.setImageBitmap(pdfBitmap);view.setAdjustViewBounds(true);view.setContentDescription("Halaman "+(index+1)+" dokumen PDF "+data.optString("fileName"));add(view,16);
      }catch(Exception ex){add(text("Dokumen belum dapat ditampilkan. "+safe(ex),14,false),18);}
      LinearLayout navigation=new LinearLayout(this);
      // Page buttons rebuild only the body instead of running render(), and recycle the previous
      // bitmap first.
      if(index>0)navigation.addView(button("Sebelumnya",false,()->{if(pdfBitmap!=null){pdfBitmap.recycle();pdfBitmap=null;}pdfPageIndex=index-1;body.removeAllViews();pdf(document,pdfPageIndex);}),new LinearLayout.LayoutParams(0,-2,1));
      if(index+1<data.optInt("pages"))navigation.addView(button("Berikutnya",true,()->{if(pdfBitmap!=null){pdfBitmap.recycle();pdfBitmap=null;}pdfPageIndex=index+1;body.removeAllViews();pdf(document,pdfPageIndex);}),new LinearLayout.LayoutParams(0,-2,1));
      add(navigation,14);
  }
  /**
   * Message text for an exception; a null or blank message becomes a generic prompt to check the
   * input.
   */
  private String safe(Exception exception){String message=exception.getMessage();return message==null||message.trim().isEmpty()?"Periksa kembali isian atau dokumen yang dipilih.":message;}
  /**
   * Saves state into a nested bundle that NativeScreenState.save stores. A pending site-clear
   * restart saves only the cleared site. Editors save the collected form, baselines and revisions,
   * and a quick popup or applied assistant form saves its marker. If storing fails, the quick
   * popup's saved operation is cleared and the user is told to save a draft.
   */
  @Override protected void onSaveInstanceState(Bundle outState){
    if(!clearedSiteForRestart.isBlank()){outState.putString("delta.clearedSite",clearedSiteForRestart);super.onSaveInstanceState(outState);return;}
    if(accountScreen!=null)accountScreen.saveState();outState.putString("delta.accountStorageScope",scopedStorageKey);
    Bundle ui=new Bundle();scrollPosition.save(ui);ui.putString("account_scope",scopedAccountId);for(NativeFeatureScreen feature:List.of(planningScreen,supplyScreen,fieldScreen,attendanceScreen,searchScreen,officeScreen,sitesScreen,dailyReportScreen,dailyBriefScreen))feature.saveState(ui);photoCapture.save(ui);locationCapture.save(ui);
    if(assistantDocumentScope!=null)ui.putString("assistant.documentPicker110",assistantDocumentScope.toString());String routeToSave="";assistantQuickSavedOperation="";
    if(assistantQuick!=null&&assistantFormScope!=null)try{JSONObject snapshot=assistantQuick.snapshot94();if(snapshot!=null){ui.putString("assistant.quick94",NativeSupply.obj("schema",1,"operationId",assistantFormOperation,"route",nav.current(),"scope",assistantFormScope,"ui",snapshot).toString());routeToSave=assistantFormOperation;}}catch(Exception ignored){message("Simpan isian barang sebelum meninggalkan halaman.");}
    ui.putString("draftMapId",draftMapId);ui.putString("draftMapName",draftMapName);ui.putString("draftMapPoints",draftMapPoints.toString());ui.putBoolean("drawingRoute",drawingRoute);ui.putString("mapPickerRoute",mapPickerRoute);ui.putString("mapPickerSite",mapPickerSite);ui.putString("mapPickerAccount",mapPickerAccount);ui.putString("mapPickerJob",mapPickerJob);
    if(assistantFormScope!=null&&!assistantFormAppliedRoute.isBlank())ui.putString("assistant.form84.marker",NativePlanning.obj("scope",assistantFormScope,"operationId",assistantFormOperation,"route",assistantFormAppliedRoute,"proof",assistantFormProof==null?org.json.JSONObject.NULL:assistantFormProof).toString());
    ui.putBoolean("workContextReady",workContextReady);ui.putString("department",department);ui.putString("jobDesk",jobDesk);ui.putString("site",site);ui.putBoolean("optionalExpanded",optionalExpanded);ui.putBoolean("entryFieldSelected",entryFieldSelected);ui.putBoolean("entryRoleSelected",entryRoleSelected);ui.putString("searchRoute",searchRoute);ui.putString("searchQuery",searchQuery);ui.putInt("recordFilter",recordFilter);
    ui.putString("pdfRecordId",pdfRecordId);ui.putInt("pdfPageIndex",pdfPageIndex);ui.putStringArrayList("routes",nav.snapshot());if(nav.current().startsWith("edit:")&&!fields.isEmpty()){ui.putString("form",collect().toString());ui.putString("initialForm",initialForm);ui.putString("reason",reasonValue());ui.putString("initialReason",initialReason);ui.putInt("editingRevision",editingRevision);ui.putInt("editingWorkingRevision",editingWorkingRevision);}
    try{NativeScreenState.save(this,ui,outState);assistantQuickSavedOperation=routeToSave;}catch(Exception exception){assistantQuickSavedOperation="";outState.putString("delta.screenState.error","not-ready");message("Isian belum dapat dilindungi saat layar dibuka ulang. Kembali ke aplikasi dan simpan sebagai draf.");}super.onSaveInstanceState(outState);}
  /**
   * Resuming under a different active account only renders and returns, so bindAccount handles the
   * switch. Otherwise the account screen, updates, office, field, attendance and tour reads and
   * receipt recovery resume, and the assistant re-attaches.
   */
  @Override protected void onResume(){super.onResume();activityResumed=true;if(videoBackdrop!=null)videoBackdrop.resume();if(accountScreen!=null){if(!NativeAccountStorage.activeAccountId(getApplicationContext()).equals(scopedAccountId)){render();return;}accountScreen.resume(featureHost);}if(updates!=null)updates.resume();officeScreen.resumeReads();fieldScreen.resumeWork();if(activeFeature==attendanceScreen)attendanceScreen.resumeReads();if(nav.current().equals("site-summary"))siteTour.resume();receiptRecovery.resume();if(assistant!=null)getWindow().getDecorView().post(assistant::attach);}
  /**
   * Pauses the backdrop, assistant, field work, tour, screen reads and receipt recovery, and turns
   * off receipt recovery admission before the activity pauses.
   */
  @Override protected void onPause(){if(videoBackdrop!=null)videoBackdrop.pause();if(assistant!=null)assistant.pause();fieldScreen.pauseWork();activityResumed=false;receiptRecoveryAllowed=false;receiptRecovery.pause();siteTour.pause();attendanceScreen.pauseReads();officeScreen.pauseReads();super.onPause();}

  /**
   * Closes every helper. A quick popup is detached instead of closed only when the activity is not
   * finishing and its operation was saved by onSaveInstanceState. The store is closed after field
   * tasks, receipt recovery and stock-card reads drain. While a PDF read or backup owns work this
   * step is skipped; the file jobs close the store from their finally blocks once the activity is
   * gone.
   */
  @Override protected void onDestroy(){if(assistantQuick!=null){if(isFinishing()||assistantQuickSavedOperation.isBlank()||!assistantFormOperation.equals(assistantQuickSavedOperation))assistantQuick.close();else assistantQuick.detach94();assistantQuick=null;}if(videoBackdrop!=null)videoBackdrop.close();if(assistantReviewDialog!=null){assistantReviewDialog.dismiss();assistantReviewDialog=null;}if(assistant!=null)assistant.close();if(workContextDialog!=null){AlertDialog dialog=workContextDialog;workContextDialog=null;dialog.dismiss();}receiptRecoveryAllowed=false;receiptRecovery.close();siteTour.close();if(updates!=null)updates.close();if(accountScreen!=null)accountScreen.close();siteSummaryPanel.close();for(NativeFeatureScreen feature:List.of(planningScreen,supplyScreen,fieldScreen,attendanceScreen,searchScreen,officeScreen,sitesScreen,backupScreen,referenceScreen,operationalScreen,resourceBookScreen,dailyReportScreen,dailyBriefScreen,projectScreen))feature.close();if(officeConnection!=null)officeConnection.close();locationCapture.close();fieldTasks.close();files.shutdown();if(pdfBitmap!=null){pdfBitmap.recycle();pdfBitmap=null;}if(!openingPdf&&!backupScreen.ownsWork()){NativeStore storeToClose=store;fieldTasks.afterDrain(()->receiptRecovery.afterDrain(()->NativeStockCards.afterReads(storeToClose::close)));}super.onDestroy();}
}
