package de.rennotro.dsj.src;

/**
 * Receives the services found by a MdnsBrowser via onServiceFound().
 */
class ServiceListener {
	/**
	 * Called when an _http service has been found.
	 * @param host IP address
	 * @param port port number
	 */
	public void onServiceFound(String host, int port) {}
}
