/*
 * Waits for Wi-Fi to be turned back on, switching to WFCheckState when a WIFI_STATE_CHANGED
 * broadcast reports ENABLED or when a tick finds Wi-Fi enabled. While it is current, the
 * controller ticks at the idle interval from WifiPref: enter saves the controller's interval and
 * installs the idle one, and exit restores the saved value, so each exit relies on a preceding
 * enter.
 */
package com.zenvidex.wifimonitor.state;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Message;

import com.zenvidex.util.Utility;
import com.zenvidex.wifimonitor.WFLogger;
import com.zenvidex.wifimonitor.WifiPref;

public class WFDisabledState implements IWFState
{
	private static final String TAG = "WFDisabledState";
	public static final String STATE_NAME = "wfDisabledState";

	protected IWFStateController _ctrl;
	protected Context _ctx;
	protected WifiManager _wfMgr;
	/**
	 * Interval in force before entering, restored on exit; 0 until the first enter.
	 */
	protected long _lastTickInterval = 0;
	public WFDisabledState(Context ctx, IWFStateController ctrl)
	{
		_ctx = ctx;
		_ctrl = ctrl;
		_wfMgr = (WifiManager)_ctx.getSystemService(Context.WIFI_SERVICE);
		_ctrl.addReceiver(this, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
	}
	
	public void enter(IWFState prevState)
	{
		String prevStateName = prevState == null? "(null)" : prevState.getStateName();
		WFLogger.getInstance().v(TAG, "enter, prevState: " + prevStateName);
		
		// Example: if the controller ticks every 10000 ms and the idle interval is 60000, ticks
		// slow to 60000 here and return to 10000 on exit.
		_lastTickInterval = _ctrl.getTickInterval();
		_ctrl.setTickInterval(getIdleTickInterval());
	}
	
	public void exit(IWFState nextState)
	{
		String nextStateName = nextState == null? "(null)" : nextState.getStateName();
		WFLogger.getInstance().v(TAG, "exit, nextState: " + nextStateName);
		
		//restore the previous tick interval
		_ctrl.setTickInterval(_lastTickInterval);
	}

	public String getStateName()
	{
		return STATE_NAME;
	}
	
	public void tick()
	{
		WFLogger.getInstance().v(TAG, "tick - " + Utility.getTimeText());
		
		boolean wfEnabled = _wfMgr.isWifiEnabled();
		// Polling on tick catches Wi-Fi being enabled even when no matching broadcast has been
		// handled.
		if (wfEnabled)
			_ctrl.changeToState(WFCheckState.STATE_NAME);
	}

	public void onReceive(Context ctx, Intent intent)
	{
		// The receiver stays registered for the life of the state, so broadcasts arriving while
		// another state is current are dropped here.
		if(_ctrl.getCurrentState() != this)
			return;
		
		String action = intent.getAction();

		if(WifiManager.WIFI_STATE_CHANGED_ACTION.equalsIgnoreCase(action))
		{
			// wifi got enabled, check the connection state again
			int wfState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
			
			// ENABLING and other in-between values are ignored; only a fully enabled radio leaves
			// this state.
			switch(wfState)
			{
			case WifiManager.WIFI_STATE_ENABLED:
				_ctrl.changeToState(WFCheckState.STATE_NAME);
				break;
			default:
				break;
			}
		}
	}
	
	@Override
	public void onMessage(Context ctx, Message msg)
	{
	} 
	
	private WifiPref getPref()
	{
		return (WifiPref)_ctrl.getBean("wfPref");
	}
	
	private long getIdleTickInterval()
	{
		return getPref().getIdleTickInterval();
	}
}
