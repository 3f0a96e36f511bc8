/*
 * Holds the shared palette, text sizes and styling helpers for native Android views. Most
 * backgrounds are rounded NativeGlassSurface gradients built by gradient() from three colors.
 * These are combined into StateListDrawable and RippleDrawable layers, and the style methods apply
 * them to buttons, inputs, spinners, read-only text, check boxes, cards, chrome and navigation
 * items. Each state list adds the disabled entry first, then focused, then the default.
 * StateListDrawable uses the first entry that matches, so an empty default added earlier would
 * hide the others. Controls get a minimum height of TOUCH_DP converted to pixels.
 */
package id.co.cynolin.admin;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

final class NativeUiTheme {
    /**
     * Colors are packed ARGB ints, with alpha in the top byte. SURFACE, PALE and LINE are
     * therefore partly transparent.
     */
    static final int BG = 0xff0d1c2a, NAVY = 0xff142b42, SURFACE = 0xc5223549;
    static final int PALE = 0xa83d5c7c, LINE = 0x50ffffff, INK = 0xfff7fbff;
    static final int MUTED = 0xffd0deeb, BLUE = 0xffb8ddff, RED = 0xffffa6af;
    static final int RIPPLE = 0x24c3e4ff;
    static final int FOCUS = 0xffc3e4ff, DISABLED = 0xe2314355;
    static final int CONTROL_LINE = 0x8ac8deef, GLASS_EDGE = 0x70ffffff;
    /**
     * Minimum touch height in dp, applied to buttons, inputs, spinners, read-only fields and check
     * boxes.
     */
    static final int TOUCH_DP = 56;
    /**
     * Sizes in sp, passed to TextView.setTextSize, whose one-argument form uses sp units.
     */
    static final int TITLE_SP = 20, SECTION_SP = 16, BODY_SP = 16, LABEL_SP = 14;

    private NativeUiTheme() { }
    /**
     * Converts dp to whole pixels by rounding. For example, 16dp at density 2.75 gives 44px.
     */
    static int dp(Context context, float value) { return Math.round(value * context.getResources().getDisplayMetrics().density); }

    static Drawable backdrop(Context context) { return new NativeGlassBackdrop(context); }

    /**
     * A stroke value of 0 means no outline, so a fully transparent outline color cannot be
     * requested. The outline is always 1dp wide.
     */
    private static GradientDrawable gradient(Context context, int[] colors, int radiusDp, int stroke) {
        GradientDrawable d = new NativeGlassSurface(context.getResources().getDisplayMetrics().density, colors);
        d.setCornerRadius(dp(context, radiusDp)); d.setDither(true);
        if (stroke != 0) d.setStroke(dp(context, 1), stroke);
        return d;
    }
    /**
     * The flag chooses between a GLASS_EDGE outline and no outline.
     */
    static GradientDrawable glass(Context context, int radiusDp, boolean stroke) {
        return gradient(context, new int[] {0x9e536372, 0x98152536, 0xb8263b50}, radiusDp, stroke ? GLASS_EDGE : 0);
    }
    static GradientDrawable chrome(Context context, int radiusDp) {
        return gradient(context, new int[] {0xc05d6d7b, 0xd21b2a3b, 0xc5384d62}, radiusDp, GLASS_EDGE);
    }
    static GradientDrawable controlGlass(Context context) {
        return gradient(context, new int[] {0xb23d5267, 0xb0192b3d, 0xcc263c53}, 16, CONTROL_LINE);
    }
    /**
     * All three colors are fully opaque, unlike glass() and chrome(), so content behind the sheet
     * does not show through.
     */
    static GradientDrawable elevatedSheet(Context context, int radiusDp) {
        return gradient(context, new int[] {0xff3a4b5d, 0xff152638, 0xff23394f}, radiusDp, GLASS_EDGE);
    }

    /**
     * Maps known palette colors to gradient variants: WHITE and SURFACE become glass(), and PALE
     * becomes a gradient with PALE in the middle. Any other color, such as Color.TRANSPARENT from
     * an inactive navigation item, becomes a flat GradientDrawable.
     */
    static GradientDrawable surface(Context context, int color, int radiusDp, boolean stroke) {
        if (color == Color.WHITE || color == SURFACE) return glass(context, radiusDp, stroke);
        if (color == PALE) return gradient(context, new int[] {0xbf6685a4, PALE, 0xbf34577b}, radiusDp, stroke ? LINE : 0);
        GradientDrawable d = new GradientDrawable();
        d.setColor(color); d.setCornerRadius(dp(context, radiusDp));
        if (stroke) d.setStroke(dp(context, 1), LINE);
        return d;
    }

    /**
     * The mask has the same corner radius as the content, so the touch ripple stays inside the
     * rounded shape.
     */
    static RippleDrawable ripple(Context context, int color, int radiusDp, boolean stroke) {
        return new RippleDrawable(ColorStateList.valueOf(RIPPLE), surface(context, color, radiusDp, stroke), mask(context, radiusDp));
    }

    /**
     * Only the mask's shape is used, so it is filled opaque white to make the whole rounded area
     * count.
     */
    private static GradientDrawable mask(Context context, int radiusDp) {
        GradientDrawable d = new GradientDrawable(); d.setColor(Color.WHITE); d.setCornerRadius(dp(context, radiusDp));
        return d;
    }

    static void textFace(TextView view, boolean heavy) {
        view.setTypeface(Typeface.create(heavy ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL));
    }

    private static ColorStateList textColors(int normal, int disabled) {
        // The first entry matches any non-enabled state and the empty set matches everything else.
        // This order lets disabled text take the muted color.
        return new ColorStateList(new int[][] {{-android.R.attr.state_enabled}, new int[0]}, new int[] {disabled, normal});
    }

    static void styleButton(Button button, boolean primary) {
        Context context = button.getContext();
        button.setAllCaps(false); button.setTextSize(BODY_SP); textFace(button, primary);
        // Lets long labels wrap onto more lines instead of being cut off with an ellipsis.
        button.setSingleLine(false); button.setMaxLines(Integer.MAX_VALUE); button.setEllipsize(null);
        button.setMinWidth(0); button.setMinimumWidth(0);
        button.setMinHeight(dp(context, TOUCH_DP)); button.setMinimumHeight(dp(context, TOUCH_DP));
        // Removing the state list animator drops the default pressed-elevation animation, so the
        // elevation set here stays fixed.
        button.setStateListAnimator(null); button.setElevation(dp(context, primary ? 2 : 1)); shadow(button);
        // The same color list tints the compound icons, so icons dim together with the text when
        // disabled.
        ColorStateList text = textColors(primary ? Color.WHITE : BLUE, MUTED);
        button.setTextColor(text); button.setCompoundDrawableTintList(text);
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {-android.R.attr.state_enabled}, surface(context, DISABLED, 18, true));
        // A new drawable is built for the focused entry and another for the default entry. This
        // keeps the 2dp focus outline set on this instance from also appearing on the default
        // background.
        GradientDrawable focused = primary ? primary(context) : glass(context, 18, true);
        focused.setStroke(dp(context, 2), primary ? Color.WHITE : FOCUS);
        states.addState(new int[] {android.R.attr.state_focused}, focused);
        states.addState(new int[0], primary ? primary(context) : glass(context, 18, true));
        // Clearing the tint stops a theme background tint from recoloring the custom drawables.
        button.setBackgroundTintList(null);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(primary ? 0x2bffffff : RIPPLE), states, mask(context, 18)));
        button.setPadding(dp(context, 16), dp(context, 12), dp(context, 16), dp(context, 12));
    }

    private static GradientDrawable primary(Context context) {
        return gradient(context, new int[] {0xff126ec8, 0xff0963cb, 0xff01458c}, 18, 0xffa2d4ff);
    }

    static void styleInput(EditText input) {
        Context context = input.getContext();
        input.setTextSize(BODY_SP); textFace(input, false);
        input.setTextColor(textColors(INK, MUTED)); input.setHintTextColor(MUTED);
        input.setMinHeight(dp(context, TOUCH_DP)); input.setMinimumHeight(dp(context, TOUCH_DP));
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {-android.R.attr.state_enabled}, surface(context, DISABLED, 16, true));
        // Two separate controlGlass instances are needed, because setStroke on the focused one
        // would otherwise change the normal background too.
        GradientDrawable focused = controlGlass(context);
        focused.setStroke(dp(context, 2), FOCUS);
        GradientDrawable normal = controlGlass(context);
        states.addState(new int[] {android.R.attr.state_focused}, focused);
        states.addState(new int[0], normal);
        input.setBackgroundTintList(null); input.setBackground(states);
        input.setPadding(dp(context, 14), dp(context, 13), dp(context, 14), dp(context, 13));
    }

    static void styleSpinner(Spinner spinner) {
        Context context = spinner.getContext(); spinner.setMinimumHeight(dp(context, TOUCH_DP));
        // mutate() gives this spinner its own copy, so tinting it does not recolor other users of
        // the same resource drawable.
        Drawable arrow = context.getDrawable(R.drawable.dash_chevron_down).mutate();
        arrow.setTintList(textColors(BLUE, MUTED));
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {-android.R.attr.state_enabled}, surface(context, DISABLED, 16, true));
        GradientDrawable focused = controlGlass(context);
        focused.setStroke(dp(context, 2), FOCUS);
        states.addState(new int[] {android.R.attr.state_focused}, focused);
        states.addState(new int[0], controlGlass(context));
        RippleDrawable surface = new RippleDrawable(ColorStateList.valueOf(RIPPLE), states, mask(context, 16));
        // Layer 0 is the touchable surface. Layer 1 is the arrow, sized 20dp, centred vertically
        // at the end edge and inset 12dp from that edge.
        LayerDrawable layers = new LayerDrawable(new Drawable[] {surface, arrow});
        layers.setLayerSize(1, dp(context, 20), dp(context, 20));
        layers.setLayerGravity(1, Gravity.CENTER_VERTICAL | Gravity.END);
        layers.setLayerInsetRelative(1, 0, 0, dp(context, 12), 0);
        spinner.setBackgroundTintList(null); spinner.setBackground(layers);
        spinner.setPopupBackgroundDrawable(chrome(context, 20));
        // The 36dp end padding covers the 20dp arrow plus its 12dp inset with 4dp to spare, so the
        // selected text never runs under the arrow.
        spinner.setPaddingRelative(0, 0, dp(context, 36), 0);
    }

    /**
     * Gives display-only text the same glass look and padding as an enabled input, but with a
     * single background and no focus or disabled states.
     */
    static void styleReadOnly(TextView view) {
        Context context = view.getContext(); textFace(view, false); view.setTextSize(BODY_SP); view.setTextColor(INK);
        view.setMinimumHeight(dp(context, TOUCH_DP)); view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        view.setBackground(controlGlass(context));
        view.setPadding(dp(context, 14), dp(context, 13), dp(context, 14), dp(context, 13));
    }

    static void styleCheck(CheckBox box) {
        Context context = box.getContext(); textFace(box, false); box.setTextSize(BODY_SP);
        // The check mark uses BLUE when enabled and MUTED when disabled, matching the text.
        box.setTextColor(textColors(INK, MUTED)); box.setButtonTintList(textColors(BLUE, MUTED));
        box.setSingleLine(false); box.setMinHeight(dp(context, TOUCH_DP));
        box.setMinimumHeight(dp(context, TOUCH_DP));
    }

    static void styleCard(View view) {
        Context context = view.getContext();
        // The current padding is saved because setBackground can replace it with the drawable's
        // padding. It is restored at the end.
        int left = view.getPaddingLeft(), top = view.getPaddingTop();
        int right = view.getPaddingRight(), bottom = view.getPaddingBottom();
        StateListDrawable states = new StateListDrawable();
        GradientDrawable focused = glass(context, 22, true);
        focused.setStroke(dp(context, 2), FOCUS);
        states.addState(new int[] {android.R.attr.state_focused}, focused);
        states.addState(new int[0], glass(context, 22, true));
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(RIPPLE), states, mask(context, 22)));
        // clipToOutline clips children to the background's rounded outline, so content cannot
        // spill past the 22dp corners.
        view.setStateListAnimator(null); view.setElevation(dp(context, 3)); shadow(view); view.setClipToOutline(true);
        view.setPadding(left, top, right, bottom);
    }

    static void styleChrome(View view, int radiusDp) {
        Context context = view.getContext();
        int left = view.getPaddingLeft(), top = view.getPaddingTop();
        int right = view.getPaddingRight(), bottom = view.getPaddingBottom();
        view.setBackground(chrome(context, radiusDp)); view.setStateListAnimator(null);
        view.setElevation(dp(context, 2)); shadow(view); view.setClipToOutline(true);
        view.setPadding(left, top, right, bottom);
    }

    static void styleNavigationItem(View view, boolean active) {
        Context context = view.getContext(); StateListDrawable states = new StateListDrawable();
        GradientDrawable focused = glass(context, 18, true);
        focused.setStroke(dp(context, 2), FOCUS);
        states.addState(new int[] {android.R.attr.state_focused}, focused);
        // Active items get the PALE gradient with an outline. Inactive items get a flat
        // transparent fill without one, so only the ripple and focus states show.
        states.addState(new int[0], surface(context, active ? PALE : Color.TRANSPARENT, 18, active));
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(RIPPLE), states, mask(context, 18)));
        // Marks the item as selected so selected-state drawables and text colors in it react.
        view.setSelected(active);
    }

    private static void shadow(View view) {
        // Darkens the ambient and spot shadows cast by the elevations set in the style methods.
        view.setOutlineAmbientShadowColor(0x66020812); view.setOutlineSpotShadowColor(0x88020812);
    }
}
