/*
 * Runs a set of named states as a state machine on one dedicated looper thread. Ticker ticks,
 * broadcasts, state-change requests and per-state messages all become Handler messages, so every
 * state callback runs in turn on that thread. States register by name with addState and subscribe
 * to broadcasts with addReceiver, and beans give them shared objects by name. The send helpers
 * drop messages while no handler exists, so start must run before any event is delivered. Stop
 * must come before dispose.
 */
package com.zenvidex.wifimonitor.state;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenvidex.util.ManualResetEvent;
import com.zenvidex.wifimonitor.WFLogger;
import com.zenvidex.wifimonitor.util.Ticker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class WFStateController implements IWFStateController {
	private static final String TAG = "WFStateController";
	
	/**
	 * Maps each state object to the filters it subscribed with. handleIntent uses this map to
	 * decide which states see a broadcast.
	 */
	private HashMap<IWFState, List<IntentFilter>> _receivers = new HashMap<IWFState, List<IntentFilter>>();
	private HashMap<String, IWFState> _states = new HashMap<String, IWFState>();
	
	private IWFState _currState;
	
	private Looper _looper;
	private Handler _handler;
	
	private boolean _started = false;
	private boolean _disposed = false;
	
	private Ticker _ticker = null;
	
	private static final int EVTTYPE_TICK = 0;
	private static final int EVTTYPE_CHGSTATE = 1;
	private static final int EVTTYPE_INTENT = 2;
	private static final int EVTTYPE_STATEMSG = 4;
	
	/**
	 * Returns false for an unknown what or a thrown exception. The exception is logged and
	 * swallowed, so a failing state callback does not end the looper.
	 */
	private Handler.Callback _hcb = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			boolean ret = true;
			
			try {
				switch(msg.what) {
				case EVTTYPE_TICK:
					handleTick(msg);
					break;
				case EVTTYPE_CHGSTATE:
					handleStateChange(msg);
					break;
				case EVTTYPE_INTENT:
					handleIntent(msg);
					break;
				case EVTTYPE_STATEMSG:
					handleStateMsg(msg);
					break;
				default:
					WFLogger.getInstance().w(TAG, "Unknown event: " + msg.what);
					ret = false;
				}
			}
			catch (Exception ex) {
				WFLogger.getInstance().e(TAG, "Error in handling event.", ex);
				ret = false;
			}
			
			return ret;
		}
		
		private void handleStateMsg(Message msg) {
			if (msg.obj == null || !(msg.obj instanceof WFStateMsg)) {
				WFLogger.getInstance().w(TAG, "EVTTYPE_STATEMSG received but payload is null or not instance of WFStateMsg.");
				return;
			}
			
			WFStateMsg smsg = (WFStateMsg)msg.obj;
			IWFState state = getState(smsg.stateName);
			if (state == null) {
				WFLogger.getInstance().e(TAG, "EVTTYPE_STATEMSG sending message to '" + smsg.stateName + "', but the state is not found.");
				return;
			}
			
			state.onMessage(_ctx, smsg.msg);
		}
		
		// Ticks come from the Ticker, sendTick, sendTickDelayed and state changes. Each one goes
		// to whatever state is current when it is handled.
		private void handleTick(Message msg) {
			Long time = null;
			if (msg.obj != null && msg.obj instanceof Long){
		    	time = (Long)msg.obj;
		    }
		    
			if (time == null) {
				time = System.currentTimeMillis();
			}
			
			IWFState state = _currState;
	    	if (state != null){
	    		state.tick();
	    	}
		}
		
		private void handleStateChange(Message msg) {
			IWFState next = null;
			if (msg.obj != null && msg.obj instanceof String) {
				String name = (String)msg.obj;
				next = getState(name);
			}
			
			if (next == null) {
				WFLogger.getInstance().w(TAG, "State Change but state with name (" + msg.obj + ") cannot be found.");
				return;
			}
			
			IWFState prev = _currState;
			
			// The field is updated before exit and enter run, so getCurrentState already returns
			// the new state inside both callbacks.
			_currState = next;
			
			if (prev != null)
				prev.exit(next);
			next.enter(prev);
			
			//Autosend a tick
			clearTick();
			sendTick();
		}
		
		private void handleIntent(Message msg) {
			Intent intent = null;
			if (msg.obj != null && msg.obj instanceof Intent) {
				intent = (Intent)msg.obj;
			}
			
			if (intent != null) {
			    // The current state is served first, then every other state whose filters match.
			    // Non-current states therefore also receive broadcasts and must check for
			    // themselves whether they are current.
			    IWFState curr = getCurrentState();
			    
			    if (curr != null && isStateMatchIntent(curr, intent)) {
			    	curr.onReceive(_ctx, intent);
			    }
				
				for (IWFState state : _states.values()) {
					if (state != curr && 
						isStateMatchIntent(state, intent)) {
						state.onReceive(_ctx, intent);
					}
				}
			}
		}
		
		private boolean isStateMatchIntent(IWFState state, Intent intent) {
			List<IntentFilter> filterList = _receivers.get(state);
			
			if (filterList != null) {
				for (int i = 0; i < filterList.size(); i++) {
					IntentFilter filter = filterList.get(i);
					// Only the action is compared, so categories and data in a filter have no
					// effect here.
					if (filter.matchAction(intent.getAction())) {
						return true;
					}
				}
			}
			
			return false;
		}
	};
	
	/**
	 * Hands each broadcast to the looper thread as an EVTTYPE_INTENT message instead of calling
	 * states on the thread that delivers the broadcast.
	 */
	private BroadcastReceiver _receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Message msg = new Message();
		    msg.what = EVTTYPE_INTENT;
		    msg.obj = intent;
		    
		    sendMessage(msg);
		}
	};
	
	private Context _ctx;
	public WFStateController(Context ctx) {
		_ctx = ctx;
	}
	
	@Override
	public void addReceiver(IWFState state, IntentFilter filter) {
		List<IntentFilter> filterList = _receivers.get(state);
		if (filterList == null) {
			_receivers.put(state, filterList = new ArrayList<IntentFilter>());
		}
		
		filterList.add(filter);
		
		try {
			// The one shared receiver is registered with each added filter, and dispose
			// unregisters it once.
			_ctx.registerReceiver(_receiver, filter);
		}
		catch (Exception ex) {
			WFLogger.getInstance().w(TAG, "Failed to register receiver: " + filter.toString(), ex);
		}
	}
	
	@Override
	public void changeToState(String stateName) {
		Message msg = new Message();
		msg.what = EVTTYPE_CHGSTATE;
		msg.obj = stateName;
		
		//Delay the tick with the next one
		removeMessages(EVTTYPE_TICK);
		sendMessageAtFrontOfQueue(msg);
	}
	
	/**
	 * Pairs a target state name with the message meant for it, so an EVTTYPE_STATEMSG carries both
	 * in msg.obj.
	 */
	private class WFStateMsg {
		public String stateName;
		public Message msg;
		public WFStateMsg() {}
		public WFStateMsg(String stateName, Message msg) {
			this.stateName = stateName;
			this.msg = msg;
		}
	}
	@Override
	public void sendStateMessage(String stateName, Message _msg) {
		WFStateMsg p = new WFStateMsg(stateName, _msg);
		
		Message msg = new Message();
		msg.what = EVTTYPE_STATEMSG;
		msg.obj = p;
		
		sendMessage(msg);
	}
	
	@Override
	public void addState(String name, IWFState state) {
		// Adding under an existing name replaces the earlier state. changeToState and state
		// messages look states up by this name, not by getStateName.
		_states.put(name, state);
	}
	
	@Override
	public IWFState getState(String name) {
		return _states.get(name);
	}
	
	@Override
	public IWFState getCurrentState() {
		return _currState;
	}
	
	@Override
	public String getCurrentStateName() {
		return _currState == null ? null : _currState.getStateName();
	}
	
	@Override
	public void clearTick() {
		// This uses _handler directly, unlike the private send helpers, so it works only after
		// start.
		_handler.removeMessages(EVTTYPE_TICK);
	}
	
	@Override
	public void sendTick() {
	    sendTick(false);
	}
	
	@Override
	public void sendTick(boolean front) {
		Message msg = new Message();
		msg.what = EVTTYPE_TICK;
		msg.obj = System.currentTimeMillis();
		
		if (front) {
			sendMessageAtFrontOfQueue(msg);
		}
		else {
			sendMessage(msg);
		}
	}
	
	@Override
	public void setTickInterval(long interval) {
		// _ticker is created in start, so this method and getTickInterval need start to have run
		// first.
		_ticker.setTickInterval(interval);
	}
	
	@Override
	public long getTickInterval() {
		return _ticker.getTickInterval();
	}
	
	@Override
	public void sendTickDelayed(long delay) {
		Message msg = new Message();
		msg.what = EVTTYPE_TICK;
		msg.obj = System.currentTimeMillis();
		sendMessageDelayed(msg, delay);
	}
	
	@Override
	public synchronized void start() {
		if (!_started && !_disposed) {
			_started = true;
			
			// The event makes start wait until the new thread has prepared its looper, because the
			// Handler created below needs that looper.
			final ManualResetEvent e = new ManualResetEvent(false);
			
			Thread t = new Thread("WFStateController - Looper Thread") {
				@Override
				public void run() {
					Looper.prepare();
					_looper = Looper.myLooper();
					e.set();
					Looper.loop();
				}
			};
			t.start();
			
			try {
				e.waitOne();
			} catch (InterruptedException ie) {
				WFLogger.getInstance().e(TAG, "Error when waiting for looper.", ie);
			}
			
			_handler = new Handler(_looper, _hcb);
			
			_ticker = new Ticker(new Ticker.Callback() {	
				@Override
				public void onTick(long time, long interval) {
					Message msg = new Message();
					msg.what = EVTTYPE_TICK;
					msg.obj = System.currentTimeMillis();
					
					sendMessage(msg);
				}
			}, 10 * 1000);
			_ticker.start();
		}
	}
	
	@Override
	public synchronized void stop() {
		if (_started) {
			_started = false;
			
			_ticker.stop();
		    
			// Quitting the looper ends the thread, and messages still queued are not handled.
			_looper.quit();
		}
	}
	
	@Override
	public synchronized void dispose() {
		if (!_disposed) {
			if (_started) {
				// Disposing while started throws, so stop must come first. A second dispose call
				// does nothing.
				throw new RuntimeException("Disposing a WFStateController while it is in running state.");
			}
			
			_disposed = true;
			
			try {
				_ctx.unregisterReceiver(_receiver);
			}
			catch (Exception ex) {
				WFLogger.getInstance().w(TAG, "Failed to unregister broadcast receiver.", ex);
			}
		}
	}
	
	private void sendMessage(Message msg) {
		if (_handler != null)
			_handler.sendMessage(msg);
	}
	
	private void sendMessageAtFrontOfQueue(Message msg) {
		if (_handler != null)
			_handler.sendMessageAtFrontOfQueue(msg);
	}
	
	private void sendMessageDelayed(Message msg, long delay) {
		if (_handler != null)
			_handler.sendMessageDelayed(msg, delay);
	}
	
	private void removeMessages(int what) {
		if (_handler != null)
			_handler.removeMessages(what);
	}
	
	/**
	 * Hashtable is synchronized, so beans can be added or read from any thread. getBean returns
	 * null for an unknown name.
	 */
	private Hashtable<String, Object> _beans = new Hashtable<String, Object>();
	
	public void addBean(String name, Object bean) {
		_beans.put(name, bean);
	}
	
	public Object removeBean(String name) {
		return _beans.remove(name);
	}
	
	@Override
	public Object getBean(String name) {
		return _beans.get(name);
	}
}
