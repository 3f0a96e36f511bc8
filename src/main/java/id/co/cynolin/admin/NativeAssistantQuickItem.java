/*
 * Runs a bottom-sheet dialog that gathers one camera photo, an item name and a quantity, then
 * hands them to a Host. Construction captures the activity, evidence context, site, active
 * account, service origin and canonical files directory, and bound() compares them again before
 * every action. show() builds the sheet once. The photo frame asks the host for the camera, and
 * the host answers through onPhoto or cameraCancelled; onPhoto decodes a thumbnail on a single
 * background thread and posts it back to the main looper. continueToReview validates the name,
 * quantity and photo and calls host.ready. The flags closed and delivered, shared by the dismiss
 * listener, close() and detach94(), decide whether the stored photo file is deleted and whether
 * host.cancelled fires.
 */
package id.co.cynolin.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

/** Guided add-item flow over the shared camera, local evidence storage, and quantity rules. */
final class NativeAssistantQuickItem implements AutoCloseable {
    // Guidance for ambiguous quantities: pcs must be plain whole numbers, and
    // dot-thousands input such as "7.000 liter" is rejected rather than guessed.
    private static final String PCS_GUIDE = "Jumlah pcs harus bulat. Tulis 7000 tanpa pemisah ribuan.";
    /**
     * Shown when the name proposes litres and the quantity has the dot-grouped form that
     * ambiguousLitres detects.
     */
    private static final String LITRE_GUIDE =
            "Tulis 7000 tanpa pemisah ribuan; gunakan koma untuk desimal, misalnya 7,5.";

    /**
     * Callbacks supplied by the owner. activity() is read only at construction; evidenceContext(),
     * site() and current() are read again on every bound() check.
     */
    interface Host {
        Activity activity();
        Context evidenceContext();
        String site();
        String siteLabel();
        /**
         * Returning false makes bound() fail, so the sheet ignores input and the next close
         * request closes it without asking.
         */
        boolean current();
        /**
         * Receives the NFKC-normalized, trimmed name, the trimmed quantity text and a separate
         * copy of the photo record. If it throws, the sheet stays open and keeps its photo.
         */
        void ready(String name, String quantityText, JSONObject evidence);
        /**
         * An exception thrown here is treated as the camera failing to open, and the waiting state
         * is reset.
         */
        void requestCamera();
        /**
         * Called only when the sheet is dismissed by its own close paths while still bound and
         * nothing was delivered.
         */
        void cancelled();
    }

    private final Host host;
    private final Activity activity;
    private final Context evidence;
    private final String site;
    /**
     * Active account id at construction. A null value makes every bound() check false, because the
     * resulting exception is caught there.
     */
    private final String account;
    private final String origin;
    /**
     * Canonical files-directory path. Drafts carry it, and restore94 accepts only a draft whose
     * path matches.
     */
    private final String files;
    /**
     * Not final, because restore94 replaces it. Photos are accepted only if taken at or after this
     * time.
     */
    private long openedAt = System.currentTimeMillis();
    /**
     * Used to move calls onto the main thread and to deliver decoded thumbnails.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so thumbnail decodes run one at a time. release() shuts it down and it is
     * never recreated.
     */
    private final ExecutorService photos = Executors.newSingleThreadExecutor();
    private Dialog dialog;
    private AlertDialog closeGuard;
    private EditText name;
    private EditText quantity;
    private TextView quantityUnit;
    private TextView photoState;
    private ImageView preview;
    private TextView error;
    private Button next;
    /**
     * Record of the capture this sheet still owns. It is non-null only until it is delivered or
     * discarded.
     */
    private JSONObject photo;
    /**
     * Bitmap currently shown in the preview. It is recycled when replaced and on release().
     */
    private Bitmap thumbnail;
    private Future<?> thumbnailJob;
    /**
     * Increments on each photo and on release(). A decoded result is applied only if its serial
     * still equals this value.
     */
    private long imageSerial;
    /**
     * True between a camera request and its answer, so repeated taps do not open the camera twice.
     */
    private boolean awaitingPhoto;
    /**
     * Set only after host.ready returns normally. From then on the photo file belongs to the host
     * and is never deleted here.
     */
    private boolean delivered;
    /**
     * Set once and never cleared. Every path that ends the sheet sets it before dismissing.
     */
    private boolean closed;

    NativeAssistantQuickItem(Host host) {
        // The activity and evidence context are required up front, and a files directory that
        // cannot be resolved fails construction. The bound() checks compare against the values
        // captured here.
        if (host == null || host.activity() == null || host.evidenceContext() == null)
            throw new IllegalArgumentException("Halaman barang belum tersedia.");
        this.host = host;
        activity = host.activity();
        evidence = host.evidenceContext();
        site = host.site();
        // Account and origin are read from storage once. bound() later requires the storage to
        // report the same values.
        account = NativeAccountStorage.activeAccountId(evidence);
        origin = NativeAccountStorage.serviceOrigin(evidence);
        try {
            // getCanonicalPath resolves symbolic links, so bound() compares real paths rather than
            // spellings. Its IOException is replaced by a message without the cause.
            files = evidence.getFilesDir().getCanonicalPath();
        } catch (Exception e) {
            throw new IllegalStateException("Penyimpanan foto belum tersedia.");
        }
    }

    /**
     * Converts dp to pixels through NativeUiTheme, using the captured activity.
     */
    private int dp(int value) { return NativeUiTheme.dp(activity, value); }
    private boolean bound() {
        // Every check must hold at once: not closed, the activity alive, the host current, and the
        // site, account, service origin and canonical files directory all still equal to the
        // values captured at construction. Any exception, such as a failing canonical path, counts
        // as unbound.
        try { return !closed && !activity.isFinishing() && !activity.isDestroyed() && host.current()
                && site != null && site.equals(host.site()) && NativeAccountStorage.accountId(account)
                && account.equals(NativeAccountStorage.activeAccountId(evidence))
                && origin.equals(NativeAccountStorage.serviceOrigin(evidence))
                && files.equals(host.evidenceContext().getFilesDir().getCanonicalPath()); }
        catch (Exception e) { return false; }
    }
    /**
     * The guard used by restore94, requestPhoto, onPhoto and the thumbnail callback. A sheet that
     * is visible but no longer bound counts as not showing.
     */
    boolean showing() { return dialog != null && dialog.isShowing() && bound(); }
    /**
     * Null until show() has built the sheet.
     */
    Dialog dialog() { return dialog; }
    /**
     * Null whenever no discard confirmation is pending.
     */
    AlertDialog closeGuard() { return closeGuard; }

    /**
     * Returns null off the main thread, when unbound, or before show() has created the fields.
     * Otherwise it produces the 8-key form, or the 9-key form with "photo", that restore94
     * accepts.
     */
    JSONObject snapshot94() {
        // Drafts are per-account/per-site UI state.
        if (Looper.myLooper() != Looper.getMainLooper() || !bound() || name == null || quantity == null) return null;
        // Field text is stored as typed, untrimmed and unnormalized, so restoring gives back
        // exactly what was on screen.
        JSONObject value = NativeSupply.obj("schema", 1, "name", name.getText().toString(),
                "quantity", quantity.getText().toString(), "openedAt", openedAt,
                "account", account, "origin", origin, "site", site, "files", files);
        // The photo is included only while an undelivered capture is held. It is a copy, so later
        // changes to the held record do not alter the draft.
        if (photo != null) NativeJson.put(value, "photo", NativeJson.copy(photo));
        return value;
    }

    boolean restore94(JSONObject value) {
        // Restores only into a sheet that is already showing and still bound.
        if (Looper.myLooper() != Looper.getMainLooper() || !showing() || name == null || quantity == null
                || value == null) return false;
        // Any exception while reading the value, for example an unexpected type, makes the restore
        // return false.
        try {
            // Accept only the exact schema-1 key set; "photo" is the one optional key.
            java.util.Set<String> keys = java.util.Set.of("schema", "name", "quantity", "openedAt",
                    "account", "origin", "site", "files", "photo");
            // Together with the membership loop below, the key count fixes the exact key set. With
            // "photo" there must be 9 keys, without it 8, so an unknown key cannot replace a
            // missing one.
            if (value.length() != (value.has("photo") ? 9 : 8)) return false;
            // Caps the serialized draft at 32768 UTF-8 bytes before any field is inspected.
            if (value.toString().getBytes(StandardCharsets.UTF_8).length > 32768) return false;
            java.util.Iterator<String> declared = value.keys();
            while (declared.hasNext()) if (!keys.contains(declared.next())) return false;
            // A wrong type fails even when the key is present. For example, a numeric name such as
            // 5 is rejected, not converted to "5".
            for (String required : java.util.List.of(
                    "name", "quantity", "account", "origin", "site", "files"))
                if (!(value.opt(required) instanceof String)) return false;
            // Compared as a double, so a schema of 1.0 passes and 2 fails.
            if (!(value.opt("schema") instanceof Number)
                    || ((Number) value.opt("schema")).doubleValue() != 1d
                    || !(value.opt("openedAt") instanceof Number)) return false;
            long restoredOpenedAt = ((Number) value.opt("openedAt")).longValue();
            // openedAt must be a whole number of milliseconds between 1 and now. The double/long
            // comparison rejects fractional values such as 1.5, which longValue would otherwise
            // truncate.
            if (((Number) value.opt("openedAt")).doubleValue() != (double) restoredOpenedAt
                    || restoredOpenedAt < 1 || restoredOpenedAt > System.currentTimeMillis()
                    || !account.equals(value.optString("account")) || !origin.equals(value.optString("origin"))
                    || !site.equals(value.optString("site")) || !files.equals(value.optString("files")))
                return false;
            // Both values were already checked to be strings, so optString returns them unchanged.
            String restoredName = value.optString("name");
            String restoredQuantity = value.optString("quantity");
            // Reject names with control or format characters and names that do
            // not survive a UTF-8 round trip (such as unpaired surrogates).
            if (restoredName.length() > 160
                    || restoredName.matches("(?s).*[\\p{Cntrl}\\p{Cf}].*")
                    || !restoredQuantity.matches("[0-9.,+\\-]{0,24}")
                    || !restoredName.equals(new String(
                    restoredName.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8)))
                return false;
            // The photo is checked against the restored openedAt, not the sheet's own, so a
            // draft's earlier capture can remain valid.
            JSONObject restoredPhoto = value.optJSONObject("photo");
            if (value.has("photo") && (restoredPhoto == null
                    || !validPhoto(restoredPhoto, restoredOpenedAt))) return false;
            // Must be assigned before onPhoto, which checks takenAt against the current openedAt.
            // A restored photo taken after the restored openedAt but before this object's own
            // openedAt would otherwise be rejected.
            openedAt = restoredOpenedAt;
            // setText fires the shared TextWatcher, so the unit hint and badge follow the restored
            // name and quantity.
            name.setText(restoredName);
            quantity.setText(restoredQuantity);
            // Clears any error left from earlier input before the restored quantity is validated
            // again.
            name.setError(null);
            quantity.setError(null);
            // onPhoto validates the photo again, deletes a different held capture, and starts a
            // new thumbnail decode.
            if (restoredPhoto != null && !onPhoto(restoredPhoto)) return false;
            // Revalidate a restored, complete-looking quantity so its guidance
            // is shown again; partial input such as "7," is left alone.
            if (!restoredQuantity.isBlank()
                    && !restoredQuantity.matches("[+\\-]?|[+\\-]?[0-9]+[.,]")) try {
                // For example, the name "Baut" with "7.000" shows the pcs guide, and "Solar" with
                // "7.000" shows the litre guide. Any other value goes to NativeRules.quantity,
                // which can reject it with IllegalArgumentException.
                if (proposedUnit(restoredName).equals("pcs")
                        && !plainPieces(restoredQuantity))
                    quantity.setError(PCS_GUIDE);
                else if (proposedUnit(restoredName).equals("liter")
                        && ambiguousLitres(restoredQuantity))
                    quantity.setError(LITRE_GUIDE);
                else NativeRules.quantity(restoredQuantity);
            }
            catch (IllegalArgumentException rejected) {
                // Rejected quantities are only flagged. The restore still succeeds, so the user
                // can correct the value on screen.
                quantity.setError("Isi jumlah 0 atau lebih.");
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The openedAt parameter shadows the field, so restore94 can check against the restored time
     * before assigning it.
     */
    private boolean validPhoto(JSONObject value, long openedAt) {
        try {
            // takenAt must be an ISO-8601 instant. A missing or malformed value throws and makes
            // the photo invalid.
            long taken = java.time.Instant.parse(value.optString("takenAt")).toEpochMilli();
            // All conditions must hold: same site, camera acquisition, a role other than selfie,
            // capture time within the window, and a stored file that NativeEvidence accepts.
            return site.equals(value.optString("site")) && value.optString("acquisition")
                    .equals("camera") && !value.optString("captureRole").equals("selfie")
                    && taken >= openedAt && taken <= System.currentTimeMillis()
                    && NativeEvidence.valid(evidence, value);
        } catch (Exception e) {
            return false;
        }
    }

    void detach94() {
        // Calls from other threads are posted to the main looper and return at once.
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post(this::detach94); return; }
        if (closed) return;
        // The photo reference is dropped rather than deleted, and closed is set first. The dismiss
        // listener therefore has no photo to discard and does not call host.cancelled.
        closed = true; photo = null;
        // With closed already set, the dismiss listener neither calls cancelled nor deletes
        // anything. Its own release() repeats this one harmlessly.
        if (dialog != null) dialog.dismiss();
        release();
    }

    // Indonesian keyword heuristics that propose a unit and category from the item name.
    private static boolean spareName(String value) {
        // A null name is treated as empty. The regex uses word boundaries, and "suku cadang"
        // matches as a two-word phrase.
        String name = (value == null ? "" : value).toLowerCase(Locale.ROOT);
        return name.matches("(?s).*\\b(filter|saringan|bearing|seal|baut|mur|busi|ban|aki|"
                + "sparepart|suku cadang|v-belt|pompa|tangki|selang)\\b.*");
    }
    static String proposedUnit(String value) {
        String name = (value == null ? "" : value).toLowerCase(Locale.ROOT);
        // A fuel word proposes litres only when no spare-part word is present. "Solar 200" gives
        // liter/BBM, "Filter solar" gives pcs/Sparepart, and "Kunci pas 17 mm" gives pcs/Barang
        // umum. The \b boundaries keep "solarium" from matching.
        return name.matches("(?s).*\\b(solar|bensin|pertalite|pertamax|diesel|bbm)\\b.*")
                && !spareName(value) ? "liter" : "pcs";
    }
    /**
     * For example, "Solar 200" gives BBM, "Aki 12V" gives Sparepart, and "Kunci pas 17 mm" gives
     * Barang umum.
     */
    static String proposedCategory(String value) {
        if (proposedUnit(value).equals("liter")) return "BBM";
        return spareName(value) ? "Sparepart" : "Barang umum";
    }
    // Pcs quantities must be plain whole numbers without separators.
    private static boolean plainPieces(String value) {
        // Leading zeroes are rejected.
        return value.matches("(?:0|[1-9][0-9]{0,11})");
    }

    /**
     * True for dot-grouped thousands such as "7.000" or "1.250.000". "7.5", "7,5" and "7000" do
     * not match, so only the grouped form is refused for litres.
     */
    private static boolean ambiguousLitres(String value) {
        // The first group is 1 to 3 digits, so "12.500" matches while "1234.000" and "12.5" do
        // not.
        return value.matches("[0-9]{1,3}(?:\\.[0-9]{3})+");
    }

    /**
     * Every label starts with the same light colour; heading selects the heading typeface through
     * NativeUiTheme.
     */
    private TextView text(String value, int sp, boolean heading) {
        TextView view = new TextView(activity); view.setText(value); view.setTextSize(sp);
        view.setTextColor(0xFFF7FBFF); NativeUiTheme.textFace(view, heading); return view;
    }

    /**
     * The click listener ignores the clicked view and simply runs the action.
     */
    private Button button(String label, boolean primary, Runnable action) {
        Button view = new Button(activity); view.setText(label); NativeUiTheme.styleButton(view, primary);
        view.setOnClickListener(ignored -> action.run()); return view;
    }

    /**
     * Children fill the parent's width, wrap their height, and get a top margin given in dp.
     */
    private void add(LinearLayout parent, View child, int top) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.topMargin = dp(top); parent.addView(child, p);
    }

    /**
     * Whitespace-only text does not count as input. A held photo alone is enough to ask before
     * closing.
     */
    private boolean dirty98() {
        return photo != null || (name != null && !name.getText().toString().isBlank())
                || (quantity != null && !quantity.getText().toString().isBlank());
    }

    /**
     * The field is cleared before dismiss, so the guard's own dismiss listener sees a mismatch and
     * does nothing.
     */
    private void dismissCloseGuard() {
        AlertDialog guard = closeGuard; closeGuard = null;
        if (guard != null) guard.dismiss();
    }

    /**
     * keyboardFirst is true for the back key and false for the × button.
     */
    private void requestClose(boolean keyboardFirst) {
        // Does nothing once the sheet is closed or not showing, so late back presses have no
        // effect.
        if (closed || dialog == null || !dialog.isShowing()) return;
        // Once the session is no longer bound, the sheet closes without asking, and close()
        // discards the undelivered photo.
        if (!bound()) { close(); return; }
        // Keyboard visibility comes from the decor view's root insets. Missing insets count as no
        // keyboard.
        Window window = dialog.getWindow();
        android.view.WindowInsets insets =
                window == null ? null : window.getDecorView().getRootWindowInsets();
        boolean keyboard = insets != null
                && insets.isVisible(android.view.WindowInsets.Type.ime());
        // The first keyboard-aware request only hides a visible keyboard. The close button passes
        // false and goes straight to closing or asking.
        if (keyboardFirst && keyboard) {
            hideKeyboard();
            // A visible keyboard is only hidden; closing the sheet needs another request.
            if (window != null && window.getInsetsController() != null)
                window.getInsetsController().hide(android.view.WindowInsets.Type.ime());
            return;
        }
        hideKeyboard();
        // Close straight away when nothing has been entered; otherwise ask
        // before the entered photo, name and quantity are discarded.
        if (!dirty98()) { dialog.dismiss(); return; }
        // Only one confirmation is shown at a time; repeated requests while it is up are ignored.
        if (closeGuard != null && closeGuard.isShowing()) return;
        // The negative button has no listener, so it only dismisses the guard and leaves the sheet
        // and its input in place.
        AlertDialog guard = new AlertDialog.Builder(activity)
                .setTitle("Isian belum disimpan")
                .setMessage("Foto, nama, dan jumlah belum menjadi catatan. "
                        + "Lanjut mengisi atau hapus isian ini?")
                .setNegativeButton("Lanjut isi", null)
                .setPositiveButton("Hapus isian", (discarded, choice) -> {
                    // Cleared before dismissing the sheet, so the sheet's dismiss listener finds
                    // no guard left to dismiss.
                    closeGuard = null;
                    // Dismissing the sheet here reaches the dismiss listener with closed false. It
                    // deletes the held photo, and while still bound it calls host.cancelled.
                    if (dialog != null) dialog.dismiss();
                }).create();
        closeGuard = guard;
        guard.setOnDismissListener(discarded -> {
            // Clears the field only if it still refers to this guard, so a newer guard is never
            // dropped by an older one's dismissal.
            if (closeGuard == guard) closeGuard = null;
        });
        // The guard is shown before styling because AlertDialog creates its buttons only when
        // shown; before that, getButton returns null.
        guard.show();
        // Emphasize continuing; mark discarding with the warning colour.
        NativeUiTheme.styleButton(guard.getButton(AlertDialog.BUTTON_NEGATIVE), true);
        NativeUiTheme.styleButton(guard.getButton(AlertDialog.BUTTON_POSITIVE), false);
        guard.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFFFFA6AF);
    }

    /** Shows the unit proposed from the name in the quantity hint and badge. */
    private void updateQuantityUnit() {
        // Returns early until every view it touches exists.
        if (name == null || quantity == null || quantityUnit == null) return;
        String unit = proposedUnit(name.getText().toString());
        String hint = "Jumlah (" + unit + ")";
        quantity.setHint(hint); quantity.setContentDescription(hint);
        quantityUnit.setText(unit);
        // While the quantity is empty, the hint already names the unit, so the badge is hidden.
        quantityUnit.setVisibility(quantity.getText().length() == 0 ? View.GONE : View.VISIBLE);
        // Space is reserved for "liter", the longer of the two units, so the text does not shift
        // when the proposed unit switches. This overrides the fixed end padding set when the field
        // is built.
        int reserve = dp(72) + (int) Math.ceil(quantityUnit.getPaint().measureText("liter"));
        quantity.setPaddingRelative(dp(14), dp(13), reserve, dp(13));
    }

    /**
     * Returns false off the main thread or when unbound, without building anything.
     */
    boolean show() {
        if (Looper.myLooper() != Looper.getMainLooper() || !bound()) return false;
        // The sheet is built once. Later calls only report whether it is showing, and a dismissed
        // sheet is never reopened.
        if (dialog != null) return dialog.isShowing();
        return showDialog();
    }

    private boolean showDialog() {
        // The subclass sends the framework's back handling through requestClose, so the
        // keyboard-first rule applies.
        dialog = new Dialog(activity) {
            @Override public void onBackPressed() { requestClose(true); }
        };
        // BACK is consumed on both down and up, so the onBackPressed path does not also run for
        // the same press.
        dialog.setOnKeyListener((ignored, code, event) -> {
            if (code != KeyEvent.KEYCODE_BACK) return false;
            // Act on BACK only once it is released and not cancelled; swallow the rest.
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled())
                requestClose(true);
            return true;
        });
        // The title is set although the title bar is removed; it still names the window.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); dialog.setTitle("Tambah barang");
        // The shell supplies the rounded elevated background and clips children to it. The scroll
        // view lets tall content scroll inside it.
        LinearLayout shell = new LinearLayout(activity); shell.setOrientation(LinearLayout.VERTICAL);
        shell.setBackground(NativeUiTheme.elevatedSheet(activity, 28)); shell.setClipToOutline(true);
        ScrollView scroll = new ScrollView(activity); scroll.setFillViewport(false);
        shell.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout content = new LinearLayout(activity); content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(12), dp(20), dp(20)); scroll.addView(content);
        // A decorative drag handle, hidden from accessibility services.
        View handle = new View(activity); handle.setBackground(NativeUiTheme.surface(activity, 0xFFD0DEEB, 4, false));
        LinearLayout.LayoutParams handleParams = new LinearLayout.LayoutParams(dp(42), dp(4));
        handleParams.gravity = Gravity.CENTER_HORIZONTAL; content.addView(handle, handleParams); handle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout header = new LinearLayout(activity); header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(text("Tambah barang", 20, true), new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // The × button skips the keyboard-first step, so a single tap closes or asks.
        Button close = button("×", false, () -> requestClose(false)); close.setContentDescription("Tutup tambah barang");
        close.setPadding(0, 0, 0, 0); header.addView(close, new LinearLayout.LayoutParams(dp(56), dp(56)));
        add(content, header, 6);
        // The site label is read from the host once, when the sheet is built.
        TextView scope = text(host.siteLabel(), 14, true); scope.setTextColor(0xFFB8DDFF); add(content, scope, 0);
        TextView intro = text("Foto, nama, dan jumlah. Periksa rinciannya sebelum disimpan.", 14, false);
        intro.setTextColor(0xFFD0DEEB); add(content, intro, 8);
        // The whole frame is the capture target. Tapping it runs requestPhoto, which ignores taps
        // while a camera request is pending.
        FrameLayout photoFrame = new FrameLayout(activity); photoFrame.setBackground(NativeUiTheme.glass(activity, 22, true));
        photoFrame.setClipToOutline(true); photoFrame.setContentDescription("Ambil foto barang");
        photoFrame.setFocusable(true); photoFrame.setClickable(true); photoFrame.setOnClickListener(ignored -> requestPhoto());
        // A tinted, padded camera icon acts as placeholder. A successful decode clears the tint
        // and padding, and a failed decode puts them back.
        preview = new ImageView(activity); preview.setImageResource(android.R.drawable.ic_menu_camera); preview.setColorFilter(0xFFB8DDFF);
        preview.setPadding(dp(48), dp(32), dp(48), dp(32)); preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setContentDescription("Foto barang belum ditambahkan");
        photoFrame.addView(preview, new FrameLayout.LayoutParams(-1, -1));
        Button photoHelp = button("?", false, () -> NativeHelp.showText(activity,
                "Foto barang", "Ambil satu foto yang jelas dengan kamera. "
                        + "Dekatkan kamera agar barang dan labelnya terlihat. "
                        + "Foto tidak akan disimpan sebagai catatan sebelum kamu menyetujui rincian.",
                photoFrame)); photoHelp.setContentDescription("Bantuan foto barang");
        photoHelp.setPadding(0, 0, 0, 0);
        FrameLayout.LayoutParams photoHelpParams = new FrameLayout.LayoutParams(
                dp(56), dp(56), Gravity.TOP | Gravity.END);
        photoHelpParams.setMargins(0, dp(4), dp(4), 0); photoFrame.addView(photoHelp, photoHelpParams);
        LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(-1, dp(172));
        frameParams.topMargin = dp(18); content.addView(photoFrame, frameParams);
        photoState = text("Ketuk untuk ambil foto", 14, false); photoState.setGravity(Gravity.CENTER);
        photoState.setTextColor(0xFFD0DEEB); add(content, photoState, 8);
        FrameLayout nameFrame = new FrameLayout(activity);
        // The 160-character filter matches the length limit that continueToReview and restore94
        // enforce.
        name = new EditText(activity); NativeUiTheme.styleInput(name); name.setHint("Nama barang / sparepart");
        name.setContentDescription("Nama barang / sparepart"); name.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS); name.setMaxLines(2);
        name.setFilters(new InputFilter[] { new InputFilter.LengthFilter(160) });
        // 64dp of end padding leaves room for the 56dp help button laid over the field.
        name.setPaddingRelative(dp(14), dp(13), dp(64), dp(13)); name.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // This DONE handler is replaced after the TextWatcher is added, when the name field
        // switches to NEXT.
        name.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_DONE) return false; hideKeyboard(); return true; });
        nameFrame.addView(name, new FrameLayout.LayoutParams(-1, -2));
        Button nameHelp = button("?", false, () -> NativeHelp.showText(activity,
                "Nama barang", "Tulis nama yang biasa dipakai tim. Contoh: "
                        + "Filter oli excavator atau Kunci pas 17 mm. "
                        + "Kamu bisa memeriksa kategori dan satuannya pada langkah berikutnya.",
                name)); nameHelp.setContentDescription("Bantuan nama barang"); nameHelp.setPadding(0, 0, 0, 0);
        nameHelp.setBackgroundColor(0); nameFrame.addView(nameHelp, new FrameLayout.LayoutParams(
                dp(56), dp(56), Gravity.CENTER_VERTICAL | Gravity.END)); add(content, nameFrame, 18);
        FrameLayout quantityFrame = new FrameLayout(activity);
        quantity = new EditText(activity); NativeUiTheme.styleInput(quantity); quantity.setHint("Jumlah (pcs)");
        // setKeyListener replaces the input type with the listener's own. The signed decimal
        // number type is therefore applied again afterwards to keep the numeric keyboard.
        quantity.setContentDescription("Jumlah (pcs)"); quantity.setInputType(InputType.TYPE_CLASS_NUMBER |
                InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED); quantity.setKeyListener(
                android.text.method.DigitsKeyListener.getInstance("0123456789.,-+"));
        quantity.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED); quantity.setSingleLine(true);
        // Cap oversized pastes.
        quantity.setFilters(new InputFilter[] { new InputFilter.LengthFilter(24) });
        // updateQuantityUnit overwrites this end padding right after the fields are built.
        quantity.setPaddingRelative(dp(14), dp(13), dp(64), dp(13));
        quantity.setImeOptions(EditorInfo.IME_ACTION_DONE);
        quantity.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_DONE) return false; hideKeyboard(); return true; });
        quantityFrame.addView(quantity, new FrameLayout.LayoutParams(-1, -2));
        // The badge starts as "pcs" to match the initial hint. The tag gives the view a fixed
        // identifier.
        quantityUnit = text("pcs", 14, false); quantityUnit.setTag("assistant-quick-unit94");
        quantityUnit.setTextColor(0xFFD0DEEB);
        quantityUnit.setGravity(Gravity.CENTER_VERTICAL); quantityUnit.setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_NO); quantityUnit.setFocusable(false);
        quantityUnit.setClickable(false); FrameLayout.LayoutParams unitParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(56),
                        Gravity.CENTER_VERTICAL | Gravity.END);
        // The 64dp end margin places the unit badge just before the help button.
        unitParams.setMarginEnd(dp(64)); quantityFrame.addView(quantityUnit, unitParams);
        // Hidden until a quantity has been typed.
        quantityUnit.setVisibility(View.GONE);
        Button quantityHelp = button("?", false, () -> NativeHelp.showText(activity,
                "Jumlah barang", "Isi jumlah yang benar-benar dihitung sekarang. "
                        + "Tulis 7000 tanpa pemisah ribuan. Untuk BBM, tulis 7,5 untuk desimal. "
                        + "Isi 0 bila barang sudah didaftarkan tetapi belum ada stok. "
                        + "Angka ini akan ditampilkan lagi untuk diperiksa sebelum disimpan.",
                quantity)); quantityHelp.setContentDescription("Bantuan jumlah barang");
        quantityHelp.setPadding(0, 0, 0, 0); quantityHelp.setBackgroundColor(0); quantityFrame.addView(
                quantityHelp, new FrameLayout.LayoutParams(dp(56), dp(56), Gravity.CENTER_VERTICAL | Gravity.END));
        add(content, quantityFrame, 12);
        // Refresh the proposed unit whenever either field changes.
        android.text.TextWatcher proposal = new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                updateQuantityUnit();
            }
            @Override public void afterTextChanged(android.text.Editable value) {}
        };
        // One watcher serves both fields, since the badge depends on the name for the unit and on
        // the quantity for visibility.
        name.addTextChangedListener(proposal); quantity.addTextChangedListener(proposal);
        // Called once directly, so the hint and reserved padding are correct before any typing.
        updateQuantityUnit();
        // Replaces the DONE action set above. The name field's action now moves focus to the
        // quantity field.
        name.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        name.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_NEXT) return false;
            quantity.requestFocus(); return true; });
        // The error line is a polite live region, so accessibility services read changes to it.
        error = text("", 14, false); error.setTextColor(0xFFFFA6AF); error.setVisibility(View.GONE);
        error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); add(content, error, 8);
        // Runs continueToReview, which is disabled while the host handles a delivery.
        next = button("Siapkan rincian", true, this::continueToReview); add(content, next, 16);
        // Touches outside the sheet do nothing. It ends only through back, the ×, the guard,
        // delivery, close() or detach94().
        dialog.setContentView(shell); dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(ignored -> {
            // unresolved is computed before closed is set. host.cancelled runs only when the sheet
            // closes by itself while still bound and nothing was delivered. close() and detach94
            // set closed first, so they never trigger it.
            boolean unresolved = !closed && !delivered && bound(); closed = true; dismissCloseGuard();
            // The owned photo is kept only once it has been handed to the host.
            if (!delivered) discardOwnedPhoto(); release(); if (unresolved) host.cancelled();
        });
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) { window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); window.setDimAmount(.30f);
            // Gravity.BOTTOM anchors the sheet to the screen's lower edge.
            window.setGravity(Gravity.BOTTOM); int maxWidth = dp(600);
            // Width is the smaller of 600dp and the screen width minus 16dp, never below 1 px. For
            // example, on a 1080 px screen at density 2.75, 600dp is 1650 px and 1080 − 44 = 1036,
            // so the sheet is 1036 px wide.
            window.setLayout(Math.max(1, Math.min(maxWidth,
                    activity.getResources().getDisplayMetrics().widthPixels - dp(16))), -2);
            // The keyboard stays closed when the sheet opens, and the window resizes rather than
            // being covered when the keyboard does appear.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            // With bottom gravity, y lifts the sheet 8dp above the bottom edge.
            WindowManager.LayoutParams attrs = window.getAttributes(); attrs.y = dp(8); window.setAttributes(attrs); }
        // The sheet fades in and slides up from 32dp below over 220 ms.
        shell.setAlpha(0); shell.setTranslationY(dp(32)); shell.animate().alpha(1).translationY(0)
                .setDuration(220).start(); return true;
    }

    /**
     * Both fields share one window, so the name field's token hides the keyboard for either.
     * Clearing focus stops it from reopening.
     */
    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null && name != null) manager.hideSoftInputFromWindow(name.getWindowToken(), 0);
        if (name != null) name.clearFocus(); if (quantity != null) quantity.clearFocus();
    }

    /**
     * Does nothing before the sheet is built. The message stays until onPhoto hides it.
     */
    private void issue(String message) {
        if (error == null) return; error.setText(message); error.setVisibility(View.VISIBLE);
        error.announceForAccessibility(message);
    }

    private void requestPhoto() {
        // awaitingPhoto blocks a second camera request until a photo arrives or cameraCancelled
        // resets it.
        if (!showing() || awaitingPhoto) return; hideKeyboard(); awaitingPhoto = true;
        // The label stays until cameraCancelled or onPhoto replaces it.
        photoState.setText("Kamera dibuka…");
        // A failed request goes through cameraCancelled, so awaitingPhoto is reset and another tap
        // can try again.
        try { host.requestCamera(); }
        catch (Exception e) { cameraCancelled(); issue("Kamera belum terbuka. Coba sekali lagi."); }
    }

    /**
     * Unlike onPhoto, calls from other threads are reposted rather than refused.
     */
    void cameraCancelled() {
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post(this::cameraCancelled); return; }
        awaitingPhoto = false;
        // The label is restored according to whether a photo is still held.
        if (showing()) photoState.setText(photo == null ? "Ketuk untuk ambil foto"
                : "Foto siap · Ketuk untuk ambil ulang");
    }

    boolean onPhoto(JSONObject newPhoto) {
        // Unlike cameraCancelled, a call off the main thread is refused and returns false, not
        // reposted.
        if (Looper.myLooper() != Looper.getMainLooper() || !showing() || newPhoto == null) return false;
        if (!validPhoto(newPhoto, openedAt)) return false;
        // A different photo id means the earlier capture is deleted. The same id keeps the file
        // and only refreshes the record.
        if (photo != null && !photo.optString("id").equals(newPhoto.optString("id"))) discardOwnedPhoto();
        // Stores a copy, so later changes to the caller's object cannot alter the held record.
        photo = NativeJson.copy(newPhoto); awaitingPhoto = false;
        photoState.setText("Foto siap · Ketuk untuk ambil ulang"); error.setVisibility(View.GONE);
        preview.setContentDescription("Foto barang yang akan diperiksa");
        // The background task reads this separate copy, never the field, which the main thread may
        // clear or replace.
        final JSONObject owned = NativeJson.copy(photo);
        // The serial identifies this decode. Any later photo or release() increments imageSerial,
        // so a stale result is recycled instead of shown.
        final long serial = ++imageSerial;
        // cancel(true) interrupts a decode that is still running. A result that is already posted
        // is stopped instead by the serial check.
        if (thumbnailJob != null) thumbnailJob.cancel(true);
        thumbnailJob = photos.submit(() -> {
            Bitmap loaded = null;
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inSampleSize = 1;
                // Doubles the sample size until the long side fits within 512 px. For 4000×3000
                // the steps give 4000, 2000, 1000, then 500, so the factor is 8 and the bitmap is
                // about 500×375. Missing dimensions read as 0 and decode at full size.
                while (Math.max(owned.optInt("width"), owned.optInt("height"))
                        / bounds.inSampleSize > 512) bounds.inSampleSize *= 2;
                // RGB_565 uses 2 bytes per pixel instead of 4.
                bounds.inPreferredConfig = Bitmap.Config.RGB_565;
                // decodeFile returns null if the file cannot be read, and the callback then
                // restores the placeholder icon.
                loaded = BitmapFactory.decodeFile(
                        NativeEvidence.file(evidence, owned).getAbsolutePath(), bounds);
            } catch (Exception ignored) {}
            final Bitmap result = loaded;
            // If the main looper no longer accepts the post, the decoded bitmap is recycled here
            // because no callback will receive it.
            if (!main.post(() -> {
                // Both checks run on the main thread. If either fails, the bitmap is recycled
                // instead of shown.
                if (showing() && serial == imageSerial) {
                    preview.setImageDrawable(null); // detach before the old bitmap is recycled
                    if (thumbnail != null) thumbnail.recycle();
                    thumbnail = result;
                    if (result != null) {
                        preview.clearColorFilter(); preview.setPadding(0, 0, 0, 0);
                        preview.setImageBitmap(result);
                    } else { preview.setImageResource(android.R.drawable.ic_menu_camera);
                        preview.setColorFilter(0xFFB8DDFF); }
                } else if (result != null) result.recycle();
            }) && loaded != null) loaded.recycle();
        });
        return true;
    }

    private void continueToReview() {
        AlertDialog guard = closeGuard;
        // Ignores taps while the discard confirmation is up or after delivery.
        if (!showing() || delivered || (guard != null && guard.isShowing())) return;
        // NFKC folds compatibility forms, for example full-width letters into ordinary ones,
        // before trimming and length checks.
        String itemName = java.text.Normalizer.normalize(name.getText().toString(),
                java.text.Normalizer.Form.NFKC).trim(), rawQuantity;
        if (itemName.isBlank() || itemName.length() > 160
                || itemName.matches("(?s).*[\\p{Cntrl}\\p{Cf}].*")) {
            name.setError("Tulis nama barang yang jelas."); name.requestFocus(); return;
        }
        name.setError(null);
        // A blank quantity skips the pcs check. ambiguousLitres is false for blank, so
        // NativeRules.quantity decides whether blank is allowed.
        try { rawQuantity = quantity.getText().toString().trim();
            // Revalidate the quantity against the proposed unit at submit.
            if (!rawQuantity.isBlank() && proposedUnit(itemName).equals("pcs")
                    && !plainPieces(rawQuantity)) {
                quantity.setError(PCS_GUIDE); quantity.requestFocus(); return; }
            // For example, "Solar" with "7.000" is refused, while "7,5" and "7000" go on to
            // NativeRules.quantity.
            if (proposedUnit(itemName).equals("liter") && ambiguousLitres(rawQuantity)) {
                quantity.setError(LITRE_GUIDE); quantity.requestFocus(); return; }
            // The rule check runs only for its exception; the trimmed raw text, not a parsed
            // number, is what the host receives.
            NativeRules.quantity(rawQuantity); quantity.setError(null); }
        catch (IllegalArgumentException e) { quantity.setError("Isi jumlah 0 atau lebih.");
            quantity.requestFocus(); return; }
        // Verify the stored photo file before handing it on.
        if (photo == null || !NativeEvidence.valid(evidence, photo)) {
            // The stored file is checked again here, so a capture that has become invalid since
            // onPhoto blocks delivery.
            issue("Ambil satu foto barang terlebih dahulu."); return; }
        hideKeyboard();
        // Hand over a separate copy of the photo record.
        final JSONObject payload = NativeJson.copy(photo);
        // Disabled while the host handles the item, so a second tap cannot deliver it twice.
        next.setEnabled(false);
        // delivered is set only after ready returns, and photo is cleared before dismiss. The
        // dismiss listener then keeps the handed-over file and does not call cancelled. If ready
        // throws, the button is re-enabled and the name, quantity and photo stay in place.
        try { host.ready(itemName, rawQuantity, payload); delivered = true; photo = null; dialog.dismiss(); }
        catch (Exception e) { next.setEnabled(true);
            issue("Rincian belum siap. Foto, nama, dan jumlah tetap di sini; coba sekali lagi."); }
    }

    private void discardOwnedPhoto() {
        // Deletes the stored capture only while it is still owned, that is, not yet handed to the
        // host.
        if (photo != null && !delivered) { NativeEvidence.delete(evidence, photo); photo = null; }
    }

    private void release() {
        // Incrementing the serial invalidates any thumbnail result already posted. The executor is
        // shut down for good, so no photo can be decoded after release.
        dismissCloseGuard(); imageSerial++; if (thumbnailJob != null) thumbnailJob.cancel(true);
        // The preview is detached before the thumbnail is recycled, so the view never draws a
        // recycled bitmap.
        thumbnailJob = null; photos.shutdownNow(); if (preview != null) preview.setImageDrawable(null);
        if (thumbnail != null) thumbnail.recycle(); thumbnail = null;
    }

    @Override public void close() {
        // Calls from other threads are posted to the main looper. Repeated calls return once
        // closed is set.
        if (Looper.myLooper() != Looper.getMainLooper()) { main.post(this::close); return; }
        // closed is set before dismiss, so the dismiss listener treats this as resolved and does
        // not call host.cancelled.
        if (closed) return; closed = true; if (!delivered) discardOwnedPhoto();
        // release() runs here even if no dialog was ever shown, so the executor is shut down
        // either way.
        if (dialog != null) dialog.dismiss(); release();
    }
}
