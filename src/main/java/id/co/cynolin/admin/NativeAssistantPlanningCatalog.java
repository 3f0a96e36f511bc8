/*
 * Builds the list of commands the assistant may plan with, and the read-only host projection used
 * to ask the command catalog what another site and field desk would offer. entries merges the
 * current context's available commands with expandable commands from each permitted field desk,
 * and it discards the result if the scope, the site list or the site's data generation changed
 * meanwhile. projection97 and sourceAvailable97 both query the catalog through Projection, which
 * passes reads to the real host but refuses every screen, write or control action.
 * sourceAvailable97 maps a source action to a command id and reports whether that command is
 * available to the source desk.
 */
package id.co.cynolin.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeAssistantPlanningCatalog {
    /**
     * Desks that expansion and projections may target. Their order sets the order in which desk
     * entries are added, so when two desks share an id, the earlier desk's entry is kept.
     */
    private static final List<String> FIELD = List.of(
        "pic", "driver", "operator", "mechanic", "warehouse", "fleet", "delivery", "qc");

    private NativeAssistantPlanningCatalog() {}

    /**
     * Builds the catalog from the current context first. When the user may switch context, it also
     * adds commands from each permitted field desk at the site named in the utterance. The first
     * entry for an id wins, so current-context entries are never replaced.
     */
    static JSONArray entries(NativeFeatureHost host, String utterance) {
        // Any exception inside, including the site-change failure below and projection97 rejecting
        // a site that became inactive, is rewrapped with one message and kept as the cause.
        try {
            JSONObject before = NativeAssistantAgentTools.captureScope(host);
            LinkedHashMap<String, JSONObject> entries = new LinkedHashMap<>();
            JSONArray current = NativeAssistantCommandCatalog.entries(host);
            for (int i = 0; i < current.length(); i++) {
                JSONObject entry = current.optJSONObject(i);
                // Unavailable current entries are left out, so a desk entry with the same id can
                // still be added later.
                if (entry.optBoolean("available")) entries.put(entry.optString("id"), NativeJson.copy(entry));
            }
            if (host.canChooseWorkContext()) {
                // A blank utterance targets the current site.
                NativeAssistantSourceSite.Result mention = utterance == null || utterance.isBlank()
                        ? new NativeAssistantSourceSite.Result(false, false, host.site(), "")
                        : NativeAssistantSourceSite.resolve(host.store(), host.site(), utterance);
                // An ambiguous or inactive site adds no desk entries.
                if (!mention.ambiguous() && NativeSites.active(host.store(), mention.targetSite())) {
                    String site = mention.targetSite();
                    // Site state and data generation are captured before the desk loop and
                    // compared after it, so a list built while sites changed is discarded.
                    String sitesBefore = NativeJson.fingerprint(NativeSites.state(host.store()));
                    long generation = NativeSiteDataLifecycle.generation(host.store(), site);
                    for (String desk : FIELD) {
                        // Desks the user's authorization does not allow are skipped here, which
                        // projection97 would otherwise reject with an exception.
                        if (!NativeWorkContext.roleAllowed(desk, host.authorizationJobDesk(), host.manager())) continue;
                        JSONArray deskEntries = NativeAssistantCommandCatalog.entries(projection97(host, site, desk));
                        for (int i = 0; i < deskEntries.length(); i++) {
                            JSONObject entry = deskEntries.optJSONObject(i);
                            // The containsKey check keeps the first entry per id, both across
                            // desks and against the current context.
                            if (!entries.containsKey(entry.optString("id")) && entry.optBoolean("available")
                                    && expandable(entry)) entries.put(entry.optString("id"), NativeJson.copy(entry));
                        }
                    }
                    if (!NativeSites.active(host.store(), site)
                            || generation != NativeSiteDataLifecycle.generation(host.store(), site)
                            || !sitesBefore.equals(NativeJson.fingerprint(NativeSites.state(host.store())))) {
                        throw new IllegalStateException("Daftar lokasi berubah. Sebutkan kembali pekerjaanmu.");
                    }
                }
            }
            // Fails if the account or work scope has changed since it was captured at the start.
            NativeAssistantAgentTools.requireScope(host, before);
            // Values keep insertion order: current-context entries first, then desk entries in
            // FIELD order.
            return new JSONArray(entries.values());
        } catch (Exception e) {
            throw new IllegalStateException(
                    "Akun atau pilihan pekerjaan berubah. Periksa kembali sebelum meminta langkah AI.", e);
        }
    }

    /**
     * Returns a read-only view of the host at another site and desk. The desk must be a field desk
     * that the user's authorization allows, and the site must be active.
     */
    static NativeFeatureHost projection97(
            NativeFeatureHost host, String site, String desk) {
        // All checks must pass before a projection is built. A null host, a non-field desk, a desk
        // the authorization forbids or an inactive site all throw the same exception.
        if (host == null || !FIELD.contains(desk)
                || !NativeWorkContext.roleAllowed(desk, host.authorizationJobDesk(), host.manager())
                || !NativeSites.active(host.store(), site)) {
            throw new IllegalArgumentException("Pilihan tugas lapangan belum tersedia.");
        }
        return new Projection(host, site, desk);
    }

    /**
     * Maps a source action to a catalog command id and checks that the command is available for
     * the source desk at the site. Only the host's own desk or a field desk qualifies, and the
     * method returns false rather than throwing. For example, tool "record.create" with args kind
     * "fuel" maps to "record.fuel.create", and "planning.edit" with kind "plan" maps to
     * "planning.edit".
     */
    static boolean sourceAvailable97(
            NativeFeatureHost host, String site, String sourceDesk, JSONObject source) {
        // Unlike projection97, the host's own desk is accepted here even when it is not in FIELD.
        if (host == null || source == null || !NativeSites.active(host.store(), site)
                || !NativeWorkContext.roleAllowed(sourceDesk, host.authorizationJobDesk(), host.manager())
                || !(sourceDesk.equals(host.jobDesk()) || FIELD.contains(sourceDesk))) return false;
        // target stays empty for unrecognized tools, which sends the search below to the tool-name
        // match.
        String kind = source.optString("kind"), tool = source.optString("tool"),
                target = "";
        JSONObject arguments = source.optJSONObject("args");
        // For example, an inspect source with topic "fuel" maps to "observe.fuel".
        if (kind.equals("inspect")) target = "observe." + source.optString("topic");
        else if (kind.equals("workflow")) {
            // Only fuel workflows have a command to map to.
            if (!source.optString("topic").equals("fuel")) return false;
            target = "fuel.receipt";
        } else if (kind.equals("tool")) {
            if (Set.of("record.create", "record.edit").contains(tool)) {
                // Missing args leave the kind empty, giving ids such as "record..create" or
                // "record..edit".
                target = "record." + (arguments == null ? "" : arguments.optString("kind")) + "."
                        + (tool.equals("record.create") ? "create" : "edit");
            } else if (tool.equals("field.edit")) {
                target = "field." + (arguments == null ? "" : arguments.optString("kind")) + ".edit";
            } else if (tool.equals("planning.edit")) {
                String child = arguments == null ? "" : arguments.optString("kind");
                // A child kind of "maintenance", for instance, gives "planning.maintenance.edit".
                target = child.equals("plan") ? "planning.edit" : "planning." + child + ".edit";
            } else target = "";
        } else return false;
        // Builds the Projection directly because the checks above already cover the host, site and
        // desk, and projection97 would reject the host's own non-field desk.
        try {
            JSONArray entries = NativeAssistantCommandCatalog.entries(
                    new Projection(host, site, sourceDesk));
            for (int i = 0; i < entries.length(); i++) {
                JSONObject candidate = entries.optJSONObject(i);
                // Without a mapped command id, fall back to matching the tool name.
                if (candidate.optBoolean("available") && (!target.isBlank()
                        ? target.equals(candidate.optString("id"))
                        : !tool.isBlank() && tool.equals(candidate.optString("tool")))) return true;
            }
        } catch (RuntimeException unavailableInSourceContext) {
            // A catalog failure in the source context is reported as unavailable rather than
            // passed on.
            return false;
        }
        return false;
    }

    /**
     * Only observation tools and data-entry domains expand across desks. Manual entries, account,
     * office, site and map routes, deletions, cancellations, and plan drafting or finalizing stay
     * limited to the current context.
     */
    private static boolean expandable(JSONObject entry) {
        String id = entry.optString("id"), tool = entry.optString("tool"),
                mode = entry.optString("mode"), domain = entry.optString("domain"),
                route = entry.optString("route");
        // Exclusions are tested first, so an entry in an excluded domain, route or mode is refused
        // even if its tool starts with "observe.".
        if (mode.equals("manual")
                || Set.of("account", "backup", "context", "office", "management", "history",
                "application", "attendance", "map", "reports", "sources").contains(domain)
                || route.startsWith("account:") || route.startsWith("backup:")
                || route.startsWith("office:") || route.startsWith("sites:")
                || route.startsWith("project:") || route.startsWith("work:")
                || route.equals("maps") || route.startsWith("map:") || route.startsWith("quarry:")
                || id.contains(".delete") || tool.contains("delete")
                || tool.contains("_cancel") || tool.endsWith(".cancel")
                || tool.equals("planning.finalize") || tool.equals("planning.draft")
                || NativeAssistantCommands.example(entry).contains("rencana pekerjaan")
                || domain.equals("context")) return false;
        // For example, a "supply" domain entry with an ordinary tool and mode expands, while the
        // same entry in mode "manual" does not.
        return tool.startsWith("observe.")
                || Set.of("record", "planning", "field", "supply", "fuel", "inventory").contains(domain);
    }

    /**
     * Reads delegate to the real host, except site and job desk, which are replaced. Every action
     * throws and the write and control checks return false, so catalog code run against it cannot
     * open screens or change data.
     */
    private static final class Projection implements NativeFeatureHost {
        /**
         * actual is the real host that reads are passed to. site and job replace its site and job
         * desk.
         */
        final NativeFeatureHost actual;
        final String site, job;

        Projection(NativeFeatureHost actual, String site, String job) {
            this.actual = actual;
            this.site = site;
            this.job = job;
        }

        /**
         * Returns the exception instead of throwing it, so each refused override throws with this
         * one message.
         */
        private IllegalStateException readOnly() {
            return new IllegalStateException("Proyeksi katalog hanya boleh menjelaskan pilihan pekerjaan.");
        }

        @Override public NativeStore store() { return actual.store(); }
        /**
         * With no office selected, the projection reports null instead of failing the catalog
         * listing.
         */
        @Override public NativeOffice office() { try { return actual.office(); } catch (IllegalStateException unselected) { return null; } }
        @Override public String accountId() { return actual.accountId(); }
        @Override public boolean manager() { return actual.manager(); }
        @Override public String workerId() { return actual.workerId(); }
        @Override public String workerCode() { return actual.workerCode(); }
        @Override public String person() { return actual.person(); }
        @Override public String department() { return actual.department(); }
        @Override public String site() { return site; }
        @Override public String jobDesk() { return job; }
        /**
         * Authorization stays with the real user, so the projected desk grants no extra rights.
         */
        @Override public String authorizationJobDesk() { return actual.authorizationJobDesk(); }
        @Override public boolean canChooseWorkContext() { return actual.canChooseWorkContext(); }
        @Override public String projectId() { return actual.projectId(); }
        @Override public String assignmentId() { return actual.assignmentId(); }
        @Override public boolean assignedWorkSite() { return actual.assignedWorkSite(); }
        @Override public Activity activity() { return actual.activity(); }
        @Override public boolean assistantQuickItem(String venue) { throw readOnly(); }
        @Override public void assistantReview(String request, Runnable complete) { throw readOnly(); }
        @Override public boolean assistantForm(JSONObject request) { throw readOnly(); }
        @Override public boolean assistantTask(NativeAssistantTaskScreen.Driver request) { throw readOnly(); }
        @Override public boolean assistantAttendance(boolean exit) { throw readOnly(); }
        @Override public void assistantOpenRoute(String routeId) { throw readOnly(); }
        @Override public void createSparepart() { throw readOnly(); }
        @Override public void createFuelStock() { throw readOnly(); }
        @Override public void chooseWorkContext() { throw readOnly(); }
        @Override public boolean primaryAction(String label, Runnable action) { throw readOnly(); }
        /**
         * Returning false for both checks tells catalog code that the projection may neither write
         * nor control the app.
         */
        @Override public boolean assistantMayWrite() { return false; }
        @Override public boolean assistantCanControl() { return false; }
        @Override public void assistantSourceRecord(View ignored, String sourceId) { throw readOnly(); }
        @Override public boolean assistantSourceDialog(AlertDialog dialog, String sourceId, boolean returnToAssistant) { throw readOnly(); }
        @Override public void stopAssistant() { throw readOnly(); }
        @Override public void refresh() { throw readOnly(); }
        @Override public void message(String notice) { throw readOnly(); }
        @Override public void open(String routeId) { throw readOnly(); }
        @Override public void complete(String taskId) { throw readOnly(); }
        @Override public void siteDataCleared(String clearedSite) { throw readOnly(); }
        @Override public boolean assistantWorkContext(String targetSite, String targetJob, Runnable then) { throw readOnly(); }
        @Override public boolean assistantWorkContext(String targetSite, String targetJob, BooleanSupplier allowed, Runnable then) { throw readOnly(); }
        @Override public boolean runFieldWork(Runnable action, Runnable failed) { throw readOnly(); }
        @Override public void requestLocation(String purpose) { throw readOnly(); }
        @Override public void requestMapImport() { throw readOnly(); }
        @Override public void requestPhoto(String purpose) { throw readOnly(); }
        @Override public void applySelectedWorkContext(String targetSite, String targetJob) { throw readOnly(); }
        /**
         * Passed through so entries describe summaries the same way the real host would.
         */
        @Override public boolean summaryReadOnly() { return actual.summaryReadOnly(); }
    }
}
