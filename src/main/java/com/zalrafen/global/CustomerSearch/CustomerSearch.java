/*
 * Shows a list of customers read from local invoice tables so the user can pick one, and returns
 * the pick to the caller through the "Options" extra. The options object arrives in the starting
 * intent and controls the prompt, the healthcare and item filters and the sort order of the
 * generated SQL. When a row is tapped, the options go back with Cuid and Duid filled in. Each
 * query row becomes a Bundle shown by the inner adapter, and healthcare rows also get a delivery
 * unit message from a second query. bindData relies on options set in setScreen and on views found
 * in initializeControls.
 */
package com.zalrafen.global.CustomerSearch;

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
import com.zalrafen.parents.ZalrafenForm;

import java.util.ArrayList;

public class CustomerSearch extends ZalrafenForm {
    private RelativeLayout pTitle;
    private TextView tvPrompt;
    private ListView lv;
    private CustomerSearchOptions options;

    protected void setScreen() {
        setContentView(R.layout.customersearch);
        // Throws if the intent has no extras; every later step assumes options is non-null.
        options = (CustomerSearchOptions)getIntent().getExtras().getSerializable("Options");

        // Presets a cancelled result that still carries the unchanged options, so leaving without
        // a tap hands them back as they came.
        Intent intent = new Intent();
        intent.putExtra("Options", options);
        setResult(RESULT_CANCELED, intent);
    }

    protected void initializeControls() {
        pTitle = (RelativeLayout)findViewById(R.id.pTitle);
        tvPrompt = (TextView)findViewById(R.id.tvPrompt);

        lv = (ListView)findViewById(R.id.lvCustomers);
    }

    @Override
    protected void startEventHandlers() {
        if (lv != null) {
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Items are the Bundles built in bindData, and both ids come back as strings,
                    // so Integer.parseInt throws if either is not numeric. For rows with
                    // hh_healthcare=0, hd_duid is 0 because of the CASE in the query.
                    Bundle selectedCustomer = (Bundle) lv.getItemAtPosition(position);
                    Intent intent = new Intent();
                    options.Cuid = Integer.parseInt(selectedCustomer.getString("hh_cuid"));
                    options.Duid = Integer.parseInt(selectedCustomer.getString("hd_duid"));
                    intent.putExtra("Options", options);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }
    }

    protected void bindData() {
        if (tvPrompt != null) {
            // PromptText must not be null; a blank prompt leaves the layout's own text in place.
            String promptText = options.PromptText.trim();

            if (!promptText.equals("")) {
                tvPrompt.setText(promptText);
            }
        }

        if ((pTitle != null) && !options.ShowPrompt) {
            pTitle.setVisibility(View.GONE);
        }

        String sql = "";

        // The list is reused: it first collects WHERE conditions, then it is cleared and refilled
        // with HAVING conditions.
        ArrayList<String> havingClause = new ArrayList<>();

        if (!options.ShowHealthcare) {
            // Don't show healthcare
            havingClause.add("hh_healthcare=0");
        }

        // With both ShowHealthcare and ShowNonHealthcare false, the conditions join to
        // hh_healthcare=0 AND hh_healthcare=1, no row matches, and the empty-result dialog
        // appears.
        if (!options.ShowNonHealthcare) {
            // Don't show non-healthcare
            havingClause.add("hh_healthcare=1");
        }

        // Each row is one customer account, branch, department, healthcare flag and delivery unit; the name
        // and stop are reduced with MIN and the garment mark with MAX.
        if (havingClause.isEmpty()) {
            sql = "SELECT hh_cuid, hh_account, hh_branch, hh_dept, hh_healthcare, CASE WHEN hh_healthcare=0 THEN 0 ELSE IFNULL(hd_duid, 0) END AS hd_duid, MIN(TRIM(hh_name)) AS hh_name, MIN(hh_stop) AS hh_stop, MAX(TRIM(hh_gmark)) AS hh_gmark FROM rainvhhd LEFT OUTER JOIN rainvhdt ON hh_invoice=hd_invoice AND hh_date=hd_date ";
        } else {
            sql = "SELECT hh_cuid, hh_account, hh_branch, hh_dept, hh_healthcare, CASE WHEN hh_healthcare=0 THEN 0 ELSE IFNULL(hd_duid, 0) END AS hd_duid, MIN(TRIM(hh_name)) AS hh_name, MIN(hh_stop) AS hh_stop, MAX(TRIM(hh_gmark)) AS hh_gmark FROM rainvhhd LEFT OUTER JOIN rainvhdt ON hh_invoice=hd_invoice AND hh_date=hd_date  WHERE " + TextUtils.join(" AND ", havingClause);
        }

        // Grouping by the same CASE expression collapses all delivery units of a non-healthcare
        // customer into one row. A healthcare customer gets one row per delivery unit, with 0
        // standing for invoices that have no detail rows.
        sql += " GROUP BY hh_cuid, hh_account, hh_branch, hh_dept, hh_healthcare, CASE WHEN hh_healthcare=0 THEN 0 ELSE IFNULL(hd_duid, 0) END ";

        havingClause.clear();

        // Each HAVING condition counts matching rows in the group, so a customer is kept only if
        // at least one row qualifies; when both flags are set, both conditions must hold.
        if (options.GarmentsOnly) {
            havingClause.add("SUM(CASE WHEN TRIM(hd_type)='' AND sg_garment=1 AND sg_ChippedLinen=0 THEN 1 ELSE 0 END) > 0");
        }

        if (options.ChippedItemsOnly) {
            havingClause.add("SUM(CASE WHEN sg_ChippedLinen=1 OR sg_MatTracking=1 THEN 1 ELSE 0 END) > 0");
        }

        if (!havingClause.isEmpty()) {
            sql += " HAVING " + TextUtils.join(" AND ", havingClause);
        }

        sql += " ORDER BY ";

        // For NAME the rows sort by MIN(TRIM(hh_name)), the same value shown as the name, then by
        // account, branch, department and delivery unit.
        switch (options.SortOrder) {
            case STOP:
                sql += "MIN(hh_stop), hh_account, hh_branch, hh_dept, CASE WHEN hh_healthcare=0 THEN 0 ELSE IFNULL(hd_duid, 0) END";
                break;

            case ACCOUNT_BRANCH_CUSTOMER:
                sql += "hh_account, hh_branch, hh_dept, CASE WHEN hh_healthcare=0 THEN 0 ELSE IFNULL(hd_duid, 0) END";
                break;

            case NAME:
                sql += "MIN(TRIM(hh_name)), hh_account, hh_branch, hh_dept, CASE WHEN hh_healthcare=0 THEN 0 ELSE IFNULL(hd_duid, 0) END";
                break;

            default:
                break;
        }

        Bundle[] customers = adb.getRecords(sql);

        // Resets the result to cancelled without the options intent, and the return skips building
        // the adapter; the activity ends only when OK is tapped.
        if (customers.length == 0) {
            setResult(RESULT_CANCELED);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("No Customers Available");
            builder.setTitle("Zalrafen Mobile");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
            builder.show();
            return;
        }

        for (Bundle b : customers) {
            // hh_healthcare arrives as a string, so only the exact text "1" marks a healthcare
            // row.
            b.putBoolean("IsHealthcare", b.getString("hh_healthcare").equals("1"));

            if (b.getBoolean("IsHealthcare")) {
                // Shows the first non-blank delivery unit message found for this customer and
                // delivery unit id.
                b.putString("DeliveryUnit", adb.getString("SELECT hd_msg FROM rainvhdt INNER JOIN rainvhhd ON hh_invoice=hd_invoice AND hh_date=hd_date WHERE hh_cuid=" + b.getString("hh_cuid") + " AND hh_healthcare=1 AND hd_duid=" + b.getString("hd_duid") + " AND TRIM(hd_msg)<>'' LIMIT 1"));
            } else {
                // Non-healthcare rows still get the key, so every Bundle carries DeliveryUnit.
                b.putString("DeliveryUnit", "");
            }
        }

        if (lv != null) {
            CustomerAdapter ca = new CustomerAdapter(this, R.layout.customersearch_listitem, customers);

            lv.setAdapter(ca);
        }
    }

    /**
     * Shows one customer Bundle per row and keeps its own reference to the array, because getView
     * indexes it directly.
     */
    private class CustomerAdapter extends ArrayAdapter<Bundle> {
        private Bundle[] customers;
        private LayoutInflater inflater;

        public CustomerAdapter(Context c, int textViewResourceId, Bundle[] data) {
            super(c, textViewResourceId, data);

            customers = data;
            inflater = (LayoutInflater) CustomerSearch.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Bundle b = customers[position];
            // A fresh view is inflated for every row and convertView is ignored, so hiding the
            // delivery unit label in one row never carries over to another.
            View v = inflater.inflate(R.layout.customersearch_listitem, null);

            if (b != null) {
                TextView tv = (TextView) v.findViewById(R.id.lblCustomerName);

                if (tv != null) {
                    tv.setText(b.getString("hh_name"));
                }

                tv = (TextView) v.findViewById(R.id.lblABD);

                if (tv != null) {
                    // Example: account 12, branch 3 and department 4 display as "12-3-4".
                    tv.setText(b.getString("hh_account") + "-" + b.getString("hh_branch") + "-" + b.getString("hh_dept"));
                }

                tv = (TextView) v.findViewById(R.id.lblDeliveryUnitName);

                if (tv != null) {
                    if (b.getBoolean("IsHealthcare")) {
                        tv.setText(b.getString("DeliveryUnit"));
                    } else {
                        tv.setVisibility(View.GONE);
                    }
                }

                tv = (TextView) v.findViewById(R.id.lblStop);

                if (tv != null) {
                    tv.setText("Stop: " + b.getString("hh_stop"));
                }

                tv = (TextView) v.findViewById(R.id.lblGarmentMark);

                if (tv != null) {
                    tv.setText(b.getString("hh_gmark"));
                }
            }

            return v;
        }
    }
}
