/*
 * Moves table data between JSON payloads and the local ZalrafenDB SQLite database. importTable and
 * importRecords turn JSON column, type and row arrays into SQL inserts with Modified set to 0, and
 * importTable adds a trigger that sets Modified back to 1 when a row is later updated. exportTable
 * reads Modified=1 rows back into JSON and uses a was_sent column: rows go from 0 to 1 when a
 * batch is picked, and markAsSentComplete moves them from 1 to 2, while resetWasSent and
 * moreResultsLeft drive that cycle. Other methods keep device registration in the "Reg" shared
 * preferences, close open stops, flag designer-program lines and apply server tax adjustments to
 * invoice rows.
 */
package com.zalrafen.operations;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.zalrafen.classes.ZalrafenDecimal;
import com.zalrafen.classes.DeviceRegistered;
import com.zalrafen.classes.ExportTableData;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.database.ZalrafenDB;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectOperations {
    /**
     * Database handle shared by every instance method; the static methods take their own handle
     * instead.
     */
    private ZalrafenDB adb;

    public ConnectOperations(ZalrafenDB adb) {
        this.adb = adb;
    }

    /**
     * Expects ColumnNames and DataTypes to be parallel arrays, each row in Data to list values in
     * column order, and PrimaryKeys to list key column names. With createTable set, the table is
     * dropped and rebuilt first. Data can arrive in pages: each call inserts one page, and the
     * update trigger is created only when moreResultsLeft is false, so it is added once, after the
     * last page.
     */
    public void importTable(JSONObject data, boolean createTable) throws JSONException {
        JSONArray row, columnNames, dataTypes, keys;
        String tName, query;
        columnNames = data.getJSONArray("ColumnNames");
        dataTypes = data.getJSONArray("DataTypes");
        tName = data.getString("TableName");
        keys = data.getJSONArray("PrimaryKeys");

        if (createTable) {
            adb.deleteTable(tName);

            // Each column is written with the declared type taken from DataTypes, and Modified is
            // always appended as the last column. For example, columns [id, name] with types
            // [integer, text] give "CREATE TABLE t(id integer, name text,  Modified BIT NOT NULL
            // DEFAULT 1);".
            query = "CREATE TABLE " + tName + "(";

            for (int i = 0; i < columnNames.length(); ++i) {
                query += columnNames.getString(i) + " " + dataTypes.getString(i) + ", ";
            }

            query += " Modified BIT NOT NULL DEFAULT 1);";

            adb.execSQL(query);
        }

        JSONArray rows = data.getJSONArray("Data");

        for (int i = 0; i < rows.length(); ++i) {
            row = rows.getJSONArray(i);

            // The VALUES list is positional, so a row must hold exactly one value per declared
            // column. The closing 0 fills Modified, which keeps imported rows from looking like
            // local edits.
            query = "INSERT INTO " + tName + " VALUES (";

            for (int j = 0; j < row.length(); ++j) {
                String type = dataTypes.getString(j);

                // optString gives the text "null" both for a JSON null and for the string "null",
                // so both become SQL NULL. A type other than text, integer or real (for example
                // blob) is also stored as NULL.
                if (row.optString(j, "").equals("null")) {
                    query += "null, ";
                } else if (type.equals("text")) {
                    query += "'" + Helper.escapeQuotes(row.getString(j)) + "', ";
                } else if (type.equals("integer") || type.equals("real")) {
                    // Numbers are copied as their JSON text without quotes.
                    query += row.getString(j) + ", ";
                } else {
                    query += "null, ";
                }
            }

            query += "0)";

            adb.execSQL(query);
        }

        // For a page that is not the last one, the method stops here, before the trigger is
        // created.
        if (data.getBoolean("moreResultsLeft")) {
            return;
        }

        // Builds "a=old.a AND b=old.b AND " for keys [a, b]. The substring then removes the
        // trailing " AND " (five characters) to leave "a=old.a AND b=old.b".
        String keyString = "";
        for (int i = 0; i < keys.length(); ++i) {
            String col = keys.getString(i);
            keyString += col + "=old." + col + " AND ";
        }

        if (keyString.length() > 0) {
            keyString = keyString.substring(0, keyString.length() - 5);
        }

        // After any update, the trigger marks the updated row as Modified=1 by matching its old
        // key values. With no primary keys there is no WHERE clause, so every row in the table is
        // marked.
        query = "CREATE TRIGGER " + tName + "_update_trigger  AFTER UPDATE ON " + tName + " FOR EACH ROW  BEGIN "
                + "UPDATE " + tName + "  SET Modified = 1"
                + ((keys.length() > 0) ? "  WHERE " + keyString : "") + ";  END";

        adb.execSQL(query);
    }

    /**
     * Inserts a page of rows into an existing table without creating it again or adding a trigger,
     * and returns how many rows it inserted. Values are encoded the same way as in importTable.
     */
    public Integer importRecords(JSONObject data) throws JSONException {
        JSONArray row, columnNames, dataTypes;
        String tName, query;
        columnNames = data.getJSONArray("ColumnNames");
        dataTypes = data.getJSONArray("DataTypes");
        tName = data.getString("TableName");

        JSONArray rows = data.getJSONArray("Data");

        // Turns the JSON array text into a plain column list. For example, ["a","b"] has its first
        // two and last characters removed, which gives a","b, and the quotes are then deleted,
        // which gives a,b.
        String cols = columnNames.toString();
        cols = cols.substring(2, cols.length() - 1);
        cols = cols.replaceAll(Character.toString('"'), "");

        for (int i = 0; i < rows.length(); ++i) {
            row = rows.getJSONArray(i);

            // Naming the columns lets the table hold columns beyond the payload (such as
            // was_sent), and those columns take their defaults.
            query = "INSERT INTO " + tName + "(" + cols + ", Modified) VALUES (";

            for (int j = 0; j < row.length(); ++j) {
                String type = dataTypes.getString(j);
                if (row.optString(j, "").equals("null")) {
                    query += "null, ";
                } else if (type.equals("text")) {
                    query += "'" + Helper.escapeQuotes(row.getString(j)) + "', ";
                } else if (type.equals("integer") || type.equals("real")) {
                    query += row.getString(j) + ", ";
                } else {
                    query += "null, ";
                }
            }

            query += "0)";

            adb.execSQL(query);
        }

        return rows.length();
    }

    /**
     * Returns every Modified row to was_sent=0, so the next export batch can pick it up again.
     */
    public static void resetWasSent(ZalrafenDB adb, String tableName) {
        ContentValues values = new ContentValues();

        values.put("was_sent", 0);

        adb.update(tableName, values, "Modified=1", null);
    }

    /**
     * Marks only rows that a batch claimed with was_sent=1 as fully sent (2). Rows modified after
     * the batch was taken stay at 0.
     */
    public static void markAsSentComplete(ZalrafenDB adb, String tableName) {
        ContentValues values = new ContentValues();

        values.put("was_sent", 2);

        adb.update(tableName, values, "was_sent=? AND Modified=1", new String[]{Integer.toString(1)});
    }

    /**
     * Returns true when modified rows are still waiting to be sent. If Apending is false it
     * returns false at once, without querying.
     */
    public static boolean moreResultsLeft(ZalrafenDB adb, String tableName, boolean Apending) {
        if (!Apending)
            return false;

        Cursor cur;
        String sql = "SELECT COUNT(*) FROM " + tableName + " WHERE was_sent=0 AND Modified=1";

        // The garmis table also requires is_scanned=1, which matches the filter exportTable uses
        // when it claims rows.
        if (tableName.trim().toLowerCase().equals("garmis")) {
            sql += " AND is_scanned=1";
        }
        sql += ";";
        cur = adb.rawQuery(sql);

        cur.moveToFirst();
        int amt = cur.getInt(0);

        cur.close();

        return amt > 0;
    }

    /**
     * Reads column types, then, when upd is non-empty, claims a batch of unsent Modified rows by
     * setting was_sent=1. It then runs query (or SELECT * when query is empty) and stores column
     * names in res.columns and each row, as JSON array text, in res.data.
     */
    public static ExportTableData exportTable(ZalrafenDB adb, String tbl, String query, String upd, boolean Apending)
            throws JSONException {
        ExportTableData res = new ExportTableData();
        Log.v("ConnectOperations.java", "Start Exporting " + tbl);

        Bundle blobs = new Bundle(); // List of columns that are BLOBs
        Bundle colTypes = new Bundle(); // Types of the columns that are not BLOBs

        Cursor info = null;

        // Any failure while reading the schema is ignored and leaves both bundles empty or partly
        // filled.
        try {
            info = adb.rawQuery("PRAGMA table_info(" + tbl + ");");

            if (info.moveToFirst()) {
                do {
                    int typeIndex = info.getColumnIndex("type");
                    int nameIndex = info.getColumnIndex("name");

                    if (typeIndex > -1 && nameIndex > -1) {
                        // The type is compared in lower case, so a column declared BLOB is also
                        // routed to blobs.
                        if (info.getString(typeIndex).toLowerCase().trim().equals("blob")) {
                            blobs.putBoolean(info.getString(nameIndex), true);
                        } else {
                            colTypes.putString(info.getString(nameIndex), info.getString(typeIndex).toLowerCase().trim());
                        }
                    }
                } while (info.moveToNext());
            }
        } catch (Exception e) {

        } finally {
            if (info != null) {
                info.close();
            }
        }

        Cursor data = null, d = null;
        String sql;

        sql = null;

        try {
            int col;
            // set to was_sent
            if (upd != null && !upd.trim().equals("")) {
                // The batch size depends on the table: 500 rows by default, 20 for rainvhhd and 1
                // for ServiceAttach.
                int minRow, maxRow, limit = 500;

                if (tbl.toString().trim().equals("rainvhdt")) {
                    limit = 500;
                } else if (tbl.toString().trim().equals("rainvhhd")) {
                    limit = 20;
                } else if (tbl.toString().trim().equals("ServiceAttach")) {
                    limit = 1;
                }

                // Finds the lowest and highest rowid among up to limit unsent modified rows, plus
                // how many there are. A count of 0 means no batch is claimed.
                sql = "SELECT MIN(rowid), MAX(rowid), COUNT(*) FROM (SELECT rowid FROM"
                        + " " + tbl + " WHERE was_sent=0 AND modified=1 LIMIT " + Integer.toString(limit) + ") AS A";

                d = adb.rawQuery(sql);

                if (!d.moveToFirst() || d.getInt(2) <= 0) {
                    Log.v("ConnectOperations", "No update query specified. Getting all rows");
                    d.close();
                } else {
                    minRow = d.getInt(0);
                    maxRow = d.getInt(1);

                    d.close();

                    // do an update to was_sent
                    ContentValues values = new ContentValues();

                    values.put("was_sent", 1);

                    // Claims the batch by marking every Modified row with a rowid between the
                    // bounds. For example, a minimum of 10 and a maximum of 40 update rowids 10
                    // through 40.
                    sql = "rowid >=? AND  rowid <=? AND Modified=1";
                    if (tbl.toString().trim().toLowerCase().equals("garmis")) {
                        sql += " AND is_scanned=1";
                    }

                    adb.update(tbl, values, sql,
                            new String[]{Integer.toString(minRow), Integer.toString(maxRow)});
                }
            }

            // Now do the actual select
            if (query == null || query.equals("")) {
                query = "SELECT * FROM " + tbl + ";";
            }

            data = adb.rawQuery(query);

            Log.v("Connect Operations", "Exporting " + Integer.toString(data.getCount()) + " rows from " + tbl);

            if (data.moveToFirst()) {
                String[] cn = data.getColumnNames();

                for (String cn1 : cn) {
                    if (blobs.getBoolean(cn1, false)) {
                        // Blob columns get a #BLOB# prefix on their name, so the receiver knows
                        // the value is a byte array encoded as JSON.
                        res.columns.put("#BLOB#" + cn1);
                    } else {
                        res.columns.put(cn1);
                    }
                }

                do {
                    JSONArray row = new JSONArray();

                    for (col = 0; col < cn.length; ++col) {
                        if (!blobs.getBoolean(cn[col], false)) {
                            // Not a BLOB column, export by its declared type
                            if (!data.isNull(col)) {
                                if (colTypes.getString(cn[col].toString()).equals("text")) {
                                    row.put(data.getString(col));
                                } else if (colTypes.getString(cn[col].toString()).equals("integer")) {
                                    row.put(new ZalrafenDecimal(data.getInt(col)).toString());
                                } else {
                                    row.put(new ZalrafenDecimal(data.getDouble(col)).toString());
                                }
                            } else {
                                row.put(null);
                            }
                        } else {
                            // Its a BLOB column, either grab it or send a null
                            if (!data.isNull(col)) {
                                try {
                                    byte[] b = data.getBlob(col);
                                    // If reading the blob fails, the value is sent as null, so the
                                    // row still has one entry per column.
                                    row.put(convertBinaryData(b));
                                } catch (Exception e) {
                                    row.put(null);
                                }
                            } else {
                                row.put(null);
                            }
                        }
                    }

                    // Each row is stored as its JSON text rather than as a nested array.
                    res.data.put(row.toString());
                } while (data.moveToNext());
            }
        } finally {
            // The d cursor is already closed in both branches above, so this only closes it if an
            // exception skipped that step.
            if (data != null) {
                data.close();
            } else if (d != null) {
                d.close();
            }
        }
        Log.v("ConnectOperations.java", "Done Exporting " + tbl);
        return res;
    }

    /**
     * Writes the bytes as a JSON array of signed values. For example, bytes 0x01 and 0xFF give
     * "[1,-1]".
     */
    private static String convertBinaryData(byte[] data) {
        JSONArray arr = new JSONArray();

        for (int i = 0; i < data.length; ++i) {
            try {
                arr.put(i, data[i]);
            } catch (JSONException e) {
            }
        }
        return arr.toString();
    }

    /**
     * The inskusiz index is created only when at least one of rt_wo, rt_sizeChange or rt_SC_Auto
     * is enabled. IF NOT EXISTS allows this method to be called again.
     */
    public void createIndexes(SystemOptions system_options) {

        adb.execSQL("CREATE INDEX IF NOT EXISTS IX_rainvhhd_1 ON rainvhhd (hh_invoice, hh_date);");
        adb.execSQL("CREATE INDEX IF NOT EXISTS IX_rainvhhd_2 ON rainvhhd (hh_cuid);");
        adb.execSQL("CREATE INDEX IF NOT EXISTS IX_rainvhhd_3 ON rainvhhd (hh_stop, hh_invoice);");

        adb.execSQL("CREATE INDEX IF NOT EXISTS IX_rainvhdt_1 ON rainvhdt (hd_invoice, hd_date);");

        if (system_options.rt_wo || system_options.rt_sizeChange || system_options.rt_SC_Auto) {
            adb.execSQL("CREATE INDEX IF NOT EXISTS IX_inskusiz_1 ON inskusiz (ss_skugrup);");
        }

    }

    /**
     * Drops countDaily and creates it again, empty.
     */
    public void createcountDaily() {
        adb.deleteTable("countDaily");
        adb.execSQL("CREATE TABLE countDaily(valid integer,NOF integer,dup integer, reqPull integer, servCod integer, NotAssigned integer, cuid integer);");
    }

    public void finishRetrieve(int nextPage, int columnSetID, String date, int currPage) {
        finishRetrieve(nextPage, columnSetID, date, currPage, false);
    }
    // Updates the part of the retrieval process when we're done retrieving data
    public void finishRetrieve(int nextPage, int columnSetID, String date, int currPage, boolean funcUpdate) {
        if (!funcUpdate) {
            adb.deleteTable("trackhist");

            adb.execSQL("CREATE TABLE " + "trackhist" + "(branch text, route text, trackdate text, lat text, lon text, " +
                    "provider text, sent integer, speed text, bearing text, accuracy text, locationtype integer, " +
                    "invoice text, invoiceDate text, ActualTime text, UsedLastLoc integer, PRIMARY KEY (" +
                    "branch, route, trackdate, locationtype, invoice, invoiceDate, ActualTime));");

            adb.execSQL("ALTER TABLE rainvhhd ADD COLUMN SentRealTime int NOT NULL DEFAULT 0;");
            adb.execSQL("ALTER TABLE copyadd ADD COLUMN SentRealTime int NOT NULL DEFAULT 0;");
            adb.execSQL("ALTER TABLE SizeChange ADD COLUMN SentRealTime int NOT NULL DEFAULT 0;");
            adb.execSQL("ALTER TABLE SC_WO ADD COLUMN SentRealTime int NOT NULL DEFAULT 0;");
            adb.execSQL("ALTER TABLE serviceNotes ADD COLUMN SentRealTime int NOT NULL DEFAULT 0;");
            adb.execSQL("ALTER TABLE ServiceAttach ADD COLUMN SentRealTime int NOT NULL DEFAULT 0;");
            adb.execSQL("ALTER TABLE SoilCount ADD COLUMN SentRealTime int NOT NULL DEFAULT 0;");
            adb.execSQL("ALTER TABLE amRouteMessaging ADD COLUMN SentRealTime int NOT NULL DEFAULT 0;");
        }
        adb.execSQL("UPDATE DayInfo SET RetrieveFinished=1;");
    }

    /**
     * The programs are sorted by dc_cuid, so a customer's invoices are fetched once for each run
     * of rows with the same customer, not once per program row.
     */
    public void flagDesignerPrograms() {
        String sksetCMD = "SELECT dc_cuid, dp_sku, dp_BillingGroup FROM DPCustomer ORDER BY dc_cuid";
        String cuid = "";
        Bundle[] programs = adb.getRecords(sksetCMD);
        Bundle[] invoices = null;

        for (Bundle sksetReco : programs) {
            if (!sksetReco.getString("dc_cuid").equals(cuid)) {
                cuid = sksetReco.getString("dc_cuid");
                invoices = adb.getRecords("SELECT hh_invoice, hh_date FROM rainvhhd WHERE hh_cuid=" + cuid);
            }
            // Each detail line on that customer's invoices whose trimmed SKU equals the program's
            // SKU is flagged, and its BillingGroup is set to the program's value, written into the
            // SQL without quotes.
            for (Bundle reco : invoices) {
                adb.execSQL("UPDATE rainvhdt SET IsDesignerProg=1, " + "BillingGroup = " +
                        sksetReco.getString("dp_BillingGroup") + " " + "WHERE TRIM(hd_invoice)='" +
                        reco.getString("hh_invoice").trim() + "' AND hd_date='" +
                        reco.getString("hh_date") + "' AND TRIM(hd_sku)='" + sksetReco.getString("dp_sku").trim() + "'");
            }
        }
    }

    public boolean dataSent() {
        return dataSent(adb);
    }

    /**
     * Returns true unless the first DayInfo row holds a DataSent value other than 1. An empty
     * table or a query error also gives true.
     */
    public static boolean dataSent(ZalrafenDB db){
        Cursor cur = null;
        boolean sent = true;

        try {
            cur = db.rawQuery("SELECT DataSent FROM DayInfo", new String[]{});

            if (cur.moveToFirst()) {
                int DataSent = cur.getInt(0);

                if (DataSent != 1) {
                    sent = false;
                }
            }
        } catch (Exception e) {
        }

        if (cur != null)
            cur.close();

        return sent;
    }

    /**
     * Reads the stored registration. Branch and Route default to "0" and go through
     * Integer.parseInt, so a stored value that is not numeric throws NumberFormatException.
     */
    public static DeviceRegistered deviceRegistered(Context context) {
        SharedPreferences m = context.getSharedPreferences("Reg", Context.MODE_PRIVATE);

        DeviceRegistered reg = new DeviceRegistered();

        reg.setRegistered(Integer.parseInt(m.getString("Branch", "0")),
                Integer.parseInt(m.getString("Route", "0")), m.getString("DeviceName", ""),
                m.getString("URL", ""), m.getString("DeviceID", ""), m.getString("AdditionalRegistrations", "")
                , m.getString("ApiKey", ""));

        return reg;
    }

    /**
     * Stores a registration in the "Reg" shared preferences. Without multiRegistration, the
     * primary branch and route are overwritten and the list of extra registrations is removed.
     * With multiRegistration, a registration other than the primary is added to
     * AdditionalRegistrations instead.
     */
    public static void RegisterDevice(Context context, ZalrafenDB zalrafenDB, String url, String deviceName, String branch,
                                      String route, String deviceID, boolean multiRegistration, boolean forceNotAdditional, String apiKey) {
        SharedPreferences m = context.getSharedPreferences("Reg", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = m.edit();

        if (multiRegistration) {
            String currentBranch = m.getString("Branch", "");
            String currentRoute = m.getString("Route", "");
            String currentAdditionalRegistrations = m.getString("AdditionalRegistrations", "");

            // The && is evaluated before ||, so this branch runs when both stored values are
            // empty, or when forceNotAdditional is set, which also clears the extra list.
            if (currentBranch.isEmpty() && currentRoute.isEmpty() || forceNotAdditional) {
                editor.putString("Branch", branch);
                editor.putString("Route", route);
                if (forceNotAdditional)
                    editor.putString("AdditionalRegistrations", "");
            } else {
                if(currentBranch.equals(branch) && currentRoute.equals(route))
                    editor.putString("AdditionalRegistrations", currentAdditionalRegistrations);
                else {
                    // Extra registrations are kept as "branch-route" entries joined by ", ". For
                    // example, a primary of 1/5, then registering 2/7 and then 3/1, gives "2-7,
                    // 3-1". Registering 2/7 again changes nothing.
                    if (currentAdditionalRegistrations.isEmpty()) {
                        currentAdditionalRegistrations = branch + "-" + route;
                    } else {
                        List<String> items = Arrays.asList(currentAdditionalRegistrations.split(", "));
                        if (!items.contains(branch + "-" + route)) {
                            currentAdditionalRegistrations = currentAdditionalRegistrations.concat(", " + branch + "-" + route);
                        }
                    }
                    editor.putString("AdditionalRegistrations", currentAdditionalRegistrations);
                }
            }
        } else {
            editor.putString("Branch", branch);
            editor.putString("Route", route);
            editor.remove("AdditionalRegistrations");
        }

        editor.putString("DeviceName", deviceName);
        editor.putString("URL", url);
        editor.putString("DeviceID", deviceID);
        editor.putString("ApiKey", apiKey);

        // commit writes the preferences synchronously before returning.
        editor.commit();
    }

    public static boolean routeMessagesExist(ZalrafenDB adb) {
        // Counts amRouteMessaging rows whose rm_response is 'C'.
        int c1 = adb.getInt("SELECT Count(*) FROM amRouteMessaging WHERE rm_response = 'C'");
        return (c1 > 0);
    }

    /**
     * When DayInfo has no date, "1900-01-01" is returned, which the queries here treat as an empty
     * date.
     */
    public static String getRetrieveDate(ZalrafenDB zalrafenDB) {
        String date = zalrafenDB.getString("SELECT Date FROM DayInfo");
        if (date == null || date.equals("")) {
            date = "1900-01-01";
        }
        return date;
    }

    public static void setEndTimes(ZalrafenDB adb) {
        setEndTimes(adb, "", "");
    }

    /**
     * Closes open stops: started rows (a start time that is not a 1900 placeholder) that have a
     * timestamp but no stop time, or that have no timestamp at all. The stop time is set to the
     * timestamp, or to the current time, and hh_notEnded is set to 1. Only when both invoice and
     * date are non-empty is the search limited to that one invoice. Any error is ignored.
     */
    public static void setEndTimes(ZalrafenDB adb, String invoice, String date) {
        Cursor o = null;
        String stopTimes, hh_timestamp;

        try {
            if (!invoice.equals("") && !date.equals("")) {
                stopTimes = "SELECT hh_invoice, hh_date, hh_timestamp FROM rainvhhd WHERE NOT hh_starttime IS NULL AND hh_starttime<>'1900-01-01' AND " +
                        "hh_starttime<>'1900-1-1' AND ((NOT hh_timestamp IS NULL AND hh_timestamp<>'1900-01-01' AND hh_timestamp<>'1900-1-1' AND " +
                        "(hh_stoptime IS NULL OR hh_stoptime='1900-01-01' OR hh_stoptime='1900-1-1')) OR ((hh_timestamp IS NULL OR " +
                        "hh_timestamp='1900-01-01' OR hh_timestamp='1900-1-1'))) AND hh_invoice='" + Helper.escapeQuotes(invoice) +
                        "' AND hh_date='" + Helper.escapeQuotes(date) + "'";
            } else {
                stopTimes = "SELECT hh_invoice, hh_date, hh_timestamp FROM rainvhhd WHERE NOT hh_starttime IS NULL AND hh_starttime<>'1900-01-01' AND " +
                        "hh_starttime<>'1900-1-1' AND ((NOT hh_timestamp IS NULL AND hh_timestamp<>'1900-01-01' AND hh_timestamp<>'1900-1-1' AND " +
                        "(hh_stoptime IS NULL OR hh_stoptime='1900-01-01' OR hh_stoptime='1900-1-1')) OR ((hh_timestamp IS NULL OR " +
                        "hh_timestamp='1900-01-01' OR hh_timestamp='1900-1-1')))";
            }

            o = adb.rawQuery(stopTimes + ";");

            if (o.moveToFirst()) {
                do {
                    if (o.isNull((2))) {
                        hh_timestamp = null;
                    } else {
                        hh_timestamp = o.getString(2).trim();
                    }

                    // A blank timestamp, or any 1900 placeholder in either date format, is
                    // replaced with the current time from Helper.getDateTime.
                    if (hh_timestamp == null || hh_timestamp.equals("") || hh_timestamp.equals("01/01/1900") ||
                            hh_timestamp.equals("1/1/1900") || hh_timestamp.equals("1900-01-01") ||
                            hh_timestamp.equals("1900-1-1")) {
                        hh_timestamp = Helper.getDateTime();
                    }

                    adb.execSQL("UPDATE rainvhhd SET hh_stoptime='" + Helper.escapeQuotes(hh_timestamp) + "', hh_notEnded=1 WHERE " +
                            "hh_invoice='" + Helper.escapeQuotes(o.getString(0)) + "' AND hh_date='" +
                            Helper.escapeQuotes(o.getString(1)) + "'");
                } while (o.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            if (o != null) {
                o.close();
            }
        }
    }

    /**
     * Keeps DeviceInfo at exactly one row holding the registered device name. The table is created
     * if it is missing and emptied otherwise.
     */
    public static void logSendingDevice(Context context, ZalrafenDB zalrafenDB) {
        DeviceRegistered reg = deviceRegistered(context);

        if (!zalrafenDB.checkTable("DeviceInfo")) {
            zalrafenDB.execSQL("CREATE TABLE DeviceInfo(Name text);");
        } else {
            zalrafenDB.execSQL("DELETE FROM DeviceInfo;");
        }

        zalrafenDB.execSQL("INSERT INTO DeviceInfo(Name) VALUES('" + Helper.escapeQuotes(reg.DeviceName) + "');");
    }

    /**
     * Applies tax results per invoice. Each line's ref1 and ref2 are expected to hold
     * "salesTax:gst" pairs, or ref1 is "MISC". Detail lines get their own adjustments, while the
     * header gets running totals and, for MISC lines, a combined adjustment. A missing required
     * field is thrown again as a RuntimeException.
     */
    public void updateTaxAmounts(JSONObject data) {
        try {
            String invoice = Helper.escapeQuotes(data.getString("Invoice"));
            String date = Helper.escapeQuotes(data.getString("Date"));
            JSONArray lines = data.getJSONArray("LineItems");
            ZalrafenDecimal tax = new ZalrafenDecimal(0);
            ZalrafenDecimal gst = new ZalrafenDecimal(0);
            ZalrafenDecimal st_adj_lines = new ZalrafenDecimal(0);
            ZalrafenDecimal gst_adj_lines = new ZalrafenDecimal(0);
            ZalrafenDecimal calcTotal = new ZalrafenDecimal(0);
            boolean hasMisc = false;
            boolean roundLineExists = false;
            ZalrafenDecimal miscST = null;
            ZalrafenDecimal miscGST = null;

            // The plant's cf_canada flag decides whether GST is split out from the line details.
            boolean isCanadian = adb.getBoolean("SELECT cf_canada FROM raplant;");

            for (int i = 0; i < lines.length(); ++i) {
                JSONObject line = lines.getJSONObject(i);
                ZalrafenDecimal totalTax;

                try {
                    // A line without tax counts as zero tax.
                    totalTax = new ZalrafenDecimal(line.getDouble("tax"));
                } catch (JSONException ex) {
                    totalTax = new ZalrafenDecimal(0);
                }

                // The TTLROUND line is left out of calcTotal, so rounding is computed from the
                // other lines only.
                if(line.getString("itemCode").trim().equals("TTLROUND")) {
                    roundLineExists = true;
                }else {
                    try {
                        calcTotal.add(line.getString("lineAmount"));
                        calcTotal.add(line.getString("tax"));
                    } catch (JSONException ex) {
                    }
                }

                String ref1 = line.getString("ref1");
                // A line with an empty ref1 only adds to calcTotal; it has no tax adjustment.
                if (!ref1.equals("")) {
                    ZalrafenDecimal gstTax = new ZalrafenDecimal(0);

                    if (isCanadian) {
                        JSONArray details = line.getJSONArray("details");

                        for (int j = 0; j < details.length(); ++j) {
                            JSONObject detail = details.getJSONObject(j);

                            // Only details with country CA and a tax name containing GST count
                            // toward GST. Their sum is subtracted from the line's total tax to get
                            // the sales-tax part.
                            if (detail.getString("country").equals("CA") && detail.getString("taxName").contains("GST")) {
                                try {
                                    gstTax.add(detail.getString("tax"));
                                } catch (JSONException ex) {

                                }
                            }
                        }
                    }

                    if (ref1.equals("MISC")) {
                        if (!hasMisc) {
                            // The first MISC line's ref2 provides the baseline amounts for the
                            // whole invoice. Later MISC lines only add to tax and gst.
                            String[] refs = line.getString("ref2").split(":");
                            hasMisc = true;
                            miscST = new ZalrafenDecimal(refs[0]);
                            miscGST = new ZalrafenDecimal(refs[1]);
                        }

                        tax.add(totalTax).subtract(gstTax);
                        gst.add(gstTax);
                    } else {
                        String[] refs = ref1.split(":");
                        String[] newRefs = line.getString("ref2").split(":");
                        ZalrafenDecimal st = new ZalrafenDecimal(refs[0]);
                        ZalrafenDecimal g = new ZalrafenDecimal(refs[1]);
                        ZalrafenDecimal stNew = new ZalrafenDecimal(newRefs[0]);
                        ZalrafenDecimal gstNew = new ZalrafenDecimal(newRefs[1]);
                        // For example, with totalTax 10, gstTax 4, ref1 "5:3" and ref2 "1:0.5":
                        // adj_st = 10 - 4 - 5 = 1 and adj_gst = 4 - 3 = 1. The line totals then
                        // grow by 1 - 1 = 0 for sales tax and 1 - 0.5 = 0.5 for GST.
                        ZalrafenDecimal adj_st = new ZalrafenDecimal(totalTax).subtract(gstTax).subtract(st);
                        ZalrafenDecimal adj_gst = new ZalrafenDecimal(gstTax).subtract(g);

                        if (adj_st.isEqualTo(0)) {
                            st_adj_lines.add(stNew.negate());
                        } else {
                            st_adj_lines.add(new ZalrafenDecimal(adj_st).subtract(stNew));
                        }

                        if (adj_gst.isEqualTo(0)) {
                            gst_adj_lines.add(gstNew.negate());
                        } else {
                            gst_adj_lines.add(new ZalrafenDecimal(adj_gst).subtract(gstNew));
                        }

                        // The detail row is found by invoice, date and line number, and its
                        // OutstandingAdjustment is cleared.
                        int lineNumber = Integer.parseInt(line.getString("lineNumber"));
                        String command = "UPDATE rainvhdt SET hd_st_adj = " + adj_st.toString() + ", " +
                                "hd_gst_adj = " + adj_gst.toString() + ", " +
                                "OutstandingAdjustment = 0 " +
                                "WHERE hd_invoice = '" + invoice + "' AND hd_date = '" + date + "' AND hd_line = " + lineNumber;

                        adb.execSQL(command);
                    }
                }
            }

            String query;
            // The line totals are always added to the header's existing values. Only when a MISC
            // line was seen are hh_st_adj and hh_gst_adj set, to the MISC totals minus their
            // baselines.
            if (hasMisc) {
                ZalrafenDecimal st = tax.subtract(miscST);
                ZalrafenDecimal gstates = gst.subtract(miscGST);

                query = "UPDATE rainvhhd SET hh_st_adj_lines = hh_st_adj_lines + " + st_adj_lines.toString() + ", " +
                        "hh_gst_adj_lines = hh_gst_adj_lines + " + gst_adj_lines.toString() + ", " +
                        "hh_st_adj = " + st.toString() + ", " +
                        "hh_gst_adj = " + gstates.toString() + ", " +
                        "OutstandingAdjustment = 0 " +
                        "WHERE hh_invoice = '" + invoice + "' AND hh_date = '" + date + "'";
            } else {
                query = "UPDATE rainvhhd SET hh_st_adj_lines = hh_st_adj_lines + " + st_adj_lines.toString() + ", " +
                        "hh_gst_adj_lines = hh_gst_adj_lines + " + gst_adj_lines.toString() + ", " +
                        "OutstandingAdjustment = 0 " +
                        "WHERE hh_invoice = '" + invoice + "' AND hh_date = '" + date + "'";
            }

            adb.execSQL(query);

            if(roundLineExists) {
                ZalrafenDecimal origTotal = new ZalrafenDecimal(0);
                ZalrafenDecimal total = new ZalrafenDecimal(calcTotal);
                // The chained calls act on total itself and round it to the nearest 0.05. For
                // example, 12.37 / 0.05 = 247.4, which rounds to 247, and 247 × 0.05 = 12.35. The
                // TTLROUND line's hd_adj_amt then becomes -0.02 minus its hd_trn_amt.
                total.divide(0.05).round(0).multiply(0.05);

                String updateRound = "UPDATE rainvhdt SET hd_adj_amt = " + total.subtract(calcTotal).toString() + " - hd_trn_amt " +
                        "WHERE hd_invoice = '" + invoice + "' AND hd_date = '" + date + "' " +
                        "AND LTRIM(RTRIM(hd_sku))='TTLROUND'";

                adb.execSQL(updateRound);
            }
        } catch (JSONException ex) {
            // JSON errors that the inner catches do not handle are thrown again unchecked.
            throw new RuntimeException(ex);
        }
    }
}
