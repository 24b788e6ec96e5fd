package com.cisco.ctc.core;

import sellatix.util.KDebug;

/**
 * Locates the core class loaders: the system (launcher) class loader and the
 * core layers defined by the CLURL settings.
 */
public class CoreClassLoaderLocatingStrategy extends AbstractClassLoaderLocatingStrategy {
	/**
	 * Created once, when the class is initialized. instance() returns this same object.
	 */
	private static final CoreClassLoaderLocatingStrategy instance = new CoreClassLoaderLocatingStrategy();

	private CoreClassLoaderLocatingStrategy() {
		super(new KDebug("CoreCLLStrategy"));
	}

	public static CoreClassLoaderLocatingStrategy instance() {
		return instance;
	}
}
