package com.cisco.ctc.core;

import sellatix.util.KDebug;

/**
 * Locates the element (ELE) class loaders of the NE types and versions; their
 * core parents are looked up in the core strategy.
 */
public class EleClassLoaderLocatingStrategy extends AbstractClassLoaderLocatingStrategy {
	private static final EleClassLoaderLocatingStrategy instance = new EleClassLoaderLocatingStrategy();

	private CoreClassLoaderLocatingStrategy coreCll;

	private EleClassLoaderLocatingStrategy() {
		super(new KDebug("EleCLLStrategy"));
	}

	public static EleClassLoaderLocatingStrategy instance() {
		return instance;
	}

	/**
	 * Must be set before a core layer is requested, since findClassLoader forwards core layers to
	 * it.
	 */
	public void setCoreCllStrategy(CoreClassLoaderLocatingStrategy coreCll) {
		this.coreCll = coreCll;
	}

	protected ClassLoader findClassLoader(ClassLoaderEnum clEnum, Comparable clVersion) {
		// Core layers are answered by the core strategy, and every other layer by this one.
		return clEnum.isCore ? coreCll.findClassLoader(clEnum, clVersion) : super.findClassLoader(clEnum, clVersion);
	}

	/** An element loader is looked up with the request's NE type too. */
	protected ClassLoader lookupClassLoader(RequestState rs) {
		// Reads hold the clmap lock. The key adds the NE type because element jars differ by type.
		synchronized (clmap) {
			return clmap.get(new ClassLoaderKey(rs.clEnum, rs.neSwVersion, rs.netype));
		}
	}
}
