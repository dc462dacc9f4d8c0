/*
 * Holds the monitor's tuning values for ticking, pinging and logging, read through getters. The
 * constructor calls reload, whose body is empty, so each getter returns its field's initial value.
 * The service reads the tick interval and the three log settings; the ping values are read only
 * through their getters.
 */
package com.zenvidex.wifimonitor;

import android.util.Log;

public class WifiPref
{
    //Ticker global setting
    protected long _tickInterval = 10000;
    protected long _idleTickInterval = 60000;
    protected long _pingInterval = 30000;
    protected long _pingFailInterval = 5000;
    
    //Wifi state machine setting
    protected long _pingDnsTimeout = 10000;
    protected long _pingGWTimeout = 10000;
    protected long _pingFailCount = 3;
    protected long _failingPingDnsTimeout = 10000;
    protected long _failingPingGWTimeout = 10000;
    protected long _failingPingFailCount = 2;
    protected long _failingPingFailInterval = 3000;
    
    //Log setting
    protected int _bufferSize = 100; 
    /**
     * Passed to WFLogger.setOutputToLogcat; false silences logcat but still buffers entries at or
     * above the log level.
     */
    protected boolean _outputToLogcat = true;
    /**
     * Logcat priority value, passed to WFLogger as its filter level: entries at this level or above
     * are buffered. The states log their steps at VERBOSE, so all of them reach the logs screen.
     */
    protected int _logLevel = Log.VERBOSE;
    
    /**
     * reload runs from the constructor, so a WifiPref is fully populated as soon as it is built.
     */
    public WifiPref()
    {
        reload();
    }
    
    /**
     * Passed to WFStateController.setTickInterval when the service starts.
     */
    public long getTickInterval()
    {
        return _tickInterval;
    }
    
    public long getIdleTickInterval()
    {
        return _idleTickInterval;
    }

    public long getPingInterval()
    {
        return _pingInterval;
    }
    
    public long getPingFailInterval()
    {
        return _pingFailInterval;
    }
    
    public long getPingDnsTimeout()
    {
        return _pingDnsTimeout;
    }
    
    public long getPingGWTimeout()
    {
        return _pingGWTimeout;
    }
    
    public long getPingFailCount()
    {
        return _pingFailCount;
    }
    
    public long getFailingPingDnsTimeout()
    {
        return _failingPingDnsTimeout;
    }
    
    public long getFailingPingGWTimeout()
    {
        return _failingPingGWTimeout;
    }
    
    public long getFailingPingFailCount()
    {
        return _failingPingFailCount;
    }
    
    public long getFailingPingFailInterval()
    {
        return _failingPingFailInterval;
    }
    
    public int getBufferSize()
    {
        return _bufferSize;
    }
    
    public boolean isOutputToLogcat()
    {
        return _outputToLogcat;
    }
    
    public int getLogLevel()
    {
        return _logLevel;
    }
    
    public void reload()
    {
        
    }
}
