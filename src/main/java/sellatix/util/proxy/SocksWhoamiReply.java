package sellatix.util.proxy;

import java.io.IOException;

/**
 * Reply to WHOAMI: the address (and port) under which the server sees us.
 * It has the form of a request reply.
 */
class SocksWhoamiReply extends SocksRequestReply {

  /**
   * Has no fields of its own; SocksRequestReply reads the whole reply.
   */
  SocksWhoamiReply(SocksIo io) throws IOException {
    super(io);
  }

}
