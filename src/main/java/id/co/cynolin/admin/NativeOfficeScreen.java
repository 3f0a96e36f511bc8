/*
 * Runs the office screen of a native Android app: it sends a site's daily report to a remote
 * service, shows local queue and request state, pulls the account's own warehouse records from the
 * server, and aligns device records with a manager's conflict decision. render chooses a sub-view
 * from the route string (resume, align, queue or home). The home view draws its controls at once
 * and then fills three panes from a background read on the shared lane. Network actions go through
 * async, which sets busy, cancels any read, runs one Job and applies its message on the UI thread
 * only if the captured ReadContext still matches. readGeneration, reconciliationEpoch and
 * ReadContext equality decide whether a late result is used or dropped, while closed,
 * officeVisible and readResumed stop work after close, beforeLeave or pauseReads.
 */
package id.co.cynolin.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance serves many renders. Fields carry the form values, chosen day and project, and the
 * last action message from one refresh to the next, while the panes and their views are rebuilt on
 * every render.
 */
final class NativeOfficeScreen implements NativeFeatureScreen {
 /**
  * bound records which store the current office was taken from; render takes a new office from the
  * host whenever host.store() is no longer that same object.
  */
 private NativeFeatureHost host; private NativeStore bound; private NativeOffice office; private NativeFeatureUi ui;
 /**
  * Login form values. password is cleared as soon as an async job starts, and also in restoreState
  * and close. mode must be one of the keys in render's access-type choice, and the default
  * "company" is the first of them.
  */
 private String url = ""; private String username = ""; private String password = ""; private String mode = "company";
 /**
  * An empty project means no target has been chosen yet. detailId lets detail reset
  * technicalDetails when a different queue is opened. officeRoute holds the route of the last
  * render, so that render can tell whether the route has changed.
  */
 private String project = ""; private String day = NativeRules.today(); private String detailId = ""; private String officeRoute = ""; private String lastPermissionContext = "";
 /**
  * Holds route, site, permission context and QA flag joined by "|". Any change in this key
  * invalidates alignment state, so a reconciliation preview never carries over into another
  * context.
  */
 private String reconciliationContext = "";
 /**
  * The scope is "account|site|day". The last message is shown only while the current account, site
  * and day give the same key.
  */
 private String lastActionMessage = ""; private String lastActionScope = "";
 /**
  * The service-address input. loadReadPanel fills it with the saved origin when both the field and
  * url are empty.
  */
 private EditText originControl;
 /**
  * The three panes belong to the current home render and are set to null when it is replaced or
  * closed. readGeneration is volatile because the worker reads it in mayOpenRead; pendingRead is
  * the lane future of the newest read.
  */
 private LinearLayout lastActionPane, readPane, requestPane, cachePane; private volatile long readGeneration; private Future<?> pendingRead;
 /**
  * readResumed follows pauseReads and resumeReads. technicalDetails applies to the queue detail
  * view and homeDetails to the home view. qaExchange marks reads and sends as simulation, but it
  * only takes effect when qaBuild() is true.
  */
 private boolean readResumed, technicalDetails, homeDetails, qaExchange;
 /**
  * busy is true from the moment a job is submitted until its UI completion runs. closed is never
  * reset once set. deferredRender asks readDrained to refresh after the lane goes idle.
  */
 private volatile boolean busy, closed; private boolean officeVisible, deferredRender;
 /**
  * Own-resume preview state. The plan counts as valid only for the store, office and scope string
  * it was downloaded under; ownResume throws it away when any of these differ.
  */
 private boolean ownResumeChecked; private NativeStore ownResumeStore; private NativeOffice ownResumeOffice; private String ownResumeScope = "";
 /**
  * Volatile because the download job assigns it on the worker thread, while the UI thread reads
  * it.
  */
 private volatile NativeOwnCloudResume.Plan ownResumePlan;
 /**
  * Reads and actions share this lane. readDrained is handed to it as a callback and re-checks all
  * screen state itself before doing anything.
  */
 private final NativeOfficeLane work = new NativeOfficeLane(this::readDrained);
 /**
  * Immutable snapshot types are built on the worker, so that the UI thread only renders finished
  * data. packet is null when no prepared packet exists for the day.
  */
 private record OfficeHead(PacketHead packet, List<QueueHead> queues) {}
 /**
  * retired comes from NativeReconciliation.retiredBatch. stale is true when the packet no longer
  * matches its review, as judged by preparedMatchesReview.
  */
 private record PacketHead(int version, String reviewer, String fingerprint, boolean retired, boolean stale) {}
 /**
  * batchId is blank, and batchIndex and batchCount are zero, when the queue row has no deltaMode.
  * received is true only when no server check is pending and the receipt matches the row.
  */
 private record QueueHead(String id, String date, int version, String state, String batchId, int batchIndex, int batchCount, boolean received) {}
 private record RequestHead(String id, int revision, String reference) {}
 private record CacheHead(String title, String description, List<String> lines) {}
 private record HomeView(String origin, OfficeHead head, List<RequestHead> requests, List<String> requestStates, List<CacheHead> caches) {}
 /**
  * Record equality covers all ten components. A change of host, store, office, site, day, route,
  * project, permission key, access epoch or QA flag therefore makes a captured context unequal to
  * a fresh one.
  */
 record ReadContext(Object owner, Object store, Object office, String site, String day, String route, String project, String access, long epoch, boolean qa) {}
 /**
  * The returned string becomes the user-facing result message.
  */
 private interface Job { String run() throws Exception; }
 /**
  * Runs on the UI thread and does nothing while the screen is hidden, busy, closed or still
  * running lane work. A pending receipt refresh is handled before a deferred render.
  */
 private void readDrained() {
  NativeFeatureHost target = host; if (target == null || closed) return;
  target.activity().runOnUiThread(() -> {
   if (closed || host != target || !officeVisible || busy || work.isRunning()
    || target.activity().isFinishing() || target.activity().isDestroyed()) return;
   // receiptRefreshRequested is set when receiptRecoveryCompleted arrived while a job or read was
   // running.
   if (receiptRefreshRequested) {
    receiptRecoveryCompleted(bound, office, target.site());
   } else if (deferredRender) {
    deferredRender = false; target.refresh();
   }
  });
 }
 /**
  * access holds the office access epoch, read on the worker right after the job. The UI side
  * compares it with the epoch at completion time.
  */
 private record JobResult(String message, long access) {}
 /**
  * Runs one network or store action off the UI thread and reports its message. Only one action at
  * a time is allowed, guarded by busy.
  */
 private void async(Job job) {
  if (closed) return;
  // A second tap while busy gets a wait message and is not queued.
  if (busy) { host.message("Tunggu pemeriksaan yang sedang berjalan."); return; }
  // Host, office and context are captured before busy is set. cancelRead drops any in-flight read
  // so it cannot paint over the action. Clearing password here is safe because the login button
  // copies it into a char array first. The refresh shows the busy state.
  NativeFeatureHost target = host; NativeOffice targetOffice = office; ReadContext requestedContext = readContext(); JobResult[] result = new JobResult[1]; busy = true; cancelRead(); password = ""; host.refresh();
  work.submit(() -> {
   String message;
   try {
    // The context is checked again on the worker. If the user changed page, day or project between
    // the tap and the job start, the job is skipped and the thrown message explains why.
    if (closed || Thread.currentThread().isInterrupted()
     || !requestedContext.equals(readContext())) {
     throw new IllegalStateException("Halaman atau pilihan berubah. Periksa kembali sebelum melanjutkan.");
    }
    // Any exception from the job becomes the message. When an exception has no message, a default
    // text about offline notes is shown instead.
    message = job.run();
   } catch (Exception ex) { message = ex.getMessage() == null
    ? "Layanan belum merespons. Catatan offline tetap tersedia." : ex.getMessage(); }
   // The epoch is read after the job, so access changes made by the job itself, such as a login,
   // do not count as stale.
   result[0] = new JobResult(message, targetOffice.accessEpoch());
  }, () -> {
   // This completion runnable is the second argument to submit. It posts to the UI thread only if
   // the screen is still open.
   if (closed) return;
   // busy is cleared before any staleness check, so even a dropped result releases the lock for
   // the next action.
   target.activity().runOnUiThread(() -> { busy = false; if (closed || host != target || office != targetOffice
       || target.activity().isFinishing() || target.activity().isDestroyed()) return;
    // A result that arrives after leaving the screen is dropped without a message.
    if (!officeVisible) return;
    // The result is dropped if site, route, day, QA mode or project changed while the job ran; the
    // newer view is left as it is.
    if (!requestedContext.site().equals(target.site())
        || !requestedContext.route().equals(officeRoute)
        || !requestedContext.day().equals(day)
        || requestedContext.qa() != (qaBuild() && qaExchange)
        || !requestedContext.project().equals(project)) return;
    // result is null if the task body did not finish. A changed access epoch means the message may
    // describe an older session, so the screen only refreshes.
    if (result[0] == null
        || result[0].access() != targetOffice.accessEpoch()) { target.refresh(); return; }
    lastActionMessage = result[0].message();
    // The scope key lets render and ownResume show this message only for the same account, site
    // and day.
    lastActionScope = target.accountId() + "|" + target.site() + "|" + day;
    target.message(displayMessage(lastActionMessage));
    target.refresh(); });
  });
 }
 /**
  * Old panes are detached from the screen first, so their attach listeners and pending reads stop
  * matching readPane.
  */
 @Override public void render(NativeFeatureHost target, LinearLayout body, String route) { cancelRead(); readPane = requestPane = cachePane = null;
  // releaseAlignmentPhotos recycles the bitmaps of the previous render before this render decodes
  // new ones. watchLifecycle registers the activity callbacks only once.
  host = target; officeVisible = true; watchLifecycle(); ui = new NativeFeatureUi(target, body); releaseAlignmentPhotos();
  if (office == null || bound != target.store()) { bound = target.store(); office = target.office(); }
  String permissionContext = office.permissionContextKey();
  // A different permission context clears the chosen project, because project access may differ
  // under the new permissions.
  if (!permissionContext.equals(lastPermissionContext)) { project = ""; lastPermissionContext = permissionContext; invalidateAlignment(); }
  // Example: route "office:home", site S, permission key P and QA off give
  // "office:home|S|P|false". Any change in that string resets alignment.
  String reconciliationKey = route + "|" + target.site() + "|" + permissionContext + "|" + qaExchange;
  if (!reconciliationKey.equals(reconciliationContext)) { invalidateAlignment(); reconciliationContext = reconciliationKey; }
  boolean sameRoute = officeRoute.equals(route); officeRoute = route;
  // The split limit of 3 keeps any colons inside the third part. For example, "office:queue:a:b"
  // yields "office", "queue" and "a:b".
  String[] officeParts = route.split(":", 3);
  // The day is taken from a day route only when the route changed. A refresh of the same route
  // therefore keeps a date picked later in the date control.
  if(!sameRoute && officeParts.length > 2 && officeParts[1].equals("day")) {
   if (NativeRules.validDate(officeParts[2])) day = officeParts[2];
   else host.message("Tanggal laporan belum sah. Pilih tanggal yang benar.");
  }
  // While a job or read runs, only a placeholder is drawn. deferredRender makes readDrained
  // refresh once the lane is idle.
  if (busy || work.isRunning()) { deferredRender = true; ui.title("Sedang memeriksa laporan",
   "Tunggu pemeriksaan atau pengiriman selesai. Catatan tetap tersimpan."); return; }
  // From here on the screen draws its full content.
  deferredRender = false;
  // Sub-routes return early and draw their own full views: "office:resume" for own records,
  // "office:align:<id>" for alignment and "office:queue:<id>" for queue detail.
  if(route.equals("office:resume")) { ownResume(); return; }
  if(officeParts.length > 2 && officeParts[1].equals("align")) { alignment(officeParts[2]); return; }
  if(officeParts.length > 2 && officeParts[1].equals("queue")) { detail(officeParts[2]); return; }
  JSONObject actor=office.actor();
  // With a linked app account the screen shows report sending. Without one it shows the raw
  // service login form.
  if(!target.accountId().isBlank()) {
   ui.title("Kirim laporan", "Laporan dan foto dikirim bersama. "
    + "Jika jaringan terputus, catatan tetap di perangkat."); ui.text("Akun: "+target.person());
   // This pane holds the last result card. receiptRecoveryCompleted empties it without a full
   // render.
   lastActionPane=new LinearLayout(target.activity()); lastActionPane.setOrientation(LinearLayout.VERTICAL);
   ui.add(lastActionPane,0);
   if(lastActionScope.equals(target.accountId()+"|"+target.site()+"|"+day)
       && !lastActionMessage.isBlank()) {
    NativeFeatureUi latest=new NativeFeatureUi(target,lastActionPane);
    latest.card("Hasil pemeriksaan",displayMessage(lastActionMessage),null);
    // The raw text is shown only in details mode, and only when displayMessage replaced it with
    // the generic connection guidance.
    if(homeDetails && transportMessage(lastActionMessage)) {
     latest.text("Rincian sambungan: " + lastActionMessage);
    }
   }
   if(homeDetails) ui.text("Layanan: "+NativeAccountStorage.serviceOrigin(target.store().context()));
   url=NativeAccountStorage.serviceOrigin(target.store().context());
   // A non-manager with a fixed project id is bound to that project on each render.
   if(!target.manager() && !target.projectId().isBlank()) project=target.projectId();
   // && binds tighter than ||, so the button shows in details mode, or for a manager who has no
   // project yet.
   if(homeDetails || target.manager() && project.isBlank()) ui.button("Perbarui sambungan & proyek",false,()->{
    // site is read on the UI thread before the job, so the job works on the site shown when the
    // button was tapped.
    String site=target.site();async(()->{office.checkSession();
    office.refreshProjects(site);return "Akun dan proyek diperiksa dari server.";});});
   if(homeDetails) ui.button("Profil akun",false,()->target.open("account:profile"));
  } else {
   ui.title("Akses kantor & pengiriman", "Atur sambungan untuk memeriksa dan mengirim laporan. "
    + "Catatan perangkat tetap tersedia saat offline.");
   if (busy) ui.text("Sedang menghubungi layanan...");
   originControl = ui.input("Alamat HTTPS layanan resmi", url, false, value -> url = value);
   ui.button("Simpan alamat layanan", false, () -> {
    if (busy) { host.message("Tunggu pemeriksaan selesai sebelum mengganti alamat layanan."); return; }
    // The address is copied before submission, so later edits to the input cannot change what is
    // saved.
    String value = url; async(() -> { office.selectOrigin(value);
     return "Alamat disimpan. Belum ada permintaan internet."; });
   });
   // actor is read again because the home branch above may not have run for this path.
   actor=office.actor();
   if(actor==null){
    // keys and labels are parallel lists. indexOf(mode) returns -1 for an unknown mode, and
    // Math.max turns that into the first label.
    List<String> keys=List.of("company","named","pic","admin");
    List<String> labels=List.of("Akun perusahaan Delta","Akun bernama lama","Akses PIC lama","Akses Admin lama");
    ui.choice("Jenis akses server",labels,labels.get(Math.max(0,keys.indexOf(mode))),value->mode=keys.get(labels.indexOf(value)));
    ui.input("Email / nama pengguna",username,false,value->username=value);
    // The password field starts empty and does not keep its text in saved view state.
    EditText secret=ui.input("Kata sandi","",false,value->password=value);
    secret.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
    secret.setSaveEnabled(false); secret.setFreezesText(false);
    // The password is copied into a char array before async clears the field, and mode and
    // username are fixed at tap time.
    ui.button("Masuk server",true,()->{ char[] pass=password.toCharArray(); String authMode=mode; String loginUser=username;
     async(()-> { office.login(authMode,loginUser,pass); return "Berhasil masuk. Pilihan proyek mengikuti akses akun."; }); });
   } else ui.text("Sesi server: "+actor.optString("displayName")+" · "+actor.optString("role"));
  }
  // For a linked account this button shows only in details mode.
  if(homeDetails || target.accountId().isBlank()) ui.button("Periksa sesi server",false,()->async(() -> { office.checkSession(); return "Sesi server dikonfirmasi saat pemeriksaan ini."; }));
  // As above, a manager gets this button when no projects are loaded yet.
  if(homeDetails || target.manager() && office.projects().length()==0) ui.button("Perbarui pilihan proyek",false,()->{
   String site=host.site();
   async(()-> { office.refreshProjects(site); return "Daftar proyek layanan diperiksa untuk "+site+"."; }); });
  JSONArray projects=office.projects();
  // labels and ids stay parallel. A non-manager with a fixed project id only sees that project in
  // the list.
  if(projects.length()>0){ ArrayList<String> labels=new ArrayList<>(),ids=new ArrayList<>();
   for(int index=0;index<projects.length();index++){JSONObject item=projects.optJSONObject(index);
    if(!target.manager() && !target.projectId().isBlank() && !item.optString("id").equals(target.projectId())) continue;
    labels.add(item.optString("title")+" · "+item.optString("site")); ids.add(item.optString("id"));}
   if(!labels.isEmpty()) {
    // Only managers, or users without a linked account, can choose. When project is not in ids,
    // index 0 is used for display.
    if (target.manager() || target.accountId().isBlank()) ui.choice("Proyek tujuan",labels,labels.get(Math.max(0,ids.indexOf(project))),label->{String selected=ids.get(labels.indexOf(label));
     // Refreshing only on a real change stops the choice callback from causing repeated refreshes.
     if(!project.equals(selected)) { project=selected; host.refresh(); }});
    else ui.text("Tujuan: " + labels.get(Math.max(0, ids.indexOf(project))));
   }
  } else ui.text(target.projectId().isBlank()
   ? "Perbarui pilihan proyek, lalu pilih tujuan laporan."
   : "Tujuan: lokasi kerja " + target.site());
  // The resume entry appears only for a linked account on this one named site.
  if(!target.accountId().isBlank() && target.site().equals("GUDANG KANTOR (KARANGAN)"))
   ui.button("Ambil catatan dari server",false,()->host.open("office:resume"));
  ui.date("Tanggal laporan",day,false,value->{ if(!day.equals(value)) { day=value; host.refresh(); }});
  // readPane starts with a loading text. loadReadPanel replaces its content when the background
  // read completes.
  readPane=new LinearLayout(host.activity()); readPane.setOrientation(LinearLayout.VERTICAL);
  LinearLayout mount=readPane; new NativeFeatureUi(host, mount).text("Memuat laporan dan antrean di perangkat…"); ui.add(mount,0);
  requestPane=new LinearLayout(host.activity()); requestPane.setOrientation(LinearLayout.VERTICAL); ui.add(requestPane,0);
  // The listener ties reads to the window. Attach starts a read on the next frame if this mount is
  // still current and nothing is pending; detach cancels the read and drops the pane.
  mount.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
   @Override public void onViewAttachedToWindow(View view) {
    view.post(() -> {
     if (readPane == mount && readResumed && pendingRead == null) loadReadPanel();
    });
   }
   @Override public void onViewDetachedFromWindow(View view) {
    if (readPane == mount) { cancelRead(); readPane = null; }
   }
  });
  // The toggle is ignored while busy. A change invalidates alignment, because previews belong to
  // one mode.
  if (qaBuild()) ui.check("Baca SIMULASI dan kirim permintaan sebagai SIMULASI", qaExchange,
   value -> { if (busy) return; qaExchange = value; invalidateAlignment(); host.refresh(); });
  if(homeDetails) ui.button("Periksa permintaan dari layanan",false,()->{
   // Site, project and QA flag are captured on the UI thread so the job uses the values the user
   // saw.
   String site=host.site();String selected=project;boolean qa=qaBuild()&&qaExchange;async(()-> { office.checkExchange(site,selected,"requests",qa);
   return "Permintaan diperiksa sebagai cache layanan. Tidak menambah stok atau DO lokal."; }); });
  if(homeDetails) ui.button("Periksa DO / bukti penerimaan dari layanan",false,()->{
   String site=host.site();String selected=project;boolean qa=qaBuild()&&qaExchange;async(()-> { office.checkExchange(site,selected,"transfers",qa);
   return "DO dan penerimaan diperiksa sebagai cache pemantauan. Tidak menggandakan transaksi stok."; }); });
  // The request and cache panes are filled by every home read, but stay hidden unless details mode
  // is on.
  cachePane=new LinearLayout(host.activity()); cachePane.setOrientation(LinearLayout.VERTICAL); ui.add(cachePane,0);
  requestPane.setVisibility(homeDetails?View.VISIBLE:View.GONE);cachePane.setVisibility(homeDetails?View.VISIBLE:View.GONE);
  ui.button(homeDetails?"Tutup rincian sambungan":"Rincian sambungan",false,()->{homeDetails=!homeDetails;host.refresh();});
  if(actor!=null && target.accountId().isBlank()) ui.button("Keluar dari sesi server",false,()->async(() -> { office.logout(); return "Keluar server dikonfirmasi. Catatan perangkat tetap tersedia."; }));
  // If the mount is already attached, the read starts now; otherwise the attach listener starts
  // it.
  if(readResumed && mount.isAttachedToWindow()) loadReadPanel();
 }
 /**
  * Closes the previous plan before dropping it and resets the review checkbox, so a new preview
  * has to be confirmed again.
  */
 private void invalidateOwnResume() {
  NativeOwnCloudResume.Plan old=ownResumePlan; ownResumePlan=null; if(old!=null) old.close();
  ownResumeChecked=false; ownResumeScope=""; ownResumeStore=null; ownResumeOffice=null;
 }
 /**
  * Draws the own-records resume view. The user downloads a plan, reviews its summary and photos,
  * ticks the checkbox and then applies it.
  */
 private void ownResume() {
  if(!host.manager()&&!host.projectId().isBlank()) project=host.projectId();
  // The scope covers account, site, project and the effective QA flag. A plan downloaded under
  // another scope is discarded.
  String scope=host.accountId()+"|"+host.site()+"|"+project+"|"+(qaBuild()&&qaExchange);
  if(ownResumePlan!=null && (ownResumeStore!=bound || ownResumeOffice!=office || !scope.equals(ownResumeScope))) invalidateOwnResume();
  ui.title("Ambil catatan dari server","Lanjutkan catatan gudang akun ini, beserta foto dan riwayatnya.");
  ui.button("? Cara mengambil catatan",false,()->new AlertDialog.Builder(host.activity()).setTitle("Mengambil catatan gudang").setMessage("Gunakan saat mulai bekerja pada perangkat lain. Hubungkan internet, tekan Periksa catatan server, lalu baca jumlah barang, pergerakan, foto dan tanggalnya. Setelah Anda setujui, catatan bisa dibuka dan diedit seperti biasa.\n\nJika ada draf, antrean atau catatan perangkat yang berbeda, selesaikan atau cadangkan dahulu. Pemeriksaan akan berhenti agar isian yang ada tetap tersedia.").setPositiveButton("Mengerti",null).show());
  ui.text("Akun: "+host.person()+"\nLokasi: "+host.site());
  if(lastActionScope.equals(host.accountId()+"|"+host.site()+"|"+day)&&!lastActionMessage.isBlank())ui.card("Hasil pemeriksaan",displayMessage(lastActionMessage),null);
  // Nothing can be downloaded without a target project, so the view ends with a link back to home.
  if(project.isBlank()){ui.text("Pilih tujuan proyek terlebih dahulu.");ui.button("Pilih proyek",true,()->host.open("office:home"));return;}
  if(qaBuild()) ui.check("Ambil catatan SIMULASI",qaExchange,value->{if(busy)return;qaExchange=value;invalidateOwnResume();host.refresh();});
  // A scope hint in the store enables the baseline check, which keeps existing notes, drafts,
  // photos and queues.
  if(NativeOwnCloudResume.hasScopeHint(bound,host.site())){
   ui.text("Setelah memulihkan cadangan, periksa kembali dasar catatan. Pemeriksaan ini mempertahankan isian, draf, foto dan antrean yang sudah ada.");
   // The old plan is closed before the check, so a preview cannot remain after the baseline
   // changes.
   ui.button("Periksa kembali dasar catatan",false,()->{String site=host.site();String selected=project;boolean qa=qaBuild()&&qaExchange;NativeStore store=bound;NativeOffice targetOffice=office;invalidateOwnResume();async(()->"Dasar catatan selesai diperiksa: "+NativeOwnCloudResume.verifyStoredBaseline(store,targetOffice,site,selected,qa).optInt("verifiedReceipts")+" tanda terima asli sesuai server. Catatan, draf, foto dan antrean tetap dipertahankan. Antrean hasil pemulihan tetap perlu diperiksa melalui pengiriman.");});
  }
  // The expected scope and the store and office are captured at tap time. The previous plan is
  // closed before the download starts.
  ui.button(ownResumePlan==null?"Periksa catatan server":"Perbarui pratinjau",true,()->{String site=host.site();String selected=project;boolean qa=qaBuild()&&qaExchange;String expected=host.accountId()+"|"+site+"|"+selected+"|"+qa;NativeStore store=bound;NativeOffice targetOffice=office;invalidateOwnResume();
   async(()->{NativeOwnCloudResume.Plan plan=NativeOwnCloudResume.download(store,targetOffice,site,selected,qa);
    // The worker checks the host state again after downloading. If anything changed, the new plan
    // is closed and not stored, and the thrown message asks for a new preview.
    if(closed||host.store()!=store||host.office()!=targetOffice||!host.site().equals(site)||!(host.accountId()+"|"+site+"|"+selected+"|"+qa).equals(expected)){plan.close();throw new IllegalStateException("Akun atau halaman berubah. Ambil pratinjau kembali.");}
    ownResumeStore=store;ownResumeOffice=targetOffice;ownResumeScope=expected;ownResumePlan=plan;return "Catatan server selesai diperiksa. Baca pratinjau sebelum mengambilnya.";});});
  // Renders the plan summary: work dates (empty when the array is missing), counts of items,
  // movements, photos and receipts, and one card per row with its revision and history count.
  NativeOwnCloudResume.Plan plan=ownResumePlan;if(plan!=null){JSONObject summary=plan.summary;JSONArray dates=summary.optJSONArray("dates");ArrayList<String> values=new ArrayList<>();for(int index=0;dates!=null&&index<dates.length();index++)values.add(dates.optString(index));ui.text("Tanggal pekerjaan: "+String.join(", ",values));ui.card("Catatan yang akan tersedia",summary.optInt("stocks")+" barang · "+summary.optInt("movements")+" pergerakan · "+summary.optInt("photos")+" foto\n"+summary.optInt("receipts")+" tanda terima · "+summary.optInt("lineages")+" tanggal pekerjaan",null);JSONArray rows=summary.optJSONArray("rows");for(int index=0;rows!=null&&index<rows.length();index++){JSONObject row=rows.optJSONObject(index);ui.card(row.optString("title"),"Versi catatan "+row.optInt("revision")+" · "+row.optInt("historyCount")+" riwayat",null);}
   // Each photo is taken from dataUrl, or url when dataUrl is missing, and the fixed JPEG data-URL
   // prefix is cut off. inSampleSize 4 decodes at a quarter of the width and height. The bitmaps
   // go into alignmentBitmaps so later renders recycle them. A decode failure returns from the
   // whole view, so the checkbox and apply button are never drawn.
   JSONArray previewPhotos=NativeOwnCloudResume.previewPhotos(plan);for(int index=0;index<previewPhotos.length();index++){JSONObject photo=previewPhotos.optJSONObject(index);try{byte[] data=Base64.decode(photo.optString("dataUrl",photo.optString("url")).substring("data:image/jpeg;base64,".length()),Base64.NO_WRAP);BitmapFactory.Options options=new BitmapFactory.Options();options.inSampleSize=4;Bitmap bitmap=BitmapFactory.decodeByteArray(data,0,data.length,options);if(bitmap!=null){alignmentBitmaps.add(bitmap);ImageView view=new ImageView(host.activity());view.setImageBitmap(bitmap);view.setScaleType(ImageView.ScaleType.FIT_CENTER);view.setContentDescription("Pratinjau foto asli "+(index+1)+" · "+photo.optString("name"));LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(-1,ui.dp(220));layout.topMargin=ui.dp(8);ui.body.addView(view,layout);}}catch(Exception exception){ui.text("Pratinjau foto belum dapat dibuka. Perbarui pratinjau sebelum mengambil catatan.");return;}}
   // The apply button is enabled only when the box is ticked and nothing is running. The
   // expression at the end comes down to ownResumeChecked && !busy. Applying clears the plan, so a
   // second apply needs a new download.
   Button[] allow=new Button[1];ui.check("Saya sudah memeriksa ringkasan dan foto catatan ini",ownResumeChecked,value->{ownResumeChecked=value;if(allow[0]!=null)allow[0].setEnabled(value&&!busy);});allow[0]=ui.button("Ambil ke perangkat ini",true,()->{if(!ownResumeChecked)return;NativeStore store=bound;NativeOffice targetOffice=office;async(()->{JSONObject applied=NativeOwnCloudResume.apply(store,targetOffice,plan);ownResumePlan=null;ownResumeChecked=false;return "Catatan siap dilanjutkan: "+applied.optInt("addedRecords")+" catatan ditambahkan, "+applied.optInt("existingRecords")+" sudah sama. Buka Daftar barang untuk melihat dan mengedit.";});});allow[0].setEnabled(!ownResumeChecked||busy?false:true);}
  ui.button("Buka daftar barang",false,()->host.open("list:stock"));ui.button("Kembali ke pengiriman",false,()->host.open("office:home"));
 }
 /**
  * Stopping reads also bumps readGeneration through cancelRead, so results from a read already in
  * flight are ignored.
  */
 void pauseReads() { readResumed = false; cancelRead(); }
 /**
  * Restarts the home read only if its pane is still on screen; otherwise the attach listener
  * starts it.
  */
 void resumeReads() {
  if (closed) return; readResumed = true;
  if (officeVisible && readPane != null && readPane.isAttachedToWindow()) loadReadPanel();
 }
 /**
  * Callback after a receipt recovery. The current view is refreshed only when it still shows the
  * same store, office, site and a linked account on a home, day or queue route.
  */
 void receiptRecoveryCompleted(NativeStore target,NativeOffice targetOffice,String site){
  if(closed||host==null||ui==null||!readResumed||!officeVisible||bound!=target
   ||host.store()!=target||office!=targetOffice||!host.site().equals(site)||host.accountId().isBlank()
   ||!ui.body.isAttachedToWindow()||host.activity().isFinishing()
   ||host.activity().isDestroyed()
   ||!(officeRoute.equals("office:home")||officeRoute.startsWith("office:day:")
   ||officeRoute.startsWith("office:queue:")))return;
  // While an action or read runs, the refresh is only flagged, and readDrained runs it later.
  if(busy||work.isRunning()){receiptRefreshRequested=true;return;}
  receiptRefreshRequested=false;
  // On a queue route the body is rebuilt through detail, and a runtime failure there is shown
  // through ui.error instead of escaping.
  if(officeRoute.startsWith("office:queue:")){
   String queueId=officeRoute.substring("office:queue:".length());
   cancelRead();
   ui.body.removeAllViews();
   try{detail(queueId);}catch(RuntimeException failure){ui.error(failure);}
   return;
  }
  // The last message is cleared because it may describe the queue state from before the recovery.
  lastActionMessage="";
  if(lastActionPane!=null)lastActionPane.removeAllViews();
  loadReadPanel();
 }
 private boolean receiptRefreshRequested;
 /**
  * Drops the pending receipt refresh and cancels the current read.
  */
 private void cancelRead() {
  receiptRefreshRequested=false;
  // A new generation makes any read still in flight stale.
  readGeneration++;
  // cancel(true) interrupts the worker, which readHead checks between rows.
  Future<?> task = pendingRead; if (task != null) { task.cancel(true); pendingRead = null; }
 }
 /**
  * Static and side-effect free, so the admission rule can be checked on its own: the screen is
  * open, no action is running, the generation is unchanged and the context is equal.
  */
 static boolean admitRead(boolean closed, boolean busy, long generation,
   long currentGeneration, ReadContext captured, ReadContext now) {
  return !closed && !busy && generation == currentGeneration && captured.equals(now);
 }
 /**
  * Checked on the worker before any database work. It adds the interruption check, because
  * cancelRead may have cancelled this task.
  */
 static boolean mayOpenRead(boolean closed, boolean busy, long generation,
   long currentGeneration) {
  return !closed && !busy && generation == currentGeneration
   && !Thread.currentThread().isInterrupted();
 }
 /**
  * A packet counts as prepared only if its fingerprint and site are non-blank, its date is valid,
  * and site, date and fingerprint all equal the review's. Example: packet fingerprint F1 with
  * review fingerprint F2 gives false, so readHead marks the packet stale.
  */
 static boolean preparedMatchesReview(JSONObject packet, JSONObject review) {
  return packet != null && review != null
   && !packet.optString("fingerprint").isBlank()
   && !packet.optString("site").isBlank()
   && NativeRules.validDate(packet.optString("date"))
   && packet.optString("site").equals(review.optString("site"))
   && packet.optString("date").equals(review.optString("date"))
   && packet.optString("fingerprint").equals(review.optString("fingerprint"));
 }
 /**
  * Builds the day's packet head and every local queue head for the site inside one NativeLargeText
  * snapshot of the readable database, with nested snapshots for each query.
  */
 private static OfficeHead readHead(NativeStore store,String site,String day){
  android.database.sqlite.SQLiteDatabase db=store.getReadableDatabase();
  return NativeLargeText.snapshot(db,()->{
   JSONObject packet=NativeField.packet(store,site,day);PacketHead packetHead=null;
   if(packet!=null){
    // Interruption checks between steps let cancelRead stop a long read early. The thrown
    // exception leaves the home view empty.
    if(Thread.currentThread().isInterrupted()) throw new IllegalStateException("Pemeriksaan daftar dibatalkan.");
    JSONObject review=NativeField.review(store,site,day);
    packetHead=new PacketHead(packet.optInt("version"),packet.optString("reviewer"),
     packet.optString("fingerprint"),NativeReconciliation.retiredBatch(store,packet),
     !preparedMatchesReview(packet,review));
   }
   ArrayList<QueueHead> queues=new ArrayList<>();
   // Ids come newest date first, then by id, and this order is kept for unbatched cards and batch
   // groups.
   List<String> ids=NativeLargeText.snapshot(db,()->{
    ArrayList<String> result=new ArrayList<>();
    try(android.database.Cursor cursor=db.rawQuery(
      "SELECT id FROM office_queue WHERE site=? ORDER BY date DESC,id",new String[]{site})){
     while(cursor.moveToNext()) result.add(cursor.getString(0));
    }
    return result;
   });
   for(String id:ids){
    if(Thread.currentThread().isInterrupted())
     throw new IllegalStateException("Pemeriksaan daftar dibatalkan.");
    // Each queue document is read by id on its own. A missing document aborts the whole head read
    // rather than showing a partial list.
    String value=NativeLargeText.snapshot(db,()->NativeLargeText.read(db,
      NativeLargeText.Document.OFFICE_QUEUE,"id=?",new String[]{id}));
    if(value==null) throw new IllegalStateException("Antrean lokal belum lengkap.");
    if(Thread.currentThread().isInterrupted())
     throw new IllegalStateException("Pemeriksaan daftar dibatalkan.");
    JSONObject row;
    try{row=new JSONObject(value);}
    catch(org.json.JSONException failure){throw new IllegalStateException("Antrean lokal belum dapat dibaca.",failure);}
    // A stored row whose id or site differs from the queried key aborts the read.
    if(!row.optString("id").equals(id) || !row.optString("site").equals(site)){
     throw new IllegalStateException("Identitas antrean lokal berbeda.");
    }
    JSONObject deltaMode=row.optJSONObject("envelope").optJSONObject("packet").optJSONObject("deltaMode");
    // A row restored from a backup that still needs a server check is never counted as received,
    // even if a receipt matches.
    boolean serverCheck=NativeBackup.requiresServerCheck(store,id);
    queues.add(new QueueHead(id,row.optString("date"),row.optInt("version"),
     displayState(row,serverCheck),
     deltaMode==null?"":deltaMode.optString("batchId"),
     deltaMode==null?0:deltaMode.optInt("batchIndex"),
     deltaMode==null?0:deltaMode.optInt("batchCount"),
     !serverCheck && NativeOffice.receiptMatches(row,row.optJSONObject("receipt"))));
   }
   // The immutable copy is handed to the UI thread.
   return new OfficeHead(packetHead,List.copyOf(queues));
  });
 }
 /**
  * Called on the UI thread and also on the worker inside async and runReconciliation. Both calls
  * read the same fields, so the two results can be compared.
  */
 private ReadContext readContext() {
  NativeFeatureHost target=host;
  return new ReadContext(target,bound,office,target.site(),day,officeRoute,project,
   office.permissionContextKey(),office.accessEpoch(),qaBuild()&&qaExchange);
 }
 /**
  * The read result is applied only if admitRead passes and the same pane, host and store are still
  * live in a running activity.
  */
 private boolean currentRead(long generation,LinearLayout target,NativeFeatureHost requestedHost,
   ReadContext requestedContext){
  return !closed&&!busy&&admitRead(closed,busy,
   generation,readGeneration,requestedContext,readContext())&&readResumed&&officeVisible
   &&readPane==target&&target.isAttachedToWindow()&&host==requestedHost
   &&requestedHost.store()==bound&&!requestedHost.activity().isFinishing()
   &&!requestedHost.activity().isDestroyed();
 }
 /**
  * Unlike currentRead, this ignores context equality. It decides whether the "selection changed"
  * notice can still be drawn into the same panes.
  */
 private boolean sameReadPane(long generation,LinearLayout target,LinearLayout request,
   LinearLayout cache,NativeFeatureHost requestedHost,NativeStore store,NativeOffice requestedOffice) {
  return !closed && !busy && generation == readGeneration && readResumed && officeVisible
   && readPane == target && requestPane == request && cachePane == cache
   && target.isAttachedToWindow() && host == requestedHost && bound == store
   && requestedHost.store() == store && office == requestedOffice
   && !requestedHost.activity().isFinishing() && !requestedHost.activity().isDestroyed();
 }
 /**
  * Shown when a read finished on a live pane but under a different context. It clears all three
  * panes and offers a manual refresh.
  */
 private void showChangedRead(long generation,LinearLayout target,LinearLayout request,
   LinearLayout cache,NativeFeatureHost requestedHost,NativeStore store,NativeOffice requestedOffice) {
  if (!sameReadPane(generation,target,request,cache,requestedHost,store,requestedOffice)) return;
  target.removeAllViews(); request.removeAllViews(); cache.removeAllViews();
  NativeFeatureUi current=new NativeFeatureUi(requestedHost,target);
  current.text("Pilihan atau akses berubah saat membaca daftar. Perbarui tampilan untuk melanjutkan.");
  // The check is repeated on tap, so a tap on an outdated button does nothing.
  current.button("Perbarui tampilan",true,()->{
   if (sameReadPane(generation,target,request,cache,requestedHost,store,requestedOffice)) requestedHost.refresh();
  });
 }
 /**
  * Builds the whole home snapshot off the UI thread: packet and queue heads, open requests,
  * request delivery states and server cache cards.
  */
 private static HomeView readHome(NativeStore store,NativeOffice targetOffice,String site,
   String day,boolean qa) {
  OfficeHead head=readHead(store,site,day); ArrayList<RequestHead> requests=new ArrayList<>();
  ArrayList<String> requestStates=new ArrayList<>();
  ArrayList<CacheHead> caches=new ArrayList<>();
  // Supply requests and their delivery queue are read for every site except the named office
  // warehouse.
  if(!site.equals("GUDANG KANTOR (KARANGAN)")){
   JSONArray requestRows=new NativeSupply(store).list("request",site);
   for(int index=0;index<requestRows.length();index++){
    JSONObject requestRow=requestRows.optJSONObject(index);
    // Only requests with status "requested" get a send button.
    if(requestRow.optString("status").equals("requested")) requests.add(
     new RequestHead(requestRow.optString("id"),requestRow.optInt("revision"),
      requestRow.optString("reference")));
   }
   JSONArray requestQueue=targetOffice.requestDeliveries(store,site);
   for(int index=0;index<requestQueue.length();index++){
    JSONObject row=requestQueue.optJSONObject(index);
    String access="Mode belum dapat diperiksa";
    // If the mode check throws, the label stays at the text saying the mode could not be checked.
    try{access=NativeOffice.requestIsQA(row)?"SIMULASI":"Operasional";}catch(Exception ignored){}
    requestStates.add("Antrean permintaan: "+row.optString("sourceId")
     +" · "+access+"\n"+(targetOffice.requestRequiresServerCheck(
     store,row.optString("id"))
     ? "Dipulihkan dari cadangan. Periksa permintaan dari layanan dalam mode yang sama; bukti lama belum menjadi konfirmasi server."
     : state(row.optString("state"))));
   }
  }
  // cacheHead returns null for every row when there is no actor, so a logged-out office yields no
  // cache cards.
  JSONArray cached=targetOffice.cacheRows(store,site,qa);
  JSONObject actor=targetOffice.actor();
  for(int index=0;index<cached.length();index++){
   CacheHead cacheHead=cacheHead(cached.optJSONObject(index),actor);
   if(cacheHead!=null) caches.add(cacheHead);
  }
  return new HomeView(targetOffice.savedOrigin(store),head,
   List.copyOf(requests),List.copyOf(requestStates),List.copyOf(caches));
 }
 /**
  * Starts a background read of the home snapshot. Entry requires an open, idle, resumed and
  * visible screen whose three panes exist and whose read pane is attached.
  */
 private void loadReadPanel() {
  if(closed||busy||!readResumed||!officeVisible
   ||readPane==null||requestPane==null||cachePane==null||!readPane.isAttachedToWindow()) return;
  // The generation is raised twice: cancelRead bumps it and then this read takes the next value.
  // Example: readGeneration 7 becomes 8 in cancelRead, and this read uses 9.
  cancelRead(); final long generation=++readGeneration;
  final LinearLayout target=readPane,request=requestPane,cache=cachePane;
  final NativeFeatureHost requestedHost=host; final NativeStore requestedStore=bound;
  final NativeOffice requestedOffice=office; final ReadContext requestedContext=readContext();
  // The lease is created per read and used again by the format-check button drawn from this
  // snapshot.
  final NativeReadLease readLease=new NativeReadLease(requestedStore);
  target.removeAllViews(); new NativeFeatureUi(requestedHost,target).text("Memuat laporan dan antrean di perangkat…");
  // Filled on the worker and read in the completion. It stays null if the read was skipped or
  // failed.
  final HomeView[] view=new HomeView[1];
  pendingRead=work.submit(() -> {
   // Failures are swallowed. An interrupted read returns quietly, and any other failure leaves
   // view[0] null, which shows the cannot-read message.
   if(mayOpenRead(closed,busy,generation,readGeneration)) try{
    view[0]=readLease.read(readStore->readHome(readStore,requestedOffice,
     requestedContext.site(),requestedContext.day(),requestedContext.qa()));
   } catch(Exception ignored){ if(Thread.currentThread().isInterrupted()) return; }
   },() -> {
    // A closed screen posts nothing.
    if(closed) return;
    final HomeView snapshot=view[0];
    requestedHost.activity().runOnUiThread(()->{
    // A newer read owns the panes, so this one stops without touching them. pendingRead is cleared
    // only by the current read.
    if(generation!=readGeneration) return; pendingRead=null;
     // The panes are still the same but the context changed, so the notice replaces the content
     // instead of showing stale data.
     if(!currentRead(generation,target,requestedHost,requestedContext)) {
      showChangedRead(generation,target,request,cache,requestedHost,requestedStore,requestedOffice);
      return;
     }
     target.removeAllViews(); request.removeAllViews(); cache.removeAllViews();
    NativeFeatureUi cur=new NativeFeatureUi(requestedHost,target);
    NativeFeatureUi reqUi=new NativeFeatureUi(requestedHost,request);
    NativeFeatureUi cacheUi=new NativeFeatureUi(requestedHost,cache);
    // A failed or skipped read asks the user to open the daily check for the same day.
    if(snapshot==null){cur.text("Laporan dan antrean lokal belum dapat dibaca. Periksa catatan sebelum melanjutkan.");cur.button("Periksa laporan terbaru",true,()->requestedHost.open("field:daily:"+requestedContext.day()));return;}
    // The saved origin is copied into the empty address field only once; after that, url is no
    // longer blank.
    if(url.isBlank()&&originControl!=null&&originControl.getText().toString().isBlank()){url=snapshot.origin();originControl.setText(url);}
    // The branches run in order: no packet, retired packet, stale packet, then ready to send.
    PacketHead packet=snapshot.head().packet();
    if(packet==null) cur.card("Laporan belum disiapkan",
      "Periksa ringkasan catatan dan foto tanggal ini sebelum mengirim.", null);
    if(packet==null) cur.button("Periksa & siapkan laporan",true,()->requestedHost.open("field:daily:"+requestedContext.day()));
    else if(packet.retired()) {
     cur.card("Keputusan pengelola sudah diselaraskan",
      "Periksa laporan terbaru sebelum membuat pengiriman berikutnya. Arsip lama tetap tersimpan.", null);
     cur.button("Periksa laporan terbaru",true,()->requestedHost.open("field:daily:"+requestedContext.day()));
    } else if (packet.stale()) {
     cur.card("Ada perubahan yang belum disiapkan",
      "Catatan atau foto berubah setelah pemeriksaan terakhir. Periksa ringkasan terbaru agar perubahan ikut terkirim.", null);
     cur.button("Periksa laporan terbaru", true,
      () -> requestedHost.open("field:daily:" + requestedContext.day()));
    } else {
     cur.card("Laporan siap dikirim",
      "Tanggal "+requestedContext.day()+" · "+packet.reviewer(), null);
     // Uses the same lease to export the packet at the shown version. A fingerprint that differs
     // from the snapshot means the packet changed after this read, so the check stops.
     if (homeDetails) cur.button("Periksa kesesuaian format layanan", false, () -> async(() -> readLease.read(readStore -> {
      JSONObject exported = NativeField.exportPacket(readStore, requestedContext.site(), requestedContext.day(), packet.version());
      if (!exported.optString("fingerprint").equals(packet.fingerprint())) throw new IllegalStateException("Paket berubah. Buka pemeriksaan terbaru.");
      return "Format dipetakan. Hash: " + NativeOffice.hash(NativeOffice.adapt(exported)) + ". Belum dikirim.";
     })));
     // Sending first checks the session and refreshes projects for the site, then asks the office
     // to queue the group for this day, project, version and fingerprint.
     cur.button("Kirim laporan",true,()->{
      String group=project; if(group.isBlank()){requestedHost.message("Pilih proyek tujuan laporan terlebih dahulu.");return;}
      async(()-> { requestedOffice.checkSession(); requestedOffice.refreshProjects(requestedContext.site());
       JSONArray queues=requestedOffice.queueGroup(requestedContext.site(),requestedContext.day(),group,
        packet.version(),packet.fingerprint());
       // An empty queue list means nothing is left to send for this version.
       if(queues.length()==0) return "Semua perubahan sudah diterima server.";
       // Delivery starts from the first returned queue id. The message reports the received and
       // total parts, plus the service message when the group is not complete.
       JSONObject result=requestedOffice.deliverGroup(queues.optJSONObject(0).optString("id"));
       return (result.optBoolean("complete")
        ? "Laporan dan foto diterima server. "+result.optInt("received")+" bagian selesai."
        : "Terkonfirmasi "+result.optInt("received")+" dari "+result.optInt("total")
        + " bagian. Antrean tetap disimpan di perangkat. "+result.optString("message"));
      }); });
    }
    // A LinkedHashMap keeps batches in their first-seen, newest-date-first order. Queues without a
    // batch id get their own card.
    LinkedHashMap<String,List<QueueHead>> groups=new LinkedHashMap<>();
    for(QueueHead queue:snapshot.head().queues()){
     if(queue.batchId().isBlank()) cur.card(queue.date()+" · versi "+queue.version(),
      queue.state(),()->requestedHost.open("office:queue:"+queue.id()));
     else groups.computeIfAbsent(queue.batchId(),key->new ArrayList<>()).add(queue);
    }
    for(List<QueueHead> group:groups.values()){
     // Parts are sorted by batchIndex, and the card opens the lowest-index part. Example:
     // batchCount 3 with two local parts, one received, reads "1 dari 3" and adds the
     // incomplete-group note.
     group.sort(Comparator.comparingInt(QueueHead::batchIndex));QueueHead first=group.get(0);
     long confirmed=group.stream().filter(QueueHead::received).count();
     cur.card(first.date()+" · "+first.batchCount()+" bagian pengiriman",
      confirmed+" dari "+first.batchCount()+" bagian terkonfirmasi"+(group.size()==first.batchCount()?"":" · kelompok lokal belum lengkap"),
      ()->requestedHost.open("office:queue:"+first.id()));
    }
    // One send button per open request. The label carries the simulation word when this read was
    // in QA mode.
    for(RequestHead item:snapshot.requests()) reqUi.button(
     "Kirim permintaan "+(requestedContext.qa()?"SIMULASI ":"")+item.reference()+" ke layanan",false,()->{
     // The QA flag comes from the read context, but project is read at tap time.
     String selected=project;boolean qa=requestedContext.qa();async(()-> { JSONObject response=requestedOffice.sendRequest(requestedContext.site(),item.id(),
      item.revision(),selected,qa); if(requestedOffice.requestRequiresServerCheck(response.optString("id")))
       return "Jawaban tersimpan pada antrean pemulihan. Periksa permintaan dari layanan dalam mode yang sama untuk mengonfirmasi statusnya.";
      return response.optString("state").equals("received")
       ? "Permintaan diterima layanan sesuai hash dan mode tersimpan. Belum menjadi DO atau penerimaan barang."
       : response.optString("message","Permintaan tetap dalam antrean lokal."); }); });
    for(String state:snapshot.requestStates()) reqUi.text(state);
    // The empty-cache text is written even while the pane is hidden.
    if(snapshot.caches().isEmpty()) cacheUi.text(
     "Hasil pemantauan server belum tersedia untuk akun dan proyek ini. "
      + "Periksa data layanan setelah akun serta proyek dikonfirmasi. Catatan lokal tetap tersedia.");
    for(CacheHead cacheHead:snapshot.caches()){
     cacheUi.card(cacheHead.title(),cacheHead.description(),null);
     for(String line:cacheHead.lines()) cacheUi.text(line);
    }
   });});
 }
 private static boolean qaBuild() {
  return NativeQaBuild.current();
 }
 /**
  * Returns null when there is no logged-in actor or the row has no response. The returned card
  * lists requests, or dispatches and receipts, depending on the row kind.
  */
 private static CacheHead cacheHead(JSONObject row,JSONObject actor) {
  if(actor==null) return null; JSONObject response=row.optJSONObject("response");
  if(response==null) return null;
  String title=row.optString("kind").equals("requests")?"Permintaan dari server":"DO dan penerimaan dari server";
  // The account name falls back from displayName to username, and then to a default label.
  String account=actor.optString("displayName",actor.optString("username","Akun aktif"));
  ArrayList<String> lines=new ArrayList<>();
  // The checked time goes through when, and a simulation line is added when the response has isQA
  // set.
  String description="Akun: "+account+"\nTerakhir diperiksa: "+when(row.optString("checkedAt"))
   +(response.optBoolean("isQA")?"\nSIMULASI / UJI TERPISAH":"")+"\nData pemeriksaan terakhir akun ini, terpisah dari saldo lokal.";
  lines.add("Daftar server hanya untuk dilihat; belum bisa melanjutkan DO dari perangkat ini.");
  if(row.optString("kind").equals("requests")){
   JSONArray requests=response.optJSONArray("requests");
   // Each request entry adds a line for its reference, site and purpose, and one line per item
   // with name, quantity and unit.
   if(requests!=null)for(int i=0;i<requests.length();i++){JSONObject item=requests.optJSONObject(i).optJSONObject("request");lines.add("Permintaan "+item.optString("reference")+" · "+item.optString("site")+"\n"+item.optString("purpose"));JSONArray items=item.optJSONArray("items");if(items!=null)for(int j=0;j<items.length();j++){JSONObject part=items.optJSONObject(j);lines.add(part.optString("name")+" · "+part.optString("quantity")+" "+part.optString("unit"));}}
  } else {
   JSONArray dispatches=response.optJSONArray("dispatches");
   // Each dispatch adds a transfer line and one line per item. An item without a source object is
   // labelled generically and shown with no unit.
   if(dispatches!=null)for(int i=0;i<dispatches.length();i++){JSONObject item=dispatches.optJSONObject(i).optJSONObject("transfer");lines.add("DO "+item.optString("reference")+" · "+item.optString("sourceSite")+" ke "+item.optString("targetSite")+"\nPembawa: "+item.optString("driver")+" · "+item.optString("date"));JSONArray items=item.optJSONArray("items");if(items!=null)for(int j=0;j<items.length();j++){JSONObject part=items.optJSONObject(j);JSONObject source=part.optJSONObject("source");lines.add((source==null?"Barang":source.optString("name"))+" · "+part.optString("quantity")+" "+(source==null?"":source.optString("unit")));}}
   JSONArray receipts=response.optJSONArray("receipts");
   // Each receipt adds its reference, person and date.
   if(receipts!=null)for(int i=0;i<receipts.length();i++){JSONObject item=receipts.optJSONObject(i).optJSONObject("receipt");lines.add("Bukti penerimaan "+item.optString("reference")+"\n"+item.optString("person")+" · "+item.optString("date"));}
  }
  return new CacheHead(title,description,List.copyOf(lines));
 }
 /**
  * Decides whether a message describes a failed connection rather than an answer from the service.
  * Example: "java.net.SocketTimeoutException: timeout" gives true, while "HTTP 404 not found"
  * gives false.
  */
 static boolean transportMessage(String message) {
  if (message == null || message.isBlank()) return false;
  String normalized = message.trim().toLowerCase(Locale.ROOT);
  // Quotes are replaced so JSON-like text such as "status":404 still matches the status pattern.
  String structured = normalized.replace('"', ' ');
  // A 4xx status is an answer from the service, not a broken connection.
  if (structured.matches("(?s).*\\b(?:http(?:/\\d(?:\\.\\d)?)?(?:\\s+(?:status|code))?|status(?:\\s+code)?|response\\s+code)\\s*[:=]?\\s*4\\d\\d\\b.*")
    || structured.matches("(?s)^(?:error\\s*[:=]?\\s*)?4\\d\\d\\b.*")) return false;
  // An optional java.io, java.net or org.json exception class prefix is allowed before the failure
  // phrase.
  String prefix = "(?:(?:java\\.(?:io|net)\\.[a-z]+exception|org\\.json\\.jsonexception):\\s*)?";
  String failure = prefix + "(?:unexpected end of stream\\b|end of input at character 0\\b"
   + "|failed to connect(?:\\s+to\\s|$)|unable to resolve host\\s|connection reset\\b"
   + "|connection refused\\b|connection closed\\b|socket closed\\b"
   + "|(?:read|connect) timed out\\b|timeout$)";
  // A failure phrase at the very start of the message is enough.
  if (Pattern.compile("^" + failure).matcher(normalized).find()) return true;
  // Other messages are checked further only if they start as group progress, such as
  // "Terkonfirmasi 1 dari 3 bagian".
  if (!normalized.matches("(?s)^(?:(?:diterima|terkonfirmasi)\\s+)?\\d+\\s+dari\\s+\\d+\\s+bagian\\b.*")) return false;
  // In a progress message, the failure phrase may come after a line break or after a sentence
  // ending, which matches how the send action appends the service message.
  return Pattern.compile("(?:^|[\\r\\n]|\\.\\s+)" + failure).matcher(normalized).find();
 }
 /**
  * Connection failures are replaced with fixed guidance about checking this version's status.
  * Other messages pass through unchanged, and null becomes an empty string.
  */
 static String displayMessage(String message) {
  if(transportMessage(message)) return "Konfirmasi server belum terbaca lengkap. Catatan, foto, dan antrean yang sudah ada tetap tersimpan di perangkat. Jika laporan sudah memiliki antrean, pilih Periksa status versi ini sebelum mencoba kirim versi yang sama. Jika belum ada antrean, periksa sambungan lalu lanjutkan laporan yang sudah disiapkan. Tidak perlu membuat laporan baru.";
  return message==null?"":message;
 }
 /**
  * For the states auth_required, conflict and invalid, the raw message is shown even when it looks
  * like a transport error.
  */
 static String displayMessage(String message,String failureState) {
  if(Set.of("auth_required","conflict","invalid").contains(failureState==null?"":failureState))
   return message==null?"":message;
  return displayMessage(message);
 }
 /**
  * Shows the user-facing text. The raw text is added only when technical details are allowed and
  * the shown text differs from it.
  */
 private void showMessage(String message,String failureState,boolean allowTechnical){
  String shown=displayMessage(message,failureState); ui.text(shown);
  if(allowTechnical&&!shown.equals(message)) ui.text("Rincian sambungan: "+message);
 }
 /**
  * Maps stored delivery states to labels. Any unknown or empty state falls to the generic "not yet
  * successful" label.
  */
 private static String state(String value) {
  return switch(value){
   case "received" -> "Diterima server sesuai hash";
   case "pending" -> "Antrean lokal — belum ada tanda terima";
   case "sending" -> "Percobaan berlangsung / status perlu diperiksa";
   case "waiting_base" -> "Menunggu pemeriksaan antrean sebelumnya";
   case "conflict" -> "Isi atau versi perlu diperiksa";
   case "auth_required" -> "Perlu sesi / cakupan server";
   default -> "Percobaan belum berhasil; antrean tetap tersimpan";
  };
 }
 /**
  * Returns the nested conflict object of the queue's review, or null when either level is missing.
  */
 private static JSONObject reviewCase(JSONObject queue) {
  JSONObject review=queue.optJSONObject("conflictReview");
  return review==null?null:review.optJSONObject("conflict");
 }
 private String displayState(JSONObject queue) {
  return displayState(queue, office.requiresServerCheck(queue.optString("id")));
 }
 /**
  * A pending server check wins over every other state. Otherwise the conflict review decides, and
  * without a review the plain delivery state is used.
  */
 private static String displayState(JSONObject queue, boolean serverCheck) {
  if (serverCheck)
   return "Dipulihkan dari cadangan · periksa status server";
  JSONObject review=reviewCase(queue), reconciliation=queue.optJSONObject("reconciliation");
  if(review==null) return state(queue.optString("state"));
  if(review.optString("status").equals("resolved")) {
   if(reconciliation!=null&&reconciliation.optString("state").equals("applied"))
    return "Pemeriksaan selesai · catatan perangkat sudah disamakan";
   return "Pemeriksaan pengelola selesai · catatan lokal tetap disimpan";
  }
  return "Menunggu pemeriksaan pengelola";
 }
 /**
  * Shows an ISO instant in Asia/Makassar time with the WITA suffix and an Indonesian locale. Text
  * that cannot be parsed is returned unchanged.
  */
 private static String when(String iso){
  try{return Instant.parse(iso).atZone(ZoneId.of("Asia/Makassar"))
   .format(DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm",Locale.forLanguageTag("id-ID")))+" WITA";}catch(Exception ignored){return iso;}
 }
 /**
  * Draws the conflict-review section of a queue detail: submit when in conflict, the manager's
  * decision when resolved, otherwise the waiting state plus a lookup button.
  */
 private void reviewControls(String id,JSONObject queue){
  boolean serverCheck=office.requiresServerCheck(id);
  if(serverCheck)ui.text("Riwayat pemeriksaan ini berasal dari cadangan. Periksa kembali hasil atau pilihan pengelola ke server; cadangan tidak memberi keputusan baru.");
  JSONObject review=reviewCase(queue);
  // Without a review case, only a queue in conflict state can be submitted. Any earlier review
  // message is still shown.
  if(review==null){
   if(queue.optString("state").equals("conflict")){
    ui.text("Laporan perangkat ini berbeda dari laporan server. Pengelola perlu memeriksa kedua laporan beserta fotonya.");
    ui.button("Kirim untuk diperiksa pengelola",true,()->async(() -> office.conflictReview(id,queue.optInt("revision"),"submit").optJSONObject("conflictReview").optString("message")));
   }
   JSONObject previous=queue.optJSONObject("conflictReview");
   if(previous!=null&&!previous.optString("message").isBlank()) showMessage(previous.optString("message"),previous.optString("state"),technicalDetails);
   return;
  }
  JSONObject resolution=review.optJSONObject("resolution");
  // A resolved review counts only when it also carries a resolution object.
  if(review.optString("status").equals("resolved")&&resolution!=null){
   ui.text(serverCheck?"Riwayat keputusan pengelola dalam cadangan":"Pemeriksaan pengelola selesai").setTypeface(null,Typeface.BOLD);
   ui.text(resolution.optString("decision").equals("keep_server")
    ? "Pengelola memilih laporan yang sudah ada di server."
    : "Pengelola memilih koreksi dari perangkat ini sebagai laporan server baru.");
   JSONObject result=resolution.optJSONObject("resultReceipt");
   ui.text("Hasil keputusan: laporan server versi "
    +(result==null?"belum tersedia":result.optInt("version"))+".\nDiperiksa oleh "
    +resolution.optString("reviewedName")+" · "+when(resolution.optString("reviewedAt"))
    +"\nAlasan: "+resolution.optString("reason"));
   JSONObject reconciliation=queue.optJSONObject("reconciliation");
   // applied is true only when the device reconciliation state is "applied".
   boolean applied=reconciliation!=null&&reconciliation.optString("state").equals("applied");
   ui.text(applied&&serverCheck
    ? "Cadangan mencatat riwayat penyelarasan. Periksa kembali pilihan pengelola sebelum memakai riwayat ini sebagai dasar koreksi."
    : applied
    ? "Catatan perangkat sudah disamakan setelah Anda mengonfirmasi. "
     + "Isi sebelumnya dan foto tetap tersedia dalam riwayat."
    : "Paket dan foto sebelum pemeriksaan tetap disimpan. "
     + "Tinjau pilihan pengelola, lalu samakan catatan perangkat sebelum membuat koreksi berikutnya.");
   // Each of the three labels opens the same align route; the wording depends on applied and
   // serverCheck.
   ui.button(applied&&serverCheck?"Periksa riwayat pilihan pengelola":applied?"Lihat hasil penyelarasan":"Samakan dengan pilihan pengelola",true,
    ()->host.open("office:align:"+id));
  } else {
   ui.text("Menunggu pemeriksaan pengelola.\nDiajukan oleh "+review.optString("submittedName")
    +" · "+when(review.optString("submittedAt"))+"\nPengajuan ini belum mengganti laporan server.");
  }
  // Looks up the review outcome on the service using the queue revision.
  ui.button("Periksa hasil pemeriksaan",resolution==null,()->async(() -> office.conflictReview(id,queue.optInt("revision"),"lookup").optJSONObject("conflictReview").optString("message")));
  JSONObject previous=queue.optJSONObject("conflictReview");
  // Earlier review messages are repeated here only for the failed and auth_required states.
  if(previous!=null&&List.of("failed","auth_required").contains(previous.optString("state")))showMessage(previous.optString("message"),previous.optString("state"),technicalDetails);
 }
 /**
  * Volatile because reconciliation jobs read it on the worker through alignmentActive.
  */
 private volatile long reconciliationEpoch;
 /**
  * The preview id and queue id produced in this screen instance. Applying requires both to match,
  * so a preview restored from storage cannot be applied without checking again.
  */
 private String readyPreview="", readyQueue="";
 private boolean alignmentChecked;
 private AlertDialog alignmentConfirmation; private final ArrayList<Bitmap> alignmentBitmaps=new ArrayList<>();
 /**
  * Bumping the epoch makes alignmentActive false for any running or confirming reconciliation. It
  * also clears the ready preview and checkbox and dismisses an open confirmation.
  */
 private void invalidateAlignment(){reconciliationEpoch++;readyPreview="";readyQueue="";alignmentChecked=false;
  if(alignmentConfirmation!=null){alignmentConfirmation.dismiss();alignmentConfirmation=null;}}
 private boolean lifecycleRegistered;
 /**
  * Pausing the host activity invalidates alignment, so a confirmation cannot outlast leaving the
  * app. Resuming on an align route refreshes the view so it asks for a new check.
  */
 private final Application.ActivityLifecycleCallbacks lifecycle=new Application.ActivityLifecycleCallbacks(){
  @Override public void onActivityPaused(Activity value){if(host!=null&&value==host.activity())invalidateAlignment();}
  @Override public void onActivityResumed(Activity value){
   if(!closed&&officeVisible&&host!=null&&value==host.activity()
       &&officeRoute.startsWith("office:align:"))host.refresh();}
  @Override public void onActivityCreated(Activity value,Bundle state){}
  @Override public void onActivityStarted(Activity value){}
  @Override public void onActivityStopped(Activity value){}
  @Override public void onActivitySaveInstanceState(Activity value,Bundle state){}
  @Override public void onActivityDestroyed(Activity value){}};
 /**
  * Registered once per instance; close unregisters the callbacks.
  */
 private void watchLifecycle(){if(!lifecycleRegistered){host.activity().getApplication()
  .registerActivityLifecycleCallbacks(lifecycle);lifecycleRegistered=true;}}
 /**
  * Recycles every decoded preview and alignment photo and empties the list. It is called before
  * each render and on close.
  */
 private void releaseAlignmentPhotos() {
  for (Bitmap bitmap : alignmentBitmaps) if (!bitmap.isRecycled()) bitmap.recycle();
  alignmentBitmaps.clear();
 }
 private boolean alignmentActive(long expected){return !closed&&expected==reconciliationEpoch;}
 private void runReconciliation(String id,JSONObject queue,boolean apply){runReconciliation(id,queue,apply,false);}
 /**
  * Prepares a preview (current or historical) or applies one on the worker. The UI result is used
  * only if the epoch and context captured here are still current.
  */
 private void runReconciliation(String id,JSONObject queue,boolean apply,boolean historicalPreview){
  if(closed)return;
  if(busy||work.isRunning()){host.message("Tunggu pemeriksaan yang sedang berjalan.");return;}
  String previewId=readyPreview;
  // Applying needs a preview for this queue from this session and a ticked checkbox; otherwise the
  // user is asked to check again.
  if(apply&&(!readyQueue.equals(id)||previewId.isBlank()||!alignmentChecked)){host.message("Periksa kembali pilihan pengelola dan isi yang akan disamakan.");return;}
  final NativeFeatureHost target=host; final NativeOffice targetOffice=office;
  final ReadContext requestedContext=readContext();
  final long epoch=reconciliationEpoch; final int revision=queue.optInt("revision");
  final boolean serverCheck=office.requiresServerCheck(id);
  final JSONObject[] result=new JSONObject[1]; final String[] failure={""};
  final boolean[] completedByServerCheck={false};
  // The ready state is cleared before the job, so each apply needs a fresh preview and
  // confirmation.
  readyPreview="";readyQueue="";alignmentChecked=false;busy=true;cancelRead();host.refresh();
  work.submit(()->{try{if(closed||Thread.currentThread().isInterrupted()
   ||!requestedContext.equals(readContext()))
   throw new IllegalStateException("Halaman atau pilihan berubah. Periksa kembali sebelum melanjutkan.");
   // The office gets an alignmentActive supplier, so it can stop when the screen invalidates the
   // epoch mid-run.
   result[0]=apply?targetOffice.applyReconciliation(id,revision,previewId,()->alignmentActive(epoch))
    :historicalPreview
    ? targetOffice.prepareHistoricalReconciliation(id,revision,()->alignmentActive(epoch))
    : targetOffice.prepareReconciliation(id,revision,()->alignmentActive(epoch));
   // For a queue restored from backup, a plain re-check that returns "applied" and clears the
   // server-check flag counts as confirmed. The message then says nothing was applied again.
   completedByServerCheck[0]=serverCheck&&!apply&&result[0]!=null
    ?"applied".equals(result[0].optJSONObject("reconciliation")==null?null
     :result[0].optJSONObject("reconciliation").optString("state"))
     &&!targetOffice.requiresServerCheck(id):false;
  }catch(Exception ex){failure[0]=ex.getMessage()==null
   ?"Pemeriksaan belum selesai. Catatan dan foto lama tetap disimpan."
   :ex.getMessage();}},()->{
   if(closed)return;
   target.activity().runOnUiThread(()->{busy=false;if(closed||host!=target
       ||office!=targetOffice||target.activity().isFinishing()
       ||target.activity().isDestroyed()||!officeVisible)return;
    // A stale result is dropped. The view refreshes only when it is still on an align route.
    if(!alignmentActive(epoch)||!requestedContext.site().equals(target.site())
     ||!requestedContext.route().equals(officeRoute)||!requestedContext.day().equals(day)
     ||!requestedContext.project().equals(project)
     ||requestedContext.qa()!=(qaBuild()&&qaExchange)){
     if(officeRoute.startsWith("office:align:"))target.refresh();return;}
    JSONObject body=result[0]==null?null:result[0].optJSONObject("reconciliation");
    // A "preview" result becomes the ready preview for this queue, which enables the checkbox and
    // the apply button.
    if(body!=null&&"preview".equals(body.optString("state"))){readyQueue=id;readyPreview=body.optString("previewId");}
    // Message priority: failure text, then the restored-queue confirmation, then the
    // unreadable-result text, then the service message.
    target.message(!failure[0].isBlank()?failure[0]:completedByServerCheck[0]
     ?"Pilihan pengelola sudah diperiksa kembali ke server. Catatan dan riwayat tidak diterapkan ulang."
     :body==null?"Hasil belum dapat dibaca. Buka kembali antrean."
     :body.optString("message","Hasil pemeriksaan diperbarui."));
    target.refresh();});});
 }
 /**
  * Draws the alignment view for a queue at the current site. It needs a resolved review with a
  * resolution before offering any preview or apply.
  */
 private void alignment(String id){
  JSONObject queue=office.get(id);
  if(queue==null||!queue.optString("site").equals(host.site())){ui.text("Antrean tidak ditemukan pada lokasi ini.");return;}
  JSONObject review=reviewCase(queue),resolution=review==null?null:review.optJSONObject("resolution");
  ui.title("Samakan catatan di perangkat",host.site()+" · "+queue.optString("date"));
  if(busy)ui.text("Sedang memeriksa pilihan pengelola. Tunggu sebentar...");
  if(review==null||!review.optString("status").equals("resolved")||resolution==null){
   ui.text("Pemeriksaan pengelola belum selesai. Catatan perangkat belum diubah.");
   ui.button("Kembali ke pengajuan",false,()->host.open("office:queue:"+id));return;}
  final JSONObject reconciliation=queue.optJSONObject("reconciliation");
  JSONObject preview=reconciliation==null?null:reconciliation.optJSONObject("preview");
  JSONObject selected=reconciliation==null?null:reconciliation.optJSONObject("selectedReceipt");
  // If no selected receipt is stored yet, the resolution's result receipt is shown as the chosen
  // version.
  if(selected==null)selected=resolution.optJSONObject("resultReceipt");
  ui.card("Pilihan pengelola",(resolution.optString("decision").equals("keep_server")?"Pertahankan laporan server":"Gunakan seluruh laporan petugas")+(selected==null?"":" · versi "+selected.optInt("version"))+"\n"+resolution.optString("reviewedName")+" · "+when(resolution.optString("reviewedAt"))+"\nAlasan: "+resolution.optString("reason"),null);
  boolean applied=reconciliation!=null&&reconciliation.optString("state").equals("applied");
  boolean serverCheck=office.requiresServerCheck(id);
  // "head_changed" means the server moved past the manager's choice. historicalResult marks a
  // preview of that older choice.
  boolean staleSelection=reconciliation!=null&&reconciliation.optString("state").equals("head_changed");
  boolean historicalSelection=reconciliation!=null&&reconciliation.optBoolean("historicalResult");
  ui.text(applied&&serverCheck
   ? "Riwayat penyelarasan ini berasal dari cadangan. Periksa kembali pilihan pengelola sebelum memakainya sebagai dasar koreksi. Pemeriksaan tidak menerapkan ulang catatan."
   : applied
   ? "Catatan perangkat sudah disamakan setelah konfirmasi Anda. Isi sebelumnya dan foto tetap disimpan dalam riwayat; paket pengajuan lama tetap menjadi bukti."
   : "Lihat isi dan foto pilihan pengelola sebelum menerapkan. Isi perangkat sekarang tidak akan ditimpa tanpa konfirmasi. Catatan dan foto sebelumnya tetap disimpan dalam riwayat.");
  if(applied&&serverCheck)ui.button("Periksa kembali pilihan pengelola",true,
   ()->runReconciliation(id,queue,false)).setEnabled(!busy);
  if(staleSelection||historicalSelection)ui.card(
   "Server sudah mempunyai laporan lebih baru",historicalWarning(reconciliation),null);
  if(preview!=null&&preview.optBoolean("newerLocalChanges"))
   ui.card("Ada perubahan perangkat setelah pengajuan",applied
    ? "Nilai perangkat yang diperbarui setelah pengajuan sudah diarsipkan bersama "
     + "fotonya saat Anda mengikuti pilihan pengelola. Riwayat tetap dapat dibuka."
    : "Nilai perangkat terbaru ditampilkan pada bagian Sebelum disamakan di bawah. "
     + "Jika Anda mengikuti pilihan pengelola, perubahan terbaru ini beserta fotonya "
     + "akan diarsipkan dalam riwayat, bukan dihapus.",null);
  if(reconciliation!=null&&reconciliation.optString("state").equals("checking")&&!busy)
   ui.text("Pemeriksaan sebelumnya terhenti. Periksa kembali pilihan pengelola untuk melanjutkan; catatan perangkat belum disamakan.");
  else if(reconciliation!=null&&!reconciliation.optString("message").isBlank())ui.text(reconciliation.optString("message"));
  if(applied&&!reconciliation.optString("appliedAt").isBlank())ui.text("Disamakan pada "+when(reconciliation.optString("appliedAt")));
  JSONArray rows=preview==null?null:preview.optJSONArray("rows");
  // The preview lists counts and each row's value before and after, with an empty or "null" value
  // shown as "Tidak ada".
  if(preview!=null){ui.text(preview.optInt("sourceCount")+" catatan dan acuan unit · "+preview.optInt("photoCount")+" foto pilihan pengelola");
   if(preview.optInt("preservedDraftCount")>0)ui.text(preview.optInt("preservedDraftCount")+" draf yang dikecualikan tetap tersimpan dan tidak ikut disamakan.");
   if(rows!=null)for(int i=0;i<rows.length();i++){JSONObject row=rows.optJSONObject(i);if(row==null)continue;
    ui.card(row.optString("label","Isi catatan"),"Sebelum disamakan: "+shownValue(row,"before")+"\nPilihan pengelola: "+shownValue(row,"after"),null);}
  }
  // photosOk is computed while drawing the photos. The apply button stays disabled unless every
  // photo decodes and the count matches.
  boolean photosOk=preview!=null&&alignmentPhotos(preview.optJSONArray("photos"),preview.optInt("photoCount"));
  JSONArray blockers=reconciliation==null?null:reconciliation.optJSONArray("blockers");
  if(blockers!=null)for(int i=0;i<blockers.length();i++)ui.text(blockers.optString(i));
  if(applied){
   ui.text("Untuk koreksi berikutnya, buka catatan yang sudah disamakan lalu pilih Edit catatan. Gunakan alasan perubahan seperti biasa.");
   LinkedHashSet<String> routes=new LinkedHashSet<>();
   if(rows!=null)for(int i=0;i<rows.length();i++){JSONObject row=rows.optJSONObject(i);if(row==null)continue;
    // Only routes that look like "detail:" plus 36 hex or dash characters get buttons. The set
    // removes duplicates, and the first button is the primary one.
    String route=row.optString("route");if(route.matches("detail:[a-f0-9-]{36}")&&routes.add(route))
     ui.button("Buka catatan · "+row.optString("label","Pekerjaan"),routes.size()==1,()->host.open(route));}
   if(routes.isEmpty())ui.button("Buka pemeriksaan harian",true,()->host.open("field:daily"));
  } else {
   // A preview counts as current only when its stored preview id equals the one prepared in this
   // session. A stored preview from earlier must be checked again first.
   boolean currentPreview=reconciliation!=null&&reconciliation.optString("state").equals("preview")
    &&readyQueue.equals(id)&&!readyPreview.isBlank()
    &&readyPreview.equals(reconciliation.optString("previewId"));
   boolean staleRestoredPreview=reconciliation!=null&&reconciliation.optString("state").equals("preview")
    &&!currentPreview;
   if(staleRestoredPreview)ui.text("Pratinjau ini tersimpan dari pemeriksaan sebelumnya. "
    + "Periksa kembali pilihan pengelola sebelum menerapkan.");
   // With a changed server head, the user has to review the older choice through a confirmation
   // dialog first.
   if(staleSelection)ui.button("Tinjau pilihan pengelola sebelumnya",true,
    ()->confirmHistoricalAlignment(id,queue,reconciliation)).setEnabled(!busy);
   // The check button is primary only when there is no current preview and no stale selection; a
   // historical selection goes through the dialog.
   ui.button(historicalSelection
    ? "Periksa ulang pilihan pengelola sebelumnya"
    : currentPreview?"Periksa ulang isi pilihan pengelola":"Periksa isi yang akan disamakan",
    !currentPreview&&!staleSelection,() -> {
    if(historicalSelection)confirmHistoricalAlignment(id,queue,reconciliation);
    else runReconciliation(id,queue,false);
   }).setEnabled(!busy);
   if(currentPreview){
    Button[] apply=new Button[1];
    String confirmText=historicalSelection
     ? "Saya memahami ini pilihan pengelola sebelumnya dan sudah memeriksa isi serta fotonya"
     : "Saya sudah memeriksa isi dan foto pilihan pengelola";
    if(preview!=null&&preview.optBoolean("newerLocalChanges"))
     confirmText+=". Saya memahami perubahan perangkat setelah pengajuan akan diarsipkan bila mengikuti pilihan ini";
    // The checkbox enables apply only together with valid photos and an idle screen.
    ui.check(confirmText,alignmentChecked,value->{alignmentChecked=value;
     if(apply[0]!=null)apply[0].setEnabled(value&&photosOk&&!busy);});
    apply[0]=ui.button("Terapkan ke catatan perangkat",true,()->confirmAlignment(id,queue,reconciliation));
    apply[0].setEnabled(alignmentChecked&&photosOk&&!busy);
   }
  }
  ui.button("Kembali ke pengajuan",false,()->host.open("office:queue:"+id));
 }
 /**
  * Builds the warning that compares the manager's chosen version with the newest server version,
  * with fallback text when either receipt is missing.
  */
 private static String historicalWarning(JSONObject preview) {
  JSONObject selected=preview==null?null:preview.optJSONObject("selectedReceipt");
  JSONObject head=preview==null?null:preview.optJSONObject("headReceipt");
  return "Pilihan pengelola sebelumnya: versi "
   +(selected==null?"belum diketahui":selected.optInt("version"))+"."
   +"\nLaporan server terakhir diperiksa: versi "
   +(head==null?"belum diketahui":head.optInt("version"))+"."
   +"\n\nMenerapkan pilihan lama hanya menyamakan catatan perangkat. Laporan "
   +"server yang lebih baru tidak diganti. Koreksi berikutnya tetap memakai "
   +"dasar pilihan lama dan perlu diperiksa lagi bila berbeda dari server.";
 }
 /**
  * Asks before previewing an older choice. The epoch captured when the dialog opens must still
  * hold when the user confirms.
  */
 private void confirmHistoricalAlignment(String id,JSONObject queue,JSONObject preview) {
  if(busy)return;
  JSONObject selected=preview==null?null:preview.optJSONObject("selectedReceipt");
  JSONObject head=preview==null?null:preview.optJSONObject("headReceipt");
  if(selected==null||head==null){
   host.message("Bukti pilihan lama atau versi server belum lengkap. Periksa kembali laporan server.");return;
  }
  long expected=reconciliationEpoch;
  alignmentConfirmation=new AlertDialog.Builder(host.activity())
   .setTitle("Tinjau pilihan pengelola sebelumnya?")
   .setMessage(historicalWarning(preview)+"\n\nLangkah ini membuka pratinjau "
    + "isi dan foto versi "+selected.optInt("version")
    + ". Catatan perangkat belum diterapkan; konfirmasi terpisah tetap diperlukan.")
   .setNegativeButton("Kembali",null)
   .setPositiveButton("Ya, tinjau versi "+selected.optInt("version"),(dialog,which)->{
    alignmentConfirmation=null;
    if(!alignmentActive(expected)){host.message("Halaman atau sesi berubah. "
     + "Periksa kembali versi server.");return;}
    runReconciliation(id,queue,false,true);
   }).create();
  // The field is cleared on any dismissal, so invalidateAlignment does not dismiss a dialog that
  // is already closed.
  alignmentConfirmation.setOnDismissListener(dialog->alignmentConfirmation=null);
  alignmentConfirmation.show();
 }
 private static String shownValue(JSONObject row,String key){
  String value=row.optString(key).trim();
  return value.isEmpty()||value.equals("null")?"Tidak ada":value;
 }
 /**
  * Draws the manager's photos and returns whether all of them are usable. Example: expected 3 with
  * 2 photos gives false and a count notice, while null photos pass only when expected is 0.
  */
 private boolean alignmentPhotos(JSONArray photos,int expected){
  if(photos==null){
   if(expected>0)ui.text("Foto pilihan pengelola belum tersedia. Periksa kembali sebelum menerapkan.");
   return expected==0;
  }
  boolean ok=photos.length()==expected;
  if(photos.length()>0)ui.text("Foto pilihan pengelola").setTypeface(null,Typeface.BOLD);
  for(int i=0;i<photos.length();i++){
   JSONObject metadata=photos.optJSONObject(i);
   try{if(!NativeEvidence.valid(metadata))throw new IllegalArgumentException();
    BitmapFactory.Options options=new BitmapFactory.Options();
    // inSampleSize 2 decodes at half the width and height; the bitmaps are kept for later
    // recycling.
    options.inSampleSize=2;
    Bitmap bitmap=BitmapFactory.decodeFile(
     NativeEvidence.file(host.activity(),metadata).getAbsolutePath(),options);
    if(bitmap==null)throw new IllegalArgumentException();
    alignmentBitmaps.add(bitmap);
    ImageView view=new ImageView(host.activity());view.setAdjustViewBounds(true);
    view.setMaxHeight(ui.dp(300));view.setContentDescription("Foto pilihan pengelola "+(i+1));
    view.setImageBitmap(bitmap);ui.add(view,12);
   }catch(Exception ignored){
    ui.text("Foto "+(i+1)+" belum dapat dibaca. Periksa kembali sumber fotonya.");ok=false;
   }
  }
  if(photos.length()!=expected)ui.text("Jumlah foto belum sesuai hasil pemeriksaan. Periksa kembali sebelum menerapkan.");
  return ok;
 }
 /**
  * Shows a final confirmation before applying. It needs the ticked checkbox, and the preview id on
  * screen must still equal the ready preview.
  */
 private void confirmAlignment(String id,JSONObject queue,JSONObject preview){
  if(busy||!alignmentChecked||!readyQueue.equals(id)
      ||!readyPreview.equals(preview.optString("previewId"))){
   host.message("Periksa kembali isi pilihan pengelola terlebih dahulu.");return;}
  long expected=reconciliationEpoch;
  JSONObject selected=preview.optJSONObject("selectedReceipt"),body=preview.optJSONObject("preview");
  StringBuilder text=new StringBuilder("Catatan pada ").append(queue.optString("site"))
   .append(" tanggal ").append(queue.optString("date"))
   .append(" akan mengikuti pilihan pengelola").append(selected==null?"":" versi "+selected.optInt("version"))
   .append(".\n\n");
  JSONArray rows=body==null?null:body.optJSONArray("rows");
  // At most four rows are listed. Example: 6 rows gives four lines and "Dan 2 rincian lain".
  if(rows!=null)for(int i=0;i<Math.min(4,rows.length());i++){
   JSONObject row=rows.optJSONObject(i);if(row!=null)
    text.append(row.optString("label","Catatan")).append(": ")
     .append(shownValue(row,"before")).append(" → ")
     .append(shownValue(row,"after")).append('\n');
  }
  if(rows!=null&&rows.length()>4)
   text.append("Dan ").append(rows.length()-4).append(" rincian lain yang sudah Anda periksa.\n");
  text.append("\nIsi dan foto sebelum penyelarasan tetap tersedia dalam riwayat. ")
   .append("Ini belum mengirim koreksi baru.");
  if(body!=null&&body.optBoolean("newerLocalChanges"))text.append(
   "\nAda perubahan perangkat setelah pengajuan. Nilai lokal terbaru yang ditampilkan di atas dan fotonya akan diarsipkan dalam riwayat, bukan dihapus, ketika isi aktif mengikuti pilihan pengelola.");
  // For a historical result, the version warning is put in front of the message.
  if(preview.optBoolean("historicalResult"))text.insert(0,historicalWarning(preview)+"\n\n");
  String applyText=preview.optBoolean("historicalResult")&&selected!=null
   ? "Ya, samakan dengan versi "+selected.optInt("version")
   : "Ya, samakan catatan";
  alignmentConfirmation=new AlertDialog.Builder(host.activity())
   .setTitle(preview.optBoolean("historicalResult")
    ? "Terapkan pilihan pengelola sebelumnya?"
    : "Samakan dengan pilihan pengelola?")
   .setMessage(text.toString()).setNegativeButton("Periksa lagi",null)
   .setPositiveButton(applyText,(ignored,which)->{
    alignmentConfirmation=null;
    // Apply runs only if nothing changed the epoch while the dialog was open.
    if(!alignmentActive(expected)){host.message("Halaman atau sesi berubah. Periksa kembali pilihan pengelola.");return;}
    runReconciliation(id,queue,true);
   }).create();
  alignmentConfirmation.setOnDismissListener(ignored->alignmentConfirmation=null);
  alignmentConfirmation.show();
 }
 /**
  * Draws a queue's detail: state, batch info, review controls, server versions, receipt status and
  * delivery buttons, for a queue at the current site.
  */
 private void detail(String id) {
  JSONObject queue=office.get(id);
  if(queue==null||!queue.optString("site").equals(host.site())){ui.text("Antrean tidak ditemukan di lokasi ini.");return;}
  // Opening another queue hides technical details again.
  if(!detailId.equals(id)){detailId=id;technicalDetails=false;}
  ui.title("Antrean laporan "+queue.optString("date"),displayState(queue));
  ui.text("Versi lokal "+queue.optInt("version")+" · percobaan kirim "+queue.optInt("attempts"));
  JSONObject deltaMode=queue.optJSONObject("envelope").optJSONObject("packet").optJSONObject("deltaMode");
  if(deltaMode!=null){
   ui.text("Bagian "+deltaMode.optInt("batchIndex")+" dari "+deltaMode.optInt("batchCount")
    +" · "+deltaMode.optInt("sourceCount")+" sumber terpilih. Catatan yang tidak ada di bagian ini tetap tersimpan.");
   ui.button("Kirim / lanjutkan seluruh kelompok",true,()->async(() -> {
    JSONObject result=office.deliverGroup(id);
    return result.optInt("received")+" dari "+result.optInt("total")+" bagian terkonfirmasi."
     +(result.optBoolean("complete")?" Seluruh kelompok selesai.":" "+result.optString("message"));}));
  }
  boolean serverCheck=office.requiresServerCheck(id);
  reviewControls(id,queue);
  JSONObject reviewCase=reviewCase(queue);
  JSONObject head=queue.optJSONObject("currentReceipt"),reviewHead=reviewCase==null?null:reviewCase.optJSONObject("currentReceipt");
  // The review's receipt replaces the queue's receipt when its version is the same or newer.
  if(reviewHead!=null&&(head==null||reviewHead.optInt("version")>=head.optInt("version")))head=reviewHead;
  if(head!=null)ui.text((serverCheck?"Acuan historis dalam cadangan: versi ":"Versi di server: ")
   +head.optInt("version")+" · diterima "+when(head.optString("acceptedAt"))
   +"\nLaporan dan foto lokal tetap tersimpan; pemeriksaan ini tidak mengganti isi perangkat otomatis.");
  JSONObject base=queue.optJSONObject("envelope").optJSONObject("baseReceipt");
  if(base!=null)ui.text((serverCheck?"Dasar koreksi dalam cadangan: versi "
   :"Dasar koreksi: laporan server versi ")+base.optInt("version"));
  // The plain queue message is shown only when there is no review case and no pending server
  // check.
  if(reviewCase==null&&!serverCheck&&!queue.optString("message").isBlank())
   ui.text(displayMessage(queue.optString("message"),queue.optString("state")));
  if(technicalDetails)ui.button("Lihat isi paket beku",false,()->preview(queue));
  JSONObject receipt=queue.optJSONObject("receipt");
  if(serverCheck)
   ui.text("Status pengiriman berasal dari cadangan dan belum diperiksa "
    + "pada server. Pilih Periksa status versi ini. Laporan yang belum "
    + "mempunyai tanda terima dapat dikirim dengan identitas asal yang sama.");
  // A backup receipt is labelled as historical; a live receipt is checked against the queue
  // content before it is called received.
  if(receipt!=null)
   if(serverCheck)
    ui.text("Tanda terima historis dari cadangan · "+when(receipt.optString("acceptedAt"))
     + ". Ini belum menjadi konfirmasi server pada pemulihan ini.");
   else if (NativeOffice.receiptMatches(queue, receipt)) {
    ui.text("Versi lokal ini diterima server pada "
     + when(receipt.optString("acceptedAt")));
    if (technicalDetails) {
     JSONObject archive = receipt.optJSONObject("officeArchive");
     ui.text(archive == null ? "Arsip server tambahan: belum dikonfirmasi."
      : "Arsip server tambahan dikonfirmasi untuk laporan yang sama.");
     ui.text(receipt.isNull("wallReadAt") || !receipt.has("wallReadAt")
      ? "Belum ada bukti browser Wall membaca versi ini."
      : "Browser Wall membaca: " + when(receipt.optString("wallReadAt"))
       + ". Ini bukan persetujuan manusia.");
    }
   } else ui.text("Tanda terima belum cocok dengan isi antrean; periksa status layanan.");
  // The send button is hidden during a review case, and for a restored queue whose receipt already
  // matches.
  if(reviewCase==null&&(!serverCheck||!NativeOffice.receiptMatches(queue,receipt)))
   ui.button("Kirim / coba versi yang sama",!queue.optString("state").equals("conflict"),()->async(() -> {
    office.delivery(id,queue.optInt("revision"),"send");return "Percobaan selesai. Baca status dan bukti versi ini.";}));
  // send, lookup, latest and archive are the delivery actions used here, all at the queue's stored
  // revision.
  ui.button("Periksa status versi ini",false,()->async(() -> { office.delivery(id,queue.optInt("revision"),"lookup"); return "Status versi diperiksa dari layanan."; }));
  ui.button("Periksa versi terbaru server",false,()->async(() -> { office.delivery(id,queue.optInt("revision"),"latest"); return "Versi layanan diperiksa. Isi dan foto lokal tidak diganti."; }));
  if(technicalDetails&&receipt!=null&&!serverCheck)
   ui.button("Minta konfirmasi arsip ulang",false,()->async(() -> {
    office.delivery(id,queue.optInt("revision"),"archive");
    return "Permintaan arsip selesai. Baca konfirmasi pada bukti versi ini."; }));
  ui.text("Kirim dan periksa membutuhkan sesi serta proyek yang baru diperiksa pada akses kantor.");
  ui.button("Akses kantor / proyek",false,()->host.open("office:home"));
  ui.button(technicalDetails?"Sembunyikan rincian sambungan":"Rincian sambungan",false,()->{technicalDetails=!technicalDetails;host.refresh();});
  if(technicalDetails){ui.text(queue.optString("origin")+"\nHash laporan: "+queue.optString("contentHash")+"\nIdentitas paket: "+queue.optString("packetId")+(queue.optString("message").isBlank()?"":"\n"+queue.optString("message")));
   String recoveryDiagnostic=NativeOffice.receiptRecoveryDiagnostic(queue);
   if(!recoveryDiagnostic.isBlank()) ui.text("Rincian sambungan: " + recoveryDiagnostic);}
 }
 private static String previewLabel(String key){
  return switch(key){case "kegiatan"->"Kegiatan";case "jenisBbm"->"Jenis BBM";case "aksi"->"Pencatatan BBM";case "liter"->"Jumlah (liter)";case "rit"->"Jumlah rit";case "material"->"Material";case "quantity"->"Jumlah terukur";case "unit"->"Satuan";case "keluhan"->"Keluhan";case "ticketStatus"->"Status perawatan";case "action"->"Tindakan perbaikan";case "result"->"Hasil perbaikan";default->key;};
 }
 /**
  * Builds a read-only text view of the frozen packet: header, snapshot sections, activities with
  * their unit code, and progress reports, shown in a scrollable dialog.
  */
 private void preview(JSONObject queue){
  JSONObject packet=queue.optJSONObject("envelope").optJSONObject("packet"),snapshot=packet.optJSONObject("snapshot"),evidence=snapshot.optJSONObject("evidence");
  StringBuilder text=new StringBuilder(packet.optString("site")+" · "+packet.optString("date")+" · versi "+packet.optInt("version")+"\nPemeriksa: "+packet.optString("reviewer")+"\n\n");
  JSONArray sections=snapshot.optJSONArray("sections");
  if(sections!=null){for(int i=0;i<sections.length();i++){JSONObject section=sections.optJSONObject(i);text.append(section.optString("title")).append('\n');JSONArray rows=section.optJSONArray("rows");for(int j=0;j<rows.length();j++){JSONObject row=rows.optJSONObject(j);text.append(row.optString("label")).append(": ").append(row.optString("value")).append('\n');}}}
  JSONArray activities=evidence.optJSONArray("activities"),units=evidence.optJSONArray("units");
  // An activity's unit id is replaced by the code of a unit with the same id. An id with no match
  // is shown as the id itself.
  for(int i=0;i<activities.length();i++){JSONObject activity=activities.optJSONObject(i),data=activity.optJSONObject("data");String unit=activity.optString("unitId");for(int j=0;j<units.length();j++)if(units.optJSONObject(j).optString("id").equals(unit))unit=units.optJSONObject(j).optString("code");text.append("\n").append(NativeOperationalSources.label(activity.optString("kind"))).append(" · ").append(unit).append(" · ").append(activity.optString("date")).append('\n');
   // Only non-blank fields from this fixed key list are printed, in list order and with their
   // labels.
   for(String key:List.of("kegiatan","jenisBbm","aksi","liter","rit","material","quantity","unit","keluhan","ticketStatus","action","result"))if(!data.optString(key).isBlank())text.append(previewLabel(key)).append(": ").append(data.optString(key)).append('\n');}
  JSONArray reports=evidence.optJSONArray("reports");
  for(int i=0;i<reports.length();i++){JSONObject report=reports.optJSONObject(i);text.append("\nProgres ").append(report.optString("roadId")).append(" · ").append(report.optString("fromM")).append("–").append(report.optString("toM")).append(" m\n").append(report.optString("note")).append('\n');}
  ScrollView scroll=new ScrollView(host.activity());TextView body=new TextView(host.activity());body.setText(text.toString());body.setTextSize(16);body.setTextColor(-525313);
  NativeUiTheme.textFace(body,false);
  body.setLineSpacing(ui.dp(3),1);
  body.setPadding(ui.dp(20),ui.dp(12),ui.dp(20),ui.dp(20));body.setTextIsSelectable(true);scroll.addView(body);
  new AlertDialog.Builder(host.activity()).setTitle("Isi laporan tersimpan").setView(scroll).setPositiveButton("Tutup",null).show();
 }
 /**
  * password is not saved in the bundle.
  */
 @Override public void saveState(Bundle state) { state.putString("office.url",url); state.putString("office.username",username); state.putString("office.mode",mode); state.putString("office.project",project); state.putString("office.day",day); }
 /**
  * A null bundle keeps the current values. Missing keys fall back to empty, "company" or today,
  * and the password is always cleared.
  */
 @Override public void restoreState(Bundle state) { if(state==null) return; url=state.getString("office.url",""); username=state.getString("office.username",""); mode=state.getString("office.mode","company"); project=state.getString("office.project",""); day=state.getString("office.day",NativeRules.today()); password=""; }
 /**
  * Returning true keeps the user on this screen. Leaving is blocked while an action runs, or while
  * a read is still finishing after cancelRead.
  */
 @Override public boolean beforeLeave(Runnable next) {
  if (busy) { host.message("Tunggu pemeriksaan atau pengiriman selesai sebelum berpindah halaman."); return true; }
  cancelRead();
  if (work.isRunning()) {
   deferredRender=true;host.message("Pembacaan lokal sedang diselesaikan. Coba berpindah lagi sesudah selesai.");
   return true;
  }
  // After leaving, alignment and the resume plan are invalidated so neither is reused on return.
  officeVisible=false; invalidateAlignment();invalidateOwnResume(); return false;
 }
 /**
  * closed is set first so workers and completions stop. Then reads, alignment, the resume plan and
  * bitmaps are released, the callbacks are unregistered, and the lane is closed last.
  */
 @Override public void close() { closed = true; officeVisible=false; cancelRead(); readPane = requestPane = cachePane = null; invalidateAlignment();invalidateOwnResume(); releaseAlignmentPhotos();
  if(lifecycleRegistered&&host!=null){host.activity().getApplication()
   .unregisterActivityLifecycleCallbacks(lifecycle);lifecycleRegistered=false;}
  password = ""; work.close(); }
}
