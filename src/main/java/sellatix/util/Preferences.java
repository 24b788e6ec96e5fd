package sellatix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * The user's settings: one properties file in the user's home directory, keys
 * "&lt;path&gt;.&lt;key&gt;". A system property with the same full key overrides the file.
 */
public class Preferences {
	/** Name of the settings file in the user's home directory. */
	public static final String FILE_NAME = ".ctcrc";
	private static Preferences _instance;
	private final Properties props = new Properties();
	private final File file;

	/**
	 * A missing or unreadable file leaves the settings empty, so every getter returns its default.
	 */
	private Preferences() {
		file = new File(System.getProperty("user.home"), FILE_NAME);
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				props.load(in);
			} catch (IOException e) {
				KDebug.printStackTrace(e);
			}
		}
	}

	public static synchronized Preferences instance() {
		if (_instance == null) {
			_instance = new Preferences();
		}
		return _instance;
	}

	public String getProperty(String path, String key, String def) {
		String k = path + "." + key;
		// A -D option with the full key overrides the file.
		String v = System.getProperty(k);
		if (v == null) {
			v = props.getProperty(k);
		}
		return v == null ? def : v;
	}

	public boolean getBoolean(String path, String key, boolean def) {
		String v = getProperty(path, key, null);
		// Any set value other than "true", in any case, reads as false, not as the default.
		return v == null ? def : Boolean.parseBoolean(v.trim());
	}

	public int getInt(String path, String key, int def) {
		String v = getProperty(path, key, null);
		try {
			// A blank or non-numeric value gives the default instead of throwing. " 42 " gives 42.
			return v == null ? def : Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public boolean propertyExist(String path, String key) {
		return getProperty(path, key, null) != null;
	}

	/** @return the keys below the path, in the file and in the system properties */
	public Set<String> getKeys(String path) {
		TreeSet<String> keys = new TreeSet<String>();
		for (Properties p : new Properties[] { props, System.getProperties() }) {
			for (String k : p.stringPropertyNames()) {
				// Path "ui" turns "ui.font.size" into "font.size". The TreeSet sorts the keys and
				// drops those found in both sources.
				if (k.startsWith(path + ".")) {
					keys.add(k.substring(path.length() + 1));
				}
			}
		}
		return keys;
	}

	/** Sets a value in the file's settings; null removes it. */
	public void setProperty(String path, String key, String value) {
		// Only the file's settings change. A system property with that key still wins on reads.
		if (value == null) {
			props.remove(path + "." + key);
		} else {
			props.setProperty(path + "." + key, value);
		}
	}

	public void setBoolean(String path, String key, boolean value) {
		setProperty(path, key, String.valueOf(value));
	}

	public void setInt(String path, String key, int value) {
		setProperty(path, key, String.valueOf(value));
	}

	/** Writes the settings to the file. */
	public synchronized void store() throws IOException {
		file.getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file)) {
			props.store(out, "CTC settings");
		}
	}
}
