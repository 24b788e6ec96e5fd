package com.cisco.ctc.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.jar.Manifest;

/**
 * What an older launcher asks of the CTC version it starts: implemented by
 * each launcher jar, called through its own class loader.
 */
public interface IFutureProofer {
	String isCoreSoftwareUpgradePossible(Comparable targetVer);

	IJreReqs getJreReqs();

	ArrayList ctcExecArgs(ArrayList args, String serverName, Properties javaProperties, IFutureProofer proofer)
			throws IOException;

	String getDownloadAreaPreferenceName(String suffix);

	String getLauncherPath(String downloadAreaName);

	/**
	 * Relative URI; the FutureProofer shown returns "getCtcFiles".
	 */
	String getCtcCoreFileListUri();

	IDownloadItem[] readCtcCoreFileList(File rootDirectory, InputStream inputStream) throws IOException;

	void writeCtcCoreFileList(IDownloadItem[] downloadItems, OutputStream outputStream) throws IOException;

	INgrp getNgrp(Manifest ngrpManifest, String ngrpText) throws CoreException;

	/**
	 * The FutureProofer shown always throws IllegalStateException here.
	 */
	void writeFile(File theFile, String data) throws IOException;
}
