/*
 * Contract for one state in the controller's state machine: entered and exited with the
 * neighbouring state, ticked periodically, and handed broadcasts and messages.
 */
package com.zenvidex.wifimonitor.state;

import android.content.Context;
import android.content.Intent;
import android.os.Message;

public interface IWFState
{
	String getStateName();

	void enter(IWFState prevState);

	void exit(IWFState nextState);
	
	void tick();
	
	void onReceive(Context ctx, Intent intent);
	
	void onMessage(Context ctx, Message msg);
}
