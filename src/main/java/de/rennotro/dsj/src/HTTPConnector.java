package de.rennotro.dsj.src;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the HTTP connections of network sources, see NetworkSource.setHTTPConnector.
 */
public interface HTTPConnector {
	/**
	 * Returns the HttpURLConnection to use for url; any exception may be thrown.
	 */
	public HttpURLConnection createConnection(URL url) throws Exception;
}
