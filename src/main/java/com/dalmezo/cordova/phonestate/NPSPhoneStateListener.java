/*
 * Registers itself with TelephonyManager for call-state changes and pushes a fresh NPSPhoneState
 * snapshot to one Cordova callback. It pushes once at construction and again each time the line
 * flips between free and busy. Snapshots are built on the supplied executor, and each result keeps
 * the callback open, so later updates reach the same JavaScript handler. stop() unregisters,
 * completes the callback and resets the last seen state.
 */
package com.dalmezo.cordova.phonestate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.concurrent.ExecutorService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;

public class NPSPhoneStateListener extends PhoneStateListener {
	// Meta data
	private static final String TAG = NPSPhoneStateListener.class.getSimpleName();
	// Properties
	private CallbackContext callbackContext = null;
	private ExecutorService threadPool = null;
	private Context context = null;
	/**
	 * -1 matches neither 0 nor 1, so the first onCallStateChanged after construction or stop()
	 * always sends an update.
	 */
	private int lastLineState = -1;
	BroadcastReceiver telephonyReceiver = null;

	// Methods
	public NPSPhoneStateListener(CallbackContext cContext, Context fContext, ExecutorService fThreadPool) {
		LOG.d(TAG, "NATIVE - NPSPhoneStateListener::constructor");
		callbackContext = cContext;
		context = fContext;
		threadPool = fThreadPool;
		TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		tManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
		sendUpdate();
	}

	public void stop() {
		LOG.d(TAG, "NATIVE - NPSPhoneStateListener::stop");
		TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		tManager.listen(this, PhoneStateListener.LISTEN_NONE);
		if (callbackContext != null) {
			// A success without keepCallback closes the JavaScript callback for good.
			callbackContext.success();
			callbackContext = null;
		}
		lastLineState = -1;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		LOG.d(TAG, "NATIVE - NPSPhoneStateListener::onCallStateChanged. State: " + state + ", incomingNumber: " + incomingNumber);
		// Ringing and off-hook both map to busy (1) and only idle is free, so a ring followed by
		// answering sends one update, not two.
		int lineState = 1;
		if (state == TelephonyManager.CALL_STATE_IDLE)
			lineState = 0;
		if (lineState != lastLineState) {
			lastLineState = lineState;
			sendUpdate();
		}
	}

	public void sendUpdate() {
		LOG.d(TAG, "NATIVE - NPSPhoneStateListener::sendUpdate");
		// Taken now, as stop() clears the field; a callback it closed drops a late result.
		final CallbackContext cContext = callbackContext;
		threadPool.execute(new Runnable() {
			@Override
			public void run() {
				NPSPhoneState npsPhoneState = new NPSPhoneState(context);
				LOG.d(TAG, "NATIVE - NPSPhoneStateListener::sendUpdate. runnable: npsPhoneState: " + npsPhoneState);
				PluginResult pResult = new PluginResult(PluginResult.Status.OK, npsPhoneState.toJSON());
				// Keeping the callback open lets more results follow on the same JavaScript
				// callback.
				pResult.setKeepCallback(true);
				cContext.sendPluginResult(pResult);
			}
		});
	}
}
