/*
 * Renders a collected daily-report JSON object into an A4 PDF in the app's cache directory and
 * returns the finished file. Layout runs in two passes: a Book walks the report once, measuring
 * text and recording Draw closures onto Page lists while moving a vertical cursor, and write()
 * then replays each page's closures onto an Android PdfDocument canvas, after drawing a header and
 * footer frame that needs the final page count. For reports in the native dashboard schema, PDFBox
 * reopens the rendered file and embeds a JSON copy of the report, with private paths, media and
 * links masked. Output passes through ".partial" and ".attached" temporaries and is published by
 * an atomic rename to ".pdf". Static helpers validate photos, draw maps and progress curves, and
 * split text fragments across pages.
 */
package id.co.cynolin.admin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDDocumentNameDictionary;
import com.tom_roush.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import com.tom_roush.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import com.tom_roush.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** A4 PDF renderer for the collected daily report. */
final class NativeDailyReportPdf {
    /**
     * Page size is in PDF points, 595 by 842, which is A4. The colour constants are shared by
     * layout calls and painting closures, so a change here recolours both cover and chapters.
     */
    private static final int W = 595, H = 842, WHITE = Color.WHITE, NAVY = Color.rgb(10, 44, 76);
    private static final int BLUE = Color.rgb(0, 84, 154), RED = Color.rgb(217, 32, 42);
    private static final int TEAL = Color.rgb(8, 126, 120), GRAY = Color.rgb(82, 103, 122);
    private static final int LINE = Color.rgb(218, 229, 237), PALE = Color.rgb(241, 246, 250);
    private static final int LIGHT = Color.rgb(231, 242, 250);
    /**
     * Palette cycled by index modulo its length. drawMap, drawMapDetails and the legacy line list
     * all use the same index i, so line i, its legend dot and its caption share one colour.
     */
    private static final int[] COLORS = {
        BLUE, TEAL, Color.rgb(180, 98, 20), Color.rgb(112, 69, 154),
        Color.rgb(172, 49, 79), Color.rgb(62, 114, 92)
    };
    /**
     * Typefaces created once and reused by every TextPaint from textPaint(), so measurement during
     * layout and drawing at paint time use the same font metrics.
     */
    private static final Typeface REGULAR = Typeface.create("sans-serif", Typeface.NORMAL);
    private static final Typeface BOLD = Typeface.create("sans-serif", Typeface.BOLD);
    /**
     * Layout frame in points: M is the side margin, TOP is where body content starts below the
     * frame header, and BOTTOM is the last usable y above the footer rule at 800. CW is the
     * content width, 595 - 2 × 36 = 523; many fixed cover coordinates and column splits are sized
     * to sum to it.
     */
    private static final float M = 36f, TOP = 112f, BOTTOM = 783f, CW = 523f;

    /**
     * Holds only static members and nested types, so no instance is ever created.
     */
    private NativeDailyReportPdf() {}

    /**
     * Entry point. Rejects a null context or report, then a blank site or a date that NativeRules
     * refuses, with IllegalArgumentException. On success it returns the published ".pdf" file, and
     * on any failure it deletes every file it created and rethrows the original error.
     */
    static File write(Context context, JSONObject report) throws Exception {
        if (context == null || report == null) {
            throw new IllegalArgumentException("Data laporan belum tersedia.");
        }
        // Re-parses the report's string form into a new JSONObject tree, so layout and the
        // attachment work on a snapshot and the caller's object is never mutated by this method.
        JSONObject source = new JSONObject(report.toString());
        if (source.optString("site").isBlank() || !NativeRules.validDate(source.optString("date"))) {
            throw new IllegalArgumentException("Pilih site dan tanggal laporan yang sah.");
        }
        // The cache root is resolved canonically. The reports folder is refused if it is a
        // symbolic link, cannot be created, or does not resolve to a direct child of that root, so
        // the three files below always land inside the app cache.
        File cacheRoot = context.getCacheDir().getCanonicalFile();
        File dir = new File(cacheRoot, "daily-reports");
        if (Files.isSymbolicLink(dir.toPath()) || (!dir.isDirectory() && !dir.mkdirs())
                || !dir.getCanonicalFile().getParentFile().equals(cacheRoot)) {
            throw new IOException("Folder laporan akun belum tersedia.");
        }
        // One random id names all three files, so concurrent exports never share a temporary or
        // output name.
        String id = UUID.randomUUID().toString();
        File temp = new File(dir, id + ".partial");
        File attached = new File(dir, id + ".attached");
        File output = new File(dir, id + ".pdf");
        try {
            // Book.build() lays out every page before any PdfDocument page is started, because the
            // frame on each page prints "page / total" and needs the final count.
            Book book = new Book(context, source);
            book.build();
            PdfDocument pdf = new PdfDocument();
            Bitmap logo = null;
            try {
                logo = logo(context);
                for (int i = 0; i < book.pages.size(); i++) {
                    // PdfDocument pages are one-based here (i + 1), and each must be finished
                    // before the next is started; finishPage runs in a finally so a failing Draw
                    // still closes the page before pdf.close().
                    PdfDocument.Page render = pdf.startPage(
                            new PdfDocument.PageInfo.Builder(W, H, i + 1).create());
                    try {
                        Canvas canvas = render.getCanvas();
                        canvas.drawColor(WHITE);
                        // The frame is painted first, so body content drawn after it sits on top
                        // where the two overlap.
                        book.frame(canvas, logo, i, book.pages.size());
                        for (Draw draw : book.pages.get(i).items) draw.paint(canvas);
                    } finally {
                        pdf.finishPage(render);
                    }
                }
                // Flush plus fsync makes the bytes durable before the later rename can publish
                // them.
                try (FileOutputStream stream = new FileOutputStream(temp)) {
                    pdf.writeTo(stream);
                    stream.flush();
                    stream.getFD().sync();
                }
            } finally {
                // The logo bitmap and the PdfDocument are released whether or not writing
                // succeeded.
                if (logo != null) logo.recycle();
                pdf.close();
            }
            // A zero-length file counts as a failed render, so it is never moved into place.
            if (temp.length() < 1) throw new IOException("Laporan PDF belum terbentuk.");
            File pdfOutput = temp;
            // Only native-schema reports get the embedded JSON. coverOverflow is passed along so
            // text that was shortened on printed pages appears in full in the attachment.
            if (book.nativeProjection) {
                attach(context, temp, attached,
                        attachmentProjection(source, book.coverOverflow));
                pdfOutput = attached;
            }
            // Source and target are in the same folder, so the atomic move is a rename within one
            // file system. Readers either see no ".pdf" or a complete one.
            Files.move(pdfOutput.toPath(), output.toPath(),
                    StandardCopyOption.ATOMIC_MOVE);
            return output;
        } catch (Throwable error) {
            Files.deleteIfExists(temp.toPath());
            Files.deleteIfExists(attached.toPath());
            Files.deleteIfExists(output.toPath());
            throw error;
        } finally {
            // On success one temporary is already renamed away; this removes the other one.
            // Example: in native mode ".attached" was moved, so only ".partial" remains to delete.
            Files.deleteIfExists(temp.toPath());
            Files.deleteIfExists(attached.toPath());
        }
    }

    /** True for the native dashboard schema with at least one native source section. */
    static boolean nativeProjection(JSONObject report) {
        // A report counts as native only when "schema" is exactly 1, a "dashboard" object exists,
        // and at least one section id is in the five-id set. Example: schema 1 with a dashboard
        // but only a "retase" section returns false, so the legacy layout is used.
        if (report.optInt("schema") != 1 || report.optJSONObject("dashboard") == null) return false;
        JSONArray sections = report.optJSONArray("sections");
        if (sections == null) return false;
        for (int i = 0; i < sections.length(); i++) {
            JSONObject section = sections.optJSONObject(i);
            if (section != null && Set.of("unit-register", "operations",
                    "physical-progress", "fuel-activities", "attendance")
                    .contains(section.optString("id"))) return true;
        }
        return false;
    }
    /**
     * Section ids treated as technical; printChapter consumes them in native mode without printing
     * them. Example: "appendix-fuel" matches by prefix, and "coverage" matches the fixed set.
     */
    private static boolean technical(String id) {
        return id.startsWith("appendix-") || Set.of("source-register", "coverage",
                "jobdesk-coverage", "daily-summary", "executive-dashboard",
                "delivery-events").contains(id);
    }
    /**
     * Null or JSON null becomes an empty string; any other value is turned into its string form,
     * so numbers and nested JSON become text. Five regex passes then run in order, each on the
     * previous result: data URLs, file and content URIs, drive-letter paths, paths under the
     * listed top folders, and 36-character hex-and-dash image names. Example: "foto
     * /storage/emulated/0/a.jpg" keeps "foto " and masks the path.
     */
    private static String attachmentText(Object value) {
        if (value == null || value == JSONObject.NULL) return "";
        return String.valueOf(value)
                .replaceAll("(?i)data:[^\\s,;]+(?:;[^\\s,]*)?,[^\\s\\\"']+", "[isi media privat tidak disertakan]")
                .replaceAll("(?i)(?:file|content)://[^\\s\\\"']+", "[acuan berkas privat]")
                .replaceAll("(?i)[A-Z]:[\\\\/][^\\s\\\"']+", "[acuan berkas privat]")
                .replaceAll("(?i)/(?:data|storage|sdcard|mnt|files|evidence)/[^\\s\\\"']+",
                        "[acuan berkas privat]")
                .replaceAll("(?i)[a-f0-9-]{36}\\.(?:jpg|jpeg|png|webp)(?:\\.json)?",
                        "[acuan foto privat]");
    }
    /** Builds the JSON data attachment with private media, file and photo references masked. */
    static JSONObject attachmentProjection(JSONObject source, JSONArray mapFacts) throws Exception {
        // Builds the attachment entirely from copies. Every kept value goes through
        // attachmentText, so even numbers inside rows become strings; only the four counters keep
        // their numeric type.
        JSONObject projection = new JSONObject();
        for (String key : List.of("site", "date", "generatedAt", "coverage"))
            projection.put(key, attachmentText(source.opt(key)));
        JSONArray warnings = new JSONArray();
        JSONArray sections = new JSONArray();
        JSONArray sourceWarnings = source.optJSONArray("warnings");
        // Each warning is kept in order, masked, so warning positions in the attachment match the
        // source list.
        if (sourceWarnings != null) for (int i = 0; i < sourceWarnings.length(); i++)
            warnings.put(attachmentText(sourceWarnings.opt(i)));
        projection.put("warnings", warnings);
        JSONArray sourceSections = source.optJSONArray("sections");
        // Non-object entries in "sections" are dropped, while a non-array row is kept as an empty
        // array, so row indexes still line up with the source rows.
        if (sourceSections != null) for (int i = 0; i < sourceSections.length(); i++) {
            JSONObject sourceSection = sourceSections.optJSONObject(i);
            if (sourceSection == null) continue;
            JSONObject section = new JSONObject();
            for (String key : List.of("id", "title", "note")) {
                section.put(key, attachmentText(sourceSection.opt(key)));
            }
            JSONArray columns = new JSONArray();
            JSONArray rows = new JSONArray();
            JSONArray sourceColumns = sourceSection.optJSONArray("columns");
            JSONArray sourceRows = sourceSection.optJSONArray("rows");
            if (sourceColumns != null) for (int j = 0; j < sourceColumns.length(); j++)
                columns.put(attachmentText(sourceColumns.opt(j)));
            if (sourceRows != null) for (int j = 0; j < sourceRows.length(); j++) {
                JSONArray sourceRow = sourceRows.optJSONArray(j);
                JSONArray row = new JSONArray();
                if (sourceRow != null) for (int k = 0; k < sourceRow.length(); k++)
                    row.put(attachmentText(sourceRow.opt(k)));
                rows.put(row);
            }
            section.put("columns", columns); section.put("rows", rows);
            sections.put(section);
        }
        // Text cut short on printed pages is appended as a synthetic "cover-overflow" section with
        // two columns, label then full text. Because summary() always adds at least one entry, in
        // practice this section is always present.
        if (mapFacts != null && mapFacts.length() > 0) {
            JSONArray rows = new JSONArray();
            for (int i = 0; i < mapFacts.length(); i++) {
                JSONArray fact = mapFacts.optJSONArray(i);
                JSONArray row = new JSONArray();
                if (fact != null) for (int j = 0; j < fact.length(); j++)
                    row.put(attachmentText(fact.opt(j)));
                rows.put(row);
            }
            sections.put(new JSONObject().put("id", "cover-overflow")
                    .put("title", "Keterangan lengkap ringkasan")
                    .put("columns", new JSONArray().put("Ringkasan").put("Keterangan lengkap"))
                    .put("rows", rows)
                    .put("note", "Teks sumber yang melebihi ruang ringkasan cetak."));
        }
        projection.put("sections", sections);
        // Counters are copied only when they are JSON numbers; a string value is left out rather
        // than converted.
        for (String key : List.of("sourceCount", "acceptedSourceCount",
                "excludedDraftCount", "conflictCount")) {
            if (source.has(key) && source.opt(key) instanceof Number) {
                projection.put(key, source.opt(key));
            }
        }
        // Progress maps are rebuilt key by key through progressAttachment. The key is written only
        // when the source had a "progressMaps" array, possibly empty, so an absent key stays
        // absent.
        JSONArray maps = source.optJSONArray("progressMaps");
        JSONArray safeMaps = new JSONArray();
        for (int i = 0; maps != null && i < maps.length(); i++) {
            JSONObject map = maps.optJSONObject(i);
            if (map != null) safeMaps.put(progressAttachment(map));
        }
        if (maps != null) projection.put("progressMaps", safeMaps);
        return projection;
    }

    /**
     * Whitelists a progress map: only the listed top-level keys survive, and each value passes
     * portable(). Unlisted keys in the source are dropped entirely.
     */
    private static JSONObject progressAttachment(JSONObject source) throws Exception {
        JSONObject map = new JSONObject();
        for (String key : List.of("schema", "site", "day", "planId", "planVersion", "roadId",
                "workType", "title", "mapId", "startM", "endM", "lengthM", "actualM",
                "previousM", "todayM", "remainingM", "plannedM", "actualPercent",
                "hasEvidence", "hasGaps", "contiguousEndM", "previousEndM")) {
            if (source.has(key)) map.put(key, portable(source.opt(key)));
        }
        // Geometry keeps five fields. Its nested "source" keeps only the hash, page index and
        // viewport name, so any file location it may hold is dropped.
        JSONObject geometry = source.optJSONObject("geometry");
        if (geometry != null) {
            JSONObject portableGeometry = new JSONObject();
            for (String key : List.of("schemaVersion", "label", "crs", "points", "digitizedAt")) {
                if (geometry.has(key)) portableGeometry.put(key, portable(geometry.opt(key)));
            }
            JSONObject sourceAcuan = geometry.optJSONObject("source");
            if (sourceAcuan != null) {
                JSONObject portableSource = new JSONObject();
                for (String key : List.of("sha256", "pageIndex", "viewportName")) {
                    if (sourceAcuan.has(key)) portableSource.put(key, portable(sourceAcuan.opt(key)));
                }
                portableGeometry.put("source", portableSource);
            }
            map.put("geometry", portableGeometry);
        }
        // Only the four named segment arrays are copied, each through portable(); entries that are
        // not arrays are skipped.
        JSONObject segments = source.optJSONObject("segments");
        if (segments != null) {
            JSONObject portableSegments = new JSONObject();
            for (String key : List.of("cumulative", "previous", "today", "remaining")) {
                if (segments.optJSONArray(key) != null) {
                    portableSegments.put(key, portable(segments.optJSONArray(key)));
                }
            }
            map.put("segments", portableSegments);
        }
        // Ledger entries that are not objects are skipped, and each kept entry is reduced to six
        // fields. "ledger" and "warnings" are always written, as empty arrays when the source has
        // none.
        JSONArray ledgerSource = source.optJSONArray("ledger");
        JSONArray ledger = new JSONArray();
        for (int i = 0; ledgerSource != null && i < ledgerSource.length(); i++) {
            JSONObject entry = ledgerSource.optJSONObject(i);
            if (entry == null) continue;
            JSONObject portableEntry = new JSONObject();
            for (String key : List.of("date", "dayM", "actualM", "plannedM",
                    "actualPercent", "hasEvidence")) {
                if (entry.has(key)) portableEntry.put(key, portable(entry.opt(key)));
            }
            ledger.put(portableEntry);
        }
        map.put("ledger", ledger);
        JSONArray warningsSource = source.optJSONArray("warnings");
        JSONArray warnings = new JSONArray();
        for (int i = 0; warningsSource != null && i < warningsSource.length(); i++) {
            warnings.put(portable(warningsSource.opt(i)));
        }
        map.put("warnings", warnings);
        JSONObject sourceMap = source.optJSONObject("map");
        if (sourceMap != null) {
            JSONObject portableMap = new JSONObject();
            for (String key : List.of("id", "crs", "pageIndex")) {
                if (sourceMap.has(key)) portableMap.put(key, portable(sourceMap.opt(key)));
            }
            map.put("map", portableMap);
        }
        return map;
    }

    /**
     * Recursive value filter for progress data. Null becomes JSON null; strings are masked like
     * attachmentText plus any http or https link; arrays are rebuilt element by element; numbers
     * and booleans pass through; anything else, such as a nested object, becomes a fixed
     * placeholder string. Example: points [[1,2],[3,4]] survive as numbers, while [{"x":1}]
     * becomes a one-element array holding the placeholder.
     */
    private static Object portable(Object value) throws Exception {
        if (value == null || value == JSONObject.NULL) return JSONObject.NULL;
        if (value instanceof String) {
            return attachmentText(value).replaceAll("(?i)https?://[^\\s\\\"'<>]+",
                    "[tautan privat tidak disertakan]");
        }
        if (value instanceof JSONArray) {
            JSONArray output = new JSONArray();
            JSONArray input = (JSONArray) value;
            for (int i = 0; i < input.length(); i++) output.put(portable(input.opt(i)));
            return output;
        }
        if (value instanceof Number || value instanceof Boolean) return value;
        return "[rincian privat tidak disertakan]";
    }

    /**
     * Used as the name-tree key and as both file names in the attachment. The reportNotes
     * paragraph prints this same name as a literal, so renaming it means changing both places.
     */
    static final String DATA_ATTACHMENT =
            "Delta-Mahakam-Data-Laporan.json";

    private static void attach(Context context, File pdf, File output,
            JSONObject projection) throws Exception {
        // PDFBox on Android needs its resource loader set up before loading; the application
        // context is used so no shorter-lived context is held.
        PDFBoxResourceLoader.init(context.getApplicationContext());
        byte[] data = projection.toString().getBytes(StandardCharsets.UTF_8);
        // Loads the rendered PDF with up to 8 MiB in memory and the rest in temp files in the
        // reports folder, keeping scratch data beside the output.
        try (PDDocument document = PDDocument.load(pdf,
                MemoryUsageSetting.setupMixed(8L * 1024 * 1024)
                        .setTempDir(pdf.getParentFile()))) {
            try (ByteArrayInputStream stream = new ByteArrayInputStream(data)) {
                // The JSON bytes are stored Flate-compressed, with MIME subtype and uncompressed
                // size recorded on the embedded stream.
                PDEmbeddedFile embedded = new PDEmbeddedFile(
                        document, stream, COSName.FLATE_DECODE);
                embedded.setSubtype("application/json");
                embedded.setSize(data.length);
                PDComplexFileSpecification file = new PDComplexFileSpecification();
                String safeName = DATA_ATTACHMENT;
                file.setFile(safeName);
                file.setFileUnicode(safeName);
                file.setFileDescription("Rincian lengkap sumber laporan harian; media privat tidak disertakan.");
                file.setEmbeddedFile(embedded);
                file.setEmbeddedFileUnicode(embedded);
                PDEmbeddedFilesNameTreeNode files = new PDEmbeddedFilesNameTreeNode();
                // The name tree holds exactly one entry, keyed by the attachment name, and is set
                // as the catalog's embedded-files dictionary before saving to the ".attached"
                // path.
                files.setNames(Map.of(safeName, file));
                PDDocumentNameDictionary names =
                        new PDDocumentNameDictionary(document.getDocumentCatalog());
                names.setEmbeddedFiles(files);
                document.getDocumentCatalog().setNames(names);
                document.save(output);
            }
        }
        // Sync the saved file before the caller's atomic rename publishes it.
        try (FileOutputStream stream = new FileOutputStream(output, true)) {
            stream.getFD().sync();
        }
    }
    /**
     * Deferred drawing step recorded during layout and run later in write(). Closures copy the
     * cursor and other changing values into final locals first, because Book.y and Cell.next keep
     * moving after the closure is recorded.
     */
    private interface Draw { void paint(Canvas canvas) throws Exception; }

    /**
     * One output page: its title is what frame() prints as the large heading, and items run in
     * insertion order, so later items paint over earlier ones.
     */
    private static final class Page {
        final String title;
        final List<Draw> items = new ArrayList<>();
        Page(String title) { this.title = title; }
    }

    /**
     * Layout state shared by all build steps. "page" is the page receiving Draws, "y" is the
     * cursor in points from the top edge, "shown" holds indexes into report.sections already
     * consumed so later chapters skip them, and coverOverflow collects [label, full text] rows
     * printed in chapter 6 and in the attachment.
     */
    private static final class Book {
        final Context context;
        final JSONObject report;
        final List<Page> pages = new ArrayList<>();
        final Set<Integer> shown = new HashSet<>();
        final JSONArray coverOverflow = new JSONArray();
        final boolean nativeProjection;
        Page page;
        float y;

        Book(Context context, JSONObject report) {
            this.context = context; this.report = report;
            this.nativeProjection = nativeProjection(report);
        }

        /**
         * Starts a page and resets the cursor to TOP; the title is kept for the frame heading.
         */
        void newPage(String title) { page = new Page(title); pages.add(page); y = TOP; }
        /**
         * Opens a new page when none exists or when height would cross BOTTOM. Example: y = 700
         * and height = 100 gives 800 > 783, so a page titled "title" starts and content begins at
         * 112.
         */
        void ensure(float height, String title) {
            if (page == null || y + height > BOTTOM) newPage(title);
        }
        /**
         * Appends to the current page, so newPage must have run at least once; build() starts with
         * summary(), which opens the first page.
         */
        void add(Draw draw) { page.items.add(draw); }

        /**
         * Records a filled rounded box with radius 8; it does not move the cursor.
         */
        void rect(float x, float y, float width, float height, int color) {
            add(canvas -> fill(canvas, new RectF(x, y, x + width, y + height), color, 8));
        }

        /**
         * Measures now and draws later at a fixed position, without touching y. Cover and chart
         * labels use it because their coordinates are absolute.
         */
        void textAt(String text, float x, float y, float width, float size, int color, boolean bold) {
            StaticLayout layout = layout(text, width, size, color, bold);
            add(canvas -> drawText(canvas, layout, x, y));
        }

        /**
         * Lays out the whole text at content width, then emits it in runs of whole lines that fit
         * between y and BOTTOM, each run drawn clipped by drawFragment. Example: 12-point lines
         * with 100 points left gives eight lines (96 ≤ 100.01); y rises by 96, a new page starts,
         * and the rest continues at TOP. The 0.01 tolerance absorbs float rounding, and a final 7
         * points separates it from the next block.
         */
        void paragraph(String text, float size, int color, boolean bold, String title) {
            StaticLayout layout = layout(text, CW, size, color, bold);
            int next = 0;
            while (next < layout.getLineCount()) {
                // Needs at least 24 points free before placing a run, so a paragraph never starts
                // in a sliver at the page foot.
                ensure(24, title);
                float available = (BOTTOM - y);
                int end = next;
                while (end < layout.getLineCount() &&
                        layout.getLineBottom(end) - layout.getLineTop(next) <= available + .01f) end++;
                // Not even one line fits in the remaining space, so it moves to a fresh page and
                // retries the same line.
                if (end == next) { newPage(title); continue; }
                float top = y; float height = layout.getLineBottom(end - 1) - layout.getLineTop(next);
                int start = next, last = end;
                add(canvas -> drawFragment(canvas, layout, M, top, CW, height, start, last));
                y += height;
                // Lines remain, so the next run starts at the top of a new page with the same
                // title.
                if (end < layout.getLineCount()) newPage(title);
                next = end;
            }
            y += 7;
        }

        /**
         * Headings taller than a page less 30 points fall back to paragraph() so they can split.
         * Otherwise the heading plus 30 points must fit, which keeps about two lines of space
         * under it; 9 points go above it and 14 below.
         */
        void heading(String value) {
            StaticLayout layout = layout(value, CW, 13, NAVY, true);
            if (layout.getHeight() > BOTTOM - TOP - 30) {
                y += 9;
                paragraph(value, 13, NAVY, true, value);
                return;
            }
            ensure(layout.getHeight() + 30, value);
            // Moves y down by 9 first, then captures that value as the draw position.
            float top = y += 9;
            add(canvas -> drawText(canvas, layout, M, top));
            y += layout.getHeight() + 14;
        }

        /**
         * Smaller heading with the same fallback; it reserves height + 22 points, puts 5 above and
         * 10 below, 15 in all, which is the spacing section() and legacyGraphics() add when
         * reserving room for a title.
         */
        void minorHeading(String value) {
            StaticLayout layout = layout(value, CW, 10.5f, NAVY, true);
            if (layout.getHeight() > BOTTOM - TOP - 24) {
                paragraph(value, 10.5f, NAVY, true, value);
                return;
            }
            ensure(layout.getHeight() + 22, value);
            float top = y += 5;
            add(canvas -> drawText(canvas, layout, M, top));
            y += layout.getHeight() + 10;
        }

        /**
         * Tinted note box, text inset 10 points on each side and 9 points top and bottom (18 in
         * total). Long text splits like paragraph(), each run in its own box; RED text gets a pale
         * red box and any other colour the light blue one, and 8 points follow each box.
         */
        void band(String value, int color, String title) {
            StaticLayout layout = layout(value, CW - 20, 8.2f, color, false);
            int next = 0;
            while (next < layout.getLineCount()) {
                ensure(42, title);
                // Subtracts the 18 points of padding so the text run plus its box stays above
                // BOTTOM.
                float space = BOTTOM - y - 18;
                int end = next;
                while (end < layout.getLineCount() &&
                        layout.getLineBottom(end) - layout.getLineTop(next) <= space) end++;
                if (end == next) { newPage(title); continue; }
                float height = layout.getLineBottom(end - 1) - layout.getLineTop(next) + 18;
                float top = y;
                rect(M, top, CW, height, color == RED ? Color.rgb(255, 241, 243) : LIGHT);
                int start = next, last = end;
                add(canvas -> drawFragment(canvas, layout, M + 10, top + 9, CW - 20, height - 18, start, last));
                y += height + 8;
                next = end;
            }
        }

        /**
         * Fixes page order: cover, map and progress (chapter 2), chapters 3 to 5 each on a new
         * page, then an actions page. The listed action ids are printed before printChapter(6), so
         * they lead that page, and every remaining chapter-6 section follows on the same page.
         * Photos always come last on their own pages.
         */
        void build() throws Exception {
            summary();
            graphics();
            chapter(3, "Unit, jam kerja & angkutan", "Catatan unit, jam operasi, perjalanan, muatan dan dokumen pengiriman mengikuti sumber yang tersimpan.");
            chapter(4, "BBM & suku cadang", "Stok, pengisian dan pemakaian ditampilkan terpisah menurut catatan sumber dan satuannya.");
            chapter(5, "Karyawan & perawatan", "Rekap petugas, absensi, shift dan pekerjaan mekanik sesuai tanggal laporan.");
            newPage("Tindakan & persetujuan");
            paragraph("Kendala, pemeriksaan dan tindak lanjut dibaca sesuai status sumber. Penerbitan PDF terpisah dari pengesahan pekerjaan.", 8, GRAY, false, "Tindakan & persetujuan");
            printIds(List.of("constraints", "qc-inspection", "work-acceptance", "daily-context"));
            reportNotes();
            printChapter(6);
            photos();
        }

        /**
         * Maps a section id to its chapter; any unlisted id, including an empty one, falls to 6,
         * so unknown sections still print after the action notes.
         */
        int chapterOf(String id) {
            return switch (id) {
                case "physical-progress", "supporting-progress", "upcoming-plans" -> 2;
                case "operations", "delivery-orders", "delivery-events", "retase",
                        "unit-register" -> 3;
                case "fuel-activities", "fuel-daily-totals", "spare-stock-as-of",
                        "other-stock-as-of", "material-as-of", "fuel-stock-as-of" -> 4;
                case "attendance", "shifts", "maintenance" -> 5;
                default -> 6;
            };
        }

        /**
         * Walks sections in report order and prints those of the given chapter that were not
         * already shown. The index is marked shown before the technical check, so in native mode
         * technical sections are consumed and never reach any later chapter. Returns true only if
         * something was printed.
         */
        boolean printChapter(int number) {
            JSONArray sections = report.optJSONArray("sections");
            boolean printed = false;
            for (int i = 0; sections != null && i < sections.length(); i++) {
                JSONObject section = sections.optJSONObject(i);
                if (section == null || shown.contains(i) ||
                        chapterOf(section.optString("id")) != number) continue;
                shown.add(i);
                if (nativeProjection && technical(section.optString("id"))) continue;
                section(section);
                printed = true;
            }
            return printed;
        }

        /**
         * Prints in the order of the ids list, not the report, and prints every unshown section
         * with a matching id, so two sections with one id both appear. No technical filter is
         * applied here.
         */
        void printIds(List<String> ids) {
            JSONArray sections = report.optJSONArray("sections");
            for (String id : ids) {
                for (int i = 0; sections != null && i < sections.length(); i++) {
                    JSONObject section = sections.optJSONObject(i);
                    if (section == null || shown.contains(i) ||
                            !section.optString("id").equals(id)) continue;
                    shown.add(i);
                    section(section);
                }
            }
        }

        /**
         * Every chapter opens its own page with a grey intro. When nothing printed, a band states
         * that the absence of notes is not a zero result.
         */
        void chapter(int number, String title, String intro) {
            newPage(title);
            paragraph(intro, 8, GRAY, false, title);
            if (!printChapter(number))
                band("Catatan untuk bagian ini belum tersedia dalam cakupan laporan. Ketiadaan catatan tidak dianggap sebagai hasil nol.",
                        GRAY, title);
        }

        /**
         * Native and legacy reports close differently. Native prints the overflow table first, a
         * short trail, coverage and scope, a pointer to the attachment, and only warnings whose
         * lower-cased text contains one of the listed words. Legacy prints a facts table, every
         * warning numbered, and the overflow table last. Both read the shared coverOverflow filled
         * while earlier pages were laid out.
         */
        void reportNotes() {
            if (nativeProjection) {
                if (coverOverflow.length() > 0) {
                    minorHeading("Keterangan lengkap ringkasan");
                    table(new JSONArray().put("Ringkasan").put("Keterangan lengkap"),
                            coverOverflow, "Tindakan & persetujuan",
                            new float[]{0.25f, 0.75f});
                }
                minorHeading("Jejak laporan");
                paragraph("Site " + report.optString("site") + " · "
                        + report.optString("date") + " · Ekspor "
                        + (report.optString("generatedAt").isBlank() ? "belum tersedia"
                        : time(report.optString("generatedAt"))), 7.1f, GRAY, false, "Tindakan & persetujuan");
                paragraph(known(report.optString("coverage"), "Cakupan sumber belum dijelaskan."), 7.1f, GRAY, false, "Tindakan & persetujuan");
                paragraph(known(report.optString("scope"), "Lingkup belum dijelaskan."), 7.1f, GRAY, false, "Tindakan & persetujuan");
                paragraph("Rincian tambahan tersimpan sebagai lampiran data PDF (Delta-Mahakam-Data-Laporan.json). Pemeriksaan dan persetujuan mengikuti status sumber.", 7.3f, BLUE, true, "Tindakan & persetujuan");
                JSONArray warnings = report.optJSONArray("warnings");
                for (int i = 0; warnings != null && i < warnings.length(); i++) {
                    String warning = warnings.optString(i);
                    String lower = warning.toLowerCase(Locale.ROOT);
                    // Matching is by substring on text lower-cased with the root locale. Example:
                    // "Data KONFLIK shift" contains "konflik" and prints in red; warnings with
                    // none of the words appear only in the attachment.
                    if (List.of("konflik", "tidak sah", "tidak valid", "berubah",
                        "gagal", "rusak", "hilang", "tidak cocok", "melebihi",
                        "negatif", "ditahan", "belum sah", "periksa ulang")
                        .stream().anyMatch(lower::contains))
                        paragraph("Perlu diperiksa: " + warning, 7.4f, RED, false,
                                "Tindakan & persetujuan");
                }
                return;
            }
            minorHeading("Jejak laporan & cakupan sumber");
            JSONArray facts = new JSONArray();
            facts.put(new JSONArray().put("Site / tanggal")
                    .put(report.optString("site") + " / " + report.optString("date")));
            facts.put(new JSONArray().put("Waktu ekspor")
                    .put(report.optString("generatedAt").isBlank() ? "Belum tersedia"
                    : time(report.optString("generatedAt"))));
            facts.put(new JSONArray().put("Lingkup")
                    .put(known(report.optString("scope"), "Lingkup belum dijelaskan.")));
            facts.put(new JSONArray().put("Cakupan sumber")
                    .put(known(report.optString("coverage"), "Cakupan belum dijelaskan.")));
            facts.put(new JSONArray().put("Status laporan")
                    .put("Draf - pemeriksaan dan persetujuan mengikuti catatan sumber; bukan pengesahan pekerjaan."));
            // Counters print with String.valueOf whatever their JSON type, so a string count shows
            // as written; the switch default labels conflictCount.
            for (String key : List.of("sourceCount", "acceptedSourceCount",
                    "excludedDraftCount", "conflictCount")) {
                if (report.has(key)) facts.put(new JSONArray()
                        .put(switch (key) {
                            case "sourceCount" -> "Jumlah sumber";
                            case "acceptedSourceCount" -> "Sumber diterima server";
                            case "excludedDraftCount" -> "Draf di luar laporan";
                            default -> "Konflik sumber";
                        }).put(String.valueOf(report.opt(key))));
            }
            table(new JSONArray().put("Keterangan").put("Sumber / status"),
                    facts, "Tindakan & persetujuan", new float[]{0.25f, 0.75f});
            JSONArray warnings = report.optJSONArray("warnings");
            if (warnings != null && warnings.length() > 0) {
                minorHeading("Catatan yang perlu diperiksa");
                for (int i = 0; i < warnings.length(); i++)
                    paragraph((i + 1) + ". " + known(warnings.optString(i),
                        "Keterangan belum tersedia."), 7.8f, RED, false,
                        "Tindakan & persetujuan");
            }
            if (coverOverflow.length() > 0) {
                minorHeading("Keterangan lengkap ringkasan");
                table(new JSONArray().put("Ringkasan").put("Keterangan lengkap"),
                        coverOverflow, "Tindakan & persetujuan",
                        new float[]{0.25f, 0.75f});
            }
        }

        /**
         * Fits text into a fixed box by shrinking the font in 0.5-point steps from start until it
         * fits or the size reaches min or lower. Example: start 19 and min 13 tries 19, 18.5, ...,
         * 13. If it still overflows, the full text is stored in coverOverflow under title, and a
         * single ellipsised line at the last size is drawn. Position is absolute; y is not moved.
         */
        void coverText(String title, String value, float x, float y, float width,
                       float height, float start, float min, int color, boolean bold) {
            float size = start;
            String clean = known(value, "Belum tersedia");
            StaticLayout layout;
            while (true) {
                layout = layout(clean, width, size, color, bold);
                // The check is "size <= min" after a 0.5 step, so an uneven start ends below min.
                // Example: start 8.2 and min 7.3 tries 8.2, 7.7, then 7.2, and stops there.
                if (layout.getHeight() <= height || size <= min) break;
                size -= 0.5f;
            }
            if (layout.getHeight() > height) {
                coverOverflow.put(new JSONArray().put(title).put(clean));
                layout = layout(fitLabel(clean, width, size, bold), width,
                        size, color, bold);
            }
            StaticLayout finalLayout = layout;
            add(canvas -> drawText(canvas, finalLayout, x, y));
        }

        /**
         * Cover page, laid out at fixed coordinates inside the 523-point content width. Every
         * field goes through coverText, so anything too long ends up in the overflow table rather
         * than being cut silently.
         */
        void summary() {
            newPage("Satu hari, seluruh pekerjaan.");
            JSONObject dashboardSource = report.optJSONObject("dashboard");
            JSONObject dashboard = dashboardSource == null ? new JSONObject()
                    : dashboardSource;
            textAt("Ringkasan lapangan sesuai site dan tanggal sumber · "
                    + niceDate(report.optString("date")), M, TOP, CW, 8, GRAY, false);
            // Navy hero block from y 137 to 269, holding site, title and date on the left and the
            // progress box on the right.
            rect(M, 137, CW, 132, NAVY);
            coverText("Identitas site", report.optString("site"), M + 17,
                    152, 368, 17, 9, 8,
                    Color.rgb(179, 218, 245), true);
            coverText("Judul pekerjaan", known(dashboard.optString("heroTitle"),
                    "Ringkasan pekerjaan hari ini"), M + 17, 176,
                    368, 64, 19, 13, WHITE, true);
            coverText("Tanggal laporan", niceDate(report.optString("date")),
                    M + 17, 249, 368, 13, 7.5f, 7, WHITE, false);
            rect(433, 157, 109, 91, Color.rgb(22, 81, 125));
            coverText("Progres kumulatif", known(dashboard.optString("progressValue"),
                    "Belum tersedia"), 443, 171, 89,
                    39, 30, 11, WHITE, true);
            String progressBasis = known(dashboard.optString("progressLabel"),
                    "Progres dari bukti fisik tersimpan");
            // The progress basis is always written to coverOverflow, even when it fits. Since
            // summary() runs first, the overflow table in reportNotes and the "cover-overflow"
            // attachment section are never empty.
            coverOverflow.put(new JSONArray().put("Dasar progres kumulatif")
                    .put(progressBasis));
            coverText("Dasar progres", "Progres\nkumulatif", 443,
                    215, 89, 28, 8.5f, 8.5f, WHITE, false);
            JSONArray kpis = dashboard.optJSONArray("kpis");
            String[] kpiTitles = {"Pekerjaan hari ini", "Target harian tercapai",
                    "Terhadap rencana"};
            // Three KPI cards: x = M + i × 177.33 with width 168.33, so three cards plus two
            // 9-point gaps fill exactly 523. A missing KPI object becomes an empty one and each
            // field shows its fallback text. The "tone" value picks the value colour.
            for (int i = 0; i < 3; i++) {
                JSONObject kpi = kpis == null ? null : kpis.optJSONObject(i);
                if (kpi == null) kpi = new JSONObject();
                float x = M + i * 177.33333f;
                rect(x, 286, 168.33333f, 104, PALE);
                int color = switch (kpi.optString("tone")) {
                    case "green" -> TEAL;
                    case "orange" -> Color.rgb(159, 101, 16);
                    case "red" -> RED;
                    default -> BLUE;
                };
                coverText("Nilai " + kpiTitles[i], known(kpi.optString("value"),
                        "Belum tersedia"), x + 13, 300, 142.33333f, 34, 25, 11,
                        color, true);
                coverText("Indikator " + kpiTitles[i], known(kpi.optString("label"),
                        kpiTitles[i]), x + 13, 339, 142.33333f, 19, 8.2f, 7.3f,
                        NAVY, true);
                coverText("Dasar " + kpiTitles[i], known(kpi.optString("detail"),
                        "Data sumber belum tersedia."), x + 13, 365, 142.33333f,
                        18, 7, 6.5f, GRAY, false);
            }
            // KPIs after the third have no card, so each goes to the overflow table as label plus
            // value and detail on two lines.
            for (int i = 3; kpis != null && i < kpis.length(); i++) {
                JSONObject kpi = kpis.optJSONObject(i);
                if (kpi != null) coverOverflow.put(new JSONArray()
                        .put(kpi.optString("label"))
                        .put(kpi.optString("value") + "\n" + kpi.optString("detail")));
            }

            textAt("Ringkasan lapangan", M, 414, CW, 11, NAVY, true);
            JSONArray overview = dashboard.optJSONArray("overview");
            String[] fields = {"Unit & angkutan", "BBM & suku cadang", "Karyawan",
                    "Perlu ditindaklanjuti"};
            // Four summary rows spaced 31 points apart starting at 443: a 116-point label column
            // and a value column taking the remaining 407 points.
            for (int i = 0; i < 4; i++) {
                JSONObject item = overview == null ? null : overview.optJSONObject(i);
                if (item == null) item = new JSONObject();
                float y = 443 + i * 31;
                coverText("Label ringkasan " + (i + 1), known(item.optString("label"),
                        fields[i]), M, y, 116, 25, 8, 7, NAVY, true);
                coverText(fields[i], known(item.optString("value"),
                        "Belum tersedia pada cakupan sumber."), M + 124, y,
                        CW - 124, 25, 8, 7, GRAY, false);
            }
            // Summary items after the fourth go to the overflow table, so no item is dropped
            // without trace.
            for (int i = 4; overview != null && i < overview.length(); i++) {
                JSONObject item = overview.optJSONObject(i);
                if (item != null) coverOverflow.put(new JSONArray()
                        .put(item.optString("label"))
                        .put(item.optString("value")));
            }
            rect(M, 580, CW, 43, LIGHT);
            JSONArray warningsForCover = report.optJSONArray("warnings");
            // The status line names how many warnings chapter 6 holds, or mentions the trail when
            // there are none.
            int coveredWarnings = warningsForCover == null ? 0
                    : warningsForCover.length();
            coverText("Status ringkasan", "DRAF - Pemeriksaan pekerjaan mengikuti catatan sumber. Cakupan lengkap"
                            + (coveredWarnings > 0 ? " dan " + coveredWarnings + " catatan pemeriksaan"
                            : " dan jejak laporan")
                            + " tercantum pada bab 6.",
                    M + 11, 590, CW - 22, 25, 7.8f, 7, BLUE, false);
            textAt("Isi laporan", M, 649, CW, 11, NAVY, true);
            String[] contents = {"Ringkasan harian", "Peta & progres",
                    "Unit & angkutan", "BBM & suku cadang", "Karyawan & perawatan",
                    "Tindakan & persetujuan", "Dokumentasi foto"};
            // Seven contents entries in a three-column grid: column i % 3 of width CW / 3, row i /
            // 3 at 24-point steps. Example: entry 5 (index 4) sits in the middle column of the
            // second row at y 705.
            for (int i = 0; i < contents.length; i++) {
                float x = M + (i % 3) * (CW / 3), y = 681 + (i / 3) * 24;
                textAt(String.format(Locale.ROOT, "%02d", i + 1),
                        x, y, 19, 8, BLUE, true);
                textAt(contents[i], x + 23, y, 146.33333f, 7.7f, GRAY, false);
            }
            // Sets the cursor near the page foot so nothing else flows onto the cover; graphics()
            // opens a new page anyway.
            y = 763;
        }

        /**
         * Native reports with a "progressMaps" array get one fixed page per map object, or a
         * placeholder page when none is an object. All chapter-2 sections are then marked shown.
         * "physical-progress" is skipped when any map page was drawn, empty sections are skipped
         * silently, and a detail page opens only for the first section that prints. Without that
         * array, or in legacy mode, legacyGraphics() runs instead.
         */
        void graphics() {
            JSONArray progressMaps = report.optJSONArray("progressMaps");
            if (nativeProjection && progressMaps != null) {
                int drawn = 0;
                for (int i = 0; i < progressMaps.length(); i++) {
                    JSONObject map = progressMaps.optJSONObject(i);
                    if (map == null) continue;
                    progressPage(map);
                    drawn++;
                }
                if (drawn == 0) {
                    newPage("Peta & progres pekerjaan");
                    band("Belum ada rencana pekerjaan tersimpan untuk site dan tanggal ini. Peta progres dan kurva tidak dibuat dari angka perkiraan.",
                            GRAY, "Peta & progres pekerjaan");
                }
                JSONArray sections = report.optJSONArray("sections");
                boolean opened = false;
                for (int i = 0; sections != null && i < sections.length(); i++) {
                    JSONObject section = sections.optJSONObject(i);
                    if (section == null ||
                            chapterOf(section.optString("id")) != 2) continue;
                    shown.add(i);
                    JSONArray chapterRows = section.optJSONArray("rows");
                    if (section.optString("id").equals("physical-progress") &&
                            drawn > 0) continue;
                    if (chapterRows == null || chapterRows.length() == 0) {
                        continue;
                    }
                    if (!opened) {
                        newPage("Rincian rencana & progres");
                        opened = true;
                    }
                    section(section);
                }
                return;
            }
            legacyGraphics();
        }

        /**
         * One fixed-layout page per progress map. The four metric columns are 177.82 + 3 × 115.06
         * = 523 points wide. Without "hasEvidence" the cumulative, today and remaining values show
         * placeholders, while the planned length always shows when numeric. The map, curve and
         * ledger are drawn at paint time into fixed rectangles.
         */
        void progressPage(JSONObject progressMap) {
            newPage("Peta & progres pekerjaan");
            coverText("Nama rencana / versi", known(progressMap.optString("title"),
                    "Rencana pekerjaan") + " / v" + progressMap.optInt("planVersion", 1),
                    M, 112, CW, 28, 11, 9, NAVY, true);
            textAt("Site " + known(progressMap.optString("site"), report.optString("site")) + " · "
                    + niceDate(known(progressMap.optString("day"), report.optString("date"))),
                    M, 139, CW, 7.7f, GRAY, false);
            rect(M, 158, CW, 54, LIGHT);
            float[] widths = {177.82f, 115.06f, 115.06f, 115.06f};
            boolean hasEvidence = progressMap.optBoolean("hasEvidence");
            String actual = hasEvidence ? distance(progressMap, "actualM")
                    : "Belum tercatat";
            // The percentage is shown only with evidence and a finite numeric value. Example:
            // actualM 450 with actualPercent 22.5 gives "450 m / 22,5%".
            String percent = hasEvidence && Double.isFinite(numeric(
                    progressMap, "actualPercent")) ? number(numeric(
                    progressMap, "actualPercent")) + "%" : "";
            String[] labels = {"Kumulatif tercatat", "Hari ini",
                    "Sisa belum terlapor", "Panjang rencana"};
            String[] contents = {actual + (percent.isBlank() ? "" : " / " + percent),
                    hasEvidence ? distance(progressMap, "todayM")
                            : "Belum tercatat",
                    hasEvidence ? distance(progressMap, "remainingM")
                            : "Belum diketahui",
                    distance(progressMap, "lengthM")};
            float x = M;
            // Thin dividers are drawn at each column's left edge except the first, and x advances
            // by each column width.
            for (int i = 0; i < 4; i++) {
                if (i > 0) {
                    float divider = x;
                    add(canvas -> stroke(canvas, divider, 168, divider, 202,
                            Color.rgb(189, 214, 232), .6f));
                }
                coverText("Metrik " + labels[i], labels[i], x + 9, 167,
                        widths[i] - 18, 12, 7.5f, 7.5f, GRAY, true);
                coverText(labels[i], contents[i], x + 9, 183, widths[i] - 18,
                        24, i == 0 ? 17 : 16, 9, i == 0 ? BLUE : NAVY, true);
                x += widths[i];
            }
            RectF mapRect = new RectF(M, 224, M + CW, 464);
            add(canvas -> NativeProgressMap.draw(canvas, context, progressMap, mapRect));
            textAt("Kurva S · rencana dan realisasi", M, 480, 292,
                    10.5f, NAVY, true);
            textAt("Jejak progres harian", M + 310, 480, 213,
                    10.5f, NAVY, true);
            RectF curveRect = new RectF(M, 501, M + 296, 724);
            // The curve gets 296 points and the ledger the remaining 213 (523 - 310), leaving a
            // 14-point gutter between them.
            RectF ledgerRect = new RectF(M + 310, 501, M + CW, 724);
            add(canvas -> drawProgressCurve(canvas, progressMap, curveRect));
            add(canvas -> drawProgressLedger(canvas, progressMap, ledgerRect));
            String basis = progressMap.optBoolean("hasGaps") ? "Ada celah pekerjaan. Batas STA bukan bukti seluruh ruas telah selesai."
                    : "Rentang bertumpang tindih dihitung sekali. Progres tercatat belum menjadi penerimaan QC.";
            coverText("Dasar progres rencana " + progressMap.optString("planId"),
                    basis, M, 738, CW, 22, 7.5f, 7.5f, GRAY, false);
            JSONArray warnings = progressMap.optJSONArray("warnings");
            // Only the first map warning is printed, with a count pointing to the attachment when
            // there are more; any warning turns the line red.
            String warning = warnings != null && warnings.length() != 0 ? "Perlu diperiksa: "
                    + warnings.optString(0) + (warnings.length() > 1
                            ? " (" + warnings.length() + " catatan; lengkap dalam lampiran data PDF)." : "")
                    : "Peta dan angka mengikuti sumber tersimpan. Riwayat lengkap serta rincian rencana tersedia dalam lampiran data PDF.";
            coverText("Catatan peta / progres " + progressMap.optString("planId"),
                    warning, M, 762, CW, 18, 7.5f, 7.5f,
                    warnings != null && warnings.length() > 0 ? RED : GRAY, false);
            // Marks the page full, so the next content starts on a new page.
            y = BOTTOM;
        }

        /**
         * Fallback for reports without native progress maps: a map block, chapter-2 sections, then
         * one curve per series. A map is 210 points tall with 224 points reserved before it and
         * 218 advanced after it; line captions reuse the map's colour cycle.
         */
        void legacyGraphics() {
            newPage("Peta & progres pekerjaan");
            paragraph("Lokasi, hasil pekerjaan harian, dan posisi terhadap rencana dalam satu rangkaian.",
                    8, GRAY, false, "Peta & progres pekerjaan");
            JSONObject map = report.optJSONObject("map");
            minorHeading(map == null ? "Peta lokasi pekerjaan"
                    : known(map.optString("title"), "Peta lokasi pekerjaan"));
            if (map == null) band("Peta atau geometri lokasi belum tersedia dalam cakupan data ini. Tidak dibuat peta perkiraan.", GRAY, "Peta & progres pekerjaan");
            else {
                ensure(224, "Peta & progres pekerjaan");
                float top = y;
                RectF rect = new RectF(M, top, W - M, top + 210);
                add(canvas -> drawMap(canvas, context, map, rect));
                y += 218;
                paragraph(known(map.optString("note"), "Skema geometri berdasarkan koordinat catatan sumber; bukan peta dasar atau verifikasi lapangan."), 7, GRAY, false, "Peta & progres pekerjaan");
                if (!map.optString("crs").isBlank())
                    paragraph("Sistem koordinat sumber: " + map.optString("crs"), 7, GRAY, false, "Peta & progres pekerjaan");
                JSONArray lines = map.optJSONArray("lines");
                JSONArray points = map.optJSONArray("points");
                for (int i = 0; lines != null && i < lines.length(); i++) {
                    JSONObject line = lines.optJSONObject(i);
                    if (line != null) paragraph("Jalur " + (i + 1)
                            + " - " + known(line.optString("label"), "nama belum tersedia"), 7, COLORS[i % COLORS.length], false, "Peta & progres pekerjaan");
                }
                for (int i = 0; points != null && i < points.length(); i++) {
                    JSONObject point = points.optJSONObject(i);
                    if (point != null) paragraph("Titik " + (i + 1) + " - "
                            + known(point.optString("label"), "nama belum tersedia"), 7, GRAY, false, "Peta & progres pekerjaan");
                }
            }

            // Chapter-2 sections print between the map and the curves, so their rows sit under the
            // map heading.
            printChapter(2);
            JSONObject curve = report.optJSONObject("curve");
            String curveTitle = curve == null ? "KURVA S / Progres pekerjaan"
                    : known(curve.optString("title"), "KURVA S / Progres pekerjaan");
            // Reserves room for the curve heading plus its first chart. A chart needs its label, 7
            // points of paragraph gap and a 154-point advance, hence label height + 161, with at
            // least 183. Example: a 10-point label gives max(183, 171) = 183, so the heading is
            // never left alone at a page foot.
            float curveHeight = 42;
            JSONArray sourceSeries = curve == null ? null : curve.optJSONArray("series");
            for (int i = 0; sourceSeries != null && i < sourceSeries.length(); i++) {
                JSONObject item = sourceSeries.optJSONObject(i);
                if (item == null) continue;
                String label = known(item.optString("label"), "Seri progres " + (i + 1));
                curveHeight = Math.max(183, layout(label, CW, 8, BLUE, true).getHeight()
                        + 161);
                break;
            }
            ensure(Math.min(BOTTOM - TOP, layout(curveTitle, CW, 10.5f, NAVY, true).getHeight()
                    + 15 + curveHeight), "Peta & progres pekerjaan");
            minorHeading(curveTitle);
            if (curve == null)
                band("Rencana bertanggal dan riwayat aktual yang dapat dibandingkan belum tersedia. Kurva tidak diisi dengan angka ilustratif.",
                        GRAY, "Kurva progres pekerjaan");
            else {
                JSONArray series = curve.optJSONArray("series");
                if (series == null || series.length() == 0)
                    band("Seri progres belum tersedia; kondisi ini tidak dianggap sebagai realisasi nol.",
                            GRAY, "Kurva progres pekerjaan");
                else {
                    // Each series keeps its label and its 145-point chart together on one page,
                    // then moves down 154. Null entries are skipped without taking a number.
                    for (int i = 0; i < series.length(); i++) {
                        JSONObject item = series.optJSONObject(i);
                        if (item == null) continue;
                        String label = known(item.optString("label"), "Seri progres " + (i + 1));
                        ensure(Math.max(183, layout(label, CW, 8, BLUE, true).getHeight() + 161),
                                "Peta & progres pekerjaan");
                        paragraph(label, 8, BLUE, true, "Peta & progres pekerjaan");
                        float top = y;
                        RectF rect = new RectF(M, top, W - M, top + 145);
                        String unit = curve.optString("unit");
                        add(canvas -> drawCurve(canvas, item, rect, unit));
                        y += 154;
                    }
                    paragraph(known(curve.optString("note"), "Rencana dan aktual mengikuti data sumber yang tersimpan. Titik aktual yang tidak diketahui tetap kosong."), 7, GRAY, false, "Peta & progres pekerjaan");
                }
            }
        }

        /**
         * Prints one report section as a heading, an optional note and a table. In native mode an
         * empty section becomes a one-line grey paragraph. "daily-context" is reshaped into two
         * columns with fixed 28/72 widths. Sections with more than eight columns print each row as
         * its own key-value table.
         */
        void section(JSONObject section) {
            String title = known(section.optString("title"), "Rincian catatan");
            JSONArray columns = section.optJSONArray("columns");
            JSONArray rows = section.optJSONArray("rows");
            if (nativeProjection && (rows == null || rows.length() == 0)) {
                paragraph(title + ": belum tersedia dalam cakupan sumber.", 7.2f,
                        GRAY, false, page == null ? title : page.title);
                return;
            }
            float[] tableWidths = null;
            if (nativeProjection && section.optString("id").equals("daily-context")
                    && rows != null) {
                columns = new JSONArray().put("Bagian").put("Keterangan");
                JSONArray pairs = new JSONArray();
                for (int i = 0; i < rows.length(); i++) {
                    pairs.put(new JSONArray().put(cell(rows.optJSONArray(i), 0))
                            .put(cell(rows.optJSONArray(i), 1)));
                }
                rows = pairs;
                tableWidths = new float[]{0.28f, 0.72f};
            }
            boolean hasShiftSummary = section.optString("id").equals("shifts") &&
                    !section.optString("note").isBlank();
            // Space to reserve below the heading: 84 points when the table shape is unknown or too
            // wide, otherwise the table's start height from tableStartHeight(). A shift note adds
            // its own height plus 7. The total is capped at one page, so ensure() cannot demand
            // more than fits.
            float reserve = columns == null || rows == null || columns.length() == 0
                    || columns.length() > 8 ? 84 : tableStartHeight(columns, rows, tableWidths);
            if (hasShiftSummary) {
                reserve += layout(section.optString("note"), CW, 7, GRAY, false).getHeight() + 7;
            }
            ensure(Math.min(BOTTOM - TOP, layout(title, CW, 10.5f, NAVY, true).getHeight()
                    + 15 + reserve), title);
            minorHeading(title);
            if (hasShiftSummary) {
                paragraph(section.optString("note"), 7, GRAY, false, title);
            }
            if (nativeProjection && section.optString("id").equals("daily-context") && rows != null) {
                JSONArray pairs = new JSONArray();
                for (int i = 0; i < rows.length(); i++) {
                    JSONArray row = rows.optJSONArray(i);
                    pairs.put(new JSONArray().put(cell(row, 0)).put(cell(row, 1)));
                }
                table(new JSONArray().put("Bagian").put("Keterangan"), pairs,
                        title, new float[]{0.28f, 0.72f});
                String pairNote = section.optString("note");
                if (!pairNote.isBlank()) paragraph(pairNote, 7, GRAY, false, title);
                return;
            }
            if (rows == null || rows.length() == 0)
                band("Tidak ada catatan yang tersedia pada lingkup dan tanggal ini. Ketiadaan catatan tidak dianggap sebagai hasil nol.", GRAY, title);
            else {
                // Column count is the larger of the header count and the longest row, so extra
                // cells get generated "Kolom n" headers instead of being dropped.
                int count = columns == null ? 0 : columns.length();
                for (int i = 0; i < rows.length(); i++) {
                    JSONArray row = rows.optJSONArray(i);
                    if (row != null) count = Math.max(count, row.length());
                }
                if (count == 0) {
                    band("Struktur rincian belum tersedia. Periksa sumber sebelum menggunakan laporan.", RED, title);
                } else if (count > 8) {
                    // With more than eight columns, each row becomes a "Catatan n" heading plus a
                    // two-column table of header name and cell text, so wide sources stay readable
                    // on the page width.
                    for (int i = 0; i < rows.length(); i++) {
                        heading("Catatan " + (i + 1));
                        JSONArray row = rows.optJSONArray(i);
                        JSONArray pairs = new JSONArray();
                        for (int column = 0; column < count; column++) {
                            pairs.put(new JSONArray().put(column(columns, column))
                                    .put(cell(row, column)));
                        }
                        table(new JSONArray().put("Kolom sumber").put("Isi catatan"), pairs, title, new float[]{0.26f, 0.74f});
                    }
                } else table(columnsFor(columns, count), rows, title, null);
            }
            // Notes other than the shift summary print after the table, 2 points lower; the shift
            // note was already printed above it.
            String note = section.optString("note");
            if (!hasShiftSummary && !note.isBlank()) {
                y += 2;
                paragraph(note, 7, GRAY, false, title);
            }
        }

        /**
         * Paginating table renderer. Widths either come as fractions of CW or are computed from
         * weights; headers repeat on every continuation page, and a cell taller than a page is
         * split line by line across pages.
         */
        void table(JSONArray columns, JSONArray rows, String title, float[] requestedWidths) {
            int count = columns.length();
            float[] widths = new float[count];
            if (requestedWidths != null) {
                for (int i = 0; i < count; i++) widths[i] = requestedWidths[i] * CW;
            } else {
                float total = 0;
                for (int i = 0; i < count; i++) {
                    // Weight per column: header length clamped to 7..19, raised to at most 24 by 2
                    // × sqrt(cell length) over the first 12 rows. Final width = (0.38 / count +
                    // 0.62 × weight / total) × CW. Example: weights 10 and 20 give about 207.5 and
                    // 315.5 points, summing to 523.
                    float weight = Math.max(7, Math.min(19, column(columns, i).length()));
                    for (int sample = 0; sample < Math.min(12, rows.length()); sample++)
                        weight = Math.max(weight, Math.min(24,
                                (float) Math.sqrt(cell(rows.optJSONArray(sample), i).length()) * 2f));
                    widths[i] = weight;
                    total += weight;
                }
                for (int i = 0; i < count; i++)
                    widths[i] = (.38f / count + .62f * widths[i] / total) * CW;
            }
            // More columns mean smaller text: 7.1 points from 7 columns, 7.6 from 5, otherwise
            // 8.3.
            float size = count >= 7 ? 7.1f : count >= 5 ? 7.6f : 8.3f;
            float pad = 4.5f;
            List<StaticLayout> headers = new ArrayList<>();
            float headerHeight = 0;
            for (int i = 0; i < count; i++) {
                StaticLayout layout = layout(column(columns, i), widths[i] - 2 * pad, size, WHITE, true);
                headers.add(layout);
                headerHeight = Math.max(headerHeight, layout.getHeight() + 2 * pad);
            }
            float rowMinimum = 23f;
            // Very tall headers with computed widths switch to one key-value table per row. Those
            // inner tables pass fixed widths, so this branch never recurses twice.
            if (headerHeight > 110 && requestedWidths == null) {
                for (int i = 0; i < rows.length(); i++) {
                    heading("Catatan " + (i + 1));
                    JSONArray pairs = new JSONArray();
                    for (int c = 0; c < count; c++)
                        pairs.put(new JSONArray().put(column(columns, c))
                                .put(cell(rows.optJSONArray(i), c)));
                    table(new JSONArray().put("Kolom sumber").put("Isi catatan"), pairs, title, new float[]{0.28f, 0.72f});
                }
                return;
            }
            ensure(Math.min(BOTTOM - TOP, tableStartHeight(columns, rows, requestedWidths)), title);
            tableHeader(headers, widths, headerHeight, pad);
            // Rows no taller than a page less 40 points and the header are moved whole to the next
            // page; taller rows are split instead.
            float maximum = BOTTOM - TOP - 40 - headerHeight;
            for (int rowIndex = 0; rowIndex < rows.length(); rowIndex++) {
                JSONArray row = rows.optJSONArray(rowIndex);
                List<Cell> cells = new ArrayList<>();
                float rowHeight = rowMinimum;
                for (int c = 0; c < count; c++) {
                    Cell cell = new Cell(cell(row, c), widths[c] - 2 * pad, size, NAVY, false);
                    cells.add(cell);
                    rowHeight = Math.max(rowHeight, cell.remaining() + 2 * pad);
                }
                // For the second-to-last row, its height is measured together with the last row.
                // When both fit on a page, a break moves them together, so the final row is never
                // left alone on a new page.
                if (rowIndex > 0 && rowIndex == rows.length() - 2) {
                    float pair = rowMinimum;
                    for (int c = 0; c < count; c++)
                        pair = Math.max(pair, layout(cell(rows.optJSONArray(rowIndex + 1), c),
                                widths[c] - 2 * pad, size, NAVY, false).getHeight() + 2 * pad);
                    pair += rowHeight;
                    if (pair <= maximum) rowHeight = pair;
                }
                // The row fits on an empty page but not here, so it starts a new page with a
                // "(lanjutan)" heading and the repeated header.
                if (rowHeight <= maximum && y + rowHeight > BOTTOM) {
                    newPage(title); heading(title + " (lanjutan)");
                    tableHeader(headers, widths, headerHeight, pad);
                }
                boolean continued = false;
                // Each pass draws as many lines of every cell as fit in the space left. When lines
                // remain in any cell, a new page with the row number in the heading starts and the
                // loop continues.
                while (cells.stream().anyMatch(Cell::more)) {
                    if (BOTTOM - y < 32) {
                        newPage(title); heading(title + " (lanjutan)");
                        tableHeader(headers, widths, headerHeight, pad);
                    }
                    float available = BOTTOM - y - 2 * pad;
                    int[] starts = new int[count], ends = new int[count];
                    float fragment = 0;
                    boolean blocked = false;
                    for (int c = 0; c < count; c++) {
                        Cell cell = cells.get(c);
                        starts[c] = cell.next;
                        ends[c] = cell.more() ? cell.end(available) : cell.next;
                        // A cell with text left that cannot place even one line blocks the
                        // fragment, so the page breaks before anything of this row is drawn.
                        if (cell.more() && ends[c] == cell.next) { blocked = true; break; }
                        if (ends[c] > starts[c]) fragment = Math.max(fragment,
                                cell.layout.getLineBottom(ends[c] - 1) -
                                cell.layout.getLineTop(starts[c]));
                    }
                    if (blocked || fragment == 0) {
                        newPage(title); heading(title + " (lanjutan)");
                        tableHeader(headers, widths, headerHeight, pad);
                        continue;
                    }
                    float top = y, bodyHeight = Math.max(rowMinimum, fragment + 2 * pad);
                    int background = rowIndex % 2 == 0 ? PALE : WHITE;
                    float x = M;
                    for (int c = 0; c < count; c++) {
                        float width = widths[c];
                        float left = x; Cell cell = cells.get(c);
                        int start = starts[c], end = ends[c];
                        // Paint-time closures capture start and end copies because cell.next
                        // advances right after; the fragment height is the tallest cell's run plus
                        // padding, and never less than 23 points.
                        add(canvas -> {
                            fill(canvas, new RectF(left, top, left + width, top + bodyHeight), background, 0);
                            if (end > start) drawFragment(canvas, cell.layout, left + pad, top + pad, width - 2 * pad, bodyHeight - 2 * pad, start, end);
                            stroke(canvas, left, top + bodyHeight, left + width, top + bodyHeight, LINE, .55f);
                        });
                        x += width;
                        cell.next = ends[c];
                    }
                    // Fragments after the first of a split row get a blue bar at the left edge to
                    // mark them as a continuation.
                    if (continued) { float continuationTop = top, markerHeight = bodyHeight;
                        add(canvas -> stroke(canvas, M, continuationTop, M, continuationTop + markerHeight, BLUE, 2));
                    }
                    y += bodyHeight;
                    if (cells.stream().anyMatch(Cell::more)) {
                        newPage(title);
                        heading(title + " (lanjutan baris " + (rowIndex + 1) + ")");
                        tableHeader(headers, widths, headerHeight, pad);
                    }
                    continued = true;
                }
            }
            y += 8;
        }

        /**
         * Predicts how much of a table must fit below its heading. It uses the same width, font
         * and padding rules as table(), so the two must change together. Tables of up to three
         * rows whose header plus rows fit within the page less 50 points reserve all rows;
         * otherwise only the first row, capped at the page less header less 45. No columns gives
         * 40.
         */
        float tableStartHeight(JSONArray columns, JSONArray rows, float[] requestedWidths) {
            int count = columns.length();
            if (count == 0) return 40;
            float[] widths = new float[count];
            if (requestedWidths != null) {
                for (int i = 0; i < count; i++) widths[i] = requestedWidths[i] * CW;
            } else {
                float totalWeight = 0;
                for (int i = 0; i < count; i++) {
                    float weight = Math.max(7, Math.min(19, column(columns, i).length()));
                    for (int second = 0; second < Math.min(12, rows.length()); second++) {
                        weight = Math.max(weight, Math.min(24,
                                (float) Math.sqrt(
                                        cell(rows.optJSONArray(second), i).length()) * 2f));
                    }
                    widths[i] = weight;
                    totalWeight += weight;
                }
                for (int i = 0; i < count; i++) {
                    widths[i] = (.38f / count + .62f * widths[i] / totalWeight) * CW;
                }
            }
            float textSize = count >= 7 ? 7.1f : count >= 5 ? 7.6f : 8.3f;
            float padding = 4.5f;
            float maximumHeader = 0;
            for (int i = 0; i < count; i++) {
                maximumHeader = Math.max(maximumHeader, layout(column(columns, i),
                        widths[i] - 2 * padding, textSize, WHITE, true)
                        .getHeight() + 2 * padding);
            }
            float firstRows = 0, startRow = 0;
            for (int i = 0; i < Math.min(3, rows.length()); i++) {
                float rowHeight = 23;
                for (int c = 0; c < count; c++) {
                    rowHeight = Math.max(rowHeight, layout(
                            cell(rows.optJSONArray(i), c), widths[c] - 2 * padding,
                            textSize, NAVY, false).getHeight() + 2 * padding);
                }
                if (i == 0) startRow = rowHeight;
                firstRows += rowHeight;
            }
            float pageBudget = BOTTOM - TOP;
            return maximumHeader + (rows.length() <= 3 &&
                    maximumHeader + firstRows < pageBudget - 50
                    ? firstRows : Math.min(startRow, pageBudget - maximumHeader - 45));
        }

        /**
         * Draws one navy cell per header layout across the stored widths and advances y by the
         * shared header height.
         */
        void tableHeader(List<StaticLayout> headers, float[] widths, float height, float pad) {
            float top = y; float x = M;
            for (int i = 0; i < headers.size(); i++) {
                float width = widths[i];
                StaticLayout layout = headers.get(i);
                float left = x;
                add(canvas -> {
                    fill(canvas, new RectF(left, top, left + width, top + height), NAVY, 0);
                    drawText(canvas, layout, left + pad, top + pad);
                });
                x += width;
            }
            y += height;
        }

        /**
         * Photo chapter. Selfie or front-camera entries are excluded before numbering, so numbers
         * count printed photos only. Neighbouring photos whose captions are short enough are
         * paired in half-width cards; others get a full-width image with the caption below.
         */
        void photos() {
            newPage("Dokumentasi foto");
            band("Dokumentasi pekerjaan, petugas, tanggal dan lokasi mengikuti sumber. Foto dicetak utuh; cap waktu yang sudah melekat pada gambar tetap dipertahankan.", BLUE, "Dokumentasi foto");
            JSONArray sourcePhotos = report.optJSONArray("photos");
            List<Photo> photos = new ArrayList<>();
            for (int i = 0; sourcePhotos != null && i < sourcePhotos.length(); i++) {
                JSONObject item = sourcePhotos.optJSONObject(i);
                if (item != null && !selfie(item.optJSONObject("photo")))
                    photos.add(new Photo(context, item, report.optString("site")));
            }
            if (photos.isEmpty()) {
                band("Dokumentasi foto pekerjaan belum tersedia dalam cakupan data ini. Foto pribadi absensi dan profil tidak dicetak.", GRAY, "Dokumentasi foto");
                return;
            }
            for (int i = 0; i < photos.size(); ) {
                Photo photo = photos.get(i);
                boolean pairable = pairable(photo);
                // A pair forms only when both this photo and the next are pairable; a pairable
                // photo without a partner sits alone in a left half-width card.
                boolean pair = pairable && i + 1 < photos.size() && pairable(photos.get(i + 1));
                if (pairable) {
                    Photo left = photo, right = pair ? photos.get(i + 1) : null;
                    StaticLayout card1 = layout(caption(left, i + 1), 236.5f, 7.4f, NAVY, false);
                    StaticLayout card2 = right == null ? null
                            : layout(caption(right, i + 2), 236.5f, 7.4f, NAVY, false);
                    // Cards are (523 - 14) / 2 = 254.5 points wide with a 150-point image area.
                    // Height = 150 + 31 + the taller caption, so both cards in a row share one
                    // height.
                    float image = 150, cardHeight = image + 31 + Math.max(card1.getHeight(),
                            card2 == null ? 0 : card2.getHeight());
                    ensure(cardHeight + 8, "Dokumentasi foto");
                    photoCard(left, i + 1, M, y, (CW - 14) / 2f, cardHeight, image, card1);
                    if (right != null) {
                        photoCard(right, i + 2, M + (CW + 14) / 2f, y, (CW - 14) / 2f, cardHeight, image, card2);
                    }
                    y += cardHeight + 13;
                    i += pair ? 2 : 1;
                } else {
                    Photo one = photo;
                    int index = i + 1;
                    // Full-width image height follows the aspect ratio, clamped to 90..225.
                    // Example: 4000 × 3000 at 503 points wide gives 377.25, clamped to 225.
                    float maxHeight = 225, imageHeight = photoHeight(one, CW - 20, maxHeight);
                    ensure(imageHeight + 65, "Dokumentasi foto");
                    RectF imageRect = new RectF(M + 10, y + 10, W - M - 10, y + 10 + imageHeight);
                    rect(M, y, CW, imageHeight + 20, PALE);
                    add(canvas -> drawPhoto(canvas, context, one, report.optString("site"), imageRect));
                    y += imageHeight + 28;
                    paragraph(caption(one, index), 8, NAVY, false, "Dokumentasi foto");
                    y += 10;
                    i++;
                }
            }
        }

        /**
         * Uses number 999 so the three-digit prefix is measured at its widest. Captions at the
         * 236.5-point card text width (254.5 less 9 on each side) must be at most 113 points tall.
         */
        boolean pairable(Photo photo) {
            return layout(caption(photo, 999), 236.5f, 7.4f, NAVY, false).getHeight() <= 113;
        }

        /**
         * Image inset 9 points inside the card; the caption starts 17 points below the image
         * area's top offset plus its height.
         */
        void photoCard(Photo photo, int number, float x, float top, float width, float height, float image, StaticLayout caption) {
            rect(x, top, width, height, PALE);
            RectF rect = new RectF(x + 9, top + 9, x + width - 9, top + 9 + image);
            add(canvas -> drawPhoto(canvas, context, photo, report.optString("site"), rect));
            add(canvas -> drawText(canvas, caption, x + 9, top + image + 17));
        }

        /**
         * Paints the per-page frame directly at write time, not through Draw items: header rule,
         * logo or fallback text, site and date, a draft or simulation badge depending on
         * "simulation", the page title ellipsised to one line at 18 points, and a footer with page
         * numbers right-aligned by measured width.
         */
        void frame(Canvas canvas, Bitmap logo, int pageIndex, int total) {
            stroke(canvas, M, 25, W - M, 25, BLUE, 3);
            if (logo != null) fit(canvas, logo, new RectF(M, 40, 109, 81));
            else simpleText(canvas, "SENTOSA JAYA", M, 55, 10, BLUE, true);
            simpleText(canvas, "LAPORAN HARIAN", 123, 45, 9, BLUE, true);
            drawText(canvas, layout(fitLabel(report.optString("site"), 292, 8, false)
                    + "\n" + niceDate(report.optString("date")), 292, 8, GRAY, false), 123, 53);
            fill(canvas, new RectF(W - M - 105, 38, W - M, 53), Color.rgb(255, 239, 241), 4);
            simpleText(canvas, report.optBoolean("simulation") ? "CONTOH - SIMULASI"
                    : "DRAF - BELUM DISETUJUI", W - M - 99, 48, 6, RED, true);
            drawText(canvas, layout(fitLabel(pages.get(pageIndex).title, CW, 18, true),
                    CW, 18, NAVY, true), M, 84);
            stroke(canvas, M, 800, W - M, 800, LINE, .7f);
            simpleText(canvas, (report.optBoolean("simulation")
                    ? "SIMULASI" : "DRAF") + " | Lingkup, sumber & pemeriksaan: bab 6",
                    M, 814, 6.5f, GRAY, true);
            String page = (pageIndex + 1) + " / " + total;
            simpleText(canvas, page, W - M - textWidth(page, 7, false),
                    814, 7, GRAY, false);
            simpleText(canvas, "Tanggal sumber " + report.optString("date")
                    + " | Sentosa Jaya", M, 826, 6.2f, GRAY, false);
        }
    }

    /**
     * Wraps one cell's layout with a cursor, "next", the first line not yet drawn. remaining()
     * gives the height of the undrawn lines, and end() returns the first line that would not fit
     * in "available" points, using the same 0.01 tolerance as paragraph().
     */
    private static final class Cell {
        final StaticLayout layout; int next;
        Cell(String text, float width, float size, int color, boolean bold) {
            layout = NativeDailyReportPdf.layout(text, width, size, color, bold);
        }
        boolean more() { return next < layout.getLineCount(); }
        float remaining() {
            return more() ? layout.getLineBottom(layout.getLineCount() - 1) -
                    layout.getLineTop(next) : 0;
        }
        int end(float available) {
            int end = next;
            while (end < layout.getLineCount() && layout.getLineBottom(end) -
                    layout.getLineTop(next) <= available + .01f) end++;
            return end;
        }
    }

    /**
     * Reads photo dimensions without decoding pixels. Inline data is preferred over a local
     * evidence file. Any validation or decode failure marks the photo unavailable and uses a 3 × 2
     * placeholder ratio, so photoHeight still gets a finite aspect.
     */
    private static final class Photo {
        final JSONObject entry, metadata;
        final int width, height; final boolean available;
        Photo(Context context, JSONObject entry, String site) {
            this.entry = entry; metadata = entry.optJSONObject("photo");
            int w = 0, h = 0; boolean ready = false;
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                byte[] inline = inline(metadata, site);
                if (inline != null) BitmapFactory.decodeByteArray(
                        inline, 0, inline.length, bounds);
                else if (local(context, metadata, site))
                    BitmapFactory.decodeFile(NativeEvidence.file(context, metadata)
                            .getAbsolutePath(), bounds);
                ready = bounds.outWidth > 0 && bounds.outHeight > 0;
                w = ready ? bounds.outWidth : 3; h = ready ? bounds.outHeight : 2;
            } catch (Exception ignored) { ready = false; w = 3; h = 2; }
            width = w; height = h; available = ready;
        }
    }

    /**
     * Builds a multi-line caption: number and job, person, date, location, capture time, record
     * id, optional origin, and a warning when the image could not be verified. The time comes from
     * "timemark.capturedAt" when a timemark exists, otherwise from "takenAt", and library imports
     * are flagged as not fresh camera time.
     */
    private static String caption(Photo photo, int number) {
        JSONObject entry = photo.entry;
        JSONObject metadata = photo.metadata;
        StringBuilder text = new StringBuilder(String.format(Locale.ROOT, "%02d  %s", number,
                known(entry.optString("job"), "Pekerjaan belum dicatat")));
        text.append("\nPetugas: ").append(known(entry.optString("person"), "belum tercatat"));
        text.append("\nTanggal sumber: ").append(known(entry.optString("date"), "belum tercatat"));
        text.append("\nLokasi: ").append(known(entry.optString("location"), "belum tercatat"));
        if (metadata != null) {
            JSONObject timemark = metadata.optJSONObject("timemark");
            String taken = timemark == null ? metadata.optString("takenAt")
                    : timemark.optString("capturedAt");
            text.append("\nWaktu foto: ").append(taken.isBlank() ? "belum terverifikasi" : time(taken));
            if (metadata.optString("acquisition").equals("library")) {
                text.append(" (impor; bukan waktu kamera baru)");
            }
        }
        text.append("\nAcuan: ").append(known(entry.optString("recordId"), "identitas belum tersedia"));
        if (!entry.optString("origin").isBlank()) {
            text.append("\nSumber: ").append(entry.optString("origin"));
        }
        if (!photo.available) {
            text.append("\nPERLU DIPERIKSA: foto sumber tidak tersedia atau belum lolos pemeriksaan berkas.");
        }
        return text.toString();
    }

    /**
     * Height from the stored aspect ratio, clamped between 90 and maximum. Unavailable photos use
     * 3 × 2, so a 503-point width gives 335.33, clamped to 225.
     */
    private static float photoHeight(Photo photo, float width, float maximum) {
        return Math.max(90, Math.min(maximum, width * photo.height / photo.width));
    }

    /**
     * A photo is personal when its role is "selfie" or the front camera took it; these are
     * excluded from printing and loading.
     */
    private static boolean selfie(JSONObject photo) {
        return photo != null && (photo.optString("captureRole").equals("selfie") ||
                photo.optString("cameraFacing").equals("front"));
    }

    /**
     * A local file is used only when the photo's own "site" equals the report site exactly. Since
     * write() rejects a blank site, a photo without a site field never qualifies.
     */
    private static boolean local(Context context, JSONObject photo, String site) {
        return photo != null && !selfie(photo) &&
                photo.optString("site").equals(site) &&
                NativeEvidence.valid(context, photo);
    }

    /**
     * Returns validated JPEG bytes from "dataUrl", or from "url" when that is absent, or null when
     * there is no photo, it is a selfie, or the value is blank. Every check that fails throws
     * IOException: Base64 round-trip equality, 4..512000 bytes, JPEG start and end markers, site,
     * byte counts, SHA-256, id shape, presence of recorded dimensions, timemark site and zone, and
     * the decoded size and type.
     */
    private static byte[] inline(JSONObject photo, String site) throws Exception {
        if (photo == null || selfie(photo)) return null;
        String value = photo.optString("dataUrl", photo.optString("url"));
        if (value.isBlank()) return null;
        if (!NativePhotoContract.boundedJpeg(value)) {
            throw new IOException("Foto sumber melampaui batas JPEG.");
        }
        // Drops the fixed JPEG data-URL prefix by its literal length, leaving only the Base64
        // payload.
        String encoded = value.substring("data:image/jpeg;base64,".length());
        byte[] data = Base64.getDecoder().decode(encoded);
        // Re-encoding must give the same text, so only canonical Base64 passes. The bytes must
        // begin with FF D8 and end with FF D9, the JPEG start and end markers.
        if (data.length < 4 || data.length > 512000 ||
                !Base64.getEncoder().encodeToString(data).equals(encoded) ||
                (data[0] & 255) != 0xff || (data[1] & 255) != 0xd8 ||
                (data[data.length - 2] & 255) != 0xff ||
                (data[data.length - 1] & 255) != 0xd9) {
            throw new IOException("Byte foto sumber belum sah.");
        }
        if (photo.has("site") && !photo.optString("site").equals(site)) {
            throw new IOException("Site foto berbeda.");
        }
        if (photo.has("bytes") && photo.optLong("bytes") != data.length ||
                photo.has("storedBytes") && photo.optLong("storedBytes") != data.length) {
            throw new IOException("Ukuran foto sumber berbeda.");
        }
        // The recorded hash may carry a "sha256:" prefix but must then be exactly 64 lowercase hex
        // digits matching hash(data).
        String recorded = photo.optString("sha256").replaceFirst("^sha256:", "");
        if (!recorded.matches("[a-f0-9]{64}") ||
                !hash(data).equals(recorded) ||
                !photo.optString("id").matches("[a-f0-9-]{36}") ||
                !photo.has("width") || !photo.has("height")) {
            throw new IOException("Identitas atau hash foto sumber berbeda.");
        }
        JSONObject time = photo.optJSONObject("timemark");
        if (time != null) {
            if (!time.optString("site").equals(site) ||
                    !time.optString("timeZone").equals("Asia/Makassar")) {
                throw new IOException("Cap waktu foto berbeda dari site.");
            }
            Instant.parse(time.getString("capturedAt"));
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        // Limits decoded size to 20,000,000 pixels, computed in long to avoid int overflow, and
        // requires the decoder to report JPEG with dimensions equal to any recorded width and
        // height.
        if (bounds.outWidth < 1 || bounds.outHeight < 1 ||
                (long) bounds.outWidth * bounds.outHeight > 20000000L ||
                !"image/jpeg".equals(bounds.outMimeType) ||
                photo.has("width") && photo.optInt("width") != bounds.outWidth ||
                photo.has("height") && photo.optInt("height") != bounds.outHeight) {
            throw new IOException("Dimensi foto sumber belum sah.");
        }
        return data;
    }

    /**
     * Lowercase hex SHA-256, always 64 characters, the same form that inline() compares against.
     */
    private static String hash(byte[] data) throws Exception {
        StringBuilder text = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(data)) {
            text.append(String.format(Locale.ROOT, "%02x", value & 255));
        }
        return text.toString();
    }

    /**
     * Decodes and draws one photo at paint time, validating inline bytes again. Any failure,
     * including a null decode, draws a white box with a red notice instead of an image. The bitmap
     * is recycled right after drawing.
     */
    private static void drawPhoto(Canvas canvas, Context context, Photo photo,
                                  String site, RectF rect) {
        Bitmap bitmap = null;
        try {
            byte[] inline = inline(photo.metadata, site);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inSampleSize = 1;
            // The sample size doubles until the longer side divided by twice the sample is at most
            // 1800. Example: 6000 px stops at sample 2 (6000 / 4 = 1500), decoding at 3000 px.
            while (Math.max(photo.width, photo.height) / (options.inSampleSize * 2)
                    > 1800) {
                options.inSampleSize *= 2;
            }
            bitmap = inline != null
                    ? BitmapFactory.decodeByteArray(inline, 0, inline.length, options)
                    : local(context, photo.metadata, site)
                    ? BitmapFactory.decodeFile(
                            NativeEvidence.file(context, photo.metadata).getAbsolutePath(),
                            options) : null;
            if (bitmap == null) throw new IOException("Foto tidak tersedia.");
            fit(canvas, bitmap, rect);
        } catch (Exception error) {
            fill(canvas, rect, WHITE, 3);
            StaticLayout message = layout("FOTO SUMBER BELUM TERSEDIA\nPeriksa berkas dan catatan asal.\nTidak diganti gambar contoh.",
                    rect.width() - 24, 9, RED, true);
            drawText(canvas, message, rect.left + 12, rect.top + Math.max(12,
                    (rect.height() - message.getHeight()) / 2));
        } finally {
            if (bitmap != null) bitmap.recycle();
        }
    }

    /**
     * One dated chart point. "day" is an epoch day, and NaN in planned or actual means unknown,
     * which breaks that series' line.
     */
    private static final class Point {
        long day; double planned, actual;
        Point(long day, double planned, double actual) {
            this.day = day; this.planned = planned; this.actual = actual;
        }
    }

    /**
     * Draws a legacy location map: an optional background from a hash-checked source file or
     * preview, then lines and points from the map JSON. Any background failure is swallowed and
     * only sets sourceLoadFailed. "registered" depends on a background being drawn and the map
     * having a "source" object; fit() then narrows the plot to the image rectangle so overlays
     * align with it.
     */
    private static void drawMap(Canvas canvas, Context context, JSONObject map,
                                RectF rect) {
        fill(canvas, rect, PALE, 5);
        // Rects at least 420 points wide get a 150-point side panel; the legacy map rect is 523
        // wide, so it always shows.
        boolean details = rect.width() >= 420;
        float panel = details ? 150 : 0;
        RectF plot = new RectF(rect.left + 40, rect.top + 14,
                rect.right - 16 - panel, rect.bottom - 35);
        if (details) drawMapDetails(canvas, map, new RectF(rect.right - panel - 4,
                rect.top + 10, rect.right - 9, rect.bottom - 24));
        boolean source = map.optJSONObject("source") != null;
        boolean background = false, sourceLoadFailed = false;
        try {
            Bitmap image = null;
            if (source && !map.optString("file").isBlank()) {
                File file = NativeMaps.file(context, map);
                JSONObject sourceRecord = map.optJSONObject("source");
                // The stored source id must equal "sha256:" plus the current file hash; a changed
                // file throws and the map falls back to the coordinate sketch.
                if (!sourceRecord.optString("id").equals("sha256:" +
                        NativeGeoPdf.sha(file))) {
                    throw new IOException("Peta sumber berubah.");
                }
                image = NativeMaps.render(file, sourceRecord, 1500);
                try { plot = fit(canvas, image, plot); }
                finally { image.recycle(); }
                background = true;
            } else if (map.optJSONObject("preview") != null) {
                JSONObject preview = map.getJSONObject("preview");
                byte[] data = NativeCompanySiteMap.jpeg(preview);
                if (!preview.optString("sha256").replaceFirst("^sha256:", "").equals(hash(data))) {
                    throw new IOException("Peta pratinjau berbeda.");
                }
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                // Preview JPEGs must hash to their recorded value and be between 1 and 1024 pixels
                // on each side before a full decode.
                if (bounds.outWidth < 1 || bounds.outHeight < 1 ||
                        bounds.outWidth > 1024 || bounds.outHeight > 1024) {
                    throw new IOException("Ukuran pratinjau peta belum sah.");
                }
                image = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (image == null) throw new IOException("Pratinjau peta tidak tersedia.");
                try { plot = fit(canvas, image, plot); }
                finally { image.recycle(); }
                background = true;
            }
        } catch (Exception ignored) { sourceLoadFailed = true; }

        JSONArray lines = map.optJSONArray("lines");
        JSONArray points = map.optJSONArray("points");
        // Bounds as {minX, minY, maxX, maxY}.
        double[] bounds = {Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY,
                Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY};
        for (int i = 0; lines != null && i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            JSONArray items = line == null ? null : line.optJSONArray("points");
            for (int j = 0; items != null && j < items.length(); j++) {
                expand(bounds, items.optJSONArray(j));
            }
        }
        for (int i = 0; points != null && i < points.length(); i++) {
            JSONObject point = points.optJSONObject(i);
            if (point != null) expand(bounds,
                    point.optDouble("x", Double.NaN),
                    point.optDouble("y", Double.NaN));
        }
        // Bounds stay infinite until expand() accepts a finite pair, so a finite minimum X means
        // at least one usable coordinate.
        boolean hasGeometry = Double.isFinite(bounds[0]);
        boolean registered = background && source;
        if (!hasGeometry && !background) {
            StaticLayout missing = layout("Geometri atau peta sumber belum tersedia.\nTidak dibuat lokasi perkiraan.",
                    plot.width() - 20, 10, GRAY, false);
            drawText(canvas, missing, plot.left + 10, plot.top + 35);
            return;
        }
        // A background without registration is never overlaid with geometry; only an explanatory
        // note is drawn.
        if (background && !registered && hasGeometry) {
            StaticLayout note = layout("Pratinjau peta sumber; geometri tidak ditumpangkan tanpa registrasi.",
                    rect.width() - 20, 7, GRAY, false);
            drawText(canvas, note, rect.left + 10, rect.bottom - 16);
            return;
        }
        // Without registration, the bounds become a view with equal X and Y scale and an 8%
        // margin. Example: a 317 × 161 plot and data X 0..100, Y 0..50 gives scale min(3.17, 3.22)
        // = 3.17, so X runs -4..104 and Y about -2.43..52.43. Spans below 0.01 are raised to 0.01
        // so a single point gets no zero divisor.
        if (!registered && hasGeometry) {
            double spanX = Math.max(.01, bounds[2] - bounds[0]), spanY = Math.max(.01, bounds[3] - bounds[1]);
            double scale = Math.min(plot.width() / spanX, plot.height() / spanY);
            double centerX = (bounds[0] + bounds[2]) / 2, centerY = (bounds[1] + bounds[3]) / 2;
            bounds[0] = centerX - plot.width() / (2 * scale) * 1.08;
            bounds[2] = centerX + plot.width() / (2 * scale) * 1.08;
            bounds[1] = centerY - plot.height() / (2 * scale) * 1.08;
            bounds[3] = centerY + plot.height() / (2 * scale) * 1.08;
            for (int i = 0; i <= 4; i++) {
                float x = plot.left + plot.width() * i / 4;
                float y = plot.top + plot.height() * i / 4;
                stroke(canvas, x, plot.top, x, plot.bottom, LINE, .5f);
                stroke(canvas, plot.left, y, plot.right, y, LINE, .5f);
            }
            simpleText(canvas, "X " + number(bounds[0]) + " - " + number(bounds[2]),
                    plot.left, rect.bottom - 20, 6.5f, GRAY, false);
            simpleText(canvas, "Y " + number(bounds[1]) + " - " + number(bounds[3]),
                    rect.left + 5, rect.top + 9, 6.5f, GRAY, false);
        }
        // Overlays are clipped to the plot and the canvas is restored in finally, so labels near
        // edges cannot paint outside the map.
        canvas.save();
        canvas.clipRect(plot);
        try {
            for (int i = 0; lines != null && i < lines.length(); i++) {
                JSONObject line = lines.optJSONObject(i);
                JSONArray items = line == null ? null : line.optJSONArray("points");
                if (items == null) continue;
                Path path = new Path(); boolean draw = false;
                float[] firstPoint = null;
                for (int j = 0; j < items.length(); j++) {
                    JSONArray pair = items.optJSONArray(j);
                    float[] point = screen(map, registered,
                            bounds, plot,
                            pair == null ? Double.NaN : pair.optDouble(0, Double.NaN),
                            pair == null ? Double.NaN : pair.optDouble(1, Double.NaN));
                    // An unplaceable point breaks the path, and the next valid point starts a new
                    // segment, so gaps in the data are not bridged.
                    if (point == null) { draw = false; continue; }
                    if (!draw) { path.moveTo(point[0], point[1]);
                        if (firstPoint == null) firstPoint = point; draw = true; }
                    else path.lineTo(point[0], point[1]);
                }
                Paint linePaint = paint(COLORS[i % COLORS.length], 2.2f);
                linePaint.setStyle(Paint.Style.STROKE);
                canvas.drawPath(path, linePaint);
                // The line number is drawn on a small white tag at the line's first plotted point,
                // in the line's colour.
                if (firstPoint != null) {
                    fill(canvas, new RectF(firstPoint[0] - 3, firstPoint[1] - 10,
                            firstPoint[0] + 17, firstPoint[1] + 3), WHITE, 2);
                    simpleText(canvas, Integer.toString(i + 1), firstPoint[0],
                            firstPoint[1], 7, COLORS[i % COLORS.length], true);
                }
            }
            for (int i = 0; points != null && i < points.length(); i++) {
                JSONObject item = points.optJSONObject(i);
                if (item == null) continue;
                float[] point = screen(map, registered,
                        bounds, plot,
                        item.optDouble("x", Double.NaN),
                        item.optDouble("y", Double.NaN));
                if (point != null) {
                    canvas.drawCircle(point[0], point[1], 3.4f, paint(RED, 1));
                    simpleText(canvas, "T" + (i + 1), point[0] + 4, point[1] - 4,
                            7, RED, true);
                }
            }
        } finally { canvas.restore(); }
        simpleText(canvas, background ? "Peta sumber tersimpan" : sourceLoadFailed
                        ? "Peta sumber belum dapat dibaca | skema koordinat sumber"
                        : "Skema koordinat sumber | tanpa peta dasar",
                rect.left + 10, rect.bottom - 7, 6.7f,
                sourceLoadFailed ? RED : BLUE, true);
    }

    /**
     * Reads an [x, y] array; missing entries become NaN, which the overload ignores.
     */
    private static void expand(double[] bounds, JSONArray pair) {
        if (pair != null) {
            expand(bounds, pair.optDouble(0, Double.NaN), pair.optDouble(1, Double.NaN));
        }
    }

    /**
     * Widens {minX, minY, maxX, maxY} only with finite pairs, so NaN or infinite coordinates never
     * distort the view.
     */
    private static void expand(double[] bounds, double x, double y) {
        if (Double.isFinite(x) && Double.isFinite(y)) {
            bounds[0] = Math.min(bounds[0], x);
            bounds[1] = Math.min(bounds[1], y);
            bounds[2] = Math.max(bounds[2], x);
            bounds[3] = Math.max(bounds[3], y);
        }
    }

    /**
     * Side legend listing at most three lines, each coloured like its line on the map, with the
     * CRS and names ellipsised to the panel width.
     */
    private static void drawMapDetails(Canvas canvas, JSONObject map, RectF rect) {
        fill(canvas, rect, LIGHT, 6);
        simpleText(canvas, "DETAIL RENCANA", rect.left + 10, rect.top + 17,
                7.5f, BLUE, true);
        float y = rect.top + 31;
        String crs = map.optString("crs");
        if (!crs.isBlank()) {
            simpleText(canvas, fitLabel(crs, rect.width() - 20, 6.3f, false),
                    rect.left + 10, y, 6.3f, GRAY, false);
            y += 20;
        }
        JSONArray lines = map.optJSONArray("lines");
        int count = lines == null ? 0 : lines.length();
        if (count == 0) {
            StaticLayout missing = layout("Rincian jalur belum tersedia pada sumber peta ini.",
                    rect.width() - 20, 7.3f, GRAY, false);
            drawText(canvas, missing, rect.left + 10, y);
        }
        for (int i = 0; i < Math.min(3, count); i++) {
            JSONObject line = lines.optJSONObject(i);
            if (line == null) continue;
            int color = COLORS[i % COLORS.length];
            canvas.drawCircle(rect.left + 13, y - 3, 3, paint(color, 1));
            simpleText(canvas, "Jalur " + (i + 1), rect.left + 22, y, 7, color, true);
            simpleText(canvas, fitLabel(
                    known(line.optString("label"), "Nama belum tersedia"),
                    rect.width() - 20, 6.7f, false), rect.left + 10, y + 13,
                    6.7f, GRAY, false);
            y += 33;
        }
        StaticLayout note = layout("Label lengkap mengikuti legenda dan catatan sumber.",
                rect.width() - 20, 6.2f, GRAY, false);
        drawText(canvas, note, rect.left + 10, rect.bottom - 24);
    }

    /**
     * Converts a data coordinate to canvas points, or null for non-finite input or any failure.
     * Registered maps go through the source's affine registration and the result is scaled as
     * fractions of the plot; otherwise the conversion is linear within bounds, with Y flipped so
     * larger values sit higher.
     */
    private static float[] screen(JSONObject map, boolean registered, double[] bounds,
                                  RectF rect, double xValue, double yValue) {
        if (!Double.isFinite(xValue) || !Double.isFinite(yValue)) return null;
        try {
            if (registered) {
                JSONObject source = map.getJSONObject("source");
                JSONArray affine = source.getJSONObject("registration")
                        .getJSONArray("projectedToPdf");
                double[] pdfPoint = NativeGeoPdf.display(source,
                        NativeGeoPdf.transform(NativeGeoPdf.values(affine),
                                new double[]{xValue, yValue}));
                return new float[]{rect.left + (float) pdfPoint[0] * rect.width(),
                        rect.top + (float) pdfPoint[1] * rect.height()};
            }
            return new float[]{rect.left + (float) ((xValue - bounds[0]) /
                    (bounds[2] - bounds[0])) * rect.width(),
                    rect.bottom - (float) ((yValue - bounds[1]) /
                    (bounds[3] - bounds[1])) * rect.height()};
        } catch (Exception ignored) { return null; }
    }

    /**
     * Formats a numeric field in metres. Because numeric() accepts only JSON numbers, a string
     * such as "120" shows the placeholder.
     */
    private static String distance(JSONObject source, String field) {
        double value = numeric(source, field);
        return Double.isFinite(value) ? number(value) + " m" : "Belum tercatat";
    }

    /**
     * Like distance() but with a caller-given suffix and "-" for a missing value, matching the
     * ledger footnote.
     */
    private static String progressCell(JSONObject source, String field, String unit) {
        double value = numeric(source, field);
        return Double.isFinite(value) ? number(value) + unit : "-";
    }

    /**
     * Progress S-curve in percent of "lengthM". Example: lengthM 2000 with plannedM 500 plots 25%.
     * Actuals count only on rows with "hasEvidence". The axis top is at least 100 and rises to the
     * largest value. Any unparsable date replaces the whole chart with a warning, and lengthM must
     * be a positive number or nothing plots.
     */
    private static void drawProgressCurve(Canvas canvas, JSONObject map, RectF rect) {
        fill(canvas, rect, PALE, 5);
        JSONArray ledger = map.optJSONArray("ledger");
        List<Point> points = new ArrayList<>();
        boolean invalidDate = false, hasSchedule = false;
        double top = 100, lengthM = numeric(map, "lengthM");
        if (lengthM > 0 && ledger != null) for (int i = 0; i < ledger.length(); i++) {
            JSONObject row = ledger.optJSONObject(i);
            if (row == null) continue;
            try {
                double plannedM = numeric(row, "plannedM");
                double actualM = row.optBoolean("hasEvidence") ? numeric(row, "actualM")
                        : Double.NaN;
                double planned = Double.isFinite(plannedM) ? 100.0 * plannedM / lengthM
                        : Double.NaN;
                double actual = Double.isFinite(actualM) ? 100.0 * actualM / lengthM
                        : Double.NaN;
                if (Double.isFinite(planned)) {
                    top = Math.max(top, planned); hasSchedule = true;
                }
                if (Double.isFinite(actual)) { top = Math.max(top, actual); hasSchedule = true; }
                points.add(new Point(LocalDate.parse(row.getString("date")).toEpochDay(),
                        planned, actual));
            } catch (Exception ignored) { invalidDate = true; }
        }
        // Points are sorted by day, so ledger order in the source does not affect the lines.
        points.sort(Comparator.comparingLong(item -> item.day));
        if (!hasSchedule || points.isEmpty() || invalidDate) {
            StaticLayout warning = layout(invalidDate
                            ? "Tanggal progres belum sah. Periksa catatan sumber."
                            : "Kurva bertanggal belum tersedia. Aktual yang belum diketahui tidak dianggap nol.",
                    rect.width() - 28, 9, GRAY, false);
            drawText(canvas, warning, rect.left + 14, rect.top + 33);
            return;
        }

        RectF plot = new RectF(rect.left + 34, rect.top + 26,
                rect.right - 48, rect.bottom - 47);
        long first = points.get(0).day, last = points.get(points.size() - 1).day;
        // Spans under one day are raised to one, so a single date maps to the plot's left edge
        // instead of dividing by zero.
        long days = Math.max(1, last - first);
        simpleText(canvas, "Progres (%)", rect.left + 10, rect.top + 15,
                7.5f, GRAY, true);
        for (int i = 0; i <= 4; i++) {
            float y = plot.bottom - plot.height() * i / 4;
            stroke(canvas, plot.left, y, plot.right, y, LINE, .6f);
            String label = number(top * i / 4.0);
            simpleText(canvas, label, plot.left - 7 - textWidth(label, 7.5f, false),
                    y + 3, 7.5f, GRAY, false);
        }
        stroke(canvas, plot.left, plot.bottom, plot.right, plot.bottom, GRAY, .7f);
        drawSeries(canvas, points, true, plot, first, days, 0, top);
        drawSeries(canvas, points, false, plot, first, days, 0, top);
        drawProgressEndLabels(canvas, points, plot, rect, first, days, top);
        String firstLabel = LocalDate.ofEpochDay(first).format(
                DateTimeFormatter.ofPattern("dd MMM", Locale.forLanguageTag("id-ID")));
        String lastLabel = LocalDate.ofEpochDay(last).format(
                DateTimeFormatter.ofPattern("dd MMM", Locale.forLanguageTag("id-ID")));
        simpleText(canvas, firstLabel, plot.left, plot.bottom + 15, 7.5f, GRAY, false);
        if (last != first) {
            simpleText(canvas, lastLabel, plot.right - textWidth(lastLabel, 7.5f, false),
                    plot.bottom + 15, 7.5f, GRAY, false);
            // A middle date label appears only for spans of four days or more; shorter spans would
            // crowd the axis.
            if (days >= 4) {
                String middle = LocalDate.ofEpochDay(first + days / 2)
                        .format(DateTimeFormatter.ofPattern("dd MMM",
                                Locale.forLanguageTag("id-ID")));
                simpleText(canvas, middle, plot.centerX() - textWidth(middle, 7.5f, false) / 2,
                        plot.bottom + 15, 7.5f, GRAY, false);
            }
        }

        Paint plan = paint(BLUE, 1.4f);
        plan.setPathEffect(new DashPathEffect(new float[]{4, 3}, 0));
        canvas.drawLine(rect.left + 12, rect.bottom - 14, rect.left + 31,
                rect.bottom - 14, plan);
        simpleText(canvas, "Rencana", rect.left + 37, rect.bottom - 11, 7.5f,
                BLUE, false);
        stroke(canvas, rect.left + 123, rect.bottom - 14, rect.left + 142,
                rect.bottom - 14, TEAL, 1.8f);
        simpleText(canvas, "Realisasi tercatat", rect.left + 148, rect.bottom - 11,
                7.5f, TEAL, false);
    }

    /**
     * Labels the last finite planned and the last finite actual value in day order. Boxes are
     * clamped inside the panel, planned placed above its point and actual below. When the actual
     * box would overlap the planned one, it moves just below it, or above it if there is no room.
     */
    private static void drawProgressEndLabels(Canvas canvas, List<Point> points,
                                              RectF plot, RectF panel, long first,
                                              long days, double top) {
        RectF previous = null;
        Point planned = null, actual = null;
        for (Point point : points) {
            if (Double.isFinite(point.planned)) planned = point;
            if (Double.isFinite(point.actual)) actual = point;
        }
        for (int series = 0; series < 2; series++) {
            Point point = series == 0 ? planned : actual;
            if (point == null) continue;
            double value = series == 0 ? point.planned : point.actual;
            String label = number(value) + "%";
            float x = plot.left + (float) ((point.day - first) / (double) days) * plot.width();
            float y = plot.bottom - (float) (value / top) * plot.height();
            float width = textWidth(label, 8, true) + 10, height = 15;
            float left = Math.max(panel.left + 7, Math.min(x + 6, panel.right - width - 5));
            float desiredTop = series == 0 ? y - 19 : y + 6;
            float labelTop = Math.max(panel.top + 4, Math.min(desiredTop, plot.bottom - 15));
            RectF labelBox = new RectF(left, labelTop, left + width,
                    labelTop + height);
            if (previous != null && RectF.intersects(previous, labelBox)) {
                float below = previous.bottom + 4;
                if (below + height <= plot.bottom) labelBox.offsetTo(left, below);
                else labelBox.offsetTo(left, Math.max(panel.top + 4,
                        previous.top - 19));
            }
            int color = series == 0 ? BLUE : TEAL;
            stroke(canvas, x, y, labelBox.left, labelBox.centerY(), color, .7f);
            fill(canvas, labelBox, color, 3);
            simpleText(canvas, label, labelBox.left + 5, labelBox.top + 10.7f, 8, WHITE, true);
            previous = labelBox;
        }
    }

    /**
     * Daily ledger table: only entries with a valid date not after the map's "day" are kept,
     * sorted by date text, and only the last seven are shown. The current day is highlighted and
     * bold, and values without evidence show "-". Column fractions 0.24 + 0.23 + 0.34 + 0.19 add
     * up to the full width.
     */
    private static void drawProgressLedger(Canvas canvas, JSONObject map, RectF rect) {
        fill(canvas, rect, PALE, 5);
        JSONArray source = map.optJSONArray("ledger");
        List<JSONObject> entries = new ArrayList<>();
        String today = map.optString("day");
        for (int i = 0; source != null && i < source.length(); i++) {
            JSONObject entry = source.optJSONObject(i);
            if (entry != null && NativeRules.validDate(entry.optString("date")) &&
                    (today.isBlank() || entry.optString("date").compareTo(today) <= 0)) entries.add(entry);
        }
        entries.sort(Comparator.comparing(item -> item.optString("date")));
        if (entries.isEmpty()) {
            StaticLayout missing = layout("Catatan progres harian belum tersedia.",
                    rect.width() - 22, 9, GRAY, false);
            drawText(canvas, missing, rect.left + 11, rect.top + 30);
            return;
        }
        float left = rect.left;
        float[] widths = {rect.width() * .24f, rect.width() * .23f,
                rect.width() * .34f, rect.width() * .19f};
        String[] headers = {"Tanggal", "Hari ini\n(m)", "Kumulatif\n(m)", "%"};
        fill(canvas, new RectF(rect.left, rect.top, rect.right, rect.top + 25), NAVY, 3);
        for (int i = 0; i < headers.length; i++) {
            StaticLayout caption = layout(headers[i], widths[i] - 8, 7.5f, WHITE, true);
            drawText(canvas, caption, left + 4, rect.top + 4.5f);
            left += widths[i];
        }
        // "shown" is the first index to draw. Example: 10 entries start at index 3 and draw the
        // last seven; the footnote then points to the attachment for the rest.
        int count = entries.size(), shown = Math.max(0, count - 7);
        float y = rect.top + 25;
        for (int i = shown; i < count; i++) {
            JSONObject entry = entries.get(i);
            boolean current = entry.optString("date").equals(today);
            boolean evidence = entry.optBoolean("hasEvidence");
            fill(canvas, new RectF(rect.left, y, rect.right, y + 23),
                    current ? 0xFFD7F3ED : (i - shown) % 2 == 0 ? Color.WHITE : PALE, 0);
            String date;
            try { date = LocalDate.parse(entry.optString("date")).format(
                    DateTimeFormatter.ofPattern("dd MMM", Locale.forLanguageTag("id-ID"))); }
            catch (Exception ignored) { date = entry.optString("date"); }
            String[] values = {date,
                    evidence ? progressCell(entry, "dayM", "") : "-",
                    evidence ? progressCell(entry, "actualM", "") : "-",
                    evidence ? progressCell(entry, "actualPercent", "") : "-"};
            float x = rect.left;
            for (int c = 0; c < values.length; c++) {
                StaticLayout cell = layout(values[c], widths[c] - 8, 7.5f, NAVY, current);
                drawText(canvas, cell, x + 4, y + 7);
                x += widths[c];
            }
            stroke(canvas, rect.left, y + 23, rect.right, y + 23, LINE, .5f);
            y += 23;
        }
        StaticLayout note = layout("m = meter; - = belum tercatat.\n"
                        + (count > 7 ? "7 tanggal terakhir; lengkap di lampiran PDF."
                        : "Riwayat lengkap: lampiran data PDF."),
                rect.width() - 10, 7.5f, GRAY, false);
        drawText(canvas, note, rect.left + 5, y + 8);
    }

    /**
     * Legacy curve in source units. The axis lower bound starts at 0, so zero is always included,
     * and an all-equal range widens by one. Example: all values 0 gives an axis of 0..1.
     */
    private static void drawCurve(Canvas canvas, JSONObject curve, RectF rect, String unit) {
        fill(canvas, rect, PALE, 5);
        List<Point> points = new ArrayList<>();
        JSONArray data = curve.optJSONArray("points");
        boolean invalidDate = false;
        if (data != null) for (int i = 0; i < data.length(); i++) {
            JSONObject item = data.optJSONObject(i);
            if (item != null) {
                try { points.add(new Point(LocalDate.parse(item.getString("date"))
                        .toEpochDay(), numeric(item, "planned"), numeric(item, "actual"))); }
                catch (Exception ignored) { invalidDate = true; }
            }
        }
        points.sort(Comparator.comparingLong(item -> item.day));
        double lower = 0, upper = 0; boolean hasValue = false;
        for (Point point : points) for (double value : new double[]{point.planned, point.actual}) {
            if (Double.isFinite(value)) { upper = Math.max(upper, value);
                lower = Math.min(lower, value); hasValue = true; }
        }
        RectF plot = new RectF(rect.left + 52, rect.top + 22, rect.right - 17,
                rect.bottom - 38);
        if (!hasValue || points.isEmpty() || invalidDate) {
            StaticLayout warning = layout(invalidDate
                        ? "Tanggal grafik belum lengkap. Periksa catatan sumber; tidak dibuat garis perkiraan."
                        : "Nilai progres bertanggal belum tersedia.\nAktual yang tidak diketahui tidak dianggap nol.",
                    rect.width() - 32, 10, GRAY, false);
            drawText(canvas, warning, rect.left + 16, rect.top + 36);
            return;
        }
        if (upper == lower) upper = lower + 1;
        long first = points.get(0).day, last = points.get(points.size() - 1).day;
        long days = Math.max(1, last - first);
        for (int i = 0; i <= 4; i++) {
            float y = plot.bottom - plot.height() * i / 4;
            stroke(canvas, plot.left, y, plot.right, y, LINE, .6f);
            simpleText(canvas, number(lower + (upper - lower) * i / 4),
                    rect.left + 7, y + 3, 6.7f, GRAY, false);
        }
        simpleText(canvas, known(unit, "satuan sumber"), rect.left + 7,
                rect.top + 12, 7, GRAY, true);
        drawSeries(canvas, points, true, plot, first, days, lower, upper);
        drawSeries(canvas, points, false, plot, first, days, lower, upper);
        String firstDate = shortDate(first), lastDate = shortDate(last);
        simpleText(canvas, firstDate, plot.left, plot.bottom + 15, 7, GRAY, false);
        if (last != first) simpleText(canvas, lastDate, plot.right - textWidth(
                lastDate, 7, false), plot.bottom + 15, 7, GRAY, false);
        stroke(canvas, rect.left + 14, rect.bottom - 10, rect.left + 33,
                rect.bottom - 10, BLUE, 1.4f);
        simpleText(canvas, "Rencana tersimpan", rect.left + 38, rect.bottom - 7,
                7, BLUE, false);
        stroke(canvas, rect.left + 162, rect.bottom - 10, rect.left + 181,
                rect.bottom - 10, TEAL, 1.8f);
        simpleText(canvas, "Aktual tercatat", rect.left + 186, rect.bottom - 7,
                7, TEAL, false);
    }

    /**
     * Draws one series. Non-finite values break the path with a new moveTo instead of joining
     * across the gap, and each known point also gets a dot. Plan lines are dashed blue and actual
     * lines solid teal.
     */
    private static void drawSeries(Canvas canvas, List<Point> points, boolean plan,
                                   RectF plot, long first, long days,
                                   double lower, double upper) {
        Path path = new Path(); boolean draw = false;
        Paint paint = paint(plan ? BLUE : TEAL, plan ? 1.5f : 1.9f);
        paint.setStyle(Paint.Style.STROKE);
        if (plan) paint.setPathEffect(
                new DashPathEffect(new float[]{4, 3}, 0));
        for (Point point : points) {
            double value = plan ? point.planned : point.actual;
            if (!Double.isFinite(value)) { draw = false; continue; }
            float x = plot.left + (float) ((point.day - first) / (double) days) * plot.width();
            float y = plot.bottom - (float) ((value - lower) / (upper - lower)) * plot.height();
            if (!draw) { path.moveTo(x, y); draw = true; }
            else path.lineTo(x, y);
            canvas.drawCircle(x, y, plan ? 2f : 2.8f, paint(plan ? BLUE : TEAL, 1));
        }
        canvas.drawPath(path, paint);
    }

    /**
     * Only JSON numbers with finite values count; strings, booleans and missing keys give NaN.
     */
    private static double numeric(JSONObject item, String name) {
        Object value = item.opt(name);
        return value instanceof Number && Double.isFinite(((Number) value).doubleValue())
                ? ((Number) value).doubleValue() : Double.NaN;
    }

    /**
     * Missing or blank headers become one-based "Kolom n".
     */
    private static String column(JSONArray columns, int index) {
        return columns == null || index >= columns.length()
                ? "Kolom " + (index + 1)
                : known(columns.optString(index), "Kolom " + (index + 1));
    }

    private static JSONArray columnsFor(JSONArray columns, int count) {
        JSONArray output = new JSONArray();
        for (int i = 0; i < count; i++) output.put(column(columns, i));
        return output;
    }

    /**
     * Missing index, JSON null or blank text all become the same placeholder, so empty cells never
     * collapse to zero height.
     */
    private static String cell(JSONArray row, int index) {
        if (row == null || index >= row.length() || row.isNull(index)) return "Belum tersedia";
        Object value = row.opt(index);
        return known(value == null ? "" : String.valueOf(value), "Belum tersedia");
    }

    private static String known(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Flattens line breaks to spaces and cuts by code points with a trailing ellipsis, never
     * splitting a surrogate pair. Example: limit 5 turns "abcdefg" into "abcd…".
     */
    private static String compact(String value, int limit) {
        String text = value.replace('\n', ' ').replace('\r', ' ');
        return text.codePointCount(0, text.length()) <= limit ? text : text.substring(0,
                text.offsetByCodePoints(0, Math.max(0, limit - 1))) + "…";
    }

    /**
     * One-line label cut with an ellipsis to fit width at the given size and weight; colour does
     * not affect measurement.
     */
    private static String fitLabel(String value, float width, float size, boolean bold) {
        String flat = value.replace('\n', ' ').replace('\r', ' ');
        return TextUtils.ellipsize(flat, textPaint(size, NAVY, bold), width,
                TextUtils.TruncateAt.END).toString();
    }

    /**
     * Long Indonesian date; unparsable text is returned unchanged.
     */
    private static String niceDate(String value) {
        try { return LocalDate.parse(value).format(DateTimeFormatter.ofPattern(
                "dd MMMM uuuu", Locale.forLanguageTag("id-ID"))); }
        catch (Exception ignored) { return value; }
    }
    private static String shortDate(long day) {
        return LocalDate.ofEpochDay(day).format(DateTimeFormatter.ofPattern(
                "dd MMM yy", Locale.forLanguageTag("id-ID")));
    }
    /**
     * Converts an ISO instant to the Asia/Makassar zone with a fixed suffix; unparsable input is
     * echoed with a note that it is in source format.
     */
    private static String time(String value) {
        try { return Instant.parse(value).atZone(ZoneId.of("Asia/Makassar"))
                .format(DateTimeFormatter.ofPattern(
                        "dd MMM uuuu HH.mm.ss 'WITA'",
                        Locale.forLanguageTag("id-ID"))); }
        catch (Exception ignored) { return value + " (format sumber)"; }
    }
    /**
     * Indonesian number format with up to two decimals. Example: 1234.5 prints as "1.234,5".
     */
    private static String number(double value) {
        NumberFormat format = NumberFormat.getNumberInstance(Locale.forLanguageTag("id-ID"));
        format.setMaximumFractionDigits(2);
        return format.format(value);
    }

    private static TextPaint textPaint(float size, int color, boolean bold) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setTextSize(size); paint.setTypeface(bold ? BOLD : REGULAR); paint.setColor(color);
        return paint;
    }

    /**
     * Shared text layout. Blank text becomes a single space so every layout has one line with real
     * height, and width is floored to at least 1 pixel. Line spacing adds 1.3 points and
     * multiplies by 1.14, which the height checks throughout depend on.
     */
    private static StaticLayout layout(String text, float width, float size,
                                       int color, boolean bold) {
        CharSequence value = known(text, " ");
        return StaticLayout.Builder.obtain(value, 0, value.length(),
                        textPaint(size, color, bold), Math.max(1, (int) Math.floor(width)))
                .setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false)
                .setLineSpacing(1.3f, 1.14f)
                .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
                .build();
    }
    private static void drawText(Canvas canvas, StaticLayout layout, float x, float y) {
        canvas.save(); canvas.translate(x, y); layout.draw(canvas); canvas.restore();
    }
    /**
     * Draws lines start to end-1 of a layout at (left, top), clipped to the run's height. Each
     * line is rebuilt as its own single-line layout with its paragraph direction and placed by
     * baseline relative to the first line's top. Trailing line breaks are trimmed, and empty lines
     * are skipped while still taking their space.
     */
    private static void drawFragment(Canvas canvas, StaticLayout layout, float left,
                                     float top, float width, float height,
                                     int start, int end) {
        if (end <= start) return;
        float actualHeight = Math.min(height,
                layout.getLineBottom(end - 1) - layout.getLineTop(start));
        canvas.save();
        canvas.clipRect(left, top, left + width, top + actualHeight);
        try {
            for (int i = start; i < end; i++) {
                int lineStart = layout.getLineStart(i), lineEnd = layout.getLineEnd(i);
                CharSequence text = layout.getText();
                while (lineEnd > lineStart && (text.charAt(lineEnd - 1) == '\n'
                        || text.charAt(lineEnd - 1) == '\r')) lineEnd--;
                if (lineEnd == lineStart) continue;
                StaticLayout line = StaticLayout.Builder.obtain(text, lineStart, lineEnd,
                                new TextPaint(layout.getPaint()), layout.getWidth())
                        .setAlignment(Layout.Alignment.ALIGN_NORMAL).setIncludePad(false)
                        .setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE)
                        .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
                        .setTextDirection(layout.getParagraphDirection(i) < 0
                                ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR)
                        .build();
                canvas.save();
                canvas.translate(left, top + layout.getLineBaseline(i)
                        - layout.getLineTop(start) - line.getLineBaseline(0));
                line.draw(canvas);
                canvas.restore();
            }
        } finally { canvas.restore(); }
    }

    /**
     * Anti-aliased paint with bitmap filtering and round caps and joins, used by fill, stroke and
     * bitmap drawing.
     */
    private static Paint paint(int color, float width) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setColor(color); paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND);
        return paint;
    }
    private static void fill(Canvas canvas, RectF rect, int color, float radius) {
        canvas.drawRoundRect(rect, radius, radius, paint(color, 1));
    }
    private static void stroke(Canvas canvas, float left, float top, float right,
                               float bottom, int color, float width) {
        canvas.drawLine(left, top, right, bottom, paint(color, width));
    }
    /**
     * Single-line text with y as the baseline, unlike drawText where y is the top of the layout.
     */
    private static void simpleText(Canvas canvas, String text, float x, float y,
                                   float size, int color, boolean bold) {
        canvas.drawText(text, x, y, textPaint(size, color, bold));
    }
    private static float textWidth(String text, float size, boolean bold) {
        return textPaint(size, NAVY, bold).measureText(text);
    }
    /** Draws the bitmap centred and scaled to fit inside the rectangle, keeping its aspect ratio. */
    private static RectF fit(Canvas canvas, Bitmap bitmap, RectF rect) {
        float scale = Math.min(rect.width() / bitmap.getWidth(), rect.height() / bitmap.getHeight());
        float width = bitmap.getWidth() * scale, height = bitmap.getHeight() * scale;
        RectF target = new RectF(rect.centerX() - width / 2, rect.centerY() - height / 2,
                rect.centerX() + width / 2, rect.centerY() + height / 2);
        // Returns the target rectangle so drawMap can place overlays over the drawn image.
        canvas.drawBitmap(bitmap, null, target, paint(WHITE, 1)); return target;
    }
    /**
     * Decodes the logo at half size without density scaling. Any exception returns null, and
     * frame() then prints fallback text.
     */
    private static Bitmap logo(Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false; options.inSampleSize = 2;
        try { return BitmapFactory.decodeResource(context.getResources(),
                R.drawable.delta_logo, options); }
        catch (Exception ignored) { return null; }
    }
}
