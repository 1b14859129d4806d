/*
 * Runs one step of the add-new-item wizard, where the user picks who will wear the item: the
 * customer (no wearer), an existing wearer from the invoice, or a new wearer entered by name,
 * emblem, locker, badge and two grades. initializeControls binds the views and setScreen fills the
 * wearer and grade spinners from the database. startEventHandlers attaches listeners. setScreen
 * and every listener call validateScreen. When it passes, saveResponses copies the getters' values
 * into the host AniwMain's responseData and the next step is loaded. When it fails, the steps
 * after this one are removed. The getters choose their source from the checked radio button, and
 * they rely on the wearer list and its data list staying index-aligned.
 */
package com.zalrafen.forms.wizards.addnewitemwizard;

import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.forms.wizards.WizardStep;
import com.zalrafen.operations.Helper;

import java.util.ArrayList;

/**
 * The checked radio button decides which of the two panels is visible and which source each getter
 * reads.
 */
public class AniwChooseWearer extends WizardStep {
    private LinearLayout llExistingWearer;
    private LinearLayout llNewWearer;
    private RadioGroup rgChooseWearer;
    private RadioButton rbCustomerItem;
    private RadioButton rbExistingWearer;
    private RadioButton rbNewWearer;
    private Spinner cboExistingWearers;
    /**
     * Display strings for the wearer spinner. Entry i describes the same wearer as
     * existingWearersData entry i, so a spinner position indexes both lists.
     */
    private ArrayList<String> existingWearers;
    /**
     * Raw employee id and names behind each spinner entry. getEmpl, getFirstName and getLastName
     * read from here by spinner position.
     */
    private ArrayList<WearerObject> existingWearersData;
    private ArrayAdapter aaExistingWearers;
    private TextView tvFirstName;
    private TextView tvLastName;
    private TextView tvEmblem;
    private TextView tvLocker;
    private TextView tvBadgeId;
    private Spinner cboReqGrade;
    private Spinner cboMinGrade;
    private ArrayList<String> grades;
    private ArrayAdapter aaGrades;
    /**
     * Number of copyadd rows loaded for this invoice. getEmpl uses it to number a new wearer.
     */
    private int newWearersCount;
    /**
     * Id of the radio button seen on the previous check change. It lets the group listener react
     * only to real changes, and 0 means nothing has been recorded yet.
     */
    private int lastRgCheckedId;

    public AniwChooseWearer() {
    }

    @Override
    public void initializeControls(ViewGroup step) {
        // Every later method dereferences these fields, so this binding must run before setScreen
        // and startEventHandlers.
        rgChooseWearer = (RadioGroup) step.findViewById(R.id.rg_choose_wearer);
        rbCustomerItem = (RadioButton) step.findViewById(R.id.rb_customer_item);
        rbExistingWearer = (RadioButton) step.findViewById(R.id.rb_existing_wearer);
        rbNewWearer = (RadioButton) step.findViewById(R.id.rb_new_wearer);
        llExistingWearer = (LinearLayout) step.findViewById(R.id.ll_existing_wearer);
        cboExistingWearers = (Spinner) step.findViewById(R.id.cbo_existing_wearers);
        llNewWearer = (LinearLayout) step.findViewById(R.id.ll_new_wearer);
        tvFirstName = (TextView) step.findViewById(R.id.aet_First_Name);
        tvLastName = (TextView) step.findViewById(R.id.aet_Last_Name);
        tvEmblem = (TextView) step.findViewById(R.id.aet_Emblem);
        tvLocker = (TextView) step.findViewById(R.id.aet_Locker);
        tvBadgeId = (TextView) step.findViewById(R.id.aet_Badge);
        cboReqGrade = (Spinner) step.findViewById(R.id.cbo_Req_Grade);
        cboMinGrade = (Spinner) step.findViewById(R.id.cbo_Min_Grade);
    }

    @Override
    public void setScreen() {
        // When wasRemoved is set, the panel matching the still-checked button keeps its visibility
        // and the other is hidden. Resetting lastRgCheckedId to 0 makes the next check event count
        // as a change. Otherwise both panels start hidden.
        if (wasRemoved) {
            if (rbExistingWearer.isChecked()) {
                llNewWearer.setVisibility(View.GONE);
            } else if (rbNewWearer.isChecked()) {
                llExistingWearer.setVisibility(View.GONE);
            } else {
                llExistingWearer.setVisibility(View.GONE);
                llNewWearer.setVisibility(View.GONE);
            }
            lastRgCheckedId = 0;
        } else {
            llExistingWearer.setVisibility(View.GONE);
            llNewWearer.setVisibility(View.GONE);
        }

        // Rebuilds the wearer lists and newWearersCount on every call, so wearers added since the
        // last visit appear.
        getExistingWearers();
        // With no wearers, the existing-wearer option is hidden and the spinner gets no adapter.
        // Its selected item is then null, so validateScreen rejects that choice.
        if (!existingWearers.isEmpty()) {
            aaExistingWearers = new ArrayAdapter<String>(getActivity(),
                    R.layout.spinner_entry_left_small, existingWearers);
            aaExistingWearers.setDropDownViewResource(R.layout.spinner_entry_left_medium);
            cboExistingWearers.setAdapter(aaExistingWearers);
        } else {
            rbExistingWearer.setVisibility(View.GONE);
            cboExistingWearers.setAdapter(null);
        }

        getGrades();
        // One adapter backs both grade spinners. The required grade is preselected at the position
        // of the customer's trimmed cu_iss_grd value in the loaded list.
        if (!grades.isEmpty()) {
            aaGrades = new ArrayAdapter<String>(getActivity(),
                    R.layout.spinner_entry_left_small, grades);
            aaGrades.setDropDownViewResource(R.layout.spinner_entry_left_medium);
            cboReqGrade.setAdapter(aaGrades);
            cboMinGrade.setAdapter(aaGrades);
            cboReqGrade.setSelection(grades.indexOf(((AniwMain) getActivity()).getCustomerInfo().getString("cu_iss_grd").trim()));
        }

        // Validating at the end lets a step that already holds a valid choice advance the wizard
        // as soon as it is shown.
        boolean valid = validateScreen();
        if (valid) {
            saveResponses();
            ((AniwMain) getActivity()).loadNextStep(getCurrentStep());
        }
    }

    @Override
    public void startEventHandlers() {
        // Shows only the panel that belongs to the chosen option. The customer option hides both
        // panels.
        rgChooseWearer.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == rbCustomerItem.getId()) { // Customer item has been selected
                    llExistingWearer.setVisibility(View.GONE);
                    llNewWearer.setVisibility(View.GONE);
                } else if (checkedId == rbExistingWearer.getId()) { // Existing wearer has been selected
                    llExistingWearer.setVisibility(View.VISIBLE);
                    llNewWearer.setVisibility(View.GONE);
                } else if (checkedId == rbNewWearer.getId()) { // New wearer has been selected
                    llExistingWearer.setVisibility(View.GONE);
                    llNewWearer.setVisibility(View.VISIBLE);
                }

                // If selection changes
                if (lastRgCheckedId != checkedId) {
                    // On a real change, a valid screen is saved and the next step loaded. An
                    // invalid one clears the saved answers and drops the later steps, so they
                    // never see data from the previous choice.
                    boolean valid = validateScreen();
                    if (valid) {
                        saveResponses();
                        ((AniwMain) getActivity()).loadNextStep(getCurrentStep());
                    } else {
                        clearResponses();
                        ((AniwMain) getActivity()).removeStepsAfter(getCurrentStep());
                    }
                }
                // Recorded even when nothing changed, so a repeated event for the same button does
                // nothing.
                lastRgCheckedId = checkedId;
            }
        });

        tvFirstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-validates only when the text no longer matches the saved answer. For example,
                // saved "Ann" and typed "Anna" differ, so the step is checked again. Unlike the
                // radio listener, an invalid result removes the later steps but leaves the saved
                // answers in place.
                if (!((AniwMain) getActivity()).responseData.firstName.equals(getFirstName())) {
                    boolean valid = validateScreen();
                    if (valid) {
                        saveResponses();
                        ((AniwMain) getActivity()).loadNextStep(getCurrentStep());
                    } else {
                        ((AniwMain) getActivity()).removeStepsAfter(getCurrentStep());
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        tvLastName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same pattern as the first-name watcher, compared against the saved last name.
                if (!((AniwMain) getActivity()).responseData.lastName.equals(getLastName())) {
                    boolean valid = validateScreen();
                    if (valid) {
                        saveResponses();
                        ((AniwMain) getActivity()).loadNextStep(getCurrentStep());
                    } else {
                        ((AniwMain) getActivity()).removeStepsAfter(getCurrentStep());
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        tvLocker.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Compares the trimmed locker text with the saved locker. Each re-validation runs
                // validateLocker, which can query the database and show its alert.
                if (!((AniwMain) getActivity()).responseData.locker.equals(getLocker())) {
                    boolean valid = validateScreen();
                    if (valid) {
                        saveResponses();
                        ((AniwMain) getActivity()).loadNextStep(getCurrentStep());
                    } else {
                        ((AniwMain) getActivity()).removeStepsAfter(getCurrentStep());
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        cboReqGrade.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
                // A different required grade triggers the same validate, then save or remove,
                // sequence as the text fields.
                if (!((AniwMain) getActivity()).responseData.requestGrade.equals(getRequestGrade())) {
                    boolean valid = validateScreen();
                    if (valid) {
                        saveResponses();
                        ((AniwMain) getActivity()).loadNextStep(getCurrentStep());
                    } else {
                        ((AniwMain) getActivity()).removeStepsAfter(getCurrentStep());
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> spinner) {
                // With nothing selected there is no value to compare, so the step is always
                // re-validated.
                boolean valid = validateScreen();
                if (valid) {
                    saveResponses();
                    ((AniwMain) getActivity()).loadNextStep(getCurrentStep());
                } else {
                    ((AniwMain) getActivity()).removeStepsAfter(getCurrentStep());
                }
            }
        });

        cboMinGrade.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
                // Same handling for the minimum grade, compared with the saved minimumGrade.
                if (!((AniwMain) getActivity()).responseData.minimumGrade.equals(getMinimumGrade())) {
                    boolean valid = validateScreen();
                    if (valid) {
                        saveResponses();
                        ((AniwMain) getActivity()).loadNextStep(getCurrentStep());
                    } else {
                        ((AniwMain) getActivity()).removeStepsAfter(getCurrentStep());
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> spinner) {
                // Always re-validates, as for the required grade.
                boolean valid = validateScreen();
                if (valid) {
                    saveResponses();
                    ((AniwMain) getActivity()).loadNextStep(getCurrentStep());
                } else {
                    ((AniwMain) getActivity()).removeStepsAfter(getCurrentStep());
                }
            }
        });
    }

    @Override
    public boolean validateScreen() {
        // Customer item is always valid. Existing wearer needs a selected spinner entry. New
        // wearer needs a first and last name, a passing locker check and a selected value in both
        // grade spinners. With no button checked the step is invalid.
        if (rgChooseWearer.getCheckedRadioButtonId() == rbCustomerItem.getId()) {
            return true;
        } else if (rgChooseWearer.getCheckedRadioButtonId() == rbExistingWearer.getId()) {
            if (cboExistingWearers.getSelectedItem() == null) {
                return false;
            } else {
                return true;
            }
        } else {
            if (rgChooseWearer.getCheckedRadioButtonId() == rbNewWearer.getId()) {
                // The && chain short-circuits, so validateLocker runs its queries and may alert
                // only after both names are filled in.
                if (tvFirstName.getText().length() > 0 &&
                        tvLastName.getText().length() > 0 &&
                        validateLocker() &&
                        cboReqGrade.getSelectedItem() != null &&
                        cboMinGrade.getSelectedItem() != null) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Writes all eight answers on every call. Fields that do not apply to the checked option are
     * written as empty strings, and empl as the padded zero value. Emblem and badge have no
     * watchers, so their edits are saved only when another control triggers a save.
     */
    @Override
    public void saveResponses() {
        ((AniwMain) getActivity()).responseData.empl = getEmpl();
        ((AniwMain) getActivity()).responseData.firstName = getFirstName();
        ((AniwMain) getActivity()).responseData.lastName = getLastName();
        ((AniwMain) getActivity()).responseData.emblem = getEmblem();
        ((AniwMain) getActivity()).responseData.locker = getLocker();
        ((AniwMain) getActivity()).responseData.badge = getBadge();
        ((AniwMain) getActivity()).responseData.requestGrade = getRequestGrade();
        ((AniwMain) getActivity()).responseData.minimumGrade = getMinimumGrade();
    }

    @Override
    public void clearResponses() {
        // Reads the host through mainFormActivity and is skipped when it is null. empl is reset to
        // the same padded zero that getEmpl gives for a customer item.
        if (mainFormActivity != null) {
            ((AniwMain) mainFormActivity).responseData.empl = Helper.padLeft("0", 6);
            ((AniwMain) mainFormActivity).responseData.firstName = "";
            ((AniwMain) mainFormActivity).responseData.lastName = "";
            ((AniwMain) mainFormActivity).responseData.emblem = "";
            ((AniwMain) mainFormActivity).responseData.locker = "";
            ((AniwMain) mainFormActivity).responseData.badge = "";
            ((AniwMain) mainFormActivity).responseData.requestGrade = "";
            ((AniwMain) mainFormActivity).responseData.minimumGrade = "";
        }
    }

    /**
     * Lockers are checked only when the customer has cu_RequireLocker set. Without uniqueness, any
     * non-empty text passes. With cu_RequireLockerUnique, the trimmed locker is counted among
     * rainvhdt rows for this invoice and date and among copyadd rows for this invoice.
     */
    private boolean validateLocker() {
        if (((AniwMain) getActivity()).getCustomerInfo().getBoolean("cu_RequireLocker")){
            if (((AniwMain) getActivity()).getCustomerInfo().getBoolean("cu_RequireLockerUnique")) {
                // Single quotes in the invoice, date and locker are doubled before being placed in
                // the SQL literals.
                String sql = "SELECT COUNT(*) FROM rainvhdt" +
                        " WHERE TRIM(hd_invoice) = '" + escapeQuotes(((AniwMain) getActivity()).Invoice.trim()) + "'" +
                        " AND hd_date='" + escapeQuotes(((AniwMain) getActivity()).Date) + "'" +
                        " AND TRIM(hd_locker)='" + tvLocker.getText().toString().trim().replace("'", "''") + "'";
                Cursor cruser = ((AniwMain) getActivity()).getAdb().rawQuery(sql);

                sql = "SELECT COUNT(*) FROM copyadd" +
                        " WHERE TRIM(ca_invoice) = '" + escapeQuotes(((AniwMain) getActivity()).Invoice.trim()) + "'" +
                        " AND TRIM(ca_locker)='" + tvLocker.getText().toString().trim().replace("'", "''") + "'";
                Cursor cruser2 = ((AniwMain) getActivity()).getAdb().rawQuery(sql);

                // COUNT(*) yields one row, so each cursor moves to it before column 0 is read.
                // Both cursors are closed before the result is used.
                cruser.moveToFirst();
                cruser2.moveToFirst();
                boolean inUse = cruser.getInt(0) > 0 || cruser2.getInt(0) > 0;
                cruser.close();
                cruser2.close();
                // For example, if locker "12" already appears once in copyadd, inUse is true: the
                // user is alerted, the locker field takes focus, and the step fails.
                if (inUse) {
                    Helper.showAlert(getActivity(), "Garment Route", "Locker '" + tvLocker.getText().toString().trim() + "' already in use, please select a unique locker.");
                    tvLocker.requestFocus();
                    return false;
                } else {
                    return tvLocker.getText().length() > 0;
                }
            } else {
                return tvLocker.getText().length() > 0;
            }
        } else {
            return true; // Continue as if Locker was completed
        }
    }

    /**
     * String.valueOf turns null into the text "null" rather than failing. Doubling quotes turns
     * O'Neil into O''Neil, which is how a quote is written inside an SQL string literal.
     */
    private static String escapeQuotes(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * A customer item gets the padded zero id. An existing wearer's id is read from
     * existingWearersData at the spinner's position. A new wearer is numbered one past the copyadd
     * rows counted in getExistingWearers: with 2 such rows, the id is "New3" padded to 6
     * characters.
     */
    private String getEmpl() {
        if (rbCustomerItem.isChecked()) {
            return Helper.padLeft("0", 6);
        } else if (rbExistingWearer.isChecked()) {
            return existingWearersData.get(cboExistingWearers.getSelectedItemPosition()).empl;
        } else {
            return Helper.padLeft("New" + (newWearersCount + 1), 6);
        }
    }

    /**
     * For an existing wearer, the stored name is returned untrimmed. Only the spinner text trims
     * it.
     */
    private String getFirstName() {
        if (rbCustomerItem.isChecked()) {
            return "";
        } else if (rbExistingWearer.isChecked()) {
            return existingWearersData.get(cboExistingWearers.getSelectedItemPosition()).firstName;
        } else {
            return tvFirstName.getText().toString().trim();
        }
    }

    private String getLastName() {
        if (rbCustomerItem.isChecked()) {
            return "";
        } else if (rbExistingWearer.isChecked()) {
            return existingWearersData.get(cboExistingWearers.getSelectedItemPosition()).lastName;
        } else {
            return tvLastName.getText().toString().trim();
        }
    }

    /**
     * Emblem, and likewise locker, badge and both grades below, come only from the new-wearer
     * panel. The other two options yield empty strings.
     */
    private String getEmblem() {
        if (rbCustomerItem.isChecked()) {
            return "";
        } else if (rbExistingWearer.isChecked()) {
            return "";
        } else {
            return tvEmblem.getText().toString().trim();
        }
    }

    private String getLocker() {
        if (rbCustomerItem.isChecked()) {
            return "";
        } else if (rbExistingWearer.isChecked()) {
            return "";
        } else {
            return tvLocker.getText().toString().trim();
        }
    }

    private String getBadge() {
        if (rbCustomerItem.isChecked()) {
            return "";
        } else if (rbExistingWearer.isChecked()) {
            return "";
        } else {
            return tvBadgeId.getText().toString().trim();
        }
    }

    /**
     * Calls toString on the selected item, so in the new-wearer case it expects a selected grade.
     */
    private String getRequestGrade() {
        if (rbCustomerItem.isChecked()) {
            return "";
        } else if (rbExistingWearer.isChecked()) {
            return "";
        } else {
            return cboReqGrade.getSelectedItem().toString();
        }
    }

    private String getMinimumGrade() {
        if (rbCustomerItem.isChecked()) {
            return "";
        } else if (rbExistingWearer.isChecked()) {
            return "";
        } else {
            return cboMinGrade.getSelectedItem().toString();
        }
    }

    // Gets invoice wearers from rainvhdt that don't have the selected sku yet, plus the wearers from copyadd
    private void getExistingWearers(){
        // Both lists are recreated, so stale entries from an earlier call never mix with new ones.
        existingWearers = new ArrayList<String>();
        existingWearersData = new ArrayList<WearerObject>();
        Cursor cruser = null;
        Cursor cruser2 = null;
        try{
            // Selects employees from rainvhdt
            String sql = "SELECT DISTINCT hd_empl, hd_firstn, hd_lastn FROM rainvhdt" +
                    " WHERE TRIM(hd_invoice) = '" + escapeQuotes(((AniwMain) getActivity()).Invoice.trim()) + "'" +
                    " AND hd_date = '" + escapeQuotes(((AniwMain) getActivity()).Date) + "'" +
                    " AND hd_empl NOT IN ( SELECT hd_empl FROM rainvhdt WHERE TRIM(hd_invoice)='" +
                    escapeQuotes(((AniwMain) getActivity()).Invoice.trim()) + "' AND TRIM(hd_sku) = '" + escapeQuotes(((AniwMain) getActivity()).responseData.sku.trim()) + "' )" +
                    " AND TRIM(hd_empl) NOT IN ( SELECT TRIM(ca_empl) FROM copyadd WHERE TRIM(ca_invoice)='" +
                    escapeQuotes(((AniwMain) getActivity()).Invoice.trim()) + "' AND TRIM(ca_sku)='" + escapeQuotes(((AniwMain) getActivity()).responseData.sku.trim()) + "' )" +
                    " AND TRIM(hd_empl) <> '0'"+
                    " AND TRIM(hd_empl) <> ''"+
                    " ORDER BY hd_empl";

            // Keeps wearers on this invoice and date, skipping any who already have the selected
            // sku in rainvhdt (any date) or in copyadd, and skipping ids '0' and blank. Results
            // are ordered by id.
            cruser = ((AniwMain) getActivity()).getAdb().rawQuery(sql);
            cruser.moveToFirst();

            String empl, fname, lname;
            // Walks the rows by count after moveToFirst. The label is the id padded right to 7,
            // then the trimmed first and last names.
            for (int crows = 0; crows < cruser.getCount(); crows++) {
                empl = cruser.getString(cruser.getColumnIndex("hd_empl"));
                fname = cruser.getString(cruser.getColumnIndex("hd_firstn"));
                lname = cruser.getString(cruser.getColumnIndex("hd_lastn"));
                String display = Helper.padRight(empl, 7) + fname.trim() + " " + lname.trim();
                existingWearers.add(display);
                existingWearersData.add(new WearerObject(empl, fname, lname));
                cruser.moveToNext();
            }

            // Selects existing employees from copyadd
            sql = "SELECT DISTINCT ca_empl, ca_firstn, ca_lastn FROM copyadd" +
                    " WHERE TRIM(ca_invoice) = '" + escapeQuotes(((AniwMain) getActivity()).Invoice.trim()) + "'" +
                    " AND TRIM(ca_empl) <> '0'"+
                    " ORDER BY ca_empl";
            // Adds every copyadd wearer on this invoice except id '0', with no sku filter. These
            // rows follow the rainvhdt rows in both lists, keeping them aligned.
            cruser2 = ((AniwMain) getActivity()).getAdb().rawQuery(sql);
            cruser2.moveToFirst();
            // This copyadd row count is kept in newWearersCount, which getEmpl uses to number the
            // next new wearer.
            newWearersCount = cruser2.getCount();

            for (int crows = 0; crows < newWearersCount; crows++) {
                empl = cruser2.getString(cruser2.getColumnIndex("ca_empl"));
                fname = cruser2.getString(cruser2.getColumnIndex("ca_firstn"));
                lname = cruser2.getString(cruser2.getColumnIndex("ca_lastn"));
                String display = Helper.padRight(empl, 7) + fname.trim() + " " + lname.trim();
                existingWearers.add(display);
                existingWearersData.add(new WearerObject(empl, fname, lname));
                cruser2.moveToNext();
            }
        }catch (Exception ex){
            // The exception is rethrown unchanged. The finally block still closes whichever
            // cursors were opened.
            throw ex;
        }finally {
            if(cruser != null) cruser.close();
            if(cruser2 != null) cruser2.close();
        }
    }

    /**
     * Holds one wearer's id and names exactly as read from the database, for the getters to
     * return.
     */
    private class WearerObject {
        public String empl;
        public String firstName;
        public String lastName;

        public WearerObject (String e, String fn, String ln) {
            empl = e;
            firstName = fn;
            lastName = ln;
        }
    }

    // Gets grades from stgrade
    private void getGrades() {
        // Loads every st_grade value in query order. The same list feeds both grade spinners
        // through a single adapter.
        grades = new ArrayList<String>();
        Cursor cruser = null;
        try{
            String sql = "SELECT st_grade FROM stgrade";
            cruser = ((AniwMain) getActivity()).getAdb().rawQuery(sql);
            cruser.moveToFirst();

            String grade;
            for (int crows = 0; crows < cruser.getCount(); crows++) {
                grade = cruser.getString(cruser.getColumnIndex("st_grade"));
                grades.add(grade);
                cruser.moveToNext();
            }
        }catch (Exception ex){
            throw ex;
        }finally {
            if(cruser != null) cruser.close();
        }
    }

    @Override
    public int getLayoutResourceId() {
        // Layout for this step. initializeControls looks up every view it binds in this layout.
        return R.layout.aniw_choose_wearer;
    }
}
