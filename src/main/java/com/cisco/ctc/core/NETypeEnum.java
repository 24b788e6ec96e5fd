package com.cisco.ctc.core;

/**
 * The NE types whose element jars differ. NE_DONT_CARE stands for any type;
 * it is last so that a jar name is matched against the real types first.
 */
public enum NETypeEnum {
	ONS15454("15454"),
	ONS15327("15327"),
	ONS15600("15600"),
	ONS15310CL("15310CL"),
	ONS15310MA("15310MA"),
	NE_DONT_CARE("");

	/** the type's name as it appears in jar names and manifests */
	public final String fifteenType;

	private NETypeEnum(String fifteenType) {
		this.fifteenType = fifteenType;
	}

	/**
	 * Orders NE types, null first.
	 */
	public static int compare(NETypeEnum a, NETypeEnum b) {
		if (a == b) {
			return 0;
		}
		if (a == null) {
			return -1;
		}
		// Otherwise declaration order applies, so NE_DONT_CARE sorts after every real type.
		return (b == null) ? 1 : a.compareTo(b);
	}

	/**
	 * @return the NE type named in a manifest's Implementation-Title, or NE_DONT_CARE
	 */
	public static NETypeEnum getNeTypeFromManifest(String implementationTitle) {
		if (implementationTitle != null) {
			for (NETypeEnum n : values()) {
				// NE_DONT_CARE is skipped so that only real types match, and the first in
				// declaration order wins. A title holding "15310CL" gives ONS15310CL.
				if (n != NE_DONT_CARE && implementationTitle.indexOf(n.fifteenType) >= 0) {
					return n;
				}
			}
		}
		return NE_DONT_CARE;
	}
}
