/*
 * Seals JSON account snapshots with an AES-GCM key held in the Android Keystore and keeps them as
 * files in a no-backup directory. write encrypts into a schema envelope and atomically replaces
 * the target file, read reverses it, and remove deletes it. Each method resolves names through
 * file and is synchronized on the class. removeVerifiedForCompartment deletes the verified profile
 * only for the calling context's data directory.
 */
package id.co.cynolin.admin;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/** Device-key sealed account snapshots stored under noBackupFilesDir. */
final class NativeAccountSecure {
	private NativeAccountSecure() {}

	/**
	 * Loads the per-package AES key or creates it on first use; randomized encryption makes the
	 * cipher pick each IV, which write stores.
	 */
	private static SecretKey key(Context context) throws Exception {
		String alias = context.getPackageName() + ".account-state-v1";
		KeyStore store = KeyStore.getInstance("AndroidKeyStore");
		store.load(null);
		if (store.containsAlias(alias)) return ((KeyStore.SecretKeyEntry) store.getEntry(alias, null)).getSecretKey();
		KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
		generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
			.setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
			.setRandomizedEncryptionRequired(true).build());
		return generator.generateKey();
	}

	private static File file(Context context, String name) throws Exception {
		// Only lowercase letters, digits and hyphens are allowed, so a name cannot add separators
		// or dots to leave the directory.
		if (!name.matches("[a-z0-9-]{1,60}")) throw new IllegalArgumentException("Identitas penyimpanan akun tidak sah.");
		Context secure = NativeAccountStorage.base(context);
		File directory = new File(secure.getNoBackupFilesDir(), "account-security-v1");
		if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Penyimpanan akun belum tersedia.");
		if (Files.isSymbolicLink(directory.toPath())) throw new IOException("Penyimpanan akun tidak sah.");
		return new File(directory, name + ".sealed");
	}

	static synchronized void write(Context context, String name, JSONObject value) throws Exception {
		File output = file(context, name);
		// The random suffix keeps temporaries from colliding with each other or with the target.
		File temporary = new File(output.getParentFile(), name + "-" + UUID.randomUUID() + ".pending");
		byte[] plaintext = value.toString().getBytes(StandardCharsets.UTF_8);
		if (plaintext.length > 512 * 1024) throw new IllegalArgumentException("Data akun terlalu besar.");
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key(NativeAccountStorage.base(context)));
		// Binding package and name as associated data makes a sealed file copied under another
		// name fail on read.
		cipher.updateAAD((context.getPackageName() + "|" + name).getBytes(StandardCharsets.UTF_8));
		JSONObject envelope = new JSONObject().put("schema", 1)
			.put("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
			.put("data", Base64.encodeToString(cipher.doFinal(plaintext), Base64.NO_WRAP));
		try (FileOutputStream stream = new FileOutputStream(temporary)) {
			stream.write(envelope.toString().getBytes(StandardCharsets.UTF_8));
			// Syncing before the rename ensures the file that replaces the old snapshot is
			// complete.
			stream.getFD().sync();
		}
		try {
			Files.move(temporary.toPath(), output.toPath(), StandardCopyOption.ATOMIC_MOVE,
				StandardCopyOption.REPLACE_EXISTING);
		} finally {
			// After a successful move the temporary is gone, so this only removes it when the move
			// failed.
			Files.deleteIfExists(temporary.toPath());
		}
	}

	static synchronized JSONObject read(Context context, String name) throws Exception {
		File input = file(context, name);
		if (!input.isFile()) return null;
		// 800 KiB covers the 512 KiB plaintext cap: 524,304 ciphertext bytes encode to 699,072
		// base64 characters.
		if (input.length() > 800 * 1024 || Files.isSymbolicLink(input.toPath())) throw new IOException("Salinan akun tidak sah.");
		JSONObject envelope = new JSONObject(new String(Files.readAllBytes(input.toPath()), StandardCharsets.UTF_8));
		if (envelope.optInt("schema") != 1) throw new IOException("Salinan akun tidak dikenal.");
		byte[] iv = Base64.decode(envelope.getString("iv"), Base64.NO_WRAP);
		// The IV must be 12 bytes and the tag is 128 bits; a changed key, IV, name or data makes
		// doFinal throw.
		if (iv.length != 12) throw new IOException("Salinan akun tidak sah.");
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key(NativeAccountStorage.base(context)), new GCMParameterSpec(128, iv));
		cipher.updateAAD((context.getPackageName() + "|" + name).getBytes(StandardCharsets.UTF_8));
		return new JSONObject(new String(cipher.doFinal(Base64.decode(envelope.getString("data"), Base64.NO_WRAP)),
			StandardCharsets.UTF_8));
	}

	static synchronized void remove(Context context, String name) throws Exception {
		Files.deleteIfExists(file(context, name).toPath());
	}

	/** Removes the verified snapshot when it belongs to this context's compartment. Damaged sealed input or a
	 * failed removal destroys the device key so the snapshot can no longer be decrypted. */
	static synchronized void removeVerifiedForCompartment(Context context) throws Exception {
		JSONObject state;
		try {
			state = read(context, "verified-profile");
		} catch (Exception exception) {
			discardAuthorityKey(context);
			return;
		}
		if (state == null) return;
		JSONObject user = state.optJSONObject("account");
		String userId = user == null ? "" : user.optString("id");
		String origin = state.optString("origin");
		if (!NativeAccountStorage.accountId(userId) || origin.isBlank()) return;
		// The parent of the files directory is the context's data directory; its name must match
		// the key derived from the snapshot's origin and account id.
		if (!context.getFilesDir().getParentFile().getName()
			.equals(NativeAccountStorage.directoryKeyForOrigin(origin, userId))) return;
		try {
			remove(context, "verified-profile");
			// Syncing the directory makes the deletion durable.
			new NativeEvidence.PhotoIo().syncDirectory(file(context, "verified-profile").getParentFile());
		} catch (Exception exception) {
			discardAuthorityKey(context);
		}
	}

	/**
	 * Deleting the alias leaves every sealed file undecryptable; the next write creates a new key.
	 */
	private static void discardAuthorityKey(Context context) throws Exception {
		KeyStore store = KeyStore.getInstance("AndroidKeyStore");
		store.load(null);
		store.deleteEntry(context.getPackageName() + ".account-state-v1");
	}
}
