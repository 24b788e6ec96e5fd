package sellatix.util.proxy;

import java.lang.ref.WeakReference;

class SckfwdBid implements Comparable {

  final WeakReference<Sckfwd> _server;
  final SckfwdClient _client;
  final int _usage;

  SckfwdBid(Sckfwd server, SckfwdClient client, int usage) {
    _server = new WeakReference<Sckfwd>(server);
    _client = client;
    _usage = usage;
  }

  SckfwdClient getClient() {
    return _client;
  }

  Sckfwd getServer() {
    return _server.get();
  }

  public int compareTo(Object o) {
    int sign = 0;

    boolean incomparable = !(o instanceof SckfwdBid);

    if (incomparable) {
      sign = -1;

    } else {
      SckfwdBid that = (SckfwdBid) o;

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

  public boolean equals(Object o) {
    return compareTo(o) == 0;
  }

  public String toString() {
    return "#<bid h="+_client+" u="+_usage+">";
  }

}
