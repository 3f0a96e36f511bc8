/*
 * Declares the callbacks and context that an Activity gives native screens: the Activity itself,
 * the store, the user's department, job desk, site and person, plus navigation, refresh, messages
 * and photo and location requests. Only activity, store, department, jobDesk, site, person, open,
 * refresh, message, requestPhoto and requestLocation must be implemented. Every other member has a
 * default that either reports the feature as missing, routes to a fixed page, or returns false or
 * empty. That way a simple host works without the assistant features. Screens reach the host
 * through NativeFeatureUi, which sends save-labelled buttons through assistantReview and registers
 * clickable cards with assistantSourceRecord.
 */
package id.co.cynolin.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Services the hosting Activity supplies to native screens. */
interface NativeFeatureHost {
    Activity activity();
    NativeStore store();
    String department();
    String jobDesk();
    String site();
    String person();
    /**
     * Hosts that don't override this are treated as non-managers.
     */
    default boolean manager() { return false; }
    /**
     * Throws rather than returning null, so a screen that needs the office fails loudly on a host
     * that lacks it.
     */
    default NativeOffice office() {
        throw new IllegalStateException("Sambungan pengelola belum tersedia.");
    }

    /** Job desk used for access checks; defaults to the plain job desk.*/
    default String authorizationJobDesk() { return jobDesk(); }
    /**
     * Defaults to true, so a host that doesn't track assignments never blocks a screen.
     */
    default boolean assignedWorkSite() { return true; }
    default void chooseWorkContext() { message("Pilihan lokasi dan tugas belum tersedia pada halaman ini."); }
    /** Applies the selected location and task, then returns Home.*/
    default void applySelectedWorkContext(String siteName, String jobDeskName) { complete("home"); }
    default boolean canChooseWorkContext() { return false; }
    /**
     * The cleared site is ignored by default; the user is sent to the "site-overview" route.
     */
    default void siteDataCleared(String clearedSite) { complete("site-overview"); }
    /**
     * Throws by default; only hosts that can run background checks should be handed field work.
     */
    default boolean runFieldWork(Runnable work, Runnable onDone) {
        throw new IllegalStateException("Pemeriksaan latar belum tersedia.");
    }
    default boolean mapImporting() { return false; }
    default void requestMapImport() { message("Impor peta belum tersedia pada halaman ini."); }
    /**
     * These identifiers default to an empty string rather than null. NativeFeatureUi.input relies
     * on this, because it calls isBlank on accountId.
     */
    default String accountId() { return ""; }
    default String workerId() { return ""; }
    default String workerCode() { return ""; }
    default String assignmentId() { return ""; }
    default String projectId() { return ""; }
    default boolean summaryReadOnly() { return false; }
    void open(String routeKey);
    /**
     * Completion is the same as plain navigation unless the host distinguishes finishing a flow
     * from opening a page.
     */
    default void complete(String routeKey) { open(routeKey); }
    void refresh();
    void message(String text);
    default void assistantOpenRoute(String routeKey) { open(routeKey); }
    /**
     * By default the continuation runs at once. NativeFeatureUi sends save-labelled buttons here,
     * so a host can hold the save back until the assistant has reviewed it.
     */
    default void assistantReview(String buttonLabel, Runnable continuation) {
        continuation.run();
    }
    default boolean assistantSourcePage(String assistantRoute, String packageVersion) {
        return false;
    }
    default boolean assistantSourceActive(String assistantRoute, String buttonLabel) {
        return false;
    }
    default boolean assistantSourceDialog(AlertDialog dialog, String buttonLabel,
                                            boolean packageMismatch) {
        return false;
    }
    default boolean assistantSourcePending() { return false; }
    default void assistantSourceRecord(View button, String buttonLabel) {}
    default void stopAssistant() {}
    default boolean assistantCanReplaceSavedValue(String assistantRoute, String key, String label) {
        return false;
    }
    default boolean assistantWorkContext(String assistantRoute, String assistantScreen,
                                           java.util.function.BooleanSupplier currentScreen,
                                           Runnable continuePreparation) {
        // The screen check runs first; if it reports false, the three-argument overload is never
        // called.
        return currentScreen.getAsBoolean()
                && assistantWorkContext(assistantRoute, assistantScreen, continuePreparation);
    }
    default boolean assistantWorkContext(String assistantRoute, String screenName,
                                           Runnable continuePreparation) {
        return false;
    }
    default boolean assistantQuickItem(String buttonLabel) {
        return false;
    }
    default boolean assistantCanControl() { return true; }
    default boolean assistantAttendance(boolean exit) { return false; }
    default boolean assistantForm(JSONObject values) { return false; }
    /**
     * Both stock creators open the same "edit:stock" route by default.
     */
    default void createFuelStock() { open("edit:stock"); }
    default void createSparepart() { open("edit:stock"); }
    default boolean assistantTask(NativeAssistantTaskScreen.Driver driver) { return false; }
    default boolean assistantMayWrite() { return true; }
    default boolean assistantFormReady(String assistantRoute, String featureVersion) {
        return false;
    }
    default String assistantFormReadiness(String assistantRoute, String readinessField) {
        return "";
    }
    /**
     * Returning false tells the caller that the host did not take over the action.
     */
    default boolean primaryAction(String label, Runnable action) { return false; }
    void requestPhoto(String fieldName);
    void requestLocation(String fieldName);
}
