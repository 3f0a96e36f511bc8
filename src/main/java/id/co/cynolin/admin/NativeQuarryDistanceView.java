/*
 * Builds an Android panel that shows straight-line distances from a quarry to a planned fill area
 * along a route, with summary cards and a paged table of 100 m sections. `render` adds the panel
 * once and draws it right away. It returns a Runnable that schedules a delayed redraw. Each redraw
 * calls `calculate` again, which either reads geometry stored on the feature or resolves the
 * chosen map, route and quarry from the store, then passes them to
 * `NativeQuarryDistances.compute`. The current page index lives in a one-element array shared by
 * every redraw, and tapping a table row opens `showDetails`.
 */
package id.co.cynolin.admin;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeQuarryDistanceView {
    /**
     * Rows per table page; with 20 rows there are (20 + 7) / 8 = 3 pages, and the last page shows
     * rows 16–19.
     */
    private static final int PAGE_SIZE = 8;
    /**
     * Indonesian locale, so grouping uses dots and decimals use a comma: 1234.5 is formatted as
     * "1.234,50".
     */
    private static final Locale ID = Locale.forLanguageTag("id-ID");

    private NativeQuarryDistanceView() {}

    private static String number(double value) { return String.format(ID, "%,.2f", value); }
    private static String meters(JSONObject row, String key) { return number(row.optDouble(key)) + " m"; }
    private static String zone(JSONObject row) {
        // The first zone starts at 0; later zones show an exclusive lower bound, so zone 3 with
        // bounds 200 and 300 reads ">200,00–300,00 m".
        String from = row.optInt("zoneIndex") == 1 ? "0" : ">" + number(row.optDouble("zoneFromM"));
        return from + "–" + number(row.optDouble("zoneToM")) + " m";
    }
    /**
     * Same text as zone but rounded to whole meters, to fit the narrow zone column of the table.
     */
    private static String compactZone(JSONObject row) {
        String from = row.optInt("zoneIndex") == 1
            ? "0" : ">" + String.format(ID, "%,.0f", row.optDouble("zoneFromM"));
        return from + "–" + String.format(ID, "%,.0f", row.optDouble("zoneToM")) + " m";
    }
    /**
     * A null point shows placeholder text; index 0 is printed as easting and index 1 as northing.
     */
    private static String coord(JSONArray p) {
        return p == null ? "Belum tersedia"
            : "E " + number(p.optDouble(0)) + " · N " + number(p.optDouble(1));
    }

    /**
     * Returns a Runnable that callers can invoke whenever inputs change; each call only schedules
     * a redraw 250 ms later instead of drawing at once.
     */
    static Runnable render(
        NativeFeatureUi ui,
        JSONObject feature,
        boolean immutable
    ) {
        LinearLayout panel = new LinearLayout(ui.host.activity());
        panel.setOrientation(LinearLayout.VERTICAL);
        ui.add(panel, 12);
        // Store, site and account are captured at render time so later redraws can detect that the
        // host has switched context and then do nothing.
        NativeStore store = ui.host.store();
        String siteId = ui.host.site();
        String accountId = ui.host.accountId();
        // One-element arrays let the lambdas change the page and drawn state, and let redraw refer
        // to itself from the page buttons.
        int[] page = {0};
        boolean[] drawn = {false};
        Runnable[] redraw = {null};
        redraw[0] = () -> {
            // The first draw runs before the panel is attached, so the attach check only applies
            // once drawn is set; a changed store, site or account also stops the redraw.
            if ((drawn[0] && !panel.isAttachedToWindow())
                || ui.host.store() != store || !siteId.equals(ui.host.site())
                || !accountId.equals(ui.host.accountId())) return;
            drawn[0] = true;
            // Each redraw discards the previous views and builds everything again on the same
            // panel.
            panel.removeAllViews();
            NativeFeatureUi view = new NativeFeatureUi(ui.host, panel);
            view.section("Jarak quarry ke area timbunan", immutable
                ? "Mengikuti sumber pada versi rencana tersimpan."
                : "Pratinjau mengikuti peta, quarry dan batas area yang dipilih.");
            view.attachment("Dasar jarak & zona", "Jarak lurus pada peta · zona setiap 100 m",
                NativeFieldHelp.Need.FIXED);
            view.note("Jarak jalan angkut belum dihitung. Gunakan jalur angkut tersendiri untuk jarak perjalanan kendaraan.");
            JSONObject plan;
            // Missing inputs surface as exceptions; the message, or a generic prompt when it is
            // null, is shown in a card and the table is left out.
            try {
                plan = calculate(store, siteId, feature, immutable);
            } catch (Exception error) {
                view.card("Lengkapi sumber jarak", error.getMessage() == null
                    ? "Pilih peta, jalur dan quarry, lalu isi batas awal–akhir area."
                    : error.getMessage(), null);
                return;
            }
            view.card("Area rencana",
                number(plan.optDouble("areaFromM")) + "–" + number(plan.optDouble("areaToM"))
                + " m pada jalur\nPanjang area " + meters(plan, "areaLengthM"), null);
            view.card("Quarry: " + plan.optString("quarryName"),
                "Ke awal area: " + meters(plan, "distanceStartM")
                + "\nKe tengah area: " + meters(plan, "distanceMiddleM")
                + "\nKe akhir area: " + meters(plan, "distanceEndM"), null);
            view.card("Zona ringkasan: " + plan.optInt("zoneIndex"),
                zone(plan) + "\nDasar: jarak ke titik tengah seluruh area rencana.", null);
            view.card("Titik terdekat & terjauh",
                "Terdekat " + meters(plan, "nearestDistanceM") + " pada posisi " + meters(plan, "nearestChainageM")
                + "\nTerjauh " + meters(plan, "farthestDistanceM") + " pada posisi " + meters(plan, "farthestChainageM"), null);
            JSONArray rows = plan.optJSONArray("rows");
            // Ceiling division: 17 rows give (17 + 7) / 8 = 3 pages.
            int total = rows.length(), pages = (total + PAGE_SIZE - 1) / PAGE_SIZE;
            // Clamps the page kept from an earlier redraw; if the row count drops from 20 to 10
            // while page 2 is shown, the page becomes 1. With zero rows, pages is 0 and the max
            // keeps the page at 0.
            page[0] = Math.max(0, Math.min(page[0], pages - 1));
            // Page 1 of 10 rows gives from = 8 and to = 10.
            int from = page[0] * PAGE_SIZE, to = Math.min(total, from + PAGE_SIZE);
            view.section("Rincian per bagian 100 m", total + " bagian · bagian akhir mengikuti sisa panjang area.");
            view.note("Geser tabel ke samping untuk melihat semua kolom. Ketuk baris untuk rincian titik dan zona.");
            HorizontalScrollView scroll = new HorizontalScrollView(ui.host.activity());
            scroll.setFillViewport(false);
            TableLayout table = new TableLayout(ui.host.activity());
            table.setPadding(view.dp(1), view.dp(1), view.dp(1), view.dp(1));
            table.setBackgroundColor(0x50FFFFFF);
            // Widths in dp, paired by index with the header labels and the row values; index 2 is
            // the zone column.
            int[] widths = {154, 110, 138, 110, 110};
            String[] labels = {"Bagian jalur (m)", "Ke tengah (m)", "Zona (100 m)", "Ke awal (m)", "Ke akhir (m)"};
            TableRow header = new TableRow(ui.host.activity());
            for (int i = 0; i < labels.length; i++) {
                header.addView(cell(view, labels[i], widths[i], true), cellSize(view, widths[i]));
            }
            table.addView(header);
            for (int index = from; index < to; index++) {
                JSONObject row = rows.optJSONObject(index);
                TableRow item = new TableRow(ui.host.activity());
                String[] values = {
                    "Bagian " + row.optInt("index") + "\n" + number(row.optDouble("fromM"))
                        + "–" + number(row.optDouble("toM")),
                    number(row.optDouble("distanceMiddleM")),
                    "Zona " + row.optInt("zoneIndex") + "\n" + compactZone(row),
                    number(row.optDouble("distanceStartM")),
                    number(row.optDouble("distanceEndM"))
                };
                for (int i = 0; i < values.length; i++) {
                    TextView text = cell(view, values[i], widths[i], false);
                    // Only the zone column gets a different text color.
                    if (i == 2) text.setTextColor(0xFFB8DDFF);
                    item.addView(text, cellSize(view, widths[i]));
                }
                item.setMinimumHeight(view.dp(64));
                item.setFocusable(true);
                // A single spoken summary of the row, so a screen reader can announce the row as
                // one item.
                item.setContentDescription("Bagian " + row.optInt("index")
                    + ", posisi " + number(row.optDouble("fromM")) + " sampai "
                    + number(row.optDouble("toM")) + " meter, jarak tengah "
                    + meters(row, "distanceMiddleM") + ", zona "
                    + row.optInt("zoneIndex") + ". Ketuk untuk rincian.");
                // Hiding the child cells from accessibility stops each cell from being read after
                // the row description.
                for (int c = 0; c < item.getChildCount(); c++) {
                    item.getChildAt(c).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                }
                // The listener keeps the plan and row from this redraw, so details match the table
                // as it was drawn.
                item.setOnClickListener(v -> showDetails(view, plan, row));
                table.addView(item);
            }
            scroll.addView(table);
            view.add(scroll, 10);
            // Shows 1-based section and page numbers; from + 1 turns index 8 into "Bagian 9".
            view.note("Bagian " + (from + 1) + "–" + to + " dari " + total
                + " · halaman " + (page[0] + 1) + " dari " + pages);
            // Navigation appears only with more than one page; each button changes the page and
            // redraws right away, and is disabled at the first or last page so the page stays in
            // range.
            if (pages > 1) {
                LinearLayout navigation = new LinearLayout(ui.host.activity());
                navigation.setBaselineAligned(false);
                Button previous = NativeArt.button(ui.host.activity(), "Sebelumnya", false, 0, () -> {
                    page[0]--; redraw[0].run();
                });
                previous.setEnabled(page[0] > 0);
                Button next = NativeArt.button(ui.host.activity(), "Berikutnya", false, 0, () -> {
                    page[0]++; redraw[0].run();
                });
                next.setEnabled(page[0] + 1 < pages);
                // Equal weights with zero width split the row evenly between the two buttons.
                navigation.addView(previous, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                LinearLayout.LayoutParams right = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                right.leftMargin = view.dp(8);
                navigation.addView(next, right);
                view.add(navigation, 10);
            }
            view.note("Zona tiap bagian memakai jarak ke titik tengah bagian tersebut. Zona ringkasan memakai titik tengah seluruh area. Angka zona dihitung sebelum pembulatan tampilan.");
            view.helpButton("Arti jarak & pembagian zona", false,
                () -> NativeHelp.showText(ui.host.activity(), "Jarak dan zona",
                    NativeFieldHelp.message("Dasar jarak & zona",
                        NativeFieldHelp.Need.FIXED), panel),
                "Dasar jarak & zona", NativeFieldHelp.Need.FIXED);
        };
        // Draws once right away, before the panel is attached; this is why drawn starts false.
        redraw[0].run();
        // Calls within 250 ms of each other collapse into one redraw, because any pending redraw
        // is removed before a new one is posted.
        Runnable rerender = () -> {
            panel.removeCallbacks(redraw[0]);
            panel.postDelayed(redraw[0], 250L);
        };
        panel.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View attached) {}
            // Removes a posted redraw when the panel leaves the window, so it does not run after
            // the panel is gone.
            @Override public void onViewDetachedFromWindow(View detached) {
                panel.removeCallbacks(redraw[0]);
            }
        });
        return rerender;
    }

    /**
     * The 1 dp right and bottom margins let the table's background and 1 dp padding show through
     * as grid lines between cells.
     */
    private static TableRow.LayoutParams cellSize(NativeFeatureUi view, int width) {
        TableRow.LayoutParams params = new TableRow.LayoutParams(view.dp(width), ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, view.dp(1), view.dp(1));
        return params;
    }

    /**
     * Header cells use the title font face and a tinted background; body cells use a white surface
     * color.
     */
    private static TextView cell(NativeFeatureUi view, String text, int width, boolean title) {
        TextView cell = new TextView(view.host.activity());
        cell.setText(text);
        cell.setTextSize(14);
        cell.setTextColor(0xFFF7FBFF);
        NativeUiTheme.textFace(cell, title);
        cell.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        cell.setMinHeight(view.dp(64));
        cell.setPadding(view.dp(10), view.dp(10), view.dp(10), view.dp(10));
        cell.setLineSpacing(view.dp(2), 1);
        cell.setBackground(NativeUiTheme.surface(view.host.activity(),
            title ? 0xA83D5C7C : 0xFFFFFFFF, 0, false));
        return cell;
    }

    /**
     * For a saved plan version, the stored route geometry and quarry are used as they are.
     * Otherwise it rejects unfinished drawings, finds the map from mapId and the first route whose
     * id equals routeId, and marks the quarry on its source map. It then computes distances
     * between startM and endM.
     */
    private static JSONObject calculate(
        NativeStore store,
        String siteId,
        JSONObject feature,
        boolean immutable
    ) {
        JSONObject route, quarry;
        if (immutable) {
            route = feature.optJSONObject("routeGeometry");
            quarry = feature.optJSONObject("quarry");
        } else {
            // An unfinished route or quarry drawing would make the result depend on an unclear
            // selection, so both are rejected before any lookup.
            if (feature.has("pendingRoute")) {
                throw new IllegalArgumentException("Selesaikan atau batalkan gambar jalur sementara agar jarak mengikuti jalur pilihan yang jelas.");
            }
            if (feature.has("pendingQuarry")) {
                throw new IllegalArgumentException("Selesaikan penandaan quarry agar tabel memakai titik yang telah Anda pilih.");
            }
            JSONObject activeMap = NativeMaps.get(store, siteId, feature.optString("mapId"));
            if (activeMap == null) throw new IllegalArgumentException("Pilih peta dan jalur pekerjaan pada bagian 1.");
            JSONArray availableRoutes = NativeMaps.routes(store, activeMap.optString("id"));
            JSONObject selectedRoute = null;
            for (int index = 0; index < availableRoutes.length(); index++) {
                if (availableRoutes.optJSONObject(index).optString("id")
                    .equals(feature.optString("routeId"))) {
                    selectedRoute = availableRoutes.optJSONObject(index);
                    break;
                }
            }
            if (selectedRoute == null) throw new IllegalArgumentException("Pilih atau gambar jalur pekerjaan pada peta rencana.");
            route = NativePlanning.routeGeometry(activeMap.optJSONObject("source"), selectedRoute);
            // Without quarryMapId the quarry is looked up on the same map as the route.
            JSONObject quarryMap = NativeMaps.get(store, siteId,
                feature.optString("quarryMapId", feature.optString("mapId")));
            // The quarry needs a map, a point and a non-blank name before it can be marked.
            if (quarryMap == null || feature.optJSONArray("quarryPdfPoint") == null
                || feature.optString("quarryName").isBlank()) {
                throw new IllegalArgumentException("Pilih peta sumber material, lalu pilih atau tandai quarry.");
            }
            quarry = NativePlanning.markQuarry(quarryMap.optJSONObject("source"),
                feature.optJSONArray("quarryPdfPoint"), feature.optString("quarryName"),
                feature.optString("quarryMarkedAt"));
        }
        return NativeQuarryDistances.compute(route, quarry,
            NativePlanning.number(feature, "startM", false),
            NativePlanning.number(feature, "endM", false));
    }

    /**
     * Builds one text block from the plan (quarry name, CRS, quarry point) and the row (bounds,
     * distances, zone, section points). It shows the block in a dialog anchored to the view's
     * body.
     */
    private static void showDetails(NativeFeatureUi view, JSONObject plan, JSONObject row) {
        String message = "Quarry: " + plan.optString("quarryName")
            + "\nBagian jalur " + number(row.optDouble("fromM")) + "–"
            + number(row.optDouble("toM")) + " m"
            + "\nPanjang bagian " + meters(row, "lengthM")
            + "\n\nJarak lurus ke awal: " + meters(row, "distanceStartM")
            + "\nKe tengah: " + meters(row, "distanceMiddleM")
            + "\nKe akhir: " + meters(row, "distanceEndM")
            + "\n\nZona " + row.optInt("zoneIndex") + ": " + zone(row)
            + "\nDasar zona: titik tengah pada posisi " + meters(row, "middleM")
            + "\n\nKoordinat " + plan.optString("crs") + " (meter)"
            + "\nQuarry: " + coord(plan.optJSONArray("quarryPoint"))
            + "\nAwal: " + coord(row.optJSONArray("pointStart"))
            + "\nTengah: " + coord(row.optJSONArray("pointMiddle"))
            + "\nAkhir: " + coord(row.optJSONArray("pointEnd"))
            + "\n\nDasar perhitungan: jarak lurus antara koordinat quarry dan titik pada rencana.";
        NativeHelp.showText(view.host.activity(), "Rincian bagian " + row.optInt("index"), message, view.body);
    }
}
