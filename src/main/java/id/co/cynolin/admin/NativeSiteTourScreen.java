/*
 * Renders a rotating tour of per-site summaries from the office server into a page supplied by the
 * caller. The tour has a site picker, previous/pause/next controls, a project choice, summary
 * cards and a map for each site. Each call to render rebuilds every view, while the snapshot,
 * focused site, project choices and map cache carry over as long as the binding string (account,
 * server origin and today's date) stays the same. Server reads run on one background thread and
 * post results back to the main handler, where generation counters drop answers for an older
 * request, view or binding. Automatic advance and a 30-second context check are posted on the main
 * handler and are stopped by user interaction, scrolling, pause, detach or close.
 */
package id.co.cynolin.admin;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.text.NumberFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are read and written in main-thread callbacks without locks; the background bodies work
 * only on captured locals and hand their results back through main.post.
 */
final class NativeSiteTourScreen implements AutoCloseable {
  /**
   * Delay between automatic advances; updateMotion reschedules it after each settled show, so a
   * full cycle is this delay plus any transition time.
   */
  private static final long CYCLE_MS = 12_000L;
  /**
   * A project's cards whose "id" is not in this set are dropped before layout, in either the
   * one-column or the two-column layout.
   */
  private static final Set<String> CARD_IDS = Set.of("physical", "fuel", "equipment", "stock");
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * A single thread runs a summary fetch and a map fetch one after the other, never at the same
   * time; close shuts it down.
   */
  private final ExecutorService reads = Executors.newSingleThreadExecutor();
  /**
   * Automatic step forward; because userInitiated is false, move returns without moving when the
   * tour is paused, in the background, detached or motion is not allowed.
   */
  private final Runnable cycle = () -> move(+1, false);
  private NativeFeatureHost host;
  private LinearLayout surface;
  private ScrollView scroll;
  private ViewTreeObserver scrollObserver;
  private ViewTreeObserver.OnScrollChangedListener scrollListener;
  private FrameLayout stage;
  private Button sitePicker;
  private Button previousButton;
  private Button nextButton;
  private Button pauseButton;
  private Button refreshButton;
  private TextView stateText;
  /**
   * Chosen project index per site key; it is cleared when the binding changes, so a choice never
   * carries over to another account, origin or day.
   */
  private final Map<String, Integer> projectSelection = new HashMap<>();
  // Access-ordered so the least recently shown preview is evicted first.
  private final LinkedHashMap<String, JSONObject> mapPreviews = new LinkedHashMap<>(8, .75F, true);
  /**
   * Sites whose map request has already started since the last clearMapCache; ensureMap only
   * redraws these from cache and does not request them again.
   */
  private final Set<String> mapAttempted = new HashSet<>();
  /**
   * Status line per site shown under its map, such as the loading notice while a request is in
   * flight or the failure text afterwards.
   */
  private final Map<String, String> mapMessages = new HashMap<>();
  private NativeSiteTourMap map;
  /**
   * Bumped by clearMapCache; a map answer captured under an older value is not stored.
   */
  private long mapGeneration;
  /**
   * Stamped into each MapTarget and bumped whenever the stage is rebound or the view released, so
   * targets from a replaced panel fail currentMap.
   */
  private long mapViewGeneration;
  /**
   * Increasing id for map requests; mapFlight holds the id of the request in flight, or 0 when
   * none is outstanding.
   */
  private long mapRequestSerial;
  /**
   * Cleared only by the answer whose serial matches, so clearMapCache does not free the slot while
   * a request is still running.
   */
  private long mapFlight;
  private String mapFlightSite = "";
  /**
   * Map slot of the panel now on the stage; currentMap requires identity with this object.
   */
  private MapTarget currentMapTarget;
  /**
   * At most one waiting map target; a newer request while one is in flight overwrites an older
   * waiting one.
   */
  private MapTarget pendingMapTarget;
  private final Runnable contextWatch = this::watchContext;
  private JSONObject snapshot;
  /**
   * Context of the current render: empty when signed out, otherwise account, origin and date
   * joined by "|".
   */
  private String binding = "";
  /**
   * Binding for which a fetch was started; it keeps the post-render auto fetch to one try per
   * binding, so a failed fetch is only retried through Perbarui.
   */
  private String attemptedBinding = "";
  /**
   * Binding under which the snapshot was loaded; sites() ignores the snapshot unless this equals
   * binding.
   */
  private String snapshotBinding = "";
  private String error = "";
  /**
   * Index into the current sites array; focusedSiteKey keeps the matching site key, so focus can
   * follow the site after a reload reorders the list.
   */
  private int focused;
  private boolean initialFocusChosen;
  private String focusedSiteKey = "";
  /**
   * True while a summary fetch is outstanding; it disables the refresh button, blocks further
   * fetches and stops automatic advance.
   */
  private boolean busy;
  private boolean signedIn;
  /**
   * Incremented per fetch, on binding change, on close and on account denial; only the fetch
   * answer carrying the latest value is applied.
   */
  private long requestGeneration;
  /**
   * Bumped to cancel a queued bind or an animation end action that belongs to an earlier show.
   */
  private long viewGeneration;
  /**
   * Set by any user interaction; only the pause button (showing Putar) or a binding change clears
   * it.
   */
  private boolean userPaused;
  private boolean transitioning;
  private boolean closed;
  /**
   * Lowered by pause and raised by resume; automatic advance and context checks run only while it
   * is true.
   */
  private boolean foreground = true;

  /**
   * Call again whenever the host rebuilds the page; the previous surface is released and new views
   * are appended to page, keeping the state that belongs to the same binding.
   */
  void render(
      NativeFeatureHost screenHost,
      LinearLayout page,
      boolean accountReady,
      boolean workReady,
      Runnable startWork) {
    // After close this does nothing, so a closed tour cannot attach new views or callbacks.
    if (closed) return;
    // Drops callbacks, animations, the map and the scroll listener of the previous render before
    // any new view is built.
    releaseView();
    host = screenHost;
    signedIn = accountReady;
    String nextBinding = context(screenHost, accountReady);
    // A new account, origin or day (for example the same account after midnight, when today()
    // changes) resets every per-binding field, and bumping requestGeneration makes any outstanding
    // fetch answer be ignored.
    if (!nextBinding.equals(binding)) {
      requestGeneration++;
      clearMapCache();
      snapshot = null;
      snapshotBinding = "";
      attemptedBinding = "";
      projectSelection.clear();
      focused = 0;
      focusedSiteKey = "";
      initialFocusChosen = false;
      busy = false;
      error = "";
      userPaused = false;
      binding = nextBinding;
    }
    // Denial overrides a snapshot even under an unchanged binding; the error stays visible until a
    // later render or fetch clears it.
    if (screenHost.office().accountAuthorityDenied()) {
      clearMapCache();
      snapshot = null;
      snapshotBinding = "";
      error = "Sesi akun perlu diperiksa kembali. Masuk kembali untuk melihat ringkasan server.";
    }

    // A fresh surface per render; the attach listener and the posted task below compare against
    // this instance to ignore events from older renders.
    surface = new LinearLayout(screenHost.activity());
    surface.setOrientation(LinearLayout.VERTICAL);
    page.addView(surface, new LinearLayout.LayoutParams(-1, -2));
    NativeFeatureUi ui = new NativeFeatureUi(screenHost, surface);

    LinearLayout header = new LinearLayout(screenHost.activity());
    header.setOrientation(LinearLayout.VERTICAL);
    header.setPadding(dp(12), dp(10), dp(12), dp(10));
    NativeUiTheme.styleChrome(header, 20);
    surface.addView(header, new LinearLayout.LayoutParams(-1, -2));

    LinearLayout titleRow = new LinearLayout(screenHost.activity());
    titleRow.setGravity(Gravity.CENTER_VERTICAL);
    TextView title = text("Ringkasan lokasi", 22, true, -525313);
    titleRow.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
    refreshButton =
        NativeArt.button(
            screenHost.activity(),
            busy ? "Memeriksa…" : "Perbarui",
            false,
            0,
            () -> {
              // Refresh pauses the tour, empties the map cache so the server map is requested
              // again, and redraws the current slot with the device map until the answer arrives.
              pauseForInteraction();
              clearMapCache();
              if (currentMapTarget != null) renderMap(currentMapTarget);
              fetch();
            });
    refreshButton.setTextSize(14);
    refreshButton.setPadding(dp(10), dp(8), dp(10), dp(8));
    refreshButton.setContentDescription("Perbarui data server");
    // Disabled while signed out or while a fetch runs; updateState keeps this in step later.
    refreshButton.setEnabled(accountReady && !busy);
    LinearLayout.LayoutParams refreshParams = new LinearLayout.LayoutParams(-2, -2);
    refreshParams.leftMargin = dp(8);
    titleRow.addView(refreshButton, refreshParams);
    header.addView(titleRow);

    // QA builds pointed at a non-production origin show a test-server notice under the title.
    if (NativeQaBuild.current()
        && !NativeAccountStorage.PRODUCTION_ORIGIN.equals(screenHost.office().savedOrigin()))
      header.addView(
          text("SIMULASI · server uji terpisah", 14, true, -22865), gap(4));

    String primaryLabel = workReady ? "Mulai bekerja" : "Lengkapi profil kerja";
    Runnable primaryAction =
        () -> {
          pause();
          startWork.run();
        };
    // The host may show the primary action in its own place; only when it returns false is an
    // inline button added.
    if (!screenHost.primaryAction(primaryLabel, primaryAction))
      ui.button(primaryLabel, true, primaryAction);

    stateText = text("", 14, false, -3088661);
    header.addView(stateText, gap(4));
    // A polite live region makes accessibility services announce state changes without
    // interrupting current speech.
    stateText.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

    if (accountReady && workReady) NativeLocalPlanSummary.render(ui);

    JSONArray loadedSites = sites();
    if (loadedSites.length() > 0) {
      // Clamps focus to the current list, for example focus 4 with 3 sites becomes 2.
      focused = Math.max(0, Math.min(focused, loadedSites.length() - 1));
      sitePicker =
          NativeArt.button(
              screenHost.activity(), "", false, R.drawable.dash_map_pin, this::chooseSite);
      View sitePickerField =
          NativeFieldHelp.inside(
              screenHost.activity(),
              sitePicker,
              "Lokasi ringkasan",
              NativeFieldHelp.Need.OPTIONAL);
      surface.addView(sitePickerField, gap(8));
      stage = new FrameLayout(screenHost.activity());
      surface.addView(stage, gap(8));
      show(focused, false);
    } else if (!accountReady) {
      ui.card("Masuk untuk melihat lokasi", "Ringkasan perusahaan tersedia setelah Anda masuk.", null);
    } else if (snapshot != null && snapshotBinding.equals(binding)) {
      ui.card("Belum ada lokasi ditampilkan", "Server belum menyediakan lokasi untuk ringkasan ini.", null);
    } else {
      ui.card(
          "Ringkasan belum tersedia",
          "Hubungkan internet lalu tekan Perbarui. Untuk melanjutkan pekerjaan yang tersimpan di perangkat, tekan Mulai bekerja.",
          null);
    }
    updateState();
    // Captured so the listener and the posted task act only while this render's surface is still
    // the current one.
    LinearLayout attachedSurface = surface;
    surface.addOnAttachStateChangeListener(
        new View.OnAttachStateChangeListener() {
          @Override
          public void onViewAttachedToWindow(View v) {
            if (NativeSiteTourScreen.this.surface == attachedSurface) {
              // The ScrollView ancestor is only reachable once attached, so the observer is
              // installed here as well as in the posted task; a second call returns early.
              installScrollObserver();
              updateMotion();
            }
          }

          @Override
          public void onViewDetachedFromWindow(View v) {
            // After detach, releaseView nulls surface, so a later re-attach of this same view no
            // longer matches and does nothing.
            if (NativeSiteTourScreen.this.surface == attachedSurface) releaseView();
          }
        });
    // Runs after the surface is in place; the automatic fetch runs only when signed in with a
    // non-blank binding, no snapshot and no earlier try for this binding.
    attachedSurface.post(
        () -> {
          if (closed || surface != attachedSurface) return;
          installScrollObserver();
          updateMotion();
          if (accountReady
              && !binding.isBlank()
              && snapshot == null
              && !attemptedBinding.equals(binding)
              && !screenHost.office().accountAuthorityDenied()) fetch();
        });
  }

  /**
   * Returns "" when signed out or the account id is blank; otherwise "account|origin|date", so any
   * of the three changing yields a different binding.
   */
  private String context(NativeFeatureHost screenHost, boolean accountReady) {
    return accountReady && !screenHost.accountId().isBlank()
        ? screenHost.accountId()
            + "|"
            + screenHost.office().savedOrigin()
            + "|"
            + NativeRules.today()
        : "";
  }

  /**
   * Returns an empty array when the snapshot is missing, belongs to another binding or has no
   * "sites" array.
   */
  private JSONArray sites() {
    return snapshot != null && snapshotBinding.equals(binding) && snapshot.optJSONArray("sites") != null
        ? snapshot.optJSONArray("sites")
        : new JSONArray();
  }

  /**
   * Needs a non-null host, so it is only used while a render is live.
   */
  private int dp(float value) {
    return NativeUiTheme.dp(host.activity(), value);
  }

  private LinearLayout.LayoutParams gap(int value) {
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
    p.topMargin = dp(value);
    return p;
  }

  private TextView text(String value, int size, boolean strong, int color) {
    TextView view = new TextView(host.activity());
    view.setText(value);
    // Clamps size to 14..22; for example 12 becomes 14 and 24 becomes 22.
    view.setTextSize(Math.max(14, Math.min(22, size)));
    view.setTextColor(color);
    view.setLineSpacing(dp(3), 1);
    NativeUiTheme.textFace(view, strong);
    return view;
  }

  private void controls(LinearLayout parent) {
    LinearLayout row = new LinearLayout(host.activity());
    // Above a font scale of 1.3 the three buttons stack vertically with top margins instead of
    // sharing one row.
    boolean extraLarge =
        host.activity().getResources().getConfiguration().fontScale > 1.3F;
    row.setOrientation(extraLarge ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
    // Previous and next pass userInitiated true, which pauses the automatic tour before moving.
    previousButton = NativeArt.button(host.activity(), "Sebelumnya", false, 0, () -> move(-1, true));
    pauseButton =
        NativeArt.button(
            host.activity(),
            "Jeda",
            false,
            0,
            () -> {
              // Toggles: when paused it clears the flag and lets updateMotion reschedule the
              // cycle; otherwise it pauses the tour.
              if (userPaused) {
                userPaused = false;
                updateMotion();
              } else pauseForInteraction();
            });
    nextButton = NativeArt.button(host.activity(), "Berikutnya", false, 0, () -> move(+1, true));
    for (Button b : new Button[] {previousButton, pauseButton, nextButton}) {
      b.setTextSize(14);
      b.setPadding(dp(8), dp(8), dp(8), dp(8));
    }
    LinearLayout.LayoutParams left =
        extraLarge ? new LinearLayout.LayoutParams(-1, -2) : new LinearLayout.LayoutParams(0, -2, 1);
    LinearLayout.LayoutParams middle =
        extraLarge ? new LinearLayout.LayoutParams(-1, -2) : new LinearLayout.LayoutParams(0, -2, 1);
    LinearLayout.LayoutParams right =
        extraLarge ? new LinearLayout.LayoutParams(-1, -2) : new LinearLayout.LayoutParams(0, -2, 1);
    if (extraLarge) {
      middle.topMargin = dp(8);
      right.topMargin = dp(8);
    } else {
      middle.leftMargin = dp(8);
      right.leftMargin = dp(8);
    }
    row.addView(previousButton, left);
    row.addView(pauseButton, middle);
    row.addView(nextButton, right);
    parent.addView(row, gap(8));
  }

  /**
   * Pauses first, then lists the site labels with the focused one preselected; picking the already
   * focused site only closes the dialog.
   */
  private void chooseSite() {
    pauseForInteraction();
    JSONArray loadedSites = sites();
    if (loadedSites.length() == 0) return;
    String[] names = new String[loadedSites.length()];
    for (int i = 0; i < loadedSites.length(); i++)
      names[i] = loadedSites.optJSONObject(i).optString("label");
    new AlertDialog.Builder(host.activity())
        .setTitle("Pilih lokasi yang ditampilkan")
        .setSingleChoiceItems(
            names,
            focused,
            (dialog, index) -> {
              dialog.dismiss();
              if (index != focused) {
                show(index, false);
              }
            })
        .setNegativeButton("Kembali", null)
        .show();
  }

  /**
   * Shows the site at index wrapped into range; a stale context drops the snapshot and returns
   * without redrawing.
   */
  private void show(int index, boolean animate) {
    if (!currentContext()) {
      clearMapCache();
      snapshot = null;
      snapshotBinding = "";
      return;
    }
    JSONArray loadedSites = sites();
    if (closed || stage == null || loadedSites.length() == 0) return;
    // Wraps both ways: with 4 sites, -1 becomes 3 and 4 becomes 0.
    int target = Math.floorMod(index, loadedSites.length());
    // Captured by bind and the end actions; a later show, pause or release bumps viewGeneration so
    // their pending work does nothing.
    long generation = ++viewGeneration;
    // Stops the cycle and any running fade; updateMotion reschedules the cycle once the new site
    // is bound.
    main.removeCallbacks(cycle);
    stage.animate().cancel();
    transitioning = false;
    Runnable bind =
        () -> {
          if (closed || generation != viewGeneration || stage == null) return;
          // Invalidates the previous MapTarget, so its posted ensureMap or a late map answer
          // cannot touch the old frame.
          mapViewGeneration++;
          if (map != null) {
            map.close();
            map = null;
          }
          currentMapTarget = null;
          stage.removeAllViews();
          focused = target;
          JSONObject site = loadedSites.optJSONObject(target);
          focusedSiteKey = site.optString("site");
          // sitePanel creates a fresh MapTarget stamped with the generation just bumped, and
          // replaces the control button fields.
          stage.addView(sitePanel(site), new FrameLayout.LayoutParams(-1, -2));
          // For target index 1 of 5 sites the picker reads "label · 2 dari 5".
          sitePicker.setText(site.optString("label") + " · " + (target + 1) + " dari " + loadedSites.length());
          sitePicker.setContentDescription(
              "Pilih lokasi ringkasan. " + site.optString("label") + ". Lokasi " + (target + 1) + " dari " + loadedSites.length());
          // With a single site, previous and next are disabled.
          previousButton.setEnabled(loadedSites.length() > 1);
          nextButton.setEnabled(loadedSites.length() > 1);
          stage.setTranslationX(0);
          stage.setAlpha(1);
          // Fades the new panel in from 14dp to the right; the end action clears transitioning and
          // reschedules only if no newer show started.
          if (animate && motionAllowed()) {
            transitioning = true;
            stage.setAlpha(0);
            stage.setTranslationX(dp(14));
            stage
                .animate()
                .alpha(1)
                .translationX(0)
                .setDuration(240)
                .withEndAction(
                    () -> {
                      if (generation == viewGeneration) {
                        transitioning = false;
                        updateMotion();
                      }
                    })
                .start();
          } else updateMotion();
        };
    // Two phases: the old panel fades out to the left and bind runs as the end action; on the
    // first show (empty stage) or without motion, bind runs at once.
    if (animate && motionAllowed() && stage.getChildCount() > 0) {
      transitioning = true;
      stage.animate().alpha(0).translationX(-dp(14)).setDuration(180).withEndAction(bind).start();
    } else bind.run();
  }

  /**
   * Builds one site's panel: map, controls, project choice, report date and the summary cards,
   * inside a TourPanel so touches pause the tour.
   */
  private View sitePanel(JSONObject site) {
    LinearLayout content =
        new TourPanel();
    content.setOrientation(LinearLayout.VERTICAL);
    NativeFeatureUi ui = new NativeFeatureUi(host, content);
    FrameLayout mapFrame = new FrameLayout(host.activity());
    NativeUiTheme.styleChrome(mapFrame, 18);
    content.addView(mapFrame, new LinearLayout.LayoutParams(-1, -2));
    MapTarget target =
        new MapTarget(
            site.optString("site"),
            site.optString("label"),
            mapFrame,
            mapViewGeneration,
            binding);
    // Must be set before renderMap, which only draws for the target that is currentMapTarget.
    currentMapTarget = target;
    renderMap(target);
    // Posted because ensureMap needs the frame attached to a window.
    mapFrame.post(() -> ensureMap(target));
    controls(content);
    JSONArray projects = site.optJSONArray("projects");
    if (projects == null || projects.length() == 0) {
      ui.card("Belum ada laporan proyek", "Belum ada laporan yang dapat diringkas di lokasi ini.", null);
      return content;
    }
    String site2 = site.optString("site");
    // -1 means no stored choice for this site.
    int selected = projectSelection.getOrDefault(site2, -1);
    // Without a stored choice, start at the first project that has a report.
    if (selected < 0)
      for (int i = 0; i < projects.length(); i++) {
        if (!projects.optJSONObject(i).isNull("asOfDate")) {
          selected = i;
          break;
        }
      }
    // With no reported project, selected stays -1 and becomes 0; a stored index beyond a shorter
    // list is clamped to the last project.
    int shown = Math.max(0, Math.min(selected, projects.length() - 1));
    if (projects.length() > 1) {
      List<String> names = new ArrayList<>();
      for (int i = 0; i < projects.length(); i++)
        names.add(projects.optJSONObject(i).optString("title"));
      // The project choice only appears when the site has more than one project.
      ui.choiceIndex(
          "Proyek yang diringkas",
          names,
          shown,
          index -> {
            // Stores the choice for this site and rebinds the same site without animation, which
            // rebuilds the panel and its map.
            if (index != shown) {
              pauseForInteraction();
              projectSelection.put(site2, index);
              show(focused, false);
            }
          });
    }
    JSONObject project = projects.optJSONObject(shown);
    TextView projectTitle =
        text(project.optString("title"), 16, true, -525313);
    content.addView(projectTitle, gap(12));
    content.addView(
        text(
            project.isNull("asOfDate")
                ? "Belum ada laporan diterima."
                : "Sumber sampai " + project.optString("asOfDate"),
            14,
            false,
            -3088661),
        gap(4));
    JSONArray cards = project.optJSONArray("cards");
    List<JSONObject> cardItems = new ArrayList<>();
    if (cards != null)
      for (int i = 0; i < cards.length(); i++) {
        JSONObject card = cards.optJSONObject(i);
        if (card != null && CARD_IDS.contains(card.optString("id"))) cardItems.add(card);
      }
    // Two columns when the screen is at least 360dp wide and the font scale is at most 1.15;
    // otherwise one card per row.
    boolean wideCards =
        host.activity().getResources().getConfiguration().screenWidthDp >= 360
            && host.activity().getResources().getConfiguration().fontScale <= 1.15F;
    if (wideCards) {
      // Cards are paired per row; with 3 cards the rows hold cards 0 and 1, then card 2, which
      // fills its row alone through its weight.
      for (int i = 0; i < cardItems.size(); i += 2) {
        LinearLayout row = new LinearLayout(host.activity());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setGravity(Gravity.TOP);
        row.setBaselineAligned(false);
        for (int j = i; j < Math.min(i + 2, cardItems.size()); j++) {
          LinearLayout cell = new LinearLayout(host.activity());
          cell.setOrientation(LinearLayout.VERTICAL);
          LinearLayout.LayoutParams cellParams =
              new LinearLayout.LayoutParams(0, -2, 1);
          // Only the second cell in a row gets a left gap.
          if (j > i) cellParams.leftMargin = dp(8);
          row.addView(cell, cellParams);
          renderCard(new NativeFeatureUi(host, cell), cardItems.get(j));
        }
        content.addView(row, new LinearLayout.LayoutParams(-1, -2));
      }
    } else {
      for (JSONObject card : cardItems) renderCard(ui, card);
    }
    return content;
  }

  /**
   * Turns one card into a titled text block; only "ready" lists item values, other states show
   * fixed notes, and a missing or unknown state falls to the default.
   */
  private void renderCard(NativeFeatureUi ui, JSONObject card) {
    String text;
    switch (card.optString("state")) {
      case "ready":
        JSONArray items = card.optJSONArray("items");
        StringBuilder summary = new StringBuilder();
        // Indonesian number format with up to six fraction digits, for example 1234.5 prints as
        // 1.234,5.
        NumberFormat format = NumberFormat.getNumberInstance(Locale.forLanguageTag("id-ID"));
        format.setMaximumFractionDigits(6);
        if (items != null)
          for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) continue;
            if (summary.length() > 0) summary.append('\n');
            summary.append(item.optString("label")).append(": ");
            // A null value prints as not available instead of 0; a blank unit adds no trailing
            // space.
            if (item.isNull("value")) summary.append("Belum tersedia");
            else
              summary
                  .append(format.format(item.optDouble("value")))
                  .append(
                      item.optString("unit").isBlank() ? "" : " " + item.optString("unit"));
          }
        text = summary.length() == 0 ? "Belum ada rincian dari laporan yang diterima." : summary.toString();
        break;
      case "incomplete":
        text = "Sumber belum lengkap. Nilai yang belum pasti ditahan.";
        break;
      case "conflict":
        text = "Sumber berbeda perlu diperiksa. Angka belum ditampilkan.";
        break;
      case "unknown":
        text = "Data belum cukup untuk menentukan nilai.";
        break;
      case "unsupported":
        text = "Ringkasan bagian ini belum tersedia pada server.";
        break;
      default:
        text = "Belum ada sumber laporan yang diterima.";
    }
    // The issue count and hasMore notes are appended whatever the state.
    if (card.optInt("issueCount") > 0) text += "\n" + card.optInt("issueCount") + " hal perlu diperiksa.";
    if (card.optBoolean("hasMore")) text += "\nRincian sumber belum terbaca seluruhnya.";
    ui.card(card.optString("title"), text, null);
  }

  /**
   * Maps a fetch failure to user text by walking its cause chain; the 32-step limit keeps a
   * looping cause chain from running forever.
   */
  private static String refreshFailure(Exception failure) {
    boolean contract = false;
    boolean timeout = false;
    boolean network = false;
    Throwable cursor = failure;
    // Walk a bounded cause chain; a TLS failure wins over any other cause.
    for (int depth = 0; cursor != null && depth < 32; depth++, cursor = cursor.getCause()) {
      if (cursor instanceof SSLException
          || cursor instanceof CertificateException
          || cursor instanceof CertPathValidatorException) {
        return "Sambungan aman ke server belum berhasil. Periksa alamat server serta tanggal dan waktu perangkat, lalu pilih Perbarui. Data pekerjaan tetap tersimpan.";
      }
      // Flags gather across the whole chain and are checked afterwards in fixed priority: parse
      // error, then timeout, then other I/O.
      contract |= cursor instanceof JSONException;
      timeout |= cursor instanceof SocketTimeoutException;
      network |= cursor instanceof IOException;
    }
    if (contract) {
      return "Ringkasan dari server belum dapat dibaca. Pilih Perbarui untuk mencoba lagi. Pekerjaan yang tersimpan di perangkat tetap dapat dibuka.";
    }
    // SocketTimeoutException is also an IOException, so timeout is checked before the general
    // network case.
    if (timeout) {
      return "Server terlalu lama menjawab. Pilih Perbarui untuk mencoba lagi. Data pekerjaan tetap tersimpan.";
    }
    if (network) {
      return "Sambungan server belum tersedia. Periksa internet lalu pilih Perbarui. Data pekerjaan tetap tersimpan.";
    }
    // Without a recognised cause the exception's own message is shown, or a generic retry text
    // when it has none.
    String detail = failure.getMessage();
    return detail == null
        ? "Ringkasan server belum dapat diperiksa. Pilih Perbarui untuk mencoba lagi."
        : detail;
  }

  /**
   * Starts one summary read; it returns silently when closed, already busy, signed out, without
   * host, or under a blank binding.
   */
  private void fetch() {
    if (closed || busy || !signedIn || host == null || binding.isBlank()) return;
    String account = host.accountId();
    String today = NativeRules.today();
    String requestBinding = context(host, signedIn);
    // If the day or account changed since render, the snapshot is dropped and the host re-renders
    // instead of fetching under a stale binding.
    if (!requestBinding.equals(binding)) {
      clearMapCache();
      snapshot = null;
      snapshotBinding = "";
      if (surface != null && surface.isAttachedToWindow()) host.refresh();
      return;
    }
    NativeOffice requestOffice = host.office();
    // Captured so only the latest fetch's answer is applied.
    long generation = ++requestGeneration;
    // Marks this binding as tried, which keeps the post-render auto fetch from repeating.
    attemptedBinding = binding;
    busy = true;
    error = "";
    updateState();
    // With busy set, updateMotion stops the automatic cycle until the answer arrives.
    updateMotion();
    reads.execute(
        () -> {
          JSONObject loaded = null;
          String message = "";
          boolean projectedAccountDenied = false;
          try {
            loaded = requestOffice.companySiteTour(account, today);
          } catch (Exception exception) {
            // Denial is recognised either from the thrown type or from the office's own denial
            // flag.
            boolean delegatedAccountDenied =
                exception instanceof NativeOffice.AccountDenied;
            projectedAccountDenied =
                delegatedAccountDenied
                    || requestOffice.accountAuthorityDenied();
            message =
                projectedAccountDenied
                    ? delegatedAccountDenied && exception.getMessage() != null
                        ? exception.getMessage()
                        : "Sesi akun tidak berlaku. Masuk kembali untuk melihat ringkasan."
                    : refreshFailure(exception);
          }
          // Final copies so the main-thread lambda can capture the results.
          boolean accountDenied = projectedAccountDenied;
          String requestMessage = message;
          JSONObject nextSnapshot = loaded;
          main.post(
              () -> {
                // busy is reset only by the answer of the latest request; older answers are
                // dropped entirely.
                if (closed || generation != requestGeneration) return;
                busy = false;
                // If the binding moved on while reading, the answer is discarded and the current
                // snapshot is left untouched.
                if (host == null || !signedIn || !requestBinding.equals(binding)) return;
                String currentBinding = context(host, signedIn);
                if (!requestBinding.equals(currentBinding)) return;
                // Denial drops the snapshot and map cache and shows the denial text.
                if (accountDenied || requestOffice.accountAuthorityDenied()) {
                  clearMapCache();
                  snapshot = null;
                  snapshotBinding = "";
                  error = requestMessage.isBlank() ? "Sesi akun tidak berlaku. Masuk kembali untuk melihat ringkasan." : requestMessage;
                } else if (nextSnapshot == null
                    || !nextSnapshot.optString("accountId").equals(account)
                    || !nextSnapshot.optString("date").equals(today)
                    || nextSnapshot.optJSONArray("sites") == null) {
                  error = requestMessage.isBlank() ? "Ringkasan site belum tersedia pada server ini." : requestMessage;
                } else {
                  // Stores a copy and picks focus before the host re-renders with the new
                  // snapshot.
                  snapshot = NativeJson.copy(nextSnapshot);
                  snapshotBinding = requestBinding;
                  chooseSnapshotFocus(snapshot.optJSONArray("sites"));
                  error = "";
                }
                if (surface != null && surface.isAttachedToWindow()) host.refresh();
              });
        });
  }

  /**
   * A map target is current only if it is still the stage's slot, from the latest view generation
   * and binding, for the focused site, with a live surface and valid context.
   */
  private boolean currentMap(MapTarget target) {
    return !closed
        && target != null
        && currentMapTarget == target
        && target.viewToken == mapViewGeneration
        && target.binding.equals(binding)
        && target.site.equals(focusedSiteKey)
        && surface != null
        && currentContext();
  }

  /**
   * Redraws a target's frame, preferring the cached server preview and falling back to the device
   * map when there is none or createRemote throws.
   */
  private void renderMap(MapTarget target) {
    if (!currentMap(target)) return;
    if (map != null) {
      map.close();
      map = null;
    }
    target.frame.removeAllViews();
    LinearLayout shell = new LinearLayout(host.activity());
    shell.setOrientation(LinearLayout.VERTICAL);
    shell.setPadding(dp(12), dp(12), dp(12), dp(12));
    JSONObject preview = mapPreviews.get(target.site);
    boolean remote = false;
    if (preview != null) {
      try {
        map = NativeSiteTourMap.createRemote(host.activity(), preview);
        remote = true;
      } catch (Exception localValueFailure) {
        // A preview that cannot be shown is dropped from the cache and replaced by a message, so
        // the next redraw goes straight to the device map.
        mapPreviews.remove(target.site);
        mapMessages.put(
            target.site,
            "Peta acuan server belum dapat ditampilkan. Periksa kembali melalui Perbarui.");
      }
    }
    if (map == null) {
      map = NativeSiteTourMap.create(host.activity(), host.store(), target.site, target.label);
    }
    shell.addView(map.view(), new LinearLayout.LayoutParams(-1, -2));
    String message = mapMessages.getOrDefault(target.site, "");
    // A site already tried that has no preview and no message gets a hint that Perbarui reloads
    // the map.
    if (!remote && message.isBlank() && mapAttempted.contains(target.site)) {
      message = "Peta acuan dapat dimuat kembali lewat Perbarui.";
    }
    if (!message.isBlank())
      shell.addView(
          text(message, 14, false, -3088661), gap(4));
    target.frame.addView(shell, new FrameLayout.LayoutParams(-1, -2));
    updateMotion();
  }

  /**
   * Starts or reuses the server map request for a target; one request runs at a time and at most
   * one target waits.
   */
  private void ensureMap(MapTarget target) {
    if (!currentMap(target) || !target.frame.isAttachedToWindow()) return;
    // Already tried: redraw from cache; if this site's request is still in flight, park the target
    // so it is handled again when the answer lands.
    if (mapAttempted.contains(target.site)) {
      renderMap(target);
      if (mapFlight != 0L && mapFlightSite.equals(target.site)) {
        pendingMapTarget = target;
        return;
      }
    } else {
      // Only one map request runs at a time; later targets wait until it finishes.
      if (mapFlight != 0L) {
        pendingMapTarget = target;
        return;
      }
      // Marked before the read starts, so repeated posts for the same site do not send a second
      // request.
      mapAttempted.add(target.site);
      mapMessages.put(target.site, "Memuat peta acuan server…");
      renderMap(target);
      String account = host.accountId();
      String requestBinding = binding;
      NativeOffice requestOffice = host.office();
      // Captured so an answer arriving after clearMapCache is not stored.
      long generation = mapGeneration;
      long serial = ++mapRequestSerial;
      mapFlight = serial;
      mapFlightSite = target.site;
      reads.execute(
          () -> {
            JSONObject preview = null;
            String message = "";
            boolean projectedAccountDenied = false;
            try {
              preview = requestOffice.companySiteMap(account, target.site);
            } catch (Exception exception) {
              boolean delegatedAccountDenied =
                  exception instanceof NativeOffice.AccountDenied;
              projectedAccountDenied =
                  delegatedAccountDenied
                      || requestOffice.accountAuthorityDenied();
              // I/O failures get a connection note; other failures show their own message or a
              // generic note.
              message =
                  exception instanceof IOException
                      ? "Peta acuan server belum tersambung. GeoPDF di perangkat tetap dapat ditampilkan."
                      : exception.getMessage() == null
                          ? "Peta acuan server belum tersedia. GeoPDF di perangkat tetap dapat dibuka."
                          : exception.getMessage();
            }
            boolean accountDenied = projectedAccountDenied;
            String requestMessage = message;
            JSONObject loaded = preview;
            main.post(
                () -> {
                  // Frees the single request slot only when this answer is the one in flight.
                  if (mapFlight == serial) {
                    mapFlight = 0L;
                    mapFlightSite = "";
                  }
                  if (closed) return;
                  // The answer counts only if the host, sign-in, office instance, binding and
                  // account are all unchanged since the request.
                  boolean sameRequest =
                      host != null
                          && signedIn
                          && host.office() == requestOffice
                          && requestBinding.equals(binding)
                          && requestBinding.equals(context(host, signedIn))
                          && account.equals(host.accountId());
                  // Denial seen through the map request also drops the summary and bumps
                  // requestGeneration so a pending summary answer is ignored.
                  if (sameRequest && (accountDenied || requestOffice.accountAuthorityDenied())) {
                    clearMapCache();
                    requestGeneration++;
                    busy = false;
                    snapshot = null;
                    snapshotBinding = "";
                    error =
                        "Sesi akun tidak berlaku. Masuk kembali untuk melihat ringkasan dan peta server.";
                    if (surface != null && surface.isAttachedToWindow()) host.refresh();
                    return;
                  }
                  if (sameRequest && generation == mapGeneration && currentContext()) {
                    // The preview must echo the requested account and site; otherwise its message
                    // is kept for the site.
                    if (loaded == null
                        || !loaded.optString("accountId").equals(account)
                        || !loaded.optString("site").equals(target.site)) {
                      mapMessages.put(
                          target.site,
                          requestMessage.isBlank()
                              ? "Peta acuan server belum tersedia pada site ini."
                              : requestMessage);
                    } else {
                      mapPreviews.put(target.site, NativeJson.copy(loaded));
                      mapMessages.remove(target.site);
                      // Access order makes the first key the least recently read or stored;
                      // storing a ninth preview evicts that one and clears its attempted mark so
                      // it can be requested again.
                      while (mapPreviews.size() > 8) {
                        String oldest = mapPreviews.keySet().iterator().next();
                        mapPreviews.remove(oldest);
                        mapAttempted.remove(oldest);
                        mapMessages.remove(oldest);
                      }
                    }
                    if (currentMap(target) && target.frame.isAttachedToWindow())
                      renderMap(target);
                  }
                  // The waiting target is taken after every answer, applied or not, so a queued
                  // site still gets its turn.
                  MapTarget next = pendingMapTarget;
                  pendingMapTarget = null;
                  if (next != null && currentMap(next)) ensureMap(next);
                });
          });
    }
  }

  /**
   * Bumps mapGeneration so an in-flight answer is not stored; mapFlight is left alone, so a new
   * request still waits for the running one.
   */
  private void clearMapCache() {
    mapGeneration++;
    mapPreviews.clear();
    mapAttempted.clear();
    mapMessages.clear();
    pendingMapTarget = null;
    if (map != null) {
      map.close();
      map = null;
    }
    // The frame is emptied; the caller must call renderMap to draw it again.
    if (currentMapTarget != null) currentMapTarget.frame.removeAllViews();
  }

  /**
   * Picks which site to show after a successful load; after the first load it follows
   * focusedSiteKey, else clamps the old index.
   */
  private void chooseSnapshotFocus(JSONArray loadedSites) {
    if (loadedSites == null || loadedSites.length() == 0) return;
    if (initialFocusChosen) {
      for (int index = 0; index < loadedSites.length(); index++) {
        if (loadedSites.optJSONObject(index).optString("site").equals(focusedSiteKey)) {
          focused = index;
          return;
        }
      }
      focused = Math.max(0, Math.min(focused, loadedSites.length() - 1));
      return;
    }
    // First load: prefer the host's site with a report, then any site with a report, then the host's site.
    String activityKey = host.site();
    // For sites A (host's site, no report), B and C (both reported), withReport is 1, activity
    // stays -1 and fallback is 0, so focus goes to B.
    int withReport = -1;
    int activity = -1;
    int fallback = -1;
    for (int index = 0; index < loadedSites.length(); index++) {
      JSONObject candidate = loadedSites.optJSONObject(index);
      if (candidate.optString("site").equals(activityKey)) fallback = index;
      JSONArray candidates = candidate.optJSONArray("projects");
      if (candidates == null) continue;
      for (int position = 0; position < candidates.length(); position++) {
        JSONObject project = candidates.optJSONObject(position);
        // A project with a null or blank asOfDate does not count as a report.
        if (project == null || project.isNull("asOfDate") || project.optString("asOfDate").isBlank())
          continue;
        if (withReport < 0) withReport = index;
        if (candidate.optString("site").equals(activityKey)) activity = index;
        // One reported project is enough to classify a site.
        break;
      }
    }
    focused = activity >= 0 ? activity : withReport >= 0 ? withReport : fallback >= 0 ? fallback : 0;
    focusedSiteKey = loadedSites.optJSONObject(focused).optString("site");
    initialFocusChosen = true;
  }

  /**
   * Formats the snapshot's generatedAt instant in the Asia/Makassar zone with a WITA suffix; an
   * unparsable value gives a fallback text.
   */
  private String checkedTime() {
    if (snapshot == null) return "";
    try {
      ZonedDateTime checked =
          Instant.parse(snapshot.optString("generatedAt"))
              .atZone(ZoneId.of("Asia/Makassar"));
      return checked.format(
                  DateTimeFormatter.ofPattern("d MMM yyyy HH:mm", Locale.forLanguageTag("id-ID")))
              + " WITA";
    } catch (Exception ignored) {
      return "Waktu sumber belum tersedia";
    }
  }

  /**
   * Writes the state line and the refresh button from busy, snapshot and error; it does nothing
   * when the view has been released.
   */
  private void updateState() {
    if (stateText != null) {
      String message = busy ? "Memperbarui ringkasan…" : snapshot != null && snapshotBinding.equals(binding) ? "Diperiksa · " + checkedTime() : "Ringkasan belum tersedia.";
      // When an older snapshot is still present beside an error, a note says the last check is
      // being shown.
      if (!error.isBlank())
        message += "\n" + error + (snapshot != null ? "\nMenampilkan pemeriksaan terakhir; belum diperbarui." : "");
      stateText.setText(message);
      stateText.setTextColor(error.isBlank() ? -3088661 : -22865);
      if (refreshButton != null) {
        refreshButton.setText(busy ? "Memeriksa…" : "Perbarui");
        refreshButton.setEnabled(signedIn && !busy);
      }
    }
  }

  /**
   * Motion is off when system animations are disabled or touch exploration is on, so screen-reader
   * users get no automatic advance or slide.
   */
  private boolean motionAllowed() {
    if (host == null || !ValueAnimator.areAnimatorsEnabled()) return false;
    AccessibilityManager accessibility =
        host.activity().getSystemService(AccessibilityManager.class);
    return accessibility == null || !accessibility.isTouchExplorationEnabled();
  }

  /**
   * True only while signed in under a non-blank binding that still matches a fresh context and the
   * account is not denied.
   */
  private boolean currentContext() {
    return host != null
        && signedIn
        && !binding.isBlank()
        && binding.equals(context(host, signedIn))
        && !host.office().accountAuthorityDenied();
  }

  /**
   * Runs every 30 seconds while visible to catch a day change, account switch or denial; a dropped
   * snapshot makes the host re-render, otherwise checks continue.
   */
  private void watchContext() {
    if (closed || !foreground || surface == null || !surface.isAttachedToWindow()) return;
    if (!currentContext()) {
      boolean hadSnapshot = snapshot != null;
      clearMapCache();
      snapshot = null;
      snapshotBinding = "";
      pauseForInteraction();
      if (hadSnapshot) {
        host.refresh();
        return;
      }
    }
    // Reschedules itself; updateMotion removes it before posting again, so only one check is
    // pending.
    main.postDelayed(contextWatch, 30_000L);
  }

  /**
   * Moves focus by delta sites; a stale context drops the snapshot and asks the host to re-render
   * instead of moving.
   */
  private void move(int delta, boolean userInitiated) {
    if (userInitiated) pauseForInteraction();
    if (!currentContext()) {
      clearMapCache();
      snapshot = null;
      snapshotBinding = "";
      if (surface != null && surface.isAttachedToWindow()) host.refresh();
      return;
    }
    // A user move is refused only during a transition or with fewer than two sites; an automatic
    // move also needs foreground, no pause, allowed motion and an attached surface.
    if (closed || transitioning || sites().length() < 2 || (!userInitiated
        && (!foreground || userPaused || !motionAllowed()
            || surface == null || !surface.isAttachedToWindow()))) return;
    show(focused + delta, true);
  }

  /**
   * Removes then reposts both callbacks, so at most one cycle and one context check are pending.
   */
  private void updateMotion() {
    main.removeCallbacks(cycle);
    main.removeCallbacks(contextWatch);
    boolean visible = !closed && foreground && surface != null && surface.isAttachedToWindow();
    if (visible) main.postDelayed(contextWatch, 30_000L);
    boolean active =
        visible
            && currentContext()
            && !userPaused
            && !busy
            && motionAllowed();
    // The map's own motion follows the same rule as the automatic tour.
    if (map != null) map.setMotionEnabled(active);
    if (pauseButton != null) {
      pauseButton.setText(userPaused ? "Putar" : "Jeda");
      // The pause button is disabled when motion is not allowed or there are no sites.
      pauseButton.setEnabled(motionAllowed() && sites().length() > 0);
    }
    // No cycle is scheduled during a transition; the fade-in end action calls this again.
    if (active && !transitioning && sites().length() > 1) main.postDelayed(cycle, CYCLE_MS);
  }

  /**
   * Pauses until the user resumes; a half-done transition is cancelled and its queued bind is
   * voided by bumping viewGeneration, leaving the stage fully visible.
   */
  private void pauseForInteraction() {
    userPaused = true;
    main.removeCallbacks(cycle);
    if (transitioning && stage != null) {
      viewGeneration++;
      stage.animate().cancel();
      stage.setAlpha(1);
      stage.setTranslationX(0);
      transitioning = false;
    }
    if (map != null) map.setMotionEnabled(false);
    if (pauseButton != null) pauseButton.setText("Putar");
  }

  /**
   * Finds the nearest ScrollView ancestor and listens for scroll changes; it installs once per
   * view lifetime because scrollListener is only cleared by releaseView.
   */
  private void installScrollObserver() {
    if (surface == null || scrollListener != null) return;
    ViewParent parent = surface.getParent();
    while (parent != null && !(parent instanceof ScrollView)) parent = parent.getParent();
    if (!(parent instanceof ScrollView)) return;
    scroll = (ScrollView) parent;
    // Baseline, so a scroll callback without a position change does not pause the tour.
    previousScrollY = scroll.getScrollY();
    scrollObserver = scroll.getViewTreeObserver();
    // A user scroll pauses the automatic tour.
    scrollListener =
        () -> {
          if (scroll == null) return;
          int y = scroll.getScrollY();
          if (y != previousScrollY) {
            previousScrollY = y;
            // Scroll changes during a transition do not pause the tour.
            if (!transitioning) pauseForInteraction();
          }
        };
    scrollObserver.addOnScrollChangedListener(scrollListener);
  }

  /**
   * Last seen scroll offset, compared in the scroll listener.
   */
  private int previousScrollY;

  /**
   * Tears down the current views but keeps the snapshot, focus and map cache; bumped generations
   * make pending binds and map targets from this view inert.
   */
  private void releaseView() {
    viewGeneration++;
    mapViewGeneration++;
    main.removeCallbacks(cycle);
    main.removeCallbacks(contextWatch);
    if (stage != null) {
      stage.animate().cancel();
      stage.setAlpha(1);
      stage.setTranslationX(0);
    }
    transitioning = false;
    if (map != null) {
      map.close();
      map = null;
    }
    currentMapTarget = null;
    pendingMapTarget = null;

    // The listener is removed only from an observer that is still alive.
    if (scrollObserver != null
        && scrollObserver.isAlive()
        && scrollListener != null) {
      scrollObserver.removeOnScrollChangedListener(scrollListener);
    }
    scroll = null;
    scrollObserver = null;
    scrollListener = null;
    stage = null;
    surface = null;
    sitePicker = null;
    pauseButton = null;
    stateText = null;
    refreshButton = null;
    previousButton = null;
    nextButton = null;
  }

  /**
   * Stops timers and animations for the background without setting userPaused, so resume can
   * restart automatic advance.
   */
  void pause() {
    foreground = false;
    main.removeCallbacks(cycle);
    main.removeCallbacks(contextWatch);
    if (stage != null) {
      stage.animate().cancel();
      stage.setAlpha(1);
      stage.setTranslationX(0);
      viewGeneration++;
      transitioning = false;
    }
    if (map != null) map.setMotionEnabled(false);
  }

  /**
   * If the context changed while in the background and a snapshot exists, the host re-renders;
   * otherwise motion is rescheduled.
   */
  void resume() {
    foreground = true;
    if (snapshot != null && !currentContext()) {
      clearMapCache();
      snapshot = null;
      snapshotBinding = "";
      if (surface != null && surface.isAttachedToWindow()) {
        host.refresh();
        return;
      }
    }
    updateMotion();
  }

  /**
   * Runs once; the order ends pending fetch answers, drops the map, releases views and clears
   * state before stopping the executor and all main-thread messages.
   */
  @Override
  public void close() {
    if (closed) return;
    closed = true;
    requestGeneration++;
    clearMapCache();
    releaseView();
    snapshot = null;
    snapshotBinding = "";
    binding = "";
    host = null;
    // shutdownNow also interrupts a read in progress, and removeCallbacksAndMessages drops any
    // answer already posted.
    reads.shutdownNow();
    main.removeCallbacksAndMessages(null);
  }

  /**
   * Inner class so touches on a site panel can pause the tour; it reads host at construction, so
   * it is only built during a render.
   */
  private final class TourPanel extends LinearLayout {
    TourPanel() {
      super(host.activity());
    }

    // Any touch outside the pause button pauses the automatic tour.
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
      // Only the first touch of a gesture is checked; a touch on the pause button is left to the
      // button so its toggle is not preceded by a pause.
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
        Rect controlBounds = new Rect();
        if (pauseButton == null
            || !pauseButton.getGlobalVisibleRect(controlBounds)
            || !controlBounds.contains((int) event.getRawX(), (int) event.getRawY())) {
          pauseForInteraction();
        }
      }
      // The event is still dispatched normally, so the touched child receives it after the pause.
      return super.dispatchTouchEvent(event);
    }
  }

  /**
   * Fixed description of one map slot; currentMap compares viewToken and binding with the live
   * counters to tell whether the slot is still shown.
   */
  private static final class MapTarget {
    final String site;
    final String label;
    final FrameLayout frame;
    final long viewToken;
    final String binding;

    MapTarget(
        String site,
        String label,
        FrameLayout frame,
        long viewToken,
        String binding) {
      this.site = site;
      this.label = label;
      this.frame = frame;
      this.viewToken = viewToken;
      this.binding = binding;
    }
  }
}
