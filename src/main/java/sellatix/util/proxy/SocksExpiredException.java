/*
 * Fixes the reply code to Socks.SOCKS_EXPIRED, so callers can catch expiry by type.
 */
package sellatix.util.proxy;

public class SocksExpiredException extends SocksException {

  public SocksExpiredException() {
    super(Socks.SOCKS_EXPIRED);
  }

}
