/*
 * Drives the duplicate-IP address translator through its interface. It hands out virtual addresses
 * for pairs of actual address and node id, then looks them up, translates them back inside text,
 * re-keys them and updates them. The tests share whatever the translator keeps between calls. So
 * each test works in its own block of actual addresses (10.0, 10.1, 10.2) and node ids (0x1xx,
 * 0x2xx, 0x3xx), and compares virtual addresses with each other rather than with fixed values.
 */
package sellatix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.junit.Test;

/** Duplicate-IP support on, default virtual range (240.0.0.0 - 255.255.255.254). */
public class IPAddressTranslatorTest {
	static {
		// Runs at class initialisation, before any test object exists, so the property is set
		// before instance() is first reached through the field below.
		System.setProperty("ctc.dupip.enable", "true");
	}

	private final IIPAddressTranslator t = IPAddressTranslator.instance();

	private static String next(InetAddress a) throws UnknownHostException {
		byte[] b = a.getAddress();
		b[3]++;
		return InetAddress.getByAddress(b).getHostAddress();
	}

	/** Two NEs get consecutive virtual addresses, which map back to them and in messages. */
	@Test
	public void virtualAddressesMapBackAndTranslate() throws UnknownHostException {
		assertTrue(t.isEnabled());
		InetAddress v1 = t.getVirtualAddress("10.0.0.1", 0x101);
		InetAddress v2 = t.getVirtualAddress("10.0.0.2", 0x102);
		assertTrue(t.isVirtual(v1));
		assertEquals(next(v1), v2.getHostAddress());
		assertEquals(v1, t.getVirtualAddress("10.0.0.1", 0x101));
		assertEquals(v1, t.getVirtualAddress(v1, 0x101)); // already virtual
		assertEquals("10.0.0.2", t.getActualAddressDisplay(v2.getHostAddress()));
		assertEquals(0x102, t.getActualNodeId(v2));
		assertEquals("239.1.1.1", t.getActualAddressDisplay("239.1.1.1")); // not mapped
		String u = v2.getHostAddress() + "0"; // unmapped, begins with v2
		assertFalse(t.isVirtualMapped(u));
		assertEquals("NE 10.0.0.1 via 10.0.0.2, 10.0.0.1 and 1.2.3.4",
				t.translateIPsVirtualToActual("NE " + v1.getHostAddress() + " via " + v2.getHostAddress()
						+ ", " + v1.getHostAddress() + " and 1.2.3.4"));
		// Only the standalone v2 is replaced; the copy of v2's text inside u stays as written.
		assertEquals(u + " and 10.0.0.2", t.translateIPsVirtualToActual(u + " and " + v2.getHostAddress()));
	}

	/** One address with two node ids gets two virtual addresses; node id 0 entries take on the real id. */
	@Test
	public void nodeIds() throws UnknownHostException {
		InetAddress a = t.getVirtualAddress("10.1.0.1", 0x201);
		InetAddress b = t.getVirtualAddress("10.1.0.1", 0x202);
		assertNotEquals(a, b);
		assertEquals(b, t.findVirtualAddress(0x202));
		// Two virtual addresses share this actual address, so a lookup by address alone cannot
		// choose between them and throws.
		try {
			t.findVirtualAddress(InetAddress.getByName("10.1.0.1"));
			fail("ambiguous address");
		} catch (UnknownHostException expected) {
		}
		try {
			t.findVirtualAddress(a); // a virtual address is no actual one
			fail("virtual address accepted");
		} catch (UnknownHostException expected) {
		}

		InetAddress z = t.getVirtualAddress("10.1.0.9", IIPAddressTranslator.DEFAULT_NODE_ID);
		assertEquals(z, t.getVirtualAddress("10.1.0.9", IIPAddressTranslator.DEFAULT_NODE_ID));
		// The entry made with the default node id is reused for the real id, and it records that
		// id from then on.
		assertEquals(z, t.getVirtualAddress("10.1.0.9", 0x209));
		assertEquals(0x209, t.getActualNodeId(z));
		assertEquals("10.1.0.9", t.getActualAddressDisplay(z.getHostAddress()));

		t.updateNodeId(b, 0x203);
		assertEquals(b, t.findVirtualAddress(0x203));
		// A lookup by a node id that no entry holds returns null, unlike the address lookups
		// above, which throw.
		assertNull(t.findVirtualAddress(0x202));
		try {
			t.updateNodeId(b, 0x201); // owned by a
			fail("node id taken twice");
		} catch (UnknownHostException expected) {
		}
		try {
			t.updateNodeId("239.9.9.9", 0x204);
			fail("unknown virtual address updated");
		} catch (UnknownHostException expected) {
		}
	}

	/** Secure and public address updates; the actual address follows an update of the address it equals. */
	@Test
	public void secureAndPublicUpdates() throws UnknownHostException {
		String v = t.getVirtualAddress("10.2.0.1", 0x301).getHostAddress();
		assertTrue(t.updatePublicIpAddress(v, "192.168.0.1"));
		assertFalse(t.updatePublicIpAddress(v, "192.168.0.1"));
		assertEquals(v, t.findVirtualAddress(InetAddress.getByName("192.168.0.1")).getHostAddress());
		assertTrue(t.updateSecureIpAddress(v, "10.2.0.1"));
		assertEquals("10.2.0.1", t.getSecureAddressDisplay(v));
		// The actual address equalled the secure one, so changing the secure address moves the
		// actual address with it.
		assertTrue(t.updateSecureIpAddress(v, "10.2.0.2")); // the actual address was the secure one
		assertEquals("10.2.0.2", t.getActualAddressDisplay(v));
		assertEquals("192.168.0.1", t.getPublicAddressDisplay(v));
		assertEquals(0x301, t.getActualNodeId(v));

		String w = t.getVirtualAddress("10.2.0.9", 0x302).getHostAddress();
		// w takes v's secure and public addresses but keeps its own actual address, as the next
		// three checks show.
		assertTrue(t.updateActualAddress(w, v));
		assertEquals("10.2.0.2", t.getSecureAddressDisplay(w));
		assertEquals("192.168.0.1", t.getPublicAddressDisplay(w));
		assertEquals("10.2.0.9", t.getActualAddressDisplay(w));
		try {
			t.updateSecureIpAddress("239.9.9.9", "10.2.0.3");
			fail("unknown virtual address updated");
		} catch (UnknownHostException expected) {
		}
		t.removeVirtual(w);
		assertFalse(t.isVirtualMapped(w));
		// Once removed, w reads like any unmapped address: its display is its own text.
		assertEquals(w, t.getActualAddressDisplay(w));
	}
}
