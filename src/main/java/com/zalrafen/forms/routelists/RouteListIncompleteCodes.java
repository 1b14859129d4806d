/*
 * Lets the user close a route list as incomplete by picking a reason code from a spinner. On
 * screen setup it reads the list's identity from the intent extras. It then loads every code and
 * description from the RouteListIncompleteCodes table into a map and shows each pair as "code |
 * description". On OK it splits the code back out of the selected text and passes it to
 * RouteListOperations.finishList with no initials or signature. Cancel closes the screen without
 * writing anything.
 */
package com.zalrafen.forms.routelists;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.zalrafen.R;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.operations.RouteListOperations;
import com.zalrafen.parents.ZalrafenForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class RouteListIncompleteCodes extends ZalrafenForm implements View.OnClickListener{

	private Spinner cboIncompleteCode;
	private Button cmdOk;
	private Button cmdCancel;
	/**
	 * These three values come from the caller's extras under the keys listInfo, listCode and
	 * listID, and are passed unchanged to finishList.
	 */
	private Bundle listInfo;
	private String listCode;
	private int listID;
	private SystemOptions so;
	private RouteListOperations rlOps;
	/**
	 * Maps code to description; because it is a HashMap, the spinner shows entries in the map's
	 * iteration order rather than the query's row order.
	 */
	private HashMap<String, String> incompleteCodes;
	
	@Override
	protected void setScreen() {
		// The caller must supply extras; all three keys are read from them below.
		Bundle extras = getIntent().getExtras();
		setContentView(R.layout.route_list_incomplete_codes);
		
		so = adb.getSystemOptions();
		rlOps = new RouteListOperations(adb);
		listInfo = extras.getBundle("listInfo");
		listCode = extras.getString("listCode");
		listID = extras.getInt("listID");
	}

	@Override
	protected void initializeControls() {
		cboIncompleteCode = (Spinner)findViewById(R.id.cboIncompleteCode);
		cmdOk = (Button)findViewById(R.id.cmdOk);
		cmdCancel = (Button)findViewById(R.id.cmdCancel);
	}

	@Override
	protected void startEventHandlers() {
		cmdOk.setOnClickListener(this);
		cmdCancel.setOnClickListener(this);
	}

	@Override
	protected void bindData() {
		incompleteCodes = getIncompleteCodes();
		String[] spinnerValues = createSpinnerValues();
		ArrayAdapter<String> codesAdapter = new ArrayAdapter<String>(this, 
				R.layout.spinner_entry_left_small, spinnerValues);
		codesAdapter.setDropDownViewResource(R.layout.spinner_entry_left_medium);	
		cboIncompleteCode.setAdapter(codesAdapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cmdOk:
			// When the table held no codes the spinner has no selection, so OK does nothing and
			// the screen stays open.
			if (cboIncompleteCode.getSelectedItem() == null) break;
			writeRecord();
			this.finish();
			break;
		case R.id.cmdCancel:
			this.finish();
			break;
		}
	}
	
	/**
	 * A later row with a duplicate code overwrites the earlier description. Any exception is
	 * swallowed, so the caller gets whatever was collected before the failure, possibly an empty
	 * map. The cursor is still closed in finally.
	 */
	private HashMap<String, String> getIncompleteCodes() {
		HashMap<String, String> incompleteCodes = new HashMap<String, String>();
		Cursor c = null;
		try {
			c = adb.rawQuery("SELECT ic_incompleteCode, ic_description FROM RouteListIncompleteCodes");
			if (c.getCount() > 0) {
				c.moveToFirst();
				// Starts on the first row and advances after each put, so the loop reads exactly
				// getCount rows.
				for (int i = 1; i <= c.getCount(); i++) {
					incompleteCodes.put(c.getString(0), c.getString(1));
					c.moveToNext();
				}
			}
		} catch (Exception e) {
		} finally {
			if (c != null) c.close();
		}
		return incompleteCodes;
	}
	
	private String[] createSpinnerValues() {		
        ArrayList<String> spinnerItems = new ArrayList<String>();
        Iterator<String> keys = incompleteCodes.keySet().iterator();
		while (keys.hasNext()) {			
			String key = keys.next();
			// For example, code "NA" with description "Not available" becomes "NA | Not
			// available", which getCodeFromSpinner later parses.
			spinnerItems.add(key + " | " + incompleteCodes.get(key));			
		}
        return spinnerItems.toArray(new String[spinnerItems.size()]);
	}
	
	private String getCodeFromSpinner() {
		String spinnerSelection = (String)cboIncompleteCode.getSelectedItem();
		// split takes a regex, so the pipe is escaped to match it literally; "NA | Not available"
		// splits to "NA " and " Not available", and trimming the first part gives "NA".
		return spinnerSelection.split("\\|")[0].trim();
	}
	
	private void writeRecord() {
		String incompleteCode = getCodeFromSpinner();
		// Finishes the list with empty initials and a null signature, passing the chosen code as
		// the last argument.
		rlOps.finishList(listCode, listID, listInfo, "", null, incompleteCode);
	}

}
