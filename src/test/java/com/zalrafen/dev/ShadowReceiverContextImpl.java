/*
 * Keeps a receiver from being registered twice under Robolectric. Each of the three
 * registerReceiver overloads first asks registered() whether the application's shadow already
 * lists this receiver with an equivalent filter. Only when no such entry exists does the call go
 * on to ShadowContextImpl, which records it. A repeated registration returns null and adds no
 * entry.
 */
package com.zalrafen.dev;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The Android system's part of registering a receiver that Robolectric leaves out: a receiver registered again with
 * an equal filter stays registered once (the system logs "already registered" and adds nothing), so a broadcast
 * reaches it once. Given in robolectric.properties.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowReceiverContextImpl extends ShadowContextImpl
{
	@Override
	@Implementation
	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		// A duplicate returns null rather than a sticky intent, so the caller gets no sticky
		// broadcast on the second registration.
		return registered(receiver, filter) ? null : super.registerReceiver(receiver, filter);
	}

	@Override
	@Implementation
	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags)
	{
		return registered(receiver, filter) ? null : super.registerReceiver(receiver, filter, flags);
	}

	@Override
	@Implementation
	protected Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, String permission, Handler scheduler, int flags)
	{
		return registered(receiver, filter) ? null : super.registerReceiver(receiver, filter, permission, scheduler, flags);
	}

	/**
	 * Walks the receiver list held by ShadowApplication. The receiver is matched by identity (==),
	 * so a second instance of the same receiver class with an equal filter is still registered.
	 */
	private static boolean registered(BroadcastReceiver receiver, IntentFilter filter)
	{
		for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
			if (w.broadcastReceiver == receiver && same(w.intentFilter, filter))
				return true;
		return false;
	}

	/**
	 * Filters are equivalent when their action, category, data scheme and data type counts agree
	 * and every action and category of a is in b. For example, actions {A, B} and {B, A} match
	 * because order is ignored. Schemes and types are compared by count only.
	 */
	private static boolean same(IntentFilter a, IntentFilter b)
	{
		if (a.countActions() != b.countActions() || a.countCategories() != b.countCategories()
				|| a.countDataSchemes() != b.countDataSchemes() || a.countDataTypes() != b.countDataTypes())
			return false;
		for (int i = 0; i < a.countActions(); i++)
			if (!b.hasAction(a.getAction(i)))
				return false;
		for (int i = 0; i < a.countCategories(); i++)
			if (!b.hasCategory(a.getCategory(i)))
				return false;
		return true;
	}
}
