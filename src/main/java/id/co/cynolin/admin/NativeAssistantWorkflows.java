/*
 * Drives two chat-started field tasks, fuel receipts and selfie attendance, as a small state
 * machine kept in one JSON task object. Typed messages enter through text, UI buttons through
 * actions and action, and camera results through photo and cameraCancelled. These move the task's
 * state field among item, stock, quantity, selfie, ready and committing, and save it through a
 * NativeAssistantTaskSession journal as it changes. Recording happens in commit, which runs the
 * domain commit in a background field-work slot against a snapshot, then handles the outcome in a
 * callback that first checks the task and journal are unchanged. reset must run before persist can
 * succeed, since it is the only place the journal is created; completedResult reads stored
 * receipts back so a finished or cancelled operation can be reported again.
 */
package id.co.cynolin.admin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeAssistantWorkflows {

    /**
     * Callbacks the workflow drives: say delivers a reply, camera asks for a capture whose tag
     * later reaches photo or cameraCancelled, changed and present ask the UI to refresh, and
     * completed reports a finished or cancelled operation, which the default ignores.
     */
    interface Host {
        NativeFeatureHost feature();

        boolean ready();

        void say(String text);

        void camera(String tag);

        void changed();

        void present();

        default void completed(String kind, String operationId,
                               JSONObject result) { }
    }

    private final Host host;
    /**
     * The current workflow, or null when idle; it holds id, kind and state, plus stockId and
     * quantity for fuel or attendanceMode, openedAt and photo for attendance, and prepared once
     * the record is built.
     */
    private JSONObject task;
    /**
     * Cached fuel inspection whose choices array backs both typed stock selection and the stock
     * buttons; it is dropped when a task ends and reloaded lazily where it is null.
     */
    private JSONObject inventory;
    /**
     * Created only by reset; commit captures it so that a late callback can tell whether reset
     * replaced it in the meantime.
     */
    private NativeAssistantTaskSession journal;
    /**
     * Error from the last reset, empty when it succeeded; while it is set, text refuses to start
     * new tasks and persist reports it.
     */
    private String issue = "";
    /**
     * True while a commit runs in the background; text, action and resume hold off, and the flag
     * is cleared in the callback or when scheduling fails.
     */
    private boolean busy;
    /**
     * Set by close; afterwards text ignores input, completedResult throws and a finishing commit
     * drops its outcome.
     */
    private boolean closed;

    NativeAssistantWorkflows(Host host) {
        this.host = host;
    }

    private static JSONObject obj(Object... values) {
        return NativeSupply.obj(values);
    }

    private static void put(JSONObject target, String field, Object value) {
        NativeJson.put(target, field, value);
    }

    private NativeFeatureHost feature() {
        return host.feature();
    }

    /**
     * Lowercases with the root locale so matching does not depend on device language, trims, then
     * collapses whitespace runs into one space; null becomes empty. Example: '  Solar   MASUK '
     * becomes 'solar masuk'.
     */
    static String normalize(String value) {
        if (value == null) return "";
        return value.toLowerCase(Locale.ROOT).trim()
            .replaceAll("\\s+", " ");
    }

    /**
     * Classifies a free message as the start of a new task: attendance, fuel or empty, where empty
     * makes text leave the message to another handler. Refusals, help, out-of-today requests,
     * cancel or reset words and ambiguous input are rejected first, so a message containing batal
     * never starts work.
     */
    static String intent(String raw) {
        String value = NativeAssistantLanguage.command(raw);
        if (NativeAssistantLanguage.declined(raw)
                || NativeAssistantLanguage.help(raw)
                || NativeAssistantLanguage.outsideToday(raw)
                || value.matches(".*\\b(batalkan|batal|hapus|"
                + "kosongkan|reset|pulihkan)\\b.*")
                || NativeAssistantLanguage.ambiguity(raw) != null)
            return "";
        // Read-only requests are rejected next, whether marked by an inspection verb anywhere or
        // by a leading quantity question after optional polite words, so asking for a solar total
        // does not open a receipt.
        if (value.matches(".*\\b(cek|periksa|lihat|tampilkan|"
                + "baca|audit|sebutkan)\\b.*")
                || value.matches("^(?:tolong |bantu |saya mau |mau )*"
                + "(?:berapa|jumlah|total|sisa|saldo|ringkasan)\\b.*"))
            return "";
        // Attendance needs an attendance word, including the spelling absesn, and no report, query
        // or edit word, so a request for an attendance recap is left alone.
        if (value.matches(".*\\b(absen|absensi|absesn)\\b.*")
                && !value.matches(".*\\b(rekap|laporan|berapa|"
                    + "data|siapa|hapus|ubah|koreksi)\\b.*"))
            return "attendance";
        // Fuel needs both a fuel word and an arrival or add verb; a fuel word alone gives empty.
        // Example: command text 'solar masuk 7000 liter' matches solar and masuk, so it yields
        // fuel.
        if (fuelWord(value) && value.matches(".*\\b(masuk|datang|terima|penerimaan|tambahkan|tambah)\\b.*"))
            return "fuel";
        return "";
    }

    /**
     * Decides whether a message in the ready or committing state runs commit: general
     * confirmations count, as do the exact normalized button phrases, but a refusal or help
     * request never does.
     */
    static boolean confirmationControl(String raw) {
        if (NativeAssistantLanguage.declined(raw)
                || NativeAssistantLanguage.help(raw))
            return false;
        return NativeAssistantLanguage.confirmation(raw)
            || Set.of("periksa hasil", "periksa hasilnya", "coba lagi", "lanjutkan tugas", "catat absensi",
            "catat absen", "simpan absensi").contains(NativeAssistantDialogue.normalize(raw));
    }

    /**
     * Accepts a confirmation or a whole-message camera request made of an optional polite word, an
     * optional open verb, the camera or selfie noun and an optional trailing word. The pattern is
     * anchored at both ends, so 'tolong buka kamera depan' matches while 'buka kamera belakang'
     * does not, and text then just repeats the prompt.
     */
    static boolean cameraControl(String raw) {
        if (NativeAssistantLanguage.declined(raw)
                || NativeAssistantLanguage.help(raw))
            return false;
        String value = NativeAssistantDialogue.normalize(raw);
        return NativeAssistantLanguage.confirmation(raw)
            || value.matches("^(?:(?:tolong|bantu|silakan) )?(?:(?:buka|"
            + "bukakan|nyalakan|aktifkan|ambil) )?(?:kamera(?: depan)?|"
            + "selfie|foto(?: selfie)?)(?: (?:saya|aku|sekarang|dong|bro))?$");
    }

    /**
     * Empty when idle, which question maps to its default prompt.
     */
    private String state() {
        return task == null ? "" : task.optString("state");
    }

    boolean active() {
        return task != null;
    }

    String taskId() {
        return task == null ? "" : task.optString("id");
    }

    /**
     * When idle, every field except active and state is empty; instruction is empty in every case.
     */
    JSONObject context115(String route) {
        return obj("active", active(), "topic", active()
                ? task.optString("kind") : "", "tool", active()
                ? "chat-workflow" : "", "route", active() ? route : "",
                "state", state(), "instruction", "");
    }

    /**
     * Reads a stored receipt through a fresh journal rather than the live one, so it also works
     * for operations saved earlier. Returns null while no receipt exists or the operation is not
     * yet done, which callers treat as still pending.
     */
    JSONObject completedResult(String operationId, String kind)
            throws Exception {
        if (closed) throw new IllegalStateException(
            "Percakapan sudah ditutup.");
        // The operation id format and the kind are both validated before storage is touched.
        if (!NativeAccountStorage.accountId(operationId)
                || !Set.of("fuel", "attendance").contains(kind))
            throw new IllegalArgumentException(
                "Identitas pekerjaan yang diperiksa belum sah.");
        NativeFeatureHost feature = feature();
        JSONObject task = new NativeAssistantTaskSession(feature)
            .receipt(operationId);
        if (task == null) return null;
        // A receipt of another kind under the same id is an error rather than a result.
        if (!kind.equals(task.optString("kind")))
            throw new IllegalStateException("Bukti penyelesaian berasal "
                + "dari pekerjaan yang berbeda.");
        // A cancelled receipt is accepted only without a stored source, since a source would mean
        // a record may exist; the result is built here and flagged recovered and local-only.
        if ("cancelled".equals(task.optString("state"))) {
            if (!task.optString("sourceId").isBlank())
                throw new IllegalStateException("Pembatalan memiliki "
                    + "sumber tersimpan yang perlu diperiksa.");
            return obj("schema", 1, "status", "cancelled",
                "kind", kind, "operationId", operationId,
                "site", feature.site(), "sourceId", "",
                "localOnly", true, "noUpload", true,
                "recovered", true);
        }
        if (!"done".equals(task.optString("state"))) return null;
        // A done receipt must carry a well-formed source id, which the kind-specific reader then
        // uses to rebuild the full result.
        if (!NativeAccountStorage.accountId(task.optString("sourceId")))
            throw new IllegalStateException("Identitas hasil "
                + "tersimpan belum lengkap.");
        return kind.equals("fuel")
            ? NativeAssistantFuelTask.completedResult(
                feature, operationId, task.optString("sourceId"))
            : NativeAssistantAttendanceTask.completedResult(
                feature, operationId, task.optString("sourceId"));
    }

    /**
     * Re-asks the prompt for the current state; returns false when idle or while a commit is in
     * flight.
     */
    boolean resume() {
        if (task == null || busy) return false;
        host.say(question());
        host.changed();
        return true;
    }

    boolean busy() {
        return busy;
    }

    String status() {
        if (busy) return "Sedang mencatat pekerjaan…";
        if (active()) return "Percakapan pekerjaan · "
            + (task.optString("kind").equals("fuel")
            ? "Penerimaan BBM" : "Absensi selfie");
        return "";
    }

    /**
     * Drops all in-memory state and reopens the journal; a saved unfinished task becomes the
     * current task and the user is told to finish it, while inventory stays null until reloaded
     * lazily. Any failure is kept in issue and journal may stay null, so later persist calls fail
     * with that message.
     */
    void reset() {
        task = null; inventory = null; journal = null; issue = "";
        try {
            journal = new NativeAssistantTaskSession(feature());
            if ((task = journal.load()) != null) {
                host.say("Ada pekerjaan sebelumnya yang belum ditutup. "
                + question());
            }
        } catch (Exception error) { issue = message(error); }
    }

    /**
     * Saves the whole task; each failure, including a missing journal, is rethrown as
     * IllegalStateException with a readable message, so callers can show it directly.
     */
    private void persist() {
        try {
            if (journal == null) throw new IllegalStateException(
                issue.isBlank()
                ? "Ruang tugas belum tersedia. Buka kembali asisten."
                : issue);
            journal.save(task);
        } catch (Exception error) {
            throw new IllegalStateException(message(error), error);
        }
    }

    /**
     * The random UUID id is saved at once and also forms the camera tag and action prefixes, which
     * is how those are matched back to this task.
     */
    private void newTask(String kind, String state) {
        task = obj("id", UUID.randomUUID().toString(), "kind", kind,
            "state", state);
        persist();
    }

    private void update(String state) {
        put(task, "state", state);
        persist();
    }

    /**
     * Prompt for each state; text, resume and reset repeat it whenever input does not fit, and an
     * unknown or empty state falls to the default.
     */
    private String question() {
        return switch (state()) {
            case "item" -> "Barang apa yang baru datang? Untuk saat ini saya "
                + "dapat langsung mencatat penerimaan solar/BBM.";
            case "stock" -> "Pilih persediaan BBM yang menerima kiriman pada "
                + "kartu di bawah.";
            case "quantity" -> "Berapa liter BBM yang datang? Contoh: "
                + "7000 liter. Jumlah yang kamu jawab akan saya catat "
                + "sebagai penerimaan hari ini.";
            case "selfie" -> "Absensi memerlukan selfie baru. Ketuk "
                + "Ambil selfie, potret melalui kamera depan, lalu pilih "
                + "Gunakan foto. Setelah itu saya mencatat absensimu.";
            case "ready" -> "Selfie sudah diterima. Pilih Catat absensi "
                + "untuk melanjutkan pekerjaan yang tertunda.";
            case "committing" -> "Pilih Periksa hasil agar saya melanjutkan "
                + "pencatatan yang sama tanpa membuat catatan dobel.";
            default -> "Sebutkan pekerjaan berikutnya.";
        };
    }

    /**
     * Returns false only when the workflow does not take the message (closed, help during a task,
     * or idle with no start intent), letting another handler reply. Checks run in priority order:
     * busy, cancel, refusal, help, start, then the step for the current state.
     */
    boolean text(String raw) {
        if (closed) return false;
        String text = normalize(raw);
        // While a commit runs, every message is absorbed with a warning, so a repeated
        // confirmation cannot submit the same operation twice.
        if (busy) {
            host.say("Pencatatan sedang berjalan. Tunggu hasilnya agar "
                + "operasi yang sama tidak dikirim dua kali.");
            host.changed(); return true;
        }
        // Exact stop words or a recognised cancel phrase cancel only when a task exists; idle
        // cancel words go to intent, which rejects them.
        if (task != null && (Set.of("batal", "batalkan", "stop", "berhenti", "hentikan").contains(text)
                || NativeAssistantLanguage.cancel(raw))) {
            cancel(); return true;
        }
        // A refusal never advances the task; in committing it points to Periksa hasil, because the
        // commit may already have stored a record.
        if (task != null && NativeAssistantLanguage.declined(raw)) {
            host.say("Saya tidak menjalankan perintah yang kamu tolak. "
                + (state().equals("committing")
                ? "Pencatatan sebelumnya sudah dimulai; pilih Periksa "
                    + "hasil untuk mengetahui hasilnya."
                : "Tulis ‘batal’ bila ingin membatalkan tugas ini."));
            host.changed(); return true;
        }
        if (task != null && NativeAssistantLanguage.help(raw))
            return false;
        if (task == null) {
            String startIntent = intent(raw);
            if (startIntent.isBlank()) return false;
            // A failed reset blocks new work here, since persist would fail without a journal.
            if (!issue.isBlank()) {
                host.say(issue); host.changed(); return true;
            }
            try {
                // A fuel start that already names a fuel goes straight to stock selection through
                // readFuel; otherwise the task waits in item and asks which goods arrived.
                if (startIntent.equals("attendance"))
                    startAttendance(raw);
                else { newTask("fuel", "item"); if (fuelWord(text)) readFuel(text); else host.say(question()); }
            } catch (Exception error) { host.say(message(error)); }
            host.changed(); return true;
        }
        try {
            switch (state()) {
                // In item only a fuel word moves on; other goods are redirected to the goods menu
                // and the task stays in item.
                case "item":
                    if (fuelWord(text)) readFuel(text);
                    else host.say("Saya dapat mencatat solar/BBM lewat "
                        + "percakapan ini. Barang lain tetap dicatat lewat "
                        + "menu Barang. Tulis ‘batal’ untuk kembali, atau "
                        + "sebutkan jenis BBM yang datang."); break;
                case "stock": chooseStock(text); break;
                // Liters are parsed from the raw message, not the normalized one; a parse failure
                // is shown by the catch and the task stays in quantity, while a valid amount is
                // stored as a plain string and committed immediately.
                case "quantity":
                    put(task, "quantity",
                        NativeAssistantFuelTask.parseLiters(raw)
                            .toPlainString());
                    prepareFuel(); break;
                case "selfie":
                    if (cameraControl(raw)) camera();
                    else host.say(question()); break;
                // Both states commit on confirmation; in committing this repeats the commit with
                // the stored prepared object rather than building a new one.
                case "ready", "committing":
                    if (confirmationControl(raw)) commit();
                    else host.say(question()); break;
                default: host.say(question());
            }
        } catch (Exception error) { host.say(message(error)); }
        host.changed(); return true;
    }

    /**
     * Whole-word match against the known fuel names, so input must already be lowercase; text
     * passes normalized input.
     */
    private static boolean fuelWord(String text) {
        return text.matches(".*\\b(solar|bbm|bahan bakar|biosolar|"
            + "pertalite|pertamax|dexlite|bensin)\\b.*");
    }

    /**
     * A leave word wins over an arrival word and neither gives auto; for example, 'absen pulang'
     * requests out.
     */
    private void startAttendance(String raw) throws Exception {
        String asked = NativeAssistantLanguage.command(raw);
        String requested = asked.matches(".*\\b(pulang|keluar)\\b.*")
            ? "out"
            : asked.matches(".*\\b(masuk)\\b.*") ? "in" : "auto";
        JSONObject inspection = NativeAssistantAttendanceTask.inspect(
            feature(), requested);
        // When inspection is not ready, its blockers are joined into one reply and no task is
        // created.
        if (!inspection.optBoolean("ready")) {
            JSONArray blockers = inspection.optJSONArray("blockers");
            StringBuilder message = new StringBuilder(
                "Absensi belum dapat dicatat. ");
            if (blockers != null) for (int index = 0;
                    index < blockers.length(); index++)
                message.append(blockers.optString(index)).append(' ');
            host.say(message.toString().trim());
            return;
        }
        // The task is saved in selfie first, then saved again with mode, open time and prepared
        // data; camera prepares again before every capture regardless.
        newTask("attendance", "selfie");
        long openedAt = System.currentTimeMillis();
        put(task, "attendanceMode", inspection.optString("mode"));
        put(task, "openedAt", openedAt);
        put(task, "prepared", NativeAssistantAttendanceTask.prepare(
            feature(), inspection, task.optString("id"), openedAt));
        persist();
        host.say("Baik, saya bantu absen "
            + (inspection.optString("mode").equals("out")
            ? "pulang" : "masuk") + " untuk "
            + inspection.optString("workerName") + " di "
            + feature().site() + ". "
            + inspection.optString("shiftLabel") + ".\n\n"
            + question());
    }

    /**
     * With no registered stock the task stays in item, since an empty list is not read as a zero
     * balance.
     */
    private void readFuel(String raw) {
        inventory = NativeAssistantFuelTask.inspect(feature());
        JSONArray choices = inventory.optJSONArray("choices");
        if (choices == null || choices.length() == 0) {
            host.say("Belum ada persediaan BBM terdaftar di lokasi ini. "
                + "Daftarkan jenis BBM dan saldo awalnya melalui menu "
                + "BBM dahulu; saya tidak menganggap saldo kosong sebagai "
                + "nol.");
            return;
        }
        // Counts stocks whose normalized name appears in the message; the last match is kept but
        // used only when exactly one matches. Example: stocks Solar and Solar Genset with 'solar
        // genset masuk' match twice, so the user must choose.
        JSONObject selected = null; int matches = 0;
        for (int index = 0; index < choices.length(); index++) {
            JSONObject choice = choices.optJSONObject(index);
            if (choice != null && normalize(raw).contains(normalize(
                    choice.optString("name")))) { matches++; selected = choice; }
        }
        String product = "";
        // The first listed product word present is taken; whole-word matching keeps solar from
        // matching inside biosolar.
        for (String candidate : List.of("biosolar", "dexlite", "pertalite", "pertamax", "bensin", "solar"))
            if (normalize(raw).matches(".*\\b" + candidate + "\\b.*")) {
                product = candidate;
                break;
            }
        // A single stock is chosen outright unless the message names a product missing from its
        // name; one stock named Solar with a message naming pertalite falls through and, being the
        // only stock, goes to the stock state. With several stocks exactly one name match is
        // needed.
        if (choices.length() == 1 && (product.isBlank()
                || normalize(choices.optJSONObject(0).optString("name")).contains(product)))
            selected = choices.optJSONObject(0);
        else if (matches != 1 || choices.length() == 1) selected = null;
        if (selected != null) selectStock(selected);
        else { update("stock"); host.say("Ada beberapa persediaan BBM di "
            + inventory.optString("siteLabel")
            + ". Pilih yang menerima kiriman agar saldonya tidak tercampur."); }
    }

    /**
     * Accepts the 1-based position or the exact normalized name, so '2' picks the second choice;
     * zero or several matches, such as duplicate names, ask again with the state unchanged. The
     * inventory is reloaded when missing, for example after reset restored a task.
     */
    private void chooseStock(String text) {
        if (inventory == null)
            inventory = NativeAssistantFuelTask.inspect(feature());
        JSONArray choices = inventory.optJSONArray("choices");
        JSONObject selected = null; int matches = 0;
        if (choices != null) for (int index = 0; index < choices.length(); index++) {
            JSONObject choice = choices.optJSONObject(index);
            if (choice != null && (text.equals(Integer.toString(index + 1))
                    || text.equals(normalize(choice.optString("name"))))) {
                matches++; selected = choice;
            }
        }
        if (matches != 1) {
            host.say("Pilih satu persediaan pada kartu di bawah, atau "
                + "tulis nama lengkapnya.");
            return;
        }
        selectStock(selected);
    }

    /**
     * A stock that cannot receive keeps the task in its current state and shows that stock's
     * reason. Otherwise the stock id is saved with the quantity state, and the summary reads the
     * cached inventory, which every caller has loaded beforehand.
     */
    private void selectStock(JSONObject selected) {
        if (!selected.optBoolean("canReceive")) {
            host.say(selected.optString("reason",
                "Saldo persediaan belum dapat dipastikan. Periksa kartu "
                + "stok terlebih dahulu."));
            return;
        }
        put(task, "stockId", selected.optString("id"));
        update("quantity");
        host.say("Penerimaan " + selected.optString("name") + " · "
            + inventory.optString("siteLabel") + "\nStok tercatat: "
            + liters(selected.opt("balanceL")) + " liter.\n"
            + "Tanggal: " + inventory.optString("date")
            + " · Pencatat: " + inventory.optString("person")
            + "\n\n" + question());
    }

    /**
     * The prepared record comes from the saved stock id, quantity text and task id, and is saved
     * in committing before commit starts, so a later retry reuses it.
     */
    private void prepareFuel() {
        JSONObject prepared = NativeAssistantFuelTask.prepare(
            feature(), task.optString("stockId"),
            task.optString("quantity"), task.optString("id"));
        put(task, "prepared", prepared);
        update("committing");
        commit();
    }

    /**
     * Opens the selfie camera only for an attendance task in selfie, otherwise repeating the
     * prompt. The mode comes from the prepared requestMode, then attendanceMode, then auto; the
     * source is inspected again and prepared data rebuilt with a new open time before each
     * capture, and the tag carries the task id that photo checks.
     */
    private void camera() throws Exception {
        if (task == null || !task.optString("kind")
                .equals("attendance"))
            return;
        if (!state().equals("selfie")) {
            host.say(question());
            return;
        }
        JSONObject retryIntent = task.optJSONObject("prepared");
        String mode = retryIntent == null
            ? task.optString("attendanceMode", "auto")
            : retryIntent.optString("requestMode",
                task.optString("attendanceMode", "auto"));
        JSONObject inspection = NativeAssistantAttendanceTask.inspect(
            feature(), mode);
        if (!inspection.optBoolean("ready")) {
            host.say("Profil, shift, atau catatan berubah. Batalkan "
                + "tugas ini lalu mulai absensi kembali agar memakai "
                + "sumber terbaru.");
            return;
        }
        long openedAt = System.currentTimeMillis();
        put(task, "openedAt", openedAt);
        put(task, "prepared", NativeAssistantAttendanceTask.prepare(
            feature(), inspection, task.optString("id"), openedAt));
        persist();
        host.camera("attendance:selfie:assistant:"
            + task.optString("id"));
    }

    /**
     * Claims only tags with the assistant selfie prefix, returning false for others; when no task
     * or journal is loaded, reset reloads the saved task so the photo can still be matched.
     */
    boolean photo(String tag, JSONObject photo) {
        if (tag == null
                || !tag.startsWith("attendance:selfie:assistant:"))
            return false;
        try {
            if (journal == null || task == null) reset();
            // The tag must name the current task id, and the task must still be attendance waiting
            // for a selfie, so a photo for an older or cancelled task is rejected.
            if (task == null
                    || !tag.equals("attendance:selfie:assistant:"
                        + task.optString("id"))
                    || !state().equals("selfie")
                    || !task.optString("kind")
                        .equals("attendance"))
                throw new IllegalStateException(
                    "Tujuan selfie berubah. Buka tugas absensi yang "
                    + "sesuai dan ambil foto kembali.");
            // The photo must pass evidence validation, be a selfie and come from the current site
            // before it is stored.
            if (!NativeEvidence.valid(
                    feature().store().context(), photo)
                    || !NativeEvidence.selfie(photo)
                    || !feature().site().equals(
                        photo.optString("site")))
                throw new IllegalStateException(
                    "Selfie belum lengkap. Ambil kembali lewat "
                    + "kamera depan.");
            // The photo is saved with state ready before commit, so it survives if commit throws
            // before starting.
            put(task, "photo", photo); update("ready");
            host.say("Selfie diterima. Saya mencatat absen "
                + (task.optString("attendanceMode")
                    .equals("out") ? "pulang" : "masuk")
                + "…");
            commit();
        } catch (Exception error) { host.say(message(error)); }
        // Every claimed photo, accepted or not, brings the assistant to the front and refreshes
        // it.
        host.present(); host.changed(); return true;
    }

    /**
     * Only the current task's tag counts; the task stays in selfie, so the camera button is
     * offered again.
     */
    void cameraCancelled(String tag) {
        if (task != null && tag.equals(
                "attendance:selfie:assistant:"
                + task.optString("id"))) {
            host.say("Kamera ditutup. Absensi belum dicatat. Ambil "
                + "selfie untuk melanjutkan, atau tulis ‘batal’.");
            host.present(); host.changed();
        }
    }

    /**
     * Without prepared data commit is an error, and an attendance task without a photo returns to
     * selfie instead of committing.
     */
    private void commit() {
        if (task == null || busy) return;
        if (task.optJSONObject("prepared") == null)
            throw new IllegalStateException(
                "Rincian pekerjaan belum lengkap.");
        if (task.optString("kind").equals("attendance")
                && task.optJSONObject("photo") == null) {
            update("selfie"); host.say(question()); return;
        }
        // Committing is saved before the work starts, so after a failure or a later reset, Periksa
        // hasil commits again with the same prepared data.
        update("committing");
        // The background work uses this copy and the captured journal and feature, so later
        // changes to task, or a reset, do not reach the running commit; the one-element arrays
        // carry the outcome out of the lambda.
        JSONObject snapshot = NativeJson.copy(task);
        NativeAssistantTaskSession ownerJournal = journal;
        NativeFeatureHost feature = feature();
        JSONObject[] result = new JSONObject[1];
        Exception[] error = new Exception[1];
        busy = true; host.changed();
        // runFieldWork takes the work and a completion callback; false means nothing was
        // scheduled.
        if (!feature.runFieldWork(() -> {
            try {
                result[0] = snapshot.optString("kind").equals("attendance")
                    ? NativeAssistantAttendanceTask.commit(
                        feature, snapshot.optJSONObject("prepared"),
                        snapshot.optJSONObject("photo"))
                    : NativeAssistantFuelTask.commit(
                        feature, snapshot.optJSONObject("prepared"));
                // Save the finished receipt before clearing so a later check finds the same operation.
                JSONObject completed = NativeJson.copy(snapshot);
                // The source id is the record id from the commit result; if saving or clearing
                // throws, the error wins even though a result is set, and the task stays in
                // committing.
                put(completed, "sourceId",
                    result[0].optString("recordId"));
                put(completed, "state", "done");
                ownerJournal.save(completed);
                ownerJournal.clear();
            } catch (Exception failed) { error[0] = failed; }
        }, () -> {
            // busy is cleared first; the outcome is then ignored when closed, or when the task or
            // journal changed since the commit began, for example after reset or cancel.
            busy = false;
            if (closed) return;
            if (task == null || journal != ownerJournal
                    || !task.optString("id")
                        .equals(snapshot.optString("id"))) {
                host.changed(); return;
            }
            // Neither result nor error counts as a failure, keeping the task in committing.
            if (error[0] == null && result[0] == null)
                error[0] = new IllegalStateException(
                    "Pekerjaan belum menghasilkan bukti penyimpanan. "
                    + "Nomor operasi dipertahankan.");
            // Errors other than the retry kinds below leave the task in committing with its
            // prepared data, so Periksa hasil repeats the same commit rather than starting over.
            if (error[0] != null) {
                // A fuel Changed error asks the journal for the task reopened for retry, then
                // re-reads stocks; if the same stock can still receive, selectStock returns to
                // quantity, otherwise the stock id is dropped and the task goes back to item.
                if (error[0] instanceof NativeAssistantFuelTask.Changed) {
                    try {
                        task = ownerJournal.retryUnwrittenFuel();
                        inventory = NativeAssistantFuelTask.inspect(feature());
                        host.say(message(error[0]));
                        JSONObject replacement = null;
                        JSONArray choices = inventory.optJSONArray("choices");
                        if (choices != null) for (int index = 0;
                                index < choices.length(); index++)
                            if (choices.optJSONObject(index) != null
                                    && choices.optJSONObject(index)
                                        .optString("id")
                                        .equals(task.optString("stockId")))
                                replacement = choices.optJSONObject(index);
                        if (replacement != null && replacement.optBoolean(
                                "canReceive"))
                            selectStock(replacement);
                        else {
                            task.remove("stockId");
                            update("item");
                            host.say("Persediaan semula belum dapat dipakai. "
                                + "Periksa data BBM dahulu, lalu sebutkan "
                                + "kembali jenis BBM yang datang.");
                        }
                    } catch (Exception cleanupError) {
                        // When retryUnwrittenFuel itself throws, task keeps its committing state
                        // and the same commit is offered again.
                        host.say("Hasil perlu diperiksa: "
                            + message(cleanupError)
                            + "\nPencatatan yang sama tetap dilanjutkan "
                            + "agar tidak dobel.");
                    }
                } else if (error[0] instanceof
                        NativeAssistantAttendanceTask.Retake
                        || error[0] instanceof
                        NativeAssistantAttendanceTask.Changed) {
                    // A Retake or Changed attendance error reopens the task in selfie through the
                    // journal, so a new photo is required before another commit.
                    try {
                        task = ownerJournal.retryUnwrittenAttendance(
                            "selfie");
                        host.say(message(error[0]) + "\nAbsensi ini "
                            + "terbukti belum tercatat. Ambil selfie baru "
                            + "untuk melanjutkan, atau tulis ‘batal’.");
                    } catch (Exception cleanupError) {
                        host.say("Hasil absensi masih perlu diperiksa: "
                            + message(cleanupError)
                            + "\nPilih Periksa hasil; nomor operasi "
                            + "tidak diganti.");
                    }
                } else host.say("Penyimpanan belum dapat dipastikan: "
                    + message(error[0])
                    + "\n\nPilih Periksa hasil agar saya melanjutkan "
                    + "pencatatan yang sama. Tidak perlu mengisi ulang.");
            } else {
                // On success task and inventory are dropped, the journal having been cleared by
                // the background work. Example fuel reply: before 1200, quantity 7000 and after
                // 8200 read '1200 + 7000 = 8200 liter', with the current balance line only when
                // present and not null.
                JSONObject completed = result[0];
                task = null; inventory = null;
                if (snapshot.optString("kind").equals("attendance"))
                    host.say(completed.optString("message",
                        "Absensi tersimpan di perangkat. Menunggu dikirim "
                        + "ke kantor."));
                else host.say("Penerimaan "
                    + completed.optString("stockName", "BBM")
                    + " sudah tercatat.\n"
                    + liters(completed.opt("beforeL")) + " + "
                    + liters(completed.opt("quantityL")) + " = "
                    + liters(completed.opt("afterL"))
                    + " liter setelah penerimaan ini."
                    + (completed.has("currentBalanceL")
                        && !completed.isNull("currentBalanceL")
                    ? "\nStok terkini: "
                        + liters(completed.opt("currentBalanceL"))
                        + " liter." : "")
                    + "\n\nTersimpan di perangkat; belum dikonfirmasi "
                    + "server.");
                // The host receives the finished operation under the kind and task id it was
                // recorded with.
                host.completed(snapshot.optString("kind"),
                    snapshot.optString("id"), completed);
            }
            host.present(); host.changed();
        })) {
            // When the work could not be scheduled, busy is cleared and the task stays in
            // committing for a later Periksa hasil.
            busy = false;
            host.say("Aplikasi masih menyelesaikan pekerjaan lain. Pilih "
                + "Periksa hasil sebentar lagi; pencatatan yang sama tetap "
                + "dilanjutkan.");
            host.changed(); return;
        }
    }

    /**
     * Refuses while committing, since a record may already exist. For attendance with prepared
     * data the preparation is cancelled first, then the journal is cleared and the receipt read
     * back; only a receipt reporting cancelled lets the task drop, otherwise the error is shown
     * and the task is kept.
     */
    private void cancel() {
        if (state().equals("committing")) {
            host.say("Penyimpanan sudah dimulai. Periksa hasil terlebih "
                + "dahulu agar catatan yang mungkin sudah tersimpan tidak "
                + "digandakan.");
            host.changed(); return;
        }
        try {
            String kind = task == null
                ? "" : task.optString("kind");
            String id = task == null ? "" : task.optString("id");
            if (task != null && kind.equals("attendance")
                    && task.optJSONObject("prepared") != null)
                NativeAssistantAttendanceTask.cancel(feature(),
                    task.optJSONObject("prepared"));
            if (journal != null) journal.clear();
            JSONObject receipt = id.isBlank()
                ? null : completedResult(id, kind);
            if (!id.isBlank() && (receipt == null
                    || !receipt.optString("status")
                        .equals("cancelled")))
                throw new IllegalStateException(
                    "Pembatalan belum dapat dibaca kembali. Periksa "
                    + "langkah yang sama.");
            task = null; inventory = null;
            host.say("Tugas dibatalkan. Tidak ada pencatatan baru dari "
                + "percakapan ini.");
            // The cancellation receipt reaches the host the same way a completion does.
            if (receipt != null)
                host.completed(kind, id, receipt);
        } catch (Exception error) { host.say(message(error)); }
        host.changed();
    }

    /**
     * Each button id starts with work: and the task id, so action can ignore buttons from a
     * previous task; stock buttons load a missing inventory, and if loading fails no buttons are
     * shown.
     */
    List<NativeAssistantOverlay.Action> actions() {
        List<NativeAssistantOverlay.Action> actions = new ArrayList<>();
        if (task == null) return actions;
        String prefix = "work:" + task.optString("id") + ":";
        if (state().equals("stock")) {
            if (inventory == null) try {
                inventory = NativeAssistantFuelTask.inspect(feature());
            } catch (Exception error) { return actions; }
            JSONArray choices = inventory.optJSONArray("choices");
            if (choices != null) for (int index = 0; index < choices.length(); index++) {
                JSONObject choice = choices.optJSONObject(index);
                // A stock is listed either way but enabled only when not busy and able to receive;
                // its detail shows balance and location, or the reason it is blocked.
                if (choice != null) actions.add(new NativeAssistantOverlay.Action(
                    prefix + "stock:" + choice.optString("id"),
                    choice.optString("name"),
                    choice.optBoolean("canReceive")
                        ? "Stok: " + liters(choice.opt("balanceL")) + " liter · "
                            + choice.optString("location")
                        : choice.optString("reason"),
                    true, !busy && choice.optBoolean("canReceive"), false,
                    "Pilih persediaan"));
            }
        } else if (state().equals("selfie")) actions.add(
            new NativeAssistantOverlay.Action(prefix + "camera",
                "Selfie absensi",
                "Kamera depan · Foto baru maksimal 100 KB. Pilih "
                    + "Gunakan foto untuk mencatat absensi.",
                true, !busy, false,
                "Ambil selfie"));
        else if (state().equals("ready") || state().equals("committing"))
            actions.add(new NativeAssistantOverlay.Action(
                prefix + "commit", state().equals("ready")
                    ? "Catat absensi" : "Periksa hasil", question(),
                true, !busy, false, state().equals("ready")
                    ? "Catat absensi" : "Periksa hasil"));
        return List.copyOf(actions);
    }

    /**
     * Returns false only for ids outside the work: namespace; clicks on another task's buttons, or
     * while busy, return true and do nothing.
     */
    boolean action(String id, String verb) {
        if (id == null || !id.startsWith("work:")) return false;
        if (task == null || !id.startsWith("work:"
                + task.optString("id") + ":") || busy) return true;
        try {
            if (verb.equals("dismiss")) {
                cancel();
                return true;
            }
            // Verbs other than dismiss and apply are ignored.
            if (!verb.equals("apply")) return true;
            // The command is the id after the prefix; substring(6) removes 'stock:', so
            // work:<task>:stock:abc gives abc. Stock clicks act only in the stock state and
            // against the cached inventory, without reloading it.
            String command = id.substring(("work:"
                + task.optString("id") + ":").length());
            if (command.equals("camera")) camera();
            else if (command.equals("commit")) commit();
            else if (command.startsWith("stock:")
                    && state().equals("stock")) {
                JSONArray choices = inventory == null
                    ? null : inventory.optJSONArray("choices");
                if (choices != null) for (int index = 0;
                        index < choices.length(); index++) {
                    JSONObject choice = choices.optJSONObject(index);
                    if (choice != null && choice.optString("id")
                            .equals(command.substring(6))) {
                        selectStock(choice); break;
                    }
                }
            }
        } catch (Exception error) { host.say(message(error)); }
        host.changed(); return true;
    }

    /**
     * Formats liters as a plain decimal without trailing zeros, so '7000.000' gives '7000' and
     * '12.50' gives '12.5'; null, JSON null or unparsable values read as unknown.
     */
    private static String liters(Object value) {
        if (value == null || value == JSONObject.NULL) return "belum diketahui";
        try { return new BigDecimal(value.toString())
            .stripTrailingZeros().toPlainString(); }
        catch (Exception error) { return "belum diketahui"; }
    }

    /**
     * Uses the exception's message as the reply, with a generic prompt when it has none.
     */
    private static String message(Exception error) {
        return error.getMessage() == null
            ? "Pekerjaan belum dapat dilanjutkan. Buka kembali percakapan."
            : error.getMessage();
    }

    /**
     * A commit still running finishes its work, but its callback returns without touching task or
     * host.
     */
    void close() {
        closed = true;
    }
}
