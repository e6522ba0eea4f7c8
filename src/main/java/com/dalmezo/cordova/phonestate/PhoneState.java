/*
 * Cordova plugin entry point that dispatches JavaScript actions. These are one-off state reads,
 * starting and stopping a listener that streams call-state updates, and permission checks and
 * requests for phone-state and coarse-location access. The listener, the web view and the latest
 * callback are static, so one listener serves the process and other components such as the
 * broadcast receiver reach it through pushState. Each execute call overwrites the stored callback,
 * so a later permission reply goes to whichever action ran last.
 */
package com.dalmezo.cordova.phonestate;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneState extends CordovaPlugin {
	private static final String TAG = PhoneState.class.getSimpleName();

	// Meta data
	private static CordovaWebView cWebView = null;
	/**
	 * Set by every execute call; besides the immediate dispatch, onRequestPermissionResult answers
	 * through it.
	 */
	private static CallbackContext callbackContext = null;
	private static final String	ACTION_START = "start",
			ACTION_STOP = "stop",
			ACTION_GET_STATE = "getState",
			ACTION_REQUEST_READ_PERMISSION = "requestReadPermission",
			ACTION_HAS_READ_PERMISSION = "hasReadPermission",
			ACTION_FINISH = "finish",
			ACTION_STOP_HEARTBEAT = "stopHeartbeat",
			ACTION_START_HEARTBEAT = "startHeartbeat",
			ACTION_GET_RUN_STATE = "getRunState";

	// Properties
	private static NPSPhoneStateListener npsPhoneStateListener = null;
	private SharedPreferences settings;

	/**
	 * hasPermisssion needs both to be granted; coarse location covers the cell location read in
	 * NPSPhoneState.
	 */
	String[] permissions = {
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.ACCESS_COARSE_LOCATION
	};

	// Public methods
	public static boolean isActive() {
		// True once pluginInitialize has run; nothing here clears it.
		return (cWebView != null);
	}

	// Protected methods
	@Override
	protected void pluginInitialize() {
		LOG.setLogLevel(LOG.DEBUG);
		LOG.d(TAG, "NATIVE - PhoneState::pluginInitialize");
		cWebView = webView;
		settings = cordova.getActivity().getSharedPreferences("DtPhoneStateManager", Context.MODE_PRIVATE);
	}

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext cContext) throws JSONException {
		LOG.d(TAG, "NATIVE - PhoneState::execute (action: " + action + ")");
		callbackContext = cContext;
		if (ACTION_GET_STATE.equals(action)) {
			if (hasPermisssion()) {
				onGetState(callbackContext);
			} else {
				cContext.error("Permissions required.");
			}
		} else if (ACTION_START.equals(action)) {
			if (hasPermisssion()) {
				start(callbackContext);
			} else {
				cContext.error("Permissions required.");
			}
		} else if (ACTION_STOP.equals(action)) {
			if (hasPermisssion()) {
				stop(callbackContext);
			} else {
				cContext.error("Permissions required.");
			}
		} else if (ACTION_HAS_READ_PERMISSION.equals(action)) {
			if (hasPermisssion()) {
				cContext.success();
			} else {
				cContext.error("Permissions required.");
			}

		} else if (ACTION_REQUEST_READ_PERMISSION.equals(action)) {
			if (hasPermisssion()) {
				cContext.success();
			} else {
				// No result is sent here; the answer comes later from onRequestPermissionResult
				// through the stored callback.
				PermissionHelper.requestPermissions(this, 0, permissions);
			}
		} else if (ACTION_FINISH.equals(action)) {
			// Do nothing
			cContext.success();
		} else if (ACTION_START_HEARTBEAT.equals(action)) {
			// Do nothing
			cContext.success();
		} else if (ACTION_STOP_HEARTBEAT.equals(action)) {
			// Do nothing
			cContext.success();
		} else if (ACTION_GET_RUN_STATE.equals(action)) {
			JSONObject runStateObj = new JSONObject();
			try {
				runStateObj.put("isRunning", (npsPhoneStateListener != null));
				cContext.success(runStateObj);
			} catch (JSONException e) {
				// The catch still answers with the object, so the caller gets a reply either way.
				cContext.success(runStateObj);
			}
		} else {
			// Returning false tells Cordova the action is unknown.
			return false;
		}
		return true;
	}

	// Private methods
	private void start(final CallbackContext cContext) {
		// Start sends no reply of its own; the listener's first snapshot is the first result on
		// this still-open callback.
		LOG.d(TAG, "NATIVE - PhoneState::start");
		// Cancelling first means a second start closes the previous callback with success before
		// the new listener takes over.
		cancelListener();
		npsPhoneStateListener = new NPSPhoneStateListener(cContext, cordova.getActivity(), cordova.getThreadPool());
	}

	private void stop(CallbackContext cContext) {
		LOG.d(TAG, "NATIVE - PhoneState::stop");
		cancelListener();
		// Stop replies with success even when no listener was running.
		cContext.success();
	}

	private void cancelListener() {
		LOG.d(TAG, "NATIVE - PhoneState::cancelListener");
		LOG.d(TAG, "NATIVE - PhoneState::cancelListener. has Listener? " + (npsPhoneStateListener != null));
		if (npsPhoneStateListener != null) {
			npsPhoneStateListener.stop();
			npsPhoneStateListener = null;
		}
	}

	private void onGetState(final CallbackContext cContext) {
		LOG.d(TAG, "NATIVE - PhoneState::onGetState");
		// Unlike the listener, this success closes the callback after one snapshot.
		cordova.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				NPSPhoneState npsPhoneState = new NPSPhoneState(cordova.getActivity());
				cContext.success(npsPhoneState.toJSON());
			}
		});
	}

	@Override
	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
		LOG.d(TAG, "NATIVE - PhoneState::onRequestPermissionResult");
		// Any single denial fails the whole request with ILLEGAL_ACCESS_EXCEPTION; an empty
		// grantResults array falls through to success.
		for(int value : grantResults) {
			if (value == PackageManager.PERMISSION_DENIED) {
				LOG.d(TAG, "NATIVE - PhoneState::onRequestPermissionResult. Permission Denied!");

				PluginResult result = new PluginResult(PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION);
				this.callbackContext.sendPluginResult(result);
				return;
			}
		}
		this.callbackContext.success(); // Success!
	}

	@Override
	public boolean hasPermisssion() {
		LOG.d(TAG, "NATIVE - PhoneState::hasPermisssion");
		for(String p : permissions) {
			if(!PermissionHelper.hasPermission(this, p)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void requestPermissions(int requestCode) {
		LOG.d(TAG, "NATIVE - PhoneState::requestPermissions");
		PermissionHelper.requestPermissions(this, requestCode, permissions);
	}

	/**
	 * Lets code without a plugin instance force an update; it does nothing while no listener is
	 * running.
	 */
	public static void pushState() {
		LOG.d(TAG, "NATIVE - PhoneState::pushState");
		if (npsPhoneStateListener != null)
			npsPhoneStateListener.sendUpdate();
	}
}
