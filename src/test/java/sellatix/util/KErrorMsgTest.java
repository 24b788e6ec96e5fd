package sellatix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.Window;
import java.io.IOException;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

import org.junit.Test;

/** Headless: messages are composed, but no dialog is shown. */
public class KErrorMsgTest {
	static {
		// Set in a static initializer so it is in place before this class first touches AWT; the
		// headless flag is read once and then kept for the whole JVM.
		System.setProperty("java.awt.headless", "true");
	}

	/** The launcher's error messages, as the applet composes and displays them. */
	@Test
	public void launchErrorIsComposedAndNotShownHeadless() {
		assertEquals("EID-1003\nAn error was encountered while attempting to launch CTC.\njava.io.IOException: no NE",
				KErrorMsg.getString(KEMC.EID_ERROR_LAUNCHING_CTC_PARAM_1, new IOException("no NE").toString()));
		// Headless, these calls must return without throwing and without creating a window; the
		// count of windows below checks the second part.
		KErrorMsg.displayError(null, KEMC.EID_CANT_RESOLVE_HOSTNAME);
		KErrorMsg.displayWarning(null, KEMC.WID_JRE_VERSION_NOT_RECOMMENDED_P1, "1.4.2");
		assertNull(KErrorMsg.FATAL_ICON);
		assertNull(KErrorMsg.WARNING_ICON);
		assertEquals(0, Window.getWindows().length);
	}

	/** Each id has its prefix; each overload fills its parameters in order, leaving the rest. */
	@Test
	public void idsAndParameters() {
		assertEquals("WID-1036\nWARNING: Deleting the CTC cache may cause any CTC\nrunning on this system to behave in an unexpected manner.",
				KErrorMsg.getString(KEMC.WID_DELETE_CTC_CACHE));
		// The constant is named EID_ yet the text starts with WID-1041: the expected prefix
		// follows the id, not the constant's name.
		assertEquals("WID-1041\nAn error occured while closing the TL1 connection.",
				KErrorMsg.getString(KEMC.EID_TERMINAL_DISCONNECT_EXCEPTION, "TL1"));
		EID eid = new EID(7, "{0}|{1}|{2}|{3}");
		// An overload fills only as many placeholders as it gets arguments; one argument leaves
		// {1} to {3} as literal text.
		assertEquals("EID-7\na|{1}|{2}|{3}", KErrorMsg.getString(eid, "a"));
		assertEquals("EID-7\na|b|{2}|{3}", KErrorMsg.getString(eid, "a", "b"));
		assertEquals("EID-7\na|b|c|{3}", KErrorMsg.getString(eid, "a", "b", "c"));
		assertEquals("EID-7\na|b|c|d", KErrorMsg.getString(eid, "a", "b", "c", "d"));
		assertEquals("EID-7\nd|c|b|a", KErrorMsg.getString(eid, new Object[] { "d", "c", "b", "a" }));
		// A quote inside an argument must come out unchanged.
		assertEquals("EID-7\nit's|{1}|{2}|{3}", KErrorMsg.getString(eid, "it's"));
		// A null pattern gives null rather than an exception.
		assertNull(KErrorMsg.getString(new EID(8, null), "a"));
	}

	/** Catalog messages: key, newline, text with its parameters; null for a missing key or catalog. */
	@Test
	public void catalogMessages() {
		ResourceBundle cat = new ListResourceBundle() {
			protected Object[][] getContents() {
				return new Object[][] { { "EID-9", "Cannot reach {0}." } };
			}
		};
		assertEquals("EID-9\nCannot reach 10.0.0.1.", MsgMgr.buildMsg("EID-9", new Object[] { "10.0.0.1" }, cat));
		assertNull(MsgMgr.buildMsg("EID-10", new Object[0], cat));
		assertNull(MsgMgr.buildMsg("EID-9", new Object[0], null));
	}
}
