/*
 * Utilities for Android Wi-Fi status and reachability probes: they classify supplicant states,
 * find the gateway and DNS servers, and ping hosts through the Wi-Fi interface. The gateway and
 * DNS lookups read the static-IP settings when those are turned on and the DHCP lease otherwise.
 * Their results feed wfPingGateway, which sends an ICMP-style reachability probe, and wfPingDns,
 * which runs one thread per DNS server, each sending a small DNS query through the nested
 * DnsPinger. The Android integer form of an IPv4 address has the first octet in its low byte, and
 * intToIp and ipToInt convert between that form and byte arrays for every path. reenableWifi
 * switches Wi-Fi off and on again, driven by a broadcast receiver it registers itself, and reports
 * the outcome through ReenableCallback.
 */
package com.zenvidex.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.DhcpInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Random;

public class WifiUtility
{
    private static final String TAG = "RoyWifiUtil";
    /**
     * Gates the verbose logging in _ping and DnsPinger; the other log calls ignore it.
     */
    private static final boolean V = true;

    public static boolean isConnected(final SupplicantState ss)
    {
        final DetailedState dstate = WifiInfo.getDetailedStateOf(ss);
        // COMPLETED maps to the detailed state OBTAINING_IPADDR, not CONNECTED, so it is named.
        return SupplicantState.COMPLETED.equals(ss) || DetailedState.CONNECTED.equals(dstate);
    }

    /**
     * Counts the association and key-exchange supplicant states as connecting, plus any state
     * whose detailed state is CONNECTING.
     */
    public static boolean isConnecting(final SupplicantState ss)
    {
        final DetailedState dstate = WifiInfo.getDetailedStateOf(ss);
        return SupplicantState.ASSOCIATING.equals(ss)
            || SupplicantState.ASSOCIATED.equals(ss)
            || SupplicantState.FOUR_WAY_HANDSHAKE.equals(ss)
            || SupplicantState.GROUP_HANDSHAKE.equals(ss)
            || DetailedState.CONNECTING.equals(dstate);
    }

    /**
     * True for every state that neither isConnected nor isConnecting accepts, so a state like
     * SCANNING or INACTIVE counts as disconnected.
     */
    public static boolean isDisconnected(final SupplicantState ss)
    {
        return isConnected(ss) == false
            && isConnecting(ss) == false;
    }

    /**
     * Only the two handshake states are accepted, and both are also counted as connecting by
     * isConnecting.
     */
    public static boolean isKeyRenewing(final SupplicantState ss)
    {
        return SupplicantState.FOUR_WAY_HANDSHAKE.equals(ss)
            || SupplicantState.GROUP_HANDSHAKE.equals(ss);
    }
    
    /**
     * A null WifiManager is replaced with the system service here; the same resolved instance is
     * then passed to getGatewayAddress and wfPing, so neither of them looks it up again.
     */
    public static boolean wfPingGateway(final Context ctx,
        WifiManager wifi, final int timeout)
    {
        if(wifi == null)
        {
            wifi = (WifiManager) ctx.getSystemService(
                Context.WIFI_SERVICE);
        }

        // A null address means no usable gateway was found, from either the static setting or the
        // DHCP lease, and then no probe is sent.
        final InetAddress addr = getGatewayAddress(ctx, wifi);
        boolean wfPing = false;
        if(addr != null)
        {
            wfPing = WifiUtility.wfPing(
                    ctx, wifi, addr.getHostAddress(), timeout);
        }
        else
        {
            Log.w("RoyWifiUtil", "WifiUtility.pingGateway() - "
                + "Cannot get gateway address, InetAddress is null.");
        }

        return wfPing;
    }

    /**
     * Returns true as soon as any one DNS server answers a query, so a single live server is
     * enough.
     */
    public static boolean wfPingDns(final Context ctx,
        WifiManager wifi, final int timeout)
    {
        if(wifi == null)
        {
            wifi = (WifiManager) ctx.getSystemService(
                Context.WIFI_SERVICE);
        }

        // Find the source socket address.
        final int localIp = wifi.getConnectionInfo().getIpAddress();
        // The socket is bound to the Wi-Fi IP with port 0, an ephemeral port, so the queries leave
        // from the Wi-Fi address.
        InetSocketAddress soAddr;
        try
        {
            soAddr = new InetSocketAddress(
                InetAddress.getByAddress(intToIp(localIp)), 0);
        }
        catch (final Exception e)
        {
            // If the Wi-Fi IP cannot be converted, the fallback is the wildcard address on an
            // ephemeral port, and the system then picks the source interface.
            soAddr = new InetSocketAddress(0);
        }
        final InetSocketAddress fSoAddr = soAddr; // Need to be final.

        // Find all of the DNS servers.
        final InetAddress[] dnses = getDnsAddress(ctx, wifi);
        // With no DNS servers the arrays are empty, no thread starts, and the method returns
        // false.
        final Thread[] threads = new Thread[dnses.length];

        // Start threads to ping each DNS server.
        final ManualResetEvent evt = new ManualResetEvent(false);
        // Each thread writes only its own slot, so the threads never write to the same element.
        final boolean[] results = new boolean[dnses.length];
        for(int i = 0; i < dnses.length; i++)
        {
            final InetAddress dns = dnses[i];
            final int idx = i;
            // The threads are never joined; one that has not finished keeps running until its
            // socket timeout, and its result may arrive after the scan below.
            threads[idx] = new Thread("DnsPinger Thread " + idx)
            {
                @Override
                public void run()
                {
                    final int ip = WifiUtility.ipToInt(dns.getAddress());
                    final boolean result = DnsPinger.isDnsReachable(
                        fSoAddr, ip, timeout);

                    // Only a success signals the event, so one answering server ends the wait
                    // early, while failures leave the caller waiting the full time.
                    if(result)
                    {
                        results[idx] = true;
                        evt.set();
                    }
                    else
                    {
                        results[idx] = false;
                    }
                }
            };
            threads[idx].start();
        }

        // Wait for threads.
        final long waitMs = timeout + 500;
        // The wait allows 500 ms more than the socket timeout for thread start-up and sending; for
        // example, a 2000 ms timeout gives a 2500 ms wait. An interruption or other exception
        // during the wait is ignored, and the results are checked anyway.
        try
        {
            evt.waitOne(waitMs);
        }
        catch (final Exception ex)
        {
        }

        // Return result.
        for(int i = 0; i < results.length; i++)
        {
            // The results are read after the wait, so a server that answers only after the wait
            // has ended does not count.
            if(results[i])
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Ping the target host with the designated WiFi connection.
     * @param host hostname or IP
     */
    public static boolean wfPing(final Context ctx, WifiManager wifi,
        final String host, final int timeoutMs)
    {
        // Get the WifiInfo object to get the connection IP address.
        if(wifi == null)
        {
            wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        }
        // The connection's IP address is in Android's integer form, and intToIp turns it into the
        // four bytes InetAddress expects.
        final WifiInfo info = wifi.getConnectionInfo();

        // Cast the connection IP address from int to InetAddress.
        final int ip = info.getIpAddress();
        InetAddress wifiAddr = null;
        try
        {
            wifiAddr = InetAddress.getByAddress(intToIp(ip));
            if(wifiAddr == null)
            {
                // The NullPointerException thrown here is not printed, unlike other exceptions,
                // because only a warning is wanted for this case.
                throw new NullPointerException();
            }
        }
        catch (final Exception ex)
        {
            Log.w(TAG, "WifiUtility.ping() "
                + "Cannot cast the Wifi IP address to InetAddress, IP: "
                + ip);
            if(ex instanceof NullPointerException == false)
            {
                ex.printStackTrace();
            }
            return false;
        }

        // Get the NetworkInterface that the connection IP address belongs to.
        NetworkInterface ni = null;
        try
        {
            // Looks up the interface that holds the Wi-Fi address. When Wi-Fi has no address, no
            // interface matches, the lookup returns null, and the method returns false.
            ni = NetworkInterface.getByInetAddress(wifiAddr);
            if(ni == null)
            {
                throw new Exception("Returned NetworkInterface is null.");
            }
        }
        catch (final Exception ex)
        {
            Log.e(TAG, "WifiUtility.ping() "
                + "Cannot get NetworkInterface by Wifi InetAddress, IP: "
                + wifiAddr.getHostAddress());
            ex.printStackTrace();
            return false;
        }

        // Get the InetAddress of the host.
        InetAddress destAddr = null;
        try
        {
            // The host may be a name, and then this does a DNS lookup that can block; a failed
            // lookup returns false.
            destAddr = InetAddress.getByName(host);
        }
        catch (final Exception ex)
        {
            Log.e(TAG, "WifiUtility.ping() "
                + "Cannot get InetAddress from hostname: "
                + host, ex);
            return false;
        }

        // Ping to the target host.
        boolean reachable = false;
        try
        {
            // Using the Wi-Fi interface confines the probe to that network. A TTL of 255, the
            // largest that the socket takes, as in _ping.
            reachable = destAddr.isReachable(ni, 255,
                timeoutMs);
        }
        catch (final IOException ex)
        {
            Log.e(TAG, "WifiUtility.ping() "
                + "IOException when calling isReachable on address: "
                + destAddr.getHostName(), ex);
        }
        return reachable;
    }

    /**
     * Ping the destination host using the Java built-in method.
     */
    public static boolean _ping(final Context ctx, WifiManager wifi,
        final String host, final int timeout)
    {
        // Get the WifiInfo object to get the connection IP address.
        if(wifi == null)
        {
            wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        }
        // Takes the same steps as wfPing up to the interface lookup, but catches every exception
        // from resolving the host and from the probe together, and logs the interface and target
        // at verbose level.
        final WifiInfo info = wifi.getConnectionInfo();

        // Cast the connection IP address from int to InetAddress.
        final int ip = info.getIpAddress();
        InetAddress wifiAddr = null;
        try
        {
            wifiAddr = InetAddress.getByAddress(intToIp(ip));
            if(wifiAddr == null)
            {
                throw new NullPointerException();
            }
        }
        catch (final Exception ex)
        {
            Log.w(TAG, "WifiUtility.ping() "
                + "Cannot cast the Wifi IP address to InetAddress, IP: "
                + ip);
            if(ex instanceof NullPointerException == false)
            {
                ex.printStackTrace();
            }
            return false;
        }

        // Get the NetworkInterface that the connection IP address belongs to.
        NetworkInterface ni = null;
        try
        {
            ni = NetworkInterface.getByInetAddress(wifiAddr);
            if(ni == null)
            {
                throw new Exception("Returned NetworkInterface is null.");
            }
        }
        catch (final Exception ex)
        {
            Log.e(TAG, "WifiUtility.ping() "
                + "Cannot get NetworkInterface by Wifi InetAddress, IP: "
                + wifiAddr.getHostAddress());
            ex.printStackTrace();
            return false;
        }

        // Logs the chosen interface, useful for checking that the probe really goes out over the
        // Wi-Fi interface.
        if(V)
        {
            Log.v(TAG, "WifiUtility.ping() "
                + "NetworkInterface: " + ni.getDisplayName()
                + ", Name: " + ni.getName());
        }

        boolean result = false;
        try
        {
            final InetAddress iaHost = InetAddress.getByName(host);
            if(V)
            {
                Log.v(TAG, "WifiUtility.ping() "
                    + "pinging host: " + iaHost.getHostAddress());
            }
            // Here 0xff is the TTL argument, the same 255 that wfPing uses.
            result = iaHost.isReachable(ni, 0xff, timeout);
        }
        catch (final Exception ex)
        {
            Log.e(TAG, "WifiUtility.ping() "
                + "Exception occurred when pinging the host: "
                + host);
            ex.printStackTrace();
        }
        return result;
    }


    /**
     * Get the Gateways' InetAddress.
     * @return the first gateway's InetAddress, or null if none
     */
    public static InetAddress getGatewayAddress(
        final Context ctx, WifiManager wifi)
    {
        if(wifi == null)
        {
            wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        }

        // Check whether we're using static IP or not.
        int useStaticIp = 0;
        // If the setting is missing or cannot be read, the value stays 0 and the DHCP lease is
        // used.
        try
        {
            useStaticIp = Settings.System.getInt(
                ctx.getContentResolver(), Settings.System.WIFI_USE_STATIC_IP);
        }
        catch (final Exception ex)
        {}

        // Add gateways to the list according to static IP settings.
        final ArrayList<InetAddress> gateways = new ArrayList<InetAddress>();
        // Only the value 1 selects static configuration; any other value falls through to DHCP.
        if(useStaticIp == 1)
        {
            final String gateway = Settings.System.getString(ctx.getContentResolver(),
                Settings.System.WIFI_STATIC_GATEWAY);
            // A one-element array lets this branch share its filtering loop with the two-element
            // DNS version below.
            final String[] tmpList = {gateway};
            for(int i = 0; i < tmpList.length; i++)
            {
                final String tmp = tmpList[i];
                if(tmp != null)
                {
                    if(tmp.trim().length() > 0)
                    {
                        if(tmp.trim().equalsIgnoreCase("0.0.0.0") == false)
                        {
                            try
                            {
                                gateways.add(InetAddress.getByName(tmp));
                            }
                            catch (final Exception ex)
                            {
                                Log.d(TAG, "Cannot parse gateway name: " + tmp);
                            }
                        }
                    }
                }
            }
        }
        else
        {
            // A gateway of 0 in the DHCP info means none was given and is skipped. Other values
            // are in the low-byte-first integer form, so intToIp converts them.
            final DhcpInfo info = wifi.getDhcpInfo();
            final int[] tmpList = {info.gateway};

            for(int i = 0; i < tmpList.length; i++)
            {
                final int ip = tmpList[i];
                if(ip != 0)
                {
                    try
                    {
                        gateways.add(InetAddress.getByAddress(intToIp(ip)));
                    }
                    catch (final Exception ex)
                    {
                        Log.e(TAG, "Cannot parse gateway name: " + ip);
                    }
                }
            }
        }

        // Return the 1st gateway.
        return gateways.size() > 0 ? gateways.get(0) : null;
    }

    /**
     * Get the DNSes' InetAddress.
     * @return the DNS servers' InetAddresses
     */
    public static InetAddress[] getDnsAddress(
        final Context ctx, WifiManager wifi)
    {
        if(wifi == null)
        {
            wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        }

        // Check whether we're using static IP or not.
        int useStaticIp = 0;
        // Takes the same static-or-DHCP choice as getGatewayAddress, with the same fallback to
        // DHCP when the setting cannot be read.
        try
        {
            useStaticIp = Settings.System.getInt(
                ctx.getContentResolver(), Settings.System.WIFI_USE_STATIC_IP);
        }
        catch (final Exception ex)
        {}

        final ArrayList<InetAddress> dns = new ArrayList<InetAddress>();
        if(useStaticIp == 1)
        {
            final String dns1 = Settings.System.getString(ctx.getContentResolver(),
                Settings.System.WIFI_STATIC_DNS1);
            final String dns2 = Settings.System.getString(ctx.getContentResolver(),
                Settings.System.WIFI_STATIC_DNS2);
            final String[] tmpList = {dns1, dns2};
            for(int i = 0; i < tmpList.length; i++)
            {
                final String tmp = tmpList[i];
                if(tmp != null)
                {
                    if(tmp.trim().length() > 0)
                    {
                        if(tmp.trim().equalsIgnoreCase("0.0.0.0") == false)
                        {
                            try
                            {
                                dns.add(InetAddress.getByName(tmp));
                            }
                            catch (final Exception ex)
                            {
                                Log.d(TAG, "Cannot parse DNS name: " + tmp);
                            }
                        }
                    }
                }
            }
        }
        else
        {
            final DhcpInfo info = wifi.getDhcpInfo();
            // Both DHCP DNS fields are in the same low-byte-first integer form as the gateway.
            final int[] tmpList = {info.dns1, info.dns2};
            for(int i = 0; i < tmpList.length; i++)
            {
                final int ip = tmpList[i];
                if(ip != 0)
                {
                    try
                    {
                        dns.add(InetAddress.getByAddress(intToIp(ip)));
                    }
                    catch (final Exception ex)
                    {
                        Log.e(TAG, "Cannot parse DNS name: " + ip);
                    }
                }
            }
        }

        // Return DNSes' InetAddresses.
        return dns.toArray(new InetAddress[0]);
    }

    /**
     * Convert a byte array IP address to integer, and return it.
     */
    public static int ipToInt(final byte[] ip)
    {
        int ret = 0;
        ret |= ((ip[3] << 24) & 0xff000000);
        ret |= ((ip[2] << 16) & 0x00ff0000);
        ret |= ((ip[1] << 8) & 0x0000ff00);
        // Every term is masked because Java bytes are signed: (byte)192 is -64 and would otherwise
        // fill the upper bits with ones.
        ret |= ((ip[0]) & 0x000000ff);
        return ret;
    }

    /**
     * Convert integer IP address to byte array, then return it.
     */
    public static byte[] intToIp(final int ip)
    {
        // The inverse of ipToInt: the low byte becomes the first octet, so 0x0101A8C0 gives
        // {0xC0,0xA8,0x01,0x01}, which is 192.168.1.1. The unsigned shift and the mask keep
        // negative ints correct.
        return new byte[] { (byte) (ip & 0xff),
            (byte) ((ip >>> 8) & 0xff),
            (byte) ((ip >>> 16) & 0xff),
            (byte) ((ip >>> 24) & 0xff) };
    }

    /**
     * The callback runs at most once: with true once Wi-Fi reaches ENABLED after passing through
     * ENABLING, or with false if the receiver's enable request is refused.
     */
    public static void reenableWifi(final Context ctx, WifiManager wifi,
        final ReenableCallback callback)
    {
        if(wifi == null)
        {
            wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        }

        final WifiManager fWifi = wifi; // Must be final
        // Registered before any state change is requested, so no transition broadcast is missed.
        // WIFI_STATE_CHANGED_ACTION is a sticky broadcast, so the current state is also delivered
        // right after registration.
        final BroadcastReceiver br = new BroadcastReceiver()
        {
            boolean disabling = false;
            // Set only once ENABLING is seen, so the sticky ENABLED delivered at registration,
            // before Wi-Fi was turned off, does not end the cycle early.
            boolean enabling = false;

            @Override
            public void onReceive(final Context context, final Intent intent)
            {
                final int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                    WifiManager.WIFI_STATE_UNKNOWN);

                switch(state)
                {
                // Wi-Fi has turned off, so it is switched back on. A refusal ends the cycle at
                // once with a false result, because no ENABLED broadcast would follow.
                case WifiManager.WIFI_STATE_DISABLED:
                    Log.v("RoyWifiUtil", "WIFI_STATE_DISABLED");
                    final boolean result = fWifi.setWifiEnabled(true);
                    if(result == false)
                    {
                        ctx.unregisterReceiver(this);
                        if(callback != null)
                        {
                            callback.onResult(result);
                        }
                    }
                    break;
                // The disabling flag is recorded but never read.
                case WifiManager.WIFI_STATE_DISABLING:
                    Log.v("RoyWifiUtil", "WIFI_STATE_DISABLING");
                    disabling = true;
                    break;
                case WifiManager.WIFI_STATE_ENABLING:
                    Log.v("RoyWifiUtil", "WIFI_STATE_ENABLING");
                    enabling = true;
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    // An ENABLED broadcast that arrives without ENABLING before it is ignored, and
                    // the receiver stays registered.
                    if(enabling)
                    {
                        Log.v("RoyWifiUtil", "WIFI_STATE_ENABLED");
                        ctx.unregisterReceiver(this);
                        if(callback != null)
                        {
                            callback.onResult(true);
                        }
                    }
                    break;
                default:
                    Log.v("RoyWifiUtil", "WIFI_STATE_UNKNOWN");
                    break;
                }
            }
        };
        ctx.registerReceiver(br,
            new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));

        // The current state decides the first step; the broadcasts that follow drive the rest
        // through the receiver.
        final int state = wifi.getWifiState();
        switch(state)
        {
        case WifiManager.WIFI_STATE_DISABLED:
            // Already disabled, enable it directly.
            wifi.setWifiEnabled(true);
            break;
        case WifiManager.WIFI_STATE_ENABLED:
            // Disable it now, and will enabled it in the broadcast receiver.
            wifi.setWifiEnabled(false);
            break;
        // A switch that is already under way is left alone; the receiver handles the DISABLED or
        // ENABLED broadcast that follows.
        case WifiManager.WIFI_STATE_DISABLING:
        case WifiManager.WIFI_STATE_ENABLING:
            // Do nothing here.
            break;
        default:
            // The receiver is registered by now, so it is unregistered before the throw.
            ctx.unregisterReceiver(br);
            throw new RuntimeException("Unknown wifi state, WIFI_STATE: " + state);
        }
    }

    /**
     * Receives the outcome of reenableWifi on the thread that delivers the broadcast, which is the
     * main thread when the receiver is registered without a handler.
     */
    public static interface ReenableCallback
    {
        void onResult(boolean success);
    }

    /**
     * Tests whether a DNS server is reachable by sending one fixed query and waiting for any UDP
     * reply.
     */
    private static class DnsPinger
    {
        private static final int DNS_PORT = 53;
        private static final int DNS_QUERY_BASE_SIZE = 33;

        /**
         * Shared by all pinger threads; java.util.Random can be called from several threads at
         * once.
         */
        private static Random sRandom = new Random();

        /**
         * The dnsIp argument is in the low-byte-first integer form produced by ipToInt. The method
         * returns true on any reply, and false on a timeout or on any exception.
         */
        static boolean isDnsReachable(final SocketAddress localAddr,
            final int dnsIp, final int timeout)
        {
            // Try-with-resources closes the socket on every path; if binding to localAddr fails,
            // the SocketException handler below returns false.
            try (final DatagramSocket socket = new DatagramSocket(localAddr))
            {
                socket.setSoTimeout(timeout);
                final byte[] buf = new byte[DNS_QUERY_BASE_SIZE];
                fillQuery(buf);
                // Turns the integer back into octets with the low byte first, the same conversion
                // as intToIp.
                final byte[] parts = new byte[] {
                    (byte) (dnsIp & 0xFF), (byte) ((dnsIp >> 8) & 0xFF),
                    (byte) ((dnsIp >> 16) & 0xFF), (byte) ((dnsIp >> 24) & 0xFF)};
                final InetAddress dnsAddress = InetAddress.getByAddress(parts);
                if(V)
                {
                    Log.v(TAG, "DnsPinger.isReachable() is pinging DNS: "
                        + dnsAddress.getHostAddress());
                }

                // Send.
                final DatagramPacket packet = new DatagramPacket(buf,
                    buf.length, dnsAddress, DNS_PORT);
                socket.send(packet);

                // Receive.
                final DatagramPacket replyPacket = new DatagramPacket(buf, buf.length);
                // The reply goes into the query buffer, so anything beyond 33 bytes is cut off.
                // Neither its transaction ID nor its content is checked: any datagram that arrives
                // within the timeout counts.
                socket.receive(replyPacket);

                if(V)
                {
                    Log.v(TAG, "DnsPinger.isReachable() got reply!");
                }

                return true;
            }
            catch (final SocketException ex)
            {
                Log.v(TAG, "DnsPinger.isReachable received SocketException", ex);
                return false;
            }
            catch (final UnknownHostException ex)
            {
                Log.v(TAG, "DnsPinger.isReachable is unable to resolve "
                    + "the DNS host", ex);
                return false;
            }
            catch (final SocketTimeoutException ex)
            {
                Log.v(TAG, "DnsPinger.isReachable got "
                    + "SocketTimeoutException", ex);
                return false;
            }
            catch (final IOException ex)
            {
                Log.v(TAG, "DnsPinger.isReachable got an IOException", ex);
                return false;
            }
            catch (final Exception ex)
            {
                Log.d(TAG, "DnsPinger.isReachable got "
                    + "an unknown exception", ex);
                return false;
            }
        }

        /**
         * Zeroes the buffer first, because it can be reused and most header bytes must be zero.
         */
        private static void fillQuery(final byte[] buf)
        {
            for(int i = 0; i < buf.length; ++i)
            {
                buf[i] = 0;
            }
            // Bytes 0 and 1 form a random 16-bit transaction ID.
            buf[0] = (byte) sRandom.nextInt(256);
            buf[1] = (byte) sRandom.nextInt(256); // transaction ID
            // In the DNS header, the low bit of byte 2 is the recursion-desired flag.
            buf[2] = (byte) 1; // standard query
            // Bytes 4 and 5 are the question count, in big-endian order, so writing 1 into byte 5
            // sets it to one.
            buf[5] = (byte) 1; // one query
            // The label offsets follow one another: 12 plus 1+3 gives 16, 16 plus 1+7 gives 24,
            // and 24 plus 1+3 gives 28. Byte 28 stays zero and ends the name.
            writeString(buf, 12, "www");
            writeString(buf, 16, "android");
            writeString(buf, 24, "com");

            // QTYPE is bytes 29 and 30, and QCLASS is bytes 31 and 32, both big-endian.
            buf[30] = (byte) 1; // query type (A record)
            buf[32] = (byte) 1; // query class (IN)
        }

        private static void writeString(final byte[] buf, int pos,
            final String string)
        {
            // Writes one DNS label: a length byte, then each character cast to a byte, which is
            // valid only for ASCII labels under 64 characters. Since pos is a local copy, the
            // caller has to work out the next offset itself.
            buf[pos++] = (byte) string.length();
            for(int i = 0; i < string.length(); ++i)
            {
                buf[pos++] = (byte) string.charAt(i);
            }
        }
    }
}
