/*
 * Keeps planning records of four kinds (plans, physical progress reports, assignments and retase
 * trips) in SQLite, together with archived revisions, permanent plan baselines with a stored
 * fingerprint, one pending working copy per record, and marked quarry points. Every save goes
 * through prepare. For plans, prepare hands off to preparePlan, which re-verifies the GeoPDF
 * source, the route and the weekly targets. For the other kinds it freezes a snapshot of the
 * referenced plan version, which referencePlan resolves. Writes use optimistic revisions: callers
 * pass the revision they read, and expected and workingExpected reject stale values inside the
 * same transaction that performs the write. Route geometry helpers measure chainage along
 * projected points, and progress, summary, daily and dailyIssues build their reports from the
 * saved records.
 */
package id.co.cynolin.admin;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativePlanning {
    /**
     * The only kinds save accepts; any other kind is rejected before a transaction is opened.
     */
    static final Set<String> KINDS = Set.of("plan", "physical", "assignment", "retase");
    /**
     * Every statement uses IF NOT EXISTS, so this can run on each open. History is keyed by
     * (record_id, revision) and baselines by (plan_id, version), so archiving the same revision
     * twice, or saving the same plan version twice, makes insertOrThrow fail and the surrounding
     * transaction roll back.
     */
    static void create(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS planning_records(id TEXT PRIMARY KEY,kind TEXT NOT NULL,site TEXT NOT NULL,status TEXT NOT NULL CHECK(status IN ('draft','saved','void')),revision INTEGER NOT NULL,body TEXT NOT NULL,updated_at TEXT NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS planning_scope ON planning_records(site,kind,updated_at)");
        db.execSQL("CREATE TABLE IF NOT EXISTS planning_history(record_id TEXT NOT NULL,revision INTEGER NOT NULL,snapshot TEXT NOT NULL,reason TEXT NOT NULL,changed_at TEXT NOT NULL,PRIMARY KEY(record_id,revision))");
        db.execSQL("CREATE TABLE IF NOT EXISTS planning_baselines(plan_id TEXT NOT NULL,version INTEGER NOT NULL,site TEXT NOT NULL,body TEXT NOT NULL,sha256 TEXT NOT NULL,created_at TEXT NOT NULL,PRIMARY KEY(plan_id,version))");
        db.execSQL("CREATE TABLE IF NOT EXISTS planning_working(record_id TEXT PRIMARY KEY,base_revision INTEGER NOT NULL,revision INTEGER NOT NULL,body TEXT NOT NULL,reason TEXT NOT NULL,updated_at TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS planning_quarries(id TEXT PRIMARY KEY,site TEXT NOT NULL,map_id TEXT NOT NULL,pdf_point TEXT NOT NULL,body TEXT NOT NULL,created_at TEXT NOT NULL)");
    }
    /**
     * Column indexes follow the SELECT order id, kind, site, status, revision, updated_at, so
     * updated_at is index 5. The body is not in that SELECT; it is read separately by site and id
     * through planningDocument, which throws if the body text is missing or is not JSON.
     */
    private static JSONObject row(SQLiteDatabase db, android.database.Cursor item) {
        return obj("id",item.getString(0),"kind",item.getString(1),"site",item.getString(2),
                "status",item.getString(3),"revision",item.getInt(4),"body",planningDocument(db,NativeLargeText.Document.PLANNING_RECORD,"site=? AND id=?",new String[]{item.getString(2),item.getString(0)}),
                "updatedAt",item.getString(5));
    }
    /**
     * Arguments are key/value pairs read two at a time. An odd count fails with an index error on
     * the last os[i + 1]; keys are turned into strings with String.valueOf.
     */
    static JSONObject obj(Object... os) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < os.length; i += 2) {
            NativeJson.put(object, String.valueOf(os[i]), os[i + 1]);
        }
        return object;
    }
    /**
     * Puts each argument into a new JSON array in the order it was given.
     */
    private static JSONArray arr(Object... os) {
        JSONArray array = new JSONArray();
        for (Object o : os) {
            array.put(o);
        }
        return array;
    }
    /**
     * Returns null unless a row matches both site and id, so a record stored under another site
     * behaves as if it did not exist. The query and the body read run inside one
     * NativeLargeText.snapshot call on the same database.
     */
    static JSONObject get(NativeStore store, String site, String id) {
        SQLiteDatabase database=store.getReadableDatabase();
        return NativeLargeText.snapshot(database,()->{
            JSONObject row=null;
            try(android.database.Cursor item=database.rawQuery("SELECT id,kind,site,status,revision,updated_at FROM planning_records WHERE site=? AND id=?",new String[]{site,id})) {
                if(item.moveToFirst()) row=row(database,item);
            }
            return row;
        });
    }
    /**
     * An empty kind lists records of every kind. Rows come newest updated_at first, and ties are
     * ordered by id so the order is stable.
     */
    static JSONArray list(NativeStore store, String site, String kind) {
        SQLiteDatabase database=store.getReadableDatabase();
        return NativeLargeText.snapshot(database,()->{
            JSONArray result=new JSONArray();
            // The WHERE text is chosen from two fixed strings; site and kind are always passed as
            // bound arguments.
            String where=kind.isEmpty()?"site=?":"site=? AND kind=?";
            String[] args=kind.isEmpty()?new String[]{site}:new String[]{site,kind};
            try(android.database.Cursor item=database.rawQuery("SELECT id,kind,site,status,revision,updated_at FROM planning_records WHERE "+where+" ORDER BY updated_at DESC,id",args)) {
                while(item.moveToNext()) {
                    // Non-plan rows are always kept. Plan rows are dropped when NativePlanDeletion
                    // reports them hidden for this site.
                    if(!item.getString(1).equals("plan")||!NativePlanDeletion.hidden(store,site,item.getString(0)))result.put(row(database,item));
                }
            }
            return result;
        });
    }
    /**
     * Returns null when no baseline row exists for this site, plan and version. The body is read
     * by rowid with its UTF-8 byte length and a limit of 32<<20, which is 33,554,432 bytes.
     * Because the whole block sits in one catch, every failure inside it surfaces as the single
     * unreadable-baseline error, the fingerprint mismatch included.
     */
    static JSONObject planVersion(NativeStore store, String site, String id, int version) {
        SQLiteDatabase database=store.getReadableDatabase();
        return NativeLargeText.snapshot(database,()->{
            JSONObject plan=null;
            try(android.database.Cursor item=database.rawQuery("SELECT rowid,sha256,length(CAST(body AS BLOB)) FROM planning_baselines WHERE site=? AND plan_id=? AND version=?",new String[]{site,id,String.valueOf(version)})) {
                // The stored baseline must still match the fingerprint recorded when it was saved.
                if(item.moveToFirst()){try{plan=new JSONObject(NativeLargeText.readUtf8Cell(database,"planning_baselines","body",item.getLong(0),item.getLong(2),32<<20)); if(!NativeJson.fingerprint(plan).equals(item.getString(1)))throw bad("Acuan rencana tersimpan berubah. Periksa penyimpanan.");}catch(Exception error){throw bad("Acuan rencana tidak dapat dibaca.");}}
            }
            return plan;
        });
    }
    /**
     * Own plans come first, each with all of its baseline versions newest first and a null
     * sharedReference. Received shared plans follow, excluding ids that also exist locally and ids
     * that are hidden. Any failure while reading shared plans is swallowed, so the own choices are
     * still returned.
     */
    static JSONArray planChoices(NativeStore store, String site) {
        JSONArray result=new JSONArray();
        JSONArray own=list(store,site,"plan");
        Set<String> ownIds=new HashSet<>();
        for(int i=0;i<own.length();i++){
            JSONObject record=own.optJSONObject(i);
            ownIds.add(record.optString("id"));
            JSONArray versions=versions(store,site,record.optString("id"));
            for(int j=0;j<versions.length();j++)result.put(obj("plan",NativeJson.copy(versions.optJSONObject(j)),"sharedReference",JSONObject.NULL));
        }
        try {
            JSONArray received=NativeSharedReferences.listAssigned(store,site,"plan");
            java.util.List<JSONObject> rows=new java.util.ArrayList<>();
            for(int i=0;i<received.length();i++)if(!ownIds.contains(received.optJSONObject(i).optString("id"))&&!NativePlanDeletion.hidden(store,site,received.optJSONObject(i).optString("id")))rows.add(received.optJSONObject(i));
            // Shared rows are ordered by id ascending, then version descending; rows a v1, b v2, a
            // v3 come out as a v3, a v1, b v2.
            rows.sort((first,second)->{int id=first.optString("id").compareTo(second.optString("id"));return id!=0?id:Integer.compare(second.optInt("version"),first.optInt("version"));});
            for(JSONObject wrapper:rows)result.put(obj("plan",NativeJson.copy(wrapper.optJSONObject("row").optJSONObject("body")),"sharedReference",NativeJson.copy(wrapper)));
        } catch(Exception ignored) {}
        return result;
    }
    /**
     * The proof must name a plan id and a version of at least 1, and the plan must be visible at
     * this site. The chosen id and version are written into the caller's body, which is changed in
     * place.
     */
    static void selectPlan(NativeStore store,String site,JSONObject body,JSONObject proof){
        JSONObject plan=proof.optJSONObject("plan");
        if(plan==null||plan.optString("id").isBlank()||plan.optInt("version")<1)throw bad("Pilihan rencana belum lengkap.");
        NativePlanDeletion.requireVisible(store,site,plan.optString("id"));
        JSONObject reference=proof.optJSONObject("sharedReference");
        if(reference!=null){
            // A shared reference has to describe exactly the chosen plan: kind plan, the same id
            // and version, and a row body whose canonical JSON equals the plan's. Only after that
            // is it registered through NativeWork.selectReference.
            if(!reference.optString("kind").equals("plan")||!reference.optString("id").equals(plan.optString("id"))||reference.optInt("version")!=plan.optInt("version")||!NativeJson.canonical(plan).equals(NativeJson.canonical(reference.optJSONObject("row").optJSONObject("body"))))throw bad("Pilihan rencana berbeda dari sumber diterima.");
            NativeWork.selectReference(store,site,body,reference);
        }
        NativeJson.put(body,"planId",plan.optString("id"));
        NativeJson.put(body,"planVersion",plan.optInt("version"));
    }

    /**
     * Resolves the plan version that body points to, trying sources in a fixed order. First comes
     * a snapshot embedded in a verified operational source, then a shared reference proof already
     * in the body, then the local baseline, and last an assigned shared reference. Returns null
     * when planId is blank, planVersion is below 1, or no source yields the plan. The body can be
     * changed in place along the way.
     */
    static JSONObject referencePlan(NativeStore store,String site,JSONObject body,JSONObject previous){
        String id=body.optString("planId"); int version=body.optInt("planVersion");
        if(id.isBlank()||version<1)return null;
        NativeWork.preserveReferences(store,site,body,previous);
        JSONObject derived=null;
        for(String kind:List.of("physical","retase","assignment")){
            // The source id field depends on the kind: sourceReportId for physical,
            // sourceActivityId for retase and sourceAssignmentId for assignment. Kinds with no
            // matching proof are skipped.
            JSONObject proof=NativeOperationalSources.proof(body,kind,body.optString(kind.equals("physical")?"sourceReportId":kind.equals("retase")?"sourceActivityId":"sourceAssignmentId"));
            if(proof==null)continue;
            JSONObject source;
            // A proof that cannot be verified aborts resolution, with the original failure kept as
            // the cause.
            try{source=NativeOperationalSources.verifyStoredProof(store,site,proof);}
            catch(Exception error){throw new IllegalArgumentException("Bukti sumber rencana belum dapat diperiksa pada akun ini.",error);}
            JSONObject embedded=source.optJSONObject("record").optJSONObject("body").optJSONObject("planSnapshot");
            // The first kind, in the order physical, retase, assignment, whose embedded
            // planSnapshot has the same id and version supplies the plan.
            if(embedded!=null&&id.equals(embedded.optString("id"))&&version==embedded.optInt("version")){derived=NativeJson.copy(embedded);break;}
        }
        // When the plan came from an operational source, plan proofs for this id are removed from
        // sharedReferenceProofs and all other proofs are kept. The key is dropped entirely when
        // nothing remains.
        if(derived!=null){
            JSONArray references=body.optJSONArray("sharedReferenceProofs"); JSONArray kept=new JSONArray();
            for(int i=0;references!=null&&i<references.length();i++){JSONObject proof=references.optJSONObject(i); if(!proof.optString("kind").equals("plan")||!proof.optString("id").equals(id))kept.put(proof);}
            if(kept.length()==0)body.remove("sharedReferenceProofs");else NativeJson.put(body,"sharedReferenceProofs",kept);
            return derived;
        }
        JSONObject reference=NativeWork.referenceProof(body,"plan",id);
        // A shared proof in the body must carry the same version, and its stored body must carry
        // the same id, before its plan body is returned.
        if(reference!=null){if(reference.optInt("version")!=version)throw bad("Versi acuan rencana tidak sama.");JSONObject stored=reference.optJSONObject("row").optJSONObject("body");if(!id.equals(stored.optString("id")))throw bad("Identitas acuan rencana tidak sama.");return NativeJson.copy(stored);} 
        JSONObject local=planVersion(store,site,id,version);
        if(local!=null)return local;
        // If the earlier revision already pointed at this exact id and version and the local
        // baseline is gone, resolution stops with an error here instead of continuing to a shared
        // copy.
        if(previous!=null&&id.equals(previous.optString("planId"))&&version==previous.optInt("planVersion"))throw bad("Versi rencana historis belum tersedia; tidak diganti dengan versi terbaru.");
        try{
            JSONObject assigned=NativeSharedReferences.resolveAssigned(store,site,"plan",id,version);
            if(assigned!=null){NativeWork.selectReference(store,site,body,assigned);JSONObject stored=assigned.optJSONObject("row").optJSONObject("body");if(!id.equals(stored.optString("id")))throw bad("Identitas acuan rencana tidak sama.");return NativeJson.copy(stored);} 
        }catch(IllegalArgumentException error){throw error;}catch(Exception error){throw bad("Unduh acuan rencana pada site ini terlebih dahulu.");}
        return null;
    }
    /**
     * Loads every stored version newest first through planVersion, so one unreadable baseline
     * makes the whole call throw.
     */
    static JSONArray versions(NativeStore store, String site, String id) {
        JSONArray result=new JSONArray();
        try(android.database.Cursor item=store.getReadableDatabase().rawQuery("SELECT version FROM planning_baselines WHERE site=? AND plan_id=? ORDER BY version DESC",new String[]{site,id})) {
            while(item.moveToNext())result.put(planVersion(store,site,id,item.getInt(0)));
        }
        return result;
    }
    /**
     * The record must be visible at this site first. The history query filters only by record_id,
     * so site scoping depends on that get check. Revisions come newest first, each with its full
     * archived snapshot.
     */
    static JSONArray history(NativeStore store, String site, String id) {
        SQLiteDatabase database=store.getReadableDatabase();
        return NativeLargeText.snapshot(database,()->{
            if(get(store,site,id)==null)throw bad("Catatan tidak tersedia pada site ini.");
            JSONArray result=new JSONArray();
            try(android.database.Cursor item=database.rawQuery("SELECT revision,reason,changed_at FROM planning_history WHERE record_id=? ORDER BY revision DESC",new String[]{id})) {
                while(item.moveToNext())result.put(obj("snapshot",planningDocument(database,NativeLargeText.Document.PLANNING_HISTORY,"record_id=? AND revision=?",new String[]{id,String.valueOf(item.getInt(0))}),"reason",item.getString(1),"changedAt",item.getString(2)));
            }
            return result;
        });
    }
    /**
     * A missing text and text that is not JSON both throw, so callers never receive a partial
     * body.
     */
    private static JSONObject planningDocument(SQLiteDatabase database,NativeLargeText.Document document,String where,String[] args){
        String text=NativeLargeText.read(database,document,where,args);
        if(text==null)throw bad("Sumber rencana lokal belum lengkap; catatan tetap disimpan.");
        try{return new JSONObject(text);}catch(Exception error){throw bad("Catatan rencana belum dapat dibaca.");}
    }
    /**
     * Returns null both when the record is not visible at this site and when it has no working
     * copy. The body is read from the working table, not from the record.
     */
    static JSONObject working(NativeStore store,String site,String id){
        SQLiteDatabase database=store.getReadableDatabase();
        return NativeLargeText.snapshot(database,()->{
            JSONObject record=get(store,site,id); if(record==null)return null;
            JSONObject result=null;
            try(android.database.Cursor item=database.rawQuery("SELECT base_revision,revision,reason,updated_at FROM planning_working WHERE record_id=?",new String[]{id})){
                if(item.moveToFirst())result=obj("baseRevision",item.getInt(0),"revision",item.getInt(1),"body",planningDocument(database,NativeLargeText.Document.PLANNING_WORKING,"record_id=?",new String[]{id}),"reason",item.getString(2),"updatedAt",item.getString(3));
            }
            return result;
        });
    }
    /**
     * A missing record counts as revision 0, so a brand-new record must be saved with revision 0.
     * For example, a caller holding revision 3 after another save moved the record to 4 is
     * rejected.
     */
    private static void expected(JSONObject current,int revision){if((current==null?0:current.optInt("revision"))!=revision)throw bad("Versi berubah. Buka ulang catatan sebelum menyimpan.");}
    /**
     * Same check for the working copy: no working row counts as revision 0, so the first working
     * save must pass 0.
     */
    private static void workingExpected(NativeStore store,String site,String id,int revision){JSONObject current=working(store,site,id);if((current==null?0:current.optInt("revision"))!=revision)throw bad("Perubahan sementara sudah diperbarui. Buka ulang versi terbaru.");}
    /**
     * Stores or replaces the single working copy of a saved record and returns its new working
     * revision. The first call, with workingRevision 0, stores and returns 1. The reason is
     * trimmed and length-checked but may be empty here. The body size check runs before the
     * transaction opens.
     */
    static int saveWorking(NativeStore store,String site,String id,int baseRevision,int workingRevision,JSONObject body,String reason){
        NativeWork.bodyBudget(body);SQLiteDatabase database=store.getWritableDatabase();database.beginTransaction();try{
            // All checks run inside the write transaction, so a concurrent change between the read
            // and the replace is caught. Plan records must still be visible, the base revision
            // must match, the record must be saved, and the working revision must match.
            JSONObject current=get(store,site,id); if(current!=null&&current.optString("kind").equals("plan"))NativePlanDeletion.requireVisible(store,site,id);expected(current,baseRevision); if(current==null||!current.optString("status").equals("saved"))throw bad("Pilih catatan tersimpan.");workingExpected(store,site,id,workingRevision);
            ContentValues values=new ContentValues();values.put("record_id",id);values.put("base_revision",baseRevision);values.put("revision",workingRevision+1);values.put("body",body.toString());values.put("reason",clean(reason,4000,"Alasan perubahan"));values.put("updated_at",java.time.Instant.now().toString());database.insertWithOnConflict("planning_working",null,values,SQLiteDatabase.CONFLICT_REPLACE);database.setTransactionSuccessful();return workingRevision+1;
        }finally{database.endTransaction();}
    }
    /**
     * Deletes the working copy only when both the record revision and the working revision still
     * match what the caller read. It does not check the record's status.
     */
    static void discardWorking(NativeStore store,String site,String id,int baseRevision,int workingRevision){
        SQLiteDatabase database=store.getWritableDatabase();database.beginTransaction();try{expected(get(store,site,id),baseRevision);workingExpected(store,site,id,workingRevision);database.delete("planning_working","record_id=?",new String[]{id});database.setTransactionSuccessful();}finally{database.endTransaction();}
    }

    /**
     * Creates or updates one record in a single transaction and returns its id. workingRevision
     * must match any pending working copy when a saved record is edited. A non-draft plan save
     * also writes a new permanent baseline, and every successful save clears the record's working
     * copy.
     */
    static String save(NativeStore store, String site, String kind, String id, int revision,
                       JSONObject body, boolean draft, String changeReason, int workingRevision) {
        if (!KINDS.contains(kind)) throw bad("Jenis catatan belum tersedia.");
        required(site,160,"Site"); String reason=clean(changeReason,4000,"Alasan perubahan");
        SQLiteDatabase database=store.getWritableDatabase(); database.beginTransaction();
        try {
            // An empty id creates a new random id. No record exists for it yet, so the revision
            // check that follows requires revision 0.
            String recordId=id.isEmpty()?UUID.randomUUID().toString():id;
            JSONObject previous=get(store,site,recordId);
            if(kind.equals("plan"))NativePlanDeletion.requireVisible(store,site,recordId);
            // Only brand-new records need the site to allow new work; existing records can still
            // be edited at a site that no longer does.
            if(previous==null&&!NativeSites.newWorkAllowed(store,site))throw bad("Lokasi tidak aktif. Pilih lokasi aktif untuk pekerjaan baru.");
            expected(previous,revision);
            // A caller-supplied id must already exist at this site, so records cannot be created
            // under chosen ids. Because the revision check runs first, a missing id with a nonzero
            // revision reports the revision error.
            if(previous==null&&!id.isEmpty())throw bad("Catatan tidak tersedia pada site ini.");
            if(previous!=null&&!previous.optString("kind").equals(kind))throw bad("Jenis catatan dipertahankan.");
            if(previous!=null&&previous.optString("status").equals("void"))throw bad("Catatan dibatalkan hanya dapat dibaca.");
            boolean alreadySaved=previous!=null&&previous.optString("status").equals("saved");
            // New and draft non-plan records must point at a visible plan. Saved records keep
            // their plan reference even if that plan is later hidden.
            if(!kind.equals("plan")&&!alreadySaved)NativePlanDeletion.requireVisible(store,site,body.optString("planId"));
            // Once saved, a record never returns to draft. Each further save needs a non-empty
            // reason and must be based on the current working revision, so an edit made from a
            // stale working copy is refused.
            if(alreadySaved){
                if(draft)throw bad("Gunakan Simpan perubahan sementara untuk melanjutkan koreksi nanti.");
                required(reason,4000,"Alasan perubahan");workingExpected(store,site,recordId,workingRevision);
            }
            JSONObject prepared=prepare(store,site,kind,recordId,body,previous,draft);
            // sameContent ignores version, createdAt and savedAt. A re-save that changes only
            // those fields, for example the fresh createdAt a plan gets on each save, is rejected
            // as unchanged.
            if(alreadySaved&&sameContent(prepared,previous.optJSONObject("body"),kind))throw bad("Belum ada isi yang berubah.");
            String now=java.time.Instant.now().toString();
            // The previous state is archived under its old revision before the row is overwritten,
            // so history holds one snapshot per replaced revision.
            if(previous!=null)appendHistory(database,previous,reason,now);
            ContentValues values=new ContentValues();
            values.put("id",recordId);values.put("kind",kind);values.put("site",site);
            values.put("status",draft?"draft":"saved");values.put("revision",revision+1);
            values.put("body",prepared.toString());values.put("updated_at",now);
            // The update includes revision in its WHERE clause. If another writer bumped the
            // revision after the check above, no row matches and the save fails.
            if(previous==null)database.insertOrThrow("planning_records",null,values);
            else if(database.update("planning_records",values,"id=? AND revision=?",new String[]{recordId,String.valueOf(revision)})!=1)
                throw bad("Catatan telah berubah.");
            // Each non-draft plan save freezes its prepared body as a baseline. The version comes
            // from preparePlan: 1 for a plan not yet saved, otherwise the previous version plus
            // one. An existing version makes insertOrThrow fail.
            if(kind.equals("plan")&&!draft) {
                ContentValues baseline=new ContentValues();
                baseline.put("plan_id",recordId);baseline.put("version",prepared.optInt("version"));
                baseline.put("site",site);baseline.put("body",prepared.toString());
                baseline.put("sha256",NativeJson.fingerprint(prepared));baseline.put("created_at",now);
                database.insertOrThrow("planning_baselines",null,baseline);
            }
            // Any pending working copy is discarded once its content has been committed or
            // replaced.
            database.delete("planning_working","record_id=?",new String[]{recordId});
            // The transaction is marked successful only here; any throw above reaches
            // endTransaction unmarked and rolls back every insert and update.
            database.setTransactionSuccessful();return recordId;
        } finally {database.endTransaction();}
    }

    /**
     * Marks a saved non-plan record void. The reason is required, the revision must match, and no
     * working copy may be pending. Only status, revision and updated_at change; the body stays as
     * it was, and the prior state is archived first. Plans can never be voided through this
     * method.
     */
    static void voidRecord(NativeStore store, String site, String id, int revision, String reason) {
        required(reason,4000,"Alasan pembatalan");
        SQLiteDatabase database=store.getWritableDatabase();database.beginTransaction();
        try{JSONObject current=get(store,site,id);expected(current,revision); if(current==null||current.optString("kind").equals("plan")||!current.optString("status").equals("saved"))throw bad("Hanya catatan tersimpan yang dapat dibatalkan. Versi rencana tetap menjadi acuan riwayat."); if(working(store,site,id)!=null)throw bad("Selesaikan atau buang perubahan sementara lebih dulu.");
            String now=java.time.Instant.now().toString(); appendHistory(database,current,reason,now);
            ContentValues values=new ContentValues();values.put("status","void");values.put("revision",revision+1);values.put("updated_at",now);
            if(database.update("planning_records",values,"id=? AND revision=?",new String[]{id,String.valueOf(revision)})!=1)throw bad("Catatan berubah.");
            database.setTransactionSuccessful();
        }finally{database.endTransaction();}
    }

    /**
     * The snapshot is the full previous record JSON, body included, stored under the previous
     * revision number with the reason and time of the change.
     */
    private static void appendHistory(SQLiteDatabase database, JSONObject previous, String reason, String now) {
        ContentValues values=new ContentValues();values.put("record_id",previous.optString("id"));
        values.put("revision",previous.optInt("revision"));values.put("snapshot",previous.toString());
        values.put("reason",reason);values.put("changed_at",now);database.insertOrThrow("planning_history",null,values);
    }

    /**
     * Compares canonical forms after removing version, createdAt and savedAt from both sides. The
     * removals are made on NativeJson.copy results rather than on the arguments.
     */
    private static boolean sameContent(JSONObject candidate,JSONObject previous,String kind){
        JSONObject left=NativeJson.copy(candidate),right=NativeJson.copy(previous);
        for(String key:java.util.List.of("version","createdAt","savedAt")){left.remove(key);right.remove(key);}
        return NativeJson.canonical(left).equals(NativeJson.canonical(right));
    }

    /**
     * Runs the same preparation as save, using the existing record's kind and id, and returns the
     * prepared body without writing anything. A null previous record is rejected.
     */
    static JSONObject preview(NativeStore store,String site,JSONObject body,JSONObject previous,boolean draft){
        if(previous==null)throw bad("Pilih catatan yang tersedia.");
        return prepare(store,site,previous.optString("kind"),previous.optString("id"),body,previous,draft);
    }
    /**
     * Normalizes and validates a body before storage, and dailyIssues reuses it for re-checking.
     * Drafts return early with version 0. Plans go to preparePlan. The other kinds get a frozen
     * plan snapshot, a validated date and per-kind checks; fields already fixed on a saved record
     * must not change.
     */
    private static JSONObject prepare(NativeStore store, String site, String kind, String id,
                                      JSONObject source, JSONObject previous, boolean draft) {
        JSONObject body=NativeJson.copy(source);
        // Only top-level string values are trimmed and limited to 4000 characters, with the key
        // used as the label in errors. Nested objects and arrays are left alone.
        java.util.Iterator<String>keys=body.keys();while(keys.hasNext()){String key=keys.next();Object item=body.opt(key);if(item instanceof String)NativeJson.put(body,key,clean((String)item,4000,key));}
        NativeWork.preserveReferences(store,site,body,previous==null?null:previous.optJSONObject("body"));
        // Any failure while preserving operational sources is rethrown as IllegalArgumentException
        // carrying the same message.
        try{NativeOperationalSources.preserve(store,site,body,previous==null?null:previous.optJSONObject("body"));}catch(Exception error){throw bad(error.getMessage());}
        NativeWork.bodyBudget(body);
        // A geoFix key, when present, must pass NativeLocationCapture.valid, even on drafts.
        if(body.has("geoFix")&&!NativeLocationCapture.valid(body.optJSONObject("geoFix")))throw bad("Lokasi perangkat belum sah. Ambil ulang atau hapus lokasi sebelum menyimpan.");
        // The photos and quarryPhotos lists are each checked against this site whenever they are
        // non-empty, drafts included.
        for(String key:java.util.List.of("photos","quarryPhotos")){JSONArray photos=body.optJSONArray(key);if(photos!=null&&photos.length()>0&&!NativeEvidence.validPhotos(photos,site))throw bad("Foto harus berasal dari berkas asli pada site ini, maksimal dua foto per bagian.");}
        // Drafts skip the remaining validation and always store version 0; a record that is
        // already saved cannot be turned back into a draft.
        if(draft) {
            if(previous!=null&&previous.optString("status").equals("saved"))throw bad("Catatan tersimpan tidak menjadi draf.");
            NativeJson.put(body,"version",0);return body;
        }
        // Unfinished map marking, shown by pendingQuarry or pendingBounds, blocks a non-draft save
        // but not a draft.
        if(body.has("pendingQuarry")||body.has("pendingBounds"))throw bad("Selesaikan atau batalkan penandaan titik/batas peta sebelum menyimpan catatan. Simpan draf untuk melanjutkan nanti.");
        if(kind.equals("plan"))return preparePlan(store,site,id,body,previous);
        // For an update this holds the previous body and for a new record null; it is passed to
        // referencePlan as the earlier state.
        JSONObject assigned=previous==null?null:previous.optJSONObject("body");
        String planId=required(body.optString("planId"),160,"Rencana");
        // Only new records must point at a visible plan; existing ones are checked against their
        // frozen plan reference below instead.
        if(previous==null)NativePlanDeletion.requireVisible(store,site,planId);
        int version=body.optInt("planVersion");
        JSONObject plan=referencePlan(store,site,body,assigned);
        if(plan==null)throw bad("Versi rencana tersimpan atau diterima belum tersedia pada site ini.");
        // For saved records the retase source assignment, the plan id and version, and any
        // supplied planSnapshot must all equal the stored values.
        if(assigned!=null&&previous.optString("status").equals("saved")) {
            if(kind.equals("retase")&&!body.optString("sourceAssignmentId").equals(assigned.optString("sourceAssignmentId")))
                throw bad("Penugasan sumber retase tersimpan dipertahankan.");
            if(!planId.equals(assigned.optString("planId"))||version!=assigned.optInt("planVersion"))
                throw bad("Acuan versi rencana dipertahankan. Batalkan catatan salah lalu buat catatan baru.");
            if(body.has("planSnapshot")&&!NativeJson.canonical(body.optJSONObject("planSnapshot")).equals(NativeJson.canonical(assigned.optJSONObject("planSnapshot"))))throw bad("Snapshot rencana tidak dapat diganti.");
        }
        NativeJson.put(body,"planId",planId);NativeJson.put(body,"planVersion",version);
        // The resolved plan is stored as the snapshot with its fingerprint, and roadId and
        // workType are overwritten from the plan, so client-supplied values for them are not kept.
        NativeJson.put(body,"planSnapshot",plan);NativeJson.put(body,"planFingerprint",NativeJson.fingerprint(plan));
        NativeJson.put(body,"roadId",plan.optString("roadId"));NativeJson.put(body,"workType",plan.optString("workType"));
        // The date must be a real ISO date. Assignments may be dated in the future; physical and
        // retase records may not.
        String date=validDate(body.optString("date"),"Tanggal",!kind.equals("assignment"));
        NativeJson.put(body,"date",date);
        // Saved assignment and retase records keep their date. Physical reports may change date on
        // correction.
        if(!kind.equals("physical")&&assigned!=null&&previous.optString("status").equals("saved")&&!date.equals(assigned.optString("date")))throw bad("Tanggal catatan tersimpan dipertahankan. Batalkan lalu buat catatan baru untuk tanggal berbeda.");

        if(kind.equals("physical")) {
            // fromM must be strictly below toM and both must lie inside the plan area, with a 1e-7
            // m tolerance. With a plan area of 100 to 500, 120 to 180 gives lengthM 60, while 180
            // to 120 is rejected.
            double from=number(body,"fromM",false),to=number(body,"toM",false);
            double low=Math.min(from,to),high=Math.max(from,to);
            if(to<=from||low<plan.optDouble("startM")-.0000001||high>plan.optDouble("endM")+.0000001)
                throw bad("Rentang progres harus berada di dalam area rencana dan panjangnya lebih dari nol.");
            NativeJson.put(body,"fromM",from);NativeJson.put(body,"toM",to);
            NativeJson.put(body,"lengthM",high-low);
        } else if(kind.equals("assignment")) {
            // Each unit id is resolved through unit, which receives the body and the previous
            // body. Duplicates are then collapsed in first-seen order, so u2, u1, u2 is stored as
            // u2, u1.
            JSONArray unitIds=body.optJSONArray("unitIds");if(unitIds==null)unitIds=new JSONArray();
            Set<String> unique=new LinkedHashSet<>();for(int i=0;i<unitIds.length();i++){String unit=unitIds.optString(i);unit(store,site,unit,body,assigned);unique.add(unit);}
            NativeJson.put(body,"unitIds",new JSONArray(unique));required(body.optString("person"),160,"Pemberi tugas");
            // Only one saved assignment may exist per plan id, plan version and date. The record
            // being saved is skipped by id, and drafts are ignored.
            JSONArray existing=list(store,site,"assignment");for(int i=0;i<existing.length();i++){JSONObject item=existing.optJSONObject(i),other=item.optJSONObject("body");if(!item.optString("id").equals(id)&&item.optString("status").equals("saved")&&date.equals(other.optString("date"))&&planId.equals(other.optString("planId"))&&version==other.optInt("planVersion"))throw bad("Tugas untuk versi rencana dan tanggal ini sudah ada. Edit tugas yang tersedia.");}
        } else if(kind.equals("retase")) {
            JSONObject proof=NativeOperationalSources.proof(body,"assignment",body.optString("sourceAssignmentId"));
            // A retase that names a source assignment must carry that assignment's proof.
            if(!body.optString("sourceAssignmentId").isBlank()&&proof==null)throw bad("Bukti penugasan sumber belum tersedia. Pilih penugasan yang sudah diterima server.");
            // With a proof, the retase unit must appear in the assignment's unitIds, and its date,
            // plan id and plan version must equal the assignment's.
            if(proof!=null){JSONObject assignment=proof.optJSONObject("record").optJSONObject("body"); JSONArray units=assignment.optJSONArray("unitIds");boolean matched=false;for(int i=0;units!=null&&i<units.length();i++)matched|=body.optString("unitId").equals(units.optString(i));if(!matched||!date.equals(assignment.optString("date"))||!planId.equals(assignment.optString("planId"))||version!=assignment.optInt("planVersion"))throw bad("Retase harus mengikuti unit, tanggal dan versi rencana penugasan terpilih.");}
            JSONObject current=unit(store,site,body.optString("unitId"),body,assigned);
            if(assigned!=null&&previous.optString("status").equals("saved")&&!body.optString("unitId").equals(assigned.optString("unitId")))throw bad("Unit catatan tersimpan dipertahankan.");
            NativeJson.put(body,"unitCode",current.optJSONObject("body").optString("code"));
            NativeJson.put(body,"unitType",current.optJSONObject("body").optString("type"));
            // A missing rit becomes an empty string and is rejected as required. It must be 1 to
            // 22 digits with a value from 1 to 9007199254740991 (2^53 − 1, the largest integer a
            // double holds exactly). Leading zeros are dropped, so 007 is stored as 7.
            String rit=required(String.valueOf(body.opt("rit")==null?"":body.opt("rit")),22,"Jumlah rit");
            if(!rit.matches("[0-9]+"))throw bad("Jumlah rit harus bilangan bulat lebih dari nol.");
            // Digit strings longer than a long can hold fail to parse and get their own error.
            long ritValue;try{ritValue=Long.parseLong(rit);}catch(Exception error){throw bad("Jumlah rit terlalu besar.");}
            if(ritValue<1||ritValue>9007199254740991L)throw bad("Jumlah rit harus bilangan bulat lebih dari nol.");
            NativeJson.put(body,"rit",String.valueOf(ritValue));required(body.optString("material"),180,"Material");
            // Quantity is optional. When given it must be above zero with unit m³, ton or kg, and
            // it is normalized without trailing zeros or exponent, so 2.500 becomes 2.5 and 100
            // stays 100.
            String quantity=body.optString("quantity"),unit=body.optString("unit");
            if(!quantity.isEmpty()) {
                BigDecimal value=decimal(quantity,"Kuantitas terukur"); if(value.signum()<=0||!java.util.List.of("m³","ton","kg").contains(unit))throw bad("Isi kuantitas terukur lebih dari nol dan pilih satuannya.");
                NativeJson.put(body,"quantity",value.stripTrailingZeros().toPlainString());
            } else if(!unit.isEmpty())throw bad("Isi kuantitas terukur atau kosongkan satuannya.");
            else {body.remove("quantity"); body.remove("unit");}
            // The haul zone is recomputed from the plan snapshot. For a saved record it must match
            // the stored haulZoneSnapshot exactly.
            JSONObject zone=haulZone(plan);
            if(assigned!=null&&previous.optString("status").equals("saved")&&!NativeJson.canonical(zone).equals(NativeJson.canonical(assigned.optJSONObject("haulZoneSnapshot"))))throw bad("Zona historis berbeda dari acuan versi rencana.");
            // haulZone has already required quarry and routeGeometry on the plan, so origin and
            // destination are read from objects known to exist.
            NativeJson.put(body,"haulZoneSnapshot",zone);NativeJson.put(body,"origin",plan.optJSONObject("quarry").optString("name"));
            NativeJson.put(body,"destination",plan.optJSONObject("routeGeometry").optString("label"));
        }
        NativeWork.bodyBudget(body);
        return body;
    }

    /**
     * Validates a plan body against its source map and returns the completed body. The map's
     * GeoPDF must be re-verified, the route must belong to that map, the area must lie on the
     * route, the weekly targets must add up to the area length, and a quarry must be marked in the
     * same CRS. The version and createdAt are set here.
     */
    private static JSONObject preparePlan(NativeStore store, String site, String id,
                                          JSONObject body, JSONObject previous) {
        String mapId=required(body.optString("mapId"),160,"Peta"), routeId=required(body.optString("routeId"),160,"Jalur tersimpan");
        JSONObject map=NativeMaps.get(store,site,mapId);if(map==null)throw bad("Peta tidak tersedia pada site ini.");
        JSONObject source=verifiedMapSource(store,map);
        JSONArray routes=NativeMaps.routes(store,mapId);JSONObject route=null;
        for(int i=0;i<routes.length();i++)if(routes.optJSONObject(i).optString("id").equals(routeId))route=routes.optJSONObject(i);
        if(route==null)throw bad("Pilih jalur tersimpan dari peta ini.");
        JSONObject geometry=routeGeometry(source,route); double roadLength=length(geometry.optJSONArray("points"));
        double from=number(body,"startM",false),to=number(body,"endM",false),start=Math.min(from,to),end=Math.max(from,to);
        // The area must start at or after 0, have positive length and end no more than 0.03 m past
        // the route length. An end of 1000.02 on a 1000.00 m route is accepted and clamped to
        // 1000.
        if(start<0||end<=start||end>roadLength+.03)throw bad("Batas area harus berada di dalam panjang jalur dan panjangnya lebih dari nol.");
        // Length is rounded to centimetres and must be at least one metre: 0.999 rounds to 1.00
        // and passes, 0.994 rounds to 0.99 and fails.
        end=Math.min(end,roadLength);double length=Math.round((end-start)*100)/100d;if(length<1)throw bad("Area rencana minimal satu meter.");
        String startDate=validDate(body.optString("startDate"),"Mulai rencana",false),endDate=validDate(body.optString("endDate"),"Akhir rencana",false);
        // There must be exactly one weekly target per week returned by weeks for the start and end
        // dates.
        NativePlanSchedule.validate(body,length);int weeks=weeks(startDate,endDate);JSONArray weekly=body.optJSONArray("weekly");
        if(weekly==null||weekly.length()!=weeks)throw bad("Isi target untuk setiap minggu sesuai tanggal rencana.");
        // Targets are summed as whole hundredths in a long, so decimal rounding cannot affect the
        // comparison. For a 10.00 m area over two weeks, 6.5 and 3.5 give 650 + 350 = 1000, which
        // matches. The two-decimal scale check comes first, so longValueExact always gets an
        // integer.
        long total=0;JSONArray weeklyCopy=new JSONArray();for(int i=0;i<weekly.length();i++){BigDecimal target=decimal(String.valueOf(weekly.opt(i)),"Target minggu "+(i+1));if(target.signum()<0||target.stripTrailingZeros().scale()>2)throw bad("Target mingguan minimal nol dan maksimal dua angka desimal.");total+=target.movePointRight(2).longValueExact();weeklyCopy.put(Double.valueOf(target.doubleValue()));}
        if(total!=Math.round(length*100))throw bad("Jumlah target mingguan harus sama dengan panjang area rencana.");
        // The quarry map defaults to the route map. A different map is verified on its own but
        // must use the same CRS. The name and PDF point are required. markedAt is written back
        // into the body so that re-preparing the same body gives the same quarry id and time.
        String workType=required(body.optString("workType"),160,"Jenis pekerjaan"),quarryName=clean(body.optString("quarryName"),160,"Nama quarry"),quarryMapId=body.optString("quarryMapId",mapId);JSONArray quarryPdf=body.optJSONArray("quarryPdfPoint");JSONObject quarryMap=NativeMaps.get(store,site,quarryMapId);if(quarryMap==null)throw bad("Peta sumber quarry tidak tersedia pada site ini.");JSONObject quarrySource=mapId.equals(quarryMapId)?source:verifiedMapSource(store,quarryMap);if(!quarrySource.optString("crs").equals(source.optString("crs")))throw bad("Quarry dan jalur harus menggunakan CRS yang sama.");if(quarryPdf==null||quarryName.isEmpty())throw bad("Isi nama dan tandai quarry sumber material pada GeoPDF sebelum menyimpan rencana.");JSONObject quarry=markQuarry(quarrySource,quarryPdf,quarryName,body.optString("quarryMarkedAt"));NativeJson.put(body,"quarryMapId",quarryMapId);NativeJson.put(body,"quarryMarkedAt",quarry.optString("markedAt"));
        // A plan that is already saved gets its previous version plus one; a new plan or a draft
        // gets 1.
        int version=previous!=null&&previous.optString("status").equals("saved")?previous.optJSONObject("body").optInt("version")+1:1;
        String createdAt=java.time.Instant.now().toString();
        // Writes the normalized plan fields over the body, including routeId as roadId and a fresh
        // createdAt, which sameContent ignores.
        NativeJson.put(body,"id",id);NativeJson.put(body,"site",site);NativeJson.put(body,"roadId",routeId);NativeJson.put(body,"workType",workType);NativeJson.put(body,"routeGeometry",geometry);NativeJson.put(body,"startM",start);NativeJson.put(body,"endM",end);NativeJson.put(body,"lengthM",length);NativeJson.put(body,"startDate",startDate);NativeJson.put(body,"endDate",endDate);NativeJson.put(body,"weekly",weeklyCopy);NativeJson.put(body,"version",version);NativeJson.put(body,"createdAt",createdAt);if(quarry==null)body.remove("quarry");else NativeJson.put(body,"quarry",quarry);
        return body;
    }

    /**
     * Checks that a route has 2–500 points with a matching count of PDF points. Each point must
     * lie within 1e-6 of the point NativeGeoPdf.path re-registers from the PDF coordinates, no two
     * adjacent points may be equal, and the length must be 1 to 200,000 m. Returns frozen geometry
     * with its CRS, source evidence and an independent copy of the points. Runtime errors pass
     * through; checked ones become a generic error.
     */
    static JSONObject routeGeometry(JSONObject source,JSONObject route){JSONArray points=route.optJSONArray("points"),pdf=route.optJSONObject("source").optJSONArray("pdfPoints");if(points==null||points.length()<2||points.length()>500||pdf==null||pdf.length()!=points.length())throw bad("Rencana memerlukan jalur GeoPDF dengan 2–500 titik.");try{JSONArray registered=NativeGeoPdf.path(source,pdf,route.optString("label")).optJSONArray("points");for(int i=0;i<points.length();i++){double[] value=point(points.optJSONArray(i)),truth=point(registered.optJSONArray(i));if(sourceHypot(value[0]-truth[0],value[1]-truth[1])>.000001)throw bad("Jalur berbeda dari registrasi GeoPDF.");if(i>0){double[] before=point(points.optJSONArray(i-1));if(value[0]==before[0]&&value[1]==before[1])throw bad("Jalur memiliki titik berulang bersebelahan.");}}double length=length(points);if(length<1||length>200000)throw bad("Panjang jalur rencana harus 1 sampai 200.000 meter.");return obj("schemaVersion",1,"label",route.optString("label"),"crs",source.optString("crs"),"points",new JSONArray(points.toString()),"source",sourceEvidence(source),"digitizedAt",route.optString("createdAt"));}catch(RuntimeException error){throw error;}catch(Exception error){throw bad("Jalur belum dapat diperiksa.");}}
    /**
     * The source id, with an optional sha256: prefix removed, must be exactly 64 hex characters;
     * that digest, with the file name, page index and viewport name, forms the evidence.
     */
    static JSONObject sourceEvidence(JSONObject source){String digest=source.optString("id").replaceFirst("^sha256:","");if(!digest.matches("[a-fA-F0-9]{64}"))throw bad("Sidik sumber GeoPDF tidak sah.");return obj("sha256",digest,"fileName",source.optString("fileName"),"pageIndex",source.optInt("pageIndex"),"viewportName",source.optJSONObject("registration").optString("viewportName"));}
    /**
     * The PDF point must lie inside the main GeoPDF frame. It is mapped through pdfToProjected and
     * must land in the accepted UTM range. markedAt defaults to now and must parse as an Instant.
     * The id is "quarry-" plus the first 32 characters of the fingerprint over source evidence,
     * PDF point, name and markedAt.
     */
    static JSONObject markQuarry(JSONObject source,JSONArray pdf,String name,String markedAt){required(name,160,"Nama quarry");double[] local=NativeGeoPdf.values(pdf);if(!NativeGeoPdf.inside(source,local))throw bad("Tandai quarry di dalam bingkai utama GeoPDF.");JSONArray transform=source.optJSONObject("registration").optJSONArray("pdfToProjected");double[] projected=NativeGeoPdf.transform(NativeGeoPdf.values(transform),local);point(arr(projected[0],projected[1]));String at=markedAt.isEmpty()?java.time.Instant.now().toString():markedAt;try{java.time.Instant.parse(at);}catch(Exception error){throw bad("Waktu penandaan quarry tidak sah.");}String id="quarry-"+NativeJson.fingerprint(obj("source",sourceEvidence(source),"pdfPoint",pdf,"name",name,"markedAt",at)).substring(0,32);return obj("schemaVersion",1,"id",id,"name",name,"crs",source.optString("crs"),"point",arr(projected[0],projected[1]),"source",sourceEvidence(source),"markedAt",at);}
    /**
     * Writes outside any transaction. With CONFLICT_IGNORE an existing row with the same id is
     * left unchanged, and the id is returned either way.
     */
    static String saveQuarry(NativeStore store,String site,String mapId,JSONArray pdf,String name,String markedAt){JSONObject map=NativeMaps.get(store,site,mapId);if(map==null)throw bad("Peta quarry tidak tersedia pada site ini.");JSONObject quarry=markQuarry(verifiedMapSource(store,map),pdf,name,markedAt);ContentValues values=new ContentValues();values.put("id",quarry.optString("id"));values.put("site",site);values.put("map_id",mapId);values.put("pdf_point",pdf.toString());values.put("body",quarry.toString());values.put("created_at",java.time.Instant.now().toString());store.getWritableDatabase().insertWithOnConflict("planning_quarries",null,values,SQLiteDatabase.CONFLICT_IGNORE);return quarry.optString("id");}
    /**
     * The stored GeoPDF file must exist and hash to the digest in the source id. The PDFBox loader
     * is initialized before the file is parsed, and the re-parsed registration must canonically
     * equal the stored source. Runtime errors pass through and other failures become a generic
     * error.
     */
    private static JSONObject verifiedMapSource(NativeStore store,JSONObject map){try{File file=NativeMaps.file(store.context(),map);JSONObject source=map.optJSONObject("source");if(!file.isFile()||!source.optString("id").equals("sha256:"+NativeGeoPdf.sha(file)))throw bad("Berkas GeoPDF asli tidak tersedia atau berubah dari acuan koordinat.");PDFBoxResourceLoader.init(store.context());if(!NativeJson.canonical(NativeGeoPdf.parse(file,source.optString("fileName"))).equals(NativeJson.canonical(source)))throw bad("Registrasi tersimpan berbeda dari GeoPDF asli.");return source;}catch(RuntimeException error){throw error;}catch(Exception error){throw bad("Berkas sumber GeoPDF belum dapat diperiksa.");}}
    /**
     * Newest quarries come first, with ties ordered by id; one stored row with bad JSON makes the
     * whole listing throw.
     */
    static JSONArray quarries(NativeStore store,String site){JSONArray result=new JSONArray();try(android.database.Cursor item=store.getReadableDatabase().rawQuery("SELECT id,map_id,pdf_point,body FROM planning_quarries WHERE site=? ORDER BY created_at DESC,id",new String[]{site})){while(item.moveToNext()){try{result.put(obj("id",item.getString(0),"mapId",item.getString(1),"pdfPoint",new JSONArray(item.getString(2)),"quarry",new JSONObject(item.getString(3))));}catch(org.json.JSONException error){throw bad("Titik quarry tersimpan belum dapat dibaca.");}}}return result;}

    /**
     * Counts days inclusively and requires 1 to 364 of them, then returns the week count rounded
     * up. Ten days give (9 + 7) / 7 = 2, a single day gives 1, and 364 days give 52. An end before
     * the start is rejected.
     */
    static int weeks(String startText,String endText){LocalDate start=LocalDate.parse(startText),end=LocalDate.parse(endText);long days=ChronoUnit.DAYS.between(start,end)+1;if(days<1||days>364)throw bad("Periksa awal dan akhir rencana.");return(int)((ChronoUnit.DAYS.between(start,end)+7)/7);}
    /**
     * Splits the length into whole hundredths and gives the remainder to the earliest weeks: 10.01
     * m over 3 weeks is 1001 = 3 × 333 + 2, which yields 3.34, 3.34 and 3.33.
     */
    static JSONArray equalTargets(double length,int weeks){if(!Double.isFinite(length)||length<0||weeks<1||weeks>52)throw bad("Periksa target dan minggu rencana.");long hundredths=Math.round(length*100);long base=hundredths/weeks;int remainder=(int)(hundredths%weeks);JSONArray result=new JSONArray();for(int i=0;i<weeks;i++)result.put(Double.valueOf((base+(i<remainder?1:0))/100.0));return result;}
    /**
     * Adds the straight segment lengths between consecutive points. Every point is range-checked,
     * and a single point gives 0.
     */
    static double length(JSONArray points){double sum=0;for(int i=0;i<points.length();i++){double[]point=point(points.optJSONArray(i));if(i>0){double[]before=point(points.optJSONArray(i-1));sum+=sourceHypot(point[0]-before[0],point[1]-before[1]);}}return sum;}
    /**
     * Clamps the target chainage to the route, then interpolates inside the segment that contains
     * it and skips zero-length segments. On (500000,0)→(500100,0), 25 gives (500025,0), while 150
     * is clamped to 100 and gives the end point.
     */
    static double[] pointAt(JSONArray points,double target){if(!Double.isFinite(target))throw bad("Sta tidak sah.");double bounded=Math.max(0,Math.min(length(points),target));double[]current=point(points.optJSONArray(0));if(bounded==0)return current;double travelled=0;for(int i=1;i<points.length();i++){double[]next=point(points.optJSONArray(i));double part=sourceHypot(next[0]-current[0],next[1]-current[1]);if(part>0&&bounded<=travelled+part){double fraction=(bounded-travelled)/part;return new double[]{current[0]+(next[0]-current[0])*fraction,current[1]+(next[1]-current[1])*fraction};}travelled+=part;current=next;}return current;}
    /**
     * Projects the drop point onto each segment with the projection fraction clamped to 0..1 and
     * keeps the closest candidate. Its chainage is the distance travelled before that segment plus
     * the fraction times the segment length. Ties keep the earlier segment, and zero-length
     * segments are skipped.
     */
    static JSONObject projectOnRoute(JSONArray points,double[] drop){point(arr(drop[0],drop[1]));if(points==null||points.length()<2)throw bad("Jalur sumber belum tersedia.");double best=Double.POSITIVE_INFINITY,bestMeasure=0,travelled=0;double[]nearest=point(points.optJSONArray(0));for(int i=1;i<points.length();i++){double[]a=point(points.optJSONArray(i-1)),b=point(points.optJSONArray(i));double dx=b[0]-a[0],dy=b[1]-a[1],squared=dx*dx+dy*dy;if(squared==0)continue;double fraction=Math.max(0,Math.min(1,((drop[0]-a[0])*dx+(drop[1]-a[1])*dy)/squared));double[]candidate={a[0]+dx*fraction,a[1]+dy*fraction};double distance=sourceHypot(drop[0]-candidate[0],drop[1]-candidate[1]);if(distance<best){best=distance;bestMeasure=travelled+fraction*Math.sqrt(squared);nearest=candidate;}travelled+=Math.sqrt(squared);}return obj("measureM",bestMeasure,"distanceM",best,"point",arr(nearest[0],nearest[1]));}
    /**
     * Starts at the point for the lower chainage, adds interior vertices lying strictly between
     * the bounds, and ends at the upper chainage unless the bounds are equal. With vertices at
     * chainage 0, 100 and 200, the range 50..150 gives three points: 50, the vertex at 100, and
     * 150.
     */
    static JSONArray sliceRoute(JSONArray points,double from,double to){double low=Math.min(from,to),high=Math.max(from,to);JSONArray slice=new JSONArray().put(NativeGeoPdf.numbers(pointAt(points,low)));double travelled=0;for(int i=1;i<points.length()-1;i++){double[]before=point(points.optJSONArray(i-1)),current=point(points.optJSONArray(i));travelled+=sourceHypot(current[0]-before[0],current[1]-before[1]);if(travelled>low&&travelled<high)slice.put(NativeGeoPdf.numbers(current));}if(high>low)slice.put(NativeGeoPdf.numbers(pointAt(points,high)));return slice;}
    /**
     * Zones are 100 m wide and start at 1: a distance of 0 or 100 gives zone 1, 100.1 gives 2 and
     * 250 gives 3.
     */
    static int haulZoneIndex(double distance){if(!Double.isFinite(distance)||distance<0)throw bad("Jarak quarry tidak sah.");return Math.max(1,(int)Math.ceil(distance/100));}
    // Scaled hypotenuse that avoids overflow for large coordinate differences.
    static double sourceHypot(double x,double y){double absoluteX=Math.abs(x),absoluteY=Math.abs(y);if(Double.isInfinite(absoluteX)||Double.isInfinite(absoluteY))return Double.POSITIVE_INFINITY;double scale=Math.max(absoluteX,absoluteY);if(Double.isNaN(scale))return Double.NaN;if(scale==0)return 0;double scaledX=absoluteX/scale,scaledY=absoluteY/scale;return scale*Math.sqrt(scaledX*scaledX+scaledY*scaledY);}
    /**
     * Measures the straight-line distance from the quarry to the road point at the middle of the
     * plan area. The area must fit the route within 0.03 m, and lengthM must agree with it within
     * 0.03 m. For an area from 200 to 600 the midpoint is 400; a distance of 250 m gives zone 3.
     * The plan, area and quarry are frozen with the result.
     */
    static JSONObject haulZone(JSONObject plan){JSONObject route=plan.optJSONObject("routeGeometry"),quarry=plan.optJSONObject("quarry");if(route==null||quarry==null||!route.optString("crs").equals(quarry.optString("crs")))throw bad("Retase memerlukan quarry yang ditandai dan dibekukan pada versi rencana yang sama.");double start=plan.optDouble("startM"),end=plan.optDouble("endM"),roadLength=length(route.optJSONArray("points"));if(!Double.isFinite(start)||!Double.isFinite(end)||start<0||end<=start||end>roadLength+.03||Math.abs((end-start)-plan.optDouble("lengthM"))>.03)throw bad("Area rencana tidak sesuai jalur.");double middle=(start+end)/2;double[]point=pointAt(route.optJSONArray("points"),middle);double[]quarryPoint=point(quarry.optJSONArray("point"));double distance=sourceHypot(point[0]-quarryPoint[0],point[1]-quarryPoint[1]);return obj("schemaVersion",1,"basis","selected-road-area-midpoint","distanceBasis","straight-line","zoneWidthM",100,"zoneIndex",haulZoneIndex(distance),"distanceM",distance,"site",plan.optString("site"),"planId",plan.optString("id"),"planVersion",plan.optInt("version"),"roadId",plan.optString("roadId"),"workType",plan.optString("workType"),"areaFromM",start,"areaToM",end,"chainageM",middle,"quarry",NativeJson.copy(quarry),"destination",obj("crs",route.optString("crs"),"point",arr(point[0],point[1])));}
    /**
     * Orders each range low to high, sorts by start, then merges overlapping or touching ranges
     * before adding their lengths. [0,10], [5,20] and [30,40] merge to 20 + 10 = 30; an empty list
     * gives 0.
     */
    static double unionLength(java.util.List<double[]> ranges){java.util.List<double[]>copy=new java.util.ArrayList<>();for(double[]range:ranges){if(range.length!=2||!Double.isFinite(range[0])||!Double.isFinite(range[1]))throw bad("Rentang tidak sah.");copy.add(new double[]{Math.min(range[0],range[1]),Math.max(range[0],range[1])});}copy.sort(java.util.Comparator.comparingDouble(range->range[0]));if(copy.isEmpty())return 0;double sum=0,start=copy.get(0)[0],end=copy.get(0)[1];for(int i=1;i<copy.size();i++){double[]range=copy.get(i);if(range[0]<=end)end=Math.max(end,range[1]);else{sum+=end-start;start=range[0];end=range[1];}}return sum+end-start;}
    /**
     * Uses saved physical reports for this plan id, version, road and work type dated no later
     * than asOfDate; yyyy-MM-dd strings compare correctly as text. Each range is clipped to the
     * plan area before merging. Completion compares whole centimetres. The actual percentage is
     * capped at 99.99 until complete, so 399.99 of 400 m, which rounds to 100.00, is shown as
     * 99.99. Overdue days apply only past endDate while incomplete.
     */
    static JSONObject progress(NativeStore store,String site,JSONObject plan,String asOfDate){validDate(asOfDate,"Tanggal ringkasan",false);JSONArray reports=list(store,site,"physical");java.util.List<double[]>ranges=new java.util.ArrayList<>();java.util.TreeSet<String>dates=new java.util.TreeSet<>();int count=0;for(int i=0;i<reports.length();i++){JSONObject record=reports.optJSONObject(i),body=record.optJSONObject("body");if(!record.optString("status").equals("saved")||!body.optString("planId").equals(plan.optString("id"))||body.optInt("planVersion")!=plan.optInt("version")||!body.optString("roadId").equals(plan.optString("roadId"))||!body.optString("workType").equals(plan.optString("workType"))||body.optString("date").compareTo(asOfDate)>0)continue;double low=Math.max(plan.optDouble("startM"),Math.min(body.optDouble("fromM"),body.optDouble("toM")));ranges.add(new double[]{low,Math.min(plan.optDouble("endM"),Math.max(body.optDouble("fromM"),body.optDouble("toM")))});count++;dates.add(body.optString("date"));}double actual=unionLength(ranges),expected=plannedBy(plan,asOfDate),length=plan.optDouble("lengthM");boolean complete=Math.round(actual*100)>=Math.round(length*100);String status=count==0?"no_evidence":complete?"complete":actual<expected?"behind":actual>expected?"ahead":"on_schedule";JSONObject result=obj("planId",plan.optString("id"),"planVersion",plan.optInt("version"),"lengthM",length,"actualM",actual,"plannedM",expected,"reportCount",count,"status",status,"actualPercent",count==0?JSONObject.NULL:(complete?100.0:Math.min(99.99,Math.round(actual/length*10000)/100.0)),"plannedPercent",Math.round(expected/length*10000)/100.0,"deviationPoints",count==0?JSONObject.NULL:(actual-expected)/length*100,"overdueDays",count>0&&!complete&&asOfDate.compareTo(plan.optString("endDate"))>0?ChronoUnit.DAYS.between(LocalDate.parse(plan.optString("endDate")),LocalDate.parse(asOfDate)):JSONObject.NULL);
        // Walks the report dates in ascending order and records the first day on which the merged
        // ranges reported through that day cover the plan length. Late days are counted from
        // endDate and never go below zero.
        if(complete&&count>0)for(String day:dates){java.util.List<double[]>through=new java.util.ArrayList<>();for(int i=0;i<reports.length();i++){JSONObject record=reports.optJSONObject(i),body=record.optJSONObject("body");if(!record.optString("status").equals("saved")||!body.optString("planId").equals(plan.optString("id"))||body.optInt("planVersion")!=plan.optInt("version")||!body.optString("roadId").equals(plan.optString("roadId"))||!body.optString("workType").equals(plan.optString("workType"))||body.optString("date").compareTo(day)>0)continue;through.add(new double[]{body.optDouble("fromM"),body.optDouble("toM")});}if(Math.round(unionLength(through)*100)>=Math.round(length*100)){NativeJson.put(result,"completionDate",day);NativeJson.put(result,"completedLateDays",Math.max(0,ChronoUnit.DAYS.between(LocalDate.parse(plan.optString("endDate")),LocalDate.parse(day))));break;}}
        return result;}
    /**
     * Plans with dailyTargets delegate to NativePlanSchedule after validation. Otherwise each
     * weekly target is prorated by the days elapsed in its week, and the last week is cut at
     * endDate. A 70 m week reached on its third day contributes 30 m. The total is rounded to
     * centimetres.
     */
    static double plannedBy(JSONObject plan,String asOfDate){if(plan.has("dailyTargets")){NativePlanSchedule.validate(plan,plan.optDouble("lengthM"));return NativePlanSchedule.plannedBy(plan,asOfDate);}LocalDate start=LocalDate.parse(plan.optString("startDate")),end=LocalDate.parse(plan.optString("endDate")),asOf=LocalDate.parse(asOfDate);JSONArray weekly=plan.optJSONArray("weekly");double total=0;for(int week=0;week<weekly.length();week++){LocalDate weekStart=start.plusDays(week*7L),weekEnd=weekStart.plusDays(6);if(weekEnd.isAfter(end))weekEnd=end;if(asOf.isBefore(weekStart))continue;LocalDate upTo=asOf.isBefore(weekEnd)?asOf:weekEnd;long elapsed=ChronoUnit.DAYS.between(weekStart,upTo)+1,span=ChronoUnit.DAYS.between(weekStart,weekEnd)+1;total+=weekly.optDouble(week)*elapsed/span;}return Math.round(total*100)/100d;}

    static JSONObject summary(NativeStore store,String site,String date){
        // Scans every record at the site once. Drafts are only counted, and void records are
        // skipped.
        JSONArray records=list(store,site,"");JSONArray plans=new JSONArray();JSONObject measurements=new JSONObject();int draft=0,plannedPlans=0,tasks=0,retases=0,reports=0;long rit=0;double length=0,actual=0,planned=0;
        Map<String,BigDecimal>quantity=new java.util.TreeMap<>();
        // Each saved plan contributes its length and its own progress as of the date, and report
        // counts are added up across plans.
        for(int i=0;i<records.length();i++){JSONObject item=records.optJSONObject(i),body=item.optJSONObject("body");String kind=item.optString("kind"),status=item.optString("status");if(status.equals("draft"))draft++;else if(status.equals("saved")){if(kind.equals("plan")){JSONObject progress=progress(store,site,body,date);plans.put(obj("plan",body,"progress",progress));length+=body.optDouble("lengthM");actual+=progress.optDouble("actualM");planned+=progress.optDouble("plannedM");reports+=progress.optInt("reportCount");plannedPlans++;}
                // The date match covers every saved record. Retase rit values are summed as longs,
                // and quantities are summed exactly per unit in BigDecimal, sorted by unit name
                // through the TreeMap.
                if(date.equals(body.optString("date"))){if(kind.equals("assignment"))tasks++;if(kind.equals("retase")){retases++;rit+=Long.parseLong(body.optString("rit"));if(!body.optString("quantity").isEmpty()){String unit=body.optString("unit");quantity.put(unit,quantity.getOrDefault(unit,BigDecimal.ZERO).add(new BigDecimal(body.optString("quantity"))));}}}}}
        for(String unit:quantity.keySet())NativeJson.put(measurements,unit,quantity.get(unit).stripTrailingZeros().toPlainString());
        // actualPercent is null when there are no saved plans or no counted reports, and otherwise
        // capped at 100.
        return obj("site",site,"date",date,"plans",plans,"planCount",plannedPlans,"lengthM",length,"actualM",actual,"plannedM",planned,"reportCount",reports,"actualPercent",plannedPlans==0||reports==0?JSONObject.NULL:Math.min(100.,actual/length*100),"taskCount",tasks,"retaseCount",retases,"rit",rit,"measuredQuantity",measurements,"draftCount",draft,"basis","saved-local-evidence");
    }
    /**
     * Returns every non-void record of any kind whose body date equals the given date, in list
     * order.
     */
    static JSONArray sourceRows(NativeStore store,String site,String date){validDate(date,"Tanggal",false);JSONArray result=new JSONArray();JSONArray records=list(store,site,"");for(int i=0;i<records.length();i++){JSONObject item=records.optJSONObject(i);if(item.optString("status").equals("void")||!date.equals(item.optJSONObject("body").optString("date")))continue;result.put(item);}return result;}
    /**
     * Re-verifies each saved record dated no later than the given date; plans are always checked.
     * A plan's body must equal its permanent baseline and come out unchanged from preparePlan.
     * Other records must resolve the same snapshot and fingerprint, reproduce their body exactly
     * through prepare, and not repeat an assignment key. Any exception becomes one blocking issue
     * for that record, with the kind's title.
     */
    static JSONArray dailyIssues(NativeStore store,String site,String date){validDate(date,"Tanggal",false);JSONArray result=new JSONArray();JSONArray records=list(store,site,"");Set<String>dailyAssignments=new HashSet<>();for(int i=0;i<records.length();i++){JSONObject record=records.optJSONObject(i);if(!record.optString("status").equals("saved"))continue;JSONObject body=record.optJSONObject("body");String kind=record.optString("kind"),id=record.optString("id");try{if(!kind.equals("plan")&&validDate(body.optString("date"),"Tanggal sumber",!kind.equals("assignment")).compareTo(date)>0)continue;if(kind.equals("plan")){JSONObject baseline=planVersion(store,site,id,body.optInt("version"));if(baseline==null||!NativeJson.canonical(baseline).equals(NativeJson.canonical(body)))throw bad("Isi rencana tidak sama dengan versi acuan permanen.");if(!sameContent(preparePlan(store,site,id,NativeJson.copy(body),record),body,"plan"))throw bad("Peta, jalur, quarry atau target berbeda dari acuan rencana.");}else{JSONObject plan=referencePlan(store,site,NativeJson.copy(body),body);if(plan==null||!NativeJson.canonical(plan).equals(NativeJson.canonical(body.optJSONObject("planSnapshot")))||!NativeJson.fingerprint(plan).equals(body.optString("planFingerprint"))){throw bad("Snapshot atau sidik versi rencana tidak sesuai sumber.");}JSONObject prepared=prepare(store,site,kind,id,body,record,false);if(!NativeJson.canonical(prepared).equals(NativeJson.canonical(body)))throw bad("Isi atau acuan catatan berbeda dari sumber tersimpan.");if(kind.equals("assignment")&&!dailyAssignments.add(body.optString("planId")+"@"+body.optInt("planVersion")+"@"+body.optString("date")))throw bad("Penugasan tanggal dan versi rencana tercatat ganda.");}
            // Photos are checked again so that evidence files changed or removed since saving are
            // reported.
            for(String photoKey:java.util.List.of("photos","quarryPhotos")){JSONArray photos=body.optJSONArray(photoKey);if(photos!=null&&photos.length()>0&&!NativeEvidence.validPhotos(photos,site))throw bad("Bukti foto asli tidak tersedia atau berubah.");}
        }catch(Exception error){result.put(obj("severity","block","id",id,"message",titleFor(kind)+": "+(error.getMessage()==null?"Sumber belum dapat diperiksa.":error.getMessage())));}}return result;}
    /**
     * Any kind other than plan, physical or assignment gets the retase title.
     */
    private static String titleFor(String kind){switch(kind){case"plan":return"Rencana";case"physical":return"Progres fisik";case"assignment":return"Tugas harian";default:return"Retase";}}

    /**
     * Scans retase and assignment records at every site, in any status, and returns true as soon
     * as the unit appears in unitId or unitIds.
     */
    static boolean referencesUnit(NativeStore store,String unitId){
        SQLiteDatabase database=store.getReadableDatabase();
        return NativeLargeText.snapshot(database,()->{
            try(android.database.Cursor item=database.rawQuery("SELECT id,site FROM planning_records WHERE kind IN ('retase','assignment')",null)) {
                while(item.moveToNext()){JSONObject body=get(store,item.getString(1),item.getString(0)).optJSONObject("body");if(unitId.equals(body.optString("unitId")))return true;JSONArray units=body.optJSONArray("unitIds");for(int i=0;units!=null&&i<units.length();i++)if(unitId.equals(units.optString(i)))return true;}
            }
            return false;
        });
    }
    /**
     * For each saved assignment on the date, this links the saved records that share its date and
     * one of its units, both from store.allAtSite and from the retase list, and attaches progress
     * computed from the assignment's plan snapshot. Saved plans whose date range covers the date
     * and that have no assignment for their id and version on that date are returned as
     * suggestions.
     */
    static JSONObject daily(NativeStore store,String site,String date){
        validDate(date,"Tanggal",false);JSONArray tasks=new JSONArray();JSONArray assignments=list(store,site,"assignment");Set<String>assignedPlans=new HashSet<>();
        for(int i=0;i<assignments.length();i++){JSONObject item=assignments.optJSONObject(i),body=item.optJSONObject("body");if(!item.optString("status").equals("saved")||!date.equals(body.optString("date")))continue;assignedPlans.add(body.optString("planId")+"@"+body.optInt("planVersion"));JSONArray links=new JSONArray();JSONArray localRecords=store.allAtSite(site);Set<String>units=new HashSet<>();JSONArray unitIds=body.optJSONArray("unitIds");for(int j=0;j<unitIds.length();j++)units.add(unitIds.optString(j));for(int r=0;r<localRecords.length();r++){JSONObject record=localRecords.optJSONObject(r),recordBody=record.optJSONObject("body");if(record.optString("status").equals("saved")&&date.equals(recordBody.optString("date"))&&units.contains(recordBody.optString("unitId")))links.put(record.optString("id"));}JSONArray retases=list(store,site,"retase");for(int r=0;r<retases.length();r++){JSONObject record=retases.optJSONObject(r),recordBody=record.optJSONObject("body");if(record.optString("status").equals("saved")&&date.equals(recordBody.optString("date"))&&units.contains(recordBody.optString("unitId")))links.put(record.optString("id"));}tasks.put(obj("task",item,"activityIds",links,"progress",progress(store,site,body.optJSONObject("planSnapshot"),date)));}
        JSONArray suggestions=new JSONArray();JSONArray plans=list(store,site,"plan");for(int i=0;i<plans.length();i++){JSONObject item=plans.optJSONObject(i),body=item.optJSONObject("body");if(item.optString("status").equals("saved")&&date.compareTo(body.optString("startDate"))>=0&&date.compareTo(body.optString("endDate"))<=0&&!assignedPlans.contains(item.optString("id")+"@"+body.optInt("version")))suggestions.put(item);}return obj("tasks",tasks,"suggestions",suggestions,"sources",sourceRows(store,site,date));
    }
    /**
     * Unit resolution is delegated entirely, including handling of the previous body.
     */
    private static JSONObject unit(NativeStore store,String site,String id,JSONObject operation,JSONObject previous){
        return NativeWork.resolvePreparedUnit(store,site,id,operation,previous);
    }
    /**
     * Parses through decimal; non-positive values are rejected only when mustBePositive is set.
     */
    static double number(JSONObject body,String key,boolean mustBePositive){double value=decimal(body.optString(key),key).doubleValue();if(!Double.isFinite(value)||(mustBePositive&&value<=0))throw bad("Periksa "+key+".");return value;}
    /**
     * Accepts an optional minus sign, digits and an optional fraction with a comma or a dot, at
     * most 22 characters and at most 10^12 in magnitude. 12,5 becomes 12.5, while 1e3 and .5 are
     * rejected.
     */
    static BigDecimal decimal(String text,String label){try{String clean=text.trim().replace(',','.');if(!clean.matches("-?[0-9]+(?:\\.[0-9]+)?")||clean.length()>22)throw new NumberFormatException();BigDecimal value=new BigDecimal(clean);if(!Double.isFinite(value.doubleValue())||value.abs().compareTo(new BigDecimal("1000000000000"))>0)throw new NumberFormatException();return value;}catch(Exception error){throw bad("Isi angka yang benar untuk "+label+".");}}
    /**
     * A point is exactly two finite numbers, with easting from 100,000 to 900,000 and northing
     * from 0 to 10,000,000; anything else throws.
     */
    private static double[] point(JSONArray value){if(value==null||value.length()!=2)throw bad("Koordinat proyeksi tidak sah.");double easting=value.optDouble(0),northing=value.optDouble(1);if(!Double.isFinite(easting)||!Double.isFinite(northing)||easting<100000||easting>900000||northing<0||northing>10000000)throw bad("Koordinat berada di luar rentang UTM sumber.");return new double[]{easting,northing};}
    /**
     * The value must match yyyy-MM-dd and parse back to the same text, so a day that does not
     * exist in its month is rejected. With notFuture it must not sort after NativeRules.today().
     */
    private static String validDate(String value,String label,boolean notFuture){try{if(!value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")||!LocalDate.parse(value).toString().equals(value)||(notFuture&&value.compareTo(NativeRules.today())>0))throw new IllegalArgumentException();return value;}catch(Exception error){throw bad("Periksa "+label+".");}}
    /**
     * Null becomes an empty string, and the length limit applies after trimming.
     */
    private static String clean(String value,int max,String label){String result=value==null?"":value.trim();if(result.length()>max)throw bad(label+" terlalu panjang.");return result;}
    /**
     * Same as clean, but an empty result is rejected.
     */
    private static String required(String value,int max,String label){String result=clean(value,max,label);if(result.isEmpty())throw bad("Isi "+label+".");return result;}
    /**
     * Only builds the exception; every caller writes throw bad(...).
     */
    private static IllegalArgumentException bad(String message){return new IllegalArgumentException(message);}
}
