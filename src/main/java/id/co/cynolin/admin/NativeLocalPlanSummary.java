/*
 * Builds the local plan panel for the host's current site from the first entry of
 * NativePlanning.planChoices. It draws either the plan summary or the empty site view into a
 * detached panel, which is added to the page only after every step succeeds.
 */
package id.co.cynolin.admin;

import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The local plan panel of the current site on site-summary. It shows the newest saved version of
 * the first plan choice (own plans first, then received ones) and never throws: the page keeps
 * loading with a short note when local data cannot be read.
 */
final class NativeLocalPlanSummary {
    private NativeLocalPlanSummary() {
    }

    static void render(NativeFeatureUi ui) {
        try {
            // The panel is built apart and attached only when complete, so a read failure leaves
            // no half-drawn panel behind.
            LinearLayout panel = new LinearLayout(ui.host.activity());
            panel.setOrientation(LinearLayout.VERTICAL);
            NativeFeatureUi local = new NativeFeatureUi(ui.host, panel);
            JSONArray choices = NativePlanning.planChoices(ui.host.store(), ui.host.site());
            // A first entry without a "plan" object is treated like no choices. A first entry that
            // is not an object throws NullPointerException, which the catch below turns into the
            // note.
            JSONObject plan = choices.length() == 0 ? null : choices.optJSONObject(0).optJSONObject("plan");
            local.section("Rencana lokal · " + ui.host.site(), plan == null
                    ? "Belum ada rencana tersimpan di perangkat untuk lokasi ini."
                    : "Dari catatan yang tersimpan di perangkat; bukan persetujuan hasil lapangan.");
            if (plan == null) NativePlanSummaryView.siteData(local, null);
            else NativePlanSummaryView.render(local, plan);
            ui.add(panel, 8);
        } catch (RuntimeException unreadable) {
            ui.note("Ringkasan rencana lokal belum dapat dibaca. Catatan tetap tersimpan di perangkat.");
        }
    }
}
