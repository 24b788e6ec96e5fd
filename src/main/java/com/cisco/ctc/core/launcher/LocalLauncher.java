package com.cisco.ctc.core.launcher;

import sellatix.launcher.CtcLauncherApplet;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JFrame;

/**
 * Local host of the {@link CtcLauncherApplet}: a frame that gives the applet
 * its stub and starts it as a browser would.
 * Usage: <code>LocalLauncher host:port</code> (the login node).
 */
public class LocalLauncher extends JFrame implements AppletStub {
	private final String loginHost;
	private final URL base;
	private final CtcLauncherApplet applet;
	/** the applet's size, as the width and height of an applet tag */
	private static final Dimension APPLET_SIZE = new Dimension(520, 440);

	private LocalLauncher(String loginHost) throws MalformedURLException {
		super("CTC Launcher");
		this.loginHost = loginHost;
		base = new URL("http://" + loginHost + "/");
		applet = new CtcLauncherApplet();
		// The stub is set before init so that getParameter works during init.
		applet.setStub(this);
		applet.setPreferredSize(APPLET_SIZE);
		getContentPane().add(applet);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				// Stop, then destroy, in the order a browser uses.
				applet.stop();
				applet.destroy();
			}
		});
	}

	public static void main(String[] args) throws MalformedURLException {
		if (args.length != 1) {
			System.err.println("usage: LocalLauncher <login node host:port>");
			// Exit code 2 signals wrong usage.
			System.exit(2);
		}
		LocalLauncher f = new LocalLauncher(args[0]);
		// The order is init, show, start, as in a browser.
		f.applet.init();
		f.pack();
		f.setLocationRelativeTo(null);
		f.setVisible(true);
		f.applet.start();
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return base;
	}

	public URL getCodeBase() {
		return base;
	}

	public String getParameter(String name) {
		// ctc.loginhost is the only parameter answered. All others are null.
		return "ctc.loginhost".equals(name) ? loginHost : null;
	}

	/** The applet never asks for its context. */
	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
		// The frame is repacked around the new size.
		applet.setPreferredSize(new Dimension(width, height));
		pack();
	}
}
