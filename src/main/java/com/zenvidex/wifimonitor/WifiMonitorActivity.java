/*
 * Main screen that binds to the monitor service, forwards Start and Stop taps to it, shows the
 * current Wi-Fi IP address and edits the two auto-start preferences that the boot and Wi-Fi
 * receiver reads. The binding is made in onCreate and released in onDestroy; until the connection
 * arrives, mService is null and Start and Stop do nothing. The preferences are stored in the
 * default shared preferences under keys and defaults shared with the receiver, and an options menu
 * opens the logs screen.
 */
package com.zenvidex.wifimonitor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zenvidex.util.Utility;
import com.zenvidex.util.WifiUtility;

public class WifiMonitorActivity extends Activity
{
    private static final String TAG = "RWifiMonitorActivity";
    
    public static final String PREF_NAME = "com.zenvidex.wifimonitor";
    /**
     * Keys and defaults are public because the receiver reads the same preferences; changing a
     * default here changes the receiver's behaviour too.
     */
    public static final String PREF_KEY_START_ON_BOOT = "start_on_boot";
    public static final boolean PREF_DEFVAL_START_ON_BOOT = true;
    public static final String PREF_KEY_WIFI_AUTO_START = "start_on_wifi";
    public static final boolean PREF_DEFVAL_WIFI_AUTO_START = false;
    
    /**
     * Holds the binder only between connect and disconnect, so every use must check for null.
     */
    protected IWifiMonitorService mService = null;
    protected ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cast works because the service returns its IWifiMonitorService.Stub, which
            // implements the interface, and the binder handed over is that local object.
            mService = (IWifiMonitorService) service;
            Log.v(TAG, "onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            mService = null;
            Log.v(TAG, "onServiceDisconnected");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        final Button btnStart = findViewById(R.id.StartButton);
        final Button btnStop = findViewById(R.id.StopButton);
        final Button btnIP = findViewById(R.id.IPButton);

        View.OnClickListener btnListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    if (v == btnStart)
                    {
                        // Binding alone does not start monitoring; start makes the service call
                        // startService on itself, so it keeps running after this screen unbinds.
                        if (mService != null)
                            mService.start();
                    }
                    else if (v == btnStop)
                    {
                        if (mService != null)
                            mService.stop();
                    }
                    else if (v == btnIP)
                    {
                        WifiManager wfMgr = (WifiManager)getSystemService(Context.WIFI_SERVICE);
                        WifiInfo info = wfMgr.getConnectionInfo();
                        int ip = info.getIpAddress();

                        // Each octet is a signed byte, so btoi turns it into 0 to 255 before the
                        // four are joined in dotted form.
                        byte[] ipaddr = WifiUtility.intToIp(ip);
                        String txt = btoi(ipaddr[0]) + "." + btoi(ipaddr[1]) + "." + btoi(ipaddr[2]) + "." + btoi(ipaddr[3]);

                        Utility.showMessageDialog(WifiMonitorActivity.this,
                                                  "IP Addr",
                                                  txt,
                                                  "OK", "Cancel",
                                                  null);
                    }
                }
                catch(Exception ex)
                {
                    // Failures from the binder calls or the Wi-Fi lookup are only logged, so a
                    // failing tap does not end the screen.
                    Log.e(TAG, "Error on button click.", ex);
                }
            }
        };

        btnStart.setOnClickListener(btnListener);
        btnStop.setOnClickListener(btnListener);
        btnIP.setOnClickListener(btnListener);
        
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        
        CheckBox cbStartOnBoot = findViewById(R.id.cbStartOnBoot);
        cbStartOnBoot.setChecked(pref.getBoolean(PREF_KEY_START_ON_BOOT, PREF_DEFVAL_START_ON_BOOT));
        cbStartOnBoot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean(PREF_KEY_START_ON_BOOT, isChecked);
                // commit writes synchronously, so the receiver sees the new value as soon as the
                // box changes.
                editor.commit();
            }
        });
        
        CheckBox cbAutoStart = findViewById(R.id.cbAutoStart);
        cbAutoStart.setChecked(pref.getBoolean(PREF_KEY_WIFI_AUTO_START, PREF_DEFVAL_WIFI_AUTO_START));
        cbAutoStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean(PREF_KEY_WIFI_AUTO_START, isChecked);
                editor.commit();    
            }
        });
        
        // BIND_AUTO_CREATE creates the service if needed but does not call onStartCommand, so the
        // monitor stays idle until Start is tapped.
        bindService(new Intent(this, WifiMonitorService.class), 
                mServiceConnection, Context.BIND_AUTO_CREATE);
    }
    
    public int btoi(byte b)
    {
        // Shifting left by 24 and then unsigned right by 24 keeps only the low eight bits: byte
        // -64 becomes 0xFFFFFFC0, then 0xC0000000, then 192.
        return b << 24 >>> 24;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Item id 100 must match the check in onOptionsItemSelected.
        menu.add(Menu.NONE, 100, 1, "Logs");
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == 100)
        {
            Intent intent = new Intent(this, WifiMonitorLogsActivity.class);
            startActivityForResult(intent, 100);
        }
        // Every item is reported as handled, including any not matched above.
        return true;
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        try
        {
            // The binding made in onCreate stands whether or not the connection arrived or was
            // lost; a bind that failed makes this throw, and that is logged.
            unbindService(mServiceConnection);
        }
        catch(Exception ex)
        {
            Log.e(TAG, "Error when unbinding service connection.", ex);
        }
    }
}
