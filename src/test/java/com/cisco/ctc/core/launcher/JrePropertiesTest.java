/*
 * Checks how JreProperties picks the JRE for a launch from the preferences. A bootstrap jar built
 * into a cache directory gives the launcher version, three JRE homes are made with only a release
 * file, and the selected home is switched between them. The user's settings file is saved first
 * and restored or deleted in the finally block, since Preferences writes to it.
 */
package com.cisco.ctc.core.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cisco.ctc.core.ClassLoaderEnum;
import com.cisco.ctc.core.JreVersion;
import com.cisco.ctc.core.NETypeEnum;
import com.cisco.ctc.core.cache.CacheManager;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

import sellatix.util.Preferences;

/** The JRE choice of a launch (headless: WID-1042 answers yes without a dialog). */
public class JrePropertiesTest {
	static {
		// Set in the static initializer so it holds before any AWT class loads.
		System.setProperty("java.awt.headless", "true");
	}
	/**
	 * Scratch directory shared by the cache and the JRE homes; it is not removed afterwards.
	 */
	private static final File DIR = new File("target/jre-test");

	@Test
	public void jreForALaunchFollowsTheReqsAndKeepsTheAnswer() throws Exception {
		File rc = new File(System.getProperty("user.home"), Preferences.FILE_NAME);
		// Null when there was no settings file, so the finally block deletes instead of rewriting.
		byte[] old = rc.exists() ? Files.readAllBytes(rc.toPath()) : null;
		try {
			File cache = new File(DIR, "cache");
			cache.mkdirs();
			stubs.NeStub.build(new File("target/classes"), new File(cache, "LAUNCHER_092000.jar"));
			CacheManager.instance().refresh(new String[] { cache.getPath() });
			// retrieve must return at least one entry here; this version is what getCtcJreVersion
			// checks the JRE requirements against.
			Comparable ver = CacheManager.instance().retrieve(NETypeEnum.NE_DONT_CARE, ClassLoaderEnum.SYSTEM)[0]
					.bootstrapJar.getVersion();
			// the launcher's JreReqs: 1.5 <= tested < 1.6
			String old14 = jre("1.4.2"), tested = jre("1.5.0_22"), untested = jre("1.7.0");
			Preferences p = Preferences.instance();
			JreProperties jp = JreProperties.instance();
			// 1.7.0 is listed before 1.5.0_22, yet the next assertion gets 1.5.0_22, so the
			// replacement is picked by version and not by list position.
			p.setProperty("ctc", "jre.paths", old14 + ";" + untested + ";" + tested);
			p.setProperty("ctc", "jre.selected", old14);
			assertEquals("below the minimum: a tested one", new JreVersion("1.5.0_22"), jp.getCtcJreVersion(ver));

			p.setProperty("ctc", "jre.selected", untested);
			// A stored false answer makes getCtcJreVersion return null instead of falling back to
			// another JRE.
			p.setBoolean("ctc.jre.accepted", "1.7.0", false);
			assertNull("declined before", jp.getCtcJreVersion(ver));

			// Clearing the answer lets the question be asked again, and headless mode answers it.
			p.setProperty("ctc.jre.accepted", "1.7.0", null);
			assertEquals(new JreVersion("1.7.0"), jp.getCtcJreVersion(ver));
			assertEquals(untested, jp.getJrePath(new JreVersion("1.7.0")));
			Properties file = new Properties();
			// The file is read directly to show the answer reached disk under the section and key
			// joined with a dot.
			try (InputStream in = Files.newInputStream(rc.toPath())) {
				file.load(in);
			}
			assertEquals("the answer is kept in the file", "true", file.getProperty("ctc.jre.accepted.1.7.0"));
		} finally {
			if (old == null) rc.delete(); else Files.write(rc.toPath(), old);
		}
	}

	/** A fake java home: only its release file. */
	private static String jre(String version) throws Exception {
		File home = new File(DIR, version);
		home.mkdirs();
		// Only the JAVA_VERSION line is written, so the version must come from this file.
		Files.write(new File(home, "release").toPath(), ("JAVA_VERSION=\"" + version + "\"\n").getBytes());
		return home.getPath();
	}
}
