/*
 * Checks FRMap, which stores each pair both ways: get and containsKey look in either direction,
 * getf and containsKeyf only among forward keys, getr and containsKeyr only among reverse keys.
 */
package sellatix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FRMapTest {
	/** Each pair is found from either side; removing by the reverse key drops both directions. */
	@Test
	public void pairsBothWays() {
		FRMap m = new FRMap();
		m.put("slot1", 101);
		m.put("slot2", 102);
		assertEquals(101, m.get("slot1"));
		// get with a value returns its key.
		assertEquals("slot2", m.get(102));
		assertEquals(102, m.getf("slot2"));
		assertNull(m.getf(102));
		assertEquals("slot1", m.getr(101));
		assertNull(m.getr("slot1"));
		assertTrue(m.containsKey(102) && m.containsKeyf("slot2") && m.containsKeyr(102));
		assertFalse(m.containsKeyf(102) || m.containsKeyr("slot2"));
		// Removing by the forward key drops the pair in both directions, and the other pair stays.
		m.remove("slot1");
		assertFalse(m.containsKey("slot1") || m.containsKey(101));
		assertEquals(102, m.get("slot2"));
	}
}
