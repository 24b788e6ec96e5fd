package com.cisco.ctc.core;

/**
 * Identifies a CTC bootstrap jar by its layer, NE type and version. Its
 * string form is the jar's file name in the cache.
 */
public class CtcBootstrapJar {
	private final ClassLoaderEnum clEnum;
	private final NETypeEnum neType;
	/**
	 * Not final because setVersion fills it in from the manifest. Set it before the object is used
	 * as a hash key, since hashCode depends on it.
	 */
	private Comparable version;

	public CtcBootstrapJar(ClassLoaderEnum clEnum, NETypeEnum neType, Comparable version) {
		this.clEnum = clEnum;
		// A null NE type becomes NE_DONT_CARE, so equals, hashCode and toString never see null
		// here.
		this.neType = (neType == null) ? NETypeEnum.NE_DONT_CARE : neType;
		this.version = version;
	}

	public ClassLoaderEnum getClEnum() {
		return clEnum;
	}

	public NETypeEnum getNeType() {
		return neType;
	}

	public Comparable getVersion() {
		return version;
	}

	/**
	 * Sets a version read from the jar's manifest.
	 */
	public void setVersion(Comparable version) {
		this.version = version;
	}

	public boolean equals(Object o) {
		if (!(o instanceof CtcBootstrapJar)) {
			return false;
		}
		CtcBootstrapJar b = (CtcBootstrapJar) o;
		// Versions match by compareTo, not equals. hashCode uses the version's string form for the
		// same reason.
		return clEnum == b.clEnum && neType == b.neType
				&& (version == null ? b.version == null : b.version != null && version.compareTo(b.version) == 0);
	}

	public int hashCode() {
		return clEnum.hashCode() * 31 + neType.hashCode() * 7 + (version == null ? 0 : CoreVersionUtil.instance().toString(version).hashCode());
	}

	/**
	 * @return the cache file name without ".jar": prefix, NE type, '_', 6 digit version
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder(clEnum.jarPrefix).append(neType.fifteenType);
		if (version != null) {
			sb.append('_').append(CoreVersionUtil.instance().toString(version));
		}
		return sb.toString();
	}
}
