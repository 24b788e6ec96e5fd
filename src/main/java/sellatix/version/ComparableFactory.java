package sellatix.version;

import sellatix.util.KDebug;

/**
 * Creates the version ordinals (InternalLayerVersions) of layers, NEs and manifests
 * from their string forms (see VersionFormatFactory) or from another version.
 */
public final class ComparableFactory {
	private static final KDebug db = new KDebug("ComparableFactory");

	private ComparableFactory() {
	}

	/**
	 * @return the version of the layer (or type) name, parsed in the given format
	 * @throws IllegalArgumentException when the version does not have the format
	 *         (NumberFormatException when it is no number)
	 */
	public static Comparable createComparable(String name, VersionFormatEnum format, String version) {
		// The constructor scales values under 10000 by 100, so a parsed "0920" gives 92000 and
		// "092000" stays 92000; anything above 999900 is clamped.
		String seq = VersionFormatFactory.parseIntoString(format, version);
		Comparable c = new InternalLayerVersion(name, Integer.parseInt(seq), version);
		if (db.on()) db.println(format + " '" + version + "' -> " + c);
		return c;
	}

	/**
	 * @return the same version carrying another layer (or type) name; null stays null
	 */
	public static Comparable createComparable(String name, Comparable version) {
		// Keeps the sequence and the original string; only the name changes.
		return (version == null) ? null : new InternalLayerVersion(name, version);
	}

	/**
	 * The ordinal of a manifest's Specification-Version, e.g. 09.20-010E-05.18 gives 092000.
	 * That full version is the launcher's (and its NE's) software version, so it
	 * carries the SYSTEM layer's name, like the launcher jars in the cache.
	 */
	public static Comparable createManifestComparable(String fullVersion) {
		return createComparable(InternalLayerVersion.LAUNCHER, VersionFormatEnum.MANIFEST_FULL_VERSION, fullVersion);
	}

	/**
	 * The ordinal of an NE's full software version (e.g. 09.20-010E-05.18 or 01.05.08-SP1).
	 */
	public static Comparable createNeComparable(String neVersion) {
		return createComparable(InternalLayerVersion.NE, VersionFormatEnum.NE, neVersion);
	}
}
