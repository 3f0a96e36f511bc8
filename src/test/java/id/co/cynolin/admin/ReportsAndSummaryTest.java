/*
 * Drives the app screen by screen through AppDriver: it taps, types and picks files by their
 * visible labels and asserts on the screen text each step returns. Each test starts with the owner
 * signed in at site KAM on one desk, with its own folder under target/tests. The flows save a
 * reviewed daily PDF and send it after one stubbed failure, open the site summary and the server
 * overview, restore the outbox from a backup after the site data is wiped, and have a PIC record a
 * constraint and then edit and delete a route on a GeoPDF made by geoPdf.
 */
package id.co.cynolin.admin;

import static org.junit.Assert.assertTrue;

import com.tom_roush.pdfbox.cos.COSArray;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import id.co.cynolin.stubs.CompanyServiceStub;
import id.co.cynolin.stubs.OpenDirectory;
import id.co.cynolin.stubs.StandInCamera;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The daily PDF to head office, the site summary and tour, the site overview, a backup with the PDF
 * outbox, and a constraint and a route on the site map recorded by the PIC.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi",
        shadows = {StandInCamera.Preview.class, StandInCamera.Session.class, StandInCamera.Reader.class,
                OpenDirectory.class})
public class ReportsAndSummaryTest {
    @Test
    public void dailyPdfReachesHeadOfficeAfterARetry() throws Exception {
        AppDriver app = admin("reports-send");
        // The "wait" steps let background work finish before the screen is read; the preview must
        // show page 1 of some page count.
        String screen = app.perform("tap Catatan", "tap Laporan harian PDF", "wait", "tap Buat PDF otomatis", "wait");
        assertTrue(screen, screen.contains("Pratinjau laporan") && screen.contains("Halaman 1 dari "));
        File folder = new File("target/tests/reports-send/saved");
        // mkdirs makes sure the folder exists before it is picked; its result is ignored because
        // the folder may be left from an earlier run.
        folder.mkdirs();
        screen = app.perform("tap Sudah diperiksa, simpan PDF", "pick " + folder, "wait");
        assertTrue(screen, screen.contains("PDF berhasil disimpan dan isinya sudah diperiksa."));

        // This flag makes the stub fail the next PDF upload, so the first send leaves the item
        // unsent and offers a retry.
        CompanyServiceStub.failNextPdf = true;
        app.perform("tap Kembali");
        reveal(app, "Kirim ke Admin Kantor Pusat");
        screen = app.perform("tap Kirim ke Admin Kantor Pusat", "wait");
        // After the failure the screen must say that the PDF and the original notes are kept.
        assertTrue(screen, screen.contains("PDF dan catatan asli tetap disimpan."));
        reveal(app, "Coba kirim lagi");
        assertTrue(app.screen(), app.screen().contains("Belum terkirim"));
        app.perform("tap Coba kirim lagi", "wait");
        // The trailing newline matches the status as a line of its own, not as the start of a
        // longer text.
        reveal(app, "Diterima Kantor Pusat\n");
        // After the retry, both the retry button and the "not sent" status must be gone.
        assertTrue(app.screen(), !app.screen().contains("Coba kirim lagi") && !app.screen().contains("Belum terkirim"));
    }

    @Test
    public void siteSummaryShowsTheLocalPlanAndTheServerMap() throws Exception {
        AppDriver app = admin("site-summary");
        String screen = app.perform("tap Ringkasan", "wait");
        assertTrue(screen, screen.contains("Ringkasan lokasi") && screen.contains("Rencana lokal · KAM"));
        reveal(app, "Jeda");
        screen = app.perform("tap Jeda", "wait", "wait");
        assertTrue(screen, screen.contains("Peta acuan dari dokumen"));
    }

    @Test
    public void backupBringsBackTheHeadOfficeOutboxAfterTheSiteIsCleared() throws Exception {
        AppDriver app = admin("backup-old");
        // An absolute path is used because it is handed to the file picker, and the backup file is
        // later looked up inside it.
        File folder = new File("target/tests/backup-saved").getAbsoluteFile();
        folder.mkdirs();
        app.perform("tap Catatan", "tap Laporan harian PDF", "wait", "tap Buat PDF otomatis", "wait",
                "tap Sudah diperiksa, simpan PDF", "pick " + folder, "wait", "tap Kembali");
        reveal(app, "Kirim ke Admin Kantor Pusat");
        app.perform("tap Kirim ke Admin Kantor Pusat", "wait");
        // The item is received before the backup is made, so the restored outbox must show the
        // same status.
        reveal(app, "Diterima Kantor Pusat\n");
        String screen = app.perform("back", "tap Catatan", "tap Cadangan & pemulihan", "tap Buat cadangan",
                "type Sandi cadangan = sandi-cadangan-kam", "type Ulangi sandi cadangan = sandi-cadangan-kam",
                "tap Lanjut pilih tempat", "pick " + folder, "wait");
        // The backup is written and read back before the site is cleared.
        assertTrue(screen, screen.contains("Cadangan terenkripsi tersimpan dan berhasil dibaca ulang."));

        // The site's data on this phone is cleared, outbox included, then brought back from the file.
        app.perform("back", "tap Profil", "tap Kelola proyek", "wait", "scroll down", "tap Bersihkan semua data lokasi",
                "tap Hapus semua", "wait", "back", "tap Infrastruktur", "wait", "tap Admin", "wait");
        // The expected file name carries today's date, so this lookup assumes the backup was made
        // on the same day.
        File backup = new File(folder, "Delta-" + NativeRules.today() + ".deltacadangan");
        screen = app.perform("tap Catatan", "tap Cadangan & pemulihan", "tap Pulihkan dari cadangan", "pick " + backup,
                "type Sandi cadangan = sandi-cadangan-kam", "tap Buka cadangan", "wait");
        assertTrue(screen, screen.contains("Cadangan utuh. Periksa ringkasan sebelum memulihkan."));
        reveal(app, "Pulihkan data ini");
        app.perform("tap Pulihkan data ini", "tap Pulihkan", "wait", "tap Buka Beranda", "tap Catatan",
                "tap Laporan harian PDF", "wait");
        reveal(app, "Diterima Kantor Pusat\n");
        // The restored outbox entry must show the daily-report file name for KAM and today's date.
        assertTrue(app.screen(), app.screen().contains("Laporan-Harian-KAM-" + NativeRules.today() + ".pdf"));
    }

    @Test
    public void siteOverviewShowsTheServerSummaryOfTheChosenProject() throws Exception {
        AppDriver app = admin("site-overview");
        app.perform("tap Ringkasan", "wait");
        reveal(app, "Kelola ringkasan");
        app.perform("tap Kelola ringkasan", "wait", "tap Periksa laporan site", "tap Akses kantor / periksa proyek", "wait",
                "tap Perbarui sambungan & proyek", "wait", "back", "wait", "tap Pilih proyek laporan",
                "tap Perkerasan Jalan KAM", "tap Perbarui laporan site", "wait");
        reveal(app, "Pemakaian BBM");
        // The overview must come from the server report for the project picked just before.
        assertTrue(app.screen(), app.screen().contains("Laporan site di server"));
    }

    @Test
    public void picRecordsAConstraintAndRenamesThenDeletesARouteOnTheSiteMap() throws Exception {
        // This test signs in on the PIC / Pengawas desk instead of Admin.
        AppDriver app = owner("site-work", "PIC / Pengawas");
        String screen = app.perform("scroll down", "tap Kendala dan tindak lanjut", "tap Tambah catatan", "tap Jenis kendala",
                "tap Cuaca", "type Apa yang terjadi? = Hujan deras sejak pagi", "tap Simpan catatan", "wait");
        // A newly saved note shows version 1 and the type of constraint that was picked.
        assertTrue(screen, screen.contains("Tersimpan di perangkat · versi 1") && screen.contains("Jenis kendala: Cuaca"));
        File map = geoPdf(new File("target/tests/site-work/blok-b.pdf"));
        app.perform("back", "back", "tap Ringkasan", "wait", "tap Kelola ringkasan", "wait", "tap Peta pekerjaan",
                "tap Impor GeoPDF", "pick " + map, "wait", "tap blok-b.pdf", "wait", "tap Gambar jalur", "tap Peta GeoPDF",
                "scroll down", "tap Peta GeoPDF", "type Nama jalur = Jalan angkut", "tap Simpan jalur", "wait");
        screen = app.perform("hold Jalan angkut", "tap Edit jalur", "type Nama jalur = Jalan angkut utara",
                "tap Simpan perubahan", "wait");
        // The count line and the new name must appear as a line of its own, so the old name "Jalan
        // angkut" alone would not match.
        assertTrue(screen, screen.contains("1 jalur. Tekan lama") && screen.contains("\nJalan angkut utara\n"));
        screen = app.perform("hold Jalan angkut utara", "tap Hapus jalur", "tap Hapus jalur", "wait");
        // After the delete the count drops to 0 and the name is gone.
        assertTrue(screen, screen.contains("0 jalur. Tekan lama") && !screen.contains("Jalan angkut utara"));
    }

    /** A one-page GeoPDF in WGS84 / UTM zone 50S, its frame the whole page. */
    private static File geoPdf(File file) throws Exception {
        try (PDDocument document = new PDDocument()) {
            // The page is 600×600 points; the viewport BBox below covers all of it, and LPTS are
            // the corners of the unit square, so the geo frame is the whole page.
            PDPage page = new PDPage(new PDRectangle(600, 600));
            COSDictionary gcs = new COSDictionary(), measure = new COSDictionary(), viewport = new COSDictionary();
            gcs.setName("Type", "PROJCS");
            gcs.setInt("EPSG", 32750);
            measure.setName("Subtype", "GEO");
            measure.setItem("GCS", gcs);
            measure.setItem("LPTS", numbers(0, 0, 1, 0, 1, 1, 0, 1));
            // GPTS gives latitude, longitude for the LPTS corners in the same order:
            // (0,0)→(-1.27,116.83), (1,0)→(-1.27,116.84), (1,1)→(-1.26,116.84),
            // (0,1)→(-1.26,116.83), so x follows longitude and y follows latitude.
            measure.setItem("GPTS", numbers(-1.27f, 116.83f, -1.27f, 116.84f, -1.26f, 116.84f, -1.26f, 116.83f));
            viewport.setItem("BBox", numbers(0, 0, 600, 600));
            viewport.setItem("Measure", measure);
            COSArray viewports = new COSArray();
            viewports.add(viewport);
            // The viewport array is stored under VP in the page's own dictionary, where a GeoPDF
            // reader looks for it.
            page.getCOSObject().setItem("VP", viewports);
            document.addPage(page);
            document.save(file);
        }
        // An absolute path is returned because it is passed to the file picker.
        return file.getAbsoluteFile();
    }

    private static COSArray numbers(float... values) {
        COSArray array = new COSArray();
        // The ints given in geoPdf widen to float, and setFloatArray fills the array from them in
        // order.
        array.setFloatArray(values);
        return array;
    }

    /** Scrolls down until the text is on the screen. */
    private static void reveal(AppDriver app, String text) throws Exception {
        while (!app.screen().contains(text)) app.perform("scroll down");
    }

    /** Signs the owner in and opens the Admin desk on site KAM. */
    private static AppDriver admin(String name) throws Exception {
        return owner(name, "Admin");
    }

    /** Signs the owner in and opens the desk on site KAM. */
    private static AppDriver owner(String name, String desk) throws Exception {
        AppDriver app = AppDriver.owner("target/tests/" + name);
        // The greedy leading .* makes the capture the text after the last "[choice] " on the
        // screen, up to the end of its line; with no "[choice]" the whole screen text is kept.
        String shown = app.screen().replaceAll("(?s).*\\[choice] ([^\\n]*).*", "$1");
        // The captured choice is tapped, then site KAM, then the desk, before the test's own steps
        // begin.
        app.perform("tap " + shown, "tap KAM", "tap " + desk, "wait");
        return app;
    }
}
