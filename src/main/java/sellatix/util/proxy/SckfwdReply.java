package sellatix.util.proxy;

import java.io.IOException;

/**
 * Base of the replies a SCKFWD server sends; each subclass reads its reply
 * from a {@link SckfwdIo}.
 */
abstract class SckfwdReply {

  /**
   * Reads the reply's version byte. The reply must carry the version that
   * was sent, except that a server answers the initial method request
   * (SCKFWD_VER) with the version it speaks (5 or 6).
   */
  int readVersion(SckfwdIo io) throws IOException {
    int sent = io.getVersion();
    int replied = io.readByte();
    if (replied != sent && !(sent == Sckfwd.SCKFWD_VER &&
        (replied == Sckfwd.SCKFWD_V5 || replied == Sckfwd.SCKFWD_V6))) {
      int code = io.available() > 0 ? io.readByte() : -1;
      int avail = io.available();
      io.skip(avail);
      throw io.protocolError(sent, replied, code, avail);
    }
    return replied;
  }

}
