/*
 * Runs the PhoneState Cordova plugin inside a Robolectric activity, with Cordova's own
 * PluginManager given the plugin entries parsed from plugin.xml. startHost builds this host before
 * each test: a CordovaWebViewImpl subclass turns every PluginResult into one line in a queue
 * instead of sending it to a page, and a ShadowTelephonyManager lets callers set the phone's
 * state. exec sends an action using the action's name as the callback id, and next takes the
 * following line, so callers make calls and then read one line per expected result, in order.
 * PhoneStateTest reuses these helpers and the plugin.xml readers.
 */
package com.dalmezo.cordova.phonestate;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Xml;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.xmlpull.v1.XmlPullParser;

/**
 * Does a Cordova app's part with Cordova's own classes: loads PhoneState from plugin.xml, hands it
 * calls as JavaScript would, and prints each result. Run: mvn -B -q test -Dtest=PhoneStateExample
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneStateExample {
	/** Each result as the JavaScript side gets it: "callbackId status keepCallback message". */
	final BlockingQueue<String> results = new LinkedBlockingQueue<>();
	/**
	 * Set by startHost; PhoneStateTest reads them from its host instance.
	 */
	AppCompatActivity activity;
	CordovaInterfaceImpl cordova;
	PluginManager pluginManager;
	/**
	 * Shadow of this activity's TelephonyManager; its setters change what that service reports.
	 */
	ShadowTelephonyManager phone;

	@Before
	public void startHost() throws Exception {
		activity = Robolectric.setupActivity(AppCompatActivity.class);
		cordova = new CordovaInterfaceImpl(activity);
		final CordovaPreferences preferences = new CordovaPreferences();
		// Built with no engine, so results never reach a page; only these two overrides are used.
		CordovaWebViewImpl webView = new CordovaWebViewImpl(null) {
			@Override
			public void sendPluginResult(PluginResult result, String callbackId) {
				// Status prints as the enum's ordinal and the message in its encoded form, e.g.
				// getState gives "getState 1 false {...}" and a plain OK gives "start 1 false
				// \"OK\"".
				String line = callbackId + " " + result.getStatus() + " " + result.getKeepCallback() + " " + result.getMessage();
				System.out.println(line);
				// The queue is thread-safe, so results sent from Cordova's thread pool reach
				// next() on the test thread.
				results.add(line);
			}

			@Override
			public CordovaPreferences getPreferences() {
				return preferences;
			}
		};
		ConfigXmlParser config = new ConfigXmlParser();
		// plugin.xml is parsed as an app's config, so the plugin entries come from the same file
		// the plugin ships.
		config.parse(pluginXml());
		pluginManager = new PluginManager(webView, cordova, config.getPluginEntries());
		// Runs before any exec, as an app's start would.
		pluginManager.init();
		phone = shadowOf(activity.getSystemService(TelephonyManager.class));
	}

	/**
	 * Opens plugin.xml relative to the working directory, the project root under Maven; each call
	 * opens a new reader, so every parser starts at the document's beginning.
	 */
	static XmlPullParser pluginXml() throws Exception {
		XmlPullParser xml = Xml.newPullParser();
		xml.setInput(new FileReader("plugin.xml"));
		return xml;
	}

	/**
	 * Namespace of android: attributes such as android:name.
	 */
	static final String ANDROID = "http://schemas.android.com/apk/res/android";

	/** The values of an attribute in each tag element of plugin.xml, in order. */
	static List<String> pluginXml(String tag, String namespace, String attribute) throws Exception {
		List<String> values = new ArrayList<>();
		XmlPullParser xml = pluginXml();
		// Walks every event to the end; a tag without the attribute adds null, which keeps the
		// list aligned with the tags.
		for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
			if (event == XmlPullParser.START_TAG && tag.equals(xml.getName()))
				values.add(xml.getAttributeValue(namespace, attribute));
		}
		return values;
	}

	void exec(String action) {
		// The callback id equals the action, so every result line starts with the action name;
		// arguments are an empty JSON array.
		pluginManager.exec("PhoneState", action, action, "[]");
	}

	String next() throws InterruptedException {
		// Some results come from the thread pool, so this waits up to five seconds and fails
		// rather than hanging.
		String result = results.poll(5, TimeUnit.SECONDS);
		assertNotNull("no result in time", result);
		return result;
	}

	/** Answers the permission request that the activity made last, one grant result a permission. */
	void answerPermissionRequest(int... grants) throws Exception {
		// grants[i] answers requestedPermissions[i]; only granted ones are given to the app, so
		// later permission checks agree with the answer.
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		for (int i = 0; i < grants.length; i++)
			if (grants[i] == PackageManager.PERMISSION_GRANTED)
				shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions[i]);
		// Delivers the answer through Cordova with the request's own code, as the system callback
		// would.
		cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions, grants);
	}

	/** Registers the receiver that plugin.xml declares for its action and sends it the broadcast. */
	void broadcast(String action) throws Exception {
		// Uses the first receiver and the first action that plugin.xml lists, instantiating the
		// receiver by its class name.
		BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(pluginXml("receiver", ANDROID, "name").get(0)).newInstance();
		activity.registerReceiver(receiver, new IntentFilter(pluginXml("action", ANDROID, "name").get(0)));
		// The receiver gets this only if the action matches the filter taken from plugin.xml.
		activity.sendBroadcast(new Intent(action));
		// Delivers the queued broadcast before the receiver is unregistered.
		shadowOf(Looper.getMainLooper()).idle();
		activity.unregisterReceiver(receiver);
	}

	/**
	 * Prints each result line in the order the plugin answers, for reading rather than checking.
	 */
	@Test
	public void run() throws Exception {
		// Operator "310260" splits into mcc "310" and mnc "260" in the snapshot.
		phone.setNetworkOperator("310260");
		phone.setNetworkOperatorName("Example Mobile");
		phone.setSimOperator("310260");
		phone.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(4321, 99);
		phone.setCellLocation(cell);

		exec("hasReadPermission");
		next();
		exec("requestReadPermission");
		// Two answers, one for each permission the request asks for.
		answerPermissionRequest(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
		next();
		exec("getState");
		next();
		exec("start");
		// start answers twice: a snapshot at once and one for the first call state.
		next();
		next();
		// Ringing pushes a snapshot to the running listener.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
		next();
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		next();
		// A phone-state broadcast pushes another snapshot while listening.
		broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		next();
		exec("getRunState");
		next();
		// stop answers twice: it closes start's callback with OK, then answers itself.
		exec("stop");
		next();
		next();
	}
}
