/*
 * Runs a short chain of start-up checks with no screen of its own, then hands the incoming extras
 * on to Home. onStart loads system options from the application's database, and doChecks walks the
 * check levels in order; a check that needs the user's answer continues the chain from its
 * callback instead of returning. A failed check ends the activity without opening Home.
 */
package com.zalrafen;

import android.content.Intent;
import android.os.Bundle;

import com.zalrafen.classes.SystemOptions;
import com.zalrafen.database.ZalrafenDB;
import com.zalrafen.operations.PermissionUtil.CallbackFunction;
import com.zalrafen.parents.ZalrafenApplication;
import com.zalrafen.parents.ZalrafenForm;

public class EnforceAppRequirements extends ZalrafenForm
{
	/**
	 * Check levels; doChecks(level) runs the check after level, so the chain stops once the next
	 * level equals CHECK_FINISH.
	 */
	private final int CHECK_START = 0;
	private final int CHECK_MOBILE_VISION = 1;
	private final int CHECK_FINISH = 2;
	private ZalrafenDB adb;
	private SystemOptions so;

	@Override
	protected void setScreen()
	{
		// empty screen
	}

	@Override
	protected void initializeControls()
	{
		// no controls
	}

	@Override
	protected void startEventHandlers()
	{
		// no events
	}

	@Override
	protected void bindData()
	{
		// no data
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		this.adb = ((ZalrafenApplication)this.getApplication()).adb;
		if (this.adb != null)
			this.so = this.adb.getSystemOptions();
		doChecks();
	}

	private void doChecks()
	{
		doChecks(CHECK_START);
	}

	private void doChecks(int checkLevel)
	{
		// Example: doChecks(0) runs the vision check, whose completion calls doChecks(1); the next
		// level is then 2, so allChecksSuccessful runs.
		int nextCheck = checkLevel + 1;
		if (nextCheck == CHECK_FINISH)
		{
			allChecksSuccessful();
			return;
		}
		switch (nextCheck)
		{
			case CHECK_MOBILE_VISION:
				checkForMobileVisionRequirements();
				break;
			default:
				doChecks(nextCheck);
		}
	}

	private void allChecksSuccessful()
	{
		Bundle extras = this.getIntent().getExtras();
		Intent intent = new Intent(EnforceAppRequirements.this, Home.class);
		// Extras from Login or Main, including AllowConnect, reach Home unchanged.
		intent.putExtras(extras);
		startActivity(intent);
		finish();
	}

	private void checkFailed()
	{
		finish();
	}

	private void checkForMobileVisionRequirements()
	{
		if (this.so != null && this.so.rt_CollectCustCoord)
		{
			checkForLocationAccess(true, new CallbackFunction()
			{
				@Override
				public void call()
				{
					((ZalrafenApplication)getApplication()).startMobileVisionTracking();
					doChecks(CHECK_MOBILE_VISION);
				}
			}, new CallbackFunction()
			{
				@Override
				public void call()
				{
					checkFailed();
				}
			});
			return;
		}
		else
			doChecks(CHECK_MOBILE_VISION);
	}
}
