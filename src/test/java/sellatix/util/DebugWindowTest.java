package sellatix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The window as a user drives it (needs a display: run under xvfb-run). */
public class DebugWindowTest {
	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();

	/** Finds the component of the type (and text, for buttons) below c. */
	private static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component k : c.getComponents()) {
			// The text is read through AbstractButton, so a non-null text may only be given with a
			// button type.
			if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText()))) {
				return type.cast(k);
			}
			// Depth-first search; the first match wins.
			T t = k instanceof Container ? find((Container) k, type, text) : null;
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	/** The showing dialog that holds a component of the type, once it appears (the EDT is inside it). */
	private static <T extends Component> T dialog(Class<T> type) throws InterruptedException {
		// Polls for about 5 s (100 × 50 ms). The dialog is modal, so the EDT is blocked inside it
		// and only this thread can look.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				// Only showing dialogs are searched, so a closed chooser from an earlier round is
				// not found again.
				T t = w instanceof JDialog && w.isShowing() ? find(w, type, null) : null;
				if (t != null) {
					return t;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog with " + type);
	}

	private static Properties settings() throws Exception {
		Properties file = new Properties();
		try (InputStream in = new FileInputStream(new File(home.getRoot(), Preferences.FILE_NAME))) {
			file.load(in);
		}
		return file;
	}

	/**
	 * Waits for the EDT. edt(() -> { }) therefore works as a barrier that lets queued events
	 * finish.
	 */
	private static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	@Test
	public void typeClearSaveAndPopup() throws Exception {
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
		// Set before the window and manager are created, so settings go to the temporary folder
		// and the title gets node1.
		System.setProperty("user.home", home.getRoot().getPath());
		System.setProperty("ctc.boot.debug.name", "node1");
		// A command run before the window exists appears as the first history entry in its input
		// box.
		DebugManager.instance().exec("listSetKeys");
		DebugWindow w = DebugWindow.instance();
		edt(w::display);
		JComboBox input = find(w.getContentPane(), JComboBox.class, null);
		JTextField editor = (JTextField) input.getEditor().getEditorComponent();
		JTextArea area = find(w.getContentPane(), JTextArea.class, null);
		assertEquals("listSetKeys", input.getItemAt(0));

		// two commands typed one after the other: each runs alone and leaves the field empty
		edt(() -> { editor.setText("help"); editor.postActionEvent(); editor.setText(editor.getText() + "showLogLevel"); editor.postActionEvent(); });
		assertTrue(area.getText(), area.getText().startsWith("help\n-------------- Available commands for \"\":\n"));
		assertTrue(area.getText(), area.getText().endsWith("showLogLevel\n-->OFF\n"));
		assertEquals("", editor.getText());

		// Save with both dumps; then Save again to the same file, appending
		File f = new File(home.getRoot(), "dbg.txt");
		edt(() -> { find(w.getContentPane(), AbstractButton.class, "Add Diagnostic Dump").setSelected(true);
			find(w.getContentPane(), AbstractButton.class, "Add Exceptions Dump").setSelected(true); });
		for (int i = 0; i < 2; i++) {
			// invokeLater, because Save opens a modal chooser and invokeAndWait would block until
			// it closed.
			SwingUtilities.invokeLater(find(w.getContentPane(), AbstractButton.class, "Save...")::doClick);
			JFileChooser chooser = dialog(JFileChooser.class);
			edt(() -> { chooser.setSelectedFile(f); chooser.approveSelection(); });
			if (i == 1) {
				// The second save to the same file asks how to write it, and the answer is Append.
				JOptionPane ask = dialog(JOptionPane.class);
				edt(() -> ask.setValue("Append"));
			}
			// Barrier, so the file has been written before it is read.
			edt(() -> { });
		}
		String saved = new String(Files.readAllBytes(f.toPath()));
		String one = "(######################################\n#   \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d              #\n"
				+ "######################################\n-------------- Severe and warning messages \\(\\d+\\)\n"
				+ "(.*\n)*-------------- Exceptions \\(\\d+\\)\n(.*\n)*help\n-------------- Available(.*\n)*showLogLevel\n-->OFF\n\n)";
		// Matching the block twice shows that the second save appended rather than overwrote.
		assertTrue(saved, saved.matches(one + one));

		edt(find(w.getContentPane(), AbstractButton.class, "Clear")::doClick);
		assertEquals("", area.getText());

		// the popup: half the buffer, Boot Debug on; Boot Debug kept at once, the buffer when the window closes
		for (String item : new String[] { "Half buffer size", "Boot Debug" }) {
			// Built with the popup-trigger flag set, so the press opens the popup on every
			// platform.
			edt(() -> area.dispatchEvent(new MouseEvent(area, MouseEvent.MOUSE_PRESSED, 0, 0, 10, 10, 1, true, MouseEvent.BUTTON3)));
			// While the popup is open, it is the first element of the selected menu path.
			JPopupMenu popup = (JPopupMenu) MenuSelectionManager.defaultManager().getSelectedPath()[0];
			edt(find(popup, JMenuItem.class, item)::doClick);
		}
		// Boot Debug is saved as soon as it is chosen, but the buffer size is saved only when the
		// window closes.
		assertEquals("true", settings().getProperty("ctc.boot.debug"));
		edt(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
		edt(() -> { });
		// Half of the buffer is 16000, so the buffer was 32000.
		assertEquals("16000", settings().getProperty("ctc.dbgwin.hiwater"));

		// with Boot Debug on, the launcher's start shows a new window, titled as the first
		edt(DebugManager::displayDebugWindow);
		DebugWindow again = DebugWindow.instance();
		assertTrue(again != w && again.isShowing());
		assertEquals("CTC Debug Window : node1", again.getTitle());
		// Disposed, so no window outlives the test.
		edt(again::dispose);
	}
}
