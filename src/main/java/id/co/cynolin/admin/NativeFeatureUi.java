/*
 * Builds the Android views that native screens assemble into one vertical body layout. Each
 * control is added with a dp-scaled top margin and wrapped by NativeScrollPosition.anchor under a
 * "label:", "section:", "card:", "button:" or "field:" key built from its text. Labels, inputs,
 * spinners, date buttons and check boxes get field help from NativeFieldHelp. Buttons whose labels
 * NativeAssistantFormBridge sees as saves are routed through host.assistantReview. Clickable cards
 * are registered with host.assistantSourceRecord. Failures go to error, which keeps a single
 * banner at the top of the body and also passes the message to the host.
 */
package id.co.cynolin.admin;

import android.app.DatePickerDialog;
import android.database.SQLException;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/** Builds the shared form controls used by native screens.*/
final class NativeFeatureUi {
    final NativeFeatureHost host;
    final LinearLayout body;

    NativeFeatureUi(NativeFeatureHost host, LinearLayout body) { this.host = host; this.body = body; }
    /**
     * Converts dp to pixels using the screen density and rounds to the nearest pixel; for example,
     * 16 dp at density 2.75 gives 44.
     */
    int dp(float value) { return Math.round(value * host.activity().getResources().getDisplayMetrics().density); }

    /**
     * -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so every control fills the body's
     * width.
     */
    LinearLayout.LayoutParams gap(int top) { LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(-1, -2); parameters.topMargin = dp(top); return parameters; }

    <T extends View> T add(T view, int top) { body.addView(view, gap(top)); return view; }

    /**
     * The size goes to setTextSize without a unit, so it is read as sp. The light text colour and
     * 2 dp of extra line spacing are shared by all text built here.
     */
    private TextView makeText(String value, int size, boolean bold) { TextView text = new TextView(host.activity()); text.setText(value); text.setTextSize(size); text.setTextColor(0xfff7fbff); text.setLineSpacing(dp(2f), 1.0f); NativeUiTheme.textFace(text, bold); return text; }
    TextView text(String value) { return add(makeText(value, 16, false), 10); }
    /**
     * Places the label in its own vertical row so NativeFieldHelp can add its marker. It returns
     * the inner TextView so callers can point setLabelFor at the control.
     */
    private TextView label(String value, NativeFieldHelp.Need need) {
        LinearLayout row = new LinearLayout(host.activity()); row.setOrientation(LinearLayout.VERTICAL);
        TextView label = NativeFieldHelp.label(host.activity(), row, value, need);
        add(NativeScrollPosition.anchor(row, "label:" + value), 8); return label; }
    void fieldHelp(String field, NativeFieldHelp.Need need) { label(field, need); }
    /**
     * detail must not be null, because isBlank on null throws NullPointerException; a blank detail
     * simply adds no note.
     */
    void title(String value, String detail) { add(makeText(value, 20, true), 8); if (!detail.isBlank()) note(detail); }
    TextView note(String value) { TextView text = makeText(value, 14, false); text.setTextColor(0xffd0deeb); return add(text, 6); }
    void section(String value, String detail) { add(NativeScrollPosition.anchor(makeText(value, 16, true), "section:" + value), 20); if (!detail.isBlank()) note(detail);}
    /**
     * A null or blank job shows a placeholder task. The card gets no action, so it stays plain
     * display and is not registered with the assistant.
     */
    void workContext(String siteId, String job, boolean preselected) {
        String site = NativeSites.label(host.store(), siteId);
        String task = job == null || job.isBlank() ? "Tugas belum tercatat" : NativeJobDesk.displayLabel(job);
        card("Lokasi & tugas catatan", site + " · " + task
                + (preselected ? "\nLokasi dan tugas asal tetap dipakai." : ""), null);
    }

    GradientDrawable surface(int fillColor) {
        return NativeUiTheme.surface(host.activity(), fillColor, 18, true);
    }

    /**
     * Save-labelled buttons run the action through host.assistantReview; the interface's default
     * review runs it immediately.
     */
    Button button(String value, boolean cancel, Runnable action) {
        Runnable route = NativeAssistantFormBridge.saveLabel(value)
                ? () -> host.assistantReview(value, action) : action;
        Button button = NativeArt.button(host.activity(), value, cancel, 0, route);
        return add(NativeScrollPosition.anchor(button, "button:" + value), 12);
    }

    /**
     * Works like button, but wraps the button in field help. The anchor is keyed by the field
     * label, not the button text, and the bare button is returned rather than the wrapper.
     */
    Button helpButton(String value, boolean cancel, Runnable action, String label, NativeFieldHelp.Need need) {
        Runnable route = NativeAssistantFormBridge.saveLabel(value)
                ? () -> host.assistantReview(value, action) : action;
        Button button = NativeArt.button(host.activity(), value, cancel, 0, route);
        add(NativeScrollPosition.anchor(NativeFieldHelp.inside(host.activity(), button, label, need),
                "field:" + label), 12);
        return button;
    }

    /**
     * Shows a value as read-only styled text under a label, so attachments look like fields but
     * cannot be edited.
     */
    TextView attachment(String label, String value, NativeFieldHelp.Need need) { this.label(label, need);
        TextView text = makeText(value, 16, false); NativeUiTheme.styleReadOnly(text);
        add(NativeScrollPosition.anchor(NativeFieldHelp.inside(host.activity(), text, label, need),
                "field:" + label), 4);
        return text; }

    void card(String title, String value, Runnable action) {
        LinearLayout card = new LinearLayout(host.activity()); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(16), dp(16), dp(16), dp(16));
        NativeUiTheme.styleCard(card); card.addView(makeText(title, 16, true), new LinearLayout.LayoutParams(-1, -2));
        if (!value.isBlank()) { TextView detail = makeText(value, 14, false); detail.setTextColor(0xffd0deeb); card.addView(detail, gap(6)); }
        // Only an actionable card is clickable and focusable. Its content description joins title
        // and value, such as "Stok. 3 item", so screen readers read it as one unit.
        if (action != null) { card.setMinimumHeight(dp(72)); card.setFocusable(true); card.setContentDescription(title + ". " + value); card.setOnClickListener(v -> action.run());
            // Reports the card as a Button to accessibility services, so it is announced as
            // something that can be tapped.
            card.setAccessibilityDelegate(new View.AccessibilityDelegate() { @Override public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) { super.onInitializeAccessibilityNodeInfo(host, info); info.setClassName(Button.class.getName()); }});
            // Hides the child TextViews from accessibility so the description isn't read twice.
            for (int index = 0; index < card.getChildCount(); index++) card.getChildAt(index).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS); }
        // Registers with the assistant only after the card is added, and only when it can be
        // clicked.
        add(NativeScrollPosition.anchor(card, "card:" + title), 12); if (action != null) host.assistantSourceRecord(card, title);
    }

    EditText input(String label, String value, boolean multiline, Consumer<String> changing) {
        return input(label, value, multiline, changing, NativeFieldHelp.need(label));
    }

    EditText input(String label, String value, boolean multiline, Consumer<String> changing,
                   NativeFieldHelp.Need need) {
        // For these labels, when an account is signed in, the field is locked to the host's person
        // name.
        Set<String> readonly = Set.of("Pencatat", "Nama pencatat", "Nama pemeriksa laporan", "Nama pelapor",
                "Nama pengirim", "Nama pencatat / petugas", "Nama pencatat tindakan", "Nama pemeriksa");
        boolean accountRecord = !host.accountId().isBlank() && readonly.contains(label);
        TextView controlLabel = label(label, accountRecord ? NativeFieldHelp.Need.FIXED : need);
        EditText field = new EditText(host.activity());
        // A generated id lets the label point at the field for accessibility through setLabelFor.
        field.setId(View.generateViewId()); controlLabel.setLabelFor(field.getId());
        NativeUiTheme.styleInput(field);
        // Single-line fields capitalise sentences; multiline fields take the multi-line flag
        // instead.
        field.setInputType(InputType.TYPE_CLASS_TEXT | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : InputType.TYPE_TEXT_FLAG_CAP_SENTENCES));
        field.setSingleLine(!multiline);
        if (accountRecord) value = host.person();
        field.setText(value); field.setContentDescription(label);
        // Locked fields get no key listener and no watcher, so changing is called once here to put
        // the person name into the caller's model. The text is set before any watcher is attached,
        // so the initial value never fires changing.
        if (accountRecord) { field.setKeyListener(null); field.setFocusable(false); field.setLongClickable(false); changing.accept(value); }
        else field.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int before, int after) {}
            public void onTextChanged(CharSequence value, int start, int before, int count) { changing.accept(value.toString()); }
            public void afterTextChanged(Editable value) {}
        });
        add(NativeScrollPosition.anchor(NativeFieldHelp.inside(host.activity(), field, label,
                accountRecord ? NativeFieldHelp.Need.FIXED : need), "field:" + label), 4);
        return field;
    }

    EditText number(String label, String value, Consumer<String> changing) {
        return number(label, value, changing, NativeFieldHelp.need(label));
    }

    EditText number(String label, String value, Consumer<String> changing,
                    NativeFieldHelp.Need need) {
        // Calls input first and then replaces its input type with decimal numbers, so it keeps the
        // label, help and watcher but shows a numeric keyboard.
        EditText field = input(label, value, false, changing, need); field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL); return field; }

    Spinner choice(String label, List<String> values, String selected, Consumer<String> changed) {
        return choice(label, values, selected, changed, NativeFieldHelp.need(label));
    }

    Spinner choice(String label, List<String> values, String selected, Consumer<String> changed,
                   NativeFieldHelp.Need need) {
        TextView controlLabel = label(label, need); Spinner spinner = new Spinner(host.activity());
        spinner.setId(View.generateViewId()); controlLabel.setLabelFor(spinner.getId());
        NativeUiTheme.styleSpinner(spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(host.activity(), R.layout.native_spinner_item, values);
        adapter.setDropDownViewResource(R.layout.native_spinner_item); spinner.setAdapter(adapter);
        // A selected value that isn't in the list gives indexOf -1, which is raised to 0, so the
        // first row is shown.
        spinner.setContentDescription(label); spinner.setSelection(Math.max(0, values.indexOf(selected)));
        // Reports the label text of the chosen row, not its position.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { public void onItemSelected(AdapterView<?> parent, View view, int index, long id) { changed.accept(values.get(index)); }
            public void onNothingSelected(AdapterView<?> parent) {}});
        add(NativeScrollPosition.anchor(NativeFieldHelp.inside(host.activity(), spinner, label, need),
                "field:" + label), 4);
        return spinner;
    }

    /** Reports the selected row index rather than its label.*/
    Spinner choiceIndex(String label, List<String> values, int selected,
                        IntConsumer changed) {
        return choiceIndex(label, values, selected, changed, NativeFieldHelp.need(label));
    }

    /** Reports the selected row index rather than its label.*/
    Spinner choiceIndex(String label, List<String> values, int selected,
                        IntConsumer changed, NativeFieldHelp.Need need) {
        // Unlike choice, a bad starting index is rejected instead of clamped; for example, with
        // three values a selected value of 3 or -1 throws.
        if (values.isEmpty() || selected < 0 || selected >= values.size())
            throw new IllegalArgumentException(
                    "Pilihan sumber belum lengkap. Buka ulang sumber yang sebenarnya.");
        TextView controlLabel = label(label, need); Spinner spinner = new Spinner(host.activity());
        spinner.setId(View.generateViewId()); controlLabel.setLabelFor(spinner.getId());
        NativeUiTheme.styleSpinner(spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(host.activity(), R.layout.native_spinner_item, values);
        adapter.setDropDownViewResource(R.layout.native_spinner_item); spinner.setAdapter(adapter);
        spinner.setContentDescription(label); spinner.setSelection(selected);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions outside the list are ignored, so changed only ever receives a valid
                // index.
                if (position >= 0 && position < values.size()) changed.accept(position);
            }
            public void onNothingSelected(AdapterView<?> parent) {}});
        add(NativeScrollPosition.anchor(NativeFieldHelp.inside(host.activity(), spinner, label, need),
                "field:" + label), 4);
        return spinner;
    }

    Button date(String label, String value, boolean futureAllowed, Consumer<String> changed) {
        return date(label, value, futureAllowed, changed, NativeFieldHelp.need(label));
    }

    Button date(String label, String value, boolean futureAllowed, Consumer<String> changed,
                NativeFieldHelp.Need need) {
        // The label and help are added above the button, which then shows "label: value" as its
        // text.
        fieldHelp(label, need);
        return helpButton(label + ": " + value, false, () -> {
            // An invalid or empty stored value opens the picker on today's date.
            LocalDate current = LocalDate.parse(NativeRules.validDate(value) ? value : NativeRules.today());
            // DatePicker months start at zero, hence the -1 going in and the +1 coming out;
            // picking March gives m = 2 and stores 3. refresh is called because the button's text
            // was fixed when it was built, so the screen must be rebuilt to show the new date.
            DatePickerDialog dialog = new DatePickerDialog(host.activity(), (picker, y, m, d) -> { changed.accept(LocalDate.of(y,m + 1,d).toString()); host.refresh(); }, current.getYear(), current.getMonthValue() - 1, current.getDayOfMonth());
            // When future dates are not allowed, the latest selectable moment is 23:59:59 today in
            // the device's time zone.
            if (!futureAllowed) dialog.getDatePicker().setMaxDate(LocalDate.parse(NativeRules.today()).atTime(23,59,59).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
            dialog.show();
        }, label, need); }

    CheckBox check(String label, boolean checked, Consumer<Boolean> changed) {
        // changed fires on every toggle; setChecked runs before the listener is set, so the
        // initial state is not reported.
        CheckBox box = new CheckBox(host.activity()); box.setText(label); NativeUiTheme.styleCheck(box); box.setChecked(checked); box.setOnCheckedChangeListener((button, value) -> changed.accept(value));
        add(NativeScrollPosition.anchor(NativeFieldHelp.check(host.activity(), box, label, NativeFieldHelp.need(label)),
                "field:" + label), 8);
        return box; }

    void error(Exception exception) {
        // Logs only a category: storage for android.database.SQLException, permission for
        // SecurityException, and validation for everything else.
        NativeAssistantDiagnostics.record(host, "NativeFeatureUi", "error", exception instanceof SQLException
                ? "storage" : exception instanceof SecurityException ? "permission" : "validation");
        // A null message falls back to a generic prompt to check the input again.
        String text = exception.getMessage() == null ? "Periksa kembali isian." : exception.getMessage();
        TextView error = (TextView) body.findViewWithTag("native-feature-error");
        // Finds the banner by its tag so repeated errors reuse one view. It is created on the
        // first error and inserted at index 0, above the screen's content.
        if (error == null) { error = makeText("", 16, true); error.setTag("native-feature-error"); error.setPadding(dp(12), dp(10), dp(12), dp(10)); error.setTextColor(0xffffa6af); error.setBackground(NativeUiTheme.surface(host.activity(), 0xa83d5c7c, 16, true)); error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); body.addView(error, 0, new LinearLayout.LayoutParams(-1, -2)); }
        error.setText(text);
        // The text is announced, the banner is a polite live region, and the host also shows it as
        // a message.
        error.announceForAccessibility(text); host.message(text);
    }
}
