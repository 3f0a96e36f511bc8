/*
 * Implements a feature screen that rebuilds the whole task view from driver.snapshot() on every
 * render and keeps the user's edits in values between renders. In the form stage, each field's
 * type picks its editor: readonly, photos, check, choice, multi_choice, number or integer, date or
 * future-date, or plain text. Each editor writes back into values through a callback. "Periksa
 * isian" passes a copy of values to driver.prepare, and the other buttons hand off to the driver's
 * commit, edit, cancel and showOriginal actions.
 */
package id.co.cynolin.admin;

import android.app.AlertDialog;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Renders one assistant task from the driver's snapshot. Branches are checked in a fixed order:
 * busy, finished or inactive, unreadable source, review stage, then the editable form. Each
 * earlier branch returns before anything later is drawn. Entered values persist across re-renders
 * until the review hash changes.
 */
final class NativeAssistantTaskScreen implements NativeFeatureScreen {
    private final Driver driver;
    /**
     * Editor callbacks read this field when they fire, so after a reset they write into the new
     * object and not the one that existed when the view was drawn.
     */
    private JSONObject values = new JSONObject();
    /**
     * Starts empty. A review without a reviewHash also reads as "" through optString, so it keeps
     * whatever values were already entered.
     */
    private String currentHash = "";

    NativeAssistantTaskScreen(Driver driver) {
        this.driver = driver;
    }

    @Override
    public void render(NativeFeatureHost host, LinearLayout root, String role) {
        // A fresh UI helper is made over root on each render, and all content comes from this
        // snapshot.
        NativeFeatureUi ui = new NativeFeatureUi(host, root);
        JSONObject state = driver.snapshot();
        JSONObject review = state.optJSONObject("review");
        ui.title(state.optString("title", "Asisten pekerjaan"),
                NativeSites.label(host.store(), host.site()) + " · " + NativeJobDesk.displayLabel(host.jobDesk()));
        // The message card is drawn before any branch, so it also appears while busy and on the
        // closing screen.
        if (!state.optString("message").isBlank()) {
            ui.card("Asisten", state.optString("message"), null);
        }
        if (state.optBoolean("busy")) {
            ui.note("Asisten sedang memeriksa langkah dan sumber data…");
            return;
        }
        JSONObject result = state.optJSONObject("result");
        // A result closes the task even while the driver still reports it as active.
        if (!driver.active() || result != null) {
            // Result text falls back from message to summary to a fixed sentence.
            ui.card(state.optString("resultTitle", "Pekerjaan selesai"), result == null
                    ? "Tugas sudah ditutup."
                    : result.optString("message", result.optString("summary", "Hasil sudah diperiksa.")), null);
            ui.button("Buka halaman pekerjaan", true, driver::showOriginal);
            return;
        }
        // Reached only while the task is active with no result, so a missing review here means the
        // source could not be read.
        if (review == null) {
            ui.note("Sumber belum dapat dibaca. Buka halaman pekerjaan untuk memeriksanya.");
            ui.button("Buka halaman pekerjaan", true, driver::showOriginal);
            ui.button("Batalkan tugas", false, driver::cancel);
            return;
        }
        // The review stage shows no editors and leaves values untouched, so the entered values are
        // still there when the form is shown again with the same hash.
        if (state.optString("stage").equals("review")) {
            ui.section("Periksa sebelum menjalankan",
                    "Data belum dijalankan. Pastikan rincian di bawah sesuai pekerjaan Anda.");
            ui.text(review.optString("summary"));
            JSONArray warnings = review.optJSONArray("warnings");
            for (int i = 0; warnings != null && i < warnings.length(); i++)
                ui.note(warnings.optString(i));
            if (review.optJSONObject("preview") != null)
                ui.note(NativeAssistantAgentController.previewText84(review.optJSONObject("preview")));
            ui.button(state.optString("commitLabel", "Jalankan"), true, driver::commit);
            ui.button("Ubah isian", false, driver::edit);
            ui.button("Batalkan tugas", false, driver::cancel);
            return;
        }
        // A new review resets the values entered for the previous one.
        String hash = review.optString("reviewHash");
        if (!hash.equals(currentHash)) {
            values = new JSONObject();
            currentHash = hash;
        }
        ui.note("Asisten membuka langkah ini untuk Anda. Lengkapi isian yang belum diketahui, lalu periksa sebelum dijalankan.");
        JSONArray blocking = review.optJSONArray("blocking");
        // Blocking notes are listed before the fields so they appear above the form.
        for (int i = 0; blocking != null && i < blocking.length(); i++)
            ui.note(blocking.optString(i));
        JSONArray fields = review.optJSONArray("fields");
        for (int i = 0; fields != null && i < fields.length(); i++) {
            JSONObject field = fields.optJSONObject(i);
            String key = field.optString("key");
            // Falls back to the key as the label when the field has none.
            String label = field.optString("label", key);
            String type = field.optString("type");
            // Readonly fields continue before values are seeded, so they are never sent to
            // prepare.
            if (field.optBoolean("readonly")) {
                ui.card(label, valueLabel(field), null);
                continue;
            }
            // Values already entered take precedence over the field's own value. A missing or JSON
            // null value is shown as an empty string.
            Object current = values.has(key) ? values.opt(key) : field.opt("value");
            if (current == null || current == JSONObject.NULL)
                current = "";
            // Photo fields are never written into values; photos go through the driver instead.
            if (type.equals("photos")) {
                // Shows a count only when the current value is an array, for example "3 foto".
                // Otherwise a hint is shown.
                ui.attachment(label, current instanceof JSONArray
                        ? ((JSONArray) current).length() + " foto"
                        : "Tambahkan foto asli bila diperlukan", NativeFieldHelp.Need.OPTIONAL);
                ui.button("Tambah foto", false, driver::attachPhoto);
                continue;
            }
            // Seeding values here means prepare receives every editable non-photo field, including
            // ones the user never touched.
            if (!values.has(key))
                put(values, key, current);
            NativeFieldHelp.Need need = field.optBoolean("required") ? NativeFieldHelp.Need.REQUIRED
                    : NativeFieldHelp.Need.OPTIONAL;
            if (type.equals("check")) {
                // Accepts either a boolean true or the string "true", so a value stored as text
                // still shows as checked.
                ui.check(label, Boolean.TRUE.equals(current) || "true".equals(String.valueOf(current)),
                        checked -> put(values, key, checked));
            } else if (type.equals("choice")) {
                JSONArray choices = field.optJSONArray("choices");
                if (choices == null || choices.length() == 0) {
                    ui.card(label, "Belum ada pilihan yang tersedia pada lokasi ini. Periksa atau daftarkan sumber terlebih dahulu.",
                            null);
                    continue;
                }
                List<String> labels = new ArrayList<>();
                labels.add("Pilih " + label.toLowerCase(Locale.ROOT));
                // A stored number such as 5 is compared as the text "5".
                String selected = String.valueOf(current);
                // Stays 0, the placeholder, when no choice matches the stored value.
                int index = 0;
                for (int option = 0; option < choices.length(); option++) {
                    JSONObject choice = choices.optJSONObject(option);
                    labels.add(choice.optString("label"));
                    // A choice is matched on its id, or on its value when it has no id. The
                    // selection handler below stores the same key.
                    if (choice.optString("id", choice.optString("value")).equals(selected))
                        index = option + 1;
                }
                final JSONArray finalChoices = choices;
                // Index 0 is the placeholder entry, so choices are shifted by one.
                ui.choiceIndex(label, labels, index, selection -> {
                    // Choosing the placeholder stores an empty string.
                    Object chosen = selection == 0 ? ""
                            : finalChoices.optJSONObject(selection - 1).opt("id") != null
                            ? finalChoices.optJSONObject(selection - 1).opt("id")
                            : finalChoices.optJSONObject(selection - 1).opt("value");
                    put(values, key, chosen);
                }, need);
            } else if (type.equals("multi_choice")) {
                JSONArray choices = field.optJSONArray("choices");
                // Anything other than an array, including the seeded empty string, counts as
                // nothing selected.
                JSONArray selected = current instanceof JSONArray ? (JSONArray) current : new JSONArray();
                Set<String> chosenIds = new LinkedHashSet<>();
                for (int option = 0; option < selected.length(); option++)
                    chosenIds.add(selected.optString(option));
                String summary = label + " · " + chosenIds.size() + " dipilih";
                final String dialogTitle = label;
                // The button label is computed at render time, so it shows the count from the last
                // render until host.refresh redraws it.
                ui.helpButton(summary, false, () -> {
                    // Missing choices are reported only on tap. The summary button is still drawn,
                    // showing 0 selected.
                    if (choices == null || choices.length() == 0) {
                        host.message("Belum ada pilihan sumber pada lokasi ini.");
                        return;
                    }
                    String[] itemLabels = new String[choices.length()];
                    // Each tap builds fresh arrays from chosenIds. Pressing "Batal" drops the
                    // toggled checks, and values stays as it was.
                    boolean[] checked = new boolean[choices.length()];
                    for (int option = 0; option < choices.length(); option++) {
                        JSONObject choice = choices.optJSONObject(option);
                        itemLabels[option] = choice.optString("label");
                        // Unlike single choice, multi choice matches and stores only the id key,
                        // never value.
                        checked[option] = chosenIds.contains(choice.optString("id"));
                    }
                    new AlertDialog.Builder(host.activity())
                            .setTitle(dialogTitle)
                            .setMultiChoiceItems(itemLabels, checked,
                                    (dialog, option, isChecked) -> checked[option] = isChecked)
                            .setPositiveButton("Gunakan", (dialog, button) -> {
                                JSONArray chosen = new JSONArray();
                                for (int option = 0; option < checked.length; option++) {
                                    if (checked[option])
                                        chosen.put(choices.optJSONObject(option).opt("id"));
                                }
                                put(values, key, chosen);
                                // Re-renders so the summary count reflects the new selection.
                                host.refresh();
                            })
                            .setNegativeButton("Batal", null)
                            .show();
                }, dialogTitle, need);
            } else if (type.equals("number") || type.equals("integer")) {
                // Both numeric types use the same numeric editor, and every edit replaces the
                // stored value.
                ui.number(label, String.valueOf(current), value -> {
                    // At most 8 digits, so parsing cannot overflow an int (the largest is
                    // 99,999,999). Other input, such as "-3", "1.5" or a 9-digit entry, is kept as
                    // the raw string. Number fields always keep the text as entered.
                    if (type.equals("integer") && value.matches("[0-9]{1,8}"))
                        put(values, key, Integer.parseInt(value));
                    else
                        put(values, key, value);
                }, need);
            } else if (type.equals("date") || type.equals("future-date")) {
                // The boolean tells the date editor that the field takes a future date.
                ui.date(label, String.valueOf(current), type.equals("future-date"),
                        value -> put(values, key, value), need);
            } else {
                // Any unrecognised type, including a missing one, becomes a text input. Only
                // "multiline" switches it to a multi-line input.
                ui.input(label, String.valueOf(current), type.equals("multiline"),
                        value -> put(values, key, value), need);
            }
        }
        // A copy is passed so later edits on this screen do not change the object the driver
        // received.
        ui.button("Periksa isian", true, () -> driver.prepare(NativeJson.copy(values)));
        ui.button("Buka halaman pekerjaan", false, driver::showOriginal);
        ui.button("Batalkan tugas", false, driver::cancel);
    }

    private static void put(JSONObject object, String key, Object value) {
        NativeJson.put(object, key, value);
    }

    /**
     * Display text for a read-only field: the label of the matching choice, otherwise the raw
     * value unchanged.
     */
    private static String valueLabel(JSONObject field) {
        // Uses the same id-else-value match as the single-choice editor, so a readonly choice
        // shows the same label the editor would.
        String value = field.optString("value");
        JSONArray choices = field.optJSONArray("choices");
        for (int i = 0; choices != null && i < choices.length(); i++) {
            JSONObject choice = choices.optJSONObject(i);
            if (choice.optString("id", choice.optString("value")).equals(value))
                return choice.optString("label");
        }
        return value;
    }

    /**
     * Actions the screen delegates. snapshot is read again on every render.
     */
    interface Driver {
        boolean active();

        JSONObject snapshot();

        /**
         * Receives every editable non-photo field that was seeded or edited, keyed by field key.
         */
        void prepare(JSONObject values);

        /**
         * Takes no field key, so adding a photo does not depend on which photos field was tapped.
         */
        void attachPhoto();

        void edit();

        void commit();

        void cancel();

        void showOriginal();
    }
}
