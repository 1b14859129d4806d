/*
 * Shows a read-only list of the future transactions stored for one invoice detail line. setScreen
 * reads the line key and the item's identifying values from the intent. bindData then loads
 * matching riFutureTran rows, ordered by date and then code, into the list. An inner adapter draws
 * each row with a shared record layout, renaming some labels and hiding the fields that do not
 * apply.
 */
package com.zalrafen.forms.invoicedetail;

import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrafen.R;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.operations.Helper;
import com.zalrafen.operations.InvoiceDetailOperations;
import com.zalrafen.parents.ZalrafenForm;

public class FutureTransactions extends ZalrafenForm
{
    private SystemOptions so;
    private Bundle[] futureTransactions;

    private String Invoice;
    private String Date;
    private int Line;
    /**
     * Cuid, Duid, Empl, SKU, SizeA, SizeB and ItemID are used only as filters on riFutureTran.
     */
    private int Cuid;
    private int Duid;
    private String Empl;
    private String SKU;
    private String SizeA;
    private String SizeB;
    private int ItemID;

    private ListView lvLines;

    @Override
    protected void setScreen()
    {
        Bundle extras = getIntent().getExtras();
        Invoice = extras.getString("Invoice");
        Date = extras.getString("Date");
        Line = extras.getInt("Line");
        Cuid = extras.getInt("Cuid");
        Duid = extras.getInt("Duid");
        Empl = extras.getString("Empl");
        SKU = extras.getString("SKU");
        SizeA = extras.getString("SizeA");
        SizeB = extras.getString("SizeB");
        ItemID = extras.getInt("ItemID");

        so = adb.getSystemOptions();

        // Sets up the frame for the line header in the same way ChangeInventory does, but with the
        // list layout.
        InvoiceDetailOperations.setFrame(this, adb, so, Invoice, Date, Line, R.layout.specialfuturelist, false, false);
    }

    @Override
    protected void initializeControls()
    {
        lvLines = (ListView)findViewById(R.id.lvLines);
    }

    @Override
    protected void bindData()
    {
    	// Both sides of the text comparisons are trimmed, so padding in stored values does not
    	// stop a match; the ft_ItemID condition is added only when so.onARA2T is set.
    	String sql = "SELECT * FROM riFutureTran WHERE ft_cuid=" + Integer.toString(Cuid) + " AND ft_duid=" + Integer.toString(Duid) + " AND TRIM(ft_empl)=" + DatabaseUtils.sqlEscapeString(Empl.trim()) + " AND TRIM(ft_skugrup)=" + DatabaseUtils.sqlEscapeString(SKU.trim()) + " AND TRIM(ft_size_a)=" + DatabaseUtils.sqlEscapeString(SizeA.trim()) + " AND TRIM(ft_size_b)=" + DatabaseUtils.sqlEscapeString(SizeB.trim()) + (so.onARA2T ? " AND ft_ItemID=" + Integer.toString(ItemID) : "") + " ORDER BY ft_date, ft_code;";
        futureTransactions = adb.getRecords(sql);
        FutureTranAdapter entryAdapter = new FutureTranAdapter(FutureTransactions.this, R.layout.specialfuturelist, futureTransactions);
        lvLines.setAdapter(entryAdapter);
    }

    @Override
    protected void startEventHandlers()
    {

    }

    /**
     * Binds one riFutureTran row Bundle to each list row.
     */
    private class FutureTranAdapter extends ArrayAdapter<Bundle>
    {
        LayoutInflater inflater;
        public FutureTranAdapter(Context context, int textViewResourceId, Bundle[] elements)
        {
            super(context, textViewResourceId, elements);
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A new row is inflated on every call; convertView is not reused.
            View row = inflater.inflate(R.layout.specialfuturerecord, null);
            Bundle entry = getItem(position);

            // The layout's holdout slot is relabelled "Tran Code" and shows ft_code.
            TextView Holdout = (TextView)row.findViewById(R.id.lblHoldout);
            if (Holdout != null)
            {
                Holdout.setText("Tran Code");
            }
            Holdout = (TextView)row.findViewById(R.id.txtHoldout);
            if (Holdout != null)
            {
                Holdout.setText(entry.getString("ft_code"));
            }
            // The due slot is relabelled "Date" and shows ft_date converted from its SQL form.
            TextView Due = (TextView)row.findViewById(R.id.lblDue);
            if (Due != null)
            {
                Due.setText("Date");
            }
            Due = (TextView)row.findViewById(R.id.txtDue);
            if (Due != null)
            {
                Due.setText(Helper.sqlDateToReadableDate(entry.getString("ft_date")));
            }
            // The soil-pull label and value have no meaning for future transactions, so both are
            // hidden.
            TextView SoilPull = (TextView)row.findViewById(R.id.lblSoilPull);
            if (SoilPull != null)
            {
                SoilPull.setVisibility(View.GONE);
            }
            SoilPull = (TextView)row.findViewById(R.id.txtSoilPull);
            if (SoilPull != null)
            {
                SoilPull.setVisibility(View.GONE);
            }
            TextView Qty = (TextView)row.findViewById(R.id.txtQty);
            if (Qty != null)
            {
                // The quantity is shown exactly as stored, without any formatting.
                Qty.setText(entry.getString("ft_qty"));
            }
            // The original-quantity label and value are hidden as well.
            TextView OrigQty = (TextView)row.findViewById(R.id.lblOrigQty);
            if (OrigQty != null)
            {
                OrigQty.setVisibility(View.GONE);
            }
            OrigQty = (TextView)row.findViewById(R.id.txtOrigQty);
            if (OrigQty != null)
            {
                OrigQty.setVisibility(View.GONE);
            }

            return row;
        }
    }
}
