package sellatix.util.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.management.UnixOperatingSystemMXBean;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.SocksProxyStub;

/**
 * The SOCKS proxy client against two gateway stand-ins on one port: A (127.0.0.1, v5, the initial
 * server) names B (127.0.0.2, v6) among its clients; both reach the NE
 * 127.0.0.3, where an echo server listens.
 */
public class SocksTest {
	/**
	 * Shared by all tests: both gateways and the echo server start once and keep running.
	 */
	static InetAddress gneA, gneB, ne;
	static int port;
	static ServerSocket echo;

	@BeforeClass
	public static void gateways() throws IOException {
		gneA = InetAddress.getByName("127.0.0.1");
		gneB = InetAddress.getByName("127.0.0.2");
		ne = InetAddress.getByName("127.0.0.3");
		// A: loopback on a free port, v5, listing B and the NE. A v5 list carries no costs.
		port = SocksProxyStub.start("0", "5", "user", "pw", "127.0.0.2", "127.0.0.3").server.getLocalPort();
		// B uses A's port on its own address, so the single ctc.socks.port below reaches both. It
		// lists the NE at cost 2 with flags 0.
		SocksProxyStub.start("127.0.0.2:" + port, "6", "user", "pw", "127.0.0.3:2:0");
		System.setProperty("ctc.socks.port", "" + port);
		// The cost given to v5 entries. It makes A bid 4 for the NE, against B's 2.
		System.setProperty("ctc.socks.cost", "4");
		CtcProxyFactory.virtualInitialServer = gneA;
		// Bound on the NE address, because the stubs CONNECT only to loopback targets.
		echo = new ServerSocket(0, 50, ne);
		daemon(() -> {
			while (true) {
				Socket s = echo.accept();
				daemon(() -> {
					try (s) {
						s.getInputStream().transferTo(s.getOutputStream());
					}
				});
			}
		});
	}

	interface Job {
		void run() throws Exception;
	}

	/**
	 * Exceptions end the thread quietly. Daemon threads let the JVM exit while accept loops are
	 * still blocked.
	 */
	static void daemon(Job job) {
		Thread t = new Thread(() -> {
			try {
				job.run();
			} catch (Exception e) {
				// closed
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** A one-connection gateway that sends these pieces 50 ms apart, whatever it is asked. */
	static int scripted(byte[]... pieces) throws IOException {
		// Bound on A's address. The server socket closes after its single accept.
		ServerSocket ss = new ServerSocket(0, 1, gneA);
		daemon(() -> {
			try (ss; Socket s = ss.accept()) {
				for (byte[] piece : pieces) {
					s.getOutputStream().write(piece);
					// The 50 ms gap makes each piece likely to arrive as a separate TCP read.
					Thread.sleep(50);
				}
				// Draining until the client closes keeps this side from closing first while the
				// client is still sending.
				s.getInputStream().transferTo(OutputStream.nullOutputStream());
			}
		});
		return ss.getLocalPort();
	}

	@Test
	public void gatewaysListTheirClientsAndTopology() throws IOException {
		// v5 CLIENTS: the default cost from the settings; each list gains its gateway at cost 0
		assertEquals("{127.0.0.1/32/0xaa/0 127.0.0.2/32/0xaa/4 127.0.0.3/32/0xaa/4}", new Socks(gneA, port).toClientString());
		// v6 TOPOLOGY: flags and costs as the gateway sends them
		assertEquals("{127.0.0.2/32/0xaa/0 127.0.0.3/32/0x0/2}", new Socks(gneB, port).toClientString());
	}

	@Test
	public void factoryConnectsThroughTheBestGatewayAndResetClosesTheRelay() throws Exception {
		try (Socket s = CtcProxyFactory.createSocket(ne, echo.getLocalPort())) {
			// B, discovered from A, bids cost 2 against A's 4
			assertEquals(gneB, s.getInetAddress());
			s.setSoTimeout(5000);
			s.getOutputStream().write("ping".getBytes());
			assertEquals("ping", new String(s.getInputStream().readNBytes(4)));

			Socks b = new Socks(gneB, port);
			// Usage comes from the relay count in B's TOPOLOGY reply, which holds one relay: the
			// echo connection above.
			assertEquals(1, b.getUsage()); // the open relay, as B's topology reports it
			SocksRequestReply bound = b.bind(ne, 0);
			// Connecting to the bound port makes the gateway send its second BIND reply. Closing
			// the socket then ends that relay.
			new Socket(bound.getHost(), bound.getPort()).close(); // B listens where it said

			IOException denied = assertThrows(IOException.class, () -> b.reset("user", "wrong", ne, echo.getLocalPort()));
			assertTrue(denied.getMessage(), denied.getMessage().contains("authorization failed"));
			// Returns the single closed relay to the echo port. That close is why the read below
			// gets end of stream.
			assertEquals(1, b.reset("user", "pw", ne, echo.getLocalPort()));
			assertEquals(-1, s.getInputStream().read());
		}
	}

	/** Only A (v5) reaches its own address: its usage counts the socket until its first close. */
	@Test
	public void closingAFactorySocketLowersItsGatewaysUsageOnce() throws IOException {
		try (ServerSocket target = new ServerSocket(0, 1, gneA)) {
			Socket s = CtcProxyFactory.createSocket(gneA, target.getLocalPort());
			Socks a = CtcProxyFactory._servers.get(gneA);
			assertEquals(1, a.getUsage());
			s.close();
			// A second close must not lower usage again: the result is 0, not -1.
			s.close();
			assertEquals(0, a.getUsage());
		}
	}

	private static long openFiles() {
		// The cast works only on Unix-like systems. Elsewhere this throws ClassCastException.
		return ((UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getOpenFileDescriptorCount();
	}

	/** Refusals surface as exceptions and close the connection they opened to the gateway. */
	@Test
	public void refusalsAndBadReplyVersionsSurface() throws Exception {
		// Binding and then closing yields a port where nothing listens, so CONNECT is refused.
		ServerSocket closed = new ServerSocket(0, 1, ne);
		closed.close();
		// The first refusal happens before the baseline count, so files opened once on first use
		// are not counted as leaks.
		assertThrows(SocksRefusedException.class, () -> CtcProxyFactory.createSocket(ne, closed.getLocalPort()));
		long open = openFiles();
		for (int i = 0; i < 5; i++) {
			assertThrows(SocksRefusedException.class, () -> CtcProxyFactory.createSocket(ne, closed.getLocalPort()));
		}
		// Waits at most 50 × 100 ms = 5 s.
		for (int wait = 0; wait < 50 && openFiles() > open; wait++) {
			Thread.sleep(100); // the gateway closes its side when it sees ours closed
		}
		assertTrue(openFiles() + " files open, " + open + " before", openFiles() <= open);

		int bad = scripted(new byte[] { 4, 0 }); // method reply in version 4
		IOException e = assertThrows(IOException.class, () -> new Socks(gneA, bad));
		// The version mismatch must come as a plain IOException, not as a SocksException.
		assertFalse(e instanceof SocksException);
		assertTrue(e.getMessage(), e.getMessage().contains("incompatible with reply version 4"));
	}

	@Test
	public void aReplySplitByTcpIsReadWhole() throws IOException {
		Socks s = new Socks(gneA, scripted(new byte[] { 5, 0 }, // method
			new byte[] { 5, 0, 0, 1, 10, 1 }, new byte[] { 2, 3, 0, 80 }, // WHOAMI, split in the address
			new byte[] { 5, 0, 0, 1, 127, 0, 0, 1, 0, 0 })); // no CLIENTS
		assertEquals("10.1.2.3", s.getLocalHost().getHostAddress());
		assertEquals("{}", s.toClientString());
	}
}
