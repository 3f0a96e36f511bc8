/*
 * Wraps another NativeFeatureHost so that a summary screen can still be viewed while any change to
 * its source data is refused. Most methods pass straight through to the wrapped host. The actions
 * that could change data first call editable(). That method uses summaryReadOnly(), which combines
 * the host's own flag, NativeSummaryAccess.canEdit and a check that the authorization job desk
 * equals the current one. When the summary is read-only, editable() shows an explanatory message
 * and the action is dropped.
 */
package id.co.cynolin.admin;

import android.app.Activity;

import java.util.Set;

final class NativeSummaryHost implements NativeFeatureHost {
    /**
     * Routes in this set open even when the summary is read-only. Any other route counts as an
     * edit and must pass editable().
     */
    private static final Set<String> VIEW_ROUTES = Set.of("site-summary", "site-overview", "work:fields", "work:roles");
    private final NativeFeatureHost delegate;

    NativeSummaryHost(NativeFeatureHost delegate) {
        // Rejecting a null host here lets every forwarding method below call delegate without a
        // check.
        if (delegate == null) throw new IllegalArgumentException("Halaman ringkasan belum tersedia.");
        this.delegate = delegate;
    }

    static NativeFeatureHost wrap(NativeFeatureHost delegate) {
        // An existing wrapper is returned as is, so wrapping twice never stacks two gates that
        // would each show the refusal message.
        return delegate instanceof NativeSummaryHost ? delegate : new NativeSummaryHost(delegate);
    }

    /**
     * Any one condition is enough to make the summary read-only. For example, if jobDesk() differs
     * from authorizationJobDesk(), editing is refused even when the host itself reports false.
     */
    @Override public boolean summaryReadOnly() {
        return delegate.summaryReadOnly()
                || !NativeSummaryAccess.canEdit(delegate)
                || !delegate.authorizationJobDesk().equals(delegate.jobDesk());
    }
    /**
     * Returns true when editing is allowed. Otherwise it shows the refusal message through the
     * host and returns false, so callers simply skip their action.
     */
    private boolean editable() {
        if (!summaryReadOnly()) return true;
        message("Ringkasan hanya untuk dilihat. Admin atau PIC dapat membuka Kelola ringkasan untuk mengubah data sumber.");
        return false;
    }

    @Override public Activity activity() { return delegate.activity(); }
    @Override public NativeStore store() { return delegate.store(); }
    @Override public NativeOffice office() { return delegate.office(); }
    @Override public String site() { return delegate.site(); }
    @Override public String department() { return delegate.department(); }
    @Override public String jobDesk() { return delegate.jobDesk(); }
    @Override public String authorizationJobDesk() { return delegate.authorizationJobDesk(); }
    @Override public boolean assignedWorkSite() { return delegate.assignedWorkSite(); }
    @Override public boolean canChooseWorkContext() { return delegate.canChooseWorkContext(); }
    @Override public void chooseWorkContext() { delegate.chooseWorkContext(); }
    @Override public String person() { return delegate.person(); }
    @Override public String accountId() { return delegate.accountId(); }
    @Override public String workerId() { return delegate.workerId(); }
    @Override public String workerCode() { return delegate.workerCode(); }
    @Override public String assignmentId() { return delegate.assignmentId(); }
    @Override public String projectId() { return delegate.projectId(); }
    @Override public boolean manager() { return delegate.manager(); }
    /**
     * A null route is ignored without a message. View routes skip the check, and other routes may
     * produce the refusal message.
     */
    @Override public void open(String route) { if (route != null && (VIEW_ROUTES.contains(route) || editable())) delegate.open(route); }
    @Override public void createFuelStock() { if (editable()) delegate.createFuelStock(); }
    @Override public void createSparepart() { if (editable()) delegate.createSparepart(); }
    /**
     * Completion goes through open(), so the same route gate applies.
     */
    @Override public void complete(String routeKey) { open(routeKey); }
    /**
     * Short-circuits, so when read-only the wrapped host is never called and neither runnable is
     * passed on. The result is false.
     */
    @Override public boolean runFieldWork(Runnable action, Runnable afterDenied) { return editable() && delegate.runFieldWork(action, afterDenied); }
    @Override public void refresh() { delegate.refresh(); }
    @Override public void message(String message) { delegate.message(message); }
    @Override public boolean primaryAction(String label, Runnable action) { return delegate.primaryAction(label, action); }
    @Override public void requestPhoto(String purpose) { if (editable()) delegate.requestPhoto(purpose); }
    @Override public void requestMapImport() { if (editable()) delegate.requestMapImport(); }
    /**
     * While read-only, reports that no map import is running, whatever the host says.
     */
    @Override public boolean mapImporting() { return !summaryReadOnly() && delegate.mapImporting(); }
    @Override public void requestLocation(String purpose) { if (editable()) delegate.requestLocation(purpose); }
}
