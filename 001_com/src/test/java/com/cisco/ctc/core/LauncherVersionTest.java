package com.cisco.ctc.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LauncherVersionTest {
	/** The version the applet's title shows, read from the launcher's own manifest. */
	@Test
	public void launcherVersionComesFromTheManifest() {
		String full = ClassLoaderManager.instance().getSystemSwVersion();
		assertEquals("09.20-010E-05.18", full);
		ICoreVersionUtil vers = CoreVersionUtil.instance();
		assertEquals("9.2", vers.prettyDottedString(vers.createManifestFullVersionOrdinal(full)));
	}
}
