/*
 * Lets the user record an inventory adjustment for one invoice detail line. It reads the line's
 * key and current values from the launching intent, offers transaction codes in a spinner, and
 * previews the resulting inventory whenever the code or the quantity changes. On OK it checks the
 * code and the quantity. For codes whose tc_future flag is "1" it first opens a date prompt and
 * saves only once that prompt returns a date; for other codes it saves at once. Saving writes the
 * adjustment into rainvhdt and hands TC, Qty and ChangeDate back to the caller as the result.
 */
package com.zalrafen.forms.invoicedetail;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.Enumerations;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.global.DatePrompt;
import com.zalrafen.operations.Helper;
import com.zalrafen.operations.InvoiceDetailOperations;
import com.zalrafen.parents.ZalrafenForm;
import com.zalrafen.widgets.ZalrafenEditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ChangeInventory extends ZalrafenForm implements View.OnClickListener
{
    private InvoiceDetailOperations detailOp;
    private SystemOptions so;

    /**
     * Invoice, Date and Line together select the rainvhdt row that every lookup and the final
     * update here work on.
     */
    private String Invoice;
    private String Date;
    private int Line;
    private int currentInv;
    private boolean futureOnly;
    /**
     * Previewed inventory after the adjustment; it starts equal to currentInv and is recomputed by
     * calculateInventory.
     */
    private int newInv;
    private String TC;
    /**
     * tc_type of the selected code, or the code itself when no type is found; it stays null until
     * the spinner reports a selection, and calculateInventory does nothing while it is null.
     */
    private String adjType;
    private int Qty;
    /**
     * Previously chosen adjustment date, used to preselect the date prompt; when it is empty, the
     * day after the last create date is offered instead.
     */
    private String changeDate;
    private boolean onDemand;
    /**
     * False when the invoice header is marked SentRealTime, which makes the whole screen
     * read-only.
     */
    private boolean canChange;

    private String[] transactionCodes;

    private TextView txtCurrentInv;
    private TextView txtNewInv;
    private Spinner cboTranCode;
    private ZalrafenEditText txtQty;
    private Button cmdOK;
    private Button cmdCancel;

    /**
     * Request code that onActivityResult uses to recognise the answer from the date prompt.
     */
    private static final int REQUEST_DATE = 1;

    @Override
    protected void setScreen()
    {
        Bundle extras = getIntent().getExtras();
        Invoice = extras.getString("Invoice");
        Date = extras.getString("Date");
        Line = extras.getInt("Line");
        currentInv = extras.getInt("Inventory");
        futureOnly = extras.getBoolean("FutureOnly");
        TC = extras.getString("TC");
        Qty = extras.getInt("Qty");
        changeDate = extras.getString("ChangeDate");
        onDemand = extras.getBoolean("OnDemand");
        // Until a code and a quantity are applied, the preview shows no change from the current
        // inventory.
        newInv = currentInv;

        InvoiceDetailOperations.setFrame(this, adb, so, Invoice, Date, Line, R.layout.changeinventory);
        detailOp = new InvoiceDetailOperations(adb);
        // The code list depends on the futureOnly flag passed in by the caller.
        transactionCodes = detailOp.getInvChangeTransactionCodes(futureOnly);
        so = adb.getSystemOptions();

        setCanChange();
    }

    @Override
    protected void initializeControls()
    {
        txtCurrentInv = (TextView)findViewById(R.id.txtCurrentInv);
        txtNewInv = (TextView)findViewById(R.id.txtNewInv);
        cboTranCode = (Spinner)findViewById(R.id.cboTranCode);
        txtQty = (ZalrafenEditText)findViewById(R.id.txtQty);
        cmdOK = (Button)findViewById(R.id.cmdOK);
        cmdCancel = (Button)findViewById(R.id.cmdCancel);
    }

    @Override
    protected void startEventHandlers()
    {
        cboTranCode.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
            {
                // Each spinner entry starts with its code, and only the first three characters,
                // trimmed, are looked up in ipctrncd.
                String TC = transactionCodes[position].substring(0, 3).trim();
                adjType = (adb.getString("SELECT tc_type FROM ipctrncd WHERE TRIM(tc_code)=" + DatabaseUtils.sqlEscapeString(TC) + ";")).trim();
                // A code with no type row falls back to the code text itself, so a code spelled I,
                // D or PI still drives the preview.
                if (adjType == null || adjType.equals(""))
                {
                    adjType = TC;
                }
                calculateInventory();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                // An empty type matches no branch in calculateInventory, so the preview falls back
                // to the current inventory.
                adjType = "";
                calculateInventory();
            }
        });

        txtQty.addTextChangedListener(new TextWatcher(){
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Every edit to the quantity refreshes the preview at once.
                calculateInventory();
            }
        });

        cmdOK.setOnClickListener(this);
        cmdCancel.setOnClickListener(this);
    }

    @Override
    protected void bindData()
    {
        if (txtCurrentInv != null) txtCurrentInv.setText(Integer.toString(currentInv));
        if (txtNewInv != null) txtNewInv.setText(Integer.toString(newInv));
        if (cboTranCode != null)
        {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_entry_left_small, transactionCodes);
            adapter.setDropDownViewResource(R.layout.spinner_entry_left_medium);
            cboTranCode.setAdapter(adapter);

            // The entry whose first five characters, trimmed, equal the incoming TC is
            // preselected; with no match the first entry stays selected.
            int selectIndex = 0;
            for (int t=0; t<transactionCodes.length; t++)
            {
                if (transactionCodes[t].substring(0,5).trim().equals(TC.trim()))
                {
                    selectIndex = t;
                    break;
                }
            }
            cboTranCode.setSelection(selectIndex);
            
            if (!canChange)
            {
                cboTranCode.setEnabled(false);
            }
        }
        if (txtQty != null)
        {
            // A zero quantity leaves the field blank rather than showing 0.
            if (Qty != 0)
            {
                txtQty.setText(Integer.toString(Qty));
            }
        }
        if (txtQty != null)
        {
        	// When changes are locked, the quantity field and OK are disabled and only Cancel
        	// stays usable.
        	if (!canChange)
        	{
        		txtQty.setEnabled(false);
        		cmdOK.setEnabled(false);
        	}
        }
        
        cboTranCode.requestFocus();
    }

    private void calculateInventory()
    {
        if (adjType == null)
        {
            return;
        }
        
        // A negative value typed into the field is treated as positive, so the direction comes
        // only from the type.
        int inputQty = Math.abs(txtQty.getIntValue());
        newInv = currentInv;

        if (adjType.equals("I"))
        {
            newInv = newInv + inputQty;
        }
        else if (adjType.equals("D"))
        {
            newInv = newInv - inputQty;
            if (newInv < 0)
            {
                newInv = 0;
            }
        }
        else if (adjType.equals("PI"))
        {
            newInv = inputQty;
        }

        txtNewInv.setText(Integer.toString(newInv));
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.cmdOK:
                // Reads the full display text of the selected entry; the code is cut out of it
                // below.
                TC = (String)cboTranCode.getSelectedItem();
                if (TC == null || TC.trim().equals(""))
                {
                    Helper.showAlert(this, "Route Manager", "Transaction code is required");
                    cboTranCode.requestFocus();
                    return;
                }
                // Only the first three characters, trimmed, are kept as the code that is saved and
                // returned.
                TC = TC.substring(0, 3).trim();

                // Preset so that Qty is defined even if parsing fails; a failed parse returns
                // before Qty is used.
                Qty = -1;
                try
                {
                    // Blank or non-numeric text throws here and is reported as an invalid
                    // quantity.
                    Qty = Integer.parseInt(txtQty.getText().toString());
                }
                catch (Exception e)
                {
                    Helper.showAlert(this, "Route Manager", "Invalid quantity");
                    txtQty.requestFocus();
                    return;
                }
                if (Qty < 1)
                {
                    Helper.showAlert(this, "Route Manager", "Quantity must be greater than zero");
                    txtQty.requestFocus();
                    return;
                }
                
                Bundle tcRecord = adb.getRecord("SELECT tc_future, tc_type FROM ipctrncd WHERE TRIM(tc_code) = " + DatabaseUtils.sqlEscapeString(TC.trim()) + ";");
                // For this customer setting, a decrease code flagged as future may not take away
                // more than the line currently holds.
                if (so.cust == Enumerations.CustList.GeneralLinenService && tcRecord != null && tcRecord.containsKey("tc_future") && tcRecord.getString("tc_future").equals("1") && tcRecord.getString("tc_type").trim().equals("D"))
                {
                	int currentQty = 0;
                	// On-demand lines compare against hd_inventory; all other lines compare
                	// against hd_ras_qty.
                	if (onDemand)
                	{
                		currentQty = adb.getInt("SELECT hd_inventory" + " FROM rainvhdt WHERE hd_invoice=" + DatabaseUtils.sqlEscapeString(Invoice) + " AND hd_date=" + DatabaseUtils.sqlEscapeString(Date) + " AND hd_line=" + Integer.toString(Line) + ";");
                	}
                	else
                	{
                		currentQty = adb.getInt("SELECT hd_ras_qty" + " FROM rainvhdt WHERE hd_invoice=" + DatabaseUtils.sqlEscapeString(Invoice) + " AND hd_date=" + DatabaseUtils.sqlEscapeString(Date) + " AND hd_line=" + Integer.toString(Line) + ";");
                	}
                	
                	// With a current quantity of 5 and an entered 8, the alert shows and the field
                	// is reset to 5 so the user can resubmit.
                	if (Qty > currentQty)
                	{
                		Helper.showAlert(this, "Route Manager", "Decrease quantity cannot be greater than the current inventory");
                		txtQty.setText(Integer.toString(currentQty));
                		txtQty.requestFocus();
                		return;
                	}
                }
                
                if (Qty != 0)
                {
                    // Codes flagged as future need a transaction date before they can be saved.
                    if (tcRecord != null && tcRecord.containsKey("tc_future") && tcRecord.getString("tc_future").equals("1"))
                    {
                        // date required
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                        // The earliest date allowed is the day after the route's last create date.
                        Calendar minDate = Helper.ParseDate(so.rt_lcreate);
                        minDate.add(Calendar.DAY_OF_MONTH, 1);
                        String minDateString = formatter.format(minDate.getTime());

                        Intent intent = new Intent(this, DatePrompt.class);
                        intent.putExtra("Title", "Select transaction date");
                        if (so.cust == Enumerations.CustList.GeneralLinenService)
                        {
                            // Flags run Monday to Sunday; every day stays allowed when the detail
                            // row lacks the ei_ columns.
                            boolean[] validDays = new boolean[]{true, true, true, true, true, true, true};
                            Bundle detail = adb.getRecord("SELECT ei_mon, ei_tue, ei_wed, ei_thu, ei_fri, ei_sat, ei_sun FROM rainvhdt WHERE hd_invoice=" + DatabaseUtils.sqlEscapeString(Invoice) + " AND hd_date=" + DatabaseUtils.sqlEscapeString(Date) + " AND hd_line=" + Integer.toString(Line) + ";");
                            if (detail != null && detail.containsKey("ei_mon"))
                            {
                                validDays[0] = detail.getString("ei_mon").equals("1");
                                validDays[1] = detail.getString("ei_tue").equals("1");
                                validDays[2] = detail.getString("ei_wed").equals("1");
                                validDays[3] = detail.getString("ei_thu").equals("1");
                                validDays[4] = detail.getString("ei_fri").equals("1");
                                validDays[5] = detail.getString("ei_sat").equals("1");
                                validDays[6] = detail.getString("ei_sun").equals("1");
                            }
                            intent.putExtra("ValidDays", validDays);
                            intent.putExtra("InvalidDayMessage", "Invalid delivery day");
                            intent.putExtra("MinDate", minDateString);
                            intent.putExtra("BelowErrorMessage", "Transaction Date must be after last create date");
                        }
                        // An earlier change date is offered again; otherwise the minimum date is
                        // preselected.
                        if (Helper.EmptyDate(changeDate))
                        {
                            intent.putExtra("SelectedDate", minDateString);
                        }
                        else
                        {
                            intent.putExtra("SelectedDate", changeDate);
                        }
                        // Saving continues in onActivityResult, which reuses the TC and Qty fields
                        // set above.
                        startActivityForResult(intent, REQUEST_DATE);
                    }
                    else
                    {
                        // Codes not flagged as future are saved with an empty date.
                        saveChange(TC, Qty, "");
                    }
                }
                break;
            case R.id.cmdCancel:
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_DATE:
                // Cancelling the prompt or returning an empty date saves nothing and keeps this
                // screen open.
                if (resultCode == RESULT_OK && data != null)
                {
                    String selectedDate = data.getStringExtra("SelectedDate");
                    if (!Helper.EmptyDate(selectedDate))
                    {
                        saveChange(TC, Qty, selectedDate);
                    }
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Writes the quantity, code and date into hd_inv_adj, hd_invadjtc and hd_invadjdte on the
     * keyed row. It then returns the same three values as the result, hides the keyboard and
     * closes the screen.
     */
    private void saveChange(String tc, int qty, String date)
    {
        // save change
        adb.execSQL("UPDATE rainvhdt SET hd_inv_adj=" + Integer.toString(qty) + ", hd_invadjtc=" + DatabaseUtils.sqlEscapeString(tc) + ", hd_invadjdte=" + DatabaseUtils.sqlEscapeString(date) + " WHERE hd_invoice=" + DatabaseUtils.sqlEscapeString(Invoice) + " AND hd_date=" + DatabaseUtils.sqlEscapeString(Date) + " AND hd_line=" + Integer.toString(Line) + ";");

        // back to detail
        Intent intent = new Intent();
        intent.putExtra("TC", tc);
        intent.putExtra("Qty", qty);
        intent.putExtra("ChangeDate", date);
        setResult(RESULT_OK, intent);
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        finish();
    }
    
    private void setCanChange()
    {
    	// Editing is allowed only while the invoice header's SentRealTime value is false.
    	canChange = !adb.getBoolean("SELECT SentRealTime FROM rainvhhd WHERE hh_invoice=" + DatabaseUtils.sqlEscapeString(Invoice) + " AND hh_date=" + DatabaseUtils.sqlEscapeString(Date) + ";");
    }
}
