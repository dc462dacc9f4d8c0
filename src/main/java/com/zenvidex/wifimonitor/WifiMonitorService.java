/*
 * Bound and started service that runs the Wi-Fi state machine. Starting it builds a
 * WFStateController, registers the shared beans and six states, configures the shared logger, goes
 * to the foreground and enters the initial state; stopping it tears the controller down and leaves
 * the foreground. Every start and stop, whether it comes from the binder, onStartCommand or
 * onDestroy, is replayed on the handler's thread, and the _started flag makes repeated starts or
 * stops harmless. Clients start the monitor through the binder, which also makes the service a
 * started one so that it outlives their binding.
 */
package com.zenvidex.wifimonitor;

import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.zenvidex.wifimonitor.state.WFCheckState;
import com.zenvidex.wifimonitor.state.WFConnectedState;
import com.zenvidex.wifimonitor.state.WFDisabledState;
import com.zenvidex.wifimonitor.state.WFDisconnectedState;
import com.zenvidex.wifimonitor.state.WFInitialState;
import com.zenvidex.wifimonitor.state.WFRepairState;
import com.zenvidex.wifimonitor.state.WFStateController;

public class WifiMonitorService extends Service
{
    private static final String TAG = "RWifiMonitorService";
    private static final boolean V = true;
    
    protected boolean _started = false;
    protected WFStateController _wfSc;
    /**
     * Created with the service, so it belongs to the main thread, where all start and stop work
     * runs.
     */
    protected Handler _handler = new Handler();
    protected WifiPref _pref;
    protected WifiManager _wfMgr;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Kept because inside the Stub an unqualified start() or stop() would call the Stub's own
        // method and recurse.
        final WifiMonitorService service = this;

        return new IWifiMonitorService.Stub()
        {
            @Override
            public void start() throws RemoteException
            {
                // Binder calls can arrive on another thread, so the work is posted to the
                // service's handler.
                _handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        service.start();
                    }
                });
            }

            @Override
            public void stop() throws RemoteException
            {
                _handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        service.stop();
                    }
                });
            }

        };
    }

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

    public void start()
    {
        start(false);
    }

    public synchronized void start(final boolean callFromOnStart)
    {
        // Off the handler thread the call is re-posted to it, so setup and teardown always run one
        // after another on that thread.
        if (Thread.currentThread() != _handler.getLooper().getThread())
            _handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    start(callFromOnStart);
                }
            });
        else
        {
            // Calls from clients also call startService so the service survives unbinding; the
            // resulting onStartCommand calls start(true), which finds _started set and does
            // nothing.
            if (!callFromOnStart)
                startService(new Intent(this, getClass()));

            if (!_started)
            {
                _started = true;
                
                _pref = new WifiPref();
                _wfMgr = (WifiManager)getSystemService(WIFI_SERVICE);
                
                _wfSc = new WFStateController(this);
                
                WifiPref pref = new WifiPref();
                _wfSc.addBean("wfPref", pref);

                WFInitialState initState = new WFInitialState(this, _wfSc);
                WFCheckState checkState = new WFCheckState(this, _wfSc);
                WFConnectedState connState = new WFConnectedState(this, _wfSc);
                WFDisconnectedState disconnState = new WFDisconnectedState(this, _wfSc);
                WFRepairState repairState = new WFRepairState(this, _wfSc);
                WFDisabledState disState = new WFDisabledState(this, _wfSc);

                _wfSc.addState(initState.getStateName(), initState);
                _wfSc.addState(checkState.getStateName(), checkState);
                _wfSc.addState(connState.getStateName(), connState);
                _wfSc.addState(disconnState.getStateName(), disconnState);
                _wfSc.addState(repairState.getStateName(), repairState);
                _wfSc.addState(disState.getStateName(), disState);

                WFNotificationManager notiMgr = new WFNotificationManager(this);
                _wfSc.addBean("wfNotificationManager", notiMgr);
                
                // Logger settings come from the WifiPref registered as a bean, not from _pref,
                // which supplies only the tick interval.
                WFLogger wfLogger = WFLogger.getInstance();
                wfLogger.setBufferSize(pref.getBufferSize());
                wfLogger.setOutputToLogcat(pref.isOutputToLogcat());
                wfLogger.setFilterLevel(pref.getLogLevel());
                
                notiMgr.startForeground();
                _wfSc.start();
                _wfSc.setTickInterval(_pref.getTickInterval());
                // The controller is started and given its tick interval before the initial state
                // is entered.
                _wfSc.changeToState(initState.getStateName());
            }
        }
    }

    public void stop()
    {
        stop(false);
    }

    public synchronized void stop(final boolean callFromDestroy)
    {
        if (Thread.currentThread() != _handler.getLooper().getThread())
            _handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    stop(callFromDestroy);
                }
            });
        else
        {
            // stopSelf ends the started state; the system destroys the service only when no client
            // is bound, and onDestroy's stop(true) then finds _started already false.
            if (!callFromDestroy)
                stopSelf();
            
            if (_started)
            {
                _started = false;
                _wfSc.stop();
                _wfSc.dispose();
                WFNotificationManager notiMgr = (WFNotificationManager)_wfSc.getBean("wfNotificationManager");
                notiMgr.stopForeground();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        start(true);
        // Sticky: if the process is killed, the system recreates the service and calls this again,
        // so start(true) rebuilds the monitor.
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        stop(true);
    }
}
