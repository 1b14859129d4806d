/*
 * Collects a customer signature plus initials or a name for an invoice, or shows a saved signature
 * read-only when the View extra is set. Invoice header flags from the rainvhhd table and the
 * system options decide what happens around signing: skip signing, open a cash-collected screen
 * first, or ask about truck seals after Accept. Accept, the yes/no dialogs and onActivityResult
 * each end in acceptSignature, finishCashCollected or the truck-seal result. Each of these returns
 * initials and JPEG signature bytes to the caller. Cash amount and check number are held in fields
 * between the cash step and the truck-seal step.
 */
package com.zalrafen.forms.invoiceheader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.Enumerations;
import com.zalrafen.classes.SignatureDataFragment;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.operations.Helper;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.parents.PaintView;

import java.io.IOException;
import java.util.regex.Pattern;

public class SignaturePrompt extends ZalrafenForm implements View.OnClickListener {
	
	/**
	 * True when a stored signature is shown read-only. It is set from the View extra in setScreen,
	 * and in that mode no PaintView is created, so pView stays null.
	 */
	private boolean viewing;
	private PaintView pView;
	private EditText txtInitials;
	private TextView txtViewInitial;
	private Button cmdAccept, cmdCancel, cmdClear;
	private String lsInvoice;
	private String lsDate;
	/**
	 * Invoice total parsed from the Total extra, or zero when that extra is absent;
	 * shouldGetCashCollected uses it to skip cash entry on zero-value credits.
	 */
	double invoiceTotal;
	/**
	 * Becomes true when bindData switches the field to full-name entry, and Accept then requires
	 * at least 3 characters.
	 */
	private boolean initialToFullName = false;
	private SignatureDataFragment dataFragment;
	private SystemOptions so;
	/**
	 * Loaded by getInvoiceHeaderBundle only in signing mode, so it is null in view mode.
	 */
	private Bundle rainvhhd; //invoice header options
	
	/**
	 * Filled from the cash screen or from the stored header; they stay 0 and empty when no cash
	 * step runs, and are returned alongside the truck seals.
	 */
	private double CashCollected = 0;
	private String CheckNumber = "";
	/**
	 * Caller name from the PreviousActivity extra, or empty; InvoiceRedate and InvoiceCredit
	 * change the prompting and add a flag to the result.
	 */
	private String calledFromScreen;
	
	/**
	 * Request codes that onActivityResult uses to tell the cash screen from the truck-seal screen.
	 */
	static final int CASH_COLLECTED_REQUEST = 0;
	static final int TRUCK_SEALS_REQUEST = 1;
	
	/**
	 * Answers the "Enter cash collected?" question from shouldGetCashCollected. Yes opens the cash
	 * screen, which continues in onActivityResult. No asks about truck seals for healthcare
	 * invoices when truck seals are enabled, and otherwise accepts directly.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {  
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	            //Yes button clicked, get addition information
	        	getCashCollected();
	            break;

	        case DialogInterface.BUTTON_NEGATIVE:
	            //No button clicked
	        	if (so.cf_HCTruckSeals && rainvhhd.getBoolean("hh_healthcare")) {
	        		promptForTruckSeals(0);
	
	        	} else {
	        		acceptSignature();
	        	}
	            break;
	        }	        
	    }
	};
	
	//Uppercase letters, space and period allowed; maximum of 3 characters
	private final static Pattern intialsPattern = Pattern.compile("[A-Z .]{0,3}");  
	private final static InputFilter initialsInputFilter = new InputFilter() {
	    public CharSequence filter(CharSequence source, int start,
	            int end, Spanned dest, int dstart, int dend) {
	        if (source != null && dest != null) {
	            // Builds the text as it would read after the edit by putting the new characters in
	            // place of dest[dstart, dend). Typing "c" after "AB" gives "ABc", which fails the
	            // pattern; typing "D" after "ABC" gives four characters, which also fails.
	            StringBuilder builder = new StringBuilder(dest);
	            builder.replace(dstart, dend, source.subSequence(start, end)
	                    .toString());
	            if (!intialsPattern.matcher(builder).matches()) {
	                // An empty string drops the whole edit, while the null below keeps the edit
	                // unchanged.
	                return "";
	            }
	        }

	        return null;
	    }
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		
		// A missing PreviousActivity becomes an empty string, so later equals and trim calls on
		// calledFromScreen have a value to work on.
		if (getIntent().getExtras().getString("PreviousActivity") != null)
		{
			calledFromScreen = getIntent().getExtras().getString("PreviousActivity")	;
		}
		else
		{
			calledFromScreen = "";
		}
		
		// Puts any signature held by dataFragment back into the pad; onDestroy stores the pad's
		// drawing there. This is skipped in view mode, where there is no pad.
		if (!viewing)
			dataFragment = SignatureDataFragment.restoreSignature(SignaturePrompt.this, pView);
	}
	
	@Override
	protected void setScreen() {
		setContentView(R.layout.signatureprompt);
		viewing = getIntent().getExtras().getBoolean("View");
		lsInvoice = getIntent().getExtras().getString("hh_invoice");
		lsDate = getIntent().getExtras().getString("hh_date");
		FrameLayout framelayout = (FrameLayout)findViewById(R.id.frameLayout1);
		
		
		// View mode draws the Signature bitmap extra in an ImageView; otherwise a blank PaintView
		// is added for drawing.
		if (viewing) {
			ImageView iv = new ImageView(this);
			iv.setImageBitmap((Bitmap)getIntent().getExtras().getParcelable("Signature"));
			framelayout.addView(iv);

		}
		
		else {
			pView = new PaintView(this, null);
			framelayout.addView(pView);
		}
		
	}

	@Override
	protected void initializeControls() {
		cmdAccept = (Button)findViewById(R.id.cmdAccept);
		cmdClear = (Button)findViewById(R.id.cmdClear);
		cmdCancel = (Button)findViewById(R.id.cmdCancel);
		txtViewInitial = (TextView)findViewById(R.id.textView2);
		txtInitials = (EditText)findViewById(R.id.txtInitials);
		TextView lblInvoice = (TextView)findViewById(R.id.lblInvoice);
		TextView lblAmount = (TextView)findViewById(R.id.lblAmount);
		
		TextView lblTaxesPending = (TextView) findViewById(R.id.lblTaxesPending);
		boolean taxesPending = getIntent().getExtras().getBoolean("TaxesPending");
		if (!taxesPending) {
			lblTaxesPending.setVisibility(View.GONE);
		}
		
		// In view mode the buttons are hidden and the initials are read-only, so this screen
		// offers no way to return a result.
		if (viewing) {
			cmdAccept.setVisibility(View.GONE);
			cmdClear.setVisibility(View.GONE);
			cmdCancel.setVisibility(View.GONE);
			txtInitials.setEnabled(false);
			txtInitials.setFocusable(false);
			lblInvoice.setText("Signature for invoice " + lsInvoice.trim());
		}
		else
			lblInvoice.setText("Sign for invoice " + lsInvoice.trim());
		
		
		
		lblAmount.setText(getIntent().getExtras().getString("Total"));
		if (getIntent().getExtras().getString("Total") != null) {
			// The dollar sign is stripped before parsing, so "$12.50" gives 12.5.
			invoiceTotal = Double.parseDouble(getIntent().getExtras().getString("Total").replace("$", ""));		
		}
		else
			invoiceTotal = 0;
	}

	@Override
	protected void startEventHandlers() {
		if (!viewing) {
			cmdAccept.setOnClickListener(this);
			cmdClear.setOnClickListener(this);
			cmdCancel.setOnClickListener(this);
			// The initials filter is attached only in signing mode; bindData replaces it with a
			// 20-character limit when full names are required.
			txtInitials.setFilters(new InputFilter[] { initialsInputFilter });
		}
	}
	
	@Override
	protected void bindData() {
		adb.open();
		so = adb.getSystemOptions();

		if (!viewing) {
			rainvhhd = getInvoiceHeaderBundle();
			boolean isHealthcare = rainvhhd.getBoolean("hh_healthcare");
			
			// Callers InvoiceRedate and InvoiceCredit skip every automatic step in this chain.
			if (calledFromScreen.equals("InvoiceRedate") || calledFromScreen.equals("InvoiceCredit")||calledFromScreen.equals("InvoiceCredit") )
			{
				//don't do better check because user has already specified cash or check on a previous forome 
			}
			else if (rainvhhd.getBoolean("hh_settledOnRedate")) {//Was invoice settled on redate?
	
				//Even though it seems weird that a re-dated invoice that has been settled can still be re-edited
				if (rainvhhd.getBoolean("cu_nosig")) {
					// A settled re-dated invoice for a customer who needs no signature ends at
					// once with RESULT_OK and no signature.
					setResult(Activity.RESULT_OK);
					finish();
				}
			}
			else if (rainvhhd.getString("hh_paytype").trim().toUpperCase().equals("C") && !so.rt_CODsig) {	
	
				// COD invoice (paytype C after trim and uppercase) where the options do not
				// require a COD signature. The cash screen opens before signing, and the
				// dataFragment flag stops it opening again while that flag is set.
				if (!dataFragment.getCashCollectedCalled()) {
					getCashCollected();
					dataFragment.setCashCollectedCalled(true);
				}
			}
			else if (rainvhhd.getBoolean("hh_redate") && (so.cust == Enumerations.CustList.Morgan || (so.rt_redateSig && rainvhhd.getString("hh_paytype").trim().toUpperCase().equals("C") && !rainvhhd.getString("hh_initials").trim().equals("")))) {
	
				//Re-dated invoice that still requires a signature: collect cash once
				if (!dataFragment.getCashCollectedCalled()) {
					getCashCollected();
					dataFragment.setCashCollectedCalled(true);
				}
			}
			else if (rainvhhd.getBoolean("cu_nosig")) {
				// The customer needs no signature, so the screen ends at once with RESULT_OK and
				// no extras.
				setResult(Activity.RESULT_OK);
				finish();
			}
		}

		if (so.rt_ReqFullNameInvoice) {
			txtViewInitial.setText("Name");
			ViewGroup.LayoutParams textLayoutParams = txtInitials.getLayoutParams();
			// Widens the field 2.6 times for a full name, so 100 px becomes 260 px; the int cast
			// drops any fraction.
			textLayoutParams.width = (int)(textLayoutParams.width * 2.6);
			txtInitials.setFilters(new InputFilter[] {new InputFilter.LengthFilter(20)});
			initialToFullName = true;
		}

		boolean hideInvoiceTotalsOnHandheld = so.rt_hideInvoiceTotalsOnHandheld;
		// The rainvhhd null check covers view mode, where the header is never loaded.
		if (hideInvoiceTotalsOnHandheld && rainvhhd != null && rainvhhd.getBoolean("hh_healthcare")) {
			TextView lblAmount = (TextView)findViewById(R.id.lblAmount);
			lblAmount.setVisibility(View.INVISIBLE);
		}

		if (viewing) {
			txtInitials.setText(getIntent().getExtras().getString("Initials"));
		}
	}
	
	@Override
	public Object getLastNonConfigurationInstance() {
		if (pView == null) return null;
		// Hands the drawn bitmap across a configuration change, or null in view mode.
		return pView.getBitmap();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (!viewing) {
			if (dataFragment != null) {
				// Saves the current drawing into dataFragment so onCreate can restore it when the
				// activity is rebuilt.
				dataFragment.setSignature(pView.getSig(false, false));
			}
			
		}
		
		
	}

	@Override
	public void onClick(View v) {
		
		switch(v.getId()) {

		case R.id.cmdAccept: 
			// An unsigned pad and an empty name are accepted only when cu_nosig is set for the
			// customer.
			if (!pView.IsSigned) {
				if (!rainvhhd.getBoolean("cu_nosig")) {					
					Helper.showAlert(this, "Accept", "Signature is required");
					return;
				}
			}
			
			if (txtInitials.getText().toString().trim().equals("") && !rainvhhd.getBoolean("cu_nosig")) {
				Helper.showAlert(this, "Accept", so.rt_ReqFullNameInvoice ?  "Name is required" : "Initials are required");
				txtInitials.requestFocus();
				return;
			}
			else if (initialToFullName && txtInitials.getText().length() < 3) {
				Helper.showAlert(this, "Accept", "Minimum of 3 characters");
				txtInitials.requestFocus();
				return;
			}

			// shouldGetCashCollected returns true once it has opened the cash screen, shown the
			// cash question or finished with stored cash. Accept continues here only when it
			// returns false.
			if (!shouldGetCashCollected()) {

				if (so.cf_HCTruckSeals && rainvhhd.getBoolean("hh_healthcare")) {
					promptForTruckSeals(0);
				} else {
					acceptSignature();
				}

			}

			break;
		case R.id.cmdCancel: 
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		case R.id.cmdClear: 
			pView.clear();
			break;
		}	
		
	}

	/**
	 * Returns initials and the JPEG signature without cash or truck-seal extras; it is used when
	 * no cash step applies.
	 */
	private void acceptSignature() {
		Intent ret = new Intent();
		ret.putExtra("initials", txtInitials.getText().toString());
		ret.putExtra("signatureData", getSignatureData(false));
		ret.putExtra("UnsettledCheck", true);
		setResult(Activity.RESULT_OK, ret);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// check request code and result code to make sure response is ok
		switch(requestCode) {
			case CASH_COLLECTED_REQUEST:
				if (resultCode == Activity.RESULT_OK) {
					// Keeps the amount and check number so that a later truck-seal step can return
					// them together with the seals.
					CashCollected = data.getExtras().getDouble("Cash");
					CheckNumber = data.getExtras().getString("CheckNo");

					if (so.cf_HCTruckSeals && rainvhhd.getBoolean("hh_healthcare")) {
						// Code 1 makes promptForTruckSeals finish through finishCashCollected if
						// the user declines seals.
						promptForTruckSeals(1);
					} else {
						finishCashCollected();
						super.onActivityResult(requestCode, resultCode, data);
					}
				} else {
					// Cancelling the cash screen cancels the whole signature screen.
					setResult(Activity.RESULT_CANCELED);
					finish();
					super.onActivityResult(requestCode, resultCode, data);
				}
				break;

			case TRUCK_SEALS_REQUEST:
				if (resultCode == Activity.RESULT_OK) {

					// Builds the combined result: cash fields, initials, signature bytes and both
					// seal numbers from TruckSeals. The cash fields are 0 and empty when no cash
					// step ran.
					Intent ret = new Intent();
					ret.putExtra("CheckNo", CheckNumber);
					ret.putExtra("Cash", CashCollected);
					ret.putExtra("initials", txtInitials.getText().toString());
					ret.putExtra("signatureData", getSignatureData(false));
					ret.putExtra("UnsettledCheck", true);
					ret.putExtra("ToCustSeal", data.getExtras().getString("ToCustSeal"));
					ret.putExtra("ToPlantSeal", data.getExtras().getString("ToPlantSeal"));

					if (!calledFromScreen.equals(null)) {
						if (calledFromScreen.equals("InvoiceRedate")) {
							ret.putExtra("InvoiceRedate", true);
						} else if (calledFromScreen.equals("InvoiceCredit")) {
							ret.putExtra("InvoiceCredit", true);
						}
					}

					setResult(Activity.RESULT_OK, ret);

				} else {
					setResult(Activity.RESULT_CANCELED);
				}

				finish();
				super.onActivityResult(requestCode, resultCode, data);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Returns the cash amount and check number with the initials and signature, plus an
	 * InvoiceRedate or InvoiceCredit flag naming the caller.
	 */
	private void finishCashCollected() {
		Intent ret = new Intent();
		ret.putExtra("CheckNo", CheckNumber);
		ret.putExtra("Cash", CashCollected);
		ret.putExtra("initials", txtInitials.getText().toString());
		ret.putExtra("signatureData", getSignatureData(false));
		ret.putExtra("UnsettledCheck", true);
		if (!calledFromScreen.equals(null))
		{
			if (calledFromScreen.equals("InvoiceRedate"))
			{
				ret.putExtra("InvoiceRedate", true);
			}
			else if (calledFromScreen.equals("InvoiceCredit"))
			{
				ret.putExtra("InvoiceCredit", true);
			}	
		}
		
		setResult(Activity.RESULT_OK, ret);
		finish();
	}
	
	/**
	 * Compresses the pad's signature bitmap to JPEG at quality 50 and returns the bytes, or null
	 * when getSig gives no bitmap. Every caller here passes false.
	 */
	public byte[] getSignatureData(boolean blackandwhite)
	{
		
		Bitmap bitmap = pView.getSig(blackandwhite, true);
		byte[] ImageData = null; 
		if (bitmap!=null){
			java.io.ByteArrayOutputStream ByteStream = null;
			try{			
			
			    ByteStream = new java.io.ByteArrayOutputStream();
			    
			    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, ByteStream);			
			    ImageData = ByteStream.toByteArray();
			}
			finally{
				try {
					if (ByteStream !=null) ByteStream.close();
				} catch (IOException e) {}				
			}
		}
		return ImageData;
	}

	/**
	 * Reads one invoice's header row, matched by trimmed invoice number, into a Bundle. It returns
	 * null when the query throws or no row matches, and integer flags become booleans with
	 * non-zero meaning true.
	 */
	private Bundle getInvoiceHeaderBundle() {
		Bundle result = new Bundle();
		Cursor headerCursor = null;
		adb.open();
		
		try {
			
			String sql = "SELECT " + 
						"hh_healthcare, " +
						"hh_settledOnRedate, " +
						"hh_paytype, " +
						"cu_nosig, " +
						"hh_cuid, " +
						"hh_healthcare, " +
						"cashCollected, " +
						"checkNumber, " +
						"hh_redate, " +
						"hh_initials " +
						" FROM rainvhhd " +
						" WHERE TRIM(hh_invoice)=? ";
			
			// The invoice number is bound as a parameter, so quotes in it need no escaping.
			headerCursor = adb.rawQuery(sql, new String[] {lsInvoice.trim()});
		
		} catch (Exception e) {
			Log.v("SignaturePrompt.java", "Couldn't retrieve invoice header options: " + e.getMessage());
			return null;
		}
		
		if (headerCursor.getCount() > 0) {
			headerCursor.moveToFirst();
			result.putBoolean("hh_healthcare", headerCursor.getInt(0) == 0 ? false : true);
			result.putBoolean("hh_settledOnRedate", headerCursor.getInt(1) == 0 ? false : true);
			result.putString("hh_paytype", headerCursor.getString(2));
			result.putBoolean("cu_nosig", headerCursor.getInt(3) == 0 ? false : true);
			result.putInt("hh_cuid", headerCursor.getInt(4));
			
			// The second hh_healthcare column overwrites the value from column 0, and here only 1
			// counts as true.
			result.putBoolean("hh_healthcare",headerCursor.getInt(5) == 1);
			result.putDouble("cashCollected", headerCursor.getDouble(6));
			result.putString("checkNumber", headerCursor.getString(7));
			result.putBoolean("hh_redate", headerCursor.getInt(8) == 0 ? false : true);
			result.putString("hh_initials", headerCursor.getString(9));

			headerCursor.close();
			return result;
		
		}
		
		headerCursor.close();
		return null;
	}
	
	/**
	 * Decides whether a cash step takes over Accept: COD invoices with rt_cod, or on-account (L)
	 * invoices with rt_roa. Re-date callers and zero-total credits never take this path.
	 */
	private boolean shouldGetCashCollected() {
		if (calledFromScreen.trim().equals("InvoiceRedate")) return false;
		
		// If Cash on Delivery is checked in general options and the invoice is a COD invoice:
		// invoice credit does not allow credit with zero
		// ONLY prompt to get the cash amount if invoice total <> $0.00
		// if no credit given, still prompt for cashcollected and paytype is L and invoice total<>$0.00
		if ((so.rt_cod && rainvhhd.getString("hh_paytype").toUpperCase().trim().equals("C")) ||
			(so.rt_roa && rainvhhd.getString("hh_paytype").toUpperCase().trim().equals("L"))) {
			
			if (calledFromScreen.equals("InvoiceCredit") && invoiceTotal == 0){
				return false;
			}

			// An on-account invoice with no stored cash asks the user first, and
			// dialogClickListener continues from the answer.
			if (so.rt_roa && rainvhhd.getString("hh_paytype").toUpperCase().trim().equals("L") && rainvhhd.getDouble("cashCollected") == 0) {
				//if paytype is not cash and roa is true, then ask, otherwise do not
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("Enter cash collected?")
				.setPositiveButton("Yes", dialogClickListener)
				.setNegativeButton("No", dialogClickListener).show();
				return true;	
			}

			// Stored cash of 0 means none has been collected, so the cash screen opens. A non-zero
			// stored amount, such as 25.00 on file, is reused and the screen finishes without
			// asking.
			if (rainvhhd.getDouble("cashCollected") == 0) {//If cash yet not collected, get cash collected
                getCashCollected();
                return true;
            } else {

            	CashCollected = rainvhhd.getDouble("cashCollected");
            	CheckNumber = rainvhhd.getString("checkNumber");

            	finishCashCollected();
            	return true;
            }
		}
		
		return false;
	}

	/**
	 * Starts the cash-entry screen with invoice number, formatted total and date; its result comes
	 * back under CASH_COLLECTED_REQUEST.
	 */
	private void getCashCollected() {
		Intent toLaunch = new Intent(this, CashCollected.class);
		toLaunch.putExtra("Invoice", lsInvoice);
		toLaunch.putExtra("InvoiceTotal", getIntent().getExtras().getString("Total"));
		toLaunch.putExtra("Date", lsDate);
		startActivityForResult(toLaunch, CASH_COLLECTED_REQUEST);
	}

	/**
	 * Asks whether to enter truck seals. Yes opens TruckSeals; No finishes through acceptSignature
	 * for code 0 or finishCashCollected for code 1, and any other code does nothing.
	 */
	private void promptForTruckSeals(final int finishOperation) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Enter truck seals?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						getTruckSeals();
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						switch (finishOperation) {
							case 0:
								acceptSignature();
								break;

							case 1:
								finishCashCollected();
								break;
						}
					}
				}).show();
	}

	/**
	 * The seals come back under TRUCK_SEALS_REQUEST, where they are combined with the cash fields.
	 */
	private void getTruckSeals() {
		Intent toLaunch = new Intent(this, TruckSeals.class);
		toLaunch.putExtra("Invoice", lsInvoice);
		toLaunch.putExtra("Date", lsDate);
		startActivityForResult(toLaunch, TRUCK_SEALS_REQUEST);
	}	
	
}
