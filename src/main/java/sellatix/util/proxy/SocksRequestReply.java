/*
 * Parses the reply to a connect or bind request: version, status, a reserved zero byte, address
 * type and address, then a 16-bit port. Instances order by textual host address and then port, and
 * equals follows that ordering.
 */
package sellatix.util.proxy;

import java.io.IOException;
import java.net.InetAddress;

class SocksRequestReply extends SocksReply
                         implements Comparable {
   private InetAddress _host;
   private int _port;

   SocksRequestReply(SocksIo io) throws IOException {
      readVersion(io);
      int resp = io.readByte();
      // On a failure status, buffered bytes are discarded before throwing the exception mapped
      // from the status code.
      if (resp != Socks.SOCKS_SUCCEEDED) {
         io.skip(io.available());
         throw io.requestException(resp);
      }
      int rsrvd = io.readByte();
      if (rsrvd != 0) {
         io.skip(io.available());
         throw io.protocolError("reserved byte (" + rsrvd + ") not zero");
      }
      // The address type byte is read first and decides the address length.
      _host = io.readAddress(io.readByte());
      _port = io.readShort();
   }

   InetAddress getHost() {
      return _host;
   }

   int getPort() {
      return _port;
   }

   public String toString() {
      return _host + ":" + _port;
   }

   public int compareTo(Object obj) {
      SocksRequestReply reply = (SocksRequestReply)obj;
      int cv = _host.getHostAddress().compareTo(
                     reply._host.getHostAddress());
      if (cv == 0)
         cv = _port - reply._port;
      return cv;
   }

   public boolean equals(Object obj) {
      return compareTo(obj) == 0;
   }

   public int hashCode() {
      return _host.hashCode() ^ _port;
   }

}
