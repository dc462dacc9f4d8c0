/*
 * Starting state that only hands control to the check state, both on entry and on any tick that
 * arrives before that change is processed.
 */
package com.zenvidex.wifimonitor.state;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.zenvidex.util.Utility;
import com.zenvidex.wifimonitor.WFLogger;

public class WFInitialState implements IWFState {
	public static final String STATE_NAME = "wfInitialState";
	
	private static final String TAG = "WFInitState";
	
	private Context _ctx;
	private IWFStateController _ctrl;
	
	public WFInitialState(Context ctx, IWFStateController ctrl) {
		_ctx = ctx;
		_ctrl = ctrl;
	}

	@Override
	public void enter(IWFState prevState) {
		String s = prevState == null ? "(null)" : prevState.getStateName();
		WFLogger.getInstance().v(TAG, "enter, prevState: " + s);
		
		// The request is queued at the front of the controller's queue, so it runs right after
		// this enter call returns, ahead of the tick the controller posts after entering.
		_ctrl.changeToState("wfCheckState");
	}

	@Override
	public void exit(IWFState nextState) {
		String s = nextState == null ? "(null)" : nextState.getStateName();
		WFLogger.getInstance().v(TAG, "exit, nextState: " + s);

	}

	@Override
	public void onReceive(Context context, Intent intent) {
		//Nothing to do
	}
	
	@Override
	public void tick() {
		WFLogger.getInstance().v(TAG, "tick - " + Utility.getTimeText());
		_ctrl.changeToState("wfCheckState");
	}
	
	@Override
	public String getStateName() {
		return STATE_NAME;
	}

	@Override
	public void onMessage(Context ctx, Message msg) {
		//Nothing to do
	}
}
