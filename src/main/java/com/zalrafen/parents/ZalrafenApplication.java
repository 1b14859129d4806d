/*
 * Application-wide owner of the open ZalrafenDB connection and the cached SystemOptions, and host
 * of the permission flows that the form and list base classes forward to. onCreate opens the
 * database and loads the options, and onTerminate closes it. Each permission helper builds a
 * PermissionUtil request, stores it in permissionRequest, then asks with its request code.
 * handleRequestPermissionsResult routes the activity's result back to that stored request, so
 * results always go to whichever request was started last. Tracking starts and stops the
 * MobileVisionService alarm through PendingIntents built the same way (request code 0, same
 * service), so cancel matches what was scheduled.
 */
package com.zalrafen.parents;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.zalrafen.classes.Enumerations;
import com.zalrafen.classes.SystemOptions;
import com.zalrafen.database.ZalrafenDB;
import com.zalrafen.mobilevision.MobileVisionService;
import com.zalrafen.operations.Helper;
import com.zalrafen.operations.PermissionUtil.CallbackFunction;
import com.zalrafen.operations.PermissionUtil.DeniedCallbackFunction;
import com.zalrafen.operations.PermissionUtil.PermissionUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ZalrafenApplication extends Application {

	//region Public Members
	public ZalrafenDB adb;
	/**
	 * Snapshot taken by refreshSystemOptions; it changes only when that method runs again, while
	 * startMobileVisionTracking reads a fresh copy from adb instead.
	 */
	public SystemOptions so;
	//endregion

	//region Private Fields
	private final String ERROR_CANT_MAKE_CALL = "Unable to make call, permissions not granted";
	/**
	 * Latest pending permission request. It is null until the first helper runs, and each new
	 * request overwrites it.
	 */
	private PermissionUtil.PermissionRequestObject permissionRequest;
	//endregion

	//region Public Constants
	public static final int MAKE_PHONE_CALL_REQUEST_CODE = 100;
	public static final int WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 200;
	/**
	 * The three location codes both tag the request and select the permission in
	 * checkForLocationAccess. nextLocationPermissionCheck moves to the next permission by adding
	 * 1, so 300, 301 and 302 must stay consecutive.
	 */
	public static final int ACCESS_FINE_LOCATION_REQUEST_CODE = 300;
	public static final int ACCESS_COARSE_LOCATION_REQUEST_CODE = 301;
	public static final int ACCESS_BACKGROUND_LOCATION_REQUEST_CODE = 302;
	public static final int ACCESS_BLUETOOTH = 303;
	//endregion

	//region LifeCycle
	@Override
	public void onCreate() {
		super.onCreate();
		// The field is null on the first onCreate; the check keeps an existing instance rather
		// than building a second one.
		if (adb == null) {
			adb = new ZalrafenDB(getApplicationContext());
		}
		// Forms and lists call open again on this same shared instance in their own onCreate.
		adb.open();
		refreshSystemOptions();
	}

	@Override
	public void onTerminate() {
		if (adb != null) {
			adb.close();
		}
		super.onTerminate();
	}
	//endregion

	//region Public Methods
	public void refreshSystemOptions() {
		// Callers must have run onCreate first, since adb is dereferenced without a null check.
		so = adb.getSystemOptions();
	}

	public void startMobileVisionTracking() {
		// The first trigger is set 10 seconds after the current wall-clock time.
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		cal.add(Calendar.SECOND, 10);

		Intent intent = new Intent(getApplicationContext(), MobileVisionService.class);
		intent.putExtra("LocationType", Enumerations.MvLocationType.NORMAL.getValue());
		// On Android 12 (S) and later, a PendingIntent must state its mutability.
		// FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take the new extras rather
		// than keep the old ones.
		int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
				? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
				: PendingIntent.FLAG_UPDATE_CURRENT;

		// The PendingIntent's identity is request code 0 plus this service intent; extras such as
		// LocationType do not take part in matching, so stopMobileVisionTracking can rebuild it
		// without them.
		PendingIntent serviceIntent = PendingIntent.getService(getApplicationContext(), 0, intent, flag);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);

		// Poll frequency is configured in minutes, defaulting to 2
		int mvPollFreq = adb.getSystemOptions().cf_mv_PollFreq;
		// A configured value of zero or less falls back to 2 minutes.
		if(mvPollFreq <= 0)
			mvPollFreq = 2;
		// Minutes are converted to milliseconds, for example 2 gives 2 * 60 * 1000 = 120000.
		mvPollFreq = mvPollFreq * 60 * 1000;

		// RTC_WAKEUP measures against wall-clock time and wakes the device. Integer.toUnsignedLong
		// widens the interval to the long that setRepeating expects, without sign extension.
		am.setRepeating(AlarmManager.RTC_WAKEUP,
				cal.getTimeInMillis(),
				Integer.toUnsignedLong(mvPollFreq),
				serviceIntent);
	}
	public void stopMobileVisionTracking() {
		Intent intent = new Intent(getApplicationContext(), MobileVisionService.class);
		int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
				? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
				: PendingIntent.FLAG_UPDATE_CURRENT;
		PendingIntent serviceIntent = PendingIntent.getService(getApplicationContext(), 0, intent, flag);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		// cancel removes every alarm whose PendingIntent matches this one, which is the alarm set
		// by startMobileVisionTracking.
		am.cancel(serviceIntent);
	}
	//endregion

	//region Protected Methods
	public void handleRequestPermissionsResult(final Activity activity, int requestCode, String[] permissions, int[] grantResults) {
		// A result that arrives before any request has been stored is ignored.
		if (permissionRequest != null)
			permissionRequest.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * A null or blank number, or the empty formatted placeholder "(   )   -", returns without
	 * asking for permission or dialing.
	 */
	protected void makePhoneCall(final Activity activity, final String phoneNumber) {
		// Validate phone number
		if (phoneNumber != null && !phoneNumber.trim().equals("") && !phoneNumber.trim().equals("(   )   -")) {

			// Once CALL_PHONE is granted, ACTION_CALL dials the Helper-formatted number directly,
			// with no dialer step for the user.
			permissionRequest = PermissionUtil.with(activity)
					.request(Manifest.permission.CALL_PHONE)
					.onAllGranted(new CallbackFunction() {
						@Override
						public void call() {
							activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Helper.FormatPhone(phoneNumber))));
						}
					})
					.onDenied(new DeniedCallbackFunction() {
						@Override
						protected void call(String deniedPermissions, boolean deny_1st, boolean deny_2nd) {
							// Only the case where deny_1st is true and deny_2nd is false gets the
							// dialog that leads to app settings. Every other denial combination
							// shows the red toast.
							if (deny_1st && !deny_2nd) {
								new AlertDialog.Builder(activity)
										.setTitle("Permissions Required")
										.setMessage("You have denied Zalrafen Mobile's permissions for this action. If you wish to change this, please open settings, go to permissions, and allow the \"Phone\" permission.")
										.setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												Helper.startInstalledAppDetailsActivity(activity);
											}
										})
										.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												//handle cancel
											}
										})
										.setCancelable(false)
										.create().show();
							}
							else {
								Helper.showToast(activity, ERROR_CANT_MAKE_CALL, Enumerations.ToastStyles.Red);
							}
						}
					})
					.ask(MAKE_PHONE_CALL_REQUEST_CODE);
		}
	}

	/**
	 * Access is granted in two stages: the WRITE_EXTERNAL_STORAGE runtime permission first, then,
	 * once granted, the all-files check. onSuccess runs only after both stages pass.
	 */
	protected void checkForSDCardAccess(final Activity activity, final CallbackFunction onSuccess) {
		permissionRequest = PermissionUtil.with(activity)
				.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				.onAllGranted(new CallbackFunction() {
					@Override
					public void call() {
						checkForFullSDCardAccess(activity, onSuccess);
					}
				})
				.onDenied(new DeniedCallbackFunction() {
					@Override
					protected void call(String deniedPermissions, boolean deny_1st, boolean deny_2nd) {
						// Outside the deny_1st-without-deny_2nd case, a denial shows nothing and
						// onSuccess is not called.
						if (deny_1st && !deny_2nd) {
							new AlertDialog.Builder(activity)
									.setTitle("Permissions Required")
									.setMessage("You have denied Zalrafen Mobile's permissions for this action. If you wish to change this, please open settings, go to permissions, and allow the \"Files and Media\" permission.")
									.setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											Helper.startInstalledAppDetailsActivity(activity);
										}
									})
									.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											//handle cancel
										}
									})
									.setCancelable(false)
									.create().show();
						}
					}
				})
				.ask(WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
	}

	/**
	 * On Android 11 (R) and later, external storage manager access is required as well. Without it
	 * the user gets a dialog and onSuccess is not called, so the caller must retry after the user
	 * returns from settings. Older versions succeed at once.
	 */
	private void checkForFullSDCardAccess(final Activity activity, final CallbackFunction onSuccess) {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			if (!Environment.isExternalStorageManager()) {
				new AlertDialog.Builder(activity)
						.setTitle("Permissions Required")
						.setMessage("In order to export data to the SD Card, Zalrafen Mobile requires access to all Files on the SD Card. Do you wish to enable this option in the application settings now?")
						.setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent();
								intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
								Uri uri = Uri.parse("package:" + activity.getPackageName());
								intent.setData(uri);
								// The settings screen opens in its own task, leaves no history
								// entry and stays out of the recents list.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
								intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
								activity.startActivity(intent);
							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								//handle cancel
							}
						})
						.setCancelable(false)
						.create()
						.show();
			}
			else
			{
				onSuccess.call();
			}
		}
		else
		{
			onSuccess.call();
		}
	}

	/**
	 * The check chain always starts at fine location.
	 */
	protected void checkForLocationAccess(final Activity activity, boolean promptIfNotGranted, final CallbackFunction onSuccess, final CallbackFunction onFailure) {
		checkForLocationAccess(activity, ACCESS_FINE_LOCATION_REQUEST_CODE, promptIfNotGranted, onSuccess, onFailure);
	}

	/**
	 * The check walks a chain through nextLocationPermissionCheck. For example, fine (300) granted
	 * leads to coarse (301), and coarse granted calls onSuccess. Background (302) is reachable
	 * only when a caller passes it directly.
	 */
	private void checkForLocationAccess(final Activity activity, final int permissionType, final boolean promptIfNotGranted, final CallbackFunction onSuccess, final CallbackFunction onFailure) {
		// Every valid case overwrites this value. An unrecognized code returns through default,
		// and neither callback is called.
		String permissionToask = "";
		switch (permissionType) {
			case ACCESS_FINE_LOCATION_REQUEST_CODE:
				permissionToask = Manifest.permission.ACCESS_FINE_LOCATION;
				break;
			case ACCESS_COARSE_LOCATION_REQUEST_CODE:
				permissionToask = Manifest.permission.ACCESS_COARSE_LOCATION;
				break;
			case ACCESS_BACKGROUND_LOCATION_REQUEST_CODE:
				permissionToask = Manifest.permission.ACCESS_BACKGROUND_LOCATION;
				break;
			default:
				return;
		}
		// A permission that is already granted moves on to the next check without prompting.
		if (PermissionUtil.with(activity).has(permissionToask)) {
			nextLocationPermissionCheck(activity, permissionType, promptIfNotGranted, onSuccess, onFailure);
		}
		else {
			// When prompting is not allowed, a missing permission reports failure at once.
			if (!promptIfNotGranted)
			{
				if (onFailure != null) {
					onFailure.call();
				}
				return;
			}
			else
			{
				// Background location is never requested at runtime here. The user goes straight
				// to the settings dialog, with deny_2nd true.
				if (permissionType == ACCESS_BACKGROUND_LOCATION_REQUEST_CODE) {
					userDeniedLocation(activity, false, true, onSuccess, onFailure);
				}
				else {
					// Storing the request lets handleRequestPermissionsResult deliver the result
					// to the callbacks below.
					permissionRequest = PermissionUtil.with(activity)
							.request(permissionToask)
							.onAllGranted(new CallbackFunction() {
								@Override
								public void call() {
									nextLocationPermissionCheck(activity, permissionType, promptIfNotGranted, onSuccess, onFailure);
								}
							})
							.onDenied(new DeniedCallbackFunction() {
								@Override
								protected void call(String deniedPermissions, boolean deny_1st, boolean deny_2nd) {
									userDeniedLocation(activity, deny_1st, deny_2nd, onSuccess, onFailure);
								}
							})
							.ask(permissionType);
				}
			}
		}
	}

	private void nextLocationPermissionCheck(Activity activity, int permissionType, boolean promptIfNotGranted, CallbackFunction onSuccess, CallbackFunction onFailure) {
		if (permissionType == ACCESS_COARSE_LOCATION_REQUEST_CODE) {
			if (onSuccess != null) {
				onSuccess.call();
			}
		}
		else {
			checkForLocationAccess(activity, permissionType + 1, promptIfNotGranted, onSuccess, onFailure);
		}
	}

	/**
	 * The "denied" sentence is left out only when deny_1st is false and deny_2nd is true, which is
	 * the call made for background location.
	 */
	private void userDeniedLocation(final Activity activity, boolean deny_1st, boolean deny_2nd, final CallbackFunction onSuccess, final CallbackFunction onFailure) {
		String message = "In order to collect coordinates in Zalrafen Mobile, the application needs access to GPS location data.\n";

		if (deny_1st || !deny_2nd) {
			message += "These permissions have been denied and Zalrafen Mobile cannot continue.\n";
		}

		message += "If you wish to use Zalrafen Mobile, please open settings, go to permissions, Location, and ";

		// Android 11 (R) and later quotes the system's own label for the background option.
		// Android 10 (Q) uses fixed wording, and older versions a generic sentence.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			message += "choose \"" + activity.getPackageManager().getBackgroundPermissionOptionLabel() + "\"" + " or \"Allow only while using the app\".";
		}
		else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			message += "choose \"Allow all the time\" or \"Allow only while using the app\".";
		}
		else {
			message += "allow location access.";
		}

		// The dialog cannot be dismissed, so the user must pick a button. Exit calls onFailure. Go
		// to Settings calls neither callback, so the flow ends there.
		new AlertDialog.Builder(activity)
				.setTitle("Permissions Required")
				.setMessage(message)
				.setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Helper.startInstalledAppDetailsActivity(activity);
					}
				})
				.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (onFailure != null) {
							onFailure.call();
						}
					}
				})
				.setCancelable(false)
				.create().show();
	}

	/**
	 * On Android 12 (S) and later, BLUETOOTH_SCAN and BLUETOOTH_CONNECT are requested together,
	 * and onAllGranted needs both. Earlier versions call onSuccess directly. Unlike the location
	 * flow, onSuccess is invoked without a null check, so it must be non-null.
	 */
	protected void checkForBluetoothAccess(final Activity activity, final CallbackFunction onSuccess) {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			permissionRequest = PermissionUtil.with(activity)
					.request(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
					.onAllGranted(new CallbackFunction() {
						@Override
						public void call() {
							onSuccess.call();
						}
					})
					.onDenied(new DeniedCallbackFunction() {
						@Override
						protected void call(String deniedPermissions, boolean deny_1st, boolean deny_2nd) {
							if (deny_1st && !deny_2nd) {
								new AlertDialog.Builder(activity)
										.setTitle("Permissions Required")
										.setMessage("You have denied Zalrafen Mobile's permissions for this action. If you wish to change this, please open settings, go to permissions, and allow the \"Nearby Devices\" permission.")
										.setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												Helper.startInstalledAppDetailsActivity(activity);
											}
										})
										.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												//handle cancel
											}
										})
										.setCancelable(false)
										.create().show();
							}
						}
					})
					.ask(ACCESS_BLUETOOTH);
		}
		else {
			onSuccess.call();
		}
	}
	//endregion
}
