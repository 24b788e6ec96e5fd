/*
 * Exercises DebugManager's command interpreter on the program's own KDebug objects. The class
 * points user.home at a temporary folder and initialises the launcher and managers so their debug
 * objects exist. Each test captures output through a print stream added before it and removed
 * after it. exec clears the capture, runs each line in turn and returns everything printed. The
 * tests cover listing, traces, log levels, answers to bad commands, kept warnings and exceptions,
 * and the command history saved in the settings file.
 */
package sellatix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.cisco.ctc.core.ClassLoaderManager;
import com.cisco.ctc.core.download.DownloadManager;
import com.cisco.ctc.core.launcher.Launcher;

public class DebugManagerTest {
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();
	private static DebugManager dbm;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	private final PrintStream ps = new PrintStream(out, true);

	@BeforeClass
	public static void tree() throws Exception {
		// Must precede every manager's creation so the settings file and the cache go under the
		// temporary folder; the dump below expects .ctc/cache there.
		System.setProperty("user.home", home.getRoot().getPath());
		Launcher.init();
		ClassLoaderManager.instance();
		DownloadManager.instance();
		// Loading the class runs its static initializer, so its Socks debug object exists for the
		// commands below.
		Class.forName("sellatix.util.proxy.Socks");
		dbm = DebugManager.instance();
	}

	@Before
	public void listen() {
		dbm.addPrintStream(ps, false);
	}

	@After
	public void stop() {
		dbm.removePrintStream(ps);
	}

	private String exec(String... lines) {
		// Reset so the result holds only this call's output.
		out.reset();
		for (String l : lines) {
			dbm.exec(l);
		}
		return out.toString();
	}

	/** Typed commands reach the program's KDebug objects below root, as the window sends them. */
	@Test
	public void commandsApplyToTheProgramsTree() {
		String list = exec("list");
		for (String name : new String[] { "Launcher", "CacheManager", "ClassLoaderManager", "DownloadManager" }) {
			assertTrue(name + " in " + list, list.contains(name));
		}
		String cache = exec("list Cache");
		// A name argument filters the list: "Cache" matches CacheManager but not DownloadManager.
		assertTrue(cache, cache.contains("CacheManager") && !cache.contains("DownloadManager"));
		assertTrue(exec("help").contains("setLogLevel String"));
		assertTrue(exec("CacheManager set").contains("CacheManager - trace=true"));
		assertTrue(exec("CtcProxyFactory Socks set").contains("CtcProxyFactory.Socks - trace=true"));
		String set = exec("listSetKeys");
		// Keys set by the earlier set commands are marked with '*'.
		assertTrue(set, set.contains("*CacheManager") && set.contains("*Socks") && !set.contains("*DownloadManager"));
		assertTrue(exec("CacheManager setLogLevel FINEST", "CacheManager showLogLevel").contains("CacheManager-->FINEST"));
		// "loaderman" finds ClassLoaderManager, so the match ignores case.
		assertTrue(exec("grep loaderman").contains("ClassLoaderManager"));
		assertTrue(exec("treeList").contains(" CtcProxyFactory\n     *Socks\n"));
		String diag = exec("CacheManager dumpDiag");
		assertTrue(diag, diag.contains("--- Write directory:" + new File(home.getRoot(), ".ctc/cache")));
		// Clears the traces set above so they do not carry into the next checks.
		exec("unsetChildren");

		// println shows only while the trace is set
		KDebug quiet = new KDebug("Quiet");
		out.reset();
		quiet.println("hidden");
		assertEquals("", out.toString());
		assertTrue(exec("Quiet set").contains("Quiet - trace=true"));
		quiet.println("shown");
		assertTrue(out.toString(), out.toString().contains("Quiet - shown"));
	}

	/** Mistyped commands are answered in the output; nothing is thrown, nothing changes. */
	@Test
	public void badCommandsAnsweredWithAMessage() {
		assertEquals("Unknown command: nosuch thing\n", exec("nosuch thing"));
		// grep with no argument is answered as an unknown command.
		assertEquals("Unknown command: grep\n", exec("grep"));
		assertEquals("Bad log level \"LOUD\"\n", exec("DownloadManager setLogLevel LOUD"));
		// The rejected level left DownloadManager at OFF.
		assertEquals("DownloadManager-->OFF\n", exec("DownloadManager showLogLevel"));
		assertTrue(exec("DownloadManager").contains("Available commands for \"DownloadManager\""));
	}

	/** Exceptions and warnings are kept for Save's dumps; a new stream gets the warnings first. */
	@Test
	public void exceptionsAndVitalMessagesKept() {
		new KDebug("Vital").warning("disk low");
		PrintStream sysOut = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		// System.out is swapped to see which exceptions still reach the console.
		System.setOut(new PrintStream(console, true));
		try {
			DebugManager.printStackTrace(new IOException("lost"));
			// From here exceptions go only to the debug streams: "gone" is missing from the
			// console but present in out.
			dbm.setExcToSysOut(false);
			DebugManager.printStackTrace(new IOException("gone"));
		} finally {
			System.setOut(sysOut);
		}
		assertFalse(console.toString().contains("gone"));
		assertTrue(console.toString().contains("java.io.IOException: lost"));
		assertTrue(out.toString().contains("java.io.IOException: gone\n\tat sellatix.util.DebugManagerTest"));
		String dumps = exec("dumpVitalMessages", "dumpExceptions");
		assertTrue(dumps, dumps.contains("WARNING Vital: disk low") && dumps.contains("gone") && dumps.contains("lost"));
		ByteArrayOutputStream late = new ByteArrayOutputStream();
		// The one-argument addPrintStream replays the kept warnings to the new stream.
		dbm.addPrintStream(new PrintStream(late, true));
		assertTrue(late.toString().contains("WARNING Vital: disk low"));
	}

	/** The commands typed are kept in the settings file, newest last, each once, at most 20. */
	@Test
	public void historyKeptInTheSettings() throws IOException {
		for (int i = 0; i < 25; i++) {
			exec("c" + i);
		}
		// A repeated command moves to the end: after c0..c24 only c5..c24 remain, so c5..c19 sit
		// at indices 0..14, c21..c24 at 15..18 and c20 at 19.
		exec("c20");
		List<String> h = dbm.loadHistory();
		assertEquals(20, h.size());
		assertEquals(Arrays.asList("c5", "c6", "c19", "c21", "c24", "c20"),
				Arrays.asList(h.get(0), h.get(1), h.get(14), h.get(15), h.get(18), h.get(19)));
		Properties file = new Properties();
		try (InputStream in = new FileInputStream(new File(home.getRoot(), Preferences.FILE_NAME))) {
			file.load(in);
		}
		// The whole history is one property, joined with newlines.
		assertEquals(String.join("\n", h), file.getProperty("ctc.dbgwin.history"));
	}
}
