package id.co.cynolin.admin;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeAssistantMemory {
    /**
     * A note holds at most 300 characters after whitespace is collapsed, and a memory holds at
     * most 12 notes.
     */
    private static final int MAX_NOTE = 300, MAX_NOTES = 12;

    private NativeAssistantMemory() {}

    private static JSONObject jsonOf(Object... values) {
        return NativeSupply.obj(values);
    }

    private static void need(boolean ok, String message) {
        if (!ok) throw new IllegalStateException(message);
    }

    /**
     * Rejects text that looks like a credential or identity number: the listed keywords as whole
     * words, "pin" followed by 4 to 8 digits, the listed phrases anywhere, 16 digits even when
     * split by spaces, dots or dashes (such as "1234 5678 9012 3456"), or text that is only 4 to 8
     * digits.
     */
    private static boolean sensitive(String text) {
        String clean = text.toLowerCase(Locale.ROOT);
        return clean.matches("(?s).*\\b(nik|otp|password|passwd|sandi|secret|token|apikey)\\b.*") ||
            clean.matches("(?s).*\\bpin\\s*[:=-]?\\s*[0-9]{4,8}\\b.*") ||
            List.of(
                "kata sandi", "katasandi", "sandi akun", "kode verifikasi",
                "kode rahasia", "nomor induk", "api key", "api_key",
                "private key", "recovery key", "kunci pemulihan", "bearer ",
                "pin akun", "pin akses", "kode pin"
            ).stream().anyMatch(clean::contains) ||
            clean.matches("(?s).*(?:[0-9][\\s.-]*){16}.*") ||
            clean.matches("[0-9]{4,8}");
    }

    private static String note(String raw) {
        if (raw == null) throw new IllegalArgumentException("Tulis catatan yang ingin diingat.");
        // Whitespace runs, including tabs and newlines, become one space before the checks. Only
        // other control characters are rejected, and the length counts the collapsed text.
        String value = raw.trim().replaceAll("\\s+", " ");
        if (value.isBlank() || value.length() > MAX_NOTE ||
            value.matches("(?s).*[\\p{Cntrl}].*")) {
            throw new IllegalArgumentException("Catatan memakai 1 sampai " + MAX_NOTE + " karakter biasa.");
        }
        if (sensitive(value)) {
            throw new IllegalArgumentException(
                "Sandi, NIK, kode verifikasi, dan nomor identitas pribadi tidak boleh disimpan sebagai ingatan asisten."
            );
        }
        return value;
    }

    static Scope capture(NativeFeatureHost host) {
        if (host == null || host.store() == null || host.accountId() == null ||
            !NativeAccountStorage.accountId(host.accountId())) {
            throw new IllegalStateException("Masuk akun terlebih dahulu sebelum memakai ingatan pribadi.");
        }
        // Runtime exceptions from the scope checks keep their own message. Only checked
        // exceptions, such as a failed path lookup, are wrapped.
        try {
            return new Scope(host);
        } catch (RuntimeException error) {
            throw error;
        } catch (Exception error) {
            throw new IllegalStateException("Ingatan pribadi belum dapat dibuka pada ruang kerja ini.", error);
        }
    }

    /**
     * Returns an empty memory when nothing is stored or when the stored generation differs. Any
     * malformed content fails rather than being partly read.
     */
    static Memory load(Context context, Scope scope) throws Exception {
        need(context != null && scope != null, "Ruang ingatan belum tersedia.");
        // The site lease is always taken before NativeAccountStorage.class, the same order as in
        // save and clear. Keeping one order avoids a deadlock between them.
        synchronized (NativeSiteDataLifecycle.lease(scope.store, scope.site)) {
            scope.check(context);
            synchronized (NativeAccountStorage.class) {
                // Identity is checked on both sides of the read, so a switch of account, site or
                // job desk during the read is reported.
                scope.checkIdentity(context);
                JSONObject envelope;
                try {
                    envelope = NativeAccountSecure.read(context, scope.key());
                } catch (Exception error) {
                    throw new IllegalStateException(
                        "Ingatan pribadi belum dapat dibaca. Data akun dan catatan kerja tidak diubah.",
                        error
                    );
                }
                scope.checkIdentity(context);
                if (envelope == null) return Memory.empty();
                try {
                    // Exactly five keys are accepted, so an envelope with extra fields is rejected
                    // rather than ignored.
                    need(envelope.optInt("schema") == 1 && envelope.length() == 5 &&
                        envelope.optString("kind").equals("assistant-private-memory") &&
                        envelope.has("scope") && envelope.has("memory") && envelope.has("generation"),
                        "Format ingatan pribadi belum dikenal.");
                    JSONObject identity = envelope.optJSONObject("scope"),
                        value = envelope.optJSONObject("memory");
                    need(identity != null && value != null &&
                        NativeJson.canonical(identity).equals(NativeJson.canonical(scope.identity())),
                        "Ingatan tidak sesuai ruang akun, lokasi, dan tugas ini.");
                    // The type check comes first because optLong would turn a missing value into 0
                    // and parse a numeric string.
                    need(envelope.opt("generation") instanceof Number,
                        "Versi ruang ingatan belum sah.");
                    // A different generation means the stored memory belongs to another generation
                    // of this site's data, so it is ignored rather than treated as an error.
                    if (envelope.optLong("generation") != scope.generation()) {
                        return Memory.empty();
                    }
                    need(value.length() == 3 && value.opt("lastRoute") instanceof String &&
                        value.opt("lastTitle") instanceof String, "Rincian ingatan pribadi belum sah.");
                    JSONArray array = value.optJSONArray("notes");
                    need(array != null && array.length() <= MAX_NOTES, "Daftar ingatan pribadi belum sah.");
                    List<String> notes = new ArrayList<>();
                    for (int index = 0; index < array.length(); index++) {
                        // optString would convert a non-string entry to text, so the type is
                        // checked first.
                        need(array.opt(index) instanceof String, "Catatan ingatan pribadi belum sah.");
                        notes.add(array.optString(index));
                    }
                    // The constructor repeats every note and route rule, so stored data that
                    // breaks them is rejected here too.
                    return new Memory(notes, value.optString("lastRoute"), value.optString("lastTitle"));
                } catch (Exception error) {
                    throw new IllegalStateException(
                        "Ingatan pribadi belum dapat dibaca. Gunakan Lupakan ingatan bila ingin menghapus hanya ingatan ini.",
                        error
                    );
                }
            }
        }
    }

    static void save(Context context, Scope scope, Memory value) throws Exception {
        need(context != null && scope != null && value != null, "Catatan ingatan belum tersedia.");
        synchronized (NativeSiteDataLifecycle.lease(scope.store, scope.site)) {
            scope.check(context);
            synchronized (NativeAccountStorage.class) {
                scope.checkIdentity(context);
                // Rebuilding the memory validates it again before it is written.
                Memory checked = new Memory(value.notes, value.lastRoute, value.lastTitle);
                NativeAccountSecure.write(context, scope.key(), jsonOf(
                    "schema", 1, "kind", "assistant-private-memory",
                    "scope", scope.identity(), "generation", scope.generation(),
                    "memory", checked.json()
                ));
                scope.checkIdentity(context);
            }
        }
    }

    static void clear(Context context, Scope scope) throws Exception {
        need(context != null && scope != null, "Ruang ingatan belum tersedia.");
        synchronized (NativeSiteDataLifecycle.lease(scope.store, scope.site)) {
            scope.check(context);
            synchronized (NativeAccountStorage.class) {
                scope.checkIdentity(context);
                NativeAccountSecure.remove(context, scope.key());
                scope.checkIdentity(context);
            }
        }
    }

    /**
     * Snapshot of the account, origin, site, job desk, files directory and site data generation at
     * capture time. Every access checks that the live host still matches it.
     */
    static final class Scope {
        /**
         * Held weakly so the scope does not keep the host alive. Once the host is gone, every
         * check fails.
         */
        private final WeakReference<NativeFeatureHost> owner;
        private final NativeStore store;
        private final String accountId, origin, site, jobDesk, compartment;
        private final long generation;

        private Scope(NativeFeatureHost host) throws Exception {
            this.owner = new WeakReference<>(host);
            this.store = host.store();
            this.accountId = host.accountId();
            this.origin = NativeAccountStorage.serviceOrigin(store.context());
            this.site = host.site();
            this.jobDesk = host.jobDesk();
            this.compartment = store.context().getFilesDir().getCanonicalPath();
            this.generation = NativeSiteDataLifecycle.generation(store, site);
            // Checking here makes capture fail at once on a stale generation or a mismatched
            // workspace.
            check(store.context());
        }

        String accountId() { return accountId; }

        String origin() { return origin; }

        String site() { return site; }

        String jobDesk() { return jobDesk; }

        long generation() { return generation; }

        private JSONObject identity() {
            return NativeAssistantMemory.jsonOf(
                "accountId", accountId, "origin", origin, "site", site, "jobDesk", jobDesk
            );
        }

        private void checkIdentity(Context context) throws Exception {
            NativeFeatureHost host = owner.get();
            // The store must be the same instance, not just an equal one.
            need(host != null && host.store() == store && host.accountId().equals(accountId) &&
                host.site().equals(site) && host.jobDesk().equals(jobDesk),
                "Akun, lokasi, atau tugas berubah. Buka ingatan pada ruang kerja yang aktif.");
            need(NativeAccountStorage.accountId(accountId) &&
                accountId.equals(NativeAccountStorage.activeAccountId(context)) &&
                origin.equals(NativeAccountStorage.serviceOrigin(context)),
                "Masuk akun terlebih dahulu sebelum memakai ingatan pribadi.");
            need(NativeAccountPolicy.JOBS.contains(jobDesk) && !site.isBlank() &&
                site.length() <= 80 && !site.matches("(?s).*[\\p{Cntrl}].*"),
                "Pilih lokasi dan tugas sebelum memakai ingatan pribadi.");
            // The files directory must still be this account's own compartment, and both contexts
            // must share one no-backup directory.
            need(NativeAccountStorage.scoped(store.context()) &&
                compartment.equals(NativeAccountStorage.contextFor(context, accountId).getFilesDir()
                    .getCanonicalPath()) &&
                NativeAccountStorage.base(context).getNoBackupFilesDir().getCanonicalFile()
                    .equals(NativeAccountStorage.base(store.context()).getNoBackupFilesDir()
                        .getCanonicalFile()),
                "Ruang penyimpanan akun berubah. Ingatan akun lain tidak dibaca.");
            if (host.activity() != null) {
                need(!host.activity().isFinishing() && !host.activity().isDestroyed(),
                    "Halaman sudah ditutup. Buka kembali bantuan aplikasi.");
            }
        }

        private void check(Context context) throws Exception {
            checkIdentity(context);
            NativeSiteDataLifecycle.requireGeneration(store, site, generation);
        }

        /**
         * The key comes from the same four identity values, so a different account, origin, site
         * or job desk uses a different entry. It keeps 40 of the 64 hex digits:
         * "assistant-memory-" plus 40 hex characters.
         */
        private String key() throws Exception {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                identity().toString().getBytes(StandardCharsets.UTF_8)
            );
            StringBuilder hex = new StringBuilder();
            for (byte item : digest) hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return "assistant-memory-" + hex.substring(0, 40);
        }
    }

    static final class Memory {
        private final List<String> notes;
        private final String lastRoute, lastTitle;

        private Memory(List<String> source, String route, String title) {
            if (source == null || source.size() > MAX_NOTES) {
                throw new IllegalArgumentException("Ingatan maksimal " + MAX_NOTES + " catatan.");
            }
            List<String> values = new ArrayList<>();
            for (String item : source) {
                String note = note(item);
                // Here, notes that differ only in case are an error, while withNote ignores them.
                if (values.stream().anyMatch(value -> value.equalsIgnoreCase(note))) {
                    throw new IllegalArgumentException("Ada catatan ingatan yang sama.");
                }
                values.add(note);
            }
            String nextRoute = route == null ? "" : route.trim(),
                nextTitle = title == null ? "" :
                    title.trim().replaceAll("\\s+", " ");
            if (nextRoute.length() > 180 || nextTitle.length() > 180 ||
                !nextRoute.matches("[A-Za-z0-9:@~._ -]*") ||
                nextTitle.matches("(?s).*[\\p{Cntrl}].*") ||
                sensitive(nextRoute) || sensitive(nextTitle)) {
                throw new IllegalArgumentException("Rincian langkah terakhir tidak dapat disimpan.");
            }
            String routeText = nextRoute.toLowerCase(Locale.ROOT);
            // Account, backup and site pages, and any route naming settings, delete, reset or
            // clear, are never remembered. For example, "sites:home" is rejected.
            if (List.of("account:", "backup:", "sites:").stream()
                .anyMatch(routeText::startsWith) || routeText.contains("settings") ||
                routeText.contains("delete") || routeText.contains("reset") ||
                routeText.contains("clear")) {
                throw new IllegalArgumentException(
                    "Halaman akun dan tindakan pribadi tidak disimpan sebagai langkah terakhir."
                );
            }
            // Route and title must both be empty or both be set.
            if (nextRoute.isBlank() != nextTitle.isBlank()) {
                throw new IllegalArgumentException("Nama dan halaman langkah terakhir harus lengkap.");
            }
            notes = List.copyOf(values);
            lastRoute = nextRoute;
            lastTitle = nextTitle;
        }

        static Memory empty() { return new Memory(List.of(), "", ""); }

        List<String> notes() { return notes; }

        String lastRoute() { return lastRoute; }

        String lastTitle() { return lastTitle; }

        Memory withNote(String raw) {
            String value = note(raw);
            // Adding a note that is already present, ignoring case, returns this memory unchanged
            // instead of failing.
            for (String item : notes) if (item.equalsIgnoreCase(value)) return this;
            if (notes.size() >= MAX_NOTES) {
                throw new IllegalArgumentException(
                    "Sudah ada " + MAX_NOTES + " catatan. Lupakan ingatan lama sebelum menambah catatan."
                );
            }
            List<String> values = new ArrayList<>(notes);
            values.add(value);
            return new Memory(values, lastRoute, lastTitle);
        }

        Memory withLast(String route, String title) {
            return new Memory(notes, route, title);
        }

        JSONObject json() {
            return NativeAssistantMemory.jsonOf(
                "notes", new JSONArray(notes), "lastRoute", lastRoute, "lastTitle", lastTitle
            );
        }
    }
}
