/*
 * Lists the item lines on file for one customer, optionally narrowed to one delivery unit, and
 * returns the tapped item to the caller. The settings arrive as an ItemSearchOptions under the
 * "Options" extra. setScreen stores a cancelled result echoing them. bindData fills the header
 * from the customer record, builds a grouped query and gives the rows to ItemAdapter. Tapping a
 * row writes that row's keys into the same options object and finishes with RESULT_OK.
 */
package com.zalrafen.global.ItemSearch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.parents.ZalrafenForm;

import java.util.ArrayList;

public class ItemSearch extends ZalrafenForm  {
	
	private TextView tvPrompt;
	private TextView tvCustomerName;
	private TextView tvABD;
	private TextView tvDeliveryUnit;
	private ListView lv;
	private ItemSearchOptions options;
	private SystemOptions so;
	private RelativeLayout pTitle;
	
	@Override
	protected void setScreen() {
		setContentView(R.layout.itemsearch);
		// The launching intent must carry extras with "Options", or this line throws.
		options = (ItemSearchOptions)getIntent().getExtras().getSerializable("Options");
		Intent intent = new Intent();
		intent.putExtra("Options", options);
		// Set first, so leaving by Back returns RESULT_CANCELED together with the options exactly
		// as received.
		setResult(RESULT_CANCELED, intent);
		// Kept in a field because both the query ordering and ItemAdapter read
		// rt_ReplWOOrdByLocker.
		so = adb.getSystemOptions();
	}

	@Override
	protected void initializeControls() {
		pTitle = (RelativeLayout)findViewById(R.id.pTitle);
		tvPrompt = (TextView)findViewById(R.id.tvPrompt);
		tvCustomerName = (TextView)findViewById(R.id.tvCustomerName);
		tvABD = (TextView)findViewById(R.id.tvABD);
		tvDeliveryUnit = (TextView)findViewById(R.id.tvDeliveryUnit);
		lv = (ListView)findViewById(R.id.lvItems);
	}

	@Override
	protected void startEventHandlers() {
		if (lv != null)
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Rows are Bundles of strings, so the numeric keys are parsed here; a
					// non-numeric value would throw NumberFormatException.
					Bundle row = (Bundle)lv.getItemAtPosition(position);
					Intent intent = new Intent();
					options.Cuid = Integer.parseInt(row.getString("hh_cuid"));
					options.Duid = Integer.parseInt(row.getString("hd_duid"));
					options.Empl = row.getString("hd_empl");
					options.SKU = row.getString("hd_sku");
					options.SizeA = row.getString("hd_size_a");
					options.SizeB = row.getString("hd_size_b");
					options.ItemID = Integer.parseInt(row.getString("hd_ItemID"));
					intent.putExtra("Options", options);
					setResult(RESULT_OK, intent);
					finish();
				}
			});
	}

	@Override
	protected void bindData() {
		String lsPromptText;
		
		// An empty prompt after trimming leaves the layout's own text in place; a null PromptText
		// would throw on trim.
		if (tvPrompt != null)
			if (!options.ShowPrompt)
				tvPrompt.setVisibility(View.GONE);
			else {
				lsPromptText = options.PromptText.trim();
				if (!lsPromptText.equals("")) tvPrompt.setText(lsPromptText);
			}
		
		Bundle row;
		
		if (options.ShowCustomer) {
			row = adb.getRecord("SELECT hh_account, hh_branch, hh_dept, hh_name, hh_healthcare FROM rainvhhd WHERE hh_cuid="+Integer.toString(options.Cuid)+" LIMIT 1");

			// A missing customer turns ShowCustomer off, so the block below hides the customer
			// fields and the title check treats the customer as not shown.
			if ((row == null) || (row.size() == 0))
				options.ShowCustomer = false;
			else {
				if (tvCustomerName != null) tvCustomerName.setText(row.getString("hh_name"));
				if (tvABD != null) tvABD.setText(row.getString("hh_account")+"-"+row.getString("hh_branch")+"-"+row.getString("hh_dept"));
				
				if (tvDeliveryUnit != null) {
					// The unit line needs a non-negative Duid and hh_healthcare equal to "1"; it
					// then shows the first non-blank hd_msg for that customer and unit.
					if ((options.Duid < 0) || (!row.getString("hh_healthcare").equals("1")))
						tvDeliveryUnit.setVisibility(View.GONE);
					else {
						row = adb.getRecord("SELECT hd_msg FROM rainvhdt INNER JOIN rainvhhd ON hh_invoice=hd_invoice AND hh_date=hd_date WHERE hh_cuid="+Integer.toString(options.Cuid)+" AND hd_duid="+Integer.toString(options.Duid)+" AND TRIM(hd_msg)<>'' LIMIT 1");
						if ((row == null) || (row.size() == 0) || (row.getString("hd_msg").trim().equals("")))
							tvDeliveryUnit.setVisibility(View.GONE);
						else
							tvDeliveryUnit.setText(row.getString("hd_msg"));
					}
				}
			}
		}
		
		if (!options.ShowCustomer) {
			if (tvCustomerName != null) tvCustomerName.setVisibility(View.GONE);
			if (tvABD != null) tvABD.setVisibility(View.GONE);
			if (tvDeliveryUnit != null) tvDeliveryUnit.setVisibility(View.GONE);
		}

		if (pTitle != null) {
			// The title panel hides only when both parts are off; with ShowPrompt true and no
			// customer found, it stays for the prompt.
			if ((!options.ShowPrompt) && (!options.ShowCustomer))
				pTitle.setVisibility(View.GONE);
		}
		
		// Rows are grouped on the item's identity columns, and MAX picks one value per group for
		// the descriptive columns.
		String lsQuery = "SELECT hh_cuid, hd_duid, hd_empl, hd_sku, hd_size_a, hd_size_b, hd_ItemID, MAX(hd_locker) AS hd_locker, MAX(hd_firstn) AS hd_firstn, MAX(hd_lastn) AS hd_lastn, MAX(hd_desc) AS hd_desc, MAX(hh_prt_lk) AS hh_prt_lk FROM rainvhdt INNER JOIN rainvhhd ON hh_invoice=hd_invoice AND hh_date=hd_date WHERE hh_cuid="+Integer.toString(options.Cuid)+" AND TRIM(hd_type)='' AND TRIM(hd_empl)<>''";
		if (options.Duid >= 0)
			lsQuery += " AND hd_duid="+Integer.toString(options.Duid);
		if (options.GarmentsOnly) lsQuery += " AND sg_garment=1 AND sg_ChippedLinen=0";
		// Each flag appends one more WHERE condition; with both WearersOnly and WearerZeroOnly
		// set, the conditions contradict and no rows return.
		if (options.WearersOnly) lsQuery += " AND TRIM(hd_empl)<>'0'";
		if (options.WearerZeroOnly) lsQuery += " AND TRIM(hd_empl)='0'";
		lsQuery += " GROUP BY hh_cuid, hd_duid, hd_empl, hd_sku, hd_size_a, hd_size_b, hd_ItemID";
		ArrayList<String> lAND = new ArrayList<String>();
		// HAVING is added only when a condition exists; this one keeps groups whose Discontinued
		// values sum to zero.
		if (!options.IncludeDiscontinued) lAND.add("SUM(Discontinued)=0");
		if (!lAND.isEmpty()) lsQuery += " HAVING "+TextUtils.join(" AND ", lAND);
		// Replacement work orders may sort by locker through the system option; otherwise the CASE
		// sorts by locker only where hh_prt_lk exceeds 1, else by employee.
		if ((options.IsReplacementWorkOrder) && (so.rt_ReplWOOrdByLocker))
			lsQuery += " ORDER BY hd_duid, MAX(hd_locker), hd_empl, hd_sku, hd_size_a, hd_size_b, hd_ItemID";
		else
			lsQuery += " ORDER BY hd_duid, CASE WHEN MAX(hh_prt_lk)>1 THEN MAX(hd_locker) ELSE hd_empl END, hd_empl, hd_sku, hd_size_a, hd_size_b, hd_ItemID";
		Bundle[] items = adb.getRecords(lsQuery);
		
		// setResult without an intent replaces the earlier result, so this cancellation carries no
		// options; OK on the dialog finishes the screen.
		if (items.length == 0) {
			setResult(RESULT_CANCELED);
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setMessage("No Items Available");
			alertDialogBuilder.setTitle("Zalrafen Mobile");
			alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int id) {ItemSearch.this.finish();}});
			alertDialogBuilder.show();
		} else {
			if (lv!=null) {
				ItemAdapter adapter = new ItemAdapter(this, R.layout.itemsearch_listitem, items);
				lv.setAdapter(adapter);
			}
		}

	};
	
	/**
	 * Renders each query row Bundle into one itemsearch_listitem view.
	 */
	private class ItemAdapter extends ArrayAdapter<Bundle> {
		private Bundle[] items;
		private LayoutInflater vi;

		public ItemAdapter(Context context, int textViewResourceId, Bundle[] items) {
			super(context, textViewResourceId, items);
			this.items = items;
			vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			Bundle iitem;
			View v;
			String lsLockerLabel;

			iitem = items[position];
			// A fresh view is inflated on every call; convertView is not reused.
			v = vi.inflate(R.layout.itemsearch_listitem, null);
			if (iitem != null) {
				String lsEmpl = iitem.getString("hd_empl").trim();
				TextView tvWID = (TextView)v.findViewById(R.id.lblWearerID);
				// Employee "0" means a customer-owned item; otherwise the locker shows when
				// hh_prt_lk is "1", else the employee.
				if (tvWID != null) tvWID.setText((lsEmpl.equals("0")) ? "Customer Item" : (iitem.getString("hh_prt_lk").equals("1")) ? iitem.getString("hd_locker").trim() : lsEmpl);
				TextView tvWName = (TextView)v.findViewById(R.id.lblWearerName);
				if (tvWName != null) {
					if (lsEmpl.equals("0"))
						tvWName.setVisibility(View.GONE);
					else
						tvWName.setText(iitem.getString("hd_firstn").trim()+" "+iitem.getString("hd_lastn").trim());
				}
				TextView tvLEID = (TextView)v.findViewById(R.id.lblAlternateWearerID);
				if (tvLEID != null) {
					if (lsEmpl.equals("0"))
						tvLEID.setVisibility(View.GONE);
					else
						tvLEID.setText(((iitem.getString("hh_prt_lk").equals("0")) || ((options.IsReplacementWorkOrder) && (so.rt_ReplWOOrdByLocker))) ? ((lsLockerLabel=iitem.getString("hd_locker").trim()).equals("") ? "" : "Locker: "+lsLockerLabel) : "Wearer: "+lsEmpl);
				}
				TextView tvSKU = (TextView)v.findViewById(R.id.lblSKU);
				if (tvSKU != null) tvSKU.setText(iitem.getString("hd_sku").trim());
				TextView tvDesc = (TextView)v.findViewById(R.id.lblDescription);
				if (tvDesc != null) tvDesc.setText(iitem.getString("hd_desc").trim());
		        TextView tvSize = (TextView)v.findViewById(R.id.lblSize);
		        if (tvSize != null) tvSize.setText(iitem.getString("hd_size_a").trim()+" "+iitem.getString("hd_size_b").trim());
			}
			
			return v;
		}
	}  

}
