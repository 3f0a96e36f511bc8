package id.co.cynolin.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {

    private NativeAccountScreen accountScreen;
    private NativeFeatureScreen activeFeature;
    private NativeAssistantController assistant;
    private JSONObject assistantFormRequest84;
    private JSONObject assistantFormScope84;
    private boolean assistantNativeSaveInFlight84;
    private boolean assistantSourceRegistration84;
    private NativeAssistantTaskScreen84 assistantTaskScreen84;
    private LinearLayout body;
    private EditText correctionReason;
    private NativeModules.Module editingModule;
    private int editingRevision;
    private boolean editingSaved;
    private int editingWorkingRevision;
    private boolean entryFieldSelected;
    private boolean entryRoleSelected;
    private Runnable featureAction;

    private long fieldRenderSerial;

    private TextView formError;
    private NativeLocationCapture locationCapture;
    private NativeMapView mapView;
    private NativeOffice officeConnection;
    private volatile boolean openingPdf;
    private boolean optionalExpanded;
    private JSONObject parkedForm;
    private String parkedInitial;
    private String parkedInitialReason;
    private String parkedReason;
    private Bitmap pdfBitmap;
    private int pdfPageIndex;
    private JSONObject pendingFuelChoice;
    private JSONObject pendingStockChoice;
    private JSONObject pendingUnitChoice;
    private volatile boolean receiptRecoveryAllowed;
    private LinearLayout root;
    private TextView routeStatus;
    private volatile boolean saving;
    private NativeStore store;
    private boolean workContextReady;
    private String draftMapName = "";
    private JSONArray draftMapPoints = new JSONArray();

    private final NativeRules.Navigation nav = new NativeRules.Navigation("work:fields");

    private final NativeWorkPicker workPicker = new NativeWorkPicker();

    private final NativeSiteTourScreen siteTour = new NativeSiteTourScreen();
    private final NativeFieldTasks fieldTasks = new NativeFieldTasks(files);

    private final NativeScrollPosition scrollPosition = new NativeScrollPosition();

    private String scopedAccountId = "";
    private String scopedStorageKey = "";
    private String assistantFormAppliedRoute84 = "";
    private final NativeFieldScreen fieldScreen = new NativeFieldScreen();
    private final NativeBackupScreen backupScreen = new NativeBackupScreen();
    private String featureActionLabel = "";
    private String department = "infrastructure";
    private String jobDesk = "";

    private String site = "SAA";

    private String editingId = "";
    private String editingKind = "";
    private String initialForm = "";
    private final LinkedHashMap<String, View> fields = new LinkedHashMap<>();
    private int restoredEditingRevision = -1;
    private int restoredWorkingRevision = -1;
    private String initialReason = "";
    private JSONObject hiddenValues = new JSONObject();
    private String pdfRecordId = "";

    /**
     * The assistant bridge may swap the route, and the result is access-checked before guard can
     * prompt.
     */
    private void go(String route) {
        String actual = NativeAssistantFormBridge84.selectionRoute(
                featureHost, assistantFormRequest84, route);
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
     * Marks the work context, field and role as chosen, so route normalisation in render does not
     * send the user back to the pickers.
     */
    private void enterAssistantWork96(JSONObject source) throws Exception {
        NativeAssistantAgentTools.requireScope(featureHost, source);
        if (accountScreen == null || !accountScreen.permitsWork()) {
            throw new IllegalStateException("Masuk dengan akun yang sudah disetujui untuk "
                    + "membuka pekerjaan.");
        }
        workContextReady = true;
        entryFieldSelected = true;
        entryRoleSelected = true;
    }

    private void openAssistantRoute96(String destination) {
        // Account pages, the field picker and the site summary are opened without entering a work
        // context. Every other destination requires an approved account.
        if (destination != null && (destination.startsWith("account:")
                || java.util.Set.of("work:fields", "site-summary").contains(destination))) {
            go(destination);
            return;
        }
        try {
            // The scope is captured before guard, which can delay the action behind a dialog.
            // enterAssistantWork96 then checks against the state from when the request was made.
            JSONObject scope = NativeAssistantAgentTools.captureScope(featureHost);
            String actual = NativeAssistantFormBridge84.selectionRoute(
                    featureHost, assistantFormRequest84, destination);
            if (!allowedRoute(actual)) return;
            guard(() -> {
                try {
                    enterAssistantWork96(scope);
                    hideKeyboard();
                    parkedForm = null;
                    optionalExpanded = false;
                    nav.push(actual);
                    render();
                } catch (Exception error) { message(safe(error)); }
            });
        } catch (Exception error) { message(safe(error)); }
    }

    private void createFuelStock() {
        if (!allowedRoute("edit:stock")) return;
        // These values are captured before guard, which may defer the dialog behind its own
        // confirmation. The choice callback compares against this snapshot.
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
                            // The dialog can be answered after the account, site, job desk, route
                            // or service origin has changed. Every value captured when it opened
                            // is compared again here, and access is rechecked, so a stale choice
                            // never opens a stock form.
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
                            // This array must list the same labels, in the same order, as
                            // setItems, because position indexes into it.
                            beginStockPreset(new String[]{"Solar / diesel", "Bensin", "Lainnya"}[position],
                                    "BBM", "liter");
                        } catch (Exception error) { message(safe(error)); }
                    })
                    .setNegativeButton("Batal", null);
            dialog.show();
        });
    }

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

    private void beginStockPreset(String name, String category, String unit) {
        // This also runs from dialog callbacks, so the active account and the stock permission are
        // rechecked at the moment of use. A failure throws, and callers turn it into a message.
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

    private void back() {
        guard(() -> {
            hideKeyboard();
            parkedForm = null;
            String current = nav.current();
            // The assistant form is dropped on back unless a native save or source registration is
            // still using it.
            if (!assistantNativeSaveInFlight84 && !assistantSourceRegistration84
                    && (assistantFormRequest84 != null
                    || current.equals(assistantFormAppliedRoute84))) clearAssistantForm84();
            // The entry pages step back home to roles to fields. Other routes pop history, and the
            // activity finishes when there is nothing left to pop.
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
        // The assistant gets first claim on back.
        if (assistant != null && assistant.onBack()) return;
        back();
    }

    @Override public void onContentChanged() {
        super.onContentChanged();
        // Attaching is posted so it happens after the new content is laid out. The activity may be
        // gone by then.
        if (assistant != null) getWindow().getDecorView().post(() -> {
            if (alive() && assistant != null) assistant.attach();
        });
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        locationCapture.permissions(code);
    }

    private void showSelectedWork90(String selectedSite, String selectedJob) {
        site = selectedSite;
        jobDesk = selectedJob;
        workContextReady = true;
        entryFieldSelected = true;
        entryRoleSelected = true;
        // Only warehouse and delivery job desks belong to logistics; all others are
        // infrastructure.
        department = Set.of("warehouse", "delivery").contains(jobDesk)
                ? "logistics" : "infrastructure";
        hideKeyboard();
        parkedForm = null;
        pendingUnitChoice = null;
        pendingFuelChoice = null;
        pendingStockChoice = null;
        optionalExpanded = false;
        // A map draft belongs to the previous work context, so it is dropped.
        clearMapDraft();
        nav.section("home");
        render();
    }

    /**
     * Checks run in this order: PDF or map loading, backup and saving block outright; the active
     * feature may take over leaving; then unsaved map drafts and edited forms ask before action
     * runs.
     */
    private void guard(Runnable action) {
        if (openingPdf) {
            message("Tunggu peta atau dokumen selesai dibaca sebelum berpindah halaman.");
            return;
        }
        if (backupScreen.busy()) { message("Tunggu proses cadangan selesai."); return; }
        if (saving) { message("Tunggu penyimpanan selesai."); return; }
        NativeFeatureScreen currentFeature = activeFeature;
        // A true result means the feature has taken charge of action, so it is not run here.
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
        // A form counts as changed when its collected JSON text or its reason differs from the
        // snapshot taken when the editor was built.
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
                            // A stored working copy is discarded only for an already saved record
                            // that has a working revision above zero.
                            if (editingSaved && editingWorkingRevision > 0)
                                store.discardWorkingCopy(editingId, editingRevision, editingWorkingRevision);
                            action.run();
                        } catch (Exception error) { message(safe(error)); }
                    }).setNeutralButton("Lanjut isi", null).show();
        } else action.run();
    }

    private void render() {
        scrollPosition.beforeRender();
        // Every render bumps this serial. Callbacks posted below compare it with the value taken
        // at the end of their pass and do nothing once a newer render has started.
        fieldRenderSerial++;
        // While field tasks run, only a waiting screen is shown and the rest of render is skipped.
        // Back is offered only when work is not still being prepared.
        if (fieldTasks.busy()) {
            LinearLayout waiting = column();
            waiting.setPadding(dp(24), dp(40), dp(24), dp(24));
            waiting.setBackground(NativeUiTheme.backdrop(this));
            boolean starting = fieldScreen.preparingWork();
            waiting.addView(text(starting ? "Menyiapkan laporan…"
                    : "Menyelesaikan pemeriksaan…", 20, true));
            waiting.addView(text("Catatan dan foto tetap disimpan. Tunggu sebentar.",
                    16, false));
            if (!starting) waiting.addView(button("Kembali", false, this::back));
            setContentView(waiting);
            return;
        }
        siteTour.pause();
        if (accountScreen != null) accountScreen.observeDenied(officeConnection);
        // When the account cannot be bound, rendering stops and receipt recovery is paused and
        // disallowed.
        if (accountScreen != null && !bindAccount()) {
            receiptRecoveryAllowed = false;
            receiptRecovery.pause();
            return;
        }
        featureActionLabel = "";
        featureAction = null;
        // The previous page bitmap is recycled before the state reset, since no view shows it
        // after this render.
        if (pdfBitmap != null) { pdfBitmap.recycle(); pdfBitmap = null; }
        mapView = null;
        routeStatus = null;
        // Editor state is cleared on every render; the editor sets it again when an edit route is
        // drawn.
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
        // Bottom padding uses the larger of the system bar inset and the keyboard inset, so input
        // stays above the keyboard.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            Insets safe = insets.getInsets(WindowInsets.Type.systemBars()
                    | WindowInsets.Type.displayCutout());
            Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
            root.setPadding(safe.left, safe.top, safe.right, Math.max(safe.bottom,
                    keyboard.bottom));
            return insets;
        });
        // The route is first normalised for sign-in, permission and the entry choices. Any page
        // beyond the pickers, summary and account pages must also pass the job access check.
        String current = NativeWorkEntry.route(nav.current(), accountScreen.signedIn(),
                accountScreen.permitsWork(), entryFieldSelected, entryRoleSelected);
        if (!current.equals(nav.current())) nav.section(current);
        if (!current.equals("site-summary") && !current.equals("work:fields")
                && !current.startsWith("account:")
                && !NativeJobAccess.workRoute(jobDesk, accountScreen.jobDesk(),
                accountScreen.isManager(), current, store, site)) {
            nav.section(entryRoleSelected ? "home" : "work:roles");
            current = nav.current();
        }
        // A task route without its screen falls back to home.
        if (current.equals("assistant:task") && assistantTaskScreen84 == null) {
            nav.section("home");
            current = "home";
        }
        // A blank or inactive site is replaced by the first listed site, or "" when none exist,
        // and the choice is persisted.
        if (current.equals("home") && (site.isBlank()
                || NativeSites.row(store, site) != null && !NativeSites.active(store, site))) {
            java.util.List<String> sites = NativeSites.keys(store, false);
            site = sites.isEmpty() ? "" : sites.get(0);
            getPreferences(MODE_PRIVATE).edit().putString("site", site).apply();
        }
        NativeFeatureScreen nextFeature = feature(current);
        if (activeFeature == fieldScreen && nextFeature != fieldScreen) fieldScreen.hideWork();
        activeFeature = nextFeature;
        receiptRecovery.update();
        getWindow().setStatusBarColor(-15918038);
        getWindow().setNavigationBarColor(-15918038);
        android.view.WindowInsetsController controller =
                getWindow().getInsetsController();
        // Clearing both light-appearance flags draws system bar icons in their light form over the
        // bar colour set above.
        if (controller != null) controller.setSystemBarsAppearance(0,
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                        | android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        header(current);
        // The scroll key joins account storage, service origin, site, department, job desk and
        // route. Scroll positions are therefore never shared between these contexts.
        String scrollKeyValue = String.join("\n", scopedStorageKey,
                NativeAccountStorage.serviceOrigin(store.context()), site, department, jobDesk, current);
        NativeScrollPosition.Page page = scrollPosition.open(this, scrollKeyValue);
        // A height of 0 with weight 1 lets the page fill the space left under the header.
        root.addView(page, new LinearLayout.LayoutParams(-1, 0, 1));
        body = column();
        // Stops saved child state from being restored into the freshly built body.
        body.setSaveFromParentEnabled(false);
        // Home, workspace and note editors get 16 side padding, other pages 20. The top padding is
        // 12 on home and workspace, otherwise 16.
        body.setPadding(dp(current.equals("home") || current.equals("workspace")
                        || current.startsWith("edit:note") ? 16 : 20),
                dp(current.equals("home") || current.equals("workspace") ? 12 : 16),
                dp(current.equals("home") || current.equals("workspace")
                        || current.startsWith("edit:note") ? 16 : 20), dp(28));
        page.addView(body);
        try {
            if (current.equals(assistantFormAppliedRoute84) && assistantFormScope84 != null) {
                new NativeFeatureUi(featureHost, body).note("Dibantu Delta AI · Lengkapi bagian "
                        + "yang masih kosong, lalu periksa isian sebelum menyimpan.");
            }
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
                // The page index resets only when a different record is opened, so re-rendering
                // the same PDF keeps its page.
                String nextPdfRecord = current.substring(4);
                if (!nextPdfRecord.equals(pdfRecordId)) {
                    pdfRecordId = nextPdfRecord;
                    pdfPageIndex = 0;
                }
                pdf(pdfRecordId, pdfPageIndex);
            }
        } catch (Exception error) {
            heading("Halaman belum dapat dibuka", safe(error));
        }
        try {
            // When an assistant form was applied, rendering starts over so the filled values are
            // drawn, and this pass stops.
            if (applyAssistantForm84(current)) {
                render();
                return;
            }
        } catch (Exception error) {
            // A failed request is dropped so the next render does not retry it.
            assistantFormRequest84 = null;
            message(safe(error));
        }
        if (featureAction != null) {
            LinearLayout action = column();
            action.setPadding(dp(16), dp(10), dp(16), dp(8));
            NativeUiTheme.styleChrome(action, 24);
            // Kept in a local variable because the next render resets featureAction before the
            // button is pressed.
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
        // && binds tighter than ||, so the site summary gets tabs only with work permission. Home,
        // records and workspace always get them.
        if (java.util.Set.of("home", "records", "workspace").contains(current)
                || current.equals("site-summary") && accountScreen.permitsWork()) tabs(current);
        long renderRevision = fieldRenderSerial;
        scrollPosition.ready(page, body, () -> alive() && renderRevision == fieldRenderSerial);
        if (assistant != null) getWindow().getDecorView().post(() -> {
            if (alive() && renderRevision == fieldRenderSerial && assistant != null) assistant.attach();
        });
    }
}
