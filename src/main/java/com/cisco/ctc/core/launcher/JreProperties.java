package com.cisco.ctc.core.launcher;

import sellatix.util.KDebug;
import sellatix.util.KEMC;
import sellatix.util.KErrorMsg;
import sellatix.util.Preferences;
import sellatix.util.WID;

import com.cisco.ctc.core.ClassLoaderEnum;
import com.cisco.ctc.core.CoreVersionUtil;
import com.cisco.ctc.core.JreReqs;
import com.cisco.ctc.core.JreVersion;
import com.cisco.ctc.core.NETypeEnum;
import com.cisco.ctc.core.cache.CacheManager;
import com.cisco.ctc.core.cache.CtcCachedFile;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.JOptionPane;

/**
 * The JREs known to the launcher (the running one and those kept in the
 * settings ctc.jre.paths, ';'-separated java homes; the chosen one in
 * ctc.jre.selected) and the choice of one for a CTC version.
 */
public class JreProperties {
	private static final KDebug db = new KDebug("JreProperties");
	private static final JreProperties instance = new JreProperties();
	private static final String CTC = "ctc";
	private static final String PATHS = "jre.paths";
	private static final String SELECTED = "jre.selected";
	/** node of the remembered WID-1042 answers, keyed by JRE version */
	private static final String ACCEPTED = "ctc.jre.accepted";
	private final Preferences prefs = Preferences.instance();

	private JreProperties() {
	}

	public static JreProperties instance() {
		return instance;
	}

	/** @return the known JREs, version to java home, the running one first */
	public Map<JreVersion, String> getJres() {
		Map<JreVersion, String> m = new LinkedHashMap<JreVersion, String>();
		// The running JRE always comes first, so it wins ties and is tried first below.
		m.put(JreVersion.USER_VERSION, System.getProperty("java.home"));
		// An empty setting splits to one empty entry, which the length check skips.
		for (String p : prefs.getProperty(CTC, PATHS, "").split(";")) {
			if (p.length() > 0) {
				try {
					JreVersion v = readVersion(p);
					// A later home whose version is already present is dropped, so the first
					// listed home keeps that version.
					if (!m.containsKey(v)) m.put(v, p);
				} catch (IOException e) {
					// An unreadable home is skipped for this call only and stays in the settings.
					if (db.on()) db.println("ignoring JRE " + p + ": " + e);
				}
			}
		}
		return m;
	}

	/** @return the version of the JRE in the java home, from its release file */
	public static JreVersion readVersion(String home) throws IOException {
		Properties p = new Properties();
		InputStream in = new FileInputStream(new File(home, "release"));
		try {
			p.load(in);
		} finally {
			in.close();
		}
		String v = p.getProperty("JAVA_VERSION");
		if (v == null) {
			throw new IOException("No JAVA_VERSION in " + new File(home, "release"));
		}
		// Quotes are stripped, so JAVA_VERSION="17.0.2" gives 17.0.2.
		return new JreVersion(v.replace("\"", "").trim());
	}

	/** Adds the JRE in the java home to the known ones. */
	public JreVersion addJre(String home) throws IOException {
		JreVersion v = readVersion(home);
		String paths = prefs.getProperty(CTC, PATHS, "");
		// Wrapping both in ';' matches whole entries only, so home /a/jre is not found inside
		// /a/jre2.
		if (!(";" + paths + ";").contains(";" + home + ";")) {
			prefs.setProperty(CTC, PATHS, paths.length() == 0 ? home : paths + ";" + home);
		}
		return v;
	}

	/** Makes the JRE in the java home the one CTC runs with. */
	public void setSelected(String home) {
		// Not checked; a home not among the known JREs makes getSelectedJre return null.
		prefs.setProperty(CTC, SELECTED, home);
	}

	/** @return the JRE chosen in the settings, or null */
	public JreVersion getSelectedJre() {
		String home = prefs.getProperty(CTC, SELECTED, null);
		for (Map.Entry<JreVersion, String> e : getJres().entrySet()) {
			// With no selection home is null, no entry matches, and null is returned.
			if (e.getValue().equals(home)) return e.getKey();
		}
		return null;
	}

	/** @return the java home of the known JRE, or null */
	public String getJrePath(JreVersion jre) {
		return getJres().get(jre);
	}

	/** @return the JRE requirements of the cached CTC launcher of that version */
	public JreReqs getJreReqs(Comparable ctcVersion) throws IOException {
		CtcCachedFile f = CacheManager.instance().retrieve(NETypeEnum.NE_DONT_CARE, ClassLoaderEnum.SYSTEM, ctcVersion);
		if (f == null) {
			throw new IOException("No cached CTC launcher " + CoreVersionUtil.instance().prettyDottedString(ctcVersion));
		}
		try {
			return CoreVersionUtil.instance().getJreReqs(f.file.toURI().toURL());
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Cannot read the JRE requirements of " + f.getPath() + ": " + e, e);
		}
	}

	public JreVersion getCtcJreVersion(Comparable ctcVersion) throws IOException {
		// No parent component, so any dialog is unparented.
		return getCtcJreVersion(null, ctcVersion);
	}

	/**
	 * @return the JRE for that CTC version: the chosen one if it meets the
	 * version's requirements, else a tested one, else (after WID-1042) an
	 * untested one; null when none fits or the user declines
	 */
	public JreVersion getCtcJreVersion(Component parent, Comparable ctcVersion) throws IOException {
		JreReqs reqs = getJreReqs(ctcVersion);
		JreVersion best = getSelectedJre();
		// The chosen JRE is kept only if it meets the requirements; otherwise the known JREs are
		// searched.
		if (best != null && !reqs.meetsReqs(best)) best = null;
		if (best == null) {
			// A tested JRE wins at once, even over an earlier one that only meets the
			// requirements; otherwise the first that meets them is kept.
			for (JreVersion j : getJres().keySet()) {
				if (reqs.isTested(j)) {
					best = j;
					break;
				}
				if (best == null && reqs.meetsReqs(j)) best = j;
			}
		}
		if (db.on()) db.println("JRE for " + reqs + ": " + best);
		if (best != null && !reqs.isTested(best)) {
			// The user is asked once per untested version; the answer is set before the store, so
			// a failed store loses it only across runs.
			if (!prefs.propertyExist(ACCEPTED, best.getVersion())) {
				setAccepted(best, confirm(parent, KEMC.WID_JRE_VERSION_NOT_RECOMMENDED_P1, best));
				try {
					prefs.store();
				} catch (IOException e) {
					if (db.on()) db.println("cannot keep the answer: " + e);
				}
			}
			// A declined or earlier-declined version yields null.
			if (!prefs.getBoolean(ACCEPTED, best.getVersion(), false)) best = null;
		}
		return best;
	}

	/** Remembers the user's answer to WID-1042 for the JRE. */
	public void setAccepted(JreVersion jre, boolean ok) {
		prefs.setBoolean(ACCEPTED, jre.getVersion(), ok);
	}

	/** Asks the warning as a yes/no question; yes when headless (nobody to ask). */
	static boolean confirm(Component parent, WID wid, Object arg) {
		// A headless run counts as yes, so an untested JRE is accepted without asking.
		return GraphicsEnvironment.isHeadless()
				|| JOptionPane.showConfirmDialog(parent, KErrorMsg.getString(wid, arg), "Warning",
						JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
	}
}
