/*
 * Lists this customer's garmis rows that carry an InvalidScan reason, newest first, limited to
 * inventory scans when the "Inventory" extra is true. setScreen runs the query into gList, which
 * bindData then hands to GarmentAdapter. Tapping a row checks Bluetooth access first, then opens
 * RFIDFinder with the scanner device and that row's id.
 */
package com.zalrafen.forms.count;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.operations.PermissionUtil.CallbackFunction;
import com.zalrafen.parents.ZalrafenForm;

public class InvalidScans extends ZalrafenForm implements AdapterView.OnItemClickListener {
	BluetoothDevice				mDevice;
	private int					cuid;
	private boolean				InventoryScans;
	
	ListView					garments;
	/**
	 * Each row holds the id shown in the list at [0] and the reason text at [1]. The array is
	 * sized once from the cursor count.
	 */
	String[][] 					gList;
	
	@Override
	protected void setScreen() {
		setContentView(R.layout.count_invalid);

		mDevice = (BluetoothDevice)getIntent().getExtras().get("scanner");
		cuid = getIntent().getExtras().getInt("cuid");
		InventoryScans = getIntent().getExtras().getBoolean("Inventory");
		Cursor cur = null;

		cur = adb.rawQuery("SELECT is_garment, is_rfid, InvalidScan FROM garmis WHERE InvalidScan<>''  AND is_cuid = " + Integer.toString(cuid) +
				(InventoryScans ? " AND InventoryScan = 1 " : " ") + " ORDER BY ScanTime DESC");
		String garment;
		String rfid;
		gList = new String[cur.getCount()][2];
		int i = 0;
		if (cur.moveToFirst()) do {
			garment = cur.getString(0);
			rfid = cur.getString(1);
			// "--" marks the unused id column, as CountService writes it. A row whose rfid is "--"
			// or blank shows the garment number; any other row shows the rfid.
			if ((rfid.trim().equals("--")) || (rfid.trim().equals("")))
				gList[i][0] = garment; else
					gList[i][0] = rfid;
			gList[i][1] = cur.getString(2);
			i++;
		} while (cur.moveToNext());
		cur.close();
	}

	@Override
	protected void initializeControls() {
		garments = (ListView)findViewById(R.id.GarmentList);
	}

	@Override
	protected void startEventHandlers() {
		garments.setOnItemClickListener(this);
	}

	@Override
	protected void bindData() {
		GarmentAdapter adapter = new GarmentAdapter(this, gList);
		garments.setAdapter(adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		// position is final so the callback can read it after the access check finishes.
		checkForBluetoothAccess(new CallbackFunction() {
			@Override
			public void call() {
				// Passes the displayed id, which may be an rfid, under the "garment" extra.
				openFinderScreen(gList[position][0]);
			}
		});
	}

	public void openFinderScreen(String garment) {
		Intent intent = new Intent(InvalidScans.this, RFIDFinder.class);
		intent.putExtra("scanner", mDevice);
		intent.putExtra("garment", garment);
		startActivity(intent);		
	}
	
	/**
	 * Serves a fixed array. The observer methods do nothing, so the adapter never reports changes
	 * to the ListView.
	 */
	public static class GarmentAdapter extends BaseAdapter implements ListAdapter  {
		private LayoutInflater inflater;
		private String[][] garments;

		public GarmentAdapter(Context context, String[][] garments) {
			this.garments = garments;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		@Override
		public int getCount() {
			return garments.length;
		}

		@Override
		public Object getItem(int position) {
			return garments[position];
		}

		@Override
		public long getItemId(int position) {
			// The row id is the position, which stays stable because the array never changes after
			// binding.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row for each call; convertView is not reused.
			View row = inflater.inflate(R.layout.count_invalid_line, null);
			((TextView)row.findViewById(R.id.lblGarmentID)).setText(garments[position][0]);
			((TextView)row.findViewById(R.id.lblInvalidReason)).setText(garments[position][1]);
			return row;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isEmpty() {
			return garments.length == 0;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
		}
	}
}
