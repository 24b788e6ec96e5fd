package com.cisco.sot;

import sellatix.util.KDebug;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Creates the sockets of the proxy connections.
 */
public class SotSocketFactory {
	private static final KDebug db = new KDebug("SotSocketFactory");

	/** A socket that runs its close hook on its first close() only. */
	public static class SotSocket extends Socket {
		/** run by the first close(), or null */
		public Runnable onClose;

		/**
		 * onClose is cleared under the lock before closing, so the hook runs once even on repeated
		 * or concurrent close. It runs after the socket is closed. If super.close throws, the hook
		 * is dropped.
		 */
		public synchronized void close() throws IOException {
			Runnable hook = onClose;
			onClose = null;
			super.close();
			if (hook != null) hook.run();
		}
	}

	/** @return a socket connected to host:port, waiting at most timeout ms for the connection */
	public Socket createSocket(InetAddress host, int port, int timeout) throws IOException {
		if (db.on()) db.println("connect " + host + ":" + port + " timeout=" + timeout);
		// A SotSocket is returned so callers can set onClose.
		Socket s = new SotSocket();
		try {
			s.connect(new InetSocketAddress(host, port), timeout);
		} catch (IOException e) {
			// No hook is set yet, so closing here runs none.
			s.close();
			throw e;
		}
		return s;
	}
}
