/*
 * Wizard step that fills a quantity box and a price box for a new item and checks the price
 * against the item group's limits. setScreen loads the quantity and unit price, either from
 * responseData for recurring items or from the inskusiz and riskugrp tables. It then reads the
 * max/min limits, writes the price as a four-decimal dollar string and validates. Each edit to
 * either box reruns validateScreen; on success saveResponses copies the values into the activity's
 * responseData and loadNextStep is called, otherwise Next is disabled. formatPriceText keeps the
 * price box in "$digits.dddd" form.
 */
package com.zalrafen.forms.wizards.addnewitemwizard;

import android.database.Cursor;
import android.graphics.Color;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.ZalrafenDecimal;
import com.zalrafen.forms.wizards.WizardStep;

/**
 * Screen for entering quantity and price of an item being added.
 * 
 */
public class AniwEnterQtyPrice extends WizardStep
{
	private TextView tvQuantity;
	private TextView tvPrice;
	private TextView tvHint;
	private Button btnHint;
	/**
	 * Default unit price shown in the price box, replaced by getUnitPrice on each setScreen call.
	 */
	private ZalrafenDecimal up;
	/**
	 * Group price limits read by getMaxMinPrice; a value of 0 turns that bound's check off in
	 * validateScreen.
	 */
	private ZalrafenDecimal maxup;
	private ZalrafenDecimal minup;

	private String SKU;
	private String SizeA;
	private String SizeB;
	/**
	 * Group price of a bundle set taken before the children's total is applied; stays null unless
	 * getUnitPrice finds bundle children.
	 */
	private ZalrafenDecimal bundleSetSuggestedPrice;
	
	@Override
	public void initializeControls(ViewGroup view) {
		tvQuantity = (TextView) view.findViewById(R.id.aet_quantity);
		tvPrice = (TextView) view.findViewById(R.id.aet_price);
		tvHint = (TextView) view.findViewById(R.id.tv_hint);
	}
	
	@Override
	public void setScreen() {
		// This runs before the quantity is set to "1" below; the default "1" applies only to
		// items that are not recurring.
		getRecurringQuantity();
		
		getUnitPrice();
		getMaxMinPrice();
		// Pads the fraction to four digits: up "12.5" gives ".5000" and dollars "12", so the box
		// gets "12.5000"; a whole number such as "12" gets ".0000".
		String up2 = "";
		if (this.up.toString().contains(".")) {
			up2 = this.up.toString().substring(this.up.toString().indexOf("."));
			while(up2.length()<5){
				up2 = up2 + "0";
			}
		} else {
			up2 = ".0000";
		}
		String dollars = (this.up.toString().contains(".")) ? this.up.toString().substring(0, this.up.toString().indexOf(".")) : this.up.toString();
		tvPrice.setText(dollars + up2);
		// Adds the leading dollar sign, so "12.5000" becomes "$12.5000".
		formatPriceText(tvPrice.getText());
		if (!((AniwMain) getActivity()).responseData.recurring) {
			tvQuantity.setText("1");	 // defaulting the quantity field
		}
		
		// When the rt_routeadd_pc flag is false the price stays fixed at the looked-up value.
		if(!((AniwMain) getActivity()).so.rt_routeadd_pc){
			tvPrice.setEnabled(false);
		}
		
		// If the loaded values already pass validation, they are saved and the wizard moves on
		// without user input.
		if (validateScreen()) {
			saveResponses();
			((AniwMain) getActivity()).loadNextStep(getCurrentStep());
		}
	}


	@Override
	public void startEventHandlers() {
		tvQuantity.addTextChangedListener(new TextWatcher() {
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	if (validateScreen()) {
					saveResponses();
					((AniwMain) getActivity()).loadNextStep(getCurrentStep());
				} else {
					((AniwMain) getActivity()).setNextEnabled(false);
				}	
		    }
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
			public void afterTextChanged(Editable arg0) {}
		});

		tvPrice.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start,int before, int count) { 
		    	formatPriceText(s);
		    }
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
			public void afterTextChanged(Editable arg0) {}
		});
	}

	@Override
	public boolean validateScreen() {
		ZalrafenDecimal d1 = new ZalrafenDecimal(getDeliveryPrice());

		//Determine if the deliver price is greater than ('GT') the Max UP
		if (this.maxup.isGreaterThan(0) && d1.isGreaterThan(this.maxup)){
			tvHint.setVisibility(View.VISIBLE);
			tvHint.setText("Unit price is above max price of " + "$" + this.maxup.toString()+ ".");
			tvHint.setTextColor(Color.RED);
			return false;
		}
		
		//Determine if the deliver price is less than ('LT') the Min UP
		if (this.minup.isGreaterThan(0) && d1.isLessThan(this.minup)){
			tvHint.setVisibility(View.VISIBLE);
			tvHint.setTextColor(Color.RED);
			tvHint.setText("Unit price is below minimum price of " + "$" + this.minup.toString()+ ".");
			return false;
		}
		
		//The delivery price is valid so hide the hint
		
		if(tvQuantity.getText().length() == 0 || tvPrice.getText().length() == 0){
			tvHint.setVisibility(View.VISIBLE);
			tvHint.setTextColor(Color.RED);
			tvHint.setText("Please enter a quantity and price.");
			return false;
		}else{
			tvHint.setVisibility(View.GONE);
			return true;
		}
	}

	@Override
	public void saveResponses() {
		((AniwMain) getActivity()).responseData.deliveryQuantity = getDeliveryQuantity();
		((AniwMain) getActivity()).responseData.deliveryPrice = getDeliveryPrice();
		
		// Set only when getUnitPrice found bundle children, so for other items the stored
		// suggested price is left unchanged.
		if (this.bundleSetSuggestedPrice != null) {
			((AniwMain) getActivity()).responseData.bundleSetSuggestedPrice = this.bundleSetSuggestedPrice;
		}
	}

	@Override
	public void clearResponses() {
		// Uses mainFormActivity, guarded for null, and resets the three fields this step writes.
		if (mainFormActivity != null) {
			((AniwMain) mainFormActivity).responseData.deliveryQuantity = "";
			((AniwMain) mainFormActivity).responseData.deliveryPrice = "";
			((AniwMain) mainFormActivity).responseData.bundleSetSuggestedPrice = new ZalrafenDecimal(0);
		}
	}

	/*******************************************************************************
	* 
	* Intent: Populate the delivery quantity text box with the recurring quantity
	* value if the item is a recurring item
	* 
	*******************************************************************************/
	private void getRecurringQuantity(){
		if(((AniwMain) getActivity()).responseData.recurring) {
			tvQuantity.setText(((AniwMain) getActivity()).responseData.recurringQuantity);
		}
	}
	
	/*******************************************************************************
	* 
	* Intent: Get the UP for not recurring items which gets stored in the up field 
	* after cursor is closed
	* 
	*******************************************************************************/
	private void getUnitPrice() {

		up = new ZalrafenDecimal();		
		Cursor c = null;
		String query = "";
		
		if (((AniwMain) getActivity()).responseData.recurring) {
			up = new ZalrafenDecimal(((AniwMain) getActivity()).responseData.recurringPrice);
			return;
		} 
		
		SKU = ((AniwMain) getActivity()).responseData.sku;
		SizeA = ((AniwMain)getActivity()).responseData.sizeA;
		SizeB = ((AniwMain)getActivity()).responseData.sizeB;
		
		try {

			// Size-specific price; single quotes are doubled so a ' in the SKU or sizes stays
			// inside the SQL literal.
			query = "SELECT"
					+ " ss_sspr"
					+ " FROM"
					+ " inskusiz"
					+ " WHERE"
					+ " TRIM(ss_skugrup) ="
					+ " '" + SKU.trim().replace("'", "''") + "'"
					+ " AND TRIM(ss_size_a)"
					+ " = '" + SizeA.trim().replace("'", "''") + "' "
					+ " AND TRIM(ss_size_b)"
					+ " = '" + SizeB.trim().replace("'", "''") + "'; ";

			c = ((AniwMain) getActivity()).getAdb().rawQuery(query);
			c.moveToFirst();
			if (c.getCount() > 0) {
				String sspr = c.getString(0);
				// A zero or missing size price falls through to the group price below; the finally
				// block still closes the cursor on this return.
				if (new ZalrafenDecimal(sspr).isGreaterThan(0)) {
					up = new ZalrafenDecimal(sspr);
					return;
				}
			}
		} 
		catch (Exception ex) {
			throw ex;
		} 
		finally {
		    if (c != null)
		      c.close();
		}
		
		c = null;
		try {

			query = "SELECT"
					+ " sg_sspr"
					+ " FROM"
					+ " riskugrp"
					+ " WHERE"
					+ " TRIM(sg_skugrup) ="
					+ " '" + SKU.trim().replace("'", "''") + "';";

			c = ((AniwMain) getActivity()).getAdb().rawQuery(query);
			c.moveToFirst();
			if (c.getCount() > 0) {

				String sprice = c.getString(0);
				up = new ZalrafenDecimal(sprice);
				
				// For a bundle with children, the group price alone is kept as the suggested price
				// before bundleSetChildrenTotal is passed to up.add.
				if (((AniwMain)getActivity()).responseData.bundleSetChildren.length > 0) {
					this.bundleSetSuggestedPrice = new ZalrafenDecimal(up);
					up.add(((AniwMain) getActivity()).responseData.bundleSetChildrenTotal);
				}
			} 
			else {
				// No group row leaves a unit price of 0.
				up = new ZalrafenDecimal(0);
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
		    if (c != null)
		      c.close();
		}
	}

	/*******************************************************************************
	* 
	* Intent: Get the max and min UP values once done values are stored to be
	* used to determine if the deliver up is in valid range before moving on
	* 
	*******************************************************************************/
	private void getMaxMinPrice(){

		// Zero defaults mean no bound when the SKU has no riskugrp row.
		maxup = new ZalrafenDecimal(0);
		minup = new ZalrafenDecimal(0);
		
		SKU = ((AniwMain) getActivity()).responseData.sku;
		Cursor c = null;

		try {
			String query = "SELECT"
							+ " sg_max, sg_min"
							+ " FROM"
							+ " riskugrp"
							+ " WHERE"
							+ " TRIM(sg_skugrup) ="
							+ " '" + SKU.trim().replace("'", "''") + "'" + ";";

			c = ((AniwMain) getActivity()).getAdb().rawQuery(query);
			c.moveToFirst();
			if (c.getCount() > 0) {
				String max = c.getString(0);
				String min = c.getString(1);
				maxup = new ZalrafenDecimal(max);
				minup = new ZalrafenDecimal(min);
			}
		}
		catch (Exception ex) {
			throw ex;
		}
		finally {
		    if (c != null)
		      c.close();
		}
	}

	/*******************************************************************************
	* 
	* Intent: Variable check format to go $0.0001 and up, four decimal places
	*         Invoked every time the price is set or modified, includes in setScreen()
	* 
	*******************************************************************************/
	private void formatPriceText(CharSequence s){	
		
		// Well-formed text is left alone, which also stops the setText below from reformatting
		// again when it fires the price watcher.
		if (!s.toString().matches("^\\$(\\d+)(\\.\\d{4})$")) {
				
			// Keeps digits only and reads the last four as the fraction: typing 1 at the end of
			// "$12.3456" gives "1234561" and then "$123.4561", and deleting the last digit shifts
			// the other way.
			String userInput = "" + s.toString().replaceAll("[^\\d]", "");
			StringBuilder cashAmountBuilder = new StringBuilder(userInput);
			
			// Leading zeros are trimmed while more than five digits remain, so "0012345" becomes
			// "12345"; short input is zero-padded, so "7" becomes "00007" and then "$0.0007".
			while (cashAmountBuilder.length() > 5 && cashAmountBuilder.charAt(0) == '0') {
				cashAmountBuilder.deleteCharAt(0);
			}
			while (cashAmountBuilder.length() < 5) {
				cashAmountBuilder.insert(0, '0');
			}
			
			cashAmountBuilder.insert(cashAmountBuilder.length() - 4, '.');
			cashAmountBuilder.insert(0, '$');
			tvPrice.setText(cashAmountBuilder.toString());
			tvPrice.refreshDrawableState();
			// Cursor goes to the end so further typing keeps appending digits.
			Selection.setSelection((Spannable) tvPrice.getText(), cashAmountBuilder.toString().length());
			
			// Same validate-then-advance flow as the quantity watcher, run after each reformat.
			if (validateScreen()) {
				saveResponses();
				((AniwMain) getActivity()).loadNextStep(getCurrentStep());
			} 
			else {
				((AniwMain) getActivity()).setNextEnabled(false);
			}	
		}
	}
	
	/*******************************************************************************
	* 
	* Intent: Gets the quantity 
	* 
	*******************************************************************************/
	private String getDeliveryQuantity() {
		return tvQuantity.getText().toString().trim();
	}

	/*******************************************************************************
	* 
	* Intent: Gets the price skipping $ sign
	* 
	*******************************************************************************/
	private String getDeliveryPrice() {
		// Drops the first character, the "$" put there by formatPriceText, so "$12.5000" returns
		// "12.5000".
		return tvPrice.getText().toString().trim().substring(1);
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.aniw_enter_qty_price;
	}

}
