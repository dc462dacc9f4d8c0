/*
 * Thread-safe FIFO queue of events: producers add and wake all waiting threads, while consumers
 * either poll without blocking or block until an event arrives.
 */
package com.zenvidex.util;

import java.util.LinkedList;
import java.util.Queue;

public class EventDispatchQueue<T> {
	private Queue<T> queue;

	public EventDispatchQueue() {
		queue = createEventQueue();
	}

	private Queue<T> createEventQueue() {
		return new LinkedList<T>();
	}

	public synchronized void enqueueEvent(T event) {
		queue.add(event);
		notifyAll();
	}

	public synchronized T dequeueEvent() {
		// Returns null when empty, so a queued null looks the same as an empty queue.
		return (queue.size() > 0 ? queue.poll() : null);
	}

	public synchronized T dequeueEventAndWait()
			throws InterruptedException {
		while (queue.size() <= 0) {
			wait();
		}
		return queue.poll();
	}

	public synchronized int size() {
		return queue.size();
	}
}
