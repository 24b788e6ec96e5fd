package com.cisco.ctc.core;

/**
 * A jar named by name and version.
 */
public interface INameVersion {
	String getName();

	String getVersion();

	String getLicenseInfo();

	int getPresenceType();

	/**
	 * Whether a file name matches name_version or the bare name, with or without ".jar".
	 */
	boolean equalsEither(String s);
}
