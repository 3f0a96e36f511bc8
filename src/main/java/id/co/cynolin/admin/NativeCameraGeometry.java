package id.co.cynolin.admin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Size;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Camera geometry helpers for size selection, preview mapping, mirroring and
 * cropping of the photo frame.
 */
final class NativeCameraGeometry {
    private NativeCameraGeometry() {}

    /** Sensor rotation relative to the display; the sign follows the lens facing. */
    static int relativeRotation(int sensorOrientation, int displayRotation, boolean frontFacing) {
        // Adding 360 keeps the value non-negative before %. For example, sensor 90 and display 90
        // give 180 for a back lens and 0 for a front lens.
        return (sensorOrientation - (displayRotation * (frontFacing ? 1 : -1)) + 360) % 360;
    }

    /** Adjusts a rotation by the display rotation, reversed for front-facing lenses. */
    static int turn(int capturedRotation, int displayRotation, boolean frontFacing) {
        // Maps display 0 to 0 rather than 360.
        int compensation = (360 - displayRotation) % 360;
        // For example, captured 90 with display 90 gives compensation 270: 0 for a back lens, 180
        // for a front lens.
        return (capturedRotation + (frontFacing ? -compensation : compensation) + 360) % 360;
    }

    static double ratio(Size size) {
        return (double) size.getWidth() / (double) size.getHeight();
    }

    /** Picks the largest size within 8.5 MP and 4096 px, else the smallest available. */
    static Size still(Size[] sizes) {
        if (sizes == null || sizes.length == 0) {
            throw new IllegalArgumentException("Foto kamera belum tersedia.");
        }
        // Long products avoid int overflow. If no size passes the caps, the smallest of all sizes
        // is returned without filtering.
        return Arrays.stream(sizes)
            .filter(size -> size.getWidth() > 0 && size.getHeight() > 0)
            .filter(size -> size.getWidth() * (long) size.getHeight() <= 8_500_000L)
            .filter(size -> Math.max(size.getWidth(), size.getHeight()) <= 4096)
            .max(Comparator.comparingLong(size -> size.getWidth() * (long) size.getHeight()))
            .orElseGet(() -> Arrays.stream(sizes)
                .min(Comparator.comparingLong(size -> size.getWidth() * (long) size.getHeight()))
                .get());
    }

    /** Picks the largest preview size up to 1920 px that matches the aspect ratio of the given size. */
    static Size preview(Size[] sizes, Size captureInStreamCoordinates) {
        if (sizes == null || sizes.length == 0) {
            throw new IllegalArgumentException("Pratinjau kamera belum tersedia.");
        }
        // 2073600 is 1920 × 1080. The 0.005 tolerance lets 1440×1080 match 4032×3024, both 1.3333.
        // No match throws rather than falling back.
        return Arrays.stream(sizes)
            .filter(size -> Math.max(size.getWidth(), size.getHeight()) <= 1920)
            .filter(size -> size.getWidth() * (long) size.getHeight() <= 2_073_600L)
            .filter(size -> Math.abs(ratio(size) - ratio(captureInStreamCoordinates)) < 0.005d)
            .max(Comparator.comparingLong(size -> size.getWidth() * (long) size.getHeight()))
            .orElseThrow(() -> new IllegalArgumentException(
                "Bingkai pratinjau dan foto kamera belum cocok. Gunakan kamera lain atau galeri."));
    }

    /** Moves a rectangular stream frame into the coordinate space used upright. */
    static Matrix oriented(int width, int height, int rotationDegrees, boolean mirrored) {
        // The rotation must be a multiple of 90; negative values pass.
        if (width < 1 || height < 1 || rotationDegrees % 90 != 0) {
            throw new IllegalArgumentException("Bingkai kamera tidak sah.");
        }
        Matrix matrix = new Matrix();
        matrix.setRotate(rotationDegrees);
        RectF bounds = new RectF(0f, 0f, width, height);
        matrix.mapRect(bounds);
        // Rotating about the origin moves the frame into negative coordinates, and this shifts it
        // back. For example, 640×480 at 90° spans x −480..0, then moves by +480.
        matrix.postTranslate(-bounds.left, -bounds.top);
        // Mirrors about the center of the rotated frame, so it stays in place.
        if (mirrored) matrix.postScale(-1f, 1f, bounds.width() / 2f, bounds.height() / 2f);
        return matrix;
    }

    /** Returns the centered subrectangle preserving the whole width or height. */
    static RectF crop(float width, float height, double targetRatio) {
        if (width <= 0 || height <= 0 || !Double.isFinite(targetRatio) || targetRatio <= 0) {
            throw new IllegalArgumentException("Bingkai kamera belum siap.");
        }
        // The side that fits is kept whole. For 1000×1000, a ratio of 4/3 gives 1000×750 at top
        // 125, and 0.75 gives 750×1000 at left 125.
        float cropWidth = (float) Math.min(width, height * targetRatio);
        float cropHeight = (float) (cropWidth / targetRatio);
        return new RectF((width - cropWidth) / 2f, (height - cropHeight) / 2f,
            (width + cropWidth) / 2f, (height + cropHeight) / 2f);
    }

    /** Maps raw stream/sensor pixels to a full-bleed, center-cropped view. */
    static Matrix rawToView(Size raw, int viewWidth, int viewHeight,
            int rotationDegrees, boolean mirrored) {
        Matrix matrix = oriented(raw.getWidth(), raw.getHeight(), rotationDegrees, mirrored);
        RectF rotated = new RectF(0f, 0f, raw.getWidth(), raw.getHeight());
        matrix.mapRect(rotated);
        // A zero view width or height yields a ratio that crop rejects.
        RectF crop = crop(rotated.width(), rotated.height(), viewWidth / (double) viewHeight);
        matrix.postTranslate(-crop.left, -crop.top);
        // Crop and view share a ratio, so the two scales are nearly equal and the image is not
        // distorted.
        matrix.postScale(viewWidth / crop.width(), viewHeight / crop.height());
        return matrix;
    }

    /** Stretches the oriented buffer to fill the whole view. */
    static Matrix textureDefault(Size buffer, int viewWidth, int viewHeight, int rotationDegrees) {
        return textureDefault(buffer, viewWidth, viewHeight, rotationDegrees, false);
    }

    static Matrix textureDefault(Size buffer, int viewWidth, int viewHeight,
            int rotationDegrees, boolean mirrored) {
        Matrix matrix = oriented(buffer.getWidth(), buffer.getHeight(), rotationDegrees, mirrored);
        RectF rotated = new RectF(0f, 0f, buffer.getWidth(), buffer.getHeight());
        matrix.mapRect(rotated);
        // Separate x and y scales stretch the buffer when its ratio differs from the view's.
        matrix.postScale(viewWidth / rotated.width(), viewHeight / rotated.height());
        return matrix;
    }

    /**
     * Combines the center-cropped view mapping with the inverse of the default
     * texture mapping. Throws if the default mapping cannot be inverted.
     */
    static Matrix display(Size buffer, int viewWidth, int viewHeight,
            int sensorOrientation, int configuredDisplayRotation, boolean frontFacing) {
        Matrix inverseDefault = new Matrix();
        // This uses sensorOrientation directly, while the view mapping below uses the turned
        // rotation.
        if (!textureDefault(buffer, viewWidth, viewHeight, sensorOrientation, frontFacing)
                .invert(inverseDefault)) {
            throw new IllegalArgumentException("Bingkai kamera belum dapat dipetakan.");
        }
        Matrix display = new Matrix();
        // setConcat applies inverseDefault first: a view point goes back to buffer pixels, then
        // through the cropped mapping.
        display.setConcat(rawToView(buffer, viewWidth, viewHeight,
            turn(sensorOrientation, configuredDisplayRotation, frontFacing), frontFacing),
            inverseDefault);
        return display;
    }

    /** Crops to the given width/height ratio and only downsizes to at most maxWidth. */
    static Bitmap frame(Bitmap source, int rotationDegrees, boolean mirrored, double ratio, int maxWidth) {
        Matrix matrix = oriented(source.getWidth(), source.getHeight(), rotationDegrees, mirrored);
        RectF rotated = new RectF(0f, 0f, source.getWidth(), source.getHeight());
        matrix.mapRect(rotated);
        RectF crop = crop(rotated.width(), rotated.height(), ratio);
        // Never upscales: the width is the crop width capped at maxWidth, and at least 1 even for
        // a non-positive maxWidth.
        int outputWidth = Math.max(1, Math.min(maxWidth, (int) Math.floor(crop.width())));
        // The height follows the ratio. For example, width 1080 at 0.75 gives 1440.
        int outputHeight = Math.max(1, (int) Math.round(outputWidth / ratio));
        Bitmap output = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        matrix.postTranslate(-crop.left, -crop.top);
        // X and y scale separately because rounding can make the output ratio differ slightly from
        // the crop.
        matrix.postScale(outputWidth / crop.width(), outputHeight / crop.height());
        canvas.drawBitmap(source, matrix, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        return output;
    }
}
