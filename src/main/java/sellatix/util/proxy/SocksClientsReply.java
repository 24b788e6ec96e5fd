/*
 * Parses a clients reply from a SocksIo in this order: status, a zero reserved byte, one address
 * type, the server's address, a count, then that many client addresses of the same type. Each
 * client becomes a SocksClient at the default cost, or at zero for the server's own entry.
 */
package sellatix.util.proxy;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

class SocksClientsReply extends SocksReply implements Comparable {

  private InetAddress _server;
  private ArrayList<SocksClient> _clients;

  SocksClientsReply(Socks socks, SocksIo io) throws IOException {
    readVersion(io);

    int code = io.readByte();

    // On a bad status or a nonzero reserved byte, the remaining available input is skipped before
    // throwing, so leftover bytes do not reach the next read.
    if (code != Socks.SOCKS_SUCCEEDED) {
      io.skip(io.available());
      throw io.requestException(code);
    }

    int reserved = io.readByte();

    if (reserved != 0) {
      io.skip(io.available());
      throw io.protocolError("reserved byte ("+reserved+") not zero");
    }

    int addrType = io.readByte();

    _server = io.readAddress(addrType);

    // A count of zero gives an empty list.
    int count = io.readShort();

    _clients = new ArrayList<SocksClient>();
    int defaultCost = CtcProxyFactory.defaultCost();
    for (int i=0; i<count; ++i) {
      InetAddress host = io.readAddress(addrType);
      int cost = host.equals(_server) ? 0/*avoid self loops!*/ : defaultCost;
      SocksClient client = new SocksClient(socks, host, cost);
      _clients.add(client);
    }

    // Sorted so that client lists can be compared element by element
    Collections.sort(_clients);
  }

  InetAddress getServer() {
    return _server;
  }

  /**
   * Returns a shallow copy, so adding to it, as Socks.clients does, leaves this reply's list
   * unchanged.
   */
  ArrayList clients() {
    return (ArrayList) _clients.clone();
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("#<clients");
    for (SocksClient client : _clients) {
      buf.append(" ");
      buf.append(client.toString());
    }
    buf.append(">");
    return buf.toString();
  }

  /**
   * When one list is a prefix of the other, the longer one sorts first; a non-reply argument gives
   * 1, so it is never equal.
   */
  public int compareTo(Object o) {
    int sign = 1;

    if (o instanceof SocksClientsReply) {
      SocksClientsReply that = (SocksClientsReply) o;

      Iterator iter1 = _clients.iterator();
      Iterator iter2 = that._clients.iterator();

      SocksClient client1 = null;
      SocksClient client2 = null;
      sign = 0;
      while (iter1.hasNext() && iter2.hasNext()) {
        client1 = (SocksClient) iter1.next();
        client2 = (SocksClient) iter2.next();
        sign = client1.compareTo(client2);
        if (sign != 0) {
          return sign;
        }
      }

      if (iter1.hasNext()) {
        sign = -1;
      } else if (iter2.hasNext()) {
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
   * XOR makes the result independent of client order.
   */
  public int hashCode() {
    int size = _clients.size();
    for (SocksClient client : _clients) {
      size ^= client.hashCode();
    }
    return size;
  }

}
