package com.zalrafen.forms.connect;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;

import com.zalrafen.classes.ExportTableData;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.operations.ConnectOperations;
import com.zalrafen.parents.ZalrafenApplication;
import com.zalrafen.parents.ZalrafenWebServiceDB;
import com.zalrafen.wcfclient.RestClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * Runs one step of a send, named by the CurrentOperation extra, and answers with the send.success or
 * send.fail broadcast carrying CurrentOperation and ErrorMessage. Sender picks the next step with
 * Operation.getNextOperation until it returns Complete.
 */
public class SendHelperService extends ZalrafenWebServiceDB {
    public static final class Operation {
        public static final int CheckConnection = 0;
        // 2 and 3 run in Sender itself and never reach the service
        public static final int PrepareData = 2;
        public static final int FinalizeCurtains = 3;

        // One invoice (Sender.sendInvoice): the Invoice and Date extras select the rows
        public static final int SendInvoiceHeader = 4;
        public static final int SendInvoiceDetail = 5;
        public static final int SendServiceNotes = 7;
        public static final int SendSizeChanges = 10;
        public static final int SendSCWO = 11;
        public static final int SendCopyAdds = 12;
        public static final int SendRouteMessages = 20;
        public static final int SendSoilCounts = 22;
        public static final int SendServiceAttachments = 23;

        // Real-time accept: one step per set, selected by the list Sender attaches for it
        public static final int RealTimeCopyAdds = 31;
        public static final int RealTimeSizeChanges = 32;
        public static final int RealTimeAutoSizeChanges = 33;
        public static final int RealTimeStyleChanges = 34;
        public static final int RealTimeServiceNotes = 35;
        public static final int RealTimeServiceAttachments = 36;
        public static final int RealTimeInventoryChanges = 37;
        public static final int RealTimeSoilCounts = 38;
        public static final int RealTimeRouteMessages = 39;
        public static final int RealTimeInvoices = 40;

        public static final int EmailGarmentScans = 41;
        public static final int Complete = 42;
        public static final int FullSend = 100;
        public static final int TransferDatabase = 200;

        /**
         * The chain is chosen by the kind of send: a full send, a garment scan e-mail, a real-time
         * accept (any real-time set flagged) or else one invoice. The step after operation is the
         * next one in that chain whose set or option is on; Complete ends the chain, also for an
         * operation the chain does not hold.
         */
        public static int getNextOperation(int operation, SystemOptions so, boolean sendingAll, boolean sendGarmentScans,
                boolean rtInvoices, boolean rtCopyAdds, boolean rtSizeChanges, boolean rtAutoSizeChanges,
                boolean rtStyleChanges, boolean rtServiceNotes, boolean rtServiceAttachments,
                boolean rtInventoryChanges, boolean rtSoilCounts, boolean rtRouteMessages) {
            int[] chain;
            boolean[] run;

            if (sendingAll) {
                chain = new int[]{CheckConnection, FullSend};
                run = new boolean[]{true, true};
            } else if (sendGarmentScans) {
                chain = new int[]{CheckConnection, EmailGarmentScans};
                run = new boolean[]{true, true};
            } else if (rtInvoices || rtCopyAdds || rtSizeChanges || rtAutoSizeChanges || rtStyleChanges || rtServiceNotes
                    || rtServiceAttachments || rtInventoryChanges || rtSoilCounts || rtRouteMessages) {
                // Invoices go first so the office holds them before the sets that refer to them
                chain = new int[]{CheckConnection, PrepareData, FinalizeCurtains, RealTimeInvoices, RealTimeCopyAdds,
                        RealTimeSizeChanges, RealTimeAutoSizeChanges, RealTimeStyleChanges, RealTimeServiceNotes,
                        RealTimeServiceAttachments, RealTimeInventoryChanges, RealTimeSoilCounts, RealTimeRouteMessages};
                run = new boolean[]{true, true, true, rtInvoices, rtCopyAdds, rtSizeChanges, rtAutoSizeChanges,
                        rtStyleChanges, rtServiceNotes, rtServiceAttachments, rtInventoryChanges, rtSoilCounts,
                        rtRouteMessages};
            } else {
                // The options are the ones that decide whether a retrieve brings each table
                chain = new int[]{CheckConnection, PrepareData, FinalizeCurtains, SendInvoiceHeader, SendInvoiceDetail,
                        SendServiceNotes, SendSizeChanges, SendSCWO, SendCopyAdds, SendRouteMessages, SendSoilCounts,
                        SendServiceAttachments};
                run = new boolean[]{true, true, true, true, true, so.rt_serviceNotes, so.rt_sizeChange, so.rt_SC_Auto,
                        so.rt_wo, true, so.rt_invoice, so.rt_serviceNotes};
            }

            int i = 0;
            while (i < chain.length && chain[i] != operation)
                i++;
            for (i++; i < chain.length; i++) {
                if (run[i])
                    return chain[i];
            }
            return Complete;
        }

        public static String getOperationDescription(int operation) {
            String description = "";

            switch (operation) {
                case CheckConnection:
                    description = "Connecting to Office";
                    break;
                case PrepareData:
                    description = "Preparing Data";
                    break;
                case FinalizeCurtains:
                    description = "Finalizing curtain scans";
                    break;
                case SendInvoiceHeader:
                    description = "Sending invoice header";
                    break;
                case SendInvoiceDetail:
                    description = "Sending invoice detail";
                    break;
                case SendServiceNotes:
                case RealTimeServiceNotes:
                    description = "Sending service notes";
                    break;
                case SendSizeChanges:
                case RealTimeSizeChanges:
                    description = "Sending size changes";
                    break;
                case SendSCWO:
                    description = "Sending size and style changes";
                    break;
                case SendCopyAdds:
                case RealTimeCopyAdds:
                    description = "Sending copy/adds";
                    break;
                case SendRouteMessages:
                case RealTimeRouteMessages:
                    description = "Sending route messages";
                    break;
                case SendSoilCounts:
                case RealTimeSoilCounts:
                    description = "Sending soil counts";
                    break;
                case SendServiceAttachments:
                case RealTimeServiceAttachments:
                    description = "Sending service attachments";
                    break;
                case RealTimeAutoSizeChanges:
                    description = "Sending auto size changes";
                    break;
                case RealTimeStyleChanges:
                    description = "Sending style changes";
                    break;
                case RealTimeInventoryChanges:
                    description = "Sending inventory changes";
                    break;
                case RealTimeInvoices:
                    description = "Sending invoices";
                    break;
                case EmailGarmentScans:
                    description = "Emailing garment scans";
                    break;
                case FullSend:
                    description = "Sending data to server";
                    break;
                case TransferDatabase:
                    description = "Transferring database";
                    break;
            }

            return description;
        }

        /**
         * Pairs of table and WHERE clause posted by a table operation. SendList holds the keys taken
         * from the intent extras (k, and d for an invoice date).
         */
        static String[][] getTables(int operation) {
            String byInvoice = " IN (SELECT k FROM SendList) AND SentRealTime=0 AND Modified=1";

            switch (operation) {
                case SendInvoiceHeader:
                    return new String[][]{{"rainvhhd", "EXISTS (SELECT 1 FROM SendList WHERE k=hh_invoice AND d=hh_date)"}};
                case SendInvoiceDetail:
                    return new String[][]{{"rainvhdt", "EXISTS (SELECT 1 FROM SendList WHERE k=hd_invoice AND d=hd_date)"}};
                case RealTimeInvoices:
                    return new String[][]{{"rainvhhd", "EXISTS (SELECT 1 FROM SendList WHERE k=hh_invoice AND d=hh_date)"},
                            {"rainvhdt", "EXISTS (SELECT 1 FROM SendList WHERE k=hd_invoice AND d=hd_date)"}};
                case SendServiceNotes:
                case RealTimeServiceNotes:
                    return new String[][]{{"serviceNotes", "sn_invoice" + byInvoice}};
                case SendSizeChanges:
                case RealTimeSizeChanges:
                    return new String[][]{{"SizeChange", "id_invoice" + byInvoice}};
                case SendSCWO:
                    return new String[][]{{"SC_WO", "sc_invoice" + byInvoice}};
                case RealTimeAutoSizeChanges:
                    return new String[][]{{"SC_WO", "sc_invoice" + byInvoice + " AND TRIM(sc_newSKU)=''"}};
                case RealTimeStyleChanges:
                    return new String[][]{{"SC_WO", "sc_invoice" + byInvoice + " AND TRIM(sc_newSKU)<>''"}};
                case SendCopyAdds:
                case RealTimeCopyAdds:
                    return new String[][]{{"CopyAdd", "ca_invoice" + byInvoice}};
                case SendRouteMessages:
                    return new String[][]{{"amRouteMessaging", "rm_invoice" + byInvoice}};
                case RealTimeRouteMessages:
                    // The same key Sender builds for routeMessagesList
                    return new String[][]{{"amRouteMessaging", "rdCount || '|' || rm_invoice || '|' || rm_branch || '|' || rm_route || '|' || rm_count || '|' || rm_cuid" + byInvoice}};
                case SendSoilCounts:
                    // Soil counts belong to the invoice's customer, not to the invoice
                    return new String[][]{{"SoilCount", "sc_cuid IN (SELECT hh_cuid FROM rainvhhd INNER JOIN SendList ON hh_invoice=k AND hh_date=d) AND SentRealTime=0 AND Modified=1"}};
                case RealTimeSoilCounts:
                    // The same key Sender builds for soilCountsData, trailing "|" included
                    return new String[][]{{"SoilCount", "rdCount || '|' || sc_cuid || '|' || sc_duid || '|' || sc_empl || '|' || sc_sku || '|' || sc_size_a || '|' || sc_size_b || '|' || sc_itemID || '|'" + byInvoice}};
                case SendServiceAttachments:
                case RealTimeServiceAttachments:
                    return new String[][]{{"ServiceAttach", "sa_invoice" + byInvoice}};
                case RealTimeInventoryChanges:
                    return new String[][]{{"rainvhdt", "hd_invoice IN (SELECT k FROM SendList) AND (hd_inv_adj <> 0 OR (NOT hd_invadjtc IS NULL AND hd_invadjtc <> '')) AND Modified=1"}};
                case EmailGarmentScans:
                    return new String[][]{{"garmis", "is_cuid IN (SELECT k FROM SendList) AND is_scanned=1"}};
                default:
                    return new String[0][];
            }
        }
    }

    /** Extras that carry one list of keys each; Sender attaches at most one of them per step. */
    private static final String[] listExtras = {"copyAddInvoices", "sizeChangeInvoices", "autoSizeChangeInvoices",
            "styleChangeInvoices", "serviceNoteInvoices", "serviceAttachmentInvoices", "inventoryChangeInvoices",
            "soilCountsData", "routeMessagesList"};

    private int currentOperation;
    private String serviceURL;
    private Bundle response;

    @Override
    public void onCreate() {
        super.onCreate();
        adb = ((ZalrafenApplication) getApplication()).adb;
        adb.open();
    }

    @Override
    protected void onRetrieveResponse() {
        response = new Bundle();
        Bundle extras = myIntent.getExtras();
        serviceURL = extras.getString("URL") + "Service.svc/";
        currentOperation = extras.getInt("CurrentOperation");
        response.putInt("CurrentOperation", currentOperation);

        // Every request is made here, so the parent does not read rc afterwards
        useRestClient = false;
        failed = false;
        failMessage = null;
        rawResponse = null;

        try {
            switch (currentOperation) {
                case Operation.CheckConnection:
                    rc = new RestClient(getApplicationContext(), serviceURL);
                    rc.ConnectionTimeout = 30 * 1000;
                    rc.setMethod("CheckConnection");
                    rc.AddHeader("Content-Type", "application/json");
                    rc.Execute(RestClient.RequestMethod.GET);
                    rawResponse = rc.getResponse();
                    break;
                case Operation.FullSend:
                    rawResponse = postDatabase("FullSend");
                    break;
                case Operation.TransferDatabase:
                    rawResponse = postDatabase("TransferDatabase");
                    break;
                default:
                    sendTables(extras);
                    break;
            }
        } catch (IOException e) {
            failed = true;
            failMessage = "Error contacting server - " + e.getMessage();
        } catch (Exception e) {
            failed = true;
            failMessage = "Error sending - " + e.getMessage();
        }
    }

    /**
     * Posts each table of the operation page by page: exportTable marks the next modified rows
     * was_sent=1, the query picks the selected ones among them, and a posted page is marked 2. The
     * first answer with an error stops the operation.
     */
    private void sendTables(Bundle extras) throws Exception {
        fillSendList(extras);

        for (String[] table : Operation.getTables(currentOperation)) {
            String tbl = table[0];
            String query = "SELECT * FROM " + tbl + " WHERE " + table[1];
            // The garment scans of a customer go in one request, so the office e-mails them once
            boolean paged = currentOperation != Operation.EmailGarmentScans;

            if (paged) {
                // Rows marked by an earlier send were not all in that send's selection
                ConnectOperations.resetWasSent(adb, tbl);
                query += " AND was_sent=1";
            }

            do {
                ExportTableData data = ConnectOperations.exportTable(adb, tbl, query, paged ? "was_sent" : "", paged);

                // The e-mail request goes out even when the customer has no scans
                if (data.data.length() > 0 || currentOperation == Operation.EmailGarmentScans) {
                    JSONObject body = new JSONObject();
                    body.put("TableName", tbl);
                    body.put("columns", data.columns);
                    body.put("data", data.data);
                    if (currentOperation == Operation.EmailGarmentScans) {
                        body.put("Cuid", extras.getInt("Cuid"));
                        body.put("Emails", extras.getString("Emails"));
                    }

                    rc = new RestClient(getApplicationContext(), serviceURL);
                    rc.setMethod("PostTable");
                    rc.AddHeader("Content-Type", "application/json");
                    rc.entity = body.toString();
                    rc.Execute(RestClient.RequestMethod.POST);
                    if (!checkAnswer(rc.getResponse()))
                        return;
                }

                if (paged)
                    ConnectOperations.markAsSentComplete(adb, tbl);
            } while (ConnectOperations.moreResultsLeft(adb, tbl, paged));
        }
    }

    /**
     * Puts the keys the extras carry into SendList: invoice and date pairs (invoiceList/dateList, or
     * Invoice/Date for one invoice), the one key list of a real-time set, or the customer whose
     * garment scans are e-mailed.
     */
    private void fillSendList(Bundle extras) {
        adb.execSQL("DROP TABLE IF EXISTS SendList");
        adb.execSQL("CREATE TABLE SendList(k, d)");

        String[] invoices = extras.getStringArray("invoiceList");
        String[] dates = extras.getStringArray("dateList");
        if (invoices != null) {
            for (int i = 0; i < invoices.length; i++)
                adb.execSQL("INSERT INTO SendList(k, d) VALUES(?, ?)", new Object[]{invoices[i], dates[i]});
        }
        if (extras.getString("Invoice") != null)
            adb.execSQL("INSERT INTO SendList(k, d) VALUES(?, ?)", new Object[]{extras.getString("Invoice"), extras.getString("Date")});

        for (String name : listExtras) {
            ArrayList<String> keys = extras.getStringArrayList(name);
            if (keys != null) {
                for (String key : keys)
                    adb.execSQL("INSERT INTO SendList(k) VALUES(?)", new Object[]{key});
            }
        }

        if (currentOperation == Operation.EmailGarmentScans)
            adb.execSQL("INSERT INTO SendList(k) VALUES(?)", new Object[]{extras.getInt("Cuid")});
    }

    /**
     * Sends the route database file as the request body. The write-ahead log is folded into the file
     * first so the body holds every committed change, DeviceInfo included.
     */
    private String postDatabase(String method) throws IOException {
        Cursor cur = adb.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)");
        cur.moveToFirst();
        cur.close();

        String path = null;
        cur = adb.rawQuery("PRAGMA database_list");
        while (cur.moveToNext()) {
            if (cur.getString(cur.getColumnIndex("name")).equals("main"))
                path = cur.getString(cur.getColumnIndex("file"));
        }
        cur.close();
        File file = new File(path);

        HttpURLConnection connection = (HttpURLConnection) new URL(serviceURL + method).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(file.length());
        connection.setRequestProperty("Content-Type", "application/octet-stream");

        // The same authentication headers RestClient adds
        SharedPreferences reg = getSharedPreferences("Reg", Context.MODE_PRIVATE);
        String apiKey = reg.getString("ApiKey", null);
        String deviceId = reg.getString("DeviceID", null);
        if (deviceId != null)
            connection.setRequestProperty("x-device-id", deviceId);
        if (apiKey != null)
            connection.setRequestProperty("x-api-key", apiKey);
        else
            connection.setRequestProperty("x-generated-code", new SimpleDateFormat("yyyyMMdd").format(new Date()) + deviceId + adb.getSystemOptions().CustomerCode);

        try {
            InputStream input = new FileInputStream(file);
            try {
                OutputStream output = connection.getOutputStream();
                try {
                    byte[] buffer = new byte[16384];
                    int count;
                    while ((count = input.read(buffer)) != -1)
                        output.write(buffer, 0, count);
                } finally {
                    output.close();
                }
            } finally {
                input.close();
            }

            String generatedApiKey = connection.getHeaderField("x-generated-api-key");
            if (generatedApiKey != null && !generatedApiKey.isEmpty())
                reg.edit().putString("ApiKey", generatedApiKey).apply();

            StringBuilder answer = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null)
                    answer.append(line).append("\n");
            } finally {
                reader.close();
            }

            return answer.toString();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * An answer is {"Item":true,"Error":""}; a non-empty Error is the failure message.
     */
    private boolean checkAnswer(String answer) {
        try {
            failMessage = new JSONObject(answer).getString("Error");
        } catch (Exception e) {
            failMessage = "Unexpected data format";
        }
        failed = !failMessage.equals("");
        return !failed;
    }

    @Override
    protected void onParseResponse() {
        if (failed)
            return;

        if (currentOperation == Operation.CheckConnection) {
            try {
                if (!new JSONObject(rawResponse).getString("available").toLowerCase().trim().equals("true")) {
                    failed = true;
                    failMessage = "Unable to connect to office";
                }
            } catch (Exception e) {
                failed = true;
                failMessage = "Unexpected data format";
            }
        } else if (currentOperation == Operation.FullSend || currentOperation == Operation.TransferDatabase) {
            checkAnswer(rawResponse);
        }
    }

    @Override
    protected void onSaveToDatabase() {
        // Rows are marked was_sent while they are posted. SentRealTime and DayInfo.DataSent are set
        // by Sender once the whole chain has succeeded.
    }

    @Override
    protected void onComplete() {
        // An empty ErrorMessage is what Sender reads as success of a full send
        response.putString("ErrorMessage", "");
        Intent intent = new Intent();
        intent.setAction("com.zalrafen.custom.intent.action.send.success");
        intent.setPackage(getPackageName());
        intent.putExtras(response);
        sendBroadcast(intent);
    }

    @Override
    protected void onFail(String errorMessage) {
        response.putString("ErrorMessage", errorMessage);
        Intent intent = new Intent();
        intent.setAction("com.zalrafen.custom.intent.action.send.fail");
        intent.setPackage(getPackageName());
        intent.putExtras(response);
        sendBroadcast(intent);
    }

    @Override
    protected void onCleanUp() {
        adb.execSQL("DROP TABLE IF EXISTS SendList");
    }
}
