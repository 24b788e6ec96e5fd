/*
 * Drives the shared class loader manager through each kind of loader: the SYSTEM loader, a core
 * (IF) loader built from the jar that the ctc.clurlIF property names, ELE loaders chosen by NE
 * type and version, a creation that waits on another caller's lock, and the SYSTEM path run in a
 * child VM that fills a cache from a stub NE. Layer jars are compiled during the test from source
 * strings against target/classes and packed with the project's own manifest under a new title.
 * Each test asks for the SYSTEM loader before any layer loader, and the @After method empties the
 * manager so that loaders do not carry over between tests.
 */
package com.cisco.ctc.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cisco.ctc.core.cache.CacheManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Test;

import sellatix.launcher.CmsClassLoader;
import sellatix.version.IncompatibleException;
import stubs.NeStub;

/** The SYSTEM, CLURL-defined core and ELE class loaders. */
public class ClassLoaderManagerTest {
	/**
	 * Static, so the tests and the child-VM main all work on the same manager singleton.
	 */
	private static final IClassLoaderManager clm = ClassLoaderManager.instance();
	/**
	 * A relative path, so it resolves against the working directory; tests that pass the same jar
	 * name rebuild and overwrite the same jar and directories.
	 */
	private static final File DIR = new File("target/cll-test");

	/** A layer jar compiled from the sources (class name, body pairs) with a manifest of the title. */
	private static File layerJar(String name, String title, String... classes) throws Exception {
		// The classes array holds pairs of a fully qualified class name and a class body, so its
		// length must be even and each name needs a package; for example,
		// "sellatix.version.IfInterfaceVersion" is written to
		// sellatix/version/IfInterfaceVersion.java with the clause "package sellatix.version;" in
		// front of the body.
		File src = new File(DIR, name + "-src"), bin = new File(DIR, name + "-bin");
		// Compiling against target/classes lets the test sources extend and call the project's own
		// types.
		List<String> args = new ArrayList<String>(List.of("-d", bin.getPath(), "-cp", "target/classes"));
		for (int i = 0; i < classes.length; i += 2) {
			File f = new File(src, classes[i].replace('.', '/') + ".java");
			f.getParentFile().mkdirs();
			String pkg = classes[i].substring(0, classes[i].lastIndexOf('.'));
			Files.writeString(f.toPath(), "package " + pkg + "; " + classes[i + 1]);
			args.add(f.getPath());
		}
		// The compiler returns 0 on success, and the null streams send its diagnostics to the
		// standard streams, so a bad source string fails here.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
		// Starting from the project's own manifest keeps all of its other main attributes; only
		// the two titles are replaced.
		Manifest mf = new Manifest(new java.io.FileInputStream("target/classes/META-INF/MANIFEST.MF"));
		mf.getMainAttributes().put(Attributes.Name.SPECIFICATION_TITLE, title);
		mf.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_TITLE, title);
		File jar = new File(DIR, name + ".jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf)) {
			// Entry names are made relative to bin, so the class above becomes
			// sellatix/version/IfInterfaceVersion.class; toArray yields Object[], hence the casts.
			for (Object o : Files.walk(bin.toPath()).filter(Files::isRegularFile).toArray()) {
				out.putNextEntry(new JarEntry(bin.toPath().relativize((java.nio.file.Path) o).toString()));
				out.write(Files.readAllBytes((java.nio.file.Path) o));
			}
		}
		return jar;
	}

	/**
	 * The source has no package clause or imports, so it compiles only in package
	 * sellatix.version, where AbstractInterfaceVersion and InternalLayerVersion are found;
	 * iv("If", 910) gives an IfInterfaceVersion whose constructor passes version 910.
	 */
	private static String iv(String layer, int version) {
		return "public class " + layer + "InterfaceVersion extends AbstractInterfaceVersion { public " + layer
				+ "InterfaceVersion() { super(new InternalLayerVersion(\"x\", " + version + ")); } }";
	}

	@After
	public void forgetTheLoaders() {
		// Removes every loader the manager still holds, so the next test starts from an empty
		// manager.
		for (ClassLoader cl : clm.getClassLoaders()) {
			clm.removeClassLoader(cl);
		}
		// If this generic ELE jar stayed set, a later test's ONS15327 request would find it and
		// get a loader where it expects null.
		System.clearProperty("ctc.clurlELE-09.20");
	}

	@Test
	public void coreLayerFromClurlIsCheckedAndLoadsThroughTheSystemLoader() throws Exception {
		File bad = layerJar("if-old", "CTC Core", "sellatix.version.IfInterfaceVersion", iv("If", 910));
		File good = layerJar("if", "CTC Core", "sellatix.version.IfInterfaceVersion", iv("If", 920),
				"layer.Hello", "public class Hello { public Class parentLoaded() { return sellatix.version.InternalLayerVersion.class; } }");
		// A SYSTEM request must return CoreConstants.scl itself, and this also registers it as the
		// parent of later core loaders.
		ClassLoader scl = clm.getCoreClassLoader(null, NETypeEnum.NE_DONT_CARE, ClassLoaderEnum.SYSTEM, null);
		assertSame(CoreConstants.scl, scl);
		final List<Object> told = new ArrayList<Object>();
		// Records the loader passed with each notice, so the number of creations and removals can
		// be counted.
		clm.addObserver((o, cl) -> told.add(cl));

		System.setProperty("ctc.clurlIF", bad.getPath());
		try {
			// The bad jar declares 910 against the launcher's 920, so it is refused with a
			// ClassLoaderException caused by IncompatibleException.
			clm.getCoreClassLoader(null, NETypeEnum.NE_DONT_CARE, ClassLoaderEnum.IF, null);
			fail("an incompatible interface version was accepted");
		} catch (ClassLoaderException e) {
			assertTrue(e.getCause() instanceof IncompatibleException);
		}

		System.setProperty("ctc.clurlIF", good.getPath());
		ClassLoader core = clm.getCoreClassLoader(null, NETypeEnum.NE_DONT_CARE, ClassLoaderEnum.IF, null);
		assertSame(scl, core.getParent());
		// parentLoaded names a class that exists only in the parent's class path, so getting the
		// identical Class object back proves the lookup went through the SYSTEM loader.
		Object hello = core.loadClass("layer.Hello").getConstructor().newInstance();
		assertSame(sellatix.version.InternalLayerVersion.class, hello.getClass().getMethod("parentLoaded").invoke(hello));
		// A second request returns the cached loader and sends no further notice, so told still
		// holds the one creation.
		assertSame(core, clm.getCoreClassLoader(null, NETypeEnum.NE_DONT_CARE, ClassLoaderEnum.IF, null));
		assertEquals(List.of(core), told);

		// Removing the loader sends a second notice carrying the same loader, and afterwards the
		// SYSTEM loader is the only one listed.
		assertTrue(clm.removeClassLoader(core));
		assertEquals(List.of(scl), List.of(clm.getClassLoaders()));
		assertEquals(List.of(core, core), told);
	}

	/** A parent's class path drops the extensions it holds (by exact name); a parent that is no URL loader drops none. */
	@Test
	public void classPathExtensionsMissingFromTheParentAreAdded() throws Exception {
		final INameVersion md = new NameVersion("md", "1"), core = new NameVersion("CORE");
		// The extender lists only the extensions (here md) that the parent does not already hold,
		// after the core entry.
		AbstractClassPathExtender x = new AbstractClassPathExtender() {
			public INameVersion[] getClassPath(ClassLoader parent) {
				return getUniqueClassPath(parent, new INameVersion[] { md }, core);
			}
		};
		// Since Java 9 the application class loader is not a URLClassLoader, so nothing is dropped
		// and the result is core followed by md.
		assertArrayEquals(new INameVersion[] { core, md }, x.getClassPath(ClassLoader.getSystemClassLoader()));
		// The parent's only URL is lib/md_1.jar, and that name matches md at version 1, so md is
		// dropped.
		try (URLClassLoader parent = new URLClassLoader(new URL[] { new File("lib/md_1.jar").toURI().toURL() }, null)) {
			assertArrayEquals(new INameVersion[] { core }, x.getClassPath(parent));
		}
		// equalsEither accepts the bare name or the name joined with its version by an underscore,
		// and only as exact matches, which is why md_10 and mdx are rejected.
		assertTrue(md.equalsEither("md") && md.equalsEither("md_1"));
		assertFalse(md.equalsEither("md_10") || md.equalsEither("mdx"));
	}

	@Test
	public void elementLoaderIsFoundForItsNeTypeOnly() throws Exception {
		File core = layerJar("if", "CTC Core", "sellatix.version.IfInterfaceVersion", iv("If", 920));
		// Besides its own interface version, the ELE layer carries a NeProxyInterfaceVersion class
		// whose constructor takes an NE name and a version.
		File ele = layerJar("ele", "CTC ELE 15454", "sellatix.version.EleInterfaceVersion", iv("Ele", 920),
				"sellatix.version.NeProxyInterfaceVersion", "public class NeProxyInterfaceVersion extends AbstractInterfaceVersion {"
						+ " public NeProxyInterfaceVersion(String ne, Comparable v) { super(new InternalLayerVersion(\"x\", 920)); } }");
		clm.getCoreClassLoader(null, NETypeEnum.NE_DONT_CARE, ClassLoaderEnum.SYSTEM, null);
		System.setProperty("ctc.clurlIF", core.getPath());
		ClassLoader parent = clm.getCoreClassLoader(null, NETypeEnum.NE_DONT_CARE, ClassLoaderEnum.IF, null);
		// The property name joins the layer, the NE type and the NE version, so this jar is
		// offered to ONS15454 at 09.20 only.
		System.setProperty("ctc.clurlELE15454-09.20", ele.getPath());
		Comparable vo = CoreVersionUtil.instance().createNeVersionOrdinal("09.20");

		ClassLoader cl = clm.getEleClassLoader(null, NETypeEnum.ONS15454, vo);
		assertSame(parent, cl.getParent());
		assertEquals(NETypeEnum.ONS15454, ((CmsClassLoader) cl).getClassLoaderKey().getNeType());
		// No jar is set for ONS15327 and no generic ELE jar is set, so the manager returns null.
		assertNull(clm.getEleClassLoader(null, NETypeEnum.ONS15327, vo));

		CoreVersionUtil cvu = (CoreVersionUtil) CoreVersionUtil.instance();
		ClassLoader[] loaders = { cl };
		// getBestELEClassLoader keeps only the given loaders whose NE type matches, so the 15327
		// query gets an empty array.
		assertArrayEquals(loaders, cvu.getBestELEClassLoader(vo, NETypeEnum.ONS15454, "ne", loaders));
		assertEquals(0, cvu.getBestELEClassLoader(vo, NETypeEnum.ONS15327, "ne", loaders).length);
	}

	@Test
	public void eachNeTypeGetsItsOwnElementLoaderOfAVersion() throws Exception {
		clm.getCoreClassLoader(null, NETypeEnum.NE_DONT_CARE, ClassLoaderEnum.SYSTEM, null);
		System.setProperty("ctc.clurlIF", layerJar("if", "CTC Core", "sellatix.version.IfInterfaceVersion", iv("If", 920)).getPath());
		clm.getCoreClassLoader(null, NETypeEnum.NE_DONT_CARE, ClassLoaderEnum.IF, null);
		// With no NE type in its property name, this jar serves each NE type that has no jar of
		// its own.
		System.setProperty("ctc.clurlELE-09.20", layerJar("ele-any", "CTC ELE", "layer.AnyType", "public class AnyType {}").getPath());
		System.setProperty("ctc.clurlELE15454-09.20", layerJar("ele-15454", "CTC ELE 15454", "layer.Own15454", "public class Own15454 {}").getPath());
		Comparable vo = CoreVersionUtil.instance().createNeVersionOrdinal("09.20");

		ClassLoader any = clm.getEleClassLoader(null, NETypeEnum.ONS15327, vo);
		ClassLoader own = clm.getEleClassLoader(null, NETypeEnum.ONS15454, vo);
		assertNotNull(any.loadClass("layer.AnyType"));
		assertNotNull(own.loadClass("layer.Own15454"));
		assertSame(own, clm.getEleClassLoader(null, NETypeEnum.ONS15454, vo));
		// NE_DONT_CARE gets the same generic loader that ONS15327 got, so the generic layer is
		// built only once for this version.
		assertSame(any, clm.getEleClassLoader(null, NETypeEnum.NE_DONT_CARE, vo));
	}

	@Test
	public void aLockedLoaderIsRetried() throws Exception {
		clm.getCoreClassLoader(null, NETypeEnum.NE_DONT_CARE, ClassLoaderEnum.SYSTEM, null);
		System.setProperty("ctc.clurlIF", layerJar("if", "CTC Core", "sellatix.version.IfInterfaceVersion", iv("If", 920)).getPath());
		// Takes the lock that creation of the IF loader needs, directly from the default loader
		// cache, so the manager's request below must wait for it.
		ClassLoaderKey lock = ClassLoaderManager.defaultCcll.acquireLock(new ClassLoaderKey(ClassLoaderEnum.IF, null, NETypeEnum.NE_DONT_CARE));
		final ClassLoader[] got = new ClassLoader[1];
		Thread t = new Thread(() -> {
			try {
				got[0] = clm.getCoreClassLoader(null, NETypeEnum.NE_DONT_CARE, ClassLoaderEnum.IF, null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		t.start();
		// After 300 ms the thread must still be blocked; the manager waits for the lock instead of
		// failing or building a second loader.
		t.join(300);
		assertTrue("waits while another creates the loader", t.isAlive());
		ClassLoaderManager.defaultCcll.releaseLock(lock);
		t.join(5000);
		// If the waiting request threw, the thread ends through RuntimeException and got[0] stays
		// null, so the failure shows here.
		assertNotNull(got[0]);
	}

	/**
	 * The SYSTEM path in a VM whose class path is a launcher jar: a jar of
	 * another name is stored in the cache, the browser-side ctcLauncher jar
	 * makes it fetch the NE's launcher.
	 */
	@Test
	public void systemLoaderPutsTheLauncherInTheCache() throws Exception {
		File served = new File(DIR, "ne/LAUNCHER.jar");
		// The stub NE serves this built launcher jar on a free port, chosen by passing 0.
		NeStub.build(new File("target/classes"), served);
		HttpServer ne = NeStub.start(0, served);
		try {
			// Both runs must end with the same cached name: launcher-9.2.jar is stored from the
			// class path, and ctcLauncher.jar leads the child to fetch the launcher from the NE.
			for (String name : new String[] { "launcher-9.2.jar", "ctcLauncher.jar" }) {
				File jar = new File(DIR, name), cache = new File(DIR, name + "-cache");
				Files.copy(served.toPath(), jar.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
				cache.mkdirs();
				// The copied jar takes the place of target/classes on the child's class path, so
				// the launcher classes come from the jar.
				String cp = System.getProperty("java.class.path").replace(new File("target/classes").getAbsolutePath(), jar.getAbsolutePath());
				// The child runs this class's main with the cache directory and the NE's
				// host:port, and user.home points inside DIR.
				Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp,
						"-Duser.home=" + DIR.getAbsolutePath(), getClass().getName(), cache.getPath(),
						"127.0.0.1:" + ne.getAddress().getPort()).inheritIO().start();
				assertEquals(0, p.waitFor());
				// Exactly one file must be left, named by layer and version as a bootstrap jar.
				assertArrayEquals(name, new String[] { "LAUNCHER_092000.jar" }, cache.list());
			}
		} finally {
			ne.stop(0);
		}
	}

	/** The child VM of {@link #systemLoaderPutsTheLauncherInTheCache()}: cache directory, NE. */
	public static void main(String[] args) throws Exception {
		// The single cache directory is read before the SYSTEM request, so the request can store
		// the launcher jar there.
		CacheManager.instance().refresh(new String[] { args[0] });
		// Exit code 1 reports that the SYSTEM request returned some other loader, and the parent
		// test requires 0.
		if (clm.getCoreClassLoader(args[1], NETypeEnum.NE_DONT_CARE, ClassLoaderEnum.SYSTEM, null) != CoreConstants.scl) {
			System.exit(1);
		}
		System.exit(0);
	}
}
