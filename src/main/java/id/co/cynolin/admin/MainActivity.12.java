package id.co.cynolin.admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    private NativeAccountScreen accountScreen;
    private NativeStore store;
    private NativeLocationCapture locationCapture;
    private NativePhotoCapture photoCapture;
    private LinearLayout body;
    private int editingRevision;
    private boolean editingSaved;
    private int editingWorkingRevision;
    private JSONObject parkedForm;
    private String parkedInitial;
    private String parkedInitialReason;
    private String parkedReason;
    private final NativeRules.Navigation nav = new NativeRules.Navigation("work:fields");
    private String jobDesk = "";
    private String site = "SAA";
    private String editingId = "";
    private String editingKind = "";
    private String initialForm = "";
    private final LinkedHashMap<String, View> fields = new LinkedHashMap<>();
    private int restoredEditingRevision = -1;
    private int restoredWorkingRevision = -1;
    private String initialReason = "";
    private JSONObject hiddenValues = new JSONObject();

    /**
     * Lists the site's assigned records of one kind, keeps those passing allowed, and hands the
     * picked record to apply. Each label reads unit · date · person, plus the ticket status when
     * it is not blank.
     */
    private void chooseOperational(
            String kind,
            Predicate<JSONObject> allowed,
            Consumer<JSONObject> apply) {
        try {
            JSONArray records = NativeOperationalSources.listAssigned(store, site, kind);
            ArrayList<JSONObject> choices = new ArrayList<>();
            ArrayList<String> labels = new ArrayList<>();
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.optJSONObject(i);
                if (!allowed.test(record)) continue;
                JSONObject body = record.optJSONObject("record").optJSONObject("body");
                choices.add(record);
                labels.add(body.optString("unitCode", NativeOperationalSources.label(kind)) + " · "
                        + body.optString("date", record.optJSONObject("provenance").optString("date"))
                        + " · " + body.optString("person", "Petugas sumber")
                        + (body.optString("ticketStatus").isBlank() ? ""
                        : " · " + body.optString("ticketStatus")));
            }
            // With no matching record no dialog opens; the user is told to save a draft and open
            // the other-officers list instead.
            if (choices.isEmpty()) {
                message("Belum ada sumber yang sesuai di perangkat. Simpan draf, lalu buka Acuan pekerjaan → Pekerjaan dari petugas lain.");
                return;
            }
            new AlertDialog.Builder(this)
                    .setTitle("Pilih " + NativeOperationalSources.label(kind).toLowerCase(Locale.ROOT))
                    .setItems(labels.toArray(new String[0]), (dialog, index) -> {
                        // The dialog calls this lambda later, outside the outer try, so failures
                        // from apply need their own catch to reach the user as a message.
                        try {
                            apply.accept(choices.get(index));
                        } catch (Exception exception) {
                            message(safe(exception));
                        }
                    })
                    .setNegativeButton("Kembali", null)
                    .show();
        } catch (Exception exception) {
            message(safe(exception));
        }
    }

    /**
     * Keeps the new form, the starting snapshot, both reasons and both revisions so render() can
     * rebuild the screen from them without losing the edit state.
     */
    private void parkOperational(JSONObject next) {
        parkedForm = next;
        parkedInitial = initialForm;
        parkedReason = reasonValue();
        parkedInitialReason = initialReason;
        restoredEditingRevision = editingRevision;
        restoredWorkingRevision = editingWorkingRevision;
        hideKeyboard();
        render();
    }

    private void coreOperationalChoices() {
        // Offered only while an unsaved operation record is being edited.
        if (!editingSaved && editingKind.equals("operation")) {
            add(button("Pilih penugasan unit dari tim (opsional)", false, () -> chooseOperational(
                    "assignment",
                    item -> {
                        // An assignment matches only if its unitIds list holds the form's current
                        // unitId. A missing list never matches.
                        JSONArray unitIds = item.optJSONObject("record").optJSONObject("body")
                                .optJSONArray("unitIds");
                        String unitId = collect().optString("unitId");
                        for (int index = 0; unitIds != null && index < unitIds.length(); index++) {
                            if (unitIds.optString(index).equals(unitId)) return true;
                        }
                        return false;
                    },
                    source -> {
                        JSONObject next = collect();
                        JSONObject body = source.optJSONObject("record").optJSONObject("body");
                        try {
                            NativeOperationalSources.select(store, site, next, source);
                        } catch (Exception error) {
                            // Consumer cannot throw checked exceptions, so the failure is
                            // rewrapped. The dialog's catch shows its message.
                            throw new IllegalArgumentException(error.getMessage(), error);
                        }
                        NativeJson.put(next, "sourceAssignmentId", source.optString("id"));
                        NativeJson.put(next, "date", body.optString("date"));
                        parkOperational(next);
                    })), 12);
        }
        if (!editingSaved && editingKind.equals("maintenance")) {
            add(button("Tindak lanjuti keluhan dari tim", false, () -> chooseOperational(
                    "maintenance",
                    item -> item.optJSONObject("record").optJSONObject("body")
                            .optString("unitId").equals(collect().optString("unitId"))
                            && NativeWork.ticketChoicesFor(
                            jobDesk, accountScreen.isManager(),
                            item.optJSONObject("record").optJSONObject("body").optString("ticketStatus")
                    ).size() > 1,
                    source -> {
                        JSONObject next = collect();
                        JSONObject body = source.optJSONObject("record").optJSONObject("body");
                        try {
                            NativeOperationalSources.select(store, site, next, source);
                        } catch (Exception error) {
                            throw new IllegalArgumentException(error.getMessage(), error);
                        }
                        NativeJson.put(next, "parentSourceId", source.optString("id"));
                        NativeJson.put(next, "parentSourceHash", source.optString("recordHash"));
                        // Without a rootTicketId on the source, the source itself becomes the
                        // root, so a chain of follow-ups keeps one root id.
                        NativeJson.put(next, "rootTicketId", body.optString("rootTicketId", source.optString("id")));
                        NativeJson.put(next, "keluhan", body.optString("keluhan"));
                        List<String> choices = NativeWork.ticketChoicesFor(
                                jobDesk, accountScreen.isManager(), body.optString("ticketStatus"));
                        // Presets the last choice the rules return for this job desk, role and
                        // source status.
                        NativeJson.put(next, "ticketStatus", choices.get(choices.size() - 1));
                        // A mechanic following up a complaint is filled in as the mechanic.
                        if (jobDesk.equals("mechanic")) {
                            NativeJson.put(next, "mechanic", accountScreen.person());
                        }
                        parkOperational(next);
                    })), 12);
        }
    }

    /**
     * Frozen fields get text saying they cannot change. Other keys get their own guidance, and
     * unknown keys get none.
     */
    private void stockEditHelp(View row, String label, String key, boolean frozen) {
        String help;
        if (frozen) {
            help = label
                    + " sudah tersimpan dan dipertahankan agar barang tetap terhubung dengan riwayat stok yang sama. Kolom ini tidak dapat diubah di sini. Untuk memperbarui rincian, buka Tambahan; foto dapat diubah di bagian Foto dokumentasi.";
        } else {
            help = switch (key) {
                case "code", "brand", "partNumber" -> label
                        + " masih kosong dan dapat dilengkapi. Setelah disimpan, isian ini menjadi identitas barang dan dipertahankan pada perubahan berikutnya.";
                case "aliases" -> "Tambahkan atau perbaiki nama lain agar barang mudah dicari. Pisahkan beberapa nama dengan koma. Nama utama dan riwayat stok tetap sama.";
                case "model" -> "Model / seri boleh diperbaiki atau dilengkapi. Nama, satuan, lokasi dan riwayat stok tetap sama.";
                case "notes" -> "Catatan barang boleh diperbaiki atau dilengkapi tanpa mengubah identitas dan saldo stok. Isi alasan perubahan sebelum menyimpan.";
                default -> "";
            };
        }
        // With no help text, or a row that is not a group, the existing help button is left as it
        // is.
        if (help.isEmpty() || !(row instanceof ViewGroup group)) return;
        for (int index = 0; index < group.getChildCount(); index++) {
            View child = group.getChildAt(index);
            // The help button is found by its content description, so that text must stay in step
            // with how the row was built.
            if (child instanceof Button && ("Bantuan kolom " + label).contentEquals(child.getContentDescription())) {
                child.setOnClickListener(view -> NativeHelp.showText(
                        this,
                        "Bantuan isian",
                        label + "\n\n" + help,
                        child
                ));
            }
        }
    }

    private View createField(NativeModules.Field field, String value) {
        // New records, and stored records with a blank name, always show the signed-in person. The
        // tag carries the value collect() reads.
        if (Set.of("person", "completedBy").contains(field.key())) {
            if (editingId.isEmpty() || value.isBlank()) value = accountScreen.person();
            final String chosen = value;
            TextView readOnly = text(chosen, 16, false);
            NativeUiTheme.styleReadOnly(readOnly);
            readOnly.setTag(chosen);
            readOnly.setContentDescription(field.label() + ": " + chosen);
            return readOnly;
        }
        // Read-only types show a readable label, while the tag keeps the raw stored value for
        // collect().
        if (Set.of("stock", "movement-kind", "fuel-source", "frozen-number").contains(field.type())) {
            JSONObject selected = field.type().equals("stock")
                    ? NativeWork.resolveStock(store, site, value, hiddenValues, null) : null;
            String label = selected != null ? selected.optString("title")
                    : field.type().equals("movement-kind") ? NativeStock.actionLabel(value)
                    : field.type().equals("fuel-source") ? "Pengisian yang dipilih di atas"
                    : value;
            TextView readOnly = text(label, 16, false);
            NativeUiTheme.styleReadOnly(readOnly);
            readOnly.setTag(value);
            return readOnly;
        }
        if (field.type().equals("check")) {
            CheckBox box = new CheckBox(this); box.setText(field.label());
            NativeUiTheme.styleCheck(box); box.setChecked(value.equals("true")); return box;
        }
        if (field.type().equals("unit")) {
            JSONObject selected = NativeWork.resolveUnit(store, site, value, hiddenValues, null);
            TextView readOnly = text(selected == null ? "Unit belum ditemukan" : selected.optString("title"), 16, false);
            NativeUiTheme.styleReadOnly(readOnly);
            readOnly.setTag(value); return readOnly;
        }
        if (field.type().equals("choice")) {
            Spinner spinner = new Spinner(this);
            // Index 0 is a placeholder, and collect() turns that position into an empty string.
            ArrayList<String> choices = new ArrayList<>(); choices.add("Pilih " + field.label().toLowerCase(Locale.ROOT));
            List<String> source = field.choices();
            if (editingKind.equals("maintenance") && field.key().equals("ticketStatus")) {
                JSONObject source0 = NativeOperationalSources.proof(
                        hiddenValues, "maintenance", hiddenValues.optString("parentSourceId"));
                // A saved record starts from its stored status. An unsaved one with no parent
                // source starts from "Dilaporkan".
                String currentStatus = editingSaved
                        ? scoped(editingId).optJSONObject("body").optString("ticketStatus")
                        : source0 == null ? "Dilaporkan"
                        : source0.optJSONObject("record").optJSONObject("body").optString("ticketStatus");
                source = NativeWork.ticketChoicesFor(jobDesk, accountScreen.isManager(), currentStatus);
            }
            if (editingKind.equals("stock") && !editingSaved) {
                if (field.key().equals("category")) source = NativeInventory.CATEGORIES;
                if (field.key().equals("unit")) source = List.of("pcs", "set", "liter", "kg");
            }
            choices.addAll(source);
            // A stored value left out of a narrowed list is still added, but only if the field's
            // own choices allow it.
            if (!value.isBlank() && !choices.contains(value) && field.choices().contains(value)) choices.add(value);
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.native_spinner_item, choices);
            adapter.setDropDownViewResource(R.layout.native_spinner_item); spinner.setAdapter(adapter);
            spinner.setContentDescription(field.label());
            NativeUiTheme.styleSpinner(spinner);
            // An unknown value gives indexOf -1, which falls back to the placeholder.
            spinner.setSelection(Math.max(0, choices.indexOf(value))); return spinner;
        }
        if (Set.of("date", "future-date").contains(field.type())) {
            Button button = button(dateLabel(value), false, () -> {});
            button.setTag(value);
            button.setContentDescription(field.label());
            button.setOnClickListener(click -> {
                hideKeyboard();
                String current = String.valueOf(button.getTag());
                // The tag holds an ISO date. Any invalid or empty tag opens the picker on today.
                LocalDate selected = LocalDate.parse(!NativeRules.validDate(current) ? NativeRules.today() : current);
                DatePickerDialog dialog = new DatePickerDialog(this, (picker, year, month, day) -> {
                    // The picker's month is zero-based, hence +1 here and -1 when opening it.
                    String next = LocalDate.of(year, month + 1, day).toString();
                    button.setTag(next);
                    button.setText(editingKind.equals("note") ? shortDate(next) : dateLabel(next));
                }, selected.getYear(), selected.getMonthValue() - 1, selected.getDayOfMonth());
                // A "date" field cannot go past today, but "future-date" has no upper limit.
                if (field.type().equals("date")) {
                    dialog.getDatePicker().setMaxDate(LocalDate.parse(NativeRules.today())
                            .atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli());
                }
                dialog.show();
            }); return button;
        }
        EditText input = new EditText(this); NativeUiTheme.styleInput(input); input.setText(value); input.setHint(field.label()); input.setContentDescription(field.label());
        input.setInputType((field.type().equals("multiline")
                ? InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                : InputType.TYPE_TEXT_FLAG_CAP_SENTENCES) | InputType.TYPE_CLASS_TEXT);
        if (field.type().equals("number")) {
            // Replaces the text input type set just above. The key listener allows both '.' and
            // ',' as decimal marks.
            input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            input.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
        }
        // Every free-text input is capped at 4000 characters.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4000)});
        if (field.type().equals("multiline")) {
            input.setMinLines(3); input.setGravity(Gravity.TOP);
        } else input.setSingleLine(true);
        return input;
    }

    private String dateLabel(String value) {
        return NativeRules.validDate(value)
                ? LocalDate.parse(value).format(DateTimeFormatter.ofPattern(
                "d MMMM yyyy", new Locale("id", "ID")))
                : "Pilih tanggal";
    }

    private String shortDate(String value) {
        return NativeRules.validDate(value)
                ? LocalDate.parse(value).format(DateTimeFormatter.ofPattern(
                "d MMM yyyy", Locale.forLanguageTag("id-ID")))
                : "Pilih tanggal";
    }

    /**
     * Starts from a copy of the hidden values, so keys with no visible field carry through. A
     * visible field with the same key overrides the hidden one.
     */
    private JSONObject collect() {
        JSONObject values = NativeJson.copy(hiddenValues);
        for (Map.Entry<String, View> entry : fields.entrySet()) {
            View view = entry.getValue();
            String value = view instanceof Spinner
                    ? (((Spinner) view).getSelectedItemPosition() == 0
                    ? "" : String.valueOf(((Spinner) view).getSelectedItem()))
                    : view instanceof EditText ? ((EditText) view).getText().toString()
                    : view instanceof CheckBox ? String.valueOf(((CheckBox) view).isChecked()) : String.valueOf(view.getTag());
            try { values.put(entry.getKey(), value); } catch (Exception error) { throw new IllegalStateException(error); }
        }
        return values;
    }

    /**
     * Adds one captured photo to the form, up to two. A photo over the limit is deleted right
     * away.
     */
    private void corePhoto(JSONObject evidence) {
        JSONObject form = collect();
        JSONArray photos = form.optJSONArray("photos");
        if (photos != null && photos.length() >= 2) {
            message("Maksimal dua foto per catatan.");
            NativeEvidence.delete(this, evidence);
            return;
        }
        // The photo goes into a fresh collect() and is parked with the edit state, so render()
        // shows it without losing unsaved input.
        parkedForm = collect();
        if (photos == null) photos = new JSONArray();
        photos.put(evidence);
        NativeJson.put(parkedForm, "photos", photos);
        parkedInitial = initialForm;
        parkedReason = reasonValue();
        parkedInitialReason = initialReason;
        restoredEditingRevision = editingRevision;
        restoredWorkingRevision = editingWorkingRevision;
        render();
    }

    private void corePhotos() {
        NativeFieldHelp.label(
                this, body, "Foto dokumentasi (opsional)", NativeFieldHelp.Need.OPTIONAL);
        JSONArray photos = hiddenValues.optJSONArray("photos");
        if (photos == null) photos = new JSONArray();
        // The count comes from the hidden values, which hold the photos restored by the last
        // render.
        TextView counter = text(photos.length() + " dari maksimal 2 foto", 16, false);
        counter.setMinimumHeight(dp(56)); counter.setPadding(dp(14), dp(14), dp(14), dp(14));
        counter.setBackground(surface(-1));
        add(NativeFieldHelp.inside(
                this,
                counter,
                "Foto dokumentasi (opsional)",
                NativeFieldHelp.Need.OPTIONAL
        ), 4);
        if (photos.length() == 0) {
            LinearLayout empty = column();
            empty.setGravity(Gravity.CENTER);
            empty.setMinimumHeight(dp(editingKind.equals("note") ? 150 : 110));
            empty.setPadding(dp(12), dp(14), dp(12), dp(14));
            empty.setBackground(surface(-1));
            ImageView camera = new ImageView(this);
            camera.setImageResource(android.R.drawable.ic_menu_camera);
            camera.setColorFilter(-4661761);
            camera.setImportantForAccessibility(
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            empty.addView(camera, new LinearLayout.LayoutParams(dp(42), dp(42)));
            TextView emptyTitle = text("Belum ada foto", 16, true);
            emptyTitle.setGravity(Gravity.CENTER);
            empty.addView(emptyTitle, space(8));
            TextView emptyHint = text(
                    "Ambil foto pekerjaan atau pilih dari galeri.", 14, false);
            emptyHint.setTextColor(-3088661);
            emptyHint.setGravity(Gravity.CENTER);
            empty.addView(emptyHint, space(4));
            add(empty, 12);
        }
        for (int index = 0; index < photos.length(); index++) {
            JSONObject evidence = photos.optJSONObject(index);
            showPhoto(evidence);
            LinearLayout badge = new LinearLayout(this); badge.setGravity(Gravity.CENTER_VERTICAL);
            String source = evidence.optString("acquisition").equals("camera")
                    ? "Foto kamera · timemark WITA" : "Foto dari galeri";
            TextView sourceLabel = text(source + " · " + (index + 1) + " dari 2 foto", 14, false);
            sourceLabel.setTextColor(-3088661);
            badge.addView(sourceLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            ImageButton remove = new ImageButton(this);
            remove.setImageResource(android.R.drawable.ic_menu_delete);
            remove.setColorFilter(-4661761);
            remove.setBackgroundColor(Color.TRANSPARENT);
            remove.setContentDescription("Lepas foto " + (index + 1));
            int selected = index;
            // selected is a fixed copy of the loop index, so each button removes its own photo
            // from a freshly collected form.
            remove.setOnClickListener(view -> {
                parkedForm = collect();
                parkedForm.optJSONArray("photos").remove(selected);
                parkedInitial = initialForm; parkedReason = reasonValue(); parkedInitialReason = initialReason;
                restoredEditingRevision = editingRevision; restoredWorkingRevision = editingWorkingRevision; render();
            });
            badge.addView(remove, new LinearLayout.LayoutParams(dp(48), dp(48))); add(badge, 0);
        }
        if (photos.length() == 0) {
            TextView zero = text("0 dari 2 foto", 14, false);
            zero.setTextColor(-3088661); zero.setGravity(Gravity.END);
            add(zero, 6);
        }
        // Capture buttons are offered only while fewer than two photos are attached.
        if (photos.length() < 2) {
            Button camera = NativeArt.button(
                    this, "Ambil foto", false, android.R.drawable.ic_menu_camera, () -> {
                hideKeyboard();
                photoCapture.camera(nav.current(), "core", site);
            });
            Button library = NativeArt.button(
                    this, "Dari galeri", false, android.R.drawable.ic_menu_gallery, () -> {
                hideKeyboard();
                photoCapture.library(nav.current(), "core", site);
            });
            // Above 1.30 font scale the two buttons are stacked so their labels still fit.
            // Otherwise they share one row equally, with -2 being WRAP_CONTENT.
            if (getResources().getConfiguration().fontScale > 1.30f) {
                add(camera, 8);
                add(library, 8);
            } else {
                LinearLayout actions = new LinearLayout(this);
                LinearLayout.LayoutParams equal = new LinearLayout.LayoutParams(0, -2, 1f);
                // A second params object is needed so only the gallery button gets the left gap.
                LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(0, -2, 1f);
                gap.leftMargin = dp(8);
                actions.addView(camera, equal); actions.addView(library, gap);
                add(actions, 8);
            }
        }
        // Note records never offer the device location.
        if (!editingKind.equals("note")) {
            JSONObject location = hiddenValues.optJSONObject("geoFix");
            if (location != null) add(text("Lokasi perangkat: " + location.optString("latitude") + ", "
                    + location.optString("longitude") + " · akurasi " + location.optString("accuracyM") + " m", 14, false), 10);
            add(button("Ambil lokasi perangkat (opsional)", false, () -> locationCapture.request(nav.current(), "core", site)), 10);
        }
    }

    private void showPhoto(JSONObject evidence) {
        // Evidence that fails validation gets a warning line in place of an image.
        if (!NativeEvidence.valid(evidence)) {
            add(text("Bukti foto tidak tersedia atau berubah. Periksa sumbernya.", 18, false), 10);
            return;
        }
        ImageView image = new ImageView(this);
        image.setAdjustViewBounds(true); image.setMaxHeight(dp(360));
        image.setBackground(surface(-1));
        image.setClipToOutline(true);
        image.setImageBitmap(BitmapFactory.decodeFile(
                NativeEvidence.file(this, evidence).getAbsolutePath()));
        image.setContentDescription("Foto bukti " + evidence.optString("name"));
        add(image, 12);
    }

}
