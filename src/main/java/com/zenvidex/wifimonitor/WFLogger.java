/*
 * Process-wide logger that echoes each message to logcat and keeps a bounded, level-filtered
 * buffer of recent entries for the in-app logs screen. All callers share the one eagerly created
 * instance. The level shortcuts all funnel into the four-argument log, which writes to logcat
 * first, then buffers the entry and notifies registered listeners on the caller's thread. The
 * service sets the buffer size, logcat output and filter level from WifiPref when it starts, and
 * the logs activity reads a snapshot and subscribes for later entries.
 */
package com.zenvidex.wifimonitor;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class WFLogger
{
    /**
     * Created at class load and never replaced, so every caller shares one buffer and one listener
     * list.
     */
    private static WFLogger instance = new WFLogger();
    
    /**
     * Maximum number of buffered entries; once it is reached, each new entry first drops the
     * oldest one.
     */
    private int _lines = 100;
    private boolean _logcat = true;
    /**
     * Lowest level that is buffered and sent to listeners; it does not affect logcat output.
     */
    private int _filterLevel = Log.INFO;
    /**
     * Both lists are synchronized wrappers because logging may come from any thread while the UI
     * thread reads or subscribes.
     */
    private List<LogListener> listeners = Collections.synchronizedList(new ArrayList<LogListener>());
    private List<WFLogEntry> buffers = Collections.synchronizedList(new ArrayList<WFLogEntry>());
    
    public static WFLogger getInstance()
    {
        return instance;
    }
    
    private WFLogger()
    {
        
    }
    
    public void v(String tag, String content)
    {
        log(tag, Log.VERBOSE, content);
    }
    
    public void d(String tag, String content)
    {
        log(tag, Log.DEBUG, content);
    }
    
    public void i(String tag, String content)
    {
        log(tag, Log.INFO, content);
    }
    
    public void w(String tag, String content)
    {
        w(tag, content, null);
    }
    
    public void w(String tag, String content, Throwable ex)
    {
        log(tag, Log.WARN, content, ex);
    }
    
    public void e(String tag, String content)
    {
        e(tag, content, null);
    }
    
    public void e(String tag, String content, Exception ex)
    {
        log(tag, Log.ERROR, content, ex);
    }
    
    public void log(String tag, int level, String content)
    {
        log(tag, level, content, null);
    }
    
    public void log(String tag, int level, String content, Throwable ex)
    {
        if(_logcat)
        {
            switch(level)
            {
            case Log.VERBOSE:
                Log.v(tag, content, ex);
                break;
            case Log.DEBUG:
                Log.d(tag, content, ex);
                break;
            case Log.INFO:
                Log.i(tag, content, ex);
                break;
            case Log.WARN:
                Log.w(tag, content, ex);
                break;
            // Any level other than the four above, such as ERROR or ASSERT, goes to the error
            // stream.
            default:
                Log.e(tag, content, ex);
            }
        }
        
        if(level >= _filterLevel)
        {
            if(buffers.size() >= _lines)
                buffers.remove(0);
            WFLogEntry log = new WFLogEntry(new Date(), tag, level, content, ex);
            buffers.add(log);
            fireLogListeners(log);
        }
    }
    
    public List<WFLogEntry> getLogs()
    {
        // Returns a copy, so the caller may reverse or sort it without changing the shared buffer.
        return new ArrayList<WFLogEntry>(buffers);
    }
    
    public void setBufferSize(int lines)
    {
        _lines = lines;
    }
    
    public void setOutputToLogcat(boolean logcat)
    {
        _logcat = logcat;
    }
    
    public void setFilterLevel(int level)
    {
        _filterLevel = level;
    }
    
    public void addLogListener(LogListener l)
    {
        listeners.add(l);
    }
    
    public void removeLogListener(LogListener l)
    {
        listeners.remove(l);
    }
    
    protected void fireLogListeners(WFLogEntry log)
    {
        // Iterate over a copy so listeners may unregister themselves while notified
        LogListener[] tmp = listeners.toArray(new LogListener[0]);
        for(LogListener l : tmp)
            l.onNewLog(log);
    }
    
    public interface LogListener
    {
        public void onNewLog(WFLogEntry log);
    }
}
