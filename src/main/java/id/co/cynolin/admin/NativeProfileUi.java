/*
 * Builds the job desk profile screen into a caller-supplied LinearLayout: a toggle for more
 * options, a grid of selectable job desk tiles, and a header card for one chosen desk. Every view
 * is appended to body with a top margin through add, so the order of calls decides the on-screen
 * order. Tapping a tile hands its NativeJobDesk to the selected consumer. Layout switches between
 * roomy and compact forms on screen width 360dp and font scale 1.3.
 */
package id.co.cynolin.admin;

import static android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO;
import static android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS;
import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

final class NativeProfileUi {
  private final Activity activity; private final LinearLayout body; private final Consumer<NativeJobDesk> selected;
  NativeProfileUi(Activity activity, LinearLayout body, Consumer<NativeJobDesk> selected) { this.activity = activity; this.body = body; this.selected = selected; }
  private int dp(int value) { return NativeArt.dp(activity, value); }
  /**
   * Base text style: near-white color, no font padding and 2dp of extra line spacing; callers
   * override the color for secondary text.
   */
  private TextView text(String value, int sizeSp, boolean bold) { TextView view = new TextView(activity); view.setText(value); view.setTextSize(sizeSp); view.setTextColor(0xfff7fbff); view.setIncludeFontPadding(false); view.setLineSpacing(dp(2), 1f); NativeUiTheme.textFace(view, bold); return view; }
  /**
   * Every section view spans the full body width and sits topDp below the previous one.
   */
  private void add(View view, int topDp) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); params.topMargin = dp(topDp); body.addView(view, params); }
  /**
   * The artwork is hidden from accessibility along with its children, since the surrounding tile
   * or card already carries the desk title and description.
   */
  private FrameLayout illustration(NativeJobDesk desk, int widthDp, int heightDp) { FrameLayout frame = new FrameLayout(activity); frame.setPadding(dp(3), dp(3), dp(3), dp(3)); frame.setBackground(NativeUiTheme.glass(activity, 16, true)); frame.addView(NativeArt.image(activity, NativeArt.role(desk.id()), widthDp, heightDp), new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER)); frame.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS); return frame; }

  /**
   * Adds the toggle to body and also returns it; its label, spoken description and state
   * description all follow open.
   */
  Button moreToggle(boolean open, Runnable action) {
    Button toggle = NativeArt.button(activity, open ? "Tutup pilihan lainnya" : "Lainnya", false, R.drawable.dash_chevron_down, action);
    toggle.setContentDescription(open ? "Tutup modul dan pengaturan lainnya" : "Buka modul dan pengaturan lainnya");
    toggle.setStateDescription(open ? "Terbuka" : "Tertutup"); add(toggle, 12);
    return toggle;
  }

  void grid() {
    add(text("Pilih pekerjaan Anda", 20, true), 12);
    TextView guide = text("Menu menyesuaikan tugas pilihan Anda.", 14, false);
    guide.setTextColor(0xffd0deeb); add(guide, 6);
    // Two columns need at least 360dp of width and a font scale of at most 1.3; hero uses the
    // exact opposite test for its compact layout.
    boolean twoColumns = activity.getResources().getConfiguration().screenWidthDp >= 360 && activity.getResources().getConfiguration().fontScale <= 1.3f;
    LinearLayout row = null; int index = 0;
    for (NativeJobDesk desk : NativeJobDesk.all()) {
      View tile = tile(desk);
      boolean wide = desk.id().equals("leadership");
      // Narrow tiles pair by index: an even index opens a new row, and an odd index joins it with
      // a 10dp gap. For example, desks at index 0 and 1 share a row, and index 2 starts the next
      // one. The wide leadership tile, and any tile in single-column mode, takes a full row of its
      // own and clears row, while still advancing index.
      if (twoColumns && !wide) { if (index % 2 == 0) { row = new LinearLayout(activity); row.setBaselineAligned(false); add(row, 10); }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f); if (index % 2 == 1) params.leftMargin = dp(10);
        row.addView(tile, params);
      } else { add(tile, 10); row = null; }
      index++;
    }
  }

  /**
   * The leadership tile gets a wider 104 by 62 dp artwork, and the others get 46 by 46. The tile
   * is reported to accessibility as a Button labelled with the title and description. Its children
   * are hidden so it is read as one control.
   */
  private View tile(NativeJobDesk desk) {
    boolean wide = desk.id().equals("leadership"); LinearLayout tile = new LinearLayout(activity); tile.setGravity(Gravity.CENTER_VERTICAL); tile.setPadding(dp(8), dp(12), dp(8), dp(12)); tile.setMinimumHeight(dp(88));
    NativeUiTheme.styleCard(tile);
    int artWidth = wide ? 104 : 46, artHeight = wide ? 62 : 46;
    tile.addView(illustration(desk, artWidth, artHeight), new LinearLayout.LayoutParams(dp(artWidth), dp(artHeight)));
    TextView title = text(desk.title(), 16, true); title.setPadding(dp(6), 0, dp(3), 0); title.setSingleLine(false); tile.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
    ImageView chevron = new ImageView(activity); chevron.setImageResource(R.drawable.dash_chevron_right); chevron.setColorFilter(0xffb8ddff); chevron.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); tile.addView(chevron, new LinearLayout.LayoutParams(dp(12), dp(18)));
    tile.setContentDescription(desk.title() + ". " + desk.description()); tile.setFocusable(true); tile.setOnClickListener(view -> selected.accept(desk));
    tile.setAccessibilityDelegate(new View.AccessibilityDelegate() { @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) { super.onInitializeAccessibilityNodeInfo(host, info); info.setClassName(android.widget.Button.class.getName()); } });
    for (int i = 0; i < tile.getChildCount(); i++) tile.getChildAt(i).setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS); return tile;
  }

  /**
   * Compact mode stacks the artwork above the text with a 10dp gap. Otherwise the text sits to the
   * right with 12dp spacing and takes the remaining width.
   */
  void hero(NativeJobDesk desk) {
    boolean compact = activity.getResources().getConfiguration().fontScale > 1.3f || activity.getResources().getConfiguration().screenWidthDp < 360;
    LinearLayout card = new LinearLayout(activity); card.setOrientation(compact ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL); card.setGravity(compact ? Gravity.START : Gravity.CENTER_VERTICAL); card.setPadding(dp(16), dp(12), dp(16), dp(12));
    NativeUiTheme.styleCard(card); card.addView(illustration(desk, 72, 60), new LinearLayout.LayoutParams(dp(72), dp(60)));
    LinearLayout copy = new LinearLayout(activity); copy.setOrientation(LinearLayout.VERTICAL); copy.setPadding(compact ? 0 : dp(12), compact ? dp(10) : 0, 0, 0);
    copy.addView(text(desk.title(), 20, true)); TextView subtitle = text(desk.description(), 14, false); subtitle.setTextColor(0xffd0deeb); LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); subtitleParams.topMargin = dp(6); copy.addView(subtitle, subtitleParams);
    card.addView(copy, compact ? new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT) : new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)); add(card, 10);
  }
}
