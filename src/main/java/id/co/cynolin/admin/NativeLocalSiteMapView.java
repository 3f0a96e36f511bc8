/*
 * Shows the site's first imported map on the summary page. With no maps it shows a placeholder
 * card. Otherwise it builds a styled card with a scroll anchor, checks that the source PDF's
 * SHA-256 still matches the id recorded at import, and decodes the thumbnail into a map view. It
 * then adds the file name as a note and an open button. Any exception in those steps becomes a
 * note in the card instead of the map. Both the placeholder action and the open button go through
 * allowed.
 */
package id.co.cynolin.admin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/** Menampilkan peta lokasi pertama milik situs pada ringkasan. */
final class NativeLocalSiteMapView {
    private NativeLocalSiteMapView() {
    }

    static void render(NativeFeatureUi ui) {
        NativeFeatureHost host = ui.host;
        JSONArray maps = NativeMaps.list(host.store(), host.site());
        if (maps.length() == 0) {
            // When the maps route is not allowed, the action passed to the card is null rather
            // than a lambda.
            ui.card(
                "Peta lokasi belum tersedia",
                "Impor GeoPDF lokasi ini untuk melihat petanya pada ringkasan.",
                allowed(host, "maps") ? () -> host.open("maps") : null
            );
            return;
        }
        LinearLayout card = new LinearLayout(host.activity());
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(ui.dp(14), ui.dp(14), ui.dp(14), ui.dp(14));
        NativeUiTheme.styleCard(card);
        // The anchor key ends with the site id, so cards for different sites get different anchor
        // keys.
        ui.add(NativeScrollPosition.anchor(card, "summary:site-map:" + host.site()), 14);
        NativeFeatureUi surface = new NativeFeatureUi(host, card);
        surface.title("Peta lokasi", "");
        try {
            // Only index 0 is shown, even when the site has several maps.
            JSONObject map = maps.getJSONObject(0);
            JSONObject recorded = map.getJSONObject("source");
            // Peta hanya ditampilkan bila PDF sumber masih sama dengan saat impor.
            if (!recorded.optString("id")
                    .equals("sha256:" + NativeGeoPdf.sha(NativeMaps.file(host.store().context(), map)))) {
                // The message of this exception becomes the card's note in the catch below.
                throw new IllegalArgumentException("PDF sumber berubah. Impor kembali peta aslinya.");
            }
            Bitmap bitmap = BitmapFactory.decodeFile(
                NativeMaps.thumbnail(host.store().context(), map).getAbsolutePath()
            );
            // BitmapFactory.decodeFile returns null when the thumbnail is missing or cannot be
            // decoded.
            if (bitmap == null) throw new IllegalArgumentException("Gambar peta belum tersedia.");
            NativeMapView map_ = new NativeMapView(
                host.activity(),
                bitmap,
                recorded,
                NativeRouteEdits.visibleRoutes(host.store(), map.optString("id")),
                new JSONArray(),
                false,
                null
            ).usePdf(NativeMaps.file(host.store().context(), map));
            android.view.View mapView = map_;
            mapView.setContentDescription("Peta lokasi " + NativeSites.label(host.store(), host.site()));
            LinearLayout.LayoutParams size = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                surface.dp(220)
            );
            // The map takes the full width at a fixed height of 220dp.
            surface.add(map_, 8).setLayoutParams(size);
            mapView.addOnAttachStateChangeListener(new android.view.View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(android.view.View attached) {}

                @Override
                public void onViewDetachedFromWindow(android.view.View detached) {
                    // The bitmap is recycled once the view leaves the window, and the isRecycled
                    // check stops a second detach from recycling it again.
                    if (!bitmap.isRecycled()) bitmap.recycle();
                }
            });
            surface.note(recorded.optString("fileName"));
            String route = "map:" + map.optString("id");
            // The route is "map:" plus the map's id, and the button only appears when that route
            // is allowed.
            if (allowed(host, route)) surface.button("Buka peta lokasi", false, () -> host.open(route));
        } catch (Exception reason) {
            // A null message falls back to the generic text.
            surface.note(reason.getMessage() == null ? "Peta lokasi belum dapat ditampilkan." : reason.getMessage());
        }
    }

    /**
     * True only when the summary is not read-only and NativeJobAccess.workRoute accepts the route
     * for the host's job desks, manager, store and site.
     */
    private static boolean allowed(NativeFeatureHost host, String route) {
        return !host.summaryReadOnly()
            && NativeJobAccess.workRoute(
                host.jobDesk(),
                host.authorizationJobDesk(),
                host.manager(),
                route,
                host.store(),
                host.site()
            );
    }
}
