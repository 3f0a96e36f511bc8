/*
 * Builds small UI pieces: buttons with tinted icons and image views whose bitmaps are decoded at
 * reduced size, trimmed of transparent borders and shared through a process-wide cache. It also
 * maps role names to drawables and converts dp values to pixels.
 */
package id.co.cynolin.admin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.LruCache;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

final class NativeArt {
    /**
     * Holds about 8 MiB, weighed by each bitmap's allocated bytes. Cached bitmaps are shared by
     * every view that shows the same resource at the same size.
     */
    private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getAllocationByteCount();
        }
    };

    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static GradientDrawable surface(Context context, int color) {
        return NativeUiTheme.surface(context, color, 18, true);
    }

    static ImageView image(Context context, int resource, int width, int height) {
        ImageView view = new ImageView(context);
        // The key uses the larger side in pixels, so requests of 40×20 and 20×40 dp share one
        // bitmap.
        int target = dp(context, Math.max(width, height));
        target = Math.max(1, target);
        String key = resource + ":" + target;
        Bitmap bitmap = cache.get(key);
        if (bitmap == null) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(context.getResources(), resource, bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            int sample = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= target) sample *= 2;
            options.inSampleSize = sample;
            // Turns off density scaling so the sampled size is what gets decoded.
            options.inScaled = false;
            bitmap = BitmapFactory.decodeResource(context.getResources(), resource, options);
            if (bitmap != null) {
                bitmap = trim(bitmap);
                cache.put(key, bitmap);
            }
        }
        view.setImageBitmap(bitmap);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    /**
     * Finds the box of pixels with alpha of at least 8 and pads it by 2 px, clamped to the edges.
     * For example, content from x=10 to 89 in a 100 px width becomes 8 to 91, which is 84 px wide.
     */
    private static Bitmap trim(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        int left = width;
        int top = height;
        int right = -1;
        int bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (pixels[y * width + x] >>> 24 >= 8) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        // No visible pixel leaves right at -1, so a fully transparent bitmap is returned
        // unchanged.
        if (right < left) return source;
        left = Math.max(0, left - 2);
        top = Math.max(0, top - 2);
        right = Math.min(width - 1, right + 2);
        bottom = Math.min(height - 1, bottom + 2);
        if (left == 0 && top == 0 && right == width - 1 && bottom == height - 1) return source;
        Bitmap result = Bitmap.createBitmap(source, left, top, right - left + 1, bottom - top + 1);
        // Only the source is recycled, and only when a new bitmap was made, so the caller keeps a
        // live result.
        if (result != source) source.recycle();
        return result;
    }

    static int role(String kind) {
        switch (kind) {
            case "admin": return R.drawable.ui_role_admin;
            case "operator": return R.drawable.ui_role_operator;
            case "qc": return R.drawable.ui_role_qc;
            case "warehouse": return R.drawable.ui_role_warehouse;
            case "procurement": return R.drawable.ui_role_procurement;
            case "mechanic": return R.drawable.ui_role_mechanic;
            case "driver": return R.drawable.ui_role_driver;
            case "leadership": return R.drawable.ui_role_leadership;
            case "fleet": return R.drawable.ui_role_fleet;
            case "delivery": return R.drawable.ui_role_delivery;
            // Any other kind, including unknown roles, falls back to ui_role_pic.
            default: return R.drawable.ui_role_pic;
        }
    }

    static Button button(Context context, String text, boolean primary, int icon, Runnable action) {
        Button button = new Button(context);
        button.setText(text);
        NativeUiTheme.styleButton(button, primary);
        if (icon != 0) {
            // mutate() keeps the tint from changing other users of the same drawable resource.
            Drawable drawable = context.getDrawable(icon).mutate();
            drawable.setTint(primary ? 0xffffffff : 0xffb8ddff);
            // Explicit bounds are needed because setCompoundDrawablesRelative draws with the
            // bounds the drawable already has.
            drawable.setBounds(0, 0, dp(context, 22), dp(context, 22));
            button.setCompoundDrawablesRelative(drawable, null, null, null);
            button.setCompoundDrawablePadding(dp(context, 8));
        }
        button.setOnClickListener(value -> action.run());
        return button;
    }
}
