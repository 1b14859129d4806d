/*
 * Lists, per invoice, date and delivery unit, the route's healthcare invoices whose customer
 * tracks cubicle curtains, with each unit's riemploy delivered and moved totals, and hands the
 * tapped row's keys to CurtainScanner. The column names that bindData's query returns are the
 * Bundle keys read by both the row view and the click handler, so renaming a column means changing
 * all three places. startEventHandlers uses the views found by initializeControls, so it must run
 * after it.
 */
package com.zalrafen.forms.curtains;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.parents.ZalrafenForm;

/**
 * First curtain screen. It lists each delivery unit of the route's healthcare invoices whose
 * customer tracks cubicle curtains; tapping one opens CurtainScanner for it. The button opens the
 * curtain review.
 */
public class CurtainList extends ZalrafenForm {

    private ListView lvCurtainCustomers;
    private Button cmdReview;

    @Override
    protected void setScreen() {
        setContentView(R.layout.curtain_list);
    }

    @Override
    protected void initializeControls() {
        lvCurtainCustomers = (ListView) findViewById(R.id.lvCurtainCustomers);
        cmdReview = (Button) findViewById(R.id.cmdReview);
    }

    @Override
    protected void startEventHandlers() {
        lvCurtainCustomers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's items are the query's Bundles, so the tapped row carries every
                // selected column.
                Bundle b = (Bundle) parent.getItemAtPosition(position);
                Intent intent = new Intent(CurtainList.this, CurtainScanner.class);
                // Values are read from the record Bundle as strings, so cuid and duid are parsed
                // into int extras; a null or non-numeric value would throw NumberFormatException
                // here.
                intent.putExtra("cuid", Integer.parseInt(b.getString("hh_cuid")));
                intent.putExtra("duid", Integer.parseInt(b.getString("hd_duid")));
                intent.putExtra("invoice", b.getString("hh_invoice"));
                intent.putExtra("date", b.getString("hh_date"));
                startActivity(intent);
            }
        });

        cmdReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(CurtainList.this, CurtianReviewCustList.class));
            }
        });
    }

    /**
     * One row per invoice, date and unit comes from the GROUP BY; MAX picks one hd_msg among the
     * unit's detail lines, and the count subqueries match only customer and unit, so two invoices
     * of the same unit show the same totals.
     */
    @Override
    protected void bindData() {
        // Same invoices CurtainScanner can switch to. Rebuilt on every start, so the counts include
        // the scans just made; the counts are the unit's riemploy rows.
        Bundle[] rows = adb.getRecords("SELECT hh_cuid, hd_duid, hh_invoice, hh_date, TRIM(hh_name) AS hh_name, hh_account, hh_branch, TRIM(hh_dept) AS hh_dept, MAX(TRIM(hd_msg)) AS hd_msg, "
                + "(SELECT IFNULL(SUM(DeliveredCount), 0) FROM riemploy WHERE em_cuid=hh_cuid AND em_duid=hd_duid) AS Delivered, "
                + "(SELECT IFNULL(SUM(MovedCount), 0) FROM riemploy WHERE em_cuid=hh_cuid AND em_duid=hd_duid) AS Moved "
                + "FROM rainvhhd INNER JOIN rainvhdt ON hh_invoice=hd_invoice AND hh_date=hd_date "
                + "WHERE hh_healthcare=1 AND cu_TrackCubicleCurtains=1 "
                + "GROUP BY hh_invoice, hh_date, hd_duid ORDER BY hh_stop, hh_name, hd_msg");

        lvCurtainCustomers.setAdapter(new ArrayAdapter<Bundle>(this, R.layout.curtain_list_item, rows) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // A recycled row view is reused as is, and a new one is inflated only when there
                // is none to reuse.
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.curtain_list_item, parent, false);
                }
                Bundle b = getItem(position);
                ((TextView) view.findViewById(R.id.tvCustName)).setText(b.getString("hh_name"));
                ((TextView) view.findViewById(R.id.tvAccountBranchDept)).setText(b.getString("hh_account") + "-" + b.getString("hh_branch") + "-" + b.getString("hh_dept"));
                ((TextView) view.findViewById(R.id.tvDUName)).setText(b.getString("hd_msg"));
                ((TextView) view.findViewById(R.id.tvCounts)).setText("Delivered: " + b.getString("Delivered") + "  Moved: " + b.getString("Moved"));
                return view;
            }
        });
    }
}
