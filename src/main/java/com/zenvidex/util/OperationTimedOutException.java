/*
 * Checked exception for operations that time out, offering the usual message and cause
 * constructors.
 */
package com.zenvidex.util;

public class OperationTimedOutException extends Exception {
	public OperationTimedOutException() {
		super();
	}

	public OperationTimedOutException(String msg) {
		super(msg);
	}

	public OperationTimedOutException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
