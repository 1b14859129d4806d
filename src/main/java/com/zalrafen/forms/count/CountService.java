/*
 * Lets the user finish one counted scan by choosing an optional service code, initials, special
 * instructions and transaction code, then inserts or updates that piece's row in the garmis table.
 * Launch extras say whether the piece already exists, which pickers to show, and how the scan
 * value is typed. The SystemOptions loaded in setScreen and the code maps filled in bindData are
 * read again when Save is chosen. Save, Cancel and Back all return the chosen codes to the caller
 * so it can preselect them for the next piece.
 */
package com.zalrafen.forms.count;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.zalrafen.R;
import com.zalrafen.classes.ZalrafenMenuItem;
import com.zalrafen.classes.Enumerations;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.operations.Helper;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.parents.ZalrafenMenu;

import java.util.Hashtable;

public class CountService extends ZalrafenForm implements View.OnKeyListener, View.OnClickListener {
	private SystemOptions		so;

	private RelativeLayout 		ServiceLayout;
	private RelativeLayout 		TranLayout;
	private RelativeLayout 		InitialLayout;
	private RelativeLayout 		SpecialLayout;
														
	private Spinner				cboServiceCode;
	private Spinner				cboTranCode;
	private EditText 			txtInitials;
	private EditText 			txtSpecial;

	/**
	 * Maps spinner position to trimmed service code, with position 0 mapped to "" as the blank
	 * entry; getServiceCodes fills it alongside the display strings, so their indexes line up.
	 */
	private Hashtable 			ServiceCode;
	private Hashtable 			TranCode;

	private String				countCode;
	private int 				rdCount;
	private boolean 			srvCod;
	private boolean				trnCod;
	private boolean 			found;
	private String				lsServCode;
	private String				lsTranCode;
	private String				scan;
	private String				lastScan;
	private int 				codeType; // 0 = garment, 1 = RFID, otherwise decided by the scan length
	private int ei_noReplaceWO;
	
	@Override
	protected void setScreen() {
		setContentView(R.layout.countservice);
		so = adb.getSystemOptions();
	}

	@Override
	protected void initializeControls() {
		ServiceLayout = (RelativeLayout)findViewById(R.id.ServiceLayout);
		TranLayout = (RelativeLayout)findViewById(R.id.TranLayout);
		InitialLayout = (RelativeLayout)findViewById(R.id.InitialLayout);
		SpecialLayout = (RelativeLayout)findViewById(R.id.SpecialLayout);
		cboServiceCode = (Spinner)findViewById(R.id.cboServiceCodeCOUNT);
		cboTranCode = (Spinner)findViewById(R.id.cboTranCodeCOUNT);
		txtInitials = (EditText)findViewById(R.id.txtInitialsCOUNT);
		txtSpecial = (EditText)findViewById(R.id.txtSpecialInstructions);

		// The screen must be started with extras, since getExtras() is dereferenced directly;
		// missing keys fall back to false, 0 or null.
		found = getIntent().getExtras().getBoolean("found");
		scan = getIntent().getExtras().getString("scan");
		countCode = getIntent().getExtras().getString("countCode");
		rdCount = getIntent().getExtras().getInt("rdCount");
		srvCod = getIntent().getExtras().getBoolean("srvCod");
		trnCod = getIntent().getExtras().getBoolean("trnCod");
		lsServCode = getIntent().getExtras().getString("lsServCode");
		lsTranCode = getIntent().getExtras().getString("lsTranCode");
		codeType = getIntent().getExtras().getInt("codeType");
		ei_noReplaceWO = getIntent().getExtras().getInt("ei_noReplaceWO");
		
		// Null strings become "" so the later trim(), equals() and sqlText() calls can run on
		// them.
		if (scan == null) scan = "";
		if (countCode == null) countCode = "";
		if (lsServCode == null) lsServCode = "";
		if (lsTranCode == null) lsTranCode = "";
		
		// When the service picker is shown, the keyboard starts hidden so the spinner gets the
		// first interaction.
		if (srvCod) getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	@Override
	protected void startEventHandlers() {
		txtInitials.setOnKeyListener(this);
		txtInitials.setOnClickListener(this);
		txtSpecial.setOnKeyListener(this);
		txtSpecial.setOnClickListener(this);

	}

	@Override
	protected void bindData() {
		// fill service codes combobox with appropriate service codes
		int li_pos = 0;
		
		// INVISIBLE, unlike GONE, keeps each hidden section's space in the layout, so the other
		// controls do not move.
		if (!srvCod) {
			ServiceLayout.setVisibility(View.INVISIBLE);
			InitialLayout.setVisibility(View.INVISIBLE);
			SpecialLayout.setVisibility(View.INVISIBLE);
		} else if (cboServiceCode != null) {
			String [] serviceCodes = getServiceCodes();
			ArrayAdapter<String> adapter;
			adapter = new ArrayAdapter<String>(this, R.layout.spinner_entry_left_small, serviceCodes);
			adapter.setDropDownViewResource(R.layout.spinner_entry_left_medium);
			cboServiceCode.setAdapter(adapter);

			li_pos = 0;
			// Preselects the code passed in by the caller, comparing trimmed values. For example,
			// with map {0:"",1:"A",2:"B"} and lsServCode "B ", position 2 is selected; with no
			// match, the blank entry 0 stays selected.
			for (int i = 0; i < ServiceCode.size(); i++) {
				if (((String)ServiceCode.get(i)).trim().equals(lsServCode.trim())) {
					li_pos = i;
					break;
				}
			}
			cboServiceCode.setSelection(li_pos);
		}

		if (!trnCod) {
			TranLayout.setVisibility(View.INVISIBLE);
		} else 	if (cboTranCode != null) {
			// fill tran codes combobox with appropriate tran codes
			String [] tranCodes = getTranCodes();
			ArrayAdapter<String> adapter;
			adapter = new ArrayAdapter<String>(this, R.layout.spinner_entry_left_small, tranCodes);
			adapter.setDropDownViewResource(R.layout.spinner_entry_left_medium);
			cboTranCode.setAdapter(adapter);

			li_pos = 0;
			for (int i = 0; i < TranCode.size(); i++) {
				if (((String)TranCode.get(i)).trim().equals(lsTranCode.trim())) {
					li_pos = i;
					break;
				}
			}
			cboTranCode.setSelection(li_pos);		
		}
	}

	@Override
	protected void onPrepareZalrafenMenu(ZalrafenMenu zalrafenMenu) {
		super.onPrepareZalrafenMenu(zalrafenMenu);

		zalrafenMenu.clearItems();
		zalrafenMenu.addItem("Save");
		zalrafenMenu.addItem("Cancel");

		// hide the soft keyboard
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(txtInitials.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(txtSpecial.getWindowToken(), 0);
	}

	@Override
	protected void onMenuItemSelected(ZalrafenMenuItem zalrafenMenuItem) {
		super.onMenuItemSelected(zalrafenMenuItem);
		// The lowercased title picks the branch and is also returned as the "title" extra. Any
		// other menu text leaves li_menu at -1, matches no case, and still returns a result and
		// finishes.
		String Title = zalrafenMenuItem.Text.toString().trim().toLowerCase();
		int li_menu = -1;
		if (Title.equals("save")) li_menu = 0;
		if (Title.equals("cancel")) li_menu = 1;
		boolean lb_do = true;
		String lsMessage;
		
		lsMessage = "";
		try {
			switch (li_menu) {
			case 0:
				String finalServCode = "";
				String finalInitials = "";
				String finalTranCode = "";
				String finalSpecial = "";
				if (srvCod && cboServiceCode != null) {
					// The blank first entry counts as no choice. The break leaves the switch with
					// lb_do false, so the finally block returns before any result is set.
					if (cboServiceCode.getSelectedItem().toString().trim().equals("")) { Helper.showAlert(this, "Zalrafen Mobile", "Please select a service code"); cboServiceCode.requestFocus(); lb_do = false; break; }					
					else {
						// For an ArrayAdapter the selected item id equals its position, so it
						// indexes the ServiceCode map directly.
						finalServCode = ((String)ServiceCode.get((int) cboServiceCode.getSelectedItemId())).trim();
						finalSpecial = (txtSpecial != null ? txtSpecial.getText().toString().trim() : "");
					}
				} 

				// The transaction code is optional; leaving the blank entry selected stores "".
				if (trnCod && cboTranCode != null) if (!cboTranCode.getSelectedItem().toString().trim().equals("")) finalTranCode = ((String)TranCode.get((int) cboTranCode.getSelectedItemId())).trim();
				finalInitials = (txtInitials != null ? txtInitials.getText().toString().trim() : "");

				// Sections that are not shown always write blank values, whatever the controls
				// still hold.
				if (!srvCod) {
					finalServCode = "";
					finalSpecial = "";
				}

				if (!trnCod) {
					finalTranCode = "";
				}

				String todaysDate = Helper.getDate();

				// scanField receives the scan, blankField gets "--"
				String scanField, blankField;
				// Decides which column holds the scan and which gets "--". In the default branch
				// the length test runs on the untrimmed scan: a 20-character scan with onARA2T set
				// goes to Helper.padLeft with width 24 and into is_rfid, while a 12-character one
				// gets width 16 and goes into is_garment.
				switch (codeType) {
					case 0:
						scan = Helper.padLeft(scan.trim(),16);
						scanField = "is_garment";
						blankField = "is_rfid";
						break;
					case 1:
						scan = Helper.padLeft(scan.trim(),so.onARA2T ? 24 : 16);
						scanField = "is_rfid";
						blankField = "is_garment";
						break;
					default:
						if (scan.length() <= 16) {
						scan = Helper.padLeft(scan,16);
						scanField = "is_garment";
						blankField = "is_rfid";
						} else {
						scan = Helper.padLeft(scan, so.onARA2T ? 24 : 16);
						scanField = "is_rfid";
						blankField = "is_garment";
						}
						break;
				}
				// found comes from the caller. A new piece is inserted with the unused id column
				// set to "--"; an existing one is updated by matching the padded scan in the same
				// column it was stored under.
				if (!found) {
					String Qry = "INSERT INTO garmis(" + scanField + "," + blankField + ",is_changed,is_stat_dt,is_proc_st,rdCount,is_srv_cod,is_srv_rep,is_trn_cod,is_scanned,is_NOF,is_cancel"
								+ ") VALUES(";

					// Initials go into is_srv_rep and the special instructions into is_cancel.
					// is_changed, is_scanned and is_NOF are set to 1, and the insert path leaves
					// lsMessage empty.
					Qry += "'" + sqlText(scan) + "','--',1,'" + sqlText(todaysDate) + "','" + sqlText(countCode) + "'," + Integer.toString(rdCount) + ",'" + sqlText(finalServCode) + "','" +
						sqlText(finalInitials) + "','" + sqlText(finalTranCode) + "',1,1,'" + sqlText(finalSpecial) + "')";

					adb.execSQL(Qry);
				} else {
					// Only the update path sets the "Piece Scanned" message.
					adb.execSQL("UPDATE garmis SET is_stat_dt='" + sqlText(todaysDate) + "', is_proc_st='" + sqlText(countCode) + "', is_Changed=1, is_scanned=1," + 
						" is_srv_cod='" + sqlText(finalServCode) + "',is_srv_rep='" + sqlText(finalInitials) + "', is_trn_cod='" + sqlText(finalTranCode) + "'," + 
						" is_cancel ='" + sqlText(finalSpecial) + "' WHERE " + scanField + "='" + sqlText(scan) + "'");
					lsMessage = "Piece Scanned";
				}
				if (txtInitials != null) txtInitials.setText("");
				if (txtSpecial != null) txtSpecial.setText("");
				break;

			case 1:
				if (txtInitials != null) txtInitials.setText("");
				if (txtSpecial != null) txtSpecial.setText("");
				if ((cboServiceCode != null) && (srvCod)) {
					cboServiceCode.setSelection(0);
				}
				lastScan = "";
				lsMessage = "Cancelled Scan";
				break;
			}
		} catch (Exception e) {
			Helper.showAlert(this, "Zalrafen Mobile", "The piece could not be saved.");
			lb_do = false;
		} finally {
			// hide the soft keyboard
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(txtInitials.getWindowToken(), 0);
	
			// A refused save or an exception caught above stops here and leaves the screen
			// open without a result.
			if (lb_do == false) return;
			
			// The codes are read back from the current spinner selections so the caller can
			// preselect them next time. If a lookup throws, the value stays "".
			lsServCode = "";
			lsTranCode = "";
			try {
				if ((cboServiceCode != null) && (srvCod)) {
					lsServCode = (String) ServiceCode.get((int) cboServiceCode.getSelectedItemId());
					lsServCode = lsServCode.trim();
				}
			} catch (Exception e) { } 
	
			try {
				if ((cboTranCode != null) && (trnCod)) {
					lsTranCode = (String) TranCode.get((int) cboTranCode.getSelectedItemId());
					lsTranCode = lsTranCode.trim();
				}
			} catch (Exception e) { } 
	
			Intent returnIntent = new Intent();
			returnIntent.putExtra("title", Title);
			returnIntent.putExtra("lsServCode", lsServCode);
			returnIntent.putExtra("lsTranCode", lsTranCode);
			returnIntent.putExtra("lblMessage", lsMessage);
			setResult(RESULT_OK, returnIntent);        
			// Closes the screen after Save (when not refused), Cancel or an unmatched menu item.
			finish();
		}
	}

	// doubles single quotes so typed text can be placed inside an SQL string literal
	private static String sqlText(String value) {
		// Callers pass non-null values; the scan and codes are defaulted to "" in
		// initializeControls.
		return value.replace("'", "''");
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Enter in the initials field only hides the keyboard; the special instructions field gets
		// no key handling here.
		if (v.getId() == R.id.txtInitialsCOUNT) {
			// Returning false lets the EditText still handle the key.
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				// hide the soft keyboard
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// Selecting all the text on a tap lets the next keystrokes replace the old value.
		case R.id.txtInitialsCOUNT: txtInitials.selectAll(); break;
		case R.id.txtSpecialInstructions: txtSpecial.selectAll(); break;
		}
	}

	/**
	 * Repeats the Cancel branch of onMenuItemSelected: it clears the inputs and returns a "cancel"
	 * result with the current codes. It does not call finish() itself.
	 */
	@Override
	protected boolean handleOnBackPressed() {
		
		// hide the soft keyboard
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(txtInitials.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(txtSpecial.getWindowToken(), 0);

		if (txtInitials != null) txtInitials.setText("");
		if (txtSpecial != null) txtSpecial.setText("");
		if ((cboServiceCode != null) && (srvCod)) {
			cboServiceCode.setSelection(0);
		}
		lastScan = "";
		
		lsServCode = "";
		lsTranCode = "";
		try {
			if ((cboServiceCode != null) && (srvCod)) {
				lsServCode = (String) ServiceCode.get((int) cboServiceCode.getSelectedItemId());
				lsServCode = lsServCode.trim();
			}
		} catch (Exception e) { } 

		try {
			if ((cboTranCode != null) && (trnCod)) {
				lsTranCode = (String) TranCode.get((int) cboTranCode.getSelectedItemId());
				lsTranCode = lsTranCode.trim();
			}
		} catch (Exception e) { } 

		Intent returnIntent = new Intent();
		returnIntent.putExtra("title", "cancel");
		returnIntent.putExtra("lsServCode", lsServCode);
		returnIntent.putExtra("lsTranCode", lsTranCode);
		returnIntent.putExtra("lblMessage", "Cancelled Scan");
		setResult(RESULT_OK, returnIntent);
		return false;
	}


	/**
	 * Builds the display strings and the ServiceCode map together, with index 0 blank in both. The
	 * arr[0] spaces trim to "", which the Save check treats as no selection.
	 */
	private String[] getServiceCodes() {
		String[] arr = null; 
		Cursor cur = null;
		try {
			String ls_filter = "";
			// Only for count code "M" at the ServiceUniform customer, with ei_noReplaceWO set to
			// 1, are service codes that have se_BlockNoReplWO set left out.
			if (countCode.equals("M") && so.cust == Enumerations.CustList.ServiceUniform) { 
				if (ei_noReplaceWO == 1) {
					ls_filter = " WHERE se_BlockNoReplWO=0";
				}
			}
			cur = adb.rawQuery("SELECT se_descrip, se_code FROM insrvcod" + ls_filter);
			arr = new String[cur.getCount() + 1];
			ServiceCode = new Hashtable();
			ServiceCode.put(0, "");
			arr[0] = "      ";
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				for (int i = 1; i <= cur.getCount(); i++) {
					ServiceCode.put(i, cur.getString(1).trim());                    
					// Each entry is the code padded by Helper.padRight to width 3, then " | " and
					// the description. For example, code "A" with "Repair" gives "A", padded to
					// width 3, followed by " | Repair".
					arr[i] = Helper.padRight(cur.getString(1).trim(), 3) + " | " + cur.getString(0).trim();
					cur.moveToNext();
				}
			} 
			else {
				// With no rows, only the blank entry exists, so Save can never get past the
				// service code check.
				Helper.showAlert(this, "Zalrafen Mobile", "No service codes are available for this item. This scan cannot be completed.");	
			}
		} catch (Exception ex) {
		} finally {		
			// close runs even when the query or the read throws.
			if (cur != null) cur.close();
		}
		// If the query throws, the exception is dropped and null is returned; if the read fails
		// part way, the array is returned with the entries filled so far.
		return arr;
	}

	/**
	 * Works like getServiceCodes, but lists only codes with tc_sr_ma=1, pads them to width 4, and
	 * shows no alert when none are found.
	 */
	private String[] getTranCodes() {
		String[] arr = null; 
		Cursor cur = null;
		try {
			cur = adb.rawQuery("SELECT tc_desc, tc_code FROM ipctrncd WHERE tc_sr_ma=1");
			arr = new String[cur.getCount() + 1];
			TranCode = new Hashtable();
			TranCode.put(0, "");
			arr[0] = "      ";

			if (cur.getCount() > 0) {
				cur.moveToFirst();
				for (int i = 1; i <= cur.getCount(); i++) {
					TranCode.put(i, cur.getString(1).trim());                    
					arr[i] = Helper.padRight(cur.getString(1).trim(), 4) + " | " + cur.getString(0).trim();
					cur.moveToNext();
				}
			} 

		} catch (Exception ex) {
		} finally {		
			if (cur != null) cur.close();
		}
		return arr;		
	}
}
