/*
 * Checks DetailedLog.prettyPrint on a small tree: a root error with a two-line message, an
 * exception and an action, a child with its own child, and a second child added from a list. The
 * expected text shows three spaces of indent per level, a blank line before each child, and the
 * action's name in brackets after the message.
 */
package sellatix.util;

import static org.junit.Assert.assertEquals;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import javax.swing.AbstractAction;

import org.junit.Test;

public class DetailedLogTest {
	/** A tree of entries: each level indented, the stack trace under its entry, tabs turned into the indent. */
	@Test
	public void prettyPrintsTheTree() {
		IOException e = new IOException("refused");
		e.setStackTrace(new StackTraceElement[] { new StackTraceElement("a.B", "run", "B.java", 12) });
		DetailedLog root = new DetailedLog(DetailedLog.DL_ERROR, "Launch failed\ntwice", e);
		root.setAction(new AbstractAction("Retry") {
			public void actionPerformed(ActionEvent ev) {
			}
		});
		DetailedLog cache = new DetailedLog("Cache");
		// addChild also takes a list of entries.
		cache.addChild(List.of(new DetailedLog(DetailedLog.DL_INFO, "jar invalid")));
		root.addChild(cache);
		root.addChild(List.of(new DetailedLog(DetailedLog.DL_WARNING, "JRE old")));
		StringWriter out = new StringWriter();
		PrintWriter pw = new PrintWriter(out);
		root.prettyPrint(pw);
		pw.flush();
		// The exception sits one level under its entry, and its frame sits one level deeper still.
		assertEquals("Launch failed\ntwice[action: Retry]\n"
				+ "\n   java.io.IOException: refused\n      at a.B.run(B.java:12)\n   \n"
				+ "\n   Cache\n"
				+ "\n      jar invalid\n"
				+ "\n   JRE old\n", out.toString());

		StringWriter typeOnly = new StringWriter();
		// With a type but no message, the message prints as "null".
		new DetailedLog(DetailedLog.DL_INFO).prettyPrint(new PrintWriter(typeOnly, true));
		assertEquals("null\n", typeOnly.toString());
	}
}
