/*
 * Turns a free-text request into one local plan step, or null when no rule fits. route first sets
 * four intent flags by keyword match, then tries an ordered chain of keyword checks. The first
 * check that matches builds its result through step, which packs tool, title, route, topic and
 * args into one object. family adds an optional "family" hint to the discard and history steps,
 * and today is read only by the daily brief branch. Everything is static and nothing is kept
 * between calls.
 */
package id.co.cynolin.admin;

import java.time.LocalDate;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
final class NativeAssistantLocalPlan {
    private NativeAssistantLocalPlan() {}

    /**
     * The alternatives are grouped so the word boundaries apply to each one, and a multi-word
     * phrase must match as a whole. The words are regex text, so any metacharacter in them takes
     * effect. Matching is case-sensitive.
     */
    private static boolean hasWord(String message, String words) {
        // The pattern is compiled again on every call. Java's \b sits between a word character and
        // a non-word one, so "edit" matches inside "edit-data" but not inside "editan".
        return Pattern.compile("(?s)\\b(?:" + words + ")\\b").matcher(message).find();
    }

    /**
     * Every non-null result of route is built here, so each step carries the same five keys, with
     * args as the nested payload.
     */
    private static JSONObject step(
        String tool,
        String title,
        String route,
        String topic,
        JSONObject args
    ) {
        return NativeSupply.obj(
            "tool",
            tool,
            "title",
            title,
            "route",
            route,
            "topic",
            topic,
            "args",
            args
        );
    }

    /**
     * Checks run in a fixed order and the first match wins, so more specific requests must stay
     * above broader ones. Returns null when no local step fits.
     */
    static JSONObject route(String message, JSONObject args, LocalDate today) {
        // All four flags are computed once from the whole message and reused by every branch
        // below.
        boolean editIntent = hasWord(
            message,
            "ubah|edit|koreksi|ganti|perbarui"
        );
        boolean readIntent = hasWord(
            message,
            "lihat|cek|periksa|baca|tampilkan|riwayat|sejarah"
        );
        // Edit words also count as create intent, so an edit request passes the create-only checks
        // below.
        boolean createIntent = editIntent || hasWord(
            message,
            "buat|catat|isi|tambah|lapor|laporkan|susun|rekap|lengkapi|atur|mau|ingin|bantu|tolong"
        );
        // A delete word blocks the history, update and context branches, and sends everything else
        // into the delete-only block.
        boolean deleteIntent = hasWord(
            message,
            "hapus|buang|batalkan|batalin|reset|kosongkan|nonaktifkan"
        );
        // This runs before the history and generic delete branches, so "hapus draf perubahan"
        // discards the working copy instead of deleting a record.
        if (
            deleteIntent &&
            hasWord(
                message,
                "perubahan sementara|revisi sementara|draf perubahan|draft perubahan|salinan kerja|koreksi sementara"
            )
        ) {
            // For example, "hapus draf perubahan rencana" returns this step with family
            // "planning".
            return step(
                "record.working.discard",
                "Buang perubahan sementara",
                "records",
                "note",
                family(message)
            );
        }
        // "riwayat" and "sejarah" are also read words, so either one alone meets both conditions.
        // "versi sebelumnya" still needs a separate read word.
        if (
            hasWord(message, "riwayat|sejarah|versi sebelumnya") &&
            readIntent &&
            !deleteIntent
        ) {
            // For example, "cek riwayat catatan barang" reaches here with family "record", because
            // it holds record words but no planning or field word.
            return step(
                "record.history",
                "Periksa riwayat catatan",
                "records",
                "note",
                family(message)
            );
        }
        // The update check needs both an update phrase and a read word: "cek versi apk" matches,
        // while "versi apk" alone goes on to the later checks.
        if (
            hasWord(
                message,
                "pembaruan aplikasi|pembaruan apk|versi aplikasi|versi apk|update aplikasi|update apk"
            ) &&
            readIntent &&
            !deleteIntent
        ) {
            return step(
                "app.update.check",
                "Periksa pembaruan aplikasi",
                "status",
                "diagnostics",
                new JSONObject()
            );
        }
        // "ganti", "ubah" and "atur" are also edit or create words. This check must run before the
        // edit branches so "ganti lokasi kerja" does not become a record edit.
        if (
            hasWord(message, "pilih|ganti|ubah|pindah|pindahkan|atur") &&
            hasWord(
                message,
                "lokasi kerja|lokasi tugas|site kerja|pindah site|pindah lokasi|ganti lokasi|ganti site|tugas saya|jobdesk|job desk|peran kerja|jabatan lapangan"
            ) &&
            !deleteIntent
        ) {
            // The step carries an empty args object, so the site or role to pick is not taken from
            // the message.
            return step(
                "context.choose",
                "Ganti lokasi dan tugas",
                "work:roles",
                "assignment",
                new JSONObject()
            );
        }
        // A delete request never falls through to the add or create branches. If no target below
        // matches, the result is null.
        if (deleteIntent) {
            // This runs before the site check so that clearing all site data goes to the
            // project-wide clear.
            if (
                hasWord(message, "semua|seluruh|bersihkan|kosongkan|reset") &&
                hasWord(message, "proyek|project|ringkasan|data site|data lokasi")
            ) {
                // "reset semua data site" lands here: "reset" sets delete intent and also
                // satisfies the first word list, and "data site" satisfies the second.
                return step(
                    "project.clear",
                    "Kosongkan data proyek",
                    "project:home",
                    "plan",
                    new JSONObject()
                );
            }
            // Site deletion is skipped when the message contains any of catatan, rencana, jalur,
            // barang or unit, which leaves those words to the checks below.
            if (
                NativeAssistantSemanticTasks.siteAction(message, true) &&
                !hasWord(message, "catatan|rencana|jalur|barang|unit")
            ) {
                return step(
                    "sites.delete",
                    "Hapus lokasi kerja",
                    "sites:home",
                    "assignment",
                    new JSONObject()
                );
            }
            if (
                hasWord(message, "jalur") &&
                !hasWord(message, "buat|digitasi|gambar")
            ) {
                // "hapus jalur" deletes a saved route. "hapus gambar jalur" skips this step and,
                // with no other target word, ends in null.
                return step(
                    "map.route.delete",
                    "Hapus jalur tersimpan",
                    "maps",
                    "map",
                    new JSONObject()
                );
            }
            // "hapus rencana progres" skips this step because of "progres". The unit, fuel and
            // stock checks below may still match; otherwise the result is null.
            if (
                hasWord(message, "rencana|baseline") &&
                !hasWord(message, "progres|ritase|riwayat")
            ) {
                return step(
                    "planning.delete",
                    "Hapus rencana pekerjaan",
                    "planning:list:plan",
                    "plan",
                    new JSONObject()
                );
            }
            // The exclusions leave fuel, stock and maintenance wording to the later fuel and stock
            // branches.
            if (
                hasWord(message, "unit|alat") &&
                !hasWord(message, "bbm|solar|stok|barang|perawatan|laporan|kerja")
            ) {
                // "hapus unit" matches. "hapus perawatan unit" is excluded here and, with no other
                // target word, returns null.
                return step(
                    "inventory.unit_delete",
                    "Hapus unit terdaftar",
                    "list:unit",
                    "unit",
                    new JSONObject()
                );
            }
            if (
                hasWord(message, "bbm|solar") &&
                !hasWord(
                    message,
                    "stok|persediaan|pergerakan|alokasi"
                )
            ) {
                // "hapus catatan solar" matches. "hapus stok bbm" is excluded here and is taken by
                // the stock check below.
                return step(
                    "inventory.fuel_delete",
                    "Hapus catatan BBM",
                    "list:fuel",
                    "fuel",
                    new JSONObject()
                );
            }
            if (
                hasWord(message, "stok|barang|sparepart|inventaris") &&
                !hasWord(
                    message,
                    "pergerakan|masuk|keluar|penyesuaian|rekonsiliasi|keputusan stok|koreksi stok|laporan"
                )
            ) {
                // "hapus barang sparepart" matches, while "hapus barang masuk" is excluded by
                // "masuk" and returns null.
                return step(
                    "inventory.stock_delete",
                    "Hapus barang terdaftar",
                    "list:stock",
                    "stock",
                    new JSONObject()
                );
            }
            return null;
        }
        // This is reached only without delete words, so the flag is false here and true in the
        // delete branch.
        if (
            NativeAssistantSemanticTasks.siteAction(message, false) &&
            !hasWord(message, "rencana|jalur|laporan|catatan|barang|alat")
        ) {
            // Site adding is skipped when the message contains any of rencana, jalur, laporan,
            // catatan, barang or alat.
            return step(
                "sites.add",
                "Tambah lokasi kerja",
                "sites:home",
                "assignment",
                new JSONObject()
            );
        }
        // "catat kendala umum" gives record.create with route edit:constraint. "ubah kendala umum"
        // gives record.edit with route list:constraint, because edit words also set createIntent.
        if (
            hasWord(
                message,
                "kendala umum|kendala lama|kendala catatan|kendala versi lama"
            ) &&
            createIntent
        ) {
            // The draft names kind "constraint" and starts with an empty body that only the date
            // may fill.
            JSONObject draft = NativeSupply.obj(
                "kind",
                "constraint",
                "body",
                new JSONObject()
            );
            // A date is copied only into a new entry. An edit opens the list instead of the form
            // and carries no date.
            if (!editIntent && args.has("date")) {
                NativeJson.put(
                    draft.optJSONObject("body"),
                    "date",
                    args.optString("date")
                );
            }
            return step(
                editIntent ? "record.edit" : "record.create",
                editIntent ? "Ubah catatan kendala umum" : "Catat kendala umum",
                editIntent ? "list:constraint" : "edit:constraint",
                "constraint",
                draft
            );
        }
        // Only edit wording reaches this step. "ubah barang masuk" becomes a movement edit, while
        // "catat barang masuk" matches no rule and returns null.
        if (
            editIntent &&
            hasWord(
                message,
                "pergerakan stok|pergerakan barang|barang masuk|barang keluar|stok awal|saldo awal|penerimaan barang|pengeluaran barang|pengeluaran bbm|alokasi bbm"
            )
        ) {
            return step(
                "record.edit",
                "Koreksi pergerakan persediaan",
                "list:movement",
                "stock",
                NativeSupply.obj(
                    "kind",
                    "movement",
                    "body",
                    new JSONObject()
                )
            );
        }
        // "rencana besok" alone is not enough. The message must also name a summary part such as
        // "ringkasan" or "kolom", otherwise this returns null.
        if (
            createIntent &&
            (hasWord(
                message,
                "ringkasan harian|konteks harian|cuaca|briefing|arahan kerja|k3|hse|rencana besok|rencana kerja besok|catatan tambahan"
            ) &&
            !hasWord(message, "pdf|cetak|ekspor|export") &&
            (!hasWord(message, "rencana besok|rencana kerja besok") ||
                hasWord(
                    message,
                    "ringkasan|konteks|isi|catat|catatan|kolom|bagian"
                )))
        ) {
            // The draft holds only date and optional section keys. For example, "catat cuaca" gets
            // section "weather" and the args date, or today's date when args has none.
            JSONObject draft = new JSONObject();
            // The first matching section wins, in this order. With no match, no section key is
            // written.
            String section = hasWord(message, "cuaca")
                ? "weather"
                : hasWord(message, "briefing|arahan kerja")
                  ? "briefing"
                  : hasWord(message, "k3|hse")
                    ? "hse"
                    : hasWord(message, "rencana besok|rencana kerja besok")
                      ? "nextPlan"
                      : hasWord(message, "catatan tambahan")
                        ? "notes"
                        : "";
            // LocalDate.toString gives the yyyy-mm-dd form, which is the same form the
            // explicit-date pattern below looks for.
            String requestedDate =
                args.optString("date", today.toString());
            // The next-day plan is filed under today's date unless the message names an explicit
            // yyyy-mm-dd date, "kemarin" or "lusa". For example, "isi rencana besok" uses today
            // even when args carries a date. Other sections take args "date" and fall back to
            // today.
            NativeJson.put(
                draft,
                "date",
                section.equals("nextPlan") &&
                    !hasWord(message, "20[0-9]{2}-[0-9]{2}-[0-9]{2}|kemarin|lusa")
                    ? today.toString()
                    : requestedDate
            );
            // A message matched only by "ringkasan harian" or "konteks harian" leaves section
            // blank, so the draft carries just the date.
            if (!section.isBlank()) {
                NativeJson.put(draft, "section", section);
            }
            return step(
                "report.brief",
                "Lengkapi ringkasan harian",
                "reports:brief",
                "report",
                draft
            );
        }
        // Reached when no rule matched. Read requests have no branch of their own apart from the
        // history and update checks.
        return null;
    }

    /**
     * Planning words win over field words, and field words win over record words. For example,
     * "hapus draf rencana barang" gets "planning". With no match, the object has no family key.
     */
    private static JSONObject family(String message) {
        JSONObject args = new JSONObject();
        String family = hasWord(
            message,
            "rencana|baseline|progres|ritase|penugasan"
        )
            ? "planning"
            : hasWord(
                  message,
                  "qc|mutu|opname|kendala lapangan|pekerjaan pendukung|material|profil unit"
              )
              ? "field"
              : hasWord(
                    message,
                    "barang|unit|stok|bbm|catatan|kendala umum|kendala lama|perawatan|timesheet"
                )
                ? "record"
                : "";
        if (!family.isBlank()) {
            NativeJson.put(args, "family", family);
        }
        return args;
    }
}
