/*
 * Keeps a file-based outbox of daily-report PDFs and uploads them to the office. enqueueReviewed
 * writes the PDF and its JSON item through publish, and list reads items back for the active
 * account. send moves an item from pending or failed through sending to received or failed around
 * the upload. Every state write happens under the class lock, while the IN_FLIGHT set stops two
 * uploads of the same item; the upload itself runs outside the lock. validateBackupDirectory
 * applies the same item and hash checks to a restored outbox folder.
 */
package id.co.cynolin.admin;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The device outbox behind "Kirim ke Admin Kantor Pusat". A reviewed PDF is copied to
 * files/daily-report-outbox-v1/&lt;operationId&gt;.pdf with its item in &lt;operationId&gt;.json, and
 * stays there until the office has received it. Status is pending, sending, failed or received;
 * NativeSiteCacheReset refuses to clear a site while an item is sending.
 */
final class NativeDailyReportDelivery {
    private NativeDailyReportDelivery() {
    }

    private static final String DIRECTORY = "daily-report-outbox-v1";
    /**
     * Lowercase hyphenated form as produced by UUID.toString, always 36 characters long.
     */
    private static final String UUID_RX = "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}";
    private static final Set<String> STATES = Set.of("pending", "sending", "failed", "received");
    /** The upload is JSON with the PDF in Base64, and the request must stay within 16 MiB. */
    private static final int MAX_PDF = 12 * 1024 * 1024;
    /**
     * Cap on the size of one item file, checked before the file is read.
     */
    private static final int MAX_ITEM = 64 * 1024;
    /**
     * Passed to dailyPdfUpload as its size argument.
     */
    private static final int MAX_REPLY = 1024 * 1024;
    /** Operation ids whose upload is running in this process. */
    private static final Set<String> IN_FLIGHT = new HashSet<>();

    /** The active account's items, newest first. An unreadable item is listed as invalid. */
    static JSONArray list(Context context) throws Exception {
        String account = NativeAccountStorage.activeAccountId(context);
        // listFiles returns null while the folder does not exist yet, which yields an empty list.
        File[] files = new File(context.getFilesDir(), DIRECTORY).listFiles();
        java.util.List<JSONObject> items = new java.util.ArrayList<>();
        if (files != null) for (File file : files) {
            if (!file.getName().endsWith(".json")) continue;
            JSONObject item;
            try {
                item = read(file);
                // Readable items of other accounts are skipped without a notice; only unreadable
                // files are reported.
                if (!item.optString("accountId").equals(account)) continue;
                // A missing PDF has length 0, which can never equal the stored byte count because
                // read requires that count to be above 0.
                need(new File(file.getParentFile(), item.getString("operationId") + ".pdf").length()
                        == item.getLong("bytes"), "PDF kiriman hilang atau berubah.");
            } catch (Exception broken) {
                // These entries have no createdAt, so they compare as "" and end up after every
                // dated item in the descending sort below.
                items.add(NativeSupply.obj("invalid", true, "message", "Kiriman " + file.getName()
                        + " belum lengkap. Sumber tetap disimpan; buat ulang PDF dari catatan asli."));
                continue;
            }
            items.add(item);
        }
        items.sort((left, right) -> right.optString("createdAt").compareTo(left.optString("createdAt")));
        return new JSONArray(items);
    }

    /**
     * Copies the reviewed PDF into the outbox and records a pending item. The copy must still have
     * the hash the user reviewed.
     */
    static synchronized JSONObject enqueueReviewed(Context context, JSONObject report, File pdf,
                                                   String expectedSha256) throws Exception {
        // The method is synchronized on the class, so it never interleaves with the status writes
        // in send.
        String account = NativeAccountStorage.activeAccountId(context);
        need(NativeAccountStorage.accountId(account), "Masuk dengan akun sebelum mengirim PDF.");
        need(report != null && report.optInt("schema") == 1 && !report.optString("site").isBlank()
                && NativeRules.validDate(report.optString("date")), "Isi laporan PDF belum lengkap.");
        need(pdf != null && pdf.isFile() && pdf.length() > 0 && pdf.length() <= MAX_PDF,
                "PDF belum tersedia atau melebihi batas kiriman 12 MiB.");
        need(expectedSha256 != null && expectedSha256.matches("[a-f0-9]{64}"), "Periksa PDF sebelum mengirim.");
        byte[] bytes = Files.readAllBytes(pdf.toPath());
        // The hash is computed on the bytes just read, and those same bytes are published, so the
        // outbox copy is exactly the reviewed content.
        need(NativeEvidence.sha(bytes).equals(expectedSha256), "PDF berubah sesudah diperiksa. Periksa PDF kembali.");
        File directory = new File(context.getFilesDir(), DIRECTORY);
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Folder kiriman belum tersedia.");
        // Random id used both as the file stem and as the upload's idempotency key.
        String id = UUID.randomUUID().toString();
        String site = report.optString("site"), date = report.optString("date");
        // Example: site "Blok A/2" gives "Laporan-Harian-Blok-A-2-<date>.pdf", since every
        // character outside letters, digits, "_" and "-" becomes "-".
        JSONObject item = NativeSupply.obj("schema", 1, "operationId", id, "accountId", account,
                "site", site, "date", date,
                "fileName", "Laporan-Harian-" + site.replaceAll("[^A-Za-z0-9_-]", "-") + "-" + date + ".pdf",
                "sha256", expectedSha256, "bytes", bytes.length, "createdAt", Instant.now().toString(),
                "status", "pending");
        File target = new File(directory, id + ".pdf");
        // The PDF is published before its item, so list and send never see an item whose PDF was
        // not written. If either write fails, the PDF is removed and the error rethrown.
        try {
            publish(target, bytes);
            publish(new File(directory, id + ".json"), item.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception failure) {
            target.delete();
            throw failure;
        }
        return item;
    }

    /**
     * Uploads one item through NativeOffice.dailyPdfUpload, with its operationId as the
     * idempotency key, and records the outcome. A failure leaves the item ready for a retry.
     */
    static JSONObject send(NativeStore store, NativeOffice office, JSONObject item) throws Exception {
        Context context = store.context();
        // A null item becomes an empty id and fails the UUID check.
        String id = item == null ? "" : item.optString("operationId");
        need(id.matches(UUID_RX), "Identitas kiriman PDF belum sah.");
        File directory = new File(context.getFilesDir(), DIRECTORY);
        synchronized (IN_FLIGHT) {
            // add returns false when the id is already present, so a concurrent second send fails
            // here. That happens before the try, whose finally would otherwise clear the first
            // send's mark.
            need(IN_FLIGHT.add(id), "PDF ini sedang dikirim.");
        }
        try {
            JSONObject stored;
            byte[] bytes;
            synchronized (NativeDailyReportDelivery.class) {
                // The item is reread from disk; the passed object supplies only the operationId.
                stored = read(new File(directory, id + ".json"));
                need(stored.optString("accountId").equals(NativeAccountStorage.activeAccountId(context)),
                        "Akun berubah. Buka kiriman pada akun asal.");
                // Items already received return at once without a new upload.
                if (stored.optString("status").equals("received")) return stored;
                // The PDF is checked against the stored length and hash before the status changes
                // to sending.
                bytes = checkedPdf(directory, stored);
                setStatus(directory, stored, "sending");
            }
            // Repeats the stored fields and inlines the PDF as a Base64 data URL without line
            // breaks.
            JSONObject manifest = NativeSupply.obj("schema", 1, "operationId", id,
                    "site", stored.optString("site"), "date", stored.optString("date"),
                    "fileName", stored.optString("fileName"), "sha256", stored.optString("sha256"),
                    "bytes", bytes.length,
                    "dataUrl", "data:application/pdf;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP));
            try {
                // Runs outside the class lock, so enqueueReviewed and sends of other items can
                // proceed during a slow upload.
                office.dailyPdfUpload(stored.optString("site"), manifest, MAX_REPLY);
            } catch (Exception failure) {
                synchronized (NativeDailyReportDelivery.class) {
                    // A failed upload is recorded as failed and the exception rethrown, leaving
                    // the item in the outbox for a later send.
                    setStatus(directory, stored, "failed");
                }
                throw failure;
            }
            synchronized (NativeDailyReportDelivery.class) {
                setStatus(directory, stored, "received");
            }
            // stored now carries status received, because setStatus changes the object in place.
            return stored;
        } finally {
            synchronized (IN_FLIGHT) {
                IN_FLIGHT.remove(id);
            }
        }
    }

    /**
     * A restored outbox may be missing or empty. Otherwise every file must be part of a
     * &lt;uuid&gt;.json and &lt;uuid&gt;.pdf pair whose PDF still matches its item.
     */
    static void validateBackupDirectory(File directory) throws Exception {
        // A missing folder passes.
        if (!directory.exists()) return;
        need(directory.isDirectory(), "Folder kiriman PDF cadangan tidak sah.");
        File[] files = directory.listFiles();
        need(files != null, "Folder kiriman PDF cadangan belum dapat dibaca.");
        Set<String> names = new HashSet<>();
        for (File file : files) names.add(file.getName());
        for (String name : names) {
            // Any other file, such as a leftover ".pending" file, makes the backup invalid.
            need(name.matches(UUID_RX + "\\.(?:json|pdf)"), "Berkas kiriman PDF cadangan tidak dikenal.");
            // The first 36 characters are the UUID, which the regex above has already ensured.
            String id = name.substring(0, 36);
            need(names.contains(id + ".json") && names.contains(id + ".pdf"),
                    "Kiriman PDF cadangan tidak lengkap.");
            // Only the JSON file triggers content checks; its PDF is verified through checkedPdf.
            if (name.endsWith(".json")) {
                JSONObject item;
                try {
                    item = read(new File(directory, name));
                } catch (Exception broken) {
                    // Parse and size failures are rethrown as IllegalArgumentException with the
                    // cause attached.
                    throw new IllegalArgumentException("Identitas kiriman PDF cadangan tidak sah.", broken);
                }
                need(item.optString("operationId").equals(id), "Identitas kiriman PDF cadangan tidak sah.");
                checkedPdf(directory, item);
            }
        }
    }

    /** Reads and checks one item; the operationId must match the file name. */
    private static JSONObject read(File file) throws Exception {
        // The size limit is checked before the whole file is read into memory.
        need(file.isFile() && file.length() <= MAX_ITEM, "Identitas kiriman PDF tidak tersedia.");
        JSONObject item = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Requiring the file name to equal operationId plus ".json" rejects an item that was
        // renamed or copied under another name.
        need(item.optInt("schema") == 1 && file.getName().equals(item.optString("operationId") + ".json")
                && NativeAccountStorage.accountId(item.optString("accountId"))
                && !item.optString("site").isBlank() && NativeRules.validDate(item.optString("date"))
                && item.optString("sha256").matches("[a-f0-9]{64}") && item.optLong("bytes") > 0
                && item.optLong("bytes") <= MAX_PDF && STATES.contains(item.optString("status")),
                "Identitas kiriman PDF belum sah.");
        return item;
    }

    private static byte[] checkedPdf(File directory, JSONObject item) throws Exception {
        File pdf = new File(directory, item.optString("operationId") + ".pdf");
        // The length is compared first, so a file of the wrong size is rejected without being read
        // and hashed.
        need(pdf.isFile() && pdf.length() == item.optLong("bytes"), "PDF kiriman hilang atau berubah.");
        byte[] bytes = Files.readAllBytes(pdf.toPath());
        need(NativeEvidence.sha(bytes).equals(item.optString("sha256")), "PDF kiriman hilang atau berubah.");
        return bytes;
    }

    private static void setStatus(File directory, JSONObject item, String status) throws Exception {
        // Changes the caller's object as well as the file, so callers such as send see the new
        // status.
        NativeJson.put(item, "status", status);
        NativeJson.put(item, "updatedAt", Instant.now().toString());
        publish(new File(directory, item.optString("operationId") + ".json"),
                item.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Writes name.pending, syncs it and moves it over name, so a reader sees the old or the new file. */
    private static void publish(File target, byte[] bytes) throws IOException {
        NativeEvidence.PhotoIo io = new NativeEvidence.PhotoIo();
        File pending = new File(target.getAbsolutePath() + ".pending");
        try {
            io.write(pending, bytes);
            io.move(pending, target);
        } finally {
            // Removes any pending file left behind when writing or moving fails.
            pending.delete();
        }
    }

    private static void need(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }
}
