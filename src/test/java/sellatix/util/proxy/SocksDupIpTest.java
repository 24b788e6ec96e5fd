/*
 * Checks the SOCKS client to the initial gateway with duplicate IPs on. It bids for a virtual
 * address mapped to the login ENE, but not for a virtual address that is mapped to no node.
 */
package sellatix.util.proxy;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.net.InetAddress;

import org.junit.Test;

import sellatix.util.IIPAddressTranslator;
import sellatix.util.IPAddressTranslator;
import stubs.SocksProxyStub;

/** With duplicate IPs the initial gateway proxies outside its topology for the login ENE only. */
public class SocksDupIpTest {

	@Test
	public void initialGatewayBidsForTheLoginEneOnly() throws Exception {
		System.setProperty("ctc.dupip.enable", "true");
		IIPAddressTranslator translator = IPAddressTranslator.instance();
		InetAddress gne = InetAddress.getByName("127.0.0.1");
		int port = SocksProxyStub.start("0", "6", "user", "pw", "127.0.0.5:1:0").server.getLocalPort();
		CtcProxyFactory.virtualInitialServer = gne;
		CtcProxyFactory.loginEne = InetAddress.getByName("127.0.0.5");
		Socks socks = new Socks(gne, port);

		assertNotNull(socks.willProxyFor(translator.getVirtualAddress("127.0.0.5", 5)));
		assertNull(socks.willProxyFor(InetAddress.getByName("240.0.0.200"))); // virtual, of no node
	}
}
