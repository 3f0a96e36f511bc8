package id.co.cynolin.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
  private NativeStore store;
  private volatile boolean activityResumed;private boolean workContextReady,optionalExpanded,drawingRoute,entryFieldSelected,entryRoleSelected;private String department="infrastructure",jobDesk="",site="SAA",draftMapId="",draftMapName="";private JSONArray draftMapPoints=new JSONArray();private final NativeRules.Navigation nav=new NativeRules.Navigation("work:fields");private final NativeSiteTourScreen siteTour=new NativeSiteTourScreen();
  private final ExecutorService files=Executors.newSingleThreadExecutor();private final NativeFieldTasks fieldTasks=new NativeFieldTasks(files);private NativePhotoCapture photoCapture;private NativeLocationCapture locationCapture;private final NativeScrollPosition scrollPosition=new NativeScrollPosition();private String scopedAccountId="",scopedStorageKey="";private volatile boolean receiptRecoveryAllowed;private NativeAccountScreen accountScreen;private NativeUpdates updates;private String assistantFormOperation84="",assistantFormAppliedRoute84="",assistantQuickSavedOperation94="";private JSONObject assistantFormProof84,assistantFormScope84;private NativeAssistantQuickItem90 assistantQuick90;private NativeAssistantController assistant;private NativeFeatureScreen activeFeature;private NativeOffice officeConnection;private NativeVideoBackdrop88 videoBackdrop88;private android.app.AlertDialog assistantReviewDialog84,workContextDialog; private LinearLayout page,body;private Bitmap pdfBitmap;private volatile boolean openingPdf; private int pdfPageIndex;
  private final NativePlanningScreen planningScreen=new NativePlanningScreen();
  private final NativeReferenceScreen referenceScreen=new NativeReferenceScreen();
  private final NativeOperationalScreen operationalScreen=new NativeOperationalScreen();
  private final NativeResourceBookScreen resourceBookScreen=new NativeResourceBookScreen();
  private final NativeDailyReportScreen dailyReportScreen=new NativeDailyReportScreen();
  private final NativeDailyBriefScreen dailyBriefScreen=new NativeDailyBriefScreen();
  private final NativeProjectScreen projectScreen=new NativeProjectScreen();private String clearedSiteForRestart="";private final NativeSupplyScreen supplyScreen=new NativeSupplyScreen();
  private final NativeFieldScreen fieldScreen=new NativeFieldScreen();
  private final NativeAttendanceScreen attendanceScreen=new NativeAttendanceScreen();
  private final NativeSearchScreen searchScreen=new NativeSearchScreen();
  private final NativeBackupScreen backupScreen=new NativeBackupScreen();
  private final NativeOfficeScreen officeScreen=new NativeOfficeScreen();private final NativeSitesScreen sitesScreen=new NativeSitesScreen();private final NativeSiteSummaryPanel siteSummaryPanel=new NativeSiteSummaryPanel();
  private String mapPickerRoute="",mapPickerSite="",mapPickerAccount="",mapPickerJob="",searchRoute="",searchQuery="",pdfRecordId="";private JSONObject assistantDocumentScope110;
  private final LinkedHashMap<String,View>fields=new LinkedHashMap<>();private String initialForm="",initialReason="";private int recordFilter,editingRevision,editingWorkingRevision;

  /**
   * Renders one page of a stored PDF into the body, with previous/next buttons that redraw this
   * same view for the neighbouring page.
   */
  private void pdf(String document,int index){
      org.json.JSONObject data=scoped(document).optJSONObject("body");
      String file=data.optString("file");
      // The name must be exactly 36 hex digits or dashes plus ".pdf", so it cannot hold a path
      // separator or "..", and it always resolves directly inside the "documents" folder.
      if(!file.matches("[a-f0-9-]{36}\\.pdf"))throw new IllegalArgumentException("Berkas PDF tidak valid.");
      String name=data.optString("fileName");
      heading(name,"Halaman "+(index+1)+" / "+data.optInt("pages")+" · dokumen asli, tanpa digitasi");
      // Try-with-resources closes the page, then the renderer, then the descriptor. A page index
      // outside the document makes openPage throw, and the catch below shows that as a message
      // instead of leaving the screen blank.
      try(ParcelFileDescriptor descriptor=ParcelFileDescriptor.open(new File(new File(getFilesDir(),"documents"),file),ParcelFileDescriptor.MODE_READ_ONLY);PdfRenderer renderer=new PdfRenderer(descriptor);PdfRenderer.Page value=renderer.openPage(index)){
        // The width is twice the screen width, capped at 1500, and the height follows the page's
        // aspect ratio, at least 1. For example, a 720 px screen gives 1440 wide, and a 612×792
        // page then gives 1863 high.
        int bounded=Math.min(1500,getResources().getDisplayMetrics().widthPixels*2),height=Math.max(1,(int)((double)value.getHeight()/value.getWidth()*bounded)),width=bounded;
        // Cap the page bitmap at about 8 megapixels, keeping the aspect ratio.
        long pixels=(long)width*height,maximum=4000L*2000L;
        // The square root scales both sides by the same factor. For example, 1500×10000 (15M
        // pixels) scales by about 0.730 to 1095×7302. With width capped at 1500, only pages taller
        // than about 5333 px reach this branch.
        if(pixels>maximum){double scale=Math.sqrt(maximum/(double)pixels);width=(int)(width*scale);height=(int)(height*scale);}
        // The bitmap is filled white first because the renderer paints only page content, so
        // unpainted areas would otherwise stay transparent.
        pdfBitmap=Bitmap.createBitmap(width,height,Bitmap.Config.ARGB_8888);pdfBitmap.eraseColor(Color.WHITE);value.render(pdfBitmap,null,null,PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        ImageView view=new ImageView(this);view.setImageBitmap(pdfBitmap);view.setAdjustViewBounds(true);view.setContentDescription("Halaman "+(index+1)+" dokumen PDF "+data.optString("fileName"));add(view,16);
      }catch(Exception ex){add(text("Dokumen belum dapat ditampilkan. "+safe(ex),14,false),18);}
      LinearLayout navigation=new LinearLayout(this);
      // The current bitmap is recycled before the redraw allocates the next one. pdfPageIndex is
      // updated so onSaveInstanceState restores the page being shown.
      if(index>0)navigation.addView(button("Sebelumnya",false,()->{if(pdfBitmap!=null){pdfBitmap.recycle();pdfBitmap=null;}pdfPageIndex=index-1;body.removeAllViews();pdf(document,pdfPageIndex);}),new LinearLayout.LayoutParams(0,-2,1));
      // The page count comes from the record's "pages" value, not from the renderer, so it also
      // bounds the buttons when rendering failed.
      if(index+1<data.optInt("pages"))navigation.addView(button("Berikutnya",true,()->{if(pdfBitmap!=null){pdfBitmap.recycle();pdfBitmap=null;}pdfPageIndex=index+1;body.removeAllViews();pdf(document,pdfPageIndex);}),new LinearLayout.LayoutParams(0,-2,1));
      add(navigation,14);
  }
  /**
   * An exception without a usable message falls back to a generic prompt to check the input or
   * document.
   */
  private String safe(Exception exception){String message=exception.getMessage();return message==null||message.trim().isEmpty()?"Periksa kembali isian atau dokumen yang dipilih.":message;}
  @Override protected void onSaveInstanceState(Bundle outState){
    // While a site is being cleared for restart, only that key is saved and all other UI state is
    // dropped, but super still runs.
    if(!clearedSiteForRestart.isBlank()){outState.putString("delta.clearedSite",clearedSiteForRestart);super.onSaveInstanceState(outState);return;}
    if(accountScreen!=null)accountScreen.saveState();outState.putString("delta.accountStorageScope",scopedStorageKey);
    Bundle ui=new Bundle();scrollPosition.save(ui);ui.putString("account_scope",scopedAccountId);for(NativeFeatureScreen feature:List.of(planningScreen,supplyScreen,fieldScreen,attendanceScreen,searchScreen,officeScreen,sitesScreen,dailyReportScreen,dailyBriefScreen))feature.saveState(ui);photoCapture.save(ui);locationCapture.save(ui);
    // The saved-operation marker is reset here and set again only after NativeScreenState.save
    // succeeds. onDestroy detaches the quick item rather than closing it only when this marker
    // matches the current operation.
    if(assistantDocumentScope110!=null)ui.putString("assistant.documentPicker110",assistantDocumentScope110.toString());String routeToSave="";assistantQuickSavedOperation94="";
    // If the snapshot fails, routeToSave stays empty, so the quick item is closed on destroy, and
    // the user is asked to save first.
    if(assistantQuick90!=null&&assistantFormScope84!=null)try{JSONObject snapshot=assistantQuick90.snapshot94();if(snapshot!=null){ui.putString("assistant.quick94",NativeSupply.obj("schema",1,"operationId",assistantFormOperation84,"route",nav.current(),"scope",assistantFormScope84,"ui",snapshot).toString());routeToSave=assistantFormOperation84;}}catch(Exception ignored){message("Simpan isian barang sebelum meninggalkan halaman.");}
    ui.putString("draftMapId",draftMapId);ui.putString("draftMapName",draftMapName);ui.putString("draftMapPoints",draftMapPoints.toString());ui.putBoolean("drawingRoute",drawingRoute);ui.putString("mapPickerRoute",mapPickerRoute);ui.putString("mapPickerSite",mapPickerSite);ui.putString("mapPickerAccount",mapPickerAccount);ui.putString("mapPickerJob",mapPickerJob);
    if(assistantFormScope84!=null&&!assistantFormAppliedRoute84.isBlank())ui.putString("assistant.form84.marker",NativePlanning.obj("scope",assistantFormScope84,"operationId",assistantFormOperation84,"route",assistantFormAppliedRoute84,"proof",assistantFormProof84==null?org.json.JSONObject.NULL:assistantFormProof84).toString());
    ui.putBoolean("workContextReady",workContextReady);ui.putString("department",department);ui.putString("jobDesk",jobDesk);ui.putString("site",site);ui.putBoolean("optionalExpanded",optionalExpanded);ui.putBoolean("entryFieldSelected",entryFieldSelected);ui.putBoolean("entryRoleSelected",entryRoleSelected);ui.putString("searchRoute",searchRoute);ui.putString("searchQuery",searchQuery);ui.putInt("recordFilter",recordFilter);
    // Form contents and revisions are kept only on "edit:" routes that have fields.
    ui.putString("pdfRecordId",pdfRecordId);ui.putInt("pdfPageIndex",pdfPageIndex);ui.putStringArrayList("routes",nav.snapshot());if(nav.current().startsWith("edit:")&&!fields.isEmpty()){ui.putString("form",collect().toString());ui.putString("initialForm",initialForm);ui.putString("reason",reasonValue());ui.putString("initialReason",initialReason);ui.putInt("editingRevision",editingRevision);ui.putInt("editingWorkingRevision",editingWorkingRevision);}
    // On failure, the "not-ready" flag is written into outState and the quick-item marker stays
    // empty.
    try{NativeScreenState.save(this,ui,outState);assistantQuickSavedOperation94=routeToSave;}catch(Exception exception){assistantQuickSavedOperation94="";outState.putString("delta.screenState.error","not-ready");message("Isian belum dapat dilindungi saat layar dibuka ulang. Kembali ke aplikasi dan simpan sebagai draf.");}super.onSaveInstanceState(outState);}
  /**
   * If the active account changed while paused, a full render replaces all other resume work.
   * Assistant attach is posted so it runs after the current layout pass.
   */
  @Override protected void onResume(){super.onResume();activityResumed=true;if(videoBackdrop88!=null)videoBackdrop88.resume();if(accountScreen!=null){if(!NativeAccountStorage.activeAccountId(getApplicationContext()).equals(scopedAccountId)){render();return;}accountScreen.resume(featureHost);}if(updates!=null)updates.resume();officeScreen.resumeReads();fieldScreen.resumeWork();if(activeFeature==attendanceScreen)attendanceScreen.resumeReads();if(nav.current().equals("site-summary"))siteTour.resume();receiptRecovery.resume();if(assistant!=null)getWindow().getDecorView().post(assistant::attach);}
  /**
   * Both flags are cleared before the components pause, and super runs last.
   */
  @Override protected void onPause(){if(videoBackdrop88!=null)videoBackdrop88.pause();if(assistant!=null)assistant.pause();fieldScreen.pauseWork();activityResumed=false;receiptRecoveryAllowed=false;receiptRecovery.pause();siteTour.pause();attendanceScreen.pauseReads();officeScreen.pauseReads();super.onPause();}

  /**
   * The store is captured in a local and closed only after field tasks, receipt recovery and
   * stock-card reads have drained, in that chain. It is not closed here while a PDF is opening or
   * the backup screen owns work.
   */
  @Override protected void onDestroy(){if(assistantQuick90!=null){if(isFinishing()||assistantQuickSavedOperation94.isBlank()||!assistantFormOperation84.equals(assistantQuickSavedOperation94))assistantQuick90.close();else assistantQuick90.detach94();assistantQuick90=null;}if(videoBackdrop88!=null)videoBackdrop88.close();if(assistantReviewDialog84!=null){assistantReviewDialog84.dismiss();assistantReviewDialog84=null;}if(assistant!=null)assistant.close();if(workContextDialog!=null){AlertDialog dialog=workContextDialog;workContextDialog=null;dialog.dismiss();}receiptRecoveryAllowed=false;receiptRecovery.close();siteTour.close();if(updates!=null)updates.close();if(accountScreen!=null)accountScreen.close();siteSummaryPanel.close();for(NativeFeatureScreen feature:List.of(planningScreen,supplyScreen,fieldScreen,attendanceScreen,searchScreen,officeScreen,sitesScreen,backupScreen,referenceScreen,operationalScreen,resourceBookScreen,dailyReportScreen,dailyBriefScreen,projectScreen))feature.close();if(officeConnection!=null)officeConnection.close();locationCapture.close();fieldTasks.close();files.shutdown();if(pdfBitmap!=null){pdfBitmap.recycle();pdfBitmap=null;}if(!openingPdf&&!backupScreen.ownsWork()){NativeStore storeToClose=store;fieldTasks.afterDrain(()->receiptRecovery.afterDrain(()->NativeStockCards.afterReads(storeToClose::close)));}super.onDestroy();}

}
