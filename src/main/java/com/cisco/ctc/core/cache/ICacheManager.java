package com.cisco.ctc.core.cache;

import com.cisco.ctc.core.ClassLoaderEnum;
import com.cisco.ctc.core.CtcBootstrapJar;
import com.cisco.ctc.core.NETypeEnum;
import com.cisco.ctc.core.NameVersion;

import java.io.File;
import java.io.IOException;

/**
 * The jar cache: bootstrap jars by layer, NE type and version, external jars by name.
 */
public interface ICacheManager {
	/** Rereads the cache directories; new jars are written to the first. */
	void refresh(String[] cacheDirList) throws IOException;

	/** Rereads the cache directories; new jars are written to the one at storeDirIndex. */
	void refresh(String[] cacheDirList, int storeDirIndex) throws IOException;

	/** Rereads the directories of the last refresh. */
	void refresh() throws IOException;

	/** @return whether a cache directory changed since the last refresh */
	boolean doesNeedRefresh() throws IOException;

	/** Stores f as the bootstrap jar of the layer, NE type and version. */
	CtcCachedFile store(File f, NETypeEnum net, ClassLoaderEnum cl, Comparable ordinal, boolean deleteSrc) throws IOException;

	/** Stores f as the bootstrap jar cbj. */
	CtcCachedFile store(File f, CtcBootstrapJar cbj, boolean deleteSrc) throws IOException;

	/** Stores f as the external jar named by nv. */
	CtcCachedFile store(File f, NameVersion nv) throws IOException;

	/** Stores f as the external jar name. */
	CtcCachedFile store(File f, String name) throws IOException;

	/** Stores f as the external jar name, replacing the external jar name2. */
	CtcCachedFile store(File f, String name, String name2) throws IOException;

	/** @return the bootstrap jar of the layer, NE type and version, or null */
	CtcCachedFile retrieve(NETypeEnum net, ClassLoaderEnum cl, Comparable ordinal);

	/** @return the bootstrap jar cbj, or null */
	CtcCachedFile retrieve(CtcBootstrapJar cbj);

	/** @return the external jar name, or null */
	CtcCachedFile retrieve(String name);

	/** @return the bootstrap jars of the layer and NE type, all versions */
	CtcCachedFile[] retrieve(NETypeEnum net, ClassLoaderEnum cl);

	/** @return every cached file */
	CtcCachedFile[] retrieveAll();

	/**
	 * storeDirIndex in refresh picks its write directory by position in a list like this one.
	 */
	String[] getCacheDirList();

	/** Removes c from the cache and deletes its file. */
	boolean delete(CtcCachedFile c);

	/** Deletes the jars of the write directory. */
	boolean deleteCache();
}
