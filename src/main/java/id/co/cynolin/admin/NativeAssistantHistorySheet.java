/*
 * Shows the saved chat messages for one assistant scope in a bottom-anchored AlertDialog, with
 * buttons to open tasks, clear the conversation after a confirmation, or close. show() captures
 * the driver's scope once and builds the views. refresh() reads the driver again and rebuilds the
 * message list. Every later action checks that captured scope through current() and hides the
 * sheet once it no longer matches. All entry points must run on the main looper. The view fields
 * are non-null only while a dialog is open, and hide() and the dismiss listener reset them
 * together.
 */
package id.co.cynolin.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Bottom sheet dialog showing the stored conversation for the current assistant scope. */
final class NativeAssistantHistorySheet implements AutoCloseable {
  /**
   * scope() identifies the conversation being shown. A blank or throwing scope means the sheet is
   * not opened, or is closed if it is already open.
   */
  interface Driver {
    String scope();

    String workspaceLabel();

    List<NativeAssistantOverlay.Message> messages();

    /**
     * refresh() trims this text and shows it only when it is non-blank, so the default empty
     * string keeps the issue line hidden and lets the "no conversation" text appear.
     */
    default String issue() {
      return "";
    }

    boolean canClear();

    void clearConversation();

    void tasks();
  }

  static final String CLEAR_NOTE =
      "Hanya teks percakapan pada lokasi dan tugas ini yang dibersihkan. Laporan, foto, serta tugas yang tersimpan tetap tersedia.";
  static final String RESTORED_NOTE =
      "Percakapan sebelumnya ditampilkan sebagai riwayat. Periksa status tugas terbaru melalui Tugas saya.";
  static final String HISTORY_NOTE =
      "Riwayat hanya salinan percakapan pada lokasi dan tugas ini. Status pekerjaan terbaru tersedia melalui Tugas saya.";
  static final String CAPACITY_NOTE =
      "Riwayat terakhir disimpan di perangkat ini. Percakapan lama dibersihkan saat batas penyimpanan tercapai.";

  /**
   * Null-to-empty conversion keeps the equals and isBlank checks on driver values free of
   * NullPointerException.
   */
  private static String value(String text) {
    return text == null ? "" : text;
  }

  private final Activity activity;
  private final Driver driver;
  /**
   * These hold only the dialog that is currently open. They are nulled before dismiss() so that
   * dismiss listeners can tell a stale dialog from the live one.
   */
  private AlertDialog dialog;
  private AlertDialog confirmation;
  private LinearLayout contents;
  private TextView workspace;
  private TextView issue;
  private Button clear;
  /**
   * An empty string means no sheet is open, and current() then reports false.
   */
  private String openedScope = "";
  /**
   * Set once by close(). After that alive() is always false, so show() returns without building
   * anything.
   */
  private boolean closed;

  NativeAssistantHistorySheet(Activity activity, Driver driver) {
    if (activity == null || driver == null) {
      throw new IllegalArgumentException("Pemilik dan riwayat percakapan diperlukan.");
    }
    this.activity = activity;
    this.driver = driver;
  }

  /**
   * Throws instead of posting to the main thread, so a caller on another thread fails at once
   * rather than touching views unsafely.
   */
  private void ui() {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      throw new IllegalStateException("Riwayat percakapan harus ditampilkan pada utas tampilan.");
    }
  }

  private boolean alive() {
    // Checking finishing and destroyed keeps a dialog from being created or shown on an activity
    // that is going away.
    return !closed && !activity.isFinishing() && !activity.isDestroyed();
  }

  /**
   * All padding, margins and the height cap go through this helper, so sizes follow
   * NativeUiTheme.dp.
   */
  private int dp(float value) {
    return NativeUiTheme.dp(activity, value);
  }

  /**
   * The sheet is valid only while the scope it was opened for still equals the driver's scope. A
   * throwing driver counts as a mismatch.
   */
  private boolean current() {
    try {
      return alive()
          && !openedScope.isBlank()
          && openedScope.equals(value(driver.scope()));
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  /**
   * TextView.setTextSize(float) takes scaled pixels, so the sizes passed here follow the user's
   * font scale. Every text starts light-coloured for the dark sheet, and some callers dim it
   * afterwards.
   */
  private TextView text(String value, int size, boolean bold) {
    TextView view = new TextView(activity);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(0xfff7fbff);
    NativeUiTheme.textFace(view, bold);
    view.setLineSpacing(dp(2), 1.04f);
    return view;
  }

  private LinearLayout column() {
    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    return layout;
  }

  /**
   * The child takes the full width and its own height, and top is a margin in dp rather than
   * pixels.
   */
  private void add(LinearLayout parent, View child, int top) {
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    params.topMargin = dp(top);
    parent.addView(child, params);
  }

  private Button button(String label, boolean primary, Runnable action) {
    Button button = new Button(activity);
    NativeUiTheme.styleButton(button, primary);
    button.setText(label);
    button.setOnClickListener(view -> action.run());
    return button;
  }

  /** Keeps non-blank user and assistant messages, skipping document responses. */
  static List<NativeAssistantOverlay.Message> displayMessages(
      List<NativeAssistantOverlay.Message> source) {
    // For example, the input [null, an assistant message with blank text, a "system" message, a
    // user message "hi"] keeps only the user message. A null source gives an empty list, and
    // List.copyOf makes the result unmodifiable.
    ArrayList<NativeAssistantOverlay.Message> copied = new ArrayList<>();
    if (source != null) {
      for (NativeAssistantOverlay.Message message : source) {
        if (message == null
            || message.documentResponse()
            || value(message.text()).isBlank()
            || !("user".equals(message.role()) || "assistant".equals(message.role()))) {
          continue;
        }
        // Each kept message is rebuilt with a non-null id and the same role and text. The last two
        // constructor arguments are fixed to false and "message".
        copied.add(
            new NativeAssistantOverlay.Message(
                value(message.id()), message.role(), message.text(), false, "message"));
      }
    }
    return List.copyOf(copied);
  }

  /**
   * A second call while the sheet is visible refreshes it in place instead of stacking a new
   * dialog.
   */
  void show() {
    ui();
    if (!alive()) return;
    if (dialog != null && dialog.isShowing()) {
      refresh();
      return;
    }
    try {
      // The scope is captured once at open. Every later action is checked against it through
      // current().
      openedScope = value(driver.scope());
    } catch (RuntimeException ignored) {
      openedScope = "";
    }
    // When the scope is blank, no views or dialog are created, so refresh() and isShowing() see
    // nothing open.
    if (openedScope.isBlank()) return;

    LinearLayout content = column();
    content.setPadding(dp(18), dp(16), dp(18), dp(16));
    content.setBackground(NativeUiTheme.elevatedSheet(activity, 28));

    TextView title = text("Riwayat percakapan", 20, true);
    title.setAccessibilityHeading(true);
    content.addView(title);
    workspace = text("", 13, false);
    workspace.setTextColor(0xffd0deeb);
    add(content, workspace, 8);
    TextView note = text(HISTORY_NOTE, 13, false);
    note.setTextColor(0xffd0deeb);
    add(content, note, 10);
    TextView capacity = text(CAPACITY_NOTE, 12, false);
    capacity.setTextColor(0xffd0deeb);
    add(content, capacity, 8);
    issue = text("", 13, false);
    issue.setTextColor(0xffd0deeb);
    // A polite live region makes screen readers announce a new error text without cutting off
    // current speech.
    issue.setAccessibilityLiveRegion(TextView.ACCESSIBILITY_LIVE_REGION_POLITE);
    issue.setVisibility(View.GONE);
    add(content, issue, 8);

    ScrollView scroll = new ScrollView(activity);
    scroll.setClipToPadding(false);
    contents = column();
    contents.setPadding(0, dp(6), 0, dp(16));
    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the message column is as wide as the scroll
    // view and as tall as its rows.
    scroll.addView(contents, new FrameLayout.LayoutParams(-1, -2));
    LinearLayout.LayoutParams scrollParams =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
    scrollParams.topMargin = dp(8);
    content.addView(scroll, scrollParams);

    Button tasks = button("Tugas saya", false, this::tasks);
    tasks.setContentDescription("Lihat status tugas terbaru");
    add(content, tasks, 8);
    clear = button("Bersihkan percakapan", false, this::requestClear);
    clear.setContentDescription("Bersihkan percakapan pada lokasi dan tugas ini");
    add(content, clear, 8);
    add(content, button("Tutup", false, this::hide), 8);

    // The identity check stops a late dismiss of an older dialog from clearing a newer one's
    // views. The listener also closes any pending clear confirmation.
    AlertDialog[] handle = new AlertDialog[1];
    dialog =
        handle[0] =
            new AlertDialog.Builder(activity)
                .setView(content)
                .create();
    dialog.setOnDismissListener(
        ignored -> {
          if (dialog == handle[0]) {
            dialog = null;
            contents = null;
            workspace = null;
            issue = null;
            clear = null;
            openedScope = "";
            dismissConfirmation();
          }
        });
    refresh();
    // refresh() hides the sheet if the scope changed since it was captured above. In that case
    // dialog is no longer this instance and nothing is shown.
    if (dialog != handle[0]) return;
    dialog.show();
    Window window = dialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      window.setGravity(Gravity.BOTTOM);
      window.setDimAmount(0.38f);
      // -1 is MATCH_PARENT. The height is the smaller of dp(760) and 88% of the screen height: on
      // a 2000-pixel screen 88% is 1760, so 1760 is used whenever dp(760) comes out larger.
      int width = -1;
      int height =
          Math.min(dp(760), Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.88f));
      window.setLayout(width, height);
    }
  }

  /**
   * Does nothing while no sheet is open, because contents is null then. Callers may invoke it at
   * any time.
   */
  void refresh() {
    ui();
    if (contents == null) return;
    if (!current()) {
      hide();
      return;
    }
    List<NativeAssistantOverlay.Message> messages;
    boolean canClear;
    String problem;
    // The driver calls are grouped so that any failure shows one error, an empty list and a
    // disabled clear button.
    try {
      workspace.setText(value(driver.workspaceLabel()));
      messages = displayMessages(driver.messages());
      canClear = driver.canClear();
      problem = value(driver.issue()).trim();
    } catch (RuntimeException ignored) {
      workspace.setText("");
      messages = List.of();
      canClear = false;
      problem = "Riwayat belum dapat dibuka. Tutup lalu coba lagi.";
    }
    issue.setText(problem);
    issue.setVisibility(problem.isBlank() ? View.GONE : View.VISIBLE);

    // The list is rebuilt from scratch on every refresh, so removed or reordered messages never
    // linger.
    contents.removeAllViews();
    // The "no conversation" text is suppressed when an error is shown, so the two messages never
    // contradict each other.
    if (messages.isEmpty() && problem.isBlank()) {
      TextView empty = text("Belum ada percakapan tersimpan pada lokasi dan tugas ini.", 15, false);
      empty.setTextColor(0xffd0deeb);
      add(contents, empty, 14);
    } else {
      for (NativeAssistantOverlay.Message message : messages) {
        LinearLayout row = column();
        row.setPadding(dp(14), dp(12), dp(14), dp(12));
        row.setBackground(NativeUiTheme.glass(activity, 20, true));
        // Only "user" and "assistant" survive displayMessages, so anything that is not the user is
        // the assistant.
        TextView role = text("user".equals(message.role()) ? "Kamu" : "Delta AI", 12, true);
        role.setTextColor(0xffb8ddff);
        row.addView(role);
        TextView body = text(message.text(), 15, false);
        // Selectable text lets the user copy a message.
        body.setTextIsSelectable(true);
        add(row, body, 6);
        add(contents, row, 10);
      }
    }
    // Clearing needs both the driver's permission and at least one displayed message. The error
    // path forces canClear to false, so the button is always disabled after a driver failure.
    clear.setEnabled(canClear && !messages.isEmpty());
  }

  private void tasks() {
    ui();
    // Ownership is read before hide(), because hide() blanks openedScope and current() would then
    // be false.
    boolean owned = current();
    hide();
    if (owned) driver.tasks();
  }

  /**
   * Scope and canClear are rechecked at tap time because the displayed state may be stale.
   */
  private void requestClear() {
    ui();
    if (!current()) {
      hide();
      return;
    }
    try {
      if (!driver.canClear()) {
        refresh();
        return;
      }
    } catch (RuntimeException ignored) {
      refresh();
      return;
    }
    // A second tap while the confirmation is still open is ignored, so only one confirmation
    // exists at a time.
    if (confirmation != null && confirmation.isShowing()) return;
    // The scope is captured when the confirmation opens. Confirming clears only if the sheet still
    // shows that same scope and the driver still allows clearing.
    String scope = openedScope;
    AlertDialog[] handle = new AlertDialog[1];
    handle[0] =
        confirmation =
            new AlertDialog.Builder(activity)
                .setTitle("Bersihkan percakapan?")
                .setMessage(CLEAR_NOTE)
                .setPositiveButton(
                    "Bersihkan percakapan",
                    (ignored, which) -> {
                      // The scope is checked again here because the driver or the sheet may have
                      // changed while the confirmation was open. A successful clear closes the
                      // sheet, and a failure refreshes it so that the error line appears.
                      if (current() && scope.equals(openedScope)) {
                        try {
                          if (!driver.canClear()) {
                            refresh();
                            return;
                          }
                          driver.clearConversation();
                          hide();
                        } catch (RuntimeException ignoredFailure) {
                          refresh();
                        }
                      } else {
                        hide();
                      }
                    })
                .setNegativeButton("Batal", null)
                .create();
    confirmation.setOnDismissListener(
        ignored -> {
          // The identity check keeps a late dismiss of an older confirmation from nulling a newer
          // one.
          if (confirmation == handle[0]) confirmation = null;
        });
    confirmation.show();
  }

  /**
   * The field is nulled before dismiss(), so this dialog's listener sees a mismatch and leaves
   * later confirmations alone.
   */
  private void dismissConfirmation() {
    AlertDialog current = confirmation;
    confirmation = null;
    if (current != null) current.dismiss();
  }

  /**
   * The fields are reset before dismiss(), so the dialog's own dismiss listener sees a mismatch
   * and does nothing more. Calling this again, or with nothing open, is harmless.
   */
  void hide() {
    ui();
    dismissConfirmation();
    AlertDialog current = dialog;
    dialog = null;
    contents = null;
    workspace = null;
    issue = null;
    clear = null;
    openedScope = "";
    if (current != null) current.dismiss();
  }

  boolean isShowing() {
    ui();
    return dialog != null && dialog.isShowing();
  }

  @Override
  public void close() {
    ui();
    // Repeated calls return early. Once closed, the instance never shows again.
    if (closed) return;
    hide();
    closed = true;
  }
}
