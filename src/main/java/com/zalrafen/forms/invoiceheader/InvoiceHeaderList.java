package com.zalrafen.forms.invoiceheader;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zalrafen.R;
import com.zalrafen.classes.Enumerations;
import com.zalrafen.classes.InvoiceTotal;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.operations.InvoiceOperations;
import com.zalrafen.parents.ZalrafenList;

import java.util.ArrayList;

public class InvoiceHeaderList extends ZalrafenList
{
	//region FIELDS
	private ItemAdapter mAdapt;
	private int ListViewPosition;
	private int ListViewTop;	
	private SystemOptions so;
	//endregion

	//region ON RESTART
	protected void onRestart()
	{
		super.onRestart();
		// Restarting with the same intent rebuilds the activity, so the list is reloaded from the
		// database. The scroll position saved in onPause travels along as extras.
		Intent intent = getIntent();
		// Both overridePendingTransition calls and the no-animation flag keep the
		// finish-and-restart from showing a transition.
		overridePendingTransition(0, 0);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();

		// Position 0 and the initial -1 both mean the top, which a fresh start already shows, so
		// no extras are added for them.
		if (ListViewPosition > 0) //Ensure the list position is restored
		{
			intent.putExtra("position", ListViewPosition);
			intent.putExtra("top", ListViewTop);			
		}

		else
		{
			intent.removeExtra("position");
			intent.removeExtra("top");
		}

		overridePendingTransition(0, 0);
		startActivity(intent);
	}
	//endregion

    //region ON PAUSE
    protected void onPause()
    {
        super.onPause();

		// setSelectionFromTop needs two values to put the row back exactly: the adapter index and
		// the pixel offset of the first visible child. The child is null when the list shows no
		// rows, so the offset falls back to 0.
		ListViewPosition = lv.getFirstVisiblePosition();		
		View v = lv.getChildAt(0);
		ListViewTop = (v == null) ? 0 : v.getTop();
    }
    //endregion
	
	//region ON RESUME
	protected void onResume()
	{
		super.onResume();
	}
	//endregion

	//region INITIALIZE CONTROLS 
	@Override
	protected void initializeControls(Bundle savedInstanceState) 
	{
		so = adb.getSystemOptions();

		//-1 leaves the list view at the top
		ListViewPosition = -1;
		
		/*
			The cursor and the loader are executed on
			a new thread
		*/
		InvoiceListLoader loader = new InvoiceListLoader(this);
		// Rows are built off the UI thread because each one runs further queries. The loader hands
		// every finished row to the UI thread itself.
		new Thread(loader).start();
		
		//If ListViewPosition was set earlier, list will be positioned to saved value
		lv = getListView();
		
 		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				InvoiceHeaderListViewRow lohild =  (InvoiceHeaderListViewRow) lv.getItemAtPosition(position);
				Intent loInvintent = new Intent(InvoiceHeaderList.this, InvoiceHeader.class);
				loInvintent.putExtra("hh_invoice",  lohild.getHHInvoice());
				loInvintent.putExtra("hh_date",  lohild.getHHDate());
				startActivity(loInvintent);
			}
		});

		//since lv is being initialized here, we must enable the filter here
		lv.setTextFilterEnabled(true);
		// These extras come from onRestart. "top" is a pixel offset and is negative when the row
		// was partly scrolled off.
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("position"))
			{
				lv.setSelectionFromTop(
						getIntent().getExtras().getInt("position"),
						getIntent().getExtras().getInt("top"));				
			}
		
		//enhancement: set the fastScrollEnabled property of the list view		
		lv.setFastScrollEnabled(true); //visible only when content is long enough to need scrolling                     

		//by default, edge to edge apps will overlap the ui of the app with the system navigation bar
		//this enforces padding so the system bar is not overlapped
		View rootView = findViewById(R.id.root_container);
        // Only top and bottom padding are applied; left and right stay zero.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
			Insets topBottomInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Set padding to avoid UI overlapping with system bars
            v.setPadding(0, topBottomInsets.top, 0, topBottomInsets.bottom);
            return insets;
        });		
	}
	//endregion

	//region START EVENT HANDLERS
	@Override
	protected void startEventHandlers() 
	{
	}
	//endregion
	
	//region SET SCREEN
	@Override
	protected void setScreen() 
	{
		
	}
	//endregion

	//region BIND DATA
	@Override
	protected void bindData() {}
	//endregion

	//region OVERRIDE METHODS
	@Override public boolean onCreateOptionsMenu(Menu menu) 
	{
		return super.onCreateOptionsMenu(menu);
	}
	//endregion

	//region OVERRIDE METHODS
	@Override public boolean onOptionsItemSelected(MenuItem item) 
	{

		return super.onOptionsItemSelected(item);
	}
	//endregion

	//region DATA ROW
	private Cursor getInvoiceListData()
	{
		
		try
		{
			// Column order must match the indexes read in getInvoiceRow (0 = hh_invoice through 11
			// = hh_redtcod). This ordering puts hh_special and the newest hh_redate first, then
			// stop order.
			if (so.cust == Enumerations.CustList.Falveys)
				return adb.rawQuery("SELECT hh_invoice, hh_date, hh_name, hh_stop, hh_status, hh_comment, hh_healthcare, hh_batch, hh_paytype, hh_gmark, cu_TrackCubicleCurtains, hh_redtcod FROM rainvhhd ORDER BY hh_special desc,hh_redate desc,hh_stop,hh_invoice, hh_date");
			else
				return adb.rawQuery("SELECT hh_invoice, hh_date, hh_name, hh_stop, hh_status, hh_comment, hh_healthcare, hh_batch, hh_paytype, hh_gmark, cu_TrackCubicleCurtains, hh_redtcod FROM rainvhhd ORDER BY hh_stop, hh_invoice, hh_date");
		}
		catch (Exception e)
		{
			return null;
		}		
	}
	
	/**
	 * Reads the cursor's current row without moving it; the caller advances. This runs on the
	 * loader thread and issues extra queries per row for totals, healthcare details and curtains.
	 */
	private InvoiceHeaderListViewRow getInvoiceRow(Cursor lcData, InvoiceOperations invoiceOp)
	{	
			InvoiceHeaderListViewRow li = new InvoiceHeaderListViewRow();

			li.setHHInvoice(lcData.getString(0));
			li.setHHDate(lcData.getString(1));
			li.setHHName(lcData.getString(2));
			li.setHHStop(Integer.toString(lcData.getInt(3)));
			li.setHHredtcod(lcData.getString(11));

			// Gmark is filled only for customer code 542. Other rows get "" so getView hides the
			// field.
			if (so.CustomerCode == 542)
				li.setHHgmark(lcData.getString(9));
			else 
				li.setHHgmark("");
			
			// Only "C" and "L" map to labels; any other code leaves the pay type unset.
			String paytype = lcData.getString(8).trim().toUpperCase();
			
			if (paytype.equals("C"))
				li.setPayType("COD");
			else if (paytype.equals("L"))
	        	li.setPayType("CHG");		
				
			// Status 0 to 3 picks the icon. Any other value leaves the icon id at 0.
			switch(lcData.getInt(4))
			{
				case 0:
					li.setIconId(R.drawable.invoice);
					break;
				case 1:
					li.setIconId(R.drawable.yes);
					break;
				case 2:
					li.setIconId(R.drawable.arrow_down);
					break;
				case 3:
					li.setIconId(R.drawable.arrow_9);
					break;
			}
	
			li.setHHComment(lcData.getString(5));
			
			//enhancement for healthcare customers
			li.hh_healthcare = lcData.getInt(6)==1;
			li.hh_batch = lcData.getInt(7);
			//end of healthcare enhancement
			
			if (li.hh_healthcare) //get cart count and DU Name
			{
				// Counts the distinct non-zero cart numbers on the invoice's detail lines.
				li.cartCount = adb.getRecords("SELECT DISTINCT hd_cartNo FROM rainvhdt WHERE hd_invoice='" + li.getHHInvoice() + "' AND hd_date='" + li.getHHDate() + "' AND hd_cartNo<>0;").length;
				li.DUName = adb.getString("SELECT hd_msg FROM rainvhdt WHERE hd_invoice='" + li.getHHInvoice() + "' AND hd_date='" + li.getHHDate() + "' AND TRIM(hd_msg)<>'' LIMIT 1;");				
			}
				
			// The actual total is compared with the prebill total to set the direction. Above
			// gives UP (green in getView), below gives DOWN (red), equal gives EVEN.
			InvoiceTotal invoiceTotal = invoiceOp.getInvoiceTotal(lcData.getString(0), lcData.getString(1));
			li.setHHAmt(invoiceTotal.ActualTotal.toString("$#0.00"));
			
			if (invoiceTotal.ActualTotal.isGreaterThan(invoiceTotal.PrebillTotal))
				li.setAdjType(Enumerations.AdjustmentType.UP);
			else if (invoiceTotal.ActualTotal.isLessThan(invoiceTotal.PrebillTotal))
				li.setAdjType(Enumerations.AdjustmentType.DOWN);
			else 
				li.setAdjType(Enumerations.AdjustmentType.EVEN);

			// The curtain check runs only when all of these hold: the invoice is healthcare, the
			// status is 0, curtain scanning is on, and column 10 (cu_TrackCubicleCurtains) is 1.
			if (li.hh_healthcare && lcData.getInt(4)==0 && so.rt_ScanCurtains && lcData.getInt(10)==1) //curtains need to scan during delivery
			{
				//check if this invoice need to deliver any curtain
				Cursor csrCurtains=adb.rawQuery("SELECT hd_line FROM rainvhdt WHERE hd_invoice=? AND hd_date=? AND TRIM(hd_type)='' AND (NewLine=1 OR hd_adj_qty<>hd_adj_qtyorig)", new String[]{lcData.getString(0), lcData.getString(1)});
				// Any matching detail line marks the row as having curtains still to deliver. A
				// line matches when its type is blank and it is either new or has a changed
				// quantity.
				if (csrCurtains.moveToFirst()) //curtain found
					li.curtainsToDeliver = true;
				csrCurtains.close();
			}
		
			return li;
	}
	//endregion

	//region LIST VIEW ADAPTER
	class InvoiceListLoader implements Runnable
	{
		Context context;
		
		InvoiceListLoader(Context context)
		{
			this.context = context;
		}
		
		public void run()
		{
			final Cursor lcData = getInvoiceListData();
			
			final InvoiceOperations invoiceOp = new InvoiceOperations(adb);
			
			final ArrayList<InvoiceHeaderListViewRow> invoiceRows = new ArrayList<InvoiceHeaderListViewRow>();
			
			boolean hasRows = lcData.moveToFirst();
			
			if (hasRows)
			{
				// The loop relies on getInvoiceRow reading the current row and on moveToNext at
				// the end of each pass.
				int Rows = lcData.getCount();
				
				for(int inti = 0; inti < Rows; inti++)
				{
					final InvoiceHeaderListViewRow invoiceRow = getInvoiceRow(lcData, invoiceOp);
					// The first row creates and sets the adapter; later rows only append and
					// notify. Runnables posted with runOnUiThread run in order, so mAdapt exists
					// before any append uses it. This also means invoiceRows is only changed on
					// the UI thread.
					if (inti == 0)
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								invoiceRows.add(invoiceRow);								
								mAdapt = new ItemAdapter(context, R.layout.invoiceheaderlist, invoiceRows);
								setListAdapter(mAdapt);
							}
						});
					}
					else
					{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								invoiceRows.add(invoiceRow);
								mAdapt.notifyDataSetChanged();
							}
						});					
					}
					lcData.moveToNext();
				}
				// Restore the saved scroll position once every row is in the adapter.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Bundle extras = getIntent().getExtras();
						if (extras != null && extras.containsKey("position"))
							lv.setSelectionFromTop(extras.getInt("position"), extras.getInt("top"));
					}
				});
			}
			lcData.close();
		}
	}		

	private class ItemAdapter extends ArrayAdapter<InvoiceHeaderListViewRow> 
	{
		private ArrayList<InvoiceHeaderListViewRow> items;
		private LayoutInflater vi;

		public ItemAdapter(Context context, int textViewResourceId, ArrayList<InvoiceHeaderListViewRow> items) 
		{
			super(context, textViewResourceId, items);
			this.items = items;
			this.vi = (LayoutInflater)InvoiceHeaderList.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);;
		}

		/**
		 * A new view is inflated on every call instead of reusing convertView, since healthcare
		 * and other rows use different layouts. Each findViewById is null-checked because a layout
		 * may lack that field.
		 */
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View v = null;
			//default is false, checks value before using syntax if (InvoiceHeaderListViewRow.hh_healthcare is null -> false <- else InvoiceHeaderListViewRow.hh_healthcare) is not required
			InvoiceHeaderListViewRow li = items.get(position);

			//region INSTANTIATE VIEWS
			//region SET LIST ROW
			//assign new layout if item viewed is intended to be for healthcare
			if (li.hh_healthcare)
			{
				v = vi.inflate(R.layout.invoiceheaderlist_healthcare, null);
			}
			else
			{
				v = vi.inflate(R.layout.invoiceheaderlist, null);
			}
			//endregion
			//endregion

			if (li != null) 
			{
				//region IMAGE
				ImageView iv = (ImageView) v.findViewById(R.id.icon_image_inv_right);
				if (iv != null) {
					iv.setImageResource(li.getIconId());
				}
				//endregion

				//region INVOICE AMOUNT
				TextView tve = (TextView) v.findViewById(R.id.tvHHinvamt);
				if (tve != null) {
					Enumerations.AdjustmentType oInvA = li.getAdjType();

					switch (oInvA) {
						case UP:
							tve.setTextColor(Color.rgb(0,99,0)); //green
							break;
						case DOWN:
							tve.setTextColor(Color.RED);
							break;
						default:
							tve.setTextColor(Color.BLACK);
							break;
					}
					tve.setText(li.getHHAmt());
				}
				//endregion

				//region INVOICE NUMBER
				tve = (TextView) v.findViewById(R.id.tvHHinvoice);
				if (tve != null) {
					tve.setText(li.getHHInvoice());				
				}
				//endregion

				//region NAME
				tve = (TextView) v.findViewById(R.id.tvHHname);
				if (tve != null) {
					tve.setText(li.getHHName());
				}
				//endregion

				//region STOP
				tve = (TextView) v.findViewById(R.id.tvHHstop);
				if (tve != null) {
					tve.setText(li.getHHStop());
				}
				//endregion

				//region PAY TYPE
				tve = (TextView) v.findViewById(R.id.tvHHpaytype);
				if (tve != null) {
					tve.setText(li.getPayType());
				}
				//endregion

				//region COMMENT
				tve = (TextView) v.findViewById(R.id.tvHHcomment);
				if (tve != null) {
					String comment = li.getHHComment();

					// An empty comment is made INVISIBLE rather than GONE, so it keeps its space
					// in the row layout.
					if (comment.trim().equals("")) {
						tve.setText("");
						tve.setVisibility(View.INVISIBLE);
						tve.setEnabled(false);
					} else {
						tve.setEnabled(true);
						tve.setVisibility(View.VISIBLE);
						tve.setText(comment);
						tve.setTextColor(Color.RED);
					}
				}
				//endregion

				//region VIEW FOR HEALTHCARE CUSTOMERS
				if (li.hh_healthcare) {
					//region DU NAME
					TextView tvDUName = (TextView) v.findViewById(R.id.tvDUName);

					// DUName, batch and cart count are only filled for healthcare rows, so these
					// reads must stay inside the healthcare check.
					if (tvDUName != null) {
						tvDUName.setText(li.DUName.trim());
					}
					//endregion
					tve = (TextView) v.findViewById(R.id.tvBatchNo);

					//region BATCH
					if (tve != null) {
						tve.setText(Integer.toString(li.hh_batch)); //keep as integer
					}
					//endregion

					//region CART COUNT
					tve = (TextView) v.findViewById(R.id.tvCarts);

					if (tve != null) {
						tve.setText(Integer.toString(li.cartCount));
					}
					//endregion
				}
				//endregion

				//region G-MARK
				tve = (TextView) v.findViewById(R.id.tvHHgmark);
				if (tve != null) {
					String gmark = li.getHHgmark();

					if (gmark.trim().equals("")) {
						tve.setText("");
						tve.setVisibility(View.INVISIBLE);
						tve.setEnabled(false);
					} else {
						tve.setEnabled(true);
						tve.setVisibility(View.VISIBLE);
						tve.setText(gmark);
					}
				}
				//endregion

				//region REDTCODE
				tve = (TextView) v.findViewById(R.id.tvHHredtcod);
				if (tve != null) {
					if (so.rt_showRedateCode)
						tve.setText(li.getHHredtcod());
					else tve.setText("");
				}
				//endregion

				//region INVOICE AMOUNT
				tve = (TextView) v.findViewById(R.id.tvHHinvamt);
				// This second lookup of the amount field hides it when pricing is disabled, after
				// its text and colour were already set above.
				if (tve != null) {
					if (so.rt_disablePricingOnHandheld)
						tve.setVisibility(View.INVISIBLE);
				}
				//endregion

				//highlight the row if there are curtains still to deliver
				if (li.curtainsToDeliver)
					v.setBackgroundColor(0xffc8e1ff); //light blue
			}

			return v;
		}
	}
	//endregion
}
