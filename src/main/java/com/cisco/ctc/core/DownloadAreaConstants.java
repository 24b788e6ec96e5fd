package com.cisco.ctc.core;

import java.io.File;

/**
 * A generic place to define download area related constants.
 */
public class DownloadAreaConstants
{
	private DownloadAreaConstants()
	{
	}

	/**
	 * The group id for the CTC download area preference. 
	 */
	public static final String CTC_DOWNLOAD_AREA_PREF = "downloadarea";

	/**
	 * The prefix for CTC download area preferences (quasi-group id).
	 */
	public static final String CTC_DOWNLOAD_AREA_PREF_PREFIX = CTC_DOWNLOAD_AREA_PREF + "-";

	/**
	 * The URI for launcher.jar which must exist under the download directory.
	 */
	public static final String LAUNCHER_URI = "fs/LAUNCHER.JAR";

	/**
	 * Returns whether or not the given preference name is a CTC download area preference.
	 * @param prefName preference name
	 * @return whether or not the given preference name is a CTC download area preference
	 */
	public static boolean isDownloadAreaPreference(String prefName)
	{
		// Null names never match, and the bare group id "downloadarea" does not match either,
		// because the prefix includes the trailing dash.
		return prefName != null && prefName.startsWith(CTC_DOWNLOAD_AREA_PREF_PREFIX);
	}

	/**
	 * Returns a CTC download area preference name for the given suffix.
	 * @param suffix the suffix of the preference name, which is up to the implementing software
	 * @return a CTC download area preference name for the given suffix
	 */
	public static String getDownloadAreaPreferenceName(String suffix)
	{
		// return the appropriate preference name
		return CTC_DOWNLOAD_AREA_PREF_PREFIX + suffix;
	}

	/**
	 * Takes the root download directory and composes a full path to an launcher.jar file, 
	 * returning null if it cannot be found.
	 * @param downloadAreaName the download area name
	 * @return the full path to the launcher.jar file, if it can be found, null otherwise
	 */
	public static String getLauncherPath(String downloadAreaName)
	{
		// A null or empty area name returns null without touching the file system.
		if (downloadAreaName == null || downloadAreaName.length() == 0)
		{
			return null;
		}
		// determine the path
		String launcherJarPath = 
			downloadAreaName + "/" + LAUNCHER_URI;
		// For example, "/opt/ctc" is checked as "/opt/ctc/fs/LAUNCHER.JAR", so the returned path
		// is always one that existed when it was checked.
		File launcherJarFile = new File(launcherJarPath);
		if(!launcherJarFile.exists())
		{
			launcherJarPath = null;
		}
		return launcherJarPath;
	}
}
