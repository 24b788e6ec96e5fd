package sellatix.launcher;

import sellatix.util.KDebug;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * HTTP GETs to an NE.
 */
public class CtcHttpRetriever {
	private static final KDebug db = new KDebug("CtcHttpRetriever");

	/** connect and read timeout, so that an NE that does not answer ends in an error */
	private static final int TIMEOUT = 30000;

	private CtcHttpRetriever() {
	}

	/**
	 * @param host NE host name or address, optionally with ":port"
	 * @return http://host/path
	 */
	public static URL makeUrl(String host, String path) throws MalformedURLException {
		return new URL("http://" + host + (path.startsWith("/") ? "" : "/") + path);
	}

	/**
	 * GETs the URL; the download state (when given) gets the content length as its maximum.
	 * @return the content
	 * @throws HttpResponseException when the answer is not 200 OK
	 */
	public static InputStream createTransferContentInputStream(URL url, DownloadState ds) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		int rc = conn.getResponseCode();
		if (db.on()) {
			db.println("GET " + url + ": " + rc);
		}
		if (rc != HttpURLConnection.HTTP_OK) {
			// Disconnects before throwing, because no stream is handed back for an answer other
			// than 200.
			conn.disconnect();
			throw new HttpResponseException(rc, url);
		}
		if (ds != null) {
			// The length is -1 when the server sends none, which DownloadState treats as unknown.
			ds.setMaximum(conn.getContentLengthLong());
		}
		// The caller owns this stream and must close it.
		return conn.getInputStream();
	}

	/** @return the NE's software version (GET /getSwVersion) */
	public static String getSwVersion(String host) throws IOException {
		try (InputStream in = createTransferContentInputStream(makeUrl(host, "/getSwVersion"), null)) {
			// ISO-8859-1 maps every byte to one char, so any content decodes; trim drops
			// surrounding whitespace and line ends.
			return new String(in.readAllBytes(), "ISO-8859-1").trim();
		}
	}
}
