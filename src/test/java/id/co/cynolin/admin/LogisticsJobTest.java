/*
 * Runs two roles on one app by switching site and desk. In the first test, the KAM site files a
 * stock request and sends it; the office warehouse reads it, records stock, prepares a DO from it
 * and hands it over; the warehouse's Admin desk sends its report; and KAM sees the DO come back.
 * The helpers share one way of moving: home() backs out to the screen with the site switcher,
 * desk() changes site and desk from there, office() opens the sending screen and refreshes the
 * project, reach() scrolls to an exact line and taps it, and reveal() scrolls until a text
 * appears. The second test gets the activity's private navigation and feature host by reflection
 * and runs an assistant request edit through NativeAssistantAgentToolbox's prepare and commit.
 */
package id.co.cynolin.admin;

import static org.junit.Assert.assertTrue;

import id.co.cynolin.stubs.OpenDirectory;
import id.co.cynolin.stubs.StandInCamera;

import java.lang.reflect.Field;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A site's stock request to the office warehouse and the warehouse's DO back, through the company service. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi",
        shadows = {StandInCamera.Preview.class, StandInCamera.Session.class, StandInCamera.Reader.class,
                OpenDirectory.class})
public class LogisticsJobTest {
    @Test
    public void siteSendsARequestAndSeesTheWarehouseDoArriveFromTheService() throws Exception {
        AppDriver app = AppDriver.owner("target/tests/logistics");
        // request() leaves the form filled but unsaved; the next reach saves it as ready to send.
        request(app, "PB-KAM-01");
        reach(app, "Simpan permintaan siap kirim");
        // The office screen has to be open, with its project refreshed, before the request's send
        // button is reachable.
        office(app);
        reach(app, "Kirim permintaan PB-KAM-01 ke layanan");
        assertTrue(app.screen(), app.perform("wait").contains("Permintaan diterima layanan sesuai hash"));

        // The warehouse reads the request from the service, stocks the part and hands a DO for it over.
        desk(app, "KAM", "Gudang Kantor (Karangan)", "Admin");
        office(app);
        reach(app, "Periksa permintaan dari layanan");
        // Java evaluates the arguments left to right: the first reveal scrolls to the request
        // header and becomes the message, then the second scrolls to the item line, and the check
        // is for the request's purpose.
        assertTrue(reveal(app, "Permintaan PB-KAM-01 · KAM"), reveal(app, "Filter oli · 4 pcs").contains("Servis grader KAM"));
        // From and to are the same site: this reopens the site choice only to switch to the
        // warehouse desk.
        desk(app, "Gudang Kantor (Karangan)", "Gudang Kantor (Karangan)", "Gudang / Logistik");
        reach(app, "Barang & suku cadang");
        app.perform("tap Tambah barang", "type Nama barang = Filter oli", "tap Pilih kategori", "tap Sparepart",
                "tap Pilih satuan", "tap pcs", "type Lokasi penyimpanan = Rak A1", "tap Simpan", "wait");
        reach(app, "Catat stok awal");
        // 10 pieces of opening stock, so the DO's 4 from the request can be supplied.
        app.perform("type Jumlah = 10", "type Nomor / keterangan bukti = SA-GK-01", "tap Simpan", "wait");
        home(app);
        reach(app, "Permintaan dari lokasi kerja");
        app.perform("tap PB-KAM-01");
        reach(app, "Siapkan DO dari permintaan");
        app.perform("type Nomor / keterangan bukti = DO-KAM-01", "type Nama pembawa / pengemudi = Joko",
                "type Kendaraan = KT 8123 AB", "tap Pilih persediaan gudang", "tap Filter oli");
        reach(app, "Simpan draf DO dari permintaan");
        reach(app, "Catat barang disiapkan");
        // event() fills the location and note, ticks the check and saves the entry.
        event(app, "Barang disiapkan di rak A1");
        reach(app, "Catat penyerahan kepada pembawa");
        // After handover the DO reads as handed over or manual transit.
        assertTrue(app.screen(), event(app, "Diserahkan kepada Joko").contains("Diserahkan / perjalanan manual"));
        desk(app, "Gudang Kantor (Karangan)", "Gudang Kantor (Karangan)", "Admin");
        office(app);
        reach(app, "Periksa & siapkan laporan");
        app.perform("tap Saya sudah membaca ringkasan dan sumbernya",
                "tap Siapkan pengiriman", "wait", "tap Kirim laporan ke server", "scroll down", "tap Kirim laporan", "wait");
        assertTrue(app.screen(), app.screen().contains("Laporan dan foto diterima server."));

        // The site sees the DO arrive from the service.
        desk(app, "Gudang Kantor (Karangan)", "KAM", "Admin");
        office(app);
        reach(app, "Periksa DO / bukti penerimaan dari layanan");
        // The header shows the warehouse name in upper case, with the site after "ke".
        String screen = reveal(app, "DO DO-KAM-01 · GUDANG KANTOR (KARANGAN) ke KAM");
        assertTrue(screen, screen.contains("Pembawa: Joko") && screen.contains("Filter oli · 4 pcs"));
    }

    @Test
    public void assistantEditOfARequestDownToOneItemDropsTheOtherLine() throws Exception {
        AppDriver app = AppDriver.owner("target/tests/logistics-request-edit");
        request(app, "PB-KAM-02");
        // The second line, two units of engine oil, is what the assistant's edit has to drop.
        app.perform("tap Tambah jenis barang", "scroll down", "type Nama barang = Oli mesin",
                "type Barang 2 — Jumlah diminta = 2");
        // Saving the draft leaves the navigation on the request, and its id is read from that
        // route below.
        reach(app, "Simpan draf permintaan");

        // The assistant's request edit to one item: no planner writes itemCount, so the step is prepared and
        // committed as the assistant's agent does, on the activity's feature host.
        Field nav = MainActivity.class.getDeclaredField("nav"), host = MainActivity.class.getDeclaredField("featureHost");
        // Both fields are private to MainActivity.
        nav.setAccessible(true);
        host.setAccessible(true);
        // The current route has the form "supply:request:<id>". Cutting the prefix gives the id,
        // so "supply:request:abc" gives "abc".
        String request = ((NativeRules.Navigation) nav.get(app.activity())).current().substring("supply:request:".length());
        NativeFeatureHost feature = (NativeFeatureHost) host.get(app.activity());
        // Every argument is a string, including the count and the confirmation. A fresh random
        // UUID string goes with each run.
        JSONObject review = NativeAssistantAgentToolbox.prepare(feature, "supply.request_edit", new JSONObject()
                .put("requestId", request).put("itemCount", "1").put("reason", "Hanya filter yang dibutuhkan").put("confirmed", "true"),
                UUID.randomUUID().toString());
        // The prepared step has to be committable, and its summary must no longer list the dropped
        // line.
        assertTrue(review.toString(), review.optBoolean("canCommit") && !review.optString("summary").contains("Oli mesin"));
        // Commits the prepared review on the same feature host, which changes the stored request.
        NativeAssistantAgentToolbox.commit(feature, review);
        // Reopening the request shows its stored lines, so the check sees the committed edit.
        String screen = app.perform("back", "tap PB-KAM-02");
        assertTrue(screen, screen.contains("Filter oli · 4 pcs") && !screen.contains("Oli mesin"));
    }

    /** Picks KAM on the Admin desk and fills a new stock request for four oil filters under the given number. */
    private static void request(AppDriver app, String number) throws Exception {
        // The lazy .*? takes the text after the first "[choice] ", while DailyPacketTest's greedy
        // form takes the last one.
        app.perform("tap " + app.screen().replaceAll("(?s).*?\\[choice] ([^\\n]*).*", "$1"), "tap KAM");
        reach(app, "Admin");
        reach(app, "Persediaan & pengiriman");
        app.perform("tap Permintaan barang", "tap Buat permintaan", "type Nomor / keterangan bukti = " + number,
                "type Tujuan kebutuhan = Servis grader KAM", "tap Tambah jenis barang", "scroll down",
                "type Nama barang = Filter oli", "type Barang 1 — Jumlah diminta = 4");
    }

    /** Opens the office screen from the Admin desk's home with its connection details and project. */
    private static void office(AppDriver app) throws Exception {
        home(app);
        reach(app, "Pengiriman laporan");
        // The connection details are opened only when the session check is not already on screen.
        if (!app.screen().contains("Periksa sesi server")) reach(app, "Rincian sambungan");
        app.perform("tap Perbarui pilihan proyek", "wait");
    }

    /** From any screen, moves to another site and desk. */
    private static void desk(AppDriver app, String from, String to, String desk) throws Exception {
        home(app);
        // The switcher line names the current site, so from has to be the site the app is on now.
        app.perform("tap Lokasi: " + from + " · Ganti", "tap " + from, "tap " + to);
        reach(app, desk);
    }

    // Presses back until a line holds " · Ganti", the site switcher on the home screen; there is
    // no limit on the number of presses.
    private static void home(AppDriver app) throws Exception {
        while (!app.screen().contains(" · Ganti")) app.perform("back");
    }

    private static String event(AppDriver app, String note) throws Exception {
        app.perform("type Lokasi yang dilaporkan = Gudang Kantor Karangan", "type Keterangan tindakan / perjalanan = " + note,
                "tap Saya telah memeriksa kejadian dan barang yang dicatat");
        // Saves the entry and returns the screen after saving.
        return reach(app, "Simpan catatan pengiriman");
    }

    /** Scrolls down until the text is on the screen; returns the screen. */
    private static String reveal(AppDriver app, String text) throws Exception {
        while (!app.screen().contains(text)) app.perform("scroll down");
        return app.screen();
    }

    /** Scrolls down until a line is exactly the text or its button, then taps it. */
    private static String reach(AppDriver app, String text) throws Exception {
        // Exact equality, so "Admin" does not stop on a longer line that merely contains it; a
        // "[button] " prefix also counts.
        while (app.screen().lines().noneMatch(line -> line.equals(text) || line.equals("[button] " + text)))
            app.perform("scroll down");
        // Taps by the text itself, without the "[button] " prefix.
        return app.perform("tap " + text);
    }
}
