/*
 * Answers the user's request to see what the assistant can do. It detects that request, reports
 * counts from the command catalog, and lets the user browse catalog entries through nested dialogs
 * until one is started in chat or opened as a menu route. Every method reads fresh entries from
 * NativeAssistantCommandCatalog.entries(host), and example() is the single test of chat support
 * shared by summary, show and detail. The flow is show, then a filtered list, then detail. Detail
 * hands off through the openChat or openRoute callbacks. No state is kept between calls.
 */
package id.co.cynolin.admin;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only holder; the private constructor keeps it from being instantiated.
 */
final class NativeAssistantCommands {
    private NativeAssistantCommands() {}

    /**
     * Whole-string matches on the normalized input. The first form is an optional address word
     * plus a "what can you do" phrase. The second is an optional verb and quantifier plus a
     * capability noun. Both allow a trailing question mark.
     */
    static boolean requested(String input) {
        // Both patterns run against whatever NativeAssistantDialogue.normalize returns, and
        // matches() must cover the whole string, so extra words make the test fail.
        String normalized = NativeAssistantDialogue.normalize(input);
        // Trace: "lihat daftar kemampuan asisten" matches the second pattern as verb "lihat ",
        // quantifier "daftar ", noun "kemampuan" and suffix " asisten". The trailing group allows
        // at most one question mark, so "bisa apa??" fails.
        return normalized.matches("(?:kamu |anda |ai |asisten )?(?:bisa apa|bisa apa saja|bisa ngapain|bisa melakukan apa)(?:\\??)?")
                || normalized.matches("(?:lihat |buka |tampilkan |berapa |ada berapa )?(?:daftar |jumlah |semua |seluruh )?(?:kemampuan|perintah|fitur ai|pekerjaan ai|tindakan ai)(?: asisten| ai| yang tersedia)?(?:\\??)?");
    }

    static String summary(NativeFeatureHost host) {
        // totalOperations and jobDeskCount come straight from the catalog summary object, while
        // the two chat counts below are recomputed here from the entries.
        JSONObject summary = NativeAssistantCommandCatalog.summary(host);
        JSONArray entries = NativeAssistantCommandCatalog.entries(host);
        // Chat-connected means automationImplemented plus a non-empty example. show and detail use
        // the same rule, so these counts agree with the lists. availableNow is a subset of
        // automated.
        int automated = 0;
        int availableNow = 0;
        for (int index = 0; index < entries.length(); index++) {
            JSONObject entry = entries.optJSONObject(index);
            // Short-circuit means example() runs only for entries flagged automationImplemented.
            if (entry.optBoolean("automationImplemented") && !example(entry).isBlank()) {
                automated++;
                // Example: with three chat-connected entries, two of them available, the text
                // reads "3 tindakan sudah tersambung lewat chat; 2 tersedia".
                if (entry.optBoolean("available")) availableNow++;
            }
        }
        // optInt gives 0 for a missing key.
        return "Ada " + summary.optInt("totalOperations") + " tindakan di seluruh APK untuk "
                + summary.optInt("jobDeskCount") + " jobdesk. "
                + automated + " tindakan sudah tersambung lewat chat; "
                + availableNow + " tersedia pada tugas dan lokasi yang dipilih.\n\n"
                + "Pilih pekerjaan untuk dimulai. Saya menanyakan data yang kurang dan menampilkan tinjauan sebelum menyimpan, mengirim, atau menjalankan perubahan sesuai hak akun.\n\n"
                + "Jalur, titik quarry, dan koordinat tetap dibuat serta diperiksa manual pada peta.";
    }

    /**
     * Returns the chat phrase for an entry, or an empty string when there is none. An empty result
     * marks the entry as not chat-supported in summary, show and detail.
     */
    static String example(JSONObject entry) {
        // optString gives "" for a missing key. An entry without an id therefore skips every id
        // rule and reaches the tool switch, and tool is read only there.
        String tool = entry.optString("tool");
        String id = entry.optString("id");
        // Explicit ids are checked first because the prefix rules below would give them the wrong
        // phrase. For example, record.unit.delete would otherwise become "catat unit".
        String semanticCommand = switch (id) {
            case "context.choose" -> "context-choose";
            case "attendance.roster" -> "attendance-roster";
            case "attendance.recap" -> "attendance-server-recap";
            case "attendance.sync" -> "attendance-sync";
            case "supply.request.do" -> "request-delivery";
            case "supply.request.edit" -> "request-edit";
            case "supply.reconcile.cancel" -> "reconcile-cancel";
            case "supply.do.edit" -> "delivery-edit";
            case "supply.do.cancel" -> "delivery-cancel";
            case "record.history" -> "record-history";
            case "record.unit.delete" -> "unit-delete";
            case "record.stock.delete" -> "stock-delete";
            case "record.constraint.create" -> "legacy-constraint-new";
            case "record.constraint.edit" -> "legacy-constraint-edit";
            case "record.working.discard" -> "working-discard";
            case "sites.add" -> "site-add";
            case "sites.delete" -> "site-delete";
            case "map.route.delete" -> "route-delete";
            case "project.clear" -> "project-clear";
            case "report.brief" -> "report-brief";
            case "app.update.check" -> "app-update-check";
            case "sources.operational" -> "sources-operational";
            case "sources.references" -> "sources-references";
            case "sources.resourceBook" -> "sources-resource-book";
            case "office.receipt" -> "office-receipt";
            case "office.conflict.submit" -> "office-conflict-submit";
            case "office.conflict.align" -> "office-conflict-align";
            case "office.connect" -> "office-connect";
            case "office.send" -> "office-send";
            case "office.resume.preview" -> "office-resume-preview";
            case "office.resume.apply" -> "office-resume-apply";
            case "planning.delete" -> "plan-delete";
            case "record.fuel.delete" -> "fuel-delete";
            case "record.movement.edit" -> "movement-edit";
            default -> "";
        };
        // Mapped ids return the shared semantic phrase unchanged from
        // NativeAssistantSemanticTasks.command and skip every rule below.
        if (!semanticCommand.isBlank()) {
            return NativeAssistantSemanticTasks.command(semanticCommand);
        }
        // Unknown observe targets pass through raw: observe.xyz gives "periksa xyz".
        if (id.startsWith("observe.")) {
            // The substring drops the "observe." prefix, so observe.fuel gives "periksa BBM".
            return "periksa " + switch (id.substring("observe.".length())) {
                case "operation" -> "timesheet";
                case "constraint" -> "kendala";
                case "spare" -> "sparepart";
                case "attendance" -> "absensi";
                case "assignment" -> "penugasan";
                case "job" -> "pekerjaan pendukung";
                case "stock" -> "barang";
                case "support" -> "hasil pekerjaan pendukung";
                case "map" -> "peta";
                case "maintenance" -> "perawatan";
                case "fuel" -> "BBM";
                case "plan" -> "rencana";
                case "diagnostics" -> "masalah aplikasi";
                case "report" -> "laporan";
                case "progress" -> "progres";
                default -> id.substring("observe.".length());
            };
        }
        if (id.startsWith("record.")) {
            // Splitting on a literal dot gives one element per segment. For example,
            // record.fuel.edit gives ["record","fuel","edit"] and the phrase "ubah pengisian BBM
            // ke unit".
            String[] parts = id.split("\\.");
            // Only three-part ids are handled. The verb is "ubah" only for edit and "catat" for
            // anything else, e.g. record.note.create gives "catat catatan harian". Movement is
            // handled only for create; other movement ids fall through to the tool switch.
            if (parts.length == 3) {
                String subject = switch (parts[1]) {
                    case "operation" -> "timesheet";
                    case "unit" -> "unit";
                    case "fuel" -> "pengisian BBM ke unit";
                    case "maintenance" -> "perawatan";
                    case "stock" -> "barang";
                    case "movement" -> "barang masuk";
                    case "note" -> "catatan harian";
                    default -> "";
                };
                // An unknown subject, or a movement id other than create, skips this return and
                // continues to the field, planning and tool checks.
                if (!subject.isBlank() && (!parts[1].equals("movement") || parts[2].equals("create"))) {
                    return (parts[2].equals("edit") ? "ubah " : "catat ") + subject;
                }
            }
        }
        if (id.startsWith("field.")) {
            String[] parts = id.split("\\.");
            // The subject comes from the second segment only, so field.materialStock.x gives "ubah
            // stok material".
            String subject = switch (parts[1]) {
                case "job" -> "pekerjaan pendukung";
                case "support" -> "hasil pekerjaan pendukung";
                case "material" -> "penerimaan material";
                case "qc" -> "QC";
                case "profile" -> "profil alat";
                case "constraint" -> "kendala";
                case "opname" -> "opname";
                case "materialStock" -> "stok material";
                default -> "";
            };
            // Any third segment means edit: field.qc gives "catat QC", field.qc.x gives "ubah QC".
            if (!subject.isBlank()) return (parts.length > 2 ? "ubah " : "catat ") + subject;
        }
        // These three exact ids are tested before the tool fallback, so their phrases win over
        // whatever their tool would map to.
        if (id.equals("planning.physical.edit")) return "ubah progres";
        if (id.equals("planning.retase.edit")) return "ubah ritase";
        if (id.equals("planning.assignment.edit")) return "ubah penugasan";
        // Fallback by tool, with the id choosing between paired phrases. Unmatched tools return
        // empty.
        return switch (tool) {
            // Example: tool supply.event with id supply.handover gives "catat penyerahan DO". Any
            // other id under that tool, including a missing one, gives the in-transit phrase.
            case "supply.event" -> id.equals("supply.handover") ? "catat penyerahan DO" : "catat DO dalam perjalanan";
            case "workflow.fuel" -> "ada solar masuk";
            case "planning.progress" -> "catat progres";
            case "supply.stocktake" -> "catat stok opname";
            case "supply.reconcile" -> "catat rekonsiliasi stok";
            case "supply.request" -> "buat permintaan barang";
            case "supply.receive" -> id.equals("supply.receipt.edit") ? "ubah penerimaan DO" : "catat penerimaan DO";
            case "supply.do" -> "buat DO";
            case "inventory.fuel_issue" -> "alokasikan pengeluaran BBM dari pengisian";
            case "supply.request_ready" -> "nyatakan permintaan barang siap dikirim";
            case "planning.assignment" -> "buat penugasan unit";
            // Only id attendance.out selects the clock-out phrase. Every other id under
            // workflow.attendance asks to clock in.
            case "workflow.attendance" -> id.equals("attendance.out") ? "saya ingin absen pulang" : "saya ingin absen masuk";
            case "attendance.correct_time" -> "ubah waktu absensi";
            case "attendance.correct_notes" -> "ubah catatan absensi";
            case "attendance.decision" -> "catat persetujuan absensi";
            case "attendance.shift" -> "buat jadwal shift";
            case "attendance.shift_edit" -> "ubah jadwal shift";
            case "report.pdf" -> "buat PDF laporan harian";
            case "planning.draft" -> "buat rencana pekerjaan";
            case "planning.edit" -> "ubah rencana pekerjaan";
            case "planning.finalize" -> "tetapkan rencana pekerjaan";
            case "planning.retase" -> "catat ritase";
            default -> "";
        };
    }

    /**
     * The top-level dialog reads the entries once. The click handler captures that array, so the
     * second-level lists are filtered from that array, and the total in the option 3 label counts
     * the same array.
     */
    static void show(Activity activity,
                     NativeFeatureHost host,
                     Consumer<String> openChat,
                     Consumer<String> openRoute) {
        JSONArray entries = NativeAssistantCommandCatalog.entries(host);
        // The top-level options are indexed 0 to 3, and the filter below depends on that order.
        new AlertDialog.Builder(activity)
                .setTitle("Daftar kemampuan Delta AI")
                .setItems(new String[]{
                        "Pekerjaan lewat chat",
                        "Pekerjaan lewat menu",
                        "Langkah manual dan persetujuan",
                        "Semua tindakan APK (" + entries.length() + ")"
                }, (dialog, option) -> {
                    // The match list is rebuilt on every top-level click, so each option filters
                    // the captured entries again from scratch.
                    List<JSONObject> matches = new ArrayList<>();
                    for (int index = 0; index < entries.length(); index++) {
                        JSONObject entry = entries.optJSONObject(index);
                        // available decides every option except 3, which ignores it.
                        boolean available = entry.optBoolean("available");
                        // This is the same chat-support rule used in summary and detail, so an
                        // entry lands in the chat list exactly when detail offers "Mulai lewat
                        // chat".
                        boolean chatSupported = entry.optBoolean("automationImplemented")
                                && !example(entry).isBlank();
                        // Precedence groups this as manual OR (not chat-supported AND
                        // required-approval). A manual entry that is also chat-supported appears
                        // under both option 0 and option 2.
                        boolean manualOnly = entry.optString("mode").equals("manual")
                                || !chatSupported
                                && entry.optString("mode").equals("required-approval");
                        // Option 3 lists every entry. The others list only available entries,
                        // split into chat, menu, and manual or approval.
                        boolean include = option == 3
                                || available && (option == 0
                                ? chatSupported
                                : option == 1 ? !chatSupported && !manualOnly : manualOnly);
                        // Trace: an available entry with automationImplemented false and a mode
                        // that is neither manual nor required-approval has chatSupported false and
                        // manualOnly false. It therefore appears only under option 1 and option 3.
                        if (include) matches.add(entry);
                    }
                    // Labels and matches share one order, so the clicked index picks the right
                    // entry. The unavailable suffix can only show under option 3.
                    String[] labels = matches.stream()
                            .map(entry -> entry.optString("title")
                                    + (entry.optBoolean("available") ? "" : " · tugas/lokasi lain"))
                            .toArray(String[]::new);
                    // Option 0 gets a start-oriented title because every entry it lists can be
                    // launched from chat. Back reopens show, which reads the catalog again instead
                    // of reusing the captured array.
                    new AlertDialog.Builder(activity)
                            .setTitle(option == 0 ? "Pilih pekerjaan untuk dimulai" : "Kemampuan aplikasi")
                            .setItems(labels, (itemDialog, index) -> detail(
                                    activity, host, matches.get(index), openChat, openRoute))
                            .setNegativeButton("Kembali", (backDialog, backOption) ->
                                    show(activity, host, openChat, openRoute))
                            .show();
                })
                .setNegativeButton("Tutup", null)
                .show();
    }

    /**
     * Returns the body text for the detail dialog. The order of the checks decides which text wins
     * when an entry fits more than one case.
     */
    private static String explanation(JSONObject entry, boolean automated) {
        String id = entry.optString("id");
        // Observe and map drawing ids are checked before automated, so they keep their fixed text
        // even when chat-supported.
        if (id.startsWith("observe.")) return "Saya membaca catatan yang tersedia pada lokasi dan tanggal pilihanmu.";
        if (id.equals("map.digitize") || id.equals("map.quarry") || id.equals("map.route.edit")) {
            return "Buat dan periksa titik serta bentuk jalur sendiri pada peta. AI dapat memakai hasil tersimpan untuk pekerjaan berikutnya.";
        }
        if (automated) {
            // Prefix checks under the automated branch pick domain-specific guidance. Automated
            // ids outside planning, attendance, supply and inventory get the generic chat text.
            if (id.startsWith("planning.")) {
                return "Pilih rencana atau catatan sumber yang benar. Jalur dan koordinat mengikuti hasil manual. Periksa ringkasan sebelum menyimpan.";
            }
            if (id.startsWith("attendance.")) {
                return "Data pekerja mengikuti akun dan daftar pekerja yang sah. AI menanyakan isian yang kurang; kamu memeriksa dan menyetujui sebelum disimpan.";
            }
            if (id.startsWith("supply.") || id.startsWith("inventory.")) {
                return "Pilih barang atau dokumen sumber, lalu isi jumlah dan keterangan yang sebenarnya. Periksa ringkasan sebelum menyimpan.";
            }
            return "Sebutkan pekerjaanmu. AI menanyakan data yang kurang, menyiapkan ringkasan, lalu menyimpan setelah kamu setujui.";
        }
        // This is reached only when automated is false, so a required-approval entry that is
        // chat-supported gets the automated text instead of this one.
        if (entry.optString("mode").equals("required-approval")) {
            return "Buka menu ini, periksa rincian, lalu beri persetujuan. Hak akun tetap mengikuti tugas yang terdaftar.";
        }
        if (entry.optString("mode").equals("manual")) {
            return "Langkah ini diselesaikan sendiri pada layar perangkat, seperti memilih foto, mengisi sandi atau menentukan tempat penyimpanan.";
        }
        // This covers entries that are not chat-supported and whose mode is neither
        // required-approval nor manual.
        return "Pekerjaan ini masih diselesaikan melalui menu aplikasi. Perintah otomatis lewat chat belum tersedia.";
    }

    /**
     * Shows one catalog entry. Its message is the explanation, then the example phrase if any,
     * then an availability note. Its single action is chosen by the same chat-support rule as the
     * lists.
     */
    private static void detail(Activity activity,
                               NativeFeatureHost host,
                               JSONObject entry,
                               Consumer<String> openChat,
                               Consumer<String> openRoute) {
        // example() is computed once here and reused for the automated flag, the message and the
        // chat hand-off, so all three agree.
        String example = example(entry);
        boolean available = entry.optBoolean("available");
        // Same chat-supported rule as show and summary.
        boolean automated = entry.optBoolean("automationImplemented") && !example.isBlank();
        // The example line depends only on the phrase being non-empty. An entry with a phrase but
        // without automationImplemented shows "Contoh" while its button reads "Buka menu".
        String message = explanation(entry, automated)
                + (example.isBlank() ? "" : "\n\nContoh: “" + example + "”")
                + (available ? "" : "\n\nPilihan ini tersedia pada tugas atau lokasi lain.");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(entry.optString("title"))
                .setMessage(message)
                .setNegativeButton("Tutup", null);
        // Unavailable entries get only the close button.
        if (available) {
            // The label and the click action both branch on automated, so the button text always
            // matches what happens on click.
            builder.setPositiveButton(automated ? "Mulai lewat chat" : "Buka menu",
                    (dialog, option) -> {
                        // AlertDialog dismisses itself on a button click, so the chat or route
                        // opens after this dialog closes.
                        if (automated) {
                            // The example phrase is sent to chat as the opening request.
                            openChat.accept(example);
                        } else if (NativeJobAccess.workRoute(host.jobDesk(), host.authorizationJobDesk(),
                                host.manager(), entry.optString("route"), host.store(), host.site())) {
                            // The route is opened only when NativeJobAccess.workRoute returns true
                            // for the host's job desks, manager flag, store and site. Otherwise
                            // the click just closes the dialog.
                            openRoute.accept(entry.optString("route"));
                        }
                    });
        }
        // The dialog is shown whether or not a positive button was added. An unavailable entry
        // still displays its explanation and example.
        builder.show();
    }
}
