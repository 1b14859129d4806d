package com.zalrafen.parents;

import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * Robolectric starts this in place of ZalrafenApplication for each test and launcher run: a fresh install, whose
 * databases folder holds nothing left by an earlier run.
 */
public class TestZalrafenApplication extends ZalrafenApplication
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
	}
}
