/*
 * Wizard step that lets the user pick a size from the sizes the main activity supplies, and writes
 * the chosen entry's two size fields into the shared response data. setScreen fills the spinner
 * from the activity's label list and bundle array, then saves the current selection and advances
 * at once whenever any sizes exist.
 */
package com.zalrafen.forms.wizards.addnewitemwizard;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.zalrafen.R;
import com.zalrafen.forms.wizards.WizardStep;

import java.util.ArrayList;

/**
 * 
 * This dialog allows the user to choose a size for the selected SKU.
 * 
 */
public class AniwChooseSize extends WizardStep {

	@Override
	public void initializeControls(ViewGroup viewRoot) {
		cboSizes = (Spinner) viewRoot.findViewById(R.id.cbo_sizes);
	}
	
	@Override
	public int getLayoutResourceId() {
		return R.layout.aniw_choose_size;
	}

	@Override
	public void startEventHandlers() {
	}

	@Override
	public boolean validateScreen() {
		// Always valid, so setScreen advances whenever the size list is non-empty.
		return true;
	}

	@Override
	public void saveResponses() {
		((AniwMain)getActivity()).responseData.sizeA = getSizeA();
		((AniwMain)getActivity()).responseData.sizeB = getSizeB();
	}

	@Override
	public void clearResponses() {
		
		// Clearing is skipped while mainFormActivity is null.
		if(mainFormActivity != null) {
			((AniwMain)mainFormActivity).responseData.sizeA = "";
			((AniwMain)mainFormActivity).responseData.sizeB = "";
		}
	}

	@Override
	public void setScreen() {
		
		sizes = ((AniwMain)getActivity()).getSizes();
		sizeData = ((AniwMain)getActivity()).getSizesBundle();
		
		// With an empty list the spinner gets no adapter and the step stays on screen without
		// advancing.
		if (!sizes.isEmpty()) {
		
			aaSizes = new ArrayAdapter<String>(getActivity(), R.layout.spinner_entry_left_small, sizes);
			aaSizes.setDropDownViewResource(R.layout.spinner_entry_left_medium);
			cboSizes.setAdapter(aaSizes);
		
			// Automatically navigate to the next screen.
			if(validateScreen()) {
				saveResponses();
				((AniwMain)getActivity()).loadNextStep(getCurrentStep());
			}
		}
	}
	
	private String getSizeA() {
		
		if(sizes == null)
			return "";
		// The spinner position indexes sizeData directly, so sizeData must follow the same order
		// as sizes.
		return sizeData[cboSizes.getSelectedItemPosition()].getString("ss_size_a");
	}
	
	private String getSizeB() {
		
		if(sizes == null)
			return "";
		return sizeData[cboSizes.getSelectedItemPosition()].getString("ss_size_b");
	}

	private Spinner cboSizes;
	private ArrayAdapter aaSizes;
	private ArrayList<String> sizes;
	private Bundle[] sizeData;
}
