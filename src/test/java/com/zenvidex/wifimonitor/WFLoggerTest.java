/*
 * Exercises the process-wide WFLogger singleton: its bounded buffer, filter level, listeners and
 * mirroring to logcat, which Robolectric's ShadowLog records. The instance and its buffer outlive
 * each test, so the checks compare against what the buffer already held. tearDown puts back a size
 * of 100, logcat output on and the INFO level.
 */
package com.zenvidex.wifimonitor;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WFLoggerTest
{
    private final WFLogger logger = WFLogger.getInstance();

    @After
    public void tearDown()
    {
        logger.setBufferSize(100);
        logger.setOutputToLogcat(true);
        logger.setFilterLevel(Log.INFO);
    }

    @Test
    public void keepsAtMostItsBufferSizeDroppingTheOldest()
    {
        // The buffer may already hold n entries from other tests. With a bound of n + 2 and 5 more
        // entries, the 3 oldest must go; with n = 0, only entries 4 and 5 remain.
        List<String> expected = contents();
        int bound = expected.size() + 2;
        logger.setBufferSize(bound);
        for (int i = 1; i <= 5; i++)
        {
            logger.i("T", "entry " + i);
            expected.add("entry " + i);
        }

        assertEquals(expected.subList(expected.size() - bound, expected.size()), contents());
    }

    @Test
    public void buffersTheFilterLevelAndAboveAndListenersHearThem()
    {
        final List<String> heard = new ArrayList<String>();
        WFLogger.LogListener listener = new WFLogger.LogListener()
        {
            @Override
            public void onNewLog(WFLogEntry log)
            {
                heard.add(log.getContent());
            }
        };
        logger.addLogListener(listener);
        // At INFO, the verbose line reaches neither the buffer nor the listener, while info and
        // error reach both.
        logger.setFilterLevel(Log.INFO);
        logger.v("T", "verbose dropped");
        logger.i("T", "info kept");
        logger.e("T", "error kept");
        logger.removeLogListener(listener);
        // After removal the listener hears nothing more, but the buffer still keeps the entry.
        logger.i("T", "after removal");

        assertEquals("[info kept, error kept]", heard.toString());
        List<String> logs = contents();
        assertEquals("[info kept, error kept, after removal]", logs.subList(logs.size() - 3, logs.size()).toString());
    }

    @Test
    public void mirrorsToLogcatOnlyWhileOn()
    {
        // While the mirror is off, ShadowLog records nothing for the tag, so the only item is
        // "shown" at ERROR level.
        logger.setOutputToLogcat(false);
        logger.e("LogcatTag", "hidden");
        logger.setOutputToLogcat(true);
        logger.e("LogcatTag", "shown");

        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("LogcatTag");
        assertEquals(1, items.size());
        assertEquals("shown", items.get(0).msg);
        assertEquals(Log.ERROR, items.get(0).type);
    }

    private List<String> contents()
    {
        List<String> contents = new ArrayList<String>();
        for (WFLogEntry entry : logger.getLogs())
            contents.add(entry.getContent());
        return contents;
    }
}
