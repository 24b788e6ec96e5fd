package sellatix.version;

import com.cisco.ctc.core.AbstractClassPathExtender;
import com.cisco.ctc.core.INameVersion;

/**
 * The standard class path extender of the SYSTEM layer.
 * The SCL must have a CP extension class even if it does nothing: the launcher
 * needs no jars besides its own.
 */
public class LauncherClassPathExtender extends AbstractClassPathExtender {
	/**
	 * Adds nothing of its own: returns the inherited NVArrayTemplate as is.
	 */
	public INameVersion[] getClassPath(ClassLoader cl) {
		return NVArrayTemplate;
	}
}
