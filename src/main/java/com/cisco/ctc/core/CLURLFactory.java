package com.cisco.ctc.core;

import sellatix.util.KDebug;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Reads the class paths that the CLURL settings define: "ctc.clurl&lt;LAYER&gt;"
 * for a core layer, "ctc.clurlELE[&lt;NE type&gt;]-&lt;version&gt;" (e.g.
 * ctc.clurlELE15454-09.20, or ctc.clurlELE-09.20 for any NE type) for the
 * element layer of an NE version; ';'-separated jar or directory paths.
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
		// A non-core layer with no NE version is never looked up, so it yields null.
		if (clEnum.isCore) {
			cp = CoreConstants.prefs.getProperty(PATH, key, null);
		} else if (clurl.getNeSwVersion() != null) {
			// the NE type's own setting first, then the one for any NE type
			String typed = key + (clurl.getNetype() == null ? "" : clurl.getNetype().fifteenType) + "-";
			// The NE type's prefix is scanned first and the null check keeps the first hit, so a
			// typed setting wins over the generic one; with no NE type both prefixes are the same.
			for (String prefix : new String[] { typed, key + "-" }) {
				for (String name : CoreConstants.prefs.getKeys(PATH)) {
					if (cp == null && name.startsWith(prefix) && CoreVersionUtil.instance()
							.createCLURLVersionOrdinal(PATH + "." + name).compareTo(clurl.getNeSwVersion()) == 0) {
						cp = CoreConstants.prefs.getProperty(PATH, name, null);
					}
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
			// Each element is trimmed; relative paths resolve against the working directory.
			urls[i] = new File(paths[i].trim()).toURI().toURL();
		}
		return urls;
	}
}
