/*
 * Drives the app through AppDriver's scripted steps and checks the screen text each step returns,
 * all around the assistant opened from the ✦ bubble. Steps are tap, type, wait, scroll, back and
 * network on or off. Each test launches into its own directory under target/tests, so data saved
 * by one test is not seen by another. The tests cover offline answers, the switch to the online
 * planner when the network returns, picking a fuel stock, filling a form through the assistant, a
 * multi-step task and remembered notes. Every assertion passes the whole screen as its message, so
 * a failure shows what was on screen.
 */
package id.co.cynolin.admin;

import static org.junit.Assert.assertTrue;

import id.co.cynolin.stubs.OpenDirectory;
import id.co.cynolin.stubs.StandInCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The assistant behind the floating bubble, as a person uses it from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi",
        shadows = {StandInCamera.Preview.class, StandInCamera.Session.class, StandInCamera.Reader.class,
                OpenDirectory.class})
public class AssistantTest {
    @Test
    public void chatAnswersAnAppQuestionOffline() throws Exception {
        // A plain launch is used instead of AppDriver.owner, and no desk is tapped before ✦, so
        // the chat opens straight from the app's start.
        AppDriver app = new AppDriver();
        app.launch("target/tests/assistant-chat");
        String screen = app.perform("tap ✦");
        // The screen text marks an input as "[field]", followed by its hint, so this checks that
        // the chat opened with an empty message box.
        assertTrue(screen, screen.contains("Delta AI") && screen.contains("[field] Ceritakan pekerjaanmu…"));
        // A type step names the field by the text before '=' and enters the text after it; "wait"
        // lets the reply arrive before the screen is read.
        screen = app.perform("type Ceritakan pekerjaanmu = bagaimana cara mencatat BBM?", "tap Kirim", "wait");
        // The sent message shows in the chat as a button carrying its own text.
        assertTrue(screen, screen.contains("[button] bagaimana cara mencatat BBM?"));
        assertTrue(screen, screen.contains("Untuk BBM, pilih pengisian atau pemakaian terukur lalu isi liter sebenarnya."));
        screen = app.perform("tap Opsi", "tap Bacakan jawaban");
        // Spoken output is marked "(spoken)" in the screen text; the spoken text must begin with
        // the page description, not with the fuel answer checked above.
        assertTrue(screen, screen.contains("(spoken) Di halaman ini. Operator mencatat pekerjaan alat"));
    }

    @Test
    public void assistantWorksOfflineWhileTheNetworkIsOff() throws Exception {
        AppDriver app = AppDriver.owner("target/tests/assistant-network");
        // The network is cut only after the Operator desk has loaded, so the question is asked
        // with no connection.
        String screen = app.perform("tap Operator", "wait", "network off", "tap ✦",
                "type Ceritakan pekerjaanmu = bagaimana cara mencatat BBM?", "tap Kirim", "wait");
        assertTrue(screen, screen.contains("Untuk BBM, pilih pengisian atau pemakaian terukur lalu isi liter sebenarnya."));
        screen = app.perform("type Ceritakan pekerjaanmu = lihat catatan harian", "tap Kirim", "wait");
        // The date between the two parts changes from day to day, so only the text on each side of
        // it is checked; this directory has no saved records, hence 0.
        assertTrue(screen, screen.contains("✓ Periksa catatan harian: Catatan harian tanggal ") && screen.contains(": 0 catatan tersimpan"));
        // Back online, the same question goes to the online planner, which opens the fuel check.
        screen = app.perform("network on", "type Ceritakan pekerjaanmu = bagaimana cara mencatat BBM?", "tap Kirim", "wait");
        // Both halves matter: the online planner's fuel check must appear and the offline guidance
        // text must not.
        assertTrue(screen, screen.contains("✓ Periksa stok BBM") && !screen.contains("Untuk BBM, pilih pengisian"));
    }

    @Test
    public void offlineAssistantAnswersTheOpnameExampleWithTheOpnameGuide() throws Exception {
        AppDriver app = AppDriver.owner("target/tests/assistant-opname");
        String screen = app.perform("tap Operator", "wait", "network off", "tap ✦",
                "type Ceritakan pekerjaanmu = penerimaan hasil pekerjaan", "tap Kirim", "wait");
        // The example wording must lead to the guide for recording measured work, not to the
        // delivery/receipt entry whose label shares a word with the question.
        assertTrue(screen, screen.contains("catat hasil ukur pekerjaan") && !screen.contains("Pengiriman / Penerimaan"));
    }

    @Test
    public void biosolarDeliveryIsNotBookedAgainstTheOnlySolarStock() throws Exception {
        AppDriver app = AppDriver.owner("target/tests/assistant-biosolar");
        // Scrolls at most ten times, stopping as soon as the warehouse entry is on screen.
        for (int i = 0; i < 10 && !app.screen().contains("Gudang / Logistik"); i++) app.perform("scroll down");
        // Creates exactly one fuel item, counted in litres and stored in one tank.
        app.perform("tap Gudang / Logistik", "wait", "tap Barang & suku cadang", "tap Tambah barang",
                "type Nama barang = Solar", "tap Pilih kategori", "tap BBM", "tap Pilih satuan", "tap liter",
                "type Lokasi penyimpanan = Tangki 1", "tap Simpan", "wait");
        for (int i = 0; i < 10 && !app.screen().contains("[button] Catat stok awal"); i++) app.perform("scroll down");
        // Gives that item an opening stock of 1000 with a proof number, so a fuel stock exists
        // before the assistant is asked.
        app.perform("tap Catat stok awal", "type Jumlah = 1000", "type Nomor / keterangan bukti = SA-01", "tap Simpan", "wait");
        String screen = app.perform("network off", "tap ✦", "type Ceritakan pekerjaanmu = catat biosolar masuk 200 liter",
                "tap Kirim", "wait");
        // Even with a single fuel stock on record, the offline assistant must ask which stock
        // receives the delivery instead of booking it as a receipt of that item.
        assertTrue(screen, screen.contains("Ada beberapa persediaan BBM di BCPA. Pilih yang menerima kiriman")
                && !screen.contains("Penerimaan Solar"));
    }

    @Test
    public void assistantOpensFuelFormThatIsReviewedAndSaved() throws Exception {
        AppDriver app = AppDriver.owner("target/tests/assistant-fuel");
        // Registers unit DT-01 as a dump truck with a KM meter, then backs out twice to the desk's
        // home so the assistant starts from there.
        app.perform("tap Operator", "wait", "tap Pekerjaan dan jam alat", "tap Tambah unit", "type Nomor lambung = DT-01",
                "tap Pilih jenis unit", "tap Dump truck", "tap Pilih jenis meter", "tap KM", "tap Simpan", "wait",
                "back", "back");
        String screen = app.perform("tap ✦", "type Ceritakan pekerjaanmu = catat BBM 20 liter untuk unit DT-01",
                "tap Kirim", "wait");
        // The assistant offers the unit as a button that carries its number, type and meter.
        assertTrue(screen, screen.contains("BBM unit") && screen.contains("[button] DT-01. Dump truck · KM"));
        screen = app.perform("tap DT-01", "wait");
        // A label and its value are on separate lines in the screen text, so "\n" checks that the
        // unit field already holds DT-01.
        assertTrue(screen, screen.contains("Dibantu Delta AI") && screen.contains("Unit (wajib)\nDT-01"));
        // The person looks at the form for a few seconds: the online planner's queued turn passes.
        screen = app.perform("wait 7");
        assertTrue(screen, screen.contains("Unit (wajib)\nDT-01") && !screen.contains("Menunggu giliran AI"));
        // The fields are set through the assistant, on the same task and desk: no new task, no draft dialog.
        // A fill closes the ✦ sheet; a question leaves it open.
        screen = app.perform("tap ✦", "type Ceritakan pekerjaanmu = pilih Jenis BBM: Solar / diesel", "tap Kirim",
                "wait", "wait 7");
        // The desk header is visible only because a fill closes the ✦ sheet; the chosen fuel type
        // shows as the selected choice.
        assertTrue(screen, screen.contains("BCPA · Operator") && screen.contains("[choice] Solar / diesel"));
        screen = app.perform("tap ✦", "type Ceritakan pekerjaanmu = pilih Jenis BBM: Avtur", "tap Kirim", "wait", "wait 7");
        // Avtur is not an allowed value, so nothing is filled, the sheet stays open and the answer
        // lists the allowed values.
        assertTrue(screen, screen.contains("Solar / diesel, Bensin, Lainnya"));
        // No ✦ tap is needed here because the unanswered fill above left the sheet open.
        screen = app.perform("type Ceritakan pekerjaanmu = pilih Pencatatan: Pengisian", "tap Kirim", "wait", "wait 7",
                "scroll down");
        assertTrue(screen, screen.contains("[choice] Solar / diesel") && screen.contains("[choice] Pengisian"));
        screen = app.perform("tap ✦", "type Ceritakan pekerjaanmu = Jumlah (liter) 20", "tap Kirim", "wait", "wait 7");
        assertTrue(screen, screen.contains("[field] Jumlah (liter) = 20"));
        // The answer to the last message shows once: its fill round does not repeat it.
        screen = app.perform("tap ✦");
        // The line right after the sent message's button is taken as the assistant's answer to it.
        String answer = screen.substring(screen.indexOf("[button] Jumlah (liter) 20\n")).split("\n")[1];
        // Checks that no task was cancelled, no draft dialog appeared, and that the answer text
        // occurs exactly once: indexOf equal to lastIndexOf means there is no repeat.
        assertTrue(screen, !screen.contains("Tugas dibatalkan") && !screen.contains("Simpan isian dulu?")
                && answer.startsWith("[button] ") && screen.indexOf(answer) == screen.lastIndexOf(answer));
        app.perform("tap Tutup asisten");
        screen = app.perform("tap Simpan");
        // Saving first shows a review page that repeats the filled litres before anything is
        // stored.
        assertTrue(screen, screen.contains("Tinjau sebelum disimpan") && screen.contains("Jumlah (liter): 20"));
        screen = app.perform("tap Simpan catatan");
        assertTrue(screen, screen.contains("Catatan berhasil disimpan.")
                && screen.contains("✓ Catat pengisian BBM ke unit"));
        screen = app.perform("tap Buka hasil", "back", "back", "tap Catatan");
        // The saved entry must appear in the record list as saved.
        assertTrue(screen, screen.contains("DT-01 · BBM unit. Sudah disimpan"));
    }

    @Test
    public void multiStepGoalRunsThroughTheTaskScreen() throws Exception {
        AppDriver app = AppDriver.owner("target/tests/assistant-task");
        String screen = app.perform("tap Admin", "wait", "tap ✦", "type Ceritakan pekerjaanmu = periksa stok lalu buat ringkasan harian",
                "tap Kirim", "wait");
        // A goal with two steps opens the task screen rather than answering in the chat.
        assertTrue(screen, screen.contains("Tugas asisten") && screen.contains("Lengkapi ringkasan harian"));
        screen = app.perform("tap Pilih bagian yang ingin diisi", "tap Cuaca dan dampaknya",
                "type Cuaca dan dampaknya = Cerah, pekerjaan berjalan normal", "scroll down", "tap Periksa isian", "wait");
        // Checking the entries shows a review with the typed weather text before the task runs.
        assertTrue(screen, screen.contains("Periksa sebelum menjalankan") && screen.contains("Cerah, pekerjaan berjalan normal"));
        screen = app.perform("tap Jalankan", "wait");
        assertTrue(screen, screen.contains("Baik, saya bantu 2 langkah: periksa barang, lalu lengkapi ringkasan harian."));
        // Both steps must be marked done, and the summary step must report that it was saved.
        assertTrue(screen, screen.contains("Tugas selesai.\n✓ Periksa barang")
                && screen.contains("✓ Lengkapi ringkasan harian: Ringkasan harian sudah tersimpan."));
    }

    @Test
    public void assistantRemembersNotesOnline() throws Exception {
        // The phone reports online: the notes stay on the device and the job desk stays Operator.
        AppDriver app = AppDriver.owner("target/tests/assistant-memory");
        String screen = app.perform("tap Operator", "wait", "tap ✦",
                "type Ceritakan pekerjaanmu = ingat gudang kontainer 2 dikunci setelah jam 17", "tap Kirim", "wait");
        // A saved note is echoed under the site and desk it belongs to.
        assertTrue(screen, screen.contains("Saya simpan untuk BCPA · Operator:\ngudang kontainer 2 dikunci setelah jam 17"));
        screen = app.perform("type Ceritakan pekerjaanmu = ingat solar diantar setiap Senin pagi", "tap Kirim", "wait");
        assertTrue(screen, screen.contains("Saya simpan untuk BCPA · Operator:\nsolar diantar setiap Senin pagi"));
        screen = app.perform("tap Opsi", "tap Ingatan asisten");
        // The stored notes are listed numbered, in the order they were saved.
        assertTrue(screen, screen.contains("1. gudang kontainer 2 dikunci setelah jam 17\n2. solar diantar setiap Senin pagi"));
        screen = app.perform("tap Tutup", "type Ceritakan pekerjaanmu = ingat kata sandi: rahasia123", "tap Kirim", "wait");
        // A password-like note is refused with a warning and must not be echoed as saved.
        assertTrue(screen, screen.contains("Sandi, kode verifikasi") && !screen.contains("Operator:\nkata sandi"));
        screen = app.perform("type Ceritakan pekerjaanmu = lupakan ingatan", "tap Kirim", "wait", "tap Opsi", "tap Ingatan asisten");
        // One forget request clears all notes, leaving the empty-list message.
        assertTrue(screen, screen.contains("Belum ada catatan yang kamu minta untuk diingat."));
    }
}
