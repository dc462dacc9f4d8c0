/*
 * Marks one ticker tick with its wall-clock time and reports EVTTYPE_TICK as its message type.
 */
package com.zenvidex.wifimonitor.event;

public class WFTickEvent implements WFEvent
{
	private long _time;

	public WFTickEvent(long time)
	{
		_time = time;
	}

	public int getType()
	{
		return WifiEventUtil.EVTTYPE_TICK;
	}

	public long getTime()
	{
		return _time;
	}
	
	
}
