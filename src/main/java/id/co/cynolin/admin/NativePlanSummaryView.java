/*
 * Builds the Indonesian-language plan summary screen from a plan JSON object. render passes a copy
 * of the plan to the progress overview and then the site summaries. verifiedMap and areaPdf check
 * a plan's stored route against the imported source PDF before any map is drawn. mapCard and
 * mapDialog show that area on a map. curveCard turns the plan schedule and saved progress reports
 * into a Curve, which CurveCanvas draws as an S-curve. Every check reports failure as an
 * IllegalArgumentException whose message is shown to the user as a note or host message.
 */
package id.co.cynolin.admin;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativePlanSummaryView {
  /**
   * Formatting uses the Indonesian locale, so grouping uses "." and the decimal separator is ",",
   * and month names in DATE and TICK are Indonesian.
   */
  private static final Locale ID = Locale.forLanguageTag("id-ID");
  private static final DateTimeFormatter DATE =
      DateTimeFormatter.ofPattern("d MMM yyyy", ID);
  private static final DateTimeFormatter TICK =
      DateTimeFormatter.ofPattern("d MMM", ID);
  /**
   * Target and actual colours are shared by metric, the legend and CurveCanvas, so the numbers,
   * legend and lines match.
   */
  private static final int TARGET = 0xff8ecaff;
  private static final int ACTUAL = 0xff60e2b5;

  private NativePlanSummaryView() {}

  /**
   * A null plan draws nothing. The progress overview gets a NativeJson.copy of the plan, while
   * siteData reads the original object.
   */
  static void render(NativeFeatureUi ui, JSONObject plan) {
    if (plan == null) return;
    NativeProgressOverviewView.render(ui, NativeJson.copy(plan));
    siteData(ui, plan);
  }

  /**
   * When no plan is selected, the summaries receive the object from NativePlanning.obj("site",
   * ui.host.site()) instead. The four summaries are added in this order.
   */
  static void siteData(NativeFeatureUi ui, JSONObject selected) {
    JSONObject plan = selected != null
        ? selected
        : NativePlanning.obj("site", ui.host.site());
    NativeUnitSummaryView.render(ui, plan);
    NativeFuelView.renderSummary(ui, plan);
    NativeSparepartView.renderSummary(ui, plan);
    NativeOperationsSummaryView.render(ui, plan);
  }

  /**
   * Two decimals with grouping, e.g. 1234.5 becomes "1.234,50".
   */
  private static String number(double value) {
    return String.format(ID, "%,.2f", value);
  }

  /**
   * One decimal and a percent sign, e.g. 12.34 becomes "12,3%".
   */
  private static String percent(double value) {
    return String.format(ID, "%,.1f%%", value);
  }

  /**
   * The card is added to ui before it is returned, so callers fill a box that is already in the
   * layout.
   */
  private static LinearLayout card(NativeFeatureUi ui) {
    LinearLayout box = new LinearLayout(ui.host.activity());
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(ui.dp(14), ui.dp(14), ui.dp(14), ui.dp(14));
    NativeUiTheme.styleCard(box);
    ui.add(box, 14);
    return box;
  }

  /**
   * setTextSize(int) uses sp units. The extra 2dp line spacing is added on top of the normal line
   * height.
   */
  private static TextView text(Context context, String value, int size, int color, boolean bold) {
    TextView view = new TextView(context);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(color);
    NativeUiTheme.textFace(view, bold);
    view.setLineSpacing(NativeUiTheme.dp(context, 2), 1f);
    return view;
  }

  /**
   * Adds one row: a decorative icon hidden from accessibility, a title that takes the remaining
   * width through weight 1, and a 44dp square help button.
   */
  private static void heading(NativeFeatureUi ui, String value, int icon, String help) {
    LinearLayout row = new LinearLayout(ui.host.activity());
    row.setGravity(Gravity.CENTER_VERTICAL);
    ImageView art = new ImageView(ui.host.activity());
    art.setImageResource(icon);
    art.setColorFilter(0xffb8ddff);
    art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    row.addView(art, new LinearLayout.LayoutParams(ui.dp(24), ui.dp(24)));
    TextView title = text(ui.host.activity(), value, 18, 0xfff7fbff, true);
    LinearLayout.LayoutParams textParams =
        new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    textParams.setMarginStart(ui.dp(9));
    row.addView(title, textParams);
    // The help callback needs the button it belongs to, but the button does not exist yet when the
    // lambda is written. The one-slot array lets the lambda read the button after it is assigned.
    Button[] ref = new Button[1];
    ref[0] = NativeArt.button(ui.host.activity(), "?", false,
        0, () -> NativeHelp.showText(ui.host.activity(), value, help, ref[0]));
    ref[0].setContentDescription("Bantuan " + value);
    ref[0].setPadding(0, 0, 0, 0);
    // Both the TextView and the View minimum heights are set to 44dp, so neither default can make
    // the button taller or shorter than its fixed size.
    ref[0].setMinHeight(ui.dp(44));
    ref[0].setMinimumHeight(ui.dp(44));
    row.addView(ref[0], new LinearLayout.LayoutParams(ui.dp(44), ui.dp(44)));
    ui.add(row, 0);
  }

  /**
   * Checks run in this order: same site (a plan without a site counts as the host's site), stored
   * route geometry, a map record for mapId, matching CRS and canonical source evidence, then the
   * PDF file on disk whose SHA-256 must equal the source id. It ends by checking the area bounds.
   * The first failed check throws with a user-facing message; otherwise the map record is
   * returned.
   */
  static JSONObject verifiedMap(NativeFeatureHost host, JSONObject plan)
      throws Exception {
    if (!plan.optString("site", host.site()).equals(host.site()))
      throw new IllegalArgumentException("Peta rencana berada pada lokasi yang berbeda.");
    JSONObject route = plan.optJSONObject("routeGeometry");
    if (route == null) {
      throw new IllegalArgumentException(
          "Pilih jalur dan simpan rencana untuk melihat peta area timbunan.");
    }
    JSONObject map = NativeMaps.get(
        host.store(), host.site(), plan.optString("mapId"));
    if (map == null)
      throw new IllegalArgumentException("PDF sumber rencana belum tersedia pada perangkat ini.");
    JSONObject source = map.optJSONObject("source");
    if (source == null || !route.optString("crs").equals(source.optString("crs"))
        || !NativeJson.canonical(route.optJSONObject("source")).equals(
            NativeJson.canonical(NativePlanning.sourceEvidence(source)))) {
      throw new IllegalArgumentException(
          "PDF sumber berbeda dari acuan rencana. Peta tidak ditampilkan " +
              "agar area tidak keliru.");
    }
    File pdf = NativeMaps.file(host.store().context(), map);
    // The source id must read "sha256:" followed by the hash of the current file, so a re-imported
    // or edited PDF under the same record is rejected.
    if (!pdf.isFile() || !source.optString("id")
        .equals("sha256:" + NativeGeoPdf.sha(pdf))) {
      throw new IllegalArgumentException(
          "PDF asli belum tersedia atau berubah. Impor kembali PDF sumber yang sama.");
    }
    // Called only for its checks: the projected points are discarded, but an out-of-range or
    // off-frame area throws here.
    areaPdf(plan, source);
    return map;
  }

  /**
   * Turns the plan's A–B section of the route into PDF coordinates. Bounds must be finite, with 0
   * ≤ startM < endM ≤ route length + 0.03, and lengthM must equal endM − startM within 0.03. For
   * example, startM 100, endM 250 and lengthM 150 pass, while lengthM 149.9 fails.
   */
  static JSONArray areaPdf(JSONObject plan, JSONObject source) {
    // Callers reach this after verifiedMap has confirmed routeGeometry exists; without it, this
    // line throws a NullPointerException.
    JSONArray lng = plan.optJSONObject("routeGeometry").optJSONArray("points");
    double from = plan.optDouble("startM", Double.NaN);
    double to = plan.optDouble("endM", Double.NaN);
    double length = NativePlanning.length(lng);
    if (!Double.isFinite(from) || !Double.isFinite(to) || from < 0 ||
        to <= from || to > length + 0.03 ||
        !Double.isFinite(plan.optDouble("lengthM", Double.NaN)) ||
        Math.abs(to - from - plan.optDouble("lengthM", Double.NaN)) > 0.03) {
      throw new IllegalArgumentException("Batas area pada rencana belum lengkap.");
    }
    // The end is clamped to the measured length, so the 0.03 tolerance never slices past the
    // route. For example, endM 500.02 on a 500 m route slices to 500.
    JSONArray world = NativePlanning.sliceRoute(lng, from, Math.min(to, length));
    JSONArray out = new JSONArray();
    double[] matrix = NativeGeoPdf.values(
        source.optJSONObject("registration").optJSONArray("projectedToPdf"));
    // Each route point is projected with the registration matrix. A single point outside the
    // source frame rejects the whole area.
    for (int i = 0; i < world.length(); i++) {
      double[] point = NativeGeoPdf.transform(
          matrix, NativeGeoPdf.values(world.optJSONArray(i)));
      if (!NativeGeoPdf.inside(source, point)) {
        throw new IllegalArgumentException(
            "Area rencana berada di luar bingkai peta sumber.");
      }
      out.put(NativeGeoPdf.numbers(point));
    }
    return out;
  }

  /**
   * Decodes the stored thumbnail, builds a NativeMapView over it with the area zoomed into view,
   * frames it in a white rounded box and adds it to ui at heightDp tall. A missing or undecodable
   * thumbnail throws.
   */
  private static NativeMapView mapView(
      NativeFeatureUi ui, JSONObject map, JSONObject plan, int heightDp,
      boolean interactive) {
    Bitmap image = BitmapFactory.decodeFile(
        NativeMaps.thumbnail(ui.host.store().context(), map).getAbsolutePath());
    if (image == null) {
      throw new IllegalArgumentException(
          "Gambar peta belum tersedia. Impor kembali PDF sumber yang sama.");
    }
    JSONArray area = areaPdf(plan, map.optJSONObject("source"));
    NativeMapView view = new NativeMapView(
        ui.host.activity(), image, map.optJSONObject("source"),
        new JSONArray(), area,
        interactive, null).usePdf(
        NativeMaps.file(ui.host.store().context(), map)).areaLabels(true)
        .fitPoints(area, 32);
    view.setContentDescription(
        "Peta area timbunan " + plan.optString("workType") + ". Batas A " +
            number(plan.optDouble("startM")) + " meter, batas B " +
            number(plan.optDouble("endM")) + " meter. Panjang " +
            number(plan.optDouble("lengthM")) + " meter.");
    GradientDrawable frame = new GradientDrawable();
    frame.setColor(Color.WHITE);
    frame.setCornerRadius(ui.dp(14));
    view.setBackground(frame);
    // Clipping to the outline keeps the map image inside the frame's rounded corners.
    view.setClipToOutline(true);
    // The layout params are replaced after adding, so the map fills the width at a fixed height.
    ui.add(view, 12).setLayoutParams(
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(heightDp)));
    view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override public void onViewAttachedToWindow(View v) {}

      // The bitmap is freed when the view leaves the window, so the decoded image is not kept
      // alive after the screen closes.
      @Override public void onViewDetachedFromWindow(View v) {
        if (!image.isRecycled()) image.recycle();
      }
    });
    return view;
  }

  /**
   * Builds the map card. The heading and plan notes always show. The map preview and its button
   * appear only if verifiedMap succeeds; otherwise the exception message, or a fallback text when
   * it is null, is shown as a note.
   */
  private static void mapCard(NativeFeatureUi parent, JSONObject plan) {
    NativeFeatureUi ui = new NativeFeatureUi(parent.host, card(parent));
    heading(ui, "Area timbunan", R.drawable.dash_map,
        "Peta memakai PDF asli dan batas area pada versi rencana ini. " +
            "Tampilan otomatis mendekat ke area timbunan. Garis merah adalah area pekerjaan; " +
            "A adalah batas awal dan B batas akhir.\n\nMemperbesar peta hanya mengubah " +
            "tampilan. Jalur, quarry dan batas rencana tetap sama.");
    JSONObject road = plan.optJSONObject("routeGeometry");
    ui.note(plan.optString("workType", "Rencana pekerjaan") + " · " +
        (road == null ? "Jalur belum dipilih" :
            road.optString("label", "Jalur pekerjaan")) +
        " · v" + plan.optInt("version"));
    ui.note(number(plan.optDouble("lengthM", 0)) +
        " m · area rencana tersimpan");
    try {
      JSONObject map = verifiedMap(ui.host, plan);
      mapView(ui, map, plan, 220, false);
      ui.note("A " + number(plan.optDouble("startM")) + " m  →  B " +
          number(plan.optDouble("endM")) + " m");
      ui.note(map.optJSONObject("source").optString("fileName"));
      // Store, account and site are captured when the card is built. The button opens the dialog
      // only if they, and the account active in storage, are still the same, so a card built for
      // one account or site never opens another's map.
      NativeFeatureHost host = ui.host;
      NativeStore capturedStore = host.store();
      String capturedAccount = host.accountId();
      String capturedSite = host.site();
      ui.button("Lihat peta area", false, () -> {
        try {
          if (host.store() != capturedStore ||
              !capturedAccount.equals(host.accountId()) ||
              !capturedSite.equals(host.site()) ||
              !capturedAccount.equals(
                  NativeAccountStorage.activeAccountId(capturedStore.context()))) {
            throw new IllegalArgumentException(
                "Akun atau lokasi berubah. Buka kembali rencana.");
          }
          mapDialog(host, plan);
        } catch (Exception e) { host.message(e.getMessage()); }
      });
    } catch (Exception e) {
      ui.note(e.getMessage() == null ? "Peta area belum dapat ditampilkan." :
          e.getMessage());
    }
  }

  /**
   * Re-runs verifiedMap because the PDF or plan may have changed since the card was drawn. It then
   * shows an interactive 380dp map with zoom, focus and reset controls in a scrollable dialog.
   */
  private static void mapDialog(NativeFeatureHost host, JSONObject plan)
      throws Exception {
    JSONObject map = verifiedMap(host, plan);
    LinearLayout box = new LinearLayout(host.activity());
    box.setOrientation(LinearLayout.VERTICAL);
    NativeFeatureUi ui = new NativeFeatureUi(host, box);
    box.setPadding(ui.dp(12), ui.dp(6), ui.dp(12), ui.dp(12));
    ui.note("Cubit atau geser peta untuk melihat detail. A dan B tetap mengikuti rencana tersimpan.");
    NativeMapView view = mapView(ui, map, plan, 380, true);
    LinearLayout actions = new LinearLayout(host.activity());
    // The factors 1.5 and 0.6666667 are inverses, so one zoom in followed by one zoom out returns
    // close to the starting scale.
    actions.addView(NativeArt.button(host.activity(), "Perbesar", false, 0,
        () -> view.zoomBy(1.5f)),
        new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    actions.addView(NativeArt.button(host.activity(), "Perkecil", false, 0,
        () -> view.zoomBy(0.6666667f)),
        new LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    ScrollView scroll = new ScrollView(host.activity());
    scroll.addView(box);
    AlertDialog dialog = new AlertDialog.Builder(host.activity())
        .setTitle("Peta area timbunan")
        .setView(scroll)
        .setPositiveButton("Tutup", null)
        .create();
    ui.add(actions, 8);
    // Focus recomputes the area from the plan and source each time, rather than reusing the
    // earlier result.
    ui.button("Fokus area timbunan", false, () -> view.fitPoints(
            areaPdf(plan, map.optJSONObject("source")), 32));
    ui.button("Seluruh peta", false, view::reset);
    // Close the dialog when the activity's content view is detached.
    View scope = host.activity().findViewById(android.R.id.content);
    // The first child of the content frame is watched. If the content frame has no child, no
    // listener is attached and the dialog simply stays until closed.
    if (scope instanceof ViewGroup && ((ViewGroup) scope).getChildCount() > 0) {
      scope = ((ViewGroup) scope).getChildAt(0);
    } else scope = null;
    // A final copy of scope is needed because scope is reassigned above and lambdas may only
    // capture effectively final locals.
    View viewRef = scope;
    View.OnAttachStateChangeListener attach = new View.OnAttachStateChangeListener() {
      @Override public void onViewAttachedToWindow(View v) {}

      @Override public void onViewDetachedFromWindow(View v) { dialog.dismiss(); }
    };
    if (scope != null) scope.addOnAttachStateChangeListener(attach);
    // Removing the listener on dismiss stops the content view from holding a reference to a dialog
    // that is already closed.
    dialog.setOnDismissListener(value -> {
      if (viewRef != null) viewRef.removeOnAttachStateChangeListener(attach);
    });
    dialog.show();
  }

  /**
   * Shows two equal-width label/value columns. The left value uses the target colour and the right
   * value the actual colour; only the right column gets 12dp of start padding.
   */
  private static void metric(NativeFeatureUi parent, String l1, String v1,
      String l2, String v2) {
    LinearLayout row = new LinearLayout(parent.host.activity());
    row.setOrientation(LinearLayout.HORIZONTAL);
    for (int index = 0; index < 2; index++) {
      LinearLayout column = new LinearLayout(parent.host.activity());
      column.setOrientation(LinearLayout.VERTICAL);
      column.setPadding(
          parent.dp(index == 0 ? 0 : 12), parent.dp(8), 0, parent.dp(4));
      column.addView(text(parent.host.activity(), index == 0 ? l1 : l2,
          14, 0xffd0deeb, false));
      column.addView(text(parent.host.activity(), index == 0 ? v1 : v2,
          22, index == 0 ? TARGET : ACTUAL, true));
      row.addView(column, new LinearLayout.LayoutParams(
          0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }
    parent.add(row, 6);
  }

  /**
   * Builds the S-curve card. A Curve that cannot be built (bad dates, length, schedule or report
   * range) leaves only the heading and the error message, or a fallback text when the message is
   * null.
   */
  private static void curveCard(NativeFeatureUi parent, JSONObject plan) {
    NativeFeatureUi ui = new NativeFeatureUi(parent.host, card(parent));
    heading(ui, "Kurva S", R.drawable.dash_chart_no_axes_combined,
        "Kurva biru menunjukkan akumulasi target harian dari jadwal rencana ini. " +
            "Bentuknya mengikuti target yang Anda atur.\n\nGaris hijau memakai laporan " +
            "progres yang sudah disimpan pada versi rencana yang sama. Bagian pekerjaan " +
            "yang tumpang tindih dihitung sekali. Garis hijau berhenti pada tanggal laporan " +
            "terakhir, tanpa meneruskan hasil ke hari yang belum dilaporkan.\n\nAngka ini " +
            "berasal dari catatan pada perangkat; belum berarti hasil pekerjaan telah disetujui.");
    try {
      Curve data = new Curve(ui.host, plan);
      ui.note(DATE.format(LocalDate.parse(plan.optString("startDate"))) +
          " — " + DATE.format(LocalDate.parse(plan.optString("endDate"))));
      metric(ui, "Target saat ini", percent(data.targetToday), "Progres tercatat",
          data.reports == 0 ? "—" : percent(data.actualPercent));
      ui.note("Per " + DATE.format(data.today) + " · " +
          number(plan.optDouble("lengthM")) + " m = 100%");
      // The chart height grows with font scale but never drops below 260dp. For example, a font
      // scale of 1.3 gives 338dp.
      ui.add(new CurveCanvas(ui.host.activity(), data), 8)
          .setLayoutParams(new LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(
                  260 * Math.max(1f, ui.host.activity()
                      .getResources().getConfiguration().fontScale))));
      LinearLayout legend = new LinearLayout(ui.host.activity());
      legend.setOrientation(LinearLayout.HORIZONTAL);
      legend.addView(text(ui.host.activity(), "┄  Target rencana", 14, TARGET, true),
          new LinearLayout.LayoutParams(
              0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
      legend.addView(text(ui.host.activity(), "━  Progres tercatat", 14, ACTUAL, true),
          new LinearLayout.LayoutParams(
              0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
      ui.add(legend, 6);
      // reports > 0 means at least one day was added to actual, so the last actual sample is the
      // latest report date.
      ui.note(data.reports == 0 ? "Belum ada laporan progres. Garis hijau muncul setelah hasil pekerjaan disimpan." :
          data.reports + " laporan · terakhir " +
              DATE.format(LocalDate.ofEpochDay(data.actual.get(data.actual.size() - 1).day)));
      ui.note("Target mengikuti jadwal. Progres memakai rentang pekerjaan yang tercatat pada versi " +
          plan.optInt("version") + ".");
    } catch (Exception e) {
      ui.note(e.getMessage() == null ? "Jadwal rencana belum lengkap." : e.getMessage());
    }
  }

  /**
   * day is a LocalDate epoch day; percent is 0–100 of the plan length.
   */
  private record Sample(long day, double percent) {}

  /**
   * Computes the target and actual samples, today's target, the latest covered percent, the count
   * of accepted reports, and the first..last date range used for the chart's time axis.
   */
  private static final class Curve {
    final JSONObject plan;
    final LocalDate today;
    final List<Sample> target = new ArrayList<>();
    final List<Sample> actual = new ArrayList<>();
    final double targetToday;
    final double actualPercent;
    final int reports;
    final LocalDate first;
    final LocalDate last;

    Curve(NativeFeatureHost host, JSONObject source) {
      plan = source;
      LocalDate from = LocalDate.parse(source.optString("startDate"));
      LocalDate to = LocalDate.parse(source.optString("endDate"));
      today = LocalDate.parse(NativeRules.today());
      // The day count is inclusive: 1 to 10 March gives 10. Schedules longer than 364 days or with
      // no positive finite length are refused.
      long days = ChronoUnit.DAYS.between(from, to) + 1;
      double length = source.optDouble("lengthM", Double.NaN);
      if (days < 1 || days > 364 || !Double.isFinite(length) || length <= 0)
        throw new IllegalArgumentException("Atur tanggal dan target, lalu simpan rencana untuk melihat kurva S.");
      NativePlanSchedule.validate(source, length);
      // A 0% sample on the day before the start makes the target curve begin from zero. target
      // therefore holds days + 1 samples.
      LocalDate start = from.minusDays(1);
      target.add(new Sample(start.toEpochDay(), 0));
      for (long index = 0; index < days; index++) {
        LocalDate day = from.plusDays(index);
        double planned = NativePlanning.plannedBy(source, day.toString());
        // Planned metres become a percent clamped to 0–100. For example, 600 m planned on a 500 m
        // plan gives 100.
        target.add(new Sample(day.toEpochDay(),
            Math.max(0, Math.min(100, planned / length * 100))));
      }
      // Today's target uses the same clamp, so a date before the schedule gives 0 and a date after
      // it gives 100, assuming plannedBy returns 0 before the start and the full length after the
      // end.
      targetToday = Math.max(0, Math.min(100,
          NativePlanning.plannedBy(source, today.toString()) / length * 100));
      // TreeMap keeps report days sorted, so the cumulative union below grows in date order.
      TreeMap<LocalDate, List<double[]>> byDay = new TreeMap<>();
      JSONArray reportItems = NativePlanning.list(
          host.store(), host.site(), "physical");
      int acceptedReports = 0;
      for (int index = 0; index < reportItems.length(); index++) {
        JSONObject report = reportItems.optJSONObject(index);
        JSONObject data = report.optJSONObject("body");
        // Only saved reports for this exact plan id, version, road and work type count; any other
        // report is skipped without error.
        if (!report.optString("status").equals("saved") ||
            !data.optString("planId").equals(source.optString("id")) ||
            data.optInt("planVersion") != source.optInt("version") ||
            !data.optString("roadId").equals(source.optString("roadId")) ||
            !data.optString("workType").equals(source.optString("workType"))) continue;
        LocalDate day = LocalDate.parse(data.optString("date"));
        // Reports dated after today are ignored, so the actual line never runs ahead of the
        // current date.
        if (day.isAfter(today)) continue;
        double fromM = data.optDouble("fromM"), toM = data.optDouble("toM");
        // The range is ordered and then clipped to the plan bounds. For example, a plan of 100–250
        // and a report of 300→200 give 200–250. A missing number, or a range that is empty after
        // clipping, throws and stops the whole curve.
        double a = Math.max(source.optDouble("startM"), Math.min(fromM, toM));
        double b = Math.min(source.optDouble("endM"), Math.max(fromM, toM));
        if (!Double.isFinite(a) || !Double.isFinite(b) || b < a)
          throw new IllegalArgumentException("Rentang laporan progres belum dapat dibaca.");
        byDay.computeIfAbsent(day, item -> new ArrayList<>())
            .add(new double[] { a, b });
        acceptedReports++;
      }
      // Cumulative covered length per report day; overlapping ranges count once.
      List<double[]> set = new ArrayList<>();
      double value = Double.NaN;
      for (Map.Entry<LocalDate, List<double[]>> day : byDay.entrySet()) {
        set.addAll(day.getValue());
        double meters = NativePlanning.unionLength(set);
        // Coverage is compared at centimetre precision. Anything short of full is capped at 99.99.
        // For example, 499.99 of 500 m rounds to 100.00 but shows 99.99; only the full 500 m shows
        // 100.
        value = Math.round(meters * 100) >= Math.round(length * 100) ?
            100 : Math.min(99.99, Math.round(meters / length * 10000) / 100.0);
        actual.add(new Sample(day.getKey().toEpochDay(), Math.max(0, value)));
      }
      reports = acceptedReports;
      actualPercent = value;
      // The axis starts at the earlier of the day before the start and the first report. It ends
      // at the later of the end date and the last report, so early or late reports stay on the
      // chart.
      LocalDate earliest = !byDay.isEmpty() && byDay.firstKey().isBefore(start) ?
          byDay.firstKey() : start;
      LocalDate latest = byDay.isEmpty() ? to : byDay.lastKey();
      first = earliest;
      last = latest.isAfter(to) ? latest : to;
    }
  }

  /**
   * Draws the grid, the dashed and filled target curve, the stepped actual line with dots, a today
   * marker and three date labels, all inside an inset rectangle recomputed on every draw.
   */
  private static final class CurveCanvas extends View {
    final Curve data;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final float density;
    final float scale;

    CurveCanvas(Context context, Curve curve) {
      super(context);
      data = curve;
      density = getResources().getDisplayMetrics().density;
      // Text is sized with scaledDensity so axis labels follow the user's font size, while line
      // widths use density.
      scale = getResources().getDisplayMetrics().scaledDensity;
      setLayerType(LAYER_TYPE_SOFTWARE, null);
      setContentDescription(
          "Kurva S rencana versi " + curve.plan.optInt("version") +
              ". Target saat ini " + percent(curve.targetToday) +
              ". " + (curve.reports == 0 ? "Belum ada laporan progres." :
              "Progres tercatat " + percent(curve.actualPercent) +
                  ", berdasarkan " + curve.reports + " laporan."));
    }

    float dp(float value) { return value * density; }

    /**
     * Maps an epoch day linearly across the area width. The range is at least 1 so the division
     * never hits zero. For example, with days 0..10, day 5 lands at the horizontal midpoint.
     */
    private float x(long day, RectF area) {
      long range = Math.max(1, data.last.toEpochDay() - data.first.toEpochDay());
      return area.left +
          (float) (day - data.first.toEpochDay()) / range * area.width();
    }

    /**
     * Clamps the percent to 0–100, then maps 0% to the bottom and 100% to the top. For example,
     * 25% sits a quarter of the height above the bottom.
     */
    private float y(double percent, RectF area) {
      return area.bottom - (float) Math.max(0, Math.min(100, percent)) /
          100 * area.height();
    }

    @Override protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
      paint.setTextSize(12 * scale);
      // The left margin fits the widest label, "100%", so grid labels never clip.
      float axisWidth = paint.measureText("100%");
      float textHeight = paint.getFontMetrics().descent - paint.getFontMetrics().ascent;
      RectF area = new RectF(axisWidth + dp(10), dp(12),
          getWidth() - dp(8), getHeight() - textHeight - dp(18));
      // When the view is too small for a readable chart, nothing is drawn.
      if (area.width() < dp(50) || area.height() < dp(50)) return;
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(0x2229a4ff);
      canvas.drawRoundRect(area, dp(12), dp(12), paint);
      for (int value = 0; value <= 100; value += 25) {
        float line = y(value, area);
        paint.setColor(0x35ffffff);
        paint.setStrokeWidth(dp(1));
        canvas.drawLine(area.left, line, area.right, line, paint);
        paint.setColor(0xffd0deeb);
        paint.setTextAlign(Paint.Align.RIGHT);
        // Subtracting half of ascent + descent centres each label vertically on its grid line.
        canvas.drawText(value + "%", area.left - dp(8), line -
            (paint.getFontMetrics().ascent + paint.getFontMetrics().descent) / 2, paint);
      }
      paint.setTextAlign(Paint.Align.LEFT);
      Path targetPath = path(data.target, area, false);
      // The fill copies the target path and closes it down to the baseline under the first and
      // last target days, so the gradient shades only the area under the plan.
      Path fill = new Path(targetPath);
      Sample lastPoint = data.target.get(data.target.size() - 1);
      Sample startPoint = data.target.get(0);
      fill.lineTo(x(lastPoint.day, area), area.bottom);
      fill.lineTo(x(startPoint.day, area), area.bottom);
      fill.close();
      paint.setStyle(Paint.Style.FILL);
      paint.setShader(new LinearGradient(
          0, area.top, 0, area.bottom, new int[] { 0x3f67b9ff, 0x0367b9ff },
          null, Shader.TileMode.CLAMP));
      canvas.drawPath(fill, paint);
      // The shader and, below, the path effect are cleared so later strokes draw in plain, solid
      // colour.
      paint.setShader(null);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(dp(2.5f));
      paint.setStrokeJoin(Paint.Join.ROUND);
      paint.setColor(TARGET);
      paint.setPathEffect(new DashPathEffect(
          new float[] { dp(7), dp(5) }, 0));
      canvas.drawPath(targetPath, paint);
      paint.setPathEffect(null);
      if (!data.actual.isEmpty()) {
        paint.setColor(ACTUAL);
        paint.setStrokeWidth(dp(3));
        // Recorded progress is drawn as steps, and each report day gets a dark outer dot with a
        // coloured centre.
        canvas.drawPath(path(data.actual, area, true), paint);
        paint.setStyle(Paint.Style.FILL);
        for (Sample item : data.actual) {
          paint.setColor(0xff142b42);
          canvas.drawCircle(x(item.day, area),
              y(item.percent, area), dp(5), paint);
          paint.setColor(ACTUAL);
          canvas.drawCircle(x(item.day, area),
              y(item.percent, area), dp(3.5f), paint);
        }
      }
      // The today marker is drawn only when today falls inside the axis range, so it never lands
      // outside the chart.
      if (!data.today.isBefore(data.first) && !data.today.isAfter(data.last)) {
        float todayX = x(data.today.toEpochDay(), area);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(0x66ffffff);
        paint.setStrokeWidth(dp(1));
        paint.setPathEffect(new DashPathEffect(
            new float[] { dp(3), dp(5) }, 0));
        canvas.drawLine(todayX, area.top, todayX, area.bottom, paint);
        paint.setPathEffect(null);
      }
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(0xffd0deeb);
      paint.setTextSize(12 * scale);
      // Date labels sit at the first, middle and last axis days. The end labels are left- and
      // right-aligned so they stay inside the view.
      long mid = data.first.toEpochDay() +
          (data.last.toEpochDay() - data.first.toEpochDay()) / 2;
      long[] ticks = new long[] { data.first.toEpochDay(), mid, data.last.toEpochDay() };
      for (int index = 0; index < 3; index++) {
        paint.setTextAlign(index == 0 ? Paint.Align.LEFT :
            index == 2 ? Paint.Align.RIGHT : Paint.Align.CENTER);
        canvas.drawText(TICK.format(LocalDate.ofEpochDay(ticks[index])),
            x(ticks[index], area), area.bottom + textHeight + dp(8), paint);
      }
      paint.setTextAlign(Paint.Align.LEFT);
    }

    // With steps, each point is reached by a horizontal then a vertical segment.
    private Path path(List<Sample> source, RectF area, boolean steps) {
      // Without steps, consecutive samples are joined by straight lines.
      Path out = new Path();
      Sample previous = null;
      for (Sample item : source) {
        float px = x(item.day, area);
        float py = y(item.percent, area);
        if (previous == null) out.moveTo(px, py);
        else {
          // The previous value is held until the new day, so the line stays flat between reports
          // instead of sloping toward the next one.
          if (steps) out.lineTo(px, y(previous.percent, area));
          out.lineTo(px, py);
        }
        previous = item;
      }
      return out;
    }
  }
}
