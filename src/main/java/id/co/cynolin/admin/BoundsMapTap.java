/*
 * Holds the plan, text view, array, value and index buffers, bounds and refresh callback given at
 * construction, and on each map tap passes all of them together with the tapped location to
 * NativePlanningScreen._lambda$boundsOnMap$70.
 */
package id.co.cynolin.admin;

import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

// Map tap handler that forwards the tapped location to NativePlanningScreen's bounds-on-map logic
public final class BoundsMapTap implements NativeMapView.Tap {
    public final JSONObject plan;
    public final TextView view;
    public final JSONArray array;
    /**
     * Arrays are kept by reference, so the static handler works on the caller's own buffers rather
     * than on copies.
     */
    public final double[] values;
    public final int[] indices;
    public final double lower;
    public final double upper;
    public final Runnable refresh;
    public BoundsMapTap(JSONObject plan, TextView view, JSONArray array, double[] values,
            int[] indices, double lower, double upper, Runnable refresh) {
        this.plan = plan; this.view = view; this.array = array; this.values = values;
        this.indices = indices; this.lower = lower; this.upper = upper; this.refresh = refresh;
    }
    @Override
    public final void at(double[] location) {
        NativePlanningScreen._lambda$boundsOnMap$70(plan, view, array, values, indices, lower, upper,
            refresh, location);
    }
}
