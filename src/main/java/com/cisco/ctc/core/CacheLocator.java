/*
 * Resolves the jars of a class loader request to local file URLs, fetching missing ones from the
 * NE. createRequestState comes first: it fixes the host, the NE version and whether downloading is
 * allowed, and later calls read those fields. addBootstrapJarToCache handles a layer jar, and
 * toURLs handles the named extension jars; both download into a temp file and put the result in
 * the cache. The version util, cache manager, download area map and test-mode flag are static, so
 * every subclass shares them.
 */
package com.cisco.ctc.core;

import com.cisco.ctc.core.cache.CacheManager;
import com.cisco.ctc.core.cache.CtcCachedFile;
import com.cisco.ctc.core.download.DownloadManager;
import com.cisco.ctc.core.download.ITransferer;

import sellatix.launcher.CtcHttpRetriever;
import sellatix.launcher.DownloadState;
import sellatix.util.KDebug;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Observable;

/**
 * Base of the class loader locating strategies: finds the jars of a request
 * in the jar cache, downloading them from the NE when they are missing.
 */
public abstract class CacheLocator extends Observable {
	/**
	 * Each subclass passes its own debug channel through the constructor.
	 */
	protected final KDebug db;
	protected static final ICoreVersionUtil cvu = CoreVersionUtil.instance();
	protected static final CacheManager cm = CacheManager.instance();
	protected static final CoreDownloadAreaMap das = new CoreDownloadAreaMap();
	/**
	 * Read once, when the class loads; it is false unless the "cll.testmode" preference sets it.
	 */
	protected static final boolean testmode = CoreConstants.prefs.getBoolean("ctc", "cll.testmode", false);

	/**
	 * The download areas, keyed by the core version they serve.
	 */
	protected static class CoreDownloadAreaMap {
		private final HashMap<String, DownloadArea> map = new HashMap<String, DownloadArea>();

		public synchronized void addCoreMapping(Comparable coreVersion, DownloadArea da) {
			// The key is the formatted version, so versions that format alike share one entry, and
			// a later call replaces the earlier area.
			map.put(cvu.toString(coreVersion), da);
		}
	}

	protected CacheLocator(KDebug debug) {
		db = debug;
	}

	/**
	 * Without a host, neFullSwVersion and da stay null and neSwVersion is just neVoTag, which may
	 * be null.
	 */
	protected RequestState createRequestState(String hostName, NETypeEnum netype, ClassLoaderEnum clEnum,
			Comparable neVoTag, Comparable baseVoTag) throws IOException {
		RequestState rs = new RequestState(hostName, netype, clEnum);
		rs.systemVo = baseVoTag;
		rs.isDownloadingPermitted = CoreConstants.isDownloadingPermitted;
		if (hostName != null) {
			rs.neFullSwVersion = CtcHttpRetriever.getSwVersion(hostName);
			String area = CoreConstants.prefs.getProperty("ctc",
					DownloadAreaConstants.getDownloadAreaPreferenceName(hostName), null);
			rs.da = (area == null) ? null : new DownloadArea(area);
		}
		// An explicit neVoTag wins. Otherwise, when neVoTag is null and the NE reported a full
		// version, that version is parsed into an ordinal.
		rs.neSwVersion = (neVoTag != null || rs.neFullSwVersion == null) ? neVoTag
				: cvu.createNeVersionOrdinal(rs.neFullSwVersion);
		if (db.on()) {
			db.println("request: " + rs);
		}
		return rs;
	}

	protected URL getBootstrapJarURLFromCache(NETypeEnum netype, ClassLoaderEnum clEnum, Comparable version)
			throws IOException {
		CtcCachedFile ccf = cm.retrieve(netype, clEnum, version);
		// Returns null when the cache has no jar for this NE type, layer and version.
		return (ccf == null) ? null : ccf.file.toURI().toURL();
	}

	/**
	 * Downloads the request's layer jar from its NE and stores it in the cache
	 * under the version of its manifest.
	 */
	protected URL addBootstrapJarToCache(RequestState rs) throws IOException, ClassLoaderException {
		// This check runs before the temp file exists, so a refused request leaves no file behind.
		if (!rs.isDownloadingPermitted || rs.hostName == null) {
			throw new ClassLoaderException("cannot download the " + rs.clEnum + " jar for " + rs);
		}
		File tmp = File.createTempFile("ctc", ".jar");
		ITransferer t = DownloadManager.instance().downloadCTCJar(rs.hostName, rs.netype, rs.clEnum, tmp,
				new DownloadState());
		// A null transferer means the NE offers no transfer for this layer jar.
		if (t == null) {
			tmp.delete();
			throw new IOException("The " + rs.clEnum + " jar is not served by " + rs.getActualHostName());
		}
		INgrp ngrp;
		try {
			t.transfer();
			ngrp = cvu.getNgrp(tmp.toURI().toURL(), rs.clEnum);
		} catch (IOException e) {
			tmp.delete();
			throw e;
		}
		// The manifest version becomes the cache key, so a jar without one cannot be stored.
		if (ngrp == null || ngrp.getManifestVersionOrdinal() == null) {
			tmp.delete();
			throw new ClassLoaderException("no version in the manifest of the " + rs.clEnum + " jar of " + rs);
		}
		// The jar is stored under its manifest version, not rs.neSwVersion, with deleteSrc set to
		// true.
		return cm.store(tmp, rs.netype, rs.clEnum, ngrp.getManifestVersionOrdinal(), true).file.toURI().toURL();
	}

	/**
	 * @return the cached jars of the name versions, downloading missing ones
	 */
	protected URL[] toURLs(RequestState rs, INameVersion[] xns) throws IOException, ClassLoaderException {
		// A null array gives an empty result.
		int n = (xns == null) ? 0 : xns.length;
		URL[] urls = new URL[n];
		for (int i = 0; i < n; i++) {
			NameVersion nv = new NameVersion(xns[i]);
			CtcCachedFile ccf = cm.retrieve(nv);
			// A download is tried only when the jar is missing, downloading is permitted and a
			// host is known.
			if (ccf == null && rs.isDownloadingPermitted && rs.hostName != null) {
				File tmp = File.createTempFile("ctc", ".jar");
				ITransferer t = DownloadManager.instance().downloadExplicitJar(rs.hostName, nv.toString(), tmp,
						new DownloadState());
				if (t != null) {
					t.transfer();
					ccf = cm.store(tmp, nv);
				} else {
					tmp.delete();
				}
			}
			// One jar that is neither cached nor downloadable fails the whole call, and no partial
			// array is returned.
			if (ccf == null) {
				throw new ClassLoaderException("class path extension " + nv + " is not in the cache");
			}
			// The URLs keep the order of xns.
			urls[i] = ccf.file.toURI().toURL();
		}
		return urls;
	}
}
