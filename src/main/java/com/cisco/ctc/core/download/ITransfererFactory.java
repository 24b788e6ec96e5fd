package com.cisco.ctc.core.download;

/**
 * Creates the transferer of one transfer type.
 */
public interface ITransfererFactory {
	/**
	 * Arguments are untyped; each factory fixes their number and types.
	 */
	AbstractTransferer createTransferer(Object... args);
}
