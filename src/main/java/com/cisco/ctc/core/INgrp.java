package com.cisco.ctc.core;

/**
 * The build information (NGRP) of a jar's manifest.
 */
public interface INgrp extends Comparable {
	String getFullVersionFormat();

	/**
	 * CacheManager logs a manifest as lacking a version when this is null.
	 */
	Comparable getManifestVersionOrdinal();

	String getManifestClassPath();

	String getImplementationTitle();

	String getRebuildDate();

	/**
	 * CacheManager treats an empty NGRP like a missing one: the jar is INVALID.
	 */
	boolean isEmpty();

	String getMajorReleaseNumber();

	String getMaintenanceReleaseNumber();
}
