/*
 * Draws a progress map for one planned route segment: it checks the segment JSON against a stored
 * GeoPDF source, renders the matching page area as a faded basemap, then draws the planned,
 * remaining, previous and today ranges with markers, labels, a legend and warning chips. `draw`
 * and `render` go through `source` (which calls `model`), then `frame`, `renderPage` and `finish`,
 * and `finish` draws the route layers through the private `overlay`. The public `overlay` skips
 * the PDF and draws only the validated model through a caller-supplied projector. Any check that
 * fails throws `IllegalArgumentException`, and each entry point catches it and paints its message
 * inside the target area instead of failing the caller.
 */
package id.co.cynolin.admin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeProgressMap {
  static final int PLANNED = 0xFF123F68;
  static final int PREVIOUS = 0xFF08794F;
  static final int TODAY = 0xFF00BDA9;
  static final int REMAINING = 0xFFDF941E;
  private static final int INK = 0xFF153A59, MUTED = 0xFF587186;
  /**
   * Slack for every comparison of route measures and range ends, so rounding in stored values does
   * not make matching data look inconsistent.
   */
  private static final double TOLERANCE = 0.031;
  /**
   * Area cap used by `bounded` for every offscreen bitmap, which limits memory per render.
   */
  private static final long MAX_PIXELS = 4_000_000L;

  private NativeProgressMap() {}

  /**
   * Renders the page into an offscreen bitmap sized for the canvas's current scale, then draws it
   * faded into the frame's map rect. The `finally` block recycles that bitmap and restores the
   * clip on success or failure.
   */
  static void draw(Canvas canvas, Context context, JSONObject segment, RectF rect) {
    if (canvas == null || rect == null || !validBox(rect)) return;
    int restore = canvas.save();
    canvas.clipRect(rect);
    Bitmap page = null;
    try {
      Source source = source(context, segment);
      Frame frame = frame(source, rect);
      // Density is at least 1600 pixels across the map, so the basemap stays sharp when the canvas
      // is later zoomed. Example: an identity matrix and a 400-wide map give density 4.
      float density = sampleScale(canvas, frame.map());
      int[] size = bounded(Math.max(1, Math.round(frame.map().width() * density)),
          Math.max(1, Math.round(frame.map().height() * density)));
      page = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
      page.eraseColor(Color.WHITE);
      // The page fills the whole offscreen bitmap, which `drawBitmap` then scales down into
      // `frame.map()`.
      renderPage(source, frame, page, new RectF(0, 0, size[0], size[1]));
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
      // Alpha 110 over the white fill fades the basemap so the coloured route layers stand out.
      paint.setAlpha(110);
      canvas.drawColor(Color.WHITE);
      canvas.drawBitmap(page, null, frame.map(), paint);
      finish(canvas, segment, rect, source, frame);
    } catch (OutOfMemoryError failure) {
      unavailable(canvas, rect, "Memori peta belum cukup",
          "Buka kembali peta atau pilih ukuran tampilan lebih kecil.");
    } catch (Exception failure) {
      unavailable(canvas, rect, "Peta progres belum dapat ditampilkan", reason(failure));
    } finally {
      if (page != null && !page.isRecycled()) page.recycle();
      canvas.restoreToCount(restore);
    }
  }

  /**
   * Unlike `draw`, renders straight into the returned bitmap with the page placed at
   * `frame.map()`. A white shade at alpha 145 fades it. A bitmap is returned even on failure, with
   * the error panel painted on it.
   */
  static Bitmap render(Context context, JSONObject segment, int width, int height) {
    // Requested sizes below 1 become 1, and large sizes are scaled down together to keep the
    // aspect ratio within `MAX_PIXELS`.
    int[] size = bounded(Math.max(1, width), Math.max(1, height));
    Bitmap bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.WHITE);
    Canvas canvas = new Canvas(bitmap);
    RectF rect = new RectF(0, 0, size[0], size[1]);
    try {
      Source source = source(context, segment);
      Frame frame = frame(source, rect);
      renderPage(source, frame, bitmap, frame.map());
      Paint shade = new Paint();
      shade.setColor(Color.argb(145, 255, 255, 255));
      canvas.drawRect(frame.map(), shade);
      finish(canvas, segment, rect, source, frame);
    } catch (OutOfMemoryError failure) {
      unavailable(canvas, rect, "Memori peta belum cukup",
          "Buka kembali peta atau pilih ukuran tampilan lebih kecil.");
    } catch (Exception failure) {
      unavailable(canvas, rect, "Peta progres belum dapat ditampilkan", reason(failure));
    }
    return bitmap;
  }

  /**
   * Checks only the segment's ranges, not the GeoPDF, so it can draw over a map the caller already
   * shows. The scale is clamped to 0.35–8 so labels and strokes keep a usable size.
   */
  static void overlay(Canvas canvas, JSONObject segment, RectF rect, Projector projector, float scale) {
    if (canvas == null || projector == null || rect == null || !validBox(rect)) return;
    int restore = canvas.save();
    canvas.clipRect(rect);
    try {
      Model model = model(segment);
      float clamped = Math.max(0.35F, Math.min(8F, scale));
      overlay(canvas, model, rect, projector, clamped);
      if (model.evidence() && segment.isNull("actualM")) {
        smallWarning(canvas, new RectF(rect.left, rect.top, rect.right, rect.top + 20 * clamped),
            "Ada sumber perlu diperiksa · ruas bukti sah tetap ditampilkan", clamped);
      }
    } catch (Exception failure) {
      // The error chip uses at least scale 0.6, because the raw scale here is not clamped.
      smallWarning(canvas, rect, "Progres belum dapat dipetakan: " + reason(failure),
          Math.max(0.6F, scale));
    } finally {
      canvas.restoreToCount(restore);
    }
  }

  /**
   * Builds the model first so range errors are reported before any file work. The GeoPDF is
   * accepted only if the site matches, the CRS and canonical source evidence match the geometry,
   * the file is at most 30 MiB, its SHA-256 equals the stored `sha256:` id, and re-parsing gives
   * the stored metadata.
   */
  private static Source source(Context context, JSONObject segment) throws Exception {
    if (context == null || segment == null) throw bad("Data rencana belum tersedia.");
    Model model = model(segment);
    JSONObject map = segment.optJSONObject("map"), geometry = segment.optJSONObject("geometry");
    if (map == null) throw bad(segment.optString("mapIssue", segment.optString(
        "mapUnavailableReason", "GeoPDF asli rencana belum tersedia pada perangkat ini.")));
    String site = segment.optString("site");
    if (site.isBlank() || !site.equals(map.optString("site"))) {
      throw bad("Site peta berbeda dari site rencana.");
    }
    JSONObject source = map.optJSONObject("source");
    if (source == null || geometry == null) throw bad("Acuan GeoPDF atau jalur rencana belum lengkap.");
    if (!geometry.optString("crs").equals(source.optString("crs"))
        || !NativeJson.canonical(NativePlanning.sourceEvidence(source)).equals(
            NativeJson.canonical(geometry.optJSONObject("source")))) {
      throw bad("Jalur rencana berasal dari acuan GeoPDF yang berbeda.");
    }
    File file = NativeMaps.file(context, map);
    String expectedId = source.optString("id");
    if (!file.isFile() || file.length() > 31457280L
        || !expectedId.matches("sha256:[a-f0-9]{64}")
        || !expectedId.equals("sha256:" + NativeGeoPdf.sha(file))) {
      throw bad("GeoPDF asli hilang atau berubah. Impor kembali berkas yang sama.");
    }
    // PdfBox-Android needs its resource loader initialised before a document is parsed.
    PDFBoxResourceLoader.init(context.getApplicationContext());
    JSONObject parsed = NativeGeoPdf.parse(file, source.optString("fileName"));
    if (!NativeJson.canonical(parsed).equals(NativeJson.canonical(source))) {
      throw bad("Registrasi peta tersimpan berbeda dari GeoPDF asli.");
    }
    double[] crop = NativeGeoPdf.values(source.optJSONArray("cropBox"));
    // A rotation of 90 or 270 swaps the crop box's width and height. Example: crop [0,0,612,792]
    // with rotation 90 gives pdfW 792 and pdfH 612.
    boolean transposed = source.optInt("rotation") % 180 != 0;
    double pdfW = transposed ? crop[3] - crop[1] : crop[2] - crop[0];
    double pdfH = transposed ? crop[2] - crop[0] : crop[3] - crop[1];
    if (!Double.isFinite(pdfW) || !Double.isFinite(pdfH) || pdfW <= 0 || pdfH <= 0) {
      throw bad("Bingkai GeoPDF belum sah.");
    }
    double[] forward = NativeGeoPdf.values(source.optJSONObject(
        "registration").optJSONArray("projectedToPdf"));
    // Every route point, after the projected-to-PDF transform, must fall inside the source
    // registration. Otherwise the map window could be placed off the registered area.
    for (int index = 0; index < model.points().length(); index += 1) {
      if (!NativeGeoPdf.inside(source, NativeGeoPdf.transform(forward,
          point(model.points().optJSONArray(index))))) {
        throw bad("Jalur berada di luar registrasi GeoPDF sumber.");
      }
    }
    return new Source(file, source, model, pdfW, pdfH);
  }

  /**
   * Turns the segment into a `Model` and rejects any mismatch between the route, its STA bounds,
   * the four range lists and the summary fields (actual length, frontier positions and gap flag).
   */
  private static Model model(JSONObject segment) {
    if (segment == null) throw bad("Data rencana belum tersedia.");
    JSONObject geometry = segment.optJSONObject("geometry");
    JSONObject progress = segment.optJSONObject("segments");
    JSONArray points = geometry == null ? null : geometry.optJSONArray("points");
    // A route needs 2 to 500 points. The loop after this check only validates each point and
    // discards the result.
    if (points == null || points.length() < 2 || points.length() > 500 || progress == null) {
      throw bad("Jalur atau rentang progres belum tersedia.");
    }
    for (int index = 0; index < points.length(); index += 1) point(points.optJSONArray(index));
    double total = NativePlanning.length(points);
    double from = segment.optDouble("startM", Double.NaN);
    double to = segment.optDouble("endM", Double.NaN);
    if (!Double.isFinite(total) || !Double.isFinite(from) || !Double.isFinite(to)
        || from < 0 || to <= from || to > total + TOLERANCE) {
      throw bad("Batas STA rencana tidak sesuai jalur tersimpan.");
    }
    List<Range> cumulative = ranges(progress.optJSONArray("cumulative"), from, to);
    List<Range> previous = ranges(progress.optJSONArray("previous"), from, to);
    List<Range> today = ranges(progress.optJSONArray("today"), from, to);
    List<Range> remaining = ranges(progress.optJSONArray("remaining"), from, to);
    // Requires previous ⊆ cumulative, today = cumulative − previous, and remaining = [from,to] −
    // cumulative. Example: from 0, to 100, cumulative [[0,40],[60,70]], previous [[0,30]] means
    // today must be [[30,40],[60,70]] and remaining [[40,60],[70,100]].
    if (!same(difference(previous, cumulative), List.of())
        || !same(difference(cumulative, previous), today)
        || !same(difference(List.of(new Range(from, to)), cumulative), remaining)) {
      throw bad("Pembagian progres lama, hari ini dan sisa belum konsisten.");
    }
    boolean evidence = segment.optBoolean("hasEvidence"), gaps = segment.optBoolean("hasGaps");
    boolean hasActual = segment.has("actualM") && !segment.isNull("actualM");
    double actual = segment.optDouble("actualM", Double.NaN), covered = 0;
    for (Range range : cumulative) covered += range.to() - range.from();
    // When `actualM` is present it must equal the summed cumulative length (50 in the example
    // above). Ranges without `hasEvidence` are rejected.
    if (hasActual && (!Double.isFinite(actual) || Math.abs(actual - covered) > TOLERANCE)
        || !evidence && !cumulative.isEmpty()) {
      throw bad("Jumlah progres berbeda dari ruas bukti tersimpan.");
    }
    // In the example, frontier is 40 and previousFrontier is 30, and `contiguousEndM` and
    // `previousEndM` must match them.
    double frontier = frontier(cumulative, from), previousFrontier = frontier(previous, from);
    double contiguous = segment.optDouble("contiguousEndM", Double.NaN);
    double priorContiguous = segment.optDouble("previousEndM", Double.NaN);
    if (!Double.isFinite(contiguous) || !Double.isFinite(priorContiguous)
        || Math.abs(contiguous - frontier) > TOLERANCE
        || Math.abs(priorContiguous - previousFrontier) > TOLERANCE) {
      throw bad("Batas progres menerus belum sesuai rentang bukti.");
    }
    // `hasGaps` must be true exactly when the covered length exceeds the contiguous run. Example:
    // covered 50 > 40 − 0 + 0.031, so gaps must be true.
    if (gaps != covered > frontier - from + TOLERANCE) {
      throw bad("Penanda celah progres belum sesuai rentang bukti.");
    }
    return new Model(points, from, to, cumulative, previous, today, remaining, frontier,
        previousFrontier, evidence, gaps);
  }

  /**
   * Requires the pairs to be ordered, non-overlapping, positive-length and within [from,to] give
   * or take the tolerance. Each pair is then clipped to those exact bounds. A null array throws,
   * and an empty array gives an empty list.
   */
  private static List<Range> ranges(JSONArray values, double from, double to) {
    if (values == null) throw bad("Rentang progres belum lengkap.");
    List<Range> result = new ArrayList<>();
    double cursor = from;
    for (int index = 0; index < values.length(); index += 1) {
      JSONArray pair = values.optJSONArray(index);
      if (pair == null || pair.length() != 2) throw bad("Pasangan STA progres belum sah.");
      double start = pair.optDouble(0, Double.NaN), end = pair.optDouble(1, Double.NaN);
      if (!Double.isFinite(start) || !Double.isFinite(end) || start < from - TOLERANCE
          || end > to + TOLERANCE || end <= start || start < cursor - TOLERANCE) {
        throw bad("Rentang progres tumpang tindih atau di luar rencana.");
      }
      result.add(new Range(Math.max(from, start), Math.min(to, end)));
      // The cursor keeps the unclipped end, so the next pair's start is compared with the value as
      // written.
      cursor = end;
    }
    return result;
  }

  /**
   * Subtracts `right` from each range of `left`, assuming both are sorted. Pieces shorter than the
   * tolerance are dropped. Example: [0,100] minus [0,40],[60,70] skips a zero piece, adds [40,60],
   * moves the cursor to 70, then adds [70,100].
   */
  private static List<Range> difference(List<Range> left, List<Range> right) {
    List<Range> result = new ArrayList<>();
    for (Range base : left) {
      double cursor = base.from();
      for (Range cutting : right) {
        // Cutters that end before the cursor or start after the base range do not affect it.
        if (cutting.to() <= cursor || cutting.from() >= base.to()) continue;
        if (cutting.from() > cursor + TOLERANCE) {
          result.add(new Range(cursor, Math.min(cutting.from(), base.to())));
        }
        cursor = Math.max(cursor, cutting.to());
        if (cursor >= base.to() - TOLERANCE) break;
      }
      if (cursor < base.to() - TOLERANCE) result.add(new Range(cursor, base.to()));
    }
    return result;
  }

  /**
   * Compares element by element in order within tolerance, so both lists must be split into the
   * same pieces.
   */
  private static boolean same(List<Range> first, List<Range> second) {
    if (first.size() != second.size()) return false;
    for (int index = 0; index < first.size(); index += 1) {
      if (Math.abs(first.get(index).from() - second.get(index).from()) > TOLERANCE
          || Math.abs(first.get(index).to() - second.get(index).to()) > TOLERANCE) {
        return false;
      }
    }
    return true;
  }

  /**
   * Extends from `from` through each range that starts within tolerance of the current reach, and
   * stops at the first gap. An empty list returns `from`.
   */
  private static double frontier(List<Range> ranges, double from) {
    double result = from;
    for (Range range : ranges) {
      if (range.from() > result + TOLERANCE) break;
      result = Math.max(result, range.to());
    }
    return result;
  }

  /**
   * Layout works in units of 1/523 of the rect width: one unit at the sides, 20 at the top and 32
   * at the bottom for labels and the legend. The window in display units covers the segment's
   * route slice with 20% margin, matches the map's aspect ratio, and is clamped inside the page
   * when it fits.
   */
  private static Frame frame(Source source, RectF rect) {
    float unit = rect.width() / 523F;
    RectF map = new RectF(rect.left + unit, rect.top + 20 * unit,
        rect.right - unit, rect.bottom - 32 * unit);
    if (map.width() < 10 || map.height() < 10) throw bad("Ruang peta terlalu kecil.");
    JSONArray slice = NativePlanning.sliceRoute(source.model().points(), source.model().from(),
        source.model().to());
    double left = Double.POSITIVE_INFINITY, right = Double.NEGATIVE_INFINITY;
    double top = Double.NEGATIVE_INFINITY, bottom = Double.POSITIVE_INFINITY;
    for (int index = 0; index < slice.length(); index += 1) {
      double[] projected = display(source, point(slice.optJSONArray(index)));
      left = Math.min(left, projected[0]);
      right = Math.max(right, projected[0]);
      bottom = Math.min(bottom, projected[1]);
      top = Math.max(top, projected[1]);
    }
    double spanX = right - left, spanY = top - bottom;
    // Padding is at least 1 unit, so a straight or single-point slice still gives a window with
    // nonzero size.
    double padding = Math.max(1, Math.max(spanX, spanY) * 0.04);
    double widthPdf = Math.max(padding, spanX) * 1.2;
    double heightPdf = Math.max(padding, spanY) * 1.2;
    double aspect = map.width() / map.height();
    // Only one side grows to match the aspect. Example: spans 100×20 become 120×24, and a 2:1 map
    // needs height 120/2 = 60.
    if (widthPdf / heightPdf < aspect) widthPdf = heightPdf * aspect;
    else heightPdf = widthPdf / aspect;
    double centreX = (left + right) / 2, centreY = (bottom + top) / 2;
    if (widthPdf <= source.width()) {
      centreX = Math.max(widthPdf / 2, Math.min(source.width() - widthPdf / 2, centreX));
    }
    if (heightPdf <= source.height()) {
      centreY = Math.max(heightPdf / 2, Math.min(source.height() - heightPdf / 2, centreY));
    }
    // The stored left and top are the window's minimum corner. `projector` and `renderPage` both
    // measure offsets from them.
    return new Frame(map, centreX - widthPdf / 2, centreY - heightPdf / 2, widthPdf, heightPdf);
  }

  /**
   * Converts an easting/northing to page display units: the projected-to-PDF matrix, then
   * `NativeGeoPdf.display` (values scaled by page width and height).
   */
  private static double[] display(Source source, double[] projected) {
    double[] pdf = NativeGeoPdf.transform(NativeGeoPdf.values(source.metadata().optJSONObject(
        "registration").optJSONArray("projectedToPdf")), projected);
    double[] normalized = NativeGeoPdf.display(source.metadata(), pdf);
    return new double[] {normalized[0] * source.width(), normalized[1] * source.height()};
  }

  /**
   * Maps display units linearly from the frame window onto `frame.map()` pixels, so the route
   * lines up with the page that `renderPage` draws with the same window.
   */
  private static Projector projector(Source source, Frame frame) {
    return (easting, northing) -> {
      double[] display = display(source, new double[] {easting, northing});
      return new float[] {frame.map().left + (float) ((display[0] - frame.left()) / frame.width())
              * frame.map().width(),
          frame.map().top + (float) ((display[1] - frame.top()) / frame.height())
              * frame.map().height()};
    };
  }

  /**
   * The matrix scales page points to display units (source size divided by page size) and then by
   * the window-to-bounds factor. It shifts so the window's minimum corner lands at
   * `bounds.left`/`top`. The page size must match the registration within 1.1 units or the overlay
   * would drift.
   */
  private static void renderPage(Source source, Frame frame, Bitmap target, RectF bounds)
      throws Exception {
    try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(
        source.file(), ParcelFileDescriptor.MODE_READ_ONLY);
        PdfRenderer renderer = new PdfRenderer(descriptor)) {
      int pageIndex = source.metadata().optInt("pageIndex", -1);
      if (pageIndex < 0 || pageIndex >= renderer.getPageCount()) {
        throw bad("Halaman sumber peta tidak tersedia.");
      }
      // The nested try closes the page before the renderer, which PdfRenderer requires.
      try (PdfRenderer.Page page = renderer.openPage(pageIndex)) {
        if (Math.abs(page.getWidth() - source.width()) > 1.1
            || Math.abs(page.getHeight() - source.height()) > 1.1) {
          throw bad("Bingkai tampilan PDF berbeda dari registrasi koordinat.");
        }
        float x = (float) (bounds.width() / frame.width());
        float y = (float) (bounds.height() / frame.height());
        Matrix matrix = new Matrix();
        matrix.setValues(new float[] {(float) (source.width() / page.getWidth()) * x, 0,
            bounds.left - (float) frame.left() * x, 0,
            (float) (source.height() / page.getHeight()) * y,
            bounds.top - (float) frame.top() * y, 0, 0, 1});
        // The clip rect is clamped to the bitmap because `bounds` can be fractional or extend past
        // the target.
        page.render(target, new Rect(Math.max(0, (int) Math.floor(bounds.left)),
            Math.max(0, (int) Math.floor(bounds.top)),
            Math.min(target.getWidth(), (int) Math.ceil(bounds.right)),
            Math.min(target.getHeight(), (int) Math.ceil(bounds.bottom))),
            matrix, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
      }
    }
  }

  /**
   * Draws the map border, route layers, legend and warning chips on top of a rendered page. The
   * overlay uses a rect inset by 5 units at the sides, 2 at the top and 16 at the bottom, so
   * labels clear the legend strip.
   */
  private static void finish(Canvas canvas, JSONObject segment, RectF rect, Source source, Frame frame) {
    float unit = rect.width() / 523F;
    Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    border.setStyle(Paint.Style.STROKE);
    border.setStrokeWidth(0.5F * unit);
    border.setColor(0xFFCBDCE7);
    canvas.drawRect(frame.map(), border);
    RectF label = new RectF(rect.left + 5 * unit, rect.top + 2 * unit, rect.right - 5 * unit,
        rect.bottom - 16 * unit);
    overlay(canvas, source.model(), label, projector(source, frame), unit);
    legend(canvas, new RectF(rect.left + 7 * unit, rect.bottom - 13 * unit,
        rect.right - 7 * unit, rect.bottom - unit), unit);
    // Without evidence, the chip is anchored to the bottom of the whole map. Gap and source-check
    // warnings use strips at the map's bottom and top.
    if (!source.model().evidence()) {
      smallWarning(canvas, frame.map(), "Belum ada bukti progres pada tanggal ini", unit);
    } else if (source.model().gaps()) {
      smallWarning(canvas, new RectF(frame.map().left, frame.map().bottom - 18 * unit,
          frame.map().right, frame.map().bottom),
          "Ada celah · batas menerus berbeda dari jumlah panjang selesai", unit);
    }
    if (source.model().evidence() && segment.isNull("actualM")) {
      smallWarning(canvas, new RectF(frame.map().left, frame.map().top, frame.map().right,
          frame.map().top + 20 * unit), "Ada sumber perlu diperiksa · ruas bukti sah tetap ditampilkan", unit);
    }
  }

  /**
   * Layer order matters: the planned route is dashed over a white underline, remaining ranges are
   * dashed on top, and previous and today ranges are solid over both. Labels share the `placed`
   * list, so each later label avoids the earlier ones.
   */
  private static void overlay(
      Canvas canvas, Model model, RectF rect, Projector projector, float unit) {
    drawPath(canvas, NativePlanning.sliceRoute(model.points(), model.from(), model.to()),
        projector, PLANNED, 7.3F * unit, true, true);
    for (Range range : model.remaining()) {
      drawPath(canvas, NativePlanning.sliceRoute(model.points(), range.from(), range.to()),
          projector, REMAINING, 3.6F * unit, true, false);
    }
    for (Range range : model.previous()) {
      drawPath(canvas, NativePlanning.sliceRoute(model.points(), range.from(), range.to()),
          projector, PREVIOUS, 4.5F * unit, false, false);
    }
    for (Range range : model.today()) {
      drawPath(canvas, NativePlanning.sliceRoute(model.points(), range.from(), range.to()),
          projector, TODAY, 4.5F * unit, false, false);
    }
    List<RectF> placed = new ArrayList<>();
    marker(canvas, projector, model.points(), model.from(), PLANNED, 3.2F * unit);
    marker(canvas, projector, model.points(), model.to(), REMAINING, 3.2F * unit);
    // When gaps exist and the contiguous run has not left the start, the start label also marks
    // the contiguous end.
    label(canvas, rect, projector, model.points(), model.from(), (model.gaps()
        && model.frontier() <= model.from() + TOLERANCE ? "AWAL / MENERUS · " : "AWAL · ")
        + sta(model.from()), PLANNED, unit, placed, 0);
    label(canvas, rect, projector, model.points(), model.to(), "AKHIR · " + sta(model.to()),
        PLANNED, unit, placed, 1);
    if (model.evidence() && !model.cumulative().isEmpty()) {
      // The previous frontier is shown only if it moved past the start and differs from today's
      // frontier, which avoids two labels at one point.
      if (model.previousFrontier() > model.from() + TOLERANCE
          && Math.abs(model.previousFrontier() - model.frontier()) > TOLERANCE) {
        marker(canvas, projector, model.points(), model.previousFrontier(), PREVIOUS, 2.7F * unit);
        label(canvas, rect, projector, model.points(), model.previousFrontier(),
            "Sebelumnya · " + sta(model.previousFrontier()), PREVIOUS, unit, placed, 2);
      }
      if (model.frontier() > model.from() + TOLERANCE) {
        marker(canvas, projector, model.points(), model.frontier(), TODAY, 4F * unit);
        label(canvas, rect, projector, model.points(), model.frontier(),
            (model.gaps() ? "MENERUS · " : "BATAS PROGRES · ") + sta(model.frontier()),
            TODAY, unit, placed, 3);
      }
      if (model.gaps()) {
        // The last cumulative range ends farthest, because `ranges` keeps the list sorted.
        double farthest = model.cumulative().get(model.cumulative().size() - 1).to();
        if (farthest > model.frontier() + TOLERANCE) {
          marker(canvas, projector, model.points(), farthest, PREVIOUS, 2.8F * unit);
          label(canvas, rect, projector, model.points(), farthest, "TERJAUH · " + sta(farthest),
              PREVIOUS, unit, placed, 4);
        }
      }
    }
  }

  private static void drawPath(Canvas canvas, JSONArray route, Projector projector,
      int color, float width, boolean dashed, boolean underline) {
    Path path = new Path();
    for (int index = 0; index < route.length(); index += 1) {
      float[] point = mapped(projector, point(route.optJSONArray(index)));
      if (index == 0) path.moveTo(point[0], point[1]);
      else path.lineTo(point[0], point[1]);
    }
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeCap(Paint.Cap.ROUND);
    paint.setStrokeJoin(Paint.Join.ROUND);
    if (underline) {
      paint.setColor(0xE8FFFFFF);
      // The underline is wider by 2.7/7.3 of the stroke width. For the planned width of 7.3 units
      // that is 10 units.
      paint.setStrokeWidth(width + width / 7.3F * 2.7F);
      canvas.drawPath(path, paint);
    }
    paint.setColor(color);
    paint.setStrokeWidth(width);
    if (dashed) paint.setPathEffect(new DashPathEffect(new float[] {width * 0.9F, width * 0.8F}, 0));
    canvas.drawPath(path, paint);
  }

  private static void marker(
      Canvas canvas, Projector projector, JSONArray route, double measure, int color, float radius) {
    float[] point = mapped(projector, NativePlanning.pointAt(route, measure));
    Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    fill.setColor(Color.WHITE);
    // A white halo 1.7 pixels wider keeps the coloured dot visible over lines of the same colour.
    canvas.drawCircle(point[0], point[1], radius + 1.7F, fill);
    fill.setColor(color);
    canvas.drawCircle(point[0], point[1], radius, fill);
  }

  /**
   * Fits the text into a chip no wider than the bounds. Ten candidates are tried: two centred on
   * the point at the top and bottom edges, and four evenly spaced positions along each edge. Score
   * is the distance to the point plus 10000 for each clash with a placed chip, and the lowest
   * score wins. Ties keep the earlier candidate.
   */
  private static void label(
      Canvas canvas, RectF bounds, Projector projector, JSONArray route, double measure, String text,
      int color, float unit, List<RectF> placed, int order) {
    float[] point = mapped(projector, NativePlanning.pointAt(route, measure));
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    paint.setTextSize(7.5F * unit);
    float horizontal = 4 * unit, height = 13 * unit;
    float maxWidth = bounds.width() - horizontal;
    String clipped = text;
    float width = Math.min(maxWidth, paint.measureText(clipped) + horizontal * 2);
    // Each pass removes two characters and adds an ellipsis, so the text shrinks by one character
    // per pass and never below a few characters.
    while (clipped.length() > 5 && paint.measureText(clipped) > width - horizontal * 2) {
      clipped = clipped.substring(0, clipped.length() - 2) + "…";
    }
    List<RectF> candidates = new ArrayList<>();
    float left = Math.max(bounds.left, Math.min(bounds.right - width, point[0] - width / 2));
    candidates.add(new RectF(left, bounds.top, left + width, bounds.top + height));
    candidates.add(new RectF(left, bounds.bottom - height, left + width, bounds.bottom));
    for (int index = 0; index < 4; index += 1) {
      float candidateLeft = bounds.left + (bounds.width() - width) * (index / 3F);
      candidates.add(new RectF(candidateLeft, bounds.top, candidateLeft + width, bounds.top + height));
      candidates.add(new RectF(candidateLeft, bounds.bottom - height,
          candidateLeft + width, bounds.bottom));
    }
    RectF chosen = null;
    double chosenScore = Double.POSITIVE_INFINITY;
    for (int index = 0; index < candidates.size(); index += 1) {
      RectF candidate = candidates.get(index);
      double score = Math.hypot(candidate.centerX() - point[0], candidate.centerY() - point[1]);
      for (RectF occupied : placed) {
        RectF expanded = new RectF(occupied);
        expanded.inset(-3 * unit, -3 * unit);
        if (RectF.intersects(expanded, candidate)) score += 10000;
      }
      // Start labels (order 0) favour the bottom centred slot and end labels (order 1) the top,
      // which helps them separate.
      if (order == 0 && index == 1 || order == 1 && index == 0) score -= 12 * unit;
      if (score < chosenScore) {
        chosen = candidate;
        chosenScore = score;
      }
    }
    if (chosen == null) return;
    placed.add(chosen);
    // The leader line ends on the chip edge nearer the point, kept inside the chip's padding.
    float pinX = Math.max(chosen.left + horizontal, Math.min(chosen.right - horizontal, point[0]));
    float pinY = point[1] < chosen.centerY() ? chosen.top : chosen.bottom;
    paint.setColor(color);
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(0.65F * unit);
    canvas.drawLine(point[0], point[1], pinX, pinY, paint);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(0xEF12364F);
    canvas.drawRoundRect(chosen, 3 * unit, 3 * unit, paint);
    paint.setColor(color == TODAY ? 0xFF7BFFF0 : Color.WHITE);
    Paint.FontMetrics metrics = paint.getFontMetrics();
    canvas.drawText(clipped, chosen.left + horizontal,
        chosen.centerY() - (metrics.ascent + metrics.descent) / 2, paint);
  }

  /**
   * Swatches match `drawPath`: planned and remaining are dashed. Each entry moves the cursor by
   * its text width plus 36 units. Entries do not wrap and can be cut off by the clip.
   */
  private static void legend(Canvas canvas, RectF rect, float unit) {
    String[] labels = {"Rencana", "Selesai sebelumnya", "Hari ini", "Belum terlapor"};
    int[] colours = {PLANNED, PREVIOUS, TODAY, REMAINING};
    float cursor = rect.left;
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    paint.setTextSize(6.8F * unit);
    for (int index = 0; index < 4; index += 1) {
      paint.setColor(colours[index]);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(2.4F * unit);
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setPathEffect(index == 0 || index == 3
          ? new DashPathEffect(new float[] {3 * unit, 2 * unit}, 0) : null);
      canvas.drawLine(cursor, rect.centerY(), cursor + 14 * unit, rect.centerY(), paint);
      paint.setPathEffect(null);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(INK);
      canvas.drawText(labels[index], cursor + 18 * unit, rect.centerY() + 2.5F * unit, paint);
      cursor += paint.measureText(labels[index]) + 18 * unit + 18 * unit;
    }
  }

  private static void unavailable(Canvas canvas, RectF rect, String title, String body) {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(0xFFF1F6FA);
    canvas.drawRect(rect, paint);
    // Unit is at least 0.5, so text in the error panel stays readable in a tiny rect.
    float unit = Math.max(0.5F, rect.width() / 523F);
    float x = rect.left + 16 * unit, y = rect.centerY() - 12 * unit;
    paint.setColor(INK);
    paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    paint.setTextSize(11 * unit);
    canvas.drawText(title, x, y, paint);
    paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    paint.setTextSize(8 * unit);
    paint.setColor(MUTED);
    wrap(canvas, paint, body, x, y + 17 * unit, rect.width() - 32 * unit, 11 * unit, 3);
  }

  private static void smallWarning(Canvas canvas, RectF rect, String text, float unit) {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    paint.setTextSize(7 * unit);
    String clipped = text;
    while (clipped.length() > 8 && paint.measureText(clipped) > rect.width() - 16 * unit) {
      clipped = clipped.substring(0, clipped.length() - 2) + "…";
    }
    float width = paint.measureText(clipped) + 10 * unit;
    // The chip is anchored at the bottom-left of `rect`: 13 units tall, 3 units up and 4 units in.
    RectF chip = new RectF(rect.left + 4 * unit, rect.bottom - 13 * unit - 3 * unit,
        Math.min(rect.right - 4 * unit, rect.left + 4 * unit + width), rect.bottom - 3 * unit);
    paint.setColor(0xE812364F);
    canvas.drawRoundRect(chip, 3 * unit, 3 * unit, paint);
    paint.setColor(Color.WHITE);
    canvas.drawText(clipped, chip.left + 5 * unit, chip.bottom - 4 * unit, paint);
  }

  /**
   * Breaks at the last space within the measured width, or mid-word if there is none. The last
   * allowed line gets an ellipsis when text remains.
   */
  private static void wrap(Canvas canvas, Paint paint, String text, float x, float y,
      float width, float leading, int maxLines) {
    String remaining = text;
    for (int line = 0; line < maxLines && !remaining.isEmpty(); line += 1) {
      int count = paint.breakText(remaining, true, width, null);
      if (count < 1) break;
      if (count < remaining.length()) {
        int break_ = remaining.lastIndexOf(' ', count);
        if (break_ > 0) count = break_;
      }
      String visible = remaining.substring(0, count);
      remaining = remaining.substring(count).trim();
      if (line == maxLines - 1 && !remaining.isEmpty()) {
        visible = visible + "…";
      }
      canvas.drawText(visible, x, y + line * leading, paint);
    }
  }

  /**
   * Rounds to hundredths, then splits into thousands and a three-digit remainder. Decimals appear
   * only when nonzero. Example: 1234.5 gives 123450, which prints "STA 1+234.50", and 1234.0
   * prints "STA 1+234".
   */
  private static String sta(double measure) {
    long rounded = Math.round(measure * 100);
    long whole = rounded / 100;
    return "STA " + whole / 1000 + "+" + String.format(Locale.ROOT, "%03d", whole % 1000)
        + ((rounded % 100) == 0 ? "" : String.format(Locale.ROOT, ".%02d", rounded % 100));
  }

  private static double[] point(JSONArray point) {
    if (point == null || point.length() != 2) throw bad("Titik jalur belum sah.");
    double x = point.optDouble(0, Double.NaN), y = point.optDouble(1, Double.NaN);
    if (!Double.isFinite(x) || !Double.isFinite(y)) throw bad("Koordinat jalur belum sah.");
    return new double[] {x, y};
  }

  /**
   * Also guards a projector passed in by callers of the public `overlay`, which could return null,
   * the wrong length or non-finite values.
   */
  private static float[] mapped(Projector projector, double[] point) {
    float[] result = projector.point(point[0], point[1]);
    if (result == null || result.length != 2 || !Float.isFinite(result[0])
        || !Float.isFinite(result[1])) throw bad("Pemetaan koordinat tampilan belum sah.");
    return result;
  }

  private static boolean validBox(RectF rect) {
    return Float.isFinite(rect.left) && Float.isFinite(rect.top) && Float.isFinite(rect.right)
        && Float.isFinite(rect.bottom) && rect.width() > 0 && rect.height() > 0;
  }

  /**
   * Example: 3000×2000 is 6M pixels, so scale = sqrt(4/6) ≈ 0.816 and the result is 2449×1632.
   */
  private static int[] bounded(int width, int height) {
    double scale = Math.min(1, Math.sqrt(MAX_PIXELS
        / (Math.max(1, width) * (double) Math.max(1, height))));
    return new int[] {Math.max(1, (int) Math.floor(width * scale)),
        Math.max(1, (int) Math.floor(height * scale))};
  }

  private static float sampleScale(Canvas canvas, RectF rect) {
    Matrix matrix = new Matrix();
    canvas.getMatrix(matrix);
    float[] values = new float[9];
    matrix.getValues(values);
    // The largest column length of the canvas matrix gives the effective zoom, including any
    // rotation.
    double best = Math.max(Math.hypot(values[0], values[3]), Math.hypot(values[1], values[4]));
    return (float) Math.max(best, 1600.0 / Math.max(1, rect.width()));
  }

  /**
   * Returns rather than throws, so each caller writes `throw bad(...)`.
   */
  private static IllegalArgumentException bad(String message) {
    return new IllegalArgumentException(message);
  }

  private static String reason(Exception failure) {
    String message = failure.getMessage();
    return message == null || message.isBlank()
        ? "Sumber peta atau rentang progres belum dapat diperiksa." : message;
  }

  /**
   * Maps an easting/northing to canvas pixels. `mapped` rejects any result that is not two finite
   * floats.
   */
  interface Projector {
    float[] point(double easting, double northing);
  }

  /**
   * Validated snapshot of one segment. The range lists are sorted and clipped to [from, to].
   */
  private record Model(JSONArray points, double from, double to, List<Range> cumulative,
      List<Range> previous, List<Range> today, List<Range> remaining, double frontier,
      double previousFrontier, boolean evidence, boolean gaps) {}

  private record Range(double from, double to) {}

  /**
   * `map` is the target pixel rect. The other fields are the page window in display units.
   */
  private record Frame(RectF map, double left, double top, double width, double height) {}

  /**
   * Holds the verified GeoPDF file, its stored metadata, the model, and the page display size
   * after rotation.
   */
  private record Source(File file, JSONObject metadata, Model model, double width, double height) {}
}
