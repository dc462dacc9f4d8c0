/*
 * Runs the Wi-Fi monitor's state machine from the Start button while the test plays the system's
 * Wi-Fi. It does this by changing the network through device.connect, sending Wi-Fi broadcasts and
 * advancing the clock. The listener copies every log entry's content into a list that awaitLog and
 * count read, so the assertions depend on the exact log wording. startFast swaps in a WifiPref
 * with short ping settings so fail-and-repair cycles finish in seconds, while the other tests run
 * on the controller's own intervals. setUp registers the listener and tearDown removes it and
 * stops the service if a test started one.
 */
package com.zenvidex.wifimonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.util.Log;

import com.zenvidex.wifimonitor.state.WFStateController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The state machine as Start sets it going; the test plays the system's Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiMonitoringTest
{
    private final Device device = new Device();
    /**
     * Synchronized because entries can arrive from other threads while the test thread reads the
     * list.
     */
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final WFLogger.LogListener listener = new WFLogger.LogListener()
    {
        @Override
        public void onNewLog(WFLogEntry entry)
        {
            log.add(entry.getContent());
        }
    };
    private final WifiPref fast = new WifiPref();

    @Before
    public void setUp()
    {
        WFLogger.getInstance().addLogListener(listener);
        // Pings time out after 300 ms and come again 1 s after a success, 300 ms after a failure.
        fast._pingInterval = 1000;
        fast._pingFailInterval = 300;
        fast._failingPingFailInterval = 300;
        // The failing* values are the ones used after a repair, as the limits in
        // failedPingsAreCounted show; setting both sets alike keeps every ping round at 300 ms.
        fast._pingGWTimeout = fast._pingDnsTimeout = 300;
        fast._failingPingGWTimeout = fast._failingPingDnsTimeout = 300;
    }

    @After
    public void tearDown()
    {
        WFLogger.getInstance().removeLogListener(listener);
        // service stays null when a test never pressed Start.
        if (device.service != null)
            device.service.stop();
    }

    @Test
    public void checkGoesToDisabledConnectedOrDisconnected() throws Exception
    {
        device.connect("127.0.0.1", "127.0.0.1", null).launch();
        device.wifi.setWifiEnabled(false);
        start();
        // With Wi-Fi off the controller goes to wfDisabledState whatever the network. Each later
        // case stops the service first, so Start decides again from scratch.
        assertEquals("wfDisabledState", device.awaitState("wfDisabledState"));

        device.service.stop();
        device.wifi.setWifiEnabled(true);
        start();
        assertEquals("wfConnectedState", device.awaitState("wfConnectedState"));

        device.service.stop();
        // A null first argument leads to wfDisconnectedState even though the second address still
        // answers.
        device.connect(null, "127.0.0.1", null);
        start();
        assertEquals("wfDisconnectedState", device.awaitState("wfDisconnectedState"));
    }

    @Test
    public void connectedPingsAgainAfterTheIntervalWhileGatewayOrDnsAnswers() throws Exception
    {
        device.connect("127.0.0.1", "127.0.0.1", null).launch();
        startFast();
        awaitLog("ping gateway: true");
        awaitLog("ping success, schedule tick 1000");
        // Counting first, then running 1600 ms: with a 1000 ms interval at least one more success
        // must be logged in that time.
        int successes = count("ping success, schedule tick 1000");
        Device.run(1600);
        assertTrue(count("ping success, schedule tick 1000") > successes);

        DatagramSocket dns = new DatagramSocket(new InetSocketAddress("127.0.0.153", 53));
        try
        {
            answer(dns);
            device.connect("127.0.0.1", null, "127.0.0.153");
            // Cleared so awaitLog only matches entries logged after the switch to DNS.
            log.clear();
            awaitLog("ping DNS: true");
            awaitLog("ping success, schedule tick 1000");
            assertEquals("wfConnectedState", device.service._wfSc.getCurrentStateName());
        }
        finally
        {
            // Closing the socket makes the echo thread's receive throw, which ends that thread.
            dns.close();
        }
    }

    @Test
    public void failedPingsAreCountedThenRepairedThenFailingSettingsApply() throws Exception
    {
        device.connect("127.0.0.1", null, null).launch();
        startFast();
        // fast leaves the fail counts at their defaults. Failures 1 and 2 each schedule the next
        // ping 300 ms on, as the toasts show, and the third reaches the limit of 3 and enters
        // WFRepairState. After the repair's reassociate, the limit logged is 2 and the next repair
        // step is reconnect.
        awaitLog("ping failed, failed count (3) reach the limit (3), change to WFRepairState.");
        assertTrue(ShadowToast.showedToast("ping failed, count: 1, schedule next ping: 300"));
        assertTrue(ShadowToast.showedToast("ping failed, count: 2, schedule next ping: 300"));
        awaitLog("reassociate");
        awaitLog("ping failed, failed count (2) reach the limit (2), change to WFRepairState.");
        awaitLog("reconnect");
    }

    @Test
    public void repairReassociatesReconnectsThenReenablesWifiAndStartsOverAfterASuccess() throws Exception
    {
        // A limit of 1 sends every failed ping straight to WFRepairState.
        fast._pingFailCount = fast._failingPingFailCount = 1;
        device.connect("127.0.0.1", null, null).launch();
        startFast();
        awaitLog("reassociate");
        log.clear();
        // The second address answering makes the next ping succeed, and the log is cleared again
        // at 226. The steps from there on must start again at reassociate and run reconnect and
        // reenable wifi before the final reassociate.
        device.connect("127.0.0.1", "127.0.0.1", null);
        awaitLog("ping success, schedule tick 1000");
        log.clear();
        device.connect("127.0.0.1", null, null);
        awaitLog("reenable wifi");
        // Waits up to 50 × 100 ms for the repair to turn Wi-Fi off.
        for (int i = 0; i < 50 && device.wifi.isWifiEnabled(); i++)
            Device.run(100);

        broadcastWifiState(WifiManager.WIFI_STATE_DISABLED);
        // On the DISABLED broadcast the repair state has turned Wi-Fi back on itself.
        assertTrue(device.wifi.isWifiEnabled());
        broadcastWifiState(WifiManager.WIFI_STATE_ENABLING);
        broadcastWifiState(WifiManager.WIFI_STATE_ENABLED);
        // After ENABLING and ENABLED the controller enters a state whose logged previous state is
        // wfRepairState.
        awaitLog("enter, prevState: wfRepairState");
        for (int i = 0; i < 50 && count("reassociate") < 2; i++)
            Device.run(100);

        List<String> steps = new ArrayList<String>();
        // Iterates over a copy so entries added meanwhile cannot disturb the loop.
        for (String content : new ArrayList<String>(log))
            if (content.equals("reassociate") || content.equals("reconnect") || content.equals("reenable wifi"))
                steps.add(content);
        // subList(0, 4) ignores any steps logged after the fourth.
        assertEquals("[reassociate, reconnect, reenable wifi, reassociate]", steps.subList(0, 4).toString());
    }

    @Test
    public void reenableThatNeverCompletesEndsAfterItsTimeOut() throws Exception
    {
        // No Wi-Fi state broadcast is sent after reenable wifi, so the repair waits. The loop
        // allows up to 120 × 100 ms for the WFRepairState error log.
        fast._pingFailCount = fast._failingPingFailCount = 1;
        device.connect("127.0.0.1", null, null).launch();
        startFast();
        awaitLog("reenable wifi");
        for (int i = 0; i < 120 && lastError("WFRepairState") == null; i++)
            Device.run(100);

        assertEquals("Timed out when waiting for re-enable WIFI.", lastError("WFRepairState"));
        assertTrue(ShadowToast.showedToast("Timed out when waiting for re-enable WIFI."));
    }

    @Test
    public void disabledIdlesUntilWifiIsEnabledByBroadcastOrOnATick() throws Exception
    {
        device.connect("127.0.0.1", "127.0.0.1", null).launch();
        device.wifi.setWifiEnabled(false);
        start();
        device.awaitState("wfDisabledState");
        WFStateController ctrl = device.service._wfSc;
        // These intervals come from the controller's own settings, since this test never hands it
        // fast: 60000 while disabled and 10000 once connected.
        assertEquals(60000, ctrl.getTickInterval());

        device.wifi.setWifiEnabled(true);
        // Wi-Fi is turned on without a broadcast, so it is the tick that finds it on.
        ctrl.sendTick();
        assertEquals("wfConnectedState", device.awaitState("wfConnectedState"));
        assertEquals(10000, ctrl.getTickInterval());

        // A logged 30000 is the next ping tick, so advancing the clock 31 s passes it. That tick
        // then finds Wi-Fi off and the controller moves to disabled; the broadcast later brings it
        // back.
        awaitLog("ping success, schedule tick 30000");
        device.wifi.setWifiEnabled(false);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        assertEquals("wfDisabledState", device.awaitState("wfDisabledState"));
        device.wifi.setWifiEnabled(true);
        broadcastWifiState(WifiManager.WIFI_STATE_ENABLED);
        assertEquals("wfConnectedState", device.awaitState("wfConnectedState"));
    }

    @Test
    public void disconnectedScansOnEachTickUntilTheLinkCompletes() throws Exception
    {
        // A one-element array lets the anonymous receiver count scans.
        final int[] scans = new int[1];
        device.app.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                scans[0]++;
            }
        }, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(device.wifi).setScanResults(Collections.singletonList(new ScanResult()));
        device.connect(null, "127.0.0.1", null).launch();
        start();
        device.awaitState("wfDisconnectedState");
        Device.run(200);
        int before = scans[0];
        device.service._wfSc.sendTick();
        Device.run(200);
        // before > 0 shows that entering wfDisconnectedState already scanned, and the single tick
        // adds exactly one more.
        assertTrue(before > 0 && scans[0] == before + 1);

        device.connect("127.0.0.1", "127.0.0.1", null);
        // The COMPLETED supplicant broadcast, with the network now connected, moves the controller
        // to wfConnectedState.
        device.app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.COMPLETED));
        assertEquals("wfConnectedState", device.awaitState("wfConnectedState"));

        awaitLog("ping success, schedule tick 30000");
        // The new connection info keeps an address but has supplicant state DISCONNECTED. The tick
        // after the 31 s advance turns that into wfDisconnectedState.
        WifiInfo dropped = ShadowWifiInfo.newInstance();
        shadowOf(dropped).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(dropped).setSupplicantState(SupplicantState.DISCONNECTED);
        shadowOf(device.wifi).setConnectionInfo(dropped);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        assertEquals("wfDisconnectedState", device.awaitState("wfDisconnectedState"));
    }

    private void start() throws InterruptedException
    {
        // device.screen must be the launched main activity, so each test calls launch before
        // start.
        device.screen.get().findViewById(R.id.StartButton).performClick();
        Device.run(100);
    }

    /**
     * Starts with Wi-Fi off, hands the controller the fast settings, then turns Wi-Fi on.
     */
    private void startFast() throws InterruptedException
    {
        device.wifi.setWifiEnabled(false);
        start();
        // Waiting in wfDisabledState first means fast replaces the "wfPref" bean before any ping
        // is scheduled; the ENABLED broadcast then moves the controller on.
        device.awaitState("wfDisabledState");
        device.service._wfSc.addBean("wfPref", fast);
        device.wifi.setWifiEnabled(true);
        broadcastWifiState(WifiManager.WIFI_STATE_ENABLED);
    }

    private void broadcastWifiState(int state) throws InterruptedException
    {
        device.app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, state));
        Device.run(100);
    }

    private void awaitLog(String content) throws InterruptedException
    {
        // Polls up to 100 × 100 ms, about 10 s, and fails with the awaited text as the message.
        for (int i = 0; i < 100 && !log.contains(content); i++)
            Device.run(100);
        assertTrue(content, log.contains(content));
    }

    private int count(String content)
    {
        // Copies first, because Collections.frequency iterates without holding the synchronized
        // list's lock.
        return Collections.frequency(new ArrayList<String>(log), content);
    }

    private static String lastError(String tag)
    {
        String msg = null;
        // Every ERROR item for the tag overwrites msg, so the last one is returned, or null if
        // there is none.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            if (item.type == Log.ERROR)
                msg = item.msg;
        return msg;
    }

    /**
     * A DNS server on a loopback address: sends each query back as its answer.
     */
    private static void answer(final DatagramSocket socket)
    {
        new Thread()
        {
            @Override
            public void run()
            {
                // 512 bytes is the standard limit for a DNS message over UDP, and the one buffer
                // is reused for every packet.
                byte[] buf = new byte[512];
                try
                {
                    while (true)
                    {
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        socket.receive(packet);
                        // receive sets the packet's address to the sender, so send returns the
                        // same bytes to whoever asked.
                        socket.send(packet);
                    }
                }
                catch (Exception closed)
                {
                }
            }
        }.start();
    }
}
