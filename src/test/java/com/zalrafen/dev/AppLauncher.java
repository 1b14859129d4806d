package com.zalrafen.dev;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalrafen.parents.ZalrafenApplication;
import com.zalrafen.parents.ZalrafenWebServiceDB;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewConfiguration;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import stubs.reader.RfidReader;

/**
 * Starts the app headless under Robolectric, doing the Android system's part and no more: it launches an
 * activity (Main with the launcher intent unless -Dlaunch names another, string extras from -Dextras="K=V;K=V"),
 * runs each service the app starts, follows each activity started and hands results back, performs the user
 * steps of -Dsteps (separated by ";"):
 *   type:ID=TEXT  click:ID-or-TEXT  pick:ID=INDEX (list or spinner; ID "dialog" = the shown dialog's list)
 *   dialog:BUTTON-TEXT  menu:ITEM-TEXT  enter:ID (the Enter key, as a keyboard or scanner ends an entry)  back  wait:MILLISECONDS
 *   draw:ID-or-CLASS (a stroke across the view, e.g. draw:PaintView to sign)  swipe:left|right (a fling across the screen)
 *   trigger / release (the RFID reader stand-in's trigger; -Dreader.tags="EPC,EPC@RSSI" pairs it, holding those
 *   tags, and the user allows the app's Nearby Devices permission)
 *   permit:yes|no (answers the app's permission request, or the all-files-access setting it opened)
 *   sdcard:removed|mounted  restart (the app closed and started again)
 * (-Dgps="LAT,LON": the GPS provider gives that position; alarms the app set go off in time during wait: steps)
 * and prints each screen it reaches (activity, view ids and texts, dialog, toast).
 * Run: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false [-Dlaunch=..] [-Dextras=..] [-Dsteps=..]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppLauncher.InstallerSession.class)
public class AppLauncher
{
	/** The system's package installer: a committed session is installed and its sender told so, as the installer does. */
	@Implements(PackageInstaller.Session.class)
	public static class InstallerSession extends ShadowPackageInstaller.ShadowSession
	{
		@Implementation
		@Override
		protected void commit(IntentSender statusReceiver)
		{
			System.out.println("-- installer: package installed");
			Intent status = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
					.putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, app().getPackageName());
			try
			{
				statusReceiver.sendIntent(app(), 0, status, null, null);
			}
			catch (IntentSender.SendIntentException e)
			{
				throw new IllegalStateException(e);
			}
		}
	}

	private static final class Screen
	{
		final ActivityController<? extends Activity> controller;
		final int requestCode;
		final Intent intent;

		Screen(ActivityController<? extends Activity> controller, int requestCode, Intent intent)
		{
			this.controller = controller;
			this.requestCode = requestCode;
			this.intent = intent;
		}
	}

	private final Deque<Screen> stack = new ArrayDeque<>();
	private final List<Service> services = new ArrayList<>();
	private Dialog lastDialog;
	private Intent systemScreen;
	private Intent launch;
	private int toasts;

	public static void main(String[] args)
	{
		JUnitCore.runClasses(AppLauncher.class);
	}

	@Test
	public void run() throws Exception
	{
		// a device of today: an id of its own and no hardware menu key (the screens show their Menu button)
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, System.getProperty("deviceId", "launcher0001"));
		ShadowViewConfiguration.setHasPermanentMenuKey(false);
		// a tall screen, so that whole lists and grids are laid out and printed
		RuntimeEnvironment.setQualifiers("w411dp-h2400dp");
		if (System.getProperty("reader.tags") != null)
		{
			RfidReader.pair(System.getProperty("reader.tags"));
			shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
		}
		// its shared storage (the app's "SD card") mounted
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.addExternalDir("sdcard");
		allFilesAccess(AppOpsManager.MODE_DEFAULT);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClassName(app(), System.getProperty("launch", "com.zalrafen.Main"));
		for (String kv : System.getProperty("extras", "").split(";"))
			if (kv.contains("="))
				intent.putExtra(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
		launch = intent;
		open(intent, -1);
		settle();
		print();
		for (String step : System.getProperty("steps", "").split(";"))
		{
			if (step.trim().isEmpty())
				continue;
			System.out.println("== step " + step.trim());
			perform(step.trim());
			settle();
			print();
		}
	}

	private static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	private Activity top()
	{
		return stack.isEmpty() ? null : stack.peek().controller.get();
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent, int requestCode) throws ClassNotFoundException
	{
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		if (!stack.isEmpty())
			stack.peek().controller.pause().stop();
		System.out.println("-- start " + cls.getName() + (requestCode >= 0 ? " for result " + requestCode : ""));
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
		stack.push(new Screen(c, requestCode, intent));
		c.setup();
	}

	/** Runs the main looper, services and activity changes until nothing moves for a while (or 60 s pass). */
	private void settle() throws Exception
	{
		long end = System.currentTimeMillis() + Long.getLong("settle", 60000L);
		int quiet = 0;
		while (quiet < 15 && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			gps();
			boolean moved = startServices() | followActivities();
			quiet = moved || busy() || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
			Thread.sleep(40);
		}
	}

	/** Work is under way while a web service of the app works on its thread (it stops itself when done) or a progress dialog shows. */
	private boolean busy()
	{
		for (Service s : services)
			if (s instanceof ZalrafenWebServiceDB && !shadowOf(s).isStoppedBySelf())
				return true;
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof ProgressDialog && d.isShowing();
	}

	@SuppressWarnings("unchecked")
	private boolean startServices() throws ClassNotFoundException
	{
		boolean moved = false;
		Intent si;
		while ((si = shadowOf(app()).getNextStartedService()) != null)
		{
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(si.getComponent().getClassName());
			System.out.println("-- service " + cls.getName());
			// an IntentService handles its intents on its own thread, as on Android
			Service s = Robolectric.buildService(cls, si).create().startCommand(0, 1).get();
			services.add(s);
			moved = true;
		}
		return moved;
	}

	private boolean followActivities() throws Exception
	{
		boolean moved = false;
		Activity top = top();
		// every start is logged twice (plain and for result): both logs are taken together
		Intent other = shadowOf(app()).getNextStartedActivity();
		ShadowActivity.IntentForResult next = other == null || top == null ? null : shadowOf(top).getNextStartedActivityForResult();
		if (other != null)
		{
			if (other.getComponent() == null)
			{
				// a screen of the system or another app: shown, not run; the camera answers at once
				System.out.println("-- system screen " + other);
				if (MediaStore.ACTION_IMAGE_CAPTURE.equals(other.getAction()) && top != null)
					takePicture(top, other);
				else
					systemScreen = other;
			}
			else if (top != null && !top.isFinishing() && other.getComponent().getClassName().equals(top.getClass().getName()) && singleTop(other))
			{
				// a singleTop screen on top gets the intent through onNewIntent
				System.out.println("-- new intent " + other.getAction() + " to " + top.getClass().getName());
				stack.peek().controller.newIntent(other);
			}
			else
				open(other, next != null ? next.requestCode : -1);
			return true;
		}
		// a finished screen leaves the stack wherever it is (one may finish under the screen it just started)
		for (Screen done = finishing(); done != null; done = finishing())
		{
			boolean wasTop = done == stack.peek();
			Screen below = null;
			for (Iterator<Screen> it = stack.iterator(); it.hasNext(); )
				if (it.next() == done && it.hasNext())
					below = it.next();
			stack.remove(done);
			ShadowActivity sd = shadowOf(done.controller.get());
			int code = sd.getResultCode();
			Intent data = sd.getResultIntent();
			(wasTop ? done.controller.pause().stop() : done.controller).destroy();
			System.out.println("-- finished " + done.controller.get().getClass().getName() + " result " + code);
			if (wasTop && !stack.isEmpty())
			{
				// as Android does: the caller starts again, gets the result, then resumes
				stack.peek().controller.restart();
				if (below != null && done.requestCode >= 0)
					shadowOf(below.controller.get()).receiveResult(done.intent, code, data);
				stack.peek().controller.resume();
			}
			else if (below != null && done.requestCode >= 0)
				shadowOf(below.controller.get()).receiveResult(done.intent, code, data);
			moved = true;
		}
		return moved;
	}

	private Screen finishing()
	{
		for (Screen sc : stack)
			if (sc.controller.get().isFinishing())
				return sc;
		return null;
	}

	private static boolean singleTop(Intent intent) throws Exception
	{
		return (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
				|| app().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
	}

	/** The system's camera app: a picture written to the EXTRA_OUTPUT uri, RESULT_OK to the screen that asked. */
	private static void takePicture(Activity top, Intent i) throws Exception
	{
		Uri out = i.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.GRAY);
		try (OutputStream os = app().getContentResolver().openOutputStream(out))
		{
			picture.compress(Bitmap.CompressFormat.JPEG, 90, os);
		}
		shadowOf(top).receiveResult(i, Activity.RESULT_OK, null);
	}

	private void perform(String step) throws Exception
	{
		Activity a = top();
		String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
		String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
		String key = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
		String val = arg.contains("=") ? arg.substring(arg.indexOf('=') + 1) : "";
		switch (verb)
		{
			case "type":
				// a user types into a field after tapping it, so it has the focus (Robolectric's
				// getCurrentFocus answers what it is told)
				find(key).requestFocus();
				shadowOf(a).setCurrentFocus(find(key));
				((EditText) find(key)).setText(val);
				break;
			case "click":
				Dialog d = ShadowDialog.getLatestDialog();
				View v = d != null && d.isShowing() ? findIn(d.getWindow().getDecorView(), key) : null;
				click(v != null ? v : find(key));
				break;
			case "pick":
				AdapterView<?> list = key.equals("dialog") ? ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() : (AdapterView<?>) find(key);
				int i = Integer.parseInt(val);
				if (list instanceof Spinner)
					list.setSelection(i);
				else
					list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
				break;
			case "dialog":
				// a button of the dialog shown; none shown (e.g. a question the app asks only sometimes) is passed over
				Dialog shown = ShadowDialog.getLatestDialog();
				boolean pressed = false;
				for (int b : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL })
					if (!pressed && shown instanceof AlertDialog && shown.isShowing() && ((AlertDialog) shown).getButton(b) != null
							&& ((AlertDialog) shown).getButton(b).getText().toString().equalsIgnoreCase(arg))
						pressed = ((AlertDialog) shown).getButton(b).performClick();
				if (!pressed)
					System.out.println("-- no dialog button " + arg + ": passed over");
				break;
			case "menu":
				// the title bar's Menu button where the screen shows one (no hardware key), else the menu key
				View mb = findIn(a.getWindow().getDecorView(), "menuButton");
				if (mb != null)
					mb.performClick();
				else
					a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
				shadowOf(Looper.getMainLooper()).idle();
				PopupWindow pw = shadowOf(app()).getLatestPopupWindow();
				View item = pw == null ? null : findIn(pw.getContentView(), arg);
				if (item == null)
					throw new IllegalArgumentException("no menu item " + arg);
				while (!item.isClickable() && item.getParent() instanceof View)
					item = (View) item.getParent();
				item.performClick();
				break;
			case "enter":
				// the Enter key a scanner or keyboard sends after a code: pressed and let go
				View field = find(arg);
				field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
				field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
				break;
			case "back":
				a.onBackPressed();
				break;
			case "trigger":
				RfidReader.paired().pullTrigger();
				break;
			case "release":
				RfidReader.paired().releaseTrigger();
				break;
			case "draw":
				View pad = find(arg);
				stroke(pad, pad.getWidth() / 4f, pad.getWidth() * 3 / 4f, pad.getHeight() / 2f);
				break;
			case "swipe":
				View screen = a.getWindow().getDecorView();
				float w = screen.getWidth();
				if (arg.equals("left"))
					stroke(a, w * 0.8f, w * 0.2f, screen.getHeight() / 2f);
				else
					stroke(a, w * 0.2f, w * 0.8f, screen.getHeight() / 2f);
				break;
			case "permit":
				// the user's answer to the app's permission request, or to the all-files-access setting it opened
				permit(a, arg.equalsIgnoreCase("yes"));
				break;
			case "restart":
				// the user closes the app and starts it again: its screens go, a new process opens the database
				for (Screen sc : stack)
					(sc == stack.peek() ? sc.controller.pause().stop() : sc.controller).destroy();
				stack.clear();
				((ZalrafenApplication) app()).adb.close();
				((ZalrafenApplication) app()).adb.open();
				((ZalrafenApplication) app()).refreshSystemOptions();
				open(launch, -1);
				break;
			case "sdcard":
				ShadowEnvironment.setExternalStorageState(arg.equals("removed") ? Environment.MEDIA_REMOVED : Environment.MEDIA_MOUNTED);
				break;
			case "wait":
				// time passes: the app's alarms (RTC) go off when their time comes, as AlarmManager does
				ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
				for (long end = System.currentTimeMillis() + Long.parseLong(arg); System.currentTimeMillis() < end; settle())
					for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
						if (alarm.triggerAtTime <= System.currentTimeMillis())
							alarms.fireAlarm(alarm);
				break;
			default:
				throw new IllegalArgumentException("unknown step " + step);
		}
	}

	/** The GPS stand-in of -Dgps="LAT,LON": the provider gives that position, now, to the app's listeners. */
	private static void gps()
	{
		String[] at = System.getProperty("gps", "").split(",");
		if (at.length < 2)
			return;
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(Double.parseDouble(at[0].trim()));
		fix.setLongitude(Double.parseDouble(at[1].trim()));
		fix.setTime(System.currentTimeMillis());
		shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(fix);
	}

	/** A click; on a row or tile of a list or grid, the item click its adapter view gives (a check box clicks itself); on a text, its clickable row's. */
	private static void click(View v)
	{
		for (View c = v; !v.hasOnClickListeners() && !(v instanceof CompoundButton) && c.getParent() instanceof View; c = (View) c.getParent())
			if (c.hasOnClickListeners())
			{
				c.performClick();
				return;
			}
			else if (c.getParent() instanceof AdapterView && !(c.getParent() instanceof Spinner))
			{
				AdapterView<?> av = (AdapterView<?>) c.getParent();
				int pos = av.getPositionForView(c);
				av.performItemClick(c, pos, av.getItemIdAtPosition(pos));
				return;
			}
		// a text in a clickable row clicks the row
		while (!v.isClickable() && v.getParent() instanceof View && ((View) v.getParent()).getId() != android.R.id.content)
			v = (View) v.getParent();
		v.performClick();
	}

	/** A quick horizontal stroke from x1 to x2 at height y on a view or an activity. */
	private static void stroke(Object target, float x1, float x2, float y)
	{
		long t = SystemClock.uptimeMillis();
		MotionEvent[] events = {
				MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y, 0),
				MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, y - 5, 0),
				MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x2, y, 0) };
		for (MotionEvent e : events)
			if (target instanceof Activity)
				((Activity) target).dispatchTouchEvent(e);
			else
				((View) target).dispatchTouchEvent(e);
	}

	private void permit(Activity a, boolean yes)
	{
		if (systemScreen != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(systemScreen.getAction()))
		{
			// the permission screen's answer, handed back as the system does
			String[] names = systemScreen.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
			int[] results = new int[names.length];
			Arrays.fill(results, yes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
			if (yes)
				shadowOf(app()).grantPermissions(names);
			else
				shadowOf(app()).denyPermissions(names);
			Intent asked = systemScreen;
			systemScreen = null;
			shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
					.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
		}
		else if (systemScreen != null && Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION.equals(systemScreen.getAction()))
			allFilesAccess(yes ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
		else
			throw new IllegalArgumentException("no permission asked for");
	}

	/** The user's all-files-access setting of the app (off on a new device). */
	private static void allFilesAccess(int mode)
	{
		shadowOf(app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
				app().getApplicationInfo().uid, app().getPackageName(), mode);
	}

	private View find(String key)
	{
		View v = findIn(top().getWindow().getDecorView(), key);
		if (v == null)
			throw new IllegalArgumentException("no view " + key + " on " + top().getClass().getSimpleName());
		return v;
	}

	/** A view whose id name, text or class name is the key. */
	private static View findIn(View root, String key)
	{
		if (root.getVisibility() != View.VISIBLE)
			return null;
		if (key.equals(idName(root)) || (root instanceof TextView && key.equals(((TextView) root).getText().toString()))
				|| key.equals(root.getClass().getSimpleName()))
			return root;
		if (root instanceof ViewGroup && !(root instanceof Spinner))
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
			{
				View v = findIn(((ViewGroup) root).getChildAt(i), key);
				if (v != null)
					return v;
			}
		return null;
	}

	private static String idName(View v)
	{
		try
		{
			return v.getId() == View.NO_ID ? null : v.getResources().getResourceEntryName(v.getId());
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private void print()
	{
		Activity a = top();
		System.out.println("== screen " + (a == null ? "(none: the app finished)" : a.getClass().getName()));
		if (a != null)
			dump(a.getWindow().getDecorView(), "  ");
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing() && d != lastDialog)
		{
			System.out.println("== dialog");
			dump(d.getWindow().getDecorView(), "  ");
		}
		lastDialog = d;
		if (ShadowToast.shownToastCount() > toasts)
			System.out.println("== toast " + ShadowToast.getTextOfLatestToast());
		toasts = ShadowToast.shownToastCount();
	}

	private static void dump(View v, String indent)
	{
		if (v.getVisibility() != View.VISIBLE)
			return;
		String id = idName(v);
		String text = v instanceof TextView ? ((TextView) v).getText().toString() : null;
		boolean shown = id != null || (text != null && !text.isEmpty());
		if (shown)
		{
			StringBuilder sb = new StringBuilder(indent).append(v.getClass().getSimpleName());
			if (id != null)
				sb.append(" #").append(id);
			if (text != null)
				sb.append(" \"").append(text.replace("\n", "\\n")).append('"');
			if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null)
			{
				AdapterView<?> av = (AdapterView<?>) v;
				sb.append(" items=").append(av.getAdapter().getCount());
				if (v instanceof Spinner)
					sb.append(" selected=").append(av.getSelectedItemPosition());
			}
			System.out.println(sb);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				dump(((ViewGroup) v).getChildAt(i), shown ? indent + "  " : indent);
	}
}
