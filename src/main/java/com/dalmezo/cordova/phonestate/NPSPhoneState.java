/*
 * Takes a one-time snapshot of the device's telephony state when it is constructed. The snapshot
 * holds the operator code and name, the MCC and MNC split from that code, a location area or
 * base-station id, whether the network is home, roaming or absent, and whether a call is active.
 * All queries run in the constructor through TelephonyManager, so an instance never changes after
 * creation. toJSON packs the public fields into a JSON object for the JavaScript side.
 */
package com.dalmezo.cordova.phonestate;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class NPSPhoneState {
	// Metadata
	public final String TAG = NPSPhoneState.class.getSimpleName();
	// States
	public int lineState = 0; // 0: free, 1: busy
	public int connState = 0; // 0: no connection to operator, 1: home connection established, 2: roaming connection established
	// Properties
	public String netOpId = "00000", netOpName = "", netMcc = "0", netMnc = "0";
	public int netLac = 1;
	public Context context = null;

	// Methods

	public NPSPhoneState( Context fContext ) {
		context = fContext;
		// Do some magic Android-ish to gather on-the-fly info
		TelephonyManager tManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		netOpId = tManager.getNetworkOperator();
		netOpName = tManager.getNetworkOperatorName();
		// Operator codes are three MCC digits followed by the MNC, so "12345" gives mcc "123" and
		// mnc "45"; a null or shorter code falls back to "0" for both.
		if (netOpId != null && netOpId.length() >= 5) {
			netMcc = netOpId.substring(0, 3);
			netMnc = netOpId.substring(3);
		}
		else {
			netMcc = "0";
			netMnc = "0";
		}

		CellLocation	cLoc = null;

		// getCellLocation can throw, for instance a SecurityException when location permission is
		// missing; any exception leaves cLoc null, so netLac becomes 0.
		try {
			cLoc = tManager.getCellLocation();
		} catch (Exception e) {
			//do nothing
		}


		if (cLoc == null) {
			netLac = 0;
		} else {
			if (cLoc instanceof GsmCellLocation) {
				GsmCellLocation cGsmLoc = (GsmCellLocation) cLoc;
				netLac = cGsmLoc.getLac();
			} else if (cLoc instanceof CdmaCellLocation) {
				CdmaCellLocation cCdmaLoc = (CdmaCellLocation) cLoc;
				// CDMA has no LAC, so the base station id fills the same field.
				netLac = cCdmaLoc.getBaseStationId();
			} else {
				// Any other location type leaves netLac at its field default of 1.
				Log.e(TAG, "Unknown Location type: " + cLoc);
			}
		}

		// Calculate connState
		int netType = tManager.getNetworkType();
		// With an unknown network type connState stays 0. An exact SIM/network operator match is
		// home (1); otherwise the MCCs are compared, so a SIM "12345" on network "12399" gives 1,
		// and on "99945" gives 2; a SIM code under five characters gives 0.
		if (netType != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
			String simOpId = tManager.getSimOperator();
			if (simOpId.equals(netOpId))
				connState = 1;
			else {
				if (simOpId != null && simOpId.length() >= 5) {
					String simMcc = simOpId.substring(0, 3);
					if (netMcc.equals(simMcc))
						connState = 1;
					else
						connState = 2;
				} else
					connState = 0;
			}
		}

		// Calculate lineState
		switch (tManager.getCallState()) {
			// Off-hook and ringing both count as busy; a value outside these cases leaves
			// lineState at 0.
			case TelephonyManager.CALL_STATE_IDLE:
				lineState = 0;
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
			case TelephonyManager.CALL_STATE_RINGING:
				lineState = 1;
				break;
		}
	}
	public NPSPhoneState(CordovaPlugin cParent) {
		this(cParent.cordova.getActivity());
	}

	public JSONObject toJSON() {
		JSONObject obj = new JSONObject();
		// If a put fails, the object is returned with only the keys set before the failure.
		try {
			obj.put("lineState", lineState);
			obj.put("connState", connState);
			obj.put("OpId", netOpId);
			obj.put("OpName", netOpName);
			obj.put("mcc", netMcc);
			obj.put("mnc", netMnc);
			obj.put("lac", netLac);
		} catch (JSONException e) {
			// do nothing
		}
		return obj;
	}
}
