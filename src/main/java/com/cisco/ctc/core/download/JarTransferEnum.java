package com.cisco.ctc.core.download;

/**
 * The forms in which an NE serves a jar, at /fs/&lt;name&gt;.&lt;uriSuffix&gt;.
 */
public class JarTransferEnum {
	public enum Type {
		/**
		 * NONE is in neither preference list; it is used for a URL fetched as it is.
		 */
		NONE("jar", false),
		/**
		 * JAR and GZIP_ONLY_WITH_NE_TYPE use the NE-specific name, so they are skipped when no NE
		 * type is given.
		 */
		JAR("jar", true),
		JAR_NO_NETYPE("jar", false),
		GZIP_ONLY("jar.gz", false),
		GZIP_ONLY_WITH_NE_TYPE("jar.gz", true),
		PACK200_ONLY("jar.pack", false),
		PACK200_AND_GZIP("jar.pack.gz", false);

		public final String uriSuffix;
		/** whether the jar name carries the NE type */
		public final boolean neTypePartOfJarName;

		Type(String uriSuffix, boolean neTypePartOfJarName) {
			this.uriSuffix = uriSuffix;
			this.neTypePartOfJarName = neTypePartOfJarName;
		}
	}

	private JarTransferEnum() {
	}

	/** @return the order to try for a non-core jar: plain jars first */
	public static Type[] getPreferredTypes() {
		// Each call returns a new array, so callers may change it.
		return new Type[] {Type.JAR, Type.JAR_NO_NETYPE, Type.GZIP_ONLY_WITH_NE_TYPE, Type.GZIP_ONLY, Type.PACK200_AND_GZIP, Type.PACK200_ONLY};
	}

	/** @return the order to try for a core jar: compressed forms first */
	public static Type[] getCoreCompressionPreferredTypes() {
		return new Type[] {Type.PACK200_AND_GZIP, Type.PACK200_ONLY, Type.GZIP_ONLY_WITH_NE_TYPE, Type.GZIP_ONLY, Type.JAR, Type.JAR_NO_NETYPE};
	}
}
