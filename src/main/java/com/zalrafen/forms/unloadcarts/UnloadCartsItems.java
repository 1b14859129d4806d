/*
 * Shows the items for one customer, DU and cart number so a clean count can be entered for each.
 * setScreen reads the identifiers from the launching intent and builds itemList from two database
 * queries. bindData attaches a fresh adapter and fills the header names. Tapping a row opens
 * UnloadCartsItem for that item, and onResume reloads the list so saved counts appear on return.
 */
package com.zalrafen.forms.unloadcarts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.ZalrafenMenuItem;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.parents.ZalrafenMenu;

import java.util.ArrayList;
import java.util.List;

public class UnloadCartsItems extends ZalrafenForm
{
	private SystemOptions so;
	private Bundle[] tempItems;
	private String CUID;
	private String DUID;
	private String CustomerName;
	private String DUName;
	private int CartNo;
	private TextView CUNameView;
	private TextView DUNameView;
	private ListView itemListView;
	private List<Bundle> itemList;
	private ListAdapater adapter;

	@Override
	protected void setScreen()
	{
		// Bundle.getInt returns 0 if the launching intent has no CartNo extra.
		so = adb.getSystemOptions();
    	Bundle extras = getIntent().getExtras();
    	CUID = extras.getString("CUID");
    	DUID = extras.getString("DUID");
    	CustomerName = extras.getString("CustomerName");
    	DUName = extras.getString("DUName");
    	CartNo = extras.getInt("CartNo");
		setContentView(R.layout.unloadcarts_items);
		getItems();
	}

	@Override
	protected void initializeControls()
	{
		itemListView =(ListView) findViewById(R.id.UnloadCartsItemList);
		CUNameView = (TextView) findViewById(R.id.UnloadCartsCUName);
		DUNameView = (TextView) findViewById(R.id.UnloadCartsDUName);
	}

	@Override
	protected void bindData()
	{
		if(itemListView != null)
		{
			// A new adapter is built on every bind, so each reload swaps in the newly built
			// itemList rather than mutating the old one.
			adapter = new ListAdapater(UnloadCartsItems.this, itemList);
	        itemListView.setAdapter(adapter);
	        itemListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		if(CUNameView != null)
		{
			CUNameView.setText(CustomerName);
		}
		if(DUNameView != null)
		{
			DUNameView.setText(DUName);
		}
	}

	@Override
	protected void startEventHandlers()
	{

	}

	private void updateList()
   	{
   		adapter.notifyDataSetChanged();
   	}


	private Bundle[] fetchItems()
	{
		// Joins invoice headers to details on invoice and date. CUID and DUID are concatenated
		// without quotes. Detail rows with a non-blank hd_type, or an SKU of LBS or LBS+, are
		// dropped.
		String query = "SELECT DISTINCT hd_empl, hd_sku, hd_size_a,  hd_size_b, hd_desc, hd_ItemID FROM rainvhhd INNER JOIN rainvhdt ON hh_invoice=hd_invoice AND ";
		query += " hh_date=hd_date WHERE hh_cuid=" + CUID ;
		query += " AND hd_duid=" + DUID;
		query+=" AND trim(hd_type)='' AND trim(hd_sku) != 'LBS' AND trim(hd_sku) != 'LBS+'";
		query+=" ORDER BY hd_empl, hd_sku, hd_size_a, hd_size_b, hd_ItemID";
		Bundle[] uItems = adb.getRecords(query);
		// Loads the clean counts already saved for this customer, DU and cart.
		String existingQuery = "SELECT * FROM UnloadItems WHERE ui_cuid=" + CUID + " AND ui_duid=" + DUID + " AND ui_CartNo=" + this.CartNo;
		Bundle[] existingUI = adb.getRecords(existingQuery);

		// Items are numbered in query order; saved clean counts are matched by that number
		int x = 1;
		// Each row gets a 1-based ui_ItemNo in query order and a default count of 0. For example,
		// the third row gets ItemNo 3; a saved row whose ui_ItemNo is "3" and ui_CleanCount is "5"
		// sets its count to 5. If several saved rows match, the last one wins.
		for(Bundle uItem: uItems)
		{
			uItem.putInt("ui_ItemNo", x);
			uItem.putInt("ui_CleanCount", 0);

			if(existingUI.length > 0)
			{
				for(Bundle ui : existingUI)
				{
					// Saved values come back as strings; a non-numeric value makes parseInt throw
					// NumberFormatException.
					if(Integer.parseInt(ui.getString("ui_ItemNo")) == x)
					{
						uItem.putInt("ui_CleanCount", Integer.parseInt(ui.getString("ui_CleanCount")));
					}
				}
			}
			x++;
		}


		return uItems;
	}

	private void getItems()
	{
		// tempItems is kept next to itemList in the same order, so a list position from the
		// adapter also indexes tempItems in EnterCleanCount.
		itemList = new ArrayList<Bundle>();
		tempItems = fetchItems();
		if(tempItems.length > 0)
		{
			for(int x=0;x<tempItems.length;x++)
			{
				itemList.add(tempItems[x]);
			}
		}
	}

	@Override
	protected void onPrepareZalrafenMenu(ZalrafenMenu menu)
	{
		super.onPrepareZalrafenMenu(menu);
		menu.clearItems();
        menu.addItem("Back");
	}

	@Override
	protected void onMenuItemSelected(ZalrafenMenuItem item)
	{
		super.onMenuItemSelected(item);
		// Menu items are matched by their displayed text, so it must equal the "Back" added in
		// onPrepareZalrafenMenu.
		if (item.Text.equals("Back"))
		{
			exitOk();
		}
	}

	private void exitOk()
    {
    	// Returns RESULT_OK with an empty intent to the caller.
    	Intent data = new Intent();
		setResult(RESULT_OK, data);
		finish();
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
    	// Only a RESULT_OK from the item screen triggers a reload here; other result codes leave
    	// the list as is.
    	switch (resultCode)
		{
			case RESULT_OK:
				getItems();
				bindData();
				updateList();
			break;
		}
	}

	@Override
	protected void onResume()
    {
    	// The list is rebuilt on every resume, so counts saved by the item screen show up when the
    	// user comes back.
    	getItems();
    	bindData();
    	updateList();
    	super.onResume();
    }

	private void EnterCleanCount(int position)
	{
		Intent intent = new Intent(UnloadCartsItems.this, UnloadCartsItem.class);
		intent.putExtra("CUID", CUID);
		intent.putExtra("DUID", DUID);
		intent.putExtra("CustomerName", CustomerName);
		intent.putExtra("DUName", DUName);
		intent.putExtra("CartNo", CartNo);
		// The item's position-based number and current count are passed so the item screen can
		// save against the same ui_ItemNo.
		intent.putExtra("ItemNo", tempItems[position].getInt("ui_ItemNo"));
		intent.putExtra("CleanCount", tempItems[position].getInt("ui_CleanCount"));
		intent.putExtra("Empl", tempItems[position].getString("hd_empl"));
		intent.putExtra("SKU", tempItems[position].getString("hd_sku"));
		intent.putExtra("SizeA", tempItems[position].getString("hd_size_a"));
		intent.putExtra("SizeB", tempItems[position].getString("hd_size_b"));
		intent.putExtra("Desc", tempItems[position].getString("hd_desc"));
		// hd_ItemID comes back as a string and is parsed to an int before being passed on.
		intent.putExtra("ItemID", Integer.parseInt(tempItems[position].getString("hd_ItemID")));
		startActivityForResult(intent,1);
	}

    /**
     * Holds the activity's list by reference, so it reflects whatever list it was built with.
     */
    public class ListAdapater extends BaseAdapter
   	{

   		private List<Bundle> Items;
   		private Context context;
   		private LayoutInflater  inflater;

   		public ListAdapater(Context context, List<Bundle> Items)
   		{
   			this.context = context;
   			this.Items = Items;
   			this.inflater = LayoutInflater.from(context);
   		}

   		@Override
   		public int getCount()
   		{
   			return Items.size();
   		}

   		@Override
   		public Object getItem(int position)
   		{
   			return Items.get(position);
   		}


   		private void removeItem(int position)
   		{
   			Items.remove(position);
   		}

   		@Override
   		public long getItemId(int position)
   		{
   			// Every row reports id 0 and ids are not stable, so the list relies on positions
   			// alone.
   			return 0;
   		}

   		@Override
   		public boolean hasStableIds()
   		{
   			return false;
   		}


   		@Override
   		public View getView(final int position, View view, ViewGroup parent)
   		{

   			final Bundle data = (Bundle)getItem(position);

   			if(view == null)
			{
   				// A recycled view is reused as is; its texts and click listener are overwritten
   				// below for the new position.
   				view = inflater.inflate(R.layout.unloadcarts_item, null);
			}

   			TextView SKUTextView = (TextView) view.findViewById(R.id.UnloadCartsSKU);
   			if(SKUTextView != null)
   			{
   				// SKU and both sizes are trimmed and joined with single spaces, e.g. "ABC", "10",
   				// "L" gives "ABC 10 L".
   				String text = data.getString("hd_sku").trim() + " " + data.getString("hd_size_a").trim() + " " + data.getString("hd_size_b").trim();
   				SKUTextView.setText(text);
   			}

   			TextView CleanCountView = (TextView) view.findViewById(R.id.UnloadcartsItemCleanCount);
			if(CleanCountView != null)
			{
				String text = "" + data.getInt("ui_CleanCount");
				CleanCountView.setText(text);
			}

			TextView DescView = (TextView) view.findViewById(R.id.UnloadcartsItemDesc);
			if(DescView != null)
			{
				String text = data.getString("hd_desc").trim();
				DescView.setText(text);
			}

			// The listener captures this row's position, which EnterCleanCount uses to pick the
			// item from tempItems.
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					EnterCleanCount(position);
				}
			});

   			return view;

   	}

   }

}
