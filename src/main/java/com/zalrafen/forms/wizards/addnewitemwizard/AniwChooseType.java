/*
 * Sets up the wizard step that chooses between a one-time and a recurring item and sets the
 * add-to-delivery checkbox. The checkbox is enabled only for recurring. Choosing a type discards
 * the later steps, saves oneTime, recurring and addToDelivery into the activity's responseData,
 * calls toggleAddToDelivery and loads the next step.
 */
package com.zalrafen.forms.wizards.addnewitemwizard;

import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zalrafen.R;
import com.zalrafen.forms.wizards.WizardStep;

public class AniwChooseType extends WizardStep {
    private RadioGroup rgChooseType;
    private RadioButton rbOneTime;
    private RadioButton rbRecurring;
    private CheckBox cbAddToDel;

    /**
     * -1 means no button has been handled yet; the radio listener uses it to ignore a callback for
     * the button already handled.
     */
    private int lastCheckedId = -1;

    public AniwChooseType() {
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.aniw_choose_type;
    }

    @Override
    public void initializeControls(ViewGroup container) {
        rgChooseType = (RadioGroup) container.findViewById(R.id.rg_choose_type);
        rbOneTime = (RadioButton) container.findViewById(R.id.rb_one_time);
        rbRecurring = (RadioButton) container.findViewById(R.id.rb_recurring);
        cbAddToDel = (CheckBox) container.findViewById(R.id.cb_add_to_del);
    }

    @Override
    public void setScreen() {
        // Restores the checkbox state from saved answers, enabling it only when recurring was
        // saved.
        if (((AniwMain) getActivity()).responseData.oneTime || ((AniwMain) getActivity()).responseData.recurring) {
            if (((AniwMain) getActivity()).responseData.oneTime) {
                cbAddToDel.setEnabled(false);
            } else {
                cbAddToDel.setEnabled(true);
            }
        } else {
            cbAddToDel.setEnabled(false);
        }
    }

    @Override
    public void startEventHandlers() {
        rgChooseType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (lastCheckedId == checkedId)
                    return;
                if (checkedId == rbOneTime.getId()) {
                    // Unchecking here fires the checkbox listener, which saves and toggles if the
                    // saved addToDelivery was true.
                    cbAddToDel.setEnabled(false);
                    cbAddToDel.setChecked(false);
                } else if (checkedId == rbRecurring.getId()) {
                    cbAddToDel.setEnabled(true);
                }

                // Passes whenever any button is checked; later steps are removed before the new
                // answers are saved and the next step loads.
                if (validateScreen()) {
                    ((AniwMain) getActivity()).removeStepsAfter(getCurrentStep());

                    saveResponses();
                    ((AniwMain) getActivity()).toggleAddToDelivery();
                    ((AniwMain) getActivity()).loadNextStep(getCurrentStep());
                }
                lastCheckedId = checkedId;
            }
        });

        cbAddToDel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Returns when the saved value already matches, so an unchanged state never calls
                // toggleAddToDelivery.
                if (((AniwMain) getActivity()).responseData.addToDelivery == isChecked)
                    return;

                saveResponses();
                ((AniwMain) getActivity()).toggleAddToDelivery();
            }
        });
    }

    @Override
    public boolean validateScreen() {
        // Android reports -1 when no button in the group is checked.
        return rgChooseType.getCheckedRadioButtonId() > -1;
    }

    @Override
    public void saveResponses() {
        ((AniwMain) getActivity()).responseData.oneTime = getRbOneTime();
        ((AniwMain) getActivity()).responseData.recurring = !getRbOneTime();
        ((AniwMain) getActivity()).responseData.addToDelivery = getCbAddToDel();
    }

    @Override
    public void clearResponses() {
        if (mainFormActivity != null) {
            ((AniwMain) mainFormActivity).responseData.oneTime = false;
            ((AniwMain) mainFormActivity).responseData.recurring = false;
            ((AniwMain) mainFormActivity).responseData.addToDelivery = false;
        }
    }

    private boolean getRbOneTime() {
        // Returns false before initializeControls has bound the button.
        if (rbOneTime == null)
            return false;
        return rbOneTime.isChecked();
    }

    private boolean getCbAddToDel() {
        return cbAddToDel.isChecked();
    }
}
