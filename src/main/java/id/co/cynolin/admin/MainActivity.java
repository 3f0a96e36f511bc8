package id.co.cynolin.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every screen is created once, together with the activity, so screen state lasts only as long as
 * this activity instance.
 */
public final class MainActivity extends Activity {
  // Theme colours as ARGB ints
  static final int BG = -15918038;
  /**
   * The values are negative because the alpha byte is 0xFF; NAVY is 0xFF142B42.
   */
  static final int NAVY = -15455422;
  static final int TEAL = -4661761;
  static final int INK = -525313;
  static final int MUTED = -3088661;
  /**
   * Each code has a distinct value, so a new code must not reuse any of these.
   */
  private static final int IMPORT_PDF = 4101;
  private static final int IMPORT_MAP = 4102;
  private static final int EXPORT_DESKTOP = 4103;
  private final NativeRules.Navigation nav = new NativeRules.Navigation("work:fields");
  private final NativeWorkPicker workPicker = new NativeWorkPicker();
  private final NativeSiteTourScreen siteTour = new NativeSiteTourScreen();
  /**
   * One thread, so file jobs run one at a time in the order they are submitted and never overlap.
   */
  private final ExecutorService files = Executors.newSingleThreadExecutor();
  /**
   * Gets the same executor as the field above, so its jobs queue behind other file work rather
   * than running alongside it.
   */
  private final NativeFieldTasks fieldTasks = new NativeFieldTasks(files);
  private final NativeScrollPosition scrollPosition = new NativeScrollPosition();
  private NativeStore store;
  private NativeOffice officeConnection;
  private NativeStore officeStore;
  /**
   * Volatile because it may be written and read on different threads without a lock.
   */
  private volatile boolean activityResumed;
  private NativeLocationCapture locationCapture;
  /**
   * Empty rather than null until an account is scoped.
   */
  private String scopedAccountId = "";
  private String scopedStorageKey = "";
  private Context accountScope;
  private final NativeAssistantSourceSurface87 assistantSources87 = new NativeAssistantSourceSurface87();
  private NativeAssistantQuickItem90 assistantQuick90;
  private String assistantQuickSavedOperation94 = "";
  private boolean assistantSourceRegistration84;
  private JSONObject assistantDocumentScope110;
  private JSONObject assistantFormScope84;
  private NativeAssistantTaskScreen84 assistantTaskScreen84;
  private NativeAssistantController assistant;
  private final NativeAttendanceScreen attendanceScreen = new NativeAttendanceScreen();
  private final NativePlanningScreen planningScreen = new NativePlanningScreen();
  private final NativeReferenceScreen referenceScreen = new NativeReferenceScreen();
  private final NativeOperationalScreen operationalScreen = new NativeOperationalScreen();
  private final NativeResourceBookScreen resourceBookScreen = new NativeResourceBookScreen();
  private final NativeDailyReportScreen dailyReportScreen = new NativeDailyReportScreen();
  private final NativeDailyBriefScreen dailyBriefScreen = new NativeDailyBriefScreen();
  private final NativeProjectScreen projectScreen = new NativeProjectScreen();
  private String clearedSiteForRestart = "";
  private final NativeSupplyScreen supplyScreen = new NativeSupplyScreen();
  private final NativeFieldScreen fieldScreen = new NativeFieldScreen();
  private final NativeSearchScreen searchScreen = new NativeSearchScreen();
  private final NativeBackupScreen backupScreen = new NativeBackupScreen();
  private final NativeOfficeScreen officeScreen = new NativeOfficeScreen();
  private final NativeSitesScreen sitesScreen = new NativeSitesScreen();
  private final NativeSiteSummaryPanel siteSummaryPanel = new NativeSiteSummaryPanel();
  private NativeAccountScreen accountScreen;
  private NativeUpdates updates;
  private NativePhotoCapture photoCapture;
  private LinearLayout root;
  private LinearLayout page;
  private FrameLayout backdropStage88;
  private NativeVideoBackdrop88 videoBackdrop88;
  private View backdropPage88;
  private LinearLayout body;
  private boolean assistantFormRestored84;
  private String assistantQuickSlot90 = "";
  private boolean workContextReady;
  private AlertDialog workContextDialog;
  private String assistantFormOperation84 = "";
  private String assistantFormAppliedRoute84 = "";
  private JSONObject assistantFormRequest84;
  private JSONObject assistantFormProof84;
  private AlertDialog assistantReviewDialog84;
  private boolean assistantNativeSaveInFlight84;
  private boolean editingSaved;
  private JSONObject parkedForm;
  private String parkedReason, parkedInitial, parkedInitialReason;
  private NativeModules.Module editingModule;
  private JSONObject pendingStockChoice, pendingFuelChoice, pendingUnitChoice;
  private int editingRevision, editingWorkingRevision;
  private EditText correctionReason;
  private TextView formError;
  private NativeFeatureScreen activeFeature;
  private Runnable featureAction;
  private boolean optionalExpanded, drawingRoute, profileMoreExpanded;
  private Bitmap pdfBitmap;
  private int pdfPageIndex;
  private long fieldRenderSerial;
  /**
   * Volatile only makes each write visible to other threads; a check followed by a set on these
   * flags is not atomic.
   */
  private volatile boolean openingPdf, saving, receiptRecoveryAllowed;
  private int recordFilter;
  private boolean entryRoleSelected, entryFieldSelected;
  private NativeMapView mapView;
  private TextView routeStatus;
  private String draftMapId = "";
  private String draftMapName = "";
  /**
   * Starts as an empty array, not null, so a new draft has no points.
   */
  private JSONArray draftMapPoints = new JSONArray();
}
