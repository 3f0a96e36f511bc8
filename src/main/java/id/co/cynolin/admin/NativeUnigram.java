/*
 * Loads a binary tokenizer model and turns text into token id arrays. The model holds a magic
 * header, exactly 250,002 scored pieces and a normalizer blob made of a double-array trie followed
 * by replacement bytes. encode() first normalizes the text by replacing the longest trie match at
 * each position. It then splits the text on whitespace, prefixes each word with U+2581 and
 * segments each word by Viterbi search for the highest total piece score. The ids are wrapped with
 * 0 and 2 and cut to maxTokens. Characters that no piece covers become id 3, and runs of them are
 * merged into one.
 */
package id.co.cynolin.admin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/** Unigram tokenizer with deterministic Viterbi segmentation. */
final class NativeUnigram {
    /**
     * Matches runs of Unicode separators together with tab, newline, vertical tab, form feed,
     * carriage return and NEL.
     */
    static final Pattern SPACE = Pattern.compile("[\\p{Z}\\t\\n\\x0B\\f\\r\\u0085]+");
    /**
     * Maps piece text to its id and score. If a text appears twice, the later id replaces the
     * earlier one.
     */
    private final Map<String, Piece> vocabulary = new HashMap<>(350_000);
    /**
     * Units of the normalizer trie, read little-endian from the blob.
     */
    private final int[] chars;
    private final byte[] replacements;
    /**
     * Length of the longest piece in UTF-16 chars. It bounds how far segment() looks ahead from
     * each start.
     */
    private int maxLength;
    /**
     * Starts at positive infinity so that taking the minimum finds the lowest piece score.
     */
    private double unknownScore = Double.POSITIVE_INFINITY;
    NativeUnigram(InputStream input) throws IOException {
        // DataInputStream reads the counts, lengths and scores big-endian. The trie inside the
        // normalizer blob is decoded little-endian further down.
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(input))) {
            byte[] magic = new byte[5];
            data.readFully(magic);
            if (!java.util.Arrays.equals(magic, "DMUG1".getBytes(StandardCharsets.US_ASCII))) {
                throw new IOException("Tokenizer tidak sah.");
            }
            int size = data.readInt();
            if (size != 250_002) throw new IOException("Kosakata model tidak sesuai.");
            for (int id = 0; id < size; id++) {
                int length = data.readUnsignedShort();
                // Each piece is an unsigned 16-bit byte length from 1 to 256, the UTF-8 bytes,
                // then a double score.
                if (length < 1 || length > 256) throw new IOException("Token tidak sah.");
                byte[] raw = new byte[length];
                data.readFully(raw);
                String token = new String(raw, StandardCharsets.UTF_8);
                double score = data.readDouble();
                if (!Double.isFinite(score)) throw new IOException("Nilai token tidak sah.");
                vocabulary.put(token, new Piece(id, score));
                maxLength = Math.max(maxLength, token.length());
                unknownScore = Math.min(unknownScore, score);
            }
            // Placing the unknown score 10 below the lowest real score means a known piece
            // covering the same character always wins.
            unknownScore -= 10d;
            int normalizerSize = data.readInt();
            // The minimum of 1,028 bytes is the 4-byte trie length plus the smallest allowed trie
            // of 1,024 bytes.
            if (normalizerSize < 1_028 || normalizerSize > 4_000_000) {
                throw new IOException("Normalizer tidak sah.");
            }
            byte[] normalizer = new byte[normalizerSize];
            data.readFully(normalizer);
            ByteBuffer header = ByteBuffer.wrap(normalizer).order(ByteOrder.LITTLE_ENDIAN);
            int trieBytes = header.getInt();
            // The trie must be a non-zero multiple of 1,024 bytes. The check also leaves at least
            // one byte for the replacement table.
            if (trieBytes < 1_024 || trieBytes % 1_024 != 0 || trieBytes >= normalizer.length - 4) {
                throw new IOException("Normalizer tidak sah.");
            }
            chars = new int[trieBytes / 4];
            for (int index = 0; index < chars.length; index++) chars[index] = header.getInt();
            replacements = new byte[normalizer.length - trieBytes - 4];
            header.get(replacements);
        }
    }
    /**
     * Scans left to right. At each position it replaces the longest trie match with its
     * zero-terminated replacement bytes, or copies one UTF-8 sequence unchanged.
     */
    String normalize(String text) {
        byte[] source = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int position = 0;
        while (position < source.length) {
            // Each scan starts from the root unit chars[0], with no match found yet.
            int node = chars[0], match = 0, offset = 0, next = 0;
            for (int index = position; index < source.length; index++) {
                // The child index is the current index XOR the unit's offset XOR the input byte.
                // An index outside the array ends the walk.
                next ^= offset(node) ^ (source[index] & 0xff);
                if (next < 0 || next >= chars.length) break;
                node = chars[next];
                // The unit's label must equal the byte, and the high bit must be clear. A leaf
                // unit has that bit set, so it never matches here.
                if ((node & 0x800000ff) != (source[index] & 0xff)) break;
                // Bit 8 marks a unit with a value. Its leaf sits at offset XOR index, and the low
                // 31 bits of the leaf give the replacement start. Later hits overwrite earlier
                // ones, so the longest match wins.
                if (((node >>> 8) & 1) == 1) {
                    int childNode = offset(node) ^ next;
                    if (childNode >= 0 && childNode < chars.length) {
                        match = index - position + 1;
                        offset = chars[childNode] & 0x7fffffff;
                    }
                }
            }
            // Copies replacement bytes up to the terminating zero or the end of the table, then
            // skips the matched input bytes.
            if (match > 0 && offset < replacements.length) {
                while (offset < replacements.length && replacements[offset] != 0) out.write(replacements[offset++]);
                position += match;
                continue;
            }
            int first = source[position] & 0xff;
            // The lead byte gives the sequence length. For example, 0xE3 gives 3. The copy is
            // clamped so a truncated sequence at the end of the text does not read past it.
            int length = first < 0x80 ? 1 : first < 0xe0 ? 2 : first < 0xf0 ? 3 : 4;
            int copy = Math.min(length, source.length - position);
            out.write(source, position, copy);
            position += copy;
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
    /**
     * Returns a start id 0, the piece ids and an end id 2, with at most maxTokens ids in total.
     * For example, maxTokens 4 keeps the start, two pieces and the end.
     */
    long[] encode(String text, int maxTokens) {
        List<Integer> ids = new ArrayList<>();
        ids.add(0);                                  // start marker
        String normalized = normalize(text);
        for (String word : SPACE.split(normalized.strip())) {
            if (word.isEmpty()) continue;
            segment("\u2581" + word, ids);
            // A long word can push the list past maxTokens - 1 before this check stops the loop.
            // The trim below removes the excess.
            if (ids.size() >= maxTokens - 1) break;
        }
        if (ids.size() > maxTokens - 1) ids = new ArrayList<>(ids.subList(0, maxTokens - 1));
        ids.add(2);                                  // end marker
        long[] result = new long[ids.size()];
        for (int index = 0; index < result.length; index++) result[index] = ids.get(index);
        return result;
    }
    /**
     * best[i] holds the highest total score for splitting the first i chars. previous and pieceId
     * record the last piece of that split, so the path can be traced back from the end.
     */
    private void segment(String word, List<Integer> output) {
        int length = word.length();
        double[] best = new double[length + 1];
        java.util.Arrays.fill(best, Double.NEGATIVE_INFINITY);
        best[0] = 0d;
        int[] previous = new int[length + 1];
        int[] pieceId = new int[length + 1];
        java.util.Arrays.fill(previous, -1);
        for (int start = 0; start < length; start += Character.charCount(word.codePointAt(start))) {
            // Positions that no split can reach are skipped as starting points.
            if (!Double.isFinite(best[start])) continue;
            int firstEnd = start + Character.charCount(word.codePointAt(start));
            boolean knownSingle = false;
            // Candidate ends advance by whole code points, so a surrogate pair is never split.
            // They stop at maxLength chars from the start.
            for (int end = firstEnd; end <= length && end - start <= maxLength; end += Character.charCount(word.codePointAt(end))) {
                Piece piece = vocabulary.get(word.substring(start, end));
                // Only ids from 4 to 250,000 can be matched, so the marker and unknown ids are
                // never produced from text.
                if (piece != null && piece.id() > 3 && piece.id() < 250_001) {
                    double score = best[start] + piece.score();
                    if (score > best[end]) { best[end] = score; previous[end] = start; pieceId[end] = piece.id(); }
                    if (end == firstEnd) knownSingle = true;
                }
                // Stops at the end of the word before codePointAt(end) is called on a position
                // past the last char.
                if (end == length) break;
            }
            // A code point becomes unknown only when no one-code-point piece covers it and that
            // choice beats the best score so far.
            if (!knownSingle && best[start] + unknownScore > best[firstEnd]) {
                best[firstEnd] = best[start] + unknownScore;
                previous[firstEnd] = start;
                pieceId[firstEnd] = 3;
            }
        }
        List<Integer> reverse = new ArrayList<>();
        for (int end = length; end > 0; end = previous[end]) {
            // A position with no predecessor cannot be traced further, so one unknown id is
            // emitted and the trace stops.
            if (previous[end] < 0) { reverse.add(3); break; }
            reverse.add(pieceId[end]);
        }
        boolean previousUnknown = false;
        // Walks the reversed trace forward and drops an unknown id that directly follows another.
        // For example, ids 3, 3, 17 become 3, 17.
        for (int index = reverse.size() - 1; index >= 0; index--) {
            int current = reverse.get(index);
            if (current != 3 || !previousUnknown) output.add(current);
            previousUnknown = current == 3;
        }
    }
    /**
     * Returns the unit's bits above bit 9, shifted left by 8 more places when bit 9 is set. For
     * example, a unit with bit 9 set and 5 in the upper bits gives 1,280.
     */
    private int offset(int node) { return node >>> 10 << ((node & 0x200) >>> 6); }
    private record Piece(int id, double score) { }
}
