/*
 * Lets the assistant see and click options inside one native picker dialog at a time, and marks
 * individual record views it may click. register checks a showing dialog (no text inputs, only the
 * expected buttons, 1 to 200 options, a cancel button), revokes any earlier Surface, relabels the
 * dialog and rewires cancel so it stops the assistant. content then maps each visible row, stock
 * card and apply button to a Capability in the static CAPS map. label, modalContent and perform
 * look a view up there and act only while Capability.current re-checks route, owner, scope, option
 * fingerprint, checked set and focus. Every entry point requires the main thread.
 */
package id.co.cynolin.admin;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeAssistantSourceSurface {
  /**
   * The only registered surface. A successful register replaces it, and lastReason keeps the
   * outcome of the latest registration attempt for diagnostic87.
   */
  private Surface active;
  private String lastReason = "not_registered";
  /**
   * Shared by all instances. Weak keys let views be collected without explicit removal.
   */
  private static final Map<View, Capability> CAPS = new WeakHashMap<>();

  private static void requireMainThread() {
    // Throws instead of returning, so every caller stops on a background thread.
    if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("Pemilih sumber harus dibuka pada layar aplikasi.");
  }

  /**
   * Caps text at 180 chars. For a 200-char text whose char at index 179 is a high surrogate, it
   * keeps 179 chars; otherwise it keeps 180.
   */
  static String fullCaption(String value) {
    String text = value == null ? "" : value;
    if (text.length() <= 180) return text;
    // Avoid cutting a surrogate pair in half.
    int end = Character.isHighSurrogate(text.charAt(179)) ? 179 : 180;
    return text.substring(0, end);
  }

  private static String clean(String value) {
    // Control characters become spaces, then the text is trimmed and capped.
    return fullCaption((value == null ? "" : value).replaceAll("[\\p{Cntrl}]", " ").trim());
  }

  static String recordLabel89(String caption) {
    // The cap applies after the prefix is added, so the prefix uses part of the 180 chars.
    return fullCaption("Pilih catatan: " + clean(caption));
  }

  /**
   * Any exception from the scope or route checks counts as not owning the source.
   */
  private static boolean sourceOwner(NativeFeatureHost activity, String op, String route, JSONObject scope) {
    try {
      // The two require calls return nothing that is used; only whether they throw decides the
      // result.
      if (activity == null || !activity.assistantSourceActive(op, route)) return false;
      NativeAssistantAgentTools.requireScope(activity, scope);
      NativeAssistantAgentTools.requireRoute(activity, route, false);
      return true;
    } catch (Exception ignored) { return false; }
  }

  private static String options(ListView list) {
    Adapter adapter = list.getAdapter();
    // Throws for 0 or more than 200 items; callers treat that as an unusable source.
    if (adapter == null || adapter.getCount() == 0 || adapter.getCount() > 200) throw new IllegalStateException("Gunakan daftar sumber asli yang lebih kecil.");
    JSONArray items = new JSONArray();
    // Items are compared by their String.valueOf text, so the fingerprint changes whenever any
    // item's text or order changes.
    for (int index = 0; index < adapter.getCount(); index++) items.put(String.valueOf(adapter.getItem(index)));
    // The fingerprint of item texts lets later checks detect that the options changed.
    return NativeJson.fingerprint(NativeSupply.obj("items", items));
  }

  /**
   * Stops at the first labelled view, so labelled views nested inside it are not collected
   * separately.
   */
  private static void cards(View view, java.util.List<View> output) {
    if (!NativeStockCards.pickerLabel(view).isBlank()) { output.add(view); return; }
    if (!(view instanceof ViewGroup)) return;
    ViewGroup group = (ViewGroup) view;
    for (int index = 0; index < group.getChildCount(); index++) cards(group.getChildAt(index), output);
  }

  private static String sourceOptions(AlertDialog dialog) {
    // List dialogs fingerprint their items and other dialogs fingerprint their labelled cards,
    // under different keys, so the two kinds never compare equal.
    if (dialog.getListView() != null) return options(dialog.getListView());
    java.util.List<View> matches = new java.util.ArrayList<>();
    cards(dialog.getWindow().getDecorView(), matches);
    // The same 1 to 200 range as options() applies to cards.
    if (matches.isEmpty() || matches.size() > 200) throw new IllegalStateException("Pemilih barang asli belum tersedia.");
    JSONArray items = new JSONArray();
    for (View card : matches) items.put(NativeStockCards.pickerLabel(card));
    return NativeJson.fingerprint(NativeSupply.obj("cards", items));
  }

  /**
   * Multi-select only: a JSON list of checked positions. A capability stores this at creation, so
   * toggling any item outdates capabilities made before.
   */
  private static String selection(Surface surface) {
    if (!surface.multiple) return "";
    AlertDialog dialog = surface.dialog.get();
    ListView list = dialog == null ? null : dialog.getListView();
    JSONArray positions = new JSONArray();
    android.util.SparseBooleanArray checked = list == null ? null : list.getCheckedItemPositions();
    // The array can keep false entries for unchecked positions, so only true values are recorded.
    for (int index = 0; checked != null && index < checked.size(); index++) if (checked.valueAt(index)) positions.put(checked.keyAt(index));
    // For example, checked positions 0 and 3 give "[0,3]"; single-choice surfaces always give "".
    return positions.toString();
  }

  private static boolean edit(View view) {
    // Depth-first; returns true at the first EditText found.
    if (view instanceof EditText) return true;
    if (!(view instanceof ViewGroup)) return false;
    ViewGroup group = (ViewGroup) view;
    for (int index = 0; index < group.getChildCount(); index++) if (edit(group.getChildAt(index))) return true;
    return false;
  }

  private static final class Surface {
    final WeakReference<NativeFeatureHost> host;
    final WeakReference<AlertDialog> dialog;
    final JSONObject scope;
    final String op, route, label, options;
    final boolean multiple;
    /**
     * Set when replaced, cleared or cancelled; never reset, so a revoked surface stays invalid.
     */
    boolean revoked;

    Surface(NativeFeatureHost activity, AlertDialog source, JSONObject sourceScope, String sourceOp, String sourceRoute, String sourceLabel, boolean multiSelect) {
      host = new WeakReference<>(activity);
      dialog = new WeakReference<>(source);
      scope = NativeJson.copy(sourceScope);
      op = sourceOp;
      route = sourceRoute;
      label = sourceLabel;
      multiple = multiSelect;
      // May throw, so a Surface is never built for an unusable source.
      options = sourceOptions(source);
    }

    boolean current() {
      // Both references are weak, so a collected host or dialog makes the surface not current.
      NativeFeatureHost activity = host.get();
      AlertDialog source = dialog.get();
      try {
        // The options are fingerprinted again on every call, so any change to the list contents
        // invalidates the surface and all its capabilities.
        return !revoked && source != null && source.isShowing() && source.getWindow() != null
            && sourceOwner(activity, op, route, scope) && options.equals(sourceOptions(source));
      } catch (Exception ignored) { return false; }
    }
  }

  private static final class Capability {
    final WeakReference<Surface> surface;
    final WeakReference<NativeFeatureHost> host;
    final JSONObject scope;
    final String op, route, label, selected;
    // -2 marks a stock card, -1 the apply button or a record view, otherwise a list position.
    final int position;
    final boolean apply;

    Capability(Surface source, String itemLabel, int itemPosition, boolean applyAction) {
      surface = new WeakReference<>(source);
      // host and scope are the surface's own objects, not separate copies.
      host = source.host;
      scope = source.scope;
      op = source.op;
      route = source.route;
      label = fullCaption(itemLabel);
      position = itemPosition;
      apply = applyAction;
      // Snapshot of the checked positions, compared again in current().
      selected = selection(source);
    }

    /**
     * Record capabilities have no surface, so their validity rests on the route, the owner and the
     * view's own state.
     */
    Capability(NativeFeatureHost activity, String sourceOp, String sourceRoute, JSONObject sourceScope, String recordLabel) {
      surface = null;
      host = new WeakReference<>(activity);
      scope = NativeJson.copy(sourceScope);
      op = sourceOp;
      route = sourceRoute;
      label = fullCaption(recordLabel);
      position = -1;
      apply = false;
      selected = "";
    }

    /**
     * Valid only for the exact route, the same owner and scope, an unchanged option list and
     * checked set, and while the dialog window has focus.
     */
    boolean current(View view, String routeNow) {
      if (!route.equals(routeNow) || !sourceOwner(host.get(), op, routeNow, scope)) return false;
      // A record view stays usable only while it still has a click listener and its window has
      // focus.
      if (surface == null) return view.hasOnClickListeners() && view.hasWindowFocus();
      Surface source = surface.get();
      if (source == null || !source.current() || !selected.equals(selection(source))) return false;
      AlertDialog dialog = source.dialog.get();
      // The dialog is not null here, because source.current() has just checked it.
      if (dialog.getWindow() == null || !dialog.getWindow().getDecorView().hasWindowFocus()) return false;
      // An apply capability matches only the exact positive button instance, and only while it
      // still reads "Gunakan".
      if (apply) return dialog.getButton(AlertDialog.BUTTON_POSITIVE) == view && source.multiple
          && "Gunakan".contentEquals(dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
      // A card must still carry a label and a click listener and sit in the same window as the
      // dialog.
      if (position == -2) return !NativeStockCards.pickerLabel(view).isBlank() && view.hasOnClickListeners()
          && view.getRootView() == dialog.getWindow().getDecorView().getRootView();
      ListView list = dialog.getListView();
      // getPositionForView guards against a recycled row view now showing a different position.
      return list != null && position >= 0 && position < list.getCount()
          && list.getPositionForView(view) == position;
    }
  }

  /**
   * Each failed check records its reason in lastReason and returns false.
   */
  boolean register(NativeFeatureHost activity, String op, JSONObject scope, String route,
                   AlertDialog dialog, String label, boolean multiple) {
    requireMainThread();
    try {
      // Checks run in this order, and the first failing check's reason is the one kept.
      if (dialog == null || !dialog.isShowing() || dialog.getWindow() == null) return refused("dialog_not_showing");
      if (!sourceOwner(activity, op, route, scope)) return refused("source_owner_changed");
      // A dialog with any text input anywhere in its view tree is refused.
      if (edit(dialog.getWindow().getDecorView())) return refused("dialog_contains_input");
      Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
      Button neutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
      // Any visible neutral button makes the dialog unusable as a source.
      if (neutral != null && neutral.getVisibility() == View.VISIBLE) return refused("unexpected_neutral_action");
      // A visible positive button is allowed only for multi-select, and only with the text
      // "Gunakan".
      if (positive != null && positive.getVisibility() == View.VISIBLE && (!multiple
          || !"Gunakan".contentEquals(positive.getText()))) return refused("unexpected_positive_action");
      if (multiple && (dialog.getListView() == null || dialog.getListView().getChoiceMode() != ListView.CHOICE_MODE_MULTIPLE)) return refused("invalid_multiple_source");
      if (!multiple && dialog.getListView() != null && dialog.getListView().getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) return refused("unexpected_multiple_source");
      // Called only for its exception: an empty list or one over 200 options fails here, before
      // any earlier surface is revoked or the dialog is changed.
      sourceOptions(dialog);
      Button cancel = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
      // "Hentikan AI" is accepted so that a dialog already relabelled by an earlier registration
      // can register again.
      if (cancel == null || cancel.getVisibility() != View.VISIBLE || !java.util.Set.of("Kembali", "Batal", "Tutup", "Hentikan AI").contains(String.valueOf(cancel.getText()))) return refused("missing_source_cancel");
      // Revoking the old surface makes every capability created from it stop being current.
      if (active != null) active.revoked = true;
      // The constructor fingerprints the options again and throws if they no longer fit, which the
      // catch below turns into a refusal.
      Surface registered = new Surface(activity, dialog, scope, op, route, clean(label), multiple);
      active = registered;
      lastReason = "registered";
      // The title and cancel button are changed only after every check has passed.
      dialog.setTitle("AI memilih " + clean(label));
      cancel.setText("Hentikan AI");
      cancel.setContentDescription("Hentikan AI");
      // stop is read before revoking, because current() is false once revoked. The assistant is
      // stopped only if this surface was still valid, but the dialog is cancelled either way.
      cancel.setOnClickListener(view -> {
        boolean stop = registered.current();
        registered.revoked = true;
        // Clears active only if no later registration has replaced this surface.
        if (active == registered) active = null;
        // Cancelling happens whether or not the surface was still valid.
        dialog.cancel();
        if (stop) activity.stopAssistant();
      });
      return true;
    } catch (Exception exception) {
      // The exception's class name becomes part of the refusal reason.
      return refused("registration_" + exception.getClass().getSimpleName());
    }
  }

  void clear() {
    // The surface is revoked before it is dropped, so capabilities that still point to it fail
    // current().
    requireMainThread();
    if (active != null) active.revoked = true;
    active = null;
  }

  /**
   * Any mismatch or invalid state revokes and drops the active surface. Only currently visible
   * list rows are mapped, since rows are recycled.
   */
  View content(NativeFeatureHost activity, String op, String route) {
    requireMainThread();
    if (active == null) return null;
    // Any mismatch also revokes the surface, so a later call with the right arguments cannot bring
    // it back.
    if (!active.op.equals(op) || !active.route.equals(route) || active.host.get() != activity || !active.current()) {
      active.revoked = true;
      active = null;
      return null;
    }
    AlertDialog dialog = active.dialog.get();
    ListView list = dialog.getListView();
    if (list != null) {
      int first = list.getFirstVisiblePosition();
      for (int offset = 0; offset < list.getChildCount(); offset++) {
        View item = list.getChildAt(offset);
        // Adapter position is the first visible position plus the child offset.
        int position = first + offset;
        // The prefix reflects the checked state at mapping time.
        String prefix = active.multiple && list.isItemChecked(position) ? "Lepas pilihan " : "Pilih ";
        // Each call overwrites the capability for a reused row view, so a recycled row carries its
        // current position and caption.
        CAPS.put(item, new Capability(active, prefix + active.label + ": "
            + clean(String.valueOf(list.getAdapter().getItem(position))), position, false));
      }
    } else {
      java.util.List<View> cards = new java.util.ArrayList<>();
      cards(dialog.getWindow().getDecorView(), cards);
      // Cards use their picker label as the caption directly, with no prefix.
      for (View card : cards) CAPS.put(card, new Capability(active, NativeStockCards.pickerLabel(card), -2, false));
    }
    Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
    // The apply button is mapped only for multi-select.
    if (active.multiple && positive != null && positive.getVisibility() == View.VISIBLE) {
      CAPS.put(positive, new Capability(active, "Gunakan pilihan " + active.label, -1, true));
    }
    // Returns the dialog's whole decor view as the surface the assistant reads.
    return dialog.getWindow().getDecorView();
  }

  boolean focused(NativeFeatureHost activity, String op, String route) {
    // content() has side effects: it remaps capabilities and may revoke the surface.
    View content = content(activity, op, route);
    return content != null && content.hasWindowFocus();
  }

  /**
   * True when the surface is still valid but its dialog window lacks focus.
   */
  boolean pending87(NativeFeatureHost activity, String op, String route) {
    requireMainThread();
    // Unlike content(), a mismatch here leaves the surface registered.
    if (active != null && active.op.equals(op) && active.route.equals(route)
        && active.host.get() == activity && active.current()) {
      AlertDialog dialog = active.dialog.get();
      return dialog != null && dialog.getWindow() != null
          && !dialog.getWindow().getDecorView().hasWindowFocus();
    }
    return false;
  }

  private boolean refused(String reason) {
    lastReason = reason;
    return false;
  }

  JSONObject diagnostic87(NativeFeatureHost activity, String op, String route) {
    requireMainThread();
    // registered and lastRegistration are always present, even with no active surface.
    JSONObject out = NativeSupply.obj("registered", active != null, "lastRegistration", lastReason);
    if (active == null) return out;
    AlertDialog dialog = active.dialog.get();
    boolean showing = dialog != null && dialog.isShowing();
    boolean windowFocused = showing && dialog.getWindow() != null
        && dialog.getWindow().getDecorView().hasWindowFocus();
    // The op, route and host must all match as well as the owner check.
    boolean scopeCurrent = active.op.equals(op) && active.route.equals(route)
        && active.host.get() == activity && sourceOwner(activity, op, route, active.scope);
    boolean optionsCurrent = false;
    int sourceCount = 0;
    // If fingerprinting throws, optionsCurrent stays false and sourceCount keeps whatever was set
    // before the failure.
    try {
      if (showing) optionsCurrent = active.options.equals(sourceOptions(dialog));
      // For lists this is the full adapter count, not just the visible rows.
      if (dialog != null && dialog.getListView() != null) sourceCount = dialog.getListView().getCount();
      else if (showing) {
        java.util.List<View> cards = new java.util.ArrayList<>();
        cards(dialog.getWindow().getDecorView(), cards);
        sourceCount = cards.size();
      }
    } catch (Exception ignored) {}
    NativeJson.put(out, "sameScope", scopeCurrent);
    NativeJson.put(out, "showing", showing);
    NativeJson.put(out, "focused", windowFocused);
    NativeJson.put(out, "optionsCurrent", optionsCurrent);
    NativeJson.put(out, "sourceCount", sourceCount);
    NativeJson.put(out, "revoked", active.revoked);
    // The first failing check, in this order, names the reason.
    String reason = !showing ? "dialog_closed"
        : !scopeCurrent ? "scope_changed"
        : !optionsCurrent ? "source_options_changed"
        : active.revoked ? "source_revoked"
        : !windowFocused ? "waiting_source_focus" : "source_ready";
    NativeJson.put(out, "reason", reason);
    return out;
  }

  static void markRecord(View view, NativeFeatureHost activity, String op, String route,
                         JSONObject scope, String label) {
    requireMainThread();
    // When the owner check fails, the view is not marked and no error is raised.
    if (view != null && sourceOwner(activity, op, route, scope)) {
      CAPS.put(view, new Capability(activity, op, route, scope, recordLabel89(label)));
    }
  }

  static String label(View view, String route) {
    requireMainThread();
    Capability capability = CAPS.get(view);
    // Returns an empty string for unknown or stale views.
    return capability != null && capability.current(view, route) ? capability.label : "";
  }

  static FrameLayout modalContent(View target, String route) {
    requireMainThread();
    Capability capability = CAPS.get(target);
    // Only surface capabilities have a modal; record views yield null.
    if (capability == null || capability.surface == null || !capability.current(target, route)) return null;
    Surface surface = capability.surface.get();
    AlertDialog dialog = surface == null ? null : surface.dialog.get();
    if (dialog == null || dialog.getWindow() == null) return null;
    // The content frame is the standard android.R.id.content view of the dialog window.
    View content = dialog.getWindow().getDecorView().findViewById(android.R.id.content);
    if (!(content instanceof FrameLayout)) return null;
    FrameLayout frame = (FrameLayout) content;
    // Returns the content frame only if target lies inside it.
    while (target != null) {
      if (target == frame) return frame;
      android.view.ViewParent parent = target.getParent();
      target = parent instanceof View ? (View) parent : null;
    }
    return null;
  }

  static boolean perform(View view, String route) {
    requireMainThread();
    Capability capability = CAPS.get(view);
    if (capability == null || !capability.current(view, route)) return false;
    // Record views are clicked directly, with no dialog involved.
    if (capability.surface == null) return view.performClick();
    Surface surface = capability.surface.get();
    AlertDialog dialog = surface == null ? null : surface.dialog.get();
    if (dialog == null) return false;
    // List rows go through performItemClick so the list's listener and choice state update.
    if (capability.apply || capability.position == -2) return view.performClick();
    ListView list = dialog.getListView();
    // The item id comes from the adapter so the list's item-click listener receives the same id a
    // user tap would.
    return list.performItemClick(view, capability.position, list.getAdapter().getItemId(capability.position));
  }
}
