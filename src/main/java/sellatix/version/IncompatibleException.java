package sellatix.version;

/**
 * A layer is incompatible with its parent or its NE.
 */
public class IncompatibleException extends Exception {
	/**
	 * The message is the only detail carried; no cause is attached.
	 */
	public IncompatibleException(String msg) {
		super(msg);
	}
}
