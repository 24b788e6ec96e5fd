package sellatix.version;

import com.cisco.ctc.core.ClassLoaderEnum;
import com.cisco.ctc.core.CoreException;
import com.cisco.ctc.core.INgrp;
import sellatix.util.KDebug;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * The build information of a layer: the NGRP of the jar (or classes directory)
 * in a class loader's class path whose manifest Specification-Title starts
 * with the layer's manifest prefix.
 */
public abstract class AbstractJarBuildInformation implements IBuildInformation {
	private static final KDebug db = new KDebug("AbstractJarBuildInformation");
	private static final String MANIFEST = "META-INF/MANIFEST.MF";

	private final String manifestPrefix;
	private final ClassLoader cl;
	private final boolean wholeClassPath;
	private final ClassLoaderEnum cle;

	/**
	 * @param manifestPrefix start of the layer's Specification-Title, null for any
	 * @param cl the class loader whose class path is searched
	 * @param wholeClassPath true to search every class path entry, false for the first only
	 * @param cle the layer looked for (tracing), may be null
	 */
	protected AbstractJarBuildInformation(String manifestPrefix, ClassLoader cl, boolean wholeClassPath,
	    ClassLoaderEnum cle) {
		this.manifestPrefix = manifestPrefix;
		this.cl = cl;
		this.wholeClassPath = wholeClassPath;
		this.cle = cle;
	}

	public INgrp getNgrp() {
		// Only a URLClassLoader exposes its class path, so with any other loader no NGRP is found.
		if (cl instanceof URLClassLoader) {
			URL[] urls = ((URLClassLoader)cl).getURLs();
			// The first entry whose manifest matches wins; without wholeClassPath only the first
			// entry is examined.
			for (int i = 0; i < urls.length && (i == 0 || wholeClassPath); i++) {
				File f = toFile(urls[i]);
				INgrp ngrp = (f == null) ? null : readNgrp(f, manifestPrefix);
				if (ngrp != null) {
					return ngrp;
				}
			}
		}
		if (db.on()) db.println("no NGRP of " + cle + " ('" + manifestPrefix + "') in " + cl);
		return null;
	}

	/**
	 * @return the SYSTEM layer's NGRP of the jar or classes directory at path, null when it has none
	 */
	public static INgrp getSystemNgrp(String path) {
		return readNgrp(new File(path), ClassLoaderEnum.SYSTEM.manifestPrefix);
	}

	private static File toFile(URL u) {
		if (!"file".equals(u.getProtocol())) {
			return null;
		}
		try {
			return new File(u.toURI());
		} catch (Exception e) { // not a valid URI: take the raw path
			return new File(u.getPath());
		}
	}

	private static INgrp readNgrp(File f, String prefix) {
		try {
			Manifest m = null;
			// A classes directory holds its manifest as a plain file; any other existing file is
			// opened as a jar.
			if (f.isDirectory()) {
				File mf = new File(f, MANIFEST);
				if (mf.isFile()) {
					try (InputStream in = new FileInputStream(mf)) {
						m = new Manifest(in);
					}
				}
			} else if (f.isFile()) {
				try (JarFile jf = new JarFile(f)) {
					m = jf.getManifest();
				}
			}
			if (m == null) {
				return null;
			}
			String title = m.getMainAttributes().getValue(Attributes.Name.SPECIFICATION_TITLE);
			// A null prefix accepts any manifest, even one without a title.
			if (prefix != null && (title == null || !title.startsWith(prefix))) {
				return null;
			}
			return NgrpFactory.createNgrp(m, f.getPath());
		} catch (IOException | CoreException e) {
			if (db.on()) db.println("no NGRP in " + f + ": " + e);
		}
		return null;
	}
}
