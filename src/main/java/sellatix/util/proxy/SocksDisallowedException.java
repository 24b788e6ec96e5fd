/*
 * Fixes the reply code to Socks.SOCKS_DISALLOWED, so callers can catch this refusal by type.
 */
package sellatix.util.proxy;

public class SocksDisallowedException extends SocksException {

  public SocksDisallowedException() {
    super(Socks.SOCKS_DISALLOWED);
  }

}
