/*
 * Validates and prepares the JSON body of a unit record, and pins which version of a shared unit,
 * plan, stock, material stock or job the body refers to by keeping verified proofs under
 * "sharedReferenceProofs". prepare re-parses the input, preserves operational sources, resolves
 * the unit, checks every form field and the rules for each record kind, then runs the size budget.
 * The resolvers look in a fixed order: operational sources, proofs already in the body, the local
 * store, the previous body, and finally references assigned by the server, which selectReference
 * then pins into the body. preserveReferences merges current and previous proofs and re-verifies
 * them. The choice lists merge local saved rows with the newest assigned references and tag the
 * shared ones with "_sharedReference", so selectUnit and selectStock can pin them.
 */
package id.co.cynolin.admin;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and the only field is a constant, so each call works only on the store
 * and JSON objects passed to it.
 */
final class NativeWork {

    /**
     * Body key holding the proof list; proofs() reads and validates it, and preserveReferences,
     * selectReference and resolveCountStocks rewrite it.
     */
    static final String SHARED_PROOFS = "sharedReferenceProofs";

    /**
     * A body of up to 1,500,000 characters passes at once. A larger one passes only if it is at
     * most 10 MiB in UTF-8 and carries 1 to 10 "sharedOperationalProofs" (at most 8 MiB) that all
     * verify. It must also fall back under 1,500,000 characters once those proofs, and any
     * snapshot identical to a proof's record, are left out.
     */
    static void bodyBudget(JSONObject b) {
        if (b == null) {throw new IllegalArgumentException("Catatan belum lengkap.");}
        String value = b.toString();
        // Below this length the UTF-8 size can be at most about 4.5 MB, because a UTF-16 unit
        // takes three bytes at most and a surrogate pair four bytes for two units. The 10 MiB byte
        // check is therefore needed only past this point.
        if (value.length() > 1_500_000) {
            if (value.getBytes(StandardCharsets.UTF_8).length > 10 * 1024 * 1024) {
                throw new IllegalArgumentException("Catatan beserta sumber asli melebihi batas simpan 10 MiB; pisahkan pekerjaan tanpa menghapus foto.");
            }
            JSONArray proofs = b.optJSONArray("sharedOperationalProofs");
            if (proofs == null || proofs.length() < 1 || proofs.length() > 10
                    || proofs.toString().getBytes(StandardCharsets.UTF_8).length > 8 * 1024 * 1024) {
                throw new IllegalArgumentException("Catatan terlalu besar atau bukti sumber belum lengkap.");
            }
            // The reduced object is used only for the length test at the end and is not returned.
            JSONObject reduced = NativeJson.copy(b);
            reduced.remove("sharedOperationalProofs");
            for (int i = 0; i < proofs.length(); i++) {
                JSONObject proof = proofs.optJSONObject(i);
                if (proof == null) {throw new IllegalArgumentException("Bukti sumber belum lengkap.");}
                // Each proof is checked against the site and project id taken from the proof
                // itself and the current QA build before its record may discount snapshot text.
                NativeOperationalSources.verifyFrozenProof(proof, proof.optJSONObject("record").optString("site"),
                        proof.optJSONObject("provenance").optString("projectId"), NativeQaBuild.current());
                // A snapshot may be stored as an object or as JSON text. Text is parsed first;
                // text that fails to parse is kept and still counted. A snapshot is dropped only
                // when its canonical form equals the proof's record, so the same content is not
                // counted twice.
                for (String key : List.of("sourceSnapshot", "nativeSourceSnapshot")) {
                    Object shared = reduced.opt(key);
                    try {if (shared instanceof String text) {shared = NativeOffice.parseResponse(text);}}
                    catch (Exception ignored) {shared = null;}
                    if (shared instanceof JSONObject embedded && NativeOffice.canonical(embedded)
                            .equals(NativeOffice.canonical(proof.optJSONObject("record")))) {reduced.remove(key);}
                }
            }
            // Example: a 3,000,000-character body with 1,200,000 characters of proofs and a
            // matching 1,000,000-character snapshot measures 800,000 here and passes.
            if (reduced.toString().length() > 1_500_000) {
                throw new IllegalArgumentException("Isian biasa terlalu besar; batas bukti sumber tidak memperbesar batas teks.");
            }
        }
    }

    /**
     * For example, kind "stock" with id "S1" gives "stock:S1". The version is not part of the key,
     * so two versions of one reference collide, which preserveReferences relies on.
     */
    private static String referenceKey(JSONObject reference) {
        return reference.optString("kind") + ":" + reference.optString("id");
    }

    /**
     * Returns an empty array when the body is null or lacks the key. A present key is rejected if
     * its value is not an array or has more than 128 entries. Any entry that is not an object, has
     * an unsupported kind or a blank id, or repeats a kind:id pair is also rejected. Callers can
     * therefore treat every entry as an object with a supported kind and a unique key.
     */
    private static JSONArray proofs(JSONObject body) {
        if (body == null || !body.has(SHARED_PROOFS)) {return new JSONArray();}
        JSONArray proofs = body.optJSONArray(SHARED_PROOFS);
        if (proofs == null || proofs.length() > 128) {throw new IllegalArgumentException("Bukti acuan bersama belum lengkap.");}
        Set<String> seen = new java.util.HashSet<>();
        for (int i = 0; i < proofs.length(); i++) {
            JSONObject proof = proofs.optJSONObject(i);
            if (proof == null || !Set.of("unit", "plan", "stock", "materialStock", "job").contains(proof.optString("kind"))
                    || proof.optString("id").isBlank() || !seen.add(referenceKey(proof))) {
                throw new IllegalArgumentException("Bukti acuan bersama ganda atau tidak didukung.");
            }
        }
        return proofs;
    }

    /**
     * A null body uses nothing. Otherwise the id matches either the single unitId or any entry of
     * unitIds.
     */
    private static boolean usesUnit(JSONObject body, String id) {
        if (body == null) {return false;}
        if (id.equals(body.optString("unitId"))) {return true;}
        JSONArray units = body.optJSONArray("unitIds");
        for (int i = 0; units != null && i < units.length(); i++) {
            if (id.equals(units.optString(i))) {return true;}
        }
        return false;
    }

    /**
     * Only a snapshot of kind "stocktake" whose id equals stocktakeId and whose fingerprint equals
     * sourceFingerprint counts. Any mismatch yields an empty set. Ids keep their first-seen order,
     * and blank or repeated ones are dropped.
     */
    static java.util.Set<String> countedStockIds(JSONObject body) {
        if (body == null) {return java.util.Set.of();}
        JSONObject source = body.optJSONObject("sourceSnapshot");
        if (source == null || !source.optString("kind").equals("stocktake")
                || !source.optString("id").equals(body.optString("stocktakeId"))
                || !NativeJson.fingerprint(source).equals(body.optString("sourceFingerprint"))) {
            return java.util.Set.of();
        }
        java.util.Set<String> ids = new java.util.LinkedHashSet<>();
        JSONArray lines = source.optJSONArray("items");
        for (int i = 0; lines != null && i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            if (line != null && !line.optString("stockId").isBlank()) {ids.add(line.optString("stockId"));}
        }
        return ids;
    }

    /**
     * Convenience form that derives the counted set from the same body.
     */
    private static boolean usesStock(JSONObject body, String id) {
        return usesStock(body, id, countedStockIds(body));
    }

    /**
     * Callers that test many ids pass a counted set computed once per body. A stock is used
     * through stockId, the counted stocktake set, or any items line naming it as stockId or
     * sourceStockId.
     */
    private static boolean usesStock(JSONObject body, String id, java.util.Set<String> counted) {
        if (body == null) {return false;}
        if (id.equals(body.optString("stockId")) || counted.contains(id)) {return true;}
        JSONArray lines = body.optJSONArray("items");
        for (int i = 0; lines != null && i < lines.length(); i++) {
            JSONObject line = lines.optJSONObject(i);
            if (line != null && (id.equals(line.optString("stockId"))
                    || (id.equals(line.optString("sourceStockId"))))) {return true;}
        }
        return false;
    }

    /**
     * Finds the plan behind the body's supporting job. It starts from jobSnapshot when the
     * snapshot id and body version match the job, and a matching "job" proof then overrides that
     * plan. Example: supportingJobId "J" version 2 with a proof for J at version 2 whose row body
     * holds planId "P", planVersion 3, gives true only for ("P", 3).
     */
    private static boolean usesJobPlan(JSONObject body, String id, int version) {
        String job = body.optString("supportingJobId");
        int jobVersion = body.optInt("supportingJobVersion");
        if (job.isBlank() || jobVersion < 1) {return false;}
        JSONObject snapshot = body.optJSONObject("jobSnapshot");
        JSONObject plan = snapshot != null && job.equals(snapshot.optString("id"))
                && snapshot.optJSONObject("body") != null
                && snapshot.optJSONObject("body").optInt("version") == jobVersion
                ? snapshot.optJSONObject("body") : null;
        JSONArray shared = proofs(body);
        for (int i = 0; i < shared.length(); i++) {
            JSONObject proof = shared.optJSONObject(i);
            if (proof.optString("kind").equals("job") && job.equals(proof.optString("id"))
                    && proof.optInt("version") == jobVersion) {
                plan = proof.optJSONObject("row").optJSONObject("body");
            }
        }
        return plan != null && id.equals(plan.optString("planId")) && version == plan.optInt("planVersion");
    }

    /**
     * Decides whether the body still refers to a proof's target. Plan and job compare versions;
     * unit, stock and material stock compare ids only.
     */
    private static boolean uses(JSONObject body, JSONObject reference, java.util.Set<String> counted) {
        if (body == null) {return false;}
        String id = reference.optString("id");
        return switch (reference.optString("kind")) {
            case "unit" -> usesUnit(body, id);
            // && binds tighter than ||, so a plan matches either directly by id and version or
            // through the supporting job.
            case "plan" -> id.equals(body.optString("planId"))
                    && reference.optInt("version") == body.optInt("planVersion")
                    || usesJobPlan(body, id, reference.optInt("version"));
            case "stock" -> usesStock(body, id, counted);
            case "materialStock" -> id.equals(body.optString("materialStockId"));
            case "job" -> id.equals(body.optString("supportingJobId"))
                    && reference.optInt("version") == body.optInt("supportingJobVersion");
            default -> false;
        };
    }

    /**
     * Because proofs() rejects duplicate kind:id pairs, at most one proof can match. The result is
     * null when none does.
     */
    static JSONObject referenceProof(JSONObject body, String kind, String id) {
        JSONArray proofs = proofs(body);
        for (int i = 0; i < proofs.length(); i++) {
            JSONObject proof = proofs.optJSONObject(i);
            if (proof.optString("kind").equals(kind) && proof.optString("id").equals(id)) {return NativeJson.copy(proof);}
        }
        return null;
    }

    /**
     * Keeps only the proofs the new body still uses, taking current ones first and then previous
     * ones. A unit served by an operational source is left out. A previous proof with the same key
     * as a current one must be canonically equal, so a saved record cannot switch to another
     * version of the same reference. Every kept proof is re-verified, and proofs the body no
     * longer uses are dropped.
     */
    static void preserveReferences(
            NativeStore store, String site, JSONObject body, JSONObject previous) {
        java.util.Map<String, JSONObject> map = new java.util.LinkedHashMap<>();
        JSONArray current = proofs(body);
        JSONArray old = proofs(previous);
        // One counted set from the new body serves both lists, so a stock counted in the new
        // stocktake also keeps its previous proof.
        java.util.Set<String> counted = countedStockIds(body);
        for (int i = 0; i < current.length(); i++) {
            JSONObject proof = current.optJSONObject(i);
            if (uses(body, proof, counted)
                    && !operationalUnitReplaces(store, site, body, proof)) {
                map.put(referenceKey(proof), NativeJson.copy(proof));
            }
        }
        for (int i = 0; i < old.length(); i++) {
            JSONObject proof = old.optJSONObject(i);
            if (!uses(body, proof, counted)
                    || operationalUnitReplaces(store, site, body, proof)) {continue;}
            // Because current proofs were inserted first, the LinkedHashMap lists them in their
            // own order, and keys found only in the previous body follow.
            JSONObject currentProof = map.get(referenceKey(proof));
            if (currentProof != null
                    && !NativeJson.canonical(currentProof).equals(NativeJson.canonical(proof))) {
                throw new IllegalArgumentException(
                        "Versi acuan catatan tersimpan dipertahankan. Pilih catatan baru untuk sumber berbeda.");
            }
            map.put(referenceKey(proof), NativeJson.copy(proof));
        }
        JSONArray merged = new JSONArray();
        for (JSONObject proof : map.values()) {
            merged.put(verified(store, site, proof));
        }
        // When nothing remains, the key is removed rather than left as an empty array.
        if (merged.length() == 0) {body.remove(SHARED_PROOFS);}
        else {NativeJson.put(body, SHARED_PROOFS, merged);}
    }

    /**
     * Only unit proofs can be replaced. When the operational sources of this body already yield
     * the unit, the shared proof is redundant, since resolvePreparedUnit tries operational sources
     * first. Lookup failures become IllegalArgumentException.
     */
    private static boolean operationalUnitReplaces(
            NativeStore store, String site, JSONObject body, JSONObject proof) {
        if (!proof.optString("kind").equals("unit")) {return false;}
        try {return NativeOperationalSources.unit(store, site, body, proof.optString("id")) != null;}
        catch (Exception exception) {throw new IllegalArgumentException(
                "Acuan unit pekerjaan belum dapat diperiksa.", exception);}
    }

    /**
     * An IllegalArgumentException passes through so its own message reaches the user. Any other
     * failure is wrapped with a generic message, keeping the cause. Callers store the object
     * returned here, not their input.
     */
    private static JSONObject verified(NativeStore store, String site, JSONObject proof) {
        try {return NativeSharedReferences.verifyStoredProof(store, site, proof);}
        catch (IllegalArgumentException exception) {throw exception;}
        catch (Exception exception) {throw new IllegalArgumentException(
                "Bukti acuan bersama belum dapat diperiksa. Periksa profil dan acuan site kembali.", exception);}
    }

    /**
     * Verification runs before anything is changed, so a failing proof leaves the body as it was.
     * Any proof with the same kind:id is dropped and the new one appended last. Example: [unit:U1
     * rev1, stock:S1] with U1 rev2 selected becomes [stock:S1, unit:U1 rev2].
     */
    static void selectReference(NativeStore store, String site, JSONObject body, JSONObject proof) {
        proof = verified(store, site, proof);
        if (!Set.of("unit", "plan", "stock", "materialStock", "job").contains(proof.optString("kind"))) {
            throw new IllegalArgumentException("Jenis acuan belum didukung.");
        }
        JSONArray next = new JSONArray();
        JSONArray current = proofs(body);
        String key = referenceKey(proof);
        for (int i = 0; i < current.length(); i++) {
            if (!referenceKey(current.optJSONObject(i)).equals(key)) {next.put(NativeJson.copy(current.optJSONObject(i)));}
        }
        next.put(proof);
        NativeJson.put(body, SHARED_PROOFS, next);
    }

    /**
     * Local saved units that are not hidden come first. Assigned units are then added only for ids
     * with no local row and not hidden; for each such id the highest row revision wins, and on a
     * tie the first seen stays. A failure while listing assigned references is swallowed, so the
     * local choices are still returned.
     */
    static JSONArray unitChoices(NativeStore store, String site) {
        JSONArray rows = new JSONArray();
        JSONArray local = store.list("unit", site, "infrastructure");
        java.util.Set<String> ids = new java.util.HashSet<>();
        for (int i = 0; i < local.length(); i++) {
            JSONObject unit = local.optJSONObject(i);
            if (unit.optString("status").equals("saved")
                    && !NativeUnitDeletion.hidden(store, site, unit.optString("id"))) {
                rows.put(NativeJson.copy(unit));
                ids.add(unit.optString("id"));
            }
        }
        try {
            JSONArray assigned = NativeSharedReferences.listAssigned(store, site, "unit");
            Map<String, JSONObject> newest = new LinkedHashMap<>();
            for (int i = 0; i < assigned.length(); i++) {
                JSONObject reference = assigned.optJSONObject(i);
                JSONObject existing = newest.get(reference.optString("id"));
                if (!NativeUnitDeletion.hidden(store, site, reference.optString("id"))
                        && !ids.contains(reference.optString("id"))
                        && (existing == null || reference.optJSONObject("row").optInt("revision")
                        > existing.optJSONObject("row").optInt("revision"))) {
                    newest.put(reference.optString("id"), reference);
                }
            }
            for (JSONObject reference : newest.values()) {
                JSONObject row = NativeJson.copy(reference.optJSONObject("row"));
                // The tag carries the whole reference so selectUnit can pin exactly this version.
                NativeJson.put(row, "_sharedReference", NativeJson.copy(reference));
                rows.put(row);
            }
        } catch (Exception ignored) {
        }
        return rows;
    }

    /**
     * Units the body already uses are shown at their pinned, verified version instead of the
     * newest one. An existing id keeps its position in the LinkedHashMap and a new id goes last. A
     * verification failure here throws, unlike the swallowed listing failure.
     */
    static JSONArray unitChoices(NativeStore store, String site, JSONObject body) {
        JSONArray choices = unitChoices(store, site);
        java.util.Map<String, JSONObject> ordered = new java.util.LinkedHashMap<>();
        for (int i = 0; i < choices.length(); i++) {ordered.put(choices.optJSONObject(i).optString("id"), choices.optJSONObject(i));}
        JSONArray referenced = proofs(body);
        for (int i = 0; i < referenced.length(); i++) {
            JSONObject proof = referenced.optJSONObject(i);
            if (proof.optString("kind").equals("unit") && usesUnit(body, proof.optString("id"))) {
                JSONObject reference = verified(store, site, proof);
                JSONObject row = NativeJson.copy(reference.optJSONObject("row"));
                NativeJson.put(row, "_sharedReference", reference);
                ordered.put(row.optString("id"), row);
            }
        }
        JSONArray result = new JSONArray();
        for (JSONObject row : ordered.values()) {result.put(row);}
        return result;
    }

    /**
     * A choice without the tag is a local unit and needs no proof. A tagged one must name the same
     * id and be of kind "unit" before it is pinned.
     */
    static void selectUnit(NativeStore store, String site, JSONObject body, JSONObject choice) {
        JSONObject proof = choice.optJSONObject("_sharedReference");
        if (proof == null) {return;}
        if (!choice.optString("id").equals(proof.optString("id")) || !proof.optString("kind").equals("unit")) {
            throw new IllegalArgumentException("Pilihan unit berbeda dari acuannya.");
        }
        selectReference(store, site, body, proof);
    }

    /**
     * Preserves the proofs first, so the lookup sees the merged and verified list.
     */
    static JSONObject resolveUnit(
            NativeStore store, String site, String id, JSONObject body, JSONObject previous) {
        preserveReferences(store, site, body, previous);
        return resolvePreparedUnit(store, site, id, body, previous);
    }

    /**
     * For callers that have already run preserveReferences. The lookup order is: operational
     * source, pinned proof, local store (which must hold a saved unit of this site or the call
     * fails), refusal when the previous body used the id, and finally an assigned reference. A
     * local hit returns the stored row itself; proof and assigned hits return copies of their row.
     */
    static JSONObject resolvePreparedUnit(
            NativeStore store, String site, String id, JSONObject body, JSONObject previous) {
        JSONObject operational;
        try {operational = NativeOperationalSources.unit(store, site, body, id);}
        catch (Exception exception) {throw new IllegalArgumentException(
                "Acuan unit pekerjaan belum dapat diperiksa.", exception);}
        if (operational != null) {return operational;}
        JSONObject proof = referenceProof(body, "unit", id);
        if (proof != null) {return NativeJson.copy(verified(store, site, proof).optJSONObject("row"));}
        JSONObject local = store.get(id);
        if (local != null) {
            if (local.optString("kind").equals("unit") && local.optString("site").equals(site)
                    && local.optString("status").equals("saved")) {return local;}
            throw new IllegalArgumentException("Pilih unit tersimpan pada lokasi kerja ini.");
        }
        // Reaching here means neither a proof nor a local row exists for an id the saved record
        // already used. Falling through would silently bind it to the newest assigned version, so
        // the call refuses.
        if (usesUnit(previous, id)) {
            throw new IllegalArgumentException("Acuan unit lama belum tersedia. Sumber historis tidak diganti dengan versi terbaru.");
        }
        try {
            JSONObject assigned = NativeSharedReferences.resolveAssigned(store, site, "unit", id, 0);
            if (assigned != null) {
                // Pinning the assigned version into the body means later saves find it at the
                // proof step instead of asking the server again.
                selectReference(store, site, body, assigned);
                return NativeJson.copy(assigned.optJSONObject("row"));
            }
        } catch (IllegalArgumentException exception) {throw exception;}
        catch (Exception exception) {throw new IllegalArgumentException(
                "Unduh acuan unit pada site ini terlebih dahulu.", exception);}
        throw new IllegalArgumentException("Pilih unit tersimpan atau acuan unit yang sudah diterima server.");
    }

    /**
     * Copies the reference's row and attaches the whole reference under "_sharedReference", for
     * display and for selectStock.
     */
    private static JSONObject assetChoice(JSONObject reference) {
        JSONObject row = NativeJson.copy(reference.optJSONObject("row"));
        NativeJson.put(row, "_sharedReference", NativeJson.copy(reference));
        return row;
    }

    /**
     * Stock comes from the logistics list and material stock from NativeField; only stock rows are
     * filtered by the deletion check. Local saved rows come first, then the newest assigned
     * revision for ids with no local row; listing failures are swallowed. With a null body,
     * proofs() and countedStockIds are empty, so only these two sources appear.
     */
    private static JSONArray assetChoices(
            NativeStore store, String site, String kind, JSONObject body) {
        JSONArray local = kind.equals("stock")
                ? store.list("stock", site, "logistics")
                : NativeField.list(store, site, "materialStock");
        LinkedHashMap<String, JSONObject> rows = new LinkedHashMap<>();
        for (int i = 0; i < local.length(); i++) {
            JSONObject row = local.optJSONObject(i);
            if (row.optString("status").equals("saved")
                    && (!kind.equals("stock") || !NativeSparepartDeletion.hidden(
                            store, site, row.optString("id")))) {
                rows.put(row.optString("id"), row);
            }
        }
        try {
            JSONArray assigned = NativeSharedReferences.listAssigned(store, site, kind);
            Map<String, JSONObject> newest = new LinkedHashMap<>();
            for (int i = 0; i < assigned.length(); i++) {
                JSONObject reference = assigned.optJSONObject(i);
                JSONObject existing = newest.get(reference.optString("id"));
                if ((kind.equals("stock")
                        && NativeSparepartDeletion.hidden(store, site, reference.optString("id")))) {
                    continue;
                }
                if (!rows.containsKey(reference.optString("id"))
                        && (existing == null || reference.optJSONObject("row").optInt("revision")
                        > existing.optJSONObject("row").optInt("revision"))) {
                    newest.put(reference.optString("id"), reference);
                }
            }
            for (JSONObject reference : newest.values()) {
                JSONObject row = assetChoice(reference);
                rows.put(reference.optString("id"), row);
            }
        } catch (Exception ignored) {
        }
        // Proofs the body uses replace same-id rows in place, so a record pinned to an older
        // version shows that version.
        JSONArray referenced = proofs(body);
        java.util.Set<String> counted = countedStockIds(body);
        for (int i = 0; i < referenced.length(); i++) {
            JSONObject proof = referenced.optJSONObject(i);
            if (proof.optString("kind").equals(kind) && uses(body, proof, counted)) {
                JSONObject reference = verified(store, site, proof);
                JSONObject row = assetChoice(reference);
                rows.put(reference.optString("id"), row);
            }
        }
        JSONArray result = new JSONArray();
        for (JSONObject row : rows.values()) {result.put(NativeJson.copy(row));}
        return result;
    }

    static JSONArray stockChoices(NativeStore store, String site) {
        return assetChoices(store, site, "stock", null);
    }

    static JSONArray stockChoices(NativeStore store, String site, JSONObject body) {
        return assetChoices(store, site, "stock", body);
    }

    static JSONArray materialChoices(NativeStore store, String site, JSONObject body) {
        return assetChoices(store, site, "materialStock", body);
    }

    /**
     * Accepts both stock and material stock proofs. The id must equal the choice's id before the
     * reference is pinned.
     */
    static void selectStock(
            NativeStore store, String site, JSONObject body, JSONObject choice) {
        JSONObject proof = choice.optJSONObject("_sharedReference");
        if (proof == null) {return;}
        if (!Set.of("stock", "materialStock").contains(proof.optString("kind"))
                || !choice.optString("id").equals(proof.optString("id"))) {
            throw new IllegalArgumentException("Pilihan persediaan berbeda dari acuannya.");
        }
        selectReference(store, site, body, proof);
    }

    /**
     * Follows the unit order without an operational step. The historical check uses usesStock
     * (including counted stocktake lines) for stock and materialStockId for material stock. A null
     * previous never blocks the assigned lookup.
     */
    private static JSONObject resolveAsset(
            NativeStore store,
            String site,
            String id,
            String kind,
            JSONObject body,
            JSONObject previous) {
        preserveReferences(store, site, body, previous);
        JSONObject proof = referenceProof(body, kind, id);
        if (proof != null) {return assetChoice(verified(store, site, proof));}
        JSONObject local = kind.equals("stock") ? store.get(id) : NativeField.get(store, site, id);
        if (local != null) {
            if (local.optString("kind").equals(kind) && local.optString("site").equals(site)
                    && local.optString("status").equals("saved")) {return local;}
            throw new IllegalArgumentException("Pilih persediaan tersimpan pada site ini.");
        }
        if (kind.equals("stock")
                ? usesStock(previous, id)
                : previous != null && id.equals(previous.optString("materialStockId"))) {
            throw new IllegalArgumentException(
                    "Acuan persediaan historis belum tersedia; tidak diganti dengan versi terbaru.");
        }
        try {
            JSONObject assigned = NativeSharedReferences.resolveAssigned(
                    store, site, kind, id, 0);
            if (assigned != null) {
                selectReference(store, site, body, assigned);
                return assetChoice(assigned);
            }
        } catch (IllegalArgumentException exception) {throw exception;}
        catch (Exception exception) {throw new IllegalArgumentException(
                "Unduh acuan persediaan site ini terlebih dahulu.", exception);}
        throw new IllegalArgumentException(
                "Pilih persediaan lokal atau acuan yang sudah diterima server.");
    }

    /**
     * Resolves every stock counted by the body's stocktake, returned in count order. The steps
     * are: preserve, use pinned stock proofs, fall back to local saved rows, refuse ids the
     * previous body used, and fill the rest from assigned references. A second preserveReferences
     * then verifies and stores the newly added proofs.
     */
    static Map<String, JSONObject> resolveCountStocks(
            NativeStore store, String site, JSONObject body, JSONObject previous) {
        java.util.Set<String> ids = countedStockIds(body);
        // An empty set means the stocktake snapshot is missing or fails its id or fingerprint
        // check. More than 100 counted items is rejected as well.
        if (ids.isEmpty() || ids.size() > 100) {
            throw new IllegalArgumentException("Acuan barang hasil hitung belum lengkap.");
        }
        preserveReferences(store, site, body, previous);
        java.util.Map<String, JSONObject> references = new java.util.HashMap<>();
        java.util.Map<String, JSONObject> result = new java.util.LinkedHashMap<>();
        JSONArray referenced = proofs(body);
        for (int i = 0; i < referenced.length(); i++) {
            JSONObject reference = referenced.optJSONObject(i);
            if (reference.optString("kind").equals("stock")) {
                references.put(reference.optString("id"), reference);
            }
        }
        java.util.Set<String> historicalIds = countedStockIds(previous);
        java.util.List<String> missing = new java.util.ArrayList<>();
        for (String id : ids) {
            JSONObject reference = references.get(id);
            if (reference != null) {
                result.put(id, assetChoice(reference));
                continue;
            }
            JSONObject local = store.get(id);
            if (local != null) {
                if (local.optString("kind").equals("stock") && local.optString("site").equals(site)
                        && local.optString("status").equals("saved")) {
                    result.put(id, local);
                    continue;
                }
                throw new IllegalArgumentException("Pilih persediaan tersimpan pada site ini.");
            }
            // The previous body's own counted set is used, so a stock counted in the earlier
            // stocktake is also treated as historical.
            if (usesStock(previous, id, historicalIds)) {
                throw new IllegalArgumentException(
                        "Acuan persediaan historis belum tersedia; pulihkan sumber aslinya.");
            }
            missing.add(id);
        }
        if (!missing.isEmpty()) {
            java.util.Map<String, JSONObject> replacements = new java.util.HashMap<>();
            try {
                JSONArray assigned = NativeSharedReferences.listAssigned(
                        store, site, "stock");
                for (int i = 0; i < assigned.length(); i++) {
                    JSONObject reference = assigned.optJSONObject(i);
                    String id = reference.optString("id");
                    if (!ids.contains(id)) {continue;}
                    JSONObject existing = replacements.get(id);
                    int revision = reference.optJSONObject("row").optInt("revision");
                    // The highest row revision per id wins. Two references with the same revision
                    // but different bodyHash are ambiguous and fail instead of one being picked.
                    if (existing == null || revision > existing.optJSONObject("row").optInt("revision")) {
                        replacements.put(id, reference);
                    } else if (revision == existing.optJSONObject("row").optInt("revision")
                            && !reference.optString("bodyHash")
                            .equals(existing.optString("bodyHash"))) {
                        throw new IllegalArgumentException(
                                "Dua versi acuan barang berbeda memakai identitas yang sama.");
                    }
                }
            } catch (IllegalArgumentException exception) {throw exception;}
            catch (Exception exception) {throw new IllegalArgumentException(
                    "Perbarui acuan persediaan pada site ini terlebih dahulu.", exception);}
            // The existing proofs are kept and one assigned reference is appended for each missing
            // id; any missing id without a replacement fails the whole call.
            JSONArray next = new JSONArray();
            for (int i = 0; i < referenced.length(); i++) {next.put(
                    NativeJson.copy(referenced.optJSONObject(i)));}
            for (String id : missing) {
                JSONObject reference = replacements.get(id);
                if (reference == null) {throw new IllegalArgumentException(
                        "Acuan barang hasil hitung belum tersedia. Perbarui acuan persediaan terlebih dahulu.");}
                next.put(NativeJson.copy(reference));
                result.put(id, assetChoice(reference));
            }
            NativeJson.put(body, SHARED_PROOFS, next);
        }
        // This second pass verifies the appended references and replaces them with their verified
        // form. A failure throws before the result is returned.
        preserveReferences(store, site, body, previous);
        return result;
    }

    static JSONObject resolveStock(
            NativeStore store, String site, String id, JSONObject body, JSONObject previous) {
        return resolveAsset(store, site, id, "stock", body, previous);
    }

    static JSONObject resolveMaterialStock(
            NativeStore store, String site, String id, JSONObject body, JSONObject previous) {
        return resolveAsset(store, site, id, "materialStock", body, previous);
    }

    /**
     * Allowed statuses for a saved ticket: the current one plus its single successor in the cycle
     * Dilaporkan → Ditugaskan → Dikerjakan → Selesai → Dibuka kembali → Ditugaskan. Any other
     * value allows only Dilaporkan.
     */
    static List<String> ticketChoices(String current) {
        return switch (current) {
            case "Dilaporkan" -> List.of(current, "Ditugaskan");
            case "Ditugaskan" -> List.of(current, "Dikerjakan");
            case "Dikerjakan" -> List.of(current, "Selesai");
            case "Selesai" -> List.of(current, "Dibuka kembali");
            case "Dibuka kembali" -> List.of(current, "Ditugaskan");
            default -> List.of("Dilaporkan");
        };
    }

    /**
     * A saved ticket follows ticketChoices whatever the role. Otherwise the role decides the
     * successor: mechanic goes Ditugaskan→Dikerjakan→Selesai, operator reopens Selesai, and pic,
     * admin or fleet assign from Dilaporkan or Dibuka kembali. Example: operator at "Dikerjakan"
     * gets only ["Dikerjakan"].
     */
    static List<String> ticketChoicesFor(String role, boolean saved, String current) {
        if (saved) {return ticketChoices(current);}
        String next = switch (role) {
            case "mechanic" -> current.equals("Ditugaskan") ? "Dikerjakan"
                    : current.equals("Dikerjakan") ? "Selesai" : "";
            case "operator" -> current.equals("Selesai") ? "Dibuka kembali" : "";
            case "pic", "admin", "fleet" -> List.of("Dilaporkan", "Dibuka kembali")
                    .contains(current) ? "Ditugaskan" : "";
            default -> "";
        };
        return next.isEmpty() ? List.of(current) : List.of(current, next);
    }

    /**
     * Returns a validated body built from a re-parsed copy of the input. An
     * IllegalArgumentException passes through with its message; any other failure, such as a
     * missing "body" object, becomes IllegalStateException.
     */
    static JSONObject prepare(
            NativeStore store,
            String recordKind,
            String site,
            JSONObject input,
            JSONObject existing,
            boolean draft) {
        try {
            JSONObject body = new JSONObject(input.toString());
            // Must run before resolveUnit, whose lookup consults this body's operational sources
            // first.
            NativeOperationalSources.preserve(store, site, body,
                    existing == null ? null : existing.optJSONObject("body"));
            JSONObject unit = resolveUnit(
                            store,
                            site,
                            body.optString("unitId"),
                            body,
                            existing == null ? null : existing.optJSONObject("body"))
                    .getJSONObject("body");
            JSONObject previous = existing == null ? null : existing.getJSONObject("body");
            boolean saved = existing != null && existing.optString("status").equals("saved");
            // A saved record may not move to another unit or date.
            if (saved && (!previous.optString("unitId").equals(body.optString("unitId"))
                    || !previous.optString("date").equals(body.optString("date")))) {
                throw new IllegalArgumentException(
                        "Perubahan mempertahankan unit dan tanggal laporan semula.");
            }
            // Saved records keep the meter type, unit code and unit type recorded at first save,
            // so later edits to the unit do not change them.
            String meter = saved ? previous.optString("meterType") : unit.optString("meter");
            if (!List.of("HM", "KM", "HM+KM", "Tanpa meter").contains(meter)) {
                throw new IllegalArgumentException("Meter unit perlu dilengkapi dahulu.");
            }
            body.put("meterType", meter)
                    .put("unitCode", saved ? previous.optString("unitCode") : unit.optString("code"))
                    .put("unitType", saved ? previous.optString("unitType") : unit.optString("type"));
            // The form depends on the record kind, meter and saved state. Every field is cleaned
            // and written back, and limited to 4000 characters. Required fields are enforced only
            // outside drafts. Numbers must parse through NativeRules.quantity. "date" fields may
            // not be later than today when compared as strings; "future-date" fields only need to
            // be valid. Choice values must be listed.
            for (NativeModules.Field field : NativeModules.form(
                            recordKind, body, meter, saved).fields()) {
                String value = NativeRules.clean(body.optString(field.key()));
                body.put(field.key(), value);
                if (value.length() > 4000) {
                    throw new IllegalArgumentException(field.label() + " terlalu panjang.");
                }
                if (!draft && field.required()) {NativeRules.require(value, field.label());}
                if (!value.isEmpty() && field.type().equals("number")) {NativeRules.quantity(value);}
                if (!value.isEmpty() && List.of("date", "future-date").contains(field.type())
                        && (!NativeRules.validDate(value)
                        || (field.type().equals("date") && value.compareTo(NativeRules.today()) > 0))) {
                    throw new IllegalArgumentException(
                            "Periksa " + field.label().toLowerCase(java.util.Locale.ROOT) + ".");
                }
                if (!value.isEmpty() && field.type().equals("choice")
                        && !field.choices().contains(value)) {
                    throw new IllegalArgumentException(
                            "Ikuti urutan status dan pilihan yang tersedia.");
                }
            }
            // An operation linked to an assignment needs that assignment's proof, with this unit
            // among its unitIds and the same date. Meter readings must not decrease within each
            // pair.
            if (recordKind.equals("operation")) {
                JSONObject assignment = NativeOperationalSources.proof(
                        body, "assignment", body.optString("sourceAssignmentId"));
                if (!body.optString("sourceAssignmentId").isEmpty()) {
                    if (assignment == null) {throw new IllegalArgumentException(
                            "Bukti penugasan unit belum tersedia.");}
                    JSONObject source = assignment.optJSONObject("record").optJSONObject("body");
                    JSONArray units = source.optJSONArray("unitIds");
                    boolean match = false;
                    for (int i = 0; units != null && i < units.length(); i++) {
                        match |= units.optString(i).equals(body.optString("unitId"));
                    }
                    if (!match || !source.optString("date").equals(body.optString("date"))) {
                        throw new IllegalArgumentException(
                                "Unit dan tanggal harus sesuai penugasan sumber.");
                    }
                }
                if (meter.equals("HM+KM")) {
                    pair(body, "hmAwal", "hmAkhir", "HM");
                    pair(body, "kmAwal", "kmAkhir", "KM");
                } else if (!meter.equals("Tanpa meter")) {
                    pair(body, "awal", "akhir", meter);
                }
            }
            // A fuel amount, when given, must be greater than zero.
            if (recordKind.equals("fuel") && !body.optString("liter").isEmpty()
                    && NativeRules.quantity(body.optString("liter")).signum() <= 0) {
                throw new IllegalArgumentException("Jumlah BBM harus lebih dari nol.");
            }
            if (recordKind.equals("maintenance")) {
                String status = body.optString("ticketStatus");
                JSONObject parent = NativeOperationalSources.proof(
                        body, "maintenance", body.optString("parentSourceId"));
                if (!body.optString("parentSourceId").isEmpty()) {
                    if (parent == null) {throw new IllegalArgumentException(
                            "Bukti keluhan atau perawatan sumber belum tersedia.");}
                    JSONObject parentBody = parent.optJSONObject("record").optJSONObject("body");
                    // The follow-up must carry the parent's recordHash, share its unit, and carry
                    // the parent's rootTicketId, or the parent's id when the parent has none.
                    // Example: a parent "P" without rootTicketId requires rootTicketId "P".
                    if (!body.optString("parentSourceHash").equals(parent.optString("recordHash"))
                            || !body.optString("rootTicketId").equals(
                            parentBody.optString("rootTicketId", parent.optString("id")))
                            || !body.optString("unitId").equals(parentBody.optString("unitId"))) {
                        throw new IllegalArgumentException(
                                "Tindak lanjut berbeda dari tiket sumber.");
                    }
                    // A new, non-draft follow-up must take the parent's status or its single
                    // successor.
                    if (!draft && !saved && !ticketChoices(parentBody.optString("ticketStatus"))
                            .contains(status)) {
                        throw new IllegalArgumentException("Ikuti status berikutnya dari tiket sumber.");
                    }
                }
                // A new, non-draft ticket without a parent must start at Dilaporkan.
                if (!draft && !saved && parent == null && !status.equals("Dilaporkan")) {
                    throw new IllegalArgumentException("Perawatan baru dimulai dari keluhan dilaporkan.");
                }
                if (saved && !ticketChoices(previous.optString("ticketStatus")).contains(status)) {
                    throw new IllegalArgumentException(
                            "Ikuti urutan penugasan, pengerjaan dan penyelesaian. Tiket selesai dibuka kembali terlebih dahulu.");
                }
                // Dates are compared as strings against the report date.
                for (String key : List.of("targetDate", "completedDate")) {
                    if (!body.optString(key).isEmpty()
                            && body.optString(key).compareTo(body.optString("date")) < 0) {
                        throw new IllegalArgumentException(
                                "Target dan tanggal selesai tidak boleh mendahului laporan.");
                    }
                }
            }
            // Runs last, after every field value has been rewritten, so it measures the body
            // exactly as it will be stored.
            bodyBudget(body);
            return body;
        } catch (IllegalArgumentException exception) {throw exception;}
        catch (Exception exception) {throw new IllegalStateException(
                "Laporan unit belum dapat diperiksa.", exception);}
    }

    /**
     * Checks only when both readings are filled. Example: hmAwal 1200 with hmAkhir 1190 fails with
     * "HM akhir tidak boleh lebih kecil dari HM awal."
     */
    private static void pair(JSONObject body, String start, String end, String label) {
        if (!body.optString(start).isEmpty() && !body.optString(end).isEmpty()
                && NativeRules.quantity(body.optString(end)).compareTo(
                        NativeRules.quantity(body.optString(start))) < 0) {
            throw new IllegalArgumentException(
                    label + " akhir tidak boleh lebih kecil dari " + label + " awal.");
        }
    }
}
