/*
 * Drives the app through jobs that call outside services, all of them stubbed: the assistant, with
 * an attached file and a quota limit, and the update check, download and hand-off to the
 * installer. The update tests build a host folder by running stubs/make-update.sh and point the
 * system property stubs.updates at it before they launch. The ArchiveSigners shadow from AppDriver
 * is registered for these runs as well.
 */
package id.co.cynolin.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import id.co.cynolin.stubs.AssistantStub;
import id.co.cynolin.stubs.OpenDirectory;
import id.co.cynolin.stubs.StandInCamera;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Jobs that reach the company's other services: logistics exchange, online assistant, updates. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi",
        shadows = {StandInCamera.Preview.class, StandInCamera.Session.class, StandInCamera.Reader.class,
                OpenDirectory.class, AppDriver.ArchiveSigners.class})
public class ServiceJobsTest {
    @Test
    public void assistantAnswersOnlineAndReadsADocumentUntilTheQuotaRunsOut() throws Exception {
        AppDriver app = AppDriver.owner("target/tests/service-assistant");
        app.perform("tap Operator", "wait");
        String screen = app.perform("tap ✦", "type Ceritakan pekerjaanmu = apa itu tegangan geser pada tanah?",
                "tap Kirim", "wait");
        assertTrue(screen, screen.contains("Layanan pengganti setempat") && screen.contains("apa itu tegangan geser pada tanah?"));
        File sheet = new File("target/tests/service-assistant/stok-solar.csv");
        // A small CSV whose second row, first column holds "solar", the cell the quoted answer
        // below refers to.
        Files.writeString(sheet.toPath(), "barang,jumlah,satuan\nsolar,1200,liter\noli mesin,40,liter\n");
        screen = app.perform("tap +", "pick " + sheet.getPath(), "wait");
        assertTrue(screen, screen.contains("Berkas siap dibaca"));
        screen = app.perform("type Tanyakan isi berkas… = berapa jumlah solar?", "tap Kirim", "wait");
        // The answer quotes the cell that holds "solar", row 2, column 1 of the sheet.
        assertTrue(screen, screen.contains("Kutipan berkas yang memuat kata dari pertanyaan:") && screen.contains("CSV · R2C1: solar"));
        AssistantStub.quotaExceeded(true);
        // The finally block turns the quota back off even if perform throws, so later tests do not
        // inherit the limit.
        try {
            // × drops the attached file, so this question goes to the assistant itself and meets
            // the quota.
            screen = app.perform("tap ×", "type Ceritakan pekerjaanmu = bagaimana tanah lempung menyusut?", "tap Kirim", "wait");
        } finally {
            AssistantStub.quotaExceeded(false);
        }
        assertTrue(screen, screen.contains("Batas pertanyaan sedang tercapai. Coba lagi nanti."));
    }

    @Test
    public void updateCheckFindsNoneThenDownloadsAndHandsANewerOneToTheInstaller() throws Exception {
        // The first host offers version code 103, named 0.16.2, which the app reports as up to
        // date.
        updateFolder("target/tests/service-update/host", "103", "0.16.2");
        AppDriver app = new AppDriver();
        app.launch("target/tests/service-update");
        String screen = app.perform("tap Infrastruktur", "tap Periksa pembaruan", "wait");
        assertTrue(screen, screen.contains("Aplikasi sudah terbaru") && screen.contains("0.16.2"));
        // The same folder is rebuilt with code 104, so the next check finds a newer version.
        updateFolder("target/tests/service-update/host", "104", "0.16.3");
        screen = app.perform("tap Mengerti", "tap Periksa pembaruan", "wait");
        assertTrue(screen, screen.contains("Pembaruan tersedia") && screen.contains("Versi 0.16.3 tersedia."));
        screen = app.perform("tap Unduh pembaruan", "wait");
        assertTrue(screen, screen.contains("Pembaruan siap dipasang"));
        // Installing passes through settings and a permission prompt; the hand-off is shown as a
        // VIEW intent on a content URI under the package's updates authority with the APK MIME
        // type.
        screen = app.perform("tap Pasang pembaruan", "wait", "tap Buka pengaturan", "allow");
        assertTrue(screen, screen.contains("act=android.intent.action.VIEW dat=content://" + app.activity().getPackageName()
                + ".updates/") && screen.contains("typ=application/vnd.android.package-archive"));
    }

    @Test
    public void updateWhoseApkDiffersFromItsManifestIsRefused() throws Exception {
        File latest = new File(updateFolder("target/tests/service-update-changed/host", "104", "0.16.3"), "latest.json");
        // Only the first sha256 value in latest.json is replaced with a different 64-digit value,
        // so the downloaded APK no longer matches its manifest.
        Files.writeString(latest.toPath(), Files.readString(latest.toPath())
                .replaceFirst("\"sha256\":\"[0-9a-f]{64}", "\"sha256\":\"" + "0".repeat(64)));
        AppDriver app = new AppDriver();
        app.launch("target/tests/service-update-changed");
        String screen = app.perform("tap Infrastruktur", "tap Periksa pembaruan", "wait", "tap Unduh pembaruan", "wait");
        assertTrue(screen, screen.contains("Pembaruan belum selesai"));
    }

    /** Makes the update host's folder with stubs/make-update.sh, as a person does, and gives it to the run. */
    private static File updateFolder(String folder, String code, String name) throws Exception {
        File host = new File(folder).getAbsoluteFile();
        // The script is run by its path relative to the working directory, with inheritIO showing
        // its output; the test stops unless it exits with 0.
        assertEquals(0, new ProcessBuilder("sh", "../stubs/make-update.sh", host.getPath(), code, name).inheritIO().start().waitFor());
        // The stub reads this property to find the host folder, so it has to be set before the app
        // launches.
        System.setProperty("stubs.updates", host.getPath());
        return host;
    }
}
