package com.cisco.ctc.core;

import com.cisco.ctc.core.download.JarTransferEnum;

import java.util.Locale;

/**
 * The class loader layers of CTC: the launcher (SYSTEM), the core interface
 * layer (IF) and the NE element layer (ELE).
 */
public enum ClassLoaderEnum {
	/**
	 * getClassLoaderEnum returns the first layer in this order whose jar prefix matches; parents
	 * chain ELE to IF to SYSTEM.
	 */
	SYSTEM(true, null, "launcher", "LAUNCHER", "CTC Launcher", "Launcher"),
	IF(true, SYSTEM, "if", "CORE", "CTC Core", "If"),
	ELE(false, IF, "ele", "ELE", "CTC ELE", "Ele");

	/** core layers are shared by all NEs */
	public final boolean isCore;
	public final ClassLoaderEnum parent;
	/** the InternalLayerVersion layer name */
	public final String voName;
	/** start of the layer's jar file names */
	public final String jarPrefix;
	/** start of the Specification-Title of the layer's jar manifest */
	public final String manifestPrefix;
	/** preference key of a custom class path extender */
	public final String extenderPref;
	public final JarTransferEnum.Type[] preferredDownloadTypes;
	/** prefix of the layer's classes found by name (interface version, extender) */
	public final String layerClassPrefix;

	private ClassLoaderEnum(boolean isCore, ClassLoaderEnum parent, String voName, String jarPrefix,
			String manifestPrefix, String layerClassPrefix) {
		this.isCore = isCore;
		this.parent = parent;
		this.voName = voName;
		this.jarPrefix = jarPrefix;
		this.manifestPrefix = manifestPrefix;
		this.extenderPref = voName + ".extender";
		// Core layers take the core compression preferences for their jar downloads; ELE takes the
		// general ones.
		this.preferredDownloadTypes = isCore ? JarTransferEnum.getCoreCompressionPreferredTypes()
				: JarTransferEnum.getPreferredTypes();
		this.layerClassPrefix = layerClassPrefix;
	}

	/**
	 * @return the layer whose jar prefix starts the jar file name, or null
	 */
	public static ClassLoaderEnum getClassLoaderEnum(String jarFileName) {
		// The prefixes are upper case; the English locale keeps the mapping independent of the
		// default locale, which for Turkish would turn "i" into a dotted capital. Example:
		// "ele15454.jar" becomes "ELE15454.JAR" and gives ELE.
		String name = jarFileName.toUpperCase(Locale.ENGLISH);
		for (ClassLoaderEnum cle : values()) {
			if (name.startsWith(cle.jarPrefix)) {
				return cle;
			}
		}
		return null;
	}
}
