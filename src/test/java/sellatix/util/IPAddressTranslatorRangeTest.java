package sellatix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.net.InetAddress;

import org.junit.Test;

/** Duplicate-IP support on, with a virtual range of three addresses across an octet. */
public class IPAddressTranslatorRangeTest {
	static {
		// Set in a static block, before the singleton is first created and reads them.
		System.setProperty("ctc.dupip.enable", "true");
		System.setProperty("ctc.dupip.startvirtual", "240.0.0.255");
		System.setProperty("ctc.dupip.endvirtual", "240.0.1.1");
	}

	/** The range is handed out in order up to its end; then OutOfVirtualAddressesException, and an end below the start is refused. */
	@Test
	public void rangeEnds() throws Exception {
		IIPAddressTranslator t = IPAddressTranslator.instance();
		assertEquals("240.0.0.255", t.getVirtualAddress("10.0.0.1", 1).getHostAddress());
		assertEquals("240.0.1.0", t.getVirtualAddress("10.0.0.2", 2).getHostAddress());
		assertEquals("240.0.1.1", t.getVirtualAddress("10.0.0.3", 3).getHostAddress());
		try {
			t.getVirtualAddress("10.0.0.4", 4);
			fail("past the end of the range");
		} catch (OutOfVirtualAddressesException e) {
			assertEquals("10.0.0.4", e.getAddress());
			assertEquals("240.0.0.255", e.getStartAddr());
			assertEquals("240.0.1.1", e.getEndAddr());
			assertEquals("EID-1045\nNE 10.0.0.4 cannot be loaded because its\nvirtual address exceeds the allowed range of: 240.0.0.255 - 240.0.1.1.", e.getMessage());
		}
		assertFalse(t.isVirtualMapped("240.0.1.2"));
		// A refused request leaves no mapping for its node id.
		assertNull(t.findVirtualAddress(4));
		assertEquals("10.0.0.3", t.getActualAddressDisplay("240.0.1.1"));
		try {
			((IPAddressTranslator) t).setEnd(InetAddress.getByName("240.0.0.1"));
			fail("end below start accepted");
		} catch (OutOfVirtualAddressesException e) {
			// An end below the start is refused without any NE address, so the address reads
			// "-any-".
			assertEquals("-any-", e.getAddress());
		}
	}
}
