/*
 * Builds a tax request for one invoice from its stored detail lines and header charges, hands it
 * to RetrieveHelperService as operation 500, and reports the result back through a listener.
 * startAvaTax shows a progress dialog, builds the items array, and starts the service with the
 * invoice, address and account fields as intent extras. The result comes back as a success or fail
 * broadcast to GetTaxReceiver, which closes the dialog and calls the listener.
 * registerBroadcastReceiver must run before startAvaTax so that the reply is caught, and
 * unregisterBroadcastReceiver must pair with it.
 */
package com.zalrafen.classes;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.zalrafen.database.ZalrafenDB;
import com.zalrafen.forms.connect.RetrieveHelperService;
import com.zalrafen.operations.ConnectOperations;
import com.zalrafen.operations.InvoiceOperations;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvaTax {
    /**
     * Optional callback; when it is null, results only close the dialog.
     */
    private OnRetrieveAvaTaxListener listener;

    public void setOnRetrieveEventListener(OnRetrieveAvaTaxListener listener) {
        this.listener = listener;
    }

    private final Context c;
    private final ZalrafenDB adb;
    private final String Date;
    private final String Invoice;
    private final String addr1;
    private final String addr2;
    private final String city;
    private final String zip;
    private final String account;
    private final String dept;
    private final String tax_code;
    private final String entity_use_code;
    private final String hh_original_inv_date;
    /**
     * Created on first use by setProgressDialog and set back to null on dismissal, so at most one
     * dialog is open per instance.
     */
    private ProgressDialog pdialog;

    //broadcast receiver
    private final GetTaxBroadcastReceiver GetTaxReceiver;

    public AvaTax(Context context, ZalrafenDB db, String inv_date, String inv, String inv_while_addr_1, String inv_while_addr_2, String inv_while_city, String inv_while_zip, String hh_account, String hh_department, String hh_taxcd, String hh_entity, String hh_original_inv_date) {
        c = context;
        adb = db;
        Date = inv_date;
        Invoice = inv;
        addr1 = inv_while_addr_1;
        addr2 = inv_while_addr_2;
        city = inv_while_city;
        zip = inv_while_zip;
        account = hh_account;
        dept = hh_department;
        tax_code = hh_taxcd;
        entity_use_code = hh_entity;
        this.hh_original_inv_date = hh_original_inv_date;

        GetTaxReceiver = new GetTaxBroadcastReceiver();
    }

    private void addHeaderLevelCharges(JSONArray items, int last_line_num) {
        InvoiceHeaderObject hdr_obj = InvoiceOperations.getInvoiceHeader(adb, Invoice, Date);

        if (hdr_obj.hh_mc_txbl) {
            if (!hdr_obj.hh_ec.isEqualTo(0) || !hdr_obj.hh_ec_adj.isEqualTo(0)) {
                JSONObject obj = new JSONObject();
                try {

                    // The line amount is the base plus its adjustment, so a zero base with a
                    // nonzero adjustment still gets a line.
                    obj.put("amount", hdr_obj.hh_ec.add(hdr_obj.hh_ec_adj));
                    obj.put("quantity", 0);
                    last_line_num++;
                    obj.put("lineNumber", last_line_num);
                    obj.put("itemCode", "Energy");
                    obj.put("description", "Energy Charge");
                    // The per-charge flag picks the invoice tax code; otherwise the line is sent
                    // with "NT".
                    if (hdr_obj.hh_ecpst) {
                        obj.put("taxCode", tax_code);
                    } else {
                        obj.put("taxCode", "NT");
                    }
                    obj.put("ref1", "MISC");
                    // ref2 holds the header's hh_st and hh_gst values, joined by a colon.
                    obj.put("ref2", hdr_obj.hh_st + ":" + hdr_obj.hh_gst);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                items.put(obj);
            }
            if (!hdr_obj.hh_ev.isEqualTo(0) || !hdr_obj.hh_ev_adj.isEqualTo(0)) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("amount", hdr_obj.hh_ev.add(hdr_obj.hh_ev_adj));
                    obj.put("quantity", 0);
                    last_line_num++;
                    obj.put("lineNumber", last_line_num);
                    obj.put("itemCode", "Environmental");
                    obj.put("description", "Environmental Charge");
                    if (hdr_obj.hh_evpst) {
                        obj.put("taxCode", tax_code);
                    } else {
                        obj.put("taxCode", "NT");
                    }
                    obj.put("ref1", "MISC");
                    obj.put("ref2", hdr_obj.hh_st + ":" + hdr_obj.hh_gst);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                items.put(obj);
            }

            if (!hdr_obj.hh_oc.isEqualTo(0) || !hdr_obj.hh_oc_adj.isEqualTo(0)) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("amount", hdr_obj.hh_oc.add(hdr_obj.hh_oc_adj));
                    obj.put("quantity", 0);
                    last_line_num++;
                    obj.put("lineNumber", last_line_num);
                    obj.put("itemCode", "Other");
                    obj.put("description", "Other Charge");
                    if (hdr_obj.hh_ocpst) {
                        obj.put("taxCode", tax_code);
                    } else {
                        obj.put("taxCode", "NT");
                    }
                    obj.put("ref1", "MISC");
                    obj.put("ref2", hdr_obj.hh_st + ":" + hdr_obj.hh_gst);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                items.put(obj);
            }
            if (!hdr_obj.hh_dc.isEqualTo(0) || !hdr_obj.hh_dc_adj.isEqualTo(0)) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("amount", hdr_obj.hh_dc.add(hdr_obj.hh_dc_adj));
                    obj.put("quantity", 0);
                    last_line_num++;
                    obj.put("lineNumber", last_line_num);
                    obj.put("itemCode", "Discount");
                    obj.put("description", "Discount Charge");
                    if (hdr_obj.hh_dcpst) {
                        obj.put("taxCode", tax_code);
                    } else {
                        obj.put("taxCode", "NT");
                    }
                    obj.put("ref1", "MISC");
                    obj.put("ref2", hdr_obj.hh_st + ":" + hdr_obj.hh_gst);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                items.put(obj);
            }
            if (!hdr_obj.hh_sm.isEqualTo(0) || !hdr_obj.hh_sm_adj.isEqualTo(0)) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("amount", hdr_obj.hh_sm.add(hdr_obj.hh_sm_adj));
                    obj.put("quantity", 0);
                    last_line_num++;
                    obj.put("lineNumber", last_line_num);
                    obj.put("itemCode", "Stop Minimum");
                    obj.put("description", "Stop Minimum Charge");
                    if (hdr_obj.hh_smpst) {
                        obj.put("taxCode", tax_code);
                    } else {
                        obj.put("taxCode", "NT");
                    }
                    obj.put("ref1", "MISC");
                    obj.put("ref2", hdr_obj.hh_st + ":" + hdr_obj.hh_gst);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                items.put(obj);
            }
            if (!hdr_obj.hh_hc.isEqualTo(0) || !hdr_obj.hh_hc_adj.isEqualTo(0)) {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("amount", hdr_obj.hh_hc.add(hdr_obj.hh_hc_adj));
                    obj.put("quantity", 0);
                    last_line_num++;
                    obj.put("lineNumber", last_line_num);
                    obj.put("itemCode", "Handling");
                    obj.put("description", "Handling Charge");
                    if (hdr_obj.hh_hcpst) {
                        obj.put("taxCode", tax_code);
                    } else {
                        obj.put("taxCode", "NT");
                    }
                    obj.put("ref1", "MISC");
                    obj.put("ref2", hdr_obj.hh_st + ":" + hdr_obj.hh_gst);



                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                items.put(obj);
            }
        }
    }

    /**
     * Builds one item per detail row of this invoice and date in hd_line order, then appends the
     * header charges. last_line_num ends as the hd_line of the last row that parsed, so header
     * charge numbers follow on from it.
     */
    private JSONArray constructItemsArray() {
        JSONArray items = new JSONArray();
        // quotes in the values are doubled so they stay inside the SQL literals
        Bundle[] invs = adb.getRecords("SELECT * FROM rainvhdt WHERE hd_invoice = '" + String.valueOf(Invoice).replace("'", "''") + "' AND hd_date = '" + String.valueOf(Date).replace("'", "''") + "' ORDER BY hd_line;");
        int last_line_num = 0;

        for (Bundle invoice : invs) {
            JSONObject obj = new JSONObject();
            // Declared outside the try so the quantity survives when a later field is missing.
            int qty = 0;
            try {
                int adj_qty;
                // a missing quantity field zeroes the adjustment and skips the line number
                try {
                    // The quantity is the transaction quantity plus the immediate quantity. If
                    // either is missing, the NPE leaves qty at 0. A non-numeric value throws
                    // NumberFormatException, which is not caught here.
                    qty = Integer.parseInt(Objects.requireNonNull(invoice.getString("hd_trn_qty"))) + Integer.parseInt(Objects.requireNonNull(invoice.getString("hd_imd_qty")));
                    adj_qty = Integer.parseInt(Objects.requireNonNull(invoice.getString("hd_adj_qty"))) + Integer.parseInt(Objects.requireNonNull(invoice.getString("hd_imdaqty")));
                    try {
                        // A missing hd_line keeps the previous row's number for the header
                        // charges.
                        last_line_num = Integer.parseInt(Objects.requireNonNull(invoice.getString("hd_line")));
                    } catch (NullPointerException ignored) {
                    }
                } catch (NullPointerException ignored) {
                    adj_qty = 0;
                }
                // Example: a trn of 2, imd of 0, adj of -5 and imdaqty of 0 give -3, which is sent
                // as 3. The sign carries only in the amount.
                qty += adj_qty;
                if (qty < 0) {
                    qty = Math.abs(qty);
                }
                // The amount adds the transaction, immediate, adjustment and immediate-adjustment
                // amounts.
                obj.put("amount", new ZalrafenDecimal(invoice.getString("hd_trn_amt")).add(invoice.getString("hd_imd_amt")).add(invoice.getString("hd_adj_amt")).add(invoice.getString("hd_imdaamt")));
                obj.put("quantity", qty);
                obj.put("number", invoice.getString("hd_line"));
                obj.put("itemCode", invoice.getString("hd_sku"));
                obj.put("description", invoice.getString("hd_desc"));
                obj.put("taxCode", invoice.getString("tax_code"));
                obj.put("entityUseCode", invoice.getString("entity_use_code"));
                // The ref fields are sent only for rows flagged with "1"; ref1 holds the original
                // hd_st and hd_gst, and ref2 holds their adjusted values.
                if (Objects.equals(invoice.getString("OutstandingAdjustment"), "1")) {
                    obj.put("ref1", invoice.getString("hd_st") + ":" + invoice.getString("hd_gst"));
                    obj.put("ref2", invoice.getString("hd_st_adj") + ":" + invoice.getString("hd_gst_adj"));
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            items.put(obj);
        }


        //header level charges
        addHeaderLevelCharges(items, last_line_num);

        return items;
    }

    /**
     * When there are no items, the dialog is dismissed and the listener is not called, so callers
     * get no callback for an empty invoice.
     */
    public void startAvaTax() {
        setProgressDialog(RetrieveHelperService.Operation.getOperationDescription(500));

        JSONArray items = constructItemsArray();
        if (items.length() > 0) {
            // The service URL, branch and route come from the device registration at call time.
            DeviceRegistered deviceRegistered = ConnectOperations.deviceRegistered(c);
            Intent intent = new Intent(c, RetrieveHelperService.class);
            intent.putExtra("CurrentOperation", 500);

            intent.putExtra("URL", deviceRegistered.URL);
            intent.putExtra("Branch", deviceRegistered.Branch);
            intent.putExtra("Route", deviceRegistered.Route);
            intent.putExtra("Date", Date);
            intent.putExtra("Invoice", Invoice);
            intent.putExtra("addr1", addr1);
            intent.putExtra("addr2", addr2);
            intent.putExtra("city", city);
            intent.putExtra("zip", zip);
            intent.putExtra("account", account);
            intent.putExtra("dept", dept);
            intent.putExtra("entity_use_code", entity_use_code);
            intent.putExtra("hh_original_inv_date", hh_original_inv_date);
            // The items go to the service as a JSON string in the extras.
            intent.putExtra("Items", items.toString());
            c.startService(intent);
        } else {
            dismissProgressDialog();

        }


    }


    /**
     * The first call creates and shows a non-cancelable, indeterminate dialog. Later calls only
     * change its message.
     */
    private void setProgressDialog(String _message) {
        if (pdialog == null) {
            pdialog = new ProgressDialog(c);
            pdialog.setTitle("");
            pdialog.setMessage(_message);
            pdialog.setIndeterminate(true);
            pdialog.setCancelable(false);
            pdialog.show();
        } else {
            pdialog.setMessage(_message);
        }
    }

    /**
     * The field is reset to null so that the next setProgressDialog builds a new dialog.
     */
    private void dismissProgressDialog() {
        if (pdialog != null) {
            pdialog.hide();
            pdialog.dismiss();
            pdialog = null;
        }
    }

    /**
     * The receiver listens for both the success and the fail action.
     */
    public void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter("com.zalrafen.custom.intent.action.service.fail");
        filter.addAction("com.zalrafen.custom.intent.action.service.success");
        // From API 33 the receiver is marked not exported; on older versions, senders must hold
        // the app's own broadcast permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            c.registerReceiver(GetTaxReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            c.registerReceiver(GetTaxReceiver, filter, Enumerations.ZalrafenAction.OWN_BROADCAST_PERMISSION, null);
        }
    }

    /**
     * Android throws IllegalArgumentException if the receiver is not currently registered, so call
     * this only after registerBroadcastReceiver.
     */
    public void unregisterBroadcastReceiver() {
        c.unregisterReceiver(GetTaxReceiver);

    }

    private void retrieveComplete() {
        dismissProgressDialog();
        if (listener != null) {
            // An empty string tells the listener that the retrieval succeeded.
            listener.onRetrieveAvaTaxComplete("");
        }
    }

    private void retrieveFail(String _error) {
        dismissProgressDialog();
        if (listener != null) {
            listener.onRetrieveAvaTaxComplete(_error);
        }
    }


    /**
     * One callback covers both results: an empty string means success, and anything else is the
     * error text.
     */
    public interface OnRetrieveAvaTaxListener {
        void onRetrieveAvaTaxComplete(String _error);
    }

    public class GetTaxBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String error = "";
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // A non-empty "Error" extra counts as failure whatever the action is.
                error = extras.getString("Error");
            }
            if (error != null && !error.equals("")) {
                retrieveFail(error);
                return;
            }

            if (intent.getAction().toString().equals("com.zalrafen.custom.intent.action.service.success")) {
                retrieveComplete();
            } else if (intent.getAction().toString().equals("com.zalrafen.custom.intent.action.service.fail")) {
                // A fail broadcast with no extras makes no callback, and a missing ErrorMessage is
                // passed on as null.
                if (extras != null) {
                    String errorMessage = extras.getString("ErrorMessage");

                    retrieveFail(errorMessage);
                }
            }
        }
    }
}
