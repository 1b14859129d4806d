/*
 * Keeps the requested quantity and no-delivery flag for each request date of one invoice line,
 * loaded from the database when constructed. The constructor reads the line's duid, then copies
 * matching request rows into a Bundle keyed by date through AddRequest. getRequest turns a stored
 * entry into an OnDemandRequest snapshot that also carries the invoice, date and duid.
 */
package com.zalrafen.classes;

import android.database.Cursor;
import android.os.Bundle;

import com.zalrafen.database.ZalrafenDB;
import com.zalrafen.operations.Helper;

public class OnDemandRequests {
    public static class OnDemandRequest
    {
        private OnDemandRequest (String d, int q, boolean nd, String inv, String invdt, int _duid)
        {
            date = d;
            // The week is computed once here, so later changes to date do not update it.
            week = Helper.getWeek(date);
            quantity = q;
            noDelivery = nd;
            Invoice = inv;
            InvoiceDate = invdt;
            duid = _duid;
        }
        public String date;
        public int week;
        public int quantity;
        public boolean noDelivery;
        public String Invoice;
        public String InvoiceDate;
        public int duid;
    }

    private int rdCount;
    private String Invoice;
    private String Date;
    private int Line;
    //request date is the key in the bundle, the value
    //is a bundle containing Qty and NoDel
    private Bundle data;
    private int duid;


    public void AddRequest(OnDemandRequest r)
    {
        AddRequest (r.date, r.quantity, r.noDelivery);
    }

    public void AddRequest (String date, int qty, boolean nd)
    {
        // Reusing the date's bundle means a second add for the same date replaces Qty and NoDel
        // rather than creating another entry.
        Bundle b = data.getBundle(date);
        if (b == null)
            b = new Bundle();
        b.putInt("Qty", qty);
        b.putBoolean("NoDel", nd);

        data.putBundle(date, b);

    }

    public OnDemandRequest getRequest(String date)
    {
        Bundle b = data.getBundle(date);
        if (b == null)
        {
            // A missing date is stored as quantity 0 and no-delivery false, so it shows up in data
            // from now on.
            AddRequest(date, 0, false);
            return new OnDemandRequest(date, 0, false, Invoice, Date, duid);
        }
        return new OnDemandRequest(date, b.getInt("Qty"), b.getBoolean("NoDel"), Invoice, Date, duid);
    }

    // doubles single quotes so the value can be placed inside an SQL string literal
    private static String escape (String value)
    {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Attempt to load requests from DB
     */
    public OnDemandRequests (ZalrafenDB db, String invoice, String date, int line)
    {
        rdCount = db.getRDCount();
        Invoice = invoice;
        Date = date;
        Line = line;
        // Quotes in the invoice or date are doubled by escape first, e.g. O'Neil becomes O''Neil.
        duid = db.getInt("SELECT hd_duid FROM rainvhdt WHERE hd_invoice='" + escape(invoice) + "' AND hd_date='" + escape(date) + "' AND hd_line=" + Integer.toString(line) + ";");
        // data must exist before the cursor loop calls AddRequest.
        data = new Bundle();
        Cursor c = null;
        try
        {
            c = db.rawQuery("SELECT ef_date, ef_Req, ef_NoDel FROM riempod WHERE rdCount=" + Integer.toString(rdCount) + " AND ef_invoice='" + escape(Invoice) + "' AND ef_line=" + Integer.toString(Line) + ";");
            if (c.moveToFirst())
            {
                do
                {
                    String date1 = c.getString(0);
                    int quantity = c.getInt(1);
                    // Only a stored 1 means no delivery; 0 or 2 both give false.
                    boolean noDel = (c.getInt(2) == 1);
                    AddRequest (date1, quantity, noDel);
                }
                while (c.moveToNext());
            }
        }
        catch (Exception ignored)
        {}
        finally
        {
            // Runs even after a failed query; rows added before the failure stay in data.
            if (c != null)
                c.close();
        }
    }
}
