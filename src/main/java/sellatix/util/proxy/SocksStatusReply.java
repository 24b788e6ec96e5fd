/*
 * Reads the reply to username/password authentication, a version byte then a status byte; any
 * nonzero status throws, so a constructed instance always holds status 0.
 */
package sellatix.util.proxy;

import java.io.IOException;

class SocksStatusReply extends SocksReply {
   private int _status;
   private int _version;

   SocksStatusReply(SocksIo io) throws IOException {
      _version = readVersion(io);
      _status = io.readByte();
      if (_status != 0)
         throw authException(_status);
   }

   int getStatus() {
      return _status;
   }

   int getVersion() {
      return _version;
   }

   /**
    * Message is the numeric status followed by a fixed text.
    */
   private IOException authException(int status) {
      return new IOException(Integer.toString(status) +
                             " - authorization failed");
   }

   public String toString() {
      return Integer.toString(_status);
   }

   public int compareTo(Object obj) {
      SocksStatusReply reply = (SocksStatusReply)obj;
      int cv = 0;
      if (_status < reply._status)
         cv = -1;
      else if (_status > reply._status)
         cv = 1;
      return cv;
   }

   public boolean equals(Object obj) {
      return compareTo(obj) == 0;
   }

   public int hashCode() {
      return _status;
   }

}
