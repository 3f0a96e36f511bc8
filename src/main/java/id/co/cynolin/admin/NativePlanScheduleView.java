/*
 * Builds the target-schedule panel of a plan: mode tabs, a totals summary, a paged table of period
 * targets and, when editable, an automatic-divide button and per-row edit dialogs. render creates
 * one container and a self-referencing refresh runnable. Tab, page, divide and apply actions
 * change the caller-owned State or the plan JSON and then call that runnable, which clears the
 * container and rebuilds the panel from scratch. State also remembers which target is being
 * edited, in which mode and with what typed text, so a rebuild that finds no open dialog reopens
 * the editor with the same input. close dismisses an open dialog without forgetting that pending
 * edit.
 */
package id.co.cynolin.admin;

import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativePlanScheduleView {
    /**
     * Indonesian locale used for number grouping, month and weekday names and lower-casing of
     * labels.
     */
    private static final java.util.Locale ID = java.util.Locale.forLanguageTag("id-ID");

    /**
     * View state kept by the caller across rebuilds; editKey is non-empty only while an edit is
     * pending, editMode records the tab the edit started in and editValue the text typed so far.
     */
    static final class State {
        String mode = "month";
        int page;
        String editKey = "";
        String editMode = "";
        String editValue = "";
        /**
         * Editor currently shown by edit, or null; it blocks a second editor from being reopened
         * and lets close dismiss it.
         */
        android.app.AlertDialog dialog;
    }

    /**
     * Formats with id-ID grouping and exactly two decimals, e.g. 1234.5 becomes 1.234,50.
     */
    private static String amount(double value) { return String.format(ID, "%,.2f", value); }

    /**
     * Produces editable text without exponent or trailing zeros: 2.50 gives 2.5, and 100.0, which
     * stripTrailingZeros turns into 1E+2, is printed as 100.
     */
    private static String input(double value) {
        return java.math.BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    /**
     * Expects ISO yyyy-MM-dd startDate and endDate; a missing field becomes an empty string, which
     * LocalDate.parse rejects with an exception. A single-day period shows its weekday, a longer
     * one a start–end range.
     */
    private static String dates(JSONObject item) {
        var format = DateTimeFormatter.ofPattern("d MMM yyyy", ID);
        var start = LocalDate.parse(item.optString("startDate"));
        var end = LocalDate.parse(item.optString("endDate"));
        if (start.equals(end)) return start.format(DateTimeFormatter.ofPattern("EEEE, d MMM yyyy", ID));
        return start.format(format) + " – " + end.format(format);
    }

    private static TextView text(NativeFeatureUi ui, String value, boolean bold) {
        var view = new TextView(ui.host.activity());
        view.setText(value);
        view.setTextSize(14f);
        view.setTextColor(0xFFF7FBFF);
        NativeUiTheme.textFace(view, bold);
        view.setLineSpacing(ui.dp(2), 1.0f);
        return view;
    }

    /**
     * Any mode other than week or month, including day, gets the daily wording.
     */
    private static String targetLabel(String mode) {
        return "Target " + switch (mode) {
            case "week" -> "mingguan";
            case "month" -> "bulanan";
            default -> "harian";
        } + " (m)";
    }

    /**
     * Adds the container to the screen once; later refreshes only replace its children, so the
     * panel keeps its place among the other views.
     */
    static void render(NativeFeatureUi ui, JSONObject plan, State state, boolean editable) {
        var body = new LinearLayout(ui.host.activity());
        body.setOrientation(LinearLayout.VERTICAL);
        ui.add(body, 10);
        // A one-element array lets the lambda pass itself as the refresh callback, which a local
        // variable cannot do before it is assigned. Each run wraps body in a new NativeFeatureUi
        // so sections land inside the container, not the outer screen.
        Runnable[] show = new Runnable[1];
        show[0] = () -> {
            body.removeAllViews();
            renderContents(new NativeFeatureUi(ui.host, body), plan, state, editable, show[0]);
        };
        show[0].run();
    }

    /**
     * Rebuilds the whole panel from plan and state; each action below ends by calling refresh, the
     * runnable from render.
     */
    private static void renderContents(NativeFeatureUi ui, JSONObject plan, State state,
                                       boolean editable, Runnable refresh) {
        ui.section("Target pekerjaan", editable
            ? "Pilih tampilan tabel, lalu ketuk angka untuk mengatur target."
            : "Target tersimpan pada versi rencana ini.");
        var tabs = new LinearLayout(ui.host.activity());
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        tabs.setBaselineAligned(false);
        var modes = new String[]{"month", "week", "day"};
        var labels = new String[]{"Bulanan", "Mingguan", "Harian"};
        for (int i = 0; i < modes.length; i++) {
            var mode = modes[i];
            var button = NativeArt.button(ui.host.activity(), labels[i], state.mode.equals(mode), 0,
                () -> {
                    state.mode = mode;
                    // Switching tabs resets paging because the number of groups, and so of pages,
                    // differs between modes.
                    state.page = 0;
                    refresh.run();
                });
            button.setTextSize(14);
            button.setPadding(ui.dp(3), ui.dp(10), ui.dp(3), ui.dp(10));
            button.setSelected(state.mode.equals(mode));
            button.setContentDescription("Tabel target " + labels[i].toLowerCase(ID));
            var params = new LinearLayout.LayoutParams(0, -2, 1f);
            if (i > 0) params.leftMargin = ui.dp(6);
            tabs.addView(button, params);
        }
        ui.add(tabs, 12);

        JSONArray groups;
        try {
            // If the schedule cannot be grouped, only the error and, when editable, the divide
            // button are shown; the plan itself is left untouched.
            groups = NativePlanSchedule.groups(plan, state.mode);
        } catch (Exception e) {
            ui.text("Tabel belum siap: " + e.getMessage()
                + " Tanggal dan target yang sudah diisi tetap dipertahankan.")
                .setTextColor(0xFFD0DEEB);
            if (editable) divideButton(ui, plan, state, refresh);
            return;
        }
        var daily = NativePlanSchedule.days(plan);
        double assigned = 0;
        // The sum comes from the per-day list whatever tab is selected, so it is the same total in
        // every mode.
        for (int i = 0; i < daily.length(); i++) assigned += daily.optJSONObject(i).optDouble("targetM");
        var status = new StringBuilder("Jumlah target: ").append(amount(assigned)).append(" m");
        try {
            double total = NativePlanning.number(plan, "endM", false) -
                NativePlanning.number(plan, "startM", false);
            // Compares in hundredths to avoid floating-point noise: total 1200 and assigned 1150.5
            // give 120000 - 115050 = 4950, reported as 49,50 m not yet divided; a negative
            // difference is reported as an excess.
            long difference = Math.round(total * 100) - Math.round(assigned * 100);
            status.append("\nPanjang pekerjaan: ").append(amount(total)).append(" m\n")
                .append(difference == 0 ? "Target sudah sesuai."
                    : (difference > 0 ? "Belum dibagi: " + amount(difference / 100.0)
                        : "Melebihi panjang pekerjaan: " + amount(-difference / 100.0)) + " m");
        } catch (Exception e) {
            // If either bound cannot be read, the status keeps the assigned sum and asks for both
            // bounds instead.
            status.append("\nLengkapi batas awal dan akhir pekerjaan.");
        }
        var total = ui.text(status.toString());
        total.setTextSize(14f);
        // A polite live region makes accessibility services announce the new totals after each
        // rebuild.
        total.setAccessibilityLiveRegion(android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE);

        if (editable) ui.note("Target bulan/minggu dibagi rata ke tanggal di dalamnya. Isi 0 pada hari libur, lalu sesuaikan hari lain sampai jumlah target cocok.");
        else if (!plan.has("dailyTargets")) ui.note("Rencana lama memakai target mingguan. Tampilan harian membaginya rata untuk membantu membaca jadwal; acuan lama tetap dipakai.");
        if (state.mode.equals("week")) ui.text("Minggu dihitung per 7 hari sejak tanggal mulai rencana.").setTextSize(14f);

        // Days page by seven rows, weeks and months by six.
        int pageSize = state.mode.equals("day") ? 7 : 6;
        // Ceiling division with a minimum of one: 13 groups at six per page give (13 + 5) / 6 = 3
        // pages, and zero groups still give one empty page.
        int pages = Math.max(1, (groups.length() + pageSize - 1) / pageSize);
        // Keeps a stale page valid after a mode switch or a shrinking schedule, e.g. page 4 with 3
        // pages becomes 2.
        state.page = Math.max(0, Math.min(state.page, pages - 1));
        // Large font scale or a narrow screen stacks each row vertically so label and value get
        // the full width.
        boolean compact = ui.host.activity().getResources().getConfiguration().fontScale > 1.3f
            || ui.host.activity().getResources().getConfiguration().screenWidthDp < 340;

        var table = new LinearLayout(ui.host.activity());
        table.setOrientation(LinearLayout.VERTICAL);
        table.setPadding(ui.dp(12), ui.dp(12), ui.dp(12), ui.dp(12));
        NativeUiTheme.styleCard(table);
        var head = new LinearLayout(ui.host.activity());
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.addView(text(ui, "Periode", true), new LinearLayout.LayoutParams(0, -2, 1f));
        var targetHead = text(ui, "Target (m)", true);
        targetHead.setGravity(Gravity.END);
        head.addView(targetHead, new LinearLayout.LayoutParams(0, -2, 1f));
        table.addView(head);

        int first = state.page * pageSize;
        // The last page may be short: page 2 of 13 groups at six per page gives first 12 and last
        // 13, one row.
        int last = Math.min(first + pageSize, groups.length());
        for (int index = first; index < last; index++) {
            var target = groups.optJSONObject(index);
            var row = new LinearLayout(ui.host.activity());
            row.setOrientation(compact ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBaselineAligned(false);
            row.setPadding(0, ui.dp(8), 0, ui.dp(8));
            // Daily rows drop the group label and show only the date.
            var label = text(ui, (state.mode.equals("day") ? "" : target.optString("label") + "\n")
                + dates(target), false);
            row.addView(label, compact ? new LinearLayout.LayoutParams(-1, -2)
                : new LinearLayout.LayoutParams(0, -2, 1f));
            var targetLabel = targetLabel(state.mode);
            if (editable) {
                // Tapping the amount opens the editor for this group, using the group object from
                // this rebuild.
                var button = NativeArt.button(ui.host.activity(), amount(target.optDouble("targetM")), false, 0,
                    () -> edit(ui, plan, state, target, refresh));
                button.setTextSize(14);
                button.setContentDescription("Ubah " + targetLabel + " untuk " + dates(target));
                row.addView(NativeFieldHelp.inside(ui.host.activity(), button, targetLabel,
                        NativeFieldHelp.Need.REQUIRED),
                    compact ? new LinearLayout.LayoutParams(-1, -2)
                        : new LinearLayout.LayoutParams(0, -2, 1.08f));
            } else {
                var value = text(ui, amount(target.optDouble("targetM")), true);
                value.setGravity(Gravity.END);
                row.addView(value, compact ? new LinearLayout.LayoutParams(-1, -2)
                    : new LinearLayout.LayoutParams(0, -2, 1f));
            }
            table.addView(row, new LinearLayout.LayoutParams(-1, -2));
            var rule = new android.view.View(ui.host.activity());
            rule.setBackgroundColor(0x50FFFFFF);
            table.addView(rule, new LinearLayout.LayoutParams(-1, ui.dp(1)));
        }
        ui.add(table, 12);

        // Paging controls appear only when rows exceed one page; each button is disabled at its
        // end so page stays within range.
        if (pages > 1) {
            ui.text("Baris " + (first + 1) + "–" + last + " dari " + groups.length()).setTextSize(14f);
            var controls = new LinearLayout(ui.host.activity());
            var previous = NativeArt.button(ui.host.activity(), "Sebelumnya", false, 0, () -> {
                state.page--;
                refresh.run();
            });
            previous.setEnabled(state.page > 0);
            var next = NativeArt.button(ui.host.activity(), "Berikutnya", false, 0, () -> {
                state.page++;
                refresh.run();
            });
            next.setEnabled(state.page + 1 < pages);
            controls.addView(previous, new LinearLayout.LayoutParams(0, -2, 1f));
            var nextParams = new LinearLayout.LayoutParams(0, -2, 1f);
            nextParams.leftMargin = ui.dp(8);
            controls.addView(next, nextParams);
            ui.add(controls, 8);
        }
        if (editable) divideButton(ui, plan, state, refresh);
        // Reopens an edit that outlived its dialog, e.g. after close dismissed it. The group is
        // looked up by key in the mode the edit began in, not the current tab.
        if (editable && !state.editKey.isEmpty() && state.dialog == null) {
            var current = NativePlanSchedule.groups(plan, state.editMode);
            for (int i = 0; i < current.length(); i++) {
                if (current.optJSONObject(i).optString("key").equals(state.editKey)) {
                    var target = current.optJSONObject(i);
                    // Posted so the dialog opens after this rebuild; the checks skip it if the
                    // panel is detached, the activity is ending, another dialog is open or the
                    // edit was cleared meanwhile.
                    ui.body.post(() -> {
                        if (ui.body.isAttachedToWindow()
                            && !ui.host.activity().isFinishing()
                            && !ui.host.activity().isDestroyed()
                            && state.dialog == null
                            && !state.editKey.isEmpty()) {
                            edit(ui, plan, state, target, refresh);
                        }
                    });
                    break;
                }
            }
        }
    }

    private static void divideButton(NativeFeatureUi ui, JSONObject plan, State state, Runnable refresh) {
        // Requires a positive work length, spreads it over the schedule via distribute and returns
        // to the first page; any failure, including the length check, is shown as a host message.
        Runnable divide = () -> {
            try {
                double total = NativePlanning.number(plan, "endM", false) -
                    NativePlanning.number(plan, "startM", false);
                if (total <= 0) throw new IllegalArgumentException("Isi batas awal dan akhir pekerjaan terlebih dahulu.");
                NativePlanSchedule.distribute(plan, total);
                state.page = 0;
                refresh.run();
            } catch (Exception e) {
                ui.host.message(e.getMessage());
            }
        };
        ui.helpButton("Bagi target otomatis", false, () -> {
            // Confirmation is asked only when daily or non-empty weekly targets already exist,
            // because dividing overwrites them all.
            if (plan.has("dailyTargets") ||
                (plan.optJSONArray("weekly") != null && plan.optJSONArray("weekly").length() > 0)) {
                new android.app.AlertDialog.Builder(ui.host.activity())
                    .setTitle("Bagi ulang seluruh target?")
                    .setMessage("Semua target, termasuk hari bernilai 0, akan dibagi rata lagi. Catatan tersimpan berubah setelah Anda menekan Simpan.")
                    .setPositiveButton("Bagi ulang", (dialog, ignored) -> divide.run())
                    .setNegativeButton("Kembali", null).show();
            } else divide.run();
        },
            "Pembagian target otomatis", NativeFieldHelp.Need.CONDITIONAL);
    }

    private static void edit(NativeFeatureUi ui, JSONObject plan, State state, JSONObject target, Runnable refresh) {
        // A repeat call for the same key while an edit is pending keeps its original mode and the
        // text typed so far; otherwise the edit starts from the current tab and the stored target.
        var repeat = state.editKey.equals(target.optString("key")) && !state.editMode.isEmpty();
        var mode = repeat ? state.editMode : state.mode;
        state.editKey = target.optString("key");
        state.editMode = mode;
        if (!repeat) state.editValue = input(target.optDouble("targetM"));
        var form = new LinearLayout(ui.host.activity());
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(8));
        form.addView(text(ui, dates(target) + "\n"
            + (mode.equals("day") ? "Isi target tanggal ini. Gunakan 0 bila tidak ada pekerjaan."
                : "Target ini akan dibagi rata ke semua tanggal dalam periode ini, termasuk hari yang sebelumnya bernilai 0. Sesuaikan hari libur melalui tabel Harian."),
            false));
        var field = new EditText(ui.host.activity());
        NativeUiTheme.styleInput(field);
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        field.setSingleLine(true);
        field.setText(state.editValue);
        // Pre-selecting lets the first keystroke replace the old value.
        field.selectAll();
        var targetLabel = targetLabel(mode);
        field.setContentDescription(targetLabel);
        form.addView(NativeFieldHelp.wrap(ui.host.activity(), targetLabel,
            NativeFieldHelp.Need.REQUIRED, field));
        // Mirrors each change into state so a reopened dialog restores unsaved input.
        field.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                state.editValue = value.toString();
            }
            @Override public void afterTextChanged(android.text.Editable value) {}
        });

        var dialog = new android.app.AlertDialog.Builder(ui.host.activity())
            .setTitle("Ubah " + targetLabel.toLowerCase(ID))
            .setView(form)
            .setPositiveButton("Terapkan", null)
            .setNegativeButton("Kembali", (ignored, which) -> clearEdit(state))
            .create();
        state.dialog = dialog;
        // Back press or outside touch abandons the edit; a plain dismiss does not, so close leaves
        // the edit pending for a later reopen.
        dialog.setOnCancelListener(ignored -> clearEdit(state));
        dialog.setOnDismissListener(ignored -> {
            // Compares with this dialog so a late dismiss does not clear the reference to a newer
            // editor.
            if (state.dialog == dialog) state.dialog = null;
        });
        dialog.setOnShowListener(ignored -> {
            var positive = dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
            positive.setOnClickListener(view -> {
                try {
                    // setTarget validates and stores the text; on failure the error shows on the
                    // field and nothing is cleared. Clearing the edit before refresh stops the
                    // rebuild from reopening this editor.
                    NativePlanSchedule.setTarget(plan, mode, target.optString("key"), field.getText().toString());
                    clearEdit(state);
                    dialog.dismiss();
                    refresh.run();
                } catch (Exception e) {
                    field.setError(e.getMessage());
                    field.requestFocus();
                }
            });
            field.requestFocus();
        });
        dialog.show();
    }

    private static void clearEdit(State state) {
        state.editKey = "";
        state.editMode = "";
        state.editValue = "";
    }

    /**
     * Drops the reference before dismissing but keeps the edit fields, so the next render reopens
     * the editor through the pending editKey.
     */
    static void close(State state) {
        if (state.dialog != null) {
            var dialog = state.dialog;
            state.dialog = null;
            dialog.dismiss();
        }
    }
}
