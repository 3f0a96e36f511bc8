/*
 * Drives the app through AppDriver's scripted taps, typing and waits, and checks the screen text
 * after each step. Every test starts from prepared(), which signs the owner in at a site, records
 * one support job and prepares version 1 of the day's packet; send() then sends it. The nested
 * Service calls the company service over HTTPS in place of a second phone and the manager, so the
 * conflict test can move the server head and record a decision between app steps.
 * WorkReportsStub.dropNextReply changes only the next reply, so it is armed just before the send
 * it targets. conflictId reads the device's stored review, so it only works after the device has
 * submitted one.
 */
package id.co.cynolin.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import id.co.cynolin.stubs.OpenDirectory;
import id.co.cynolin.stubs.StandInCamera;
import id.co.cynolin.stubs.WorkReportsStub;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The daily report packet: sent and received, recovered after a lost reply, and a conflict the manager decides. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi",
        shadows = {StandInCamera.Preview.class, StandInCamera.Session.class, StandInCamera.Reader.class,
                OpenDirectory.class})
public class DailyPacketTest {
    // The worker's next version is posted under this project id, so it has to be the project the
    // owner's SAA packet went to; otherwise the worker's version would not move the owner's head
    // and no conflict would appear.
    private static final String SAA_PROJECT = "df233c01-9bce-4bba-ab91-9e7a1cec3e01";

    @Test
    public void ownerSendsTheDayPacketAndSeesItsReceipt() throws Exception {
        // The name chooses the folder under target/tests/daily- that AppDriver.owner is given, so
        // each test keeps its own app data.
        AppDriver app = prepared("send", "KAM");
        String screen = send(app);
        // The screen text is the assertion message, so a failure prints everything that was shown.
        assertTrue(screen, screen.contains("Laporan dan foto diterima server. 1 bagian selesai.")
                && screen.contains("1 dari 1 bagian terkonfirmasi"));
        // Tapping the confirmed-parts line opens the per-part detail, which is where the hash
        // match of the receipt is shown.
        screen = app.perform("tap 1 dari 1 bagian terkonfirmasi");
        assertTrue(screen, screen.contains("Diterima server sesuai hash"));
    }

    /** The reply to the POST is cut short: the app looks the same version up instead of sending again. */
    @Test
    public void aReplyCutShortIsRecoveredByLookup() throws Exception {
        AppDriver app = prepared("uncertain", "KAM");
        // The drop is armed here and not earlier, so that the reply cut is the one to the send
        // made inside send().
        WorkReportsStub.dropNextReply();
        String screen = send(app);
        assertTrue(screen, screen.contains("1 dari 1 bagian terkonfirmasi"));
        // One POST only: the version was confirmed by the lookup, not sent again.
        screen = app.perform("tap 1 bagian pengiriman");
        assertTrue(screen, screen.contains("Diterima server sesuai hash") && screen.contains("percobaan kirim 1"));
    }

    /**
     * The owner's version 1 is received; a second account (the seeded worker at SAA) then sends the
     * next version on it, so the owner's correction rests on a base that is no longer the head. The
     * owner submits it for review, the manager chooses the owner's correction, and the app aligns.
     */
    @Test
    public void aConflictIsReviewedByTheManagerAndTheDeviceAligned() throws Exception {
        // Version 1 has to be received at SAA before the worker signs in, because sendNextVersion
        // reads the latest receipt for today and builds on it.
        AppDriver app = prepared("conflict", "SAA");
        assertTrue(send(app).contains("1 dari 1 bagian terkonfirmasi"));
        // signIn returns only the cookie's name=value pair; passing it to the next call makes that
        // call act as the worker.
        String worker = Service.signIn("pekerja.lapangan@gmail.com", "pekerja-lapangan-01");
        // From here the server head is version 2, while the owner's device still treats version 1
        // as its base.
        Service.sendNextVersion(worker, SAA_PROJECT);

        // The owner corrects the target and sends the correction on version 1.
        app.perform("tap Kembali", "tap Kembali", "tap Saluran samping STA 2+100 · v1", "tap Edit catatan", "scroll down",
                "type Target jumlah = 150", "scroll down", "scroll down", "type Alasan perubahan = Target diukur ulang",
                "tap Simpan perubahan", "wait", "tap Kembali");
        while (!app.screen().contains("Siapkan pengiriman")) app.perform("scroll down");
        // The change reason and both acknowledgements are entered before "Siapkan pengiriman"; the
        // loop above scrolls until that button is on screen.
        app.perform("type Alasan perubahan laporan = Target diukur ulang",
                "tap Saya sudah membaca ringkasan dan sumbernya", "tap Saya sudah membaca catatan perhatian",
                "tap Siapkan pengiriman", "wait");
        // send() asks for the project again only if the office screen offers "Perbarui pilihan
        // proyek".
        String screen = send(app);
        // Zero confirmed parts together with the base-changed message means the service refused
        // the correction because its base is no longer the head.
        assertTrue(screen, screen.contains("Versi server sudah berubah dari dasar laporan ini.")
                && screen.contains("0 dari 1 bagian terkonfirmasi"));
        screen = app.perform("tap 0 dari 1 bagian terkonfirmasi");
        assertTrue(screen, screen.contains("Isi atau versi perlu diperiksa"));
        // The submitted review shows as waiting, under the owner's display name.
        screen = app.perform("tap Kirim untuk diperiksa pengelola", "wait");
        assertTrue(screen, screen.contains("Menunggu pemeriksaan pengelola.") && screen.contains("Diajukan oleh Pengelola Delta"));

        // conflictId reads the review the device stored when it was submitted above;
        // "use_candidate" picks the device's correction, which is what the next screen reports.
        Service.decide(Service.signIn("info@company.example", "pengelola-delta-01"), conflictId(app),
                "use_candidate", "Target baru sesuai pengukuran ulang");
        // The device sees the decision only when asked to check, which this tap does.
        screen = app.perform("tap Periksa hasil pemeriksaan", "wait");
        assertTrue(screen, screen.contains("Pengelola memilih koreksi dari perangkat ini sebagai laporan server baru."));
        // Aligning first goes through a review of the chosen content and an acknowledgement, and
        // only then asks for the confirmation dialog that is checked next.
        screen = app.perform("tap Samakan dengan pilihan pengelola", "tap Periksa isi yang akan disamakan", "wait",
                "tap Saya sudah memeriksa isi dan foto pilihan pengelola", "tap Terapkan ke catatan perangkat");
        assertTrue(screen, screen.contains("Samakan dengan pilihan pengelola?"));
        // The device records change only after this confirmation.
        screen = app.perform("tap Ya, samakan catatan", "wait");
        assertTrue(screen, screen.contains("Catatan perangkat sudah disamakan setelah konfirmasi Anda."));
    }

    /** The id of the review the owner's device submitted, as it stored it. */
    private static String conflictId(AppDriver app) throws Exception {
        // officeConnection is private to MainActivity, so it is read by reflection; if the field
        // is renamed, getDeclaredField throws NoSuchFieldException.
        Field field = MainActivity.class.getDeclaredField("officeConnection");
        field.setAccessible(true);
        // list("SAA") gives the site's queued items as a JSON array, and any of them may carry a
        // conflictReview.
        JSONArray queues = ((NativeOffice) field.get(app.activity())).list("SAA");
        for (int i = 0; i < queues.length(); i++) {
            JSONObject review = queues.getJSONObject(i).optJSONObject("conflictReview");
            // The first entry with a nested conflict wins. Entries without a review, or with a
            // review but no conflict, are skipped.
            if (review != null && review.optJSONObject("conflict") != null) return review.getJSONObject("conflict").getString("id");
        }
        // Fails with the stored queues in the message, so the test shows what was there instead.
        throw new AssertionError("No review stored: " + queues);
    }

    /** Signs the owner in as PIC at the site, records a support job and prepares the day's packet. */
    private static AppDriver prepared(String name, String site) throws Exception {
        AppDriver app = AppDriver.owner("target/tests/daily-" + name);
        // The greedy leading .* makes this take the text after the last "[choice] " on screen: for
        // "[choice] A\n[choice] B" it gives "B". With no choice on screen the whole screen is left
        // unchanged and gets tapped as text.
        String shown = app.screen().replaceAll("(?s).*\\[choice] ([^\\n]*).*", "$1");
        app.perform("tap " + shown);
        while (!app.screen().lines().anyMatch(site::equals)) app.perform("scroll down");
        // The job is stored with target 120; the conflict test later changes it to 150. The two
        // back presses come after saving and lead to "Periksa catatan harian".
        app.perform("tap " + site, "tap PIC / Pengawas", "wait", "scroll down", "tap Pekerjaan pendukung",
                "tap Tambah catatan", "type Nama pekerjaan = Saluran samping STA 2+100", "type Target jumlah = 120",
                "scroll down", "type Lokasi / blok = Blok B sisi kiri", "type Penanggung jawab = Andi", "scroll down",
                "tap Simpan catatan", "wait", "back", "back", "tap Periksa catatan harian", "wait",
                "tap Saya sudah membaca ringkasan dan sumbernya", "tap Saya sudah membaca catatan perhatian");
        // The prepared packet has to be version 1, since the conflict test posts the worker's
        // version as head + 1 on top of it.
        String screen = app.perform("tap Siapkan pengiriman", "wait");
        assertTrue(screen, screen.contains("Laporan siap kirim") && screen.contains("Laporan versi 1"));
        return app;
    }

    /** From the prepared packet: chooses the project when none is chosen yet, and sends. */
    private static String send(AppDriver app) throws Exception {
        // The project is asked for once; the office screen keeps it afterwards.
        if (app.perform("tap Kirim laporan ke server", "wait").contains("[button] Perbarui pilihan proyek"))
            app.perform("tap Perbarui pilihan proyek", "wait");
        // Returns the screen after sending, which callers check for the receipt or conflict text.
        return app.perform("tap Kirim laporan", "wait");
    }

    /** Another phone and the manager's desk, talking to the company service directly. */
    private static final class Service {
        /** Signs in; returns the session cookie. */
        static String signIn(String email, String password) throws Exception {
            // There is no cookie before login, and the credentials go as a JSON body.
            HttpsURLConnection call = call("POST", "/api/company-auth/login", null,
                    new JSONObject().put("email", email).put("password", password));
            // read() asserts status 200 before the cookie is taken, so a failed login stops here
            // with the service's reply as the message.
            read(call);
            // Keeps only what comes before the first semicolon, dropping the attributes: "s=abc;
            // Path=/" gives "s=abc".
            return call.getHeaderField("Set-Cookie").split(";")[0];
        }

        /** Sends the next version of today's head packet of the project, based on that head. */
        static void sendNextVersion(String cookie, String projectId) throws Exception {
            // The lookup finds the owner's packet only if NativeRules.today() gives the same day
            // the app used when it sent it.
            String day = NativeRules.today();
            // version=latest is asked for, and the first receipt is taken as the head; its id,
            // site, version and contentHash are used below.
            JSONObject head = read(call("GET", "/api/work/infrastructure-daily-reports?projectId=" + projectId
                    + "&date=" + day + "&version=latest", cookie, null)).getJSONArray("receipts").getJSONObject(0);
            // The full packet is fetched through the admin path, using the site from the head
            // receipt.
            JSONObject packet = read(call("GET", "/api/work/infrastructure-daily-reports/admin/" + head.getString("id")
                    + "?site=" + head.getString("site"), cookie, null)).getJSONObject("packet");
            // Only the version changes: head version 1 becomes 2, and the content stays the same.
            packet.put("version", head.getInt("version") + 1);
            // baseReceipt repeats the head's id, version and contentHash, so this post claims the
            // current head as its base.
            read(call("POST", "/api/work/infrastructure-daily-reports", cookie, new JSONObject().put("projectId", projectId)
                    .put("packet", packet).put("baseReceipt", new JSONObject().put("id", head.getString("id"))
                            .put("version", head.getInt("version")).put("contentHash", head.getString("contentHash")))));
        }

        /**
         * Records the manager's decision on one conflict. read() fails the test on any status but
         * 200.
         */
        static void decide(String cookie, String conflictId, String decision, String reason) throws Exception {
            read(call("POST", "/api/work/infrastructure-daily-conflicts/" + conflictId + "/decision", cookie,
                    new JSONObject().put("decision", decision).put("reason", reason)));
        }

        private static HttpsURLConnection call(String method, String path, String cookie, JSONObject body) throws Exception {
            // The path is appended as it is, so it must start with "/", and query values such as
            // the date are not encoded.
            HttpsURLConnection call = (HttpsURLConnection) new URL("https://service.example" + path).openConnection();
            call.setRequestMethod(method);
            // Every call carries an Origin header for the same host as the URL.
            call.setRequestProperty("Origin", "https://service.example");
            if (cookie != null) call.setRequestProperty("Cookie", cookie);
            // Writing the body opens the connection here. Calls without a body connect only when
            // read() asks for the status.
            if (body != null) {
                call.setDoOutput(true);
                call.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = call.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            }
            return call;
        }

        private static JSONObject read(HttpsURLConnection call) throws Exception {
            int status = call.getResponseCode();
            // For 400 and above the error stream is read, so the failure message holds the
            // service's own reply body.
            try (InputStream in = status < 400 ? call.getInputStream() : call.getErrorStream()) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // Any other status, including 201 or 204, fails with the body as the message.
                assertEquals(text, 200, status);
                // The reply body must parse as a JSON object, or JSONObject throws.
                return new JSONObject(text);
            }
        }
    }
}
