package com.zenvidex.wifimonitor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.zenvidex.util.WifiUtility;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;

/**
 * The device that Robolectric plays for the start and the tests: its Wi-Fi, addresses on this
 * machine only, and the system's side of the main screen's binding to the service.
 */
public class Device
{
    public final Application app = RuntimeEnvironment.getApplication();
    public final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    public WifiMonitorService service;
    public ActivityController<WifiMonitorActivity> screen;

    /**
     * Wi-Fi on and associated (supplicant COMPLETED) with the given address, gateway and DNS
     * server; a null address leaves the link without one.
     */
    public Device connect(String ip, String gateway, String dns) throws Exception
    {
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Without an address the link has none, and the IP button then shows 0.0.0.0.
        if (ip != null)
            shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = address(gateway);
        dhcp.dns1 = address(dns);
        shadowOf(wifi).setDhcpInfo(dhcp);
        return this;
    }

    /**
     * Creates the service, answers the main screen's bindService with its binder, and opens the
     * main screen.
     */
    public WifiMonitorActivity launch()
    {
        service = Robolectric.buildService(WifiMonitorService.class).create().get();
        // Robolectric answers bindService with this binder only if it is registered before setup()
        // makes the screen bind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WifiMonitorService.class),
                service.onBind(new Intent(app, WifiMonitorService.class)));
        // setup() runs create, start and resume, so the screen is showing when it returns.
        screen = Robolectric.buildActivity(WifiMonitorActivity.class).setup();
        return screen.get();
    }

    /**
     * Lets the app run until the started service's state machine is in the named state, 5 s at
     * most, and returns the state that it is in.
     */
    public String awaitState(String name) throws InterruptedException
    {
        int i = 0;
        do
            run(100);
        while (++i < 50 && !name.equals(service._wfSc.getCurrentStateName()));
        return service._wfSc.getCurrentStateName();
    }

    /**
     * Lets the app run for the given real time, moving Robolectric's clock along with it.
     */
    public static void run(long millis) throws InterruptedException
    {
        for (long t = 0; t < millis; t += 100)
        {
            // Real time passes because the service's own threads run on the real clock. idleFor
            // moves the main looper's clock, so posts delayed by that much run.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // This runs whatever is already due; with 0 ms it is the only step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int address(String ip) throws Exception
    {
        // 0 is how DhcpInfo marks a missing address.
        return ip == null ? 0 : WifiUtility.ipToInt(InetAddress.getByName(ip).getAddress());
    }
}
