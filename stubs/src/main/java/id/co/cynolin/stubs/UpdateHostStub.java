/*
 * Maps two GET paths without a query string to files in the configured folder, drains the request
 * body, streams the file with no-store caching, closes the exchange, then logs method, path and
 * status.
 */
package id.co.cynolin.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the app's update host (NativeUpdates reads https://updates.example/apk/latest.json;
 * NativeUpdatePolicy takes the APK only from https://www.updates.example/apk/releases/VC/Admin-App.apk),
 * on the company-service stand-in's server: stubs/hosts points both names at it and make-cert.sh
 * puts both in its certificate. It serves, as they are, DIR/latest.json and
 * DIR/releases/VC/Admin-App.apk from the folder named by -Dstubs.updates=DIR on the server's JVM;
 * with no folder or no such file it answers 404.
 *
 * <p>A newer update: put the APK at DIR/releases/VC/Admin-App.apk and its manifest in
 * DIR/latest.json, with the twelve keys NativeUpdatePolicy.parse reads (schema 1, packageName
 * id.co.cynolin.admin.nativeapp, channel "internal", versionCode VC above the installed one,
 * versionName, minSdk, apkUrl https://www.updates.example/apk/releases/VC/Admin-App.apk, the APK's
 * sizeBytes and lowercase sha256, the signer certificate's SHA-256, publishedAt, notes).
 * stubs/make-update.sh makes such a folder; its DIR/signer.cer is the certificate the host
 * (AppDriver) signs the installed app with.
 */
final class UpdateHostStub {
    private UpdateHostStub() {}

    static void register(HttpServer server) {
        server.createContext("/apk/", UpdateHostStub::serve);
    }

    private static void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath(), folder = System.getProperty("stubs.updates", "");
        File file = null;
        String type = null;
        if (!folder.isEmpty() && exchange.getRequestMethod().equals("GET") && exchange.getRequestURI().getRawQuery() == null) {
            if (path.equals("/apk/latest.json")) {
                file = new File(folder, "latest.json");
                type = "application/json";
            } else if (path.matches("/apk/releases/[1-9][0-9]{0,9}/Admin-App\\.apk")) {
                file = new File(folder, path.substring("/apk/".length()));
                type = "application/vnd.android.package-archive";
            }
        }
        try {
            exchange.getRequestBody().readAllBytes();
            if (file == null || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", type);
                exchange.getResponseHeaders().set("Cache-Control", "no-store");
                exchange.sendResponseHeaders(200, file.length());
                Files.copy(file.toPath(), exchange.getResponseBody());
            }
        } finally {
            exchange.close();
        }
        System.out.println("[update-host] " + exchange.getRequestMethod() + " " + path + " -> " + exchange.getResponseCode());
    }
}
