/*
 * Draws a site report panel that shows either counts kept on this device or a site summary fetched
 * from the server, and runs that fetch on one background thread. Day, site, project and the QA
 * flag form a context key, and a server snapshot is shown only while the key it was fetched under
 * still matches. Any change of selection calls changed(), which bumps a generation counter and
 * drops the snapshot, so a fetch still in flight is discarded when it returns. UI callbacks change
 * state and then call host.refresh(), which draws the panel again through render. fetch posts its
 * result back on the UI thread, and close() cuts off any pending result.
 */
package id.co.cynolin.admin;

import android.widget.LinearLayout;

import java.text.NumberFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeSiteSummaryPanel implements AutoCloseable {
    /**
     * One worker thread, so fetches never run in parallel; the busy flag also keeps a second one
     * from being queued.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    /**
     * Ids of cards whose full item list is shown instead of the first four items.
     */
    private final Set<String> expanded = new HashSet<>();
    /**
     * Raised by changed() and close(); a fetch captures it and drops its result if it has moved by
     * the time the result arrives.
     */
    private long generation;
    /**
     * Set once the user picks a date, after which render stops moving the day forward to today.
     */
    private boolean manualDay;
    private boolean busy;
    private boolean closed;
    private boolean setupExpanded;
    private boolean serverSelected;
    private JSONObject snapshot;
    /**
     * checkedContext holds the context key the current snapshot was fetched under, and stays empty
     * when there is no snapshot.
     */
    private String checkedContext = "", project = "", error = "", site = "";
    private String day = NativeRules.today();
    /**
     * Starts from the build flag; the toggle for it is drawn only in a QA build.
     */
    private boolean qa = NativeQaBuild.current();

    /**
     * Joins permission key, host site, project, day and QA flag with "|", for example
     * "key|A|P1|<day>|false", so a change to any one of them makes the key differ.
     */
    private String context(NativeFeatureHost host) {
        return host.office().permissionContextKey() + "|"
                + host.site() + "|" + project + "|" + day + "|" + qa;
    }

    /**
     * A snapshot counts only with a connected actor and a matching key, so switching accounts or
     * permissions hides it at once.
     */
    private boolean available(NativeFeatureHost host) {
        return snapshot != null && host.office().actor() != null
                && checkedContext.equals(context(host));
    }

    String selectedDay() { return day; }
    boolean showingServer(NativeFeatureHost host) { return serverSelected && available(host); }

    /**
     * Clears derived state but keeps project and day; callers set those before calling this.
     */
    private void changed() {
        generation++;
        snapshot = null;
        checkedContext = "";
        serverSelected = false;
        error = "";
        expanded.clear();
    }

    void render(NativeFeatureHost host, LinearLayout out,
                BooleanSupplier refreshIfCurrent) {
        // Moves the report to the new date when the calendar day rolls over, unless the user chose
        // a date.
        if (!manualDay && !day.equals(NativeRules.today())) {
            day = NativeRules.today();
            changed();
        }
        // The project list is filtered by site, so a new site clears the chosen project and closes
        // the setup section.
        if (!site.equals(host.site())) {
            site = host.site();
            project = "";
            setupExpanded = false;
            changed();
        }
        // Drops a snapshot whose key no longer matches, for example after the permission key
        // changed; generation and error are kept, so a running fetch can still land if its own
        // checks pass.
        if (snapshot != null && !available(host)) {
            snapshot = null;
            checkedContext = "";
            serverSelected = false;
            expanded.clear();
        }
        NativeFeatureUi ui = new NativeFeatureUi(host, out);
        boolean serverActive = showingServer(host);
        LinearLayout panel = new LinearLayout(host.activity());
        panel.setOrientation(LinearLayout.VERTICAL);
        int pad = NativeUiTheme.dp(host.activity(), 14);
        panel.setPadding(pad, pad, pad, pad);
        NativeUiTheme.styleChrome(panel, 20);
        LinearLayout.LayoutParams panelLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        panelLp.topMargin = NativeUiTheme.dp(host.activity(), 12);
        out.addView(panel, panelLp);
        NativeFeatureUi p = new NativeFeatureUi(host, panel);
        p.title(serverActive ? "Laporan site di server"
                : "Catatan di perangkat ini",
                serverActive ? "Proyek ini · hanya laporan yang sudah diterima"
                        : "Angka lokal tidak mencakup laporan dari perangkat lain.");
        if (serverActive) {
            String checked = snapshot.optString("generatedAt");
            // If generatedAt does not parse, the raw string is shown unchanged.
            try {
                checked = Instant.parse(checked)
                        .atZone(ZoneId.of("Asia/Makassar"))
                        .format(DateTimeFormatter.ofPattern("d MMM yyyy HH:mm",
                                Locale.forLanguageTag("id-ID"))) + " WITA";
            } catch (Exception ignored) {}
            p.text(snapshot.optString("projectTitle") + " · "
                    + snapshot.optString("site") + " · "
                    + snapshot.optString("date")
                    + (qa ? " · SIMULASI" : "") + "\nDiperiksa: " + checked);
            JSONObject source = snapshot.optJSONObject("source");
            // A null count is reported as incomplete rather than shown as zero.
            p.text((source.isNull("reportCount")
                    ? "Jumlah laporan belum lengkap"
                    : source.optInt("reportCount") + " sumber laporan terbaru")
                    + " · " + (source.isNull("attendanceCount")
                    ? "jumlah absensi belum lengkap"
                    : source.optInt("attendanceCount") + " absensi"));
            if (!snapshot.optBoolean("complete")) {
                p.text("Sebagian sumber belum dapat diringkas. "
                        + "Angka yang belum pasti tidak ditampilkan.");
            }
            // Cards are drawn through ui, which targets out, so they appear below the panel rather
            // than inside it.
            JSONArray cards = snapshot.optJSONArray("cards");
            for (int i = 0; i < cards.length(); i++) {
                renderCard(ui, host, cards.optJSONObject(i));
            }
            // Only serverSelected is flipped here; the snapshot is kept, so the button in the
            // other branch can show it again without a fetch.
            ui.button("Lihat catatan perangkat ini", false, () -> {
                serverSelected = false;
                host.refresh();
            });
        } else if (available(host)) {
            ui.button("Lihat laporan server terakhir", true, () -> {
                serverSelected = true;
                host.refresh();
            });
        }
        if (!error.isBlank()) {
            ui.text(error).setTextColor(0xFFFFA6AF);
        }

        // Without a connected actor, only a link to the office screen is offered and the project
        // controls are skipped.
        JSONObject actor = host.office().actor();
        if (actor == null) {
            ui.button("Hubungkan laporan site", false,
                    () -> host.open("office:home"));
            return;
        }
        // Collapsed mode: with no project the main button opens setup, otherwise it starts a fetch
        // directly.
        if (!setupExpanded) {
            ui.button(busy ? "Memeriksa laporan site…"
                    : (project.isBlank()
                    ? "Periksa laporan site" : "Perbarui laporan site"),
                    true, () -> {
                        if (project.isBlank()) {
                            setupExpanded = true;
                            host.refresh();
                        } else {
                            fetch(host, refreshIfCurrent);
                        }
                    }).setEnabled(!busy);
            if (!project.isBlank()) {
                ui.button("Ubah proyek / sambungan", false, () -> {
                    setupExpanded = true;
                    host.refresh();
                });
            }
            return;
        }
        // Picking a date pins it as manual and drops any snapshot for the old day.
        ui.date("Tanggal laporan site", day, true, value -> {
            day = value;
            manualDay = true;
            changed();
            host.refresh();
        }).setEnabled(!busy);
        JSONArray projects = host.office().projects();
        // labels and ids are parallel lists, with index 0 a placeholder whose id is empty.
        ArrayList<String> labels = new ArrayList<>(List.of("Pilih proyek laporan"));
        ArrayList<String> ids = new ArrayList<>(List.of(""));
        for (int i = 0; i < projects.length(); i++) {
            JSONObject item = projects.optJSONObject(i);
            if (NativeOfficeAccess.projectAllowed(actor, item, host.site())) {
                labels.add(item.optString("title", item.optString("id")));
                ids.add(item.optString("id"));
            }
        }
        ui.choiceIndex("Proyek laporan site", labels,
                Math.max(0, ids.indexOf(project)), index -> {
                    // Choosing the placeholder sets project to empty, which disables the refresh
                    // button below.
                    String selected = ids.get(index);
                    if (!project.equals(selected)) {
                        project = selected;
                        changed();
                        host.refresh();
                    }
                }).setEnabled(!busy);
        if (NativeQaBuild.current()) {
            ui.check("Data simulasi / uji terpisah", qa, value -> {
                if (qa != value) {
                    qa = value;
                    changed();
                    host.refresh();
                }
            }).setEnabled(!busy);
        }
        ui.button(busy ? "Memeriksa laporan site…"
                        : "Perbarui laporan site", true, () -> fetch(host,
                        refreshIfCurrent)).setEnabled(!busy && !project.isBlank());
        ui.button("Akses kantor / periksa proyek", false,
                () -> host.open("office:home"));
        ui.button("Tutup pilihan proyek", false, () -> {
            setupExpanded = false;
            host.refresh();
        });
    }

    /**
     * States other than ready map to a fixed message; ready cards list their items with formatted
     * values.
     */
    private void renderCard(NativeFeatureUi p, NativeFeatureHost host, JSONObject card) {
        String state = card.optString("state");
        String id = card.optString("id");
        String detail = switch (state) {
            case "incomplete" -> "Sumber belum terbaca lengkap. Nilai ditahan.";
            case "conflict" -> "Ada sumber berbeda yang perlu diperiksa.";
            case "unknown" -> "Data belum cukup. Periksa sumber sebelum digunakan.";
            case "unsupported" -> "Ringkasan bagian ini belum tersedia.";
            case "missing" -> "Belum ada sumber yang diterima pada pilihan ini.";
            default -> "";
        };
        JSONArray items = card.optJSONArray("items");
        if (state.equals("ready")) {
            StringBuilder b = new StringBuilder();
            // A collapsed card with 7 items shows 4 and then adds the line "3 rincian lain
            // tersedia.".
            int limit = expanded.contains(id) ? items.length() : Math.min(4, items.length());
            NumberFormat number = NumberFormat.getNumberInstance(
                    Locale.forLanguageTag("id-ID"));
            // Uses Indonesian grouping with up to six decimals, so 1234.5 is shown as "1.234,5".
            number.setMaximumFractionDigits(6);
            for (int i = 0; i < limit; i++) {
                JSONObject item = items.optJSONObject(i);
                if (i > 0) b.append('\n');
                b.append(item.optString("label")).append(": ");
                if (item.isNull("value")) b.append("Belum tersedia");
                else b.append(number.format(item.optDouble("value")))
                        .append(' ').append(item.optString("unit"));
            }
            detail = b.length() == 0 ? "Tidak ada rincian pada sumber ini." : b.toString();
            if (items.length() > limit) {
                detail += "\n" + (items.length() - limit) + " rincian lain tersedia.";
            }
        }
        // The issue count is added whatever the card's state.
        if (card.optInt("issueCount") > 0) {
            detail += "\n" + card.optInt("issueCount") + " hal perlu diperiksa.";
        }
        p.card(card.optString("title"), detail, null);
        // The toggle appears only when there are more items than the collapsed limit of four.
        if (state.equals("ready") && items.length() > 4) {
            p.button((expanded.contains(id) ? "Ringkas "
                            : "Lihat rincian ") + card.optString("title"), false, () -> {
                // add returns false when the id is already present, so one press either expands or
                // collapses the card.
                if (!expanded.add(id)) expanded.remove(id);
                host.refresh();
            });
        }
    }

    /**
     * The selection is copied on the UI thread before the task is submitted, so the worker uses
     * fixed values even if the user changes them meanwhile.
     */
    private void fetch(NativeFeatureHost host, BooleanSupplier refreshIfCurrent) {
        if (busy || closed || project.isBlank()) return;
        busy = true;
        error = "";
        long token = generation;
        String selectedProject = project;
        String selectedSite = host.site();
        String selectedDay = day;
        boolean selectedQa = qa;
        NativeOffice office = host.office();
        // Redraws at once so the buttons show the busy label and are disabled.
        host.refresh();
        work.execute(() -> {
            JSONObject result = null;
            String done = "";
            String message = "";
            try {
                result = office.siteSummary(selectedSite, selectedProject,
                        selectedDay, selectedQa);
                // The key is built from the office's permission key after the call returns, so a
                // permission change during the fetch makes it fail the later context match.
                done = office.permissionContextKey() + "|" + selectedSite
                        + "|" + selectedProject + "|" + selectedDay
                        + "|" + selectedQa;
            } catch (Exception caught) {
                message = caught.getMessage() == null
                        ? "Laporan site belum dapat diperiksa. Catatan perangkat tetap ada."
                        : caught.getMessage();
            }
            JSONObject finalResult = result;
            String finalDone = done, finalMessage = message;
            host.activity().runOnUiThread(() -> {
                // busy is cleared before the checks, so even a discarded result lets the buttons
                // work again.
                busy = false;
                // Stale results are dropped without a redraw: the panel is closed, the activity is
                // ending, the generation moved, the caller reports the view is no longer current,
                // or site, project or QA changed.
                if (closed || host.activity().isFinishing()
                        || host.activity().isDestroyed()
                        || token != generation || !refreshIfCurrent.getAsBoolean()
                        || !selectedSite.equals(host.site())
                        || !selectedProject.equals(project)
                        || selectedQa != qa) {
                    return;
                }
                // The key match also covers the day and the permission key, which the checks above
                // do not compare.
                if (finalResult != null && finalDone.equals(context(host))) {
                    snapshot = finalResult;
                    checkedContext = finalDone;
                    serverSelected = true;
                    setupExpanded = false;
                    error = "";
                } else {
                    // A null result with no exception message, or a key that does not match, is
                    // reported as a change of account or scope.
                    error = finalMessage.isBlank()
                            ? "Akun atau cakupan berubah. Periksa kembali."
                            : finalMessage;
                }
                // If the actor is gone, even a just-accepted snapshot is dropped again.
                if (!available(host)) {
                    snapshot = null;
                    checkedContext = "";
                    serverSelected = false;
                }
                host.refresh();
            });
        });
    }

    @Override
    public void close() {
        closed = true;
        // Raising the generation makes any callback still queued discard its result; shutdownNow
        // interrupts a fetch that is running.
        generation++;
        snapshot = null;
        checkedContext = "";
        work.shutdownNow();
    }
}
