package sellatix.util;

/**
 * An error message of the catalog: its number and its text (a {@link java.text.MessageFormat} pattern).
 */
public class EID {
	private final int number;
	private final String text;

	public EID(int number, String text) {
		this.number = number;
		this.text = text;
	}

	/** @return the prefix of the message key */
	protected String prefix() {
		// Overridable so a subclass can key the same numbers under another prefix, e.g. 1000 gives
		// "EID-1000".
		return "EID-";
	}

	/** @return the message key and the text, e.g. "EID-1000\n..." */
	public String getComposedMessage() {
		return MsgMgr.composeMsg(prefix() + number, text);
	}
}
