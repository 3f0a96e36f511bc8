/*
 * Keeps a screen's temporary input Bundle in app-private no-backup storage as a JSON file named by
 * its SHA-256 hash, and reads it back later. save encodes the bundle to a fixed schema, writes it
 * atomically within a folder size cap and puts only the hex checksum into the outgoing state
 * bundle. restore takes that checksum, rereads the file, checks the hash again and decodes it.
 * Both entry points are synchronized on the class, so a save and a restore never run over the
 * folder at the same time.
 */
package id.co.cynolin.admin;

import android.content.Context;
import android.os.Bundle;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeScreenState {
    /**
     * Key under which save stores the checksum and restore looks it up.
     */
    static final String REFERENCE = "delta.screenState.sha256";
    /**
     * If an incoming state bundle holds this key, restore refuses it instead of returning partial
     * input.
     */
    static final String ERROR = "delta.screenState.error";
    /**
     * Upper bound for one encoded file, enforced by encode when writing and by read when loading.
     */
    static final int MAX_BYTES = 64 * 1024 * 1024;
    /**
     * Quota for the whole folder, summed over every file in it before a new file is written.
     */
    private static final long MAX_STORED_BYTES = 256 * 1024 * 1024;

    private NativeScreenState() {
    }

    /**
     * Creates the folder on first use with mkdir, so the no-backup root must already exist. It
     * then rejects the folder if it is a symbolic link or if its canonical parent is not the
     * canonical no-backup root.
     */
    private static File directory(Context context) throws IOException {
        File protectedRoot = context.getNoBackupFilesDir();
        File directory = new File(protectedRoot, "screen-state-v1");
        if (!directory.isDirectory() && !directory.mkdir()) {
            throw new IOException("Ruang perlindungan isian belum tersedia.");
        }
        if (!Files.isDirectory(directory.toPath(), LinkOption.NOFOLLOW_LINKS)
                || !directory.getCanonicalFile().getParentFile().equals(protectedRoot.getCanonicalFile())) {
            throw new IOException("Folder perlindungan isian tidak sah.");
        }
        return directory;
    }

    /**
     * Writes each digest byte masked to 0..255 as exactly two lowercase hex digits (0x0a becomes
     * "0a"), giving the 64-character form that restore's pattern expects.
     */
    private static String sha(byte[] bytes) throws Exception {
        var digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        var result = new StringBuilder();
        for (var value : digest) {
            result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return result.toString();
    }

    /**
     * Stores each key as {"type","value"}. Only strings (including null), ints, longs, booleans
     * and ArrayLists of strings are accepted. Limits are 160 keys, 120-character keys and 200 list
     * items, and decode enforces the same limits.
     */
    private static byte[] encode(Bundle bundle) throws Exception {
        if (bundle.size() > 160)
            throw new IOException("Isian sementara terlalu besar.");
        var entries = new JSONObject();
        for (var key : bundle.keySet()) {
            if (key.length() > 120)
                throw new IOException("Acuan isian tidak sah.");
            var value = bundle.get(key);
            String type;
            if (value == null || value instanceof String) {
                type = "string";
            } else if (value instanceof Integer) {
                type = "int";
            } else if (value instanceof Long) {
                type = "long";
            } else if (value instanceof Boolean) {
                type = "boolean";
            } else if (value instanceof ArrayList<?> items) {
                if (items.size() > 200)
                    throw new IOException("Daftar isian terlalu panjang.");
                for (var item : items)
                    if (!(item instanceof String))
                        throw new IOException("Daftar isian tidak sah.");
                var array = new JSONArray(items);
                type = "strings";
                value = array;
            } else {
                throw new IOException("Jenis isian belum dapat dilindungi.");
            }
            entries.put(key, new JSONObject()
                    .put("type", type)
                    .put("value", value == null ? JSONObject.NULL : value));
        }
        var json = new JSONObject().put("schema", 1).put("entries", entries).toString();
        var bytes = json.getBytes(StandardCharsets.UTF_8);
        // Decoding the bytes again and comparing them with the original catches text that UTF-8
        // cannot carry, such as a lone surrogate, which the encoder replaces and would therefore
        // not survive a restore.
        if (bytes.length > MAX_BYTES || !json.equals(new String(bytes, StandardCharsets.UTF_8)))
            throw new IOException("Isian sementara terlalu besar atau teks tidak sah. Simpan sebagai draf.");
        return bytes;
    }

    private static Bundle decode(byte[] bytes) throws Exception {
        var root = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        // The root must hold exactly "schema" and "entries", with the schema as the integer 1.
        if (root.length() != 2 || !(root.get("schema") instanceof Integer version) || version != 1)
            throw new IOException("Versi perlindungan isian tidak dikenal.");
        var entries = root.getJSONObject("entries");
        if (entries.length() > 160)
            throw new IOException("Isian sementara terlalu besar.");
        var bundle = new Bundle();
        var keys = entries.keys();
        while (keys.hasNext()) {
            var key = keys.next();
            var entry = entries.getJSONObject(key);
            if (key.length() > 120 || entry.length() != 2 || !entry.has("value"))
                throw new IOException("Acuan isian tidak sah.");
            var value = entry.get("value");
            switch (entry.getString("type")) {
                case "string" -> {
                    if (value != JSONObject.NULL && !(value instanceof String))
                        throw new IOException("Teks isian tidak sah.");
                    bundle.putString(key, value == JSONObject.NULL ? null : (String) value);
                }
                case "int" -> {
                    // org.json may parse a number as Integer or Long, so both are accepted, but
                    // the value must fit in an int. For example, a Long of 3000000000 gives an
                    // intValue of -1294967296, so the two values differ and the entry is rejected.
                    if ((!(value instanceof Integer) && !(value instanceof Long))
                            || ((Number) value).longValue() != ((Number) value).intValue())
                        throw new IOException("Angka isian tidak sah.");
                    bundle.putInt(key, ((Number) value).intValue());
                }
                case "long" -> {
                    // Small longs come back from parsing as Integer, which is why Integer is
                    // allowed here too.
                    if (!(value instanceof Integer) && !(value instanceof Long))
                        throw new IOException("Waktu isian tidak sah.");
                    bundle.putLong(key, ((Number) value).longValue());
                }
                case "boolean" -> {
                    if (!(value instanceof Boolean))
                        throw new IOException("Pilihan isian tidak sah.");
                    bundle.putBoolean(key, (Boolean) value);
                }
                case "strings" -> {
                    if (!(value instanceof JSONArray array) || array.length() > 200)
                        throw new IOException("Daftar isian tidak sah.");
                    var items = new ArrayList<String>();
                    for (var index = 0; index < array.length(); index++) {
                        if (!(array.get(index) instanceof String))
                            throw new IOException("Daftar isian tidak sah.");
                        items.add(array.getString(index));
                    }
                    bundle.putStringArrayList(key, items);
                }
                default -> throw new IOException("Jenis isian tidak dikenal.");
            }
        }
        return bundle;
    }

    /**
     * Encodes before touching the disk, so a bundle that cannot be encoded fails without writing
     * anything. When a file with the same hash already exists it is not rewritten. Instead its
     * content is hashed again to detect changes. The checksum goes into out only after the file
     * has been written or verified.
     */
    static synchronized void save(Context context, Bundle bundle, Bundle out) throws Exception {
        var bytes = encode(bundle);
        var checksum = sha(bytes);
        var directory = directory(context);
        var file = new File(directory, checksum + ".json");
        if (Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS)) {
            if (!checksum.equals(sha(read(file))))
                throw new IOException("Perlindungan isian lama berubah. Simpan draf sebelum melanjutkan.");
        } else {
            var existing = directory.listFiles();
            if (existing == null)
                throw new IOException("Folder perlindungan isian belum dapat dibaca.");
            long used = 0;
            // Any entry in the folder that is not a regular file, such as a link or a subfolder,
            // aborts the save rather than being skipped in the quota count.
            for (var item : existing) {
                if (!Files.isRegularFile(item.toPath(), LinkOption.NOFOLLOW_LINKS))
                    throw new IOException("Folder perlindungan isian tidak sah.");
                used += item.length();
            }
            if (used + bytes.length > MAX_STORED_BYTES)
                throw new IOException("Ruang perlindungan isian penuh. Simpan isian sebagai draf.");
            var atomic = new AtomicFile(file);
            FileOutputStream output = null;
            try {
                output = atomic.startWrite();
                output.write(bytes);
                // Flushing to the device before finishWrite renames the file into place means a
                // crash can't leave a named file with incomplete content.
                output.getFD().sync();
                atomic.finishWrite(output);
            } catch (Throwable e) {
                // failWrite discards the temporary file, and the original error is then rethrown
                // to the caller.
                if (output != null)
                    atomic.failWrite(output);
                throw e;
            }
        }
        out.putString(REFERENCE, checksum);
    }

    /**
     * Checks the size before opening the file and again while reading, so a file that grows after
     * the first check still cannot exceed MAX_BYTES in memory.
     */
    private static byte[] read(File file) throws Exception {
        if (!Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS) || file.length() > MAX_BYTES)
            throw new IOException("Perlindungan isian tidak ditemukan atau tidak sah.");
        try (var input = new FileInputStream(file); var output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[32768];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (output.size() + read > MAX_BYTES)
                    throw new IOException("Isian sementara terlalu besar.");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * A null state gives null, and a state without REFERENCE is returned unchanged as ordinary
     * saved state. Only a referenced state is loaded from disk, with its hash checked before
     * decode.
     */
    static synchronized Bundle restore(Context context, Bundle out) throws Exception {
        if (out == null)
            return null;
        if (out.containsKey(ERROR))
            throw new IOException("Isian layar sebelumnya belum berhasil dilindungi.");
        if (!out.containsKey(REFERENCE))
            return out;
        // A missing value defaults to "" and then fails the pattern. The pattern also ensures that
        // the file name built from the value cannot contain path separators.
        var checksum = out.getString(REFERENCE, "");
        if (!checksum.matches("[a-f0-9]{64}"))
            throw new IOException("Acuan perlindungan isian tidak sah.");
        var bytes = read(new File(directory(context), checksum + ".json"));
        if (!checksum.equals(sha(bytes)))
            throw new IOException("Perlindungan isian berubah. Catatan tersimpan tidak diubah.");
        return decode(bytes);
    }
}
