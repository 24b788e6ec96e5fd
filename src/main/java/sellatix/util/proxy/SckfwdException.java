package sellatix.util.proxy;

import java.io.IOException;

/**
 * A SCKFWD server refused a request with a reply code (see
 * {@link SckfwdIo#requestException(int)} for the subclass of each code).
 */
public class SckfwdException extends IOException {

  private static final String[] TEXT = { "succeeded", "general failure",
    "not allowed by ruleset", "network unreachable", "host unreachable",
    "connection refused", "TTL expired", "command not supported",
    "address type not supported" };

  public SckfwdException(int code) {
    super("SCKFWD request failed: " + code +
          (code >= 0 && code < TEXT.length ? " " + TEXT[code] : ""));
  }

}
