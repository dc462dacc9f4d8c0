/*
 * Acts as a routing state: on entry and on every tick it reads the Wi-Fi state and asks the
 * controller to switch to the disabled, disconnected or connected state. It keeps nothing between
 * calls, so its choice depends only on the WifiManager readings at that moment.
 */
package com.zenvidex.wifimonitor.state;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Message;

import com.zenvidex.util.Utility;
import com.zenvidex.wifimonitor.WFLogger;

public class WFCheckState implements IWFState
{
	private static final String TAG = "WFCheckState";
	public static final String STATE_NAME = "wfCheckState";
	private IWFStateController _ctrl;
	private Context _ctx;
	private WifiManager _wifiMgr;
	
	public WFCheckState(Context ctx, IWFStateController ctrl)
	{
		_ctx = ctx;
		_ctrl = ctrl;
		_wifiMgr = (WifiManager)_ctx.getSystemService(Context.WIFI_SERVICE);
	}
	
	public String getStateName()
	{
		return STATE_NAME;
	}
	
	public void enter(IWFState prevState)
	{
		String prevStateName = prevState == null? "(null)" : prevState.getStateName();
		WFLogger.getInstance().v(TAG, "enter, prevState: " + prevStateName);

		// Every branch of checkState requests a change, so this state hands off while enter is
		// still running.
		checkState();
	}
	
	public void exit(IWFState nextState)
	{
		String nextStateName = nextState == null? "(null)" : nextState.getStateName();
		WFLogger.getInstance().v(TAG, "exit, nextState: " + nextStateName);
	}

	public void tick()
	{
		WFLogger.getInstance().v(TAG, "tick - " + Utility.getTimeText());

		checkState();
	}
	
	private void checkState()
	{
		WifiInfo wfInfo = _wifiMgr.getConnectionInfo();
		int ip = wfInfo.getIpAddress();

		if (!_wifiMgr.isWifiEnabled())
		{
			_ctrl.changeToState(WFDisabledState.STATE_NAME);
		}
		else
		{
			SupplicantState ss = wfInfo.getSupplicantState();
			NetworkInfo.DetailedState dstate = WifiInfo.getDetailedStateOf(ss);
			
			WFLogger.getInstance().v(TAG, "current supplicant state: " + ss.toString() + ", detailed state: " + dstate.toString());

			// A link counts as connected only when the supplicant is COMPLETED and the IP is
			// non-zero; for example, COMPLETED with IP 0 while no address is assigned goes to the
			// disconnected state.
			if (!SupplicantState.COMPLETED.equals(ss) || ip == 0)
			{
				_ctrl.changeToState("wfDisconnectedState");
			}
			else
			{
				_ctrl.changeToState(WFConnectedState.STATE_NAME);
			}
		}
	}

	public void onReceive(Context ctx, Intent intent)
	{
	}
	
	public void onMessage(Context ctx, Message msg)
	{
	}
}
