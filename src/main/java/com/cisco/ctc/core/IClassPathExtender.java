package com.cisco.ctc.core;

import java.io.IOException;

/**
 * Names the jars that extend the class path of a layer's class loader.
 */
public interface IClassPathExtender {
	/**
	 * The extra jars for the layer of the given loader, each named with its version.
	 */
	INameVersion[] getClassPath(ClassLoader cl) throws ClassNotFoundException, IOException,
			InstantiationException, IllegalAccessException, ClassLoaderException;
}
