/*
 * Turns a camera or library image into a size-limited JPEG under the app's evidence folder, with a
 * JSON metadata file written beside it, and later checks that pair before the photo is used or
 * exported. prepare decodes and orients the source, and for camera shots builds a timemark. draw
 * renders the bitmap, adding a stamped band when there is a timemark. prepare then retries JPEG
 * compression until the bytes fit, and publish writes the image and metadata through PhotoIo.
 * valid and its callers re-read both files and compare sizes, hashes, dimensions and metadata with
 * the JSON they are given. init must run first, which prepare does, because the one-argument
 * checks and export read the stored application context.
 */
package id.co.cynolin.admin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Re-encodes evidence photos into app storage and keeps their metadata beside them. */
final class NativeEvidence {
  /**
   * Byte ceiling for a stored JPEG, enforced both in publish before writing and in valid when
   * reading back.
   */
  static final int MAX_BYTES = 512000;
  /**
   * Set only by init and read by valid(JSONObject), validPhotos, selfie and export; while it is
   * null those checks return false and export throws.
   */
  private static volatile Context app;

  static void init(Context context) {
    app = context.getApplicationContext();
  }

  static File file(Context context, JSONObject photo) {
    String name = photo.optString("file");
    // The name may hold only 36 lowercase hex digits or hyphens plus ".jpg", so it cannot contain
    // a path separator or dot segment and always resolves directly inside the evidence folder.
    if (!name.matches("[a-f0-9-]{36}\\.jpg")) throw new IllegalArgumentException("Acuan foto tidak sah.");
    return new File(new File(context.getFilesDir(), "evidence"), name);
  }

  static boolean valid(JSONObject photo) {
    return valid(app, photo);
  }

  /**
   * Returns true only when the metadata fields are well formed and the files on disk agree with
   * them; any exception, including a missing key, an unparsable time or an I/O error, turns into
   * false.
   */
  static boolean valid(Context appContext, JSONObject photo) {
    try {
      if (appContext == null || photo == null || photo.optInt("schemaVersion") != 1
          || !photo.optString("id").matches("[a-f0-9-]{36}")
          || !photo.optString("file").equals(photo.optString("id") + ".jpg")
          || photo.optString("site").isBlank()
          || !List.of("camera", "library").contains(photo.optString("acquisition"))) throw new IllegalArgumentException();
      // Used only to reject a malformed timestamp: Instant.parse throws and the catch returns
      // false.
      Instant.parse(photo.getString("addedAt"));
      File picture = file(appContext, photo);
      File meta = new File(picture.getAbsolutePath() + ".json");
      // The sidecar is capped at 16000 bytes before it is read, and it must match the given object
      // after both sides pass through NativeJson.canonical, so key order alone cannot cause a
      // mismatch.
      if (!meta.isFile() || meta.length() > 16000L
          || !NativeJson.canonical(photo).equals(NativeJson.canonical(new JSONObject(new String(
          Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8))))
          || !picture.isFile() || picture.length() < 1 || picture.length() > MAX_BYTES
          || picture.length() != photo.getLong("bytes")
          || !NativeGeoPdf.sha(picture).equals(photo.getString("sha256"))) return false;
      // A bounds-only decode reads the stored width and height without allocating pixels; an
      // unreadable file leaves them below 1 and fails.
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(picture.getAbsolutePath(), options);
      if (options.outWidth < 1 || options.outHeight < 1 || options.outWidth != photo.getInt("width")
          || options.outHeight != photo.getInt("height")) return false;
      if (photo.getString("acquisition").equals("camera")) {
        JSONObject timemark = photo.getJSONObject("timemark");
        Instant.parse(timemark.getString("capturedAt"));
        // Camera photos must be square because draw renders every stamped image as size by size.
        if (!timemark.getString("site").equals(photo.getString("site"))
            || !timemark.getString("timeZone").equals("Asia/Makassar")
            || !List.of("file-last-modified", "camera-trigger").contains(timemark.getString("timeBasis"))
            || options.outWidth != options.outHeight) return false;
      } else if (photo.has("timemark")) return false;
      // A selfie role is accepted only for front-camera captures of at most 102400 bytes.
      if (photo.has("captureRole") && (!photo.optString("captureRole").equals("selfie")
          || !photo.optString("cameraFacing").equals("front")
          || !photo.optString("acquisition").equals("camera")
          || picture.length() > 102400L)) {
        return false;
      }
      // A cameraFacing field without captureRole is rejected.
      return !photo.has("cameraFacing") || photo.has("captureRole");
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Accepts one or two photos with distinct ids; a non-object entry makes optJSONObject return
   * null, which valid rejects.
   */
  static boolean validPhotos(JSONArray photos) {
    if (photos == null || photos.length() < 1 || photos.length() > 2) return false;
    Set<String> ids = new HashSet<>();
    for (int i = 0; i < photos.length(); i++) {
      JSONObject photo = photos.optJSONObject(i);
      if (!valid(photo) || !ids.add(photo.optString("id"))) return false;
    }
    return true;
  }

  /**
   * Adds to validPhotos the rule that every photo belongs to the same site.
   */
  static boolean validPhotos(JSONArray photos, String site) {
    if (!validPhotos(photos)) return false;
    for (int i = 0; i < photos.length(); i++) {
      if (!photos.optJSONObject(i).optString("site").equals(site)) return false;
    }
    return true;
  }

  static JSONObject prepare(Context app, File source, String acquisition, String site, long completedAt)
      throws Exception {
    return prepare(app, source, acquisition, site, completedAt, false, false);
  }

  static JSONObject prepareDirect(Context app, File source, String site, long completedAt) throws Exception {
    return prepare(app, source, "camera", site, completedAt, true, false);
  }

  static JSONObject prepareSelfieDirect(Context app, File source, String site, long completedAt) throws Exception {
    return prepare(app, source, "camera", site, completedAt, true, true);
  }

  /**
   * Repeats the selfie rules from valid, so it is true only for a valid photo that carries the
   * selfie role.
   */
  static boolean selfie(JSONObject photo) {
    return valid(photo) && photo.optString("captureRole").equals("selfie")
        && photo.optString("cameraFacing").equals("front")
        && photo.optString("acquisition").equals("camera")
        && photo.optLong("bytes") <= 102400L;
  }

  private static JSONObject prepare(Context app, File source, String acquisition, String site,
      long completedAt, boolean stampCamera, boolean selfie) throws Exception {
    // Stores the application context so the later one-argument checks and export can find the
    // files.
    init(app);
    NativeRules.require(site, "Site foto");
    if (site.length() > 80 || site.matches(".*[\\x00-\\x1f\\x7f].*"))
      throw new IllegalArgumentException("Pilih site yang benar sebelum mengambil foto.");
    // The source must be 1 byte to 30 MiB.
    if (!List.of("camera", "library").contains(acquisition) || !source.isFile() || source.length() < 1
        || source.length() > 30L * 1024L * 1024L)
      throw new IllegalArgumentException("Pilih foto JPG, PNG atau WebP sampai 30 MB.");
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(source.getAbsolutePath(), options);
    // Bounds are read first so that oversized or unsupported images fail before any pixels are
    // allocated; the long cast keeps the product from overflowing int.
    if (options.outWidth < 1 || options.outHeight < 1 || (long) options.outWidth * options.outHeight > 200_000_000L
        || !List.of("image/jpeg", "image/png", "image/webp").contains(options.outMimeType))
      throw new IllegalArgumentException("Pilih foto JPG, PNG atau WebP yang dapat dibaca.");
    // inSampleSize starts at 0, hence the Math.max(1, ...) guards.
    BitmapFactory.Options decode = new BitmapFactory.Options();
    // The sample size doubles until the long edge is at most 4096 and the decoded area is at most
    // 6,000,000 pixels. For example, 8000x6000 goes to 2 (4000 edge, but 12M pixels), then to 4
    // (2000 edge, 3M pixels).
    while (Math.max(options.outWidth, options.outHeight) / Math.max(1, decode.inSampleSize) > 4096
        || (long) options.outWidth * options.outHeight
        / ((long) Math.max(1, decode.inSampleSize) * Math.max(1, decode.inSampleSize)) > 6_000_000L)
      decode.inSampleSize = Math.max(1, decode.inSampleSize) * 2;
    Bitmap decoded = BitmapFactory.decodeFile(source.getAbsolutePath(), decode);
    if (decoded == null) throw new IllegalArgumentException("Foto belum dapat dibaca.");
    Bitmap bitmap = decoded;
    Bitmap result = null;
    try {
      int orientation = ExifInterface.ORIENTATION_NORMAL;
      try {
        // A missing or unreadable EXIF block leaves the orientation normal instead of failing.
        orientation = new ExifInterface(source.getAbsolutePath())
            .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
      } catch (IOException ignored) {
      }
      Matrix matrix = new Matrix();
      switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90);
        case ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180);
        case ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90);
        case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1, 1);
        case ExifInterface.ORIENTATION_FLIP_VERTICAL -> { matrix.setRotate(180); matrix.postScale(-1, 1); }
        case ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90); matrix.postScale(-1, 1); }
        case ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(-90); matrix.postScale(-1, 1); }
        default -> {
        }
      }
      // A new bitmap is made only when a transform is needed; the finally block relies on bitmap
      // != decoded to know whether to recycle it.
      if (!matrix.isIdentity()) bitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
      // Used both as addedAt and as the upper bound when judging the camera times.
      long openedAt = System.currentTimeMillis();
      JSONObject timemark = null;
      if (acquisition.equals("camera")) {
        // The trigger time must be positive and not later than now.
        if (completedAt < 1 || openedAt < completedAt) throw new IllegalArgumentException(
          "Waktu pengambilan kamera belum sah. Buka kamera kembali.");
        long fileTime = source.lastModified();
        // The file time is only trusted when it falls close to the camera trigger.
        boolean fileTimeReliable = fileTime >= Math.max(completedAt - 5000, openedAt - 120_000)
            && fileTime <= openedAt + 5000;
        timemark = new JSONObject().put("schemaVersion", 1).put("site", site)
            .put("capturedAt", Instant.ofEpochMilli(fileTimeReliable ? fileTime : completedAt).toString())
            .put("timeZone", "Asia/Makassar")
            .put("timeBasis", fileTimeReliable ? "file-last-modified" : "camera-trigger")
            .put("logo", "delta-mahakam");
      }
      // Each attempt takes an edge and a quality from NativePhotoPolicy until the JPEG fits the
      // selfie or normal limit.
      int limit = NativePhotoPolicy.limit(selfie);
      byte[] output = null;
      int renderedDimension = 0;
      for (int attempt = 0; attempt < NativePhotoPolicy.attempts(selfie); attempt++) {
        int dimension = NativePhotoPolicy.edge(selfie, attempt);
        // A stamped image is never drawn wider than the oriented bitmap, so camera output is not
        // upscaled.
        if (timemark != null) dimension = Math.min(dimension, bitmap.getWidth());
        // The bitmap is redrawn only when the edge changes, so attempts that vary only the quality
        // reuse the same render.
        if (dimension != renderedDimension) {
          if (result != null) result.recycle();
          result = draw(app, bitmap, dimension, timemark, stampCamera);
          renderedDimension = dimension;
        }
        try (ByteArrayOutputStream raw = new ByteArrayOutputStream()) {
          if (!result.compress(Bitmap.CompressFormat.JPEG, NativePhotoPolicy.quality(selfie, attempt), raw))
            throw new IOException("Foto belum dapat disimpan.");
          output = raw.toByteArray();
        }
        if (output.length > 0 && output.length <= limit) break;
      }
      // Reached after the last attempt, or after a break; it rejects an image that never fit.
      if (output == null || output.length < 1 || output.length > limit)
        throw new IllegalArgumentException("Foto belum dapat diperkecil dengan jelas. Ambil ulang dengan pencahayaan yang baik.");
      // A random UUID string is 36 lowercase hex digits and hyphens, so it satisfies the name
      // pattern in file and valid.
      String id = UUID.randomUUID().toString();
      JSONObject photo = new JSONObject().put("schemaVersion", 1).put("id", id)
          .put("file", id + ".jpg").put("name", "foto-" + id + ".jpg").put("site", site)
          .put("acquisition", acquisition).put("addedAt", Instant.ofEpochMilli(openedAt).toString())
          .put("originalBytes", source.length()).put("originalSha256", NativeGeoPdf.sha(source))
          .put("bytes", output.length).put("storedBytes", output.length)
          .put("width", result.getWidth()).put("height", result.getHeight())
          .put("sha256", sha(output));
      // takenAt copies the timemark time, which draw also prints on the band.
      if (timemark != null) photo.put("timemark", timemark).put("takenAt", timemark.getString("capturedAt"));
      if (selfie) photo.put("captureRole", "selfie").put("cameraFacing", "front");
      publish(app, output, photo, new PhotoIo());
      return photo;
    } finally {
      if (result != null) result.recycle();
      if (bitmap != decoded) bitmap.recycle();
      decoded.recycle();
    }
  }

  /**
   * Returns the SHA-256 digest as 64 lowercase hex characters; masking with 255 gives each byte an
   * unsigned value of 0 to 255, printed as exactly two digits.
   */
  static String sha(byte[] bytes) throws Exception {
    StringBuilder out = new StringBuilder();
    for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) out.append(String.format(Locale.ROOT, "%02x", value & 255));
    return out.toString();
  }

  /**
   * Filesystem steps used by publish; a subclass can override them, and the defaults fsync both
   * file contents and directory entries.
   */
  static class PhotoIo {
    /**
     * createNewFile is atomic, so only one caller can hold the pending marker for an id.
     */
    boolean claim(File pending, JSONObject photo) throws Exception { return pending.createNewFile(); }

    void write(File destination, byte[] bytes) throws IOException {
      try (FileOutputStream output = new FileOutputStream(destination)) {
        output.write(bytes);
        output.flush();
        output.getFD().sync();
      }
    }

    void move(File source, File destination) throws IOException {
      Files.move(source.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Directories cannot be opened as Java streams, so an Os file descriptor is used to fsync the
     * directory, making renames and new entries durable.
     */
    void syncDirectory(File directory) throws IOException {
      if (!directory.isDirectory()) throw new IOException("Folder foto belum tersedia.");
      FileDescriptor descriptor = null;
      try {
        descriptor = Os.open(directory.getAbsolutePath(), OsConstants.O_RDONLY, 0);
        Os.fsync(descriptor);
      } catch (ErrnoException exception) {
        throw new IOException("Folder foto belum dapat dikonfirmasi tersimpan.", exception);
      } finally {
        if (descriptor != null) try {
          Os.close(descriptor);
        } catch (ErrnoException ignored) {
        }
      }
    }

    /**
     * Tells publish whether partially written files should be kept after a failure; the default
     * removes them.
     */
    boolean retainIncompletePublication() { return false; }
  }

  /** Claims the id with a pending marker, then writes and atomically moves the image and its metadata into place. */
  static void publish(Context appContext, byte[] stored, JSONObject photo, PhotoIo io) throws Exception {
    // The bytes and metadata must agree on id, file name, length and hash before anything touches
    // disk.
    if (photo == null || !photo.optString("id").matches("[a-f0-9-]{36}")
        || !photo.optString("file").equals(photo.optString("id") + ".jpg") || stored == null
        || stored.length < 1 || stored.length > MAX_BYTES || photo.optLong("bytes") != stored.length
        || !photo.optString("sha256").equals(sha(stored)))
      throw new IOException("Isi foto belum lengkap. Tambahkan foto kembali.");
    File destination = file(appContext, photo);
    File directory = destination.getParentFile();
    File meta = new File(destination.getAbsolutePath() + ".json");
    File pending = new File(destination.getAbsolutePath() + ".pending");
    File pendingPhoto = new File(destination.getAbsolutePath() + ".pending-image");
    File pendingMeta = new File(destination.getAbsolutePath() + ".pending-metadata");
    if (!directory.isDirectory() && !directory.mkdirs())
      throw new IOException("Folder foto belum tersedia.");
    // Syncing the parent makes the evidence folder's own entry durable when mkdirs has just
    // created it.
    io.syncDirectory(directory.getParentFile());
    if (!io.claim(pending, photo)) {
      throw new IOException("Identitas foto sedang digunakan. Tambahkan foto kembali.");
    }
    boolean writing = false;
    try {
      // Checked after the claim so that a second publisher of the same id cannot pass this test at
      // the same time; existing files are left untouched.
      if (destination.exists() || meta.exists() || pendingPhoto.exists() || pendingMeta.exists())
        throw new IOException("Identitas foto sudah tersimpan. Foto asli dipertahankan.");
      writing = true;
      io.write(pendingPhoto, stored);
      io.write(pendingMeta, photo.toString().getBytes(StandardCharsets.UTF_8));
      // The image is moved and synced before the metadata, so a crash between the two moves leaves
      // an image without its .json file, and valid rejects that photo.
      io.move(pendingPhoto, destination);
      io.syncDirectory(directory);
      io.move(pendingMeta, meta);
      io.syncDirectory(directory);
    } catch (Throwable failure) {
      // Existing files are never removed; partial writes are removed unless the io keeps them.
      if (!writing || !io.retainIncompletePublication()) {
        if (writing) {
          meta.delete();
          destination.delete();
          pendingPhoto.delete();
          pendingMeta.delete();
        }
        pending.delete();
      }
      throw failure;
    }
    // After success only the leftover temporary names and the marker are removed; both moves have
    // already consumed the pending files.
    pendingPhoto.delete();
    pendingMeta.delete();
    pending.delete();
  }

  /**
   * Without a timemark, the source is scaled to NativePhotoPolicy.fit dimensions over white, so
   * transparent PNG or WebP areas come out white in the JPEG; with a timemark, a square of size is
   * produced with the band drawn along the bottom.
   */
  private static Bitmap draw(Context app, Bitmap source, int size, JSONObject timemark, boolean stampCamera) throws Exception {
    boolean camera = timemark != null;
    int[] fitted = NativePhotoPolicy.fit(source.getWidth(), source.getHeight(), size);
    if (!camera) {
      Bitmap output = Bitmap.createBitmap(fitted[0], fitted[1], Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(output);
      canvas.drawColor(Color.WHITE);
      Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
      canvas.drawBitmap(source, null, new Rect(0, 0, output.getWidth(), output.getHeight()), paint);
      return output;
    }

    Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(output);
    canvas.drawColor(Color.WHITE);
    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    float margin = size * .02f;
    float logoSize = size * .20f;
    float siteTextSize = size * .035f;
    float timeTextSize = size * .026f;
    paint.setTextSize(siteTextSize);
    paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    List<String> siteLines = wrap(paint, "SITE " + timemark.getString("site"), size - (margin * 2f + logoSize) - margin);
    // The band holds two margins, the wrapped site lines at 1.25 line spacing and room for two
    // time lines; bandHeight must keep this same formula.
    float bandHeight = margin * 2f + siteLines.size() * siteTextSize * 1.25f + timeTextSize * 2.8f;
    int photoHeight = Math.max(1, Math.round(size - bandHeight));
    // Center-crop the source to the aspect ratio of the photo area above the band.
    double aspect = (double) size / photoHeight;
    double cropWidth = Math.min(source.getWidth(), source.getHeight() * aspect);
    double cropHeight = cropWidth / aspect;
    RectF source_crop = new RectF((float) ((source.getWidth() - cropWidth) / 2), (float) ((source.getHeight() - cropHeight) / 2),
        (float) ((source.getWidth() + cropWidth) / 2), (float) ((source.getHeight() + cropHeight) / 2));
    canvas.drawBitmap(source, new Rect(Math.round(source_crop.left), Math.round(source_crop.top),
        Math.round(source_crop.right), Math.round(source_crop.bottom)), new Rect(0, 0, size, photoHeight), paint);

    paint.setColor(0xFF01458C);
    canvas.drawRect(0, photoHeight, size, size, paint);
    Bitmap logo = BitmapFactory.decodeResource(app.getResources(), R.drawable.delta_logo);
    float logoHeight = logoSize * logo.getHeight() / logo.getWidth();
    // The logo is centered vertically in the band, with a white box behind it that covers any
    // transparent areas.
    float logoTop = photoHeight + (size - photoHeight - logoHeight) / 2;
    paint.setColor(Color.WHITE);
    canvas.drawRect(margin, logoTop, margin + logoSize, logoTop + logoHeight, paint);
    canvas.drawBitmap(logo, null, new RectF(margin, logoTop, margin + logoSize, logoTop + logoHeight), paint);
    logo.recycle();

    float cursor = photoHeight + margin + siteTextSize;
    paint.setColor(Color.WHITE);
    float textX = margin * 2 + logoSize;
    for (String line : siteLines) {
      canvas.drawText(line, textX, cursor, paint);
      cursor += siteTextSize * 1.25f;
    }
    paint.setTypeface(Typeface.DEFAULT);
    paint.setTextSize(timeTextSize);
    // The stamp is formatted in Asia/Makassar time, matching the zone that valid requires.
    ZonedDateTime stamp = Instant.parse(timemark.getString("capturedAt")).atZone(ZoneId.of("Asia/Makassar"));
    canvas.drawText(stamp.format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.forLanguageTag("id-ID"))), textX, cursor, paint);
    canvas.drawText(stamp.format(DateTimeFormatter.ofPattern("HH:mm:ss")) + " WITA (UTC+08:00)", textX, cursor + timeTextSize * 1.4f, paint);
    return output;
  }

  /**
   * Breaks by code point, not by word, so surrogate pairs stay whole; a single character wider
   * than maxWidth still gets its own line, and empty input returns no lines.
   */
  private static List<String> wrap(Paint paint, String value, float maxWidth) {
    List<String> lines = new ArrayList<>();
    String line = "";
    for (int index = 0; index < value.length();) {
      int code = value.codePointAt(index);
      String next = new String(Character.toChars(code));
      if (!line.isEmpty() && paint.measureText(line + next) > maxWidth) {
        lines.add(line);
        line = next;
      } else {
        line += next;
      }
      index += Character.charCount(code);
    }
    if (!line.isEmpty()) lines.add(line);
    return lines;
  }

  /**
   * Recomputes draw's band height without drawing: .04 is two margins, and size minus .26 size is
   * the text width draw passes to wrap.
   */
  static float bandHeight(int size, String site) {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setTextSize(size * .035f);
    paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    List<String> lines = wrap(paint, "SITE " + site, size - size * .26f);
    return size * .04f + lines.size() * size * .035f * 1.25f + size * .026f * 2.8f;
  }

  /**
   * Draws the same band layout into the given region, but stamps completedAt directly, so it can
   * differ from a saved photo whose time came from the file.
   */
  static void previewBand(Context app, Canvas canvas, int size, int top, int bottom, String site,
      long completedAt) throws Exception {
    float margin = size * .02f;
    float logoSize = size * .20f;
    float siteTextSize = size * .035f;
    float timeTextSize = size * .026f;
    Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    paint.setColor(0xFF01458C);
    canvas.drawRect(0, top, size, bottom, paint);
    Bitmap logo = BitmapFactory.decodeResource(app.getResources(), R.drawable.delta_logo);
    float logoHeight = logoSize * logo.getHeight() / logo.getWidth();
    float logoTop = top + (bottom - top - logoHeight) / 2;
    paint.setColor(Color.WHITE);
    canvas.drawRect(margin, logoTop, margin + logoSize, logoTop + logoHeight, paint);
    canvas.drawBitmap(logo, null, new RectF(margin, logoTop, margin + logoSize, logoTop + logoHeight), paint);
    logo.recycle();
    paint.setTextSize(siteTextSize);
    paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
    float cursor = top + margin + siteTextSize;
    float textX = margin * 2 + logoSize;
    for (String line : wrap(paint, "SITE " + site, size - textX - margin)) {
      canvas.drawText(line, textX, cursor, paint);
      cursor += siteTextSize * 1.25f;
    }
    paint.setTypeface(Typeface.DEFAULT);
    paint.setTextSize(timeTextSize);
    ZonedDateTime stamp = Instant.ofEpochMilli(completedAt).atZone(ZoneId.of("Asia/Makassar"));
    canvas.drawText(stamp.format(DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.forLanguageTag("id-ID"))), textX, cursor, paint);
    canvas.drawText(stamp.format(DateTimeFormatter.ofPattern("HH:mm:ss")) + " WITA (UTC+08:00)",
        textX, cursor + timeTextSize * 1.4f, paint);
  }

  static JSONObject export(JSONObject photo) throws Exception {
    if (!valid(photo)) throw new IllegalArgumentException("Bukti foto berubah atau tidak tersedia.");
    // The copy is made by reparsing the JSON, so adding dataUrl leaves the caller's object
    // unchanged.
    JSONObject copy = new JSONObject(photo.toString());
    copy.put("dataUrl", "data:image/jpeg;base64,"
        + Base64.encodeToString(Files.readAllBytes(file(app, photo).toPath()), Base64.NO_WRAP));
    return copy;
  }

  /**
   * Removes the image and its metadata; an invalid file name or I/O error is swallowed, and
   * pending marker files are not touched.
   */
  static void delete(Context app, JSONObject photo) {
    try {
      File file = file(app, photo);
      if (file.isFile()) file.delete();
      new File(file.getAbsolutePath() + ".json").delete();
    } catch (Exception ignored) {
    }
  }

}
