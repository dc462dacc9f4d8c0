/*
 * Tests WFStateController directly, using RecordingState stubs that log each enter call and each
 * broadcast action they receive. The broadcast test shows that each state registered with
 * addReceiver receives its action even while another state is current. The unknown-name test shows
 * that changing to a missing state name keeps the current state and does not enter it again. The
 * last test shows that dispose throws while the controller is running. tearDown calls stop and
 * then dispose, the order dispose needs.
 */
package com.zenvidex.wifimonitor.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Message;

import com.zenvidex.wifimonitor.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WFStateControllerTest
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new test instance per method, so each test gets its own controller and
     * states.
     */
    private final WFStateController ctrl = new WFStateController(app);
    private final RecordingState wifiState = new RecordingState("wifi");
    private final RecordingState supplicantState = new RecordingState("supplicant");

    @After
    public void tearDown()
    {
        ctrl.stop();
        ctrl.dispose();
    }

    @Test
    public void broadcastReachesTheStatesThatAskedForItsAction() throws Exception
    {
        ctrl.addState("wifi", wifiState);
        ctrl.addState("supplicant", supplicantState);
        ctrl.addReceiver(wifiState, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
        ctrl.addReceiver(supplicantState, new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
        ctrl.start();
        // Making "wifi" current records its "enter" before any broadcast.
        ctrl.changeToState("wifi");

        // The supplicant broadcast is sent first, yet wifiState only adds its own action after
        // "enter".
        app.sendBroadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        // Both broadcasts must be delivered within these 300 ms for the assertions below.
        Device.run(300);
        assertEquals("[enter, " + WifiManager.WIFI_STATE_CHANGED_ACTION + "]", wifiState.heard.toString());
        assertEquals("[" + WifiManager.SUPPLICANT_STATE_CHANGED_ACTION + "]", supplicantState.heard.toString());
    }

    @Test
    public void unknownStateNameChangesNothing() throws Exception
    {
        ctrl.addState("wifi", wifiState);
        ctrl.start();
        ctrl.changeToState("wifi");
        Device.run(200);
        ctrl.changeToState("missing");
        Device.run(200);
        // "missing" was never added, so wifiState stays current and heard shows no second enter.
        assertSame(wifiState, ctrl.getCurrentState());
        assertEquals("[enter]", wifiState.heard.toString());
    }

    @Test
    public void disposeOnlyAfterStop()
    {
        ctrl.start();
        try
        {
            // Disposing while started must throw a RuntimeException; any other outcome fails the
            // test.
            ctrl.dispose();
            fail("disposed while running");
        }
        catch (RuntimeException expected)
        {
        }
        ctrl.stop();
        // tearDown then calls stop and dispose again on this controller, and the test still passes
        // with those repeated calls.
        ctrl.dispose();
    }

    /**
     * Records what the controller hands to it.
     */
    private static class RecordingState implements IWFState
    {
        private final String name;
        /**
         * Synchronized because the controller can call the state from a thread other than the
         * test's.
         */
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

        RecordingState(String name)
        {
            this.name = name;
        }

        public String getStateName()
        {
            return name;
        }

        public void enter(IWFState prevState)
        {
            heard.add("enter");
        }

        public void exit(IWFState nextState)
        {
        }

        public void tick()
        {
        }

        public void onReceive(Context ctx, Intent intent)
        {
            // Keeping just the action lets the tests compare heard against plain action strings.
            heard.add(intent.getAction());
        }

        public void onMessage(Context ctx, Message msg)
        {
        }
    }
}
