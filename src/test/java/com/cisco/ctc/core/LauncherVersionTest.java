package com.cisco.ctc.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Component;
import java.awt.Container;
import java.io.File;

import javax.swing.JLabel;

import org.junit.Test;

import sellatix.launcher.CmsClassLoader;
import sellatix.launcher.CtcLauncherApplet;

public class LauncherVersionTest {
	/** The version the applet's title shows, read from the launcher's own manifest; an NE of that version is no mismatch. */
	@Test
	public void launcherVersionComesFromTheManifest() throws Exception {
		String full = ClassLoaderManager.instance().getSystemSwVersion();
		assertEquals("09.20-010E-05.18", full);
		ICoreVersionUtil vers = CoreVersionUtil.instance();
		assertEquals("9.2", vers.prettyDottedString(vers.createManifestFullVersionOrdinal(full)));

		// A core loader asked for at the launcher's own version leaves no warning.
		ClassLoaderManager.instance().getCoreClassLoader(null, NETypeEnum.NE_DONT_CARE, ClassLoaderEnum.SYSTEM,
				vers.createManifestFullVersionOrdinal(full));
		assertNull(CmsClassLoader.getSystemWarning());
	}

	/** An applet whose cache directory cannot be made shows why in its status and starts no launch (needs a display). */
	@Test
	public void anAppletThatCannotInitialiseShowsWhy() throws Exception {
		// The cache directory would lie under a regular file, so it can never be created.
		System.setProperty("ctc.cache.dir", new File(File.createTempFile("ctc", ".file"), "cache").getPath());
		CtcLauncherApplet applet = new CtcLauncherApplet();
		applet.init();
		applet.start();
		assertEquals("Error Initializing the Launcher:Cannot create the CTC cache directory "
				+ System.getProperty("ctc.cache.dir"), status(applet));
	}

	/**
	 * Searches depth-first for the first label text starting with Error; null when there is none.
	 */
	private static String status(Container c) {
		for (Component child : c.getComponents()) {
			String s = (child instanceof JLabel) ? ((JLabel) child).getText() : (child instanceof Container) ? status((Container) child) : null;
			if (s != null && s.startsWith("Error")) {
				return s;
			}
		}
		return null;
	}
}
