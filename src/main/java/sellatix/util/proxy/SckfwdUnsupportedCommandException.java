package sellatix.util.proxy;

public class SckfwdUnsupportedCommandException extends SckfwdException {

  public SckfwdUnsupportedCommandException() {
    super(Sckfwd.SCKFWD_UNSUPPORTED_COMMAND);
  }

}
