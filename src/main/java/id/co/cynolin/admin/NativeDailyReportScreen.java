/*
 * Builds a daily report PDF for a chosen site and day from stored records, shows a paged preview,
 * then copies it to a user-chosen document or queues it and sends it to head office. Generate,
 * preview probe, queue load, send and save copy all run on one worker thread. Each result is
 * posted back to the UI thread and applied only while the generation counter and account binding
 * still match, so a newer request, an account switch or close() discards it. Saving, and sending a
 * fresh file, both need the preview confirmation, which records the file name and its SHA-256.
 * Form and file state survive recreation through the saveState/restoreState bundle keys.
 */
package id.co.cynolin.admin;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeDailyReportScreen implements NativeFeatureScreen {
    /**
     * Request code for the create-document picker started by save(). result() handles only this
     * code and returns false for any other, so the host can route other results elsewhere.
     */
    static final int SAVE_PDF = 4516;

    /**
     * Constant switch that gates the whole delivery queue section in render().
     */
    private static final boolean DIRECT_DELIVERY_ENABLED = true;

    /**
     * A single worker runs background jobs one after another, never in parallel. close() stops it
     * with shutdownNow, which interrupts the running job.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();

    /**
     * Reassigned on every render, adopt and result call, so callbacks always use the latest host.
     */
    private NativeFeatureHost host;
    /**
     * Account binding from binding() that the current screen state belongs to; render() resets
     * per-account state when it changes.
     */
    private String identity = "";
    /**
     * Incremented by each new request, by adopt, by an account change and by close; a background
     * result is applied only if the value it captured is still current.
     */
    private long generation;
    private boolean closed;
    /**
     * busy marks a running generate, send or save; picker marks an open save-location chooser.
     * Either one disables the controls and blocks leaving the screen.
     */
    private boolean busy;
    private boolean picker;
    private boolean previewLoading;

    /**
     * Site and day currently chosen in the form; the delivery list and hasFile() are filtered by
     * them.
     */
    private String selectedSite = "";
    private String day = NativeRules.today();
    private String error = "";
    private String status = "";

    /**
     * Describe the last generated or adopted PDF: its name under cache/daily-reports and the site,
     * day and binding it was built for. hasFile() shows it only when all of these match the
     * current selection and account.
     */
    private String fileName = "";
    private String fileSite = "";
    private String fileDay = "";
    private String fileIdentity = "";
    /**
     * Content URI the PDF was last copied to; its open and share buttons appear only while it is
     * set.
     */
    private String savedUri = "";
    /**
     * Report data returned by NativeDailyReportData.collect for the current file. Its warnings and
     * coverage are shown, and a fresh send needs it. It is not written to the bundle and adopt
     * clears it, so in both cases sending needs a new PDF.
     */
    private JSONObject prepared;
    /**
     * Page count, first-page size and SHA-256 from preparePreview, tagged with the file name they
     * were read from.
     */
    private JSONObject previewInfo;
    private int previewPage;
    private boolean showSourceDetails;

    /**
     * Set only when the user confirms in the preview. save() and a fresh deliver() go back to the
     * preview unless reviewedFile equals fileName and reviewedHash is non-blank.
     */
    private String reviewedFile = "";
    private String reviewedHash = "";

    /**
     * Cached result of NativeDailyReportDelivery.list. Setting queueLoaded to false makes the next
     * render start a reload, and queueLoading stops a second load from starting while one runs.
     */
    private JSONArray deliveries = new JSONArray();
    private boolean queueLoaded;
    private boolean queueLoading;
    private String queueError = "";

    /**
     * Takes over a PDF produced elsewhere for the host's own site. The day must be valid and not
     * later than today in a string comparison, and the account must pass the "reports:preview"
     * access check.
     */
    void adoptAssistantPdf(
            NativeFeatureHost target,
            File source,
            String reportDay
    ) throws Exception {
        if (
                closed
                || target == null
                || source == null
                || !NativeRules.validDate(reportDay)
                || reportDay.compareTo(NativeRules.today()) > 0
        ) {
            throw new IllegalStateException(
                    "Hasil laporan belum dapat dibuka."
            );
        }
        if (!NativeJobAccess.workRoute(
                target.jobDesk(),
                target.authorizationJobDesk(),
                target.manager(),
                "reports:preview",
                target.store(),
                target.site()
        )) {
            throw new IllegalStateException(
                    "Laporan tidak tersedia untuk akun ini."
            );
        }
        // Both this folder and the source are made canonical, so relative segments or other
        // spellings of the path resolve before the parent comparison.
        File expectedParent = new File(
                target.store().context().getCacheDir(),
                "daily-reports"
        ).getCanonicalFile();
        // Rejects symbolic links, files not directly inside the report folder, and names other
        // than 36 lowercase hex-or-hyphen characters plus ".pdf". It also rejects directories and
        // empty files. generatedFile() uses the same name pattern, so an adopted file can be found
        // later.
        if (
                Files.isSymbolicLink(source.toPath())
                || !source.getCanonicalFile().getParentFile()
                        .equals(expectedParent)
                || !source.getName().matches(
                        "[a-f0-9-]{36}\\.pdf"
                )
                || !source.isFile()
                || source.length() == 0L
        ) {
            throw new IllegalStateException(
                    "Berkas laporan tidak berasal dari ruang akun ini."
            );
        }
        // Adopting a file bumps the generation, so any generate, deliver or save still running for
        // this screen is dropped when it returns; busy is cleared, as that result will not clear it.
        host = target;
        identity = binding(target);
        generation++;
        busy = false;
        selectedSite = target.site();
        day = reportDay;
        fileName = source.getName();
        fileSite = target.site();
        fileDay = reportDay;
        // Matching fileIdentity to the binding lets generatedFile() accept the adopted file.
        // prepared stays null, so the send button is disabled until a PDF is generated.
        fileIdentity = identity;
        prepared = null;
        previewInfo = null;
        previewLoading = false;
        previewPage = 0;
        reviewedFile = "";
        reviewedHash = "";
        savedUri = "";
        error = "";
        status = "PDF siap diperiksa.";
    }

    /**
     * Key of the account's storage folder, joined by "|" to the service origin. It changes when
     * either the account or the server changes.
     */
    private String binding(NativeFeatureHost target) {
        return NativeAccountStorage.directoryKey(
                target.store().context(),
                target.accountId()
        ) + "|" + NativeAccountStorage.serviceOrigin(target.store().context());
    }

    // A background result is applied only while the screen, account and request generation are unchanged.
    private boolean current(String requestBinding, long requestGeneration) {
        // Besides the stated conditions, the activity must be neither finishing nor destroyed, and
        // the host's account must still be the active one in storage. The binding is recomputed
        // here, not read from the identity field.
        return !closed
                && host != null
                && !host.activity().isFinishing()
                && !host.activity().isDestroyed()
                && generation == requestGeneration
                && requestBinding.equals(binding(host))
                && host.accountId().equals(
                NativeAccountStorage.activeAccountId(host.store().context())
        );
    }

    @Override
    public void render(NativeFeatureHost target, LinearLayout root, String feature) {
        host = target;
        String currentBinding = binding(target);
        // An account or origin change bumps the generation, so running jobs are discarded, and
        // clears per-account state. The first render after construction also comes here because
        // identity starts empty; after restoreState on the same account it does not.
        if (!identity.equals(currentBinding)) {
            identity = currentBinding;
            generation++;
            prepared = null;
            previewInfo = null;
            previewLoading = false;
            reviewedFile = "";
            reviewedHash = "";
            error = "";
            status = "";
            savedUri = "";
            deliveries = new JSONArray();
            queueLoaded = false;
            queueLoading = false;
            // File fields are kept only when the file belongs to the new binding, for example
            // after switching back to the account that made it.
            if (!fileIdentity.equals(currentBinding)) {
                fileName = "";
                fileSite = "";
                fileDay = "";
            }
            busy = false;
            picker = false;
        }

        // Site keys come from NativeSites.keys(store, true). When that list is empty, the host's
        // own site is used alone.
        List<String> sites = new ArrayList<>(NativeSites.keys(
                target.store(),
                true
        ));
        if (sites.isEmpty() && !target.site().isBlank()) sites.add(target.site());
        // Keeps selectedSite inside the list: the host's site is preferred, then the first entry,
        // then empty. An empty site disables generation.
        if (selectedSite.isBlank() || !sites.contains(selectedSite)) {
            selectedSite = sites.contains(target.site())
                    ? target.site()
                    : sites.isEmpty() ? "" : sites.get(0);
        }

        NativeFeatureUi ui = new NativeFeatureUi(target, root);
        // The preview route draws only the preview and skips the form.
        if (feature.equals("reports:preview")) {
            renderPreview(ui);
            return;
        }

        ui.title(
                "Laporan harian PDF",
                "Pilih lokasi dan tanggal. Catatan pekerjaan dirangkum otomatis tanpa input ulang."
        );
        if (!sites.isEmpty()) {
            List<String> labels = new ArrayList<>();
            for (String key : sites) labels.add(NativeSites.label(target.store(), key));
            ui.choiceIndex(
                    "Lokasi laporan",
                    labels,
                    sites.indexOf(selectedSite),
                    index -> {
                        String next = sites.get(index);
                        if (!next.equals(selectedSite)) {
                            selectedSite = next;
                            error = "";
                            status = "";
                            target.refresh();
                        }
                    },
                    NativeFieldHelp.Need.REQUIRED
            ).setEnabled(!busy && !picker);
        } else {
            ui.note("Belum ada lokasi yang dapat dipilih. Perbarui daftar lokasi terlebih dahulu.");
        }
        // Changing the day updates state without calling refresh here.
        ui.date("Tanggal laporan", day, false, value -> {
            if (!day.equals(value)) {
                day = value;
                error = "";
                status = "";
            }
        }, NativeFieldHelp.Need.REQUIRED).setEnabled(!busy && !picker);

        ui.card(
                "Isi laporan",
                "Peta dan progres, unit dan jam kerja, ritase, DO, BBM, suku cadang, "
                        + "absensi, perawatan, kendala, serta foto yang terkait.",
                null
        );
        ui.note(
                "Catatan yang sudah disimpan dirangkum tanpa input ulang. "
                        + "Periksa hasil PDF terlebih dahulu, lalu simpan atau bagikan. "
                        + "Draf belum dihitung sebagai hasil pekerjaan."
        );
        // The route carries both site and day, and the brief button appears only when the access
        // check allows that route for the selected site.
        String briefRoute = "reports:brief:" + selectedSite + ":" + day;
        if (NativeJobAccess.workRoute(
                target.jobDesk(),
                target.authorizationJobDesk(),
                target.manager(),
                briefRoute,
                target.store(),
                selectedSite
        )) {
            ui.button(
                    "Lengkapi ringkasan harian",
                    false,
                    () -> target.open(briefRoute)
            ).setEnabled(!busy && !picker);
            ui.note(
                    "Cuaca, keselamatan dan arahan besok dapat dilengkapi melalui "
                            + "ringkasan harian. Data pekerjaan lain tetap memakai "
                            + "catatan yang sudah disimpan."
            );
        }
        ui.button(busy ? "Menyusun laporan…" : "Buat PDF otomatis", true, this::generate)
                .setEnabled(!busy && !picker && !selectedSite.isBlank());

        if (!status.isBlank()) ui.card(busy ? "Sedang diproses" : "Hasil ekspor", status, null);
        if (!error.isBlank()) ui.error(new IllegalStateException(error));

        // Changing the site or day hides this section because hasFile() no longer matches; the
        // cached file itself is left in place.
        if (hasFile()) {
            ui.section("PDF siap", "Lokasi: " + NativeSites.label(target.store(), fileSite)
                    + " · Tanggal: " + fileDay);
            ui.button("Periksa hasil PDF", true, this::showPreview).setEnabled(!busy && !picker);
            ui.button("Simpan PDF", false, this::save).setEnabled(!busy && !picker);
            // Fresh send, with no stored entry. It stays disabled while prepared is null, for
            // example after an adopt or a restore.
            ui.button(
                    "Kirim ke Admin Kantor Pusat",
                    true,
                    () -> deliver(null)
            ).setEnabled(!busy && !picker && prepared != null);
            if (prepared != null) {
                JSONArray warnings = prepared.optJSONArray("warnings");
                // For example, three warnings give the note "3 catatan kelengkapan …"; none gives
                // the plain source note.
                int warningCount = warnings == null ? 0 : warnings.length();
                ui.note(warningCount == 0
                        ? "PDF memakai sumber catatan yang tersedia."
                        : warningCount + " catatan kelengkapan sumber tercantum pada PDF.");
                ui.button(
                        showSourceDetails ? "Tutup rincian sumber" : "Lihat cakupan dan catatan",
                        false,
                        () -> {
                            showSourceDetails = !showSourceDetails;
                            target.refresh();
                        }
                );
                if (showSourceDetails) {
                    // The "coverage" text falls back to "scope" when coverage is absent.
                    String coverage = prepared.optString(
                            "coverage",
                            prepared.optString("scope")
                    );
                    if (!coverage.isBlank()) ui.note(coverage);
                    if (warnings != null) {
                        for (int i = 0; i < warnings.length(); i++) {
                            ui.note(warnings.optString(i));
                        }
                    }
                }
            }
            if (!savedUri.isBlank()) {
                ui.button("Buka PDF tersimpan", false, () -> openSaved(false));
                ui.button("Bagikan PDF tersimpan", false, () -> openSaved(true));
            }
            ui.note(
                    "Jika catatan berubah setelah PDF dibuat, buat PDF kembali agar "
                            + "isinya mengikuti data terbaru."
            );
        }

        if (DIRECT_DELIVERY_ENABLED) {
            ui.section(
                    "Kiriman Kantor Pusat",
                    "Diterima Kantor Pusat belum berarti sudah diterbitkan ke Wallboard."
            );
            // Starts at most one background load; later renders see queueLoading and do not start
            // another.
            if (!queueLoaded && !queueLoading) loadQueue();
            // Any exception while drawing entries ends the loop and adds one note; cards drawn
            // before it remain.
            try {
                int shown = 0;
                for (int i = 0; i < deliveries.length(); i++) {
                    JSONObject item = deliveries.optJSONObject(i);
                    // Entries marked invalid are shown whatever site and day are selected, before
                    // the filter below.
                    if (item.optBoolean("invalid")) {
                        ui.card(
                                "Kiriman perlu diperiksa",
                                item.optString(
                                        "message",
                                        "Berkas atau identitas kiriman belum lengkap. "
                                                + "Sumber tetap disimpan; buat ulang PDF dari catatan asli."
                                ),
                                null
                        );
                        continue;
                    }
                    // Other entries are listed only for the selected site and day.
                    if (
                            !item.optString("site").equals(selectedSite)
                            || !item.optString("date").equals(day)
                    ) {
                        continue;
                    }
                    shown++;
                    // An entry counts as accepted only if "state", or "status" when state is
                    // missing, equals "received". Any other value gets a retry button that passes
                    // the stored entry to deliver().
                    boolean accepted = item.optString(
                            "state",
                            item.optString("status")
                    ).equals("received");
                    ui.card(
                            accepted
                                    ? "Diterima Kantor Pusat"
                                    : "Belum terkirim",
                            item.optString("fileName")
                                    + "\n"
                                    + (accepted
                                    ? "Admin dapat memeriksa laporan dan menerbitkannya."
                                    : "PDF tetap disimpan di perangkat. Gunakan Coba kirim lagi saat jaringan tersedia."),
                            null
                    );
                    if (!accepted) {
                        ui.button(
                                "Coba kirim lagi",
                                false,
                                () -> deliver(item)
                        ).setEnabled(!busy && !picker);
                    }
                }
                // The reload button clears the error and marks the queue unloaded, so the next
                // render calls loadQueue().
                if (!queueError.isBlank()) {
                    ui.note(queueError);
                    ui.button("Baca daftar kiriman lagi", false, () -> {
                        queueLoaded = false;
                        queueError = "";
                        target.refresh();
                    }).setEnabled(!queueLoading && !busy);
                } else if (shown == 0) {
                    ui.note(queueLoading
                            ? "Membaca daftar kiriman…"
                            : "Belum ada PDF yang dikirim untuk lokasi dan tanggal ini.");
                }
            } catch (Exception displayError) {
                ui.note(
                        "Daftar kiriman belum dapat dibaca. PDF dan catatan asli tetap disimpan."
                );
            }
        }

        // The primary action opens the preview when a matching file exists and otherwise generates
        // one.
        if (!busy && !picker && !selectedSite.isBlank()) {
            target.primaryAction(
                    hasFile() ? "Periksa hasil PDF" : "Buat PDF otomatis",
                    hasFile() ? this::showPreview : this::generate
            );
        }
    }

    /**
     * Navigates to the preview route; does nothing with no matching file or while work is running.
     */
    private void showPreview() {
        if (!hasFile() || busy || picker) return;
        host.open("reports:preview");
    }

    /**
     * Hashes the PDF and opens it with PdfRenderer only to read the page count and first-page
     * size. It runs once at a time because previewLoading guards re-entry from repeated renders.
     */
    private void preparePreview() {
        if (previewLoading || closed || !hasFile()) return;
        File pdf = generatedFile();
        String file = fileName;
        String binding = binding(host);
        previewLoading = true;
        error = "";
        work.execute(() -> {
            JSONObject info = null;
            String failure = "";
            try {
                String sha = NativeGeoPdf.sha(pdf);
                try (
                        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(
                                pdf,
                                ParcelFileDescriptor.MODE_READ_ONLY
                        );
                        PdfRenderer renderer = new PdfRenderer(descriptor)
                ) {
                    // A PDF with no pages counts as a failure, and the user is told to regenerate
                    // it.
                    if (renderer.getPageCount() < 1) throw new IOException("Halaman PDF belum tersedia.");
                    try (PdfRenderer.Page page = renderer.openPage(0)) {
                        info = NativeSupply.obj(
                                "file", file,
                                "sha256", sha,
                                "pageCount", renderer.getPageCount(),
                                "width", page.getWidth(),
                                "height", page.getHeight()
                        );
                    }
                }
            } catch (Exception exception) {
                failure = "Pratinjau PDF belum dapat dibuka. Buat PDF kembali; catatan asli tetap tersimpan.";
            }
            final JSONObject finalInfo = info;
            final String finalFailure = failure;
            host.activity().runOnUiThread(() -> {
                // The result is dropped if the screen closed, the account binding changed, or a
                // different file became current while it ran.
                if (closed || !binding.equals(binding(host)) || !fileName.equals(file)) return;
                previewLoading = false;
                previewInfo = finalInfo;
                // Keeps the page index inside the new page count. For example, page 5 restored for
                // a 3-page file gives min(5, 2) = 2.
                if (finalInfo != null) previewPage = Math.max(
                        0,
                        Math.min(previewPage, finalInfo.optInt("pageCount") - 1)
                );
                error = finalFailure;
                host.refresh();
            });
        });
    }

    /**
     * Draws the preview: page navigation, a page view and zoom controls. The confirm action stores
     * what was reviewed and then starts a save.
     */
    private void renderPreview(NativeFeatureUi ui) {
        if (!hasFile()) {
            ui.note("PDF pada lokasi dan tanggal ini belum tersedia. Buat PDF terlebih dahulu.");
            ui.button("Kembali ke laporan harian", true, () -> host.complete("reports:home"));
            return;
        }
        ui.note(
                "Periksa angka, peta dan foto sebelum menyimpan. "
                        + "Cubit atau tekan + untuk memperbesar halaman."
        );
        if (!error.isBlank()) ui.error(new IllegalStateException(error));
        // Progress or save status is repeated here while busy or once a saved copy exists.
        if (busy || !savedUri.isBlank()) ui.note(status);
        JSONObject preview = previewInfo;
        // With no info for the current file, the screen either offers a retry after an error or
        // starts the probe. The retry clears previewInfo and error first so the probe can run
        // again.
        if (preview == null || !preview.optString("file").equals(fileName)) {
            if (!error.isBlank()) {
                ui.note(error);
                ui.button("Coba buka pratinjau lagi", true, () -> {
                    previewInfo = null;
                    error = "";
                    preparePreview();
                });
            } else {
                ui.note("Membuka pratinjau PDF…");
                preparePreview();
            }
            ui.button("Kembali ke laporan harian", false, () -> host.complete("reports:home"));
            return;
        }
        int pages = preview.optInt("pageCount");
        // Clamped again on each render, so navigation can never go past the last page, even with a
        // count of 1.
        previewPage = Math.max(0, Math.min(previewPage, pages - 1));
        ui.section("Halaman " + (previewPage + 1) + " dari " + pages, "");
        LinearLayout pageControls = new LinearLayout(host.activity());
        Button previous = NativeArt.button(
                host.activity(),
                "Sebelumnya",
                false,
                0,
                () -> {
                    if (previewPage > 0) {
                        previewPage--;
                        host.refresh();
                    }
                }
        );
        Button next = NativeArt.button(
                host.activity(),
                "Berikutnya",
                false,
                0,
                () -> {
                    if (previewPage < pages - 1) {
                        previewPage++;
                        host.refresh();
                    }
                }
        );
        previous.setEnabled(previewPage > 0);
        next.setEnabled(previewPage < pages - 1);
        pageControls.addView(
                previous,
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        );
        pageControls.addView(
                next,
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
        );
        ui.add(pageControls, 8);

        // The page view gets the file, the page index, the first page's size and the SHA-256 from
        // the probe.
        NativeDailyReportPageView page = new NativeDailyReportPageView(
                host.activity(),
                generatedFile(),
                NativeSupply.obj(
                        "pageIndex", previewPage,
                        "width", preview.optInt("width"),
                        "height", preview.optInt("height")
                ),
                preview.optString("sha256")
        );
        ui.add(page, 10).setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        ui.dp(360)
                )
        );
        LinearLayout zoomControls = new LinearLayout(host.activity());
        // Three zoom buttons: zoom by 0.75 to shrink, fit the page, and zoom by 1.5 to enlarge.
        // The middle one takes twice the width.
        String[] labels = {"−", "Sesuai layar", "+"};
        String[] descriptions = {
                "Perkecil halaman PDF",
                "Tampilkan seluruh halaman PDF",
                "Perbesar halaman PDF"
        };
        for (int index = 0; index < labels.length; index++) {
            final int command = index;
            Button button = NativeArt.button(host.activity(), labels[index], false, 0, () -> {
                if (command == 0) page.zoomBy(.75f);
                else if (command == 1) page.fitPage();
                else page.zoomBy(1.5f);
            });
            button.setContentDescription(descriptions[index]);
            zoomControls.addView(button, new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    command == 1 ? 2f : 1f
            ));
        }
        ui.add(zoomControls, 8);
        if (!savedUri.isBlank()) {
            ui.button("Buka PDF tersimpan", false, () -> openSaved(false));
            ui.button("Bagikan PDF tersimpan", false, () -> openSaved(true));
        }
        ui.button("Kembali ke pilihan laporan", false, () -> host.complete("reports:home"));
        if (!busy && !picker) {
            // Confirming records this file name and the hash read by the probe, then calls save().
            // result() compares the file against this hash again before copying.
            host.primaryAction("Sudah diperiksa, simpan PDF", () -> {
                reviewedFile = fileName;
                reviewedHash = previewInfo.optString("sha256");
                save();
            });
        }
    }

    /**
     * Reads the delivery list in the background. The failure text is preset and cleared only when
     * list() returns, so any exception leaves an empty list with that message.
     */
    private void loadQueue() {
        if (host == null || closed || queueLoading) return;
        String binding = binding(host);
        Context appContext = host.store().context();
        queueLoading = true;
        work.execute(() -> {
            JSONArray items = new JSONArray();
            String failure = "Daftar kiriman belum dapat dibaca. Berkas tetap disimpan; coba baca kembali.";
            try {
                items = NativeDailyReportDelivery.list(appContext);
                failure = "";
            } catch (Exception ignored) {
            }
            final JSONArray finalItems = items;
            final String finalFailure = failure;
            host.activity().runOnUiThread(() -> {
                // Dropped only if the screen closed or the account binding changed; the generation
                // is not checked here.
                if (closed || !binding.equals(binding(host))) return;
                queueLoading = false;
                queueLoaded = true;
                queueError = finalFailure;
                deliveries = finalItems;
                host.refresh();
            });
        });
    }

    /**
     * Returns the path only when the name fits the generated pattern and the file belongs to the
     * current binding, otherwise null. Whether the file exists is left to callers.
     */
    private File generatedFile() {
        if (host == null || !fileName.matches("[a-f0-9-]{36}\\.pdf")
                || !fileIdentity.equals(binding(host))) return null;
        return new File(
                new File(host.store().context().getCacheDir(), "daily-reports"),
                fileName
        );
    }

    /**
     * True only for a non-empty regular file built for the selected site and day on the current
     * account.
     */
    private boolean hasFile() {
        File file = generatedFile();
        return fileSite.equals(selectedSite)
                && fileDay.equals(day)
                && file != null
                && file.isFile()
                && file.length() > 0L;
    }

    /**
     * Collects records for the selected site and day under a read lease, writes the PDF, then
     * opens the preview on success.
     */
    private void generate() {
        if (busy || picker || closed || host == null) return;
        String requestSite = selectedSite;
        String requestDay = day;
        // Dates are compared as strings with today, so a later day is refused before any work
        // starts.
        if (!NativeRules.validDate(requestDay) || requestDay.compareTo(NativeRules.today()) > 0) {
            error = "Pilih tanggal hari ini atau sebelumnya.";
            host.refresh();
            return;
        }
        String requestBinding = binding(host);
        String requestAccount = host.accountId();
        // Pre-incrementing makes any earlier running result stale when it returns.
        long requestGeneration = ++generation;
        NativeReadLease lease = new NativeReadLease(host.store());
        busy = true;
        error = "";
        status = "Membaca catatan dan foto. Data asli tetap tersimpan.";
        host.refresh();
        work.execute(() -> {
            JSONObject built = null;
            File produced = null;
            String failure;
            try {
                JSONObject[] builtRef = new JSONObject[1];
                produced = lease.read(store -> {
                    // The account is checked before collecting and again after, together with the
                    // interrupt flag set by close(). This keeps a switch during the slow collect
                    // from writing a PDF of one account's data under another.
                    if (!requestAccount.equals(NativeAccountStorage.activeAccountId(
                            store.context()
                    )) || !requestBinding.equals(binding(host))) {
                        throw new IOException("Akun berubah. Buka kembali laporan pada akun yang benar.");
                    }
                    builtRef[0] = NativeDailyReportData.collect(
                            store,
                            requestSite,
                            requestDay
                    );
                    if (Thread.currentThread().isInterrupted()
                            || !requestAccount.equals(NativeAccountStorage.activeAccountId(store.context()))) {
                        throw new IOException("Penyusunan dihentikan karena akun berubah.");
                    }
                    return NativeDailyReportPdf.write(store.context(), builtRef[0]);
                });
                built = builtRef[0];
                failure = "";
            } catch (Exception exception) {
                // The exception message is shown when present; a null message falls back to a
                // generic text.
                failure = exception.getMessage() == null
                        ? "Laporan belum dapat dibuat. Catatan asli tetap disimpan."
                        : exception.getMessage();
            }
            final File finalFile = produced;
            final String finalFailure = failure;
            final JSONObject finalBuilt = built;
            host.activity().runOnUiThread(() -> {
                // A stale result deletes the PDF it produced, so cache files from discarded runs
                // do not pile up.
                if (!current(requestBinding, requestGeneration)) {
                    if (finalFile != null) finalFile.delete();
                    return;
                }
                busy = false;
                if (finalFile == null) {
                    error = finalFailure;
                    status = "PDF belum dibuat. Periksa sumber atau coba lagi.";
                } else {
                    // Success replaces all file fields at once and clears review, save and preview
                    // state, so the new file must be checked again.
                    fileName = finalFile.getName();
                    fileSite = requestSite;
                    fileDay = requestDay;
                    fileIdentity = requestBinding;
                    prepared = finalBuilt;
                    savedUri = "";
                    previewInfo = null;
                    previewPage = 0;
                    reviewedFile = "";
                    reviewedHash = "";
                    status = "PDF selesai disusun. Periksa hasilnya sebelum disimpan.";
                }
                if (finalFile != null) host.open("reports:preview");
                else host.refresh();
            });
        });
    }

    /**
     * With no entry, sends the current reviewed PDF as a new delivery. With a stored queue entry,
     * it retries that entry without file or review checks.
     */
    private void deliver(JSONObject existing) {
        if (busy || picker || host == null || closed) return;
        if (existing == null && (!hasFile() || prepared == null)) {
            error = "Buat PDF kembali sebelum mengirim ke Kantor Pusat.";
            host.refresh();
            return;
        }
        // A fresh send needs the same review as save(); without it the user is sent to the preview
        // instead.
        if (existing == null && (!reviewedFile.equals(fileName) || reviewedHash.isBlank())) {
            showPreview();
            return;
        }
        File pdf = existing == null ? generatedFile() : null;
        final String expectedHash = existing == null ? reviewedHash : "";
        // Taken on the UI thread before the worker starts.
        final JSONObject report = prepared == null ? null : NativeJson.copy(prepared);
        final JSONObject stored = existing == null ? null : NativeJson.copy(existing);
        String requestBinding = binding(host);
        String requestAccount = host.accountId();
        // Stored as the running request, so a result from any earlier generate, save or send is
        // discarded.
        long requestGeneration = ++generation;
        NativeReadLease lease = new NativeReadLease(host.store());
        busy = true;
        error = "";
        status = "Menyimpan kiriman di perangkat, lalu mengirim ke Kantor Pusat…";
        host.refresh();
        work.execute(() -> {
            JSONObject result = null;
            String failure;
            final JSONObject[] resultRef = new JSONObject[1];
            try {
                // Runs under a read lease. The account is checked first so a send never runs under
                // a different active account.
                result = lease.read(store -> {
                    JSONObject item = stored;
                    if (!requestAccount.equals(NativeAccountStorage.activeAccountId(
                            store.context()
                    ))) {
                        throw new IOException("Akun berubah. Buka kiriman pada akun asal.");
                    }
                    // A fresh send is enqueued first with the reviewed hash, so the entry exists
                    // on the device even if the network send then fails.
                    if (item == null) {
                        item = NativeDailyReportDelivery.enqueueReviewed(
                                store.context(),
                                report,
                                pdf,
                                expectedHash
                        );
                    }
                    // Recording the entry before sending lets the failure message tell "not
                    // prepared" apart from "prepared but not received".
                    resultRef[0] = item;
                    // A new office client is opened for each send and closed by try-with-resources
                    // even when sending throws.
                    try (NativeDailyReportOffice office = new NativeDailyReportOffice(store)) {
                        return NativeDailyReportDelivery.send(
                                store,
                                office.office,
                                item
                        );
                    }
                });
                failure = "";
            } catch (Exception exception) {
                String message = exception.getMessage();
                // Null, blank or over-500-character messages are replaced with a short generic
                // hint.
                if (message == null || message.isBlank() || message.length() > 500) {
                    message = "Periksa koneksi, akun dan ruang penyimpanan.";
                }
                failure = resultRef[0] == null
                        ? "Kiriman belum berhasil disiapkan. " + message
                        : "Kiriman belum diterima Kantor Pusat. " + message
                                + " PDF dan ID kiriman tetap disimpan; gunakan Coba kirim lagi.";
            }
            JSONObject finalResult = result;
            String finalFailure = failure;
            host.activity().runOnUiThread(() -> {
                if (!current(requestBinding, requestGeneration)) return;
                busy = false;
                // Marks the queue unloaded so the next render reads the updated list.
                queueLoaded = false;
                // A null result or any state other than "received" is reported as not accepted,
                // whether or not an exception occurred.
                if (finalResult == null
                        || !finalResult.optString(
                                "state",
                                finalResult.optString("status")
                        ).equals("received")) {
                    error = finalFailure.isBlank()
                            ? "Kiriman belum diterima. Gunakan Coba kirim lagi."
                            : finalFailure;
                    status = "PDF dan catatan asli tetap disimpan.";
                } else {
                    status = "Laporan diterima Kantor Pusat. "
                            + "Admin yang akan memeriksa dan menerbitkannya ke Wallboard.";
                }
                host.refresh();
            });
        });
    }

    /**
     * Opens the system create-document picker for the reviewed PDF; the copy happens in result().
     */
    private void save() {
        if (!hasFile() || busy || picker) return;
        if (!reviewedFile.equals(fileName) || reviewedHash.isBlank()) {
            showPreview();
            return;
        }
        try {
            // Set before launching so controls stay disabled until result() clears it; a launch
            // failure clears it again below.
            picker = true;
            // The site is sanitised by replacing every character outside letters, digits, "_" and
            // "-" with "-". For example, site "A/1 B" gives "A-1-B" in the suggested name.
            String suggested = "Arunika-Laporan-Harian-"
                    + fileSite.replaceAll("[^A-Za-z0-9_-]", "-")
                    + "-"
                    + fileDay
                    + ".pdf";
            host.activity().startActivityForResult(
                    new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .setType("application/pdf")
                            .putExtra(Intent.EXTRA_TITLE, suggested)
                            .addFlags(
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            ),
                    SAVE_PDF
            );
        } catch (Exception exception) {
            picker = false;
            error = "Pemilih tempat simpan belum dapat dibuka. Coba kembali.";
            host.refresh();
        }
    }

    /**
     * Handles the picker result: checks the destination, then copies and verifies in the
     * background. It returns true for the save request code whatever the outcome.
     */
    boolean result(
            NativeFeatureHost target,
            int request,
            int resultCode,
            Intent data
    ) {
        if (request != SAVE_PDF) return false;
        host = target;
        picker = false;
        // Cancelling only updates the status; the generated file stays available.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            status = "Penyimpanan dibatalkan. PDF yang sudah dibuat masih tersedia.";
            target.refresh();
            return true;
        }
        Uri destination = data.getData();
        File source = generatedFile();
        // Only content URIs are accepted, and the source must still exist on the current binding.
        if (!"content".equals(destination.getScheme())
                || source == null
                || !source.isFile()) {
            error = "PDF asal atau tujuan tidak tersedia. Buat PDF kembali pada akun yang benar.";
            target.refresh();
            return true;
        }
        try {
            // Keeps read access to the destination when the picker granted it, so the open and
            // share buttons can work later. A refusal is ignored and the save continues.
            if ((data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) {
                target.activity().getContentResolver().takePersistableUriPermission(
                        destination,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                );
            }
        } catch (SecurityException ignored) {
        }

        String requestBinding = binding(target);
        String expectedHash = reviewedHash;
        // Pre-incremented so this save supersedes earlier running work.
        long requestGeneration = ++generation;
        busy = true;
        error = "";
        status = "Menyimpan PDF…";
        target.refresh();
        work.execute(() -> {
            boolean copied = false;
            String failure = "";
            try {
                if (!requestBinding.equals(binding(target))) {
                    throw new IOException("Akun berubah. Penyimpanan dihentikan.");
                }
                // The file is re-hashed and must equal the hash seen in the preview; otherwise
                // nothing is written.
                if (expectedHash.isBlank() || !expectedHash.equals(NativeGeoPdf.sha(source))) {
                    throw new IOException("Berkas PDF berubah setelah diperiksa. Buka pratinjau kembali sebelum menyimpan.");
                }
                // Mode "wt" truncates the destination, so an existing longer document is fully
                // replaced.
                try (
                        InputStream input = new FileInputStream(source);
                        OutputStream output = target.activity().getContentResolver()
                                .openOutputStream(destination, "wt")
                ) {
                    if (output == null) {
                        throw new IOException("Tujuan belum dapat ditulis. Pilih tempat lain.");
                    }
                    byte[] buffer = new byte[32 * 1024];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        // Checked between chunks so close() can stop a long copy.
                        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
                        output.write(buffer, 0, read);
                    }
                    output.flush();
                }
                // Reads the written document back and hashes it with SHA-256.
                try (InputStream verification = target.activity().getContentResolver()
                        .openInputStream(destination)) {
                    if (verification == null) throw new IOException("PDF tersimpan belum dapat diperiksa.");
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    byte[] buffer = new byte[32 * 1024];
                    for (int read; (read = verification.read(buffer)) != -1; ) {
                        digest.update(buffer, 0, read);
                    }
                    StringBuilder saved = new StringBuilder();
                    for (byte value : digest.digest()) {
                        // Masking with 0xff keeps each byte unsigned, so byte -1 becomes "ff", not
                        // a negative value.
                        saved.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                    }
                    // The saved bytes must hash the same as the source, hashed again here; a
                    // partial write fails and savedUri stays unset.
                    if (!saved.toString().equals(NativeGeoPdf.sha(source))) {
                        throw new IOException("PDF belum tersimpan lengkap. Ulangi Simpan PDF.");
                    }
                }
                copied = true;
            } catch (Exception exception) {
                failure = exception.getMessage() == null
                        ? "PDF belum dapat disimpan. File asal tetap tersedia."
                        : exception.getMessage();
            }
            final boolean finished = copied;
            final String finalFailure = failure;
            target.activity().runOnUiThread(() -> {
                if (!current(requestBinding, requestGeneration)) return;
                busy = false;
                if (finished) {
                    savedUri = destination.toString();
                    status = "PDF berhasil disimpan dan isinya sudah diperiksa.";
                } else {
                    error = finalFailure;
                    status = "Penyimpanan belum selesai. PDF asal tetap tersedia untuk dicoba kembali.";
                }
                target.refresh();
            });
        });
        return true;
    }

    /**
     * Opens or shares the saved copy only on the account that made it, and only for a content URI.
     */
    private void openSaved(boolean share) {
        if (savedUri.isBlank() || !fileIdentity.equals(binding(host))) return;
        Uri uri = Uri.parse(savedUri);
        if (!"content".equals(uri.getScheme())) return;
        try {
            Intent intent = share
                    ? new Intent(Intent.ACTION_SEND)
                    .setType("application/pdf")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    : new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/pdf");
            // Clip data plus the read flag pass read access for the URI to the receiving app.
            intent.setClipData(ClipData.newRawUri("Laporan harian PDF", uri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            host.activity().startActivity(share
                    ? Intent.createChooser(intent, "Bagikan laporan harian")
                    : intent);
        } catch (Exception exception) {
            // Shown when no app can handle the intent or starting it fails.
            host.message("Pilih aplikasi pembaca PDF atau buka berkas dari tempat penyimpanan yang dipilih.");
        }
    }

    @Override
    public boolean beforeLeave(Runnable leave) {
        // Returning true keeps the user on the screen while work or the picker is running.
        if (busy || picker) {
            host.message("Tunggu proses PDF selesai terlebih dahulu.");
            return true;
        }
        return false;
    }

    @Override
    public void saveState(Bundle output) {
        // Only strings and the page index are stored. Report data, preview info, the delivery list
        // and busy flags start again empty after recreation.
        output.putString("dailyPdf.identity", identity);
        output.putString("dailyPdf.site", selectedSite);
        output.putString("dailyPdf.day", day);
        output.putString("dailyPdf.file", fileName);
        output.putString("dailyPdf.fileSite", fileSite);
        output.putString("dailyPdf.fileDay", fileDay);
        output.putString("dailyPdf.fileIdentity", fileIdentity);
        output.putString("dailyPdf.savedUri", savedUri);
        output.putInt("dailyPdf.previewPage", previewPage);
        output.putString("dailyPdf.reviewedFile", reviewedFile);
        output.putString("dailyPdf.reviewedHash", reviewedHash);
    }

    @Override
    public void restoreState(Bundle input) {
        if (input == null) return;
        identity = input.getString("dailyPdf.identity", "");
        selectedSite = input.getString("dailyPdf.site", "");
        String restoredDay = input.getString("dailyPdf.day", NativeRules.today());
        // An invalid stored day falls back to today.
        day = NativeRules.validDate(restoredDay) ? restoredDay : NativeRules.today();
        fileName = input.getString("dailyPdf.file", "");
        fileSite = input.getString("dailyPdf.fileSite", "");
        fileDay = input.getString("dailyPdf.fileDay", "");
        fileIdentity = input.getString("dailyPdf.fileIdentity", "");
        savedUri = input.getString("dailyPdf.savedUri", "");
        // Negative stored pages become 0; the upper bound is clamped once the preview info loads.
        previewPage = Math.max(0, input.getInt("dailyPdf.previewPage", 0));
        reviewedFile = input.getString("dailyPdf.reviewedFile", "");
        reviewedHash = input.getString("dailyPdf.reviewedHash", "");
    }

    @Override
    public void close() {
        // closed and the generation bump make every pending UI callback return without changes.
        closed = true;
        generation++;
        // Interrupts the running job; generate and the save copy both check the interrupt flag.
        work.shutdownNow();
        prepared = null;
    }

    /**
     * Wraps an office client using the HTTPS transport so that it can be used in
     * try-with-resources. The constructor calls ensureCompanyOrigin before the client is returned.
     */
    private static final class NativeDailyReportOffice implements AutoCloseable {
        final NativeOffice office;

        NativeDailyReportOffice(NativeStore reads) {
            office = new NativeOffice(reads, new NativeOffice.Https(reads.context()));
            office.ensureCompanyOrigin();
        }

        @Override
        public void close() {
            office.close();
        }
    }
}
