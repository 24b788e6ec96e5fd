/*
 * Fixes the reply code to Socks.SOCKS_REFUSED, so callers can catch this refusal by type.
 */
package sellatix.util.proxy;

public class SocksRefusedException extends SocksException {

  public SocksRefusedException() {
    super(Socks.SOCKS_REFUSED);
  }

}
