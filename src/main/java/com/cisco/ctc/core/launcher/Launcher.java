package com.cisco.ctc.core.launcher;

import sellatix.launcher.CtcHttpRetriever;
import sellatix.launcher.DownloadState;
import sellatix.util.DebugManager;
import sellatix.util.KDebug;
import sellatix.util.Preferences;

import com.cisco.ctc.core.ClassLoaderEnum;
import com.cisco.ctc.core.ClassLoaderException;
import com.cisco.ctc.core.ClassLoaderManager;
import com.cisco.ctc.core.ClientFutureProofer;
import com.cisco.ctc.core.CoreVersionUtil;
import com.cisco.ctc.core.ICoreVersionUtil;
import com.cisco.ctc.core.JreVersion;
import com.cisco.ctc.core.NETypeEnum;
import com.cisco.ctc.core.cache.CacheManager;
import com.cisco.ctc.core.cache.CtcCachedFile;
import com.cisco.ctc.core.download.DownloadManager;
import com.cisco.ctc.core.download.ITransferer;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Launches CTC from a login node: picks the CTC launcher jar (cache or NE),
 * a JRE for it, and starts the CTC process.
 */
public class Launcher {
	static {
		// Must stay first so every KDebug, including db below, hangs below the root.
		DebugManager.instance();	// first, so that every KDebug hangs below root
	}
	private static final KDebug db = new KDebug("Launcher");
	private static final Launcher instance = new Launcher();

	/** How {@link #launchCtc} picks the CTC version. */
	public enum CtcVersionSelection {
		/** The newest cached launcher not older than the NE's (or the chosen) version, else the NE's own. */
		LATEST_VERSION
	}

	/**
	 * Null until the first launch whose process has started.
	 */
	private Comparable lastCtcVersion;

	private Launcher() {
	}

	public static Launcher instance() {
		return instance;
	}

	/**
	 * Sets up the debug tree and the jar cache (directory from the setting
	 * ctc.cache.dir, default ~/.ctc/cache).
	 */
	public static void init() throws IOException {
		// The setting is read from the "ctc" group, key cache.dir. Example default:
		// /home/u/.ctc/cache.
		File dir = new File(Preferences.instance().getProperty("ctc", "cache.dir",
				System.getProperty("user.home") + File.separator + ".ctc" + File.separator + "cache"));
		// isDirectory comes first because mkdirs returns false for a directory that already
		// exists.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create the CTC cache directory " + dir);
		}
		if (db.on()) db.println("cache directory " + dir);
		CacheManager.instance().refresh(new String[] { dir.getPath() });
	}

	/** Keeps the settings. */
	public static void dispose() throws IOException {
		Preferences.instance().store();
	}

	/**
	 * Starts CTC for the login node.
	 * @param parent parent of the dialogs shown
	 * @param selection how to pick the version; null takes exactly <code>version</code> (or the NE's)
	 * @param loginHost the login node, host[:port]
	 * @param version the version chosen by the user, or null for the NE's
	 * @param extraProps extra system properties for the CTC process, or null
	 * @return the CTC process
	 */
	public Process launchCtc(Component parent, CtcVersionSelection selection, String loginHost,
			Comparable version, Properties extraProps) throws IOException {
		ICoreVersionUtil cvu = CoreVersionUtil.instance();
		String neFull = CtcHttpRetriever.getSwVersion(loginHost);
		// The NE's version is both the default wanted version and the version a downloaded jar is
		// stored under.
		Comparable neVer = cvu.createManifestFullVersionOrdinal(neFull);
		if (db.on()) db.println("NE " + loginHost + " software version " + neFull);
		// The class loader is requested for the NE's version. Any ClassLoaderException leaves as
		// an IOException.
		try {
			ClassLoaderManager.instance().getCoreClassLoader(loginHost, NETypeEnum.NE_DONT_CARE, ClassLoaderEnum.SYSTEM, neVer);
		} catch (ClassLoaderException e) {
			throw new IOException("Launcher class loader: " + e.getMessage(), e);
		}

		Comparable want = version != null ? version : neVer;
		// A null selection means an exact match with want.
		boolean latest = selection == CtcVersionSelection.LATEST_VERSION;
		CacheManager cm = CacheManager.instance();
		CtcCachedFile jar = null;
		for (CtcCachedFile c : cm.retrieve(NETypeEnum.NE_DONT_CARE, ClassLoaderEnum.SYSTEM)) {
			Comparable v = c.bootstrapJar.getVersion();
			// LATEST takes the newest cached version at or above want, keeping the first seen on
			// ties. For example, with 9.2, 10.0 and 10.1 cached and want 10.0 it picks 10.1. An
			// exact match keeps the last one found.
			if (latest ? v.compareTo(want) >= 0 && (jar == null || v.compareTo(jar.bootstrapJar.getVersion()) > 0)
					: v.compareTo(want) == 0) {
				jar = c;
			}
		}
		if (jar == null) {
			// The NE serves only its own version, so any other version must already be in the
			// cache.
			if (want.compareTo(neVer) != 0) {
				throw new IOException("CTC " + cvu.prettyDottedString(want) + " is neither cached nor on " + loginHost);
			}
			File tmp = File.createTempFile("LAUNCHER", ".jar");
			try {
				ITransferer t = DownloadManager.instance().downloadCTCJar(loginHost, ClassLoaderEnum.SYSTEM, tmp, new DownloadState());
				if (t == null) {
					throw new IOException("No CTC launcher jar on " + loginHost);
				}
				t.transfer();
			} catch (IOException e) {
				// A failed download leaves no temp file behind. On success the file goes to the
				// cache.
				tmp.delete();
				throw e;
			}
			jar = cm.store(tmp, NETypeEnum.NE_DONT_CARE, ClassLoaderEnum.SYSTEM, neVer, true);
		}
		// In LATEST mode this may be newer than want.
		Comparable ver = jar.bootstrapJar.getVersion();
		if (db.on()) db.println("CTC launcher " + jar.getPath());

		JreProperties jp = JreProperties.instance();
		// This may show a dialog on parent. Null means no JRE was found or the user chose none.
		JreVersion jre = jp.getCtcJreVersion(parent, ver);
		if (jre == null) {
			throw new IOException("No suitable JRE version was found or chosen. Exiting CTC.");
		}
		ArrayList args = new ArrayList();
		// Example: <jre home>/bin/java.
		args.add(new File(new File(jp.getJrePath(jre), "bin"), "java").getPath());
		args.add("-Dctc.loginhost=" + loginHost);
		if (extraProps != null) {
			for (String n : extraProps.stringPropertyNames()) {
				args.add("-D" + n + "=" + extraProps.getProperty(n));
			}
		}
		List cmd;
		try {
			// The final command comes from the launcher jar. fp is disposed even when ctcExecArgs
			// throws.
			ClientFutureProofer fp = new ClientFutureProofer(jar.getPath());
			try {
				cmd = fp.ctcExecArgs(args);
			} finally {
				fp.dispose();
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Cannot build the CTC command from " + jar.getPath() + ": " + e, e);
		}
		if (db.on()) db.println("starting " + cmd);
		// CTC's stderr is merged into stdout and inherited, so its output goes to this console and
		// no unread pipe can fill up.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
		// Recorded only once the process has started.
		lastCtcVersion = ver;
		return p;
	}

	/** @return the CTC version of the last launch */
	public Comparable getLastCtcVersion() {
		return lastCtcVersion;
	}
}
