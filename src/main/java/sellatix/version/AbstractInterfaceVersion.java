package sellatix.version;

import com.cisco.ctc.core.VersionOrdinalComparator;

/**
 * The interface version of a layer: a layer is compatible with another layer
 * of equal interface version. Each layer's jar holds its subclass
 * (sellatix.version.&lt;layer prefix&gt;InterfaceVersion).
 */
public abstract class AbstractInterfaceVersion {
	private final Comparable version;

	protected AbstractInterfaceVersion(Comparable version) {
		this.version = version;
	}

	public Comparable getVersion() {
		return version;
	}

	/**
	 * @return whether both versions are equal (they may come from different class loaders)
	 */
	public boolean isCompatibleWith(AbstractInterfaceVersion other) {
		Comparable v = other.getVersion();
		// Two null versions are compatible and a single null is not; otherwise only the ordinals
		// must match.
		if (version == null || v == null) {
			return version == v;
		}
		return VersionOrdinalComparator.compareVersionOrdinals(version, v) == 0;
	}

	public String toString() {
		return getClass().getName() + "[" + version + "]";
	}
}
