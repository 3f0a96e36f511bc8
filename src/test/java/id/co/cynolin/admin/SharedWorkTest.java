/*
 * Plays two phones in one process. fresh() clears the app context's cached folders and its cameras
 * before each AppDriver launch, and each launch gets its own data folder. The owner records data
 * on one phone and sends the day's report through send, which switches to the Admin desk and walks
 * through the review and send screens. A second phone then reads the data back, either as the
 * seeded worker through work references and the team stock book, or as the owner pulling the
 * records and their photo. send must finish before the second phone is made, because the reads
 * depend on what the server received.
 */
package id.co.cynolin.admin;

import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CameraManager;

import id.co.cynolin.stubs.OpenDirectory;
import id.co.cynolin.stubs.StandInCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Reading what other officers sent: the owner sends a report from one phone; on another phone a
 * worker (the seeded one, approved at SAA) reads it from the company service (work references, team stock book),
 * or the owner pulls the own records with their photo back ("Ambil catatan dari server").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi",
        shadows = {StandInCamera.Preview.class, StandInCamera.Session.class, StandInCamera.Reader.class,
                OpenDirectory.class})
public class SharedWorkTest {
    // The office warehouse's site name as the tests pass it; label() turns it into the text shown
    // on screen.
    private static final String OFFICE = "GUDANG KANTOR (KARANGAN)";

    @Test
    public void workerUsesAUnitTheOwnerSent() throws Exception {
        AppDriver owner = owner("refs-owner", "Operator");
        // Saving with the hull number empty first checks the field's message before the unit is
        // filled in.
        String screen = owner.perform("scroll down", "tap Catat BBM unit", "tap Tambah unit", "tap Simpan");
        // The empty field's message pops up beside it; the next steps still reach the page.
        assertTrue(screen, screen.contains("Isi nomor lambung."));
        owner.perform("type Nomor lambung = DT-207",
                "tap Pilih jenis unit", "tap Dump truck", "tap Pilih jenis meter (hm/km)", "tap KM", "tap Simpan", "wait",
                "back", "back");
        // The report goes out from the owner's phone before the worker's phone exists.
        send(owner);

        AppDriver worker = worker("refs-worker", "Operator");
        screen = worker.perform("scroll down", "tap Catat BBM unit");
        // A new phone has no unit references until they are refreshed from the server.
        assertTrue(screen, screen.contains("Belum ada acuan unit"));
        screen = worker.perform("tap Perbarui acuan pekerjaan", "tap Perbarui acuan dari server", "wait");
        assertTrue(screen, screen.contains("Salinan acuan tersedia") && screen.contains("versi identitas unit"));
        screen = worker.perform("back");
        // The unit sent by the owner is now listed and marked as a server reference.
        assertTrue(screen, screen.contains("DT-207. Dump truck · KM · Acuan server"));
        screen = worker.perform("tap DT-207");
        // Picking the unit opens the fuel form with DT-207 already in the required field.
        assertTrue(screen, screen.contains("Catat BBM") && screen.contains("Unit (wajib)\nDT-207"));
    }

    @Test
    public void workerReadsStockTheOwnerSentInTheTeamBook() throws Exception {
        AppDriver owner = owner("book-owner", "Gudang / Logistik");
        owner.perform("tap Barang & suku cadang", "tap Tambah barang", "type Nama barang = Oli mesin 15W-40",
                "tap Pilih kategori", "tap Barang umum", "tap Pilih satuan", "tap liter",
                "type Lokasi penyimpanan = Rak A1", "tap Simpan", "wait", "scroll down", "tap Catat stok awal",
                "type Jumlah = 40", "type Nomor / keterangan bukti = BA-017", "tap Simpan", "wait",
                "back", "back", "back");
        send(owner);

        AppDriver worker = worker("book-worker", "Operator");
        String screen = worker.perform("scroll down", "tap Catat BBM unit", "tap Perbarui acuan pekerjaan",
                "tap Perbarui acuan dari server", "wait", "tap Buku persediaan seluruh tim",
                "tap Perbarui buku persediaan", "wait");
        // The worker sees the owner's opening stock of 40 liters as a line in the team book.
        assertTrue(screen, screen.contains("Oli mesin 15W-40\n40 liter\nBuku sumber lengkap"));
    }

    @Test
    public void ownerPullsOwnRecordsWithTheirPhotoOntoANewPhone() throws Exception {
        AppDriver first = owner("resume-first", OFFICE, "Gudang / Logistik");
        // The first "Ambil foto" asks for the camera and "allow" grants it; the second takes the
        // shot, and "Gunakan foto" keeps it before saving.
        first.perform("tap Barang & suku cadang", "tap Tambah barang", "type Nama barang = Filter solar",
                "tap Pilih kategori", "tap Barang umum", "tap Pilih satuan", "tap pcs",
                "type Lokasi penyimpanan = Rak B2", "scroll down", "tap Ambil foto", "allow", "wait",
                "tap Ambil foto", "wait", "tap Gunakan foto", "wait", "tap Simpan", "wait", "back", "back");
        send(first, OFFICE);

        // A fresh phone for the same owner and site, opened on the Admin desk.
        AppDriver fresh = owner("resume-new", OFFICE, "Admin");
        String screen = fresh.perform("tap Pengiriman laporan", "wait", "tap Perbarui pilihan proyek", "wait",
                "tap Ambil catatan dari server", "tap Periksa catatan server", "wait");
        // The server summary counts the one item, no movements and its one photo.
        assertTrue(screen, screen.contains("1 barang · 0 pergerakan · 1 foto") && screen.contains("Filter solar"));
        reveal(fresh, "Saya sudah memeriksa ringkasan dan foto catatan ini");
        screen = fresh.perform("tap Saya sudah memeriksa ringkasan dan foto catatan ini",
                "tap Ambil ke perangkat ini", "wait");
        // The records can be pulled only after the checkbox that confirms the summary and photo
        // were reviewed.
        assertTrue(screen, screen.contains("Catatan siap dilanjutkan: "));
        screen = fresh.perform("tap Buka daftar barang", "tap Filter solar", "tap Buka rincian");
        // The pulled item keeps its storage place and its photo.
        assertTrue(screen, screen.contains("Rak B2") && screen.contains("Foto bukti\n1 foto tersimpan bersama versi catatan ini."));
    }

    @Test
    public void ownerAllowsTheCameraOnTheSecondAskAfterRefusingIt() throws Exception {
        AppDriver app = owner("camera-again", "Gudang / Logistik");
        // Refusing the camera permission leaves a button for opening the camera again.
        String screen = app.perform("tap Barang & suku cadang", "tap Tambah barang", "scroll down", "tap Ambil foto", "deny");
        assertTrue(screen, screen.contains("Izin kamera belum diberikan") && screen.contains("[button] Buka kamera kembali"));
        // After the refusal, reopening the camera asks for the permission again.
        screen = app.perform("tap Buka kamera kembali");
        assertTrue(screen, screen.contains("The app asks for permission android.permission.CAMERA"));
        // The shutter keeps its "Buka kamera kembali" label once the camera is live again.
        screen = app.perform("allow", "wait", "tap Buka kamera kembali", "wait");
        assertTrue(screen, screen.contains("[button] Gunakan foto"));
    }

    private static AppDriver owner(String name, String desk) throws Exception {
        return owner(name, "SAA", desk);
    }

    /** A phone where the owner signs in and works at the site under the desk. */
    private static AppDriver owner(String name, String site, String desk) throws Exception {
        // fresh runs before the launch, so the new phone does not reuse the previous one's folders
        // or cameras.
        fresh();
        AppDriver app = AppDriver.owner("target/tests/shared-" + name);
        String screen = app.screen();
        // As in the other tests, this takes the text after the last "[choice] " on the screen, or
        // the whole screen when there is none.
        String shown = screen.replaceAll("(?s).*\\[choice] ([^\\n]*).*", "$1");
        // The site list is scrolled before the site is tapped by its on-screen label.
        app.perform("tap " + shown, "scroll down", "tap " + label(site));
        reveal(app, desk);
        app.perform("tap " + desk, "wait");
        return app;
    }

    /** Sends today's report of the site to its project as Admin. */
    private static void send(AppDriver app) throws Exception {
        send(app, "SAA");
    }

    private static void send(AppDriver app, String site) throws Exception {
        // The site is changed through its own "Lokasi" line, switching to the Admin desk to send.
        app.perform("tap Lokasi: " + label(site) + " · Ganti", "tap Admin", "wait", "tap Pengiriman laporan", "wait",
                "tap Perbarui pilihan proyek", "wait", "tap Periksa & siapkan laporan", "wait",
                "tap Saya sudah membaca ringkasan dan sumbernya");
        // The second acknowledgement is asked only when the day has warnings.
        if (app.screen().contains("Saya sudah membaca catatan perhatian"))
            app.perform("tap Saya sudah membaca catatan perhatian");
        // Preparing comes before sending; both steps wait for the service stub.
        app.perform("tap Siapkan pengiriman", "wait", "tap Kirim laporan ke server", "wait");
        String screen = app.perform("tap Kirim laporan", "wait");
        // The send only counts once the server has confirmed both the report and its photos.
        assertTrue(screen, screen.contains("Laporan dan foto diterima server."));
    }

    /** Another phone: the seeded worker, approved at SAA, signs in and picks the desk. */
    private static AppDriver worker(String name, String desk) throws Exception {
        fresh();
        AppDriver app = new AppDriver();
        app.launch("target/tests/shared-" + name);
        // The worker signs in with the seeded account's credentials from the Infrastruktur screen
        // instead of the owner's sign-in.
        app.perform("tap Infrastruktur", "type Email = pekerja.lapangan@gmail.com",
                "type Kata sandi = pekerja-lapangan-01", "tap Masuk", "wait");
        reveal(app, desk);
        app.perform("tap " + desk, "wait");
        return app;
    }

    /**
     * A new phone: the app context forgets the folders of the one before (AppDriver gives each
     * launch its own data folder) and its cameras replace the earlier ones.
     */
    private static void fresh() {
        // Setting these cached folder fields of the base context to null makes it resolve them
        // again, under the folder the next launch sets.
        Object context = RuntimeEnvironment.getApplication().getBaseContext();
        for (String dir : new String[] {"mFilesDir", "mNoBackupFilesDir", "mCacheDir", "mCodeCacheDir",
                "mDatabasesDir", "mPreferencesDir"})
            ReflectionHelpers.setField(context, dir, null);
        // The cache of shared-preference file paths is cleared as well, so preferences are not
        // read from the previous phone's files.
        ReflectionHelpers.setField(context, "mSharedPrefsPaths", null);
        ShadowCameraManager cameras = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(CameraManager.class));
        for (String id : new String[] {"0", "1"}) {
            // removeCamera throws IllegalArgumentException for an id that is not present, for
            // example before any camera has been added, so that case is ignored.
            try { cameras.removeCamera(id); } catch (IllegalArgumentException none) { }
        }
    }

    /** The site as the site list and the home screen name it. */
    private static String label(String site) {
        // Only the office warehouse has a different display name; project sites such as SAA are
        // shown as they are.
        return site.equals(OFFICE) ? "Gudang Kantor (Karangan)" : site;
    }

    /** Scrolls down until the text is on the screen. */
    private static void reveal(AppDriver app, String text) throws Exception {
        while (!app.screen().contains(text)) app.perform("scroll down");
    }
}
