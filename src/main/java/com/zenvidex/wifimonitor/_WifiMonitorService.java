/*
 * Runs a foreground Android service that, once started, polls Wi-Fi state on a fixed tick and
 * reacts to Wi-Fi broadcasts. start() registers the broadcast receiver, starts a Ticker whose
 * callback posts WFTickEvent messages to _handler, and raises a foreground notification; stop()
 * undoes those steps. On the handler, each tick reads the supplicant state, sorts it into one of
 * the STATE_ constants, records previous and current state in _info, and calls the matching tick
 * hook. The _started flag is shared by start, stop and the handler, and messages that arrive while
 * it is false are dropped.
 */
package com.zenvidex.wifimonitor;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.zenvidex.util.WifiUtility;
import com.zenvidex.wifimonitor.event.WFScanEvent;
import com.zenvidex.wifimonitor.event.WFTickEvent;
import com.zenvidex.wifimonitor.event.WifiEventUtil;
import com.zenvidex.wifimonitor.util.Ticker;

import java.util.HashMap;
import java.util.List;

public class _WifiMonitorService extends Service
{
	private final static String TAG = "RWifiMonitorService";
	private final static boolean V = true;
	protected StateInfo _info = new StateInfo();
	protected ConnectInfo _connInfo = new ConnectInfo();
	protected ScanInfo _scanInfo = new ScanInfo();
	protected RepairInfo _repairInfo = new RepairInfo();
	protected Ticker _ticker;
	protected WifiPref _pref;
	protected WifiManager _wfMgr;
	protected boolean _started = false;

	/**
	 * Bound to the looper of the thread that constructs the service, so handleTick runs on that
	 * thread whichever thread posted the message.
	 */
	protected Handler _handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Messages still queued after stop() has cleared _started are discarded here.
			if (!_started)
				return;
			try
			{
				switch (msg.what)
				{
				case WifiEventUtil.EVTTYPE_TICK:
					WFTickEvent tickEvt = (WFTickEvent) msg.obj;
					handleTick(tickEvt);
					break;
				// Scan events are accepted but take no action in this class.
				case WifiEventUtil.EVTTYPE_SCAN:
					break;
				}
			}
			catch (Exception ex)
			{
				Log.e(TAG, "Error in handling message.", ex);
			}
		}
	};

	/**
	 * Holds the classified state from the latest tick and the one before it; both start as
	 * STATE_UNKNOWN.
	 */
	class StateInfo
	{
		public int prevState = _WifiMonitorService.STATE_UNKNOWN;
		public int currState = _WifiMonitorService.STATE_UNKNOWN;
	}

	class ConnectInfo
	{
		public String lastConnectedBSSID = null;
		public String lastConnectedSSID = null;
		public HashMap<String, Integer> successCount = new HashMap<String, Integer>();
	}

	class ScanInfo
	{
		public boolean isScanning = false;
		public long lastScanningTime = 0;
		public List<ScanResult> lastScanResult = null;
	}

	class RepairInfo
	{
		public long lastDisconnectedTime = 0;
		public int pingFailedCount = 0;
		public long lastReassociateTime = 0;
		public long lastDisconnectTime = 0;
		public long lastReenableTime = 0;
	}

	public static final int STATE_UNKNOWN = 0;
	public static final int STATE_CONNECTED = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_DISCONNECTED = 4;

	public void handleTick(WFTickEvent evt)
	{
		// Removes tick messages already queued behind this one, so a backlog collapses into this
		// single tick instead of repeating the checks back to back.
		_handler.removeMessages(evt.getType());

		// Wi-Fi being off ends monitoring entirely rather than waiting for it to come back.
		boolean enabled = _wfMgr.isWifiEnabled();
		if (!enabled)
		{
			this.stop();
			return;
		}
		else
		{
			WifiInfo info = _wfMgr.getConnectionInfo();
			if (info == null)
			{
				// The exception is caught and logged by _handler, so this tick is skipped and
				// _info keeps its previous values.
				throw new RuntimeException("WifiManager.getConnectionInfo() return null.");
			}
			SupplicantState ss = info.getSupplicantState();

			// A supplicant state matching none of the three WifiUtility checks stays STATE_UNKNOWN
			// and goes to tickUnknown.
			int state = STATE_UNKNOWN;
			if (WifiUtility.isConnected(ss))
				state = STATE_CONNECTED;
			else if (WifiUtility.isConnecting(ss))
				state = STATE_CONNECTING;
			else if (WifiUtility.isDisconnected(ss))
				state = STATE_DISCONNECTED;

			// prevState is shifted before currState is overwritten so the two can be compared;
			// both update even when the state has not changed.
			_info.prevState = _info.currState;
			_info.currState = state;

			switch (_info.currState)
			{
			case STATE_CONNECTED:
				tickConnected();
				break;
			case STATE_CONNECTING:
				tickConnecting();
				break;
			case STATE_DISCONNECTED:
				tickDisconnected();
				break;
			default:
				tickUnknown();
				break;
			}
		}
	}

	protected void tickStateChanged(int prevState, int currState)
	{
	}

	protected void tickConnected()
	{
		WifiInfo wfInfo = _wfMgr.getConnectionInfo();
	}

	protected void tickConnecting()
	{
	}

	protected void tickDisconnected()
	{
	}

	protected void tickUnknown()
	{
	}

	protected void handleWifiState(Intent intent)
	{
		int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
		// _wifiReenabling lets a deliberate Wi-Fi off-and-on cycle pass without stopping the
		// service; any other disabling or disabled broadcast stops it.
		if ((state == WifiManager.WIFI_STATE_DISABLING || state == WifiManager.WIFI_STATE_DISABLED)
				&& !_wifiReenabling)
		{
			this.stop();
			return;
		}
	}

	protected boolean _wifiReenabling = false;

	/**
	 * Packages the current scan list with a timestamp and posts it to _handler as an EVTTYPE_SCAN
	 * message.
	 */
	protected void handleScanResults(Intent intent)
	{
		if (_wfMgr == null)
		{
			Log.v(TAG, "WifiManager is null.");
			return;
		}

		List<ScanResult> scanResult = _wfMgr.getScanResults();
		WFScanEvent evt = new WFScanEvent(System.currentTimeMillis(), scanResult);
		Message msg = new Message();
		msg.what = evt.getType();
		msg.obj = evt;
		_handler.sendMessage(msg);
	}

	protected void handleSupplicantStateChanged(Intent intent)
	{

	}

	/**
	 * Dispatches by intent action; the IntentFilter passed to registerReceiver in start() decides
	 * which of these actions are delivered.
	 */
	protected BroadcastReceiver _receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(android.content.Context context, Intent intent)
		{
			String iAction = intent.getAction();

			if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(iAction))
			{
				handleWifiState(intent);
			}
			else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(iAction))
			{
				handleScanResults(intent);
			}
			else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(iAction))
			{
				handleSupplicantStateChanged(intent);
			}
		}
	};

	@Override
	public void onRebind(Intent intent)
	{
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		return super.onUnbind(intent);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// The binder forwards to this instance, so remote start and stop go through the same
		// synchronized methods and _started guard as local calls.
		final _WifiMonitorService service = this;
		return new IWifiMonitorService.Stub()
		{
			@Override
			public void start() throws RemoteException
			{
				service.start();
			}

			@Override
			public void stop() throws RemoteException
			{
				service.stop();
			}
		};
	}

	public void start()
	{
		start(false);
	}

	@SuppressWarnings("deprecation")
	public synchronized void start(boolean callFromOnStart)
	{
		if (!callFromOnStart)
		{
			Intent i = new Intent(this, _WifiMonitorService.class);
			startService(i);
		}
		// Setup runs once per start/stop cycle; repeated calls only repeat the startService
		// request.
		if (!_started)
		{
			_started = true;
			_pref = new WifiPref();
			_wfMgr = (WifiManager) getSystemService(WIFI_SERVICE);

			registerReceiver(_receiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));

			// Each ticker tick posts a fresh WFTickEvent; the interval is read from WifiPref once
			// per start.
			_ticker = new Ticker(new Ticker.Callback() {
				@Override
				public void onTick(long ticks, long diff)
				{
					Message msg = new Message();
					WFTickEvent evt = new WFTickEvent(System.currentTimeMillis());
					msg.what = evt.getType();
					msg.obj = evt;
					_handler.sendMessage(msg);
				}
			}, _pref.getTickInterval());
			_ticker.start();

			Notification noti = new Notification(R.drawable.icon, "WifiMonitor", System.currentTimeMillis());
			noti.setLatestEventInfo(this, "WifiMonitor", "", PendingIntent.getActivity(this, 1, new Intent(), 0));
			noti.flags = Notification.FLAG_FOREGROUND_SERVICE;
			// The notification stays up while monitoring runs; stop() removes it with
			// stopForeground(true).
			startForeground(1, noti);
		}
	}

	public void stop()
	{
		stop(false);
	}

	/**
	 * callFromDestroy keeps onDestroy from calling stopSelf on a service already being destroyed;
	 * ticker, receiver and notification are torn down only if start() had done its setup.
	 */
	public synchronized void stop(boolean callFromDestroy)
	{
		if (!callFromDestroy)
		{
			this.stopSelf();
		}
		if (_started)
		{
			_started = false;
			_ticker.stop();
			unregisterReceiver(_receiver);
			stopForeground(true);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		start(true);

		// START_STICKY asks the system to recreate the service after it is killed, and the new
		// onStartCommand restarts monitoring.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy()
	{
		stop(true);
	}
}
