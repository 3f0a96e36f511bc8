/*
 * Displays one PDF page with pinch zoom, double-tap zoom and panning, drawing page pixels through
 * a NativePdfViewport. The constructor validates the page identity and builds the source
 * descriptor; the viewport is created on attach and closed on detach. Geometry is layered: fit()
 * scales the page into the view minus margins, zoom multiplies that size, offsets pan from the
 * centered position, bound() clamps them and bounds() turns them into pageBounds for drawing and
 * zoom focus. Touch handling asks the parent not to intercept touches only while zoomed or
 * multi-finger, so a scrolling container still scrolls the page at fit.
 */
package id.co.cynolin.admin;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeDailyReportPageView extends View {
    /**
     * Zoom 1 shows the whole page fitted; 6 is the largest allowed.
     */
    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 6f;

    private final File pdf;
    private final JSONObject source;
    private final float sourceWidth;
    private final float sourceHeight;
    private final float margin;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG
            | Paint.ANTI_ALIAS_FLAG);
    private final RectF pageBounds = new RectF();
    private final ScaleGestureDetector scaling;
    private final GestureDetector gestures;
    /**
     * Null while detached.
     */
    private NativePdfViewport viewport;
    /**
     * Fitted page size in pixels at zoom 1, recomputed by fit().
     */
    private float fitWidth;
    private float fitHeight;
    private float zoom = MIN_ZOOM;
    /**
     * Pan offsets in pixels from the centered position, kept within bound().
     */
    private float offsetX;
    private float offsetY;

    NativeDailyReportPageView(Activity activity, File pdf, JSONObject pageIdentity,
                              String sha256) {
        super(activity);
        if (pdf == null || pageIdentity == null) throw new IllegalArgumentException(
                "PDF dan identitas halaman belum tersedia.");
        // Missing keys give -1 or NaN, which the check below rejects.
        int page = pageIdentity.optInt("pageIndex", -1);
        double width = pageIdentity.optDouble("width", Double.NaN);
        double height = pageIdentity.optDouble("height", Double.NaN);
        // Accepts the digest with or without a "sha256:" prefix; null becomes empty and fails the
        // 64 lowercase-hex match.
        String digest = sha256 == null ? "" : sha256.replaceFirst("^sha256:", "");
        if (page < 0 || !Double.isFinite(width) || !Double.isFinite(height)
                || width <= 0 || height <= 0 || width > 20_000 || height > 20_000
                || !digest.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("Ukuran, halaman atau sidik PDF belum sah.");
        }
        this.pdf = pdf;
        sourceWidth = (float) width;
        sourceHeight = (float) height;
        // An 8dp margin around the page.
        margin = getResources().getDisplayMetrics().density * 8f;
        // Descriptor for the viewport: the prefixed digest as id, the page index, a crop box
        // covering the full page from the origin, and no rotation.
        source = NativeSupply.obj("id", "sha256:" + digest, "pageIndex", page,
                "cropBox", new JSONArray().put(0).put(0).put(Double.valueOf(width)).put(Double.valueOf(height)),
                "rotation", 0);
        setFocusable(true);
        setClickable(true);
        setContentDescription("Pratinjau PDF halaman " + (page + 1)
                + ". Cubit untuk memperbesar. Ketuk dua kali untuk memperbesar "
                + "atau menampilkan satu halaman penuh.");
        scaling = new ScaleGestureDetector(activity,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override public boolean onScaleBegin(ScaleGestureDetector detector) {
                        // Keeps a scroll parent from stealing the pinch once it starts.
                        intercept(true);
                        return true;
                    }

                    @Override public boolean onScale(ScaleGestureDetector detector) {
                        // The scale factor is relative to the previous event, so it multiplies the
                        // current zoom.
                        zoomAt(zoom * detector.getScaleFactor(),
                                detector.getFocusX(), detector.getFocusY());
                        return true;
                    }

                    @Override public void onScaleEnd(ScaleGestureDetector detector) {
                        // After the pinch, touches go back to the parent only if the page is back
                        // at fit.
                        intercept(zoom > MIN_ZOOM + 0.001f);
                    }
                });
        gestures = new GestureDetector(activity,
                new GestureDetector.SimpleOnGestureListener() {
                    // Returning true on down is needed for the detector to report the taps and
                    // scrolls that follow.
                    @Override public boolean onDown(MotionEvent event) {
                        return true;
                    }

                    @Override public boolean onSingleTapUp(MotionEvent event) {
                        return performClick();
                    }

                    @Override public boolean onDoubleTap(MotionEvent event) {
                        // Double tap returns to fit when zoomed, otherwise zooms to 2x at the
                        // tapped point.
                        zoomAt(zoom > MIN_ZOOM + 0.01f ? MIN_ZOOM : 2f,
                                event.getX(), event.getY());
                        return true;
                    }

                    @Override public boolean onScroll(MotionEvent first,
                                                      MotionEvent event,
                                                      float distanceX,
                                                      float distanceY) {
                        if (scaling.isInProgress()) return true;
                        // At fit there is nothing to pan, so the offsets stay unchanged.
                        if (zoom <= MIN_ZOOM + 0.001f) return false;
                        // Scroll distance is previous minus current position, so subtracting moves
                        // the page with the finger.
                        offsetX -= distanceX;
                        offsetY -= distanceY;
                        bound();
                        invalidate();
                        intercept(true);
                        return true;
                    }
                });
    }

    /**
     * Zooms around the view center; non-finite or non-positive factors are ignored.
     */
    void zoomBy(float factor) {
        if (!Float.isFinite(factor) || factor <= 0) return;
        zoomAt(zoom * factor, getWidth() / 2f, getHeight() / 2f);
    }

    void fitPage() {
        zoom = MIN_ZOOM;
        offsetX = offsetY = 0;
        bound();
        intercept(false);
        invalidate();
    }

    float zoom() {
        return zoom;
    }

    String error() {
        return viewport == null ? "" : viewport.error();
    }

    /**
     * true means the parent must not intercept this view's touches.
     */
    private void intercept(boolean parent) {
        ViewParent value = getParent();
        if (value != null) value.requestDisallowInterceptTouchEvent(parent);
    }

    /**
     * Example: a 400x600 view with density 2 gives margin 16 and space 368x568; a 595x842 page
     * scales by min(0.618, 0.675)=0.618 to about 368x521. The 1px floor avoids a zero or negative
     * size before layout.
     */
    private void fit() {
        float availableWidth = Math.max(1f, getWidth() - margin * 2f);
        float availableHeight = Math.max(1f, getHeight() - margin * 2f);
        float scale = Math.min(availableWidth / sourceWidth,
                availableHeight / sourceHeight);
        fitWidth = sourceWidth * scale;
        fitHeight = sourceHeight * scale;
    }

    /**
     * Each offset may move at most half the overflow; continuing the fit example at zoom 2, width
     * 736 minus 368 gives ±184 horizontally and (1042-568)/2 gives about ±237 vertically. At fit
     * there is no overflow, so offsets clamp to 0.
     */
    private void bound() {
        fit();
        float availableWidth = Math.max(1f, getWidth() - margin * 2f);
        float availableHeight = Math.max(1f, getHeight() - margin * 2f);
        float maximumHorizontal = Math.max(0f,
                (fitWidth * zoom - availableWidth) / 2f);
        float maximumVertical = Math.max(0f,
                (fitHeight * zoom - availableHeight) / 2f);
        offsetX = Math.max(-maximumHorizontal,
                Math.min(maximumHorizontal, offsetX));
        offsetY = Math.max(-maximumVertical,
                Math.min(maximumVertical, offsetY));
    }

    /**
     * Page rectangle: the zoomed page centered in the view, shifted by the clamped offsets.
     */
    private void bounds() {
        bound();
        float width = fitWidth * zoom;
        float height = fitHeight * zoom;
        float left = (getWidth() - width) / 2f + offsetX;
        float top = (getHeight() - height) / 2f + offsetY;
        pageBounds.set(left, top, left + width, top + height);
    }

    /**
     * Keeps the page point under the focus fixed: its relative position is taken from the old
     * bounds, then offsets are solved so the same point lands under the focus at the new size. A
     * focus at the view center on a centered page gives relative 0.5 and offset 0.
     */
    private void zoomAt(float requested, float focusX, float focusY) {
        if (!Float.isFinite(requested)) return;
        // Refreshes pageBounds so the relative point is taken at the current zoom.
        bounds();
        float next = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, requested));
        // Ignores changes too small to matter, such as pinching further at a limit.
        if (Math.abs(next - zoom) < 0.0001f) return;
        float relativeX = (focusX - pageBounds.left)
                / Math.max(1f, pageBounds.width());
        float relativeY = (focusY - pageBounds.top)
                / Math.max(1f, pageBounds.height());
        zoom = next;
        // At fit the page is recentered instead of following the focus.
        if (zoom <= MIN_ZOOM + 0.001f) {
            offsetX = offsetY = 0;
        } else {
            float width = fitWidth * zoom;
            float height = fitHeight * zoom;
            offsetX = focusX - relativeX * width
                    - (getWidth() - width) / 2f;
            offsetY = focusY - relativeY * height
                    - (getHeight() - height) / 2f;
        }
        bound();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses 320dp as the width when the parent does not fix one; the height follows the page
        // aspect ratio plus both margins, e.g. width 736 with margin 16 and a 595x842 page gives
        // 704*842/595+32, about 1028.
        int defaultWidth = Math.round(320 * getResources().getDisplayMetrics().density);
        int width = resolveSize(defaultWidth, widthMeasureSpec);
        float availableWidth = Math.max(1f, width - margin * 2f);
        int height = Math.round(availableWidth * sourceHeight / sourceWidth
                + margin * 2f);
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Reclamps the offsets for the new size.
        bound();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The viewport is created once per attachment and reused across draws.
        if (viewport == null) viewport = new NativePdfViewport(this, pdf, source);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        intercept(false);
        // Releases the viewport on detach; a later attach creates a new one.
        if (viewport != null) {
            viewport.close();
            viewport = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Recomputed on every draw because size, zoom and offsets may all have changed.
        bounds();
        canvas.drawColor(0xffe8edf2);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xffffffff);
        canvas.drawRect(pageBounds, paint);
        paint.setColor(0xff66788a);
        paint.setTextSize(14f * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
        // The placeholder is drawn under the page content, so it stays visible only until the
        // viewport paints over it, or shows the failure text if the viewport reports an error.
        canvas.drawText(error().isBlank()
                        ? "Memuat pratinjau halaman…"
                        : "Pratinjau belum tersedia",
                getWidth() / 2f, getHeight() / 2f, paint);
        paint.setTextAlign(Paint.Align.LEFT);
        if (viewport != null) {
            // Tells the viewport the view size and where the page sits, then draws whatever it
            // has, clipped to the page rectangle.
            viewport.request(getWidth(), getHeight(), pageBounds.left,
                    pageBounds.top, pageBounds.width(), pageBounds.height());
            int saved = canvas.save();
            canvas.clipRect(pageBounds);
            viewport.draw(canvas, pageBounds.left, pageBounds.top,
                    pageBounds.width(), pageBounds.height());
            canvas.restoreToCount(saved);
        }
        // Outline around the page, at least 1px wide.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
        paint.setColor(0xffc3cdd6);
        canvas.drawRect(pageBounds, paint);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // A new gesture keeps the parent out only if the page is already zoomed.
        if (action == MotionEvent.ACTION_DOWN) intercept(zoom > MIN_ZOOM + 0.001f);
        if (event.getPointerCount() > 1) intercept(true);
        // Every event goes to both detectors so pinches and taps are recognized together.
        scaling.onTouchEvent(event);
        gestures.onTouchEvent(event);
        // After handling, the parent stays blocked only while the gesture continues with several
        // fingers, a pinch in progress or a zoomed page; lifting or cancelling always releases it.
        intercept(action != MotionEvent.ACTION_UP
                && action != MotionEvent.ACTION_CANCEL
                && (event.getPointerCount() > 1 || scaling.isInProgress()
                || zoom > MIN_ZOOM + 0.001f));
        // Always consumes the event so later events of the gesture reach this view.
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
}
