/*
 * Runs one numbered data-transfer operation against a remote "Service.svc/" REST endpoint and
 * broadcasts the outcome. onRetrieveResponse reads the intent extras, picks the remote method and
 * parameters for the "CurrentOperation" code and runs the request. For two codes it instead
 * downloads a file or only fills the reply. onParseResponse copies parsed JSON fields into the
 * shared response Bundle, and onSaveToDatabase imports table data into the local database through
 * ConnectOperations. currentOperation, RealTime, the success and fail actions and response are set
 * first by onRetrieveResponse and read by the later hooks.
 */
package com.zalrafen.forms.connect;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.zalrafen.classes.DeviceRegistered;
import com.zalrafen.operations.ConnectOperations;
import com.zalrafen.operations.Helper;
import com.zalrafen.parents.ZalrafenApplication;
import com.zalrafen.parents.ZalrafenWebServiceDB;
import com.zalrafen.wcfclient.RestClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields used below without a declaration here, such as rc, adb, myIntent, jResponse, rawResponse,
 * failed, failMessage, RawResponseOnly and useRestClient, come from ZalrafenWebServiceDB. This
 * class fills them in its overridden hooks.
 */
public class RetrieveHelperService extends ZalrafenWebServiceDB {
    /**
     * Not final because onRetrieveResponse appends the operation code, so a PullInvoiceHeader run
     * logs under "RetrieveHelper - 11".
     */
    private String TAG = "RetrieveHelper";

    /**
     * Integer operation codes shared with callers through the "CurrentOperation" extra and put
     * back into the reply Bundle, plus static lookups keyed by those codes. Each value must stay
     * unique: the codes are case labels in several switches, and a duplicate label would not
     * compile.
     */
    public static final class Operation {
        /**
         * Codes are neither contiguous nor ordered by declaration; together they cover every value
         * from 0 to 59, then 100, 110, 120 and 500.
         */
        public static final int CheckConnection = 0;
        public static final int GetDateList = 1;
        public static final int PrepareData = 4;
        public static final int PullRoute = 5;
        public static final int PullRouteUsers = 9;
        public static final int PullInmaster = 10;
        public static final int PullInvoiceHeader = 11;
        public static final int PullInvoiceDetail = 12;
        public static final int PullSpecialInventories = 13;
        public static final int PullFutureTransactions = 14;
        public static final int PullTransactionCodes = 19;
        public static final int PullAdjustmentReasons = 20;
        public static final int PullStopList = 21;
        public static final int PullGrades = 22;
        public static final int PullRouteMessages = 23;
        public static final int PullGarments = 24;
        public static final int PullServiceCodes = 25;
        public static final int PullStatusCodes = 26;
        public static final int PullSizes = 27;
        public static final int PullSizeChanges = 28;
        public static final int PullCopyAdds = 29;
        public static final int PullCleanReturn = 30;
        public static final int PullAuditSigs = 31;
        public static final int PullMatScans = 32;
        public static final int PullVehicleMaintenance = 33;
        public static final int PullUnloadCarts = 34;
        public static final int PullUnloadItems = 35;
        public static final int PullReplWO = 36;
        public static final int PullSoilCount = 37;
        public static final int PullRouteList = 38;
        public static final int PullDesignerPrograms = 39;
        public static final int PullOpenWorkOrders = 40;
        public static final int PullServiceAttachments = 41;
        public static final int PullRiskugrp = 42;
        public static final int PullSnoption = 43;
        public static final int PullSnembmas = 44;
        public static final int PullChippedLinenBundles = 49;
        public static final int CheckForSpecialCredits = 2;
        public static final int CheckForRouteMessages = 3;
        public static final int BadgeID = 52;
        public static final int PullEmailContacts = 51;
        public static final int EnergyScale = 53;
        public static final int PullSCWO = 54;

        public static final int PullRaplant = 8;
        public static final int PullRisMast = 7;
        public static final int PullAmPlant = 6;
        public static final int PullCashDelay = 16;
        public static final int PullServiceTypes = 18;
        public static final int PullServiceNotes = 17;

        public static final int PullOnDemand = 15;
        /**
         * Handled without the REST client: onRetrieveResponse calls DownloadFromUrl with the
         * "DeviceURL" extra.
         */
        public static final int DownloadAPK = 110;
        public static final int PullRaplant2 = 55;
        public static final int PullInventoryChanges = 56;
        public static final int PullGarmentVerificationReason = 57;
        public static final int Complete = 59;
        /**
         * Also bypasses the REST client; onRetrieveResponse only copies the base URL, branch,
         * route and date into the reply, each as a string.
         */
        public static final int FullRetrieve = 120;
        public static final int PullSoilBag = 58;

        public static final int PullNotAvailableReasons = 48;
        public static final int PullGarmwh = 46;
        public static final int PullRicustitm = 47;
        public static final int PullRiemploy = 45;
        public static final int PullAtRiskCodes = 50;

        /**
         * The only code sent as POST with a JSON entity body; every other REST request in
         * onRetrieveResponse uses GET.
         */
        public static final int GetTaxFromAvalara = 500;
        /**
         * Sent as the remote CheckRegistration method; onParseResponse copies its Registered and
         * Valid flags into the reply.
         */
        public static final int VerifyRegistration = 100;

        /**
         * Returns true for the six codes whose data comes from the generic remote PullTable
         * method, told apart by getTableName. None of the six is in the PullMobileTable set, so
         * each code takes at most one of those two branches in onRetrieveResponse.
         */
        public final static boolean PullTable(int operation) {
            return (operation == Operation.PullRouteUsers || operation == Operation.PullRisMast || operation == Operation.PullTransactionCodes
                    || operation == Operation.PullAdjustmentReasons || operation == Operation.PullGrades  || operation == Operation.PullServiceCodes);
        }

        /**
         * Returns true for codes pulled through PullMobileTable or its real-time variants.
         * onRetrieveResponse tests this set before anything else, and onSaveToDatabase uses it
         * again to read the moreResultsLeft flag and to choose how the rows are imported.
         */
        public final static boolean PullMobileTable(int operation) {
            return (operation == Operation.PullInvoiceHeader || operation == Operation.PullInvoiceDetail || operation == Operation.PullOnDemand || operation == Operation.PullCashDelay || operation == Operation.PullServiceNotes ||
                    operation == Operation.PullStopList || operation == Operation.PullRouteMessages || operation == Operation.PullGarments || operation == Operation.PullSizeChanges ||
                    operation == Operation.PullCopyAdds || operation == Operation.PullCleanReturn || operation == Operation.PullAuditSigs || operation == Operation.PullMatScans ||
                    operation == Operation.PullVehicleMaintenance || operation == Operation.PullUnloadCarts || operation == Operation.PullUnloadItems || operation == Operation.PullReplWO || operation == Operation.PullSoilCount ||
                    operation == Operation.PullRouteList || operation == Operation.PullDesignerPrograms || operation == Operation.PullOpenWorkOrders || operation == Operation.PullServiceAttachments || operation == Operation.PullRiskugrp ||
                    operation == Operation.PullSnoption || operation == Operation.PullSnembmas || operation == Operation.PullGarmwh || operation == Operation.PullRiemploy || operation == Operation.PullRicustitm || operation == Operation.PullChippedLinenBundles
                    || operation == Operation.PullEmailContacts || operation == Operation.BadgeID || operation == Operation.EnergyScale || operation == Operation.PullSCWO || operation == Operation.PullInventoryChanges
                    || operation == Operation.PullGarmentVerificationReason || operation == Operation.PullSoilBag);
        }

        /**
         * Maps a code to the name sent as the TableName parameter. Codes without a case, such as
         * CheckConnection, fall to default and return the empty string.
         */
        public static String getTableName(int operation) {
            String tableName = "";

            switch (operation) {
                case Operation.PullInvoiceHeader:
                    tableName = "PULL_rainvhhd";
                    break;
                case Operation.PullInvoiceDetail:
                    tableName = "PULL_rainvhdt";
                    break;
                case Operation.PullRouteUsers:
                    tableName = "amRouteUsers";
                    break;
                case Operation.PullAmPlant:
                    tableName = "amPlant";
                    break;
                case Operation.PullRisMast:
                    tableName = "ris_mast";
                    break;
                case Operation.PullInmaster:
                    tableName = "inmaster";
                    break;
                case Operation.PullSpecialInventories:
                    tableName = "riSpecInv";
                    break;
                case Operation.PullFutureTransactions:
                    tableName = "riFutureTran";
                    break;
                case Operation.PullRaplant:
                    tableName = "raplant";
                    break;
                case Operation.PullRoute:
                    tableName = "raroute";
                    break;
                case Operation.PullOnDemand:
                    tableName = "PULL_riempod";
                    break;
                case Operation.PullCashDelay:
                    tableName = "PULL_CashDelay";
                    break;
                case Operation.PullServiceNotes:
                    tableName = "PULL_ServiceNotes";
                    break;
                case Operation.PullServiceTypes:
                    tableName = "sncstype";
                    break;
                case Operation.PullTransactionCodes:
                    tableName = "ipctrncd";
                    break;
                case Operation.PullAdjustmentReasons:
                    tableName = "raiar";
                    break;
                case Operation.PullStopList:
                    tableName = "PULL_stoplist";
                    break;
                case Operation.PullGrades:
                    tableName = "stgrade";
                    break;
                case Operation.PullRouteMessages:
                    tableName = "PULL_amRouteMessaging";
                    break;
                case Operation.PullGarments:
                    tableName = "PULL_garmis";
                    break;
                case Operation.PullServiceCodes:
                    tableName = "insrvcod";
                    break;
                case Operation.PullStatusCodes:
                    tableName = "instatus";
                    break;
                case Operation.PullSizes:
                    tableName = "inskusiz";
                    break;
                case Operation.PullSizeChanges:
                    tableName = "PULL_sizeChange";
                    break;
                case Operation.PullSCWO:
                    tableName = "PULL_SC_WO";
                    break;
                case Operation.PullCopyAdds:
                    tableName = "PULL_copyadd";
                    break;
                case Operation.PullCleanReturn:
                    tableName = "PULL_raRteCleanReturn";
                    break;
                case Operation.PullAuditSigs:
                    tableName = "PULL_raRteAuditSigs";
                    break;
                case Operation.PullMatScans:
                    tableName = "PULL_MatScans";
                    break;
                case Operation.PullVehicleMaintenance:
                    tableName = "PULL_VehicleMaint";
                    break;
                case Operation.PullUnloadCarts:
                    tableName = "PULL_UnloadCarts";
                    break;
                case Operation.PullUnloadItems:
                    tableName = "PULL_UnloadItems";
                    break;
                case Operation.PullReplWO:
                    tableName = "PULL_ReplWO";
                    break;
                case Operation.PullSoilCount:
                    tableName = "PULL_SoilCount";
                    break;
                case Operation.PullRouteList:
                    tableName = "PULL_RouteList";
                    break;
                case Operation.PullDesignerPrograms:
                    tableName = "PULL_DPCustomer";
                    break;
                case Operation.PullOpenWorkOrders:
                    tableName = "PULL_openWo";
                    break;
                case Operation.PullServiceAttachments:
                    tableName = "PULL_ServiceAttach";
                    break;
                case Operation.PullRiskugrp:
                    tableName = "PULL_riskugrp";
                    break;
                case Operation.PullSnoption:
                    tableName = "PULL_snoption";
                    break;
                case Operation.PullSnembmas:
                    tableName = "PULL_snembmas";
                    break;
                case Operation.PullRiemploy:
                    tableName = "PULL_riemploy";
                    break;
                case Operation.PullGarmwh:
                    tableName = "PULL_garmwh";
                    break;
                case Operation.PullRicustitm:
                    tableName = "PULL_ricustitm";
                    break;
                case Operation.PullNotAvailableReasons:
                    tableName = "NotAvailableReasons";
                    break;
                case Operation.PullChippedLinenBundles:
                    tableName = "PULL_clBundles";
                    break;
                case Operation.PullAtRiskCodes:
                    tableName = "sncsatrisk";
                    break;
                case Operation.PullInventoryChanges:
                    tableName = "Pull_InventoryChanges";
                    break;
                case Operation.PullEmailContacts:
                    tableName = "EmailContacts";
                    break;
                case Operation.BadgeID:
                    tableName = "BadgeID";
                    break;
                case Operation.EnergyScale:
                    tableName = "EnergyScale";
                    break;
                case Operation.PullRaplant2:
                    tableName = "raplant2";
                    break;
                case Operation.PullGarmentVerificationReason:
                    tableName = "GarmentVerificationReason";
                    break;
                case Operation.PullSoilBag:
                    tableName = "PULL_soil_bag";
                    break;
                default:
                    break;
            }

            return tableName;
        }

        /**
         * Returns progress text for a code. Several codes share one text; for example, all
         * system-table pulls read "Getting System Options". The switch has no default, so codes
         * without a case, such as VerifyRegistration or PullSoilBag, return the empty string.
         */
        public static String getOperationDescription(int operation) {
            String description = "";

            switch (operation) {
                case Operation.PullRouteUsers:
                case Operation.PullAmPlant:
                case Operation.PullRisMast:
                case Operation.PullRoute:
                case Operation.PullRaplant:
                case Operation.PullInmaster:
                case Operation.PullRaplant2:
                    description = "Getting System Options";
                    break;
                case Operation.PullCashDelay:
                    description = "Retrieving cash delay";
                    break;
                case Operation.PullServiceTypes:
                case Operation.PullServiceNotes:
                    description = "Retrieving service notes";
                    break;
                case Operation.PullAdjustmentReasons:
                    description = "Retrieving adjustment reasons";
                    break;
                case Operation.PullStopList:
                    description = "Retrieving stop list";
                    break;
                case Operation.PullGrades:
                    description = "Retrieving grades";
                    break;
                case Operation.PullRouteMessages:
                    description = "Retrieving route messages";
                    break;
                case Operation.PullGarments:
                    description = "Retrieving garments";
                    break;
                case Operation.PullServiceCodes:
                    description = "Retrieving service codes";
                    break;
                case Operation.PullSizes:
                    description = "Retrieving sizes";
                    break;
                case Operation.PullSizeChanges:
                    description = "Retrieving size changes";
                    break;
                case Operation.PullCopyAdds:
                    description = "Retrieving copy/adds";
                    break;
                case Operation.PullAuditSigs:
                case Operation.PullCleanReturn:
                    description = "Retrieving route audit";
                    break;
                case Operation.PullUnloadItems:
                case Operation.PullUnloadCarts:
                    description = "Retrieving healthcare unload";
                    break;
                case Operation.PullSoilCount:
                    description = "Retrieving soil counts";
                    break;
                case Operation.PullRouteList:
                    description = "Retrieving route list";
                    break;
                case Operation.PullDesignerPrograms:
                    description = "Retrieving designer programs";
                    break;
                case Operation.PullOpenWorkOrders:
                    description = "Retrieving open work orders";
                    break;
                case Operation.PullServiceAttachments:
                    description = "Retrieving service attachments";
                    break;
                case Operation.PullRiskugrp:
                    description = "Retrieving SKUs";
                    break;
                case Operation.PullSnoption:
                    description = "Retrieving Ancillary Codes";
                    break;
                case Operation.PullSnembmas:
                    description = "Retrieving Emblems";
                    break;
                case Operation.PullRicustitm:
                    description = "Retreiving customer catalog";
                    break;
                case Operation.PullMatScans:
                    description = "Retrieving mat scans";
                    break;
                case Operation.PullVehicleMaintenance:
                    description = "Retrieving vehicle maintenance";
                    break;
                case Operation.PullReplWO:
                    description = "Retrieving replacment WOs";
                    break;
                case Operation.PullNotAvailableReasons:
                    description = "Retrieving not available reasons";
                    break;
                case Operation.PullRiemploy:
                    description = "Retrieving Wearers";
                    break;
                case Operation.PullGarmwh:
                    description = "Retrieving warehouse garments";
                    break;

                case Operation.PullChippedLinenBundles:
                    description = "Retrieving chipped linen bundles";
                    break;
                case Operation.PullAtRiskCodes:
                    description = "Retrieving At Risk codes";
                    break;
                case Operation.BadgeID:
                    description = "Retrieving Badge IDs";
                    break;
                case Operation.EnergyScale:
                    description = "Retrieving EnergyScale";
                    break;
                case Operation.PullSCWO:
                    description = "Retrieving size changes";
                    break;
                case Operation.PullInventoryChanges:
                    description = "Retrieving Inventory Changes";
                    break;
                case Operation.PullGarmentVerificationReason:
                    description = "Retrieving Garment Verification Reasons";
                    break;

                case Operation.PullInvoiceHeader:
                    description = "Retrieving invoice header";
                    break;
                case Operation.PullInvoiceDetail:
                case Operation.PullOnDemand:
                case Operation.PullSpecialInventories:
                case Operation.PullFutureTransactions:
                    description = "Retrieving invoice detail";
                    break;
                case Operation.PullTransactionCodes:
                    description = "Retrieving transaction codes";
                    break;
                case Operation.PullStatusCodes:
                    description = "Retrieving status codes";
                    break;

                case Operation.CheckConnection:
                    description = "Connecting to Office";
                    break;
                case Operation.GetDateList:
                    description = "Getting Available Dates";
                    break;
                case Operation.CheckForSpecialCredits:
                    description = "Checking for Real Time Special/Credit Invoices";
                    break;
                case Operation.CheckForRouteMessages:
                    description = "Checking for Real Time Route Messages";
                    break;
                case Operation.PrepareData:
                    description = "Preparing Data";
                    break;
                case Operation.FullRetrieve:
                    description = "Transferring data";
                    break;

                case Operation.GetTaxFromAvalara:
                    description = "Recalculating Tax Amounts";
                    break;
            }

            return description;
        }

        /**
         * Decides whether an operation should run, given one boolean per route feature in this
         * fixed positional order. Codes with no case below return true, so a new pull code stays
         * enabled until a case is added. For example, PullCashDelay with INVOICE false, SERVICE
         * true and CASH_DELAY false evaluates (false || true || REPLACEMENT_WOS) && false, which
         * is false.
         */
        public static boolean CanDoOperation(
                int operation,
                boolean ONLINE,
                boolean INVOICE,
                boolean SERVICE,
                boolean CASH_DELAY,
                boolean SERVICE_NOTES,
                boolean GARMENTS,
                boolean COPY_ADDS,
                boolean SIZE_CHANGES,
                boolean AUDIT,
                boolean MAT_SCANS,
                boolean VEHICLE_MAINTENANCE,
                boolean HEALTHCARE_UNLOAD,
                boolean REPLACEMENT_WOS,
                boolean ROUTE_LIST,
                boolean OPEN_WORK_ORDERS,
                boolean ancillary,
                boolean LAUNDRYPRO,
                boolean chippedLinen,
                boolean EMAILCONTACTS,
                boolean SC_WO,
                boolean INVENTORYCHANGES,
                boolean GARMENTVERIFICATIONREASON,
                boolean SOIL_BAG_LOOK_UP) {
            // Starts true, so codes not listed, and the system pulls in the first group, pass
            // unchanged.
            boolean canDoIt = true;
            switch (operation) {
                case Operation.PullRouteUsers:
                case Operation.PullAmPlant:
                case Operation.PullRisMast:
                case Operation.PullRoute:
                case Operation.PullRaplant:
                case Operation.PullInmaster:
                case Operation.PullTransactionCodes:
                case Operation.PullRaplant2:
                case Operation.BadgeID:
                    // do nothing
                    break;
                // The two real-time availability checks are never allowed through this gate.
                case Operation.CheckForSpecialCredits:
                case Operation.CheckForRouteMessages:
                    canDoIt = false;
                    break;
                case Operation.PullOnDemand:
                case Operation.PullInvoiceHeader:
                case Operation.PullInvoiceDetail:
                case Operation.PullSpecialInventories:
                case Operation.PullFutureTransactions:
                    // Any one of invoicing, service or replacement work orders is enough to enable
                    // these invoice pulls.
                    canDoIt = (INVOICE || SERVICE || REPLACEMENT_WOS);
                    break;
                case Operation.PullServiceTypes:
                    // Unlike PullServiceNotes, REPLACEMENT_WOS alone does not enable service types
                    // here.
                    canDoIt = ((INVOICE || SERVICE) && SERVICE_NOTES);
                    break;
                case Operation.PullServiceNotes:
                    canDoIt = ((INVOICE || SERVICE || REPLACEMENT_WOS) && SERVICE_NOTES);
                    break;
                case Operation.PullCashDelay:
                    canDoIt = ((INVOICE || SERVICE || REPLACEMENT_WOS) && CASH_DELAY);
                    break;
                case Operation.PullSCWO:
                    canDoIt = (SC_WO);
                    break;
                case Operation.PullSizeChanges:
                    canDoIt = (SIZE_CHANGES);
                    break;
                case Operation.PullSizes:
                    canDoIt = (COPY_ADDS || SIZE_CHANGES);
                    break;
                case Operation.PullRouteList:
                    canDoIt = (ROUTE_LIST);
                    break;
                case Operation.PullStatusCodes:
                case Operation.PullServiceCodes:
                    canDoIt = (SERVICE || REPLACEMENT_WOS);
                    break;
                case Operation.PullCopyAdds:
                    canDoIt = (COPY_ADDS);
                    break;
                case Operation.PullAuditSigs:
                case Operation.PullCleanReturn:
                    canDoIt = (AUDIT);
                    break;
                case Operation.PullServiceAttachments:
                    canDoIt = ((INVOICE || SERVICE || REPLACEMENT_WOS) && SERVICE_NOTES);
                    break;
                case Operation.PullMatScans:
                    canDoIt = (MAT_SCANS);
                    break;
                case Operation.PullVehicleMaintenance:
                    // Vehicle maintenance and healthcare unload also need ONLINE. With ONLINE
                    // false both return false, whatever the feature flag says.
                    canDoIt = (ONLINE && VEHICLE_MAINTENANCE);
                    break;
                case Operation.PullUnloadItems:
                case Operation.PullUnloadCarts:
                    canDoIt = (ONLINE && HEALTHCARE_UNLOAD);
                    break;
                case Operation.PullReplWO:
                    canDoIt = (REPLACEMENT_WOS);
                    break;
                case Operation.PullEmailContacts:
                    canDoIt = (EMAILCONTACTS);
                    break;
                case Operation.PullGarments:
                    // GARMENTS is not required on its own; for example, SERVICE true with GARMENTS
                    // false still returns true.
                    canDoIt = (SERVICE || GARMENTS || REPLACEMENT_WOS);
                    break;
                case Operation.PullSoilCount:
                case Operation.PullRiskugrp:
                case Operation.PullDesignerPrograms:
                    canDoIt = (INVOICE);
                    break;
                case Operation.PullOpenWorkOrders:
                    canDoIt = (OPEN_WORK_ORDERS);
                    break;
                case Operation.PullSnoption:
                case Operation.PullSnembmas:
                    canDoIt = (ancillary);
                    break;
                case Operation.PullGarmwh:
                case Operation.PullRiemploy:
                case Operation.PullRicustitm:
                case Operation.PullNotAvailableReasons:
                    // One LAUNDRYPRO flag gates all four of these pulls together.
                    canDoIt = (LAUNDRYPRO);
                    break;
                case Operation.PullChippedLinenBundles:
                    canDoIt = (chippedLinen);
                    break;
                case Operation.PullInventoryChanges:
                    canDoIt = (INVENTORYCHANGES);
                    break;
                case Operation.PullGarmentVerificationReason:
                    canDoIt = (GARMENTVERIFICATIONREASON);
                    break;

                case Operation.PullSoilBag:
                    canDoIt = (SOIL_BAG_LOOK_UP);
                    break;
            }
            return canDoIt;
        }
    }

    /**
     * Created lazily in onSaveToDatabase on the first import and kept for later imports by this
     * instance.
     */
    private ConnectOperations connOp;
    /**
     * Code read from the "CurrentOperation" extra; every later hook switches on it.
     */
    private int currentOperation;
    /**
     * Broadcast action names chosen in onRetrieveResponse from the RealTime flag. resultAction is
     * set to one of them by the parse and save steps, and onComplete broadcasts it.
     */
    String successAction;
    String resultAction;
    String failAction;
    String wcfResponse;
    /**
     * Reply extras collected across the hooks and attached to the broadcast in both onComplete and
     * onFail. A new Bundle is made on each onRetrieveResponse call.
     */
    Bundle response;
    /**
     * MultipleRouteRegistrations is true only when GetDateList was sent as the multiple-route
     * variant. onParseResponse uses it to pick which response arrays to read.
     */
    boolean RealTime, MultipleRouteRegistrations;

    @Override
    public void onCreate() {
        // Opens the application's shared database handle ahead of the import step;
        // onSaveToDatabase fetches and opens it again if it is null.
        super.onCreate();
        adb = ((ZalrafenApplication) getApplication()).adb;
        adb.open();
    }

    @Override
    protected void onRetrieveResponse() {
        // All inputs come from the launching intent's extras. A missing int extra reads as 0 and a
        // missing string as null, so an absent Branch is sent as "0".
        Bundle extras = myIntent.getExtras();
        // "Service.svc/" is appended directly to the URL extra, so that extra needs its own
        // trailing separator for the base address to form.
        rc = new RestClient(getApplicationContext(), extras.getString("URL") + "Service.svc/");

        currentOperation = extras.getInt("CurrentOperation");
        TAG = TAG + " - " + Integer.toString(currentOperation);

        // Reset on each call: RawResponseOnly starts false and is turned on below for the table
        // pulls and the tax request.
        RawResponseOnly = false;
        // Seeded with the code so receivers can tell replies apart, including failure broadcasts.
        response = new Bundle();
        response.putInt("CurrentOperation", currentOperation);

        // Assumes a REST request; DownloadAPK and FullRetrieve turn this off so the execute step
        // below is skipped.
        useRestClient = true;

        RealTime = extras.getBoolean("RealTime");
        MultipleRouteRegistrations = false;
        // Real-time runs report through their own pair of actions, so they reach different
        // receivers from the normal retrieve.
        if (RealTime) {
            successAction = "com.zalrafen.custom.intent.action.retrieve_realtime.success";
            failAction = "com.zalrafen.custom.intent.action.retrieve_realtime.fail";
        } else {
            successAction = "com.zalrafen.custom.intent.action.service.success";
            failAction = "com.zalrafen.custom.intent.action.service.fail";
        }

        // Mobile-table pulls are tested before PullTable and before the per-code switch, so a code
        // in this set never reaches a case of its own in that switch.
        if (Operation.PullMobileTable(currentOperation)) {
            RawResponseOnly = true;

            if (RealTime) {
                // CurrentData becomes a quoted, comma-separated list. For example, [A, B] is
                // joined to A', 'B and then wrapped as 'A', 'B'. A null or empty list leaves the
                // empty string unwrapped.
                ArrayList<String> dataList = extras.getStringArrayList("CurrentData");

                String data = (dataList != null) ? String.join("', '", dataList) : "";
                if (!data.equals("")) {
                    data = "'" + data + "'";
                }

                // Real-time methods exist here only for invoice header, invoice detail and route
                // messages, each with its own list parameter name.
                if (currentOperation == Operation.PullInvoiceHeader) {
                    rc.setMethod("PullMobileTableRealTimeInvoiceHeaderRecords");
                    rc.AddParam("InvoiceList", data);
                } else if (currentOperation == Operation.PullInvoiceDetail) {
                    rc.setMethod("PullMobileTableRealTimeInvoiceDetailRecords");
                    rc.AddParam("InvoiceList", data);
                } else if (currentOperation == Operation.PullRouteMessages) {
                    rc.setMethod("PullMobileTableRealTimeRouteMessageRecords");
                    rc.AddParam("RouteMessageList", data);
                }
            } else {
                // Normal runs use one generic method and send the table name from getTableName.
                rc.setMethod("PullMobileTable");
                rc.AddParam("TableName", Operation.getTableName(currentOperation));
            }
            // rdCount is added for every mobile-table pull, whether real-time or not.
            rc.AddParam("rdCount", Integer.toString(extras.getInt("rdCount")));
            rc.AddHeader("Content-Type", "application/json");
        } else if (Operation.PullTable(currentOperation)) {
            RawResponseOnly = true;

            rc.setMethod("PullTable");
            rc.AddParam("TableName", Operation.getTableName(currentOperation));
            rc.AddHeader("Content-Type", "application/json");
        } else {
            switch (currentOperation) {
                case Operation.CheckConnection:
                    // With no network detected, resultAction starts as the fail action, but the
                    // request below is still built and executed.
                    if (!Helper.networkAvailable(this))
                        resultAction = failAction;

                    // Thirty seconds, in milliseconds, applied to this request.
                    rc.ConnectionTimeout = 30 * 1000;
                    rc.setMethod("CheckConnection");
                    rc.AddHeader("Content-Type", "application/json");
                    break;
                case Operation.GetDateList:
                    // A device with additional route registrations asks for dates across all of
                    // them in one call.
                    DeviceRegistered dr = ConnectOperations.deviceRegistered(this);
                    if (!dr.AdditionalRegistrations.isEmpty()) {
                        MultipleRouteRegistrations = true;
                        // The current branch-route pair is appended to the stored registrations.
                        // For example, Branch 2 and Route 7 add ", 2-7" to the end of
                        // AdditionalRegistrations.
                        String s = dr.AdditionalRegistrations.concat(", " + extras.getInt("Branch") + "-" + extras.getInt("Route"));
                        rc.setMethod("GetDateListMultipleRoutes");
                        rc.AddHeader("Content-Type", "application/json");
                        // This one string replaces the separate Branch and Route parameters that
                        // the single-route call sends.
                        rc.AddParam("BranchRouteString", s);
                    } else {
                        rc.setMethod("GetDateList");
                        rc.AddHeader("Content-Type", "application/json");
                        rc.AddParam("Branch", Integer.toString(extras.getInt("Branch")));
                        rc.AddParam("Route", Integer.toString(extras.getInt("Route")));
                    }
                    break;
                case Operation.CheckForSpecialCredits:
                    rc.setMethod("RealTimeInvoicesAvailableToRetrieve");
                    rc.AddHeader("Content-Type", "application/json");
                    rc.AddParam("Branch", Integer.toString(extras.getInt("Branch")));
                    rc.AddParam("Route", Integer.toString(extras.getInt("Route")));
                    // RouteDate is taken from the "Date" extra.
                    rc.AddParam("RouteDate", extras.getString("Date"));

                    // Uses the same quoting as the mobile-table branch: [X, Y] is sent as 'X',
                    // 'Y', and a null list sends an empty InvoiceList.
                    ArrayList<String> list = extras.getStringArrayList("CurrentData");
                    String data = (list != null) ? String.join("', '", list) : "";
                    if (!data.equals("")) {
                        data = "'" + data + "'";
                    }
                    rc.AddParam("InvoiceList", data);
                    break;
                case Operation.CheckForRouteMessages:
                    rc.setMethod("RealTimeRouteMessagesAvailableToRetrieve");
                    rc.AddHeader("Content-Type", "application/json");
                    rc.AddParam("Branch", Integer.toString(extras.getInt("Branch")));
                    rc.AddParam("Route", Integer.toString(extras.getInt("Route")));
                    rc.AddParam("rdCount", Integer.toString(extras.getInt("rdCount")));

                    // list and data are the variables declared in the previous case. Switch cases
                    // share one scope, so they are reassigned here rather than redeclared.
                    list = extras.getStringArrayList("CurrentData");
                    data = (list != null) ? String.join("', '", list) : "";
                    if (!data.equals("")) {
                        data = "'" + data + "'";
                    }
                    rc.AddParam("RouteMessageList", data);
                    break;
                case Operation.PrepareData:
                    // The real-time variant also sends rdCount and the SpecialCredits and
                    // RouteMessages flags. Both variants then add branch, route, date and device.
                    if (RealTime) {
                        rc.setMethod("PrepareDataRealTime");
                        rc.AddParam("rdCount", Integer.toString(extras.getInt("rdCount")));
                        rc.AddParam("SpecialCredits", Boolean.toString(extras.getBoolean("SpecialCredits")));
                        rc.AddParam("RouteMessages", Boolean.toString(extras.getBoolean("RouteMessages")));
                    } else
                        rc.setMethod("PrepareData");

                    rc.AddHeader("Content-Type", "application/json");
                    rc.AddParam("Branch", Integer.toString(extras.getInt("Branch")));
                    rc.AddParam("Route", Integer.toString(extras.getInt("Route")));
                    rc.AddParam("Date", extras.getString("Date"));
                    // This case reads the "deviceName" key, while VerifyRegistration reads
                    // "DeviceName". Bundle keys are case-sensitive, so each caller must use the
                    // spelling its case expects.
                    rc.AddParam("Device", extras.getString("deviceName"));
                    break;
                // The remaining pulls each call a dedicated method and set RawResponseOnly;
                // onSaveToDatabase then imports their body from rawResponse.
                case Operation.PullRoute:
                    RawResponseOnly = true;

                    rc.setMethod("PullRaroute");
                    rc.AddHeader("Content-Type", "application/json");
                    rc.AddParam("Branch", Integer.toString(extras.getInt("Branch")));
                    rc.AddParam("Route", Integer.toString(extras.getInt("Route")));
                    break;
                case Operation.PullAmPlant:
                    RawResponseOnly = true;

                    rc.setMethod("PullAmPlant");
                    rc.AddHeader("Content-Type", "application/json");
                    break;
                case Operation.PullRaplant:
                    RawResponseOnly = true;
                    rc.setMethod("PullRaplant");
                    rc.AddHeader("Content-Type", "application/json");
                    break;
                case Operation.PullInmaster:
                    RawResponseOnly = true;
                    rc.setMethod("PullInmaster");
                    rc.AddHeader("Content-Type", "application/json");
                    break;
                case Operation.PullServiceTypes:
                    RawResponseOnly = true;
                    rc.setMethod("PullServiceTypes");
                    rc.AddHeader("Content-Type", "application/json");
                    break;
                case Operation.PullSizes:
                    RawResponseOnly = true;

                    rc.setMethod("PullSizes");
                    // Sizes, special inventories and future transactions send rdCount, PullRoute
                    // sends branch and route, and the other dedicated pulls send no parameters.
                    rc.AddParam("rdCount", Integer.toString(extras.getInt("rdCount")));
                    rc.AddHeader("Content-Type", "application/json");
                    break;
                case Operation.PullNotAvailableReasons:
                    RawResponseOnly = true;
                    rc.setMethod("PullNotAvailableReasons");
                    rc.AddHeader("Content-Type", "application/json");
                    break;
                case Operation.PullStatusCodes:
                    RawResponseOnly = true;
                    rc.setMethod("PullStatusCodes");
                    rc.AddHeader("Content-Type", "application/json");
                    break;
                case Operation.PullRaplant2:
                    RawResponseOnly = true;
                    rc.setMethod("PullRaplant2");
                    rc.AddHeader("Content-Type", "application/json");
                    break;
                case Operation.PullGarmentVerificationReason:
                    RawResponseOnly = true;

                    rc.setMethod("PullGarmentVerificationReason");
                    rc.AddHeader("Content-Type", "application/json");
                    break;

                case Operation.VerifyRegistration:
                    // Sends the device name, ID and API key supplied by the caller, along with
                    // branch and route.
                    rc.setMethod("CheckRegistration");
                    rc.AddParam("Branch", Integer.toString(extras.getInt("Branch")));
                    rc.AddParam("Route", Integer.toString(extras.getInt("Route")));
                    rc.AddParam("DeviceName", extras.getString("DeviceName"));
                    rc.AddParam("DeviceID", extras.getString("DeviceID"));
                    rc.AddParam("ApiKey", extras.getString("ApiKey"));
                    rc.AddHeader("Content-Type", "application/json");
                    break;
                case Operation.PullSpecialInventories:
                    RawResponseOnly = true;
                    rc.setMethod("PullSpecialInventories");
                    rc.AddParam("rdCount", Integer.toString(extras.getInt("rdCount")));
                    rc.AddHeader("Content-Type", "application/json");
                    break;
                case Operation.PullFutureTransactions:
                    RawResponseOnly = true;
                    rc.setMethod("PullFutureTransactions");
                    rc.AddParam("rdCount", Integer.toString(extras.getInt("rdCount")));
                    rc.AddHeader("Content-Type", "application/json");
                    break;
                // The download runs inline rather than through rc; its errors set failed and
                // failMessage inside DownloadFromUrl.
                case Operation.DownloadAPK:
                    useRestClient = false;
                    DownloadFromUrl(extras.getString("DeviceURL"));
                    break;
                // No request is made; the reply only carries these connection details for the
                // receiver.
                case Operation.FullRetrieve:
                    useRestClient = false;
                    response.putString("sourceURL", extras.getString("URL") + "Service.svc/");
                    response.putString("branch", Integer.toString(extras.getInt("Branch")));
                    response.putString("route", Integer.toString(extras.getInt("Route")));
                    response.putString("date", extras.getString("Date"));
                    break;
                case Operation.GetTaxFromAvalara:
                    rc.setMethod("GetTaxFromAvalara");
                    rc.AddHeader("Content-Type", "application/json");
                    // The tax request goes as a JSON body rather than as parameters. Lower-case
                    // extra keys such as "addr1" map to capitalised JSON names such as "Addr1".
                    JSONObject obj = new JSONObject();
                    try {
                        obj.put("Branch", Integer.toString(extras.getInt("Branch")));
                        obj.put("Route", Integer.toString(extras.getInt("Route")));
                        obj.put("Invoice", extras.getString("Invoice"));
                        obj.put("Date", extras.getString("Date"));
                        obj.put("Items", extras.getString("Items"));
                        obj.put("Addr1", extras.getString("addr1"));
                        obj.put("Addr2", extras.getString("addr2"));
                        obj.put("City", extras.getString("city"));
                        obj.put("Zip", extras.getString("zip"));
                        obj.put("Account", extras.getString("account"));
                        obj.put("Dept", extras.getString("dept"));
                        obj.put("EntityUseCode", extras.getString("entity_use_code"));
                        obj.put("OriginalInvoiceDate", extras.getString("hh_original_inv_date"));
                    } catch (JSONException e) {
                        // This is outside the try block below, so a JSON error while building the
                        // body leaves this method unchecked instead of setting failMessage.
                        throw new RuntimeException(e);
                    }
                    // Sent as the request entity; the POST branch below is taken for this code
                    // only.
                    rc.entity = obj.toString();
                    RawResponseOnly = true;
                    break;
                default:
                    // Codes not routed above, such as Complete or PullAtRiskCodes, end here.
                    // failMessage is set and no request runs.
                    failMessage = "Invalid Operation Specified";
                    return;
            }
        }

        try {

            // Skipped for DownloadAPK and FullRetrieve, whose work is already done in the switch.
            if (useRestClient) {
                if (currentOperation == Operation.GetTaxFromAvalara)
                    rc.Execute(RestClient.RequestMethod.POST);
                else
                    rc.Execute(RestClient.RequestMethod.GET);
            }
        } catch (Exception e) {
            // Any exception from the request marks the run failed. The tax request reports a fixed
            // message, and other codes pass on the exception's own message.
            failed = true;

            if (currentOperation == Operation.DownloadAPK)
                failMessage = "Error downloading device version - " + e.getMessage();
            else if (currentOperation == Operation.GetTaxFromAvalara)
                failMessage = "Unable to calculate taxes";
            else
                failMessage = e.getMessage();
        }
    }

    /**
     * Copies the fields each reply type needs from jResponse into response and sets resultAction.
     * Codes without a case, including all table pulls, succeed here and leave their data for
     * onSaveToDatabase. Any exception, such as a missing JSON key, switches resultAction to the
     * fail action and stores the message under ErrorMessage.
     */
    @Override
    protected void onParseResponse() {
        try {
            switch (currentOperation) {
                case Operation.GetDateList:
                    // The multiple-route reply has BranchRoutes and Dates arrays that are read
                    // with one index, so entry i of each is taken together. The loop length comes
                    // from BranchRoutes.
                    if (MultipleRouteRegistrations) {
                        JSONArray routes = jResponse.getJSONArray("BranchRoutes");
                        JSONArray dates = jResponse.getJSONArray("Dates");

                        String[] routesList = new String[routes.length()];
                        String[] datesList = new String[dates.length()];

                        for (int i = 0; i < routesList.length; i++) {
                            routesList[i] = routes.get(i).toString();
                            // A backslash-escaped slash inside a date string is turned into a
                            // plain slash.
                            datesList[i] = dates.get(i).toString().replace("\\/", "/");
                        }

                        response.putStringArray("BranchRoutesList", routesList);
                        response.putStringArray("DateList", datesList);
                    } else {
                        // The single-route reply uses one List array, whose entries are copied
                        // unchanged as strings.
                        JSONArray dates = jResponse.getJSONArray("List");
                        String[] datesList = new String[dates.length()];

                        for (int i = 0; i < datesList.length; i++) {
                            datesList[i] = dates.get(i).toString();
                        }

                        response.putStringArray("DateList", datesList);
                    }

                    resultAction = successAction;
                    break;
                case Operation.PrepareData:
                    // Real-time PrepareData copies nothing and simply succeeds.
                    if (!RealTime) {
                        int rdCount = jResponse.getInt("rdCount");
                        // Error is read only when rdCount is zero or less. For example, rdCount 0
                        // reads Error, while rdCount 3 stores an empty Error.
                        String error = (rdCount <= 0) ? jResponse.getString("Error") : "";

                        response.putInt("rdCount", rdCount);
                        response.putString("Error", error);

                        // DBLoc is read whatever rdCount is; if the key is missing, the
                        // JSONException sends the run to the fail action.
                        response.putString("DBLoc", jResponse.getString("DBLoc"));
                    }

                    resultAction = successAction;
                    break;
                case Operation.CheckForSpecialCredits:
                    // Both real-time checks return an Item flag and an Error string. The flag is
                    // stored under a key naming the check, and Error is passed on as is.
                    boolean item = jResponse.getBoolean("Item");
                    String error = jResponse.getString("Error");

                    response.putBoolean("RealTimeInvoicesAvailableToRetrieve", item);
                    response.putString("Error", error);

                    resultAction = successAction;
                    break;
                case Operation.CheckForRouteMessages:
                    item = jResponse.getBoolean("Item");
                    error = jResponse.getString("Error");

                    response.putBoolean("RealTimeRouteMessagesAvailableToRetrieve", item);
                    response.putString("Error", error);

                    resultAction = successAction;
                    break;
                case Operation.CheckConnection:
                    // Available is true only for the string "true", ignoring case and surrounding
                    // spaces. The system option fields are read only in that case, so a reply
                    // reporting unavailable needs none of them.
                    boolean serverAvailable = jResponse.getString("available").toLowerCase().trim().equals("true");

                    response.putBoolean("Available", serverAvailable);
                    if (serverAvailable) {
                        response.putInt("ris_cuscod", jResponse.getInt("ris_cuscod"));
                        response.putString("ris_androidVersion", jResponse.getString("ris_androidVersion"));
                        response.putString("ris_sys1", jResponse.getString("ris_sys1"));
                        response.putString("ris_cussub", jResponse.getString("ris_cussub"));

                        response.putBoolean("mp_RequireRetrievePassword", jResponse.getBoolean("mp_RequireRetrievePassword"));
                        response.putString("mp_RetrievePassword", jResponse.getString("mp_RetrievePassword"));
                        response.putBoolean("mp_earlyRetrieve", jResponse.getBoolean("mp_earlyRetrieve"));
                        response.putBoolean("mp_NoRetrieve", jResponse.getBoolean("mp_NoRetrieve"));
                    }

                    resultAction = successAction;
                    break;
                // System-table pulls succeed here, and their rows are imported later from
                // rawResponse.
                case Operation.PullRisMast:
                case Operation.PullAmPlant:
                case Operation.PullRoute:
                case Operation.PullInmaster:
                case Operation.PullRaplant:
                case Operation.PullRaplant2:
                    resultAction = successAction;
                    break;
                case Operation.VerifyRegistration:
                    // Each flag is required; a missing key fails the whole parse rather than
                    // defaulting to false.
                    boolean registered = jResponse.getBoolean("Registered");
                    boolean validName = jResponse.getBoolean("ValidName");
                    boolean validBranch = jResponse.getBoolean("ValidBranch");
                    boolean validRoute = jResponse.getBoolean("ValidRoute");
                    error = jResponse.getString("Error");

                    response.putBoolean("Registered", registered);
                    response.putBoolean("ValidName", validName);
                    response.putBoolean("ValidBranch", validBranch);
                    response.putBoolean("ValidRoute", validRoute);
                    response.putString("Error", error);

                    resultAction = successAction;
                    break;
                default:
                    resultAction = successAction;
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.v(TAG, "Unexpected server response ::: " + e.getMessage());
            failMessage = "Unexpected data format";
            resultAction = failAction;
            response.putString("ErrorMessage", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            Log.v(TAG, "Unexpected server response ::: " + e.getMessage());
            failMessage = "Unexpected data format";
            resultAction = failAction;
            response.putString("ErrorMessage", e.getMessage());
        }
    }

    /**
     * Imports table data for every code outside the first group; for the listed codes, the reply
     * is already complete. The raw body's Error string decides between importing and failing. On
     * either failure path, resultAction is overwritten with the fail action even if
     * onParseResponse had chosen success.
     */
    @Override
    protected void onSaveToDatabase() {
        switch (currentOperation) {
            case Operation.GetDateList:
            case Operation.CheckForSpecialCredits:
            case Operation.CheckForRouteMessages:
            case Operation.CheckConnection:
            case Operation.PrepareData:
            case Operation.VerifyRegistration:
            case Operation.DownloadAPK:
            case Operation.FullRetrieve:
                break;
            default:
                try {
                    // Parsed from rawResponse; a parse error or missing key is caught below and
                    // fails the run.
                    JSONObject data = new JSONObject(rawResponse);
                    // Mobile-table replies must carry moreResultsLeft, and it is passed on to the
                    // receiver.
                    if (Operation.PullMobileTable(currentOperation))
                        response.putBoolean("moreResultsLeft", data.getBoolean("moreResultsLeft"));

                    String error = data.getString("Error");
                    // An empty or whitespace-only Error means success, so "  " imports. Any other
                    // text fails the run and is sent as ErrorMessage.
                    if (error.trim().equals("")) {
                        // adb may be null here, so it is fetched again from the application and
                        // opened before use.
                        if (adb == null)
                        {
                            adb = ((ZalrafenApplication) getApplication()).adb;
                            adb.open();
                        }

                        if (connOp == null)
                            connOp = new ConnectOperations(adb);

                        if (Operation.PullMobileTable(currentOperation)) {
                            // Real-time pulls import individual records and report the count
                            // through NumRecordsRetrieved.
                            if (RealTime) {
                                int numRecordsRetrieved = connOp.importRecords(data);
                                response.putInt("NumRecordsRetrieved", numRecordsRetrieved);
                            } else {
                                // emptyTables is true unless the caller set repeatPull. A missing
                                // extra reads as false and so passes true, while a repeated pull
                                // passes false.
                                boolean emptyTables = !myIntent.getExtras().getBoolean("repeatPull");

                                connOp.importTable(data, emptyTables);
                            }
                        } else if (currentOperation == Operation.GetTaxFromAvalara) {
                            // The tax reply updates stored amounts instead of importing a table.
                            connOp.updateTaxAmounts(data);
                        } else {
                            // The other table pulls always pass true as emptyTables.
                            connOp.importTable(data, true);
                        }
                    } else {
                        // the server reported an error
                        resultAction = failAction;
                        response.putString("ErrorMessage", error);
                    }

                } catch (Exception e) {
                    // Import exceptions are reported the same way as server-reported errors.
                    resultAction = failAction;
                    response.putString("ErrorMessage", e.getMessage());
                }
                break;
        }
    }

    /**
     * Broadcasts the collected reply under resultAction, which the earlier hooks set to the
     * success or fail action.
     */
    @Override
    protected void onComplete() {
        Intent intent = new Intent();
        intent.setAction(resultAction);
        intent.putExtras(response);
        sendBroadcast(intent);
    }

    /**
     * Always broadcasts under failAction, whatever resultAction holds, with the reply extras plus
     * the given message.
     */
    @Override
    protected void onFail(String errorMessage) {
        Intent intent = new Intent();

        intent.putExtras(response);
        // Put after putExtras, so this message replaces any ErrorMessage already in response.
        intent.putExtra("ErrorMessage", errorMessage);
        intent.setAction(failAction);
        sendBroadcast(intent);
    }

    /**
     * Nothing is released here; the database handle comes from the application and is left open.
     */
    @Override
    protected void onCleanUp() {
    }

    /**
     * Downloads the file at fileURL into the app's files directory and records its path as
     * APKLocation in the reply. It runs synchronously from onRetrieveResponse for DownloadAPK. An
     * IOException at any stage sets failed and failMessage instead of throwing, and APKLocation is
     * then not set.
     */
    public void DownloadFromUrl(String fileURL) {
        try
        {
            URL url = new URL(fileURL);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            // Default name, used only when the URL contains no slash.
            String fileName = "ZalrafenMobile.apk";

            if (fileURL.contains("/")) {
                // Otherwise the text after the last slash becomes the name; for example, a URL
                // ending in /apps/Mobile.apk saves Mobile.apk.
                fileName = fileURL.substring(fileURL.lastIndexOf("/") + 1).trim();
            }

            // openFileOutput writes into getFilesDir(), so this File names the same path that
            // APKLocation reports.
            File file = new File(this.getFilesDir(), fileName);
            FileOutputStream fileOutput = null;
            InputStream inputStream = null;
            try {
            // The file mode passed to openFileOutput depends on API level, with MODE_PRIVATE from
            // N onward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                fileOutput = this.openFileOutput(fileName, Context.MODE_PRIVATE);
            } else {
                fileOutput = this.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
            }
            // An HTTP error status surfaces here as an IOException, which the outer catch turns
            // into a failure.
            inputStream = urlConnection.getInputStream();

            // A 1024-byte buffer is used, and write takes bufferLength, so a short final read
            // writes only the bytes actually read.
            byte[] buffer = new byte[1024];
            int bufferLength = 0;

            // read bytes in the buffer then write to the file in storage.
            while ((bufferLength = inputStream.read(buffer)) != -1) {
                fileOutput.write(buffer, 0, bufferLength);
            }

            } finally {
                // The streams close before the connection disconnects, and the nested finally
                // makes disconnect run even if a close throws.
                try {
                    if (fileOutput != null)
                        fileOutput.close();
                    if (inputStream != null)
                        inputStream.close();
                } finally {
                    urlConnection.disconnect();
                }
            }

            // Reached only when the whole copy and both closes succeed.
            response.putString("APKLocation", file.getPath());
        } catch (IOException e)
        {
            failed = true;
            failMessage = "Error downloading device version - " + e.toString();
        }
    }
}
