package sellatix.util.proxy;

import com.cisco.sot.SotSocketFactory;

import sellatix.util.IPAddressTranslator;
import sellatix.util.KDebug;
import sellatix.util.Preferences;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The SOCKS gateways (GNEs) known to CTC and the sockets through them.
 * Settings (path "ctc"): socks.port (1080), socks.timeout (ms the client
 * list of a gateway stays valid, 60000), socks.connectTimeout (10000),
 * socks.readTimeout (30000), socks.cost (cost of a client learned without
 * a cost, 1), socks.gnes (the designated GNEs; empty: every gateway).
 */
public class CtcProxyFactory {

  private static final KDebug db = new KDebug("CtcProxyFactory");
  private static final Preferences prefs = Preferences.instance();
  private static final String PATH = "ctc";

  /** Virtual address of the gateway the login goes through, or null. */
  public static InetAddress virtualInitialServer;
  /** The login ENE, or null. */
  public static InetAddress loginEne;

  // known gateways; null for one being created or one that failed
  static final Map<InetAddress, Socks> _servers = new LinkedHashMap<InetAddress, Socks>();

  /**
   * Only static members; no instances are made.
   */
  private CtcProxyFactory() {
  }

  static KDebug getDebug() {
    return db;
  }

  static boolean debug() {
    return db.on();
  }

  static void println(String s) {
    db.println(s);
  }

  static String key(InetAddress addr, int port) {
    return addr.getHostAddress() + ":" + port;
  }

  static int port() {
    return prefs.getInt(PATH, "socks.port", 1080);
  }

  static int defaultCost() {
    return prefs.getInt(PATH, "socks.cost", 1);
  }

  static long timeout() {
    return prefs.getInt(PATH, "socks.timeout", 60000);
  }

  static int connectTimeout() {
    return prefs.getInt(PATH, "socks.connectTimeout", 10000);
  }

  static int readTimeout() {
    return prefs.getInt(PATH, "socks.readTimeout", 30000);
  }

  /** Creates a Socks for each designated gateway not tried before. */
  public static void discover(Collection<InetAddress> hosts) {
    for (InetAddress host : hosts) {
      // The lock covers only the map check, never the gateway handshake, which can call back into
      // discover.
      synchronized (_servers) {
        if (_servers.containsKey(host) || !isDesignatedGne(host)) {
          continue;
        }
        // A null entry claims the host before the slow handshake, so a nested or concurrent
        // discover skips it. It stays null if the handshake fails, so that host is not tried
        // again.
        _servers.put(host, null);
      }
      try {
        Socks server = new Socks(host, port());
        synchronized (_servers) {
          _servers.put(host, server);
        }
      } catch (IOException e) {
        if (db.on()) {
          db.println("discover " + key(host, port()) + ": " + e);
        }
      }
    }
  }

  /**
   * A socket to address:port through the known gateway with the best bid
   * (the initial server is discovered first when set).
   */
  public static Socket createSocket(InetAddress address, int port) throws IOException {
    // The initial server may have no entry yet; discovering it here lets it bid.
    if (virtualInitialServer != null) {
      discover(Collections.singleton(virtualInitialServer));
    }
    List<Socks> servers;
    synchronized (_servers) {
      // Copied so validation, which talks to gateways and may add entries through discover, runs
      // without the map lock.
      servers = new ArrayList<Socks>(_servers.values());
    }
    List<SocksBid> bids = new ArrayList<SocksBid>();
    for (Socks server : servers) {
      // Skips hosts still being created or whose creation failed.
      if (server == null) {
        continue;
      }
      try {
        server.validate();
      } catch (IOException e) {
        if (db.on()) {
          db.println("validate " + server + ": " + e);
        }
        continue;
      }
      SocksBid bid = server.willProxyFor(address);
      if (bid != null) {
        bids.add(bid);
      }
    }
    // Cheapest first: client cost plus gateway delta cost, then lower usage at bid time.
    Collections.sort(bids);
    // Thrown only when no gateway bids; after a failed attempt the last error is thrown instead.
    IOException failure = new NoRouteToHostException("no SOCKS gateway for " + key(address, port));
    for (SocksBid bid : bids) {
      Socks server = bid.getServer();
      if (db.on()) {
        db.println("connect " + key(address, port) + " via " + server + " " + bid);
      }
      try {
        Socks.SocksConnectHolder holder = server.connect(bid.getClient(), address, port);
        Socket socket;
        if (holder._socksIo != null) {
          // the request's own connection now carries the target's bytes
          socket = holder._socksIo.getSocket();
          // 0 means reads of the target's data never time out.
          socket.setSoTimeout(0);
        } else {
          // over a reusable connection the reply names the forwarded port
          socket = new SotSocketFactory().createSocket(holder._reply.getHost(),
                       holder._reply.getPort(), connectTimeout());
        }
        // Counts the open socket against the gateway until the caller closes it; the cast needs a
        // SotSocket from either branch.
        server.incrementUsage();
        ((SotSocketFactory.SotSocket) socket).onClose = server::decrementUsage;
        return socket;
      } catch (SocksException e) {
        failure = e;
      } catch (IOException e) {
        failure = e;
        server.expire();
      }
    }
    throw failure;
  }

  static boolean areVirtualAndProxyInSameTopo(InetAddress proxy, InetAddress address) {
    // without duplicate IPs there is one address space; with them only the
    // proxy itself is known to be in its topology
    return !IPAddressTranslator.instance().isEnabled() || proxy.equals(address);
  }

  static boolean isDesignatedGne(InetAddress host) {
    // Read on every call; empty means every gateway qualifies.
    String gnes = prefs.getProperty(PATH, "socks.gnes", "").trim();
    if (gnes.length() == 0) {
      return true;
    }
    // Entries split on commas, semicolons and spaces; each name is resolved again on every call.
    for (String gne : gnes.split("[,; ]+")) {
      try {
        if (InetAddress.getByName(gne).equals(host)) {
          return true;
        }
      } catch (UnknownHostException e) {
        if (db.on()) {
          db.println("designated GNE " + gne + ": " + e);
        }
      }
    }
    return false;
  }

  static int getSizeInBits(InetAddress addr) {
    // 32 for IPv4, 128 for IPv6.
    return addr.getAddress().length * 8;
  }

  /** The first maskLength of sizeInBits bits set. */
  static byte[] makeMask(int sizeInBits, int maskLength) {
    byte[] mask = new byte[sizeInBits / 8];
    for (int i = 0; i < mask.length; ++i) {
      // Bits this byte keeps, clamped to 0..8; shifting 0xff00 leaves them in the low byte. E.g.
      // 32 bits, length 20: ff ff f0 00. A length of 0 or less gives all zeros, one beyond the
      // size all ones.
      int bits = Math.max(0, Math.min(8, maskLength - 8 * i));
      mask[i] = (byte) (0xff00 >> bits);
    }
    return mask;
  }

  static InetAddress maskAddress(InetAddress addr, int maskLength) {
    byte[] bytes = addr.getAddress();
    byte[] mask = makeMask(bytes.length * 8, maskLength);
    for (int i = 0; i < bytes.length; ++i) {
      bytes[i] &= mask[i];
    }
    try {
      return InetAddress.getByAddress(bytes);
    } catch (UnknownHostException e) {
      throw new IllegalArgumentException(e); // cannot happen: length from an address
    }
  }

}
