/*
 * Renders the site-management screen and runs its server actions: saving the office origin,
 * manager login when no actor is signed in, refreshing the site list, adding, removing and
 * restoring sites, retrying pending site changes and logging out. Saving the origin runs on the UI
 * thread. Every other server call goes through async, which marks the screen busy, runs the job on
 * one background thread and posts its message back to the UI thread before asking the host to
 * refresh. Typed url, email and name live in fields and the Bundle; the password never reaches the
 * Bundle.
 */
package id.co.cynolin.admin;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeSitesScreen implements NativeFeatureScreen {
    /**
     * A background step that returns the message to show; async turns a thrown exception into that
     * message instead.
     */
    interface Job { String run() throws Exception; }
    private NativeFeatureHost host; private NativeFeatureUi ui; private NativeOffice office;
    private String url = "", email = "", password = "", name = "";
    /**
     * busy is true from the start of async until its UI-thread callback; closed is set by close
     * and blocks new jobs and late callbacks.
     */
    private boolean busy, closed;
    /**
     * A single thread, so jobs run one at a time in submission order.
     */
    private final ExecutorService jobs = Executors.newSingleThreadExecutor();

    @Override
    public void render(NativeFeatureHost host, LinearLayout root, String reason) {
        this.host = host;
        office = host.office();
        ui = new NativeFeatureUi(host, root);
        // Only a blank url is replaced, so an edited or restored address survives each new render.
        if (url.isBlank()) url = office.savedOrigin();
        ui.title("Kelola lokasi", "Tambah atau hapus lokasi kerja menggunakan akun pengelola.");
        JSONObject state = NativeSites.state(host.store());
        // A revision of 0 selects the note that the starting list is still the one kept on the
        // device; otherwise the last check time is shown.
        ui.note(state.optLong("revision") == 0
                ? "Daftar awal masih tersimpan di perangkat. Perbarui untuk melihat lokasi terbaru."
                : "Terakhir diperiksa: " + state.optString("checkedAt"));
        if (busy) ui.note("Sedang memeriksa lokasi…");
        ui.section("Sambungan kantor", "");
        EditText origin = ui.input("Alamat HTTPS server", url, false, value -> url = value, NativeFieldHelp.Need.REQUIRED);
        origin.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        ui.button("Simpan alamat server", false, () -> {
            if (busy) return;
            try {
                // Runs directly rather than through async; a failure is shown with ui.error and
                // skips the refresh.
                office.selectOrigin(url);
                host.refresh();
            } catch (Exception failure) {
                ui.error(failure);
            }
        });

        JSONObject actor = office.actor();
        if (actor == null) {
            EditText emailField = ui.input("Email pengelola", email, false, value -> email = value);
            emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            EditText passwordField = ui.input("Kata sandi", "", false, value -> password = value);
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // Turning off saving and frozen text keeps the typed password out of the view's saved
            // state; restoreState and async also blank the copy held in this class.
            passwordField.setSaveEnabled(false);
            passwordField.setFreezesText(false);
            ui.button("Masuk pengelola", true, () -> {
                if (busy) return;
                // Both values are copied before async, because async blanks password before the
                // job runs.
                char[] entered = password.toCharArray();
                String enteredEmail = email;
                async(() -> {
                    office.login("company", enteredEmail, entered);
                    office.refreshSites();
                    return office.mayManageSites()
                            ? "Izin pengelola dan daftar lokasi dikonfirmasi server."
                            : "Daftar diperbarui. Akun ini tidak berhak mengubah lokasi.";
                });
            });
        } else {
            String role = NativeOffice.siteOwner(actor) ? " · Pengelola" : " · Hanya melihat daftar";
            ui.card("Akun tersambung", actor.optString("displayName") + role, null);
        }

        ui.button("Perbarui daftar lokasi", false, () -> async(() -> {
            office.refreshSites();
            return "Daftar lokasi diperbarui dari server.";
        }));

        // Read once per render; add, remove, restore and pending-retry controls appear only when
        // it is true.
        boolean manager = office.mayManageSites();
        if (manager) {
            ui.section("Tambah lokasi", "");
            ui.input("Nama lokasi baru", name, false, value -> name = value, NativeFieldHelp.Need.REQUIRED);
            ui.button("Tambah lokasi", true, () -> {
                // The name is captured here and checked locally by NativeSites.key, so an invalid
                // name shows an error without any server call.
                String entered = name;
                if (busy) return;
                try {
                    NativeSites.key(entered);
                } catch (Exception failure) {
                    ui.error(failure);
                    return;
                }
                async(() -> {
                    office.changeSite("create", entered);
                    // Reached only when changeSite did not throw, so a failed add keeps the typed
                    // name.
                    name = "";
                    return "Penambahan dikonfirmasi server. Daftar lokasi diperbarui.";
                });
            });
        } else {
            ui.note("Tambah dan hapus lokasi tersedia setelah akun pengelola diperiksa.");
        }

        ui.section("Lokasi aktif", "Lokasi ini tersedia sebagai pilihan pekerjaan baru.");
        for (String key : NativeSites.keys(host.store(), false)) {
            ui.card(NativeSites.label(host.store(), key),
                    manager ? "Aktif · ketuk untuk menghapus dari daftar." : "Aktif",
                    manager ? () -> {
                        if (busy) return;
                        // Removal asks for confirmation first; async checks busy again when the
                        // confirm button is pressed.
                        new AlertDialog.Builder(host.activity())
                                .setTitle("Hapus lokasi dari daftar aktif?")
                                .setMessage(NativeSites.label(host.store(), key)
                                        + " tidak lagi menjadi pilihan pekerjaan baru. Catatan dan dokumen lama tetap tersimpan.")
                                .setNegativeButton("Batal", null)
                                .setPositiveButton("Hapus lokasi", (dialog, selected) -> async(() -> {
                                    office.changeSite("remove", key);
                                    return "Penghapusan dari daftar aktif dikonfirmasi server. Catatan lama tetap ada.";
                                })).show();
                    } : null);
        }
        if (manager) {
            // Restore buttons go only to keys that are inactive and have a revision above 0; an
            // inactive key with revision 0 gets none.
            for (String key : NativeSites.keys(host.store(), true)) {
                if (!NativeSites.active(host.store(), key)
                        && NativeSites.row(host.store(), key).optLong("revision") > 0) {
                    ui.button("Aktifkan kembali " + NativeSites.label(host.store(), key), false,
                            () -> async(() -> {
                                office.changeSite("restore", key);
                                return "Lokasi diaktifkan kembali oleh server.";
                            }));
                }
            }
            JSONArray pending = office.pendingSites();
            for (int i = 0; i < pending.length(); i++) {
                JSONObject intent = pending.optJSONObject(i);
                ui.button("Periksa / ulangi perubahan " + intent.optString("action") + " " +
                        intent.optString("name", intent.optString("key")), false,
                        () -> async(() -> {
                            // The stored intent object itself is sent again, so the server sees
                            // the same change identity.
                            office.retrySite(intent);
                            return "Perubahan dengan identitas sama diperiksa server.";
                        }));
            }
        }
        if (actor != null) ui.button("Keluar akun server", false, () -> async(() -> {
            office.logout();
            return "Keluar dari akun server. Pekerjaan lokal tetap bisa dibuka.";
        }));
        // Only direct children of root are checked, so inputs nested in other views keep their
        // enabled state.
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (busy && (child instanceof Button || child instanceof EditText)) child.setEnabled(false);
        }
    }

    private void async(Job job) {
        // A request while a job runs, or any request after close, is dropped without a message.
        if (busy || closed) return;
        busy = true;
        password = "";
        // Refreshing at once shows the busy note and disabled controls before the job finishes.
        host.refresh();
        jobs.submit(() -> {
            String result;
            try {
                result = job.run();
            } catch (Exception failure) {
                // An exception without a message falls back to a fixed notice; otherwise its own
                // message is shown.
                result = failure.getMessage() == null
                        ? "Layanan belum merespons. Daftar terakhir tetap disimpan." : failure.getMessage();
            }
            String message = result;
            host.activity().runOnUiThread(() -> {
                // busy is reset before the closed check, so a job finishing after the activity is
                // gone still releases the flag.
                busy = false;
                if (closed || host.activity().isDestroyed()) return;
                host.message(message);
                host.refresh();
            });
        });
    }

    @Override
    public void saveState(Bundle outState) {
        outState.putString("sites.url", url);
        outState.putString("sites.email", email);
        outState.putString("sites.name", name);
    }

    @Override
    public void restoreState(Bundle inState) {
        if (inState != null) {
            url = inState.getString("sites.url", "");
            email = inState.getString("sites.email", "");
            name = inState.getString("sites.name", "");
        }
        // The password is cleared whether or not a bundle was given.
        password = "";
    }

    /**
     * shutdownNow interrupts a running job and drops queued ones; a callback that still arrives is
     * ignored because closed is set.
     */
    @Override public void close() { closed = true; password = ""; jobs.shutdownNow(); }
    @Override public boolean beforeLeave(Runnable leave) {
        // Returning true while busy keeps the user on the screen after the wait message; leave is
        // not run here.
        if (busy) { host.message("Tunggu pemeriksaan lokasi selesai."); return true; }
        return false;
    }
}
