/*
 * Captures one current device location and returns it as a JSON record, together with the route,
 * slot and site that asked for it. request stores that target and asks for fine or coarse
 * permission when neither is held; the activity must pass permission results to permissions, which
 * calls locate when permission is granted. locate asks for a single fix and starts a 20-second
 * timeout. A ticket counter lets only the latest request's callback or timeout act, and close
 * advances it to void any pending ones. save and restore carry the target across activity
 * recreation.
 */
package id.co.cynolin.admin;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import java.time.Instant;

import org.json.JSONObject;

/** Mengambil koordinat perangkat dari penyedia GPS atau jaringan. */
final class NativeLocationCapture {
    /**
     * message receives status texts meant for the user; receive gets the validated record and the
     * stored target.
     */
    interface Receiver {
        void message(String text);
        void receive(String route, String slot, String site, JSONObject location);
    }

    /**
     * The request code passed to requestPermissions; permissions handles only this code.
     */
    static final int PERMISSION = 4301;
    private final Activity activity;
    private final Receiver receiver;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CancellationSignal cancellation;
    /**
     * Generation counter: locate takes a new value, and its callback and timeout act only while
     * the counter still equals it.
     */
    private long ticket;
    private String route = "", slot = "", site = "";

    NativeLocationCapture(Activity activity, Receiver receiver) {
        this.activity = activity;
        this.receiver = receiver;
    }

    void request(String route, String slot, String site) {
        // Closing first stops an earlier pending request from delivering into the new target.
        close();
        this.route = route;
        this.slot = slot;
        this.site = site;
        boolean granted = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
            || activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (!granted) {
            activity.requestPermissions(new String[] {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            }, PERMISSION);
            // Nothing is located here; the flow continues only when the activity forwards the
            // result to permissions.
            return;
        }
        locate();
    }

    boolean permissions(int requestCode) {
        if (requestCode != PERMISSION) return false;
        boolean granted = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
            || activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (!granted) receiver.message("Izin lokasi belum diberikan. Isian tetap tersedia.");
        else locate();
        // Returns true even when denied, so the caller knows this code was handled.
        return true;
    }

    private void locate() {
        // Setiap permintaan memakai tiket baru; hasil dengan tiket lama diabaikan.
        long marker = ++ticket;
        cancellation = new CancellationSignal();
        try {
            LocationManager manager = activity.getSystemService(LocationManager.class);
            // Fine permission selects GPS; coarse permission alone selects the network provider.
            String provider = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                ? LocationManager.GPS_PROVIDER
                : LocationManager.NETWORK_PROVIDER;
            if (!manager.isProviderEnabled(provider)) {
                throw new IllegalStateException("Aktifkan lokasi perangkat dan coba di tempat terbuka.");
            }
            receiver.message("Mencari lokasi perangkat, maksimal 20 detik…");
            manager.getCurrentLocation(provider, cancellation, activity.getMainExecutor(), location -> {
                if (marker != ticket) return;
                // Advancing the ticket makes the pending 20-second timeout see a mismatch and do
                // nothing.
                ticket += 1;
                if (location == null) {
                    receiver.message("Lokasi belum tersedia. Isian tetap tersimpan; coba di tempat terbuka.");
                    return;
                }
                try {
                    JSONObject captured = from(location);
                    long age = System.currentTimeMillis() - location.getTime();
                    // Example: a fix taken 40 s ago gives age 40000 > 30000 and is rejected, while
                    // a fix stamped 3 s ahead gives -3000 and is accepted.
                    if (age < -5_000 || age > 30_000) {
                        throw new IllegalArgumentException("Lokasi perangkat belum baru. Ambil lokasi kembali.");
                    }
                    receiver.receive(route, slot, site, captured);
                } catch (Exception reason) {
                    receiver.message(reason.getMessage());
                }
            });
            handler.postDelayed(() -> {
                if (marker == ticket) {
                    // close cancels the pending getCurrentLocation through the signal and advances
                    // the ticket, so a late fix is ignored.
                    close();
                    receiver.message("Lokasi belum ditemukan dalam 20 detik. Isian tetap tersedia.");
                }
            }, 20_000);
        } catch (Exception reason) {
            // Failures here, such as a disabled provider, come before any callback, so close drops
            // the signal and any timeout.
            close();
            String failure = reason.getMessage() == null
                ? "Lokasi perangkat belum tersedia."
                : reason.getMessage();
            receiver.message(failure);
        }
    }

    static JSONObject from(Location location) throws Exception {
        JSONObject result = new JSONObject()
            .put("schemaVersion", 1)
            .put("source", "device-geolocation")
            .put("crs", "EPSG:4326")
            .put("latitude", location.getLatitude())
            .put("longitude", location.getLongitude())
            .put("accuracyM", location.hasAccuracy() ? location.getAccuracy() : JSONObject.NULL)
            .put("capturedAt", Instant.ofEpochMilli(location.getTime()).toString());
        if (!valid(result)) throw new IllegalArgumentException(
            "Perangkat belum memberikan koordinat dan akurasi yang sah."
        );
        return result;
    }

    /**
     * Returns false for null, wrong schema, source or crs, non-finite or out-of-range coordinates,
     * and accuracy outside 0 to 10,000,000 m. It also returns false when capturedAt is missing or
     * not an ISO instant, since those exceptions are caught.
     */
    static boolean valid(JSONObject value) {
        if (value == null) return false;
        double latitude = value.optDouble("latitude", Double.NaN);
        double longitude = value.optDouble("longitude", Double.NaN);
        double accuracy = value.optDouble("accuracyM", Double.NaN);
        try {
            return value.optInt("schemaVersion") == 1
                && value.optString("source").equals("device-geolocation")
                && value.optString("crs").equals("EPSG:4326")
                && Double.isFinite(latitude) && latitude >= -90 && latitude <= 90
                && Double.isFinite(longitude) && longitude >= -180 && longitude <= 180
                && Double.isFinite(accuracy) && accuracy >= 0 && accuracy <= 10_000_000
                && Instant.parse(value.getString("capturedAt")) != null;
        } catch (Exception ignored) {
            return false;
        }
    }

    void save(Bundle state) {
        // Only the target is saved, so after recreation a forwarded permission result still
        // delivers to the original route, slot and site.
        state.putString("location.route", route);
        state.putString("location.slot", slot);
        state.putString("location.site", site);
    }

    void restore(Bundle state) {
        if (state == null) return;
        route = state.getString("location.route", "");
        slot = state.getString("location.slot", "");
        site = state.getString("location.site", "");
    }

    void close() {
        ticket += 1;
        if (cancellation != null) cancellation.cancel();
        cancellation = null;
        // Only the timeouts are posted to this handler, so clearing everything removes just the
        // pending timeout.
        handler.removeCallbacksAndMessages(null);
    }
}
