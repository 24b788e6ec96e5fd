/*
 * Drives LauncherSettingsDialog through its components: it types a JRE path, clicks Add JRE, OK
 * and Cancel on a dialog built without a parent, and calls deleteCache directly. Before each test
 * the cache is refreshed with two copies of one built jar, one named as the launcher jar and one
 * not. The user's settings file is saved before all tests and restored after them, because the
 * dialog and Preferences write to it.
 */
package com.cisco.ctc.core.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.cisco.ctc.core.ClassLoaderEnum;
import com.cisco.ctc.core.JreVersion;
import com.cisco.ctc.core.NETypeEnum;
import com.cisco.ctc.core.cache.CacheManager;
import com.cisco.ctc.core.cache.CtcCachedFile;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import sellatix.util.Preferences;

/** The settings dialog, under a display (Xvfb); its questions are never shown. */
public class LauncherSettingsDialogTest {
	private static final File DIR = new File("target/settings-test"), CACHE = new File(DIR, "cache");
	/**
	 * The real settings file in the user's home, the one Preferences writes.
	 */
	private static final File RC = new File(System.getProperty("user.home"), Preferences.FILE_NAME);
	private static final CacheManager cm = CacheManager.instance();
	/**
	 * Stays null when no settings file existed, so restoreSettings deletes the file.
	 */
	private static byte[] savedRc;

	@BeforeClass
	public static void keepSettings() throws Exception {
		savedRc = RC.exists() ? Files.readAllBytes(RC.toPath()) : null;
		// Built once and copied into the cache before every test.
		stubs.NeStub.build(new File("target/classes"), new File(DIR, "launcher.jar"));
	}

	@AfterClass
	public static void restoreSettings() throws Exception {
		if (savedRc == null) RC.delete(); else Files.write(RC.toPath(), savedRc);
	}

	/** A cache with the launcher jar (as the launcher names it) and an external jar. */
	@Before
	public void fillCache() throws Exception {
		CACHE.mkdirs();
		for (String n : new String[] { "LAUNCHER_092000.jar", "extra.jar" }) {
			// REPLACE_EXISTING lets the copy run again whether an earlier test left the files in
			// place or emptied the directory.
			Files.copy(new File(DIR, "launcher.jar").toPath(), new File(CACHE, n).toPath(),
					java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		cm.refresh(new String[] { CACHE.getPath() });
		// Both files are cached, but only the launcher-named one is the VALID entry returned for
		// the SYSTEM loader.
		assertEquals(2, cm.retrieveAll().length);
		assertEquals(CtcCachedFile.State.VALID, cm.retrieve(NETypeEnum.NE_DONT_CARE, ClassLoaderEnum.SYSTEM)[0].state);
	}

	@Test
	public void deleteEmptiesTheCache() {
		// Called directly instead of through the Delete button, so no confirmation is involved.
		new LauncherSettingsDialog(null).deleteCache();	// what Delete does once WID-1036 is confirmed
		// Both the files on disk and the manager's entries must be gone.
		assertArrayEquals(new String[0], CACHE.list());
		assertEquals(0, cm.retrieveAll().length);
	}

	/** A JRE added and kept with OK is the next launch's (and in the file); Cancel drops a change. */
	@Test
	public void jreKeptWithOkIsTheNextLaunchs() throws Exception {
		File a = jre("a", "1.5.0_11"), b = jre("b", "1.5.0_22");
		Preferences.instance().setProperty("ctc", "jre.paths", a.getPath());
		Preferences.instance().setProperty("ctc", "jre.selected", a.getPath());
		Comparable ver = cm.retrieve(NETypeEnum.NE_DONT_CARE, ClassLoaderEnum.SYSTEM)[0].bootstrapJar.getVersion();
		JreProperties jp = JreProperties.instance();
		assertEquals(new JreVersion("1.5.0_11"), jp.getCtcJreVersion(ver));

		LauncherSettingsDialog d = new LauncherSettingsDialog(null);
		// With null text, find returns the first text field in component order.
		find(d, JTextField.class, null).setText(b.getPath());
		find(d, AbstractButton.class, "Add JRE").doClick();
		find(d, AbstractButton.class, "OK").doClick();
		// After OK the added JRE b, not the one selected before, is the next launch's.
		assertEquals(new JreVersion("1.5.0_22"), jp.getCtcJreVersion(ver));
		assertEquals(b.getPath(), jp.getJrePath(jp.getCtcJreVersion(ver)));
		Properties file = new Properties();
		try (java.io.InputStream in = Files.newInputStream(RC.toPath())) {
			file.load(in);
		}
		// Stored in section "ctc" under jre.selected, so the file key is ctc.jre.selected.
		assertEquals(b.getPath(), file.getProperty("ctc.jre.selected"));

		d = new LauncherSettingsDialog(null);
		// Choosing a by its version and then Cancel must leave b as the choice.
		find(d, JComboBox.class, null).setSelectedItem(new JreVersion("1.5.0_11"));
		find(d, AbstractButton.class, "Cancel").doClick();
		assertEquals(new JreVersion("1.5.0_22"), jp.getCtcJreVersion(ver));
	}

	/** A fake java home: only its release file. */
	private static File jre(String name, String version) throws Exception {
		File home = new File(DIR, name);
		home.mkdirs();
		Files.write(new File(home, "release").toPath(), ("JAVA_VERSION=\"" + version + "\"\n").getBytes());
		return home;
	}

	/**
	 * Depth-first search that returns the first match or null. Text is compared by casting to
	 * AbstractButton, so a non-null text only works for button types.
	 */
	private static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText()))) return type.cast(k);
			T t = k instanceof Container ? find((Container) k, type, text) : null;
			if (t != null) return t;
		}
		return null;
	}
}
