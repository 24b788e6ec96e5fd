/*
 * Launches through Launcher against an HTTP server that NeStub starts on a free port, serving a
 * built launcher jar. The first test launches twice and reads a record file to see that both runs
 * happened. An unchanged modification time on the cached jar shows that the second run reused the
 * cache. The second test checks that an unresolvable host and a port with no listener each throw.
 */
package com.cisco.ctc.core.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cisco.ctc.core.ClassLoaderEnum;
import com.cisco.ctc.core.NETypeEnum;
import com.cisco.ctc.core.cache.CacheManager;
import com.cisco.ctc.core.cache.CtcCachedFile;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.NeStub;

/** Launching CTC from a login node, against the NE stand-in. */
public class LauncherTest {
	private static HttpServer ne;
	private static String host;

	@BeforeClass
	public static void startNe() throws Exception {
		// Set before Launcher.init so no dialog can block the launch.
		System.setProperty("java.awt.headless", "true");	// the WID-1042 question answers yes
		File jar = new File("target/ne/LAUNCHER.jar");
		NeStub.build(new File("target/classes"), jar);
		// Port 0 lets the system choose a free port; the real one is read back to build the host
		// string.
		ne = NeStub.start(0, jar);
		host = "127.0.0.1:" + ne.getAddress().getPort();
		Launcher.init();
	}

	@AfterClass
	public static void stopNe() {
		ne.stop(0);
	}

	@Test
	public void launchRunsCtcFromTheNeJarThenFromTheCache() throws Exception {
		File record = File.createTempFile("ctc-started", ".txt");
		Properties props = new Properties();
		// Passed on to the launched process, which adds one line per start, with the host first.
		props.setProperty("ctc.stub.record", record.getPath());

		Process p = Launcher.instance().launchCtc(null, Launcher.CtcVersionSelection.LATEST_VERSION, host, null, props);
		// The launched process must end with exit code 0.
		assertEquals(0, p.waitFor());
		assertEquals(host, Files.readAllLines(record.toPath()).get(0));
		CtcCachedFile[] cached = CacheManager.instance().retrieve(NETypeEnum.NE_DONT_CARE, ClassLoaderEnum.SYSTEM);
		assertEquals(1, cached.length);
		// Kept to show that the second launch does not store the jar again.
		long stored = cached[0].file.lastModified();

		p = Launcher.instance().launchCtc(null, Launcher.CtcVersionSelection.LATEST_VERSION, host, null, props);
		assertEquals(0, p.waitFor());
		assertEquals(2, Files.readAllLines(record.toPath()).size());
		assertEquals(stored, CacheManager.instance().retrieve(NETypeEnum.NE_DONT_CARE, ClassLoaderEnum.SYSTEM)[0].file.lastModified());
		// The version of the cached launcher jar, displayed as 9.2.
		assertEquals("9.2", com.cisco.ctc.core.CoreVersionUtil.instance().prettyDottedString(Launcher.instance().getLastCtcVersion()));
	}

	@Test
	public void hostsThatDoNotResolveOrAnswerFailTheLaunch() throws Exception {
		try {
			// Names under .invalid never resolve, so UnknownHostException is expected.
			Launcher.instance().launchCtc(null, Launcher.CtcVersionSelection.LATEST_VERSION, "no-such-ne.invalid:80", null, null);
			fail("launched from an unknown host");
		} catch (UnknownHostException e) {
			// the applet shows EID-1000
		}
		int closed;
		// Opening and closing a server socket yields a port where nothing listens.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		try {
			Launcher.instance().launchCtc(null, Launcher.CtcVersionSelection.LATEST_VERSION, "127.0.0.1:" + closed, null, null);
			fail("launched from a host where nothing listens");
		} catch (IOException e) {
			assertTrue(e.getMessage() != null);
		}
	}
}
