package sellatix.util.proxy;

public class SckfwdFailedException extends SckfwdException {

  public SckfwdFailedException() {
    super(Sckfwd.SCKFWD_FAILED);
  }

}
