/*
 * Parses the reply to a topology request: the usual status and reserved-byte checks, a server
 * address, a topology version of 1 or 2, a 16-bit usage value, then lists of client groups, each
 * list prefixed by a 16-bit count. Every group address uses the address type given for the server
 * address. Version 1 has one list with no mask field; version 2 adds a second list that carries an
 * explicit mask. The clients are sorted after parsing, and callers get a copy of the list rather
 * than the internal one. Comparison looks at list size first and then at clients pairwise.
 */
package sellatix.util.proxy;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

class SocksTopologyReply extends SocksReply
                                 implements Comparable {
   private InetAddress _server;
   private int _usage;
   private ArrayList<SocksClient> _clients;

   SocksTopologyReply(Socks s, SocksIo io) throws IOException {
      readVersion(io);
      int resp = io.readByte();
      if (resp != Socks.SOCKS_SUCCEEDED) {
         io.skip(io.available());
         throw io.requestException(resp);
      }
      int rsrvd = io.readByte();
      if (rsrvd != 0) {
         io.skip(io.available());
         throw io.protocolError("reserved byte (" + rsrvd + ") not zero");
      }
      int atype = io.readByte();
      _server = io.readAddress(atype);
      int topov = io.readByte();
      // Any other topology version is rejected after discarding buffered bytes.
      if (topov != 1 && topov != 2) {
         io.skip(io.available());
         throw io.protocolError("topology version (" + topov + ") not " +
                                "supported");
      }
      _usage = io.readShort();
      _clients = new ArrayList<SocksClient>();
      InetAddress addr;
      int nmask;
      int flags;
      int cost;
      // The count is read once at loop start; each group is address, flags byte, then 16-bit cost.
      for (int g=0, ngroups=io.readShort(); g < ngroups; ++g) {
         addr = io.readAddress(atype);
         // Version-1 entries carry no mask, so the mask comes from CtcProxyFactory.getSizeInBits
         // for the address.
         nmask = CtcProxyFactory.getSizeInBits(addr);
         flags = io.readByte();
         cost = io.readShort();
         _clients.add(new SocksClient(s, addr, null, nmask, cost, flags));
      }
      if (topov == 2) {
         // Second list, present only in version 2, has a 16-bit mask between the address and the
         // flags.
         for (int g=0, ngroups=io.readShort(); g < ngroups; ++g) {
            addr = io.readAddress(atype);
            nmask = io.readShort();
            flags = io.readByte();
            cost = io.readShort();
            _clients.add(new SocksClient(s, addr, null, nmask, cost, flags));
         }
      }
      // Sorting makes the pairwise comparison in compareTo independent of the order in which
      // groups arrived.
      Collections.sort(_clients);
   }

   InetAddress getServer() {
      return _server;
   }

   int getUsage() {
      return _usage;
   }

   @SuppressWarnings("unchecked")
   ArrayList<SocksClient> clients() {
      // A shallow copy: callers can change the returned list without touching this one, but the
      // SocksClient objects are shared.
      return (ArrayList<SocksClient>)_clients.clone();
   }

   public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("#<topology");
      for (SocksClient client : _clients) {
         sb.append(" ");
         sb.append(client.toString());
      }
      sb.append(">");
      return sb.toString();
   }

   /**
    * A non-topology object always compares greater, giving 1. Otherwise the larger list is
    * greater, for example sizes 3 and 2 give 1; equal sizes return the first nonzero client
    * comparison, or 0.
    */
   public int compareTo(Object obj) {
      int cv = 0;
      if (obj instanceof SocksTopologyReply) {
         SocksTopologyReply tp = (SocksTopologyReply)obj;
         int sz = _clients.size();
         int objsz = tp._clients.size();
         if (sz == objsz) {
            SocksClient thisc;
            SocksClient objc;
            for (Iterator it1=_clients.iterator(), it2=tp._clients.iterator();
                 it1.hasNext() && it2.hasNext(); ) {
               thisc = (SocksClient)it1.next();
               objc = (SocksClient)it2.next();
               cv = thisc.compareTo(objc);
               if (cv != 0)
                  break;
            }
         } else if (sz > objsz)
            cv = 1;
         else if (sz < objsz)
            cv = -1;
      } else
         cv = 1;

      return cv;
   }

   public boolean equals(Object obj) {
      return compareTo(obj) == 0;
   }

   public int hashCode() {
      return _clients.hashCode();
   }

}
