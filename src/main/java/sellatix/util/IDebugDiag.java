package sellatix.util;

/**
 * Implemented by KDebug objects that can dump their own diagnostics
 * (see {@link KDebug#execDebugDiag()}).
 */
public interface IDebugDiag {
	/**
	 * Each implementation chooses what state to dump.
	 */
	void dumpDiag();
}
