package sellatix.util.proxy;

public class SckfwdUnsupportedAddressException extends SckfwdException {

  public SckfwdUnsupportedAddressException() {
    super(Sckfwd.SCKFWD_UNSUPPORTED_ADDRESS);
  }

}
