package com.cisco.ctc.core;

import sellatix.util.KDebug;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Reads the class paths that the CLURL settings define: "ctc.clurl&lt;LAYER&gt;"
 * for a core layer, "ctc.clurlELE-&lt;version&gt;" (e.g. ctc.clurlELE-09.20) for
 * the element layer of an NE version; ';'-separated jar or directory paths.
 */
public class CLURLFactory {
	private static final String PATH = "ctc";
	private static final String PREFIX = "clurl";
	private static final CLURLFactory instance = new CLURLFactory();
	private static final KDebug db = new KDebug("CLURLFactory");

	private CLURLFactory() {
	}

	public static CLURLFactory instance() {
		return instance;
	}

	/**
	 * @return the class path of the CLURL's layer and version, or null when
	 * no setting defines it
	 */
	public URL[] getClassPaths(CLURL clurl) throws IOException {
		ClassLoaderEnum clEnum = clurl.getClassLoaderEnum();
		String key = PREFIX + clEnum.name();
		String cp = null;
		if (clEnum.isCore) {
			cp = CoreConstants.prefs.getProperty(PATH, key, null);
		} else {
			ICoreVersionUtil cvu = CoreVersionUtil.instance();
			for (String name : CoreConstants.prefs.getKeys(PATH)) {
				if (name.startsWith(key + "-") && clurl.getNeSwVersion() != null
						&& cvu.createCLURLVersionOrdinal(PATH + "." + name).compareTo(clurl.getNeSwVersion()) == 0) {
					cp = CoreConstants.prefs.getProperty(PATH, name, null);
					break;
				}
			}
		}
		if (db.on()) {
			db.println(clurl + " => " + cp);
		}
		if (cp == null) {
			return null;
		}
		String[] paths = cp.split(";");
		URL[] urls = new URL[paths.length];
		for (int i = 0; i < paths.length; i++) {
			urls[i] = new File(paths[i].trim()).toURI().toURL();
		}
		return urls;
	}
}
