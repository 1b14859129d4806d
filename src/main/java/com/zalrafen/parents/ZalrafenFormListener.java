/*
 * Form base that registers subclass broadcast receivers in onResume and unregisters them in
 * onPause, keeping them active only while the screen is in the foreground.
 */
package com.zalrafen.parents;

public abstract class ZalrafenFormListener extends ZalrafenForm {

	//region Life Cycle
	@Override
	protected void onPause() {
		super.onPause();
		unRegisterBroadcastReceivers();
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerBroadcastReceivers();
	}
	//endregion

	//region [Recevier]
	protected abstract void registerBroadcastReceivers();

	protected abstract void unRegisterBroadcastReceivers();
	//endregion

}
