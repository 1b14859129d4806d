/*
 * Lists garment records from the garmis table that match the customer, delivery unit, employee,
 * SKU, sizes and item id in a GarmentSearchOptions passed in the "Options" extra, and returns the
 * chosen records inside that same options object. In single-select mode a row tap returns one
 * garment at once. In multi-select mode the rows show checkboxes, Select All/None links set every
 * box, and OK returns the checked ones. An optional header shows prompt, customer, wearer and item
 * text looked up in rainvhhd/rainvhdt, and each lookup that finds no row clears its Show flag so
 * that part is hidden. The result stays cancelled unless selectGarments runs.
 */
package com.zalrafen.global.GarmentSearch;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.GarmisRecord;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.operations.Helper;
import com.zalrafen.parents.ZalrafenForm;

import java.util.ArrayList;

/**
 * Every override reads options, so setScreen must run before initializeControls,
 * startEventHandlers and bindData.
 */
public class GarmentSearch extends ZalrafenForm implements View.OnClickListener {
    /**
     * Shared by all steps: bindData clears Show flags whose lookup finds nothing, and selection
     * overwrites selectedGarments before the object is sent back to the caller.
     */
    private GarmentSearchOptions options;
    private ListView lv;

    private SystemOptions so;

    private RelativeLayout pTitle;
    private TextView tvPrompt;

    private TextView tvCustomerName;
    private TextView tvABD;
    private TextView tvDeliveryUnit;
    private TextView tvWearer;
    private TextView tvItem;

    private TextView tvSelectAll;
    private TextView tvSelectNone;
    private LinearLayout pSelectGarms;

    private Button cmdOK;

    @Override
    protected void setScreen() {
        setContentView(R.layout.garmentsearch);

        // The launching intent must carry a GarmentSearchOptions under "Options"; with no extras
        // at all this line throws.
        options = (GarmentSearchOptions)getIntent().getExtras().getSerializable("Options");

        // by default, we set the result as cancelled
        Intent intent = new Intent();
        // Sending the options back even on cancel lets the caller read them after a back press
        // with no selection.
        intent.putExtra("Options", options);
        setResult(RESULT_CANCELED, intent);

        so = adb.getSystemOptions();
    }

    @Override
    protected void initializeControls() {
        pTitle = (RelativeLayout)findViewById(R.id.pTitle);
        tvPrompt = (TextView)findViewById(R.id.tvPrompt);
        tvCustomerName = (TextView)findViewById(R.id.tvCustomerName);
        tvABD = (TextView)findViewById(R.id.tvABD);
        tvDeliveryUnit = (TextView)findViewById(R.id.tvDeliveryUnit);
        tvWearer = (TextView)findViewById(R.id.tvWearer);
        tvItem = (TextView)findViewById(R.id.tvItem);
        tvSelectAll = (TextView)findViewById(R.id.tvSelectAll);
        tvSelectNone = (TextView)findViewById(R.id.tvSelectNone);
        pSelectGarms = (LinearLayout)findViewById(R.id.pSelectGarms);
        cmdOK = (Button)findViewById(R.id.cmdOK);
        lv = (ListView)findViewById(R.id.lvItems);

        // When the layout has no pSelectGarms, the else branch still runs and only underlines the
        // links.
        if(!options.SelectMultiple && pSelectGarms != null){
            pSelectGarms.setVisibility(View.GONE);
        }
        else{
            if(tvSelectAll != null) {
                SpannableString content = new SpannableString("Select All");
                // The end index 10 is the length of "Select All", so the whole text is underlined;
                // setSpan throws if the end is past the text, so the index must follow any text
                // change.
                content.setSpan(new UnderlineSpan(), 0, 10, 0);
                tvSelectAll.setText(content);
            }

            if(tvSelectNone != null){
                SpannableString content = new SpannableString("Select None");
                // 11 is the length of "Select None".
                content.setSpan(new UnderlineSpan(), 0, 11, 0);
                tvSelectNone.setText(content);
            }
        }
    }

    @Override
    protected void startEventHandlers() {
        // In single-select mode only row taps act; in multi-select mode rows do nothing
        // themselves, and OK and the links go through onClick.
        if(!options.SelectMultiple){
            if(lv != null) {
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                        selectGarment(position);
                    }
                });
            }
        }
        else{
            if(cmdOK != null) cmdOK.setOnClickListener(this);
            if(tvSelectAll != null) tvSelectAll.setOnClickListener(this);
            if(tvSelectNone != null) tvSelectNone.setOnClickListener(this);
        }
    }

    @Override
    protected void bindData() {
        // determine prompt text
        if(tvPrompt != null){
            if(!options.ShowPrompt){
                tvPrompt.setVisibility(View.GONE);
            }
            else{
                String prompt = options.PromptText;
                // PromptText must not be null; an empty string picks a default worded for the
                // selection mode.
                if(prompt.equals("")){
                    if(options.SelectMultiple) prompt = "Select Garment(s)";
                    else prompt = "Select Garment";
                }

                tvPrompt.setText(prompt);
            }
        }

        // set customer/delivery unit info
        if(options.ShowCustomer) {
            // Cuid is an int, so plain concatenation is enough here; LIMIT 1 takes the first
            // header row for the customer.
            Bundle b = adb.getRecord("SELECT hh_account, hh_branch, hh_dept, hh_name, hh_healthcare FROM rainvhhd WHERE hh_cuid=" + Integer.toString(options.Cuid) + " LIMIT 1");
            // Clearing the flag lets the check below hide all three customer views, and the change
            // also travels back in the result.
            if(b == null || b.size() == 0) options.ShowCustomer = false;
            else{
                if(tvCustomerName != null) tvCustomerName.setText(b.getString("hh_name"));
                // Shown as account-branch-dept, e.g. account 120, branch 3, dept 7 gives
                // "120-3-7".
                if(tvABD != null) tvABD.setText(b.getString("hh_account") + "-" + b.getString("hh_branch") + "-" + b.getString("hh_dept"));

                if(tvDeliveryUnit != null){
                    // The delivery unit line appears only when Duid is zero or more and the
                    // customer's hh_healthcare is "1".
                    if(options.Duid < 0 || !b.getString("hh_healthcare").equals("1")){
                        tvDeliveryUnit.setVisibility(View.GONE);
                    }
                    else{
                        // attempt to find delivery unit number
                        Bundle b2 = adb.getRecord("SELECT hd_msg FROM rainvhdt INNER JOIN rainvhhd ON hh_invoice=hd_invoice AND hh_date=hd_date WHERE hh_cuid=" + Integer.toString(options.Cuid) + " AND hd_duid=" + Integer.toString(options.Duid) + " AND TRIM(hd_msg)<>'' LIMIT 1");
                        // The query already skips blank messages; this check mainly hides the view
                        // when no row comes back.
                        if(b2 == null || b2.size() == 0  || b2.getString("hd_msg").trim().equals("")){
                            tvDeliveryUnit.setVisibility(View.GONE);
                        }
                        else{
                            tvDeliveryUnit.setText(b2.getString("hd_msg"));
                        }
                    }
                }
            }
        }

        // Reached both when the caller turned the customer off and when the lookup above found no
        // row.
        if(!options.ShowCustomer){
            if(tvCustomerName != null) tvCustomerName.setVisibility(View.GONE);
            if(tvABD != null) tvABD.setVisibility(View.GONE);
            if(tvDeliveryUnit != null) tvDeliveryUnit.setVisibility(View.GONE);
        }

        // is wearer hidden?
        if(options.ShowWearer){
            // sqlEscapeString quotes and escapes the trimmed employee, and TRIM on the column
            // makes the compare ignore padding on both sides; Empl must not be null.
            Bundle b = adb.getRecord("SELECT hh_prt_lk, hd_locker, hd_firstn, hd_lastn FROM rainvhdt INNER JOIN rainvhhd ON hh_invoice=hd_invoice AND hh_date=hd_date WHERE hh_cuid=" + Integer.toString(options.Cuid) + " AND hd_duid=" + Integer.toString(options.Duid) + " AND TRIM(hd_empl)=" + DatabaseUtils.sqlEscapeString(options.Empl.trim()) + " AND TRIM(hd_type)='' LIMIT 1");
            if(b == null || b.size() == 0) options.ShowWearer = false;
            else{
                // set wearer
                if(tvWearer != null){
                    String wearerName;
                    // Employee "0" is labelled as a customer item and the looked-up names are not
                    // used.
                    if(options.Empl.trim().equals("0")){
                        wearerName = "Customer Item";
                    }
                    else{
                        String locker = "";
                        // The locker is used only when the header's hh_prt_lk is "1", and an empty
                        // locker falls back to the employee number. For example, locker " 42 "
                        // with names "Ann" and "Lee" gives "42  Ann Lee"; with hh_prt_lk "0" and
                        // Empl "1001" it gives "1001  Ann Lee".
                        if(b.getString("hh_prt_lk").equals("1")){
                            locker = b.getString("hd_locker").trim();
                        }

                        if(locker.equals("")) locker = options.Empl.trim();

                        wearerName = locker + "  " + b.getString("hd_firstn").trim() + " " + b.getString("hd_lastn").trim();
                    }
                    tvWearer.setText(wearerName);
                }
            }
        }

        if(!options.ShowWearer){
            if(tvWearer != null) tvWearer.setVisibility(View.GONE);
        }

        if(options.ShowItem){
            // retrieve item description
            Bundle b = adb.getRecord("SELECT hd_desc FROM rainvhdt INNER JOIN rainvhhd ON hh_invoice=hd_invoice AND hh_date=hd_date WHERE hh_cuid=" + Integer.toString(options.Cuid) + " AND hd_duid=" + Integer.toString(options.Duid) + " AND TRIM(hd_empl)=" + DatabaseUtils.sqlEscapeString(options.Empl.trim()) + " AND TRIM(hd_sku)=" + DatabaseUtils.sqlEscapeString(options.SKU.trim()) + " AND TRIM(hd_size_a)=" + DatabaseUtils.sqlEscapeString(options.SizeA.trim()) + " AND TRIM(hd_size_b)=" + DatabaseUtils.sqlEscapeString(options.SizeB.trim()) + " AND hd_ItemID=" + Integer.toString(options.ItemID) + " AND TRIM(hd_type)='' LIMIT 1");
            // No matching detail row hides the item line below.
            if(b == null || b.size() == 0) options.ShowItem = false;
            else{
                if(tvItem != null){
                    // For example SKU "SH10", description "Shirt" and sizes "M" and "L" give "SH10
                    // - Shirt - M L".
                    String itemStr = options.SKU.trim() + " - " + b.getString("hd_desc").trim() + " - " + options.SizeA.trim() + " " + options.SizeB.trim();
                    tvItem.setText(itemStr);
                }
            }
        }

        if(!options.ShowItem){
            if(tvItem != null) tvItem.setVisibility(View.GONE);
        }

        // anything on the title bar?
        if(pTitle != null && (!options.ShowPrompt && !options.ShowCustomer && !options.ShowWearer && !options.ShowItem)){
            // Uses the flags as left after the lookups, so the bar hides when all four parts are
            // off or found nothing.
            pTitle.setVisibility(View.GONE);
        }

        // run the query
        String query = "SELECT * FROM garmis WHERE is_cuid=" + Integer.toString(options.Cuid) + " AND is_duid=" + Integer.toString(options.Duid) + " AND TRIM(is_empl)=" + DatabaseUtils.sqlEscapeString(options.Empl.trim()) + " AND TRIM(is_skugrup)=" + DatabaseUtils.sqlEscapeString(options.SKU.trim()) + " AND TRIM(is_size_a)=" + DatabaseUtils.sqlEscapeString(options.SizeA.trim()) + " AND TRIM(is_size_b)=" + DatabaseUtils.sqlEscapeString(options.SizeB.trim()) + " AND is_ItemID=" + Integer.toString(options.ItemID);
        // The base query above requires all seven keys from the options; each clause below narrows
        // it only when its flag asks. In these filters "--" counts as blank, the same as an empty
        // id.
        if(options.MustHaveRFID)
            query += " AND TRIM(is_rfid)<>'' AND TRIM(is_rfid)<>'--'";
        if(options.MustHaveBarcode)
            query += " AND TRIM(is_garment)<>'' AND TRIM(is_garment)<>'--'";
        // With the constructor defaults neither of these two filters is added.
        if(!options.IncludeDiscontinued) query += " AND Discontinued=0";
        if(!options.IncludeCancelled) query += " AND TRIM(is_proc_st)<>'C'";
        // Drops garments with is_replace set or whose RFID or barcode already appears as a
        // wo_GarmentID in ReplWO; a blank or "--" id passes its check without the subquery.
        if(!options.IncludeGarmsWithExistingReplacements)
            query += " AND is_replace=0 AND (TRIM(is_rfid)='' OR TRIM(is_rfid)='--' OR (SELECT COUNT(*) FROM ReplWO WHERE TRIM(wo_GarmentID)=TRIM(is_rfid))=0) AND (TRIM(is_garment)='' OR TRIM(is_garment)='--' OR (SELECT COUNT(*) FROM ReplWO WHERE TRIM(wo_GarmentID)=TRIM(is_garment))=0)";
        // SortOrder must not be null, since a switch on a null enum throws; GARMENT and any other
        // value sort by barcode, then RFID.
        switch(options.SortOrder){
            case RFID:
                query += " ORDER BY is_rfid, is_garment";
                break;

            case STATUS_DATE:
                query += " ORDER BY is_stat_dt, is_garment, is_rfid";
                break;

            case STATUS_DATE_DESC:
                query += " ORDER BY is_stat_dt DESC, is_garment, is_rfid";
                break;

            case GARMENT:
            default:
                query += " ORDER BY is_garment, is_rfid";
                break;
        }

        final GarmisRecord[] g = GarmisRecord.LoadGarmisRecords(adb, query);

        // An empty result shows an alert and finishes when OK is pressed, and the list is never
        // bound.
        if(g.length == 0){
            // Replaces the earlier cancelled result, so in this case the caller gets no options
            // back.
            setResult(RESULT_CANCELED);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("No Garments Available");
            builder.setTitle("Zalrafen Mobile");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.show();
            return;
        }

        // Pre-checks rows the caller selected before. Matching uses both displayed ids because the
        // passed records arrive as serialized copies, so object identity would never match; the
        // break stops at the first match.
        if(options.selectedGarments != null && options.selectedGarments.length > 0){
            for(GarmisRecord record : g){
                for(GarmisRecord selRecord : options.selectedGarments){
                    if(selRecord.BarcodeForDisplay().equals(record.BarcodeForDisplay()) &&
                        selRecord.RFIDForDisplay().equals(record.RFIDForDisplay())){
                        record.Selected = true;
                        break;
                    }
                }
            }
        }

        if(lv != null){
            // there is a listview, so whether or not multiselect was in play, we'll bind it
            ArrayAdapter adapter = new GarmentAdapter(this, R.layout.garmentsearch_listitem, g);
            lv.setAdapter(adapter);
        }
    }

    @Override
    public void onClick(View v) {
        // Only registered in multi-select mode.
        switch (v.getId()){
            case R.id.tvSelectAll:
                selectAllOrNone(true);
                break;

            case R.id.tvSelectNone:
                selectAllOrNone(false);
                break;

            case R.id.cmdOK:
                okClick();
                break;
        }
    }

    /**
     * Sets every record to the wanted state and redraws the list only if at least one record
     * changed; the checkboxes read their state from the records.
     */
    private void selectAllOrNone(boolean select){
        GarmentAdapter adapter = (GarmentAdapter)lv.getAdapter();
        GarmisRecord[] records = adapter.garments;
        boolean updated = false;

        for(GarmisRecord gr : records){
            // True when the record's Selected differs from the wanted value.
            if(!gr.Selected == select){
                gr.Selected = select;
                updated = true;
            }
        }

        if(updated){
            adapter.notifyDataSetChanged();
        }
    }

    private void okClick(){
        // go thru the list and pull out garments that are selected
        GarmentAdapter adapter = (GarmentAdapter)lv.getAdapter();
        ArrayList<GarmisRecord> al = new ArrayList<>();
        // Collects checked records in list order.
        for(GarmisRecord record : adapter.garments){
            if(record.Selected) al.add(record);
        }

        // With nothing checked the screen stays open.
        if(al.size() == 0){
            Helper.showAlert(this, "Zalrafen Mobile", "Please select at least one garment");
        }
        else{
            options.selectedGarments = al.toArray(new GarmisRecord[] {});
            selectGarments();
        }
    }

    private void selectGarment(int position){
        // mark the selected garment in the options object
        GarmisRecord garm = (GarmisRecord)lv.getItemAtPosition(position);
        // A one-element array replaces any earlier selection.
        options.selectedGarments = new GarmisRecord[] {
                garm
        };

        selectGarments();
    }

    private void selectGarments(){
        // set the result and get outta here
        Intent intent = new Intent();
        intent.putExtra("Options", options);
        // The only path to RESULT_OK; the intent carries selectedGarments and any Show flags
        // cleared in bindData.
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Keeps its own reference to the record array so checkbox changes, Select All/None and OK all
     * read and write the same records the list shows.
     */
    private class GarmentAdapter extends ArrayAdapter<GarmisRecord>{
        private GarmisRecord[] garments;
        private LayoutInflater vi;

        public GarmentAdapter(Context context, int textViewId, GarmisRecord[] garms){
            super(context, textViewId, garms);
            garments = garms;
            // Uses the enclosing activity's system service.
            vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent){
            // Each call inflates a new row and ignores convertView, so no listener from an earlier
            // row is carried over.
            final GarmisRecord g = garments[position];

            // create new view from XML
            View v = vi.inflate(R.layout.garmentsearch_listitem, null);

            if(g != null){
                // if multiselect wasn't used, we won't display the checkboxes
                CheckBox chk = v.findViewById(R.id.chkChangeGarm);
                if(chk != null){
                    if(!options.SelectMultiple){
                        chk.setVisibility(View.GONE);
                    }
                    else{
                        // The box is set before its listener is attached, so this initial state is
                        // not written back.
                        chk.setChecked(g.Selected);
                        chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                                // Writes through the captured position, so the choice stays on the
                                // record when the row is redrawn.
                                garments[position].Selected = isChecked;
                            }
                        });
                    }
                }

                // bind the barcode
                TextView tvBarcode = v.findViewById(R.id.tvBarcode);
                if(tvBarcode != null){
                    // An empty display value hides the field.
                    if(g.BarcodeForDisplay().equals("")){
                        tvBarcode.setVisibility(View.GONE);
                    }
                    else{
                        tvBarcode.setText(g.BarcodeForDisplay());
                    }
                }

                // bind the RFID
                TextView tvRFID = v.findViewById(R.id.tvRFID);
                if(tvRFID != null){
                    if(g.RFIDForDisplay().equals("")){
                        tvRFID.setVisibility(View.GONE);
                    }
                    else{
                        tvRFID.setText(g.RFIDForDisplay());
                    }
                }

                // bind the status
                TextView tvStatus = v.findViewById(R.id.tvStatus);
                if(tvStatus != null){
                    // Reads as code, description and date, e.g. "C - description on date"; code
                    // "C" matches the cancelled filter in bindData and is drawn red. Both branches
                    // set a colour.
                    tvStatus.setText(g.is_proc_st.trim() + " - " + Helper.getStatusDescription(g.is_proc_st, adb) + " on " + Helper.sqlDateToReadableDate(g.is_stat_dt));

                    if(g.is_proc_st.trim().equals("C"))
                        tvStatus.setTextColor(Color.RED);
                    else
                        tvStatus.setTextColor(Color.BLACK);
                }

                // bind alert flag
                final TextView tvFlag = v.findViewById(R.id.tvFlag);
                if(tvFlag != null){
                    // A non-blank flag is shown as a pending cancellation.
                    if(g.is_flag.trim().equals("")){
                        tvFlag.setVisibility(View.GONE);
                    }
                    else{
                        tvFlag.setText("Cancellation Pending for: " + g.FlagDescription());
                    }
                }

                // bind last service date
                TextView tvServDate = v.findViewById(R.id.tvServDate);
                if(tvServDate != null){
                    // Formatted the same way as the status date.
                    tvServDate.setText(Helper.sqlDateToReadableDate(g.is_dt_insv));
                }
            }

            return v;
        }
    }
}
