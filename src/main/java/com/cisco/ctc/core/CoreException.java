package com.cisco.ctc.core;

/**
 * Base of the checked exceptions of the CTC core.
 */
public class CoreException extends Exception {
	/**
	 * Carries only a message; there is no constructor taking a cause.
	 */
	public CoreException(String message) {
		super(message);
	}
}
