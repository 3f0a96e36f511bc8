/*
 * Packs a backup file into a password-protected container and unpacks it again. The container is a
 * 49-byte header with a random salt and nonce prefix, followed by the plaintext cut into 64 KiB
 * chunks, each sealed with AES-GCM under a PBKDF2-HmacSHA256 key. encrypt and decrypt both create
 * a brand-new destination through destination(), stream chunk by chunk, check the final sizes,
 * sync to disk, and delete the output if anything fails. Every chunk also authenticates the whole
 * header plus its own index, length and last-chunk flag, so edited headers, reordered chunks or
 * truncation all fail the tag check.
 */
package id.co.cynolin.admin;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

final class NativeBackupCrypto {
    /**
     * Largest legal container: 2^31 plaintext bytes make 32768 chunks, each with a 16-byte tag, so
     * 2147483648 + 524288 + 49 header bytes = 2148007985.
     */
    static final long MAX_CONTAINER = 2148007985L;
    static final int VERSION = 1, ITERATIONS = 600000, CHUNK_BYTES = 65_536;
    /**
     * Header layout: magic (8), version (1), iteration count (4), salt (16), nonce prefix (8),
     * chunk size (4), plaintext length (8), which totals 49.
     */
    static final int HEADER_BYTES = 49;
    static final long MAX_PLAIN = 2_147_483_648L;
    private static final String INVALID = "Sandi salah atau cadangan terenkripsi rusak. Data perangkat tidak diubah.";
    private static final byte[] MAGIC = new byte[]{'D','M','B','K','E','N','C',0};
    private static final int PREFIX_BYTES = 8, SALT_BYTES = 16, TAG_BITS = 128;

    private NativeBackupCrypto() {}

    /**
     * Applies only to new backups. The upper limit counts char units, while the lower limit counts
     * code points, so surrogate pairs count once toward the minimum of 12.
     */
    static void validateNewPassword(char[] password) {
        if (password == null || password.length > 256 || Character.codePointCount(password, 0, password.length) < 12) {
            throw new IllegalArgumentException("Gunakan sandi cadangan minimal 12 karakter dan maksimal 256 karakter.");
        }
    }

    /**
     * Looser than validateNewPassword so existing backups can still be opened. An over-long
     * password gets the generic wrong-password message rather than a separate error.
     */
    private static void requirePassword(char[] password) throws IOException {
        if (password == null || password.length == 0) throw new IOException("Masukkan sandi untuk membuka cadangan terenkripsi ini.");
        if (password.length > 256) throw new IOException(INVALID);
    }

    static boolean encrypted(File input) throws IOException {
        try (InputStream source = new FileInputStream(input)) { return encrypted(source); }
    }

    /**
     * Consumes up to eight bytes from the stream, so callers need a fresh stream afterwards. A
     * full magic match means the container; a ZIP local-header signature (PK 3 4) means plain
     * data; anything else, including a stream shorter than four bytes, throws.
     */
    static boolean encrypted(InputStream input) throws IOException {
        if (input == null) throw new IOException("Cadangan belum dapat dibaca.");
        byte[] prefix = new byte[MAGIC.length];
        int read = 0;
        while (read < prefix.length) {
            int count = input.read(prefix, read, prefix.length - read);
            if (count < 0) break;
            // A zero-byte read is retried with the single-byte read so a stream that returns 0
            // cannot spin forever.
            if (count == 0) {
                int single = input.read();
                if (single < 0) break;
                prefix[read++] = (byte) single;
            } else read += count;
        }
        if (read == MAGIC.length && Arrays.equals(prefix, MAGIC)) return true;
        if (read >= 4 && prefix[0] == 'P' && prefix[1] == 'K' && prefix[2] == 3 && prefix[3] == 4) return false;
        throw new IOException("Format cadangan tidak dikenal atau berkas terpotong. Pilih cadangan yang utuh.");
    }

    /**
     * A fresh salt and nonce prefix per backup means the same password and data never reuse a
     * key/nonce pair across files.
     */
    private static byte[] header(long plainBytes) {
        byte[] salt = new byte[SALT_BYTES], prefix = new byte[PREFIX_BYTES];
        SecureRandom random = new SecureRandom();
        random.nextBytes(salt); random.nextBytes(prefix);
        return ByteBuffer.allocate(HEADER_BYTES).put(MAGIC).put((byte) VERSION)
            .putInt(ITERATIONS).put(salt).put(prefix).putInt(CHUNK_BYTES)
            .putLong(plainBytes).array();
    }

    /**
     * Checks every fixed field and returns the declared plaintext length. The salt and prefix are
     * skipped here because key() and cipher() read them by offset.
     */
    private static long parse(byte[] header) throws IOException {
        if (header.length != HEADER_BYTES) throw new IOException(INVALID);
        ByteBuffer buffer = ByteBuffer.wrap(header);
        byte[] magic = new byte[MAGIC.length];
        buffer.get(magic);
        if (!Arrays.equals(magic, MAGIC) || buffer.get() != VERSION || buffer.getInt() != ITERATIONS) throw new IOException(INVALID);
        ((Buffer) buffer).position(buffer.position() + SALT_BYTES + PREFIX_BYTES);
        int chunk = buffer.getInt(); long plainBytes = buffer.getLong();
        // Rounds up: for example, 100000 bytes gives 2 chunks. The int bound keeps chunk indexes
        // valid for cipher().
        long chunks = (plainBytes + CHUNK_BYTES - 1L) / CHUNK_BYTES;
        if (chunk != CHUNK_BYTES || plainBytes <= 0 || plainBytes > MAX_PLAIN || chunks > Integer.MAX_VALUE)
            throw new IOException(INVALID);
        return plainBytes;
    }

    private static SecretKeySpec key(char[] password, byte[] header) throws GeneralSecurityException {
        // The salt starts at offset 13: eight magic bytes, then one version byte and four
        // iteration bytes.
        byte[] salt = Arrays.copyOfRange(header, MAGIC.length + 5, MAGIC.length + 5 + SALT_BYTES);
        PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, 256);
        byte[] encoded = null;
        try {
            encoded = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return new SecretKeySpec(encoded, "AES");
        } finally {
            spec.clearPassword(); Arrays.fill(salt, (byte) 0); if (encoded != null) Arrays.fill(encoded, (byte) 0);
        }
    }

    /**
     * Builds a 12-byte GCM nonce from the 8-byte header prefix and the 4-byte chunk index, so
     * nonces are unique within one file.
     */
    private static Cipher cipher(int mode, SecretKeySpec key, byte[] header, int chunk, int length, boolean last)
            throws GeneralSecurityException {
        if (chunk < 0) throw new IllegalArgumentException("Nomor potongan cadangan di luar batas.");
        byte[] nonce = ByteBuffer.allocate(12)
            .put(header, MAGIC.length + 5 + SALT_BYTES, PREFIX_BYTES).putInt(chunk).array();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, key, new GCMParameterSpec(TAG_BITS, nonce));
        cipher.updateAAD(header);
        // The 9 extra AAD bytes tie each tag to its position, its length and whether it is the
        // final chunk. Dropping trailing chunks therefore fails, because the new last chunk was
        // sealed with a flag of 0.
        cipher.updateAAD(ByteBuffer.allocate(9).putInt(chunk).putInt(length).put((byte) (last ? 1 : 0)).array());
        return cipher;
    }

    /**
     * Like the read loop in encrypted(), but a short stream is an error here, because every header
     * and chunk must be complete.
     */
    private static void exact(InputStream input, byte[] buffer, int length) throws IOException {
        int read = 0;
        while (read < length) {
            int count = input.read(buffer, read, length - read);
            if (count < 0) throw new EOFException(INVALID);
            if (count == 0) {
                int single = input.read();
                if (single < 0) throw new EOFException(INVALID);
                buffer[read++] = (byte) single;
            } else read += count;
        }
    }

    /**
     * Requires a distinct, existing, non-symlinked regular source file, and a destination that
     * does not yet exist in a real directory. createNewFile makes the claim atomic, so a
     * concurrent creator loses.
     */
    private static void destination(File source, File destination) throws IOException {
        if (source == null || destination == null || source.getCanonicalFile().equals(destination.getCanonicalFile())
            || !source.isFile() || Files.isSymbolicLink(source.toPath()) || destination.exists())
            throw new IOException("Gunakan berkas persiapan cadangan yang baru; sumber tidak boleh ditimpa.");
        File parent = destination.getCanonicalFile().getParentFile();
        if (parent == null || !parent.isDirectory() || Files.isSymbolicLink(parent.toPath()))
            throw new IOException("Folder persiapan cadangan belum tersedia.");
        if (!destination.createNewFile()) throw new IOException("Berkas persiapan cadangan sudah dipakai.");
    }

    static void encrypt(File source, File destination, char[] password) throws Exception {
        validateNewPassword(password);
        // The length is read once up front; after the loop the source is checked again for extra
        // bytes or a size change, to catch a file that grew or shrank mid-copy.
        long plainBytes = source.length();
        if (plainBytes <= 0 || plainBytes > MAX_PLAIN) throw new IOException("Ukuran cadangan melebihi batas aman.");
        byte[] header = header(plainBytes);
        byte[] plain = new byte[CHUNK_BYTES];
        // The output file is created before the try, so the finally block can remove it if key
        // derivation, reading or writing fails.
        destination(source, destination);
        boolean committed = false;
        try (InputStream input = new BufferedInputStream(new FileInputStream(source));
             FileOutputStream output = new FileOutputStream(destination)) {
            SecretKeySpec key = key(password, header);
            output.write(header);
            long remaining = plainBytes; int index = 0;
            while (remaining > 0) {
                int length = (int) Math.min(CHUNK_BYTES, remaining);
                exact(input, plain, length);
                byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, key, header, index, length, length == remaining)
                    .doFinal(plain, 0, length);
                output.write(encrypted); Arrays.fill(encrypted, (byte) 0);
                remaining -= length; index++;
            }
            if (input.read() != -1 || source.length() != plainBytes)
                throw new IOException("Sumber cadangan berubah selama perlindungan. Coba buat ulang.");
            output.getFD().sync();
            // Each chunk adds a 16-byte tag. For example, 100000 plaintext bytes give 49 + 100000
            // + 2·16 = 100081 bytes.
            long expected = HEADER_BYTES + plainBytes + ((plainBytes + CHUNK_BYTES - 1) / CHUNK_BYTES) * 16L;
            if (destination.length() != expected || destination.length() > MAX_CONTAINER)
                throw new IOException("Cadangan terenkripsi belum lengkap.");
            committed = true;
        } finally {
            Arrays.fill(plain, (byte) 0);
            if (!committed) Files.deleteIfExists(destination.toPath());
        }
    }

    static void decrypt(File source, File destination, char[] password) throws Exception {
        requirePassword(password);
        // The smallest valid file is the header plus one plaintext byte and its tag.
        if (source.length() < HEADER_BYTES + 17L || source.length() > MAX_CONTAINER) {
            throw new IOException(INVALID);
        }
        byte[] header = new byte[HEADER_BYTES], cipherBlock = new byte[CHUNK_BYTES + 16];
        boolean created = false, committed = false;
        try (InputStream input = new BufferedInputStream(new FileInputStream(source))) {
            exact(input, header, HEADER_BYTES);
            long plainBytes = parse(header);
            long chunks = (plainBytes + CHUNK_BYTES - 1) / CHUNK_BYTES;
            long expectedBytes = HEADER_BYTES + plainBytes + chunks * 16L;
            // The size is checked against the header before the slow 600000-iteration key
            // derivation, so a malformed file is rejected cheaply and no output file is created.
            if (source.length() != expectedBytes) throw new IOException(INVALID);
            SecretKeySpec key = key(password, header);
            // The output file is created only after the header and size are accepted; created
            // limits cleanup to a file this call made.
            destination(source, destination); created = true;
            try (FileOutputStream output = new FileOutputStream(destination)) {
                long remaining = plainBytes; int index = 0;
                while (remaining > 0) {
                    int plainLength = (int) Math.min(CHUNK_BYTES, remaining);
                    int cipherLength = plainLength + 16;
                    exact(input, cipherBlock, cipherLength);
                    byte[] chunk = cipher(Cipher.DECRYPT_MODE, key, header, index, plainLength,
                        remaining == plainLength).doFinal(cipherBlock, 0, cipherLength);
                    try {
                        if (chunk.length != plainLength) throw new IOException(INVALID);
                        output.write(chunk);
                    } finally {
                        Arrays.fill(chunk, (byte) 0);
                    }
                    remaining -= plainLength; index++;
                }
                if (input.read() != -1 || source.length() != expectedBytes
                    || destination.length() != plainBytes)
                    throw new IOException(INVALID);
                output.getFD().sync();
                committed = true;
            }
        } catch (GeneralSecurityException error) {
            throw new IOException(INVALID, error);
        } finally {
            Arrays.fill(cipherBlock, (byte) 0);
            // Removes a partly written plaintext so a failed restore leaves no partial output
            // behind.
            if (created && !committed) Files.deleteIfExists(destination.toPath());
        }
    }
}
