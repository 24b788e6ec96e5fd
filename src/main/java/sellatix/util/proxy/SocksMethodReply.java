/*
 * Reads the proxy's answer to the method-selection greeting, a version byte followed by the chosen
 * method byte, and rejects any method the client did not offer. The reply version is copied into
 * the SocksIo so later messages carry it. Ordering, equality and hash depend only on the chosen
 * method.
 */
package sellatix.util.proxy;

import java.io.IOException;

class SocksMethodReply extends SocksReply {
   private int _method;
   private int _version;

   SocksMethodReply(SocksIo io, int[] methods) throws IOException {
      _version = readVersion(io);
      // Must precede any later write, since those messages start with the io version.
      io.setVersion(_version);
      _method = io.readByte();
      // Linear search; i reaches methods.length only when no offered method matched. Example:
      // offered {0, 2}, server picks 0xFF, so i ends at 2 and the constructor throws.
      int i = 0;
      while (i < methods.length) {
         if (_method == methods[i])
            break;
         ++i;
      }
      if (i >= methods.length)
         throw authException(_method);
   }

   int getMethod() {
      return _method;
   }

   int getVersion() {
      return _version;
   }

   /**
    * Builds the message from the method code, naming GSSAPI and username/password explicitly.
    */
   private IOException authException(int method) {
      String excp;
      switch (method) {
         case Socks.SOCKS_GSSAPI:
            excp = "SOCKS GSSAPI authentication not supported";
            break;
         case Socks.SOCKS_UIDPWD:
            excp = "SOCKS username/password authentication not supported";
            break;
         default:
            excp = "SOCKS authentication type " + method + " not supported";
      }
      return new IOException(excp);
   }

   public String toString() {
      return Integer.toString(_method);
   }

   public int compareTo(Object obj) {
      SocksMethodReply reply = (SocksMethodReply)obj;
      int cv = 0;
      if (_method < reply._method)
         cv = -1;
      else if (_method > reply._method)
         cv = 1;
      return cv;
   }

   public boolean equals(Object obj) {
      return compareTo(obj) == 0;
   }

   public int hashCode() {
      return _method;
   }

}
