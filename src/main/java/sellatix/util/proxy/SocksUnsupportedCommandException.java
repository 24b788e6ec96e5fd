/*
 * Fixes the reply code to Socks.SOCKS_UNSUPPORTED_COMMAND, so callers can catch this case by type.
 */
package sellatix.util.proxy;

public class SocksUnsupportedCommandException extends SocksException {

  public SocksUnsupportedCommandException() {
    super(Socks.SOCKS_UNSUPPORTED_COMMAND);
  }

}
