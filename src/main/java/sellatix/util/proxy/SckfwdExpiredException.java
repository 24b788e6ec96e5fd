package sellatix.util.proxy;

public class SckfwdExpiredException extends SckfwdException {

  public SckfwdExpiredException() {
    super(Sckfwd.SCKFWD_EXPIRED);
  }

}
