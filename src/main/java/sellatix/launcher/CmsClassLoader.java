package sellatix.launcher;

import com.cisco.ctc.core.ClassLoaderEnum;
import com.cisco.ctc.core.ClassLoaderException;
import com.cisco.ctc.core.ClassLoaderKey;
import com.cisco.ctc.core.CoreVersionUtil;
import com.cisco.ctc.core.ICoreVersionUtil;
import com.cisco.ctc.core.INgrp;
import com.cisco.ctc.core.NETypeEnum;

import sellatix.util.KDebug;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * The class loader of one CTC layer (and, for the element layer, one NE
 * version and type), ordered by its key.
 */
public class CmsClassLoader extends URLClassLoader implements Comparable {
	private static final KDebug db = new KDebug("CmsClassLoader");
	private static final ICoreVersionUtil cvu = CoreVersionUtil.instance();
	/**
	 * Shared by all loaders. It holds the last warning set and is null until one is set.
	 */
	private static ClassLoaderException systemWarning = null;

	private final ClassLoaderKey key;
	private String swVersion;

	/**
	 * The NE type of an element loader is the one its jar's manifest names
	 * (Implementation-Title).
	 */
	public CmsClassLoader(ClassLoaderEnum clEnum, Comparable version, URL[] urls, ClassLoader parent) {
		// super runs first so that the manifest lookup below can read this loader's URLs.
		super(urls, parent);
		// Core layers, and element loaders without an Ngrp, get NE_DONT_CARE in their key.
		INgrp ngrp = clEnum.isCore ? null : cvu.getCTCBootstrapNgrp(this, clEnum);
		key = new ClassLoaderKey(clEnum, version,
				(ngrp == null) ? NETypeEnum.NE_DONT_CARE : NETypeEnum.getNeTypeFromManifest(ngrp.getImplementationTitle()));
	}

	public ClassLoaderKey getClassLoaderKey() {
		return key;
	}

	public ClassLoaderEnum getClassLoaderEnum() {
		return key.getClassLoaderEnum();
	}

	/**
	 * @return the full version of the layer jar's manifest
	 */
	public String getSwVersion() {
		// A null result is looked up again on the next call.
		if (swVersion == null) {
			swVersion = cvu.getCTCBootstrapManifestFullVersion(this);
		}
		return swVersion;
	}

	/**
	 * Public, so that the reflective addURL below can reach it.
	 */
	public void addURL(URL url) {
		super.addURL(url);
	}

	/**
	 * Adds a URL to a class loader through its public addURL method.
	 */
	public static void addURL(URLClassLoader ucl, URL url) throws NoSuchMethodException, IllegalAccessException,
			InvocationTargetException {
		if (db.on()) {
			db.println("adding " + url + " to " + ucl);
		}
		// getMethod finds public methods only. A loader without a public addURL throws
		// NoSuchMethodException.
		ucl.getClass().getMethod("addURL", URL.class).invoke(ucl, url);
	}

	/**
	 * Remembers and reports a warning about the system class loader.
	 */
	public static void setSystemWarning(ClassLoaderException warning) {
		systemWarning = warning;
		db.warning(warning.getMessage());
	}

	public static ClassLoaderException getSystemWarning() {
		return systemWarning;
	}

	public int compareTo(Object o) {
		// Ordered by key. Any other object counts as greater than this one.
		return (o instanceof CmsClassLoader) ? key.compareTo(((CmsClassLoader) o).key) : -1;
	}

	public String toString() {
		return "CmsClassLoader[" + key + "]";
	}
}
