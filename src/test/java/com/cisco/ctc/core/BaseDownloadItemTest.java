package com.cisco.ctc.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class BaseDownloadItemTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static IDownloadItem[] read(File dir, String list) throws IOException {
		return BaseDownloadItem.readDownloadItems(dir, new ByteArrayInputStream(list.getBytes(StandardCharsets.ISO_8859_1)));
	}

	/** Lines are trimmed and name files under the download directory; comments and blank lines are skipped. */
	@Test
	public void linesNameFilesInTheDownloadDirectory() throws IOException {
		File dl = tmp.newFolder("dl");
		// Comment and blank lines are skipped; the last line's ".." stays inside the directory.
		IDownloadItem[] items = read(dl, "# core\n  lib/md.jar \n\nlib/../CORE.pack.jar\n\n");
		assertEquals(2, items.length);
		BaseDownloadItem md = (BaseDownloadItem) items[0], core = (BaseDownloadItem) items[1];
		assertEquals("lib/md.jar", md.toWriteString());
		assertEquals(new File(dl, "lib/md.jar"), md.getFile());
		assertEquals("md", md.getSimpleName());
		assertEquals("CORE.pack", core.getSimpleName());
		// The URL is of the canonical file, so "lib/.." is gone from it.
		assertEquals(new File(dl, "CORE.pack.jar").getCanonicalFile().toURI().toURL(), core.getURL());
	}

	/** A line that leaves the download directory is refused, and with it the list; an item of a blank line is refused too. */
	@Test
	public void linesOutsideTheDownloadDirectoryAreRefused() throws IOException {
		File dl = tmp.newFolder("dl");
		tmp.newFolder("dl2");
		// The sibling dl2 shares the "dl" prefix, so the check must compare paths, not string
		// starts.
		for (String line : new String[] { "../x.jar", "../dl2/x.jar", "lib/../../x.jar", "  " }) {
			assertThrows(line, IllegalArgumentException.class, () -> new BaseDownloadItem(dl, line));
		}
		// One bad line fails the whole read, even after a good one.
		assertThrows(IllegalArgumentException.class, () -> read(dl, "CORE.jar\n../x.jar\n"));
	}
}
