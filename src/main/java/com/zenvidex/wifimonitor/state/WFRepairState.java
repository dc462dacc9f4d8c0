/*
 * Tries to restore a broken Wi-Fi link in escalating steps, one step per entry: reassociate, then
 * reconnect, then switch Wi-Fi off and on. The timestamp fields act as flags that survive between
 * entries, with zero meaning the step has not been tried yet. They are reset after the re-enable
 * step, so the next entry starts over. Every path, tick included, sends the controller back to the
 * check state. Entering expects a WFNotificationManager bean to be registered under the
 * notification-manager name, because it is used for toasts.
 */
package com.zenvidex.wifimonitor.state;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.widget.Toast;

import com.zenvidex.util.ManualResetEvent;
import com.zenvidex.util.Utility;
import com.zenvidex.util.WifiUtility;
import com.zenvidex.wifimonitor.WFLogger;
import com.zenvidex.wifimonitor.WFNotificationManager;

import java.util.concurrent.TimeoutException;

public class WFRepairState implements IWFState {
    public static final String STATE_NAME = "wfRepairState";
	
	private static final String TAG = "WFRepairState";
	
	private Context _ctx;
	private IWFStateController _ctrl;
	private WifiManager _wfMgr;
	
	public WFRepairState(Context ctx, IWFStateController ctrl) {
		_ctx = ctx;
		_ctrl = ctrl;
		
		_wfMgr = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
		
		resetState();
	}
	
	@Override
	public void enter(IWFState prevState) {
		String s = prevState == null ? "(null)" : prevState.getStateName();
		WFLogger.getInstance().v(TAG, "enter, prevState: " + s);
		
		WFNotificationManager nm = (WFNotificationManager)_ctrl.getBean(WFMContext.BEAN_NOTIFICATION_MANAGER);
		// Example: the first entry sees both times at 0 and reassociates. The second entry sees
		// only the reconnect time at 0 and reconnects. The third entry falls through to
		// re-enabling.
		if (_lastReassociateTime == 0) {
			String text = "reassociate";
		    WFLogger.getInstance().v(TAG, text);
		    nm.showToast(text, Toast.LENGTH_SHORT);
		    
			reassociate();
			
			_lastReassociateTime = System.currentTimeMillis();
			_ctrl.changeToState("wfCheckState");
		}
		else if (_lastReconnectTime == 0) {
			String text = "reconnect";
		    WFLogger.getInstance().v(TAG, text);
		    nm.showToast(text, Toast.LENGTH_SHORT);
		    
			reconnect();
			
			_lastReconnectTime = System.currentTimeMillis();
			_ctrl.changeToState("wfCheckState");
		}
		else {
			String text = "reenable wifi";
			WFLogger.getInstance().v(TAG, text);
		    nm.showToast(text, Toast.LENGTH_SHORT);
			
			ManualResetEvent e = new ManualResetEvent();
			
			// The wait blocks the calling thread, which is the controller's looper thread, for up
			// to 10000 ms. No other events are handled until the callback sets the event or the
			// timeout expires.
			reenable(e);
			try {
				e.waitOneWithTimeout(10000);
			} catch (TimeoutException te) {
				text = "Timed out when waiting for re-enable WIFI.";
				WFLogger.getInstance().e(TAG, text, te);
				nm.showToast(text, Toast.LENGTH_SHORT);
			} catch (Exception ex) {
				text = "Error when waiting for re-enable WIFI.";
				WFLogger.getInstance().e(TAG, text, ex);
				nm.showToast(text, Toast.LENGTH_SHORT);
			}
			
			// The reset runs on success, timeout and error alike, so the ladder restarts at
			// reassociate.
			resetState();
			_ctrl.changeToState("wfCheckState");
		}
	}

	protected void reassociate() {
		_wfMgr.reassociate();
	}
	
	protected void reconnect() {
		_wfMgr.reconnect();
	}
	
	protected void reenable(final ManualResetEvent e) {
		final WFNotificationManager nm = (WFNotificationManager)_ctrl.getBean(WFMContext.BEAN_NOTIFICATION_MANAGER);
		
		WifiUtility.reenableWifi(_ctx, _wfMgr, new WifiUtility.ReenableCallback() {
			
			@Override
			public void onResult(boolean success) {
				// The event is set whether or not enabling succeeded, so a failure ends the wait
				// early instead of running into the timeout.
				if (!success) {
					String text = "Unexpected result, failed to enable WIFI.";
					WFLogger.getInstance().e(TAG, text);
					nm.showToast(text, Toast.LENGTH_SHORT);
				}
				e.set();
			}
		});
	}
	
	@Override
	public void tick() {
    	WFLogger.getInstance().v(TAG, "tick - " + Utility.getTimeText());
    	_ctrl.changeToState("wfCheckState");
    }

	@Override
	public void exit(IWFState nextState) {
		String s = nextState == null ? "(null)" : nextState.getStateName();
		WFLogger.getInstance().v(TAG, "exit, nextState: " + s);
		
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (_ctrl.getCurrentState() != this) {
			return;
		}
	}
	
	@Override
	public void onMessage(Context ctx, Message msg) {
		//Nothing to do
	}
	
	@Override
	public String getStateName() {
		return STATE_NAME;
	}
	
	long _lastReassociateTime; 
	long _lastReconnectTime;
	long _lastReenableTime;
	public void resetState() {
		_lastReassociateTime = 0;
		_lastReconnectTime = 0;
		_lastReenableTime = 0;
	}
}
