package com.cisco.ctc.core;

import sellatix.util.IPAddressTranslator;
import sellatix.util.Preferences;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

/**
 * Constants shared by the CTC core.
 */
public class CoreConstants {
	public static final Preferences prefs = Preferences.instance();

	/**
	 * Shared empty array passed to toArray, so the result is typed ClassLoader[].
	 */
	public static final ClassLoader[] ClassLoaderArrayTemplate = new ClassLoader[0];

	/** whether jars may be downloaded from the NEs */
	public static final boolean isDownloadingPermitted = prefs.getBoolean("ctc", "download.permitted", true);

	/**
	 * The system class loader: the one that loaded the launcher when it is a
	 * URLClassLoader, else one over the class path of this VM.
	 */
	public static final URLClassLoader scl = createSystemClassLoader();

	private CoreConstants() {
	}

	/**
	 * The launcher's class path as a URLClassLoader whose URLs can be extended.
	 */
	public static class ClassPathLoader extends URLClassLoader {
		public ClassPathLoader(URL[] urls, ClassLoader parent) {
			super(urls, parent);
		}

		/**
		 * Widens addURL to public; URLClassLoader keeps it protected.
		 */
		public void addURL(URL url) {
			super.addURL(url);
		}
	}

	private static URLClassLoader createSystemClassLoader() {
		ClassLoader cl = CoreConstants.class.getClassLoader();
		if (cl instanceof URLClassLoader) {
			return (URLClassLoader) cl;
		}
		ArrayList<URL> urls = new ArrayList<URL>();
		// Each class path entry becomes an absolute file URL. The loader that loaded this class
		// becomes the parent.
		for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
			try {
				urls.add(new File(path).getAbsoluteFile().toURI().toURL());
			} catch (MalformedURLException e) {
				throw new IllegalStateException(e);
			}
		}
		return new ClassPathLoader(urls.toArray(new URL[0]), cl);
	}

	/**
	 * @return the actual address of a (possibly virtual) NE address, for display
	 */
	public static String GetActualAddress(String s) {
		return IPAddressTranslator.instance().getActualAddressDisplay(s);
	}
}
