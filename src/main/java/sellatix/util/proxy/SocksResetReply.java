/*
 * Parses the reply to a reset request using the same header checks as a request reply; the address
 * is read and discarded, and the final 16-bit field is kept as the reset value, which alone drives
 * ordering, equality and hash.
 */
package sellatix.util.proxy;

import java.io.IOException;

class SocksResetReply extends SocksReply {
   private int _reset;

   SocksResetReply(SocksIo io) throws IOException {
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
      // Read only to advance the stream to the reset field.
      io.readAddress(atype);
      _reset = io.readShort();
   }

   int getReset() {
      return _reset;
   }

   public String toString() {
      return Integer.toString(_reset);
   }

   public int compareTo(Object obj) {
      SocksResetReply reply = (SocksResetReply)obj;
      int cv = 0;
      if (_reset < reply._reset)
         cv = -1;
      else if (_reset > reply._reset)
         cv = 1;
      return cv;
   }

   public boolean equals(Object obj) {
      return compareTo(obj) == 0;
   }

   public int hashCode() {
      return _reset;
   }

}
