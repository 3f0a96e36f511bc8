/*
 * Paints a full-screen backdrop in three layers: an opaque base color, a shared photo scaled to
 * cover the bounds with its center kept in view, and a vertical gradient wash on top. The photo is
 * decoded once per process and kept in a static field. Each bounds change recomputes the crop
 * matrix and the gradient, and draw only replays them.
 */
package id.co.cynolin.admin;

import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

final class NativeGlassBackdrop extends Drawable {
    private static android.graphics.Bitmap photograph;
    private final android.graphics.Paint paint =
            new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.FILTER_BITMAP_FLAG);
    private final android.graphics.RectF frame = new android.graphics.RectF();
    private final android.graphics.Matrix crop = new android.graphics.Matrix();
    private android.graphics.Shader shade;

    NativeGlassBackdrop(android.content.Context context) {
        // Decoding happens under the class lock, so two instances created together still load the
        // bitmap only once. If decoding fails the field stays null, and draw falls back to the
        // color and the wash.
        synchronized (NativeGlassBackdrop.class) {
            if (photograph == null) {
                android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
                // Turning off inScaled keeps the bitmap at its stored pixel size instead of
                // scaling it for screen density.
                options.inScaled = false;
                photograph = android.graphics.BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.dm_starfield_poster88, options);
            }
        }
    }

    @Override protected void onBoundsChange(android.graphics.Rect bounds) {
        frame.set(bounds);
        if (photograph != null) {
            // The larger ratio makes the photo cover the frame, and the translation centers the
            // overflow. For example, a 1000x1000 photo in a 1080x1920 frame gets scale 1.92,
            // becomes 1920x1920 and is shifted left by 420 pixels.
            float scale = Math.max(frame.width() / photograph.getWidth(), frame.height() / photograph.getHeight());
            crop.setScale(scale, scale);
            crop.postTranslate(frame.centerX() - photograph.getWidth() * scale / 2f,
                    frame.centerY() - photograph.getHeight() * scale / 2f);
        }
        shade = new android.graphics.LinearGradient(0, frame.top, 0, frame.bottom,
                new int[] { 0x1A071425, 0x10071425, 0x26071425 }, new float[] { 0f, 0.42f, 1f },
                android.graphics.Shader.TileMode.CLAMP);
    }

    @Override public void draw(android.graphics.Canvas canvas) {
        canvas.drawColor(0xFF0D1C2A);
        if (photograph != null) {
            paint.setShader(null);
            canvas.drawBitmap(photograph, crop, paint);
        }
        paint.setShader(shade);
        canvas.drawRect(frame, paint);
        paint.setShader(null);
    }

    @Override public void setAlpha(int value) { }
    @Override public void setColorFilter(android.graphics.ColorFilter colorFilter) { }
    /**
     * The base color fills the whole canvas before anything else is drawn, so the result is
     * opaque. setAlpha and setColorFilter have no effect.
     */
    @Override public int getOpacity() { return PixelFormat.OPAQUE; }
}
