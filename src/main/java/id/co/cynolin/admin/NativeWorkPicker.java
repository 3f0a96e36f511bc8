/*
 * Builds two picker screens into a supplied root layout: a field chooser and a jobdesk chooser for
 * infrastructure work. Both draw tappable cards through the shared card helper, which puts an
 * icon, title, detail and action label into one row that accessibility services read as a single
 * button. The jobdesk screen keeps the chosen work site in instance fields tied to the current
 * account and service origin, so a rebuilt screen keeps the choice. Tapping a role card passes the
 * site and the role id to the caller's callback.
 */
package id.co.cynolin.admin;

import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

final class NativeWorkPicker {
    /**
     * Scope string under which site was chosen; it starts empty and a built scope always contains
     * a bar, so the first roles call always picks a fresh site.
     */
    private String account = "";
    private String site = "";

    /**
     * Only the infrastructure card is enabled and given an action; the other card gets null and
     * false, so it draws as a row that cannot be clicked.
     */
    void fields(NativeFeatureHost host, LinearLayout root, boolean signedIn, Runnable infrastructure) {
        NativeFeatureUi ui = new NativeFeatureUi(host, root);
        ui.title("Pilih bidang pekerjaan", "Satu aplikasi untuk pekerjaan Delta Mahakam.");
        card(host, ui, "Infrastruktur", "Jalan, pekerjaan tanah, alat dan laporan lapangan.",
                R.drawable.dept_infrastructure, "Buka", infrastructure, true);
        card(host, ui, "Konstruksi & Precast", "Pekerjaan konstruksi dan produksi precast.",
                R.drawable.dept_civil, "Dalam pengembangan", null, false);
        if (signedIn) {
            ui.button("Akun saya", false, () -> host.open("account:profile"));
        } else {
            ui.note("Masuk atau daftar setelah memilih Infrastruktur untuk melanjutkan pekerjaan.");
        }
    }

    void roles(NativeFeatureHost host, LinearLayout root, List<NativeJobDesk> desks,
            BiConsumer<String, String> select) {
        NativeFeatureUi ui = new NativeFeatureUi(host, root);
        ui.title("Pilih jobdesk", "Infrastruktur · Pilih pekerjaan yang akan dilakukan.");
        // Joining the account id and service origin means switching either one discards the
        // remembered site.
        String scope = host.accountId() + "|" + NativeAccountStorage.serviceOrigin(host.store().context());
        List<String> sites = NativeSites.keys(host.store(), false);
        // Example: with sites A and B and host site B, site becomes B; if the host site is not
        // listed it falls back to A; with no sites it becomes empty.
        if (!account.equals(scope) || !sites.contains(site)) {
            account = scope;
            site = sites.contains(host.site()) ? host.site() : sites.isEmpty() ? "" : sites.get(0);
        }
        // With no active sites the screen ends after the account link, so no role cards are drawn.
        if (sites.isEmpty()) {
            ui.note("Belum ada lokasi kerja aktif. Periksa akun atau daftar lokasi terlebih dahulu.");
            ui.button("Buka akun saya", false, () -> host.open("account:profile"));
            return;
        }
        List<String> labels = new ArrayList<>();
        for (String key : sites) labels.add(NativeSites.label(host.store(), key));
        // The reset above keeps site inside sites here, so indexOf never returns minus one; the
        // callback writes the pick back into the field.
        ui.choiceIndex("Lokasi kerja", labels, sites.indexOf(site),
                index -> site = sites.get(index), NativeFieldHelp.Need.REQUIRED);
        ui.note("Nama pencatat mengikuti akun " + host.person()
                + ". Pilihan jobdesk menentukan menu pekerjaan.");
        for (NativeJobDesk desk : desks) {
            String role = desk.id();
            // The description uses the site at build time, while the click lambda reads the site
            // field only when tapped.
            card(host, ui, desk.title(), desk.atSite(site).description(), NativeArt.role(role),
                    "Masuk", () -> select.accept(site, role), true);
        }
    }

    /**
     * Builds one horizontal card row and adds it to the screen under a scroll anchor.
     */
    private static void card(NativeFeatureHost host, NativeFeatureUi ui, String title, String detail,
            int resource, String action, Runnable open, boolean enabled) {
        LinearLayout row = new LinearLayout(host.activity());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(ui.dp(16), ui.dp(16), ui.dp(16), ui.dp(16));
        row.setMinimumHeight(ui.dp(112));
        NativeUiTheme.styleCard(row);
        ImageView icon;
        if (R.drawable.dept_infrastructure != resource && R.drawable.dept_civil != resource) {
            icon = NativeArt.image(host.activity(), resource, 68, 68);
        } else {
            // Department artwork is shown as-is instead of through the role art helper.
            icon = new ImageView(host.activity());
            icon.setImageResource(resource);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(icon, new LinearLayout.LayoutParams(ui.dp(68), ui.dp(68)));
        LinearLayout text = new LinearLayout(host.activity());
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(ui.dp(14), 0, 0, 0);
        text.addView(text(host, title, 18, true));
        TextView body = text(host, detail, 14, false);
        body.setTextColor(-3088661);
        text.addView(body, gap(ui, 5));
        TextView label = text(host, action, 14, true);
        // A disabled card's label takes the same colour value as the detail text.
        label.setTextColor(enabled ? -4661761 : -3088661);
        text.addView(label, gap(ui, 8));
        row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        row.setEnabled(enabled);
        row.setFocusable(true);
        // The row stays focusable even when disabled, but it is clickable only when enabled and
        // given a non-null action.
        row.setClickable(enabled && open != null);
        row.setContentDescription(title + ". " + detail + " " + action);
        if (enabled && open != null) row.setOnClickListener(view -> open.run());
        row.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View view, AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(view, info);
                info.setClassName(Button.class.getName());
            }
        });
        // Children are hidden from accessibility, so only the row's combined content description
        // is announced.
        for (int child = 0; child < row.getChildCount(); child++)
            row.getChildAt(child).setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        // The anchor key comes from the title, so two cards with the same title share one key.
        ui.add(NativeScrollPosition.anchor(row, "work-picker:" + title), 12);
    }

    /**
     * Full-width, wrap-height params whose top margin is the given dp amount, used to space the
     * text lines.
     */
    private static LinearLayout.LayoutParams gap(NativeFeatureUi ui, int dp) {
        LinearLayout.LayoutParams value = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        value.topMargin = ui.dp(dp);
        return value;
    }

    /**
     * setTextSize with a bare number uses scaled pixels, and line spacing adds two dp on top of
     * the normal line height.
     */
    private static TextView text(NativeFeatureHost host, String value, int size, boolean bold) {
        TextView view = new TextView(host.activity());
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(-525313);
        view.setLineSpacing(NativeUiTheme.dp(host.activity(), 2), 1f);
        NativeUiTheme.textFace(view, bold);
        return view;
    }
}
