package sellatix.util.proxy;

public class SckfwdRefusedException extends SckfwdException {

  public SckfwdRefusedException() {
    super(Sckfwd.SCKFWD_REFUSED);
  }

}
