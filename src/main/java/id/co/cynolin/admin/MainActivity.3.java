package id.co.cynolin.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final String KEY_STORAGE_SCOPE = "delta.accountStorageScope";
    private static final String KEY_CLEARED_SITE = "delta.clearedSite";


    private NativeStore store;
    private NativeOffice officeConnection;
    private NativeStore officeStore;

    private final NativeRules.Navigation nav = new NativeRules.Navigation(
            "work:fields");
    private final NativeFieldTasks fieldTasks = new NativeFieldTasks(files);
    private final NativeScrollPosition scrollPosition = new NativeScrollPosition();
    private String department = "infrastructure";
    private String jobDesk = "";
    private String scopedAccountId = "";
    private String scopedStorageKey = "";
    private Context accountScope;
    private NativeAccountScreen accountScreen;

    private volatile boolean activityResumed;
    private volatile boolean receiptRecoveryAllowed;
    private volatile boolean saving;
    private int editingRevision;
    private int editingWorkingRevision;

    private FrameLayout backdropStage88;
    private NativeVideoBackdrop88 videoBackdrop88;
    private View backdropPage88;

    private JSONObject assistantFormScope84;
    private String assistantFormOperation84 = "";
    private String assistantFormAppliedRoute84 = "";
    private JSONObject assistantFormProof84;
    private NativeAssistantController assistant;
    private JSONObject assistantDocumentScope110;

    private NativeAssistantTaskScreen84 assistantTaskScreen84;
    private boolean assistantFormRestored84;
    private NativeAssistantQuickItem90 assistantQuick90;
    private String assistantQuickSlot90 = "";

    private NativePhotoCapture photoCapture;
    private NativeLocationCapture locationCapture;

    private boolean workContextReady;
    private boolean optionalExpanded;
    private boolean entryFieldSelected;
    private boolean entryRoleSelected;
    private String site = "SAA";

    private JSONObject parkedForm;
    private String parkedInitial;
    private String parkedReason;
    private String parkedInitialReason;
    private String initialForm = "";
    private String initialReason = "";
    private int restoredEditingRevision = -1;
    private int restoredWorkingRevision = -1;

    private boolean drawingRoute;
    private String draftMapId = "";
    private String draftMapName = "";
    private JSONArray draftMapPoints = new JSONArray();

    private String mapPickerRoute = "";
    private String mapPickerSite = "";
    private String mapPickerAccount = "";
    private String mapPickerJob = "";
    private String searchRoute = "";
    private String searchQuery = "";

    private final NativePlanningScreen planningScreen = new NativePlanningScreen();
    private final NativeReferenceScreen referenceScreen = new NativeReferenceScreen();
    private final NativeOperationalScreen operationalScreen = new NativeOperationalScreen();
    private final NativeResourceBookScreen resourceBookScreen = new NativeResourceBookScreen();
    private final NativeDailyReportScreen dailyReportScreen = new NativeDailyReportScreen();
    private final NativeDailyBriefScreen dailyBriefScreen = new NativeDailyBriefScreen();
    private final NativeProjectScreen projectScreen = new NativeProjectScreen();
    private final NativeSupplyScreen supplyScreen = new NativeSupplyScreen();
    private final NativeFieldScreen fieldScreen = new NativeFieldScreen();
    private final NativeAttendanceScreen attendanceScreen = new NativeAttendanceScreen();
    private final NativeSearchScreen searchScreen = new NativeSearchScreen();
    private final NativeBackupScreen backupScreen = new NativeBackupScreen();
    private final NativeOfficeScreen officeScreen = new NativeOfficeScreen();
    private final NativeSitesScreen sitesScreen = new NativeSitesScreen();

    // Builds a recovery scope only while the activity is idle, signed in and bound to the active account.
    private NativeReceiptRecovery.Scope receiptRecoveryScope() {
        // The flag is recomputed on every call, so a true from an earlier call never carries over.
        // Backup, account and project routes, saving, PDF opening and busy tasks all block
        // recovery, and the scoped account must still be the active one.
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
            // A connection whose reference origin differs from the stored service origin is
            // refused. Clearing the flag here also makes receiptRecoveryCurrent fail for any scope
            // already handed out.
            if (!origin.equals(NativeAccountStorage.serviceOrigin(super.getApplicationContext()))) {
                receiptRecoveryAllowed = false;
                return null;
            }
            return new NativeReceiptRecovery.Scope(store, office, scopedAccountId, origin, site,
                    accountScreen.projectId());
        } catch (RuntimeException connectionFailure) {
            receiptRecoveryAllowed = false;
            return null;
        }
    }

    private boolean receiptRecoveryCurrent(NativeReceiptRecovery.Scope scope) {
        // Store and office are compared by identity, so a scope built before either was replaced
        // is rejected even if an equal object exists now. The flag also has to still be set, which
        // any failed build in receiptRecoveryScope has cleared.
        return receiptRecoveryAllowed && activityResumed && alive() && store == scope.store()
                && officeStore == scope.store() && officeConnection == scope.office()
                && scopedAccountId.equals(scope.accountId()) && site.equals(scope.site())
                && !saving && !openingPdf && !fieldTasks.busy()
                && !backupScreen.busy() && !backupScreen.ownsWork()
                && scope.accountId().equals(NativeAccountStorage.activeAccountId(super.getApplicationContext()))
                && scope.origin().equals(NativeAccountStorage.serviceOrigin(super.getApplicationContext()));
    }

    /**
     * Exact routes are tested before prefixes, and "reports:brief" matches both itself and its
     * "reports:brief:" children. Routes such as "edit:" or "home" return null and are handled by
     * the activity itself. The assistant and account screens may still be null.
     */
    private NativeFeatureScreen feature(String route) {
        if (route.equals("assistant:task")) return assistantTaskScreen84;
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

    @Override
    public void setContentView(View page) {
        // The stage and video are built once, and later calls only swap the page layer above the
        // video.
        if (backdropStage88 == null) {
            backdropStage88 = new FrameLayout(this);
            backdropStage88.setBackgroundColor(0xff0d1c2a);
            videoBackdrop88 = new NativeVideoBackdrop88(this, R.raw.dm_app_background88,
                    NativeUiTheme.backdrop(this));
            videoBackdrop88.setScrimColor(0x16071425);
            backdropStage88.addView(videoBackdrop88, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            super.setContentView(backdropStage88);
        }
        // Setting the same page again is a no-op and does not touch the video.
        if (backdropPage88 != page) {
            if (backdropPage88 != null) {
                backdropStage88.removeView(backdropPage88);
            }
            // addView rejects a view that already has a parent, so the page is detached from
            // wherever it was first.
            ViewParent currentParent = page.getParent();
            if (currentParent instanceof ViewGroup group) {
                group.removeView(page);
            }
            // A glass backdrop on the page would cover the video, so it is replaced by
            // transparency.
            if (page.getBackground() instanceof NativeGlassBackdrop) {
                page.setBackgroundColor(Color.TRANSPARENT);
            }
            backdropPage88 = page;
            backdropStage88.addView(page, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            // Playback restarts only while resumed, so a page set while paused never plays the
            // video.
            if (activityResumed) {
                videoBackdrop88.resume();
            }
        }
    }

    private int recordFilter;
    private String pdfRecordId = "";
    private int pdfPageIndex;
    private volatile boolean openingPdf;
    /**
     * Only routes that show documents, maps or backups re-render, and only while the activity is
     * alive.
     */
    private final Runnable documentsChanged = () -> {
        if (alive() && (Set.of("documents", "maps", "home", "site-summary").contains(nav.current())
                || nav.current().startsWith("planning:new:")
                || nav.current().startsWith("planning:edit:") || nav.current().startsWith("backup:"))) {
            render();
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Document events can trigger renders only between onStart and onStop.
        NativeDocumentEvents.add(documentsChanged);
    }

    @Override
    protected void onStop() {
        NativeDocumentEvents.remove(documentsChanged);
        super.onStop();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // A non-blank cleared site throws away all saved state. The site is then taken from this
        // value further down, and only if the account permits work.
        String clearedSite = bundle == null ? "" : bundle.getString(KEY_CLEARED_SITE, "");
        if (!clearedSite.isBlank()) {
            bundle = null;
        }
        // The QA origin is selected before the account id and storage key are read below.
        if (NativeQaBuild.current() && getIntent().hasExtra("qaOrigin")) {
            NativeAccountStorage.selectQaOrigin(super.getApplicationContext(),
                    getIntent().getStringExtra("qaOrigin"));
        }
        scopedAccountId = NativeAccountStorage.activeAccountId(super.getApplicationContext());
        scopedStorageKey = NativeAccountStorage.directoryKey(super.getApplicationContext(), scopedAccountId);
        // Once this is set, the file, cache, database and preference overrides below point at the
        // account's own storage. Lookups that need the unscoped context therefore call
        // super.getApplicationContext().
        accountScope = NativeAccountStorage.contextFor(super.getApplicationContext(), scopedAccountId);
        accountScreen = new NativeAccountScreen(super.getApplicationContext());
        // The scope key saved with the bundle must match the current account's directory key.
        // Otherwise everything restored would belong to a different storage scope.
        if (bundle != null && bundle.containsKey(KEY_STORAGE_SCOPE)
                && !scopedStorageKey.equals(bundle.getString(KEY_STORAGE_SCOPE))) {
            // Recreation cannot be allowed to bridge two storage scopes.
            bundle = null;
        }
        // The warning stays set unless restore finishes without throwing. Any failure also drops
        // the bundle, so the screen starts fresh instead of half-restored.
        String restoreWarning = "Isian layar sebelumnya belum dapat dipulihkan. Catatan dan draf yang sudah disimpan tetap dapat dibuka. Jangan menganggap isian tadi sudah menjadi catatan tersimpan.";
        try {
            if (clearedSite.isBlank()) {
                bundle = NativeScreenState.restore(this, bundle);
            }
            // A bundle saved for another account is discarded even when its storage key matched.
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
                // A marker that is not valid JSON clears every assistant form field rather than
                // keeping part of it.
                String marker = bundle.getString("assistant.form84.marker", "");
                if (!marker.isBlank()) {
                    JSONObject encoded = new JSONObject(marker);
                    assistantFormScope84 = encoded.optJSONObject("scope");
                    assistantFormOperation84 = encoded.optString("operationId");
                    assistantFormAppliedRoute84 = encoded.optString("route");
                    assistantFormProof84 = encoded.optJSONObject("proof");
                    assistantFormRestored84 = true;
                }
            } catch (Exception invalidMarker) { clearAssistantForm84(); }
        }
        // Restore calls receive the bundle even when it is null, meaning a fresh start.
        scrollPosition.restore(bundle);
        // The store is opened after accountScope is set, so it reads the account's data.
        store = new NativeStore(accountScope);
        // After a backup restore the activity is rebuilt from home so no screen keeps pre-restore
        // data.
        backupScreen.onRestored(() -> {
            nav.section("home");
            recreate();
        });
        try {
            // If committed site cleanup cannot finish, navigation is forced to project management
            // and this warning replaces the restore warning.
            NativeSiteDataLifecycle.recoverCommitted(store);
        } catch (Exception cleanupFailure) {
            nav.section("project:home");
            restoreWarning = "Pembersihan data lokasi belum selesai. Buka Kelola proyek dan periksa kembali sebelum melanjutkan pencatatan.";
        }
        assistant = new NativeAssistantController(assistantHost84());
        for (NativeFeatureScreen featureScreen : List.of(planningScreen, supplyScreen,
                fieldScreen, attendanceScreen, searchScreen, officeScreen, sitesScreen,
                dailyReportScreen, dailyBriefScreen)) {
            featureScreen.restoreState(bundle);
        }
        photoCapture = new NativePhotoCapture(this, new NativePhotoCapture.Receiver() {
            @Override public void receive(String route, String slot, JSONObject evidence) {
                // Quick item first, then assistant, then the screen. The target route must still
                // be current and the evidence site must equal the current site. Otherwise the
                // photo is deleted so no orphaned evidence remains.
                if (receiveAssistantQuickPhoto90(route, slot, evidence)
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
            @Override public void cancelled(String route, String slot) {
                // Cancellation reaches the quick item only for its own slot. Any other slot goes
                // to the assistant.
                if (assistantQuick90 != null && slot.equals(assistantQuickSlot90)) {
                    assistantQuick90.cameraCancelled();
                } else if (assistant != null) assistant.cameraCancelled(slot);
            }
            @Override public void message(String value) {
                NativeAssistantDiagnostics.record(featureHost, "NativePhotoCapture", "result", "camera");
                MainActivity.this.message(value);
            }
        });
        photoCapture.restore(bundle);
        assistantDocumentScope110 = null;
        if (bundle != null && !bundle.getString("assistant.documentPicker110", "").isBlank()) {
            try { assistantDocumentScope110 = new JSONObject(bundle.getString("assistant.documentPicker110")); }
            catch (Exception invalidScope) { assistantDocumentScope110 = null; }
        }
        locationCapture = new NativeLocationCapture(this, new NativeLocationCapture.Receiver() {
            @Override public void receive(String route, String slot, String capturedSite,
                    JSONObject point) {
                NativeFeatureScreen featureScreen = feature(route);
                // A changed site or route drops the point with a message. On an edit route the
                // current form is collected and parked with the fix, and revisions are
                // snapshotted, so the render below rebuilds the form with it.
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
        if (bundle != null) {
            workContextReady = bundle.getBoolean("workContextReady", false);
            // A restored department defaults to empty, while one read from preferences defaults to
            // "infrastructure".
            department = bundle.getString("department", "");
            site = bundle.getString("site", "SAA");
            optionalExpanded = bundle.getBoolean("optionalExpanded", false);
            nav.restore(bundle.getStringArrayList("routes"));
            // An unreadable saved form is ignored and nothing is parked.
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
            // A stored department is used only if Department.find recognizes it.
            if (Department.find(storedDepartment) != null) department = storedDepartment;
            jobDesk = preferences.getString("jobDesk", "");
        }
        getWindow().setDecorFitsSystemWindows(false);
        // The back callback is registered only on API 33 and later, where OnBackInvokedDispatcher
        // exists.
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
        // On a fresh start the entry flag comes from the launch intent. On restore it falls back
        // to workContextReady.
        entryFieldSelected = bundle == null
                ? getIntent().getBooleanExtra("dm69.infrastructure", false)
                : bundle.getBoolean("entryFieldSelected",
                workContextReady);
        // The role step is never preselected on a fresh start.
        entryRoleSelected = bundle != null && bundle.getBoolean("entryRoleSelected",
                workContextReady);
        // A fresh start with the field already chosen skips ahead: to roles if the account permits
        // work, else to the profile.
        if (bundle == null && entryFieldSelected) {
            nav.section(accountScreen.permitsWork() ? "work:roles" : "account:profile");
        }
        // The cleared site overrides any restored site and marks both entry steps done. The route
        // depends on whether the job desk may edit account roles.
        if (!clearedSite.isBlank() && accountScreen.permitsWork()) {
            site = clearedSite;
            entryFieldSelected = true;
            entryRoleSelected = true;
            nav.section(NativeSummaryAccess.canEditAccountRole(accountScreen.jobDesk())
                    ? "site-overview" : "project:home");
        }
        render();
        if (bundle != null && bundle.containsKey("assistant.quick94")) {
            restoreAssistantQuick94(bundle.getString("assistant.quick94", ""));
        }
        if (!restoreWarning.isEmpty()) {
            new AlertDialog.Builder(this).setTitle("Periksa isian sebelumnya")
                    .setMessage(restoreWarning).setPositiveButton("Mengerti", null).show();
        }
    }

    private int dp(float v) {
        // Converts dp to pixels with rounding, e.g. 15dp at density 1.5 is 22.5, giving 23 px.
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    private boolean alive() {
        return !isFinishing() && !isDestroyed();
    }

    @Override
    public Context getApplicationContext() {
        // Before onCreate sets the account scope, these overrides fall back to the platform
        // defaults.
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
        // Returns "" when there is no account screen or no profile.
        JSONObject profile = accountScreen == null ? null : accountScreen.profile();
        return profile == null ? "" : profile.optString(key);
    }

    private boolean canManageProject() {
        // Managers qualify, and so do job desks that may edit account roles, but only if the
        // account permits work.
        return accountScreen != null && accountScreen.permitsWork()
                && (accountScreen.isManager()
                || NativeSummaryAccess.canEditAccountRole(accountScreen.jobDesk()));
    }

    /**
     * Checks run in order. work:fields and account routes need no work permission, and
     * site-summary needs only sign-in. Every other route needs permitsWork plus a job-desk check,
     * and a job-desk denial also shows a message.
     */
    private boolean allowedRoute(String route) {
        if (!alive() || route == null || route.isBlank()) return false;
        if (route.equals("work:fields")) return true;
        if (route.startsWith("account:")) return true;
        if (route.equals("site-summary")) {
            return accountScreen != null && accountScreen.signedIn();
        }
        if (route.equals("assistant:task")) {
            return assistantTaskScreen84 != null && accountScreen != null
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

}
