package id.co.cynolin.stubs;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.graphics.image.LosslessFactory;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the phone's PDF writer and reader (android.graphics.pdf), whose native parts
 * Robolectric lacks. PdfDocument gives each page a bitmap canvas of the page's size in points and
 * writes the finished pages as a PDF of page images; PdfRenderer opens a PDF, gives its page count
 * and page sizes in points and draws a page onto the caller's bitmap. Both use pdfbox-android.
 * {@link Writer}, {@link Reader} and {@link ReaderPage} are listed in the tests'
 * robolectric.properties (shadows=…).
 */
public final class StandInPdf {
    private StandInPdf() {}

    @Implements(PdfDocument.class)
    public static class Writer {
        private final List<Bitmap> pages = new ArrayList<>();
        private Bitmap current;

        @Implementation
        protected void __constructor__() {}

        @Implementation
        protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
            if (current != null) throw new IllegalStateException("current page not finished!");
            current = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
            return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                    from(Canvas.class, new Canvas(current)), from(PdfDocument.PageInfo.class, info));
        }

        @Implementation
        protected void finishPage(PdfDocument.Page page) {
            // There is no check that this is the page that was started, or that any page was
            // started; the phone's PdfDocument throws in those cases.
            pages.add(current);
            current = null;
        }

        @Implementation
        protected void writeTo(OutputStream out) throws IOException {
            try (PDDocument document = new PDDocument()) {
                // A page that was started but not finished is left out, whereas the phone's
                // writeTo throws IllegalStateException for it.
                for (Bitmap page : pages) {
                    PDPage pdfPage = new PDPage(new PDRectangle(page.getWidth(), page.getHeight()));
                    document.addPage(pdfPage);
                    try (PDPageContentStream content = new PDPageContentStream(document, pdfPage)) {
                        content.drawImage(LosslessFactory.createFromImage(document, page), 0, 0,
                                page.getWidth(), page.getHeight());
                    }
                }
                // pdfbox closes the stream it saves to; the phone leaves it open to the caller.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                document.save(bytes);
                bytes.writeTo(out);
            }
        }

        @Implementation
        protected void close() {
            pages.clear();
        }
    }

    @Implements(PdfRenderer.class)
    public static class Reader {
        @RealObject private PdfRenderer real;
        private PDDocument document;

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws IOException {
            PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication());
            // The descriptor stays the caller's to close.
            try {
                document = PDDocument.load(new FileInputStream(input.getFileDescriptor()).readAllBytes());
            } catch (IOException notPdf) {
                throw new IOException("file not in PDF format or corrupted", notPdf); // as Android's reader says
            }
        }

        @Implementation
        protected int getPageCount() {
            return document.getNumberOfPages();
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            // Several pages may be open at once here; the phone's PdfRenderer throws
            // IllegalStateException until the current page is closed.
            if (index < 0 || index >= getPageCount()) throw new IllegalArgumentException("Invalid page index");
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                    from(PdfRenderer.class, real), from(int.class, index));
        }

        @Implementation
        protected void close() throws IOException {
            // The caller's descriptor is left open, unlike the phone's PdfRenderer, which owns it
            // and closes it here.
            document.close();
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class ReaderPage {
        private Reader owner;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            owner = Shadow.extract(renderer);
            this.index = index;
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return Math.round(owner.document.getPage(index).getMediaBox().getWidth());
        }

        @Implementation
        protected int getHeight() {
            return Math.round(owner.document.getPage(index).getMediaBox().getHeight());
        }

        /** Without a transform the page fills the clip (or the whole bitmap), as on the phone. */
        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) throws IOException {
            // The mode is ignored and any bitmap config is accepted; the phone's render throws
            // IllegalArgumentException for a non-ARGB_8888 bitmap or an unknown mode.
            Rect area = clip == null ? new Rect(0, 0, destination.getWidth(), destination.getHeight()) : clip;
            Matrix place = transform;
            if (place == null) {
                place = new Matrix();
                place.setScale(area.width() / (float) getWidth(), area.height() / (float) getHeight());
                place.postTranslate(area.left, area.top);
            }
            float[] values = new float[9];
            place.getValues(values);
            float scale = Math.min(4, Math.max(1, Math.max(Math.abs(values[Matrix.MSCALE_X]), Math.abs(values[Matrix.MSCALE_Y]))));
            Bitmap image = new PDFRenderer(owner.document).renderImage(index, scale);
            Canvas canvas = new Canvas(destination);
            canvas.clipRect(area);
            canvas.concat(place);
            canvas.scale(1 / scale, 1 / scale);
            canvas.drawBitmap(image, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
            image.recycle();
        }

        @Implementation
        protected void close() {}
    }
}
