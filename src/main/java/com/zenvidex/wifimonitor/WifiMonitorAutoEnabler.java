/*
 * Broadcast receiver that starts or stops the monitor service on its own, depending on the two
 * preferences set in the main screen. After boot it starts the service if start-on-boot is on,
 * which is the default. On Wi-Fi state changes it starts the service when Wi-Fi turns on and stops
 * it when Wi-Fi turns off, but only if Wi-Fi auto-start is on. Any other broadcast action is
 * ignored.
 */
package com.zenvidex.wifimonitor;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import java.util.List;

public class WifiMonitorAutoEnabler extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
            onReceiveBootComplete(context, intent);
        else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction()))
            onReceiveWifiStateChanged(context, intent);
    }

    protected void onReceiveBootComplete(Context context, Intent intent)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean enabled = pref.getBoolean(WifiMonitorActivity.PREF_KEY_START_ON_BOOT,
                WifiMonitorActivity.PREF_DEFVAL_START_ON_BOOT);

        if (enabled)
            startWifiMonitorService(context);
    }

    protected void onReceiveWifiStateChanged(Context context, Intent intent)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean enabled = pref.getBoolean(WifiMonitorActivity.PREF_KEY_WIFI_AUTO_START,
                WifiMonitorActivity.PREF_DEFVAL_WIFI_AUTO_START);

        if (enabled)
        {
            // A missing extra reads as unknown, which, like the enabling and disabling states,
            // falls through the switch and changes nothing.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

            switch (state)
            {
            case WifiManager.WIFI_STATE_ENABLED:
                startWifiMonitorService(context);
                break;
            case WifiManager.WIFI_STATE_DISABLED:
                stopWifiMonitorService(context);
                break;
            }
        }
    }

    private void startWifiMonitorService(Context context)
    {
        // The explicit class picks the target; startService leads to onStartCommand, which runs
        // the service's start without a further startService call.
        Intent i = new Intent(WifiMonitorService.class.getName());
        i.setClass(context, WifiMonitorService.class);
        context.startService(i);
    }

    private void stopWifiMonitorService(Context context)
    {
        Intent i = new Intent(WifiMonitorService.class.getName());
        i.setClass(context, WifiMonitorService.class);
        // stopService lets the system destroy the service once no client is bound, and its
        // onDestroy then tears the monitor down.
        context.stopService(i);
    }

    private boolean isWifiMonitorServiceRunning(Context context)
    {
        ActivityManager actMgr = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service, which is then matched by class name.
        List<ActivityManager.RunningServiceInfo> servs = actMgr
                .getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo serv : servs)
            if (WifiMonitorService.class.getName().equals(serv.service.getClassName()))
                return true;

        return false;
    }
}
