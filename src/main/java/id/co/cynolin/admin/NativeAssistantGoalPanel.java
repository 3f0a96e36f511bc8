/*
 * Shows the assistant's task progress in a bottom-anchored dialog that is built in code and filled
 * from the Driver's JSON snapshot. show() builds the dialog frame once and calls refresh(), which
 * throws away and rebuilds every row from a fresh snapshot on each call. requestResume() checks a
 * new snapshot, hides the panel and then posts driver.resume(). The dialog, the help dialog,
 * contents and resume are shared fields: show() and help() set them, and hide() or the dismiss
 * listeners clear them. Every entry point requires the main thread. close() is terminal, so show()
 * and refresh() do nothing afterwards.
 */
package id.co.cynolin.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Bottom sheet dialog showing the progress of the assistant's current task. */
final class NativeAssistantGoalPanel implements AutoCloseable {
  /**
   * Supplies the panel's state and the resume action. snapshot() may return null or throw;
   * refresh() and requestResume() treat both as "no usable state" rather than failing.
   */
  interface Driver {
    JSONObject snapshot();

    void resume();
  }

  private final Activity activity;
  private final Driver driver;
  /**
   * dialog, contents and resume are non-null together only while the sheet is shown. show() sets
   * all three, and hide() or the matching dismiss listener clears them.
   */
  private AlertDialog dialog;
  /**
   * The "?" help dialog. It is tracked so that hide() can dismiss it along with the sheet.
   */
  private AlertDialog explanation;
  private LinearLayout contents;
  private Button resume;
  /**
   * Set once by close() and never reset.
   */
  private boolean closed;

  NativeAssistantGoalPanel(Activity activity, Driver driver) {
    // Both are required because every method reads them without further null checks.
    if (activity == null || driver == null) {
      throw new IllegalArgumentException("Pemilik dan status tugas diperlukan.");
    }
    this.activity = activity;
    this.driver = driver;
  }

  /**
   * Every entry point that touches the dialog or its views calls this. The fields are not
   * synchronized, so they may only be changed on the main thread.
   */
  private void ui() {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      throw new IllegalStateException("Status tugas harus ditampilkan pada utas tampilan.");
    }
  }

  private int dp(float value) {
    return NativeUiTheme.dp(activity, value);
  }

  /**
   * Size is passed to setTextSize(int), which Android interprets as scaled pixels. Line spacing
   * adds 2dp on top of the normal line height.
   */
  private TextView text(String value, int size, boolean bold) {
    TextView view = new TextView(activity);
    view.setText(value);
    view.setTextColor(0xfff7fbff);
    view.setTextSize(size);
    view.setLineSpacing(dp(2), 1f);
    NativeUiTheme.textFace(view, bold);
    return view;
  }

  private LinearLayout column() {
    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    return layout;
  }

  /**
   * Children are added full width with wrapped height; only the top margin, in dp, varies.
   */
  private void add(LinearLayout parent, View child, int top) {
    LinearLayout.LayoutParams params =
        new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    params.topMargin = dp(top);
    parent.addView(child, params);
  }

  private Button button(String value, boolean primary, Runnable action) {
    Button button = new Button(activity);
    button.setText(value);
    NativeUiTheme.styleButton(button, primary);
    button.setOnClickListener(view -> action.run());
    return button;
  }

  void show() {
    ui();
    // After close(), or once the activity is finishing or destroyed, this is a no-op. That way no
    // dialog is attached to a window that is going away.
    if (closed || activity.isFinishing() || activity.isDestroyed()) return;
    // A second show() while the sheet is visible redraws the rows instead of stacking another
    // dialog.
    if (dialog != null && dialog.isShowing()) {
      refresh();
      return;
    }
    LinearLayout content = column();
    content.setPadding(dp(18), dp(16), dp(18), dp(16));
    NativeUiTheme.styleChrome(content, 28);

    LinearLayout header = new LinearLayout(activity);
    header.setGravity(Gravity.CENTER_VERTICAL);
    TextView title = text("Tugas saya", 20, true);
    // Weight 1 with zero width lets the title take all space the fixed 56dp help button leaves.
    header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    Button help = button("?", false, this::help);
    help.setContentDescription("Bantuan status tugas");
    help.setTextSize(18);
    header.addView(help, new LinearLayout.LayoutParams(dp(56), dp(56)));
    content.addView(header);

    ScrollView scroll = new ScrollView(activity);
    scroll.setFillViewport(false);
    scroll.setClipToPadding(false);
    contents = column();
    contents.setPadding(0, dp(8), 0, dp(16));
    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
    scroll.addView(contents, new FrameLayout.LayoutParams(-1, -2));
    // Zero height with weight 1 gives the scroll area whatever space the header and the two
    // buttons leave, so the buttons stay visible however many rows there are.
    LinearLayout.LayoutParams scrollParams =
        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
    scrollParams.topMargin = dp(6);
    content.addView(scroll, scrollParams);

    resume = button("Lanjutkan tugas", true, this::requestResume);
    add(content, resume, 8);
    // This button only hides the panel, unlike close(), so the panel can be shown again later.
    add(content, button("Kembali ke aplikasi", false, this::hide), 8);

    // The dismiss listener can fire after hide() and a later show() have already installed a new
    // dialog. Comparing against this exact instance keeps a stale callback from clearing the new
    // dialog's views.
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
            resume = null;
          }
        });
    // Runs while contents is set, so the first frame already shows the current state.
    refresh();
    dialog.show();
    // Window styling is applied after show(), once the dialog's window has been set up.
    Window window = dialog.getWindow();
    if (window != null) {
      // A transparent window background leaves only the content's own styled background visible.
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      window.setGravity(Gravity.BOTTOM);
      window.setDimAmount(0.38f);
      // Width -1 is MATCH_PARENT. Height is the smaller of 640dp and 84% of the screen. For
      // example, at density 3 on a 2400px screen, min(1920, 2016) gives 1920px.
      int width = -1;
      int height =
          Math.min(
              dp(640),
              Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.84f));
      window.setLayout(width, height);
    }
  }

  /**
   * Rebuilds every row from a fresh snapshot. It does nothing once closed or while the sheet is
   * not shown, because contents is null then.
   */
  void refresh() {
    ui();
    if (closed || contents == null) return;
    JSONObject snapshot;
    try {
      snapshot = driver.snapshot();
      // A null snapshot renders as an empty state: title "Belum ada tugas", no bar, no rows.
      if (snapshot == null) snapshot = new JSONObject();
    } catch (RuntimeException ignored) {
      snapshot = new JSONObject();
      NativeJson.put(
          snapshot, "guidance", "Status tugas belum dapat dibuka. Kembali ke aplikasi lalu coba lagi.");
    }

    // All rows are discarded and rebuilt, so nothing from an earlier snapshot survives.
    contents.removeAllViews();
    JSONArray steps = snapshot.optJSONArray("steps");
    // A missing "total" falls back to the number of steps, and negative values clamp to 0.
    // Example: no "total" with 3 steps gives 3.
    int total = Math.max(0, snapshot.optInt("total", steps == null ? 0 : steps.length()));
    // completed is kept within 0..total, so the bar and the text never show more than the total.
    int completed = Math.max(0, Math.min(total, snapshot.optInt("completed")));
    // current is 1-based within 1..total, and 0 when there are no steps. With total 5, a current
    // of 9 shows 5 and a current of 0 shows 1.
    int current = total == 0 ? 0 : Math.max(1, Math.min(total, snapshot.optInt("current", 1)));
    boolean active = snapshot.optBoolean("active");
    boolean running = snapshot.optBoolean("busy");
    // A "completed" or "done" status marks the task done even when fewer steps are counted as
    // complete. A task with no steps is never done.
    boolean done =
        total > 0
            && (completed == total
                || snapshot.optString("status").equals("completed")
                || snapshot.optString("status").equals("done"));
    String title = snapshot.optString("title").trim();
    // With steps but no title, a generic working title is used. With no steps, the empty-state
    // title is used.
    if (title.isBlank()) title = total > 0 ? "Pekerjaan yang sedang dibantu" : "Belum ada tugas";
    add(contents, text(title, 18, true), 0);

    // Example: total 4, current 2 and completed 1 give "Langkah 2 dari 4 · 1 selesai". When done,
    // a single "Semua 4 langkah selesai" replaces it.
    String progress =
        total == 0
            ? "Mulai pekerjaan dari chat asisten."
            : done
                ? "Semua " + total + " langkah selesai"
                : "Langkah " + current + " dari " + total + " · " + completed + " selesai";
    TextView progressText = text(progress, 14, false);
    progressText.setTextColor(0xffd0deeb);
    // As a polite live region, the progress text is announced by accessibility services when it
    // changes, without interrupting.
    progressText.setAccessibilityLiveRegion(TextView.ACCESSIBILITY_LIVE_REGION_POLITE);
    add(contents, progressText, 8);
    if (total > 0) {
      ProgressBar bar =
          new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
      // The bar's scale is the step count, so each completed step moves it by one unit.
      bar.setMax(total);
      bar.setProgress(completed);
      bar.setProgressTintList(ColorStateList.valueOf(0xffb8ddff));
      bar.setProgressBackgroundTintList(ColorStateList.valueOf(0x405f7b95));
      bar.setContentDescription(completed + " dari " + total + " langkah selesai");
      add(contents, bar, 12);
    }

    if (steps != null) {
      // At most 64 rows are drawn. Non-object entries are skipped but still use up their index, so
      // the visible numbering can have gaps.
      for (int index = 0; index < steps.length() && index < 64; index++) {
        JSONObject step = steps.optJSONObject(index);
        if (step == null) continue;
        // A step without "status" reads as "pending", which label and color treat like any unknown
        // value.
        String status = step.optString("status", "pending");
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(12), dp(12), dp(12), dp(12));
        NativeUiTheme.styleCard(row);
        // A finished step shows a check mark instead of its number. The number is index + 1 of the
        // raw array, so skipped entries leave gaps.
        TextView marker = text(status.equals("done") || status.equals("completed") ? "✓" : String.valueOf(index + 1), 16, true);
        marker.setGravity(Gravity.CENTER);
        marker.setTextColor(color(status));
        row.addView(marker, new LinearLayout.LayoutParams(dp(32), -2));
        LinearLayout text = column();
        LinearLayout.LayoutParams textParams =
            new LinearLayout.LayoutParams(0, -2, 1f);
        textParams.leftMargin = dp(10);
        row.addView(text, textParams);
        // A step without a title is named after its 1-based position.
        add(text, text(step.optString("title", "Langkah " + (index + 1)), 16, true), 0);
        TextView state = text(label(status), 13, false);
        state.setTextColor(color(status));
        add(text, state, 4);
        add(contents, row, 10);
      }
    }

    // The blocked reason is shown in red in addition to the guidance, not instead of it.
    String blocked = snapshot.optString("blockedReason").trim();
    if (!blocked.isBlank()) {
      TextView issue = text(blocked, 15, false);
      issue.setTextColor(0xffffa6af);
      add(contents, issue, 14);
    }
    String guidance = snapshot.optString("guidance").trim();
    // Explicit guidance wins. Otherwise the checks run in priority order: geometry, review, done,
    // busy, paused, active. Reordering them changes which message a state with several flags gets.
    if (guidance.isBlank()) {
      if (snapshot.optBoolean("manualGeometry")) {
        guidance = "Buat jalur dan isi koordinat langsung pada peta.";
      } else if (snapshot.optBoolean("reviewRequired")) {
        guidance = "Periksa isian pada halaman pekerjaan sebelum menyimpan.";
      } else if (done) {
        guidance = "Semua langkah selesai. Buka halaman pekerjaan untuk melihat hasilnya.";
      } else if (running) {
        guidance = "Asisten sedang mengerjakan langkah ini.";
      } else if (snapshot.optBoolean("paused")) {
        guidance = "Tugas dijeda. Lanjutkan saat Anda siap.";
      } else if (active) {
        guidance = "Lengkapi langkah yang sedang terbuka pada halaman pekerjaan.";
      } else {
        guidance = "Sebutkan pekerjaan melalui chat untuk memulai.";
      }
    }
    TextView guide = text(guidance, 15, false);
    guide.setTextColor(0xffd0deeb);
    add(contents, guide, 14);
    // resume is non-null here because show() sets it together with contents, and hide() clears
    // both. The button appears only when the task is active, not done, not busy and resumable.
    resume.setVisibility(active && !done && !running && snapshot.optBoolean("canResume") ? View.VISIBLE : View.GONE);
    resume.setEnabled(!running);
  }

  /**
   * Maps a step status to its label. "pending" and any unknown status read as waiting.
   */
  private static String label(String value) {
    switch (value) {
      case "executing":
      case "working":
        return "Sedang dikerjakan";
      case "awaiting":
      case "review":
      case "needs_review":
        return "Perlu diperiksa";
      case "completed":
      case "done":
        return "Selesai";
      case "blocked":
        return "Perlu dibantu";
      case "paused":
        return "Dijeda";
      case "cancelled":
        return "Dihentikan";
      default:
        return "Menunggu";
    }
  }

  /**
   * Blue covers statuses in progress, awaiting review or finished, and red covers blocked.
   * Everything else uses the muted text color.
   */
  private static int color(String value) {
    switch (value) {
      case "executing":
      case "working":
      case "awaiting":
      case "review":
      case "needs_review":
      case "completed":
      case "done":
        return 0xffb8ddff;
      case "blocked":
        return 0xffffa6af;
      default:
        return 0xffd0deeb;
    }
  }

  /**
   * The shown state may be stale, so the snapshot is read again at tap time. Any refusal or
   * failure only redraws the panel.
   */
  private void requestResume() {
    ui();
    try {
      JSONObject snapshot = driver.snapshot();
      // Resumes only if the fresh snapshot is active, not busy, resumable, and its status is
      // neither "completed" nor "done".
      if (snapshot == null
          || !snapshot.optBoolean("active")
          || snapshot.optBoolean("busy")
          || !snapshot.optBoolean("canResume")
          || snapshot.optString("status").equals("completed")
          || snapshot.optString("status").equals("done")) {
        refresh();
        return;
      }
    } catch (RuntimeException ignored) {
      refresh();
      return;
    }
    // The panel is hidden first, and resume() is posted so it runs after the dismiss. The post
    // re-checks closed and the activity state because it can run after close().
    hide();
    activity
        .getWindow()
        .getDecorView()
        .post(
            () -> {
              if (!closed && !activity.isFinishing() && !activity.isDestroyed()) driver.resume();
            });
  }

  /**
   * Opens only while the panel is open, and at most one explanation at a time.
   */
  private void help() {
    // Reached from the "?" button. The dialog check keeps the explanation from opening over a
    // panel that hide() has already torn down.
    if (closed || dialog == null) return;
    if (explanation != null && explanation.isShowing()) return;
    // The same identity guard as in show(): a late dismiss of an older explanation must not clear
    // a newer one.
    AlertDialog[] handle = new AlertDialog[1];
    handle[0] =
        explanation =
            new AlertDialog.Builder(activity)
                .setTitle("Cara membaca status tugas")
                .setMessage(
                    "Menunggu: langkah belum dimulai.\n"
                        + "Sedang dikerjakan: asisten sedang membantu.\n"
                        + "Perlu diperiksa: baca isian pada halaman pekerjaan.\n"
                        + "Selesai: hasil langkah sudah diperiksa oleh aplikasi.\n"
                        + "Perlu dibantu: ada bagian yang harus diselesaikan dahulu.\n\n"
                        + "Lanjutkan tugas hanya meneruskan langkah yang masih tertunda. "
                        + "Penyimpanan tetap mengikuti tinjauan pada halaman pekerjaan. "
                        + "Jalur dan koordinat diisi sendiri pada peta.")
                .setPositiveButton("Mengerti", null)
                .create();
    explanation.setOnDismissListener(
        ignored -> {
          if (explanation == handle[0]) explanation = null;
        });
    explanation.show();
  }

  /**
   * The fields are cleared before dismiss(), so the dismiss listeners' identity checks fail and
   * leave later dialogs alone. Calling this repeatedly is harmless.
   */
  void hide() {
    ui();
    // The help dialog is dismissed first so that it never stays on screen over a sheet that is
    // gone.
    AlertDialog help = explanation;
    explanation = null;
    if (help != null) help.dismiss();
    AlertDialog current = dialog;
    dialog = null;
    contents = null;
    resume = null;
    if (current != null) current.dismiss();
  }

  boolean isShowing() {
    ui();
    // Reports false after hide() even before the dismiss listener runs, because hide() nulls
    // dialog immediately.
    return dialog != null && dialog.isShowing();
  }

  /**
   * Permanent: afterwards show() and refresh() do nothing. A second call returns immediately.
   */
  @Override
  public void close() {
    ui();
    if (closed) return;
    // Set before hide(), so a resume callback posted by requestResume sees closed and skips
    // driver.resume().
    closed = true;
    hide();
  }
}
