/*
 * Contract for the object that owns named IWFState instances, switches between them, routes
 * broadcasts registered through addReceiver, and drives their tick() calls on a schedule.
 */
package com.zenvidex.wifimonitor.state;

import android.content.IntentFilter;
import android.os.Message;

public interface IWFStateController
{
	IWFState getCurrentState();
	
	String getCurrentStateName();
	
	void addState(String stateName, IWFState state);
	
	IWFState getState(String stateName);
	
	/**
	 * States are looked up by the same names passed to addState.
	 */
	void changeToState(String stateName);
	
	void sendStateMessage(String stateName, Message msg);
	
	void addReceiver(IWFState state, IntentFilter filter);
	
	/**
	 * Shared objects such as the preferences and the notification manager are fetched by name;
	 * callers cast the result.
	 */
	Object getBean(String beanName);
	
	void start();
	
	void stop();

	void sendTick();

	void sendTick(boolean startNow);

	void sendTickDelayed(long delayMillis);
	
	void clearTick();
	
	void setTickInterval(long tickInterval);
	
	long getTickInterval();
	
	void dispose();
}
