/*
 * Ranks one server's offer to reach a target: the lower sum of client cost and server delta cost
 * wins, and on a tie the lower usage at bid time wins.
 */
package sellatix.util.proxy;

import java.lang.ref.WeakReference;

class SocksBid implements Comparable {

  /**
   * A weak reference, so a bid does not keep its server alive; getServer returns null once the
   * server is collected.
   */
  final WeakReference<Socks> _server;
  final SocksClient _client;
  final int _usage;

  SocksBid(Socks server, SocksClient client, int usage) {
    _server = new WeakReference<Socks>(server);
    _client = client;
    _usage = usage;
  }

  SocksClient getClient() {
    return _client;
  }

  Socks getServer() {
    return _server.get();
  }

  public int compareTo(Object o) {
    int sign = 0;

    boolean incomparable = !(o instanceof SocksBid);

    if (incomparable) {
      sign = -1;

    } else {
      SocksBid that = (SocksBid) o;

      // Example: cost 5 with delta 3 totals 8 and ranks ahead of cost 4 with delta 6, which totals
      // 10.
      int thisCost = this._client.getCost() + this.getServer().getDeltaCost();
      int thatCost = that._client.getCost() + that.getServer().getDeltaCost();

      if (thisCost < thatCost) {
        sign = -1;

      } else if (thisCost > thatCost) {
        sign = 1;

      } else if (this._usage < that._usage) {
        sign = -1;

      } else if (this._usage > that._usage) {
        sign = 1;

      } else {
        sign = 0;

      }
    }

    return sign;
  }

  public int hashCode() {
    return _client.getCost() + getServer().getDeltaCost();
  }

  /**
   * Bids with equal totals and usage count as equal even when their servers differ.
   */
  public boolean equals(Object o) {
    return compareTo(o) == 0;
  }

  public String toString() {
    return "#<bid h="+_client+" u="+_usage+">";
  }

}
