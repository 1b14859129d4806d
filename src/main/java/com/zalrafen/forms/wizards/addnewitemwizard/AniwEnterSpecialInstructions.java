/*
 * Wizard step with four free-text special-instruction boxes whose trimmed text saveResponses
 * copies into responseData.specialInstructions1 to 4. validateScreen always returns true and
 * setScreen calls loadNextStep right away, so this step never holds the wizard back.
 * clearResponses blanks the same four fields through mainFormActivity when it is set.
 */
package com.zalrafen.forms.wizards.addnewitemwizard;

import android.view.ViewGroup;

import com.zalrafen.R;
import com.zalrafen.forms.wizards.WizardStep;
import com.zalrafen.widgets.ZalrafenEditText;

public class AniwEnterSpecialInstructions extends WizardStep 
{
	private ZalrafenEditText aetSpecIns1;
	private ZalrafenEditText aetSpecIns2;
	private ZalrafenEditText aetSpecIns3;
	private ZalrafenEditText aetSpecIns4;
	
	@Override
	public void initializeControls(ViewGroup view) {
		aetSpecIns1 = (ZalrafenEditText) view.findViewById(R.id.aet_spec_ins_1);
		aetSpecIns2 = (ZalrafenEditText) view.findViewById(R.id.aet_spec_ins_2);
		aetSpecIns3 = (ZalrafenEditText) view.findViewById(R.id.aet_spec_ins_3);
		aetSpecIns4 = (ZalrafenEditText) view.findViewById(R.id.aet_spec_ins_4);
	}
	
	/**
	 * loadNextStep is called as soon as the screen is set, with nothing preloaded into the boxes.
	 */
	@Override
	public void setScreen() {
		((AniwMain) getActivity()).loadNextStep(getCurrentStep());
	}

	@Override
	public void startEventHandlers() {}

	@Override
	public boolean validateScreen() {
		return true;
	}

	@Override
	public void saveResponses() {
		((AniwMain) getActivity()).responseData.specialInstructions1 = getAetSpecIns1();
		((AniwMain) getActivity()).responseData.specialInstructions2 = getAetSpecIns2();
		((AniwMain) getActivity()).responseData.specialInstructions3 = getAetSpecIns3();
		((AniwMain) getActivity()).responseData.specialInstructions4 = getAetSpecIns4();
	}

	@Override
	public void clearResponses() {
		if (mainFormActivity != null) { 
			((AniwMain) mainFormActivity).responseData.specialInstructions1 = "";
			((AniwMain) mainFormActivity).responseData.specialInstructions2 = "";
			((AniwMain) mainFormActivity).responseData.specialInstructions3 = "";
			((AniwMain) mainFormActivity).responseData.specialInstructions4 = "";
		}
	}
	
	/**
	 * Each getter trims its box, so text made only of spaces is saved as an empty string.
	 */
	private String getAetSpecIns1() {
		return aetSpecIns1.getText().toString().trim();
	}
	
	private String getAetSpecIns2() {
		return aetSpecIns2.getText().toString().trim();
	}
	
	private String getAetSpecIns3() {
		return aetSpecIns3.getText().toString().trim();
	}
	
	private String getAetSpecIns4() {
		return aetSpecIns4.getText().toString().trim();
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.aniw_enter_special_instructions;
	}
}
