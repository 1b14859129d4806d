/*
 * Lists garment rows from the garmis table for one customer id taken from the launching intent,
 * optionally narrowed to an employee, or to an employee and SKU, and shows how many rows were
 * found. bindData calls getGISList, which builds and runs the query, copies each row into a
 * GISListViewRow and hands the array to GISAdapter. The sortLockerNum flag picks both the ORDER BY
 * and whether the locker or employee column is shown. The menu toggles that flag and rebinds.
 * onPause saves the scroll position; onRestart relaunches the activity with it in the extras so
 * bindData can restore it.
 */
package com.zalrafen.forms.inquiry;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.ZalrafenMenuItem;
import com.zalrafen.classes.Enumerations;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.operations.Helper;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.parents.ZalrafenMenu;

public class GIS extends ZalrafenForm {
	
    private ListView lvLines;
    
	private SystemOptions so;
	private TextView txtCount;
	private String empl, SKU;
	private String cuid, account, dept;
	/**
	 * Starts at -1; onRestart carries it only when above 0.
	 */
	private int ListViewPosition;
	private int ListViewTop;
	private int GarmentCount;
	private boolean sortLockerNum;
	private String SQL;
	private GISListViewRow[] lines;
	
	  @Override
	  protected void onRestart() {
	     super.onRestart();
	    
	     // On return to this screen the activity is finished and started again with the same
	     // intent and no animation, so the list is queried and drawn anew.
	     Intent intent = getIntent();
	     overridePendingTransition(0, 0);
	     intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	     finish();

	     // Position 0 is not stored; the extras are removed so a position from an earlier restart
	     // is not applied again.
	     if (ListViewPosition > 0) {
		     intent.putExtra("position", ListViewPosition);
		     intent.putExtra("top", ListViewTop);
	     } else {
		     intent.removeExtra("position");
		     intent.removeExtra("top");
	     }

	     overridePendingTransition(0, 0);
	     startActivity(intent);
	  }
	  
	  
	  @Override
	  protected void onPause() {
		  super.onPause();

	    // The first visible row's top offset, negative when partly scrolled off, lets
	    // setSelectionFromTop restore the exact pixel position rather than only the row.
	    ListViewPosition = lvLines.getFirstVisiblePosition();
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
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		return super.onOptionsItemSelected(menuItem);
	}
	
	@Override
	protected void onPrepareZalrafenMenu(ZalrafenMenu menu) {
		super.onPrepareZalrafenMenu(menu);
		// Sort items appear unless the configured customer is the excluded enumeration value, or
		// unless both SKU and empl were passed in.
		if (SystemOptions.getCustomer(so.CustomerCode, so.SubCode) != Enumerations.CustList.Roscoe && (SKU == null || empl == null)) {
			menu.clearItems();
			menu.addItem("Sort By Locker Number", 0);
			menu.addItem("Sort By Wearer", 1);
			
			// Only the sort not currently in effect is offered.
			if (!sortLockerNum) {
				menu.getItem(1).visible = false;
				menu.getItem(0).visible = true;
			} else {
				menu.getItem(1).visible = true;
				menu.getItem(0).visible = false;
			}
		}
	}
	
	@Override
	protected void onMenuItemSelected(ZalrafenMenuItem mi) {
		super.onMenuItemSelected(mi);
		
		// IDs 0 and 1 follow the order the items were added above.
		switch (mi.ID) {
			case 0: // Sort By Locker Number
				menu.getItem(1).visible = true;
				menu.getItem(0).visible = false;
				sortLockerNum = true;
				break;
			case 1: // Sort By Wearer
				menu.getItem(1).visible = false;
				menu.getItem(0).visible = true;
				sortLockerNum = false;
				break;
		}
		
		bindData();
	}
    
	@Override
	protected void setScreen() {
		setContentView(R.layout.inquirygis);
	}

	@Override
	protected void initializeControls() {
		
		// getExtras() is assumed non-null here. A missing cuid leaves null, which makes getGISList
		// throw inside its try and return null, so the count shows blank.
		empl = getIntent().getExtras().getString("empl");
        cuid = getIntent().getExtras().getString("cuid");
        SKU = getIntent().getExtras().getString("SKU");
        GarmentCount = 0;
        ListViewPosition = -1;
        
      	lvLines = (ListView)this.findViewById(R.id.lvGISLines);
		txtCount = (TextView)this.findViewById(R.id.txtCount);
		
		SQL = "";
		so = adb.getSystemOptions();
		// With both filters set the list is always ordered by employee, ignoring the system
		// option.
		if (SKU != null && empl != null){
			sortLockerNum = false;
		} else {
			sortLockerNum = so.rt_GISLockNumSort;
		}
	}

	@Override
	protected void startEventHandlers() {
		
	}

	@Override
	protected void bindData() {
		lvLines.setTextFilterEnabled(false);
	
		// Null when cuid is blank or when the query fails before the array is allocated.
		lines = getGISList();	
		if (txtCount != null) {
			if (lines == null) {
				txtCount.setText("");
			} else {
				// Shows the cursor's row count, which matches the array length even if not every
				// row was filled.
				txtCount.setText(Integer .toString(GarmentCount));
			}
		}
	
		if (lines != null) {
			GISAdapter adapter = new GISAdapter(this, R.layout.inquirygisrow, lines);
			lvLines.setAdapter(adapter);
			// The position extras exist only when onRestart put them there.
			if (getIntent().getExtras() != null) {
				if (getIntent().getExtras().containsKey("position")) {
					lvLines.setSelectionFromTop(getIntent().getExtras().getInt("position"), getIntent().getExtras().getInt("top"));
				}
			}  
		}
	
		// Header labels follow the same flag as the row columns so they line up.
		TextView tvEmpl = (TextView) findViewById(R.id.lblEmpl);
		if (tvEmpl != null) {
			if (sortLockerNum) {
				tvEmpl.setVisibility(View.GONE);
			} else {
				tvEmpl.setVisibility(View.VISIBLE);
			}
		}
		
		TextView tvLocker = (TextView) findViewById(R.id.lblLocker);
		if (tvLocker != null) {
			if (sortLockerNum) {
				tvLocker.setVisibility(View.VISIBLE);
			} else {
				tvLocker.setVisibility(View.GONE);
			}
		}
		
	}	

	private class GISAdapter extends ArrayAdapter<GISListViewRow> {
    	private GISListViewRow[] items;

		public GISAdapter(Context context, int textViewResourceId, GISListViewRow[] items) {
			super(context, textViewResourceId, items);
			// cache the items
			this.items = items;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			// Reuses a recycled row view and inflates a new one only when none is given.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.inquirygisrow, null);
			}
			
			GISListViewRow o = items[position];
			
			// Entries left null by a failed read are returned without setting any text.
			if (o != null) {
				TextView tvlocker = (TextView) v.findViewById(R.id.tvlocker);
				if (tvlocker != null) {
					if (sortLockerNum) {
						tvlocker.setVisibility(View.VISIBLE);
					} else {
						tvlocker.setVisibility(View.GONE);
					}
					tvlocker.setText(o.getISLOCK());
				}
				TextView tvempl = (TextView) v.findViewById(R.id.tvempl);
				if (tvempl != null) {
					if (sortLockerNum) {
						tvempl.setVisibility(View.GONE);
					} else {
						tvempl.setVisibility(View.VISIBLE);
					}
					tvempl.setText(o.getISEMPL());
				}

				TextView tvsku = (TextView) v.findViewById(R.id.tvsku);
				if (tvsku != null) {
					tvsku.setText(o.getISSKU());
				}
				TextView tvRFID = (TextView) v.findViewById(R.id.tvRFID);
				if (tvRFID != null) {
					tvRFID.setText(o.getISGARM());
				}
				TextView tvProc = (TextView) v.findViewById(R.id.tvProc);
				if (tvProc != null) {
					tvProc.setText(o.getISPROC());
				}
				TextView tvDate = (TextView) v.findViewById(R.id.tvDate);
				if (tvDate != null) {
					tvDate.setText(o.getISSTAT());
				}
			}
			return v;
		}
	}	

	private GISListViewRow[] getGISList() {
		Cursor cursor = null;

		GISListViewRow[] arrLines = null;
		
		try {
			
			// A blank cuid skips the query and returns null.
			if (!cuid.trim().equals("")) {
				SQL = "";
				
	    		// Column order 0 to 5 here matches the getString indexes in the loop below.
	    		SQL = "SELECT TRIM(is_empl), TRIM(is_skugrup),TRIM(is_garment),TRIM(is_proc_st),TRIM(is_stat_dt), " +
	    				"TRIM(em_locker) " +
       					"FROM garmis " +     					   					
       					"WHERE is_cuid=" + Long.parseLong(cuid.trim());
	    		
	    		
	    		String ordBy;
	    		if (sortLockerNum) {
	    			ordBy = " ORDER BY em_locker, is_skugrup,is_garment";
	    		} else {
	    			ordBy = " ORDER BY is_empl, is_skugrup,is_garment";
	    		}
	    		
	    		// Filters apply as both, employee only, or none. An SKU without an employee is
	    		// ignored and the full customer list is returned.
	    		if (SKU != null && empl != null) {
	    			SKU = SKU.trim();
	    			empl = empl.trim();
	    			SQL = SQL + " AND TRIM(is_skugrup)='" + Helper.escapeQuotes(SKU) + "' AND TRIM(is_empl)='" + Helper.escapeQuotes(empl) + "'"+ ordBy;
	    		} else if (empl != null) {
	    			empl = empl.trim();
	    			SQL = SQL + " AND TRIM(is_empl)='" + Helper.escapeQuotes(empl) + "'"+ ordBy;
	    		} else {
	    		
	    			SQL = SQL + ordBy;
	    		}
				
				cursor = adb.rawQuery(SQL);
					
				GISListViewRow item;
				// The array and count are sized before any row is read. A failure partway leaves
				// the later entries null.
				arrLines = new GISListViewRow[cursor.getCount()];
				GarmentCount = cursor.getCount();
			
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					for (int i = 0; i < cursor.getCount(); i++) {
						String issempl = "", isssku="", issgarm="", issproc="", isstat="", islock = "";
						// Null columns become empty strings so the adapter never sets null text.
						issempl = (cursor.getString(0)==null ? "" : cursor.getString(0));
						isssku = (cursor.getString(1)==null ? "" : cursor.getString(1));
						issgarm = (cursor.getString(2)==null ? "" : cursor.getString(2));
						issproc = (cursor.getString(3)==null ? "" : cursor.getString(3));
						isstat  = (cursor.getString(4)==null ? "" : cursor.getString(4));
						islock = (cursor.getString(5)==null ? "" : cursor.getString(5));
						
						item = new GISListViewRow();
						item.setISEMPL(issempl);
						item.setISSKU(isssku);
						item.setISGARM(issgarm);
						item.setISPROC(issproc);
						item.setISSTAT(isstat);
						item.setISLOCK(islock);
						
						arrLines[i] = item;
						cursor.moveToNext();
					}
				}
			}

		} catch (Exception e) {
			// keep whatever rows were read before the failure
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return arrLines;
		
	}

}
