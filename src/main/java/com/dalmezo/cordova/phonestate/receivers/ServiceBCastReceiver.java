/*
 * Forwards phone-state-changed broadcasts to PhoneState.pushState, which sends a fresh snapshot to
 * the running listener if there is one; broadcasts with other actions are ignored.
 */
package com.dalmezo.cordova.phonestate.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.dalmezo.cordova.phonestate.PhoneState;

import org.apache.cordova.LOG;

public class ServiceBCastReceiver extends BroadcastReceiver {
	private final static String TAG = ServiceBCastReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		LOG.d(TAG, "NATIVE - ServiceBCastReceiver::onReceive. Intent action: " + intent.getAction());
		// The static call works from a receiver because PhoneState holds the listener statically.
		if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction()))
			PhoneState.pushState();
	}
}
