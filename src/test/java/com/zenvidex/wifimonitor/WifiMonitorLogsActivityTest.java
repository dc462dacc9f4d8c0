/*
 * Checks the log screen against the shared WFLogger. The first test logs one entry at each of six
 * levels and opens the screen through menu item 100 of the main screen. It expects the entries
 * newest first, each with a timestamp and a level letter. The second test logs from another thread
 * while the screen is open and expects the entry on top, then expects nothing logged after the
 * screen is destroyed to reach the view. tearDown puts the logger's filter level back.
 */
package com.zenvidex.wifimonitor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Log;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class WifiMonitorLogsActivityTest
{
    private final Device device = new Device();

    @After
    public void tearDown()
    {
        // The logger is one shared instance, so the VERBOSE level set by a test would otherwise
        // stay on for every later test.
        WFLogger.getInstance().setFilterLevel(Log.INFO);
    }

    @Test
    public void logsMenuShowsTheEntriesNewestFirst() throws Exception
    {
        WFLogger logger = WFLogger.getInstance();
        // VERBOSE is the lowest level, so all six calls below pass the filter.
        logger.setFilterLevel(Log.VERBOSE);
        logger.v("T", "one");
        logger.d("T", "two");
        logger.i("T", "three");
        logger.w("T", "four");
        logger.e("T", "five");
        // The expected text labels this ASSERT entry with "E", the same letter as the ERROR entry.
        logger.log("T", Log.ASSERT, "six");
        // Seconds are the finest unit here, and the assertion compares whole strings, so all six
        // entries and this call must fall within the same second.
        String time = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());

        WifiMonitorActivity main = device.connect("127.0.0.1", "127.0.0.1", "127.0.0.1").launch();
        shadowOf(main).clickMenuItem(100);
        // The screen is built from the intent the main activity started on the menu click, so it
        // receives whatever that click put in the intent.
        WifiMonitorLogsActivity logs = Robolectric.buildActivity(WifiMonitorLogsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        String text = ((TextView) logs.findViewById(R.id.textViewLogActivity)).getText().toString();
        // startsWith rather than equals, because more entries can follow these six. The order is
        // the reverse of the logging order, and the failure message is the whole text.
        assertTrue(text, text.startsWith(time + " E: six\n" + time + " E: five\n" + time + " W: four\n"
                + time + " I: three\n" + time + " D: two\n" + time + " V: one\n"));
    }

    @Test
    public void entryLoggedWhileOpenGoesOnTopUntilTheScreenCloses() throws Exception
    {
        ActivityController<WifiMonitorLogsActivity> logs =
                Robolectric.buildActivity(WifiMonitorLogsActivity.class).setup();
        TextView view = (TextView) logs.get().findViewById(R.id.textViewLogActivity);
        // Logging from a thread other than the test's checks that entries written off that thread
        // still reach the view.
        Thread t = new Thread()
        {
            @Override
            public void run()
            {
                WFLogger.getInstance().i("T", "live entry");
            }
        };
        t.start();
        // join makes sure the entry was logged before Device.run and the check below.
        t.join();
        Device.run(0);
        // Only the first line is matched, by pattern, since the time varies: yyyyMMdd-HHmmss gives
        // 8 digits, a dash and 6 digits.
        assertTrue(view.getText().toString().split("\n")[0].matches("\\d{8}-\\d{6} I: live entry"));

        // The view reference taken earlier is read again after destroy, so an entry logged
        // afterwards must not be appended to it.
        logs.pause().stop().destroy();
        WFLogger.getInstance().i("T", "after closing");
        Device.run(0);
        assertFalse(view.getText().toString().contains("after closing"));
    }
}
