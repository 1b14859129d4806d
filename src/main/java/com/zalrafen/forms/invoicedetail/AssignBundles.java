/*
 * Lets a user scan barcodes to assign stock bundles with the current line's SKU and sizes to that
 * invoice line, and long-press a listed bundle to unassign it. setScreen reads the line's
 * identifiers from the launching intent and loads every matching bundle row twice: once as the
 * working set that gets edited, and once as the baseline to compare against. onKey checks each
 * scanned barcode, and updateBardcode stamps or clears the line fields on the working row,
 * re-filters the assigned list and refreshes the quantity label. saveCharges writes back only rows
 * whose customer id differs from the baseline, and the exit methods return the "Changed" flag to
 * the caller.
 */
package com.zalrafen.forms.invoicedetail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.ZalrafenMenuItem;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.operations.Helper;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.parents.ZalrafenMenu;

import java.util.ArrayList;
import java.util.List;

public class AssignBundles extends ZalrafenForm implements android.view.View.OnKeyListener {
	
	private ListAdapater adapter;
	private ListView AssignedBundles;
	private String Invoice;
	private String Date;
	private String SKU;
	private String Desc;
	private String SizeA;
	private String SizeB;
	private String Wearer;
	private TextView Info1;
	private TextView Info2;
	private TextView Info3;
	private int duid;
	private int cuid;
	private int ItemID;
	/**
	 * Working copy of every bundle row for this SKU and size pair; updateBardcode edits these
	 * Bundles in place.
	 */
	private Bundle[] AllBundles;
	private EditText txtGID;
	private TextView customerName;
	private TextView BundleScanned;
	private TextView BarcodeLabel;
	private String Name;
	private String message;
	/**
	 * Bundles in AllBundles whose line fields all match this screen's line; refreshQty sums over
	 * this list.
	 */
	private List<Bundle> AssignedBundlesData;
	/**
	 * Taken from the "Prebill" extra; it is the ceiling for the over-fill check in onKey.
	 */
	private int QtyRequested;
	private int QtyAssigned;
	/**
	 * Header rows for the invoices that bundles were already assigned to when the screen opened;
	 * null when there are none.
	 */
	private Bundle[] InvoiceInfo;
	private TextView QuantitiesLabel;
	/**
	 * Second query result, never edited here; saveCharges and validate compare lb_cuid against it
	 * to detect changes.
	 */
	private Bundle[] OriginalBundles;
	private SystemOptions so;
	/**
	 * Set only by saveCharges once it writes a row; returned to the caller as the "Changed" extra.
	 */
	private boolean changesMade = false;
	private AlertDialog dialog;

	@Override
	protected void setScreen() {
		so = adb.getSystemOptions();
		Bundle extras = getIntent().getExtras();
		Invoice = extras.getString("Invoice");
		Date = extras.getString("Date");
		SKU = extras.getString("SKU");
		Desc = extras.getString("Desc");
		SizeA = extras.getString("SizeA");
		SizeB = extras.getString("SizeB");
		Wearer = extras.getString("Wearer");
		duid = extras.getInt("Duid");
		cuid = extras.getInt("Cuid");
		ItemID = extras.getInt("ItemID");
		Name = extras.getString("CustomerName");
		QtyRequested= extras.getInt("Prebill");
		
		setContentView(R.layout.chippedlinenbundlescans);
		
		// getBundles(true) fills AllBundles and OriginalBundles, so it must run before
		// fetchInvoiceInfo, which reads AllBundles.
		AssignedBundlesData = getBundles(true);
		InvoiceInfo = fetchInvoiceInfo();
	}

	@Override
	protected void initializeControls() {
		AssignedBundles = (ListView)findViewById(R.id.lvBundles);
		customerName = (TextView) findViewById(R.id.lblMessage2);
		Info1 = (TextView) findViewById(R.id.lblMessage3);
		Info2 = (TextView) findViewById(R.id.lblMessage4);
		Info3 = (TextView) findViewById(R.id.lblMessage5);
		BundleScanned = (TextView) findViewById(R.id.lblMessage);
		BarcodeLabel = (TextView) findViewById(R.id.lblBundleID);
		txtGID = (EditText)findViewById(R.id.txtGID);
		QuantitiesLabel = (TextView) findViewById(R.id.lblQuantities);
	}

	@Override
	protected void startEventHandlers() {
		txtGID.setOnKeyListener(this);
	}

	@Override
	protected boolean handleOnBackPressed() {
		
		// validate returns false only when some bundle's customer id differs from the baseline, so
		// an unchanged screen closes without asking.
		if (!validate()) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setCancelable(false);
			alert.setMessage("Save changes?");
			alert.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					saveCharges();
					exitOk();
				}
			});
			alert.setNeutralButton("No",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {
					exitCanceled();
				}
			});
	
			// Cancel only closes the dialog, leaving the screen open with its edits.
			alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {dialog.cancel();
				}
			});
			alert.create().show();
		}
		else{
			exitCanceled();
		}
		
		// Returning true reports the back press as handled; leaving is done by the exit methods.
		return true;
	}

	@Override
	protected void bindData() {
		QtyAssigned = 0;
		if(AssignedBundles != null)
		{
			// The adapter keeps the list reference it is given here, and AssignBarcode adds to
			// that list.
			adapter = new ListAdapater(this, AssignedBundlesData);
			AssignedBundles.setFocusable(false);
			AssignedBundles.setItemsCanFocus(false);
			AssignedBundles.setAdapter(adapter);
			AssignedBundles.setFocusable(false);
			AssignedBundles.setItemsCanFocus(false);
		}
		
		if (customerName != null)
			customerName.setText(Name.trim());
		
		if (Info1 != null) {
			String lblTXT= "";
			// A wearer of "0" is treated the same as no wearer, and the label is then hidden.
			if (!Wearer.trim().equals("") && !Wearer.trim().equals("0"))
					lblTXT =  "Wearer: " + Wearer.trim()+" ";
			Info1.setText(lblTXT);
			if (Info1.getText().toString().trim().equals(""))
				Info1.setVisibility(View.GONE);
		}
		if (Info2 != null) {
			String lblTXT= "SKU: " + SKU.trim();
			if(!SizeA.trim().equals(""))
				lblTXT += " Size:" + SizeA.trim()+" "+SizeB.trim();
			Info2.setText(lblTXT);
			if (Info2.getText().toString().trim().equals(""))
				Info2.setVisibility(View.GONE);
		}
		if(Info3 != null){
			Info3.setText(Desc);
			if (Info3.getText().toString().trim().equals(""))
				Info3.setVisibility(View.GONE);
		}
		if (BundleScanned != null) {
			if (noBundles()) {
				String lblTXT = "No bundles for this SKU/Size on this route";
				BundleScanned.setText(lblTXT);
			}
			else
				BundleScanned.setText("");
		}
		if (BarcodeLabel != null) 
			BarcodeLabel.setText("");
		if (txtGID != null) {
			txtGID.setRawInputType(InputType.TYPE_CLASS_NUMBER);
			txtGID.setText("");
		}
		refreshQty();
	}
	
	private void refreshQty()
	{
		// Each lb_size is parsed as an int, so bundles of 10 and 25 give "Assigned Qty: 35"; a
		// non-numeric size throws NumberFormatException.
		QtyAssigned = 0;
		for(Bundle bundle : AssignedBundlesData)
			QtyAssigned+=Integer.parseInt(bundle.getString("lb_size"));
		
		if(QuantitiesLabel != null)
			QuantitiesLabel.setText("Prebill Qty: "+QtyRequested+" Assigned Qty: "+QtyAssigned);
	}
	
	private void updateList()
	{
		adapter.notifyDataSetChanged();
	}
	
	private void updateBardcode(String barcode, boolean add)
	{
		// Assigns the bundle to the current line (or clears its assignment) and refreshes the list.
		Bundle bundle = findBundle(barcode);
		if(bundle != null)
		{
			if(add)
			{
				// Stamping every line field is what makes getBundles(false) count this row as
				// assigned to the current line.
				bundle.putString("lb_cuid", ""+cuid);
				bundle.putString("lb_duid", ""+duid);
				bundle.putString("lb_ItemID", ""+ItemID);
				bundle.putString("lb_empl", Wearer);
				bundle.putString("lb_InvoiceNumber", Invoice);
				bundle.putString("lb_InvoiceDate", Date);
				adapter.AssignBarcode(bundle);
			}
			else
			{
				// Unassigning writes cuid "0", the value onKey treats as free, and a placeholder
				// date that will not match any line.
				bundle.putString("lb_cuid", "0");
				bundle.putString("lb_duid","0");
				bundle.putString("lb_ItemID","0");
				bundle.putString("lb_empl", "");
				bundle.putString("lb_InvoiceNumber", "");
				bundle.putString("lb_InvoiceDate", "1900-1-1");
			}
		}
		// Re-filters the edited AllBundles rather than querying again, so unsaved edits stay
		// visible.
		AssignedBundlesData = getBundles(false);
		refreshQty();
		updateList();
	}
	
	private Bundle[] fetchBundles(String SKU, String SizeA, String SizeB)
	{
		// Single quotes are doubled before they are concatenated into the SQL literal, so O'Neil
		// becomes O''Neil; both sides are trimmed before comparing.
		String query = "SELECT * FROM clBundles WHERE trim(lb_sku)='"+SKU.trim().replace("'", "''")+"' AND trim(lb_size_a)='"+SizeA.trim().replace("'", "''")+"' AND trim(lb_size_b)='"+SizeB.trim().replace("'", "''")+"';";
		return adb.getRecords(query);
	}
	
	private List<Bundle> getBundles(boolean first)
	{
		List<Bundle> Bundles = new ArrayList<Bundle>();
		// Only the first call queries the database; later calls re-filter the rows already in
		// memory.
		if(first)
		{
			AllBundles = fetchBundles(SKU, SizeA, SizeB);
			OriginalBundles = fetchBundles(SKU, SizeA, SizeB);
		}

		if(AllBundles.length > 0)
		{
			for(int i = 0 ; i < AllBundles.length; i++)
			{
				String tempSKU = AllBundles[i].getString("lb_sku").trim();
				String tempSizeA = AllBundles[i].getString("lb_size_a").trim();
				String tempSizeB = AllBundles[i].getString("lb_size_b").trim();
				String tempEmployee = AllBundles[i].getString("lb_empl").trim();
				// The id fields are parsed as ints, so "0012" and "12" compare equal, while text
				// fields are compared trimmed.
				int tempDuid = Integer.parseInt(AllBundles[i].getString("lb_duid"));
				int tempCuid = Integer.parseInt(AllBundles[i].getString("lb_cuid"));
				int tempItemID = Integer.parseInt(AllBundles[i].getString("lb_ItemID"));
				
				// A bundle counts as assigned to this line only if the product, wearer, three ids,
				// invoice number and invoice date all match; the date is compared without
				// trimming.
				if(	SKU.trim().equals(tempSKU) && 
					SizeA.trim().equals(tempSizeA) && 
					SizeB.trim().equals(tempSizeB) && 
					Wearer.trim().equals(tempEmployee) && 
					duid == tempDuid && 
					cuid == tempCuid && 
					ItemID == tempItemID && 
					Invoice.trim().equals(AllBundles[i].getString("lb_InvoiceNumber").trim()) && 
					Date.equals(AllBundles[i].getString("lb_InvoiceDate")))
						Bundles.add(AllBundles[i]);
			}
		}
		return Bundles;
	}
	
	/**
	 * Builds one OR clause per bundle with a nonzero lb_cuid, keyed by invoice number and date,
	 * and maps hh_status 0 to Settled '0' and anything else to '1'.
	 */
	private Bundle[] fetchInvoiceInfo()
	{
		if(AllBundles.length > 0)
		{
			Bundle[] invoices = AllBundles;
			String query = "SELECT CASE WHEN hh_status = 0 THEN '0' ELSE '1' END AS Settled, TRIM(hh_invoice) as hh_invoice, hh_date, hh_name "+
							"FROM rainvhhd  "+
							"WHERE (";
			// For two assigned bundles the text ends "... )OR (... )OR", and the step below swaps
			// the last "OR" for the closing ")".
			for (Bundle data : invoices)
				query += (!data.getString("lb_cuid").trim().equals("0"))?" (TRIM(hh_invoice)='"+data.getString("lb_InvoiceNumber").trim().replace("'", "''")+"' AND hh_date='"+data.getString("lb_InvoiceDate").trim().replace("'", "''")+"' )OR":"";
			// No assigned bundles means no invoices to look up.
			if (!query.endsWith("OR"))
				return null;
			// drop the trailing "OR"
			query = query.substring(0,query.length() - 2) + ")";
			return adb.getRecords(query);
		}
		else
			return null;
	}
	
	private boolean isInvoiceSettled(String invoiceNumber, String invoiceDate)
	{
		if(InvoiceInfo != null)
		{
			for(Bundle bundle : InvoiceInfo)
			{
				// Matching uses the invoice number only, and the first match wins; with no info or
				// no match the invoice counts as unsettled.
				if(bundle.getString("hh_invoice").trim().equals(invoiceNumber.trim()))
					return bundle.getString("Settled").trim().equals("1");
			}
		}
		return false;
	}
	
	private String getCustomerName(String invoiceNumber, String invoiceDate)
	{
		if(InvoiceInfo != null)
		{
			for(Bundle bundle : InvoiceInfo)
			{
				// Same lookup as isInvoiceSettled; it gives "" when nothing matches, so the prompt
				// then shows an empty customer name.
				if(bundle.getString("hh_invoice").trim().equals(invoiceNumber.trim()))
					return bundle.getString("hh_name").trim();
			}
		}
		return "";
	}
	
	private Bundle findBundle(String barcode)
	{
		// Linear search on the trimmed barcode; it gives null for an unknown code, which onKey
		// reports as an invalid bundle.
		for(int index = 0; index < AllBundles.length; index++)
			if(barcode.trim().equals(AllBundles[index].getString("lb_BundleBC").trim()))
				return AllBundles[index];
		return null;
	}
	
	private boolean noBundles()
	{
		return (AllBundles.length == 0)? true : false;
	}
	
	/**
	 * Shows the assigned bundles as barcode and quantity rows, and lets a long press unassign one
	 * after confirmation.
	 */
	public class ListAdapater extends BaseAdapter
	{
		private Context context;
		private LayoutInflater inflater;
		private List<Bundle> Bundles;


		public ListAdapater(Context context, List<Bundle> dataItems)
		{
			this.context = context;
			Bundles = dataItems;
			inflater = LayoutInflater.from(context);
		}
		
		public void AssignBarcode(Bundle bundle)
		{
			Bundles.add(bundle);
		}
		
		@Override
		public long getItemId(int position) {  return 0;  }
		@Override    
		public int getCount()  { return Bundles.size(); }
		@Override  
		public Object getItem(int position) { return Bundles.get(position); }
		@Override
		public boolean hasStableIds() { return false; }
		
		private void removeItem(String barcode)
		{
			Bundle toRemove = null;
			// If barcodes repeat, the last match is the one removed.
			for(Bundle bundle : Bundles)
				if(bundle.getString("lb_BundleBC").trim().equals(barcode.trim()))
					toRemove = bundle;
			if(toRemove != null)
				Bundles.remove(toRemove);
		}

		@Override 
        public View getView(int position, View convertView, ViewGroup parent)	
        {
			final Bundle item = (Bundle) getItem(position);
			if (convertView == null)
				convertView = this.inflater.inflate(R.layout.chippedlinenbundle, null);
			TextView barcode = (TextView) convertView.findViewById(R.id.bundleBC);
			if (barcode != null)
				barcode.setText(item.getString("lb_BundleBC").trim());
			TextView qty = (TextView) convertView.findViewById(R.id.bundleQTY);
			if (qty != null)
				qty.setText(("Qty: "+item.getString("lb_size")).trim());
				
			// The listener is attached again each time a row is bound, so a recycled view always
			// acts on the barcode it currently shows.
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view)	{
					final TextView txt = (TextView) view.findViewById(R.id.bundleBC);
					// Stored in the outer class's dialog field, so a new long press replaces the
					// reference.
					dialog = new AlertDialog.Builder(context).create();
					dialog.setTitle("Zalrafen Mobile");
					dialog.setMessage("Deassign bundle "+txt.getText()+"?");
					dialog.setButton(DialogInterface.BUTTON_POSITIVE,"Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// Removes the row from the adapter's own list first; updateBardcode
							// then resets the shared row and rebuilds AssignedBundlesData.
							removeItem((String)txt.getText());
							updateBardcode(((String)txt.getText()), false);
						}
					});
					dialog.setButton(DialogInterface.BUTTON_NEUTRAL,"No", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface noDialog, int which) 
						{ 
							noDialog.dismiss(); 
						}
					});
					dialog.show();
					return false;
				}
			});
	
			convertView.setFocusable(false);
			return convertView;
   		}
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Only the Enter key in the barcode field starts a scan; any other key just puts focus
		// back on the field.
		if(v.getId()==R.id.txtGID)
		if(keyCode == KeyEvent.KEYCODE_ENTER)
		{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

			String GID;
			GID = txtGID.getText().toString().trim();

			if (GID.length()==0)
			{
				txtGID.requestFocus();
				v.requestFocus();
				return false;
			}
			// Codes longer than eight characters are rejected; shorter ones are padded, because
			// bundle barcodes are compared as eight-digit strings.
			if (GID.length()>8)
			{
				Helper.showAlert(this, "Zalrafen Mobile", "Invalid Barcode Length");
				txtGID.requestFocus();
				v.requestFocus();
				return false;
			}	
			else if (GID.length()<8)
			{
				// left-pad the barcode with zeros to 8 digits
				String zero8 = "00000000";
				String gidZeros="";

				// For "123", zero8.substring(3) gives five zeros, producing "00000123".
				gidZeros=zero8.substring(GID.length());
				GID= gidZeros+GID;	
			}
			if (GID.equals(""))
			{
				txtGID.requestFocus();
				v.requestFocus();
				return false;
			}
			// The field is cleared before the lookup so that the next scan starts empty.
			if (txtGID != null) 
				txtGID.setText("");
			
			try 
			{	
				Bundle bundle = findBundle(GID);
				message = "Valid Bundle";
				
				if(bundle == null) message = "Invalid Bundle";
				else{
					int tempCuid = Integer.parseInt(bundle.getString("lb_cuid").trim());
					// When over-fill is not allowed the bundle is refused if it would exceed the
					// prebill quantity: 40 assigned plus a 20 bundle against 50 requested is
					// refused.
					if(!so.rt_AllowOverFill && QtyAssigned+Integer.parseInt(bundle.getString("lb_size")) > QtyRequested) message = "Bundle not assigned. Over-fill not allowed.";
					else{
						// A cuid of 0 means the bundle is free, so it is assigned straight away.
						if(tempCuid == 0){
							message = "Valid Bundle";
							updateBardcode(bundle.getString("lb_BundleBC").trim(), true);
						}
						else if(tempCuid == cuid){
							String tempSKU = bundle.getString("lb_sku").trim();
							String tempSizeA = bundle.getString("lb_size_a").trim();
							String tempSizeB = bundle.getString("lb_size_b").trim();
							String tempEmployee = bundle.getString("lb_empl").trim();
							int tempDuid = Integer.parseInt(bundle.getString("lb_duid"));
							int tempCuid2 = Integer.parseInt(bundle.getString("lb_cuid"));
							int tempItemID = Integer.parseInt(bundle.getString("lb_ItemID"));
							
							if(	SKU.trim().equals(tempSKU) && 
								SizeA.trim().equals(tempSizeA) && 
								SizeB.trim().equals(tempSizeB) && 
								Wearer.trim().equals(tempEmployee) && 
								duid == tempDuid && 
								cuid == tempCuid2 && 
								ItemID == tempItemID)
								message = "Bundle assigned to this customer";
							else if(Invoice.trim().equals(bundle.getString("lb_InvoiceNumber").trim()))
								message = "Bundle assigned to invoice "+bundle.getString("lb_InvoiceNumber").trim();
							else
								message = "Bundle assigned to a different line";
						}
						else if(tempCuid != cuid)
						{
							// Bundles on a settled invoice are never taken over; for an open
							// invoice the user must confirm the move.
							if(isInvoiceSettled(bundle.getString("lb_InvoiceNumber").trim(), bundle.getString("lb_InvoiceDate")))
								message = "Bundle assigned to invoice "+bundle.getString("lb_InvoiceNumber").trim();
							else
							{
								AlertDialog.Builder alert = new AlertDialog.Builder(this);
								final String barcode = bundle.getString("lb_BundleBC").trim();
								alert.setCancelable(false);
								if(bundle.getString("lb_Status").trim().equals("O"))
									alert.setMessage("Bundle is will be clean returned first. Continue with this assignment?");
								else
									alert.setMessage("Bundle is assigned to customer "+getCustomerName(bundle.getString("lb_InvoiceNumber").trim(), bundle.getString("lb_InvoiceDate")).trim()+". Continue with this assignment?");
								alert.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										updateBardcode(barcode.trim(), true);
									}
								});
								alert.setNeutralButton("No",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										message = "";
									}
								});
								// show() does not block, so the status label below is written
								// before the user answers; only Yes changes the bundle.
								alert.create().show();
							}
						}
					}
				}
				// With no bundles for this SKU and size, this message replaces any result above.
				if (noBundles() == true)
					message = "No bundles for this SKU/Size on this route";
				if (BundleScanned != null)
					BundleScanned.setText(message);
				if (BarcodeLabel != null)
					BarcodeLabel.setText(GID);

			} 
			catch (Exception e) { 
			} 
			finally {
				if (txtGID != null)
					txtGID.requestFocus();
			}
		} 
		else
			txtGID.requestFocus(); 
		
		v.requestFocus();
		// Returning false leaves the key event unconsumed.
		return false;
	}
	
	private void exitOk() 
	{
		Intent data = new Intent();
		// The flag is true only if saveCharges wrote at least one row.
		data.putExtra("Changed", changesMade);
		setResult(RESULT_OK, data);
		finish();
	}

	private void exitCanceled() {
		Intent data = new Intent();
		data.putExtra("Changed", changesMade);
		setResult(RESULT_CANCELED, data);
		finish();
	}

	@Override
	protected void onPrepareZalrafenMenu(ZalrafenMenu menu) 
	{
		super.onPrepareZalrafenMenu(menu);
		menu.clearItems();
		menu.addItem("OK");
		menu.addItem("Cancel");
	}

	@Override
	protected void onMenuItemSelected(ZalrafenMenuItem item) {
		super.onMenuItemSelected(item);
		// Menu items are matched by their exact label text, so these strings must stay equal to
		// the ones added in onPrepareZalrafenMenu.
		if (item.Text.equals("OK")) {			
			saveCharges();
			exitOk();
		} else if (item.Text.equals("Cancel")) {
			exitCanceled();
		}
	}
	
	private void saveCharges(){
		// Each working row is paired with its baseline by trimmed barcode; rows with no baseline
		// match are never written.
		for(Bundle bundle : AllBundles)
			for(Bundle original : OriginalBundles)
				if(bundle.getString("lb_BundleBC").trim().equals(original.getString("lb_BundleBC").trim()))
				{
					// A change is detected only through lb_cuid, so an edit that leaves the
					// customer id the same is not saved.
					if(!bundle.getString("lb_cuid").trim().equals(original.getString("lb_cuid").trim()))
					{
						// Bound parameters carry the values, and the same trimmed barcode is used
						// in the WHERE clause.
						adb.execSQL("UPDATE clbundles " +
								"SET lb_InvoiceNumber=? , lb_InvoiceDate=? , lb_empl= ? , lb_cuid= ? , lb_duid= ?, lb_ItemID= ? " +
								" WHERE TRIM(lb_BundleBC)=? ",new String[] {
								bundle.getString("lb_InvoiceNumber"),
								bundle.getString("lb_InvoiceDate"),
								bundle.getString("lb_empl"), 
								bundle.getString("lb_cuid"), 
								bundle.getString("lb_duid"), 
								bundle.getString("lb_ItemID"),
								bundle.getString("lb_BundleBC").trim()});
						changesMade = true;
					}
				}
	}
	
	private boolean validate()
	{
		// Returns false at the first barcode whose customer id differs from the baseline, and true
		// when there is nothing to save.
		for(Bundle bundle : AllBundles)
			for(Bundle original : OriginalBundles)
				if(bundle.getString("lb_BundleBC").trim().equals(original.getString("lb_BundleBC").trim()))
				{
					if(!bundle.getString("lb_cuid").trim().equals(original.getString("lb_cuid").trim()))
						return false;
				}
		return true;
	}

}
