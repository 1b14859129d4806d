/*
 * Feeds an ExpandableListView from a list of row objects. Each row object is a group showing SKU,
 * sizes, description and needed and scanned quantities. Each RFID in that row's scanned list is
 * one child, showing the tag and its scan message. The list passed to the constructor is kept as
 * is, so later changes to it show up once the view is refreshed. Group and child ids are just
 * their positions.
 */
package com.zalrafen.forms.bulkassignment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.zalrafen.R;

import java.util.ArrayList;

/**
 * Adapter used by the Bulk Assignment form's ExpandableListView
 */
public class BulkAssignmentExpandableListViewAdapter extends BaseExpandableListAdapter {
    private Context context;
    /**
     * Shared with the caller, not copied; group and child positions index directly into it and
     * into each row's scanned list.
     */
    private ArrayList<BulkAssignmentRowObject> itemList;

    public BulkAssignmentExpandableListViewAdapter(Context context, ArrayList<BulkAssignmentRowObject> items) {

        // hang on to the context and that data we'll be using
        this.context = context;
        this.itemList = items;
    }

    public int getGroupCount() {
        // group or parent count is the number of items in the list
        return itemList.size();
    }

    /**
     * The count is the size of the row's scanned list, so it always matches the indexes getChild
     * can read.
     */
    public int getChildrenCount(int groupPosition) {
        // the children of each group or parent is the scan objects

        return itemList.get(groupPosition).GetQtyScanned();
    }

    public BulkAssignmentRowObject getGroup(int groupPosition) {
        // the parent item for a given location

        return itemList.get(groupPosition);
    }

    public BulkAssignmentScanObject getChild(int groupPosition, int childPosition) {
        // a given child is the rfid

        return itemList.get(groupPosition).GetScannedRFIDs().get(childPosition);
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public long getChildId(int groupPosition, int childPosition) {
        // Ids are positions, so removing a scan shifts the ids of the children after it, which is
        // why hasStableIds reports false.
        return childPosition;
    }

    public boolean hasStableIds() {
        return false;
    }

    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Parent
        if (convertView == null) {
            LayoutInflater layoutInflation = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            // Inflated only when there is no recycled view to reuse; a recycled view keeps its old
            // text until the setText calls below replace it.
            convertView = layoutInflation.inflate(R.layout.bulk_assignment_parent_row, null);
        }

        BulkAssignmentRowObject obj = getGroup(groupPosition);

        if (obj != null) {
            // what to show?
            // sku and sizes (ba_lv_row_skuSizeAB)
            // description (ba_lv_row_desc)
            // qty needed
            // qty scanned

            TextView entryText;

            entryText = (TextView) convertView.findViewById(R.id.ba_lv_row_skuSizeAB);
            if (entryText != null) {
                String text = obj.GetSKU().trim();
                String sa = obj.GetSizeA().trim();
                String sb = obj.GetSizeB().trim();

                // Empty sizes are left out so no stray spaces show, e.g. SKU "1234", size A "32",
                // size B "" gives "1234 32".
                if (!sa.equals("")) text = text + " " + sa;
                if (!sb.equals("")) text = text + " " + sb;

                entryText.setText(text);
            }

            entryText = (TextView) convertView.findViewById(R.id.ba_lv_row_desc);
            if (entryText != null) {
                entryText.setText(obj.GetDescription().trim());
            }

            entryText = (TextView) convertView.findViewById(R.id.ba_lv_row_qtyNeeded);
            if (entryText != null) {
                entryText.setText(String.valueOf(obj.GetQtyNeeded()));
            }

            entryText = (TextView) convertView.findViewById(R.id.ba_lv_row_qtyAssigned);
            if (entryText != null) {
                // Shows the same scan count getChildrenCount returns, so the number matches the
                // child rows shown when the group is expanded.
                entryText.setText(String.valueOf(obj.GetQtyScanned()));
            }
        }
        return convertView;
    }

    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // Child
        if (convertView == null) {
            LayoutInflater layoutInflation = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflation.inflate(R.layout.bulk_assignment_child_row, null);
        }

        BulkAssignmentScanObject obj = getChild(groupPosition, childPosition);

        if (obj != null) {
            // what to show?
            // rfid (ba_elv_child_row_tv_rfid)
            // scan message (ba_elv_child_row_tv_message)

            TextView entryText;

            entryText = (TextView) convertView.findViewById(R.id.ba_elv_child_row_tv_rfid);
            if (entryText != null) {
                entryText.setText(obj.GetRFID().trim());
            }

            entryText = (TextView) convertView.findViewById(R.id.ba_elv_child_row_tv_message);
            if (entryText != null) {
                if (obj.GetScanMessage().isEmpty()) {
                    // Hiding the message view removes its space when there is no message.
                    entryText.setVisibility(View.GONE);
                }
                else {
                    entryText.setText(obj.GetScanMessage());
                    // Set visible again because a recycled view may have been hidden for an
                    // earlier child with no message.
                    entryText.setVisibility(View.VISIBLE);
                }
            }
        }

        return convertView;
    }

    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
