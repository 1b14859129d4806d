/*
 * Collects a vehicle mileage record and stores it as one VehicleMaint row keyed by the current
 * rdCount, fetched from adb when the controls are set up. Each field's text and the tank check box
 * are restored from the "MileageEntry" preferences on load and written back on Cancel, back or a
 * successful OK, so the next visit starts with the last values typed. On OK, validMileageEntry
 * parses the numeric fields into EndingMileage, Gallons and Cost, and UpdateVehicleMaint then
 * inserts or updates the row from those parsed values. The tank spinner's visibility decides
 * whether a tank ID is stored.
 */
package com.zalrafen.forms.connect;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.AbsSpinner;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.GasTank;
import com.zalrafen.operations.Helper;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.widgets.ZalrafenEditText;

import java.util.ArrayList;

public class MileageEntry extends ZalrafenForm implements View.OnClickListener {


	// START - Private Member Variables
	
	private ZalrafenEditText txtVehicleID;
	private ZalrafenEditText txtInitials;
	private ZalrafenEditText txtEndingMileage;
	private ZalrafenEditText txtGallonsPumped;
	private ZalrafenEditText txtTotalCost;
	private CheckBox chkUseTank;
	private ZalrafenEditText txtUseTank;
	private ZalrafenEditText txtTankID;
	private AbsSpinner spnTank;
	private Button cmdOK;
	private Button cmdCancel;
	private TextView lblTankID;
	private TextView lblUseTank;
	/**
	 * Key of the VehicleMaint row this form writes; stays 0 when adb is null.
	 */
	private int rdCount;
	
	/**
	 * Set only by validMileageEntry and read by UpdateVehicleMaint, so validation must run before
	 * each save.
	 */
	private int EndingMileage;
	private double Gallons;
	private double Cost;
	/**
	 * Set by UpdateVehicleMaint and checked in onClick so a failed database write keeps the form
	 * open.
	 */
	private boolean vmSaveFailed;

	// END - Private Member Variables

	@Override
	protected void setScreen() {
		setContentView(R.layout.mileageentry);
	}

	@Override
	protected void initializeControls() {
		txtVehicleID = (ZalrafenEditText) findViewById(R.id.txtVehicleID);
		txtInitials = (ZalrafenEditText) findViewById(R.id.txtInitials);
		txtEndingMileage = (ZalrafenEditText) findViewById(R.id.txtEndingMileage);
		txtGallonsPumped = (ZalrafenEditText) findViewById(R.id.txtGallonsPumped);
		txtTotalCost = (ZalrafenEditText) findViewById(R.id.txtTotalCost);
		chkUseTank = (CheckBox) findViewById(R.id.chkUseTank);
		spnTank = (AbsSpinner) findViewById(R.id.spnTank);
		cmdOK = (Button) findViewById(R.id.cmdOk);
		cmdCancel = (Button) findViewById(R.id.cmdCancel);
		lblTankID = (TextView) findViewById(R.id.lblTankID);
		lblUseTank = (TextView) findViewById(R.id.lblUseTank);
		
		rdCount = 0;
		if (adb!=null) {
			rdCount = adb.getRDCount();
		}
		
		// Must follow the findViewById calls because it writes into these controls; it also
		// queries adb for the tank list.
		loadPreferences();
		
	}

	@Override
	protected void bindData() {
		
	}

	@Override
	protected void startEventHandlers() {
		cmdOK.setOnClickListener(this);
		cmdCancel.setOnClickListener(this);
		
		// Checked changed event for "use tank" check box
		chkUseTank.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			 public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				 // The tank table is queried again on every toggle; with no tanks the spinner
				 // stays hidden whatever the box says.
				 if (getTankList().size()==0) {
					 spnTank.setVisibility(View.GONE);
					 lblTankID.setVisibility(View.GONE);
					 return;
				 }
				 if (!chkUseTank.isChecked()) {
					 spnTank.setVisibility(View.GONE);
					 lblTankID.setVisibility(View.GONE);
					 return;
				 }
				 // Visibility matters beyond display, because GetSelectedTankID returns 0 whenever
				 // the spinner is GONE.
				 spnTank.setVisibility(View.VISIBLE);
				 lblTankID.setVisibility(View.VISIBLE);
			 }
		});	
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.cmdCancel:
			// Cancel
			Helper.hideSoftKeyboard2(this, txtTotalCost);
			savePreferences();
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		
		case R.id.cmdOk:
			// Save
			Helper.hideSoftKeyboard2(this, txtTotalCost);
			// A failed check has already shown an alert and focused the bad field, so the form
			// simply stays open.
			if (validMileageEntry()) {
				UpdateVehicleMaint();
				// The failure alert was already shown; leaving here skips saving preferences and
				// setting a result, so the user can retry with the entries intact.
				if (vmSaveFailed) break;
				savePreferences();
				setResult(Activity.RESULT_OK);
				finish();
			}
			break;
		
		}
	}
	

	@Override
	protected boolean handleOnBackPressed() {
		// Back behaves like Cancel, so typed values still survive to the next visit.
		Helper.hideSoftKeyboard2(this, txtTotalCost);		
		savePreferences();
		setResult(Activity.RESULT_CANCELED);
		finish();
		return true;
	}
	
	
	// START - Private Helper Methods
	
	/**
	 * load preferences
	 */
	private void loadPreferences() {
		
		SharedPreferences prefs = getSharedPreferences("MileageEntry",Activity.MODE_PRIVATE);
		
		txtVehicleID.setText(prefs.getString("txtVehicleID", ""));
		if (txtVehicleID.getText() == null) {
			txtVehicleID.setText("");
		}
		
		txtInitials.setText(prefs.getString("txtInitials", ""));
		if (txtInitials.getText() == null) {
			txtInitials.setText("");
		}
		
		txtEndingMileage.setText(prefs.getString("txtEndingMileage", ""));
		if (txtEndingMileage.getText() == null) {
			txtEndingMileage.setText("");
		}
		
		txtGallonsPumped.setText(prefs.getString("txtGallonsPumped", ""));
		if (txtGallonsPumped.getText() == null) {
			txtGallonsPumped.setText("");
		}
		
		txtTotalCost.setText(prefs.getString("txtTotalCost", ""));
		if (txtTotalCost.getText() == null) {
			txtTotalCost.setText("");
		}
		
		chkUseTank.setChecked(prefs.getBoolean("chkUseTank",false));
		
		// The adapter is set whenever tanks exist, even with the box unchecked, so checking it
		// later shows a filled spinner; with no tanks the whole tank section, check box included,
		// is hidden.
		ArrayList<GasTank> tanks = getTankList();
		if (tanks.size()==0) {
			chkUseTank.setVisibility(View.GONE);
			spnTank.setVisibility(View.GONE);
			lblUseTank.setVisibility(View.GONE);
			lblTankID.setVisibility(View.GONE);
		} else {
			if (!chkUseTank.isChecked()) {
				setTankSpinnerAdapter(tanks);
				spnTank.setVisibility(View.GONE);
				lblTankID.setVisibility(View.GONE);
			} else {
				setTankSpinnerAdapter(tanks);
			}
		}
	}
	
	
	/**
	 * save preferences
	 */
	private void savePreferences() {
		SharedPreferences.Editor prefsEd = getSharedPreferences("MileageEntry",Activity.MODE_PRIVATE).edit();
		
		if (txtVehicleID.getText() == null) {
			prefsEd.putString("txtVehicleID", "");
		} else {
			prefsEd.putString("txtVehicleID", txtVehicleID.getText().toString());
		}
		
		if (txtInitials.getText() == null) {
			prefsEd.putString("txtInitials", "");
		} else {
			prefsEd.putString("txtInitials", txtInitials.getText().toString());
		}
		
		if (txtEndingMileage.getText() == null) {
			prefsEd.putString("txtEndingMileage", "");
		} else {
			prefsEd.putString("txtEndingMileage", txtEndingMileage.getText().toString());
		}
		
		if (txtGallonsPumped.getText() == null) {
			prefsEd.putString("txtGallonsPumped", "");
		} else {
			prefsEd.putString("txtGallonsPumped", txtGallonsPumped.getText().toString());
		}
		
		if (txtTotalCost.getText() == null) {
			prefsEd.putString("txtTotalCost", "");
		} else {
			prefsEd.putString("txtTotalCost", txtTotalCost.getText().toString());
		}
		
		prefsEd.putBoolean("chkUseTank", chkUseTank.isChecked());
		// commit writes synchronously, so the values are stored before the caller finishes the
		// activity.
		prefsEd.commit();
	}
	

	/**
	 * return true if mileage entry is valid
	 */
	private boolean validMileageEntry() {
		// Fields are checked in screen order; the first failure alerts, focuses and selects that
		// field, and returns false.
		if (txtVehicleID.getText().toString().trim().equals("")) {
			Helper.showAlert(this, "Zalrafen Mobile", "Vehicle ID is required");
			txtVehicleID.requestFocus();
			txtVehicleID.selectAll();
			return false;
		}
		if (txtInitials.getText().toString().trim().equals("")) {
			Helper.showAlert(this, "Zalrafen Mobile", "Initials are required");
			txtInitials.requestFocus();
			txtInitials.selectAll();
			return false;
		}
		// -1 is a sentinel: if parsing throws, the value stays -1 and fails the test below, e.g.
		// "12a" leads to "Invalid ending mileage", as does "0".
		EndingMileage = -1;
		if (txtEndingMileage.getText().toString().trim().equals("")) {
			Helper.showAlert(this, "Zalrafen Mobile", "Ending mileage is required");
			txtEndingMileage.requestFocus();
			txtEndingMileage.selectAll();
			return false;
		}
		try {
			EndingMileage = Integer.parseInt(txtEndingMileage.getText().toString().trim());
		} catch (Exception e) {};
		if (EndingMileage <= 0) {
			Helper.showAlert(this, "Zalrafen Mobile", "Invalid ending mileage");
			txtEndingMileage.requestFocus();
			txtEndingMileage.selectAll();
			return false;
		}
		// An empty gallons field is rewritten to "0.00" in the control itself, which parses to 0.0
		// and passes, since zero is allowed.
		Gallons = -1;
		if (txtGallonsPumped.getText().toString().trim().equals("")) {
			txtGallonsPumped.setText("0.00");
		}
		try {
			Gallons = Double.parseDouble(txtGallonsPumped.getText().toString().trim());
		} catch (Exception e) {};
		if (Gallons < 0) { // zero gallons pumped is allowed
			Helper.showAlert(this, "Zalrafen Mobile", "Invalid gallons pumped");
			txtGallonsPumped.requestFocus();
			txtGallonsPumped.selectAll();
			return false;
		}
		Cost = -1;
		if (txtTotalCost.getText().toString().trim().equals("")) {
			txtTotalCost.setText("0.00");
		}
		try {
			Cost = Double.parseDouble(txtTotalCost.getText().toString().trim());
		} catch (Exception e) {};
		if (Cost < 0) { // zero cost is allowed
			Helper.showAlert(this, "Zalrafen Mobile", "Invalid cost");
			txtTotalCost.requestFocus();
			txtTotalCost.selectAll();
			return false;
		}
		// Example: gallons "10.5" with an empty cost gives Cost 0 and is rejected; a cost with
		// zero gallons is accepted.
		if (Gallons > 0 && Cost==0) { // gallons pumped require a cost
			Helper.showAlert(this, "Zalrafen Mobile", "Cost is required when entering gallons pumped");
			txtTotalCost.requestFocus();
			txtTotalCost.selectAll();
			return false;
		}
			
		return true;
	}
	
	
	/**
	 * insert or update VehicleMaint table
	 */
	private void UpdateVehicleMaint() {
		Cursor rs = null;
		vmSaveFailed = false;
		try {
			// see if we already have an entry in the VehicleMaint table for this rdc
			rs = adb.rawQuery("SELECT * FROM VehicleMaint WHERE rdCount="+Integer.toString(rdCount));
			// The text fields are passed through Helper.aq before being placed in quotes, and the
			// check box is stored as 1 or 0.
			if (rs.getCount()==0) {
				// we don't have an entry in the VehicleMaint table for this rdCount so lets add one
				adb.execSQL("INSERT INTO VehicleMaint(rdCount, vm_VehicleID, vm_Initials, vm_EndingMileage, vm_GallonsPumped, vm_Cost, vm_UseTank, vm_TankID) " +
						"VALUES(" + Integer.toString(rdCount) + "," +
						"'" + Helper.aq(txtVehicleID.getText().toString().trim()) + "', " +
						"'" + Helper.aq(txtInitials.getText().toString().trim()) + "', " +
						Integer.toString(EndingMileage) + ", " +
						Double.toString(Gallons) + ", " +
						Double.toString(Cost) + ", "+
						(chkUseTank.isChecked() ? 1 : 0) + "," +
						GetSelectedTankID() + ")");
			} else {
				// update VehicleMaint table
				adb.execSQL("UPDATE VehicleMaint SET " +
						"vm_VehicleID='" + Helper.aq(txtVehicleID.getText().toString().trim()) + "', " +
						"vm_Initials='" + Helper.aq(txtInitials.getText().toString().trim()) + "', " +
						"vm_EndingMileage=" + Integer.toString(EndingMileage) + ", " +
						"vm_GallonsPumped=" + Double.toString(Gallons) + ", " +
						"vm_Cost=" + Double.toString(Cost) + ", " +
						"vm_UseTank=" + (chkUseTank.isChecked() ? 1 : 0) +  ", " +
						"vm_TankID=" + GetSelectedTankID() + " " +
						"WHERE rdCount=" + Integer.toString(rdCount));
			}
		} catch (Exception e) {
			// Any exception from the query or either statement lands here and marks the save as
			// failed.
			vmSaveFailed = true;
			Helper.showAlert(this, "Zalrafen Mobile", "Unable to save mileage entry");
		} finally {
			// The cursor is closed whether the save succeeded or not.
			if (rs!=null) rs.close();
		}
	}
	
	
	/**
	 * return gas tank list
	 */
	private ArrayList<GasTank> getTankList() {
		// Sorting by gl_default descending puts the default tank first in the spinner list.
		Cursor rs = adb.rawQuery("SELECT * FROM raGasTankList ORDER BY gl_default DESC"); // the default tank appears on top
		ArrayList<GasTank> tanks = new ArrayList<GasTank>();
		rs.moveToFirst();
		while (!rs.isAfterLast()) {
			// Each GasTank gets the name, the ID and a flag that is true when gl_ID equals 1.
			tanks.add(new GasTank(rs.getString(rs.getColumnIndex("gl_Name")),rs.getInt(rs.getColumnIndex("gl_ID")), rs.getInt(rs.getColumnIndex("gl_ID")) == 1 ? true : false));
			rs.moveToNext();
		}
		rs.close();
		return tanks;
	}
	
	
	/**
	 * associate adapter with spinner
	 */
	private void setTankSpinnerAdapter(ArrayList<GasTank> list) {
		// ArrayAdapter shows each GasTank through its toString in the spinner_entry layout, for
		// both the closed view and the drop-down.
		GasTank[] array = list.toArray(new GasTank[list.size()]);
		ArrayAdapter<GasTank> dataAdapter = new ArrayAdapter<GasTank>(this, R.layout.spinner_entry, array);
		dataAdapter.setDropDownViewResource(R.layout.spinner_entry);
		spnTank.setAdapter(dataAdapter); 
	}
	
	
	/**
	 * return currently selected gas tank ID
	 */
	private int GetSelectedTankID() {
		// A hidden spinner means no tanks exist or the box is unchecked, and vm_TankID is then
		// stored as 0.
		if (spnTank.getVisibility() == View.GONE) {
			return 0;
		}
		// The ID comes from the adapter item at the selected position, so it follows the order set
		// by getTankList.
		return ((GasTank) spnTank.getAdapter().getItem(spnTank.getSelectedItemPosition())).ID;
	}
	
	
	// END - Private Helper Methods		
}
