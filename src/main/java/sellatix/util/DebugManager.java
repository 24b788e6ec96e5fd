package sellatix.util;

import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Owns the root of the KDebug tree ({@link KDebug#root}) and the print streams it
 * writes to (System.out when there is none); executes debug commands on the tree
 * and keeps their history in the {@link Preferences}.
 */
public class DebugManager {
	private static final String PREF_PATH = "ctc";
	private static final String PREF_BOOT_DEBUG = "boot.debug";
	private static final String PREF_DBGWIN = "ctc.dbgwin";
	private static final String PREF_HISTORY = "history";
	private static final int MAX_HISTORY = 20;
	private static final int MAX_KEPT = 50;
	private static final int TABLE_COLS = 3;
	private static final int TABLE_COL_WIDTH = 26;
	private static DebugManager _instance;

	private final List<PrintStream> streams = new ArrayList<PrintStream>();
	private boolean excToSysOut = true;
	private final Root dbRoot;

	private DebugManager() {
		dbRoot = new Root();
		// The root is installed as soon as the manager exists, so instance() must run before code
		// relies on KDebug.root.
		KDebug.root = dbRoot;
	}

	/** Creates the manager on first use and installs its root as {@link KDebug#root}. */
	public static synchronized DebugManager instance() {
		if (_instance == null) {
			_instance = new DebugManager();
		}
		return _instance;
	}

	/** Shows the debug window when the "ctc.boot.debug" setting is on. */
	public static void displayDebugWindow() {
		if (Preferences.instance().getBoolean(PREF_PATH, PREF_BOOT_DEBUG, false)) {
			DebugWindow.instance().display();
		}
	}

	public static void printStackTrace(Throwable e) {
		instance().dbRoot.rootPrintStackTrace(e);
	}

	public Root getRoot() {
		return dbRoot;
	}

	public void addPrintStream(PrintStream ps) {
		addPrintStream(ps, true);
	}

	/**
	 * @param dumpVital true to first write the kept severe and warning messages to the new stream
	 */
	public void addPrintStream(PrintStream ps, boolean dumpVital) {
		if (dumpVital) {
			// The kept messages are printed from a snapshot, outside the list lock; a stream that
			// is already registered is not added twice.
			for (String s : copy(dbRoot.vital)) {
				ps.println(s);
			}
		}
		synchronized (streams) {
			if (!streams.contains(ps)) {
				streams.add(ps);
			}
		}
	}

	public void removePrintStream(PrintStream ps) {
		synchronized (streams) {
			streams.remove(ps);
		}
	}

	/** @return whether exceptions are also written to System.out */
	public boolean getExcToSysOut() {
		return excToSysOut;
	}

	public void setExcToSysOut(boolean b) {
		excToSysOut = b;
	}

	/** Applies a command line to the tree, e.g. "Ssh set", and remembers it in the history. */
	public void exec(String line) {
		StringTokenizer st = new StringTokenizer(line);
		// Splits on whitespace. A blank line gives no tokens, is still passed to the root, and is
		// not remembered.
		String[] args = new String[st.countTokens()];
		for (int i = 0; i < args.length; i++) {
			args[i] = st.nextToken();
		}
		// Even a command the tree does not know is remembered.
		if (!dbRoot.apply(args, 0)) {
			dbRoot.display("Unknown command: " + line);
		}
		if (args.length > 0) {
			remember(line.trim());
		}
	}

	/** @return the command history, oldest first */
	public List<String> loadHistory() {
		List<String> l = new ArrayList<String>();
		// Entries are separated by newlines; empty pieces are dropped, so the "" default gives an
		// empty list.
		for (String s : Preferences.instance().getProperty(PREF_DBGWIN, PREF_HISTORY, "").split("\n")) {
			if (s.length() > 0) {
				l.add(s);
			}
		}
		return l;
	}

	private void remember(String line) {
		List<String> l = loadHistory();
		// A repeated command moves to the end, and beyond 20 entries the oldest are dropped. A
		// failed store is only logged.
		l.remove(line);
		l.add(line);
		while (l.size() > MAX_HISTORY) {
			l.remove(0);
		}
		Preferences prefs = Preferences.instance();
		prefs.setProperty(PREF_DBGWIN, PREF_HISTORY, String.join("\n", l));
		try {
			prefs.store();
		} catch (IOException e) {
			printStackTrace(e);
		}
	}

	/** Writes a line to every print stream; an exception also to System.out if excToSysOut is set. */
	private void write(String s, boolean exc) {
		synchronized (streams) {
			// With no stream registered, output goes to System.out alone.
			if (streams.isEmpty()) {
				System.out.println(s);
				return;
			}
			for (PrintStream ps : streams) {
				ps.println(s);
			}
			// When asked, an exception also goes to System.out, unless System.out is already a
			// stream, which would print it twice.
			if (exc && excToSysOut && !streams.contains(System.out)) {
				System.out.println(s);
			}
		}
	}

	private static <T> void keep(LinkedList<T> list, T o) {
		synchronized (list) {
			list.add(o);
			// Keeps at most the 50 newest entries.
			if (list.size() > MAX_KEPT) {
				list.removeFirst();
			}
		}
	}

	private static <T> List<T> copy(LinkedList<T> list) {
		synchronized (list) {
			// The snapshot is taken under the list's lock, so callers can iterate and print
			// without holding it.
			return new ArrayList<T>(list);
		}
	}

	private static String trace(Throwable e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString().stripTrailing();
	}

	/**
	 * Root of the KDebug tree: writes all output of the tree and keeps the recent
	 * exceptions and severe/warning messages.
	 */
	public class Root extends KDebug {
		public static final String HdumpVitalMessages = "Display the recent severe and warning messages";
		public static final String HdumpExceptions = "Display the recent exceptions";
		public static final String HdumpDiag = "Diagnostic dump of all objects";
		private final LinkedList<String> vital = new LinkedList<String>();
		private final LinkedList<Throwable> exceptions = new LinkedList<Throwable>();

		Root() {
			super("Root");
		}

		public void display(String s) {
			write(s, false);
		}

		public void display(String prefix, String s) {
			write(prefix == null || prefix.length() == 0 ? s : prefix + " - " + s, false);
		}

		/**
		 * Lays items out in rows of 3, each "  " plus the item padded to 26 characters. With 4
		 * items: one full row, then the fourth alone with trailing spaces stripped. An item of 26
		 * characters or more gets no padding.
		 */
		void printTable(Iterator iter) {
			StringBuilder b = new StringBuilder();
			for (int n = 1; iter.hasNext(); n++) {
				String s = "  " + iter.next();
				b.append(s);
				if (n % TABLE_COLS == 0) {
					display(b.toString());
					b.setLength(0);
				} else {
					for (int i = s.length(); i < TABLE_COL_WIDTH; i++) {
						b.append(' ');
					}
				}
			}
			if (b.length() > 0) {
				display(b.toString().stripTrailing());
			}
		}

		public void rootPrintStackTrace(Throwable e) {
			keep(exceptions, e);
			write(trace(e), true);
		}

		protected void preLogMessage(KDebug kdb, LogLevel level, String message) {
			// Only WARNING and above are kept, for dumpVitalMessages and for newly added streams.
			if (level.intValue() >= LogLevel.WARNING.intValue()) {
				keep(vital, level + " " + kdb.getFullName() + ": " + message);
			}
		}

		public final void dumpVitalMessages() {
			List<String> l = copy(vital);
			display("-------------- Severe and warning messages (" + l.size() + ")");
			for (String s : l) {
				display(s);
			}
		}

		public final void dumpDiag() {
			execDebugDiag();
		}

		public final void dumpExceptions() {
			List<Throwable> l = copy(exceptions);
			display("-------------- Exceptions (" + l.size() + ")");
			for (Throwable t : l) {
				// Each exception goes through write with exc set, so excToSysOut applies to this
				// dump as well.
				write(trace(t), true);
			}
		}
	}
}
