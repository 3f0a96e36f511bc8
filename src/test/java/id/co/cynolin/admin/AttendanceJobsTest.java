/*
 * Drives the attendance screens end to end through AppDriver and checks both the returned screen
 * text and the latest toast. The worker helper registers and approves a new mechanic. The owner
 * and shiftRoster helpers sign in the managing account and reach attendance or a shift form with
 * the project's roster saved for offline use. Entries are saved on the device first: every save
 * raises the SAVED toast and moves the local version up by one. A later sync reports how many
 * operations the server confirmed, and that count is checked against the number of saves made
 * before it.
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

/**
 * The attendance jobs from the app's start: clock in and out with selfies, correcting one's own
 * entry, a shift for a worker from the roster, and the PIC's review, sync and recap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi",
        shadows = {StandInCamera.Preview.class, StandInCamera.Session.class, StandInCamera.Reader.class,
                OpenDirectory.class})
public class AttendanceJobsTest {
    // The toast that follows every local attendance save; it says the entry stays queued until the
    // server confirms it.
    private static final String SAVED = "Tersimpan di perangkat. Antrean tetap tersedia sampai server mengonfirmasi.";

    @Test
    public void workerClocksInAndOutWithSelfies() throws Exception {
        AppDriver app = worker("clock", "Ayu Lestari", "ayu.lestari.absen@gmail.com", "6401-0101");
        String screen = app.perform("tap Absen masuk · Ambil selfie", "tap Simpan absen masuk");
        // Saving before any selfie is taken is refused with this toast, and the clock-in form
        // stays on screen.
        assertEquals("Ambil satu selfie dengan kamera depan sebelum menyimpan absensi.", toast());
        assertTrue(screen, screen.contains("Absen masuk") && screen.contains("Ayu Lestari · 6401-0101"));

        screen = selfie(app, "Simpan absen masuk");
        assertEquals(SAVED, toast());
        // The first save makes local version 1 and leaves the clock-out time unrecorded.
        assertTrue(screen, screen.contains("Absensi tersimpan") && screen.contains("versi lokal 1")
                && screen.contains("Pulang: Belum tercatat"));
        screen = app.perform("tap Absen pulang");
        assertTrue(screen, screen.contains("Jam pulang dicatat saat Anda menyimpan."));
        screen = selfie(app, "Simpan absen pulang");
        // Clocking out makes version 2 and removes the clock-out button, since the day's entry is
        // closed.
        assertTrue(screen, screen.contains("versi lokal 2") && !screen.contains("Belum tercatat")
                && !screen.contains("[button] Absen pulang"));
        screen = app.perform("tap Kembali");
        assertTrue(screen, screen.contains("[button] Absensi hari ini selesai · Lihat"));
    }

    @Test
    public void workerCorrectsOwnAttendanceAndSendsIt() throws Exception {
        AppDriver app = worker("correct", "Dewi Anggraini", "dewi.anggraini.absen@gmail.com", "6401-0102");
        clockInAndOut(app);
        // The correction changes both the note and the clock-in time, to 00:00.
        app.perform("tap Koreksi waktu / catatan", "type Keterangan = Masuk shift malam, lupa absen",
                "tap Ubah jam", "type Jam masuk (HH:mm) = 00:00");
        // The reason field sits below the fold, so the screen is scrolled until it shows.
        reveal(app, "Alasan perubahan =");
        String screen = app.perform("type Alasan perubahan = Masuk pukul 00.00 sesuai mandor", "tap Simpan", "wait");
        assertEquals(SAVED, toast());
        // The correction is the third save, so it becomes version 3 and is flagged as manually
        // corrected, with the given reason.
        assertTrue(screen, screen.contains("versi lokal 3") && screen.contains("00:00:00 WITA")
                && screen.contains("Waktu pernah dikoreksi manual: Masuk pukul 00.00 sesuai mandor"));
        reveal(app, "Riwayat perubahan");
        screen = app.perform("tap Riwayat perubahan");
        // History shows the state before each change, so neither earlier version carries the
        // corrected 00:00 time.
        assertTrue(screen, screen.contains("Sebelum versi 3") && screen.contains("Sebelum versi 2")
                && !screen.contains("00:00:00"));

        app.perform("back");
        reveal(app, "Sinkronkan absensi ke web");
        screen = app.perform("tap Sinkronkan absensi ke web", "tap Kirim dan periksa absensi", "wait");
        // Three operations are confirmed: clock-in, clock-out and the correction, with none left
        // waiting.
        assertTrue(toast(), toast().startsWith("3 operasi dikonfirmasi · 0 menunggu pemeriksaan."));
        assertTrue(screen, screen.contains("Proyek penempatan: Jalan Hauling SAA")
                && screen.contains("0 perubahan belum dikonfirmasi server."));
    }

    @Test
    public void ownerSchedulesAShiftForAWorkerFromTheRoster() throws Exception {
        AppDriver app = new AppDriver();
        app.launch("target/tests/attendance-shift");
        String screen = shiftRoster(app);
        // The roster saved for offline use lists the worker by ID, name and role.
        assertTrue(screen, screen.contains("6401-0011 · Budi Santoso · Operator"));
        screen = app.perform("tap Budi Santoso", "tap Gunakan untuk isian ini");
        assertTrue(screen, screen.contains("Karyawan terpilih") && screen.contains("Budi Santoso · 6401-0011"));
        screen = app.perform("type Nama shift = Pagi", "type Jam mulai (HH:mm) = 07:00",
                "type Jam selesai (HH:mm) = 16:00", "tap Simpan", "wait");
        assertEquals(SAVED, toast());
        // No break was typed, so the saved shift shows a break of 0 minutes.
        assertTrue(screen, screen.contains("Budi Santoso · Pagi") && screen.contains("07:00–16:00 · istirahat 0 menit"));

        back(app, "Kirim / periksa pengiriman");
        screen = app.perform("tap Kirim / periksa pengiriman", "tap Kirim dan periksa absensi", "wait");
        // Only the new shift was queued, so exactly one operation is confirmed.
        assertTrue(toast(), toast().startsWith("1 operasi dikonfirmasi"));
        assertTrue(screen, screen.contains("Budi Santoso · Jadwal · versi 1") && screen.contains("Diterima server sesuai versi"));
    }

    @Test
    public void picApprovesASentEntryAndTheRecapCountsIt() throws Exception {
        AppDriver app = worker("review", "Hendra Wijaya", "hendra.wijaya.absen@gmail.com", "6401-0104");
        clockInAndOut(app);
        reveal(app, "Sinkronkan absensi ke web");
        app.perform("tap Sinkronkan absensi ke web", "tap Kirim dan periksa absensi", "wait");
        assertTrue(toast(), toast().startsWith("2 operasi dikonfirmasi"));
        // Signs the worker out so that the managing account can sign in on the same app data.
        app.perform("tap Kembali", "tap Kembali", "tap Profil", "tap Profil terdaftar", "tap Keluar / masuk akun lain",
                "tap Keluar", "wait");

        owner(app);
        app.perform("tap Lainnya", "tap Persetujuan PIC");
        projects(app);
        String screen = app.perform("tap Pilih proyek dari akses kantor", "tap Jalan Hauling SAA",
                "tap Periksa absensi dari server", "wait");
        // The entry sent by the worker reaches the PIC list waiting for a decision.
        assertTrue(screen, screen.contains("Hendra Wijaya · ") && screen.contains("6401-0104 · Menunggu PIC"));
        app.perform("tap Hendra Wijaya", "wait");
        reveal(app, "Catat keputusan PIC untuk versi ini");
        app.perform("tap Catat keputusan PIC untuk versi ini", "type Alasan keputusan = Hadir sesuai jadwal",
                "tap Setujui", "wait");
        // The PIC decision is first only a plan saved on the device; it becomes server approval
        // only after the sync below.
        assertEquals("Rencana keputusan tersimpan di perangkat. Belum menjadi persetujuan server.", toast());

        screen = app.perform("tap Kembali", "tap Kirim / periksa pengiriman", "tap Kirim dan periksa absensi", "wait");
        assertTrue(toast(), toast().startsWith("1 operasi dikonfirmasi"));
        screen = app.perform("tap Kembali", "tap Rekap absensi", "tap Periksa absensi dari server", "wait");
        // Other tests' workers may share the day and project: the recap counts them too.
        assertTrue(screen, screen.contains("Rekap hasil pemeriksaan") && !screen.contains("0 disetujui"));
        // Scrolls until this worker's ID is on screen, since other entries may be listed before
        // it.
        reveal(app, "6401-0104");
        assertTrue(app.screen(), app.screen().contains("6401-0104 · Disetujui PIC"));
    }

    @Test
    public void workerCorrectsAClosedEntryWhileClockedInOnAShift() throws Exception {
        AppDriver app = new AppDriver();
        app.launch("target/tests/attendance-open");
        shiftRoster(app);
        app.perform("tap Budi Santoso", "tap Gunakan untuk isian ini", "type Nama shift = Siang",
                "type Jam mulai (HH:mm) = 10:00", "type Jam selesai (HH:mm) = 18:00", "tap Simpan", "wait");
        back(app, "Kirim / periksa pengiriman");
        app.perform("tap Kirim / periksa pengiriman", "tap Kirim dan periksa absensi", "wait");
        back(app, "Profil terdaftar");
        app.perform("tap Profil terdaftar", "tap Keluar / masuk akun lain", "tap Keluar", "wait",
                "type Email = pekerja.lapangan@gmail.com", "type Kata sandi = pekerja-lapangan-01", "tap Masuk", "wait",
                "tap Operator", "wait");

        // The operator's home has no way to the attendance screen; the assistant opens it.
        app.perform("tap ✦", "type Ceritakan pekerjaanmu = buka absensi", "tap Kirim", "wait", "tap Buka hasil",
                "tap Lainnya", "tap Jadwal shift", "tap Lihat shift dari server", "wait",
                "tap Siang · 10:00", "wait", "tap Gunakan jadwal", "tap Kembali",
                "tap Absen masuk", "tap Ambil selfie", "allow", "wait", "tap Ambil selfie", "wait", "tap Gunakan foto",
                "wait", "tap Simpan absen masuk", "wait", "tap Absen pulang");
        // Closes the shift-based clock-in with a clock-out, so that entry is finished.
        selfie(app, "Simpan absen pulang");
        app.perform("tap Kembali", "tap Absen masuk", "tap Tambah keterangan / pilihan lain", "tap Tanpa shift terdaftar",
                "tap 6401-0011 · Siang");
        // Opens a second clock-in without a registered shift, picking the shift by worker ID,
        // while the first entry is already closed.
        selfie(app, "Simpan absen masuk");

        String screen = app.perform("tap Kembali", "tap Sudah pulang", "tap Koreksi waktu / catatan",
                "type Keterangan = Pulang lebih awal, lanjut shift siang",
                "type Alasan perubahan = Catatan shift siang", "tap Simpan", "wait");
        assertEquals(SAVED, toast());
        // Correcting the closed entry while the new one is open works: it becomes version 3 with
        // the new note.
        assertTrue(screen, screen.contains("versi lokal 3") && screen.contains("Pulang lebih awal, lanjut shift siang"));
    }

    /** Registers a fresh worker, has the pending profile approved at its status check and opens the mechanic's home at SAA. */
    private static AppDriver worker(String name, String fullName, String mail, String nik) throws Exception {
        AppDriver app = new AppDriver();
        app.launch("target/tests/attendance-" + name);
        app.perform("tap Infrastruktur", "tap Belum punya akun? Daftar", "type Nama lengkap = " + fullName,
                "type Email = " + mail, "tap Kirim kode ke email", "wait");
        // The verification code sent at sign-up is read from the service's mailbox for that
        // address and typed back.
        String code = CompanyServiceStub.start(0, null, null, null).mailbox(mail);
        app.perform("type Kode verifikasi = " + code, "type Buat kata sandi = sandi-absensi-0001",
                "tap Verifikasi & lanjut", "wait", "type NIK = " + nik, "tap Operator", "tap Mekanik",
                "tap Ambil selfie profil", "allow", "wait", "tap Ambil selfie", "wait", "tap Gunakan foto", "wait",
                "tap Ajukan profil ke pengelola", "wait", "tap Perbarui status", "wait");
        // Chooses the mechanic desk once the profile is approved.
        app.perform("tap Pilih jobdesk", "tap Mekanik", "wait");
        return app;
    }

    /** Takes the front-camera selfie the open form asks for, then saves the form. */
    private static String selfie(AppDriver app, String save) throws Exception {
        // Has no permission step, so it needs camera access granted earlier; the first "Ambil
        // selfie" tap opens the camera and the second takes the picture.
        return app.perform("tap Ambil selfie", "wait", "tap Ambil selfie", "wait", "tap Gunakan foto", "wait",
                "tap " + save, "wait");
    }

    // Makes a full day's entry: a clock-in and a clock-out, each with its own selfie, giving local
    // versions 1 and 2.
    private static void clockInAndOut(AppDriver app) throws Exception {
        app.perform("tap Absen masuk · Ambil selfie");
        selfie(app, "Simpan absen masuk");
        app.perform("tap Absen pulang");
        selfie(app, "Simpan absen pulang");
    }

    /** From the sign-in form: signs the owner in at SAA as Admin and opens attendance from the site overview. */
    private static void owner(AppDriver app) throws Exception {
        app.perform("type Email = info@company.example", "type Kata sandi = pengelola-delta-01", "tap Masuk", "wait");
        // The leading greedy ".*" makes the regex keep the last "[choice]" line on the screen;
        // with "[choice] A" then "[choice] B" the result is "B", and that text is tapped next.
        String shown = app.screen().replaceAll("(?s).*\\[choice] ([^\\n]*).*", "$1");
        app.perform("tap " + shown, "scroll down", "tap SAA", "tap Admin", "wait",
                "tap Profil", "tap Kelola proyek", "wait", "tap Buka ringkasan", "wait");
        reveal(app, "Absensi & shift");
        app.perform("tap Absensi & shift");
    }

    /** Signs the owner in and opens a new shift's name picker, with the project's roster saved for offline use. */
    private static String shiftRoster(AppDriver app) throws Exception {
        // Chooses the sector on the start screen before signing in.
        app.perform("tap Infrastruktur");
        owner(app);
        app.perform("tap Lainnya", "tap Jadwal shift");
        projects(app);
        // Refreshes the worker list from the server for the chosen project before saving it.
        app.perform("tap Tambah jadwal shift", "tap Pilih karyawan", "tap Perbarui daftar (internet)",
                "tap Pilih proyek dari akses kantor", "tap Jalan Hauling SAA", "tap Periksa daftar pekerja", "wait");
        reveal(app, "Simpan daftar untuk offline");
        // Saves the roster on the device, then opens the name and task picker; its screen is
        // returned for the caller to check.
        return app.perform("tap Simpan daftar untuk offline", "wait", "tap Pilih nama dan tugas");
    }

    /** Loads the projects the account may use through the office access screen, then comes back. */
    private static void projects(AppDriver app) throws Exception {
        // Runs before any project picker, so the project list is loaded from the office access
        // screen first.
        app.perform("tap Akses kantor / periksa proyek", "wait", "tap Perbarui pilihan proyek", "wait", "tap Kembali");
    }

    private static String toast() {
        // If no toast has been shown yet, the text is null and String.valueOf turns it into
        // "null", so the assertions compare strings instead of throwing.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** Goes back until the text is on the screen. */
    private static void back(AppDriver app, String text) throws Exception {
        while (!app.screen().contains(text)) app.perform("tap Kembali");
    }

    // Scrolls down until the text appears; the loop has no limit, so it keeps going as long as the
    // text is missing.
    private static void reveal(AppDriver app, String text) throws Exception {
        while (!app.screen().contains(text)) app.perform("scroll down");
    }
}
