package com.zalrafen.dev;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewConfiguration;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import stubs.reader.RfidReader;

/**
 * Starts the app headless under Robolectric, doing the Android system's part and no more: it launches an
 * activity (Main with the launcher intent unless -Dlaunch names another, string extras from -Dextras="K=V;K=V"),
 * runs each service the app starts, follows each activity started and hands results back, performs the user
 * steps of -Dsteps (separated by ";"):
 *   type:ID=TEXT  click:ID-or-TEXT  pick:ID=INDEX (list or spinner; ID "dialog" = the shown dialog's list)
 *   dialog:BUTTON-TEXT  menu:ITEM-TEXT  back  wait:MILLISECONDS  enter:ID (the Enter key on a field)
 *   trigger / release (the RFID reader stand-in's trigger; -Dreader.tags="EPC,EPC@RSSI" pairs it, holding those
 *   tags, and the user allows the app's Nearby Devices permission)
 *   dialog:BUTTON-TEXT  menu:ITEM-TEXT  back  wait:MILLISECONDS
 *   draw:ID-or-CLASS (a stroke across the view, e.g. draw:PaintView to sign)  swipe:left|right (a fling across the screen)
 * and prints each screen it reaches (activity, view ids and texts, dialog, toast).
 * Run: mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false [-Dlaunch=..] [-Dextras=..] [-Dsteps=..]
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher
{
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
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setClassName(app(), System.getProperty("launch", "com.zalrafen.Main"));
		for (String kv : System.getProperty("extras", "").split(";"))
			if (kv.contains("="))
				intent.putExtra(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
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
		System.out.println("-- open " + cls.getSimpleName() + " req " + requestCode);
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
			boolean moved = startServices() | followActivities();
			quiet = moved || busy() || !shadowOf(Looper.getMainLooper()).isIdle() ? 0 : quiet + 1;
			Thread.sleep(40);
		}
	}

	/** Work is under way while a started service hasn't stopped itself or a progress dialog shows. */
	private boolean busy()
	{
		for (Service s : services)
			if (!shadowOf(s).isStoppedBySelf())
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
			Service s = IntentService.class.isAssignableFrom(cls)
					? Robolectric.buildIntentService((Class<? extends IntentService>) cls, si).create().startCommand(0, 1).get()
					: Robolectric.buildService(cls, si).create().startCommand(0, 1).get();
			services.add(s);
			moved = true;
		}
		return moved;
	}

	private boolean followActivities() throws ClassNotFoundException
	{
		boolean moved = false;
		Activity top = top();
		if (top != null)
		{
			ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
			if (next != null)
			{
				// the same start is also listed for the whole app: take it off there
				Intent same = shadowOf(app()).peekNextStartedActivity();
				if (same != null && same.filterEquals(next.intent))
					shadowOf(app()).getNextStartedActivity();
				open(next.intent, next.requestCode);
				return true;
			}
		}
		Intent other = shadowOf(app()).getNextStartedActivity();
		if (other != null && other.getComponent() != null)
		{
			open(other, -1);
			return true;
		}
		while (top() != null && top().isFinishing())
		{
			Screen done = stack.pop();
			ShadowActivity sd = shadowOf(done.controller.get());
			int code = sd.getResultCode();
			Intent data = sd.getResultIntent();
			done.controller.pause().stop().destroy();
			System.out.println("-- finished " + done.controller.get().getClass().getName() + " result " + code);
			if (!stack.isEmpty())
			{
				if (done.requestCode >= 0)
					shadowOf(top()).receiveResult(done.intent, code, data);
				stack.peek().controller.restart().resume();
			}
			moved = true;
		}
		return moved;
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
			case "back":
				a.onBackPressed();
				break;
			case "enter":
				// the Enter key a scanner or keyboard sends after a code: pressed and let go
				find(arg).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
				find(arg).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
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
			case "wait":
				Thread.sleep(Long.parseLong(arg));
				break;
			default:
				throw new IllegalArgumentException("unknown step " + step);
		}
	}

	/** A click; on a row or tile of a list or grid, the item click its adapter view gives. */
	private static void click(View v)
	{
		for (View c = v; !v.hasOnClickListeners() && c.getParent() instanceof View; c = (View) c.getParent())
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
