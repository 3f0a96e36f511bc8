/*
 * Plays a bundled raw video, muted and looping, as a decorative background under a tinted shade,
 * with a fallback image underneath. The lifecycle entry points (resume, pause, close, attach,
 * detach, window visibility and the surface callbacks) only set flags and call openIfReady or
 * releaseMedia. openIfReady creates a MediaPlayer when every condition holds, and releaseMedia
 * tears it down, optionally saving the position. Player callbacks first check that their player is
 * still media, and the video layer turns opaque only once a frame has been rendered. debugState88
 * reports these fields as JSON.
 */
package id.co.cynolin.admin;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.json.JSONObject;

/**
 * Decorative video over a fallback image. The video layer stays transparent until a frame is
 * rendered, and a player exists only while active, attached, window-visible, not failed and not
 * closed.
 */
final class NativeVideoBackdrop extends FrameLayout
    implements TextureView.SurfaceTextureListener, AutoCloseable {
  /**
   * Holds the texture and the shade. Its alpha alone decides between video and fallback: 0 hidden,
   * 0.01 waiting for the surface, 1 shown.
   */
  private final FrameLayout videoLayer;
  private final TextureView texture;
  private final View shade;
  private final int videoResource;

  /**
   * The one current player, or null. A player that is no longer referenced here has its callbacks
   * ignored.
   */
  private MediaPlayer media;
  /**
   * Wraps the TextureView's SurfaceTexture. It is reused across new players and released only on
   * detach, close or surface destruction.
   */
  private Surface surface;
  private boolean active;
  private boolean attached;
  /**
   * True from a successful onPrepared until release; it gates position reads and showVideo.
   */
  private boolean prepared;
  private boolean firstFrame;
  private boolean failed;
  private boolean closed;
  private int videoWidth;
  private int videoHeight;
  /**
   * Survives releases and is written only when a prepared player is released with postpone set.
   */
  private int positionMs;
  /**
   * 0 means no error, -1 a setup failure, -2 a failure after preparing; any other value is the
   * MediaPlayer error "what".
   */
  private int errorCode;
  /**
   * Counts created players and is only reported by debugState88.
   */
  private int playerGeneration;

  /**
   * The fallback image shows whenever the video layer is transparent: before the first frame,
   * after pause, and after any failure.
   */
  NativeVideoBackdrop(Activity activity, int videoResource, Drawable fallback) {
    super(activity);
    // Android never assigns 0 as a resource id, so 0 is rejected before anything is built.
    if (videoResource == 0) {
      throw new IllegalArgumentException("Pilih video latar yang tersedia.");
    }
    this.videoResource = videoResource;
    setClipChildren(true);
    setClipToPadding(true);
    setClickable(false);
    setFocusable(false);
    // No view state is saved, so the playback position lives only in positionMs and is lost when
    // the view is recreated.
    setSaveEnabled(false);
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

    // The fallback is added first, so it draws beneath the video layer.
    ImageView bitmap = new ImageView(activity);
    bitmap.setImageDrawable(fallback);
    bitmap.setScaleType(ImageView.ScaleType.CENTER_CROP);
    bitmap.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    addView(bitmap, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    videoLayer = new FrameLayout(activity);
    videoLayer.setAlpha(0f);
    videoLayer.setClickable(false);
    videoLayer.setFocusable(false);
    addView(videoLayer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    texture = new TextureView(activity);
    // A non-opaque texture lets the fallback show through before content arrives.
    texture.setOpaque(false);
    texture.setSurfaceTextureListener(this);
    texture.setClickable(false);
    texture.setFocusable(false);
    texture.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    videoLayer.addView(texture, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

    shade = new View(activity);
    // setScrimColor replaces this tint later.
    shade.setBackgroundColor(0x66071425);
    shade.setClickable(false);
    shade.setFocusable(false);
    shade.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    videoLayer.addView(shade, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  /**
   * All state is plain fields without locks. MediaPlayer callbacks arrive on the looper of the
   * thread that created the player, so every entry point must run on the main thread.
   */
  private static void checkMainThread() {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      throw new IllegalStateException("Latar diperbarui pada tampilan utama.");
    }
  }

  void setScrimColor(int color) {
    checkMainThread();
    shade.setBackgroundColor(color);
  }

  void resume() {
    checkMainThread();
    if (closed) {
      return;
    }
    active = true;
    // An explicit resume clears an earlier failure so playback is tried again. Automatic retries
    // from attach, visibility or surface callbacks stay blocked while failed.
    failed = false;
    errorCode = 0;
    openIfReady();
  }

  void pause() {
    checkMainThread();
    active = false;
    // Saves the position, when prepared, so the next resume continues from there.
    releaseMedia(true);
  }

  @Override
  public void close() {
    checkMainThread();
    if (closed) {
      return;
    }
    // Permanent: resume returns early once closed. The listener is removed so later surface
    // callbacks cannot reopen a player.
    closed = true;
    active = false;
    // No position is kept, since a closed view never plays again.
    releaseMedia(false);
    releaseSurface();
    texture.setSurfaceTextureListener(null);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    attached = true;
    openIfReady();
  }

  @Override
  protected void onDetachedFromWindow() {
    // Cleared before releasing so a pending prepared callback treats the player as stale.
    attached = false;
    releaseMedia(true);
    releaseSurface();
    super.onDetachedFromWindow();
  }

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    // Guards a call that arrives before the constructor has assigned texture.
    if (texture == null) {
      return;
    }
    if (visibility == VISIBLE) {
      openIfReady();
    } else {
      // Hiding the window releases the player but keeps its position for the next visible state.
      releaseMedia(true);
    }
  }

  private void openIfReady() {
    checkMainThread();
    // The media check keeps at most one player alive at a time.
    if (closed
        || !active
        || !attached
        || failed
        || media != null
        || getWindowVisibility() != VISIBLE) {
      return;
    }
    // Nearly transparent rather than 0 so the layer is still drawn and the TextureView can create
    // its SurfaceTexture. onSurfaceTextureAvailable calls this method again.
    videoLayer.setAlpha(0.01f);
    if (!texture.isAvailable()) {
      return;
    }
    SurfaceTexture surfaceTexture = texture.getSurfaceTexture();
    if (surfaceTexture == null) {
      return;
    }
    // An existing Surface is reused; a new one is made only after releaseSurface cleared it.
    if (surface == null) {
      surface = new Surface(surfaceTexture);
    }
    MediaPlayer player = null;
    try {
      player = new MediaPlayer();
      // The counter and media change before any listener can fire, so the current player is
      // identifiable from its first callback.
      playerGeneration++;
      // Assigned before any listener is set. Each callback compares its player with media and
      // ignores players that were replaced or released.
      media = player;
      prepared = false;
      firstFrame = false;
      videoLayer.setAlpha(0f);
      // Volume is zeroed here and again after preparing, so no audio plays at any point.
      player.setVolume(0f, 0f);
      player.setScreenOnWhilePlaying(false);
      player.setOnPreparedListener(mediaPlayer -> {
        // The view became inactive while preparing, so the player is released without saving a
        // position.
        if (media != mediaPlayer || closed || !active || !attached) {
          if (media == mediaPlayer) {
            releaseMedia(false);
          }
          return;
        }
        try {
          prepared = true;
          videoWidth = mediaPlayer.getVideoWidth();
          videoHeight = mediaPlayer.getVideoHeight();
          crop();
          mediaPlayer.setVolume(0f, 0f);
          mediaPlayer.setLooping(true);
          int duration = mediaPlayer.getDuration();
          // duration > 0 avoids a modulo by zero and skips seeking when the player reports no
          // duration.
          if (positionMs > 0 && duration > 0) {
            // The modulo keeps the resume point inside one loop: 12500 ms saved on a 10000 ms clip
            // seeks to 2500. A sync-frame seek lands near, not exactly on, that time.
            mediaPlayer.seekTo(positionMs % duration, MediaPlayer.SEEK_CLOSEST_SYNC);
          }
          mediaPlayer.start();
        } catch (RuntimeException ignored) {
          failed = true;
          // -2 marks a failure after preparing, and -1 a failure during setup.
          errorCode = -2;
          releaseMedia(false);
        }
      });
      // A size change re-runs the centre crop with the new video size.
      player.setOnVideoSizeChangedListener((mediaPlayer, width, height) -> {
        if (media != mediaPlayer) {
          return;
        }
        videoWidth = width;
        videoHeight = height;
        crop();
      });
      player.setOnInfoListener((mediaPlayer, what, extra) -> {
        // Rendering start is one of two routes to showVideo; onSurfaceTextureUpdated is the other,
        // and showVideo ignores whichever comes second.
        if (media == mediaPlayer && what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
          showVideo();
        }
        return false;
      });
      player.setOnErrorListener((mediaPlayer, what, extra) -> {
        if (media == mediaPlayer) {
          failed = true;
          errorCode = what;
          releaseMedia(false);
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to report
        // completion.
        return true;
      });
      // The surface is attached before preparing, so the first decoded frame goes to the texture.
      player.setSurface(surface);
      // The descriptor may be closed once setDataSource returns, so try-with-resources closes it
      // here.
      try (AssetFileDescriptor descriptor = getResources().openRawResourceFd(videoResource)) {
        if (descriptor == null) {
          throw new IllegalStateException("Video latar belum tersedia.");
        }
        player.setDataSource(
            descriptor.getFileDescriptor(),
            descriptor.getStartOffset(),
            descriptor.getLength());
      }
      // prepareAsync returns at once; onPrepared, or onError, arrives later on the main looper.
      player.prepareAsync();
    } catch (Exception ignored) {
      failed = true;
      errorCode = -1;
      // When media no longer refers to this player, the player is released directly without
      // touching the current fields.
      if (media == player) {
        releaseMedia(false);
      } else if (player != null) {
        try {
          player.release();
        } catch (RuntimeException ignoredInner) {
          // Release failures are ignored.
        }
      }
    }
  }

  private void showVideo() {
    // Frames that arrive before preparing, or after the view became inactive, never make the layer
    // visible.
    if (closed || !active || !attached || !prepared || media == null) {
      return;
    }
    firstFrame = true;
    videoLayer.setAlpha(1f);
  }

  /**
   * postpone true saves the current position for the next open; false discards it, as on close,
   * failure or a stale prepare.
   */
  private void releaseMedia(boolean postpone) {
    MediaPlayer player = media;
    media = null;
    // Read before reset, because only a prepared player reports a meaningful position.
    boolean restore = prepared;
    prepared = false;
    firstFrame = false;
    if (videoLayer != null) {
      videoLayer.setAlpha(0f);
    }
    if (player == null) {
      return;
    }
    if (postpone && restore) {
      try {
        // A negative position is stored as 0, and 0 causes no seek on the next prepare.
        positionMs = Math.max(0, player.getCurrentPosition());
      } catch (RuntimeException ignored) {
      }
    }
    // Listeners are detached first so no late callback reaches this view after release.
    try {
      player.setOnPreparedListener(null);
      player.setOnVideoSizeChangedListener(null);
      player.setOnInfoListener(null);
      player.setOnErrorListener(null);
      player.release();
    } catch (RuntimeException ignored) {
      // The player may already be in an illegal state; the local object is gone.
    }
  }

  private void releaseSurface() {
    if (surface == null) {
      return;
    }
    surface.release();
    surface = null;
  }

  /**
   * Runs from several callbacks and does nothing until both the view size and the video size are
   * known.
   */
  private void crop() {
    if (texture.getWidth() <= 0
        || texture.getHeight() <= 0
        || videoWidth <= 0
        || videoHeight <= 0) {
      return;
    }
    texture.setTransform(
        centerCrop(texture.getWidth(), texture.getHeight(), videoWidth, videoHeight));
  }

  /**
   * TextureView stretches the video to the view by default. This matrix restores the aspect ratio
   * and crops the overflow around the centre. For a 1080x1920 view and a 1920x1080 video, the
   * scale is 1.7778, giving x 3.1605 and y 1.0. Non-positive sizes yield the identity matrix.
   */
  static Matrix centerCrop(int viewWidth, int viewHeight, int videoWidth, int videoHeight) {
    Matrix matrix = new Matrix();
    if (viewWidth <= 0 || viewHeight <= 0 || videoWidth <= 0 || videoHeight <= 0) {
      return matrix;
    }
    float scale = Math.max(
        viewWidth / (float) videoWidth,
        viewHeight / (float) videoHeight);
    float scaledWidth = videoWidth * scale;
    float scaledHeight = videoHeight * scale;
    // The pivot at the view centre splits the overflow equally on both sides. For a 1920x1080 view
    // and a 1080x1920 video the scale is max(1.7778, 0.5625) = 1.7778, giving x 1.0 and y 3.1605.
    matrix.setScale(
        scaledWidth / viewWidth,
        scaledHeight / viewHeight,
        viewWidth / 2f,
        viewHeight / 2f);
    return matrix;
  }

  @Override
  public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
    // The surface now exists, so the pending open can proceed; crop covers a video size already
    // known.
    openIfReady();
    crop();
  }

  @Override
  public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    crop();
  }

  @Override
  public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
    // The surface is gone, so the player is released with its position saved, and the Surface
    // wrapper is released with it.
    releaseMedia(true);
    releaseSurface();
    // True lets TextureView release the SurfaceTexture itself.
    return true;
  }

  @Override
  public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    // Shows the video once the first frame has been rendered.
    if (!firstFrame) {
      showVideo();
    }
  }

  /**
   * Returns a JSON snapshot of the playback state. It reads the live player only when prepared, so
   * a stale or released player is never queried.
   */
  JSONObject debugState88() {
    checkMainThread();
    float[] values = new float[9];
    Matrix flow = new Matrix();
    // Only the scale entries of the current texture transform are reported.
    texture.getTransform(flow).getValues(values);
    boolean playing = false;
    // Falls back to the last saved position when no prepared player exists.
    int current = positionMs;
    if (media != null && prepared) {
      try {
        playing = media.isPlaying();
        try {
          current = media.getCurrentPosition();
        } catch (RuntimeException ignored) {
        }
      } catch (RuntimeException ignored) {
        playing = false;
      }
    }
    JSONObject state = new JSONObject();
    NativeJson.put(state, "active", active);
    NativeJson.put(state, "hasPlayer", media != null);
    NativeJson.put(state, "playerGeneration", playerGeneration);
    // The threshold excludes the 0.01 alpha used only while waiting for the surface.
    NativeJson.put(state, "videoVisible", videoLayer.getAlpha() > 0.99f);
    NativeJson.put(state, "scaleX", values[Matrix.MSCALE_X]);
    NativeJson.put(state, "scaleY", values[Matrix.MSCALE_Y]);
    NativeJson.put(state, "attached", attached);
    NativeJson.put(state, "prepared", prepared);
    NativeJson.put(state, "playing", playing);
    NativeJson.put(state, "firstFrame", firstFrame);
    NativeJson.put(state, "failed", failed);
    NativeJson.put(state, "closed", closed);
    NativeJson.put(state, "videoWidth", videoWidth);
    NativeJson.put(state, "videoHeight", videoHeight);
    NativeJson.put(state, "viewWidth", texture.getWidth());
    NativeJson.put(state, "viewHeight", texture.getHeight());
    NativeJson.put(state, "positionMs", current);
    NativeJson.put(state, "errorCode", errorCode);
    // Reported as constants: volume is always zero and the video always comes from a local
    // resource.
    NativeJson.put(state, "muted", true);
    NativeJson.put(state, "localOnly", true);
    return state;
  }

  /**
   * Returning false without calling super means no child ever receives the event, and the parent
   * can pass it to views behind this one.
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    // Decorative only; touches are never consumed here.
    return false;
  }
}
