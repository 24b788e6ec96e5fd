/*
 * Wraps one TCP connection to a SOCKS proxy, encoding outgoing messages as big-endian byte
 * sequences and decoding reply fields one at a time for the reply classes. The constructor opens
 * the socket with connect and read timeouts from CtcProxyFactory. Each write method builds its
 * whole message in a ByteArrayOutputStream and sends it with one writeTo call, while the reply
 * classes pull fields through readByte, readShort, readAddress and the other read methods. The
 * version field is shared state: every outgoing message starts with it, and a method reply can
 * replace it through setVersion before later messages are written. Short reads become IOExceptions
 * through protocolError, and refused requests become SocksException subclasses through
 * requestException.
 */
package sellatix.util.proxy;

import com.cisco.sot.SotSocketFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Class to read and write SOCKS data over a socket.  The data is read as
 * a stream of bytes which are translated into the appropriate java objects
 * (network byte ordered integers are read as java integers; addresses are
 * read as java InetAddress objects).
 * 
 * <p>The read methods of this class are consumed by the
 * {@link sellatix.util.proxy.SocksReply} subclasses.</p>
 *
 * @see sellatix.util.proxy.SocksReply
 * @see sellatix.util.proxy.Socks
 */
class SocksIo {
   /**
    * One static factory is shared by every instance, so all proxy connections are created the same
    * way.
    */
   private static SotSocketFactory _socketFactory = new SotSocketFactory();
   private Socket _socket;
   private InputStream _is;
   private OutputStream _os;
   /**
    * Written as the first byte of every outgoing message.
    */
   private int _version;

   SocksIo(int version, InetAddress host, int port) throws IOException {
      _version = version;
      _socket = _socketFactory.createSocket(host, port,
                                            CtcProxyFactory.connectTimeout());
      // With a read timeout set, a proxy that stops answering makes socket reads throw instead of
      // blocking indefinitely.
      _socket.setSoTimeout(CtcProxyFactory.readTimeout());
      _is = _socket.getInputStream();
      _os = _socket.getOutputStream();
   }

   /**
    * Streams are closed first, then the socket.
    */
   void close() throws IOException {
      _is.close();
      _os.close();
      _socket.close();
   }

   int available() throws IOException {
      return _is.available();
   }

   /**
    * Used with available() after an error reply to discard bytes already buffered;
    * InputStream.skip may discard fewer than asked.
    */
   void skip(long nskip) throws IOException {
      _is.skip(nskip);
   }

   /**
    * Create an IOException to return to client
    */
   IOException protocolError(String msg) {
      return new IOException(msg);
   }

   /**
    * Create an IOException to return to client
    */
   IOException protocolError(int expect, int avail) {
      return protocolError("read failed: expected=" + expect +
                           " read=" + avail);
   }

   /**
    * Create an IOException to return to client
    */
   IOException protocolError(int sendv, int replyv, int code, int avail) {
      return protocolError("Send version " + sendv + " is incompatible with " +
                           "reply version " + replyv + ". code=" +
                           code + " avail=" + avail);
   }

   /**
    * Maps a reply code to its specific exception subclass; any code not listed falls through to a
    * plain SocksException carrying the code.
    */
   SocksException requestException(int code) {
      SocksException e;
      switch (code) {
         case Socks.SOCKS_FAILED:
            e = new SocksFailedException();
            break;
         case Socks.SOCKS_DISALLOWED:
            e = new SocksDisallowedException();
            break;
         case Socks.SOCKS_UNREACHABLE_NET:
            e = new SocksUnreachableNetException();
            break;
         case Socks.SOCKS_UNREACHABLE_HOST:
            e = new SocksUnreachableHostException();
            break;
         case Socks.SOCKS_REFUSED:
            e = new SocksRefusedException();
            break;
         case Socks.SOCKS_EXPIRED:
            e = new SocksExpiredException();
            break;
         case Socks.SOCKS_UNSUPPORTED_COMMAND:
            e = new SocksUnsupportedCommandException();
            break;
         case Socks.SOCKS_UNSUPPORTED_ADDRESS:
            e = new SocksUnsupportedAddressException();
            break;
         default:
            e = new SocksException(code);
      }
      return e;
   }

   /**
    * Reads until the buffer is full or the stream ends (a reply may arrive
    * in pieces); returns the count read.
    */
   private int read(byte[] buffer) throws IOException {
      // A single read may return only part of a reply, so reading repeats until the buffer is full
      // or read returns -1. Example: a 4-byte buffer filled by reads of 2 and then 2 returns 4; a
      // count below the length means the stream ended.
      int n = 0;
      for (int r; n < buffer.length && (r = _is.read(buffer, n, buffer.length - n)) >= 0; )
         n += r;
      return n;
   }

   int readByte() throws IOException {
      byte[] buffer = new byte[1];
      int avail = read(buffer);
      if (avail != buffer.length)
         throw protocolError(buffer.length, avail);
      // Masking turns a signed byte such as 0xFF into 255 rather than -1.
      return buffer[0] & 0xff;
   }

   int readShort() throws IOException {
      int val = 0;
      byte[] buffer = new byte[2];
      int avail = read(buffer);
      if (avail != buffer.length)
         throw protocolError(buffer.length, avail);
      // Big-endian: buffer[0] is the high byte. Example: bytes 0x1F 0x90 give 0x90 at shift 0 and
      // 0x1F at shift 8, which is 8080.
      for (int i=0; i < buffer.length; ++i)
         val |= (buffer[1 - i] & 0xff) << (8 * i);
      return val;
   }

   int readInt() throws IOException {
      int val = 0;
      byte[] buffer = new byte[4];
      int avail = read(buffer);
      if (avail != buffer.length)
         throw protocolError(buffer.length, avail);
      // Same big-endian assembly over four bytes; a set top bit gives a negative int.
      for (int i=0; i < buffer.length; ++i)
         val |= (buffer[(buffer.length - 1) - i] & 0xff) << (8 * i);
      return val;
   }

   /**
    * The buffer length chooses the family, 4 bytes for IPv4 and 16 for IPv6; getByAddress with a
    * null host name does no name lookup.
    */
   InetAddress readIp(byte[] buffer) throws IOException {
      int avail = read(buffer);
      if (avail != buffer.length)
         throw protocolError(buffer.length, avail);
      return InetAddress.getByAddress(null, buffer);
   }

   /**
    * The address type byte chooses how many bytes to read; for name or unknown types, bytes
    * already buffered are discarded before the exception is thrown.
    */
   InetAddress readAddress(int atype) throws IOException {
      InetAddress addr;
      switch (atype) {
         case Socks.SOCKS_IPV4:  // ipv4
            addr = readIp(new byte[4]);
            break;
         case Socks.SOCKS_NAME:  // DNS name not implemented
            skip(available());
            throw protocolError("Domain name addresses not implemented");
         case Socks.SOCKS_IPV6:  // ipv6
            addr = readIp(new byte[16]);
            break;
         default:
            skip(available());
            throw protocolError("invalid address type (" + atype + ")");
      }
      return addr;
   }

   private static void writeByte(OutputStream os, int b) throws IOException {
      byte[] buffer = new byte[1];
      buffer[0] = (byte) b;
      os.write(buffer, 0, buffer.length);
   }

   private static void writeShort(OutputStream os, int s) throws IOException {
      byte[] buffer = new byte[2];
      for (int i=0; i < buffer.length; ++i)
         buffer[1 - i] = (byte) (s >>> (8 * i));
      os.write(buffer, 0, buffer.length);
   }

   private static void writeInt(OutputStream os, int i) throws IOException {
      byte[] buffer = new byte[4];
      for (int x=0; x < buffer.length; ++x)
         buffer[3 - x] = (byte) (i >>> (8 * x));
      os.write(buffer, 0, buffer.length);
   }

   /**
    * Writes an address type byte chosen by the address class, then the raw 4 or 16 address bytes.
    */
   private static void writeAddress(OutputStream os, InetAddress addr)
                                       throws IOException {
      byte[] buffer = addr.getAddress();
      if (addr instanceof Inet4Address)
         writeByte(os, Socks.SOCKS_IPV4);
      else
         writeByte(os, Socks.SOCKS_IPV6);
      os.write(buffer, 0, buffer.length);
   }

   private static void writeString(OutputStream os, String s)
                                       throws IOException {
      // A single length byte precedes the bytes of the string in the platform default charset.
      byte[] buffer = s.getBytes();
      writeByte(os, buffer.length);
      os.write(buffer, 0, buffer.length);
   }

   /**
    * Greeting layout: version, count of methods, then one byte per method code.
    */
   void writeMethods(int[] methods) throws IOException {
      ByteArrayOutputStream bo = null;
      try {
         bo = new ByteArrayOutputStream();
         writeByte(bo, getVersion());
         writeByte(bo, methods.length);
         for (int i=0; i < methods.length; ++i)
            writeByte(bo, methods[i]);
         // Building in memory first sends the whole message to the socket in one write.
         bo.writeTo(_os);
      } finally {
         if (bo != null)
            bo.close();
      }
   }

   /**
    * Layout: version, then username and password, each as length byte plus bytes; the version here
    * is the one a method reply may have set.
    */
   void writeUidPwd(String uid, String pwd) throws IOException {
      ByteArrayOutputStream bo = null;
      try {
         bo = new ByteArrayOutputStream();
         writeByte(bo, getVersion());
         writeString(bo, uid);
         writeString(bo, pwd);
         bo.writeTo(_os);
      } finally {
         if (bo != null)
            bo.close();
      }
   }

   /**
    * Request layout: version, command, a zero reserved byte, address type and address, then a
    * 16-bit port.
    */
   private void writeRequest(int cmd, InetAddress host, int port)
                                       throws IOException {
      ByteArrayOutputStream bo = null;
      try {
         bo = new ByteArrayOutputStream();
         writeByte(bo, getVersion());
         writeByte(bo, cmd);          // request
         writeByte(bo, 0);            // reserved
         writeAddress(bo, host);
         writeShort(bo, port);
         bo.writeTo(_os);
      } finally {
         if (bo != null)
            bo.close();
      }
   }

   void writeConnect(InetAddress host, int port) throws IOException {
      writeRequest(Socks.SOCKS_CONNECT, host, port);
   }

   void writeBind(InetAddress host, int port) throws IOException {
      writeRequest(Socks.SOCKS_BIND, host, port);
   }

   private static InetAddress myAddress() throws IOException {
      InetAddress addr = InetAddress.getLocalHost();
      // if not an IPv4 address, put in a bogus one
      if (!(addr instanceof Inet4Address))
         addr = InetAddress.getByName("0.0.0.0");
      return addr;
   }

   void writeWhoami() throws IOException {
      // Whoami, clients and topology requests each send the local address with port 0.
      writeRequest(Socks.SOCKS_WHOAMI, myAddress(), 0);
   }

   void writeClients() throws IOException {
      writeRequest(Socks.SOCKS_CLIENTS, myAddress(), 0);
   }

   void writeTopology() throws IOException {
      writeRequest(Socks.SOCKS_TOPOLOGY, myAddress(), 0);
   }

   void writeReset(InetAddress host, int port) throws IOException {
      writeRequest(Socks.SOCKS_RESET, host, port);
   }

   Socket getSocket() {
      return _socket;
   }

   int getVersion() {
      return _version;
   }

   /**
    * Called by SocksMethodReply with the version the proxy answered with.
    */
   void setVersion(int version) {
      _version = version;
   }

}
