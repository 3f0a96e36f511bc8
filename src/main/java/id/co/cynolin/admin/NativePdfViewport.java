/*
 * Renders one page of an imported PDF map into a bitmap sized to the visible part of a view, and
 * draws the newest finished bitmap over the view. Callers on the main thread report the page's
 * on-screen placement through request, which stores the latest wanted Request and, after a short
 * settle delay, hands it to one shared worker thread. The worker opens the PDF once, renders the
 * page and posts the result back to complete, which keeps the frame only if it still matches the
 * latest generation. draw stretches whichever frame is current to the present placement until a
 * newer one arrives, and close turns any in-flight result into a stale one.
 */
package id.co.cynolin.admin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class NativePdfViewport implements AutoCloseable {
    private static final long SETTLE_MS = 80;
    private static final long MAX_PIXELS = 2_000_000;
    /**
     * Shared by every viewport, so only one render or close runs at a time and the PdfRenderer
     * objects are only touched from this thread; daemon so it does not keep the process alive.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "pdf-viewport");
        thread.setDaemon(true);
        return thread;
    });
    private final View owner;
    private final File file;
    private final JSONObject source;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Guards wanted, queued, closed and generation, which both the main thread and the worker
     * read.
     */
    private final Object lease = new Object();
    private final Paint paint = new Paint(
        Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG
    );
    private final RectF destination = new RectF();
    private final Runnable kick = this::startLatest;
    private ParcelFileDescriptor descriptor;
    private PdfRenderer renderer;
    private PdfRenderer.Page page;
    /**
     * Latest placement asked for; generation grows on each new request and on close, so any older
     * Request compares as stale in current and complete.
     */
    private Request wanted;
    private Frame frame;
    /**
     * True while a render is on the worker, so at most one is in flight per viewport; complete
     * clears it and re-posts kick to catch up with newer requests.
     */
    private boolean queued;
    private boolean closed;
    private long generation;
    /**
     * Once non-empty it stops all further requests and renders; volatile because complete and
     * error read it outside the lock.
     */
    private volatile String failure = "";

    NativePdfViewport(View owner, File file, JSONObject source) {
        this.owner = owner;
        this.file = file;
        this.source = NativeJson.copy(source);
    }

    String error() {
        return failure;
    }

    void request(
        int width,
        int height,
        float left,
        float top,
        float pageWidth,
        float pageHeight
    ) {
        // Drops degenerate input and placements where the page lies wholly outside the view, e.g.
        // left >= width means the page starts right of the view and left + pageWidth <= 0 means it
        // ends left of it.
        if (width < 1 || height < 1 || !Float.isFinite(left) || !Float.isFinite(top)
            || !Float.isFinite(pageWidth) || !Float.isFinite(pageHeight)
            || pageWidth <= 0 || pageHeight <= 0 || left >= width || top >= height
            || left + pageWidth <= 0 || top + pageHeight <= 0) {
            return;
        }
        synchronized (lease) {
            if (closed || !failure.isEmpty()) return;
            // Small pans or zooms under a quarter pixel keep the pending request, so they do not
            // restart the settle delay.
            if (wanted != null && wanted.same(width, height, left, top, pageWidth, pageHeight)) {
                return;
            }
            wanted = new Request(++generation, width, height, left, top, pageWidth, pageHeight);
        }
        // Debounce: render only once the viewport has settled.
        main.removeCallbacks(kick);
        main.postDelayed(kick, SETTLE_MS);
    }

    private void startLatest() {
        final Request request;
        synchronized (lease) {
            if (closed || queued || wanted == null || !failure.isEmpty()
                || !owner.isAttachedToWindow()) {
                return;
            }
            // Nothing to do when the shown frame was already rendered for the latest request; this
            // also ends the re-kick loop from complete.
            if (frame != null && frame.request().generation() == wanted.generation()) return;
            request = wanted;
            queued = true;
        }
        WORKER.execute(() -> render(request));
    }

    private boolean current(Request request) {
        synchronized (lease) {
            return !closed && wanted != null && wanted.generation() == request.generation();
        }
    }

    private void openPdf() throws Exception {
        // The PDF stays open between renders; closePdf clears page after a failure, so the next
        // render reopens and rechecks the file.
        if (page != null) return;
        String sha256 = source.optString("id");
        // The file must still match the hash recorded when the map was imported.
        if (file == null || !file.isFile() || !sha256.matches("sha256:[a-f0-9]{64}")
            || !sha256.equals("sha256:" + NativeGeoPdf.sha(file))) {
            throw new IOException(
                "Sumber PDF berubah. Impor kembali PDF asli untuk melihat detail peta."
            );
        }
        descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        try {
            renderer = new PdfRenderer(descriptor);
            int pageIndex = source.optInt("pageIndex", -1);
            if (pageIndex < 0 || pageIndex >= renderer.getPageCount()) {
                throw new IOException("Halaman sumber peta tidak ditemukan.");
            }
            page = renderer.openPage(pageIndex);
            double[] cropBox = NativeGeoPdf.values(source.getJSONArray("cropBox"));
            // A page rotated by 90 or 270 reports swapped sizes, so crop box [0,0,612,792] with
            // rotation 90 must match a 792 by 612 page, within 1.1 units each way.
            boolean swap = source.getInt("rotation") % 180 != 0;
            double width = swap ? cropBox[3] - cropBox[1] : cropBox[2] - cropBox[0];
            double height = swap ? cropBox[2] - cropBox[0] : cropBox[3] - cropBox[1];
            if (!Double.isFinite(width) || !Double.isFinite(height) || width <= 0 || height <= 0
                || Math.abs(page.getWidth() - width) > 1.1
                || Math.abs(page.getHeight() - height) > 1.1) {
                throw new IOException("Bingkai PDF berbeda dari koordinat sumber peta.");
            }
        } catch (Exception error) {
            // Leaves no half-opened descriptor or renderer behind before the error reaches render.
            closePdf();
            throw error;
        }
    }

    private void render(Request request) {
        Frame next = null;
        String message = "";
        Bitmap bitmap = null;
        try {
            if (current(request)) {
                openPdf();
                // Checked again because opening and hashing the file can take long enough for a
                // newer request or close to arrive.
                if (current(request)) {
                    // Keep the bitmap under MAX_PIXELS and at most 1.25x the view size.
                    double scale = Math.min(
                        1.25,
                        Math.sqrt(MAX_PIXELS / ((double) request.width() * request.height()))
                    );
                    // For a 1080 by 1920 view the scale is sqrt(2,000,000 / 2,073,600) ≈ 0.982,
                    // giving a 1060 by 1885 bitmap of 1,998,100 pixels; a 400 by 300 view is
                    // capped at 1.25 and gets 500 by 375.
                    int width = Math.max(1, (int) Math.floor(request.width() * scale));
                    int height = Math.max(1, (int) Math.floor(request.height() * scale));
                    if ((long) width * height > MAX_PIXELS) {
                        throw new IOException("Bagian peta yang ditampilkan terlalu besar.");
                    }
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                    float swidth = width / (float) request.width();
                    float sheight = height / (float) request.height();
                    Matrix matrix = new Matrix();
                    // Maps page units to bitmap pixels: scale is view pixels per page unit times
                    // the bitmap scale, offset is the page's view offset scaled the same way; a
                    // 600 unit page shown 1200 pixels wide at scale 0.982 gets about 1.964 pixels
                    // per unit.
                    matrix.setValues(new float[] {
                        request.pageWidth() / page.getWidth() * swidth,
                        0f,
                        request.left() * swidth,
                        0f,
                        request.pageHeight() / page.getHeight() * sheight,
                        request.top() * sheight,
                        0f,
                        0f,
                        1f
                    });
                    page.render(
                        bitmap,
                        new Rect(0, 0, width, height),
                        matrix,
                        PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
                    );
                    next = new Frame(request, bitmap);
                }
            }
        } catch (OutOfMemoryError out) {
            message = "Detail peta belum dapat dimuat. Pratinjau tetap tersedia.";
            closePdf();
        } catch (Exception error) {
            message = error.getMessage() == null
                ? "Detail PDF belum dapat ditampilkan. Pratinjau tetap tersedia."
                : error.getMessage();
            closePdf();
        } finally {
            // A built Frame owns its bitmap from here on; any bitmap that did not become a frame
            // is recycled.
            if (next == null) recycle(bitmap);
        }
        Frame result = next;
        String found = message;
        // Posted to the main thread because frame, owner and the handler are used there.
        main.post(() -> complete(request, result, found));
    }

    private void complete(Request request, Frame next, String error) {
        boolean accepted = false;
        boolean closedAtStart;
        synchronized (lease) {
            queued = false;
            closedAtStart = closed;
            accepted = !closed && wanted != null
                && wanted.generation() == request.generation()
                && owner.isAttachedToWindow();
            // An error counts only for the latest request; a stale one is dropped and the re-kick
            // below retries with a fresh open.
            if (accepted && !error.isEmpty()) failure = error;
        }
        if (accepted && next != null) {
            Frame previous = frame;
            frame = next;
            recycle(previous == null ? null : previous.bitmap());
            owner.invalidate();
        } else {
            recycle(next == null ? null : next.bitmap());
        }
        // Redraws so the owner can show error().
        if (accepted && !error.isEmpty()) owner.invalidate();
        // Schedules another try in case wanted changed while this render ran; startLatest returns
        // early when the frame is already current.
        if (!closedAtStart && failure.isEmpty() && owner.isAttachedToWindow()) {
            main.removeCallbacks(kick);
            main.postDelayed(kick, SETTLE_MS);
        }
    }

    void draw(Canvas canvas, float pdfLeft, float pdfTop, float pdfWidth, float pdfHeight) {
        Frame current = frame;
        if (current == null || current.bitmap().isRecycled()
            || pdfWidth <= 0 || pdfHeight <= 0) {
            return;
        }
        Request request = current.request();
        // The frame may come from an older placement, so it is stretched by the ratio of current
        // to rendered page size; rendered at 1000 wide and now shown 1500 wide, every bitmap
        // dimension is scaled by 1.5.
        float scaleX = pdfWidth / request.pageWidth();
        float scaleY = pdfHeight / request.pageHeight();
        float x = pdfLeft - request.left() * scaleX;
        float y = pdfTop - request.top() * scaleY;
        destination.set(
            x,
            y,
            x + request.width() * scaleX,
            y + request.height() * scaleY
        );
        canvas.save();
        // The stretched destination can reach past the view, so drawing is kept within its bounds.
        canvas.clipRect(0, 0, owner.getWidth(), owner.getHeight());
        canvas.drawBitmap(current.bitmap(), null, destination, paint);
        canvas.restore();
    }

    private static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }

    private void closePdf() {
        if (page != null) {
            try {
                page.close();
            } catch (Exception ignored) {
            }
            page = null;
        }
        if (renderer != null) {
            try {
                renderer.close();
            } catch (Exception ignored) {
            }
            renderer = null;
        }
        if (descriptor != null) {
            try {
                descriptor.close();
            } catch (Exception ignored) {
            }
            descriptor = null;
        }
    }

    @Override
    public void close() {
        synchronized (lease) {
            if (closed) return;
            closed = true;
            // Bumping generation makes current false for any render already on the worker, so it
            // stops at its next check.
            generation++;
            wanted = null;
        }
        main.removeCallbacks(kick);
        Frame current = frame;
        frame = null;
        recycle(current == null ? null : current.bitmap());
        // Queued on the same single worker, so the PDF is closed only after any render using it
        // has finished.
        WORKER.execute(this::closePdf);
    }

    private record Request(
        long generation,
        int width,
        int height,
        float left,
        float top,
        float pageWidth,
        float pageHeight
    ) {
        boolean same(
            int other,
            int otherHeight,
            float otherLeft,
            float otherTop,
            float otherPageWidth,
            float otherPageHeight
        ) {
            // Sizes must match exactly, while offsets and page sizes may differ by less than a
            // quarter pixel.
            return width == other && height == otherHeight
                && Math.abs(left - otherLeft) < .25f
                && Math.abs(top - otherTop) < .25f
                && Math.abs(pageWidth - otherPageWidth) < .25f
                && Math.abs(pageHeight - otherPageHeight) < .25f;
        }
    }

    private record Frame(Request request, Bitmap bitmap) {}
}
