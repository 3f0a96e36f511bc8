package id.co.cynolin.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Builds the detail, value listing, change history and snapshot screens for saved records.
 */
public final class MainActivity extends Activity {
    private NativeAccountScreen accountScreen;
    private EditText correctionReason;
    private NativeStore store;
    private final NativeRules.Navigation nav = new NativeRules.Navigation("work:fields");
    private String department = "infrastructure";
    private String jobDesk = "";
    private String site = "SAA";

    private void detail(String key) {

        JSONObject item = scoped(key);
        JSONObject body = item.optJSONObject("body");
        heading(item.optString("title"), "Sudah disimpan di perangkat. Lihat bukti dan status server pada Pengiriman & pemeriksaan.");
        if (item.optString("kind").equals("document")) {
            card("Buka dokumen", body.optString("fileName"), () -> go("pdf:" + key));
            return;
        }
        // Records without "date" fall back to "reportDate"; the delivery button appears only for a
        // valid date.
        String date = body.optString("date", body.optString("reportDate"));
        if (NativeRules.validDate(date)) add(button("Pengiriman & pemeriksaan", false, () -> go("office:day:" + date)), 12);
        JSONObject working = store.workingCopy(key); String editRoute = "edit:" + item.optString("kind") + ":" + key;
        if (working != null) card("Ada perubahan belum selesai", "Isi di bawah masih versi tersimpan. Lanjutkan perubahan untuk menerapkannya.", null);
        // Hidden records get an explanation instead of edit and delete buttons, but their history
        // stays reachable.
        boolean unitHidden = item.optString("kind").equals("unit") && NativeUnitDeletion.hidden(store, site, key);
        boolean fuelHidden = item.optString("kind").equals("fuel") && NativeFuelDeletion.hidden(store, site, key);
        boolean stockHidden = item.optString("kind").equals("stock") && NativeSparepartDeletion.hidden(store, site, key);
        if (unitHidden || fuelHidden || stockHidden) add(text(unitHidden ? "Unit sudah dihapus dari daftar perangkat. Identitas dan laporan lama tetap tersimpan." : fuelHidden ? "Catatan BBM sudah dihapus dari daftar perangkat. Foto dan riwayat tetap tersimpan." : "Suku cadang sudah dihapus dari daftar perangkat. Identitas, saldo dan riwayat tetap tersimpan.", 16, false), 14);
        else { add(button(working == null ? item.optString("kind").equals("unit") ? "Edit unit" : "Edit catatan" : "Lanjutkan perubahan", true, () -> go(editRoute)), 14); if (item.optString("kind").equals("unit")) add(button("Hapus unit", false, () -> NativeUnitSummaryView.confirmDelete(featureHost, item, () -> { nav.section("list:unit"); render(); })), 10); if (item.optString("kind").equals("fuel")) add(button("Hapus catatan BBM", false, () -> NativeFuelView.confirmDelete(featureHost, item, () -> { nav.section("list:fuel"); render(); })), 10); if (item.optString("kind").equals("stock") && body.optString("category").equals("Sparepart")) add(button("Hapus suku cadang", false, () -> NativeSparepartView.confirmDelete(featureHost, item, () -> { nav.section("spareparts:home"); render(); })), 10); }
        add(button("Riwayat perubahan", false, () -> go("history:" + key)), 10);
        // Both the saved and the working revision are passed. A failure is shown as a message, and
        // the screen is redrawn only after a successful discard.
        if (working != null) add(button("Buang perubahan sementara", false, () -> new AlertDialog.Builder(this).setTitle("Buang perubahan sementara?").setMessage("Catatan tersimpan tetap dipertahankan.").setPositiveButton("Buang perubahan", (dialog, which) -> { try {store.discardWorkingCopy(key, item.optInt("revision"), working.optInt("revision")); render();} catch (Exception error) {message(safe(error));}}).setNegativeButton("Kembali", null).show()), 10);
        recordValues(item);
        if (item.optString("kind").equals("unit")) {
            for (String type : List.of("operation", "fuel", "maintenance")) {
                String route = "edit:" + type + ":@" + key;
                if (!unitHidden && NativeJobAccess.workRoute(jobDesk, accountScreen.jobDesk(), accountScreen.isManager(), route, store, site)) add(button(editTitle(type), false, () -> go(route)), 12);
            }
            JSONArray notes = new JSONArray(); JSONArray rows = store.list("", site, department);
            for (int r = 0; r < rows.length(); r++) {
                JSONObject row = rows.optJSONObject(r); String kind = row.optString("kind");
                // Only notes of unit-work kinds visible to this job desk and linked through
                // body.unitId are listed.
                if (NativeModules.unitWork(kind) && NativeJobAccess.module(jobDesk, kind) && row.optJSONObject("body").optString("unitId").equals(key)) notes.put(row);
            }
            heading("Catatan unit ini", ""); renderRows(notes);
        }
        if (item.optString("kind").equals("stock")) {
            NativeStock.Ledger ledger = NativeStock.ledger(store, item, NativeRules.today());
            String unit = body.optString("unit");
            // A null balance means unknown and is never shown as zero.
            heading("Persediaan sampai " + dateLabel(NativeRules.today()), ledger.balance() == null ? "Saldo belum diketahui" : ledger.balance().stripTrailingZeros().toPlainString() + " " + unit);
            // A ledger issue takes precedence over the missing-opening notice, and only one of the
            // two cards is shown.
            if (!ledger.issue.isEmpty()) card("Perlu diperiksa", ledger.issue, null);
            else if (ledger.opening == null) card("Stok awal belum dicatat", "Saldo tidak dianggap nol. Catat stok awal berdasarkan jumlah yang diketahui.", null);
            card("Penerimaan / pengeluaran", ledger.incoming.toPlainString() + " / " + ledger.issued.toPlainString() + " " + unit, null);
            JSONArray movements = new JSONArray(); JSONObject opening = null; JSONArray rows = store.list("movement", site, department);
            for (int r = 0; r < rows.length(); r++) { JSONObject row = rows.optJSONObject(r); JSONObject values = row.optJSONObject("body");
                // Drafts are listed too, but only a saved movement of kind "opening" counts as the
                // opening stock. If there are several, the last one in list order wins.
                if (values.optString("stockId").equals(key)) { movements.put(row); if (row.optString("status").equals("saved") && values.optString("movementKind").equals("opening")) opening = row; } }
            String openingId = opening == null ? "" : opening.optString("id");
            // When an opening already exists, its action opens that record instead of creating a
            // second one. Issuing from fuel stock goes through the fuel picker.
            if (!stockHidden) for (String action : List.of("opening", "receipt", "issue")) {boolean editOpening = action.equals("opening") && !openingId.isEmpty(); String route = editOpening ? "detail:" + openingId : action.equals("issue") && NativeStock.fuel(item) ? "pick-fuel:" + key : movementRoute(key, action, ""); if (NativeJobAccess.workRoute(jobDesk, accountScreen.jobDesk(), accountScreen.isManager(), route, store, site)) add(button(editOpening ? "Lihat stok awal" : "Catat " + NativeStock.actionLabel(action).toLowerCase(new Locale("id", "ID")), false, () -> go(route)), 12);}
            heading("Pergerakan barang ini", ""); renderRows(movements); if (ledger.draftCount > 0) add(text(ledger.draftCount + " catatan belum selesai; belum dihitung dalam saldo.", 18, false), 12);
        }
        // Only refuelling records ("Pengisian") offer recording a fuel stock issue.
        if (item.optString("kind").equals("fuel") && body.optString("aksi").equals("Pengisian") && NativeJobAccess.workRoute(jobDesk, accountScreen.jobDesk(), accountScreen.isManager(), "pick-fuel-stock:" + key, store, site))
            add(button("Catat pengeluaran persediaan BBM", false, () -> go("pick-fuel-stock:" + key)), 14);
    }

    private void recordValues(JSONObject item) {
        // Movements use the form of their resolved stock, fuel or not. If the stock cannot be
        // resolved, the generic form for the kind is used.
        JSONObject body = item.optJSONObject("body"); JSONObject stock = item.optString("kind").equals("movement") ? NativeWork.resolveStock(store, site, body.optString("stockId"), NativeJson.copy(body), null) : null;
        for (NativeModules.Field field : (stock == null ? NativeModules.form(item.optString("kind"), body, body.optString("meterType"), true) : NativeModules.movementForm(body, NativeStock.fuel(stock))).fields()) {
            String value = body.optString(field.key());
            // Empty values are skipped. Unit and stock fields prefer the stored display name and
            // fall back to the raw id.
            if (!value.isEmpty()) card(field.label(), Set.of("date", "future-date").contains(field.type()) ? dateLabel(value) : field.type().equals("unit") ? body.optString("unitCode", value) : field.type().equals("stock") ? body.optString("stockName", value) : field.type().equals("movement-kind") ? NativeStock.actionLabel(value) : field.type().equals("check") ? value.equals("true") ? "Sudah diperiksa" : "Belum diperiksa" : value, null);
        }
        JSONArray photos = body.optJSONArray("photos");
        if (photos != null && photos.length() > 0) {
            heading("Foto bukti", photos.length() + " foto tersimpan bersama versi catatan ini.");
            for (int p = 0; p < photos.length(); p++) showPhoto(photos.optJSONObject(p));
        }
    }

    private void history(String key) {
        JSONObject item = scoped(key);
        heading(item.optString("title"), "Versi tersimpan sekarang: " + item.optInt("revision"));
        JSONArray versions = store.history(key);
        if (versions.length() == 0) { card("Belum ada perubahan", "Versi pertama catatan ini masih dipakai.", null); return; }
        for (int v = 0; v < versions.length(); v++) {
            JSONObject version = versions.optJSONObject(v); boolean selected = version.optBoolean("selectedServerHistory");
            // A server-selected entry is addressed by its hash minus the first seven characters,
            // not by revision, and snapshot() must rebuild the id the same way to find it again.
            String versionId = selected ? "cloud-" + NativeOffice.hash(version).substring(7) : String.valueOf(version.optInt("revision"));
            // Entry n holds the state before it became n+1, which is why the snapshot screen calls
            // it the copy before the change.
            card(selected ? "Pilihan pengelola sebelumnya" : "Versi " + version.optInt("revision") + " ke " + (version.optInt("revision") + 1), version.optString("reason").isEmpty() ? "Catatan dilanjutkan dan disimpan." : version.optString("reason"), () -> go("snapshot:" + key + ":" + versionId));
        }
    }

    private void snapshot(String key) {
        // The limit of 2 splits "recordKey:versionId" at the first colon only; a key without a
        // colon fails on parts[1].
        String[] parts = key.split(":", 2);
        scoped(parts[0]);
        // Cloud version ids must be "cloud-" followed by exactly 64 lowercase hex digits; any
        // other id goes to parseInt and throws NumberFormatException if it is not an integer.
        boolean cloud = parts[1].matches("cloud-[a-f0-9]{64}");
        int version = cloud ? -1 : Integer.parseInt(parts[1]);
        JSONArray versions = store.history(parts[0]);
        for (int v = 0; v < versions.length(); v++) {
            JSONObject entry = versions.optJSONObject(v); boolean selected = entry.optBoolean("selectedServerHistory");
            // Selected entries match only by hash and ordinary entries only by revision, so a
            // numeric id never opens a selected entry that has the same revision.
            if (cloud ? selected && parts[1].equals("cloud-" + NativeOffice.hash(entry).substring(7)) : !selected && entry.optInt("revision") == version) {
                JSONObject snapshot = entry.optJSONObject("snapshot");
                heading(snapshot.optString("title"), cloud ? "Riwayat pilihan pengelola. Hanya untuk dibaca." : "Salinan versi " + version + " sebelum perubahan. Hanya untuk dibaca.");
                recordValues(snapshot); return;
            }
        }
        // Reached when no history entry matches, for example after the history has changed since
        // the list was shown.
        throw new IllegalStateException("Versi sebelumnya tidak ditemukan.");
    }

    private String reasonValue() {
        // Returns an empty reason when no reason field exists.
        return correctionReason == null ? "" : correctionReason.getText().toString();
    }

}
