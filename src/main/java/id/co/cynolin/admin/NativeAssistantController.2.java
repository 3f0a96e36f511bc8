package id.co.cynolin.admin;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.json.JSONObject;

/**
 * Connects the assistant overlay to the current screen. Every background request captures a
 * generation token and a Binding, and its result is applied on the main thread only while both
 * still match.
 */
final class NativeAssistantController implements AutoCloseable, NativeAssistantOverlay.Host {
    interface Host {
        Activity activity();
        View content(); NativeFeatureHost feature();
        boolean ready(); String route();
        long screenRevision();
        /**
         * Hosts without a file picker report no document support, so canAttachDocument110 stays
         * false on those screens.
         */
        default boolean documentsAvailable110(){return false;}
        /**
         * If this is reached anyway, attachDocument110 catches the exception and shows its message
         * in the transcript.
         */
        default void requestDocument110(){throw new IllegalStateException("Pemilih berkas belum tersedia.");}
        default void previewPdf(File file,String title) throws Exception{throw new IllegalStateException("Pratinjau PDF belum tersedia pada halaman ini.");}
    }
    private static final class Pending {
        /**
         * The random identifier is the action id handed to the overlay in actions(), so each
         * pending item stays distinct even when titles repeat.
         */
        final String identifier=UUID.randomUUID().toString(); final JSONObject action; final Binding binding; final NativeAssistantUiBridge.Capture capture; final String title,detail; boolean reviewed;
        Pending(JSONObject action,Binding binding,NativeAssistantUiBridge.Capture capture){this.action=NativeJson.copy(action);this.binding=binding;this.capture=capture;title=action.optString("title","Bantuan pekerjaan");detail=NativeAssistantController.describe(action);}
    }
    private final Host host; private final NativeAssistantOverlay overlay; private final NativeAssistantWorkflows workflows; private final NativeAssistantVoice voice;
    private NativeAssistantAgentController agent;
    /**
     * A single worker runs requests one at a time in submission order. Results are posted back to
     * the main looper before touching any field.
     */
    private final Handler ui=new Handler(Looper.getMainLooper()); private final ExecutorService work=Executors.newSingleThreadExecutor();
    private final List<NativeAssistantOverlay.Message> transcript=new ArrayList<>();
    private final Map<String,Pending> pending=new LinkedHashMap<>();
    private final List<NativeAssistantOverlay.Choice> languageChoices=new ArrayList<>();
    private final Set<String> skipped=new LinkedHashSet<>();
    private boolean closed,busy,wizard,requestedOpen,adviceView; private long generation; private Future<?> request; private String conversation="",awaitedLabel="",reading=""; private JSONObject lastResult115;
        private final NativeAssistantGoalPanel86 goalPanel86; private final NativeAssistantHistorySheet125 historySheet125;
    private NativeAssistantDocuments110 document110; private Binding documentBinding110; private Binding languageBinding;
        private NativeAssistantOnline.Cancellation onlineRequest; private NativeAssistantMemory.Scope memoryScope;private NativeAssistantMemory.Memory memoryData=NativeAssistantMemory.Memory.empty(); private String memoryIssue="",executionPrompt84=""; private Binding executionBinding84;private NativeAssistantAgentController.StepContext86 executionStep86,panelStep86;private final Set<String> fillStates87=new LinkedHashSet<>();private String panelScope86="",preserveStep86="";private int fillRounds84;
    private Retry122 retry122; private final Set<String> historyRestoredIds124=new LinkedHashSet<>();private NativeAssistantChatHistory124.Scope historyScope124;private HistorySnapshot124 historyPending124;private DeferredHistory124 historyDeferred124;private long historyLoadSerial124,historyClearSerial124;private boolean historyLoading124,historyLoaded124,historyBlocked124,historyClearBusy124;private int historyLoadRetries124;private String historyIssue124="",historyGreeting124="";private String mode="Panduan offline";
        private void resumeGoal86(NativeAssistantAgentController.StepContext86 step){
        // Resumes only if the agent still considers this step current. Otherwise the user is
        // pointed to the task list instead.
        if(closed||!available()||busy()||agent==null||!agent.currentStep86(step)){feature().message("Tugas berubah. Buka Tugas saya untuk melihat langkah terbaru.");return;}
        overlay.dismiss();fillStates87.clear();preserveStep86=step.stepId();executionStep86=step;executionPrompt84=step.instruction();executionBinding84=binding();fillRounds84=0;
        if(!agent.resume86(step)){reviewingNative84();feature().message("Periksa hasil langkah yang sama sebelum melanjutkan.");}
    }
    private NativeFeatureHost feature(){return host.feature();}
    @Override public Activity activity(){return host.activity();}
    /**
     * Any failure to read the origin or account gives "signed-out", so scope building never throws
     * from here.
     */
    @Override public String accountScope(){try{return NativeAccountStorage.serviceOrigin(feature().store().context())+"|"+feature().accountId();}catch(Exception ignored){return "signed-out";}}
    /**
     * Any change in account, site, job desk, authorization job desk, manager or site data
     * generation changes this key and forces a full reset. A blank site uses version 0 without a
     * lookup, for example "origin|acct||jd|ajd|mgr|0".
     */
    private String conversationScope(){String site=feature().site();long version=site.isBlank()?0L:NativeSiteDataLifecycle.generation(feature().store(),site);return accountScope()+"|"+site+"|"+feature().jobDesk()+"|"+feature().authorizationJobDesk()+"|"+feature().manager()+"|"+version;}

    private void refreshScope(){
        // A loaded document belongs to the workspace it was read in. If the workspace changed, any
        // in-flight read is cancelled before the document is closed.
        if(document110!=null&&!sameWorkspace(documentBinding110)){if(reading.startsWith("document-"))cancelPendingRead(false);clearDocumentState110();}
        // Clearing the key makes the comparison below fail, so a history scope that is no longer
        // current triggers a full reset.
        if(historyScope124!=null&&!historyLoading124&&!historyScope124.current(feature()))conversation="";
        String next=conversationScope(); if(next.equals(conversation))return;
        // The serials are incremented rather than reset, so any value captured before the scope
        // change no longer matches.
        flushHistoryNow124();historySheet125.hide();historyLoadSerial124++;historyClearSerial124++;historyScope124=null;historyPending124=null;historyDeferred124=null;historyLoading124=false;historyLoaded124=false;historyBlocked124=false;historyClearBusy124=false;historyIssue124="";historyGreeting124="";historyRestoredIds124.clear();historyLoadRetries124=0;
        goalPanel86.hide();fillStates87.clear();executionStep86=null;panelStep86=null;panelScope86="";preserveStep86="";cancelPendingRead(false);
        // Memory loads only when the host is ready and an account exists. A load failure is kept
        // in memoryIssue, and the assistant continues with empty memory.
        clearLanguageQuestion();adviceView=false;conversation=next;transcript.clear();pending.clear();lastResult115=null;retry122=null;wizard=false;awaitedLabel="";skipped.clear();mode="Panduan offline";memoryScope=null;memoryData=NativeAssistantMemory.Memory.empty();memoryIssue="";voice.enable(false);if(host.ready()&&!feature().accountId().isBlank())try{memoryScope=NativeAssistantMemory.capture(feature());memoryData=NativeAssistantMemory.load(feature().store().context(),memoryScope);}catch(Exception e){memoryIssue=human(e);}welcomeHistory124();workflows.reset();if(agent!=null)agent.reset();startHistoryLoad124(next);
    }

    @Override public String contextLabel(){String site=feature().site();try{site=NativeSites.label(feature().store(),site);}catch(Exception ignored){}return site+" \u00b7 "+NativeJobDesk.displayLabel(feature().jobDesk());}
    /**
     * While a document is loaded, no choices are offered. A pending language question takes
     * precedence over agent choices.
     */
    @Override public List<NativeAssistantOverlay.Message> messages(){return List.copyOf(transcript);} @Override public boolean busy(){return historyLoading124||historyClearBusy124||busy||workflows.busy()||(agent!=null&&agent.busy());} @Override public List<NativeAssistantOverlay.Choice> choices(){if(document110!=null)return List.of();if(!languageChoices.isEmpty())return List.copyOf(languageChoices);return agent==null?List.of():agent.choices();}
    @Override public void choose(NativeAssistantOverlay.Choice option){
        // A language answer is accepted only while its binding is current. Stale answers clear the
        // question and ask the user to restate the job.
        if(languageChoices.contains(option)){if(languageBinding==null||!current(languageBinding)){clearLanguageQuestion();say("Pilihan sudah berubah. Sebutkan kembali pekerjaanmu.");overlay.refresh();return;}clearLanguageQuestion();request(option.answer(),true,option.label());return;}
        if(agent!=null&&agent.choices().contains(option))request(option.answer(),true,option.label());else{say("Pilihan sudah berubah. Gunakan pilihan yang sedang tampil.");overlay.refresh();}
    }
    @Override public boolean canAttachPhoto(){return agent!=null&&agent.canAttachPhoto();}
    @Override public List<NativeAssistantOverlay.Choice> editFields(){return document110!=null||reading.startsWith("document-")?List.of():agent==null?List.of():agent.editFields();}
    @Override public void edit(NativeAssistantOverlay.Choice field){if(agent!=null)agent.edit(field);}
    @Override public List<NativeAssistantOverlay.Attachment> attachments(){if(document110!=null){File image=document110.previewImage();return image==null?List.of():List.of(new NativeAssistantOverlay.Attachment(document110.name,image));}return agent==null?List.of():agent.attachments();}
    @Override public void attachPhoto(){if(agent!=null)agent.attachPhoto();}
    @Override public boolean canAttachDocument110(){return host.documentsAvailable110()&&available()&&!busy();}
    @Override public boolean documentMode110(){return document110!=null||reading.startsWith("document-");}
    @Override
    public String documentLabel110(){
        return document110 == null ? "" : document110.label();
    }
    @Override
    public void previewDocument110() {
        if (document110 != null) {
            NativeHelp.showText(
                    activity(),
                    "Isi berkas",
                    document110.previewText(),
                    host.content()
            );
        }
    }
    @Override
    public boolean hasNextDocument110() {
        return document110 != null
                && document110.hasNext();
    }
    /**
     * The scope is refreshed before the picker opens, so the selection is read against the active
     * account.
     */
    @Override public void attachDocument110(){if(!canAttachDocument110())return;try{refreshScope();clearLanguageQuestion();host.requestDocument110();}catch(Exception error){say(human(error));overlay.refresh();}}
    @Override public void clearDocument110(){if(reading.startsWith("document-"))cancelPendingRead(false);clearDocumentState110();overlay.refresh();}
    /**
     * Fields are cleared before close(), so state is already empty even if closing fails.
     */
    private void clearDocumentState110(){NativeAssistantDocuments110 old=document110;document110=null;documentBinding110=null;if(old!=null)old.close();}
    /**
     * Returns false for a closed controller or a superseded token. A workspace change also cancels
     * the read, drops the document and rebuilds scope.
     */
    private boolean documentReadCurrent110(long token,Binding binding){if(closed||token!=generation)return false;if(!sameWorkspace(binding)){cancelPendingRead(false);clearDocumentState110();if(available())refreshScope();overlay.refresh();return false;}return true;}
    void documentSelected110(Uri uri,JSONObject scope){
        // The scope sent with the picker request must still match the active account and task.
        // Otherwise the file is ignored.
        if(closed||!available())return;try{NativeAssistantAgentTools.requireScope(feature(),scope);}catch(Exception error){say("Akun atau tugas berubah. Pilih berkas kembali pada akun yang aktif.");overlay.refresh();return;}
        // The busy check comes before any reset, so a running task keeps its state when a file
        // arrives late.
        if(busy()){say("Tunggu proses yang sedang berjalan, lalu pilih berkas kembali.");overlay.refresh();return;}refreshScope();clearDocumentState110();clearLanguageQuestion();reviewingNative84();Binding binding=binding();long token=++generation;Context context=feature().store().context();busy=true;reading="document-load110";overlay.refresh();
    // A document that finishes loading after its request was superseded is closed here rather than
    // kept.
    request=work.submit(()->{NativeAssistantDocuments110 loaded=null;String error="";try{loaded=NativeAssistantDocuments110.read(context,uri);}catch(Exception fault){error=human(fault);}NativeAssistantDocuments110 result=loaded;String message=error;ui.post(()->{if(!documentReadCurrent110(token,binding)){if(result!=null)result.close();return;}busy=false;reading="";request=null;if(result==null)say(message);else{document110=result;documentBinding110=binding;adviceView=true;sayDocument110("Berkas siap dibaca: "+result.label()+".\nTulis pertanyaanmu, lalu tekan Kirim. Isi bagian ini akan dikirim ke layanan AI.");}requestedOpen=true;attach();overlay.refresh();});});
}
    /**
     * The document and binding are captured now. The result is dropped if either is replaced
     * before the worker finishes.
     */
    @Override public void nextDocument110(){if(document110==null||busy()||!document110.hasNext())return;if(!sameWorkspace(documentBinding110)){clearDocument110();return;}NativeAssistantDocuments110 target=document110;Binding binding=documentBinding110;long token=++generation;busy=true;reading="document-pages110";overlay.refresh();
        request=work.submit(()->{String error="";try{target.next();}catch(Exception fault){error=human(fault);}String message=error;ui.post(()->{if(closed||token!=generation||document110!=target||!documentReadCurrent110(token,binding))return;busy=false;reading="";request=null;if(message.isBlank())sayDocument110("Bagian siap dibaca: "+target.label()+". Tulis pertanyaan untuk bagian ini.");else say(message);overlay.refresh();});});}
    private void analyzeDocument110(String question){
        // Online scope is captured before busy is set, so a capture failure leaves the controller
        // idle. The cancellation is stored so the request can be stopped.
        if(document110==null||!sameWorkspace(documentBinding110)){clearDocumentState110();say("Pilih kembali berkas pada akun yang aktif.");overlay.refresh();return;}NativeAssistantDocuments110 target=document110;Binding binding=binding();NativeAssistantOnline.BoundScope scope;try{scope=NativeAssistantOnline.capture(feature());}catch(Exception error){say(human(error));overlay.refresh();return;}reviewingNative84();long token=++generation;NativeAssistantOnline.Cancellation cancellation=onlineRequest=new NativeAssistantOnline.Cancellation();adviceView=true;busy=true;reading="document-analyze110";overlay.refresh();
        request=work.submit(()->{String answer;try{answer=NativeAssistantDocumentAnalysis111.ask(feature(),target,question,scope,cancellation);}catch(Exception error){answer=human(error);}String result=answer;ui.post(()->{if(closed||token!=generation||document110!=target||!documentReadCurrent110(token,binding))return;busy=false;reading="";request=null;onlineRequest=null;sayDocument110(result);overlay.refresh();});});}

    @Override public List<NativeAssistantOverlay.Chip> chips(){
        List<NativeAssistantOverlay.Chip> chips=new ArrayList<>();
        if(workflows.active()&&adviceView)chips.add(new NativeAssistantOverlay.Chip("Lanjutkan tugas","lanjutkan tugas"));
        // The cap of six includes the "Lanjutkan tugas" chip when it is present.
        for(NativeAssistantOverlay.Chip chip:NativeAssistantSuggestions102.chips(feature())){if(chips.size()>=6)break;chips.add(chip);}
        if(chips.isEmpty())chips.add(new NativeAssistantOverlay.Chip("Bantuan","Jelaskan halaman ini"));
        return List.copyOf(chips);
    }
    @Override public List<NativeAssistantOverlay.Action> actions(){
        // Precedence is: an open document hides all actions, then a language question, then an
        // active workflow outside advice view.
        if(document110!=null)return List.of();if(!languageChoices.isEmpty())return List.of();if(workflows.active()&&!adviceView)return workflows.actions();List<NativeAssistantOverlay.Action> actions=new ArrayList<>();
        // A pending action can run only when nothing is busy and its binding still matches the
        // screen. Its button label depends on the action type.
        for(Pending item:pending.values())actions.add(new NativeAssistantOverlay.Action(item.identifier,item.title,item.detail,item.reviewed,!busy&&current(item.binding),false,item.action.optString("type").equals("assistant_task")?"Ya, ini maksud saya":item.action.optString("type").equals("diagnostic_route")?"Buka halaman":"Jalankan"));
        // Agent actions are shown alongside pending items only while the agent is active.
        // Otherwise they appear when nothing is pending.
        if(agent!=null&&(agent.active()||pending.isEmpty()))actions.addAll(agent.actions());
        return actions;
    }
}
