/*
 * Runs one step of the add-new-item wizard, where the user picks a delivery frequency, the
 * delivery weekdays and a first delivery date, and the step copies those choices into the AniwMain
 * activity's responseData. setScreen uses initializeControls' widget references to enable the
 * weekday boxes from the customer's cu_deldays string and to preselect a frequency from hh_freq.
 * If the preselection already validates, setScreen saves it and asks the activity to load the next
 * step. Listeners on the spinner, the seven weekday boxes and the calendar keep the date on an
 * enabled weekday, on a checked weekday for the multi-day frequency, and not before cToday;
 * rejected picks revert to cPrevFirstDel. A frequency or weekday change that passes its checks
 * either saves and loads the following step, or removes the steps after this one.
 */
package com.zalrafen.forms.wizards.addnewitemwizard;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TableLayout;

import com.zalrafen.R;
import com.zalrafen.forms.wizards.WizardStep;
import com.zalrafen.operations.Helper;
import com.zalrafen.widgets.CalendarView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Step state lives in the widgets and the fields below; only saveResponses copies it into
 * responseData.
 */
public class AniwChooseFreqDelDaysFirstDel extends WizardStep {
    /**
     *  Delivery frequency descriptions.
     */
    private final static String MORE_THAN_ONCE_A_WEEK = "More Than Once a Week";
    /**
     * These texts are both the spinner labels and the keys matched in getDelFrequency,
     * getDefaultDelFreq, validateScreen and the listeners, so a changed text changes every one of
     * those matches.
     */
    private final static String ONCE_A_WEEK = "Once a Week";
    private final static String EVERY_OTHER_WEEK = "Every Other Week";
    private final static String EVERY_3_WEEKS = "Every 3 Weeks";
    private final static String EVERY_4_WEEKS = "Every 4 Weeks";
    private final static String EVERY_6_WEEKS = "Every 6 Weeks";
    private final static String EVERY_8_WEEKS = "Every 8 Weeks";
    private final static String EVERY_12_WEEKS = "Every 12 Weeks";
    private final static String EVERY_16_WEEKS = "Every 16 Weeks";

    /**
     * Delivery frequency options.
     */
    private ArrayList<String> delFrequencies = new ArrayList<String>() {{
        // The order of these adds is the spinner order, so position 0 is More Than Once a Week
        // unless setScreen removes it.
        add(MORE_THAN_ONCE_A_WEEK);
        add(ONCE_A_WEEK);
        add(EVERY_OTHER_WEEK);
        add(EVERY_3_WEEKS);
        add(EVERY_4_WEEKS);
        add(EVERY_6_WEEKS);
        add(EVERY_8_WEEKS);
        add(EVERY_12_WEEKS);
        add(EVERY_16_WEEKS);
    }};
    /**
     * Set only while setDefaultDeliveryDay unchecks and rechecks the boxes, so the weekday
     * listeners skip those programmatic changes instead of alerting, saving or removing steps for
     * each one.
     */
    private boolean resettingDeliveryDays = false;
    private CalendarView cvFirstDel;
    /**
     * Start of today after setScreen, or the form's date when today's weekday is not an enabled
     * delivery day; the calendar listener rejects dates before it and setDefaultDeliveryDay uses
     * its weekday for the multi-day frequency.
     */
    private Calendar cToday;
    /**
     * Last accepted first delivery date; rejected calendar picks are set back to it, and setScreen
     * restores it when the step is shown again.
     */
    private Calendar cPrevFirstDel;

    /**
     *  UI elements.
     */
    private Spinner cboDelFrequencies;
    private TableLayout tlDelDays;
    private CheckBox cbSunday;
    private CheckBox cbMonday;
    private CheckBox cbTuesday;
    private CheckBox cbWednesday;
    private CheckBox cbThursday;
    private CheckBox cbFriday;
    private CheckBox cbSaturday;

    /**
     * Rebuilt over delFrequencies on each setScreen call.
     */
    private ArrayAdapter aaDelFrequencies;
    /**
     * Layout inflated for this step; initializeControls looks up its ids.
     */
    @Override
    public int getLayoutResourceId() {
        return R.layout.aniw_choose_freq_del_days_first_del;
    }

    /**
     * Must run before setScreen and startEventHandlers, which use these fields without null
     * checks.
     */
    @Override
    public void initializeControls(ViewGroup container) {

        // Get references to the UI elements.
        cboDelFrequencies = container.findViewById(R.id.cbo_del_frequencies);
        tlDelDays = container.findViewById(R.id.tl_del_days);
        cbSunday = container.findViewById(R.id.cb_sun_del_day);
        cbMonday = container.findViewById(R.id.cb_mon_del_day);
        cbTuesday = container.findViewById(R.id.cb_tue_del_day);
        cbWednesday = container.findViewById(R.id.cb_wed_del_day);
        cbThursday = container.findViewById(R.id.cb_thu_del_day);
        cbFriday = container.findViewById(R.id.cb_fri_del_day);
        cbSaturday = container.findViewById(R.id.cb_sat_del_day);
        cvFirstDel = container.findViewById(R.id.cv_first_del);
    }

    @Override
    public void setScreen() {
        // If the customer's current frequency is once a week, remove "More Than Once a Week".
        if (((AniwMain)getActivity()).getCustomerInfo().getString("hh_freq").trim().equals("7")) {
            delFrequencies.remove(MORE_THAN_ONCE_A_WEEK);
        }

        // Clears the time of day so cToday stands for the start of today when the calendar
        // listener compares dates against it.
        cToday = Calendar.getInstance();
        cToday.set(Calendar.HOUR_OF_DAY, 0);
        cToday.set(Calendar.MINUTE, 0);
        cToday.set(Calendar.SECOND, 0);
        cToday.set(Calendar.MILLISECOND, 0);

        // Must come before isFirstDelDayOfWeekEnabled below, which reads the enabled state these
        // calls set.
        setDelDaysEnabled();

        // If today is not an enabled delivery day, use the form's date as the initial date.
        if (!isFirstDelDayOfWeekEnabled()) {
            // cToday then takes the calendar's selected day, so both the earliest allowed date and
            // the multi-day default weekday move to the form's date.
            cvFirstDel.setSelectedDate(((AniwMain)getActivity()).Date);
            cToday = cvFirstDel.getSelectedDay();
        }

        // Set the previous first delivery date. This is to allow the date to revert to the last
        // valid date selected.
        if (!stepCreated) {
            // Plain assignment, so cPrevFirstDel and cToday refer to the same Calendar object at
            // this point.
            cPrevFirstDel = cToday;
        } else {
            cvFirstDel.setSelectedDate(cPrevFirstDel);
        }

        // Load and set the dropdown box.
        aaDelFrequencies = new ArrayAdapter<>(getActivity(), R.layout.spinner_entry_left_small, delFrequencies);
        aaDelFrequencies.setDropDownViewResource(R.layout.spinner_entry_left_medium);
        cboDelFrequencies.setAdapter(aaDelFrequencies);
        // Set the delivery frequency.
        String delFreq = getDefaultDelFreq();
        // An unrecognized hh_freq gives "", and indexOf returns -1 for it; the spinner then keeps
        // the first option that the adapter selected.
        int delFreqPos = delFrequencies.indexOf(delFreq);
        if (delFreqPos >= 0) {
            cboDelFrequencies.setSelection(delFreqPos);
        }

        // deliveryFrequency holds the code from the last save, or "" after clearResponses; the
        // boxes are reset only when the preselected frequency's code differs. Example: hh_freq "7"
        // gives Once a Week, code "7"; if responseData already holds "7" from an earlier visit,
        // the checked days are kept.
        if (!getDelFrequency().equals(((AniwMain)getActivity()).responseData.deliveryFrequency)) {
            setDefaultDeliveryDay();
        }

        // Hide the day of week control, unless it is needed.
        if (delFreq != MORE_THAN_ONCE_A_WEEK) {
            // Only the hh_freq default decides visibility here; the spinner listener also sets it
            // on each selection.
            tlDelDays.setVisibility(View.GONE);
        }

        // Preselected values that already validate are saved and the next step is loaded with no
        // user input; for the multi-day frequency that needs at least two checked boxes.
        if (validateScreen()) {
            saveResponses();
            ((AniwMain)this.getActivity()).loadNextStep(getCurrentStep());
        }
    }

    /**
     * Registers the listeners that keep frequency, weekdays and first delivery date consistent
     * with one another.
     */
    @Override
    public void startEventHandlers() {
        cboDelFrequencies.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The selected item is one of the delFrequencies strings held by the adapter.
                String delFreq = cboDelFrequencies.getSelectedItem().toString();

                // Show the day of week control, if necessary.
                if (delFreq.equals(MORE_THAN_ONCE_A_WEEK)) {
                    tlDelDays.setVisibility(View.VISIBLE);
                } else {
                    tlDelDays.setVisibility(View.GONE);
                }

                // If a new frequency is selected, save and reload the subsequent screens.
                if (!getDelFrequency().equals(((AniwMain)getActivity()).responseData.deliveryFrequency)) {
                    if (cboDelFrequencies.getSelectedItem().toString().equals(MORE_THAN_ONCE_A_WEEK)) {
                        // Puts the calendar on cToday, whose weekday setDefaultDeliveryDay checks
                        // for the multi-day frequency, so the first delivery date starts on that
                        // weekday.
                        cvFirstDel.setSelectedDate(cToday);
                    }
                    setDefaultDeliveryDay();

                    // After setDefaultDeliveryDay at most one box is checked, so the multi-day
                    // frequency fails here and the later steps are removed until a second day is
                    // checked. Every other frequency passes and is saved.
                    if (validateScreen()) {
                        saveResponses();
                        ((AniwMain)getActivity()).loadNextStep(getCurrentStep());
                    } else {
                        ((AniwMain)getActivity()).removeStepsAfter(getCurrentStep());
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // With no selection validateScreen returns false, and the day table is hidden to
                // match.
                tlDelDays.setVisibility(View.GONE);
            }
        });

        // When a weekday is unchecked, remove any of it's subsequent steps.
        cbSunday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Changes made by setDefaultDeliveryDay are skipped while resettingDeliveryDays is
                // set.
                if (!resettingDeliveryDays) {
                    // The weekday of the first delivery date may not be unchecked, so it is
                    // checked again. That setChecked(true) fires this listener once more with
                    // isChecked true, before this call returns.
                    if (!isChecked && cvFirstDel.getSelectedDay().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                        Helper.showAlert(getActivity(), "Zalrafen Mobile", "The First Delivery date must be on a day of the week that is checked.");
                        cbSunday.setChecked(true);
                        return;
                    }
                    // Checking a day already saved as a delivery day needs no new save. The
                    // recheck above ends here when that day was saved as checked; otherwise it
                    // goes on to validate and save.
                    if (((AniwMain)getActivity()).responseData.sundayDelivery && isChecked) {
                        return;
                    }

                    // Example with More Than Once a Week: checking a second box, say Thursday
                    // beside Monday, passes and saves; unchecking one of the two leaves one,
                    // fails, and the later steps are removed.
                    if (validateScreen()) {
                        saveResponses();
                        ((AniwMain)getActivity()).loadNextStep(getCurrentStep());
                    } else {
                        ((AniwMain)getActivity()).removeStepsAfter(getCurrentStep());
                    }
                }
            }
        });

        // When a weekday is unchecked, remove any of it's subsequent steps.
        cbMonday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!resettingDeliveryDays) {
                    // Same checks as the Sunday listener, with Calendar.MONDAY and mondayDelivery.
                    if (!isChecked && cvFirstDel.getSelectedDay().get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                        Helper.showAlert(getActivity(), "Zalrafen Mobile", "The First Delivery date must be on a day of the week that is checked.");
                        cbMonday.setChecked(true);
                        return;
                    }
                    if (((AniwMain)getActivity()).responseData.mondayDelivery && isChecked) {
                        return;
                    }

                    if (validateScreen()) {
                        saveResponses();
                        ((AniwMain)getActivity()).loadNextStep(getCurrentStep());
                    } else {
                        ((AniwMain)getActivity()).removeStepsAfter(getCurrentStep());
                    }
                }
            }
        });

        // When a weekday is unchecked, remove any of it's subsequent steps.
        cbTuesday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!resettingDeliveryDays) {
                    // Same checks as the Sunday listener, with Calendar.TUESDAY and
                    // tuesdayDelivery.
                    if (!isChecked && cvFirstDel.getSelectedDay().get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
                        Helper.showAlert(getActivity(), "Zalrafen Mobile", "The First Delivery date must be on a day of the week that is checked.");
                        cbTuesday.setChecked(true);
                        return;
                    }
                    if (((AniwMain)getActivity()).responseData.tuesdayDelivery && isChecked) {
                        return;
                    }

                    if (validateScreen()) {
                        saveResponses();
                        ((AniwMain)getActivity()).loadNextStep(getCurrentStep());
                    } else {
                        ((AniwMain)getActivity()).removeStepsAfter(getCurrentStep());
                    }
                }
            }
        });

        // When a weekday is unchecked, remove any of it's subsequent steps.
        cbWednesday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!resettingDeliveryDays) {
                    // Same checks as the Sunday listener, with Calendar.WEDNESDAY and
                    // wednesdayDelivery.
                    if (!isChecked && cvFirstDel.getSelectedDay().get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
                        Helper.showAlert(getActivity(), "Zalrafen Mobile", "The First Delivery date must be on a day of the week that is checked.");
                        cbWednesday.setChecked(true);
                        return;
                    }
                    if (((AniwMain)getActivity()).responseData.wednesdayDelivery && isChecked) {
                        return;
                    }

                    if (validateScreen()) {
                        saveResponses();
                        ((AniwMain)getActivity()).loadNextStep(getCurrentStep());
                    } else {
                        ((AniwMain)getActivity()).removeStepsAfter(getCurrentStep());
                    }
                }
            }
        });

        // When a weekday is unchecked, remove any of it's subsequent steps.
        cbThursday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!resettingDeliveryDays) {
                    // Same checks as the Sunday listener, with Calendar.THURSDAY and
                    // thursdayDelivery.
                    if (!isChecked && cvFirstDel.getSelectedDay().get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
                        Helper.showAlert(getActivity(), "Zalrafen Mobile", "The First Delivery date must be on a day of the week that is checked.");
                        cbThursday.setChecked(true);
                        return;
                    }
                    if (((AniwMain)getActivity()).responseData.thursdayDelivery && isChecked) {
                        return;
                    }

                    if (validateScreen()) {
                        saveResponses();
                        ((AniwMain)getActivity()).loadNextStep(getCurrentStep());
                    } else {
                        ((AniwMain)getActivity()).removeStepsAfter(getCurrentStep());
                    }
                }
            }
        });

        // When a weekday is unchecked, remove any of it's subsequent steps.
        cbFriday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!resettingDeliveryDays) {
                    // Same checks as the Sunday listener, with Calendar.FRIDAY and fridayDelivery.
                    if (!isChecked && cvFirstDel.getSelectedDay().get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                        Helper.showAlert(getActivity(), "Zalrafen Mobile", "The First Delivery date must be on a day of the week that is checked.");
                        cbFriday.setChecked(true);
                        return;
                    }
                    if (((AniwMain)getActivity()).responseData.fridayDelivery && isChecked) {
                        return;
                    }

                    if (validateScreen()) {
                        saveResponses();
                        ((AniwMain)getActivity()).loadNextStep(getCurrentStep());
                    } else {
                        ((AniwMain)getActivity()).removeStepsAfter(getCurrentStep());
                    }
                }
            }
        });

        // When a weekday is unchecked, remove any of it's subsequent steps.
        cbSaturday.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!resettingDeliveryDays) {
                    // Same checks as the Sunday listener, with Calendar.SATURDAY and
                    // saturdayDelivery.
                    if (!isChecked && cvFirstDel.getSelectedDay().get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                        Helper.showAlert(getActivity(), "Zalrafen Mobile", "The First Delivery date must be on a day of the week that is checked.");
                        cbSaturday.setChecked(true);
                        return;
                    }
                    if (((AniwMain)getActivity()).responseData.saturdayDelivery && isChecked) {
                        return;
                    }

                    if (validateScreen()) {
                        saveResponses();
                        ((AniwMain)getActivity()).loadNextStep(getCurrentStep());
                    } else {
                        ((AniwMain)getActivity()).removeStepsAfter(getCurrentStep());
                    }
                }
            }
        });

        cvFirstDel.setOnSelectedDayChangedListener(new CalendarView.OnSelectedDayChangedListener() {
            @Override
            public void onSelectedDayChanged(CalendarView view) {
                // Checks run in order: enabled weekday, then a checked weekday for the multi-day
                // frequency, then not before cToday. A failure sets the calendar back to
                // cPrevFirstDel, and only a date passing all three becomes the new cPrevFirstDel.
                if (!isFirstDelDayOfWeekEnabled()) {
                    Helper.showAlert(getActivity(), "Zalrafen Mobile", "The First Delivery date must be on a day of the week that is enabled.");
                    cvFirstDel.setSelectedDate(cPrevFirstDel);
                    return;
                } else if (cboDelFrequencies.getSelectedItem().toString().equals(MORE_THAN_ONCE_A_WEEK)) {
                    if (!isFirstDelDayOfWeekChecked()) {
                        Helper.showAlert(getActivity(), "Zalrafen Mobile", "The First Delivery date must be on a day of the week that is checked.");
                        cvFirstDel.setSelectedDate(cPrevFirstDel);
                        return;
                    }
                } else {
                    // For single-day frequencies the checked box follows the new date's weekday,
                    // since setDefaultDeliveryDay reads the calendar rather than cToday in this
                    // case.
                    setDefaultDeliveryDay();
                }

                // Calendar.compareTo gives -1 when the selected instant is earlier than cToday.
                if (view.getSelectedDay().compareTo(cToday) == -1) {
                    Helper.showAlert(getActivity(), "Zalrafen Mobile", "The First Delivery date cannot be before today.");
                    cvFirstDel.setSelectedDate(cPrevFirstDel);
                } else {
                    // Recorded only after every check has passed, so later rejections revert to
                    // this date.
                    cPrevFirstDel = cvFirstDel.getSelectedDay();
                }
            }
        });
    }

    /**
     * Determine if the screen is valid.
     */
    @Override
    public boolean validateScreen() {
        // Ensure a delivery frequency and day of week is selected.
        if (cboDelFrequencies.getSelectedItem() == null) {
            return false;
        } else if (!cboDelFrequencies.getSelectedItem().toString().equals(MORE_THAN_ONCE_A_WEEK)) {
            // Every frequency other than the multi-day one is valid with no checked box; delivery
            // days matter only for the multi-day frequency.
            return true;
        } else if (cboDelFrequencies.getSelectedItem().toString().equals(MORE_THAN_ONCE_A_WEEK) && multipleDelDaysSelected()){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Save responses for form to use later.
     */
    @Override
    public void saveResponses() {
        ((AniwMain)getActivity()).responseData.deliveryFrequency = getDelFrequency();
        ((AniwMain)getActivity()).responseData.sundayDelivery = getCbSunday();
        ((AniwMain)getActivity()).responseData.mondayDelivery = getCbMonday();
        ((AniwMain)getActivity()).responseData.tuesdayDelivery = getCbTuesday();
        ((AniwMain)getActivity()).responseData.wednesdayDelivery = getCbWednesday();
        ((AniwMain)getActivity()).responseData.thursdayDelivery = getCbThursday();
        ((AniwMain)getActivity()).responseData.fridayDelivery = getCbFriday();
        ((AniwMain)getActivity()).responseData.saturdayDelivery = getCbSaturday();
        ((AniwMain)getActivity()).responseData.firstDeliveryDate = getFirstDel();
    }

    /**
     * Clear variables for form when leaving wizard.
     */
    @Override
    public void clearResponses() {
        // Reads the activity through mainFormActivity; when that is null, responseData is left as
        // it is.
        if (mainFormActivity == null) {
            return;
        }

        ((AniwMain)mainFormActivity).responseData.deliveryFrequency = "";
        ((AniwMain)mainFormActivity).responseData.sundayDelivery = false;
        ((AniwMain)mainFormActivity).responseData.mondayDelivery = false;
        ((AniwMain)mainFormActivity).responseData.tuesdayDelivery = false;
        ((AniwMain)mainFormActivity).responseData.wednesdayDelivery = false;
        ((AniwMain)mainFormActivity).responseData.thursdayDelivery = false;
        ((AniwMain)mainFormActivity).responseData.fridayDelivery = false;
        ((AniwMain)mainFormActivity).responseData.saturdayDelivery = false;
        ((AniwMain)mainFormActivity).responseData.firstDeliveryDate = "";
    }

    /**
     * Only allow checkboxes to be selected for valid delivery days.
     */
    private void setDelDaysEnabled() {
        // cu_deldays holds one letter per delivery day: U Sunday, M Monday, T Tuesday, W
        // Wednesday, H Thursday, F Friday, S Saturday. Any other character is ignored. Example:
        // "MWF" enables Monday, Wednesday and Friday.
        String cuDelDays = ((AniwMain)getActivity()).getCustomerInfo().getString("cu_deldays").trim();

        // Boxes are only ever enabled here, so a day missing from the string keeps the enabled
        // state the layout gave it; an empty string enables nothing, and a repeated letter changes
        // nothing more.
        for (int i = 0; i < cuDelDays.length(); i++) {
            switch (cuDelDays.charAt(i)) {
                case 'U':
                    cbSunday.setEnabled(true);
                    break;
                case 'M':
                    cbMonday.setEnabled(true);
                    break;
                case 'T':
                    cbTuesday.setEnabled(true);
                    break;
                case 'W':
                    cbWednesday.setEnabled(true);
                    break;
                case 'H':
                    cbThursday.setEnabled(true);
                    break;
                case 'F':
                    cbFriday.setEnabled(true);
                    break;
                case 'S':
                    cbSaturday.setEnabled(true);
                    break;
            }
        }
    }

    /**
     * Clear the delivery day selections and check the default delivery day, if it is enabled.
     */
    private void setDefaultDeliveryDay() {
        // Raising the flag before the unchecks stops the weekday listeners from refusing to clear
        // the first delivery day's box and from saving or removing steps after each change.
        resettingDeliveryDays = true;

        cbSunday.setChecked(false);
        cbMonday.setChecked(false);
        cbTuesday.setChecked(false);
        cbWednesday.setChecked(false);
        cbThursday.setChecked(false);
        cbFriday.setChecked(false);
        cbSaturday.setChecked(false);

        // Use today for more than once a week frequency, otherwise the selected first delivery date.
        Calendar cdDefault = (cboDelFrequencies.getSelectedItem().toString().equals(MORE_THAN_ONCE_A_WEEK)) ? cToday : cvFirstDel.getSelectedDay();

        // Only the default day's box is rechecked, and only if it is enabled; otherwise no box
        // stays checked. Example: cdDefault on a Tuesday with T in cu_deldays leaves only Tuesday
        // checked.
        switch (cdDefault.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                if (cbSunday.isEnabled()) {
                    cbSunday.setChecked(true);
                }
                break;
            case Calendar.MONDAY:
                if (cbMonday.isEnabled()) {
                    cbMonday.setChecked(true);
                }
                break;
            case Calendar.TUESDAY:
                if (cbTuesday.isEnabled()) {
                    cbTuesday.setChecked(true);
                }
                break;
            case Calendar.WEDNESDAY:
                if (cbWednesday.isEnabled()) {
                    cbWednesday.setChecked(true);
                }
                break;
            case Calendar.THURSDAY:
                if (cbThursday.isEnabled()) {
                    cbThursday.setChecked(true);
                }
                break;
            case Calendar.FRIDAY:
                if (cbFriday.isEnabled()) {
                    cbFriday.setChecked(true);
                }
                break;
            case Calendar.SATURDAY:
                if (cbSaturday.isEnabled()) {
                    cbSaturday.setChecked(true);
                }
                break;
        }

        // Cleared at the end so the user's own clicks are handled by the listeners again.
        resettingDeliveryDays = false;
    }

    /**
     * Check if the selected day of week is an enabled delivery day.
     */
    private boolean isFirstDelDayOfWeekEnabled() {
        // Maps the calendar's selected weekday to its box; a disabled box gives false.
        switch (cvFirstDel.getSelectedDay().get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                if (cbSunday.isEnabled()) {
                    return true;
                }
                break;
            case Calendar.MONDAY:
                if (cbMonday.isEnabled()) {
                    return true;
                }
                break;
            case Calendar.TUESDAY:
                if (cbTuesday.isEnabled()) {
                    return true;
                }
                break;
            case Calendar.WEDNESDAY:
                if (cbWednesday.isEnabled()) {
                    return true;
                }
                break;
            case Calendar.THURSDAY:
                if (cbThursday.isEnabled()) {
                    return true;
                }
                break;
            case Calendar.FRIDAY:
                if (cbFriday.isEnabled()) {
                    return true;
                }
                break;
            case Calendar.SATURDAY:
                if (cbSaturday.isEnabled()) {
                    return true;
                }
                break;
        }

        return false;
    }

    /**
     * Check if the selected day of week is checked.
     */
    private boolean isFirstDelDayOfWeekChecked() {
        // Maps the calendar's selected weekday to its box; an unchecked box gives false, whether
        // or not it is enabled.
        switch (cvFirstDel.getSelectedDay().get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                if (cbSunday.isChecked()) {
                    return true;
                }
                break;
            case Calendar.MONDAY:
                if (cbMonday.isChecked()) {
                    return true;
                }
                break;
            case Calendar.TUESDAY:
                if (cbTuesday.isChecked()) {
                    return true;
                }
                break;
            case Calendar.WEDNESDAY:
                if (cbWednesday.isChecked()) {
                    return true;
                }
                break;
            case Calendar.THURSDAY:
                if (cbThursday.isChecked()) {
                    return true;
                }
                break;
            case Calendar.FRIDAY:
                if (cbFriday.isChecked()) {
                    return true;
                }
                break;
            case Calendar.SATURDAY:
                if (cbSaturday.isChecked()) {
                    return true;
                }
                break;
        }

        return false;
    }

    /**
     * Get default delivery frequency to use from the customer info.
     */
    private String getDefaultDelFreq() {
        // hh_freq codes: "8" multi-day, "7" weekly, "5" or "6" every other week, "1" to "4" every
        // 4 weeks. The letters C, D, A, B and E with a digit 1 to 4 stand for every 3, 6, 8, 12
        // and 16 weeks; getDelFrequency produces the same codes from the spinner and the date.
        String hhFreq = ((AniwMain)getActivity()).getCustomerInfo().getString("hh_freq").trim();

        switch (hhFreq) {
            case "8":
                return MORE_THAN_ONCE_A_WEEK;
            case "7":
                return ONCE_A_WEEK;
            case "5":
            case "6":
                return EVERY_OTHER_WEEK;
            case "1":
            case "2":
            case "3":
            case "4":
                return EVERY_4_WEEKS;
            case "C1":
            case "C2":
            case "C3":
            case "C4":
                return EVERY_3_WEEKS;
            case "D1":
            case "D2":
            case "D3":
            case "D4":
                return EVERY_6_WEEKS;
            case "A1":
            case "A2":
            case "A3":
            case "A4":
                return EVERY_8_WEEKS;
            case "B1":
            case "B2":
            case "B3":
            case "B4":
                return EVERY_12_WEEKS;
            case "E1":
            case "E2":
            case "E3":
            case "E4":
                return EVERY_16_WEEKS;
            default:
                return "";
        }
    }

    /**
     * Get the selected delivery frequency.
     */
    private String getDelFrequency() {
        // A week outside 1-4 falls through to the codes of the following frequencies.
        switch (cboDelFrequencies.getSelectedItem().toString()) {
            case ONCE_A_WEEK:
                return "7";
            case EVERY_OTHER_WEEK:
                // The digit in week-based codes comes from Helper.getWeek of the first delivery
                // date. For every other week, weeks 1 and 3 give "5" and weeks 2 and 4 give "6".
                // Example: a date in week 3 gives "3" under Every 4 Weeks and "A3" under Every 8
                // Weeks.
                switch(Helper.getWeek(cvFirstDel.getSelectedDay())) {
                    case 1:
                    case 3:
                        return "5";
                    case 2:
                    case 4:
                        return "6";
                }
            case EVERY_3_WEEKS:
                switch(Helper.getWeek(cvFirstDel.getSelectedDay())) {
                    case 1:
                        return "C1";
                    case 2:
                        return "C2";
                    case 3:
                        return "C3";
                    case 4:
                        return "C4";
                }
            case EVERY_4_WEEKS:
                switch(Helper.getWeek(cvFirstDel.getSelectedDay())) {
                    case 1:
                        return "1";
                    case 2:
                        return "2";
                    case 3:
                        return "3";
                    case 4:
                        return "4";
                }
            case EVERY_6_WEEKS:
                switch(Helper.getWeek(cvFirstDel.getSelectedDay())) {
                    case 1:
                        return "D1";
                    case 2:
                        return "D2";
                    case 3:
                        return "D3";
                    case 4:
                        return "D4";
                }
            case EVERY_8_WEEKS:
                switch(Helper.getWeek(cvFirstDel.getSelectedDay())) {
                    case 1:
                        return "A1";
                    case 2:
                        return "A2";
                    case 3:
                        return "A3";
                    case 4:
                        return "A4";
                }
            case EVERY_12_WEEKS:
                switch(Helper.getWeek(cvFirstDel.getSelectedDay())) {
                    case 1:
                        return "B1";
                    case 2:
                        return "B2";
                    case 3:
                        return "B3";
                    case 4:
                        return "B4";
                }
            case EVERY_16_WEEKS:
                switch(Helper.getWeek(cvFirstDel.getSelectedDay())) {
                    case 1:
                        return "E1";
                    case 2:
                        return "E2";
                    case 3:
                        return "E3";
                    case 4:
                        return "E4";
                }
                // Ends the fall-through chain, so a week outside 1 to 4 gives "" for Every 16
                // Weeks.
                return "";
            case MORE_THAN_ONCE_A_WEEK:
                // The multi-day code "8" has no week digit; its days are stored in the separate
                // weekday flags.
                return "8";
            default:
                return "";
        }
    }

    /**
     * Each getter reads one box's checked state at the moment of the call; saveResponses and the
     * two day-count methods rely on them.
     */
    private boolean getCbSunday() {
        return cbSunday.isChecked();
    }

    private boolean getCbMonday() {
        return cbMonday.isChecked();
    }

    private boolean getCbTuesday() {
        return cbTuesday.isChecked();
    }

    private boolean getCbWednesday() {
        return cbWednesday.isChecked();
    }

    private boolean getCbThursday() {
        return cbThursday.isChecked();
    }

    private boolean getCbFriday() {
        return cbFriday.isChecked();
    }

    private boolean getCbSaturday() {
        return cbSaturday.isChecked();
    }

    /**
     * Determine if any delivery day are selected.
     */
    private boolean delDaySelected() {
        // One checked box is enough, and a checked box counts even if it is disabled.
        return (getCbSunday() || getCbMonday() || getCbTuesday() || getCbWednesday() || getCbThursday() || getCbFriday() || getCbSaturday());
    }

    /**
     * Determine if multiple delivery day are selected.
     */
    private boolean multipleDelDaysSelected() {
        // Counts the checked boxes: 0 or 1 gives false, 2 to 7 gives true.
        int checked = 0;
        if (getCbSunday()) checked++;
        if (getCbMonday()) checked++;
        if (getCbTuesday()) checked++;
        if (getCbWednesday()) checked++;
        if (getCbThursday()) checked++;
        if (getCbFriday()) checked++;
        if (getCbSaturday()) checked++;

        if (checked > 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Get the first delivery date.
     */
    private String getFirstDel() {
        // Uses the default locale's short date style, so the saved text depends on the device
        // locale, for example month-first or day-first for the same date.
        return DateFormat.getDateInstance(DateFormat.SHORT).format(cvFirstDel.getSelectedDay().getTime());
    }
}
