/*
 * Runs ClientFutureProofer against a launcher jar that NeStub builds, and checks that each answer
 * comes from the jar's own classes: the JRE requirements, the CTC command line, the core file list
 * read and written back, and the manifest's NGRP. A jar with no launcher classes is refused, and
 * so is a reflective read of a field that is missing.
 */
package com.cisco.ctc.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class ClientFutureProoferTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A launcher jar's own FutureProofer: its JRE needs, the CTC command line, the core file list, its NGRP. */
	@Test
	public void launcherJarAnswersThroughItsOwnClasses() throws Exception {
		// Named like a cached launcher jar of version 09.20.
		File jar = tmp.newFile("LAUNCHER_092000.jar");
		stubs.NeStub.build(new File("target/classes"), jar);
		ClientFutureProofer fp = new ClientFutureProofer(jar.getPath());
		try {
			IJreReqs reqs = fp.getJreReqs();
			// The minimum, recommended and maximum versions are joined with spaces so that one
			// assertion checks all three.
			assertEquals("1.5 1.5 1.6", reqs.getMinimum().getVersion() + " " + reqs.getRecommended().getVersion() + " "
					+ reqs.getMaximum().getVersion());

			// A raw list is passed; the call must append -jar and this jar's path after the
			// arguments already there.
			ArrayList args = new ArrayList(Arrays.asList("/jre/bin/java", "-Dctc.loginhost=127.0.0.1:8080"));
			assertEquals(Arrays.asList("/jre/bin/java", "-Dctc.loginhost=127.0.0.1:8080", "-jar", jar.getPath()),
					fp.ctcExecArgs(args));

			File dl = tmp.newFolder("dl");
			// The comment line is skipped, so two items remain, each tied to the download
			// directory.
			IDownloadItem[] items = fp.readCtcCoreFileList(dl,
					new ByteArrayInputStream("# CTC core\nCORE.jar\nlib/md.jar\n".getBytes(StandardCharsets.ISO_8859_1)));
			assertEquals(2, items.length);
			assertEquals(dl, items[1].getDownloadDir());
			assertEquals("lib/md.jar", items[1].getDownloadUri());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			fp.writeCtcCoreFileList(items, out);
			String nl = System.lineSeparator();
			// The written list has one URI per line, ends each line with the platform separator
			// and drops the comment.
			assertEquals("CORE.jar" + nl + "lib/md.jar" + nl, out.toString("ISO-8859-1"));

			try (JarFile jf = new JarFile(jar)) {
				assertEquals("09.20-010E-05.18", fp.getNgrp(jf.getManifest(), jar.getPath()).getFullVersionFormat());
			}
		} finally {
			// dispose runs even when an assertion above fails.
			fp.dispose();
		}
	}

	/** The FutureProofer is looked up in the jar only, not on the caller's class path; a missing field is named. */
	@Test
	public void jarWithoutLauncherClassesIsRefused() throws Exception {
		File jar = tmp.newFile("LAUNCHER_093000.jar");
		// An empty jar with a bare manifest has no FutureProofer class to find.
		new JarOutputStream(new FileOutputStream(jar), new Manifest()).close();
		assertThrows(ClassNotFoundException.class, () -> new ClientFutureProofer(jar.getPath()));
		assertThrows(NoSuchFieldException.class, () -> BaseCoreReflectionUtil.getInstanceFieldValue("ctc", "launcherPath"));
	}
}
