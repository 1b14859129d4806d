/*
 * Shows one invoice's adjustments and lets the user delete them. setScreen reads the "Invoice" and
 * "Date" extras, loads the header row from rainvhhd, and loads the adjusted lines, whose last
 * bundle holds the totals. bindData needs setScreen and initializeControls to have run, because it
 * reads header, summary and the views; it fills the header and totals, starts an AvaTax retrieve
 * when one is outstanding, and binds the list through InvoiceAdjAdapter. The static
 * selectedItem/selectedPosition pair is shared with that adapter. deleteAdjustment runs twice per
 * delete: once with 0 to check and confirm, then with 1 to delete and reload.
 */
package com.zalrafen.forms.invoicedetail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.ZalrafenDecimal;
import com.zalrafen.classes.ZalrafenMenuItem;
import com.zalrafen.classes.AvaTax;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.operations.Helper;
import com.zalrafen.operations.InvoiceDetailOperations;
import com.zalrafen.parents.ZalrafenFormListener;
import com.zalrafen.parents.ZalrafenMenu;

public class ReviewAdjustments extends ZalrafenFormListener implements AvaTax.OnRetrieveAvaTaxListener {

    /**
     * Invoice and Date are the keys for every header and line query on this screen; ReadableDate
     * is Date converted for display only.
     */
    private String Invoice, Date, ReadableDate;
    private Bundle header, summary;
    private InvoiceDetailOperations detailOp;
    /**
     * Holds only the line bundles once loadAdjustments has removed the summary, so each index
     * equals the list position the adapter shows.
     */
    private Bundle[] adjustments;
    private SystemOptions so;
    /**
     * True when the customer's header blocks handheld adjustments; deleteAdjustment checks it
     * before the per-line flag.
     */
    private Boolean cu_NoMobileAdj;

    /**
     * Created the first time a tax retrieve is needed and reused afterwards, so only one listener
     * registration exists per screen.
     */
    private AvaTax AvaTaxRetriever;

	protected void setScreen() {
        // A new screen starts with nothing selected.
        selectedItem = null;
        selectedPosition = -1;

        Bundle intent = getIntent().getExtras();
        Invoice = intent.getString("Invoice");
        Date = intent.getString("Date");
        // Both keys are escaped through sqlEscapeString; the address, account, dept, tax and
        // entity-use columns exist only to feed the AvaTax constructor, while hh_status and
        // OutstandingAdjustment drive tax display and delete rules.
        header = adb.getRecord("SELECT hh_healthcare, hh_account, hh_branch, hh_dept, hh_name, hh_batch, cu_NoMobileAdj, hh_status, hh_addr1, hh_addr2, hh_city, hh_zip, tax_code, entity_use_code, OutstandingAdjustment, hh_original_inv_date FROM rainvhhd " +
                "WHERE hh_invoice=" + DatabaseUtils.sqlEscapeString(Invoice) + " AND hh_date=" + DatabaseUtils.sqlEscapeString(Date) + ";");
        // Only the exact text "1" counts as blocked; any other value leaves deletes allowed at
        // customer level.
        cu_NoMobileAdj = header.getString("cu_NoMobileAdj").equals("1");

		setContentView(R.layout.reviewadjustments);

        ReadableDate = Helper.sqlDateToReadableDate(Date);

        detailOp = new InvoiceDetailOperations(adb);
        so = adb.getSystemOptions();

        // Loaded last, after detailOp exists, because loadAdjustments calls through it.
        loadAdjustments();
	}

    private void loadAdjustments(){
        // The returned array carries the line bundles followed by one summary bundle, e.g. four
        // bundles mean three lines plus the totals.
        adjustments = detailOp.getAdjustedLines(Invoice, Date);

        // The last entry holds the summary totals
        if (adjustments != null && adjustments.length > 0) {
            // With four bundles, index 3 becomes summary and indexes 0 to 2 are copied into a new
            // three-element array. A one-element result leaves an empty line list. When the result
            // is null or empty, adjustments keeps that result and summary is not changed.
            summary = adjustments[(adjustments.length - 1)];

            Bundle[] temp = new Bundle[(adjustments.length - 1)];
            System.arraycopy(adjustments, 0, temp, 0, (adjustments.length -1));
            adjustments = temp;
        }
    }

	protected void initializeControls() {
		lvLines = (ListView)findViewById(R.id.lvLines);
		txt_hh_name = (TextView)findViewById(R.id.txt_hh_name);
		txt_hh_invoice = (TextView)findViewById(R.id.txt_hh_invoice);
		txt_abd = (TextView)findViewById(R.id.txt_abd);
		txt_hh_date = (TextView)findViewById(R.id.txt_hh_date);
		txtSubtotal = (TextView)findViewById(R.id.txtSubtotal);
		txtTax = (TextView)findViewById(R.id.txtTax);
		txtTotal = (TextView)findViewById(R.id.txtTotal);
        txtNetCharge = (TextView)findViewById(R.id.txtNetCharge);

        lblSubtotal = (TextView)findViewById(R.id.lblSubtotal);
        lblTax = (TextView)findViewById(R.id.lblTax);
        lblTotal = (TextView)findViewById(R.id.lblTotal);
        lblNetCharge = (TextView)findViewById(R.id.lblNetCharge);
	}

	protected void startEventHandlers() {
        // Click listener for when an item is selected
        lvLines.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                itemSelected(view, position);
            }
        });

        // Listener for when an item is selected
        lvLines.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                itemSelected(view, position);
            }
            public void onNothingSelected(AdapterView<?> parent) {
                clearSelection();
            }
        });

        // Register for context menu
        registerForContextMenu(lvLines);
	}

	protected void bindData() {
        // A tax retrieve is started only when AvaTax is enabled, the header marks an outstanding
        // adjustment and hh_status is "0". The screen is kept on until onRetrieveAvaTaxComplete
        // clears the flag. bindData runs again after deletes and successful retrieves, so this
        // check is re-evaluated each time, and an existing retriever is simply restarted.
        if(so.avatax && header.getString("OutstandingAdjustment").equals("1") && header.getString("hh_status").equals("0")){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            if(AvaTaxRetriever == null){
                AvaTaxRetriever = new AvaTax(ReviewAdjustments.this, adb, Date, Invoice, header.getString("hh_addr1"), header.getString("hh_addr2"), header.getString("hh_city"), header.getString("hh_zip"),
                        header.getString("hh_account"), header.getString("hh_dept"), header.getString("tax_code"), header.getString("entity_use_code"), header.getString("hh_original_inv_date"));

                // Register OnRetrieveAvaTaxListener so we'll get an event when retrieve is complete
                AvaTaxRetriever.setOnRetrieveEventListener(ReviewAdjustments.this);

                // Start the AvaTax retrieve
                AvaTaxRetriever.startAvaTax();
            }
            else{
                AvaTaxRetriever.startAvaTax();
            }
        }

        // findViewById returns null for ids missing from the layout, so every view is checked
        // before use.
        if(txt_hh_name != null){
            txt_hh_name.setText(header.getString("hh_name"));
        }

        if(txt_hh_invoice != null){
            txt_hh_invoice.setText(Invoice.trim());
        }

        if(txt_abd != null){
            // Account, branch and dept are joined with dashes, e.g. account 100, branch 2 and dept
            // 7 show as "100-2-7".
            txt_abd.setText(header.getString("hh_account") + "-" + header.getString("hh_branch") + "-" + header.getString("hh_dept"));
        }

        if(txt_hh_date != null){
            txt_hh_date.setText(ReadableDate);
        }

        if(summary != null){
            if(txtSubtotal != null){
                txtSubtotal.setText(summary.getString("Subtotal"));

                // INVISIBLE hides the price while keeping its space, so the remaining columns do
                // not shift.
                if(so.rt_disablePricingOnHandheld){
                    txtSubtotal.setVisibility(View.INVISIBLE);
                    if(lblSubtotal != null){
                        lblSubtotal.setVisibility(View.INVISIBLE);
                    }
                }
            }

            if(txtTax != null){
                // Unlike the retrieve check above, this branch fires when hh_status is not "0".
                // The tax then shows as pending, and total and net fall back to the subtotal and
                // tax-free figures so no stale tax amount is shown.
                if(so.avatax && header.getString("OutstandingAdjustment").equals("1") && !header.getString("hh_status").equals("0")){
                    txtTax.setText(R.string.lblPending);
                }
                else{
                    txtTax.setText(summary.getString("Tax"));
                }

                if(so.rt_disablePricingOnHandheld){
                    txtTax.setVisibility(View.INVISIBLE);
                    if(lblTax != null){
                        lblTax.setVisibility(View.INVISIBLE);
                    }
                }
            }

            if(txtTotal != null){
                if(so.avatax && header.getString("OutstandingAdjustment").equals("1") && !header.getString("hh_status").equals("0")){
                    txtTotal.setText(summary.getString("Subtotal"));
                }
                else{
                    txtTotal.setText(summary.getString("Total"));
                }

                if(so.rt_disablePricingOnHandheld){
                    txtTotal.setVisibility(View.INVISIBLE);
                    if(lblTotal != null){
                        lblTotal.setVisibility(View.INVISIBLE);
                    }
                }
            }

            if(txtNetCharge != null){
                if(so.avatax && header.getString("OutstandingAdjustment").equals("1") && !header.getString("hh_status").equals("0")){
                    txtNetCharge.setText(summary.getString("TotalWithoutTax"));
                }
                else{
                    txtNetCharge.setText(summary.getString("Net"));
                }

                if(so.rt_disablePricingOnHandheld){
                    txtNetCharge.setVisibility(View.INVISIBLE);
                    if(lblNetCharge != null){
                        lblNetCharge.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        // Time to bind the data to the listview
        InvoiceAdjAdapter adapter = new InvoiceAdjAdapter(ReviewAdjustments.this, R.layout.reviewadjustmentline, adjustments);
        // A fresh adapter is built on every bind, so a reload after a delete or a tax retrieve
        // replaces every row.
        lvLines.setAdapter(adapter);
	}

    /**
     * Static so the static adapter can read and update it; it therefore outlives a single screen
     * instance, which is why onDestroy clears it.
     */
    private static View selectedItem;
    /**
     * -1 means no list position is selected; deleteAdjustment then falls back to selectedItem.
     */
    private static int selectedPosition = -1;

    private void clearSelection(){
			
			// It's ok if this reference is null
			if(selectedItem != null){
				// Restores the drawable background that selectItem replaced with a flat colour.
				selectedItem.setBackgroundResource(R.drawable.menubackground);
                selectedItem.setSelected(false);
                selectedItem = null;
			}
			
			// Set to the default value to indicate that nothing is selected
			selectedPosition = -1;
		}

    /**
     * Static because the adapter's getView calls it to re-highlight the selected row whenever it
     * redraws that row.
     */
    private static void selectItem(View item, int position){
        // Change the background color of the selected option
        item.setBackgroundColor(Color.rgb(228, 233, 239));

        // Set the currently selected item to this item so that we can unselect it later
        selectedItem = item;

        // Set the selection position so that we know the position in the list
        selectedPosition = position;
    }
				
		/**
		 * Clearing first keeps a single highlighted row when the user moves between items.
		 */
		private void itemSelected(View v, int position){
			// Clear previously selected item if any
			clearSelection();

            selectItem(v, position);
		}

    @Override
    protected void onPrepareZalrafenMenu(ZalrafenMenu m) {
        m.clearItems();

        ZalrafenMenuItem ami = new ZalrafenMenuItem("Delete");
        // Deleting is offered but disabled unless the header status is "0".
        if(!header.getString("hh_status").equals("0")){
            ami.enabled = false;
        }
        m.addItem(ami);

        super.onPrepareZalrafenMenu(m);
    }

    @Override
    protected void onMenuItemSelected(ZalrafenMenuItem item) {
        // The text must match the "Delete" label added in onPrepareZalrafenMenu; 0 starts the
        // checking and confirmation pass.
        if(item.Text.equals("Delete")){
            // Call method to delete selected adjustment
            deleteAdjustment(0);
        }

        super.onMenuItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the line list gets the delete option; other registered views get an empty menu.
        switch (v.getId()) {
            case R.id.lvLines:
                menu.add("Delete");
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if(item.getTitle().equals("Delete")){
            // Find out which list item was long clicked
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

            // Set the selection position so that we know the position in the list
            selectedPosition = info.position;

            deleteAdjustment(0);
        }

        // Every context item is reported as handled, whichever title it has.
        return true;
    }

    /**
     * Confirmed 0 validates and asks the user; the dialog's Yes button calls back with 1, which
     * re-resolves the row from the selection state at that moment and performs the delete.
     */
    private void deleteAdjustment(int Confirmed){
        Bundle b = null;

        // A stored position wins; otherwise the highlighted view's position is looked up, and
        // getPositionForView gives -1 when that view is no longer in the list.
        if(selectedPosition != -1){
            b = adjustments[selectedPosition];
        }
        else if(selectedItem != null){
            int thisPosition = lvLines.getPositionForView(selectedItem);
            if(thisPosition != -1){
                b = adjustments[thisPosition];
            }
        }

        if(b == null){
            Helper.showAlert(ReviewAdjustments.this, "Route Manager", "Please select an adjustment to delete");
        }
        else{
            boolean MiscCharge = b.getBoolean("MiscCharge");
            // Charge bundles go no further than clearing the selection, so every step below works
            // on a line adjustment.
            if(MiscCharge){
                // Charge adjustments are not deleted here; just clear the selection
                clearSelection();
            }
            else{
                Boolean NoMobileAdj;
                int line = -1;

                if(!MiscCharge){
                    line = b.getInt("hd_line");
                }

                String Charge = "";
                if(MiscCharge){
                    Charge = b.getString("Charge");
                }

                String DisplayLine = "";
                if(!MiscCharge){
                    // DisplayLine is written into the bundle by the adapter when it draws the row,
                    // so it holds the same label the user sees.
                    DisplayLine = b.getString("DisplayLine");
                }

                if(Confirmed > 0){
                    if(MiscCharge){
                        detailOp.deleteChargeAdjustment(Invoice, Date, Charge);
                    }
                    else{
                        detailOp.deleteLineAdjustment(Invoice, Date, line);
                    }

                    // Here the retrieve depends only on the AvaTax option, not on the header
                    // flags. A newly built retriever registers its broadcast receiver itself,
                    // because registerBroadcastReceivers only covers a retriever that already
                    // exists.
                    if(so.avatax){
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        if(AvaTaxRetriever == null){
                            AvaTaxRetriever = new AvaTax(ReviewAdjustments.this, adb, Date, Invoice, header.getString("hh_addr1"), header.getString("hh_addr2"), header.getString("hh_city"), header.getString("hh_zip"),
                                    header.getString("hh_account"), header.getString("hh_dept"), header.getString("tax_code"), header.getString("entity_use_code"), header.getString("hh_original_inv_date"));
                            AvaTaxRetriever.registerBroadcastReceiver();

                            // Register OnRetrieveAvaTaxListener so we'll get an event when retrieve is complete
                            AvaTaxRetriever.setOnRetrieveEventListener(ReviewAdjustments.this);

                            // Start the AvaTax retrieve
                            AvaTaxRetriever.startAvaTax();
                        }
                        else{
                            AvaTaxRetriever.startAvaTax();
                        }
                    }

                    // Clear the selection
                    clearSelection();
                    loadAdjustments();
                    bindData();
                }
                else{
                    // A line belongs inside a bundle set when it has a bundle set SKU, its own SKU
                    // differs from it and it has no type. Such lines are refused, while the bundle
                    // set line itself, whose SKU matches, can be deleted.
                    if(!b.getString("hd_BundleSetSKU").trim().equals("")){
                        if(!b.getString("hd_sku").trim().equals(b.getString("hd_BundleSetSKU").trim()) && b.getString("hd_type").trim().equals("")){
                            Helper.showAlert(ReviewAdjustments.this, "Route Manager", "Adjustments for lines within a bundle set may not be deleted. Please delete the bundle set adjustment line instead.");
                            return;
                        }
                    }

                    if(MiscCharge){
                        NoMobileAdj = cu_NoMobileAdj;
                    }
                    else{
                        // The customer flag blocks first; only when it allows deletes is the
                        // line's own su_NoMobileAdj read from rainvhdt, so either flag alone
                        // prevents the delete.
                        NoMobileAdj = cu_NoMobileAdj;
                        if(!NoMobileAdj) NoMobileAdj = adb.getBoolean("SELECT su_NoMobileAdj FROM rainvhdt WHERE hd_invoice=" + DatabaseUtils.sqlEscapeString(Invoice) + " AND hd_date=" + DatabaseUtils.sqlEscapeString(Date) + " AND hd_line=" + Integer.toString(line) + ";");
                    }

                    if(NoMobileAdj){
                        Helper.showAlert(ReviewAdjustments.this, "Route Manager", "Adjustments for this line cannot be deleted");
                    }
                    else{
                        String msg;
                        if(MiscCharge){
                            msg = "Delete " + b.getString("Desc").trim() + " adjustment?";
                        }
                        else{
                            msg = "Delete adjustment for line " + DisplayLine + "?";
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(ReviewAdjustments.this);
                        builder.setTitle("Route Manager");
                        builder.setMessage(msg);
                        // Not cancelable, so the dialog closes only through Yes or No; No does
                        // nothing and keeps the selection.
                        builder.setCancelable(false);
                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                deleteAdjustment(1);
                            }
                        });
                        builder.setNegativeButton("No", null);
                        builder.show();
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Drop a selected row that belongs to this screen.
        if(selectedItem != null && selectedItem.getContext() == this){
            selectedItem = null;
            selectedPosition = -1;
        }
        super.onDestroy();
    }

    private void refreshHeader(){
        // Re-reads the same columns as setScreen so status and OutstandingAdjustment reflect what
        // the tax retrieve changed; cu_NoMobileAdj is not recomputed here.
        header = adb.getRecord("SELECT hh_healthcare, hh_account, hh_branch, hh_dept, hh_name, hh_batch, cu_NoMobileAdj, hh_status, hh_addr1, hh_addr2, hh_city, hh_zip, tax_code, entity_use_code, OutstandingAdjustment, hh_original_inv_date FROM rainvhhd " +
                "WHERE hh_invoice=" + DatabaseUtils.sqlEscapeString(Invoice) + " AND hh_date=" + DatabaseUtils.sqlEscapeString(Date) + ";");
    }

    @Override
    protected void registerBroadcastReceivers() {
        // Both receiver hooks act only on an existing retriever, so they do nothing before the
        // first retrieve is started.
        if(so.avatax){
            if(AvaTaxRetriever != null){
                AvaTaxRetriever.registerBroadcastReceiver();
            }
        }
    }

    @Override
    protected void unRegisterBroadcastReceivers() {
        if(so.avatax){
            if(AvaTaxRetriever != null){
                AvaTaxRetriever.unregisterBroadcastReceiver();
            }
        }
    }

    @Override
    public void onRetrieveAvaTaxComplete(String errormsg) {
        // Remove the call to keep the screen on
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // An empty message means success; any text is treated as a failure and shown to the user
        // after the totals revert to the tax-free figures.
        if(!errormsg.equals("")){
            // Default back to pending if avatax failed
            if(txtTax != null){
                txtTax.setText(R.string.lblPending);
            }

            if(txtTotal != null){
                txtTotal.setText(summary.getString("Subtotal"));
            }

            if(txtNetCharge != null){
                txtNetCharge.setText(summary.getString("TotalWithoutTax"));
            }

            Helper.showAlert(ReviewAdjustments.this, "Route Manager", "Error Encountered:\n\n" + errormsg);
        }
        else{
            // On success the header, lines and summary are reloaded and rebound, then tax and
            // total are set from the summary directly, so they show the computed values even when
            // bindData chose the pending branch.
            refreshHeader();
            loadAdjustments();
            bindData();
            if(txtTax != null){
                txtTax.setText(summary.getString("Tax"));
                txtTotal.setText(summary.getString("Total"));
            }
        }
    }

    /***** ADAPTERS *****/
	
	public static class InvoiceAdjAdapter extends ArrayAdapter<Bundle> {
    /**
     * Obtained once in the constructor from the context's inflater service and reused for every
     * row.
     */
    LayoutInflater inflater;

    public InvoiceAdjAdapter(Context context, int textViewResourceId, Bundle[] adjustments) {
        super(context, textViewResourceId, adjustments);
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on each call and convertView is not used, so colours and
        // visibility always start from the layout defaults.
        View row = inflater.inflate(R.layout.reviewadjustmentline, null);

		TextView txt;

        // Get Data Item
        Bundle b = getItem(position);

        boolean MiscCharge = b.getBoolean("MiscCharge");

        boolean OnDemand = false;
        if(!MiscCharge){
            // Charge bundles are never treated as on-demand; a line without the key defaults to
            // false.
            OnDemand = b.getBoolean("OnDemand", false);
        }

        boolean disablePricing = b.getBoolean("disablePricing");

		// Set the line item
		txt = (TextView)row.findViewById(R.id.lblLine);
		if (txt != null) {
            if(MiscCharge){
                txt.setVisibility(View.INVISIBLE);
            }
            else{
                ZalrafenDecimal bundleSetDisplayOrder = new ZalrafenDecimal(b.getString("BundleSetDisplayOrder"));
                // A zero bundle-set order shows the plain hd_line number.
                if(bundleSetDisplayOrder.equals(0)){
                    txt.setText(Integer.toString(b.getInt("hd_line")));
                }
                else{
                    // If rounding down leaves the order unchanged it is shown as is. Otherwise the
                    // remainder is multiplied by 100 and shown after the rounded part and a dash,
                    // e.g. a rounded part of 3 and a remainder of 0.02 give 3 and 2.
                    ZalrafenDecimal bundleSetDisplayOrderRoundDown = new ZalrafenDecimal(bundleSetDisplayOrder).roundDown();
                    if(bundleSetDisplayOrderRoundDown.equals(bundleSetDisplayOrder)){
                        txt.setText(bundleSetDisplayOrder.toString());
                    }
                    else{
                        ZalrafenDecimal returnVal = ZalrafenDecimal.subtractValues(bundleSetDisplayOrder, bundleSetDisplayOrderRoundDown);
                        returnVal = returnVal.multiply(100);
                        txt.setText(bundleSetDisplayOrderRoundDown.toString() + " - " + returnVal.toString());
                    }
                }

                // Written back into the shared bundle, which deleteAdjustment reads for its
                // confirmation message.
                b.putString("DisplayLine", txt.getText().toString());
            }
		}
		
		// Set the SKU & size
		txt = (TextView)row.findViewById(R.id.lblSKUSize);
		if (txt != null) {
            if(MiscCharge){
                txt.setText(b.getString("Desc").trim());
            }
            else{
                // The outer trim removes the trailing spaces left when the size fields are blank,
                // e.g. SKU "A1" with no sizes shows just "A1".
                txt.setText((b.getString("hd_sku").trim() + "  " + b.getString("hd_size_a").trim() + " " + b.getString("hd_size_b").trim()).trim());
            }
		}
		
		// Default the display to show desc
		txt = (TextView)row.findViewById(R.id.lblDesc);
		if (txt != null) {
            if(MiscCharge){
                txt.setVisibility(View.INVISIBLE);
            }
            else{
                txt.setText(b.getString("Desc").trim());
            }
		}

        // If on demand, we want to reset the label since there will only be 2 columns now
        if(OnDemand){
            txt = (TextView)row.findViewById(R.id.lblPrebill);
            if(txt != null){
                txt.setText("Total:");
            }

            txt = (TextView)row.findViewById(R.id.lblAdjustment);
            if(txt != null){
                txt.setVisibility(View.GONE);
            }
        }

        // Set the prebill quantity
        txt = (TextView)row.findViewById(R.id.lblPrebillQty);
        if (txt != null) {
            if(MiscCharge){
                txt.setVisibility(View.INVISIBLE);
            }
            else{
                txt.setText(b.getString("Qty"));
            }
        }

        // Set the prebill amount
        txt = (TextView)row.findViewById(R.id.lblPrebillAmt);
        if (txt != null) {
            txt.setText(b.getString("Amt"));

            if(disablePricing){
                txt.setVisibility(View.GONE);
            }
        }

        // Set the adjustment quantity
        txt = (TextView)row.findViewById(R.id.lblAdjQty);
        if (txt != null) {
            if(MiscCharge){
                txt.setVisibility(View.INVISIBLE);
            }
            else{
                if(OnDemand){
                    txt.setVisibility(View.GONE);
                }
                else{
                    String val = b.getString("AdjQty").trim();
                    if(!val.equals("")){
                        // The quantity's sign picks the colour: negative red, zero black, positive
                        // dark green; a blank value keeps the layout colour and shows nothing.
                        int qty = Integer.parseInt(val);
                        if(qty < 0){
                            txt.setTextColor(Color.RED);
                        }
                        else if(qty == 0){
                            txt.setTextColor(Color.BLACK);
                        }
                        else if(qty > 0){
                            txt.setTextColor(Color.rgb(0, 99, 0));
                        }
                    }

                    txt.setText(val);
                }
            }
        }

        // Set the adjustment amount
        txt = (TextView)row.findViewById(R.id.lblAdjAmt);
        if (txt != null) {
            if(OnDemand){
                txt.setVisibility(View.GONE);
            }
            else{
                String val = b.getString("AdjAmt").trim();
                if(!val.equals("")){
                    // The dollar sign is stripped before parsing, e.g. "-$4.50" parses as -4.50
                    // and turns red, while the text keeps its original form.
                    ZalrafenDecimal amt = new ZalrafenDecimal(val.replace("$", ""));
                    if(amt.isLessThan(0)){
                        txt.setTextColor(Color.RED);
                    }
                    else if(amt.isEqualTo(0)){
                        txt.setTextColor(Color.BLACK);
                    }
                    else if(amt.isGreaterThan(0)){
                        txt.setTextColor(Color.rgb(0, 99, 0));
                    }
                }

                txt.setText(val);

                // Uses the row's own disablePricing flag, not the system option, and GONE removes
                // the column space entirely.
                if(disablePricing){
                    txt.setVisibility(View.GONE);
                }
            }
        }

        if(MiscCharge){
            // Tagged with the charge code or the line number as text.
            row.setTag(b.getString("Charge"));
        }
        else{
            row.setTag(Integer.toString(b.getInt("hd_line")));
        }

        // Matching the stored position re-highlights this new view and makes it the selectedItem,
        // so later clears and deletes act on the row currently on screen.
        if(selectedPosition == position){
            selectItem(row, position);
        }
        else{
            // Reset the background for rows that aren't selected
            row.setBackgroundResource(R.drawable.menubackground);
        }

		return row;
	}
}

    /**
     * Filled by initializeControls; any of these may be null when the layout lacks the id, which
     * is why bindData checks each one.
     */
    private ListView lvLines;
    private TextView txt_hh_name, txt_hh_invoice, txt_abd, txt_hh_date;
    private TextView txtSubtotal, txtTax, txtTotal, txtNetCharge;
    private TextView lblSubtotal, lblTax, lblTotal, lblNetCharge;
}
