/*
 * Detects the platform once at class load; a missing os.name property reads as empty, so isWin9x
 * is then false.
 */
package sellatix.util;

public class CtcRuntime {
	private static final String os = System.getProperty("os.name", "");
	/** True on Windows 95, 98 and Me. */
	public static final boolean isWin9x = os.startsWith("Windows 9") || os.equals("Windows Me");

	private CtcRuntime() {}
}
