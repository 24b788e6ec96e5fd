package com.cisco.ctc.core;

/**
 * A class loader could not be located, created or checked.
 */
public class ClassLoaderException extends Exception {
	public ClassLoaderException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure, so callers can reach it through getCause.
	 */
	public ClassLoaderException(Throwable cause) {
		super(cause);
	}
}
