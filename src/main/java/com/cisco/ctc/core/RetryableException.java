package com.cisco.ctc.core;

/**
 * Locating a class loader failed for a passing reason (another thread is
 * creating it): the caller waits and tries again.
 */
public class RetryableException extends Exception {
	/**
	 * Carries only a message, no cause.
	 */
	public RetryableException(String message) {
		super(message);
	}
}
