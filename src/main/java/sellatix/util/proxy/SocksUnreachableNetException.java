/*
 * Fixes the reply code to Socks.SOCKS_UNREACHABLE_NET, so callers can catch this case by type.
 */
package sellatix.util.proxy;

public class SocksUnreachableNetException extends SocksException {

  public SocksUnreachableNetException() {
    super(Socks.SOCKS_UNREACHABLE_NET);
  }

}
