/*
 * Home shows the main menu as a grid of tiles and opens the screen behind whichever tile is
 * tapped. bindData reads the system options, the route message count, the incomplete route-list
 * count and the route start and end times. It then builds an ImageAdapter, whose constructor picks
 * the visible tiles from those values. Each tile carries its LISTITEM index as its view tag, and
 * onItemClick passes that tag to doClick. doClick first checks that the route has been started and
 * asks about route lists before it launches the matching activity. RefreshListReceiver is
 * registered in onResume and unregistered in onPause, and it rebuilds the grid when the route
 * message count changes.
 */
package com.zalrafen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrafen.classes.Enumerations;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.forms.bulkassignment.BulkAssignment;
import com.zalrafen.forms.cleanreturn.CleanReturnList;
import com.zalrafen.forms.connect.Connect;
import com.zalrafen.forms.count.Count;
import com.zalrafen.forms.curtains.CurtainList;
import com.zalrafen.forms.inquiry.Inquiry;
import com.zalrafen.forms.invoiceheader.InvoiceHeaderList;
import com.zalrafen.forms.invoiceheader.MessageList;
import com.zalrafen.forms.matscan.MatScan;
import com.zalrafen.forms.replacementwo.ReplacementWO;
import com.zalrafen.forms.routelists.RouteLists;
import com.zalrafen.forms.routelists.RouteListsMain;
import com.zalrafen.forms.settle.Settle;
import com.zalrafen.forms.settle.Unsettled;
import com.zalrafen.forms.soil.SoilCustomerList;
import com.zalrafen.forms.soilbags.AssignSoilBags;
import com.zalrafen.forms.unloadcarts.UnloadCartsCust;
import com.zalrafen.global.CustomerSearch.CustomerSearch;
import com.zalrafen.global.CustomerSearch.CustomerSearchOptions;
import com.zalrafen.operations.Helper;
import com.zalrafen.operations.InvoiceOperations;
import com.zalrafen.operations.MessageOperations;
import com.zalrafen.operations.Navigation;
import com.zalrafen.operations.PermissionUtil.CallbackFunction;
import com.zalrafen.operations.RouteListOperations;
import com.zalrafen.parents.ZalrafenForm;

import java.util.ArrayList;

public class Home extends ZalrafenForm implements
        android.widget.AdapterView.OnItemClickListener {

    private GridView gridview;
    /**
     * Created once in the constructor, so the same instance is registered in onResume and
     * unregistered in onPause.
     */
    private RefreshListReceiver rlr;
    /**
     * Set to -1 when the amRouteMessaging check fails, which hides the Messages tile; otherwise it
     * holds the message count shown in that tile's label.
     */
    private int lnRouteMessages;
    /**
     * Set to -1 when the MobileRouteLists check fails; otherwise it holds the count of incomplete
     * lists shown on the Route Lists tile.
     */
    private int RouteLists;
    /**
     * Read from the launching intent's "AllowConnect" extra; it decides whether the Connect tile
     * is added.
     */
    private boolean AllowConnect;
    private SystemOptions so;
    private TextView tvRouteAndDate;
    private Navigation nav;
    private MessageOperations msgOp;
    private RouteListOperations rlOps;


    /**
     * Each value is both an index into mThumbIds and mThumbTexts and the Integer stored as a
     * tile's tag, so the three must stay in the same order.
     */
    private final int LISTITEM_INVOICE = 0;
    private final int LISTITEM_SETTLE = 1;
    private final int LISTITEM_SOIL = 2;
    private final int LISTITEM_COUNT = 3;
    private final int LISTITEM_MESSAGES = 4;
    private final int LISTITEM_RETURN = 5;
    private final int LISTITEM_CONNECT = 6;
    private final int LISTITEM_INQUIRY = 7;
    private final int LISTITEM_MATSCAN = 8;
    private final int LISTITEM_UNLOAD = 9;
    private final int LISTITEM_REPLACEMENTWO = 10;
    private final int LISTITEM_CURTAINS = 11;
    private final int LISTITEM_ROUTELISTS = 12;
    private final int LISTITEM_STARTEND = 13;
    private final int LISTITEM_SETTINGS = 14;
    private final int LISTITEM_MAPS = 15;
    private final int LISTITEM_CRM = 16;
    private final int LISTITEM_BULK_ASSIGNMENT = 17;
    private final int LISTITEM_ASSIGN_SOIL_BAGS = 18;

    /**
     * Filled from the route table in bindData only when rt_RequireRouteStartEnd is set; doClick
     * and the Start/End tile's label read these flags.
     */
    private boolean RouteStarted = false;
    private boolean RouteEnded = false;

    public Home() {
        rlr = new Home.RefreshListReceiver();
    }

    @Override
    protected void setScreen() {
        setContentView(R.layout.home);
    }

    @Override
    protected void onPause() {
        // Balances the registration made in onResume, so the receiver is only active while the
        // screen is in the foreground.
        unregisterReceiver(rlr);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Re-reads the options only when so already holds a value; the first load is done in
        // bindData.
        if (so != null) {
            so = adb.getSystemOptions();
        }
        // Both actions go to one receiver, but onReceive acts only on the refreshhomelist action.
        IntentFilter intentFilterRR = new IntentFilter(
                "com.zalrafen.custom.intent.action.service.fail");
        intentFilterRR
                .addAction("com.zalrafen.custom.intent.action.refreshhomelist");

        // API 33+ requires an explicit export flag on registration, passed through
        // ReceiverRegistrar. Older versions take the app's own broadcast permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ReceiverRegistrar.registerReceiver(this, rlr, intentFilterRR, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Before API 33 the receiver is registered with the app's broadcast permission, so
            // only senders that hold that permission can reach it.
            registerReceiver(rlr, intentFilterRR, Enumerations.ZalrafenAction.OWN_BROADCAST_PERMISSION, null);
        }
        super.onResume();
    }

    @Override
    protected void initializeControls() {
        gridview = findViewById(R.id.gridview);
        tvRouteAndDate = findViewById(R.id.tvRouteAndDate);

    }

    @Override
    protected void startEventHandlers() {
        gridview.setOnItemClickListener(this);
    }

    @Override
    protected void bindData() {
        AllowConnect = getIntent().getExtras().getBoolean("AllowConnect");
        so = adb.getSystemOptions();

        // -1 is kept when adb is null or the table check fails, and the ImageAdapter constructor
        // treats -1 as "no Messages tile".
        lnRouteMessages = -1;
        if (adb != null && adb.checkTable("amRouteMessaging")) {
            msgOp = new MessageOperations(this, adb);
            lnRouteMessages = msgOp.getTotalRouteMessageCount();
        }

        RouteLists = -1;
        if (adb != null && adb.checkTable("MobileRouteLists")) {
            rlOps = new RouteListOperations(adb);
            RouteLists = rlOps.GetRouteListsNotCompleteCount();
        }

        // The counts are computed first because the adapter constructor reads lnRouteMessages to
        // decide the Messages tile.
        gridview.setAdapter(new ImageAdapter(this, so, AllowConnect));

        // msgOp is non-null here, because the count can only rise above -1 in the branch that
        // creates it.
        if (lnRouteMessages > 0) {
            msgOp.displayRouteMessages();
        }

        if (so.rt_RequireRouteStartEnd) {
            Bundle bdl = adb.getRecord("SELECT StartedTime, EndedTime FROM route;");

            // A null or empty timestamp counts as not set; for example, StartedTime "" with
            // EndedTime null leaves both flags false, and a missing row clears both as well.
            if (bdl != null && bdl.containsKey("StartedTime")) {
                String startedTime = bdl.getString("StartedTime");

                if (startedTime != null && !startedTime.equals("")) {
                    RouteStarted = true;
                } else {
                    RouteStarted = false;
                }

                String endedTime = bdl.getString("EndedTime");

                if (endedTime != null && !endedTime.equals("")) {
                    RouteEnded = true;
                } else {
                    RouteEnded = false;
                }

            } else {
                RouteStarted = false;
                RouteEnded = false;
            }
        }

        // For example, branch 3 and route 12 produce "Branch 3      Route 12      " followed by
        // the readable form of the route date.
        if (tvRouteAndDate != null && adb.getRouteDate() != null && !adb.getRouteDate().trim().equals("")) {
            int branch = adb.getBranch();
            int route = adb.getRoute();
            String routeDate = Helper.sqlDateToReadableDate(adb.getRouteDate());
            tvRouteAndDate.setText("Branch " + branch + "      Route " + route + "      " + routeDate);
        } else {
            tvRouteAndDate.setText("");
        }
    }

    /**
     * Called when an activity you launched exits, giving you the requestCode
     * you started it with, the resultCode it returned, and any additional data
     * from it. The <var>resultCode</var> will be {@link #RESULT_CANCELED} if
     * the activity explicitly returned that, didn't return any result, or
     * crashed during its operation.
     * <p>
     * You will receive this call immediately before onResume() when your
     * activity is re-starting.
     * <p>
     *
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     * @see #startActivityForResult
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 6 comes from the Connect tile. Result codes 3 and 2 are passed up to this
        // activity's caller and Home finishes; any other result calls adb.open() to balance the
        // adb.close() done before Connect started.
        if (requestCode == 6) {
            if (resultCode == 3 || resultCode == 2) {
                setResult(resultCode);
                finish();
            } else {
                adb.open();
            }
        } else if (requestCode == 17) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle bundle = data.getExtras();

                if (bundle != null && bundle.containsKey("Options")) {
                    CustomerSearchOptions options = (CustomerSearchOptions) bundle.getSerializable("Options");

                    Intent bulkAssignmentIntent = new Intent(Home.this, BulkAssignment.class);
                    bulkAssignmentIntent.putExtra("CuID", options.Cuid);
                    bulkAssignmentIntent.putExtra("DuID", options.Duid);
                    startActivityForResult(bulkAssignmentIntent, 17);
                } else {
                    openBulkAssignmentCustomerSearch();
                }
            }
        } else if (requestCode == 18) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle bundle = data.getExtras();

                if (bundle != null && bundle.containsKey("Options")) {
                    CustomerSearchOptions options = (CustomerSearchOptions) bundle.getSerializable("Options");

                    Intent bulkAssignmentIntent = new Intent(Home.this, AssignSoilBags.class);
                    bulkAssignmentIntent.putExtra("customer_id", options.Cuid);
                    bulkAssignmentIntent.putExtra("delivery_unit_id", options.Duid);
                    startActivityForResult(bulkAssignmentIntent, 18);
                } else {
                    openAssignSoilBags();
                }
            }
        }
    }

    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The tag is used instead of position because hidden tiles are skipped; for example, with
        // rt_invoice off, position 0 holds Soil (tag 2).
        int tempIcon = (Integer) v.getTag();
        doClick(tempIcon, false);
    }

    /**
     * tempBypass set to true skips the route-list check; checkRouteLists passes true after the
     * user declines the optional list.
     */
    private void doClick(final int tempIcon, boolean tempBypass) {
        // Only the seven listed tiles work before the route is started. Yes starts the route
        // without a second prompt and then repeats the click, which now passes this gate because
        // RouteStarted is true.
        if (so.rt_RequireRouteStartEnd && !RouteStarted && !Helper.InList(tempIcon, LISTITEM_MAPS, LISTITEM_CONNECT, LISTITEM_MESSAGES, LISTITEM_ROUTELISTS, LISTITEM_STARTEND, LISTITEM_SETTINGS, LISTITEM_CRM)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Zalrafen Mobile");
            builder.setMessage("The route must be started before continuing. Do you wish to start the route now?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startRoute(false);
                    doClick(tempIcon, tempBypass);
                }
            });

            builder.setNegativeButton("No", null);
            builder.show();
        } else {
            // The evaluation short-circuits, so checkRouteLists runs, and may show its dialog,
            // only for tiles that are not exempt and not bypassed; a true result means a dialog
            // was shown and the tile stays closed.
            if (tempBypass || Helper.InList(tempIcon, LISTITEM_MAPS, LISTITEM_CONNECT, LISTITEM_MESSAGES, LISTITEM_ROUTELISTS, LISTITEM_STARTEND, LISTITEM_SETTINGS, LISTITEM_CRM) || !checkRouteLists(tempIcon)) {
                Intent nextScreen = null;
                switch (tempIcon) {
                    case LISTITEM_INVOICE:
                        if (InvoiceOperations.invoicesAvailable(adb)) {
                            nextScreen = new Intent(this, InvoiceHeaderList.class);
                            startActivity(nextScreen);
                        } else {
                            Helper.showAlert(this, "Zalrafen Mobile", "No invoices available");
                        }
                        break;
                    case LISTITEM_SETTLE:
                        // Settle opens when invoicesSettled returns true; otherwise Unsettled
                        // opens.
                        if (InvoiceOperations.invoicesSettled(adb)) {
                            nextScreen = new Intent(this, Settle.class);
                            startActivity(nextScreen);
                        } else {
                            nextScreen = new Intent(this, Unsettled.class);
                            startActivity(nextScreen);
                        }
                        break;
                    case LISTITEM_SOIL:
                        nextScreen = new Intent(this, SoilCustomerList.class);
                        startActivity(nextScreen);
                        break;
                    case LISTITEM_COUNT:
                        boolean countType = false;
                        String selCode = "";

                        if (adb != null) {
                            // The options are re-read into a local so that hides the field, so
                            // this check uses fresh rt_CountType and rt_sel_code values.
                            SystemOptions so = adb.getSystemOptions();
                            countType = so.rt_CountType;
                            selCode = so.rt_sel_code;
                            if (selCode == null) {
                                selCode = "";
                            }
                        }

                        // Count opens when rt_CountType is off, or when it is on and rt_sel_code
                        // has non-blank text; for example, true with "  " shows the alert instead.
                        if (!countType || !selCode.trim().equals("")) {
                            nextScreen = new Intent(this, Count.class);
                            nextScreen.putExtra("cuid", 0);
                            nextScreen.putExtra("Inventory", false);
                            startActivity(nextScreen);
                        } else {
                            Helper.showAlert(this, "Zalrafen Mobile",
                                    "There are no count types selected.");
                        }
                        break;
                    case LISTITEM_MESSAGES:
                        // Opens the route-level message list with customer 0 and invoice "0";
                        // branch and route fall back to 0 when adb is null.
                        nextScreen = new Intent(this, MessageList.class);
                        nextScreen.putExtra("MessageType", "R");
                        nextScreen.putExtra("Cuid", 0);
                        if (adb != null) {
                            nextScreen.putExtra("Branch", adb.getBranch());
                            nextScreen.putExtra("Route", adb.getRoute());
                        } else {
                            nextScreen.putExtra("Branch", 0);
                            nextScreen.putExtra("Route", 0);
                        }
                        nextScreen.putExtra("Invoice", "0");
                        startActivity(nextScreen);
                        break;
                    case LISTITEM_RETURN:
                        nextScreen = new Intent(this, CleanReturnList.class);
                        startActivity(nextScreen);
                        break;
                    case LISTITEM_CONNECT:
                        // The adb.close() here is balanced by the adb.open() in onActivityResult
                        // when Connect returns a result other than 2 or 3.
                        if (adb != null && adb.isOpen()) {
                            adb.close();
                        }
                        startActivityForResult(new Intent(this, Connect.class),
                                6);
                        break;
                    case LISTITEM_INQUIRY:
                        nextScreen = new Intent(this, Inquiry.class);
                        startActivity(nextScreen);
                        break;
                    case LISTITEM_MATSCAN:
                        if (InvoiceOperations.invoicesAvailable(adb)) {
                            nextScreen = new Intent(this, MatScan.class);
                            startActivity(nextScreen);
                        } else {
                            Helper.showAlert(this, "Zalrafen Mobile", "No invoices available");
                        }
                        break;
                    case LISTITEM_ROUTELISTS:
                        nextScreen = new Intent(this, RouteListsMain.class);
                        startActivity(nextScreen);
                        break;
                    case LISTITEM_SETTINGS:
                        // The screen is launched only from the callback passed to
                        // checkForBluetoothAccess, not right away.
                        checkForBluetoothAccess(new CallbackFunction() {
                            @Override
                            public void call() {
                                Intent tempIntent = new Intent(Home.this, Settings.class);
                                startActivity(tempIntent);
                            }
                        });
                        break;
                    case LISTITEM_BULK_ASSIGNMENT:
                        checkForBluetoothAccess(new CallbackFunction() {
                            @Override
                            public void call() {
                                openBulkAssignmentCustomerSearch();
                            }
                        });
                        break;
                    case LISTITEM_ASSIGN_SOIL_BAGS:
                        openAssignSoilBags();
                        break;
                    case LISTITEM_MAPS:
                        // nav is created on first use and then reused; an empty URL from
                        // getRouteAddressList does nothing.
                        if (nav == null) {
                            nav = new Navigation(adb);
                        }
                        String naviUrl = nav.getRouteAddressList();
                        if (!naviUrl.equals("")) {
                            nextScreen = new Intent(Intent.ACTION_VIEW, Uri.parse(naviUrl));
                            startActivity(nextScreen);
                        }
                        break;
                    case LISTITEM_CURTAINS:
                        nextScreen = new Intent(this, CurtainList.class);
                        startActivity(nextScreen);
                        break;
                    case LISTITEM_REPLACEMENTWO:
                        nextScreen = new Intent(this, ReplacementWO.class);
                        startActivity(nextScreen);
                        break;
                    case LISTITEM_UNLOAD:
                        nextScreen = new Intent(this, UnloadCartsCust.class);
                        startActivity(nextScreen);
                        break;
                    case LISTITEM_STARTEND:
                        // Not started asks to start; started but not ended asks to end; once both
                        // are set, the tap does nothing.
                        if (!RouteStarted) {
                            startRoute(true);
                        } else if (!RouteEnded) {
                            endRoute(true);
                        }
                        break;
                    case LISTITEM_CRM:
                        // This tile is only added when cf_CRMURL is non-empty, so the URI is
                        // parsed from that value.
                        nextScreen = new Intent(Intent.ACTION_VIEW, Uri.parse(so.cf_CRMURL));
                        startActivity(nextScreen);
                        break;
                }
            }
        }
    }

    /**
     * True when at least one rainvhhd row has hh_healthcare=1. COUNT(*) yields one row, whose
     * first column holds the count. The ImageAdapter constructor uses the result to decide whether
     * the Unload tile appears.
     */
    public boolean areHealthcareInvoicesOnRoute() {
        boolean retVal = false;
        Cursor crRainhh = adb.rawQuery("SELECT COUNT(*) AS Counter FROM rainvhhd WHERE hh_healthcare=1");
        int rainvhhdsCount = crRainhh.getCount();
        if (rainvhhdsCount > 0) {
            crRainhh.moveToFirst();
            int hcCount = crRainhh.getInt(0);
            if (hcCount > 0) {
                retVal = true;
            }
        }
        crRainhh.close();

        return retVal;
    }

    /**
     * Returns true if a route-list dialog was shown, which stops the tapped tile from opening.
     * Returns false when route lists are off, the MobileRouteLists table is absent, none are
     * available, or a single optional list was already dismissed for the day.
     */
    private boolean checkRouteLists(final int clickIcon) {
        int availableLists;
        if (so.rt_UseRouteLists && rlOps != null) {
            // Only the result is branched on: 0 or less shows nothing, 1 and 3 give optional-list
            // dialogs, and any other positive value gives the required-list dialog.
            availableLists = rlOps.CheckForAvailableRouteLists(true);

            if (availableLists > 0) {
                if (availableLists == 1) {
                    // A single optional list is skipped once DayInfo's IgnoreOptRouteStartList is
                    // 1, which the No button below sets.
                    int ignoreList = adb.getInt("SELECT IgnoreOptRouteStartList FROM DayInfo");

                    if (ignoreList == 1) {
                        return false;
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Zalrafen Mobile");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent routeListIntent = new Intent(Home.this, RouteLists.class);
                        routeListIntent.putExtra("ListType", Enumerations.RouteListTypes.RouteStart);
                        startActivity(routeListIntent);
                    }
                });

                if (availableLists == 1) {
                    builder.setMessage("There are optional route lists that can be completed before beginning the route. Do you wish to view the route lists now?");
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Stores the dismissal, then repeats the click with the bypass set, so
                            // the tapped tile opens right away and later taps skip this dialog.
                            adb.execSQL("UPDATE DayInfo SET IgnoreOptRouteStartList=1");
                            doClick(clickIcon, true);
                        }
                    });
                } else if (availableLists == 3) {
                    builder.setMessage("There are optional route lists that can be completed before beginning the route. Do you wish to view the route lists now?");
                    // For result 3, the negative button opens the route lists filtered with
                    // incompleteOnly; neither button opens the tapped tile.
                    builder.setNegativeButton("Provide Incomplete Codes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Intent routeListIntent = new Intent(Home.this, RouteLists.class);
                            routeListIntent.putExtra("ListType", Enumerations.RouteListTypes.RouteStart);
                            routeListIntent.putExtra("incompleteOnly", true);
                            startActivity(routeListIntent);
                        }
                    });
                } else {

                    // For any other positive result, No only closes the dialog, so the tile stays
                    // blocked until the lists are done.
                    builder.setMessage("There are required route lists that must be completed before beginning the route. Do you wish to view the route lists now?");
                    builder.setNegativeButton("No", null);
                }
                builder.show();
                return true;
            }
        }

        return false;
    }

    /**
     * With confirm set to true, the dialog's Yes calls startRoute(false). With false, it sets the
     * flag, stores the current date-time in route.StartedTime and refreshes the grid so tile 13
     * reads "End Route".
     */
    private void startRoute(boolean confirm) {
        if (confirm) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Zalrafen Mobile");
            builder.setMessage("Do you wish to start the route now?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startRoute(false);
                }
            });

            builder.setNegativeButton("No", null);
            builder.show();
        } else {
            RouteStarted = true;
            adb.execSQL("UPDATE route SET StartedTime='" + Helper.getDateTime() + "';");

            Toast.makeText(this, "Route Started", Toast.LENGTH_SHORT).show();
            ((ImageAdapter) gridview.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Works like startRoute, but for EndedTime; after the refresh, getView disables tile 13.
     */
    private void endRoute(boolean confirm) {
        if (confirm) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Zalrafen Mobile");
            builder.setMessage("Do you wish to end the route now?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    endRoute(false);
                }
            });

            builder.setNegativeButton("No", null);
            builder.show();
        } else {
            RouteEnded = true;
            adb.execSQL("UPDATE route SET EndedTime='" + Helper.getDateTime() + "';");

            Toast.makeText(this, "Route Ended", Toast.LENGTH_SHORT).show();
            ((ImageAdapter) gridview.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Limits the search to chipped items; the chosen customer comes back to onActivityResult under
     * code 17.
     */
    private void openBulkAssignmentCustomerSearch() {
        Intent customerSearchIntent = new Intent(Home.this, CustomerSearch.class);
        CustomerSearchOptions options = new CustomerSearchOptions();
        options.ChippedItemsOnly = true;
        customerSearchIntent.putExtra("Options", options);
        Home.this.startActivityForResult(customerSearchIntent, 17);
    }

    /**
     * Sorts the search by account, branch and customer; the result comes back under code 18.
     */
    private void openAssignSoilBags() {
        Intent customerSearchIntent = new Intent(Home.this, CustomerSearch.class);
        CustomerSearchOptions options = new CustomerSearchOptions();
        options.SortOrder = CustomerSearchOptions.SortOrderOptions.ACCOUNT_BRANCH_CUSTOMER;
        customerSearchIntent.putExtra("Options", options);
        Home.this.startActivityForResult(customerSearchIntent, 18);
    }

    /**
     * ImageAdapter is used to hold the images that are displayed in the gridview.
     */
    public class ImageAdapter extends BaseAdapter {

        // Fields
        // ------

        /**
         * arrays to hold the image resource ids and text
         */
        private int[] mThumbIds;
        private String[] mThumbTexts;
        /**
         * Visible tile indices in display order, so a grid position maps to an index into the two
         * arrays.
         */
        private Integer[] visibleList;

        // Constructors
        // ------

        /**
         * Constructor of the ImageAdapter instantiates the arrays, just including the available options based on the
         * system options available.
         */
        public ImageAdapter(Context c, SystemOptions so, boolean AllowConnect) {
            // Both arrays are parallel and follow the LISTITEM numbering; entry 13 of mThumbTexts
            // is rewritten in getView.
            mThumbIds = new int[]{
                    R.drawable.invoice,
                    R.drawable.settle,
                    R.drawable.soil,
                    R.drawable.count,
                    R.drawable.messages,
                    R.drawable.routeaudit,
                    R.drawable.connect,
                    R.drawable.inquiry,
                    R.drawable.matscan,
                    R.drawable.unload,
                    R.drawable.replwo,
                    R.drawable.curtains,
                    R.drawable.route_lists,
                    R.drawable.truck,
                    R.drawable.settings,
                    R.drawable.chart_2,
                    R.drawable.zalrafen,
                    R.drawable.bulk_assignment_icon,
                    R.drawable.assign_soil_bags
            };

            mThumbTexts = new String[]{
                    "Invoices",
                    "Settle",
                    "Soil",
                    "Count",
                    "Messages",
                    "Return",
                    "Connect",
                    "Inquiry",
                    "Mat Scan",
                    "Unload",
                    "Replacement WO",
                    "Curtains",
                    "Route Lists",
                    "Start Route",
                    "Settings",
                    "Map Route",
                    "CRM Web App",
                    "Bulk Assignment",
                    "Assign Soil Bags"
            };

            // Indices are added in ascending order, so the grid keeps LISTITEM order whatever is
            // hidden; rt_invoice adds both Invoices and Settle.
            ArrayList<Integer> list = new ArrayList<Integer>();

            if (so.rt_invoice) {
                list.add(0);
                list.add(1);
            }

            if (so.rt_soil) {
                list.add(2);
            }

            if (so.rt_count) {
                list.add(3);
            }

            // Messages shows whenever the table check passed, even with zero messages.
            if (lnRouteMessages != -1) {
                list.add(4);
            }

            if (so.rt_rteAudit) {
                list.add(5);
            }

            if (AllowConnect) {
                list.add(6);
            }

            if (so.rt_garminq) {
                list.add(7);
            }

            if (so.rt_MatScan) {
                list.add(8);
            }

            // Unload needs both the option and at least one healthcare invoice on the route.
            if (so.rt_Unload) {
                if (areHealthcareInvoicesOnRoute()) {
                    list.add(9);
                }
            }

            if (so.rt_ReplWO) {
                list.add(10);
            }

            if (so.rt_ScanCurtains) {
                list.add(11);
            }

            if (so.rt_UseRouteLists) {
                list.add(12);
            }

            if (so.rt_RequireRouteStartEnd) {
                list.add(13);
            }

            // Settings (14) is tied to rt_count, like the Count tile.
            if (so.rt_count) {
                list.add(14);
            }

            // Map Route (15) is the only tile that is always added.
            list.add(15);

            // CRM Web App (16) is added when cf_CRMURL is not empty.
            if (!so.cf_CRMURL.equals("")) {
                list.add(16);
            }

            // if bulk assignment is enabled, add the line item
            if (so.rt_CLBulkAssignmentOnSite) {
                list.add(17);
            }

            if (so.assign_soil_bags) {
                list.add(18);
            }

            visibleList = list.toArray(new Integer[list.size()]);
        }

        // Override Methods
        // ------

        /**
         * @see BaseAdapter#getCount()
         */
        public int getCount() {
            return visibleList.length;
        }

        /**
         * @see android.widget.BaseAdapter#getItem(int)
         */
        public Object getItem(int position) {
            return null;
        }

        /**
         * @see BaseAdapter#getItemId(int)
         */
        public long getItemId(int position) {
            // The id is the tile index, not the position.
            return visibleList[position];
        }

        /**
         * @see BaseAdapter#getView(int, View, ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {

            Integer tempId = visibleList[position];
            int itemNumber = tempId;

            // A new view is inflated on every call; convertView is not reused.
            View icon = getLayoutInflater().inflate(R.layout.home_icon, null);

            TextView tv = (TextView) icon.findViewById(R.id.icon_text);
            // Labels are rewritten inside mThumbTexts. The contains check still matches a suffixed
            // label, so "Messages (3)" becomes "Messages (5)" when the count changes, and plain
            // "Messages" at 0.
            if (mThumbTexts[itemNumber].contains("Messages") && lnRouteMessages != -1) {
                if (lnRouteMessages > 0) {
                    mThumbTexts[itemNumber] = "Messages (" + Integer.toString(lnRouteMessages).trim() + ")";
                } else {
                    mThumbTexts[itemNumber] = "Messages";
                }
            }

            // Same scheme for route lists; for example, a count of 2 gives "Route Lists (2)".
            if (mThumbTexts[itemNumber].contains("Route Lists") && RouteLists != -1) {
                if (RouteLists > 0) {
                    mThumbTexts[itemNumber] = "Route Lists (" + Integer.toString(RouteLists) + ")";
                } else {
                    mThumbTexts[itemNumber] = "Route Lists";
                }
            }

            // Tile 13's label follows the route state; after the route is ended it keeps "End
            // Route" and the view is disabled.
            if (itemNumber == 13) {
                if (!RouteStarted) {
                    mThumbTexts[itemNumber] = "Start Route";
                } else if (!RouteEnded) {
                    mThumbTexts[itemNumber] = "End Route";
                } else {
                    mThumbTexts[itemNumber] = "End Route";
                    icon.setEnabled(false);
                }
            }

            tv.setText(mThumbTexts[itemNumber]);
            ImageView iv = (ImageView) icon.findViewById(R.id.icon_image);
            iv.setImageResource(mThumbIds[itemNumber]);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // onItemClick reads this tag to find the tile index.
            icon.setTag(tempId);
            return icon;
        }
    }

    /**
     * RefreshListReceiver rebuilds the grid when a refresh broadcast arrives and the route message count has
     * changed.
     */
    public class RefreshListReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The snooze is cleared on every refresh broadcast. The grid is rebuilt only when the
            // count changes (for example, 2 to 5 rebuilds, 2 to 2 does not), and AllowConnect and
            // so are re-read first because the new adapter recomputes the tiles.
            if (intent.getAction().toString()
                    .equals("com.zalrafen.custom.intent.action.refreshhomelist") && msgOp != null) {
                msgOp.clearSnooze();
                int msgCount = msgOp.getTotalRouteMessageCount();
                if (lnRouteMessages != msgCount) {
                    Bundle extras = getIntent().getExtras();
                    AllowConnect = extras.getBoolean("AllowConnect");
                    so = adb.getSystemOptions();
                    lnRouteMessages = msgCount;
                    gridview.setAdapter(new ImageAdapter(Home.this, so, AllowConnect));
                }
            }
        }
    }

}
