/*
 * Builds a vertical layout holding a clipped, framed site map preview with caption lines beneath
 * it, either from a server-supplied JPEG payload or from a map stored on the device for one site,
 * and shows a centred placeholder when no map can be shown. The local path picks the map from a
 * saved preference, validates its crop box and registration bounds, decodes a downsampled
 * thumbnail and keeps only routes whose points project to finite display coordinates. A slow,
 * endlessly reversing zoom on the preview is started and stopped by the frame's attach, detach and
 * window-visibility callbacks and by setMotionEnabled. close recycles the bitmap and cuts the
 * frame's link back to this object, and repeated calls do nothing.
 */
package id.co.cynolin.admin;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;

/**
 * Owns the decoded bitmap, so callers must call close when the view is discarded to recycle it.
 */
final class NativeSiteTourMap implements AutoCloseable {
    private final Activity activity;
    private final LinearLayout content;
    private final MapFrame frame;
    private Bitmap bitmap;
    private NativeMapView map;
    /**
     * The view that the zoom animation scales; it stays null when a placeholder is shown, which
     * makes updateMotion skip the animation.
     */
    private View motionView;
    private ValueAnimator motion;
    private boolean motionEnabled = true, closed;

    static NativeSiteTourMap create(Activity activity, NativeStore database, String siteKey, String siteLabel) {
        return new NativeSiteTourMap(activity, database, siteKey, siteLabel);
    }

    static NativeSiteTourMap createRemote(Activity activity, org.json.JSONObject image) {
        return new NativeSiteTourMap(activity, image);
    }

    View view() {
        return content;
    }

    /**
     * Any failure closes the partly built object and throws, so the caller never receives an
     * instance without a usable preview.
     */
    private NativeSiteTourMap(Activity activity, org.json.JSONObject image) {
        this(activity);
        try {
            byte[] bytes = NativeCompanySiteMap.jpeg(image);
            android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
            // Keeps the decoded pixel size equal to the encoded size so the width and height check
            // below compares like with like.
            options.inScaled = false;
            bitmap = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            // The decoded size must equal the declared size exactly; a payload declaring 800 wide
            // that decodes to 799 is rejected, and a missing width reads as 0, which no decoded
            // bitmap can match.
            if (bitmap == null || bitmap.getWidth() != image.optInt("width")
                    || bitmap.getHeight() != image.optInt("height"))
                throw new IllegalArgumentException("Pratinjau peta acuan belum dapat dibaca.");
            ImageView preview = new ImageView(activity);
            preview.setImageBitmap(bitmap);
            preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
            preview.setContentDescription("Peta acuan dari dokumen " + image.optString("fileName")
                    + ". Bukan GPS langsung atau warna progres pekerjaan saat ini.");
            motionView = preview;
            frame.addView(preview, new FrameLayout.LayoutParams(-1, dp(previewHeight())));
            caption("Peta acuan dari dokumen", 0xffd0deeb);
            caption(image.optString("fileName"), 0xfff7fbff);
        } catch (Exception | OutOfMemoryError error) {
            close();
            throw new IllegalArgumentException("Peta acuan server belum dapat ditampilkan.", error);
        }
    }

    /**
     * Failures inside the try block do not reach the caller; they replace the frame contents with
     * an error placeholder.
     */
    private NativeSiteTourMap(Activity activity, NativeStore database, String siteKey, String siteLabel) {
        this(activity);
        try {
            // A blank key jumps to the catch block and so shows the error placeholder, not the
            // missing-map one.
            if (siteKey == null || siteKey.isBlank()) throw new IllegalStateException();
            org.json.JSONArray maps = NativeMaps.list(database, siteKey);
            // The preference key "map:" plus the site key holds the chosen map id; with no saved
            // choice the empty default matches no real id, so the second pass decides.
            String selected = activity.getPreferences(Activity.MODE_PRIVATE).getString("map:" + siteKey, "");
            org.json.JSONObject selectedMap = null;
            for (int i = 0; i < maps.length(); i++) {
                org.json.JSONObject candidate = maps.optJSONObject(i);
                if (candidate != null && candidate.optString("site").equals(siteKey)
                        && candidate.optString("id").equals(selected)) {
                    selectedMap = candidate;
                    break;
                }
            }
            // Fallback: the first listed map of this site, in list order.
            if (selectedMap == null) {
                for (int i = 0; i < maps.length(); i++) {
                    org.json.JSONObject candidate = maps.optJSONObject(i);
                    if (candidate != null && candidate.optString("site").equals(siteKey)) {
                        selectedMap = candidate;
                        break;
                    }
                }
            }
            // Having no map is not an error: this placeholder leaves motionView null, so no
            // animation runs.
            if (selectedMap == null) {
                empty("Peta site belum tersedia di perangkat ini", siteLabel);
                return;
            }
            org.json.JSONObject source = selectedMap.optJSONObject("source");
            requireSource(source);
            File image = NativeMaps.thumbnail(activity, selectedMap);
            if (!image.isFile()) throw new IllegalStateException();
            android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
            // A bounds-only decode reads the image size without allocating pixels.
            bounds.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeFile(image.getAbsolutePath(), bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IllegalStateException();
            android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
            options.inSampleSize = 1;
            // Doubles the sample size until the longest side fits 1024 using integer division; a
            // 3000x2000 image gives 3000, then 1500 at 2, then 750 at 4, so inSampleSize ends at
            // 4.
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 1024)
                options.inSampleSize *= 2;
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = android.graphics.BitmapFactory.decodeFile(image.getAbsolutePath(), options);
            if (bitmap == null) throw new IllegalStateException();
            // Each saved route is checked on its own, so a bad route is dropped and counted
            // instead of failing the whole map.
            org.json.JSONArray saved = NativeMaps.routes(database, selectedMap.optString("id"));
            org.json.JSONArray valid = new org.json.JSONArray();
            int rejected = 0;
            for (int i = 0; i < saved.length(); i++) {
                org.json.JSONObject route = saved.optJSONObject(i);
                if (validRoute(source, route)) valid.put(route);
                else rejected++;
            }
            map = new NativeMapView(activity, bitmap, source, valid, new org.json.JSONArray(),
                    false, null);
            motionView = map;
            map.setContentDescription("Peta GeoPDF " + siteLabel + ". Sumber " + source.optString("fileName")
                    + ". " + valid.length() + " jalur tersimpan.");
            frame.addView(map, new FrameLayout.LayoutParams(-1, dp(previewHeight())));
            caption(source.optString("fileName"), 0xfff7fbff);
            caption("GeoPDF di perangkat ini · " + valid.length() + " jalur tersimpan", 0xffd0deeb);
            // The warning caption appears only when at least one route was dropped.
            if (rejected > 0)
                caption("Sebagian jalur belum dapat ditampilkan. Periksa peta sumber.", 0xffffa6af);
        } catch (Exception | OutOfMemoryError error) {
            // Removes any partly added view and recycles the bitmap before showing the error
            // placeholder, so no half-built map stays on screen.
            frame.removeAllViews();
            map = null;
            motionView = null;
            if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
            bitmap = null;
            empty("Peta site belum dapat ditampilkan", "Periksa GeoPDF tersimpan untuk " + siteLabel + ".");
        }
    }

    /**
     * Throws unless a registration object exists, the crop box has four finite values with
     * positive width and height, and registration bounds hold 3 to 2000 points that each pass
     * requirePoint.
     */
    private static void requireSource(org.json.JSONObject source) {
        if (source == null || source.optJSONObject("registration") == null) throw new IllegalArgumentException();
        double[] rect = NativeGeoPdf.values(source.optJSONArray("cropBox"));
        if (rect.length != 4 || rect[2] <= rect[0] || rect[3] <= rect[1])
            throw new IllegalArgumentException();
        // Needed because comparisons with NaN are false, so a NaN corner would pass the size check
        // above.
        for (double value : rect) if (!Double.isFinite(value)) throw new IllegalArgumentException();
        org.json.JSONArray bounds = source.optJSONObject("registration").optJSONArray("bounds");
        if (bounds == null || bounds.length() < 3 || bounds.length() > 2000)
            throw new IllegalArgumentException();
        for (int i = 0; i < bounds.length(); i++) requirePoint(source, bounds.optJSONArray(i));
    }

    /**
     * A point must have two finite PDF coordinates that also map through NativeGeoPdf.display to
     * finite display coordinates.
     */
    private static void requirePoint(org.json.JSONObject source, org.json.JSONArray value) {
        double[] pdf = NativeGeoPdf.values(value);
        if (pdf.length != 2 || !Double.isFinite(pdf[0]) || !Double.isFinite(pdf[1]))
            throw new IllegalArgumentException();
        double[] display = NativeGeoPdf.display(source, pdf);
        if (!Double.isFinite(display[0]) || !Double.isFinite(display[1]))
            throw new IllegalArgumentException();
    }

    /**
     * A route counts only if its source refers to this map's id and has 2 to 2000 points that all
     * pass requirePoint; a null route or any thrown exception yields false.
     */
    private static boolean validRoute(org.json.JSONObject source, org.json.JSONObject route) {
        try {
            org.json.JSONObject geometry = route == null ? null : route.optJSONObject("source");
            if (geometry == null || !geometry.optString("mapId").equals(source.optString("id"))) return false;
            org.json.JSONArray points = geometry.optJSONArray("pdfPoints");
            if (points == null || points.length() < 2 || points.length() > 2000) return false;
            for (int i = 0; i < points.length(); i++) requirePoint(source, points.optJSONArray(i));
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    /**
     * Shared setup for both public paths: the frame keeps a back-reference so its window callbacks
     * can drive the animation.
     */
    private NativeSiteTourMap(Activity activity) {
        this.activity = activity;
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        frame = new MapFrame(activity, this);
        frame.setBackground(NativeUiTheme.surface(activity, Color.WHITE, 16, true));
        frame.setClipToOutline(true);
        frame.setClipChildren(true);
        // The minimum height keeps the frame the same size whether it holds a map or a
        // placeholder.
        frame.setMinimumHeight(dp(previewHeight()));
        content.addView(frame, new LinearLayout.LayoutParams(-1, -2));
    }
    private int dp(float value) { return NativeUiTheme.dp(activity, value); }
    private android.widget.TextView text(String value, int color) {
        android.widget.TextView view = new android.widget.TextView(activity);
        view.setText(value);
        view.setTextSize(14);
        view.setTextColor(color);
        view.setLineSpacing(dp(2), 1);
        NativeUiTheme.textFace(view, false);
        return view;
    }
    /**
     * Picks the preview height in dp from the screen height: 700 dp falls in the middle bucket and
     * gives 168, under 600 gives 144, and 900 or more gives 224.
     */
    private int previewHeight() {
        int height = activity.getResources().getConfiguration().screenHeightDp;
        return height < 600 ? 144 : height < 900 ? 168 : 224;
    }
    /**
     * Captions are appended under the frame in call order.
     */
    private void caption(String value, int color) {
        android.widget.TextView view = text(value, color);
        LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(-1, -2);
        layout.topMargin = dp(6);
        content.addView(view, layout);
    }
    private void empty(String title, String detail) {
        LinearLayout empty = new LinearLayout(activity);
        empty.setOrientation(LinearLayout.VERTICAL);
        empty.setGravity(Gravity.CENTER);
        empty.setPadding(dp(20), dp(20), dp(20), dp(20));
        ImageView icon = new ImageView(activity);
        icon.setImageResource(R.drawable.dash_map);
        icon.setColorFilter(0xffb8ddff);
        // The icon is decorative, so accessibility services skip it and read only the two text
        // lines.
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        empty.addView(icon, new LinearLayout.LayoutParams(dp(42), dp(42)));
        android.widget.TextView heading = text(title, 0xfff7fbff);
        heading.setGravity(Gravity.CENTER);
        NativeUiTheme.textFace(heading, true);
        LinearLayout.LayoutParams headingLayout = new LinearLayout.LayoutParams(-1, -2);
        headingLayout.topMargin = dp(12);
        empty.addView(heading, headingLayout);
        android.widget.TextView description = text(detail, 0xffd0deeb);
        description.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams descriptionLayout = new LinearLayout.LayoutParams(-1, -2);
        descriptionLayout.topMargin = dp(6);
        empty.addView(description, descriptionLayout);
        frame.addView(empty, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
    }

    /**
     * Takes effect at once, starting or stopping the zoom as needed.
     */
    void setMotionEnabled(boolean enabled) {
        motionEnabled = enabled;
        updateMotion();
    }

    /**
     * Always cancels the current animator first, so repeated calls never stack animators; a new
     * one starts only when all conditions below hold.
     */
    private void updateMotion() {
        stopMotion();
        android.view.accessibility.AccessibilityManager accessibility =
                activity.getSystemService(android.view.accessibility.AccessibilityManager.class);
        // Motion is suppressed when the object is closed, the frame is detached or hidden, system
        // animations are off, or touch exploration is on.
        if (closed || !motionEnabled || motionView == null || !frame.isAttachedToWindow()
                || frame.getWindowVisibility() != View.VISIBLE || !ValueAnimator.areAnimatorsEnabled()
                || accessibility != null && accessibility.isTouchExplorationEnabled()) return;
        // Scales between 1 and 1.035 over 12 seconds each way, so one full zoom in and out takes
        // 24 seconds.
        motion = ValueAnimator.ofFloat(1f, 1.035f);
        motion.setDuration(12000);
        motion.setRepeatCount(ValueAnimator.INFINITE);
        motion.setRepeatMode(ValueAnimator.REVERSE);
        motion.addUpdateListener(animation -> {
            // Guards against a frame delivered after close or after the view was cleared.
            if (motionView == null || closed) return;
            float value = (float) animation.getAnimatedValue();
            motionView.setScaleX(value);
            motionView.setScaleY(value);
        });
        motion.start();
    }

    /**
     * Resets the scale to 1 so a stopped preview is not left slightly enlarged.
     */
    private void stopMotion() {
        if (motion != null) {
            motion.cancel();
            motion.removeAllUpdateListeners();
            motion = null;
        }
        if (motionView != null) {
            motionView.setScaleX(1f);
            motionView.setScaleY(1f);
        }
    }

    @Override public void close() {
        if (closed) return;
        closed = true;
        stopMotion();
        // Clearing owner means later attach or visibility callbacks on the frame no longer touch
        // this closed object.
        frame.owner = null;
        frame.removeAllViews();
        map = null;
        motionView = null;
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        bitmap = null;
    }

    /**
     * Frame that forwards its window lifecycle to the owning map so the animation follows
     * attachment and visibility.
     */
    private static final class MapFrame extends FrameLayout {
        private NativeSiteTourMap owner;
        MapFrame(Activity activity, NativeSiteTourMap owner) {
            super(activity);
            this.owner = owner;
        }
        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (owner != null) owner.updateMotion();
        }
        @Override protected void onDetachedFromWindow() {
            // Stopped before super so the animator is cancelled while the view is still attached.
            if (owner != null) owner.stopMotion();
            super.onDetachedFromWindow();
        }
        @Override protected void onWindowVisibilityChanged(int visibility) {
            super.onWindowVisibilityChanged(visibility);
            if (owner != null) owner.updateMotion();
        }
    }
}
