/*
 * Measures straight-line distances from a marked quarry point to a chosen stretch of a route, in
 * metres of a UTM projection. compute first checks the inputs: both maps must use the same
 * supported CRS, and the route must have 2–500 points with no neighbouring duplicates and a length
 * of 1 m to 200 km. It then clamps the requested start and end chainages and samples the route
 * through NativePlanning. From those samples it gets distances at the area's start, middle and
 * end, the nearest projected point and the farthest vertex. Finally it cuts the area into 100 m
 * rows, each with its own three distances and zone band, and returns a summary plus the rows. Any
 * failed check throws IllegalArgumentException with a user-facing message.
 */
package id.co.cynolin.admin;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeQuarryDistances {
    private static final int STEP_M = 100;
    private static final int ZONE_M = 100;
    /**
     * Upper bound on rows; at 100 m per row this caps an area at 200 km, the same as the route
     * length limit.
     */
    private static final int MAX_ROWS = 2_000;
    /**
     * BigDecimal form of the step, so row bounds are computed as start plus row times 100 exactly
     * rather than by repeatedly adding doubles.
     */
    private static final BigDecimal STEP = BigDecimal.valueOf(STEP_M);

    private NativeQuarryDistances() {
    }

    static JSONObject compute(JSONObject route, JSONObject quarry, double requestedStartM, double requestedEndM) {
        require(route != null && quarry != null, "Pilih jalur dan tandai quarry sebelum menghitung jarak.");
        String crs = route.optString("crs");
        require(metricCrs(crs), "Jarak meter memerlukan peta WGS84 / UTM yang didukung aplikasi.");
        require(crs.equals(quarry.optString("crs")), "Peta quarry dan jalur harus memakai sistem koordinat yang sama.");
        JSONArray points = route.optJSONArray("points");
        require(
            points != null && points.length() >= 2 && points.length() <= 500,
            "Jalur sumber memerlukan 2\u2013500 titik yang sah."
        );
        double[] previous = null;
        for (int index = 0; index < points.length(); index++) {
            double[] point = point(points.optJSONArray(index));
            // Only neighbouring duplicates are rejected; the same coordinate may appear again
            // later on the route. Each point is also range-checked by point().
            require(previous == null || point[0] != previous[0] || point[1] != previous[1], "Jalur memiliki titik berulang bersebelahan.");
            previous = point;
        }
        double[] quarryPoint = point(quarry.optJSONArray("point"));
        double routeLength = NativePlanning.length(points);
        require(
            Double.isFinite(routeLength) && routeLength >= 1 && routeLength <= 200_000,
            "Panjang jalur sumber harus 1 sampai 200.000 meter."
        );
        require(
            Double.isFinite(requestedStartM) && Double.isFinite(requestedEndM),
            "Isi batas awal dan akhir area rencana."
        );
        // The bounds may be given in either order; for example 800 and 300 become start 300 and
        // end 800.
        double roadStart = Math.min(requestedStartM, requestedEndM);
        double requestedRoadEnd = Math.max(requestedStartM, requestedEndM);
        require(
            roadStart >= 0
                && requestedRoadEnd > roadStart
                && requestedRoadEnd <= routeLength + .03,
            "Area rencana harus berada di dalam jalur sumber."
        );
        // An end up to 3 cm past the route length passes the check above and is clamped here, so a
        // 1234.50 m route with end 1234.52 gives roadEnd 1234.50; the next check catches a start
        // that clamping leaves at or beyond the end.
        double roadEnd = Math.min(requestedRoadEnd, routeLength);
        require(roadEnd > roadStart, "Panjang area rencana harus lebih dari nol.");
        double midpoint = (roadStart + roadEnd) / 2;
        double[] pointStart = NativePlanning.pointAt(points, roadStart);
        double[] pointMiddle = NativePlanning.pointAt(points, midpoint);
        double[] pointEnd = NativePlanning.pointAt(points, roadEnd);
        double startDistance = distance(quarryPoint, pointStart);
        double middleDistance = distance(quarryPoint, pointMiddle);
        double endDistance = distance(quarryPoint, pointEnd);
        JSONArray selectedArea = NativePlanning.sliceRoute(points, roadStart, roadEnd);
        // projectOnRoute works on the slice, so its measureM is treated as an offset from
        // roadStart, and the sum is clamped back into the area.
        JSONObject nearest = NativePlanning.projectOnRoute(selectedArea, quarryPoint);
        double nearestChainage = Math.max(
            roadStart,
            Math.min(roadEnd, roadStart + nearest.optDouble("measureM"))
        );
        double[] nearestPoint = point(nearest.optJSONArray("point"));
        double nearestDistance = distance(quarryPoint, nearestPoint);
        // -1 lies below any valid distance, so the first vertex of the slice becomes the first
        // farthest candidate; the strict comparison keeps the earliest vertex on ties.
        double farthestDistance = -1;
        double farthestChainage = roadStart;
        double[] farthestPoint = pointStart;
        double consumedM = 0;
        double[] previousAreaPoint = null;
        for (int index = 0; index < selectedArea.length(); index++) {
            double[] areaPoint = point(selectedArea.optJSONArray(index));
            // consumedM is the length walked along the slice up to this vertex, so the vertex sits
            // at chainage roadStart plus consumedM.
            if (previousAreaPoint != null) consumedM += distance(previousAreaPoint, areaPoint);
            double distance = distance(quarryPoint, areaPoint);
            if (distance > farthestDistance) {
                farthestDistance = distance;
                farthestChainage = Math.max(roadStart, Math.min(roadEnd, roadStart + consumedM));
                farthestPoint = areaPoint;
            }
            previousAreaPoint = areaPoint;
        }
        BigDecimal decimalStart = BigDecimal.valueOf(roadStart);
        BigDecimal decimalEnd = BigDecimal.valueOf(roadEnd);
        // Rows are counted by ceiling division: an area from 0 to 250 m gives 3 rows, and one of
        // exactly 200 m gives 2.
        int rowCount = decimalEnd.subtract(decimalStart)
            .divide(STEP, 0, RoundingMode.CEILING)
            .intValueExact();
        require(rowCount >= 1 && rowCount <= MAX_ROWS, "Area rencana terlalu panjang untuk tabel jarak 100 meter.");
        JSONArray rows = new JSONArray();
        for (int row = 0; row < rowCount; row++) {
            // Bounds come from start plus row times 100, with the last row clipped to roadEnd; for
            // 0–250 m the rows are 0–100, 100–200 and 200–250.
            double rowFrom = decimalStart.add(STEP.multiply(BigDecimal.valueOf(row))).doubleValue();
            double rowTo = decimalStart.add(STEP.multiply(BigDecimal.valueOf(row + 1L)))
                .min(decimalEnd)
                .doubleValue();
            require(rowTo > rowFrom, "Rentang tabel jarak belum sah.");
            double rowMiddle = (rowFrom + rowTo) / 2;
            double[] rowStart = NativePlanning.pointAt(points, rowFrom);
            double[] rowMiddlePoint = NativePlanning.pointAt(points, rowMiddle);
            double[] rowEnd = NativePlanning.pointAt(points, rowTo);
            double rowStartDistance = distance(quarryPoint, rowStart);
            double rowMiddleDistance = distance(quarryPoint, rowMiddlePoint);
            double rowEndDistance = distance(quarryPoint, rowEnd);
            // The zone comes from the row's middle distance only. Its band is written as
            // (index−1)×100 to index×100 m, so index 3 gives 200–300 m, open at the lower end
            // except in zone 1, whose lower bound 0 is included.
            int zoneIndex = NativePlanning.haulZoneIndex(rowMiddleDistance);
            rows.put(NativePlanning.obj(
                "index", row + 1,
                "fromM", rowFrom,
                "toM", rowTo,
                "middleM", rowMiddle,
                "lengthM", rowTo - rowFrom,
                "distanceStartM", rowStartDistance,
                "distanceMiddleM", rowMiddleDistance,
                "distanceEndM", rowEndDistance,
                "zoneIndex", zoneIndex,
                "zoneFromM", (zoneIndex - 1) * 100.0,
                "zoneToM", zoneIndex * 100.0,
                "zoneFromInclusive", zoneIndex == 1,
                "zoneToInclusive", Boolean.TRUE,
                "pointStart", coordinates(rowStart),
                "pointMiddle", coordinates(rowMiddlePoint),
                "pointEnd", coordinates(rowEnd)
            ));
        }
        // The summary's zone uses the distance from the area midpoint, matching its basis label,
        // with the same band formula as the rows.
        int middleZone = NativePlanning.haulZoneIndex(middleDistance);
        JSONObject summary = NativePlanning.obj(
            "distanceBasis", "straight-line",
            "basis", "selected-road-area-midpoint",
            "crs", crs,
            "unit", "m",
            "zoneWidthM", ZONE_M,
            "sampleStepM", STEP_M,
            "rowCount", rows.length(),
            "areaFromM", roadStart,
            "areaToM", roadEnd,
            "areaMiddleM", midpoint,
            "areaLengthM", roadEnd - roadStart,
            "routeLengthM", routeLength,
            "quarryName", quarry.optString("name"),
            "quarryPoint", coordinates(quarryPoint),
            "distanceStartM", startDistance,
            "distanceMiddleM", middleDistance,
            "distanceEndM", endDistance,
            "pointStart", coordinates(pointStart),
            "pointMiddle", coordinates(pointMiddle),
            "pointEnd", coordinates(pointEnd),
            "nearestDistanceM", nearestDistance,
            "farthestDistanceM", farthestDistance,
            "nearestChainageM", nearestChainage,
            "farthestChainageM", farthestChainage,
            "nearestPoint", coordinates(nearestPoint),
            "farthestPoint", coordinates(farthestPoint),
            "zoneIndex", middleZone,
            "zoneFromM", (middleZone - 1) * 100.0,
            "zoneToM", middleZone * 100.0,
            "zoneFromInclusive", middleZone == 1,
            "zoneToInclusive", Boolean.TRUE
        );
        // The summary fields are copied to the top level and also nested under summary, beside
        // schemaVersion and rows.
        JSONObject result = NativeJson.copy(summary);
        NativeJson.put(result, "schemaVersion", 1);
        NativeJson.put(result, "summary", summary);
        NativeJson.put(result, "rows", rows);
        return result;
    }

    private static boolean metricCrs(String crs) {
        // Accepts only EPSG:326zz (UTM north) and EPSG:327zz (UTM south) codes; EPSG:32748 passes,
        // while EPSG:32600 and EPSG:32661 fail the zone range.
        if (crs == null || !crs.matches("EPSG:(?:326|327)[0-9]{2}")) return false;
        int zone = Integer.parseInt(crs.substring(crs.length() - 2));
        return zone >= 1 && zone <= 60;
    }

    /**
     * Requires exactly two numeric entries; numeric-looking strings fail the instanceof checks.
     */
    private static double[] point(JSONArray value) {
        require(
            value != null
                && value.length() == 2
                && value.opt(0) instanceof Number
                && value.opt(1) instanceof Number,
            "Koordinat sumber quarry atau jalur belum sah."
        );
        double easting = ((Number) value.opt(0)).doubleValue();
        double northing = ((Number) value.opt(1)).doubleValue();
        // A coarse UTM range check: easting 100,000–900,000 m and northing 0–10,000,000 m.
        require(
            Double.isFinite(easting)
                && Double.isFinite(northing)
                && easting >= 100_000
                && easting <= 900_000
                && northing >= 0
                && northing <= 10_000_000,
            "Koordinat berada di luar rentang UTM sumber."
        );
        return new double[] {easting, northing};
    }

    private static JSONArray coordinates(double[] point) {
        return NativeGeoPdf.numbers(point);
    }

    private static double distance(double[] a, double[] b) {
        // Euclidean distance in projected metres; a non-finite result becomes a user-facing error
        // rather than a NaN in the output.
        double distance = NativePlanning.sourceHypot(a[0] - b[0], a[1] - b[1]);
        require(Double.isFinite(distance) && distance >= 0, "Jarak sumber belum dapat dihitung.");
        return distance;
    }

    private static void require(boolean value, String message) {
        if (!value) throw new IllegalArgumentException(message);
    }
}
