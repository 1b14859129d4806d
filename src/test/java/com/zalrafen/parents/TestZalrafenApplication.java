package com.zalrafen.parents;

import android.os.Environment;

import java.io.File;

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
		super.onCreate();
	}
}
