/*
 * Acts as a flag that threads can block on: set() signals and wakes every waiter, and the flag
 * stays signaled until reset() clears it.
 */
package com.zenvidex.util;

import java.util.concurrent.TimeoutException;

public class ManualResetEvent {


	protected boolean isSignaled;

	public ManualResetEvent() {
		this(false);
	}

	public ManualResetEvent(boolean initialState) {
		isSignaled = initialState;
	}

	public synchronized void reset() {
		isSignaled = false;
	}

	public synchronized void set() {
		isSignaled = true;
		notifyAll();
	}

	public synchronized void waitOne()
			throws InterruptedException {
		// Checked again after each wakeup, so a spurious one does not return unsignaled.
		while (!isSignaled) { 
			this.wait();
		}
	}

	public synchronized void waitOne(long millisecond)
			throws InterruptedException {
		// A single timed wait that returns on timeout or on any wakeup, whether or not the flag is
		// signaled.
		if (!isSignaled) { 
			this.wait(millisecond);
		}
	}

	public synchronized void waitOneWithTimeout(long millisecond)
			throws InterruptedException, TimeoutException {
		if (!isSignaled) { 
			this.wait(millisecond);
			// If the flag is still unsignaled after the one wait, a timeout is reported.
			if (!isSignaled) {
				throw new TimeoutException("Timed out for millisecond: " + millisecond);
			}
		}
	}
}
