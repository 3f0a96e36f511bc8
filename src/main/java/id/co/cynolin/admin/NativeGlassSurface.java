/*
 * Extends GradientDrawable so the usual diagonal gradient fill also gets a thin gradient rim
 * stroked along the same rounded outline. Corner setters and bounds changes only mark the geometry
 * as dirty. The next draw rebuilds the outline path and the rim shader once, and later draws reuse
 * them.
 */
package id.co.cynolin.admin;

import android.graphics.drawable.GradientDrawable;

final class NativeGlassSurface extends GradientDrawable {
    private final android.graphics.Paint rim = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
    private final android.graphics.Path outline = new android.graphics.Path();
    private final android.graphics.RectF rect = new android.graphics.RectF();
    private final float hairline;
    private float[] corners;
    private float round;
    private boolean geometryDirty = true;

    NativeGlassSurface(float density, int[] gradientColors) {
        super(Orientation.TL_BR, gradientColors);
        // The rim is about 0.65 dp thick but never thinner than one pixel. For example, density 3
        // gives 1.95 px and density 1 gives 1 px.
        hairline = Math.max(1f, density * 0.65f);
    }

    @Override public void setCornerRadius(float radius) {
        super.setCornerRadius(round = radius);
        // A uniform radius replaces any per-corner radii, so draw goes back to using round.
        corners = null;
        geometryDirty = true;
    }

    @Override public void setCornerRadii(float[] individual) {
        super.setCornerRadii(individual);
        // The array is copied, so changes the caller makes afterwards cannot reshape the rim.
        corners = individual == null ? null : individual.clone();
        geometryDirty = true;
    }

    @Override protected void onBoundsChange(android.graphics.Rect bounds) {
        super.onBoundsChange(bounds);
        geometryDirty = true;
    }

    @Override public void draw(android.graphics.Canvas canvas) {
        super.draw(canvas);
        if (geometryDirty) {
            rect.set(getBounds());
            // The inset is half the stroke width because a stroke is centered on its path. This
            // keeps the whole rim inside the bounds.
            rect.inset(hairline / 2f, hairline / 2f);
            // Returning here leaves geometryDirty set, so the outline is tried again on the next
            // draw once the bounds can hold it.
            if (rect.isEmpty()) return;
            outline.reset();
            if (corners == null) {
                outline.addRoundRect(rect, round, round, android.graphics.Path.Direction.CW);
            } else {
                outline.addRoundRect(rect, corners, android.graphics.Path.Direction.CW);
            }
            rim.setStyle(android.graphics.Paint.Style.STROKE);
            rim.setStrokeWidth(hairline);
            rim.setShader(new android.graphics.LinearGradient(rect.left, rect.top, rect.right, rect.bottom,
                    new int[] { 0xAAFFFFFF, 0x30FFFFFF, 0x08FFFFFF, 0x66D9EDFF },
                    new float[] { 0f, 0.28f, 0.7f, 1f }, android.graphics.Shader.TileMode.CLAMP));
            geometryDirty = false;
        }
        // The rim follows the drawable's current alpha on every draw, including alpha changes made
        // after the shader was built.
        rim.setAlpha(getAlpha());
        canvas.drawPath(outline, rim);
    }

    @Override public ConstantState getConstantState() {
        // Returning null means copies cannot be created from shared state. A copy made through
        // GradientDrawable's own state would lose the rim fields.
        return null;
    }
}
