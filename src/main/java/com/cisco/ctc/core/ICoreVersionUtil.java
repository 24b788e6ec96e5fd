/*
 * Version operations that the class loader code reaches through CoreVersionUtil.instance(). They
 * turn jar names and version strings into comparable ordinals, read a jar's NGRP manifest data,
 * format versions and check parent and child loaders for compatibility.
 */
package com.cisco.ctc.core;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Version utilities of the CTC core.
 */
public interface ICoreVersionUtil {
	CtcBootstrapJar parseBootstrapJarName(String jarname);

	/**
	 * CacheLocator treats a null result as a jar whose manifest carries no version.
	 */
	INgrp getNgrp(URL u, ClassLoaderEnum cle) throws MalformedURLException;

	String prettyDottedString(Comparable vo);

	Comparable createManifestFullVersionOrdinal(String fullVersionFormat);

	Comparable createNeVersionOrdinal(String neVersion);

	/**
	 * CLURLFactory passes the whole preference key, "ctc." followed by the setting name, not a
	 * bare version.
	 */
	Comparable createCLURLVersionOrdinal(String version);

	/**
	 * This string keys the download area map and forms the version part of CtcBootstrapJar names
	 * and hash codes.
	 */
	String toString(Comparable vo);

	void throwIncompatibleException(String msg) throws ClassLoaderException;

	INgrp getCTCBootstrapNgrp(ClassLoader cl, ClassLoaderEnum cle);

	String getCTCBootstrapManifestFullVersion(ClassLoader cl);

	boolean isCompatible(ClassLoader parent, ClassLoader child, ClassLoaderEnum childCle) throws ClassNotFoundException,
			InstantiationException, IllegalAccessException, NoSuchMethodException, InvocationTargetException;

	INgrp getSystemNgrp(String path);

	Comparable createVersionOrdinal(ClassLoaderEnum cle, Comparable ul) throws ClassLoaderException;

	void checkParentClassLoaderAgainstNe(ClassLoader cl, Comparable neVo, boolean remapVo) throws ClassLoaderException;

	JreReqs getJreReqs(URL ujarUrl) throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException,
			InstantiationException, NoSuchMethodException, InvocationTargetException;
}
