/*
 * Retrieves a route's data for one branch, route and date from an office service into the local
 * database, then post-processes it. The branch-route and date choices come from the launching
 * intent, and a confirm dialog starts RetrieveHelperService at operation 4. The service's results
 * come back as broadcasts to RetrieveBroadcastReceiver. In incremental mode it steps through
 * numbered operations up to 59. In full mode it switches to 120, where the FullRetrieve task
 * downloads and imports a whole database. Both paths end in finishRetrieve, a background thread
 * that reports progress, errors and completion through backroundMessageHandler on the UI thread,
 * sharing pdialog, so, rdCount, Branch, Route and retrieveDate with the other paths.
 */
package com.zalrafen.forms.connect;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrafen.Main;
import com.zalrafen.R;
import com.zalrafen.classes.ZalrafenDecimal;
import com.zalrafen.classes.DeviceRegistered;
import com.zalrafen.classes.Enumerations;
import com.zalrafen.classes.InvoiceLineObject;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.operations.ConnectOperations;
import com.zalrafen.operations.Helper;
import com.zalrafen.operations.InvoiceDetailOperations;
import com.zalrafen.operations.InvoiceOperations;
import com.zalrafen.parents.ZalrafenApplication;
import com.zalrafen.parents.ZalrafenFormListener;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@SuppressWarnings("deprecation")
public class Retrieve extends ZalrafenFormListener implements View.OnClickListener {
	/**
	 * Branch and Route start from the launching intent and are replaced by ReloadDates whenever
	 * another branch-route entry is selected; they are sent with each service call and compared
	 * with the stored registration on completion.
	 */
	private int Branch, Route;
	/**
	 * Set to a new SystemOptions when operation 4 starts, then reloaded from the database at
	 * operation 8 or after a full download; its flags choose which operations run and which
	 * post-processing steps finishRetrieve does.
	 */
	private SystemOptions so;
	/**
	 * Created at operation 4, replaced by FullRetrieve while downloading, and dismissed by
	 * retrieveError or by the completion message.
	 */
	private ProgressDialog pdialog;
	/**
	 * retrieveDate is the readable date taken from the date spinner when Retrieve is clicked, and
	 * is converted to SQL form before any database call.
	 */
	private String retrieveDate, serviceURL, deviceName;
	/**
	 * Count returned by the service for operation 4; it must be above zero to continue, and is
	 * forwarded to every later service call and to connOp.finishRetrieve.
	 */
	private int rdCount = 0;
	/**
	 * Hold the last error so dialogShowError can show it after the user answers the first dialog.
	 */
	private String errorTitle = "", currentError = "";
	/**
	 * fullRetrieve stays true unless the intent carries a fullRetrieve extra set to false.
	 */
	private boolean mp_earlyRetrieve, fullRetrieve = true;
	/**
	 * Created on first use inside the finishRetrieve thread and reused afterwards.
	 */
	private ConnectOperations connOp;
	
	/**
	 * Message codes for backroundMessageHandler: set the progress text, report an error as a title
	 * and message pair, or report completion.
	 */
	private static final int bgMsgSet = 0;
	private static final int bgMsgError = 1;
	private static final int bgMsgComplete = 2;
	
	private TextView lblBranchRoute;
	private TextView lblBranchRouteSpinner;
	private Spinner spBranchRoute, spDate;
	private Button cmdRetrieve;
	RetrieveBroadcastReceiver retrieveReceiver = new RetrieveBroadcastReceiver();
	/**
	 * One comma-separated date list per branch-route entry, in the same order as the branch-route
	 * spinner after bindData sorts both.
	 */
	private String[] BranchRouteDatesList;
	
	@Override
	protected void setScreen() {
		setContentView(R.layout.retrieve);
	}
	
	@Override
	protected void initializeControls() {
		this.lblBranchRoute = findViewById(R.id.lblBranchRoute);
		this.lblBranchRouteSpinner = findViewById(R.id.lblBranchRouteSpinner);
		this.spBranchRoute = (Spinner) findViewById(R.id.spBranchRoute);
		this.spDate = (Spinner) findViewById(R.id.spDate);
		this.cmdRetrieve = findViewById(R.id.cmdRetrieve);
	}
	
	@Override
	protected void startEventHandlers() {
		this.cmdRetrieve.setOnClickListener(this);
		// Each selection reloads the date spinner and Branch and Route from the chosen entry.
		this.spBranchRoute.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				ReloadDates(i);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
	}
	
	@Override
	protected void registerBroadcastReceivers() {
		// Keeps the screen on while this form is open.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Listens for the success and fail actions that RetrieveBroadcastReceiver handles.
		final IntentFilter receiverFilter = new IntentFilter("com.zalrafen.custom.intent.action.service.fail");
		receiverFilter.addAction("com.zalrafen.custom.intent.action.service.success");
		// On API 33 and later the receiver is registered as not exported; on earlier versions,
		// senders must hold the app's own broadcast permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(retrieveReceiver, receiverFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(retrieveReceiver, receiverFilter, Enumerations.ZalrafenAction.OWN_BROADCAST_PERMISSION, null);
		}
	}
	
	@Override
	protected void unRegisterBroadcastReceivers() {
		unregisterReceiver(retrieveReceiver);
	}
	
	@Override
	protected void bindData() {
		Bundle bundle = getIntent().getExtras();
		Branch = bundle.getInt("Branch");
		Route = bundle.getInt("Route");
		serviceURL = bundle.getString("ServiceURL");
		this.lblBranchRoute.setText("Branch " + Integer.toString(Branch) + "  Route " + Integer.toString(Route));
		
		DeviceRegistered dr = ConnectOperations.deviceRegistered(this);
		String[] dateList = bundle.getStringArray("DateList");
		String[] branchRoutesList = bundle.getStringArray("BranchRoutesList");
		if (branchRoutesList != null && dateList != null && !dr.AdditionalRegistrations.isEmpty()) {
			//sort array
			String[][] sortedArray = new String[branchRoutesList.length][2];
			for (int i = 0; i < sortedArray.length; i++) {
				sortedArray[i] = new String[]{branchRoutesList[i], dateList[i]};
			}
			// Plain string comparison, so "10-1" sorts before "2-1".
			Arrays.sort(sortedArray, (a, b) -> a[0].compareTo(b[0]));
			for (int i = 0; i < sortedArray.length; i++) {
				branchRoutesList[i] = sortedArray[i][0];
				dateList[i] = sortedArray[i][1];
			}
			
			//prepare dates for the routes (before the selection below, whose listener reads them)
			if (dateList.length > 0) {
				// BranchRouteDatesList must be set before the selection below, because the
				// selection listener calls ReloadDates, which reads it; dateList becomes the first
				// entry's dates so the early-retrieve selection uses their count.
				BranchRouteDatesList = dateList;
				dateList = BranchRouteDatesList[0].split(",");
			}
			
			//load branch route to UI; the date spinner is filled by ReloadDates on selection
			ArrayAdapter aa = new ArrayAdapter(this, R.layout.spinner_entry, branchRoutesList);
			aa.setDropDownViewResource(R.layout.spinner_entry);
			this.spBranchRoute.setAdapter(aa);
			// The item-selected listener then calls ReloadDates, which fills the date spinner and
			// sets Branch and Route.
			this.spBranchRoute.setSelection(0);
		} else {
			//single registration
			this.lblBranchRouteSpinner.setVisibility(View.GONE);
			this.spBranchRoute.setVisibility(View.GONE);
			ArrayAdapter aa = new ArrayAdapter(this, R.layout.spinner_entry, dateList);
			aa.setDropDownViewResource(R.layout.spinner_entry);
			this.spDate.setAdapter(aa);
		}
		this.mp_earlyRetrieve = bundle.getBoolean("mp_earlyRetrieve");
		// Early retrieve selects the last date, e.g. index 2 when three dates are listed.
		if (mp_earlyRetrieve) {
			this.spDate.setSelection(dateList.length - 1);
		}
		if (bundle.containsKey("fullRetrieve")) {
			fullRetrieve = bundle.containsKey("fullRetrieve") && bundle.getBoolean("fullRetrieve");
		}
		// Sent with each service call so the office can tell which device is retrieving.
		deviceName = dr.DeviceName;
	}
	
	/**
	 * Yes starts the chain at operation 4 in full or incremental mode; No leaves the form as it
	 * is.
	 */
	DialogInterface.OnClickListener dialogConfirmRetrieve = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			switch (whichButton) {
				case DialogInterface.BUTTON_POSITIVE:
					// Yes button clicked
					if (fullRetrieve) {
						doFullRetrieve(4, false);
					} else {
						doRetrieve(4, false);
					}
					break;
				
				case DialogInterface.BUTTON_NEGATIVE:
					// No button clicked, do nothing
					break;
			}
		}
	};
	
	/**
	 * Runs on the UI thread, from the receiver or the message handler; it closes the progress
	 * dialog, keeps the error text, and asks whether to show the details.
	 */
	private void retrieveError(String title, String text) {
		pdialog.dismiss();
		
		errorTitle = title;
		currentError = text;

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage("An error has occurred.\n\nPlease try retrieving again.\n\nDo you wish to see the error message?");
        dialog.setTitle(title);
        dialog.setPositiveButton("Yes", dialogShowError);
        dialog.setNegativeButton("No", dialogShowError);
        dialog.show();
	}
	
	/**
	 * Only Yes shows the stored error; No just closes the dialog.
	 */
	DialogInterface.OnClickListener dialogShowError = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			switch (whichButton) {
				case DialogInterface.BUTTON_POSITIVE:
					//yes clicked
					Helper.showAlert(Retrieve.this, errorTitle, currentError);
					break;
			}
		}
	};

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.cmdRetrieve:
                this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				
				// The date is read at click time, so changing the spinner after the confirm dialog
				// opens has no effect on this retrieve.
				retrieveDate = spDate.getSelectedItem().toString();
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setMessage("Retrieve data for " + retrieveDate + " Branch " + Integer.toString(Branch) + " Route " + Integer.toString(Route) + " from office?");
                dialog.setPositiveButton("Yes", dialogConfirmRetrieve);
                dialog.setNegativeButton("No", dialogConfirmRetrieve);
                dialog.show();
				break;
		}
	}
	
	/**
	 * Operation 4 opens the progress dialog and resets the options; later operations just change
	 * its text. moreResultsLeft goes to the service as repeatPull, and the receiver passes it back
	 * unchanged when the service reports more rows for the same operation.
	 */
	private void doRetrieve(int currentOperation, boolean moreResultsLeft) {
		
		if (currentOperation == 4) {
			//show status message
			pdialog = ProgressDialog.show(Retrieve.this, "", "Preparing Data...", true);
			so = new SystemOptions();
		} else {
			pdialog.setMessage(RetrieveHelperService.Operation.getOperationDescription(currentOperation) + "...");
		}
		
		//call retrieve service
		final Intent service = new Intent(Retrieve.this, RetrieveHelperService.class);
		service.putExtra("CurrentOperation", currentOperation);
		service.putExtra("URL", serviceURL);
		service.putExtra("Branch", Branch);
		service.putExtra("Route", Route);
		service.putExtra("Date", retrieveDate);
		service.putExtra("rdCount", rdCount);
		service.putExtra("repeatPull", moreResultsLeft);
		service.putExtra("deviceName", deviceName);
		startService(service);
	}
	
	/**
	 * Same start as doRetrieve, but the service is always asked for operation 4 and gets no
	 * rdCount or repeatPull; it is only called with 4 in this form.
	 */
	private void doFullRetrieve(int currentOperation, boolean moreResultsLeft) {
		
		if (currentOperation == 4) {
			//show status message
			pdialog = ProgressDialog.show(Retrieve.this, "", "Preparing Data...", true);
			so = new SystemOptions();
		} else {
			pdialog.setMessage(RetrieveHelperService.Operation.getOperationDescription(currentOperation) + "...");
		}

		//call retrieve service
		final Intent service = new Intent(Retrieve.this, RetrieveHelperService.class);
		service.putExtra("CurrentOperation", 4);
		service.putExtra("URL", serviceURL);
		service.putExtra("Branch", Branch);
		service.putExtra("Route", Route);
		service.putExtra("Date", retrieveDate);
		service.putExtra("deviceName", deviceName);
		startService(service);
	}
	
	/**
	 * Post-processing runs on a new thread, so it never touches views; progress, errors and
	 * completion are posted to backroundMessageHandler. An error step returns after errorProc, so
	 * completion is not sent; when invoice options are off, every step is skipped and completion
	 * is sent at once.
	 */
	private void finishRetrieve() {
		//runs in a background thread; progress messages are posted to the UI handler
		Runnable doBackGroundThreadProcessing = new Runnable() {
			public void run() {
				//clean up and make indexes
				if (so.rt_invoice) {
					if (connOp == null)
						connOp = new ConnectOperations(adb);
					
					// Indexes, daily count records and designer-program flags are built only in
					// incremental retrieves.
					if (!fullRetrieve) {
						setMessage("Creating indexes...");
						connOp.createIndexes(so);
					}
					
					if (!fullRetrieve && (so.rt_count || so.rt_garminq)) {
						connOp.createcountDaily();
					}
					
					if (!fullRetrieve && so.rt_invoice) {
						connOp.flagDesignerPrograms();
					}
					
					//process potential chipped linen
					if (so.rt_ChippedLinen) {
						//parse bundle numbers into array
						setMessage("Processing Chipped Linen Bundles...");
						InvoiceOperations.processChippedLinenBundles(adb, so);
						
						//recalculate lines that can assign bundles
						if (so.rt_ChippedRecalculate) {
							setMessage("Recalculating Chipped Linen Lines...");
							try {
								InvoiceDetailOperations idOp = new InvoiceDetailOperations(adb);
								// Each line that can assign bundles has its adjustment quantity
								// matched to the chipped-linen bundles already assigned to it.
								InvoiceLineObject[] lines = idOp.getChippedLinenLines();
								if (lines != null && lines.length > 0) {
									String lastInvKey = lines[0].hd_invoice;
									String lastInvKeyDate = lines[0].hd_date;
									for (int i = 0; i < lines.length; i++) {
										setMessage("Recalculating Line " + Integer.toString(i + 1) + "/" + Integer.toString(lines.length) + "...");
										
										//recalculate
										if (lines[i].CanAssignBundles()) {
											// Price type 17 selects the old calculation, except
											// for the customer-list value checked here when the
											// invoice belongs to a customer that isASACustomer
											// reports, which switches to the adjusted calculation.
											boolean oldCalc = lines[i].hd_pr_type == 17;
                                            boolean adjCalc = false;
                                            if (oldCalc) {
                                                if (so.cust == Enumerations.CustList.Morgan) {
                                                    adjCalc = idOp.isASACustomer(lines[i].hd_invoice, lines[i].hd_date);
                                                    if (adjCalc)
                                                        oldCalc = false;
                                                }
                                            }
											lines[i].hd_adj_cd = lines[i].hd_trn_cd;	//always use the transaction code as the adjustment code
											ZalrafenDecimal lineStAdj = lines[i].hd_st_adj;
											ZalrafenDecimal lineGstAdj = lines[i].hd_gst_adj;
											
											//check for bundle adjustment
											int existingAdjustments = idOp.previouslyAssignedChippedLinen(lines[i].hd_invoice, lines[i].hd_date, lines[i].hd_sku, lines[i].hd_size_a, lines[i].hd_size_b, lines[i].hd_empl, lines[i].hh_cuid, lines[i].hd_duid, lines[i].hd_ItemID);
											if (existingAdjustments > 0) {
												// Makes transaction plus adjustment equal the
												// assigned count, e.g. transaction 10, adjustment 0
												// and 8 assigned gives adjustment -2, and the line
												// is adjusted.
												if ((lines[i].hd_trn_qty + lines[i].hd_adj_qty) != existingAdjustments) {
													lines[i].hd_adj_qty = existingAdjustments - lines[i].hd_trn_qty;
													idOp.adjustLine(lines[i], oldCalc, adjCalc, true, true, true);
												}
											}
										}
										
										//see if we need to move to next invoice
										if (i != lines.length - 1 && (!lastInvKey.equals(lines[i + 1].hd_invoice) || !lastInvKeyDate.equals(lines[i + 1].hd_date))) {
											lastInvKey = lines[i + 1].hd_invoice;
											lastInvKeyDate = lines[i + 1].hd_date;
										}
									}
								}
							} catch (Exception ex) {
								errorProc("Error checking adjustments", ex.getMessage());
								return;
							}
						}
					}
					
					//check for adjustments
					if (so.rt_wtd) {
						setMessage("Checking Adjustments...");
						try {
							InvoiceDetailOperations idOp = new InvoiceDetailOperations(adb);
							// Lines are grouped by invoice and date; changed lines are saved, and
							// each invoice's charges are recalculated once, after its last line,
							// if any of its lines changed.
							InvoiceLineObject[] lines = idOp.getPT4Freq8Lines();
							if (lines != null && lines.length > 0) {
								boolean hasChanges = false;
								String lastInvKey = lines[0].hd_invoice;
								String lastInvKeyDate = lines[0].hd_date;
								for (int i = 0; i < lines.length; i++) {
									setMessage("Checking Adjustments " + Integer.toString(i + 1) + "/" + Integer.toString(lines.length) + "...");
									//adjust line
									boolean adjusted = false;
									lines[i].hd_adj_cd = lines[i].hd_trn_cd; //always use the transaction code as the adjustment code
									// Captured before adjustLine, which may replace them, so they
									// can be restored below.
									ZalrafenDecimal lineStAdj = lines[i].hd_st_adj;
									ZalrafenDecimal lineGstAdj = lines[i].hd_gst_adj;
									if (idOp.adjustLine(lines[i], false, false, true, false, false)) {
										//charge actually changed
										adjusted = true;
									}
									
									if (adjusted) {
										hasChanges = true;
										
										// A nonzero original amount with a zero original quantity
										// is an amount-only adjustment; its amount and the taxes
										// captured before adjustLine are restored before saving.
										if (!lines[i].hd_adj_amtorig.isEqualTo(0) && lines[i].hd_adj_qtyorig == 0) {
											//keep the original adjustment amount and taxes
											lines[i].hd_adj_amt = lines[i].hd_adj_amtorig;
											lines[i].hd_st_adj = lineStAdj;
											lines[i].hd_gst_adj = lineGstAdj;
										}
										
										idOp.saveLineChanges(lines[i], false, false, false, false);
									}
									
									//check for end of invoice
									if (i == lines.length - 1 || !lastInvKey.equals(lines[i + 1].hd_invoice) || !lastInvKeyDate.equals(lines[i + 1].hd_date)) {
										if (hasChanges) {
											hasChanges = false;
											//recalculate the invoice charges
											InvoiceOperations.RecalculateCharges(adb, so, lastInvKey, lastInvKeyDate);
										}
									}
									
									//see if we need to move to next invoice
									if (i != lines.length - 1 && (!lastInvKey.equals(lines[i + 1].hd_invoice) || !lastInvKeyDate.equals(lines[i + 1].hd_date))) {
										lastInvKey = lines[i + 1].hd_invoice;
										lastInvKeyDate = lines[i + 1].hd_date;
										hasChanges = false;
									}
								}
							}
						} catch (Exception ex) {
							errorProc("Error checking adjustments", ex.getMessage());
							return;
						}
					}
					
					if (so.onARA2T && so.rt_RecalcWeekSM) {
						setMessage("Checking Minimums...");
						try {
							// Invoices with a weekly stop minimum and a nonzero stop minimum have
							// their charges recalculated one by one.
							Bundle[] invoiceList = adb.getRecords("SELECT hh_invoice, hh_date FROM rainvhhd WHERE hh_WeeklyStopMin=1 AND hh_stopmin<>0");
							if (invoiceList != null && invoiceList.length > 0) {
								for (int i = 0; i < invoiceList.length; i++) {
									setMessage("Checking Minimums " + Integer.toString(i + 1) + "/" + Integer.toString(invoiceList.length) + "...");
									
									InvoiceOperations.RecalculateCharges(adb, so, invoiceList[i].getString("hh_invoice"), invoiceList[i].getString("hh_date"));
								}
							}
						} catch (Exception ex) {
							errorProc("Error checking minimums", ex.getMessage());
							return;
						}
					}
					
					if (fullRetrieve) {
						if (adb.checkTable("amRouteMessaging")) {
							// A full retrieve removes the route message telling the driver to
							// retrieve again.
							adb.execSQL("DELETE FROM amRouteMessaging WHERE rm_lvl = 'R'  AND rm_msg='This device did not retrieve correctly. Please retrieve again.';");
						}
					}
					
					//download updated sound files to the SD card, one per update column
					if (so.rt_CopySoundsToHandheld) {
						String retrieveError = null;
						// Each of the four update columns is a sound code by position; a date of
						// 1900-01-01 deletes the local file, and any other date downloads the file
						// when it is missing or older than that date.
						Cursor c = adb.rawQuery("SELECT ma_servCodeUpdate, ma_notOnFileUpdate, ma_pullGarmUpdate, ma_duplicateScanUpdate FROM inmaster");
						c.moveToFirst();
						for (int soundCode = 0; soundCode < c.getColumnCount(); soundCode++) {
							try {
								String updateTime = c.getString(soundCode);
								File f = new File(Helper.getSDCardPath(), Helper.getSoundFilename(soundCode));
								if (!updateTime.equals("1900-01-01")) {
									Date modDate = Helper.ParseDateTimeAsDate(updateTime);
									if (!f.exists() || modDate.after(new Date(f.lastModified()))) {
										retrieveError = RetrieveSoundFile(serviceURL, soundCode);
									}
								} else {
									//just delete it if exists
									if (f.exists()) {
										f.delete();
									}
								}
							} catch (Exception e) {
								// The cursor is closed on each exit path, including both error
								// returns.
								c.close();
								errorProc("Error retrieving sound file", e.getMessage());
								return;
							}
							// The loop stops at the first sound file whose download returns an
							// error text.
							if (retrieveError != null) {
								c.close();
								errorProc("Error retrieving sound file", retrieveError);
								return;
							}
						}
						c.close();
					}
					
					String sqlDate = Helper.readableDateToSQLDate(retrieveDate);
					// Records the finished retrieve for this branch, route, SQL date and rdCount.
					connOp.finishRetrieve(Branch, Route, sqlDate, rdCount, fullRetrieve);
				}
				
				// Reached when no step returned early, including when invoice options are off.
				completeProc();
			}
			private void setMessage(String msg) {
				// Message.obtain targets the handler, which handles the message on the thread it
				// was created on.
				backroundMessageHandler.sendMessage(Message.obtain(backroundMessageHandler, bgMsgSet, msg));
			}
			private void errorProc(String title, String msg) {
				backroundMessageHandler.sendMessage(Message.obtain(backroundMessageHandler, bgMsgError, new String[] { title, msg }));
			}
			private void completeProc() {
				backroundMessageHandler.sendMessage(Message.obtain(backroundMessageHandler, bgMsgComplete));
			}
		};
		Thread doBackGroundThreadProcessingThread = new Thread(doBackGroundThreadProcessing);
		doBackGroundThreadProcessingThread.start();
	}
	
	/**
	 * Returns null on success or an error text. It sends the device id and either the stored API
	 * key or a generated code, saves any new key from the response, treats the first read chunk as
	 * the server's status text, and writes every later chunk to the sound file.
	 */
	private String RetrieveSoundFile(String sourceURL, int fileCode) {
		HttpURLConnection urlConnection = null;
		InputStream input = null;
		OutputStream output = null;
		try {
			String outputFilename = Helper.getSoundFilename(fileCode);
			// A code with no filename is rejected before any network call.
			if (outputFilename == null) {
				return "Invalid file code: " + fileCode;
			}
			URL url = new URL(sourceURL + "Service.svc/RetrieveSoundFile?file=" + fileCode);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			// Add authentication headers
			SharedPreferences sharedPrefs = getSharedPreferences("Reg", 0);
			String apiKey = sharedPrefs.getString("ApiKey", null);
			String deviceId = sharedPrefs.getString("DeviceID", null);
			if (deviceId != null)
				urlConnection.setRequestProperty("x-device-id", deviceId);
			if (apiKey != null)
				urlConnection.setRequestProperty("x-api-key", apiKey);
			else {
				// The generated code is today's date as yyyyMMdd, then the device id, then the
				// customer code; it stays empty when the application has no database.
				String todayDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
				String generatedKey = "";
				ZalrafenApplication aa = (ZalrafenApplication) getApplicationContext();
				if (aa != null && aa.adb != null)
					generatedKey = todayDate + deviceId + aa.adb.getSystemOptions().CustomerCode;
				urlConnection.setRequestProperty("x-generated-code", generatedKey);
			}
			urlConnection.connect();
			// Save the API key returned by the server, if any
			String generatedApiKey = urlConnection.getHeaderField("x-generated-api-key");
			if (generatedApiKey != null && !generatedApiKey.isEmpty()) {
				saveApiKey(generatedApiKey);
			}
			input = new BufferedInputStream(urlConnection.getInputStream());
			File localFile = new File(Helper.getSDCardPath(), outputFilename);
			output = new FileOutputStream(localFile);
			byte data[] = new byte[1024];
			int count;
			String serverMessage = "";
			boolean readServerMessage = true;
			while ((count = input.read(data)) != -1) {
				if (readServerMessage) {
					serverMessage = new String(data, "UTF-8").trim();
					readServerMessage = false;
				} else {
					output.write(data, 0, count);
				}
			}
			output.flush();
			output.close();
			input.close();
			// Any status text other than Success becomes the returned error, with the server's
			// text appended.
			if (!serverMessage.equals("Success")) {
				return "Unable to load sound file.\n\n" + serverMessage;
			}
			return null;
		} catch (Exception ex) {
			//error
			return "Error retrieving sound file.\n\n" + ex.getMessage();
		} finally {
			closeQuietly(output);
			closeQuietly(input);
			if (urlConnection != null)
				urlConnection.disconnect();
		}
	}
	/**
	 * Built when the activity is constructed, so it handles messages on the main thread, where the
	 * dialogs and progress text can be changed.
	 */
	private final Handler backroundMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what) {
			case bgMsgSet:
				pdialog.setMessage((String)msg.obj);
				break;
			case bgMsgError:
				String[] msgParams = (String[])msg.obj;
				retrieveError(msgParams[0], msgParams[1]);
				break;
			case bgMsgComplete:
				// Completion closes the progress dialog, shows the final dialog, and resets the
				// saved session values in the Count, MatAssign, MileageEntry and Soil preference
				// files to zero or empty.
				pdialog.hide();
				pdialog.dismiss();

                AlertDialog.Builder dialog = new AlertDialog.Builder(Retrieve.this);
                dialog.setMessage("Retrieve Complete!");
                dialog.setTitle("Zalrafen Mobile");
                dialog.setPositiveButton("Ok", dialogComplete);
                dialog.show();
				
				//reset shared preferences
				SharedPreferences prefs = getSharedPreferences("Count", 0);
				SharedPreferences.Editor ed = prefs.edit();
				ed.putInt("lnSesVS", 0);
				ed.putInt("lnSesNOF", 0);
				ed.putInt("lnSesDup", 0);
				ed.putInt("lnSesRP", 0);
				ed.putInt("lnSesSC", 0);
				ed.putString("countType", "");
				ed.putString("lsServCode", "");
				ed.putString("lsTranCode", "");
				ed.putString("GarmID", "");
				ed.commit();
				prefs = getSharedPreferences("MatAssign", 0);
				ed = prefs.edit();
				ed.putInt("Position", 0);
				ed.putInt("Top", 0);
				ed.putString("MatRFID", "");
				ed.commit();
				prefs = getSharedPreferences("MileageEntry", 0);
				ed = prefs.edit();
				ed.putString("txtVehicleID", "");
				ed.putString("txtInitials", "");
				ed.putString("txtEndingMileage", "");
				ed.putString("txtGallonsPumped", "");
				ed.putString("txtTotalCost", "");
				ed.commit();
				prefs = getSharedPreferences("Soil", 0);
				ed = prefs.edit();
				ed.putInt("SoilCustListPosition", 0);
				ed.putInt("SoilCustListTop", 0);
				ed.putInt("SoilItemsListPosition", 0);
				ed.putInt("SoilItemsListTop", 0);
				ed.putString("SoilItemsListLastInvoice", "");
				ed.commit();
				
				//swap the registration if the retrieved branch route differs from the stored one
				prefs = getSharedPreferences("Reg", 0);
				ed = prefs.edit();
				String branch = prefs.getString("Branch", "");
				String route = prefs.getString("Route", "");
				String addlReg = prefs.getString("AdditionalRegistrations", "");
				boolean regChange = false;
				if (!(Integer.parseInt(branch) == Branch)) {
					ed.putString("Branch", String.valueOf(Branch));
					regChange = true;
				}
				if (!(Integer.parseInt(route) == Route)) {
					ed.putString("Route", String.valueOf(Route));
					regChange = true;
				}
				if (regChange) {
					List<String> elements = new ArrayList<>(Arrays.asList(addlReg.split(", ")));
					String oldReg = String.valueOf(Branch) + '-' + String.valueOf(Route);
				  // Removes only the first matching entry; if the pair is not listed, nothing is
				  // removed.
				  elements.remove(oldReg);
					String newReg = branch + '-' + route;
					elements.add(newReg);
					String result = String.join(", ", elements);
					ed.putString("AdditionalRegistrations", result);
				}
				ed.commit();
				
				break;
			}
		}
	};
	/**
	 * OK opens Main, sets result code 2 and closes this form.
	 */
	DialogInterface.OnClickListener dialogComplete = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
            switch (whichButton) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Ok button clicked
					Intent intent = new Intent(Retrieve.this, Main.class);
					Retrieve.this.startActivity(intent);
					setResult(2);
					finish();
					
                    break;

                default:
                    break;
            }
        }
    };
	
	/**
	 * Started by the receiver for operation 120; it downloads a database file into the app's files
	 * directory, imports it, reloads the options, and on success hands over to finishRetrieve. An
	 * empty error string means success.
	 */
	class FullRetrieve extends AsyncTask<String, String, String> {
		String error;
		boolean start;
		
		@Override
		protected String doInBackground(String... f_url) {
			HttpURLConnection urlConnection = null;
			InputStream input = null;
			OutputStream output = null;
			try {
				error = "";
				URL url = new URL(f_url[0]);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				// Add authentication headers
				SharedPreferences sharedPrefs = getSharedPreferences("Reg", 0);
				String apiKey = sharedPrefs.getString("ApiKey", null);
				String deviceId = sharedPrefs.getString("DeviceID", null);
				if (deviceId != null)
					urlConnection.setRequestProperty("x-device-id", deviceId);
				if (apiKey != null)
					urlConnection.setRequestProperty("x-api-key", apiKey);
				else {
					String todayDate = new SimpleDateFormat("yyyyMMdd").format(new Date());
					String generatedKey = "";
					ZalrafenApplication aa = (ZalrafenApplication) getApplicationContext();
					if (aa != null && aa.adb != null)
						generatedKey = todayDate + deviceId + aa.adb.getSystemOptions().CustomerCode;
					urlConnection.setRequestProperty("x-generated-code", generatedKey);
				}
				urlConnection.connect();
				// Save the API key returned by the server, if any
				String generatedApiKey = urlConnection.getHeaderField("x-generated-api-key");
				if (generatedApiKey != null && !generatedApiKey.isEmpty()) {
					saveApiKey(generatedApiKey);
				}
				// Used for the percentage, e.g. 51200 of 102400 bytes gives 50.
				int fileLength = urlConnection.getContentLength();
				input = new BufferedInputStream(urlConnection.getInputStream());
				File localDb = new File(getFilesDir(), "Zalrafen.db");
				output = new FileOutputStream(localDb);
				byte data[] = new byte[1024];
				long total = 0;
				int count;
				String serverMessage = "";
				boolean readServerMessage = true;
				// The first chunk is the server's status text and also signals the switch from the
				// spinner to the horizontal bar; its bytes still count in total.
				while ((count = input.read(data)) != -1) {
					total += count;
					if (readServerMessage) {
						publishProgress("start"); //sign
						serverMessage = new String(data, "UTF-8").trim();
						readServerMessage = false;
					} else {
						// writing data to file
						output.write(data, 0, count);
						// total is a long, so total * 100 does not overflow an int for large
						// files.
						publishProgress("" + (int) ((total * 100) / fileLength));
					}
				}
				output.flush();
				output.close();
				input.close();
				if (!serverMessage.equals("Success")) {
					error = "Unable to load new database.\n\n" + serverMessage;
					return null;
				}
				
				// Tells the UI to switch back to a spinner for the post-processing.
				publishProgress("finish");
				
				if (!localDb.exists()) {
					error = "Unable to load new database.";
					return null;
				}
				
				//replace the local database with the downloaded file
				adb.importDatabase(localDb.getAbsolutePath());
				
				//refresh system options
				so = adb.getSystemOptions();
			} catch (Exception e) {
				error = "Error retrieving.\n\n" + e.getMessage();
				return null;
			} finally {
				closeQuietly(output);
				closeQuietly(input);
				if (urlConnection != null)
					urlConnection.disconnect();
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(String... progress) {
			//update progress bar
			if (progress[0].equals("start")) {
				pdialog.hide();
				pdialog.dismiss();

				pdialog = new ProgressDialog(Retrieve.this);
				pdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				pdialog.setMessage("Downloading database...");
				pdialog.setCancelable(false);
				pdialog.show();
				start = true;
			} else if (progress[0].equals("finish")) {
				pdialog.hide();
				pdialog.dismiss();

				pdialog = new ProgressDialog(Retrieve.this);
				pdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pdialog.setMessage("Finishing retrieve operations...");
				pdialog.setCancelable(false);
				pdialog.show();
			} else if (start) {
				pdialog.setProgress(Integer.parseInt(progress[0]));
			}
		}
		
		@Override
		protected void onPostExecute(String file_url) {
			//dismiss or show error
			boolean good = error.trim().equals("");
			if (good) {
				//run finish retrieve; its completion message shows the dialog
				finishRetrieve();
				return;
			}
			pdialog.hide();
			pdialog.dismiss();
			
			AlertDialog.Builder dialog = new AlertDialog.Builder(Retrieve.this);
			if (good) {
				dialog.setMessage("Retrieve Complete!");
			} else {
				dialog.setMessage(error);
			}
			dialog.setTitle("Zalrafen Mobile");
			// On error, OK only closes the dialog and the form stays open.
			dialog.setPositiveButton("Ok", good ? dialogComplete : null);
			dialog.show();
		}
	}
	
	/**
	 * Parses the selected "branch-route" text, e.g. "12-7" gives Branch 12 and Route 7, and loads
	 * the dates at the same index, relying on bindData's sorting to keep both lists aligned.
	 */
	private void ReloadDates(int index){
		String[] Vals=spBranchRoute.getSelectedItem().toString().split("-");
		Branch=Integer.parseInt(Vals[0]);
		Route=Integer.parseInt(Vals[1]);
		String[] dateList = BranchRouteDatesList[index].split(",");
		ArrayAdapter aa = new ArrayAdapter(this, R.layout.spinner_entry, dateList);
		aa.setDropDownViewResource(R.layout.spinner_entry);
		this.spDate.setAdapter(aa);
		if (mp_earlyRetrieve) {
			this.spDate.setSelection(dateList.length - 1);
		}else{
			this.spDate.setSelection(0);
		}
	}
	
	/**
	 * Closes and ignores any exception; used in finally blocks after the streams may already have
	 * been closed.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception ignored) {
			}
		}
	}
	
	/**
	 * apply writes in the background; the stored key is sent instead of the generated code on
	 * later requests.
	 */
	private void saveApiKey(String apiKey) {
		if (apiKey != null && !apiKey.isEmpty()) {
			SharedPreferences prefs = getSharedPreferences("Reg", 0);
			prefs.edit().putString("ApiKey", apiKey).apply();
		}
	}
	
	/**
	 * On success, runs checks for the finished operation and picks the next one; on failure, shows
	 * the error under that operation's description.
	 */
	public class RetrieveBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final Bundle extras = intent.getExtras();
			final int operation = extras.getInt("CurrentOperation");
			boolean moreResultsLeft = extras.getBoolean("moreResultsLeft");
			
			if (intent.getAction().toString().equals("com.zalrafen.custom.intent.action.service.success")) {
				//retrieve data success, check for more rows to pull
				int nextOperation = operation;
				try {
					switch (operation) {
						case 120:
							//full retrieve: download the prepared database
							String[] url = new String[]{extras.getString("sourceURL") + "FullRetrieve?Branch=" + extras.getString("branch") + "&Route=" + extras.getString("route") + "&date=" + extras.getString("date")};
							new FullRetrieve().execute(url);
							return;
						case 4:
							//start of retrieve: check the day info returned by the service
							rdCount = extras.getInt("rdCount");
							String errorStr = extras.getString("Error");
							if (!errorStr.trim().equals("")) {
								retrieveError("Error Preparing Data", errorStr);
								return;
							}
							
							if (rdCount <= 0) {
								//no data received
								retrieveError("Error Preparing Data", "No data available to retrieve");
								return;
							}
							//get db location and save to local var to use during retrieve
							String dbLocation = extras.getString("DBLoc");
							adb.setDatabaseLocation(dbLocation);
							
							//create dayinfo record locally
							String sqlDate = Helper.readableDateToSQLDate(retrieveDate);
							if (!adb.createDayInfo(Branch, Route, sqlDate, rdCount)) {
								retrieveError("Error Preparing Data", "No data available to retrieve");
								return;
							}
							
							break;
						case 8:
							//get system options for checking
                            so = adb.getSystemOptions();
							
							//invoice options must be turned on
							if (!so.rt_invoice) {
								Helper.showAlert(Retrieve.this, "Invalid Route", "Invoice Options Not Turned On");
								pdialog.dismiss();
								return;
							}
							break;
					}
					
					//figure next operation to do
					if (fullRetrieve && operation == 4)
					{
						// Full mode goes from operation 4 straight to the database download.
						nextOperation = 120;
					}
					else if (operation != 59) {
						// The operation number advances only when the last call returned no more
						// rows; otherwise the same operation runs again for the next page.
						if (!moreResultsLeft) {
							nextOperation++;
						}
						// Operations the options rule out are skipped, and their table, named
						// without the PULL_ prefix, is deleted, e.g. after 10 finishes, 11 is
						// cleared and 12 tried when 11 is not allowed.
						while (!RetrieveHelperService.Operation.CanDoOperation(nextOperation, so.onARA20, so.rt_invoice, so.rt_count, so.rt_cashDelay, so.rt_serviceNotes, so.rt_garminq, so.rt_wo, so.rt_sizeChange, so.rt_rteAudit, so.rt_MatScan, so.rt_mileentry, so.rt_Unload, so.rt_ReplWO, so.rt_ChangeRoute, so.rt_openWo, so.rt_ancillary, so.rt_ScanCurtains, so.rt_ChippedLinen, so.rt_RealTimeGarmScans, so.rt_SC_Auto, so.rt_activeURI, so.rt_GarmentVerification, so.assign_soil_bags)) {
							//clear the table of a skipped operation
							adb.deleteTable(RetrieveHelperService.Operation.getTableName(nextOperation).replace("PULL_", ""));
							
							nextOperation++;
						}
					}
					//do retrieve or finish
					if (nextOperation == 59) {
						//complete retrieve
						finishRetrieve();
					} else {
						//recast, could get next page if moreResultsLeft is true
						doRetrieve(nextOperation, moreResultsLeft);
					}
				} catch (Exception ex) {
					//show error
					retrieveError("Error " + RetrieveHelperService.Operation.getOperationDescription(nextOperation), ex.getMessage());
				}
			} else if (intent.getAction().toString().equals("com.zalrafen.custom.intent.action.service.fail")) {
				String errorStr = extras.getString("ErrorMessage");
				
				//show error
				retrieveError("Error " + RetrieveHelperService.Operation.getOperationDescription(operation), errorStr);
			}
		}
	}
}
