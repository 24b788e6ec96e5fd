/*
 * Stand-in for the SOCKS proxy of a gateway NE (GNE): the server side of
 * what sellatix.util.proxy.SocksIo writes, listening on a loopback address
 * (127.0.0.1 unless given; port 0: a free one).
 *
 *   java -cp target/test-classes stubs.SocksProxyStub [<addr>:]<port> <5|6> <user> <password> [client...]
 * (compiled with the tests by "mvn package"). Tests use start(args); closing server stops it.
 *
 * client: a loopback IPv4 address of an NE behind this GNE, as addr[:cost[:flags]]
 * (cost and flags are sent in the v6 TOPOLOGY only; flags 16 or 32 mark a GNE).
 * Answers: method negotiation (no auth, user/password, Cisco no auth), WHOAMI,
 * CLIENTS, TOPOLOGY (version 6 only, else 7), CONNECT (loopback targets only,
 * relaying the bytes), BIND (two replies, then relaying), RESET (after
 * user/password only: closes the relays to host[:port], replies their count).
 * Refusal codes: 1 failed, 2 disallowed, 4 host unreachable, 5 refused,
 * 7 unsupported command, 8 unsupported address.
 */
package stubs;

import java.io.*;
import java.net.*;
import java.util.*;

public class SocksProxyStub implements Runnable {
	final InetAddress ME;
	final int version;
	final String user, password;
	final List<String[]> clients = new ArrayList<>();
	final List<Socket> relays = Collections.synchronizedList(new ArrayList<>());
	public final ServerSocket server;

	public static void main(String[] args) throws IOException {
		SocksProxyStub stub = new SocksProxyStub(args);
		System.out.println("SOCKS v" + stub.version + " on " + stub.server.getLocalSocketAddress());
		stub.run();
	}

	/** Listens as args say and answers on a daemon thread until closed. */
	public static SocksProxyStub start(String... args) throws IOException {
		SocksProxyStub stub = new SocksProxyStub(args);
		Thread t = new Thread(stub);
		t.setDaemon(true);
		t.start();
		return stub;
	}

	public SocksProxyStub(String... args) throws IOException {
		int colon = args[0].lastIndexOf(':');
		ME = colon < 0 ? InetAddress.getLoopbackAddress() : InetAddress.getByName(args[0].substring(0, colon));
		if (!ME.isLoopbackAddress())
			throw new IllegalArgumentException("not a loopback address: " + ME);
		version = Integer.parseInt(args[1]);
		user = args[2];
		password = args[3];
		for (int i = 4; i < args.length; i++) {
			String[] c = (args[i] + ":1:0").split(":");
			if (!InetAddress.getByName(c[0]).isLoopbackAddress())
				throw new IllegalArgumentException("not a loopback address: " + c[0]);
			clients.add(c);
		}
		server = new ServerSocket(Integer.parseInt(args[0].substring(colon + 1)), 50, ME);
	}

	public void run() {
		try {
			while (true) {
				Socket s = server.accept();
				new Thread(() -> serve(s)).start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	void serve(Socket s) {
		try (s) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			int v = in.readUnsignedByte();
			int method = 0xff;
			for (int n = in.readUnsignedByte(); n > 0; n--) {
				int m = in.readUnsignedByte();
				if (method == 0xff && m <= 3 && m != 1 && (v == 3 || v == version))
					method = m;
			}
			out.write(new byte[] { (byte) version, (byte) method });
			if (method == 0xff)
				return;
			boolean auth = false;
			if (method == 2) {
				in.readUnsignedByte();
				auth = read(in, in.readUnsignedByte()).equals(user)
					& read(in, in.readUnsignedByte()).equals(password);
				out.write(new byte[] { 1, (byte) (auth ? 0 : 1) });
				if (!auth)
					return;
			}
			while (true) {
				int[] h = { in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte() };
				if (h[3] != 1 && h[3] != 4) {
					reply(out, 8, ME, 0, null);
					return;
				}
				byte[] a = new byte[h[3] == 1 ? 4 : 16];
				in.readFully(a);
				InetAddress host = InetAddress.getByAddress(a);
				int port = in.readUnsignedShort();
				if (h[0] != version) {
					reply(out, 1, ME, 0, null);
				} else if (h[1] == 4) { // WHOAMI
					reply(out, 0, s.getInetAddress(), s.getPort(), null);
				} else if (h[1] == 5 || h[1] == 6 && version == 6) { // CLIENTS, TOPOLOGY
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					DataOutputStream d = new DataOutputStream(b);
					if (h[1] == 6) {
						d.writeByte(1); // topology version: hosts only
						d.writeShort(relays.size());
					}
					d.writeShort(clients.size());
					for (String[] c : clients) {
						d.write(InetAddress.getByName(c[0]).getAddress());
						if (h[1] == 6) {
							d.writeByte(Integer.decode(c[2]));
							d.writeShort(Integer.decode(c[1]));
						}
					}
					reply(out, 0, ME, -1, b.toByteArray());
				} else if (h[1] == 8) { // RESET
					int n = 0;
					if (auth) {
						synchronized (relays) {
							for (Socket r : new ArrayList<>(relays))
								if (r.getInetAddress().equals(host) && (port == 0 || r.getPort() == port)) {
									r.close();
									n++;
								}
						}
					}
					reply(out, auth ? 0 : 2, host, n, null);
				} else if (h[1] == 1) { // CONNECT
					if (!host.isLoopbackAddress()) {
						reply(out, 2, ME, 0, null);
						continue;
					}
					Socket t = new Socket();
					try {
						t.connect(new InetSocketAddress(host, port), 5000);
					} catch (IOException e) {
						t.close();
						reply(out, e instanceof ConnectException ? 5
							: e instanceof SocketTimeoutException || e instanceof NoRouteToHostException ? 4 : 1, ME, 0, null);
						continue;
					}
					reply(out, 0, t.getLocalAddress(), t.getLocalPort(), null);
					relay(s, t);
					return;
				} else if (h[1] == 2) { // BIND
					try (ServerSocket l = new ServerSocket(0, 1, ME)) {
						reply(out, 0, ME, l.getLocalPort(), null);
						Socket t = l.accept();
						reply(out, 0, t.getInetAddress(), t.getPort(), null);
						relay(s, t);
					}
					return;
				} else {
					reply(out, 7, ME, 0, null);
				}
			}
		} catch (IOException e) {
			// the client went away
		}
	}

	static String read(DataInputStream in, int n) throws IOException {
		byte[] b = new byte[n];
		in.readFully(b);
		return new String(b);
	}

	/** One write: version, code, reserved, IPv4 address, then the port (unless < 0) and the body. */
	void reply(OutputStream out, int code, InetAddress addr, int port, byte[] body) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.write(new byte[] { (byte) version, (byte) code, 0, (byte) (addr.getAddress().length == 4 ? 1 : 4) });
		d.write(addr.getAddress());
		if (port >= 0)
			d.writeShort(port);
		if (body != null)
			d.write(body);
		out.write(b.toByteArray());
	}

	/** Copies both ways until one side ends, then closes the target. */
	void relay(Socket s, Socket t) throws IOException {
		relays.add(t);
		Thread up = new Thread(() -> {
			try {
				s.getInputStream().transferTo(t.getOutputStream());
				t.shutdownOutput();
			} catch (IOException e) {
				// closed
			}
		});
		up.start();
		try (t) {
			t.getInputStream().transferTo(s.getOutputStream());
			s.shutdownOutput();
			up.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			relays.remove(t);
		}
	}
}
