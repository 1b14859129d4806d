/*
 * Looks up a bundle barcode in the local database and shows its SKU, sizes, piece count, status
 * with date, and customer account, department and name. Pressing Enter in the ID field passes the
 * trimmed text to bundleScanned. That method runs three queries: bundles table, bundles joined to
 * customer headers for the route date, and the garmis table. It fills the labels from row 0 of the
 * first non-empty result, checked in the order assigned, loaded, garmis. The Clear menu item and a
 * not-found or failed lookup empty the labels through clearBundle.
 */
package com.zalrafen.forms.inquiry;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.ZalrafenMenuItem;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.operations.Helper;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.parents.ZalrafenMenu;

/*
 * This screen is for looking up a bundle. The bundle could be on the route or in the warehouse. 
 */
public class BundleInquiry extends ZalrafenForm implements View.OnKeyListener, View.OnClickListener  {
	private SystemOptions so;
	private String GarmID;
	// controls
	private TextView txtAcctDept, txtName, txtSKU, txtDesc, txtType;
	private EditText txtGID;
	/**
	 * Results of the three lookup queries; only element 0 of each array is ever read.
	 */
	private Bundle[] LoadedBundleBC, AssignedBundleBC, IngarmisBundleBC;
	/**
	 * Set to 1 after any lookup that finds the bundle and back to 0 by clearBundle.
	 */
	private int status;
	private String account, dept, name, cuid, date;
	private Cursor cursor, cursor2;

	@Override
	protected void setScreen() {
		setContentView(R.layout.bundleinquirymain);
	}

	@Override
	protected void initializeControls() {
		txtAcctDept = (TextView)findViewById(R.id.lblCustomer1);
		txtName = (TextView)findViewById(R.id.lblCustomer2);
		txtSKU = (TextView)findViewById(R.id.lblDetail2);
		txtDesc = (TextView)findViewById(R.id.lblDetail3);
		txtType = (TextView)findViewById(R.id.lblStatus1);
		txtGID = (EditText)findViewById(R.id.txtGID);
		// Changes only the keyboard type to signed numbers, so scanner or typed input still goes
		// into the same text.
		txtGID.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		txtGID.setText("");
		GarmID = "";
		txtAcctDept.setText("");
		txtName.setText("");
		txtSKU.setText("");
		txtDesc.setText("");
		txtType.setText("");
		status = 0;
		account = "";
		dept = "";
		cuid = "";
	}

	@Override
	protected void startEventHandlers() {
		txtGID.setOnKeyListener(this);
		txtGID.setOnClickListener(this);
	}

	@Override
	protected void bindData() {
		
		so = adb.getSystemOptions();
	}

	@Override
	protected void onPrepareZalrafenMenu(ZalrafenMenu menu) {
		super.onPrepareZalrafenMenu(menu);
		
		// Drops the parent's items so Clear, with ID 0, is the only entry.
		menu.clearItems();
		menu.addItem("Clear", 0);
		
		InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
		mgr.hideSoftInputFromWindow(txtGID.getWindowToken(), 0); 
	}

	@Override
	protected void onMenuItemSelected(ZalrafenMenuItem mi) {
		String mitem;
		super.onMenuItemSelected(mi);
		// The item is matched by its trimmed lowercase text, not by its ID, so any item whose text
		// reads "Clear" triggers this.
		mitem = mi.Text.trim().toLowerCase();
		InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
		mgr.hideSoftInputFromWindow(txtGID.getWindowToken(), 0); 
		
		if (mitem.equals("clear")) {

			clearBundle();
			if (txtGID != null) {
				txtGID.setText("");
				txtGID.requestFocus();
			
			}
		}
	}

	/** Empties the bundle's labels and the stored status, account, dept and cuid. */
	private void clearBundle() {
		if (txtAcctDept != null) {
			txtAcctDept.setText("");
		}
		if (txtName != null) {
			txtName.setText("");
		}
		if (txtSKU != null) {
			txtSKU.setText("");
		}
		if (txtDesc != null) {
			txtDesc.setText("");
		}
		if (txtType != null) {
			txtType.setText("");
		}
		status = 0;
		account = "";
		dept = "";
		cuid = "";
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		int nKey;

		// Keys from other views return false so their default handling still runs.
		if (v.getId() != R.id.txtGID) {
			return false;
		}

		nKey = keyCode;
		switch (nKey) {
			// The listener sees both the down and up event of one Enter. The found and not-found
			// paths empty the field, so the second event reads "" and bundleScanned returns -1 at
			// once.
			case KeyEvent.KEYCODE_ENTER:	

				GarmID = txtGID.getText().toString().trim();
				
				InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
				
				bundleScanned(GarmID);

				// Consumes Enter so the field's own Enter handling does not run.
				return true;                	
		}
		return false;
	}
	
	
	/**
	 * Returns -1 for empty input or an exception, 1 when any query finds the bundle, and 0 when
	 * none does.
	 */
	public int bundleScanned(String vGID){
		if (vGID.equals("")) {
			return -1;
		}
		String vx = "";
		// Quotes are escaped here once; each fetch method trims the value again before putting it
		// in its query.
		vx = Helper.escapeQuotes(vGID);
		cursor = null;	
		cursor2 = null;

		// Must be read before fetchAssignedBundle, which puts this field into its WHERE clause.
		date = adb.getRouteDate();
		try {
			// See if the bundle is loaded to a route
			LoadedBundleBC = fetchLoadedBundle(vx);					
			// Now if it's loaded on the route, see if the bundle is assigned to a customer
			AssignedBundleBC = fetchAssignedBundle(vx);
			// See if it went into a garmis
			IngarmisBundleBC = fetchIngarmisBundle(vx);
			// All three queries always run, but an assigned row wins. A bundle both loaded and
			// assigned shows the customer, not "Not Assigned".
			if (AssignedBundleBC.length > 0) {
				// bundle is assigned to a customer
				if (txtSKU != null) {
					txtSKU.setText("SKU " + AssignedBundleBC[0].getString("lb_sku").trim() + "  " + 
							AssignedBundleBC[0].getString("lb_size_a").trim() + " " + 
							AssignedBundleBC[0].getString("lb_size_b").trim());
				}
				if (txtDesc != null) {
					txtDesc.setText("Number of Pieces: " + AssignedBundleBC[0].getString("lb_size").trim());
				}
				// This local shadows the int field, which is why the field is written as
				// this.status below.
				String status = AssignedBundleBC[0].getString("lb_Status").trim();
				String statusText = "";
				// The codes R and O get different text here than in the loaded branch: R reads as
				// assigned to customer here and as loaded to route there.
				if (status.equals("L"))
					statusText = "LOADED TO CUSTOMER";
				else if (status.equals("W"))
					statusText =  "WAREHOUSE";
				else if (status.equals("S"))
					statusText =  "IN SOIL";
				else if (status.equals("R"))
					statusText =  "ASSIGNED TO CUSTOMER";
				else if (status.equals("O"))
					statusText =  "CLEAN RETURNED/ASSIGNED TO CUSTOMER";				
				else 
					statusText =  "UNKNOWN";
				if (txtType != null) {
					txtType.setText(statusText + " - " + Helper.sqlDateToReadableDate(AssignedBundleBC[0].getString("lb_StatusDate")));
				}
				// Kept in fields as well as shown; cuid is not filled by any branch.
				account = AssignedBundleBC[0].getString("hh_account").trim();
				dept = AssignedBundleBC[0].getString("hh_dept").trim();
				name = AssignedBundleBC[0].getString("hh_name").trim();
				if (txtAcctDept != null) {
					txtAcctDept.setText(account + "-" + dept);
				}
				if (txtName != null) {
					txtName.setText(name);
				}
				this.status = 1;
				if (txtGID != null) {
					txtGID.setText("");
					txtGID.requestFocus();
				}
				return 1;

			} else if (LoadedBundleBC.length > 0 ) {
				// bundle is not assigned but is loaded on a route
				if (txtSKU != null) {
					txtSKU.setText("SKU " + LoadedBundleBC[0].getString("lb_sku").trim() + "  " + 
							LoadedBundleBC[0].getString("lb_size_a").trim() + " " + 
							LoadedBundleBC[0].getString("lb_size_b").trim());
				}
				if (txtDesc != null) {
					txtDesc.setText("Number of Pieces: " + LoadedBundleBC[0].getString("lb_size").trim());
				}
				String status = LoadedBundleBC[0].getString("lb_Status").trim();
				String statusText = "";
				if (status.equals("L"))
					statusText = "LOADED TO CUSTOMER";
				else if (status.equals("W"))
					statusText =  "WAREHOUSE";
				else if (status.equals("S"))
					statusText =  "IN SOIL";
				else if (status.equals("R"))
					statusText =  "LOADED TO ROUTE";
				else if (status.equals("O"))
					statusText =  "PREVIOUSLY ASSIGNED TO CUSTOMER";
				else 
					statusText =  "UNKNOWN";
				if (txtType != null) {
					txtType.setText(statusText + " - " + Helper.sqlDateToReadableDate(LoadedBundleBC[0].getString("lb_StatusDate")));
				}
			
				if (txtAcctDept != null) {
					// This branch shows no customer and leaves the account and dept fields as they
					// were.
					txtAcctDept.setText("Not Assigned");
				}
				if (txtName != null) {
					txtName.setText("");
				}
				this.status = 1;
				if (txtGID != null) {
					txtGID.setText("");
					txtGID.requestFocus();
				}
				return 1;
			
			} else if (IngarmisBundleBC.length > 0 ) {
				// bundle was previously assigned and is in the garmis
				if (txtSKU != null) {
					// The garmis row uses is_ columns. is_count is the count(*) alias from
					// fetchIngarmisBundle, so pieces here is the number of grouped garment rows.
					txtSKU.setText("SKU " + IngarmisBundleBC[0].getString("is_skugrup").trim() + "  " + 
							IngarmisBundleBC[0].getString("is_size_a").trim() + " " + 
							IngarmisBundleBC[0].getString("is_size_b").trim());
				}
				if (txtDesc != null) {
					txtDesc.setText("Number of Pieces: " + IngarmisBundleBC[0].getString("is_count").trim());
				}
				
				if (txtType != null) {
					// No status-code mapping here; the label is fixed and only the date varies.
					txtType.setText("Previously Assigned - " + Helper.sqlDateToReadableDate(IngarmisBundleBC[0].getString("is_stat_dt")));
				}
			
				
				account = IngarmisBundleBC[0].getString("is_account").trim();
				dept = IngarmisBundleBC[0].getString("is_dept").trim();
				name = IngarmisBundleBC[0].getString("is_name").trim();
				if (txtAcctDept != null) {
					txtAcctDept.setText(account + "-" + dept);
				}
				if (txtName != null) {
					txtName.setText(name);
				}
				this.status = 1;
				if (txtGID != null) {
					txtGID.setText("");
					txtGID.requestFocus();
				}
				return 1;
			
				
			} else {
				// Not found: after the alert this falls out of the if chain to return 0.
				Helper.showAlert(this, "Zalrafen Mobile", "Invalid Bundle ID");
				clearBundle();
				if (txtGID != null) {
					txtGID.setText("");
					txtGID.requestFocus();
				}
			}
			return 0;
			
		} catch (Exception e) {
	        // A failed query or a missing column, where Bundle.getString returns null and trim
	        // throws, ends here. The alert is shown and the screen is reset like the Clear item.
	        Helper.showAlert(this, "Zalrafen Mobile", "Unable to look up bundle");
	        clearBundle();
	        return -1;
	    } finally {
	    	// Runs after every return above as well as after the catch.
	    	if (cursor != null) {
	    		cursor.deactivate();
	    	}
	    	cursor = null;	
	    	if (cursor2 != null) {
	    		cursor2.deactivate();
	    	}
	    	cursor2 = null;	
	    }
		
	}
	

	
	private Bundle[] fetchLoadedBundle(String vGID) {
    	String sql ="";

    	// Both sides are trimmed, so leading or trailing spaces in the stored barcode or the input
    	// do not stop a match.
    	sql = "SELECT * FROM clBundles WHERE trim(lb_BundleBC)='" + vGID.trim() + "'";
		return adb.getRecords(sql);

	}
	
	private 	Bundle[] fetchAssignedBundle(String vGID) {
    	String sql ="";

     	// The inner join keeps only bundles whose lb_cuid has a header row dated on the current
     	// route date, so an assignment from another day is not found here.
     	sql = "SELECT clbundles.*, hh_account, hh_dept, hh_name, hh_date FROM clBundles INNER JOIN rainvhhd on lb_cuid=hh_cuid " +
     			"WHERE trim(lb_BundleBC)='" + vGID.trim() + "' AND hh_date='" + date + "'";
		return adb.getRecords(sql);

	}

	private Bundle[] fetchIngarmisBundle(String vGID) {
    	String sql ="";

    	// Rows are grouped by account, dept, SKU group, description and name. Each group gives one
    	// result with its row count; when several groups match, bundleScanned shows only the
    	// first.
    	sql = "SELECT count(*) [is_count], is_account, is_dept, is_skugrup," +
    			"is_size_a, is_size_b, is_stat_dt, is_desc, is_name  FROM garmis " +
    			"WHERE trim(is_bundlebc)='" + vGID.trim() + "' " +
    			"GROUP BY is_account, is_dept, is_skugrup, is_desc, is_name";
		return adb.getRecords(sql);

		
	}

	
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) 	{
		case R.id.txtGID:
			// Tapping the field selects its text, so the next scan or keystroke replaces the old
			// ID.
			txtGID.selectAll();
			break;
		}
	}

	
	
}
