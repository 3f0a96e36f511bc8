/*
 * Runs a backup-and-restore screen. Rendering builds status cards and buttons from fields that
 * worker callbacks update, and each action runs on one background thread while busy and a shared
 * in-flight counter keep the buttons disabled. Creating a backup asks for a password twice and
 * holds it in pendingCreatePassword until the system document picker returns through result. It
 * then writes an encrypted temporary file to the chosen document and reads it back to compare size
 * and SHA-256. Opening a backup first probes whether the document is encrypted, asks for a
 * password only if it is, and inspects it into a Plan that the user confirms before apply runs.
 */
package id.co.cynolin.admin;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.json.JSONObject;

final class NativeBackupScreen implements NativeFeatureScreen {
    /**
     * Request codes passed to startActivityForResult and matched again in result, so the host has
     * to forward activity results to result for these flows to finish.
     */
    static final int CREATE = 4501, OPEN = 4502;
    /**
     * Static, so it counts work started by every instance of this screen. A fresh instance
     * rendered while an older instance's worker still runs sees a nonzero count and keeps its
     * buttons disabled. Each task increments it before submitting and decrements it in the
     * worker's finally block.
     */
    private static final AtomicInteger IN_FLIGHT = new AtomicInteger();
    /**
     * A single thread, so probe, create, inspect and apply tasks of this instance run one after
     * another and never overlap.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * closed is read on the worker thread and set on the UI thread, hence volatile. busy reflects
     * only this instance's own work.
     */
    private NativeFeatureHost host; private NativeBackup.Plan plan; private volatile boolean busy, closed;
    /**
     * render shows a card for status and error only when they are not blank. lastResult holds the
     * summary of the last completed restore.
     */
    private String status = "", error = ""; private JSONObject lastResult;
    /**
     * Owned by this screen from the moment the dialog hands it over until process takes it or
     * clearPendingPassword wipes it.
     */
    private char[] pendingCreatePassword; private AlertDialog passwordPrompt;
    /**
     * serverReset turns true as soon as apply starts and from then on makes beforeLeave run
     * restored. visible turns false when the user leaves, so a late picker result is refused.
     */
    private Runnable restored; private boolean visible, serverReset;

    void onRestored(Runnable action) { restored = action; }
    /**
     * True while this instance or any other instance still has backup work running.
     */
    boolean busy() { return busy || IN_FLIGHT.get() > 0; }
    /**
     * Unlike busy(), this ignores work started by other instances.
     */
    boolean ownsWork() { return busy; }

    /**
     * Runs again on every host.refresh(). host is stored here so later callbacks can reach the
     * activity, the store and the office connection.
     */
    @Override public void render(NativeFeatureHost host, LinearLayout root, String query) {
        this.host = host; visible = true; NativeFeatureUi ui = new NativeFeatureUi(host, root);
        ui.title("Cadangan & pemulihan", "Simpan salinan laporan, draf, foto, peta dan antrean dari semua lokasi.");
        ui.note("Akun dan izin server tidak disalin.");
        // Shown when this instance is idle but another instance's work is still counted.
        if (!busy && IN_FLIGHT.get() > 0) ui.card("Proses masih berjalan", "Tunggu pemeriksaan atau pemulihan sebelumnya selesai. Data belum boleh diubah selama proses ini.", null);
        if (!status.isBlank()) ui.card(busy ? "Sedang diproses" : "Hasil terakhir", status, null);
        if (!error.isBlank()) ui.card("Belum berhasil", error + "\nData sebelumnya tetap tersedia.", null);
        ui.button("Buat cadangan", true, this::chooseCreate).setEnabled(!busy());
        ui.note("Cadangan dilindungi sandi. Simpan berkas dan sandinya agar dapat dibuka saat perangkat diganti.");
        ui.button("Pulihkan dari cadangan", false, this::chooseOpen).setEnabled(!busy());
        // plan exists only after a successful inspection, and only until it is applied, cancelled
        // or closed.
        if (plan != null) {
            ui.card("Periksa isi cadangan", describe(plan.summary), null);
            ui.note("Data yang sama dilewati. Jika ada isi berbeda, pemulihan berhenti. Tidak ada pengiriman otomatis ke server.");
            if (!plan.canApply) ui.card("Ada data yang berbeda", plan.reason, null);
            ui.button("Pulihkan data ini", true, this::confirm).setEnabled(!busy() && plan.canApply);
            ui.button("Batalkan pilihan cadangan", false, () -> {
                // The plan's resources are discarded before the reference is dropped.
                NativeBackup.discard(plan); plan = null; error = "";
                status = "Pilihan dibatalkan. Data perangkat tidak diubah."; this.host.refresh();
            }).setEnabled(!busy());
        }
        if (lastResult != null) ui.card("Rincian pemulihan", describe(lastResult), null);
    }

    /**
     * Builds a multi-line summary. Missing counters print as 0 through optLong, and the restore
     * counters appear only when addedRows is present.
     */
    private static String describe(JSONObject s) {
        String out = (s.optBoolean("encrypted") ? "Dilindungi sandi" : "Cadangan lama tanpa enkripsi — simpan berkas secara privat")
                + "\nLaporan/catatan: " + s.optLong("records") + "\nDraf/perubahan sementara: " + s.optLong("drafts")
                + "\nFoto: " + s.optLong("photos") + "\nAntrean: " + s.optLong("queue")
                + " (belum selesai: " + s.optLong("pending") + ")";
        if (s.has("addedRows")) out += "\nBaris yang ditambahkan: " + s.optLong("addedRows")
                + "\nBaris sudah sama: " + s.optLong("identicalRows")
                + "\nBerkas ditambahkan: " + s.optLong("addedFiles")
                + "\nBerkas sudah sama: " + s.optLong("identicalFiles");
        // Instant.parse needs an ISO-8601 instant. The time is shown in the Asia/Makassar zone
        // with Indonesian month names, and if parsing or formatting fails the date line is simply
        // left out.
        if (s.has("createdAt")) try {
            out += "\nDibuat: " + Instant.parse(s.getString("createdAt")).atZone(ZoneId.of("Asia/Makassar"))
                    .format(DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm", Locale.forLanguageTag("id-ID"))) + " WITA";
        } catch (Exception ignored) { }
        return out;
    }
    /**
     * While any work runs it shows a wait message and refuses. After close it refuses without a
     * message.
     */
    private boolean available() { if (busy()) { host.message("Tunggu proses cadangan selesai."); return false; } return !closed; }
    /**
     * Copies the field text straight into a char array without building a String, so the caller
     * can wipe it afterwards.
     */
    private static char[] password(EditText input) { char[] out = new char[input.length()]; input.getText().getChars(0, out.length, out, 0); return out; }
    private static void wipe(char[] secret) { if (secret != null) Arrays.fill(secret, '\0'); }
    private void clearPendingPassword() { wipe(pendingCreatePassword); pendingCreatePassword = null; }
    private void dismissPassword() { if (passwordPrompt != null) { passwordPrompt.dismiss(); passwordPrompt = null; } }
    /**
     * Adds a required, labelled password field. Saved state, frozen text, autofill and
     * personalised keyboard learning are turned off for it. The filter allows 257 characters, so a
     * 257-character entry still reaches the over-256 check in the open path and gets an error.
     */
    private EditText passwordField(LinearLayout layout, String text) {
        TextView label = NativeFieldHelp.label(host.activity(), layout, text, NativeFieldHelp.Need.REQUIRED);
        EditText input = new EditText(host.activity()); input.setId(View.generateViewId()); NativeUiTheme.styleInput(input);
        input.setSingleLine(true); input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setContentDescription(text); input.setSaveEnabled(false); input.setFreezesText(false);
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(257)});
        layout.addView(NativeFieldHelp.inside(host.activity(), input, text, NativeFieldHelp.Need.REQUIRED), new LinearLayout.LayoutParams(-1, -2));
        // Linking the label needs the generated id set above.
        label.setLabelFor(input.getId());
        return input;
    }
    /**
     * Shows a password dialog and passes the array to onReady only after it passes validation. In
     * create mode NativeBackupCrypto.validateNewPassword checks the rules and a second field must
     * match.
     */
    private void askPassword(boolean create, Consumer<char[]> onReady) {
        // Any earlier prompt is dismissed so that passwordPrompt tracks only one dialog.
        if (!available()) return; dismissPassword();
        LinearLayout box = new LinearLayout(host.activity()); box.setOrientation(LinearLayout.VERTICAL);
        // Converts 20 density-independent pixels to pixels for the padding.
        int pad = Math.round(host.activity().getResources().getDisplayMetrics().density * 20); box.setPadding(pad, pad, pad, pad);
        TextView hint = new TextView(host.activity()); hint.setText(create
                ? "Buat sandi minimal 12 karakter. Simpan sendiri; aplikasi tidak menyimpannya. Tanpa sandi, cadangan tidak bisa dibuka."
                : "Masukkan sandi yang dipakai saat membuat cadangan. Aplikasi tidak menyimpan sandi ini.");
        hint.setTextSize(14); hint.setTextColor(-3088661); NativeUiTheme.textFace(hint, false);
        hint.setLineSpacing(Math.round(host.activity().getResources().getDisplayMetrics().density * 3), 1f);
        box.addView(hint);
        EditText first = passwordField(box, "Sandi cadangan"), second = create ? passwordField(box, "Ulangi sandi cadangan") : null;
        first.setImeOptions(first.getImeOptions() | (create ? EditorInfo.IME_ACTION_NEXT : EditorInfo.IME_ACTION_DONE));
        if (second != null) second.setImeOptions(second.getImeOptions() | EditorInfo.IME_ACTION_DONE);
        ScrollView scroll = new ScrollView(host.activity());
        scroll.addView(box);
        // The positive button's listener is null here and replaced in the show listener, so the
        // dialog stays open when validation fails.
        AlertDialog dialog = new AlertDialog.Builder(host.activity()).setTitle(create ? "Lindungi cadangan" : "Buka cadangan terenkripsi")
                .setView(scroll).setNegativeButton("Batal", null)
                .setPositiveButton(create ? "Lanjut pilih tempat" : "Buka cadangan", null).create();
        passwordPrompt = dialog;
        // Clears both fields however the dialog closes. passwordPrompt is reset only if a newer
        // dialog has not already replaced it.
        dialog.setOnDismissListener(d -> {
            first.getText().clear(); if (second != null) second.getText().clear();
            if (passwordPrompt == dialog) passwordPrompt = null;
        });
        dialog.setOnShowListener(visibleDialog -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            char[] value = password(first), confirmation = second == null ? null : password(second);
            // After a successful hand-off value is set to null, so the finally block's wipe skips
            // the array the consumer now holds. On a rejected entry or an early return both arrays
            // are wiped.
            try {
                // A rule break arrives as IllegalArgumentException, and its message is shown on
                // the first field. second is never null in create mode.
                if (create) { NativeBackupCrypto.validateNewPassword(value);
                    if (!Arrays.equals(value, confirmation)) { second.setError("Ulangan sandi belum sama."); return; }
                } else if (value.length == 0 || value.length > 256) {
                    first.setError("Masukkan sandi cadangan, maksimal 256 karakter."); return;
                }
                // If the screen was closed or left, nothing is passed on and the finally block
                // wipes the entry.
                if (closed || !visible) return; dialog.dismiss();
                // The consumer takes ownership of the password on success.
                try { onReady.accept(value); value = null; } catch (RuntimeException error) { wipe(value); fail("Proses cadangan belum dapat dimulai. Silakan ulangi."); }
            } catch (IllegalArgumentException rulesError) { first.setError(rulesError.getMessage());
            } finally { wipe(value); wipe(confirmation); }
        }));
        if (dialog.getWindow() != null) dialog.getWindow().addFlags(0x00002000);
        dialog.show();
    }
    /**
     * Wipes any old pending password and asks for a new one, then stores it and opens the
     * create-document picker. The picker's answer arrives in result with CREATE.
     */
    private void chooseCreate() {
        if (!available()) return; clearPendingPassword();
        askPassword(true, password -> {
            // Work may have started while the dialog was open. In that case the password is wiped
            // and dropped.
            if (!available()) { wipe(password); return; }
            pendingCreatePassword = password;
            // If the picker cannot be launched, the stored password is wiped right away.
            try { host.activity().startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("application/octet-stream")
                    .putExtra(Intent.EXTRA_TITLE, "Delta-" + NativeRules.today() + ".deltacadangan")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION),
                    CREATE);
            } catch (Exception error) { clearPendingPassword(); fail("Pemilih berkas belum tersedia. Silakan coba kembali."); } });
    }
    /**
     * Opens the system picker for any file type. The answer arrives in result with OPEN.
     */
    private void chooseOpen() {  if (!available()) return;
        try { host.activity().startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), OPEN);
        } catch (Exception error) { fail("Pemilih berkas belum tersedia. Silakan coba kembali."); }
    }

    /**
     * Returns true for the two codes this screen owns and false for any other, so the host can
     * route the rest. Every exit wipes the pending password unless it is handed to process.
     */
    boolean result(int code, int outcome, Intent data) {
        if (code == CREATE || code == OPEN) {
            // A cancelled picker, for example RESULT_CANCELED, leaves device data untouched and
            // only updates the status.
            if (outcome != android.app.Activity.RESULT_OK) {
                clearPendingPassword(); status = "Pemilihan berkas dibatalkan. Data perangkat tidak diubah.";
                if (host != null) host.refresh(); return true;
            }
            Uri uri = data == null ? null : data.getData();
            // Once the screen is closed, the result is consumed without touching the UI.
            if (host == null || closed) { clearPendingPassword(); return true; }
            if (!visible) { clearPendingPassword(); host.message("Halaman cadangan sudah berubah. Pilih kembali berkas dari Cadangan & pemulihan."); return true; }
            // Only content URIs are accepted. A null uri or any other scheme falls through to the
            // error at the end.
            if (uri != null && "content".equals(uri.getScheme())) {
                if (!available()) { clearPendingPassword(); return true; }
                if (code == OPEN) { clearPendingPassword(); probe(uri); return true; }
                // Ownership passes to process, which wipes the array in its worker's finally
                // block. The value is null if this instance never received a password, so the user
                // must start again.
                char[] reviewed = pendingCreatePassword; pendingCreatePassword = null;
                if (reviewed == null) { fail("Sandi tidak disimpan saat halaman dibuka ulang. Tekan Buat cadangan untuk mengulangi."); return true; }
                process(code, uri, reviewed); return true;
            }
            clearPendingPassword(); fail("Pilih berkas melalui pemilih Android."); return true;
        }
        return false;
    }
    /**
     * Checks on the worker whether the document is encrypted. Back on the UI thread it then either
     * asks for the password or calls process with a null password.
     */
    private void probe(Uri uri) {
        // busy and the counter rise before submitting, so the next render already disables the
        // buttons.
        busy = true; IN_FLIGHT.incrementAndGet(); error = ""; status = "Memeriksa pelindung cadangan…"; host.refresh();
        worker.submit(() -> {
            boolean encrypted = false; String message = null;
            try (InputStream input = host.activity().getContentResolver().openInputStream(uri)) {
                encrypted = NativeBackupCrypto.encrypted(input);
            } catch (Exception exception) { message = human(exception); } finally { IN_FLIGHT.decrementAndGet(); }
            // If the screen closed meanwhile, finishClosed runs on the worker and the UI is not
            // touched.
            if (closed) { finishClosed(); return; } boolean result = encrypted; String finalMessage = message;
            host.activity().runOnUiThread(() -> { busy = false;
                if (closed || host.activity().isDestroyed()) { finishClosed(); return; }
                if (finalMessage != null) { fail(finalMessage); return; } status = "";
                // busy is already false at this point, so available() lets the password prompt
                // open.
                if (result) {
                    host.refresh(); askPassword(false, password -> {
                        if (!available()) { wipe(password); return; } process(OPEN, uri, password); });
                } else process(OPEN, uri, null);
            });
        });
    }
    /**
     * In CREATE mode it writes an encrypted temp file, copies it to the document and verifies the
     * copy. In OPEN mode it inspects the document into a Plan.
     */
    private void process(int mode, Uri uri, char[] password) {
        error = ""; lastResult = null; busy = true; IN_FLIGHT.incrementAndGet();
        status = mode == CREATE ? "Membuat dan memeriksa cadangan…" : "Memeriksa seluruh isi cadangan…"; host.refresh();
        worker.submit(() -> {
            NativeBackup.Plan prepared = null; String message = null; File temp = null;
            try {
                if (mode == CREATE) {
                    // The temp file's digest is taken before copying so the saved copy can be
                    // checked against it.
                    temp = NativeBackup.prepareEncrypted(host.activity().getApplicationContext(), host.store(), password);
                    String temporaryDigest = NativeGeoPdf.sha(temp);
                    // Mode "wt" truncates the destination, so an older, longer file does not keep
                    // stray trailing bytes.
                    try (InputStream source = new FileInputStream(temp);
                            OutputStream destination = host.activity().getContentResolver().openOutputStream(uri, "wt")) {
                        // A null stream becomes an IOException, so the user gets a readable
                        // message.
                        if (destination == null) throw new IOException("Tempat cadangan tidak dapat ditulis.");
                        byte[] chunk = new byte[65536]; int read;
                        while ((read = source.read(chunk)) != -1) destination.write(chunk, 0, read); destination.flush();
                    }
                    // Read the saved document back and compare its size and digest with the temporary file.
                    MessageDigest digest = MessageDigest.getInstance("SHA-256"); long copied = 0;
                    try (InputStream saved = host.activity().getContentResolver().openInputStream(uri)) {
                        if (saved == null) throw new IOException("Cadangan belum dapat dibaca ulang.");
                        byte[] chunk = new byte[65536]; int read;
                        while ((read = saved.read(chunk)) != -1) {
                            // Stops as soon as the read-back grows past the temp size; for
                            // example, a 1000-byte temp whose copy reaches 1001 bytes fails at
                            // once.
                            copied += read; if (copied > temp.length()) throw new IOException("Ukuran cadangan tidak cocok.");
                            digest.update(chunk, 0, read);
                        }
                    }
                    StringBuilder savedDigest = new StringBuilder();
                    // Each byte becomes two lowercase hex digits; & 255 stops negative bytes from
                    // sign-extending, so -1 prints as ff. The string is compared with what
                    // NativeGeoPdf.sha returned for the temp file.
                    for (byte value : digest.digest()) savedDigest.append(String.format(Locale.ROOT, "%02x", value & 255));
                    // Size and digest must both match. A shorter copy fails on size even if
                    // reading ended cleanly.
                    if (copied != temp.length() || !temporaryDigest.equals(savedDigest.toString()))
                        throw new IOException("Hasil simpan cadangan belum utuh. Pilih tempat lain dan coba kembali.");
                } else {
                    try (InputStream input = host.activity().getContentResolver().openInputStream(uri)) {
                        if (input == null) throw new IOException("Cadangan tidak dapat dibaca.");
                        prepared = NativeBackup.inspect(host.activity().getApplicationContext(), host.store(), input, password);
                    }
                }
            } catch (Exception exception) { message = human(exception); }
            finally { wipe(password); if (temp != null) temp.delete(); IN_FLIGHT.decrementAndGet(); NativeDocumentEvents.changed(); }
            // A freshly prepared plan is discarded when no screen remains to show it.
            if (closed) { NativeBackup.discard(prepared); finishClosed(); return; }
            NativeBackup.Plan finalPrepared = prepared; String finalMessage = message;
            host.activity().runOnUiThread(() -> {
                busy = false;
                if (closed || host.activity().isDestroyed()) { NativeBackup.discard(finalPrepared); finishClosed(); return; }
                if (finalMessage != null) { error = finalMessage; status = ""; }
                else if (mode == CREATE) status = "Cadangan terenkripsi tersimpan dan berhasil dibaca ulang. Simpan sandinya; data asli tetap ada di perangkat.";
                else { NativeBackup.discard(plan); plan = finalPrepared;
                    status = finalPrepared.canApply ? "Cadangan utuh. Periksa ringkasan sebelum memulihkan."
                            : "Cadangan utuh, tetapi ada data lokal yang berbeda."; }
                host.refresh();
            });
        });
    }
    /**
     * The plan captured here is checked again in apply, so a plan replaced while the dialog was
     * open is not applied.
     */
    private void confirm() {
        if (!available() || plan == null || !plan.canApply) return; NativeBackup.Plan selected = plan;
        new AlertDialog.Builder(host.activity()).setTitle("Pulihkan cadangan ini?")
                .setMessage("Laporan, draf, foto dan antrean yang belum ada akan ditambahkan dengan identitas aslinya. Data yang sama dilewati. Akun server perlu masuk kembali, lalu periksa status antrean melalui Akses kantor.")
                .setNegativeButton("Batal", null).setPositiveButton("Pulihkan", (d, w) -> apply(selected)).show();
    }
    private void apply(NativeBackup.Plan selected) {
        // Identity check: the plan must still be the one the user confirmed.
        if (!available() || selected != plan) return;
        // serverReset is set before the work starts, so leaving afterwards goes through restored.
        busy = true; IN_FLIGHT.incrementAndGet(); serverReset = true; error = ""; status = "Memulihkan data dan memeriksa hasil…"; host.refresh();
        worker.submit(() -> {
            NativeBackup.Result result = null; String message = null;
            // The office connection is closed before NativeBackup.apply runs. A failure in either
            // step becomes the shown error.
            try { host.office().close(); result = NativeBackup.apply(host.activity().getApplicationContext(), host.store(), selected); }
            catch (Exception exception) { message = human(exception); }
            finally { IN_FLIGHT.decrementAndGet(); NativeDocumentEvents.changed(); }
            // After close the confirmed plan is discarded here, because no UI will consume it.
            if (closed) { NativeBackup.discard(selected); finishClosed(); return; }
            String finalMessage = message; NativeBackup.Result finalResult = result;
            host.activity().runOnUiThread(() -> { busy = false;
                if (closed || host.activity().isDestroyed()) { finishClosed(); return; }
                if (finalMessage != null) { error = finalMessage; status = "Pemulihan belum diterapkan. Periksa ulang berkas dan kondisi perangkat."; host.refresh(); return; }
                // The plan is used up, so it is discarded and cleared to hide its cards and
                // buttons.
                lastResult = finalResult.summary; NativeBackup.discard(plan); plan = null;
                status = "Pemulihan selesai. Data yang sama dilewati. Periksa status antrean melalui Akses kantor sebelum melanjutkan pengiriman."; host.refresh();
                // The dialog cannot be cancelled, so the user must press the button. It runs
                // restored if one is registered, and otherwise opens home.
                new AlertDialog.Builder(host.activity()).setTitle("Pemulihan selesai")
                        .setMessage(describe(lastResult) + "\n\nAkun server perlu masuk kembali. Tidak ada pengiriman otomatis.")
                        .setCancelable(false).setPositiveButton("Buka Beranda", (d, w) -> {
                            if (restored != null) restored.run(); else host.open("home");
                        }).show();
            });
        });
    }
    /**
     * Shows the exception's own message, with a general retry text when the message is null or
     * blank.
     */
    private static String human(Exception exception) {
        String text = exception.getMessage();
        if (text != null && !text.isBlank()) return text;
        return "Berkas belum dapat diproses. Pilih kembali cadangan yang utuh.";
    }
    /**
     * Clears status so that only the error card shows.
     */
    private void fail(String message) { error = message; status = ""; if (host != null) host.refresh(); }
    /**
     * Can run on the worker or the UI thread. It drops any plan and passes the store's close to
     * NativeStockCards.afterReads.
     */
    private void finishClosed() { busy = false; if (plan != null) { NativeBackup.discard(plan); plan = null; } if (host != null) NativeStockCards.afterReads(host.store()::close); }
    /**
     * Returning true keeps the user here, and continueLeaving is never called. That happens while
     * busy, and after a restore has started, when restored runs instead.
     */
    @Override public boolean beforeLeave(Runnable continueLeaving) {
        if (busy) { host.message("Tunggu proses cadangan selesai."); return true; }
        if (serverReset && restored != null) { restored.run(); return true; }
        visible = false; dismissPassword(); clearPendingPassword(); return false;
    }
    /**
     * closed makes running tasks discard their results. shutdown lets already-submitted tasks
     * finish, and if one is running, its closed check discards the plan through finishClosed.
     */
    @Override public void close() {
        closed = true; dismissPassword(); clearPendingPassword(); worker.shutdown();
        if (!busy) { if (plan != null) NativeBackup.discard(plan); plan = null; }
    }
}
