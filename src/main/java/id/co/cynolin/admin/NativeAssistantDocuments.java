/*
 * Copies a file the user picked into a new folder under the app cache, classifies it as PDF,
 * office document or image, and turns it into a JSON list of units for the assistant. The read
 * entry point, or readOwnedForQa in QA builds, passes a lazy stream to copy. copy builds the
 * instance and calls prepare, which renders the first PDF window, hands office files to
 * NativeAssistantOfficeReader, or re-encodes a photo as one JPEG unit. For PDFs, hasNext and next
 * slide a five-page window forward, replacing units, firstPage and coverage together. wire
 * re-checks the hashes of the original and every image before it builds the payload, and close
 * deletes the folder and blocks later wire and next calls.
 */
package id.co.cynolin.admin;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Local, account-scoped preparation of a file the user selects for the assistant. */
final class NativeAssistantDocuments implements AutoCloseable {
  static final int REQUEST = 4717;
  /**
   * One cap used in three places: the provider's size hint in read, the file length in
   * readOwnedForQa, and the running byte count in copy.
   */
  static final long MAX_FILE = 8L * 1024L * 1024L;
  /**
   * This is the number of PDF pages rendered per window.
   */
  static final int PDF_WINDOW = 5;
  /**
   * The constructor never reads this list; kind is decided from the name, the MIME type and the
   * ZIP signature.
   */
  static final String[] MIME_TYPES = {
    "application/pdf",
    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
    "application/vnd.ms-excel",
    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
    "application/msword",
    "text/csv",
    "image/*"
  };
  /**
   * This is 1,048,576 bytes per encoded page or photo image.
   */
  static final int MAX_IMAGE_BYTES = 1024 * 1024;
  /**
   * Folder owned by this instance, holding original.bin and every page or photo JPEG; cleanup
   * deletes it as a whole.
   */
  private final File folder;
  /**
   * The private copy inside folder; all later reads and hashing use it, never the source stream.
   */
  private final File original;
  final String documentId;
  final String name;
  final String mime;
  final String kind;
  final long bytes;
  final String sha256;
  /**
   * The MIME type reported by wire, set in prepare from the detected kind; it can differ from
   * mime, for example image/jpeg for any photo.
   */
  private String analysisMime;
  /**
   * Set only for PDFs; it bounds renderWindow, hasNext and the coverage text.
   */
  private int totalPages;
  /**
   * Zero-based index of the page behind the first entry in units; hasNext and next add the unit
   * count to it.
   */
  private int firstPage;
  /**
   * Current units: one per rendered page, a single photo, or the office reader's units;
   * renderWindow replaces the whole array rather than editing it.
   */
  private JSONArray units = new JSONArray();
  /**
   * Notes sent alongside the units; the office reader's list may replace this array, and prepare
   * appends to it.
   */
  private JSONArray limitations = new JSONArray();
  /**
   * Human-readable scope of the current units, shown by label and previewText and sent by wire.
   */
  private String coverage = "";
  private boolean closed;

  private NativeAssistantDocuments(File folder, File original, String name, String mime) throws Exception {
    this.folder = folder;
    this.original = original;
    this.name = name;
    // Parameters are dropped and the type is lower-cased, so "Text/CSV; charset=utf-8" becomes
    // "text/csv". A null MIME type becomes application/octet-stream.
    this.mime = mime == null ? "application/octet-stream" : mime.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
    analysisMime = this.mime;
    // A random id per instance, so two reads of the same file get different ids while their sha256
    // values match.
    documentId = UUID.randomUUID().toString();
    // bytes and sha256 describe the copy on disk; they are taken once here and wire compares
    // against them later.
    bytes = original.length();
    sha256 = NativeGeoPdf.sha(original);
    // Name matching is case-insensitive, so REPORT.PDF is classified as pdf.
    String lower = name.toLowerCase(Locale.ROOT);
    // Kinds are tested in order: PDF, then office, then image. The ZIP signature check sends any
    // ZIP container to the office reader regardless of its name or MIME type.
    if (lower.endsWith(".pdf") || this.mime.equals("application/pdf")) kind = "pdf";
    else if (lower.endsWith(".xlsx") || lower.endsWith(".xls") || lower.endsWith(".docx") || lower.endsWith(".doc")
        || lower.endsWith(".csv") || this.mime.contains("officedocument") || this.mime.equals("application/msword")
        || this.mime.equals("application/vnd.ms-excel") || this.mime.equals("text/csv")
        || this.mime.equals("application/csv") || zipSignature(original)) kind = "office";
    else if (this.mime.startsWith("image/") || lower.matches(".*\\.(jpg|jpeg|png|webp|heic|heif)$")) kind = "image";
    else throw new IllegalArgumentException("Pilih PDF, Excel, Word, CSV, atau foto yang dapat dibuka.");
  }

  /**
   * Every validation failure in this class becomes an IllegalArgumentException whose message is
   * the text shown to the user.
   */
  private static void need(boolean valid, String message) {
    if (!valid) throw new IllegalArgumentException(message);
  }

  /**
   * Called throughout with alternating keys and values.
   */
  private static JSONObject jsonOf(Object... values) {
    return NativeSupply.obj(values);
  }

  private static boolean zipSignature(File file) throws IOException {
    byte[] prefix = new byte[4];
    try (InputStream input = new FileInputStream(file)) {
      // The file is treated as ZIP only if at least 4 bytes were read and they are "PK" followed
      // by bytes 3 and 4. Shorter files never match.
      return input.read(prefix) == 4 && prefix[0] == 'P' && prefix[1] == 'K' && prefix[2] == 3 && prefix[3] == 4;
    }
  }

  private static String displayName(String raw) {
    // After NFKC normalization, control characters, format characters and both slash kinds become
    // spaces. The result is cut to 160 chars, and a blank name falls back to "Berkas".
    String value = Normalizer.normalize(raw == null ? "Berkas" : raw, Normalizer.Form.NFKC)
        .replaceAll("[\\p{Cntrl}\\p{Cf}/\\\\]", " ").trim();
    if (value.length() > 160) value = value.substring(0, 160);
    return value.isBlank() ? "Berkas" : value;
  }

  /**
   * Accepts only content URIs while NativeAccountStorage.scoped returns true; the display name
   * read here is cleaned later in copy.
   */
  static NativeAssistantDocuments read(Context context, Uri uri) throws Exception {
    need(context != null && NativeAccountStorage.scoped(context) && uri != null && "content".equals(uri.getScheme()),
        "Pilih berkas melalui pemilih berkas perangkat.");
    // With no provider type, octet-stream is used, so classification then rests on the name or the
    // ZIP signature.
    String mime = context.getContentResolver().getType(uri);
    if (mime == null) mime = "application/octet-stream";
    String name = "Berkas";
    try (Cursor cursor = context.getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME,
        OpenableColumns.SIZE }, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        int nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        int sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE);
        if (nameColumn >= 0 && !cursor.isNull(nameColumn)) name = cursor.getString(nameColumn);
        if (sizeColumn >= 0 && !cursor.isNull(sizeColumn)) {
          // The provider's size is only a hint and may be absent. The copy loop enforces the real
          // limit.
          need(cursor.getLong(sizeColumn) <= MAX_FILE,
              "Ukuran berkas maksimal 8 MB. Pilih salinan yang lebih kecil.");
        }
      }
    }
    // The stream is opened lazily inside copy, after the target folder exists, so copy's
    // try-with-resources closes it.
    return copy(context, name, mime, () -> context.getContentResolver().openInputStream(uri));
  }

  /** QA-build-only loader for local files inside the cache directory. */
  static NativeAssistantDocuments readOwnedForQa(Context context, File selected, String name, String mime)
      throws Exception {
    need(NativeQaBuild.current() && context != null && NativeAccountStorage.scoped(context),
        "Sumber uji hanya tersedia pada aplikasi pengujian terpisah.");
    // The canonical cache root is compared with the selected file's canonical path just below.
    File root = context.getCacheDir().getCanonicalFile();
    need(selected != null && selected.isFile() && selected.canRead() && !Files.isSymbolicLink(selected.toPath()),
        "Berkas uji belum sah.");
    // The canonical path must be inside the cache directory and not the directory itself. The
    // symlink check applies to the path as given.
    File source = selected.getCanonicalFile();
    need(source.toPath().startsWith(root.toPath()) && !source.equals(root) && selected.length() <= MAX_FILE,
        "Berkas uji harus berada di ruang sementara akun aktif dan maksimal 8 MB.");
    return copy(context, name, mime, () -> new FileInputStream(source));
  }

  /**
   * Lets copy open the stream itself, at the point where it is ready to write, and own closing it.
   */
  private interface Source {
    InputStream open() throws Exception;
  }

  /**
   * Steps run in order: clean the name, validate and create the folder tree, stream the bytes with
   * limits, then construct and prepare; any failure removes what was created.
   */
  private static NativeAssistantDocuments copy(Context context, String name, String mime, Source source)
      throws Exception {
    name = displayName(name);
    // Canonical root first, so the parent comparison below is not fooled by a cache path that
    // itself goes through links.
    File root = context.getCacheDir().getCanonicalFile();
    File documents = new File(root, "assistant-documents-110");
    // The symlink check runs before canonicalization. The parent check then confirms the folder
    // sits directly under the cache directory.
    need(!Files.isSymbolicLink(documents.toPath()), "Ruang baca berkas belum sah.");
    documents = documents.getCanonicalFile();
    need(documents.getParentFile().equals(root), "Ruang baca berkas belum sah.");
    // The shared documents folder is reused across instances; only the random child folder is new.
    need(documents.isDirectory() || documents.mkdirs(), "Ruang baca berkas belum tersedia.");
    File folder = new File(documents, UUID.randomUUID().toString());
    // mkdir fails if the random folder already exists, so each instance owns a fresh folder.
    need(folder.mkdir(), "Salinan baca belum dapat dibuat.");
    // The copy has a fixed name, so the user-supplied name never becomes part of a path.
    File target = new File(folder, "original.bin");
    NativeAssistantDocuments result = null;
    try {
      try (InputStream input = source.open();
          OutputStream output = new FileOutputStream(target)) {
        // This null check runs after the output file is created, so the catch below also removes
        // the empty target.
        need(input != null, "Berkas belum dapat dibuka.");
        byte[] buffer = new byte[32 * 1024];
        long total = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
          // Interruption is checked once per 32 KiB chunk.
          if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Pembacaan dibatalkan.");
          total += read;
          // The check runs before the write, so the copy on disk never exceeds MAX_FILE (8 MiB =
          // 8,388,608 bytes).
          need(total <= MAX_FILE, "Ukuran berkas maksimal 8 MB. Berkas asli tetap ada.");
          output.write(buffer, 0, read);
        }
        // Zero-byte sources are rejected.
        need(total > 0, "Berkas ini kosong.");
      }
      result = new NativeAssistantDocuments(folder, target, name, mime);
      result.prepare();
      return result;
    } catch (Exception error) {
      // Once constructed, close() removes the folder. Before that, only the folder and the partial
      // copy exist.
      if (result != null) result.close();
      else cleanup(folder);
      throw error;
    }
  }

  /**
   * Called once from copy, right after construction; it fills analysisMime, units, coverage and
   * limitations for the detected kind.
   */
  private void prepare() throws Exception {
    if (kind.equals("pdf")) {
      analysisMime = "application/pdf";
      // This renderer is opened only to count the pages and is closed before renderWindow opens
      // its own.
      try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(original, ParcelFileDescriptor.MODE_READ_ONLY);
          PdfRenderer renderer = new PdfRenderer(descriptor)) {
        totalPages = renderer.getPageCount();
        need(totalPages > 0 && totalPages <= 2000, "PDF belum dapat dibaca atau jumlah halamannya terlalu banyak.");
      } catch (SecurityException error) {
        throw new IllegalArgumentException("PDF ini terkunci. Pilih salinan PDF yang dapat dibuka tanpa sandi.");
      }
      // Rendering must come after totalPages is set, because renderWindow requires first <
      // totalPages.
      renderWindow(0);
    } else if (kind.equals("office")) {
      // The reader's JSON drives the rest of this branch through its status, kind, units,
      // coverage, limitations and truncated fields.
      JSONObject extract = NativeAssistantOfficeReader.read(original, name, mime);
      // An unsupported status reuses the reader's coverage text as the error message, falling back
      // to the fixed hint when coverage is absent.
      need(!extract.optString("status").equals("unsupported"), extract.optString("coverage",
          "Simpan berkas lama sebagai .xlsx atau .docx, lalu pilih kembali."));
      String officeKind = extract.optString("kind");
      // Only xlsx, docx and csv are accepted; any other kind throws even when status was not
      // unsupported, and the folder is then removed by copy.
      analysisMime = switch (officeKind) {
        case "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        case "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        case "csv" -> "text/csv";
        default -> throw new IllegalArgumentException("Jenis dokumen belum dapat dipastikan.");
      };
      units = extract.optJSONArray("units");
      need(units != null && units.length() > 0, "Belum ada teks atau tabel yang dapat dibaca dari berkas ini.");
      coverage = extract.optString("coverage");
      JSONArray extractedLimitations = extract.optJSONArray("limitations");
      // The extractor's limitations replace the default list, and the truncation note is appended
      // to it.
      if (extractedLimitations != null) limitations = extractedLimitations;
      if (extract.optBoolean("truncated")) {
        limitations.put("Isi yang dibaca dibatasi. Bagian di luar cakupan ini belum dianalisis.");
      }
    } else {
      // Images are always re-encoded to JPEG, whatever the input format.
      analysisMime = "image/jpeg";
      // This first decode reads only the dimensions, with no pixel data, so the size check runs
      // before any memory is spent.
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(original.getPath(), bounds);
      // The long cast keeps width × height from overflowing int. Images above 250 million pixels,
      // or with unreadable bounds, are rejected before any full decode.
      need(bounds.outWidth > 0 && bounds.outHeight > 0
          && (long) bounds.outWidth * bounds.outHeight <= 250L * 1000L * 1000L,
          "Foto belum dapat dibaca atau ukurannya terlalu besar.");
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inSampleSize = 1;
      while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > 2000) options.inSampleSize *= 2;
      Bitmap bitmap = BitmapFactory.decodeFile(original.getPath(), options);
      need(bitmap != null, "Foto belum dapat dibuka.");
      Bitmap oriented = bitmap;
      try {
        // Unreadable EXIF data leaves the bitmap as decoded, because only IOException is swallowed
        // below.
        int orientation = new ExifInterface(original.getPath()).getAttributeInt(
            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        Matrix matrix = new Matrix();
        switch (orientation) {
          case ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90);
          case ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180);
          case ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270);
          case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1, 1);
          case ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1, -1);
          // Transpose is a 90° rotation followed by a horizontal mirror. Transverse uses 270°.
          case ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.postRotate(90); matrix.postScale(-1, 1); }
          case ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.postRotate(270); matrix.postScale(-1, 1); }
          default -> {}
        }
        // Without a transform, no second bitmap is made and oriented stays the same object as
        // bitmap, which the finally block relies on.
        if (!matrix.isIdentity()) {
          oriented = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
      } catch (IOException ignored) {}
      try {
        units.put(imageUnit("photo1", "Foto 1", oriented));
      } finally {
        // Both the oriented copy and the decoded bitmap are recycled once the unit image is
        // written.
        if (oriented != bitmap) oriented.recycle();
        bitmap.recycle();
      }
      // Coverage and the limitation note are set only after the photo's JPEG has been saved.
      coverage = "Foto 1";
      limitations.put("Tulisan atau bagian gambar yang tidak terlihat jelas tidak boleh dianggap sudah terbaca.");
    }
  }

  /**
   * Writes the bitmap into this folder as <id>.jpg and returns a unit with empty text, whose
   * underscore fields record the file name, hash and size that wire checks later.
   */
  private JSONObject imageUnit(String id, String locator, Bitmap bitmap) throws Exception {
    File image = new File(folder, id + ".jpg");
    boolean saved = false;
    // Each attempt overwrites the same file at a lower JPEG quality. If even quality 35 exceeds
    // MAX_IMAGE_BYTES, the method throws.
    for (int quality : new int[] { 80, 65, 50, 35 }) {
      try (OutputStream output = new FileOutputStream(image)) {
        need(bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output), "Gambar baca belum dapat dibuat.");
      }
      // The size is read from the written file, so it is the real encoded length that is compared
      // with the 1 MiB cap.
      if (image.length() <= MAX_IMAGE_BYTES) {
        saved = true;
        break;
      }
    }
    need(saved, "Gambar halaman terlalu besar untuk dianalisis. Pilih salinan yang lebih ringan.");
    // Fields beginning with an underscore stay internal; wire rebuilds each unit without them.
    return jsonOf("id", id, "locator", locator, "text", "", "_imageFile", image.getName(),
        "_imageSha256", NativeGeoPdf.sha(image), "_width", bitmap.getWidth(), "_height", bitmap.getHeight());
  }

  /**
   * Renders up to PDF_WINDOW pages, starting at the zero-based page first, into JPEG units, then
   * makes them the current window.
   */
  private void renderWindow(int first) throws Exception {
    // This guard also refuses calls after close and for kinds other than pdf.
    need(!closed && kind.equals("pdf") && first >= 0 && first < totalPages, "Bagian PDF belum tersedia.");
    JSONArray rendered = new JSONArray();
    List<File> created = new ArrayList<>();
    // Each window opens a fresh renderer on the original, so no descriptor stays open between
    // calls.
    try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(original, ParcelFileDescriptor.MODE_READ_ONLY);
        PdfRenderer renderer = new PdfRenderer(descriptor)) {
      // Each window holds at most PDF_WINDOW pages and stops at the last page. With first = 10 and
      // 12 pages it renders pages 10 and 11, whose ids are page11 and page12.
      for (int page = first; page < Math.min(first + PDF_WINDOW, totalPages); page++) {
        if (Thread.currentThread().isInterrupted()) {
          throw new InterruptedIOException("Pembacaan dibatalkan.");
        }
        try (PdfRenderer.Page pdfPage = renderer.openPage(page)) {
          need(pdfPage.getWidth() > 0 && pdfPage.getHeight() > 0, "Ukuran halaman PDF belum sah.");
          // This scales the longer page side to 2000 px. A 612×792 page gets a scale of about
          // 2.525 and renders at 1545×2000.
          double scale = 2000.0 / Math.max(pdfPage.getWidth(), pdfPage.getHeight());
          int width = Math.max(1, (int) Math.round(pdfPage.getWidth() * scale));
          int height = Math.max(1, (int) Math.round(pdfPage.getHeight() * scale));
          // page is zero-based, while ids and locators are one-based.
          String id = "page" + (page + 1);
          // The file is recorded before it is written, so the catch below also deletes a partly
          // written page image.
          created.add(new File(folder, id + ".jpg"));
          // At up to 2000×2000, an ARGB_8888 bitmap is about 16,000,000 bytes; it is recycled
          // after each page, so only one is held at a time.
          Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
          try {
            // The white fill comes first, so areas the renderer leaves unpainted are white rather
            // than transparent before JPEG encoding.
            new Canvas(bitmap).drawColor(android.graphics.Color.WHITE);
            pdfPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            rendered.put(imageUnit(id, "Halaman " + (page + 1), bitmap));
          } finally {
            bitmap.recycle();
          }
        }
      }
    } catch (Exception error) {
      for (File obsolete : created) {
        try {
          Files.deleteIfExists(obsolete.toPath());
        } catch (IOException ignored) {}
      }
      throw error;
    }
    // The new window is swapped in before the old images are deleted. If rendering fails part way,
    // the previous window and its files stay valid, and only the newly created files are removed.
    JSONArray oldUnits = units;
    units = rendered;
    firstPage = first;
    // With first = 5 and 12 pages, this gives Halaman 6–10 dari 12.
    coverage = "Halaman " + (first + 1) + "–" + Math.min(first + PDF_WINDOW, totalPages)
        + " dari " + totalPages;
    for (int index = 0; index < oldUnits.length(); index++) {
      JSONObject old = oldUnits.optJSONObject(index);
      if (old != null && !old.optString("_imageFile").isBlank()) {
        try {
          Files.deleteIfExists(new File(folder, old.optString("_imageFile")).toPath());
        } catch (IOException ignored) {}
      }
    }
  }

  String label() {
    return name + " · " + coverage;
  }

  /**
   * Returns the first unit that names an image file: the first page of the window, or the photo;
   * returns null when no unit has one.
   */
  File previewImage() {
    for (int index = 0; index < units.length(); index++) {
      JSONObject unit = units.optJSONObject(index);
      if (unit != null && !unit.optString("_imageFile").isBlank()) return new File(folder, unit.optString("_imageFile"));
    }
    return null;
  }

  String previewText() {
    // The header is the name and coverage; PDF and photo units have empty text, so their previews
    // are the header, plus the note for PDFs.
    StringBuilder result = new StringBuilder(name + "\n" + coverage + "\n\n");
    // Appending stops once 8000 chars are reached, and the text is cut to 8000. The PDF note is
    // added after the cut, so PDF previews run longer.
    for (int index = 0; index < units.length() && result.length() < 8000; index++) {
      JSONObject unit = units.optJSONObject(index);
      if (unit != null && !unit.optString("text").isBlank()) {
        result.append(unit.optString("locator")).append(":\n").append(unit.optString("text")).append("\n\n");
      }
    }
    if (result.length() > 8000) result.setLength(8000);
    if (kind.equals("pdf")) result.append("Halaman PDF dianalisis sebagai gambar."
        + " Cakupan yang dikirim terlihat pada nama berkas.");
    return result.toString();
  }

  boolean hasNext() {
    // The next unrendered page is firstPage plus the number of rendered units. For example, with
    // 12 pages and a window starting at 10 holding 2 units, 10 + 2 = 12, so there is no next
    // window.
    return !closed && kind.equals("pdf") && firstPage + units.length() < totalPages;
  }

  /**
   * The next window starts right after the last rendered unit, so windows never overlap; for 12
   * pages they start at 0, 5 and 10.
   */
  void next() throws Exception {
    need(hasNext(), "Tidak ada halaman berikutnya.");
    renderWindow(firstPage + units.length());
  }

  JSONObject wire() throws Exception {
    // Before anything is sent, the original is re-hashed and compared with sha256, and every image
    // must still match its recorded hash. Each image must also sit directly in this folder, be
    // non-empty and be at most MAX_IMAGE_BYTES.
    need(!closed && original.isFile() && NativeGeoPdf.sha(original).equals(sha256), "Berkas berubah. Pilih kembali berkas yang ingin dibaca.");
    JSONArray output = new JSONArray();
    for (int index = 0; index < units.length(); index++) {
      JSONObject unit = units.optJSONObject(index);
      need(unit != null, "Bagian berkas belum sah.");
      // Only id, locator and text are copied, so the underscore fields stay inside this class.
      JSONObject copy = jsonOf("id", unit.optString("id"), "locator", unit.optString("locator"),
          "text", unit.optString("text"));
      if (!unit.optString("_imageFile").isBlank()) {
        File image = new File(folder, unit.optString("_imageFile"));
        File canonical = image.getCanonicalFile();
        // The canonical parent check stops a stored file name from resolving outside this folder.
        need(!Files.isSymbolicLink(image.toPath())
            && canonical.getParentFile().equals(folder.getCanonicalFile())
            && canonical.length() > 0
            && canonical.length() <= MAX_IMAGE_BYTES
            && NativeGeoPdf.sha(canonical).equals(unit.optString("_imageSha256")),
            "Gambar baca berubah. Pilih berkas kembali.");
        // The JPEG bytes are read from disk again after the checks above and encoded as Base64
        // without line breaks.
        NativeJson.put(copy, "image", jsonOf("mime", "image/jpeg", "width", unit.optInt("_width"),
            "height", unit.optInt("_height"), "dataBase64", Base64.encodeToString(Files.readAllBytes(canonical.toPath()), Base64.NO_WRAP)));
      }
      output.put(copy);
    }
    JSONArray outputLimitations = NativeSupply.array(limitations);
    // The note is added whenever the window does not cover every page, including the final window
    // of a multi-window PDF.
    if (kind.equals("pdf") && totalPages > units.length()) {
      outputLimitations.put("Hanya " + coverage + " yang disertakan. Gunakan Halaman berikutnya untuk membaca bagian berikutnya.");
    }
    // mime here is analysisMime, not the type the provider reported.
    return jsonOf("id", documentId, "name", name, "mime", analysisMime, "sha256", sha256,
        "bytes", bytes, "units", output, "coverage", coverage, "limitations", outputLimitations);
  }

  private static void cleanup(File folder) throws IOException {
    // Only regular, non-symlink files directly inside the canonical folder are deleted before the
    // folder itself.
    if (folder == null || !folder.isDirectory() || Files.isSymbolicLink(folder.toPath())) return;
    folder = folder.getCanonicalFile();
    File[] files = folder.listFiles();
    if (files != null) for (File file : files) {
      if (file.getCanonicalFile().getParentFile().equals(folder) && file.isFile() && !Files.isSymbolicLink(file.toPath())) {
        Files.deleteIfExists(file.toPath());
      }
    }
    Files.deleteIfExists(folder.toPath());
  }

  @Override public void close() {
    if (!closed) {
      // The flag is set before cleanup, so repeated calls do nothing even if deletion failed.
      // Later wire and next calls are refused.
      closed = true;
      try {
        cleanup(folder);
      } catch (IOException ignored) {}
    }
  }
}
