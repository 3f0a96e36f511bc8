package id.co.cynolin.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private NativeAssistantController assistant;
    private JSONObject assistantFormRequest84;
    private JSONObject assistantFormScope84;
    private JSONObject assistantFormProof84;
    private boolean assistantFormRestored84;
    private String assistantFormOperation84 = "";
    private String assistantFormAppliedRoute84 = "";
    private NativeAssistantQuickItem90 assistantQuick90;
    private String assistantQuickSlot90 = "";
    private AlertDialog assistantReviewDialog84;
    private final NativeRules.Navigation nav = new NativeRules.Navigation("work:fields");
    private String jobDesk = "";
    private String site = "SAA";
    private String clearedSiteForRestart = "";
    private NativeStore store;
    private NativeAccountScreen accountScreen;
    private NativeFeatureScreen activeFeature;
    private LinearLayout body;
    private final LinkedHashMap<String, View> fields = new LinkedHashMap<>();
    private long fieldRenderSerial;
    private boolean optionalExpanded;
    private volatile boolean saving;
    private String editingId = "", editingKind = "", initialForm = "";
    private String initialReason = "";
    private String lastSavedId = "";
    private NativeModules.Module editingModule;
    private boolean editingSaved;
    private int editingRevision;
    private int editingWorkingRevision;
    private String editingDepartment = "";
    private String editingSite = "";
    private String editingWorkJob = "";
    private String editingAccount = "";

    private JSONObject parkedForm;
    private String parkedInitial;
    private String parkedReason,parkedInitialReason;
    private int restoredEditingRevision=-1;
    private int restoredWorkingRevision=-1;

    private void adoptQuickItem91(JSONObject detail){
        // The current form and its baselines are captured before render replaces the fields, so a
        // failed render can put them back.
        JSONObject current=collect();String savedInitial=initialForm,reason=reasonValue(),origin=initialReason;
        int revision=editingRevision,workingRevision=editingWorkingRevision;hideKeyboard();
        parkedForm=detail;parkedInitial=savedInitial;parkedReason=reason;parkedInitialReason=origin;
        restoredEditingRevision=revision;restoredWorkingRevision=workingRevision;
        try{render();}
        catch(RuntimeException receiveFailure){
            // Restore keeps the same initial form, reason and revisions. If the restore also
            // fails, that failure is attached to the first one, and the first failure is rethrown.
            parkedForm=current;parkedInitial=savedInitial;parkedReason=reason;parkedInitialReason=origin;
            restoredEditingRevision=revision;restoredWorkingRevision=workingRevision;
            try{render();}
            catch(RuntimeException restoreFailure){receiveFailure.addSuppressed(restoreFailure);}
            throw receiveFailure;
        }
    }

    private boolean receiveAssistantQuickPhoto90(String route,String tag,JSONObject saved){
        // Returns false only for tags that are not quick-item tags. Every quick-item photo is
        // consumed here, either accepted or deleted.
        if(tag==null||!tag.startsWith("assistant:quick-item90:"))return false;
        if(assistantQuick90!=null&&tag.equals(assistantQuickSlot90)&&nav.current().equals(route)&&assistantQuick90.onPhoto(saved))return true;
        // The slot, route or item no longer matches, so the stored photo is deleted here and does
        // not stay unattached.
        NativeEvidence.delete(this,saved);message("Halaman barang berubah. Ambil foto dari pencatatan yang aktif.");
        return true;
    }

    private void saveCoreRecord90(){
        // Back runs before push, so the editor route is replaced by the detail route and Back does
        // not return to the finished editor.
        save(false,()->{ nav.back(); nav.push("detail:" + lastSavedId); render(); });
    }

    private boolean openAssistantForm84(JSONObject request){
        try{
            JSONObject checked=NativeAssistantFormBridge84.checked(featureHost,request);
            String route=checked.optString("entryRoute");
            // Validation runs before guard. True only means the form was scheduled, and failures
            // inside guard are reported as messages.
            if(route.isBlank()||!allowedRoute(route))return false;
            guard(()->{
                try{
                    enterAssistantWork96(checked.optJSONObject("scope"));
                    clearAssistantForm84();
                    assistantFormRequest84=checked;assistantFormScope84=checked.optJSONObject("scope");assistantFormOperation84=checked.optString("operationId");assistantFormProof84=checked.optJSONObject("proof");hideKeyboard();parkedForm=null;optionalExpanded=false;
                    nav.push(route);render();
                }catch(Exception exception){message(safe(exception));}
            });
            return true;
        }catch(Exception exception){message(safe(exception));return false;}
    }

    private boolean openAssistantAttendance84(boolean exit){
        try{
            JSONObject scope=NativeAssistantAgentTools.captureScope(featureHost);
            String route="attendance:home";
            if(!featureHost.workerCode().isBlank()&&featureHost.assignedWorkSite()){
                if(!exit)route="attendance:in";
                else{JSONArray rows=new NativeAttendance(store).list(site,"entry");int count=0;String id="";for(int i=0;i<rows.length();i++){JSONObject row=rows.optJSONObject(i),body=row.optJSONObject("body");if(body!=null&&body.optString("workerCode").equals(featureHost.workerCode())&&body.isNull("clockOutAt")){count++;id=row.optString("id");}}if(count==1)route="attendance:out:"+id;}
            }
            if(!allowedRoute(route))return false;
            String finalRoute=route;
            // Attendance gets a fresh operation id and is marked as applied at once, since there
            // is no prepared request to merge.
            guard(()->{try{enterAssistantWork96(scope);clearAssistantForm84();assistantFormScope84=scope;assistantFormOperation84=UUID.randomUUID().toString();assistantFormAppliedRoute84=finalRoute;hideKeyboard();parkedForm=null;nav.push(finalRoute);render();}catch(Exception exception){message(safe(exception));}});
            return true;
        }catch(Exception exception){message(safe(exception));return false;}
    }

    private void notifyAssistantNative84(String route,String status){notifyAssistantNative87(route,status,null);}

    private void notifyAssistantNative87(String route,String status,JSONObject result){
        // The operation and target are captured before the assistant callback. The form is cleared
        // only if that same operation is still current, so an operation started during the
        // callback survives.
        String operation=assistantFormOperation84;boolean target=route.equals(assistantFormAppliedRoute84);
        if(assistant!=null)assistant.nativeCompleted87(route,status,result);
        if(target&&operation.equals(assistantFormOperation84))clearAssistantForm84();
    }

    private boolean mayWriteAssistantForm84(){
        // Writes are blocked only on the assistant's applied route. Other routes, or no assistant
        // scope, always allow them.
        if(assistantFormScope84==null||!nav.current().equals(assistantFormAppliedRoute84))return true;
        if(assistantReviewDialog84!=null)return false;
        try{
            NativeAssistantAgentTools.requireScope(featureHost,assistantFormScope84);
            if(assistantFormRestored84&&assistantFormProof84!=null){
                JSONObject proof=NativeAssistantAgentFormProof.changedSince84(featureHost,assistantFormProof84);
                int changed=proof.optInt("changedCount");
                if(changed>0||proof.optInt("missingCount")>0){
                    String route=proof.optString("uniqueRoute",proof.optString("route"));
                    AlertDialog.Builder build=new AlertDialog.Builder(this)
                            .setTitle("Periksa hasil sebelumnya")
                            .setMessage("Ada catatan yang berubah setelah tugas ini dibuka. Periksa hasil yang sudah ada sebelum menyimpan ulang agar tidak membuat catatan ganda.")
                            .setNegativeButton("Tetap di formulir",null);
                    if(!route.isBlank())build.setPositiveButton("Periksa catatan",(dialog,which)->go(route));
                    // Opening this dialog increments fieldRenderSerial, which invalidates any
                    // review still pending.
                    fieldRenderSerial++;AlertDialog dialog=build.create();assistantReviewDialog84=dialog;
                    dialog.setOnDismissListener(done->{if(assistantReviewDialog84==dialog)assistantReviewDialog84=null;});
                    dialog.show();
                    return false;
                }
                // The restored-form check passed, so it is skipped on later writes.
                assistantFormRestored84=false;
            }
            return true;
        }catch(Exception exception){message(safe(exception));return false;}
    }

    private boolean assistantCoreEditor87(){
        return editingModule!=null&&nav.current().startsWith("edit:");
    }

    private boolean mayReplaceAssistantSavedValue89(String operationId,String label,String value){
        try{
            // Every check here must pass before an assistant may overwrite a saved value: main
            // thread, a saved record at revision 1 or higher, the same operation, route, site, job
            // desk and account as when editing began, no save running and no pending site restart.
            // Any failure, including an exception, returns false rather than throwing.
            if(Looper.myLooper()!=Looper.getMainLooper()||!alive()||store==null||accountScreen==null||!editingSaved||editingModule==null||editingId.isBlank()||editingRevision<1||operationId==null||operationId.isBlank()||!operationId.equals(assistantFormOperation84)||assistantFormScope84==null||assistantFormProof84==null||!nav.current().equals(assistantFormAppliedRoute84)||!nav.current().equals("edit:"+editingKind+":"+editingId)||!site.equals(editingSite)||!jobDesk.equals(editingWorkJob)||!accountScreen.accountId().equals(editingAccount)||!featureHost.assistantCanControl84()||saving||!clearedSiteForRestart.isBlank())return false;
            NativeAssistantAgentTools.requireScope(featureHost,assistantFormScope84);
            NativeAssistantAgentTools.requireRoute(featureHost,nav.current(),true);
            JSONObject job=new NativeAssistantAgentSession(featureHost).latest();
            if(job==null||Set.of("completed","cancelled").contains(job.optString("state")))return false;
            JSONArray steps=job.optJSONArray("steps");JSONObject step=steps==null?null:steps.optJSONObject(job.optInt("current",-1));JSONObject form=step==null?null:step.optJSONObject("visibleForm84");JSONObject args=step==null?null:step.optJSONObject("args");
            if(step==null||!operationId.equals(step.optString("operationId"))||!step.optString("tool").equals("record.edit")||args==null||!editingKind.equals(args.optString("kind"))||(!args.optString("recordId").isBlank()&&!editingId.equals(args.optString("recordId")))||form==null||!NativeJson.fingerprint(assistantFormProof84).equals(NativeJson.fingerprint(form.optJSONObject("proof"))))return false;
            NativeAssistantAgentFormProof.validateBinding84(featureHost,assistantFormProof84,editingKind,form.optString("entryRoute"));
            JSONObject proof=NativeAssistantAgentFormProof.changedSince84(featureHost,assistantFormProof84);
            if(proof.optInt("changedCount")!=0||proof.optInt("missingCount")!=0)return false;
            JSONObject row=store.get(editingId),data=row==null?null:row.optJSONObject("body");
            if(row==null||!row.optString("status").equals("saved")||row.optInt("revision")!=editingRevision||!row.optString("site").equals(site)||!row.optString("kind").equals(editingKind)||!row.optString("department").equals(editingDepartment)||row.optBoolean("_conflict")||data==null||data.optBoolean("_conflict")||label==null||value==null)return false;
            // A label that matches two fields is ambiguous, so it is refused instead of guessing
            // which one to change.
            NativeModules.Field target=null;for(NativeModules.Field field:editingModule.fields())if(field.label().equals(label)){if(target!=null)return false;target=field;}
            // Only plain text, number, multiline and choice fields qualify. Geometry fields and
            // the listed identity, ownership and bookkeeping keys can never be replaced.
            if(target==null||!Set.of("text","number","multiline","choice").contains(target.type())||NativeAssistantFormBridge84.geometry(target.key())||Set.of("person","completedBy","jobDesk","accountId","workerId","workerCode","assignmentId","projectId","confirmed","manualRouteReviewed","stockId","unitId","sourceActivityId","id","revision","status").contains(target.key()))return false;
            View view=fields.get(target.key());if(view==null||!view.isEnabled()||!view.isShown()||!view.isAttachedToWindow())return false;
            // The field must still sit inside the current form body.
            View parent=view;while(parent!=null&&parent!=body)parent=parent.getParent() instanceof View parentView?parentView:null;
            if(parent==null)return false;
            String selected=null;
            // An EditText with no key listener is read-only, so it counts as not editable and the
            // method returns false.
            if(view instanceof EditText editor&&editor.getKeyListener()!=null)selected=editor.getText().toString();
            else if(view instanceof Spinner spinner)selected=String.valueOf(spinner.getSelectedItem());
            else return false;
            Object saved=data.opt(target.key());
            // True only when the screen and the stored body already agree on the value, and the
            // stored value is a string, number or boolean. Objects, arrays and nulls never match.
            return(saved instanceof String||saved instanceof Number||saved instanceof Boolean)&&selected.equals(value)&&String.valueOf(saved).equals(value);
        }catch(Exception exception){return false;}
    }

    private String assistantCoreReviewDates87(){
        if(!assistantCoreEditor87())return "";
        StringBuilder text=new StringBuilder();
        for(Map.Entry<String,View>entry:fields.entrySet()){
            if(entry.getValue() instanceof Button){
                Button button=(Button)entry.getValue();String value=String.valueOf(button.getTag());
                // Date buttons keep the raw date in their tag. Non-blank values that are not valid
                // dates are left out, and blank values read "Belum diisi".
                if(!value.isBlank()&&!NativeRules.validDate(value))continue;
                if(text.length()>0)text.append('\n');
                text.append(button.getContentDescription()).append(": ").append(value.isBlank()?"Belum diisi":shortDate(value));
            }else if(Set.of("person","completedBy").contains(entry.getKey())&&entry.getValue() instanceof TextView&&!(entry.getValue() instanceof EditText)){
                if(text.length()>0)text.append('\n');text.append(entry.getValue().getContentDescription());
            }
        }
        return text.toString();
    }

    private String assistantReviewDetail87(String route){
        String feature=activeFeature==null?assistantCoreReviewDates87():activeFeature.assistantReviewText87();
        return NativeSites.label(store,site)+" · "+NativeJobDesk.displayLabel(jobDesk)+"\n\n"+(feature.isBlank()?"":feature+"\n\n")+NativeAssistantFormBridge84.reviewText(body,route);
    }

    private String assistantReviewFingerprint87(){
        if(activeFeature!=null)return activeFeature.assistantReviewFingerprint87();
        if(!assistantCoreEditor87())return "";
        return NativeJson.fingerprint(collect());
    }

    private void reviewAssistantForm84(String label,Runnable save){
        // Saves that are not assistant saves, or that happen off the applied route, run
        // immediately without review.
        if(assistantFormScope84==null||!nav.current().equals(assistantFormAppliedRoute84)||!NativeAssistantFormBridge84.saveLabel(label)){save.run();return;}
        if(assistantReviewDialog84!=null||!mayWriteAssistantForm84())return;
        NativeAssistantController owner=assistant;
        if(owner!=null)owner.reviewingNative84();
        try{
            NativeAssistantAgentTools.requireScope(featureHost,assistantFormScope84);
            String route=nav.current(),operation=assistantFormOperation84;
            View captured=body;String reviewedText=assistantReviewDetail87(route),reviewedData=assistantReviewFingerprint87();
            // The scope is copied at review time, so the click is checked against the scope that
            // was reviewed even if the field is reassigned later.
            JSONObject value=NativeJson.copy(assistantFormScope84);
            // Any later increment of fieldRenderSerial, such as another review or the proof
            // dialog, makes this review stale and blocks its save.
            long serial=++fieldRenderSerial;
            AlertDialog dialog=new AlertDialog.Builder(this)
                    .setTitle("Tinjau sebelum disimpan")
                    .setMessage(reviewedText)
                    .setNegativeButton("Kembali mengisi",null)
                    .setPositiveButton(label,null).create();
            assistantReviewDialog84=dialog;
            dialog.setOnDismissListener(done->{if(assistantReviewDialog84==dialog)assistantReviewDialog84=null;});
            // The positive handler is set once the dialog is shown, replacing the default
            // auto-dismiss, so the checks below run before the dialog closes. A failed check
            // dismisses the dialog and shows the reason without saving.
            dialog.setOnShowListener(shown->dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(click->{
                try{
                    NativeAssistantAgentTools.requireScope(featureHost,value);
                    if(body!=captured
                            ||!nav.current().equals(route)||!operation.equals(assistantFormOperation84)||fieldRenderSerial!=serial)
                        throw new IllegalStateException("Isian atau halaman berubah. Periksa tinjauan terbaru sebelum menyimpan.");
                    // The text and data are compared again, so edits made after the review block
                    // the save.
                    if(!reviewedText.equals(assistantReviewDetail87(route))||!reviewedData.equals(assistantReviewFingerprint87()))
                        throw new IllegalStateException("Isian berubah setelah tinjauan. Periksa nilai terbaru sebelum menyimpan.");
                    dialog.dismiss();
                    if(assistantReviewDialog84==dialog)assistantReviewDialog84=null;
                    hideKeyboard();save.run();
                }catch(Exception exception){dialog.dismiss();message(safe(exception));}}));
            dialog.show();
        }catch(Exception exception){message(safe(exception));}
    }

    private boolean applyAssistantForm84(String route) throws Exception {
        // An attendance request is checked against its own entry route. Its scope, operation and
        // proof are then adopted and the request is consumed.
        if(assistantFormRequest84!=null&&assistantFormRequest84.optString("tool").equals("native.attendance")&&assistantFormAppliedRoute84.isBlank()){
            JSONObject checked=NativeAssistantAttendanceProof87.checkedRequest(featureHost,assistantFormRequest84);
            if(!route.equals(checked.optString("entryRoute")))return false;
            assistantFormScope84=checked.optJSONObject("scope");assistantFormOperation84=checked.optString("operationId");assistantFormProof84=checked.optJSONObject("proof");assistantFormAppliedRoute84=route;assistantFormRequest84=null;return true;
        }
        if(assistantFormRequest84==null||!assistantFormAppliedRoute84.isBlank()||!NativeAssistantFormBridge84.matches(assistantFormRequest84,route))return false;
        JSONObject request=assistantFormRequest84;NativeAssistantAgentTools.requireScope(featureHost,request.optJSONObject("scope"));
        if(route.startsWith("edit:")){
            JSONObject current=collect();JSONObject prepared=request.optJSONObject("prepared");
            // The revision check applies only to an existing record with a positive
            // expectedRevision. Otherwise the merge goes ahead.
            if(!editingId.isBlank()&&prepared.optInt("expectedRevision")>0&&editingRevision!=prepared.optInt("expectedRevision"))throw new IllegalStateException("Catatan sumber berubah. Periksa versi terbaru sebelum menerapkan bantuan.");
            Set<String>allowed=new HashSet<>();Iterator<String>names=current.keys();while(names.hasNext())allowed.add(names.next());
            for(NativeModules.Field field:editingModule.fields())allowed.add(field.key());
            // The merge may only touch keys already in the form, module field keys, and these
            // linked-record keys.
            allowed.addAll(Set.of("unitId","stockId","movementKind","sourceActivityId","photos","sourceSnapshot","sourceFingerprint","unitSnapshot","stockSnapshot","sharedReferenceProofs","operationalSourceProofs"));
            JSONObject merged=NativeAssistantFormBridge84.merge(current,request,allowed);
            // A unit must resolve on this site. For saved records the stored body is passed to
            // resolveUnit with it. No match stops the merge.
            if(NativeModules.unitWork(editingKind)&&!merged.optString("unitId").isBlank()){JSONObject unit=NativeWork.resolveUnit(store,site,merged.optString("unitId"),merged,editingSaved?scoped(editingId).optJSONObject("body"):null);if(unit==null)throw new IllegalStateException("Pilih unit asli pada lokasi ini terlebih dahulu.");NativeWork.selectUnit(store,site,merged,unit);}
            if(editingKind.equals("movement")&&!merged.optString("stockId").isBlank()){JSONObject stock=NativeWork.resolveStock(store,site,merged.optString("stockId"),merged,editingSaved?scoped(editingId).optJSONObject("body"):null);if(stock==null)throw new IllegalStateException("Pilih persediaan asli pada lokasi ini terlebih dahulu.");NativeWork.selectStock(store,site,merged,stock);}
            // The merged form is parked with the original initial form and revisions, so changes
            // are still measured from the loaded record. The reason from the request wins only
            // when it is non-blank.
            parkedForm=merged;parkedInitial=initialForm;parkedReason=NativeAssistantFormBridge84.reason(request).isBlank()?reasonValue():NativeAssistantFormBridge84.reason(request);parkedInitialReason=initialReason;restoredEditingRevision=editingRevision;restoredWorkingRevision=editingWorkingRevision;
        }else if(activeFeature==null||!activeFeature.adoptAssistant84(request))return false;
        // Marking the route as applied and clearing the request lets each request apply only once.
        assistantFormAppliedRoute84=route;assistantFormScope84=request.optJSONObject("scope");assistantFormOperation84=request.optString("operationId");assistantFormRequest84=null;return true;
    }
}
