/*
 * Stores imported GeoPDF maps and digitized routes per site in two SQLite tables, keeping each PDF
 * and a PNG preview under the app's files/maps folder. importStream copies an incoming stream to a
 * new UUID-named PDF, parses its metadata through NativeGeoPdf and renders a preview with render.
 * It then either inserts a new geo_maps row or, when a saved map of the same site has the same
 * source id and matching metadata, repairs that map's files and returns its existing id.
 * repairedLastImport reports per thread whether the last import took that repair path, so it is
 * meaningful only on the thread that just called importStream. saveRoute resolves a map within its
 * site and stores route geometry derived from the map's source, while list, get and routes read
 * rows back as JSON.
 */
package id.co.cynolin.admin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NativeMaps {
    /**
     * Per-thread flag written only by importStream: reset to false at the start of each call and
     * set true only when a saved map was repaired, so a thread that never imported reads false.
     */
    private static final ThreadLocal<Boolean> repairedImport =
        ThreadLocal.withInitial(() -> false);

    static boolean repairedLastImport() { return repairedImport.get(); }

    /**
     * Uses plain CREATE statements, so it expects a database where these tables and indexes don't
     * exist yet; each index matches a lookup below, maps by site and routes by map_id, each sorted
     * by created_at.
     */
    static void create(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE geo_maps(id TEXT PRIMARY KEY,site TEXT NOT NULL," +
            "file TEXT NOT NULL,source TEXT NOT NULL,created_at TEXT NOT NULL)");
        db.execSQL("CREATE INDEX map_site ON geo_maps(site,created_at)");
        db.execSQL("CREATE TABLE geo_routes(id TEXT PRIMARY KEY,map_id TEXT NOT NULL," +
            "label TEXT NOT NULL,geometry TEXT NOT NULL,created_at TEXT NOT NULL)");
        db.execSQL("CREATE INDEX route_map ON geo_routes(map_id,created_at)");
    }

    /**
     * Relies on the column order id,site,file,source,created_at used by list and get; source is
     * stored as JSON text and parsed back here, so a malformed source raises JSONException.
     */
    private static JSONObject row(Cursor c) throws JSONException {
        return new JSONObject()
            .put("id", c.getString(0))
            .put("site", c.getString(1))
            .put("file", c.getString(2))
            .put("source", new JSONObject(c.getString(3)))
            .put("createdAt", c.getString(4));
    }

    /**
     * Newest first by the text of created_at, with id breaking ties; a site with no maps yields an
     * empty array, and any unreadable row aborts the whole listing.
     */
    static JSONArray list(NativeStore store, String site) {
        JSONArray arr = new JSONArray();
        try (Cursor c = store.getReadableDatabase().rawQuery(
            "SELECT id,site,file,source,created_at FROM geo_maps "
            + "WHERE site=? ORDER BY created_at DESC,id", new String[] {site})) {
            while (c.moveToNext()) arr.put(row(c));
        } catch (JSONException error) {
            throw new IllegalStateException("Peta lokal belum dapat dibaca.", error);
        }
        return arr;
    }

    /**
     * Filters on both site and id, so an id that belongs to another site is treated the same as a
     * missing one and yields null.
     */
    static JSONObject get(NativeStore store, String site, String id) {
        try (Cursor c = store.getReadableDatabase().rawQuery(
            "SELECT id,site,file,source,created_at FROM geo_maps "
            + "WHERE site=? AND id=?", new String[] {site, id})) {
            return c.moveToFirst() ? row(c) : null;
        } catch (JSONException error) {
            throw new IllegalStateException("Peta lokal belum dapat dibaca.", error);
        }
    }

    /**
     * Each element is the stored geometry object with id and createdAt added to it, ordered oldest
     * first.
     */
    static JSONArray routes(NativeStore store, String mapId) {
        JSONArray arr = new JSONArray();
        try (Cursor c = store.getReadableDatabase().rawQuery(
            "SELECT id,geometry,created_at FROM geo_routes WHERE map_id=? "
            + "ORDER BY created_at,id", new String[] {mapId})) {
            while (c.moveToNext())
                arr.put(new JSONObject(c.getString(1)).put("id", c.getString(0))
                    .put("createdAt", c.getString(2)));
        } catch (JSONException error) {
            // geometry is stored as JSON; a corrupt row is reported as a read error.
            throw new IllegalStateException("Jalur belum dapat dibaca.", error);
        }
        return arr;
    }

    /**
     * The map is fetched through get with the site, so a route can only be attached to a map
     * registered on that site; geometry is computed by NativeGeoPdf.path from the map's parsed
     * source record, and the new random id is returned.
     */
    static String saveRoute(NativeStore store, String site, String mapId,
        JSONArray points, String label) throws Exception {
        // Adding a route is new work; saved routes stay readable.
        if (!NativeSites.newWorkAllowed(store, site))
            throw NativeGeoPdf.bad("Lokasi tidak aktif. Jalur lama tetap dapat dibuka.");
        JSONObject map = get(store, site, mapId);
        if (map == null) throw NativeGeoPdf.bad("Peta tidak tersedia pada site ini.");
        JSONObject geometry = NativeGeoPdf.path(map.getJSONObject("source"), points, label);
        String id = UUID.randomUUID().toString();
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("map_id", mapId);
        values.put("label", label.trim());
        values.put("geometry", geometry.toString());
        values.put("created_at", Instant.now().toString());
        store.getWritableDatabase().insertOrThrow("geo_routes", null, values);
        return id;
    }

    /**
     * Accepts only a name of 36 characters drawn from lowercase hex digits and hyphens followed by
     * .pdf, the shape of the names importStream writes; a missing field (empty string) or any name
     * containing a path separator fails the match before a File is built.
     */
    static File file(Context context, JSONObject row) {
        String name = row.optString("file");
        if (!name.matches("[a-f0-9-]{36}\\.pdf"))
            throw NativeGeoPdf.bad("Berkas peta tidak sah.");
        return new File(new File(context.getFilesDir(), "maps"), name);
    }

    /**
     * The preview sits beside the PDF with .png appended, e.g. abc.pdf becomes abc.pdf.png, and
     * inherits the name check in file.
     */
    static File thumbnail(Context context, JSONObject row) {
        return new File(file(context, row).getAbsolutePath() + ".png");
    }

    /**
     * Being static synchronized, imports run one at a time, so one call's duplicate scan and
     * insert cannot interleave with another's.
     */
    static synchronized String importStream(Context context, NativeStore store,
        String site, InputStream input, String originalName) throws Exception {
        // Reset before any check so a call that throws still leaves the flag false.
        repairedImport.set(false);
        NativeRules.require(site, "Site");
        if (!NativeSites.newWorkAllowed(store, site))
            throw NativeGeoPdf.bad("Lokasi tidak aktif. Peta lama tetap dapat dibuka.");
        String mapId = UUID.randomUUID().toString();
        File dir = new File(context.getFilesDir(), "maps");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Folder peta belum tersedia.");
        // Both paths are fixed up front so every failure path below can delete the partial PDF and
        // any preview.
        File target = new File(dir, mapId + ".pdf"), png = new File(target.getAbsolutePath() + ".png");
        // Listing the caller's stream as a resource means it is closed here whether or not the
        // copy succeeds.
        try (InputStream in = input; OutputStream out = new FileOutputStream(target)) {
            if (in == null) throw new IOException("Peta tidak dapat dibaca.");
            byte[] buffer = new byte[32768];
            long bytes = 0;
            // The running total is checked before each write, so the chunk that first passes
            // 31,457,280 bytes is never written, and the partial file is then deleted by the catch
            // below.
            for (int read; (read = in.read(buffer)) != -1;) {
                bytes += read;
                // Enforce the 30 MB limit while streaming.
                if (bytes > 30L * 1024 * 1024) throw NativeGeoPdf.bad("Batas GeoPDF 30 MB.");
                out.write(buffer, 0, read);
            }
        } catch (Throwable error) {
            target.delete(); png.delete();
            throw error;
        }
        try {
            // Metadata is parsed with PDFBox before the page is rendered.
            PDFBoxResourceLoader.init(context.getApplicationContext());
            JSONObject parsed = NativeGeoPdf.parse(target, originalName);
            // The preview is always rendered 1000 pixels wide; the quality argument has no effect
            // on PNG, which is lossless, and the bitmap is recycled even when writing fails.
            Bitmap bitmap = render(target, parsed, 1000);
            try (OutputStream pngOut = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, pngOut);
            } finally { bitmap.recycle(); }
            boolean samePdf = false;
            boolean samePng = false;
            // Only maps of the same site are checked, so the same GeoPDF can be registered
            // separately on different sites.
            JSONArray maps = list(store, site);
            for (int index = 0; index < maps.length(); index++) {
                JSONObject saved = maps.optJSONObject(index);
                // A saved map with the same source id is either repaired or rejected.
                if (saved.optJSONObject("source").optString("id")
                    .equals(parsed.optString("id"))) {
                    JSONObject savedSource = saved.optJSONObject("source");
                    JSONObject incomingComparable = NativeJson.copy(parsed);
                    // The file name is ignored when comparing the source records.
                    NativeJson.put(incomingComparable, "fileName",
                        savedSource.optString("fileName"));
                    // Match means the canonical forms of the saved source and the incoming record,
                    // with its fileName replaced by the saved one, are equal.
                    if (NativeJson.canonical(savedSource).equals(NativeJson.canonical(incomingComparable))) {
                        File savedFile = file(context, saved);
                        File savedPng = thumbnail(context, saved);
                        // Each comparison needs both files present, equal lengths and equal sha
                        // digests; a missing saved file counts as different and is reinstalled
                        // from this upload.
                        samePdf = sameBytes(savedFile, target);
                        samePng = sameBytes(savedPng, png);
                        // When both files already match there is nothing to repair, and the new
                        // copies are removed by the outer catch as the rejection propagates.
                        if (samePdf && samePng)
                            throw NativeGeoPdf.bad("GeoPDF ini sudah tersedia pada site ini. Buka peta yang sudah tersimpan.");
                        // Only the differing files are moved into place; the deletes that follow
                        // remove whichever new copy was not used, and no new row is inserted.
                        repairPair(target, png, savedFile, savedPng, !samePdf, !samePng);
                        repairedImport.set(true);
                        String savedId = saved.optString("id");
                        target.delete(); png.delete();
                        return savedId;
                    }
                    // Same id but different metadata: the stored record is kept.
                    throw NativeGeoPdf.bad("Registrasi tersimpan berbeda dari PDF asli dengan sidik sama. Metadata dan versi acuan dipertahankan; periksa sumber peta.");
                }
            }
            // The stored file name is the generated UUID name, which is exactly the form that file
            // later accepts.
            ContentValues row = new ContentValues();
            row.put("id", mapId); row.put("site", site);
            row.put("file", target.getName()); row.put("source", parsed.toString());
            row.put("created_at", Instant.now().toString());
            store.getWritableDatabase().insertOrThrow("geo_maps", null, row);
            return mapId;
        } catch (Throwable error) {
            target.delete(); png.delete(); throw error;
        }
    }

    /**
     * Any error while reading or hashing counts as different, which makes the import replace that
     * file.
     */
    private static boolean sameBytes(File left, File right) {
        try {
            return left.isFile() && right.isFile() && left.length() == right.length()
                && NativeGeoPdf.sha(left).equals(NativeGeoPdf.sha(right));
        } catch (Exception ignored) { return false; }
    }

    /**
     * Backs up each file being replaced under a random .repair- suffix, moves the replacements
     * into place, then deletes the backups; on an IOException it removes an installed PDF and
     * restores the backups, attaching rollback failures as suppressed exceptions before
     * rethrowing.
     */
    private static void repairPair(File replacementPdf, File replacementPng,
        File targetPdf, File targetPng, boolean replacePdf, boolean replacePng)
        throws IOException {
        String marker = ".repair-" + UUID.randomUUID();
        File oldPdf = new File(targetPdf.getAbsolutePath() + marker);
        File oldPng = new File(targetPng.getAbsolutePath() + marker);
        // These flags record which steps finished, so the rollback only undoes work that actually
        // happened.
        boolean backedPdf = false, backedPng = false, installedPdf = false;
        try {
            if (replacePdf && targetPdf.exists()) {
                Files.move(targetPdf.toPath(), oldPdf.toPath(), StandardCopyOption.ATOMIC_MOVE);
                backedPdf = true;
            }
            if (replacePng && targetPng.exists()) {
                Files.move(targetPng.toPath(), oldPng.toPath(), StandardCopyOption.ATOMIC_MOVE);
                backedPng = true;
            }
            if (replacePdf) {
                Files.move(replacementPdf.toPath(), targetPdf.toPath(), StandardCopyOption.ATOMIC_MOVE);
                installedPdf = true;
            }
            if (replacePng)
                Files.move(replacementPng.toPath(), targetPng.toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException error) {
            try {
                if (installedPdf) Files.deleteIfExists(targetPdf.toPath());
                if (backedPdf) Files.move(oldPdf.toPath(), targetPdf.toPath(), StandardCopyOption.ATOMIC_MOVE);
                if (backedPng) Files.move(oldPng.toPath(), targetPng.toPath(), StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException rollbackError) { error.addSuppressed(rollbackError); }
            throw error;
        }
        // Reached only after every move succeeded; deleteIfExists also covers backups that were
        // never made.
        Files.deleteIfExists(oldPdf.toPath());
        Files.deleteIfExists(oldPng.toPath());
    }

    static Bitmap render(File file, JSONObject metadata, int width) throws Exception {
        // The rendered page must match the registered crop box; a mismatch is rejected.
        try (ParcelFileDescriptor parcel = ParcelFileDescriptor.open(
            file, ParcelFileDescriptor.MODE_READ_ONLY);
            PdfRenderer renderer = new PdfRenderer(parcel);
            PdfRenderer.Page page = renderer.openPage(metadata.getInt("pageIndex"))) {
            double[] crop = NativeGeoPdf.values(metadata.getJSONArray("cropBox"));
            // A rotation of 90 or 270 gives a nonzero remainder, so the crop box width and height
            // are swapped before comparing them with the page size.
            boolean rotated = metadata.getInt("rotation") % 180 != 0;
            double cropWidth = rotated ? crop[3] - crop[1] : crop[2] - crop[0];
            double cropHeight = rotated ? crop[2] - crop[0] : crop[3] - crop[1];
            // Allows up to 1.1 units of difference in either dimension before rejecting the page.
            if (Math.abs(page.getWidth() - cropWidth) > 1.1
                || Math.abs(page.getHeight() - cropHeight) > 1.1)
                throw NativeGeoPdf.bad("Bingkai tampilan PDF berbeda dari registrasi. Peta belum dapat dipakai untuk digitasi.");
            // Height keeps the crop box's aspect ratio, e.g. a 600 by 400 crop at width 1000 gives
            // round(400 * 1000 / 600) = 667, and is never below 1.
            int outputHeight = Math.max(1, (int) Math.round(cropHeight * width / cropWidth));
            // Cap the bitmap at 8 million pixels while preserving the aspect ratio.
            long pixels = (long) width * outputHeight;
            long reliablePixels = 8_000_000L;
            // Example: 1000 by 12000 is 12,000,000 pixels, reduce = sqrt(8e6 / 12e6) ≈ 0.8165,
            // giving 816 by 9797 ≈ 7,994,352 pixels; truncation keeps the result at or under the
            // cap.
            if (pixels > reliablePixels) {
                double reduce = Math.sqrt(reliablePixels / (double) pixels);
                outputHeight = (int) (outputHeight * reduce);
                width = (int) (width * reduce);
            }
            Bitmap bitmap = Bitmap.createBitmap(width, outputHeight, Bitmap.Config.ARGB_8888);
            // Fills the bitmap with opaque white before rendering, so transparent page areas come
            // out white in the preview; the caller owns the returned bitmap and must recycle it,
            // as importStream does.
            bitmap.eraseColor(0xFFFFFFFF);
            try { page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY); }
            catch (Throwable renderError) { bitmap.recycle(); throw renderError; }
            return bitmap;
        }
    }
}
