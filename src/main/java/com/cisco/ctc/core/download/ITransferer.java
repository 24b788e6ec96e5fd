package com.cisco.ctc.core.download;

import java.io.IOException;
import java.util.Observer;

/**
 * Copies one download to its target; observers receive the byte counts (Long),
 * Long.MAX_VALUE when done.
 */
public interface ITransferer {
	/** Runs the transfer from the source to the target given at creation. */
	void transfer() throws IOException;

	/** Stops a running transfer; transfer() then throws and the target is removed. */
	void setAbort(boolean abort);

	/** @return the expected ratio of target size to transferred size */
	float getEstimatedCompressionRatio();

	/**
	 * DownloadManager registers the DownloadState here, after scaling its maximum.
	 */
	void addObserver(Observer o);
}
