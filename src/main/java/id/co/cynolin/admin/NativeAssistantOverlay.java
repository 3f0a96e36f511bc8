/*
 * Draws a draggable floating button over the activity's content frame and, when it is tapped, a
 * bottom-anchored dialog with a chat transcript, suggestion and choice cards, action cards, photo
 * previews, a document ribbon and a composer. Every visible value is read from the Host again on
 * each repaint, so refresh() is how the activity pushes new state. attach() hooks the content
 * frame's global layout listener, which places the bubble from per-account fractional positions.
 * open() builds the dialog's views once, and paintConversation() then rebuilds the transcript
 * column from host state after refreshes, resizes and user actions. Each entry point compares the
 * host's account scope with the stored one; a change dismisses the sheet, discards the draft and
 * resets the counters. A followGeneration token and the followLatest flag decide whether queued
 * scrolls may still jump to the newest message.
 */
package id.co.cynolin.admin;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Floating assistant bubble and bottom-sheet chat. It contains only presentation, gesture, focus,
 * and conversation-scroll behavior; the activity supplies data and actions through {@link Host}.
 */
final class NativeAssistantOverlay {
  /**
   * Contract the activity implements. The overlay calls these getters during every repaint and
   * guard check, so they should return current state quickly. The default methods let a host leave
   * out voice, documents, retry, memory, choices and editing; with the defaults those controls
   * stay hidden or do nothing.
   */
  interface Host {
    Activity activity();
    String accountScope();
    default boolean available() { return true; }
    String status();
    /**
     * Used as given unless it is blank; updateLiveState then falls back to the same two labels,
     * chosen from busy().
     */
    default String presence() { return busy() ? "Memahami pesan" : "Siap membantu"; }
    boolean busy();
    String contextLabel();
    List<Message> messages();
    default boolean taskCompleted() { return false; }
    default boolean restoredConversation() { return false; }
    default boolean canClearConversation() { return false; }
    default void clearConversation125() {}
    default void history125() {}
    List<Chip> chips();
    List<Action> actions();
    default boolean voiceEnabled() { return false; }
    default String voiceStatus() { return ""; }
    default void tasks() {}
    default void toggleVoice() {}
    default List<Attachment> attachments() { return List.of(); }
    default boolean canAttachPhoto() { return false; }
    default void attachPhoto() {}
    default List<Choice> choices() { return List.of(); }
    default boolean canRetry() { return false; }
    default String retryLabel122() { return "Coba lagi"; }
    default void retry122() {}
    /**
     * The default forwards the choice's answer text through send, so a host that implements only
     * send still reacts to choice taps.
     */
    default void choose(Choice choice) { send(choice.answer()); }
    default List<Choice> editFields() { return List.of(); }
    default void edit(Choice field) {}
    default String documentLabel110() { return ""; }
    /**
     * True exactly when documentLabel110 returns non-null, non-blank text. In that mode
     * paintConversation drops chips, actions and choices, and choose, workChip and decision ignore
     * taps.
     */
    default boolean documentMode() {
      String label = documentLabel110();
      return label != null && !label.isBlank();
    }
    default boolean canAttachDocument() { return false; }
    default boolean hasNextDocument() { return false; }
    default void attachDocument() {}
    default void clearDocument() {}
    default void nextDocument() {}
    default void previewDocument() {}
    default int memoryCount() { return 0; }
    default void memory() {}
    void send(String message);
    void action(String actionId, String decision);
    default void stopSpeaking() {}
    void cancel();
  }

  /**
   * The label is shown on a suggestion button; the prompt is what workChip passes to host.send.
   */
  record Chip(String label, String prompt) {}

  /**
   * The overlay shows the label on choice and edit buttons and passes the whole record back to
   * host.choose or host.edit; the default choose sends the answer.
   */
  record Choice(String label, String answer, String binding) {}

  /**
   * reviewed switches the primary button between review and apply; destructive recolors a reviewed
   * apply button and drops its primary style; enabled only gates the apply button; confirmLabel
   * replaces the default apply text and selects the kicker line.
   */
  record Action(String id, String title, String detail, boolean reviewed,
                boolean enabled, boolean destructive, String confirmLabel) {}

  /**
   * The file is decoded by photoBitmap for the thumbnail and for the full view; the label becomes
   * the dialog title and part of the spoken description.
   */
  record Attachment(String label, File file) {}

  /**
   * A role of "user" right-aligns the card; documentResponse on a non-user message lets
   * messageCard split off reading notes. The shorter constructors default documentResponse to
   * false and presentation to "message".
   */
  record Message(String id, String role, String text, boolean documentResponse,
                 String presentation) {
    Message(String id, String role, String text) { this(id, role, text, false, "message"); }
    Message(String id, String role, String text, boolean documentResponse) {
      this(id, role, text, documentResponse, "message");
    }
  }

  /**
   * Duration of the slide-up of the sheet when it opens.
   */
  private static final long ANIMATION_MS = 180L;
  /**
   * Delay of the second scroll-to-bottom pass, which catches content that finished laying out
   * after the first pass.
   */
  private static final long FOLLOW_RETRY_DELAY_MS = 160L;
  private final Host host;
  /**
   * Bubble positions keyed by account scope. Each value holds fractions from 0 to 1 of the width
   * and height of bubbleBounds, not pixels, so a saved spot survives rotation and keyboard
   * changes. A long press removes the entry for the current account; close clears them all.
   */
  private final Map<String, PointF> positions = new HashMap<>();
  // Ids of messages whose document reading notes are currently expanded.
  private final Set<String> expandedDocumentNotes = new HashSet<>();
  /**
   * Account scope that the draft, the open sheet and the position entry belong to; every guard
   * compares it with host.accountScope().
   */
  private String account = "";
  /**
   * Composer text kept between openings of the sheet; open writes it back into the input and the
   * dismiss listener stores the input text again.
   */
  private String draft = "";
  /**
   * Message from the last failed send or host call. While non-blank it replaces host.status in the
   * status line and switches the status color; a successful invoke or send clears it.
   */
  private String uiError = "";
  /**
   * The value -1 means not yet painted, so the next paint always sees a change in size and turns
   * following of the newest message on.
   */
  private int messageCount = -1;
  private int actionCount = -1;
  /**
   * Set once by close; alive() then stays false, so every later entry point returns at once.
   */
  private boolean closed;
  private boolean dragging;
  /**
   * Guard against re-entry: a nested paint, for example from a layout callback during the rebuild,
   * returns instead of clearing a column that is half built.
   */
  private boolean painting;
  /**
   * The three size flags are set by sizeSheet from the sheet's target height; compact, then
   * ultraCompact, then headerHidden turn on as the height shrinks.
   */
  private boolean compact;
  private boolean ultraCompact;
  private boolean headerHidden;
  /**
   * While true, each paint queues scrolls to the bottom; a touch on the transcript turns it off,
   * and a change in message or action count turns it back on.
   */
  private boolean followLatest;
  private boolean bubbleSuppressed;
  /**
   * Token for queued scrolls: each queued runnable records the value and does nothing if it has
   * changed since, so incrementing it cancels every pending bottom scroll.
   */
  private long followGeneration;
  /**
   * Raw screen coordinates of ACTION_DOWN, and the bubble's position at that moment; a move places
   * the bubble at start plus the finger's offset.
   */
  private float downX;
  private float downY;
  private float startX;
  private float startY;
  private ValueAnimator pulse;

  /**
   * The activity's android.R.id.content frame that holds the bubble and whose global layout
   * listener places it.
   */
  private FrameLayout content;
  private Button bubble;
  private Dialog dialog;
  private LinearLayout sheet;
  private View dragHandle;
  private LinearLayout headerBar;
  private TextView headerTitle;
  private Button closeButton;
  private TextView presence;
  private HorizontalScrollView assistantTools;
  private Button memoryButton;
  private Button voiceButton;
  private Button stopVoice;
  private Button compactCancel;
  private TextView context;
  private ScrollView scroll;
  private LinearLayout conversation;
  private TextView status;
  private Button cancel;
  private EditText input;
  private Button send;
  private Button attachButton;
  private Button documentButton;
  private LinearLayout documentRibbon;
  private TextView documentCaption;
  private Button documentNext;
  private Button documentClear;

  /**
   * Kept in a field because each evaluation of a method reference creates a new object; unhook
   * must remove the same instance that attach added.
   */
  private final ViewTreeObserver.OnGlobalLayoutListener positioning = this::positionBubble;

  NativeAssistantOverlay(Host host) {
    // A null host is rejected at construction, so no later code checks host for null.
    if (host == null) throw new IllegalArgumentException("Asisten belum tersedia.");
    this.host = host;
  }

  private Activity activity() { return host.activity(); }
  private int dp(float value) { return NativeUiTheme.dp(activity(), value); }
  /**
   * False after close or once the activity is finishing or destroyed; view work and host calls are
   * skipped then.
   */
  private boolean alive() { return !closed && !activity().isFinishing() && !activity().isDestroyed(); }
  private static String text(String value) { return value == null ? "" : value; }
  private static <T> List<T> list(List<T> value) { return value == null ? List.of() : value; }

  /**
   * Runs the action at once on the main thread and posts it through runOnUiThread from any other
   * thread, so the public entry points may be called from background work; on the main thread the
   * effects are visible before the call returns.
   */
  private void ui(Runnable action) {
    if (Looper.myLooper() == Looper.getMainLooper()) action.run();
    else activity().runOnUiThread(action);
  }

  /**
   * Can be called again, for example after the activity sets new content. It returns without
   * effect when the activity is no longer alive or when the content view is not a FrameLayout.
   */
  void attach() {
    ui(() -> {
      if (!alive()) return;
      View contentView = activity().findViewById(android.R.id.content);
      if (!(contentView instanceof FrameLayout host)) return;
      // When the content frame has changed, unhook first stops the pulse, removes the listener
      // from the old frame and takes the bubble out of it, so at most one frame holds the
      // listener.
      if (content != host) {
        unhook();
        content = host;
        host.getViewTreeObserver().addOnGlobalLayoutListener(positioning);
      }
      if (bubble == null) createBubble();
      // Covers a new bubble as well as one still attached elsewhere; a view can have only one
      // parent, so it is removed from the old parent before being added at 56 by 56 dp.
      if (bubble.getParent() != content) {
        if (bubble.getParent() instanceof ViewGroup old) old.removeView(bubble);
        content.addView(bubble, new FrameLayout.LayoutParams(dp(56), dp(56)));
      }
      refreshOnUi();
      // Posted so positioning runs after the frame has been measured; positionBubble does nothing
      // while the content width is still zero.
      content.post(this::positionBubble);
    });
  }

  void refresh() {
    ui(this::refreshOnUi);
  }

  /**
   * Lets the activity hide the bubble, for example behind its own UI, without closing the overlay;
   * the flag also stops the pulse.
   */
  void suppressBubble(boolean suppress) {
    ui(() -> {
      if (closed) return;
      this.bubbleSuppressed = suppress;
      refreshOnUi();
    });
  }

  /**
   * Applies the latest host state on the main thread: it resets everything tied to the account if
   * the scope has changed, updates the bubble, and repaints the sheet when it is open.
   */
  private void refreshOnUi() {
    if (!alive()) return;
    String nextAccount = text(host.accountScope());
    if (!nextAccount.equals(account)) {
      // Passing false clears the composer instead of saving it into the draft, so typed text of
      // one account never shows for the next.
      dismissOnUi(false);
      account = nextAccount;
      draft = "";
      uiError = "";
      expandedDocumentNotes.clear();
      actionCount = -1;
      messageCount = -1;
      // Incrementing the token cancels scrolls still queued for the previous account's transcript.
      followGeneration++;
      followLatest = false;
    }
    boolean available = host.available();
    // Keeps the draft when the host is only temporarily unavailable, unlike the account change
    // above.
    if (!available) dismissOnUi(true);
    if (bubble != null) {
      // The bubble is hidden while the host is unavailable, while the sheet is open or while it is
      // suppressed; the description is refreshed each time so it reflects the current presence
      // text.
      bubble.setVisibility(!available || dialog != null || bubbleSuppressed
          ? View.GONE : View.VISIBLE);
      bubble.setContentDescription("Asisten Delta. " + text(host.presence())
          + ". Ketuk untuk membuka; geser untuk memindahkan.");
    }
    updatePulse();
    // Only an open sheet has views to repaint; paintConversation itself also returns when there is
    // no dialog.
    if (dialog != null) paintConversation();
  }

  private void createBubble() {
    bubble = new Button(activity());
    NativeUiTheme.styleButton(bubble, false);
    bubble.setText("\u2726");
    bubble.setTextSize(25);
    bubble.setPadding(0, 0, 0, 0);
    bubble.setMinWidth(dp(56));
    bubble.setMinimumWidth(dp(56));
    bubble.setMinHeight(dp(56));
    bubble.setMinimumHeight(dp(56));
    bubble.setTextColor(0xfff7fbff);
    bubble.setBackground(new RippleDrawable(
        ColorStateList.valueOf(0x24c3e4ff),
        NativeUiTheme.glass(activity(), 28, true), roundMask(28)));
    bubble.setElevation(dp(9));
    bubble.setTooltipText("Asisten Delta");
    // Stops the system from saving and restoring this view's state with the activity.
    bubble.setSaveEnabled(false);
    bubble.setOnClickListener(view -> open());
    // Removing the stored entry makes positionBubble fall back to fractions of 1 and 1, the
    // bottom-right corner of the allowed area.
    bubble.setOnLongClickListener(view -> {
      positions.remove(account);
      positionBubble();
      bubble.announceForAccessibility("Tombol asisten kembali ke posisi awal.");
      return true;
    });
    // This listener consumes ACTION_DOWN itself, so the decision between tap and drag is made
    // here, and a tap reaches open() through performClick on ACTION_UP.
    bubble.setOnTouchListener((view, event) -> {
      int action = event.getActionMasked();
      // Multi-touch gestures are left to the views below the bubble.
      if (event.getPointerCount() > 1) {
        dragging = false;
        return false;
      }
      if (action == MotionEvent.ACTION_DOWN) {
        // Stopping the pulse resets the scale to 1 before the start position is read, so a drag
        // does not begin from a scaled frame.
        stopPulse();
        downX = event.getRawX();
        downY = event.getRawY();
        startX = bubble.getX();
        startY = bubble.getY();
        dragging = false;
        view.setPressed(true);
        return true;
      }
      if (action == MotionEvent.ACTION_MOVE) {
        float dx = event.getRawX() - downX;
        float dy = event.getRawY() - downY;
        // A drag begins only once the finger has moved farther than the system touch slop; with a
        // slop of 8 px, a movement of 3 and 4 px gives a distance of 5 and is still a tap.
        if (!dragging && Math.hypot(dx, dy) > ViewConfiguration.get(activity()).getScaledTouchSlop()) dragging = true;
        if (dragging) {
          // Stops a scrolling parent from taking over the gesture while the bubble moves.
          bubble.getParent().requestDisallowInterceptTouchEvent(true);
          Rect bounds = bubbleBounds();
          // Each axis is clamped into bubbleBounds, so the bubble cannot be dragged off screen or
          // below the allowed bottom.
          bubble.setX(Math.max(bounds.left, Math.min(startX + dx, bounds.right)));
          bubble.setY(Math.max(bounds.top, Math.min(startY + dy, bounds.bottom)));
        }
        return true;
      }
      if (action == MotionEvent.ACTION_UP) {
        view.setPressed(false);
        if (dragging) {
          Rect bounds = bubbleBounds();
          // Saved as fractions of the allowed area: with left 36, width 600 and the bubble at x
          // 336, the fraction is 0.5. A zero width or height stores 1, the right or bottom edge.
          positions.put(account, new PointF(
              bounds.width() > 0 ? (bubble.getX() - bounds.left) / bounds.width() : 1f,
              bounds.height() > 0 ? (bubble.getY() - bounds.top) / bounds.height() : 1f));
          dragging = false;
        } else view.performClick();
        updatePulse();
        return true;
      }
      // On cancel the press state and drag flag are cleared, with no position saved.
      if (action == MotionEvent.ACTION_CANCEL) {
        view.setPressed(false);
        dragging = false;
        updatePulse();
        return true;
      }
      // Other actions, such as extra pointers going up, are not consumed.
      return false;
    });
  }

  /** Honors the system animator duration scale; a zero scale disables the pulse. */
  private boolean animatorsEnabled() {
    return ValueAnimator.areAnimatorsEnabled();
  }

  /**
   * Starts the pulse only while the host is busy and a visible, non-dragged bubble shows with no
   * open sheet and with animators enabled; in every other case it stops it. A pulse that is
   * already running is left as it is.
   */
  private void updatePulse() {
    if (!alive() || bubbleSuppressed || bubble == null || bubble.getVisibility() != View.VISIBLE
        || dialog != null || dragging || !host.busy() || !animatorsEnabled()) {
      stopPulse(); return;
    }
    if (pulse != null) return;
    // The scale runs from 1 to 1.045 and back over 1600 ms and repeats until stopPulse.
    pulse = ValueAnimator.ofFloat(1f, 1.045f, 1f); pulse.setDuration(1600);
    pulse.setRepeatCount(ValueAnimator.INFINITE);
    pulse.addUpdateListener(animation -> {
      // Each frame checks the conditions again, so the pulse stops itself when the host is no
      // longer busy, even if no refresh follows.
      if (!alive() || bubbleSuppressed || bubble == null || !host.busy() || dialog != null
          || !animatorsEnabled()) {
        stopPulse(); return;
      }
      float scale = (float) animation.getAnimatedValue();
      bubble.setScaleX(scale); bubble.setScaleY(scale);
    });
    pulse.start();
  }

  /**
   * The field is cleared before cancel, so a callback fired by cancel sees no running pulse;
   * listeners are removed first so no frame updates the scale after the reset below.
   */
  private void stopPulse() {
    ValueAnimator active = pulse; pulse = null;
    if (active != null) {
      active.removeAllUpdateListeners();
      active.cancel();
    }
    if (bubble != null) { bubble.setScaleX(1f); bubble.setScaleY(1f); }
  }

  /**
   * Opaque rounded shape used as the ripple mask, limiting the touch ripple to the bubble's
   * rounded outline.
   */
  private GradientDrawable roundMask(int radiusDp) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(0xffffffff);
    drawable.setCornerRadius(dp(radiusDp));
    return drawable;
  }

  /**
   * Returns the rectangle of allowed top-left bubble positions in content coordinates, or an empty
   * one without content. The left edge is 12 dp, and the right edge leaves 68 dp, the 56 dp bubble
   * plus 12 dp. The bottom stays 144 dp above the visible bottom and 68 dp above the first visible
   * ScrollView; the bottom is never set above the top.
   */
  private Rect bubbleBounds() {
    if (content == null) return new Rect();
    Rect display = new Rect();
    activity().getWindow().getDecorView().getWindowVisibleDisplayFrame(display);
    // Keep the bubble inside the visible frame and above the bottom of the first visible ScrollView.
    int[] contentLocation = new int[2]; content.getLocationOnScreen(contentLocation);
    // Subtracting the content's screen position converts the visible frame, given in screen
    // coordinates, into content coordinates.
    int minY = Math.max(dp(12), display.top - contentLocation[1] + dp(12));
    int maxX = Math.max(dp(12), content.getWidth() - dp(68));
    // Uses whichever is higher on screen, the content bottom or the visible frame's bottom, which
    // rises when the keyboard shows.
    int maxY = Math.min(content.getHeight(), display.bottom - contentLocation[1]) - dp(144);
    int occupiedBottomOnScreen = screenScrollBottom(contentLocation[1]);
    if (occupiedBottomOnScreen >= 0) {
      maxY = Math.min(maxY, occupiedBottomOnScreen - dp(68));
    }
    return new Rect(dp(12), minY, maxX, Math.max(minY, maxY));
  }

  /**
   * Returns the bottom edge of the first visible ScrollView in the screen content, relative to the
   * content top, or -1 when there is none. The breadth-first search is bounded to 192 views.
   */
  private int screenScrollBottom(int contentTopOnScreen) {
    if (content == null) return -1;
    View root = null;
    // The search starts from the first visible child of the content frame that is not the bubble,
    // normally the activity's own layout.
    for (int index = 0; index < content.getChildCount(); index++) {
      View candidate = content.getChildAt(index);
      if (candidate != bubble && candidate.getVisibility() == View.VISIBLE) { root = candidate; break; }
    }
    if (root == null) return -1;
    ArrayDeque<View> pending = new ArrayDeque<>();
    pending.add(root);
    // The count includes views that are skipped, and the queue is capped at 192 as well, so a
    // large or wide hierarchy cannot make a layout callback slow.
    for (int visited = 0; !pending.isEmpty() && visited < 192; visited++) {
      View view = pending.removeFirst();
      if (view == bubble || view.getVisibility() != View.VISIBLE || !view.isShown()) continue;
      if (view instanceof ScrollView && view.getHeight() > 0) {
        int[] location = new int[2]; view.getLocationOnScreen(location);
        // Converts the scroll view's screen bottom into a position relative to the content top,
        // the frame bubbleBounds works in.
        return location[1] + view.getHeight() - contentTopOnScreen;
      }
      if (view instanceof ViewGroup group) {
        for (int index = 0; index < group.getChildCount() && pending.size() < 192; index++) {
          pending.addLast(group.getChildAt(index));
        }
      }
    }
    return -1;
  }

  /**
   * Turns the stored fractions into pixels inside the current bounds. It is skipped while
   * dragging, so the global layout listener does not snap the bubble back during a drag. Fractions
   * are clamped to 0 to 1, and with nothing stored both are 1, the bottom-right corner.
   */
  private void positionBubble() {
    if (!alive() || content == null || bubble == null || content.getWidth() == 0 || dragging) return;
    Rect bounds = bubbleBounds();
    PointF stored = positions.get(account);
    float fractionX = stored == null ? 1 : stored.x;
    float fractionY = stored == null ? 1 : stored.y;
    bubble.setX(bounds.left + Math.max(0, Math.min(1, fractionX)) * bounds.width());
    bubble.setY(bounds.top + Math.max(0, Math.min(1, fractionY)) * bounds.height());
  }

  private TextView label(String value, int sp, boolean heading) {
    TextView view = new TextView(activity());
    view.setText(value); view.setTextSize(sp); view.setTextColor(0xfff7fbff);
    NativeUiTheme.textFace(view, heading); view.setLineSpacing(dp(2), 1f);
    return view;
  }

  /**
   * Every button from this helper has a minimum height of 48 dp.
   */
  private Button button(String value, boolean primary, Runnable action) {
    Button button = new Button(activity());
    NativeUiTheme.styleButton(button, primary); button.setText(value);
    button.setMinimumHeight(dp(48)); button.setMinHeight(dp(48)); button.setTextSize(14);
    button.setOnClickListener(view -> action.run());
    return button;
  }

  /**
   * The action runs through tool(), so a tool button does nothing while the host is unavailable or
   * the account has changed, and a thrown RuntimeException becomes the sheet's error line.
   */
  private Button toolButton(String value, Runnable action) {
    Button button = button(value, false, () -> tool(action));
    button.setTextSize(13); button.setSingleLine(true); button.setMinHeight(dp(44));
    button.setMinimumHeight(dp(44));
    button.setPadding(dp(10), dp(7), dp(10), dp(7));
    return button;
  }

  private GradientDrawable chatGlass(int[] colors, int radius, int stroke) {
    GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
    drawable.setCornerRadius(dp(radius));
    drawable.setStroke(dp(1), stroke);
    return drawable;
  }

  /**
   * Items 0 to 4 map to history125, tasks, toggleVoice, memory and help. The voice item's label is
   * fixed when the menu opens and does not change while it is shown.
   */
  private void options() {
    new AlertDialog.Builder(activity()).setTitle("Asisten Delta").setItems(new String[]{
        "Riwayat percakapan", "Tugas saya",
        host.voiceEnabled() ? "Matikan suara" : "Bacakan jawaban", "Ingatan asisten",
        "Cara menggunakan asisten"}, (subDialog, which) -> {
      if (which == 0) tool(host::history125); else if (which == 1) tool(host::tasks);
      else if (which == 2) tool(host::toggleVoice); else if (which == 3) tool(host::memory);
      else help();
    }).setNegativeButton("Tutup", null).show();
  }

  /**
   * Runs the action only while alive, available and still on the same account, so an old button
   * cannot act for a new account. invoke catches failures and repaints.
   */
  private void tool(Runnable action) {
    if (alive() && host.available() && text(host.accountScope()).equals(account))
      invoke(action);
  }

  /**
   * Updates the header presence line and the hidden tool row from host state without rebuilding
   * the transcript.
   */
  private void updateLiveState() {
    String state = text(host.presence());
    if (state.isBlank()) state = host.busy() ? "Memahami pesan" : "Siap membantu";
    if (presence != null) {
      String next = "\u25cf " + state;
      // Text is set only when it differs, so repeated repaints leave the polite live region's text
      // as it is.
      if (!next.equals(presence.getText().toString())) presence.setText(next);
      presence.setContentDescription("Keadaan asisten: " + state);
    }
    // The tool row stays hidden; its buttons are still kept up to date.
    if (assistantTools != null) assistantTools.setVisibility(View.GONE);
    if (memoryButton != null) {
      int memoryCount = host.memoryCount();
      // A negative count shows the label without a number and leaves the count out of the
      // description.
      memoryButton.setText(memoryCount >= 0 ? "Ingatan (" + memoryCount + ")" : "Ingatan");
      memoryButton.setContentDescription("Lihat dan kelola ingatan asisten"
          + (memoryCount >= 0 ? ", " + memoryCount + " catatan" : ""));
      memoryButton.setEnabled(host.available());
    }
    if (voiceButton != null) {
      voiceButton.setText(host.voiceEnabled() ? "Suara aktif" : "Suara mati");
      voiceButton.setSelected(host.voiceEnabled());
      voiceButton.setContentDescription((host.voiceEnabled() ? "Matikan" : "Aktifkan")
          + " pembacaan suara. " + text(host.voiceStatus()));
      voiceButton.setEnabled(host.available());
    }
    if (stopVoice != null) {
      // The stop button for speech appears only while voice reading is on.
      stopVoice.setVisibility(host.voiceEnabled() ? View.VISIBLE : View.GONE);
      stopVoice.setEnabled(host.available());
    }
  }

  private LinearLayout column() {
    LinearLayout layout = new LinearLayout(activity());
    layout.setOrientation(LinearLayout.VERTICAL); return layout;
  }

  /**
   * The values -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width and natural height.
   */
  private LinearLayout.LayoutParams margin(int top) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.topMargin = dp(top); return params;
  }

  void present() {
    ui(this::open);
  }

  /**
   * Builds and shows the sheet. It returns when the sheet is already open, when the host is
   * unavailable or after close. Both counters are reset to -1 and following is turned on, so the
   * first paint scrolls to the newest message.
   */
  private void open() {
    if (!alive() || !host.available() || dialog != null) return;
    uiError = "";
    actionCount = -1;
    messageCount = -1;
    followLatest = true;
    followGeneration++;
    String scope = text(host.accountScope());
    if (!scope.equals(account)) {
      // Never carry a draft across an account change.
      account = scope; draft = ""; messageCount = -1;
    }
    // The listeners below capture this local dialog and compare it with the field, so callbacks
    // from an earlier dialog, still pending, cannot change or resize the current one.
    Dialog dialog = new Dialog(activity());
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    this.dialog = dialog;
    dialog.setTitle("Asisten Delta");
    sheet = column();
    int horizontalDp = 16;
    int verticalDp = 12;
    sheet.setPadding(dp(horizontalDp), dp(verticalDp), dp(horizontalDp), dp(verticalDp));
    sheet.setBackground(chatGlass(new int[]{0xff2b4057, 0xff102236, 0xff1a354e}, 30, 0x55c8e4ff));
    // Keeps the views of the sheet out of saved instance state; the sheet is always rebuilt from
    // host state.
    sheet.setSaveFromParentEnabled(false);
    dragHandle = new View(activity());
    dragHandle.setBackground(NativeUiTheme.surface(activity(), 0xffd0deeb, 3, false));
    LinearLayout.LayoutParams dragParams = new LinearLayout.LayoutParams(dp(38), dp(4));
    dragParams.gravity = Gravity.CENTER_HORIZONTAL; dragParams.bottomMargin = dp(8);
    sheet.addView(dragHandle, dragParams);

    headerBar = new LinearLayout(activity());
    headerBar.setGravity(Gravity.CENTER_VERTICAL);
    ImageView logo = new ImageView(activity());
    logo.setImageResource(R.drawable.delta_logo);
    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    logo.setPadding(dp(5), dp(5), dp(5), dp(5));
    logo.setBackground(chatGlass(new int[]{0x33d5edff, 0x184d8fca}, 14, 0x35d4ebff));
    logo.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(44), dp(44));
    logoParams.rightMargin = dp(12);
    headerBar.addView(logo, logoParams);
    LinearLayout titleColumn = column();
    headerTitle = label("Delta AI", 20, true);
    headerTitle.setAccessibilityHeading(true);
    titleColumn.addView(headerTitle);
    presence = label("", 12, false); presence.setSingleLine(true);
    presence.setEllipsize(TextUtils.TruncateAt.END); presence.setTextColor(0xffa8d7ed);
    presence.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    titleColumn.addView(presence, margin(3));
    headerBar.addView(titleColumn, new LinearLayout.LayoutParams(0, -2, 1));
    // Stops the running request, or the voice playback when nothing is running.
    compactCancel = toolButton("Stop", () -> {
      if (host.busy()) host.cancel();
      else host.stopSpeaking();
    });
    compactCancel.setContentDescription("Hentikan proses asisten");
    compactCancel.setVisibility(View.GONE);
    headerBar.addView(compactCancel, new LinearLayout.LayoutParams(dp(52), dp(48)));
    // Opens the option menu; its transparent background sets it apart from the stop button next to
    // it.
    Button options = toolButton("Opsi", this::options);
    options.setBackground(new ColorDrawable(Color.TRANSPARENT));
    options.setContentDescription("Pilihan riwayat percakapan, tugas, suara, ingatan dan bantuan");
    headerBar.addView(options, new LinearLayout.LayoutParams(dp(52), dp(48)));
    closeButton = button("", false, this::dismiss);
    closeButton.setPadding(dp(12), dp(12), dp(12), dp(12));
    closeButton.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.dash_chevron_down, 0);
    closeButton.setContentDescription("Tutup asisten"); closeButton.setBackground(new ColorDrawable(Color.TRANSPARENT));
    headerBar.addView(closeButton, new LinearLayout.LayoutParams(dp(44), dp(48)));
    sheet.addView(headerBar);

    context = label("", 12, false); context.setMaxLines(2);
    context.setEllipsize(TextUtils.TruncateAt.END); context.setTextColor(0xffb7cbdd);
    sheet.addView(context, margin(10));
    View divider = new View(activity()); divider.setBackgroundColor(0x1fe1f2ff);
    sheet.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));

    assistantTools = new HorizontalScrollView(activity());
    assistantTools.setHorizontalScrollBarEnabled(false);
    LinearLayout toolRow = new LinearLayout(activity());
    // The tool row is never shown; updateLiveState keeps it hidden, and these buttons only keep
    // their labels and enabled state current.
    memoryButton = toolButton("Ingatan (0)", host::memory);
    voiceButton = toolButton("Suara mati", host::toggleVoice);
    stopVoice = toolButton("Stop", host::stopSpeaking);
    stopVoice.setContentDescription("Hentikan pembacaan suara");
    for (Button item : List.of(memoryButton, voiceButton, stopVoice)) {
      LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(-2, dp(44));
      itemParams.rightMargin = dp(6); toolRow.addView(item, itemParams);
    }
    assistantTools.addView(toolRow); sheet.addView(assistantTools, margin(6));

    scroll = new ScrollView(activity());
    scroll.setFillViewport(true); scroll.setClipToPadding(false); scroll.setPadding(0, dp(8), 0, dp(8));
    scroll.setOnTouchListener((view, event) -> {
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
        // The user has taken control of the transcript. Cancel any queued bottom correction rather
        // than immediately fighting their inspection position.
        followLatest = false; followGeneration++;
      }
      // Returning false leaves normal scrolling to the ScrollView; the listener only records that
      // the user has taken over.
      return false;
    });
    conversation = column(); conversation.setSaveFromParentEnabled(false);
    scroll.addView(conversation, new FrameLayout.LayoutParams(-1, -2));
    // Zero height with weight 1 makes the transcript take all height left after the header,
    // status, ribbon and composer.
    LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(-1, 0, 1);
    scrollParams.topMargin = dp(4); sheet.addView(scroll, scrollParams);

    LinearLayout statusRow = new LinearLayout(activity()); statusRow.setGravity(Gravity.CENTER_VERTICAL);
    status = label("", 12, false); status.setTextColor(0xffd0deeb);
    status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    statusRow.addView(status, new LinearLayout.LayoutParams(0, -2, 1));
    // Shown only when idle, with status text and no action cards; it forwards to host.cancel
    // through tool().
    cancel = toolButton("Batalkan", host::cancel); cancel.setBackground(new ColorDrawable(Color.TRANSPARENT));
    cancel.setMinHeight(dp(48)); cancel.setMinimumHeight(dp(48));
    statusRow.addView(cancel, new LinearLayout.LayoutParams(dp(92), dp(48)));
    sheet.addView(statusRow, margin(2));

    // Selected document ribbon: tapping the caption previews the file, × detaches it from the chat.
    documentRibbon = new LinearLayout(activity());
    documentRibbon.setGravity(Gravity.CENTER_VERTICAL);
    documentRibbon.setPadding(dp(10), dp(4), dp(4), dp(4));
    documentRibbon.setBackground(chatGlass(new int[]{0x485c87ac, 0x38263f59}, 16, 0x35d0e8ff));
    documentCaption = label("", 12, false);
    documentCaption.setMaxLines(2);
    documentCaption.setEllipsize(TextUtils.TruncateAt.END);
    documentCaption.setOnClickListener(view -> invoke(host::previewDocument));
    documentRibbon.addView(documentCaption,
        new LinearLayout.LayoutParams(0, -2, 1));
    documentNext = toolButton("Berikutnya", () -> invoke(host::nextDocument));
    documentNext.setTextSize(12);
    documentNext.setContentDescription("Baca halaman PDF berikutnya");
    documentRibbon.addView(documentNext, new LinearLayout.LayoutParams(-2, dp(48)));
    documentClear = toolButton("\u00d7", () -> invoke(host::clearDocument));
    documentClear.setContentDescription("Lepas berkas dari chat, berkas asli tetap ada");
    documentRibbon.addView(documentClear, new LinearLayout.LayoutParams(dp(48), dp(48)));
    documentRibbon.setVisibility(View.GONE);
    sheet.addView(documentRibbon, margin(4));

    LinearLayout row = new LinearLayout(activity()); row.setGravity(Gravity.BOTTOM);
    // The camera button is shown only when host.canAttachPhoto() is true; paintConversation sets
    // its visibility.
    attachButton = toolButton("", host::attachPhoto);
    attachButton.setPadding(dp(10), dp(10), dp(10), dp(10));
    attachButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
        android.R.drawable.ic_menu_camera, 0, 0, 0);
    attachButton.setContentDescription("Tambahkan foto dokumentasi");
    attachButton.setVisibility(View.GONE); row.addView(attachButton,
        new LinearLayout.LayoutParams(dp(46), dp(56)));
    // Attaches a document for the AI to read; shown only when photo attachment is unavailable.
    documentButton = toolButton("+", () -> invoke(host::attachDocument));
    documentButton.setTextSize(24);
    documentButton.setPadding(0, 0, 0, 0);
    documentButton.setContentDescription(
        "Tambahkan PDF, Excel, Word, atau foto untuk dibaca AI");
    row.addView(documentButton, new LinearLayout.LayoutParams(dp(46), dp(56)));
    input = new EditText(activity()); NativeUiTheme.styleInput(input); input.setHint("Ceritakan pekerjaanmu…");
    input.setContentDescription("Pesan untuk asisten");
    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        | InputType.TYPE_TEXT_FLAG_MULTI_LINE); input.setMinLines(1); input.setMaxLines(3);
    // Typed or pasted text is cut off at 4000 characters.
    input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4000)});
    // Keep private chat text out of saved instance state and autofill.
    input.setSaveEnabled(false); input.setFreezesText(false);
    input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
    // Asks the keyboard not to learn from this text, and not to replace the sheet with a
    // fullscreen editor in landscape.
    input.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
    // Restores text kept from an earlier opening for the same account; an account change has
    // emptied it.
    input.setText(draft);
    // The end padding leaves room for the 44 dp help button laid over the top-end corner of the
    // field.
    input.setPaddingRelative(input.getPaddingStart(), input.getPaddingTop(),
        dp(54), input.getPaddingBottom());
    FrameLayout inputFrame = new FrameLayout(activity());
    inputFrame.addView(input, new FrameLayout.LayoutParams(-1, -2));
    Button inputHelp = button("?", false, this::help);
    inputHelp.setPadding(0, 0, 0, 0); inputHelp.setBackground(new ColorDrawable(Color.TRANSPARENT));
    inputHelp.setTextSize(18);
    inputHelp.setContentDescription("Bantuan menulis pesan untuk asisten");
    FrameLayout.LayoutParams inputHelpParams =
        new FrameLayout.LayoutParams(dp(44), dp(48), Gravity.TOP | Gravity.END);
    inputHelpParams.setMarginEnd(dp(4)); inputHelpParams.topMargin = dp(4);
    inputFrame.addView(inputHelp, inputHelpParams);
    row.addView(inputFrame, new LinearLayout.LayoutParams(0, -2, 1));
    send = button("Kirim", true, () -> {
      if (headerHidden && host.busy()) {
        // With the header (and its Stop button) hidden, this button stops the running request.
        invoke(host::cancel); return;
      }
      send();
    }); send.setContentDescription("Kirim pesan untuk asisten");
    LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(dp(74), -2);
    sendParams.leftMargin = dp(8); row.addView(send, sendParams); sheet.addView(row, margin(8));
    // The keyboard's send action uses the same send() path and guards as the button.
    input.setOnEditorActionListener((view, actionId, event) -> {
      if (actionId == EditorInfo.IME_ACTION_SEND) { send(); return true; }
      return false;
    });

    dialog.setContentView(sheet);
    // A tap outside the sheet dismisses it through the same listener as the close button, so the
    // draft is saved in both cases.
    dialog.setCanceledOnTouchOutside(true);
    // Runs for every way the sheet closes. It returns for a dialog that has already been replaced.
    // Otherwise it takes the draft from the input before the fields are cleared, shows the bubble
    // again if allowed, and stops speech.
    dialog.setOnDismissListener(ignored -> {
      if (this.dialog != dialog) return;
      draft = input == null ? draft : input.getText().toString();
      hideKeyboard(); this.dialog = null; sheet = null; conversation = null; scroll = null;
      input = null; context = null; status = null; send = null; cancel = null;
      assistantTools = null; presence = null; memoryButton = null; voiceButton = null;
      stopVoice = null; // Drop references to the dismissed window's views.
      if (bubble != null) bubble.setVisibility(alive() && host.available() && !bubbleSuppressed
          ? View.VISIBLE : View.GONE);
      updatePulse(); host.stopSpeaking();
    });
    // Window attributes are applied after show(), because the dialog's window is only set up then.
    dialog.show(); Window window = dialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      // Bottom gravity and a transparent window background let the rounded sheet sit at the bottom
      // with the dimmed activity above it.
      window.setGravity(Gravity.BOTTOM);
      window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      WindowManager.LayoutParams attributes = window.getAttributes(); attributes.dimAmount = .30f;
      window.setAttributes(attributes);
      // Background blur needs API 31, so older devices keep only the dim.
      if (Build.VERSION.SDK_INT >= 31) window.setBackgroundBlurRadius(dp(22));
      // The keyboard stays hidden when the sheet opens, and resizing lets sizeSheet react when the
      // keyboard appears.
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
          | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
      // Size the sheet again after every inset change, e.g. when the keyboard appears.
      View decorView = window.getDecorView(); decorView.setOnApplyWindowInsetsListener((view, insets) -> {
        WindowInsets result = view.onApplyWindowInsets(insets);
        view.post(() -> {
          // Posted so sizing runs after the new insets have reached the views; it is skipped if
          // this dialog is no longer the current one.
          if (this.dialog == dialog) sizeSheet();
        });
        return result;
      }); decorView.requestApplyInsets();
    }
    // A fresh sheet is built in its full layout, so the flags are reset to match; sizeSheet then
    // runs after every layout pass of the sheet and restyles only when a threshold is crossed.
    compact = false; ultraCompact = false; headerHidden = false; sheet.getViewTreeObserver().addOnGlobalLayoutListener(this::sizeSheet);
    // Paint everything that is already known before the first layout pass.
    paintConversation(); sizeSheet(); if (bubble != null) bubble.setVisibility(View.GONE); updatePulse();
    // A short slide up from the bottom.
    sheet.setTranslationY(dp(60)); sheet.animate().translationY(0).setDuration(ANIMATION_MS).start();
    // Focus goes to the heading rather than the input, which keeps the keyboard closed and lets a
    // screen reader start at the title.
    headerTitle.requestFocus();
  }

  /**
   * Fits the window height to the space between the system bars, or between the top bar and the
   * keyboard, capped at 94 percent of the screen height and at 860 dp, with 12 dp left free. In dp
   * for illustration: 300 usable gives a target of 288, which is compact (below 340) but not
   * ultra-compact (below 220); 150 usable gives 138, which also hides the header (below 140).
   */
  private void sizeSheet() {
    if (dialog == null || sheet == null || dialog.getWindow() == null || !alive()) return;
    int layoutHeight = activity().getResources().getDisplayMetrics().heightPixels, screenHeight;
    Rect full = activity().getWindowManager().getCurrentWindowMetrics().getBounds();
    screenHeight = full.height();
    WindowInsets insets = dialog.getWindow().getDecorView().getRootWindowInsets();
    // When the activity's root insets are not yet known, the dialog's own insets are used.
    WindowInsets rootInsets = activity().getWindow().getDecorView().getRootWindowInsets(); if (rootInsets == null) rootInsets = insets;
    int topInset = 0, bottomInset = 0, top = 0, bottom = 0;
    if (rootInsets != null) {
      Insets systemInsets = rootInsets.getInsets(WindowInsets.Type.systemBars()
          | WindowInsets.Type.displayCutout());
      top = systemInsets.top; bottom = systemInsets.bottom;
    }
    // Adding the window bounds turns the inset sizes into absolute top and bottom edges of the
    // usable area.
    topInset = full.top + top; bottomInset = full.bottom - bottom;
    boolean keyboardVisible = insets != null && insets.isVisible(WindowInsets.Type.ime());
    Rect visibleFrame = new Rect(); dialog.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
    // With the keyboard showing, the visible frame's bottom, which stops at the keyboard, limits
    // the usable bottom.
    int keyboardBottom = keyboardVisible && visibleFrame.bottom > 0 ? Math.min(bottomInset, visibleFrame.bottom) : bottomInset;
    int usable = Math.max(0, keyboardBottom - topInset);
    int maximumHeight = Math.min(dp(860), Math.round(screenHeight * .94f));
    int target = Math.min(maximumHeight, Math.max(0, usable - dp(12)));
    // A height of at least 1 keeps the window from being given a zero layout height.
    target = Math.max(1, target); boolean nextCompact = target < dp(340);
    // Progressively compact the sheet as the available height shrinks, hiding the header last.
    boolean nextUltraCompact = target < dp(220);
    boolean nextHeaderHidden = target < dp(140);
    // Views are restyled and the transcript repainted only when a flag has changed, not on every
    // layout pass.
    boolean resized = compact != nextCompact || ultraCompact != nextUltraCompact
        || headerHidden != nextHeaderHidden; compact = nextCompact; ultraCompact = nextUltraCompact; headerHidden = nextHeaderHidden;
    if (resized) {
      sheet.setPadding(dp(16), dp(ultraCompact ? 6 : 12), dp(16), dp(ultraCompact ? 6 : 12));
      dragHandle.setVisibility(compact ? View.GONE
          : View.VISIBLE); headerBar.setVisibility(headerHidden ? View.GONE : View.VISIBLE);
      headerTitle.setTextSize(compact ? 16 : 20); context.setVisibility(compact ? View.GONE : View.VISIBLE);
      // The input keeps the 3 lines from open() until a threshold changes for the first time;
      // after that it uses 1, 2 or 4 lines.
      input.setMaxLines(ultraCompact ? 1 : (compact ? 2 : 4));
      closeButton.setMinimumHeight(dp(compact ? 44 : 48)); closeButton.setMinHeight(dp(compact ? 44 : 48));
      LinearLayout.LayoutParams closeParams = (LinearLayout.LayoutParams) closeButton.getLayoutParams();
      closeParams.width = closeParams.height = dp(compact ? 44 : 48); closeButton.setLayoutParams(closeParams);
      paintConversation();
    }
    // State is checked again because the repaint above dismisses the sheet when the account has
    // changed.
    if (dialog == null || sheet == null || dialog.getWindow() == null) return;
    Window window = dialog.getWindow();
    WindowManager.LayoutParams params = window.getAttributes();
    // The window is set only when the target differs, so the global layout pass this triggers
    // finds nothing to change and does not loop; each change asks to follow the newest message,
    // since a new height moves the bottom.
    if (params.height != target || params.width != -1) {
      window.setLayout(-1, target); followConversation();
    }
  }

  /**
   * Does nothing without an open sheet; the help text depends on whether the host is in document
   * mode.
   */
  private void help() {
    if (dialog == null) return;
    boolean document110 = host.documentMode();
    new AlertDialog.Builder(activity())
        .setTitle(document110 ? "Cara membaca berkas" : "Cara memakai asisten")
        .setMessage(document110
            ? "Periksa nama berkas dan bagian yang terpilih, lalu tulis pertanyaanmu dan tekan Kirim. Isi bagian itu dikirim ke AI saat kamu menekan Kirim.\n\nContoh: \u201cRingkas isi berkas ini\u201d atau \u201cBerapa jumlah solar pada tabel?\u201d\n\nUntuk PDF, pilih Berikutnya untuk menyiapkan bagian berikutnya, lalu kirim pertanyaan lagi. Ketuk nama berkas untuk melihat pratinjau.\n\nPembacaan ini tidak mengubah catatan pekerjaan. Tekan \u00d7 pada kartu berkas untuk kembali mengerjakan tugas."
            : "Tulis pekerjaan atau pertanyaanmu seperti sedang mengobrol.\n\nContoh:\n• \u201cSaya ingin absen\u201d\n• \u201cAda solar datang\u201d\n• \u201cBuka rencana pekerjaan\u201d\n• \u201cBantu isi formulir ini\u201d\n• \u201cCek masalah aplikasi\u201d\n• \u201cApa tugas koordinator alat?\u201d\n\nIkuti pertanyaan asisten sampai selesai. Lokasi dan pencatat mengikuti pekerjaan yang sedang dibuka. Tulis \u201cbatal\u201d untuk menghentikan tugas yang belum disimpan.\n\nPertanyaan umum membutuhkan internet.")
        .setPositiveButton("Mengerti", null).show();
  }

  /**
   * Rebuilds the whole transcript column from host state every time: the notice for a restored
   * conversation, the messages or the welcome, retry, choices, photo previews, action cards, then
   * the status line and the enabled state of every control. Any RuntimeException in between ends
   * in a fixed message in the status line instead of an exception.
   */
  private void paintConversation() {
    if (dialog == null || conversation == null || painting) return;
    painting = true;
    try {
      // An account change found while painting closes the sheet without keeping the draft, so
      // nothing of the old account is drawn.
      if (!text(host.accountScope()).equals(account)) { dismissOnUi(false); draft = ""; return; }
      boolean documentMode = host.documentMode();
      context.setText(documentMode ? "Tanya isi berkas" : (text(host.contextLabel()).isBlank()
          ? "Bantuan pekerjaan" : host.contextLabel()));
      input.setHint(documentMode ? "Tanyakan isi berkas…" : "Ceritakan pekerjaanmu…");
      input.setContentDescription(documentMode ? "Pertanyaan tentang berkas terpilih"
          : "Pesan untuk asisten");
      updateLiveState();
      boolean workCompleted = host.taskCompleted();
      // In document mode chips, actions and choices are replaced with empty lists, leaving only
      // messages, attachments and the document ribbon.
      List<Message> messages = list(host.messages()); List<Chip> chips = documentMode ? List.of() : list(host.chips());
      List<Action> actions = documentMode ? List.of() : list(host.actions());
      List<Choice> choices = documentMode ? List.of() : list(host.choices());
      // The scroll position is read before the column is cleared, because clearing it resets the
      // scroll.
      int preservedScroll = scroll.getScrollY();
      // Following is turned on when the number of messages or actions has changed since the last
      // paint.
      if (messageCount != messages.size() || actionCount != actions.size()) { followLatest = true; followGeneration++; }
      conversation.removeAllViews();
      // A first visit has no user message, at most one message and no actions or choices; it shows
      // the welcome instead of the transcript, except in compact mode, where the shorter
      // transcript is drawn.
      boolean firstVisit = !documentMode && messages.size() <= 1 && messages.stream().noneMatch(message -> message != null
          && "user".equals(message.role())) && actions.isEmpty() && choices.isEmpty();
      if (!documentMode && host.restoredConversation() && !firstVisit) {
        TextView restored = label("Percakapan sebelumnya ditampilkan sebagai riwayat. "
                + "Periksa status tugas terbaru melalui Tugas saya.", 12, false);
        restored.setTextColor(0xffb7cbdd); conversation.addView(restored, margin(10));
      }
      if (!firstVisit || compact) {
        // Messages pass through NativeAssistantChatPresentation.display together with the actions
        // and flags; entries that are null or blank in the result get no card.
        List<Message> visibleMessages = NativeAssistantChatPresentation
                .display(messages, actions, documentMode, workCompleted);
        for (Message message : visibleMessages) {
          if (message == null || text(message.text()).isBlank()) continue;
          messageCard(message);
        }
      } else welcome(messages, chips);
      // Retry is offered only while the host is idle, and it runs through tool() like the other
      // tools.
      if (host.canRetry() && !host.busy()) {
        String retryLabel = text(host.retryLabel122()).trim();
        Button retry = button(retryLabel.isBlank() ? "Coba lagi" : retryLabel, false,
            () -> tool(host::retry122));
        retry.setContentDescription("Coba lagi pesan terakhir"); retry.setGravity(Gravity.CENTER);
        retry.setBackground(chatGlass(new int[]{0x40547592, 0x3620364e}, 18, 0x46bbdcf5));
        conversation.addView(retry, margin(8));
      }
      if (!choices.isEmpty()) choiceCards(choices);
      List<Attachment> selectedReferences = list(host.attachments());
      if (!selectedReferences.isEmpty()) {
        TextView selected = label(documentMode ? "Pratinjau berkas"
            : selectedReferences.size() + " foto terlampir",
            12, true); selected.setTextColor(0xffb8ddff);
        conversation.addView(selected, margin(12));
        LinearLayout gallery = new LinearLayout(activity());
        for (Attachment reference : selectedReferences) {
          ImageView preview = new ImageView(activity());
          preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
          // Thumbnails are decoded with a longest side of about 360 px, and the full view on tap
          // with about 1200 px, each through photoBitmap's sampling.
          preview.setImageBitmap(photoBitmap(reference.file(), 360));
          preview.setContentDescription(reference.label() + ", ketuk untuk melihat");
          preview.setClipToOutline(true);
          preview.setBackground(chatGlass(new int[]{0xff23425c, 0xff14283d}, 16, 0x44c7e4fc));
          preview.setOnClickListener(view -> {
            ImageView full = new ImageView(activity());
            full.setAdjustViewBounds(true); full.setImageBitmap(photoBitmap(reference.file(), 1200));
            new AlertDialog.Builder(activity()).setTitle(reference.label()).setView(full)
                .setPositiveButton("Tutup", null).show();
          });
          LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(108), dp(80));
          params.rightMargin = dp(8); gallery.addView(preview, params);
        }
        conversation.addView(gallery, margin(6));
      }
      // Actions without an id are skipped, since decision() needs the id to report the user's
      // choice.
      for (Action action : actions) {
        if (action == null || text(action.id()).isBlank()) continue;
        actionCard(action, workCompleted);
      }
      // The status line shows the overlay's own error first, then the host status, then a busy
      // placeholder; in ultra-compact mode it is hidden.
      String message = uiError.isBlank() ? text(host.status()) : uiError;
      if (message.isBlank() && host.busy()) message = "Sedang menyiapkan jawaban…";
      status.setText(message); status.setMaxLines(compact ? 1 : 2);
      status.setEllipsize(TextUtils.TruncateAt.END);
      status.setVisibility(!ultraCompact && !message.isBlank() ? View.VISIBLE : View.GONE);
      status.setTextColor(uiError.isBlank() ? 0xffd0deeb : 0xffffa6af);
      // The cancel link appears only when idle, with some status text and no action cards, since
      // action cards carry their own cancel button.
      cancel.setVisibility(!host.busy() && !message.isBlank() && actions.isEmpty() ? View.VISIBLE : View.GONE);
      compactCancel.setVisibility(host.busy() || host.voiceEnabled()
          ? (headerHidden ? View.GONE : View.VISIBLE) : View.GONE);
      compactCancel.setContentDescription(host.busy() ? "Hentikan proses asisten"
          : "Hentikan pembacaan suara");
      // With the header hidden the send button becomes the stop button while the host is busy, so
      // a busy request can always be stopped.
      boolean stopMode = headerHidden && host.busy(); send.setText(stopMode ? "Stop" : "Kirim");
      send.setContentDescription(stopMode ? "Hentikan proses asisten"
          : "Kirim pesan untuk asisten");
      send.setEnabled((!host.busy() || stopMode) && host.available());
      attachButton.setVisibility(host.canAttachPhoto() ? View.VISIBLE : View.GONE);
      attachButton.setEnabled(!host.busy());
      // The document button is shown only when documents can be attached and photos cannot, so the
      // two never show together.
      documentButton.setVisibility(host.canAttachDocument()
          && !host.canAttachPhoto() ? View.VISIBLE : View.GONE);
      documentButton.setEnabled(!host.busy());
      String documentLabel = host.documentLabel110();
      documentRibbon.setVisibility(documentLabel.isBlank() ? View.GONE : View.VISIBLE);
      documentCaption.setText(documentLabel); documentCaption.setEnabled(!host.busy());
      documentNext.setVisibility(host.hasNextDocument() ? View.VISIBLE : View.GONE);
      documentNext.setEnabled(!host.busy()); documentClear.setEnabled(!host.busy());
      // Counts are stored after drawing, so the next paint follows only if new messages or actions
      // have arrived.
      messageCount = messages.size(); actionCount = actions.size();
      // Without following, the old position is restored after layout, unless the scroll view has
      // been replaced or following was turned on in the meantime.
      if (followLatest) followConversation(); else {
        ScrollView expectedScroll = scroll;
        scroll.post(() -> {
          if (scroll == expectedScroll && !followLatest) scroll.scrollTo(0, preservedScroll);
        });
      }
    } catch (RuntimeException error) {
      // Show a recoverable message instead of leaving the sheet half-built.
      if (status != null) { status.setText("Percakapan belum dapat ditampilkan. "
          + "Tutup lalu buka kembali asisten."); status.setVisibility(View.VISIBLE); }
    } finally { painting = false; }
  }

  /**
   * Builds one card. For an assistant message marked as a document response, the text after the
   * line following the last marker goes into notes that can be expanded. For example
   * "Jawaban\n\nAcuan: hal 2\nCatatan" shows "Jawaban\n\nAcuan: hal 2" and keeps "Catatan" behind
   * the toggle; without a newline after the marker line nothing is split.
   */
  private void messageCard(Message message) {
    boolean user = "user".equals(message.role());
    String body = message.text(); String documentNotes = "";
    if (!user && message.documentResponse()) {
      // Reading notes after the "Acuan" line are shown behind a toggle instead of inline.
      String marker = "\n\nAcuan: ";
      int markerIndex = body.lastIndexOf(marker);
      int notesIndex = markerIndex < 0 ? -1 : body.indexOf('\n', markerIndex + marker.length());
      if (notesIndex >= 0) {
        documentNotes = body.substring(notesIndex + 1).trim();
        body = body.substring(0, notesIndex);
      }
    }
    LinearLayout bubble = column(); bubble.setPadding(dp(14), dp(12), dp(14), dp(12));
    bubble.setBackground(user ? chatGlass(new int[]{0xc54073a3, 0xd01f527e}, 22, 0x38c5e4ff)
        : chatGlass(new int[]{0x182e658f, 0x1313293e}, 22, 0x16d2e7ff));
    TextView text = label(body, 15, false); text.setLineSpacing(dp(3), 1.06f);
    text.setTextIsSelectable(true); bubble.addView(text);
    if (!documentNotes.isBlank()) {
      TextView notes = label(documentNotes, 13, false); notes.setTextColor(0xffbfd6e9);
      notes.setLineSpacing(dp(2), 1.06f); notes.setTextIsSelectable(true);
      // Whether notes are expanded is kept by message id in a field, so it survives repaints; it
      // is cleared on an account change.
      boolean expanded = expandedDocumentNotes.contains(message.id());
      notes.setVisibility(expanded ? View.VISIBLE : View.GONE);
      // The button is built with an empty action, and its click listener is then replaced, so the
      // toggle acts at once without tool() or a repaint.
      Button toggle = toolButton(expanded ? "Sembunyikan catatan" : "Catatan pembacaan", () -> {});
      toggle.setContentDescription(expanded ? "Sembunyikan catatan pembacaan berkas"
          : "Lihat catatan pembacaan berkas");
      toggle.setOnClickListener(view -> {
        boolean nowExpanded = expandedDocumentNotes.contains(message.id());
        if (!nowExpanded) expandedDocumentNotes.add(message.id());
        else expandedDocumentNotes.remove(message.id());
        notes.setVisibility(nowExpanded ? View.GONE : View.VISIBLE);
        ((Button) view).setText(nowExpanded ? "Catatan pembacaan" : "Sembunyikan catatan");
        view.setContentDescription(nowExpanded ? "Lihat catatan pembacaan berkas"
            : "Sembunyikan catatan pembacaan berkas");
      });
      bubble.addView(toggle, margin(8)); bubble.addView(notes, margin(6));
    }
    // User messages wrap their text and sit at the end with a 36 dp start gap; assistant messages
    // take the full width.
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(user ? -2 : -1, -2);
    params.topMargin = dp(12); params.gravity = user ? Gravity.END : Gravity.START;
    if (user) params.leftMargin = dp(36); else params.rightMargin = dp(12);
    conversation.addView(bubble, params);
  }

  /**
   * The greeting is the first message up to and including the period before ". Sebutkan", so "Halo
   * X. Sebutkan..." gives "Halo X."; otherwise it is "Halo.". At most six chips are shown, two per
   * row while the font scale is below 1.4, and one per row otherwise.
   */
  private void welcome(List<Message> messages, List<Chip> chips) {
    LinearLayout title = column(); title.setPadding(dp(4), dp(24), dp(4), dp(18));
    String greeting = "Halo.";
    if (!messages.isEmpty()) {
      String first = text(messages.get(0).text()); int separator = first.indexOf(". Sebutkan");
      greeting = separator >= 0 ? first.substring(0, separator + 1) : "Halo.";
    }
    title.addView(label(greeting, 24, true));
    TextView subtitle = label("Apa yang ingin dikerjakan hari ini?", 16, false);
    subtitle.setTextColor(0xffbfd6e9); title.addView(subtitle, margin(8));
    conversation.addView(title);
    TextView suggestions = label("Sesuai tugasmu", 12, true);
    suggestions.setTextColor(0xffa8c5dc); conversation.addView(suggestions, margin(8));
    boolean adaptive = activity().getResources().getConfiguration().fontScale < 1.4f;
    LinearLayout current = null;
    int suggestionIndex = 0;
    for (Chip chip : chips) {
      // A null chip ends the loop, as does reaching six chips; the rows end at that point.
      if (chip == null || suggestionIndex >= 6) break;
      if (!adaptive || suggestionIndex % 2 == 0) {
        current = new LinearLayout(activity()); conversation.addView(current, margin(10));
      }
      Button suggestion = button(chip.label(), false, () -> workChip(chip));
      suggestion.setTextSize(14);
      suggestion.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
      suggestion.setPadding(dp(14), dp(14), dp(10), dp(14));
      suggestion.setBackground(chatGlass(new int[]{0x385c87ac, 0x28263f59}, 20, 0x35d0e8ff));
      suggestion.setMinHeight(dp(68));
      suggestion.setMinimumHeight(dp(68));
      suggestion.setCompoundDrawablesRelativeWithIntrinsicBounds(suggestionIcon(chip.label()), 0, 0, 0);
      suggestion.setCompoundDrawablePadding(dp(10));
      suggestion.setContentDescription("Mulai: " + chip.label());
      suggestion.setEnabled(!host.busy());
      LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(adaptive ? 0 : -1, -2,
          adaptive ? 1 : 0);
      if (adaptive && suggestionIndex % 2 == 1) chipParams.leftMargin = dp(10);
      current.addView(suggestion, chipParams); suggestionIndex++;
    }
    // With more than six chips, a menu lists every chip, including the six already shown.
    if (chips.size() > 6) {
      Button more = toolButton("Pekerjaan lainnya", () -> {
        if (host.documentMode()) return;
        String[] labels = chips.stream().map(Chip::label).toArray(String[]::new);
        new AlertDialog.Builder(activity()).setTitle("Pilih bantuan")
            .setItems(labels, (moreDialog, which) -> workChip(chips.get(which)))
            .setNegativeButton("Tutup", null).show();
      });
      more.setBackground(new ColorDrawable(Color.TRANSPARENT));
      conversation.addView(more, margin(12));
    }
  }

  /**
   * tool() checks availability and account; sending is also skipped in document mode or while the
   * host is busy.
   */
  private void workChip(Chip chip) {
    tool(() -> {
      if (!host.documentMode() && !host.busy()) host.send(chip.prompt());
    });
  }

  /**
   * Picks an icon from keywords in the lowercased label, using Locale.ROOT so case folding does
   * not depend on the device language. Checks run in order and the first match wins; for example
   * "progres" wins over any later keyword in the same label. Without a match the generic list icon
   * is used.
   */
  private int suggestionIcon(String value) {
    String lower = value.toLowerCase(Locale.ROOT);
    if (lower.contains("progres")) return R.drawable.dash_chart_no_axes_combined;
    if (lower.contains("ritase") || lower.contains("perjalanan") || lower.contains("pengiriman")) {
      return R.drawable.dept_logistics;
    }
    if (lower.contains("qc") || lower.contains("opname") || lower.contains("mutu")) {
      return R.drawable.dash_clipboard_check;
    }
    if (lower.contains("barang") || lower.contains("sparepart") || lower.contains("persediaan")
        || lower.contains("do")) return R.drawable.dash_package;
    if (lower.contains("absen")) return R.drawable.dash_user_round;
    return R.drawable.dash_clipboard_list;
  }

  /**
   * Reads only the image size first, then decodes with the smallest power-of-two sample that
   * brings the longest side down to the limit. A 4000 by 3000 photo gets sample 16, about 250 by
   * 188, for a 360 limit, and sample 4, 1000 by 750, for a 1200 limit. An unreadable file gives
   * null.
   */
  private Bitmap photoBitmap(File file, int longestSide) {
    BitmapFactory.Options inspect = new BitmapFactory.Options(); inspect.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(file.getAbsolutePath(), inspect);
    if (inspect.outWidth < 1 || inspect.outHeight < 1) return null;
    int largest = Math.max(inspect.outWidth, inspect.outHeight); int sample = 1;
    while (largest / sample > longestSide) sample *= 2;
    inspect.inJustDecodeBounds = false; inspect.inSampleSize = sample;
    return BitmapFactory.decodeFile(file.getAbsolutePath(), inspect);
  }

  /**
   * The composer is cleared only after host.choose returns; if it throws, invoke stores the error
   * and the typed text stays.
   */
  private void choose(Choice choice) {
    tool(() -> {
      if (host.documentMode()) return;
      host.choose(choice);
      if (input != null) { input.setText(""); draft = ""; hideKeyboard(); }
    });
  }

  /**
   * Two columns are used only when the font scale is below 1.4 and every label is shorter than 25
   * characters, so long answers are not cut. At most six cards are shown, followed by a menu
   * listing every choice.
   */
  private void choiceCards(List<Choice> choices) {
    TextView instruction = label("Pilih di bawah atau ketik jawabanmu", 12, false);
    instruction.setTextColor(0xffaac7df); conversation.addView(instruction, margin(14));
    boolean twoColumns = activity().getResources().getConfiguration().fontScale < 1.4f
        && choices.stream().allMatch(choice -> choice.label().length() < 25);
    LinearLayout current = null; int index = 0;
    for (Choice choice : choices) {
      if (index >= 6) break;
      if (!twoColumns || index % 2 == 0) {
        current = new LinearLayout(activity()); conversation.addView(current, margin(8));
      }
      Button option = button(choice.label(), false, () -> choose(choice));
      option.setGravity(Gravity.CENTER_VERTICAL | Gravity.START); option.setTextSize(14);
      option.setPadding(dp(14), dp(12), dp(14), dp(12));
      option.setBackground(chatGlass(new int[]{0x40547592, 0x3620364e}, 18, 0x46bbdcf5));
      option.setMinHeight(dp(56)); option.setMinimumHeight(dp(56)); option.setEnabled(!host.busy());
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(twoColumns ? 0 : -1, -2, twoColumns ? 1 : 0);
      if (twoColumns && index % 2 == 1) params.leftMargin = dp(8); current.addView(option, params); index++;
    }
    if (choices.size() > 6) {
      Button more = toolButton("Lihat semua pilihan (" + choices.size() + ")", () -> {
        String[] labels = choices.stream().map(Choice::label).toArray(String[]::new);
        new AlertDialog.Builder(activity()).setTitle("Pilih jawaban")
            .setItems(labels, (choiceDialog, which) -> choose(choices.get(which)))
            .setNegativeButton("Tutup", null).show();
      });
      conversation.addView(more, margin(8));
    }
  }

  /**
   * Scrolls to the bottom twice, once after the next layout and once after the retry delay. Each
   * pass first checks that the same dialog, scroll view, account and generation still hold and
   * that following is on. The offset is the child's height plus both paddings minus the viewport
   * height: a 1500 px child with 20 px paddings in an 800 px viewport gives 740.
   */
  private void followConversation() {
    ScrollView targetScroll = scroll; if (!followLatest || targetScroll == null || dialog == null) return;
    Dialog targetDialog = dialog;
    long generation = followGeneration; String targetAccount = account;
    Runnable followBottom = () -> {
      if (alive() && dialog == targetDialog && scroll == targetScroll && followLatest
          && generation == followGeneration && targetAccount.equals(account)
          && scroll.getChildCount() != 0) {
        scroll.scrollTo(0, Math.max(0, scroll.getChildAt(0).getHeight() + scroll.getPaddingBottom()
            + scroll.getPaddingTop() - scroll.getHeight()));
      }
    };
    // Scroll again after layout settles; the generation token stops both passes once the user
    // has touched the transcript.
    targetScroll.post(followBottom);
    targetScroll.postDelayed(followBottom, FOLLOW_RETRY_DELAY_MS);
  }

  /**
   * The flag passed in is the host's taskCompleted value; together with
   * NativeAssistantChatPresentation.completedResult it decides whether the card shows a result or
   * asks for a decision.
   */
  private void actionCard(Action action, boolean documentComplete) {
    LinearLayout card = column(); card.setPadding(dp(16), dp(16), dp(16), dp(16));
    // A finished task is shown as a result rather than as a pending decision.
    boolean completedResult = documentComplete
        && NativeAssistantChatPresentation.completedResult(action);
    card.setBackground(chatGlass(new int[]{0xee294967, 0xe31a3048}, 24, 0x55b6dcfa));
    TextView kicker = label(completedResult ? "Hasil pekerjaan"
        : "Simpan".equals(action.confirmLabel()) ? "Tinjau sebelum disimpan" : "Langkah berikutnya",
        11, true);
    kicker.setTextColor(0xff91c8ef); card.addView(kicker);
    card.addView(label(text(action.title()).isBlank() ? "Periksa rincian" : action.title(), 16, true), margin(7));
    TextView detail = label(action.reviewed() ? text(action.detail()) : "Usulan belum dijalankan.",
        action.reviewed() ? 14 : 13, false); detail.setTextColor(0xffd0deeb);
    detail.setTextIsSelectable(action.reviewed());
    detail.setLineSpacing(dp(4), 1.06f); card.addView(detail, margin(12));
    // The edit button appears on every action card whenever the host reports edit fields; the
    // chosen field goes to host.edit through tool().
    List<Choice> editFields = list(host.editFields());
    if (!editFields.isEmpty()) {
      Button edit = toolButton("Ubah isian", () -> {
        String[] labels = editFields.stream().map(Choice::label).toArray(String[]::new);
        new AlertDialog.Builder(activity()).setTitle("Isian mana yang diubah?")
            .setItems(labels, (editDialog, which) -> tool(() -> host.edit(editFields.get(which))))
            .setNegativeButton("Tutup", null).show();
      });
      edit.setBackground(new ColorDrawable(Color.TRANSPARENT)); edit.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
      card.addView(edit, margin(4));
    }
    LinearLayout actions = new LinearLayout(activity());
    // An unreviewed action shows "Tinjau" and sends "review"; a reviewed one shows its confirm
    // label, or "Jalankan" when that is blank, and sends "apply". Only a reviewed destructive
    // action loses the primary style.
    Button apply = button(action.reviewed() ? (text(action.confirmLabel()).isBlank()
        ? "Jalankan" : action.confirmLabel()) : "Tinjau", !action.reviewed()
        || !action.destructive(), () -> decision(action.id(), action.reviewed() ? "apply" : "review"));
    if (action.reviewed() && action.destructive()) apply.setTextColor(0xffffa6af);
    apply.setEnabled(action.enabled() && !host.busy());
    // The dismiss button always sends "dismiss"; only its label changes between "Tutup" for a
    // finished result and "Batal".
    Button dismiss = button(completedResult ? "Tutup" : "Batal", false,
        () -> decision(action.id(), "dismiss"));
    if (completedResult) dismiss.setContentDescription("Tutup hasil pekerjaan");
    dismiss.setEnabled(!host.busy()); dismiss.setBackground(new ColorDrawable(Color.TRANSPARENT));
    for (Button button : List.of(apply, dismiss)) {
      button.setMinHeight(dp(44)); button.setMinimumHeight(dp(44));
      button.setPadding(dp(12), dp(8), dp(12), dp(8));
    }
    actions.addView(apply, new LinearLayout.LayoutParams(0, -2, 1));
    LinearLayout.LayoutParams dismissParams = new LinearLayout.LayoutParams(dp(76), -2);
    dismissParams.leftMargin = dp(8); actions.addView(dismiss, dismissParams); card.addView(actions, margin(8));
    conversation.addView(card, margin(10));
  }

  /**
   * Decisions are dropped while busy, in document mode, or after an account change, so a card left
   * from an old paint cannot act.
   */
  private void decision(String actionId, String decision) {
    if (!alive() || !host.available() || host.busy()) return;
    if (host.documentMode() || !text(host.accountScope()).equals(account)) return;
    invoke(() -> host.action(actionId, decision));
  }

  /**
   * Sends the trimmed input. It returns without effect when the host is busy, unavailable or on a
   * different account, and shows an error on the field when the text is blank.
   */
  private void send() {
    if (input == null || !alive() || !host.available() || host.busy()
        || !text(host.accountScope()).equals(account)) return;
    String value = input.getText().toString().trim();
    if (value.isBlank()) { input.setError("Tulis pesan terlebih dahulu."); input.requestFocus(); return; }
    try {
      host.send(value);
      // Clear the draft only once the message was accepted for the same account.
      if (input != null && text(host.accountScope()).equals(account)) {
        input.getText().clear(); draft = ""; hideKeyboard();
      }
      // Repaints with the message just sent; refreshOnUi also handles an account change caused by
      // the send.
      uiError = ""; refreshOnUi();
    } catch (RuntimeException exception) {
      // A rejected message keeps the typed text and shows the error in the sheet.
      uiError = exception.getMessage() == null
          ? "Pesan belum dikirim. Periksa kembali dan coba lagi." : exception.getMessage();
      paintConversation();
    }
  }

  /**
   * Every host call started from the sheet goes through here: success clears the error, a
   * RuntimeException stores its message or a fallback text, and both cases repaint.
   */
  private void invoke(Runnable action) {
    try { action.run(); uiError = ""; } catch (RuntimeException exception) {
      uiError = exception.getMessage() == null
          ? "Tindakan belum dapat dijalankan. Coba kembali." : exception.getMessage();
    }
    refreshOnUi();
  }

  /**
   * Hides the keyboard through the input's window token and clears focus; it does nothing when the
   * sheet's views are gone.
   */
  private void hideKeyboard() {
    if (input == null) return;
    InputMethodManager methods = activity().getSystemService(InputMethodManager.class);
    if (methods != null) methods.hideSoftInputFromWindow(input.getWindowToken(), 0);
    input.clearFocus();
  }

  /**
   * True only while a sheet exists, is showing and the overlay is alive.
   */
  boolean isOpen() { return dialog != null && dialog.isShowing() && alive(); }

  /**
   * Returns true when it handled Back by closing the sheet, so the activity should not act on the
   * key itself.
   */
  boolean onBack() {
    if (dialog == null) return false;
    dismiss(); return true;
  }

  /**
   * Closes the sheet and keeps the typed text as the draft.
   */
  void dismiss() {
    ui(() -> dismissOnUi(true));
  }

  /**
   * With retainDraft false, the stored draft is cleared even when no sheet is open. With a sheet
   * open, the input is either saved into the draft or emptied before dismiss; the dismiss listener
   * stores the input text again, which is why the input is cleared here. The listener also drops
   * the view references.
   */
  private void dismissOnUi(boolean retainDraft) {
    if (!retainDraft) draft = "";
    if (dialog == null) return;
    if (input != null) {
      if (retainDraft) draft = input.getText().toString();
      else input.getText().clear();
    }
    dialog.dismiss();
  }

  /**
   * Undoes attach: it stops the pulse, removes the layout listener while the observer is still
   * alive, and takes the bubble off its parent. The bubble object is kept for a later attach.
   */
  private void unhook() {
    stopPulse();
    if (content != null && content.getViewTreeObserver().isAlive())
      content.getViewTreeObserver().removeOnGlobalLayoutListener(positioning);
    if (bubble != null && bubble.getParent() instanceof ViewGroup parent)
      parent.removeView(bubble);
    content = null;
  }

  /**
   * Shuts the overlay down for good: afterwards alive() is false, so attach, present and refresh
   * do nothing. The sheet is closed without keeping the draft, and every saved position is
   * cleared.
   */
  void close() {
    ui(() -> {
      if (closed) return;
      dismissOnUi(false); closed = true; unhook(); positions.clear(); draft = "";
    });
  }
}
