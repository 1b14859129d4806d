/*
 * Lets the user pick ancillary charges for one garment line, and pick emblems under each chosen
 * charge, then inserts one snoption row for each chosen charge and emblem pair. setScreen reads
 * the line's details from the intent extras and loads the charges that match the current
 * transaction code. It then loads the emblems of each charge. The expandable list adapter writes
 * each checkbox state into an integer "Checked" key on those same Bundles, and validate and
 * saveCharges read that key later. OK validates, saves and finishes with RESULT_OK, and Cancel
 * finishes with RESULT_CANCELED.
 */
package com.zalrafen.forms.invoicedetail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.ZalrafenMenuItem;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.operations.Helper;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.parents.ZalrafenMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AncillaryCharges extends ZalrafenForm implements TextView.OnEditorActionListener, ExpandableListView.OnGroupClickListener, CompoundButton.OnCheckedChangeListener{

	/**
	 * Values from the intent extras, copied into the charge and emblem queries and into every
	 * inserted row.
	 */
	private String SKU, SizeA, SizeB, Wearer, duid, cuid, TransCode, SuperGroup;
	private int ItemID;
	private SystemOptions so;
	private ExpandableListView ancList;
	private ancillaryExpandableListAdapater adapter;
	/**
	 * The keys of emb are the same Bundle instances held in anc, so lookups in the adapter,
	 * validate and saveCharges must pass those instances.
	 */
	private List<Bundle> anc;
	private HashMap<Bundle, List<Bundle>> emb;

	@Override
	protected void setScreen() {
		// Read before anything else, because its onARA2T flag decides whether saveCharges writes
		// the ItemID column.
		so = adb.getSystemOptions();
		
		Bundle extras = getIntent().getExtras();
		SKU = extras.getString("SKU");
		SizeA = extras.getString("SizeA");
		SizeB = extras.getString("SizeB");
		Wearer = extras.getString("Wearer");
		duid = extras.getString("duid");
		cuid = extras.getString("cuid");
		ItemID = extras.getInt("ItemID");
		SuperGroup = extras.getString("SuperGroup");
		TransCode = extras.getString("TC");
		
		setContentView(R.layout.ancillarycharges);
		
		// getEmblems loops over anc, so charges must be loaded first.
		anc = getCharges();
		emb = getEmblems();
	}

	@Override
	protected void initializeControls() {
		ancList = (ExpandableListView)findViewById(R.id.GarmList);
	}

	@Override
	protected void startEventHandlers() {
	}

	@Override
	protected void bindData() {
		// The adapter keeps references to anc and emb rather than copies, so checkbox changes land
		// in the Bundles that validate and saveCharges read.
		adapter = new ancillaryExpandableListAdapater(this, anc, emb);
		ancList.setAdapter(adapter);
		// Returning false leaves the click unhandled, so the list still expands and collapses
		// groups itself.
		ancList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				return false;
			}
		});
	}
	
	private void updateList() {
		// Rebuilding the views makes getChildView re-evaluate each emblem checkbox against its
		// charge's current state.
		adapter.notifyDataSetChanged();
	}
	
	// Doubles single quotes so values can sit inside quoted SQL literals
	private static String sqlText(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	// Writes a value as a numeric literal, or as a quoted literal when it is not a whole number
	private static String sqlNumber(String value) {
		// For example, " 42 " becomes 42, "4a" becomes '4a', and null becomes an unquoted NULL.
		if(value == null)
			return "NULL";
		try {
			return Long.toString(Long.parseLong(value.trim()));
		} catch(NumberFormatException ex) {
			return "'" + sqlText(value) + "'";
		}
	}
	
	private Bundle[] fetchCharges() {
		// The CAST column gives each row a "Checked" value that starts at 0, which the checkboxes
		// overwrite later.
		String sql = "SELECT op_ac_code, op_ac_desc, op_trn_cds, op_billcde, CAST(0 as INTEGER) as Checked FROM snoption WHERE op_level in ('S','T') AND op_CUID = '" + sqlText(cuid) + "' AND op_supergr = '" + sqlText(SuperGroup) + "'";
		return adb.getRecords(sql);
	}
	
	// Keeps only the charges whose comma separated transaction codes include the current one
	private List<Bundle> getCharges() {
		List<Bundle> ancs = new ArrayList<Bundle>();
		String trans = "";
		Bundle[] charges = fetchCharges();
		
		// When the query returns no charges at all, the screen finishes with RESULT_OK.
		if(charges.length == 0)
			exitOk();
		else {
			for(int i = 0; i < charges.length; i++) {
				// Only the whole field is trimmed, not each piece. With TransCode "B2", "A1,B2"
				// matches, but in "A1, B2" the piece " B2" does not.
				trans = charges[i].getString("op_trn_cds").trim();
				
				if(trans.length() > 0) {
					if(trans.contains(",")) {
						String[] ancTrans = trans.split(",");
						
						for(String s: ancTrans)
							if(s.equals(TransCode))
								ancs.add(charges[i]);
					}
					else if(trans.equals(TransCode))
						ancs.add(charges[i]);
				}
			}
		}
		
		// When no charge carries the current transaction code, the screen also finishes with
		// RESULT_OK.
		if(ancs.size() == 0)
			exitOk();
		
		return ancs;
	}
	
	private Bundle[] fetchEmblems() {
		// Uses the same customer and super group filter as the charge query, and joins emblems to
		// charges by charge code.
		String sql = "SELECT ee_code, ee_ac_code, ee_gendesc, ee_type, CAST(0 as INTEGER) as Checked FROM snembmas INNER JOIN snoption ON ee_ac_code = op_ac_code WHERE op_level in ('S','T') AND op_CUID = '" + sqlText(cuid) + "' AND op_supergr = '" + sqlText(SuperGroup) + "'";
		return adb.getRecords(sql);
	}
	
	private HashMap<Bundle, List<Bundle>> getEmblems() {
		HashMap<Bundle, List<Bundle>> hash = new HashMap<Bundle, List<Bundle>>();
		Bundle[] temp = fetchEmblems();
		
		for(Bundle b: anc) {
			// Each charge gets a list, empty if no emblem matches, so getChildrenCount and
			// validate find an entry for every charge in anc.
			List<Bundle> embs = new ArrayList<Bundle>();
			for(Bundle emb: temp)
				if(b.getString("op_ac_code").equals(emb.getString("ee_ac_code")))
					embs.add(emb);
			
			hash.put(b, embs);
		}

		return hash;
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		return false;
	}

	private void exitOk() {
		// Both exits return an empty intent, so the caller learns only the result code.
		setResult(RESULT_OK, new Intent());
		finish();
	}
	
	private void exitCanceled() {
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}
	
	@Override
	protected void onPrepareZalrafenMenu(ZalrafenMenu menu) {
		super.onPrepareZalrafenMenu(menu);

		menu.clearItems();
		// onMenuItemSelected matches these items by their exact text.
		menu.addItem("OK");
		menu.addItem("Cancel");
	}
	
	@Override
	protected void onMenuItemSelected(ZalrafenMenuItem menuItem) {
		super.onMenuItemSelected(menuItem);
		
		if(menuItem.Text.equals("OK")) {
			// When validation fails, an alert has already been shown and the screen stays open
			// without saving.
			if(validate()) {
				saveCharges();
				exitOk();
			}
		}
		else if(menuItem.Text.equals("Cancel"))
			exitCanceled();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	}
	
	public class ancillaryExpandableListAdapater extends BaseExpandableListAdapter {
		private Context context;
		private LayoutInflater inflater;
		private List<Bundle> ancCharges;
		private HashMap<Bundle, List<Bundle>> emblems;
		public ancillaryExpandableListAdapater(Context context, List<Bundle> ancCharges, HashMap<Bundle, List<Bundle>> emblems) {
			this.context = context;
			this.ancCharges = ancCharges;
			this.emblems = emblems;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			List<Bundle> secGroup = emblems.get(ancCharges.get(groupPosition));
			return secGroup.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are plain positions, which is consistent with hasStableIds returning false.
			return childPosition;
		}

		@Override
		public View getChildView(final int groupPos, final int childPos, boolean isLastChild, View view,
				ViewGroup parent) {
			final Bundle group = (Bundle) this.getGroup(groupPos);
			final Bundle item = (Bundle) this.getChild(groupPos, childPos);
			
			if (view == null) {
				view =  inflater.inflate(R.layout.emblemitem, null);
			}

			TextView tv = (TextView) view.findViewById(R.id.embDesc);
			if (tv != null)
				tv.setText(item.getString("ee_gendesc"));

			tv = (TextView) view.findViewById(R.id.embType);
			if (tv != null)
				tv.setText(item.getString("ee_type"));

			CheckBox cb = (CheckBox) view.findViewById(R.id.embCheck);
			if (cb != null) {
				cb.setText(item.getString("ee_code"));
				
				// Clears the recycled view's old listener first, so the following setEnabled and
				// setChecked calls can't write into another emblem's Bundle.
				cb.setOnCheckedChangeListener(null);
				// Emblems can only be picked while their charge is checked
				if(group.getInt("Checked") == 1)
					cb.setEnabled(true);
				else {
					// Unchecking a charge also clears its emblems, both on screen and in their
					// Bundles, so stale emblem picks are not saved.
					cb.setEnabled(false);
					cb.setChecked(false);
					item.putInt("Checked", 0);
				}
				
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(isChecked)
							((Bundle)getChild(groupPos, childPos)).putInt("Checked", 1);
						else
							((Bundle)getChild(groupPos, childPos)).putInt("Checked", 0);
						
						updateList();
					}
				});
			}
			// Restores the box from the Bundle after the new listener is attached. If the state
			// flips, the listener writes the same value back and refreshes the list.
			cb.setChecked(item.getInt("Checked") == 1 ? true : false);

			return view;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			List<Bundle> secGroup = emblems.get(ancCharges.get(groupPosition));

			return secGroup.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return ancCharges.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return ancCharges.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(final int groupPos, boolean isExpanded, View view,
				ViewGroup parent) {
			final Bundle group = (Bundle) this.getGroup(groupPos);

			if (view == null) {
				view =  inflater.inflate(R.layout.ancillarychargeitem, null);
			}

			TextView tv = (TextView) view.findViewById(R.id.ancDesc);
			if (tv != null)
				tv.setText(group.getString("op_ac_desc"));

			CheckBox cb = (CheckBox) view.findViewById(R.id.ancCheck);
			if (cb != null) {
				cb.setText(group.getString("op_ac_code"));
				// The new listener replaces the recycled one before setChecked runs, so the write
				// below updates this group's Bundle.
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(isChecked)
							((Bundle)getGroup(groupPos)).putInt("Checked", 1);
						else
							((Bundle)getGroup(groupPos)).putInt("Checked", 0);
						
						// Refreshing the list re-renders the children, which enables or disables
						// their emblem boxes to follow this charge.
						updateList();
					}
				});
			}
			
			cb.setChecked(group.getInt("Checked") == 1);

			return view;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
	}

	// Every checked charge needs at least one checked emblem
	private boolean validate() {
		// For example, a checked charge whose emblems are all 0, or that has no emblems, triggers
		// an alert naming its trimmed code and returns false. Unchecked charges are never checked.
		if(anc != null) {
			for(Bundle b: anc) {
				if(b.getInt("Checked") == 1) {
					if(emb != null) {
						List<Bundle> embs = emb.get(b);
						int count = 0;
						for(Bundle e: embs)
							if(e.getInt("Checked") == 1)
								count++;
						
						if(count == 0) {
							Helper.showAlert(this, "Field Orders", "Charge " + b.getString("op_ac_code").trim() + " does not have an emblem checked.");
							return false;
						}
					}
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Inserts one row for each checked emblem under each checked charge. A charge with two checked
	 * emblems yields two rows that differ only in op_ee_code. Each row is written with op_level
	 * 'I' and op_emb_flg 1.
	 */
	private void saveCharges() {
		StringBuilder sb;
		String sql = "";
		
		for(Bundle b: anc) {
			if(b.getInt("Checked") == 1) {
				List<Bundle> embs = emb.get(b);
				
				for(Bundle e: embs)
					if(e.getInt("Checked") == 1) {
						sb = new StringBuilder();
						sb.append("INSERT INTO snoption (op_ac_code, op_ac_desc, op_CUID, op_empl, op_skugrup, op_size_a, op_size_b, op_level, op_billcde, op_trn_cds, op_supergr, op_duid, op_emb_flg, op_ee_code, rdcount");
						// Must use the same condition as the value appended below, so the column
						// list and the value list stay the same length.
						sb.append(so.onARA2T ? ", op_ItemID" : "");
						sb.append(") VALUES ('").append(sqlText(b.getString("op_ac_code"))).append("','");
						sb.append(sqlText(b.getString("op_ac_desc"))).append("', ").append(sqlNumber(cuid)).append(",'");
						sb.append(sqlText(Wearer)).append("','").append(sqlText(SKU)).append("','").append(sqlText(SizeA)).append("','");
						sb.append(sqlText(SizeB)).append("','I','");
						sb.append(sqlText(b.getString("op_billcde"))).append("','").append(sqlText(TransCode)).append("','");
						sb.append(sqlText(SuperGroup)).append("', ").append(sqlNumber(duid)).append(", 1, '");
						// rdcount is fetched again for each row rather than once per save.
						sb.append(sqlText(e.getString("ee_code"))).append("', ").append(Integer.toString(adb.getRDCount()));
						sb.append(so.onARA2T ? ", " + Integer.toString(ItemID) : "");
						sb.append(");");
						
						sql = sb.toString();
						adb.execSQL(sql);
					}
			}
		}
	}
}
