/*
 * Turns text into 384-value unit-length vectors on the device, using an ONNX Runtime session and a
 * unigram tokenizer. load() must succeed before embed() is called. It copies the bundled model out
 * of the assets when the stored copy is missing or its digest differs, reads the tokenizer, opens
 * the session and checks the size of a probe vector. embed() looks each normalized text up first
 * in an in-memory map, then in a per-key file, and runs the model only when both miss; the result
 * is then stored in both places. Methods that touch the shared state synchronize on the instance.
 */
package id.co.cynolin.admin;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OnnxValue;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

final class NativeMiniLm implements AutoCloseable {
    /**
     * Both hashes go into every cache key, so changing either one leaves vectors cached earlier
     * unreachable; the stored model file must also match MODEL_HASH.
     */
    static final String MODEL_HASH =
            "66fc00f5f29afcaff34092e1bdd20008ca3918265a82fb9695a551e510cc4ebc";
    static final String TOKEN_HASH =
            "749880d2cc2b81460c7132aca961e604b2ac59ae6ad1e0b39bee232b9bde4662";
    /**
     * MAX_TOKENS caps the tokenizer output, MAX_CHARS caps the normalized text, and MAX_VECTORS
     * caps both the in-memory map and the number of vector files.
     */
    private static final int MAX_TOKENS = 128;
    private static final int MAX_CHARS = 512;
    private static final int MAX_VECTORS = 4096;

    private final Context context;
    private final File directory;
    /**
     * The third argument turns on access order, so a get() moves an entry to the end and the first
     * key is always the least recently used.
     */
    private final LinkedHashMap<String, float[]> vectors =
            new LinkedHashMap<>(64, .75f, true);
    private OrtEnvironment environment;
    private OrtSession session;
    private NativeUnigram tokenizer;

    NativeMiniLm(Context context) {
        this(context, new File(context.getFilesDir(), "native-ai"));
    }

    NativeMiniLm(Context context, File directory) {
        this.context = context.getApplicationContext();
        this.directory = directory;
    }

    /**
     * Applies NFKC, replaces each match of NativeUnigram.SPACE with one space, trims the ends and
     * keeps at most the first 512 characters, so inputs that differ only in these ways share a
     * cache key.
     */
    static String normalize(String text) {
        String value = Normalizer.normalize(text, Normalizer.Form.NFKC);
        value = NativeUnigram.SPACE.matcher(value).replaceAll(" ").strip();
        return value.substring(0, Math.min(MAX_CHARS, value.length()));
    }

    synchronized boolean ready() {
        return session != null;
    }

    synchronized void load() throws Exception {
        // Calling load() again after it has succeeded does nothing.
        if (session != null) return;
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Folder AI lokal belum tersedia.");
        }
        File model = new File(directory, "model_quantized.onnx");
        if (!model.isFile() || !NativeGeoPdf.sha(model).equals(MODEL_HASH)) {
            // The copy goes to a temporary file and replaces the model only once its digest
            // matches, so a bad copy never sits under the model's name.
            File temporary = new File(directory, "model-copy.tmp");
            try (InputStream source =
                            context.getAssets().open("native-ai/model_quantized.onnx");
                    OutputStream target = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = source.read(buffer)) != -1) {
                    target.write(buffer, 0, read);
                }
            }
            if (!NativeGeoPdf.sha(temporary).equals(MODEL_HASH)) {
                temporary.delete();
                throw new IOException("Berkas model AI tidak sesuai.");
            }
            Files.move(temporary.toPath(), model.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        try (InputStream input = context.getAssets().open("native-ai/unigram.bin")) {
            tokenizer = new NativeUnigram(input);
        }
        environment = OrtEnvironment.getEnvironment();
        environment.setTelemetry(false);
        try (OrtSession.SessionOptions options = new OrtSession.SessionOptions()) {
            options.setIntraOpNumThreads(2);
            options.setInterOpNumThreads(1);
            options.setOptimizationLevel(
                    OrtSession.SessionOptions.OptLevel.ALL_OPT);
            // The session is created last, so ready() turns true only after the model and the
            // tokenizer are in place.
            session = environment.createSession(model.getAbsolutePath(), options);
        }
        // The probe runs the whole embed path. On any failure close() clears the session, ready()
        // reports false again and a later load() starts over.
        try {
            if (embed("persediaan barang gudang").length != 384) {
                throw new IOException("Keluaran model AI belum sesuai.");
            }
        } catch (Throwable error) {
            close();
            throw error;
        }
    }

    synchronized float[] embed(String text) throws Exception {
        if (session == null) throw new IllegalStateException("Aktifkan AI offline terlebih dahulu.");
        String normalized = normalize(text);
        // The key covers the model, the tokenizer hash, the pooling label and the text, so the
        // same text under other settings never shares an entry.
        String key = NativeJson.fingerprint(new JSONObject()
                .put("model", MODEL_HASH)
                .put("tokens", TOKEN_HASH)
                .put("pooling", "mean128")
                .put("text", normalized));
        float[] cached = vectors.get(key);
        // Callers get a copy, so changing a returned array cannot corrupt the cache.
        if (cached != null) return cached.clone();
        File folder = new File(directory, "vectors");
        folder.mkdirs();
        File vectorFile = new File(folder, key + ".vec");
        // A valid file holds exactly 384 floats of 4 bytes each, which is 1536 bytes; a file of
        // any other length is ignored and overwritten below.
        if (vectorFile.isFile() && vectorFile.length() == 384 * 4L) {
            try (DataInputStream input =
                            new DataInputStream(new FileInputStream(vectorFile))) {
                float[] result = new float[384];
                double norm = 0;
                for (int index = 0; index < result.length; index++) {
                    result[index] = input.readFloat();
                    if (!Float.isFinite(result[index])) {
                        throw new IOException("Cache AI tidak sah.");
                    }
                    norm += result[index] * result[index];
                }
                // Stored vectors were normalized to length 1, so a squared norm off by more than
                // 0.01 marks the file as damaged.
                if (Math.abs(norm - 1) > .01) throw new IOException("Cache AI belum sesuai.");
                // Updating the timestamp keeps vectors that are often read from being the first
                // ones pruned by lastModified.
                vectorFile.setLastModified(System.currentTimeMillis());
                remember(key, result);
                return result.clone();
            } catch (IOException ignored) {
                // A damaged or unreadable file is deleted and the vector is computed again below.
                vectorFile.delete();
            }
        }
        long[] ids = tokenizer.encode(normalized, MAX_TOKENS);
        long[][] inputIds = {ids};
        // There is one unpadded sequence, so every mask entry is 1 and every token type id stays
        // 0.
        long[][] mask = {new long[ids.length]};
        long[][] typeIds = {new long[ids.length]};
        Arrays.fill(mask[0], 1L);
        try (OnnxTensor inputTensor = OnnxTensor.createTensor(environment, inputIds);
                OnnxTensor maskTensor = OnnxTensor.createTensor(environment, mask);
                OnnxTensor typeTensor = OnnxTensor.createTensor(environment, typeIds)) {
            Map<String, OnnxTensor> inputs = new HashMap<>();
            inputs.put("input_ids", inputTensor);
            // Optional inputs are passed only when the model declares them.
            if (session.getInputNames().contains("attention_mask")) {
                inputs.put("attention_mask", maskTensor);
            }
            if (session.getInputNames().contains("token_type_ids")) {
                inputs.put("token_type_ids", typeTensor);
            }
            try (OrtSession.Result result = session.run(inputs)) {
                OnnxValue value = result.get(0);
                float[] pooled = new float[384];
                Object output = value.getValue();
                // An output of shape [1][tokens][384] is averaged over its tokens, while a
                // [1][384] output is already pooled and is copied as it is.
                if (output instanceof float[][][]) {
                    float[][][] tokens = (float[][][]) output;
                    if (tokens.length != 1
                            || tokens[0].length != ids.length
                            || tokens[0][0].length != 384) {
                        throw new IOException("Dimensi model AI belum sesuai.");
                    }
                    // Mean pooling over all token embeddings.
                    for (float[] row : tokens[0]) {
                        for (int dimension = 0; dimension < pooled.length; dimension++) {
                            // Each row is divided before it is added. With 4 tokens, each row adds
                            // a quarter of its value.
                            pooled[dimension] += row[dimension] / ids.length;
                        }
                    }
                } else if (output instanceof float[][]
                        && ((float[][]) output).length == 1
                        && ((float[][]) output)[0].length == 384) {
                    System.arraycopy(((float[][]) output)[0], 0, pooled, 0, 384);
                } else {
                    throw new IOException("Keluaran model AI tidak dikenal.");
                }
                double norm = 0;
                for (float item : pooled) {
                    if (!Float.isFinite(item)) throw new IOException("Keluaran AI belum sah.");
                    norm += item * item;
                }
                // An all-zero vector has no direction and cannot be scaled to unit length.
                if (norm <= 0) throw new IOException("Keluaran AI kosong.");
                norm = Math.sqrt(norm);
                // After scaling, a vector starting (3, 4, 0, …) has norm 5 and becomes (0.6, 0.8,
                // 0, …), so cosine() can use a plain dot product.
                for (int index = 0; index < pooled.length; index++) {
                    pooled[index] /= (float) norm;
                }
                remember(key, pooled);
                // A failed write is ignored; the vector is still returned and stays in memory.
                try (DataOutputStream output2 =
                                new DataOutputStream(new FileOutputStream(vectorFile))) {
                    for (float item : pooled) output2.writeFloat(item);
                } catch (IOException ignored) {
                }
                File[] cacheFiles = vectorFile.getParentFile().listFiles(
                        (folderName, name) -> name.endsWith(".vec"));
                // With 4098 files, the 2 with the oldest lastModified times are deleted, which
                // leaves 4096.
                if (cacheFiles != null && cacheFiles.length > MAX_VECTORS) {
                    Arrays.sort(cacheFiles,
                            Comparator.comparingLong(File::lastModified));
                    for (int i = 0; i < cacheFiles.length - MAX_VECTORS; i++) {
                        cacheFiles[i].delete();
                    }
                }
                return pooled.clone();
            }
        }
    }

    /**
     * Evicts from the front of the map, which is the least recently accessed key, until at most
     * MAX_VECTORS entries remain.
     */
    private void remember(String key, float[] value) {
        vectors.put(key, value);
        while (vectors.size() > MAX_VECTORS) {
            vectors.remove(vectors.keySet().iterator().next());
        }
    }

    /**
     * Both vectors are expected to come from embed() and so to be unit length, which makes the dot
     * product equal to the cosine. The result is clamped to [0, 1], so opposed vectors score 0.
     */
    static double cosine(float[] left, float[] right) {
        if (left.length != 384 || right.length != 384) {
            throw new IllegalArgumentException("Vektor belum sesuai.");
        }
        double value = 0;
        for (int index = 0; index < 384; index++) {
            value += left[index] * right[index];
        }
        return Math.max(0, Math.min(1, value));
    }

    /**
     * Only the in-memory map is cleared here; the vector files on disk remain for the next load().
     */
    @Override public synchronized void close() {
        if (session != null) {
            try {
                session.close();
            } catch (OrtException ignored) {
            }
        }
        session = null;
        tokenizer = null;
        vectors.clear();
    }
}
