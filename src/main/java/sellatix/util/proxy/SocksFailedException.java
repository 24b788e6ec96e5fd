/*
 * Fixes the reply code to Socks.SOCKS_FAILED, so callers can catch this failure by type.
 */
package sellatix.util.proxy;

public class SocksFailedException extends SocksException {

  public SocksFailedException() {
    super(Socks.SOCKS_FAILED);
  }

}
