/*
 * Checks PhoneState's answers through the PhoneStateExample host: each test calls actions with
 * host.exec and compares the result lines from host.next, strictly in the order they arrive. setUp
 * gives every test the same operator, LTE network and both permissions, so a test only changes
 * what it checks. Status codes are compared as PluginResult.Status ordinals: 1 is OK and 9 is
 * ERROR. Because the listener outlives a plugin instance, stopListener stops it after every test
 * so that no snapshot reaches the next test's queue.
 */
package com.dalmezo.cordova.phonestate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import com.dalmezo.cordova.phonestate.receivers.ServiceBCastReceiver;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class PhoneStateTest {
	/**
	 * The two permissions in the order the plugin requests them; assertArrayEquals and
	 * answerPermissionRequest's index pairing both depend on this order.
	 */
	static final String[] BOTH = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION};
	/**
	 * Start of a snapshot sent while listening, after the callback id: status 1, keepCallback
	 * true, then the JSON; tests append the lineState digit, e.g. "start 1 true {\"lineState\":0".
	 */
	static final String SNAPSHOT = " 1 true {\"lineState\":";
	/**
	 * JUnit makes a new test instance per test, so each test gets a fresh host and queue.
	 */
	final PhoneStateExample host = new PhoneStateExample();
	ShadowTelephonyManager phone;
	ShadowApplication app;

	@Before
	public void setUp() throws Exception {
		host.startHost();
		phone = host.phone;
		phone.setNetworkOperator("310260");
		phone.setNetworkOperatorName("Home");
		phone.setSimOperator("310260");
		phone.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		app = shadowOf(host.activity.getApplication());
		// With both granted, every action passes the permission check unless a test denies one.
		app.grantPermissions(BOTH);
	}

	/** The listener is static: one left running would answer the next test. */
	@After
	public void stopListener() {
		// Granted again first, because stop fails without both permissions and would leave the
		// listener running.
		app.grantPermissions(BOTH);
		host.exec("stop");
	}

	JSONObject state() throws Exception {
		host.exec("getState");
		// The limit of 4 keeps any spaces inside the JSON message in the last part.
		return new JSONObject(host.next().split(" ", 4)[3]);
	}

	void assertNoResult() throws InterruptedException {
		// Absence is judged by waiting 300 ms; a result arriving later would go unnoticed here.
		assertNull(host.results.poll(300, TimeUnit.MILLISECONDS));
	}

	/** Starts a listener and takes its first snapshots: one at once, one from the first call state. */
	void start() throws Exception {
		host.exec("start");
		// Both snapshots show lineState 0, since the call state is idle after setUp.
		assertTrue(host.next().startsWith("start" + SNAPSHOT + "0"));
		assertTrue(host.next().startsWith("start" + SNAPSHOT + "0"));
	}

	@Test
	public void getStateAnswersASnapshot() throws Exception {
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(4321, 7);
		phone.setCellLocation(cell);
		host.exec("getState");
		assertEquals("getState 1 false {\"lineState\":0,\"connState\":1,\"OpId\":\"310260\",\"OpName\":\"Home\","
				+ "\"mcc\":\"310\",\"mnc\":\"260\",\"lac\":4321}", host.next());
	}

	@Test
	public void startSendsASnapshotOnEachLineChangeAndASecondStartClosesTheFirst() throws Exception {
		start();
		// RINGING gives lineState 1.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertTrue(host.next().startsWith("start" + SNAPSHOT + "1"));
		// OFFHOOK sends nothing here: the only line that follows is the IDLE snapshot with
		// lineState 0, then none.
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(host.next().startsWith("start" + SNAPSHOT + "0"));
		assertNoResult();
		// Both starts share the callback id "start", so the first line is the old callback closed
		// with keepCallback false, followed by the new listener's two snapshots.
		host.exec("start");
		assertEquals("start 1 false \"OK\"", host.next());
		assertTrue(host.next().startsWith("start" + SNAPSHOT));
		assertTrue(host.next().startsWith("start" + SNAPSHOT));
	}

	@Test
	public void stopClosesBothCallbacksAndStopsListening() throws Exception {
		start();
		host.exec("stop");
		assertEquals("start 1 false \"OK\"", host.next());
		assertEquals("stop 1 false \"OK\"", host.next());
		// After stop, call changes send nothing.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertNoResult();

		// A stop right after start, before the pool has sent the first snapshots.
		PausedExecutorService pool = new PausedExecutorService();
		// Cordova's private pool is swapped for a paused one by reflection, so the tasks start
		// queues wait until runAll while stop runs first.
		Field threadPool = CordovaInterfaceImpl.class.getDeclaredField("threadPool");
		threadPool.setAccessible(true);
		threadPool.set(host.cordova, pool);
		host.exec("start");
		host.exec("stop");
		assertEquals("start 1 false \"OK\"", host.next());
		assertEquals("stop 1 false \"OK\"", host.next());
		// Runs the held snapshot tasks; none may send anything after stop.
		pool.runAll();
		assertNoResult();
	}

	@Test
	public void getRunStateTellsWhetherAListenerRuns() throws Exception {
		start();
		host.exec("getRunState");
		assertEquals("getRunState 1 false {\"isRunning\":true}", host.next());
		host.exec("stop");
		host.next();
		host.next();
		host.exec("getRunState");
		assertEquals("getRunState 1 false {\"isRunning\":false}", host.next());
	}

	@Test
	public void withoutBothPermissionsEachReadFails() throws Exception {
		host.exec("hasReadPermission");
		assertEquals("hasReadPermission 1 false \"OK\"", host.next());
		// Denying just one of the two is enough to make every read fail.
		app.denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		for (String action : new String[] {"hasReadPermission", "getState", "start", "stop"}) {
			host.exec(action);
			// Status 9 is ERROR's ordinal.
			assertEquals(action + " 9 false \"Permissions required.\"", host.next());
		}
	}

	@Test
	public void requestReadPermissionAsksForBothAndAnswersTheResult() throws Exception {
		host.exec("requestReadPermission");
		// With both already granted, the request answers OK at once without asking.
		assertEquals("requestReadPermission 1 false \"OK\"", host.next());
		app.denyPermissions(BOTH);
		host.exec("requestReadPermission");
		PermissionsRequest request = shadowOf(host.activity).getLastRequestedPermission();
		assertArrayEquals(BOTH, request.requestedPermissions);
		// No answer until the permission reply arrives.
		assertNoResult();
		// One denial out of two gives ILLEGAL_ACCESS_EXCEPTION.
		host.answerPermissionRequest(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
		assertEquals("requestReadPermission " + PluginResult.Status.ILLEGAL_ACCESS_EXCEPTION.ordinal() + " false \"Illegal access\"",
				host.next());
		host.exec("requestReadPermission");
		host.answerPermissionRequest(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
		assertEquals("requestReadPermission 1 false \"OK\"", host.next());
	}

	@Test
	public void finishAndHeartbeatsSucceedAndUnknownActionsAreInvalid() throws Exception {
		for (String action : new String[] {"finish", "startHeartbeat", "stopHeartbeat"}) {
			host.exec(action);
			assertEquals(action + " 1 false \"OK\"", host.next());
		}
		host.exec("reboot");
		// Only the status is checked for an unknown action, not its message.
		assertTrue(host.next().startsWith("reboot " + PluginResult.Status.INVALID_ACTION.ordinal() + " false"));
	}

	@Test
	public void phoneStateBroadcastPushesASnapshotOnlyWhileListening() throws Exception {
		// Before start, the broadcast sends nothing.
		host.broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		assertNoResult();
		start();
		// The receiver called directly with another action sends nothing even while listening.
		new ServiceBCastReceiver().onReceive(host.activity, new Intent(Intent.ACTION_SCREEN_ON));
		assertNoResult();
		host.broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		assertTrue(host.next().startsWith("start" + SNAPSHOT + "0"));
	}

	@Test
	public void isActiveOnceCordovaInitializedThePlugin() {
		// Holds after setUp has built the host and initialized the plugin manager.
		assertTrue(PhoneState.isActive());
	}

	@Test
	public void pluginXmlDeclaresThePermissionsAndEverySourceFile() throws Exception {
		PhoneState plugin = (PhoneState) host.pluginManager.getPlugin("PhoneState");
		// The plugin's permissions must equal plugin.xml's uses-permission names, in the same
		// order.
		assertEquals(Arrays.asList(plugin.permissions),
				PhoneStateExample.pluginXml("uses-permission", PhoneStateExample.ANDROID, "name"));
		List<String> sources = PhoneStateExample.pluginXml("source-file", null, "src");
		List<String> targets = PhoneStateExample.pluginXml("source-file", null, "target-dir");
		// Compared as sets: every file under src/main/java must be a source-file src and the other
		// way round; order and duplicates are not checked.
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			Set<String> all = files.filter(Files::isRegularFile).map(Path::toString).collect(Collectors.toSet());
			assertEquals(all, new HashSet<>(sources));
		}
		// Each target-dir with "src" replaced by "src/main/java", plus the file name, must rebuild
		// its src; e.g. target "src/a/b" and src "src/main/java/a/b/X.java" give
		// "src/main/java/a/b" + "/X.java".
		for (int i = 0; i < sources.size(); i++)
			assertEquals(sources.get(i), targets.get(i).replaceFirst("src", "src/main/java")
					+ sources.get(i).substring(sources.get(i).lastIndexOf('/')));
	}

	@Test
	public void snapshotRules() throws Exception {
		// A four-digit operator gives "0" for both mcc and mnc rather than splitting it.
		phone.setNetworkOperator("3102");
		JSONObject state = state();
		assertEquals("0", state.getString("mcc"));
		assertEquals("0", state.getString("mnc"));

		// Each row is network operator, SIM operator, network type and the expected connState: an
		// unknown type gives 0, a SIM on another 310 network 1, a 234 SIM 2, and a four-digit SIM
		// operator 0.
		Object[][] connStates = {
				{"310260", "310410", TelephonyManager.NETWORK_TYPE_UNKNOWN, 0},
				{"310260", "310410", TelephonyManager.NETWORK_TYPE_LTE, 1},
				{"310260", "234150", TelephonyManager.NETWORK_TYPE_LTE, 2},
				{"310260", "3104", TelephonyManager.NETWORK_TYPE_LTE, 0}};
		for (Object[] c : connStates) {
			phone.setNetworkOperator((String) c[0]);
			phone.setSimOperator((String) c[1]);
			phone.setNetworkType((Integer) c[2]);
			// The SIM operator in the message tells which row failed.
			assertEquals("connState " + c[1], c[3], state().getInt("connState"));
		}

		CdmaCellLocation cdma = new CdmaCellLocation();
		// The base station id, 77, becomes lac for a CDMA cell.
		cdma.setCellLocationData(77, 0, 0);
		phone.setCellLocation(cdma);
		assertEquals(77, state().getInt("lac"));
		// No cell location gives lac 0.
		phone.setCellLocation(null);
		assertEquals(0, state().getInt("lac"));
		// A cell location that is neither GSM nor CDMA gives lac 1.
		phone.setCellLocation(new CellLocation() {
			@Override public void fillInNotifierBundle(Bundle bundle) {}
			@Override public boolean isEmpty() { return false; }
			@Override public void setStateInvalid() {}
		});
		assertEquals(1, state().getInt("lac"));

		// OFFHOOK reads as lineState 1 through getState, without a listener.
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		assertEquals(1, state().getInt("lineState"));
	}
}
