/*
 * State whose enter, exit, tick and message methods have empty bodies; the constructor registers
 * it with the controller for supplicant-state broadcasts, and onReceive returns without action.
 */
package com.zenvidex.wifimonitor.state;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Message;

public class WFConnectingState implements IWFState
{
	private static final String TAG = "WFConnectingState";
	public static final String STATE_NAME = "wfConnectingState";

	protected IWFStateController _ctrl;
	protected Context _ctx;
	protected WifiManager _wfMgr;
	public WFConnectingState(Context ctx, IWFStateController ctrl)
	{
		_ctx = ctx;
		_ctrl = ctrl;
		_wfMgr = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
		// Registration happens at construction, so broadcasts can reach this state while another
		// is current; onReceive checks for that first.
		_ctrl.addReceiver(this, new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
	}
	
	public String getStateName()
	{
		return STATE_NAME;
	}
	
	public void enter(IWFState prevState)
	{
		
	}
	
	public void exit(IWFState nextState)
	{
		
	}
	
	public void tick()
	{
		
	}

	public void onReceive(Context ctx, Intent intent)
	{
		if(_ctrl.getCurrentState() != this)
			return;
	}
	
	public void onMessage(Context ctx, Message msg)
	{} 
}
