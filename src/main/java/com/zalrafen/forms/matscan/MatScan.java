/*
 * Lists customer rows from the rainvhhd table and, when one is tapped, opens MatScanRFIDBarcode
 * for that row, passing the name, cuid and a day counter read from DayInfo. The list is built
 * once, by getMatList, into an array that MatScanAdapter renders. Scroll state is kept in
 * ListViewPosition and ListViewTop. It is captured on pause, on click and on back, and written to
 * the "MatAssign" preferences only on click and back. It is read back in initializeControls and
 * after the scan screen returns RESULT_OK. bindData applies it with setSelectionFromTop.
 */
package com.zalrafen.forms.matscan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.parents.ZalrafenForm;

public class MatScan extends ZalrafenForm implements AdapterView.OnItemClickListener
{
	private ListView lvLines;
	private MatScanListViewRow[] lines;
	/**
	 * Together with ListViewTop this restores the exact scroll offset; for example, position 12
	 * with top -30 puts row 12 thirty pixels above the list's top edge.
	 */
	private int ListViewPosition;
	private int ListViewTop;
	private int rdCount;
	/**
	 * Request code used to recognise the scan screen's reply in onActivityResult.
	 */
	private final int RFIDSCAN = 3;	

	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onPause() {		
		super.onPause();				
		// The position is only captured here, not saved; a later click or back press writes it to
		// preferences.
		ListViewPosition = lvLines.getFirstVisiblePosition();
		View v = lvLines.getChildAt(0);
		// With no visible rows getChildAt(0) returns null, so the offset falls back to 0.
		ListViewTop = (v == null) ? 0 : v.getTop();		
	}	
	
	@Override
	protected void setScreen() {
		setContentView(R.layout.mathome);
	}
	
	@Override
	protected void initializeControls() {
		
		// Fills the scroll fields from preferences so bindData can return the list to where it was
		// on the last visit.
		loadPreferences();
		this.lvLines = (ListView)this.findViewById(R.id.lvMatLines);
		Cursor c = null;
		this.rdCount = 0;
		try
		{
			// If adb is null or the query throws, rdCount stays 0 and is still forwarded to the
			// scan screen.
			if(adb != null)
			{
				c = adb.rawQuery("SELECT rdCount FROM DayInfo");
				// Only the first DayInfo row is read.
				if(c.getCount() > 0)
				{
					c.moveToFirst();
					this.rdCount = c.getInt(0);
				}
			}
		}
		catch(Exception ex){}
		finally
		{
			if(c != null)
				c.close();
		}			
	}
	
	@Override
	protected void startEventHandlers() 
	{
		this.lvLines.setOnItemClickListener(this);
	}		
	
	@Override
	protected void bindData() 
	{
		// The adapter is created once, so later calls only restore the scroll position and the
		// rows are not reloaded.
		if(this.lvLines.getAdapter() == null)
		{
			this.lvLines.setTextFilterEnabled(false);
			lines = this.getMatList();
			MatScanAdapter adapter = new MatScanAdapter(this, R.layout.mat, lines);		
			
			this.lvLines.setAdapter(adapter);
		}
		// Position 0 is the natural top, so any stored pixel offset for row 0 is ignored.
		if(ListViewPosition > 0)
        {
			this.lvLines.setSelectionFromTop(ListViewPosition, ListViewTop);
        }
	}	
	
	@Override
	public void onItemClick(AdapterView<?> list, View v, int position, long id) 
	{
		MatScanListViewRow line = (MatScanListViewRow)lvLines.getItemAtPosition(position);	
		// A row with cuid 0 and a blank name does nothing when tapped.
		if(line.getCuid() == 0 && (line.getHHName() == null || line.getHHName().trim().equals("")))
		{
			return;
		}
		
		Intent formIntent = new Intent(this, MatScanRFIDBarcode.class);
		formIntent.putExtra("hh_name", line.getHHName());
		formIntent.putExtra("rdCount", this.rdCount);
		formIntent.putExtra("cuid", line.getCuid());
		// Scroll state is saved before leaving so the list reopens at this spot, even if this
		// screen is rebuilt from scratch.
		ListViewPosition = lvLines.getFirstVisiblePosition();
		View v1 = lvLines.getChildAt(0);
		ListViewTop = (v1 == null) ? 0 : v1.getTop();		
		this.savePreferences();
		startActivityForResult(formIntent, RFIDSCAN);
	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// see which child activity is calling us back.
	    switch (requestCode) 
	    {			
		    case RFIDSCAN:
		    	if(resultCode == RESULT_OK)
		    	{    		
		    		// Reloads the position saved in onItemClick, replacing whatever onPause
		    		// captured while the scan screen was showing.
		    		loadPreferences();
		    	}
		    	break;
		      
		     default:
		      break;
		}
	}
	
	private void loadPreferences()
	{
		// The same "MatAssign" file also holds the MatRFID key written by MatScanRFIDBarcode; mode
		// 0 is MODE_PRIVATE.
		SharedPreferences pref = this.getSharedPreferences("MatAssign", 0);
		
		ListViewPosition = pref.getInt("Position", 0);
		ListViewTop = pref.getInt("Top", 0);		
	}
	
	private void savePreferences()
	{
		SharedPreferences pref = this.getSharedPreferences("MatAssign", 0);
        SharedPreferences.Editor e = pref.edit();
        
        e.putInt("Position", ListViewPosition);
        e.putInt("Top", ListViewTop);
        // commit writes synchronously, so the values are stored before the next screen starts.
        e.commit();
	}	
	
	@Override
	protected boolean handleOnBackPressed() 
	{		
		ListViewPosition = lvLines.getFirstVisiblePosition();
		View v = lvLines.getChildAt(0);
		ListViewTop = (v == null) ? 0 : v.getTop();		
		this.savePreferences();	
		return false;
	}
	
	/**
	 * Returns one row per cursor row, or an empty array when the table is empty; if reading stops
	 * partway, the remaining slots stay null, and getView skips those.
	 */
	private MatScanListViewRow[] getMatList()
	{		
		Cursor c = null;	        
        MatScanListViewRow[] items = null;       
        
        try
        {                
            // DISTINCT applies to all seven columns, so one customer with two invoices yields two
            // rows, sorted by stop and then by invoice.
            c = adb.rawQuery("SELECT DISTINCT hh_branch,hh_account,hh_dept,hh_name,hh_stop,hh_invoice,hh_cuid FROM rainvhhd ORDER BY hh_stop,hh_invoice");
                            
            items = new MatScanListViewRow[c.getCount()];                
           
            if(c.getCount() > 0)
            {
                    c.moveToFirst();

                    for(int i = 0; i < c.getCount(); i++)
                    {                        
                    		String lsinvoice;
                    		String lsdept;
                        	String lsname;
                            String lsstop;
                            int lnbranch = c.getInt(0);
                            int lnaccount = c.getInt(1);
                                              
                            // Null text columns become empty strings, so getView can call trim and
                            // setText without null checks.
                            if(c.getString(2) == null)
                            {
                            	lsdept = "";
                            }
                            else
                            {
                            	lsdept = c.getString(2);
                            }
                            if(c.getString(3) == null)
                            {
                            	lsname = "";
                            }
                            else
                            {
                            	lsname = c.getString(3);
                            }                            
                            if(c.getString(4) == null)
                            {
                            	lsstop = "";
                            }
                            else
                            {
                            	lsstop = c.getString(4);
                            } 
                            if(c.getString(5) == null)
                            {
                            	lsinvoice = "";
                            }
                            else
                            {
                            	lsinvoice = c.getString(5);
                            } 
                            int lncuid = c.getInt(6);
                            
                            items[i] = new MatScanListViewRow();
                            items[i].setHHInvoice(lsinvoice);
                            items[i].setHHName(lsname);
                            items[i].setHHStop(lsstop);
                            items[i].setBranch(lnbranch);
                            items[i].setAccount(lnaccount);
                            items[i].setDept(lsdept);
                            items[i].setCuid(lncuid);
                            // Cursor movement is driven by the index loop, so every row up to
                            // getCount is visited exactly once.
                            c.moveToNext();
                    }
            }   
        }
        catch(Exception ex) {}
        if(c != null)
                c.close();
        return items;
	}
	
	/**
	 * Renders rows straight from its own reference to the array, indexing it by position.
	 */
	private class MatScanAdapter extends ArrayAdapter<MatScanListViewRow> 
	{
		private MatScanListViewRow[] items;

		public MatScanAdapter(Context context, int rowLayout, MatScanListViewRow[] rows) 
		{
			super(context, rowLayout, rows);
			this.items = rows;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TextView tvItem;
			View v = convertView;
			// A recycled row view is reused; a new one is inflated from R.layout.mat only when
			// none is offered.
			if (v == null) 
			{
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.mat, null);
			}

			MatScanListViewRow item = items[position];
			if(item != null) 
			{                
				tvItem = (TextView)v.findViewById(R.id.tvHHinvoice);
				if(tvItem != null) { tvItem.setText(item.getHHInvoice()); }
				
				tvItem = (TextView)v.findViewById(R.id.tvHHname);
				if(tvItem != null) { tvItem.setText(item.getHHName()); }
				
				tvItem = (TextView)v.findViewById(R.id.tvHHstop);
				if(tvItem != null) { tvItem.setText(item.getHHStop()); }
				
				// The three values are joined with dashes; for example, account 1234, branch 5 and
				// dept " A " display as "1234-5-A".
				tvItem = (TextView)v.findViewById(R.id.tvAcctBrCust);
				if(tvItem != null) { 
										
					int Account;
					int Branch;
					String Dept;                                          
					
					Account = item.getAccount();
					Branch = item.getBranch();
					Dept = item.getDept();
                    
					tvItem.setText(Integer.toString(Account).trim() + "-" + Integer.toString(Branch).trim()
							+ "-" + Dept.trim());
				}				
			}
			return v;
		}
	}		
}
