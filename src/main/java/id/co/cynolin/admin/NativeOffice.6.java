package id.co.cynolin.admin;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeOffice {
    private volatile String base = "";
    private volatile String actorAuthorization = "";
    private final NativeStore store;

    private static void validateReferences(JSONObject context, JSONArray origins) {
        Map<String, Set<String>> refs = new HashMap<>();
        for (String kind : List.of("physical","retase","operasional","bbm","perawatan","mutu","kendala","material","pendukung","opname","logistics")) refs.put(kind, new HashSet<>());
        // reports, activities, support and opnames must be present. logistics and each of its
        // lists are optional.
        JSONArray reports = context.optJSONArray("reports"), activities = context.optJSONArray("activities"),
                support = context.optJSONArray("support"), opnames = context.optJSONArray("opnames");
        // Only sent reports can be referenced as physical sources.
        for (int i = 0; i < reports.length(); i++) if (reports.optJSONObject(i).optString("status").equals("sent")) refs.get("physical").add(reports.optJSONObject(i).optString("id"));
        for (int i = 0; i < activities.length(); i++) {
            JSONObject source = activities.optJSONObject(i); String kind = source.optString("kind");
            String mapped = switch (kind) { case "Retase" -> "retase"; case "Operasional" -> "operasional";
                case "BBM" -> "bbm"; case "Perawatan" -> "perawatan"; default -> ""; };
            // An unmapped kind becomes "", which has no set, so any unknown activity kind is
            // rejected.
            require(refs.containsKey(mapped), "Jenis kegiatan wire tidak dikenal.");
            refs.get(mapped).add(source.optString("id"));
        }
        for (int i = 0; i < support.length(); i++) {
            JSONObject source = support.optJSONObject(i);
            require(refs.containsKey(source.optString("kind")), "Kategori sumber laporan belum tersedia.");
            refs.get(source.optString("kind")).add(source.optString("id"));
        }
        for (int i = 0; i < opnames.length(); i++) refs.get("opname").add(opnames.optJSONObject(i).optString("id"));
        JSONObject logistics = context.optJSONObject("logistics");
        if (logistics != null) for (String field : List.of("movements","stocktakes","reconciliations","transfers")) {
            JSONArray values = logistics.optJSONArray(field);
            if (values == null) continue;
            for (int i = 0; i < values.length(); i++) {
                JSONObject value = values.optJSONObject(i);
                refs.get("logistics").add(value.optString("id"));
                if (field.equals("transfers")) {
                    JSONArray receipts = value.optJSONArray("receipts");
                    // Transfer receipts share the logistics set with their transfers.
                    if (receipts != null) for (int g = 0; g < receipts.length(); g++) refs.get("logistics").add(receipts.optJSONObject(g).optString("id"));
                }
            }
        }
        // Each reference must point to a known source, and no source may be referenced twice.
        Set<String> used = new HashSet<>();
        for (int i = 0; i < origins.length(); i++) {
            JSONObject origin = origins.optJSONObject(i);
            // add runs last, so a pair is marked used only after it is known to exist.
            require(refs.containsKey(origin.optString("category")) && refs.get(origin.optString("category")).contains(origin.optString("id"))
                            && used.add(origin.optString("category") + "|" + origin.optString("id")),
                    "Acuan terbit belum menunjuk satu bukti yang setara dalam paket layanan.");
        }
    }

    private static void completeMeasuredSummary(JSONObject summary, JSONObject context, String selectedDate) {
        JSONArray plans=context.optJSONArray("plans"), reports=context.optJSONArray("reports"),
                activities=context.optJSONArray("activities"), units=context.optJSONArray("units");
        Map<String,Integer> latest=new HashMap<>();
        // Holds the highest version per plan id; a missing version counts as 0.
        for(int i=0;i<plans.length();i++){JSONObject p=plans.optJSONObject(i); latest.put(p.optString("id"), Math.max(latest.getOrDefault(p.optString("id"),0),p.optInt("version")));}
        JSONArray physical=new JSONArray();
        for(int i=0;i<plans.length();i++){JSONObject plan=plans.optJSONObject(i);
            List<double[]> cumulative=new ArrayList<>(), prior=new ArrayList<>(), selectedRanges=new ArrayList<>();
            JSONArray cumulativeIds=new JSONArray(), selectedIds=new JSONArray(); boolean selectedDraft=false;
            for(int r=0;r<reports.length();r++){JSONObject report=reports.optJSONObject(r);
                // Dates are compared as strings, so they must share a sortable format; reports
                // after the selected date are ignored.
                if(!report.optString("planId").equals(plan.optString("id"))||report.optInt("planVersion")!=plan.optInt("version")||report.optString("date").compareTo(selectedDate)>0) continue;
                // Any report on the selected date, sent or not, marks this plan version as active
                // for the day.
                if(report.optString("date").equals(selectedDate)) selectedDraft=true;
                if(!report.optString("status").equals("sent")) continue;
                // Report ranges are clipped to the plan's start and end metres, so length reported
                // outside the plan adds nothing.
                double[] range={Math.max(plan.optDouble("startM"),report.optDouble("fromM")),Math.min(plan.optDouble("endM"),report.optDouble("toM"))};
                cumulative.add(range); cumulativeIds.put(report.optString("id"));
                if(report.optString("date").equals(selectedDate)){selectedRanges.add(range);selectedIds.put(report.optString("id"));}else prior.add(range);
            }
            // Older plan versions are only listed when they have a report on the selected date.
            if(latest.get(plan.optString("id"))!=plan.optInt("version")&&!selectedDraft) continue;
            // New coverage is the union of all sent ranges minus the union of those before the
            // selected date. For example, prior 0–100 and today 80–150 give cumulative 150, new 50
            // and period reported 70.
            double total=NativePlanning.unionLength(cumulative), before=NativePlanning.unionLength(prior);
            physical.put(o("planId",plan.optString("id"),"planVersion",plan.optInt("version"),"roadId",plan.optString("roadId"),
                    "workType",plan.optString("workType"),"lengthM",plan.optDouble("lengthM"),
                    "isLatest",latest.get(plan.optString("id"))==plan.optInt("version"),"periodReportedM",NativePlanning.unionLength(selectedRanges),
                    "newCoverageM",Math.max(0,total-before),"cumulativeM",total,"plannedM",NativePlanning.plannedBy(plan,selectedDate),
                    "plannedLabel", plan.has("dailyTargets") ? "Target sesuai tanggal rencana" : "Rencana prorata harian dari target mingguan",
                    "sentReportIds",selectedIds,"draftReportIds",new JSONArray(),
                    "cumulativeReportIds",cumulativeIds)); }
        NativeJson.put(summary,"physical",physical);

        // TreeMap keeps rows in key order, so output order is stable.
        Map<String,JSONObject> meterRows=new TreeMap<>(); Map<String,JSONObject> retaseRows=new TreeMap<>();
        Map<String,List<double[]>> rangesByMeter=new TreeMap<>();
        long rit=0; int validRit=0, missingQuantity=0, invalidQuantity=0;
        for(int i=0;i<activities.length();i++){JSONObject activity=activities.optJSONObject(i),
                data=activity.optJSONObject("data"); if(!activity.optString("date").equals(selectedDate)) continue;
            // rit must be an integer string. A blank or decimal value throws and stops the whole
            // summary, and every Retase activity on the date counts as one valid rit.
            if(activity.optString("kind").equals("Retase")){rit+=Long.parseLong(data.optString("rit")); validRit++;
                if(data.optString("quantity").isBlank()) missingQuantity++; else {
                    String key=data.optString("material")+"|"+data.optString("unit");
                    JSONObject aggregate=retaseRows.get(key); if(aggregate==null) retaseRows.put(key,aggregate=o("material",
                            data.optString("material"),"unit",data.optString("unit"),"quantity",BigDecimal.ZERO,"reportIds",new JSONArray()));
                    // A comma is accepted as decimal separator and sums are exact: "1,5" and
                    // "2.25" give 3.75 for the same material and unit.
                    NativeJson.put(aggregate,"quantity",new BigDecimal(aggregate.optString("quantity")).add(
                            new BigDecimal(data.optString("quantity").replace(',','.'))));
                    aggregate.optJSONArray("reportIds").put(activity.optString("id"));}
            }
            if(activity.optString("kind").equals("Operasional") && !data.optString("meterType").equals("none")){
                String type=data.optString("meterType");
                for(String meter : type.equals("HM+KM")?List.of("HM","KM"):List.of(type)){
                    // "HM+KM" makes two rows per unit, reading hmAwal/hmAkhir and kmAwal/kmAkhir.
                    // Any other type reads awal/akhir.
                    String prefix=type.equals("HM+KM")?(meter.equals("HM")?"hm":"km"):"";
                    String startKey=prefix.isBlank()?"awal":prefix+"Awal", endKey=prefix.isBlank()?"akhir":prefix+"Akhir";
                    String key=activity.optString("unitId")+"|"+meter; JSONObject row=meterRows.get(key);
                    // Falls back to the unit id when no unit matches.
                    if(row==null){String code=activity.optString("unitId"); for(int u=0;u<units.length();u++) if(units.optJSONObject(u).optString("id").equals(activity.optString("unitId"))) code=units.optJSONObject(u).optString("code");
                        meterRows.put(key,row=o("unitId",activity.optString("unitId"),"unitCode",code,"meter",meter,"delta",0,"validCount",0,"missingCount",0,"invalidCount",0,"reportIds",new JSONArray()));}
                    row.optJSONArray("reportIds").put(activity.optString("id"));
                    double start=new BigDecimal(data.optString(startKey).replace(',','.')).doubleValue();
                    double end=new BigDecimal(data.optString(endKey).replace(',','.')).doubleValue();
                    // A reversed reading fails the whole summary rather than being counted per
                    // row.
                    require(end>=start,"Rentang meter sumber beku tidak valid.");
                    rangesByMeter.computeIfAbsent(key,__->new ArrayList<>()).add(new double[]{start,end});
                    NativeJson.put(row,"validCount",row.optInt("validCount")+1);
                    // Delta is the union length of all readings for this unit and meter, so
                    // overlaps are not counted twice: 100–120 and 110–130 give 30, not 40.
                    NativeJson.put(row,"delta",NativePlanning.unionLength(rangesByMeter.get(key)));
                }
            }
        }
        JSONArray meters=new JSONArray();for(JSONObject row : meterRows.values())meters.put(row);
        JSONArray retases=new JSONArray();for(JSONObject row : retaseRows.values())retases.put(row);
        NativeJson.put(summary,"meters",o("rows",meters,"untypedCount",0));
        NativeJson.put(summary,"retase",o("rit",rit,"validRitCount",validRit,"invalidRitCount",0,"measured",retases,
                "missingQuantityCount",missingQuantity,"invalidQuantityCount",invalidQuantity));
    }

    private ArrayList<String> queueIds(String site) {
        ArrayList<String> ids = new ArrayList<>();
        try (Cursor cursor = store.getReadableDatabase().rawQuery(
                "SELECT id FROM office_queue WHERE site=? ORDER BY date,id", new String[]{site})) {
            while (cursor.moveToNext()) ids.add(cursor.getString(0));
        }
        return ids;
    }

    private JSONArray acceptedSources(String site, String projectId, boolean expectedQa) throws Exception {
        Map<String,JSONObject> sources = new LinkedHashMap<>(); Map<String,String> proofVersion=new HashMap<>();
        for (String id : queueIds(site)) {
            JSONObject item = get(id);
            if (!queueMatches(item) || !item.optString("origin").equals(base)
                    || !item.optString("projectId").equals(projectId)
                    || expectedQA(item) != expectedQa || requiresServerCheck(id)
                    || !receiptMatches(item, item.optJSONObject("receipt"))) continue;
            JSONObject recovery = item.optJSONObject("envelope").optJSONObject("packet")
                    .optJSONObject("nativeRecovery");
            JSONArray items = recovery == null ? null
                    : recovery.optJSONObject("snapshot").optJSONArray("evidence");
            if (items == null) continue;
            // Later acceptance (then higher queue version) wins for the same source key.
            String proofRevision=item.optJSONObject("receipt").optString("acceptedAt")+"|"+
                    String.format(Locale.ROOT,"%07d",item.optInt("version"));
            for (int i = 0; i < items.length(); i++){
                JSONObject source=items.optJSONObject(i);
                String key=NativePacketBatch.key(source);
                // ">=" lets a later queue row with an equal revision string replace the earlier
                // one, so queue order (date, then id) breaks ties.
                if(!proofVersion.containsKey(key)||proofRevision.compareTo(proofVersion.get(key))>=0){
                    sources.put(key,NativeJson.copy(source)); proofVersion.put(key,proofRevision);
                }
            }
        }
        JSONArray out = NativeOwnCloudResume.acceptedSources(store,base,site,projectId,expectedQa);
        for (int i = 0; i < out.length(); i++) {
            JSONObject item = out.optJSONObject(i), output = sources.get(NativePacketBatch.key(item));
            // Only a server source at the same revision as the local one is compared; differing
            // revisions pass.
            if (output == null || output.optInt("revision") != item.optInt("revision")) continue;
            // Both hashes cover only revision, status and body; other fields may differ without
            // failing.
            String local = hash(o("revision", output.optInt("revision"),
                    "status", output.optString("status"), "body", output.optJSONObject("body")));
            String cloud = hash(o("revision", item.optInt("revision"),
                    "status", item.optString("status"), "body", item.optJSONObject("body")));
            require(local.equals(cloud), "Riwayat perangkat berbeda dari catatan server pada revisi yang sama. Periksa sumber sebelum mengirim.");
        }
        // Local sources are appended after the server list, so one key can appear from both.
        for (JSONObject source : sources.values()) out.put(source);
        return out;
    }

    synchronized JSONObject queue(String site, String date, String projectId, int packetVersion, String fingerprint)
            throws Exception {
        JSONArray items = queueGroup(site, date, projectId, packetVersion, fingerprint);
        // An empty group means every source was already accepted; the caller gets an error, not a
        // null item.
        require(items.length() > 0, "Semua sumber paket ini sudah diterima. Belum ada perubahan baru untuk dikirim.");
        return items.optJSONObject(0);
    }

    synchronized JSONArray queueGroup(String site, String date, String projectId, int packetVersion, String fingerprint)
            throws Exception {
        // Base, authorization and access epoch are captured before any work, so the check before
        // commit can see a change made meanwhile.
        selected(projectId, site); String startBase = base, startAuthorization=actorAuthorization;
        long startEpoch=accessEpoch();
        // Everything written here, including queued parts, is undone by endTransaction unless the
        // success flag is set. Any failed require therefore leaves nothing queued.
        SQLiteDatabase db = store.getWritableDatabase(); db.beginTransaction();
        try {
            JSONObject packet = NativeField.packet(store, site, date),
                    review = NativeField.review(store, site, date);
            require(packet != null && packet.optInt("version") == packetVersion
                            && packet.optString("fingerprint").equals(fingerprint)
                            && review.optString("fingerprint").equals(fingerprint) && review.optBoolean("canPrepare"),
                    "Paket atau sumber berubah. Periksa dan siapkan ulang sebelum membuat antrean.");
            JSONObject snapshot = NativeField.exportPacket(store, site, date, packetVersion);
            // A snapshot that already carries nativeBatch is prepared without accepted proof.
            JSONArray acceptedProof = snapshot.has("nativeBatch") ? new JSONArray()
                    : acceptedSources(site, projectId, qaEvidence(snapshot,false));
            JSONArray children = NativeField.prepareBatchChildren(store, snapshot, acceptedProof, projectId,
                    Math.max(NativeReconciliation.versionFloor(store, site, date),
                            NativeOwnCloudResume.versionFloor(store,site,date)));
            JSONArray queued = new JSONArray(); JSONObject previous = null;
            for (int i = 0; i < children.length(); i++) {
                JSONObject item = queueFrozen(children.optJSONObject(i), projectId, previous);
                previous = item;
                queued.put(item);
            }
            // Access must not have changed while the group was being prepared.
            requireCurrentAccess(startBase,startAuthorization,startEpoch);
            // This runs after the access check and before commit, so a failure here still rolls
            // the group back.
            selected(projectId,site);
            db.setTransactionSuccessful(); return queued;
        } finally { db.endTransaction(); }
    }

    private JSONObject queueFrozen(JSONObject packet, String projectId, JSONObject previous) throws Exception {
        JSONObject adapted = adapt(packet);
        int version=packet.optInt("version"); String site=packet.optString("site"), date=packet.optString("date");
        // The id is built from project, packet id and version, so queuing the same packet version
        // again yields the same id and returns the stored row.
        String id=canonical(new JSONArray().put(projectId).put(adapted.optString("id")).put(version));
        // A stored row with that id must have the same origin and content hash, otherwise queuing
        // fails.
        JSONObject existing=get(id); if(existing!=null){require(queueMatches(existing)&&
                existing.optString("origin").equals(base)&&existing.optString("contentHash").equals(hash(adapted)),
                "Antrean versi sama memiliki asal atau isi berbeda.");return existing;}
        // The limit is 14 * 1024 * 1024 = 14,680,064 bytes per part. One oversized part throws, so
        // the whole group is rolled back.
        require(NativePacketBatch.envelopeBytes(adapted,projectId)<=14*1024*1024,
                "Bagian paket melampaui batas kirim aman; kelompok belum diantrekan.");
        JSONObject item=o("id",id,"origin",base,"projectId",projectId,"packetId",adapted.optString("id"),
                "version",version,"site",site,"date",date,"packetAt",adapted.optString("at"),
                "fingerprint",packet.optString("fingerprint"),"nativeSha256",packet.optString("sha256"),
                "state","pending","revision",1,"attempts",0,"contentHash",hash(adapted),
                "envelope",o("projectId",projectId,"packet",adapted),"at",Instant.now().toString());
        JSONObject batch=packet.optJSONObject("nativeBatch");
        if(batch!=null){NativeJson.put(item,"batchParentSha256",batch.optString("parentSha256"));
            NativeJson.put(item,"batchParentVersion",batch.optInt("parentVersion"));}
        // Each part records the id of the part queued just before it, chaining the group in
        // children order.
        if(previous!=null)NativeJson.put(item,"batchPreviousQueueId",previous.optString("id"));
        JSONObject basis=localBasis(item); if(basis.has("baseReceipt"))NativeJson.put(item.optJSONObject("envelope"),"baseReceipt",basis.optJSONObject("baseReceipt"));
        // A part that has to wait for its base is saved as waiting_base with the basis message
        // instead of pending.
        if(basis.has("waitingFor")){NativeJson.put(item,"state","waiting_base");NativeJson.put(item,"message",basis.optString("message"));}
        save(null,item);return item;
    }

    synchronized JSONObject deliverGroup(String id) throws Exception {
        JSONObject item=get(id); require(item!=null&&queueMatches(item),"Kelompok antrean tidak tersedia.");
        require(!NativeReconciliation.retiredGroup(store,item),"Kelompok lama sudah diganti setelah keputusan pengelola. Buka pemeriksaan laporan dan siapkan pengiriman baru.");
        JSONObject mode=item.optJSONObject("envelope").optJSONObject("packet").optJSONObject("deltaMode"); require(mode!=null,"Antrean ini bukan pengiriman bertahap.");
        String batchId=mode.optString("batchId");TreeMap<Integer,String> siblings=new TreeMap<>();
        // Parts are found among this site's queue rows by batchId, and each must share origin,
        // project and batchCount.
        for(String candidateId : queueIds(item.optString("site"))){JSONObject candidate=get(candidateId);JSONObject candidateMode=candidate.optJSONObject("envelope").optJSONObject("packet").optJSONObject("deltaMode");
            if(candidateMode==null||!candidateMode.optString("batchId").equals(batchId))continue;
            require(queueMatches(candidate)&&candidate.optString("origin").equals(item.optString("origin"))&&candidate.optString("projectId").equals(item.optString("projectId"))&&
                    candidateMode.optInt("batchCount")==mode.optInt("batchCount")&&siblings.put(candidateMode.optInt("batchIndex"),candidateId)==null,"Kelompok antrean berubah atau memiliki bagian ganda.");}
        require(siblings.size()==mode.optInt("batchCount"),"Belum semua bagian kelompok tersedia. Sumber dan antrean tetap disimpan.");
        // Parts are delivered in batch order; the first unconfirmed part stops the run.
        int complete=0; String message="";
        // Indexes run from 1, so parts must be numbered 1..batchCount without gaps. A 0 or
        // out-of-range index fails here even though the count matched.
        for(int index=1;index<=siblings.size();index++){String childId=siblings.get(index);require(childId!=null,"Urutan kelompok tidak lengkap.");JSONObject child=get(childId);
            // A part awaiting a server check is looked up first. It is sent only if the returned
            // row still lacks a matching receipt.
            if(requiresServerCheck(childId))child=delivery(childId,child.optInt("revision"),"lookup");
            if(child.optString("state").equals("conflict")){message=child.optString("message","Periksa keputusan konflik bersama pengelola sebelum melanjutkan kelompok.");break;}
            if(!receiptMatches(child,child.optJSONObject("receipt")))child=delivery(childId,child.optInt("revision"),"send");
            // A part counts only when its receipt matches and no server check is still pending.
            if(receiptMatches(child,child.optJSONObject("receipt"))&&!requiresServerCheck(childId))complete++;
            else{message=child.optString("message","Bagian ini belum dikonfirmasi; lanjutkan kelompok yang sama setelah jaringan siap.");break;}
        }
        return o("batchId",batchId,"received",complete,"total",siblings.size(),"complete",complete==siblings.size(),"message",message);
    }
}
