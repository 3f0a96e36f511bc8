/*
 * Builds a progress card for one work plan and one selected date, inside a feature screen. The
 * card has a heading with help, a plan summary, a date button and a body. The body is cleared and
 * rebuilt by populate whenever the date changes. populate loads a progress snapshot for that day
 * from NativeProgressData and shows four metrics, a map preview with a progress overlay and a
 * larger dialog version, a legend, an S-curve drawn by the inner Curve view, and the last seven
 * ledger rows. The selected date sits in a one-element array that the date picker callback writes
 * and the refresh runnable reads. Every deferred action first checks current() against the store,
 * account and site captured when the card was built, and does nothing if any of them has changed.
 */
package id.co.cynolin.admin;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers; the private constructor stops instances.
 */
final class NativeProgressOverviewView {
    /**
     * The four series colors are shared by the metric cells, the legend, the highlighted table row
     * and the curve. The legend pairs BLUE with the plan, GREEN with earlier coverage, TEAL with
     * the selected day and AMBER with unrecorded length.
     */
    private static final int GREEN = -10427723;
    private static final int TEAL = -11017006;
    private static final int AMBER = -16017;
    private static final int BLUE = -7419137;
    /**
     * The Indonesian locale gives both the month names in the date labels and the grouping and
     * decimal separators in formatNumber.
     */
    private static final Locale ID = Locale.forLanguageTag("id-ID");
    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("d MMM yyyy", ID);
    /**
     * The short form without a year labels ledger rows and the two ends of the curve's date axis.
     */
    private static final DateTimeFormatter DAY =
            DateTimeFormatter.ofPattern("d MMM", ID);

    private NativeProgressOverviewView() {}

    /**
     * The store, account id and site are read once here, and every later callback compares against
     * these values. A picker or refresh that fires after an account or site switch therefore
     * returns without touching the new context.
     */
    static void render(NativeFeatureUi ui, JSONObject plan) {
        NativeFeatureHost host = ui.host;
        NativeStore store = host.store();
        String accountId = host.accountId();
        String site = host.site();
        LinearLayout card = new LinearLayout(host.activity());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(ui.dp(14), ui.dp(14), ui.dp(14), ui.dp(14));
        NativeUiTheme.styleCard(card);
        ui.add(card, 14);
        // Wrapping the card in its own NativeFeatureUi makes the helper calls below append into
        // the card instead of the outer container.
        NativeFeatureUi cardUi = new NativeFeatureUi(host, card);
        LinearLayout heading = new LinearLayout(host.activity());
        heading.setGravity(Gravity.CENTER_VERTICAL);
        heading.addView(text(
                host.activity(),
                "Peta & progres pekerjaan",
                18,
                -525313,
                true
        ), new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1
        ));
        Button help = NativeArt.button(
                host.activity(),
                "?",
                false,
                0,
                () -> NativeHelp.showText(
                        host.activity(),
                        "Peta & progres pekerjaan",
                        "Garis biru mengikuti ruas rencana. Hijau adalah cakupan sampai hari sebelumnya, toska adalah tambahan cakupan pada tanggal pilihan, dan jingga adalah bagian yang belum tercatat.\n\nBagian yang tumpang tindih dihitung sekali. Jika masih ada celah, penanda batas berurutan berhenti sebelum celah itu; jumlah meter bukan otomatis posisi STA.\n\nTanggal hanya mengubah tampilan. Catatan asli dan data rencana tetap disimpan.",
                        card
                )
        );
        help.setPadding(0, 0, 0, 0);
        help.setContentDescription("Bantuan peta dan progres pekerjaan");
        heading.addView(
                help,
                new LinearLayout.LayoutParams(cardUi.dp(44), cardUi.dp(44))
        );
        cardUi.add(heading, 0);
        // For example, lengthM 1250.0 becomes "1.250", because formatNumber removes only a
        // trailing ",00". A value of 1250.5 stays "1.250,50".
        cardUi.note(plan.optString("workType", "Rencana pekerjaan")
                + " · v" + plan.optInt("version")
                + " · rencana " + formatNumber(plan.optDouble("lengthM")) + " m");
        // The array lets both lambdas share and reassign the selected day. It holds the ISO form
        // of the date, because LocalDate.parse reads it back and LocalDate.toString writes it.
        String[] selectedDate = {NativeRules.today()};
        // The array lets the picker callback reach the date button, which is created in the same
        // call that defines that callback.
        final Button[] dateHelp = new Button[1];
        LinearLayout body = new LinearLayout(host.activity());
        body.setOrientation(LinearLayout.VERTICAL);
        // Rebuilds the details for the selected date while keeping the scroll position.
        Runnable refresh = () -> {
            // A stale card is never rebuilt after the host has moved to another store, account or
            // site.
            if (!current(host, store, accountId, site)) return;
            // The nearest ScrollView ancestor is looked up at run time. When there is none, the
            // position is simply not restored.
            final ScrollView scroll = scrollParent(card);
            int oldY = scroll == null ? 0 : scroll.getScrollY();
            // The old content must be cleared first, or each date change would stack a second copy
            // of every section.
            body.removeAllViews();
            // Any exception from populate becomes a note with its message, or a fallback text when
            // there is none. Views that populate added before the failure stay in place above that
            // note.
            try {
                populate(new NativeFeatureUi(host, body), plan, selectedDate[0]);
            } catch (Exception e) {
                new NativeFeatureUi(host, body).note(
                        e.getMessage() == null
                                ? "Rincian progres belum dapat dibuka."
                                : e.getMessage()
                );
            }
            // The restore is posted so it runs after the rebuilt body is in place. Scrolling
            // immediately would act on the emptied layout.
            if (scroll != null) scroll.post(() -> scroll.scrollTo(0, oldY));
        };
        dateHelp[0] = cardUi.helpButton(
                "Tanggal tampilan: " + DATE.format(java.time.LocalDate.parse(selectedDate[0])),
                false,
                () -> {
                    if (!current(host, store, accountId, site)) return;
                    // The picker opens on the date currently shown.
                    java.time.LocalDate initial = java.time.LocalDate.parse(selectedDate[0]);
                    DatePickerDialog picker = new DatePickerDialog(
                            host.activity(),
                            (view, year, month, day) -> {
                                if (!current(host, store, accountId, site)) return;
                                // DatePicker reports months from zero, so one is added; month 0
                                // with day 5 becomes January 5.
                                selectedDate[0] = java.time.LocalDate.of(year, month + 1, day)
                                        .toString();
                                // The label is updated before the refresh, so it matches the date
                                // the body is rebuilt for.
                                dateHelp[0].setText("Tanggal tampilan: "
                                        + DATE.format(java.time.LocalDate.parse(selectedDate[0])));
                                refresh.run();
                            },
                            initial.getYear(),
                            initial.getMonthValue() - 1,
                            initial.getDayOfMonth()
                    );
                    // The limit is the last second of today in the system time zone, as epoch
                    // milliseconds. Today stays selectable and later days do not.
                    picker.getDatePicker().setMaxDate(
                            java.time.LocalDate.parse(NativeRules.today())
                                    .atTime(23, 59, 59)
                                    .atZone(java.time.ZoneId.systemDefault())
                                    .toInstant().toEpochMilli()
                    );
                    picker.show();
                },
                "Tanggal tampilan progres",
                NativeFieldHelp.Need.REQUIRED
        );
        cardUi.add(body, 2);
        // The first refresh fills the body for today once the body has been attached to the card.
        refresh.run();
    }

    /**
     * Walks up through the parents and returns the first ScrollView. It returns null when the view
     * is detached or has no scrolling ancestor.
     */
    private static ScrollView scrollParent(View view) {
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent instanceof ScrollView) return (ScrollView) parent;
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * True only when the host still has the very same store instance (compared by reference), the
     * same account and site, the account is still the active one in storage, and the activity is
     * not finishing.
     */
    private static boolean current(
            NativeFeatureHost host,
            NativeStore store,
            String accountId,
            String site
    ) {
        return host.store() == store
                && host.accountId().equals(accountId)
                && host.site().equals(site)
                && accountId.equals(NativeAccountStorage.activeAccountId(store.context()))
                && !host.activity().isFinishing();
    }

    /**
     * Sections are added in order: metrics, then the map block, legend, S-curve, ledger table,
     * disclaimer and warnings. Map failures are caught locally and shown as a note. Exceptions
     * from NativeProgressData.local and the later sections propagate to the refresh runnable.
     */
    private static void populate(NativeFeatureUi ui, JSONObject plan, String day)
            throws Exception {
        JSONObject progress = NativeProgressData.local(ui.host.store(), ui.host.site(), plan, day);
        metrics(ui, progress);
        try {
            // verifiedMap and mapView may throw. The catch below then replaces the map and the
            // dialog button with a message.
            JSONObject reference = NativePlanSummaryView.verifiedMap(ui.host, plan);
            mapView(ui, reference, plan, progress, 290, false);
            // The three-way choice depends on the snapshot: with gaps, the note names the end of
            // the contiguous run; with evidence and no gaps, the cumulative boundary; otherwise it
            // says only the plan line exists. For example, contiguousEndM 1250 shows "STA 1+250",
            // and a missing value shows "belum diketahui".
            ui.note(progress.optBoolean("hasGaps")
                    ? "Masih ada celah cakupan. Batas berurutan: STA "
                    + station(progress.optDouble("contiguousEndM")) + "."
                    : progress.optBoolean("hasEvidence")
                    ? "Batas kumulatif: STA " + station(progress.optDouble("contiguousEndM")) + "."
                    : "Garis rencana tersedia. Progres muncul setelah bukti fisik disimpan.");
            // The account and site are captured now so a later switch blocks the dialog.
            NativeStore selectedStore = ui.host.store();
            String selectedAccount = ui.host.accountId();
            String selectedSite = ui.host.site();
            // The dialog reuses this snapshot, so it always shows the date the body was built for.
            // Errors from it are reported through host.message instead of breaking the card.
            Runnable openDialog = () -> {
                if (!current(ui.host, selectedStore, selectedAccount, selectedSite)) return;
                try {
                    mapDialog(ui.host, plan, progress);
                } catch (Exception e) {
                    ui.host.message(e.getMessage());
                }
            };
            ui.button("Perbesar peta & progres", false, openDialog);
        } catch (Exception e) {
            ui.note(e.getMessage() == null
                    ? "GeoPDF sumber belum tersedia. Impor sumber rencana yang sama untuk melihat peta."
                    : e.getMessage());
        }

        LinearLayout legend = new LinearLayout(ui.host.activity());
        legend.setOrientation(LinearLayout.VERTICAL);
        // Builds a two-by-two legend. Row 0 holds plan and earlier coverage, row 1 holds the
        // selected day and unrecorded length, and each label takes equal width.
        for (int o = 0; o < 2; o++) {
            LinearLayout row = new LinearLayout(ui.host.activity());
            String[] labels = o == 0
                    ? new String[]{"Rencana", "Selesai sebelumnya"}
                    : new String[]{"Tambahan hari ini", "Belum tercatat"};
            int[] colors = o == 0 ? new int[]{BLUE, GREEN} : new int[]{TEAL, AMBER};
            for (int u = 0; u < 2; u++) {
                row.addView(
                        text(ui.host.activity(), labels[u], 12, colors[u], true),
                        new LinearLayout.LayoutParams(
                                0,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                1
                        )
                );
            }
            legend.addView(row);
        }
        ui.add(legend, 8);

        ui.section("Kurva S", "Target dan cakupan progres sampai tanggal pilihan.");
        // The curve gets a fixed height of 235 dp at full width; the layout params are set on the
        // view that ui.add returns.
        ui.add(new Curve(ui.host.activity(), progress),
                6)
                .setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ui.dp(235)));
        ui.note("Biru: rencana · Hijau: progres tercatat");

        JSONArray ledger = progress.optJSONArray("ledger");
        ui.section(
                "Jejak progres harian",
                "Tambahan berarti cakupan baru; pekerjaan berulang pada ruas yang sama tidak dihitung dua kali."
        );
        tableRow(ui, new String[]{"Tanggal", "Hari ini", "Kumulatif", "%"}, true, false);
        // Only the last seven ledger entries are listed.
        int start = Math.max(0, ledger == null ? 0 : ledger.length() - 7);
        for (int i = start; ledger != null && i < ledger.length(); i++) {
            JSONObject row = ledger.optJSONObject(i);
            // A row is highlighted when its date string equals the selected day exactly.
            tableRow(ui, new String[]{
                DAY.format(java.time.LocalDate.parse(row.optString("date"))),
                amount(row, "dayM", " m"),
                amount(row, "actualM", " m"),
                amount(row, "actualPercent", "%")
            }, false, row.optString("date").equals(day));
        }
        ui.note("Catatan tersimpan belum berarti hasil pekerjaan telah diterima atau disetujui.");
        JSONArray warnings = progress.optJSONArray("warnings");
        // Each warning from the snapshot is shown as its own note, in array order.
        for (int i = 0; warnings != null && i < warnings.length(); i++) {
            ui.note(warnings.optString(i));
        }
    }

    /**
     * Lays the four values out as two rows of two cells, with index = row * 2 + column. For
     * example, row 1, column 0 gives index 2, the unrecorded length in AMBER. Only the right-hand
     * cells get left padding, so the left column lines up with the card edge.
     */
    private static void metrics(NativeFeatureUi ui, JSONObject progress) {
        String[] titles = {
            "Kumulatif tercatat",
            "Dikerjakan hari ini",
            "Belum tercatat",
            "Realisasi"
        };
        String[] values = {
            amount(progress, "actualM", " m"),
            amount(progress, "todayM", " m"),
            amount(progress, "remainingM", " m"),
            amount(progress, "actualPercent", "%")
        };
        int[] colors = {GREEN, TEAL, AMBER, BLUE};
        for (int row = 0; row < 2; row++) {
            LinearLayout line = new LinearLayout(ui.host.activity());
            for (int column = 0; column < 2; column++) {
                int index = row * 2 + column;
                LinearLayout cell = new LinearLayout(ui.host.activity());
                cell.setOrientation(LinearLayout.VERTICAL);
                cell.setPadding(
                        ui.dp(column == 0 ? 0 : 12),
                        ui.dp(8),
                        0,
                        ui.dp(3)
                );
                cell.addView(text(
                        ui.host.activity(),
                        titles[index],
                        12,
                        -3088661,
                        false
                ));
                cell.addView(text(
                        ui.host.activity(),
                        values[index],
                        18,
                        colors[index],
                        true
                ));
                line.addView(
                        cell,
                        new LinearLayout.LayoutParams(
                                0,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                1
                        )
                );
            }
            ui.add(line, 0);
        }
    }

    /**
     * Loads the verified map reference again and builds a 390 dp interactive map in a scrolling
     * dialog. Two buttons call zoomBy with 1.5 and its inverse, and a third refits the view to the
     * plan path with a margin of 44. Exceptions thrown here reach the caller in populate, which
     * shows them through host.message.
     */
    private static void mapDialog(
            NativeFeatureHost host,
            JSONObject plan,
            JSONObject progress
    ) throws Exception {
        JSONObject reference = NativePlanSummaryView.verifiedMap(host, plan);
        LinearLayout content = new LinearLayout(host.activity());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(NativeUiTheme.dp(host.activity(), 12), 0,
                NativeUiTheme.dp(host.activity(), 12), 0);
        NativeFeatureUi dialogUi = new NativeFeatureUi(host, content);
        dialogUi.note("Cubit atau geser untuk melihat detail. Warna dan penanda mengikuti tanggal "
                + DATE.format(java.time.LocalDate.parse(progress.optString("day"))) + ".");
        NativeMapView full = mapView(dialogUi, reference, plan, progress, 390, true);
        LinearLayout zoom = new LinearLayout(host.activity());
        zoom.addView(NativeArt.button(host.activity(), "Perkecil", false, 0,
                        () -> full.zoomBy(1 / 1.5f)),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        zoom.addView(NativeArt.button(host.activity(), "Perbesar", false, 0,
                        () -> full.zoomBy(1.5f)),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        dialogUi.add(zoom, 8);
        dialogUi.button("Fokus jalur rencana", false, () -> full.fitPoints(
                        NativePlanSummaryView.areaPdf(plan, reference.optJSONObject("source")), 44));
        ScrollView scroll = new ScrollView(host.activity());
        scroll.addView(content);
        AlertDialog dialog = new AlertDialog.Builder(host.activity())
                .setTitle("Peta & progres pekerjaan")
                .setView(scroll)
                .setPositiveButton("Tutup", null)
                .create();
        // The listener is attached to the first child of the activity's content view. When there
        // is no such child, no close hook is installed.
        View anchor = host.activity().findViewById(android.R.id.content);
        View decor = anchor == null ? null : ((android.view.ViewGroup) anchor).getChildAt(0);
        // Closes the dialog when the activity content goes away.
        View.OnAttachStateChangeListener close = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {}

            @Override
            public void onViewDetachedFromWindow(View view) {
                dialog.dismiss();
            }
        };
        if (decor != null) decor.addOnAttachStateChangeListener(close);
        // Removing the listener on dismiss stops the content view from keeping a reference to a
        // dialog that is already closed.
        dialog.setOnDismissListener(value -> {
            if (decor != null) decor.removeOnAttachStateChangeListener(close);
        });
        dialog.show();
    }

    /**
     * Decodes the thumbnail of the map reference into a new bitmap on every call, so the card and
     * the dialog never share one. Recycling it in one view cannot affect the other. If decoding
     * fails, the IllegalArgumentException carries the message that populate shows as a note. The
     * map is sized to the given height in dp after it is added.
     */
    private static NativeMapView mapView(
            NativeFeatureUi ui,
            JSONObject reference,
            JSONObject plan,
            JSONObject progress,
            int heightDp,
            boolean interactive
    ) {
        Bitmap bitmap = BitmapFactory.decodeFile(NativeMaps.thumbnail(ui.host.store().context(), reference).getAbsolutePath());
        if (bitmap == null) {
            throw new IllegalArgumentException("Pratinjau GeoPDF belum tersedia.");
        }
        JSONArray path = NativePlanSummaryView.areaPdf(plan, reference.optJSONObject("source"));
        NativeMapView map = new NativeMapView(
                ui.host.activity(),
                bitmap,
                reference.optJSONObject("source"),
                new JSONArray(),
                path,
                interactive,
                null
        ).usePdf(NativeMaps.file(ui.host.store().context(), reference)).progress(progress)
                .fitPoints(path, 44);
        // The accessible description repeats the plan type, the day and both meter totals, so the
        // map's content can be read without seeing the drawing.
        map.setContentDescription("Peta progres rencana " + plan.optString("workType")
                + ", tanggal " + progress.optString("day")
                + ". Kumulatif " + amount(progress, "actualM", " meter")
                + "; tambahan tanggal ini " + amount(progress, "todayM", " meter") + ".");
        View inserted = ui.add(map, 10);
        inserted.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ui.dp(heightDp)
        ));
        // Frees the preview bitmap once the map leaves the window.
        map.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {}

            @Override
            public void onViewDetachedFromWindow(View view) {
                // The isRecycled check makes a second detach harmless.
                if (!bitmap.isRecycled()) bitmap.recycle();
            }
        });
        return map;
    }

    /**
     * Header and current rows get the highlighted surface, and current rows use TEAL text. Every
     * row uses the same column weights (1.1, 1.2, 1.2, 0.7 for four cells), which keeps the
     * columns aligned from row to row.
     */
    private static void tableRow(
            NativeFeatureUi ui,
            String[] cells,
            boolean header,
            boolean current
    ) {
        LinearLayout row = new LinearLayout(ui.host.activity());
        row.setPadding(ui.dp(4), ui.dp(9), ui.dp(4), ui.dp(9));
        if (header || current) {
            row.setBackground(NativeUiTheme.surface(
                    ui.host.activity(),
                    -1472373636,
                    8,
                    true
            ));
        }
        for (int column = 0; column < cells.length; column++) {
            TextView cell = text(
                    ui.host.activity(),
                    cells[column],
                    header ? 12 : 13,
                    current ? TEAL : -525313,
                    header || current
            );
            cell.setPadding(ui.dp(3), 0, ui.dp(3), 0);
            row.addView(cell, new LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    column == 0 ? 1.1f : column == 3 ? 0.7f : 1.2f
            ));
        }
        ui.add(row, 2);
    }

    // Formats meters as a station label, e.g. 1250 m -> "1+250".
    private static String station(double meters) {
        // NaN, which optDouble returns for a missing field, gives "belum diketahui" instead of a
        // malformed station.
        if (!Double.isFinite(meters)) return "belum diketahui";
        // Rounding happens before the split, so 999.6 m becomes 1000 and prints "1+000". The
        // remainder is zero-padded to three digits, so 1005 prints "1+005".
        long rounded = Math.round(meters);
        return (rounded / 1000) + "+" + String.format(Locale.ROOT, "%03d", rounded % 1000);
    }

    private static String amount(JSONObject data, String field, String suffix) {
        // A missing or JSON-null field gives the no-evidence text instead of a zero. For example,
        // actualPercent 42.5 gives "42,50%".
        if (data.isNull(field) || !data.has(field)) return "Belum ada bukti";
        return formatNumber(data.optDouble(field)) + suffix;
    }

    private static String formatNumber(double value) {
        // Uses Indonesian separators with two decimals, then strips an exact ",00" at the end. So
        // 1250 gives "1.250", while 3.5 stays "3,50".
        return String.format(ID, "%,.2f", value).replaceAll(",00$", "");
    }

    private static TextView text(
            android.content.Context context,
            String value,
            float sizeSp,
            int color,
            boolean bold
    ) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        NativeUiTheme.textFace(view, bold);
        view.setLineSpacing(NativeUiTheme.dp(context, 2), 1f);
        return view;
    }

    /**
     * Draws the S-curve from the snapshot's ledger. Horizontal grid lines at 0, 25, 50, 75 and 100
     * percent come first. The planned series is drawn dashed in BLUE and the actual series in
     * TEAL, both scaled against lengthM. Dates on the horizontal axis are spread between the first
     * and the last ledger entry.
     */
    private static final class Curve extends View {
        private final JSONObject data;
        private final float density;
        private final float scaled;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        Curve(android.content.Context context, JSONObject snapshot) {
            super(context);
            data = snapshot;
            density = getResources().getDisplayMetrics().density;
            scaled = getResources().getDisplayMetrics().scaledDensity;
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            setContentDescription("Kurva target dan progres tercatat sampai "
                    + snapshot.optString("day"));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            JSONArray ledger = data.optJSONArray("ledger");
            if (ledger == null || ledger.length() == 0) return;
            // The insets are in dp. The 43 dp on the left leaves room for the percent labels, and
            // the 30 dp at the bottom leaves room for the date labels.
            RectF chart = new RectF(
                    43 * density,
                    13 * density,
                    getWidth() - 14 * density,
                    getHeight() - 30 * density
            );
            // Views too small for a readable chart draw nothing.
            if (chart.width() < 20 || chart.height() < 20) return;
            paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            paint.setTextSize(11 * scaled);
            paint.setStrokeWidth(1 * density);
            for (int percent = 0; percent <= 100; percent += 25) {
                float y = chart.bottom - percent / 100f * chart.height();
                paint.setColor(863409845);
                canvas.drawLine(chart.left, y, chart.right, y, paint);
                paint.setColor(-3088661);
                paint.setTextAlign(Paint.Align.RIGHT);
                // Subtracting half of ascent plus descent centres each label vertically on its
                // grid line.
                canvas.drawText(
                        percent + "%",
                        chart.left - 6 * density,
                        y - (paint.ascent() + paint.descent()) / 2,
                        paint
                );
            }
            paint.setTextAlign(Paint.Align.LEFT);
            // The axis runs from the date of the first ledger entry to the date of the last one,
            // in epoch days.
            long first = java.time.LocalDate.parse(
                    ledger.optJSONObject(0).optString("date")
            ).toEpochDay();
            long last = java.time.LocalDate.parse(
                    ledger.optJSONObject(ledger.length() - 1).optString("date")
            ).toEpochDay();
            double plannedTotal = data.optDouble("lengthM");
            // Without a positive, finite planned length, only the grid is drawn. Values could not
            // be turned into fractions of the total.
            if (!Double.isFinite(plannedTotal) || plannedTotal <= 0) return;
            series(canvas, ledger, "plannedM", BLUE, true, first, last, plannedTotal, chart);
            series(canvas, ledger, "actualM", TEAL, false, first, last, plannedTotal, chart);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(-3088661);
            paint.setTextSize(11 * scaled);
            // The start date is left-aligned under the chart's left edge and the end date
            // right-aligned under its right edge.
            String start = DAY.format(java.time.LocalDate.ofEpochDay(first));
            canvas.drawText(start, chart.left, chart.bottom + 22 * density, paint);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(
                    DAY.format(java.time.LocalDate.ofEpochDay(last)),
                    chart.right,
                    chart.bottom + 22 * density,
                    paint
            );
            paint.setTextAlign(Paint.Align.LEFT);
        }

        /**
         * Builds one polyline from the ledger. An entry with a missing, null or non-finite value
         * breaks the line, and the next valid entry starts a new segment with moveTo. A dot marks
         * the last valid point.
         */
        private void series(
                Canvas canvas,
                JSONArray ledger,
                String field,
                int color,
                boolean dashed,
                long first,
                long last,
                double plannedTotal,
                RectF chart
        ) {
            Path path = new Path();
            boolean drawing = false;
            int count = 0;
            float lastX = 0;
            float lastY = 0;
            for (int i = 0; i < ledger.length(); i++) {
                JSONObject point = ledger.optJSONObject(i);
                if (point.isNull(field) || !point.has(field)) {
                    drawing = false;
                    continue;
                }
                double value = point.optDouble(field, Double.NaN);
                if (!Double.isFinite(value)) {
                    drawing = false;
                    continue;
                }
                long day = java.time.LocalDate.parse(point.optString("date")).toEpochDay();
                // When all entries share one date, every point goes to the horizontal centre
                // instead of dividing by zero.
                float x = last == first
                        ? chart.centerX()
                        : chart.left + (day - first) / (float) (last - first) * chart.width();
                // The value is taken as a fraction of the planned total and clamped to between 0
                // and 1. For example, 500 m of a 1250 m plan sits 40 percent up the chart, and
                // 1500 m is capped at the top.
                float y = chart.bottom - (float) Math.max(
                        0,
                        Math.min(1, value / plannedTotal)
                ) * chart.height();
                if (drawing) path.lineTo(x, y);
                else path.moveTo(x, y);
                drawing = true;
                lastX = x;
                lastY = y;
                count++;
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(color);
            paint.setStrokeWidth(2.5f * density);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setPathEffect(dashed
                    ? new DashPathEffect(new float[]{7 * density, 5 * density}, 0)
                    : null);
            canvas.drawPath(path, paint);
            // The dash effect is cleared after drawing, so the fill dot and any later text are
            // drawn solid.
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
            if (count > 0) canvas.drawCircle(lastX, lastY, 3.5f * density, paint);
        }
    }
}
