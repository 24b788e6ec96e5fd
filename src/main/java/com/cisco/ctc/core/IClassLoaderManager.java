/*
 * Hands out core and element class loaders by NE address, type and version. It also removes
 * loaders, reports the system layer's version and NGRP, and notifies observers.
 */
package com.cisco.ctc.core;

import java.io.IOException;
import java.util.Observer;

/**
 * Locates the class loaders of CTC.
 */
public interface IClassLoaderManager {
	ClassLoader getCoreClassLoader(String nodeIpAddress, NETypeEnum netype, ClassLoaderEnum clEnum,
			Comparable neSwVersion) throws ClassLoaderException, IOException;

	ClassLoader getEleClassLoader(String nodeIpAddress, NETypeEnum netype, Comparable neSwVersion)
			throws ClassLoaderException, IOException, ClassNotFoundException;

	boolean removeClassLoader(ClassLoader cl);

	String getSystemSwVersion();

	INgrp getSystemNgrp();

	void addObserver(Observer o);

	void deleteObserver(Observer o);

	ClassLoader[] getClassLoaders();
}
