package sellatix.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.nio.file.Files;
import java.security.CodeSource;

/**
 * Makes sure the user's Java policy file grants the locally installed launcher's
 * code base the permissions a launch needs (see {@link KEMC#EID_UNABLE_TO_LAUNCH_CTC}).
 */
public class PolicyTool {
	private static final KDebug db = new KDebug("PolicyTool");
	/** The user's policy file, in the home directory. */
	public static final String POLICY_FILE = ".java.policy";

	private PolicyTool() {}

	/**
	 * Adds an AllPermission grant for the launcher's code base when it is the
	 * launcher installed on this machine (a file), unless the policy file has one.
	 * A code base on the network is never granted: the user gives it its
	 * permissions as the installation instructions say (EID-1001).
	 */
	public static void run() {
		// getCodeSource may return null. Only a file URL gets past this check.
		CodeSource cs = PolicyTool.class.getProtectionDomain().getCodeSource();
		URL codeBase = (cs == null) ? null : cs.getLocation();
		if (codeBase == null || !"file".equals(codeBase.getProtocol())) {
			db.println("no local code base (" + codeBase + "), policy file left alone");
			return;
		}
		File policy = new File(System.getProperty("user.home"), POLICY_FILE);
		String grant = "grant codeBase \"" + codeBase + "\"";
		try {
			// Only this exact grant text counts as present. Once it has been written, later runs
			// append nothing.
			if (policy.exists() && new String(Files.readAllBytes(policy.toPath())).contains(grant)) {
				if (db.on()) db.println(policy + " already grants " + codeBase);
				return;
			}
			// Append mode keeps the user's existing grants. The leading newline keeps the new
			// block off the file's last line.
			try (Writer w = new FileWriter(policy, true)) {
				w.write("\n" + grant + " {\n\tpermission java.security.AllPermission;\n};\n");
			}
			db.println("added AllPermission for " + codeBase + " to " + policy);
		} catch (IOException e) {
			db.severe("cannot update " + policy + ": " + e);
			KDebug.printStackTrace(e);
		}
	}
}
