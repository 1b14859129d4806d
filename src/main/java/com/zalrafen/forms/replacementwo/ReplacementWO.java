/*
 * Lets a user create replacement work order rows in the ReplWO table, either for one scanned
 * garment or for several garments picked through a customer, item and garment search chain.
 * setScreen loads the data the rest reads: system options in so, the grade list, the transaction
 * codes and rdCount. A scan, or a search result, fills ingarmis and runs validation checks.
 * processValidScan then shows the first garment's details and enables creation. createWO runs its
 * prompts in stages, and each dialog callback re-enters it at a later stage, until one row per
 * garment is inserted and the screen is reset. The fields ingarmis, canCreate, TransCode,
 * selectedCode and chargeAbuse carry state between these steps and across the asynchronous
 * dialogs.
 */
package com.zalrafen.forms.replacementwo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrafen.R;
import com.zalrafen.classes.ZalrafenDecimal;
import com.zalrafen.classes.ZalrafenMenuItem;
import com.zalrafen.classes.Enumerations;
import com.zalrafen.classes.GarmisRecord;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.global.CustomerSearch.CustomerSearch;
import com.zalrafen.global.CustomerSearch.CustomerSearchOptions;
import com.zalrafen.global.GarmentSearch.GarmentSearch;
import com.zalrafen.global.GarmentSearch.GarmentSearchOptions;
import com.zalrafen.global.ItemSearch.ItemSearch;
import com.zalrafen.global.ItemSearch.ItemSearchOptions;
import com.zalrafen.operations.Helper;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.parents.ZalrafenMenu;
import com.zalrafen.widgets.ZalrafenEditText;

/**
 * Acts as its own key listener, for Enter on the scan field, and its own click listener, for the
 * search, clear and create buttons.
 */
public class ReplacementWO extends ZalrafenForm implements View.OnKeyListener, View.OnClickListener {

	private ZalrafenEditText txtGarment, txtApprovedBy, txtGrade;
	private TextView lblGradeSpin, lblGrade, lblRagout;
	private TextView lblCustomerName, lblCustomerNumber, lblWearer, lblSKUSize;
	private TextView lblDescription, lblStatus, lblDamageCharge, lblDamageChargeAmt, lblBadge, lblBadgeSpin;
	private CheckBox chkRagout;
	private Spinner cboGrade, cboBadgeSpin;
	private static final int MENU_CREATE_WO = 0;
	/**
	 * True only between showLabels and the next hideLabels. It sets whether the menu item is
	 * enabled and what the search button opens.
	 */
	private boolean canCreate = false;
	private SystemOptions so;
	/**
	 * Index 0 holds the blank entry added by getGrades. The array is null if the grade query fails
	 * before the array is allocated.
	 */
	private String[] Grades;
	/**
	 * Read once in setScreen and written unchanged into every inserted row.
	 */
	private int rdCount;

	private Button cmdCreateWO, cmdClearSelected;
	private TextView cmdSearch;
	private ZalrafenEditText txtEmblem, txtBadge;
	private LinearLayout pGarmentsSelected;
	private TextView lblGarmentsSelected;
	
	// used for garment search
	private static final int ITEM_SEARCH_REQUEST = 2;
	private static final int GARMENT_SEARCH_REQUEST = 3;
	/**
	 * Holds the most recent garment search options. It is the fallback when a garment search
	 * returns no options of its own.
	 */
	private GarmentSearchOptions gso;

	private static final int CUSTOMER_SEARCH_REQUEST = 1; 
	/**
	 * The garments the work order will be created for. Element 0 drives every check and most of
	 * the display, even when several garments are selected.
	 */
	private GarmisRecord[] ingarmis;
	/**
	 * The trimmed scan text. The dialog callbacks reuse it after processGarmentScan has returned.
	 */
	private String GarmID;
	private String[] BadgeIDs;
	/**
	 * Rows of ipctrncd with tc_replwoAMA=1. TCList is the parallel display list, so an index into
	 * one is an index into the other.
	 */
	private Bundle[] TransCodes;
	private String[] TCList;
	private Spinner cboTransCode;	
	/**
	 * The trimmed first four characters of the chosen TCList entry. It is empty when no
	 * transaction codes exist.
	 */
	private String TransCode;
	/**
	 * Reset to false at stage 0 and set only by the stage-2 abuse prompt, so an earlier answer
	 * never carries into a new work order.
	 */
	private boolean chargeAbuse;
	/**
	 * Index into TransCodes for the chosen code, or -1 when there is none. A value of -1 makes
	 * createWO skip its no-replacement check.
	 */
	private int selectedCode;

	@Override
	protected void setScreen() {

		this.setContentView(R.layout.replacementwo);
		// Fills so here because initializeControls, showLabels, processValidScan and createWO all
		// read it.
		so = adb.getSystemOptions();
		Grades = getGrades();
		getTransactionCodes();
		// Fixed choices for the badge spinner, which is shown only for Doritex. createWO stores
		// the selected string as is.
		BadgeIDs = new String[] { "NAME", "COMP", "BOTH", "SPEC", "EMBR", "NONE" };
		rdCount = adb.getRDCount();
	}

	@Override
	protected void initializeControls() {

		txtGarment = (ZalrafenEditText) findViewById(R.id.txtGarment);
		txtApprovedBy = (ZalrafenEditText) findViewById(R.id.txtApprovedBy);

		lblGradeSpin = (TextView) findViewById(R.id.lblGradeSpin);
		cboGrade = (Spinner) findViewById(R.id.cboGrade);
		lblGrade = (TextView) findViewById(R.id.lblGrade);
		txtGrade = (ZalrafenEditText) findViewById(R.id.txtGrade);

		chkRagout = (CheckBox) findViewById(R.id.chkRagout);
		lblRagout = (TextView) findViewById(R.id.lblRagout);

		lblCustomerName = (TextView) findViewById(R.id.lblCustomerName);
		lblCustomerNumber = (TextView) findViewById(R.id.lblCustomerNumber);
		lblWearer = (TextView) findViewById(R.id.lblWearer);
		lblSKUSize = (TextView) findViewById(R.id.lblSKUSize);
		lblDescription = (TextView) findViewById(R.id.lblDescription);
		lblStatus = (TextView) findViewById(R.id.lblStatus);
		lblDamageCharge = (TextView) findViewById(R.id.lblDamageCharge);
		lblDamageChargeAmt = (TextView) findViewById(R.id.lblDamageChargeAmt);

		lblBadge = (TextView) findViewById(R.id.lblBadge);
		lblBadgeSpin = (TextView) findViewById(R.id.lblBadgeSpin);
		txtBadge = (ZalrafenEditText) findViewById(R.id.txtBadge);
		cboBadgeSpin = (Spinner) findViewById(R.id.cboBadge);
		txtEmblem = (ZalrafenEditText) findViewById(R.id.txtEmblem);

		cmdSearch = (TextView)findViewById(R.id.cmdSearch);
		pGarmentsSelected = (LinearLayout)findViewById(R.id.pGarmentsSelected);
		cmdClearSelected = (Button)findViewById(R.id.cmdClearSelected);
		lblGarmentsSelected = (TextView)findViewById(R.id.lblGarmentsSelected);
		
		cmdCreateWO = (Button) findViewById(R.id.cmdCreateWO);

		// Doritex picks a badge from a spinner, while other customers type it. createWO reads back
		// whichever control this branch shows.
		if (so.cust==Enumerations.CustList.Doritex) {
			lblBadgeSpin.setVisibility(View.VISIBLE);
			cboBadgeSpin.setVisibility(View.VISIBLE);
			lblBadge.setVisibility(View.GONE);
			txtBadge.setVisibility(View.GONE);
		} else {
			lblBadgeSpin.setVisibility(View.GONE);
			cboBadgeSpin.setVisibility(View.GONE);
			lblBadge.setVisibility(View.VISIBLE);
			txtBadge.setVisibility(View.VISIBLE);
		}

		// Even in text-box mode, cboGrade stays bound and processValidScan still sets its
		// selection. txtGrade is filled from that selection.
		if (so.rt_UseDefaultGrade) {
			// use a text box instead
			lblGradeSpin.setVisibility(View.GONE);
			cboGrade.setVisibility(View.GONE);
			lblGrade.setVisibility(View.VISIBLE);
			txtGrade.setVisibility(View.VISIBLE);
		} else {
			// use a spinner
			lblGradeSpin.setVisibility(View.VISIBLE);
			cboGrade.setVisibility(View.VISIBLE);
			lblGrade.setVisibility(View.GONE);
			txtGrade.setVisibility(View.GONE);
		}

		// setRagout applies its option first. hideLabels(false) then starts the screen with
		// everything disabled, without clearing the scan field.
		setRagout();
		hideLabels(false);

	}

	@Override
	protected void startEventHandlers() {

		// The null checks let a layout without one of these views still start.
		if (txtGarment != null) {
			txtGarment.setOnKeyListener(this);
		}
		if (cmdSearch!=null) {
			cmdSearch.setOnClickListener(this);
		}
		if (cmdClearSelected!=null) {
			cmdClearSelected.setOnClickListener(this);
		}
		if (cmdCreateWO!=null) {
			cmdCreateWO.setOnClickListener(this);
		}

	}

	@Override
	protected void bindData() {
		if (cboGrade != null) {
			// The spinner entries come from getGrades, so position 0 is the blank grade that
			// processValidScan falls back to.
			ArrayAdapter<String> aa = new ArrayAdapter<String>(this, R.layout.spinner_entry_left_medium, Grades);		
			aa.setDropDownViewResource(R.layout.spinner_entry_left_medium);
			cboGrade.setAdapter(aa);
		}
		if (cboBadgeSpin != null) {
			ArrayAdapter<String> aa = new ArrayAdapter<String>(this, R.layout.spinner_entry_left_medium, BadgeIDs);
			aa.setDropDownViewResource(R.layout.spinner_entry_left_medium);
			cboBadgeSpin.setAdapter(aa);
		}
	}

	/**
	 * Runs one query and returns a blank entry followed by each trimmed st_grade, in st_priorty
	 * order. For example, 3 rows give an array of length 4. Any exception is swallowed: if it
	 * happens before allocation the result is null, and if after, the array may be only partly
	 * filled. The cursor is closed in both cases.
	 */
	private String[] getGrades() {
		String[] list = null;
		Cursor c = null;

		try {
			c = adb.rawQuery("SELECT st_grade, st_fr_wash, st_to_wash FROM stgrade ORDER BY st_priorty;");
			list = new String[c.getCount() + 1];
			list[0] = " ";
			c.moveToFirst();
			for (int index = 1; index <= c.getCount(); index++) {
				list[index] = c.getString(0).trim();
				c.moveToNext();
			}
		} catch (Exception e) {
		} finally {
			if (c != null) c.close();
		}

		return list;
	}

	/**
	 * Each entry is the code padded with padRight to width 4, then "- " and the trimmed
	 * description. createWO and transactionPrompt rely on this layout, because they recover the
	 * code with substring(0, 4).trim().
	 */
	private void getTransactionCodes() {
		
		TCList = null;
		TransCodes = adb.getRecords("SELECT * FROM ipctrncd WHERE tc_replwoAMA=1 ORDER BY tc_code;");
		TCList = new String[TransCodes.length];
		
		for (int i = 0; i < TransCodes.length; i++) {
			TCList[i] = Helper.padRight(TransCodes[i].getString("tc_code").trim(), 4) + "- " + TransCodes[i].getString("tc_desc").trim();
		}
		
	}

	/**
	 * Returns the screen to its no-garment state: details hidden, inputs disabled, canCreate false
	 * and the create button disabled. With clearGarment it also empties and focuses the scan field
	 * and hides the multi-selection panel. ingarmis itself is left as it was.
	 */
	private void hideLabels(boolean clearGarment) {

		lblCustomerName.setVisibility(View.INVISIBLE);
		lblCustomerNumber.setVisibility(View.INVISIBLE);
		lblWearer.setVisibility(View.INVISIBLE);
		lblSKUSize.setVisibility(View.INVISIBLE);
		lblDescription.setVisibility(View.INVISIBLE);
		lblStatus.setVisibility(View.INVISIBLE);
		lblDamageCharge.setVisibility(View.INVISIBLE);
		lblDamageChargeAmt.setVisibility(View.INVISIBLE);

		cboGrade.setEnabled(false);
		txtApprovedBy.setEnabled(false);
		chkRagout.setEnabled(false);

		canCreate = false;

		if (clearGarment) {
			txtGarment.setText("");
			txtGarment.requestFocus();
			clearGarmentSelection();
		}

		cmdCreateWO.setEnabled(false);
	}

	/**
	 * Acts only when rt_noRagoutWO is set. Unchecking the box there makes createWO skip the abuse
	 * prompt and write a ragout value of 0.
	 */
	private void setRagout() {
		if (so.rt_noRagoutWO) {
			lblRagout.setVisibility(View.INVISIBLE);
			chkRagout.setVisibility(View.INVISIBLE);
			chkRagout.setChecked(false);
		}
	}

	/**
	 * Enables creation once a garment is shown. With several garments the status line is removed
	 * (GONE), because it would describe only the first one. The damage charge labels appear only
	 * for Roscoe with a single garment.
	 */
	private void showLabels(boolean multiple) {
		lblCustomerName.setVisibility(View.VISIBLE);
		lblCustomerNumber.setVisibility(View.VISIBLE);
		lblWearer.setVisibility(View.VISIBLE);
		lblSKUSize.setVisibility(View.VISIBLE);
		lblDescription.setVisibility(View.VISIBLE);

		if (multiple) {
			lblStatus.setVisibility(View.GONE);
		} else {
			lblStatus.setVisibility(View.VISIBLE);
		}

		if (so.cust == Enumerations.CustList.Roscoe && !multiple) {
			lblDamageCharge.setVisibility(View.VISIBLE);
			lblDamageChargeAmt.setVisibility(View.VISIBLE);
		}

		// In default-grade mode the spinner stays disabled, and the grade is taken from txtGrade
		// instead.
		if (!so.rt_UseDefaultGrade) cboGrade.setEnabled(true);
		txtApprovedBy.setEnabled(true);
		chkRagout.setEnabled(true);

		cmdCreateWO.setEnabled(true);

		canCreate = true;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent e) {

		// Responds only to the key-up of Enter on the scan field. processGarmentScan returns true
		// on every path, so that event is always consumed.
		if ((keyCode == KeyEvent.KEYCODE_ENTER) && (v.getId() == R.id.txtGarment)
				&& (e.getAction() == KeyEvent.ACTION_UP))
			return processGarmentScan();

		return false;
	}

	/**
	 * Handles the garment search result. This path calls processValidScan directly and does not
	 * run the discontinued, duplicate and cancelled checks that processGarmentScan applies to
	 * typed scans.
	 */
	private void processGarmentScans(GarmisRecord[] garmis) {
		
		if (garmis==null || garmis.length==0) {
			
			//do nothing
			
		} else if (garmis.length==1) {
			
			//simulate scan of single item
			String scan = garmis[0].BarcodeForDisplay();
			// Shows the RFID when the barcode is blank, so the scan field is never left empty for
			// a single garment.
			if (scan.trim().equals("")) scan = garmis[0].RFIDForDisplay();
			txtGarment.setText(scan);
			ingarmis = garmis;
			processValidScan();
			
		} else {
			
			// For several garments the scan field is emptied and disabled. It is only re-enabled
			// by hideLabels(true), through clearGarmentSelection.
			lblGarmentsSelected.setText(Integer.toString(garmis.length) + " Garments Selected");
			pGarmentsSelected.setVisibility(LinearLayout.VISIBLE);
			txtGarment.setText("");
			txtGarment.setEnabled(false);
			ingarmis = garmis;
			processValidScan(); //process the 1st garment or selected garments for display
			
		}
		
		
		
	}
	
	/**
	 * Looks up the scan as either a barcode or an RFID, then either rejects it, asks for
	 * confirmation or shows it. Every path returns true. When a dialog is shown, the method
	 * returns at once and the decision is made in the dialog's callback.
	 */
	private boolean processGarmentScan() {
		
		AlertDialog.Builder builder;

		GarmID = txtGarment.getText().toString().trim();

		// An empty scan only puts focus back on the field.
		if (GarmID.equals("")) {

			txtGarment.requestFocus();

		} else {
			
			Helper.hideSoftKeyboard(this);
			Helper.hideSoftKeyboard2(this, txtGarment);

			String sql;
			// The barcode is left-padded to 16 characters. The RFID is padded to 24 when onARA2T
			// is set and to 16 otherwise, so the same scan text is tried under both keys.
			sql = "SELECT * FROM garmis WHERE is_garment='" + Helper.aq(Helper.padLeft(GarmID, 16)) + "' OR is_rfid='" + Helper.aq(Helper.padLeft(GarmID, (so.onARA2T) ? 24:16)) + "';";
			ingarmis = GarmisRecord.LoadGarmisRecords(adb, sql);
			
			if (ingarmis.length > 0) {
				// Setting Found is what makes processValidScan fill in the details rather than
				// blank them.
				ingarmis[0].Found = true;
				if (ingarmis[0].Discontinued) {
					String desc, sku;

					sku = ingarmis[0].is_skugrup;
					desc = ingarmis[0].is_size_a.trim() + " "
							+ ingarmis[0].is_size_b.trim();

					Helper.showAlert(this, "Zalrafen Mobile", "SKU "
							+ sku.trim() + " " + desc.trim()
							+ " has been discontinued. The Replacement Work Order will NOT be created.");

					hideLabels(true);
					return true;

				} else if (ingarmis[0].is_replace) {
					Helper.showAlert(this, "Zalrafen Mobile", "Duplicate scan. Garment " + GarmID.trim() + " is on another replacement work order");
					hideLabels(true);
					return true;

				} else
				{
					
					String gammis;
					
					//check the other options
					gammis = ingarmis[0].is_garment;
					// Checks ReplWO under the barcode and then under the RFID. Each is padded by
					// the same width rule createWO uses for wo_GarmentID, so a match means an
					// existing row. Values that are blank or "--" are skipped.
					if (gammis != null && !gammis.trim().equals("") && !gammis.trim().equals("--")) {
						if (adb.getRecords("SELECT * FROM ReplWO WHERE wo_GarmentID='" + (Helper.padLeft(gammis.trim(), (so.onARA2T) ? 24:16)) + "';").length > 0) {
							Helper.showAlert(this, "Zalrafen Mobile", "Duplicate scan. Garment " + GarmID.trim() + " is on another replacement work order");
							hideLabels(true);
							return true;
						}
					}

					gammis = ingarmis[0].is_rfid;
					if (gammis != null && !gammis.trim().equals("") && !gammis.trim().equals("--")) {
						if (adb.getRecords("SELECT * FROM ReplWO WHERE wo_GarmentID='" + (Helper.padLeft(gammis.trim(), (so.onARA2T) ? 24:16)) + "';").length > 0) {
							Helper.showAlert(this, "Zalrafen Mobile", "Duplicate scan. Garment " + GarmID.trim() + " is on another replacement work order");
							hideLabels(true);
							return true;
						}
					}
									
					// A processing status of "C" means cancelled. Yes continues to
					// processValidScan and No clears the scan.
					if (ingarmis[0].is_proc_st.trim().equals("C")) {
						builder = new AlertDialog.Builder(this);
						builder.setTitle("Zalrafen Mobile");
						builder.setMessage("Garment is cancelled\n\nDo you still wish to create replacement work order?");
						builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										processValidScan();
									}
								});
						builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										hideLabels(true);
									}
								});
						builder.show();
					} else if (!ingarmis[0].is_flag.trim().equals("")) {
						builder = new AlertDialog.Builder(this);
						builder.setTitle("Zalrafen Mobile");
						builder.setMessage("Garment is pending cancelled\n\nDo you still wish to create replacement work order?");
						builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										processValidScan();
									}
								});
						builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										hideLabels(true);
									}
								});
						builder.show();
					} else {
						processValidScan();
					}

					return true;
				}

			} else { // if scan did not find a record in the garmis table

				String ItemID;
				
				// With no garmis row, ReplWO is still checked under the raw scan text, so an item
				// that was created as not found cannot be entered twice.
				ItemID = GarmID;
				if (ItemID != null && !ItemID.trim().equals("") && !ItemID.trim().equals("--")) {
					if (adb.getRecords("SELECT * FROM ReplWO WHERE wo_GarmentID='" + Helper.aq(Helper.padLeft(GarmID, (so.onARA2T) ? 24:16)) + "';").length > 0) {
						Helper.showAlert(this, "Zalrafen Mobile", "Duplicate scan. Garment " + GarmID.trim() + " is on another replacement work order");
						hideLabels(true);
						return true;
					}
				}
			
				// Hides the previous garment's details while the dialog is open.
				hideLabels(false);

				builder = new AlertDialog.Builder(this);
				builder.setTitle("Zalrafen Mobile");
				builder.setMessage("Garment not found. Do you wish to continue?");
				builder.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								ingarmis = new GarmisRecord[1];
								ingarmis[0] = new GarmisRecord(GarmID, GarmID);
								ingarmis[0].Found = false;
								processValidScan();

							}
						});
				builder.setNegativeButton("No",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								txtGarment.setText("");
								txtGarment.requestFocus();
							}
						});

				AlertDialog alert = builder.create();
				alert.show();

				return true;

			}
		}
		return true;
	}

	/**
	 * Fills the screen from ingarmis[0] and then calls showLabels, which enables creation.
	 * Customer, wearer, SKU and description always describe the first garment, even when several
	 * are selected.
	 */
	private void processValidScan() {
		
		Bundle[] records;

		if (ingarmis[0].Found) {
		
			lblCustomerName.setText(ingarmis[0].is_name.trim());
			lblCustomerNumber.setText(ingarmis[0].ABD());
			// Takes the wearer's name from the first invoice detail row for this customer id and
			// employee, joined to its header on invoice and date. Without such a row, only the
			// employee code is shown.
			records = adb.getRecords("SELECT hd_firstn, hd_lastn FROM rainvhdt, rainvhhd WHERE hh_invoice=hd_invoice AND hh_date=hd_date AND hh_cuid=" + Integer.toString(ingarmis[0].is_cuid) + " AND hd_empl='" + ingarmis[0].is_empl + "' LIMIT 1;");

			if (records.length > 0) {
				lblWearer.setText(ingarmis[0].is_empl.trim() + "  " + records[0].getString("hd_firstn").trim() + " " + records[0].getString("hd_lastn").trim());
			} else {
				lblWearer.setText("Wearer " + ingarmis[0].is_empl.trim());
			}

			lblSKUSize.setText(ingarmis[0].is_skugrup.trim() + "   " + ingarmis[0].is_size_a.trim() + "  " + ingarmis[0].is_size_b.trim());
			lblDescription.setText(ingarmis[0].is_desc.trim());
			
			if (ingarmis.length==1) {
				String sID = ingarmis[0].is_proc_st.trim();
				lblStatus.setText(sID + " - " + Helper.getStatusDescription(sID, adb) + " - " + Helper.sqlDateToReadableDate(ingarmis[0].is_stat_dt));
			}

			// Computes the damage charge, for Roscoe with a single garment only. The charge starts
			// from ei_brc plus, when cu_upchrg is set, ss_upchrg percent of it. For example, 20.00
			// with 10 becomes 22.00.
			if (so.cust == Enumerations.CustList.Roscoe && ingarmis.length==1) {
				ZalrafenDecimal damageCharge = new ZalrafenDecimal(ingarmis[0].ei_brc);
				
				if (ingarmis[0].cu_upchrg) {
					damageCharge.add(ZalrafenDecimal.multiplyValues(damageCharge, ingarmis[0].ss_upchrg).divide(100));
				}

				// Time worn is the days since is_dt_insv divided by 7, plus is_serv_wk. A result
				// of zero is raised to 1 week. Months are then weeks times 7 divided by 30.5.
				ZalrafenDecimal weeksWorn = new ZalrafenDecimal(Long.valueOf(Helper.daysBetween(Helper.getDate(ingarmis[0].is_dt_insv), Helper.getDate())));
				weeksWorn.divide(7);
				weeksWorn.add(ingarmis[0].is_serv_wk);

				if (weeksWorn.isEqualTo(0))	weeksWorn.setValue(1);
				ZalrafenDecimal monthsWorn = new ZalrafenDecimal(weeksWorn);
				monthsWorn.multiply(7).divide("30.5");				

				ZalrafenDecimal abuseFactor = new ZalrafenDecimal(1);

				// The abuse reduction applies only past cf_abu_delay months, with a nonzero life
				// (sg_expLife, or cf_abu_life when that is 0) and a nonzero cf_abu_freq. For
				// example, life 24 with freq 3 gives an interval of 8. Worn 14 months with delay 2
				// gives (14-2)/3 = 4, and 4/8 = 0.5, so the factor is 1-0.5 = 0.5 and 22.00
				// becomes 11.00.
				if ( (monthsWorn.isGreaterThan(so.cf_abu_delay)) && ((ingarmis[0].sg_expLife != 0) || (so.cf_abu_life != 0)) && (so.cf_abu_freq != 0) ) {
				
					ZalrafenDecimal abuseInterval = new ZalrafenDecimal();
					
					if (ingarmis[0].sg_expLife == 0) {
						abuseInterval.setValue(so.cf_abu_life);
					} else {
						abuseInterval.setValue(ingarmis[0].sg_expLife);
					}
					
					abuseInterval.divide(so.cf_abu_freq).roundDown();
	
					abuseFactor.setValue(monthsWorn.subtract(so.cf_abu_delay).divide(so.cf_abu_freq).roundDown());
					abuseFactor.divide(abuseInterval);
					abuseFactor.setValue(ZalrafenDecimal.subtractValues(1, abuseFactor));
				}

				damageCharge.multiply(abuseFactor).round(2);

				// A charge under 1 is raised to 1 when cu_billrecycle is set.
				if (damageCharge.isLessThan(1) && ingarmis[0].cu_billrecycle) {
					damageCharge.setValue(1);
				}

				// Insurance zeroes the charge for damage SKUs. That happens for a stopped employee
				// (em_stop_dt set) at an active customer (cu_stopdt empty) with cu_insurStopped.
				// It also happens for an active employee with cu_insurActive. Both checks run
				// after the minimum of 1, so they override it.
				if ((ingarmis[0].sg_damage == true) && (ingarmis[0].cu_insur) && (!Helper.EmptyDate(ingarmis[0].em_stop_dt)) && (Helper.EmptyDate(ingarmis[0].cu_stopdt)) && (ingarmis[0].cu_insurStopped)) {
					damageCharge.setValue(0);
				}

				if ((ingarmis[0].sg_damage == true) && (ingarmis[0].cu_insur) && (Helper.EmptyDate(ingarmis[0].em_stop_dt)) && (ingarmis[0].cu_insurActive)) {
					damageCharge.setValue(0);
				}

				lblDamageChargeAmt.setText(damageCharge.toString("$#0.00"));
			} else {
				lblDamageChargeAmt.setText("");
			}

			// Uses the employee's issue grade and falls back to the customer's when that is blank.
			String theGrade = ingarmis[0].em_iss_grd.trim();
			if (theGrade.equals("")) {
				theGrade = ingarmis[0].cu_iss_grd.trim();
			}

			int i = 0;
			// Entries are compared after trimming, so an empty grade matches the blank entry at 0.
			// With no match, the blank entry at 0 is selected.
			while (i < Grades.length && !Grades[i].trim().equals(theGrade)) {
				i++;
			}
			if (i >= Grades.length) {
				i = 0;
			}
			cboGrade.setSelection(i);
			
			if (so.rt_UseDefaultGrade) {
				// Copies the selected spinner entry, so when no grade matched, the text box
				// receives the blank entry " ".
				txtGrade.setText(cboGrade.getSelectedItem().toString());
			}
			

		} else {
			
			// This branch is for a not-found garment: the details are blanked and the grade is
			// reset to the blank entry.
			lblCustomerName.setText("");
			lblCustomerNumber.setText("");
			lblWearer.setText("");
			lblSKUSize.setText("");
			lblDescription.setText("");
			lblStatus.setText("");
			lblDamageChargeAmt.setText("");
			cboGrade.setSelection(0);
			
		}

		// Passes true when more than one garment is selected, which hides the status line.
		showLabels( (ingarmis.length>1) ? true:false );
		if ((so.cust == Enumerations.CustList.Roscoe) && (!ingarmis[0].Found || ingarmis.length>1)) {
			// no damage charge value was calculated, so don't display
			// label
			lblDamageCharge.setVisibility(View.INVISIBLE);
		}

		// Puts focus on the approval field when cf_wo_appr is set, because createWO will refuse an
		// empty approval.
		if (so.cf_wo_appr) txtApprovedBy.requestFocus();

	}

	@Override
	protected void onPrepareZalrafenMenu(ZalrafenMenu menu) {
		super.onPrepareZalrafenMenu(menu);
		
		// Adds the single item only on the first call. Later calls only update its enabled state
		// from canCreate.
		if (menu.itemCount()==0) menu.addItem("Create Work Order", MENU_CREATE_WO);
		menu.getItemAt(0).enabled = canCreate;
	}
	
	@Override
	protected void onMenuItemSelected(ZalrafenMenuItem menuItem) {
		super.onMenuItemSelected(menuItem);
		
		// The menu item and the create button both enter createWO at stage 0.
		if (menuItem.ID==MENU_CREATE_WO) createWO(0);
		
	}
	
	/**
	 * Works in stages. Stage 0 checks approval and picks a transaction code, stage 1 checks the
	 * no-replacement message, stage 2 asks about abuse, and stage 3 inserts the rows. Any stage
	 * that shows a dialog returns, and its callback calls back in with the next stage number, so
	 * each earlier check is not repeated.
	 */
	private void createWO(int stageNum) {
		
		
		if (stageNum<=0) {

			// Approval is required only when cf_wo_appr is set and the field is enabled. A blank
			// value stops the process and moves focus to the field.
			if (!so.cf_wo_appr ||
				!txtApprovedBy.isEnabled() || 
				!txtApprovedBy.getText().toString().trim().equals("")) {
				//do nothing
			} else {
				Helper.showAlert(this, "Zalrafen Mobile", "Approved by field is required");
				txtApprovedBy.requestFocus();
				return;
			}

			chargeAbuse = false;
			// Several codes open the picker, which resumes at stage 1. A single code is used
			// without asking. With none, the code is empty and selectedCode -1 skips the stage-1
			// check.
			if (TransCodes.length>1) {	
				//prompt for transaction code
				transactionPrompt();
				return;
			} else if (TransCodes.length==1) {
				selectedCode = 0;
				TransCode = TCList[0].substring(0, 4).trim();
			} else {
				selectedCode = -1;
				TransCode = "";
			}

		}
		
		// Stage 1 applies only to a found garment with a chosen code whose tc_NoReplMsg is "1", on
		// a customer with cu_NoReplace. cf_rwo_allow decides whether the user may override the
		// message or is simply stopped.
		if (stageNum<=1 &&
				ingarmis[0].Found == true && 
				selectedCode>-1 && 
				TransCodes.length>selectedCode && 
				TransCodes[selectedCode].getString("tc_NoReplMsg").equals("1") == true && 
				ingarmis[0].cu_NoReplace == true) {	
			//check for no replacement message from transaction code
			//if replacements are allowed, display the message with Yes and No.
			//If Yes, continue creating the work order
			//if No, exit and reset selection

			if (so.cf_rwo_allow) {
				
				DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which==DialogInterface.BUTTON_POSITIVE) {				
							// Yes resumes at stage 2, so this message is not shown again.
							createWO(2);
						} else if (which==DialogInterface.BUTTON_NEGATIVE) {
							hideLabels(true);
						}				
					}
					
				};

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Zalrafen Mobile");
				builder.setMessage(ingarmis[0].cu_NoReplMsg.trim() + "\n\nDo you wish to continue?");
				builder.setPositiveButton("Yes", dialogClickListener);
				builder.setNegativeButton("No", dialogClickListener);
				builder.show();
				return;
			} else {
				Helper.showAlert(this, "Zalrafen Mobile", ingarmis[0].cu_NoReplMsg.trim());
				hideLabels(true);
				return;
			}
			
		}
		
		// Asked only when ragout is checked and ma_abu_ro is set. Either answer records
		// chargeAbuse and resumes at stage 3.
		if (stageNum<=2 && chkRagout.isChecked() && so.ma_abu_ro) {
			
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					if (which==DialogInterface.BUTTON_POSITIVE) {				
						chargeAbuse = true;
					} else if (which==DialogInterface.BUTTON_NEGATIVE) {
						chargeAbuse = false;
					}				
					
					createWO(3);
				}
				
			};
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Zalrafen Mobile");
			builder.setMessage("Charge abused?");
			builder.setPositiveButton("Yes", dialogClickListener);
			builder.setNegativeButton("No", dialogClickListener);
			builder.show();
			return;
		}
		
		if (stageNum<=3) {

			String garm, grade, emblem, badgeID;
			int order;

			for (GarmisRecord garmis : ingarmis) {

				// Re-reads the maximum on each pass, so the garments get consecutive order
				// numbers. For example, a maximum of 5 with 3 garments gives 6, 7 and 8.
				order = adb.getInt("SELECT MAX(wo_order) FROM ReplWO;") + 1;

				// The key prefers the barcode and falls back to the RFID when the barcode is blank
				// or "--". It is padded by the same rule as the duplicate lookups.
				garm = garmis.is_garment;
				if (garm.trim().equals("") || garm.trim().equals("--"))
					garm = garmis.is_rfid;

				// Grade, badge and emblem are read from the screen on every pass, so all garments
				// in one work order share the same values.
				if (so.rt_UseDefaultGrade) {
					grade = txtGrade.getText().toString();
				} else {
					grade = cboGrade.getSelectedItem().toString();
				}

				if (so.cust == Enumerations.CustList.Doritex) {
					badgeID = (String) cboBadgeSpin.getSelectedItem();
				} else {
					badgeID = txtBadge.getText().toString();
				}

				emblem = txtEmblem.getText().toString();

				// getSelectedItem can return null when the spinner has no selection, so an empty
				// grade is stored instead.
				if (grade == null) grade = "";
				
				adb.execSQL("INSERT INTO ReplWO(wo_GarmentID, rdCount, wo_order, wo_grade, wo_ApprovedBy, wo_ragout, wo_TC, wo_abuse, wo_NotFound, wo_BadgeID, wo_Emblem) VALUES('"
						+ Helper.aq(Helper.padLeft(garm.trim(), (so.onARA2T) ? 24:16)) + "', "
						+ Integer.toString(rdCount) + ", "
						+ Integer.toString(order) + ", '"
						+ Helper.aq(grade) + "', '"
						+ Helper.aq(txtApprovedBy.getText().toString().trim()) + "', "
						+ ((chkRagout.isChecked()) ? "1":"0") + ", '" 
						+ TransCode + "', " 
						+ ((chargeAbuse) ? "1":"0") + ", " 
						+ ((!garmis.Found) ? "1":"0") + ", '"
						+ Helper.aq(badgeID) + "', '"
						+ Helper.aq(emblem) + "');");
			}

			// Resets the scan, the selection, the grade, the badge and the emblem. The approval
			// text and the ragout box keep their values for the next work order.
			hideLabels(true);
			Toast.makeText(this, "Work Order Created", Toast.LENGTH_SHORT).show();

			if (so.rt_UseDefaultGrade)
				txtGrade.setText("");
			else
				cboGrade.setSelection(0);
			
			if (so.cust==Enumerations.CustList.Doritex) {
				cboBadgeSpin.setSelection(0);
			} else {
				txtBadge.setText("");
			}
			
			txtEmblem.setText("");

		}
	}

	/**
	 * Shows a spinner of TCList in a dialog that cannot be cancelled. The preselected entry is the
	 * one whose code matches cf_rwo_tcMobile, or cf_rwo_tc when that is blank, and otherwise entry
	 * 0. The OK callback resumes createWO at stage 1.
	 */
	private void transactionPrompt() {

		int x, selected;
		String preselected;

		selected = 0;

		preselected = so.cf_rwo_tcMobile.trim();
		if (preselected.equals("")) preselected = so.cf_rwo_tc.trim();
		
		if (!preselected.equals("")) {
			for (x = 0; x < TCList.length; x++) {
				if (TCList[x].substring(0, 4).trim().equals(preselected)) {
					selected = x;
					break;
				}
			}
		}

		LinearLayout tcldg = new LinearLayout(this);

		cboTransCode = new Spinner(ReplacementWO.this);

		ArrayAdapter<String> aa = new ArrayAdapter<String>(this, R.layout.spinner_entry_left_small, TCList);
		aa.setDropDownViewResource(R.layout.spinner_entry_left_medium);
		cboTransCode.setAdapter(aa);
		cboTransCode.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		cboTransCode.setSelection(selected);

		tcldg.addView(cboTransCode);

		AlertDialog.Builder tclga = new AlertDialog.Builder(ReplacementWO.this);
		tclga.setTitle("Choose Transaction Code");
		tclga.setCancelable(false);
		tclga.setIcon(0);
		tclga.setView(tcldg);
		tclga.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						String choice;

						if (which == DialogInterface.BUTTON_POSITIVE) {
							choice = (String) cboTransCode.getSelectedItem();
							// A null choice, or an entry whose code part is blank, shows an error
							// whose OK reopens this picker. The work order can only move on with a
							// non-empty code.
							if (choice == null) {
								TransCode = "";
								selectedCode = -1;
							} else {
								TransCode = choice.substring(0, 4).trim();
								selectedCode = cboTransCode.getSelectedItemPosition();
							}

							if (TransCode.equals("")) {
								AlertDialog.Builder tcerr = new AlertDialog.Builder(ReplacementWO.this);
								tcerr.setTitle("Zalrafen Mobile");
								tcerr.setIcon(android.R.drawable.ic_dialog_alert);
								tcerr.setMessage("Please select a transaction code");
								tcerr.setCancelable(false);
								tcerr.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												transactionPrompt();
											}
										});
								tcerr.show();
							} else {								
								// Clears the dialog's spinner reference once its value has been
								// read.
								cboTransCode = null;			
								createWO(1);
							}
						}
					}
				});
		tclga.show();

	}

	@Override
	public void onClick(View view) {
		
		switch (view.getId()) {
		
			case R.id.cmdSearch:
				// When several garments are already selected, the search reopens the garment
				// search seeded with them so the selection can be changed. Otherwise the chain
				// starts again from the customer search.
				if (canCreate) {
					//reopen the garment search when several garments are selected
					if (ingarmis == null || ingarmis.length<=1) {			
						doCustomerSearch();
					} else {
						doGarmentSearch(ingarmis);
					}
				} else {
					doCustomerSearch();
				}
				break;
				
			case R.id.cmdClearSelected:
				// Clearing goes through hideLabels(true), which also empties the scan field and
				// re-enables it.
				hideLabels(true);				
				break;
				
			case R.id.cmdCreateWO: //button
				createWO(0);
				break;
				
		}
	}
	
	private void clearGarmentSelection() {
		pGarmentsSelected.setVisibility(LinearLayout.GONE);
		txtGarment.setEnabled(true);
	}
	
	/**
	 * Starts the chain: the customer result opens the item search, and the item result opens the
	 * garment search, each through onActivityResult.
	 */
	private void doCustomerSearch() {
		Intent intent = new Intent(this, CustomerSearch.class);
		CustomerSearchOptions options = new CustomerSearchOptions();
		options.GarmentsOnly = true;
		intent.putExtra("Options", options);
		startActivityForResult(intent, CUSTOMER_SEARCH_REQUEST);
	}
	
	/**
	 * Limits the item search to garment items that allow replacement, excluding discontinued ones,
	 * and marks it as being for a replacement work order.
	 */
	private void doItemSearch(int cuid, int duid) {
		Intent intent = new Intent(this, ItemSearch.class);
		ItemSearchOptions options = new ItemSearchOptions(cuid, duid);
		options.GarmentsOnly = true;
		options.AllowedReplacementsOnly = true;
		options.IncludeDiscontinued = false;
		options.IsReplacementWorkOrder=true;
		intent.putExtra("Options", options);
		startActivityForResult(intent, ITEM_SEARCH_REQUEST);
	}
	
	private void doGarmentSearch(int cuid, int duid, String empl, String sku, String sizeA, String sizeB, int itemID) {
		// Keeps the options in gso, so a cancelled garment search can go back to the item search
		// for the same customer.
		gso = new GarmentSearchOptions(cuid, duid, empl, sku, sizeA, sizeB, itemID);		
		doGarmentSearch(gso);
	}
	
	private void doGarmentSearch(GarmisRecord[] selectedGarments) {
		// Takes the customer, employee, SKU, sizes and item from the first selected garment, and
		// passes the whole current selection so it can be edited.
		gso = new GarmentSearchOptions(selectedGarments[0].is_cuid, selectedGarments[0].is_duid, selectedGarments[0].is_empl, selectedGarments[0].is_skugrup, selectedGarments[0].is_size_a, selectedGarments[0].is_size_b, selectedGarments[0].is_ItemID);
		gso.selectedGarments = selectedGarments;
		doGarmentSearch(gso);
	}
	
	/**
	 * Sets the options shared by every garment search: multiple selection, no discontinued
	 * garments, no garments with existing replacements, and sorting by status date, newest first.
	 * Cancelled garments are included unless mp_NoCancelledGarmsOnExchange is set.
	 */
	private void doGarmentSearch(GarmentSearchOptions options) {
		Intent intent = new Intent(this, GarmentSearch.class);
		options.AllowedReplacementsOnly = true;
		options.IncludeDiscontinued = false;
		options.IncludeGarmsWithExistingReplacements = false;
		options.SelectMultiple = true;
		options.IncludeCancelled = !so.mp_NoCancelledGarmsOnExchange;
		options.SortOrder = GarmentSearchOptions.SortOrderOptions.STATUS_DATE_DESC;		
		intent.putExtra("Options", options);
		startActivityForResult(intent, GARMENT_SEARCH_REQUEST);
	}
	
	/**
	 * Moves through the search chain. An accepted customer leads to the item search, and a
	 * cancelled one ends the chain. A cancelled item search goes back to the customer search. A
	 * cancelled garment search goes back to the item search.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		super.onActivityResult(requestCode, resultCode, data);
	    
	    Bundle extras;
	    
	    switch (requestCode) {
	    	 	
	    	 case CUSTOMER_SEARCH_REQUEST:
	    		 
	    		if (resultCode == RESULT_OK) { 
	    			extras = data.getExtras();	
	    			if (extras != null && extras.containsKey("Options")) {
	    				CustomerSearchOptions options = (CustomerSearchOptions)extras.getSerializable("Options");
	    				doItemSearch(options.Cuid, options.Duid);
	    			} 
	    		}				
	    		break;
	    		
	    	case ITEM_SEARCH_REQUEST:
	    		
	    		if (resultCode == RESULT_OK) { //get selected item search options and display list of matching garments			
	    			extras = data.getExtras();	
	    			if (extras != null && extras.containsKey("Options")) {
	    				ItemSearchOptions options = (ItemSearchOptions)data.getExtras().getSerializable("Options");
	    				doGarmentSearch(options.Cuid, options.Duid, options.Empl, options.SKU, options.SizeA, options.SizeB, options.ItemID);
	    			} 
	    		} else {
	    			doCustomerSearch();
	    		}
	    		break;
	    		
	    	case GARMENT_SEARCH_REQUEST:
	    		
	    		if (resultCode == RESULT_OK) {
			    	 // An accepted garment search is read without null checks, so it must return
			    	 // its options in the extras.
			    	 processGarmentScans(((GarmentSearchOptions)data.getExtras().getSerializable("Options")).selectedGarments);
	    		} else {
	    			GarmentSearchOptions options;
	    			if (data==null) {
	    				// Without returned options, the last options saved in gso decide which
	    				// item search to reopen.
	    				options = gso;
	    			} else {
	    				extras = data.getExtras();
	    				if (extras==null || !extras.containsKey("Options")) {
	    					options = gso;
	    				} else {
	    					options = (GarmentSearchOptions)extras.getSerializable("Options");
	    				}
	    			}
	    			if (options==null) { //shouldn't happen
	    				doCustomerSearch();
	    			} else {
		    			doItemSearch(options.Cuid, options.Duid);
	    			}
	    		}
	    		 
	    }
	 
	}

	
	
}
