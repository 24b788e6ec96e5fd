package com.cisco.ctc.core;

import java.io.File;

/**
 * A file of the CTC core file list: where it is downloaded to, and from.
 */
public interface IDownloadItem {
	/**
	 * Shared zero-length array of this type; it never holds items.
	 */
	IDownloadItem[] DOWNLOAD_ITEM_ARRAY_TEMPLATE = new IDownloadItem[0];

	File getDownloadDir();

	String getDownloadUri();

	String toWriteString();
}
