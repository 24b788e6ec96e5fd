/*
 * Fixes the reply code to Socks.SOCKS_UNSUPPORTED_ADDRESS, so callers can catch this case by type.
 */
package sellatix.util.proxy;

public class SocksUnsupportedAddressException extends SocksException {

  public SocksUnsupportedAddressException() {
    super(Socks.SOCKS_UNSUPPORTED_ADDRESS);
  }

}
