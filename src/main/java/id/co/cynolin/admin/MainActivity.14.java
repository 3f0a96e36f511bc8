package id.co.cynolin.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private NativeAssistantController assistant;
    private JSONObject assistantDocumentScope110;
    private NativePhotoCapture photoCapture;
    private final NativeRules.Navigation nav = new NativeRules.Navigation("work:fields");
    private NativeStore store;
    /**
     * One worker thread, so file jobs run one at a time and off the UI thread.
     */
    private final ExecutorService files = Executors.newSingleThreadExecutor();
    /**
     * Set on the UI thread and cleared on the worker thread, so it is volatile. One flag gates map
     * imports, PDF copies and exports together.
     */
    private volatile boolean openingPdf;
    private String scopedAccountId = "";
    private final NativeDailyReportScreen dailyReportScreen = new NativeDailyReportScreen();
    private final NativeBackupScreen backupScreen = new NativeBackupScreen();
    private String department = "infrastructure";
    private String jobDesk = "";
    private String site = "SAA";
    // Route and work scope of the pending map picker; a receipt from a changed scope is rejected.
    private String mapPickerRoute = "", mapPickerSite = "", mapPickerAccount = "", mapPickerJob = "";

    private void importMap(Uri uri) {
        // The scope is read and then cleared before any check, so a picker receipt is acted on at
        // most once.
        String route = mapPickerRoute, pickerSite = mapPickerSite;
        String pickerAccount = mapPickerAccount, pickerJob = mapPickerJob;
        clearMapPicker();
        // Rejects the receipt when no picker is pending, the page, site, account or job changed,
        // or the account is no longer the active one.
        if (route.isBlank() || !nav.current().equals(route) || !site.equals(pickerSite)
                || !scopedAccountId.equals(pickerAccount) || !jobDesk.equals(pickerJob)
                || !pickerAccount.equals(NativeAccountStorage.activeAccountId(getApplicationContext()))) {
            message("Halaman atau akun berubah. Pilih kembali peta dari lokasi kerja yang benar.");
            return;
        }
        // The store is captured so completion can tell whether it was swapped. The captured store
        // is the one closed if the activity is gone.
        final NativeStore scopedStore = store; var context = scopedStore.context();
        openingPdf = true; message("Membaca peta…");
        if (route.equals("maps")) render();
        files.execute(() -> {
            try { var name = "Peta GeoPDF";
                try (Cursor c = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                    if (c != null && c.moveToFirst()) name = c.getString(0);
                }
                var hash = NativeMaps.importStream(context, scopedStore, pickerSite, getContentResolver().openInputStream(uri), name);
                getPreferences(MODE_PRIVATE).edit().putString("map:" + pickerSite, hash).apply();
                NativeDocumentEvents.changed();
                runOnUiThread(() -> {
                    openingPdf = false; if (!alive()) return;
                    // The scope is checked again after the import, because the user may have
                    // navigated away while it ran. The map stays saved either way.
                    var stillActivePage = store == scopedStore && scopedAccountId.equals(pickerAccount)
                            && site.equals(pickerSite) && jobDesk.equals(pickerJob)
                            && nav.current().equals(route);
                    if (stillActivePage) {
                        var screen = feature(route);
                        if (screen != null) {
                            // A failure to adopt the new map into the form does not undo the saved
                            // map.
                            try { screen.onMapImported(hash); }
                            catch (Exception selectionAdoptionFailure) {
                                message("Peta tersimpan. Pilih kembali kartunya pada formulir rencana.");
                            }
                        }
                        render();
                    }
                    message("Peta tersimpan di " + NativeSites.label(scopedStore, pickerSite)
                            + ". Pilih atau gambar jalur untuk rencana pekerjaan."); });
            } catch (Exception failure) {
                // The flag is cleared before the alive check so it is never left set. In every
                // outcome the worker posts a close of the store to run once reads drain, if the
                // activity is no longer alive.
                runOnUiThread(() -> { openingPdf = false; if (alive()) { message(safe(failure));
                    if (store == scopedStore && nav.current().equals(route)) render(); } });
            } finally { runOnUiThread(() -> { if (!alive()) receiptRecovery.afterDrain(
                    () -> NativeStockCards.afterReads(scopedStore::close)); }); }
        });
    }

    private void documents() {
        heading("Dokumen", "Pilih berkas PDF untuk dibaca. Untuk peta berkoordinat, gunakan Peta pekerjaan.");
        add(button("Peta pekerjaan", false, () -> go("maps")), 10);
        var load = button(openingPdf ? "Menyalin dokumen…" : "Pilih dokumen", true, () -> {
            // This repeats the disabled state, because a tap can arrive before the next render.
            if (openingPdf) return;
            try { startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(
                    Intent.CATEGORY_OPENABLE).setType("application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    4101);
            } catch (Exception failure) { message("Pemilih dokumen belum tersedia."); } });
        load.setEnabled(!openingPdf); add(load, 18);
        renderRows(store.list("document", site, department));
    }

    private void chooseDesktopExport() {
        if (openingPdf) { message("Tunggu proses berkas selesai."); return; }
        var today = LocalDate.now();
        // DatePicker months are zero-based, so picking March gives monthIndex 2 and LocalDate
        // month 3. toString yields ISO yyyy-MM-dd.
        new DatePickerDialog(this, (ignored, year, monthIndex, day) -> { var exportDay = LocalDate.of(year, monthIndex + 1, day).toString();
            // Comparing these strings follows date order only while NativeRules.today() uses the
            // same ISO form.
            if (exportDay.compareTo(NativeRules.today()) > 0) { message("Pilih tanggal hari ini atau sebelumnya."); return; }
            new AlertDialog.Builder(this).setTitle("Ekspor data pemeriksaan")
                    .setMessage("Salinan catatan, foto, dokumen, GeoPDF dan riwayat pekerjaan tanpa enkripsi. Tanggal ringkasan: "
                            + exportDay + ". Berikan hanya kepada pemeriksa berwenang. Untuk pemulihan perangkat gunakan Cadangan & pemulihan; laporan ke web dikirim lewat Akses kantor. Data asli tetap tersimpan.")
                    .setPositiveButton("Pilih tempat simpan", (dialog, choice) -> { try {
                        // The day is kept in preferences because the save destination arrives
                        // later through onActivityResult. writeDesktopExport falls back to today
                        // when it is missing.
                        getPreferences(MODE_PRIVATE).edit().putString("desktop_export_day", exportDay).apply();
                        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/octet-stream")
                                .putExtra(Intent.EXTRA_TITLE, "Delta-" + exportDay + ".deltapaket"),
                                4103);
                    } catch (Exception failure) { message(safe(failure)); } })
                    .setNegativeButton("Batal", null).show();
        }, today.getYear(), today.getMonthValue() - 1, today.getDayOfMonth()).show();
    }

    private void writeDesktopExport(Intent data) {
        if (data == null || data.getData() == null) return;
        var uri = data.getData();
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) { message("Pilih tujuan melalui pemilih berkas Android."); return; }
        // This is checked before the flag is set, so a running job is never overlapped.
        if (openingPdf) { message("Tunggu proses berkas selesai lalu ulangi ekspor."); return; }
        var exportDay = getPreferences(MODE_PRIVATE).getString(
                "desktop_export_day", NativeRules.today());
        openingPdf = true; message("Menyiapkan salinan data pemeriksaan…");
        files.execute(() -> {
            File temporary = null;
            try {
                // The export is built in a temporary file that the finally block always deletes.
                temporary = NativeDesktopExport.prepare(this, store, exportDay);
                // Mode "wt" truncates the destination, so overwriting a larger file leaves no old
                // trailing bytes.
                try (OutputStream output = getContentResolver().openOutputStream(uri, "wt");
                     InputStream input = new FileInputStream(temporary)) {
                    if (output == null) throw new IOException("Tujuan ekspor belum dapat ditulis.");
                    var buffer = new byte[32 * 1024]; int read;
                    while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                    output.flush();
                }
                runOnUiThread(() -> { if (alive()) message("Berkas .deltapaket untuk pemeriksaan data berhasil disimpan. Pengiriman laporan ke web melalui Akses kantor."); });
            } catch (Exception failure) {
                runOnUiThread(() -> { if (alive()) message("Ekspor belum selesai: " + safe(failure) + ". Ulangi penyimpanan berkas."); });
            } finally {
                if (temporary != null) temporary.delete();
                openingPdf = false; runOnUiThread(() -> { if (!alive()) receiptRecovery.afterDrain(
                        () -> NativeStockCards.afterReads(store::close)); });
            }
        });
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // 4717: document chosen for the assistant
        if (request == 4717) {
            // The scope saved when the picker opened is used only once.
            var capturedScope = assistantDocumentScope110; assistantDocumentScope110 = null;
            if (result != RESULT_OK || data == null || data.getData() == null) return;
            if (assistant == null || capturedScope == null || !assistant.available()) {
                message("Pilih berkas kembali pada akun dan halaman yang aktif."); return;
            }
            assistant.documentSelected110(data.getData(), capturedScope);
            return;
        }
        // The daily report and backup screens claim their results first. Once those are handled, a
        // running backup blocks every other picker.
        if (dailyReportScreen.result(featureHost, request, result, data)) return;
        if (backupScreen.result(request, result, data)) return;
        if (backupScreen.busy()) {
            // Picker results arriving while a backup runs are refused.
            message("Cadangan sedang diproses. Pilih kembali foto atau dokumen setelah selesai.");
            return;
        }
        // 4103: destination of the desktop export
        if (request == 4103) {
            if (result == RESULT_OK) writeDesktopExport(data);
            return;
        }
        if (photoCapture.result(request, result, data)) return;
        // 4102: map picker; 4101: PDF document picker
        if (request == 4102 && (result != RESULT_OK || data == null
                || data.getData() == null)) {
            // A cancelled map pick drops the pending picker scope.
            clearMapPicker();
            return;
        }
        if (!(request == 4101 || request == 4102)
                || result != RESULT_OK || data == null || data.getData() == null) return;
        var uri = data.getData();
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            message("Pilih dokumen dari pemilih berkas Android."); return;
        }
        if (request == 4102) {
            importMap(uri);
            return;
        }
        // Site and department are captured at pick time, so a scope change during the copy does
        // not move the document.
        var scopedSite = site;
        var scopedDepartment = department;
        openingPdf = true; if (nav.current().equals("documents")) render();
        files.execute(() -> { File target = null; try { var name = "Dokumen PDF";
            try (Cursor cursor = getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
            }
            // A random name keeps the display name out of the file path and avoids collisions.
            var file = UUID.randomUUID().toString();
            var folder = new File(getFilesDir(), "documents");
            if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Folder dokumen belum tersedia.");
            target = new File(folder, file + ".pdf");
            var digest = MessageDigest.getInstance("SHA-256");
            // The SHA-256 hash is computed during the copy, so the source is read only once.
            long total = 0; var buffer = new byte[32 * 1024]; int read;
            try (InputStream input = getContentResolver().openInputStream(uri);
                 OutputStream output = new FileOutputStream(target)) {
                if (input == null) throw new IOException("Dokumen tidak dapat dibaca.");
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // The limit is 104857600 bytes (100 × 1024 × 1024). It is checked after
                    // counting a chunk but before writing it, so the stored file never exceeds 100
                    // MB.
                    if (total > 104857600L) throw new IOException("Batas dokumen 100 MB.");
                    output.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                }
            }
            int count;
            // Opening the file with PdfRenderer rejects non-PDF files and PDFs with no pages. The
            // copy is then deleted in the catch.
            try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(target,
                    ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(descriptor)) {
                count = renderer.getPageCount();
                if (count < 1) throw new IOException("PDF tidak mempunyai halaman.");
            }
            // Masking with 255 stops sign extension, so byte -1 becomes 255 and prints "ff" rather
            // than a negative value.
            var hex = new StringBuilder(); for (var by : digest.digest()) hex.append(
                    String.format(Locale.ROOT, "%02x", by & 255));
            var payload = new JSONObject().put("fileName", name).put("file", file + ".pdf")
                    .put("sha256", hex.toString()).put("bytes", total).put("pages", count);
            store.save("", 0, "document", scopedSite, scopedDepartment, name, payload, false); openingPdf = false;
            NativeDocumentEvents.changed();
            runOnUiThread(() -> { if (alive()) message("PDF tersimpan di perangkat."); });
        } catch (Exception failure) {
            if (target != null) target.delete(); openingPdf = false;
            runOnUiThread(() -> { if (alive()) { message(safe(failure)); if (nav.current().equals("documents")) render(); } }); }
            finally { runOnUiThread(() -> { if (!alive()) receiptRecovery.afterDrain(
                    () -> NativeStockCards.afterReads(store::close)); }); } });
    }

}
