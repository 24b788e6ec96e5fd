/*
 * Tests the shared CacheManager on real jars in temporary directories. A refresh sorts every jar
 * into VALID, ECLIPSED, INVALID or EXTERNAL. Files are found by NE type, layer and version, or by
 * name for external jars. Stores go to the write directory, delete and deleteCache remove files,
 * and a deleteCache that fails leaves a cache.cleanme marker that the next refresh acts on. Bad
 * directory lists are refused. An observer counting notices is added before each test and removed
 * after, so each count covers only that test.
 */
package com.cisco.ctc.core.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.cisco.ctc.core.ClassLoaderEnum;
import com.cisco.ctc.core.CoreVersionUtil;
import com.cisco.ctc.core.NETypeEnum;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Observer;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class CacheManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A singleton, so each test refreshes it with its own directories before relying on its
	 * contents.
	 */
	private final CacheManager cm = CacheManager.instance();
	private final AtomicInteger told = new AtomicInteger();
	/**
	 * Counts every notice whatever its argument; the tests compare this count after each
	 * operation.
	 */
	private final Observer observer = (o, arg) -> told.incrementAndGet();
	/**
	 * v92 matches the launcher manifest's version, while no jar with a valid manifest carries v93.
	 */
	private final Comparable v92 = CoreVersionUtil.instance().createManifestFullVersionOrdinal("09.20-010E-05.18");
	private final Comparable v93 = CoreVersionUtil.instance().createManifestFullVersionOrdinal("09.30-010E-05.18");

	@Before
	public void observe() {
		cm.addObserver(observer);
	}

	@After
	public void stopObserving() {
		cm.deleteObserver(observer);
	}

	/** A jar, with the launcher's manifest (Specification-Version 09.20-010E-05.18) or none. */
	private static File jar(File f, boolean launcherManifest) throws IOException {
		// Without the launcher manifest the jar has an empty manifest, so it has no version.
		Manifest m = new Manifest();
		if (launcherManifest) {
			try (InputStream in = new FileInputStream("target/classes/META-INF/MANIFEST.MF")) {
				m = new Manifest(in);
			}
		}
		new JarOutputStream(new FileOutputStream(f), m).close();
		return f;
	}

	/**
	 * Keys are parent directory and file name; the TreeMap sorts them, so toString gives a fixed
	 * order to compare against.
	 */
	private TreeMap<String, CtcCachedFile.State> states() {
		TreeMap<String, CtcCachedFile.State> m = new TreeMap<>();
		for (CtcCachedFile c : cm.retrieveAll()) {
			m.put(c.file.getParentFile().getName() + "/" + c.file.getName(), c.state);
		}
		return m;
	}

	/** Two cache directories: a bootstrap jar, its duplicate, two invalid ones and an external jar. */
	@Test
	public void refreshSortsTheJarsOfBothDirectories() throws IOException {
		File a = tmp.newFolder("a"), b = tmp.newFolder("b");
		File valid = jar(new File(a, "LAUNCHER_092000.jar"), true);
		jar(new File(b, "LAUNCHER_092000.jar"), true);
		// The name says 09.10 but the manifest says 09.20, so this jar is INVALID.
		jar(new File(a, "LAUNCHER_091000.jar"), true);	// name and manifest disagree
		jar(new File(b, "LAUNCHER_093000.jar"), false);	// a manifest without a version
		jar(new File(b, "md.jar"), false);
		cm.refresh(new String[] { a.getPath(), b.getPath() });

		// One refresh of both directories sends exactly one notice.
		assertEquals(1, told.get());
		// Of the two identical LAUNCHER_092000 jars, the one in a, listed first, is VALID and b's
		// copy is ECLIPSED.
		assertEquals("{a/LAUNCHER_091000.jar=INVALID, a/LAUNCHER_092000.jar=VALID, b/LAUNCHER_092000.jar=ECLIPSED,"
				+ " b/LAUNCHER_093000.jar=INVALID, b/md.jar=EXTERNAL}", states().toString());
		CtcCachedFile c = cm.retrieve(NETypeEnum.NE_DONT_CARE, ClassLoaderEnum.SYSTEM, v92);
		assertEquals(valid.getCanonicalFile(), c.file);
		// A null NE type retrieves every SYSTEM file, and only the one valid jar comes back.
		assertArrayEquals(new CtcCachedFile[] { c }, cm.retrieve(null, ClassLoaderEnum.SYSTEM));
		assertEquals("09.20-010E-05.18", cm.getNgrp(c).getFullVersionFormat());
		// External jars are found by their simple name without .jar.
		assertEquals(new File(b, "md.jar").getCanonicalFile(), cm.retrieve("md").file);
		assertNull(cm.retrieve(NETypeEnum.NE_DONT_CARE, ClassLoaderEnum.SYSTEM, v93));

		assertFalse(cm.doesNeedRefresh());
		// Moving b's modification time back 10 seconds is enough for doesNeedRefresh to report a
		// change.
		assertTrue(b.setLastModified(b.lastModified() - 10000));
		assertTrue(cm.doesNeedRefresh());
	}

	/** Stores go to the write directory (here the second, kept by a refresh); deleteCache empties only that one. */
	@Test
	public void storeRetrieveDeleteAndDeleteCache() throws IOException {
		File a = tmp.newFolder("a"), b = tmp.newFolder("b");
		jar(new File(a, "other.jar"), false);
		File cached92 = jar(new File(b, "LAUNCHER_092000.jar"), true);
		// Write index 1 makes b the write directory, and the plain refresh afterwards keeps the
		// same directories and index.
		cm.refresh(new String[] { a.getPath(), b.getPath() }, 1);
		cm.refresh();
		told.set(0);

		File src = jar(tmp.newFile("download.jar"), true);
		// The new file is named by layer and version, here LAUNCHER_093000, and placed in b; with
		// this store the source file stays in place.
		CtcCachedFile c93 = cm.store(src, NETypeEnum.NE_DONT_CARE, ClassLoaderEnum.SYSTEM, v93, false);
		assertEquals(new File(b, "LAUNCHER_093000.jar").getCanonicalFile(), c93.file);
		assertTrue(c93.file.isFile() && src.isFile());
		assertSame(c93, cm.retrieve(NETypeEnum.NE_DONT_CARE, ClassLoaderEnum.SYSTEM, v93));
		assertEquals(1, told.get());

		// already cached: the cached file is kept, and so is the source that the caller keeps
		CtcCachedFile c92 = cm.store(src, NETypeEnum.NE_DONT_CARE, ClassLoaderEnum.SYSTEM, v92, false);
		assertEquals(cached92.getCanonicalFile(), c92.file);
		assertTrue(src.isFile());

		// A store by name takes the source away, so src no longer exists afterwards.
		CtcCachedFile md = cm.store(src, "md");
		assertEquals(new File(b, "md.jar").getCanonicalFile(), md.file);
		assertFalse(src.exists());
		assertSame(md, cm.retrieve("md"));
		assertEquals(2, told.get());

		assertTrue(cm.delete(c93));
		assertFalse(c93.file.exists());
		assertNull(cm.retrieve(NETypeEnum.NE_DONT_CARE, ClassLoaderEnum.SYSTEM, v93));
		assertEquals(3, told.get());

		// Only the write directory b is emptied, which leaves a's external jar as the only entry
		// and raises the count to 4.
		assertTrue(cm.deleteCache());
		assertArrayEquals(new String[0], b.list());
		assertEquals("{a/other.jar=EXTERNAL}", states().toString());
		assertEquals(4, told.get());
	}

	/** A jar that cannot be deleted leaves cache.cleanme; the next refresh finishes the cleanup. */
	@Test
	public void failedDeleteCacheIsFinishedAtTheNextRefresh() throws IOException {
		File a = tmp.newFolder("a"), b = tmp.newFolder("b");
		jar(new File(a, "LAUNCHER_092000.jar"), true);
		// A non-empty directory named like a jar cannot be deleted, which makes deleteCache fail.
		File held = new File(tmp.newFolder("a", "stuck.jar"), "held");	// a non-empty directory: delete() fails
		assertTrue(held.createNewFile());
		jar(new File(b, "md.jar"), false);
		// With no write index, a, listed first, is the directory that deleteCache clears, and b's
		// md.jar is left alone.
		cm.refresh(new String[] { a.getPath(), b.getPath() });

		assertFalse(cm.deleteCache());
		String[] left = a.list();
		Arrays.sort(left);
		// The valid launcher jar is gone, but the stuck entry stays and the cache.cleanme marker
		// records the unfinished cleanup.
		assertArrayEquals(new String[] { "cache.cleanme", "stuck.jar" }, left);
		assertTrue(new File(b, "md.jar").exists());

		assertTrue(held.delete());	// whatever held the jar has gone
		told.set(0);
		// This refresh finishes the cleanup, removes the marker, and sends two notices, one for
		// the refresh and one for the cleanup.
		cm.refresh();
		assertArrayEquals(new String[0], a.list());
		assertEquals("{b/md.jar=EXTERNAL}", states().toString());
		assertEquals("the refresh and its cleanup", 2, told.get());
	}

	@Test
	public void refreshRefusesBadDirectoryLists() throws IOException {
		String dir = tmp.getRoot().getPath(), file = tmp.newFile("x.jar").getPath();
		// The lists, paired with the indexes below, are null, empty, index 1 in a one-entry list,
		// index -1, a missing directory, and a plain file; each must raise IOException.
		String[][] lists = { null, {}, { dir }, { dir }, { dir + "/missing" }, { file } };
		int[] writeIndex = { 0, 0, 1, -1, 0, 0 };
		for (int i = 0; i < lists.length; i++) {
			String[] list = lists[i];
			int w = writeIndex[i];
			assertThrows("case " + i, IOException.class, () -> cm.refresh(list, w));
		}
	}
}
