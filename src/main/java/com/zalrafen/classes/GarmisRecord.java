/*
 * Represents one row of the garmis table as a Serializable object with public fields, plus static
 * helpers that load rows and instance helpers that format values for display. To load,
 * LoadGarmentRecord builds a WHERE clause from a barcode and an RFID, and LoadGarmisRecord keeps
 * only the first match from LoadGarmisRecords. LoadGarmisRecords passes the SQL to parseSQLQuery,
 * which runs it through ZalrafenDB and copies each cursor row into a new record. Loaded records
 * have Found set to true, while records built by hand keep it false. The two ZalrafenDecimal
 * fields are created in the no-argument constructor, which every construction path runs, so
 * loading can call setValue on them.
 */
package com.zalrafen.classes;

import android.database.Cursor;

import com.zalrafen.database.ZalrafenDB;

import java.io.Serializable;

public class GarmisRecord implements Serializable
{
    /**
     * Most String fields start as "" so trimming or comparing them works before a load. is_garment
     * and is_rfid have no initializer and stay null unless the two-argument constructor or a load
     * sets them.
     */
    public String is_garment, is_rfid, is_stat_dt="", cu_stopdt="", is_dt_insv="", em_stop_dt="",
           is_prev_dt="", is_LastBilled="", is_proc_st="", is_srv_cod="", is_srv_rep="", is_trn_cod="", is_cancel="",
           is_dept="", is_empl="", is_skugrup="", is_size_a="", is_size_b="", is_desc="", is_name="", is_flag="",
           em_iss_grd="", cu_iss_grd="", cu_NoReplMsg="", is_prev_st="", is_cust_stat="", is_CancelScan="", is_bundlebc="";
    public int rdCount, is_account, is_cuid, is_duid, is_serv_wk, sg_expLife, is_branch, is_acid, is_ItemID;
    public boolean is_changed, is_scanned, is_NOF, is_LostCancelled,
            cu_upchrg, cu_billrecycle, cu_insur, cu_insurStopped, cu_insurActive,
            sg_damage, is_replace, cu_NoReplace, was_sent, Discontinued, sg_Curtain,
            ei_noReplaceWO;

    /**
     * Creates both decimals from a zero Integer. parseSQLQuery relies on these objects existing,
     * because it calls setValue on them and does not assign new ones.
     */
    public GarmisRecord()
    {
        Integer zero = Integer.valueOf(0);
        ei_brc = new ZalrafenDecimal(zero);
        ss_upchrg = new ZalrafenDecimal(zero);
    }

    /**
     * Chains to the no-argument constructor first, so the decimal fields exist before the
     * identifiers are set.
     */
    public GarmisRecord(String garment, String rfid)
    {
        this();
        is_garment = garment;
        is_rfid = rfid;
    }

    /**
     * These two fields are not database columns. parseSQLQuery sets Found to true for each loaded
     * row, and nothing in this class sets Selected, so it stays false.
     */
    public boolean Found,
            Selected;
    public ZalrafenDecimal ei_brc, ss_upchrg;

    /**
     * Joins account, branch and department with hyphens, so account 12, branch 3 and dept "A" give
     * "12-3-A"; is_dept is not trimmed.
     */
    public String ABD()
    {
        return Integer.toString(is_account) + "-" + Integer.toString(is_branch) + "-" + is_dept;
    }

    public String FlagDescription()
    {
        return FlagDescription(is_flag);
    }
    /**
     * Trims the flag and maps known codes to words, with two spellings each for replacement and
     * decrease. Anything else, including an empty flag, comes back trimmed, so " REPLA " gives
     * "Replacement" and " XYZ " gives "XYZ". The flag must be non-null because it is trimmed
     * first.
     */
    public static String FlagDescription(String flag)
    {
        switch (flag.trim())
        {
            case "REPL":
            case "REPLA":
                return "Replacement";
            case "DECR":
            case "DECRE":
                return "Decrease";
            case "UPGRD":
                return "Upgrade";
            case "STYLE":
                return "Style Change";
            case "SHORT":
                return "Shortage";
            case "SIZE":
                return "Size Change";
            case "":
            default:
                return flag.trim();

        }
    }

    public String BarcodeForDisplay()
    {
        // Removes every "--" pair after trimming, so a stored "--" displays as an empty string.
        return is_garment.trim().replace("--", "");
    }
    public String RFIDForDisplay()
    {
        return is_rfid.trim().replace("--", "");
    }

    /**
     * Finds one garment by barcode and RFID together. A blank argument matches rows whose trimmed
     * value is empty or "--", so both count as having no value. Returns null when nothing matches
     * and the first row when several match.
     */
    public static GarmisRecord LoadGarmentRecord(String gmBarcode, String rfid, ZalrafenDB db)
    {
        GarmisRecord result = null;
        String sql;
        if (gmBarcode.trim().equals(""))
        {
            sql = "SELECT * FROM garmis WHERE (TRIM(is_garment)='' OR TRIM(is_garment)='--')";
        }
        else
        {
            // Single quotes are doubled so a quote in the barcode stays inside the SQL string
            // literal; for example, O'B is written as 'O''B'.
            sql = "SELECT * FROM garmis WHERE TRIM(is_garment)='" + gmBarcode.trim().replace("'", "''") + "'";
        }
        if (rfid.trim().equals(""))
        {
            sql += " AND (TRIM(is_rfid)='' OR TRIM(is_rfid)='--')";
        }
        else
        {
            sql += " AND TRIM(is_rfid)='" + rfid.trim().replace("'", "''") + "'";
        }
        result = LoadGarmisRecord(db, sql);
        return result;
    }

    /**
     * Returns the first record of the query, or null when there are no rows; all rows are still
     * read, and the rest are discarded.
     */
    public static GarmisRecord LoadGarmisRecord(ZalrafenDB db, String SQL)
    {
        GarmisRecord result = null;
        GarmisRecord[] records = LoadGarmisRecords(db, SQL);
        if (records.length > 0)
        {
            result = records[0];
        }
        return result;
    }

    public static GarmisRecord[] LoadGarmisRecords(ZalrafenDB db, String SQL)
    {
        return parseSQLQuery(db, SQL);
    }


    /**
     * Internal routine to parse the information obtained from a SQL Query and return an array of GarmisRecord objects
     */
    private static GarmisRecord[] parseSQLQuery(ZalrafenDB db, String SQL)
    {
        // Starts as an empty array, so a query with no rows returns a length of 0 rather than
        // null.
        GarmisRecord[] result = new GarmisRecord[0];  // empty array
        Cursor cur = null;
        try
        {
            cur = db.rawQuery(SQL);
            if (cur.moveToFirst())  // Returns false if the cursor does not contain any rows or the move fails.
            {
                // Gather all garment records
                result = new GarmisRecord[cur.getCount()];  // create an array based on the number of records that were returned from the Sql statement
                // The array length comes from getCount before iterating, and i advances once per
                // row, so each slot is filled once.
                GarmisRecord workRecord = null;
                int i = 0; // index counter for the array of GarmisRecord objects
                do
                {
                    workRecord = new GarmisRecord();
                    result[i] = workRecord;
                    // Marks the record as loaded, which distinguishes it from a hand-built record
                    // whose Found stays false.
                    workRecord.Found = true;
                    workRecord.is_garment = ZalrafenDB.getStringValue(cur, "is_garment");
                    workRecord.is_rfid = ZalrafenDB.getStringValue(cur, "is_rfid");
                    workRecord.rdCount = ZalrafenDB.getIntValue(cur, "rdCount");
                    workRecord.is_account = ZalrafenDB.getIntValue(cur, "is_account");
                    workRecord.is_cuid = ZalrafenDB.getIntValue(cur, "is_cuid");
                    workRecord.is_duid = ZalrafenDB.getIntValue(cur, "is_duid");
                    workRecord.is_serv_wk = ZalrafenDB.getIntValue(cur, "is_serv_wk");
                    workRecord.sg_expLife = ZalrafenDB.getIntValue(cur, "sg_expLife");
                    workRecord.is_branch = ZalrafenDB.getIntValue(cur, "is_branch");
                    workRecord.is_acid = ZalrafenDB.getIntValue(cur, "is_acid");
                    workRecord.is_ItemID = ZalrafenDB.getIntValue(cur, "is_ItemID");
                    workRecord.is_stat_dt = ZalrafenDB.getStringValue(cur, "is_stat_dt");
                    workRecord.cu_stopdt = ZalrafenDB.getStringValue(cur, "cu_stopdt");
                    workRecord.is_dt_insv = ZalrafenDB.getStringValue(cur, "is_dt_insv");
                    workRecord.em_stop_dt = ZalrafenDB.getStringValue(cur, "em_stop_dt");
                    workRecord.is_prev_dt = ZalrafenDB.getStringValue(cur, "is_prev_dt");
                    workRecord.is_LastBilled = ZalrafenDB.getStringValue(cur, "is_LastBilled");
                    workRecord.is_proc_st = ZalrafenDB.getStringValue(cur, "is_proc_st");
                    workRecord.is_srv_cod = ZalrafenDB.getStringValue(cur, "is_srv_cod");
                    workRecord.is_srv_rep = ZalrafenDB.getStringValue(cur, "is_srv_rep");
                    workRecord.is_trn_cod = ZalrafenDB.getStringValue(cur, "is_trn_cod");
                    workRecord.is_cancel = ZalrafenDB.getStringValue(cur, "is_cancel");
                    workRecord.is_dept = ZalrafenDB.getStringValue(cur, "is_dept");
                    workRecord.is_empl = ZalrafenDB.getStringValue(cur, "is_empl");
                    workRecord.is_skugrup = ZalrafenDB.getStringValue(cur, "is_skugrup");
                    workRecord.is_size_a = ZalrafenDB.getStringValue(cur, "is_size_a");
                    workRecord.is_size_b = ZalrafenDB.getStringValue(cur, "is_size_b");
                    workRecord.is_desc = ZalrafenDB.getStringValue(cur, "is_desc");
                    workRecord.is_name = ZalrafenDB.getStringValue(cur, "is_name");
                    workRecord.is_flag = ZalrafenDB.getStringValue(cur, "is_flag");
                    workRecord.em_iss_grd = ZalrafenDB.getStringValue(cur, "em_iss_grd");
                    workRecord.cu_iss_grd = ZalrafenDB.getStringValue(cur, "cu_iss_grd");
                    workRecord.cu_NoReplMsg = ZalrafenDB.getStringValue(cur, "cu_NoReplMsg");
                    workRecord.is_prev_st = ZalrafenDB.getStringValue(cur, "is_prev_st");
                    workRecord.is_cust_stat = ZalrafenDB.getStringValue(cur, "is_cust_stat");
                    workRecord.is_CancelScan = ZalrafenDB.getStringValue(cur, "is_CancelScan");
                    workRecord.is_bundlebc = ZalrafenDB.getStringValue(cur, "is_bundlebc");
                    workRecord.is_changed = ZalrafenDB.getBooleanValue(cur, "is_changed");
                    workRecord.is_scanned = ZalrafenDB.getBooleanValue(cur, "is_scanned");
                    workRecord.is_NOF =  ZalrafenDB.getBooleanValue(cur, "is_NOF");  // Not On File
                    workRecord.is_LostCancelled =  ZalrafenDB.getBooleanValue(cur, "is_LostCancelled");
                    workRecord.cu_upchrg = ZalrafenDB.getBooleanValue(cur, "cu_upchrg");
                    workRecord.cu_billrecycle = ZalrafenDB.getBooleanValue(cur, "cu_billrecycle");
                    workRecord.cu_insur = ZalrafenDB.getBooleanValue(cur, "cu_insur");
                    workRecord.cu_insurStopped = ZalrafenDB.getBooleanValue(cur, "cu_insurStopped");
                    workRecord.cu_insurActive = ZalrafenDB.getBooleanValue(cur, "cu_insurActive");
                    workRecord.sg_damage = ZalrafenDB.getBooleanValue(cur, "sg_damage");
                    workRecord.is_replace = ZalrafenDB.getBooleanValue(cur, "is_replace");
                    workRecord.cu_NoReplace = ZalrafenDB.getBooleanValue(cur, "cu_NoReplace");
                    workRecord.was_sent = ZalrafenDB.getBooleanValue(cur, "was_sent");
                    workRecord.Discontinued = ZalrafenDB.getBooleanValue(cur, "Discontinued");
                    workRecord.sg_Curtain = ZalrafenDB.getBooleanValue(cur, "sg_Curtain");
                    workRecord.ei_noReplaceWO = ZalrafenDB.getBooleanValue(cur, "ei_noReplaceWO");
                    // Use the ZalrafenDecimal property SetValue in these fields
                    workRecord.ei_brc.setValue(ZalrafenDB.getStringValue(cur, "ei_brc"));
                    workRecord.ss_upchrg.setValue(ZalrafenDB.getStringValue(cur, "ss_upchrg"));

                    i++;
                } while (cur.moveToNext());
            }
        }
        finally // we want to make sure the Cursor gets closed and freed up
        {
            // The finally block closes the cursor even if a getter throws. cur is still null if
            // rawQuery itself throws, which is why it is checked.
            if (cur != null)
            {
                cur.close();
            }
        }
        return result;
    }
}
