/*
 * An IOException that keeps the HTTP status as a number, so callers can branch on it; the message
 * reads like "HTTP 404 for" followed by the URL.
 */
package sellatix.launcher;

import java.io.IOException;
import java.net.URL;

/**
 * An HTTP answer other than 200 OK.
 */
public class HttpResponseException extends IOException {
	private final int status;

	public HttpResponseException(int status, URL url) {
		super("HTTP " + status + " for " + url);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
