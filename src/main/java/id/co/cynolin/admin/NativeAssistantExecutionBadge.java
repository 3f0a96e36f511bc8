/*
 * Attaches a floating badge to the bottom of the activity's FrameLayout content root while the
 * assistant works, showing a pulsing title, a two-line phase text and a Stop control. show builds
 * the views on first use, updates the phase, reattaches the badge when needed and starts the
 * pulse. hide stops the pulse and detaches the badge but keeps its views, while close does the
 * same and then drops the views for good. The Stop control hides the badge before running the
 * supplied callback. Each public entry point checks that it runs on the main looper, and the
 * closed flag shuts out any later show or click.
 */
package id.co.cynolin.admin;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Status badge shown at the bottom of the activity while the assistant works,
 * with a pulsing title, a short phase line and a single Stop button.
 */
final class NativeAssistantExecutionBadge implements AutoCloseable {
    /**
     * All public methods must be called on the main thread and throw otherwise.
     */
    private final Activity activity;
    /**
     * Callback run on a Stop tap, only while the badge is open and the activity is neither
     * finishing nor destroyed.
     */
    private final Runnable stop;
    /**
     * badge, phase and title stay null until the first show that finds a FrameLayout, and become
     * null again after close.
     */
    private LinearLayout badge;
    private TextView phase;
    private TextView title;
    /**
     * One-way flag set by close; the click listener, the pulse listener and show all check it.
     */
    private boolean closed;
    /**
     * Kept so that show can tell whether a pulse is already running and stopPulse can cancel it.
     */
    private ValueAnimator titlePulse;

    /**
     * Both arguments are checked here, at construction, rather than when Stop is tapped.
     */
    NativeAssistantExecutionBadge(Activity activity, Runnable stop) {
        if (activity == null || stop == null) {
            throw new IllegalArgumentException("Pemilik dan tombol hentikan diperlukan.");
        }
        this.activity = activity;
        this.stop = stop;
    }

    private int dp(float value) {
        return NativeUiTheme.dp(activity, value);
    }

    void show(String text) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Indikator asisten harus diperbarui pada utas tampilan.");
        }
        // After close(), or on a finishing or destroyed activity, show() is a no-op.
        if (closed || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        View content = activity.findViewById(android.R.id.content);
        // The badge only attaches to a FrameLayout content root. Otherwise nothing is shown.
        if (!(content instanceof FrameLayout frame)) {
            return;
        }
        // Views are built once and reused across hide()/show() until close().
        if (badge == null) {
            create();
        }
        // Null or whitespace-only text shows the default phase label instead of an empty line.
        String next = text == null ? "" : text.trim();
        if (next.isBlank()) {
            next = "Menyiapkan langkah";
        }
        // The phase is a polite live region, so unchanged text is not reset.
        if (!next.contentEquals(phase.getText())) {
            phase.setText(next);
        }
        // The badge is re-added when hide() removed it or it sits under another parent.
        if (badge.getParent() != frame) {
            detach();
            // Full width less 20dp on each side, and 108dp above the bottom edge of the content
            // frame.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            lp.leftMargin = dp(20f);
            lp.rightMargin = dp(20f);
            lp.bottomMargin = dp(108f);
            frame.addView(badge, lp);
        }
        badge.setVisibility(View.VISIBLE);
        // This keeps the badge above views added to the frame after it.
        badge.bringToFront();
        pulse();
    }

    /**
     * Builds the view tree once: a spinner, a label column with weight 1 that takes the remaining
     * width, and the Stop control on the right.
     */
    private void create() {
        badge = new LinearLayout(activity);
        badge.setTag("delta-assistant-execution84");
        badge.setOrientation(LinearLayout.HORIZONTAL);
        badge.setGravity(Gravity.CENTER_VERTICAL);
        badge.setPadding(dp(14f), dp(8f), dp(8f), dp(8f));
        badge.setMinimumHeight(dp(64f));
        // The badge itself takes no focus; only the Stop control is focusable.
        badge.setFocusable(false);
        // Clickable, so taps on the badge body don't fall through to views beneath.
        badge.setClickable(true);
        NativeUiTheme.styleChrome(badge, 24);
        badge.setElevation(dp(14f));
        ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
        progress.setIndeterminate(true);
        progress.setIndeterminateTintList(ColorStateList.valueOf(0xFFB8DDFF));
        // Progress is conveyed by the phase text, so the spinner is hidden from accessibility.
        progress.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        badge.addView(progress, new LinearLayout.LayoutParams(dp(22f), dp(22f)));

        LinearLayout labels = new LinearLayout(activity);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.setFocusable(false);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        labelParams.leftMargin = dp(10f);
        labelParams.rightMargin = dp(6f);
        badge.addView(labels, labelParams);

        title = new TextView(activity);
        title.setText("AI sedang bekerja");
        title.setTextColor(0xFFF7FBFF);
        title.setTextSize(14f);
        NativeUiTheme.textFace(title, true);
        labels.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        phase = new TextView(activity);
        phase.setTextColor(0xFFD0DEEB);
        phase.setTextSize(12f);
        phase.setMaxLines(2);
        phase.setEllipsize(TextUtils.TruncateAt.END);
        // Live-region updates are announced by accessibility services, which is why show skips
        // text that has not changed.
        phase.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        NativeUiTheme.textFace(phase, false);
        LinearLayout.LayoutParams phaseParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        phaseParams.topMargin = dp(2f);
        labels.addView(phase, phaseParams);

        TextView stopButton = new TextView(activity);
        stopButton.setText("Hentikan");
        stopButton.setTextColor(0xFFB8DDFF);
        stopButton.setTextSize(13f);
        NativeUiTheme.textFace(stopButton, true);
        stopButton.setGravity(Gravity.CENTER);
        // Minimum 48dp height keeps the touch target usable.
        stopButton.setMinimumHeight(dp(48f));
        stopButton.setMinimumWidth(dp(72f));
        stopButton.setPadding(dp(9f), dp(6f), dp(9f), dp(6f));
        stopButton.setBackground(NativeUiTheme.ripple(activity, 0xA83D5C7C, 16, true));
        // The spoken description differs from the visible label.
        stopButton.setContentDescription("Hentikan kendali AI");
        stopButton.setFocusable(true);
        // Clicks after close() are ignored. The badge hides first, and stop runs only while the
        // activity is still alive.
        stopButton.setOnClickListener(ignored -> {
            if (closed) {
                return;
            }
            hide();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                stop.run();
            }
        });
        badge.addView(stopButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Called on every show; it either leaves a running pulse alone, starts a new one, or resets
     * the title when animations are off.
     */
    private void pulse() {
        // When animations are disabled system-wide, the title stays at full alpha.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            stopPulse();
            return;
        }
        // Repeated show() calls keep the running pulse instead of restarting it.
        if (titlePulse != null && titlePulse.isStarted()) {
            return;
        }
        // Alpha swings between 0.90 and 1.0, taking 950 ms each way, indefinitely.
        titlePulse = ValueAnimator.ofFloat(0.90f, 1f);
        titlePulse.setDuration(950L);
        titlePulse.setRepeatMode(ValueAnimator.REVERSE);
        titlePulse.setRepeatCount(ValueAnimator.INFINITE);
        titlePulse.addUpdateListener(animator -> {
            if (title != null && !closed) {
                title.setAlpha((Float) animator.getAnimatedValue());
            }
        });
        titlePulse.start();
    }

    /**
     * Safe to call with no pulse running; the title always ends at full alpha.
     */
    private void stopPulse() {
        if (titlePulse != null) {
            titlePulse.cancel();
            // Dropping the listeners stops the cancelled animator from touching title.
            titlePulse.removeAllUpdateListeners();
            titlePulse = null;
        }
        if (title != null) {
            title.setAlpha(1f);
        }
    }

    /**
     * Unlike close(), hide() keeps the views, so a later show() can reattach them.
     */
    void hide() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Indikator asisten harus diperbarui pada utas tampilan.");
        }
        stopPulse();
        detach();
    }

    /**
     * Must also run on the main thread; false before the first show, after hide, and after close.
     */
    boolean isShowing() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Indikator asisten harus diperbarui pada utas tampilan.");
        }
        // isShown() also requires every ancestor to be visible.
        return !closed && badge != null && badge.getParent() != null && badge.isShown();
    }

    /**
     * Removes the badge from whatever parent holds it, which may not be the current content frame.
     */
    private void detach() {
        if (badge != null) {
            ViewParent parent = badge.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(badge);
            }
        }
    }

    @Override
    public void close() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Indikator asisten harus diperbarui pada utas tampilan.");
        }
        // close() is idempotent.
        if (closed) {
            return;
        }
        // The flag is set first, so the Stop and pulse listeners stop acting on the views torn
        // down below.
        closed = true;
        stopPulse();
        detach();
        if (badge != null) {
            // Emptying the badge releases its child views along with the references cleared below.
            badge.removeAllViews();
        }
        // Fields are cleared after close(), and show() returns early once closed, so they are
        // never dereferenced.
        phase = null;
        title = null;
        badge = null;
    }
}
