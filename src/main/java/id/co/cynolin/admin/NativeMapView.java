/*
 * Displays a map bitmap scaled to fit inside the view, with panning and pinch zoom, and draws
 * overlays on it: the registration bounds, saved routes, a working line with optional A/B end
 * markers and a selected point, or a progress overlay instead of those lines. Overlay points are
 * mapped through NativeGeoPdf.display to fractions of the bitmap. Each is placed on screen as left
 * + offsetX + fraction × bitmap size × fit × zoom, so layoutMap must run before any of these
 * fields are read. A single tap reverses that mapping, and the resulting PDF point is passed to
 * the Tap callback. While the view is attached and a PDF file is set, a NativePdfViewport paints
 * PDF detail over the bitmap.
 */
package id.co.cynolin.admin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.File;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeMapView extends View {
    /**
     * Upper zoom limit. Every path that sets zoom also clamps it to at least 1, so the map never
     * shrinks below its fitted size.
     */
    private static final float MAX_ZOOM = 256f;
    private final Bitmap bitmap;
    private final JSONObject source;
    private final JSONArray routes;
    private final JSONArray working;
    private final boolean interactive;
    private final Tap tap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaling;
    /**
     * Scale that fits the whole bitmap in the view, with left and top centring it. layoutMap
     * recomputes all three; fit stays 0 until the first layout.
     */
    private float fit;
    private float left;
    private float top;
    private float zoom = 1f;
    /**
     * Pan in screen pixels, added on top of left and top. constrainOffsets keeps the map covering
     * the view or centred in it.
     */
    private float offsetX;
    private float offsetY;
    private NativePdfViewport pdfViewport;
    private File pdfFile;
    /**
     * Private copy of the points to frame; it is applied again whenever the view size changes.
     */
    private JSONArray fittedPoints;
    private int fitPaddingDp = 28;
    /**
     * -1 means no working point is selected.
     */
    private int selectedWorkingPoint = -1;
    private boolean areaLabels;
    /**
     * When set, the line overlays are replaced by the progress overlay and the map underneath is
     * dimmed.
     */
    private JSONObject progressSheet;

    interface Tap {
        void at(double[] point);
    }

    NativeMapView(Context context, Bitmap bitmap, JSONObject source, JSONArray routes, JSONArray working, boolean interactive, Tap tap) {
        super(context);
        this.bitmap = bitmap;
        this.source = source;
        this.routes = routes;
        this.working = working;
        this.interactive = interactive;
        this.tap = tap;
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setBackgroundColor(Color.WHITE);
        setContentDescription(interactive ? "Peta GeoPDF. Cubit untuk memperbesar, geser untuk memindah. Ketuk dalam mode Gambar jalur untuk menambah titik."
                : "Ringkasan peta site dan jalur tersimpan");
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) { return true; }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                if (NativeMapView.this.tap != null) {
                    // Inverts the drawing transform to get a fraction of the bitmap. Example: left
                    // 0, offsetX -100, bitmap width 1000, fit 0.5, zoom 2 gives a drawn width of
                    // 1000, so a tap at x = 400 maps to (400 + 100) / 1000 = 0.5. Taps outside the
                    // map produce values outside 0..1 and are passed on unchanged.
                    double displayX = (event.getX() - left - offsetX) / (bitmap.getWidth() * fit * zoom);
                    double displayY = (event.getY() - top - offsetY) / (bitmap.getHeight() * fit * zoom);
                    NativeMapView.this.tap.at(NativeGeoPdf.pdfPoint(NativeMapView.this.source, displayX, displayY));
                }
                performClick();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) { reset(); return true; }

            @Override
            public boolean onScroll(MotionEvent first, MotionEvent second, float dx, float dy) {
                // Scrolling is ignored during a pinch so that two-finger movement only zooms. dx
                // is the distance since the last event, so subtracting it moves the map with the
                // finger.
                if (!scaling.isInProgress()) { offsetX -= dx; offsetY -= dy; mapChanged(); }
                return true;
            }
        });
        scaling = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                // The detector's scale factor is relative to the previous event, so multiplying
                // accumulates the pinch.
                zoomAt(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestures.setOnDoubleTapListener(null);
    }

    /**
     * Any open viewport is closed first. A new one is only created while attached; otherwise
     * onAttachedToWindow creates it from pdfFile. A null file just closes the viewport.
     */
    NativeMapView usePdf(File file) {
        if (pdfViewport != null) {
            pdfViewport.close();
            pdfViewport = null;
        }
        pdfFile = file;
        if (isAttachedToWindow() && file != null) pdfViewport = new NativePdfViewport(this, file, source);
        invalidate();
        return this;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The null check avoids creating a second viewport when usePdf already made one after
        // attachment.
        if (pdfFile != null && pdfViewport == null) pdfViewport = new NativePdfViewport(this, pdfFile, source);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Closing here frees the viewport while detached; pdfFile is kept, so reattaching
        // recreates it.
        if (pdfViewport != null) { pdfViewport.close(); pdfViewport = null; }
        super.onDetachedFromWindow();
    }

    void reset() {
        // mapChanged constrains the zeroed offsets, which re-centres the fitted map.
        zoom = 1f; offsetX = 0f; offsetY = 0f; mapChanged();
    }

    void zoomBy(float factor) { zoomAt(zoom * factor, getWidth() / 2f, getHeight() / 2f); }

    /**
     * The points are copied through a JSON text round trip; a failed copy clears the fit. Padding
     * is at least 12 dp. If the view has no size yet, onSizeChanged applies the fit later.
     */
    NativeMapView fitPoints(JSONArray points, int paddingDp) {
        try { fittedPoints = points == null ? null : new JSONArray(points.toString()); }
        catch (Exception ignored) { fittedPoints = null; }
        fitPaddingDp = Math.max(12, paddingDp);
        if (getWidth() > 0 && getHeight() > 0) applyPointFit();
        return this;
    }

    NativeMapView areaLabels(boolean enabled) {
        areaLabels = enabled;
        invalidate();
        return this;
    }

    NativeMapView progress(JSONObject payload) {
        progressSheet = payload == null ? null : NativeJson.copy(payload);
        // Area labels are switched off when a progress sheet is set and are not restored when it
        // is cleared.
        if (payload != null) areaLabels = false;
        invalidate();
        return this;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (width > 0 && height > 0 && fittedPoints != null) applyPointFit();
    }

    private void applyPointFit() {
        if (bitmap.isRecycled() || fittedPoints == null || fittedPoints.length() == 0 || getWidth() <= 0 || getHeight() <= 0) return;
        double minX = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        try {
            for (int i = 0; i < fittedPoints.length(); i++) {
                double[] point = NativeGeoPdf.display(source, NativeGeoPdf.values(fittedPoints.optJSONArray(i)));
                // A single non-finite point or one outside the bitmap aborts the whole fit,
                // leaving zoom and offsets unchanged.
                if (!Double.isFinite(point[0]) || !Double.isFinite(point[1])
                        || point[0] < 0 || point[0] > 1 || point[1] < 0 || point[1] > 1) return;
                minX = Math.min(minX, point[0]); maxX = Math.max(maxX, point[0]);
                minY = Math.min(minY, point[1]); maxY = Math.max(maxY, point[1]);
            }
        } catch (Exception ignored) { return; }
        layoutMap();
        float drawnWidth = bitmap.getWidth() * fit;
        float drawnHeight = bitmap.getHeight() * fit;
        // Padding is capped at a third of the shorter side so the usable space stays positive.
        float padding = Math.min(dp(fitPaddingDp), Math.min(getWidth(), getHeight()) / 3f);
        // The zoom is available space divided by the points' span in pixels at zoom 1. Example:
        // width 1080, padding 84, drawn width 1000, span 0.1 gives (1080 − 168) / 100 = 9.12. With
        // a zero span, the Math.max(1, …) denominator avoids dividing by zero, and the result is
        // clamped to MAX_ZOOM.
        float targetZoom = (float) Math.min(
                (getWidth() - padding * 2f) / Math.max(1d, drawnWidth * (maxX - minX)),
                (getHeight() - padding * 2f) / Math.max(1d, drawnHeight * (maxY - minY)));
        zoom = Math.max(1f, Math.min(MAX_ZOOM, targetZoom));
        // Solves left + offset + mid × drawn × zoom = width / 2, which puts the centre of the
        // points' bounds at the view centre.
        offsetX = getWidth() / 2f - left - (float) ((minX + maxX) / 2d) * drawnWidth * zoom;
        offsetY = getHeight() / 2f - top - (float) ((minY + maxY) / 2d) * drawnHeight * zoom;
        mapChanged();
    }

    private void zoomAt(float newZoom, float pivotX, float pivotY) {
        // NaN, infinite or non-positive zoom requests are ignored.
        if (!Float.isFinite(newZoom) || newZoom <= 0f) return;
        layoutMap();
        float oldZoom = zoom;
        zoom = Math.max(1f, Math.min(MAX_ZOOM, newZoom));
        // The ratio uses the clamped zoom, so the pivot stays fixed even when the limit is hit.
        float ratio = zoom / oldZoom;
        // Keeps the map point under the pivot in place by scaling its distance from the map
        // origin. Example: pivot 500, left 0, offset 0, zoom 1 → 2 gives an offset of 500 − 500 ×
        // 2 = −500, and that map point is drawn at −500 + 1000 = 500.
        offsetX = pivotX - left - (pivotX - left - offsetX) * ratio;
        offsetY = pivotY - top - (pivotY - top - offsetY) * ratio;
        mapChanged();
    }

    private void mapChanged() { constrainOffsets(); setStateDescription("Perbesaran " + String.format(Locale.ROOT, "%.1f", zoom) + " kali"); invalidate(); }

    private void constrainOffsets() {
        // Before the first layoutMap, fit is 0 and there is nothing to constrain yet.
        if (fit <= 0) return;
        float drawnWidth = bitmap.getWidth() * fit * zoom;
        float drawnHeight = bitmap.getHeight() * fit * zoom;
        // A map narrower than the view is centred. Otherwise the offset is clamped so the left
        // edge stays at or before 0 and the right edge at or after the view width, leaving no gap.
        if (drawnWidth <= getWidth()) offsetX = (getWidth() - drawnWidth) / 2f - left;
        else offsetX = Math.max(getWidth() - left - drawnWidth, Math.min(-left, offsetX));
        if (drawnHeight <= getHeight()) offsetY = (getHeight() - drawnHeight) / 2f - top;
        else offsetY = Math.max(getHeight() - top - drawnHeight, Math.min(-top, offsetY));
    }

    private void layoutMap() {
        // The smaller ratio letterboxes the bitmap. Example: view 1080×1920, bitmap 2000×1000
        // gives fit = min(0.54, 1.92) = 0.54, left = 0, top = (1920 − 540) / 2 = 690.
        fit = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        left = (getWidth() - bitmap.getWidth() * fit) / 2f;
        top = (getHeight() - bitmap.getHeight() * fit) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap.isRecycled()) return;
        // Layout and clamping are recomputed on every draw because the view size may have changed
        // since the last gesture.
        layoutMap(); constrainOffsets();
        // With a progress sheet, the map is drawn into a layer at alpha 110 of 255 to dim it.
        // Otherwise a plain save is used, so restoreToCount below works the same either way.
        int restoreProgress = progressSheet == null ? canvas.save()
                : canvas.saveLayerAlpha(new RectF(0, 0, getWidth(), getHeight()), 110);
        canvas.save();
        canvas.translate(left + offsetX, top + offsetY);
        canvas.scale(fit * zoom, fit * zoom);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        canvas.restore();
        // The viewport gets the same screen rectangle as the bitmap and is drawn after it, so it
        // paints over it.
        if (pdfViewport != null) {
            float drawnWidth = bitmap.getWidth() * fit * zoom;
            float drawnHeight = bitmap.getHeight() * fit * zoom;
            pdfViewport.request(getWidth(), getHeight(), left + offsetX, top + offsetY, drawnWidth, drawnHeight);
            pdfViewport.draw(canvas, left + offsetX, top + offsetY, drawnWidth, drawnHeight);
        }
        canvas.restoreToCount(restoreProgress);
        if (progressSheet != null) {
            drawProgress(canvas);
        } else {
            drawLine(canvas, source.optJSONObject("registration").optJSONArray("bounds"), 0x9901458C, true, false);
            for (int i = 0; i < routes.length(); i++) {
                drawLine(canvas, routes.optJSONObject(i).optJSONObject("source").optJSONArray("pdfPoints"),
                        0xFF01458C, false, true);
            }
            // On the working line, vertex dots are hidden while area labels are on; A and B
            // markers at the first and last points take their place.
            drawLine(canvas, working, 0xFFD71920, false, !areaLabels);
            if (areaLabels && working.length() > 1) {
                drawAreaEnd(canvas, 0, "A"); drawAreaEnd(canvas, working.length() - 1, "B");
            }
            drawSelectedWorkingPoint(canvas);
        }
        if (interactive) drawZoom(canvas);
    }

    private void drawProgress(Canvas canvas) {
        try {
            // A missing registration key or any failure in the overlay falls through to the catch,
            // which draws an error line instead.
            double[] projectedToPdf = NativeGeoPdf.values(source.getJSONObject("registration").getJSONArray("projectedToPdf"));
            NativeProgressMap.overlay(canvas, progressSheet,
                    new RectF(0, 0, getWidth(), getHeight()), (easting, northing) -> {
                // Maps easting/northing through the projected-to-PDF matrix, then to a bitmap
                // fraction, then to screen pixels with the same formula as the lines.
                double[] pdf = NativeGeoPdf.transform(projectedToPdf, new double[]{easting, northing});
                double[] display = NativeGeoPdf.display(source, pdf);
                return new float[]{left + offsetX + (float) display[0] * bitmap.getWidth() * fit * zoom,
                        top + offsetY + (float) display[1] * bitmap.getHeight() * fit * zoom};
            }, getResources().getDisplayMetrics().scaledDensity * 1.6f);
        } catch (Exception ignored) {
            paint.setStyle(Paint.Style.FILL); paint.setColor(0xFF9E2439);
            paint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 12f);
            canvas.drawText("Lapisan progres belum dapat dibaca.", dp(12),
                    getHeight() - dp(16), paint);
        }
    }

    private void drawAreaEnd(Canvas canvas, int pointIndex, String label) {
        double[] display = NativeGeoPdf.display(source, NativeGeoPdf.values(working.optJSONArray(pointIndex)));
        float x = left + offsetX + (float) display[0] * bitmap.getWidth() * fit * zoom;
        float y = top + offsetY + (float) display[1] * bitmap.getHeight() * fit * zoom;
        paint.setStyle(Paint.Style.FILL); paint.setColor(0xFFFFFFFF);
        canvas.drawCircle(x, y, dp(12), paint);
        paint.setColor(0xFFC81D35);
        canvas.drawCircle(x, y, dp(10), paint);
        paint.setColor(0xFFFFFFFF);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 12f);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // The ascent is negative, so this offset centres the glyphs vertically on the circle.
        canvas.drawText(label, x, y - (metrics.ascent + metrics.descent) / 2f, paint);
        // The paint is shared, so left alignment is restored for the other drawing methods.
        paint.setTextAlign(Paint.Align.LEFT);
    }

    private void drawZoom(Canvas canvas) {
        String label = "Zoom " + String.format(Locale.ROOT, "%.1f", zoom) + "×";
        // A notice is appended whenever the viewport reports a non-blank error.
        if (pdfViewport != null && !pdfViewport.error().isBlank()) label += " · detail PDF belum terbuka";
        paint.setStyle(Paint.Style.FILL); paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        paint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 14f);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float textWidth = paint.measureText(label);
        float height = metrics.descent - metrics.ascent + dp(12);
        float padding = dp(8);
        RectF background = new RectF(padding, padding, padding + textWidth + dp(16), padding + height);
        paint.setColor(0xDE142B42); canvas.drawRoundRect(background, dp(10), dp(10), paint);
        paint.setColor(0xFFFFFFFF);
        // Subtracting the negative ascent places the top of the text 6 dp inside the box.
        canvas.drawText(label, padding + dp(8), padding + dp(6) - metrics.ascent, paint);
    }

    private void drawLine(Canvas canvas, JSONArray points, int color, boolean closed, boolean drawVertices) {
        if (points == null || points.length() == 0) return;
        Path path = new Path();
        for (int i = 0; i < points.length(); i++) {
            double[] point = NativeGeoPdf.display(source, NativeGeoPdf.values(points.optJSONArray(i)));
            float x = left + offsetX + (float) point[0] * bitmap.getWidth() * fit * zoom;
            float y = top + offsetY + (float) point[1] * bitmap.getHeight() * fit * zoom;
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        if (closed) path.close();
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeJoin(Paint.Join.ROUND); paint.setStrokeCap(Paint.Cap.ROUND);
        // A wide white stroke is drawn under the coloured line so it stays visible on any map
        // colour.
        paint.setStrokeWidth(dp(6)); paint.setColor(0xFFFFFFFF); canvas.drawPath(path, paint);
        paint.setStrokeWidth(dp(closed ? 1 : 3)); paint.setColor(color); canvas.drawPath(path, paint);
        if (drawVertices) {
            for (int i = 0; i < points.length(); i++) {
                double[] point = NativeGeoPdf.display(source, NativeGeoPdf.values(points.optJSONArray(i)));
                float x = left + offsetX + (float) point[0] * bitmap.getWidth() * fit * zoom;
                float y = top + offsetY + (float) point[1] * bitmap.getHeight() * fit * zoom;
                paint.setStyle(Paint.Style.FILL); paint.setColor(0xFFFFFFFF); canvas.drawCircle(x, y, dp(5), paint);
                paint.setColor(color); canvas.drawCircle(x, y, dp(3), paint);
            }
        }
    }

    /**
     * Distances are measured in screen pixels at the current zoom and pan. The method returns the
     * closest working point within thresholdDp, or -1 if none qualifies. Because the test is <=,
     * the later index wins on equal distances.
     */
    int nearestWorkingPoint(double[] pdfPoint, int thresholdDp) {
        if (bitmap.isRecycled() || getWidth() <= 0 || getHeight() <= 0) return -1;
        layoutMap(); constrainOffsets();
        double[] target = NativeGeoPdf.display(source, pdfPoint);
        double bestDistance = dp(thresholdDp);
        int bestIndex = -1;
        for (int i = 0; i < working.length(); i++) {
            double[] point = NativeGeoPdf.display(source, NativeGeoPdf.values(working.optJSONArray(i)));
            double distance = Math.hypot((point[0] - target[0]) * bitmap.getWidth() * fit * zoom,
                    (point[1] - target[1]) * bitmap.getHeight() * fit * zoom);
            if (distance <= bestDistance) { bestDistance = distance; bestIndex = i; }
        }
        return bestIndex;
    }

    void setSelectedWorkingPoint(int index) {
        // Any out-of-range index clears the selection.
        selectedWorkingPoint = index < 0 || index >= working.length() ? -1 : index;
        invalidate();
    }

    private void drawSelectedWorkingPoint(Canvas canvas) {
        if (selectedWorkingPoint < 0 || selectedWorkingPoint >= working.length()) return;
        double[] point = NativeGeoPdf.display(source, NativeGeoPdf.values(working.optJSONArray(selectedWorkingPoint)));
        float x = left + offsetX + (float) point[0] * bitmap.getWidth() * fit * zoom;
        float y = top + offsetY + (float) point[1] * bitmap.getHeight() * fit * zoom;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF); canvas.drawCircle(x, y, dp(11), paint);
        paint.setColor(0xFFFF9C26); canvas.drawCircle(x, y, dp(8), paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2));
        paint.setColor(0xFF142B42); canvas.drawCircle(x, y, dp(11), paint);
        paint.setStyle(Paint.Style.FILL);
    }

    private float dp(float value) { return value * getResources().getDisplayMetrics().density; }
    @Override public boolean performClick() { super.performClick(); return true; }

    /**
     * Set once a second pointer appears and kept until the next ACTION_DOWN, so a pinch never ends
     * as a tap or scroll.
     */
    private boolean multiTouch;

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Non-interactive views use the default touch handling and ignore gestures.
        if (!interactive) return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) multiTouch = false;
        if (event.getPointerCount() > 1) multiTouch = true;
        // Stops a scrolling parent from taking over the gesture until it ends with up or cancel.
        getParent().requestDisallowInterceptTouchEvent(
                event.getActionMasked() != MotionEvent.ACTION_UP && event.getActionMasked() != MotionEvent.ACTION_CANCEL);
        scaling.onTouchEvent(event);
        if (!multiTouch) gestures.onTouchEvent(event);
        else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // A cancel copy resets the gesture detector after a multi-touch gesture; the copy is
            // recycled once used.
            MotionEvent cancel = MotionEvent.obtain(event); cancel.setAction(MotionEvent.ACTION_CANCEL);
            gestures.onTouchEvent(cancel); cancel.recycle();
        }
        return true;
    }
}
