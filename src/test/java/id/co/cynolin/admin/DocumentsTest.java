/*
 * Builds small PDFs at run time with pdfbox-android and feeds them to the app through "pick" steps
 * in three flows: the assistant answers from a text PDF, a GeoPDF import shows its projection, and
 * the Dokumen reader pages through PDFs and refuses a file that is not a PDF. pdf() writes one
 * page per text, each with a stroked frame and a line of Helvetica. Passing a viewports array adds
 * the same VP entry to every page, which makes the file a GeoPDF. numbers() turns doubles into
 * float arrays for the measure dictionary, and signIn opens the owner's app on a chosen desk.
 */
package id.co.cynolin.admin;

import static org.junit.Assert.assertTrue;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.cos.COSArray;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSFloat;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import id.co.cynolin.stubs.OpenDirectory;
import id.co.cynolin.stubs.StandInCamera;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** PDFs with text in a standard font: read in the assistant, imported as a GeoPDF, read under Dokumen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi",
        shadows = {StandInCamera.Preview.class, StandInCamera.Session.class, StandInCamera.Reader.class,
                OpenDirectory.class})
public class DocumentsTest {
    @Test
    public void assistantReadsATextPdf() throws Exception {
        // Each test uses its own folder under target/tests and a desk name tapped after startup.
        AppDriver app = signIn("documents-assistant", "Operator");
        // A single page with no viewport, so the file is a plain text PDF.
        File pdf = pdf("documents-assistant/jadwal.pdf", null, "Pengecoran dimulai Senin pukul 07.00");
        // The service reads the page as an image (the stand-in with tesseract-ocr).
        String screen = app.perform("tap ✦", "tap +", "pick " + pdf.getPath(), "wait");
        assertTrue(screen, screen.contains("Berkas siap dibaca"));
        screen = app.perform("type Tanyakan isi berkas… = kapan pengecoran dimulai?", "tap Kirim", "wait");
        assertTrue(screen, screen.contains("Senin pukul 07.00"));
    }

    @Test
    public void geoPdfWithLabelsImportsAndShowsItsPreview() throws Exception {
        AppDriver app = signIn("documents-geopdf", "Admin");
        // The three dictionaries nest as viewport.Measure → measure.GCS, and the viewport goes
        // into the page's VP array.
        COSDictionary gcs = new COSDictionary(), measure = new COSDictionary(), viewport = new COSDictionary();
        gcs.setName("Type", "PROJCS");
        // The import label echoes this code back as "EPSG:32750".
        gcs.setInt("EPSG", 32750);
        measure.setName("Subtype", "GEO");
        measure.setItem("GCS", gcs);
        // LPTS lists the unit-square corners (0,0), (0,1), (1,1), (1,0), paired in order with the
        // GPTS points below.
        measure.setItem("LPTS", numbers(0, 0, 0, 1, 1, 1, 1, 0));
        // About 100 m a side near the Mahakam (UTM zone 50 south); the numbers are exact in binary.
        double south = -0.5009765625, north = -0.5, west = 117, east = 117.0009765625;
        // GPTS holds latitude,longitude pairs in the same corner order as LPTS: (south,west),
        // (north,west), (north,east), (south,east).
        measure.setItem("GPTS", numbers(south, west, north, west, north, east, south, east));
        // The BBox equals the frame pdf() strokes: from 20,20, 260 wide and 160 high, which gives
        // 280,180 on the 300 by 200 page.
        viewport.setItem("BBox", numbers(20, 20, 280, 180));
        viewport.setItem("Measure", measure);
        COSArray viewports = new COSArray();
        viewports.add(viewport);
        File map = pdf("documents-geopdf/quarry.pdf", viewports, "Quarry Utara");
        String screen = app.perform("tap Profil", "tap Peta lokasi tugas", "tap Impor GeoPDF", "pick " + map.getPath(), "wait");
        // "0 jalur" because the map holds no track data, only the frame and a label.
        assertTrue(screen, screen.contains("[button] quarry.pdf. EPSG:32750 · 0 jalur"));
        screen = app.perform("tap quarry.pdf", "wait");
        assertTrue(screen, screen.contains("EPSG:32750 · halaman 1") && screen.contains("Tampilkan seluruh peta"));
    }

    @Test
    public void documentsFromTheMapsScreenReadPdfPagesAndRefuseOtherFiles() throws Exception {
        AppDriver app = signIn("documents-reader", "Admin");
        File one = pdf("documents-reader/surat.pdf", null, "Surat jalan material");
        // Two texts give two pages, which the reader later pages through.
        File two = pdf("documents-reader/gambar.pdf", null, "Gambar kerja 1", "Gambar kerja 2");
        File other = new File("target/tests/documents-reader/catatan.pdf");
        // The folder already exists here because pdf() saved two files into it; the text content
        // makes the phone's PDF reader refuse the file.
        Files.writeString(other.toPath(), "bukan PDF");
        String screen = app.perform("tap Profil", "tap Peta lokasi tugas", "tap Dokumen", "tap Pilih dokumen", "pick " + one.getPath(), "wait");
        assertTrue(screen, screen.contains("[button] surat.pdf. Sudah disimpan"));
        screen = app.perform("tap Pilih dokumen", "pick " + two.getPath(), "wait", "tap gambar.pdf", "tap Buka dokumen", "wait");
        // The absence of "belum dapat ditampilkan" shows the page was drawn and not replaced by
        // the fallback message.
        assertTrue(screen, screen.contains("Halaman 1 / 2") && !screen.contains("belum dapat ditampilkan"));
        screen = app.perform("tap Berikutnya", "wait");
        assertTrue(screen, screen.contains("Halaman 2 / 2"));
        // Two back presses return to the document list, where the single-page file is opened next.
        screen = app.perform("back", "back", "tap surat.pdf", "tap Buka dokumen", "wait");
        assertTrue(screen, screen.contains("Halaman 1 / 1") && !screen.contains("belum dapat ditampilkan"));
        // The phone's PDF reader refuses it; the app shows the reader's reason and keeps no copy.
        screen = app.perform("back", "back", "tap Pilih dokumen", "pick " + other.getPath());
        assertTrue(screen, screen.contains("file not in PDF format") && !screen.contains("[button] catatan.pdf"));
    }

    private static AppDriver signIn(String folder, String desk) throws Exception {
        AppDriver app = AppDriver.owner("target/tests/" + folder);
        app.perform("tap " + desk, "wait");
        return app;
    }

    /** A PDF made here with pdfbox-android, one page for each text, in Helvetica (not embedded). */
    private static File pdf(String name, COSArray viewports, String... pages) throws Exception {
        // Run on every call before any pdfbox use, with the Robolectric application as the
        // context.
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
        File file = new File("target/tests/" + name);
        try (PDDocument document = new PDDocument()) {
            for (String text : pages) {
                // 300 by 200 points; the frame, BBox and text position below all lie inside this
                // size.
                PDPage page = new PDPage(new PDRectangle(300, 200));
                // One shared VP array is set on every page, so a multi-page GeoPDF would repeat
                // the same viewport.
                if (viewports != null) page.getCOSObject().setItem("VP", viewports);
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.addRect(20, 20, 260, 160);
                    content.stroke();
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA, 12);
                    // The text starts at 30,100, inside the frame.
                    content.newLineAtOffset(30, 100);
                    content.showText(text);
                    content.endText();
                }
            }
            // Saves into target/tests, and closing the document through try-with-resources
            // releases it after saving.
            document.save(file);
        }
        return file;
    }

    private static COSArray numbers(double... values) {
        COSArray array = new COSArray();
        // Each value is narrowed to float. The GeoPDF corners keep their exact value:
        // 117.0009765625 is 117 + 1/1024, which a float holds exactly.
        for (double value : values) array.add(new COSFloat((float) value));
        return array;
    }
}
