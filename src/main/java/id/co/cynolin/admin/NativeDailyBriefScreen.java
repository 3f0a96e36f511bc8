/*
 * Edits one supplementary daily note for a site and day taken from the route "reports:brief" or
 * "reports:brief:<site>:<day>", and saves it to on-device storage. render loads the stored row
 * once per route, site and account, then builds the form; every input writes straight into the
 * in-memory brief. A canonical text of the body plus the change reason serves as the baseline, so
 * dirty() can detect unsaved edits. save checks input on the caller's thread, snapshots the
 * context and runs NativeDailyBrief.save through host.runFieldWork. Its completion applies the
 * result only if the same host, page instance, site, day and account are still current.
 * beforeLeave guards navigation, saveState/restoreState carry the draft across recreation, and
 * close rotates instance.
 */
package id.co.cynolin.admin;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.widget.LinearLayout;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.UUID;

import org.json.JSONObject;

final class NativeDailyBriefScreen implements NativeFeatureScreen {
    private NativeFeatureHost host;
    private NativeFeatureUi ui;
    /**
     * Placeholder until render sets the day from the route.
     */
    private String day = NativeRules.today();
    private String site = "";
    private String account = "";
    private String baseline = "";
    private String reason = "";
    private String baselineReason = "";
    /**
     * The subRoute last loaded; a different route forces a reload in render.
     */
    private String loadedRoute = "";
    /**
     * Identity of this page's lifetime; save captures it and drops a completion if close() or
     * restoreState replaced it meanwhile.
     */
    private String instance = UUID.randomUUID().toString();
    private JSONObject brief = NativeDailyBrief.empty();
    /**
     * Stored revision of the note; 0 means nothing saved yet, which hides the reason field and
     * changes the button labels.
     */
    private int revision;
    private boolean loaded;
    private boolean busy;

    @Override
    public void render(NativeFeatureHost host, LinearLayout root, String subRoute) throws Exception {
        this.host = host;
        ui = new NativeFeatureUi(host, root);
        // The -1 limit keeps trailing empty parts, so "reports:brief:" splits into 3 parts and is
        // rejected instead of being read as the short form.
        String[] parts = subRoute.split(":", -1);
        String requestedSite = host.site();
        String requestedDay = NativeRules.today();
        // Four parts take site and day from the route; the two-part form falls back to the host's
        // site and today.
        if (parts.length == 4 && parts[0].equals("reports") && parts[1].equals("brief")) {
            requestedSite = parts[2];
            requestedDay = parts[3];
        } else if (parts.length != 2 || !parts[0].equals("reports") || !parts[1].equals("brief")) {
            throw new IllegalArgumentException("Pilih lokasi dan tanggal konteks dari laporan harian.");
        }
        // The site must be an available site key, and a valid day that compares after today's
        // string is refused.
        if (!NativeSites.keys(host.store(), true).contains(requestedSite)
                || !NativeRules.validDate(requestedDay) || requestedDay.compareTo(NativeRules.today()) > 0) {
            throw new IllegalArgumentException("Lokasi atau tanggal konteks tidak tersedia.");
        }
        // Reload only on first render or when route, site or account changed; a plain re-render
        // such as host.refresh keeps the in-memory draft.
        if (!loaded || !loadedRoute.equals(subRoute) || !site.equals(requestedSite)
                || !account.equals(host.accountId())) {
            // Refuses to overwrite unsaved edits after a context switch; discarding through
            // beforeLeave clears loaded, so that path reloads without this error.
            if (loaded && dirty()) throw new IllegalStateException(
                    "Akun atau lokasi berubah. Buka kembali konteks pada lokasi asal untuk melanjutkan isian.");
            site = requestedSite;
            day = requestedDay;
            loadedRoute = subRoute;
            load();
        }
        ui.title("Catatan pelengkap harian", NativeSites.label(host.store(), site) + " · " + day);
        ui.note("Lengkapi cuaca, arahan kerja, keselamatan dan rencana besok. "
                + "Angka pekerjaan diambil dari catatan tiap tugas.");
        ui.workContext(site, host.jobDesk(), revision > 0);
        ui.attachment("Status catatan", revision == 0 ? "Belum tersimpan"
                : "Tersimpan di perangkat · revisi " + revision, NativeFieldHelp.Need.FIXED);
        ui.note("Catatan ini disimpan di perangkat dan dimasukkan ke PDF. "
                + "Kolom kosong akan tertulis belum tercatat. "
                + "Persetujuan laporan tetap mengikuti pemeriksaan PIC/Admin.");
        ui.button("Pilih tanggal catatan", false, this::chooseDay);
        // Each input writes its value into brief as it changes, which is what dirty() compares
        // against the baseline; the boolean argument is false only for the weather field.
        for (String field : NativeDailyBrief.FIELDS) {
            ui.input(NativeDailyBrief.label(field), brief.optString(field),
                    !field.equals("weather"), value -> NativeJson.put(brief, field, value),
                    NativeFieldHelp.Need.OPTIONAL);
        }
        // A change reason is asked for only once a revision exists, and save requires it then.
        if (revision > 0) ui.input("Alasan perubahan", reason, true, value -> reason = value,
                NativeFieldHelp.Need.REQUIRED);
        ui.attachment("Pencatat", host.person() + " · " + NativeJobDesk.displayLabel(
                host.jobDesk()), NativeFieldHelp.Need.FIXED);
        ui.note("Persetujuan PIC/Admin belum dicatat di sini. Nama pencatat dan "
                + "tanda terima server tidak menjadi persetujuan laporan.");
        Runnable save = () -> save(null);
        // When the host does not take the primary action (returns false), the same action is
        // offered as an in-page button.
        if (!host.primaryAction(busy ? "Menyimpan konteks…"
                : revision > 0 ? "Simpan perubahan konteks" : "Simpan konteks harian", save)) {
            ui.button(busy ? "Menyimpan konteks…"
                    : revision > 0 ? "Simpan perubahan konteks" : "Simpan konteks harian",
                    true, save);
        }
        ui.button("Kembali ke laporan harian", false, () -> host.open("reports:home"));
    }

    /**
     * Reads the stored row for site and day, or starts empty; the body is copied so edits do not
     * touch the row object, and the reason and baseline are reset.
     */
    private void load() {
        account = host.accountId();
        JSONObject row = NativeDailyBrief.find(host.store(), site, day);
        revision = row == null ? 0 : row.optInt("revision");
        brief = row == null ? NativeDailyBrief.empty()
                : NativeJson.copy(row.optJSONObject("body").optJSONObject("dailyBrief"));
        reason = "";
        loaded = true;
        markClean();
    }

    /**
     * Records the current body and reason as the saved state; dirty() compares against these.
     */
    private void markClean() {
        baseline = NativeJson.canonical(brief);
        baselineReason = reason;
    }

    /**
     * Always false before a load, so a fresh or discarded screen never blocks leaving.
     */
    private boolean dirty() {
        return loaded && (!baseline.equals(NativeJson.canonical(brief))
                || !baselineReason.equals(reason));
    }

    /**
     * Picking a date reopens the screen on "reports:brief:<site>:<date>"; the picker month is
     * zero-based, hence the +1 and -1, and the maximum date is the end of today in the system time
     * zone.
     */
    private void chooseDay() {
        Runnable choose = () -> {
            LocalDate current = LocalDate.parse(day);
            DatePickerDialog dialog = new DatePickerDialog(host.activity(),
                    (date, year, month, value) -> host.open("reports:brief:" + site
                            + ":" + LocalDate.of(year, month + 1, value)),
                    current.getYear(), current.getMonthValue() - 1, current.getDayOfMonth());
            dialog.getDatePicker().setMaxDate(LocalDate.parse(NativeRules.today())
                    .atTime(23, 59, 59).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
            dialog.show();
        };
        // beforeLeave returns false when nothing is pending, so the picker opens at once;
        // otherwise it runs after a save or discard.
        if (!beforeLeave(choose)) choose.run();
    }

    /**
     * Throws unless the host exists, the site is still available, and the loaded account is
     * non-blank and matches both the host and the stored active account; the last call then checks
     * authority for the site's project scope.
     */
    private void requireContext() throws Exception {
        if (host == null || !NativeSites.keys(host.store(), true).contains(site)
                || !account.equals(host.accountId()) || account.isBlank()
                || !account.equals(NativeAccountStorage.activeAccountId(host.store().context()))) {
            throw new IllegalStateException("Akun atau lokasi berubah. Masuk kembali dan buka konteks pada lokasi yang benar.");
        }
        String projectId = NativeSharedReferences.assignedProjectId(host.store(), site);
        NativeSharedReferences.Scope scope = NativeSharedReferences.scope(
                host.store(), null, site, projectId);
        NativeSharedReferences.requireRetainedAuthority(host.store(), scope);
    }

    /**
     * afterSave runs after a successful save in place of host.refresh; beforeLeave passes its
     * pending navigation here.
     */
    private void save(Runnable afterSave) {
        // Blocks a second save while one is queued or running.
        if (busy) return;
        try {
            requireContext();
            NativeDailyBrief.validate(brief);
            if (revision > 0) NativeRules.require(reason, "Alasan perubahan");
        } catch (Exception exception) {
            ui.error(exception);
            return;
        }
        // Snapshot of everything the worker needs, taken at the tap, so edits made while it runs
        // do not leak into the saved body.
        NativeFeatureHost owner = host;
        NativeStore store = owner.store();
        String currentSite = site;
        String currentDay = day;
        String currentAccount = account;
        String currentPage = instance;
        String currentReason = reason;
        String author = owner.person();
        String jobDesk = owner.jobDesk();
        String department = owner.department();
        JSONObject body = NativeJson.copy(brief);
        // The revision this draft was loaded or last saved at is passed along to the store's save.
        int expectedRevision = revision;
        // One-element arrays carry the result or error from the work lambda to the completion
        // lambda, since lambdas cannot assign captured locals.
        final JSONObject[] saved = new JSONObject[1];
        final Exception[] failure = new Exception[1];
        busy = true;
        boolean queued;
        try {
            // The first lambda does the work and the second handles completion; a false return
            // means nothing was queued.
            queued = owner.runFieldWork(() -> {
                try {
                    // Rechecked inside the work because the screen may have been reopened, closed
                    // or switched between queueing and running.
                    if (host != owner || owner.store() != store || !site.equals(currentSite)
                            || !day.equals(currentDay) || !account.equals(currentAccount)
                            || !instance.equals(currentPage)) {
                        throw new IllegalStateException(
                                "Konteks akun, lokasi atau halaman berubah sebelum penyimpanan. Buka ulang isian asal.");
                    }
                    requireContext();
                    saved[0] = NativeDailyBrief.save(store, currentSite, currentDay, department,
                            author, jobDesk, expectedRevision, body, currentReason);
                } catch (Exception exception) {
                    failure[0] = exception;
                }
            }, () -> {
                // Cleared before the staleness check, so even a dropped completion unlocks the
                // screen.
                busy = false;
                // A completion for a page or context that is no longer current is ignored
                // silently.
                if (host != owner || !instance.equals(currentPage)
                        || !site.equals(currentSite) || !day.equals(currentDay)
                        || !account.equals(currentAccount)) return;
                if (failure[0] != null) ui.error(failure[0]);
                else if (saved[0] != null) {
                    // The saved row becomes the new draft and baseline, so the form shows the
                    // stored revision and body and is clean again.
                    revision = saved[0].optInt("revision");
                    brief = NativeJson.copy(saved[0].optJSONObject("body").optJSONObject("dailyBrief"));
                    reason = "";
                    markClean();
                    host.message("Konteks harian tersimpan di perangkat.");
                    if (afterSave != null) afterSave.run();
                    else host.refresh();
                }
            });
        } catch (Exception exception) {
            // runFieldWork itself threw, so no completion will arrive to clear busy.
            busy = false;
            ui.error(exception);
            return;
        }
        if (!queued) {
            busy = false;
            host.message("Tunggu pekerjaan sebelumnya selesai, lalu simpan kembali.");
        }
    }

    /**
     * Returning true tells the caller not to proceed now; the action runs later only after a
     * successful save or a discard, and is dropped while busy.
     */
    @Override
    public boolean beforeLeave(Runnable action) {
        if (busy) {
            host.message("Tunggu penyimpanan konteks selesai.");
            return true;
        }
        if (!dirty()) return false;
        new AlertDialog.Builder(host.activity())
                .setTitle("Konteks belum disimpan")
                .setMessage("Simpan konteks ini agar dapat dimasukkan ke PDF harian.")
                .setPositiveButton("Simpan", (dialog, value) -> save(action))
                .setNeutralButton("Buang isian ini", (dialog, value) -> {
                    // Clearing loaded makes the next render reload from storage, and markClean
                    // also makes dirty() false for anything that checks before then.
                    loaded = false;
                    markClean();
                    action.run();
                })
                .setNegativeButton("Lanjut mengisi", null)
                .show();
        return true;
    }

    /**
     * Saves both the draft and its baseline, so a restored screen still knows whether it has
     * unsaved edits.
     */
    @Override
    public void saveState(Bundle out) {
        out.putString("daily_brief_route", loadedRoute);
        out.putString("daily_brief_day", day);
        out.putString("daily_brief_site", site);
        out.putString("daily_brief_account", account);
        out.putString("daily_brief_body", brief.toString());
        out.putString("daily_brief_baseline", baseline);
        out.putString("daily_brief_reason", reason);
        out.putString("daily_brief_baseline_reason", baselineReason);
        out.putInt("daily_brief_revision", revision);
        out.putBoolean("daily_brief_loaded", loaded);
        out.putString("daily_brief_instance", instance);
    }

    @Override
    public void restoreState(Bundle state) {
        // Without saved state the fields keep their defaults and render loads normally.
        if (state == null) return;
        loadedRoute = state.getString("daily_brief_route", "");
        day = state.getString("daily_brief_day", NativeRules.today());
        site = state.getString("daily_brief_site", "");
        account = state.getString("daily_brief_account", "");
        baseline = state.getString("daily_brief_baseline", "");
        reason = state.getString("daily_brief_reason", "");
        baselineReason = state.getString("daily_brief_baseline_reason", "");
        // A missing revision reads as 0, i.e. not yet saved.
        revision = state.getInt("daily_brief_revision");
        loaded = state.getBoolean("daily_brief_loaded");
        // Restoring the instance lets the restored page accept completions tagged with it; a
        // missing value gets a fresh one.
        instance = state.getString("daily_brief_instance", UUID.randomUUID().toString());
        try {
            brief = new JSONObject(state.getString("daily_brief_body", "{}"));
        } catch (Exception exception) {
            brief = NativeDailyBrief.empty();
            // An unreadable body falls back to empty and forces a reload from storage on the next
            // render.
            loaded = false;
        }
    }

    /**
     * A new instance makes any pending save's work fail its context check and its completion
     * ignore the result.
     */
    @Override
    public void close() {
        instance = UUID.randomUUID().toString();
    }
}
