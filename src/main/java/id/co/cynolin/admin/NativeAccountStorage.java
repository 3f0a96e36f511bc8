/*
 * Keeps each account's files, databases, caches and preferences apart by wrapping the app context
 * in a Scope that redirects every storage call into a per-account subfolder or name prefix. The
 * scope key comes from the account id plus, on QA builds, a hash of the chosen service origin, so
 * test servers never share data with production. The active account id lives in
 * NativeAccountSecure storage and is cached per package name in memory. The selected origin is
 * kept in one private preferences file that selectQaOrigin writes, selectCompanyOrigin clears and
 * serviceOrigin reads.
 */
package id.co.cynolin.admin;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

final class NativeAccountStorage {
    static final String PRODUCTION_ORIGIN = "https://service.example";
    /**
     * Maps package name to active account id, with "" meaning none. It is filled lazily by
     * activeAccountId and updated by activate, and both hold the class lock around it.
     */
    private static final Map<String, String> activeIds = new HashMap<>();

    private NativeAccountStorage() {
    }

    static boolean accountId(String id) {
        return id != null && id.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}");
    }

    /**
     * Also checks the application context, because a Scope returns itself from
     * getApplicationContext.
     */
    static boolean scoped(Context context) {
        return context instanceof Scope || context.getApplicationContext() instanceof Scope;
    }

    /**
     * Non-QA builds always get the production origin. On QA builds a stored value is used only if
     * it still passes qaOrigin, so a bad or outdated entry falls back to production.
     */
    static String serviceOrigin(Context context) {
        String production = PRODUCTION_ORIGIN;
        if (!NativeQaBuild.current()) {
            return production;
        }
        SharedPreferences preferences = base(context).getSharedPreferences("account-qa-routing", Context.MODE_PRIVATE);
        String selected = preferences.getString("origin", production);
        return qaOrigin(selected) ? selected : production;
    }

    private static boolean qaOrigin(String value) {
        if (value == null || !value.matches("https://(?:localhost|127\\.0\\.0\\.1):[1-9][0-9]{0,4}")) return false;
        try {
            int port = new URI(value).getPort();
            return port >= 1 && port <= 65535;
        } catch (Exception ignored) {
            return false;
        }
    }

    static void selectQaOrigin(Context context, String value) {
        if (!NativeQaBuild.current() || !qaOrigin(value)) {
            throw new IllegalArgumentException("Alamat simulasi hanya tersedia pada APK uji lokal.");
        }
        // commit() is used rather than apply() so that a failed write surfaces as an exception
        // instead of being lost.
        if (!base(context).getSharedPreferences("account-qa-routing", Context.MODE_PRIVATE)
                .edit().putString("origin", value).commit()) {
            throw new IllegalStateException("Alamat simulasi belum tersimpan.");
        }
    }

    static void selectCompanyOrigin(Context context) {
        if (!NativeQaBuild.current()) {
            throw new IllegalStateException("Pengaturan ini hanya tersedia pada APK uji.");
        }
        // Clearing the QA origin is refused while an account is active, since its data sits under
        // the QA-hashed scope key.
        if (!activeAccountId(context).isBlank()) {
            throw new IllegalStateException("Keluar dari akun uji terlebih dahulu.");
        }
        if (!base(context).getSharedPreferences("account-qa-routing", Context.MODE_PRIVATE)
                .edit().remove("origin").commit()) {
            throw new IllegalStateException("Alamat perusahaan belum tersimpan.");
        }
    }

    static String directoryKey(Context context, String accountId) {
        return directoryKeyForOrigin(serviceOrigin(context), accountId);
    }

    /**
     * An empty id maps to "bootstrap". The production origin keeps the bare id as its key, and any
     * other origin becomes "qa-" + the first 8 SHA-256 bytes of the origin as 16 lowercase hex
     * digits + "-" + account.
     */
    static String directoryKeyForOrigin(String origin, String accountId) {
        String account = accountId.isEmpty() ? "bootstrap" : accountId;
        if (origin.equals(PRODUCTION_ORIGIN)) return account;
        // Other origins get a separate namespace derived from a hash of the origin.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(origin.getBytes(StandardCharsets.UTF_8));
            StringBuilder originKey = new StringBuilder();
            for (int i = 0; i < 8; i++) originKey.append(String.format(Locale.ROOT, "%02x", bytes[i] & 0xff));
            return "qa-" + originKey + "-" + account;
        } catch (Exception ignored) {
            throw new IllegalStateException("Lingkup simulasi belum dapat diperiksa.");
        }
    }

    /**
     * Strips Scope wrappers, moves to the application context, then strips again in case that
     * context is itself a Scope, so callers always reach the unscoped base.
     */
    static Context base(Context context) {
        Context value = context;
        while (value instanceof Scope) value = ((Scope) value).getBaseContext();
        Context application = value.getApplicationContext();
        if (application != null) value = application;
        while (value instanceof Scope) value = ((Scope) value).getBaseContext();
        return value;
    }

    static Context contextFor(Context context, String accountId) {
        // Null is rejected, an empty id is allowed and maps to the bootstrap scope, and any other
        // value must be a lowercase UUID.
        if (accountId == null || (!accountId.isEmpty() && !accountId(accountId))) {
            throw new IllegalArgumentException("Akun penyimpanan belum sah.");
        }
        return new Scope(base(context), directoryKey(context, accountId));
    }

    static synchronized String activeAccountId(Context context) {
        String process = context.getPackageName();
        // Once cached, the value is never reread from secure storage; only activate changes it.
        if (activeIds.containsKey(process)) return activeIds.get(process);
        String value = "";
        try {
            JSONObject state = NativeAccountSecure.read(base(context), "active-account");
            String found = state == null ? "" : state.optString("accountId");
            // A missing state, read error or malformed id all leave "", and that "" is cached as
            // well.
            if (accountId(found)) value = found;
        } catch (Exception ignored) {
        }
        activeIds.put(process, value);
        return value;
    }

    /**
     * Passing "" records that no account is active. The cache is updated only after the write
     * succeeds, so a throwing write leaves the old value in place.
     */
    static synchronized void activate(Context context, String accountId) throws Exception {
        if (!accountId.isEmpty() && !accountId(accountId)) {
            throw new IllegalArgumentException("Akun belum dapat dikonfirmasi.");
        }
        NativeAccountSecure.write(base(context), "active-account", new JSONObject()
                .put("schema", 1)
                .put("accountId", accountId));
        activeIds.put(context.getPackageName(), accountId);
    }

    /**
     * Creates the folder if needed, then refuses it if the path is a symbolic link.
     */
    private static File directory(File value) {
        if (!value.isDirectory() && !value.mkdirs()) {
            throw new IllegalStateException("Ruang kerja akun belum tersedia.");
        }
        if (Files.isSymbolicLink(value.toPath())) {
            throw new IllegalStateException("Ruang kerja akun tidak sah.");
        }
        return value;
    }

    private static final class Scope extends ContextWrapper {
        private final String scopeId;

        Scope(Context base, String scopeId) {
            super(base);
            this.scopeId = scopeId;
        }

        @Override
        public File getFilesDir() {
            // Files go to <base files>/account-data-v1/<scope>/files, and the parent of that
            // folder also holds the databases folder used below.
            return directory(new File(getBaseContext().getFilesDir(), "account-data-v1/" + scopeId + "/files"));
        }

        @Override
        public File getCacheDir() {
            return directory(new File(getBaseContext().getCacheDir(), "account-data-v1/" + scopeId));
        }

        @Override
        public File getNoBackupFilesDir() {
            return directory(new File(getBaseContext().getNoBackupFilesDir(), "account-data-v1/" + scopeId));
        }

        /**
         * The name pattern excludes "/", so a name cannot leave the scope's databases folder.
         */
        @Override
        public File getDatabasePath(String name) {
            if (!name.matches("[A-Za-z0-9._-]{1,100}")) {
                throw new IllegalArgumentException("Nama database tidak sah.");
            }
            // Calling getFilesDir also creates the files folder as a side effect.
            return new File(directory(new File(getFilesDir().getParentFile(), "databases")), name);
        }

        @Override
        public SQLiteDatabase openOrCreateDatabase(
            String name,
            int mode,
            SQLiteDatabase.CursorFactory factory
        ) {
            // The mode argument is not consulted. The database always opens with create-if-needed
            // and write-ahead logging at the scoped path.
            return SQLiteDatabase.openDatabase(
                getDatabasePath(name).getAbsolutePath(),
                factory,
                SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING
            );
        }

        @Override
        public SQLiteDatabase openOrCreateDatabase(
            String name,
            int mode,
            SQLiteDatabase.CursorFactory factory,
            DatabaseErrorHandler handler
        ) {
            return SQLiteDatabase.openDatabase(
                getDatabasePath(name).getAbsolutePath(),
                factory,
                SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.ENABLE_WRITE_AHEAD_LOGGING,
                handler
            );
        }

        @Override
        public boolean deleteDatabase(String name) {
            return SQLiteDatabase.deleteDatabase(getDatabasePath(name));
        }

        @Override
        public String[] databaseList() {
            String[] values = directory(new File(getFilesDir().getParentFile(), "databases")).list();
            return values == null ? new String[0] : values;
        }

        @Override
        public SharedPreferences getSharedPreferences(String name, int mode) {
            if (!name.matches("[A-Za-z0-9._-]{1,100}")) {
                throw new IllegalArgumentException("Nama pengaturan tidak sah.");
            }
            // Preferences stay in the base context's store, separated only by the
            // "account-<scope>-" name prefix.
            return getBaseContext().getSharedPreferences("account-" + scopeId + "-" + name, mode);
        }

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            return new FileInputStream(file(name));
        }

        @Override
        public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
            // Only MODE_APPEND is honoured; any other mode bits are ignored and the file is
            // truncated.
            boolean append = (mode & Context.MODE_APPEND) != 0;
            return new FileOutputStream(file(name), append);
        }

        private File file(String name) {
            if (!name.matches("[A-Za-z0-9._-]{1,160}")) {
                throw new IllegalArgumentException("Nama berkas tidak sah.");
            }
            return new File(getFilesDir(), name);
        }

        @Override
        public boolean deleteFile(String name) {
            return file(name).delete();
        }

        @Override
        public String[] fileList() {
            String[] values = getFilesDir().list();
            return values == null ? new String[0] : values;
        }

        @Override
        public Context getApplicationContext() {
            // Returning itself keeps code that asks for the application context inside this
            // account's scope.
            return this;
        }
    }
}
