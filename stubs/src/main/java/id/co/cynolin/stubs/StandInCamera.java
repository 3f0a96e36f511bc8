package id.co.cynolin.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the phone's cameras (a back one, "0", and a front one, "1") under Robolectric,
 * which has camera2 devices and sessions but no pictures: a preview surface appears once a
 * TextureView is laid out, a repeating request shows a preview frame, and a still capture to an
 * ImageReader delivers a JPEG frame drawn here. {@link #install} adds the cameras; the classes
 * {@link Preview}, {@link Session} and {@link Reader} go into {@code @Config(shadows = ...)}.
 */
public final class StandInCamera {
    private static final Size STILL = new Size(1600, 1200);
    /** The camera's internal format of JPEG stills (ImageFormat.JPEG to applications). */
    private static final int HAL_PIXEL_FORMAT_BLOB = 0x21;
    /** Sensor orientation by camera id. */
    private static final Map<String, Integer> ORIENTATION = Map.of("0", 90, "1", 270);
    private static final Set<TextureView> PREVIEWS = ConcurrentHashMap.newKeySet();
    private static final Map<Surface, Reader> READERS = new ConcurrentHashMap<>();

    private StandInCamera() { }

    public static void install(Context context) {
        ShadowCameraManager cameras = Shadow.extract(context.getSystemService(CameraManager.class));
        cameras.addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK, ORIENTATION.get("0")));
        cameras.addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT, ORIENTATION.get("1")));
    }

    private static CameraCharacteristics characteristics(int facing, int orientation) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(HAL_PIXEL_FORMAT_BLOB, STILL).addOutputSize(new Size(1280, 960)).build());
        return characteristics;
    }

    /**
     * The JPEG frame the lens sees: an upright scene (sky, ground and sun), turned as a sensor
     * mounted at the camera's orientation delivers it.
     */
    private static byte[] frame(int width, int height, int orientation) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        boolean turned = orientation % 180 != 0;
        float uprightWidth = turned ? height : width, uprightHeight = turned ? width : height;
        Matrix sensor = new Matrix();
        sensor.setRotate(-orientation);
        RectF bounds = new RectF(0, 0, uprightWidth, uprightHeight);
        sensor.mapRect(bounds);
        sensor.postTranslate(-bounds.left, -bounds.top);
        canvas.concat(sensor);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawColor(Color.rgb(120, 170, 210));
        paint.setColor(Color.rgb(110, 90, 60));
        canvas.drawRect(0, uprightHeight * 0.6f, uprightWidth, uprightHeight, paint);
        paint.setColor(Color.rgb(240, 200, 60));
        canvas.drawCircle(uprightWidth * 0.3f, uprightHeight * 0.3f, Math.min(uprightWidth, uprightHeight) * 0.15f, paint);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        bitmap.recycle();
        return jpeg.toByteArray();
    }

    /** The preview surface of a TextureView, which otherwise needs hardware rendering. */
    @Implements(TextureView.class)
    public static class Preview extends ShadowTextureView {
        @RealObject private TextureView view;
        private SurfaceTexture texture;

        @Implementation protected boolean isAvailable() { return texture != null; }

        @Implementation protected SurfaceTexture getSurfaceTexture() { return texture; }

        @Implementation protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            reflector(TextureViewReflector.class, view).onSizeChanged(width, height, oldWidth, oldHeight);
            // The texture is made only once, at the first positive size; later size changes never
            // call onSurfaceTextureSizeChanged, unlike TextureView on the phone.
            if (texture != null || width <= 0 || height <= 0) return;
            texture = new SurfaceTexture(false);
            PREVIEWS.add(view);
            if (view.getSurfaceTextureListener() != null) {
                view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, width, height);
            }
        }

        @Implementation protected void onDetachedFromWindowInternal() {
            reflector(TextureViewReflector.class, view).onDetachedFromWindowInternal();
            PREVIEWS.remove(view);
            // The listener's return value is ignored and the texture is never released, whereas
            // TextureView on the phone releases it when onSurfaceTextureDestroyed returns true.
            if (texture != null && view.getSurfaceTextureListener() != null) {
                view.getSurfaceTextureListener().onSurfaceTextureDestroyed(texture);
            }
            texture = null;
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct void onSizeChanged(int width, int height, int oldWidth, int oldHeight);
        @Direct void onDetachedFromWindowInternal();
    }

    /** A capture session that shows preview frames and delivers stills to its ImageReader. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject private CameraCaptureSession session;

        @Implementation @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                          Handler handler) {
            // Posts one onSurfaceTextureUpdated to every laid-out preview, whatever the request's
            // targets, and never calls the capture callback; the phone's session keeps delivering
            // frames to the targets and reports each capture.
            for (TextureView view : PREVIEWS) {
                view.post(() -> {
                    if (view.getSurfaceTexture() != null && view.getSurfaceTextureListener() != null) {
                        view.getSurfaceTextureListener().onSurfaceTextureUpdated(view.getSurfaceTexture());
                    }
                });
            }
            return 1;
        }

        @Implementation protected void stopRepeating() { }

        @Implementation @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            // The frame is made at the reader's size with only the sensor's turn; the callback,
            // handler and request settings such as JPEG_ORIENTATION are ignored, unlike the
            // phone's camera.
            for (Surface target : request.getTargets()) {
                Reader reader = READERS.get(target);
                if (reader != null) {
                    reader.deliver(frame(reader.reader.getWidth(), reader.reader.getHeight(),
                            ORIENTATION.get(session.getDevice().getId())));
                }
            }
            return 1;
        }
    }

    /** An ImageReader whose images are the JPEG frames of the stand-in camera. */
    @Implements(ImageReader.class)
    public static class Reader {
        @RealObject private ImageReader reader;
        private final ArrayDeque<byte[]> frames = new ArrayDeque<>();
        private Surface surface;
        private ImageReader.OnImageAvailableListener listener;
        private Handler handler;

        @Implementation protected synchronized Surface getSurface() {
            if (surface == null) {
                surface = new Surface();
                READERS.put(surface, this);
            }
            return surface;
        }

        @Implementation protected synchronized void setOnImageAvailableListener(
                ImageReader.OnImageAvailableListener listener, Handler handler) {
            this.listener = listener;
            this.handler = handler != null ? handler : new Handler(Looper.myLooper());
        }

        @Implementation protected synchronized Image acquireNextImage() {
            byte[] jpeg = frames.poll();
            return jpeg == null ? null : new Jpeg(jpeg, reader.getWidth(), reader.getHeight());
        }

        @Implementation protected synchronized void close() {
            if (surface != null) READERS.remove(surface);
            listener = null;
            frames.clear();
        }

        private synchronized void deliver(byte[] jpeg) {
            // Without a listener the frame is dropped, whereas a real ImageReader queues images
            // whatever the listener; maxImages is not enforced here either, so acquireNextImage
            // never throws for too many open images.
            if (listener == null) return;
            frames.add(jpeg);
            ImageReader.OnImageAvailableListener target = listener;
            handler.post(() -> target.onImageAvailable(reader));
        }
    }

    private static final class Jpeg extends Image {
        private final int width, height;
        private final Plane[] planes;

        Jpeg(byte[] bytes, int width, int height) {
            this.width = width;
            this.height = height;
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            planes = new Plane[] { new Plane() {
                @Override public int getRowStride() { return 0; }
                @Override public int getPixelStride() { return 0; }
                @Override public ByteBuffer getBuffer() { return buffer; }
            } };
        }

        @Override public int getFormat() { return ImageFormat.JPEG; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return 0; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        /**
         * Does nothing, so the buffer stays readable after close, unlike an Image on the phone,
         * which throws IllegalStateException when used after close.
         */
        @Override public void close() { }
    }
}
