package com.cisco.ctc.core;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

/**
 * Reflective access to the classes a layer's jar holds by name.
 */
public class CoreReflectionUtil extends BaseCoreReflectionUtil {
	private static final String LAYER_PACKAGE = "sellatix.version";
	private static final String EXTENDER_CLASS = "ClassPathExtender";
	private static final String GET_VERSION = "getVersion";

	protected CoreReflectionUtil() {
	}

	/**
	 * @return an instance of the extender class, as an IClassPathExtender
	 */
	public static IClassPathExtender getExtender(Class extenderClass) throws ClassNotFoundException, IOException,
			InstantiationException, IllegalAccessException, ClassLoaderException {
		Object extender = extenderClass.newInstance();
		if (extender instanceof IClassPathExtender) {
			return (IClassPathExtender) extender;
		}
		return (IClassPathExtender) createStraightProxy(IClassPathExtender.class, extender, null);
	}

	public static Class loadStandardExtenderClass(ClassLoader cl, ClassLoaderEnum cle) throws ClassNotFoundException {
		return loadCLClass(LAYER_PACKAGE, cl, cle, EXTENDER_CLASS);
	}

	/**
	 * Loads a layer's class: its name is the package, the layer's class prefix
	 * and the simple name.
	 */
	public static Class loadCLClass(String packageName, ClassLoader cl, ClassLoaderEnum cle, String simpleName)
			throws ClassNotFoundException {
		// Example: package sellatix.version, a prefix X and simple name ClassPathExtender give
		// sellatix.version.XClassPathExtender.
		return cl.loadClass(packageName + "." + cle.layerClassPrefix + simpleName);
	}

	/**
	 * Compares two interface versions (of ivClass, possibly loaded by other
	 * class loaders) by their versions.
	 */
	public static boolean isCompatibleWith(Class ivClass, Object ivThis, Object ivOther) throws ClassNotFoundException,
			IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		// A missing other version is never compatible.
		if (ivOther == null) {
			return false;
		}
		// getVersion is looked up reflectively because the two objects may come from different
		// loaders and not share a type.
		Object v1 = ivThis.getClass().getMethod(GET_VERSION).invoke(ivThis);
		Object v2 = ivOther.getClass().getMethod(GET_VERSION).invoke(ivOther);
		// Compatible means equal version ordinals, not merely a newer one.
		return VersionOrdinalComparator.compareVersionOrdinals((Comparable) v1, (Comparable) v2) == 0;
	}
}
