/*
 * Checks ManualResetEvent, EventDispatchQueue and Ticker with real threads and wall-clock sleeps.
 * The sleeps and margins set both how long each test runs and how much scheduler delay it
 * tolerates.
 */
package com.zenvidex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zenvidex.wifimonitor.util.Ticker;

import org.junit.Test;

import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPrimitivesTest
{
    @Test
    public void manualResetEventReleasesEveryWaiterUntilReset() throws Exception
    {
        // Two waiters block in waitOne; the 200 ms sleep lets both reach it before set, which must
        // then release every waiter, not just one.
        final ManualResetEvent e = new ManualResetEvent();
        Thread[] waiters = new Thread[2];
        for (int i = 0; i < waiters.length; i++)
        {
            waiters[i] = new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        e.waitOne();
                    }
                    catch (InterruptedException ignored)
                    {
                    }
                }
            };
            waiters[i].start();
        }
        Thread.sleep(200);
        e.set();
        for (Thread waiter : waiters)
        {
            // join(2000) bounds the wait, and a waiter still alive after it means the event did
            // not release it.
            waiter.join(2000);
            assertFalse(waiter.isAlive());
        }
        // The event stays signalled after set, so a 10 ms wait returns at once without a
        // TimeoutException.
        e.waitOneWithTimeout(10);

        // reset clears the signal, so the next timed wait must throw TimeoutException after 100
        // ms.
        e.reset();
        try
        {
            e.waitOneWithTimeout(100);
            fail("no time-out");
        }
        catch (TimeoutException expected)
        {
        }
    }

    @Test
    public void eventDispatchQueueIsFirstInFirstOutAndWaitsForTheNextEvent() throws Exception
    {
        final EventDispatchQueue<String> queue = new EventDispatchQueue<String>();
        // On an empty queue dequeueEvent returns null instead of blocking.
        assertNull(queue.dequeueEvent());
        queue.enqueueEvent("a");
        queue.enqueueEvent("b");
        assertEquals("a", queue.dequeueEvent());
        // dequeueEventAndWait returns at once when an event is already queued, and order is first
        // in, first out.
        assertEquals("b", queue.dequeueEventAndWait());

        new Thread()
        {
            @Override
            public void run()
            {
                try
                {
                    Thread.sleep(200);
                }
                catch (InterruptedException ignored)
                {
                }
                queue.enqueueEvent("c");
            }
        }.start();
        // Blocks for about 200 ms until the other thread enqueues "c".
        assertEquals("c", queue.dequeueEventAndWait());
    }

    @Test
    public void tickerTicksAtItsIntervalUntilStopped() throws Exception
    {
        final AtomicInteger ticks = new AtomicInteger();
        // With a 60000 ms interval, the one tick seen within 500 ms must come from start itself,
        // since the next one is a minute away.
        Ticker ticker = new Ticker(new Ticker.Callback()
        {
            @Override
            public void onTick(long currentTime, long interval)
            {
                ticks.incrementAndGet();
            }
        }, 60000);
        ticker.start();
        Thread.sleep(500);
        assertEquals(1, ticks.get());

        // The new 100 ms interval must take effect without a restart; about 15 ticks are possible
        // in 1500 ms, and 4 leaves room for slow scheduling.
        ticker.setTickInterval(100);
        Thread.sleep(1500);
        assertTrue(ticks.get() >= 4);

        // After 300 ms to settle, the count must not change over another 500 ms, and no thread
        // named WifiTickerThread may still be alive.
        ticker.stop();
        Thread.sleep(300);
        int stopped = ticks.get();
        Thread.sleep(500);
        assertEquals(stopped, ticks.get());
        for (Thread t : Thread.getAllStackTraces().keySet())
            assertFalse(t.getName().equals("WifiTickerThread") && t.isAlive());
    }
}
