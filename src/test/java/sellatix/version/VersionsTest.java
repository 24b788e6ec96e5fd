/*
 * Tests version parsing and ordering. String forms in several formats become six-digit ordinals,
 * layer versions order by their sequence, and NGRP objects are read from manifests built in
 * memory. Two helpers build the objects under test: one goes through the comparable factory for a
 * given format, the other through the NGRP factory from manifest text.
 */
package sellatix.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.cisco.ctc.core.CoreException;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Manifest;

public class VersionsTest {
	/**
	 * A named Build-version section holding every release field; tests remove lines from it to
	 * provoke errors.
	 */
	private static final String BUILD_VERSION = "Name: Build-version\nNGRP-Major-Release: 09.20\n"
			+ "NGRP-Maintenance-Release: 010\nNGRP-Interim-Version-Number: E\nNGRP-Major-Rebuild-Designator: 05\n"
			+ "NGRP-Technology-Release-Designator: 18\nNGRP-Rebuild-Designator: 00\n";

	private static String ordinal(VersionFormatEnum format, String s) {
		// The cast expects the factory to return an internal layer version for every format used
		// here.
		return ((InternalLayerVersion) ComparableFactory.createComparable("x", format, s)).getLayerVersionString();
	}

	private static Ngrp ngrp(String main, String section) throws IOException, CoreException {
		// main ends in a newline, so the added one leaves the blank line that ends the main
		// section. section then parses as a named section, and "cp" is the class path that
		// getManifestClassPath reads back.
		String text = "Manifest-Version: 1.0\n" + main + "\n" + section;
		return (Ngrp) NgrpFactory.createNgrp(new Manifest(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))), "cp");
	}

	/** Each string form of 9.2 gives the same ordinal. */
	@Test
	public void stringFormsParseToTheirOrdinal() {
		assertEquals(0, ComparableFactory.createNeComparable("09.20-010E-05.18")
				.compareTo(ComparableFactory.createManifestComparable("09.20-010E-05.18")));
		// Missing digits are padded with zeros to six: 09.20 gives 092000 and internal 9 gives
		// 090000, while internal 09200123 is cut to 092001. Suffixes such as -SP1 and the jar name
		// around the version are dropped.
		assertEquals("092000", ordinal(VersionFormatEnum.NE, "09.20-SP1"));
		assertEquals("010508", ordinal(VersionFormatEnum.NE, "01.05.08-SP1"));
		assertEquals("092010", ordinal(VersionFormatEnum.MANIFEST_FULL_VERSION, "09.201-010E-05.18"));
		assertEquals("092000", ordinal(VersionFormatEnum.INTERNAL, "0920"));
		assertEquals("090000", ordinal(VersionFormatEnum.INTERNAL, "9"));
		assertEquals("092001", ordinal(VersionFormatEnum.INTERNAL, "09200123"));
		assertEquals("105000", ordinal(VersionFormatEnum.DOTTED, "10.5"));
		assertEquals("092000", ordinal(VersionFormatEnum.FILE_NAME, "LAUNCHER_092000.jar"));
		assertEquals("092000", ordinal(VersionFormatEnum.FILE_NAME, "ELE_09.20.jar"));
		assertEquals("092000", ordinal(VersionFormatEnum.ELE_MULTI_CLASSPATH_PROPERTY, "ctc.clurlELE-09.20"));
	}

	@Test
	public void malformedStringsAreRefused() {
		// Each row pairs a format with an input it must refuse: null, a missing dot, too many
		// parts, a one-digit minor, a foreign layer prefix, a non-jar suffix and no version at
		// all.
		Object[][] bad = { { VersionFormatEnum.NE, null }, { VersionFormatEnum.NE, "0920-SP1" },
				{ VersionFormatEnum.NE, "09.20.01.1-SP1" }, { VersionFormatEnum.DOTTED, "9.2" },
				{ VersionFormatEnum.ELE_MULTI_CLASSPATH_PROPERTY, "ctc.clurlIF-09.20" },
				{ VersionFormatEnum.FILE_NAME, "LAUNCHER_092000.zip" }, { VersionFormatEnum.FILE_NAME, "LAUNCHER.jar" } };
		for (Object[] b : bad) {
			// The input doubles as the failure message, so a failing row names itself.
			assertThrows((String) b[1], IllegalArgumentException.class, () -> ordinal((VersionFormatEnum) b[0], (String) b[1]));
		}
		// the bootstrap jar names rely on a NumberFormatException for a version that is no number
		assertThrows(NumberFormatException.class, () -> ordinal(VersionFormatEnum.INTERNAL, "09x0"));
	}

	@Test
	public void internalLayerVersionOrder() throws Exception {
		InternalLayerVersion v92 = new InternalLayerVersion("launcher", 92000, "092000");
		// major versions are scaled by 100; names do not take part in the order, only in equality
		assertEquals(0, new InternalLayerVersion("if", 920).compareTo(v92));
		assertFalse(new InternalLayerVersion("if", 920).equals(v92));
		assertEquals(new InternalLayerVersion("launcher", 920), v92);
		assertEquals(0, new InternalLayerVersion("x", 1000000).compareTo(new InternalLayerVersion("x", 9999)));
		// Built with a name only, it is unavailable and sorts first with sequence -1.
		InternalLayerVersion unavailable = new InternalLayerVersion("x");
		assertTrue(unavailable.isUnavailable());
		List<Comparable> l = Arrays.asList(new InternalLayerVersion("x", 92001), v92, unavailable, new InternalLayerVersion("x", 910));
		l.sort(null);
		// toString upper-cases the name, and 910 appears scaled to 91000.
		assertEquals("[X.v.-1, X.v.91000, LAUNCHER.v.92000, X.v.92001]", l.toString());
		assertTrue("a null version is less than any", v92.compareTo(null) > 0);

		// a version from another class loader (another layer's jar) compares by its sequence
		try (URLClassLoader other = new URLClassLoader(new URL[] { new File("target/classes").toURI().toURL() }, null)) {
			// The loader has no parent, so this loads a separate InternalLayerVersion class, and
			// v93 cannot be cast to v92's type.
			Object v93 = other.loadClass(InternalLayerVersion.class.getName()).getConstructor(String.class, int.class)
					.newInstance("launcher", 93000);
			assertTrue(v92.compareTo(v93) < 0);
		}

		// a version made from another keeps its order and the string it was parsed from
		Comparable manifest = ComparableFactory.createManifestComparable("09.20-010E-05.18");
		InternalLayerVersion asIf = (InternalLayerVersion) ComparableFactory.createComparable("if", manifest);
		assertEquals("if", asIf.getLayerName());
		assertEquals(0, asIf.compareTo(manifest));
		assertEquals("09.20-010E-05.18", asIf.getOriginalVersionStr());
	}

	@Test
	public void ngrpFromManifests() throws Exception {
		String main = "Specification-Title: CTC Launcher\nSpecification-Version: 09.20-010E-05.18\n"
				+ "Implementation-Title: CTC Launcher 15454\nImplementation-Version: 2026/12/10 17:43:29\n";
		Ngrp n = ngrp(main, BUILD_VERSION);
		// Built from the Build-version fields 09.20, 010, E, 05, 18 and 00.
		assertEquals("09.20(010.E05)1800", n.getExternalCustomerVisibleFormat());
		assertEquals("09.20-010E-05.18", n.getFullVersionFormat());
		assertEquals("09.20", n.getMajorMaintenanceFormat());
		assertEquals(0, n.getManifestVersionOrdinal().compareTo(ComparableFactory.createNeComparable("09.20")));
		assertEquals("2026/12/10 17:43:29", n.getRebuildDate());
		assertEquals("cp", n.getManifestClassPath());

		// without the Build-version section: unknown fields, the version still read, a bad one tolerated
		n = ngrp(main, "");
		// Each unknown field shows as question marks.
		assertEquals("???(???.??????)??????", n.getExternalCustomerVisibleFormat());
		assertEquals(0, n.getManifestVersionOrdinal().compareTo(ComparableFactory.createNeComparable("09.20")));
		assertNull(ngrp("Specification-Version: bad\n", "").getManifestVersionOrdinal());
		// with it, a bad version and a missing attribute are errors
		assertThrows(IllegalArgumentException.class, () -> ngrp("Specification-Version: bad\n", BUILD_VERSION));
		assertThrows(NgrpFactory.AttrNotPresentException.class,
				() -> ngrp(main, BUILD_VERSION.replace("NGRP-Rebuild-Designator: 00\n", "")));
		// Specification-Version 1.0: the version follows the '-' of the Implementation-Version
		n = ngrp("Specification-Version: 1.0\nImplementation-Version: R-09.20\n", BUILD_VERSION);
		assertEquals("09.20-XXXX-00.00", n.getFullVersionFormat());

		// an NGRP of release fields only: no version, which orders first, and no date, which reads as now
		Ngrp fields = new Ngrp("09.20", "010", "E", "05", "18", "00");
		// fields has no manifest version, so it orders before n, whichever side the comparison
		// starts from.
		assertTrue(fields.compareTo(n) < 0 && n.compareTo(fields) > 0);
		// With no rebuild date, the date read back is within a minute of now.
		assertTrue(System.currentTimeMillis() - fields.getRebuildDateAsDate().getTime() < 60000);
	}
}
