/*
 * Checks for, downloads, verifies and hands off installation of a newer build of the running app.
 * The callers' entry points are check(), resume() and close(). Network and file work runs on one
 * background thread through work(), which tags each job with a generation token; after a cancel or
 * close, stale jobs fail in checkActive and their posted results are dropped in post. A release
 * descriptor is fetched, parsed and compared with the installed version and signer. The APK is
 * then streamed into a temporary cache file, hashed, checked against the package manager and
 * renamed to a hash-named file. Finally it is offered to the system installer through a content
 * URI.
 */
package id.co.cynolin.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import id.co.cynolin.admin.NativeUpdatePolicy.Release;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

final class NativeUpdates implements AutoCloseable {
        /**
         * A job receives the token it was started with, so it can pass that token to checkActive,
         * open and post.
         */
        private interface Work {
                void run(int token) throws Exception;
        }

        private final Activity activity;
        /**
         * Consulted twice before installing: when the user asks to install, and again just before
         * the installer is launched.
         */
        private final BooleanSupplier mayInstall;
        private final Handler main = new Handler(Looper.getMainLooper());
        private final ExecutorService worker = Executors.newSingleThreadExecutor();
        /**
         * Incremented by every work() and every cancel(); a job whose token no longer equals this
         * value is stale.
         */
        private final AtomicInteger generation = new AtomicInteger();
        /**
         * Volatile because close() sets it on the main thread while the worker reads it in
         * checkActive.
         */
        private volatile boolean closed;
        /**
         * Holds the most recent connection from open(); cancel() disconnects it from the main
         * thread so a blocked connect or read on the worker ends with an exception.
         */
        private volatile HttpsURLConnection connection;
        private AlertDialog dialog;
        private ProgressBar progress;
        private TextView progressText;
        /**
         * Set by ready(); these outlive the dialog so that install() and resume() can use them
         * after the user returns.
         */
        private Release pendingRelease;
        private File pendingFile;
        /**
         * Blocks a second job while one runs; every posted result clears it, and so does cancel().
         */
        private boolean busy;
        /**
         * Set just before the unknown-sources settings screen is opened, so resume() knows to
         * continue the install flow.
         */
        private boolean awaitingPermission;

        NativeUpdates(Activity activity, BooleanSupplier mayInstall) {
                this.activity = activity;
                this.mayInstall = mayInstall;
        }

        private boolean alive() {
                return !closed && !activity.isFinishing() && !activity.isDestroyed();
        }

        /**
         * Converts density-independent pixels to pixels, rounding to the nearest pixel; at density
         * 2.75, dp(24) gives 66.
         */
        private int dp(int value) {
                return Math.round(value * activity.getResources().getDisplayMetrics().density);
        }

        /**
         * The token and liveness are checked when the runnable executes, not when it is posted, so
         * a result queued just before a cancel is still discarded.
         */
        private void post(int token, Runnable action) {
                main.post(() -> {
                        if (alive() && generation.get() == token) action.run();
                });
        }

        private void dismiss() {
                if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                }
        }

        private void info(String title, String message) {
                if (!alive()) return;
                dismiss();
                dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton("Mengerti", null).show();
        }

        /**
         * Invalidates the running job so its next checkActive throws, and so any result it posts
         * is ignored. busy is cleared at once; a new job queues behind the old one on the single
         * worker thread.
         */
        private void cancel() {
                generation.incrementAndGet();
                HttpsURLConnection active = connection;
                if (active != null) active.disconnect();
                busy = false;
                dismiss();
        }

        /**
         * The interrupt check covers shutdownNow() from close(). The exception this throws reaches
         * work()'s catch, but its error dialog is dropped because the token is already stale.
         */
        private void checkActive(int token) throws IOException {
                if (closed || generation.get() != token || Thread.currentThread().isInterrupted()) {
                        throw new IOException("Pemeriksaan dibatalkan.");
                }
        }

        /**
         * Builds the cancellable progress dialog. The bar stays indeterminate until download()
         * posts its first byte count. Both the Cancel button and a back press or outside touch
         * route to cancel().
         */
        private void progress(String title) {
                dismiss();
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(dp(24), dp(12), dp(24), dp(8));
                progressText = new TextView(activity);
                progressText.setTextSize(16);
                progressText.setTextColor(0xfff7fbff);
                NativeUiTheme.textFace(progressText, false);
                progressText.setText("Menghubungi layanan perusahaan…");
                layout.addView(progressText);
                progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
                progress.setProgressTintList(ColorStateList.valueOf(0xffb8ddff));
                progress.setIndeterminateTintList(ColorStateList.valueOf(0xffb8ddff));
                progress.setIndeterminate(true);
                progress.setMax(100);
                layout.addView(progress, new LinearLayout.LayoutParams(-1, dp(32)));
                dialog = new AlertDialog.Builder(activity).setTitle(title).setView(layout)
                        .setNegativeButton("Batal", (d, w) -> cancel()).setOnCancelListener(d -> cancel()).show();
        }

        /**
         * Ignores the request when the activity is gone or another job is running. Otherwise it
         * claims busy, takes a fresh token and shows the progress dialog before queueing the job.
         * Failures become one generic dialog, with a separate text for socket timeouts.
         */
        private void work(String title, Work work) {
                if (!alive() || busy) return;
                busy = true;
                int token = generation.incrementAndGet();
                progress(title);
                worker.execute(() -> {
                        try {
                                work.run(token);
                        } catch (Exception problem) {
                                post(token, () -> {
                                        busy = false;
                                        info("Pembaruan belum selesai",
                                                problem instanceof SocketTimeoutException
                                                ? "Sambungan terlalu lama. Periksa internet lalu coba lagi. Catatan dan foto tetap tersimpan."
                                                : "Pembaruan belum dapat diproses. Periksa internet atau coba lagi nanti. Catatan dan foto tetap tersimpan.");
                                });
                        } finally {
                                // Runs on the worker after success or failure, so no connection
                                // stays open between jobs.
                                HttpsURLConnection active = connection;
                                if (active != null) {
                                        active.disconnect();
                                        connection = null;
                                }
                        }
                });
        }

        /**
         * Runs only when the package name matches one fixed value; any other package just gets an
         * informational dialog.
         */
        void check() {
                if (!activity.getPackageName().equals("id.co.cynolin.admin.nativeapp")) {
                        info("Aplikasi uji", "Pembaruan ini untuk aplikasi utama Sentosa Raya. Paket uji tetap terpisah.");
                        return;
                }
                work("Memeriksa pembaruan", token -> {
                        HttpsURLConnection active = open("https://updates.example/apk/latest.json", token, "application/json");
                        final byte[] body;
                        try (InputStream stream = active.getInputStream();
                                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                                byte[] part = new byte[8192];
                                int size;
                                while ((size = stream.read(part)) != -1) {
                                        checkActive(token);
                                        // The size is checked before writing, so the descriptor
                                        // never exceeds 64 KiB; with 60,000 bytes held, an
                                        // 8,192-byte chunk (68,192 total) is rejected.
                                        if (output.size() + size > 65_536) throw new IOException("Daftar versi terlalu besar.");
                                        output.write(part, 0, size);
                                }
                                body = output.toByteArray();
                        } finally {
                                active.disconnect();
                        }

                        // The release's declared signer must equal the installed app's signer hash
                        // before any dialog offers it; a mismatch ends in the generic error
                        // dialog.
                        Release release = NativeUpdatePolicy.parse(body, activity.getPackageName());
                        PackageInfo current = installed();
                        if (!release.signerSha256().equals(signer(current))) throw new IOException("Penanda aplikasi tidak cocok.");
                        // A final check before posting, so a cancel during parsing or signer
                        // lookup produces no dialog.
                        checkActive(token);
                        post(token, () -> {
                                busy = false;
                                // Version is tested before minSdk. Only a release that is newer
                                // and compatible with this device reaches showRelease.
                                if (release.versionCode() <= current.getLongVersionCode()) {
                                        info("Aplikasi sudah terbaru", "Versi di perangkat ini: " + current.versionName
                                                + ".\n\nCatatan, foto, draf dan antrean tetap tersimpan.");
                                } else if (release.minSdk() > Build.VERSION.SDK_INT) {
                                        info("Belum cocok untuk perangkat ini", "Versi baru memerlukan Android yang lebih baru. Aplikasi sekarang tetap dapat digunakan.");
                                } else {
                                        showRelease(release);
                                }
                        });
                });
        }

        /**
         * Shows version, size and notes, and starts the download on confirmation. The size is
         * shown in MiB with one decimal; 12,582,912 bytes prints as 12.0 MB. Blank notes are
         * skipped.
         */
        private void showRelease(Release release) {
                if (!alive()) return;
                dismiss();
                StringBuilder message = new StringBuilder();
                message.append("Versi ").append(release.versionName()).append(" tersedia.\n")
                        .append("Ukuran unduhan ").append(String.format(Locale.ROOT, "%.1f MB", release.sizeBytes() / 1_048_576.0))
                        .append(".\n\nPembaruan dipasang di atas aplikasi sekarang. Jangan hapus aplikasi lama.");
                for (String item : release.notes()) {
                        if (!item.isBlank()) message.append("\n\n• ").append(item);
                }
                dialog = new AlertDialog.Builder(activity).setTitle("Pembaruan tersedia")
                        .setMessage(message.toString()).setPositiveButton("Unduh pembaruan", (d, w) -> download(release))
                        .setNegativeButton("Nanti", null).show();
        }

        /**
         * Registers the connection in the shared field before connecting, so cancel() can abort a
         * slow connect. Redirects are disabled, so a 301 or 302 fails the 200 check. Compressed
         * responses are refused, so the bytes read, counted and hashed are exactly the bytes sent.
         */
        private HttpsURLConnection open(String source, int token, String accept) throws Exception {
                checkActive(token);
                HttpsURLConnection active = (HttpsURLConnection) new URL(source).openConnection();
                connection = active;
                active.setInstanceFollowRedirects(false);
                active.setConnectTimeout(15_000);
                active.setReadTimeout(15_000);
                active.setUseCaches(false);
                active.setRequestMethod("GET");
                active.setRequestProperty("Accept", accept);
                active.setRequestProperty("Accept-Encoding", "identity");
                active.setRequestProperty("Cookie", "");
                active.connect();
                if (active.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("Layanan unduhan belum tersedia.");
                }
                String encoding = active.getHeaderField("Content-Encoding");
                if (encoding != null && !encoding.equalsIgnoreCase("identity")) {
                        throw new IOException("Format unduhan tidak cocok.");
                }
                return active;
        }

        /**
         * Creates at most one directory level under the cache dir. It rejects the folder if it is
         * a symbolic link or if its canonical parent is not the canonical cache dir.
         */
        private File directory() throws Exception {
                File cacheRoot = activity.getCacheDir();
                File root = new File(cacheRoot, "app-updates-v1");
                if (!root.isDirectory() && !root.mkdir()) throw new IOException("Ruang unduhan belum tersedia.");
                if (!Files.isDirectory(root.toPath(), LinkOption.NOFOLLOW_LINKS)
                        || !root.getCanonicalFile().getParentFile().equals(cacheRoot.getCanonicalFile())) {
                        throw new IOException("Folder unduhan tidak sah.");
                }
                return root;
        }

        /**
         * Files are named by their expected SHA-256, so a release already downloaded and still
         * valid is reused without touching the network.
         */
        private void download(Release release) {
                work("Mengunduh pembaruan", token -> {
                        // Any exception thrown here ends the job before anything is written to
                        // disk.
                        NativeUpdatePolicy.apkUrl(release.apkUrl(), release.versionCode());
                        File root = directory();
                        File target = new File(root, release.sha256() + ".apk");
                        if (target.exists()) {
                                try {
                                        verify(target, release, token);
                                        post(token, () -> {
                                                busy = false;
                                                ready(release, target);
                                        });
                                        return;
                                } catch (Exception keep) {
                                        // Checked first so that a cancel during verification,
                                        // which also throws, does not delete the cached file.
                                        checkActive(token);
                                        if (!Files.isRegularFile(target.toPath(), LinkOption.NOFOLLOW_LINKS)
                                                || !target.getCanonicalFile().getParentFile().equals(root.getCanonicalFile())
                                                || !target.delete()) {
                                                throw new IOException("Berkas unduhan belum dapat diganti.");
                                        }
                                }
                        }

                        // A random name plus createNewFile, which fails when the file already
                        // exists, keeps each attempt on its own fresh part file.
                        File temporary = new File(root, UUID.randomUUID() + ".part");
                        if (!temporary.createNewFile()) throw new IOException("Unduhan belum dapat disiapkan.");
                        try {
                                HttpsURLConnection active = open(release.apkUrl(), token,
                                        "application/vnd.android.package-archive");
                                // getContentLengthLong returns -1 when the server sends no length,
                                // so only a declared length is compared.
                                if (active.getContentLengthLong() >= 0
                                        && active.getContentLengthLong() != release.sizeBytes()) {
                                        throw new IOException("Ukuran unduhan tidak cocok.");
                                }
                                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                                long total = 0;
                                long reported = 0;
                                // A total wall-clock limit of 15 minutes; the 15-second read
                                // timeout alone would not stop a server that trickles bytes.
                                long deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(15);
                                try (InputStream source = active.getInputStream();
                                        FileOutputStream output = new FileOutputStream(temporary)) {
                                        byte[] buffer = new byte[65_536];
                                        int size;
                                        while ((size = source.read(buffer)) != -1) {
                                                checkActive(token);
                                                if (System.nanoTime() > deadline) throw new IOException("Unduhan melewati batas.");
                                                total += size;
                                                // Stops as soon as the count passes the declared
                                                // size or 256 MiB (268,435,456 bytes), whichever is
                                                // smaller.
                                                if (total > release.sizeBytes() || total > 256L * 1024L * 1024L) {
                                                        throw new IOException("Unduhan melewati batas.");
                                                }
                                                output.write(buffer, 0, size);
                                                digest.update(buffer, 0, size);
                                                // Progress is throttled to about one update per MiB.
                                                // reported starts at 0, so the first chunk always
                                                // updates the bar. The next update comes once total
                                                // passes the previous total plus 1,048,576. With
                                                // sizeBytes 20,971,520 and total 10,485,760, the bar
                                                // shows 50.
                                                if (total >= reported) {
                                                        // Copied into an effectively final local because the
                                                        // lambda runs later on the main thread while total
                                                        // keeps changing.
                                                        long value = total;
                                                        post(token, () -> {
                                                                progress.setIndeterminate(false);
                                                                progress.setProgress((int) (value * 100 / release.sizeBytes()));
                                                                progressText.setText("Mengunduh " + (value * 100 / release.sizeBytes()) + "% · catatan tetap tersimpan");
                                                        });
                                                        reported = total + (1024 * 1024);
                                                }
                                        }
                                        // Flushes the written bytes to storage before the file is
                                        // verified and renamed.
                                        output.getFD().sync();
                                } finally {
                                        active.disconnect();
                                }
                                checkActive(token);
                                // The hash was computed while streaming; verify below reads the
                                // file back from disk and also checks the package contents.
                                if (total != release.sizeBytes() || !hex(digest.digest()).equals(release.sha256())) {
                                        throw new IOException("Berkas unduhan belum utuh.");
                                }
                                verify(temporary, release, token);
                                // Both files are in the same folder, so the rename publishes the
                                // complete file under its final name in one step.
                                if (!temporary.renameTo(target)) throw new IOException("Unduhan belum dapat diselesaikan.");
                                checkActive(token);
                                post(token, () -> {
                                        busy = false;
                                        ready(release, target);
                                });
                        } finally {
                                // After a successful rename the part file no longer exists, so
                                // this removes leftovers only on failure or cancel.
                                if (temporary.exists()) temporary.delete();
                        }
                });
        }

        private PackageInfo installed() throws Exception {
                return activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        }

        /**
         * Requires exactly one content signer and returns the lowercase hex SHA-256 of that
         * certificate's bytes; a missing package, missing signing info or any other signer count
         * throws.
         */
        private static String signer(PackageInfo pkg) throws Exception {
                if (pkg == null || pkg.signingInfo == null) throw new IOException("Identitas aplikasi tidak tersedia.");
                Signature[] signatures = pkg.signingInfo.getApkContentsSigners();
                if (signatures == null || signatures.length != 1) throw new IOException("Penanda aplikasi tidak cocok.");
                return hex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray()));
        }

        private static String hex(byte[] value) {
                StringBuilder text = new StringBuilder();
                // Masking with 255 avoids sign extension, so byte -1 prints as ff rather than a
                // negative value.
                for (byte item : value) text.append(String.format(Locale.ROOT, "%02x", item & 255));
                return text.toString();
        }

        /**
         * Used for a cached file, a freshly downloaded file and again right before install. It
         * checks the file's location and size, re-hashes it, then asks the package manager to read
         * the archive.
         */
        private void verify(File file, Release release, int token) throws Exception {
                checkActive(token);
                File root = directory();
                if (!Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)
                        || !file.getCanonicalFile().getParentFile().equals(root.getCanonicalFile())
                        || file.length() != release.sizeBytes()) {
                        throw new IOException("Berkas pembaruan tidak cocok.");
                }
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long total = 0;
                try (InputStream input = new FileInputStream(file)) {
                        byte[] buffer = new byte[65_536];
                        int size;
                        while ((size = input.read(buffer)) != -1) {
                                checkActive(token);
                                total += size;
                                // Stops early if the file grew after the length check above.
                                if (total > release.sizeBytes()) throw new IOException("Ukuran berubah.");
                                digest.update(buffer, 0, size);
                        }
                }
                if (total != release.sizeBytes() || !hex(digest.digest()).equals(release.sha256())) {
                        throw new IOException("Berkas pembaruan tidak utuh.");
                }
                PackageManager manager = activity.getPackageManager();
                PackageInfo current = installed();
                PackageInfo candidate = manager.getPackageArchiveInfo(file.getAbsolutePath(),
                        PackageManager.GET_SIGNING_CERTIFICATES);
                // The archive must match the release on package name, version code, version name
                // and minSdk. It must also be newer than the installed build, runnable on this
                // device, and signed by the same single signer as both the installed app and the
                // release.
                if (candidate == null || !activity.getPackageName().equals(candidate.packageName)
                        || candidate.getLongVersionCode() != release.versionCode()
                        || !release.versionName().equals(candidate.versionName)
                        || candidate.getLongVersionCode() <= current.getLongVersionCode()
                        || candidate.applicationInfo == null
                        || candidate.applicationInfo.minSdkVersion != release.minSdk()
                        || candidate.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT
                        || !signer(candidate).equals(signer(current))
                        || !signer(candidate).equals(release.signerSha256())) {
                        throw new IOException("Paket bukan pembaruan aplikasi ini.");
                }
        }

        /**
         * Remembers the verified file so the install can be retried, or resumed after the
         * permission screen, without downloading again.
         */
        private void ready(Release release, File file) {
                if (!alive()) return;
                dismiss();
                pendingRelease = release;
                pendingFile = file;
                dialog = new AlertDialog.Builder(activity).setTitle("Pembaruan siap dipasang")
                        .setMessage("Versi " + release.versionName() + " sudah diunduh dan diperiksa.\n\nPilih Pasang pembaruan, lalu ikuti konfirmasi Android. Jangan hapus aplikasi lama. Catatan dan foto tetap disimpan.")
                        .setPositiveButton("Pasang pembaruan", (d, w) -> install())
                        .setNegativeButton("Nanti", null).show();
        }

        private void install() {
                if (pendingRelease == null || pendingFile == null || !alive()) return;
                if (!mayInstall.getAsBoolean()) {
                        info("Selesaikan pekerjaan dulu", "Tunggu proses pekerjaan selesai dan simpan isian sebagai draf. Setelah itu buka Info aplikasi untuk memasang pembaruan.");
                        return;
                }
                // Without the install-unknown-apps permission, the user is sent to its settings
                // screen; resume() picks up when the activity returns.
                if (!activity.getPackageManager().canRequestPackageInstalls()) {
                        dismiss();
                        dialog = new AlertDialog.Builder(activity).setTitle("Izinkan pemasangan pembaruan")
                                .setMessage("Android meminta izin untuk memasang pembaruan dari Sentosa Raya. Aktifkan Izinkan dari sumber ini, lalu kembali ke aplikasi.")
                                .setPositiveButton("Buka pengaturan", (d, w) -> {
                                        try {
                                                awaitingPermission = true;
                                                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                                        Uri.parse("package:" + activity.getPackageName())));
                                        } catch (Exception closed) {
                                                awaitingPermission = false;
                                                info("Pengaturan belum terbuka", "Buka Pengaturan Android dan izinkan pemasangan untuk Sentosa Raya, lalu coba Pasang pembaruan lagi.");
                                        }
                                })
                                .setNegativeButton("Nanti", null).show();
                        return;
                }

                Release release = pendingRelease;
                File file = pendingFile;
                // The file is verified again in the background because it sits on disk between the
                // download and this tap.
                work("Memeriksa paket pembaruan", token -> {
                        verify(file, release, token);
                        checkActive(token);
                        post(token, () -> {
                                busy = false;
                                dismiss();
                                // mayInstall is checked again after verification, since the
                                // condition may have changed while the job ran.
                                if (!mayInstall.getAsBoolean()) {
                                        info("Selesaikan pekerjaan dulu", "Simpan isian dan tunggu proses pekerjaan selesai. Buka kembali Info aplikasi untuk memasang pembaruan.");
                                        return;
                                }
                                try {
                                        Uri uri = new Uri.Builder().scheme("content")
                                                .authority(activity.getPackageName() + ".updates")
                                                .appendPath("apk").appendPath(file.getName()).build();
                                        Intent intent = new Intent(Intent.ACTION_VIEW)
                                                .setDataAndType(uri, "application/vnd.android.package-archive")
                                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        // Also supplying the URI as clip data lets the
                                        // read-permission grant apply to it.
                                        intent.setClipData(ClipData.newRawUri("Pembaruan Sentosa Raya", uri));
                                        activity.startActivity(intent);
                                } catch (Exception closed) {
                                        info("Pemasangan belum terbuka", "Pemasang Android belum dapat dibuka. Berkas pembaruan tetap tersimpan; coba lagi dari Periksa pembaruan.");
                                }
                        });
                });
        }

        /**
         * Continues the flow only if the settings screen was opened from install(). A granted
         * permission goes straight back to install(); otherwise the ready dialog is shown again.
         */
        void resume() {
                if (!alive() || !awaitingPermission) return;
                awaitingPermission = false;
                if (activity.getPackageManager().canRequestPackageInstalls()) {
                        install();
                } else if (pendingRelease != null && pendingFile != null) {
                        ready(pendingRelease, pendingFile);
                }
        }

        /**
         * closed is set first so alive() turns false and work() refuses new jobs. cancel() and
         * shutdownNow() stop the running job, and removing callbacks drops results already queued
         * for the main thread.
         */
        @Override
        public void close() {
                closed = true;
                cancel();
                worker.shutdownNow();
                main.removeCallbacksAndMessages(null);
        }
}
