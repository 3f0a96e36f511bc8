/*
 * Builds a site dashboard into a vertical LinearLayout for one site and one day. The heading and
 * site selector always come first. If the host shows a server summary, only the GeoPDF map
 * follows; otherwise summaries from the planning, field, supply, overview and attendance stores
 * fill a column of cards. Each card routes taps and its spoken description through Host callbacks,
 * mostly Host.open with a route string. The wide flag is fixed at construction and chooses
 * side-by-side or stacked cards and the chart and map heights. ProgressPlot precomputes planned
 * and actual progress curves as fractions of the date range and of the total length, then draws
 * them.
 */
package id.co.cynolin.admin;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves one site. Its day is read from NativeRules.today() once, when the object is
 * created, so an instance kept across midnight keeps showing its creation day unless the host
 * supplies a summary date.
 */
final class NativeDashboard {
  /**
   * ARGB colors shared with ProgressPlot. PALE and LINE are translucent, and shape() treats PALE
   * like white (-1) by giving it the glass look.
   */
  static final int INK = 0xfff7fbff;
  static final int MUTED = 0xffd0deeb;
  static final int PALE = 0xa83d5c7c;
  static final int BLUE = 0xffb8ddff;
  static final int LINE = 0x50ffffff;
  static final int RED = 0xffffa6af;
  private final Activity activity; private final NativeStore store; private final String site, label;
  /**
   * day is later passed to LocalDate.parse, so it must be an ISO yyyy-MM-dd string. The Indonesian
   * locale drives month names and number separators.
   */
  private final String day = NativeRules.today(); private final Locale locale = Locale.forLanguageTag("id-ID");
  private final boolean wide; private final Host host;

  NativeDashboard(Activity activity, NativeStore s, String site, String label, Host host) {
    this.activity = activity; this.store = s; this.site = site; this.label = label; this.host = host;
    Configuration config = activity.getResources().getConfiguration();
    // For example, 360dp at font scale 1.0 counts as wide and gets paired cards. 411dp at font
    // scale 1.3 does not, so every card is stacked.
    wide = config.screenWidthDp >= 360 && config.fontScale <= 1.15f;
  }
  /**
   * Implementers must supply open, chooseSite, records, profile and bitmap. The defaults keep the
   * server-summary branch off, use today's date and add nothing between the selector and the
   * cards.
   */
  interface Host { void open(String route); void chooseSite(); void records(); void profile(); void bitmap(Bitmap source);
    default boolean serverSummaryVisible() { return false; } default String summaryDate() { return NativeRules.today(); }
    default void sourcePanel(LinearLayout parent) {} }
  /**
   * Rounds to whole pixels. For example, 12dp at density 2.75 gives 33px.
   */
  private int dp(float value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
  private LinearLayout col() { var v = new LinearLayout(activity); v.setOrientation(LinearLayout.VERTICAL); return v; }
  private LinearLayout row() { var v = new LinearLayout(activity); v.setGravity(Gravity.CENTER_VERTICAL); return v; }
  /**
   * Full-width, wrap-content params whose top margin, given in dp, separates each appended child
   * from the one above.
   */
  private LinearLayout.LayoutParams gap(int top) { var p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT); p.topMargin = dp(top); return p; }
  // White and pale surfaces use the glass look; any other color gets a solid surface.
  private GradientDrawable shape(int color, int radius) { return color == -1 || color == PALE
      ? NativeUiTheme.glass(activity, radius, true)
      : NativeUiTheme.surface(activity, color, radius, true); }
  /**
   * With -1 the view keeps only the styleCard look. Any other color replaces that background with
   * a ripple of corner radius 22.
   */
  private void background(View view, int color) {
    NativeUiTheme.styleCard(view);
    if (color != -1) view.setBackground(NativeUiTheme.ripple(activity, color, 22, true));
  }
  private TextView text(String value, int sp, int color, boolean accent) {
    // Text size is clamped to 14–22sp, so callers asking for 24 or 28 render at 22sp and callers
    // asking for less than 14 render at 14sp.
    var label = new TextView(activity); label.setText(value); label.setTextSize(Math.max(14, Math.min(22, sp)));
    label.setTextColor(color); label.setLineSpacing(dp(2), 1); NativeUiTheme.textFace(label, accent); return label;
  }
  /**
   * Icons are decorative and hidden from accessibility. The spoken text comes from action() labels
   * instead.
   */
  private ImageView icon(int resource, int color, int sizeDp) { var view = new ImageView(activity);
    view.setImageResource(resource); view.setColorFilter(color); view.setImportantForAccessibility(
        View.IMPORTANT_FOR_ACCESSIBILITY_NO); view.setLayoutParams(new LinearLayout.LayoutParams(dp(sizeDp), dp(sizeDp))); return view; }
  /**
   * Turns the view into one button for screen readers. The node reports the Button class, the
   * label becomes the content description, and every direct child hides itself and its
   * descendants, so only the label is read. The click listener set here replaces the one card()
   * installed.
   */
  private void action(View view, String label, Runnable run) { view.setOnClickListener(v -> run.run()); view.setFocusable(true);
    view.setContentDescription(label); view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
      @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(host, info); info.setClassName(Button.class.getName()); } });
    if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++)
      group.getChildAt(i).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS); }
  private void append(LinearLayout parent, View child, int top) { parent.addView(child, gap(top)); }

  /**
   * Builds the common card: a 12dp-padded column at least 72dp tall, with a header holding a 32dp
   * tinted icon tile, the label on the remaining width and a chevron. Callers append body rows
   * below the header.
   */
  private LinearLayout card(String label, int icon, Runnable open) {
    var card = col(); card.setPadding(dp(12), dp(12), dp(12), dp(12)); background(card, -1);
    card.setMinimumHeight(dp(72));
    var header = row(); var mark = new FrameLayout(activity); mark.setBackground(NativeUiTheme.surface(activity,
        PALE, 11, false)); mark.addView(icon(icon, BLUE, 20), new FrameLayout.LayoutParams(
        dp(20), dp(20), Gravity.CENTER)); header.addView(mark, new LinearLayout.LayoutParams(dp(32), dp(32)));
    var tag = text(label, 16, INK, true); var tagParams = new LinearLayout.LayoutParams(0, -2, 1);
    tagParams.leftMargin = dp(8); header.addView(tag, tagParams);
    header.addView(icon(R.drawable.dash_chevron_right, MUTED, 14)); card.addView(header);
    // Usually superseded by a later action() call on the same card, which also sets the
    // accessibility label.
    card.setOnClickListener(v -> open.run()); card.setFocusable(true); return card;
  }
  /**
   * When wide, both views get weight 1 and fill the row's height, with a 12dp gap between them.
   * Baseline alignment is off so weighted measuring ignores text baselines. When narrow, the views
   * are stacked with 12dp gaps.
   */
  private void pair(LinearLayout parent, View first, View second) { if (!wide) { append(parent, first, 12); append(parent, second, 12); return; }
    var split = row(); split.setGravity(Gravity.TOP); split.setBaselineAligned(false);
    var l1 = new LinearLayout.LayoutParams(0, -1, 1);
    var l2 = new LinearLayout.LayoutParams(0, -1, 1); l2.leftMargin = dp(12);
    split.addView(first, l1); split.addView(second, l2); append(parent, split, 12); }

  /**
   * Order matters: the heading, the selector and the host panel are always added. Only then does
   * the server-summary check decide whether the local cards follow.
   */
  void render(LinearLayout out) {
    var heading = row(); heading.setGravity(Gravity.BOTTOM);
    heading.addView(text("Ringkasan lokasi", 22, INK, true), new LinearLayout.LayoutParams(0, -2, 1));
    // summaryDate() must also be an ISO date, or LocalDate.parse throws and rendering stops.
    String displayDay = host.serverSummaryVisible() ? host.summaryDate() : day;
    var dateText = LocalDate.parse(displayDay).format(DateTimeFormatter.ofPattern("d MMM yyyy", locale));
    if (wide) { var chip = text(dateText, 14, MUTED, false); chip.setPadding(dp(10), dp(5), dp(10), dp(5));
      chip.setBackground(NativeUiTheme.glass(activity, 12, true)); heading.addView(chip); }
    out.addView(heading); if (!wide) append(out, text(dateText, 14, MUTED, false), 4);

    var selector = row(); selector.setMinimumHeight(dp(80)); selector.setPadding(dp(16), dp(16), dp(16), dp(16));
    NativeUiTheme.styleCard(selector);
    var locIcon = new FrameLayout(activity); locIcon.setBackground(NativeUiTheme.glass(activity, 14, true));
    locIcon.addView(icon(R.drawable.dash_map_pin, BLUE, 24), new FrameLayout.LayoutParams(
        dp(24), dp(24), Gravity.CENTER)); selector.addView(locIcon, new LinearLayout.LayoutParams(dp(44), dp(44)));
    var names = col(); names.addView(text("Lokasi kerja", 14, MUTED, false)); names.addView(text(label, 22, INK, true));
    var nameLp = new LinearLayout.LayoutParams(0, -2, 1); nameLp.leftMargin = dp(12); selector.addView(names, nameLp);
    // The whole selector row is a single button that asks the host to pick another site.
    selector.addView(icon(R.drawable.dash_chevron_down, BLUE, 20)); action(selector,
        "Lokasi kerja: " + label, host::chooseSite); append(out, selector, 16);
    // The host may insert its own views here, between the selector and the cards.
    host.sourcePanel(out);

    // In server-summary mode only the local map card is shown. The early return skips every store
    // summary below.
    if (host.serverSummaryVisible()) {
      append(out, text("GeoPDF acuan di perangkat ini", 16, INK, true), 16);
      append(out, map(), 12);
      return;
    }
    // All summaries are read for the same site and the construction-time day, so the counts on the
    // cards describe one consistent day.
    var plan = NativePlanning.summary(store, site, day); var field = NativeField.summary(store, site, day); var supply = NativeSupply.summary(store, site, day);
    var ov = NativeOverview.read(store, site, day);
    pair(out, map(), progress(plan));
    pair(out, fuel(ov), stocks(ov));

    // From here to the end of render, `activity` names this card rather than the Activity field.
    // The padding of 8dp overrides the 12dp set by card().
    var activity = card("Aktivitas lokasi", R.drawable.dash_hard_hat, () -> host.open("field:daily")); activity.setPadding(dp(8), dp(8), dp(8), dp(8));
    String detail = ov.reportedUnits.size() + " unit dilaporkan · buka laporan harian";
    append(activity, text(detail, 14, MUTED, false), 2);
    action(activity, "Aktivitas lokasi. " + detail, () -> host.open("field:daily"));
    append(out, activity, 12);
    var attendance = card("Absensi & shift", R.drawable.dash_user_round, () -> host.open("attendance:home"));
    String attendanceText;
    // Any failure while reading attendance is replaced by a prompt to open the records, so the
    // rest of the dashboard still renders.
    try {
      var summary = NativeAttendance.summary(store, site, day);
      attendanceText = summary.optInt("total") + " catatan masuk hari ini · " + summary.optInt("open")
          + " belum pulang\n" + summary.optInt("pendingOperations") + " perubahan lokasi menunggu dikirim";
    } catch (Exception ignored) {
      attendanceText = "Ringkasan absensi belum tersedia. Ketuk untuk memeriksa catatan.";
    }
    append(attendance, text(attendanceText, 14, MUTED, false), 8);
    action(attendance, "Absensi dan shift. " + attendanceText,
        () -> host.open("attendance:home"));
    append(out, attendance, 12);
    append(out, text("Semua pekerjaan", 20, INK, true), 24);
    append(out, text("Ringkasan seluruh tugas", 14, MUTED, false), 4);

    // Missing keys read as 0 through optInt and optLong, so a store that reports nothing shows
    // zero counts rather than failing.
    pair(out, metric("Retase", R.drawable.dept_logistics, plan.optLong("rit") + " rit",
        plan.optInt("retaseCount") + " laporan hari ini", "planning:list:retase"),
        metric("Pengiriman", R.drawable.dash_package, supply.optInt("inTransit") + " DO",
            supply.optInt("requestsPending") + " permintaan · " + supply.optInt("arrived")
                + " tiba belum diperiksa", "supply:home"));
    pair(out, metric("Unit kerja", R.drawable.dept_civil, ov.reportedUnits.size() + " / " + ov.units,
        "Unit dilaporkan hari ini", "list:unit"), metric("Kendala",
            R.drawable.dash_circle_alert, field.optInt("activeConstraints") + " terbuka",
            field.optInt("overdueConstraints") + " lewat target", "field:list:constraint"));
    pair(out, metric("Pemeriksaan", R.drawable.dash_clipboard_list, field.optInt("qcCount") + " mutu",
        field.optInt("opnameCount") + " opname hari ini", "field:home"),
        metric("Perawatan", R.drawable.dash_wrench, ov.openMaintenance + " terbuka",
            field.optInt("serviceDueCount") + " unit jatuh tempo servis", "list:maintenance"));

    var jobs = card("Penugasan & pekerjaan", R.drawable.dash_hard_hat, () -> host.open("planning:daily"));
    append(jobs, text(plan.optInt("taskCount") + " penugasan · " + field.optInt("supportingJobCount")
        + " pekerjaan pendukung tercatat", 14, MUTED, false), 10);
    action(jobs, "Pekerjaan hari ini. " + plan.optInt("taskCount") + " penugasan. "
        + field.optInt("supportingJobCount") + " pekerjaan pendukung tercatat", () -> host.open("planning:daily"));
    append(out, jobs, 12);

    append(out, materials(), 12);

    var notes = card("Catatan lokasi", R.drawable.dash_clipboard_list, host::records);
    append(notes, text(ov.notes + " catatan pekerjaan · " + ov.constraints + " kendala tercatat", 14, MUTED, false), 10);
    action(notes, "Catatan lokasi. " + ov.notes + " catatan pekerjaan. " + ov.constraints
            + " kendala tercatat", host::records);
    append(out, notes, 12);

    // Counts every plan in the list fetched with an empty filter for which NativePlanning.working
    // returns a non-null result.
    var workingPlans = NativePlanning.list(store, site, "");
    int workingPlanCount = 0;
    for (int index = 0; index < workingPlans.length(); index++)
      if (NativePlanning.working(store, site, workingPlans.optJSONObject(index).optString("id")) != null)
        workingPlanCount++;
    // Adds up every kind of unfinished work. For example, 2 working plans, 1 overview draft, 0
    // pending, 3 planning drafts, 1 field draft, 0 supply drafts and 2 working copies give 9.
    int drafts = workingPlanCount + ov.drafts + ov.pending + plan.optInt("draftCount")
        + field.optInt("draftCount") + supply.optInt("drafts") + supply.optInt("workingCopies");
    var review = card("Periksa laporan harian", R.drawable.dash_clipboard_check, () -> host.open("field:daily"));
    append(review, text(drafts + " catatan atau perubahan belum selesai · "
        + supply.optInt("countsPending") + " hasil hitung gudang perlu keputusan", 14, MUTED, false), 10);
    action(review, "Periksa laporan harian. " + drafts + " catatan atau perubahan belum selesai. "
        + supply.optInt("countsPending") + " hasil hitung gudang perlu keputusan",
        () -> host.open("field:daily"));
    append(out, review, 12);
    append(out, text("Data tersimpan di perangkat ini · belum dikirim", 14, MUTED, false), 20);
  }

  /**
   * Picks the map to preview, builds the card, and falls back to an empty state when there is no
   * map or the thumbnail cannot be shown.
   */
  private LinearLayout map() {
    // The saved choice lives in this Activity's private preferences under "map:" plus the site id.
    // The loop keeps the last map whose id matches.
    var maps = NativeMaps.list(store, site); var pref = activity.getPreferences(Activity.MODE_PRIVATE);
    JSONObject chosen = null; String savedId = pref.getString("map:" + site, "");
    for (int i = 0; i < maps.length(); i++) if (maps.optJSONObject(i).optString("id").equals(savedId)) chosen = maps.optJSONObject(i);
    // With no saved match the first map is used. With no maps, optJSONObject(0) yields null and
    // the card shows the empty state.
    if (chosen == null) chosen = maps.optJSONObject(0);
    // An effectively final copy so the lambda can capture the chosen map.
    JSONObject mapFile = chosen;
    Runnable open = () -> host.open(mapFile == null ? "maps" : "map:" + mapFile.optString("id"));
    var card = card("Peta GeoPDF", R.drawable.dash_map, open); card.setMinimumHeight(dp(244));
    if (chosen != null) try {
      // A null decode result is turned into an exception so an unreadable thumbnail takes the same
      // fallback path as any other failure.
      var original = BitmapFactory.decodeFile(NativeMaps.thumbnail(activity, chosen).getAbsolutePath());
      // The decoded bitmap is handed to the host before the preview view is built from it.
      if (original == null) throw new IllegalStateException(); host.bitmap(original);
      var routes = NativeRouteEdits.visibleRoutes(store, chosen.optString("id"));
      var preview = new NativeMapView(activity, original, chosen.optJSONObject("source"),
          routes, new JSONArray(), false, null);
      // The preview is 156dp tall when wide and 230dp when narrow, matching the taller stacked
      // layout.
      var params = gap(12); params.height = dp(wide ? 156 : 230); card.addView(preview, params);
      append(card, text(routes.length() + " jalur tersimpan", 14, BLUE, true), 10);
      action(card, "Buka peta " + chosen.optJSONObject("source").optString("fileName")
          + ". " + routes.length() + " jalur tersimpan", open);
    } catch (Exception ignored) {
      empty(card, R.drawable.dash_map, "Peta belum terbuka", "Ketuk untuk periksa", open);
      action(card, "Peta belum dapat ditampilkan. Buka daftar peta untuk memeriksa GeoPDF",
          () -> host.open("maps"));
    }
    else { empty(card, R.drawable.dash_map, "Belum ada peta", "Tambahkan GeoPDF", open);
    action(card, "Peta pekerjaan. Belum ada peta untuk " + label + ". Tambahkan GeoPDF", open); }
    return card;
  }
  /**
   * Appends a centered pale tile with a 52dp icon and a title, then a blue hint line under it.
   */
  private void empty(LinearLayout card, int iconRes, String title, String hint, Runnable open) {
    var box = col(); box.setGravity(Gravity.CENTER); box.setPadding(dp(10), dp(20), dp(10), dp(20));
    box.setBackground(shape(PALE, 12)); box.addView(icon(iconRes, BLUE, 52));
    var t = text(title, 14, INK, true); t.setGravity(Gravity.CENTER); append(box, t, 12);
    append(card, box, 12); append(card, text(hint, 14, BLUE, true), 12);
  }

  /**
   * Builds the progress card: an empty state when there are no plans, otherwise a legend, the
   * chart, the percentages and a spoken summary of how many plans have reports.
   */
  private LinearLayout progress(JSONObject summary) {
    Runnable open = () -> host.open("planning:menu");
    var card = card("Progres", R.drawable.dash_chart_no_axes_combined, open); card.setMinimumHeight(dp(244));
    int plans = summary.optInt("planCount"); if (plans == 0) { empty(card, R.drawable.dash_chart_no_axes_combined,
        "Belum ada rencana", "Atur rencana", open);
      action(card, "Rencana dan progres. Belum ada rencana. Atur rencana", open); return card; }
    var legend = row(); legend.addView(text("Rencana", 14, MUTED, false));
    var actualText = text("Aktual", 14, BLUE, true); var actualLp = new LinearLayout.LayoutParams(-2, -2);
    actualLp.leftMargin = dp(12); legend.addView(actualText, actualLp); append(card, legend, 10);
    // The chart receives the entries listed with the "physical" filter and draws up to the
    // dashboard's day.
    var chart = new ProgressPlot(activity, summary, NativePlanning.list(store, site, "physical"), day);
    chart.setContentDescription("Rentang tanggal " + chart.rangeLabel);
    var chartParams = gap(6);
    chartParams.height = dp(wide ? 110 : 158); card.addView(chart, chartParams);
    // A null actualPercent means nothing has been reported. The text then reads "Belum dilaporkan"
    // instead of a number.
    String actual = summary.isNull("actualPercent") ? "Belum dilaporkan" : n(summary.optDouble("actualPercent")) + "%";
    // The plan percentage is plannedM / lengthM * 100, so 300 of 1200 m gives 25. A missing or
    // zero length reads as NaN or 0, fails the > 0 test and gives 0.
    double plan = summary.optDouble("lengthM") > 0 ? summary.optDouble("plannedM") / summary.optDouble("lengthM") * 100 : 0;
    // Without an actual value the card shows the notice and then "Rencana 25%". With one, it shows
    // the actual in large text, a plan column beside it and "Realisasi tercatat" below.
    if (summary.isNull("actualPercent")) append(card, text(actual, 16, BLUE, true), 10);
    else { var chartStats = row(); chartStats.addView(text(actual, 28, BLUE, true), new LinearLayout.LayoutParams(0, -2, 1));
      var planCol = col(); planCol.addView(text("Rencana", 14, MUTED, false));
      planCol.addView(text(n(plan) + "%", 18, INK, true)); chartStats.addView(planCol); append(card, chartStats, 8); }
    append(card, text(summary.isNull("actualPercent") ? "Rencana " + n(plan) + "%" : "Realisasi tercatat", 14, MUTED, false), 4);
    // A plan counts as reported when its progress.reportCount is above zero, which feeds the
    // "reported of plans" phrase in the spoken text.
    int reported = 0; var summaries = summary.optJSONArray("plans");
    for (int i = 0; i < summaries.length(); i++) if (summaries.optJSONObject(i).optJSONObject("progress").optInt("reportCount") > 0) reported++;
    action(card, "Rencana dan progres jalur. " + actual + " realisasi tercatat. Rencana "
        + n(plan) + " persen. " + reported + " dari " + plans + " rencana sudah dilaporkan. Buka rincian", open);
    return card;
  }

  /**
   * Shows filled and measured litres, both BigDecimal values formatted by the BigDecimal overload
   * of n().
   */
  private LinearLayout fuel(NativeOverview ov) {
    Runnable open = () -> host.open("list:fuel"); var card = card("BBM hari ini", R.drawable.dash_fuel, open);
    var v = row(); v.addView(NativeArt.image(activity, R.drawable.ui_fuel_pump, 64, 72),
        new LinearLayout.LayoutParams(dp(64), dp(72))); var labels = col();
    labels.addView(text(n(ov.filling) + " L", wide ? 24 : 28, BLUE, true));
    labels.addView(text("Pengisian", 14, MUTED, false)); v.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
    append(card, v, 8); append(card, text(n(ov.measured) + " L pemakaian terukur", 14, MUTED, false), 4);
    // The "no records" line appears only when both totals are zero and no entry is marked invalid.
    if (ov.filling.signum() == 0 && ov.measured.signum() == 0 && ov.invalidFuel == 0)
      append(card, text("Belum ada catatan", 14, MUTED, false), 4);
    // Invalid fuel entries are counted in red so they stand apart from the muted totals.
    if (ov.invalidFuel > 0) append(card, text(ov.invalidFuel + " catatan perlu diperiksa", 14, RED, true), 6);
    action(card, "BBM hari ini. " + n(ov.filling) + " liter pengisian. " + n(ov.measured)
        + " liter pemakaian terukur. " + ov.invalidFuel + " catatan perlu diperiksa", open); return card;
  }

  /**
   * Shows the number of stock kinds and, at most, one listed item: the first saved stock entry at
   * the site, with its ledger balance for the dashboard's day.
   */
  private LinearLayout stocks(NativeOverview ov) {
    Runnable open = () -> host.open("list:stock"); var card = card("Persediaan", R.drawable.dash_package, open);
    var image = NativeArt.image(activity, R.drawable.ui_spare_parts, 132, 56);
    var pr = gap(8); pr.height = dp(56); card.addView(image, pr);
    append(card, text(ov.stocks + " jenis barang", 20, BLUE, true), 4);
    var items = store.allAtSite(site); int shown = 0; StringBuilder speech = new StringBuilder(
        "Stok barang. ");
    for (int i = 0; i < items.length() && shown < 1; i++) { var item = items.optJSONObject(i);
      if (!item.optString("kind").equals("stock") || !item.optString("status").equals("saved")) continue;
      var ledger = NativeStock.ledger(store, item, day); var body = item.optJSONObject("body");
      // A null balance means the ledger could not work it out, and a negative balance is tinted
      // red.
      String text = ledger.balance() == null ? "Saldo belum diketahui"
          : n(ledger.balance()) + " " + body.optString("unit");
      var row = row(); var name = text(body.optString("name"), 14, INK, false);
      name.setPadding(0, 0, dp(4), 0); row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
      row.addView(text(text, 14, ledger.balance() != null && ledger.balance().signum() < 0 ? RED : MUTED, false));
      append(card, row, 8); speech.append(body.optString("name")).append(". ").append(text).append(". ");
      shown++; }
    // The unknown-balance line appears only when an item was listed. The negative-balance line
    // appears whenever ov reports any.
    if (shown == 0) append(card, text("Belum ada barang", 14, MUTED, false), 4);
    else if (ov.unknownStocks > 0) append(card, text(ov.unknownStocks + " saldo belum diketahui", 14, MUTED, false), 6);
    if (ov.negativeStocks > 0) append(card, text(ov.negativeStocks + " saldo perlu diperiksa", 14, RED, true), 6);
    // The spoken text repeats the listed item's name and balance before the closing prompt.
    action(card, speech + "Lihat persediaan", open);
    return card;
  }

  /**
   * Counts every saved material and the ones whose balance is unknown, but lists only the first
   * two by name and balance, one per line.
   */
  private LinearLayout materials() {
    Runnable open = () -> host.open("field:materialStock"); var card = card("Material lapangan", R.drawable.dept_geology, open);
    var materials = NativeField.list(store, site, "materialStock"); int saved = 0, unknown = 0, shown = 0;
    StringBuilder speech = new StringBuilder();
    for (int i = 0; i < materials.length(); i++) { var item = materials.optJSONObject(i);
      if (!item.optString("status").equals("saved")) continue; saved++;
      var ledger = NativeField.materialLedger(store, site, item.optString("id"), day);
      if (ledger.isNull("balance")) unknown++;
      if (shown < 2) { var body = item.optJSONObject("body"); String balance = ledger.isNull("balance")
          ? "saldo belum diketahui" : n(new BigDecimal(ledger.optString("balance"))) + " " + body.optString("unit");
        if (shown > 0) speech.append("\n"); speech.append(body.optString("name")).append(" · ").append(balance); shown++; } }
    append(card, text(saved + " jenis material", 20, BLUE, true), 12);
    // With no saved material a placeholder replaces the empty list text.
    append(card, text(saved == 0 ? "Belum ada material terdaftar" : speech.toString(), 14, MUTED, false), 6);
    if (unknown > 0) append(card, text(unknown + " saldo perlu dilengkapi", 14, MUTED, false), 6);
    action(card, "Material lapangan. " + saved + " jenis. " + speech + ". Lihat material", open);
    return card;
  }
  /**
   * Builds a metric card with a large value and a muted hint. Both the tap and the spoken label go
   * to the given route.
   */
  private LinearLayout metric(String label, int icon, String value, String hint, String route) {
    var card = card(label, icon, () -> host.open(route)); append(card, text(value, 24, BLUE, true), 12);
    append(card, text(hint, 14, MUTED, false), 4); action(card, label + ". " + value + ". " + hint, () -> host.open(route)); return card; }
  /**
   * Formats with one decimal using Indonesian separators and drops a trailing ",0". For example,
   * 1234.0 gives "1.234" and 12.46 gives "12,5".
   */
  private String n(double value) { return String.format(locale, "%,.1f", value).replaceAll(",0$", ""); }
  /**
   * Keeps up to 340 fraction digits, so every digit of the BigDecimal survives. For example, 2.125
   * gives "2,125" and 1500 gives "1.500".
   */
  private String n(BigDecimal value) { var format = NumberFormat.getNumberInstance(locale);
    format.setMaximumFractionDigits(340); return format.format(value); }

  /**
   * Chart points are fixed in the constructor, and onDraw only scales them. Each point is {x, y}:
   * x is the position within the date range (0 to 1) and y is metres divided by the total lengthM.
   */
  static final class ProgressPlot extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final List<double[]> planned = new ArrayList<>(), actual = new ArrayList<>();
    String rangeLabel = "", firstDay = "", lastDay = "";

    /**
     * The range starts at the given day and grows: it moves back to the day before the earliest
     * plan start or matching entry, and forward to the latest plan end.
     */
    ProgressPlot(Activity activity, JSONObject summary, JSONArray entries, String day) {
      super(activity); setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
      var plans = summary.optJSONArray("plans"); var end = LocalDate.parse(day);
      var start = LocalDate.parse(day); var breakpoints = new TreeSet<String>();
      double length = summary.optDouble("lengthM");
      for (int i = 0; i < plans.length(); i++) {
        var plan = plans.optJSONObject(i).optJSONObject("plan");
        // Starting one day early gives each curve a point before work begins, where planned
        // progress can start from zero.
        var planStart = LocalDate.parse(plan.optString("startDate")).minusDays(1);
        var planEnd = LocalDate.parse(plan.optString("endDate"));
        if (planStart.isBefore(start)) start = planStart;
        if (planEnd.isAfter(end)) end = planEnd;
      }
      for (int i = 0; i < entries.length(); i++) { var entry = entries.optJSONObject(i);
        var body = entry.optJSONObject("body"); if (!entry.optString("status").equals("saved")) continue;
        // Entries dated after the dashboard's day are ignored. ISO date strings compare correctly
        // as text.
        if (body.optString("date").compareTo(day) > 0) continue;
        for (int p = 0; p < plans.length(); p++) if (matches(body, plans.optJSONObject(p).optJSONObject("plan"))) {
          breakpoints.add(body.optString("date"));
          var prior = LocalDate.parse(body.optString("date")).minusDays(1);
          if (prior.isBefore(start)) start = prior;
        }
      }
      // Dates in the same month show only the start day number before the dash. Dates in the same
      // year show both ends as "d MMM" in Indonesian. Dates in different years use "d/M/yy" on
      // both ends.
      rangeLabel = (start.getYear() == end.getYear() ? (start.getMonthValue() == end.getMonthValue()
          ? String.valueOf(start.getDayOfMonth()) : start.format(DateTimeFormatter.ofPattern("d MMM",
          Locale.forLanguageTag("id-ID")))) + "–" + end.format(DateTimeFormatter.ofPattern("d MMM",
          Locale.forLanguageTag("id-ID"))) : start.format(DateTimeFormatter.ofPattern("d/M/yy"))
              + "–" + end.format(DateTimeFormatter.ofPattern("d/M/yy")));
      firstDay = start.format(DateTimeFormatter.ofPattern("d/M"));
      lastDay = end.format(DateTimeFormatter.ofPattern("d/M"));
      // At least one day, so a range whose start equals its end cannot divide by zero below.
      long totalDays = Math.max(1, ChronoUnit.DAYS.between(start, end));
      var days = new TreeSet<String>();
      // Takes 25 evenly spaced days. For example, a 48-day range samples every 2 days. The TreeSet
      // removes duplicates from rounding and keeps ISO strings in date order.
      for (int i = 0; i <= 24; i++)
        days.add(start.plusDays(Math.round((double) i * totalDays / 24)).toString());
      // The selected day is always one of the plotted points.
      days.add(day);
      // Up to 60 report dates are plotted exactly. Past that, 60 are sampled evenly, always
      // keeping the first and last. With 120 dates the indices are round(i * 119 / 59).
      if (breakpoints.size() <= 60) days.addAll(breakpoints);
      else { var sampled = new ArrayList<>(breakpoints); for (int i = 0; i <= 59; i++)
        days.add(sampled.get((int) Math.round((double) i * (sampled.size() - 1) / 59))); }
      // For each plotted day, planned metres are summed over all plans. Actual metres are the
      // union length of reports up to that day, so overlapping reports count once.
      for (var dayText : days) {
        double plannedMeters = 0, actualMeters = 0; boolean sawActual = false;
        for (int p = 0; p < plans.length(); p++) {
          var plan = plans.optJSONObject(p).optJSONObject("plan");
          plannedMeters += NativePlanning.plannedBy(plan, dayText);
          var accepted = new ArrayList<double[]>();
          for (int i = 0; i < entries.length(); i++) { var entry = entries.optJSONObject(i);
            var body = entry.optJSONObject("body"); if (!entry.optString("status").equals("saved")
                || !matches(body, plan) || body.optString("date").compareTo(dayText) > 0
                || body.optString("date").compareTo(day) > 0) continue;
            // Reports may give fromM and toM in either order. The range is normalized and then
            // clipped to the plan's startM..endM before the union is taken.
            accepted.add(new double[]{Math.max(plan.optDouble("startM"), Math.min(
                body.optDouble("fromM"), body.optDouble("toM"))), Math.min(plan.optDouble("endM"),
                    Math.max(body.optDouble("fromM"), body.optDouble("toM")))});
            sawActual = true;
          }
          actualMeters += NativePlanning.unionLength(accepted);
        }
        // x is the fraction of the date range elapsed by this day, and y divides by the whole
        // length so all plans share one 0–1 scale.
        var point = LocalDate.parse(dayText); double x = (double) ChronoUnit.DAYS.between(start, point) / totalDays;
        planned.add(new double[]{x, plannedMeters / length});
        // An actual point is added only once a matching report exists, so the actual line starts
        // at the first reported day rather than at zero.
        if (sawActual && dayText.compareTo(day) <= 0) actual.add(new double[]{x, actualMeters / length});
      }
    }
    /**
     * A report belongs to a plan only when the plan id, version, road and work type all match.
     * Reports made against another version of the plan are left out.
     */
    private static boolean matches(JSONObject body, JSONObject plan) {
      return body.optString("planId").equals(plan.optString("id"))
          && body.optInt("planVersion") == plan.optInt("version")
          && body.optString("roadId").equals(plan.optString("roadId"))
          && body.optString("workType").equals(plan.optString("workType"));
    }

    private float dp(float value) { return value * getResources().getDisplayMetrics().density; }
    /**
     * Lays out the plot area with a left margin wide enough for the "100" label, three gridlines
     * labelled 100, 50 and 0, and the first and last dates along the bottom.
     */
    @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas);
      // scaledDensity makes the labels follow the user's font scale, and the bottom margin grows
      // with them.
      float scaled = getResources().getDisplayMetrics().scaledDensity, text = 12 * scaled;
      float left = Math.max(dp(28), text * 2.1f), top = dp(8);
      float width = Math.max(dp(1), getWidth() - left - dp(5));
      float height = Math.max(dp(1), getHeight() - top - text - dp(5));
      paint.setStyle(Paint.Style.FILL);paint.setTypeface(Typeface.DEFAULT);paint.setTextSize(text);
      paint.setTextAlign(Paint.Align.RIGHT);
      for (int i = 0; i <= 2; i++) {
        float y = top + i * height / 2;paint.setStrokeWidth(dp(1));paint.setColor(LINE);
        canvas.drawLine(left, y, left + width, y, paint);paint.setColor(MUTED);
        canvas.drawText(String.valueOf(100 - i * 50), left - dp(5), y + text * .35f, paint);
      }
      paint.setTextAlign(Paint.Align.LEFT);canvas.drawText(firstDay, left, getHeight() - dp(2), paint);
      paint.setTextAlign(Paint.Align.RIGHT);canvas.drawText(lastDay, left + width, getHeight() - dp(2), paint);
      paint.setTextAlign(Paint.Align.LEFT);
      canvas.save();
      // After translating, the plot works in coordinates local to the plot area, which is why 0 is
      // passed as its left offset.
      canvas.translate(left, top);
      plot(canvas, planned, MUTED, true, 0, width, height);
      plot(canvas, actual, BLUE, false, 0, width, height);
      canvas.restore();
    }

    /**
     * Maps each point into the given box with y inverted, so 1.0 lands at the top gridline and 0
     * at the bottom.
     */
    private void plot(Canvas canvas, List<double[]> values, int color, boolean dashed,
        float left, float width, float height) { if (values.isEmpty()) return; var path = new Path();
      for (int i = 0; i < values.size(); i++) { var p = values.get(i); float x = left + (float) p[0] * width;
        float y = left + height - (float) p[1] * height; if (i == 0) path.moveTo(x, y); else path.lineTo(x, y); }
      paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(dp(3));
      paint.setStrokeJoin(Paint.Join.ROUND);paint.setColor(color);
      // The planned line is dashed. The effect is cleared after drawing because the same Paint is
      // reused for the next curve and for text.
      paint.setPathEffect(dashed ? new DashPathEffect(new float[]{dp(6), dp(5)}, 0) : null);
      canvas.drawPath(path, paint); paint.setPathEffect(null); paint.setStyle(Paint.Style.FILL);
      // Only the actual line gets a 5dp dot on its last point, marking the latest reported
      // progress.
      if (!dashed) { var tip = values.get(values.size() - 1);
        canvas.drawCircle(left + (float) tip[0] * width, left + height - (float) tip[1] * height, dp(5), paint); } }
  }
}
