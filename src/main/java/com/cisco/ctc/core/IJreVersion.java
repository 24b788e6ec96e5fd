package com.cisco.ctc.core;

/**
 * A JRE version string.
 */
public interface IJreVersion extends Comparable {
	/**
	 * Ordered through Comparable; getVersion gives the text.
	 */
	String getVersion();
}
