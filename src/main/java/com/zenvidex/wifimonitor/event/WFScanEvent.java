/*
 * Carries a scan result list with the time it was read, and reports EVTTYPE_SCAN so the service
 * handler can route it.
 */
package com.zenvidex.wifimonitor.event;

import android.net.wifi.ScanResult;

import java.util.List;

public class WFScanEvent implements WFEvent
{
	private long _time;
	private List<ScanResult> _scanResult;

	public WFScanEvent(long time, List<ScanResult> scanResult)
	{
		_time = time;
		_scanResult = scanResult;
	}

	/**
	 * Leaves the time at 0 and the list null.
	 */
	public WFScanEvent()
	{

	}

	public long getTime()
	{
		return _time;
	}

	public List<ScanResult> getScanResult()
	{
		return _scanResult;
	}

	public int getType()
	{
		return WifiEventUtil.EVTTYPE_SCAN;
	};
}
