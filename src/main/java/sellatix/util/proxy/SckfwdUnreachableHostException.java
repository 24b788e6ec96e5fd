package sellatix.util.proxy;

public class SckfwdUnreachableHostException extends SckfwdException {

  public SckfwdUnreachableHostException() {
    super(Sckfwd.SCKFWD_UNREACHABLE_HOST);
  }

}
