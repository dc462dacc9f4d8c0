/*
 * Screen that lists buffered log entries newest first and keeps the list live. onCreate renders a
 * snapshot from the shared logger and then subscribes; each later entry arrives through onNewLog,
 * which may run on whatever thread logged it, so it is posted to the UI thread and prepended. The
 * subscription is dropped in onDestroy because the logger is a process-wide singleton that would
 * otherwise keep this activity and its views reachable.
 */
package com.zenvidex.wifimonitor;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WifiMonitorLogsActivity extends Activity implements WFLogger.LogListener
{
    private Handler handler;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_monitor_logs);
        
        // Created on the UI thread in onCreate, so runnables posted from onNewLog touch the views
        // there.
        handler = new Handler();
        TextView tv = findViewById(R.id.textViewLogActivity);
        List<WFLogEntry> logs = WFLogger.getInstance().getLogs();
        // Reversed first, so that entries of the same millisecond are newest first too; then the
        // snapshot copy is sorted by date, newest first, through the negated comparison.
        Collections.reverse(logs);
        Collections.sort(logs, new Comparator<WFLogEntry>()
        {
            @Override
            public int compare(WFLogEntry lhs, WFLogEntry rhs)
            {
                return lhs.getDate().compareTo(rhs.getDate()) * -1;
            }
        });
        
        String text = "";
        for(int i = 0; i < logs.size(); i++)
        {
            WFLogEntry log = logs.get(i);
            text += formatLog(log) + "\n";
        }
        
        tv.setText(text);
        
        WFLogger.getInstance().addLogListener(this);
    }
    
    @Override
    public void onNewLog(final WFLogEntry log)
    {
        // Views may only be changed on the UI thread, and logging can happen on any thread.
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                TextView tv = findViewById(R.id.textViewLogActivity);
                String text = tv.getText().toString();
                text = formatLog(log) + "\n" + text;
                
                tv.setText(text);
            }
        });
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        WFLogger.getInstance().removeLogListener(this);
    }
    
    private static String formatLog(WFLogEntry log)
    {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd-HHmmss");

        String level;
        switch (log.getLevel())
        {
        case Log.VERBOSE:
            level = "V";
            break;
        case Log.DEBUG:
            level = "D";
            break;
        case Log.INFO:
            level = "I";
            break;
        case Log.WARN:
            level = "W";
            break;
        default:
            level = "E";
        }

        // Yields the timestamp as yyyyMMdd-HHmmss, a one-letter level and the content; ERROR and
        // any other unlisted level print as E.
        return String.format("%s %s: %s", df.format(log.getDate()), level, log.getContent());
    }
}
