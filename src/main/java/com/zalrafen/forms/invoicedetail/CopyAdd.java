/*
 * Copies one invoice detail line to another wearer by inserting a row into the copyadd table, then
 * hands the result back to the calling screen. setScreen reads the invoice, date, line and
 * optional SKU and wearer from the intent and loads the source detail record and the invoice
 * header record; bindData fills the size, wearer, transaction-code, grade and badge spinners from
 * those records and lookup tables. Choosing OK validates the screen and either saves at once
 * through okClick or first opens AncillaryCharges with a preview of the wearer id, saving when
 * that activity returns RESULT_OK. Picking "New Wearer" slides open a panel of name, locker, badge
 * and contact fields; its height is measured once and then animated through the panel's bottom
 * margin.
 */
package com.zalrafen.forms.invoicedetail;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.ZalrafenMenuItem;
import com.zalrafen.classes.Enumerations;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.operations.Helper;
import com.zalrafen.operations.InvoiceDetailOperations;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.parents.ZalrafenMenu;
import com.zalrafen.widgets.ZalrafenEditText;

public class CopyAdd extends ZalrafenForm implements TextView.OnEditorActionListener
{
	/**
	 * System options read in setScreen; their flags choose the extra columns, the default grade,
	 * the badge handling and the validation rules used across the screen.
	 */
	private SystemOptions so;
	/**
	 * newWearer holds the optional "Wearer" extra (never null after setScreen) and is used only to
	 * preselect that wearer in cboWearer.
	 */
	private String Invoice, Date, SKU, newWearer;
	private int Line;
	/**
	 * rainvhdt is the single detail line being copied and rainvhhd its invoice header; both are
	 * loaded in setScreen and read by bindData, validScreen, saveCopyAdd and okClick.
	 */
	private Bundle rainvhdt, rainvhhd;
	
	/**
	 * Sizes runs parallel to cboSize shifted by one, because spinner item 0 is a blank entry.
	 * WearerList runs parallel to cboWearer: slot 0 is an empty Bundle, and the last slot,
	 * matching "New Wearer", is never filled or read.
	 */
	private Bundle[] Sizes, WearerList;
	private Spinner cboWearer, cboTranCode, cboMinGrade, cboReqGrade, cboSize, cboBadge;
	private TextView lblBadge, lblBadgeDoritex, lblSize;
	private ZalrafenEditText txtFirstName, txtLastName, txtEmblem, txtLocker, txtBadge, txtQuantity, txtSpecialIns1, txtSpecialIns2, txtSpecialIns3, txtSpecialIns4;
	
	private TableLayout pNewWearer;
	/**
	 * Stays 0 until onWindowFocusChanged measures the laid-out panel; ExpandAnimation uses it as
	 * the distance the panel slides.
	 */
	private int wearerPanelHeight = 0;
	
	private ZalrafenEditText aetPhoneNumber, aetCellNumber, aetEmail;
	
	/**
	 * Loads every record the later steps depend on, so bindData and saveCopyAdd can read rainvhdt
	 * and rainvhhd without further checks.
	 */
	@Override protected void setScreen()
	{
		so = adb.getSystemOptions();
		
	    Bundle b = getIntent().getExtras();
	    Invoice = b.getString("Invoice");
	    Date = b.getString("Date");
	    Line = b.getInt("Line");
	    SKU = b.getString("SKU");
	    // Without onARA2T the column is selected as a literal 0 so hd_ItemID always exists; the OK
	    // path parses it as an integer.
	    rainvhdt = adb.getRecord("SELECT hd_sku, hd_duid, hd_empl, hd_size_a, hd_size_b, su_supergr, " + (so.onARA2T ? "" : "0 AS ") + "hd_ItemID, ei_spec1, ei_spec2, ei_spec3, ei_spec4 FROM rainvhdt WHERE TRIM(hd_invoice)='" + Helper.aq(Invoice.trim()) + "' AND hd_date='" + Helper.aq(Date) + "' AND hd_line=" + Integer.toString(Line) + ";");
	    
	    // A missing SKU extra falls back to the source line's SKU; bindData calls SKU.trim(), so
	    // SKU must be non-null from here on.
	    if(SKU == null)
	    	SKU = rainvhdt.getString("hd_sku");
	    
	    newWearer = b.getString("Wearer");
	    // Defaulting to "" lets bindData call equals on it without a null check.
	    if(newWearer == null)
	    	newWearer = "";
	    
	    // Header values used later: the customer issue grade for the default required grade, the
	    // locker flags for validation, and the customer id for the default-grade lookup and
	    // AncillaryCharges.
	    rainvhhd = adb.getRecord("SELECT cu_iss_grd, hh_prt_lk, hh_cuid, cu_RequireLocker, cu_RequireLockerUnique FROM rainvhhd WHERE TRIM(hh_invoice)='" + Helper.aq(Invoice.trim()) + "' AND hh_date='" + Helper.aq(Date) + "';");
	    
	    InvoiceDetailOperations.setFrame(this, adb, so, Invoice, Date, Line, R.layout.copyadd, true, true);
	}
	
	@Override protected void initializeControls()
	{
		cboSize = (Spinner) findViewById(R.id.cboSize);
		cboWearer = (Spinner) findViewById(R.id.cboWearer);
		cboReqGrade = (Spinner) findViewById(R.id.cboReqGrade);
		cboMinGrade = (Spinner) findViewById(R.id.cboMinGrade);
		cboTranCode = (Spinner) findViewById(R.id.cboTranCode);
		
		txtFirstName = (ZalrafenEditText) findViewById(R.id.txtFirstName);
		txtLastName = (ZalrafenEditText) findViewById(R.id.txtLastName);
		txtEmblem = (ZalrafenEditText) findViewById(R.id.txtEmblem);
		txtLocker = (ZalrafenEditText) findViewById(R.id.txtLocker);
		txtBadge = (ZalrafenEditText) findViewById(R.id.txtBadge);
		txtQuantity = (ZalrafenEditText) findViewById(R.id.txtQuantity);
		
		txtSpecialIns1 = (ZalrafenEditText) findViewById(R.id.txtSpecialIns1);
		txtSpecialIns2 = (ZalrafenEditText) findViewById(R.id.txtSpecialIns2);
		txtSpecialIns3 = (ZalrafenEditText) findViewById(R.id.txtSpecialIns3);
		txtSpecialIns4 = (ZalrafenEditText) findViewById(R.id.txtSpecialIns4);
		
		lblSize = (TextView) findViewById(R.id.lblSize);
		pNewWearer = (TableLayout) findViewById(R.id.pNewWearer);
		cboBadge = (Spinner) findViewById(R.id.cboBadge);
		lblBadge = (TextView) findViewById(R.id.lblBadge);
		lblBadgeDoritex = (TextView) findViewById(R.id.lblBadgeDoritex);
		
		aetPhoneNumber = (ZalrafenEditText) findViewById(R.id.aetPhoneNumber);
		aetCellNumber = (ZalrafenEditText) findViewById(R.id.aetCellNumber);
		aetEmail = (ZalrafenEditText) findViewById(R.id.aetEmail);
	}

	@Override protected void startEventHandlers()
	{
		// Shows the new-wearer panel only when the selected text is exactly "New Wearer" after
		// trimming; any other choice, or no selection, collapses it.
		this.cboWearer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				String s = (String) cboWearer.getSelectedItem();
				if(s != null && s.trim().equals("New Wearer"))
					showHideWearerInfo(true);
				else
					showHideWearerInfo(false);
			}

			public void onNothingSelected(AdapterView<?> parent)
			{
				showHideWearerInfo(false);
			}
		});

		this.txtFirstName.setOnEditorActionListener(this);

		// When focus leaves the first-name field and all three route options are on, the first
		// name is copied into the badge field, overwriting whatever it held.
		this.txtFirstName.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			public void onFocusChange(View view, boolean hasFocus)
			{
				String fName = txtFirstName.getText().toString();
				if(so.rt_invoice && so.rt_wo && so.rt_CopyFNameBadgeID && !hasFocus)
					txtBadge.setText(fName);
			}
		});
		
		this.txtLastName.setOnEditorActionListener(this);
		this.txtEmblem.setOnEditorActionListener(this);
		this.txtLocker.setOnEditorActionListener(this);
		this.txtBadge.setOnEditorActionListener(this);
		this.txtQuantity.setOnEditorActionListener(this);
		
		this.txtSpecialIns1.setOnEditorActionListener(this);
		this.txtSpecialIns2.setOnEditorActionListener(this);
		this.txtSpecialIns3.setOnEditorActionListener(this);
		this.txtSpecialIns4.setOnEditorActionListener(this);
		
		aetPhoneNumber.setOnEditorActionListener(this);
		aetCellNumber.setOnEditorActionListener(this);
		aetEmail.setOnEditorActionListener(this);
		
		// saveCopyAdd strips only spaces from these two fields before storing them.
		this.aetPhoneNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		this.aetCellNumber.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
	}
	
	/**
	 * Measures the panel once, after the window gains focus and layout has given it a real height.
	 * If the height is still 0 the check repeats on the next focus gain. The panel is hidden only
	 * after a positive height is known, so ExpandAnimation has a distance to slide.
	 */
	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus && wearerPanelHeight == 0)
		{
			if(pNewWearer != null)
			{
				wearerPanelHeight = pNewWearer.getHeight();
				if(wearerPanelHeight > 0)
					pNewWearer.setVisibility(View.GONE);
			}
		}
	}
	
	@Override protected void bindData()
	{
		// Bound once: coming back from AncillaryCharges keeps the entries okClick saves.
		if(WearerList != null)
			return;
		if(cboSize != null)
		{
			// Only sizes that are not discontinued for this SKU group are listed. Spinner position
			// p maps to Sizes[p - 1]; for example, position 3 reads Sizes[2], and position 0 is
			// the blank entry.
			Sizes = adb.getRecords("SELECT DISTINCT TRIM(ss_size_a) AS ss_size_a, TRIM(ss_size_b) AS ss_size_b FROM inskusiz WHERE ss_discontinued=0 AND TRIM(ss_skugrup) = '" + Helper.aq(SKU.trim()) + "' ORDER BY ss_size_a, ss_size_b;");
			// With no sizes the spinner and its label are hidden, and getSizes and saveCopyAdd
			// then return blank sizes.
			if(Sizes.length == 0)
			{
				cboSize.setVisibility(View.GONE);
				if(lblSize != null)
					lblSize.setVisibility(View.GONE);
			} else
			{
				String[] saSizes = new String[Sizes.length + 1];
				saSizes[0] = "";
				for(int x = 0; x < Sizes.length; x++)
					saSizes[x + 1] = Helper.padRight(Sizes[x].getString("ss_size_a").trim(), 3) + " " + Helper.padRight(Sizes[x].getString("ss_size_b").trim(), 3);
				ArrayAdapter<CharSequence> adpJob = new ArrayAdapter<CharSequence>(this, R.layout.spinner_entry_left_small, saSizes);
				adpJob.setDropDownViewResource(R.layout.spinner_entry_left_medium);
				cboSize.setAdapter(adpJob);
			}
		}

		if(cboWearer != null)
		{
			String qInvoice = Helper.aq(Invoice.trim());
			String qSKU = Helper.aq(SKU.trim());
			// b1 holds wearers already on this invoice and date who have no line with this SKU on
			// the invoice and no copyadd row for it yet. Ids '0' and blank are excluded, as are
			// rows whose SKU is INSPGM.
			Bundle[] b1 = adb.getRecords("SELECT DISTINCT hd_empl, hd_firstn, hd_lastn FROM rainvhdt WHERE TRIM(hd_invoice) = '" + qInvoice + "' AND hd_date='" + Helper.aq(Date) + "' AND hd_empl NOT IN (SELECT hd_empl FROM rainvhdt WHERE TRIM(hd_invoice)='" + qInvoice + "' AND TRIM(hd_sku) = '" + qSKU + "') AND TRIM(hd_empl) NOT IN (SELECT TRIM(ca_empl) FROM copyadd WHERE TRIM(ca_invoice)='" + qInvoice + "' AND TRIM(ca_sku)='" + qSKU + "') AND TRIM(hd_empl)<>'0' AND TRIM(hd_empl)<>'' AND TRIM(hd_sku) <> 'INSPGM' ORDER BY hd_empl;");
			// b2 holds wearers who so far exist only in copyadd on this invoice, who do not yet
			// have this SKU there and who have no detail line on the invoice. They are flagged
			// PendingNew so that saveCopyAdd copies their stored details.
			Bundle[] b2 = adb.getRecords("SELECT DISTINCT ca_empl, ca_firstn, ca_lastn FROM copyadd WHERE TRIM(ca_invoice)='" + qInvoice + "' AND TRIM(ca_empl) NOT IN (SELECT TRIM(ca_empl) FROM CopyAdd WHERE TRIM(ca_invoice)='" + qInvoice + "' AND TRIM(ca_sku)='" + qSKU + "') AND TRIM(ca_empl) NOT IN (SELECT TRIM(hd_empl) FROM rainvhdt WHERE TRIM(hd_invoice)='" + qInvoice + "') AND TRIM(ca_empl)<>'0' ORDER BY ca_empl;");
			
			// Two extra slots surround the results. For example, 3 rows in b1 and 2 in b2 give
			// length 7: blank at 0, b1 at 1 to 3, b2 at 4 and 5, and "New Wearer" at 6.
			WearerList = new Bundle[b1.length + b2.length + 2];
			WearerList[0] = new Bundle();
			
			String[] saWearers = new String[WearerList.length];
			int newLoc = -1;
			
			saWearers[0] = "";
			for(int x = 0; x < b1.length; x++)
			{
				saWearers[x + 1] = Helper.padRight(b1[x].getString("hd_empl").trim(), 7) + b1[x].getString("hd_firstn").trim() + " " + b1[x].getString("hd_lastn").trim();
				WearerList[x + 1] = new Bundle();
				WearerList[x + 1].putString("Wearer", b1[x].getString("hd_empl").trim());
				WearerList[x + 1].putString("FirstN", b1[x].getString("hd_firstn").trim());
				WearerList[x + 1].putString("LastN", b1[x].getString("hd_lastn").trim());
				WearerList[x + 1].putBoolean("PendingNew", false);
				// Records the spinner position of the wearer passed in through the intent, so that
				// wearer is preselected below.
				if(!newWearer.equals("") && newWearer.trim().equals(b1[x].getString("hd_empl").trim()))
					newLoc = x + 1;
			}

			for(int x = 0; x < b2.length; x++)
			{
				saWearers[x + 1 + b1.length] = Helper.padRight(b2[x].getString("ca_empl").trim(), 7) + b2[x].getString("ca_firstn").trim() + " " + b2[x].getString("ca_lastn").trim();
				WearerList[x + 1 + b1.length] = new Bundle();
				WearerList[x + 1 + b1.length].putString("Wearer", b2[x].getString("ca_empl").trim());
				WearerList[x + 1 + b1.length].putString("FirstN", b2[x].getString("ca_firstn").trim());
				WearerList[x + 1 + b1.length].putString("LastN", b2[x].getString("ca_lastn").trim());
				WearerList[x + 1 + b1.length].putBoolean("PendingNew", true);
				if(!newWearer.equals("") && newWearer.trim().equals(b2[x].getString("ca_empl").trim()))
					newLoc = x + 1 + b1.length;
			}
			
			saWearers[saWearers.length - 1] = "New Wearer";
			
			ArrayAdapter<CharSequence> adpJob = new ArrayAdapter<CharSequence>(this, R.layout.spinner_entry_left_small, saWearers);
			adpJob.setDropDownViewResource(R.layout.spinner_entry_left_medium);
			cboWearer.setAdapter(adpJob);
			
			if(newLoc >= 0)
			{
				cboWearer.setSelection(newLoc);
			}
		}

		if(cboTranCode != null)
		{
			// Labels take the form "code - description"; getTC recovers the code by splitting on
			// the dash.
			Bundle[] b = adb.getRecords("SELECT tc_code, tc_desc FROM ipctrncd WHERE tc_sr_ma=1 AND tc_future=0;");
			String[] saTC = new String[b.length];
			for(int x = 0; x < b.length; x++)
				saTC[x] = Helper.padRight(b[x].getString("tc_code").trim(), 3) + " - " + b[x].getString("tc_desc").trim();
			ArrayAdapter<CharSequence> adpJob = new ArrayAdapter<CharSequence>(this, R.layout.spinner_entry_left_small, saTC);
			adpJob.setDropDownViewResource(R.layout.spinner_entry_left_medium);
			cboTranCode.setAdapter(adpJob);
		}
		
		// Both grade spinners share one adapter whose item 0 is blank. The required grade defaults
		// to the customer's issue grade, or to the first real grade when there is no match; the
		// minimum grade stays on the blank entry.
		if(cboReqGrade != null || cboMinGrade != null)
		{
			Bundle[] b = adb.getRecords("SELECT st_grade FROM stgrade;");
			String[] saSizes = new String[b.length + 1];

			saSizes[0] = "";
			int iSlct = -1;
			String custIssueGrade = rainvhhd.getString("cu_iss_grd").trim();
			for(int x = 0; x < b.length; x++)
			{
				saSizes[x + 1] = b[x].getString("st_grade").trim();
				
				if(saSizes[x + 1].equals(custIssueGrade))
					iSlct = x + 1;
			}
			
			ArrayAdapter<CharSequence> adpJob = new ArrayAdapter<CharSequence>(this, R.layout.spinner_entry_left_small, saSizes);
			adpJob.setDropDownViewResource(R.layout.spinner_entry_left_medium);
			if(cboReqGrade != null)
			{
				cboReqGrade.setAdapter(adpJob);
			
				if(iSlct >= 0)
					cboReqGrade.setSelection(iSlct);
				else if(b.length > 0)
					cboReqGrade.setSelection(1);
			}
			if(cboMinGrade != null)
				cboMinGrade.setAdapter(adpJob);
		}
		
		// All four badge views must exist. For two of the so.cust values a spinner replaces the
		// free-text badge: one offers a fixed list of six codes, the other lists the BadgeID table
		// after a blank first entry. Every other value hides the spinner and keeps the text field.
		if(cboBadge != null && txtBadge != null && lblBadge != null && lblBadgeDoritex != null)
		{
			if(so.cust == Enumerations.CustList.Doritex)
			{
				txtBadge.setVisibility(View.GONE);
				lblBadge.setVisibility(View.GONE);
				
				String[] saAcct = { "BOTH", "NONE", "NAME", "COMP", "EMBR", "SPEC" };
				
				ArrayAdapter<CharSequence> adpAccount = new ArrayAdapter<CharSequence>(this, R.layout.spinner_entry_left_small, saAcct);
				adpAccount.setDropDownViewResource(R.layout.spinner_entry_left_medium);
				cboBadge.setAdapter(adpAccount);
			} else if(so.cust == Enumerations.CustList.CadillacUniform)
			{
				txtBadge.setVisibility(View.GONE);
				lblBadge.setVisibility(View.GONE);
				
				Bundle[] dBadgeID = adb.getRecords("SELECT * FROM BadgeID");
				
				String[] BadgeIDs = new String[dBadgeID.length + 1];
				BadgeIDs[0] = "";
				int iCount = 0;
				
				for(Bundle b: dBadgeID)
				{
					iCount += 1;
					BadgeIDs[iCount] = b.getString("bg_ID");
				}
				
				ArrayAdapter<CharSequence> adpAccount = new ArrayAdapter<CharSequence>(this, R.layout.spinner_entry_left_small, BadgeIDs);
				adpAccount.setDropDownViewResource(R.layout.spinner_entry_left_medium);
				cboBadge.setAdapter(adpAccount);
			} else
			{
				cboBadge.setVisibility(View.GONE);
				lblBadgeDoritex.setVisibility(View.GONE);
			}
		}
		
		// Special instructions start from the source line's text. Whatever the user leaves here is
		// written by every insert path in saveCopyAdd.
		if(txtSpecialIns1 != null)
			txtSpecialIns1.setText(rainvhdt.getString("ei_spec1"));
		if(txtSpecialIns2 != null)
			txtSpecialIns2.setText(rainvhdt.getString("ei_spec2"));
		if(txtSpecialIns3 != null)
			txtSpecialIns3.setText(rainvhdt.getString("ei_spec3"));
		if(txtSpecialIns4 != null)
			txtSpecialIns4.setText(rainvhdt.getString("ei_spec4"));
	}

	/**
	 * Request code 0 is the AncillaryCharges launch in onMenuItemSelected; a successful return
	 * finishes the copy through okClick, which validates again and saves for real.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == 0 && resultCode == RESULT_OK)
			okClick();
	}

	@Override protected void onPrepareZalrafenMenu(ZalrafenMenu menu)
	{
		super.onPrepareZalrafenMenu(menu);
		
	  	menu.clearItems();
		menu.addItem("OK");
		menu.addItem("Cancel");
	}
	
	/**
	 * Because of the short-circuit, Cancel never runs validation, while OK proceeds only when
	 * validScreen passes.
	 */
	@Override protected void onMenuItemSelected(ZalrafenMenuItem item)
	{
		super.onMenuItemSelected(item);
		
		if(item.Text.equals("Cancel") || validScreen())
		{
			if(item.Text.equals("OK"))
			{
				if(so.rt_ancillary)
				{
					Intent intent = new Intent(this, AncillaryCharges.class);
					String[] a = getSizes();
					intent.putExtra("SizeA", a[0]);
					intent.putExtra("SizeB", a[1]);
					intent.putExtra("SKU", SKU);
					// With save false, saveCopyAdd builds the insert without running it and
					// returns the wearer id it would use. For a new wearer, okClick later computes
					// the same NEW number only if copyadd is unchanged in the meantime.
					intent.putExtra("Wearer", saveCopyAdd(false));
					intent.putExtra("duid", rainvhdt.getString("hd_duid"));
					intent.putExtra("cuid", rainvhhd.getString("hh_cuid"));
					intent.putExtra("SuperGroup", rainvhdt.getString("su_supergr"));
					intent.putExtra("TC", getTC());
					intent.putExtra("ItemID", Integer.parseInt(rainvhdt.getString("hd_ItemID").trim()));
					startActivityForResult(intent, 0);
				} else
				{
					okClick();
				}
			} else if(item.Text.equals("Cancel"))
			{
				cancelClick();
			}
		}
	}
	
	/**
	 * Validates again because it is also reached from onActivityResult, then inserts the row and
	 * looks up where the caller should go next. The result carries the saved wearer id and either
	 * the first remaining line for the source line's wearer or -1 when none is left.
	 */
	private void okClick()
	{
		if(!validScreen())
			return;
		
		String wearer = saveCopyAdd(true);
		
		// Collects the SKUs already queued in copyadd for the saved wearer into a quoted list. The
		// fixed charge SKUs are always appended after the loop's trailing comma, so the IN list is
		// valid even when the query returns no rows.
		Bundle[] b = adb.getRecords("SELECT DISTINCT ca_sku FROM copyadd WHERE TRIM(ca_invoice)='" + Helper.aq(Invoice.trim()) + "' AND ca_empl='" + Helper.aq(wearer) + "'");
		String sku = "";
		for(Bundle s:b)
			sku += "'" + Helper.aq(s.getString("ca_sku")) + "', ";
		sku += "'   FINCHG ', '    FINCH ', '   INSPGM ', '   INSURI ', '    UPCHG '";

		// Finds detail lines of the source line's wearer that are not discontinued and whose SKU
		// is not in that list; only the first row returned is used.
		Bundle[] bNextLine = adb.getRecords("SELECT hd_line FROM rainvhdt WHERE TRIM(hd_invoice)='" + Helper.aq(Invoice.trim()) + "' AND hd_date='" + Helper.aq(Date) + "' AND hd_empl='" + Helper.aq(rainvhdt.getString("hd_empl")) + "' AND NOT hd_sku IN (" + sku + ") AND (Discontinued=0);");

		Intent i = new Intent();
		i.putExtra("Wearer", wearer);
		if (bNextLine.length == 0)
			i.putExtra("NextLine", -1);
		else
			i.putExtra("NextLine", Integer.parseInt(bNextLine[0].getString("hd_line")));
				
		this.setResult(RESULT_OK, i);
		finish();
	}
	
	/**
	 * Returns RESULT_CANCELED without touching copyadd.
	 */
	private void cancelClick()
	{
		this.setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * Checks are made in order and stop at the first failure, which shows an alert and focuses the
	 * offending field. Name, locker and badge rules apply only to "New Wearer"; the quantity check
	 * applies to every wearer.
	 */
	private boolean validScreen()
	{
		String wearer = (String) cboWearer.getSelectedItem();
		if(wearer == null || wearer.trim().equals(""))
		{
			Helper.showAlert(this, "Route Desk", "Please select a wearer");
			cboWearer.requestFocus();
			return false;
		}
		
		if(wearer.trim().equals("New Wearer"))
		{
			if(txtFirstName.getText().toString().trim().equals(""))
			{
				Helper.showAlert(this, "Route Desk", "Please enter a first name");
				txtFirstName.requestFocus();
				return false;
			}

			if(txtLastName.getText().toString().trim().equals(""))
			{
				Helper.showAlert(this, "Route Desk", "Please enter a last name");
				txtLastName.requestFocus();
				return false;
			}
			
			// For one customer value, a locker is required when the header's hh_prt_lk is "1",
			// independent of cu_RequireLocker.
			if(so.cust == Enumerations.CustList.Budget && rainvhhd.getString("hh_prt_lk").equals("1") && txtLocker.getText().toString().trim().equals(""))
			{
				Helper.showAlert(this, "Route Desk", "Please enter a locker");
				txtLocker.requestFocus();
				return false;
			}
			
			if(rainvhhd.getString("cu_RequireLocker").equals("1"))
			{
				if(txtLocker.getText().toString().trim().equals(""))
				{
					Helper.showAlert(this, "Route Desk", "Please enter a locker");
					txtLocker.requestFocus();
					return false;
				}
				
				// A badge ID is required only for one customer value, and only when the header
				// requires lockers.
				if(txtBadge.getText().toString().trim().equals("") && so.cust == Enumerations.CustList.ServiceUniform)
				{
					Helper.showAlert(this, "Route Desk", "Please enter a badge ID");
					txtBadge.requestFocus();
					return false;
				}

				// A locker counts as taken if any detail line on this invoice and date, or any
				// copyadd row on this invoice, already uses it. Both cursors are closed before the
				// result is checked.
				if(rainvhhd.getString("cu_RequireLockerUnique").equals("1"))
				{
					Cursor cur1 = adb.rawQuery("SELECT COUNT(*) FROM rainvhdt WHERE TRIM(hd_invoice) = '" + Helper.aq(Invoice.trim()) + "' AND hd_date='" + Helper.aq(Date) + "' AND TRIM(hd_locker)='"+ Helper.aq(txtLocker.getText().toString().trim()) +"'");
					Cursor cur2 = adb.rawQuery("SELECT COUNT(*) FROM copyadd WHERE TRIM(ca_invoice) = '" + Helper.aq(Invoice.trim()) + "' AND TRIM(ca_locker)='"+ Helper.aq(txtLocker.getText().toString().trim()) +"'");
				
					cur1.moveToFirst();
					cur2.moveToFirst();
					int iCount1 = cur1.getInt(0);
					int iCount2 = cur2.getInt(0);
					cur1.close();
					cur2.close();
				
					if(iCount1 > 0 || iCount2 > 0)
					{
						Helper.showAlert(this, "Route Desk", "Locker '" + txtLocker.getText().toString().trim() + "' already in use, please select a unique locker.");
						txtLocker.requestFocus();
						return false;
					}
				}
			}
		}
		
		// Input that does not parse leaves qty at -1 and fails. For example, "abc" and "-2" are
		// rejected, while "0" passes.
		int qty = -1;
		try { qty = Integer.parseInt(txtQuantity.getText().toString().trim()); } catch (Exception e){ }
		
		if(qty < 0)
		{
			Helper.showAlert(this, "Route Desk", "Please enter a valid quantity");
			txtQuantity.requestFocus();
			return false;
		}

		return true;
	}
	
	/**
	 * Returns the code part of the selected transaction label, for example "AB " from "AB  - Add";
	 * no selection or any exception gives "".
	 */
	private String getTC()
	{
		try
		{
			String s = (String) cboTranCode.getSelectedItem();
			if(s == null)
				return "";
			String[] sPts = s.split("-");
			return sPts[0].trim();
		} catch(Exception ex){ }
		
		return "";
	}
	
	/**
	 * Returns {sizeA, sizeB} for the selected spinner position p from Sizes[p - 1], or two blanks
	 * when no sizes exist or the blank entry is selected. saveCopyAdd repeats this mapping inline,
	 * so the two must change together.
	 */
	private String[] getSizes()
	{
		String[] s = new String[2];

		if (Sizes == null || Sizes.length == 0)
		{
			s[0] = "";
			s[1] = "";
		} else
		{
			int iSlct = cboSize.getSelectedItemPosition();
			if(iSlct < 1)
			{
				s[0] = "";
				s[1] = "";
			} else
			{
				s[0] = Sizes[iSlct - 1].getString("ss_size_a");
				s[1] = Sizes[iSlct - 1].getString("ss_size_b");
			}
		}
		return s;
	}
	
	/**
	 * Builds one copyadd INSERT along one of three paths: a wearer already on the invoice, a
	 * pending wearer known only from copyadd, or a brand-new wearer. The statement is executed
	 * only when save is true, and the returned id is the value written to ca_empl.
	 */
	private String saveCopyAdd(boolean save)
	{
		int iSlct = cboWearer.getSelectedItemPosition();
		// This local boolean shadows the newWearer field; from here on it means the "New Wearer"
		// entry is selected.
		boolean newWearer = ((String) cboWearer.getSelectedItem()).trim().equals("New Wearer");
		int iQty = txtQuantity.getIntValue();
		
		String sWearer;
		String sSQL;
		String sTC = getTC();
		String sSizeA;
		String sSizeB;
		
		String dFirstN, dLastN;
		
		if (Sizes == null || Sizes.length == 0)
		{
			sSizeA = "";
			sSizeB = "";
		} else
		{
			int iSize = cboSize.getSelectedItemPosition();
			if(iSize < 1)
			{
				sSizeA = "";
				sSizeB = "";
			} else
			{
				sSizeA = Sizes[iSize - 1].getString("ss_size_a");
				sSizeB = Sizes[iSize - 1].getString("ss_size_b");
			}
		}
		
		if(!newWearer)
		{
			// iSlct is a real wearer position here, because validScreen has already rejected the
			// blank entry at 0.
			sWearer = WearerList[iSlct].getString("Wearer").trim();
			dFirstN = WearerList[iSlct].getString("FirstN").trim();
			dLastN = WearerList[iSlct].getString("LastN").trim();
			
			if(WearerList[iSlct].getBoolean("PendingNew"))
			{
				// A pending wearer's emblem, locker, badge number, grades and contact details are
				// copied from an existing copyadd row for that wearer that has a locker. The new
				// row therefore repeats what was entered when that wearer was created.
				Bundle bCopyAdd = adb.getRecord("SELECT ca_emblem, ca_locker, ca_ss_num, ca_reqgrd, ca_mingrd, phone_number, cell_number, email FROM CopyAdd WHERE TRIM(ca_invoice)='" + Helper.aq(Invoice.trim()) + "' AND TRIM(ca_empl) = '" + Helper.aq(sWearer.trim()) + "' AND ca_locker IS NOT NULL;");
				// Column order differs between the insert paths: this one and the new-wearer path
				// list ca_origsizeb before ca_origsizea. The values follow each path's own column
				// list, so edits must keep each list and its values aligned.
				sSQL = "INSERT INTO copyadd (ca_invoice, rdCount, ca_duid, ca_empl, ca_sku, ca_size_a, ca_size_b, ca_firstn, ca_lastn, ca_emblem, ca_locker, ca_qty, ca_trn_cd, ca_ss_num, ca_reqgrd, ca_mingrd, ca_origsizeb, ca_origsizea, ca_origempl, ca_specIns1, ca_specIns2, ca_specIns3, ca_specIns4" + (so.onARA2T ? ", ca_origItemID" : "") +
						", phone_number, cell_number, email) VALUES " +
						"('" + Helper.aq(Invoice) + "', " + Integer.toString(adb.getRDCount()) + ", " + rainvhdt.getString("hd_duid") + ", '" + Helper.aq(sWearer) + "', '" + Helper.aq(SKU) + "', " +
						"'" + Helper.aq(sSizeA) + "', '" + Helper.aq(sSizeB) + "', " +
						"'" + Helper.aq(dFirstN) + "', '" + Helper.aq(dLastN) + "', " +
						"'" + Helper.aq(bCopyAdd.getString("ca_emblem")) + "', '" + Helper.aq(bCopyAdd.getString("ca_locker")) + "', " + Integer.toString(iQty) + ", '" + Helper.aq(sTC) + "', " +
						"'" + Helper.aq(bCopyAdd.getString("ca_ss_num")) + "', '" + Helper.aq(bCopyAdd.getString("ca_reqgrd")) + "', '" + Helper.aq(bCopyAdd.getString("ca_mingrd")) + "', '" + Helper.aq(rainvhdt.getString("hd_size_b")) + "', " +
						"'" + Helper.aq(rainvhdt.getString("hd_size_a")) + "', '" + Helper.aq(rainvhdt.getString("hd_empl")) + "', '" + Helper.aq(txtSpecialIns1.getText().toString()) + "', '" + Helper.aq(txtSpecialIns2.getText().toString()) + "', '" + Helper.aq(txtSpecialIns3.getText().toString()) + "', '" + Helper.aq(txtSpecialIns4.getText().toString()) + "'" +
						(so.onARA2T ? ", " + rainvhdt.getString("hd_ItemID") : "") + ", '" + Helper.aq(bCopyAdd.getString("phone_number")) + "', '" + Helper.aq(bCopyAdd.getString("cell_number")) + "', '" + Helper.aq(bCopyAdd.getString("email")) + "');";
			} else
			{
				String sReqGrade = "";
				
				// With the default-grade option on, the required grade is looked up from the
				// wearer's earlier lines for the same customer. If no row exists, the exception is
				// swallowed and the grade stays "".
				if (so.rt_UseDefaultGrade)
				{
					Cursor cur1 = null;
					try{
						cur1 = adb.rawQuery("SELECT DISTINCT em_iss_grd, cu_iss_grd FROM rainvhdt INNER JOIN rainvhhd ON hd_invoice = hh_invoice WHERE TRIM(hd_empl) = '" + Helper.aq(sWearer) + "' AND hh_cuid = " + rainvhhd.getString("hh_cuid") + " AND em_iss_grd IS NOT NULL AND cu_iss_grd IS NOT NULL;");
						cur1.moveToFirst();

						// Wearer's issue grade, falling back to the customer's when blank
						String dGrade1 = cur1.getString(0);
						sReqGrade = dGrade1;
						if (dGrade1 != null)
						{
							sReqGrade = dGrade1.trim();
							if (sReqGrade.equals(""))
							{
								String dGrade = cur1.getString(1);
								
								sReqGrade = dGrade;
								if (dGrade != null)
									sReqGrade = dGrade.trim();
							}
						}
					} catch(Exception ex)
					{ }
					finally
					{
						if(cur1 != null)
							cur1.close();
					}
				}
				
				// The padded id is both inserted and returned, and okClick matches ca_empl against
				// it without trimming.
				sWearer = Helper.padLeft(sWearer, 6);
				
				// ca_origItemID and ca_reqgrd are appended to the column list only when their
				// options are on, and their values are appended in the same order at the end.
				sSQL = "INSERT INTO copyadd (ca_invoice, rdCount, ca_duid, ca_empl, ca_sku, ca_size_a, ca_size_b, ca_firstn, ca_lastn, ca_qty, ca_trn_cd, ca_origsizea, ca_origsizeb, ca_origempl, ca_specIns1, ca_specIns2, ca_specIns3, ca_specIns4" + (so.onARA2T ? ", ca_origItemID" : "") + (so.rt_UseDefaultGrade ? ", ca_reqgrd" : "") + ") VALUES " +
					"('" + Helper.aq(Invoice) + "', " + Integer.toString(adb.getRDCount()) + ", " + rainvhdt.getString("hd_duid") + ", '" + Helper.aq(sWearer) + "', '" + Helper.aq(SKU) + "', " +
					"'" + Helper.aq(sSizeA) + "', '" + Helper.aq(sSizeB) + "', " +
					"'" + Helper.aq(dFirstN) + "', '" + Helper.aq(dLastN) + "', " +
					Integer.toString(iQty) + ", '" + Helper.aq(sTC) + "', " +
					"'" + Helper.aq(rainvhdt.getString("hd_size_a")) + "', '" + Helper.aq(rainvhdt.getString("hd_size_b")) + "', '" + Helper.aq(rainvhdt.getString("hd_empl")) + "', '" + Helper.aq(txtSpecialIns1.getText().toString()) + "', '" + Helper.aq(txtSpecialIns2.getText().toString()) + "', '" + Helper.aq(txtSpecialIns3.getText().toString()) + "', '" + Helper.aq(txtSpecialIns4.getText().toString()) + "'" +
					(so.onARA2T ? ", " + rainvhdt.getString("hd_ItemID") : "") + (so.rt_UseDefaultGrade ? ", '" + Helper.aq(sReqGrade) + "'" : "") + ");";
			}
		} else
		{
			// A new id is one more than the largest number found after "NEW" on this invoice, and
			// the search starts from 1. For example, NEW2 and NEW5 give NEW6, no rows give NEW2,
			// and suffixes that do not parse count as 0.
			Bundle[] NewEmployees = adb.getRecords("SELECT DISTINCT ca_empl FROM copyadd WHERE TRIM(ca_invoice)='" + Helper.aq(Invoice.trim()) + "' AND TRIM(ca_empl) LIKE 'NEW%';");
			int iNew = 1;
			for(Bundle b:NewEmployees)
			{
				String sNum = b.getString("ca_empl").replace("NEW", "").trim();
				int iLoop = 0;
				try
				{ iLoop = Integer.parseInt(sNum); }
				catch(Exception ex) { }
				if(iLoop > iNew)
					iNew = iLoop;
			}
			iNew++;
			sWearer = "NEW" + Integer.toString(iNew);
			
			// The grades are the spinners' label text, so the blank first entry is stored as "".
			String sReqGrade = cboReqGrade.getSelectedItem().toString();
			if (sReqGrade == null) sReqGrade = "";
			
			String sMinGrade = cboMinGrade.getSelectedItem().toString();
			if (sMinGrade == null) sMinGrade = "";

			// The badge is written to ca_ss_num. It has already been passed through Helper.aq, so
			// the insert below uses it as is.
			String txtbadge = Helper.aq(txtBadge.getText().toString().trim());
			
			// For the two customer values that show the badge spinner, its selection replaces the
			// text field.
			if(so.cust == Enumerations.CustList.Doritex || so.cust == Enumerations.CustList.CadillacUniform)
				txtbadge = Helper.aq(cboBadge.getSelectedItem().toString());
			
			sSQL = "INSERT INTO copyadd (ca_invoice, rdCount, ca_duid, ca_empl, ca_sku, ca_size_a, ca_size_b, ca_firstn, ca_lastn, ca_emblem, ca_locker, ca_qty, ca_trn_cd, ca_ss_num, ca_reqgrd, ca_mingrd, ca_origsizeb, ca_origsizea, ca_origempl, ca_specIns1, ca_specIns2, ca_specIns3, ca_specIns4" + (so.onARA2T ? ", ca_origItemID" : "") +
					", phone_number, cell_number, email) VALUES " +
					"('" + Helper.aq(Invoice) + "', " + Integer.toString(adb.getRDCount()) + ", " + rainvhdt.getString("hd_duid") + ", '" + Helper.aq(sWearer) + "', '" + Helper.aq(SKU) + "', " +
					"'" + Helper.aq(sSizeA) + "', '" + Helper.aq(sSizeB) + "', " +
					"'" + Helper.aq(txtFirstName.getText().toString().trim()) + "', '" + Helper.aq(txtLastName.getText().toString().trim()) + "', " +
					"'" + Helper.aq(txtEmblem.getText().toString().trim()) + "', '" + Helper.aq(txtLocker.getText().toString().trim()) + "', " + Integer.toString(iQty) + ", '" + Helper.aq(sTC) + "', " +
					"'" + txtbadge + "', '" + Helper.aq(sReqGrade) + "', '" + Helper.aq(sMinGrade) + "', '" + Helper.aq(rainvhdt.getString("hd_size_b")) + "', " +
					"'" + Helper.aq(rainvhdt.getString("hd_size_a")) + "', '" + Helper.aq(rainvhdt.getString("hd_empl")) + "', '" + Helper.aq(txtSpecialIns1.getText().toString()) + "', '" + Helper.aq(txtSpecialIns2.getText().toString()) + "', '" + Helper.aq(txtSpecialIns3.getText().toString()) + "', '" + Helper.aq(txtSpecialIns4.getText().toString()) + "'" +
					(so.onARA2T ? ", " + rainvhdt.getString("hd_ItemID") : "") + ", '" + Helper.aq(aetPhoneNumber.getText().toString().replace(" ", "")) + "', '" + Helper.aq(aetCellNumber.getText().toString().replace(" ", "")) + "', '" + Helper.aq(aetEmail.getText().toString()) + "');";
		}
		
		// Only okClick passes true; the AncillaryCharges path calls this with false just to learn
		// the wearer id.
		if(save)
			adb.execSQL(sSQL);
		return sWearer;
	}
	
	/**
	 * Starts an animation only when the panel's visibility must change, so reselecting a wearer of
	 * the same kind does not restart it.
	 */
	private void showHideWearerInfo(boolean show)
	{
		if(pNewWearer != null)
		{
			if(show)
			{
				if(pNewWearer.getVisibility() != View.VISIBLE)
				{
				    Animation a = new ExpandAnimation(show);
				    pNewWearer.startAnimation(a);
				}
			} else
			{
				if(pNewWearer.getVisibility() != View.GONE)
				{
				    Animation a = new ExpandAnimation(show);
				    pNewWearer.startAnimation(a);
				}
			}
		}
	}

	/**
	 * Slides pNewWearer open or closed over 500 ms by moving its bottom margin between minus the
	 * measured height and 0. For example, with a height of 200 an opening animation goes from -200
	 * to 0 and is at -100 halfway. A closing animation sets the panel to GONE on its last frame.
	 */
	public class ExpandAnimation extends Animation
	{
		private LinearLayout.LayoutParams mViewLayoutParams;
	    private int mMarginStart;
	    private int mMarginEnd;
	    /**
	     * Ensures the final margin and visibility change are applied once even if the last frame
	     * is delivered more than once.
	     */
	    private boolean mWasEndedAlready = false;
	    private boolean show;

	    public ExpandAnimation(boolean show)
	    {
	    	this.show = show;
	        setDuration(500);

	        // The panel's layout params must be LinearLayout.LayoutParams, or this cast throws.
	        mViewLayoutParams = (LinearLayout.LayoutParams) pNewWearer.getLayoutParams();

	        if (show)
	        {
	            mMarginStart = wearerPanelHeight * -1;
	            mMarginEnd = 0;
	        } else
	        {
	            mMarginStart = 0;
	            mMarginEnd = wearerPanelHeight * -1;
	        }

	        // Places the panel at its starting margin before the first frame and makes it visible,
	        // so a closing slide can be seen and an opening one begins fully hidden.
	        if (mViewLayoutParams.bottomMargin != mMarginStart)
	        {
	            mViewLayoutParams.bottomMargin = mMarginStart;
	            pNewWearer.requestLayout();
	        }

	        if (pNewWearer.getVisibility() != View.VISIBLE)
	        {
	            pNewWearer.setVisibility(View.VISIBLE);
	        }
	    }

	    @Override protected void applyTransformation(float interpolatedTime, Transformation t)
	    {
	        super.applyTransformation(interpolatedTime, t);
	        if (interpolatedTime < 1.0f)
	        {
	            mViewLayoutParams.bottomMargin = mMarginStart
	                    + (int) ((mMarginEnd - mMarginStart) * interpolatedTime);
	            pNewWearer.requestLayout();
	        } else if (!mWasEndedAlready)
	        {
	            mViewLayoutParams.bottomMargin = mMarginEnd;
	            pNewWearer.requestLayout();

	            if (!this.show)
	            	pNewWearer.setVisibility(View.GONE);

	            mWasEndedAlready = true;
	        }
	    }
	}
	
	/**
	 * Enter moves focus along a fixed chain from first name through the fourth special
	 * instruction, which then hides the keyboard; each contact field keeps its own focus. Calls
	 * with a null event are ignored, and false is returned so default editor handling still runs.
	 */
	@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		if(event != null)
		{
			if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
			{
				if(v == txtFirstName)
				{
					txtLastName.requestFocus();
				} else if(v == txtLastName)
				{
					txtEmblem.requestFocus();
				} else if(v == txtEmblem)
				{
					txtLocker.requestFocus();
				} else if(v == txtLocker)
				{
					txtBadge.requestFocus();
				} else if(v == txtBadge)
				{
					txtQuantity.requestFocus();
				} else if(v == txtQuantity)
				{
					txtSpecialIns1.requestFocus();
				} else if(v == txtSpecialIns1)
				{
					txtSpecialIns2.requestFocus();
				} else if(v == txtSpecialIns2)
				{
					txtSpecialIns3.requestFocus();
				} else if(v == txtSpecialIns3)
				{
					txtSpecialIns4.requestFocus();
				} else if(v == txtSpecialIns4)
				{
					Helper.hideSoftKeyboard2(this, txtSpecialIns4);
				} else if(v == aetPhoneNumber)
				{
					aetPhoneNumber.requestFocus();
				} else if(v == aetCellNumber)
				{
					aetCellNumber.requestFocus();
				} else if(v == aetEmail)
				{
					aetEmail.requestFocus();
				}
			}
		}
		return false;
	}
}
