/*
 * Tests WifiUtility's address conversion, gateway and DNS lookup, DNS ping and supplicant-state
 * classes against Robolectric's shadow WifiManager and Settings. Addresses go around as ints built
 * by ipToInt with the first octet in the lowest byte. They come from DhcpInfo, or from the static
 * settings strings when WIFI_USE_STATIC_IP is 1, and a zero or blank address counts as none.
 */
package com.zenvidex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WifiUtilityTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    @Test
    public void addressesConvertBothWaysWithOctetsAbove127()
    {
        byte[] ip = {(byte) 192, (byte) 168, 1, (byte) 200};
        // 192 = 0xC0 goes in the lowest byte, then 168 = 0xA8, 1 = 0x01 and 200 = 0xC8 in the
        // highest, giving 0xC801A8C0. Since 192, 168 and 200 are negative Java bytes, the round
        // trip fails if sign extension leaks into the other octets.
        assertEquals(0xC801A8C0, WifiUtility.ipToInt(ip));
        assertArrayEquals(ip, WifiUtility.intToIp(0xC801A8C0));
        assertArrayEquals(new byte[] {127, 0, 0, 1}, WifiUtility.intToIp(WifiUtility.ipToInt(new byte[] {127, 0, 0, 1})));
    }

    @Test
    public void gatewayAndDnsComeFromDhcpSkippingZero() throws Exception
    {
        // A new DhcpInfo has every field zero, so only dns2 holds an address.
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.dns2 = WifiUtility.ipToInt(new byte[] {127, 0, 0, 3});
        shadowOf(wifi).setDhcpInfo(dhcp);
        // A zero gateway gives null, and the zero dns1 is skipped, leaving dns2 as the only
        // server.
        assertNull(WifiUtility.getGatewayAddress(app, wifi));
        assertEquals("[/127.0.0.3]", Arrays.toString(WifiUtility.getDnsAddress(app, wifi)));

        dhcp.gateway = WifiUtility.ipToInt(new byte[] {127, 0, 0, 2});
        // The field is set after setDhcpInfo, so the test expects the shadow to hand back this
        // same object; with a null WifiManager the lookup still finds the gateway through app.
        assertEquals(InetAddress.getByName("127.0.0.2"), WifiUtility.getGatewayAddress(app, null));
    }

    @Test
    public void staticSettingsOverrideDhcpSkippingBlankAndZeroAddresses() throws Exception
    {
        // The empty DhcpInfo makes sure any address found here comes from the static settings.
        shadowOf(wifi).setDhcpInfo(new DhcpInfo());
        ContentResolver resolver = app.getContentResolver();
        Settings.System.putInt(resolver, Settings.System.WIFI_USE_STATIC_IP, 1);
        Settings.System.putString(resolver, Settings.System.WIFI_STATIC_GATEWAY, "0.0.0.0");
        Settings.System.putString(resolver, Settings.System.WIFI_STATIC_DNS1, " ");
        Settings.System.putString(resolver, Settings.System.WIFI_STATIC_DNS2, "127.0.0.3");
        assertNull(WifiUtility.getGatewayAddress(app, wifi));
        assertEquals("[/127.0.0.3]", Arrays.toString(WifiUtility.getDnsAddress(app, wifi)));

        // Once the gateway is valid it is returned, and a zero DNS1 is skipped just like a blank
        // one.
        Settings.System.putString(resolver, Settings.System.WIFI_STATIC_GATEWAY, "127.0.0.2");
        Settings.System.putString(resolver, Settings.System.WIFI_STATIC_DNS1, "0.0.0.0");
        assertEquals(InetAddress.getByName("127.0.0.2"), WifiUtility.getGatewayAddress(app, wifi));
        assertEquals("[/127.0.0.3]", Arrays.toString(WifiUtility.getDnsAddress(app, wifi)));
    }

    @Test
    public void dnsChecksCloseTheirSockets() throws Exception
    {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.dns1 = WifiUtility.ipToInt(new byte[] {127, 0, 0, 1});
        shadowOf(wifi).setDhcpInfo(dhcp);
        // Counts the process's open descriptors through /proc/self/fd, so this test needs Linux.
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 5; i++)
            WifiUtility.wfPingDns(app, wifi, 100);
        // Five pings that left their sockets open would add at least five descriptors; under 3
        // leaves room for unrelated ones.
        assertTrue(new File("/proc/self/fd").list().length - open < 3);
    }

    @Test
    public void supplicantStatesAreClassedAsConnectedConnectingOrDisconnected()
    {
        // Only COMPLETED counts as connected; each state below falls in exactly one of the three
        // classes.
        assertTrue(WifiUtility.isConnected(SupplicantState.COMPLETED));
        assertFalse(WifiUtility.isDisconnected(SupplicantState.COMPLETED));
        for (SupplicantState ss : new SupplicantState[] {SupplicantState.AUTHENTICATING, SupplicantState.ASSOCIATING,
                SupplicantState.ASSOCIATED, SupplicantState.FOUR_WAY_HANDSHAKE, SupplicantState.GROUP_HANDSHAKE})
        {
            assertTrue(ss.toString(), WifiUtility.isConnecting(ss));
            assertFalse(ss.toString(), WifiUtility.isConnected(ss) || WifiUtility.isDisconnected(ss));
        }
        for (SupplicantState ss : new SupplicantState[] {SupplicantState.DISCONNECTED, SupplicantState.SCANNING,
                SupplicantState.DORMANT, SupplicantState.INACTIVE})
        {
            assertTrue(ss.toString(), WifiUtility.isDisconnected(ss));
            assertFalse(ss.toString(), WifiUtility.isConnected(ss) || WifiUtility.isConnecting(ss));
        }
    }
}
