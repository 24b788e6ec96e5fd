package sellatix.launcher;

import sellatix.util.CtcRuntime;
import sellatix.util.DebugManager;
import sellatix.util.EID;
import sellatix.util.KDebug;
import sellatix.util.KEMC;
import sellatix.util.KErrorMsg;
import sellatix.util.PolicyTool;

import com.cisco.ctc.core.ClassLoaderManager;
import com.cisco.ctc.core.CoreVersionUtil;
import com.cisco.ctc.core.IClassLoaderManager;
import com.cisco.ctc.core.ICoreVersionUtil;
import com.cisco.ctc.core.JreVersion;
import com.cisco.ctc.core.launcher.JreProperties;
import com.cisco.ctc.core.launcher.Launcher;
import com.cisco.ctc.core.launcher.LauncherSettingsDialog;
import com.cisco.ctc.core.launcher.LocalLauncher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.AccessControlException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

/**
 *  Class <code>CtcLauncherApplet</code> is the application launcher
 *  for CTC.
 *  <p>
 *  CTC is launched in a separate thread once the applet
 *  has been started.
 */
public class CtcLauncherApplet extends JApplet implements Runnable {
	private static final IClassLoaderManager clm;
	private static final String CISCO_GIF = "/images/cisco-small.gif";
	private static KDebug dbg = null;
	private String nodeName;
	private Process launcherProc = null;
	private AppletPanel ctcAppPanel = null;
    private static final String CTC_STARTED = "CTC Started (Refresh or reload the browser page to relaunch CTC)";

	static {
		DebugManager.instance();	// the debug tree's root, before any KDebug is created
		/* disable caching for CTC_LAUNCHER jar */
		ClassLoader cl = CtcLauncherApplet.class.getClassLoader();
		// setDefaultUseCaches changes the default for every later URLConnection in this JVM, not
		// just this one. The manifest connection only supplies an instance to call it on. Without
		// a URLClassLoader or a manifest, caching stays as it was.
		if (cl instanceof URLClassLoader) {
			URLClassLoader ucl = (URLClassLoader) cl;
			URL manifestURL = ucl.findResource("META-INF/MANIFEST.MF");
			if (manifestURL != null) {
				try {
					URLConnection conn = manifestURL.openConnection();
					conn.setDefaultUseCaches(false);
				} catch (IOException ioe) { /* oh well */ }
			}
		}
		// Set after the debug root exists; the panel constructor reads the version through it.
		clm = ClassLoaderManager.instance();
	}

	/**
	 * Initialization method that will be called after the
	 * applet is loaded into the browser. The constructor of
	 * this class should not take any action before init()
	 * is called.
	 * <p>
	 * Set up the applet GUI, extract some launch prarmeters.
	 */
	public void init() {
		// Must come before the panel is built, because the panel constructor logs through dbg.
		dbg = new KDebug("Applet");

		/* Set up Applet Panel */
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		ctcAppPanel = new AppletPanel();
		contentPane.add(ctcAppPanel);
		contentPane.setBackground(Color.white);

        try {
            Launcher.init();
        } catch ( java.io.IOException e ) {
            e.printStackTrace();
            errorDialog("Error Initializing the Launcher:" + e.getMessage());
            // The flag stops start() from launching CTC.
            ctcAppPanel._appletProblem = true;
            return;
        }

		if (dbg.on()) {
			dbg.println("-> init( )");
		}
		nodeName = getParameter( "ctc.loginhost" );
		// Without the ctc.loginhost parameter, the host of the page's own URL is the login node.
		if (nodeName == null) {
			nodeName = getDocumentBase().getHost();
		}
		if (dbg.on()) {
			dbg.println("nodeName     = " + nodeName);
			dbg.println("Parameter    = " + getParameter("NodeName"));
			dbg.println("CodeBase     = " + getCodeBase());
			dbg.println("DocumentBase = " + getDocumentBase());
		}
	}

	/**
	 * Actions required before the GUI is displayed. This method
	 * is called immediately after the init() method. This method
	 * will be called multiple times if the user returns to the
	 * web page. So, no initialization should take place here.
	 * The browser will call stop( ) after icon ification or if
	 * the user moves to another page.
	 *
	 * @see #stop()
	 */
	public void start() {
		if (dbg.on()) { dbg.println("-> start( )"); }
		// A failed init or a refused property read leaves the flag set, so no thread starts. Every
		// other call starts a new thread and launches CTC again.
		if (!ctcAppPanel.appletProblem()) {
			new Thread(this).start();				// Start the applet thread
			ctcAppPanel.setStatus("Applet started");
		}
	}

	public void run() {
        // The debug window comes first, and only when boot.debug is set, so output from the policy
        // step and the launch can show in it.
        DebugManager.displayDebugWindow();
        PolicyTool.run();
        launch();				// Launch Ctc
    }

	/**
	 * Method called when viewer leaves the applet's page.
	 * <p>
	 * Does nothing for a launcher applet.
	 *
	 * @see #start() 
	 */
	public void stop() {
		if (dbg.on()) {
			dbg.println("-> stop( )");
		}
	}

	/**
	 * Called when the applet is being unloaded, so the applet
	 * should release all of its resources.
	 * <p>
	 * The Windows 9x version needs to destroy the process.
	 */
	public void destroy() {
        try {
            // A failing dispose is only logged, and the rest of the cleanup still runs.
            Launcher.dispose();
        } catch ( IOException e ) {
            dbg.println("Launcher.dispose() failed");
            KDebug.printStackTrace(e);
        }
		if (dbg.on()) {
			dbg.println("-> destroy( )");
		}
		// The launched CTC process is destroyed only on Windows 9x; elsewhere it keeps running
		// after the applet unloads.
		if (CtcRuntime.isWin9x) {
			if (dbg.on()) {
				dbg.println("destroy( ): destroying CTC process");
			}
			if (launcherProc != null) {
				launcherProc.destroy();
			}
		}
		if (dbg.on()) {
			dbg.println("Exiting void destroy( )");
		}
		// Last, since the earlier steps still log through dbg.
		dbg.dispose();
	}

	/**
	 *  Reports an error message in the
	 * status label.
	 *
	 * @param s The error message
	 */
	public void errorDialog(String s) {
		if (dbg.on()) {
			dbg.println("Error: " + s);
		}
        ctcAppPanel.setStatus(s);
	}

	/**
	 * Unlike errorDialog(String), this goes through KErrorMsg with no parent component and leaves
	 * the status label unchanged.
	 */
	private void errorDialog(EID eid) {
		KErrorMsg.displayError( null, eid );
	}

	/**
	 *  Method to launch CTC in a separate process.
	 * <P>
	 * @link Launcher
	 */
	public void launch() {
		if (dbg.on()) { dbg.println("-> launch( )"); }

		// Clears the previous run's details, so the CTC section stays hidden while launching.
		ctcAppPanel.setLaunchedCTCInfo(null,null,null);
		ctcAppPanel.setStatus("Launching CTC...");

        try {
            Launcher la = Launcher.instance();
            // Always asks for the latest CTC version; the version actually chosen is read back
            // from the launcher afterwards.
            launcherProc = la.launchCtc( null, Launcher.CtcVersionSelection.LATEST_VERSION, nodeName, null, null );

            Comparable selectedVer = la.getLastCtcVersion();
            JreProperties jreProps = JreProperties.instance();
            JreVersion selectedJre = jreProps.getCtcJreVersion( selectedVer );
            // Returning early keeps this message in the status line instead of the generic failure
            // text.
            if ( selectedJre==null ) {
                errorDialog("No suitable JRE version was found or chosen. Exiting CTC.");
                return;
            }
            String jreVerStr = selectedJre.toString();
            String jrePath   = jreProps.getJrePath(selectedJre);
            ICoreVersionUtil vers = CoreVersionUtil.instance();
            String selectedCtcVerStr = vers.prettyDottedString(selectedVer);
            ctcAppPanel.setLaunchedCTCInfo(selectedCtcVerStr, jreVerStr, jrePath);
            ctcAppPanel.setStatus(CTC_STARTED);
            return;
        } catch (SecurityException se) {
            KDebug.printStackTrace(se);
            errorDialog(KEMC.EID_UNABLE_TO_LAUNCH_CTC);
        } catch (java.net.NoRouteToHostException nre) {
            KDebug.printStackTrace(nre);
            errorDialog(KEMC.EID_NO_ROUTE);
        } catch (java.net.UnknownHostException uhe) {
            KDebug.printStackTrace(uhe);
            errorDialog(KEMC.EID_CANT_RESOLVE_HOSTNAME);
        } catch (Exception e) {
            KDebug.printStackTrace(e);
            // Uses the exception's own message when it has one, otherwise a text built from
            // toString().
            errorDialog( null!=e.getMessage() ? e.getMessage() : KErrorMsg.getString(KEMC.EID_ERROR_LAUNCHING_CTC_PARAM_1,e.toString()) );
        }

        // Reached only after a caught exception; it replaces any status that errorDialog(String)
        // set just above.
        ctcAppPanel.setStatus("Error Launching CTC");
	}

	/**
	 *  This is a JPanel that contains the application's text
	 * and GUI for the applet.
	 *
	 * @see JPanel
	 */
	protected class AppletPanel extends JPanel implements ActionListener {
		private JTextArea textArea;
		private JButton settingsButton;
		private JLabel statusLabel = new JLabel();
		private String _version;
		private String _javaVmName;
		private String _javaVmVersion;
		private String _javaVmVendor;
		private String _osName;
		private String _osVersion;

		private String _ctcVersion;
		private String _javaVersion;
		private String _javaHome;
		private boolean _appletProblem = false;

		/**
		 * Constructor sets up the text area, Images and the layout for
		 * the AppletPanel.
		 *
		 * @see JTextArea
		 */
		public AppletPanel() {
			super(new BorderLayout());
			setBackground(Color.white);
			ICoreVersionUtil vers = CoreVersionUtil.instance();

			// Set up some colors to use for the look and feel
			Color darkBlue = new Color(107, 116, 133);
			Color lightBlue = new Color(248, 248, 248);

			// Logo image for the applet title
			URL logoURL = LocalLauncher.class.getResource(CISCO_GIF);
			Image logoImage = Toolkit.getDefaultToolkit().getImage(logoURL);

            // Errors are only logged, so a bad version string never stops the panel from being
            // built.
            try {
			    String full = clm.getSystemSwVersion();
			    dbg.println("scl version="+full);
			    _version = vers.prettyDottedString( vers.createManifestFullVersionOrdinal(full) );
            } catch ( Exception e1 ) {
                KDebug.printStackTrace(e1);
            }
			// Header label
			JLabel title = new JLabel("CTC Launcher Applet v"+_version, new ImageIcon(logoImage), SwingConstants.LEFT);
			Font titleFont = title.getFont();
			titleFont = titleFont.deriveFont(16.0f);
			title.setFont(titleFont);
			add(title, BorderLayout.NORTH);

			// Text area
			JPanel textPanel = new JPanel(new BorderLayout());
			textArea = new JTextArea(15, 35);
			textArea.setLineWrap(true);
			textArea.setWrapStyleWord(true);
			textArea.setTabSize(4);
			textArea.setEditable(false);
			textArea.setBackground(lightBlue);
			textPanel.add(textArea);
			textPanel.setOpaque(true);
			textPanel.setBackground(lightBlue);

			// Settings button in lower right
			JPanel buttonPanel = new JPanel();
			settingsButton = new JButton("Settings...");
			settingsButton.addActionListener(this);
			buttonPanel.add(settingsButton);
			buttonPanel.setOpaque(true);
			buttonPanel.setBackground(lightBlue);
			textPanel.add(buttonPanel, BorderLayout.SOUTH);

            textPanel.setBorder( BorderFactory.createEmptyBorder( 10, 5, 15, 5 ) );
			add(textPanel);

			add(statusLabel, BorderLayout.SOUTH);
			statusLabel.setBackground(darkBlue);
			statusLabel.setForeground(Color.white);
			statusLabel.setOpaque(true);

			_javaVersion = "";
			_javaHome = "";

			// Retrieve the necessary system properties
			try {
				// Under a restrictive security manager these reads can throw
				// AccessControlException. The panel is then flagged, and start() skips the launch.
				_javaVmName = System.getProperty("java.vm.name");
				_javaVmVersion = System.getProperty("java.vm.version");
				_javaVmVendor = System.getProperty("java.vm.vendor");
				_osName = System.getProperty("os.name");
				_osVersion = System.getProperty("os.version");
				refreshTextArea();
			} catch (AccessControlException ace) {
				ace.printStackTrace(System.err);
				setStatus("Access Control Exception while initializing the applet");
				_appletProblem = true;
			}

			// Apply some stuff to this component
			setBorder(BorderFactory.createLineBorder(darkBlue));
		}

		/**
		 * Returns true if the applet could not initialize itself.
		 * <p>
		 *
		 * @return True if the applet could not initialize itself.
		 *
		 */
		public boolean appletProblem() {
			return _appletProblem;
		}

		/**
		 * Methods used to set the launched CTC and Java version
		 * and homes.
		 *
		 * @param ctcVersion Information about the used CTC version.
		 * @param javaVersion Information about the Java VM version
		 *      used to run CTC.
		 * @param javaHome The used Java VM home location.
		 *
		 */
		public void setLaunchedCTCInfo(String ctcVersion, String javaVersion, String javaHome) {
			_ctcVersion	 = ctcVersion;
			_javaVersion = javaVersion;
			_javaHome	 = javaHome;
			refreshTextArea();
		}

		/**
		 * Set the status text that appears in
		 * the status label.
		 *
		 * @param text Text that appears in
		 *      the status label.
		 *
		 */
		public void setStatus(String text) {
			statusLabel.setText(text);
			revalidate();
		}

        /**
         * Update the text area with the
         * gathered information.
         *
         */
		public void refreshTextArea() {
            // Rebuilds the whole text each time; the CTC section appears only once a CTC version
            // has been set.
            textArea.setText("\nLogin Node: " + nodeName + "\n");
            if( _ctcVersion!=null ) {
			    textArea.append("CTC Version: " + _ctcVersion + "\n");
			    textArea.append("\nCTC Java Environment:\n");
			    textArea.append("\tJava VM Version: " + _javaVersion + "\n");
			    textArea.append("\tJava VM Home: " + _javaHome + "\n");
            }
			textArea.append("\nBrowser Java Environment:\n");
			textArea.append("\tJava VM Name: " + _javaVmName + "\n");
			textArea.append("\tJava VM Version: " + _javaVmVersion + "\n");
			textArea.append("\tJava VM Vendor: " + _javaVmVendor + "\n");
			textArea.append("\nSystem Environment:\n");
			textArea.append("\tOS Name: " + _osName + "\n");
			textArea.append("\tOS Version: " + _osVersion + "\n");
		}

		/**
		 * Implements the <code>actionPerformed</code> method of
		 * <code>ActionListener</code>.
		 * Causes the settings dialog to display between CTC launches.
		 *
		 * @param evt  the <code>ActionEvent</code> generated by the button
		 *
		 */
		public void actionPerformed(ActionEvent evt) {
			// Each click opens a new dialog owned by a fresh, never-shown JFrame.
			LauncherSettingsDialog settingsDialog = new LauncherSettingsDialog(new JFrame( ));
			settingsDialog.setVisible(true);	// causes window to show up
		}
	}
}
