/*
 * Collects a size change, style change or active-URI garment decrease request for one invoice
 * line. setScreen reads the line's details from the launching intent's extras. initializeControls
 * binds the views, and bindData then fills the SKU, size and transaction-code spinners for the
 * chosen mode, so bindData needs both to have run first. For a non-garment item, OK inserts one
 * row into SC_WO. For a garment item, Next hands the choices to GarmentTrans and relays that
 * screen's OK result. Every exit path returns a "Message" extra to the caller, and the success
 * paths also return the "Line" extra.
 */
package com.zalrafen.forms.invoicedetail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.operations.Helper;
import com.zalrafen.operations.InvoiceDetailOperations;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.widgets.ZalrafenEditText;

import java.util.Arrays;

/**
 * The mode is decided by two extras, checked in this order everywhere: StyleChange true means
 * style change; otherwise ActiveURI true means garment decrease; otherwise it is a plain size
 * change.
 */
public class SizeChange extends ZalrafenForm implements View.OnClickListener{
	private TextView lblNewSize;
	private TextView lblCurrentInv;
	private TextView lblQty;
	private ZalrafenEditText txtQty;
	
	private Spinner cboNewSize;
	private Spinner cboTrans;
	private Spinner cboNewSKU;
	private Button cmdOK;
	private Button cmdCancel;
	private Button cmdNext;
	
	private String Invoice;
	private String Date;
	private int Line;
	private String SKU;
	private String SizeA;
	private String SizeB;
	private int rdCount;
	private String Empl;
	private int ItemID;
	private String Duid;
	private int Cuid;
	private SystemOptions so;
	/**
	 * Rows behind cboNewSize, in the same order as its entries. Spinner positions are used
	 * directly as indexes into this array, so it must be replaced together with the adapter. It
	 * stays null in active-URI mode, where no sizes are loaded.
	 */
	private Bundle[] Sizes;

	TextView txtCurrentSize;
	
	private Bundle rainvhhd;
	private Bundle rainvhdt;
	/**
	 * Rows behind cboNewSKU, in entry order. It is only filled in style-change mode, so in the
	 * other modes getSKU returns an empty string.
	 */
	private Bundle[] SKUS;
	/**
	 * Read with Bundle.getBoolean, so it is false when the extra is absent.
	 */
	private Boolean StyleChange;
	
	/**
	 * Set only by Next from the selected size row, then passed to GarmentTrans.
	 */
	private String newA;
	private String newB;
	private String newSKU;
	private TextView lblNewSKU;
	private Boolean ActiveURI;
	
	/**
	 * Request code that onActivityResult matches to recognise the GarmentTrans result.
	 */
	final private int REQUEST_GARMENTS = 1;
	/**
	 * True when quantity entry and the direct insert are skipped because GarmentTrans completes
	 * the request. It is assigned only in bindData.
	 */
	private Boolean Garm;
	/**
	 * Result text sent back to the caller; each exit path rebuilds it from the mode.
	 */
	private String msg = "";
	
	@Override 
	protected void setScreen() 
	{
		// Loaded here because bindData reads its default transaction codes and saveSizeChange
		// reads its onARA2T flag.
		so = adb.getSystemOptions();
		Bundle bundle = this.getIntent().getExtras();
		Invoice = bundle.getString("Invoice");
		Date = bundle.getString("Date");
		// Bundle.getInt gives 0 for any missing integer extra, so a missing Line, ItemID or Cuid
		// becomes 0 rather than an error.
		Line = bundle.getInt("Line");
		SKU = bundle.getString("SKU");
		SizeA = bundle.getString("SizeA");
		SizeB = bundle.getString("SizeB");
		Empl = bundle.getString("Empl");
		ItemID = bundle.getInt("ItemID");
		Duid = bundle.getString("Duid");
		Cuid = bundle.getInt("Cuid");
		rdCount = bundle.getInt("rdCount");
		
		StyleChange = bundle.getBoolean("StyleChange");
		ActiveURI = bundle.getBoolean("ActiveURI");
		
		InvoiceDetailOperations.setFrame(this, adb, so, Invoice, Date, Line, R.layout.sizechange, true, true);
	};
	
	@Override
	protected void initializeControls() 
	{
		// findViewById returns null for ids absent from the inflated layout, which is why every
		// later use of these controls is null-checked.
		cboNewSize = (Spinner)findViewById(R.id.cboNewSize);
		cboTrans = (Spinner)findViewById(R.id.cboTrans);
		cmdOK = (Button)findViewById(R.id.cmdOK);
		cmdCancel = (Button)findViewById(R.id.cmdCancel);
		cmdNext = (Button)findViewById(R.id.cmdNext);
		txtQty = (ZalrafenEditText)findViewById(R.id.txtQty);
		lblQty = (TextView)findViewById(R.id.lblQty);
		lblNewSize = (TextView)findViewById(R.id.lblNewSize);
		cboNewSKU = (Spinner)findViewById(R.id.cboNewSKU);
		lblNewSKU = (TextView)findViewById(R.id.lblNewSKUEx);
	}
	
	@Override
	protected void startEventHandlers() {
		if (cboNewSKU != null)  {
			// Picking another SKU re-queries the sizes for that SKU, so the size list always
			// belongs to the SKU currently shown.
			cboNewSKU.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	            public void onItemSelected(AdapterView<?> parentView, View v, int position, long id) { 
	            	ReloadSizes();
	            }
	            public void onNothingSelected(AdapterView<?> parentView) {
	            }
			});
		}  
		if( cmdOK != null ) cmdOK.setOnClickListener(this);
		if( cmdCancel != null ) cmdCancel.setOnClickListener(this);
		if( cmdNext != null ) cmdNext.setOnClickListener(this);
	}

	@Override
	protected void bindData() 
	{
		// Style change: the user picks another SKU for this customer, a size of that SKU and an
		// 'S' type transaction code.
		if (StyleChange)
		{
			// Check whether the current SKU group is a garment
			String sql =  "SELECT * FROM riskugrp WHERE TRIM(sg_skugrup)='" + SKU.trim() + "' ";
			Bundle skugrp = adb.getRecord( sql );
			// A value of "1" in sg_garment sends the request through the garment path.
			if( skugrp.getString("sg_garment").equals("1"))
			{
				// Disable qty box and OK, cancel button, garment trans will fill this info in
				
				Garm = true;
				if( txtQty != null )
				{
					txtQty.setVisibility(View.GONE);
				}
				if( lblQty != null )
				{
					lblQty.setVisibility(View.GONE);
				}
				if( cmdOK != null )
				{
					cmdOK.setVisibility(View.GONE);
				}
				if( cmdCancel != null )
				{
					cmdCancel.setVisibility(View.GONE);
				}
			}// end if its garment
			else
			{
				// Disable Next button, single trans will fill this screen in.
				Garm = false;
				
				if( cmdNext != null )
				{
					cmdNext.setVisibility(View.GONE);
				}
			}// end if its not a garment
			
			if( cboNewSKU != null )
			{
				// Get all other SKU's for that customer
				
				SKUS = adb.getRecords( "SELECT ci_sku, sg_desc FROM ricustitm WHERE sg_discontinued=0 AND TRIM(ci_sku)<>'" + SKU.trim() + "' AND ci_cuid=" + Cuid + " ORDER BY ci_sku" );				

				// With no other SKUs the spinner keeps no adapter, SKUS stays empty and getSKU
				// returns "".
				if( SKUS.length != 0 )
				{					
					String[] skulist = null;

					skulist = new String[ SKUS.length ];

					for (int i = 0; i < SKUS.length; i++) 
					{
						// Entries read "SKU-description". The SKU itself is later taken by
						// position from SKUS, not parsed back out of this text.
						skulist[i] =  SKUS[i].getString("ci_sku").trim() + "-" + SKUS[i].getString("sg_desc").trim();
					}

					ArrayAdapter<String> s = new ArrayAdapter<String>(this,R.layout.spinner_entry_left_small,skulist);
					s.setDropDownViewResource(R.layout.spinner_entry_left_medium);
					cboNewSKU.setAdapter(s);
					cboNewSKU.setSelection(0);					
				}
			}

			if( cboNewSize != null )
			{
				// Selection was just set to 0, so this loads the sizes of the first listed SKU.
				// When there are no other SKUs, the query uses an empty group.
				Sizes = adb.getRecords( "SELECT ss_size_a, ss_size_b FROM inskusiz WHERE ss_discontinued=0 AND " +
										"TRIM(ss_skugrup)='" + getSKU().trim() + "' ORDER BY ss_size_a, ss_size_b;" );
				if( Sizes.length != 0 )
				{
					cboNewSize.setEnabled(true);
					String[] sizelist = null;
	
					sizelist = new String[ Sizes.length ];
					String thisSize;
					for (int i = 0; i < Sizes.length; i++) 
					{
						// The label is the padded A size, and when B is neither blank nor the
						// literal text "null", a slash and the padded B size. For example, A "M"
						// with B "32" shows both parts, while A "M" with a blank B shows only the
						// padded "M".
						thisSize = Helper.padRight( Sizes[i].getString("ss_size_a").trim(), 3);
						String B = Sizes[i].getString("ss_size_b").trim();
						if (B.trim() != "" && B != null) 
						{
							if (!B.trim().equals("null") && B.trim().length() != 0)
							{
								thisSize += "/" + Helper.padRight(B.trim(), 3);
							}
						}
						sizelist[i] = thisSize;
					}
	
	
					ArrayAdapter<String> s = new ArrayAdapter<String>(this,R.layout.spinner_entry_left_small,sizelist);
					s.setDropDownViewResource(R.layout.spinner_entry_left_medium);
					cboNewSize.setAdapter(s);
					cboNewSize.setSelection(0);
	
				}
				else
				{
					String[] listA = null;
					listA = new String[ Sizes.length ];
					ArrayAdapter<String> s = new ArrayAdapter<String>(this,R.layout.spinner_entry_left_small,listA);
					s.setDropDownViewResource(R.layout.spinner_entry_left_medium);
					// With no sizes, the adapter is removed and the spinner disabled, so
					// getSelectedItem yields null. validScreen accepts that in this mode.
					cboNewSize.setAdapter(null);
					cboNewSize.setEnabled(false);
	
				}
			}//endif 
			
			if( cboTrans != null )
			{
				// The default code's label is built in the same "code - description" format as the
				// list, so an exact string match by indexOf can find it.
				String defSC = so.rt_style_trans.trim(); // Default transaction code for style change
		
				Bundle[] records = adb.getRecords("SELECT tc_code, tc_desc FROM ipctrncd WHERE TRIM(tc_code)='" + defSC.trim()+ "';");
		
				String[] defaultListA = new String[records.length];
				for (int i = 0; i < records.length; i++) {
					defaultListA[i] = Helper.padRight(records[i].getString("tc_code").trim(), 3) + " - " + records[i].getString("tc_desc").trim();
				}
				
				// Style change offers only transaction codes of type 'S'.
				Bundle[] records1 = adb.getRecords("SELECT tc_code, tc_desc FROM ipctrncd WHERE TRIM(tc_type)='S';");
				
				String[] listA = new String[records1.length];
				for (int i = 0; i < records1.length; i++) {
					listA[i] = Helper.padRight(records1[i].getString("tc_code").trim(), 3) + " - " + records1[i].getString("tc_desc").trim();
				}
				ArrayAdapter<String> s = new ArrayAdapter<String>( this, R.layout.spinner_entry_left_small, listA );
				s.setDropDownViewResource( R.layout.spinner_entry_left_medium );
				cboTrans.setAdapter(s);			
				
				// The default is preselected only when it exists and appears in the list;
				// otherwise the spinner keeps its first entry.
				if( defaultListA.length != 0 && listA.length != 0 )
				{
					int pos = Arrays.asList(listA).indexOf(defaultListA[0]);
					if( pos >= 0 )
					{
						cboTrans.setSelection(pos);
					}
				}
			}// endif trans code
		}//end if its a style change
		else
		{
			//-------------------------- SIZE CHANGE ------------------------
			if(!ActiveURI)
			{
				if (lblNewSKU != null)
				{
					lblNewSKU.setVisibility(View.GONE);
				}
				if(cboNewSKU!= null)
				{
					cboNewSKU.setVisibility(View.GONE);
				}
				
				if (cboNewSize != null)
				{
					// Fetch list of sizes, LESS the current size
					
					Sizes = adb.getRecords( "SELECT ss_size_a, ss_size_b FROM inskusiz WHERE ss_discontinued=0 AND " +
											"TRIM(ss_skugrup)='" + SKU.trim() + "' AND (TRIM(ss_size_a) <> '" + SizeA.trim() + "' OR TRIM(ss_size_b) <> '" + SizeB.trim() +
											"')  ORDER BY ss_size_a, ss_size_b;" );
					String sql =  "SELECT * FROM riskugrp WHERE TRIM(sg_skugrup)='" + SKU.trim() + "' ";
					Bundle skugrp = adb.getRecord( sql );
					if( skugrp.getString("sg_garment").equals("1"))
					{
						// Disable qty box and OK, cancel button, garment trans will fill this info in
						
						Garm = true;
						if( txtQty != null )
						{
							txtQty.setVisibility(View.GONE);
						}
						if( lblQty != null )
						{
							lblQty.setVisibility(View.GONE);
						}

						if( cmdOK != null )
						{
							cmdOK.setVisibility(View.GONE);
						}
						if( cmdCancel != null )
						{
							cmdCancel.setVisibility(View.GONE);
						}
					}// end if its garment
					else
					{
						// Disable Next button, single trans will fill this screen in.
						Garm = false;
						
						if( cmdNext != null )
						{
							cmdNext.setVisibility(View.GONE);
						}
					}// end if its not a garment
					
					if (Sizes.length != 0) 
					{
						cboNewSize.setEnabled(true);
						String[] sizelist = null;
						sizelist = new String[ Sizes.length ];
						String thisSize;

						for (int i = 0; i < Sizes.length; i++) {
							thisSize = Helper.padRight( Sizes[i].getString("ss_size_a").trim(), 3);
							String B = Sizes[i].getString("ss_size_b").trim();
							if (B.trim() != "" && B != null) {
								if (!B.trim().equals("null") && B.trim().length() != 0) {
									thisSize += "/" + Helper.padRight(B.trim(), 3);
								}
							}
							sizelist[i] = thisSize;
						}

						ArrayAdapter<String> s = new ArrayAdapter<String>(this,R.layout.spinner_entry_left_small,sizelist);
						s.setDropDownViewResource(R.layout.spinner_entry_left_medium);
						cboNewSize.setAdapter(s);
						cboNewSize.setSelection(0);
					} 
					else 
					{
						String[] listA = null;
						listA = new String[Sizes.length];
						ArrayAdapter<String> s = new ArrayAdapter<String>(this,R.layout.spinner_entry_left_small,listA);
						s.setDropDownViewResource(R.layout.spinner_entry_left_medium);
						cboNewSize.setAdapter(null);
						cboNewSize.setEnabled(false);
					}
				}//end if
				
				if( cboTrans != null )
				{
					// Get transcode preferences
		
					String defSC = so.rt_SC_trans.trim(); // Default transaction code for size change
			
					Bundle[] records = adb.getRecords("SELECT tc_code, tc_desc FROM ipctrncd WHERE TRIM(tc_code)='" + defSC.trim() + "';");
			
					String[] defaultListA = new String[records.length];
					for (int i = 0; i < records.length; i++) {
						defaultListA[i] = Helper.padRight(records[i].getString("tc_code").trim(), 3) + " - " + records[i].getString("tc_desc").trim();
					}
					
					Bundle[] records1 = adb.getRecords("SELECT tc_code, tc_desc FROM ipctrncd WHERE TRIM(tc_type)='Z';");
					
					String[] listA = new String[records1.length];
					for (int i = 0; i < records1.length; i++) {
						listA[i] = Helper.padRight(records1[i].getString("tc_code").trim(), 3) + " - " + records1[i].getString("tc_desc").trim();
					}
					ArrayAdapter<String> s = new ArrayAdapter<String>( this, R.layout.spinner_entry_left_small, listA );
					s.setDropDownViewResource( R.layout.spinner_entry_left_medium );
					cboTrans.setAdapter(s);			
					
					if( defaultListA.length != 0 && listA.length != 0 )
					{
						int pos = Arrays.asList(listA).indexOf(defaultListA[0]);
						if( pos >= 0 )
						{
							cboTrans.setSelection(pos);
						}
					}
				}// endif trans code
			}
			
			//ACTIVE URI
			else
			{					
				// Active-URI mode chooses only a transaction code. Sizes stays null, so Next sends
				// empty newA and newB.
				Garm = true;
				if( txtQty != null )
				{
					txtQty.setVisibility(View.GONE);
				}
				if( lblQty != null )
				{
					lblQty.setVisibility(View.GONE);
				}
				if( cmdOK != null )
				{
					cmdOK.setVisibility(View.GONE);
				}
				if( cmdCancel != null )
				{
					cmdCancel.setVisibility(View.GONE);
				}
				if (lblNewSKU != null)
				{
					lblNewSKU.setVisibility(View.GONE);
				}
				if(cboNewSKU!= null)
				{
					cboNewSKU.setVisibility(View.GONE);
				}
				if (lblNewSize != null)
				{
					lblNewSize.setVisibility(View.GONE);
				}
				if(cboNewSize!= null)
				{
					cboNewSize.setVisibility(View.GONE);
				}
				
				if( cboTrans != null )
				{
					// Get Active URI transcode preferences
		
					String defSC = so.rt_activeURI_trans.trim(); 
			
					Bundle[] records = adb.getRecords("SELECT tc_code, tc_desc FROM ipctrncd WHERE TRIM(tc_code)='" + defSC.trim() + "';");
					String[] defaultListA = new String[records.length];
					for (int i = 0; i < records.length; i++) 
					{
						defaultListA[i] = Helper.padRight(records[i].getString("tc_code").trim(), 3) + " - " + records[i].getString("tc_desc").trim();
					}
					
					// Offers only codes flagged tc_bill_ur=1 with type D, RC or AL.
					Bundle[] records1 = adb.getRecords("SELECT tc_code, tc_desc FROM ipctrncd WHERE tc_bill_ur=1 AND TRIM(tc_type) IN ('D', 'RC', 'AL');");
					
					String[] listA = new String[records1.length];
					for (int i = 0; i < records1.length; i++) {
						listA[i] = Helper.padRight(records1[i].getString("tc_code").trim(), 3) + " - " + records1[i].getString("tc_desc").trim();
					}
					ArrayAdapter<String> s = new ArrayAdapter<String>( this, R.layout.spinner_entry_left_small, listA );
					s.setDropDownViewResource( R.layout.spinner_entry_left_medium );
					cboTrans.setAdapter(s);			
					
					if( defaultListA.length != 0 && listA.length != 0 )
					{
						int pos = Arrays.asList(listA).indexOf(defaultListA[0]);
						if( pos >= 0 )
						{
							cboTrans.setSelection(pos);
						}
					}
				}// endif trans code
			}
		}
	}

	@Override
	public void onClick(View v) 
	{
		switch(v.getId()){
			// Cancel returns RESULT_CANCELED with a mode-specific message and creates nothing.
			case R.id.cmdCancel:
				msg = "";
				if (StyleChange)
				{
					msg = "Style Change Canceled";
				}
				else if (ActiveURI)
				{
					msg = "Garment Decrease Request Canceled";
				}
				else
				{
					msg = "Size Change Canceled";
				}
				
		    	Intent intent = new Intent();
		    	intent.putExtra("Message", msg);
                setResult(RESULT_CANCELED, intent);
                finish();
                break;

			case R.id.cmdNext:
				// Next requires at least one matching garment. With none, the screen cancels back
				// to the caller instead of opening GarmentTrans.
				if( validScreen() )
				{
					// Get the garment's to fill the screen
					
					Bundle garms[] = fetchGarms();
					
					if( garms.length == 0 )		// If no garms, tell them to add some
					{
						// Exit w/ cancel
						exitCancel();
						break;
					}
					// The selected position indexes Sizes directly; no rows or no selection give
					// empty sizes.
					if (Sizes != null && Sizes.length != 0 )
					{
						int position = cboNewSize.getSelectedItemPosition();
						if (position <= -1)
						{
							newA = "";
							newB = "";
						}
						else
						{						
							newA = Sizes[position].getString("ss_size_a");
							newB = Sizes[position].getString("ss_size_b");					
						}
					}
					else
					{
						newA = "";
						newB = "";
					}
					
					int newSize = cboNewSize.getSelectedItemPosition();
					
					Intent GarmentTrans = new Intent(this, GarmentTrans.class);
					GarmentTrans.putExtra("Invoice", Invoice);
					GarmentTrans.putExtra("Date", Date);
					GarmentTrans.putExtra("Line", Line);
					GarmentTrans.putExtra("Cuid", Cuid);
					GarmentTrans.putExtra("Duid", Duid);
					GarmentTrans.putExtra("Empl", Empl);
					GarmentTrans.putExtra("SKU", SKU);
					GarmentTrans.putExtra("SizeA", SizeA);
					GarmentTrans.putExtra("SizeB", SizeB);
					GarmentTrans.putExtra("newA", newA);
					GarmentTrans.putExtra("newB", newB);
					GarmentTrans.putExtra("ItemID", ItemID);
					
					// The transaction code and new SKU are resolved now; the new SKU is "" outside
					// style change.
					GarmentTrans.putExtra("TransCode", getTC());
					GarmentTrans.putExtra("newSKU", getSKU());
					GarmentTrans.putExtra("StyleChange", StyleChange);
					GarmentTrans.putExtra("ActiveURI", ActiveURI);
					// The outcome is handled in onActivityResult under REQUEST_GARMENTS.
					startActivityForResult(GarmentTrans, REQUEST_GARMENTS);	
				}
                break;
                
			case R.id.cmdOK:
				if( validScreen() )
				{
					// Only the non-garment path writes the request here; in the garment path
					// GarmentTrans is left to record it.
					if( !Garm )
					{
						saveSizeChange();
					}				
			    	hideSoftKeyboard();
			    	msg = "";
					if (StyleChange)
					{
						msg = "Style Change Request Created";
					}
					else if (ActiveURI)
					{
						msg = "Garment Decrease Request Created";
					}
					else
					{
						msg = "Size Change Request Created";
					}
					
			    	Intent outIntent = new Intent();
			    	outIntent.putExtra("Message", msg);
			    	// Line lets the caller reload the changed invoice line.
			    	outIntent.putExtra("Line", Line); // For reloading...
	                setResult(RESULT_OK, outIntent);
	                finish();
				}
                break;
		}
	}
    
	/**
	 * Cancels with a fixed message when Next finds no garments for the item.
	 */
	private void exitCancel()
	{
    	Intent outIntent = new Intent();
    	outIntent.putExtra("Message", "No garments assigned for this item.");
        setResult(RESULT_CANCELED, outIntent);
        finish();
	}

	@Override
	protected boolean handleOnBackPressed() {

		// Back asks for confirmation. Only "Yes" finishes with RESULT_CANCELED; "No" just closes
		// the dialog and leaves the screen open.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Zalrafen Mobile");
		alert.setMessage("Do you wish to cancel this request?");
		alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() 
		{
			
			public void onClick(DialogInterface dialog, int whichButton) {
			    
		    	msg = "";
		    	
				if (StyleChange)
				{
					msg = "No style change request(s) created.";
				}
				else if (ActiveURI)
				{
					msg = "No Garment Decrease request(s) created.";
				}
				else
				{
					msg = "No size change request(s) created.";
				}
				
		    	Intent outIntent = new Intent();
		    	outIntent.putExtra("Message", msg);
				setResult(RESULT_CANCELED, outIntent);
				finish();
			}
	    });
        alert.setNegativeButton("No", null);
        alert.show();	
		return true;
	}    	
        
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode,resultCode,data);
		
		// Only an OK from GarmentTrans closes this screen with a success message; any other result
		// leaves it open for another try.
		if( requestCode == REQUEST_GARMENTS)
		{
			if(resultCode == RESULT_OK)
			{
				Bundle extras = data.getExtras();
				msg = "";
				if (StyleChange)
				{
					msg = "Style Change Request Created";
				}
				else if (ActiveURI)
				{
					msg = "Garment Decrease Request Created";
				}
				else
				{
					msg = "Size Change Request Created";
				}
				
		    	Intent outIntent = new Intent();
		    	outIntent.putExtra("Message", msg);
		    	outIntent.putExtra("Line", Line); // For reloading...
		        setResult(RESULT_OK, outIntent);
		        finish();
			}// end if its ok
		}
	}
	
	
	/**
	 * Checks run in order: a size, which is required only in plain size change; then a transaction
	 * code; then, for non-garment items, a whole quantity above zero. The first failure shows an
	 * alert, focuses the control and returns false.
	 */
	private boolean validScreen()
	{
		// Validate size
		String S = (String)cboNewSize.getSelectedItem();
		
		if( S == null || S.trim().equals("") )
		{
			if(!StyleChange)
			{
				if (!ActiveURI)
				{
					//Not Style change or active URI so display error.
					Helper.showAlert(this, "Zalrafen Mobile", "Please select a new size");
					cboNewSize.requestFocus();
					return false;
				}
			}			
		}
		
		// Validate transcode
		String T = getTC();
		
		if( T == null || T.trim().equals("") )
		{
			Helper.showAlert(this, "Zalrafen Mobile", "Please select a transaction code");	
			cboTrans.requestFocus();
			return false;
		}

		if( Garm == false )
		{
			int t = -1;
			
			// Text that does not parse, such as "abc", becomes -1, so it fails the same way as "0"
			// or "-2".
			try{
				t = Integer.parseInt(txtQty.getText().toString().trim());
			}catch( Exception e ){t = -1;}
			if( t <= 0 )
			{
				Helper.showAlert(this, "Zalrafen Mobile", "Please enter a valid quantity");
				txtQty.requestFocus();
				return false;
			}
		}		
		return true;
	}
	
	/**
	 * Returns the text before the first "-" in the selected entry, so "SC  - Size change" gives
	 * "SC". No selection or any exception gives "".
	 */
	private String getTC()
	{
		
		String tc = "";

		
		try 
		{
			String selected = (String) cboTrans.getSelectedItem();
			if (selected == null) 
			{
				return "";
			} 
			else 
			{
				tc = selected.split("-")[0].trim(); // Gets the transaction code
				return tc;
			}
		} catch (Exception e) 
		{
			return "";
		}
	}
	
	/**
	 * Returns {size A, size B} of the selected Sizes row, or two empty strings when there are no
	 * rows or no selection.
	 */
	private String[] getSizes()
	{
		String[] sizes = new String[2];
		
		if (Sizes == null || Sizes.length == 0)
		{
			 sizes[0] = "";
			 sizes[1] = "";
		}
		else
		{
			int position = cboNewSize.getSelectedItemPosition();
			if (position <= -1)
			{
				sizes[0] = "";
				sizes[1] = "";
				return sizes;
			}
			else
			{
				sizes[0] = Sizes[position].getString("ss_size_a");
				sizes[1] = Sizes[position].getString("ss_size_b");
				return sizes;
			}
		}

		return sizes;
	}
	
	/**
	 * Returns the ci_sku of the selected SKUS row, or "" when there are no rows or no selection.
	 */
	private String getSKU()
	{
		if (SKUS == null || SKUS.length == 0)
		{
			 return "";
		}
		else
		{
			int position = cboNewSKU.getSelectedItemPosition();
			if (position <= -1)
			{
				return "";
			}
			else
			{				
				return SKUS[position].getString("ci_sku");	
			}
		}
	}
	
	/**
	 * Sizes is replaced before the adapter is rebuilt, so spinner positions keep matching the
	 * rows. With no rows, the spinner is cleared and disabled.
	 */
	public void ReloadSizes()
	{	
		if( cboNewSize != null )
		{
			Sizes = adb.getRecords( "SELECT ss_size_a, ss_size_b FROM inskusiz WHERE ss_discontinued=0 AND " +
									"TRIM(ss_skugrup)='" + getSKU().trim() + "' ORDER BY ss_size_a, ss_size_b;" );
			if( Sizes.length == 0 )
			{
				String[] listA = null;
				listA = new String[ Sizes.length ];
				ArrayAdapter<String> s = new ArrayAdapter<String>(this,R.layout.spinner_entry_left_small,listA);
				s.setDropDownViewResource(R.layout.spinner_entry_left_medium);
				cboNewSize.setAdapter(null);
				cboNewSize.setEnabled(false);
			}
			else
			{
				cboNewSize.setEnabled(true);
				String[] sizelist = null;

				sizelist = new String[ Sizes.length ];
				String thisSize;
				for (int i = 0; i < Sizes.length; i++) 
				{
					thisSize = Helper.padRight( Sizes[i].getString("ss_size_a").trim(), 3);
					String B = Sizes[i].getString("ss_size_b").trim();
					if (B.trim() != "" && B != null) 
					{
						if (!B.trim().equals("null") && B.trim().length() != 0)
						{
							thisSize += "/" + Helper.padRight(B.trim(), 3);
						}
					}
					sizelist[i] = thisSize;
				}


				ArrayAdapter<String> s = new ArrayAdapter<String>(this,R.layout.spinner_entry_left_small,sizelist);
				s.setDropDownViewResource(R.layout.spinner_entry_left_medium);
				cboNewSize.setAdapter(s);
				cboNewSize.setSelection(0);

			}// end if has items
		}//endif
	}

	/**
	 * Reads the quantity, transaction code, selected SKU and selected sizes, then inserts one
	 * SC_WO row with an empty sc_garmentID and sc_cancel 0.
	 */
	private void saveSizeChange() {
		
		int newQty;
		String newTC;
		String newSKU = "", newA, newB;
				
		newQty = txtQty.getIntValue();
		newTC  = getTC();

		if( SKUS != null && SKUS.length != 0 )
		{
			int position = cboNewSKU.getSelectedItemPosition();
			if (position <= -1)
			{
				newSKU = "";
				
			}
			else
			{
				newSKU = SKUS[position].getString("ci_sku");
			}
		}
		if( Sizes != null && Sizes.length != 0 )
		{
			int position = cboNewSize.getSelectedItemPosition();
			if (position <= -1)
			{
				newA = "";
				newB = "";
			}
			else
			{
				newA = Sizes[position].getString("ss_size_a");
				newB = Sizes[position].getString("ss_size_b");
			}
		}
		else 
		{
			newA = "";
			newB = "";
		}
		
		// Execute SQL save
		String sql = "INSERT INTO SC_WO (sc_garmentID, sc_invoice, rdCount, sc_sku,sc_empl, " +
				"sc_size_a, sc_size_b, sc_newA, sc_newB, sc_qty, sc_trans, sc_cancel, sc_duid, sc_newSKU " +
				(so.onARA2T ? ", sc_ItemID" : "") + 
				") VALUES " +
				"('', " +
				"'" + Invoice + "', " +
				"" + Integer.toString(adb.getRDCount()) + ", " +
				"' " + SKU.trim() + "', " +
				"'" + Empl + "', " +
				"'" + SizeA + "', " +
				"'" + SizeB + "'," +
				"'" + newA + "'," +
				"'" + newB + "'," +
				"" + newQty + "," +
				"'" + newTC + "', " +
				"0, " +
				"" + Duid + "," +
				"'" + newSKU.trim() + "' " +
				(so.onARA2T ? ", " + ItemID : "") + ");";
		
		adb.execSQL( sql );
	}

	/**
	 * Returns this customer's garments for the current employee, SKU group, both current sizes and
	 * ItemID, ordered by garment and status date. Every row carries a constant Checked value of 0,
	 * and Next only tests how many rows there are.
	 */
	private Bundle[] fetchGarms()
	{
		String sql = " SELECT CAST(0 as INTEGER) as Checked, TRIM(is_garment),TRIM(is_stat_dt),TRIM(is_proc_st), TRIM(is_dt_insv) " +
					 " FROM garmis " +
					 " WHERE is_cuid=" + Cuid + " AND TRIM(is_empl)='" + Empl.trim() + "' AND TRIM(is_skugrup)='" + SKU.trim() + "' AND TRIM(is_size_a)='" + SizeA.trim() + "' " +
					 "AND TRIM(is_size_b)='" + SizeB.trim() + "' AND is_ItemID=" + ItemID + "  ORDER BY is_garment, is_stat_dt ";
		
		Bundle[] records = adb.getRecords( sql );
		return records;
	}
	
	public void hideSoftKeyboard() 
	{
	    // The window token comes from the focused view, so with nothing focused there is no
	    // keyboard to hide.
	    if(getCurrentFocus()!=null)
	    {
	        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	        inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
	    }
	}
	public void showSoftKeyboard(View view) 
	{
		  InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		  // Focus is requested first so that the soft keyboard attaches to this view.
		  view.requestFocus();
		  inputMethodManager.showSoftInput(view, 0);
	}
}
