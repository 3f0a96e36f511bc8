/*
 * Shows a bottom-sheet Camera2 preview, takes one JPEG still, reframes it into a PNG, passes it to
 * NativeEvidence for preparation, and lets the user review it before returning its metadata to the
 * caller. Control runs openCamera, then startPreview, which opens a session with a preview surface
 * and a still reader, then capture, which triggers autofocus and possibly an AE precapture, then
 * still, then imageAvailable on the worker thread, then back on the UI thread to install the raw
 * capture and call showReview, and finally use. cameraGeneration discards callbacks from a camera
 * closed since they were scheduled, and attempt identifies the current shot. active() combines
 * both with resume, account and lease checks before every asynchronous step. Camera callbacks run
 * on a HandlerThread created in onResume and quit in onPause, and UI work is posted with
 * runOnUiThread.
 */
package id.co.cynolin.admin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Insets;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.util.Size;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The result stays RESULT_CANCELED unless use() succeeds. That path sets RESULT_OK with the
 * nativePrepared, photoMetadata, captureFile and capturedAt extras.
 */
public final class NativeCameraActivity extends Activity {
    /**
     * Intent extra keys read in onCreate: a boolean that turns on selfie mode, and the account id
     * that must keep matching the active account.
     */
    static final String EXTRA_SELFIE = "deltaSelfie";
    static final String EXTRA_ACCOUNT_ID = "deltaCaptureAccount";
    private boolean selfie;
    private String site = "";
    private Uri destination;
    private String captureFile = "";
    private String accountId = "";
    private Context photoContext;
    /**
     * A random token per instance, passed to every NativeCameraLease call for captureFile and put
     * into the temp work file name.
     */
    private final String owner = UUID.randomUUID().toString();
    private Preview preview;
    private TextureView texture;
    private ImageView review;
    private TextView status;
    private Button shutter;
    private Button secondary;
    private HandlerThread thread;
    private Handler worker;
    /**
     * Volatile because worker-thread callbacks read it while the UI thread sets and clears it.
     */
    private volatile CameraDevice camera;
    private volatile CameraCaptureSession session;
    /**
     * The preview request builder, also reused to send the AF and AE trigger captures. closeCamera
     * sets it to null.
     */
    private CaptureRequest.Builder repeating;
    private Surface previewSurface;
    private ImageReader reader;
    /**
     * size is the preview buffer size and jpegSize the still size, both chosen in openCamera
     * through NativeCameraGeometry.
     */
    private Size size;
    private Size jpegSize;
    /**
     * Metadata of the prepared photo. While it is non-null the sheet is in review mode, and
     * openCamera, tick and the evidence band all stop.
     */
    private JSONObject prepared;
    private Bitmap reviewBitmap;
    /**
     * capturing is true from the shutter until success or failure, and processing turns true once
     * a still image is acquired, which stops the 7 s watchdog. attempt is incremented per shot and
     * on pause or cancel so stale posted work fails active(). capturedAt is stamped in still().
     */
    private volatile boolean capturing;
    private volatile boolean processing;
    private volatile long attempt;
    private volatile long capturedAt;
    private int sensorRotation;
    private boolean front;
    private volatile boolean resumed;
    /**
     * Set by use(). Once true, discardPrepared and onDestroy leave the prepared evidence in place.
     */
    private boolean accepted;
    private boolean destroyed;
    /**
     * Prevents a second open while an openCamera call is waiting for its callbacks.
     */
    private boolean opening;
    private boolean permissionRequested;
    /**
     * Chosen per camera in openCamera. CONTINUOUS_PICTURE is preferred over AUTO, and OFF is used
     * when neither is listed.
     */
    private int focusMode = CaptureRequest.CONTROL_AF_MODE_OFF;
    // Guards the still reader so it is not closed while an image is being acquired.
    private final Object imageLease = new Object();
    /**
     * Incremented on every open and every close. Callbacks capture the value and do nothing once
     * it has moved on.
     */
    private volatile long cameraGeneration;

    // Geometry snapshot taken at shutter time, used to frame the decoded still.
    private int shotTurn;
    private boolean shotMirror;
    private double shotAspect;
    /**
     * stillIssued limits each attempt to one still request. waitingFocus is true between the
     * shutter and the still. aeTriggered limits each attempt to one AE precapture. phase records
     * the stage: opening, live, processing, review or error.
     */
    private volatile boolean stillIssued;
    private volatile boolean waitingFocus;
    private boolean aeTriggered;
    private String phase = "opening";

    /**
     * Sets the cancelled result first, so every early finish reports cancellation.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        setResult(RESULT_CANCELED);
        site = getIntent().getStringExtra("site");
        destination = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        selfie = getIntent().getBooleanExtra(EXTRA_SELFIE, false);
        accountId = getIntent().getStringExtra(EXTRA_ACCOUNT_ID);
        if (accountId == null) accountId = "";
        // Any failed check finishes before the UI is built: account mismatch, no capture target, a
        // site that is blank or longer than 80 characters, or a lease that cannot be claimed.
        // texture then stays null, which onResume checks.
        try {
            if (!sameAccount()) throw new IOException("Akun foto berubah.");
            photoContext = NativeAccountStorage.contextFor(getApplicationContext(), accountId);
            captureFile = NativePhotoCapture.cameraTarget(destination, getPackageName());
            if (site == null || site.isBlank() || site.length() > 80) {
                throw new IOException("Lokasi foto belum tersedia.");
            }
            NativeCameraLease.claim(captureFile, owner);
        } catch (Exception e) { finish(); return; }
        front = selfie;
        NativeEvidence.init(photoContext);
        // On recreation, front is forced true in selfie mode. Saved metadata is restored only if
        // NativePhotoCapture.prepared accepts it against site, capturedAt and the raw capture
        // file, plus the selfie check in selfie mode.
        if (state != null) {
            front = selfie || state.getBoolean("front");
            capturedAt = state.getLong("capturedAt");
            try {
                String saved = state.getString("prepared", "");
                if (!saved.isBlank()) {
                    JSONObject candidate = new JSONObject(saved);
                    if (NativePhotoCapture.prepared(photoContext, candidate, site, capturedAt, 0L, rawCapture())
                        && (!selfie || NativeEvidence.selfie(candidate))) {
                        prepared = candidate;
                    }
                }
            } catch (Exception ignored) { }
        }
        // Styles the window as a dimmed sheet at the bottom.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setDimAmount(0.42f);
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
            | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL); GradientDrawable sheet = NativeUiTheme.elevatedSheet(this, 24);
        // Radii come in x/y pairs clockwise from top-left, so only the two top corners are
        // rounded.
        sheet.setCornerRadii(new float[]{dp(24), dp(24), dp(24), dp(24), 0, 0, 0, 0});
        root.setBackground(sheet);
        root.setClipToOutline(true); root.setPadding(dp(16), 0, dp(16), dp(12)); setContentView(root);
        // The sheet height is 96% of the current window bounds; for example, 2000 px gives 1920
        // px.
        WindowMetrics window = getWindowManager().getCurrentWindowMetrics();
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
            (int) (window.getBounds().height() * 0.96));
        // Replaces the base padding with the navigation-bar and cutout insets added to the same 16
        // dp sides and 12 dp bottom.
        root.setOnApplyWindowInsetsListener((view, incoming) -> {
            Insets bars = incoming.getInsets(WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
            root.setPadding(bars.left + dp(16), 0, bars.right + dp(16), bars.bottom + dp(12));
            return incoming;
        });
        FrameLayout grabber = new FrameLayout(this);
        View grip = new View(this); GradientDrawable gripShape = new GradientDrawable();
        gripShape.setColor(0xffc3e4ff); gripShape.setCornerRadius(dp(3)); grip.setBackground(gripShape);
        grabber.addView(grip, new FrameLayout.LayoutParams(dp(44), dp(5), Gravity.CENTER));
        root.addView(grabber, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(28)));
        grabber.setContentDescription("Tutup kamera dengan geser ke bawah");
        // The grip records the raw Y on down and cancels on up if the finger moved down more than
        // 72 dp. At density 2 the threshold is 144 px, so down at 300 and up at 460 (160 px)
        // cancels. It returns true so it receives the whole gesture.
        grabber.setOnTouchListener(new View.OnTouchListener() {
            float start;
            @Override public boolean onTouch(View view, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    start = event.getRawY(); return true;
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    if (event.getRawY() - start > dp(72)) cancel();
                    view.performClick();
                }
                return true;
            }
        });
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        status = new TextView(this); status.setTextSize(16f); status.setTextColor(0xfff7fbff);
        NativeUiTheme.textFace(status, false);
        status.setText(instructions());
        top.addView(status, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button help = NativeHelp.button(this, selfie ? "camera:selfie" : "camera:photo");
        help.setPadding(0, 0, 0, 0);
        top.addView(help, new LinearLayout.LayoutParams(dp(56), dp(56)));
        root.addView(top, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        // The preview frame overlays the texture and the review image. The review stays hidden
        // until a photo is prepared.
        preview = new Preview(); texture = new TextureView(this); preview.addView(texture);
        review = new ImageView(this); review.setScaleType(ImageView.ScaleType.FIT_CENTER);
        review.setContentDescription("Hasil foto tersimpan yang akan digunakan"); review.setVisibility(View.GONE);
        preview.addView(review); root.addView(preview, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout actions = new LinearLayout(this); NativeUiTheme.styleChrome(actions, 18);
        // Stack the actions vertically on narrow screens or with large font scaling.
        boolean tallActions = getResources().getConfiguration().fontScale > 1.3f
            || getResources().getConfiguration().screenWidthDp < 360;
        actions.setOrientation(tallActions ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        actions.setPadding(dp(6), dp(6), dp(6), dp(6));
        // In review mode the shutter accepts the photo. Otherwise it captures, or reopens the
        // camera after an error.
        shutter = button(selfie ? "Ambil selfie" : "Ambil foto", true, () -> {
            if (prepared != null) { use(); return; }
            // With no camera and no shot in progress (after an error), the shutter reopens the
            // camera instead of capturing, asking again for a refused permission.
            if (camera == null && !capturing) {
                if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
                    requestPermissions(new String[]{ Manifest.permission.CAMERA }, 4401);
                else openCamera();
            } else capture();
        });
        // Ignored during a shot. In review it retakes. Otherwise, outside selfie mode, it switches
        // lens by closing and reopening with the other facing.
        secondary = button(selfie ? "Kamera depan" : "Ganti kamera", false, () -> {
            if (capturing) return;
            if (prepared != null) retake(); else if (!selfie) { front = !front; closeCamera(); openCamera(); }
        });
        // Disabled in selfie mode because the front camera is fixed.
        secondary.setEnabled(!selfie);
        Button back = button("Batal", false, this::cancel);
        Button[] actionButtons = { shutter, secondary, back };
        // Spaces the buttons 6 dp apart, as a top margin when stacked and a left margin in a row.
        for (int i = 0; i < actionButtons.length; i++) {
            LinearLayout.LayoutParams column = tallActions
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            if (i > 0) { int gap = dp(6); if (tallActions) column.topMargin = gap; else column.leftMargin = gap; }
            actions.addView(actionButtons[i], column);
        }
        // The shutter stays disabled until the first preview frame arrives.
        root.addView(actions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)); shutter.setEnabled(false);
        // Opens the camera when the surface becomes available while resumed and not reviewing.
        // Reapplies the transform on resize and closes the camera when the surface is destroyed.
        // The first frame update with a live session enables the shutter.
        texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int w, int h) {
                if (resumed && prepared == null) openCamera();
            }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int w, int h) { transform(); }
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) { closeCamera(); return true; }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                if (!capturing && camera != null && session != null && prepared == null) {
                    phase = "live"; shutter.setEnabled(true);
                }
            }
        });
        // A restored prepared photo goes straight to review.
        if (prepared != null) showReview();
        // Slide the sheet up from the bottom edge.
        overridePendingTransition(R.anim.camera_sheet_enter, 0);
        // On API 33 and newer, back is routed to cancel through the dispatcher. Older releases
        // reach cancel through onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::cancel);
        }
    }

    /**
     * Rounds dp times density; for example, 16 dp at density 2.75 gives 44 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private Button button(String text, boolean primary, Runnable action) {
        Button result = NativeArt.button(this, text, primary, 0, action);
        result.setMinHeight(dp(56)); return result;
    }

    private String instructions() {
        return selfie ? "Selfie · " + site + "\nGunakan kamera depan dan pastikan wajah terlihat terang. Foto diperkecil sampai 100 KB."
            : "Foto bukti · " + site + "\nLetakkan objek dalam bingkai. Foto diperkecil sampai 160 KB.";
    }

    /**
     * Compares the account given at launch with the currently active one. This check runs before
     * opening, reviewing and using, and inside active().
     */
    private boolean sameAccount() {
        return accountId.equals(NativeAccountStorage.activeAccountId(getApplicationContext()));
    }

    /**
     * The file under captures in photoContext's cache named by captureFile. Prepared metadata is
     * validated against it, and imageAvailable moves the work PNG onto it.
     */
    private File rawCapture() {
        return new File(new File(photoContext.getCacheDir(), "captures"), captureFile);
    }

    /**
     * Fails when paused, destroyed or accepted; when the account changed; when the camera was
     * closed or reopened; when a newer attempt exists or pause or cancel bumped attempt; when
     * capturing was cleared; or when the lease is no longer owned.
     */
    private boolean active(long generation, long capture) {
        return resumed && !destroyed && !accepted && sameAccount()
            && cameraGeneration == generation && attempt == capture && capturing
            && NativeCameraLease.owns(captureFile, owner);
    }

    /**
     * Deletes the raw capture only inside the lease run for this owner, and only if it is a
     * regular file, without following links. Errors are ignored so cleanup never stops cancel or
     * failure handling.
     */
    private void deleteRawOwned() {
        try {
            NativeCameraLease.run(captureFile, owner, () -> {
                File raw = rawCapture();
                if (Files.isRegularFile(raw.toPath(), LinkOption.NOFOLLOW_LINKS)) {
                    Files.delete(raw.toPath());
                }
            });
        } catch (Exception ignored) { }
    }

    /**
     * Returns early when finishing or when onCreate bailed out before building the UI. A worker
     * thread is created per resume because onPause quits it.
     */
    @Override protected void onResume() {
        super.onResume();
        if (isFinishing() || texture == null) return;
        resumed = true;
        if (thread == null) {
            thread = new HandlerThread("delta-camera-still"); thread.start();
            worker = new Handler(thread.getLooper());
        }
        if (prepared != null) { showReview(); return; }
        // The permission is requested automatically only once per instance. Later requests come
        // from the shutter after an error.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (!permissionRequested) {
                permissionRequested = true;
                requestPermissions(new String[]{ Manifest.permission.CAMERA }, 4401);
            }
        } else if (texture.isAvailable()) openCamera();
        // Starts the one-second repaint loop for the live evidence band.
        preview.tick();
    }

    /**
     * Handles only request code 4401, the code used by both onResume and the shutter.
     */
    @Override public void onRequestPermissionsResult(int request, String[] permissions,
        int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request != 4401) return;
        if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
            && texture.isAvailable()) openCamera();
        else problem(selfie ? "Izin kamera diperlukan untuk selfie. Izinkan kamera lalu coba kembali."
            : "Izin kamera belum diberikan. Kembali lalu gunakan foto galeri.");
    }

    /**
     * Leaves immediately unless nothing is open or opening, the activity is resumed, no photo is
     * prepared, a worker exists and the permission is granted. The new generation and the current
     * worker are captured so every callback checks against this open.
     */
    private void openCamera() {
        if (!sameAccount()) { cancel(); return; }
        if (camera != null || opening || !resumed || prepared != null || worker == null
            || checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        opening = true; phase = "opening"; shutter.setEnabled(false); long generation = ++cameraGeneration; Handler callbacks = worker;
        try {
            CameraManager manager = getSystemService(CameraManager.class);
            String camera = null;
            // Picks the first camera whose LENS_FACING matches front. If none matches, the
            // IOException message reaches problem through the catch below.
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics candidate = manager.getCameraCharacteristics(id);
                Integer lens = candidate.get(CameraCharacteristics.LENS_FACING);
                if (lens != null && lens == (front ? CameraCharacteristics.LENS_FACING_FRONT
                    : CameraCharacteristics.LENS_FACING_BACK)) { camera = id; break; }
            }
            if (camera == null) throw new IOException(selfie
                ? "Kamera depan belum tersedia. Selfie tidak dapat diganti dengan foto galeri."
                : "Kamera yang dipilih belum tersedia. Ganti kamera atau gunakan galeri.");
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(camera);
            Integer rotation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // A missing SENSOR_ORIENTATION is treated as 0 degrees.
            sensorRotation = rotation == null ? 0 : rotation; focusMode = CaptureRequest.CONTROL_AF_MODE_OFF;
            // Two passes let CONTINUOUS_PICTURE win whenever it is listed. For example, [AUTO,
            // CONTINUOUS_PICTURE] gives AUTO after the first pass and CONTINUOUS_PICTURE after the
            // second.
            int[] afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            if (afModes != null) {
                for (int mode : afModes) {
                    if (mode == CaptureRequest.CONTROL_AF_MODE_AUTO) focusMode = mode;
                }
                for (int mode : afModes) {
                    if (mode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE) focusMode = mode;
                }
            }
            StreamConfigurationMap map = characteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) throw new IOException("Ukuran kamera belum tersedia.");
            // The preview size is chosen relative to the still size, then the texture transform is
            // applied before frames arrive.
            jpegSize = NativeCameraGeometry.still(map.getOutputSizes(ImageFormat.JPEG));
            size = NativeCameraGeometry.preview(map.getOutputSizes(SurfaceTexture.class), jpegSize);
            transform();
            manager.openCamera(camera, new CameraDevice.StateCallback() {
                // Runs on the UI thread. A device that opens after a pause or after another close
                // or open (generation moved) is closed at once instead of being kept.
                @Override public void onOpened(CameraDevice opened) {
                    runOnUiThread(() -> {
                        if (!resumed || generation != cameraGeneration) { opened.close(); return; }
                        opening = false; NativeCameraActivity.this.camera = opened;
                        startPreview(generation, callbacks);
                    });
                }
                // Disconnect and error close the device first. Then, on the UI thread, they clear
                // the field only if it still holds that device, and report through the
                // generation-checked problem.
                @Override public void onDisconnected(CameraDevice disconnected) {
                    disconnected.close(); runOnUiThread(() -> {
                        if (generation != cameraGeneration) return;
                        if (NativeCameraActivity.this.camera == disconnected) {
                            NativeCameraActivity.this.camera = null;
                        }
                        opening = false;
                        problem(generation, "Kamera terputus. Buka kamera kembali.");
                    });
                }
                @Override public void onError(CameraDevice failed, int code) {
                    failed.close(); runOnUiThread(() -> {
                        if (generation != cameraGeneration) return;
                        if (NativeCameraActivity.this.camera == failed) {
                            NativeCameraActivity.this.camera = null;
                        }
                        opening = false;
                        problem(generation, selfie
                            ? "Kamera depan belum dapat dibuka. Tutup lalu coba selfie kembali."
                            : "Kamera belum dapat dibuka. Coba kembali atau gunakan galeri.");
                    });
                }
            }, callbacks);
        } catch (Exception e) {
            // In selfie mode, any thrown message containing "galeri" in any letter case is
            // replaced with a selfie-specific message.
            opening = false;
            String message = e.getMessage();
            problem(generation, selfie && message != null && message.toLowerCase(Locale.ROOT)
                .contains("galeri") ? "Pratinjau kamera depan belum tersedia. Tutup lalu coba selfie kembali." : message);
        }
    }

    /**
     * Called on the UI thread from onOpened. It returns quietly if the surface or the camera is
     * already gone.
     */
    private void startPreview(long generation, Handler callbacks) {
        try {
            SurfaceTexture surfaceTexture = texture.getSurfaceTexture(); CameraDevice activeCamera = camera;
            if (surfaceTexture == null || activeCamera == null) return;
            surfaceTexture.setDefaultBufferSize(size.getWidth(), size.getHeight());
            previewSurface = new Surface(surfaceTexture);
            // Still stream with two JPEG buffers.
            ImageReader stillReader = ImageReader.newInstance(jpegSize.getWidth(), jpegSize.getHeight(),
                ImageFormat.JPEG, 2);
            synchronized (imageLease) { reader = stillReader; }
            stillReader.setOnImageAvailableListener(readerValue ->
                imageAvailable(readerValue, generation), callbacks);
            CaptureRequest.Builder request = activeCamera.createCaptureRequest(
                CameraDevice.TEMPLATE_PREVIEW);
            request.addTarget(previewSurface); controls(request); repeating = request;
            // The session is configured with both the preview and still surfaces, so a still can
            // be captured without reconfiguring.
            activeCamera.createCaptureSession(List.of(previewSurface, stillReader.getSurface()),
                new CameraCaptureSession.StateCallback() {
                // The checks run once on the UI thread before storing the session, and again on
                // the worker before starting the repeating request, because a close can happen
                // between the two.
                @Override public void onConfigured(CameraCaptureSession configured) {
                    runOnUiThread(() -> {
                        if (camera != activeCamera || generation != cameraGeneration || !resumed) {
                            configured.close(); return;
                        }
                        session = configured; callbacks.post(() -> {
                            if (camera != activeCamera || generation != cameraGeneration || !resumed) {
                                configured.close();
                            } else try {
                                configured.setRepeatingRequest(request.build(),
                                    captureResults(generation), callbacks);
                            } catch (Exception e) {
                                problem(generation, "Pratinjau belum dapat dimulai.");
                            }
                        });
                    });
                }
                // Runs on the worker handler. problem posts to the UI thread itself.
                @Override public void onConfigureFailed(CameraCaptureSession failed) {
                    failed.close(); problem(generation, selfie
                        ? "Kamera depan belum dapat menyiapkan selfie. Tutup lalu coba kembali."
                        : "Kamera belum dapat menyiapkan foto. Ganti kamera atau gunakan galeri.");
                }
            }, callbacks);
        } catch (Exception e) { problem(generation, e.getMessage()); }
    }

    /**
     * Applies the same AF, AE and AWB modes to preview and still requests.
     */
    private void controls(CaptureRequest.Builder request) {
        request.set(CaptureRequest.CONTROL_AF_MODE, focusMode);
        request.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
        request.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
    }

    /**
     * Acts only while focus is awaited in the active attempt, reading attempt live. Focus is ready
     * if AF is off or reports no state, locked or passively focused. Exposure is ready if there is
     * no AE state, or it is converged, needs flash or is locked. When both are ready the still is
     * issued. Otherwise the callback keeps waiting for later results or the 1.8 s fallback.
     */
    private CameraCaptureSession.CaptureCallback captureResults(long generation) {
        return new CameraCaptureSession.CaptureCallback() {
            @Override public void onCaptureCompleted(CameraCaptureSession completed,
                CaptureRequest request, TotalCaptureResult result) {
                if (!waitingFocus || !active(generation, attempt)) return;
                Integer af = result.get(CaptureResult.CONTROL_AF_STATE);
                Integer ae = result.get(CaptureResult.CONTROL_AE_STATE);
                boolean focused = focusMode == CaptureRequest.CONTROL_AF_MODE_OFF || af == null
                    || af == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                    || af == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED
                    || af == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED;
                boolean exposed = ae == null || ae == CaptureResult.CONTROL_AE_STATE_CONVERGED
                    || ae == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED
                    || ae == CaptureResult.CONTROL_AE_STATE_LOCKED;
                if (focused && exposed) still(generation, attempt);
                // Focus is ready but exposure is not: trigger one AE precapture.
                else if (focused && !aeTriggered && repeating != null) {
                    aeTriggered = true;
                    try {
                        repeating.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                            CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
                        // The trigger is sent once, then the builder is reset to IDLE so later
                        // builds from it do not repeat the precapture.
                        completed.capture(repeating.build(), this, worker);
                        repeating.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                            CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);
                    } catch (Exception ignored) { }
                }
            }
        };
    }

    /**
     * Maps the display's rotation constant to degrees; any other value gives 0.
     */
    private int displayDegrees() {
        int value = getWindowManager().getDefaultDisplay().getRotation();
        if (value == Surface.ROTATION_90) return 90;
        if (value == Surface.ROTATION_180) return 180;
        if (value == Surface.ROTATION_270) return 270;
        return 0;
    }

    /**
     * Skipped until a preview size is chosen and the texture has a laid-out size. The matrix comes
     * from NativeCameraGeometry.display.
     */
    private void transform() {
        if (size == null || texture == null || texture.getWidth() <= 0
            || texture.getHeight() <= 0) return;
        texture.setTransform(NativeCameraGeometry.display(size, texture.getWidth(),
            texture.getHeight(), sensorRotation, displayDegrees(), front));
    }

    /**
     * Needs an idle camera with a session, a reader, a worker and a laid-out texture.
     */
    private void capture() {
        if (capturing || camera == null || session == null || reader == null || worker == null
            || !texture.isAvailable() || texture.getWidth() < 1 || texture.getHeight() < 1) return;
        transform();
        capturing = true; processing = false; stillIssued = false; waitingFocus = true;
        aeTriggered = false;
        phase = "processing";
        shutter.setEnabled(false); secondary.setEnabled(false);
        status.setText("Menyiapkan fokus… tahan perangkat tetap stabil.");
        // Rotation, mirroring and on-screen aspect are captured at shutter time, so turning the
        // device later does not change how this shot is framed.
        shotTurn = NativeCameraGeometry.turn(sensorRotation, displayDegrees(), front);
        shotMirror = front; shotAspect = (double) texture.getWidth() / texture.getHeight();
        long generation = cameraGeneration;
        long capture = ++attempt;
        worker.post(() -> {
            try {
                if (!active(generation, capture)) return;
                // With autofocus, one AF START capture is sent and the builder goes back to IDLE.
                // The results callback then decides when to take the still. Without autofocus the
                // still is issued at once.
                if (focusMode != CaptureRequest.CONTROL_AF_MODE_OFF) {
                    repeating.set(CaptureRequest.CONTROL_AF_TRIGGER,
                        CaptureRequest.CONTROL_AF_TRIGGER_START);
                    session.capture(repeating.build(), captureResults(generation), worker);
                    repeating.set(CaptureRequest.CONTROL_AF_TRIGGER,
                        CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
                } else still(generation, capture);
                // After 1800 ms, if focus is still awaited, the still is issued anyway. When a
                // still was already issued, stillIssued makes this a no-op.
                worker.postDelayed(() -> {
                    if (waitingFocus && active(generation, capture)) still(generation, capture);
                }, 1800);
            } catch (Exception e) { failed(generation, capture, "Fokus kamera belum siap. Coba lagi."); }
        });
    }

    /**
     * Reached from focus results, the AE path or the timeout. stillIssued ensures only the first
     * of these issues a request. capturedAt is stamped here and later used for preparation and
     * validation.
     */
    private void still(long generation, long capture) {
        if (!active(generation, capture) || stillIssued || camera == null || session == null || reader == null) return;
        waitingFocus = false; stillIssued = true;
        capturedAt = System.currentTimeMillis();
        try {
            CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            request.addTarget(reader.getSurface()); controls(request);
            // JPEG quality is 95 out of 100.
            request.set(CaptureRequest.JPEG_QUALITY, (byte) 95);
            // Keep the sensor orientation; the frame is turned upright after decoding.
            request.set(CaptureRequest.JPEG_ORIENTATION, 0);
            // Stops the repeating preview before the single still.
            session.stopRepeating();
            // Only failure is handled here. A successful still arrives through the reader
            // listener.
            session.capture(request.build(), new CameraCaptureSession.CaptureCallback() {
                @Override public void onCaptureFailed(CameraCaptureSession failed,
                    CaptureRequest captureRequest, CaptureFailure failure) {
                    NativeCameraActivity.this.failed(generation, capture,
                        "Foto belum berhasil diambil. Coba lagi.");
                }
            }, worker);
            // A 7 s watchdog fails the shot if no image has started processing.
            worker.postDelayed(() -> {
                if (active(generation, capture) && !processing) failed(generation, capture,
                    "Kamera belum memberikan foto. Coba lagi.");
            }, 7000);
            runOnUiThread(() -> { if (active(generation, capture)) status.setText("Menyiapkan hasil foto…"); });
        } catch (Exception e) {
            failed(generation, capture, "Foto belum dapat diambil. Coba lagi.");
        }
    }

    /**
     * Runs on the worker. attempt is read on entry, and each later step re-checks active so a
     * cancel or pause in between stops the work.
     */
    private void imageAvailable(ImageReader imageReader, long generation) {
        long capture = attempt;
        JSONObject next = null;
        File source = null;
        Bitmap decoded = null;
        Bitmap framed = null;
        try {
            byte[] bytes;
            synchronized (imageLease) {
                // Under the lock, the image is ignored if the reader was replaced or closed, the
                // attempt is inactive, no still was issued, or an image is already processing.
                // This means a second buffered image is ignored.
                if (reader != imageReader || !active(generation, capture) || !stillIssued || processing) return;
                Image acquired = imageReader.acquireNextImage();
                if (acquired == null) return;
                try {
                    processing = true;
                    ByteBuffer jpeg = acquired.getPlanes()[0].getBuffer();
                    // Reject empty or oversized (over 30 MB) JPEG buffers.
                    if (jpeg.remaining() < 8 || jpeg.remaining() > 30 * 1024 * 1024) {
                        throw new IOException("Ukuran foto kamera belum sah.");
                    }
                    // Copy the JPEG out so the image is closed before decoding.
                    bytes = new byte[jpeg.remaining()]; jpeg.get(bytes);
                } finally {
                    acquired.close();
                }
            }
            // Reads the dimensions first and rejects empty frames or more than 16,000,000 pixels
            // before the full decode. For example, 4000x3000 (12 M) passes and 5000x4000 (20 M) is
            // rejected.
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            if (bounds.outWidth < 1 || bounds.outHeight < 1
                || (long) bounds.outWidth * bounds.outHeight > 16_000_000L) {
                throw new IOException("Bingkai foto belum dapat dibaca.");
            }
            bounds.inJustDecodeBounds = false;
            decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            if (decoded == null) throw new IOException("Foto kamera belum dapat dibaca.");
            // Frames the still with the shutter-time snapshot, passing a size argument of 1200 for
            // selfies and 1800 otherwise.
            framed = NativeCameraGeometry.frame(decoded, shotTurn, shotMirror, shotAspect,
                selfie ? 1200 : 1800);
            if (!active(generation, capture)) return;
            // Writes a lossless PNG to the cache with a name containing owner, then flushes and
            // syncs it to disk before preparation.
            source = File.createTempFile("camera-work-" + owner + "-", ".png",
                photoContext.getCacheDir());
            try (FileOutputStream stream = new FileOutputStream(source)) {
                if (!framed.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                    throw new IOException("Foto belum dapat disimpan.");
                }
                stream.flush(); stream.getFD().sync();
            }
            if (!active(generation, capture)) return;
            source.setLastModified(0L);
            // The mode-specific preparation returns metadata. It is kept in next so the catch can
            // delete that evidence if a later step throws.
            JSONObject metadata = selfie
                ? NativeEvidence.prepareSelfieDirect(photoContext, source, site, capturedAt)
                : NativeEvidence.prepareDirect(photoContext, source, site, capturedAt);
            next = metadata;
            File working = source;
            // Install the working file as the raw capture on the UI thread, under the capture lease.
            runOnUiThread(() -> {
                try {
                    boolean[] installed = { false };
                    NativeCameraLease.run(captureFile, owner, () -> {
                        if (!active(generation, capture)) return;
                        File raw = rawCapture();
                        if (Files.exists(raw.toPath(), LinkOption.NOFOLLOW_LINKS)
                            && !Files.isRegularFile(raw.toPath(),
                            LinkOption.NOFOLLOW_LINKS)) {
                            throw new IOException("Tujuan foto berubah. Ambil ulang foto.");
                        }
                        Files.move(working.toPath(), raw.toPath(),
                            StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING);
                        installed[0] = true;
                    });
                    if (!installed[0]) {
                        NativeEvidence.delete(photoContext, metadata);
                        return;
                    }
                    prepared = metadata; capturing = false; processing = false;
                    closeCamera(); showReview();
                } catch (Exception e) {
                    NativeEvidence.delete(photoContext, metadata);
                    failed(generation, capture, e.getMessage());
                } finally {
                    working.delete();
                }
            });
            // The posted task now owns the working file.
            source = null;
        } catch (Exception e) {
            // Deletes evidence that was already prepared and fails the shot with the exception
            // message, or a default text if there is none.
            if (next != null) NativeEvidence.delete(photoContext, next);
            failed(generation, capture, e.getMessage() == null
                ? "Foto belum dapat diproses. Coba lagi." : e.getMessage());
        } finally {
            if (source != null) source.delete();
            if (framed != null) framed.recycle();
            if (decoded != null) decoded.recycle();
        }
    }

    /**
     * Runs on the UI thread and does nothing if the attempt is no longer active. A watchdog firing
     * after success finds capturing false and stops. Otherwise it resets the shot flags, deletes
     * the raw file, closes the camera and shows the error with the reopen action.
     */
    private void failed(long generation, long capture, String message) {
        runOnUiThread(() -> {
            if (!active(generation, capture)) return;
            capturing = false; processing = false; waitingFocus = false; stillIssued = false;
            deleteRawOwned(); closeCamera(); problem(message);
            secondary.setEnabled(!selfie);
        });
    }

    /**
     * Re-validates the prepared metadata against the raw file, and the selfie check in selfie
     * mode, before decoding the prepared image. Any failure discards the evidence and shows the
     * error.
     */
    private void showReview() {
        if (prepared == null || shutter == null) return;
        if (!sameAccount()) { cancel(); return; }
        try {
            if (!NativePhotoCapture.prepared(photoContext, prepared, site, capturedAt, 0L,
                rawCapture()) || (selfie && !NativeEvidence.selfie(prepared))) {
                throw new IOException("Foto hasil belum utuh. Ambil ulang foto.");
            }
            if (reviewBitmap != null) reviewBitmap.recycle();
            reviewBitmap = BitmapFactory.decodeFile(
                NativeEvidence.file(photoContext, prepared).getAbsolutePath());
            if (reviewBitmap == null) throw new IOException("Hasil foto belum dapat ditampilkan.");
            phase = "review"; texture.setVisibility(View.GONE);
            review.setImageBitmap(reviewBitmap); review.setVisibility(View.VISIBLE);
            preview.requestLayout(); preview.invalidate();
            // Size shown is bytes divided by 1024, rounded, at least 1. For example, 153,600 gives
            // 150 KB and 300 gives 1 KB.
            status.setText("Periksa hasil foto · " + site + "\nFoto ini yang akan dilampirkan ("
                + Math.max(1L, Math.round(prepared.optLong("bytes") / 1024.0)) + " KB). Ambil ulang bila belum jelas.");
            shutter.setText("Gunakan foto"); shutter.setEnabled(true);
            secondary.setText("Ambil ulang"); secondary.setEnabled(true);
        } catch (Exception e) {
            discardPrepared(); problem(e.getMessage());
        }
    }

    /**
     * Refuses while a shot runs, after acceptance, after an account change or after the lease is
     * lost. It validates again before accepting. accepted is set before finish so onDestroy keeps
     * the evidence.
     */
    private void use() {
        if (accepted || prepared == null || capturing || !sameAccount()
            || !NativeCameraLease.owns(captureFile, owner)) return;
        try {
            if (!NativePhotoCapture.prepared(photoContext, prepared, site, capturedAt, 0L,
                rawCapture())) throw new IOException("Foto berubah. Ambil ulang sebelum digunakan.");
            accepted = true;
            shutter.setEnabled(false);
            setResult(RESULT_OK, new Intent().putExtra("nativePrepared", true)
                .putExtra("photoMetadata", prepared.toString()).putExtra("captureFile", captureFile)
                .putExtra("capturedAt", capturedAt));
            finish();
        } catch (Exception e) { problem(e.getMessage()); }
    }

    /**
     * Deletes the prepared evidence and raw file and restores the live layout. openCamera can run
     * because prepared is now null.
     */
    private void retake() {
        discardPrepared(); deleteRawOwned(); phase = "opening"; review.setImageDrawable(null);
        review.setVisibility(View.GONE);
        texture.setVisibility(View.VISIBLE);
        shutter.setText(selfie ? "Ambil selfie" : "Ambil foto"); secondary.setText(selfie ? "Kamera depan" : "Ganti kamera");
        secondary.setEnabled(!selfie); shutter.setEnabled(false); status.setText(instructions());
        preview.requestLayout(); openCamera(); preview.tick();
    }

    /**
     * Clears the field before deleting, so review paths see no photo. Evidence is deleted under
     * the lease only if it was not accepted.
     */
    private void discardPrepared() {
        JSONObject owned = prepared; prepared = null;
        if (owned != null && !accepted) {
            try {
                NativeCameraLease.run(captureFile, owner, () ->
                    NativeEvidence.delete(photoContext, owned));
            } catch (Exception ignored) { }
        }
        if (review != null) review.setImageDrawable(null);
        if (reviewBitmap != null) { reviewBitmap.recycle(); reviewBitmap = null; }
    }

    /**
     * Bumping attempt first makes every pending posted step fail active() before the cleanup runs.
     */
    private void cancel() {
        if (accepted || isFinishing()) return;
        capturing = false; attempt++; closeCamera(); discardPrepared(); deleteRawOwned();
        setResult(RESULT_CANCELED); finish();
    }

    @Override public void onBackPressed() { cancel(); }

    /**
     * Drops reports from an older generation or after pause or destroy. During a shot it goes
     * through failed so the capture flags are reset as well.
     */
    private void problem(long generation, String message) {
        runOnUiThread(() -> {
            if (generation != cameraGeneration || !resumed || destroyed) return;
            if (capturing) failed(generation, attempt, message); else problem(message);
        });
    }

    /**
     * A null message gets a default text. With no photo and no shot, the camera closes and the
     * shutter becomes a reopen button. secondary stays disabled during a shot, and in selfie mode
     * until a photo is prepared.
     */
    private void problem(String message) {
        runOnUiThread(() -> {
            if (isFinishing() || destroyed) return;
            phase = "error"; status.setText(message == null ? "Kamera belum tersedia. Coba kembali." : message);
            if (prepared == null && !capturing) {
                closeCamera(); review.setVisibility(View.GONE); texture.setVisibility(View.VISIBLE);
                secondary.setText(selfie ? "Kamera depan" : "Ganti kamera");
                shutter.setText("Buka kamera kembali"); shutter.setEnabled(true);
                preview.requestLayout();
            }
            secondary.setEnabled(!capturing && !(selfie && prepared == null));
        });
    }

    /**
     * Bumps the generation first so callbacks still pending from this camera are discarded. Each
     * release checks for null, so a repeated call only bumps the generation again.
     */
    private void closeCamera() {
        cameraGeneration++; opening = false; waitingFocus = false;
        if (session != null) { session.close(); session = null; }
        if (camera != null) { camera.close(); camera = null; }
        synchronized (imageLease) { if (reader != null) { reader.close(); reader = null; } }
        if (previewSurface != null) { previewSurface.release(); previewSurface = null; }
        repeating = null;
        if (shutter != null && prepared == null) shutter.setEnabled(false);
    }

    /**
     * Invalidates the current attempt, closes the camera, lets the worker finish queued work
     * before quitting, and stops the repaint loop.
     */
    @Override protected void onPause() {
        resumed = false; capturing = false; attempt++; closeCamera();
        if (thread != null) { thread.quitSafely(); thread = null; worker = null; }
        if (preview != null) preview.removeCallbacks(preview.repaint);
        super.onPause();
    }

    /**
     * Saves lens facing and capture time, and the prepared metadata when not yet accepted.
     * onCreate re-validates it on restore.
     */
    @Override protected void onSaveInstanceState(Bundle state) {
        state.putBoolean("front", front); state.putLong("capturedAt", capturedAt);
        // Only the prepared metadata is kept, not the image itself.
        if (prepared != null && !accepted) state.putString("prepared", prepared.toString());
        super.onSaveInstanceState(state);
    }

    /**
     * Acceptance or a configuration change keeps the evidence and raw file. Any other destroy
     * deletes both. The lease is released in both paths.
     */
    @Override protected void onDestroy() {
        destroyed = true;
        if (accepted || isChangingConfigurations()) {
            // The photo was handed over or the activity is being recreated: keep the evidence,
            // only drop local references.
            if (review != null) review.setImageDrawable(null);
            if (reviewBitmap != null) { reviewBitmap.recycle(); reviewBitmap = null; }
            NativeCameraLease.release(captureFile, owner); super.onDestroy(); return;
        }
        discardPrepared(); if (!captureFile.isBlank()) deleteRawOwned();
        NativeCameraLease.release(captureFile, owner); super.onDestroy();
    }

    /**
     * Applies the sheet exit animation to every finish, including early ones from onCreate.
     */
    @Override public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.camera_sheet_exit);
    }

    /**
     * Lays out a square frame with side min(width, height). The texture fills it minus the
     * evidence band height computed for site, and the review fills the whole square. For example,
     * width 1000 and band 180 give a 1000x820 preview.
     */
    private final class Preview extends FrameLayout {
        private int imageHeight;

        Preview() {
            super(NativeCameraActivity.this);
            setWillNotDraw(false);
        }

        /** Schedules a repaint every second while the live preview is shown. */
        void tick() {
            // Removing the pending runnable first keeps only one repaint scheduled. The loop stops
            // once paused or reviewing.
            removeCallbacks(repaint);
            if (resumed && prepared == null) postDelayed(repaint, 1_000);
        }

        /**
         * Each second it reapplies the transform to pick up rotation changes and redraws the band
         * with the current time.
         */
        private final Runnable repaint = () -> {
            transform();
            invalidate();
            tick();
        };

        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = Math.max(1, Math.min(MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec)));
            setMeasuredDimension(width, width);
            imageHeight = Math.max(1, Math.round(width - NativeEvidence.bandHeight(width, site)));
            texture.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY));
            review.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY));
        }

        @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            texture.layout(0, 0, right - left, imageHeight);
            review.layout(0, 0, right - left, bottom - top);
            transform();
        }

        /**
         * Draws the evidence band under the texture area using the current time. Drawing errors
         * are ignored so the preview keeps rendering.
         */
        @Override protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            // The live evidence band is drawn only before a photo is prepared.
            if (prepared != null) return;
            try {
                NativeEvidence.previewBand(NativeCameraActivity.this, canvas, getWidth(), imageHeight,
                    getHeight(), site, System.currentTimeMillis());
            } catch (Exception ignored) { }
        }
    }
}
