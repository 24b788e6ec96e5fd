/*
 * A modal dialog that deletes the CTC jar cache and picks the JRE that CTC runs with. The JREs
 * come from JreProperties into a working map, and users can add more by java home. Choosing an
 * untested JRE needs a yes to WID-1042, otherwise the combo box goes back to the previous choice.
 * OK writes the added homes, the selected home and any accepted answer to the settings. Cancel or
 * closing the window writes nothing.
 */
package com.cisco.ctc.core.launcher;

import sellatix.util.KDebug;
import sellatix.util.KEMC;
import sellatix.util.KErrorMsg;
import sellatix.util.Preferences;

import com.cisco.ctc.core.JreReqs;
import com.cisco.ctc.core.JreVersion;
import com.cisco.ctc.core.cache.CacheManager;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The launcher's settings: the CTC jar cache and the JRE that CTC runs with.
 * OK keeps the changes, Cancel drops them (deleting the cache is immediate).
 */
public class LauncherSettingsDialog extends JDialog implements ActionListener {
	private static final KDebug db = new KDebug("LauncherSettings");
	private final JreProperties jp = JreProperties.instance();
	/**
	 * The working map of version to java home, including JREs added in this dialog.
	 */
	private final Map<JreVersion, String> jres;
	/**
	 * JREs added here, written to the settings only on OK.
	 */
	private final Map<JreVersion, String> added = new LinkedHashMap<JreVersion, String>();
	private final JComboBox jreBox;
	private final JTextField pathField = new JTextField(25);
	private final JButton deleteButton = new JButton("Delete CTC Cache");
	private final JButton addButton = new JButton("Add JRE");
	private final JButton okButton = new JButton("OK");
	private final JButton cancelButton = new JButton("Cancel");
	private final String cacheDir;
	/**
	 * The last selection that passed the check; the combo box is reset to it when the user
	 * declines.
	 */
	private JreVersion chosen;
	/** the untested JRE the user accepted here (WID-1042) */
	private JreVersion accepted;

	public LauncherSettingsDialog(JFrame owner) {
		super(owner, "CTC Launcher Settings", true);
		String[] dirs = CacheManager.instance().getCacheDirList();
		// With no cache directories the label is empty.
		cacheDir = dirs == null ? "" : String.join(File.pathSeparator, dirs);
		jres = jp.getJres();
		jreBox = new JComboBox(jres.keySet().toArray());
		chosen = jp.getSelectedJre();
		// With no setting, or a selected home that is no longer known, the running JRE is shown.
		if (chosen == null) chosen = JreVersion.USER_VERSION;
		jreBox.setSelectedItem(chosen);
		jreBox.putClientProperty("JComboBox.isTableCellEditor", Boolean.TRUE);	// arrow keys browse, Enter or a click chooses

		JPanel cache = new JPanel(new BorderLayout(5, 5));
		cache.setBorder(BorderFactory.createTitledBorder("CTC Cache"));
		cache.add(new JLabel(cacheDir));
		cache.add(deleteButton, BorderLayout.EAST);

		JPanel jre = new JPanel(new GridLayout(2, 1, 5, 5));
		jre.setBorder(BorderFactory.createTitledBorder("Java Runtime for CTC"));
		jre.add(jreBox);
		JPanel add = new JPanel(new BorderLayout(5, 5));
		add.add(pathField);
		add.add(addButton, BorderLayout.EAST);
		jre.add(add);

		JPanel buttons = new JPanel();
		buttons.add(okButton);
		buttons.add(cancelButton);

		JPanel all = new JPanel(new BorderLayout(5, 5));
		all.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		all.add(cache, BorderLayout.NORTH);
		all.add(jre);
		all.add(buttons, BorderLayout.SOUTH);
		setContentPane(all);
		for (JButton b : new JButton[] { deleteButton, addButton, okButton, cancelButton }) {
			b.addActionListener(this);
		}
		jreBox.addActionListener(this);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationRelativeTo(owner);
	}

	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (src == deleteButton) {
			if (JreProperties.confirm(this, KEMC.WID_DELETE_CTC_CACHE, null)) {
				deleteCache();
			}
		} else if (src == addButton) {
			String home = pathField.getText().trim();
			try {
				JreVersion v = JreProperties.readVersion(home);
				// For a version that is already known, the existing home is kept and only the
				// selection moves.
				if (!jres.containsKey(v)) {
					jres.put(v, home);
					added.put(v, home);
					jreBox.addItem(v);
				}
				// The combo box fires its own action event here, so the tested check below also
				// applies to a JRE just added.
				jreBox.setSelectedItem(v);
			} catch (IOException x) {
				if (db.on()) db.println("no JRE in " + home + ": " + x);
				KErrorMsg.displayError(this, KEMC.EID_FILE_LOAD_EXCEPTION_PARAM_1, new File(home, "release"));
			}
		} else if (src == jreBox) {
			JreVersion v = (JreVersion) jreBox.getSelectedItem();
			if (v != null && !v.equals(chosen)) {
				// A tested JRE is taken without asking.
				if (JreReqs.CURRENT.isTested(v)) {
					chosen = v;
				} else if (JreProperties.confirm(this, KEMC.WID_JRE_VERSION_NOT_RECOMMENDED_P1, v)) {
					// Recorded so that OK can store the user's yes for this version.
					chosen = accepted = v;
				} else {
					// This fires another event, but the item now equals chosen, so nothing more
					// happens.
					jreBox.setSelectedItem(chosen);
				}
			}
		} else if (src == okButton) {
			try {
				for (String home : added.values()) {
					jp.addJre(home);
				}
				// The home stored is the one from the working map; for the running JRE it is
				// java.home.
				jp.setSelected(jres.get(chosen));
				// The answer is stored only if the final choice is the JRE accepted here, not one
				// accepted and then left.
				if (chosen.equals(accepted)) jp.setAccepted(chosen, true);
				Preferences.instance().store();
			} catch (IOException x) {
				KErrorMsg.displayError(this, KEMC.EID_CANT_WRITE_TO_FILE_PARAM_1, x.getMessage());
			}
			// The dialog closes even after a write error has been shown.
			dispose();
		} else if (src == cancelButton) {
			dispose();
		}
	}

	/** Deletes the CTC cache (the user has confirmed WID-1036); EID-1004 when files remain. */
	void deleteCache() {
		// This runs at once, and Cancel cannot undo it.
		if (!CacheManager.instance().deleteCache()) {
			KErrorMsg.displayError(this, KEMC.EID_PROBLEM_DELETING_CTC_CACHE_PARAM_2, new Object[] { cacheDir,
					"Some files could not be deleted; a running CTC may hold them." });
		}
	}
}
