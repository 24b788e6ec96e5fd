/*
 * Keeps a live view of one proxy server: on construction and again after expiry it connects,
 * negotiates a method, asks whoami and fetches the server's client list, using the topology
 * request on version 6 or later replies and falling back to the plain clients request.
 * willProxyFor matches a target against that list and returns a bid for the cheapest matching
 * client. connect and bind then send requests over the shared connection, or over a fresh one when
 * the negotiated version makes connections non-reusable. authMethod must run first, because
 * proxiesReusable, hasProxiesWithCost and createIo all read its reply.
 */
package sellatix.util.proxy;

import sellatix.util.ComparisonUtil;
import sellatix.util.IPAddressTranslator;
import sellatix.util.KDebug;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Socks {

  /**
   * Version used to open the shared and reset connections; a method reply with this same version
   * marks connections reusable, and any other version makes closeIfNotReusable drop the shared
   * one.
   */
  static final int SOCKS_VER = 3;
  static final int SOCKS_V5 = 5;
  /**
   * Method replies at this version or higher make clients() try the topology request, which also
   * reports usage.
   */
  static final int SOCKS_V6 = 6;

  /**
   * Normal connections offer SOCKS_NO_AUTH and SOCKS_CISCO_NOAUTH, while reset offers SOCKS_UIDPWD
   * and SOCKS_CISCO_NOAUTH.
   */
  static final int SOCKS_NO_AUTH = 0;
  static final int SOCKS_GSSAPI = 1;
  static final int SOCKS_UIDPWD = 2;
  static final int SOCKS_CISCO_NOAUTH = 3;
  static final int SOCKS_NONE = 0xff;

  static final int SOCKS_CONNECT = 1;
  static final int SOCKS_BIND = 2;
  static final int SOCKS_UDP = 3;

  static final int SOCKS_WHOAMI = 4;
  static final int SOCKS_CLIENTS = 5;
  static final int SOCKS_TOPOLOGY = 6;
  static final int SOCKS_SUPPORTED = 7;

  static final int SOCKS_RESET    = 8;

  static final int SOCKS_IPV4 = 1;
  static final int SOCKS_NAME = 3;
  static final int SOCKS_IPV6 = 4;

  /**
   * SocksClientsReply turns any status other than SOCKS_SUCCEEDED into an exception through
   * SocksIo.requestException.
   */
  static final int SOCKS_SUCCEEDED = 0;
  static final int SOCKS_FAILED = 1;  
  static final int SOCKS_DISALLOWED = 2;
  static final int SOCKS_UNREACHABLE_NET = 3;
  static final int SOCKS_UNREACHABLE_HOST = 4;
  static final int SOCKS_REFUSED = 5;
  static final int SOCKS_EXPIRED = 6;
  static final int SOCKS_UNSUPPORTED_COMMAND = 7;
  static final int SOCKS_UNSUPPORTED_ADDRESS = 8;

  private final static KDebug _debug = new KDebug(CtcProxyFactory.getDebug(), "Socks");

  /**
   * The virtual host is the address callers know; the real host is its translation, used for
   * sockets and for finding this server in its own client list.
   */
  private final InetAddress _virtualHost;
  private final InetAddress _realHost;
  private final int _port;

  /**
   * Null when the version is not reusable or after a failed validate, in which case validate
   * reopens it.
   */
  private SocksIo _io;

  private SocksMethodReply _authMethod;
  private SocksWhoamiReply _whoami;
  private ArrayList<SocksClient> _clients;

  /**
   * expired() compares this with the factory timeout, and expire() sets it to zero to force a
   * refetch.
   */
  private long _lastUpdated = System.currentTimeMillis();

  /**
   * Each getFailures call increments this count, and every refresh resets it to zero.
   */
  private int _failures;
  private int _usage;

  /**
   * Added to each client cost when SocksBid ranks bids.
   */
  private int _deltaCost;

  /**
   * The order matters: clients() picks its request from the method reply. Any IOException closes
   * the connection before rethrowing; on success the connection is dropped again if it is not
   * reusable.
   */
  public Socks(InetAddress host, int port) throws IOException {
    _virtualHost = host;

    // A null translation means no separate actual address, so the virtual one serves as both.
    InetAddress realHost = IPAddressTranslator.instance().getActualAddress(_virtualHost);
    _port = port;
    _realHost = realHost == null ? _virtualHost : realHost;

    _io = newSocksIo(SOCKS_VER);
    try {
      _authMethod = authMethod();
      _whoami = whoami();
      _clients = clients();
    } catch (IOException e) {
      _io.close();
      throw e;
    }
    closeIfNotReusable();

    _lastUpdated = System.currentTimeMillis();

    _failures = 0;

    if (_debug.on()) {
      CtcProxyFactory.println(toString()+" changed");
    }
  }

  /**
   * Takes the client list from the caller instead of the server, with each element an InetAddress
   * (given the default cost) or a SocksClient (copied), and also starts usage at zero.
   */
  public Socks(InetAddress host, int port, Collection clients) throws IOException {
    _virtualHost = host;

    InetAddress realHost = IPAddressTranslator.instance().getActualAddress(_virtualHost);
    _port = port;
    _realHost = realHost == null ? _virtualHost : realHost;

    _io = newSocksIo(SOCKS_VER);
    try {
      _authMethod = authMethod();
      _whoami = whoami();
      _clients = toSocksClients(clients);
    } catch (IOException e) {
      _io.close();
      throw e;
    }
    closeIfNotReusable();

    _lastUpdated = System.currentTimeMillis();

    _failures = 0;

    _usage = 0;

    if (_debug.on()) {
      _debug.println(toString()+" changed");
    }
  }

  private synchronized SocksMethodReply authMethod() throws IOException {

    int[] authMethods = new int[] { SOCKS_NO_AUTH, SOCKS_CISCO_NOAUTH };
    _io.writeMethods(authMethods);

    return new SocksMethodReply(_io, authMethods);
  }

  private synchronized SocksWhoamiReply whoami() throws IOException {
    _io.writeWhoami();

    return new SocksWhoamiReply(_io);
  }

  /**
   * Any other element type throws IllegalArgumentException before anything is stored; an empty
   * collection gives an empty list.
   */
  private ArrayList<SocksClient> toSocksClients(Collection clients) {
    ArrayList<SocksClient> socksClients = new ArrayList<SocksClient>();
    for (Object o : clients) {
      SocksClient client;

      if (o instanceof InetAddress) {
        client = new SocksClient(this, (InetAddress) o, CtcProxyFactory.defaultCost());
      }
      else if (o instanceof SocksClient) {
        client = new SocksClient((SocksClient) o);
      }
      else {
        throw new IllegalArgumentException("Argument to setClients() must be an InetAddress or a SocksClient.");
      }

      socksClients.add(client);
    }

    return socksClients;
  }

  /**
   * The set drops duplicates and skips this server's own real host, so a host listed twice is
   * passed to discovery once.
   */
  private Collection<InetAddress> potentialServers(Collection<SocksClient> clients) {
    Set<InetAddress> hosts = new HashSet<InetAddress>();
    for (SocksClient client : clients) {
      if (client.isPotentialServer() && !client.getHost().equals(_realHost)) {
        hosts.add(client.getHost());
      }
    }
    return hosts;
  }

  /**
   * If the server rejects the topology request as unsupported, the plain clients request is sent
   * instead and _usage keeps its old value. Discovery runs while this object's lock is held.
   */
  private synchronized ArrayList<SocksClient> clients() throws IOException {

    ArrayList<SocksClient> clients;
    InetAddress serverHost;
    if (hasProxiesWithCost()) {
      try {
        _io.writeTopology();
        SocksTopologyReply topology = new SocksTopologyReply(this, _io);
        clients = topology.clients();
        _usage = topology.getUsage();
        serverHost = topology.getServer();
      } catch (SocksUnsupportedCommandException e) {
        _io.writeClients();
        SocksClientsReply clientsReply = new SocksClientsReply(this, _io);
        clients = clientsReply.clients();
        serverHost = clientsReply.getServer();
      }
    } else {
      _io.writeClients();
      SocksClientsReply clientsReply = new SocksClientsReply(this, _io);
      clients = clientsReply.clients();
      serverHost = clientsReply.getServer();
    }

    // A non-empty client list always gets this server itself as a zero-cost client
    if (!clients.isEmpty()) {

      // Matched by real host; the added entry gets serverHost as its target host, so connects
      // through it send that address.
      boolean foundMe = false;

      for (SocksClient client : clients) {
        if (client.getHost().equals(_realHost)) {
          foundMe = true;
          break;
        }
      }

      if (!foundMe) {
        SocksClient me = new SocksClient(this, _realHost, serverHost, 0);
        clients.add(me);
      }

    }

    if (_debug.on()) {
      _debug.println("Clients of "+this);
      for (SocksClient client : clients) {
        _debug.println("  "+client);
      }
    }

    if (_debug.on()) {
      _debug.println("Discovering additional servers...");
    }
    CtcProxyFactory.discover(potentialServers(clients));
    if (_debug.on()) {
      _debug.println("Discovery complete.");
    }

    return clients;
  }

  /**
   * A close failure is only logged; _io becomes null either way, so later calls open fresh
   * connections.
   */
  private synchronized void closeIfNotReusable() {
    if (!proxiesReusable()) {
      try {
        _io.close();
      } catch (IOException e) {
        if (_debug.on()) {
          _debug.println("closeIfNotReusable: "+e);
        }
      }
      _io = null;
    }
  }

  InetAddress getHost() {
    return _virtualHost;
  }

  InetAddress getRealHost() {
    return _realHost;
  }
  
  int getPort() {
    return _port;
  }

  InetAddress getLocalHost() {
    return _whoami.getHost();
  }

  /**
   * Example: the first call after a refresh returns 1.
   */
  int getFailures() {
    ++_failures;
    return _failures;
  }

  int getUsage() {
    return _usage;
  }

  void incrementUsage() {
    ++_usage;
  }

  void decrementUsage() {
    --_usage;
  }

  int getDeltaCost(){
    return _deltaCost;
  }

  void setDeltaCost(int deltaCost){
    _deltaCost = deltaCost;
  }

  /**
   * clearClients stamps the current time, so writing zero afterwards is what makes the next
   * expired() true.
   */
  void expire() {
    clearClients();
    _lastUpdated = 0;
  }

  /**
   * Example: with a 30000 ms timeout, 30001 ms since the update is expired and exactly 30000 ms is
   * not.
   */
  boolean expired() {
    return System.currentTimeMillis() - _lastUpdated > CtcProxyFactory.timeout();
  }

  /**
   * Returns false without any I/O unless expired. Otherwise it reopens and renegotiates a dropped
   * connection, then rereads whoami and the client list; an IOException closes and nulls the
   * connection before rethrowing, keeping the old whoami and clients. Returns true only when the
   * client list changed.
   */
  synchronized boolean validate() throws IOException {
    boolean changed = false;

    if (expired()) {
      SocksWhoamiReply whoami;
      ArrayList<SocksClient> clients;
      try {
        if (_io == null) {
          _io = newSocksIo(SOCKS_VER);
          _authMethod = authMethod();
        }
        whoami = whoami();
        clients = clients();
      } catch (IOException e) {
        if (_io != null) {
          _io.close();
          _io = null;
        }
        throw e;
      }

      if (!_whoami.equals(whoami)) {
        _whoami = whoami;
      }

      // List equality compares elements in order, so the same clients in a different order also
      // count as a change.
      if (!_clients.equals(clients)) {
        _clients = clients;
        changed = true;
      }

      closeIfNotReusable();

      _lastUpdated = System.currentTimeMillis();

      _failures = 0;

      if (_debug.on()) {
        _debug.println(toString()+(changed ? " changed" : " no change"));
      }
    }

    return changed;
  }

  /**
   * Returns null when the list is stale or the target fails the topology check. A target outside
   * this server's topology passes only if it is this server's host, or if this is the factory's
   * initial server and either no login ENE is set or the target's actual address equals it.
   * Example: matching clients of cost 10 and 5 yield the cost-5 client; on a tie the earlier one
   * in the list is kept.
   */
  synchronized SocksBid willProxyFor(InetAddress address) {
    boolean debug = _debug.on();

    // Translations and the tag are built only for debug output.
    InetAddress localAddress = debug
      ? IPAddressTranslator.instance().getActualAddress(getHost().getHostAddress())
      : null;

    InetAddress remoteAddress = debug
      ? IPAddressTranslator.instance().getActualAddress(address.getHostAddress())
      : null;

    String tag = debug
      ? "willProxyFor: "+localAddress+" --> "+remoteAddress+" : "
      : null;


    if (expired()) {
      if (debug) {
        _debug.println(tag+"expired");
      }
      return null;
    }

    InetAddress myHost = getHost();

    InetAddress initialServer = CtcProxyFactory.virtualInitialServer;
    InetAddress loginENE = CtcProxyFactory.loginEne;

    boolean serverBelongsToLoginENETopo = CtcProxyFactory.areVirtualAndProxyInSameTopo(myHost, address);

    if (!serverBelongsToLoginENETopo && !address.equals(getHost())) {

      if (initialServer == null || !initialServer.equals(myHost)) {
        // only the initial server may proxy for targets outside its topology
        if (debug) {
          _debug.println(tag+"different Topos");
        }
        return null;

      } else {
        // this server is the initial one, so it is assumed to be in the login ENE topology
        if (loginENE == null) {
          if (debug) {
            _debug.println("login ENE always deemed in same topo as initial proxy server");
          }
        } else {
          InetAddress loginEneAsActual = IPAddressTranslator.instance().isVirtual(address) ?
                                              IPAddressTranslator.instance().getActualAddress(address) :
                                                  address;
          if (loginENE.equals(loginEneAsActual)) {
            if (debug) {
              _debug.println("login ENE always deemed in same topo as initial proxy server");
            }
          } else {
            if (debug) {
              _debug.println(tag+"different Topos");
            }
            return null;
          }
        }
      }
    }

    InetAddress target = address;

    InetAddress actualAddress = IPAddressTranslator.instance().getActualAddress(address);
    if (actualAddress != null) {
      target = actualAddress;
    }

    SocksClient bestClient = null;

    for (SocksClient client : _clients) {
      if (client.matches(target)) {
        if (bestClient == null) {
          bestClient = client;
        } else if (client.getCost() < bestClient.getCost()){
          bestClient = client;
        }

        if (_debug.on()) {
          _debug.println(tag+"matched");
        }
      }
    }

    if (bestClient != null) {
      // The bid keeps the usage value of this moment; later changes to usage do not alter it.
      return new SocksBid(this, bestClient, _usage);
    }

    return null;
  }

  /**
   * Uses its own connection and offers the credential method. The version is set to 1 only for the
   * credential write and status read, then restored for the reset request. The connection is
   * closed in every case.
   */
  synchronized int reset(String user, String password, InetAddress host, int port) throws IOException {
    SocksIo io = null;
    try {
      // Choose an authentication method
      io = newSocksIo(SOCKS_VER);
      int[] authMethods = new int[] { SOCKS_UIDPWD, SOCKS_CISCO_NOAUTH };
      io.writeMethods(authMethods);
      new SocksMethodReply(io, authMethods);

      // Supply authentication credentials
      int version = io.getVersion();
      io.setVersion(1);
      io.writeUidPwd(user, password);
      new SocksStatusReply(io);
      io.setVersion(version);

      // Reset route table
      io.writeReset(host, port);
      return new SocksResetReply(io).getReset();
    } finally {
      if (io != null) {
        io.close();
      }
    }
  }

  boolean proxiesReusable() {
    return _authMethod.getVersion() == SOCKS_VER;
  }

  boolean hasProxiesWithCost() {
    return _authMethod.getVersion() >= SOCKS_V6;
  }

  private SocksIo newSocksIo(int version) throws IOException {
    return new SocksIo(version, _realHost, _port);
  }

  /**
   * Negotiates at the version the shared connection agreed on; a failure closes the new
   * connection, and on success the caller owns it and must close it.
   */
  SocksIo createIo() throws IOException {
    SocksIo io = newSocksIo(_authMethod.getVersion());
    int[] authMethods = new int[] { SOCKS_NO_AUTH, SOCKS_CISCO_NOAUTH };
    try {
      io.writeMethods(authMethods);
      new SocksMethodReply(io, authMethods);
    } catch (IOException e) {
      io.close();
      throw e;
    }

    return io;
  }

  // returns copies of the clients
  synchronized Collection getClients() throws IOException {
    // Expiring first forces a refetch; if validate then throws, the list expire cleared stays
    // empty.
    expire();
    validate();

    Collection clients = new ArrayList();
    for (SocksClient client : _clients) {
      clients.add(new SocksClient(client));
    }
    return clients;
  }

  // stores copies of the given clients
  synchronized void setClients(Collection clients) throws IOException {
    _clients = toSocksClients(clients);

    // Marks the supplied list as fresh, so validate will not replace it until the timeout passes.
    _lastUpdated = System.currentTimeMillis();
    _failures = 0;

    if (_debug.on()) {
      _debug.println(toString()+" changed");
    }
  }

  synchronized void clearClients() {
    _clients.clear();
    _lastUpdated = System.currentTimeMillis();
    _failures = 0;

    if (_debug.on()) {
      _debug.println(toString()+" changed");
    }
  }

  /**
   * _socksIo is set only when a dedicated connection was opened, and that connection then belongs
   * to the caller.
   */
  class SocksConnectHolder {
    SocksRequestReply _reply;
    SocksIo _socksIo;
  }

  /**
   * The shared connection is used under this object's lock so its request and reply pairs do not
   * interleave; otherwise a dedicated connection is opened. On failure that connection is closed
   * and the error is logged before rethrowing.
   */
  SocksConnectHolder connect(SocksClient client, InetAddress address, int port) throws IOException {
    // the client's target host, when set, is the address sent to this server instead of the requested one

    SocksConnectHolder holder = new SocksConnectHolder();

    InetAddress disguisedAddr = client.getTargetHost() != null ? client.getTargetHost() : address;

    try {
      if (proxiesReusable()) {
        // reusable IO objects
        synchronized (this) {
          _io.writeConnect(disguisedAddr, port);
          holder._reply = new SocksRequestReply(_io);
        }
      } else {
        holder._socksIo = createIo();
        holder._socksIo.writeConnect(disguisedAddr, port);
        holder._reply = new SocksRequestReply(holder._socksIo);
      }
    } catch (IOException e) {
      if (holder._socksIo != null) {
        holder._socksIo.close();
      }
      if (CtcProxyFactory.debug()) {
        CtcProxyFactory.println("connect to "+CtcProxyFactory.key(disguisedAddr, port)+" failed: "+e);
      }
      throw e;
    }

    return holder;
  }

  synchronized SocksRequestReply bind(InetAddress addr, int port) throws IOException {
    SocksIo io = proxiesReusable() ? _io : createIo();
    // Sends this server's whoami host with the given port, over the shared connection when
    // reusable, or else over a new one from createIo.
    io.writeBind(_whoami.getHost(), port);

    return new SocksRequestReply(io);
  }

  /**
   * Example: real host R, port 1080, virtual host V gives "R:1080(V) f=0 u=2 w=... a=1500 ms
   * dc=0"; the parenthesised part appears only when the two hosts differ.
   */
  public String toString() {
    long now = System.currentTimeMillis();
    long time = now - _lastUpdated;
    StringBuffer buf = new StringBuffer();
    buf.append(_realHost.getHostAddress());
    buf.append(":");
    buf.append(_port);
    if (!_realHost.equals(_virtualHost)) {
      buf.append("(");
      buf.append(_virtualHost.getHostAddress());
      buf.append(")");
    }
    buf.append(" f=");
    buf.append(_failures);
    buf.append(" u=");
    buf.append(_usage);
    buf.append(" w=");
    buf.append(_whoami.getHost().getHostAddress());
    buf.append(" a=");
    buf.append(time);
    buf.append(" ms");
	
    buf.append(" dc=");
    buf.append(_deltaCost);

    return buf.toString();
  }

  /**
   * Returns a sorted copy. Shorter addresses come first, so 4-byte IPv4 entries precede 16-byte
   * IPv6 ones, and addresses of the same length are ordered by their first differing byte.
   */
  private static List<SocksClient> sortByAddr(List<SocksClient> clients) {
    ArrayList<SocksClient> sorted = new ArrayList<SocksClient>(clients);

    Collections.sort(sorted, new Comparator<SocksClient>() {
      public int compare(SocksClient o1, SocksClient o2) {
        InetAddress addr1 = o1.getHost();
        InetAddress addr2 = o2.getHost();

        byte[] bytes1 = addr1.getAddress();
        byte[] bytes2 = addr2.getAddress();

        int sign = 0;

        int len1 = bytes1.length;
        int len2 = bytes2.length;
        if (len1 < len2) {
          sign = -1;
        } else if (len1 > len2) {
          sign = 1;
        } else {
          int len = len1;
          for (int i=0; i<len && sign==0; ++i) {
            byte byt1 = bytes1[i];
            byte byt2 = bytes2[i];
            sign = ComparisonUtil.compare(byt1, byt2);
          }
        }
        return sign;
      }
    });

    return sorted;
  }

  public String toClientString() {
    StringBuffer buf = new StringBuffer();

    List<SocksClient> sortedClients = sortByAddr(_clients);

    // The flag is set at the first entry, so a space goes before every entry except the first; an
    // empty list gives {}.
    boolean first = false;
    buf.append("{");
    for (SocksClient client : sortedClients) {
      if (!first) {
        first = true;
      } else {
        buf.append(" ");
      }
      buf.append(client.toString());
    }
    buf.append("}");

    return buf.toString();
  }

}
