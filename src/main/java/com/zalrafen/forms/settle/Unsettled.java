/*
 * Lists the invoice headers with hh_status 0 in stop order, lets the user open one in the invoice
 * header screen, and offers a menu route to the cash collected summary. The parent form drives
 * setup through setScreen, initializeControls, startEventHandlers and bindData. bindData loads
 * rows through getUnSettledList, which also sets the invoice count that the menu-key toast shows.
 * The scroll position saved in onPause goes back into the intent when onRestart relaunches the
 * activity, so the reloaded list reopens where the user left it.
 */
package com.zalrafen.forms.settle;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrafen.R;
import com.zalrafen.classes.ZalrafenMenuItem;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.forms.invoiceheader.InvoiceHeader;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.parents.ZalrafenMenu;

public class Unsettled extends ZalrafenForm implements AdapterView.OnItemClickListener {
	private ListView lvLines;
	private SystemOptions so;
	/**
	 * Rows built by getUnSettledList, one per listed invoice header.
	 */
	private UnsettledListViewRow lines[];

	/**
	 * Set from the query's row count and shown by the menu-key toast; zero makes bindData close
	 * the screen.
	 */
	private int UnSettledInvoiceCount;
	/**
	 * Index of the first visible row, saved in onPause; the -1 set in initializeControls means
	 * nothing is saved yet, so onRestart adds no scroll extras.
	 */
	private int ListViewPosition;
	/**
	 * Pixel offset of the first visible child from the list top, or 0 when the list has no child
	 * view.
	 */
	private int ListViewTop;

	@Override
	protected void onRestart() {
		super.onRestart();
		// The same intent is relaunched rather than refreshed in place, so bindData rebuilds the
		// list from the database when the user comes back; both no-animation calls hide the finish
		// and the restart.
		Intent intent = getIntent();
		// Disable animation while the activity restarts itself.
		overridePendingTransition(0, 0); 
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		finish();
		// Restore scroll position of the list.
		if (ListViewPosition >= 0) {
			intent.putExtra("position", ListViewPosition);
			intent.putExtra("top", ListViewTop);
		}
		overridePendingTransition(0, 0);
		startActivity(intent);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Store scroll position of the list.
		ListViewPosition = lvLines.getFirstVisiblePosition();
		// The child's top is negative when its row is partly scrolled off, so the exact offset is
		// kept and not just the row.
		View v = lvLines.getChildAt(0);
		ListViewTop = (v == null) ? 0 : v.getTop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void setScreen() {
		setContentView(R.layout.settlehome);
	}

	@Override
	protected void initializeControls() {
		so		=adb.getSystemOptions();
		UnSettledInvoiceCount	=0;
		ListViewPosition		=-1;
		lvLines					=(ListView)findViewById(R.id.lvUnSettledLines);
	}

	@Override
	protected void startEventHandlers() {
		lvLines.setOnItemClickListener(this);
	}
	
	@Override
	protected void bindData() {
		lvLines.setTextFilterEnabled(false);
		lines=getUnSettledList();
		// With no rows left the screen closes itself, e.g. when onRestart relaunches it and the
		// query now returns nothing.
		if (UnSettledInvoiceCount==0) { finish(); }
		UnsettledAdapter adapter = new UnsettledAdapter(Unsettled.this, R.layout.settle, lines);
		lvLines.setAdapter(adapter);
		// Only onRestart adds the position extra, so a first launch skips the scroll restore.
		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().containsKey("position")) {
				lvLines.setSelectionFromTop(getIntent().getExtras().getInt("position"), getIntent().getExtras().getInt("top"));
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row is fetched by position; its invoice number and raw date identify the invoice for
		// InvoiceHeader.
		UnsettledListViewRow line=(UnsettledListViewRow)lvLines.getItemAtPosition(position);
		
		Intent i = new Intent(this, InvoiceHeader.class);
		i.putExtra("hh_invoice", line.getHHInvoice());
		i.putExtra("hh_date", line.getHHDate());
		startActivity(i);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		String cnt="";
		int duration=Toast.LENGTH_LONG;
		Toast toast;

		// The menu key is consumed here to show the count, e.g. 1 gives "1 UNSETTLED Invoice" and
		// 3 gives "3 UNSETTLED Invoices"; other keys go to the parent.
		switch(keyCode) {
		case KeyEvent.KEYCODE_MENU:
			cnt=(UnSettledInvoiceCount==1)?Integer.toString(UnSettledInvoiceCount)+" UNSETTLED Invoice":Integer.toString(UnSettledInvoiceCount)+" UNSETTLED Invoices";
			toast=Toast.makeText(this, cnt, duration);
			toast.setGravity(Gravity.CENTER|Gravity.CENTER, 0, 0);
			toast.show();

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}	

	// Get the list of unsettled invoices.
	private UnsettledListViewRow[] getUnSettledList() {
		Cursor cursor=null;
		UnsettledListViewRow lines[]=null;
		StringBuilder qry = new StringBuilder();
		try {
			// Only headers with hh_status 0 are read, sorted by stop so the list follows stop
			// order.
			qry.append("SELECT hh_stop,hh_name,hh_invoice,hh_date, hh_gmark FROM rainvhhd WHERE hh_status=0 ORDER BY hh_stop");

			cursor=adb.rawQuery(qry.toString());
			// Array size and count both come from the cursor, so a query with no rows gives an
			// empty array and a count of 0.
			lines=new UnsettledListViewRow[cursor.getCount()];
			UnSettledInvoiceCount=cursor.getCount();
			if (cursor.getCount()>0) {
				String hhstop="";
				String hhname="";
				String hhinvoice="";
				String hhdate="";
				String hhgmark="";
			
				cursor.moveToFirst();
				for(int i=0; i<cursor.getCount(); i++) {
					// Null columns become empty strings, so the adapter and the intent extras get
					// text rather than null.
					hhstop					=(cursor.getString(0)==null)?"":cursor.getString(0);
					hhname					=(cursor.getString(1)==null)?"":cursor.getString(1);
					hhinvoice				=(cursor.getString(2)==null)?"":cursor.getString(2);
					hhdate					=(cursor.getString(3)==null)?"":cursor.getString(3);
					hhgmark					=(cursor.getString(4)==null)?"":cursor.getString(4);
					
					lines[i]				=new UnsettledListViewRow();
					lines[i].setHHInvoice(hhinvoice);
					lines[i].setHHName(hhname);
					lines[i].setHHStop(hhstop);
					lines[i].setHHDate(hhdate);
					lines[i].setHHGMark(hhgmark);
					cursor.moveToNext();
				}
			}
		} catch(Exception ex) {
		}
		// Any exception in the loop is caught and the array built so far is returned; the cursor
		// is closed either way.
		if (cursor!=null) { cursor.close(); }

		return lines;
	}

	@Override
	protected void onPrepareZalrafenMenu(ZalrafenMenu menu) {
		super.onPrepareZalrafenMenu(menu);
		// Inherited items are cleared, so this screen's menu holds only the summary entry.
		menu.clearItems();
		menu.addItem("Cash Collected Summary", 0);
	}

	@Override
	protected void onMenuItemSelected(ZalrafenMenuItem item) {
		super.onMenuItemSelected(item);

		// Matches on trimmed, lower-cased label text, so it must stay in step with the label added
		// in onPrepareZalrafenMenu.
		if (item.Text.trim().toLowerCase().equals("cash collected summary")) {
			startActivity(new Intent(this, Settle.class));
		}
	}

	/**
	 * Binds each row to the settle layout; items is the same array given to the ArrayAdapter, so
	 * getView indexes it directly.
	 */
	private class UnsettledAdapter extends ArrayAdapter<UnsettledListViewRow> {		
		private UnsettledListViewRow[] items;

		public UnsettledAdapter(Context context, int textViewResourceId, UnsettledListViewRow[] objects) {
			super(context, textViewResourceId, objects);
			this.items = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			// A recycled row view is reused; a new one is inflated only when the list gives none.
			if (v == null) {
	            LayoutInflater vi=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v=vi.inflate(R.layout.settle, null);
	        }
			
			UnsettledListViewRow o = items[position];
			if (o != null) {
				TextView tvInvoice 	=(TextView)v.findViewById(R.id.tvHHinvoice);
				// Each field is set only if the layout has that view, so a layout without one
				// still binds.
				if (tvInvoice != null) {
					tvInvoice.setText(o.getHHInvoice());
				}

				TextView tvName =(TextView)v.findViewById(R.id.tvHHname);
				if (tvName != null) {
					tvName.setText(o.getHHName());
				}

				TextView tvStop =(TextView)v.findViewById(R.id.tvHHstop);
				if (tvStop != null) {
					tvStop.setText(o.getHHStop());
				}

				TextView tvGMark =(TextView)v.findViewById(R.id.tvHHgmark);
				if (tvGMark != null) {
					// The mark column is filled only when the system option CustomerCode is 542;
					// otherwise it is blanked, so a recycled view keeps no stale mark.
					if(so.CustomerCode==542)
						tvGMark.setText(o.getHHGMark());
					else
						tvGMark.setText("");
				}
			}
			return v;
		}
	}

}
