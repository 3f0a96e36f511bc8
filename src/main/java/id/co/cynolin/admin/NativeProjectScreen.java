/*
 * Shows how much data the active worklocation holds on this device and lets permitted accounts
 * wipe it. `render` captures a Scope and resets state when it differs. It then starts `inspect` on
 * the host's field-work runner; the result becomes `preview`, whose fingerprint, `canClear` flag
 * and blockers gate the clear button. `confirm` opens a dialog bound to that exact preview object,
 * and `clear` passes its fingerprint to the lifecycle code. Every job takes a new `generation`
 * number, and its completion is dropped if the number or the scope has moved on. `busy` keeps to
 * one job at a time and holds navigation.
 */
package id.co.cynolin.admin;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// Project inspection and clearing for the active worklocation. The scope is
// captured at render time and revalidated before work starts, before results
// are applied, and again before the confirmation button is accepted.
final class NativeProjectScreen implements NativeFeatureScreen {
    private NativeFeatureHost host;
    private AlertDialog confirmation;
    private Scope scope;
    /**
     * Job counter. It is bumped on a scope change, for each inspect or clear job and on close. A
     * completion only applies its result if its own number is still current.
     */
    private long generation;
    /**
     * Volatile because `matches` reads these flags inside the field-work body as well as on the UI
     * side.
     */
    private volatile boolean visible;
    private volatile boolean closed;
    private volatile boolean busy;
    /**
     * Last inspection result; null means not yet inspected, or just cleared, so a fresh inspection
     * is needed.
     */
    private JSONObject preview;
    private String error = "";
    private String status = "";

    @Override
    public void render(NativeFeatureHost bridge, LinearLayout body, String section) {
        host = bridge;
        visible = true;
        Scope next = capture(bridge);
        // `same` returns false when `scope` is null, so the first render always takes this branch
        // and starts from an empty state.
        if (!same(scope, next)) {
            dismissConfirmation();
            scope = next;
            // Bumping here orphans any job started for the old scope, and its completion will
            // return early. That is why `busy` is forced back to false below.
            generation++;
            preview = null;
            error = "";
            status = "";
            busy = false;
        }
        NativeFeatureUi ui = new NativeFeatureUi(bridge, body);
        ui.title("Kelola proyek", "Semua data lokasi aktif di satu tempat.");
        String worklocation = NativeSites.label(bridge.store(), scope.site());
        ui.card(worklocation, "Lokasi aktif · data pada perangkat ini", null);
        ui.button("? Cara mengelola proyek", false, () -> {
            // Clicks re-check `busy` because the enabled state is only set when the screen is
            // built.
            if (!busy) {
                NativeHelp.showText(bridge.activity(), "Kelola proyek",
                        "Buka ringkasan untuk melihat pekerjaan lokasi ini.\n\n"
                                + "Bersihkan semua data lokasi menghapus peta, rencana, progres, unit, "
                                + "persediaan, catatan, foto yang terkait, draf dan antrean lokasi ini "
                                + "pada perangkat. Periksa jumlah yang ditampilkan sebelum menyetujui.\n\n"
                                + "Akun Anda, daftar lokasi perusahaan, data lokasi lain dan data di server "
                                + "tetap tersedia.", body);
            }
        }).setEnabled(!busy);
        if (!status.isBlank()) ui.card("Hasil terakhir", status, null);
        if (!error.isBlank()) ui.card("Belum dapat dilanjutkan", error, null);
        if (preview != null) {
            ui.section("Isi proyek di perangkat", worklocation);
            renderCounts(ui, preview);
            // Blockers may be a count, a list or objects; `messages` turns any non-zero or
            // non-empty form into text.
            String blockers = messages(preview.opt("blockers"));
            if (!blockers.isBlank()) ui.card("Ada data yang masih dipakai", blockers, null);
            JSONArray retained = preview.optJSONArray("retainedExternalRefs");
            if (retained != null && retained.length() > 0)
                ui.note(retained.length() + " acuan antar lokasi tetap disimpan karena masih dipakai bersama.");
        } else {
            ui.card(busy ? "Memeriksa isi proyek…" : "Isi proyek belum diperiksa",
                    busy ? "Tunggu sebentar. Jumlah data sedang dihitung." : "Periksa isi proyek untuk melihat jumlah data lokasi ini.", null);
        }
        ui.button("Buka ringkasan", true, () -> {
            // The scope is rechecked at click time so a stale screen cannot open another site's
            // overview.
            if (!busy && matches(scope)) bridge.open("site-overview");
        }).setEnabled(!busy);
        ui.button(busy ? "Sedang diproses…" : "Periksa ulang isi proyek", false, this::inspect)
                .setEnabled(!busy);
        if (NativeProjectScreen.permitted(scope)) {
            ui.section("Bersihkan data lokasi", "Hapus seluruh data " + worklocation + " pada perangkat ini.");
            ui.note("Peta, rencana, progres, unit, BBM, suku cadang, barang, catatan, dokumentasi, draf dan antrean lokasi ini ikut dibersihkan sesuai rincian di atas.");
            Button clear = ui.button("Bersihkan semua data lokasi", false, this::confirm);
            clear.setTextColor(0xFFFFA6AF);
            // Mirrors the guards in `confirm`: it needs an inspected preview that allows clearing,
            // has a fingerprint and has no blockers.
            clear.setEnabled(!busy && preview != null && preview.optBoolean("canClear")
                    && !preview.optString("fingerprint").isBlank() && messages(preview.opt("blockers")).isBlank());
            ui.note("Akun, daftar lokasi perusahaan, lokasi lain dan data server tetap tersedia.");
        } else {
            ui.note("Pembersihan data tersedia untuk Pengelola, Admin atau PIC yang terdaftar pada akun.");
        }
        // Inspects automatically only when nothing is shown and no error is pending. After a
        // failed inspection `error` is set, so the user must press the button to retry.
        if (preview == null && !busy && error.isBlank()) inspect();
    }

    /**
     * Without `countLabels` only the placeholder note from `countText` is shown. With it, a card
     * titled with the preview's site lists the counts, plus a note when `totalRows` is 0.
     */
    private static void renderCounts(NativeFeatureUi ui, JSONObject source) {
        String counts = countText(source);
        JSONArray labels = source.optJSONArray("countLabels");
        if (labels == null) {
            ui.note(counts);
            return;
        }
        ui.card("Data " + source.optString("site"), counts, null);
        if (source.optLong("totalRows") == 0) ui.note("Belum ada data lokasi ini di perangkat.");
    }

    /**
     * Entries whose `count` is not a JSON number are skipped. For example
     * [{label:"Peta",count:3},{count:"x"}] gives "Peta: 3". An empty array gives an empty string.
     */
    private static String countText(JSONObject source) {
        JSONArray labels = source.optJSONArray("countLabels");
        if (labels == null) {
            return "Rincian jumlah belum tersedia. Periksa ulang sebelum membersihkan data.";
        }
        List<String> lines = new ArrayList<>();
        for (int index = 0; index < labels.length(); index++) {
            JSONObject item = labels.optJSONObject(index);
            if (item != null && item.opt("count") instanceof Number) {
                lines.add(item.optString("label", "Data lokasi") + ": "
                        + item.optLong("count"));
            }
        }
        return String.join("\n", lines);
    }

    /**
     * Recursively flattens a blockers or warnings value into lines. Null and zero mean nothing,
     * and any other number is printed as is. Objects use message, then reason, then label.
     * Example: [{"reason":"Dipakai"}, 0] yields "Dipakai".
     */
    private static String messages(Object value) {
        if (value == null || value == JSONObject.NULL) return "";
        if (value instanceof Number number) return number.longValue() == 0 ? "" : String.valueOf(value);
        if (value instanceof JSONArray array) {
            List<String> lines = new ArrayList<>();
            for (int index = 0; index < array.length(); index++) {
                String message = messages(array.opt(index));
                if (!message.isBlank()) lines.add(message);
            }
            return String.join("\n", lines);
        }
        if (value instanceof JSONObject object) {
            String message = object.optString("message", object.optString("reason", object.optString("label")));
            if (!message.isBlank()) return message;
            if (object.length() == 0) return "";
            // A non-empty object without a readable message still counts as a blocker.
            return "Ada acuan yang masih terhubung. Periksa rincian data sebelum membersihkan.";
        }
        // Strings and other values are trimmed, so a whitespace-only entry counts as no message.
        return String.valueOf(value).trim();
    }

    private void inspect() {
        // Refuses to start a second job, or to start for a scope the host no longer matches.
        if (busy || scope == null || !matches(scope)) return;
        Scope work = scope;
        long job = ++generation;
        busy = true;
        error = "";
        // One-element arrays carry the worker's outcome to the completion lambda, since lambdas
        // can only capture effectively final locals.
        JSONObject[] result = new JSONObject[1];
        String[] message = new String[]{""};
        try {
            boolean started = work.owner().runFieldWork(() -> {
                try {
                    // Rechecked on the worker because the account or site may change between
                    // scheduling and running.
                    if (!matches(work)) throw changed();
                    JSONObject loaded = NativeSiteDataLifecycle.inspect(work.store(), work.site());
                    // A result for another site or account, or one without a fingerprint, is
                    // rejected. A clear would later need that fingerprint.
                    if (!work.site().equals(loaded.optString("site"))
                            || !work.account().equals(loaded.optString("accountId"))
                            || loaded.optString("fingerprint").isBlank()) throw changed();
                    result[0] = loaded;
                } catch (Exception labelError) {
                    // Every failure becomes display text, and the completion shows it as `error`
                    // with a null preview.
                    message[0] = human(labelError);
                }
            }, () -> {
                // Stale completion: a newer job, a close or a scope change happened meanwhile, so
                // nothing is applied.
                if (job != generation || !matches(work)) return;
                busy = false;
                preview = result[0];
                error = message[0];
                work.owner().refresh();
            });
            // The runner declined the job; `busy` is released at once so the button works again.
            if (!started) {
                busy = false;
                error = message[0].isBlank() ? "Ada pekerjaan lain yang belum selesai. Coba periksa kembali sebentar lagi." : message[0];
            }
        } catch (Exception syncError) {
            busy = false;
            error = human(syncError);
        }
        // Refreshes right after scheduling so the busy card and disabled buttons are visible while
        // work runs.
        work.owner().refresh();
    }

    private void confirm() {
        // Re-applies the button's conditions, since the click may arrive after the state changed.
        if (busy || preview == null || !matches(scope) || !NativeProjectScreen.permitted(scope)) return;
        Scope work = scope;
        JSONObject shown = preview;
        // Taken from the shown preview so that what is cleared is tied to the counts the user saw.
        String fingerprint = shown.optString("fingerprint");
        if (fingerprint.isBlank() || !shown.optBoolean("canClear")
                || !messages(shown.opt("blockers")).isBlank()) return;
        // Keeps at most one confirmation dialog open.
        dismissConfirmation();
        String worklocation = NativeSites.label(work.store(), work.site());
        AlertDialog dialog = new AlertDialog.Builder(work.owner().activity())
                .setTitle("Hapus semua data " + worklocation + "?")
                .setMessage("Seluruh data " + worklocation + " pada perangkat ini akan dihapus.\n\n"
                        + countText(shown) + "\n\nAkun, daftar lokasi perusahaan, lokasi lain dan data server tetap tersedia.")
                .setNegativeButton("Batal", null)
                .setPositiveButton("Hapus semua", null)
                .create();
        confirmation = dialog;
        dialog.setOnDismissListener(finished -> {
            // Only clears the field if no newer dialog has replaced this one.
            if (confirmation == dialog) confirmation = null;
        });
        dialog.setOnShowListener(shownDialog -> {
            // The positive button exists only once the dialog is shown, hence the show listener.
            Button confirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            confirm.setTextColor(0xFFFFA6AF);
            confirm.setOnClickListener(click -> {
                // Any re-inspection stores a new preview object, so a dialog opened for older
                // counts is refused.
                if (!matches(work) || !NativeProjectScreen.permitted(work) || preview != shown) {
                    dialog.dismiss();
                    work.owner().message("Akun, lokasi atau isi proyek berubah. Periksa ulang sebelum membersihkan data.");
                    return;
                }
                dialog.dismiss();
                clear(work, fingerprint);
            });
        });
        dialog.show();
    }

    private void clear(Scope work, String fingerprint) {
        // Guarded again because the dialog click and this call can race with scope changes.
        if (busy || !matches(work) || !NativeProjectScreen.permitted(work)) return;
        busy = true;
        error = "";
        long job = ++generation;
        JSONObject[] result = new JSONObject[1];
        String[] message = new String[]{""};
        try {
            boolean started = work.owner().runFieldWork(() -> {
                try {
                    if (!matches(work) || !NativeProjectScreen.permitted(work)) throw changed();
                    JSONObject cleared = NativeSiteDataLifecycle.clear(work.store(), work.site(),
                            fingerprint, work.authority(), work.manager());
                    // Only an explicit "cleared" status for this site counts as success; anything
                    // else is reported as unconfirmed.
                    if (!cleared.optString("status").equals("cleared")
                            || !cleared.optString("site").equals(work.site()))
                        throw new IllegalStateException("Hasil pembersihan belum dapat dikonfirmasi. Periksa ulang isi proyek.");
                    result[0] = cleared;
                } catch (Exception labelError) {
                    message[0] = human(labelError);
                }
            }, () -> {
                if (job != generation || !matches(work)) return;
                busy = false;
                // On success `error` is blank, so the next render inspects the emptied site again.
                // On failure `error` is set and no automatic inspection follows.
                preview = null;
                if (result[0] != null) {
                    status = "Seluruh data " + NativeSites.label(work.store(), work.site())
                            + " pada perangkat ini sudah dibersihkan.";
                    if (result[0].optBoolean("recoveryPending")) status += " Penyelesaian berkas masih tertunda; buka Kelola proyek untuk memeriksanya.";
                    String warnings = messages(result[0].opt("warnings"));
                    if (!warnings.isBlank()) status += "\n" + warnings;
                    error = "";
                    work.owner().message(status);
                    // Lets the host react to the site's data being gone after the message is
                    // shown.
                    work.owner().siteDataCleared(work.site());
                } else {
                    error = message[0].isBlank() ? "Data belum dibersihkan. Periksa ulang isi proyek." : message[0];
                    work.owner().refresh();
                }
            });
            if (!started) {
                busy = false;
                error = message[0].isBlank() ? "Ada pekerjaan lain yang belum selesai. Periksa ulang sebelum membersihkan data." : message[0];
            }
        } catch (Exception syncError) {
            busy = false;
            error = human(syncError);
        }
        work.owner().refresh();
    }

    @Override
    public boolean beforeLeave(Runnable continueNavigation) {
        if (busy) {
            if (host != null) host.message("Tunggu pemeriksaan atau pembersihan proyek selesai.");
            return true;
        }
        visible = false;
        dismissConfirmation();
        return false;
    }

    @Override
    public void close() {
        closed = true;
        visible = false;
        generation++;
        dismissConfirmation();
        preview = null;
    }

    private void dismissConfirmation() {
        if (confirmation != null) {
            confirmation.dismiss();
            confirmation = null;
        }
    }

    /**
     * Values compared by `same` and `matches`: host and store by identity, the rest by value.
     */
    private record Scope(NativeFeatureHost owner, NativeStore store, String account,
                         String origin, String directory, String site, String authority,
                         boolean manager) {}

    // Snapshot of the account, service, directory, site and authority the
    // screen was rendered for; later reads are compared against it in `matches`.
    private static Scope capture(NativeFeatureHost owner) {
        // Origin and directory key come from account storage rather than the host, so a change
        // there also invalidates the scope.
        Context context = owner.store().context();
        return new Scope(owner, owner.store(), owner.accountId(),
                NativeAccountStorage.serviceOrigin(context), NativeAccountStorage.directoryKey(context, owner.accountId()),
                owner.site(), owner.authorizationJobDesk(), owner.manager());
    }

    // Managers may clear without a job desk; other accounts need the admin or
    // PIC job desk.
    private static boolean permitted(Scope work) {
        // Example: a non-manager with job desk "pic" is permitted; any account with a blank id is
        // not.
        return !work.account().isBlank() && (work.manager() || Set.of("admin", "pic").contains(work.authority()));
    }

    /**
     * Called from both the worker body and UI callbacks. It fails if the screen is closed or
     * hidden, the host or store object changed, or the activity is ending. It also fails if any
     * captured value no longer equals a fresh read.
     */
    private boolean matches(Scope work) {
        if (closed || !visible || host == null || scope != work || host != work.owner()
                || host.store() != work.store() || host.activity().isFinishing() || host.activity().isDestroyed()) return false;
        Context context = work.store().context();
        return work.account().equals(host.accountId())
                && work.account().equals(NativeAccountStorage.activeAccountId(context))
                && work.origin().equals(NativeAccountStorage.serviceOrigin(context))
                && work.directory().equals(NativeAccountStorage.directoryKey(context, host.accountId()))
                && work.site().equals(host.site()) && work.authority().equals(host.authorizationJobDesk())
                && work.manager() == host.manager();
    }

    /**
     * Value comparison for `render` only; a null left side means not equal, and visibility is not
     * considered.
     */
    private static boolean same(Scope left, Scope right) {
        return left != null && left.owner() == right.owner() && left.store() == right.store()
                && left.account().equals(right.account()) && left.origin().equals(right.origin())
                && left.directory().equals(right.directory()) && left.site().equals(right.site())
                && left.authority().equals(right.authority()) && left.manager() == right.manager();
    }

    /**
     * Thrown inside the worker so the change is shown as the error text.
     */
    private static IllegalStateException changed() {
        return new IllegalStateException("Akun atau lokasi berubah. Buka Kelola proyek kembali.");
    }

    /**
     * Uses the exception's own message when it has one, otherwise a generic retry hint.
     */
    private static String human(Exception source) {
        String detail = source.getMessage();
        return detail == null || detail.isBlank() ? "Isi proyek belum dapat diproses. Periksa kembali dari halaman ini." : detail;
    }
}
