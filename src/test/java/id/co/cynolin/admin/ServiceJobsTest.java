package id.co.cynolin.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import id.co.cynolin.stubs.AssistantStub;
import id.co.cynolin.stubs.OpenDirectory;
import id.co.cynolin.stubs.StandInCamera;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

/** Jobs that reach the company's other services: logistics exchange, online assistant, updates. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi",
        shadows = {StandInCamera.Preview.class, StandInCamera.Session.class, StandInCamera.Reader.class,
                OpenDirectory.class})
public class ServiceJobsTest {
    private static String signIn(AppDriver app, String folder, String desk) throws Exception {
        app.launch(folder);
        return app.perform("tap Infrastruktur", "type Email = info@company.example",
                "type Kata sandi = pengelola-delta-01", "tap Masuk", "wait", "tap " + desk, "wait");
    }

    @Test
    public void assistantAnswersOnlineAndReadsADocumentUntilTheQuotaRunsOut() throws Exception {
        AppDriver app = new AppDriver();
        signIn(app, "target/tests/service-assistant", "Operator");
        String screen = app.perform("tap ✦", "type Ceritakan pekerjaanmu = apa itu tegangan geser pada tanah?",
                "tap Kirim", "wait");
        assertTrue(screen, screen.contains("Layanan pengganti setempat") && screen.contains("apa itu tegangan geser pada tanah?"));
        File sheet = new File("target/tests/service-assistant/stok-solar.csv");
        Files.writeString(sheet.toPath(), "barang,jumlah,satuan\nsolar,1200,liter\noli mesin,40,liter\n");
        screen = app.perform("tap +", "pick " + sheet.getPath(), "wait");
        assertTrue(screen, screen.contains("Berkas siap dibaca"));
        screen = app.perform("type Tanyakan isi berkas… = berapa jumlah solar?", "tap Kirim", "wait");
        assertTrue(screen, screen.contains("Kutipan berkas yang memuat kata dari pertanyaan:") && screen.contains("CSV · R2C1: solar"));
        AssistantStub.quotaExceeded(true);
        try {
            screen = app.perform("tap ×", "type Ceritakan pekerjaanmu = bagaimana tanah lempung menyusut?", "tap Kirim", "wait");
        } finally {
            AssistantStub.quotaExceeded(false);
        }
        assertTrue(screen, screen.contains("Batas pertanyaan sedang tercapai. Coba lagi nanti."));
    }

    @Test
    public void updateCheckFindsNoneThenDownloadsAndHandsANewerOneToTheInstaller() throws Exception {
        File host = new File("target/tests/service-update/host").getAbsoluteFile();
        File apk = new File(host, "releases/104/Admin-App.apk");
        Certificate cert = signedApk(apk, 104, "0.16.3");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        String name = RuntimeEnvironment.getApplication().getPackageName();
        // The host gives the installed app its signing certificate, as Android does.
        shadowOf(pm).getInternalMutablePackageInfo(name).signingInfo = signing(cert);
        String signer = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()));
        System.setProperty("stubs.updates", host.getPath());
        manifest(host, 103, "0.16.2", apk, signer);
        AppDriver app = new AppDriver();
        app.launch("target/tests/service-update");
        String screen = app.perform("tap Infrastruktur", "tap Periksa pembaruan", "wait");
        assertTrue(screen, screen.contains("Aplikasi sudah terbaru") && screen.contains("0.16.2"));

        manifest(host, 104, "0.16.3", apk, signer);
        // Robolectric cannot read an APK's signature (its jar verifier is native): the host's
        // parser is played by registering what Android would read from each downloaded file.
        PackageInfo parsed = pm.getPackageArchiveInfo(apk.getPath(), 0);
        parsed.signingInfo = signing(cert);
        File downloads = new File(app.activity().getCacheDir(), "app-updates-v1");
        Thread parser = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                File[] files = downloads.listFiles();
                for (File file : files == null ? new File[0] : files) shadowOf(pm).setPackageArchiveInfo(file.getAbsolutePath(), parsed);
                try { Thread.sleep(2); } catch (InterruptedException stop) { return; }
            }
        });
        parser.start();
        try {
            screen = app.perform("tap Mengerti", "tap Periksa pembaruan", "wait");
            assertTrue(screen, screen.contains("Pembaruan tersedia") && screen.contains("Versi 0.16.3 tersedia."));
            screen = app.perform("tap Unduh pembaruan", "wait");
            assertTrue(screen, screen.contains("Pembaruan siap dipasang"));
            shadowOf(pm).setCanRequestPackageInstalls(true);
            screen = app.perform("tap Pasang pembaruan", "wait");
        } finally {
            parser.interrupt();
        }
        assertTrue(screen, screen.contains("act=android.intent.action.VIEW dat=content://" + name + ".updates/")
                && screen.contains("typ=application/vnd.android.package-archive"));
    }

    private static SigningInfo signing(Certificate cert) throws Exception {
        SigningInfo info = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info)).setSignatures(new Signature[] {new Signature(cert.getEncoded())});
        return info;
    }

    private static void manifest(File host, int code, String name, File apk, String signer) throws Exception {
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath())));
        Files.writeString(new File(host, "latest.json").toPath(), "{\"schema\":1,\"packageName\":\"id.co.cynolin.admin.nativeapp\","
                + "\"channel\":\"internal\",\"versionCode\":" + code + ",\"versionName\":\"" + name + "\",\"minSdk\":26,"
                + "\"apkUrl\":\"https://www.updates.example/apk/releases/" + code + "/Admin-App.apk\",\"sizeBytes\":" + apk.length()
                + ",\"sha256\":\"" + sha + "\",\"signerSha256\":\"" + signer + "\",\"publishedAt\":\"2025-01-02T03:04:05Z\","
                + "\"notes\":[\"Perbaikan pengiriman laporan.\"]}");
    }

    /** Builds the app's manifest at another version with aapt2 and signs it with the stand-in's key. */
    private static Certificate signedApk(File apk, int code, String name) throws Exception {
        File work = apk.getParentFile();
        work.mkdirs();
        File manifest = new File(work, "AndroidManifest.xml"), unsigned = new File(work, "unsigned.apk");
        Files.writeString(manifest.toPath(), Files.readString(new File("../src/main/AndroidManifest.xml").toPath())
                .replace("android:versionCode=\"103\"", "android:versionCode=\"" + code + "\"")
                .replace("android:versionName=\"0.16.2\"", "android:versionName=\"" + name + "\""));
        Process aapt = new ProcessBuilder("aapt2", "link", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "--manifest", manifest.getPath(), "-o", unsigned.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("stub.tls.password").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("stub.tls.keystore"))) { keys.load(in, password); }
        String alias = keys.aliases().nextElement();
        Certificate[] chain = keys.getCertificateChain(alias);
        JarSigner signer = new JarSigner.Builder((PrivateKey) keys.getKey(alias, password),
                CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(chain))).build();
        try (ZipFile zip = new ZipFile(unsigned); OutputStream out = new FileOutputStream(apk)) { signer.sign(zip, out); }
        return chain[0];
    }
}
