/*
 * Fixes the reply code to Socks.SOCKS_UNREACHABLE_HOST, so callers can catch this case by type.
 */
package sellatix.util.proxy;

public class SocksUnreachableHostException extends SocksException {

  public SocksUnreachableHostException() {
    super(Socks.SOCKS_UNREACHABLE_HOST);
  }

}
