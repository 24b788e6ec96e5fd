package sellatix.version;

/**
 * An unknown version format value.
 */
public class VersionFormatException extends Exception {
	/**
	 * Carries no message or cause; the type alone reports the failure.
	 */
	public VersionFormatException() {
		super();
	}
}
