/*
 * Watches for a Wi-Fi association that has finished and has an IP address, then moves the
 * controller to the connected state, or to the disabled state if Wi-Fi is off. The constructor
 * subscribes to supplicant-state broadcasts through the controller, which later delivers them to
 * onReceive on its looper thread. On entry and on each tick the state polls WifiManager through
 * checkAndStateChange. A tick that finds nothing to change asks for a new scan.
 */
package com.zenvidex.wifimonitor.state;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Message;

import com.zenvidex.util.Utility;
import com.zenvidex.wifimonitor.WFLogger;

public class WFDisconnectedState implements IWFState {
	public static final String STATE_NAME = "wfDisconnectedState";
	
	private static final String TAG = "WFDisconnectedState";
	
	private Context _ctx;
	private IWFStateController _ctrl;
	private WifiManager _wfMgr;
	
	public WFDisconnectedState(Context ctx, IWFStateController ctrl) {
		_ctx = ctx;
		_ctrl = ctrl;
		
		_wfMgr = (WifiManager)_ctx.getSystemService(Context.WIFI_SERVICE);
    	
    	// Registering at construction puts the filter in place before the state is ever entered.
    	// Because of that, onReceive must ignore broadcasts that arrive while another state is
    	// current.
    	ctrl.addReceiver(this, new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
	}

	@Override
	public String getStateName() {
		return STATE_NAME;
	}
	
	/**
	 * Returns true only when a transition was requested: Wi-Fi off goes to the disabled state, and
	 * supplicant COMPLETED with a nonzero IP goes to the connected state. COMPLETED with IP 0, or
	 * any other supplicant state, returns false.
	 */
	private boolean checkAndStateChange() {
		boolean ret = true;
		
		boolean wfEnabled = _wfMgr.isWifiEnabled();
		if (!wfEnabled) {
			_ctrl.changeToState("wfDisabledState");
		}
		else {
			WifiInfo wfInfo = _wfMgr.getConnectionInfo();
			int ipAddr = wfInfo.getIpAddress();
			
			SupplicantState state = wfInfo.getSupplicantState();
			if (SupplicantState.COMPLETED.equals(state)) {
				if (0 != ipAddr) {
					_ctrl.changeToState("wfConnectedState");
				}
				else {
					ret = false;
				}
			}
			else {
				ret = false;
			}
		}
		
		return ret;
	}
	@Override
	public void enter(IWFState prevState) {
		String s = prevState == null ? "(null)" : prevState.getStateName();
		WFLogger.getInstance().v(TAG, "enter, prevState: " + s);
		
		if (checkAndStateChange()) {
			//State changed
		}
	}
	@Override
	public void exit(IWFState nextState) {
		String s = nextState == null ? "(null)" : nextState.getStateName();
		WFLogger.getInstance().v(TAG, "exit, nextState: " + s);
		
	}
	
	@Override
	public void tick() {
    	WFLogger.getInstance().v(TAG, "tick - " + Utility.getTimeText());
    	
		// A scan is started only when no transition was requested, so a state that is about to be
		// left does not trigger one.
		if (checkAndStateChange()) {
			//State Changed
		}
		else {
		    _wfMgr.startScan();
		}
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		if (_ctrl.getCurrentState() != this) {
			return;
		}
		
		String action = intent.getAction();
		if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equalsIgnoreCase(action)) {
			// The new supplicant state comes from the broadcast extra, but the IP is read fresh
			// from the connection info. So COMPLETED with an IP still at 0 leaves the state
			// unchanged.
			SupplicantState currState = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
			
			WifiInfo wfInfo = _wfMgr.getConnectionInfo();
			int ipAddr = wfInfo.getIpAddress();
			
			if (SupplicantState.COMPLETED.equals(currState) && 
				0 != ipAddr) {
				_ctrl.changeToState("wfConnectedState");
			}
		}
	}

	@Override
	public void onMessage(Context ctx, Message msg) {
		//Nothing to do
	}
}
