package com.zalrafen.parents;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;

import androidx.core.content.FileProvider;
import androidx.test.runner.lifecycle.ActivityLifecycleCallback;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * Robolectric starts this in place of ZalrafenApplication for each test and launcher run: a fresh install, whose
 * databases folder holds nothing left by an earlier run. The receivers an activity leaves registered go when it is
 * destroyed, as Android drops them; Robolectric would keep them.
 */
public class TestZalrafenApplication extends ZalrafenApplication implements ActivityLifecycleCallback
{
	@Override
	public void onCreate()
	{
		File[] old = new File(Environment.getDataDirectory(), "data/com.zalrafen/databases").listFiles();
		for (int i = 0; old != null && i < old.length; i++)
			old[i].delete();
		// the FileProvider keeps the paths of the install it first served in a static cache: a new install has new paths
		try
		{
			Field cache = FileProvider.class.getDeclaredField("sCache");
			cache.setAccessible(true);
			((Map<?, ?>) cache.get(null)).clear();
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException(e);
		}
		super.onCreate();
		// each activity gets a context of its own, as on Android, which tells its receivers from the others'
		System.setProperty("robolectric.createActivityContexts", "true");
		ActivityLifecycleMonitorRegistry.getInstance().addLifecycleCallback(this);
	}

	@Override
	public void onActivityLifecycleChanged(Activity activity, Stage stage)
	{
		for (ShadowApplication.Wrapper w : shadowOf(this).getRegisteredReceivers())
			if (stage == Stage.DESTROYED && w.context == activity.getBaseContext())
				unregisterReceiver(w.broadcastReceiver);
	}
}
