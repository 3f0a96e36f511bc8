package id.co.cynolin.admin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.Set;
import org.json.JSONObject;

/*
 * Main screen of the app. These members build the top header and bottom tab bars, the profile
 * and location rows, the site overview and the work-context selection flows.
 */
public final class MainActivity extends Activity {

    private static final String TAB_SUMMARY = "site-summary";

    private static final String JOB_DRIVER = "driver";

    private static final String SITE_OVERVIEW = "site-overview";

    private static final String JOB_MECHANIC = "mechanic";

    private static final String PROJECT_HOME = "project:home";

    private NativeAccountScreen accountScreen;

    /**
     * Navigation starts at the field-selection route.
     */
    private final NativeRules.Navigation nav = new NativeRules.Navigation("work:fields");

    private LinearLayout root;

    private LinearLayout body;

    private NativeStore store;

    private final NativeSiteTourScreen siteTour = new NativeSiteTourScreen();

    /**
     * Declared volatile so reads during rendering see the latest value written on any thread.
     */
    private volatile boolean activityResumed;

    private String department = "infrastructure";

    private String jobDesk = "";

    private String site = "SAA";

    private boolean workContextReady;

    private JSONObject parkedForm;

    private boolean optionalExpanded;

    private final NativeSiteSummaryPanel siteSummaryPanel = new NativeSiteSummaryPanel();

    private Bitmap pdfBitmap;

    private boolean entryFieldSelected;

    private boolean entryRoleSelected;

    private void header(String route) {
        // These routes get the branded bar with logo and name and no back button. The title chain
        // below never handles them.
        if (route.equals(TAB_SUMMARY) || route.equals("work:fields")
                || route.equals("home") || route.equals("workspace") || route.equals("jobdesks") || route.startsWith("account:")) {
            LinearLayout bar=new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(dp(16),dp(6),dp(12),dp(6)); NativeUiTheme.styleChrome(bar,24);
            ImageView logo=new ImageView(this); logo.setImageResource(R.drawable.delta_logo); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); logo.setContentDescription("Logo Delta Mahakam");
            bar.addView(logo,new LinearLayout.LayoutParams(dp(56),dp(38)));
            LinearLayout names=column(); names.setPadding(dp(12),0,dp(4),0); names.addView(text("Delta Mahakam",18,true));
            // The subtitle is left out when the system font scale is above 1.30, so enlarged text
            // leaves only the name in the bar.
            TextView subtitle=text("Sistem lapangan",14,false); subtitle.setTextColor(-3088661); if(getResources().getConfiguration().fontScale<=1.30f) names.addView(subtitle);
            bar.addView(names,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
            Button help=NativeHelp.button(this,route); NativeUiTheme.styleButton(help,false); help.setText("?"); help.setTextSize(18); help.setPadding(0,0,0,0); help.setBackground(NativeUiTheme.ripple(this,Color.WHITE,16,true));
            bar.addView(help,new LinearLayout.LayoutParams(dp(56),ViewGroup.LayoutParams.WRAP_CONTENT));
            addChrome(bar,8,4);
            return;
        }
        // Note editing gets its own header with a back arrow and logo. It has to be checked before
        // the generic bar below, which would otherwise title it through the "edit:" branch.
        if (route.startsWith("edit:note")) {
            noteHeader();
            return;
        }
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(dp(8), dp(8), dp(12), dp(8)); NativeUiTheme.styleChrome(bar, 24);
        if (!route.equals("home")) {
            Button back = button("Kembali", false, this::back); back.setTextSize(14); back.setPadding(dp(10), dp(10), dp(10), dp(10)); back.setBackground(NativeUiTheme.ripple(this, 0xA83D5C7C, 14, false));
            bar.addView(back, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (route.equals("home")) {
            ImageView logo = new ImageView(this); logo.setImageResource(R.drawable.delta_logo); logo.setContentDescription("Logo Delta Mahakam"); logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
            bar.addView(logo, new LinearLayout.LayoutParams(dp(64), dp(48)));
        }
        // The order of this chain matters: exact routes come before their prefixes, so
        // "reports:preview" must stay ahead of "reports:". For "edit:" routes, the text after the
        // prefix picks the title. "edit:fuel" gives editTitle("fuel") = "Catat BBM".
        // "edit:fuel:42" has a further colon and no ":@", so it gives "Edit catatan".
        // "edit:fuel:@x" contains ":@", so it goes back to editTitle("fuel").
        LinearLayout titles = column(); String title = route.equals("assistant:task") ? "Tugas asisten" : route.equals(SITE_OVERVIEW) ? "Ringkasan lokasi" : route.equals(PROJECT_HOME) ? "Kelola proyek" : route.equals("work:roles") ? "Pilih jobdesk" : route.equals("spareparts:home") ? "Data suku cadang" : route.equals("list:fuel") ? "Data BBM"
                : route.startsWith("attendance:") ? "Absensi & shift" : route.startsWith("backup:") ? "Cadangan & pemulihan" : route.startsWith("sites:") ? "Lokasi kerja" : route.startsWith("office:") ? "Pengiriman laporan" : route.startsWith("planning:") ? planningHeading(route) : route.startsWith("field:") ? "Pekerjaan lapangan" : route.equals("references:home") ? "Acuan pekerjaan" : route.equals("operational:home") ? "Pekerjaan tim" : route.equals("reports:preview") ? "Pratinjau laporan" : route.startsWith("reports:") ? "Laporan harian PDF" : route.equals("resources:home") ? "Persediaan tim" : route.equals("home") ? "Beranda" : (route.equals("maps") || route.startsWith("map:")) ? "Peta pekerjaan" : route.equals("records") ? "Catatan lokasi" : route.equals("menu") ? "Menu" : route.startsWith("edit:")
                ? (route.substring(5).contains(":") && !route.contains(":@") ? "Edit catatan" : editTitle(route.substring(5).split(":", 2)[0])) : route.startsWith("pick-unit:") ? "Pilih unit" : route.startsWith("history:") ? "Riwayat perubahan" : route.startsWith("snapshot:") ? "Versi sebelumnya" : route.equals("status") ? "Info aplikasi" : (route.equals("documents") || route.startsWith("pdf:")) ? "Dokumen" : route.startsWith("list:") ? NativeModules.get(route.substring(5)).title() : "Rincian catatan";
        if (route.equals("workspace")) title = "Profil kerja";
        titles.setPadding(dp(12), 0, dp(4), 0); titles.addView(text(title, 20, true));
        TextView subtitle = text(route.equals("work:roles") ? "Infrastruktur" : (route.equals("home") ? "Delta Mahakam" : (route.equals("workspace") ? "Lokasi: " + siteLabel() : siteLabel())), 14, false); subtitle.setTextColor(-3088661); titles.addView(subtitle);
        bar.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button help = NativeHelp.button(this, route); NativeUiTheme.styleButton(help, false); help.setText("?"); help.setTextSize(18); help.setPadding(0,0,0,0); help.setBackground(NativeUiTheme.ripple(this,Color.WHITE,16,true));
        bar.addView(help, new LinearLayout.LayoutParams(dp(56),ViewGroup.LayoutParams.WRAP_CONTENT)); addChrome(bar, 8, 4);
    }

    /**
     * The titles for operation and maintenance depend on the current jobDesk, so they change after
     * a work context is selected.
     */
    private String editTitle(String module) {
        return switch(module){
            case "fuel" -> "Catat BBM";
            case "operation" -> jobDesk.equals(JOB_DRIVER) ? "Catat perjalanan & jam kerja" : "Catat kerja & jam alat";
            case "maintenance" -> jobDesk.equals(JOB_MECHANIC) ? "Catat perawatan" : "Lapor masalah unit";
            case "constraint" -> "Catat kendala"; case "stock" -> "Tambah barang"; case "unit" -> "Tambah unit"; case "note" -> "Catatan tambahan di perangkat"; default -> "Catat pekerjaan"; };
    }

    /**
     * Chrome bars go into root with 12 dp side margins. "before" and "after" are the top and
     * bottom margins in dp.
     */
    private void addChrome(View view, int before, int after) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); p.setMargins(dp(12), dp(before), dp(12), dp(after)); root.addView(view, p);
    }

    private void tabs(String route) {
        LinearLayout bar = new LinearLayout(this); NativeUiTheme.styleChrome(bar, 28); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(dp(8), dp(6), dp(8), dp(6));
        // The items and icons arrays are paired by index and must keep the same length and order.
        String[][] items = {{TAB_SUMMARY,"Ringkasan"},{"home","Beranda"},{"workspace","Profil"},{"records","Catatan"}};
        int[] icons = {R.drawable.dash_map, R.drawable.dash_house, R.drawable.dash_user_round, R.drawable.dash_clipboard_list};
        for (int i = 0; i < items.length; i++) {
            String[] entry = items[i];
            // A tab is highlighted only on an exact route match; deeper routes under it show no
            // tab as selected.
            boolean selected = entry[0].equals(route);
            LinearLayout cell = column(); cell.setGravity(Gravity.CENTER); cell.setMinimumHeight(dp(64)); cell.setPadding(dp(4), dp(2), dp(4), dp(2));
            NativeUiTheme.styleNavigationItem(cell,selected);
            FrameLayout iconHost=new FrameLayout(this); ImageView icon=new ImageView(this); icon.setImageResource(icons[i]); icon.setColorFilter(selected ? -4661761 : -3088661);
            iconHost.addView(icon,new FrameLayout.LayoutParams(dp(22),dp(22),Gravity.CENTER)); cell.addView(iconHost,new LinearLayout.LayoutParams(dp(52),dp(30)));
            TextView label = text(entry[1], 14, selected);
            label.setTextColor(selected ? -4661761 : -3088661);
            label.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); labelParams.topMargin=dp(3); cell.addView(label, labelParams);
            // Each click captures its own entry, so a tab always opens the route it was built for.
            cell.setSelected(selected); cell.setOnClickListener(v -> section(entry[0])); accessibleButton(cell, entry[1]);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); bar.addView(cell, p);
        }
        addChrome(bar, 6, 8);
    }

    private void departments() { modules(); }

    private void selectJobDesk(NativeJobDesk jobDesk) { chooseWorkContext(); }

    private void profileHeading() {
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL);
        // The right arrow is rotated 180 degrees to serve as the back icon.
        ImageButton back = new ImageButton(this); back.setImageResource(R.drawable.dash_arrow_right); back.setRotation(180); back.setColorFilter(-4661761); back.setBackgroundColor(Color.TRANSPARENT); back.setContentDescription("Kembali"); back.setOnClickListener(v -> back());
        bar.addView(back, new LinearLayout.LayoutParams(dp(56),dp(56)));
        bar.addView(text("Profil kerja", 22, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        add(bar, 0);
    }

    private void profileLocation() {
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(dp(14),dp(10),dp(14),dp(10)); bar.setMinimumHeight(dp(56)); bar.setBackground(surface(Color.WHITE));
        ImageView pin = new ImageView(this); pin.setImageResource(R.drawable.dash_map_pin); pin.setColorFilter(-4661761); bar.addView(pin,new LinearLayout.LayoutParams(dp(26),dp(26)));
        TextView value=text("Lokasi: "+siteLabel(),16,true); value.setPadding(dp(12),0,dp(8),0); bar.addView(value,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        // Tapping the row opens work-context selection, which ignores the tap unless the account
        // may work.
        ImageView chevron = new ImageView(this); chevron.setImageResource(R.drawable.dash_chevron_down); chevron.setColorFilter(-4661761); bar.addView(chevron,new LinearLayout.LayoutParams(dp(20),dp(20))); bar.setOnClickListener(v->chooseSite()); accessibleButton(bar,"Lokasi kerja: "+siteLabel()); add(bar,8);
    }

    private void noteHeader() {
        LinearLayout bar = new LinearLayout(this); bar.setGravity(Gravity.CENTER_VERTICAL); NativeUiTheme.styleChrome(bar,24); bar.setPadding(dp(8),dp(8),dp(12),dp(8));
        ImageButton back = new ImageButton(this); back.setImageResource(R.drawable.dash_arrow_right); back.setRotation(180); back.setColorFilter(-4661761); back.setBackgroundColor(Color.TRANSPARENT); back.setContentDescription("Kembali"); back.setOnClickListener(v->back());
        bar.addView(back,new LinearLayout.LayoutParams(dp(56),dp(56)));
        ImageView logo=new ImageView(this); logo.setImageResource(R.drawable.delta_logo); logo.setScaleType(ImageView.ScaleType.FIT_CENTER); logo.setContentDescription("Logo Delta Mahakam"); bar.addView(logo,new LinearLayout.LayoutParams(dp(58),dp(42)));
        TextView title=text("Catat pekerjaan",20,true); title.setPadding(dp(10),0,dp(4),0); bar.addView(title,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
        Button help=NativeHelp.button(this,"edit:note"); NativeUiTheme.styleButton(help,false); help.setText("?"); help.setTextSize(18); help.setPadding(0,0,0,0); help.setBackground(NativeUiTheme.ripple(this,Color.WHITE,16,true));
        bar.addView(help,new LinearLayout.LayoutParams(dp(56),dp(56)));
        addChrome(bar,8,4);
    }

    /**
     * Any department not listed, including "logistics", gets the logistics icon.
     */
    private int icon(String department) {
        return switch(department){ case "infrastructure" -> R.drawable.dept_infrastructure; case "civil" -> R.drawable.dept_civil; case "plantation" -> R.drawable.dept_plantation; case "geology" -> R.drawable.dept_geology; case "hr" -> R.drawable.dept_hr; case "finance" -> R.drawable.dept_finance; case "procurement" -> R.drawable.dept_procurement; default -> R.drawable.dept_logistics; };
    }

    private void home() {
        NativeRoleHome.render(featureHost, body);
    }

    /**
     * accountScreen must already be set, because permitsWork() is called without a null check.
     * Choosing the field clears any earlier role choice.
     */
    private void selectInfrastructure() {
        guard(() -> {
            hideKeyboard();
            entryFieldSelected = true;
            entryRoleSelected = false;
            // The choice is also recorded as a flag on the activity's intent.
            getIntent().putExtra("dm69.infrastructure", true);
            nav.section(accountScreen.permitsWork() ? "work:roles" : "account:profile");
            render();
        });
    }

    private void selectWorkRole(String site, String jobDesk) {
        guard(() -> {
            try {
                if (accountScreen == null || !accountScreen.permitsWork()) throw new IllegalStateException("Masuk dan lengkapi profil sebelum memilih pekerjaan.");
                // The account check and NativeWorkContext.select run before any field is assigned.
                // If either throws, site, jobDesk and the selection flags keep their old values
                // and only the message is shown.
                NativeWorkContext.select(store, site, jobDesk, accountScreen.jobDesk(), accountScreen.isManager());
                this.site = site;
                this.jobDesk = jobDesk;
                workContextReady = true;
                // Only "warehouse" and "delivery" map to the logistics department; every other job
                // desk, including an empty one, maps to infrastructure. Clearing parkedForm drops
                // any half-filled form from the previous context.
                entryFieldSelected = true; entryRoleSelected = true; department = Set.of("warehouse", "delivery").contains(this.jobDesk) ? "logistics" : "infrastructure"; hideKeyboard(); parkedForm = null; optionalExpanded = false;
                // The section is reset to the role picker and then "home" is pushed, so going back
                // from home returns to the role picker.
                nav.section("work:roles"); nav.push("home"); render();
            } catch (Exception exception) { message(safe(exception)); }
        });
    }

    /**
     * This shows the read-only shared summary. The manage buttons appear only when the project or
     * summary permissions allow them.
     */
    private void renderSharedSummary() {
        if (canManageProject()) add(button("Kelola proyek \u00b7 "+siteLabel(), false, ()->go(PROJECT_HOME)),8);
        if (accountScreen.permitsWork() && NativeSummaryAccess.canEdit(featureHost)) {
            add(button("Kelola ringkasan \u00b7 "+NativeJobDesk.displayLabel(accountScreen.jobDesk()), false, this::manageSummary),8);
        }
        siteTour.render(NativeSummaryHost.wrap(featureHost), body, accountScreen.signedIn(),
                accountScreen.permitsWork(), () -> section(accountScreen.permitsWork() ? "home" : "account:profile"));
        // The tour is resumed here only when the activity is already resumed. While paused, it
        // stays idle until the resume path runs.
        if (activityResumed) siteTour.resume();
    }

    /**
     * The Admin or PIC check runs before guard, so a refused user only sees the message and no
     * state changes.
     */
    private void manageSummary() {
        if (!NativeSummaryAccess.canEdit(featureHost)) {
            message("Perubahan ringkasan hanya untuk Admin atau PIC.");
            return;
        }
        guard(() -> {
            try {
                String manageJobDesk=accountScreen.jobDesk();
                // The account's own job desk is passed as both the chosen and the account job
                // desk. The current site is kept and the department is always infrastructure.
                NativeWorkContext.select(store,site,manageJobDesk,manageJobDesk,accountScreen.isManager());
                jobDesk=manageJobDesk;
                workContextReady=true;
                entryFieldSelected=true; entryRoleSelected=true; department="infrastructure"; parkedForm=null; optionalExpanded=false;
                // The stack becomes work:roles, then home, then site-overview, so back steps
                // through home before reaching the role picker.
                nav.section("work:roles"); nav.push("home"); nav.push(SITE_OVERVIEW); render();
            } catch (Exception exception) { message(safe(exception)); }
        });
    }
    private void siteOverview() {
        // The read-only summary takes precedence over every other overview content.
        if (NativeSummaryHost.wrap(featureHost).summaryReadOnly()) { renderSharedSummary(); return; }
        if (canManageProject()) add(button("Kelola proyek", false, ()->go(PROJECT_HOME)),8);
        // With no active site, the overview shows only a prompt and a link to site management
        // instead of the dashboard.
        if (site.isBlank()) { heading("Beranda", "Belum ada lokasi aktif. Pengelola dapat menambah atau memperbarui daftar lokasi dari server."); add(button("Kelola lokasi kerja", true, () -> go("sites:home")), 16); return; }
        new NativeDashboard(this, store, site, siteLabel(), new NativeDashboard.Host() {
            // Dashboard navigation is allowed only to Admin or PIC; others get the same message as
            // manageSummary.
            @Override public void open(String route) { if(NativeSummaryAccess.canEdit(featureHost))go(route); else message("Perubahan ringkasan hanya untuk Admin atau PIC."); }
            @Override public void chooseSite() { MainActivity.this.chooseSite(); }
            @Override public void profile() { MainActivity.this.section("workspace"); }
            @Override public void records() { MainActivity.this.section("records"); }
            @Override public boolean serverSummaryVisible() { return assignedWorkSite() && siteSummaryPanel.showingServer(featureHost); }
            @Override public String summaryDate() { return siteSummaryPanel.selectedDay(); }
            // The supplier reports whether "site-overview" is still the current route. That
            // literal must stay equal to SITE_OVERVIEW, or the panel will never see itself as
            // current.
            @Override public void sourcePanel(LinearLayout body) { if (assignedWorkSite()) siteSummaryPanel.render(featureHost,body,()->nav.current().equals("site-overview")); else new NativeFeatureUi(featureHost,body).text("Ringkasan dari catatan perangkat. Sinkronisasi lokasi ini akan diatur kemudian."); }
            @Override public void bitmap(Bitmap bitmap) { pdfBitmap = bitmap; }
        }).render(body);
    }

    private void chooseSite() { chooseWorkContext(); }

    /**
     * This does nothing, and shows no message, when there is no account screen or the account may
     * not work.
     */
    private void chooseWorkContext() {
        if (accountScreen != null && accountScreen.permitsWork())
            guard(() -> { hideKeyboard(); parkedForm = null; optionalExpanded = false; entryFieldSelected = true; nav.section("work:roles"); render(); });
    }
}
