package sellatix.util;

/**
 * A warning message of the catalog.
 */
public class WID extends EID {
	public WID(int number, String text) {
		super(number, text);
	}

	/**
	 * Prefix that marks an identifier as a warning.
	 */
	protected String prefix() {
		return "WID-";
	}
}
