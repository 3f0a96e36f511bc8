package id.co.cynolin.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;

// This file shows part of the MainActivity class: its fields, the feature host that
// connects the screens to the activity, and the receipt recovery wiring. The rest of
// the class is in other parts. Members used here but declared elsewhere:
//   private final ExecutorService files
//   private NativeReceiptRecovery.Scope receiptRecoveryScope()
//   private boolean receiptRecoveryCurrent(NativeReceiptRecovery.Scope scope)
//   private boolean alive()
//   private boolean assignedWorkSite()
//   private void message(String text)
//   private void hideKeyboard()
//   private void clearAssistantForm84()
//   private boolean showAssistantQuick90(String item)
//   private boolean openAssistantForm84(JSONObject request)
//   private boolean openAssistantAttendance84(boolean attendance)
//   private void notifyAssistantNative87(String previousRoute, String route, JSONObject proof)
//   private boolean mayWriteAssistantForm84()
//   private boolean mayReplaceAssistantSavedValue89(String operation, String route, String key)
//   private void reviewAssistantForm84(String label, Runnable runnable)
//   private void go(String route)
//   private void enterAssistantWork96(JSONObject args) throws Exception
//   private void openAssistantRoute96(String route)
//   private void createFuelStock()
//   private void createSparepart()
//   private void showSelectedWork90(String site, String jobDesk)
//   private void guard(Runnable runnable)
//   private void render()
//   private void chooseWorkContext()
//   private JSONObject chosenStock(String stockId)
//   private void clearMapDraft()
//   private void chooseMapImport()
//   private String safe(Exception e)
public final class MainActivity extends Activity {
  private final NativeRules.Navigation nav = new NativeRules.Navigation("work:fields");
  private NativeStore store; private NativeFeatureScreen activeFeature; private NativeOffice officeConnection; private NativeStore officeStore; private NativeAccountScreen accountScreen; private NativeLocationCapture locationCapture; private NativePhotoCapture photoCapture; private String scopedAccountId = ""; private long fieldRenderSerial; private final NativeFieldTasks fieldTasks = new NativeFieldTasks(files); private final NativeAssistantSourceSurface87 assistantSources87 = new NativeAssistantSourceSurface87(); private String assistantFormOperation84 = "", assistantFormAppliedRoute84 = ""; private JSONObject assistantFormRequest84, assistantFormScope84; private AlertDialog assistantReviewDialog84; private AlertDialog workContextDialog; private Runnable featureAction;
  /**
   * receiptRecoveryAllowed is volatile so writes made here are visible to other threads that read
   * it.
   */
  private NativeAssistantController assistant; private NativeAssistantTaskScreen84 assistantTaskScreen84; private volatile boolean receiptRecoveryAllowed; private final NativeReceiptRecovery receiptRecovery = new NativeReceiptRecovery(new NativeReceiptRecovery.Host() {
    @Override public NativeReceiptRecovery.Scope scope() { return receiptRecoveryScope(); }
    @Override public boolean current(NativeReceiptRecovery.Scope scope) { return receiptRecoveryCurrent(scope); }
    // When account authority is denied, writes are revoked and recovery is disabled. The
    // completion step below is then skipped.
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
  private boolean optionalExpanded; private volatile boolean openingPdf; private JSONObject parkedForm; private JSONObject pendingFuelChoice, pendingStockChoice, pendingUnitChoice; private String featureActionLabel = "", department = "infrastructure", jobDesk = "", site = "SAA", editingId = "", editingKind = "", initialForm = "", lastSavedId = "";
  private final LinkedHashMap<String, View> fields = new LinkedHashMap<>();
  private int restoredEditingRevision = -1, restoredWorkingRevision = -1; private String initialReason = "", mapPickerRoute = "", mapPickerSite = "", mapPickerAccount = "", mapPickerJob = "", editingDepartment = "", editingSite = "", editingWorkJob = "", editingAccount = ""; private JSONObject hiddenValues = new JSONObject(); private String searchRoute = "", searchQuery = ""; private String pdfRecordId = "";
  // Redraws the screens that list documents or maps when the stored documents change.
  private final Runnable documentsChanged = () -> { if (alive() && (Set.of("documents", "maps", "home", "site-summary").contains(nav.current()) || nav.current().startsWith("planning:new:") || nav.current().startsWith("planning:edit:") || nav.current().startsWith("backup:"))) render(); };
  private String clearedSiteForRestart = ""; private final NativeSupplyScreen supplyScreen = new NativeSupplyScreen(); private final NativeOfficeScreen officeScreen = new NativeOfficeScreen();
  /**
   * When accountScreen is null, the account getters return "" and the permission checks return
   * false. office() goes through connection().
   */
  private final NativeFeatureHost featureHost = new NativeFeatureHost() { @Override public Activity activity() { return MainActivity.this; } @Override public NativeStore store() { return store; } @Override public NativeOffice office() { return connection(); } @Override public String site() { return site; } @Override public boolean assignedWorkSite() { return MainActivity.this.assignedWorkSite(); } @Override public String department() { return department; } @Override public String jobDesk() { return MainActivity.this.jobDesk; } @Override public String authorizationJobDesk() { return accountScreen == null ? "" : accountScreen.jobDesk(); } @Override public boolean manager() { return accountScreen != null && accountScreen.isManager(); } @Override public boolean canChooseWorkContext() { return accountScreen != null && accountScreen.permitsWork(); } @Override public void chooseWorkContext() { MainActivity.this.chooseWorkContext(); } @Override public String accountId() { return accountScreen == null ? "" : accountScreen.accountId(); } @Override public String workerId() { return accountScreen == null ? "" : accountScreen.workerId(); } @Override public String assignmentId() { return accountScreen == null ? "" : accountScreen.assignmentId(); } @Override public String projectId() { return accountScreen == null ? "" : accountScreen.projectId(); } @Override public String workerCode() { return accountScreen == null ? "" : accountScreen.workerCode(); } @Override public String person() { return accountScreen == null ? "" : accountScreen.person(); } @Override public void requestLocation(String action) { locationCapture.request(nav.current(), action, site); }
 // Assistant photo and selfie actions always return to "assistant:task", whatever screen is
 // current. The profile photo is labelled "PROFIL AKUN" in place of the site.
 @Override public void requestPhoto(String action) { if (action.startsWith("agent:photo:")) photoCapture.request("assistant:task", action, site); else if (action.startsWith("attendance:selfie:assistant:")) photoCapture.camera("assistant:task", action, site); else if (action.equals("account:profile")) photoCapture.camera(nav.current(), action, "PROFIL AKUN"); else photoCapture.request(nav.current(), action, site); } @Override public void open(String route) { MainActivity.this.go(route); }
 @Override public void assistantOpenRoute96(String route) { openAssistantRoute96(route); }
 @Override public boolean assistantForm84(JSONObject request) { return openAssistantForm84(request); }
 @Override public boolean assistantAttendance84(boolean checkIn) { return openAssistantAttendance84(checkIn); }
 // Ready only after the form was applied to exactly this route for this operation, with a captured
 // scope.
 @Override public boolean assistantFormReady84(String operation, String route) { return operation.equals(assistantFormOperation84) && route.equals(assistantFormAppliedRoute84) && assistantFormScope84 != null; }
 // True only for a fuel issue: either tool inventory.fuel_issue, or record.create with kind
 // "movement" and movementKind "issue". When there is no "body", args is used in its place. The
 // current route must be pick-fuel:<stockId>, and that id must match pendingStockChoice. The stock
 // must be saved, fuel, and on the current site. Any exception, including a failed scope check,
 // gives false.
 @Override public boolean assistantSourcePage84(String operation, String route) { try { if (assistantFormRequest84 == null || !operation.equals(assistantFormOperation84) || !operation.equals(assistantFormRequest84.optString("operationId")) || !nav.current().equals(route) || !route.startsWith("pick-fuel:") || pendingStockChoice == null) return false; NativeAssistantAgentTools.requireScope(featureHost, assistantFormScope84); JSONObject args = assistantFormRequest84.optJSONObject("args"); JSONObject body = args == null ? null : args.optJSONObject("body"); if (body == null) body = args; String tool = assistantFormRequest84.optString("tool"), movement = tool.equals("inventory.fuel_issue") ? "issue" : body == null ? "" : body.optString("movementKind"); if (!Set.of("record.create", "inventory.fuel_issue").contains(tool) || !movement.equals("issue") || tool.equals("record.create") && !args.optString("kind").equals("movement")) return false; String stockId = route.substring("pick-fuel:".length()); if (!stockId.equals(pendingStockChoice.optString("id"))) return false; JSONObject stock = chosenStock(stockId); return stock != null && stock.optString("site").equals(site) && stock.optString("status").equals("saved") && NativeStock.fuel(stock); } catch (Exception e) { return false; } }
 // The scope is captured now and the driver is checked again inside guard, since it may stop
 // before the posted work runs. True means the work was posted.
 @Override public boolean assistantTask84(NativeAssistantTaskScreen84.Driver driver) { if (driver == null || !driver.active()) return false; try { final JSONObject scope = NativeAssistantAgentTools.captureScope(featureHost); guard(() -> { try { if (!driver.active()) return; enterAssistantWork96(scope); clearAssistantForm84(); assistantTaskScreen84 = new NativeAssistantTaskScreen84(driver); hideKeyboard(); parkedForm = null; nav.push("assistant:task"); render(); } catch (Exception e) { message(safe(e)); } }); return true; } catch (Exception e) { message(safe(e)); return false; } }
 @Override public void stopAssistant87() { if (assistant != null) assistant.stopSource87(); }
 // Before the form has been applied to a route, the request's entryRoute also counts as active.
 @Override public boolean assistantSourceActive87(String operation, String route) { try { if (assistantFormScope84 == null || !operation.equals(assistantFormOperation84) || !nav.current().equals(route)) return false; NativeAssistantAgentTools.requireScope(featureHost, assistantFormScope84); if (!route.equals(assistantFormAppliedRoute84)) return assistantFormRequest84 != null && route.equals(assistantFormRequest84.optString("entryRoute")); return true; } catch (Exception e) { return false; } }
 @Override public boolean assistantSourceDialog87(AlertDialog dialog, String context, boolean checksum) { return assistantSources87.register(featureHost, assistantFormOperation84, assistantFormScope84, nav.current(), dialog, context, checksum); }
 @Override public boolean assistantSourcePending87() { return assistantSources87.pending87(featureHost, assistantFormOperation84, nav.current()); }
 // Rows are marked only while the form is not yet applied, the current route is the request's
 // entryRoute, and the route belongs to the tool's family. Failures leave the row unmarked.
 @Override public void assistantSourceRecord87(View row, String key) { try { JSONObject request = assistantFormRequest84; if (request == null || !assistantFormAppliedRoute84.isBlank() || !nav.current().equals(request.optString("entryRoute"))) return; String route = nav.current(), tool = request.optString("tool"); JSONObject args = request.optJSONObject("args"); if ((Set.of("supply:requests", "supply:transfers", "supply:counts").contains(route) && tool.startsWith("supply.")) || tool.equals("field.edit") && args != null && route.equals("field:" + args.optString("kind")) || Set.of("planning.edit", "planning.finalize").contains(tool) && route.startsWith("planning:list:") || tool.equals("record.edit") && args != null && route.equals("list:" + args.optString("kind"))) NativeAssistantSourceSurface87.markRecord(row, featureHost, assistantFormOperation84, route, assistantFormScope84, key); } catch (Exception ignored) {}
 }
 // The assistant may act only with no review dialog open and no work-context dialog showing. In
 // addition, either its source surface or this window must hold focus.
 @Override public boolean assistantCanControl84() { return alive() && assistantReviewDialog84 == null && (workContextDialog == null || !workContextDialog.isShowing()) && (assistantSources87.focused(featureHost, assistantFormOperation84, nav.current()) || getWindow().getDecorView().hasWindowFocus()); }
 @Override public boolean assistantQuickItem90(String label) { return showAssistantQuick90(label); }
 @Override public boolean assistantCanReplaceSavedValue89(String operation, String route, String key) { return mayReplaceAssistantSavedValue89(operation, route, key); }
 // Routes other than transfer-edit and request-do have no readiness condition and give "". For
 // those two, any scope, route or account mismatch gives the fixed message. The scoped account
 // must equal both the account screen's and the stored active account. Any exception also gives
 // the fixed message.
 @Override public String assistantFormReadiness89(String operation, String route) { try { if (route == null || !(route.startsWith("supply:transfer-edit:") || route.startsWith("supply:request-do:"))) return ""; if (!alive() || store == null || accountScreen == null || activeFeature != supplyScreen || assistantFormScope84 == null || operation == null || operation.isBlank() || !operation.equals(assistantFormOperation84) || !route.equals(nav.current()) || !route.equals(assistantFormAppliedRoute84) || !scopedAccountId.equals(accountScreen.accountId()) || !scopedAccountId.equals(NativeAccountStorage.activeAccountId(store.context()))) return "Halaman tugas berubah. Buka kembali DO yang sedang dikerjakan."; NativeAssistantAgentTools.requireScope(featureHost, assistantFormScope84); NativeAssistantAgentTools.requireRoute(featureHost, route, false); return supplyScreen.assistantFormReadiness89(operation, route); } catch (Exception e) { return "Halaman tugas berubah. Buka kembali DO yang sedang dikerjakan."; } }
 @Override public void assistantReview84(String actionLabel, Runnable review) { reviewAssistantForm84(actionLabel, review); }
 @Override public boolean assistantMayWrite84() { return mayWriteAssistantForm84(); }
 // The stored selection must still match site and job, otherwise guard reports the change instead
 // of showing stale work.
 @Override public void applySelectedWorkContext(String site, String job) { MainActivity.this.guard(() -> { JSONObject scope = NativeWorkContext.snapshot(store); if (!scope.optString("site").equals(site) || !scope.optString("jobDesk").equals(job)) throw new IllegalStateException("Pilihan lokasi dan tugas berubah. Buka pilihan yang aktif."); showSelectedWork90(site, job); }); }
 // Same as the four-argument form, with a scope check that always passes.
 @Override public boolean assistantWorkContext90(String site, String job, Runnable continuation) { return assistantWorkContext90(site, job, () -> true, continuation); }
 // The store, assistant scope, selection hash and render serial are captured before posting.
 // Inside guard, each is checked again, so a change in between only shows a message. An inactive
 // site or a role that is not allowed returns false at once. True means the work was posted, not
 // that it finished.
 @Override public boolean assistantWorkContext90(String site, String job, BooleanSupplier scopeStillValid, Runnable continuation) { if (!alive() || accountScreen == null || !accountScreen.permitsWork() || continuation == null) return false; try { NativeStore owner = store; final JSONObject assistantScope = NativeAssistantAgentTools.captureScope(featureHost); final String admittedSelection = NativeWorkContext.selectionHash(store); final long serial = fieldRenderSerial; if (!NativeSites.active(owner, site) || !NativeWorkContext.roleAllowed(job, authorizationJobDesk(), manager())) return false; guard(() -> { try { if (!scopeStillValid.getAsBoolean() || !alive() || store != owner || accountScreen == null || !accountScreen.permitsWork() || fieldRenderSerial != serial || !admittedSelection.equals(NativeWorkContext.selectionHash(store))) throw new IllegalStateException("Pilihan pekerjaan berubah. Sebutkan kembali pekerjaanmu."); NativeAssistantAgentTools.requireScope(featureHost, assistantScope); NativeWorkContext.select(store, site, job, authorizationJobDesk(), manager()); clearAssistantForm84(); showSelectedWork90(site, job); continuation.run(); } catch (Exception e) { message(safe(e)); } }); return true; } catch (Exception e) { message(safe(e)); return false; } }
 // Throws unless the cleared site is the current one. Receipt recovery is stopped before the
 // restart. If the account's desk role may be edited, the work context is reselected with that
 // desk. Pending choices and the map draft are dropped. clearedSiteForRestart is set before
 // recreate(), which also blocks the render in runFieldWork's UI callback.
 @Override public void siteDataCleared(String clearedSite) { if (!site.equals(clearedSite)) throw new IllegalStateException("Lokasi berubah. Buka kembali ringkasan lokasi yang dibersihkan."); receiptRecoveryAllowed = false; receiptRecovery.pause(); String deskChoice = accountScreen.jobDesk(); if (NativeSummaryAccess.canEditAccountRole(deskChoice)) { NativeWorkContext.select(store, clearedSite, deskChoice, deskChoice, accountScreen.isManager()); jobDesk = deskChoice; } clearedSiteForRestart = clearedSite; parkedForm = null; pendingUnitChoice = pendingFuelChoice = pendingStockChoice = null; clearMapDraft(); recreate(); } @Override public void requestMapImport() { chooseMapImport(); } @Override public boolean mapImporting() { return openingPdf; }
 // Pauses receipt recovery before field work starts. The worker waits for a countdown posted to
 // the main looper, so it runs only after the main thread has handled the messages queued ahead of
 // this call. If that takes more than 5 seconds, the worker returns without running. On interrupt,
 // the flag is restored. The UI callback renders again only when the activity is alive, no
 // cleared-site restart is pending, and fieldRenderSerial did not change while ui ran.
 @Override public boolean runFieldWork(Runnable worker, Runnable ui) { receiptRecoveryAllowed = false; receiptRecovery.pause(); CountDownLatch attached = new CountDownLatch(1); new Handler(Looper.getMainLooper()).post(() -> attached.countDown()); return fieldTasks.submit(() -> { try { if (!attached.await(5, TimeUnit.SECONDS)) return; worker.run(); } catch (InterruptedException problem) { Thread.currentThread().interrupt(); } }, () -> runOnUiThread(() -> { long screen = fieldRenderSerial; ui.run(); if (alive() && clearedSiteForRestart.isBlank() && screen == fieldRenderSerial) render(); })); } @Override public void message(String text) { MainActivity.this.message(text); } @Override public void refresh() { render(); } @Override public void complete(String action) { MainActivity.this.guard(() -> { String previousRoute = nav.current(); JSONObject proof84 = activeFeature == null ? null : activeFeature.assistantSaveProof87(); hideKeyboard(); parkedForm = null; optionalExpanded = false; nav.back(); nav.push(action); render(); notifyAssistantNative87(previousRoute, action, proof84); }); } @Override public void createFuelStock() { MainActivity.this.createFuelStock(); } @Override public boolean primaryAction(String label, Runnable action) { featureActionLabel = label; featureAction = () -> reviewAssistantForm84(label, action); return true; } @Override public void createSparepart() { MainActivity.this.createSparepart(); } };
  /**
   * One connection is kept per store. When the store is replaced, the old connection is closed
   * before a new one is made. Each new connection runs ensureCompanyOrigin.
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
}
