package sellatix.util.proxy;

import java.io.IOException;

/**
 * A SOCKS server refused a request with a reply code (see
 * {@link SocksIo#requestException(int)} for the subclass of each code).
 */
public class SocksException extends IOException {

  /**
   * Indexed by reply code, so code 5 reads "SOCKS request failed: 5 connection refused"; codes
   * outside 0 to 8 show only the number.
   */
  private static final String[] TEXT = { "succeeded", "general failure",
    "not allowed by ruleset", "network unreachable", "host unreachable",
    "connection refused", "TTL expired", "command not supported",
    "address type not supported" };

  public SocksException(int code) {
    super("SOCKS request failed: " + code +
          (code >= 0 && code < TEXT.length ? " " + TEXT[code] : ""));
  }

}
