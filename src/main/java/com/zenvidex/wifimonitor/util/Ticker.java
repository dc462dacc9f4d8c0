/*
 * Calls a callback on a background thread at an adjustable interval until stopped. start creates a
 * single worker running run(); stop clears the worker field and interrupts it, which ends the
 * loop. The interval is volatile, so a change is seen during the current wait.
 */
package com.zenvidex.wifimonitor.util;

public class Ticker implements Runnable
{
	private volatile long _tickInterval;
	
	private Thread _worker;
    private Callback _cb;
    
	public Ticker(Callback cb, long tickInterval)
	{
		_cb = cb;
		_tickInterval = tickInterval;
	}
	
	public interface Callback
	{
	    void onTick(long currentTime, long interval);
	}
	
	@Override
	public void run()
	{
		while (Thread.currentThread() == _worker)
		{
			long currTime = System.currentTimeMillis();
			
			_cb.onTick(currTime, _tickInterval);
			
			// Checked again after the callback so a stop during onTick skips the wait.
			if (Thread.currentThread() != _worker)
				break;
			
			// Sleep in slices of at most one second so a stop or interval change is noticed quickly
			long startTime = System.currentTimeMillis();
			while (System.currentTimeMillis() - startTime < _tickInterval
					&& Thread.currentThread() == _worker)
			{
				// Example: interval 2500 with 1200 ms elapsed gives 1300, capped to a 1000 ms
				// slice.
				long remain = _tickInterval - (System.currentTimeMillis() - startTime);
				if (remain <= 0)
					remain = 1;
				else if (remain > 1000)
					remain = 1000;
				
				try
				{
					Thread.sleep(remain);
				}
				catch (InterruptedException e)
				{
					// An interrupt from stop ends the wait early, and the outer condition then
					// exits.
					break;
				}
			}
		}
	}

	public synchronized void start()
    {
        if (_worker == null)
        {
            _worker = new Thread(this, "WifiTickerThread");
            _worker.start();
        }
    }

    public synchronized void stop()
    {
        if (_worker != null)
        {
            Thread tmp = _worker;
            _worker = null;
            tmp.interrupt();
        }
    }
    
    public boolean isStarted()
    {
        return _worker != null;
    }
    
    public long getTickInterval() {
		return _tickInterval;
	}

	public void setTickInterval(long time) {
		_tickInterval = time;
	}
	
}
