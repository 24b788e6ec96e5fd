package sellatix.util.proxy;

public class SckfwdUnreachableNetException extends SckfwdException {

  public SckfwdUnreachableNetException() {
    super(Sckfwd.SCKFWD_UNREACHABLE_NET);
  }

}
