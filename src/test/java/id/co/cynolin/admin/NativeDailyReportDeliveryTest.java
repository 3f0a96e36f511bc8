/*
 * Checks that a reviewed daily-report PDF goes into the head-office outbox as a pending item, and
 * that the outbox folder's restore check catches a queued PDF altered in place. The test installs
 * the key-store stub and activates an account, then queues the PDF with the hash of its own bytes.
 * It lists the queue and validates the outbox folder once before and once after overwriting the
 * queued copy.
 */
package id.co.cynolin.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import id.co.cynolin.stubs.AndroidKeyStoreStub;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The outbox behind "Kirim ke Admin Kantor Pusat" and its check when a backup is restored. */
@RunWith(RobolectricTestRunner.class)
public class NativeDailyReportDeliveryTest {
    @Test
    public void reviewedPdfIsQueuedAndATamperedCopyFailsTheRestoreCheck() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AndroidKeyStoreStub.install();
        NativeAccountStorage.activate(context, "0b1c2d3e-4f50-4a6b-8c7d-9e0f1a2b3c4d");
        File pdf = new File(context.getCacheDir(), "report.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4 laporan".getBytes(StandardCharsets.UTF_8));
        JSONObject report = new JSONObject().put("schema", 1).put("site", "SAA").put("date", NativeRules.today());

        // The hash comes from the same file being queued, so the item is stored as matching the
        // bytes that were reviewed.
        JSONObject item = NativeDailyReportDelivery.enqueueReviewed(context, report, pdf, NativeGeoPdf.sha(pdf));
        assertEquals("pending", item.getString("status"));
        JSONArray listed = NativeDailyReportDelivery.list(context);
        assertEquals(1, listed.length());
        // The listed entry must carry the same operationId that enqueueReviewed returned, which is
        // also the name of the copy overwritten below.
        assertEquals(item.getString("operationId"), listed.getJSONObject(0).getString("operationId"));

        // The copy is found by this folder name plus operationId + ".pdf", so the overwrite below
        // hits the exact file the check reads.
        File outbox = new File(context.getFilesDir(), "daily-report-outbox-v1");
        // The check passes on the untouched folder, so the throw below can only come from the
        // one-byte change.
        NativeDailyReportDelivery.validateBackupDirectory(outbox);
        // Same length, one byte changed.
        Files.write(new File(outbox, item.getString("operationId") + ".pdf").toPath(),
                "%PDF-1.4 laporaN".getBytes(StandardCharsets.UTF_8));
        // The length is unchanged, so the refusal shows that the check compares content and not
        // only size.
        assertThrows(IllegalArgumentException.class, () -> NativeDailyReportDelivery.validateBackupDirectory(outbox));
    }
}
