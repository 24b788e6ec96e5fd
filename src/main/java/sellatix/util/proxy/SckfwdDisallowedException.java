package sellatix.util.proxy;

public class SckfwdDisallowedException extends SckfwdException {

  public SckfwdDisallowedException() {
    super(Sckfwd.SCKFWD_DISALLOWED);
  }

}
