/*
 * Fetches the stub launcher jar from a local HTTP server acting as an NE, once in each
 * JarTransferEnum transfer form, and checks that every result holds the stub's class and the
 * manifest version. It also checks that a failing copy does not mark the download state as done,
 * that an abort stops an unpack at its next progress event, and that downloadCTCJar falls back to
 * a form the NE does serve and returns null when no form is served.
 */
package com.cisco.ctc.core.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.cisco.ctc.core.ClassLoaderEnum;
import com.sun.net.httpserver.HttpServer;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import org.junit.Test;

import sellatix.launcher.DownloadState;
import stubs.NeStub;

/** Jars fetched from an NE in each transfer form. */
public class DownloadManagerTest {
	/**
	 * Rebuilt by each test that serves it, so a stale file from an earlier run is overwritten.
	 */
	private static final File SERVED = new File("target/ne/LAUNCHER.jar");

	private static String versionOf(File jar) throws Exception {
		try (JarFile jf = new JarFile(jar)) {
			// Requiring the stub's class shows that the jar's contents arrived, and not only a
			// manifest.
			assertNotNull(jf.getEntry("stubs/StubCtcMain.class"));
			return jf.getManifest().getMainAttributes().getValue(Attributes.Name.SPECIFICATION_VERSION);
		}
	}

	@Test
	public void eachTransferFormGivesTheServedJar() throws Exception {
		NeStub.build(new File("target/classes"), SERVED);
		HttpServer ne = NeStub.start(0, SERVED);
		String host = "127.0.0.1:" + ne.getAddress().getPort();
		try {
			for (JarTransferEnum.Type type : JarTransferEnum.Type.values()) {
				File target = File.createTempFile("download", ".jar");
				DownloadState state = new DownloadState();
				// Forms whose jar name includes the NE type request LAUNCHER15454; the others
				// request LAUNCHER.
				ITransferer t = DownloadManager.instance().downloadExplicitJarPerFormat(host,
						type.neTypePartOfJarName ? "LAUNCHER15454" : "LAUNCHER", target, state, type);
				// The checks follow at once, so transfer must have finished writing target when it
				// returns.
				t.transfer();
				assertEquals(type.toString(), "09.20-010E-05.18", versionOf(target));
				assertTrue(type.toString(), state.isDone());
			}
		} finally {
			ne.stop(0);
		}
	}

	/** A failed copy tells the download state no finish; an abort stops a running unpack at its next progress. */
	@Test
	public void failuresAndAbortsAreNoFinish() throws Exception {
		DownloadState state = new DownloadState();
		// The stream throws on its first read, and the exception must leave transfer unchanged
		// without the state being told of a finish.
		StreamDecompressor broken = new StreamDecompressor(new InputStream() {
			public int read() {
				throw new IllegalStateException("broken stream");
			}
		}, File.createTempFile("download", ".jar"));
		broken.addObserver(state);
		assertThrows(IllegalStateException.class, broken::transfer);
		assertFalse(state.isDone());

		FilePack200Unpacker unpacker = new FilePack200Unpacker(InputStream.nullInputStream(), File.createTempFile("download", ".jar"));
		// With abort set, the next progress event must throw, and that is what stops a running
		// unpack.
		unpacker.setAbort(true);
		assertThrows(RuntimeException.class, () -> unpacker.propertyChange(new PropertyChangeEvent(this, "pack.progress", null, "10")));
	}

	@Test
	public void aFormTheNeDoesNotServeFallsToTheNext() throws Exception {
		NeStub.build(new File("target/classes"), SERVED);
		final byte[] plain = Files.readAllBytes(SERVED.toPath());
		HttpServer ne = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		ne.createContext("/", ex -> {
			boolean served = ex.getRequestURI().getPath().equals("/fs/LAUNCHER.jar");
			// Only /fs/LAUNCHER.jar is answered with 200; every other path gets 404, and the
			// length -1 means no body is sent.
			ex.sendResponseHeaders(served ? 200 : 404, served ? plain.length : -1);
			if (served) {
				try (OutputStream out = ex.getResponseBody()) {
					out.write(plain);
				}
			}
			ex.close();
		});
		ne.start();
		String host = "127.0.0.1:" + ne.getAddress().getPort();
		try {
			File target = File.createTempFile("download", ".jar");
			// The forms that get 404 are passed over until the plain one is found, and it yields
			// the same jar with version 09.20.
			ITransferer t = DownloadManager.instance().downloadCTCJar(host, ClassLoaderEnum.SYSTEM, target, new DownloadState());
			t.transfer();
			assertEquals("09.20-010E-05.18", versionOf(target));
			// No form of the ELE jar is served, so null is returned rather than a transferer.
			assertNull(DownloadManager.instance().downloadCTCJar(host, ClassLoaderEnum.ELE, target, new DownloadState()));
		} finally {
			ne.stop(0);
		}
	}
}
