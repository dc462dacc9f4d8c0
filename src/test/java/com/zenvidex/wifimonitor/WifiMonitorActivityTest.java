/*
 * Drives the main screen and WifiMonitorService through Device. connect sets up a loopback Wi-Fi
 * link; launch creates the service, answers the screen's binding with it and opens the screen;
 * Device.run moves real and Robolectric time together. Tests tap Start, Stop, IP and the two check
 * boxes and send boot and Wi-Fi broadcasts. They then check the foreground notification, the
 * controller's current state, WFLogger entries and which named threads are still alive.
 */
package com.zenvidex.wifimonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.CheckBox;

import com.zenvidex.wifimonitor.state.WFStateController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WifiMonitorActivityTest
{
    private final Device device = new Device();

    @After
    public void tearDown()
    {
        // The service is null in tests that never call launch; otherwise it is stopped after every
        // test.
        if (device.service != null)
            device.service.stop();
    }

    @Test
    public void mainScreenOpensWithItsControlsAndDefaults() throws Exception
    {
        device.connect("127.0.0.1", "127.0.0.1", "127.0.0.1");
        WifiMonitorActivity screen = device.launch();

        assertEquals("Start", ((Button) screen.findViewById(R.id.StartButton)).getText().toString());
        assertEquals("Stop", ((Button) screen.findViewById(R.id.StopButton)).getText().toString());
        assertEquals("IP", ((Button) screen.findViewById(R.id.IPButton)).getText().toString());
        // The defaults are start-on-boot checked and auto-start unchecked, the same values later
        // passed as getBoolean defaults.
        assertTrue(((CheckBox) screen.findViewById(R.id.cbStartOnBoot)).isChecked());
        assertFalse(((CheckBox) screen.findViewById(R.id.cbAutoStart)).isChecked());
    }

    @Test
    public void startRunsTheMonitorInTheForeground() throws Exception
    {
        device.connect("127.0.0.1", "127.0.0.1", "127.0.0.1");
        device.launch().findViewById(R.id.StartButton).performClick();
        // 300 ms lets the started service post its foreground notification before it is read.
        Device.run(300);

        Notification noti = shadowOf(device.service).getLastForegroundNotification();
        assertEquals("WifiMonitor", noti.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("wfConnectedState", device.awaitState("wfConnectedState"));
        // These entries show that the controller passed through wfInitialState and wfCheckState
        // before reaching wfConnectedState.
        assertTrue(logged("enter, prevState: wfInitialState"));
        assertTrue(logged("enter, prevState: wfCheckState"));
    }

    @Test
    public void stopEndsTheMonitorAndStartBeginsAnew() throws Exception
    {
        device.connect("127.0.0.1", "127.0.0.1", "127.0.0.1");
        WifiMonitorActivity screen = device.launch();
        screen.findViewById(R.id.StartButton).performClick();
        device.awaitState("wfConnectedState");
        // Kept so the controller made by the second Start can be shown to be a new object.
        WFStateController first = device.service._wfSc;

        screen.findViewById(R.id.StopButton).performClick();
        Device.run(300);
        // Stop must end the foreground state, remove the notification and stop the service itself,
        // and both the controller's looper thread and the ticker thread must end.
        assertTrue(shadowOf(device.service).isForegroundStopped());
        assertTrue(shadowOf(device.service).getNotificationShouldRemoved());
        assertTrue(shadowOf(device.service).isStoppedBySelf());
        assertFalse(threadAlive("WFStateController - Looper Thread"));
        assertFalse(threadAlive("WifiTickerThread"));

        screen.findViewById(R.id.StartButton).performClick();
        assertEquals("wfConnectedState", device.awaitState("wfConnectedState"));
        assertNotSame(first, device.service._wfSc);
        assertFalse(shadowOf(device.service).isForegroundStopped());
    }

    @Test
    public void ipShowsTheWifiAddressWithUnsignedOctets() throws Exception
    {
        // 200 is above 127, so the dialog must show the octet unsigned; a link with no address
        // shows 0.0.0.0.
        device.connect("192.168.1.200", null, null);
        device.launch().findViewById(R.id.IPButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("IP Addr", shadowOf(dialog).getTitle().toString());
        assertEquals("192.168.1.200", shadowOf(dialog).getMessage().toString());

        device.connect(null, null, null);
        device.screen.get().findViewById(R.id.IPButton).performClick();
        assertEquals("0.0.0.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void checkBoxesAreSavedAtOnceAndShownAgain() throws Exception
    {
        device.connect("127.0.0.1", "127.0.0.1", "127.0.0.1");
        WifiMonitorActivity screen = device.launch();
        // Each click toggles its box; the new value is in the default SharedPreferences at once,
        // and a freshly built screen shows it again.
        screen.findViewById(R.id.cbStartOnBoot).performClick();
        screen.findViewById(R.id.cbAutoStart).performClick();

        assertFalse(PreferenceManager.getDefaultSharedPreferences(device.app)
                .getBoolean(WifiMonitorActivity.PREF_KEY_START_ON_BOOT, true));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(device.app)
                .getBoolean(WifiMonitorActivity.PREF_KEY_WIFI_AUTO_START, false));
        WifiMonitorActivity reopened = Robolectric.buildActivity(WifiMonitorActivity.class).setup().get();
        assertFalse(((CheckBox) reopened.findViewById(R.id.cbStartOnBoot)).isChecked());
        assertTrue(((CheckBox) reopened.findViewById(R.id.cbAutoStart)).isChecked());
    }

    @Test
    public void bootAndWifiBroadcastsStartTheServiceAsTheCheckBoxesSay() throws Exception
    {
        device.connect("127.0.0.1", "127.0.0.1", "127.0.0.1");
        WifiMonitorActivity screen = device.launch();
        // Clears earlier start records so getNextStartedService sees only what the broadcasts
        // cause.
        shadowOf(device.app).clearStartedServices();
        // With the defaults, boot starts the service but Wi-Fi turning on does not.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(WifiMonitorService.class.getName(),
                shadowOf(device.app).getNextStartedService().getComponent().getClassName());
        broadcast(wifiState(WifiManager.WIFI_STATE_ENABLED));
        assertNull(shadowOf(device.app).getNextStartedService());

        // With both boxes flipped, boot does nothing, Wi-Fi enabled starts the service and
        // disabled stops it. ENABLING, and an intent with no state extra, do neither.
        screen.findViewById(R.id.cbStartOnBoot).performClick();
        screen.findViewById(R.id.cbAutoStart).performClick();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(device.app).getNextStartedService());
        broadcast(wifiState(WifiManager.WIFI_STATE_ENABLED));
        assertNotNull(shadowOf(device.app).getNextStartedService());
        broadcast(wifiState(WifiManager.WIFI_STATE_DISABLED));
        assertEquals(WifiMonitorService.class.getName(),
                shadowOf(device.app).getNextStoppedService().getComponent().getClassName());
        broadcast(wifiState(WifiManager.WIFI_STATE_ENABLING));
        broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        assertNull(shadowOf(device.app).getNextStartedService());
        assertNull(shadowOf(device.app).getNextStoppedService());
    }

    @Test
    public void startTappedBeforeTheServiceConnectsIsIgnored() throws Exception
    {
        device.connect("127.0.0.1", "127.0.0.1", "127.0.0.1");
        // Only create runs and no binding is answered, so mService stays null and a Start tap must
        // start nothing.
        WifiMonitorActivity screen = Robolectric.buildActivity(WifiMonitorActivity.class).create().get();
        assertNull(screen.mService);
        shadowOf(device.app).clearStartedServices();
        screen.findViewById(R.id.StartButton).performClick();
        Device.run(300);
        assertNull(shadowOf(device.app).getNextStartedService());
    }

    @Test
    public void secondStartChangesNothing() throws Exception
    {
        device.connect("127.0.0.1", "127.0.0.1", "127.0.0.1");
        WifiMonitorActivity screen = device.launch();
        screen.findViewById(R.id.StartButton).performClick();
        device.awaitState("wfConnectedState");
        WFStateController controller = device.service._wfSc;
        Notification noti = shadowOf(device.service).getLastForegroundNotification();

        // A second Start keeps the same controller, notification and state.
        screen.findViewById(R.id.StartButton).performClick();
        Device.run(300);
        assertSame(controller, device.service._wfSc);
        assertSame(noti, shadowOf(device.service).getLastForegroundNotification());
        assertEquals("wfConnectedState", controller.getCurrentStateName());
    }

    private void broadcast(Intent intent) throws InterruptedException
    {
        device.app.sendBroadcast(intent);
        // run(0) skips its loop and only idles the main looper once, so the receivers run before
        // the checks.
        Device.run(0);
    }

    private static Intent wifiState(int state)
    {
        return new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state);
    }

    private static boolean logged(String content)
    {
        // Scans the singleton's whole buffer, which may also hold entries from earlier tests.
        for (WFLogEntry entry : WFLogger.getInstance().getLogs())
            if (entry.getContent().equals(content))
                return true;
        return false;
    }

    private static boolean threadAlive(String name) throws InterruptedException
    {
        // Each matching thread first gets up to 3 s to finish winding down, so one that is ending
        // is not counted as alive.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals(name))
                t.join(3000);
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals(name) && t.isAlive())
                return true;
        return false;
    }
}
