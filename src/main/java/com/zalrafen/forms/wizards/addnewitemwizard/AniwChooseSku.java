package com.zalrafen.forms.wizards.addnewitemwizard;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.ZalrafenDecimal;
import com.zalrafen.forms.wizards.WizardStep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * This dialog allows the user to choose a SKU.
 * 
 */
public class AniwChooseSku extends WizardStep {

	@Override
	public void initializeControls(ViewGroup viewRoot) {

		elvSkus = (ExpandableListView) viewRoot.findViewById(R.id.elvSkus);
		lvSkus = (ListView) viewRoot.findViewById(R.id.lvSkus);
	}
	
	@Override
	public int getLayoutResourceId() {
		return R.layout.aniw_choose_sku;
	}

	@Override
	public void startEventHandlers() {
		// Handles SKU selection in the grouped list.
		elvSkus.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			
				// setItemChecked needs the flat row index, not the child index. Group headers and
				// the children of expanded groups above also take rows. Example: group 0 expanded
				// with 3 children, then group 1 child 0 gives flat index 5 (header 0, children
				// 1-3, header 4).
				int index = parent.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, childPosition));

				if(!parent.isItemChecked(index)) {
					parent.setItemChecked(index, true);
					checkedItemGroupPosition = groupPosition;
					checkedItemChildPosition = childPosition;
				}
					
				SkuObject selSku = getSelectedSkuObject();
			
				// Remove all steps following this step if the SKU has changed and then 
				// automatically navigate to the next screen. All data that is removed 
				// becomes unsaved.
				if(selectedSku != selSku.sku) {
					// Must run before saveResponses, which stores bundleSetChildren and its total.
					getBundleSetChildren();
					
					if(validateScreen()) {
						((AniwMain)getActivity()).removeStepsAfter(getCurrentStep());
						
						// Later steps are dropped first, so their data becomes unsaved. The
						// response is then saved and the size data loaded before the next step is
						// shown.
						saveResponses();
						
						((AniwMain)getActivity()).getSizeData(); // Load up size data.
						((AniwMain)getActivity()).loadNextStep(getCurrentStep());
					}
				}
				
				// Updated after the comparison, so the check above always compares against the
				// previous SKU.
				selectedSku = selSku.sku;
				
				// Returning false leaves the click unconsumed.
				return false;
			}
		});
		
		elvSkus.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int groupPosition) {
				
				// Flat positions shift whenever groups expand, so the stored group and child are
				// mapped to a new flat index and checked again.
				if(groupPosition == checkedItemGroupPosition) {
					int index = elvSkus.getFlatListPosition(ExpandableListView.getPackedPositionForChild(checkedItemGroupPosition, checkedItemChildPosition));
					elvSkus.setItemChecked(index, true);
					return;
				} else if(elvSkus.isGroupExpanded(checkedItemGroupPosition)) {
					int index = elvSkus.getFlatListPosition(ExpandableListView.getPackedPositionForChild(checkedItemGroupPosition, checkedItemChildPosition));
					elvSkus.setItemChecked(index, true);
					return;
				}
			}
		});
		
		elvSkus.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
			@Override
			public void onGroupCollapse(int groupPosition) {
				
				// The group holding the checked SKU is expanded again, so the selection stays
				// visible.
				if (groupPosition == checkedItemGroupPosition) {
					elvSkus.expandGroup(groupPosition);
					return;
				} else if(elvSkus.isGroupExpanded(checkedItemGroupPosition)) {
					int index = elvSkus.getFlatListPosition(ExpandableListView.getPackedPositionForChild(checkedItemGroupPosition, checkedItemChildPosition));
					elvSkus.setItemChecked(index, true);
					return;
				}
			}
		});
		
		// Handles SKU selection in the flat list.
		lvSkus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						
				SkuObject selSku = getSelectedSkuObject();
				
				// Remove all steps following this step if the SKU has changed and then 
				// automatically navigate to the next screen. All data that is removed 
				// becomes unsaved.
				if(selectedSku != selSku.sku) {
					// In the flat list the position is the index in skus. It is kept so a restart
					// can check the same row again.
					checkedItemChildPosition = position;
					getBundleSetChildren();
					
					if(validateScreen()) {
						((AniwMain)getActivity()).removeStepsAfter(getCurrentStep());
						
						saveResponses();
						((AniwMain)getActivity()).getSizeData(); // Load up size data.
						((AniwMain)getActivity()).loadNextStep(getCurrentStep());
					}
				}
				
				selectedSku = selSku.sku;
			}
		});
	}

	@Override
	public boolean validateScreen() {
		
		// Verification if a SKU has been chosen.
		if(((AniwMain)getActivity()).so.rt_routeadd_sg == true) {
			// Either a checked row or a remembered non-blank selectedSku counts as chosen. A
			// whitespace-only selectedSku does not.
			if (elvSkus.getCheckedItemPosition() > -1 ||
					!(selectedSku == null || selectedSku.trim().equals("")))
				return true;
			else
				return false;
		} else {
			if (lvSkus.getCheckedItemPosition() > -1 ||
					!(selectedSku == null || selectedSku.trim().equals("")))
				return true;
			else
				return false;
		}
	}

	@Override
	public void saveResponses() {
		
		SkuObject selSku = getSelectedSkuObject();
		
		// Null when no row is checked; the responses are then left as they were.
		if(selSku != null) {
			((AniwMain)getActivity()).responseData.sku = selSku.sku;
			((AniwMain)getActivity()).responseData.skuDescription = selSku.description;
			((AniwMain)getActivity()).responseData.garment = selSku.garment;
			((AniwMain)getActivity()).responseData.directSale = selSku.directSale;
			((AniwMain)getActivity()).responseData.bundleSetChildren = bundleSetChildren;
			((AniwMain)getActivity()).responseData.bundleSetChildrenTotal = calculateBundleSetChildrenTotal();
		}
	}

	@Override
	public void clearResponses() {
		
		if(mainFormActivity != null) {
			((AniwMain)mainFormActivity).responseData.sku = "";
			((AniwMain)mainFormActivity).responseData.skuDescription = "";
			((AniwMain)mainFormActivity).responseData.garment = false;
			((AniwMain)mainFormActivity).responseData.directSale = false;
			((AniwMain)mainFormActivity).responseData.bundleSetChildren = new Bundle[0];
		}
	}

	@Override
	public void setScreen() {

		// SKUs are queried once per step instance, and later calls reuse them.
		if(skus == null)
			getSkus();
		
		// With no SKUs, neither list gets an adapter.
		if (!skus.isEmpty()) {
			
			if(((AniwMain)getActivity()).so.rt_routeadd_sg == true) {
				// Configuration for the choose SKU screen.
				
				// Load the elvSkus ExpandableListView and hide the lvSkus ListView.
				lvSkus.setVisibility(View.GONE);
				elaSkus = new ExpandableSkuAdapter(getActivity(), supergroups, expandableSkus); 
				elvSkus.setAdapter(elaSkus);
			} else {
				// Configuration for the choose SKU screen.
				
				// Load the lvSkus ListView and hide the elvSkus ExpandableListView.
				elvSkus.setVisibility(View.GONE);
				aaSkus = new SkuAdapter(getActivity(), skus);
				lvSkus.setAdapter(aaSkus);
			}
		}
		
		// If the screen was reloaded and the SKU was not changed, automatically navigates
		// to the next screen.
		if(!(selectedSku == null) && 
				((AniwMain)getActivity()).responseData.sku.equals(selectedSku)) {
				((AniwMain)getActivity()).loadNextStep(getCurrentStep());
				// Returns before the restore and auto-advance below, so later steps are not
				// removed when the SKU is unchanged.
				return;
		}
		
		// If a SKU has not been checked after a restart, check the previous checked SKU.
		if(lvSkus.getCheckedItemPosition() == -1 && checkedItemChildPosition != -1) {
			lvSkus.setItemChecked(checkedItemChildPosition, true);
		}
		
		if(checkedItemGroupPosition > -1) {
			// Expanding fires onGroupExpand, which checks the stored child again.
			elvSkus.expandGroup(checkedItemGroupPosition);
		}

		// Automatically navigate to the next screen if a SKU is already selected.
		if(validateScreen()) {
			((AniwMain)getActivity()).removeStepsAfter(getCurrentStep());
			
			saveResponses();
			((AniwMain)getActivity()).getSizeData(); // Load up size data.
			((AniwMain)getActivity()).loadNextStep(getCurrentStep());
		}
	}

	/**
	 * Loads the bundle set children of the selected SKU.
	 */
	private void getBundleSetChildren() {
		
		String query = "SELECT bs_sku, bs_size_a, bs_size_b, bs_qty, bs_price, sg_desc " +
				"FROM BundleSetSKUs " +
				"INNER JOIN riskugrp " +
				"ON bs_sku=sg_skugrup " +
				"WHERE LTRIM(RTRIM(bs_SetSKU))=" + DatabaseUtils.sqlEscapeString(getSelectedSkuObject().sku.trim()) + ";";
		bundleSetChildren = ((AniwMain)getActivity()).getAdb().getRecords(query);
	}
	
	/**
	 * Calculates the total price of the bundle set children.
	 * 
	 * @return the bundle set children total
	 */
	private ZalrafenDecimal calculateBundleSetChildrenTotal() {
		
		ZalrafenDecimal total = new ZalrafenDecimal(Integer.valueOf(0));
		for (int i = 0; i < bundleSetChildren.length; i++) {
			// A child's amount is bs_price × bs_qty. Example: qty 2 at 3.50 gives 7.00.
			ZalrafenDecimal qty = new ZalrafenDecimal(bundleSetChildren[i].getString("bs_qty"));
			ZalrafenDecimal bundleSetChildTotal = new ZalrafenDecimal(bundleSetChildren[i].getString("bs_price")).multiply(qty);
			total.add(bundleSetChildTotal);
		}
		
		// TODO: Does the set children price need to be formatted as a dollar amount. 
		return total;
	}
	
  /**
	 * Returns the selected SKU object.
	 * 
	 * @return the selected SKU object, or null if none is checked
	 */
	private SkuObject getSelectedSkuObject() {
		
		// expandableSkus is only filled in grouped mode, so an empty map sends the lookup to the
		// flat list. getSkus must have run first.
		if(!expandableSkus.isEmpty()) {
			int pos = elvSkus.getCheckedItemPosition();
			if (pos != AdapterView.INVALID_POSITION)
				return (SkuObject) elvSkus.getItemAtPosition(pos);
				
		} else {
			int pos = lvSkus.getCheckedItemPosition();
			if (pos != AdapterView.INVALID_POSITION)
				return (SkuObject) lvSkus.getItemAtPosition(pos);
		}
		
		return null;
	}
	
	private void getSkus() {
				
		Cursor cur = null;
		try {
			supergroups = new ArrayList<String>();
			expandableSkus = new HashMap<String, List<SkuObject>>();
			skus = new ArrayList<SkuObject>();
			
			// Skips SKUs the customer already has in ricustitm, SKUs not flagged sg_routeadd, and
			// blank SKU groups. In grouped mode the rows are sorted by supergroup, which keeps
			// each group's rows together for the grouping loop below.
			String query = 	"SELECT DISTINCT sg_supergr, su_desc, sg_skugrup, sg_desc, sg_garment, sg_ds " +
							"FROM riskugrp " +
							"WHERE sg_routeadd=1 AND TRIM(sg_skugrup)<>'' AND sg_skugrup NOT IN ( " +
							"SELECT ci_sku " +
							"FROM ricustitm " +
							"WHERE ci_cuid=" + ((AniwMain)getActivity()).getCustomerInfo().getString("hh_cuid") +
							") " +
							"ORDER BY ";
			if(((AniwMain)getActivity()).so.rt_routeadd_sg) {
				query += "sg_supergr, ";
			}
			query += "sg_skugrup;";
			cur = ((AniwMain)getActivity()).getAdb().rawQuery(query);
			
			cur.moveToFirst();
			// With an empty cursor all three collections stay empty.
			if (cur.getCount() > 0) {
				// The header is "supergroup\t-\tdescription", or just the description when the
				// supergroup is blank. Example: "A1" and "Shirts" give "A1\t-\tShirts".
				String previousSupergroupHeader = cur.getString(cur.getColumnIndex("sg_supergr")).trim();
				if(!previousSupergroupHeader.equals("")) {
					previousSupergroupHeader += "\t-\t";
				}
				previousSupergroupHeader += cur.getString(cur.getColumnIndex("su_desc")).trim();
				for (int i = 0; i < cur.getCount(); i++) {
					String supergroupHeader = cur.getString(cur.getColumnIndex("sg_supergr")).trim();
					if(!supergroupHeader.equals("")) {
						supergroupHeader += "\t-\t";
					}
					supergroupHeader += cur.getString(cur.getColumnIndex("su_desc")).trim();
					String sku = cur.getString(cur.getColumnIndex("sg_skugrup"));
					String skuDescription = cur.getString(cur.getColumnIndex("sg_desc"));
					boolean garment = false;
					boolean directSale = false;
					if(cur.getInt(cur.getColumnIndex("sg_garment")) == 1) {
						garment = true;
					}
					if(cur.getInt(cur.getColumnIndex("sg_ds")) == 1) {
						directSale = true;
					}
					
					if(((AniwMain)getActivity()).so.rt_routeadd_sg == true) {
						// A header change closes the previous group: its list is stored under its
						// header, and a new list is started. Example: headers H1, H1, H2 give H1
						// two SKUs here at row 2, and H2 is closed on the last row.
						if(!supergroupHeader.equals(previousSupergroupHeader)) {
							supergroups.add(previousSupergroupHeader);
							expandableSkus.put(previousSupergroupHeader, skus);
							skus = new ArrayList<SkuObject>();
						}
						// The last row closes the current group, since no later header change
						// will. A single row is closed here directly. In grouped mode skus is
						// reused as the per-group list, so afterwards it holds only the last
						// group's SKUs.
						if (i != cur.getCount() - 1 ) {
							skus.add(new SkuObject(sku, skuDescription, garment, directSale));
						} else {
							supergroups.add(supergroupHeader);
							skus.add(new SkuObject(sku, skuDescription, garment, directSale));
							expandableSkus.put(supergroupHeader, skus);
						}
					} else {
						skus.add(new SkuObject(sku, skuDescription, garment, directSale));
					}
					previousSupergroupHeader = supergroupHeader;

					cur.moveToNext();
				}
			}
			
		} finally {
			if (cur != null) {
				// Runs in finally, so the cursor is released even if reading fails.
				cur.close();
				cur = null;
			}
		}
	}

	/**
	 * Internal class for the SKU data.
	 */
	private class SkuObject {

		public String sku;
		public String description;
		public boolean garment;
		public boolean directSale;

		public SkuObject(String sku, String description, boolean garment, boolean directSale) {
			this.sku = sku;
			this.description = description;
			this.garment = garment;
			this.directSale = directSale;
		}
	}
	
	/** The SKU list view. */
	private ListView lvSkus;
	
	/** The grouped SKU list view. */
	private ExpandableListView elvSkus;
	
	/** The sku adapter. */
	public static class SkuAdapter extends ArrayAdapter<SkuObject> {
	    
    /** The context. */
    private Context context;

    /**
     * Instantiates a new sku adapter.
     * 
     * @param context the context
     * @param skuObjects the sku objects
     */
    public SkuAdapter(Context context, ArrayList<SkuObject> skuObjects) {
        // Resource id 0 because getView inflates its own row layout.
        super(context, 0, skuObjects);
        this.context = context;
    }

    /**
     * Gets the view.
     * 
     * @param position the position
     * @param convertView the convert view
     * @param parent the parent
     * @return the view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        SkuObject skuObject = getItem(position);

        // Check if an existing view is being reused.
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.aniw_choose_sku_elv_item_content, null);
        }
        
        // Lookup view for data population
        TextView elvItemContent = (TextView) convertView.findViewById(R.id.elv_item_content);
        
        // Populate the data into the template view using the data object
        elvItemContent.setText(skuObject.sku + "\t" + skuObject.description);
        
        return convertView;
    }
}
	
	/** The SKU list adapter. */
	private ArrayAdapter aaSkus;
	
	/** The grouped SKU list adapter. */
	private ExpandableListAdapter elaSkus;
	
	/** The expandable skus. */
	private HashMap<String, List<SkuObject>> expandableSkus;
	
	/** The supergroups. */
	private List<String> supergroups;
	
	/** The skus. */
	private ArrayList<SkuObject> skus;
	
	/** The selected sku. */
	private String selectedSku = null;
	
	private Bundle[] bundleSetChildren;
	
	/**
	 * Store selected item.
	 */
	private int checkedItemGroupPosition = -1;
	
	/**
	 * -1 means nothing is checked. In grouped mode this is the index within the group; in the flat
	 * list it is the row.
	 */
	private int checkedItemChildPosition = -1;

	
	private static class ExpandableSkuAdapter extends BaseExpandableListAdapter {
	    
    private Context context;
    private List<String> supergroups;
    private HashMap<String, List<SkuObject>> expandableSkus;

    public ExpandableSkuAdapter(Context context, List<String> supergroups, HashMap<String, List<SkuObject>> expandableSkus) {
    	this.context = context;
    	this.supergroups = supergroups;
    	this.expandableSkus = expandableSkus;
    }

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		String key = supergroups.get(groupPosition);
		// Every header in supergroups was stored as a key by getSkus, so the lookup finds a list.
		return expandableSkus.get(key).get(childPosititon);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        
    	String childText = ((SkuObject) getChild(groupPosition, childPosition)).sku + "\t" + ((SkuObject) getChild(groupPosition, childPosition)).description;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.aniw_choose_sku_elv_item_content, null);
        }

        TextView txtListChild = (TextView) convertView.findViewById(R.id.elv_item_content);
        txtListChild.setText(childText);
        return convertView;
    }

	@Override
	public int getChildrenCount(int groupPosition) {
		String key = supergroups.get(groupPosition);
		return expandableSkus.get(key).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return supergroups.get(groupPosition);
	}
	
	@Override
	public int getGroupCount() {
		return supergroups.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        
    	String headerTitle = (String) getGroup(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.aniw_choose_sku_elv_item_header, null);
        }
 
        TextView lblListHeader = (TextView) convertView.findViewById(R.id.elv_item_header);
        lblListHeader.setText(headerTitle);
        return convertView;
    }
 
    @Override
    public boolean hasStableIds() {
    	// Ids are positions, so they change when the data changes.
    	return false;
    }
 
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
    	return true;
    }
}

}
