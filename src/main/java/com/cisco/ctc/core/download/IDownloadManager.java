package com.cisco.ctc.core.download;

import com.cisco.ctc.core.ClassLoaderEnum;
import com.cisco.ctc.core.NETypeEnum;

import sellatix.launcher.DownloadState;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Downloads jars from an NE; each method returns the transferer that writes the
 * target, or null when the NE has no such jar.
 */
public interface IDownloadManager {
	/** The layer's jar, in its preferred transfer types. */
	ITransferer downloadCTCJar(String netState, ClassLoaderEnum cloader, File localTarget, DownloadState downloadState) throws IOException;

	/** The layer's jar for the NE type, in its preferred transfer types. */
	ITransferer downloadCTCJar(String netState, NETypeEnum netype, ClassLoaderEnum cloader, File localTarget, DownloadState downloadState) throws IOException;

	/** The named jar, compressed forms first. */
	ITransferer downloadExplicitJar(String theServerState, String explicitJarFileName, File localTarget, DownloadState downloadState) throws IOException;

	/** The generic or NE-specific jar name, whichever the type uses. */
	ITransferer downloadExplicitJarPerFormat(String theServerState, String genericJarFileName, String neSpecificJarFileName, File localTarget, DownloadState downloadState, NETypeEnum netype, JarTransferEnum.Type curPreferredType) throws IOException;

	/** The named jar in one transfer type. */
	ITransferer downloadExplicitJarPerFormat(String theServerState, String explicitJarFileName, File localTarget, DownloadState downloadState, JarTransferEnum.Type decXferType) throws IOException;

	/** The URL's content, decoded as the type says. */
	ITransferer downloadExplicitURL(URL explicitURL, File localTarget, DownloadState downloadState, JarTransferEnum.Type decXferType) throws IOException;

	/** The URL's content as it is. */
	ITransferer downloadExplicitURL(URL explicitURL, File localTarget, DownloadState downloadState) throws IOException;
}
