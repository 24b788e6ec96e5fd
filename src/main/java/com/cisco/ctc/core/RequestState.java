package com.cisco.ctc.core;

/**
 * What one class loader request is about: the NE, its type and versions, the
 * layer asked for, and where its jars may come from.
 */
public class RequestState {
	/** the NE's address, or null */
	final String hostName;
	/**
	 * The final fields identify the request; the others are filled in as it proceeds.
	 */
	final NETypeEnum netype;
	final ClassLoaderEnum clEnum;
	/** the NE's version ordinal */
	Comparable neSwVersion;
	/** the version of the system (launcher) layer */
	Comparable systemVo;
	/** the NE's full software version, or null when no NE was asked */
	String neFullSwVersion;
	boolean isDownloadingPermitted;
	/** the download area configured for the NE, or null */
	DownloadArea da;

	RequestState(String hostName, NETypeEnum netype, ClassLoaderEnum clEnum) {
		this.hostName = hostName;
		// A null type becomes NE_DONT_CARE, as in CtcBootstrapJar.
		this.netype = (netype == null) ? NETypeEnum.NE_DONT_CARE : netype;
		this.clEnum = clEnum;
	}

	String getActualHostName() {
		return CoreConstants.GetActualAddress(hostName);
	}

	public String toString() {
		return getActualHostName() + "/" + netype + "/" + clEnum + " ne vo:" + neSwVersion + " full:" + neFullSwVersion;
	}
}
