package com.cisco.ctc.core;

/**
 * The JRE versions a CTC version runs with.
 */
public interface IJreReqs {
	/**
	 * Lower and upper bounds of the accepted JRE range; getRecommended is the one to prefer.
	 */
	IJreVersion getMinimum();

	IJreVersion getMaximum();

	IJreVersion getRecommended();
}
