/*
 * Draws a non-interactive highlight box over a target view, with a pointer that glides toward it.
 * showTargetOn screens the target and picks a container: the activity content root, or a dialog's
 * content found through NativeAssistantSourceSurface. It attaches one full-size MotionView with
 * scroll and layout listeners, then runs an animator from 0 to 1. On every frame, scroll or
 * layout, updateMotionView turns that fraction and the target's on-screen bounds into box and
 * pointer positions, and MotionView.onDraw paints them. hide detaches the overlay but keeps the
 * view, while close ends use for good.
 */
package id.co.cynolin.admin;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Locale;

/** Owns the temporary visual-only pointer shown before the native assistant performs a tap. */
final class NativeAssistantMotionOverlay implements AutoCloseable {
    /**
     * Supplies the content root, the dp conversion and the context MotionView is built with.
     */
    private final Activity activity;
    /**
     * Kept so the listeners are removed from the same observer they were added to, even after the
     * overlay moves to another container.
     */
    private ViewTreeObserver observer;
    private ValueAnimator motionAnimator;
    private MotionView motionView;
    /**
     * A weak reference, so the overlay never keeps a target alive. Once the reference is cleared
     * or collected, updateMotionView empties the box.
     */
    private WeakReference<View> motionTarget = new WeakReference<>(null);
    /**
     * Blank while pointing on the base screen. Otherwise it holds the modal route whose label
     * check updateMotionView applies.
     */
    private String motionModalRoute = "";
    private boolean closed;
    /**
     * Each listener is stored once, because removal needs the same instance that was added and a
     * method reference may yield a new object each time it is evaluated.
     */
    private final ViewTreeObserver.OnScrollChangedListener motionScrollListener = this::updateMotionView;
    private final ViewTreeObserver.OnGlobalLayoutListener motionLayoutListener = this::updateMotionView;

    NativeAssistantMotionOverlay(Activity activity) {
        // The overlay draws over this activity's views, so it cannot work without one.
        if (activity == null) throw new IllegalArgumentException("Pemilik indikator diperlukan.");
        this.activity = activity;
    }

    /**
     * showTargetOn, hide and close begin with this check, so any call from another thread throws
     * before a view or animator is touched.
     */
    private void requireUi() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Animasi asisten harus diperbarui pada utas tampilan.");
        }
    }

    private float dp(float value) {
        return NativeUiTheme.dp(activity, value);
    }

    /**
     * Passes a blank modal route, so a target outside the activity content is looked up with that
     * blank route.
     */
    void showTarget(View target, String description, boolean tap) {
        showTargetOn(target, description, tap, "");
    }

    /**
     * Draws visual-only guidance above either the base screen or the currently visible dialog. The
     * overlay is not focusable or clickable, so it never takes input away from the screen below.
     */
    void showTargetOn(View target, String description, boolean tap, String modalRoute) {
        requireUi();
        // A closed overlay or a dying activity ignores the call and does not even hide the current
        // pointer.
        if (closed || activity.isFinishing() || activity.isDestroyed()) return;
        // Missing, hidden or disabled targets, checkboxes and confirm-style labels are never
        // pointed at. Any pointer already showing is removed instead.
        if (target == null || !target.isShown() || !target.isEnabled() || target instanceof CheckBox
                || isRiskyActionLabel(target)) {
            hide();
            return;
        }
        View content = activity.findViewById(android.R.id.content);
        // Only a FrameLayout content root can hold the full-size overlay; otherwise nothing
        // changes.
        if (!(content instanceof FrameLayout container)) return;
        boolean inActivityTree = false;
        // Walk up the parents. If the target is outside the activity content, it lives in another
        // window, such as a dialog, and the overlay must go into that modal's content.
        for (View view = target; view != null; view = view.getParent() instanceof View parent ? parent : null) {
            if (view == container) {
                inActivityTree = true;
                break;
            }
        }
        // Cleared first, so the route is blank whenever the target is on the base screen, even if
        // the previous target was in a dialog.
        motionModalRoute = "";
        if (!inActivityTree) {
            container = NativeAssistantSourceSurface.modalContent(target, modalRoute);
            if (container == null) {
                hide();
                return;
            }
            motionModalRoute = modalRoute;
        }
        // Created once and reused across targets and hide calls. close drops it, and the closed
        // check above stops it from being created again.
        if (motionView == null) motionView = new MotionView();
        // When the overlay already sits in this container, the pointer glides on from where it is
        // instead of jumping back to an offset start.
        boolean alreadyInContent = motionView.getParent() == container;
        if (!alreadyInContent) {
            // A view can have only one parent, so detach it and its tree listeners from any
            // earlier container first.
            removeExistingMotionView();
            container.addView(motionView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // The listeners go on the new container's observer, so scrolling or relayout in that
            // window moves the box.
            attachMotionObserver(container);
        }
        motionTarget = new WeakReference<>(target);
        motionView.tap = tap;
        // Captured before updateMotionView runs, because at fraction 0 it would overwrite the
        // pointer with the old start point.
        float glideFromX = motionView.pointerX;
        float glideFromY = motionView.pointerY;
        motionView.fraction = 0f;
        motionView.setVisibility(View.VISIBLE);
        // Keeps the overlay above siblings added to the container after it.
        motionView.bringToFront();
        // With fraction 0, this computes the box and end point for the new target before the start
        // point is chosen.
        updateMotionView();
        // An empty box means the target has no visible part inside the container, so no pointer is
        // drawn.
        if (motionView.box.isEmpty()) {
            hide();
            return;
        }
        // A fresh pointer starts 58dp left of and 64dp below the end, kept 18dp off the left and
        // bottom edges. For example, endX of 40dp gives max(18, -18), so it starts at 18dp.
        motionView.startX = alreadyInContent ? glideFromX
            : Math.max(dp(18f), motionView.endX - dp(58f));
        // For example, endY of 100dp in a 150dp container gives min(132, 164), so the pointer
        // starts at 132dp.
        motionView.startY = alreadyInContent ? glideFromY
            : Math.min(container.getHeight() - dp(18f), motionView.endY + dp(64f));
        // Stops any earlier glide, so two animators never drive fraction at the same time.
        cancelMotionAnimator();
        // With system animations turned off, skip straight to the end state.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            motionView.fraction = 1f;
            motionView.pointerX = motionView.endX;
            motionView.pointerY = motionView.endY;
            motionView.invalidate();
            return;
        }
        motionAnimator = ValueAnimator.ofFloat(0f, 1f);
        // A tap glides for 210 ms and other moves for 180 ms, easing out so the pointer slows near
        // the target.
        motionAnimator.setDuration(tap ? 210L : 180L);
        motionAnimator.setInterpolator(new DecelerateInterpolator(1.35f));
        motionAnimator.addUpdateListener(animation -> {
            // Ticks can still arrive after hide() or close(), so a detached or closed overlay
            // ignores them.
            if (closed || motionView == null || motionView.getParent() == null) return;
            motionView.fraction = (float) animation.getAnimatedValue();
            updateMotionView();
        });
        // After the animation finishes, the overlay stays at its end state until hide or close
        // removes it.
        motionAnimator.start();
    }

    /**
     * True when the visible text, or else the content description, starts with one of the listed
     * verbs. showTargetOn then hides instead of pointing.
     */
    private static boolean isRiskyActionLabel(View target) {
        // Editable fields and containers are never treated as confirm actions.
        if (target instanceof EditText || target instanceof ViewGroup) return false;
        String combined = target.getContentDescription() == null ? "" : target.getContentDescription().toString();
        if (target instanceof TextView text) {
            // Non-blank visible text takes precedence over the content description.
            if (!text.getText().toString().isBlank()) combined = text.getText().toString();
        }
        // For example, "  Simpan Data" becomes "simpan data" and matches, while "Lihat" gives
        // false.
        combined = combined.trim().toLowerCase(Locale.ROOT);
        // The verb must be the whole first word: "hapus data" matches, "hapusan" does not.
        return combined.matches("^(simpan|kirim|hapus|setujui|tolak|konfirmasi|terima|serahkan|pulihkan|kosongkan|tetapkan|nonaktifkan|ya|tidak|setuju)(\\b|\\s).*")
            || combined.equals("ya") || combined.equals("tidak") || combined.equals("setuju");
    }

    /**
     * Runs on scroll, on layout and on every animation frame, so the box follows the target as it
     * moves.
     */
    private void updateMotionView() {
        if (motionView == null || motionView.getParent() == null) return;
        View view = motionTarget.get();
        // Filled by getLocalVisibleRect with the target's unclipped part, in the target's own
        // coordinates.
        Rect visibleRect = new Rect();
        // On a modal route, the target counts only while it still has a non-blank label on that
        // route.
        boolean modalMatches = motionModalRoute.isBlank()
            || (view != null && !NativeAssistantSourceSurface.label(view, motionModalRoute).isBlank());
        if (view == null || !modalMatches || !view.isAttachedToWindow() || !view.isShown()
            || !view.getLocalVisibleRect(visibleRect)) {
            motionView.box.setEmpty();
            motionView.invalidate();
            return;
        }
        // Shifting the rect by the target's screen position, then back by the overlay's screen
        // position, puts the box in overlay coordinates. For example, screen (100, 300) over an
        // overlay at (0, 80) becomes (100, 220).
        int[] screenLocation = new int[2];
        view.getLocationOnScreen(screenLocation);
        visibleRect.offset(screenLocation[0], screenLocation[1]);
        // Before its first layout the overlay has zero width, so use the parent's position. Both
        // fill the same area.
        View coordinateView = motionView.getWidth() > 0 ? motionView : (View) motionView.getParent();
        int[] overlayLocation = new int[2];
        coordinateView.getLocationOnScreen(overlayLocation);
        motionView.box.set(visibleRect);
        motionView.box.offset(-overlayLocation[0], -overlayLocation[1]);
        // Clip the box to the overlay bounds; no overlap clears it.
        if (!motionView.box.intersect(0, 0, coordinateView.getWidth(), coordinateView.getHeight())) {
            motionView.box.setEmpty();
            motionView.invalidate();
            return;
        }
        // A tap aims at the centre. Otherwise the pointer aims 27dp in from the left but at least
        // 10dp in from the right, so a 30dp box gives left + 20dp.
        motionView.endX = motionView.tap ? motionView.box.centerX()
            : Math.min(motionView.box.right - dp(10f), motionView.box.left + dp(27f));
        motionView.endY = motionView.box.centerY();
        // A linear blend whose fraction already carries the decelerating curve. With startX 18 and
        // endX 118, fraction 0.5 gives 68.
        motionView.pointerX = motionView.startX + (motionView.endX - motionView.startX) * motionView.fraction;
        motionView.pointerY = motionView.startY + (motionView.endY - motionView.startY) * motionView.fraction;
        motionView.invalidate();
    }

    private void attachMotionObserver(View content) {
        observer = content.getViewTreeObserver();
        observer.addOnScrollChangedListener(motionScrollListener);
        observer.addOnGlobalLayoutListener(motionLayoutListener);
    }

    /**
     * Also dropping the update listeners means the discarded animator holds no listener from this
     * overlay.
     */
    private void cancelMotionAnimator() {
        if (motionAnimator == null) return;
        motionAnimator.cancel();
        motionAnimator.removeAllUpdateListeners();
        motionAnimator = null;
    }

    private void removeExistingMotionView() {
        // Removing listeners from a dead observer throws, so only a live one is touched.
        if (observer != null && observer.isAlive()) {
            observer.removeOnScrollChangedListener(motionScrollListener);
            observer.removeOnGlobalLayoutListener(motionLayoutListener);
        }
        // Forgotten even when the observer is dead, so the next attachment starts fresh.
        observer = null;
        if (motionView != null && motionView.getParent() instanceof ViewGroup parent) {
            parent.removeView(motionView);
        }
    }

    /**
     * Keeps the view object for reuse; only close() stops further showing.
     */
    void hide() {
        requireUi();
        cancelMotionAnimator();
        motionTarget.clear();
        motionModalRoute = "";
        removeExistingMotionView();
        // An empty box means onDraw draws nothing if the view is drawn again before the next
        // showTargetOn.
        if (motionView != null) motionView.box.setEmpty();
    }

    /**
     * Repeated calls return early. After the first call, showTargetOn ignores every request.
     */
    @Override public void close() {
        requireUi();
        if (closed) return;
        closed = true;
        hide();
        motionView = null;
    }

    /**
     * An inner class, so it can use the enclosing overlay's activity and dp. Its fields are
     * written by showTargetOn and updateMotionView.
     */
    private final class MotionView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Target bounds in overlay pixels. An empty box means nothing is drawn.
         */
        private final RectF box = new RectF();
        private final RectF pill = new RectF();
        private boolean tap;
        /**
         * Animation progress from 0 to 1, already shaped by the animator's interpolator.
         */
        private float fraction;
        /**
         * Glide start point in overlay pixels, set once per showTargetOn call.
         */
        private float startX;
        private float startY;
        private float endX;
        private float endY;
        /**
         * The pointer position currently drawn, blended from start and end by fraction.
         */
        private float pointerX;
        private float pointerY;

        MotionView() {
            super(activity);
            // Never focusable, clickable or announced, so touches and accessibility reach the
            // screen below.
            setFocusable(false);
            setFocusableInTouchMode(false);
            setClickable(false);
            setLongClickable(false);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
            setTag("delta-assistant-motion85");
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // A blank box skips all drawing, including the pointer and the label.
            if (box.isEmpty()) return;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x1AC4E6FF);
            canvas.drawRoundRect(box, dp(15f), dp(15f), paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1.5f));
            paint.setColor(0xC4C8E8FF);
            canvas.drawRoundRect(box, dp(15f), dp(15f), paint);
            // The tap ring plays over the last 45% of the motion. At a fraction of 0.775, wave is
            // 0.5, alpha is 85 and the radius is 18dp.
            if (tap && fraction > 0.55f) {
                // wave runs from 0 to 1. Over that span the alpha falls from 170 to 0 while the
                // colour bits stay, and the radius grows from 7dp to 29dp.
                float wave = (fraction - 0.55f) / 0.45f;
                paint.setStrokeWidth(dp(2f));
                paint.setColor(((int) (170 * (1 - wave)) << 24) | 0x00C4E6FF);
                canvas.drawCircle(pointerX, pointerY, dp(7f + wave * 22f), paint);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x34091626);
            // A larger circle 2dp below the pointer, drawn first so the pointer's two circles sit
            // on top of it.
            canvas.drawCircle(pointerX, pointerY + dp(2f), dp(11f), paint);
            paint.setColor(0xFFEAF6FF);
            canvas.drawCircle(pointerX, pointerY, dp(7f), paint);
            paint.setColor(0xFF3D9BE8);
            canvas.drawCircle(pointerX, pointerY, dp(3.2f), paint);

            // Keeps the 29×22dp label at least 6dp from the top and left, and about 9dp from the
            // right and 7dp from the bottom.
            float labelX = Math.max(dp(6f), Math.min(getWidth() - dp(38f), pointerX + dp(11f)));
            // The pill normally sits 29dp above the pointer, so its bottom ends 7dp above the
            // pointer centre.
            float labelY = Math.max(dp(6f), Math.min(getHeight() - dp(29f), pointerY - dp(29f)));
            pill.set(labelX, labelY, labelX + dp(29f), labelY + dp(22f));
            paint.setColor(0xEE203C56);
            canvas.drawRoundRect(pill, dp(10f), dp(10f), paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1f));
            paint.setColor(0x99D5EDFF);
            canvas.drawRoundRect(pill, dp(10f), dp(10f), paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xFFEAF6FF);
            paint.setTextAlign(Paint.Align.CENTER);
            // The typeface is looked up again on every draw.
            paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            paint.setTextSize(dp(11f));
            // Shift the baseline by half of ascent plus descent so the glyphs sit vertically
            // centred in the pill.
            float y = pill.centerY() - (paint.ascent() + paint.descent()) / 2f;
            canvas.drawText("AI", pill.centerX(), y, paint);
        }
    }
}
