/*
 * Checks CoreVersionUtil's naming of bootstrap jars and its version strings: a launcher NGRP read
 * from target/classes names the cached jar, names parse back to a layer and version or to null,
 * and version ordinals print as dotted strings.
 */
package com.cisco.ctc.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import sellatix.version.InternalLayerVersion;

import java.io.File;

public class CoreVersionUtilTest {
	private final CoreVersionUtil cvu = (CoreVersionUtil) CoreVersionUtil.instance();

	/** The launcher's manifest version names its jar in the cache, and the name reads back as the NE's version. */
	@Test
	public void launcherVersionNamesItsCachedJar() throws Exception {
		// The NGRP is read from the launcher manifest under target/classes.
		INgrp ngrp = cvu.getNgrp(new File("target/classes").toURI().toURL(), ClassLoaderEnum.SYSTEM);
		CtcBootstrapJar bj = new CtcBootstrapJar(ClassLoaderEnum.SYSTEM, null, ngrp.getManifestVersionOrdinal());
		assertEquals("LAUNCHER_092000", bj.toString());
		// Parsing the name plus .jar yields an equal jar whose version compares equal to the NE
		// version 09.20-010E-05.18.
		CtcBootstrapJar parsed = cvu.parseBootstrapJarName(bj + ".jar");
		assertEquals(bj, parsed);
		assertEquals(0, cvu.createNeVersionOrdinal("09.20-010E-05.18").compareTo(parsed.getVersion()));
		assertEquals("9.2", cvu.prettyDottedString(parsed.getVersion()));
		assertNull("no launcher manifest", cvu.getBuildInfo(ClassLoader.getSystemClassLoader()));
	}

	@Test
	public void bootstrapJarNames() {
		// Each pair is a file name and its expected layer enum and canonical name; CORE_0920 is
		// accepted with four digits and prints as CORE_092000.
		String[][] good = { { "CORE_0920.jar", "IF CORE_092000" }, { "ELE15454_092000.jar", "ELE ELE15454_092000" },
				{ "ELE15310CL_092000.jar", "ELE ELE15310CL_092000" }, { "ELE_092000.jar", "ELE ELE_092000" },
				{ "LAUNCHER.jar", "SYSTEM LAUNCHER" } };
		for (String[] g : good) {
			CtcBootstrapJar bj = cvu.parseBootstrapJarName(g[0]);
			assertEquals(g[1], bj.getClEnum() + " " + bj);
		}
		// A name with no version part still parses, but its version is null.
		assertNull(cvu.parseBootstrapJarName("LAUNCHER.jar").getVersion());
		// not ours, a core jar with an NE type, a short version, no number, no underscore
		for (String bad : new String[] { "md.jar", "LAUNCHER15454_092000.jar", "LAUNCHER_092.jar", "LAUNCHER_09x000.jar",
				"ELE15454092000.jar" }) {
			assertNull(bad, cvu.parseBootstrapJarName(bad));
		}
	}

	@Test
	public void prettyDottedStrings() {
		assertEquals("null", cvu.prettyDottedString(null));
		// Worked examples: 92010 prints as 9.201 and 1000 as 10.0, while the major-minor-maint
		// form prints 92100 as 9.2.1 and 920 as 9.2.
		assertEquals("9.201", cvu.prettyDottedString(new InternalLayerVersion("if", 92010)));
		assertEquals("10.0", cvu.prettyDottedString(new InternalLayerVersion("if", 1000)));
		assertEquals("9.2.1", cvu.prettyDottedMajorMinorMaintString(new InternalLayerVersion("if", 92100)));
		assertEquals("9.2", cvu.prettyDottedMajorMinorMaintString(new InternalLayerVersion("if", 920)));
		// A plain Integer is not a version ordinal and is refused.
		assertThrows(IllegalArgumentException.class, () -> cvu.prettyDottedString(Integer.valueOf(92000)));
	}
}
