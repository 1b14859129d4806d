package com.zalrafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalrafen.parents.ZalrafenWebServiceDB;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * For tests: the system's part in joining the app's screens, as the launcher does it. Starts a screen, runs the
 * services the app starts (waiting for a web service's thread), opens each screen started and hands results back.
 */
public class Screens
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

	private final List<Screen> stack = new ArrayList<>();
	private final List<Service> services = new ArrayList<>();
	/** Started intents that name no screen of the app (the system's and other apps'). */
	public final List<Intent> system = new ArrayList<>();

	public static Application app()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** A fresh install on a device with its id (each test's app is a fresh install: TestZalrafenApplication). */
	public static void freshInstall()
	{
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "device0001");
	}

	/** Starts the screen of the intent and settles. */
	public Activity start(Intent intent) throws Exception
	{
		open(intent, -1);
		settle();
		return top();
	}

	/** The number of screens open. */
	public int depth()
	{
		return stack.size();
	}

	public Activity top()
	{
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	public void type(int id, String text)
	{
		((EditText) top().findViewById(id)).setText(text);
	}

	public void click(int id) throws Exception
	{
		top().findViewById(id).performClick();
		settle();
	}

	/** The message of the dialog showing, or null. */
	public static String dialog()
	{
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
	}

	public void answer(String button) throws Exception
	{
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int b : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL })
			if (d.getButton(b) != null && d.getButton(b).getText().toString().equalsIgnoreCase(button))
			{
				d.getButton(b).performClick();
				settle();
				return;
			}
		throw new IllegalArgumentException("no button " + button);
	}

	/** Settles until the condition holds (work the app does on its own threads), at most 30 s. */
	public void until(BooleanSupplier condition) throws Exception
	{
		for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(50))
			settle();
	}

	/** Picks the item of the screen's menu (its Menu key). */
	public void menu(String item) throws Exception
	{
		top().onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		shadowOf(Looper.getMainLooper()).idle();
		View v = find(shadowOf(app()).getLatestPopupWindow().getContentView(), item);
		while (!v.isClickable())
			v = (View) v.getParent();
		v.performClick();
		settle();
	}

	private static View find(View root, String text)
	{
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()))
			return root;
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
		{
			View v = find(((ViewGroup) root).getChildAt(i), text);
			if (v != null)
				return v;
		}
		return null;
	}

	/** The user's answer to the permission screen the app opened last. */
	public void permit(boolean yes) throws Exception
	{
		Intent asked = null;
		for (Intent i : system)
			if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction()))
				asked = i;
		system.remove(asked);
		String[] names = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
		int[] results = new int[names.length];
		Arrays.fill(results, yes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (yes)
			shadowOf(app()).grantPermissions(names);
		shadowOf(top()).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
		settle();
	}

	/** Runs the main looper, services and screen changes until nothing moves (or 30 s pass). */
	public void settle() throws Exception
	{
		long end = System.currentTimeMillis() + 30000;
		for (int quiet = 0; quiet < 10 && System.currentTimeMillis() < end; Thread.sleep(20))
		{
			shadowOf(Looper.getMainLooper()).idle();
			boolean moved = services() | screens();
			quiet = moved || busy() ? 0 : quiet + 1;
		}
	}

	private boolean busy()
	{
		for (Service s : services)
			if (s instanceof ZalrafenWebServiceDB && !shadowOf(s).isStoppedBySelf())
				return true;
		return false;
	}

	@SuppressWarnings("unchecked")
	private boolean services() throws Exception
	{
		boolean moved = false;
		for (Intent si; (si = shadowOf(app()).getNextStartedService()) != null; moved = true)
		{
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(si.getComponent().getClassName());
			services.add(IntentService.class.isAssignableFrom(cls)
					? Robolectric.buildIntentService((Class<? extends IntentService>) cls, si).create().startCommand(0, 1).get()
					: Robolectric.buildService(cls, si).create().startCommand(0, 1).get());
		}
		return moved;
	}

	private boolean screens() throws Exception
	{
		Activity top = top();
		// every start is logged twice (plain and for result): both logs are taken together
		Intent next = shadowOf(app()).getNextStartedActivity();
		ShadowActivity.IntentForResult forResult = next == null || top == null ? null : shadowOf(top).getNextStartedActivityForResult();
		if (next != null)
		{
			if (next.getComponent() == null || !next.getComponent().getPackageName().equals(app().getPackageName()))
				system.add(next);
			else if (top != null && !top.isFinishing() && next.getComponent().getClassName().equals(top.getClass().getName())
					&& app().getPackageManager().getActivityInfo(next.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP)
				stack.get(stack.size() - 1).controller.newIntent(next);
			else
				open(next, forResult != null ? forResult.requestCode : -1);
			return true;
		}
		for (Screen done : new ArrayList<>(stack))
			if (done.controller.get().isFinishing())
			{
				int i = stack.indexOf(done);
				boolean wasTop = i == stack.size() - 1;
				stack.remove(i);
				(wasTop ? done.controller.pause().stop() : done.controller).destroy();
				ShadowActivity sd = shadowOf(done.controller.get());
				if (i > 0 && done.requestCode >= 0)
					shadowOf(stack.get(i - 1).controller.get()).receiveResult(done.intent, sd.getResultCode(), sd.getResultIntent());
				if (wasTop && !stack.isEmpty())
					stack.get(stack.size() - 1).controller.restart().resume();
				return true;
			}
		return false;
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent, int requestCode) throws Exception
	{
		if (!stack.isEmpty())
			stack.get(stack.size() - 1).controller.pause().stop();
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
		stack.add(new Screen(c, requestCode, intent));
		c.setup();
	}
}
