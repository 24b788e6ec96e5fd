/*
 * Describes one address range a proxy server reaches: a host with a mask length, a cost and flags,
 * plus an optional target host sent in place of the requested address. The masked host is computed
 * once at construction, and matches compares each masked candidate against it.
 */
package sellatix.util.proxy;

import java.net.InetAddress;

public class SocksClient implements Comparable {

  private Socks _server;
  private InetAddress _host;
  private InetAddress _targetHost; // target host when disguising over multiple topos
  private InetAddress _maskedVirtual;
  private int _maskLength;
  private int _cost;
  private int _flags;

  public SocksClient(Socks server, InetAddress host, int cost) {
    this(server, host, null/*targetHost*/, cost);
  }

  public SocksClient(Socks server, InetAddress host,
                      InetAddress targetHost/*passed in for disguised addresses*/, int cost) {
    // The mask length defaults to the host's full size in bits, which is the width
    // isPotentialServer requires.
    this(server, host, targetHost, CtcProxyFactory.getSizeInBits(host), cost, 170);
  }

  // copy constructor
  public SocksClient(SocksClient client) {
    // A copy shares the server, host and target references, and its masked address is recomputed.
    this(client._server, client._host, client._targetHost, client._maskLength, client._cost, client._flags);
  }

  public SocksClient(Socks server, InetAddress host, InetAddress targetHost, int maskLength, int cost, int flags) {
    _server = server;
    _host = host;
    _targetHost = targetHost;
    _maskLength = maskLength;
    _maskedVirtual = CtcProxyFactory.maskAddress(_host, _maskLength);
    _cost = cost;
    _flags = flags;
  }

  public Socks getServer() {
    return _server;
  }

  public InetAddress getHost() {
    return _host;
  }

  public InetAddress getTargetHost() {
    return _targetHost;
  }

  public String getMask() {
    StringBuffer buf = new StringBuffer();
    byte[] bytes = CtcProxyFactory.makeMask(CtcProxyFactory.getSizeInBits(_host), _maskLength);
    buf.append(bytes[0] & 0xff);
    for (int i=1; i<bytes.length; ++i) {
      buf.append('.');
      buf.append(bytes[i] & 0xff);
    }
    return buf.toString();
  }

  public int getMaskLength() {
    return _maskLength;
  }

  public int getCost() {
    return _cost;
  }

  public int getFlags() {
    return _flags;
  }

  /**
   * True only for a full-width mask, exactly one of the flag bits 16 and 32, and a designated GNE
   * host. Example: the default flags 170 mask to 32, which qualifies.
   */
  boolean isPotentialServer() {
    int flags = _flags & 0x30;
    return _maskLength == CtcProxyFactory.getSizeInBits(_host) &&
           (flags == 16 || flags == 32) &&
           CtcProxyFactory.isDesignatedGne(_host);
  }

  public String toString() {
    return _host.getHostAddress()+"/"+_maskLength+"/0x"+Integer.toHexString(_flags)+"/"+_cost;
  }

  public boolean matches(InetAddress address) {
    // Addresses of a different size, such as IPv4 against IPv6, never match.
    if (CtcProxyFactory.getSizeInBits(address) != CtcProxyFactory.getSizeInBits(_maskedVirtual)) {
      return false;
    }

    InetAddress masked = CtcProxyFactory.maskAddress(address, _maskLength);
    return masked.equals(_maskedVirtual);
  }

  /**
   * Orders by textual host address, then mask length, cost and flags. The server is not compared,
   * and the argument must be a SocksClient.
   */
  public int compareTo(Object o) {
    SocksClient that = (SocksClient) o;

    int sign = this._host.getHostAddress().compareTo(that._host.getHostAddress());
    if (sign == 0) {
      if (this._maskLength < that._maskLength) {
        sign = -1;
      } else if (this._maskLength > that._maskLength) {
        sign = 1;
      } else if (this._cost < that._cost) {
        sign = -1;
      } else if (this._cost > that._cost) {
        sign = 1;
      } else if (this._flags < that._flags) {
        sign = -1;
      } else if (this._flags > that._flags) {
        sign = 1;
      } else {
        sign = 0;
      }
    }

    return sign;
  }

  public boolean equals(Object o) {
    return compareTo(o) == 0;
  }

  /**
   * Sums the same fields that equals compares, so equal clients hash alike.
   */
  public int hashCode() {
    return _host.hashCode() + _maskLength + _cost + _flags;
  }

}
