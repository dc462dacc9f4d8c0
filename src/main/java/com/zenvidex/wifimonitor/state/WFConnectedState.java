/*
 * Watches an established Wi-Fi link by pinging the gateway and a DNS server in parallel,
 * scheduling its own next tick on the controller. Each tick first checks that Wi-Fi is on and
 * associated with an IP, and leaves for the disabled or disconnected state otherwise. A success
 * reschedules at the normal ping interval and calls resetState on the repair state, while
 * consecutive failures are counted until the limit sends control to the repair state. _failing is
 * not reset in enter, so after a trip through repair the failing-mode settings apply until a ping
 * succeeds.
 */
package com.zenvidex.wifimonitor.state;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.widget.Toast;

import com.zenvidex.util.ManualResetEvent;
import com.zenvidex.util.Utility;
import com.zenvidex.util.WifiUtility;
import com.zenvidex.wifimonitor.WFLogger;
import com.zenvidex.wifimonitor.WFNotificationManager;
import com.zenvidex.wifimonitor.WifiPref;

public class WFConnectedState implements IWFState
{
	private static final String TAG = "WFConnectedState";
	public static final String STATE_NAME = "wfConnectedState";

	private IWFStateController _ctrl;
	private Context _ctx;
	private WifiManager _wfMgr;
	/**
	 * _lastPingTime plus _nextPingInterval gives the earliest time the next ping may run.
	 */
	private long _lastPingTime = 0;
	private long _nextPingInterval = 0;
	/**
	 * _failedCount counts consecutive failed rounds at the current level; _failing counts how
	 * often that limit was reached and chooses which ping settings apply.
	 */
	private long _failedCount = 0;
	private int _failing = 0;
	
	public WFConnectedState(Context ctx, IWFStateController ctrl)
	{
		_ctx = ctx;
		_ctrl = ctrl;
		_wfMgr = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
		ctrl.addReceiver(this, new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));
	}
	
	public void enter(IWFState prevState)
	{
		String prevStateName = prevState == null? "(null)" : prevState.getStateName();
		WFLogger.getInstance().v(TAG, "enter, prevState: " + prevStateName);
		
		// A zero interval makes the first tick after entering ping at once, since lastPingTime + 0
		// is already due.
		_nextPingInterval = 0;
		_failedCount = 0;
		
		if(prevState != null)
		{
			if(prevState instanceof WFRepairState)
			{
			}
		}
	}
	
	public void exit(IWFState nextState)
	{
		String nextStateName = nextState == null? "(null)" : nextState.getStateName();
		WFLogger.getInstance().v(TAG, "exit, nextState: " + nextStateName);
	}

	/**
	 * Returns true when it has requested a state change, so tick does nothing more; false means
	 * the link is still up.
	 */
	private boolean checkStateChange()
	{
		boolean changed = true;

		if (!_wfMgr.isWifiEnabled())
		{
			_ctrl.changeToState(WFDisabledState.STATE_NAME);
		}
		else
		{
			WifiInfo wfInfo = _wfMgr.getConnectionInfo();
			int ip = wfInfo.getIpAddress();
			SupplicantState ss = wfInfo.getSupplicantState();
			if (!SupplicantState.COMPLETED.equals(ss) || ip == 0)
			{
				_ctrl.changeToState("wfDisconnectedState");
			}
			else
			{
				changed = false;
			}
		}
		
		return changed;
	}
	
	public void tick()
	{
		WFLogger.getInstance().v(TAG, "tick - " + Utility.getTimeText());
		final WFNotificationManager nm = (WFNotificationManager)_ctrl.getBean("wfNotificationManager");

		if(!checkStateChange())
		{
			final long lastPingTime = _lastPingTime; 
			final long currPingTime = System.currentTimeMillis();
			final long nextPingTime = lastPingTime + _nextPingInterval;
			
			// Example: last ping at 10000 ms with interval 5000 gives nextPingTime 15000; a tick
			// at 14950 takes the else branch, and a tick at 15000 or later pings.
			if(currPingTime >= nextPingTime)
			{
				// Recorded before pinging, so the time spent waiting on the pings counts toward
				// the next interval.
				_lastPingTime = currPingTime;

				long pingGWTimeout, pingDnsTimeout, pingFailInterval, pingFailCount;
				
				if(_failing <= 0)
				{
					//normal ping
					pingGWTimeout = getPingGWTimeout();
					pingDnsTimeout = getPingDnsTimeout();
					pingFailInterval = getPingFailInterval();
					pingFailCount = getPingFailCount();
				}
				else
				{
					//_failing > 0, use the failing ping settings
					pingGWTimeout = getFailingPingGWTimeout();
					pingDnsTimeout = getFailingPingDnsTimeout();
					pingFailInterval = getFailingPingFailInterval();
					pingFailCount = getFailingPingFailCount();
				}

				WFLogger.getInstance().v(TAG, "pinging");
				
				// Slot 0 holds the gateway result and slot 1 the DNS result; each thread sets the
				// event as soon as its own ping succeeds.
				final boolean[] results = new boolean[2];
				final ManualResetEvent e = new ManualResetEvent(false);
				Thread pingGW = new Thread()
				{
					@Override
					public void run()
					{
						WFLogger.getInstance().v(TAG, "pinging gateway - " + WifiUtility.getGatewayAddress(_ctx, _wfMgr));
						results[0] = WifiUtility.wfPingGateway(_ctx, _wfMgr, (int)pingGWTimeout);
						
						if(results[0] == true)//ping GW success, release the wait
							e.set();

						WFLogger.getInstance().v(TAG, "ping gateway: " + results[0]);
					}
				};
				Thread pingDns = new Thread()
				{
					@Override
					public void run()
					{
						WFLogger.getInstance().v(TAG, "pinging DNS");
						results[1] = WifiUtility.wfPingDns(_ctx, _wfMgr, (int)pingDnsTimeout);
						
						if(results[1] == true)//ping DNS success, release the wait
							e.set();

						WFLogger.getInstance().v(TAG, "ping DNS: " + results[1]);
					}
				};
				pingGW.start();
				pingDns.start();
				
				// The wait ends at the first success or after the longer timeout; a ping that
				// finishes after the wait is not counted in this tick.
				final long largerWait = Math.max(pingGWTimeout, pingDnsTimeout);
				
				try { e.waitOne(largerWait); } 
				catch (Exception ex) {}
				
				boolean result = false;
				// One true slot is enough for the round to count as a success.
				for(int i = 0; i < results.length; i++)
				{
					if(results[i] == true)
					{
						result = true;
						break;
					}
				}
				
				final String text;
				if(result)//any of GW or DNS ping succeeded
				{
					text = "ping success, schedule tick " + getPingInterval();
					WFLogger.getInstance().v(TAG, text);
					_nextPingInterval = getPingInterval();
					//schedule next ping
					_ctrl.clearTick();
					// clearTick drops any tick already scheduled, and the extra 500 ms makes the
					// new tick land after nextPingTime so the due check at the top of tick passes.
					_ctrl.sendTickDelayed(getPingInterval() + 500);

					WFRepairState repairState = (WFRepairState)_ctrl.getState("wfRepairState");
					repairState.resetState();

					_failing = 0;
					_failedCount = 0;
				}
				else
				{
					_failedCount++;
					
					// Example: with pingFailCount 3, the first two failed rounds reschedule at
					// pingFailInterval, and the third switches to repair with _failing raised to 1
					// and the count cleared.
					if(_failedCount >= pingFailCount)//failed count reach the limit, change to repair state.
					{
						text = "ping failed, failed count (" + _failedCount + ") reach the limit (" + pingFailCount + "), change to WFRepairState.";
						WFLogger.getInstance().v(TAG, text);
						nm.showToast(text, Toast.LENGTH_SHORT);

						_failing++;
						_failedCount = 0;
						_ctrl.changeToState("wfRepairState");
					}
					else//continue ping for detect
					{
						text = "ping failed, count: " + _failedCount + ", schedule next ping: " + pingFailInterval;
						WFLogger.getInstance().v(TAG, text);
						nm.showToast(text, Toast.LENGTH_SHORT);

						_nextPingInterval = pingFailInterval;
						//schedule next ping
						_ctrl.clearTick();
						_ctrl.sendTickDelayed(pingFailInterval + 500);
					}
				}
			}
			else
			{
				long diff = nextPingTime - currPingTime;
				// The remaining wait is floored at 100 ms, then padded by 500 ms like the other
				// reschedules; for example, 50 ms left gives a delay of 600 ms.
				if(diff < 100) diff = 100;
				_ctrl.clearTick();
				_ctrl.sendTickDelayed(diff + 500);
			}
		}
	}
	
	/**
	 * Fetched from the controller on each call, so each ping reads the current values of the
	 * shared WifiPref bean.
	 */
	private WifiPref getPref()
	{
		return (WifiPref)_ctrl.getBean("wfPref");
	}

	private long getPingInterval()
	{
		return getPref().getPingInterval();
	}
	
	private long getPingFailInterval()
	{
		return getPref().getPingFailInterval();
	}

	private long getPingDnsTimeout()
	{
		return getPref().getPingDnsTimeout();
	}
	
	private long getPingGWTimeout()
	{
		return getPref().getPingGWTimeout();
	}

	private long getPingFailCount()
	{
		return getPref().getPingFailCount();
	}

	private long getFailingPingGWTimeout()
	{
		return getPref().getFailingPingGWTimeout();
	}
	
	private long getFailingPingDnsTimeout()
	{
		return getPref().getFailingPingDnsTimeout();
	}

	private long getFailingPingFailInterval()
	{
		return getPref().getFailingPingFailInterval();
	}
	
	private long getFailingPingFailCount()
	{
		return getPref().getFailingPingFailCount();
	}

	public String getStateName()
	{
		return STATE_NAME;
	}

	/**
	 * Broadcasts are ignored unless this is the current state, and even then nothing further is
	 * done.
	 */
	public void onReceive(Context ctx, Intent intent)
	{
		if (_ctrl.getCurrentState() != this)
			return;
	}

	@Override
	public void onMessage(Context ctx, Message msg)
	{
	}
}
