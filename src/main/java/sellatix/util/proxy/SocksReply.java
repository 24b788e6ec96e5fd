package sellatix.util.proxy;

import java.io.IOException;

/**
 * Base of the replies a SOCKS server sends; each subclass reads its reply
 * from a {@link SocksIo}.
 */
abstract class SocksReply {

  /**
   * Reads the reply's version byte. The reply must carry the version that
   * was sent, except that a server answers the initial method request
   * (SOCKS_VER) with the version it speaks (5 or 6).
   */
  int readVersion(SocksIo io) throws IOException {
    int sent = io.getVersion();
    int replied = io.readByte();
    // On a mismatch, one more byte is read as the code (-1 if nothing is buffered), the rest is
    // dropped, and an error is thrown.
    if (replied != sent && !(sent == Socks.SOCKS_VER &&
        (replied == Socks.SOCKS_V5 || replied == Socks.SOCKS_V6))) {
      int code = io.available() > 0 ? io.readByte() : -1;
      int avail = io.available();
      io.skip(avail);
      throw io.protocolError(sent, replied, code, avail);
    }
    return replied;
  }

}
