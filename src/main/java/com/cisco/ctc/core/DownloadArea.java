package com.cisco.ctc.core;

/**
 * A download area: a directory that holds the CTC files of an NE, configured
 * for that NE by a download area preference.
 */
public class DownloadArea {
	/**
	 * The path as given. toString returns it unchanged.
	 */
	public final String directory;

	public DownloadArea(String directory) {
		this.directory = directory;
	}

	/**
	 * @return the launcher jar under this area, or null when it has none
	 */
	public String getLauncherPath() {
		return DownloadAreaConstants.getLauncherPath(directory);
	}

	public String toString() {
		return directory;
	}
}
