package sellatix.version;

/**
 * The interface version of the SYSTEM layer (the launcher). A core (IF) layer
 * runs on this launcher when its interface version is equal.
 */
public class LauncherInterfaceVersion extends AbstractInterfaceVersion {
	/** The launcher interface of release 9.20. */
	public static final int VERSION = 920;

	/**
	 * Pairs VERSION with the LAUNCHER layer; a core is accepted only on an equal version.
	 */
	public LauncherInterfaceVersion() {
		super(new InternalLayerVersion(InternalLayerVersion.LAUNCHER, VERSION));
	}
}
