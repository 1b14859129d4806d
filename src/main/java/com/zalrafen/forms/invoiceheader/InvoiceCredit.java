/*
 * Credits an invoice from a form that offers a credit reason and optional stop-minimum and
 * finance-charge credits. bindData loads the invoice header row into a Bundle, reads system
 * options and fills the reason list. OK runs doCreditValidation, which sets tax rates, checks the
 * reason and adds the stop-minimum and finance-charge amounts into the shared tempChg, stChg and
 * gstChg fields. Depending on the header's cu_nosig flag, the credit is posted at once or after
 * SignaturePrompt returns a signature to onActivityResult.
 */
package com.zalrafen.forms.invoiceheader;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.zalrafen.R;
import com.zalrafen.classes.InvoiceSignature;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.operations.Helper;
import com.zalrafen.operations.InvoiceOperations;
import com.zalrafen.parents.ZalrafenForm;

import java.math.BigDecimal;

public class InvoiceCredit extends ZalrafenForm 
{

	/**
	 * Request code for SignaturePrompt; onActivityResult matches on it to finish a signed credit.
	 */
	static final int ACCEPT_SIGNATURE_REQUEST = 0;
	
	private Spinner spReason;
	private CheckBox chkStopMinimum;
	private CheckBox chkFinanceCharge;
	private Button btnOk;
	private Button btnCancel;
	
	/**
	 * Tax rate in percent, set by setTaxRates and used by doStopMinimumCalculations.
	 */
	private BigDecimal RSRate;
	private BigDecimal gstRSRate;
	/**
	 * Running totals of the credited charge and its two tax amounts. setTaxRates zeroes them, the
	 * calculation steps add to them, and both posting paths pass them to InvoiceOperations.
	 */
	private BigDecimal tempChg;
	private BigDecimal stChg;
	private BigDecimal gstChg;


	private String lsInvoice;
	private String lsInvoiceDate;
	/**
	 * Reason text saved in onStop while SignaturePrompt covers this screen; null means onStop has
	 * not run, so the spinner is read instead.
	 */
	private String tempReason = null;
	private boolean sharedCredit = false;
	boolean getSig;
	private boolean chargeStopMin = false;
	
	private InvoiceOperations invOp;
	private SystemOptions so;
	
	/**
	 * Invoice header values keyed by column name, filled by getInvoiceHeaderBundle.
	 */
	private Bundle rainvhhd;
	private boolean OutstandingAdjustment = false;
		
	@Override
	protected void setScreen() {
		Bundle extras = getIntent().getExtras();
		lsInvoice = extras.getString("Invoice");
		lsInvoiceDate = extras.getString("Date");
		// The sharedCredit extra is optional and defaults to false.
		if(getIntent().getExtras().containsKey("sharedCredit"))
			this.sharedCredit = extras.getBoolean("sharedCredit");
		
		InvoiceOperations.setFrame(this, adb, so, lsInvoice, lsInvoiceDate,R.layout.invoicecredit);
	}

	@Override
	protected void initializeControls() {		
		spReason = (Spinner) findViewById(R.id.ic_sp_reason);
		chkStopMinimum = (CheckBox) findViewById(R.id.ic_chk_stopmin);
		chkFinanceCharge = (CheckBox) findViewById(R.id.ic_chk_finance_charge);
		btnOk = (Button) findViewById(R.id.ic_btn_ok);
		btnCancel = (Button) findViewById(R.id.ic_btn_cancel);		
	}

	@Override
	protected void startEventHandlers() {
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doOkClick();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Saves the reason and stop-minimum choice so onActivityResult can use the values from the
		// moment the signature screen opened.
		tempReason = spReason.getSelectedItem() == null ? "" : spReason.getSelectedItem().toString().trim();
		chargeStopMin = chkStopMinimum.isChecked();
	}

	@Override
	protected void bindData() {		
		invOp = new InvoiceOperations(adb);
		
		// Get Invoice Header Details
		rainvhhd = getInvoiceHeaderBundle();
		
		so = adb.getSystemOptions();
		setCheckBoxes();

		// Lists the reason codes with rc_redate 0 that are not office-only, each as "code-
		// description", the shape the posting code later splits on "-".
		Cursor cursor = 
				adb.rawQuery(" SELECT (trim(rc_code) || '- ' || trim( rc_desc)) AS line  " +
							 " FROM   raiar " +
							 " WHERE  rc_redate=? " +
							 " AND    rc_officeOnly=0 " +
							 " ORDER BY rc_code ",new String[] {"0"});		

		String[] reasons = new String[cursor.getCount()+1];
		// A blank first entry leaves no reason chosen by default; it trims to "" and so fails
		// isCreditReasonValid when a reason is required.
		reasons[0] = " ";
		
		if (cursor.getCount() > 0){
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				reasons[i+1] = cursor.getString(0);
				cursor.moveToNext();
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,R.layout.spinner_entry_left_medium, reasons);
			adapter.setDropDownViewResource(R.layout.spinner_entry_left_medium);
			// With no reason rows the spinner gets no adapter, so getSelectedItem returns null,
			// which the reason checks treat as no reason.
			if (spReason!=null)
				spReason.setAdapter(adapter);
		}
		
		cursor.close();
	}
	
	private void doOkClick() {
		if (doCreditValidation()){
			if (getSig)
				doCreditWithSignature();
			else
				doCreditWithoutSignature();
		}
	}	
	
	/**
	 * setTaxRates must run first: it zeroes the totals and sets RSRate, which the stop-minimum
	 * step reads, and the finance-charge step then adds onto the stop-minimum totals.
	 */
	private boolean doCreditValidation()
	{
		getSig = !(rainvhhd.getBoolean("cu_nosig")) ;
		setTaxRates();

		if (!isCreditReasonValid())
			return false;
		
		if (chkStopMinimum.isChecked())
			doStopMinimumCalculations(new BigDecimal(rainvhhd.getDouble("hh_stopmin")),
									  new BigDecimal(rainvhhd.getDouble("hh_ci_rsrt")));
		// With rt_smNofin set, finance charges are always credited, matching setCheckBoxes, which
		// then checks and locks the box.
		if (chkFinanceCharge.isChecked()  || so.rt_smNofin)
			doFinanceChargeCalculations();

		return true;

	}

	private void doCreditWithSignature()
	{
		// The signature screen gets the invoice padded to 10 characters and a total of 0.00; its
		// result is handled in onActivityResult.
		Intent invSigIntent = new Intent(this, SignaturePrompt.class);
		invSigIntent.putExtra("View", false);
		invSigIntent.putExtra("hh_invoice", Helper.padRight(lsInvoice, 10));
		invSigIntent.putExtra("Total", 0.00);
		invSigIntent.putExtra("PreviousActivity", "InvoiceCredit");
		invSigIntent.putExtra("hh_date", lsInvoiceDate);
		startActivityForResult(invSigIntent, ACCEPT_SIGNATURE_REQUEST);	
	}
	private void doCreditWithoutSignature()
	{
		// Rounded half down, so 2.345 becomes 2.34. The tax steps round half up, where 2.345
		// becomes 2.35.
		tempChg = tempChg.setScale(2,BigDecimal.ROUND_HALF_DOWN);
		stChg = stChg.setScale(2,BigDecimal.ROUND_HALF_DOWN);
		gstChg = gstChg.setScale(2,BigDecimal.ROUND_HALF_DOWN);		

		// Reads the invoice's current hh_sm, hh_st and hh_gst so InvoiceOperations receives them
		// alongside the credit amounts.
		Cursor cursor = adb.rawQuery("SELECT hh_sm, hh_st, hh_gst FROM rainvhhd WHERE trim(hh_invoice)=?", new String[] {lsInvoice.trim()});
		cursor.moveToFirst();
		String invMgrReason = spReason.getSelectedItem() == null ? "" : spReason.getSelectedItem().toString().trim();
		if (!invMgrReason.trim().equals(""))
		{
			// Keeps only the code before the dash, so "ABC- Damaged" becomes "ABC".
			invMgrReason = invMgrReason.substring(0, invMgrReason.indexOf("-"));
		}
		else
			invMgrReason = "";
		invOp.creditInvoiceWithoutSignature(so,lsInvoice, tempChg.doubleValue(),stChg.doubleValue(), gstChg.doubleValue(),
				cursor.getDouble(0), cursor.getDouble(1), cursor.getDouble(2), lsInvoiceDate, invMgrReason, chkFinanceCharge.isChecked(), sharedCredit, chkStopMinimum.isChecked(),OutstandingAdjustment);
		cursor.close(); 
		setResult(RESULT_OK);
		finish();
	}	

	private void setCheckBoxes()
	{
		if(sharedCredit)
		{
			chkFinanceCharge.setVisibility(View.GONE);
			chkStopMinimum.setVisibility(View.GONE);
		}
		else
		{
			// Counts detail lines whose SKU contains FINCH, which mark a finance charge on this
			// invoice.
			Cursor cursor = adb.rawQuery("SELECT COUNT(*) As asjdkfls  FROM rainvhdt  WHERE TRIM(hd_invoice)=? AND hd_sku LIKE '%FINCH%'",new String[] {lsInvoice.trim()});
			
			cursor.moveToFirst();
			if (cursor.getInt(0) > 0) 
			{
				// rt_smNofin forces the finance charge credit on by checking and disabling the
				// box; otherwise the user may tick it.
				if (so.rt_smNofin)
				{
					chkFinanceCharge.setChecked(true);
					chkFinanceCharge.setVisibility(View.VISIBLE);
					chkFinanceCharge.setEnabled(false);
				}
				else
				{
					chkFinanceCharge.setChecked(false);
					chkFinanceCharge.setVisibility(View.VISIBLE);
					chkFinanceCharge.setEnabled(true);
				}
			} 
			else 
			{
				// No finance charge lines, so the option is hidden and unchecked.
				chkFinanceCharge.setChecked(false);
				chkFinanceCharge.setEnabled(false);
				chkFinanceCharge.setVisibility(View.GONE);
			}	
			cursor.close();
			// Stop-minimum credit defaults to the system option and stays user-editable.
			chkStopMinimum.setChecked(so.rt_CreditStopMinimum);
		}
	}

	private Bundle getInvoiceHeaderBundle()
	{
		Bundle results = new Bundle();
		Cursor cursor;
		try
		{
			// Integer flag columns become booleans by testing for non-zero. If no row matches, the
			// bundle stays empty and later getBoolean and getDouble calls return false and 0.0.
			cursor = adb.rawQuery("SELECT hh_stopmin, hh_mc_txbl, hh_taxable, cu_gsttxbl, hh_hsttxbl, hh_ci_rsrt, cu_exc_gst, cu_nosig, hh_co_rsrt, hh_st_rsrt, hh_freq, hh_name, hh_smpst FROM rainvhhd WHERE trim(hh_invoice)=?", new String[] {lsInvoice.trim()});
			if(cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				results.putDouble("hh_stopmin", cursor.getDouble(0));
				results.putBoolean("hh_mc_txbl", cursor.getInt(1) != 0);
				results.putBoolean("hh_taxable", cursor.getInt(2) != 0);
				results.putBoolean("cu_gsttxbl", cursor.getInt(3) != 0);
				results.putBoolean("hh_hsttxbl", cursor.getInt(4) != 0);
				results.putDouble("hh_ci_rsrt", cursor.getDouble(5));
				results.putBoolean("cu_exc_gst", cursor.getInt(6) != 0);
				results.putBoolean("cu_nosig", cursor.getInt(7) != 0);
				results.putDouble("hh_co_rsrt", cursor.getDouble(8));
				results.putDouble("hh_st_rsrt", cursor.getDouble(9));
				results.putString("hh_freq",cursor.getString(10));
				results.putString("hh_name",cursor.getString(11));
				results.putBoolean("hh_smpst", cursor.getInt(12) != 0);
			}
		}
		catch(Exception e)
		{
			Log.v("InvoiceCredit.java", "Failed to get invoice header bundle " +e.getMessage());
			// A failed query yields null rather than a partial bundle.
			return null;
		}
		cursor.close();
		return results; 
	}

	/*
	 * Require a credit reason when the system options call for one
	 */
	private boolean isCreditReasonValid()
	{
		// Only checked when the rt_CreditIAR option is on; otherwise an empty reason is accepted.
		if (so.rt_CreditIAR)
		{
			if(spReason.getSelectedItem() == null 
					||   spReason.getSelectedItem().toString().trim().equals(""))
			{
				Helper.showAlert(this, "Zalrafen Mobile", "Please" + 
						" enter a credit reason");
				return false;
			}
		}		
		return true; 
	}	

	/*
	 * Calculate all tax related information for Stop Minimum charge
	 */
	private void doStopMinimumCalculations(BigDecimal stopMinimumAmount, BigDecimal canadaGstRate)
	{
		gstChg = gstChg.setScale(4, BigDecimal.ROUND_HALF_UP);	
		stChg = stChg.setScale(4, BigDecimal.ROUND_HALF_UP);
		// The whole stop-minimum amount becomes the credited charge, and tax is added only when
		// the header marks it taxable on all three flags.
		tempChg = stopMinimumAmount;
		if ((rainvhhd.getBoolean("hh_mc_txbl")) && rainvhhd.getBoolean("hh_taxable") && rainvhhd.getBoolean("hh_smpst"))
		{
			if (so.cf_canada && rainvhhd.getBoolean("cu_gsttxbl") && !rainvhhd.getBoolean("hh_hsttxbl"))    
			{                                          
				// GST applies in Canada for GST-taxable customers whose invoice is not
				// HST-taxable; for example a 5 percent rate on 50.00 gives 2.50. Dividing by 100
				// always terminates, so no MathContext is needed.
				gstChg = (canadaGstRate.divide(new BigDecimal(100))).multiply(tempChg);
			}
			if (  (so.cf_canada && rainvhhd.getBoolean("cu_gsttxbl")) && (!rainvhhd.getBoolean("cu_exc_gst"))  )
			{
				// Unless the customer is GST-exempt, the GST amount is folded into stChg; with
				// RSRate 8 on 50.00 and GST 2.50 this gives 4.00 + 2.50 = 6.50.
				stChg = (RSRate.divide(new BigDecimal(100))).multiply(tempChg).add(gstChg);
			}
			else
			{
				stChg = (RSRate.divide(new BigDecimal(100))).multiply(tempChg);
			}	
			// Outstanding TAX ADJUSTMENT
			if(so.avatax && tempChg.compareTo(BigDecimal.ZERO)!=0)
				OutstandingAdjustment = true;
		}
	}

	private void doFinanceChargeCalculations()
	{
		// Each finance charge line contributes its transaction plus its hd_imd_amt amount and its
		// own tax amounts, added onto any stop-minimum totals already present.
		Cursor cursor = adb.rawQuery(" SELECT hd_trn_amt+hd_imd_amt AS amt,hd_st,hd_gst " +
									 " FROM   rainvhdt " +
									 " WHERE trim(hd_invoice)=? " +
									 " AND    hd_sku LIKE '%FINCH%'", new String[] {lsInvoice.trim()});

		if (cursor.getCount() > 0) 
		{
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) 
			{
				tempChg = tempChg.add(new BigDecimal(cursor.getDouble(0)));
				stChg = stChg.add(new BigDecimal(cursor.getDouble(1)));
				gstChg = gstChg.add(new BigDecimal(cursor.getDouble(2)));
				cursor.moveToNext();
			}
		}
		cursor.close();
		// Only the tax totals are rounded here; tempChg keeps full precision until the posting
		// step rounds it.
		stChg = stChg.setScale(2,BigDecimal.ROUND_HALF_UP);
		gstChg = gstChg.setScale(2,BigDecimal.ROUND_HALF_UP);	
	}

	private void setTaxRates()
	{
		RSRate = new BigDecimal(0);
		gstRSRate = new BigDecimal(0);
		tempChg = new BigDecimal(0);
		gstChg = new BigDecimal(0);
		stChg = new BigDecimal(0);
		// Scale 4 gives the tax totals room for intermediate precision before the final two-place
		// rounding.
		gstChg = gstChg.setScale(4, BigDecimal.ROUND_HALF_UP);	
		stChg = stChg.setScale(4, BigDecimal.ROUND_HALF_UP);
		// When avatax is on or the invoice is not taxable, RSRate stays 0, so stop-minimum tax
		// reduces to the GST part at most.
		if (!so.avatax && rainvhhd.getBoolean("hh_taxable") ) 
		{
			if (so.cf_canada) 
			{
				if (!rainvhhd.getBoolean( "hh_hsttxbl"))
					RSRate = new BigDecimal(rainvhhd.getDouble("hh_st_rsrt"));
				else
					RSRate = new BigDecimal(rainvhhd.getDouble("hh_co_rsrt"));
			} 
			else
				RSRate = new BigDecimal(rainvhhd.getDouble("hh_co_rsrt")
										 + rainvhhd.getDouble( "hh_st_rsrt")
										 + rainvhhd.getDouble( "hh_ci_rsrt"));
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case ACCEPT_SIGNATURE_REQUEST:
			// A cancelled signature does nothing, so the credit form stays open for another try.
			if (resultCode == RESULT_OK) {
				InvoiceSignature signature = new InvoiceSignature();
				signature.signature = data.getExtras().getByteArray("signatureData");
				signature.initials = data.getExtras().getString("initials");
				// The timestamp is left null on the signature passed to
				// creditInvoiceWithSignature.
				signature.timestamp = null;
				String invMgrReason = tempReason == null ? spReason.getSelectedItem().toString() : tempReason;

				if (!invMgrReason.trim().equals("")) {
					invMgrReason = invMgrReason.substring(0, invMgrReason.indexOf("-"));
				} else
					invMgrReason = "";
				tempChg = tempChg.setScale(2,BigDecimal.ROUND_HALF_DOWN);
				stChg = stChg.setScale(2,BigDecimal.ROUND_HALF_DOWN);
				gstChg = gstChg.setScale(2,BigDecimal.ROUND_HALF_DOWN);
				Cursor cursor = adb.rawQuery("SELECT hh_sm, hh_st, hh_gst FROM rainvhhd WHERE trim(hh_invoice)=?", new String[] {lsInvoice.trim()});
				cursor.moveToFirst();
				// Passes the stop-minimum choice saved in onStop rather than the checkbox,
				// matching the reason taken from tempReason.
				invOp.creditInvoiceWithSignature(so,lsInvoice.trim(), signature,  invMgrReason, tempChg.doubleValue(), stChg.doubleValue(), gstChg.doubleValue(), 
						cursor.getDouble(0), cursor.getDouble(1), cursor.getDouble(2), lsInvoiceDate, chkFinanceCharge.isChecked(), sharedCredit, chargeStopMin,OutstandingAdjustment);
				cursor.close();
				setResult(RESULT_OK);
				finish();
			}
			break;
		}
	}
}
