/*
 * Lets a user move an invoice to a later date. bindData fills the controls from the invoice
 * header, the redate reason codes and, when route changes are enabled, a route list. OK runs
 * doOkClick, which may store the chosen route and then runs doRedateValidation, a chain of checks
 * that stops at the first failure with an alert. A valid redate is written either directly or
 * after SignaturePrompt returns a signature to onActivityResult; a Yes/No dialog can also pick
 * between those two paths. ldRedateDate is assigned only inside isDateValid, so both write paths
 * depend on validation having run first, and each ends the screen with RESULT_OK.
 */
package com.zalrafen.forms.invoiceheader;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.Enumerations;
import com.zalrafen.classes.InvoiceSignature;
import com.zalrafen.classes.InvoiceTotal;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.operations.Helper;
import com.zalrafen.operations.InvoiceOperations;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.widgets.CalendarView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class InvoiceRedate extends ZalrafenForm {

	/**
	 * Request code given to startActivityForResult for SignaturePrompt; onActivityResult acts only
	 * when this code comes back with RESULT_OK.
	 */
	final static int ACCEPT_SIGNATURE_REQUEST	= 0;

	// Data Entry Controls
	private Spinner				spReason;
	/**
	 * Null until this screen has stopped once; while it is null, onActivityResult reads the
	 * spinner directly instead.
	 */
	private String				tempReason = null;
	private CheckBox			chkProduction;
	private CalendarView		dpRedate;
	private Button				btnOk;
	private Button				btnCancel;
	private Spinner			        spRoute;
	private TextView                        lblRoute;

	/**
	 * Invoice number from the launching Intent, used untrimmed or trimmed depending on the query
	 * below.
	 */
	private String				lsInvoice;
	/**
	 * Starts as the Intent's date and is replaced in bindData by the hh_date stored on the
	 * matching header row; every later query uses it as the hh_date key.
	 */
	private String                          lsInvoiceDate;
	private String				OutstandingAdjustment;
	/**
	 * Trimmed header frequency code; read only by the Progress_Linen limits in isDateValid.
	 */
	private String				hh_freq;
        /**
         * Current invoice date parsed in bindData; the start point for the day counts and the
         * weekday tested by isDeliveryDayValid.
         */
        private Calendar			ldInvoiceDate;
        /**
         * Picked date, assigned in isDateValid and then formatted as yyyy-MM-dd by both write
         * paths.
         */
        private Calendar			ldRedateDate;
        /**
         * Parsed hh_origdt, or null when that column is null or blank; when set, it replaces the
         * invoice date as the base of the maximum-days limit.
         */
        private Calendar                        hh_origdt;
	
	private SystemOptions		  so;
        private InvoiceOperations	invOp;
        
	/**
	 * Set from shouldGetSignature on each validation run; doOkClick uses it to choose the write
	 * path, but it is not consulted when the Yes/No dialog is shown.
	 */
	boolean						getSig;

	
	@Override
	protected void setScreen() {
		lsInvoice			= this.getIntent().getExtras().getString("Invoice");
                lsInvoiceDate			= this.getIntent().getExtras().getString("Date");
		// load system options		
		so = this.adb.getSystemOptions();
					
		InvoiceOperations.setFrame(this, adb, so, lsInvoice, lsInvoiceDate, R.layout.invoiceredate);
	}


	@Override
	protected void initializeControls() {
		spReason			= (Spinner)findViewById(R.id.ir_sp_reason);
		chkProduction		        = (CheckBox)findViewById(R.id.ir_chk_production);
		dpRedate			= (CalendarView)findViewById(R.id.ir_dp_redate);
		btnOk			        = (Button)findViewById(R.id.ir_btn_ok);
		btnCancel			= (Button)findViewById(R.id.ir_btn_cancel);
                spRoute                         = (Spinner)findViewById(R.id.ir_sp_rdtroute);
                lblRoute                        = (TextView)findViewById(R.id.ir_tv_lbl_rdtroute);
	}


	@Override
	protected void startEventHandlers() {
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				doOkClick();
			}			
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Cancel returns RESULT_CANCELED without writing anything.
				setResult(RESULT_CANCELED);
				finish();
			}			
		});
	}


	@Override
	protected void onStop() {
		super.onStop();
		// Saved because the signature screen stops this one and bindData rebuilds the spinner on
		// return. onActivityResult prefers the saved value over the live control.
		tempReason = spReason.getSelectedItem().toString().trim();
	}


	@Override
	protected void bindData() {
		// invOp is created here, so doOkClick and both write paths need bindData to have run
		// first.
		invOp = new InvoiceOperations(adb);
		
		// Loads this invoice's header; hh_invoice is trimmed before the comparison, while hh_date
		// must match the passed date exactly.
		Cursor lcHeader = adb.rawQuery("SELECT hh_freq, hh_name, hh_date, hh_origdt, OutstandingAdjustment " +
                    " FROM rainvhhd " +
                    " WHERE trim(hh_invoice)=? AND hh_date=?", new String[] {lsInvoice.trim (), lsInvoiceDate});
		if (lcHeader.getCount()>0) {
                    lcHeader.moveToFirst();
                    lsInvoiceDate = lcHeader.getString(2);
                    // A null or blank hh_origdt leaves hh_origdt null, so the maximum-days limit
                    // counts from the current invoice date.
                    if(lcHeader.getString(3) == null || lcHeader.getString(3).trim().equals(""))
                        hh_origdt = null;
                    else
                        hh_origdt = Helper.ParseDate(Helper.sqlDateToReadableDate(lcHeader.getString(3)));
                    ldInvoiceDate = Helper.ParseDate(lsInvoiceDate);
                    hh_freq = lcHeader.getString(0).trim();
                    if (dpRedate != null)
                        dpRedate.setSelectedDate(ldInvoiceDate.get(Calendar.MONTH)+1, ldInvoiceDate.get(Calendar.DAY_OF_MONTH), ldInvoiceDate.get(Calendar.YEAR));
                    OutstandingAdjustment = lcHeader.getString(4);
                }
		lcHeader.deactivate();
		
		// load reason codes
		Cursor lcOptions = adb.rawQuery(" SELECT (trim(rc_code) || '- ' || trim( rc_desc)) AS line " +
                    " FROM raiar " +
                    " WHERE rc_redate=? AND rc_officeOnly=0 " +
                    " ORDER BY rc_code ",
                    new String[] {"1"});
		int i = 0;
		int j = 1;
		// One extra slot holds a single-space entry at position 0, which trims to empty and so
		// reads as no reason; the query rows fill positions 1 onward through j. With three reason
		// rows, the array has four entries.
		String[] options = new String[lcOptions.getCount()+1];
		options[i++] = " ";
		if (lcOptions.getCount()>=0) {
                    lcOptions.moveToFirst();
                    for (i=0; i<lcOptions.getCount(); i++) {
                        options[j++] =(lcOptions.getString(0));
                        lcOptions.moveToNext();
                    }
                    ArrayAdapter<String> dataAdapterReason = new ArrayAdapter<String>(this,
                            R.layout.spinner_entry_left_medium, options);
                    dataAdapterReason.setDropDownViewResource(R.layout.spinner_entry_left_medium);
                    if (spReason != null)
                        spReason.setAdapter(dataAdapterReason);
                }
		lcOptions.deactivate();
                
                // The route controls are shown only when route changes are enabled; otherwise they
                // are removed from the layout and doOkClick never calls updateRedateRoute.
                if(so.rt_ChangeRoute) {
                    if (spRoute != null)
                        spRoute.setVisibility(View.VISIBLE);
                    if (lblRoute != null)
                        lblRoute.setVisibility(View.VISIBLE);
                    Cursor lcRoutes = adb.rawQuery("SELECT DISTINCT rl_route FROM routelist");
                    if(lcRoutes.getCount() > 0) {
                        // we have a route list, so enable the spinner
                        spRoute.setEnabled(false);
                        String [] RoutesItems = new String [lcRoutes.getCount()];
                        int xpos = 0;
                        i = 0;
                        lcRoutes.moveToFirst();
                        while (i<lcRoutes.getCount()) {
                            RoutesItems[i] = lcRoutes.getString(0);
                            // Preselects the row whose text equals the current route number as
                            // decimal text; if no row matches, the first row stays selected.
                            if(lcRoutes.getString(0).equals(Integer.toString(so.rt_route)))
                                xpos = i;
                            i++;
                            lcRoutes.moveToNext();
                        }
                        ArrayAdapter<String> dataAdapterRoutes = new ArrayAdapter<String>(this,
                              R.layout.spinner_entry_left_medium, RoutesItems);
                        dataAdapterRoutes.setDropDownViewResource(R.layout.spinner_entry_left_medium);
                        if (spRoute != null)
                            spRoute.setAdapter(dataAdapterRoutes);
                        spRoute.setSelection(xpos);
                        spRoute.setEnabled(true);
                    } else 
                        spRoute.setEnabled(false);
                    lcRoutes.deactivate();
                } else { 
                    if (spRoute != null)
                        spRoute.setVisibility(View.GONE);
                    if (lblRoute != null)
                        lblRoute.setVisibility(View.GONE);
                }
                    
                // A checked production box skips the shelf-item check, removes the signature
                // requirement for customers other than Morgan, and is passed to both write
                // methods.
                if(so.rt_AutoAddProduction)
                    chkProduction.setChecked (true);
                
                // For IronCity the box is hidden but keeps the value set above, which still
                // reaches the write methods.
                if(so.cust == Enumerations.CustList.IronCity)
                    chkProduction.setVisibility (View.GONE);
        
	}//end bindData()

        /**
         * The route is stored before validation, so it is saved even when a later check rejects
         * the redate. When validation returns false because the Yes/No dialog is open, the dialog
         * listener finishes the work.
         */
        private void doOkClick(){
            
            //update rdt_route if being used
            if(so.rt_ChangeRoute)
                updateRedateRoute ();
            
            if(doRedateValidation ()){
                if(getSig)
                    doRedateWithSignature ();
                else
                    doRedateWithoutSignature ();
            }
        }
        
        private void updateRedateRoute(){
            
            if (spRoute.getSelectedItem () == null)
                return;
            // The selected route text must be an integer, since Integer.parseInt throws
            // NumberFormatException on anything else.
            int rdtRoute = Integer.parseInt(spRoute.getSelectedItem ().toString ().trim ());
            invOp.updateRedateRoute (lsInvoice, rdtRoute);
        }
        
        private void doRedateWithSignature(){
        
            // SignaturePrompt receives the invoice passed through Helper.padRight with width 10,
            // the header date and this screen's name; its answer returns to onActivityResult.
            Intent signature = new Intent(this, SignaturePrompt.class);
            signature.putExtra("View", false);
            signature.putExtra("hh_invoice", Helper.padRight(lsInvoice,10));
            signature.putExtra("PreviousActivity", "InvoiceRedate");
            signature.putExtra("hh_date", lsInvoiceDate);
            
            InvoiceTotal invTot = invOp.getInvoiceTotal(Helper.padRight(lsInvoice,10), lsInvoiceDate);
            // With avatax on and OutstandingAdjustment equal to "1", the prompt shows the subtotal
            // and is told that taxes are pending; otherwise it shows the full total.
            if(so.avatax && OutstandingAdjustment.equals("1")){
                signature.putExtra("Total", invTot.ActualSubtotal.toString());
                signature.putExtra("TaxesPending", true);
            } else 
            signature.putExtra("Total", invTot.ActualTotal.toString());
            
            startActivityForResult(signature, ACCEPT_SIGNATURE_REQUEST);
        }
        
        private void doRedateWithoutSignature(){
            
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            // The reason code is the text before the first hyphen of the selected line, or empty
            // for the blank entry; for "12- Closed" it is "12".
            String reasonCode = spReason.getSelectedItem().toString().trim();
            reasonCode = (reasonCode.trim().equals("")?"":reasonCode.substring(0, reasonCode.indexOf("-")));
            
            // ldRedateDate comes from the isDateValid run that preceded this call.
            invOp.redateInvoiceWithoutSignature(lsInvoice, lsInvoiceDate, formatter.format(ldRedateDate.getTime()),
                    chkProduction.isChecked(), reasonCode);
            
            this.setResult(RESULT_OK);
            this.finish();
        }

	
	/**
	 * Receives the answer to the question from shouldPromptForSignature: Yes starts the signature
	 * path and No writes directly. Both rely on the ldRedateDate set by the validation run that
	 * showed the dialog.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {
	        switch(which) {
	            case DialogInterface.BUTTON_POSITIVE:
	            	doRedateWithSignature();
	                break;

	            case DialogInterface.BUTTON_NEGATIVE:
	            	doRedateWithoutSignature();
	                break;
	        }
	    }
	};
	
	
	/**
	 * The checks run in a fixed order and stop at the first failure, each showing its own alert.
	 * isDateValid must run before either write path because it assigns ldRedateDate. A true result
	 * from shouldPromptForSignature makes this method return false, so doOkClick does nothing more
	 * while the dialog is open.
	 */
	private boolean doRedateValidation(){
		Bundle invoiceHeaderOptions;
		
		// header options: paytype, settledOnRedate, origdt
		invoiceHeaderOptions = this.getInvoiceHeaderOptions();
		
		if (!this.arePT17ShelfItemsValid()) return false;
		if (!this.isRedateReasonValid()) return false;
		if (!this.isDateValid()) return false;
		if (!this.areNumberOfRedateDaysValid()) return false;
		if (!this.isDeliveryDayValid()) return false;
		
		// getSig is refreshed before the prompt check, so it holds a current value whichever path
		// follows.
		this.getSig = this.shouldGetSignature();
		if (this.shouldPromptForSignature(invoiceHeaderOptions.getBoolean("hh_settledOnRedate"), invoiceHeaderOptions.getString("hh_paytype")))
			return false;

		return true;
	}
	
	
	/**
	 * Returns hh_paytype, hh_settledOnRedate (true for any nonzero integer) and hh_origdt. When no
	 * row matches, the Bundle has no keys; when the query throws, null is returned after logging.
	 */
	private Bundle getInvoiceHeaderOptions(){
		Bundle bundle = new Bundle();
		Cursor cursor = null;
		
		try {
			cursor = adb.rawQuery("SELECT hh_paytype, hh_settledOnRedate, hh_origdt, hh_rdtroute FROM rainvhhd WHERE trim(hh_invoice)=? AND hh_date=?",
					  new String[] {lsInvoice.trim(), lsInvoiceDate});
			if(cursor.getCount() > 0){
				int i = 0;
				cursor.moveToFirst();
				
				bundle.putString("hh_paytype", cursor.getString(i++));
				bundle.putBoolean("hh_settledOnRedate", (cursor.getInt(i++) != 0));
				bundle.putString("hh_origdt", cursor.getString(i++));
			}
		} catch (Exception exc) {
			Log.v("InvoiceRedate.java", "Failed to get invoice header " + exc.getMessage());
			return null;
		}
		cursor.deactivate();
		
		return bundle;
	}//end getInvoiceHeaderOptions()
	
	
	private boolean arePT17ShelfItemsValid(){
		Bundle rainvhhdRecord;
		
		// Production redates, and invoice numbers starting with C or S in either case, skip the
		// shelf-item check.
		if(chkProduction.isChecked() || lsInvoice.toUpperCase().startsWith("C") || lsInvoice.toUpperCase().startsWith("S")) return true;
		
		rainvhhdRecord = adb.getRecord("SELECT hh_redate, hh_addprod, hh_paytype, hh_initials, hh_status, hh_pt17shelf FROM rainvhhd WHERE hh_invoice='" + lsInvoice + "' AND hh_date='" + lsInvoiceDate + "'");
		// Only headers flagged hh_pt17shelf "1" are checked; areAllPT17ItemsEntered receives the
		// header flags as booleans ("1" means true) and hh_status parsed to an int.
		if(rainvhhdRecord.getString("hh_pt17shelf").equals("1")) {
			if (!invOp.areAllPT17ItemsEntered(lsInvoice, lsInvoiceDate, so, rainvhhdRecord.getString("hh_paytype"), rainvhhdRecord.getString("hh_initials"), Integer.parseInt(rainvhhdRecord.getString("hh_status")), rainvhhdRecord.getString("hh_redate").equals("1"),rainvhhdRecord.getString("hh_addprod").equals("1"), rainvhhdRecord.getString("hh_pt17shelf").equals("1"))) {
				// The alert wording differs only for the Morgan customer.
				Helper.showAlert(this, "Zalrafen Mobile", ((so.cust==Enumerations.CustList.Morgan) ? "There are ASA" : "There are On Demand") + " items that must be entered before redating.");
				return false;
			}
		}
		
		return true;
	}
	
	
	private boolean isRedateReasonValid(){
		// When reason codes are required, both a null selection and the single-space first entry
		// fail.
		if (so.rt_redateIAR) {// Are redate reason codes required
			if (spReason.getSelectedItem() == null) {
				Helper.showAlert(this, "Zalrafen Mobile", "Please enter a redate reason");
				return false;
			} else if (  spReason.getSelectedItem().toString().trim().equals("") ) {
				Helper.showAlert(this, "Zalrafen Mobile", "Please enter a redate reason");
				return false;
			}
		}
		
		return true;
	}
	
	
	private boolean isDateValid(){
		long ll_numDaysBetweenDates;
		
		// Must stay the first step, because both write paths later format ldRedateDate.
		ldRedateDate = dpRedate.getSelectedDay();
		
		// validate the redate date is after inv date and within 35 days
		// validate the date is on a delivery day
		ll_numDaysBetweenDates = Helper.daysBetween(ldInvoiceDate, ldRedateDate);
		// For Progress_Linen, the frequency code caps the count: codes 1 to 4 allow 31 days, 5 and
		// 6 allow 17, and 7 and 8 allow 7; other codes add no cap here.
		if (so.cust == Enumerations.CustList.Progress_Linen) {
			if (hh_freq.equals("1") || hh_freq.equals("2") || hh_freq.equals("3") || hh_freq.equals("4"))  {
				if (ll_numDaysBetweenDates>31){
					Helper.showAlert(this, "Zalrafen Mobile", "Selected Date is past next delivery date.");
					return false;
				}
			} else if (hh_freq.equals("5") || hh_freq.equals("6"))  {
				if (ll_numDaysBetweenDates>17){
					Helper.showAlert(this, "Zalrafen Mobile", "Selected Date is past next delivery date.");
					return false;
				}
			} else if (hh_freq.equals("7") || hh_freq.equals("8"))  {
				if (ll_numDaysBetweenDates>7){
					Helper.showAlert(this, "Zalrafen Mobile", "Selected Date is past next delivery date.");
					return false;
				}
			}
		}
		// A count below 1, meaning the same day or earlier, fails for every customer.
		if (ll_numDaysBetweenDates<1){
			Helper.showAlert(this, "Zalrafen Mobile", "Please select a date after the current invoice date of " + Helper.sqlDateToReadableDate(lsInvoiceDate));
			return false;
		}
		// The fixed 35-day cap applies only when both maximum-days settings are 0; otherwise
		// areNumberOfRedateDaysValid enforces the configured limit.
		if (so.cf_maxRdtDays==0 && so.rt_maxRdtDays==0) {
			if (ll_numDaysBetweenDates>35) {
				Helper.showAlert(this, "Zalrafen Mobile", "Selected Date is past 35 days from original invoice date.");
				return false;
			}
		}
		
		// The picked date's weekday must have its delivery flag on; with cf_sundel false, for
		// example, any Sunday is rejected.
		int lnDay = ldRedateDate.get(Calendar.DAY_OF_WEEK);
		if (lnDay == Calendar.SUNDAY) {
			if (!so.cf_sundel) {
				Helper.showAlert(this, "Zalrafen Mobile", "We do not make deliveries on that day of the week.");
				return false;
			}
		} else if (lnDay == Calendar.MONDAY) {
			if (!so.cf_mondel) {
				Helper.showAlert(this, "Zalrafen Mobile", "We do not make deliveries on that day of the week.");
				return false;
			}
		} else if (lnDay == Calendar.TUESDAY) {
			if (!so.cf_tuedel) {
				Helper.showAlert(this, "Zalrafen Mobile", "We do not make deliveries on that day of the week.");
				return false;
			}
		} else if (lnDay == Calendar.WEDNESDAY) {
			if (!so.cf_weddel) {
				Helper.showAlert(this, "Zalrafen Mobile", "We do not make deliveries on that day of the week.");
				return false;
			}
		} else if (lnDay == Calendar.THURSDAY) {
			if (!so.cf_thudel) {
				Helper.showAlert(this, "Zalrafen Mobile", "We do not make deliveries on that day of the week.");
				return false;
			}
		} else if (lnDay == Calendar.FRIDAY) {
			if (!so.cf_fridel) {
				Helper.showAlert(this, "Zalrafen Mobile", "We do not make deliveries on that day of the week.");
				return false;
			}
		} else if (lnDay == Calendar.SATURDAY) {
			if (!so.cf_satdel) {
				Helper.showAlert(this, "Zalrafen Mobile", "We do not make deliveries on that day of the week.");
				return false;
			}
		}

		return true;
	}
	
	
	private boolean areNumberOfRedateDaysValid(){
		int     ln_NumberDays;
        
                // rt_maxRdtDays takes precedence; cf_maxRdtDays is checked only when rt_maxRdtDays
                // is 0, and when both are 0 nothing is checked here.
                if (so.rt_maxRdtDays != 0) {
                    Calendar invDate = new GregorianCalendar(ldInvoiceDate.get(Calendar.YEAR), ldInvoiceDate.get(Calendar.MONTH), ldInvoiceDate.get(Calendar.DAY_OF_MONTH));
                    Calendar redtDate = dpRedate.getSelectedDay();
                    // If this invoice has at least one previous redate date, we must configure the logic to allow for "rt_maxRdtDays" from the previous redate because
                    //in case the date our institution permit redate of the invoice to be 6 days,
                    //and previous redate is actually 5 days after the original date, we should prevent another redate to be more than 6 days after the original date. At that point it should say that we can redate it up to one day.
                    if ((hh_origdt != null) && (hh_origdt.compareTo(new GregorianCalendar(1900, Calendar.JANUARY, 1))!=0)) {
                        // hh_origdt is used only when it is not equal to the fixed date built in
                        // the condition.
                        invDate = new GregorianCalendar(hh_origdt.get(Calendar.YEAR), hh_origdt.get(Calendar.MONTH), hh_origdt.get(Calendar.DAY_OF_MONTH));
                    }
                    // The allowance starts at the configured days and grows by one for each
                    // non-delivery weekday before the picked date. The first day examined is the
                    // day after the current invoice date, later days are the base date plus 2, 3
                    // and so on, and the picked day itself is never counted.
                    ln_NumberDays = so.rt_maxRdtDays;
                    int days = 1;
                    Calendar nextDay = new GregorianCalendar(ldInvoiceDate.get(Calendar.YEAR), ldInvoiceDate.get(Calendar.MONTH), ldInvoiceDate.get(Calendar.DAY_OF_MONTH));
                    nextDay.add( Calendar.DAY_OF_MONTH, 1);
                    // Example with the base equal to the invoice date on a Friday, a limit of 6
                    // and only Sunday off: a Thursday six days out examines Saturday through
                    // Wednesday and finds one Sunday. The allowance becomes 7, the limit is the
                    // next Friday, and the redate passes. A Saturday eight days out examines seven
                    // days, still with one Sunday, so the limit stays Friday and the redate fails.
                    while (nextDay.compareTo(redtDate) < 0){
                        if (nextDay.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                            if (!so.cf_sundel) {
                                ln_NumberDays++;   
                            }
                        } else if (nextDay.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                            if (!so.cf_mondel) {
                                ln_NumberDays++;               
                            }
                        } else if (nextDay.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
                            if (!so.cf_tuedel) {
                                ln_NumberDays++;               
                            }
                        } else if (nextDay.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
                            if (!so.cf_weddel) {
                                ln_NumberDays++;               
                            }
                        } else if (nextDay.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
                            if (!so.cf_thudel) {
                                ln_NumberDays++;               
                            }
                        } else if (nextDay.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                            if (!so.cf_fridel) {
                                ln_NumberDays++;               
                            }
                        } else if (nextDay.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                            if (!so.cf_satdel) {
                                ln_NumberDays++;               
                            }
                        }  
                        nextDay = (GregorianCalendar)invDate.clone();
                        nextDay.add( Calendar.DAY_OF_MONTH, ++days );           
                    }

                    // The limit is the base date plus the grown allowance, and a picked date after
                    // it fails; the alert quotes the configured days, not the grown allowance.
                    invDate.add( Calendar.DAY_OF_MONTH, ln_NumberDays );
                    if (redtDate.compareTo(invDate) > 0){
                        Helper.showAlert(this, "Zalrafen Mobile", "Invoice cannot be redated more than " + Integer.toString(so.rt_maxRdtDays).trim() + "  days from the original date");
                        return false;
                    }
                } 
                else if (so.cf_maxRdtDays != 0) {
                    // Same walk as the rt_maxRdtDays branch, with cf_maxRdtDays as the starting
                    // allowance and as the number in the alert.
                    Calendar invDate = new GregorianCalendar(ldInvoiceDate.get(Calendar.YEAR), ldInvoiceDate.get(Calendar.MONTH), ldInvoiceDate.get(Calendar.DAY_OF_MONTH));
                    Calendar redtDate = dpRedate.getSelectedDay();
                    // If this invoice has at least one previous redate date, we must configure the logic to allow for "rt_maxRdtDays" from the previous redate because
                    //in case the date our institution permit redate of the invoice to be 6 days,
                    //and previous redate is actually 5 days after the original date, we should prevent another redate to be more than 6 days after the original date. At that point it should say that we can redate it up to one day.
                    if ((hh_origdt != null) && (hh_origdt.compareTo(new GregorianCalendar(1900, Calendar.JANUARY, 1))!=0)) {
                        invDate = new GregorianCalendar(hh_origdt.get(Calendar.YEAR), hh_origdt.get(Calendar.MONTH), hh_origdt.get(Calendar.DAY_OF_MONTH));
                    }
                    ln_NumberDays = so.cf_maxRdtDays;
                    int days = 1;
                    Calendar nextDay = new GregorianCalendar(ldInvoiceDate.get(Calendar.YEAR), ldInvoiceDate.get(Calendar.MONTH), ldInvoiceDate.get(Calendar.DAY_OF_MONTH));
                    nextDay.add( Calendar.DAY_OF_MONTH, 1);
                    while (nextDay.compareTo(redtDate) < 0){
                        if (nextDay.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                            if (!so.cf_sundel) {
                                ln_NumberDays++;   
                            }
                        } else if (nextDay.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                            if (!so.cf_mondel) {
                                ln_NumberDays++;               
                            }
                        } else if (nextDay.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
                            if (!so.cf_tuedel) {
                                ln_NumberDays++;               
                            }
                        } else if (nextDay.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
                            if (!so.cf_weddel) {
                                ln_NumberDays++;               
                            }
                        } else if (nextDay.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
                            if (!so.cf_thudel) {
                                ln_NumberDays++;               
                            }
                        } else if (nextDay.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                            if (!so.cf_fridel) {
                                ln_NumberDays++;               
                            }
                        } else if (nextDay.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                            if (!so.cf_satdel) {
                                ln_NumberDays++;               
                            }
                        }  
                        nextDay = (GregorianCalendar)invDate.clone();
                        nextDay.add( Calendar.DAY_OF_MONTH, ++days );           
                    }

                    invDate.add( Calendar.DAY_OF_MONTH, ln_NumberDays );

                    if (redtDate.compareTo(invDate) > 0){
                        Helper.showAlert(this, "Zalrafen Mobile", "Invoice cannot be redated more than " + Integer.toString(so.cf_maxRdtDays).trim() + "  days from the original date");
                        return false;
                    }
			
                }

		return true;
	}
	
	
	private boolean isDeliveryDayValid(){
		int	lnDay;
		
		// Tests the weekday of the current invoice date against the delivery flags; the picked
		// date's weekday was already tested in isDateValid.
		lnDay = ldInvoiceDate.get(Calendar.DAY_OF_WEEK);
		if (lnDay == Calendar.SUNDAY) {
			if (!so.cf_sundel) {
				Helper.showAlert(this, "Zalrafen Mobile", "Selected Date is not a valid delivery day.");
				return false;
			}
		} else if (lnDay == Calendar.MONDAY) {
			if (!so.cf_mondel) {
				Helper.showAlert(this, "Zalrafen Mobile", "Selected Date is not a valid delivery day.");
				return false;
			}
		} else if (lnDay == Calendar.TUESDAY) {
			if (!so.cf_tuedel) {
				Helper.showAlert(this, "Zalrafen Mobile", "Selected Date is not a valid delivery day.");
				return false;
			}
		} else if (lnDay == Calendar.WEDNESDAY) {
			if (!so.cf_weddel) {
				Helper.showAlert(this, "Zalrafen Mobile", "Selected Date is not a valid delivery day.");
				return false;
			}
		} else if (lnDay == Calendar.THURSDAY) {
			if (!so.cf_thudel) {
				Helper.showAlert(this, "Zalrafen Mobile", "Selected Date is not a valid delivery day.");
				return false;
			}
		} else if (lnDay == Calendar.FRIDAY) {
			if (!so.cf_fridel) {
				Helper.showAlert(this, "Zalrafen Mobile", "Selected Date is not a valid delivery day.");
				return false;
			}
		} else if (lnDay == Calendar.SATURDAY) {
			if (!so.cf_satdel){
				Helper.showAlert(this, "Zalrafen Mobile", "Selected Date is not a valid delivery day.");
				return false;
			}
		}
		
		return true;
	}
	
	
	private boolean shouldGetSignature(){
		Cursor c;
		String ls_paytype;
		int ln_ct17;
		String ls_initials;
		int redate;

		// hh_invoice is compared untrimmed here, so lsInvoice must equal the stored value exactly
		// for a row to match.
		adb.open();
		c = adb.rawQuery("SELECT hh_paytype, cu_nosig, hh_initials, hh_redate, hh_settledOnRedate " +
			 				"FROM rainvhhd " +
			 				"WHERE hh_invoice=? AND hh_date=?", new String[] {lsInvoice, lsInvoiceDate});
		// Reads the first row without a count check; cu_nosig and hh_redate must be integer text
		// for parseInt.
		c.moveToFirst();
		
		ls_paytype = c.getString(0).trim();
		ln_ct17 = Integer.parseInt(c.getString(1));
		ls_initials = c.getString(2).trim();
		redate = Integer.parseInt(c.getString(3));
		c.getInt(4);
		c.deactivate();
		
		// Morgan needs a signature when hh_redate and cu_nosig are both 0, whatever the paytype or
		// the production box.
		if (so.cust == Enumerations.CustList.Morgan) {
			if (redate==0 && ln_ct17==0) {
				return true;
			}
		} else if (so.rt_redateSig && ls_paytype.toUpperCase().equals("C")) {
			if (ln_ct17==0 && (ls_initials.trim().equals("") || redate==0))
				if (!this.chkProduction.isChecked()) {
					return true;
				}
		}
		return false;
	}
	
	
	private boolean shouldPromptForSignature(boolean settledOnRedate, String paytype){
		// Asks only when prompting is enabled, the paytype is L and the invoice is not settled on
		// redate. Returning true tells doRedateValidation to stop, so the dialog's answer decides
		// the path.
		if (so.rt_prompSigRedate &&
				paytype.toUpperCase().equals("L") && !settledOnRedate)
            new AlertDialog.Builder(this).setMessage("Do you require a signature for the redate?").setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show();
        else
        	return false;
		
		return true;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		InvoiceSignature lsSig;
		SimpleDateFormat formatter;
		String ReasonCode;
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any other outcome, such as a cancelled prompt, writes nothing and leaves this screen
		// open.
		if (requestCode == ACCEPT_SIGNATURE_REQUEST && resultCode==RESULT_OK) { 
			lsSig = new InvoiceSignature();
			// The signature bytes and initials come from the prompt's extras; the timestamp is
			// left null for redateInvoiceWithSignature.
			lsSig.signature = data.getExtras().getByteArray("signatureData");
			lsSig.initials = data.getExtras().getString("initials");
			lsSig.timestamp = null;
			
			formatter = new SimpleDateFormat("yyyy-MM-dd");
			// tempReason is preferred because returning from the prompt rebinds the spinner; the
			// code is then cut at the first hyphen, as in doRedateWithoutSignature.
			ReasonCode = tempReason == null ? spReason.getSelectedItem().toString().trim() : tempReason;
			ReasonCode = (ReasonCode.trim().equals("")?"":ReasonCode.substring(0, ReasonCode.indexOf("-")));
			
			invOp.redateInvoiceWithSignature(lsInvoice, lsInvoiceDate, formatter.format(ldRedateDate.getTime()), chkProduction.isChecked(), lsSig, ReasonCode);
			
			// Unlike the direct path, this result carries a Redate extra set to true.
			Intent result = new Intent();
			result.putExtra("Redate", true);
			this.setResult(RESULT_OK, result);
			this.finish();
		}
	}

}
