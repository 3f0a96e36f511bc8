/*
 * Drives the app through AppDriver as a person would, one text step at a time, and checks the
 * account flows against the screen text and the latest toast. Each test starts a fresh run in its
 * own target/tests/account-NAME folder through start, which also opens the sign-in form. signIn,
 * work, toast and reveal wrap step sequences that several tests share. Every assertion reads the
 * step-NN.txt text that perform returns, so the checks match the forms AppDriver.describe writes,
 * such as "[button] LABEL" and "[field] NAME = VALUE". The account answers come from
 * CompanyServiceStub, which AppDriver.launch starts when the stub.tls.keystore property is set.
 */
package id.co.cynolin.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import id.co.cynolin.stubs.CompanyServiceStub;
import id.co.cynolin.stubs.OpenDirectory;
import id.co.cynolin.stubs.StandInCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The account jobs (sign-in, registration, worker profile, re-check, sign-out, site list) from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi",
        shadows = {StandInCamera.Preview.class, StandInCamera.Session.class, StandInCamera.Reader.class,
                OpenDirectory.class})
public class AccountJobsTest {
    // Sign-in details that the owner tests share; the tests below expect the service to accept
    // them.
    private static final String OWNER = "info@company.example", OWNER_PASSWORD = "pengelola-delta-01";

    @Test
    public void ownerSignsInAfterAWrongPasswordAndReachesHome() throws Exception {
        AppDriver app = start("sign-in");
        // The wrong password must leave the sign-in form in place with its error, so the second
        // sign-in below types into the same fields.
        String screen = app.perform("type Email = " + OWNER, "type Kata sandi = bukan-sandinya-01", "tap Masuk", "wait");
        assertTrue(screen, screen.contains("Periksa kembali") && screen.contains("Email atau kata sandi belum sesuai."));
        assertTrue(screen, screen.contains("Masuk Contoso"));

        screen = signIn(app, OWNER, OWNER_PASSWORD);
        assertTrue(screen, screen.contains("Pilih jobdesk") && screen.contains("Nama pencatat mengikuti akun Pengelola Delta."));
        // work picks site KAM and the Admin desk, which is why the home header is expected to show
        // "KAM · ".
        screen = work(app, "Admin");
        assertTrue(screen, screen.contains("Halo, Pengelola Delta") && screen.contains("KAM · "));
        assertTrue(screen, screen.contains("[button] Beranda") && screen.contains("[button] Profil"));
    }

    @Test
    public void newWorkerRegistersAndHasTheProfileApproved() throws Exception {
        String mail = "siti.rahma.lapangan@gmail.com";
        AppDriver app = start("register");
        String screen = app.perform("tap Belum punya akun? Daftar", "type Nama lengkap = Siti Rahma",
                "type Email = " + mail, "tap Kirim kode ke email", "wait");
        assertTrue(screen, screen.contains("Verifikasi email") && toast().equals("Kode verifikasi dikirim ke email Anda."));
        // The verification code is read from CompanyServiceStub's mailbox for this address rather
        // than written into the test.
        String code = CompanyServiceStub.start(0, null, null, null).mailbox(mail);
        screen = app.perform("type Kode verifikasi = " + code, "type Buat kata sandi = sandi-siti-rahma-01",
                "tap Verifikasi & lanjut", "wait");
        assertEquals("Email terverifikasi. Lengkapi profil kerja.", toast());
        assertTrue(screen, screen.contains("Siti Rahma") && screen.contains("[button] Ambil selfie profil"));

        // The selfie goes through the StandInCamera shadows configured on the class; "allow"
        // answers the permission request that comes before the capture button appears.
        screen = app.perform("type NIK = 6401-0001", "tap Operator", "tap Mekanik", "tap Ambil selfie profil",
                "allow", "wait", "tap Ambil selfie", "wait");
        assertTrue(screen, screen.contains("Periksa hasil foto · PROFIL AKUN"));
        screen = app.perform("tap Gunakan foto", "wait", "tap Ajukan profil ke pengelola", "wait");
        assertEquals("Profil diajukan. Menunggu pengelola menyetujui penempatan.", toast());
        assertTrue(screen, screen.contains("Menunggu persetujuan") && screen.contains("Jabatan yang diajukan: Mekanik."));
        // The stand-in's manager approves the submission at the next status check.
        screen = app.perform("tap Perbarui status", "wait");
        assertEquals("Profil dan penempatan sudah disahkan.", toast());
        assertTrue(screen, screen.contains("Akun saya") && screen.contains("Jabatan akun: Mekanik")
                && screen.contains("Penempatan: SAA") && screen.contains("NIK: 6401-0001"));
    }

    /** The re-check asks the service (NativeOffice.accountSession and accountProfile) every time. */
    @Test
    public void ownerRechecksTheAccountWithTheService() throws Exception {
        AppDriver app = start("recheck");
        signIn(app, OWNER, OWNER_PASSWORD);
        work(app, "Admin");
        // Profile, then the registered profile, then the status check: this re-check must reach
        // the service before the toast appears.
        String screen = app.perform("tap Profil", "tap Profil terdaftar", "tap Periksa status akun", "wait");
        assertEquals("Status akun diperbarui.", toast());
        assertTrue(screen, screen.contains("Jabatan akun: Admin") && screen.contains("Pengelola perusahaan"));

        // The server session ends from the site screen; the next re-check learns it from the service.
        app.perform("back", "tap Kelola lokasi kerja");
        // The server sign-out button lies below the first screenful, so reveal scrolls until its
        // text is shown.
        reveal(app, "Keluar akun server");
        app.perform("tap Keluar akun server", "wait", "back", "tap Profil terdaftar");
        screen = app.perform("tap Periksa status akun", "wait");
        // Once the server session has ended, the re-check falls back to the sign-in form, and no
        // account role may remain on screen.
        assertTrue(screen, screen.contains("Sesi akun berakhir atau izin berubah.") && screen.contains("Masuk Contoso"));
        assertFalse(screen, screen.contains("Jabatan akun"));
    }

    @Test
    public void ownerSignsOutAndAWorkerSignsIn() throws Exception {
        AppDriver app = start("switch");
        signIn(app, OWNER, OWNER_PASSWORD);
        work(app, "Admin");
        String screen = app.perform("tap Profil", "tap Profil terdaftar", "tap Keluar / masuk akun lain");
        assertTrue(screen, screen.contains("Keluar dari akun di perangkat ini?"));
        screen = app.perform("tap Keluar", "wait");
        assertEquals("Keluar dari server dan perangkat.", toast());
        // After signing out, the email field still holds the owner's address, and the next signIn
        // types over it.
        assertTrue(screen, screen.contains("Anda sudah keluar dari akun.") && screen.contains("[field] Email = " + OWNER));

        screen = signIn(app, "pekerja.lapangan@gmail.com", "pekerja-lapangan-01");
        assertTrue(screen, screen.contains("Pilih jobdesk") && screen.contains("Nama pencatat mengikuti akun Budi Santoso."));
        // Nothing of the owner's account may carry over to the worker: not the owner's name, not
        // the profile form and not the Admin desk.
        assertFalse(screen, screen.contains("Pengelola Delta") || screen.contains("Lengkapi profil") || screen.contains("[button] Admin."));
    }

    @Test
    public void ownerAddsRemovesAndRestoresASite() throws Exception {
        AppDriver app = start("sites");
        signIn(app, OWNER, OWNER_PASSWORD);
        work(app, "Admin");
        String screen = app.perform("tap Profil", "tap Kelola lokasi kerja");
        // Adding and removing sites stay unavailable until the list has been refreshed from the
        // server, so the refresh comes first.
        assertTrue(screen, screen.contains("Tambah dan hapus lokasi tersedia setelah akun pengelola diperiksa."));
        screen = app.perform("tap Perbarui daftar lokasi", "wait");
        assertTrue(screen, toast().equals("Daftar lokasi diperbarui dari server.") && screen.contains("Pengelola Delta · Pengelola"));

        // The section above the field is also called "Tambah lokasi"; the button shows once it scrolls away.
        screen = app.perform("type Nama lokasi baru = Area Timbun Timur", "scroll down", "tap Tambah lokasi", "wait");
        assertTrue(screen, toast().startsWith("Penambahan dikonfirmasi server.") && screen.contains("[button] Area Timbun Timur. Aktif"));
        screen = app.perform("tap Area Timbun Timur", "tap Hapus lokasi", "wait");
        // The toast text doubles as the failure message, so a wrong toast shows itself in the
        // report.
        assertTrue(toast(), toast().startsWith("Penghapusan dari daftar aktif dikonfirmasi server."));
        assertFalse(screen, screen.contains("Area Timbun Timur. Aktif"));
        // The removed site's restore button lies further down the list, so reveal scrolls until it
        // shows.
        reveal(app, "Aktifkan kembali Area Timbun Timur");
        screen = app.perform("tap Aktifkan kembali Area Timbun Timur", "wait");
        assertEquals("Lokasi diaktifkan kembali oleh server.", toast());
        assertFalse(screen, screen.contains("Aktifkan kembali Area Timbun Timur"));
    }

    /** Launches the app and opens the sign-in form through the Infrastruktur field. */
    private static AppDriver start(String name) throws Exception {
        AppDriver app = new AppDriver();
        // Each test gets its own folder, so launch's cleanup of step files and app data never
        // touches another test's run.
        app.launch("target/tests/account-" + name);
        app.perform("tap Infrastruktur");
        return app;
    }

    private static String signIn(AppDriver app, String email, String password) throws Exception {
        return app.perform("type Email = " + email, "type Kata sandi = " + password, "tap Masuk", "wait");
    }

    /** On "Pilih jobdesk": chooses site KAM in the site list, then the desk. */
    private static String work(AppDriver app, String desk) throws Exception {
        // The greedy regex keeps the text after the last "[choice] " line, which is the spinner's
        // current selection as describe writes it; tapping it opens the list so KAM can be chosen.
        String shown = app.screen().replaceAll("(?s).*\\[choice] ([^\\n]*).*", "$1");
        return app.perform("tap " + shown, "tap KAM", "tap " + desk, "wait");
    }

    /** The last message the app showed as a toast. */
    private static String toast() {
        // String.valueOf turns a missing toast into the text "null", so equals and startsWith fail
        // instead of throwing.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** Scrolls down until the text is on the screen. */
    private static void reveal(AppDriver app, String text) throws Exception {
        while (!app.screen().contains(text)) app.perform("scroll down");
    }
}
