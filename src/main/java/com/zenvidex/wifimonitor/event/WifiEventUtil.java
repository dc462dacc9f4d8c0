/*
 * Message.what codes that the service handler switches on; each event class returns one of them
 * from getType.
 */
package com.zenvidex.wifimonitor.event;

public class WifiEventUtil
{
	public static final int EVTTYPE_TICK = 1;
	public static final int EVTTYPE_SCAN = 2;
}
