/*
 * Shows the garment verification counts recorded on one invoice and lets the user accept or
 * discard them before returning to the caller. bindData joins the invoice header, its detail lines
 * and the reason table, and keeps only lines whose count is above zero. It turns each row into a
 * GarmentVerificationObject, and the inner adapter renders those objects. Confirm leaves the rows
 * as stored and returns RESULT_OK. Cancel zeroes the counts and clears the reason codes, then
 * returns 0, while Back returns -2, so the caller can tell the three outcomes apart. The header's
 * hh_prt_lk flag is read once and shared with the adapter to decide whether locker numbers are
 * shown.
 */
package com.zalrafen.forms.invoiceheader;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.GarmentVerificationObject;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.operations.Helper;
import com.zalrafen.parents.ZalrafenForm;

import java.util.ArrayList;

public class GarmentVerificationConfirmation extends ZalrafenForm {

    private Button btnConfirm;
    private Button btnCancel;
    private TextView tvInvoice;
    private TextView tvDate;
    private ListView lvCounts;

    private SystemOptions so;

    /**
     * Set in bindData from the first returned row and read by the adapter for every row. One value
     * serves the whole list because each row comes through the join with the same invoice header.
     */
    private boolean hh_prt_lk;

    private ArrayList<GarmentVerificationObject> GarmentVerificationCounts;

    private String invoice;
    private String invoiceDate;

    /**
     * Result for leaving with Back. It differs from RESULT_OK (-1), which confirm sends, and from
     * 0 (RESULT_CANCELED), which cancel sends.
     */
    private int RESULT_DO_NOTHING = -2;

    @Override
    protected void setScreen() {
        setContentView(R.layout.garmentverificationconfirmation);
    }

    @Override
    protected void initializeControls() {
        // The Invoice and Date extras are required here. Date is kept raw because it goes straight
        // into the queries, and it is converted only when it is displayed.
        Bundle b = this.getIntent().getExtras();
        invoice = b.getString("Invoice");
        invoiceDate = b.getString("Date");

        if (so == null)
            so = adb.getSystemOptions();

        tvInvoice = findViewById(R.id.gvc_tv_invoice);
        tvDate = findViewById(R.id.gvc_tv_date);
        lvCounts = findViewById(R.id.gvc_lv_counts);
        btnConfirm = findViewById(R.id.gvc_btn_confirm);
        btnCancel = findViewById(R.id.gvc_btn_cancel);
    }

    @Override
    protected void startEventHandlers() {

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptConfirmCounts();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptCancelCounts();
            }
        });

    }

    @Override
    protected void bindData() {

        if (tvInvoice != null)
            tvInvoice.setText(invoice.trim());

        if (tvDate != null)
            tvDate.setText(Helper.sqlDateToReadableDate(invoiceDate));

        if (lvCounts != null) {
            // TRIM on hd_invoice lets a padded stored invoice match the trimmed extra, and both
            // values are escaped before concatenation. The inner join with
            // GarmentVerificationReason drops any line whose reason code has no row in that table.
            // The count > 0 filter limits the list to lines that actually carry a verification
            // count.
            String sql = "SELECT hh_prt_lk, hd_line, hd_empl, hd_locker, hd_firstn, hd_lastn, hd_sku, hd_size_a, hd_size_b, hd_desc, hd_GarmentVerificationCount, hd_GarmentVerificationReasonCode, gv_desc " +
                         "FROM rainvhhd " +
                         "INNER JOIN rainvhdt ON hh_invoice=hd_invoice AND hh_date=hd_date " +
                         "INNER JOIN GarmentVerificationReason ON hd_GarmentVerificationReasonCode=gv_code " +
                         "WHERE TRIM(hd_invoice)=" + DatabaseUtils.sqlEscapeString(invoice.trim()) + " AND hd_date=" + DatabaseUtils.sqlEscapeString(invoiceDate) + " AND hd_GarmentVerificationCount > 0 ";

            Bundle[] records = adb.getRecords(sql);
            // Only the exact string "1" turns the flag on. Any other value, including null, leaves
            // locker numbers hidden.
            hh_prt_lk = "1".equals(records[0].getString("hh_prt_lk"));

            GarmentVerificationCounts = new ArrayList<GarmentVerificationObject>();

            for (Bundle bundle : records) {
                // getRecords returns every column as a string, so numeric columns are parsed here.
                // A non-numeric value would throw NumberFormatException.
                int line = Integer.parseInt(bundle.getString("hd_line"));
                String empl = bundle.getString("hd_empl");
                String locker = bundle.getString("hd_locker");
                String firstn = bundle.getString("hd_firstn");
                String lastn = bundle.getString("hd_lastn");

                String sku = bundle.getString("hd_sku");
                String size_a = bundle.getString("hd_size_a");
                String size_b = bundle.getString("hd_size_b");
                String desc = bundle.getString("hd_desc");

                String GarmentVerificationReasonCode = bundle.getString("hd_GarmentVerificationReasonCode");
                String GarmentVerificationReasonDesc = bundle.getString("gv_desc");
                int GarmentVerificationCount = Integer.parseInt(bundle.getString("hd_GarmentVerificationCount"));

                GarmentVerificationObject c = new GarmentVerificationObject(line, empl, locker, firstn, lastn, sku, size_a, size_b, desc, GarmentVerificationReasonCode, GarmentVerificationReasonDesc, GarmentVerificationCount);
                GarmentVerificationCounts.add(c);
            }

            // The adapter uses the same list object as the activity field, so the rows shown are
            // exactly those built above.
            GarmentVerificationCountListViewAdapter adapter = new GarmentVerificationCountListViewAdapter(this, R.layout.spinner_entry_left_small, GarmentVerificationCounts);
            lvCounts.setAdapter(adapter);
        }

    }

    /**
     * Confirmation is two-step: only the dialog's "Yes" calls confirmCounts. "No" has a null
     * listener, so it just closes the dialog and the screen stays open.
     */
    private void promptConfirmCounts()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Zalrafen Mobile");
        alert.setMessage("Confirm counts?");

        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                confirmCounts();
            }
        });

        alert.setNegativeButton("No", null);
        alert.show();
    }

    private void confirmCounts()
    {
        // Leave the count as is for each record in hdt table
        // and Return result code.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Mirrors promptConfirmCounts, but "Yes" runs cancelCounts, which changes stored data.
     */
    private void promptCancelCounts()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Zalrafen Mobile");
        alert.setMessage("Cancel counts?");

        alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                cancelCounts();
            }
        });

        alert.setNegativeButton("No", null);
        alert.show();
    }

    private void cancelCounts(){

        // Update rainvhdt:hd_GarmentVerificationCount to 0 where greater than 0
        ContentValues cv = new ContentValues();
        // Zero and an empty reason code together put each verified line back into its unverified
        // state.
        cv.put("hd_GarmentVerificationCount", 0);
        cv.put("hd_GarmentVerificationReasonCode", "");
        // Uses the list query's invoice, date and count > 0 filter but not its reason join. A line
        // counts as cleared whether or not its reason code has a row in GarmentVerificationReason.
        adb.update("rainvhdt", cv,"TRIM(hd_invoice)=? AND hd_date=? AND hd_GarmentVerificationCount > 0", new String[] {invoice.trim(), invoiceDate});

        // Return result code
        setResult(0);
        finish();
    }

    @Override
    protected boolean handleOnBackPressed() {
        // Nothing is written to the database here. Only the result code differs from a confirm or
        // a cancel.
        setResult(RESULT_DO_NOTHING);
        finish();
        return true;
    }

    /**
     * Non-static inner class, so getView can read the activity's hh_prt_lk field and call the
     * activity's getSystemService.
     */
    public class GarmentVerificationCountListViewAdapter extends ArrayAdapter<GarmentVerificationObject> {

        ArrayList<GarmentVerificationObject> GarmentVerificationCounts;

        public GarmentVerificationCountListViewAdapter(Context context, int textViewResourceID, ArrayList<GarmentVerificationObject> Objects){
            super(context, textViewResourceID, Objects);

            // Keeps its own reference to the list passed in, and getView indexes it by position.
            this.GarmentVerificationCounts = Objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when the list offers no recycled view, so every visibility below
            // must be set both ways.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.garmentverificationcount_listitem, null);
            }

            GarmentVerificationObject garment = GarmentVerificationCounts.get(position);
            if (garment != null) {
                // Each view is looked up by id and skipped when the row layout lacks it, so one
                // adapter works with layouts that omit fields.
                TextView line = (TextView) convertView.findViewById(R.id.tv_Line);
                TextView empl = (TextView) convertView.findViewById(R.id.tv_WearerID);
                TextView locker = (TextView) convertView.findViewById(R.id.tv_AlternateWearerID);
                TextView name = (TextView) convertView.findViewById(R.id.tv_WearerName);

                TextView sku = (TextView) convertView.findViewById(R.id.tv_SKU);
                TextView desc = (TextView) convertView.findViewById(R.id.tv_Description);
                TextView size = (TextView) convertView.findViewById(R.id.tv_Size);

                TextView GarmentVerificationReasonCode = (TextView) convertView.findViewById(R.id.tv_GarmentVerificationReasonCode);
                TextView GarmentVerificationReasonDescription = (TextView) convertView.findViewById(R.id.tv_GarmentVerificationReasonDescription);
                TextView GarmentVerificationCount = (TextView) convertView.findViewById(R.id.tv_GarmentVerificationCount);

                if(line != null){
                    line.setText("Line " + garment.getLine());
                }

                if(empl != null){
                    empl.setText(garment.getEmpl().trim());
                }

                if(locker != null){
                    locker.setText("Locker: " + garment.getLocker().trim());
                }

                if (name != null){
                    name.setText(garment.getFullName());
                }

                if(sku != null){
                    sku.setText(garment.getSKU().trim());
                }

                if (desc != null){
                    desc.setText(garment.getSKUDescription().trim());
                }

                if (size != null){
                    // The combined A/B size text comes from the object and is trimmed for display.
                    String s = garment.getSizeAB();
                    size.setText(s.trim());
                }

                if(GarmentVerificationReasonCode != null){
                    GarmentVerificationReasonCode.setText(garment.getReasonCode().trim());
                }

                if (GarmentVerificationReasonDescription != null){
                    GarmentVerificationReasonDescription.setText(garment.getReasonDescription().trim());
                }

                if (GarmentVerificationCount != null){
                    int count;
                    count = garment.getCount();
                    GarmentVerificationCount.setText("Count: " + Integer.toString(count));
                }

                // Both branches are needed because rows are recycled. A reused row that had its
                // locker hidden must be made visible again when the flag is on.
                if (locker != null){
                    if (!hh_prt_lk)
                        locker.setVisibility(View.GONE);
                    else
                        locker.setVisibility(View.VISIBLE);
                }

                if (empl != null && name != null){
                    // An employee value of "0" after trimming hides both the employee id and the
                    // name. Any other value, such as "1042", shows both.
                    if (garment.getEmpl().trim().equals("0")) {
                        empl.setVisibility(View.GONE);
                        name.setVisibility(View.GONE);
                    } else {
                        empl.setVisibility(View.VISIBLE);
                        name.setVisibility(View.VISIBLE);
                    }
                }
            }

            return convertView;
        }

    }
}
