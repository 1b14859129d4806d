/*
 * Resolves a scanned barcode or room/bed code to a riemploy row and classifies it against the
 * current customer and delivery unit. The constructor runs the lookup at once, so the scan type,
 * message, counts and parsed room and bed are ready when it returns. A row in the current unit
 * becomes VALID and has its code split into room and bed. Rows elsewhere give WRONGCUST with a
 * list of the customers they belong to, and no match gives INVALID.
 */
package com.zalrafen.forms.curtains;

import android.database.Cursor;

import com.zalrafen.database.ZalrafenDB;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CurtainInvoiceLine
{
    public enum ScanType { VALID, WRONGCUST, INVALID }

    private static final Pattern pat1 = Pattern.compile("^([0-9]+)([A-Za-z])$");    // 122A
    private static final Pattern pat2 = Pattern.compile("^([A-Za-z0-9]+)-([A-Za-z0-9]+)$");     // 446-1

    public class Customer
    {
        public int cuid, duid, account, branch;
        public String custName, duName, dept;
    }

    public int cuid, duid, deliveredCount, movedCount, nofCount, em_cuid, em_duid, bedFormat;
    public String scan, em_empl, em_firstn, em_lastn, em_locker, em_LastCurtainChangeDt, em_stop_dt, wearer, room, bed;
    /**
     * Stays empty for a VALID scan.
     */
    private String message = "";
    /**
     * Filled only for WRONGCUST; otherwise null.
     */
    public List<Customer> customers;
    ScanType scanType;

    // Private variables to support class processing
    private ZalrafenDB adb;

    public CurtainInvoiceLine(int cuid, int duid, String scan, ZalrafenDB adb)
    {
        this.cuid = cuid;
        this.duid = duid;
        this.scan = scan;
        this.adb = adb;
        populateFields();
    }

    // Public properties
    public ScanType getScanType()
    {
        return this.scanType;
    }

    public String getMessage()
    {
        return this.message;
    }

    public boolean hideBedLabel()
    {
        // Format 0 means the bed text is the wearer's name, not a parsed bed.
        return this.bedFormat == 0;
    }

    private void populateFields()
    {
        // The scan is trimmed, uppercased and matched against the barcode or the room code.
        // Ordering puts rows of the current customer first and, within those, rows of the current
        // unit first, so any row matching both comes first; only that first row decides the
        // result.
        Cursor c = adb.rawQuery("SELECT em_cuid, em_duid, em_empl, em_firstn, em_lastn, em_locker, em_LastCurtainChangeDt, em_stop_dt, DeliveredCount, MovedCount, NOFCount FROM riemploy WHERE UPPER(TRIM(em_barcode))=? OR UPPER(TRIM(em_empl))=? ORDER BY CASE WHEN em_cuid=? THEN 0 ELSE 1 END, CASE WHEN em_duid=? THEN 0 ELSE 1 END", new String[] {scan.trim().toUpperCase(), scan.trim().toUpperCase(), Integer.toString(cuid), Integer.toString(duid)});
        if(c.moveToFirst())
        {
            em_cuid = c.getInt(0);
            em_duid = c.getInt(1);
            em_empl = c.getString(2);
            em_firstn = c.getString(3);
            em_lastn = c.getString(4);
            em_locker = c.getString(5);
            em_LastCurtainChangeDt = c.getString(6);
            em_stop_dt = c.getString(7);
            deliveredCount = c.getInt(8);
            movedCount = c.getInt(9);
            nofCount = c.getInt(10);

            if((em_cuid == cuid) && (em_duid == duid))
            {
                c.close();
                scanType = ScanType.VALID;

                // Parse out room/bed number
                wearer = em_empl.trim();
                // The code is trimmed before matching, e.g. 122A gives room 122, bed A and format
                // 1, while 446-1 gives room 446, bed 1 and format 2.
                Matcher m1 = pat1.matcher(wearer);
                Matcher m2 = pat2.matcher(wearer);

                if(m1.matches())
                {
                    if(m1.find(0))
                    {
                        room = m1.group(1);
                        bed = m1.group(2);
                        bedFormat = 1;
                    }
                }
                else if(m2.matches())
                {
                    if(m2.find(0))
                    {
                        room = m2.group(1);
                        bed = m2.group(2);
                        bedFormat = 2;
                    }
                }
                else
                {
                    // A code that fits neither pattern is used whole as the room, with first and
                    // last name as the bed text.
                    room = em_empl.trim();
                    bed = em_firstn.trim() + " " + em_lastn.trim();
                    bedFormat = 0;
                }
            }
            else
            {
                scanType = ScanType.WRONGCUST;
                message = "Room/Bed on a different customer/delivery unit.";
                customers = new ArrayList<Customer>();

                // Every matching row, including the first, is visited; the loop's cuid and duid
                // hide the fields of the same name.
                do
                {
                    int cuid = c.getInt(0);
                    int duid = c.getInt(1);
                    Cursor c1 = adb.rawQuery("SELECT hh_name, hd_msg, hh_account, hh_branch, hh_dept, hh_cuid, hd_duid FROM rainvhhd INNER JOIN rainvhdt ON hh_invoice=hd_invoice AND hh_date=hd_date WHERE hh_cuid=? AND hd_duid=?", new String[] {Integer.toString(cuid), Integer.toString(duid)});
                    // Only rows whose customer and unit have an invoice add an entry, taken from
                    // the first invoice row; rows sharing a customer and unit each add one, so
                    // entries can repeat.
                    if(c1.moveToFirst())
                    {
                        Customer cust = new Customer();
                        cust.custName = c1.getString(0).trim();
                        cust.duName = c1.getString(1).trim();
                        cust.account = c1.getInt(2);
                        cust.branch = c1.getInt(3);
                        cust.dept = c1.getString(4).trim();
                        cust.cuid = c1.getInt(5);
                        cust.duid = c1.getInt(6);
                        customers.add(cust);
                    }
                    c1.close();
                }
                while(c.moveToNext());
                c.close();
            }
        }
        else
        {
            c.close();
            scanType = ScanType.INVALID;
            message = "Room/Bed not found.";
        }
    }
}
