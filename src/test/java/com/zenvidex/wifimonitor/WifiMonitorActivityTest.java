package com.zenvidex.wifimonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.CheckBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WifiMonitorActivityTest
{
    private final Device device = new Device();

    @After
    public void tearDown()
    {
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
        assertTrue(((CheckBox) screen.findViewById(R.id.cbStartOnBoot)).isChecked());
        assertFalse(((CheckBox) screen.findViewById(R.id.cbAutoStart)).isChecked());
    }
}
